/*
 * Runs the blocking XMPP connect of the owner's connection off the main thread. On an IO, Smack or
 * XMPP failure it logs, posts a connection-error event on the default EventBus, and asks the owner
 * to reconnect only while the owner's enabled flag is set.
 */
package com.galrilio.egyptianseries2.xmpp;

import android.os.AsyncTask;

import com.galrilio.egyptianseries2.chat.model.event.ConnectionEvent;

import timber.log.Timber;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

class ConnectTask extends AsyncTask<Void, Void, Boolean> {
	
	final XmppManager owner;

	ConnectTask(XmppManager owner) {
	        this.owner = owner; 
	    }

	@Override
	protected Boolean doInBackground(Void... param) {
		try {
			owner.connection.connect();
		} catch (IOException | SmackException | XMPPException e) {
			Timber.d("xmpp: connectConnection: error %s", e.getMessage());	
			 EventBus.getDefault().post(new ConnectionEvent("BROADCAST_CONNECTION_ERROR"));
			 if (owner.enabled) owner.reconnect();
		}
	    return null;
	}
}
