/*
 * Runs the SDK as a caller would under Robolectric and prints what happens instead of asserting.
 * It initializes the manager, loads and shows a rewarded unit, and drives the video screen from
 * the intent the show started. It then loads one creative from a local HTTP server into an
 * ImageView. The main looper is idled after each step so posted work runs, and native graphics
 * mode lets the PNG encode and decode with real pixels.
 */
package com.cybeto.sdk.adunit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.cybeto.sdk.common.Reward;
import com.cybeto.sdk.common.assets.AssetRequest;
import com.cybeto.sdk.common.assets.AssetsManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;

// The SDK as its caller uses it: mvn -q test -Dtest=AdUnitExample
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class AdUnitExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AdUnitManager manager = AdUnitManager.getInstance();
        manager.initialize(app, "example-api-key");
        manager.setListener("rewarded", new AdUnitManager.UnitListener() {
            public void onStarted(String unitId) {}
            public void onRewardEarned(String unitId, Reward reward) { System.out.println("listener: " + reward + " for " + unitId); }
            public void onEnded(String unitId) {}
            public void onClosed(String unitId) { System.out.println("listener: closed " + unitId); }
        });
        manager.loadUnit("rewarded");
        // Runs whatever the load posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("showUnit: " + manager.showUnit("rewarded"));
        shadowOf(Looper.getMainLooper()).idle();

        // The video unit screen: the 95 s video starts, plays to its end, and the user goes back.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup runs create, start and resume, so onCreate wires the listeners and requests
        // playback.
        ActivityController<Bee7VideoUnitActivity> screen = Robolectric.buildActivity(Bee7VideoUnitActivity.class, intent).setup();
        // The content view's first child is the screen's FrameLayout, whose child 0 is the
        // VideoView.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.get().findViewById(android.R.id.content)).getChildAt(0);
        ShadowVideoView video = shadowOf((VideoView) root.getChildAt(0));
        System.out.println("screen plays " + video.getVideoURIString());
        // Fires the prepared callback by hand: the screen stores the player, applies the volume
        // and reports the start.
        video.getOnPreparedListener().onPrepared(new MediaPlayer());
        // Set before completion, which reads the duration: 95000 ms is reported as 95 s.
        video.setDuration(95000);
        video.getOnCompletionListener().onCompletion(null);
        screen.get().onBackPressed();
        // Drives onPause and onDestroy, whose events reach the manager after the close.
        screen.pause().stop().destroy();
        System.out.println("publisher events:");
        ShadowLog.getLogsForTag("DefaultPublisher").forEach(l -> System.out.println("  " + l.msg));

        // One creative, served from a local PNG, into an ImageView.
        Bitmap source = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 lets the system pick a free port, which is read back when building the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/creative.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        ImageView view = new ImageView(app);
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/creative.png");
        // Asks for at least 60x30, scaled by 2 with 8 px corners. The load runs on the manager's
        // worker thread, so the test polls below.
        new AssetsManager(app).loadCreative(new AssetRequest(url, "image", view), 60, 30, 2f, 8);
        // Waits at most 100 x 50 ms, five seconds in all, idling the main looper on each pass so a
        // posted display task can run.
        for (int i = 0; i < 100 && view.getDrawable() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop(0);
        // If nothing was shown in time, getDrawable is still null, and this line fails the run.
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        System.out.println("creative " + url + " shown at " + shown.getWidth() + "x" + shown.getHeight());
    }
}
