/*
 * Follows one user path through the app: open the first series from the home grid, check the
 * episodes screen, refresh it, toggle the series favourite in the toolbar, tap an episode, then
 * build ShowActivity from the recorded intent and exercise its player and fullscreen dialog. Each
 * step waits through ContentSupport because fragments, adapters and network replies arrive
 * asynchronously on the main looper. Later assertions rely on state left by earlier steps, such as
 * the history entry and the started activity intent, so the steps cannot be reordered freely.
 */
package com.galrilio.egyptianseries2.content;

import static com.galrilio.egyptianseries2.content.ContentSupport.content;
import static com.galrilio.egyptianseries2.content.ContentSupport.grid;
import static com.galrilio.egyptianseries2.content.ContentSupport.pullToRefresh;
import static com.galrilio.egyptianseries2.content.ContentSupport.row;
import static com.galrilio.egyptianseries2.content.ContentSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.appcompat.widget.Toolbar;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.activities.HomeActivity;
import com.galrilio.egyptianseries2.activities.ShowActivity;
import com.galrilio.egyptianseries2.fragments.EpisodesFragment;
import com.galrilio.egyptianseries2.library.SeriesDbHelper;
import com.galrilio.egyptianseries2.models.data.EpisodeDateModel;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EpisodesTest {

	/**
	 * Compares backgrounds by the drawable resource they were created from, read through the
	 * shadow, so watched and unwatched rows can be told apart as resource ids.
	 */
	private static int background(View row) {
		return shadowOf(row.getBackground()).getCreatedFromResId();
	}

	@Test
	public void episodesOfASeriesFavouriteAndPlayAnEpisode() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Position 0 of the home grid is expected to be series 101, which the favourite and
		// history checks below depend on.
		row(grid(home, R.id.grid_view, 3), 0).performClick();
		waitUntil("episodes screen", () -> content(home) instanceof EpisodesFragment);
		// Waits for at least 3 episodes; item 2 is then the third one, "Episode 3".
		GridView grid = grid(home, R.id.episodes_grid_view, 3);
		assertEquals("Episode 3", ((EpisodeDateModel) grid.getAdapter().getItem(2)).getEpisodeName());
		// Before any tap, row 0 has the ordinary background; the same row is checked again for the
		// history background after it is tapped.
		assertEquals(R.drawable.background_item_country, background(row(grid, 0)));

		// Refresh fetches the episodes again (a new adapter).
		ListAdapter before = grid.getAdapter();
		pullToRefresh(content(home).getView().findViewById(R.id.swipeContainer));
		// Comparing adapter identity with the one taken before shows that the refresh replaced the
		// adapter, and the count of 3 shows that the new data arrived.
		waitUntil("refreshed episodes", () -> grid.getAdapter() != before && grid.getAdapter().getCount() == 3);

		// The heart in the menu adds the series to the favourites and removes it again.
		Toolbar toolbar = home.findViewById(R.id.my_toolbar);
		// The toolbar menu is filled after the screen appears, so the wait guards against a
		// missing item.
		waitUntil("favourite item", () -> toolbar.getMenu().findItem(R.id.action_favourite) != null);
		toolbar.getMenu().performIdentifierAction(R.id.action_favourite, 0);
		// A new SeriesDbHelper reads the stored state, so the toggle is checked as saved and not
		// only as a change of icon.
		assertTrue(new SeriesDbHelper(home).isFavourite("101"));
		assertEquals(R.drawable.ic_heart, shadowOf(toolbar.getMenu().findItem(R.id.action_favourite).getIcon()).getCreatedFromResId());
		toolbar.getMenu().performIdentifierAction(R.id.action_favourite, 0);
		// The second call toggles back, so the same item both adds and removes.
		assertFalse(new SeriesDbHelper(home).isFavourite("101"));

		// Tapping an episode stores it in the history, marks it watched and opens the player with its address.
		row(grid, 0).performClick();
		// Entry 0 of the history is expected to be the episode just tapped.
		assertEquals("https://www.youtube.com/watch?v=ep101a", new SeriesDbHelper(home).getHistory().get(0).get("episode_youtube"));
		// Rows are rebuilt through the adapter, so row 0 now reflects its watched state, while row
		// 1 keeps the default, showing that only the tapped episode is marked.
		assertEquals(R.drawable.background_item_history, background(row(grid, 0)));
		assertEquals(R.drawable.background_item_country, background(row(grid, 1)));
		// Robolectric records started activities instead of launching them, so the intent is taken
		// here and ShowActivity is built from it by hand.
		Intent play = shadowOf(home).getNextStartedActivity();
		assertEquals(ShowActivity.class.getName(), play.getComponent().getClassName());

		// The player gets the stream the backend gives for the episode; the stand-in serves no video, so the
		// stream fails and the error view shows.
		ShowActivity show = Robolectric.buildActivity(ShowActivity.class, play).setup().get();
		PlayerView player = show.findViewById(R.id.video_view);
		View error = show.findViewById(R.id.error_view);
		// The player is attached to the PlayerView asynchronously, so it is awaited before its
		// media item is read.
		waitUntil("player", () -> player.getPlayer() != null);
		// The played URI is the one the backend answers for this episode, which differs from the
		// episode address stored in the history.
		assertEquals("http://api.example/vod/101/1.mp4",
				player.getPlayer().getCurrentMediaItem().playbackProperties.uri.toString());

		// Fullscreen moves the player into the dialog; Back there puts it back.
		player.findViewById(R.id.exo_fullscreen_icon).performClick();
		Dialog fullscreen = ShadowDialog.getLatestDialog();
		assertTrue(fullscreen.isShowing());
		// While fullscreen, the player has left main_media_frame and the activity asks for
		// landscape; Back in the dialog must restore both the parent and portrait.
		assertNotSame(show.findViewById(R.id.main_media_frame), player.getParent());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, show.getRequestedOrientation());
		fullscreen.onBackPressed();
		assertFalse(fullscreen.isShowing());
		assertSame(show.findViewById(R.id.main_media_frame), player.getParent());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, show.getRequestedOrientation());

		// The error view shows only once the stream fails, and the player is then hidden as
		// INVISIBLE rather than GONE.
		waitUntil("error view", () -> error.getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, player.getVisibility());
	}
}
