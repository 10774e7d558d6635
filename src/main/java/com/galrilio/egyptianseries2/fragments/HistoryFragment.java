/*
 * Shows the viewing history from SeriesDbHelper in a grid, rebuilt from the database on every
 * resume so that entries added meanwhile appear. An interstitial ad is requested once, when the
 * view is created. loadHistory walks the stored list from its last element backwards, so the last
 * rows become the first tiles.
 */
package com.galrilio.egyptianseries2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.ads.AdsManager;
import com.galrilio.egyptianseries2.activities.HomeActivity;
import com.galrilio.egyptianseries2.adapters.HistoryAdapter;
import com.galrilio.egyptianseries2.library.SeriesDbHelper;
import com.galrilio.egyptianseries2.models.data.HistoryModel;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryFragment extends Fragment {

    private GridView gridView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        gridView = view.findViewById(R.id.history_grid_view);
        AdsManager.showInterstitial(getContext());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getContext() != null)
            HomeActivity.getInstance().setActionBarTitle(getContext().getResources().getString(R.string.history));
        loadHistory();
    }

    private void loadHistory()
    {
        // When detached, it returns early and leaves the grid's previous adapter in place.
        if(getContext()==null || getActivity()==null)
            return;

        HistoryAdapter historyAdapter=new HistoryAdapter(getContext());
        ArrayList<HashMap<String,String>> historyList=new SeriesDbHelper(getContext()).getHistory();
        // Show at most the 50 newest entries, newest first
        int from=historyList.size()>=50?historyList.size()-50:0;
        if(historyList.size()>0)
        {
            // With 120 rows, from is 70 and the loop adds indices 119 down to 70, giving 50 tiles;
            // with 30 rows, from is 0 and all 30 are added, last row first.
            for(int index=historyList.size()-1;index>=from;index--)
            {
                historyAdapter.addHistory(new HistoryModel(historyList.get(index).get("series_id"), historyList.get(index).get("series_name"), historyList.get(index).get("series_img"), historyList.get(index).get("episode_name"), historyList.get(index).get("episode_youtube")));
            }
        }

        // A fresh adapter replaces the old one, so repeated resumes do not duplicate entries.
        gridView.setAdapter(historyAdapter);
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
