/*
 * Runs the account-creation screen. A button click first validates the email, username and
 * password locally, then two background tasks run one after the other against the server named by
 * the apiURL string. checkUsername pings the server and asks whether the lowercased username
 * already exists. Only when the name is free does it launch addUserTask, which pings again, hashes
 * the password and posts the new account. The tasks share tempusername, hashPassword and the
 * dialog field with the activity, and the static res must be set in onCreate before any request
 * builds its URL. On success the activity returns RESULT_OK with the username and the keeplogged
 * choice, then finishes.
 */
package com.melsavik.workoutlog;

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

public class CreateAccount extends AppCompatActivity {
  /**
   * Static so the static checkServer can read the apiURL string; it is assigned in onCreate and
   * stays null until then.
   */
  private static Resources res;
  /**
   * Constant true, assigned to cancel in every failing validation branch.
   */
  private final boolean fail = true;
  protected Preferences appPrefs;
  private TextView emailView;
  private TextView emailRepeatView;
  private TextView usernameView;
  private TextView passwordView;
  private TextView errorText;
  private LinearLayout error;
  private CheckBox keeplogged;
  private Ads myAds;
  /**
   * The activity itself, kept for building dialogs and loading animations inside the anonymous
   * listener and the task classes.
   */
  private CreateAccount mContext;
  /**
   * Hex MD5 of the password, written by addUserTask on its background thread and sent by addUser;
   * reset to empty in onCreate.
   */
  private String hashPassword;
  /**
   * Trimmed, lowercased username captured on a valid click; both tasks read it, and the success
   * result returns it.
   */
  private String tempusername;
  /**
   * Progress dialog of addUserTask only; checkUsername keeps its own, so onDestroy dismisses just
   * this one.
   */
  private ProgressDialog dialog;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    appPrefs = new Preferences(this);
    // The theme must be set before super.onCreate and setContentView so the inflated views use it.
    // "System" picks day/night, "Light" the light theme, and any other stored value falls to the
    // dark theme.
    if (appPrefs.getCurrentAppTheme().equals("System")) {
      setTheme(R.style.AppThemeDayNight);
    } else if (appPrefs.getCurrentAppTheme().equals("Light")) {
      setTheme(R.style.AppTheme);
    } else {
      setTheme(R.style.AppThemeDark);
    }
    super.onCreate(savedInstanceState);
    setContentView(R.layout.createaccount);
    mContext = this;
    res = getResources();
    Toolbar myToolbar = findViewById(R.id.toolbar);
    setSupportActionBar(myToolbar);
    // Ads are loaded only for unpaid users; for paid users the ad strip is set to GONE so it takes
    // no space.
    if (!appPrefs.isPaid()) {
      myAds = new Ads(this);
      myAds.loadAds(findViewById(R.id.adViewContainer), findViewById(R.id.adViewText), getWindowManager().getDefaultDisplay());
    } else {
      LinearLayout adView;
      adView = findViewById(R.id.adViewLayout);
      adView.setVisibility(View.GONE);
    }
    hashPassword = "";

    // Keeps the display awake on this screen when the preference asks for it.
    if (appPrefs.getKeepScreenOn()) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    //Instantiate EditText fields
    error = findViewById(R.id.error);
    errorText = findViewById(R.id.errorText);
    emailView = findViewById(R.id.email);
    emailRepeatView = findViewById(R.id.emailRepeat);
    usernameView = findViewById(R.id.username);
    passwordView = findViewById(R.id.password);
    keeplogged = findViewById(R.id.keeplogged);
    LinearLayout createLayout = findViewById(R.id.createLayout);

    // The fields and the checkbox start empty on every creation, including a recreation after
    // rotation.
    emailView.setText("");
    emailRepeatView.setText("");
    usernameView.setText("");
    passwordView.setText("");
    keeplogged.setChecked(false);

