// Stand-in for the ad network's offer as shown in a unit.
package com.cybeto.sdk.publisher.appoffer;

public class AppOfferWithResult {
    private final AppOffer appOffer;

    public AppOfferWithResult(AppOffer appOffer) {
        this.appOffer = appOffer;
    }

    public AppOffer getAppOffer() {
        return appOffer;
    }
}
