/*
 * Keeps two parallel lists, the File objects in files and their labels in the adapter, so a tapped
 * position indexes both. fill clears and rebuilds both lists for one folder each time it runs. A
 * tap on a folder, including the ".." parent entry, refills the list in place. A tap on a file
 * sets RESULT_OK with the file's absolute path and finishes.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Lists folders and files, starting in the app's workoutlog export folder. A folder opens, ".."
 * goes up, and a file returns its path in the result extra "filePath".
 */
public class FileChooser extends Activity {

    private final ArrayList<File> files = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            File file = files.get(position);
            if (file.isDirectory()) {
                fill(file);
            } else {
                setResult(RESULT_OK, new Intent().putExtra("filePath", file.getAbsolutePath()));
                finish();
            }
        });
        setContentView(listView);
        // Falls back to the app's external files root when the workoutlog subfolder does not
        // exist.
        File start = new File(getExternalFilesDir(null), "workoutlog");
        fill(start.isDirectory() ? start : getExternalFilesDir(null));
    }

    private void fill(File dir) {
        setTitle(dir.getAbsolutePath());
        files.clear();
        adapter.clear();
        // A folder with no parent gets no ".." entry, so there index 0 is its first child.
        if (dir.getParentFile() != null) {
            files.add(dir.getParentFile());
            adapter.add("..");
        }
        File[] list = dir.listFiles();
        // listFiles returns null when the folder cannot be listed; the list then holds at most
        // "..".
        if (list != null) {
            // Sorts by path name, folders and files mixed; folders are marked only by a trailing
            // "/" in their label.
            Arrays.sort(list);
            for (File f : list) {
                files.add(f);
                adapter.add(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
        }
    }
}
