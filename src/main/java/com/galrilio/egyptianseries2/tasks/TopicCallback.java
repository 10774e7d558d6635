package com.galrilio.egyptianseries2.tasks;

/**
 * Result of LiveByTopicTask: serverStatus is "success" or "error", and serverResult is the message to
 * show.
 */
public interface TopicCallback {

    void onTopicResult(String serverStatus, String serverResult);
}
