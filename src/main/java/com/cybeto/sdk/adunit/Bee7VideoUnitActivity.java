/*
 * Plays the video of the offer the manager reports as shown for the unit named in the intent. It
 * does this in a full-screen layout with a mute button and a hidden replay button. Each playback,
 * tap and lifecycle event goes to the manager singleton through VideoUnitListener. Three flags
 * carry state between callbacks: muted is reapplied once the player is prepared, ended chooses
 * between the video-screen tap and the end-screen tap, and replayed marks errors that follow a
 * replay.
 */
package com.cybeto.sdk.adunit;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.cybeto.sdk.publisher.appoffer.AppOfferWithResult;

import java.util.concurrent.Callable;

/**
 * Plays the video of the unit's shown offer, with a mute button and, after the end, a replay
 * button. Everything that happens is reported to AdUnitManager.
 */
public class Bee7VideoUnitActivity extends Activity {
    /**
     * Intent key for the unit id; ShowUnitTask sets it, and onCreate reads it first because the
     * offer lookup needs it.
     */
    static final String EXTRA_UNIT_ID = "unitId";

    /**
     * Every position argument is whole seconds, truncated from the player's milliseconds. Every
     * call passes the same offer wrapper, built once in onCreate.
     */
    public interface VideoUnitListener {
        void onVideoEnd(int positionSec, boolean completed, String unitId, AppOfferWithResult offerWithResult);

        void onVideoStarted(String unitId, AppOfferWithResult offerWithResult);

        void onError(String errorDescription, boolean repeat, String unitId, AppOfferWithResult offerWithResult, int positionSec);

        void onVideoMute(boolean muted, String unitId, AppOfferWithResult offerWithResult);

        void onClose(String unitId, AppOfferWithResult offerWithResult, int positionSec);

        void onEndScreenClick(String unitId, AppOfferWithResult offerWithResult, Callable<Void> listener);

        void onVideoScreenClick(String unitId, AppOfferWithResult offerWithResult, Callable<Void> listener);

        void onVideoReplay(String unitId, AppOfferWithResult offerWithResult);

        void onPause(int positionSec, String unitId, AppOfferWithResult offerWithResult);

        void onResume(String unitId);

        void onDestroy(String unitId);

        void onVideoClickEnabled(String unitId, AppOfferWithResult offerWithResult, int positionSec);
    }

    /**
     * Bound when the activity object is constructed, before onCreate; every callback of this
     * screen goes to this one manager.
     */
    private final VideoUnitListener listener = AdUnitManager.getInstance();
    private String unitId;
    private AppOfferWithResult offer;
    private VideoView videoView;
    private Button muteButton;
    private Button replayButton;
    private MediaPlayer player;
    private boolean muted;
    private boolean ended;
    /**
     * Set by the first replay and never cleared, so any later error is reported with repeat true.
     */
    private boolean replayed;

    // Handed with a click; the SDK calls it once the offer has started.
    private final Callable<Void> closer = () -> {
        finish();
        return null;
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.unitId = getIntent().getStringExtra(EXTRA_UNIT_ID);
        this.offer = new AppOfferWithResult(AdUnitManager.getInstance().getShownOffer(this.unitId));
        FrameLayout root = new FrameLayout(this);
        this.videoView = new VideoView(this);
        // Child order matters: video at 0, mute at 1, replay at 2, and later children draw over
        // the video. The tests look the views up by these indexes.
        root.addView(this.videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        this.muteButton = new Button(this);
        this.muteButton.setText("Mute");
        root.addView(this.muteButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        this.replayButton = new Button(this);
        this.replayButton.setText("Replay");
        this.replayButton.setVisibility(View.GONE);
        root.addView(this.replayButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        // The player exists only once the source is prepared. A mute pressed earlier is only
        // recorded, and applyVolume here carries it over.
        this.videoView.setOnPreparedListener(mp -> {
            this.player = mp;
            applyVolume();
            this.listener.onVideoStarted(this.unitId, this.offer);
        });
        this.videoView.setOnCompletionListener(mp -> {
            this.ended = true;
            this.replayButton.setVisibility(View.VISIBLE);
            // Reports the full duration as completed, not the current position: 95000 ms gives 95.
            this.listener.onVideoEnd(this.videoView.getDuration() / 1000, true, this.unitId, this.offer);
        });
        this.videoView.setOnErrorListener((mp, what, extra) -> {
            this.listener.onError("Player error " + what + " " + extra, this.replayed, this.unitId, this.offer, positionSec());
            // Returning true marks the error as handled, so the player does not follow it with the
            // completion callback.
            return true;
        });
        this.videoView.setOnClickListener(v -> {
            if (this.ended) {
                this.listener.onEndScreenClick(this.unitId, this.offer, this.closer);
            } else {
                this.listener.onVideoScreenClick(this.unitId, this.offer, this.closer);
            }
        });
        this.muteButton.setOnClickListener(v -> {
            this.muted = !this.muted;
            this.muteButton.setText(this.muted ? "Sound" : "Mute");
            applyVolume();
            this.listener.onVideoMute(this.muted, this.unitId, this.offer);
        });
        this.replayButton.setOnClickListener(v -> {
            // Ended is cleared and the button hidden before restarting, so taps during the replay
            // count as video-screen taps. The replay is reported before the new start.
            this.ended = false;
            this.replayed = true;
            this.replayButton.setVisibility(View.GONE);
            this.listener.onVideoReplay(this.unitId, this.offer);
            this.videoView.start();
            this.listener.onVideoStarted(this.unitId, this.offer);
        });
        this.videoView.setVideoURI(Uri.parse(this.offer.getAppOffer().getVideoUrl()));
        // This only requests playback; playback begins once the source is prepared, which fires
        // the prepared listener above.
        this.videoView.start();
    }

    private int positionSec() {
        // Integer division truncates: 29999 ms gives 29.
        return this.videoView.getCurrentPosition() / 1000;
    }

    private void applyVolume() {
        if (this.player != null) {
            // Same volume on both channels; nothing happens before preparation.
            float volume = this.muted ? 0f : 1f;
            this.player.setVolume(volume, volume);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.listener.onResume(this.unitId);
    }

    @Override
    protected void onPause() {
        // Fires on every pause, including the one the lifecycle runs after back calls finish.
        this.listener.onPause(positionSec(), this.unitId, this.offer);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Close is reported before finish, so the manager hears it ahead of the onPause and
        // onDestroy that finishing brings.
        this.listener.onClose(this.unitId, this.offer, positionSec());
        finish();
    }

    @Override
    protected void onDestroy() {
        this.listener.onDestroy(this.unitId);
        super.onDestroy();
    }
}
