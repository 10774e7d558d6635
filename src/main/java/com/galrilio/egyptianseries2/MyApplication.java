/*
 * Holds process-wide static state and keeps the file server URL in step with stored settings.
 * onCreate registers the application on the default EventBus and reads the URL once, and each
 * later RefreshSettings event reads it again, so code reading fileServerUrl sees the latest stored
 * value.
 */
package com.galrilio.egyptianseries2;

import androidx.appcompat.app.AppCompatDelegate;

import androidx.multidex.MultiDexApplication;

import com.galrilio.egyptianseries2.library.AppPrefs;
import com.galrilio.egyptianseries2.models.event.RefreshSettings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MyApplication extends MultiDexApplication {

    /**
     * Empty until onCreate fills it from AppPrefs.
     */
    public static String fileServerUrl = "";
    public static String openChatUserId;


    public static boolean tvTopicsLoaded = false;
    public static boolean radioTopicsLoaded = false;

    public static boolean inForeground = true;

    static {
        // Runs once when the class loads, which happens before onCreate.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Registration must come before any RefreshSettings post, or that refresh is missed.
        EventBus.getDefault().register(this);

        fileServerUrl = AppPrefs.getSettings(this.getApplicationContext()).getFileServerUrl();
    }

    @Subscribe
    public void onMessageEvent(RefreshSettings e) {
        // Keeps fileServerUrl in step with the stored settings after a refresh.
        fileServerUrl = AppPrefs.getSettings(this.getApplicationContext()).getFileServerUrl();
    }
}
