package com.galrilio.egyptianseries2.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.library.AppPrefs;
import com.galrilio.egyptianseries2.library.StringUtils;
import com.galrilio.egyptianseries2.library.ConnectionChecker;
import com.galrilio.egyptianseries2.models.event.RefreshChannels;
import com.galrilio.egyptianseries2.xmpp.MessageCipher;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import timber.log.Timber;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class sends a POST request to the backend and gets a reply with the lives of the specified type and topic.
 * The result is returned through onTopicResult() of the TopicCallback interface.
 */
public class LiveByTopicTask extends AsyncTask<String, Void, String> {

    private static final String TAG = LiveByTopicTask.class.getName();

    // activity we were called from
    @SuppressLint("StaticFieldLeak")
    private final Context context;

    // callback to activity methods
    private TopicCallback callback;

    // check connection availability
    private ConnectionChecker connectionChecker;
    /**
     * Set in doInBackground and read in onPostExecute. If doInBackground fails before setting
     * them, it returns null and only the blank branch runs, so they are never read as null.
     */
    private String type;
    private String topic;

    /**
     * Constructor to set initial variables
     *
     * @param context  Context this was called from
     * @param callback Callback
     */
    public LiveByTopicTask(Context context, TopicCallback callback) {
        this.context = context;
        this.connectionChecker = new ConnectionChecker(this.context);
        this.callback = callback;
    }

    /**
     * Grabs the lives for a certain topic
     */
    @Override
    protected String doInBackground(String... topicInfo) {

        HttpURLConnection connection = null;
        try {

            // Form the api URL from the base URL in the saved settings
            URL url = new URL(AppPrefs.getSettings(context).getBaseUrl() + "getLiveByTopic");

            // open connection
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);

            // The JSON content type is declared, but the body sent is the encrypted text of the
            // JSON.
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            // wait maximum 20 seconds before it times out
            connection.setConnectTimeout(20000);

            // Post request data to backend server as json object
            JSONObject postJsonRoot = new JSONObject();
            // Needs type, then topic. With fewer than two arguments, this access throws an
            // exception that the catch below does not handle.
            type = topicInfo[0];
            topic = topicInfo[1];
            postJsonRoot.put("type", type);
            postJsonRoot.put("topic", topic);
            // Encrypt before sending to server
            String message = MessageCipher.encrypt(postJsonRoot.toString());

            // Send the request
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // writeBytes keeps only the low byte of each char, so the encrypted message must
            // consist of single-byte characters.
            wr.writeBytes(message);
            wr.flush();
            wr.close();

            // parse the server response
            InputStream in = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF8"));
            String line;
            String result = "";

            // Lines are joined without their line breaks before decryption.
            while ((line = reader.readLine()) != null) {
                result += line;
            }
            // closing objects
            reader.close();
            in.close();
            connection.disconnect();

            return result;

        } catch (IOException | JSONException ex) {
            if (connection != null) connection.disconnect();
            // Null further processing this is occurred when we have an exception appear
            return null;
        }
    }

    /**
     * Only get called when doInBackground finished and returns a result
     *
     * @param result String: serverResult
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // if we have no result from our server side value
        if (StringUtils.isBlank(result)) {

            // check if we have no internet connection
            if (!connectionChecker.isConnected()) {
                // notify the user that there is no internet connection
                callback.onTopicResult("error", context.getResources().getString(R.string.message_no_internet));
            } else {
                // something went wrong with our server
                callback.onTopicResult("error", context.getResources().getString(R.string.message_try_again));
            }
        } else {
            // process the results from the server and show to the user
            try {
                // Decrypt the server reply
                String jsonResult = MessageCipher.decrypt(result);

                Timber.d("Lana_test: %s: result = %s", TAG, jsonResult);
                JSONObject root = new JSONObject(jsonResult);

                // result 0 means success. The lives are stored under this type and topic, and the
                // RefreshChannels event carries the same pair so listeners can match it. Any other
                // value needs a "message" object with "ar" and "en" texts, or the catch reports
                // try-again.
                if(root.getInt("result") == 0) {

                    // Saves the new list of lives with associated type and topic
                    AppPrefs.replaceLives(context, root.getString("live"), type, topic);

                    // sends RefreshChannels event for this type and topic
                    EventBus.getDefault().post(new RefreshChannels(type, topic));

                    // Successfully result achieved
                    callback.onTopicResult("success", context.getResources().getString(R.string.message_refreshed));
                } else {

                    // something went wrong with the back end server
                    if (Locale.getDefault().getLanguage().equals("ar")) {

                        // Arabic locales get the "ar" message; every other language gets "en".
                        callback.onTopicResult("error", root.getJSONObject("message").getString("ar"));
                    } else {

                        callback.onTopicResult("error", root.getJSONObject("message").getString("en"));
                    }
                }
            } catch (Exception ex) {
                // something went wrong parsing the channels
                // notify user of error
                callback.onTopicResult("error", context.getResources().getString(R.string.message_try_again));
            }
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
