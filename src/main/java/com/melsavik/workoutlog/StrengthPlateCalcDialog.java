/*
 * Works out how many plates of each enabled size go on each side of a barbell to reach a typed
 * target weight, then draws the result inside an alert dialog. The dialog restores the plate
 * checkboxes from Preferences and writes every toggle back. A unit preference picks pound or
 * kilogram plates and the default bar weight. Pressing calculate starts one of two parallel
 * AsyncTasks. Each task validates input on the UI thread, fills plates greedily in the background,
 * falls back to exactPlatePairs when weight is left over, and renders a Bitmap. The tasks share
 * mainContainer and dialogWidth with the fragment and report through the error or notify banners.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.math.BigDecimal;
import java.util.Arrays;

import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

/**
 * Holds view references that onCreateDialog fills and the inner task classes read directly. The
 * tasks therefore rely on onCreateDialog having run and on mActivity being set while they build
 * paints and load animations.
 */
public class StrengthPlateCalcDialog extends DialogFragment {

    /**
     * Static, so every instance of this dialog sees the Preferences object created by the most
     * recent onCreateDialog. It is assigned before any checkbox listener or task can read it.
     */
    protected static Preferences appPrefs;
    /**
     * Set in onAttach and cleared in onDetach. It serves as the Context for inflating the layout,
     * building Preferences and the AlertDialog, resolving theme colours and loading banner
     * animations.
     */
    private Activity mActivity;
    /**
     * Banner made visible and slid in when any validation step fails; errorText carries the
     * message that the task chose.
     */
    private LinearLayout error;
    private TextView errorText;
    /**
     * Banner for the rounding notice shown when no combination of enabled plates reaches the
     * target exactly; notifyText carries that message.
     */
    private LinearLayout notify;
    private TextView notifyText;
    /**
     * Each calculation empties this container in onPreExecute and, on success, adds one ImageView
     * holding the drawn bar. Its measured width also becomes the bitmap width.
     */
    private LinearLayout mainContainer;
    /**
     * Pixel width of mainContainer, captured on the UI thread in onPreExecute and read later in
     * doInBackground. Every layout choice in the drawing code compares against half of this value.
     */
    private int dialogWidth;

    /**
     * One checkbox per pound plate size. Only CalculateLBTask reads these, and each listener
     * mirrors its state into Preferences.
     */
    private CheckBox plate100lb;
    private CheckBox plate55lb;
    private CheckBox plate45lb;
    private CheckBox plate35lb;
    private CheckBox plate25lb;
    private CheckBox plate20lb;
    private CheckBox plate15lb;
    private CheckBox plate10lb;
    private CheckBox plate5lb;
    private CheckBox plate2dot5lb;
    private CheckBox plate1dot25lb;
    /**
     * One checkbox per kilogram plate size, read only by CalculateKGTask. They are stored through
     * separate Preferences setters from the pound set, so switching units keeps both selections.
     */
    private CheckBox plate50kg;
    private CheckBox plate25kg;
    private CheckBox plate20kg;
    private CheckBox plate15kg;
    private CheckBox plate10kg;
    private CheckBox plate7dot5kg;
    private CheckBox plate5kg;
    private CheckBox plate2dot5kg;
    private CheckBox plate1dot25kg;
    private CheckBox platedot5kg;
    private CheckBox platedot25kg;

    /**
     * Target total weight field. It is parsed in onPreExecute and overwritten with the loadable
     * total whenever the result had to be rounded.
     */
    private EditText weight;
    /**
     * Bar weight field, prefilled with 45 or 20 by the unit preference. Its value is subtracted
     * from the target before any plate is counted.
     */
    private EditText barWeight;

    private String TAG = "StrengthPlateCalcDialog";

