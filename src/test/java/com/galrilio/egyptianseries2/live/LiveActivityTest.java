/*
 * Drives LiveActivity under Robolectric and checks what the screen does with a channel: playback,
 * switching in the channel strip, playing on in the background, choosing the media source by URL,
 * retrying a dead stream, the dialogs, the options menu, audio focus and channel refresh. Each
 * test opens the activity with a channel's JSON in the LIVE_MODEL extra and waits for the player
 * to reach a state. The channels' URLs point at LiveTestSupport's local media server, and its
 * shared requests log of "path user-agent" entries is how a test proves which stream was fetched
 * and with which agent. The log and stored preferences persist between tests, so every test builds
 * its ids with unique() to keep its entries apart.
 */
package com.galrilio.egyptianseries2.live;

import static com.galrilio.egyptianseries2.live.LiveTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.activities.LiveActivity;
import com.galrilio.egyptianseries2.chat.model.event.ConnectionEvent;
import com.galrilio.egyptianseries2.library.*;
import com.galrilio.egyptianseries2.models.data.LiveModel;
import com.galrilio.egyptianseries2.models.event.RefreshChannels;
import com.galrilio.egyptianseries2.services.NetworkService;
import com.galrilio.egyptianseries2.services.SwipOutService;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.hls.HlsManifest;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifest;
import com.google.android.exoplayer2.ui.PlayerView;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The live player screen, with the branches it rests on. */
@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * setup() takes the activity through create, start, resume and visible, then the main looper
	 * is idled until the player reaches state; a test expecting a failing stream passes
	 * STATE_IDLE, which the player is in again after its error.
	 */
	private ActivityController<LiveActivity> open(String liveJson, int state) throws Exception {
		ActivityController<LiveActivity> c = Robolectric.buildActivity(LiveActivity.class,
				new Intent(app, LiveActivity.class).putExtra("LIVE_MODEL", liveJson)).setup();
		// The player's state only moves while waitFor idles the main looper, so a plain assertion
		// right after setup would still see the starting state.
		waitFor(() -> player(c).getPlaybackState() == state, 20000);
		return c;
	}

	private static Player player(ActivityController<LiveActivity> c) {
		return ((PlayerView) c.get().findViewById(R.id.video_view)).getPlayer();
	}

	/**
	 * A "tv" channel titled "Channel <id>" whose user agent is "Agent-<id>" and whose URL is the
	 * media server plus path, so a later "path Agent-<id>" entry in requests ties a fetch to this
	 * channel.
	 */
	private static String tv(String id, String path, String topic) throws Exception {
		return live("tv", id, media(path), topic);
	}

	/**
	 * The strip gets no layout pass on its own here, so it is measured and laid out at 2000 by 300
	 * pixels first; findViewHolderForAdapterPosition gives null for a position that has not been
	 * laid out, so only positions that fit in that width can be tapped.
	 */
	private static void tapChannel(LiveActivity a, int position) {
		RecyclerView strip = a.findViewById(R.id.recycleview);
		strip.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		strip.layout(0, 0, 2000, 300);
		strip.findViewHolderForAdapterPosition(position).itemView.performClick();
	}

	/**
	 * getNextStartedService takes intents off the queue, so starts of other services met on the
	 * way are dropped and a later call cannot see them; when the queue runs empty this fails the
	 * test.
	 */
	private Intent nextService(Class<?> service) {
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (i.getComponent().getClassName().equals(service.getName())) return i;
		}
		throw new AssertionError("not started: " + service);
	}

	/**
	 * The Stop intent must go to NotificationActionService with action_stop for notification 1,
	 * the id the ongoing notification is posted under; the default 0 makes a missing extra fail.
	 */
	private static void assertStop(Intent stop) {
		assertEquals(MyNotificationManager.NotificationActionService.class.getName(), stop.getComponent().getClassName());
		assertEquals("action_stop", stop.getAction());
		assertEquals(1, stop.getIntExtra("notificationId", 0));
	}

	@Test
	public void playsTheChannelSwitchesInTheStripAndPlaysOnInTheBackground() throws Exception {
		// Both channels share one topic and use .mp3 paths, which the media server answers with a
		// playable WAV.
		String topic = unique(), a = unique(), b = unique(), liveA = tv(a, "/" + a + ".mp3", topic), liveB = tv(b, "/" + b + ".mp3", topic);
		// Storing both under type tv and this topic is what fills the strip with two entries.
		AppPrefs.replaceLives(app, "[" + liveA + "," + liveB + "]", "tv", topic);
		ActivityController<LiveActivity> c = open(liveA, Player.STATE_READY);
		LiveActivity activity = c.get();
		assertEquals("Channel " + a, activity.getSupportActionBar().getTitle());
		assertEquals(View.GONE, activity.findViewById(R.id.error_view).getVisibility());
		assertTrue(requests.contains("/" + a + ".mp3 Agent-" + a));
		assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycleview)).getAdapter().getItemCount());

		// Position 1 is liveB, the second channel stored.
		tapChannel(activity, 1);
		waitFor(() -> player(c).getPlaybackState() == Player.STATE_READY && requests.contains("/" + b + ".mp3 Agent-" + b), 20000);
		assertEquals("Channel " + b, ((TextView) activity.findViewById(R.id.exo_title)).getText().toString());
		assertEquals(b, AppPrefs.getSelectedLive(app));
		// After a tap the activity's own intent carries the new channel, so it is that channel
		// which is reopened later.
		assertEquals(liveB, activity.getIntent().getStringExtra("LIVE_MODEL"));

		// in the background it plays on, with the ongoing notification and SwipOutService
		c.pause().stop();
		assertTrue(player(c).getPlayWhenReady());
		NotificationManager nm = app.getSystemService(NotificationManager.class);
		Notification ongoing = shadowOf(nm).getNotification(1);
		assertEquals("Channel " + b, shadowOf(ongoing).getContentText());
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertStop(shadowOf(ongoing.actions[0].actionIntent).getSavedIntent());
		// Taking the SwipOutService start off the queue here leaves the Stop sent by onTaskRemoved
		// as the next NotificationActionService start.
		nextService(SwipOutService.class);
		// swiping the task away sends the same Stop (whose handler ends the process, so it is not run)
		Robolectric.buildService(SwipOutService.class).create().get().onTaskRemoved(null);
		assertStop(nextService(MyNotificationManager.NotificationActionService.class));

		// Back in the foreground the activity stops SwipOutService again.
		c.restart().resume();
		assertEquals(SwipOutService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		c.pause().stop().destroy();
		// Destroying the activity removes the ongoing notification.
		assertNull(shadowOf(nm).getNotification(1));
	}

	@Test
	public void theStripListsTheTopicsChannelsFromTheBackendAndATapPlaysOne() throws Exception {
		// channel 12 as a favourite opens it, with no channels stored: its topic (1) holds 11, 12 and 13 in the sample data
		String news = LiveModel.toJson(new LiveModel("tv", "12", "Cairo News", "http://api.example/live/12/manifest.mpd",
				"EgyptianSeriesPlayer/1.0", "", "1", "News", "", ""));
		// No channels are stored for the topic, so the strip has to ask NetworkService for them.
		ActivityController<LiveActivity> c = Robolectric.buildActivity(LiveActivity.class,
				new Intent(app, LiveActivity.class).putExtra("LIVE_MODEL", news)).setup();
		Intent byTopic = nextService(NetworkService.class);
		assertEquals("SERVICE_CODE_GET_LIVE_BY_TOPIC", byTopic.getStringExtra("SERVICE_CODE"));
		// Robolectric only records a started service and does not run it, so the service is built
		// and its command run here to fetch the topic.
		Robolectric.buildService(NetworkService.class, byTopic).create().startCommand(0, 1);
		RecyclerView strip = c.get().findViewById(R.id.recycleview);
		waitFor(() -> strip.getAdapter().getItemCount() == 3, 10000);

		// Position 2 is the third channel of the topic, 13.
		tapChannel(c.get(), 2);
		assertEquals("Alexandria News", ((TextView) c.get().findViewById(R.id.exo_title)).getText().toString());
		assertEquals("http://api.example/live/13/stream.mp4", player(c).getCurrentMediaItem().playbackProperties.uri.toString());
		c.pause().stop().destroy();
	}

	@Test
	public void theSourceFollowsTheUrlAndSendsTheChannelsAgent() throws Exception {
		String topic = unique(), id = unique();
		// Paths and the manifest class each one must give: .m3u8 and .m3u to HLS, .ism and .isml
		// to SmoothStreaming, .mpd to DASH, and .mp3 to no manifest, as it is played
		// progressively.
		String[] paths = {".m3u8", ".m3u", ".ism", ".isml", ".mpd", ".mp3"};
		Class<?>[] manifests = {HlsManifest.class, HlsManifest.class, SsManifest.class, SsManifest.class, DashManifest.class, null};
		StringBuilder lives = new StringBuilder();
		for (int i = 0; i < paths.length; i++) lives.append(i == 0 ? "[" : ",").append(tv(id + i, "/" + id + paths[i], topic));
		AppPrefs.replaceLives(app, lives + "]", "tv", topic);
		// Opens on the .mp3 channel, index 5, whose id is id + 5.
		ActivityController<LiveActivity> c = open(tv(id + 5, "/" + id + paths[5], topic), Player.STATE_READY);
		for (int i = 0; i < paths.length; i++) {
			tapChannel(c.get(), i);
			// A manifest appears once it has loaded; the .mp3 channel never has one, so there
			// READY is what ends the wait.
			waitFor(() -> player(c).getCurrentManifest() != null || player(c).getPlaybackState() == Player.STATE_READY, 20000);
			Object manifest = player(c).getCurrentManifest();
			assertSame(paths[i], manifests[i], manifest == null ? null : manifest.getClass());
			// For .ism and .isml the fetch goes to "/Manifest" under the URL, e.g.
			// "/<id>.ism/Manifest"; the agent is "Agent-<id><i>" as each channel's id is id + i.
			String path = "/" + id + paths[i] + (paths[i].contains(".ism") ? "/Manifest" : "");
			assertTrue(path, requests.contains(path + " Agent-" + id + i));
		}
		c.pause().stop().destroy();
	}

	@Test
	public void aDeadStreamShowsTheErrorViewAndIsTriedAgain() throws Exception {
		String id = unique();
		// A path holding "missing" gets a 404 with no body from the media server, so playback
		// fails and the player ends IDLE.
		ActivityController<LiveActivity> c = open(tv(id, "/missing-" + id + ".m3u8", id), Player.STATE_IDLE);
		waitFor(() -> c.get().findViewById(R.id.error_view).getVisibility() == View.VISIBLE, 5000);
		assertEquals(View.INVISIBLE, c.get().findViewById(R.id.video_view).getVisibility());
		Player failed = player(c);
		// Advancing the main looper five seconds lets the retry run, and the retry builds a new
		// player instance.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertNotSame(failed, player(c));
		c.pause().stop().destroy();
	}

	@Test
	public void fullscreenAndBackQualityDialogAndRadioHasNoFullscreen() throws Exception {
		String id = unique();
		ActivityController<LiveActivity> c = open(tv(id, "/" + id + ".mp3", id), Player.STATE_READY);
		LiveActivity activity = c.get();
		View video = activity.findViewById(R.id.video_view), frame = activity.findViewById(R.id.main_media_frame);
		// Fullscreen moves the video view out of its frame into a dialog and turns the screen to
		// landscape; back in the dialog undoes both.
		activity.findViewById(R.id.exo_fullscreen_icon).performClick();
		Dialog fullscreen = ShadowDialog.getLatestDialog();
		assertTrue(fullscreen.isShowing());
		assertNotSame(frame, video.getParent());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		fullscreen.onBackPressed();
		assertFalse(fullscreen.isShowing());
		assertSame(frame, video.getParent());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

		// The quality icon opens a second, different dialog.
		activity.findViewById(R.id.exo_quality_icon).performClick();
		assertNotSame(fullscreen, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		c.pause().stop().destroy();

		// A channel of type radio hides the fullscreen icon.
		ActivityController<LiveActivity> radio = open(live("radio", id + "r", media("/" + id + "r.mp3"), id), Player.STATE_READY);
		assertEquals(View.GONE, radio.get().findViewById(R.id.exo_fullscreen_icon).getVisibility());
		radio.pause().stop().destroy();
	}

	@Test
	public void optionsMenuAddsAndRemovesTheFavouriteAndReportsTheChannel() throws Exception {
		String id = unique(), json = tv(id, "/" + id + ".mp3", id);
		ActivityController<LiveActivity> c = open(json, Player.STATE_READY);
		// Item 0 of the options dialog toggles the favourite: the first pass adds it, the second
		// removes it.
		for (boolean expected : new boolean[]{true, false}) {
			shadowOf(c.get()).clickMenuItem(R.id.action_menu);
			((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
			assertEquals(expected, new FavouriteChannelDbHelper(app).isFavouriteChannel(LiveModel.fromJson(json)));
		}
		shadowOf(c.get()).clickMenuItem(R.id.action_menu);
		ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Item 1 must be the report entry.
		assertEquals(app.getString(R.string.message_report_live), options.getAdapter().getItem(1));
		// Removes the get-by-topic start made on open, so the next NetworkService start found is
		// the report.
		nextService(NetworkService.class); // the strip's channels, asked for on open
		options.performItemClick(null, 1, 1);
		Intent report = nextService(NetworkService.class);
		assertEquals("SERVICE_CODE_REPORT_LIVE", report.getStringExtra("SERVICE_CODE"));
		Robolectric.buildService(NetworkService.class, report).create().startCommand(0, 1);
		// Waits until a request carrying this channel's id_live has been recorded as received.
		waitReceived("\"id_live\":\"" + id + "\"");

		// Home finishes the activity and stops the player, leaving it IDLE.
		shadowOf(c.get()).clickMenuItem(android.R.id.home);
		assertTrue(c.get().isFinishing());
		assertEquals(Player.STATE_IDLE, player(c).getPlaybackState());
		c.pause().stop().destroy();
	}

	@Test
	public void audioFocusOnlineUsersAndChannelRefresh() throws Exception {
		String topic = unique(), id = unique(), json = tv(id, "/" + id + ".mp3", topic);
		ActivityController<LiveActivity> c = open(json, Player.STATE_READY);
		// The listener of the last audio focus request is called by hand to act as the system.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(app.getSystemService(AudioManager.class)).getLastAudioFocusRequest().listener;
		// A transient loss pauses by clearing playWhenReady; a gain sets it again.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertFalse(player(c).getPlayWhenReady());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(player(c).getPlayWhenReady());

		// The occupant count arrives as the text "1234" and is shown with a grouping separator as
		// "1,234".
		EventBus.getDefault().post(new ConnectionEvent("BROADCAST__ROOM_OCCUPANTS_UPDATED", "1234"));
		TextView online = c.get().findViewById(R.id.exo_online_users);
		waitFor(() -> online.getText().toString().equals("1,234"), 5000);

		// the channel's url changed and a channel was added: the strip and the stream follow
		AppPrefs.replaceLives(app, "[" + tv(id, "/" + id + "-moved.mp3", topic) + "," + tv(id + "x", "/x.mp3", topic) + "]", "tv", topic);
		// Stored lives now hold the same channel at a new URL plus one more; the refresh event for
		// this type and topic makes the strip show two entries and the stream reload from the
		// moved URL with the channel's agent.
		EventBus.getDefault().post(new RefreshChannels("tv", topic));
		RecyclerView strip = c.get().findViewById(R.id.recycleview);
		waitFor(() -> strip.getAdapter().getItemCount() == 2 && requests.contains("/" + id + "-moved.mp3 Agent-" + id), 10000);
		c.pause().stop().destroy();
	}
}
