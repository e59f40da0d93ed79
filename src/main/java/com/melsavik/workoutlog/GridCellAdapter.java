/*
 * Fills a calendar month grid with day cells built from a list of string arrays, one array per
 * cell. getView inflates or reuses a cell, keeps its views in a ViewHolder stored as the row's
 * tag, and starts a loadViewTask. That task writes the day text, date tag, text color, entry icon
 * and empty flag on the UI thread, and hides the progress spinner last. Reusing a cell cancels its
 * earlier task, so that task's isCancelled checks stop it from overwriting the new day. Clicks
 * reach onClick through the same tag, which either opens the day's details or reports that the day
 * has no entries.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

public class GridCellAdapter extends BaseAdapter implements View.OnClickListener
{
    private final Context context;
    private String TAG = "SWL.GridCellAdapter";
    /**
     * One String[] per grid cell: index 0 is the day text, 1 is a color marker compared with
     * "GREY", 2 is the date string used as tag and Intent extra, and 3 is parsed as a boolean for
     * whether the day has entries.
     */
    private final ArrayList<String[]> display;
    /**
     * Position of the cell that gets the highlight color, applied only when month and year equal
     * sMonth and sYear.
     */
    private int loc;
    private final int month;
    private final int year;
    private final int sMonth;
    private final int sYear;
    protected Preferences appPrefs;
    private String theme;


    private LayoutInflater inflater;

    private CalendarFragment fragment;


    public GridCellAdapter(Context context, int textViewResourceId,
                           int month, int year, final int sMonth, final int sYear, CalendarFragment fragmentActivity, ArrayList<String[]> cal_content,int pos)
    {
        super();

        // The theme is read once here, so a theme change after construction does not reach this
        // adapter's cells.
        appPrefs = new Preferences(context);
        theme = appPrefs.getCurrentAppTheme();

        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.month = month;
        this.year = year;

        this.sMonth = sMonth;
        this.sYear = sYear;

        this.fragment = fragmentActivity;
        this.display = cal_content;
        this.loc = pos;
    }


    @Override
    public int getCount() {
        return display.size();
    }

    @Override
    public Object getItem(int item) {
        return item;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        String[] day_color = display.get(position);
        View row = convertView;
        ViewHolder holder;


        // A new cell gets a fresh holder with its own progress drawable; a reused cell recovers
        // its holder from the view tag.
        if (row == null) {
            row = inflater.inflate(R.layout.calendardaygridcell, null);

            holder = new ViewHolder();
            holder.dayLayout = (RelativeLayout) row
                .findViewById(R.id.dayLayout);
            holder.day = (TextView) row
                .findViewById(R.id.day);
            holder.image_gridcell = (ImageView) row
                .findViewById(R.id.image_gridcell);
            holder.loading = (ProgressBar) row.findViewById(R.id.idProgressBar);
            IndeterminateCircularProgressDrawable drawable = new IndeterminateCircularProgressDrawable(context);
            holder.loading.setIndeterminateDrawable(drawable);

            row.setTag(holder);
        } else {
            holder = (ViewHolder)row.getTag();
            // Cancels the task still bound to this recycled holder, so a slow earlier task cannot
            // later write the old day's text and icon into this cell.
            holder.loadView.cancel(true);

        }

        // A task is created on every getView call, so each bind runs onPreExecute at once and
        // onPostExecute after the empty background step.
        holder.loadView = new loadViewTask(position, holder, day_color, row, this);
        holder.loadView.execute();


        return row;
    }





    /*
    Grid cell click will check for date info and error messages if there are none on the selected date
     */
    @Override
    public void onClick(View view) {
        // The clicked view is the row, whose tag is the ViewHolder set in getView.
        ViewHolder holder = (ViewHolder)view.getTag();



        // isEmpty is false only after a task's onPostExecute has seen a true entry flag at index
        // 3; each new task resets it to true.
        if (!holder.isEmpty) {
            Intent dateIntent = new Intent(context, CalendarDateActivity.class);
            dateIntent.putExtra("mDate", holder.day.getTag().toString());
            ((Activity) context).startActivityForResult(dateIntent, 600);
        } else {
            fragment.noEntryError();
        }

    }




    /*
    Grab attribute color and return an int version in order to set text color
     */
    public int getAttributeColor(Context context, int attributeId) {
        // Resolves the theme attribute to a color resource id, then loads that color; if the
        // resource is missing it logs and returns -1, which as an ARGB int is opaque white.
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attributeId, typedValue, true);
        int colorRes = typedValue.resourceId;
        int color = -1;
        try {
            color = context.getResources().getColor(colorRes);
        } catch (Resources.NotFoundException e) {
            Log.w(TAG, "Not found color resource by id: " + colorRes);
        }
        return color;
    }

    /**
     ViewHolder: holds all objects inside a calendar date cell
     */
    protected static class ViewHolder {
        private RelativeLayout dayLayout;
        private TextView day;
        public loadViewTask loadView;
        private ProgressBar loading;
        private ImageView image_gridcell;
        private boolean isEmpty;
    }


    /**
     * Holds one cell's binding across the AsyncTask callbacks. Its background step does nothing,
     * so its effect is to split the binding between onPreExecute and the later onPostExecute, both
     * on the UI thread.
     */
    public class loadViewTask extends AsyncTask<Void, Void, Void> {

        private View row;
        private String[] day_color;
        private ViewHolder holder;
        private GridCellAdapter adapter;
        private int position;

        public loadViewTask (int pos, ViewHolder vh, String[] day, View r, GridCellAdapter a) {
            super();
            position = pos;
            holder = vh;
            day_color = day;
            // Marking the holder empty at creation clears any true flag left over from the day the
            // recycled cell showed before.
            holder.isEmpty = true;
            row = r;
            adapter = a;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (!isCancelled() && holder != null && holder.dayLayout != null)
                holder.dayLayout.setVisibility(View.VISIBLE);

            if (!isCancelled() && holder != null && holder.day != null)
                holder.day.setTag(day_color[2] );

            // Registers the adapter as the row's listener; the row's tag holds this holder for
            // onClick.
            row.setOnClickListener(adapter);
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Set the Day GridCell
            if (!isCancelled() && holder != null && holder.day != null)
                holder.day.setText(day_color[0]);
            if (!isCancelled() && holder != null && holder.day != null)
                holder.day.setTag(day_color[2]);

            // The highlight takes precedence over every other color. For example, with loc 17,
            // cell 17 of a month and year matching sMonth and sYear uses actionbartab_color even
            // if its marker is GREY. Otherwise GREY days use settingsDisabled and all other days
            // use apptextColor, in either theme.
            if (position == loc && month == sMonth && year == sYear) {
                if(!isCancelled() && holder != null && holder.day != null)
                    holder.day.setTextColor(
                            context.getResources().getColor(
                                    R.color.actionbartab_color
                            )
                    );
            } else if (day_color[1].equals("GREY") && theme.equals("Dark")) {
                if(!isCancelled() && holder != null && holder.day != null)
                    holder.day.setTextColor(
                            getAttributeColor(context, R.attr.settingsDisabled)
                    );
            } else if (day_color[1].equals("GREY")) {
                if(!isCancelled() && holder != null && holder.day != null)
                    holder.day.setTextColor(
                            getAttributeColor(context, R.attr.settingsDisabled)
                    );
            } else if (theme.equals("Dark")) {
                if(!isCancelled() && holder != null && holder.day != null)
                    holder.day.setTextColor(
                           getAttributeColor(context, R.attr.apptextColor)
                    );
            } else {
                if(!isCancelled() && holder != null && holder.day != null)
                    holder.day.setTextColor(
                            getAttributeColor(context, R.attr.apptextColor)
                    );
            }


            // parseBoolean is true only for "true" ignoring case. Any other value, or null, hides
            // the icon and leaves isEmpty untouched.
            if (Boolean.parseBoolean(day_color[3])) {
                // The icon is shown here and hidden in the else branch, so a recycled cell that
                // showed an icon does not keep it for a day without entries.
                if(!isCancelled() && holder != null && holder.image_gridcell != null)
                    holder.image_gridcell.setVisibility(View.VISIBLE);
                if(!isCancelled() && holder != null)
                    holder.isEmpty = false;
            } else {
                if(!isCancelled() && holder != null && holder.image_gridcell != null)
                    holder.image_gridcell.setVisibility(View.INVISIBLE);
            }


            // The day text is made visible and the spinner removed only after all content has been
            // set.
            if(!isCancelled() && holder != null && holder.day != null)
                holder.day.setVisibility(View.VISIBLE);
            if(!isCancelled() && holder != null && holder.loading != null)
                holder.loading.setVisibility(View.GONE);

        }
    }
}
