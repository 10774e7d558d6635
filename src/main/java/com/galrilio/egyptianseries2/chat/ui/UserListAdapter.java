/*
 * Fills list rows with a user's name and avatar from a list of UserModel entries, reusing recycled
 * rows through a holder kept in the view tag. The avatar is loaded remotely with Glide when the
 * user has one, with the user's default drawable as placeholder, and is set directly from that
 * drawable otherwise.
 */
package com.galrilio.egyptianseries2.chat.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.chat.model.UserModel;
import com.galrilio.egyptianseries2.xmpp.AppUtils;

import java.util.List;

public class UserListAdapter extends ArrayAdapter {

    private Context context;
    private final List<UserModel> users;
    private final int layoutResId;
    private final LayoutInflater inflater;

    /**
     * textViewResourceId is used as the whole row layout that getView inflates, and objects is
     * shared with the base adapter, which sizes the list from it.
     */
    public UserListAdapter(Context context, int textViewResourceId,
            List<UserModel> objects) {
        super(context, textViewResourceId, objects);

        this.context = context;
        this.users = objects;
        this.layoutResId = textViewResourceId;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();
            // With a null parent, the root view's layout attributes from XML are not applied.
            convertView = inflater.inflate(layoutResId, null);
            viewHolder.title = convertView
                    .findViewById(R.id.title_textView);
            viewHolder.avatar = convertView
                    .findViewById(R.id.imageView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (users.get(position).getName() != null) {
            viewHolder.title.setText(users.get(position).getName());
        } else {
            // Clearing the text stops a recycled row from showing the previous user's name.
            viewHolder.title.setText(null);
        }

        // load the remote avatar if there is one, otherwise show the default
        if (!AppUtils.isEmpty(users.get(position).getAvatar())) {
            Glide
                    .with(context)
                    .load(users.get(position).getAvatar())
                    .placeholder(users.get(position)
                            .getDefaultAvatarRes()).into(viewHolder.avatar);

        } else {
            // No Glide request is made here; the default drawable is set directly.
            viewHolder.avatar.setImageResource(users.get(position)
                    .getDefaultAvatarRes());
        }

        return convertView;
    }

    /**
     * Caches the two child views so a recycled row skips findViewById.
     */
    private class ViewHolder {
        private TextView title;
        private ImageView avatar;
    }
}
