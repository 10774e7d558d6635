/*
 * Sends ConnectXmpp's commands, either through its static helpers or as raw SERVICE_CODE_*
 * strings, runs the queued intents, and checks the outcome through the Events recorder,
 * ChatDatabaseHelper, shared preferences or a peer's roster. The launch test builds StartActivity
 * twice and compares the exact command lists each launch queues. The other tests start from an
 * account made by appAccount and a peer account, and tearDown destroys any room opened and resets
 * the peer.
 */
package com.galrilio.egyptianseries2.chat;

import static com.galrilio.egyptianseries2.chat.ChatTestSupport.*;
import static org.junit.Assert.*;

import android.provider.Settings;

import com.galrilio.egyptianseries2.MyApplication;
import com.galrilio.egyptianseries2.activities.StartActivity;
import com.galrilio.egyptianseries2.chat.model.*;
import com.galrilio.egyptianseries2.chat.model.event.*;
import com.galrilio.egyptianseries2.chat.services.ConnectXmpp;
import com.galrilio.egyptianseries2.xmpp.*;

import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The ConnectXmpp SERVICE_CODE_* commands against ejabberd, a second account on the other side (joining, sending
 * and leaving a room, the users list and blocking from the screens are in LiveChatTest and PrivateChatTest). */
@RunWith(RobolectricTestRunner.class)
public class XmppServiceTest {
	private Peer peer;
	private MultiUserChat room;

	@After
	public void tearDown() throws Exception {
		if (room != null) room.destroy("test over", null);
		reset(peer);
	}

	/**
	 * A null status, meaning no FriendsStatus was posted yet, counts as offline.
	 */
	private static boolean online(FriendsStatus status, String id) {
		return status != null && status.getModelList().stream().anyMatch(s -> s.getId().equals(id) && s.isOnline());
	}

	/** The events Services and Rooms have no getter (and no subscriber in the app): their list as posted. */
	@SuppressWarnings("unchecked")
	private static <T> List<T> list(Object event) throws Exception {
		// Reads the private modelList field by reflection; it throws if the event class has no
		// such field.
		java.lang.reflect.Field field = event.getClass().getDeclaredField("modelList");
		field.setAccessible(true);
		return (List<T>) field.get(event);
	}

	/** The chat part of the launch: REGISTER on the first, LOGIN on later launches. */
	@Test
	public void launchRegistersTheAccountThenLogsIn() throws Exception {
		// Starts without a stored account, so that the first launch has to register.
		resetService();
		String deviceId = newId();
		// The device id set here must come back as the account's username.
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
		Robolectric.buildActivity(StartActivity.class).setup();
		waitFor("the account from the backend's login", () -> AccountManager2.isLoggedIn(app()));
		assertEquals(deviceId, AccountManager2.getAccount(app()).getUsername());
		assertTrue(backendReceived().contains("\"id\":\"" + deviceId + "\""));
		// The first launch queues exactly one command, REGISTER.
		assertEquals(List.of("SERVICE_CODE_REGISTER"), runServiceIntents());
		waitFor("the registered account's login", ChatTestSupport::loggedIn);
		ConnectXmpp.disconnect(app());
		runServiceIntents();
		assertFalse(loggedIn());
		// With the account now stored, a second launch queues LOGIN instead.
		Robolectric.buildActivity(StartActivity.class).setup();
		assertEquals(List.of("SERVICE_CODE_LOGIN"), runServiceIntents());
		waitFor("the login on a later launch", ChatTestSupport::loggedIn);
	}

