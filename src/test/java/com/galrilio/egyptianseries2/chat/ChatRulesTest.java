/*
 * Two Robolectric tests drive the app's chat service against the local XMPP server, with a plain
 * Smack account as the peer. One checks which incoming private messages notify. The other checks
 * that commands do nothing before login and that a stored message goes out when login follows.
 */
package com.galrilio.egyptianseries2.chat;

import static com.galrilio.egyptianseries2.chat.ChatTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;

import com.galrilio.egyptianseries2.activities.StartActivity;
import com.galrilio.egyptianseries2.chat.model.*;
import com.galrilio.egyptianseries2.chat.model.event.BlockEvent;
import com.galrilio.egyptianseries2.chat.services.ConnectXmpp;
import com.galrilio.egyptianseries2.xmpp.*;

import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the chat jobs rest on: chat notifications and muted, repeated and blocked messages; no login. */
@RunWith(RobolectricTestRunner.class)
public class ChatRulesTest {
	/**
	 * Each test sets this after creating the peer, so tearDown can disconnect it, and reset skips
	 * it while it is null.
	 */
	private Peer peer;

	@After
	public void tearDown() throws Exception {
		// The service's static connection and the EventBus default instance outlive a test in
		// Robolectric's sandbox, so both are dropped here.
		reset(peer);
	}

	@Test
	public void incomingMessageNotifiesUnlessMutedRepeatedOrBlocked() throws Exception {
		String me = appAccount();
		peer = peer();
		UserModel friend = new UserModel(peer.id, "Peer " + peer.id, "male");
		ChatDatabaseHelper db = new ChatDatabaseHelper(app());
		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		String tag = "Peer " + peer.id;

		MessageModel first = sendPrivate(peer, me, "ping 1");
		// The app's private-message notification is looked up under id 5, with the sender's
		// display name as its tag.
		waitFor("the notification", () -> shadowOf(manager).getNotification(tag, 5) != null);
		Notification shown = shadowOf(manager).getNotification(tag, 5);
		assertEquals("ping 1", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(StartActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		manager.cancelAll();

		// This resends the same MessageModel with the same id and no subject, and it must be
		// stored once without a second notification.
		Message again = new Message(me + "@domainname", Message.Type.chat);
		again.setBody(MessageCipher.encode(MessageModel.toJson(first)));
		peer.conn.sendStanza(again);
		settle(1500);
		assertNull("a repeated message notifies once", shadowOf(manager).getNotification(tag, 5));
		assertEquals(1, db.getMessages(friend).size());

		// Mute is kept as the string "1" and cleared with "0".
		db.setFriendMuted(friend, "1");
		sendPrivate(peer, me, "ping 2");
		waitFor("the muted friend's message stored", () -> db.getMessages(friend).size() == 2);
		settle(500);
		assertNull("a muted friend does not notify", shadowOf(manager).getNotification(tag, 5));
		db.setFriendMuted(friend, "0");

		Events events = new Events();
		ConnectXmpp.blockFriend(app(), UserModel.toJson(friend));
		// blockFriend only starts a service intent, and running that intent is what posts
		// BlockEvent.
		runServiceIntents();
		assertTrue(events.last(BlockEvent.class).isBlocked());
		sendPrivate(peer, me, "ping 3");
		settle(1500);
		assertNull("nothing arrives from a blocked user", events.last(MessageModel.class));
		assertNull(shadowOf(manager).getNotification(tag, 5));
	}

	@Test
	public void withoutLoginCommandsAreDroppedAndMessagesWait() throws Exception {
		ConnectXmpp.xmppLogin(app());
		// The empty list shows that xmppLogin started no ConnectXmpp intent while no account was
		// stored.
		assertTrue("no login without an account", runServiceIntents().isEmpty());
		String me = appAccount();
		peer = peer();
		// After this disconnect an account is stored but not logged in, which is the state the
		// commands below are run in.
		ConnectXmpp.disconnect(app());
		runServiceIntents();
		Events events = new Events();
		ConnectXmpp.joinChatRoom(app(), newId() + "@conference.domainname");
		ConnectXmpp.getRoomUsers(app(), newId() + "@conference.domainname");
		ConnectXmpp.getFriendsStatus(app());
		runServiceIntents();
		assertTrue(events.all.isEmpty());

		// as the chat screen sends: first kept as waiting, then handed to the service
		MessageModel waiting = new MessageModel(newId(), new UserModel(me, "App", "male"), "sent offline", new UserModel(peer.id, "Peer", "male"));
		// Storing the message before sending it keeps it in the pending store, from which the
		// later login sends it.
		AccountManager2.storeMessage(app(), waiting);
		ConnectXmpp.sendPrivateMessage(app(), MessageModel.toJson(waiting));
		runServiceIntents();
		settle(1000);
		assertTrue(peer.received.isEmpty());
		ConnectXmpp.xmppLogin(app());
		runServiceIntents();
		waitFor("the waiting message sent on login", () -> peer.got("sent offline"));
		// The pending store empties only after the sent message is confirmed, so this is checked
		// apart from the peer's receipt.
		waitFor("the waiting message done", () -> AccountManager2.getPendingMessages(app()).isEmpty());
	}
}
