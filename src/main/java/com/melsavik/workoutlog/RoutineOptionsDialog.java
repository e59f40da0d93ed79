/*
 * Builds a two-row list of icons and labels inside a plain AlertDialog; the icons come from the
 * theme's edit and delete attributes. A tap closes this dialog and opens the matching follow-up on
 * the same fragment manager. Row 0 opens EditRoutineNameDialog with the name and id, and row 1
 * opens DeleteRoutineDialog with the id.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

/**
 * Long-press menu for one routine: row 0 renames it, row 1 deletes it.
 */
public class RoutineOptionsDialog extends DialogFragment {

    private Activity mActivity;
    /**
     * Kept so the row click listener can dismiss the dialog that holds it; it is set at the end of
     * onCreateDialog, before any tap is possible.
     */
    private AlertDialog alertDialog;
    private String routineName;
    private String routineId;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    public static RoutineOptionsDialog newInstance(String name, String id) {
        RoutineOptionsDialog frag = new RoutineOptionsDialog();
        Bundle args = new Bundle();
        args.putString("routineName", name);
        args.putString("routineId", id);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        routineName = getArguments().getString("routineName");
        routineId = getArguments().getString("routineId");

        TypedValue edit = new TypedValue();
        // resolveAttribute fills resourceId with the drawable that the current theme maps the
        // attribute to, so the icons follow the theme.
        mActivity.getTheme().resolveAttribute(R.attr.icmodeedit, edit, true);
        TypedValue delete = new TypedValue();
        mActivity.getTheme().resolveAttribute(R.attr.icdelete, delete, true);

        ListView listView = new ListView(mActivity);
        // The icon and label arrays must stay the same length and order, since the row index is
        // the click position checked below.
        listView.setAdapter(new OptionDialogAdaptor(mActivity, new Integer[]{edit.resourceId, delete.resourceId},
                new String[]{"Rename routine", "Delete routine"}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissed first, so the follow-up dialog replaces this one rather than opening
                // over it.
                alertDialog.dismiss();
                if (position == 0) {
                    EditRoutineNameDialog.newInstance(routineName, routineId).show(getFragmentManager(), "editRoutineNameDialog");
                } else if (position == 1) {
                    DeleteRoutineDialog.newInstance(routineId).show(getFragmentManager(), "deleteRoutineDialog");
                }
            }
        });

        alertDialog = new AlertDialog.Builder(mActivity).setView(listView).create();
        return alertDialog;
    }
}
