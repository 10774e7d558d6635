// Stand-in for ChatKit's MessageContentType, which is not served: marks messages with other content than text.
package com.stfalcon.chatkit.commons.models;

public interface MessageContentType extends IMessage {

    // A message showing an image; with a null URL it is shown as text.
    interface Image extends IMessage {

        String getImageUrl();
    }
}
