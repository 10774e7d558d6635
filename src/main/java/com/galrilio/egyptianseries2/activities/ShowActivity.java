/*
 * onCreate finds the views, wires the fullscreen button and starts StreamUrlTask. The task's
 * callback either starts a player through playStream or shows the error view and a snackbar.
 * playerView is moved between mediaFrame and the fullscreen dialog, with isFullscreen tracking
 * where it is. player is null until a stream starts and again after releasePlayer; onPause only
 * pauses it, while onDestroy releases it and closes the dialog.
 */
package com.galrilio.egyptianseries2.activities;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.library.SnackbarHelper;
import com.galrilio.egyptianseries2.tasks.StreamUrlTask;

import timber.log.Timber;

/**
 * Plays one episode. The "url" extra is the episode's address; StreamUrlTask asks the backend for
 * its stream, which the player opens. Fullscreen moves the player into ShowExitDialog; a playback
 * error shows the error view (ShowPlayerListener) and releases the player.
 */
public class ShowActivity extends AppCompatActivity {
    /**
     * Set true by enterFullscreen and false by exitFullscreen. The fullscreen button reads it to
     * choose which of the two to run.
     */
    Boolean isFullscreen = false;
    /**
     * Package-private so that ShowPlayerListener can show it; onCreate's failure branch shows it
     * as well.
     */
    View errorView;
    PlayerView playerView;
    /**
     * Cleared each time playStream builds a new player, so no value from an earlier stream
     * remains.
     */
    TrackGroupArray lastTrackGroups;
    private SimpleExoPlayer player;
    /**
     * A ShowExitDialog created in onCreate. It holds playerView only while in fullscreen.
     */
    private Dialog fullscreenDialog;
    private ImageButton fullscreenButton;
    private ConstraintLayout mediaFrame;

    private void playStream(String uri, String episodeUrl) {
        lastTrackGroups = null;
        player = new SimpleExoPlayer.Builder(this).build();
        // The listener is attached before prepare(), so errors raised while preparing also reach
        // ShowPlayerListener and, through it, onPlaybackError.
        player.addListener(new ShowPlayerListener(this, uri, episodeUrl));
        player.setMediaItem(MediaItem.fromUri(uri));
        player.prepare();
        playerView.setPlayer(player);
        // Playback starts by itself as soon as enough of the stream has buffered.
        player.setPlayWhenReady(true);
    }

    private void releasePlayer() {
        // The null check lets this run more than once: after onPlaybackError has released the
        // player, the later call from onDestroy does nothing.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void enterFullscreen() {
        ((ViewGroup) playerView.getParent()).removeView(playerView);
        fullscreenDialog.addContentView(playerView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        isFullscreen = true;
        fullscreenDialog.show();
        fullscreenButton.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_fullscreen_exit_white_36dp));
        // Landscape is requested after the dialog is shown. exitFullscreen switches back to
        // portrait before moving the view.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Puts the player back into its 16:9 box at the top of the media frame.
     */
    final void exitFullscreen() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ((ViewGroup) playerView.getParent()).removeView(playerView);
        // The view has to be a child of mediaFrame again before the ConstraintSet is applied,
        // because applyTo only constrains children of that layout.
        mediaFrame.addView(playerView);
        // A fresh, empty set holds only the ratio and the top, start and end links, so the player
        // is pinned to the top of the frame at a 16:9 ratio.
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.setDimensionRatio(R.id.video_view, "16:9");
        constraintSet.connect(R.id.video_view, ConstraintSet.TOP, R.id.main_media_frame, ConstraintSet.TOP, 0);
        constraintSet.connect(R.id.video_view, ConstraintSet.START, R.id.main_media_frame, ConstraintSet.START, 0);
        constraintSet.connect(R.id.video_view, ConstraintSet.END, R.id.main_media_frame, ConstraintSet.END, 0);
        constraintSet.applyTo(mediaFrame);
        isFullscreen = false;
        // The dialog is dismissed only after playerView has been taken out of it, so dismissing
        // does not take the player with it.
        fullscreenDialog.dismiss();
        fullscreenButton.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_fullscreen_white_36dp));
    }

    /**
     * ShowPlayerListener has already shown the error view; the failed player is let go.
     */
    void onPlaybackError(String url, String episodeUrl) {
        Timber.d("ShowActivity: playback error: stream = %s, episode = %s", url, episodeUrl);
        releasePlayer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show);
        // Keeps the display from sleeping while this screen is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        playerView = findViewById(R.id.video_view);
        mediaFrame = findViewById(R.id.main_media_frame);
        errorView = findViewById(R.id.error_view);
        fullscreenDialog = new ShowExitDialog(this, this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        // The fullscreen icon belongs to the player view's controller layout, so it is looked up
        // on playerView rather than on the activity.
        fullscreenButton = playerView.findViewById(R.id.exo_fullscreen_icon);
        fullscreenButton.setOnClickListener(view -> {
            if (!isFullscreen) {
                enterFullscreen();
            } else {
                exitFullscreen();
            }
        });

        String episodeUrl = getIntent().getStringExtra("url");
        new StreamUrlTask(getApplicationContext(), (result, data) -> {
            // The answer may come after the screen was left; nothing is played then.
            if (isDestroyed()) return;
            // On "success", data is the stream address. Otherwise data is the message text that
            // the snackbar shows.
            if (result.equals("success")) {
                playStream(data, episodeUrl);
            } else {
                errorView.setVisibility(View.VISIBLE);
                new SnackbarHelper(mediaFrame, data, this);
            }
        }).execute(episodeUrl);
    }

    @Override
    public void onPause() {
        // Only pauses. The player is kept until an error or onDestroy releases it; this method
        // never restarts it.
        if (player != null) player.setPlayWhenReady(false);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Dismissing here means a dialog left open in fullscreen does not outlive the activity's
        // window.
        fullscreenDialog.dismiss();
        super.onDestroy();
    }
}
