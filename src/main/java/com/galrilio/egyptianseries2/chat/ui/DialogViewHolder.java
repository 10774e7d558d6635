/*
 * Binds one row of the ChatKit dialog list to a DialogModel, letting the library's base holder
 * fill the standard row first and then adding two status views. One-user dialogs get a visible dot
 * styled online or offline and a mute icon, while dialogs with more users hide the dot.
 */
package com.galrilio.egyptianseries2.chat.ui;

import android.view.View;
import android.widget.ImageView;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.chat.model.DialogModel;

public class DialogViewHolder extends com.stfalcon.chatkit.dialogs.DialogsListAdapter.DialogViewHolder<DialogModel> {

    private View onlineIndicator;
    private ImageView muteIndicator;


    public DialogViewHolder(View itemView) {
        super(itemView);
        onlineIndicator = itemView.findViewById(R.id.onlineIndicator);
        muteIndicator = itemView.findViewById(R.id.muteIndicator);
    }

    @Override
    public void onBind(DialogModel dialog) {
        super.onBind(dialog);
        // group dialogs have no online state
        if (dialog.getUsers().size() > 1)
            onlineIndicator.setVisibility(View.GONE);
        else {

            onlineIndicator.setVisibility(View.VISIBLE);
            onlineIndicator.setBackgroundResource(dialog.isOnline()
                    ? R.drawable.shape_bubble_online
                    : R.drawable.shape_bubble_offline);

            // Any muted value other than the string "0" shows the icon.
            if (dialog.getMuted().equals("0"))
                muteIndicator.setVisibility(View.GONE);
            else
                muteIndicator.setVisibility(View.VISIBLE);

        }


    }

}
