/*
 * Shows the names from the "categories" table in a list and loads them off the main thread with an
 * AsyncTask. onCreateView wires the tap, long-press and add-button handlers, then calls
 * reloadList, which hides the list and starts a new searchCategoryTask, cancelling any earlier one
 * first. The task's onPreExecute gives the fragment new result lists. doInBackground fills them
 * from the database, sorted by name, and onPostExecute binds the names to a new adapter and shows
 * the list. Tapping a row opens CategoryActivity with that row's name and id. Long-pressing a row
 * opens the options dialog.
 */
package com.melsavik.workoutlog;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class CategoryFragment extends Fragment {

    private String TAG = "SWL.CategoryFragment";
    public static final String ARG_SECTION_NUMBER = "section_number";
    protected Preferences appPrefs;
    private MySQLiteHelper dbHelper;
    private SQLiteDatabase database;
    private ListView listView;
    /**
     * results and resultsID are parallel: index i of each holds the name and the id of the same
     * database row, and the click handlers index both with the tapped list position.
     */
    private ArrayList<String> results;
    private ArrayList<String> resultsID;
    private SearchAdapter listAdapter;
    private FloatingActionButton addFAB;
    /**
     * Holds the most recently started load so that reloadList can cancel it before it starts
     * another one.
     */
    private searchCategoryTask searchCategory;
    private Context context;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();

        dbHelper = new MySQLiteHelper(context);
        appPrefs = new Preferences(context);

        View rootView = inflater.inflate(
                R.layout.categoryfragment, container, false);


        addFAB = (FloatingActionButton) rootView.findViewById(R.id.addFAB);

        listView = (ListView) rootView.findViewById(R.id.listview);

        listView.setLongClickable(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Sends the name and id found at the tapped position. The request goes through the
                // activity, so result code 100 is delivered to the activity's onActivityResult.
                Intent intent = new Intent(getActivity().getBaseContext(),CategoryActivity.class);
                intent.putExtra("name", results.get(position));
                intent.putExtra("category", resultsID.get(position));
                getActivity().startActivityForResult(intent, 100);
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(final AdapterView<?> parent, View view, int position, long id) {
                FragmentManager manager = getFragmentManager();
                CategoryOptionsDialog categoryOptionsDialog = CategoryOptionsDialog.newInstance(results.get(position), resultsID.get(position));
                categoryOptionsDialog.show(manager, "categoryOptionsDialog");


                return true;
            }
        });


        addFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager manager = getFragmentManager();
                AddCategoryDialog addCategoryDialog = AddCategoryDialog.newInstance();
                addCategoryDialog.show(manager, "addCategoryDialog");
            }
        });
        ((MainActivity) context).setCategoryFragmentDestroyed(false);

        reloadList();

        return rootView;
    }

    /**
     * Returns false and leaves database unchanged when the file is reported corrupt. Other SQL
     * errors propagate to the caller.
     */
    private boolean open() throws SQLException {
        try {
            database = dbHelper.getWritableDatabase();
            Log.d(TAG, "db has been opened");
        } catch (SQLiteDatabaseCorruptException x) {
            Log.d(TAG, "SQLiteDatabaseCorruptException error opening db");
            return false;
        }
        return true;

    }

    /**
     * Closes any open connection through the helper before reopening it, so each load starts from
     * a new writable handle.
     */
    private void checkDBForOpen() {
        if (database != null) {
            if (database.isOpen()) {
                close();
            }
        }
        open();
    }

    private void close() {
        dbHelper.close();
    }

    /**
     * Both branches hide the list and start a new task. An existing task is cancelled with
     * interruption first, and it stops at its next isCancelled check.
     */
    public void reloadList() {

        if (searchCategory != null) {
            listView.setVisibility(View.GONE);
            searchCategory.cancel(true);
            searchCategory = new searchCategoryTask();
            searchCategory.execute();
        } else {
            listView.setVisibility(View.GONE);
            searchCategory = new searchCategoryTask();
            searchCategory.execute();
        }
    }

    public void settingsUpdate () {
        reloadList();
    }


    private class searchCategoryTask extends AsyncTask<Void, Void, String> {
        private ArrayList<String> taskResults;
        private ArrayList<String> taskResultsID;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread. The fragment's fields point at the same lists that the
            // background thread then fills.
            results = taskResults = new ArrayList<>();
            resultsID = taskResultsID = new ArrayList<>();
        }

        @Override
        protected String doInBackground(Void... voids) {
            Cursor categoryCursor = null;

            checkDBForOpen();

            // The repeated isCancelled checks let a cancelled load stop between the query and each
            // step of the iteration.
            if (!isCancelled()) {
                // Column order matters: getString(0) reads the name and getString(1) reads the id.
                // Rows are ordered by category name.
                categoryCursor = database.query("categories",
                        new String[]{"category", "id"}, null, null, null, null, "category");
            }

            if (!isCancelled()) {
                if (categoryCursor.moveToFirst()) {
                    while (!isCancelled() && !categoryCursor.isAfterLast()) {
                        taskResults.add(categoryCursor.getString(0));
                        taskResultsID.add(categoryCursor.getString(1));
                        if (!isCancelled()) {
                            categoryCursor.moveToNext();
                        }
                    }
                }
            }

            // The cursor is still null when the task was cancelled before the query ran.
            if (categoryCursor != null) {
                categoryCursor.close();
            }
            // Closes the helper after every load, whether or not it was cancelled.
            close();
            return null;
        }

        @Override
        protected void onPostExecute(String getInfoResps) {
            // The adapter receives only the names. The ids stay in resultsID for the click
            // handlers.
            listAdapter = new SearchAdapter(context, results);
            listView.setAdapter(listAdapter);
            listAdapter.notifyDataSetChanged();
            listView.setVisibility(View.VISIBLE);

        }
    }

}