    /**
     * Stores the activity so that onCreateDialog, which runs later in the fragment lifecycle, can
     * inflate views and build Preferences from it.
     */
    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");
        super.onAttach(activity);
        mActivity = activity;
    }

    /**
     * Drops the activity reference once detached, so code that still reads mActivity after this
     * point gets null.
     */
    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
        mActivity = null;
    }

    /**
     * Takes no arguments; all starting state comes from Preferences and the layout when the dialog
     * is built.
     */
    public static StrengthPlateCalcDialog newInstance() {
        StrengthPlateCalcDialog strengthPlateCalcDialog = new StrengthPlateCalcDialog();
        return strengthPlateCalcDialog;
    }

    /**
     * Finds the views, restores checkbox state, attaches listeners and wraps the view in an
     * AlertDialog. Order matters here: checkboxes receive their saved state before any listener
     * exists, so restoring them does not write the same values straight back into Preferences.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built from mActivity, so onAttach must already have run. The new object replaces the
        // static one that any other instance of this dialog was using.
        appPrefs = new Preferences(mActivity);

        // Inflated without a parent; the AlertDialog becomes its host through setView further
        // down.
        View view = View.inflate(mActivity, R.layout.strengthplatecalcdialog, null);

        error = view.findViewById(R.id.error);
        errorText = view.findViewById(R.id.errorText);

        notify = view.findViewById(R.id.notify);
        notifyText = view.findViewById(R.id.notifyText);

        // Pound and kilogram checkboxes live in separate layouts, so the unit branch below can
        // hide a whole set with one visibility call.
        LinearLayout plateCalcLBLayout = view.findViewById(R.id.plateCalcLBLayout);
        plate100lb = view.findViewById(R.id.plate100lb);
        plate55lb = view.findViewById(R.id.plate55lb);
        plate45lb = view.findViewById(R.id.plate45lb);
        plate35lb = view.findViewById(R.id.plate35lb);
        plate25lb = view.findViewById(R.id.plate25lb);
        plate20lb = view.findViewById(R.id.plate20lb);
        plate15lb = view.findViewById(R.id.plate15lb);
        plate10lb = view.findViewById(R.id.plate10lb);
        plate5lb = view.findViewById(R.id.plate5lb);
        plate2dot5lb = view.findViewById(R.id.plate2dot5lb);
        plate1dot25lb = view.findViewById(R.id.plate1dot25lb);

        LinearLayout plateCalcKGLayout = view.findViewById(R.id.plateCalcKGLayout);
        plate50kg = view.findViewById(R.id.plate50kg);
        plate25kg = view.findViewById(R.id.plate25kg);
        plate20kg = view.findViewById(R.id.plate20kg);
        plate15kg = view.findViewById(R.id.plate15kg);
        plate10kg = view.findViewById(R.id.plate10kg);
        plate7dot5kg = view.findViewById(R.id.plate7dot5kg);
        plate5kg = view.findViewById(R.id.plate5kg);
        plate2dot5kg = view.findViewById(R.id.plate2dot5kg);
        plate1dot25kg = view.findViewById(R.id.plate1dot25kg);
        platedot5kg = view.findViewById(R.id.platedot5kg);
        platedot25kg = view.findViewById(R.id.platedot25kg);

        weight = view.findViewById(R.id.weight);
        barWeight = view.findViewById(R.id.barWeight);
        // Label beside the bar weight field; it is only set once by the unit branch and is not
        // kept as a field.
        final TextView barWeightLabel = view.findViewById(R.id.barWeightLabel);

        // Its click listener is the only place that starts a calculation task.
        final Button calculate = view.findViewById(R.id.calculate);
        mainContainer = view.findViewById(R.id.mainContainer);

        // Restores every plate box before any listener is attached, so none of these calls reaches
        // the setters registered below.
        plate100lb.setChecked(appPrefs.getPlate100());
        plate55lb.setChecked(appPrefs.getPlate55());
        plate45lb.setChecked(appPrefs.getPlate45());
        plate35lb.setChecked(appPrefs.getPlate35());
        plate25lb.setChecked(appPrefs.getPlate25());
        plate20lb.setChecked(appPrefs.getPlate20());
        plate15lb.setChecked(appPrefs.getPlate15());
        plate10lb.setChecked(appPrefs.getPlate10());
        plate5lb.setChecked(appPrefs.getPlate5());
        plate2dot5lb.setChecked(appPrefs.getPlate2dot5());
        plate1dot25lb.setChecked(appPrefs.getPlate1dot25());
        plate50kg.setChecked(appPrefs.getPlate50kg());
        plate25kg.setChecked(appPrefs.getPlate25kg());
        plate20kg.setChecked(appPrefs.getPlate20kg());
        plate15kg.setChecked(appPrefs.getPlate15kg());
        plate10kg.setChecked(appPrefs.getPlate10kg());
        plate7dot5kg.setChecked(appPrefs.getPlate7dor5kg());
        plate5kg.setChecked(appPrefs.getPlate5kg());
        plate2dot5kg.setChecked(appPrefs.getPlate2dot5kg());
        plate1dot25kg.setChecked(appPrefs.getPlate1dot25kg());
        platedot5kg.setChecked(appPrefs.getPlatedot5kg());
        platedot25kg.setChecked(appPrefs.getPlatedot25kg());

        // Chooses pounds when true. The choice sets which plate row shows, the default bar weight
        // and its label. For example, with isStandard true the bar field reads 45, the label reads
        // LB, and only the 100 lb to 1.25 lb boxes are visible.
        if (appPrefs.isStandard()) {
            plateCalcLBLayout.setVisibility(View.VISIBLE);
            plateCalcKGLayout.setVisibility(View.GONE);
            barWeight.setText("45");
            barWeightLabel.setText("LB");
        } else {
            plateCalcLBLayout.setVisibility(View.GONE);
            plateCalcKGLayout.setVisibility(View.VISIBLE);
            barWeight.setText("20");
            barWeightLabel.setText("KG");
        }

        // Each listener writes its box's new state straight into Preferences, so selections
        // persist without any save step and are restored on the next onCreateDialog.
        plate100lb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                appPrefs.setPlate100(isChecked);
            }
        });
        plate55lb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                appPrefs.setPlate55(isChecked);
            }
        });
        plate45lb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                appPrefs.setPlate45(isChecked);
            }
        });
        plate35lb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                appPrefs.setPlate35(isChecked);
            }
        });
        plate25lb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                appPrefs.setPlate25(isChecked);
            }
        });
        plate20lb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                appPrefs.setPlate20(isChecked);
            }
        });
        plate15lb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                appPrefs.setPlate15(isChecked);
            }
        });
        plate10lb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                appPrefs.setPlate10(isChecked);
            }
        });
        plate5lb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                appPrefs.setPlate5(isChecked);
            }
        });
        plate2dot5lb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                appPrefs.setPlate2dot5(isChecked);
            }
        });
        plate1dot25lb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                appPrefs.setPlate1dot25(isChecked);
            }
        });
        // The kilogram listeners follow the same one-box-to-one-setter pattern, using the kilogram
        // setters so the two unit sets never overwrite each other.
        plate50kg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                appPrefs.setPlate50kg(isChecked);
            }
        });
        plate25kg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                appPrefs.setPlate25kg(isChecked);
            }
        });
        plate20kg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                appPrefs.setPlate20kg(isChecked);
            }
        });
        plate15kg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                appPrefs.setPlate15kg(isChecked);
            }
        });
        plate10kg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                appPrefs.setPlate10kg(isChecked);
            }
        });
        plate7dot5kg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                appPrefs.setPlate7dot5kg(isChecked);
            }
        });
        plate5kg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                appPrefs.setPlate5kg(isChecked);
            }
        });
        plate2dot5kg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                appPrefs.setPlate2dot5kg(isChecked);
            }
        });
        plate1dot25kg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                appPrefs.setPlate1dot25kg(isChecked);
            }
        });
        platedot5kg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                appPrefs.setPlatedot5kg(isChecked);
            }
        });
        platedot25kg.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                appPrefs.setPlatedot25kg(isChecked);
            }
        });

        // Reads the unit preference again at click time to pick the task. A new task is built on
        // each click because an AsyncTask instance can execute only once. Its construction also
        // snapshots the checkbox states on the UI thread.
        calculate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (appPrefs.isStandard()) new CalculateLBTask().execute();
                else new CalculateKGTask().execute();
            }
        });

        // Gives the dialog a title, the custom view and one button. The Ok listener is empty
        // because AlertDialog buttons dismiss the dialog on their own.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Barbell Plate Calculator");
        builder.setView(view);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        return (builder.create());
    }

    /**
     * Resolves a theme attribute to a colour through the resource id the attribute points to. When
     * that id cannot be found, the method logs it and returns -1, which as an ARGB int is opaque
     * white. doInBackground calls this for the bar, plate and collar paints.
     */
    public int getAttributeColor(Context context,int attributeColor) {
        TypedValue typedValue = new TypedValue();
        // With resolveRefs set to true, references are followed so that resourceId names the final
        // resource, which getColor then looks up.
        context.getTheme().resolveAttribute(attributeColor, typedValue, true);
        int color = typedValue.resourceId;
        try {
            // Catching NotFoundException turns a missing colour into the fallback value, so the
            // lookup does not crash the drawing pass.
            color = context.getResources().getColor(color);
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "Not found color resource by id: " + color);
            color = -1;
        }
        return color;
    }

    /**
     * This returns pair counts per size that add up exactly to the load, or null if none exist.
     * Sizes of 0 are disabled. The first enabled size is the modulus, and the least reachable
     * amount with the other sizes is found for each remainder class.
     */
    private static int[] exactPlatePairs(long load, long[] sizes) {
        // Takes the first positive size. Both callers list sizes from heaviest to lightest, so
        // this is the heaviest enabled pair. For example, with only the 20 kg and 15 kg plates
        // enabled, the units are 0, 0, 80, 60, 0 and so on, and big becomes 2.
        int big = -1;
        for (int s = 0; s < sizes.length && big < 0; s++) if (sizes[s] > 0) big = s;
        if (big < 0) return null;
        // The heaviest size in units sets the number of remainder classes. This keeps the arrays
        // at most 200 long for kilograms (100.0 divided by 0.5) and 80 for pounds (200.0 divided
        // by 2.5).
        int mod = (int) sizes[big];
        // least[r] is the smallest total, built only from lighter sizes, that is congruent to r
        // modulo mod. via[r] is the index of the last size added on that best path.
        long[] least = new long[mod];
        int[] via = new int[mod];
        // MAX_VALUE marks classes not yet reached. Class 0 is reached with no lighter plates at
        // all.
        Arrays.fill(least, Long.MAX_VALUE);
        least[0] = 0;
        // Repeats relaxation passes until a full pass improves no class, like Bellman-Ford over
        // mod nodes with one edge per lighter size. Values only shrink and never drop below zero,
        // so the loop ends. Trace with mod 80 and one lighter size of 60: pass one sets
        // least[60]=60 and then least[40]=120. Pass two sets least[20]=180. Pass three changes
        // nothing.
        boolean changed = true;
        while (changed) {
            changed = false;
            for (int r = 0; r < mod; r++) {
                // Unreached classes are skipped. This also keeps MAX_VALUE from being added to and
                // wrapping round.
                if (least[r] == Long.MAX_VALUE) continue;
                // Only sizes after big are tried. Adding the heaviest size never changes the
                // class, and its count is worked out at the end from what is left.
                for (int s = big + 1; s < sizes.length; s++) {
                    if (sizes[s] <= 0) continue;
                    // Adding one pair of size s moves class r to (r + size) modulo mod.
                    int next = (int) ((r + sizes[s]) % mod);
                    // Only a strictly smaller total replaces the old one and records the size that
                    // reached it. On a tie the earlier path is kept, so the returned mix depends
                    // on the order of sizes.
                    if (least[r] + sizes[s] < least[next]) {
                        least[next] = least[r] + sizes[s];
                        via[next] = s;
                        changed = true;
                    }
                }
            }
        }
        // The load falls in class r, so the lightest possible mix of smaller plates for this load
        // totals least[r].
        int r = (int) (load % mod);
        // Any exact loading equals a multiple of mod plus lighter plates totalling at least
        // least[r]. So if least[r] exceeds the load, no loading exists. Unreached classes still
        // hold MAX_VALUE and return null here too.
        if (least[r] > load) return null;
        int[] counts = new int[sizes.length];
        // The rest divides evenly by mod because the load and least[r] share class r. Example:
        // load 120 units, mod 80, r 40 and least[40] 120 give zero heaviest pairs.
        counts[big] = (int) ((load - least[r]) / mod);
        // Walks back along via from class r to class 0, adding one pair of each size met. Each
        // step subtracts that size to reach the class whose least value produced this one.
        // Continuing the example, class 40 steps to 60 and then to 0. That gives two 15 kg pairs,
        // 120 units, which is 60 kg.
        while (r != 0) {
            int s = via[r];
            counts[s]++;
            // Adding mod before the last % keeps the class non-negative, since Java's % keeps the
            // sign of a negative left side. For example, (40 - 60) % 80 is -20, and (-20 + 80) %
            // 80 is 60.
            r = (int) (((r - sizes[s]) % mod + mod) % mod);
        }
        // Counts are pairs per size index, in the same order as sizes; disabled sizes stay at
        // zero.
        return counts;
    }

    /**
     * Cancelling the dialog triggers no extra work in this fragment.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
    }

    /**
     * A new instance is made per click. The field initializers run during construction in the
     * click listener on the UI thread, so the plate flags are fixed before any background work
     * starts. onPreExecute validates input, doInBackground counts plates and draws, and
     * onPostExecute shows the outcome.
     */
    private class CalculateKGTask extends AsyncTask<Void, Void, String> {
        /**
         * Set by validation in either onPreExecute or doInBackground. When true, drawing is
         * skipped and onPostExecute shows errorTextString instead of a picture.
         */
        boolean isError = false;
        String errorTextString = "";
        /**
         * Set when the loadable total falls short of the target. onPostExecute then shows
         * notifyTextString and writes the rounded total into the weight field.
         */
        boolean isNotify = false;
        String notifyTextString = "";
        /**
         * Non-cancelable spinner shown for the whole run. onPostExecute does anything at all only
         * while it is still showing.
         */
        ProgressDialog dialog;

        /**
         * Built in doInBackground and handed to a new ImageView in onPostExecute; it stays null
         * whenever isError is set.
         */
        Bitmap bitmap;

        /**
         * Snapshot of the kilogram checkboxes. Validation, the greedy pass and the exact search
         * all read these values, never the views.
         */
        Boolean booleanPlate50 = plate50kg.isChecked();
        Boolean booleanPlate25 = plate25kg.isChecked();
        Boolean booleanPlate20 = plate20kg.isChecked();
        Boolean booleanPlate15 = plate15kg.isChecked();
        Boolean booleanPlate10 = plate10kg.isChecked();
        Boolean booleanPlate7dot5 = plate7dot5kg.isChecked();
        Boolean booleanPlate5 = plate5kg.isChecked();
        Boolean booleanPlate2dot5 = plate2dot5kg.isChecked();
        Boolean booleanPlate1dot25 = plate1dot25kg.isChecked();
        Boolean booleanPlatedot5 = platedot5kg.isChecked();
        Boolean booleanPlatedot25 = platedot25kg.isChecked();

        /**
         * Divisors are pair weights, twice the plate, because each count puts one plate on each
         * side. For example, bigDecimal50 is 100.0, so a 100 kg load gives one 50 kg plate per
         * side. The names keep the plate size while the values hold the pair.
         */
        BigDecimal bigDecimal50 = new BigDecimal("100.0");
        BigDecimal bigDecimal25 = new BigDecimal("50.0");
        BigDecimal bigDecimal20 = new BigDecimal("40.0");
        BigDecimal bigDecimal15 = new BigDecimal("30.0");
        BigDecimal bigDecimal10 = new BigDecimal("20.0");
        BigDecimal bigDecimal7dot5 = new BigDecimal("15.0");
        BigDecimal bigDecimal5 = new BigDecimal("10.0");
        BigDecimal bigDecimal2dot5 = new BigDecimal("5.0");
        BigDecimal bigDecimal1dot25 = new BigDecimal("2.5");
        BigDecimal bigDecimaldot5 = new BigDecimal("1.0");
        BigDecimal bigDecimaldot25 = new BigDecimal("0.5");

        /**
         * bigDecimalWeight starts as the target. It becomes the load once the bar is subtracted,
         * shrinks to the greedy remainder, and ends as the rounded total if rounding happens.
         * bigDecimalStartWeight keeps the typed target for the exact search and the rounding step.
         */
        BigDecimal bigDecimalWeight;
        BigDecimal bigDecimalStartWeight;
        BigDecimal bigDecimalBarWeight;

        /**
         * Pair counts per size, zero for disabled sizes. Each count draws one plate per side in
         * the horizontal view and one row in the vertical stack.
         */
        Integer integerPlate50 = 0;
        Integer integerPlate25 = 0;
        Integer integerPlate20 = 0;
        Integer integerPlate15 = 0;
        Integer integerPlate10 = 0;
        Integer integerPlate7dot5 = 0;
        Integer integerPlate5 = 0;
        Integer integerPlate2dot5 = 0;
        Integer integerPlate1dot25 = 0;
        Integer integerPlatedot5 = 0;
        Integer integerPlatedot25 = 0;

        /**
         * Sum of all pair counts. It drives the plate-size loop, the choice of layout and the
         * height of the vertical bitmap.
         */
        Integer integerTotalPlates = 0;


        /**
         * Runs on the UI thread, so it reads the container width and the text fields here. The
         * checks run in order: some size is enabled, the target parses, the bar parses, and the
         * bar is not above the target. The first failure sets the message. For example, a target
         * of "abc" gives the target message, and the bar is never parsed.
         */
        @Override
        protected void onPreExecute() {
            // Captured on every run, so the picture matches the container's current width.
            dialogWidth = mainContainer.getWidth();

            dialog = new ProgressDialog(getActivity(), R.style.GenericProgressIndicatorDialog);
            // With cancelling turned off, the spinner stays until onPostExecute or onCancelled
            // dismisses it.
            dialog.setCancelable(false);
            dialog.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mActivity));
            dialog.show();

            if (!booleanPlate50 && !booleanPlate25 && !booleanPlate20 && !booleanPlate15 && !booleanPlate10 && !booleanPlate7dot5 && !booleanPlate5 && !booleanPlate2dot5 && !booleanPlate1dot25 && !booleanPlatedot5 && !booleanPlatedot25) {
                isError = true;
                errorTextString = "Select some available weights";
            } else {
                try {
                    // Parsing to a double and then calling valueOf gives a BigDecimal from the
                    // double's shortest string, so "135" becomes 135.0. An empty or non-numeric
                    // field throws NumberFormatException, which the outer catch handles.
                    bigDecimalWeight = BigDecimal.valueOf(Double.parseDouble(weight.getText().toString()));
                    // Parsed again into a separate field that keeps the typed target once
                    // bigDecimalWeight starts being reduced.
                    bigDecimalStartWeight = BigDecimal.valueOf(Double.parseDouble(weight.getText().toString()));
                    try {
                        bigDecimalBarWeight = BigDecimal.valueOf(Double.parseDouble(barWeight.getText().toString()));
                        // A bar heavier than the target would leave a negative load for the
                        // division steps. Equal values pass and give a load of zero with no
                        // plates.
                        if (bigDecimalBarWeight.compareTo(bigDecimalWeight) > 0) {
                            isError = true;
                            errorTextString = "Target weight must equal bar weight or more";
                        }
                    } catch (NumberFormatException e) {
                        isError = true;
                        errorTextString = "Enter a valid bar weight";
                    }
                } catch (NumberFormatException e) {
                    isError = true;
                    errorTextString = "Enter a valid target weight";
                }
            }
            // Cleared before background work starts, so an earlier picture disappears even when
            // this run ends in an error.
            mainContainer.removeAllViews();
        }

        /**
         * Runs off the UI thread. It repeats two range checks, computes pair counts, and draws the
         * bitmap. It returns null and reports only through the task's fields.
         */
        @Override
        protected String doInBackground(Void... voids) {
            if (!isError) {
                // A negative bar passes onPreExecute whenever the target is larger, so it is
                // caught here with the bar message. A zero target with a zero bar also passed, and
                // is caught by the next check.
                if (bigDecimalBarWeight.compareTo(BigDecimal.ZERO) >= 0) {
                    if (bigDecimalWeight.compareTo(BigDecimal.ZERO) > 0) {
                        // From here on, bigDecimalWeight is the load for both sides together.
                        bigDecimalWeight = bigDecimalWeight.subtract(bigDecimalBarWeight);
                        // Greedy pass from heaviest to lightest: each enabled size takes as many
                        // pairs as fit and passes the remainder on. For example, with target 100,
                        // bar 20 and all sizes on, the load is 80. Dividing by 100 gives 0, by 50
                        // gives 1 with 30 left, by 40 gives 0, and by 30 gives 1 with 0 left. So
                        // the bar gets one 25 kg and one 15 kg plate per side.
                        if (booleanPlate50) {
                            // divideAndRemainder runs twice per size, once for the quotient and
                            // once for the remainder. Both calls see the same value because the
                            // reassignment comes last.
                            integerPlate50 = bigDecimalWeight.divideAndRemainder(bigDecimal50)[0].intValue();
                            integerTotalPlates = integerTotalPlates + integerPlate50;
                            bigDecimalWeight = bigDecimalWeight.divideAndRemainder(bigDecimal50)[1];
                        }
                        if (booleanPlate25) {
                            integerPlate25 = bigDecimalWeight.divideAndRemainder(bigDecimal25)[0].intValue();
                            integerTotalPlates = integerTotalPlates + integerPlate25;
                            bigDecimalWeight = bigDecimalWeight.divideAndRemainder(bigDecimal25)[1];
                        }
                        if (booleanPlate20) {
                            integerPlate20 = bigDecimalWeight.divideAndRemainder(bigDecimal20)[0].intValue();
                            integerTotalPlates = integerTotalPlates + integerPlate20;
                            bigDecimalWeight = bigDecimalWeight.divideAndRemainder(bigDecimal20)[1];
                        }
                        if (booleanPlate15) {
                            integerPlate15 = bigDecimalWeight.divideAndRemainder(bigDecimal15)[0].intValue();
                            integerTotalPlates = integerTotalPlates + integerPlate15;
                            bigDecimalWeight = bigDecimalWeight.divideAndRemainder(bigDecimal15)[1];
                        }
                        if (booleanPlate10) {
                            integerPlate10 = bigDecimalWeight.divideAndRemainder(bigDecimal10)[0].intValue();
                            integerTotalPlates = integerTotalPlates + integerPlate10;
                            bigDecimalWeight = bigDecimalWeight.divideAndRemainder(bigDecimal10)[1];
                        }
                        if (booleanPlate7dot5) {
                            integerPlate7dot5 = bigDecimalWeight.divideAndRemainder(bigDecimal7dot5)[0].intValue();
                            integerTotalPlates = integerTotalPlates + integerPlate7dot5;
                            bigDecimalWeight = bigDecimalWeight.divideAndRemainder(bigDecimal7dot5)[1];
                        }
                        if (booleanPlate5) {
                            integerPlate5 = bigDecimalWeight.divideAndRemainder(bigDecimal5)[0].intValue();
                            integerTotalPlates = integerTotalPlates + integerPlate5;
                            bigDecimalWeight = bigDecimalWeight.divideAndRemainder(bigDecimal5)[1];
                        }
                        if (booleanPlate2dot5) {
                            integerPlate2dot5 = bigDecimalWeight.divideAndRemainder(bigDecimal2dot5)[0].intValue();
                            integerTotalPlates = integerTotalPlates + integerPlate2dot5;
                            bigDecimalWeight = bigDecimalWeight.divideAndRemainder(bigDecimal2dot5)[1];
                        }
                        if (booleanPlate1dot25) {
                            integerPlate1dot25 = bigDecimalWeight.divideAndRemainder(bigDecimal1dot25)[0].intValue();
                            integerTotalPlates = integerTotalPlates + integerPlate1dot25;
                            bigDecimalWeight = bigDecimalWeight.divideAndRemainder(bigDecimal1dot25)[1];
                        }
                        if (booleanPlatedot5) {
                            integerPlatedot5 = bigDecimalWeight.divideAndRemainder(bigDecimaldot5)[0].intValue();
                            integerTotalPlates = integerTotalPlates + integerPlatedot5;
                            bigDecimalWeight = bigDecimalWeight.divideAndRemainder(bigDecimaldot5)[1];
                        }
                        if (booleanPlatedot25) {
                            integerPlatedot25 = bigDecimalWeight.divideAndRemainder(bigDecimaldot25)[0].intValue();
                            integerTotalPlates = integerTotalPlates + integerPlatedot25;
                            bigDecimalWeight = bigDecimalWeight.divideAndRemainder(bigDecimaldot25)[1];
                        }
                        // When the greedy pass leaves a remainder, the same enabled sizes are
                        // searched for an exact loading before the target is rounded down.
                        BigDecimal bigDecimalLoad = bigDecimalStartWeight.subtract(bigDecimalBarWeight);
                        // The search works in whole units of the smallest pair, 0.5 kg, so it runs
                        // only when the load is a multiple of 0.5. Otherwise no mix of enabled
                        // plates can match, and rounding follows directly.
                        if (bigDecimalWeight.compareTo(BigDecimal.ZERO) > 0 && bigDecimalLoad.remainder(bigDecimaldot25).signum() == 0) {
                            BigDecimal[] divisors = {bigDecimal50, bigDecimal25, bigDecimal20, bigDecimal15, bigDecimal10, bigDecimal7dot5, bigDecimal5, bigDecimal2dot5, bigDecimal1dot25, bigDecimaldot5, bigDecimaldot25};
                            Boolean[] enabled = {booleanPlate50, booleanPlate25, booleanPlate20, booleanPlate15, booleanPlate10, booleanPlate7dot5, booleanPlate5, booleanPlate2dot5, booleanPlate1dot25, booleanPlatedot5, booleanPlatedot25};
                            // Disabled sizes keep unit zero, which exactPlatePairs treats as
                            // switched off. For example, the 15 kg pair of 30.0 becomes 60 units
                            // and the 20 kg pair of 40.0 becomes 80 units.
                            long[] units = new long[divisors.length];
                            for (int i = 0; i < divisors.length; i++) {
                                if (enabled[i]) units[i] = divisors[i].divide(bigDecimaldot25).longValue();
                            }
                            // Example: target 80, bar 20, with only 20 kg and 15 kg enabled. The
                            // greedy pass takes one 20 kg pair and leaves 20 kg. The search on 120
                            // units returns two 15 kg pairs, which load 60 kg exactly.
                            int[] exact = exactPlatePairs(bigDecimalLoad.divide(bigDecimaldot25).longValue(), units);
                            // A null result keeps the greedy counts and the leftover weight, which
                            // then lead to the rounding notice below.
                            if (exact != null) {
                                integerPlate50 = exact[0];
                                integerPlate25 = exact[1];
                                integerPlate20 = exact[2];
                                integerPlate15 = exact[3];
                                integerPlate10 = exact[4];
                                integerPlate7dot5 = exact[5];
                                integerPlate5 = exact[6];
                                integerPlate2dot5 = exact[7];
                                integerPlate1dot25 = exact[8];
                                integerPlatedot5 = exact[9];
                                integerPlatedot25 = exact[10];
                                // Rebuilt from the new counts, since the greedy total no longer
                                // matches them.
                                integerTotalPlates = 0;
                                for (int count : exact) integerTotalPlates = integerTotalPlates + count;
                                // A zero remainder marks an exact match, so the rounding notice
                                // below is skipped.
                                bigDecimalWeight = BigDecimal.ZERO;
                            }
                        }
                        // The loadable total is the target minus what could not be placed. For
                        // example, with target 80.3, bar 20 and all sizes on, the greedy pass
                        // leaves 0.3. Since 60.3 is not a multiple of 0.5, the notice reports 80.
                        if (bigDecimalWeight.compareTo(BigDecimal.ZERO) > 0) {
                            isNotify = true;
                            bigDecimalWeight = bigDecimalStartWeight.subtract(bigDecimalWeight);
                            // stripTrailingZeros followed by toPlainString prints 80.0 as 80 and
                            // keeps 100.0 from appearing in exponent form.
                            notifyTextString = "Exact match can't be made. Rounded to " + bigDecimalWeight.stripTrailingZeros().toPlainString() + ".";
                        }
                    } else {
                        isError = true;
                        errorTextString = "Enter a valid target weight";
                    }
                } else {
                    isError = true;
                    errorTextString = "Enter a valid bar weight";
                }
            }
            if (!isError) {
                // Plate width and label size in pixels start at 64 and 48 and shrink together.
                int plateWidth = 64;
                int fontSize = 48;

                // Reduce plate size to fit on half dialog width
                for (int i = 0; i < 8; i++) {
                    // The left side of the test is one side's stack: n plates of width w with
                    // 10-pixel gaps, plus one more w of margin. At most eight steps of 4 take w
                    // down to 32 and the font to 16. For example, with dialogWidth 800 and 5
                    // pairs, 5*74-10+64 is 424, which is over 400. One step gives 5*70-10+60,
                    // exactly 400, and the loop stops.
                    if (integerTotalPlates * (plateWidth + 10) - 10 + plateWidth > dialogWidth >> 1) {
                        plateWidth = plateWidth - 4;
                        fontSize = fontSize - 4;
                    } else break;
                }

                // One Rect is reused for every label's measured bounds.
                Rect textBounds = new Rect();

                Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // Bar, plates and collar take their colours from the current theme. The collar
                // shares the plate colour and is drawn as 10-pixel strokes.
                barPaint.setColor(getAttributeColor(mActivity, R.attr.plateCalcBar));

                Paint platePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                platePaint.setColor(getAttributeColor(mActivity, R.attr.plates));

                Paint fontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                fontPaint.setColor(Color.BLACK);
                fontPaint.setTextAlign(Paint.Align.LEFT);

                Paint collarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                collarPaint.setColor(getAttributeColor(mActivity, R.attr.plates));
                collarPaint.setStrokeWidth(10);

                // Half the plate width: the offset from a plate's left edge to its centre, where
                // the rotated label pivots.
                int startAdjust = plateWidth >> 1;

                // vertical plate display
                if (integerTotalPlates * (plateWidth + 10) - 10 + plateWidth > dialogWidth >> 1) {
                    // Reached when even the shrunk plates overflow half the width, so a single
                    // stack is drawn top to bottom. For example, at dialogWidth 800, ten pairs
                    // need 10*42-10+32 = 442 pixels and land here. The label size is fixed at 48
                    // whatever the loop chose.
                    fontPaint.setTextSize(48);
                    // Each row is 64 pixels tall with a 10-pixel gap, a 74-pixel stride. One extra
                    // row is left for the collar, minus the final gap. For example, 3 pairs give
                    // (3+1)*74-10 = 286 pixels.
                    bitmap = Bitmap.createBitmap(dialogWidth, ((integerTotalPlates + 1) * 74 - 10), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);

                    // The bar is a 32-pixel strip down the centre at full height, drawn first so
                    // the plates cover it.
                    canvas.drawRect((dialogWidth >> 1) - 16, 0, (dialogWidth >> 1) + 16, (integerTotalPlates + 1) * 74 - 10, barPaint);
                    // Two parallel strokes, 80 pixels wide, in the empty bottom row draw the
                    // collar; each rises 34 pixels from left to right.
                    canvas.drawLine((dialogWidth >> 1) - 40, (integerTotalPlates + 1) * 74 - 10, (dialogWidth >> 1) + 40, (integerTotalPlates + 1) * 74 - 44, collarPaint);
                    canvas.drawLine((dialogWidth >> 1) - 40, (integerTotalPlates + 1) * 74 - 30, (dialogWidth >> 1) + 40, (integerTotalPlates + 1) * 74 - 64, collarPaint);
                    // Row index. Plates go from the lightest at the top to the heaviest at the
                    // bottom, one row per pair.
                    int currentPlate = 0;

                    for (int i = 0; i < integerPlatedot25; i++) {
                        // Plate half-widths grow by 5 pixels per size step, from 50 for 0.25 kg to
                        // 100 for 50 kg, independent of plateWidth.
                        canvas.drawRect((dialogWidth >> 1) - 50, currentPlate * 74, (dialogWidth >> 1) + 50, currentPlate * 74 + 64, platePaint);
                        fontPaint.getTextBounds(".25", 0, 3, textBounds);
                        // Centres the label: the x position subtracts half the measured width and
                        // the left bearing, and the baseline sits half the text height below the
                        // row's middle at 32.
                        canvas.drawText(".25", (dialogWidth >> 1) - (textBounds.width() >> 1) - textBounds.left, currentPlate * 74 + 32 + (textBounds.height() >> 1), fontPaint);
                        currentPlate++;
                    }
                    for (int i = 0; i < integerPlatedot5; i++) {
                        canvas.drawRect((dialogWidth >> 1) - 55, currentPlate * 74, (dialogWidth >> 1) + 55, currentPlate * 74 + 64, platePaint);
                        fontPaint.getTextBounds(".5", 0, 2, textBounds);
                        canvas.drawText(".5", (dialogWidth >> 1) - (textBounds.width() >> 1) - textBounds.left, currentPlate * 74 + 32 + (textBounds.height() >> 1), fontPaint);
                        currentPlate++;
                    }
                    for (int i = 0; i < integerPlate1dot25; i++) {
                        canvas.drawRect((dialogWidth >> 1) - 60, currentPlate * 74, (dialogWidth >> 1) + 60, currentPlate * 74 + 64, platePaint);
                        fontPaint.getTextBounds("1.25", 0, 4, textBounds);
                        canvas.drawText("1.25", (dialogWidth >> 1) - (textBounds.width() >> 1) - textBounds.left, currentPlate * 74 + 32 + (textBounds.height() >> 1), fontPaint);
                        currentPlate++;
                    }
                    for (int i = 0; i < integerPlate2dot5; i++) {
                        canvas.drawRect((dialogWidth >> 1) - 65, currentPlate * 74, (dialogWidth >> 1) + 65, currentPlate * 74 + 64, platePaint);
                        fontPaint.getTextBounds("2.5", 0, 3, textBounds);
                        canvas.drawText("2.5", (dialogWidth >> 1) - (textBounds.width() >> 1) - textBounds.left, currentPlate * 74 + 32 + (textBounds.height() >> 1), fontPaint);
                        currentPlate++;
                    }
                    for (int i = 0; i < integerPlate5; i++) {
                        canvas.drawRect((dialogWidth >> 1) - 70, currentPlate * 74, (dialogWidth >> 1) + 70, currentPlate * 74 + 64, platePaint);
                        fontPaint.getTextBounds("5", 0, 1, textBounds);
                        canvas.drawText("5", (dialogWidth >> 1) - (textBounds.width() >> 1) - textBounds.left, currentPlate * 74 + 32 + (textBounds.height() >> 1), fontPaint);
                        currentPlate++;
                    }
                    for (int i = 0; i < integerPlate7dot5; i++) {
                        canvas.drawRect((dialogWidth >> 1) - 75, currentPlate * 74, (dialogWidth >> 1) + 75, currentPlate * 74 + 64, platePaint);
                        fontPaint.getTextBounds("7.5", 0, 3, textBounds);
                        canvas.drawText("7.5", (dialogWidth >> 1) - (textBounds.width() >> 1) - textBounds.left, currentPlate * 74 + 32 + (textBounds.height() >> 1), fontPaint);
                        currentPlate++;
                    }
                    for (int i = 0; i < integerPlate10; i++) {
                        canvas.drawRect((dialogWidth >> 1) - 80, currentPlate * 74, (dialogWidth >> 1) + 80, currentPlate * 74 + 64, platePaint);
                        fontPaint.getTextBounds("10", 0, 2, textBounds);
                        canvas.drawText("10", (dialogWidth >> 1) - (textBounds.width() >> 1) - textBounds.left, currentPlate * 74 + 32 + (textBounds.height() >> 1), fontPaint);
                        currentPlate++;
                    }
                    for (int i = 0; i < integerPlate15; i++) {
                        canvas.drawRect((dialogWidth >> 1) - 85, currentPlate * 74, (dialogWidth >> 1) + 85, currentPlate * 74 + 64, platePaint);
                        fontPaint.getTextBounds("15", 0, 2, textBounds);
                        canvas.drawText("15", (dialogWidth >> 1) - (textBounds.width() >> 1) - textBounds.left, currentPlate * 74 + 32 + (textBounds.height() >> 1), fontPaint);
                        currentPlate++;
                    }
                    for (int i = 0; i < integerPlate20; i++) {
                        canvas.drawRect((dialogWidth >> 1) - 90, currentPlate * 74, (dialogWidth >> 1) + 90, currentPlate * 74 + 64, platePaint);
                        fontPaint.getTextBounds("20", 0, 2, textBounds);
                        canvas.drawText("20", (dialogWidth >> 1) - (textBounds.width() >> 1) - textBounds.left, currentPlate * 74 + 32 + (textBounds.height() >> 1), fontPaint);
                        currentPlate++;
                    }
                    for (int i = 0; i < integerPlate25; i++) {
                        canvas.drawRect((dialogWidth >> 1) - 95, currentPlate * 74, (dialogWidth >> 1) + 95, currentPlate * 74 + 64, platePaint);
                        fontPaint.getTextBounds("25", 0, 2, textBounds);
                        canvas.drawText("25", (dialogWidth >> 1) - (textBounds.width() >> 1) - textBounds.left, currentPlate * 74 + 32 + (textBounds.height() >> 1), fontPaint);
                        currentPlate++;
                    }
                    for (int i = 0; i < integerPlate50; i++) {
                        canvas.drawRect((dialogWidth >> 1) - 100, currentPlate * 74, (dialogWidth >> 1) + 100, currentPlate * 74 + 64, platePaint);
                        fontPaint.getTextBounds("50", 0, 2, textBounds);
                        canvas.drawText("50", (dialogWidth >> 1) - (textBounds.width() >> 1) - textBounds.left, currentPlate * 74 + 32 + (textBounds.height() >> 1), fontPaint);
                        currentPlate++;
                    }
                } else {
                    // horizontal plate display
                    fontPaint.setTextSize(fontSize);
                    // Counts positions inward from both outer edges, so the lightest plates sit at
                    // the edges and the heaviest nearest the centre.
                    int numPlates = 0;
                    // Fixed 200-pixel height. The bar spans 84 to 116 around the centre line
                    // y=100, and the tallest plate fills 0 to 200.
                    bitmap = Bitmap.createBitmap(dialogWidth, 200, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);

                    // draw horizontal bar
                    canvas.drawRect(0, 84, dialogWidth, 116, barPaint);

                    for (int i = 0; i < integerPlatedot25; i++) {
                        // The left plate starts at x = n*(w+10). Each heavier size adds 5 pixels
                        // at both ends, so 0.25 kg spans 50 to 150 and 50 kg spans the full 0 to
                        // 200.
                        canvas.drawRect(numPlates * (plateWidth + 10), 50, numPlates * (plateWidth + 10) + plateWidth, 150, platePaint);
                        fontPaint.getTextBounds(".25", 0, 3, textBounds);
                        // save, rotate and restore turn only this label by -90 degrees about the
                        // plate centre at y=100. Without restore, every later shape would be
                        // rotated as well.
                        canvas.save();
                        canvas.rotate(-90, numPlates * (plateWidth + 10) + startAdjust, 100);
                        canvas.drawText(".25", numPlates * (plateWidth + 10) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        // The second rectangle and label use the same offset measured from the
                        // right edge, mirroring the left side's plate.
                        canvas.drawRect(dialogWidth - numPlates * (plateWidth + 10), 50, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth), 150, platePaint);
                        fontPaint.getTextBounds(".25", 0, 3, textBounds);
                        canvas.save();
                        canvas.rotate(-90, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust, 100);
                        canvas.drawText(".25", dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        // One position per pair, since both ends were drawn in this pass.
                        numPlates++;
                    }
                    for (int i = 0; i < integerPlatedot5; i++) {
                        canvas.drawRect(numPlates * (plateWidth + 10), 45, numPlates * (plateWidth + 10) + plateWidth, 155, platePaint);
                        fontPaint.getTextBounds(".5", 0, 2, textBounds);
                        canvas.save();
                        canvas.rotate(-90, numPlates * (plateWidth + 10) + startAdjust, 100);
                        canvas.drawText(".5", numPlates * (plateWidth + 10) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        canvas.drawRect(dialogWidth - numPlates * (plateWidth + 10), 45, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth), 155, platePaint);
                        fontPaint.getTextBounds(".5", 0, 2, textBounds);
                        canvas.save();
                        canvas.rotate(-90, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust, 100);
                        canvas.drawText(".5", dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        numPlates++;
                    }
                    for (int i = 0; i < integerPlate1dot25; i++) {
                        canvas.drawRect(numPlates * (plateWidth + 10), 40, numPlates * (plateWidth + 10) + plateWidth, 160, platePaint);
                        fontPaint.getTextBounds("1.25", 0, 4, textBounds);
                        canvas.save();
                        canvas.rotate(-90, numPlates * (plateWidth + 10) + startAdjust, 100);
                        canvas.drawText("1.25", numPlates * (plateWidth + 10) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        canvas.drawRect(dialogWidth - numPlates * (plateWidth + 10), 40, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth), 160, platePaint);
                        fontPaint.getTextBounds("1.25", 0, 4, textBounds);
                        canvas.save();
                        canvas.rotate(-90, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust, 100);
                        canvas.drawText("1.25", dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        numPlates++;
                    }
                    for (int i = 0; i < integerPlate2dot5; i++) {
                        canvas.drawRect(numPlates * (plateWidth + 10), 35, numPlates * (plateWidth + 10) + plateWidth, 165, platePaint);
                        fontPaint.getTextBounds("2.5", 0, 3, textBounds);
                        canvas.save();
                        canvas.rotate(-90, numPlates * (plateWidth + 10) + startAdjust, 100);
                        canvas.drawText("2.5", numPlates * (plateWidth + 10) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        canvas.drawRect(dialogWidth - numPlates * (plateWidth + 10), 35, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth), 165, platePaint);
                        fontPaint.getTextBounds("2.5", 0, 3, textBounds);
                        canvas.save();
                        canvas.rotate(-90, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust, 100);
                        canvas.drawText("2.5", dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        numPlates++;
                    }
                    for (int i = 0; i < integerPlate5; i++) {
                        canvas.drawRect(numPlates * (plateWidth + 10), 30, numPlates * (plateWidth + 10) + plateWidth, 170, platePaint);
                        fontPaint.getTextBounds("5", 0, 1, textBounds);
                        canvas.save();
                        canvas.rotate(-90, numPlates * (plateWidth + 10) + startAdjust, 100);
                        canvas.drawText("5", numPlates * (plateWidth + 10) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        canvas.drawRect(dialogWidth - numPlates * (plateWidth + 10), 30, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth), 170, platePaint);
                        fontPaint.getTextBounds("5", 0, 1, textBounds);
                        canvas.save();
                        canvas.rotate(-90, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust, 100);
                        canvas.drawText("5", dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        numPlates++;
                    }
                    for (int i = 0; i < integerPlate7dot5; i++) {
                        canvas.drawRect(numPlates * (plateWidth + 10), 25, numPlates * (plateWidth + 10) + plateWidth, 175, platePaint);
                        fontPaint.getTextBounds("7.5", 0, 3, textBounds);
                        canvas.save();
                        canvas.rotate(-90, numPlates * (plateWidth + 10) + startAdjust, 100);
                        canvas.drawText("7.5", numPlates * (plateWidth + 10) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        canvas.drawRect(dialogWidth - numPlates * (plateWidth + 10), 25, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth), 175, platePaint);
                        fontPaint.getTextBounds("7.5", 0, 3, textBounds);
                        canvas.save();
                        canvas.rotate(-90, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust, 100);
                        canvas.drawText("7.5", dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        numPlates++;
                    }
                    for (int i = 0; i < integerPlate10; i++) {
                        canvas.drawRect(numPlates * (plateWidth + 10), 20, numPlates * (plateWidth + 10) + plateWidth, 180, platePaint);
                        fontPaint.getTextBounds("10", 0, 2, textBounds);
                        canvas.save();
                        canvas.rotate(-90, numPlates * (plateWidth + 10) + startAdjust, 100);
                        canvas.drawText("10", numPlates * (plateWidth + 10) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        canvas.drawRect(dialogWidth - numPlates * (plateWidth + 10), 20, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth), 180, platePaint);
                        fontPaint.getTextBounds("10", 0, 2, textBounds);
                        canvas.save();
                        canvas.rotate(-90, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust, 100);
                        canvas.drawText("10", dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        numPlates++;
                    }
                    for (int i = 0; i < integerPlate15; i++) {
                        canvas.drawRect(numPlates * (plateWidth + 10), 15, numPlates * (plateWidth + 10) + plateWidth, 185, platePaint);
                        fontPaint.getTextBounds("15", 0, 2, textBounds);
                        canvas.save();
                        canvas.rotate(-90, numPlates * (plateWidth + 10) + startAdjust, 100);
                        canvas.drawText("15", numPlates * (plateWidth + 10) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        canvas.drawRect(dialogWidth - numPlates * (plateWidth + 10), 15, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth), 185, platePaint);
                        fontPaint.getTextBounds("15", 0, 2, textBounds);
                        canvas.save();
                        canvas.rotate(-90, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust, 100);
                        canvas.drawText("15", dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        numPlates++;
                    }
                    for (int i = 0; i < integerPlate20; i++) {
                        canvas.drawRect(numPlates * (plateWidth + 10), 10, numPlates * (plateWidth + 10) + plateWidth, 190, platePaint);
                        fontPaint.getTextBounds("20", 0, 2, textBounds);
                        canvas.save();
                        canvas.rotate(-90, numPlates * (plateWidth + 10) + startAdjust, 100);
                        canvas.drawText("20", numPlates * (plateWidth + 10) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        canvas.drawRect(dialogWidth - numPlates * (plateWidth + 10), 10, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth), 190, platePaint);
                        fontPaint.getTextBounds("20", 0, 2, textBounds);
                        canvas.save();
                        canvas.rotate(-90, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust, 100);
                        canvas.drawText("20", dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        numPlates++;
                    }
                    for (int i = 0; i < integerPlate25; i++) {
                        canvas.drawRect(numPlates * (plateWidth + 10), 5, numPlates * (plateWidth + 10) + plateWidth, 195, platePaint);
                        fontPaint.getTextBounds("25", 0, 2, textBounds);
                        canvas.save();
                        canvas.rotate(-90, numPlates * (plateWidth + 10) + startAdjust, 100);
                        canvas.drawText("25", numPlates * (plateWidth + 10) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        canvas.drawRect(dialogWidth - numPlates * (plateWidth + 10), 5, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth), 195, platePaint);
                        fontPaint.getTextBounds("25", 0, 2, textBounds);
                        canvas.save();
                        canvas.rotate(-90, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust, 100);
                        canvas.drawText("25", dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        numPlates++;
                    }
                    // The heaviest size is drawn last, so it sits closest to the middle of the bar
                    // at full height.
                    for (int i = 0; i < integerPlate50; i++) {
                        canvas.drawRect(numPlates * (plateWidth + 10), 0, numPlates * (plateWidth + 10) + plateWidth, 200, platePaint);
                        fontPaint.getTextBounds("50", 0, 2, textBounds);
                        canvas.save();
                        canvas.rotate(-90, numPlates * (plateWidth + 10) + startAdjust, 100);
                        canvas.drawText("50", numPlates * (plateWidth + 10) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        canvas.drawRect(dialogWidth - numPlates * (plateWidth + 10), 0, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth), 200, platePaint);
                        fontPaint.getTextBounds("50", 0, 2, textBounds);
                        canvas.save();
                        canvas.rotate(-90, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust, 100);
                        canvas.drawText("50", dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        numPlates++;
                    }
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread and acts only while the spinner still shows. An error shows the
         * error banner and no picture. Otherwise an optional rounding notice appears, followed by
         * the bitmap.
         */
        @Override
        protected void onPostExecute(String string) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                if (isError) {
                    errorText.setText(errorTextString);
                    // The banner first slides down over 500 ms. When that ends, the slide-up
                    // starts, waits 3000 ms, runs for 500 ms, and then hides the banner.
                    Animation slideDown = AnimationUtils.loadAnimation(mActivity, R.anim.slidedown);
                    slideDown.setDuration(500);
                    final Animation slideUp = AnimationUtils.loadAnimation(mActivity, R.anim.slideup);
                    slideUp.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Taking the banner out of layout once it has slid away lets the next
                            // message start from a hidden state.
                            error.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    slideUp.setDuration(500);
                    slideUp.setStartOffset(3000);
                    slideDown.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation startAnimation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation endAnimation) {
                            error.startAnimation(slideUp);
                        }

                        @Override
                        public void onAnimationRepeat(Animation repeatAnimation) {

                        }
                    });
                    // Made visible before the slide-down starts, so the entrance animation can be
                    // seen.
                    error.setVisibility(View.VISIBLE);
                    error.startAnimation(slideDown);
                } else {
                    if (isNotify) {
                        notifyText.setText(notifyTextString);
                        Animation slideDown = AnimationUtils.loadAnimation(mActivity, R.anim.slidedown);
                        slideDown.setDuration(500);

                        final Animation slideUp = AnimationUtils.loadAnimation(mActivity, R.anim.slideup);
                        slideUp.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                notify.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        slideUp.setDuration(500);
                        slideUp.setStartOffset(3000);

                        slideDown.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation startAnimation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation endAnimation) {
                                notify.startAnimation(slideUp);
                            }

                            @Override
                            public void onAnimationRepeat(Animation repeatAnimation) {

                            }
                        });
                        notify.setVisibility(View.VISIBLE);
                        notify.startAnimation(slideDown);
                        // Replaces the typed target with the loadable total, so the field matches
                        // the picture. For example, 80.3 becomes 80.
                        weight.setText(bigDecimalWeight.stripTrailingZeros().toPlainString());
                    }
                    // A new ImageView on each run. The container was emptied in onPreExecute, so
                    // only this picture shows.
                    ImageView imageView = new ImageView(mActivity);
                    imageView.setImageBitmap(bitmap);
                    mainContainer.addView(imageView);
                }
            }
        }

        /**
         * Only dismisses the spinner; no banner or picture is shown for a cancelled run.
         */
        @Override
        protected void onCancelled() {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Pound calculation with the same three stages as CalculateKGTask. Sizes run from 100 lb down
     * to 1.25 lb, and the 1.25 lb pair of 2.5 sets the unit for the exact search.
     */
    private class CalculateLBTask extends AsyncTask<Void, Void, String> {
        boolean isError = false;
        String errorTextString = "";
        boolean isNotify = false;
        String notifyTextString = "";
        ProgressDialog dialog;

        Bitmap bitmap;

        /**
         * Snapshot of the pound checkboxes, taken at construction on the UI thread.
         */
        Boolean booleanPlate100 = plate100lb.isChecked();
        Boolean booleanPlate55 = plate55lb.isChecked();
        Boolean booleanPlate45 = plate45lb.isChecked();
        Boolean booleanPlate35 = plate35lb.isChecked();
        Boolean booleanPlate25 = plate25lb.isChecked();
        Boolean booleanPlate20 = plate20lb.isChecked();
        Boolean booleanPlate15 = plate15lb.isChecked();
        Boolean booleanPlate10 = plate10lb.isChecked();
        Boolean booleanPlate5 = plate5lb.isChecked();
        Boolean booleanPlate2dot5 = plate2dot5lb.isChecked();
        Boolean booleanPlate1dot25 = plate1dot25lb.isChecked();

        /**
         * Pair weights again: a 45 lb plate appears as 90.0, so a 90 lb load gives exactly one 45
         * per side.
         */
        BigDecimal bigDecimal100 = new BigDecimal("200.0");
        BigDecimal bigDecimal55 = new BigDecimal("110.0");
        BigDecimal bigDecimal45 = new BigDecimal("90.0");
        BigDecimal bigDecimal35 = new BigDecimal("70.0");
        BigDecimal bigDecimal25 = new BigDecimal("50.0");
        BigDecimal bigDecimal20 = new BigDecimal("40.0");
        BigDecimal bigDecimal15 = new BigDecimal("30.0");
        BigDecimal bigDecimal10 = new BigDecimal("20.0");
        BigDecimal bigDecimal5 = new BigDecimal("10.0");
        BigDecimal bigDecimal2dot5 = new BigDecimal("5.0");
        BigDecimal bigDecimal1dot25 = new BigDecimal("2.5");

        /**
         * Same roles as in the kilogram task: the running load and remainder, the untouched
         * target, and the parsed bar.
         */
        BigDecimal bigDecimalWeight;
        BigDecimal bigDecimalStartWeight;
        BigDecimal bigDecimalBarWeight;

        /**
         * Pair counts per pound size, zero when a size is disabled or unused.
         */
        Integer integerPlate100 = 0;
        Integer integerPlate55 = 0;
        Integer integerPlate45 = 0;
        Integer integerPlate35 = 0;
        Integer integerPlate25 = 0;
        Integer integerPlate20 = 0;
        Integer integerPlate15 = 0;
        Integer integerPlate10 = 0;
        Integer integerPlate5 = 0;
        Integer integerPlate2dot5 = 0;
        Integer integerPlate1dot25 = 0;

        Integer integerTotalPlates = 0;

        /**
         * Same validation order as the kilogram task. For example, bar 45 with target 40 gives the
         * message that the target must be at least the bar, and nothing is drawn.
         */
        @Override
        protected void onPreExecute() {
            // Width read on the UI thread, before the background drawing needs it.
            dialogWidth = mainContainer.getWidth();

            dialog = new ProgressDialog(getActivity(), R.style.GenericProgressIndicatorDialog);
            dialog.setCancelable(false);
            dialog.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mActivity));
            dialog.show();

            if (!booleanPlate100 && !booleanPlate55 && !booleanPlate45 && !booleanPlate35 && !booleanPlate25 && !booleanPlate20 && !booleanPlate15 && !booleanPlate10 && !booleanPlate5 && !booleanPlate2dot5 && !booleanPlate1dot25) {
                isError = true;
                errorTextString = "Select some available weights";
            } else {
                try {
                    // An empty target field throws NumberFormatException and reports the target
                    // message; a valid "225" becomes 225.0.
                    bigDecimalWeight = BigDecimal.valueOf(Double.parseDouble(weight.getText().toString()));
                    bigDecimalStartWeight = BigDecimal.valueOf(Double.parseDouble(weight.getText().toString()));
                    try {
                        bigDecimalBarWeight = BigDecimal.valueOf(Double.parseDouble(barWeight.getText().toString()));
                        // Rejects a bar heavier than the target; equal values pass with a zero
                        // load and an empty bar picture.
                        if (bigDecimalBarWeight.compareTo(bigDecimalWeight) > 0) {
                            isError = true;
                            errorTextString = "Target weight must equal bar weight or more";
                        }
                    } catch (NumberFormatException e) {
                        isError = true;
                        errorTextString = "Enter a valid bar weight";
                    }
                } catch (NumberFormatException e) {
                    isError = true;
                    errorTextString = "Enter a valid target weight";
                }
            }
            // Emptied up front, so a failed run leaves no stale picture.
            mainContainer.removeAllViews();
        }

        /**
         * Same structure as the kilogram doInBackground, using the pound divisors and the 2.5
         * unit.
         */
        @Override
        protected String doInBackground(Void... voids) {
            if (!isError) {
                // Catches a negative bar that was below the target; the target check after it
                // catches a zero target.
                if (bigDecimalBarWeight.compareTo(BigDecimal.ZERO) >= 0) {
                    if (bigDecimalWeight.compareTo(BigDecimal.ZERO) > 0) {
                        bigDecimalWeight = bigDecimalWeight.subtract(bigDecimalBarWeight);
                        // Heaviest first, so the result follows size order. For example, with
                        // target 225, bar 45 and all sizes on, the load is 180. Dividing by 200
                        // gives 0, by 110 gives 1 with 70 left, by 90 gives 0, and by 70 gives 1.
                        // So the bar gets one 55 and one 35 per side rather than two 45s.
                        if (booleanPlate100) {
                            integerPlate100 = bigDecimalWeight.divideAndRemainder(bigDecimal100)[0].intValue();
                            integerTotalPlates = integerTotalPlates + integerPlate100;
                            bigDecimalWeight = bigDecimalWeight.divideAndRemainder(bigDecimal100)[1];
                        }
                        if (booleanPlate55) {
                            integerPlate55 = bigDecimalWeight.divideAndRemainder(bigDecimal55)[0].intValue();
                            integerTotalPlates = integerTotalPlates + integerPlate55;
                            bigDecimalWeight = bigDecimalWeight.divideAndRemainder(bigDecimal55)[1];
                        }
                        if (booleanPlate45) {
                            integerPlate45 = bigDecimalWeight.divideAndRemainder(bigDecimal45)[0].intValue();
                            integerTotalPlates = integerTotalPlates + integerPlate45;
                            bigDecimalWeight = bigDecimalWeight.divideAndRemainder(bigDecimal45)[1];
                        }
                        if (booleanPlate35) {
                            integerPlate35 = bigDecimalWeight.divideAndRemainder(bigDecimal35)[0].intValue();
                            integerTotalPlates = integerTotalPlates + integerPlate35;
                            bigDecimalWeight = bigDecimalWeight.divideAndRemainder(bigDecimal35)[1];
                        }
                        if (booleanPlate25) {
                            integerPlate25 = bigDecimalWeight.divideAndRemainder(bigDecimal25)[0].intValue();
                            integerTotalPlates = integerTotalPlates + integerPlate25;
                            bigDecimalWeight = bigDecimalWeight.divideAndRemainder(bigDecimal25)[1];
                        }
                        if (booleanPlate20) {
                            integerPlate20 = bigDecimalWeight.divideAndRemainder(bigDecimal20)[0].intValue();
                            integerTotalPlates = integerTotalPlates + integerPlate20;
                            bigDecimalWeight = bigDecimalWeight.divideAndRemainder(bigDecimal20)[1];
                        }
                        if (booleanPlate15) {
                            integerPlate15 = bigDecimalWeight.divideAndRemainder(bigDecimal15)[0].intValue();
                            integerTotalPlates = integerTotalPlates + integerPlate15;
                            bigDecimalWeight = bigDecimalWeight.divideAndRemainder(bigDecimal15)[1];
                        }
                        if (booleanPlate10) {
                            integerPlate10 = bigDecimalWeight.divideAndRemainder(bigDecimal10)[0].intValue();
                            integerTotalPlates = integerTotalPlates + integerPlate10;
                            bigDecimalWeight = bigDecimalWeight.divideAndRemainder(bigDecimal10)[1];
                        }
                        if (booleanPlate5) {
                            integerPlate5 = bigDecimalWeight.divideAndRemainder(bigDecimal5)[0].intValue();
                            integerTotalPlates = integerTotalPlates + integerPlate5;
                            bigDecimalWeight = bigDecimalWeight.divideAndRemainder(bigDecimal5)[1];
                        }
                        if (booleanPlate2dot5) {
                            integerPlate2dot5 = bigDecimalWeight.divideAndRemainder(bigDecimal2dot5)[0].intValue();
                            integerTotalPlates = integerTotalPlates + integerPlate2dot5;
                            bigDecimalWeight = bigDecimalWeight.divideAndRemainder(bigDecimal2dot5)[1];
                        }
                        if (booleanPlate1dot25) {
                            integerPlate1dot25 = bigDecimalWeight.divideAndRemainder(bigDecimal1dot25)[0].intValue();
                            integerTotalPlates = integerTotalPlates + integerPlate1dot25;
                            bigDecimalWeight = bigDecimalWeight.divideAndRemainder(bigDecimal1dot25)[1];
                        }
                        // When the greedy pass leaves a remainder, the same enabled sizes are
                        // searched for an exact loading before the target is rounded down.
                        BigDecimal bigDecimalLoad = bigDecimalStartWeight.subtract(bigDecimalBarWeight);
                        // Runs only when the load is a whole number of 2.5 lb pair units, the
                        // smallest pound step.
                        if (bigDecimalWeight.compareTo(BigDecimal.ZERO) > 0 && bigDecimalLoad.remainder(bigDecimal1dot25).signum() == 0) {
                            BigDecimal[] divisors = {bigDecimal100, bigDecimal55, bigDecimal45, bigDecimal35, bigDecimal25, bigDecimal20, bigDecimal15, bigDecimal10, bigDecimal5, bigDecimal2dot5, bigDecimal1dot25};
                            Boolean[] enabled = {booleanPlate100, booleanPlate55, booleanPlate45, booleanPlate35, booleanPlate25, booleanPlate20, booleanPlate15, booleanPlate10, booleanPlate5, booleanPlate2dot5, booleanPlate1dot25};
                            long[] units = new long[divisors.length];
                            for (int i = 0; i < divisors.length; i++) {
                                // For example, the 45 lb pair of 90.0 becomes 36 units and the 25
                                // lb pair of 50.0 becomes 20 units.
                                if (enabled[i]) units[i] = divisors[i].divide(bigDecimal1dot25).longValue();
                            }
                            // Example: only 45 and 25 enabled, target 245, bar 45, so the load is
                            // 200. Greedy takes two 45 pairs and leaves 20. The search on 80 units
                            // with mod 36 finds least[8] = 80 and returns four 25 pairs.
                            int[] exact = exactPlatePairs(bigDecimalLoad.divide(bigDecimal1dot25).longValue(), units);
                            // Without an exact result, the greedy counts stand and the leftover
                            // weight triggers rounding.
                            if (exact != null) {
                                integerPlate100 = exact[0];
                                integerPlate55 = exact[1];
                                integerPlate45 = exact[2];
                                integerPlate35 = exact[3];
                                integerPlate25 = exact[4];
                                integerPlate20 = exact[5];
                                integerPlate15 = exact[6];
                                integerPlate10 = exact[7];
                                integerPlate5 = exact[8];
                                integerPlate2dot5 = exact[9];
                                integerPlate1dot25 = exact[10];
                                // Recounted from the exact mix, since the greedy total may differ.
                                integerTotalPlates = 0;
                                for (int count : exact) integerTotalPlates = integerTotalPlates + count;
                                // A zero remainder means the exact search succeeded and no notice
                                // is needed.
                                bigDecimalWeight = BigDecimal.ZERO;
                            }
                        }
                        // For example, with target 136 and bar 45 the load is 91. Greedy ends with
                        // 1 lb left, and 91 is not a multiple of 2.5, so the notice reports 135.
                        if (bigDecimalWeight.compareTo(BigDecimal.ZERO) > 0) {
                            isNotify = true;
                            bigDecimalWeight = bigDecimalStartWeight.subtract(bigDecimalWeight);
                            notifyTextString = "Exact match can't be made. Rounded to " + bigDecimalWeight.stripTrailingZeros().toPlainString() + ".";
                        }
                    } else {
                        isError = true;
                        errorTextString = "Enter a valid target weight";
                    }
                } else {
                    isError = true;
                    errorTextString = "Enter a valid bar weight";
                }
            }
            if (!isError) {

                // Same starting sizes as the kilogram view. For example, at dialogWidth 600 with 4
                // pairs, three shrink steps reach width 52 and font 36, since 4*62-10+52 = 290
                // fits under 300.
                int plateWidth = 64;
                int fontSize = 48;

                // Reduce plate size to fit on half dialog width
                for (int i = 0; i < 8; i++) {
                    if (integerTotalPlates * (plateWidth + 10) - 10 + plateWidth > dialogWidth >> 1) {
                        plateWidth = plateWidth - 4;
                        fontSize = fontSize - 4;
                    } else break;
                }

                // Reused for every label measurement.
                Rect textBounds = new Rect();

                Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // Theme colours are resolved through getAttributeColor and fall back to white when
                // the lookup fails.
                barPaint.setColor(getAttributeColor(mActivity, R.attr.plateCalcBar));

                Paint platePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                platePaint.setColor(getAttributeColor(mActivity, R.attr.plates));

                Paint fontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                fontPaint.setColor(Color.BLACK);
                fontPaint.setTextAlign(Paint.Align.LEFT);

                Paint collarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                collarPaint.setColor(getAttributeColor(mActivity, R.attr.plates));
                collarPaint.setStrokeWidth(10);

                // Offset from a plate's left edge to its centre, where the rotated label pivots.
                int startAdjust = plateWidth >> 1;

                // vertical plate display
                if (integerTotalPlates * (plateWidth + 10) - 10 + plateWidth > dialogWidth >> 1) {
                    // Vertical stack for pound loads too wide for the horizontal view; labels use
                    // a fixed 48-pixel size.
                    fontPaint.setTextSize(48);
                    // Height is one 74-pixel stride per pair plus a collar row, less the last
                    // 10-pixel gap.
                    bitmap = Bitmap.createBitmap(dialogWidth, ((integerTotalPlates + 1) * 74 - 10), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);

                    // Centre bar first, then two collar strokes in the bottom row, so the plates
                    // drawn next cover the bar.
                    canvas.drawRect((dialogWidth >> 1) - 16, 0, (dialogWidth >> 1) + 16, (integerTotalPlates + 1) * 74 - 10, barPaint);
                    canvas.drawLine((dialogWidth >> 1) - 40, (integerTotalPlates + 1) * 74 - 10, (dialogWidth >> 1) + 40, (integerTotalPlates + 1) * 74 - 44, collarPaint);
                    canvas.drawLine((dialogWidth >> 1) - 40, (integerTotalPlates + 1) * 74 - 30, (dialogWidth >> 1) + 40, (integerTotalPlates + 1) * 74 - 64, collarPaint);
                    int currentPlate = 0;

                    // Pound plates stack from 1.25 lb at the top to 100 lb at the bottom, with
                    // half-widths growing from 50 to 100 in 5-pixel steps.
                    for (int i = 0; i < integerPlate1dot25; i++) {
                        canvas.drawRect((dialogWidth >> 1) - 50, currentPlate * 74, (dialogWidth >> 1) + 50, currentPlate * 74 + 64, platePaint);
                        fontPaint.getTextBounds("1.25", 0, 4, textBounds);
                        canvas.drawText("1.25", (dialogWidth >> 1) - (textBounds.width() >> 1) - textBounds.left, currentPlate * 74 + 32 + (textBounds.height() >> 1), fontPaint);
                        currentPlate++;
                    }
                    for (int i = 0; i < integerPlate2dot5; i++) {
                        canvas.drawRect((dialogWidth >> 1) - 55, currentPlate * 74, (dialogWidth >> 1) + 55, currentPlate * 74 + 64, platePaint);
                        fontPaint.getTextBounds("2.5", 0, 3, textBounds);
                        canvas.drawText("2.5", (dialogWidth >> 1) - (textBounds.width() >> 1) - textBounds.left, currentPlate * 74 + 32 + (textBounds.height() >> 1), fontPaint);
                        currentPlate++;
                    }
                    for (int i = 0; i < integerPlate5; i++) {
                        canvas.drawRect((dialogWidth >> 1) - 60, currentPlate * 74, (dialogWidth >> 1) + 60, currentPlate * 74 + 64, platePaint);
                        fontPaint.getTextBounds("5", 0, 1, textBounds);
                        canvas.drawText("5", (dialogWidth >> 1) - (textBounds.width() >> 1) - textBounds.left, currentPlate * 74 + 32 + (textBounds.height() >> 1), fontPaint);
                        currentPlate++;
                    }
                    for (int i = 0; i < integerPlate10; i++) {
                        canvas.drawRect((dialogWidth >> 1) - 65, currentPlate * 74, (dialogWidth >> 1) + 65, currentPlate * 74 + 64, platePaint);
                        fontPaint.getTextBounds("10", 0, 2, textBounds);
                        canvas.drawText("10", (dialogWidth >> 1) - (textBounds.width() >> 1) - textBounds.left, currentPlate * 74 + 32 + (textBounds.height() >> 1), fontPaint);
                        currentPlate++;
                    }
                    for (int i = 0; i < integerPlate15; i++) {
                        canvas.drawRect((dialogWidth >> 1) - 70, currentPlate * 74, (dialogWidth >> 1) + 70, currentPlate * 74 + 64, platePaint);
                        fontPaint.getTextBounds("15", 0, 2, textBounds);
                        canvas.drawText("15", (dialogWidth >> 1) - (textBounds.width() >> 1) - textBounds.left, currentPlate * 74 + 32 + (textBounds.height() >> 1), fontPaint);
                        currentPlate++;
                    }
                    for (int i = 0; i < integerPlate20; i++) {
                        canvas.drawRect((dialogWidth >> 1) - 75, currentPlate * 74, (dialogWidth >> 1) + 75, currentPlate * 74 + 64, platePaint);
                        fontPaint.getTextBounds("20", 0, 2, textBounds);
                        canvas.drawText("20", (dialogWidth >> 1) - (textBounds.width() >> 1) - textBounds.left, currentPlate * 74 + 32 + (textBounds.height() >> 1), fontPaint);
                        currentPlate++;
                    }
                    for (int i = 0; i < integerPlate25; i++) {
                        canvas.drawRect((dialogWidth >> 1) - 80, currentPlate * 74, (dialogWidth >> 1) + 80, currentPlate * 74 + 64, platePaint);
                        fontPaint.getTextBounds("25", 0, 2, textBounds);
                        canvas.drawText("25", (dialogWidth >> 1) - (textBounds.width() >> 1) - textBounds.left, currentPlate * 74 + 32 + (textBounds.height() >> 1), fontPaint);
                        currentPlate++;
                    }
                    for (int i = 0; i < integerPlate35; i++) {
                        canvas.drawRect((dialogWidth >> 1) - 85, currentPlate * 74, (dialogWidth >> 1) + 85, currentPlate * 74 + 64, platePaint);
                        fontPaint.getTextBounds("35", 0, 2, textBounds);
                        canvas.drawText("35", (dialogWidth >> 1) - (textBounds.width() >> 1) - textBounds.left, currentPlate * 74 + 32 + (textBounds.height() >> 1), fontPaint);
                        currentPlate++;
                    }
                    for (int i = 0; i < integerPlate45; i++) {
                        canvas.drawRect((dialogWidth >> 1) - 90, currentPlate * 74, (dialogWidth >> 1) + 90, currentPlate * 74 + 64, platePaint);
                        fontPaint.getTextBounds("45", 0, 2, textBounds);
                        canvas.drawText("45", (dialogWidth >> 1) - (textBounds.width() >> 1) - textBounds.left, currentPlate * 74 + 32 + (textBounds.height() >> 1), fontPaint);
                        currentPlate++;
                    }
                    for (int i = 0; i < integerPlate55; i++) {
                        canvas.drawRect((dialogWidth >> 1) - 95, currentPlate * 74, (dialogWidth >> 1) + 95, currentPlate * 74 + 64, platePaint);
                        fontPaint.getTextBounds("55", 0, 2, textBounds);
                        canvas.drawText("55", (dialogWidth >> 1) - (textBounds.width() >> 1) - textBounds.left, currentPlate * 74 + 32 + (textBounds.height() >> 1), fontPaint);
                        currentPlate++;
                    }
                    // The widest and lowest rows belong to the 100 lb plates.
                    for (int i = 0; i < integerPlate100; i++) {
                        canvas.drawRect((dialogWidth >> 1) - 100, currentPlate * 74, (dialogWidth >> 1) + 100, currentPlate * 74 + 64, platePaint);
                        fontPaint.getTextBounds("100", 0, 3, textBounds);
                        canvas.drawText("100", (dialogWidth >> 1) - (textBounds.width() >> 1) - textBounds.left, currentPlate * 74 + 32 + (textBounds.height() >> 1), fontPaint);
                        currentPlate++;
                    }
                } else {
                    // horizontal plate display
                    fontPaint.setTextSize(fontSize);
                    // Positions count inward from both edges; the 1.25 lb plates sit outermost and
                    // the 100 lb plates innermost.
                    int numPlates = 0;
                    // Fixed 200-pixel-tall strip centred on y=100, as in the kilogram view.
                    bitmap = Bitmap.createBitmap(dialogWidth, 200, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);

                    // draw horizontal bar
                    canvas.drawRect(0, 84, dialogWidth, 116, barPaint);

                    for (int i = 0; i < integerPlate1dot25; i++) {
                        // 1.25 lb plates span 50 to 150 vertically; each heavier size adds 5
                        // pixels at both ends, up to 0 to 200 for 100 lb.
                        canvas.drawRect(numPlates * (plateWidth + 10), 50, numPlates * (plateWidth + 10) + plateWidth, 150, platePaint);
                        fontPaint.getTextBounds("1.25", 0, 4, textBounds);
                        // The label rotation is confined between save and restore, so the mirrored
                        // plate drawn next is not rotated.
                        canvas.save();
                        canvas.rotate(-90, numPlates * (plateWidth + 10) + startAdjust, 100);
                        canvas.drawText("1.25", numPlates * (plateWidth + 10) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        // Mirror of the left plate, with the same offset measured from the right
                        // edge.
                        canvas.drawRect(dialogWidth - numPlates * (plateWidth + 10), 50, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth), 150, platePaint);
                        fontPaint.getTextBounds("1.25", 0, 4, textBounds);
                        canvas.save();
                        canvas.rotate(-90, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust, 100);
                        canvas.drawText("1.25", dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        numPlates++;
                    }
                    for (int i = 0; i < integerPlate2dot5; i++) {
                        canvas.drawRect(numPlates * (plateWidth + 10), 45, numPlates * (plateWidth + 10) + plateWidth, 155, platePaint);
                        fontPaint.getTextBounds("2.5", 0, 3, textBounds);
                        canvas.save();
                        canvas.rotate(-90, numPlates * (plateWidth + 10) + startAdjust, 100);
                        canvas.drawText("2.5", numPlates * (plateWidth + 10) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        canvas.drawRect(dialogWidth - numPlates * (plateWidth + 10), 45, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth), 155, platePaint);
                        fontPaint.getTextBounds("2.5", 0, 3, textBounds);
                        canvas.save();
                        canvas.rotate(-90, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust, 100);
                        canvas.drawText("2.5", dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        numPlates++;
                    }
                    for (int i = 0; i < integerPlate5; i++) {
                        canvas.drawRect(numPlates * (plateWidth + 10), 40, numPlates * (plateWidth + 10) + plateWidth, 160, platePaint);
                        fontPaint.getTextBounds("5", 0, 1, textBounds);
                        canvas.save();
                        canvas.rotate(-90, numPlates * (plateWidth + 10) + startAdjust, 100);
                        canvas.drawText("5", numPlates * (plateWidth + 10) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        canvas.drawRect(dialogWidth - numPlates * (plateWidth + 10), 40, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth), 160, platePaint);
                        fontPaint.getTextBounds("5", 0, 1, textBounds);
                        canvas.save();
                        canvas.rotate(-90, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust, 100);
                        canvas.drawText("5", dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        numPlates++;
                    }
                    for (int i = 0; i < integerPlate10; i++) {
                        canvas.drawRect(numPlates * (plateWidth + 10), 35, numPlates * (plateWidth + 10) + plateWidth, 165, platePaint);
                        fontPaint.getTextBounds("10", 0, 2, textBounds);
                        canvas.save();
                        canvas.rotate(-90, numPlates * (plateWidth + 10) + startAdjust, 100);
                        canvas.drawText("10", numPlates * (plateWidth + 10) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        canvas.drawRect(dialogWidth - numPlates * (plateWidth + 10), 35, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth), 165, platePaint);
                        fontPaint.getTextBounds("10", 0, 2, textBounds);
                        canvas.save();
                        canvas.rotate(-90, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust, 100);
                        canvas.drawText("10", dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        numPlates++;
                    }
                    for (int i = 0; i < integerPlate15; i++) {
                        canvas.drawRect(numPlates * (plateWidth + 10), 30, numPlates * (plateWidth + 10) + plateWidth, 170, platePaint);
                        fontPaint.getTextBounds("15", 0, 2, textBounds);
                        canvas.save();
                        canvas.rotate(-90, numPlates * (plateWidth + 10) + startAdjust, 100);
                        canvas.drawText("15", numPlates * (plateWidth + 10) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        canvas.drawRect(dialogWidth - numPlates * (plateWidth + 10), 30, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth), 170, platePaint);
                        fontPaint.getTextBounds("15", 0, 2, textBounds);
                        canvas.save();
                        canvas.rotate(-90, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust, 100);
                        canvas.drawText("15", dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        numPlates++;
                    }
                    for (int i = 0; i < integerPlate20; i++) {
                        canvas.drawRect(numPlates * (plateWidth + 10), 25, numPlates * (plateWidth + 10) + plateWidth, 175, platePaint);
                        fontPaint.getTextBounds("20", 0, 2, textBounds);
                        canvas.save();
                        canvas.rotate(-90, numPlates * (plateWidth + 10) + startAdjust, 100);
                        canvas.drawText("20", numPlates * (plateWidth + 10) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        canvas.drawRect(dialogWidth - numPlates * (plateWidth + 10), 25, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth), 175, platePaint);
                        fontPaint.getTextBounds("20", 0, 2, textBounds);
                        canvas.save();
                        canvas.rotate(-90, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust, 100);
                        canvas.drawText("20", dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        numPlates++;
                    }
                    for (int i = 0; i < integerPlate25; i++) {
                        canvas.drawRect(numPlates * (plateWidth + 10), 20, numPlates * (plateWidth + 10) + plateWidth, 180, platePaint);
                        fontPaint.getTextBounds("25", 0, 2, textBounds);
                        canvas.save();
                        canvas.rotate(-90, numPlates * (plateWidth + 10) + startAdjust, 100);
                        canvas.drawText("25", numPlates * (plateWidth + 10) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        canvas.drawRect(dialogWidth - numPlates * (plateWidth + 10), 20, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth), 180, platePaint);
                        fontPaint.getTextBounds("25", 0, 2, textBounds);
                        canvas.save();
                        canvas.rotate(-90, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust, 100);
                        canvas.drawText("25", dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        numPlates++;
                    }
                    for (int i = 0; i < integerPlate35; i++) {
                        canvas.drawRect(numPlates * (plateWidth + 10), 15, numPlates * (plateWidth + 10) + plateWidth, 185, platePaint);
                        fontPaint.getTextBounds("35", 0, 2, textBounds);
                        canvas.save();
                        canvas.rotate(-90, numPlates * (plateWidth + 10) + startAdjust, 100);
                        canvas.drawText("35", numPlates * (plateWidth + 10) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        canvas.drawRect(dialogWidth - numPlates * (plateWidth + 10), 15, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth), 185, platePaint);
                        fontPaint.getTextBounds("35", 0, 2, textBounds);
                        canvas.save();
                        canvas.rotate(-90, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust, 100);
                        canvas.drawText("35", dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        numPlates++;
                    }
                    for (int i = 0; i < integerPlate45; i++) {
                        canvas.drawRect(numPlates * (plateWidth + 10), 10, numPlates * (plateWidth + 10) + plateWidth, 190, platePaint);
                        fontPaint.getTextBounds("45", 0, 2, textBounds);
                        canvas.save();
                        canvas.rotate(-90, numPlates * (plateWidth + 10) + startAdjust, 100);
                        canvas.drawText("45", numPlates * (plateWidth + 10) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        canvas.drawRect(dialogWidth - numPlates * (plateWidth + 10), 10, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth), 190, platePaint);
                        fontPaint.getTextBounds("45", 0, 2, textBounds);
                        canvas.save();
                        canvas.rotate(-90, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust, 100);
                        canvas.drawText("45", dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        numPlates++;
                    }
                    for (int i = 0; i < integerPlate55; i++) {
                        canvas.drawRect(numPlates * (plateWidth + 10), 5, numPlates * (plateWidth + 10) + plateWidth, 195, platePaint);
                        fontPaint.getTextBounds("55", 0, 2, textBounds);
                        canvas.save();
                        canvas.rotate(-90, numPlates * (plateWidth + 10) + startAdjust, 100);
                        canvas.drawText("55", numPlates * (plateWidth + 10) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        canvas.drawRect(dialogWidth - numPlates * (plateWidth + 10), 5, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth), 195, platePaint);
                        fontPaint.getTextBounds("55", 0, 2, textBounds);
                        canvas.save();
                        canvas.rotate(-90, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust, 100);
                        canvas.drawText("55", dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        numPlates++;
                    }
                    // The 100 lb plates come last, so they sit nearest the bar's middle at full
                    // height.
                    for (int i = 0; i < integerPlate100; i++) {
                        canvas.drawRect(numPlates * (plateWidth + 10), 0, numPlates * (plateWidth + 10) + plateWidth, 200, platePaint);
                        fontPaint.getTextBounds("100", 0, 3, textBounds);
                        canvas.save();
                        canvas.rotate(-90, numPlates * (plateWidth + 10) + startAdjust, 100);
                        canvas.drawText("100", numPlates * (plateWidth + 10) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        canvas.drawRect(dialogWidth - numPlates * (plateWidth + 10), 0, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth), 200, platePaint);
                        fontPaint.getTextBounds("100", 0, 3, textBounds);
                        canvas.save();
                        canvas.rotate(-90, dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust, 100);
                        canvas.drawText("100", dialogWidth - (numPlates * (plateWidth + 10) + plateWidth) + startAdjust - (textBounds.width() >> 1) - textBounds.left, 100 + (textBounds.height() >> 1), fontPaint);
                        canvas.restore();
                        numPlates++;
                    }
                }
            }
            return null;
        }

        /**
         * Same outcome handling as the kilogram task: error banner alone, or an optional rounding
         * notice followed by the picture.
         */
        @Override
        protected void onPostExecute(String string) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                if (isError) {
                    errorText.setText(errorTextString);
                    // Slides down over 500 ms, then slides up after a 3000 ms pause and hides the
                    // banner when done.
                    Animation slideDown = AnimationUtils.loadAnimation(mActivity, R.anim.slidedown);
                    slideDown.setDuration(500);
                    final Animation slideUp = AnimationUtils.loadAnimation(mActivity, R.anim.slideup);
                    slideUp.setAnimationListener(new Animation.AnimationListener() {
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
                    slideUp.setDuration(500);
                    slideUp.setStartOffset(3000);
                    slideDown.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation startAnimation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation endAnimation) {
                            error.startAnimation(slideUp);
                        }

                        @Override
                        public void onAnimationRepeat(Animation repeatAnimation) {

                        }
                    });
                    error.setVisibility(View.VISIBLE);
                    error.startAnimation(slideDown);
                } else {
                    if (isNotify) {
                        // Shown only when the load was rounded, before the picture is added.
                        notifyText.setText(notifyTextString);
                        Animation slideDown = AnimationUtils.loadAnimation(mActivity, R.anim.slidedown);
                        slideDown.setDuration(500);

                        final Animation slideUp = AnimationUtils.loadAnimation(mActivity, R.anim.slideup);
                        slideUp.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                notify.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        slideUp.setDuration(500);
                        slideUp.setStartOffset(3000);

                        slideDown.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation startAnimation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation endAnimation) {
                                notify.startAnimation(slideUp);
                            }

                            @Override
                            public void onAnimationRepeat(Animation repeatAnimation) {

                            }
                        });
                        notify.setVisibility(View.VISIBLE);
                        notify.startAnimation(slideDown);
                        // Writes back the rounded pound total, so for example 136 becomes 135 in
                        // the field.
                        weight.setText(bigDecimalWeight.stripTrailingZeros().toPlainString());
                    }
                    // Adds the drawn bitmap to the container that onPreExecute emptied.
                    ImageView imageView = new ImageView(mActivity);
                    imageView.setImageBitmap(bitmap);
                    mainContainer.addView(imageView);
                }
            }
        }

        /**
         * Dismisses the spinner for a cancelled run without showing a banner or a picture.
         */
        @Override
        protected void onCancelled() {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

}
