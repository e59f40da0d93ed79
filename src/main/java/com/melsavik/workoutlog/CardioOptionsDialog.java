/*
 * Shows a small menu of Copy, Edit and Delete for one cardio history entry. newInstance stores the
 * entry's values, its list position and the isRoutine flag in the fragment arguments, and
 * onCreateDialog copies them back into fields before building a ListView of themed icons and
 * titles inside an AlertDialog. A click on a row closes the dialog and then either copies the
 * values into the host activity, opens CardioEditActivity with them, or shows DeleteCardioDialog.
 * The isRoutine flag decides whether the host is treated as RunRoutine or CardioActivity.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

public class CardioOptionsDialog extends DialogFragment {
    private String id;
    private String date;
    private String name;
    private String hr;
    private String min;
    private String sec;
    private String distance;
    private String heart;
    private String calories;
    private String notes;
    private int position;
    private boolean mIsRoutine;
    /**
     * Set in onAttach, which runs before onCreateDialog, so the list and builder can use it;
     * cleared in onDetach.
     */
    private Activity mActivity;
    private String TAG = "com.melsavik.workoutlog.CardioOptionsDialog";
    private AlertDialog alertDialog;

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
        mActivity = null;
    }

    public static CardioOptionsDialog newInstance(String id, String date, String name, String hr, String min, String sec,
                                                  String distance, String heart, String calories, String notes, int position,
                                                  boolean isRoutine) {
        // Stored in the arguments so each instance keeps its own host activity type across recreation.
        CardioOptionsDialog f = new CardioOptionsDialog();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("date", date);
        args.putString("name", name);
        args.putString("hr", hr);
        args.putString("min", min);
        args.putString("sec", sec);
        args.putString("distance", distance);
        args.putString("heart", heart);
        args.putString("calories", calories);
        args.putString("notes", notes);
        args.putInt("position", position);
        args.putBoolean("isRoutine", isRoutine);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        id = getArguments().getString("id");
        date = getArguments().getString("date");
        name = getArguments().getString("name");
        hr = getArguments().getString("hr");
        min = getArguments().getString("min");
        sec = getArguments().getString("sec");
        distance = getArguments().getString("distance");
        heart = getArguments().getString("heart");
        calories = getArguments().getString("calories");
        notes = getArguments().getString("notes");
        position = getArguments().getInt("position");
        mIsRoutine = getArguments().getBoolean("isRoutine");

        TypedValue icon_copy = new TypedValue();
        // Each icon is resolved from a theme attribute, so the resource id follows the current
        // theme.
        getActivity().getTheme().resolveAttribute(R.attr.iccontentcopy, icon_copy, true);
        TypedValue icon_edit = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.icmodeedit, icon_edit, true);
        TypedValue icon_delete = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.icdelete, icon_delete, true);
        // Positions 0, 1 and 2 here are the item numbers tested in onItemClick, so reordering this
        // array changes which action runs.
        String[] titles = {"Copy", "Edit", "Delete"};
        Integer[] thumbnail_id = {icon_copy.resourceId, icon_edit.resourceId, icon_delete.resourceId};

        ListView listview = new ListView(mActivity);
        OptionDialogAdaptor optionDialogAdaptor = new OptionDialogAdaptor(mActivity, thumbnail_id, titles);
        listview.setOnItemClickListener(onItemClickListener);
        listview.setAdapter(optionDialogAdaptor);

        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        dialog.setView(listview);
        alertDialog = dialog.create();
        return alertDialog;
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int item,
                                long rowId) {
            // The dialog is closed first so it is gone whatever action follows.
            alertDialog.dismiss();

            if (item == 0) {
                // The host must match the flag, a RunRoutine for routines and a CardioActivity
                // otherwise, or this cast fails.
                if (mIsRoutine)
                    ((RunRoutine) mActivity).copyExercise(hr, min, sec, distance, heart, calories, notes);
                else
                    ((CardioActivity) mActivity).copyExercise(hr, min, sec, distance, heart, calories, notes);
            } else if (item == 1) {
                Intent myIntent = new Intent(mActivity.getBaseContext(), CardioEditActivity.class);
                myIntent.putExtra("id", id);
                myIntent.putExtra("date", date);
                myIntent.putExtra("name", name);
                myIntent.putExtra("hr", hr);
                myIntent.putExtra("min", min);
                myIntent.putExtra("sec", sec);
                myIntent.putExtra("distance", distance);
                myIntent.putExtra("heart", heart);
                myIntent.putExtra("calories", calories);
                myIntent.putExtra("notes", notes);
                // The list position travels with the entry's values so the edit screen receives
                // which row it came from.
                myIntent.putExtra("position", position);

                // Started from the activity, not the fragment, so the result with request code 100
                // goes to the host activity's onActivityResult.
                mActivity.startActivityForResult(myIntent, 100);
            } else if (item == 2) {
                FragmentManager fragmentManager = getFragmentManager();
                // Deletion needs only the database id and the list position, not the other values.
                DeleteCardioDialog dialog = DeleteCardioDialog.newInstance(id, position);
                dialog.show(fragmentManager, "deleteCardioDialog");
            }
        }
    };
}
