/*
 * Asks a fixed server address, at its getShowStreamURL endpoint, about one id and returns the data
 * field from the reply. doInBackground posts an encrypted JSON body holding the id from the first
 * execute argument, and returns the raw reply or null on failure. onPostExecute decrypts and
 * parses the reply. Result 0 sends data with "success", any other result sends the server's Arabic
 * or English message with "error", and a blank or unparseable reply gives a local no-internet or
 * try-again message. Unlike the other tasks, the address does not come from AppPrefs, so changing
 * the stored base URL does not affect this request.
 */
package com.galrilio.egyptianseries2.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.library.StringUtils;
import com.galrilio.egyptianseries2.library.ConnectionChecker;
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

import org.json.JSONException;
import org.json.JSONObject;

public class StreamUrlTask extends AsyncTask<String, Void, String> {

    private static final String TAG = StreamUrlTask.class.getName();

    @SuppressLint("StaticFieldLeak")
    private final Context context;

    /**
     * Called exactly once from onPostExecute, with either "success" or "error".
     */
    private StreamUrlCallback callback;

    /**
     * Consulted only when the reply is blank, to tell a lost connection apart from a failed
     * request.
     */
    private ConnectionChecker networkMonitor;

    public StreamUrlTask(Context context, StreamUrlCallback callback) {

        this.context = context;
        networkMonitor = new ConnectionChecker(this.context);

        this.callback = callback;
    }

    @Override
    protected String doInBackground(String... strings) {

        HttpURLConnection connection = null;
        try {

            //Setup connection
            URL url = new URL("http://api.example/lana/film/" + "getShowStreamURL");
            // The address is a fixed string joined with the endpoint name, not taken from the
            // settings base URL.
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            // Setting doOutput to true allows the body, which makes this request a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The limit of 20000 ms gives 20 seconds to connect. Reading the reply has no limit
            // set here.
            connection.setConnectTimeout(20000);

            //Populate request data
            JSONObject requestJSON = new JSONObject();

            // execute must be given the id first, and extra arguments are ignored. With no
            // arguments, strings[0] throws an exception that neither catch handles.
            requestJSON.put("id", strings[0]);

            //Send request data
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // writeBytes keeps only the low eight bits of each char, so the encrypted text must
            // use single-byte characters to arrive intact.
            wr.writeBytes(MessageCipher.encrypt(requestJSON.toString()));
            wr.flush();
            wr.close();

            InputStream is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is, "UTF8"));
            String line;
            String result = "";
            while ((line = rd.readLine()) != null) {
                // Lines are joined with no separator, so the reply reaches decryption as one
                // string.
                result += line;
            }
            rd.close();
            is.close();

            connection.disconnect();

            return result;

        } catch (IOException e) {
            // An I/O failure, including an HTTP error status raised by getInputStream, returns
            // null.
            if (connection != null) connection.disconnect();
            return null;
        } catch (JSONException e) {
            // A failure while building the request JSON also returns null and leads to the same
            // error path.
            return null;
        }

    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // A result that StringUtils.isBlank flags goes to the else branch and its connectivity
        // check.
        if(!StringUtils.isBlank(result)) {

            try {

                // The reply is decrypted once for the debug log and again for parsing.
                Timber.d("Lana_test: %s: result = %s", TAG, MessageCipher.decrypt(result));
                JSONObject responseJSON = new JSONObject(MessageCipher.decrypt(result));

                // getInt throws if result is missing or not a number, which ends in the try-again
                // catch.
                if (responseJSON.getInt("result") == 0) {

                    //Success
                    callback.onResult("success", responseJSON.getString("data"));

                }else{

                    //error
                    if (Locale.getDefault().getLanguage().equals("ar")) {
                        // A device language of "ar" picks message.ar, and any other language, for
                        // example "fr", picks message.en. A missing key throws into the try-again
                        // catch.
                        callback.onResult("error", responseJSON.getJSONObject("message").getString("ar"));
                    }else{
                        callback.onResult("error", responseJSON.getJSONObject("message").getString("en"));
                    }
                }

            } catch (JSONException e) {
                callback.onResult("error", context.getResources().getString(R.string.message_try_again));
            } catch (Exception e) {
                // Catches any other failure from decrypting or parsing, with the same try-again
                // message.
                callback.onResult("error", context.getResources().getString(R.string.message_try_again));
            }

        }else {
            // No connection gives message_no_internet. With a connection, try-again is shown.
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
        // Nothing is prepared before the request starts.
        super.onPreExecute();
    }
}
