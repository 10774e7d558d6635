/*
 * All the work happens in the constructor: creating an instance builds a long-duration snackbar,
 * recolours its background and label from the app's colour resources, centres the label and shows
 * it at once, keeping no state.
 */
package com.galrilio.egyptianseries2.library;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galrilio.egyptianseries2.R;
import com.google.android.material.snackbar.Snackbar;

/**
 * Shows a message in a snackbar on the given view, styled like the app's exit snackbar.
 */
public class SnackbarHelper {

    public SnackbarHelper(View view, String text, Activity activity) {
        Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        sbView.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorPrimaryDark));
        // The label is looked up by the Material snackbar's own id, snackbar_text, so the colour
        // and centring reach the built-in text.
        TextView textView = sbView.findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(activity, R.color.Primary_text_white));
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        snackbar.show();
    }
}
