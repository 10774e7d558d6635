/*
 * Receives a settings outcome: "success" or "error" with a message.
 */
package com.galrilio.egyptianseries2.tasks;

public interface SettingsCallback {
    void onResult(String result, String message);
}
