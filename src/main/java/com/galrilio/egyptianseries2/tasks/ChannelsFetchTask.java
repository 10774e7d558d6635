package com.galrilio.egyptianseries2.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.library.AppPrefs;
import com.galrilio.egyptianseries2.library.StringUtils;
import com.galrilio.egyptianseries2.library.ConnectionChecker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

/**
 * Downloads the series list and saves it in AppPrefs. The callback receives only a status and a
 * message, not the data.
 */
public class ChannelsFetchTask extends AsyncTask<String, Void, String> {

    // activity we were called from
    private final Context context;
    // callback to activity methods
    private ChannelsCallback callback;
    // check connection availability
    private ConnectionChecker connectionChecker;

    /**
     * Constructor to set initial variables
     *
     * @param context  Context this was called from
     * @param callback ChannelsCallback
     */
    public ChannelsFetchTask(Context context, ChannelsCallback callback) {
        this.context = context;
        this.callback = callback;
        this.connectionChecker = new ConnectionChecker(this.context);
    }

    /**
     * Grabs all the series from the egyptianseries server
     */
    @Override
    protected String doInBackground(String... urls) {
        // Only urls[0] is used. Any IOException, including an HTTP error status, returns null.
        // Only the connect phase is limited to 20000 ms.
        HttpURLConnection connection = null;
        try {
            // Get series url and fire a http request and wait for response
            URL url = new URL(urls[0]);
            connection = (HttpURLConnection) url
                    .openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(false);

            // close the connection after the response
            connection.setRequestProperty("Connection", "Close");

            // wait maximum 20 seconds before it times out
            connection.setConnectTimeout(20000);

            // parse the server response
            InputStream in = connection.getInputStream();
            // Lines are joined without their line breaks.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF8"));
            String line;
            String result = "";

            while ((line = reader.readLine()) != null) {
                result += line;
            }
            reader.close();
            in.close();
            connection.disconnect();

            return result;

        } catch (IOException ex) {
            if (connection != null) connection.disconnect();
            // Error occurred
            return null;
        }
    }

    /**
     * Blank or null input reports no-internet or try-again, depending on connectivity. The reply
     * must be a JSON array to be stored. On a parse failure, the exception text is put in front of
     * the try-again message.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // if we have no result from our server side value
        if (StringUtils.isBlank(result)) {

            // check if we have no internet connection
            if (!this.connectionChecker.isConnected()) {
                // notify the user that there is no internet connection
                this.callback.onChannelsResult("error", context.getResources()
                        .getString(R.string.message_no_internet));

            } else {
                // something went wrong with our server
                this.callback.onChannelsResult("error", context.getResources()
                        .getString(R.string.message_try_again));
            }

        } else {

            // process the results from the server and show to the user
            try {
                // Prepare conversion of the server json array
                JSONArray root = new JSONArray(result);
                // Save the json array on local preferences
                AppPrefs.setSeries(context, root.toString());
                // series are fine
                this.callback.onChannelsResult("success", context.getResources()
                        .getString(R.string.message_refreshed));

            } catch (Exception e) {
                // something went wrong parsing our series
                // notify user of error
                this.callback.onChannelsResult("error", e + context.getResources()
                        .getString(R.string.message_try_again));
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
