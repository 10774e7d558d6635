/*
 * Receives a report outcome as a status and a display message.
 */
package com.galrilio.egyptianseries2.network;

public interface ReportCallback {
    void onResult(String result, String message);
}
