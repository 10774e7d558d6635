/*
 * Builds and posts the app's notifications through NotificationManagerCompat, all on one channel
 * whose id and name are the app_name string. Every show method first makes sure that channel
 * exists, then fills a builder and posts under a fixed id: 1 ongoing, 2 live model, 3 URL, 4 plain
 * message, 5 chat. A new post of one kind therefore replaces the previous one of that kind; chat
 * posts are also keyed by title. Taps are routed through PendingIntents built in private helpers,
 * and the ongoing notification's stop action reaches NotificationActionService, which clears it
 * and ends the process.
 */
package com.galrilio.egyptianseries2.library;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.activities.LiveActivity;
import com.galrilio.egyptianseries2.activities.StartActivity;
import com.galrilio.egyptianseries2.xmpp.ImageUtils;

import org.apache.commons.io.FilenameUtils;

import timber.log.Timber;

import java.util.Date;

public class MyNotificationManager {
   /**
    * Removes every notification this app posted, including the ongoing one.
    */
   public static void cancelAll(Context context){ NotificationManagerCompat.from(context).cancelAll();}

   /**
    * Cancels an untagged notification, so it cannot remove chat notifications, which carry their
    * title as a tag under id 5; use cancelNotificationByTag with the title for those.
    */
   public static void cancelNotification(Context context, int id){ NotificationManagerCompat.from(context).cancel(id);}

    public static void showMessageNotification(Context context,String message){
        createNotificationChannel(context);
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The builder's channel id must equal the id registered in createNotificationChannel,
        // which uses the same app_name string.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.app_name))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(mainActivityIntent(context))
                .setSound(sound)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        int MY_NOTIFICATION_ID=4;
        // Every plain message shares id 4, so each call replaces the last one.
        notificationManager.notify(MY_NOTIFICATION_ID, builder.build());
    }

    public static void cancelNotificationByTag(Context context, String tag, int id){ NotificationManagerCompat.from(context).cancel(tag, id);}

