/*
 * Carries a single message model, set in the constructor and returned unchanged by its getter.
 */
package com.galrilio.egyptianseries2.chat.model.event;

import com.galrilio.egyptianseries2.chat.model.MessageModel;

public class UpdateDialog {
    private MessageModel messageModel;

    public UpdateDialog(MessageModel messageModel) {
        this.messageModel = messageModel;
    }

    public MessageModel getMessageModel() {
        return messageModel;
    }
}
