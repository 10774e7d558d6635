/*
 * Drives LiveActivity and HomeActivity under Robolectric against a live chat server and backend.
 * ChatTestSupport supplies the app's account, peer accounts, rooms and the row, menu and waitFor
 * helpers. Each test builds its ids with newId so that runs don't share rooms or rows. Service
 * intents queued by the screens run only when a test calls runServiceIntents, so every action that
 * reaches ConnectXmpp is followed by that call before its effect is awaited. tearDown destroys any
 * room a test opened and resets the peer accounts.
 */
package com.galrilio.egyptianseries2.chat;

import static com.galrilio.egyptianseries2.chat.ChatTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.*;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.activities.*;
import com.galrilio.egyptianseries2.chat.model.*;
import com.galrilio.egyptianseries2.chat.services.ConnectXmpp;
import com.galrilio.egyptianseries2.chatroom.*;
import com.galrilio.egyptianseries2.xmpp.ChatDatabaseHelper;
import com.stfalcon.chatkit.messages.MessageInput;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The channel's room in LiveActivity's chat panel, and the conversations list (Live and Home). */
@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {
	/**
	 * Fields rather than locals, so that tearDown can still reset the peer accounts when an
	 * assertion fails midway; other is set only by twoConversations.
	 */
	private Peer peer;
	private Peer other;
	/**
	 * Stays null in tests that open no room, and tearDown then skips the destroy.
	 */
	private MultiUserChat room;

	@After
	public void tearDown() throws Exception {
		// The room is destroyed before reset runs, while the peer connection that openRoom created
		// it through is still as the test left it.
		if (room != null) room.destroy("test over", null);
		reset(peer, other);
	}

	@Test
	public void roomChat() throws Exception {
		appAccount();
		peer = peer();
		String live = newId();
		// The id given to startLive also names the room, so the activity's chat panel joins the
		// room the peer has just opened.
		room = openRoom(peer, live + "@conference.domainname");
		// A CopyOnWriteArrayList, because the listener adds from the connection's thread while the
		// waitFor condition streams the list on the test thread.
		List<Message> inRoom = new CopyOnWriteArrayList<>();
		room.addMessageListener(inRoom::add);
		LiveActivity activity = startLive(live);
		assertTrue(chatPanel(activity) instanceof RoomMessagingFragment);
		View panel = chatPanel(activity).getView();
		MessageInput input = panel.findViewById(R.id.input);
		// The input only becomes visible once the room is joined, so typing waits for it.
		waitFor("the input shown on joining", () -> input.getVisibility() == View.VISIBLE);

		((EditText) input.getChildAt(1)).setText("hi room " + live);
		// Child 1 of MessageInput is its text field and child 2 its send button; the send queues a
		// service intent, which the next line runs.
		input.getChildAt(2).performClick();
		runServiceIntents();
		waitFor("the message in the room", () -> inRoom.stream().anyMatch(m -> m.getBody() != null && m.getBody().contains("hi room " + live)));
		String text = "hi app " + live;
		// The peer posts MessageModel JSON carrying its own UserModel and a RoomModel for this
		// room, so the row knows its sender for the copy, report and private chat actions below.
		room.sendMessage(MessageModel.toJson(new MessageModel(newId(), new UserModel(peer.id, "Peer", "male"), text,
				new RoomModel(live + "@conference.domainname", "", "", "", 30, 1, false, ""))));
		waitFor("the peer's message in the list", () -> row(panel, text) != null);

		// A tap on the row opens the message's options in the activity; copy must put exactly the
		// message text on the clipboard.
		row(panel, text).performClick();
		activity.findViewById(R.id.copy_message_textView).performClick();
		assertEquals(text, clipboard());
		// The pause separates one option sheet from the next tap on the row.
		settle(600);
		row(panel, text).performClick();
		activity.findViewById(R.id.report_message_textView).performClick();
		confirm();
		waitFor("the report at the backend", () -> backendReceived().contains(text));
		settle(600);
		menu(activity, R.id.action_users);
		runServiceIntents();
		waitFor("the users list", () -> find(activity.getWindow().getDecorView(), ListView.class) != null);
		ListView users = find(activity.getWindow().getDecorView(), ListView.class);
		// With the app and the peer in the room, the users list holds exactly one entry, which is
		// then clicked.
		assertEquals(1, users.getCount());
		users.performItemClick(users.getChildAt(0), 0, 0);
		waitFor("the private chat from the users list", () -> chatPanel(activity) instanceof PrivateMessagingFragment);
		assertTrue(chatPanel(activity).getArguments().getString("ATTR_FRIEND").contains(peer.id));

		// Going back returns to the room, whose history must be loaded again before the row
		// reappears.
		activity.getSupportFragmentManager().popBackStack();
		// Comparing runServiceIntents() with null only makes each poll run the intents queued by
		// the rejoin; the panel is looked up afresh because the fragment's view is replaced.
		waitFor("the room again, its history with the message", () -> runServiceIntents() != null
				&& chatPanel(activity) instanceof RoomMessagingFragment && row(panel(activity), text) != null);
		row(panel(activity), text).performClick();
		activity.findViewById(R.id.start_chat_linearlayout).performClick();
		waitFor("the private chat from the message", () -> chatPanel(activity) instanceof PrivateMessagingFragment);
		assertTrue(chatPanel(activity).getArguments().getString("ATTR_FRIEND").contains(peer.id));
	}

	@Test
	public void aLongPressOnARoomMessageOpensTheSendersChatAndNoTapFollows() throws Exception {
		appAccount();
		peer = peer();
		String live = newId();
		room = openRoom(peer, live + "@conference.domainname");
		LiveActivity activity = startLive(live);
		waitFor("the input shown on joining", () -> panel(activity).findViewById(R.id.input).getVisibility() == View.VISIBLE);
		String text = "hold " + live;
		room.sendMessage(MessageModel.toJson(new MessageModel(newId(), new UserModel(peer.id, "Peer", "male"), text,
				new RoomModel(live + "@conference.domainname", "", "", "", 30, 1, false, ""))));
		waitFor("the peer's message in the list", () -> row(panel(activity), text) != null);
		// performLongClick returns true only when a listener consumed the press; the private chat
		// then has to open from the long press alone.
		assertTrue("the long press is consumed", row(panel(activity), text).findViewById(R.id.bubble).performLongClick());
		waitFor("the private chat", () -> chatPanel(activity) instanceof PrivateMessagingFragment);
		assertTrue(chatPanel(activity).getArguments().getString("ATTR_FRIEND").contains(peer.id));
	}

	/**
	 * Looked up on every call, because going back replaces the room fragment and its view.
	 */
	private static View panel(LiveActivity activity) {
		return chatPanel(activity).getView();
	}

	/** Two friends who wrote to the app, the peer last (message times count in seconds). */
	private void twoConversations(String me) throws Exception {
		peer = peer();
		other = peer();
		sendPrivate(other, me, "from other");
		// The 1100 ms gap makes the peer's message at least a second later than the other's, so
		// the peer's dialog is the latest even with second-resolution times.
		settle(1100);
		sendPrivate(peer, me, "from peer");
		waitFor("both dialogs stored", () -> new ChatDatabaseHelper(app()).getDialogs().size() == 2);
	}

	private static boolean onlineDot(View row) {
		// Compares the drawable resource the indicator's background was created from; a null row
		// counts as offline, so the check can poll before the row exists.
		return row != null && shadowOf(row.findViewById(R.id.onlineIndicator).getBackground()).getCreatedFromResId() == R.drawable.shape_bubble_online;
	}

	/** The user's profile picture at the backend: an animated image (a one-pixel GIF), which is no bitmap. */
	private static void gifProfile(String id) throws Exception {
		HttpURLConnection upload = (HttpURLConnection) new URL("http://api.example/lana/uploadImage").openConnection();
		upload.setDoOutput(true);
		upload.getOutputStream().write(("{\"name\":\"" + id + "\",\"type\":\"profile\","
				+ "\"image\":\"R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7\"}").getBytes("UTF-8"));
		// Anything but 200 fails the test here rather than later in the list.
		assertEquals(200, upload.getResponseCode());
	}

	@Test
	public void conversationsInLive() throws Exception {
		twoConversations(appAccount());
		// The peer's profile picture is set before the list loads, so the peer's row has to be
		// drawn with an image that is no bitmap.
		gifProfile(peer.id);
		ChatDatabaseHelper db = new ChatDatabaseHelper(app());
		UserModel friend = new UserModel(peer.id);
		String name = "Peer " + peer.id;
		LiveActivity activity = startLive("t-chat-list");
		// action_swap turns the chat panel into the friends list.
		menu(activity, R.id.action_swap);
		runServiceIntents();
		assertTrue(chatPanel(activity) instanceof ChatFriendsFragment);
		View list = chatPanel(activity).getView();
		// Rows are matched by the text "Peer " plus the id, which is how the friends are named in
		// this list.
		waitFor("the friends online", () -> onlineDot(row(list, name)) && onlineDot(row(list, "Peer " + other.id)));

		row(list, name).performLongClick();
		activity.findViewById(R.id.mute_dialog_textView).performClick();
		// The database stores the mute flag as the string "1" or "0"; the second long press and
		// tap turn it back.
		assertEquals("1", db.isFriendMuted(friend));
		waitFor("the mute icon", () -> row(list, name).findViewById(R.id.muteIndicator).getVisibility() == View.VISIBLE);
		settle(600);
		row(list, name).performLongClick();
		activity.findViewById(R.id.mute_dialog_textView).performClick();
		assertEquals("0", db.isFriendMuted(friend));
		settle(600);
		row(list, name).performLongClick();
		activity.findViewById(R.id.report_friend_textView).performClick();
		confirm();
		waitFor("the report at the backend", () -> backendReceived().contains(name));
		settle(600);
		row(list, "Peer " + other.id).performLongClick();
		activity.findViewById(R.id.delete_dialog_textView).performClick();
		confirm();
		// Deleting queues SERVICE_CODE_DELETE_FRIEND for the service, and only then does the row
		// go and the dialog count drop from 2 to 1.
		assertTrue(runServiceIntents().contains("SERVICE_CODE_DELETE_FRIEND"));
		waitFor("the deleted row gone", () -> row(list, "Peer " + other.id) == null);
		assertEquals(1, db.getDialogs().size());
		settle(600);

		// opened in Live, the private chat has no menu: a later status change of the friend must not break it
		row(list, name).performClick();
		waitFor("the private chat", () -> chatPanel(activity) instanceof PrivateMessagingFragment);
		runServiceIntents();
		// The reconnect and login put new listeners on the connection, so that the peer's later
		// change to do-not-disturb reaches the open private chat.
		ConnectXmpp.reconnect(app());
		runServiceIntents();
		waitFor("the new login", ChatTestSupport::loggedIn);
		settle(1500);
		runServiceIntents();
		peer.conn.sendStanza(new Presence(Presence.Type.available, "", 1, Presence.Mode.dnd));
		settle(1500);

		activity.getSupportFragmentManager().popBackStack();
		// After going back, the friends list is a new fragment, so its view is fetched again
		// before the block.
		waitFor("the list again", () -> chatPanel(activity) instanceof ChatFriendsFragment && row(chatPanel(activity).getView(), name) != null);
		runServiceIntents();
		View list2 = chatPanel(activity).getView();
		row(list2, name).performLongClick();
		activity.findViewById(R.id.block_friend_textView).performClick();
		confirm();
		runServiceIntents();
		waitFor("the blocked row gone", () -> row(list2, name) == null);
		// Blocking the peer removes the last dialog left after the other's deletion.
		assertTrue(db.getDialogs().isEmpty());
	}

	@Test
	public void searchOpensThePickedFriend() throws Exception {
		String me = appAccount();
		twoConversations(me);
		HomeActivity home = homeConversations();
		Fragment conversations = home.getSupportFragmentManager().findFragmentById(R.id.flContent);
		waitFor("the list", () -> row(conversations.getView(), "Peer " + other.id) != null);
		// Waiting over a second gives "other again" a later time, which moves the other's dialog
		// back on top of the list.
		settle(1100);
		sendPrivate(other, me, "other again");
		waitFor("the other's dialog on top", () -> row(conversations.getView(), "other again") != null);
		// deleting the other's conversation leaves the search with the peer alone
		row(conversations.getView(), "other again").performLongClick();
		home.findViewById(R.id.delete_dialog_textView).performClick();
		confirm();
		waitFor("the deleted row gone", () -> row(conversations.getView(), "other again") == null);

		menu(home, R.id.action_search);
		SearchView.SearchAutoComplete field = home.findViewById(R.id.search_src_text);
		// A throwaway ListView on the field's adapter gives the item-click listener an AdapterView
		// to read the picked entry from.
		ListView suggestions = new ListView(home);
		suggestions.setAdapter(field.getAdapter());
		int position = 0;
		while (!("Peer " + peer.id).equals(field.getAdapter().getItem(position))) position++;
		field.getOnItemClickListener().onItemClick(suggestions, null, position, position);
		waitFor("the picked conversation", () -> home.getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof PrivateMessagingFragment);
		String opened = home.getSupportFragmentManager().findFragmentById(R.id.flContent).getArguments().getString("ATTR_FRIEND");
		// ATTR_FRIEND holds the friend as UserModel JSON, parsed here to compare its id.
		assertEquals(peer.id, UserModel.fromJson(opened).getId());
	}
}
