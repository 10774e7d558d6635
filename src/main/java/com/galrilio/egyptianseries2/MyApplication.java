package com.galrilio.egyptianseries2;

import androidx.appcompat.app.q;

import b.p.b_2;

import com.galrilio.egyptianseries2.library.AppPrefs;
import com.galrilio.egyptianseries2.models.event.RefreshSettings;

import org.greenrobot.eventbus.e_2;
import org.greenrobot.eventbus.o;

public class MyApplication extends b_2 {

    public static String serverSetting = "";
    public static String serverUrl;


    public static boolean debugMode = false;
    public static boolean premiumEnabled = false;

    public static boolean firstLaunch = true;

    static {
        q.a(true);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        e_2.a().c(this);

        // Read once at startup; onMessageEvent re-reads it whenever a RefreshSettings event
        // arrives, so this static field keeps up with later settings changes.
        serverSetting = AppPrefs.getSettings(this.getApplicationContext()).getServerSetting();
    }

    @o
    public void onMessageEvent(RefreshSettings e) {
        // Keeps serverSetting in step with the stored settings after a refresh.
        serverSetting = AppPrefs.getSettings(this.getApplicationContext()).getServerSetting();
    }
}
