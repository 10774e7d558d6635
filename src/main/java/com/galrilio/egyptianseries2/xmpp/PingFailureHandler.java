package com.galrilio.egyptianseries2.xmpp;

import h.a.b_2;

import org.jivesoftware.smackx.ping.PingFailedListener;

class PingFailureHandler implements PingFailedListener {
	
	final XmppManager owner;
		
	PingFailureHandler(XmppManager owner) {
		 this.owner = owner;
	 }
	
	 @Override
	 public void pingFailed() {
		 b_2.a("xmpp: sendPing: error ");	
	}
}
