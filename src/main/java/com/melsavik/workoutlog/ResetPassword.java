/*
 * Lets a user ask the server to reset the password of a cloud account, given only its username. A
 * click on the reset layout checks that the username is not blank, stores it lowercased in
 * tempUsername and starts checkUsername. That task checks the network, pings the server and
 * confirms the user exists, then starts resetPasswordTask, which asks the server to change the
 * password. Success shows an alert that closes the screen, and every failure slides an error
 * banner in and out. The tasks share tempUsername, the error views and the dialog field with the
 * activity, and the static helpers read the API address through the static resources field.
 */
package com.melsavik.workoutlog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResetPassword extends AppCompatActivity {

    /**
     * Read in onCreate and onConfigurationChanged to pick the theme, whether ads show and whether
     * the screen stays on, and by checkUser to fill the proUser parameter.
     */
    protected Preferences appPrefs;
    /**
     * Static so that the static checkServer can read the API address; it is only set in onCreate,
     * so checkServer depends on an instance having been created first.
     */
    private static Resources resources;
    /**
     * Only created when the user has not paid; onConfigurationChanged reads it under the same
     * isPaid test.
     */
    private Ads myAds;
    private Toolbar toolbar;

    private ResetPassword mContext;

    private LinearLayout resetLayout;

    private TextView usernameView;
    private TextView emailView;

    /**
     * Progress dialog created by resetPasswordTask and dismissed in onDestroy; checkUsername keeps
     * its own dialog in a field of the same name.
     */
    private ProgressDialog dialog;
    /**
     * Banner that the error animations slide in and out; errorText holds its message.
     */
    private LinearLayout error;
    private TextView errorText;

    /**
     * Written by the click listener before either task starts, then read from the tasks'
     * background threads.
     */
    private String tempUsername;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Get user preferences that were selected from the settings panel
        appPrefs = new Preferences(this);
        // Any stored value other than "System" or "Light" falls through to the dark theme.
        String currentTheme = appPrefs.getCurrentAppTheme();
        if (currentTheme.equals("System")) {
            setTheme(R.style.AppThemeDayNight);
        } else if (currentTheme.equals("Light")) {
            setTheme(R.style.AppTheme);
        } else {
            setTheme(R.style.AppThemeDark);
        }

        // The theme is set before super.onCreate and setContentView so that the inflated layout
        // uses it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resetpassword);
        mContext = this;
        // Fills the static field that checkServer needs for the API address.
        resources = getResources();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //Ads and In-App Purchases
        if (!appPrefs.isPaid()) {
            // Unpaid users get ads loaded into the container, sized from the current display.
            myAds = new Ads(this);
            myAds.loadAds((LinearLayout) findViewById(R.id.adViewContainer), (TextView) findViewById(R.id.adViewText), getWindowManager().getDefaultDisplay());
        } else {
            // Paid users have the whole ad area removed from the layout, not just left empty.
            LinearLayout adView = findViewById(R.id.adViewLayout);
            adView.setVisibility(View.GONE);
        }

        if (appPrefs.getKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        error = (LinearLayout) findViewById(R.id.error);
        errorText = (TextView) findViewById(R.id.errorText);

        emailView = (TextView) findViewById(R.id.email);
        usernameView = (TextView) findViewById(R.id.username);
        resetLayout = (LinearLayout) findViewById(R.id.resetLayout);

        // Both fields start empty; only the username field is read by the click listener.
        emailView.setText("");
        usernameView.setText("");

        // The reset layout acts as the button that starts the whole check-and-reset chain.
        resetLayout.setOnClickListener(resetOnClickListener);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Ads are reloaded against the new display, such as after a rotation, using the same paid test
     * as onCreate so the ad area stays hidden for paid users.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!appPrefs.isPaid()) {
            myAds.reloadAds((LinearLayout) findViewById(R.id.adViewContainer), (TextView) findViewById(R.id.adViewText), getWindowManager().getDefaultDisplay());
        } else {
            LinearLayout adView = findViewById(R.id.adViewLayout);
            adView.setVisibility(View.GONE);
        }
    }

    /**
     * True when the active network is connected or still connecting. False when there is no active
     * network at all.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        //should check null because there may be no active network
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    /**
     * Posts select=ping to the API and returns true only on HTTP 200 with a first body line of
     * "online" after trimming. Every connection error, other status or read error gives false, so
     * callers cannot tell these cases apart.
     */
    private static boolean checkServer() {
        //invoked in the background, not in the UI thread, so it can do long operations
        URL url;
        HttpURLConnection connection = null;
        InputStream inputStream;
        BufferedWriter writer;
        OutputStream outputStream;

        //Create data to send with URL
        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("select", "ping");
        // The encoded form body here is "select=ping", written as the POST body below.
        String query = builder.build().getEncodedQuery();

        //Send data with URL
        try {
            url = new URL(resources.getString(R.string.apiURL));
            connection = (HttpURLConnection) url.openConnection();
            // A stalled read gives up after 10 seconds and a stalled connect after 15; either
            // throws into the catch below, so the task returns false instead of hanging.
            connection.setReadTimeout(10000 /* milliseconds */);
            connection.setConnectTimeout(15000 /* milliseconds */);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            outputStream = connection.getOutputStream();
            // The body is written as UTF-8 and the writer and stream are closed before the
            // response is requested, so the whole form is sent first.
            writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
            writer.write(query);
            writer.flush();
            writer.close();
            outputStream.close();
            connection.connect();
            // HttpURLConnection throws here for error statuses such as 404 or 500, so those also
            // end in the catch and return false.
            inputStream = connection.getInputStream();
        } catch (Exception e) {
            Log.e("Debug", "checkServer");
            Log.e("Debug", "Error in http connection: " + e);
            if (connection != null) connection.disconnect();
            return false;
        }

        //Convert server response to a string
        try {
            int HttpResult = connection.getResponseCode();
            //Check response code
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                // Only the first line is read. "online\n" or " online " gives true, while
                // "offline" or an empty body gives false.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1), 8);
                String result = bufferedReader.readLine();
                return result != null && result.trim().equals("online");
            } else {
                return false;
            }
        } catch (IOException e) {
            Log.e("Debug", "checkServer");
            Log.e("Debug", "Error converting result " + e);
            return false;
        } finally {
            // Runs on every way out of this try, including both returns, so the stream is closed
            // and the connection dropped whatever the outcome.
            closeConnection(connection, inputStream);
        }
    }

    /**
     * A failure to close the stream is only logged, and disconnect still runs after it.
     */
    private static void closeConnection(HttpURLConnection connection, InputStream inputStream) {
        try {
            inputStream.close();
        } catch (IOException e) {
            Log.e("Debug", "Error closing stream " + e);
        }
        connection.disconnect();
    }

    /**
     * Posts getUserInfo with the username and the paid flag, reads the whole body, then treats it
     * as a JSON array. Returns true only when the first object's "username" equals tempUsername
     * exactly.
     */
    private boolean checkUser(String tempUsername) {
        //invoked in the background, not in the UI thread, so it can do long operations
        URL url;
        HttpURLConnection connection = null;
        InputStream inputStream;
        BufferedWriter writer;
        OutputStream outputStream;

        //Create data to send with URL
        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("select", "getUserInfo")
                .appendQueryParameter("username", tempUsername)
                .appendQueryParameter("proUser", String.valueOf(appPrefs.isPaid()));

        String query = builder.build().getEncodedQuery();

        //Send data with URL
        try {
            url = new URL(resources.getString(R.string.apiURL));
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(10000 /* milliseconds */);
            connection.setConnectTimeout(15000 /* milliseconds */);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            outputStream = connection.getOutputStream();
            writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
            writer.write(query);
            writer.flush();
            writer.close();
            outputStream.close();
            connection.connect();
            inputStream = connection.getInputStream();
        } catch (Exception e) {
            Log.e("Debug", "checkUser");
            Log.e("Debug", "Error in http connection: " + e);
            if (connection != null) connection.disconnect();
            return false;
        }

        //Convert server response to a string
        String json;
        try {
            int HttpResult = connection.getResponseCode();
            //Check response code
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1), 8);
                StringBuilder stringBuilder = new StringBuilder();
                // Every line of the body is joined with "\n" so the JSON can be parsed as one
                // string below.
                stringBuilder.append(bufferedReader.readLine());
                stringBuilder.append("\n");

                String serverLines;
                while ((serverLines = bufferedReader.readLine()) != null) {
                    stringBuilder.append(serverLines);
                    stringBuilder.append("\n");
                }
                inputStream.close();
                json = stringBuilder.toString();
            } else {
                return false;
            }
        } catch (IOException e) {
            Log.e("Debug", "checkUser");
            Log.e("Debug", "Error converting result " + e);
            return false;
        } finally {
            closeConnection(connection, inputStream);
        }

        // Because tempUsername is lowercased, the server must return it in lowercase to match. For
        // "alex", [{"username":"alex"}] gives true. An empty array [] makes getJSONObject(0) throw
        // JSONException and gives false, as does a missing "username" key.
        try {
            JSONArray jsonArray = new JSONArray(json);
            JSONObject restObject = jsonArray.getJSONObject(0);
            return restObject.getString("username").equals(tempUsername);
        } catch (JSONException e) {
            return false;
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Posts changePassword with the username and returns true only on HTTP 200 with a first body
     * line of "success" after trimming. Connection and read failures give false in the same way as
     * checkServer.
     */
    private boolean restUserPassword(String tempUsername) {
        //invoked in the background, not in the UI thread, so it can do long operations
        URL url;
        HttpURLConnection connection = null;
        InputStream inputStream;
        BufferedWriter writer;
        OutputStream outputStream;

        //Create data to send with URL
        Uri.Builder builder = new Uri.Builder()
                .appendQueryParameter("select", "changePassword")
                .appendQueryParameter("username", tempUsername);

        // For tempUsername "alex" the body becomes "select=changePassword&username=alex".
        String query = builder.build().getEncodedQuery();

        //Send data with URL
        try {
            url = new URL(resources.getString(R.string.apiURL));
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(10000 /* milliseconds */);
            connection.setConnectTimeout(15000 /* milliseconds */);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            outputStream = connection.getOutputStream();
            writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
            writer.write(query);
            writer.flush();
            writer.close();
            outputStream.close();
            connection.connect();
            inputStream = connection.getInputStream();
        } catch (Exception e) {
            Log.e("Debug", "restUserPassword");
            Log.e("Debug", "Error in http connection: " + e);
            if (connection != null) connection.disconnect();
            return false;
        }

        //Convert server response to a string
        try {
            int HttpResult = connection.getResponseCode();
            //Check response code
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.ISO_8859_1), 8);
                String result = bufferedReader.readLine();
                return result != null && result.trim().equals("success");
            } else {
                return false;
            }
        } catch (IOException e) {
            Log.e("Debug", "restUserPassword");
            Log.e("Debug", "Error converting result " + e);
            return false;
        } finally {
            closeConnection(connection, inputStream);
        }
    }

    /**
     * Dismissing the dialog before the activity goes away keeps its window from outliving the
     * activity when a reset is still running.
     */
    @Override
    public void onDestroy() {
        if (dialog != null)
            if (dialog.isShowing())
                dialog.dismiss();
        super.onDestroy();
    }

    /**
     * The first step of the chain. onPreExecute and onPostExecute run on the UI thread, and
     * doInBackground runs the three network checks off it. errorTextString carries the failure
     * message from the background thread to onPostExecute.
     */
    private class checkUsername extends AsyncTask<Void, Void, Boolean> {

        ProgressDialog dialog;
        private String errorTextString;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(mContext);
            dialog.setMessage("Checking credentials...");
            // The dialog cannot be dismissed with back while the check runs, so the user cannot
            // start a second check.
            dialog.setCancelable(false);
            IndeterminateCircularProgressDrawable progressDrawable = new IndeterminateCircularProgressDrawable(mContext);
            dialog.setIndeterminateDrawable(progressDrawable);
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Network, then server, then user. Without a network no HTTP is tried, and a failed
            // ping is reported as "Connection failed" instead of being mistaken for an unknown
            // user.
            if (isOnline()) {
                if (checkServer()) {
                    // Any checkUser failure, whether a bad status, bad JSON or a name mismatch, is
                    // shown as an invalid username.
                    if (!checkUser(tempUsername)) {
                        errorTextString = "Invalid username";
                        return false;
                    } else
                        return true;
                } else {
                    errorTextString = "Connection failed";
                    return false;
                }
            } else {
                errorTextString = "Connection failed";
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            if (result) {
                // The reset step starts only after the user is confirmed, and it is started from
                // onPostExecute so that it is launched from the UI thread.
                new resetPasswordTask().execute();
            } else {
                // The banner slides in over 500 ms. When that ends, slideOut waits 3000 ms and
                // runs for 500 ms, then hides the banner, about 4000 ms in all.
                errorText.setText(errorTextString);
                final Animation slideIn = AnimationUtils.loadAnimation(mContext, R.anim.slidedown);
                slideIn.setDuration(500);
                final Animation slideOut = AnimationUtils.loadAnimation(mContext, R.anim.slideup);
                slideOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        error.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                slideOut.setDuration(500);
                slideOut.setStartOffset(3000);

                slideIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        error.startAnimation(slideOut);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                // The banner is made visible before slideIn starts so that the animation has
                // something to draw; slideOut's end hides it again.
                error.setVisibility(View.VISIBLE);
                error.startAnimation(slideIn);
            }
        }
    }

    /**
     * The second step of the chain, run only after checkUsername succeeds. It stores its progress
     * dialog in the activity field so that onDestroy can dismiss it.
     */
    private class resetPasswordTask extends AsyncTask<Void, Void, Boolean> {

        private String errorTextString;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(mContext);
            dialog.setMessage("Resetting password...");
            dialog.setCancelable(false);
            IndeterminateCircularProgressDrawable progressDrawable = new IndeterminateCircularProgressDrawable(mContext);
            dialog.setIndeterminateDrawable(progressDrawable);
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The network and ping are checked again so that a connection lost since the first
            // step is reported as "Connection failed".
            if (isOnline()) {
                if (checkServer()) {
                    // A server that answers but does not return "success" is reported as a failed
                    // reset rather than a connection problem.
                    if (!restUserPassword(tempUsername)) {
                        errorTextString = "Password reset failed";
                        return false;
                    } else
                        return true;
                } else {
                    errorTextString = "Connection failed";
                    return false;
                }
            } else {
                errorTextString = "Connection failed";
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success the alert tells the user an email was sent, and closing it ends the
            // activity.
            if (result) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle("Reset password");
                builder.setMessage("An email has been sent to the address you provided when you created your cloud account.");

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

                AlertDialog alert = builder.create();
                // Covers the alert being dismissed by back or a touch outside it, so the activity
                // finishes the same way as with OK.
                alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        finish();
                    }
                });

                alert.show();

            } else {
                // Failure closes the progress dialog before showing the banner, with the same
                // timing as in checkUsername.
                if (dialog != null)
                    if (dialog.isShowing())
                        dialog.dismiss();

                errorText.setText(errorTextString);
                final Animation slideIn = AnimationUtils.loadAnimation(mContext, R.anim.slidedown);
                slideIn.setDuration(500);
                final Animation slideOut = AnimationUtils.loadAnimation(mContext, R.anim.slideup);
                slideOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        error.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                slideOut.setDuration(500);
                slideOut.setStartOffset(3000);

                slideIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        error.startAnimation(slideOut);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                error.setVisibility(View.VISIBLE);
                error.startAnimation(slideIn);
            }
        }
    }

    /**
     * Validates the username field on the UI thread before any network work. errorState stays 0
     * when the input is usable and becomes 1 when it is blank.
     */
    public View.OnClickListener resetOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int errorState = 0;
            String errorTextString = null;

            String validate = usernameView.getText().toString().trim();
            // The text is trimmed first, so "   " counts as empty and shows "Enter a username".
            if (validate.equals("")) {
                errorState = 1;
                errorTextString = "Enter a username";
            }

            if (errorState == 0) {
                // Stored trimmed and lowercased with the device locale, so " Alex " becomes "alex"
                // before checkUser compares it.
                tempUsername = usernameView.getText().toString().trim().toLowerCase(Locale.getDefault());
                // Starts the chain; resetPasswordTask follows only if this task succeeds.
                new checkUsername().execute();
            } else {
                // A blank username shows the same banner, with the same 500 ms in, 3000 ms hold
                // and 500 ms out timing as the tasks use.
                errorText.setText(errorTextString);
                final Animation slideIn = AnimationUtils.loadAnimation(mContext, R.anim.slidedown);
                slideIn.setDuration(500);
                final Animation slideOut = AnimationUtils.loadAnimation(mContext, R.anim.slideup);
                slideOut.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        error.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                slideOut.setDuration(500);
                slideOut.setStartOffset(3000);

                slideIn.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        error.startAnimation(slideOut);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                error.setVisibility(View.VISIBLE);
                error.startAnimation(slideIn);
            }
        }
    };
}
