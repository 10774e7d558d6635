/*
 * Shows incoming image messages through ChatKit's incoming image holder, passing the payload and
 * each bound message straight to it with no added behavior.
 */
package com.galrilio.egyptianseries2.chat.adapter.holders.messages;

import android.view.View;

import com.galrilio.egyptianseries2.chat.model.MessageModel;
import com.stfalcon.chatkit.messages.MessageHolders;

public class CustomIncomingImageMessageViewHolder extends MessageHolders.IncomingImageMessageViewHolder<MessageModel> {

    public CustomIncomingImageMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
    }

    @Override
    public void onBind(MessageModel message) {
        super.onBind(message);
    }
}
