/*
 * Update prompt whose state is held in a static context. create(context) must run before the
 * fragment is shown, because onCreateDialog, the Update button and onDismiss all use appContext.
 * Building the dialog sets the stored update-dialog flag, and any dismissal clears it.
 */
package com.galrilio.egyptianseries2.helpers;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.library.AppPrefs;
import com.galrilio.egyptianseries2.models.data.SettingsModel;
import com.galrilio.egyptianseries2.xmpp.InstallSource;

/**
 * Asks for the update to the version in the settings. The update-dialog flag is set while it shows.
 * Update opens the store address for store installs, the direct one otherwise; a forced update
 * cannot be dismissed.
 */
public class UpdateDialog2 extends DialogFragment {

	/**
	 * Shared by every instance, so each create call replaces the context that earlier instances
	 * also read.
	 */
	@SuppressLint("StaticFieldLeak")
	static Context appContext;

	public static UpdateDialog2 create(Context context) {
		UpdateDialog2.appContext = context;
		return new UpdateDialog2();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		SettingsModel settings = AppPrefs.getSettings(appContext);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.message_update_title);
		builder.setMessage(R.string.message_update_desc);
		builder.setPositiveButton(R.string.message_update, (dialog, which) -> {
			// Only the install source "playStore" picks the store address. Every other value picks
			// the direct address.
			String url = InstallSource.getInstallSource(appContext).equals("playStore") ? settings.getUpdateUrl() : settings.getUpdateUrlDirect();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// NEW_TASK lets startActivity work when appContext is not an activity, such as the
			// application context.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			appContext.startActivity(intent);
		});
		if (!settings.isForceUpdate()) {
			builder.setNegativeButton(R.string.message_cancel, null);
		}
		// With a forced update there is no Cancel button, and back or an outside touch cannot
		// close the dialog either.
		setCancelable(!settings.isForceUpdate());
		// Set every time the dialog is built, including when the fragment builds its dialog again
		// after being recreated.
		AppPrefs.setUpdateDialog(appContext, true);
		return builder.create();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Cleared on every dismissal, whether through Update, Cancel or a cancel by back or an
		// outside touch.
		AppPrefs.setUpdateDialog(appContext, false);
	}
}
