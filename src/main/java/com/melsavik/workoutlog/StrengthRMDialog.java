/*
 * Estimates an exercise's one-rep max with the Epley formula, weight × (1 + reps / 30), and
 * suggests nearby weights. onCreateDialog reads the exercise id and unit, starts OneRMTask and
 * builds the dialog from its layout. The task shows a progress dialog, scans every logged set of
 * the exercise in the background to keep the set with the highest estimate, and derives rep counts
 * at 10 and 5 units lighter and heavier. onPostExecute then fills the layout with the estimate and
 * a row per suggestion, or shows the no-data message.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

/*
AlertDialog showing the estimated one-rep max of an exercise.
 */

public class StrengthRMDialog extends DialogFragment {

    private String id;
    private Activity mActivity;
    private MySQLiteHelper dbHelper;
    private SQLiteDatabase database;
    /**
     * Static, shared by every instance and replaced on each onCreateDialog.
     */
    protected static Preferences appPrefs;
    private String weightLabelString;
    private String TAG = "SWL.Strength1RMDialog";
    /**
     * These views are assigned in onCreateDialog and read only by OneRMTask.onPostExecute.
     */
    private TextView no1RM;
    private TextView rmEpley;
    private TextView rmTitle;
    private LinearLayout rmLayout;
    private LinearLayout mainContainer;

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");
        super.onAttach(activity);
        // Kept until onDetach; the task's onPreExecute passes it to the progress drawable.
        this.mActivity = activity;
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
        this.mActivity = null;
    }

    /**
     * The exercise id goes into arguments so a recreated dialog can read it back.
     */
    public static StrengthRMDialog newInstance(String id) {
        StrengthRMDialog strength1RMDialog = new StrengthRMDialog();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        strength1RMDialog.setArguments(bundle);
        return strength1RMDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get bundle
        Bundle args = getArguments();
        // The id is bound as a parameter in the sets query.
        id = args.getString("id"); // Get exercise ID

        // Init db
        dbHelper = new MySQLiteHelper(mActivity);

        // Get shared prefs
        appPrefs = new Preferences(mActivity);
        // Only the label changes with the unit; stored weights are used as they are.
        if (appPrefs.isStandard()) {
            weightLabelString = "LB";
        } else {
            weightLabelString = "KG";
        }

        // Calculate the 1RM
        new OneRMTask().execute();

        // Build dialog
        View view = View.inflate(mActivity, R.layout.strengthrmdialog, null);
        // The task was started above, but its onPostExecute runs on the UI thread after
        // onCreateDialog returns, so these fields are set by the time it reads them.
        rmTitle = view.findViewById(R.id.rmTitle);
        rmLayout = view.findViewById(R.id.rmLayout);
        rmEpley = view.findViewById(R.id.rmEpley);
        TextView rmEpleyLabel = view.findViewById(R.id.rmEpleyLabel);
        mainContainer = view.findViewById(R.id.mainContainer);
        no1RM = view.findViewById(R.id.no1RM);
        // The unit label sits beside the estimate value.
        rmEpleyLabel.setText(weightLabelString);
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        dialog.setTitle("1RM helper");
        dialog.setView(view);
        // The empty listener still adds the button; AlertDialog dismisses itself when it is
        // pressed.
        dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        return dialog.create();
    }

    private void open() throws SQLException {
        // Returns the helper's shared database, which close() below closes again.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Reopens when the database was never opened or has since been closed.
     */
    private void checkDBForOpen(){
        if (database != null){
            if(!database.isOpen()){
                open();
            }
        }
        else{
            open();
        }
    }

    private void close() {
        dbHelper.close();
    }

    /**
     * Whole values drop the decimal, e.g. 135.0f gives "135" and 132.5f gives "132.5".
     */
    private static String formatWeight(float w) {
        return w == (long) w ? Long.toString((long) w) : Float.toString(w);
    }

    private class OneRMTask extends AsyncTask<Void, Void, String> {

        ProgressDialog dialog;
        /**
         * Highest estimate seen so far; weightValue and repsValue hold the set that produced it.
         */
        float rmEpleyValue;
        float weightValue;
        float repsValue;
        /**
         * Rows of {reps, weight, flag} in ascending weight order; flag 1 marks the logged best
         * set.
         */
        ArrayList<float[]> mSets;
        /**
         * True when no set with positive weight was found, so the dialog shows the no-data
         * message.
         */
        boolean noRMEpley;

        @Override
        protected void onPreExecute() {

            // Build dialog
            dialog = new ProgressDialog(getActivity(), R.style.GenericProgressIndicatorDialog);
            // Cannot be dismissed by the user; onPostExecute dismisses it when the work is done.
            dialog.setCancelable(false);
            dialog.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mActivity));
            dialog.show();

            // Init variables
            rmEpleyValue = Float.MIN_VALUE;
            // rmEpleyValue starts at Float.MIN_VALUE, the smallest positive float, so a set
            // estimated at zero weight never replaces it.
            noRMEpley = false;
        }

        @Override
        protected String doInBackground(Void... params) {

            mSets = new ArrayList<>();

            // Get rep-weight pairs for this exercise
            open();
            checkDBForOpen();
            // Joins reps to their workouts to get every set of this exercise across all workouts,
            // oldest rep id first.
            String select = "SELECT r.rep, r.weight FROM workouts w, reps r " +
                    "WHERE w.id = r.date_id AND w.exercise_id = ? ORDER BY r.id ASC";
            Log.d(TAG, select);
            Cursor cursor = null;
            if (!isCancelled()) {
                cursor = database.rawQuery(select, new String[]{String.valueOf(id)});
            }
            // cursor is null only when cancelled before the query, and the cancel check
            // short-circuits first.
            if (!isCancelled() && cursor.moveToFirst()) {
                while (!isCancelled() && !cursor.isAfterLast()) {
                    float rep = (float) cursor.getFloat(0);
                    if (isCancelled()) {
                        break;
                    }
                    float weight = (float) cursor.getFloat(1);
                    // Epley estimate, e.g. 100 for 5 reps gives 100 × (5/30 + 1) ≈ 116.67; a
                    // single rep counts its own weight.
                    float weightTotal;
                    // One RM set
                    if (cursor.getInt(0) == 1) {
                        weightTotal = weight;
                    } else {
                        weightTotal = weight * ((float) rep / 30 + 1);
                    }
                    // Strict comparison means a tie keeps the earlier set.
                    if (weightTotal > rmEpleyValue) { // Values for the highest 1RM
                        weightValue = weight;
                        rmEpleyValue = weightTotal;
                        repsValue = rep;
                    }
                    if (isCancelled()) {
                        break;
                    }
                    cursor.moveToNext();
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            // Closing before the calculation lets the math below run without the database.
            close();

            // Calculate +/- x amounts if a weighted set was found
            if (weightValue > 0 && weightValue != Float.MIN_VALUE) {
                Log.d(TAG, "Epley: " + rmEpleyValue);
                // Inverted Epley: reps = (1RM / weight − 1) × 30. With 116.67 from 100 × 5, weight
                // 90 gives (1.2963 − 1) × 30 ≈ 8.89, rounded to 9.
                long reps = Math.round(((rmEpleyValue / (weightValue - 10.0F)) - 1.0F) * 30.0);
                float weight = weightValue - 10.0F;
                // A lighter row is kept only with more reps than the best set and a positive
                // weight; at 95 the example gives 7 reps.
                if (reps > 0 && reps > repsValue && weight > 0) {
                    mSets.add(new float[]{reps, weight, 0});
                }

                reps = Math.round(((rmEpleyValue / (weightValue - 5.0F)) - 1.0F) * 30.0);
                weight = weightValue - 5.0F;
                if (reps > 0 && reps > repsValue && weight > 0) {
                    mSets.add(new float[]{reps, weight, 0});
                }
                // The best set sits between the lighter and heavier rows, keeping the list in
                // weight order.
                mSets.add(new float[]{repsValue, weightValue, 1});
                reps = Math.round(((rmEpleyValue / (weightValue + 5.0F)) - 1.0F) * 30.0);
                weight = weightValue + 5.0F;
                // Heavier rows need fewer reps than the best set; the example gives 3 at 105 and 2
                // at 110, and a count that rounds to 0 drops the row.
                if (reps > 0 && reps < repsValue && weight > 0) {
                    mSets.add(new float[]{reps, weight, 0});
                }

                reps = Math.round(((rmEpleyValue / (weightValue + 10.0F)) - 1.0F) * 30.0);
                weight = weightValue + 10.0F;
                if (reps > 0 && reps < repsValue && weight > 0) {
                    mSets.add(new float[]{reps, weight, 0});
                }

            } else { // No weight values for this exercise
                // Covers no rows at all and sets whose weights are all zero, since weightValue is
                // then still 0.
                noRMEpley = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismiss dialog
            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // The estimate is rounded to a whole number, e.g. 116.67 shows as 117.
            if (!noRMEpley) { // At least one set entered

                // Set Epley 1RM
                rmEpley.setText(Long.toString(Math.round(rmEpleyValue)));
                no1RM.setVisibility(View.GONE);
                rmLayout.setVisibility(View.VISIBLE);
                rmTitle.setVisibility(View.VISIBLE);

                // Add weight increase to main container
                for (int i = 0; i < mSets.size(); i++) {
                    // One row is inflated per mSets entry and added in list order, lightest weight
                    // first.
                    LayoutInflater inflater = LayoutInflater.from(mainContainer.getContext());
                    LinearLayout view = (LinearLayout)inflater.inflate
                            (R.layout.strengthrmdialoglistview, null);

                    TextView reps = view.findViewById(R.id.reps);
                    TextView repsAt = view.findViewById(R.id.repsAt);
                    TextView weight = view.findViewById(R.id.weight);
                    TextView weightLabel = view.findViewById(R.id.weightLabel);

                    if (!isCancelled()) {
                        // Rep counts are whole numbers already, from Math.round or the stored rep,
                        // so the cast only drops ".0".
                        reps.setText(Long.toString((long) mSets.get(i)[0]));
                    } else {
                        break;
                    }
                    if (!isCancelled()) {
                        weight.setText(formatWeight(mSets.get(i)[1]));
                    } else {
                        break;
                    }
                    if (!isCancelled()) {
                        weightLabel.setText(weightLabelString);
                    } else {
                        break;
                    }
                    if (!isCancelled()) {
                        mainContainer.addView(view);
                    } else {
                        break;
                    }

                    // Bold 1rm row
                    if (mSets.get(i)[2] == 1) {
                        // Style changes after addView still show, as the views are redrawn.
                        reps.setTypeface(null, Typeface.BOLD);
                        repsAt.setTypeface(null, Typeface.BOLD);
                        weight.setTypeface(null, Typeface.BOLD);
                        weightLabel.setTypeface(null, Typeface.BOLD);
                    }
                }
            } else {
                // The no-data message replaces the estimate block and its title.
                no1RM.setVisibility(View.VISIBLE);
                rmLayout.setVisibility(View.GONE);
                rmTitle.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }
}
