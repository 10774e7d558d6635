/*
 * Glide calls this listener once per load of the full-screen image. Only a successful load changes
 * anything: it replaces activity.bitmap, which stays at its earlier value when a load fails.
 */
package com.galrilio.egyptianseries2.activities;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Keeps the loaded image as the activity's bitmap, which the gallery save writes out. Both
 * callbacks return false.
 */
class FullScreenImageListener implements RequestListener<Drawable> {

    final FullScreenActivity activity;

    FullScreenImageListener(FullScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // The cast requires Glide to deliver a BitmapDrawable. Any other Drawable subclass throws
        // ClassCastException here.
        activity.bitmap = ((BitmapDrawable) resource).getBitmap();
        // Returning false lets Glide go on and hand the drawable to the target, so the image is
        // still displayed.
        return false;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        return false;
    }
}
