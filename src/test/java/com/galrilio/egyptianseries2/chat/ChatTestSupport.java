package com.galrilio.egyptianseries2.chat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.os.Bundle;
import android.os.Looper;
import android.view.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.activities.*;
import com.galrilio.egyptianseries2.chat.model.*;
import com.galrilio.egyptianseries2.chat.model.event.ConnectionEvent;
import com.galrilio.egyptianseries2.chat.services.ConnectXmpp;
import com.galrilio.egyptianseries2.chatroom.ChatFriendsFragment;
import com.galrilio.egyptianseries2.xmpp.*;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.*;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jivesoftware.smackx.muc.*;
import org.jivesoftware.smackx.xdata.Form;
import org.jivesoftware.smackx.xdata.packet.DataForm;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

/** Shared steps of the chat tests: ids, the peer account, running the ConnectXmpp intents the app starts, waiting. */
public final class ChatTestSupport {
	private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 100);

	/** A numeric id no other run uses (user, live channel). */
	static String newId() {
		return String.valueOf(NEXT.incrementAndGet());
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper (its clock with real time) until the condition holds, for up to 15 s. */
	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			settle(50);
		}
	}

	static void settle(long millis) {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs every ConnectXmpp intent the app has started, as Android would, and returns their codes. */
	static List<String> runServiceIntents() {
		List<String> codes = new CopyOnWriteArrayList<>();
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if (!ConnectXmpp.class.getName().equals(intent.getComponent().getClassName())) continue;
			codes.add(intent.getStringExtra("SERVICE_CODE"));
			Robolectric.buildService(ConnectXmpp.class, intent).create().startCommand(0, 1);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return codes;
	}

	/** Starts one ConnectXmpp command as the app's helpers do (extras in pairs), and runs it. */
	static void command(String code, String... extras) {
		Intent intent = new Intent(app(), ConnectXmpp.class).putExtra("SERVICE_CODE", code);
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		app().startService(intent);
		runServiceIntents();
	}

	static boolean loggedIn() {
		return ConnectXmpp.getLoginState() == XmppManager.LoginState.LOGGED_IN;
	}

	/** The app's account: stored as the backend's login returns it, registered and logged in by the service. */
	static String appAccount() throws Exception {
		resetService();
		String id = newId();
		AccountManager2.setAccount(app(), "{\"id\":\"" + id + "\",\"name\":\"App " + id + "\",\"password\":\"pw" + id
				+ "\",\"created_at\":\"2024-01-02 03:04:05\",\"email\":\"" + id + "@domainname\",\"gender\":\"male\"}");
		command("SERVICE_CODE_REGISTER", "ATTR_EMAIL", id, "ATTR_NAME", "App " + id, "ATTR_PASSWORD", "pw" + id);
		waitFor("the app's XMPP login", ChatTestSupport::loggedIn);
		return id;
	}

	/** The other party: a plain Smack connection, registered in-band and logged in (so it is available). */
	static Peer peer() throws Exception {
		String id = newId();
		XMPPTCPConnection conn = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder().setServiceName("domainname")
				.setHost("127.0.0.1").setPort(5222).setSecurityMode(ConnectionConfiguration.SecurityMode.required)
				.setUsernameAndPassword(id, "pw").build());
		conn.connect();
		AccountManager accounts = AccountManager.getInstance(conn);
		accounts.sensitiveOperationOverInsecureConnection(true);
		accounts.createAccount(id, "pw");
		Peer peer = new Peer();
		peer.id = id;
		peer.conn = conn;
		conn.addAsyncStanzaListener(stanza -> peer.received.add((Message) stanza), stanza -> stanza instanceof Message);
		conn.login();
		return peer;
	}

	static final class Peer {
		String id;
		XMPPTCPConnection conn;
		final List<Message> received = new CopyOnWriteArrayList<>();

		/** Whether a private message the app sent this peer holds the text. */
		boolean got(String text) {
			return received.stream().anyMatch(m -> m.getBody() != null && String.valueOf(MessageCipher.decode(m.getBody())).contains(text));
		}
	}

	/** The peer writes to the app as the app itself does: chat type, subject "Shai", encoded MessageModel. */
	static MessageModel sendPrivate(Peer from, String to, String text) throws Exception {
		MessageModel model = new MessageModel(newId(), new UserModel(from.id, "Peer " + from.id, "male"), text,
				new UserModel(to, "App " + to, "male"));
		Message message = new Message(to + "@domainname", Message.Type.chat);
		message.setSubject("Shai");
		message.setBody(MessageCipher.encode(MessageModel.toJson(model)));
		from.conn.sendStanza(message);
		return model;
	}

	/** The peer opens the room as an instant room (as the server's rooms are) and stays in it. */
	static MultiUserChat openRoom(Peer peer, String room) throws Exception {
		MultiUserChat muc = MultiUserChatManager.getInstanceFor(peer.conn).getMultiUserChat(room);
		muc.createOrJoin(peer.id);
		muc.sendConfigurationForm(new Form(DataForm.Type.submit));
		return muc;
	}

	/** LiveActivity started on a channel (its chat panel shows the channel's room), its intents run. */
	static LiveActivity startLive(String live) {
		Intent intent = new Intent(app(), LiveActivity.class).putExtra("LIVE_MODEL", "{\"type\":\"tv\",\"id_live\":\"" + live
				+ "\",\"name\":\"Channel\",\"url\":\"http://api.example/live/" + live + "/index.m3u8\",\"agent\":\"UA/1\",\"img_url\":\"\","
				+ "\"id_topic\":\"1\",\"name_topic\":\"News\",\"name_local_topic\":\"x\",\"img_url_topic\":\"\"}");
		LiveActivity activity = Robolectric.buildActivity(LiveActivity.class, intent).setup().get();
		runServiceIntents();
		return activity;
	}

	static Fragment chatPanel(LiveActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.chat_frame);
	}

	/** Home with the conversations list in its content frame, as Home's onCreate puts it there. */
	static HomeActivity homeConversations() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		Fragment conversations = new ChatFriendsFragment();
		Bundle args = new Bundle();
		args.putString("activity", "ACTIVITY_HOME");
		conversations.setArguments(args);
		home.getSupportFragmentManager().beginTransaction().replace(R.id.flContent, conversations).commit();
		runServiceIntents();
		return home;
	}

	/** Picks an item of the toolbar's menu, which the fragments add to. */
	static void menu(Activity activity, int item) {
		((Toolbar) activity.findViewById(R.id.my_toolbar)).getMenu().performIdentifierAction(item, 0);
	}

	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static String clipboard() {
		return ((ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root)) return type.cast(root);
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** The row of the list under root that shows the text, or null. */
	static View row(View root, String text) {
		RecyclerView list = find(root, RecyclerView.class);
		java.util.ArrayList<View> found = new java.util.ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			list.getChildAt(i).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			if (!found.isEmpty()) return list.getChildAt(i);
		}
		return null;
	}

	/** Collects every event the app posts on its bus. */
	public static class Events {
		final List<Object> all = new CopyOnWriteArrayList<>();

		Events() {
			EventBus.getDefault().register(this);
		}

		@Subscribe
		public void on(Object event) {
			all.add(event);
		}

		<T> T last(Class<T> type) {
			for (int i = all.size() - 1; i >= 0; i--) if (type.isInstance(all.get(i))) return type.cast(all.get(i));
			return null;
		}

		boolean has(String event, String value) {
			return all.stream().anyMatch(e -> e instanceof ConnectionEvent && event.equals(((ConnectionEvent) e).getEvent())
					&& (value == null || value.equals(((ConnectionEvent) e).getValue())));
		}
	}

	/** What the backend stand-in has received (logins, reports, chat messages), as JSON text. */
	static String backendReceived() {
		try (InputStream in = new URL("http://api.example/stub/received").openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Drops the service's one XmppManager, which a test binds to its own context, and the login state. */
	static void resetService() throws Exception {
		Field field = ConnectXmpp.class.getDeclaredField("connection");
		field.setAccessible(true);
		XmppManager manager = (XmppManager) field.get(null);
		if (manager != null) {
			manager.enabled = false;
			manager.exitFromRoom();
			manager.disconnectConnection();
		}
		field.set(null, null);
		ConnectXmpp.loginState = null;
		ConnectXmpp.connectionState = null;
	}

	/** Ends the static state a test leaves (it outlives the test in Robolectric's sandbox), and the bus with its screens. */
	static void reset(Peer... peers) throws Exception {
		resetService();
		for (Peer peer : peers) if (peer != null) peer.conn.disconnect();
		Field field = EventBus.class.getDeclaredField("defaultInstance");
		field.setAccessible(true);
		field.set(null, null);
	}
}