	@Test
	public void privateCommands() throws Exception {
		String me = appAccount();
		peer = peer();
		Events events = new Events();
		UserModel friend = new UserModel(peer.id, "Peer " + peer.id, "male");

		sendPrivate(peer, me, "hello app");
		ChatDatabaseHelper db = new ChatDatabaseHelper(app());
		waitFor("the message stored in the dialog", () -> db.getMessages(friend).size() == 1);
		// Deleting the dialog clears the friend locally; GET_FRIENDS, repeated on each poll, has
		// to restore it from the roster.
		db.deleteDialog(friend);
		waitFor("the roster's friend back in the database", () -> {
			command("SERVICE_CODE_GET_FRIENDS");
			return db.getFriends().size() == 1 && db.getFriends().get(0).getId().equals(peer.id);
		});

		waitFor("the peer online", () -> {
			ConnectXmpp.getFriendsStatus(app());
			runServiceIntents();
			return online(events.last(FriendsStatus.class), peer.id);
		});
		peer.conn.sendStanza(new Presence(Presence.Type.available, "", 1, Presence.Mode.dnd));
		// The roster listener has to post the do-not-disturb status without another request.
		waitFor("the roster listener's new status", () -> !online(events.last(FriendsStatus.class), peer.id));
		ConnectXmpp.removeRosterListener(app());
		runServiceIntents();
		// Clearing the events means that any FriendsStatus found later was posted after the
		// listener was removed.
		events.all.clear();
		peer.conn.sendStanza(new Presence(Presence.Type.available));
		settle(1000);
		assertNull("no status once the listener is removed", events.last(FriendsStatus.class));

		ConnectXmpp.deleteFriend(app(), UserModel.toJson(friend));
		runServiceIntents();
		waitFor("the friend gone from the roster", () -> {
			ConnectXmpp.getFriendsStatus(app());
			runServiceIntents();
			// After the deletion, the friends status has to list nobody.
			return events.last(FriendsStatus.class).getModelList().isEmpty();
		});

		ConnectXmpp.blockFriend(app(), UserModel.toJson(friend));
		runServiceIntents();
		// Blocking posts a BlockEvent marked as blocked and empties the friends table; the id is
		// then in the blocked set in shared preferences.
		assertTrue(events.last(BlockEvent.class).isBlocked());
		assertTrue(db.getFriends().isEmpty());
		command("SERVICE_CODE_GET_BLOCKED_FRIENDS");
		assertTrue(app().getSharedPreferences("AccountManager2", 0).getStringSet("KEY_BLOCKED_USERS", null).contains(peer.id));
	}

	@Test
	public void servicesAndRooms() throws Exception {
		appAccount();
		peer = peer();
		String roomId = newId() + "@conference.domainname";
		room = openRoom(peer, roomId);
		Events events = new Events();
		command("SERVICE_CODE_GET_SERVICES");
		// The first service listed must be the conference domain that the room is looked up in.
		assertEquals("conference.domainname", XmppServiceTest.<ServiceModel>list(events.last(Services.class)).get(0).getId());
		command("SERVICE_CODE_GET_ROOMS", "ATTR_SERIVCE", "conference.domainname");
		assertTrue(XmppServiceTest.<RoomModel>list(events.last(Rooms.class)).stream().anyMatch(r -> r.getId().equals(roomId)));
		ConnectXmpp.joinChatRoom(app(), roomId);
		runServiceIntents();
		// The count 2 stands for the peer and the app together in the room.
		waitFor("the occupants count", () -> events.has("BROADCAST__ROOM_OCCUPANTS_UPDATED", "2"));
		ConnectXmpp.exitChatRoom(app());
		runServiceIntents();
		waitFor("the app gone from the room", () -> room.getOccupantsCount() == 1);
	}

	@Test
	public void connectionCommands() throws Exception {
		String me = appAccount();
		peer = peer();
		Roster roster = Roster.getInstanceFor(peer.conn);
		// The peer adds the app to its roster, so that the roster shows the app's presence
		// changes.
		roster.createEntry(me + "@domainname", "App", null);
		String jid = me + "@domainname";

		MyApplication.inForeground = true;
		ConnectXmpp.setStatus(app(), true);
		runServiceIntents();
		waitFor("the app available", () -> roster.getPresence(jid).getMode() == Presence.Mode.available);
		ConnectXmpp.setStatus(app(), false);
		runServiceIntents();
		waitFor("the app away", () -> roster.getPresence(jid).getMode() == Presence.Mode.away);

		ConnectXmpp.disconnect(app());
		runServiceIntents();
		assertFalse(loggedIn());
		waitFor("the app offline", () -> !roster.getPresence(jid).isAvailable());

		reset();
		ConnectXmpp.checkConnection(app());
		// With the connection down, the check queues a disconnect and then a login, in that order.
		assertEquals(List.of("SERVICE_CODE_CHECK_CONNECTION", "SERVICE_CODE_DISCONNECT_CONNECTION", "SERVICE_CODE_LOGIN"), runServiceIntents());
		waitFor("the login after the check", ChatTestSupport::loggedIn);
		ConnectXmpp.checkConnection(app());
		// Once the app is logged in again, a check queues nothing further.
		assertEquals(List.of("SERVICE_CODE_CHECK_CONNECTION"), runServiceIntents());
	}
}
