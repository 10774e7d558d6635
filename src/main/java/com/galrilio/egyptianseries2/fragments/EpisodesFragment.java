package com.galrilio.egyptianseries2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.ads.AdsManager;
import com.galrilio.egyptianseries2.activities.HomeActivity;
import com.galrilio.egyptianseries2.adapters.EpisodeDateAdapter;
import com.galrilio.egyptianseries2.tasks.EpisodeCallback;
import com.galrilio.egyptianseries2.tasks.EpisodeFetchTask;
import com.galrilio.egyptianseries2.library.ConnectionChecker;
import com.galrilio.egyptianseries2.library.AnalyticsHelper;
import com.galrilio.egyptianseries2.library.SeriesDbHelper;
import com.galrilio.egyptianseries2.library.SnackbarHelper;
import com.galrilio.egyptianseries2.models.data.EpisodeDateModel;
import com.galrilio.egyptianseries2.models.data.EpisodeModel;

/**
 * Fragment showing the episode grid of one series. The series id, image and name come from the
 * "id", "img" and "name" arguments.
 */
public class EpisodesFragment extends Fragment {

    private EpisodeDateAdapter adapter;

    // Favourites list store for the app
    private SeriesDbHelper favouritesStore;
    private GridView gridView;
    private SwipeRefreshLayout refreshLayout;
    private ConnectionChecker connectionChecker;
    // series details from the fragment arguments
    private String seriesId;
    private String seriesImage;
    private String seriesName;

    /**
     * Processes the episodes for this series
     *
     * @param episode details of show
     */
    private void showEpisodes(EpisodeModel episode, String seriesId,
                              String seriesName, String seriesImage) {

        // The episodes text holds two blocks split by a line of five dashes with CRLF on both
        // sides. The first block lists sources and the second lists episode numbers. Without that
        // separator (a series with no episodes yet) there are no episode numbers.
        String[] episodesSplitData = episode.getEpisodes().split("\\r\\n-----\\r\\n");
        // Example: "a\r\nb\r\n-----\r\n1\r\n2" gives numbers [1, 2] and sources [a, b].
        String[] episodeNumbers = episodesSplitData.length > 1 ? episodesSplitData[1].split("\\r\\n") : new String[0];
        String[] episodeSources = episodesSplitData[0].split("\\r\\n");

        // The fetch callback can arrive after the fragment has detached. In that case nothing is
        // built and the grid keeps its old adapter.
        if(getContext() != null && getActivity() != null) {
            // A fresh adapter on every call, so a refresh replaces the list instead of appending
            // to it.
            adapter = new EpisodeDateAdapter(getContext());
            // Pairs number line i with source line i, so the source block needs at least as many
            // lines as the number block. Episodes keep the order of the number lines.
            for (int i = 0; i < episodeNumbers.length; i++) {
                adapter.addEpisode(new EpisodeDateModel(seriesName, seriesId,
                        episodeNumbers[i], episodeSources[i], seriesImage));
            }

            gridView.setAdapter(adapter);
        }
    }

    /**
     * Loads the series and will parse the episodes
     */
    private void loadEpisodes(String url, String seriesId, String seriesName, String seriesImage) {

        // refreshing the episodes
        refreshLayout.setRefreshing(true);
        
        /* Callback receives the result of EpisodeFetchTask */
        EpisodeCallback callback = (serverStatus, serverResult, episodeModel) -> {
            // resetting refreshing
            refreshLayout.setRefreshing(false);
            // Only "success" counts as a good result. For any other status, serverResult holds the
            // message for the snackbar.
            if (serverStatus.equals("success")) {
                showEpisodes(episodeModel, seriesId, seriesName, seriesImage);
            } else {
                // something went wrong with our API so show snackbar on error to notify the user
                if(getActivity() != null) {
                    // The helper is only constructed here; its constructor shows the snackbar.
                    new SnackbarHelper(
                            getActivity().findViewById(R.id.my_toolbar),
                            serverResult, getActivity());
                }
            }
        };

        /* Fetch task downloads the episodes of the series */
        // The download runs in the background. The callback runs on the main thread, so it may
        // touch refreshLayout and gridView directly.
        new EpisodeFetchTask(getContext(), callback).execute(url);
    }

