/*
 * Wraps a list of per-friend online statuses; the getter returns the same list reference the
 * constructor received.
 */
package com.galrilio.egyptianseries2.chat.model.event;

import java.util.List;

public class FriendsStatus {
    private List<FriendOnlineStatus> modelList;

    public FriendsStatus(List<FriendOnlineStatus> modelList) {
        this.modelList = modelList;
    }

    public List<FriendOnlineStatus> getModelList() {
        return modelList;
    }
}
