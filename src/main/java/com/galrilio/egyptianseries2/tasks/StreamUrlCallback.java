/*
 * Receives "success" with the server's data text, or "error" with a message.
 */
package com.galrilio.egyptianseries2.tasks;

public interface StreamUrlCallback {
    void onResult(String result, String data);
}
