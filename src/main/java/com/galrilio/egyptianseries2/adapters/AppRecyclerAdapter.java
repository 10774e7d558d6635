/*
 * Shows a list of AppModel items in a RecyclerView, with one inflated item_app row per item.
 * onCreateViewHolder inflates a row and keeps its root layout, title and image views in an
 * AppItemHolder. onBindViewHolder records that root layout and hands the model at the position to
 * the holder's bind. bind sets the row's title, loads or clears its image with Glide, and wires a
 * tap that passes the model to the listener. The models list is held by reference, so the row
 * count and order are whatever the caller's list holds when the RecyclerView asks.
 */
package com.galrilio.egyptianseries2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.library.StringUtils;
import com.galrilio.egyptianseries2.models.data.AppModel;

import java.util.ArrayList;
import java.util.List;

public class AppRecyclerAdapter extends RecyclerView.Adapter<AppRecyclerAdapter.AppItemHolder> {
    /**
     * Read directly by getItemCount and onBindViewHolder; this class never notifies observers, so
     * the caller must announce any change it makes to the list.
     */
    private ArrayList<AppModel> models;
    private Context context;
    private final AppClickListener listener;
    /**
     * Holds each distinct root layout that has been bound; the contains check skips repeats, so
     * its size is limited by the number of holders created.
     */
    private List<LinearLayout> boundLayouts = new ArrayList<>();

    public AppRecyclerAdapter(Context context, ArrayList<AppModel> models, AppClickListener listener) {
        this.context = context;
        this.models = models;
        this.listener = listener;
    }

    public class AppItemHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView titleView;
        LinearLayout rootLayout;

        public AppItemHolder(View itemView) {
            super(itemView);

            rootLayout = itemView.findViewById(R.id.root_layout);
            titleView = itemView.findViewById(R.id.textView);
            imageView = itemView.findViewById(R.id.imageView);
        }

        /**
         * Title, image and click listener are reset on every bind. A blank image URL clears the
         * image.
         */
        void bind(AppModel model, AppClickListener listener) {
            titleView.setText(model.getTitle());

            // In case you don't have images
            if (!StringUtils.isBlank(model.getImage())) {

                Glide.with(context)
                        .load(model.getImage())
                        .into(imageView);
            } else {
                Glide.with(context).clear(imageView);
            }

            itemView.setOnClickListener(view -> listener.onAppClick(model));
        }
    }

    @Override
    public AppItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app, parent, false);

        return new AppItemHolder(itemView);
    }

    @Override
    public void onBindViewHolder(AppItemHolder holder, int position) {
        if (!boundLayouts.contains(holder.rootLayout)) {
            boundLayouts.add(holder.rootLayout);
        }

        // models.get throws if the position is out of range, so the list must not shrink without
        // the RecyclerView being told first.
        holder.bind(models.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    public interface AppClickListener {
        void onAppClick(AppModel model);
    }
}
