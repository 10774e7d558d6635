/*
 * Shows outgoing image messages and adds a sent indicator that onBind switches between a sent icon
 * and a clock icon, according to the message's isSentSuccess flag.
 */
package com.galrilio.egyptianseries2.chat.adapter.holders.messages;

import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.chat.model.MessageModel;
import com.stfalcon.chatkit.messages.MessageHolders;

public class CustomOutcomingImageMessageViewHolder extends MessageHolders.OutcomingImageMessageViewHolder<MessageModel> {

    private ImageView sentIndicator;

    public CustomOutcomingImageMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
        // The item layout must contain a view with id sentIndicator, or onBind fails on a null
        // reference.
        sentIndicator = itemView.findViewById(R.id.sentIndicator);
    }

    @Override
    protected Object getPayloadForImageLoader(MessageModel message) {

        // The image loader receives this pair of 100 and 100 with every image load from this
        // holder.
        return new Pair<>(100, 100);
    }


    @Override
    public void onBind(MessageModel message) {
        super.onBind(message);

        sentIndicator.setBackgroundResource(message.isSentSuccess() ? R.drawable.ic_sent :
                R.drawable.ic_clock_outline_white_24dp);
    }
}
