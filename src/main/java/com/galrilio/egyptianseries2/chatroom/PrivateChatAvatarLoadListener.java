/*
 * Glide listener for avatars in the private conversation. It stores each loaded bitmap in private
 * storage under the user id it was built with, using the fragment's context.
 */
package com.galrilio.egyptianseries2.chatroom;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.galrilio.egyptianseries2.xmpp.ImageUtils;

class PrivateChatAvatarLoadListener implements RequestListener<Drawable> {

    final String userId;
    final PrivateMessagingFragment fragment;

    PrivateChatAvatarLoadListener(PrivateMessagingFragment fragment, String userId) {
        this.fragment = fragment;
        this.userId = userId;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // Only a bitmap is saved; another drawable (an animated image) is not.
        if (resource instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
            ImageUtils.saveImageToPrivateStorage(fragment.getContext(), bitmap, userId);
        }
        // Returning false leaves Glide to put the image into its target as usual.
        return false;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        // Returning false lets Glide carry on with its normal failure handling.
        return false;
    }
}
