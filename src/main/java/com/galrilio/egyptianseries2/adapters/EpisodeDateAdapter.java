/*
 * Lists EpisodeDateModel items in a BaseAdapter, appended one at a time through addEpisode. When
 * no view is recycled, getView inflates an item_series row and stores its title and image views in
 * a holder kept as the view's tag. It then fills the row from the episode at that position and
 * picks a background by asking the SeriesDbHelper whether the episode's YouTube URL is in history.
 * A tap saves the episode to history and then opens the show screen for its URL, so that row takes
 * the history background the next time it is bound.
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
import com.galrilio.egyptianseries2.library.SeriesDbHelper;
import com.galrilio.egyptianseries2.models.data.EpisodeDateModel;

import java.util.ArrayList;
import java.util.TreeSet;

public class EpisodeDateAdapter extends BaseAdapter {
    private ArrayList<EpisodeDateModel> episodes = new ArrayList<>();
    /**
     * Positions listed here report view type 1; nothing in this class adds to it, so every row
     * reports type 0.
     */
    private TreeSet<Integer> headerPositions = new TreeSet<>();
    private LayoutInflater inflater;
    private Context context;
    /**
     * Asked through isInHistory on every bind of a type 0 row, so each row drawn makes one history
     * check.
     */
    private SeriesDbHelper historyStore;

    public EpisodeDateAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        historyStore = new SeriesDbHelper(context);
    }

    /**
     * Appends at the end, so earlier items keep their positions and the position-based ids from
     * getItemId stay valid; every call triggers a full refresh.
     */
    public void addEpisode(EpisodeDateModel episode) {
        episodes.add(episode);
        // declare dataset changed
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return episodes.size();
    }

    @Override
    public EpisodeDateModel getItem(int position) {
        return episodes.get(position);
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
        EpisodeDateModel episode = episodes.get(position);
        int type = getItemViewType(position);

        EpisodeViewHolder viewHolder;

        // With no view to reuse, only type 0 has a layout to inflate and views to look up.
        if (convertView == null) {
            viewHolder = new EpisodeViewHolder();

            switch (type) {
                case 0:
                    convertView = inflater.inflate(R.layout.item_series, null);
                    viewHolder.titleView = convertView.findViewById(R.id.textView);
                    viewHolder.imageView = convertView.findViewById(R.id.imageView);

                    break;
            }

            if (convertView != null) {
                // Cache the viewHolder object inside the fresh view
                convertView.setTag(viewHolder);
            }
        } else {
            // View is being recycled, retrieve the viewHolder object from tag
            viewHolder = (EpisodeViewHolder) convertView.getTag();
        }

        /* Assign values */
        if (type == 0) {

            // The background is set on every bind, fresh or recycled, so a reused view never keeps
            // the previous episode's history look.
            if (historyStore.isInHistory(episode.getYoutubeUrl())) {
                convertView.setBackgroundResource(R.drawable.background_item_history);
            } else {
                convertView.setBackgroundResource(R.drawable.background_item_country);
            }

            viewHolder.titleView.setText(episode.getEpisodeName());
            // A blank image URL clears the image a recycled row showed.
            if (!StringUtils.isBlank(episode.getImageUrl())) {

                Glide.with(context)
                        .load(episode.getImageUrl())
                        .into(viewHolder.imageView);
            } else {
                Glide.with(context).clear(viewHolder.imageView);
            }

            // The listener captures this position's episode and is replaced on each bind; history
            // is written before navigation starts.
            convertView.setOnClickListener(view -> {
                new SeriesDbHelper(context).addToHistory(episode.getSeriesId(), episode.getSeriesName(), episode.getImageUrl(), episode.getEpisodeName(), episode.getYoutubeUrl());
                Navigator.openShowActivity(context, episode.getYoutubeUrl());
            });
        }

        // Re-tags the returned view with its holder, whether it was just inflated or recycled.
        if (convertView != null) {
            convertView.setTag(viewHolder);
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Must exceed every value getItemViewType returns; types 0 and 1 give a count of 2.
        return 2;
    }

    private class EpisodeViewHolder {
        private TextView titleView;
        private ImageView imageView;
    }
}
