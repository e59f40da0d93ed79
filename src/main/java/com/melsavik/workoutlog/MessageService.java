/*
 * Downloads news messages in an IntentService, so the work runs on the service's worker thread.
 * onHandleIntent loads the preferences and message address and then calls downloadMessages. That
 * method uses message() to POST to the address and parse the reply as a JSON array, or get null on
 * any failure. It keeps only entries whose messageID is greater than the last message ID stored in
 * preferences, and rewrites each date into the device's short date format. When at least one entry
 * is kept, it stores them as a JSON string, sets the downloaded flag, and broadcasts the
 * messageDownloaded action.
 */
package com.melsavik.workoutlog;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageService extends IntentService {
    private String TAG = "SWL.MessageSerice";
    private Context mContext;
    /**
     * Action string of the broadcast sent after new messages are stored; receivers must register
     * for this exact value.
     */
    public static String messageDownloaded = "newNewsMessage";
    protected Preferences appPrefs;
    protected String messageAddress;

    public MessageService() {
        super(MessageService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The application context is used by DateFormat.getDateFormat to pick the device's date
        // style.
        mContext = getApplication().getApplicationContext();
        appPrefs = new Preferences(this);
        messageAddress = getResources().getString(R.string.messageAddress);
        Log.d(TAG, "Start Message Service");
        downloadMessages();
    }

    private void downloadMessages() {
        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf =
                new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
        JSONArray ja = new JSONArray();
        JSONObject jListElement;
        int lastMessage = appPrefs.getLastMessage();
        JSONArray result = message();
        if (result != null) {
            try {
                for (int i = 0; i < result.length(); i++) {
                    // Each element is read as a string and then parsed again, so an element may be
                    // either a JSON object or a string that holds one.
                    JSONObject jObject = new JSONObject(result.getString(i));
                    // getString turns a numeric ID into text, so both 7 and "7" parse to 7.
                    int messageCheck = Integer.parseInt(jObject.getString("messageID"));
                    // For example, with a stored last message of 5, incoming IDs 4, 5, 6 and 7
                    // keep only 6 and 7.
                    if (lastMessage < messageCheck) {
                        jListElement = new JSONObject();
                        jListElement.put("messageID", messageCheck);
                        jListElement.put("date", DateFormat.getDateFormat(mContext).format(sdf.parse(jObject.getString("date"))));
                        jListElement.put("title", jObject.getString("title"));
                        jListElement.put("body", jObject.getString("body"));
                        ja.put(jListElement);
                    }
                }
                // Preferences are written and the broadcast sent only when at least one new
                // message was found; otherwise the stored messages stay as they were.
                if (ja.length() > 0) {
                    appPrefs.setMessageDownloaded(true);
                    appPrefs.setMessages(ja.toString());
                    Intent broadcastIntent = new Intent(messageDownloaded);
                    sendBroadcast(broadcastIntent);
                }
            } catch (JSONException | ParseException e) {
                e.printStackTrace();
                Log.d(TAG, e.toString());
                return;
            }
            stopService();
        }
    }

    /**
     * POSTs with an empty body, using the same 10-second read and 15-second connect timeouts. The
     * full UTF-8 body is parsed as a JSON array. Returns null on a connection error, a non-200
     * status, a read error or a malformed body.
     */
    private JSONArray message() {
        java.net.HttpURLConnection conn;
        String result;
        InputStream is;
        try {
            URL url_file = new URL(messageAddress);
            conn = (java.net.HttpURLConnection) url_file.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.flush();
            writer.close();
            os.close();
            conn.connect();
            is = conn.getInputStream();
        } catch (Exception e) {
            Log.e(TAG, "message");
            Log.e(TAG, "Error in http connection: " + e);
            return null;
        }
        try {
            // HttpsURLConnection inherits HTTP_OK from HttpURLConnection, so this is the usual 200
            // check.
            if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, StandardCharsets.UTF_8), 8);
                StringBuilder sb = new StringBuilder();
                sb.append(reader.readLine()).append("\n");
                String line = "0";
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                is.close();
                result = sb.toString();
                try {
                    JSONArray jsonArray = new JSONArray(result);
                    return jsonArray;
                } catch (JSONException e) {
                    // Malformed response: fall through and return null
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "message");
            Log.e(TAG, "Error converting result " + e);
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "Error closing stream " + e);
            }
            conn.disconnect();
        }
        return null;
    }

    public void stopService() {
        // Stops the service once the downloaded messages have been handled.
        stopSelf();
    }
}
