/*
 * On each launch, decides whether to ask the user for a rating, counting launches and storing the
 * first-launch time in the EgyptianSeries2 preferences. When a prompt is due it shows
 * RateAppDialog and hands it the same preferences editor, so the rate button can store
 * dontshowagain; that flag stops all later checks. While the dialog is built it sets
 * AppPrefs.setRateDialog to true, and it sets it back to false on cancel or dismiss.
 */
package com.galrilio.egyptianseries2.library;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.galrilio.egyptianseries2.R;

public class RateAppHelper {

    public static class RateAppDialog extends DialogFragment {

        /**
         * These fields are static, so every new instance overwrites the context and editor of the
         * previous one.
         */
        @SuppressLint("StaticFieldLeak")
        static Context appContext;
        static SharedPreferences.Editor prefsEditor;

        public static RateAppDialog newInstance(int title, Context context, SharedPreferences.Editor editor) {
            RateAppDialog.appContext = context;
            RateAppDialog.prefsEditor = editor;
            RateAppDialog frag = new RateAppDialog();
            Bundle args = new Bundle();
            args.putInt("title", title);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            AppPrefs.setRateDialog(appContext,false);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Clears the flag on any dismissal, including those triggered by both buttons.
            AppPrefs.setRateDialog(appContext,false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            setRetainInstance(true);
            // The fragment is retained across configuration changes, and onDestroyView relies on
            // that.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(R.layout.dialog_rate_app, null);

            Button rateButton = view.findViewById(R.id.rate_button);
            Button noThanksButton = view.findViewById(R.id.No_thank_button);

            // Add action buttons
            rateButton.setOnClickListener(v -> {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.galrilio.egyptianseries2"));
                // Opens the app's store page through appContext, the context given to newInstance.
                appContext.startActivity(intent);
                // The commit happens right away, so the flag is stored even though
                // showRateDialogIfNeeded has already called apply on this editor.
                if (prefsEditor != null) {
                    prefsEditor.putBoolean("dontshowagain", true);
                    prefsEditor.commit();
                }
                getDialog().dismiss();
            });

            // No thanks only dismisses, so the launch counter keeps running and the dialog can
            // return on a later third launch.
            noThanksButton.setOnClickListener(v -> getDialog().dismiss());

            AppPrefs.setRateDialog(appContext,true);

            builder.setCancelable(true);
            builder.setView(view);

            return builder.create();
        }

        @Override
        public void onDestroyView() {
            Dialog dialog = getDialog();
            // For a retained fragment, clearing the dismiss message stops the view's destruction
            // during a configuration change from dismissing the dialog.
            if (dialog != null && getRetainInstance())
                dialog.setDismissMessage(null);
            super.onDestroyView();
        }
    }

    public static void showRateDialogIfNeeded(Context mContext,Activity activity) {
        // Get shared preferences from the Android OS
        SharedPreferences prefs = mContext.getSharedPreferences("EgyptianSeries2", Context.MODE_PRIVATE);
        // Once the user has rated, nothing is counted or shown again.
        if (prefs.getBoolean("dontshowagain", false))
            return;

        // Get a shared editor
        SharedPreferences.Editor editor = prefs.edit();
        // Increment launch counter
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A value of 0 means no first launch is stored, so this launch's time becomes the first
        // launch.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);

        }

        // Wait at least 3 days before opening
        if ((launch_count % 3 == 0) && (System.currentTimeMillis() >= date_firstLaunch + (3 * 24 * 60 * 60 * 1000))) {
                // The prompt is due only on every third launch once three days (259,200,000 ms)
                // have passed since the first launch. For example, if launches 1 to 3 happen on
                // day one, launch 3 is skipped, and launch 6 shows the dialog if it comes after
                // day three.
                RateAppDialog dialogFragment = RateAppDialog.newInstance(1,mContext,editor);
                dialogFragment.show(activity.getFragmentManager(), "dialog");
        }

        // Apply the edits!
        editor.apply();
    }
}
