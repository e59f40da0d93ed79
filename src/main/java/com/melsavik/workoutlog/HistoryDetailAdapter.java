/*
 * Fills history rows, each showing one exercise entry's name, date, time, and either its strength
 * sets or its cardio figures, plus notes. getView reuses row views through a ViewHolder stored as
 * the view's tag, sets the name at once, and hands the rest to a loadViewTask bound to that
 * holder. The task works in two UI-thread steps: onPreExecute parses the timestamp, hides one
 * layout and builds set rows behind a loading spinner, then onPostExecute writes date, time, set
 * rows or cardio values and notes. A reused row cancels its earlier task first, and the task
 * checks isCancelled before each write so a stale task stops touching the row.
 */
package com.melsavik.workoutlog;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

public class HistoryDetailAdapter extends BaseAdapter {

	/**
	 * Replaced by the list passed to the constructor; getCount, getItem and getView all index into
	 * it by position.
	 */
	private ArrayList<Exercises> exerciseList = new ArrayList<>();
	private LayoutInflater inflater;
	private Context mContext;
	final private float scale;
	/**
	 * Unit suffixes chosen once in the constructor: true gives MI and LB, false gives KM and KG,
	 * shown beside distance and set weights.
	 */
	private String cardioLabel, strengthLabel;

	protected static class ViewHolder {

		public TextView name, date, time, min, hr, sec, distance, cardioDistanceLabel, heart, calories, cardioHeartLabel, notes,cardioTime1stColon,cardioTime2ndColon;
		/**
		 * The task currently filling this row; getView cancels it before starting a new one when
		 * the row view is reused.
		 */
		public loadViewTask loadView;
		public LinearLayout strengthLayout, notesLayout,cardioLayout;

	}
	public HistoryDetailAdapter(Context context,
			ArrayList<Exercises> exerciseList, boolean units) {


		mContext = context;

		inflater = LayoutInflater.from(mContext);
		this.exerciseList = exerciseList;
		scale = mContext.getResources().getDisplayMetrics().density;

		// Pick imperial or metric labels for distance and weight
		if (units){
			cardioLabel = "MI";
			strengthLabel = "LB";
		} else{
			cardioLabel = "KM";
			strengthLabel = "KG";
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// Read before the reuse check, since both the new and the reused path need the entry for
		// this position.
		Exercises items = exerciseList.get(position);

		// A null convertView means there is no row to recycle, so the layout is inflated and each
		// child lookup is cached in a new holder tagged on the view.
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.historydetaillistview,
					null);

			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.date = (TextView) convertView.findViewById(R.id.date);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.strengthLayout = (LinearLayout) convertView
					.findViewById(R.id.strengthLayout);
			holder.cardioLayout = (LinearLayout) convertView.findViewById(R.id.cardioLayout);
			holder.hr = (TextView) convertView.findViewById(R.id.cardioTimeHour);
			holder.cardioTime1stColon = (TextView) convertView.findViewById(R.id.cardioTime1stColon);
			holder.min = (TextView) convertView.findViewById(R.id.cardioTimeMinute);
			holder.cardioTime2ndColon = (TextView) convertView.findViewById(R.id.cardioTime2ndColon);
			holder.sec = (TextView) convertView.findViewById(R.id.cardioTimeSecond);
			holder.distance = (TextView) convertView
					.findViewById(R.id.cardioDistance);
			holder.cardioDistanceLabel = (TextView) convertView.findViewById(R.id.cardioDistanceLabel);
			holder.heart = (TextView) convertView.findViewById(R.id.cardioHeart);
			holder.cardioHeartLabel = (TextView) convertView.findViewById(R.id.cardioHeartLabel);
			holder.calories = (TextView) convertView.findViewById(R.id.cardioCalories);
			holder.notesLayout = (LinearLayout) convertView.findViewById(R.id.notesLayout);
			holder.notes = (TextView) convertView.findViewById(R.id.notes);
			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();
			// Cancels the task started for this view's previous position, so its isCancelled
			// checks stop it writing the old entry into the row.
			holder.loadView.cancel(true);

		}

		//Make sure layouts are reset to show in case they were hidden when reused
		holder.strengthLayout.setVisibility(View.VISIBLE);
		holder.cardioLayout.setVisibility(View.VISIBLE);
		// Drops set rows or a spinner left from the previous entry shown in this view before the
		// new task adds its own.
		holder.strengthLayout.removeAllViews();

		holder.loadView = new loadViewTask(position,holder,items);
		holder.loadView.execute();

		holder.name.setText(items.getExerciseName());

