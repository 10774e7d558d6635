package com.galrilio.egyptianseries2.activities;

import android.view.View;

import c.d.a.a.E;
import c.d.a.a.P;
import c.d.a.a.i.G;
import c.d.a.a.j_2;
import c.d.a.a.k.l;

/**
 * Switches between the error and player views for one stream. The url and name are kept so the
 * error callback can pass them back to the activity.
 */
class LivePlayerListener implements c.d.a.a.D.b_2 {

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
    public void a(c.d.a.a.B error) {
        E.a(this, error);
    }

    @Override
    public void a(boolean isLoading) {
        E.a(this, isLoading);
    }

    @Override
    public void a(boolean playWhenReady, int playbackState) {
        // Only a state of 3 with playWhenReady set hides the error view; any other state change
        // leaves both views as they are.
        if ((playWhenReady) && (playbackState == 3)) {

            liveActivity.errorView.setVisibility(View.GONE);
            liveActivity.playerView.setVisibility(View.VISIBLE);


        }
    }

    @Override
    public void a(j_2 error) {


        liveActivity.errorView.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the player's layout space while the error view shows.
        liveActivity.playerView.setVisibility(View.INVISIBLE);

        liveActivity.onPlaybackError(videoUrl, videoName);

    }

    @Override
    public void a(G trackGroups, l trackSelections) {
        // A repeat of the same track groups object is ignored; only a different object is stored.
        if (trackGroups == liveActivity.lastTrackGroups) return;
        liveActivity.lastTrackGroups = trackGroups;
    }

    @Override
    public void b(boolean enabled) {
        E.b(this, enabled);
    }

    @Override
    public void b(int state) {
        E.a(this, state);
    }

    @Override
    public void h() {
        E.a(this);
    }

    @Override
    public void a(P timeline, Object manifest, int reason) {
        E.a(this, timeline, manifest, reason);
    }

    @Override
    public void a(int reason) {
        E.b(this, reason);
    }



}
