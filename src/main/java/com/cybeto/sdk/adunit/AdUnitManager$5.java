package com.cybeto.sdk.adunit;

import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.publisher.PublisherCallback;
import com.cybeto.sdk.publisher.appoffer.AppOffer;

import java.util.List;

/** The load callback: keeps the unit's loaded offers for showUnit. */
class AdUnitManager$5 implements PublisherCallback<List<AppOffer>> {
    final AdUnitManager manager;
    final String unitId;
    final boolean checkCache;

    AdUnitManager$5(AdUnitManager manager, String unitId, boolean checkCache) {
        this.manager = manager;
        this.unitId = unitId;
        this.checkCache = checkCache;
    }

    @Override
    public void onResult(List<AppOffer> offers) {
        Logger.debug(this.manager.logTag, "Loaded {0} offers for unit {1}, cache checked {2}", Integer.valueOf(offers.size()), this.unitId, Boolean.valueOf(this.checkCache));
        this.manager.offersByUnit.put(this.unitId, offers);
    }

    @Override
    public void onError(Exception e) {
        // Nothing is stored, so showUnit keeps refusing the unit.
        Logger.error(this.manager.logTag, e, "Failed to load unit {0}", this.unitId);
    }
}
