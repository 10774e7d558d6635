/*
 * Sends a report about one live item to the server's reportLive endpoint. The four execute
 * arguments, in order, fill id_live, device_id, user_id and device_api in a JSON object. That
 * object is encrypted with MessageCipher and posted to the settings base URL. The reply is read in
 * full and returned, but onPostExecute does nothing with it and there is no callback, so the
 * caller sees no difference between success and failure.
 */
package com.galrilio.egyptianseries2.tasks;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.galrilio.egyptianseries2.library.AppPrefs;
import com.galrilio.egyptianseries2.xmpp.MessageCipher;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportLiveTask extends AsyncTask<String, Void, String> {

    /**
     * Used only to look up the base URL from AppPrefs.
     */
    @SuppressLint("StaticFieldLeak")
    private final Context context;

    public ReportLiveTask(Context context) {

        this.context = context;
    }

    @Override
    protected String doInBackground(String... strings) {

        HttpURLConnection connection = null;
        try {

            //Setup connection
            URL url = new URL(AppPrefs.getSettings(context).getBaseUrl() + "reportLive");
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            // Setting doOutput to true allows the body, which makes HttpURLConnection send a POST.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // The limit of 20000 ms gives 20 seconds to connect.
            connection.setConnectTimeout(20000);

            //Populate request data
            JSONObject requestJSON = new JSONObject();

            // execute needs at least four arguments, in this order. Fewer makes an index throw
            // that neither catch handles, and any extra arguments are ignored.
            requestJSON.put("id_live", strings[0]);
            requestJSON.put("device_id", strings[1]);
            requestJSON.put("user_id", strings[2]);
            requestJSON.put("device_api", strings[3]);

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
            // Reading waits until the server has sent the whole reply, even though the text is not
            // used afterwards.
            while ((line = rd.readLine()) != null) {
                result += line;
            }
            rd.close();
            is.close();

            connection.disconnect();

            return result;

        } catch (IOException e) {
            // On an I/O failure the connection is released and null is returned, with no other
            // sign of failure.
            if (connection != null) connection.disconnect();
            return null;
        } catch (JSONException e) {
            return null;
        }

    }

    /**
     * The result is left unused, so no outcome reaches the code that started the task.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);

    }

    @Override
    protected void onProgressUpdate(Void... values) {
        // Only the default behaviour runs here.
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPreExecute() {
        // Nothing is prepared before the report is sent.
        super.onPreExecute();
    }
}
