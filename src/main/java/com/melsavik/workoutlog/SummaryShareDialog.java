/*
 * Offers a dialog of ways to share a workout summary. newInstance stores the summary text in the
 * argument bundle. onCreateDialog sends an Analytics event, reads the text back, inflates the
 * layout and keeps its share rows in fields. onStart then sets click handlers on two of those
 * rows; each handler starts a share intent and dismisses the dialog. The attached activity is held
 * from onAttach to onDetach and serves as the context throughout, so the dialog is built and used
 * only while attached.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.plus.PlusShare;

public class SummaryShareDialog extends DialogFragment {
  /**
   * Read from the arguments in onCreateDialog; both click handlers append it to their share
   * messages.
   */
  private String description;
  private String twitterDescString;
  private LinearLayout moreShare, twitterShare, fbShare, gPlusShare;

  /**
   * Set in onAttach and cleared in onDetach; onCreateDialog and the click handlers dereference it,
   * so they must run between those two calls.
   */
  private Activity mActivity;
  private String TAG = "com.melsavik.workoutlog.SummaryShareDialog";

  @Override
  public void onAttach(Activity activity) {
    Log.d(TAG, "onAttach");
    super.onAttach(activity);
    this.mActivity = activity;
  }

  @Override
  public void onDetach() {
    Log.d(TAG, "onDetach");
    super.onDetach();
    this.mActivity = null;
  }

  /**
   * Passing the text through setArguments lets the framework recreate the fragment with the same
   * bundle, which onCreateDialog reads back.
   */
  public static SummaryShareDialog newInstance(String description, String twitterDescString) {
    SummaryShareDialog frag = new SummaryShareDialog();
    Bundle args = new Bundle();
    args.putString("description", description);
    args.putString("twitterDescString", twitterDescString);
    frag.setArguments(args);
    return frag;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Report to Analytics that this dialog was shown.
    SimpleWorkoutLog application = (SimpleWorkoutLog) mActivity.getApplication();
    // The tracker comes from the application object cast to SimpleWorkoutLog; one event is sent
    // each time the dialog is built.
    Tracker mGaTracker = application.getTracker(SimpleWorkoutLog.TrackerName.APP_TRACKER);
    mGaTracker.send(new HitBuilders.EventBuilder().setCategory("Dialog").setAction("SummaryShare").build());

    description = getArguments().getString("description");
    twitterDescString = getArguments().getString("twitterDescString");

    View view = View.inflate(mActivity, R.layout.summarysharedialog, null);
    // Kept in fields because listeners are attached later, in onStart, once the dialog exists.
    fbShare = (LinearLayout) view.findViewById(R.id.fbShare);
    gPlusShare = (LinearLayout) view.findViewById(R.id.gPlusShare);
    twitterShare = (LinearLayout) view.findViewById(R.id.twitterShare);
    moreShare = (LinearLayout) view.findViewById(R.id.moreShare);

    AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
    builder.setView(view);
    builder.setTitle("Share summary via...");
    return builder.create();
  }

  @Override
  public void onStart() {
    super.onStart();
    // getDialog can return null, for example when the fragment is not shown as a dialog, so
    // listeners are attached only when there is one; each later onStart replaces them.
    final AlertDialog dialog = (AlertDialog) getDialog();
    if (dialog != null) {

      gPlusShare.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Launch the Google+ share dialog.
          Intent shareIntent = new PlusShare.Builder(mActivity)
                  .setType("text/plain")
                  .setText("I just logged a workout with Simple Workout Log! Summary: " + description + " #SimpleWorkoutLog")
                  .setContentUrl(Uri.parse("https://www.fitness-journal.example"))
                  .getIntent();
          // Dismissing right after launching means each tap starts exactly one share.
          startActivity(shareIntent);
          dialog.dismiss();
        }
      });

      moreShare.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // A plain-text send intent shown through a chooser lets the user pick any app that
          // accepts text.
          Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
          emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Share Summary");
          emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "I just logged a workout with Simple Workout Log! Summary: " + description);
          emailIntent.setType("text/plain");

          try {
            // If no app handles the intent, ActivityNotFoundException is caught and shown as a
            // short toast; the dialog is dismissed either way.
            startActivity(Intent.createChooser(emailIntent, "Share summary via..."));
          } catch (ActivityNotFoundException ex) {
            Toast.makeText(mActivity, "There is no message client installed.", Toast.LENGTH_SHORT).show();
          }
          dialog.dismiss();
        }
      });

    }
  }

}
