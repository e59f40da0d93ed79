/*
 * Builds a multi-choice dialog from the exercises table and writes the checked choices into
 * exercisetocategory. newInstance packs the category id and the names already in the category into
 * the arguments. onCreateDialog reads them back, queries every non-weight exercise ordered by
 * name, drops those whose name is in the list, and keeps each row's id and type beside its name.
 * The check state lives in an array with the same index as that list, and the Add handler walks it
 * to insert one row per checked exercise before telling the host activity through
 * onUpdateExercise.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;

/**
 * Lists the strength and cardio exercises not yet in a category (inCategory holds the names it
 * has) with check boxes; Add links the checked ones to the category.
 */
public class AddExerciseToCategoryDialog extends DialogFragment {

    /**
     * The hosting activity must implement this, because onAttach casts the activity to it. The
     * handler only calls onUpdateExercise, with true, when at least one row was inserted.
     */
    public interface NoticeDialogListener {
        void onUpdateExercise(boolean updated);
    }

    private NoticeDialogListener mListener;
    private Activity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // mActivity is the context for the database helper and the dialog builder. onDetach clears
        // it, so onCreateDialog relies on the fragment being attached.
        mActivity = activity;
        try {
            mListener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }

    public static AddExerciseToCategoryDialog newInstance(String categoryId, ArrayList<String> inCategory) {
        AddExerciseToCategoryDialog frag = new AddExerciseToCategoryDialog();
        Bundle args = new Bundle();
        args.putString("categoryId", categoryId);
        // The list may be null, in which case onCreateDialog lists every non-weight exercise.
        args.putStringArrayList("inCategory", inCategory);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String categoryId = getArguments().getString("categoryId");
        ArrayList<String> inCategory = getArguments().getStringArrayList("inCategory");

        final ArrayList<String[]> exercises = new ArrayList<>();
        // The same helper is closed after the query and used again by the Add handler, which asks
        // it for a writable database a second time.
        final MySQLiteHelper dbHelper = new MySQLiteHelper(mActivity);
        Cursor c = dbHelper.getWritableDatabase().query("exercises", new String[]{"exercise", "id", "type"},
                "type != 'weight'", null, null, null, "exercise");
        while (c.moveToNext()) {
            // Names are matched exactly: with inCategory ["Running"], the row "Running" is left
            // out but "running" is still listed.
            if (inCategory == null || !inCategory.contains(c.getString(0))) {
                exercises.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
            }
        }
        c.close();
        dbHelper.close();

        // names[i], checked[i] and exercises.get(i) share index i, which is how the clicked index
        // maps back to the exercise's id and type.
        String[] names = new String[exercises.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = exercises.get(i)[0];
        }
        final boolean[] checked = new boolean[names.length];

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Add exercises...");
        builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checked[which] = isChecked;
            }
        });
        builder.setPositiveButton("Add", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                boolean added = false;
                SQLiteDatabase database = dbHelper.getWritableDatabase();
                for (int i = 0; i < checked.length; i++) {
                    if (checked[i]) {
                        String[] e = exercises.get(i);
                        // Name, id and type are copied from the earlier query. The only guard
                        // against adding an exercise twice is the inCategory filter applied above.
                        database.execSQL("INSERT INTO exercisetocategory (category_id, exercise, exercise_id, type) VALUES (?, ?, ?, ?)",
                                new Object[]{categoryId, e[0], e[1], e[2]});
                        added = true;
                    }
                }
                dbHelper.close();
                // With nothing checked, Add only closes the dialog and the host is not told.
                if (added) {
                    mListener.onUpdateExercise(true);
                }
            }
        });
        builder.setNegativeButton("Cancel", null);
        return builder.create();
    }
}
