/*
 * Receives a login outcome as status, display message and response data.
 */
package com.galrilio.egyptianseries2.network;

public interface LoginCallback {
    void onResult(String result, String message, String data);
}
