/*
 * Shows a two-row menu, with rename and delete, for one category as a ListView inside an
 * AlertDialog. newInstance stores the category name and id in the fragment arguments, and
 * onCreateDialog reads them back and resolves the theme's icons for the rows. Picking a row
 * dismisses this menu and opens a follow-up dialog. Row 0 opens EditCategoryNameDialog with the
 * name and id, and row 1 opens DeleteCategoryDialog with the name only. mActivity is set in
 * onAttach, cleared in onDetach, and used to build the views.
 */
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

public class CategoryOptionsDialog extends DialogFragment {

    private String TAG = "com.melsavik.workoutlog.CategoryOptionsDialog";
    private Activity mActivity;
    private AlertDialog alertDialog;
    private String categoryName;
    private String categoryId;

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

    /**
     * The values go into the arguments Bundle so that they are restored when the framework
     * recreates the fragment.
     */
    public static CategoryOptionsDialog newInstance(String name, String id) {
        CategoryOptionsDialog categoryOptionsDialog = new CategoryOptionsDialog();

        Bundle args = new Bundle();
        args.putString("categoryName", name);
        args.putString("categoryId", id);
        categoryOptionsDialog.setArguments(args);

        return categoryOptionsDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        categoryName = getArguments().getString("categoryName");
        categoryId = getArguments().getString("categoryId");

        TypedValue modeEdit = new TypedValue();
        // With resolveRefs set to true, resourceId holds the drawable that the current theme
        // assigns to the attribute, so the icons follow the theme.
        getActivity().getTheme().resolveAttribute(R.attr.icmodeedit, modeEdit, true);

        TypedValue delete = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.icdelete, delete, true);

        // Array order fixes the click positions: index 0 is rename and index 1 is delete, matching
        // the branches in onItemClickListener.
        String[] listArray = new String[]{
                "Rename category",
                "Delete category" };

        Integer[] imgArray = new Integer [] {
                modeEdit.resourceId,
                delete.resourceId };

        ListView listView = new ListView(mActivity);
        OptionDialogAdaptor adapter = new OptionDialogAdaptor(mActivity, imgArray, listArray);

        listView.setOnItemClickListener(onItemClickListener);
        listView.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(listView);

        alertDialog = builder.create();

        return alertDialog;
    }

    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Dismisses the menu first so that only the follow-up dialog stays on screen.
            alertDialog.dismiss();

            if (position == 1) {
                FragmentManager manager = getFragmentManager();
                DeleteCategoryDialog deleteCategoryDialog = DeleteCategoryDialog.newInstance(categoryName);
                deleteCategoryDialog.show(manager, "deleteCategoryDialog");

            } else if (position == 0) {
                FragmentManager manager = getFragmentManager();
                EditCategoryNameDialog editCategoryNameDialog = EditCategoryNameDialog.newInstance(categoryName, categoryId);
                editCategoryNameDialog.show(manager, "editCategoryNameDialog");
            }

        }
    };
}
