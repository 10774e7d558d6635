/*
 * Downloads the app settings from the getSettings endpoint and stores them. doInBackground reads
 * the reply to a request with no body, decodes it as ISO-8859-1 and returns it, or returns null on
 * an I/O failure. onPostExecute decrypts and parses the reply. On result 0 it saves the settings
 * object through AppPrefs.setSettings, posts RefreshSettings on EventBus and gives the callback
 * "success" with message_refreshed. Other outcomes reach the callback as "error" with either the
 * server's message or a local one.
 */
package com.galrilio.egyptianseries2.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.library.AppPrefs;
import com.galrilio.egyptianseries2.library.StringUtils;
import com.galrilio.egyptianseries2.library.ConnectionChecker;
import com.galrilio.egyptianseries2.models.event.RefreshSettings;
import com.galrilio.egyptianseries2.xmpp.MessageCipher;

import java.io.BufferedReader;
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

public class SettingsTask extends AsyncTask<String, Void, String> {

    @SuppressLint("StaticFieldLeak")
    private final Context context;

    private SettingsCallback callback;

    /**
     * Used only when the reply is blank, to choose between the no-internet message and the
     * try-again message.
     */
    private ConnectionChecker networkMonitor;

    public SettingsTask(Context context, SettingsCallback callback) {

        this.context = context;
        this.callback = callback;
        this.networkMonitor = new ConnectionChecker(this.context);
    }

    @Override
    protected String doInBackground(String... strings) {

        HttpURLConnection urlConnection = null;
        try {

            //Setup connection
            URL url = new URL(AppPrefs.getSettings(context).getBaseUrl() + "getSettings");
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setDoInput(true);
            // With no body written, the request stays a GET.
            urlConnection.setDoOutput(false);
            // Asks the server to close the socket after this reply instead of keeping it open for
            // reuse.
            urlConnection.setRequestProperty("Connection", "Close");
            // The limit of 20000 ms gives 20 seconds to connect.
            urlConnection.setConnectTimeout(20000);

            //Start reading response
            InputStream is = urlConnection.getInputStream();
            // ISO-8859-1 maps each byte to one char, so the body reaches decryption byte for byte.
            // The other tasks decode their replies as UTF-8.
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, "iso-8859-1"));
            String line;
            String result = "";
            // Lines are joined with no separator, so any line breaks are dropped.
            while ((line = rd.readLine()) != null) {
                result += line;
            }

            rd.close();
            is.close();
            urlConnection.disconnect();

            return result;

        } catch (IOException e) {
            // An I/O failure, including an HTTP error status, returns null for the blank branch in
            // onPostExecute.
            if (urlConnection != null) urlConnection.disconnect();
            return null;
        }

    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // A result that StringUtils.isBlank flags goes to the connectivity check.
        if(!StringUtils.isBlank(result)) {

            try {

                // Decrypted once for the log and again for parsing.
                Timber.d("Lana_test: GetSettingsAsyncTask: result = %s", MessageCipher.decrypt(result));
                JSONObject responseJSON = new JSONObject(MessageCipher.decrypt(result));

                if (responseJSON.getInt("result") == 0) {

                    // Success
                    AppPrefs.setSettings(context, responseJSON.getJSONObject("settings").toString());

                    // The event is posted after saving, so subscribers that read AppPrefs on it
                    // get the new settings.
                    EventBus.getDefault().post(new RefreshSettings());

                    callback.onResult("success", context.getResources().getString(R.string.message_refreshed));

                }else{

                    //error
                    if (Locale.getDefault().getLanguage().equals("ar")) {
                        // A language of "ar" picks message.ar, and any other language, for example
                        // "de", picks message.en.
                        callback.onResult("error", responseJSON.getJSONObject("message").getString("ar"));
                    }else{
                        callback.onResult("error", responseJSON.getJSONObject("message").getString("en"));
                    }
                }

            } catch (JSONException e) {
                callback.onResult("error", context.getResources().getString(R.string.message_try_again));
            } catch (Exception e) {
                // Any other exception from decryption or parsing gives the same try-again message.
                callback.onResult("error", context.getResources().getString(R.string.message_try_again));
            }

        }else {
            // No connection gives message_no_internet. Otherwise try-again is shown.
            if(!networkMonitor.isConnected()) {
                callback.onResult("error", context.getResources().getString(R.string.message_no_internet));
            }else{
                callback.onResult("error", context.getResources().getString(R.string.message_try_again));
            }
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        // Only calls the default, and no progress is published.
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPreExecute() {
        // Nothing runs before the download starts.
        super.onPreExecute();
    }
}
