package com.galrilio.egyptianseries2.activities;

import android.view.View;

/**
 * OK on the exit snackbar: leaves the app.
 */
class HomeExitClickListener implements View.OnClickListener {

	final HomeActivity activity;

	HomeExitClickListener(HomeActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
