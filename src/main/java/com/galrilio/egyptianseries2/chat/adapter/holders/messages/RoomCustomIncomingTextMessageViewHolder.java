/*
 * Shows incoming text messages in a room, adding the sender's name and forwarding taps and long
 * presses on the bubble to a listener held in the payload. The payload must be a
 * RoomListenerHolder or null. The listener is read when each event fires, so it can be assigned
 * after the holder is built.
 */
package com.galrilio.egyptianseries2.chat.adapter.holders.messages;

import android.view.View;
import android.widget.TextView;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.chat.model.MessageModel;
import com.stfalcon.chatkit.messages.MessageHolders;

public class RoomCustomIncomingTextMessageViewHolder extends MessageHolders.IncomingTextMessageViewHolder<MessageModel> {
    private TextView nameTextView;

    public RoomCustomIncomingTextMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
        nameTextView = itemView.findViewById(R.id.nameTextView);

    }

    @Override
    public void onBind(final MessageModel message) {
        super.onBind(message);
        // The message must carry a non-null user, since its name is read on every bind.
        nameTextView.setText(message.getUser().getName());
        final RoomListenerHolder listenerHolder = (RoomListenerHolder) payload;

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
     * Separate from ListenerHolder, so passing a private-chat holder here fails with
     * ClassCastException in onBind.
     */
    public static class RoomListenerHolder {
        public RoomMessageActionListener listener;
    }

    public interface RoomMessageActionListener {
        public void onMessageClick(MessageModel message);
        public void onMessageLongClick(MessageModel message);
    }
}
