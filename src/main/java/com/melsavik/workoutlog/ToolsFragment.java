package com.melsavik.workoutlog;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The fifth tab: opens the history, body weight, import/export and exercise download, and holds
 * the calendar. Screens are started through the activity with request code 600, so MainActivity
 * refreshes the other tabs when they report an update.
 */
public class ToolsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.toolsfragment, container, false);

        rootView.findViewById(R.id.history).setOnClickListener(v ->
                getActivity().startActivityForResult(new Intent(getActivity(), HistoryActivity.class), 600));
        rootView.findViewById(R.id.bodyWeight).setOnClickListener(v ->
                getActivity().startActivityForResult(new Intent(getActivity(), WeightActivity.class), 600));
        rootView.findViewById(R.id.importExport).setOnClickListener(v ->
                ImportExportDialog.newInstance().show(getFragmentManager(), "importExportDialog"));
        rootView.findViewById(R.id.downloadExercises).setOnClickListener(v ->
                ((MainActivity) getActivity()).doDownloadExercises());

        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction().add(R.id.calendarContainer, new CalendarFragment()).commit();
        }
        return rootView;
    }
}
