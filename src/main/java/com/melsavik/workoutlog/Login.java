/*
 * Shows a login screen that checks a username and password against a remote API and returns the
 * username and keep-logged-in choice to the calling activity. A tap on the login area runs local
 * validation and then starts loginTask. That task checks connectivity, pings the server, hashes
 * the password, and fetches the stored hash for the username for comparison. Create-account and
 * reset-password screens are started for a result with request codes 100 and 200. A failure of any
 * kind shows a message panel that slides down, stays for three seconds and slides away.
 */
package com.melsavik.workoutlog;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {
    /**
     * Static so that the static checkServer can read the API address; it is set in onCreate, so
     * checkServer must not run before then.
     */
    private static Resources res;
    private TextView usernameView, passwordView, errorText;
    protected Preferences appPrefs;
    private LinearLayout error;
    /**
     * Initial state of the keep-logged-in checkbox, taken from the "keeploggedin" extra of the
     * starting intent.
     */
    private boolean keeploggedin = false;
    private Login mContext;
    private CheckBox keeplogged;
    /**
     * Uppercase hex digest of the typed password, written by loginTask on its worker thread and
     * then sent to checkUser.
     */
    private String hashPassword;
    private Ads myAds;
    private ProgressDialog dialog;

    public void onCreate(Bundle savedInstanceState) {
        appPrefs = new Preferences(this);
        // The theme must be applied before super.onCreate and setContentView, or the layout would
        // inflate with the default theme.
        if (appPrefs.getCurrentAppTheme().equals("System")) {
            setTheme(R.style.AppThemeDayNight);
        } else if (appPrefs.getCurrentAppTheme().equals("Light")) {
            setTheme(R.style.AppTheme);
        } else {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        mContext = this;
        res = getResources();
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null)
            keeploggedin = bundle.getBoolean("keeploggedin", false);
        // Free users get ads loaded into the ad container; paid users have the whole ad layout
        // hidden.
        if (!appPrefs.isPaid()) {
            myAds = new Ads(Login.this);
            myAds.loadAds(findViewById(R.id.adViewContainer),
                    findViewById(R.id.adViewText), getWindowManager().getDefaultDisplay());
        } else {
            LinearLayout adViewLayout = findViewById(R.id.adViewLayout);
            adViewLayout.setVisibility(View.GONE);
        }
        hashPassword = "";
        if (appPrefs.getKeepScreenOn())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        FloatingActionButton addFab = findViewById(R.id.addFAB);

        error = findViewById(R.id.error);
        errorText = findViewById(R.id.errorText);
        keeplogged = findViewById(R.id.keeplogged);
        usernameView = findViewById(R.id.username);
        passwordView = findViewById(R.id.password);

        LinearLayout loginLayout = findViewById(R.id.loginLayout);
        LinearLayout resetLayout = findViewById(R.id.resetLayout);

        keeplogged.setChecked(keeploggedin);
        // Both fields are cleared on every creation, so typed credentials are not restored after a
        // recreation.
        usernameView.setText("");
        passwordView.setText("");

        loginLayout.setOnClickListener(loginOnClickListener);
        // Request code 200 is matched in onActivityResult, which closes this screen when the reset
        // succeeds.
        resetLayout.setOnClickListener(v -> {
            final Intent intent1 = new Intent(mContext, ResetPassword.class);
            startActivityForResult(intent1, 200);
        });
        // Request code 100 is matched in onActivityResult, which passes the new account's username
        // straight back to this activity's caller.
        addFab.setOnClickListener(v -> {
            FragmentManager manager = getFragmentManager();
            final Intent intent1 = new Intent(mContext, CreateAccount.class);
            startActivityForResult(intent1, 100);
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // myAds is only created for free users in onCreate, so the reload runs only on that
        // branch.
        if (!appPrefs.isPaid())
            myAds.reloadAds(findViewById(R.id.adViewContainer), findViewById(R.id.adViewText), getWindowManager().getDefaultDisplay());
        else {
            LinearLayout adViewLayout = findViewById(R.id.adViewLayout);
            adViewLayout.setVisibility(View.GONE);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // On success, the username and keeplogged extras returned by the account screen are copied
        // into this activity's own result. Login then finishes as if the user had signed in.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("username", intent.getStringExtra("username"));
                returnIntent.putExtra("keeplogged", intent.getBooleanExtra("keeplogged", false));
                setResult(RESULT_OK, returnIntent);
                finish();
            }
        } else if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                // After a successful reset, the screen closes without calling setResult, so the
                // caller receives RESULT_CANCELED.
                finish();
            }
        }
    }

    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // Returns false when no network is active. A network that is still connecting counts as
        // online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * POSTs the form body select=ping to the API address. Returns true only if the first line of
     * the response, trimmed, is exactly "online". For example "online\n" gives true, and "Online"
     * gives false. Any connection error or non-200 status gives false.
     */
    private static boolean checkServer() {
        HttpURLConnection conn;
        String result;
        InputStream is;
        try {
            URL url = new URL(res.getString(R.string.apiURL));
            conn = (HttpURLConnection) url.openConnection();
            // Reads time out after 10 seconds and connecting after 15 seconds, so this blocks for
            // up to about 25 seconds and must run off the UI thread.
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            Uri.Builder builder = new Uri.Builder().appendQueryParameter("select", "ping");
            String query = builder.build().getEncodedQuery();
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();
            conn.connect();
            is = conn.getInputStream();
        } catch (Exception e) {
            Log.e("Debug", "checkServer");
            Log.e("Debug", "Error in http connection: " + e);
            return false;
        }
        try {
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, StandardCharsets.ISO_8859_1), 8);
                StringBuilder sb = new StringBuilder();
                // Only the first line is read. On an empty body readLine returns null, the builder
                // then holds the text "null", and the check fails.
                sb.append(reader.readLine());
                result = sb.toString().trim();
                if (result.equals("online"))
                    return true;
                return false;
            }
            return false;
        } catch (IOException e) {
            Log.e("Debug", "checkServer");
            Log.e("Debug", "Error converting result " + e);
            return false;
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
            conn.disconnect();
        }
    }

    /**
     * POSTs select=getUserInfo together with the username and the paid flag. The whole response is
     * read as a JSON array, and the "password" field of its first element is compared with the
     * given hash. The match is exact and case-sensitive, so the stored value must use the same
     * uppercase hex form that loginTask produces.
     */
    private boolean checkUser(String username, String password) {
        HttpURLConnection conn;
        String result;
        InputStream is;
        try {
            URL url = new URL(res.getString(R.string.apiURL));
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("select", "getUserInfo")
                    .appendQueryParameter("username", username)
                    .appendQueryParameter("proUser", String.valueOf(appPrefs.isPaid()));
            String query = builder.build().getEncodedQuery();
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(
                    new OutputStreamWriter(os, StandardCharsets.UTF_8));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();
            conn.connect();
            is = conn.getInputStream();
        } catch (Exception e) {
            Log.e("Debug", "checkUser");
            Log.e("Debug", "Error in http connection: " + e);
            return false;
        }
        String dbPass = "";
        try {
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, StandardCharsets.ISO_8859_1), 8);
                StringBuilder sb = new StringBuilder();
                // Every line is read so that a multi-line JSON array parses as a whole.
                sb.append(reader.readLine()).append("\n");
                String line = "0";
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                is.close();
                result = sb.toString();
                // An empty array or a missing "password" field makes getJSONObject or getString
                // throw a JSONException, which gives false.
                JSONArray jsonArray = new JSONArray(result);
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                dbPass = jsonObject.getString("password");
            } else
                return false;
        } catch (IOException e) {
            Log.e("Debug", "checkUser");
            Log.e("Debug", "Error converting result " + e);
            return false;
        } catch (JSONException e) {
            return false;
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
            conn.disconnect();
        }
        if (dbPass.equals(password)) {
            return true;
        }
        return false;
    }

    /**
     * Checks that both fields are non-empty before starting loginTask. The username check runs
     * second, so when both fields are empty, "Enter a username" is the message shown.
     */
    public View.OnClickListener loginOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String m = "";
            boolean hasError = false;

            int passLength = passwordView.getText().toString().length();

            if (passLength < 1) {
                m = "Enter a password";
                hasError = true;
            }

            if (usernameView.getText().toString().length() < 1) {
                m = "Enter a username";
                hasError = true;
            }

            if (!hasError) {
                new loginTask().execute();

            } else {
                errorText.setText(m);
                // The error panel slides down over 500 ms. When that ends, the slide-up starts,
                // waits 3000 ms, runs for 500 ms, and then hides the panel.
                Animation aniSlideDown = AnimationUtils.loadAnimation(mContext, R.anim.slidedown);
                aniSlideDown.setDuration(500);
                final Animation aniSlideUp = AnimationUtils.loadAnimation(mContext, R.anim.slideup);
                aniSlideUp.setAnimationListener(new Animation.AnimationListener() {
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
                aniSlideUp.setDuration(500);
                aniSlideUp.setStartOffset(3000);
                aniSlideDown.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        error.startAnimation(aniSlideUp);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                error.setVisibility(View.VISIBLE);
                error.startAnimation(aniSlideDown);
            }
        }
    };

    /**
     * onPreExecute and onPostExecute run on the UI thread and read or update the views.
     * doInBackground runs the network checks on a worker thread, using only the values copied in
     * onPreExecute.
     */
    private class loginTask extends AsyncTask<Void, Void, Boolean> {
        private String tempusername;
        private byte[] passwordViewValue;
        private String errorTextString;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(mContext);
            dialog.setMessage("Checking credentials...");
            dialog.setCancelable(false);

            IndeterminateCircularProgressDrawable indeterminateCircular =
                    new IndeterminateCircularProgressDrawable(mContext);
            dialog.setIndeterminateDrawable(indeterminateCircular);
            dialog.show();
            // The username is lowercased with the default locale and trimmed before it is sent and
            // returned. The password is not trimmed, and its bytes use the platform default
            // charset.
            tempusername = usernameView.getText().toString().toLowerCase(Locale.getDefault()).trim();
            passwordViewValue = passwordView.getText().toString().getBytes();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The steps run in order: network available, then server answers the ping, then a hash
            // was produced, then the user check. Every failure before the user check reports
            // "Connection failed".
            if (isOnline()) {
                if (checkServer()) {
                    hashPassword = "";
                    MessageDigest md = null;
                    try {
                        md = MessageDigest.getInstance("MD5");
                        md.update(passwordViewValue, 0, passwordViewValue.length);
                        // BigInteger with signum 1 treats the digest as positive. "%1$032X" pads
                        // it to 32 uppercase hex digits, so a digest starting with byte 0x0F keeps
                        // its leading "0F" and is not shortened.
                        hashPassword = String.format("%1$032X", new BigInteger(1, md.digest()));
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                    // An empty hash means MD5 was unavailable, so no user check is attempted.
                    if (!hashPassword.equals("")) {
                        if (checkUser(tempusername, hashPassword))
                            return true;
                        else
                            errorTextString = "Invalid username or password";
                    } else
                        errorTextString = "Connection failed";
                } else
                    errorTextString = "Connection failed";
            } else
                errorTextString = "Connection failed";
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // On success the dialog is left showing; it is dismissed in onDestroy once finish
            // takes effect.
            if (success) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("username", tempusername);
                returnIntent.putExtra("keeplogged", keeplogged.isChecked());
                setResult(RESULT_OK, returnIntent);
                finish();
            } else {
                // The progress dialog is dismissed before the error panel is animated, so the
                // message is not hidden behind it.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                errorText.setText(errorTextString);
                Animation aniSlideDown = AnimationUtils.loadAnimation(mContext, R.anim.slidedown);
                aniSlideDown.setDuration(500);
                final Animation aniSlideUp = AnimationUtils.loadAnimation(mContext, R.anim.slideup);
                aniSlideUp.setAnimationListener(new Animation.AnimationListener() {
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
                aniSlideUp.setDuration(500);
                aniSlideUp.setStartOffset(3000);
                aniSlideDown.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        error.startAnimation(aniSlideUp);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                error.setVisibility(View.VISIBLE);
                error.startAnimation(aniSlideDown);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps a dialog that is still showing from outliving the activity's
        // window.
        if (dialog != null)
            if (dialog.isShowing())
                dialog.dismiss();
        super.onDestroy();
    }
}
