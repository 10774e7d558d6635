/*
 * Sends Firebase Analytics events through the default FirebaseAnalytics instance for the given
 * context, with item id and name parameters in a Bundle. One helper logs the standard
 * select-content event, one logs the app-open event, and one logs any event name the caller
 * supplies.
 */
package com.galrilio.egyptianseries2.library;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsHelper {

    public static void logContentSelected(Context context,String selectedId,String selectedName)
    {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, selectedId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, selectedName);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public static void logAppOpen(Context context){
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        // App open carries only an empty item id and no item name.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, bundle);
    }

    public static void logEvent(Context context, String event, String selectedId, String selectedName)
    {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, selectedId);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, selectedName);
        // The event name is passed on unchanged, so the caller must supply a name Firebase
        // accepts.
        mFirebaseAnalytics.logEvent(event, bundle);
    }
}
