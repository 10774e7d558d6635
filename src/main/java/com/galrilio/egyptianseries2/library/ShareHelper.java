package com.galrilio.egyptianseries2.library;

import android.content.Context;
import android.content.Intent;

public class ShareHelper {

    /**
     * Shares the app's store link as text through a chooser.
     */
    public static void share(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + context.getPackageName());
        context.startActivity(Intent.createChooser(intent, null));
    }
}
