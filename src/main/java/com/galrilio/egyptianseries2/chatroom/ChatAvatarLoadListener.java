package com.galrilio.egyptianseries2.chatroom;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import c.b.a.f.a.h_2;
import c.b.a.f.e_2;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.b.B;
import com.galrilio.egyptianseries2.xmpp.ImageUtils;

/**
 * Saves each successfully loaded avatar bitmap under the user's id. Both callbacks return false.
 */
class ChatAvatarLoadListener implements e_2<Drawable> {

    final String userId;
    final ChatFriendsFragment fragment;

    ChatAvatarLoadListener(ChatFriendsFragment fragment, String userId) {
        this.fragment = fragment;
        this.userId = userId;
    }

    @Override
    public boolean a(Drawable resource, Object model, h_2<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        // The cast throws ClassCastException if the loaded Drawable is not a BitmapDrawable.
        Bitmap bitmap = ((BitmapDrawable) resource).getBitmap();
        ImageUtils.saveAvatar(fragment.getContext(), bitmap, userId);
        return false;
    }

    @Override
    public boolean a(B e, Object model, h_2<Drawable> target, boolean isFirstResource) {
        return false;
    }
}
