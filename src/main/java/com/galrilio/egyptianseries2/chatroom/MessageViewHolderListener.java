/*
 * Forwards taps on room text messages to the fragment: a click opens the options for that message,
 * and a long click opens the sender's profile, passed as user JSON.
 */
package com.galrilio.egyptianseries2.chatroom;

import com.galrilio.egyptianseries2.chat.adapter.holders.messages.RoomCustomIncomingTextMessageViewHolder;
import com.galrilio.egyptianseries2.chat.model.MessageModel;
import com.galrilio.egyptianseries2.chat.model.UserModel;

class MessageViewHolderListener implements RoomCustomIncomingTextMessageViewHolder.RoomMessageActionListener {
    MessageViewHolderListener(RoomMessagingFragment fragment) {
        this.fragment = fragment;
    }

    final RoomMessagingFragment fragment;

    @Override
    public void onMessageClick(MessageModel message) {
        fragment.showMessageOptions(message);
    }

    @Override
    public void onMessageLongClick(MessageModel message) {
        fragment.showProfile(UserModel.toJson(message.getUser()));
    }
}
