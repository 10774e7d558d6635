/*
 * Forwards the result of a single Dexter permission request to the private messaging fragment. A
 * grant opens the image picker, and a denial does nothing.
 */
package com.galrilio.egyptianseries2.chatroom;

import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

class PermissionResponseListener implements PermissionListener {

    final PrivateMessagingFragment fragment;

    PermissionResponseListener(PrivateMessagingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onPermissionGranted(PermissionGrantedResponse response) {
        fragment.pickImage();
    }

    @Override
    public void onPermissionDenied(PermissionDeniedResponse response) {
    }

    @Override
    public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
        // The fragment gets the token so it can continue or cancel the request after explaining
        // why the permission is needed.
        fragment.showPermissionRationale(token);
    }
}
