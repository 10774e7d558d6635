/*
 * Drives NetworkService and the LiveTopicsTask and SettingsTask against the test backend, then
 * checks what ends up in AppPrefs, in the favourites database, on the EventBus or in the backend's
 * list of received requests. The NetworkService starters only queue an intent with the shadow
 * application, so each test takes that intent and passes it to run, which creates the service and
 * delivers one start command. Results may come later than the call that causes them, so every
 * check polls with HomeSupport.waitFor. The default locale and the EventBus registration are
 * changed by some tests and reset by restore after each one.
 */
package com.galrilio.egyptianseries2.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.library.AppPrefs;
import com.galrilio.egyptianseries2.library.FavouriteChannelDbHelper;
import com.galrilio.egyptianseries2.models.data.LiveModel;
import com.galrilio.egyptianseries2.models.event.RefreshTopics;
import com.galrilio.egyptianseries2.services.NetworkService;
import com.galrilio.egyptianseries2.tasks.LiveTopicsTask;
import com.galrilio.egyptianseries2.tasks.SettingsTask;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** NetworkService's commands against the backend stand-in, and the replies its tasks rest on. */
@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Captured when the test instance is built, before any test changes the default locale, so
	 * restore can put it back.
	 */
	private final Locale locale = Locale.getDefault();
	/**
	 * Gets one entry per RefreshTopics event received while this instance is registered; only its
	 * size is ever read.
	 */
	private final List<String> topics = new ArrayList<>();

	/**
	 * Runs after every test, including those that never registered this instance with EventBus.
	 */
	@After
	public void restore() {
		Locale.setDefault(locale);
		EventBus.getDefault().unregister(this);
	}

	@Subscribe
	public void onTopics(RefreshTopics event) {
		// The text of the entry does not matter; waitFor only checks that the list is no longer
		// empty.
		topics.add("topics");
	}

	/** Runs the service as the system would for the intent its starter sent. */
	private static void run(Intent intent) {
		// Flags 0 and start id 1 give the service the same call a first delivery of the intent
		// would.
		Robolectric.buildService(NetworkService.class, intent).create().startCommand(0, 1);
	}

	/**
	 * The extras are alternating key and value pairs, so command("X", "type", "tv", "topic", "2")
	 * gives type=tv and topic=2; an odd count throws at extras[i + 1].
	 */
	private static Intent command(String code, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NetworkService.class).putExtra("SERVICE_CODE", code);
		for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
		return intent;
	}

	@Test
	public void getAllStoresTheBackendsSettings() {
		// Confirms the update URL starts at its default value, so the later change can only come
		// from the settings the service fetched.
		assertEquals("http://api.example/update", AppPrefs.getSettings(app).getUpdateUrl());
		// This only records the intent; nothing happens until run delivers it.
		NetworkService.startGetAll(app);
		run(shadowOf(app).getNextStartedService());
		// the stand-in's sample data names this update address
		HomeSupport.waitFor(() -> "http://api.example/lana/app/update".equals(AppPrefs.getSettings(app).getUpdateUrl()));
	}

	@Test
	public void liveTopicsThenTheChannelsOfATopicAreStored() {
		// Registered before the command runs, so a RefreshTopics posted as soon as the topics are
		// stored is not missed.
		EventBus.getDefault().register(this);
		run(command("SERVICE_CODE_GET_LIVE_TOPICS", "type", "tv"));
		HomeSupport.waitFor(() -> !topics.isEmpty());
		// Topic "2" has to be one of the topics just fetched; findLives reads the lives back by
		// the same type and topic pair.
		run(command("SERVICE_CODE_GET_LIVE_BY_TOPIC", "type", "tv", "topic", "2"));
		HomeSupport.waitFor(() -> !AppPrefs.findLives(app, "tv", "2").isEmpty());
		assertEquals("Drama One", AppPrefs.findLives(app, "tv", "2").get(0).getName());
		// The check is on the Gson form of the stored topic, so it depends on the JSON field name
		// name_topic and not on a getter.
		assertTrue(new Gson().toJson(AppPrefs.getTopic(app, "tv")).contains("\"name_topic\":\"Drama\""));
	}

	@Test
	public void liveByIdRefreshesTheStoredFavourite() {
		FavouriteChannelDbHelper favourites = new FavouriteChannelDbHelper(app);
		// Seeds favourite 12 with an outdated name and URL; the service has to overwrite both
		// fields from the backend's reply.
		favourites.addFavouriteChannel(new LiveModel("tv", "12", "Old name", "http://api.example/old.m3u8", "a", null, "1", null, null, null));
		NetworkService.startGetLiveById(app, "[12]");
		run(shadowOf(app).getNextStartedService());
		// get(0) relies on the seeded row being the first favourite.
		HomeSupport.waitFor(() -> "Cairo News".equals(favourites.getFavouriteChannels().get(0).getName()));
		assertEquals("http://api.example/live/12/manifest.mpd", favourites.getFavouriteChannels().get(0).getUrl());
	}

	@Test
	public void reportLiveReachesTheBackend() {
		// nanoTime keeps the device id unique, so a report left in the backend's list by an
		// earlier test cannot match this one.
		String device = "home-device-" + System.nanoTime();
		NetworkService.startReportLive(app, "21", device, "home-user", "35");
		run(shadowOf(app).getNextStartedService());
		// A one-element array lets the lambda store the report it finds.
		JsonObject[] report = new JsonObject[1];
		HomeSupport.waitFor(() -> {
			try {
				// Until the request has arrived, the reply may be missing or fail to parse; the
				// catch turns that into another poll.
				for (JsonElement e : JsonParser.parseString(HomeSupport.backend("/stub/received")).getAsJsonObject().getAsJsonArray("reportLive")) {
					// When several entries match, the last one wins.
					if (e.toString().contains("\"" + device + "\"")) report[0] = e.getAsJsonObject();
				}
			} catch (Exception e) {
				return false;
			}
			return report[0] != null;
		});
		assertEquals("21", report[0].get("id_live").getAsString());
		assertEquals("home-user", report[0].get("user_id").getAsString());
	}

	@Test
	public void tasksReportTheBackendsErrorTheirOwnFailureOrNoInternet() throws Exception {
		List<String> got = new ArrayList<>();
		// an error reply: the backend's message, in Arabic on an Arabic device
		new LiveTopicsTask(app, (type, message) -> got.add(type + ": " + message)).execute("satellite");
		HomeSupport.waitFor(() -> got.size() == 1);
		assertEquals("error: No topics of this type", got.get(0));
		// Only the default locale changes here; the backend's text is the same, so the prefix in
		// the expected string comes from the app.
		Locale.setDefault(new Locale("ar"));
		new LiveTopicsTask(app, (type, message) -> got.add(type + ": " + message)).execute("satellite");
		HomeSupport.waitFor(() -> got.size() == 2);
		assertEquals("error: خطأ: No topics of this type", got.get(1));
		Locale.setDefault(Locale.ENGLISH);

		// The same try-again message is expected for every reply the task cannot use.
		String tryAgain = "error: " + app.getString(R.string.message_try_again);
		// no reply body (404), then a reply that is not the backend's cipher text
		assertEquals(tryAgain, settingsFrom("http://api.example/img/users/none?of="));
		assertEquals(tryAgain, settingsFrom("http://api.example/stub/received?of="));
		// offline
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("error: " + app.getString(R.string.message_no_internet), settingsFrom("http://127.0.0.1:9/"));
	}

	/**
	 * Stores baseUrl as server_url, runs SettingsTask and returns its first callback as "type:
	 * message". It also asserts that the stored base URL is still baseUrl, so a failed fetch must
	 * not replace the settings.
	 */
	private String settingsFrom(String baseUrl) throws Exception {
		HomeSupport.withSetting(app, "server_url", baseUrl);
		List<String> got = new ArrayList<>();
		new SettingsTask(app, (type, message) -> got.add(type + ": " + message)).execute();
		HomeSupport.waitFor(() -> !got.isEmpty());
		assertEquals(baseUrl, AppPrefs.getSettings(app).getBaseUrl());
		return got.get(0);
	}
}
