/*
 * Reads the platform's ANDROID_ID from secure settings on each call, without caching it.
 */
package com.galrilio.egyptianseries2.xmpp;

import android.content.Context;
import android.provider.Settings;

public class DeviceIdProvider {

	/**
	 * This device's ANDROID_ID.
	 */
	public static String getDeviceId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
