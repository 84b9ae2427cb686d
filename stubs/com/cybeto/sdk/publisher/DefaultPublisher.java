// Stand-in for the ad network's publisher: enabled once started with an API key; answers a load
// with one offer made from the unit id and an offer start at once, on the main thread; logs every
// call with its values under the tag "DefaultPublisher".
package com.cybeto.sdk.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cybeto.sdk.common.OnEnableChangeListener;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DefaultPublisher {
    private static DefaultPublisher instance;
    private String apiKey;
    private boolean enabled;
    private OnEnableChangeListener enableListener;

    public static synchronized DefaultPublisher getInstance() {
        if (instance == null) {
            instance = new DefaultPublisher();
        }
        return instance;
    }

    private static void log(Object... values) {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            sb.append(sb.length() == 0 ? "" : " ").append(value);
        }
        Log.i("DefaultPublisher", sb.toString());
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    public void setContext(Context context) {
        log("setContext", context.getPackageName());
    }

    public void setApiKey(String apiKey) {
        log("setApiKey", apiKey);
        this.apiKey = apiKey;
    }

    public void setOnEnableChangeListener(OnEnableChangeListener listener) {
        enableListener = listener;
    }

    public void start() {
        enabled = apiKey != null && !apiKey.isEmpty();
        log("start", enabled);
        if (enableListener != null) {
            enableListener.onEnableChange(enabled);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public GameWallConfiguration.VideoPrequalGlobalConfig getVideoPrequalGlobalConfig() {
        return new GameWallConfiguration.VideoPrequalGlobalConfig();
    }

    public PublisherConfiguration.AdUnit getAdUnitConfig(String unitId) {
        return new PublisherConfiguration.AdUnit(new PublisherConfiguration.VideoAdUnitConfig());
    }

    public void onVideoAdLoadRequest(String unitId) {
        log("onVideoAdLoadRequest", unitId);
    }

    public void postLoadVideoAdUnit(String unitId, int totalCap, Map<String, Integer> offerCaps, boolean isTest, PublisherCallback<List<AppOffer>> callback) {
        log("postLoadVideoAdUnit", unitId, totalCap, offerCaps, isTest);
        AppOffer offer = new AppOffer("offer-" + unitId, "https://video.example.com/" + unitId + ".mp4", 10);
        post(() -> callback.onResult(Collections.singletonList(offer)));
    }

    public void startAppOffer(AppOffer offer, AppOfferWithResult offerWithResult, String unitId, PublisherCallback<AppOffer> callback) {
        log("startAppOffer", offer.getId(), unitId);
        post(() -> callback.onResult(offer));
    }

    public Reward generateVideoReward(AppOffer offer, String unitId) {
        log("generateVideoReward", offer.getId(), unitId);
        return new Reward(offer.getVideoReward());
    }

    public void onVideoAdViewCompleted(String offerId, String unitId) {
        log("onVideoAdViewCompleted", offerId, unitId);
    }

    public void onVideoPrequalificationWatched(String offerId, int progress, int videoReward, String unitId) {
        log("onVideoPrequalificationWatched", offerId, progress, videoReward, unitId);
    }

    public void onAppOffersImpression(List<AppOfferWithResult> offers, String unitId) {
        for (AppOfferWithResult offer : offers) {
            log("onAppOffersImpression", offer.getAppOffer().getId(), unitId);
        }
    }

    public void onVideoStartEvent(String offerId, String unitId) {
        log("onVideoStartEvent", offerId, unitId);
    }

    public void onVideoFailedEvent(String offerId, String error, String unitId, boolean repeat) {
        log("onVideoFailedEvent", offerId, error, unitId, repeat);
    }

    public void onVideoMuteEvent(String offerId, boolean muted, String unitId) {
        log("onVideoMuteEvent", offerId, muted, unitId);
    }

    public void onVideoClosed(String offerId, String unitId) {
        log("onVideoClosed", offerId, unitId);
    }

    public void onVideoReplayEvent(String offerId, String unitId) {
        log("onVideoReplayEvent", offerId, unitId);
    }

    public void onVideoPaused(String offerId, String unitId, int positionSec) {
        log("onVideoPaused", offerId, unitId, positionSec);
    }

    public void onVideoAdPartViewCompleted(String offerId, String unitId, int positionSec) {
        log("onVideoAdPartViewCompleted", offerId, unitId, positionSec);
    }

    public void pause() {
        log("pause");
    }

    public void forceSendEvents() {
        log("forceSendEvents");
    }
}
