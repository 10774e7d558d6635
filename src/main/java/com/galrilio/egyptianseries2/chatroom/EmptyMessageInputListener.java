/*
 * Typing listener for the message input whose start and stop callbacks do nothing. The fragment it
 * holds is never read.
 */
package com.galrilio.egyptianseries2.chatroom;

import com.stfalcon.chatkit.messages.MessageInput;

class EmptyMessageInputListener implements MessageInput.TypingListener {

    final PrivateMessagingFragment fragment;

    EmptyMessageInputListener(PrivateMessagingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onStartTyping() {
    }

    @Override
    public void onStopTyping() {
    }
}
