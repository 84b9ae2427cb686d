package com.cybeto.sdk.adunit;

import com.cybeto.sdk.common.OnEnableChangeListener;
import com.cybeto.sdk.common.util.Logger;

class AdUnitManager$1 implements OnEnableChangeListener {
    final AdUnitManager manager;

    AdUnitManager$1(AdUnitManager manager) {
        this.manager = manager;
    }

    @Override
    public void onEnableChange(boolean enabled) {
        Logger.debug(this.manager.logTag, "Publisher enabled {0}", Boolean.valueOf(enabled));
        // Loads requested while the publisher was disabled are replayed once it becomes enabled.
        // The queue is cleared either way.
        if (enabled && !this.manager.pendingLoadIds.isEmpty()) {
            for (String unitId : this.manager.pendingLoadIds) {
                this.manager.postLoadUnit(unitId, true);
            }
        }
        this.manager.pendingLoadIds.clear();
    }
}
