/*
 * Checks that the history screen lists stored entries newest first, keeps one row per series when
 * an episode is watched again, and that tapping a row opens the episodes screen for that series.
 * The entries are written directly through SeriesDbHelper before the screen opens, so the screen
 * reads them when it is created.
 */
package com.galrilio.egyptianseries2.content;

import static com.galrilio.egyptianseries2.content.ContentSupport.content;
import static com.galrilio.egyptianseries2.content.ContentSupport.grid;
import static com.galrilio.egyptianseries2.content.ContentSupport.pickDrawerItem;
import static com.galrilio.egyptianseries2.content.ContentSupport.row;
import static com.galrilio.egyptianseries2.content.ContentSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.widget.GridView;
import android.widget.TextView;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.activities.HomeActivity;
import com.galrilio.egyptianseries2.fragments.EpisodesFragment;
import com.galrilio.egyptianseries2.fragments.HistoryFragment;
import com.galrilio.egyptianseries2.library.SeriesDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	@Test
	public void historyShowsNewestFirstAndATapReopensTheSeries() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		SeriesDbHelper store = new SeriesDbHelper(home);
		// The calls go 101, 102, then 101 again, so the expected list is two rows with 101 on top
		// and 102 below.
		store.addToHistory("101", "Al Hara", "http://api.example/lana/img/series/101.jpg", "Episode 1", "https://www.youtube.com/watch?v=ep101a");
		store.addToHistory("102", "Bab El Khalq", "http://api.example/lana/img/series/102.jpg", "Episode 2", "https://www.youtube.com/watch?v=ep102b");
		// Watching an episode again moves it to the top.
		store.addToHistory("101", "Al Hara", "http://api.example/lana/img/series/101.jpg", "Episode 1", "https://www.youtube.com/watch?v=ep101a");

		pickDrawerItem(home, R.id.History);
		waitUntil("history screen", () -> content(home) instanceof HistoryFragment);
		GridView grid = grid(home, R.id.history_grid_view, 2);
		// Two rows, not three: the repeated entry for 101 replaced its earlier one instead of
		// being added.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Al Hara", ((TextView) row(grid, 0).findViewById(R.id.header_textView)).getText().toString());
		assertEquals("Episode 1", ((TextView) row(grid, 0).findViewById(R.id.footer_textView)).getText().toString());
		assertEquals("Bab El Khalq", ((TextView) row(grid, 1).findViewById(R.id.header_textView)).getText().toString());

		row(grid, 1).performClick();
		waitUntil("episodes screen", () -> content(home) instanceof EpisodesFragment);
		// The series id reaches EpisodesFragment as its "id" argument, and 102 belongs to the
		// second row.
		assertEquals("102", content(home).getArguments().getString("id"));
		// The grid helper waits for at least 2 episodes, and the count is then checked as exactly
		// 2.
		assertEquals(2, grid(home, R.id.episodes_grid_view, 2).getAdapter().getCount());
	}
}
