/*
 * Tests the private chat with one peer who has already written, opened from the conversations list
 * in HomeActivity: sending and receiving text, the message and chat menus, sending an image
 * through the picker and saving it from FullScreenActivity, and the paging of older messages.
 * openChat sets the me and peer fields and returns the Home activity once a
 * PrivateMessagingFragment fills flContent. tearDown resets the peer. Native graphics mode lets
 * the picked Bitmap be encoded to a real JPEG and decoded again.
 */
package com.galrilio.egyptianseries2.chat;

import static com.galrilio.egyptianseries2.chat.ChatTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.*;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.activities.*;
import com.galrilio.egyptianseries2.chat.model.*;
import com.galrilio.egyptianseries2.chatroom.PrivateMessagingFragment;
import com.galrilio.egyptianseries2.xmpp.*;
import com.stfalcon.chatkit.messages.MessageInput;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.time.Duration;

/** The private chat (opened from the conversations list in Home), and FullScreenActivity for its images. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrivateChatTest {
	/**
	 * Set by openChat; the tests read it afterwards for messages and the database.
	 */
	private Peer peer;
	private String me;

	@After
	public void tearDown() throws Exception {
		reset(peer);
	}

	/** The app's account, a peer who wrote first, and the chat with the peer opened from the list in Home. */
	private HomeActivity openChat(int messages) throws Exception {
		me = appAccount();
		peer = peer();
		// The first message is "hello app" and the others "older 1", "older 2" and so on; with 40
		// that gives one "hello app" and 39 older ones.
		for (int i = 0; i < messages; i++) sendPrivate(peer, me, i == 0 ? "hello app" : "older " + i);
		// Waits until all of them are stored, so the list and the chat open with every message
		// already in the database.
		waitFor("the stored messages", () -> new ChatDatabaseHelper(app()).getMessages(new UserModel(peer.id)).size() == messages);
		HomeActivity home = homeConversations();
		waitFor("the conversation's row", () -> row(content(home).getView(), "Peer " + peer.id) != null);
		row(content(home).getView(), "Peer " + peer.id).performClick();
		waitFor("the private chat", () -> content(home) instanceof PrivateMessagingFragment);
		// Runs the service intents the chat queued on opening.
		runServiceIntents();
		return home;
	}

	private static Fragment content(HomeActivity home) {
		return home.getSupportFragmentManager().findFragmentById(R.id.flContent);
	}

	@Test
	public void textChatAndItsMenu() throws Exception {
		HomeActivity home = openChat(1);
		View chat = content(home).getView();
		UserModel friend = new UserModel(peer.id);
		ChatDatabaseHelper db = new ChatDatabaseHelper(app());
		waitFor("the received message", () -> row(chat, "hello app") != null);
		NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by the tag "Peer " plus the id and the id 5; opening the
		// chat must have cleared it.
		assertNull("the open chat's notification is cleared", shadowOf(notifications).getNotification("Peer " + peer.id, 5));

		MessageInput input = chat.findViewById(R.id.input);
		((EditText) input.getChildAt(1)).setText("hi peer " + peer.id);
		input.getChildAt(2).performClick();
		waitFor("the sent message in the list", () -> row(chat, "hi peer") != null);
		// Running the intents on each poll sends the queued message to the peer.
		waitFor("the sent message at the peer", () -> runServiceIntents() != null && peer.got("hi peer " + peer.id));
		// The first stanza the peer received must carry the app's fixed subject.
		assertEquals("Shai", peer.received.get(0).getSubject());
		waitFor("the backend's copy", () -> backendReceived().contains("hi peer " + peer.id));

		sendPrivate(peer, me, "second");
		waitFor("the message received while open", () -> row(chat, "second") != null);
		settle(300);
		// The pause gives a notification time to be posted before asserting there is none.
		assertNull("no notification while the chat is open", shadowOf(notifications).getNotification("Peer " + peer.id, 5));

		// The long press selects the message; the copy and delete actions then come from the
		// activity's menu.
		row(chat, "second").performLongClick();
		menu(home, R.id.action_copy);
		assertTrue(clipboard().contains("second"));
		row(chat, "second").performLongClick();
		menu(home, R.id.action_delete);
		// The deletion has to reach both the list and the stored messages.
		waitFor("the deleted message gone", () -> row(chat, "second") == null
				&& db.getMessages(friend).stream().noneMatch(m -> m.getText().equals("second")));

		// action_notification toggles the mute flag: "1" after the first use, "0" after the
		// second.
		menu(home, R.id.action_notification);
		assertEquals("1", db.isFriendMuted(friend));
		menu(home, R.id.action_notification);
		assertEquals("0", db.isFriendMuted(friend));
		menu(home, R.id.action_report_user);
		confirm();
		waitFor("the report at the backend", () -> backendReceived().contains("Peer " + peer.id));
		menu(home, R.id.action_clear_chat);
		waitFor("the chat cleared", () -> db.getMessages(friend).isEmpty());
		assertEquals(0, ((RecyclerView) chat.findViewById(R.id.messagesList)).getAdapter().getItemCount());
		menu(home, R.id.action_block_user);
		confirm();
		runServiceIntents();
		waitFor("the block's toast", () -> home.getString(R.string.message_block_user_success).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void imageMessageAndFullScreen() throws Exception {
		HomeActivity home = openChat(1);
		View chat = content(home).getView();
		// Saving to the gallery below needs this permission.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// A 64 by 48 red bitmap, encoded as JPEG and served for a content uri, stands for the
		// image the user picks.
		Bitmap picked = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		picked.eraseColor(0xffff0000);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picked.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		shadowOf(app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(jpeg.toByteArray()));

		// the attachment button ignores taps in the first second of the (test's) uptime clock
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		((MessageInput) chat.findViewById(R.id.input)).getChildAt(0).performClick();
		waitFor("the image picker", () -> shadowOf(home).peekNextStartedActivityForResult() != null);
		Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The picker's result hands back the uri as if that image had been chosen.
		shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));

		// A one-element array, so that the lambda can record the message it finds.
		MessageModel[] sent = new MessageModel[1];
		waitFor("the image message at the peer", () -> {
			runServiceIntents();
			// Bodies arrive encoded with MessageCipher; each is decoded and parsed, and the last
			// message that has an image is kept.
			peer.received.stream().filter(m -> m.getBody() != null).map(m -> MessageModel.fromJson(MessageCipher.decode(m.getBody())))
					.filter(m -> m.getImage() != null).forEach(m -> sent[0] = m);
			return sent[0] != null;
		});
		waitFor("the image row", () -> find(chat.findViewById(R.id.messagesList), ImageView.class) != null);
		((RecyclerView) chat.findViewById(R.id.messagesList)).getChildAt(0).performClick();
		// Tapping the image row must start FullScreenActivity with the uploaded image's URL as
		// image_url.
		Intent full = shadowOf(home).getNextStartedActivity();
		assertEquals(FullScreenActivity.class.getName(), full.getComponent().getClassName());
		assertEquals(sent[0].getImageUrl(), full.getStringExtra("image_url"));
		FullScreenActivity screen = Robolectric.buildActivity(FullScreenActivity.class, full).setup().get();
		// The saved file is named after the message id, in the app's folder under Pictures.
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Shai/img_" + sent[0].getId() + ".jpg");
		// the image comes from the upload; until it has loaded, saving shows an error toast instead
		waitFor("the image loaded and saved", () -> {
			// The save is retried on each poll until the image has loaded and the file exists.
			menu(screen, R.id.save_to_gallery);
			return saved.exists();
		});
		assertEquals(screen.getString(R.string.message_image_saved), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scrollingBackLoadsEachOlderPageOnce() throws Exception {
		HomeActivity home = openChat(40);
		RecyclerView list = content(home).getView().findViewById(R.id.messagesList);
		// More than 20 of the 40 messages show before any scrolling.
		waitFor("the first page", () -> list.getAdapter().getItemCount() > 20);
		for (int i = 0; i < 4; i++) {
			// Each of the four passes scrolls to the adapter's last position and waits for a page
			// to load; a page loaded twice would push the count past 41.
			list.scrollToPosition(list.getAdapter().getItemCount() - 1);
			settle(400);
		}
		assertEquals("40 messages and one date header", 41, list.getAdapter().getItemCount());
	}
}
