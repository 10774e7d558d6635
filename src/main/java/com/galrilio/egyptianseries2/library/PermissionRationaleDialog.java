/*
 * Shows a Dexter permission rationale dialog and resolves the pending request: OK continues it,
 * and Cancel or backing out cancels it. Each of the three paths answers the token exactly once, so
 * the request is never left waiting.
 */
package com.galrilio.egyptianseries2.library;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AlertDialog;

import com.karumi.dexter.PermissionToken;
import com.galrilio.egyptianseries2.R;

public class PermissionRationaleDialog {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void showPermissionRationale(Context context, PermissionToken token){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.message_permission_title);
        builder.setMessage(R.string.message_permission_desc);
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            dialog.dismiss();
            token.cancelPermissionRequest();
        });
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            dialog.dismiss();
            token.continuePermissionRequest();
        });
        // A back press or a touch outside the dialog counts as cancel, so the request is not left
        // pending.
        builder.setOnCancelListener(dialog -> {
            dialog.dismiss();
            token.cancelPermissionRequest();
        });
        builder.show();
    }

}
