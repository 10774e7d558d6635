/*
 * Dexter callback that HomeActivity uses before opening the image picker. The request code is
 * fixed when the listener is built; AppSetup.openBackground, for example, passes 2 through
 * HomeActivity.requestStoragePermission.
 */
package com.galrilio.egyptianseries2.activities;

import com.galrilio.egyptianseries2.library.PermissionRationaleDialog;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

/**
 * On grant the image picker opens with requestCode as its request code. A denial does nothing.
 */
class HomePermissionListener implements PermissionListener {

	final HomeActivity activity;
	/**
	 * Set once in the constructor and passed unchanged to pickImage, so a single listener always
	 * opens the picker with the same code.
	 */
	final int requestCode;

	HomePermissionListener(HomeActivity activity, int requestCode) {
		this.activity = activity;
		this.requestCode = requestCode;
	}

	@Override
	public void onPermissionGranted(PermissionGrantedResponse response) {
		activity.pickImage(requestCode);
	}

	@Override
	public void onPermissionDenied(PermissionDeniedResponse response) {
	}

	@Override
	public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
		// Dexter pauses the request until the rationale dialog uses this token to continue or
		// cancel it.
		PermissionRationaleDialog.showPermissionRationale(activity, token);
	}
}