		return convertView;

	}

	/**
	 * Loads one row for one entry; the holder it writes to is shared with getView, which may
	 * cancel this task at any time.
	 */
	public class loadViewTask extends AsyncTask<Void, Void, Void> {

		private SimpleDateFormat datetimeFormat, dateHistoryFormat;
		private Calendar calendar;
		private int position;
		private ViewHolder holder;
		private ArrayList<LinearLayout> inflatedView;
		private Exercises exerciseItems;



		public loadViewTask(int position, ViewHolder holder, Exercises exerciseItems) {

			this.datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm",
					Locale.getDefault());
			this.dateHistoryFormat = new SimpleDateFormat("EEEE, MMM dd yyyy",
					Locale.getDefault());
			this.position = position;
			this.holder = holder;
			this.exerciseItems = exerciseItems;


		}

		@Override
		protected void onPreExecute() {
			// Starts at the current moment, so if parsing fails the row shows the present date and
			// time instead of the entry's.
			calendar = Calendar.getInstance();

			try {

				// Date and time are joined with a space to match the yyyy-MM-dd HH:mm pattern; a
				// mismatch throws ParseException and is only printed.
				Date date = datetimeFormat.parse(exerciseItems.getDate() + " "
						+ exerciseItems.getTime());
				calendar.setTime(date);

			} catch (ParseException e1) {
				e1.printStackTrace();
			}



			// Set initial visibility of main layouts
			if (exerciseItems.getType().equalsIgnoreCase("cardio")){

				// Type cardio hides the strength block; any other type, strength or not, hides the
				// cardio block.
				if (!isCancelled())
					holder.strengthLayout.setVisibility(View.GONE);
			} else {
				if (!isCancelled())
					holder.cardioLayout.setVisibility(View.GONE);
			}

			// showing loading icon and indeterminate progress bar while loading
			// page
			if (exerciseItems.getType().equalsIgnoreCase("strength")) {

				// A spinner fills strengthLayout until onPostExecute clears it and adds the
				// finished set rows.
				LayoutInflater lf = null;
				if (!isCancelled())
					lf = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				LinearLayout loading = null;
				if (!isCancelled())
					loading = (LinearLayout) lf.inflate(
						R.layout.loading, null);
				ProgressBar progress = null;
				if (!isCancelled())
					progress = (ProgressBar) loading.findViewById(R.id.idProgressBar);
				if (!isCancelled())
					progress.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mContext));
				if (!isCancelled())
					holder.strengthLayout.addView(loading);
			}

			// Inflating/adding rows to the holder.strengthLayout
			if (exerciseItems.getType().equalsIgnoreCase("strength")) {

				inflatedView = new ArrayList<>();
				// One row per entry in getReps; each entry's index 0 is the rep count and index 1
				// the weight, so an entry of 10 and 135 with imperial units yields Set 1: 10 135
				// LB.
				for (int i = 0; i < exerciseList.get(position).getReps()
						.size(); i++) {

					if (isCancelled())
						break;

                    LayoutInflater inflater = (LayoutInflater) mContext
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    // Rows are built here but held in inflatedView, not attached, so the spinner
                    // stays visible until onPostExecute.
                    inflatedView.add((LinearLayout) inflater.inflate(
							R.layout.strengthsetshistorylistview, null));


					TextView sets = (TextView) inflatedView.get(i).findViewById(
							R.id.sets);
					TextView reps = (TextView) inflatedView.get(i).findViewById(
							R.id.reps);
					TextView weight = (TextView) inflatedView.get(i)
							.findViewById(R.id.weight);
					TextView weightLabel = (TextView) inflatedView.get(i)
							.findViewById(R.id.weightLabel);

					if (isCancelled())
						break;

					// Sets are numbered from 1, so loop index 0 shows Set 1.
					sets.setText("Set " + (i + 1) + ":");

					if (isCancelled())
						break;
					reps.setText(exerciseList.get(position).getReps()
							.get(i)[0]);

					if (isCancelled())
						break;
					weight.setText(exerciseList.get(position).getReps()
							.get(i)[1]);

					if (isCancelled())
						break;
					weightLabel.setText(strengthLabel);
				}

			}


		}

		@Override
		protected Void doInBackground(Void... urls) {


			// No background work is done; the task only splits row filling into onPreExecute and a
			// later onPostExecute, both on the UI thread.
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {

			// The parsed time is shown twice: as a long date with weekday, and as a clock time in
			// the device's 12- or 24-hour setting.
			if (!isCancelled())
				holder.date.setText(dateHistoryFormat.format(calendar.getTime()));
            if (!isCancelled())
                holder.time.setText(DateFormat.getTimeFormat(mContext).format(calendar.getTime()));


			// Strength entries take the set rows built earlier; every other type falls to the
			// cardio branch.
			if (exerciseItems.getType().equalsIgnoreCase("strength")) {
			/*
			 * Clear loading view from holder.strengthLayout so new views can be added
			 * from inflatedView
			 */
				if (!isCancelled())
					holder.strengthLayout.removeAllViews();

				// Adding the views to holder.strengthLayout
				for (int n = 0; n < inflatedView.size(); n++) {

					if (isCancelled())
						break;

					// Adds the prepared set rows in order; a cancellation midway stops adding,
					// leaving only the rows added so far.
					holder.strengthLayout.addView(inflatedView.get(n));
				}


				if (!isCancelled())
					holder.notes.setText(exerciseItems.getNotes());

				// Hiding notes if blank
				if (exerciseItems.getNotes().length() < 1){
					// Empty notes hide the whole notes block rather than showing a blank line.
					if (!isCancelled())
						holder.notesLayout.setVisibility(View.GONE);
				} else {
					if (!isCancelled())
						holder.notesLayout.setVisibility(View.VISIBLE);
				}


			} else {
				// Add in cardio information if the entry is cardio
				if (!isCancelled())
					holder.hr.setText(exerciseItems.getCardio()[0]);
				// Cardio values come from fixed positions: 0 hours, 1 minutes, 2 seconds, 3
				// distance, 4 heart rate, 5 calories.
				if (!isCancelled())
					holder.min.setText(exerciseItems.getCardio()[1]);
				if (!isCancelled())
					holder.sec.setText(exerciseItems.getCardio()[2]);
				if (!isCancelled())
					holder.distance.setText(exerciseItems.getCardio()[3]);
				if (!isCancelled())
					holder.cardioDistanceLabel.setText(cardioLabel);
				if (!isCancelled())
					holder.heart.setText(exerciseItems.getCardio()[4]);
				if (!isCancelled())
					holder.calories.setText(exerciseItems.getCardio()[5]);
				// Check for empty cardio fields and hide appropriate labels
				if ((exerciseItems.getCardio()[0] == null || exerciseItems.getCardio()[0].isEmpty())
						&&(exerciseItems.getCardio()[1] == null || exerciseItems.getCardio()[1].isEmpty())
						&&(exerciseItems.getCardio()[2] == null || exerciseItems.getCardio()[2].isEmpty()) ){
					// Reached only when hours, minutes and seconds are all null or empty, so the
					// colons would stand alone; with values empty, empty, empty, 5, empty, 300 the
					// colons hide and distance shows.
					if (!isCancelled())
						holder.cardioTime1stColon.setVisibility(View.GONE);
					if (!isCancelled())
						holder.cardioTime2ndColon.setVisibility(View.GONE);
				} else {
					if (!isCancelled())
						holder.cardioTime1stColon.setVisibility(View.VISIBLE);
					if (!isCancelled())
						holder.cardioTime2ndColon.setVisibility(View.VISIBLE);
				}

				// The unit label follows the distance value: shown when distance has text, hidden
				// when it is null or empty.
				if (exerciseItems.getCardio()[3] != null
						&& !exerciseItems.getCardio()[3].isEmpty()) {
					if (!isCancelled())
						holder.cardioDistanceLabel.setVisibility(View.VISIBLE);
				} else {
					if (!isCancelled())
						holder.cardioDistanceLabel.setVisibility(View.GONE);
				}

				// The heart rate label is shown or hidden the same way, by whether position 4 has
				// text.
				if (exerciseItems.getCardio()[4] != null
						&& !exerciseItems.getCardio()[4].isEmpty()) {
					if (!isCancelled())
						holder.cardioHeartLabel.setVisibility(View.VISIBLE);
				} else {
					if (!isCancelled())
						holder.cardioHeartLabel.setVisibility(View.GONE);
				}

				// Notes are handled the same way as for strength entries, hidden as a block when
				// empty.
				if (!isCancelled())
					holder.notes.setText(exerciseItems.getNotes());

				// Hiding notes if blank
				if (exerciseItems.getNotes().length() < 1){
					if (!isCancelled())
						holder.notesLayout.setVisibility(View.GONE);
				} else {
					if (!isCancelled())
						holder.notesLayout.setVisibility(View.VISIBLE);
				}
			}

		}

	}

	@Override
	public int getCount() {
		// The row count is the size of the backing list, so an empty list shows no rows.
		return exerciseList.size();
	}

	@Override
	public Object getItem(int position) {

		return exerciseList.get(position);
	}

	@Override
	public long getItemId(int position) {

		// Each row's id is its position, so ids change if the list order changes.
		return position;
	}

}
