/*
 * Shows a dialog that asks for a new category name, checks it, and inserts it into the categories
 * table through MySQLiteHelper. onAttach stores the host activity and casts it to
 * NoticeDialogListener. onCreateDialog builds an AlertDialog, and onStart then swaps in a Save
 * handler that keeps the dialog open when a check fails. A valid name is inserted, after which the
 * dialog is dismissed and the host's onUpdateCategory is called; on failure an error banner slides
 * down and back up. The database is opened lazily by checkDBForOpen and the helper is closed at
 * the end of every Save click.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;


public class AddCategoryDialog extends DialogFragment {
    /**
     * Set in onAttach and cleared in onDetach; onCreateDialog and the animation loading use it, so
     * they need the fragment to be attached.
     */
    private android.app.Activity mActivity;

    private NoticeDialogListener mListener;

    private MySQLiteHelper dbHelper;
    /**
     * Stays null until a Save click passes the empty-name check, then is reopened on demand by
     * checkDBForOpen.
     */
    private SQLiteDatabase database;
    private EditText newCategoryName;
    private LinearLayout error;
    private TextView errorText;
    private String TAG = "com.melsavik.workoutlog.AddCategoryDialog";

    /**
     * Implemented by the host activity, which is told to refresh after a category is inserted.
     */
    public interface NoticeDialogListener {
        public void onUpdateCategory();
    }

    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");
        super.onAttach(activity);
        this.mActivity = activity;
        // A host that does not implement the interface fails here, with a message naming the
        // activity.
        try {
            mListener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
        this.mActivity = null;
    }

    public static AddCategoryDialog newInstance() {
        AddCategoryDialog frag = new AddCategoryDialog();
        return frag;
    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A new helper is made each time the dialog is built; close() releases it after each Save
        // click.
        dbHelper = new MySQLiteHelper(mActivity);
        View alertView = View.inflate(mActivity, R.layout.addcategorydialog, null);
        newCategoryName = (EditText)alertView.findViewById(R.id.name);
        error = (LinearLayout)alertView.findViewById(R.id.error);
        errorText = (TextView)alertView.findViewById(R.id.errorText);
        AlertDialog.Builder addCategoryBuilder = new AlertDialog.Builder(mActivity);

        // Set the title and content view
        addCategoryBuilder.setTitle("New category...");
        addCategoryBuilder.setView(alertView);
        // An empty handler still creates the positive button, so onStart can fetch it; AlertDialog
        // would dismiss on this handler alone, which is why onStart replaces it.
        addCategoryBuilder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // Cancel keeps AlertDialog's default behaviour of dismissing after the click.
        addCategoryBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return addCategoryBuilder.create();
    }

    // Handle the positive button in onStart so that clicking it does not
    // automatically close the dialog.
    @Override
    public void onStart() {
        super.onStart();

        // Replace the positive button's click handler once the dialog is shown
        AlertDialog d = (AlertDialog)getDialog();
        if(d != null) {
            // Setting a View listener directly on the button bypasses AlertDialog's auto-dismiss,
            // so dismissal happens only through the explicit dismiss() call.
            Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String errorMessage = "";
                    boolean blnHasError = false;
                    // A name that is empty once line breaks are removed and it is trimmed is
                    // rejected here.
                    if (newCategoryName.getText().toString().replaceAll("[\n\r]", "").trim().length() <= 0) {
                        blnHasError = true;
                        errorMessage = "Enter a name";
                    }
                    if (!blnHasError) {
                        checkDBForOpen();
                        // The lookup is case-insensitive because LOWER is applied on both sides.
                        // Line breaks are stripped, the name is trimmed and single quotes are
                        // doubled, so input "  Leg's\n" is compared as 'Leg''s'.
                        Cursor existingCategory = database.query("categories",
                                new String[] { "id", "category" }, "LOWER(category) = LOWER('" + newCategoryName.getText().toString().replaceAll("[\n\r]", "").trim().replaceAll("'", "''") + "')", null,
                                null, null, null);
                        // The cursor is only tested for a first row and is closed before the
                        // database is closed below.
                        if (existingCategory.moveToFirst()) {
                            // Somehow the category already exists
                            blnHasError = true;
                            errorMessage = "Category already exists";
                        }
                        existingCategory.close();
                    }
                    // The insert uses the same normalization as the lookup, so the stored text
                    // matches what was checked for duplicates.
                    if (!blnHasError) {
                        checkDBForOpen();
                        database.execSQL("INSERT INTO categories (category) VALUES ('" + newCategoryName.getText().toString().replaceAll("[\n\r]", "").trim().replaceAll("'", "''") + "');");
                    }

                    // The dialog is dismissed first, then the host is notified to reload its
                    // categories.
                    if (!blnHasError) {
                        // Close the window and refresh the category list.
                        dismiss();
                        mListener.onUpdateCategory();
                    } else {
                        errorText.setText(errorMessage);
                        // The banner slides down over 500 ms. When that ends, slideUp waits 3000
                        // ms and runs for 500 ms, then hides the banner, so it shows for about 4
                        // seconds in all.
                        final Animation slide = AnimationUtils.loadAnimation(mActivity, R.anim.slidedown);
                        slide.setDuration(500);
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
                        slide.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                error.startAnimation(slideUp);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        // The banner must be visible before its animation starts, or the slide
                        // would not be seen.
                        error.setVisibility(View.VISIBLE);
                        error.startAnimation(slide);
                    }
                    // Runs on both success and failure, so the helper is closed after every click;
                    // the next click reopens the database because isOpen() is then false.
                    close();
                }
            });
        }
    }



    /**
     * getWritableDatabase may throw SQLException, which propagates to the click handler.
     */
    private void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Opens the database when the field is null or when a previous close() left it closed.
     */
    private void checkDBForOpen() {
        if (database != null) {
            if (!database.isOpen()) {
                open();
            }
        } else {
            open();
        }
    }

    private void close() {
        dbHelper.close();
    }
}
