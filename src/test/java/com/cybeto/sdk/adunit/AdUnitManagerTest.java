/*
 * Tests AdUnitManager in two ways: by calling its VideoUnitListener methods directly, and through
 * the real video screen opened from the intent showUnit starts. The reward listener for unit u
 * appends rewards and closes to calls, in order. Many checks read the log lines that ShadowLog
 * captures under the DefaultPublisher tag or the manager's class name. Each test starts from a
 * fresh singleton and idles the main looper after initialize and load, so posted work has run
 * before asserting.
 */
package com.cybeto.sdk.adunit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.VideoView;

import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AdUnitManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();
    private AdUnitManager m;

    @Before
    public void fresh() throws Exception {
        // The manager is a process singleton that outlives a test.
        Field f = AdUnitManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        m = AdUnitManager.getInstance();
        m.setListener("u", new AdUnitManager.UnitListener() {
            public void onStarted(String id) {}
            public void onRewardEarned(String id, Reward r) { calls.add(r + " " + id); }
            public void onEnded(String id) {}
            public void onClosed(String id) { calls.add("closed " + id); }
        });
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Passing null as the key leaves loads queued, as loadWhileDisabledIsQueuedOnceAndReplayed
     * checks.
     */
    private void init(String key) {
        m.initialize(app, key);
        idle();
    }

    private static List<String> logs(String tag, String prefix) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).filter(s -> s.startsWith(prefix)).collect(Collectors.toList());
    }

    private static List<String> events(String prefix) {
        return logs("DefaultPublisher", prefix);
    }

    /**
     * Mirrors the screen's onCreate: wraps the shown offer and reports the start without opening
     * an activity.
     */
    private AppOfferWithResult show() {
        assertTrue(m.showUnit("u"));
        AppOfferWithResult o = new AppOfferWithResult(m.getShownOffer("u"));
        m.onVideoStarted("u", o);
        return o;
    }

    /**
     * Index 0 is the video, 1 mute and 2 replay, in the order onCreate adds them.
     */
    private static View child(ActivityController<?> c, int i) {
        ViewGroup content = c.get().findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(i);
    }

    private ActivityController<Bee7VideoUnitActivity> open() {
        init("key");
        m.loadUnit("u");
        idle();
        assertTrue(m.showUnit("u"));
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Bee7VideoUnitActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(Bee7VideoUnitActivity.class, intent).setup();
    }

    @Test
    public void showPlaysToTheEndPaysOnceAndCloses() {
        ActivityController<Bee7VideoUnitActivity> c = open();
        ShadowVideoView video = shadowOf((VideoView) child(c, 0));
        assertEquals("https://video.example.com/u.mp4", video.getVideoURIString());
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        video.setDuration(95000);
        video.getOnCompletionListener().onCompletion(null);
        Button replay = (Button) child(c, 2);
        assertEquals(View.VISIBLE, replay.getVisibility());
        replay.performClick();
        video.getOnCompletionListener().onCompletion(null);
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
        // The replay also played to the end, yet only one reward is expected, followed by the
        // close from back.
        assertEquals(List.of("Reward 10 u", "closed u"), calls);
        // One start comes from the prepared callback and one from the replay click.
        assertEquals(2, events("onVideoStartEvent offer-u u").size());
        assertEquals(1, events("onVideoReplayEvent offer-u u").size());
    }

    @Test
    public void screenMuteTapAndRepeatedError() {
        ActivityController<Bee7VideoUnitActivity> c = open();
        Button mute = (Button) child(c, 1);
        mute.performClick();
        assertEquals("Sound", mute.getText().toString());
        // The mute event carries true, the new state.
        assertEquals(List.of("onVideoMuteEvent offer-u true u"), events("onVideoMuteEvent"));
        ShadowVideoView video = shadowOf((VideoView) child(c, 0));
        video.getOnErrorListener().onError(null, 1, 0);
        // Both errors come before any replay, so both carry repeat false; only one failed event is
        // expected.
        video.getOnErrorListener().onError(null, 1, 0);
        assertEquals(1, events("onVideoFailedEvent offer-u").size());
        child(c, 0).performClick();
        video.getOnCompletionListener().onCompletion(null);
        child(c, 0).performClick();
        // The taps do not finish the screen by themselves; the closer takes effect only once
        // posted work is idled.
        assertFalse(c.get().isFinishing());
        String tag = AdUnitManager.class.getName();
        assertEquals(List.of("onVideoScreenClick FAILED"), logs(tag, "onVideoScreenClick"));
        assertEquals(List.of("onEndScreenClick ENDED"), logs(tag, "onEndScreenClick"));
        idle();
        assertTrue(c.get().isFinishing());
        // Only one offer start is expected, though both taps handed over the closer.
        assertEquals(1, events("startAppOffer offer-u u").size());
    }

    @Test
    public void loadWhileDisabledIsQueuedOnceAndReplayed() {
        init(null);
        m.loadUnit("u");
        // Two loads while disabled; only one load is expected once enabled.
        m.loadUnit("u");
        idle();
        assertNull(m.getPrequalGlobalConfig());
        assertNull(m.getVideoAdUnitConfig("u"));
        assertTrue(events("postLoadVideoAdUnit").isEmpty());
        // Initializing again with a key replays the queued load.
        init("key");
        assertEquals(List.of("postLoadVideoAdUnit u 0 {} false"), events("postLoadVideoAdUnit"));
        assertNotNull(m.getPrequalGlobalConfig());
        assertNotNull(m.getVideoAdUnitConfig("u"));
        assertTrue(m.showUnit("u"));
    }

    @Test
    public void showRefusalsStillClearTheLastPlayback() {
        init("key");
        m.loadUnit("u");
        idle();
        AppOfferWithResult o = show();
        // After the end, a refused show for another unit must not stop u's next start and end from
        // paying again.
        m.onVideoEnd(95, true, "u", o);
        assertFalse(m.showUnit("x"));
        m.onVideoStarted("u", o);
        m.onVideoEnd(95, true, "u", o);
        assertEquals(List.of("Reward 10 u", "Reward 10 u"), calls);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, showUnit refuses.
        assertFalse(m.showUnit("u"));
        shadowOf(cm).setActiveNetworkInfo(online);
        init(null);
        assertFalse(m.showUnit("u"));
        // Only the one accepted show counts toward the total cap; the three refusals do not.
        assertEquals(1, app.getSharedPreferences("bee7VUTotalCap", 0).getInt("totalCap", 0));
    }

    @Test
    public void capsCountPerShowAndResetNextDay() {
        init("key");
        m.loadUnit("u");
        idle();
        // Two shows without a new load both count, so the next load reports 2 for offer-u.
        m.showUnit("u");
        m.showUnit("u");
        m.loadUnit("u");
        idle();
        m.showUnit("u");
        m.loadUnit("u");
        idle();
        // Moves the cap timestamp two days back: 2 x 86400000 ms.
        app.getSharedPreferences("bee7VUTotalCap", 0).edit().putLong("totalCapTs", System.currentTimeMillis() - 2 * 86400000L).commit();
        m.loadUnit("u");
        idle();
        // Counts go 0, 2, 3, then back to 0 after the day change, and the per-offer counts are
        // cleared.
        assertEquals(List.of("postLoadVideoAdUnit u 0 {} false", "postLoadVideoAdUnit u 2 {offer-u=2} false",
                "postLoadVideoAdUnit u 3 {offer-u=3} false", "postLoadVideoAdUnit u 0 {} false"), events("postLoadVideoAdUnit"));
        assertTrue(app.getSharedPreferences("bee7VUOfferCap", 0).getAll().isEmpty());
    }

    @Test
    public void rewardProgressCloseAndActiveRules() {
        init("key");
        m.loadUnit("u");
        idle();
        assertFalse(m.isVideoUnitActive());
        AppOfferWithResult o = show();
        assertTrue(m.isVideoUnitActive());
        // 89 s earns nothing and is reported as 89; 90 s earns the reward and is reported as 100.
        m.onVideoEnd(89, true, "u", o);
        o = show();
        m.onVideoEnd(90, true, "u", o);
        m.onVideoStarted("u", o);
        // A restart and a 120 s end within the same show pay no second reward.
        m.onVideoEnd(120, true, "u", o);
        assertEquals(List.of("Reward 10 u"), calls);
        assertEquals(List.of("onVideoPrequalificationWatched offer-u 89 10 u", "onVideoPrequalificationWatched offer-u 100 10 u",
                "onVideoPrequalificationWatched offer-u 100 10 u"), events("onVideoPrequalificationWatched"));
        o = show();
        // A pause ends the active state; the start and the 95 s end after it pay nothing.
        m.onPause(30, "u", o);
        assertFalse(m.isVideoUnitActive());
        m.onVideoStarted("u", o);
        m.onVideoEnd(95, true, "u", o);
        o = show();
        // After the close, neither a later end nor a pause produces a reward or a pause event.
        m.onClose("u", o, 40);
        m.onVideoEnd(95, true, "u", o);
        m.onPause(50, "u", o);
        assertEquals(List.of("Reward 10 u", "closed u"), calls);
        assertEquals(List.of("onVideoPaused offer-u u 30"), events("onVideoPaused"));
        assertFalse(m.isVideoUnitActive());
    }
}
