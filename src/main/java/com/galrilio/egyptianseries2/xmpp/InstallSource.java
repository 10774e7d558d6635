/*
 * Reports "playStore" whenever the package manager names any installer for this app, and "direct"
 * when it names none or the lookup throws.
 */
package com.galrilio.egyptianseries2.xmpp;

import android.content.Context;

public class InstallSource {
	
	public static String getInstallSource(Context context) {
		
		String source = "direct";
		try{
				String sourceName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
		    	if (AppUtils.isNullOrEmpty(sourceName)) {
		    		source = "direct";
		    	}else source = "playStore";
		}catch (Throwable t){	
		}
		return source;
	}
}