    //Listen for user clicking on create button
    createLayout.setOnClickListener(createOnClickListener);

  }/* onCreate */

  @Override
  protected void onStart() {
    super.onStart();
  }/* onStart */

  @Override
  protected void onStop() {
    super.onStop();
  }/* onStop */

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // myAds exists only when isPaid was false in onCreate, so this branch relies on getting the
    // same answer here; the ads are laid out again for the new display size.
    if (!appPrefs.isPaid()) {
      myAds.reloadAds(findViewById(R.id.adViewContainer), findViewById(R.id.adViewText), getWindowManager().getDefaultDisplay());
    } else {
      LinearLayout adView;
      adView = findViewById(R.id.adViewLayout);
      adView.setVisibility(View.GONE);
    }
  }/* onConfigurationChanged */

  /**
   * Validates the form in a fixed order and reports only the first failure; when every check
   * passes it hands off to checkUsername.
   */
  public View.OnClickListener createOnClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View view) {
      /* Do Something for Create button on click */

      //Vars
      String errorMsg = "";
      boolean cancel;

      if ((emailView.getText().toString().trim().equals("")) || !(emailView.getText().toString().trim().contains("@") && emailView.getText().toString().trim().contains("."))) {
        cancel = fail;
        errorMsg = "Enter a valid email";
      } else if (!emailView.getText().toString().trim().toLowerCase(Locale.getDefault()).equals(emailRepeatView.getText().toString().trim().toLowerCase(Locale.getDefault()))) {
        cancel = fail;
        errorMsg = "Emails don't match";
      } else if (usernameView.getText().toString().trim().equals("")) {
        cancel = fail;
        errorMsg = "Enter a username";
      } else if (usernameView.getText().toString().trim().length() < 4) {
        cancel = fail;
        errorMsg = "Username must contain at least four characters";
      } else if (usernameView.getText().toString().trim().contains(" ")) {
        cancel = fail;
        errorMsg = "Username cannot contain spaces";
      } else if (passwordView.getText().toString().trim().equals("")) {
        cancel = fail;
        errorMsg = "Enter a password";
      } else if (passwordView.getText().toString().trim().length() < 6) {
        cancel = fail;
        errorMsg = "Password must contain at least six characters";
      } else {
        cancel = false;
      }

      if (!cancel) {
        // Lowercased before the availability check, so "Bob" and "bob" are treated as the same
        // username.
        tempusername = usernameView.getText().toString().toLowerCase(Locale.getDefault()).trim();
        new checkUsername().execute();
      } else {
        //Let user know there was an error
        errorText.setText(errorMsg);
        // The error banner shows for about four seconds: a 500 ms slide-in, then the slide-out
        // starts after a 3000 ms offset and runs 500 ms before the banner is hidden.
        Animation slideIn = AnimationUtils.loadAnimation(mContext, R.anim.slidedown);
        slideIn.setDuration(500);

        final Animation slideOut = AnimationUtils.loadAnimation(mContext, R.anim.slideup);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
          public void onAnimationEnd(Animation animation) {
            error.setVisibility(View.GONE);
          }

          public void onAnimationStart(Animation animation) {
          }

          public void onAnimationRepeat(Animation animation) {
          }
        });
        slideOut.setDuration(500);
        slideOut.setStartOffset(3000);

        // Chains the slide-out to the end of the slide-in, so the two animations never overlap on
        // the banner.
        slideIn.setAnimationListener(new Animation.AnimationListener() {
          public void onAnimationEnd(Animation animation) {
            error.startAnimation(slideOut);
          }

          public void onAnimationStart(Animation animation) {
          }

          public void onAnimationRepeat(Animation animation) {
          }
        });
        // Made visible before the animation starts, since a GONE view is not drawn.
        error.setVisibility(View.VISIBLE);
        error.startAnimation(slideIn);
      }/* else */
    }/* onClick */

  };/* OnClickListener */

  /**
   * First background step: confirms that the network and the server are reachable, then looks up
   * tempusername. Its result is true only when the name is free, and in that case onPostExecute
   * launches addUserTask.
   */
  private class checkUsername extends AsyncTask<Void, Void, Boolean> {
    private String errorTextString;
    /**
     * Separate from the activity's dialog field, so this dialog is dismissed only in
     * onPostExecute.
     */
    ProgressDialog dialog;

    @Override
    protected void onPreExecute() {
      dialog = new ProgressDialog(mContext);
      dialog.setMessage("Checking availability...");
      // Not cancelable, so the user cannot touch the form while the request is in flight.
      dialog.setCancelable(false);
      dialog.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mContext));
      dialog.show();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

      // isOnline runs first and short-circuits, so no HTTP request is made when there is no active
      // network.
      if (!isOnline() || !checkServer()) {
        errorTextString = "Connection failed";
        return false;
      }

      // Check if the username has previously been used
      if (checkUser(tempusername)) {
        errorTextString = "Username not available";
        return false;
      }
      return true;
    }/* doInBackground */

    @Override
    protected void onPostExecute(final Boolean success) {
      // Dismissed on both outcomes, before the next task's dialog or the error banner appears.
      if (dialog != null) if (dialog.isShowing()) dialog.dismiss();
      if (success) {
        // Chains the second task, which shows its own progress dialog.
        new addUserTask().execute();
      } else {
        //Let user know there was an error
        errorText.setText(errorTextString);
        Animation slideIn = AnimationUtils.loadAnimation(mContext, R.anim.slidedown);
        slideIn.setDuration(500);

        final Animation slideOut = AnimationUtils.loadAnimation(mContext, R.anim.slideup);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
          public void onAnimationEnd(Animation animation) {
            error.setVisibility(View.GONE);
          }

          public void onAnimationStart(Animation animation) {
          }

          public void onAnimationRepeat(Animation animation) {
          }
        });
        slideOut.setDuration(500);
        slideOut.setStartOffset(3000);

        slideIn.setAnimationListener(new Animation.AnimationListener() {
          public void onAnimationEnd(Animation animation) {
            error.startAnimation(slideOut);
          }

          public void onAnimationStart(Animation animation) {
          }

          public void onAnimationRepeat(Animation animation) {
          }
        });
        error.setVisibility(View.VISIBLE);
        error.startAnimation(slideIn);
      }
    }
  }

  /**
   * Second background step: pings again, hashes the password and posts the account. On success it
   * returns the result Intent and finishes without dismissing its dialog; onDestroy dismisses it.
   */
  private class addUserTask extends AsyncTask<Void, Void, Boolean> {
    private byte[] passwordViewByte;
    private String errorTextString;
    private String emailViewText;

    @Override
    protected void onPreExecute() {
      // Assigned to the activity field, unlike checkUsername's dialog, so onDestroy can dismiss it
      // after finish().
      dialog = new ProgressDialog(mContext);
      dialog.setMessage("Creating credentials...");
      dialog.setCancelable(false);
      dialog.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mContext));
      dialog.show();
      // The view text is read here on the UI thread, since doInBackground runs off it; getBytes
      // uses the platform default charset.
      passwordViewByte = passwordView.getText().toString().getBytes();
      emailViewText = emailView.getText().toString();
    }

    @Override
    protected Boolean doInBackground(Void... params) {

      // Repeats the reachability test before the write, with the same "Connection failed" message
      // on failure.
      if (!isOnline() || !checkServer()) {
        errorTextString = "Connection failed";
        return false;
      }

      try {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(passwordViewByte, 0, passwordViewByte.length);
        // The digest bytes become a non-negative BigInteger, then uppercase hex zero-padded to 32
        // characters, so a digest starting with byte 0x0A keeps its leading "0A" instead of
        // shortening to "A".
        hashPassword = String.format("%1$032X", new BigInteger(1, md.digest()));
      } catch (NoSuchAlgorithmException e) {
        e.printStackTrace();
        return false;
      }
      if (hashPassword.equals("")) {
        errorTextString = "Connection failed";
        return false;
      }
      // Create a new user with a username and password
      if (addUser(tempusername, hashPassword, emailViewText)) {
        return true;
      }
      errorTextString = "Connection failed";
      return false;
    }/* doInBackground */

    @Override
    protected void onPostExecute(final Boolean success) {
      if (success) {
        // The caller receives the lowercased username and whether to stay logged in, both read
        // here on the UI thread.
        Intent data = new Intent();
        data.putExtra("username", tempusername);
        data.putExtra("keeplogged", keeplogged.isChecked());
        setResult(RESULT_OK, data);
        finish();
      } else {
        // The dialog is dismissed only on failure; on success finish() leads to onDestroy, which
        // closes it.
        if (dialog != null) if (dialog.isShowing()) dialog.dismiss();
        //Let user know there was an error
        errorText.setText(errorTextString);
        Animation slideIn = AnimationUtils.loadAnimation(mContext, R.anim.slidedown);
        slideIn.setDuration(500);

        final Animation slideOut = AnimationUtils.loadAnimation(mContext, R.anim.slideup);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
          public void onAnimationEnd(Animation animation) {
            error.setVisibility(View.GONE);
          }

          public void onAnimationStart(Animation animation) {
          }

          public void onAnimationRepeat(Animation animation) {
          }
        });
        slideOut.setDuration(500);
        slideOut.setStartOffset(3000);

        slideIn.setAnimationListener(new Animation.AnimationListener() {
          public void onAnimationEnd(Animation animation) {
            error.startAnimation(slideOut);
          }

          public void onAnimationStart(Animation animation) {
          }

          public void onAnimationRepeat(Animation animation) {
          }
        });
        error.setVisibility(View.VISIBLE);
        error.startAnimation(slideIn);
      }
    }
  }

  /**
   * Reports true while the active network is connected or still connecting, and false when there
   * is no active network.
   */
  private boolean isOnline() {
    ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo netInfo = cm.getActiveNetworkInfo();
    return netInfo != null && netInfo.isConnectedOrConnecting();
  }/* isOnline */

  /**
   * Posts select=ping to the API and returns true only for HTTP 200 whose first line, trimmed, is
   * "online". It waits up to 15 s to connect and 10 s for each read.
   */
  private static boolean checkServer() {

    HttpURLConnection urlConnection = null;
    InputStream inStream = null;
    try {
      URL url = new URL(res.getString(R.string.apiURL));
      urlConnection = (HttpURLConnection) url.openConnection();
      urlConnection.setReadTimeout(10000);
      urlConnection.setConnectTimeout(15000);
      urlConnection.setRequestMethod("POST");
      urlConnection.setDoInput(true);
      urlConnection.setDoOutput(true);

      // Send the POST data.
      Uri.Builder builder = new Uri.Builder().appendQueryParameter("select", "ping");
      // Sent as a form-encoded body, here exactly "select=ping".
      String query = builder.build().getEncodedQuery();
      OutputStream outStream = urlConnection.getOutputStream();
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outStream, StandardCharsets.UTF_8));
      writer.write(query);
      writer.flush();
      writer.close();
      outStream.close();
      // Start the query
      urlConnection.connect();
      // An HTTP error status makes getInputStream throw, which lands in the catch below and yields
      // false.
      inStream = urlConnection.getInputStream();
    } catch (Exception e) {
      Log.e("Debug", "checkServer");
      Log.e("Debug", "Error in http connection: " + e);
      return false;
    }
    try {
      if (urlConnection.getResponseCode() == 200) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, StandardCharsets.ISO_8859_1), 8);
        String line;
        line = reader.readLine();
        return line != null && line.trim().equals("online");
      }
    } catch (IOException e) {
      Log.e("Debug", "checkServer");
      Log.e("Debug", "Error converting result " + e);
    } finally {
      closeConnection(inStream, urlConnection);
    }
    // Reached for a non-200 status or a read error; both count as the server being down.
    return false;
  }

  /**
   * Asks the API for a user's info and returns true only when the first element of the JSON array
   * in the reply has a username equal to the one asked for. proUser sends the paid flag along with
   * the query.
   */
  private boolean checkUser(String username) {

    HttpURLConnection urlConnection = null;
    InputStream inStream = null;
    try {
      URL url = new URL(res.getString(R.string.apiURL));
      urlConnection = (HttpURLConnection) url.openConnection();
      urlConnection.setReadTimeout(10000);
      urlConnection.setConnectTimeout(15000);
      urlConnection.setRequestMethod("POST");
      urlConnection.setDoInput(true);
      urlConnection.setDoOutput(true);

      // Send the POST data.
      Uri.Builder builder = new Uri.Builder().appendQueryParameter("select", "getUserInfo").appendQueryParameter("username", username).appendQueryParameter("proUser", String.valueOf(appPrefs.isPaid()));
      String query = builder.build().getEncodedQuery();
      OutputStream outStream = urlConnection.getOutputStream();
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outStream, StandardCharsets.UTF_8));
      writer.write(query);
      writer.flush();
      writer.close();
      outStream.close();
      // Start the query
      urlConnection.connect();
      inStream = urlConnection.getInputStream();
    } catch (Exception e) {
      Log.e("Debug", "checkUser");
      Log.e("Debug", "Error in http connection: " + e);
      return false;
    }
    String response;
    try {
      if (urlConnection.getResponseCode() != 200) {
        return false;
      }
      BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, StandardCharsets.ISO_8859_1), 8);
      StringBuilder result = new StringBuilder();
      String line;
      line = reader.readLine();
      // The first line is appended even when it is null, so an empty body becomes "null\n", which
      // fails JSON parsing below and returns false.
      result.append(line).append("\n");
      while ((line = reader.readLine()) != null) result.append(line).append("\n");
      inStream.close();
      response = result.toString();
    } catch (IOException e) {
      Log.e("Debug", "checkUser");
      Log.e("Debug", "Error converting result " + e);
      return false;
    } finally {
      closeConnection(inStream, urlConnection);
    }
    // E.g. a reply of [{"username":"bob"}] for "bob" returns true, while an empty array throws
    // JSONException and returns false.
    try {
      JSONArray jArray = new JSONArray(response);
      JSONObject json_data = jArray.getJSONObject(0);
      String resultName = json_data.getString("username");
      // equals is case-sensitive, so the server must echo the lowercased name for a match.
      return resultName.equals(username);
    } catch (JSONException ignored) {
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return false;
  }/* checkUser */

  /**
   * Posts the username, the hashed password and the email with select=addUser, and returns true
   * only for HTTP 200 with a first line of "userAdded". The second parameter carries the hex hash
   * string, not raw bytes.
   */
  private boolean addUser(String username, String passwordViewByte, String email) {

    HttpURLConnection urlConnection = null;
    InputStream inStream = null;
    try {
      URL url = new URL(res.getString(R.string.apiURL));
      urlConnection = (HttpURLConnection) url.openConnection();
      urlConnection.setReadTimeout(10000);
      urlConnection.setConnectTimeout(15000);
      urlConnection.setRequestMethod("POST");
      urlConnection.setDoInput(true);
      urlConnection.setDoOutput(true);

      Uri.Builder builder = new Uri.Builder().appendQueryParameter("select", "addUser").appendQueryParameter("username", username).appendQueryParameter("password", passwordViewByte).appendQueryParameter("email", email);
      String query = builder.build().getEncodedQuery();
      OutputStream outStream = urlConnection.getOutputStream();
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outStream, StandardCharsets.UTF_8));
      writer.write(query);
      writer.flush();
      writer.close();
      outStream.close();
      // Start the query
      urlConnection.connect();
      inStream = urlConnection.getInputStream();
    } catch (Exception e) {
      Log.e("Debug", "addUser");
      Log.e("Debug", "Error in http connection: " + e);
      return false;
    }
    try {
      if (urlConnection.getResponseCode() == 200) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inStream, StandardCharsets.ISO_8859_1), 8);
        String line;
        line = reader.readLine();
        return line != null && line.trim().equals("userAdded");
      }
    } catch (IOException e) {
      Log.e("Debug", "addUser");
      Log.e("Debug", "Error converting result " + e);
      return false;
    } finally {
      closeConnection(inStream, urlConnection);
    }
    return false;
  }

  /**
   * A failed close is swallowed so that the disconnect still follows, and each null check skips a
   * stream or connection that was never created.
   */
  private static void closeConnection(InputStream inStream, HttpURLConnection urlConnection) {
    try {
      if (inStream != null) inStream.close();
    } catch (IOException ignored) {
    }
    if (urlConnection != null) urlConnection.disconnect();
  }

  @Override
  public void onDestroy() {
    // Closes addUserTask's dialog, which stays open on success until the activity is destroyed
    // after finish().
    if (dialog != null) if (dialog.isShowing()) dialog.dismiss();
    super.onDestroy();
  }

}/* CreateAccount */