    /**
     * Charges the details of the loaded series
     */
    private void loadSeries() {

        // Without arguments nothing loads and the series fields stay null, including the id used
        // by the favourite menu.
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The id is appended to the query string exactly as given.
            this.seriesId = bundle.getString("id");
            this.seriesImage = bundle.getString("img");
            this.seriesName = bundle.getString("name");

            // server url to get latest episodes for this series
            String url = "https://series.example/api/get_series.php?i=" + this.seriesId;

            // display the series name in actionbar
            HomeActivity.getInstance().setActionBarTitle(this.seriesName);

            // loads all episodes
            loadEpisodes(url, this.seriesId, this.seriesName, this.seriesImage);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The favourite toggle must be the first item of this menu, because getItem(0) sets its
        // icon below.
        inflater.inflate(R.menu.episodes_actionbarmenu, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // checks if this series is added our Favourites
        if (this.favouritesStore.isFavourite(seriesId)) {

            // change the layout to added state
            menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_heart));
        } else {

            // change the layout to remove state
            menu.getItem(0).setIcon(getResources().getDrawable(R.drawable.ic_heart_outline_white_24dp));
        }
    }

    /**
     * gridView and refreshLayout must be assigned before loadSeries runs, because the fetch
     * callback uses both.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_episodes, container,
                false);

        // showing actionbar for this fragment
        setHasOptionsMenu(true);

        this.connectionChecker = new ConnectionChecker(getContext());

        // creates a model to access the table and deal with it
        this.favouritesStore = new SeriesDbHelper(getContext());

        // load grid view of episodes
        this.gridView = view.findViewById(R.id.episodes_grid_view);

        // refresh view for gridview
        this.refreshLayout = view.findViewById(R.id.swipeContainer);
        // Pull-to-refresh reloads only when online. Offline, it stops the spinner at once and
        // shows the no-internet message.
        this.refreshLayout.setOnRefreshListener(() -> {
            // checks if user has active connection
            if (this.connectionChecker.isConnected()) {
                // load the series again
                loadSeries();
            } else {
                // reset the refresh view
                refreshLayout.setRefreshing(false);
                // we don't have internet
                // display a snackbar to notify the user
                if(getActivity() != null) {
                    new SnackbarHelper(
                            getActivity().findViewById(R.id.my_toolbar),
                            getResources().getString(R.string.message_no_internet),
                            getActivity());
                }
            }
        });
        // Sets the colors of the refreshing object
        this.refreshLayout.setColorSchemeResources(
                android.R.color.holo_green_light,
                android.R.color.holo_blue_bright,
                android.R.color.holo_blue_light, android.R.color.holo_blue_dark);

        // Loades the series data
        loadSeries();

        // If we should show an advert
        AdsManager.showInterstitial(getContext());

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Toggles the favourite. If stored, it is removed. Otherwise it is added and an analytics
     * event is logged. The icon always follows the new state. Returns true for every item, so no
     * other handler sees a selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // favourite the selected series
        if (item.getItemId() == R.id.action_favourite) {

            // Checks whether this series is added to our Favourites
            if (this.favouritesStore.isFavourite(seriesId)) {

                // removes this series from our Favourites
                this.favouritesStore.removeFavourite(seriesId);

                // change the layout to remove state
                item.setIcon(getResources().getDrawable(R.drawable.ic_heart_outline_white_24dp));
            } else {
                // adds this series to our Favourites
                this.favouritesStore.addFavourite(seriesId, seriesName, seriesImage);

                // logs the favourite event
                AnalyticsHelper.logEvent(getContext(), "FAVOURITE_SERIES", seriesId, seriesName);

                // change the layout to added state
                item.setIcon(getResources().getDrawable(R.drawable.ic_heart));
            }
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Confirms data changes if any
        if (this.adapter != null) {
            // Redraws the grid on return, in case the shown episode data changed while paused.
            this.adapter.notifyDataSetChanged();
        }
    }
}
