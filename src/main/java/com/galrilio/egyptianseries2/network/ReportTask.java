/*
 * Sends a report of one user by another off the main thread and passes the outcome to
 * ReportCallback. doInBackground posts the encrypted JSON of reporter and reported to the base URL
 * plus "report" and returns the raw response or null. onPostExecute decrypts and parses that on
 * the main thread and calls back with "success" or "error" and a message in Arabic or English.
 */
package com.galrilio.egyptianseries2.network;

import android.content.Context;
import android.os.AsyncTask;

import com.galrilio.egyptianseries2.R;
import com.galrilio.egyptianseries2.library.AppPrefs;
import com.galrilio.egyptianseries2.xmpp.AppUtils;
import com.galrilio.egyptianseries2.xmpp.MessageCipher;
import com.galrilio.egyptianseries2.xmpp.NetworkUtils;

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

public class ReportTask extends AsyncTask<String, Void, String> {
        private Context context;
        private ReportCallback callback;

        public ReportTask(Context context, ReportCallback callback) {
                this.context = context;
                this.callback = callback;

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
                        // The endpoint is the settings base URL with "report" appended directly.
                        url = new URL(AppPrefs.getSettings(context).getBaseUrl() + "report");
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setDoInput(true);
                        conn.setDoOutput(true);
                        conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        // Only connecting is bounded, at 20000 ms; reading has no timeout set
                        // here.
                        conn.setConnectTimeout(20000);
                        JSONObject jsonParam = new JSONObject();
                        // Argument 0 is the reporter and argument 1 the reported user; extra
                        // arguments are ignored.
                        jsonParam.put("reporter", strings[0]);
                        jsonParam.put("reported", strings[1]);

                        out = new DataOutputStream(conn.getOutputStream());
                        // Both the plain and the encrypted request are written to the debug log
                        // before sending.
                        Timber.d("xmpp: Networking: loginAsyncTask: request before enc: %s", jsonParam.toString());
                        Timber.d("xmpp: Networking: loginAsyncTask: request after enc: %s", MessageCipher.encrypt(jsonParam.toString()));
                        // the request body is sent encrypted
                        out.writeBytes(MessageCipher.encrypt(jsonParam.toString()));
                        out.flush();
                        // Closing the output ends the request body so the response can be read.
                        out.close();

                        is = conn.getInputStream();
                        in = new BufferedReader(new InputStreamReader(is, "UTF8"));
                        String line = null;
                        while ((line = in.readLine()) != null) {
                                // Lines are joined without their breaks, forming the single
                                // ciphertext passed to decrypt.
                                result += line;
                        }
                        in.close();
                        is.close();
                        conn.disconnect();
                        return result;
                } catch (IOException e) {
                        // On an IO failure the connection is closed and null signals failure to
                        // onPostExecute.
                        if (conn != null) conn.disconnect();
                        return null;
                }catch (JSONException e) {
                        // A JSON error only prints its trace, and the method falls through to
                        // return null.
                        e.printStackTrace();
                }
                return null;
        }

        @Override
        protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (!AppUtils.isEmpty(result)) {
                        try {
                                Timber.d("xmpp: Networking: loginAsyncTask: request after dec: %s", MessageCipher.decrypt(result));
                                JSONObject jsonObject = new JSONObject(MessageCipher.decrypt(result));
                                // Result code 0 means success; any other code is reported as an
                                // error with the server's message.
                                if (jsonObject.getInt("result") == 0) {
                                        // The "ar" message is used only for an Arabic device
                                        // language, and "en" for all others.
                                        if (Locale.getDefault().getLanguage().equals("ar"))
                                                callback.onResult("success", jsonObject.getJSONObject("message").getString("ar"));
                                        else
                                                callback.onResult("success", jsonObject.getJSONObject("message").getString("en"));
                                } else {
                                        if (Locale.getDefault().getLanguage().equals("ar"))
                                                callback.onResult("error", jsonObject.getJSONObject("message").getString("ar"));
                                        else
                                                callback.onResult("error", jsonObject.getJSONObject("message").getString("en"));
                                }
                        } catch (Exception e) {
                                // Decrypt, parse or missing-key failures all fall back to the
                                // try-again message.
                                callback.onResult("error", context.getResources().getString(R.string.message_try_again));
                        }
                } else if (!NetworkUtils.isConnected(context)) {
                        // An empty response while offline reports no internet; when connected it
                        // reports try-again.
                        callback.onResult("error", context.getResources().getString(R.string.message_no_internet));
                } else
                        callback.onResult("error", context.getResources().getString(R.string.message_try_again));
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
