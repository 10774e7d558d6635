/*
 * Shows LiveModel items in a BaseAdapter whose row layout the caller chooses through layoutId.
 * replaceItems swaps the whole list. When nothing is recycled, getView inflates the given layout
 * and fills its text and image views from the item's name and image URL. A tap opens the live
 * screen and logs the selection with the item's live id. A long press goes to a
 * LiveLongClickListener, which reads this adapter's context field to show the item's options.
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
import com.galrilio.egyptianseries2.models.data.LiveModel;

import java.util.ArrayList;
import java.util.TreeSet;

public class LiveAdapter extends BaseAdapter {
    private ArrayList<LiveModel> models = new ArrayList<>();
    /**
     * Positions listed here report view type 1; nothing in this class adds to it, so every row is
     * type 0.
     */
    private TreeSet<Integer> headerPositions = new TreeSet<>();
    private LayoutInflater inflater;
    /**
     * Package-private so that LiveLongClickListener can read it through the adapter.
     */
    Context context;
    /**
     * Any layout passed in must contain views with ids textView and imageView; otherwise
     * findViewById returns null and the later setText call throws.
     */
    private int layoutId;

    public LiveAdapter(Context context, int layoutId) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.layoutId = layoutId;
    }

    /**
     * Clears and refills the same list object without calling notifyDataSetChanged, so the rows
     * change on screen only when a refresh is triggered elsewhere.
     */
    public void replaceItems(ArrayList<LiveModel> items) {
        models.clear();
        models.addAll(items);
    }

    @Override
    public int getCount() {
        return models.size();
    }

    @Override
    public LiveModel getItem(int position) {
        return models.get(position);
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
        LiveModel liveModel = models.get(position);
        int type = getItemViewType(position);

        LiveViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new LiveViewHolder();

            switch (type) {
                case 0:
                    convertView = inflater.inflate(layoutId, null);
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
            viewHolder = (LiveViewHolder) convertView.getTag();
        }

        /* Assign values */
        if (type == 0) {
            viewHolder.textView.setText(liveModel.getName());

            if (!StringUtils.isBlank(liveModel.getImgUrl())) {

                Glide.with(context)
                        .load(liveModel.getImgUrl())
                        .into(viewHolder.imageView);
            } else {
                Glide.with(context).clear(viewHolder.imageView);
            }

            // Navigation runs before the analytics log, and both use this position's model.
            convertView.setOnClickListener(view -> {
                Navigator.openLiveActivity(context, liveModel);
                AnalyticsHelper.logContentSelected(context, "LOG_LIVE", liveModel.getIdLive());
            });
            // A new listener object is made on each bind, tied to this position's model.
            convertView.setOnLongClickListener(new LiveLongClickListener(LiveAdapter.this, liveModel));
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

    private class LiveViewHolder {
        private TextView textView;
        private ImageView imageView;
    }
}
