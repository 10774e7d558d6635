package com.galrilio.egyptianseries2.activities;

import android.view.View;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Switches between the error and player views for one stream. The url and name are kept so the
 * error callback can pass them back to the activity.
 */
class LivePlayerListener implements Player.EventListener {

    final LiveActivity liveActivity;
    final String videoUrl;
    final String videoName;

    LivePlayerListener(final LiveActivity liveActivity, final String videoUrl, final String videoName)
    {
        this.liveActivity = liveActivity;
        this.videoUrl = videoUrl;
        this.videoName = videoName;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Only a state of 3 with playWhenReady set hides the error view; any other state change
        // leaves both views as they are.
        if ((playWhenReady) && (playbackState == 3)) {

            liveActivity.errorView.setVisibility(View.GONE);
            liveActivity.playerView.setVisibility(View.VISIBLE);


        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {


        liveActivity.errorView.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the player's layout space while the error view shows.
        liveActivity.playerView.setVisibility(View.INVISIBLE);

        liveActivity.onPlaybackError(videoUrl, videoName);

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // A repeat of the same track groups object is ignored; only a different object is stored.
        if (trackGroups == liveActivity.lastTrackGroups) return;
        liveActivity.lastTrackGroups = trackGroups;
    }




}