    public static void showUrlNotification(Context context,String message,String url){
        createNotificationChannel(context);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Tapping opens url in whatever app handles ACTION_VIEW for it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.app_name))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(viewUrlIntent(context,url))
                .setSound(sound)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        int MY_NOTIFICATION_ID = 3;
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        // Id 3 means only the latest URL notification is shown.
        notificationManager.notify(MY_NOTIFICATION_ID, builder.build());
    }

    /**
     * date must be non-null; its time is shown as the notification time. receiverId is not read.
     * messageJson reaches StartActivity as the "message" extra.
     */
    public static void showChatNotification(Context context,String title,String desc,Date date,String image,String messageJson,String receiverId){
        createNotificationChannel(context);

        // Only the base file name is passed, for example photo for a/b/photo.jpg, with
        // ic_account_default as the fallback image.
        Bitmap bitmap = ImageUtils.loadCircleBitmap(context,FilenameUtils.getBaseName(image),R.drawable.ic_account_default);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.app_name))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(bitmap)
                .setContentTitle(title)
                .setContentText(desc)
                .setShowWhen(true)
                .setWhen(date.getTime())
                .setContentIntent(startActivityIntent(context,messageJson))
                .setSound(sound)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // Big text style lets a long desc expand instead of staying cut to one line.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText(desc);
        builder.setStyle(bigTextStyle);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        int ID = 5;
        // The title is the tag, so chat notifications with different titles stay side by side
        // under id 5. One with the same title replaces the older one.
        notificationManager.notify(title, ID, builder.build());
    }

    private static void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id and the user-visible name are the same app_name string.
            CharSequence name = context.getString(R.string.app_name);
            String description = context.getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Creating a channel whose id already exists does not add a second one, so calling
            // this before every post leaves a single channel.
            NotificationChannel channel = new NotificationChannel(description, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public static void showOngoingNotification(Context context,String message){
        createNotificationChannel(context);
        // The notification is ongoing with no auto-cancel, so the user cannot swipe it away. It
        // stays until id 1 is cancelled, for example by its stop action, which sends
        // notificationId 1 to NotificationActionService.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.app_name))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(liveActivityIntent(context))
                .setOngoing(true)
                .addAction(R.drawable.ic_stop_circle_outline_black_24dp,context.getString(R.string.message_stop),stopIntent(context))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        int MY_NOTIFICATION_ID = 1;
        notificationManager.notify(MY_NOTIFICATION_ID, builder.build());
    }

    public static void showLiveModelNotification(Context context,String message,String data){
        // %n puts a line break before the data value in the log.
        Timber.d("testt %n data = %s ",data);
        createNotificationChannel(context);

        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // data is the LiveModel JSON that reaches StartActivity as the LIVE_MODEL extra.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, context.getString(R.string.app_name))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(liveModelIntent(context,data))
                .setSound(sound)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        int MY_NOTIFICATION_ID = 2;
        notificationManager.notify(MY_NOTIFICATION_ID, builder.build());
    }

    /**
     * Every PendingIntent here uses request code 0, and flags 0 except liveModelIntent's and
     * startActivityIntent's, which update the extras to the latest. Extras and intent flags are not
     * part of PendingIntent matching. If an equal PendingIntent already exists, it is returned
     * with the extras it was first made with.
     */
    private static PendingIntent liveActivityIntent(Context context){
        Intent intent = new Intent(context, LiveActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    /**
     * Has the same target, action and category as mainActivityIntent, so both map to one
     * PendingIntent while it exists. message is stored under the "message" key.
     */
    private static PendingIntent startActivityIntent(Context context, String message){
        Intent intent = new Intent(context, StartActivity.class);
        intent.putExtra("message", message);
        intent.setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_UPDATE_CURRENT replaces the extra inside the one PendingIntent that all chat
        // notifications share, so tapping any earlier chat notification also delivers the latest
        // message.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private static PendingIntent mainActivityIntent(Context context){
        Intent intent = new Intent(context, StartActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    private static PendingIntent viewUrlIntent(Context context,String url){
        // Matching compares the data URI, so different URLs get separate PendingIntents while a
        // repeated URL reuses one.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return PendingIntent.getActivity(context, 0, browserIntent, 0);
    }

    private static PendingIntent stopIntent(Context context){
        Intent intent = new Intent(context, NotificationActionService.class)
                .setAction("action_stop");
        // 1 is the id showOngoingNotification posts under, and the service cancels that id.
        intent.putExtra("notificationId", 1);
        return PendingIntent.getService(context, 0, intent, 0);
    }

    private static PendingIntent liveModelIntent(Context context, String data){
        Timber.d("testt %n data = %s ",data);
        createNotificationChannel(context);
        Intent intent = new Intent(context, StartActivity.class);
        // No action or category is set, so this intent does not match the StartActivity
        // PendingIntents from mainActivityIntent and startActivityIntent.
        intent.putExtra("LIVE_MODEL", data);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_UPDATE_CURRENT refreshes LIVE_MODEL, so the shared PendingIntent carries the data
        // from the most recent call.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Handles the stop action on the IntentService worker thread. It cancels the notification id
     * from the extra (0 if absent), finishes LiveActivity and the activities below it that share
     * its affinity when an instance exists, and then ends the process.
     */
    public static class NotificationActionService extends IntentService {
        public NotificationActionService() {
            super(NotificationActionService.class.getSimpleName());
        }

        @Override
        protected void onHandleIntent(Intent intent) {
            int notificationId = intent.getIntExtra("notificationId",0);
            NotificationManagerCompat.from(getApplicationContext()).cancel(notificationId);

            if(LiveActivity.getInstance()!=null)
            {
               LiveActivity.getInstance().finishAffinity();
            }

            // Killing the process ends every other component of the app as well, so nothing after
            // this point runs.
            Process.killProcess(Process.myPid());
            System.exit(0);
        }
    }
}
