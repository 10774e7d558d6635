/*
 * Listens for failed XMPP pings and only logs each failure, taking no further action.
 */
package com.galrilio.egyptianseries2.xmpp;

import timber.log.Timber;

import org.jivesoftware.smackx.ping.PingFailedListener;

class PingFailureHandler implements PingFailedListener {
	
	final XmppManager owner;
		
	PingFailureHandler(XmppManager owner) {
		 this.owner = owner;
	 }
	
	 @Override
	 public void pingFailed() {
		 Timber.d("xmpp: sendPing: error ");	
	}
}
