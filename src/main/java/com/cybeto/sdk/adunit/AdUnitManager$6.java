package com.cybeto.sdk.adunit;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.publisher.PublisherCallback;
import com.cybeto.sdk.publisher.appoffer.AppOffer;

import java.util.concurrent.Callable;

/** The offer-start callback: runs the click's Callable once the offer has started. */
class AdUnitManager$6 implements PublisherCallback<AppOffer> {
    final AdUnitManager manager;
    final Callable<Void> listener;

    AdUnitManager$6(AdUnitManager manager, Callable<Void> listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void onResult(AppOffer offer) {
        Logger.debug(this.manager.logTag, "Offer started {0}", offer.getId());
        try {
            this.listener.call();
        } catch (Exception e) {
            Logger.error(this.manager.logTag, e, "Offer start listener failed");
        }
    }

    @Override
    public void onError(Exception e) {
        Logger.error(this.manager.logTag, e, "Failed to start offer");
    }
}
