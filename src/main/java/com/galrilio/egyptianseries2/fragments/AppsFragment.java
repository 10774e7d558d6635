/*
 * Shows a three-column grid of apps that OurAppsTask loads in the background. The progress bar is
 * shown before the task starts and hidden on both callback outcomes. On success the response text
 * is parsed by AppModel.parseList and bound to the grid; otherwise the text is shown as a
 * snackbar. Tapping an app opens its URL with a view intent.
 */
package com.galrilio.egyptianseries2.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.Fragment;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.adapters.AppRecyclerAdapter;
import com.galrilio.egyptianseries2.tasks.OurAppsTask;
import com.galrilio.egyptianseries2.library.SnackbarHelper;
import com.galrilio.egyptianseries2.models.data.AppModel;

import java.util.ArrayList;

public class AppsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_our_apps, container, false);

        fetchApps(view);

        return view;
    }

    private void fetchApps(View view) {
        ContentLoadingProgressBar pb = view.findViewById(R.id.progress_bar);
        pb.show();

        OurAppsTask task = new OurAppsTask(getContext(), (result, text) -> {
            // Only the exact result string "success" counts as success; for any other value, text
            // is treated as a message to display rather than as data to parse.
            if (result.equals("success")) {
                pb.hide();
                ArrayList<AppModel> list = AppModel.parseList(text);
                showApps(view, list);
            } else {
                new SnackbarHelper(view, text, getActivity());
                pb.hide();
            }
        });
        task.execute();
    }

    private void showApps(View view, ArrayList<AppModel> apps) {
        RecyclerView recyclerView = view.findViewById(R.id.recycleview);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(new AppRecyclerAdapter(getContext(), apps, model -> {
            Uri uri = Uri.parse(model.getUrl());
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        }));
    }
}
