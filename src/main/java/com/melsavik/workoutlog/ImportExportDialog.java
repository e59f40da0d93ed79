package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

/**
 * Dialog listing the import, export and Excel options.
 */
public class ImportExportDialog extends DialogFragment  {

    /**
     * Log tag for lifecycle messages.
     */
    private String TAG = "com.melsavik.workoutlog.ImportExportDialog";

    private AlertDialog alertDialog;
    private Activity mActivity;

    /**
     * The Activity calling me
     */
    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG, "onAttach");
        super.onAttach(activity);
        // Kept so the list, adapter and builder can use the activity. It is null after onDetach.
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
     * Create a new instance of ImportExportDialog with an empty argument bundle.
     */
    public static ImportExportDialog newInstance() {
        // Empty arguments keep the fragment re-creatable by the framework with its no-argument
        // constructor.
        ImportExportDialog f = new ImportExportDialog();

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create lists for options
        String[] titles = new String[]{"Import", "Export", "Excel"};
        TypedValue icimport= new TypedValue();
        // Icons come from theme attributes so they follow the current theme. An unresolved
        // attribute leaves resourceId at 0.
        getActivity().getTheme().resolveAttribute(R.attr.icfiledownload, icimport, true);
        TypedValue icexport= new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.icfileupload, icexport, true);
        TypedValue icexcel= new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.iclist, icexcel, true);

        // Order must match titles, because the adapter pairs icons and titles by index.
        Integer[] imageId = new Integer[]{icimport.resourceId,icexport.resourceId,icexcel.resourceId};

        // Create ListView and add OnItemClickListener
        ListView mainListView = new ListView(mActivity);

        // Create array adapter and add to listview
        OptionDialogAdaptor adapter =
                new OptionDialogAdaptor(mActivity, imageId, titles);

        // Positions 0 to 2 in the listener match the order of titles.
        mainListView.setOnItemClickListener(onItemClickListener);

        mainListView.setAdapter(adapter);

        // Build and create alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(mainListView);
        builder.setTitle("Import/Export");
        // Stored so the item listener can dismiss it.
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

            // Open the options dialog for the selected item
            if (position == 0) {
                // The list dialog is dismissed first, then the chosen options dialog is shown
                // through the same fragment manager.
                DialogFragment newFragment = ImportOptionsDialog.newInstance();
                FragmentManager fm = getFragmentManager();
                newFragment.show(fm,"importOptionsDialog");
            } else if (position == 1) {
                DialogFragment newFragment = ExportOptionsDialog.newInstance();
                FragmentManager fm = getFragmentManager();
                newFragment.show(fm,"exportOptionsDialog");
            } else if (position == 2) {
                DialogFragment newFragment = CSVOptionsDialog.newInstance();
                FragmentManager fm = getFragmentManager();
                // This tag differs from the naming of the other two, so any lookup by tag must use
                // "v".
                newFragment.show(fm,"v");
            }

        }
    };

}
