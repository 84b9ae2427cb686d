/*
 * Manages video ad units for the app. Load requests are posted to the main thread, and the offers
 * the publisher returns are stored per unit. showUnit takes the first stored offer, counts it
 * against daily caps kept in shared preferences, and posts the show. Player callbacks then share a
 * single playbackState and a set of once-per-show flags that showUnit resets, so the order of
 * start, pause, end, click and close decides which events reach the publisher. Per-unit lifecycle
 * states in publisherStates decide whether a reward may be granted. Loads requested while the
 * publisher is disabled wait in pendingLoadIds.
 */
package com.cybeto.sdk.adunit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;

import com.cybeto.sdk.common.OnEnableChangeListener;
import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.util.Logger;
import com.cybeto.sdk.common.util.Utils;
import com.cybeto.sdk.publisher.DefaultPublisher;
import com.cybeto.sdk.publisher.GameWallConfiguration;
import com.cybeto.sdk.publisher.PublisherCallback;
import com.cybeto.sdk.publisher.PublisherConfiguration;
import com.cybeto.sdk.publisher.VideoUnitStateProvider;
import com.cybeto.sdk.publisher.VideoUnitStateProvider.VideoUnitState;
import com.cybeto.sdk.publisher.appoffer.AppOffer;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class AdUnitManager implements Bee7VideoUnitActivity.VideoUnitListener, VideoUnitStateProvider {
    /**
     * Created lazily under the class lock in getInstance.
     */
    private static AdUnitManager instance;
    /**
     * Set by initialize. The cap methods and showUnit dereference it, so initialize must run
     * before any load or show.
     */
    Context appContext;
    final String logTag;
    private final String offerCapPrefs;
    private final String totalCapPrefs;
    /**
     * Shared by onVideoEnd and onVideoClickEnabled, so each show reports at most one completion of
     * either kind.
     */
    private boolean completionReported;
    /**
     * Makes onVideoStarted send one impression per show, even when playback restarts after a
     * pause.
     */
    private boolean impressionRecorded;
    /**
     * One listener per unit id; setListener replaces any earlier one.
     */
    Map<String, UnitListener> listeners;
    private Handler mainHandler;
    /**
     * Ids asked for while the publisher was disabled. LoadUnitTask adds each id once, and
     * PublisherEnableListener replays and clears them.
     */
    List<String> pendingLoadIds;
    /**
     * One playback state for all units rather than one per unit. It starts as CLOSED, and showUnit
     * resets it to CLOSED.
     */
    private PlaybackState playbackState;
    /**
     * Filled by LoadUnitCallback. postLoadUnit removes the entry first, so showUnit refuses the
     * unit until the new result arrives.
     */
    Map<String, List<AppOffer>> offersByUnit;
    /**
     * Blocks repeated clicks until onResume or the next showUnit clears it.
     */
    private boolean offerClicked;
    /**
     * Lets onVideoEnd grant at most one reward per show.
     */
    private boolean rewardGranted;
    /**
     * Holds the offer picked by the latest showUnit for each unit. Every access locks on the map
     * itself.
     */
    private Map<String, AppOffer> shownOffers;
    /**
     * Player lifecycle per unit: showUnit sets STARTING, and the callbacks later set RESUMED,
     * PAUSED or DESTROYED.
     */
    private Map<String, VideoUnitState> publisherStates;

    /**
     * Per-unit callbacks to the app, registered through setListener.
     */
    public interface UnitListener {
        void onStarted(String unitId);

        void onRewardEarned(String unitId, Reward reward);

        void onEnded(String unitId);

        void onClosed(String unitId);
    }

    /**
     * CLICKED is kept apart from PAUSED so that onPause does not overwrite a click.
     */
    private enum PlaybackState {
        STARTED,
        PAUSED,
        ENDED,
        FAILED,
        CLOSED,
        CLICKED
    }

    public static AdUnitManager getInstance() {
        synchronized (AdUnitManager.class) {
            if (instance == null) {
                instance = new AdUnitManager();
            }
            return instance;
        }
    }

    /**
     * Starts in CLOSED with every once-per-show flag false.
     */
    private AdUnitManager() {
        this.logTag = getClass().getName();
        this.totalCapPrefs = "bee7VUTotalCap";
        this.offerCapPrefs = "bee7VUOfferCap";
        this.rewardGranted = false;
        this.offerClicked = false;
        this.impressionRecorded = false;
        this.completionReported = false;
        this.playbackState = PlaybackState.CLOSED;
        this.pendingLoadIds = new ArrayList<>(1);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.listeners = new HashMap<>(1);
        this.offersByUnit = new HashMap<>(1);
        this.shownOffers = new HashMap<>(1);
        this.publisherStates = new HashMap<>(1);
    }

    /**
     * Stores the application context obtained from the given one, then wires the publisher's key
     * and its enable-change listener.
     */
    public void initialize(Context context, String gameWallApiKey) {
        this.appContext = context.getApplicationContext();
        DefaultPublisher.getInstance().setContext(context);
        DefaultPublisher.getInstance().setApiKey(gameWallApiKey);
        DefaultPublisher.getInstance().setOnEnableChangeListener(new PublisherEnableListener(this));
        // The remaining publisher setup is posted to the main thread, not run inline.
        this.mainHandler.post(new PublisherInitTask(this));
    }

    /**
     * Only posts the request; LoadUnitTask then decides on the main thread whether to load now or
     * queue.
     */
    public void loadUnit(String unitId) {
        Logger.debug(this.logTag, "Received load unit id request {0}", unitId);
        this.mainHandler.post(new LoadUnitTask(this, unitId));
    }

    /**
     * Returns true only when an offer was chosen and its show posted. It returns false when
     * offline, when the publisher is disabled, or when the unit has no offers or a null first
     * offer.
     */
    public boolean showUnit(String unitId) {
        Logger.debug(this.logTag, "Received show unit id request {0}", unitId);
        // The flags are reset before the checks, so even a refused show clears the previous show's
        // state.
        this.offerClicked = false;
        this.rewardGranted = false;
        this.impressionRecorded = false;
        this.completionReported = false;
        this.playbackState = PlaybackState.CLOSED;
        if (!Utils.isOnline(this.appContext)) {
            Logger.debug(this.logTag, "Can't show unit, offline");
            return false;
        } else if (!DefaultPublisher.getInstance().isEnabled()) {
            Logger.error(this.logTag, "Can't show unit, disabled");
            return false;
        } else if (this.offersByUnit.containsKey(unitId) && !this.offersByUnit.get(unitId).isEmpty()) {
            AppOffer appOffer = this.offersByUnit.get(unitId).get(0);
            if (appOffer == null) {
                Logger.error(this.logTag, "Can't show unit, empty offer");
                return false;
            }
            synchronized (this.shownOffers) {
                this.shownOffers.put(unitId, appOffer);
            }
            Logger.debug(this.logTag, "Show offer {0}", appOffer.getId());
            // STARTING already counts as active in isUnitActive and isVideoUnitActive, before the
            // player reports anything.
            this.publisherStates.put(unitId, VideoUnitState.STARTING);
            // Caps are counted when the show is accepted, so a video closed early still counts
            // toward them.
            incrementCaps(appOffer.getId());
            this.mainHandler.post(new ShowUnitTask(this, unitId));
            return true;
        } else {
            Logger.error(this.logTag, "Can't show unit, no offers");
            return false;
        }
    }

    public GameWallConfiguration.VideoPrequalGlobalConfig getPrequalGlobalConfig() {
        if (DefaultPublisher.getInstance().isEnabled()) {
            return DefaultPublisher.getInstance().getVideoPrequalGlobalConfig();
        }
        return null;
    }

    /**
     * The cast assumes that a video config is stored under this unit id. Returns null while the
     * publisher is disabled.
     */
    public PublisherConfiguration.VideoAdUnitConfig getVideoAdUnitConfig(String unitId) {
        if (DefaultPublisher.getInstance().isEnabled()) {
            return (PublisherConfiguration.VideoAdUnitConfig) DefaultPublisher.getInstance().getAdUnitConfig(unitId).getConfig();
        }
        return null;
    }

    public AppOffer getShownOffer(String unitId) {
        synchronized (this.shownOffers) {
            return this.shownOffers.containsKey(unitId) ? this.shownOffers.get(unitId) : null;
        }
    }

    /**
     * Drops the stored offers, optionally reports a load request, then asks the publisher to load.
     * The test flag is set only for the id "VIDEO_AD_TEST".
     */
    void postLoadUnit(String unitId, boolean checkCache) {
        Logger.debug(this.logTag, "Post load unit {0}", unitId);
        this.offersByUnit.remove(unitId);
        if (checkCache) {
            Logger.debug(this.logTag, "postLoadVideoAdUnit {0}", unitId);
            DefaultPublisher.getInstance().onVideoAdLoadRequest(unitId);
        }
        // getTotalDailyCap is evaluated before getOfferCaps. On a new day it clears both
        // preference stores, so the offer caps read next come back empty.
        DefaultPublisher.getInstance().postLoadVideoAdUnit(unitId, getTotalDailyCap(), getOfferCaps(), "VIDEO_AD_TEST".equals(unitId), new LoadUnitCallback(this, unitId, checkCache));
    }

    /**
     * Returns the stored total only when its timestamp falls on today's date. Example: a count of
     * 5 last written yesterday at 23:50 yields 0 today and clears both stores. A missing or zero
     * timestamp yields 0 without clearing anything.
     */
    private int getTotalDailyCap() {
        int dailyCap = 0;
        if (this.appContext.getSharedPreferences(this.totalCapPrefs, Context.MODE_PRIVATE).contains("totalCap")) {
            long capDay = this.appContext.getSharedPreferences(this.totalCapPrefs, Context.MODE_PRIVATE).getLong("totalCapTs", 0);
            if (capDay != 0) {
                // Comparing yyyyMMdd strings in the device's default time zone compares calendar
                // days, not 24-hour windows.
                String dayLast = DateFormat.format("yyyyMMdd", capDay).toString();
                String dayNow = DateFormat.format("yyyyMMdd", System.currentTimeMillis()).toString();
                if (dayLast.equals(dayNow)) {
                    dailyCap = this.appContext.getSharedPreferences(this.totalCapPrefs, Context.MODE_PRIVATE).getInt("totalCap", 0);
                    Logger.debug(this.logTag, "Total daily cap {0}", dailyCap);
                } else {
                    Logger.debug(this.logTag, "Resetting daily cap");
                    this.appContext.getSharedPreferences(this.totalCapPrefs, Context.MODE_PRIVATE).edit().clear().commit();
                    this.appContext.getSharedPreferences(this.offerCapPrefs, Context.MODE_PRIVATE).edit().clear().commit();
                }
            }
        }
        return dailyCap;
    }

    /**
     * Copies every entry of the offer-cap store into a new map, keyed by offer id. The cast to
     * Integer matches the putInt writes in incrementCaps. Returns an empty map when nothing is
     * stored.
     */
    private Map<String, Integer> getOfferCaps() {
        Map<String, ?> offerCaps = this.appContext.getSharedPreferences(this.offerCapPrefs, Context.MODE_PRIVATE).getAll();
        Map<String, Integer> offerCapsInt = new HashMap<>(2);
        if (!(offerCaps == null || offerCaps.isEmpty())) {
            for (Map.Entry<String, ?> entry : offerCaps.entrySet()) {
                offerCapsInt.put(entry.getKey(), (Integer) entry.getValue());
            }
            Logger.debug(this.logTag, "Offer caps {0}", offerCapsInt);
        }
        return offerCapsInt;
    }

    /**
     * Adds one to the total count and one to this offer's count. Example: a total of 2 and no
     * entry for the offer become 3 and 1.
     */
    private void incrementCaps(String offerId) {
        int capTotal = 0;
        if (this.appContext.getSharedPreferences(this.totalCapPrefs, Context.MODE_PRIVATE).contains("totalCap")) {
            capTotal = this.appContext.getSharedPreferences(this.totalCapPrefs, Context.MODE_PRIVATE).getInt("totalCap", 0);
        }
        capTotal++;
        Logger.debug(this.logTag, "Incremented daily cap {0}", capTotal);
        // Each value goes through its own commit, which writes synchronously.
        this.appContext.getSharedPreferences(this.totalCapPrefs, Context.MODE_PRIVATE).edit().putInt("totalCap", capTotal).commit();
        // The timestamp is refreshed on every increment, which keeps the day check in
        // getTotalDailyCap on the latest show.
        this.appContext.getSharedPreferences(this.totalCapPrefs, Context.MODE_PRIVATE).edit().putLong("totalCapTs", System.currentTimeMillis()).commit();
        // Per-offer counts are keyed directly by offer id, which is the key format getOfferCaps
        // hands to the publisher.
        int capOffer = 0;
        if (this.appContext.getSharedPreferences(this.offerCapPrefs, Context.MODE_PRIVATE).contains(offerId)) {
            capOffer = this.appContext.getSharedPreferences(this.offerCapPrefs, Context.MODE_PRIVATE).getInt(offerId, 0);
        }
        capOffer++;
        Logger.debug(this.logTag, "Incremented offer cap {0}", capOffer);
        this.appContext.getSharedPreferences(this.offerCapPrefs, Context.MODE_PRIVATE).edit().putInt(offerId, capOffer).commit();
    }

    /**
     * Starts the clicked offer at most once while offerClicked is set. The Callable runs only
     * after the publisher reports success, through StartOfferCallback.
     */
    private void handleClick(String unitId, AppOfferWithResult offerWithResult, Callable<Void> listener) {
        if (this.offerClicked) {
            Logger.debug(this.logTag, "Offer already clicked");
            return;
        }
        this.offerClicked = true;
        DefaultPublisher.getInstance().startAppOffer(offerWithResult.getAppOffer(), offerWithResult, unitId, new StartOfferCallback(this, listener));
    }

    /**
     * Returns true only for STARTING or RESUMED. PAUSED, DESTROYED or an unknown id all give
     * false.
     */
    private boolean isUnitActive(String unitId) {
        if (!this.publisherStates.isEmpty() && this.publisherStates.containsKey(unitId)) {
            VideoUnitState state = this.publisherStates.get(unitId);
            if (state == VideoUnitState.STARTING || state == VideoUnitState.RESUMED) {
                return true;
            }
        }
        return false;
    }

    public void setListener(String unitId, UnitListener listener) {
        this.listeners.put(unitId, listener);
    }

    /**
     * Ignored once the state is ENDED or CLOSED, so only the first end after a start, pause, click
     * or failure is counted.
     */
    @Override
    public void onVideoEnd(int positionSec, boolean completed, String unitId, AppOfferWithResult offerWithResult) {
        if (this.playbackState == PlaybackState.ENDED) {
            Logger.debug(this.logTag, "onVideoEnd, ended before");
            return;
        } else if (this.playbackState == PlaybackState.CLOSED) {
            Logger.debug(this.logTag, "onVideoEnd, closed before");
            return;
        } else {
            Logger.debug(this.logTag, "onVideoEnd {0}", this.playbackState);
            // ENDED is set before the null check, so even an end without an offer blocks later
            // ends.
            this.playbackState = PlaybackState.ENDED;
            if (offerWithResult == null || offerWithResult.getAppOffer() == null) {
                return;
            }
            // 90 or more counts as a fully watched video
            if (!this.completionReported) {
                // completionReported may already be true from onVideoClickEnabled, which then
                // suppresses the full-view report.
                if (positionSec >= 90) {
                    DefaultPublisher.getInstance().onVideoAdViewCompleted(offerWithResult.getAppOffer().getId(), unitId);
                    this.completionReported = true;
                }
            }
            // The watched value is clamped to 100 at 90 or more. For example, 95 reports 100,
            // while 42 reports 42.
            if (positionSec > 0) {
                DefaultPublisher.getInstance().onVideoPrequalificationWatched(offerWithResult.getAppOffer().getId(), positionSec >= 90 ? 100 : positionSec, offerWithResult.getAppOffer().getVideoReward(), unitId);
            }
            // A reward also needs a registered listener and an active unit, so an end that arrives
            // while the unit is PAUSED or DESTROYED grants nothing.
            if (positionSec >= 90 && !this.rewardGranted && this.listeners.containsKey(unitId) && isUnitActive(unitId)) {
                this.rewardGranted = true;
                this.listeners.get(unitId).onRewardEarned(unitId, DefaultPublisher.getInstance().generateVideoReward(offerWithResult.getAppOffer(), unitId));
            }
            // Requests an immediate send of events after every counted end.
            DefaultPublisher.getInstance().forceSendEvents();
        }
    }

    /**
     * A repeated start is ignored while STARTED. After a pause, a start is accepted and reports
     * another start event, but no second impression.
     */
    @Override
    public void onVideoStarted(String unitId, AppOfferWithResult offerWithResult) {
        if (this.playbackState == PlaybackState.STARTED) {
            Logger.debug(this.logTag, "onVideoStarted, started before");
            return;
        }
        Logger.debug(this.logTag, "onVideoEnd {0}", this.playbackState);
        this.playbackState = PlaybackState.STARTED;
        // The impression goes out as a one-element list.
        if (!this.impressionRecorded) {
            this.impressionRecorded = true;
            List<AppOfferWithResult> aowrs = new ArrayList<>(1);
            aowrs.add(offerWithResult);
            DefaultPublisher.getInstance().onAppOffersImpression(aowrs, unitId);
        }
        DefaultPublisher.getInstance().onVideoStartEvent(offerWithResult.getAppOffer().getId(), unitId);
    }

    /**
     * Ignored once FAILED. A partial watch is reported before the failure event, and unlike
     * onVideoEnd there is no 90-second clamp here.
     */
    @Override
    public void onError(String errorDescription, boolean repeat, String unitId, AppOfferWithResult offerWithResult, int positionSec) {
        if (this.playbackState == PlaybackState.FAILED) {
            Logger.debug(this.logTag, "onError, failed before");
            return;
        }
        if (positionSec > 0) {
            DefaultPublisher.getInstance().onVideoPrequalificationWatched(offerWithResult.getAppOffer().getId(), positionSec, offerWithResult.getAppOffer().getVideoReward(), unitId);
        }
        Logger.debug(this.logTag, "onError {0}", this.playbackState);
        this.playbackState = PlaybackState.FAILED;
        DefaultPublisher.getInstance().onVideoFailedEvent(offerWithResult.getAppOffer().getId(), errorDescription, unitId, repeat);
    }

    @Override
    public void onVideoMute(boolean muted, String unitId, AppOfferWithResult offerWithResult) {
        DefaultPublisher.getInstance().onVideoMuteEvent(offerWithResult.getAppOffer().getId(), muted, unitId);
    }

    /**
     * Always sets CLOSED, which makes any later onVideoEnd or onPause return early. The app
     * listener is told even when the offer is null.
     */
    @Override
    public void onClose(String unitId, AppOfferWithResult offerWithResult, int positionSec) {
        Logger.debug(this.logTag, "onClose {0}", this.playbackState);
        this.playbackState = PlaybackState.CLOSED;
        if (offerWithResult != null && offerWithResult.getAppOffer() != null) {
            // Only watches of 1 to 89 seconds are reported here; onVideoEnd handles 90 or more.
            if (positionSec > 0 && positionSec < 90) {
                DefaultPublisher.getInstance().onVideoPrequalificationWatched(offerWithResult.getAppOffer().getId(), positionSec, offerWithResult.getAppOffer().getVideoReward(), unitId);
            }
            DefaultPublisher.getInstance().onVideoClosed(offerWithResult.getAppOffer().getId(), unitId);
        }
        if (this.listeners.containsKey(unitId)) {
            this.listeners.get(unitId).onClosed(unitId);
        }
    }

    /**
     * CLICKED is set even when handleClick ignores a repeated click.
     */
    @Override
    public void onEndScreenClick(String unitId, AppOfferWithResult offerWithResult, Callable<Void> listener) {
        Logger.debug(this.logTag, "onEndScreenClick {0}", this.playbackState);
        this.playbackState = PlaybackState.CLICKED;
        handleClick(unitId, offerWithResult, listener);
    }

    /**
     * Same path as onEndScreenClick. CLICKED keeps a following onPause from switching the state to
     * PAUSED.
     */
    @Override
    public void onVideoScreenClick(String unitId, AppOfferWithResult offerWithResult, Callable<Void> listener) {
        Logger.debug(this.logTag, "onVideoScreenClick {0}", this.playbackState);
        this.playbackState = PlaybackState.CLICKED;
        handleClick(unitId, offerWithResult, listener);
    }

    @Override
    public void onVideoReplay(String unitId, AppOfferWithResult offerWithResult) {
        Logger.debug(this.logTag, "onVideoReplay {0}", this.playbackState);
        DefaultPublisher.getInstance().onVideoReplayEvent(offerWithResult.getAppOffer().getId(), unitId);
    }

    /**
     * Marks the unit PAUSED even after a close, so a close followed by a pause leaves the unit
     * inactive.
     */
    @Override
    public void onPause(int positionSec, String unitId, AppOfferWithResult offerWithResult) {
        Logger.debug(this.logTag, "onPause {0}", this.publisherStates.get(unitId));
        this.publisherStates.put(unitId, VideoUnitState.PAUSED);
        if (this.playbackState == PlaybackState.CLOSED) {
            Logger.debug(this.logTag, "onPause, closed before");
            return;
        }
        if (positionSec > 0 && positionSec < 90) {
            DefaultPublisher.getInstance().onVideoPaused(offerWithResult.getAppOffer().getId(), unitId, positionSec);
        }
        // A watch is reported only from STARTED or CLICKED, so a second pause while PAUSED does
        // not report the same watch again.
        if (positionSec > 0 && positionSec < 90 && (this.playbackState == PlaybackState.STARTED || this.playbackState == PlaybackState.CLICKED)) {
            DefaultPublisher.getInstance().onVideoPrequalificationWatched(offerWithResult.getAppOffer().getId(), positionSec, offerWithResult.getAppOffer().getVideoReward(), unitId);
        }
        // The publisher is paused on every pause that was not preceded by a close.
        DefaultPublisher.getInstance().pause();
        if (this.playbackState == PlaybackState.PAUSED) {
            Logger.debug(this.logTag, "onPause, paused before");
        } else if (this.playbackState == PlaybackState.CLICKED) {
            Logger.debug(this.logTag, "onPause, clicked before");
        } else {
            Logger.debug(this.logTag, "onPause {0}", this.playbackState);
            this.playbackState = PlaybackState.PAUSED;
        }
    }

    /**
     * RESUMED makes the unit active again for rewards.
     */
    @Override
    public void onResume(String unitId) {
        Logger.debug(this.logTag, "onResume {0}", this.publisherStates.get(unitId));
        this.publisherStates.put(unitId, VideoUnitState.RESUMED);
        // Clearing the click guard lets the user click again after returning from a started offer.
        this.offerClicked = false;
    }

    /**
     * DESTROYED stays in the map and counts as inactive.
     */
    @Override
    public void onDestroy(String unitId) {
        Logger.debug(this.logTag, "onDestroy {0}", this.publisherStates.get(unitId));
        this.publisherStates.put(unitId, VideoUnitState.DESTROYED);
    }

    /**
     * Reports a partial view at positionSec once per show. Because this sets completionReported, a
     * later end at 90 or more no longer reports a full view.
     */
    @Override
    public void onVideoClickEnabled(String unitId, AppOfferWithResult offerWithResult, int positionSec) {
        Logger.debug(this.logTag, "onVideoClickEnabled {0} {1} {2}", unitId, offerWithResult.getAppOffer().getId(), positionSec);
        if (!this.completionReported) {
            DefaultPublisher.getInstance().onVideoAdPartViewCompleted(offerWithResult.getAppOffer().getId(), unitId, positionSec);
            this.completionReported = true;
        }
    }

    /**
     * Returns true if any unit is STARTING or RESUMED, and false when the map is empty.
     */
    @Override
    public boolean isVideoUnitActive() {
        if (this.publisherStates.isEmpty()) {
            return false;
        }
        for (Map.Entry<String, VideoUnitState> entry : this.publisherStates.entrySet()) {
            if (entry.getValue() == VideoUnitState.STARTING || entry.getValue() == VideoUnitState.RESUMED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bridges publisher enable changes back to the manager's queued loads.
     */
    private static class PublisherEnableListener implements OnEnableChangeListener {
        final AdUnitManager manager;

        PublisherEnableListener(AdUnitManager manager) {
            this.manager = manager;
        }

        @Override
        public void onEnableChange(boolean enabled) {
            Logger.debug(this.manager.logTag, "Publisher enabled {0}", enabled);
            // Each queued id is loaded with the cache check on.
            if (enabled && !this.manager.pendingLoadIds.isEmpty()) {
                for (String unitId : this.manager.pendingLoadIds) {
                    this.manager.postLoadUnit(unitId, true);
                }
            }
            // The queue is cleared on every change, so a disable notice also discards queued ids
            // without loading them.
            this.manager.pendingLoadIds.clear();
        }
    }

    /** The load callback: keeps the unit's loaded offers for showUnit. */
    private static class LoadUnitCallback implements PublisherCallback<List<AppOffer>> {
        final AdUnitManager manager;
        final String unitId;
        final boolean checkCache;

        LoadUnitCallback(AdUnitManager manager, String unitId, boolean checkCache) {
            this.manager = manager;
            this.unitId = unitId;
            this.checkCache = checkCache;
        }

        /**
         * Replaces the unit's list. An empty list makes showUnit refuse the unit with "no offers".
         */
        @Override
        public void onResult(List<AppOffer> offers) {
            Logger.debug(this.manager.logTag, "Loaded {0} offers for unit {1}, cache checked {2}", offers.size(), this.unitId, this.checkCache);
            this.manager.offersByUnit.put(this.unitId, offers);
        }

        @Override
        public void onError(Exception e) {
            // Nothing is stored, so showUnit keeps refusing the unit.
            Logger.error(this.manager.logTag, e, "Failed to load unit {0}", this.unitId);
        }
    }

    /** The offer-start callback: runs the click's Callable once the offer has started. */
    private static class StartOfferCallback implements PublisherCallback<AppOffer> {
        final AdUnitManager manager;
        final Callable<Void> listener;

        StartOfferCallback(AdUnitManager manager, Callable<Void> listener) {
            this.manager = manager;
            this.listener = listener;
        }

        /**
         * Runs the click's Callable only after the offer has started.
         */
        @Override
        public void onResult(AppOffer offer) {
            Logger.debug(this.manager.logTag, "Offer started {0}", offer.getId());
            // A failure of the Callable is logged and not rethrown.
            try {
                this.listener.call();
            } catch (Exception e) {
                Logger.error(this.manager.logTag, e, "Offer start listener failed");
            }
        }

        /**
         * The Callable is not run here, and offerClicked stays set until onResume or the next
         * showUnit.
         */
        @Override
        public void onError(Exception e) {
            Logger.error(this.manager.logTag, e, "Failed to start offer");
        }
    }
}
