package com.galrilio.egyptianseries2.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.library.StringUtils;
import com.galrilio.egyptianseries2.library.ConnectionChecker;
import com.galrilio.egyptianseries2.models.data.EpisodeModel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Downloads the episodes JSON of one series in the background. It reports to an EpisodeCallback on
 * the main thread.
 */
public class EpisodeFetchTask extends AsyncTask<String, Void, String> {

    // activity we were called from
    private final Context context;
    // callback to activity methods
    private EpisodeCallback callback;
    // check connection availability
    private ConnectionChecker connectionChecker;

    /**
     * Constructor to set initial variables
     *
     * @param context  Context this was called from
     * @param callback EpisodeCallback
     */
    public EpisodeFetchTask(Context context, EpisodeCallback callback) {
        this.context = context;
        this.callback = callback;
        this.connectionChecker = new ConnectionChecker(this.context);
    }

    /**
     * Grabs all the episodes of a series
     */
    @Override
    protected String doInBackground(String... urls) {
        // Only urls[0] is used. Any IOException returns null, including an HTTP error status
        // thrown by getInputStream.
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
            // Lines are joined without their line breaks, so a body of "a\nb" becomes "ab".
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
     * A null or blank result reports "error": the no-internet message when offline, otherwise the
     * try-again message. Error results always carry a new empty EpisodeModel, never null.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

        // if we have no result from our server side value
        if (StringUtils.isBlank(result)) {

            // check if we have no internet connection
            if (!this.connectionChecker.isConnected()) {

                // notify the user that there is no internet connection
                this.callback.onEpisodeResult("error", context.getResources()
                        .getString(R.string.message_no_internet), new EpisodeModel());
            } else {

                // something went wrong with our server
                this.callback.onEpisodeResult("error", context.getResources()
                        .getString(R.string.message_try_again), new EpisodeModel());
            }
        } else {

            // process the results from the server and show to the user
            try {
                // Prepare conversion of our episodes to java objects
                JSONObject root = new JSONObject(result);
                // JSONObject first rejects replies that are not a JSON object, then Gson maps the
                // same text onto EpisodeModel. Any exception in this block becomes a try-again
                // error.
                // Parse single series episodes
                EpisodeModel episodeModel = new Gson().fromJson(root.toString(), EpisodeModel.class);

                // episodes are fine
                this.callback.onEpisodeResult("success",
                        context.getResources().getString(R.string.message_refreshed),
                        episodeModel);

            } catch (Exception e) {
                // something went wrong parsing our episodes
                // notify user of error
                this.callback.onEpisodeResult("error", context.getResources()
                        .getString(R.string.message_try_again), new EpisodeModel());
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
