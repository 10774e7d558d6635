package com.galrilio.egyptianseries2.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.galrilio.egyptianseries2.ads.AdsManager;
import com.galrilio.egyptianseries2.chat.services.ConnectXmpp;
import com.galrilio.egyptianseries2.library.AnalyticsHelper;
import com.galrilio.egyptianseries2.network.LoginTask;
import com.galrilio.egyptianseries2.services.NetworkService;
import com.galrilio.egyptianseries2.xmpp.AccountManager2;
import com.galrilio.egyptianseries2.xmpp.AppUtils;
import com.galrilio.egyptianseries2.xmpp.DeviceIdProvider;
import com.galrilio.egyptianseries2.xmpp.IdGenerator;
import com.galrilio.egyptianseries2.xmpp.InstallSource;
import com.google.firebase.FirebaseApp;

/**
 * The launcher. Fetches the settings, sets up ads and analytics and logs the chat account in, then
 * opens LiveActivity when a notification handed over a channel (LIVE_MODEL), else HomeActivity.
 */
public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getApplicationContext();
        // On a device the manifest's FirebaseInitProvider has done this already; then it is a no-op.
        FirebaseApp.initializeApp(context);
        NetworkService.startGetAll(context);
        AdsManager.setupAds(context);
        AnalyticsHelper.logAppOpen(context);

        if (AccountManager2.isLoggedIn(context)) {
            ConnectXmpp.xmppLogin(context);
        } else {
            createAccount(context);
        }

        String liveModel = getIntent().getStringExtra("LIVE_MODEL");
        Intent intent = new Intent(this, liveModel != null ? LiveActivity.class : HomeActivity.class);
        if (liveModel != null) {
            intent.putExtra("LIVE_MODEL", liveModel);
        }
        startActivity(intent);
        finish();
    }

    /**
     * First launch: the backend creates the account for this device's id with a new password, the
     * returned account is stored and then registered on the chat server. The FCM token is sent
     * later by MyFcmListenerService.onNewToken.
     */
    private static void createAccount(Context context) {
        String deviceId = DeviceIdProvider.getDeviceId(context);
        new LoginTask(context, (type, message, data) -> {
            if (type.equals("success")) {
                AccountManager2.setAccount(context, data);
                Intent intent = new Intent(context, ConnectXmpp.class);
                intent.putExtra("ATTR_EMAIL", AccountManager2.getInstance(context).getEmail());
                intent.putExtra("ATTR_NAME", AccountManager2.getInstance(context).getName());
                intent.putExtra("ATTR_PASSWORD", AccountManager2.getInstance(context).getPassword());
                intent.putExtra("SERVICE_CODE", "SERVICE_CODE_REGISTER");
                context.startService(intent);
            }
        }).execute(deviceId, IdGenerator.generateId(), deviceId, "", AppUtils.getVersion(),
                InstallSource.getInstallSource(context));
    }
}
