/*
 * Lists HistoryModel entries appended through addHistory, each in an item_history row with a
 * header, a footer and an image. getView inflates a row only when none is recycled and keeps its
 * three views in a holder stored as the view's tag. It then sets the header from the entry's name
 * and the footer from its episode name, and loads or clears the image. A tap opens the episodes
 * screen with the entry's id, image and name.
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
import com.galrilio.egyptianseries2.models.data.HistoryModel;

import java.util.ArrayList;
import java.util.TreeSet;

public class HistoryAdapter extends BaseAdapter {
    private ArrayList<HistoryModel> histories = new ArrayList<>();
    /**
     * Positions listed here report view type 1; nothing in this class adds to it, so every row is
     * type 0.
     */
    private TreeSet<Integer> headerPositions = new TreeSet<>();
    private LayoutInflater inflater;
    private Context context;

    public HistoryAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    /**
     * Appends only, so existing entries keep their positions; each call refreshes the whole list.
     */
    public void addHistory(HistoryModel historyModel) {
        histories.add(historyModel);
        // declare dataset changed
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return histories.size();
    }

    @Override
    public HistoryModel getItem(int position) {
        return histories.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, which stay stable for existing entries because entries are only ever
        // appended.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return headerPositions.contains(position) ? 1 : 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HistoryModel historyModel = histories.get(position);
        int type = getItemViewType(position);

        HistoryViewHolder viewHolder;

        // A recycled view already carries its holder in the tag from an earlier call, so
        // findViewById runs only once per inflated row.
        if (convertView == null) {
            viewHolder = new HistoryViewHolder();

            switch (type) {
                case 0:
                    convertView = inflater.inflate(R.layout.item_history, null);
                    viewHolder.headerView = convertView.findViewById(R.id.header_textView);
                    viewHolder.footerView = convertView.findViewById(R.id.footer_textView);
                    viewHolder.imageView = convertView.findViewById(R.id.imageView);

                    break;
            }

            if (convertView != null) {
                // Cache the viewHolder object inside the fresh view
                convertView.setTag(viewHolder);
            }
        } else {
            // View is being recycled, retrieve the viewHolder object from tag
            viewHolder = (HistoryViewHolder) convertView.getTag();
        }

        /* Assign values */
        if (type == 0) {
            viewHolder.headerView.setText(historyModel.getName());
            viewHolder.footerView.setText(historyModel.getEpsName());

            // A blank image URL clears the Glide target, so a recycled row does not keep the
            // previous entry's image.
            if (!StringUtils.isBlank(historyModel.getImg())) {

                Glide.with(context)
                        .load(historyModel.getImg())
                        .into(viewHolder.imageView);
            } else {
                Glide.with(context).clear(viewHolder.imageView);
            }

            // Replaced on every bind, so the tap uses the entry at this position rather than the
            // one the recycled view showed before.
            convertView.setOnClickListener(v -> Navigator.openEpisodesFragment(context, historyModel.getId(), historyModel.getImg(), historyModel.getName()));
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

    private class HistoryViewHolder {
        private TextView headerView;
        private TextView footerView;
        private ImageView imageView;
    }
}
