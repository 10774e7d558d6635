/*
 * Loads the home grid of series, refreshes it by pull-down, and then opens a series through the
 * toolbar search suggestions. The refresh is proven by emptying the stored list first, so a full
 * grid afterwards can only come from a new fetch. The search step types into the suggestion box,
 * waits for its filter, and opens the dropdown as the box would once the filter has answered.
 */
package com.galrilio.egyptianseries2.content;

import static com.galrilio.egyptianseries2.content.ContentSupport.content;
import static com.galrilio.egyptianseries2.content.ContentSupport.grid;
import static com.galrilio.egyptianseries2.content.ContentSupport.pullToRefresh;
import static com.galrilio.egyptianseries2.content.ContentSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.activities.HomeActivity;
import com.galrilio.egyptianseries2.fragments.EpisodesFragment;
import com.galrilio.egyptianseries2.library.AppPrefs;
import com.galrilio.egyptianseries2.models.data.SeriesModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SeriesTest {

	@Test
	public void seriesOfEgyptLoadRefreshAndSearchOpensASeries() {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		GridView grid = grid(home, R.id.grid_view, 3);
		assertEquals("Al Hara", ((SeriesModel) grid.getAdapter().getItem(0)).getSeriesName());
		assertEquals("Nile Stories", ((SeriesModel) grid.getAdapter().getItem(2)).getSeriesName());

		// Pull to refresh fetches the list again: the stored copy is emptied first, the grid is rebuilt full.
		ListAdapter before = grid.getAdapter();
		// With "[]" stored, a grid of 3 after the refresh cannot come from the stored copy.
		AppPrefs.setSeries(home, "[]");
		pullToRefresh(content(home).getView().findViewById(R.id.swipeContainer));
		waitUntil("refreshed grid", () -> grid.getAdapter() != before && grid.getAdapter().getCount() == 3);

		// Search: type part of a title, pick the suggestion, the series opens.
		Toolbar toolbar = home.findViewById(R.id.my_toolbar);
		MenuItem search = toolbar.getMenu().findItem(R.id.action_search);
		// The SearchView and its text box exist only once the action view is expanded.
		search.expandActionView();
		SearchView.SearchAutoComplete box = ((SearchView) search.getActionView()).findViewById(R.id.search_src_text);
		box.requestFocus();
		box.setText("Bab");
		// "Bab" is expected to match just one of the three titles.
		waitUntil("one suggestion", () -> box.getAdapter().getCount() == 1);
		box.showDropDown(); // what the box does once its filter has answered
		// The dropdown is a ListPopupWindow recorded by the application shadow, and its list holds
		// the suggestions.
		ListView suggestions = shadowOf(home.getApplication()).getLatestListPopupWindow().getListView();
		assertEquals("Bab El Khalq", suggestions.getAdapter().getItem(0));
		suggestions.performItemClick(suggestions.getAdapter().getView(0, null, suggestions), 0, 0);
		waitUntil("episodes screen", () -> content(home) instanceof EpisodesFragment);
		assertEquals("102", content(home).getArguments().getString("id"));
		// Choosing the suggestion also sets the action bar title to the series name.
		assertEquals("Bab El Khalq", home.getSupportActionBar().getTitle().toString());
		assertEquals(2, grid(home, R.id.episodes_grid_view, 2).getAdapter().getCount());
	}
}
