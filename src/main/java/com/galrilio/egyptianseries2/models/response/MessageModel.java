/*
 * Holds two strings, en and ar. It is a separate class from the chat MessageModel used by the FCM
 * service.
 */
package com.galrilio.egyptianseries2.models.response;

public class MessageModel {

    private String en;
    private String ar;
}
