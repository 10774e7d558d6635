/*
 * Lists SeriesModel items appended through addSeries, each in an item_series row with a title and
 * an image. getView inflates a row only when none is recycled and keeps its views in a holder
 * stored as the view's tag. It then sets the title from the series name and loads the image when
 * its URL is not blank. A tap opens the episodes screen for the series and then logs the selection
 * under LOG_SERIES with the series name.
 */
package com.galrilio.egyptianseries2.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.library.AnalyticsHelper;
import com.galrilio.egyptianseries2.library.StringUtils;
import com.galrilio.egyptianseries2.library.Navigator;
import com.galrilio.egyptianseries2.models.data.SeriesModel;

import java.util.ArrayList;
import java.util.TreeSet;

public class SeriesLogAdapter extends BaseAdapter {
    private ArrayList<SeriesModel> series = new ArrayList<>();
    /**
     * Positions listed here report view type 1; nothing in this class adds to it, so every row is
     * type 0.
     */
    private TreeSet<Integer> headerPositions = new TreeSet<>();
    private LayoutInflater inflater;
    private Context context;

    public SeriesLogAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    /**
     * Appends only, so existing items keep their positions; each call refreshes the whole list.
     */
    public void addSeries(SeriesModel series) {
        this.series.add(series);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return series.size();
    }

    @Override
    public SeriesModel getItem(int position) {
        return series.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, which stay stable because items are only appended.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return headerPositions.contains(position) ? 1 : 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SeriesModel seriesModel = series.get(position);
        int type = getItemViewType(position);

        SeriesLogViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new SeriesLogViewHolder();

            switch (type) {
                case 0:
                    convertView = inflater.inflate(R.layout.item_series, null);
                    viewHolder.textView = convertView.findViewById(R.id.textView);
                    viewHolder.imageView = convertView.findViewById(R.id.imageView);

                    break;
            }

            if (convertView != null) {
                // Cache the viewHolder object inside the fresh view
                convertView.setTag(viewHolder);
            }
        } else {
            // View is being recycled, retrieve the viewHolder object from tag
            viewHolder = (SeriesLogViewHolder) convertView.getTag();
        }

        /* Assign values */
        if (type == 0) {
            viewHolder.textView.setText(seriesModel.getSeriesName());

            if (!StringUtils.isBlank(seriesModel.getSeriesImage())) {

                Glide.with(context)
                        .load(seriesModel.getSeriesImage())
                        .into(viewHolder.imageView);
            }

            // Navigation runs first, and the analytics entry then records the series name rather
            // than its id.
            convertView.setOnClickListener(view -> {
                Navigator.openEpisodesFragment(context, seriesModel.getSeriesId(), seriesModel.getSeriesImage(), seriesModel.getSeriesName());
                AnalyticsHelper.logContentSelected(context, "LOG_SERIES", seriesModel.getSeriesName());
            });
        }

        if (convertView != null) {
            convertView.setTag(viewHolder);
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Must exceed the largest type getItemViewType can return, which is 1.
        return 2;
    }

    private class SeriesLogViewHolder {
        private TextView textView;
        private ImageView imageView;
    }
}
