package com.galrilio.egyptianseries2.tasks;

/**
 * Result of ChannelsFetchTask: server is "success" or "error", and serverResult is the message to
 * show.
 */
public interface ChannelsCallback {

    void onChannelsResult(String server, String serverResult);
}
