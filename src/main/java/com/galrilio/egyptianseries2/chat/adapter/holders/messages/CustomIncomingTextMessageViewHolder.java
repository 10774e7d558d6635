package com.galrilio.egyptianseries2.chat.adapter.holders.messages;

import android.view.View;

import com.galrilio.egyptianseries2.chat.model.MessageModel;
import com.stfalcon.chatkit.messages.MessageHolders;

public class CustomIncomingTextMessageViewHolder extends MessageHolders.j<MessageModel> {

    public CustomIncomingTextMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
    }

    @Override
    public void b(final MessageModel message) {
        super.b(message);
        final ListenerHolder listenerHolder = (ListenerHolder) u;

        x.setOnClickListener(view -> {
            if (listenerHolder != null && listenerHolder.listener != null) {
                listenerHolder.listener.onMessageClick(message);
            }
        });
        x.setOnLongClickListener(view -> {
            if (listenerHolder != null && listenerHolder.listener != null) {
                listenerHolder.listener.onMessageLongClick(message);
            }
            return false;
        });
    }

    public static class ListenerHolder {
        public MessageActionListener listener;
    }

    public interface MessageActionListener {
        public void onMessageClick(MessageModel message);
        public void onMessageLongClick(MessageModel message);
    }
}
