/*
 * Shows a two-item menu, Edit and Delete, for a single weight entry. newInstance stores the
 * entry's id, date, weight, notes and list position as arguments, and onCreateDialog reads them
 * back and builds a themed icon list inside an AlertDialog. Edit starts WeightEditActivity from
 * the host activity with request code 100, and Delete opens DeleteWeightDialog for the same id and
 * position. The click handler uses mActivity, which is set in onAttach and cleared in onDetach.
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

public class WeightOptionsDialog extends DialogFragment {

    private String TAG = "com.melsavik.workoutlog.WeightOptionsDialog";
    private Activity mActivity;
    private AlertDialog alertDialog;
    private String id;
    private String date;
    private String weight;
    private String notes;
    /**
     * Row of the entry in the history list, passed on so the caller can update or remove that
     * exact row.
     */
    private int position;

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");
        super.onAttach(activity);
        // Kept for building the list view and launching the edit screen; set back to null in
        // onDetach.
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
        this.mActivity = null;
    }

    /**
     * Values are kept in the arguments Bundle so they survive when the fragment is recreated.
     */
    public static WeightOptionsDialog newInstance(String id, String date, String weight, String notes, int position) {
        WeightOptionsDialog frag = new WeightOptionsDialog();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putString("date", date);
        args.putString("weight", weight);
        args.putString("notes", notes);
        args.putInt("position", position);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Calls super.onCreate rather than super.onCreateDialog.
        super.onCreate(savedInstanceState);

        id = getArguments().getString("id");
        date = getArguments().getString("date");
        weight = getArguments().getString("weight");
        notes = getArguments().getString("notes");
        position = getArguments().getInt("position");

        TypedValue modeEdit = new TypedValue();
        // Resolves the theme attribute to a drawable id so the icons follow the current theme.
        getActivity().getTheme().resolveAttribute(R.attr.icmodeedit, modeEdit, true);

        TypedValue iconDelete = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.icdelete, iconDelete, true);

        // Order matters: index 0 is Edit and index 1 is Delete, matching imageId and the pos
        // checks in the click handler.
        String[] options = { "Edit", "Delete" };
        Integer[] imageId = {
                modeEdit.resourceId,
                iconDelete.resourceId,
        };

        ListView listView = new ListView(mActivity);
        OptionDialogAdaptor adaptor = new OptionDialogAdaptor(mActivity, imageId, options);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setAdapter(adaptor);
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mActivity);
        alertBuilder.setView(listView);
        alertDialog = alertBuilder.create();

        return alertDialog;
    }

    // respond to on item click
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {

            // The menu is dismissed before either action so it does not stay behind the next
            // screen or dialog.
            alertDialog.dismiss();

            if (pos == 0) {
                Intent intent_editweight = new Intent(mActivity.getBaseContext(), WeightEditActivity.class);
                intent_editweight.putExtra("id", id);
                intent_editweight.putExtra("date", date);
                intent_editweight.putExtra("weight", weight);
                intent_editweight.putExtra("notes", notes);
                intent_editweight.putExtra("position", position);
                // Started from the activity, so request code 100 comes back to the activity's
                // onActivityResult, not to this fragment.
                mActivity.startActivityForResult(intent_editweight, 100);
            } else if (pos == 1) {
                FragmentManager fragmentManager = getFragmentManager();
                DeleteWeightDialog deleteDialog = DeleteWeightDialog.newInstance(id, position );
                // The delete confirmation is a separate dialog; only the id and position go to it.
                deleteDialog.show(fragmentManager, "deleteWeightDialog");
            }
        }
    };

}
