package com.melsavik.workoutlog;

import android.app.Fragment;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Locale;

/**
 * Month calendar of the Tools tab. Each cell is a day of the shown weeks (days of the neighbouring
 * months in grey); a day with strength or cardio entries is marked, and tapping it opens
 * CalendarDateActivity through GridCellAdapter. Weeks start on the stored start day (0 = Sunday).
 */
public class CalendarFragment extends Fragment {

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private final Calendar shown = Calendar.getInstance();
    private Preferences appPrefs;
    private GridView grid;
    private TextView monthTitle;
    private LinearLayout error, weekdays;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appPrefs = new Preferences(getActivity());
        View rootView = inflater.inflate(R.layout.calendarfragment, container, false);
        grid = rootView.findViewById(R.id.calendar);
        monthTitle = rootView.findViewById(R.id.month);
        error = rootView.findViewById(R.id.error);
        ((TextView) rootView.findViewById(R.id.errorText)).setText("No entries for this date");
        shown.set(Calendar.DAY_OF_MONTH, 1);
        rootView.findViewById(R.id.prevMonth).setOnClickListener(v -> { shown.add(Calendar.MONTH, -1); loadMonth(); });
        rootView.findViewById(R.id.nextMonth).setOnClickListener(v -> { shown.add(Calendar.MONTH, 1); loadMonth(); });
        weekdays = rootView.findViewById(R.id.weekdays);
        return rootView;
    }

    /** Reloaded on every resume, so entries changed in the screens opened from here show. */
    @Override
    public void onResume() {
        super.onResume();
        loadMonth();
    }

    private void loadMonth() {
        monthTitle.setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(shown.getTime()));
        // Weekday names and grid both start from the stored first day of the week.
        int startDay = appPrefs.getCalendarStartDate();
        weekdays.removeAllViews();
        String[] names = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
        for (int i = 0; i < 7; i++) {
            TextView name = new TextView(getActivity());
            name.setText(names[(startDay + i) % 7 + 1]);
            name.setGravity(Gravity.CENTER);
            weekdays.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
        // Days of the previous month before the 1st, e.g. 3 when the month starts on a Wednesday
        // and weeks start on Sunday.
        int leading = (shown.get(Calendar.DAY_OF_WEEK) - 1 - startDay + 7) % 7;
        int weeks = (leading + shown.getActualMaximum(Calendar.DAY_OF_MONTH) + 6) / 7;
        Calendar day = (Calendar) shown.clone();
        day.add(Calendar.DAY_OF_MONTH, -leading);
        Calendar last = (Calendar) day.clone();
        last.add(Calendar.DAY_OF_MONTH, weeks * 7 - 1);

        HashSet<String> withEntries = new HashSet<>();
        MySQLiteHelper dbHelper = new MySQLiteHelper(getActivity());
        SQLiteDatabase database = dbHelper.getWritableDatabase();
        Cursor cursor = database.rawQuery("SELECT DISTINCT date FROM workouts WHERE type != 'weight' AND date >= ? AND date <= ?",
                new String[]{dateFormat.format(day.getTime()), dateFormat.format(last.getTime())});
        while (cursor.moveToNext()) withEntries.add(cursor.getString(0));
        cursor.close();
        dbHelper.close();

        Calendar today = Calendar.getInstance();
        String todayDate = dateFormat.format(today.getTime());
        ArrayList<String[]> cells = new ArrayList<>();
        int loc = -1;
        for (int i = 0; i < weeks * 7; i++) {
            String date = dateFormat.format(day.getTime());
            if (date.equals(todayDate)) loc = i;
            cells.add(new String[]{String.valueOf(day.get(Calendar.DAY_OF_MONTH)),
                    day.get(Calendar.MONTH) == shown.get(Calendar.MONTH) ? "WHITE" : "GREY",
                    date, String.valueOf(withEntries.contains(date))});
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        grid.setAdapter(new GridCellAdapter(getActivity(), R.id.day, shown.get(Calendar.MONTH), shown.get(Calendar.YEAR),
                today.get(Calendar.MONTH), today.get(Calendar.YEAR), this, cells, loc));
    }

    /** Slides the error banner in for three seconds when a day without entries is tapped. */
    public void noEntryError() {
        Animation in = AnimationUtils.loadAnimation(getActivity(), R.anim.slidedown);
        in.setDuration(500);
        final Animation out = AnimationUtils.loadAnimation(getActivity(), R.anim.slideup);
        out.setDuration(500);
        out.setStartOffset(3000);
        out.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) { error.setVisibility(View.GONE); }
        });
        in.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) { error.startAnimation(out); }
        });
        error.setVisibility(View.VISIBLE);
        error.startAnimation(in);
    }
}
