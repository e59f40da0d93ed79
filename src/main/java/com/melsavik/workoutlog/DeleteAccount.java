/*
 * Lets the user delete their server account by entering a username and password. Tapping the
 * delete area checks that both fields are filled, asks for confirmation and then starts
 * deleteAccountTask. The task checks connectivity, pings the API URL expecting "online", and posts
 * the credentials as JSON to the delete URL, succeeding only when the response status is "true".
 * On success it logs out locally, returns RESULT_OK with an "accountDeleted" extra and finishes.
 * On failure the message in errorTextString slides into view and hides again a few seconds later.
 * errorTextString is written on the background thread and read in onPostExecute.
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
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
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

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteAccount extends AppCompatActivity {
	private Ads myAds;
	/**
	 * Reference to this activity, used by the inner task and listeners as a Context.
	 */
	private DeleteAccount mContext;
	private static final String TAG = "SWL.DeleteAccount";
	protected Preferences appPrefs;
	private TextView usernameView;
	private TextView passwordView;
	private TextView errorText;
	private LinearLayout error;

	/**
	 * Set by doInBackground and possibly overwritten by deleteUser with the server's hint;
	 * onPostExecute shows it only when the task fails.
	 */
	private String errorTextString;

	/**
	 * Static so that the static checkServer can read the API URL; it is assigned in onCreate, so
	 * checkServer depends on onCreate having run.
	 */
	private static Resources res;

	/**
	 * Held at activity level so onDestroy can dismiss it if the activity goes away while a request
	 * is running.
	 */
	private ProgressDialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		appPrefs = new Preferences(this);
		// The theme is set before super.onCreate and setContentView so that it applies to the
		// inflated views; any value other than "System" or "Light" gives the dark theme.
		if (appPrefs.getCurrentAppTheme().equals("System")) {
			setTheme(R.style.AppThemeDayNight);
		} else if (appPrefs.getCurrentAppTheme().equals("Light")) {
			setTheme(R.style.AppTheme);
		} else {
			setTheme(R.style.AppThemeDark);
		}
		super.onCreate(savedInstanceState);
		setContentView(R.layout.deleteaccount);
		mContext = this;
		res = getResources();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// Unpaid users get ads loaded into the container; paid users have the ad layout hidden.
		if (!appPrefs.isPaid()) {
			myAds = new Ads(this);
			LinearLayout adViewLayout = findViewById(R.id.adViewContainer);
			TextView adViewText = findViewById(R.id.adViewText);
			Display display = getWindowManager().getDefaultDisplay();
			myAds.loadAds(adViewLayout, adViewText, display);
		} else {
			LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.adViewLayout);
			adViewLayout.setVisibility(LinearLayout.GONE);
		}
		if (appPrefs.getKeepScreenOn()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		error = (LinearLayout)findViewById(R.id.error);
		errorText = (TextView)findViewById(R.id.errorText);
		usernameView = (TextView)findViewById(R.id.username);
		passwordView = (TextView)findViewById(R.id.password);
		LinearLayout deleteLayout = (LinearLayout)findViewById(R.id.deleteLayout);
		usernameView.setText("");
		passwordView.setText("");
		deleteLayout.setOnClickListener(DeleteOnClickListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Repeats the ad setup from onCreate on a configuration change; myAds is created in
		// onCreate only for unpaid users.
		if (!appPrefs.isPaid()) {
			LinearLayout adViewLayout = findViewById(R.id.adViewContainer);
			TextView adViewText = findViewById(R.id.adViewText);
			Display display = getWindowManager().getDefaultDisplay();
			myAds.reloadAds(adViewLayout, adViewText, display);
		} else {
			LinearLayout adViewLayout = (LinearLayout) findViewById(R.id.adViewLayout);
			adViewLayout.setVisibility(LinearLayout.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Returns false when there is no active network; a network that is still connecting counts
		// as online.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}

	private class deleteAccountTask extends AsyncTask<Void, Void, Boolean> {
		private String tempusername;
		private String temppassword;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(mContext);
			dialog.setMessage("Checking credentials...");
			// Not cancelable, so the user cannot dismiss the progress dialog while the request is
			// running.
			dialog.setCancelable(false);
			dialog.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mContext));
			dialog.show();
			// The fields are read here on the UI thread, not in doInBackground. The username is
			// lowercased with the default locale and trimmed, so " Alice " is sent as "alice"; the
			// password is sent unchanged.
			tempusername = usernameView.getText().toString().toLowerCase(Locale.getDefault()).trim();
			temppassword = passwordView.getText().toString();
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Each failed check returns false with errorTextString set, and onPostExecute shows
			// that message.
			if (!isOnline()) {
				errorTextString = "Connection failed";
				return false;
			}
			// Check to see if the server is online
			if (!checkServer()) {
				errorTextString = "Connection failed";
				return false;
			}
			// Actually delete the account
			errorTextString = "Invalid username or password";
			if (deleteUser(tempusername, temppassword)) {
				return true;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// Local login state is cleared only after the server reports success.
				appPrefs.logout();
				Toast.makeText(mContext, "Account Deleted", Toast.LENGTH_LONG).show();
				Intent returnIntent = new Intent();
				returnIntent.putExtra("accountDeleted", true);
				setResult(RESULT_OK, returnIntent);
				finish();
			} else {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// Show error message
				errorText.setText(errorTextString);
				// Slide-down runs for 500 ms, and its end starts slide-up. Slide-up waits 3000 ms,
				// runs for 500 ms and then hides the error bar, so the message is visible for
				// about four seconds.
				Animation slidedown = AnimationUtils.loadAnimation(mContext, R.anim.slidedown);
				slidedown.setDuration(500);
				final Animation slideup = AnimationUtils.loadAnimation(mContext, R.anim.slideup);
				slideup.setAnimationListener(new AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						error.setVisibility(View.GONE);
					}
					public void onAnimationRepeat(Animation animation) {
					}
					public void onAnimationStart(Animation animation) {
					}
				});
				slideup.setDuration(500);
				slideup.setStartOffset(3000);
				slidedown.setAnimationListener(new AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						error.startAnimation(slideup);
					}
					public void onAnimationRepeat(Animation animation) {
					}
					public void onAnimationStart(Animation animation) {
					}
				});
				// The bar is made visible before the slide-down starts so that the animation can
				// be seen.
				error.setVisibility(View.VISIBLE);
				error.startAnimation(slidedown);
			}
		}
	}

	/**
	 * POSTs the form-encoded query "select=ping" to the API URL. It returns true only for HTTP 200
	 * with a first line that reads "online" after trimming. Any exception while sending returns
	 * false.
	 */
	private static boolean checkServer() {
		URL url;
		HttpURLConnection conn;
		InputStream responseStream;
		try {
			url = new URL(res.getString(R.string.apiURL));
			conn = (HttpURLConnection) url.openConnection();
			// Up to 15 seconds to connect and 10 seconds to read before an exception leads to
			// false.
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			Uri.Builder builder = new Uri.Builder()
					.appendQueryParameter("select", "ping");
			String query = builder.build().getEncodedQuery();
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
			writer.write(query);
			writer.flush();
			writer.close();
			os.close();
			conn.connect();
			responseStream = conn.getInputStream();
		} catch (Exception e) {
			Log.d(TAG, "checkServer");
			Log.d(TAG, "Error in http connection: " + e);
			return false;
		}
		//recieve the response
		try {
			if (conn.getResponseCode() == 200) {
				//Get Response
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(responseStream, StandardCharsets.ISO_8859_1), 8);
				String tmp;
				tmp = bufferedReader.readLine();
				// readLine returns null on an empty body, which gives false.
				return tmp != null && tmp.trim().equals("online");
			} else {
				return false;
			}
		} catch (IOException e) {
			Log.d(TAG, "checkServer");
			Log.d(TAG, "Error converting result " + e);
			return false;
		} finally {
			// Runs however the response handling above returns, so the connection is released on
			// success, on a non-200 code and on read errors.
			conn.disconnect();
		}
	}

	/**
	 * Sends {"username":..., "password":...} as UTF-8 JSON. It returns true only for HTTP 200
	 * whose JSON has a "status" string of "true". On any exception during sending it returns false
	 * and errorTextString keeps its earlier value.
	 */
	private boolean deleteUser(String username, String password) {
		URL url;
		HttpURLConnection conn;
		InputStream responseStream;
		try {
			url = new URL(res.getString(R.string.deleteAccountURL));
			conn = (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
			conn.setRequestProperty("Accept", "application/json");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			//Create JSONObject here
			JSONObject jsonParam = new JSONObject();
			jsonParam.put("username", username);
			jsonParam.put("password", password);
			DataOutputStream os = new DataOutputStream(conn.getOutputStream());
			os.write(jsonParam.toString().getBytes(StandardCharsets.UTF_8));
			os.flush();
			os.close();
			conn.connect();
			responseStream = conn.getInputStream();
		} catch (Exception e) {
			Log.d(TAG, "HttpURLConnection");
			Log.d(TAG, "Error in http connection: " + e);
			return false;
		}
		//Receive the response from the server
		try {
			//Get Response
			if (conn.getResponseCode() == 200) {
				BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(responseStream, StandardCharsets.ISO_8859_1), 8);
				StringBuilder jsonString = new StringBuilder();
				// The first line is appended without a null check; an empty body appends "null",
				// which fails to parse as an object and ends in the JSONException branch,
				// returning false.
				jsonString.append(bufferedReader.readLine()).append("\n");
				String tmp;
				while ((tmp = bufferedReader.readLine()) != null) {
					jsonString.append(tmp).append("\n");
				}
				responseStream.close();
				String result = jsonString.toString();
				JSONObject jResult = new JSONObject(result);
				// The hint at data.message.hint is read before the status, so a reply without that
				// path throws JSONException and returns false even if its status is "true".
				errorTextString = jResult.getJSONObject("data").getJSONObject("message").getString("hint");
				return jResult.getString("status").equals("true");

			} else {
				// Any non-200 code is a failure, and the message stays "Invalid username or
				// password".
				return false;
			}
		} catch (IOException e) {
			Log.d(TAG, "BufferedReader");
			Log.d(TAG, "Error converting result " + e);
			return false;
		} catch (JSONException e) {
			return false;
		} catch (ParseException e) {
			e.printStackTrace();
			return false;
		} finally {
			conn.disconnect();
		}
	}

	public View.OnClickListener DeleteOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String message = "";
			boolean error = false;
			// The username check runs second, so when both fields are empty the message shown is
			// "Enter a username".
			if (passwordView.getText().toString().length() < 1) {
				error = true;
				message = "Enter a password";
			}
			if (usernameView.getText().toString().length() < 1) {
				error = true;
				message = "Enter a username";
			}
			if (!error) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("Caution");
				builder.setMessage("This will immediately, and permanently delete your account and all associated data!");
				// The deletion starts only on Confirm; closing the caution dialog any other way
				// does nothing.
				builder.setPositiveButton("Confirm", (dialog, which) -> {
					new deleteAccountTask().execute();
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			} else {
				errorText.setText(message);
				Animation slidedown = AnimationUtils.loadAnimation(mContext, R.anim.slidedown);
				slidedown.setDuration(500);
				final Animation slideup = AnimationUtils.loadAnimation(mContext, R.anim.slideup);
				slideup.setAnimationListener(new AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						// The qualified name is needed because the local boolean error in onClick
						// hides the field of the same name.
						DeleteAccount.this.error.setVisibility(View.GONE);
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationStart(Animation animation) {
					}
				});
				slideup.setDuration(500);
				slideup.setStartOffset(3000);
				slidedown.setAnimationListener(new AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						DeleteAccount.this.error.startAnimation(slideup);
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationStart(Animation animation) {
					}
				});
				DeleteAccount.this.error.setVisibility(LinearLayout.VISIBLE);
				DeleteAccount.this.error.startAnimation(slidedown);
			}
		}
	};

	@Override
	public void onDestroy() {
		// Dismissing here keeps a progress dialog that is still showing from outliving its
		// activity.
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}
}
