/*
 * Shows incoming text messages and forwards taps and long presses on the bubble to a listener
 * reached through the holder's payload. The payload must be a ListenerHolder or null. The listener
 * is read only when an event fires, so it can be set or swapped after the holder is built.
 */
package com.galrilio.egyptianseries2.chat.adapter.holders.messages;

import android.view.View;

import com.galrilio.egyptianseries2.chat.model.MessageModel;
import com.stfalcon.chatkit.messages.MessageHolders;

public class CustomIncomingTextMessageViewHolder extends MessageHolders.IncomingTextMessageViewHolder<MessageModel> {

    public CustomIncomingTextMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
    }

    @Override
    public void onBind(final MessageModel message) {
        super.onBind(message);
        // A payload of any other type throws ClassCastException here on every bind.
        final ListenerHolder listenerHolder = (ListenerHolder) payload;

        bubble.setOnClickListener(view -> {
            if (listenerHolder != null && listenerHolder.listener != null) {
                listenerHolder.listener.onMessageClick(message);
            }
        });
        bubble.setOnLongClickListener(view -> {
            if (listenerHolder != null && listenerHolder.listener != null) {
                listenerHolder.listener.onMessageLongClick(message);
            }
            // consumed, so no click follows the long press
            return true;
        });
    }

    /**
     * A mutable wrapper, so one shared payload object can get its listener assigned later.
     */
    public static class ListenerHolder {
        public MessageActionListener listener;
    }

    public interface MessageActionListener {
        public void onMessageClick(MessageModel message);
        public void onMessageLongClick(MessageModel message);
    }
}
