/*
 * Runs a unit load on the main thread: it loads at once when the publisher is enabled, and
 * otherwise queues the unit id once until the publisher becomes enabled.
 */
package com.cybeto.sdk.adunit;

import com.cybeto.sdk.publisher.DefaultPublisher;

class LoadUnitTask implements Runnable {
    final AdUnitManager owner;
    final String unitId;

    LoadUnitTask(AdUnitManager owner, String unitId) {
        this.owner = owner;
        this.unitId = unitId;
    }

    @Override
    public void run() {
        if (DefaultPublisher.getInstance().isEnabled()) {
            this.owner.postLoadUnit(this.unitId, true);
        } else if (!this.owner.pendingLoadIds.contains(this.unitId)) {
            this.owner.pendingLoadIds.add(this.unitId);
        }
    }
}
