/*
 * Reads the entry id and list position from its arguments. On Delete it removes the workouts row
 * with that id and the weight rows whose date_id matches it, closes the helper, then calls
 * onWeightHistory on the host with the position. The host is cast to NoticeDialogListener when
 * Delete is tapped, so it has to implement that interface.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

/**
 * Confirms and deletes one body weight entry: its workouts row and the weight row linked to it
 * by date_id. The host, WeightActivity, is then told the list position.
 */
public class DeleteWeightDialog extends DialogFragment {

    public interface NoticeDialogListener {
        void onWeightHistory(int position);
    }

    private Activity mActivity;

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

    /**
     * id is the workouts row id as a string; position is used only to tell the host which list row
     * went.
     */
    public static DeleteWeightDialog newInstance(String id, int position) {
        DeleteWeightDialog f = new DeleteWeightDialog();
        Bundle args = new Bundle();
        args.putString("id", id);
        args.putInt("position", position);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String id = getArguments().getString("id");
        final int position = getArguments().getInt("position");
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle("Delete weight entry?");
        builder.setMessage("Only this weight entry will be deleted. This cannot be undone!");
        builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                MySQLiteHelper dbHelper = new MySQLiteHelper(mActivity);
                SQLiteDatabase database = dbHelper.getWritableDatabase();
                database.delete("workouts", "id = ?", new String[]{id});
                // Uses the same id as the workouts delete, matched against the weight rows'
                // date_id link.
                database.delete("weight", "date_id = ?", new String[]{id});
                // Closed before the host is told, so any reload it does sees the rows already
                // gone.
                dbHelper.close();
                ((NoticeDialogListener) mActivity).onWeightHistory(position);
            }
        });
        builder.setNegativeButton("Cancel", null);
        return builder.create();
    }
}
