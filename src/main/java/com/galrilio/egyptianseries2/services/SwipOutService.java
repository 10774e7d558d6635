package com.galrilio.egyptianseries2.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.galrilio.egyptianseries2.library.MyNotificationManager;

/**
 * Runs while a live stream plays in the background (LiveActivity starts it on stop and stops it on
 * resume). When the user swipes the task away, playback ends the way the ongoing notification's
 * Stop action ends it.
 */
public class SwipOutService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Intent intent = new Intent(this, MyNotificationManager.NotificationActionService.class)
                .setAction("action_stop");
        intent.putExtra("notificationId", 1);
        startService(intent);
        stopSelf();
    }
}
