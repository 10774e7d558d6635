package com.galrilio.egyptianseries2.chat.adapter.holders.messages;

import android.view.View;

import com.galrilio.egyptianseries2.chat.model.MessageModel;
import com.stfalcon.chatkit.messages.MessageHolders;

public class CustomIncomingImageMessageViewHolder extends MessageHolders.i<MessageModel> {

    public CustomIncomingImageMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
    }

    @Override
    public void b(MessageModel message) {
        super.b(message);
    }
}
