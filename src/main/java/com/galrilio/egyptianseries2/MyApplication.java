package com.galrilio.egyptianseries2;

import androidx.appcompat.app.AppCompatDelegate;

import androidx.multidex.MultiDexApplication;

import com.galrilio.egyptianseries2.library.AppPrefs;
import com.galrilio.egyptianseries2.models.event.RefreshSettings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MyApplication extends MultiDexApplication {

    public static String serverSetting = "";
    public static String serverUrl;


    public static boolean debugMode = false;
    public static boolean premiumEnabled = false;

    public static boolean firstLaunch = true;

    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        EventBus.getDefault().register(this);

        // Read once at startup; onMessageEvent re-reads it whenever a RefreshSettings event
        // arrives, so this static field keeps up with later settings changes.
        serverSetting = AppPrefs.getSettings(this.getApplicationContext()).getServerSetting();
    }

    @Subscribe
    public void onMessageEvent(RefreshSettings e) {
        // Keeps serverSetting in step with the stored settings after a refresh.
        serverSetting = AppPrefs.getSettings(this.getApplicationContext()).getServerSetting();
    }
}
