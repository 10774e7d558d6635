/*
 * Feeds RemoteMessage bundles directly into MyFcmListenerService.onMessageReceived and checks what
 * each message type leads to. The results are a stored chat message that may be notified, replaced
 * settings, a queued NetworkService command, or a notification whose text follows the default
 * locale. Notifications are read back from the shadow NotificationManager by tag and id. The
 * single service instance is built with each test instance. restore resets the locale to US and
 * clears MyApplication.openChatUserId, since tests change both.
 */
package com.galrilio.egyptianseries2.live;

import static com.galrilio.egyptianseries2.live.LiveTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.galrilio.egyptianseries2.MyApplication;
import com.galrilio.egyptianseries2.activities.StartActivity;
import com.galrilio.egyptianseries2.chat.model.*;
import com.galrilio.egyptianseries2.library.AppPrefs;
import com.galrilio.egyptianseries2.models.data.LiveModel;
import com.galrilio.egyptianseries2.services.*;
import com.galrilio.egyptianseries2.xmpp.*;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowNotificationManager;

import java.net.URLEncoder;
import java.util.Locale;

/** Push messages through MyFcmListenerService, with the branches they rest on. */
@RunWith(RobolectricTestRunner.class)
public class FcmTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
	/**
	 * Created once per test instance; onMessageReceived and onNewToken are called on it directly,
	 * without any messaging transport.
	 */
	private final MyFcmListenerService service = Robolectric.buildService(MyFcmListenerService.class).create().get();
	/**
	 * A fresh account id per test instance, so stored chats from other tests do not mix in.
	 */
	private final String me = unique();

	@After
	public void restore() {
		Locale.setDefault(Locale.US);
		MyApplication.openChatUserId = null;
	}

	/**
	 * Alternating key and value pairs become the message's data bundle.
	 */
	private void push(String... keysAndValues) {
		Bundle b = new Bundle();
		for (int i = 0; i < keysAndValues.length; i += 2) b.putString(keysAndValues[i], keysAndValues[i + 1]);
		service.onMessageReceived(new RemoteMessage(b));
	}

	/**
	 * Signs in as me, sends a chat from sender to me as URL-encoded JSON under "data", and returns
	 * the notification's text, or null if none was posted under the sender's name as tag with id
	 * 5.
	 */
	private String chatFrom(String sender, String text) throws Exception {
		AccountManager2.setAccount(app, "{\"id\":\"" + me + "\",\"password\":\"p\",\"name\":\"Me\"}");
		MessageModel m = new MessageModel(unique(), new UserModel(sender, "Sender " + sender), text, new UserModel(me, "Me"));
		push("type", "message_chat", "data", URLEncoder.encode(MessageModel.toJson(m), "UTF-8"));
		Notification n = notifications.getNotification("Sender " + sender, 5);
		return n == null ? null : text(n);
	}

	private static String text(Notification n) {
		return shadowOf(n).getContentText().toString();
	}

	private String[] livePush(String message, String messageEn, String id) {
		return new String[]{"type", "message_live", "message", message, "message_en", messageEn, "live_type", "tv", "live_id_live", id,
				"live_name", "Channel " + id, "live_url", "http://127.0.0.1/" + id + ".m3u8", "agent", "UA", "live_img_url", "i",
				"live_id_topic", "1", "live_name_topic", "News", "live_name_local_topic", "N", "live_img_url_topic", "t"};
	}

	@Test
	public void aChatPushIsStoredAndNotified() throws Exception {
		String sender = unique();
		assertEquals("hello", chatFrom(sender, "hello"));
		// The message is stored in the chat database as well as notified.
		assertEquals("hello", new ChatDatabaseHelper(app).getMessages(new UserModel(sender)).get(0).getText());
	}

	@Test
	public void chatPushesStayQuietWhenTheChatIsOpenOrInQuietMode() throws Exception {
		String open = unique();
		// While a chat with this sender is marked open, its messages must not be notified.
		MyApplication.openChatUserId = open;
		assertNull(chatFrom(open, "seen in the open chat"));
		MyApplication.openChatUserId = null;
		String quiet = unique();
		// With forceUpdate switched on, the chat is not notified but is still stored, as the next
		// lines check.
		AppPrefs.setSettings(app, new Gson().toJson(AppPrefs.getSettings(app)).replace("\"forceUpdate\":false", "\"forceUpdate\":true"));
		assertNull(chatFrom(quiet, "quiet"));
		assertEquals("quiet", new ChatDatabaseHelper(app).getMessages(new UserModel(quiet)).get(0).getText());
	}

	@Test
	public void settingsPushesStoreTheSettingsAndUpdateLiveFetchesThem() throws Exception {
		String settings = new Gson().toJson(AppPrefs.getSettings(app));
		// Both settings and update_settings replace the stored settings with the pushed JSON;
		// swapping the update URL makes each replacement visible.
		push("type", "settings", "settings", settings.replace("http://api.example/update\"", "http://api.example/one\""));
		assertEquals("http://api.example/one", AppPrefs.getSettings(app).getUpdateUrl());
		push("type", "update_settings", "settings", settings.replace("http://api.example/update\"", "http://api.example/two\""));
		assertEquals("http://api.example/two", AppPrefs.getSettings(app).getUpdateUrl());

		// update_live only queues a NetworkService GET_ALL command, which the test then runs
		// itself.
		push("type", "update_live");
		Intent getAll = shadowOf(app).getNextStartedService();
		assertEquals(NetworkService.class.getName(), getAll.getComponent().getClassName());
		assertEquals("SERVICE_CODE_GET_ALL", getAll.getStringExtra("SERVICE_CODE"));
		Robolectric.buildService(NetworkService.class, getAll).create().startCommand(0, 1);
		// the stand-in's settings (sample data) replace the pushed ones
		waitFor(() -> AppPrefs.getSettings(app).getUpdateUrl().equals("http://api.example/lana/app/update"), 10000);
	}

	@Test
	public void messagesShowInTheDevicesLanguage() throws Exception {
		String id = unique();
		// With an English default locale, message_en is shown.
		push("type", "message", "message", "ar-1", "message_en", "en-1");
		assertEquals("en-1", text(notifications.getNotification(4)));
		// An English text of a single space falls back to message.
		push("type", "message_normal", "message", "ar-2", "message_en", " ");
		assertEquals("ar-2", text(notifications.getNotification(4)));
		push("type", "message_link", "message", "ar-3", "message_en", "en-3", "url", "http://api.example/l");
		Notification link = notifications.getNotification(3);
		assertEquals("en-3", text(link));
		// The link notification opens the pushed url.
		assertEquals("http://api.example/l", shadowOf(link.contentIntent).getSavedIntent().getDataString());
		push(livePush("ar-4", "en-4", id));
		Notification live = notifications.getNotification(2);
		assertEquals("en-4", text(live));
		// The live notification's intent carries a LIVE_MODEL JSON built from the live_ fields.
		assertEquals("Channel " + id, LiveModel.fromJson(shadowOf(live.contentIntent).getSavedIntent().getStringExtra("LIVE_MODEL")).getName());

		// With an Arabic default locale, message is shown instead of message_en for each kind.
		Locale.setDefault(new Locale("ar"));
		push("type", "message", "message", "ar-5", "message_en", "en-5");
		assertEquals("ar-5", text(notifications.getNotification(4)));
		push("type", "message_link", "message", "ar-6", "message_en", "en-6", "url", "http://api.example/l");
		assertEquals("ar-6", text(notifications.getNotification(3)));
		push(livePush("ar-7", "en-7", id));
		assertEquals("ar-7", text(notifications.getNotification(2)));
	}

	@Test
	public void withNotificationsOffNoMessageShows() {
		// With normal notifications off, none of the three message kinds posts anything.
		AppPrefs.setNormalNotifications(app, false);
		push("type", "message", "message", "a", "message_en", "e");
		push("type", "message_link", "message", "a", "message_en", "e", "url", "http://api.example/l");
		push(livePush("a", "e", unique()));
		assertTrue(notifications.getAllNotifications().isEmpty());
	}

	@Test
	public void firebaseStartsAndANewTokenLogsInAgain() throws Exception {
		Robolectric.buildActivity(StartActivity.class).setup();
		assertFalse(FirebaseApp.getApps(app).isEmpty());

		String device = "dev" + unique(), token = "token-" + unique();
		// A known ANDROID_ID puts a predictable device_id into the login.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
		AccountManager2.setAccount(app, "{\"id\":\"" + me + "\",\"password\":\"pw-" + me + "\",\"name\":\"Me\"}");
		// A new token has to trigger a login with the account, device id, token, version and
		// store, which waitReceived looks for among the backend's received requests.
		service.onNewToken(token);
		String login = "{\"id\":\"" + me + "\",\"password\":\"pw-" + me + "\",\"device_id\":\"" + device + "\",\"fcm_id\":\"" + token
				+ "\",\"version_name\":\"" + AppUtils.getVersion() + "\",\"store\":\"direct\"}";
		waitReceived(login);
	}
}
