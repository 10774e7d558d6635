package com.galrilio.egyptianseries2.xmpp;

import android.content.Context;

import com.galrilio.egyptianseries2.library.ConnectionChecker;

/**
 * The chat's name for the network check; the check itself is ConnectionChecker's.
 */
public class NetworkUtils {

	public static boolean isConnected(Context context) {
		return new ConnectionChecker(context).isConnected();
	}

	public static boolean isNetworkAvailable(Context context) {
		return isConnected(context);
	}
}
