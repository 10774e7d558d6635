/*
 * Logs each privacy list the server sets or updates at debug level through Timber, and changes no
 * state.
 */
package com.galrilio.egyptianseries2.xmpp;

import java.util.List;

import org.jivesoftware.smackx.privacy.PrivacyListListener;
import org.jivesoftware.smackx.privacy.packet.PrivacyItem;

import timber.log.Timber;

class PrivacyChangeListener implements PrivacyListListener {

	/**
	 * This is the login listener passed in at construction, and neither callback reads it.
	 */
	final XmppManager.LoginConnectionListener owner;

	PrivacyChangeListener(XmppManager.LoginConnectionListener owner) {
		this.owner = owner;
	}

	@Override
	public void setPrivacyList(String listName, List<PrivacyItem> listItem) {
		Timber.d("xmpp: privacyList: %s set, %s items", listName, listItem.size());
	}

	@Override
	public void updatedPrivacyList(String listName) {
		Timber.d("xmpp: privacyList: %s updated", listName);
	}
}
