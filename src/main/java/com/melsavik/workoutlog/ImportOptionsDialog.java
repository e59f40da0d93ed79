package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

/**
 * Dialog letting the user choose to import from local storage or the cloud.
 */
public class ImportOptionsDialog extends DialogFragment {

    /**
     * Log tag for lifecycle messages.
     */
    private String TAG = "com.melsavik.workoutlog.MessagesDialog";

    private Activity mActivity;
    private AlertDialog alertDialog;
    protected Preferences appPrefs;
    
    /**
     * The Activity calling me
     */
    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");
        super.onAttach(activity);
        // Cast to MainActivity on item click, so this dialog works only when MainActivity hosts
        // it.
        this.mActivity = activity;
    }

    /**
     * Release reference
     */
    @Override
    public void onDetach() {
        Log.d(TAG, "onDetach");
        super.onDetach();
        this.mActivity = null;
    }

    /**
     * Create a new instance of ImportOptionsDialog with an empty argument bundle.
     */
    public static ImportOptionsDialog newInstance() {
        ImportOptionsDialog f = new ImportOptionsDialog();

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read at click time to choose between restoring and logging in first.
        appPrefs = new Preferences(mActivity);

        // Create lists for options
        String[] options = new String[]{"Local", "Cloud"};
        TypedValue icsdcard= new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.icsdcard, icsdcard, true);
        TypedValue iccloud= new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.iccloud, iccloud, true);
        // Order must match options: local storage first, cloud second.
        Integer[] imageId = new Integer[]{icsdcard.resourceId,iccloud.resourceId};

        // Create ListView and add OnItemClickListener
        ListView mainListView = new ListView(mActivity);

        // Create array adapter and add to listview
        OptionDialogAdaptor adapter =
                new OptionDialogAdaptor(mActivity,imageId, options);

        mainListView.setOnItemClickListener(onItemClickListener);

        mainListView.setAdapter(adapter);

        // Build and create alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(mainListView);
        builder.setTitle("Import from...");
        alertDialog = builder.create();

        return alertDialog;
    }

    /**
     * Method to add an onclick listener to the listView so items can be opened based on the selection.
     *
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

            // Close the dialog
            alertDialog.dismiss();

            // Start a local or cloud import based on the selection
            if (position == 0) {
               ((MainActivity)mActivity).openFile(null);
            } else if (position == 1) {
                // A logged-in user goes straight to a restore; otherwise the login import flow
                // starts.
                if (appPrefs.getLoggedIn())
                    ((MainActivity)mActivity).doRemoteRestore();
                else
                    ((MainActivity)mActivity).doLoginImport();
            }

        }

    };


}
