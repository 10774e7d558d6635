/*
 * Holds a single online flag, set only in the constructor.
 */
package com.galrilio.egyptianseries2.chat.model.event;

public class MyOnlineStatus {
    private boolean isOnline;

    public MyOnlineStatus(boolean isOnline) {
        this.isOnline = isOnline;
    }
}
