/*
 * Handles a long press on a live row by showing the options for the model it was built with, using
 * the adapter's context.
 */
package com.galrilio.egyptianseries2.adapters;

import android.view.View;

import com.galrilio.egyptianseries2.helpers.AppSetup;
import com.galrilio.egyptianseries2.models.data.LiveModel;

class LiveLongClickListener implements View.OnLongClickListener {
    final LiveModel model;
    final LiveAdapter adapter;

    LiveLongClickListener(LiveAdapter adapter, LiveModel model) {
        this.adapter = adapter;
        this.model = model;
    }

    @Override
    public boolean onLongClick(View v) {
        AppSetup.showLiveOptions(adapter.context, model, null);
        // Returning true marks the long press as handled.
        return true;
    }
}
