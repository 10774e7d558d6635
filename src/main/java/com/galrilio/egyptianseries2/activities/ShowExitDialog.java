package com.galrilio.egyptianseries2.activities;

import android.app.Dialog;
import android.content.Context;

/**
 * A dialog whose back press first leaves the ShowActivity's fullscreen mode when it is active,
 * then runs the default dialog back handling.
 */
class ShowExitDialog extends Dialog {


    final ShowActivity activity;

    ShowExitDialog(ShowActivity activity, final Context context, int theme) {
        super(context, theme);
        this.activity = activity;
    }

    @Override
    public void onBackPressed() {
        if (activity.isFullscreen) {
            activity.exitFullscreen();
        }
        super.onBackPressed();
    }

}
