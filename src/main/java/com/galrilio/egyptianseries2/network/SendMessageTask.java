/*
 * Posts a chat message to the settings base URL plus "sendChatMessage" off the main thread,
 * without a callback. The JSON body carries sender_id, receiver_id and the URL-encoded message
 * text from the first three arguments. The response is read and returned, but onPostExecute does
 * nothing with it, so callers learn nothing of the outcome.
 */
package com.galrilio.egyptianseries2.network;

import android.content.Context;
import android.os.AsyncTask;

import com.galrilio.egyptianseries2.xmpp.MessageCipher;
import com.galrilio.egyptianseries2.library.AppPrefs;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import timber.log.Timber;

import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageTask extends AsyncTask<String, Void, String> {

    private Context context;

    public SendMessageTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... strings) {
        String result = "";
        HttpURLConnection conn = null;
        URL url;
        BufferedReader in;
        DataOutputStream out;
        InputStream is;
        try {
            url = new URL(AppPrefs.getSettings(context).getBaseUrl() + "sendChatMessage");
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // No Content-Type header is set here, unlike the login and report requests.
            conn.setConnectTimeout(20000);
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("sender_id", strings[0]);
            jsonParam.put("receiver_id", strings[1]);
            // URL encoding turns, for example, "hi there" into "hi+there" inside the JSON string.
            jsonParam.put("message", URLEncoder.encode(strings[2], "UTF-8"));

            out = new DataOutputStream(conn.getOutputStream());
            Timber.d("xmpp: Networking: loginAsyncTask: request before enc: %s", jsonParam.toString());
            // The encrypted form is computed only for this log line; it is not what gets written.
            Timber.d("xmpp: Networking: loginAsyncTask: request after enc: %s", MessageCipher.encrypt(jsonParam.toString()));
            // this request body is sent unencrypted
            out.writeBytes(jsonParam.toString());
            out.flush();
            // Closing the output completes the body before the response is requested.
            out.close();

            is = conn.getInputStream();
            in = new BufferedReader(new InputStreamReader(is, "UTF8"));
            String line = null;
            while ((line = in.readLine()) != null) {
                result += line;
            }
            in.close();
            is.close();
            conn.disconnect();
            return result;
        } catch (IOException e) {
            if (conn != null) conn.disconnect();
            return null;
        }catch (JSONException e) {
            // A JSON error prints its trace and falls through to return null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The returned response or null arrives here and is dropped.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);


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
