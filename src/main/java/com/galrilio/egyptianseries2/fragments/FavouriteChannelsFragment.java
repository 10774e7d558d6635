package com.galrilio.egyptianseries2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.ads.AdsManager;
import com.galrilio.egyptianseries2.activities.HomeActivity;
import com.galrilio.egyptianseries2.adapters.LiveAdapter;
import com.galrilio.egyptianseries2.library.WindowBackgroundHelper;
import com.galrilio.egyptianseries2.library.FavouriteChannelDbHelper;
import com.galrilio.egyptianseries2.models.data.LiveModel;
import com.galrilio.egyptianseries2.models.event.RefreshFavouriteLive;
import com.galrilio.egyptianseries2.services.NetworkService;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * Grid of favourite channels read from the local database. It reloads whenever updated channel
 * details arrive from the backend.
 */
public class FavouriteChannelsFragment extends Fragment {

    // instance is used to do live update when this fragment is still running
    private static FavouriteChannelsFragment instance = null;
    private LiveAdapter channelsAdapter;
    private FavouriteChannelDbHelper liveStore;
    private boolean firstResume = true;

    /**
     * Non-null only between onResume and onPause, so callers must check for null.
     */
    public static FavouriteChannelsFragment getInstance() {
        return instance;
    }

    /**
     * Sends the ids of the given channels to the backend through NetworkService. The ids travel as
     * the list's toString: ids 3 and 7 give "[3, 7]", and an empty list gives "[]".
     */
    private void syncWithService(ArrayList<LiveModel> livesCurrentList) {

        ArrayList<Object> livesIds = new ArrayList<>();
        for(int i = 0; i < livesCurrentList.size(); i++) {

            livesIds.add(livesCurrentList.get(i).getIdLive());
        }

        // start service that sends request to backend
        NetworkService.startGetLiveById(getContext(), livesIds.toString());
    }

    /**
     * Reloads the favourite channels on a background thread and refreshes the grid
     */
    public void refreshList()
    {
        Timber.d("Lana_test: updateListView:");
        // The database read runs off the main thread. The adapter is refreshed on the UI thread.
        new Thread(() -> {
            // The fragment may detach before the thread starts. In that case nothing is reloaded.
            // The activity is taken once, so a detach during the read does not lose it.
            FragmentActivity activity = getActivity();
            if (getContext() != null && activity != null) {
                // Get all FAVOURITE titles from the database
                ArrayList<LiveModel> items = liveStore.getFavouriteChannels();

                activity.runOnUiThread(() -> {
                    //This method is called on the UI thread.
                    // refresh the adapter with new items after modification
                    channelsAdapter.replaceItems(items);
                    channelsAdapter.notifyDataSetChanged();
                });
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_favourite_channels, container, false);

        // If we should show an advert
        AdsManager.showInterstitial(getContext());

        // Without a context only the bare layout is returned, and channelsAdapter and liveStore
        // stay unset.
        if (getContext() == null)
            return view;

        // Loads a grid view of lives in my channels
        GridView gridView = view.findViewById(R.id.grid_view);

        // create new LiveAdapter
        channelsAdapter = new LiveAdapter(getContext(), R.layout.item_favourite);

        // creates a model to access the table and deal with it
        liveStore = new FavouriteChannelDbHelper(getContext());

        // Get all FAVOURITE titles from the database and refresh the adapter with new items after modification
        ArrayList<LiveModel> livesCurrentList = liveStore.getFavouriteChannels();
        // The list is loaded and shown first, then the backend is asked for fresh details of the
        // same channels.
        channelsAdapter.replaceItems(livesCurrentList);
        gridView.setAdapter(channelsAdapter);


        // sends GetLiveById request to backend
        syncWithService(livesCurrentList);

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Called when the favourite lives have been updated.
     * @param event the update event
     */
    @Subscribe
    public void onMessageEvent(RefreshFavouriteLive event) {
        // Events can arrive while no activity is attached; they are ignored then.
        if(getActivity()!=null) {
            Timber.d("Lana_test: RefreshFavouriteLive:");
            refreshList();
        }
    }

    @Override
    public void onPause() {
        // Cleared before pausing so getInstance returns null while this fragment is not in front.
        instance = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if(getContext()!= null) {

            instance = this;
            HomeActivity.getInstance()
                    .setActionBarTitle(getContext().getResources()
                            .getString(R.string.favourites_channels));

            // Applies the new theme if any
            WindowBackgroundHelper.applyBackground(getActivity(), getActivity().getWindow());
            // The first resume follows onCreateView, which has just loaded the list, so only that
            // one reload is skipped. Every later resume reloads.
            if (firstResume) {
                firstResume = false;
                return;
            }

            // reload the list on every later resume
            refreshList();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
