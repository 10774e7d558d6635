/*
 * Posts every kind of MyNotificationManager notification and checks it by id: 4 for a plain
 * message, 5 with the sender as tag for chat, 2 for a live channel, 3 for a link and 1 for the
 * ongoing one. Taps on message, chat and live notifications go through StartActivity, which
 * tapThroughStart runs with the tapped intent and then asks where it went next. Link and ongoing
 * taps are checked on their own intents, since they do not pass through StartActivity. The live
 * notifications are all posted under id 2, so a later one takes the place of an earlier one.
 */
package com.galrilio.egyptianseries2.live;

import static com.galrilio.egyptianseries2.live.LiveTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;

import com.galrilio.egyptianseries2.activities.*;
import com.galrilio.egyptianseries2.library.MyNotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Date;

/** Each notification shows, and its tap opens StartActivity, which routes it. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

	/** Taps the notification and lets StartActivity handle what it opened; returns where Start goes next. */
	private Intent tapThroughStart(Notification n) throws Exception {
		// In Robolectric sending the PendingIntent records the activity start on the application,
		// where getNextStartedActivity finds it.
		n.contentIntent.send();
		Intent tapped = shadowOf(app).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), tapped.getComponent().getClassName());
		// setup() runs StartActivity's routing in onCreate; it must finish itself after starting
		// the target.
		StartActivity start = Robolectric.buildActivity(StartActivity.class, tapped).setup().get();
		assertTrue(start.isFinishing());
		return shadowOf(start).getNextStartedActivity();
	}

	@Test
	public void eachKindShowsAndATapIsRoutedByStart() throws Exception {
		String id = unique();
		MyNotificationManager.showMessageNotification(app, "plain " + id);
		assertEquals(HomeActivity.class.getName(), tapThroughStart(notifications.getNotification(4)).getComponent().getClassName());

		MyNotificationManager.showChatNotification(app, "From " + id, "chat " + id, new Date(), "http://api.example/a.jpg", "{}", id);
		// Chat notifications are looked up by the sender text as tag together with id 5.
		Notification chat = notifications.getNotification("From " + id, 5);
		assertEquals("chat " + id, shadowOf(chat).getContentText());
		// the plain message's tap came first with no extras; this tap carries its own
		assertEquals("{}", shadowOf(chat.contentIntent).getSavedIntent().getStringExtra("message"));
		assertEquals(HomeActivity.class.getName(), tapThroughStart(chat).getComponent().getClassName());

		String channel = live("tv", id, "http://127.0.0.1/" + id + ".m3u8", "1");
		MyNotificationManager.showLiveModelNotification(app, "on air " + id, channel);
		// The channel JSON must travel through StartActivity unchanged into the LIVE_MODEL extra
		// of LiveActivity.
		Intent live = tapThroughStart(notifications.getNotification(2));
		assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
		assertEquals(channel, live.getStringExtra("LIVE_MODEL"));

		MyNotificationManager.showUrlNotification(app, "link " + id, "http://api.example/" + id);
		// A link tap opens ACTION_VIEW on the URL straight away, not through StartActivity.
		notifications.getNotification(3).contentIntent.send();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://api.example/" + id, view.getDataString());

		MyNotificationManager.showOngoingNotification(app, "playing " + id);
		Notification ongoing = notifications.getNotification(1);
		// The ongoing notification's tap goes straight to LiveActivity.
		assertEquals(LiveActivity.class.getName(), shadowOf(ongoing.contentIntent).getSavedIntent().getComponent().getClassName());
		// Stop ends the process (System.exit), so only the intent it sends is checked
		PendingIntent stop = ongoing.actions[0].actionIntent;
		assertTrue(shadowOf(stop).isService());
		assertEquals("action_stop", shadowOf(stop).getSavedIntent().getAction());
		assertEquals(1, shadowOf(stop).getSavedIntent().getIntExtra("notificationId", 0));
	}

	/** Real decoding, so that a stored picture that is not an image decodes to nothing. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aStoredPictureThatCannotBeDecodedGivesTheDefault() throws Exception {
		String id = unique();
		// Text, not image data, goes to img_<id>.jpg in the app's "Shai" directory; posting a chat
		// whose picture URL ends in <id>.jpg must still give notification 5.
		java.nio.file.Files.writeString(new java.io.File(app.getDir("Shai", 0), "img_" + id + ".jpg").toPath(), "not a picture");
		MyNotificationManager.showChatNotification(app, "From " + id, "chat", new Date(), "http://api.example/" + id + ".jpg", "{}", id);
		assertNotNull(notifications.getNotification("From " + id, 5));
	}

	@Test
	public void aLaterLivePushOpensItsOwnChannel() throws Exception {
		String first = live("tv", unique(), "http://127.0.0.1/a.m3u8", "1"), second = live("tv", unique(), "http://127.0.0.1/b.m3u8", "1");
		MyNotificationManager.showLiveModelNotification(app, "first", first);
		MyNotificationManager.showLiveModelNotification(app, "second", second);
		// Both pushes use id 2, so the notification found is the second and its tap must carry the
		// second channel, not the first one's extras.
		assertEquals(second, tapThroughStart(notifications.getNotification(2)).getStringExtra("LIVE_MODEL"));
	}
}
