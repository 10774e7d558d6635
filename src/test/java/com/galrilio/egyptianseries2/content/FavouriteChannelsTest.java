/*
 * Tests the favourite-channels screen against the backend: a channel stored locally under an old
 * name is refreshed by a lookup that the screen starts, then tapped to open LiveActivity,
 * reported, and finally removed through its long-press menu. NetworkService runs only when
 * driveNetworkService hands it the recorded intent, so each backend call is triggered explicitly
 * before the test waits for its effect.
 */
package com.galrilio.egyptianseries2.content;

import static com.galrilio.egyptianseries2.content.ContentSupport.content;
import static com.galrilio.egyptianseries2.content.ContentSupport.driveNetworkService;
import static com.galrilio.egyptianseries2.content.ContentSupport.grid;
import static com.galrilio.egyptianseries2.content.ContentSupport.pickDrawerItem;
import static com.galrilio.egyptianseries2.content.ContentSupport.row;
import static com.galrilio.egyptianseries2.content.ContentSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.activities.HomeActivity;
import com.galrilio.egyptianseries2.activities.LiveActivity;
import com.galrilio.egyptianseries2.fragments.FavouriteChannelsFragment;
import com.galrilio.egyptianseries2.library.FavouriteChannelDbHelper;
import com.galrilio.egyptianseries2.models.data.LiveModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class FavouriteChannelsTest {

	/**
	 * Reads a row's title by building the row through the adapter, so it reflects the adapter's
	 * current data.
	 */
	private static String name(GridView grid, int position) {
		return ((TextView) row(grid, position).findViewById(R.id.textView)).getText().toString();
	}

	/**
	 * The long press shows an AlertDialog; the latest dialog is taken as the options menu, and its
	 * list is returned so items can be clicked.
	 */
	private static ListView longPressOptions(GridView grid, int position) {
		row(grid, position).performLongClick();
		AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
		waitUntil("live options", options::isShowing);
		return options.getListView();
	}

	/**
	 * Fetches what the backend has recorded as received, so the report is checked from the
	 * server's side.
	 */
	private static String received() throws Exception {
		try (InputStream in = new URL("http://api.example/stub/received").openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void favouriteChannelsRefreshedFromTheBackendOpenLiveAndLongPressOptions() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// A device id unique to each run keeps this report distinguishable from reports of earlier
		// runs in the backend's record.
		String device = "content-" + System.nanoTime();
		Settings.Secure.putString(home.getContentResolver(), Settings.Secure.ANDROID_ID, device);
		// Seeds one favourite, id 12, with an old name and address that the backend lookup is
		// expected to overwrite.
		new FavouriteChannelDbHelper(home).addFavouriteChannel(new LiveModel("tv", "12", "Old name",
				"http://api.example/live/12/old.mpd", "x", "", "1", "News", "", ""));

		pickDrawerItem(home, R.id.Favourite);
		waitUntil("favourites screen", () -> content(home) instanceof FavouriteChannelsFragment);
		GridView grid = grid(home, R.id.grid_view, 1);
		assertEquals("Old name", name(grid, 0));

		// The screen asks the backend for its channels by id; the reply updates the stored channel and the grid.
		Intent byId = driveNetworkService(home, "SERVICE_CODE_GET_LIVE_BY_ID");
		// The lookup sends the stored ids as an array string, here the single id 12.
		assertEquals("[12]", byId.getStringExtra("id"));
		waitUntil("refreshed channel", () -> name(grid, 0).equals("Cairo News"));
		// The stored channel is updated as well as the grid: a new helper reads the new manifest
		// address.
		assertEquals("http://api.example/live/12/manifest.mpd", new FavouriteChannelDbHelper(home).getFavouriteChannels().get(0).getUrl());

		// A tap opens the channel in Live.
		row(grid, 0).performClick();
		Intent live = shadowOf(home).getNextStartedActivity();
		assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
		// The channel is passed to LiveActivity as JSON in the LIVE_MODEL extra.
		assertEquals("12", LiveModel.fromJson(live.getStringExtra("LIVE_MODEL")).getIdLive());

		// Long press: report the channel (the stand-in records it) ...
		ListView options = longPressOptions(grid, 0);
		// Item 0 of the options is removal, and item 1, clicked next, is the report.
		assertEquals(home.getString(R.string.message_remove_favourite), options.getAdapter().getItem(0));
		options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
		// The report request is only recorded until it is driven here; the wait then polls the
		// backend record for this run's device id.
		driveNetworkService(home, "SERVICE_CODE_REPORT_LIVE");
		waitUntil("report received", () -> {
			try {
				return received().contains("\"device_id\":\"" + device + "\"");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		// ... and remove it from the favourites.
		options = longPressOptions(grid, 0);
		options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
		// Removal is checked by id: the probe LiveModel carries id 12 and empty fields otherwise.
		assertFalse(new FavouriteChannelDbHelper(home).isFavouriteChannel(new LiveModel("tv", "12", "", "", "", "", "", "", "", "")));
		waitUntil("empty grid", () -> grid.getAdapter().getCount() == 0);
	}
}
