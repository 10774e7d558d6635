package com.galrilio.egyptianseries2.tasks;

/**
 * Result of ChannelsFetchTask: serverStatus is "success" or "error", and serverResult is the message to
 * show.
 */
public interface ChannelsCallback {

    void onChannelsResult(String serverStatus, String serverResult);
}
