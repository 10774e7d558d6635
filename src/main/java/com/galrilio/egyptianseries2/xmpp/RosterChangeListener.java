/*
 * Every roster callback ignores the addresses or presence it is given, rebuilds the full status
 * list from the connection's roster and posts it as one FriendsStatus event on the default
 * EventBus.
 */
package com.galrilio.egyptianseries2.xmpp;

import com.galrilio.egyptianseries2.chat.model.event.FriendOnlineStatus;
import com.galrilio.egyptianseries2.chat.model.event.FriendsStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smack.roster.RosterListener;

/**
 * Posts the friends' online states again whenever the roster or a presence changes. It reads the
 * roster itself: getFriendsStatus would re-add listeners while the roster walks them.
 */
class RosterChangeListener implements RosterListener {

	/**
	 * Only its connection is read, fresh on each post, so the roster always comes from the owner's
	 * current connection.
	 */
	final XmppManager owner;

	RosterChangeListener(XmppManager owner) {
		this.owner = owner;
	}

	@Override
	public void entriesAdded(Collection<String> addresses) {
		postFriendsStatus();
	}

	@Override
	public void entriesUpdated(Collection<String> addresses) {
		postFriendsStatus();
	}

	@Override
	public void entriesDeleted(Collection<String> addresses) {
		postFriendsStatus();
	}

	@Override
	public void presenceChanged(Presence presence) {
		postFriendsStatus();
	}

	private void postFriendsStatus() {
		Roster roster = Roster.getInstanceFor(owner.connection);
		List<FriendOnlineStatus> statuses = new ArrayList<>();
		for (RosterEntry entry : roster.getEntries()) {
			Presence presence = roster.getPresence(entry.getUser());
			// Splitting on "@domainname" keeps the user name, so for a JID such as 42@domainname,
			// username[0] is 42.
			String[] username = entry.getUser().split("@domainname");
			// A friend counts as online only when available and in mode available, so away or
			// do-not-disturb show as offline.
			boolean isAvailable = presence.isAvailable() && presence.getMode().equals(Presence.Mode.available);
			statuses.add(new FriendOnlineStatus(username[0], isAvailable));
		}
		EventBus.getDefault().post(new FriendsStatus(statuses));
	}
}
