/*
 * Dexter callback for the permission asked before saving the full-screen image. On grant it writes
 * the image and file name stored on FullScreenActivity, so the save can only hold what
 * FullScreenImageListener has loaded by then.
 */
package com.galrilio.egyptianseries2.activities;

import android.widget.Toast;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.library.PermissionRationaleDialog;
import com.galrilio.egyptianseries2.xmpp.ImageUtils;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

/**
 * On grant the shown image is saved to the gallery under its file name. A denial does nothing.
 */
class FullScreenPermissionListener implements PermissionListener {

    final FullScreenActivity activity;

    FullScreenPermissionListener(FullScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionGranted(PermissionGrantedResponse response) {
        // activity.bitmap is filled only by FullScreenImageListener.onResourceReady, so before the
        // first successful load it holds whatever the activity set it to.
        ImageUtils.saveImageToGallery(activity, activity.bitmap, activity.imageFileName);
        // The toast follows the save call directly. It uses the application context and a string
        // resource, so its text follows the app's current language.
        Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.message_image_saved), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPermissionDenied(PermissionDeniedResponse response) {
    }

    @Override
    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
        // The token goes to the rationale dialog because Dexter waits until it is told through the
        // token to continue or cancel the request.
        PermissionRationaleDialog.showPermissionRationale(activity, token);
    }
}
