/*
 * Runs network tasks from intents in the background. The static start methods pack their arguments
 * as string extras plus a SERVICE_CODE. onHandleIntent, on the IntentService worker thread, reads
 * that code and starts the matching task. Intents queue and are handled one at a time in arrival
 * order, and no result is returned to the caller.
 */
package com.galrilio.egyptianseries2.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.galrilio.egyptianseries2.tasks.LiveByIdTask;
import com.galrilio.egyptianseries2.tasks.LiveByTopicTask;
import com.galrilio.egyptianseries2.tasks.LiveTopicsTask;
import com.galrilio.egyptianseries2.tasks.ReportLiveTask;
import com.galrilio.egyptianseries2.tasks.SettingsTask;
import com.galrilio.egyptianseries2.library.StringUtils;

import timber.log.Timber;

public class NetworkService extends IntentService {

    /**
     * The name is given to the worker thread that IntentService creates.
     */
    public NetworkService() {
        super("My_Intent_Thread");
    }


    /******************************************************************************/
    /************************* Start Service Methods **************************************/
    /******************************************************************************/

    //API: Get All
    public static void startGetAll(Context applicationContext) {
        // The context is checked for null before the intent is built. Any exception from
        // startService is logged and swallowed, so callers get no signal.
        try {
            if (applicationContext != null) {
                Intent intent = new Intent(applicationContext, NetworkService.class);
                // MyFcmListenerService sends this same code for update_live, so both routes end in
                // fetchAll.
                intent.putExtra("SERVICE_CODE", "SERVICE_CODE_GET_ALL");
                applicationContext.startService(intent);
            }
        } catch (Exception ex) {

            Timber.d("Nora_test: getLiveTopics: error = %s", ex.getMessage());
        }
    }

    //API: Get Live by Id
    public static void startGetLiveById(Context applicationContext, String idLive) {
        try {
            if (applicationContext != null) {
                Intent intent = new Intent(applicationContext, NetworkService.class);
                // This key must match the getStringExtra("id") read in onHandleIntent.
                intent.putExtra("id", idLive);
                intent.putExtra("SERVICE_CODE", "SERVICE_CODE_GET_LIVE_BY_ID");
                applicationContext.startService(intent);
            }
        } catch (Exception ex) {
            Timber.d("Nora_test: getLiveById: error = %s", ex.getMessage());
        }
    }

    //API: Get Live by Topic
    public static void startGetLiveByTopic(Context applicationContext, String type, String topic) {
        try {
            if (applicationContext != null) {
                Intent intent = new Intent(applicationContext, NetworkService.class);
                // Read back in onHandleIntent under the same type and topic keys.
                intent.putExtra("type", type);
                intent.putExtra("topic", topic);
                intent.putExtra("SERVICE_CODE", "SERVICE_CODE_GET_LIVE_BY_TOPIC");
                applicationContext.startService(intent);
            }
        } catch (Exception ex) {
            Timber.d("Nora_test: getLiveByTopic: error = %s", ex.getMessage());
        }
    }

    //API: Report Live
    public static void startReportLive(Context applicationContext, String idLive, String deviceId, String userId, String deviceApi) {
        try {
            if (applicationContext != null) {
                Intent intent = new Intent(applicationContext, NetworkService.class);
                // The four keys are read back in onHandleIntent and passed to ReportLiveTask in
                // the order id_live, device_id, user_id, device_api.
                intent.putExtra("id_live", idLive);
                intent.putExtra("device_id", deviceId);
                intent.putExtra("user_id", userId);
                intent.putExtra("device_api", deviceApi);
                intent.putExtra("SERVICE_CODE", "SERVICE_CODE_REPORT_LIVE");
                applicationContext.startService(intent);
            }
        } catch (Exception ex) {
            Timber.d("Nora_test: reportLive: error = %s", ex.getMessage());
        }
    }


    /******************************************************************************/
    /************************* Async Methods **************************************/
    /******************************************************************************/

    private void fetchAll() {
        // The callback only compares the status with "success". Nothing here acts on the outcome.
        new SettingsTask(getApplicationContext(), (status, message) -> status.equals("success")).execute();
    }

    private void fetchLiveById(String liveId) {

        // The live id is the task's only argument.
        new LiveByIdTask(getApplicationContext(), (status, message) -> status.equals("success")).execute(liveId);
    }

    private void reportLive(String idLive, String deviceId, String userId, String deviceApi) {
        // ReportLiveTask takes no callback. Arguments go in the order idLive, deviceId, userId,
        // deviceApi.
        new ReportLiveTask(getApplicationContext()).execute(idLive, deviceId, userId, deviceApi);
    }

    private void fetchLiveTopics(String type) {
        new LiveTopicsTask(getApplicationContext(), (status, message) -> status.equals("success")).execute(type);
    }

    private void fetchLiveByTopic(String type, String topic) {

        // Arguments go to the task as type, then topic.
        new LiveByTopicTask(getApplicationContext(), (status, message) -> status.equals("success")).execute(type, topic);
    }

    /******************************************************************************/
    /************************* Overridden Methods **************************************/
    /******************************************************************************/

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, startId, startId);
        // START_STICKY asks the system to recreate the service after it is killed, and such a
        // restart can deliver a null intent.
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, as a sticky restart can deliver, is ignored.
        if (intent == null) return;
        // A blank or missing SERVICE_CODE, or a code not listed below, does nothing.
        if (!StringUtils.isBlank(intent.getStringExtra("SERVICE_CODE"))) {
            String serviceCode = intent.getStringExtra("SERVICE_CODE");

            switch (serviceCode) {
                case "SERVICE_CODE_GET_ALL":
                    fetchAll();
                    break;
                case "SERVICE_CODE_GET_LIVE_TOPICS":
                    fetchLiveTopics(intent.getStringExtra("type"));
                    break;
                case "SERVICE_CODE_GET_LIVE_BY_TOPIC":
                    // A missing extra is passed on as null.
                    fetchLiveByTopic(intent.getStringExtra("type"), intent.getStringExtra("topic"));
                    break;
                case "SERVICE_CODE_GET_LIVE_BY_ID":
                    fetchLiveById(intent.getStringExtra("id"));
                    break;
                case "SERVICE_CODE_REPORT_LIVE":
                    reportLive(intent.getStringExtra("id_live"), intent.getStringExtra("device_id"),
                            intent.getStringExtra("user_id"), intent.getStringExtra("device_api"));
                    break;
            }
        }
    }
}
