package com.cybeto.sdk.adunit;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.publisher.DefaultPublisher;

/** Starts the publisher on the main thread; its enable listener then replays queued loads. */
class PublisherInitTask implements Runnable {
    /**
     * Used only for its log tag.
     */
    final AdUnitManager manager;

    PublisherInitTask(AdUnitManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Logger.debug(this.manager.logTag, "Starting publisher");
        // start() leads to the enable listener, which replays loads queued while disabled.
        DefaultPublisher.getInstance().start();
    }
}
