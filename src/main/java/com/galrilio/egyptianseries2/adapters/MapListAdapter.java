/*
 * Shows the entries of a String-to-String map as rows. Each row is titled with its key and has an
 * image that is visible only when the entry's value equals the language read from AppPrefs at
 * construction. Positions follow the map's key iteration order, copied into a fresh list on every
 * getItem and getView call. getItem returns the value for a position, while the row shows its key.
 */
package com.galrilio.egyptianseries2.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.library.AppPrefs;

import java.util.ArrayList;
import java.util.HashMap;

public class MapListAdapter extends ArrayAdapter {
    @SuppressLint("StaticFieldLeak")
    private static Context appContext;

    private final LayoutInflater inflater;
    private final int layoutResId;
    private final HashMap<String, String> items;
    /**
     * Read once in the constructor, so a later language change is not seen by this instance.
     */
    private String selectedLanguage;

    public MapListAdapter(Context appContext, int layoutResId, HashMap<String, String> items) {
        super(appContext, layoutResId);

        MapListAdapter.appContext = appContext;
        this.items = items;
        selectedLanguage = AppPrefs.getLanguage(appContext);
        this.layoutResId = layoutResId;
        inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Copying the keys costs one pass over the map per call; position order matches getView
        // only while the map is not modified.
        ArrayList<String> keys = new ArrayList<>(items.keySet());
        return items.get(keys.get(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MapItemHolder itemHolder;

        if (convertView == null) {
            itemHolder = new MapItemHolder();

            convertView = inflater.inflate(layoutResId, null);
            itemHolder.titleView = convertView.findViewById(R.id.title_textView);
            itemHolder.imageView = convertView.findViewById(R.id.imageView);

            convertView.setTag(itemHolder);
        } else {
            // View is being recycled, retrieve the viewHolder object from tag
            itemHolder = (MapItemHolder) convertView.getTag();
        }

        ArrayList<String> keys = new ArrayList<>(items.keySet());
        String key = keys.get(position);

        /* Assign values, on fresh and recycled rows alike */
        itemHolder.titleView.setText(key);

        // Every map value must be non-null, or equals throws. Only the row whose value equals
        // selectedLanguage keeps its image visible.
        if (!items.get(key).equals(selectedLanguage)) {
            // INVISIBLE still reserves the image's space in the row.
            itemHolder.imageView.setVisibility(View.INVISIBLE);
        } else {
            itemHolder.imageView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    private class MapItemHolder {
        private TextView titleView;
        private ImageView imageView;
    }
}
