package com.galrilio.egyptianseries2.content;

import static com.galrilio.egyptianseries2.content.ContentSupport.content;
import static com.galrilio.egyptianseries2.content.ContentSupport.grid;
import static com.galrilio.egyptianseries2.content.ContentSupport.pullToRefresh;
import static com.galrilio.egyptianseries2.content.ContentSupport.waitForSnackbar;
import static com.galrilio.egyptianseries2.content.ContentSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.activities.HomeActivity;
import com.galrilio.egyptianseries2.activities.ShowActivity;
import com.galrilio.egyptianseries2.fragments.EpisodesFragment;
import com.galrilio.egyptianseries2.fragments.SeriesFragment;
import com.galrilio.egyptianseries2.library.Navigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The branches the content screens rest on: failed or error replies, offline, unknown series, a series without episodes. */
@RunWith(RobolectricTestRunner.class)
public class ContentErrorsTest {

	/** Switches the device's network off (null) or back on (the network it had). */
	private static void setNetwork(Context context, NetworkInfo network) {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
	}

	@Test
	public void seriesListFailedFetchKeepsTheSavedListAndOfflineRefreshSaysNoInternet() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		grid(home, R.id.grid_view, 3);

		// A list the backend doesn't have (404): "try again", and the last saved list is still shown.
		SeriesFragment other = new SeriesFragment();
		Bundle args = new Bundle();
		args.putString("url", "https://api.example/api/get_series_by_type.php?country=zz");
		other.setArguments(args);
		home.getSupportFragmentManager().beginTransaction().replace(R.id.flContent, other).commit();
		waitForSnackbar(home, home.getString(R.string.message_try_again));
		assertEquals(3, grid(home, R.id.grid_view, 3).getAdapter().getCount());

		// Offline, pull to refresh stops at once and says there is no internet.
		setNetwork(home, null);
		SwipeRefreshLayout swipe = content(home).getView().findViewById(R.id.swipeContainer);
		pullToRefresh(swipe);
		assertFalse(swipe.isRefreshing());
		waitForSnackbar(home, home.getString(R.string.message_no_internet));
	}

	@Test
	public void unknownSeriesOfflineAndAStreamTheBackendRefuses() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		grid(home, R.id.grid_view, 3);

		// A series id the backend doesn't know: no episodes, "try again".
		Navigator.openEpisodesFragment(home, "999", "", "Unknown");
		waitUntil("episodes screen", () -> content(home) instanceof EpisodesFragment);
		waitForSnackbar(home, home.getString(R.string.message_try_again));
		GridView grid = content(home).getView().findViewById(R.id.episodes_grid_view);
		assertNull(grid.getAdapter());

		// A series with no episodes yet (no separator line in its text): an empty grid.
		Navigator.openEpisodesFragment(home, "104", "", "New");
		waitUntil("the empty grid", () -> ((GridView) content(home).getView().findViewById(R.id.episodes_grid_view)).getAdapter() != null);
		assertEquals(0, ((GridView) content(home).getView().findViewById(R.id.episodes_grid_view)).getAdapter().getCount());

		// The same fetch failing while offline says there is no internet.
		NetworkInfo network = ((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		setNetwork(home, null);
		Navigator.openEpisodesFragment(home, "998", "", "Unknown");
		waitForSnackbar(home, home.getString(R.string.message_no_internet));
		setNetwork(home, network);

		// An episode the backend has no stream for: its error message and the error view, no player.
		Intent play = new Intent(home, ShowActivity.class).putExtra("url", "https://www.youtube.com/watch?v=none");
		ShowActivity show = Robolectric.buildActivity(ShowActivity.class, play).setup().get();
		waitForSnackbar(show, "No stream for this episode");
		assertEquals(View.VISIBLE, show.findViewById(R.id.error_view).getVisibility());
	}
}
