package com.galrilio.egyptianseries2.activities;

import android.view.View;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Switches between the error and player views for one video. The stream and episode urls are kept so the
 * error callback can pass them back to the activity.
 */
class ShowPlayerListener implements Player.EventListener {

    final ShowActivity showActivity;
    final String videoUrl;
    final String episodeUrl;

    ShowPlayerListener(final ShowActivity showActivity, final String videoUrl, final String episodeUrl)
    {
        this.showActivity = showActivity;
        this.videoUrl = videoUrl;
        this.episodeUrl = episodeUrl;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Only STATE_READY with playWhenReady set hides the error view; any other state change
        // leaves both views as they are.
        if ((playWhenReady) && (playbackState == Player.STATE_READY)) {

            showActivity.errorView.setVisibility(View.GONE);
            showActivity.playerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {

        showActivity.errorView.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the player's layout space while the error view shows.
        showActivity.playerView.setVisibility(View.INVISIBLE);

        showActivity.onPlaybackError(videoUrl, episodeUrl);

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // A repeat of the same track groups object is ignored; only a different object is stored.
        if (trackGroups == showActivity.lastTrackGroups) return;
        showActivity.lastTrackGroups = trackGroups;


    }



}
