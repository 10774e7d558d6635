package com.galrilio.egyptianseries2.chat;

import static com.galrilio.egyptianseries2.chat.ChatTestSupport.*;
import static org.junit.Assert.*;

import com.galrilio.egyptianseries2.MyApplication;
import com.galrilio.egyptianseries2.chat.model.*;
import com.galrilio.egyptianseries2.chat.model.event.*;
import com.galrilio.egyptianseries2.chat.services.ConnectXmpp;
import com.galrilio.egyptianseries2.xmpp.ChatDatabaseHelper;
import com.galrilio.egyptianseries2.xmpp.MessageCipher;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 14: the ConnectXmpp SERVICE_CODE_* commands against ejabberd, a second account on the other side. */
@RunWith(RobolectricTestRunner.class)
public class XmppServiceTest {
	private Peer peer;
	private MultiUserChat room;

	@After
	public void tearDown() throws Exception {
		if (room != null) room.destroy("test over", null);
		reset(peer);
	}

	private static boolean online(FriendsStatus status, String id) {
		return status != null && status.getModelList().stream().anyMatch(s -> s.getId().equals(id) && s.isOnline());
	}

	/** The events Services and Rooms have no getter (and no subscriber in the app): their list as posted. */
	@SuppressWarnings("unchecked")
	private static <T> List<T> list(Object event) throws Exception {
		java.lang.reflect.Field field = event.getClass().getDeclaredField("modelList");
		field.setAccessible(true);
		return (List<T>) field.get(event);
	}

	@Test
	public void privateCommands() throws Exception {
		String me = appAccount();
		peer = peer();
		Events events = new Events();
		UserModel friend = new UserModel(peer.id, "Peer " + peer.id, "male");

		MessageModel sent = new MessageModel(newId(), new UserModel(me, "App", "male"), "hello peer " + me, friend);
		ConnectXmpp.sendPrivateMessage(app(), MessageModel.toJson(sent));
		runServiceIntents();
		waitFor("the message at the peer", () -> peer.got("hello peer " + me));
		assertEquals("Shai", peer.received.get(0).getSubject());
		waitFor("the backend's copy", () -> backendReceived().contains("hello peer " + me));
		ChatDatabaseHelper db = new ChatDatabaseHelper(app());
		waitFor("the own echo stored in the dialog", () -> db.getMessages(friend).size() == 1);

		db.deleteDialog(friend);
		command("SERVICE_CODE_GET_FRIENDS");
		assertEquals(peer.id, db.getFriends().get(0).getId());

		waitFor("the peer online", () -> {
			ConnectXmpp.getFriendsStatus(app());
			runServiceIntents();
			return online(events.last(FriendsStatus.class), peer.id);
		});
		peer.conn.sendStanza(new Presence(Presence.Type.available, "", 1, Presence.Mode.dnd));
		waitFor("the roster listener's new status", () -> !online(events.last(FriendsStatus.class), peer.id));
		ConnectXmpp.removeRosterListener(app());
		runServiceIntents();
		events.all.clear();
		peer.conn.sendStanza(new Presence(Presence.Type.available));
		settle(1000);
		assertNull("no status once the listener is removed", events.last(FriendsStatus.class));

		ConnectXmpp.blockFriend(app(), UserModel.toJson(friend));
		runServiceIntents();
		assertTrue(events.last(BlockEvent.class).isBlocked());
		assertTrue(db.getFriends().isEmpty());
		command("SERVICE_CODE_GET_BLOCKED_FRIENDS");
		assertTrue(app().getSharedPreferences("AccountManager2", 0).getStringSet("KEY_BLOCKED_USERS", null).contains(peer.id));

		ConnectXmpp.deleteFriend(app(), UserModel.toJson(friend));
		runServiceIntents();
		events.all.clear();
		ConnectXmpp.getFriendsStatus(app());
		runServiceIntents();
		assertTrue(events.last(FriendsStatus.class).getModelList().isEmpty());
	}

	@Test
	public void roomCommands() throws Exception {
		String me = appAccount();
		peer = peer();
		String roomId = newId() + "@conference.domainname";
		room = openRoom(peer, roomId);
		List<Message> inRoom = new CopyOnWriteArrayList<>();
		room.addMessageListener(inRoom::add);
		Events events = new Events();

		ConnectXmpp.joinChatRoom(app(), roomId);
		runServiceIntents();
		assertTrue(events.has("BROADCAST__JOIN_ROOMS_SUCCESS", null));
		assertEquals(2, room.getOccupantsCount());
		waitFor("the occupants count", () -> events.has("BROADCAST__ROOM_OCCUPANTS_UPDATED", "2"));

		RoomModel roomModel = new RoomModel(roomId, "Room", "", "", 30, 1, false, "");
		ConnectXmpp.sendGroupMessage(app(), MessageModel.toJson(new MessageModel(newId(), new UserModel(me, "App", "male"), "hi room", roomModel)));
		runServiceIntents();
		waitFor("the group message in the room", () -> inRoom.stream().anyMatch(m -> m.getBody().contains("hi room")));
		room.sendMessage(MessageModel.toJson(new MessageModel(newId(), new UserModel(peer.id, "Peer", "male"), "hi app", roomModel)));
		waitFor("the peer's group message as an event", () -> {
			MessageModel m = events.last(MessageModel.class);
			return m != null && m.getText().equals("hi app") && m.isSentSuccess();
		});

		ConnectXmpp.getRoomUsers(app(), roomId);
		runServiceIntents();
		List<UserModel> users = events.last(GroupMembers.class).getModelList();
		assertEquals(1, users.size());
		assertEquals(peer.id, users.get(0).getId());

		command("SERVICE_CODE_GET_SERVICES");
		assertEquals("conference.domainname", XmppServiceTest.<ServiceModel>list(events.last(Services.class)).get(0).getId());
		command("SERVICE_CODE_GET_ROOMS", "ATTR_SERIVCE", "conference.domainname");
		assertTrue(XmppServiceTest.<RoomModel>list(events.last(Rooms.class)).stream().anyMatch(r -> r.getId().equals(roomId)));

		ConnectXmpp.exitChatRoom(app());
		runServiceIntents();
		waitFor("the app gone from the room", () -> room.getOccupantsCount() == 1);
	}

	@Test
	public void connectionCommands() throws Exception {
		String me = appAccount();
		peer = peer();
		Roster roster = Roster.getInstanceFor(peer.conn);
		roster.createEntry(me + "@domainname", "App", null);
		String jid = me + "@domainname";

		MyApplication.firstLaunch = true;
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
		assertEquals(List.of("SERVICE_CODE_CHECK_CONNECTION", "SERVICE_CODE_DISCONNECT_CONNECTION", "SERVICE_CODE_LOGIN"), runServiceIntents());
		waitFor("the login after the check", ChatTestSupport::loggedIn);
		ConnectXmpp.checkConnection(app());
		assertEquals(List.of("SERVICE_CODE_CHECK_CONNECTION"), runServiceIntents());
	}
}
