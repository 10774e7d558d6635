package com.galrilio.egyptianseries2.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.library.AppPrefs;
import com.galrilio.egyptianseries2.library.StringUtils;
import com.galrilio.egyptianseries2.library.ConnectionChecker;
import com.galrilio.egyptianseries2.library.FavouriteChannelDbHelper;
import com.galrilio.egyptianseries2.models.data.LiveModel;
import com.galrilio.egyptianseries2.models.event.RefreshFavouriteLive;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class sends a POST request to the backend and gets a reply with the lives with the specified ids.
 * The result is returned through onLiveResult() of the LiveCallback interface.
 */
public class LiveByIdTask extends AsyncTask<String, Void, String> {

    private static final String TAG = LiveByIdTask.class.getName();

    // activity we were called from
    @SuppressLint("StaticFieldLeak")
    private final Context context;

    // callback to activity methods
    private LiveCallback callback;

    // check connection availability
    private ConnectionChecker connectionChecker;

    /**
     * Constructor to set initial variables
     *
     * @param context  Context this was called from
     * @param callback Callback
     */
    public LiveByIdTask(Context context, LiveCallback callback) {
        this.context = context;
        this.connectionChecker = new ConnectionChecker(this.context);
        this.callback = callback;
    }

    /**
     * Requests the lives with the given ids from the backend
     */
    @Override
    protected String doInBackground(String... requestJsonApiInputs) {

        // The endpoint name is appended directly to the saved base URL, so the base must already
        // end where "getLiveById" can follow, such as with a slash.
        HttpURLConnection connection = null;
        try {

            // Form the api URL from the base URL in the saved settings
            URL url = new URL(AppPrefs.getSettings(context).getBaseUrl() + "getLiveById");

            // open connection
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            // Enabling output makes this a POST carrying the encrypted body.
            connection.setDoOutput(true);

            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            // wait maximum 20 seconds before it times out
            connection.setConnectTimeout(20000);

            // Post request data to backend server as json input array
            JSONObject postJsonRoot = new JSONObject();
            // The input must be the text of a JSON array of ids. For example, "[3,7]" is sent as
            // {"id":[3,7]}. Invalid text throws JSONException, and the task returns null.
            postJsonRoot.putOpt("id", new JSONArray(requestJsonApiInputs[0]));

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
            String jsonResultWebServer = "";

            // Lines are joined without their line breaks before decryption.
            while ((line = reader.readLine()) != null) {
                jsonResultWebServer += line;
            }
            // closing objects
            reader.close();
            in.close();
            connection.disconnect();

            return jsonResultWebServer;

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
                callback.onLiveResult("error", context.getResources().getString(R.string.message_no_internet));
            } else {
                // something went wrong with our server
                callback.onLiveResult("error", context.getResources().getString(R.string.message_try_again));
            }
        } else {
            // process the results from the server and show to the user
            try {
                // Decrypt the server reply
                String jsonResult = MessageCipher.decrypt(result);
                Timber.d("Lana_test: %s: result = %s", TAG, jsonResult );

                JSONObject root = new JSONObject(jsonResult);
                // result 0 means success. Any other value must come with a "message" object
                // holding "ar" and "en" texts; otherwise the catch reports try-again.
                if(root.getInt("result") == 0) {

                    // Parse  JSON result with live details and image url
                    Gson gson = new Gson();
                    // "live" is read with getString and parsed again, so the reply may hold either
                    // a nested array or a string containing array text.
                    JSONArray jsonArray = new JSONArray(root.getString("live"));

                    // update favourite channels with the new details in the database
                    FavouriteChannelDbHelper liveStore = new FavouriteChannelDbHelper(context);
                    // Each entry updates its stored favourite. If an entry fails to parse, the
                    // loop stops there: earlier updates stay saved, and the refresh event and
                    // success callback are skipped.
                    for(int i = 0; i < jsonArray.length(); i++) {

                        LiveModel liveModel = gson.fromJson(jsonArray.getJSONObject(i).toString(), LiveModel.class);
                        liveStore.updateFavouriteChannel(liveModel);
                    }
                    // Sends RefreshFavouriteLive event
                    EventBus.getDefault().post(new RefreshFavouriteLive());

                    // Successfully result achieved
                    callback.onLiveResult("success", context.getResources().getString(R.string.message_refreshed));
                } else {

                    // something went wrong with the back end server
                    if (Locale.getDefault().getLanguage().equals("ar")) {

                        // Arabic locales get the "ar" message; every other language gets "en".
                        callback.onLiveResult("error", root.getJSONObject("message").getString("ar"));
                    } else {

                        callback.onLiveResult("error", root.getJSONObject("message").getString("en"));
                    }
                }
            } catch (Exception ex) {
                // something went wrong parsing the channels
                // notify user of error
                callback.onLiveResult("error", context.getResources().getString(R.string.message_try_again));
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
