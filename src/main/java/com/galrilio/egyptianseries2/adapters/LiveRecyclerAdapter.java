/*
 * Shows LiveModel items in a RecyclerView with item_live_small rows, and marks the row whose live
 * id matches the selection saved in AppPrefs. selectedId is read at construction and again after
 * each tap. bind sets every row's selected state from that id, so recycled rows show the right
 * state. A tap calls the listener, reads the saved selection again, clears the selected state on
 * every root layout bound so far, and then selects the tapped row.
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
import com.galrilio.egyptianseries2.library.AppPrefs;
import com.galrilio.egyptianseries2.library.StringUtils;
import com.galrilio.egyptianseries2.models.data.LiveModel;

import java.util.ArrayList;
import java.util.List;

public class LiveRecyclerAdapter extends RecyclerView.Adapter<LiveRecyclerAdapter.LiveItemHolder> {
    private ArrayList<LiveModel> models;
    private Context context;
    private List<LinearLayout> boundLayouts = new ArrayList<>();
    private final LiveClickListener listener;
    /**
     * A null or unmatched value leaves every row unselected; bind calls equals on the model's id,
     * so each model's live id must be non-null.
     */
    private String selectedId;

    public LiveRecyclerAdapter(Context context, ArrayList<LiveModel> models, LiveClickListener listener) {
        this.context = context;
        this.models = models;
        this.listener = listener;

        selectedId = AppPrefs.getSelectedLive(context);
    }

    /**
     * Clears and refills the caller's list in place without notifying observers, so the
     * RecyclerView must be told of the change elsewhere.
     */
    public void replaceItems(ArrayList<LiveModel> items) {
        models.clear();
        models.addAll(items);
    }

    public class LiveItemHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView seriesTextView;
        LinearLayout rootLayout;

        public LiveItemHolder(View itemView) {
            super(itemView);

            rootLayout = itemView.findViewById(R.id.root_layout);
            seriesTextView = itemView.findViewById(R.id.series_textView);
            imageView = itemView.findViewById(R.id.imageView);
        }

        void bind(LiveModel model, LiveClickListener listener) {
            if (model.getIdLive().equals(selectedId)) {
                rootLayout.setSelected(true);
            } else {
                rootLayout.setSelected(false);
            }

            seriesTextView.setText(model.getName());

            // In case you don't have images
            if (!StringUtils.isBlank(model.getImgUrl())) {

                Glide.with(context)
                        .load(model.getImgUrl())
                        .into(imageView);
            } else {
                Glide.with(context).clear(imageView);
            }

            itemView.setOnClickListener(view -> {
                listener.onItemClick(model);

                // Select new one
                selectedId = AppPrefs.getSelectedLive(context);

                // Clear every bound selection
                for (LinearLayout layout : boundLayouts) {
                    layout.setSelected(false);
                }

                rootLayout.setSelected(true);
            });
        }
    }

    @Override
    public LiveItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live_small, parent, false);

        return new LiveItemHolder(itemView);
    }

    @Override
    public void onBindViewHolder(LiveItemHolder holder, int position) {
        // contains is a linear scan; the list grows by at most one entry per new holder.
        if (!boundLayouts.contains(holder.rootLayout)) {
            boundLayouts.add(holder.rootLayout);
        }

        holder.bind(models.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    public interface LiveClickListener {
        void onItemClick(LiveModel model);
    }
}
