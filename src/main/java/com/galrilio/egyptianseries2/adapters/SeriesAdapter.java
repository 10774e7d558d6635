/*
 * Lists SeriesModel items appended through addSeries, each in an item_series row with a title and
 * an image. getView inflates a row only when none is recycled and stores its views in a holder
 * kept as the view's tag. It then sets the title and image from the series at that position,
 * clearing either one when it is blank. A tap opens the episodes screen with the series id, image
 * and name.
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
import com.galrilio.egyptianseries2.library.StringUtils;
import com.galrilio.egyptianseries2.library.Navigator;
import com.galrilio.egyptianseries2.models.data.SeriesModel;

import java.util.ArrayList;
import java.util.TreeSet;

public class SeriesAdapter extends BaseAdapter {
    private ArrayList<SeriesModel> series = new ArrayList<>();
    /**
     * Positions listed here report view type 1; nothing in this class adds to it, so every row is
     * type 0.
     */
    private TreeSet<Integer> headerPositions = new TreeSet<>();
    private LayoutInflater inflater;
    private Context context;

    public SeriesAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    /**
     * Appends only, so existing items keep their positions and position-based ids; each call
     * refreshes the whole list.
     */
    public void addSeries(SeriesModel item) {
        series.add(item);
        // declare dataset changed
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
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return headerPositions.contains(position) ? 1 : 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SeriesModel seriesItem = series.get(position);
        int type = getItemViewType(position);

        SeriesViewHolder viewHolder;

        // Only a freshly inflated view needs its views looked up; a recycled one brings its holder
        // in the tag.
        if (convertView == null) {
            viewHolder = new SeriesViewHolder();

            switch (type) {
                case 0:
                    convertView = inflater.inflate(R.layout.item_series, null);
                    viewHolder.titleView = convertView.findViewById(R.id.textView);
                    viewHolder.imageView = convertView.findViewById(R.id.imageView);

                    break;
            }

            if (convertView != null) {
                convertView.setTag(viewHolder);
            }
        } else {
            // Continue to reuse ViewHolder
            viewHolder = (SeriesViewHolder) convertView.getTag();
        }

        // Assign values
        if (type == 0) {
            // A blank name or image clears what a recycled row showed.
            if (!StringUtils.isBlank(seriesItem.getSeriesName())) {
                viewHolder.titleView.setText(seriesItem.getSeriesName());
            } else {
                viewHolder.titleView.setText(null);
            }

            if (!StringUtils.isBlank(seriesItem.getSeriesImage())) {

                Glide.with(context)
                        .load(seriesItem.getSeriesImage())
                        .into(viewHolder.imageView);
            } else {
                Glide.with(context).clear(viewHolder.imageView);
            }

            // Replaced on every bind, so the tap opens the series now at this position.
            convertView.setOnClickListener(v -> Navigator.openEpisodesFragment(context, seriesItem.getSeriesId(), seriesItem.getSeriesImage(), seriesItem.getSeriesName()));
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

    private class SeriesViewHolder {
        private TextView titleView;
        private ImageView imageView;
    }
}
