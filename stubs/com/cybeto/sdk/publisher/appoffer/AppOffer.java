// Stand-in for the ad network's offer: its id, video address and video reward.
package com.cybeto.sdk.publisher.appoffer;

public class AppOffer {
    private final String id;
    private final String videoUrl;
    private final int videoReward;

    public AppOffer(String id, String videoUrl, int videoReward) {
        this.id = id;
        this.videoUrl = videoUrl;
        this.videoReward = videoReward;
    }

    public String getId() {
        return id;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public int getVideoReward() {
        return videoReward;
    }
}
