/*
 * Adapts a list of string arrays, one per cardio history entry, for a RecyclerView.
 * onBindViewHolder copies fixed array slots into the row, hides the colons and labels whose values
 * are empty, and attaches a long-press handler that passes the row's fields and position to
 * CardioOptionsDialog. removeItem and updateItem change the shared list in place and redraw every
 * row, and the position handed to the dialog is the same index these two methods take.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Binds cardio history entries to cardiohistorylistview rows. Each entry is the String[] built by
 * CardioHistoryFragment: id, display date, display time, name, hour, min, sec, distance, heart,
 * calories, notes, raw "date time". A long press opens CardioOptionsDialog for the row.
 */
public class CardioHistoryAdaptor extends RecyclerView.Adapter<CardioHistoryAdaptor.ViewHolder> {

    /**
     * Indexed by adapter position. Binding and updateItem read slots 0 to 11 of each array, so
     * every array needs at least 12 entries.
     */
    private ArrayList<String[]> mItems;
    private Context mContext;
    private String cardioLabel;
    /**
     * Not used for display; it is passed unchanged to CardioOptionsDialog.
     */
    private boolean isRoutine;

    /**
     * The views are found once per inflated row and reused on every later bind of that row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout cardioHistoryView, notesLayout;
        public TextView date, time, hour, firstColon, minute, secondColon, second, distance,
                distanceLabel, heart, heartLabel, calories, notes;

        public ViewHolder(View v) {
            super(v);
            cardioHistoryView = v.findViewById(R.id.cardioHistoryView);
            date = v.findViewById(R.id.date);
            time = v.findViewById(R.id.time);
            hour = v.findViewById(R.id.cardioTimeHour);
            firstColon = v.findViewById(R.id.cardioTime1stColon);
            minute = v.findViewById(R.id.cardioTimeMinute);
            secondColon = v.findViewById(R.id.cardioTime2ndColon);
            second = v.findViewById(R.id.cardioTimeSecond);
            distance = v.findViewById(R.id.cardioDistance);
            distanceLabel = v.findViewById(R.id.cardioDistanceLabel);
            heart = v.findViewById(R.id.cardioHeart);
            heartLabel = v.findViewById(R.id.cardioHeartLabel);
            calories = v.findViewById(R.id.cardioCalories);
            notesLayout = v.findViewById(R.id.notesLayout);
            notes = v.findViewById(R.id.notes);
        }
    }

    public CardioHistoryAdaptor(Context context, ArrayList<String[]> items, boolean isStandard, boolean isRoutine) {
        mContext = context;
        // The caller's list, not a copy.
        mItems = items;
        // true gives the label "MI" and false gives "KM". The distance value itself is shown
        // exactly as stored.
        cardioLabel = isStandard ? "MI" : "KM";
        this.isRoutine = isRoutine;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.cardiohistorylistview, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // position is captured for the long-press handler. Every change made through this adapter
        // redraws all rows, so the handler is rebound with the current index.
        final String[] item = mItems.get(position);
        holder.date.setText(item[1]);
        holder.time.setText(item[2]);
        holder.hour.setText(item[4]);
        holder.minute.setText(item[5]);
        holder.second.setText(item[6]);
        holder.distance.setText(item[7]);
        holder.distanceLabel.setText(cardioLabel);
        holder.heart.setText(item[8]);
        holder.calories.setText(item[9]);
        holder.notes.setText(item[10]);

        // Rows are recycled, so every part is shown or hidden again on each bind.
        int timeShown = isEmpty(item[4]) && isEmpty(item[5]) && isEmpty(item[6]) ? View.GONE : View.VISIBLE;
        holder.firstColon.setVisibility(timeShown);
        holder.secondColon.setVisibility(timeShown);
        holder.distanceLabel.setVisibility(isEmpty(item[7]) ? View.GONE : View.VISIBLE);
        holder.heartLabel.setVisibility(isEmpty(item[8]) ? View.GONE : View.VISIBLE);
        holder.notesLayout.setVisibility(isEmpty(item[10]) ? View.GONE : View.VISIBLE);

        holder.cardioHistoryView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // mContext has to be an Activity here, or the cast throws.
                FragmentManager manager = ((Activity) mContext).getFragmentManager();
                // The dialog receives the raw "date time" in item[11] rather than the display
                // strings, and the name in item[3].
                CardioOptionsDialog.newInstance(item[0], item[11], item[3], item[4], item[5], item[6],
                        item[7], item[8], item[9], item[10], position, isRoutine)
                        .show(manager, "cardioOptionsDialog");
                return true;
            }
        });
    }

    /**
     * null counts as empty, so a missing value hides its label just as "" does.
     */
    private static boolean isEmpty(String s) {
        return s == null || s.length() < 1;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public void removeItem(int position) {
        // Items after position shift down by one. The full redraw rebinds them, so their
        // long-press handlers get the new positions.
        mItems.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Slots 1, 2 and 4 to 11 of the existing array are overwritten in place. The id in slot 0 and
     * the name in slot 3 are kept.
     */
    public void updateItem(int position, String date, String time, String hr, String min, String sec,
                           String distance, String heart, String calories, String notes, String dateTime) {
        String[] item = mItems.get(position);
        item[1] = date;
        item[2] = time;
        item[4] = hr;
        item[5] = min;
        item[6] = sec;
        item[7] = distance;
        item[8] = heart;
        item[9] = calories;
        item[10] = notes;
        item[11] = dateTime;
        notifyDataSetChanged();
    }
}
