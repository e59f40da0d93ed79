/*
 * Lets the user edit the exercises of one routine. It loads the routine's exercisetoroutine rows
 * in the background, hands them to a RoutineEditAdapter that supports dragging, adding and
 * deleting, and writes the changes back on save. Three lists are shared between the tasks and the
 * adapter: results is the edited list, resultsOriginal holds a second copy of each loaded row as a
 * baseline, and resultsDel collects rows to delete. The save button and the back key both run
 * checkDiff. An unchanged list just finishes; otherwise the button saves at once, while back asks
 * first through RoutineSaveDialog.
 */
package com.melsavik.workoutlog;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

public class RoutineEditActivity extends AppCompatActivity implements RoutineSaveDialog.NoticeDialogListener,
        DeleteExerciseFromRoutineDialog.NoticeDialogListener,  RoutineEditAdapter.OnDragStartListener {

    /**
     * Progress dialog shown by checkDiff and dismissed in onDestroy; the load and save tasks keep
     * their own dialog fields, which hide this one inside them.
     */
    private ProgressDialog dialog;
    private Context mContext;
    private MySQLiteHelper dbHelper;
    private SQLiteDatabase database;
    private Ads myAds;
    private boolean expanded = false;
    private String TAG =  "com.melsavik.workoutlog.RoutineActivity";
    /**
     * Each row is a String[7] in query column order: exercise, id, exercise_id, type, linked,
     * position, order_id. An empty id marks a row that saveRoutine must insert rather than update.
     */
    private ArrayList<String[]> results;
    private ArrayList<String[]> resultsDel;
    /**
     * Baseline that checkDiff compares against; filled with separate arrays for each row, so edits
     * made through results do not show up here.
     */
    private ArrayList<String[]> resultsOriginal;
    private String name;
    private String routineID;

    private boolean newExercise;
    /**
     * Carried through recreate via the intent extra and returned to the caller, so the calling
     * screen can tell that the theme changed.
     */
    private boolean themeChange = false;
    private FloatingActionButton saveFAB;
    private TypedValue typedValue;

    private RoutineEditAdapter adapter;

    private ItemTouchHelper mItemTouchHelper;
    private ItemTouchHelper.Callback callback;

    private RecyclerView recyclerView;

    private searchExerciseTask searchExercise;

    private RoutineEditAdapter.OnDragStartListener dragStartListener;
    
    protected  Preferences appPrefs = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme has to be applied before super.onCreate and setContentView, or the layout is
        // inflated with the default theme; any value other than System or Light falls through to
        // the dark theme.
        appPrefs = new Preferences(this);

        if (appPrefs.getCurrentAppTheme().equals("System")) {
            setTheme(R.style.AppThemeDayNight);
        } else if (appPrefs.getCurrentAppTheme().equals("Light")) {
            setTheme(R.style.AppTheme);
        } else {
            setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.routineedit);

        mContext = this;

        dragStartListener = this;

        dbHelper = new MySQLiteHelper(mContext);

        // myAds is only created on this branch, and onConfigurationChanged relies on the same
        // isPaid check before touching it.
        if (!appPrefs.isPaid()) {
            myAds = new Ads(this);
            myAds.loadAds((LinearLayout) findViewById(R.id.adViewContainer), (TextView) findViewById(R.id.adViewText), getWindowManager().getDefaultDisplay());
        } else {
            LinearLayout params = findViewById(R.id.adViewLayout);
            params.setVisibility(View.GONE);
        }

        routineID = "";
        newExercise = false;

        Bundle extras = getIntent().getExtras();
        // Without extras there is no routine to edit, so setup stops here, before the toolbar,
        // save button and list are wired.
        if (extras == null) {
            return;
        }
        name = extras.getString("name");
        routineID = extras.getString("routine");

        setTitle(name);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        saveFAB = findViewById(R.id.saveFAB);
        saveFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button runs checkDiff with save set to true, which writes changes directly
                // instead of asking first.
                new checkDiff(true).execute();
            }
        });

        recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext);

        recyclerView.setLayoutManager(layoutManager);

        typedValue = new TypedValue();
        // Resolved theme attribute handed to the adapter, so the rows match the current theme.
        this.getTheme().resolveAttribute(R.attr.listview, typedValue, true);

        // After a restart the edited lists come from the bundle instead of the database, so
        // unsaved reordering, additions and deletions survive rotation or recreate.
        if (savedInstanceState != null) {
            results = (ArrayList<String[]>) savedInstanceState.getSerializable("results");
            resultsDel = (ArrayList<String[]>) savedInstanceState.getSerializable("resultsDel");
            resultsOriginal = (ArrayList<String[]>) savedInstanceState.getSerializable("resultsOriginal");
            adapter = new RoutineEditAdapter(mContext, dragStartListener, results, resultsDel, typedValue);

            recyclerView.setAdapter(adapter);

            // The ItemTouchHelper must exist before any drag starts, since onDragStarted calls it
            // directly.
            callback = new SimpleItemTouchHelperCallback(adapter);
            mItemTouchHelper = new ItemTouchHelper(callback);
            mItemTouchHelper.attachToRecyclerView(recyclerView);
        } else {
            reloadList(true);
        }
        if (extras.containsKey("themeChange")) {
            this.themeChange = extras.getBoolean("themeChange");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // The lists are ArrayLists of String arrays, so they can go into the bundle as
        // Serializable and be read back in onCreate.
        savedInstanceState.putSerializable("results", results);
        savedInstanceState.putSerializable("resultsDel", resultsDel);
        savedInstanceState.putSerializable("resultsOriginal", resultsOriginal);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (!appPrefs.isPaid()) {
            // Ads are reloaded against the new display, since size and orientation may have
            // changed.
            myAds.reloadAds((LinearLayout) findViewById(R.id.adViewContainer), (TextView) findViewById(R.id.adViewText),
                    getWindowManager().getDefaultDisplay());
        } else {
            LinearLayout params = findViewById(R.id.adViewLayout);
            params.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.routineedit, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fm = getSupportFragmentManager();

        // The home item does nothing here and falls through to the superclass handling.
        if (item.getItemId() == android.R.id.home) {
        } else if (item.getItemId() == R.id.action_settings) {
            Intent settings = new Intent(mContext, Settings.class);
            // Request code 800 is matched in onActivityResult to handle a theme change made in
            // settings.
            startActivityForResult(settings, 800);
        } else if (item.getItemId() == R.id.action_add) {
            DialogFragment dialog = RoutineAddExerciseOptionsDialog.newInstance();
            dialog.show(fm, "routineAddExerciseOptionsDialog");
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 600:
                break;
            // Request code 700 returns picked exercises as three parallel lists, name, iD and
            // type, which are read index by index, so they must have equal lengths.
            case 700:
                // retrieve exercise data
                switch (resultCode) {
                    case RESULT_OK:
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            if (extras.containsKey("name")) {
                                ArrayList<String> exercise = extras.getStringArrayList("name");
                                ArrayList<String> exerciseID = extras.getStringArrayList("iD");
                                ArrayList<String> exerciseType = extras.getStringArrayList("type");

                                Log.d(TAG, "GOT RESULT");

                                for (int i = 0; i < exercise.size(); i++) {
                                    // Each picked exercise goes to the adapter, which owns the row
                                    // layout; the activity list is edited through it.
                                    addExercise(exercise.get(i), exerciseID.get(i), exerciseType.get(i));
                                }
                            }
                            if (extras.containsKey("themeChange")) {
                                this.themeChange = extras.getBoolean("themeChange", false);
                                // Storing the flag on the launching intent lets the recreated
                                // activity read it back in onCreate.
                                getIntent().putExtra("themeChange", themeChange);
                                recreate();
                            }
                        }
                        break;
                    case RESULT_CANCELED:
                        break;
                }
                break;
            case 800:
                // returning from settings
                switch (resultCode) {
                    case RESULT_OK:
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            if (extras.containsKey("themeChange")) {
                                this.themeChange = extras.getBoolean("themeChange", false);
                                getIntent().putExtra("themeChange", themeChange);
                                recreate();
                            }
                        }
                        break;
                    case RESULT_CANCELED:
                        break;
                }
                break;
        }
    }

    @Override
    public void onDragStarted(RecyclerView.ViewHolder viewHolder) {
        // Called by the adapter when a row's drag handle is touched, so dragging starts only from
        // that handle.
        mItemTouchHelper.startDrag(viewHolder);
    }

    /** opens the connection to the database */
    private void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Opens on first use or again after close(), since every task closes the helper when it
     * finishes.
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

    /** closes the connection to the database */
    private void close() {
        dbHelper.close();
    }

    private class searchExerciseTask extends AsyncTask<Void, Void, String> {
        ProgressDialog dialog;
        public searchExerciseTask() {}

        /**
         * Fresh lists are created on the UI thread before the background query fills them, so a
         * reload starts from empty lists and does not append to old ones.
         */
        @Override
        protected void onPreExecute() {
            results = new ArrayList<>();
            resultsDel = new ArrayList<>();
            resultsOriginal = new ArrayList<>();
            
            dialog = new ProgressDialog(mContext, R.style.GenericProgressIndicatorDialog);
            dialog.setCancelable(false);
            IndeterminateCircularProgressDrawable indeterminateProgressDrawable = new IndeterminateCircularProgressDrawable(mContext);
            dialog.setIndeterminateDrawable(indeterminateProgressDrawable);


            dialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            checkDBForOpen();

            Cursor cursor = null;
            // When the task is cancelled before the query, cursor stays null; the short-circuit
            // check below then keeps moveToFirst from being called on it.
            if (!isCancelled()) {
                // Rows are ordered by order_id, so list position matches the stored order when
                // loading begins.
                cursor = database.query("exercisetoroutine", new String[]{"exercise", "id",
                                "exercise_id", "type", "linked", "position", "order_id"},
                        "routine_id = ?", new String[]{String.valueOf(routineID)}, null,
                        null, "order_id");
            }
            if (!isCancelled() && cursor.moveToFirst()) {
                while(!isCancelled() && !cursor.isAfterLast()) {
                    results.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6)});
                    // The same values go into a second array so the baseline and the edited row
                    // never share an array.
                    resultsOriginal.add(new String[]{cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getString(6)});
                    // get the next item
                    if (!isCancelled()) {
                        cursor.moveToNext();
                    }
                }
            }
            if (cursor != null) {
                cursor.close();
            }
            close();

            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            // The adapter is built only once the rows are loaded, and it is given results and
            // resultsDel, the lists that checkDiff and saveRoutine later read.
            adapter = new RoutineEditAdapter(mContext, dragStartListener, results, resultsDel, typedValue);

            recyclerView.setAdapter(adapter);

            callback = new SimpleItemTouchHelperCallback(adapter);
            mItemTouchHelper = new ItemTouchHelper(callback);
            mItemTouchHelper.attachToRecyclerView(recyclerView);
        }
    }

    public void reloadList(boolean reload) {
        // Any load still running is cancelled before a new one starts, so two tasks do not fill
        // the same lists at once.
        if (searchExercise != null) {
            searchExercise.cancel(true);
            searchExercise = new searchExerciseTask();
            searchExercise.execute();
        } else {
            searchExercise = new searchExerciseTask();
            searchExercise.execute();
        }
    }

    public void addExercise(String name, String iD, String type) {
        adapter.addExercise(name, iD, type);
    }

    private class saveRoutine extends AsyncTask<Void, Void, String> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(mContext);
            dialog.setMessage("Saving...");
            dialog.setCancelable(false);
            IndeterminateCircularProgressDrawable indeterminateProgressDrawable = new IndeterminateCircularProgressDrawable(mContext);
            dialog.setIndeterminateDrawable(indeterminateProgressDrawable);


            dialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            open();

            // do the stuff to delete the rows

            for (int i = 0; i < resultsDel.size(); i++) {
                checkDBForOpen();
                // Rows removed in the adapter are deleted by their id, element 1 of each stored
                // row.
                database.delete("exercisetoroutine", "id = " + resultsDel.get(i)[1], null);
            }

            if (results.size() > 0) {
                for (int i = 0; i < results.size(); i++) {
                    // An empty id means the row was never stored, so it is inserted with its
                    // current list index as order_id.
                    if (results.get(i)[1].equalsIgnoreCase("")) {
                        checkDBForOpen();
                        database.execSQL("INSERT INTO exercisetoroutine (routine_id, order_id, exercise_id, " +
                                "exercise, linked, position, type) VALUES (?, ?, ?, ?, ?, ?, ?);",
                                new Object[]{String.valueOf(routineID), Integer.toString(i),
                                        String.valueOf(results.get(i)[2]), results.get(i)[0].replaceAll("[\n\r]", "").trim(),
                                        String.valueOf(results.get(i)[4]), String.valueOf(results.get(i)[5]),
                                        String.valueOf(results.get(i)[3])});
                    } else {
                        // order_id is rewritten only when the row has moved. For example, a row
                        // loaded with order_id "0" and now at index 2 gets order_id 2.
                        if (!results.get(i)[6].equals(Integer.toString(i))) {
                            ContentValues args = new ContentValues();
                            args.put("order_id", i);
                            database.update("exercisetoroutine", args, "id = " + results.get(i)[1], null);
                        }
                        // linked and position are written for every stored row, whether or not
                        // they changed.
                        ContentValues args = new ContentValues();
                        args.put("linked", results.get(i)[4]);
                        args.put("position", results.get(i)[5]);
                        database.update("exercisetoroutine", args, "id = " + results.get(i)[1], null);
                    }
                }
            }

            close();

            return "Finished";
        }

        @Override
        protected void onPostExecute(String file_url) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            Intent intent = new Intent();
            intent.putExtra("newExercise", newExercise);
            // The update flag is added only on this path, so the caller can tell a real save from
            // a plain exit.
            intent.putExtra("update", true);
            if (themeChange) {
                intent.putExtra("themeChange", true);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private class checkDiff extends AsyncTask<Void, Void, Boolean> {
        private boolean save;

        public checkDiff(boolean save) {
            this.save = save;
        }

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(mContext, R.style.GenericProgressIndicatorDialog);
            dialog.setCancelable(false);
            IndeterminateCircularProgressDrawable indeterminateProgressDrawable = new IndeterminateCircularProgressDrawable(mContext);
            dialog.setIndeterminateDrawable(indeterminateProgressDrawable);
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean diff = true;

            // A size mismatch counts as changed without comparing rows. With equal sizes, the
            // first row that differs in any of the seven fields ends the check as changed, and the
            // comparison ignores letter case.
            if (results.size() == resultsOriginal.size()) {
                for (int i = 0; i < results.size(); i++) {
                    if (!(results.get(i)[0].equalsIgnoreCase(resultsOriginal.get(i)[0])
                            && results.get(i)[1].equalsIgnoreCase(resultsOriginal.get(i)[1])
                            && results.get(i)[2].equalsIgnoreCase(resultsOriginal.get(i)[2])
                            && results.get(i)[3].equalsIgnoreCase(resultsOriginal.get(i)[3])
                            && results.get(i)[4].equalsIgnoreCase(resultsOriginal.get(i)[4])
                            && results.get(i)[5].equalsIgnoreCase(resultsOriginal.get(i)[5])
                            && results.get(i)[6].equalsIgnoreCase(resultsOriginal.get(i)[6]))) {
                        return true;
                    }
                }

                diff = false;
            } else {
                diff = true;
            }

            return diff;
        }

        @Override
        protected void onPostExecute(Boolean diff) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }

            if (diff) {
                // The save button saves at once, while the back key shows RoutineSaveDialog, which
                // answers through saveRoutine or cancelSaveRoutine.
                if (save) {
                    saveRoutine();
                } else {
                    FragmentManager fm = getSupportFragmentManager();
                    DialogFragment dialog = RoutineSaveDialog.newInstance();
                    dialog.show(fm, "routineSaveDialog");                }
            } else {
                // With nothing changed the activity finishes with RESULT_OK without writing to the
                // database.
                Intent intent = new Intent();
                intent.putExtra("newExercise", newExercise);
                if (themeChange) {
                    intent.putExtra("themeChange", true);
                }
                setResult(RESULT_OK, intent);
                finish();            }
        }
    }

    @Override
    public void cancelSaveRoutine() {
        Intent intent = new Intent();
        intent.putExtra("newExercise", newExercise);
        if (themeChange) {
            intent.putExtra("themeChange", true);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void saveRoutine() {
        new saveRoutine().execute();
    }

    @Override
    public void onDeleteExercise(int which) {
        // which is passed to the adapter unchanged; the adapter decides how the row moves into
        // resultsDel.
        adapter.deleteExercise(which);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        // Back is consumed here, so leaving always goes through checkDiff and cannot skip the
        // unsaved-changes check.
        if (keyCode == KeyEvent.KEYCODE_BACK ) {
            new checkDiff(false).execute();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // Dismissing the checkDiff dialog here keeps a showing dialog from outliving the activity
        // window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
