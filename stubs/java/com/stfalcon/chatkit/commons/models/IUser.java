// Stand-in for ChatKit's IUser, which is not served: the user a message or dialog shows.
package com.stfalcon.chatkit.commons.models;

public interface IUser {

    String getId();

    String getName();

    String getAvatar();
}
