/*
 * Value pairing a user model with a blocked flag; both are set once in the constructor and only
 * read through getters afterwards.
 */
package com.galrilio.egyptianseries2.chat.model.event;

import com.galrilio.egyptianseries2.chat.model.UserModel;

public class BlockEvent {

    private UserModel userModel;
    private boolean isBlocked;

    public BlockEvent(UserModel userModel, boolean isBlocked) {
        this.userModel = userModel;
        this.isBlocked = isBlocked;
    }

    public UserModel getUserModel() {
        return userModel;
    }

    public boolean isBlocked() {
        return isBlocked;
    }
}
