package com.galrilio.egyptianseries2.activities;

import android.view.View;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

/**
 * Switches between the error and player views for one stream. The url and user agent are kept so the
 * error callback can pass them back to the activity.
 */
class LivePlayerListener implements Player.EventListener {

    final LiveActivity liveActivity;
    final String videoUrl;
    final String agent;

    LivePlayerListener(final LiveActivity liveActivity, final String videoUrl, final String agent)
    {
        this.liveActivity = liveActivity;
        this.videoUrl = videoUrl;
        this.agent = agent;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Only STATE_READY with playWhenReady set hides the error view; any other state change
        // leaves both views as they are.
        if ((playWhenReady) && (playbackState == Player.STATE_READY)) {

            liveActivity.errorView.setVisibility(View.GONE);
            liveActivity.playerView.setVisibility(View.VISIBLE);


        }
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {


        liveActivity.errorView.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the player's layout space while the error view shows.
        liveActivity.playerView.setVisibility(View.INVISIBLE);

        liveActivity.onPlaybackError(videoUrl, agent);

    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        // A repeat of the same track groups object is ignored; only a different object is stored.
        if (trackGroups == liveActivity.lastTrackGroups) return;
        liveActivity.lastTrackGroups = trackGroups;
    }




}
