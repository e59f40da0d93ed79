/*
 * Offers Copy, Edit and Delete for one strength workout history entry. newInstance puts the
 * entry's values into the arguments bundle, and onCreateDialog reads them back into fields and
 * builds a ListView of themed icons and labels inside an AlertDialog. A row click dismisses the
 * dialog and acts by row position: copying the sets and notes into the host activity, opening
 * StrengthEditActivity for a result, or showing DeleteStrengthDialog. mActivity is only set
 * between onAttach and onDetach, and the click handling depends on it.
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

import java.util.ArrayList;

/*
Options dialog for a strength workout history item. It allows copying, editing, and deleting of
workouts.
 */

public class StrengthOptionsDialog extends DialogFragment {

    private String TAG = "com.melsavik.workoutlog.StrengthOptionsDialog";
    /**
     * Set in onAttach and cleared in onDetach; the click listener casts and uses it, so clicks
     * must happen while attached.
     */
    private Activity mActivity;
    /**
     * Arguments are held in the bundle and read into these fields, so they survive recreation of
     * the process and belong to each instance.
     */
    private String mId;
    private String mDate;
    private String mName;
    private String mNotes;
    private ArrayList<String[]> mSets;
    private int mPosition;
    private boolean mIsRoutine;
    /**
     * Kept so the click listener can dismiss the dialog itself before acting.
     */
    private AlertDialog alertDialog;

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            alertDialog.dismiss();

            // Row positions follow the OPTIONS order: 0 Copy, 1 Edit, 2 Delete.
            if (i == 0) { // Copy
                // The host must be RunRoutine for routine entries and StrengthActivity otherwise,
                // or the cast throws.
                if (mIsRoutine) {
                    ((RunRoutine)mActivity).copyExercise(mSets, mNotes);
                } else {
                    ((StrengthActivity) mActivity).copyExercise(mSets, mNotes);
                }
            } else if (i == 1) { // Edit
                Intent intent = new Intent(mActivity.getBaseContext(), StrengthEditActivity.class);
                intent.putExtra("id", mId);
                intent.putExtra("date", mDate);
                intent.putExtra("name", mName);
                // The sets list travels as a Serializable extra.
                intent.putExtra("sets", mSets);
                intent.putExtra("notes", mNotes);
                intent.putExtra("position", mPosition);
                // Started from the activity, so the result with request code 100 goes to the
                // activity's onActivityResult, not to this fragment.
                mActivity.startActivityForResult(intent, 100);
            } else if (i == 2) { // Delete
                FragmentManager fm = getFragmentManager();
                // Deletion is passed on to a confirmation dialog holding only the workout id and
                // list position.
                DeleteStrengthDialog deleteStrengthDialog = DeleteStrengthDialog.newInstance(mId, mPosition);
                deleteStrengthDialog.show(fm, "deleteStrengthDialog");
            }
        }
    };

    public static StrengthOptionsDialog newInstance(String id, String date, String name,
                                                    ArrayList<String[]> sets, String notes,
                                                    int position, boolean isRoutine) {
        // Values go into arguments rather than a constructor, since the framework recreates
        // fragments through the no-argument constructor.
        StrengthOptionsDialog strengthOptionsDialog = new StrengthOptionsDialog();
        Bundle bundle = new Bundle();
        // All values travel through the bundle.
        bundle.putString("id", id);
        bundle.putString("date", date);
        bundle.putString("name", name);
        // An ArrayList of String arrays is Serializable, so it fits a bundle as is.
        bundle.putSerializable("sets", sets);
        bundle.putString("notes", notes);
        bundle.putInt("position", position);
        bundle.putBoolean("isRoutine", isRoutine);
        strengthOptionsDialog.setArguments(bundle);
        return strengthOptionsDialog;
    }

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

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mId = args.getString("id");
        mDate = args.getString("date");
        mName = args.getString("name");
        // Unchecked cast; it holds because newInstance stored an ArrayList<String[]> under this
        // key.
        mSets = (ArrayList<String[]>) args.getSerializable("sets");
        mNotes = args.getString("notes");
        mPosition = args.getInt("position");
        mIsRoutine = args.getBoolean("isRoutine");

        // Set adaptor for dialog
        final TypedValue copyValue = new TypedValue();
        // Each lookup turns a theme attribute into the drawable id for the active theme; true
        // follows references to the final resource.
        getActivity().getTheme().resolveAttribute(R.attr.iccontentcopy, copyValue, true);
        final TypedValue editValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.icmodeedit, editValue, true);
        final TypedValue deleteValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.icdelete, deleteValue, true);
        final String[] OPTIONS = {"Copy", "Edit", "Delete"};
        // Icons are in the same order as OPTIONS, so row i shows icon i beside label i.
        final Integer[] ICONS = {copyValue.resourceId, editValue.resourceId, deleteValue.resourceId};
        ListView listView = new ListView(mActivity);
        OptionDialogAdaptor optionDialogAdaptor = new OptionDialogAdaptor(mActivity, ICONS, OPTIONS);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setAdapter(optionDialogAdaptor);

        // Build dialog
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        dialog.setView(listView);
        alertDialog = dialog.create();
        return alertDialog;
    }
}
