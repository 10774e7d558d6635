/*
 * Receives LiveByIdTask's outcome: status "success" or "error" and a message to show.
 */
package com.galrilio.egyptianseries2.tasks;

public interface LiveCallback {

    void onLiveResult(String serverStatus, String serverResult);
}
