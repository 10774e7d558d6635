/*
 * Shows a grid of series fetched from the URL in its "url" argument, with pull-to-refresh and a
 * search box that suggests series names. ChannelsFetchTask downloads the data, and whatever the
 * outcome, showSavedSeries then rebuilds the grid from the series JSON read from AppPrefs. The
 * series and titles lists are filled in parallel and share indices, and the suggestion adapter
 * reads titles directly. Choosing a suggestion opens EpisodesFragment for that series on the back
 * stack.
 */
package com.galrilio.egyptianseries2.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.ads.AdsManager;
import com.galrilio.egyptianseries2.activities.HomeActivity;
import com.galrilio.egyptianseries2.adapters.SeriesLogAdapter;
import com.galrilio.egyptianseries2.tasks.ChannelsFetchTask;
import com.galrilio.egyptianseries2.library.AppPrefs;
import com.galrilio.egyptianseries2.library.ConnectionChecker;
import com.galrilio.egyptianseries2.library.SnackbarHelper;
import com.galrilio.egyptianseries2.models.data.SeriesModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class SeriesFragment extends Fragment
{

    /**
     * Suggestion adapter backed by the titles list itself, so refilling titles changes what it
     * shows once notifyDataSetChanged is called.
     */
    private ArrayAdapter<String> adapter;

    private GridView gridView;

    private ConnectionChecker connectivity;

    /**
     * Kept index-aligned: entry i of titles is the name of entry i of series.
     */
    private List<SeriesModel> series=null;
    private List<String> titles=null;

    private SwipeRefreshLayout swipeContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_series, container, false);
        this.setHasOptionsMenu(true);
        connectivity=new ConnectionChecker(getContext());
        gridView =  view.findViewById(R.id.grid_view);
        series=new ArrayList<>();
        titles=new ArrayList<>();
        // Gives showSavedSeries an adapter to notify before onCreateOptionsMenu replaces it with a
        // new one over the same titles list.
        if(getContext()!=null)
          adapter= new ArrayAdapter<>(getContext(),  android.R.layout.simple_dropdown_item_1line, titles);
        swipeContainer = view.findViewById(R.id.swipeContainer);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(() -> {
            // Without a connection, the spinner stops at once and a no-internet snackbar is
            // anchored to the activity toolbar instead of a refetch.
            if (connectivity.isConnected())
                loadFromArguments();
            else {
                swipeContainer.setRefreshing(false);
                if (getActivity() != null)
                    new SnackbarHelper(getActivity().findViewById(R.id.my_toolbar), getResources().getString(R.string.message_no_internet), getActivity());
            }

        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_green_light,
                android.R.color.holo_blue_bright,
                android.R.color.holo_blue_light,
                android.R.color.holo_blue_dark);

        // Without arguments nothing is fetched, and the grid stays empty.
        loadFromArguments();
        AdsManager.showInterstitial(getContext());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getContext() != null)
            HomeActivity.getInstance().setActionBarTitle(getContext().getResources().getString(R.string.series));
    }

    private void loadFromArguments()
    {
        Bundle args=getArguments();
        if(args!=null)
        {
            fetchSeries(args.getString("url"));
        }
    }

    private void fetchSeries(String url)
    {

        // The spinner is turned on here and turned off in the callback for both outcomes.
        swipeContainer.setRefreshing(true);
        new ChannelsFetchTask(getContext(), (result, text) -> {

            swipeContainer.setRefreshing(false);
            if(!result.equals("success"))
            {
                if(getActivity() != null)
                    new SnackbarHelper(getActivity().findViewById(R.id.my_toolbar), text, getActivity());
            }

            // Runs after failures too, so the grid still shows whatever series JSON AppPrefs
            // holds.
            showSavedSeries();
        }).execute(url);
    }


    private void showSavedSeries()
    {
        if(getContext()==null || getActivity()==null)
            return;

        SeriesLogAdapter seriesLogAdapter=new SeriesLogAdapter(getContext());
        // Both lists are cleared before refilling, so a refresh replaces entries rather than
        // appending them.
        titles.clear();
        series.clear();

        try
        {
            Gson gson=new Gson();
            // Each array element is turned back into a string and mapped onto SeriesModel by Gson;
            // invalid JSON throws, is swallowed, and leaves the grid's adapter unchanged with the
            // lists holding only the entries parsed so far.
            JSONArray arrSeries = new JSONArray(AppPrefs.getSeries(getContext()));

            for (int i = 0; i < arrSeries.length(); i++) {
                SeriesModel seriesModel = gson.fromJson(arrSeries.getJSONObject(i).toString(),  SeriesModel.class);
                series.add(seriesModel);
                seriesLogAdapter.addSeries(seriesModel);
                titles.add(seriesModel.getSeriesName());
            }

            gridView.setAdapter(seriesLogAdapter);
            adapter.notifyDataSetChanged();

        }
        catch (Exception e)
        {
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (getActivity() != null)
          getActivity().getMenuInflater().inflate(R.menu.series_actionbarmenu, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) item.getActionView();
        // search_src_text is the text field inside the support SearchView; styling it and giving
        // it the adapter turns the search box into an autocomplete over series names.
        SearchView.SearchAutoComplete theTextArea = searchView.findViewById(R.id.search_src_text);
        theTextArea.setBackground(getResources().getDrawable(R.drawable.background_toolbar));
        theTextArea.setTextColor(Color.WHITE);
        theTextArea.setDropDownBackgroundResource(android.R.color.holo_blue_light);

        if(getContext()!=null)
            adapter= new ArrayAdapter<>(getContext(),  android.R.layout.simple_dropdown_item_1line, titles);
        theTextArea.setAdapter(adapter);
        theTextArea.setOnFocusChangeListener(new SearchFocusListener(this, theTextArea));
        theTextArea.setOnItemClickListener((adapterView, view, position, id) -> {
            // The chosen title is mapped back to its series by titles.indexOf, so with duplicate
            // names the first matching series is opened.
            String title = (String) adapterView.getItemAtPosition(position);
            theTextArea.setText(title);
            openSeries(series.get(titles.indexOf(title)).getSeriesId(), series.get(titles.indexOf(title)).getSeriesImage(), series.get(titles.indexOf(title)).getSeriesName());
        });

        searchView.setOnQueryTextListener(new SearchQueryListener(this));

    }


    private void openSeries(String seriesId, String seriesImg, String seriesName)
    {

        Fragment fragment = new EpisodesFragment();
        Bundle args = new Bundle();//create bundle instance
        args.putString("id", seriesId);
        args.putString("img", seriesImg);
        args.putString("name", seriesName);

        fragment.setArguments(args);
        if(getActivity()!=null)
        {
            FragmentTransaction transaction =  getActivity().getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.flContent,fragment);
            // The transaction is added to the back stack, so back returns from the episodes screen
            // to this list.
            transaction.addToBackStack("2");
            transaction.commit();
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returning true reports any item routed here as handled without acting on it.
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
