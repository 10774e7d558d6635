/*
 * Pairs a friend's id with whether that friend is online; both are fixed at construction and
 * exposed through getters.
 */
package com.galrilio.egyptianseries2.chat.model.event;

public class FriendOnlineStatus {
    private String id;
    private boolean isOnline;

    public FriendOnlineStatus(String id, boolean isOnline) {
        this.id = id;
        this.isOnline = isOnline;
    }

    public String getId() {
        return id;
    }

    public boolean isOnline() {
        return isOnline;
    }
}
