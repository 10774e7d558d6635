/*
 * Receives a live-topics outcome: "success" or "error" with a message.
 */
package com.galrilio.egyptianseries2.tasks;

public interface LiveTopicsCallback {
    void onResult(String result, String message);
}
