/*
 * Shows a graph of per-day workout totals for a chosen date range, with a detail panel for the
 * point the user taps. graphTask runs off the UI thread and queries the workouts, reps, cardio and
 * weight tables once per distinct date. It builds one String row per date in data, then takes the
 * column picked by the spinner as the plotted series, with axis bounds, label spacing and a
 * least-squares trend line held in graphObject. changeLineTask reuses data when only the spinner
 * changes, so the database is read again only when a date changes. The shared isLoading flag makes
 * spinner changes wait until the running task has finished.
 */
package com.melsavik.workoutlog;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melsavik.workoutlog.Listeners.DateDialogFragmentListener;
import com.melsavik.workoutlog.Listeners.GraphClickListener;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

/**
 * Displays summary graphs for selected analysis item. Extends {@link android.app.Fragment}
 */

public class AnalysisSummaryFragment extends Fragment {
	/**
	 * Opened lazily by checkDBForOpen and released by close() at the end of each graphTask run, so
	 * every run opens it again.
	 */
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;

	private LinearLayout error, fromLayout, toLayout, graphLayout, details,
			otherValue;
	private TextView errorText, from, to, title, value, label;

	private DatePickerFragmentDialog fromPickerFrag, toPickerFrag;

	protected static Preferences appPrefs;

	private Calendar fromCalendar, toCalendar;

	/**
	 * dateFormat must match the text stored in the date column: query bounds are built with it and
	 * each row's date is parsed back with it. The fixed-width yyyy-MM-dd form also makes string
	 * comparison in SQL follow calendar order. dateHistoryFormat only formats the heading of the
	 * tapped-point detail view.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",
			Locale.getDefault()), dateHistoryFormat = new SimpleDateFormat(
			"EEEE, MMM dd yyyy", Locale.getDefault());
	private GraphView myView;
	private ArrayList<String> graphTypeList;
	private Spinner graphType;
	private ArrayAdapter<String> graphTypeAdapter;
	/**
	 * Index of the selected spinner entry, 0 to 6. Row column loc + 1 holds the matching total, so
	 * for example loc 3 (Weight Lifted) reads d[4].
	 */
	private int loc;
	/**
	 * One row per distinct workout date, newest first. Index 0 is the date string and 1 to 7 are
	 * the totals in spinner order, each null when that total is zero or absent.
	 */
	private ArrayList<String[]> data;
	/**
	 * Maps each plotted point index to its row in data, because dates whose selected column is
	 * null produce no point.
	 */
	private ArrayList<Integer> dataLocs;
	private graphTask graph;
	private changeLineTask changeLine;
	private String weightLabelString, distanceLabelString, TAG = "com.melsavik.workoutlog.AnalysisSummaryFragment";
	private Context mContext;
	/**
	 * yValues and xValues are parallel lists: point i has value yValues[i] at the midnight
	 * timestamp xValues[i].
	 */
	private ArrayList<Float> yValues;
	private ArrayList<Long> xValues;
	/**
	 * Whole-day width of the padded x axis. It decides how many x labels are drawn and how far
	 * apart they are.
	 */
	private long dateDiff;
	private GraphObject graphObject;
	/**
	 * noData is true when the last graphTask found no dates in range; changeLineTask then leaves
	 * the view alone. isLoading is true from a task's onPreExecute until its onPostExecute.
	 */
	private boolean noData, isStandard,isLoading=false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// mContext is kept so that task callbacks and dialog listeners can build views, toasts and
		// formats later.
		mContext = getActivity();
		appPrefs = new Preferences(mContext);
		dbHelper = new MySQLiteHelper(mContext);
		((AnalysisActivity) getActivity()).setAnalysisSummaryFragmentDestroyed(false);

		// Unit suffixes are fixed once per view creation and appear lower-cased in the detail
		// texts, for example "1500.0 lbs total lifted".
		if (appPrefs.isStandard()) {
			weightLabelString = "LBS";
			distanceLabelString = "MI";
		} else {
			weightLabelString = "KGS";
			distanceLabelString = "KM";
		}

		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.graphfragment, container,
				false);

		error = (LinearLayout) rootView.findViewById(R.id.error);
		errorText = (TextView) rootView.findViewById(R.id.errorText);
		fromLayout = (LinearLayout) rootView.findViewById(R.id.fromLayout);
		from = (TextView) rootView.findViewById(R.id.from);
		to = (TextView) rootView.findViewById(R.id.to);
		toLayout = (LinearLayout) rootView.findViewById(R.id.toLayout);
		graphLayout = (LinearLayout) rootView.findViewById(R.id.graph1);
		graphType = (Spinner) rootView.findViewById(R.id.graphType);
		details = (LinearLayout) rootView.findViewById(R.id.details);
		otherValue = (LinearLayout) rootView.findViewById(R.id.otherValue);
		title = (TextView) rootView.findViewById(R.id.title);
		value = (TextView) rootView.findViewById(R.id.value);
		label = (TextView) rootView.findViewById(R.id.label);

		// Only one error is ever shown in this banner, so its text is set once and the banner is
		// just animated in and out.
		errorText.setText("Start date must be before end date");

		// Both ends start from today at hour and minute zero. Only their date part reaches the SQL
		// query, through dateFormat.
		fromCalendar = Calendar.getInstance();
		toCalendar = Calendar.getInstance();

		fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
		fromCalendar.set(Calendar.MINUTE, 0);
		toCalendar.set(Calendar.HOUR_OF_DAY, 0);
		toCalendar.set(Calendar.MINUTE, 0);

		// The default range ends today and starts getDefaultGraphRange() days earlier, for example
		// 30 days back for a setting of 30.
		fromCalendar.add(Calendar.DAY_OF_MONTH, -appPrefs.getDefaultGraphRange());
		from.setText(DateFormat.getDateFormat(mContext).format(fromCalendar.getTime()));
		to.setText(DateFormat.getDateFormat(mContext).format(toCalendar.getTime()));

		fromLayout.setOnClickListener(mFromClickListener);
		toLayout.setOnClickListener(mToClickListener);

		fromLayout.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(mContext, "Change start date",
						Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		toLayout.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(mContext, "Change end date", Toast.LENGTH_SHORT)
						.show();
				return true;
			}
		});

		// The order here must match columns 1 to 7 of each data row, because the selected position
		// is used directly as loc.
		graphTypeList = new ArrayList<String>();

		graphTypeList.add("Exercises Completed");
		graphTypeList.add("Sets Completed");
		graphTypeList.add("Reps Completed");
		graphTypeList.add("Weight Lifted");
		graphTypeList.add("Calories Burned");
		graphTypeList.add("Distance");
		graphTypeList.add("Body Weight");
		// Starting at 0 with setSelection(0) means the first onItemSelected callback sees position
		// == loc and does not start a recalculation.
		loc = 0;

		graphTypeAdapter = new ArrayAdapter<String>(getActivity(),
				R.layout.spinner, graphTypeList);

		graphTypeAdapter.setDropDownViewResource(R.layout.spinneritems);
		graphType.setAdapter(graphTypeAdapter);
		graphType.setSelection(loc);
		graphType.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				// Ignores the same position. A change made while graphTask runs is applied when
				// it finishes, as changeLineTask needs a finished data list and the myView built
				// by graphTask's onPostExecute.
				if (position != loc && !isLoading) {
					loc = position;
					// A pending recalculation is cancelled so that only the newest selection fills
					// the shared yValues, xValues and graphObject.
					if (changeLine != null) {
						changeLine.cancel(true);
					}
					changeLine = new changeLineTask();
					changeLine.execute();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {

			}

		});
		
		// The first load starts here; its onPostExecute creates myView and puts it into
		// graphLayout.
		graph = new graphTask();
		graph.execute();

		return rootView;
	}

	/**
	 * Method for opening database
	 * 
	 * @throws SQLException
	 */
	private void open() throws SQLException {
		// getWritableDatabase on the helper returns an open handle even after an earlier close().
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Opens the database if it is not already open
	 */
	private void checkDBForOpen() {
		// Called before every query, because graphTask closes the helper when it finishes and a
		// later run must reopen it.
		if (database != null) {
			if (!database.isOpen()) {
				open();
			}
		} else {
			open();
		}
	}

	/**
	 * Method for closing database when finished using
	 */
	private void close() {
		dbHelper.close();
	}

	/**
	 * Used only for axis labelling. Any n up to 3 returns false, so only primes of 5 and up return
	 * true. Trial division stops at sqrt(n): for 25 it checks 2 to 5 and finds the divisor 5.
	 */
	public boolean isPrime(long n) {
		if (n <= 3)
			return false;

		for (long i = 2; i <= Math.sqrt(n); i++)
			if (n % i == 0)
				return false;
		return true;
	}

	// Shows dialog for choosing start date
	public void showFromDialog() {

		// The picker starts at fromCalendar, and its callback writes the chosen day back into that
		// same Calendar.
		FragmentManager fm = getFragmentManager();
		fromPickerFrag = DatePickerFragmentDialog.newInstance(
				new DateDialogFragmentListener() {

					@Override
					public void updateChangedDate(int year, int monthOfYear,
							int dayOfMonth) {

						// set(year, month, day) keeps the Calendar's time of day, so only the date
						// changes.
						fromCalendar.set(year, monthOfYear, dayOfMonth);
						String dateString = DateFormat.getDateFormat(mContext)
								.format(fromCalendar.getTime());
						// The date is compared as displayed text, so picking the date already
						// shown does nothing and starts no reload.
						if (!dateString.equals(from.getText().toString())) {
							from.setText(dateString);
							// A range whose start is before or equal to its end reloads everything
							// through updateData. Otherwise the dates stay as picked and only the
							// error banner is shown.
							if (fromCalendar.before(toCalendar)||fromCalendar.equals(toCalendar)) {
								updateData();
							} else {
								// Banner sequence: slide down for 500 ms, then slide up for 500 ms
								// after a 3000 ms start offset, then hide. The banner is visible
								// for about four seconds in all.
								Animation slidedown = AnimationUtils
										.loadAnimation(mContext,
												R.anim.slidedown);
								slidedown.setDuration(500);
								final Animation slideup = AnimationUtils
										.loadAnimation(mContext, R.anim.slideup);

								slideup.setAnimationListener(new AnimationListener() {

									@Override
									public void onAnimationEnd(
											Animation animation) {
										// Hiding after the slide-up keeps the banner from taking
										// layout space once the animation ends.
										error.setVisibility(View.GONE);
									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {

									}

									@Override
									public void onAnimationStart(
											Animation animation) {

									}

								});
								slideup.setDuration(500);
								slideup.setStartOffset(3000);
								slidedown
										.setAnimationListener(new AnimationListener() {

											@Override
											public void onAnimationEnd(
													Animation animation) {
												// Chaining the slide-up from the slide-down's end
												// makes the 3000 ms offset count from when the
												// banner is fully shown.
												error.startAnimation(slideup);
											}

											@Override
											public void onAnimationRepeat(
													Animation animation) {

											}

											@Override
											public void onAnimationStart(
													Animation animation) {
											}

										});
								// Must be made visible before the animation starts, or the
								// slide-down would run on a hidden view.
								error.setVisibility(View.VISIBLE);
								error.startAnimation(slidedown);
							}
						}

					}
				}, fromCalendar);
		fromPickerFrag.show(fm, "DateDialogFragment");
	}

	// Updates start date to touched value
	private OnClickListener mFromClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			showFromDialog();

		}
	};

	// Shows dialog for choosing end date
	public void showToDialog() {
		// Same flow as showFromDialog, but it writes toCalendar and the "to" label. The validity
		// test is the same (start before or equal to end), so either edit can leave the range
		// invalid.
		FragmentManager fm = getFragmentManager();
		toPickerFrag = DatePickerFragmentDialog.newInstance(
				new DateDialogFragmentListener() {

					@Override
					public void updateChangedDate(int year, int monthOfYear,
							int dayOfMonth) {

						toCalendar.set(year, monthOfYear, dayOfMonth);
						String dateString = DateFormat.getDateFormat(mContext)
								.format(toCalendar.getTime());
						if (!dateString.equals(to.getText().toString())) {
							to.setText(dateString);
							if (fromCalendar.before(toCalendar)||fromCalendar.equals(toCalendar)) {
								updateData();
							} else {
								Animation slidedown = AnimationUtils
										.loadAnimation(mContext,
												R.anim.slidedown);
								slidedown.setDuration(500);
								final Animation slideup = AnimationUtils
										.loadAnimation(mContext, R.anim.slideup);

								slideup.setAnimationListener(new AnimationListener() {

									@Override
									public void onAnimationEnd(
											Animation animation) {
										error.setVisibility(View.GONE);
									}

									@Override
									public void onAnimationRepeat(
											Animation animation) {

									}

									@Override
									public void onAnimationStart(
											Animation animation) {

									}

								});
								slideup.setDuration(500);
								slideup.setStartOffset(3000);
								slidedown
										.setAnimationListener(new AnimationListener() {

											@Override
											public void onAnimationEnd(
													Animation animation) {
												error.startAnimation(slideup);
											}

											@Override
											public void onAnimationRepeat(
													Animation animation) {

											}

											@Override
											public void onAnimationStart(
													Animation animation) {
											}

										});
								error.setVisibility(View.VISIBLE);
								error.startAnimation(slidedown);
							}
						}

					}
				}, toCalendar);
		toPickerFrag.show(fm, "DateDialogFragment");
	}

	private OnClickListener mToClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			showToDialog();

		}
	};

	// recreate data for graph view and sets up new view to show
	public void updateData() {
		// The running load is cancelled before a new one starts; both write the same shared
		// fields, so only the newest range fills them.
		graph.cancel(true);
		graph = new graphTask();
		graph.execute();
	}

	// Calculates linear regression of data, and updates view
	private class changeLineTask extends AsyncTask<Void, Void, String> {
		/**
		 * Rebuilds only the plotted series, bounds and trend line from the existing data rows when
		 * the spinner choice changes; it makes no database queries. The non-cancelable dialog
		 * blocks input while it runs.
		 */
		ProgressDialog dialog;
		@Override
		protected void onPreExecute() {
			dialog=new ProgressDialog(getActivity(), R.style.GenericProgressIndicatorDialog);
			dialog.setCancelable(false);
			dialog.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mContext));
			dialog.show();
			isLoading=true;
		}

		@Override
		protected String doInBackground(Void... params) {
			// This Calendar is reused to parse each row's date and to compute the padded axis
			// bounds.
			Calendar calendar = Calendar.getInstance();
			if (!isCancelled()) {
				dataLocs = new ArrayList<Integer>();
				yValues = new ArrayList<Float>();
				xValues = new ArrayList<Long>();
				graphObject = new GraphObject();
				// The extremes start at the opposite limits so the first point replaces them.
				// Float.MIN_VALUE is the smallest positive float, and it doubles as the "no value"
				// marker for val below.
				graphObject.setMaxXValue(Long.MIN_VALUE);
				graphObject.setMinXValue(Long.MAX_VALUE);
				graphObject.setTrueMaxXValue(Long.MIN_VALUE);
				graphObject.setTrueMinXValue(Long.MAX_VALUE);
				graphObject.setMaxYValue(Float.MIN_VALUE);
				graphObject.setMinYValue(Float.MAX_VALUE);
				graphObject.setShowRegression(appPrefs.getShowRegressionLine());

				for (int i = 0; i < data.size() && !isCancelled(); i++) {
					try {
						String dateString = data.get(i)[0];
						calendar.setTime(dateFormat.parse(dateString));
						float val = Float.MIN_VALUE;
						// A null column means that total was zero on that date, so the date adds
						// no point for this series.
						if (data.get(i)[loc + 1] != null) {
							val = Float.parseFloat(data.get(i)[loc + 1]);
						}
						if (val != Float.MIN_VALUE) {
							dataLocs.add(i);
							yValues.add(val);
							xValues.add(calendar.getTimeInMillis());
							graphObject.addPoint();
							if (calendar.getTimeInMillis() > graphObject
									.getTrueMaxXValue()) {
								graphObject.setTrueMaxXValue(calendar
										.getTimeInMillis());
							}
							// The axis maximum is the midnight after the latest date, so the last
							// day gets a full day's width. For example, a latest date at day 10
							// midnight gives MaxX at day 11 midnight, while TrueMaxX stays at day
							// 10.
							if (calendar.getTimeInMillis() > graphObject
									.getMaxXValue()) {
								calendar.set(Calendar.HOUR_OF_DAY, 0);
								calendar.set(Calendar.MINUTE, 0);
								calendar.set(Calendar.SECOND, 0);
								calendar.set(Calendar.MILLISECOND, 0);
								calendar.add(Calendar.DAY_OF_MONTH, 1);
								graphObject.setMaxXValue(calendar
										.getTimeInMillis());
							}

							// Parsed again because the maximum step may have moved calendar
							// forward by a day; the minimum checks need the point's own date.
							calendar.setTime(dateFormat.parse(dateString));
							if (calendar.getTimeInMillis() < graphObject
									.getTrueMinXValue()) {
								graphObject.setTrueMinXValue(calendar
										.getTimeInMillis());
							}
							if (calendar.getTimeInMillis() < graphObject
									.getMinXValue()) {
								calendar.set(Calendar.HOUR_OF_DAY, 0);
								calendar.set(Calendar.MINUTE, 0);
								calendar.set(Calendar.SECOND, 0);
								calendar.set(Calendar.MILLISECOND, 0);
								graphObject.setMinXValue(calendar
										.getTimeInMillis());
							}

							if (val > graphObject.getMaxYValue()) {
								graphObject.setMaxYValue(val);

							}
							if (val < graphObject.getMinYValue()) {
								graphObject.setMinYValue(val);
							}
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					if (isCancelled()) {
						break;
					}
				}

				// The axis width in days, rounded so that days that are not exactly 86,400,000 ms
				// long still give a whole number.
				dateDiff = Math.round((graphObject.getMaxXValue() - graphObject
						.getMinXValue()) / 8.64E07);
				// Together with isPrime this widens 5 and every odd width above 6 by one day,
				// moving the axis start back a day so the width can be split evenly. For example,
				// 7 becomes 8, which is divisible by 4, giving 4 labels 2 days apart.
				if ((isPrime(dateDiff) || (dateDiff % 2 != 0 && dateDiff > 6))) {
					calendar.setTime(new Date(graphObject.getMinXValue()));
					calendar.add(Calendar.DATE, -1);
					graphObject.setMinXValue(calendar.getTimeInMillis());
					dateDiff++;
				}

				// The largest divisor from 6 down to 2 sets the label count and spacing. For
				// example, 30 days gives 6 labels 5 days apart, and 14 days gives 2 labels 7 days
				// apart. A width of 1 matches no branch and leaves GraphObject's own spacing and
				// count.
				if (dateDiff % 6 == 0) {
					graphObject.setXSpacing((int) dateDiff / 6);
					graphObject.setXLabelCount(6);
				} else if (dateDiff % 5 == 0) {
					graphObject.setXSpacing((int) dateDiff / 5);
					graphObject.setXLabelCount(5);
				} else if (dateDiff % 4 == 0) {
					graphObject.setXSpacing((int) dateDiff / 4);
					graphObject.setXLabelCount(4);
				} else if (dateDiff % 3 == 0) {
					graphObject.setXSpacing((int) dateDiff / 3);
					graphObject.setXLabelCount(3);
				} else if (dateDiff % 2 == 0) {
					graphObject.setXSpacing((int) dateDiff / 2);
					graphObject.setXLabelCount(2);
				}

				// Least-squares line with x measured in days from TrueMinX. Slope = (nΣxy −
				// ΣxΣy)/(nΣx² − (Σx)²) and intercept = (Σx²Σy − ΣxΣxy)/(same). For points (0,10)
				// and (2,14): denominator 8 − 4 = 4, slope (56 − 48)/4 = 2, intercept (96 − 56)/4
				// = 10.
				float sumOfXiYi = 0, sumOfXi = 0, sumOfYi = 0, sumOfXiSq = 0, yIntercept = 0;
				int sampleSize = 0;

				for (int i = 0; i < yValues.size(); i++) {
					sumOfYi += yValues.get(i);
					Log.d(TAG, Double.toString((xValues.get(i) - graphObject
							.getTrueMinXValue()) / 8.64E07));
					sumOfXi += (xValues.get(i) - graphObject
							.getTrueMinXValue()) / 8.64E07;
					sumOfXiYi += (yValues.get(i) * ((xValues.get(i) - graphObject
							.getTrueMinXValue()) / 8.64E07));
					sumOfXiSq += (((xValues.get(i) - graphObject
							.getTrueMinXValue()) / 8.64E07) * ((xValues.get(i) - graphObject
							.getTrueMinXValue()) / 8.64E07));
					sampleSize++;

				}

				// With one point, or with all points on the same day, the denominator is 0, and the
				// line is then flat at the mean.
				float tempDenom = (sampleSize * sumOfXiSq)
						- (sumOfXi * sumOfXi);
				float slope = tempDenom == 0 ? 0 : ((sampleSize * sumOfXiYi) - (sumOfXi * sumOfYi))
						/ tempDenom;
				yIntercept = tempDenom == 0 ? sumOfYi / sampleSize : ((sumOfXiSq * sumOfYi) - (sumOfXi * sumOfXiYi))
						/ tempDenom;

				// The left end is at x = 0 days, so its y is just the intercept. The right end is
				// at the last point's day.
				graphObject.setLeftRegressionYValue(yIntercept
						+ (float) ((graphObject.getTrueMinXValue() - graphObject
								.getTrueMinXValue()) / 8.64E07) * slope);
				graphObject.setRightRegressionYValue(yIntercept
						+ (float) ((graphObject.getTrueMaxXValue() - graphObject
								.getTrueMinXValue()) / 8.64E07) * slope);
				graphObject.setLeftRegressionXValue(graphObject
						.getTrueMinXValue());
				graphObject.setRightRegressionXValue(graphObject
						.getTrueMaxXValue());
				// An end outside the y range is clamped to maxY or minY. Its x is then solved from
				// y = intercept + slope·days, converted back to ms from TrueMinX, so the line
				// stops where it leaves the plotted range.
				if (graphObject.getRightRegressionYValue() > graphObject
						.getMaxYValue()) {
					graphObject.setRightRegressionYValue(graphObject
							.getMaxYValue());
					graphObject
							.setRightRegressionXValue((long) (((graphObject.getMaxYValue() - yIntercept) / slope) * 8.64E07
									+ graphObject.getTrueMinXValue()));
				}
				if (graphObject.getRightRegressionYValue() < graphObject
						.getMinYValue()) {
					graphObject.setRightRegressionYValue(graphObject
							.getMinYValue());
					graphObject
							.setRightRegressionXValue((long) (((graphObject.getMinYValue() - yIntercept) / slope) * 8.64E07
									+ graphObject.getTrueMinXValue()));
				}
				if (graphObject.getLeftRegressionYValue() > graphObject
						.getMaxYValue()) {
					graphObject.setLeftRegressionYValue(graphObject
							.getMaxYValue());
					graphObject
							.setLeftRegressionXValue((long) (((graphObject.getMaxYValue() - yIntercept) / slope) * 8.64E07
									+ graphObject.getTrueMinXValue()));
				}
				if (graphObject.getLeftRegressionYValue() < graphObject
						.getMinYValue()) {
					graphObject.setLeftRegressionYValue(graphObject
							.getMinYValue());
					graphObject
							.setLeftRegressionXValue((long) (((graphObject.getMinYValue() - yIntercept) / slope) * 8.64E07
									+ graphObject.getTrueMinXValue()));
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// The dialog is dismissed first so the blocking indicator goes away even when no view
			// update follows.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			
			// Old detail content is cleared because its point indices refer to the previous
			// series.
			if (!noData) {
				details.removeAllViews();
				otherValue.setVisibility(View.GONE);
				label.setText("");
				// myView already exists here, because this task only starts after graphTask's
				// onPostExecute has run.
				myView.newValues(yValues, xValues);
				myView.setLimit(graphObject);
			}
			isLoading=false;
		}

	}

	/**
	 * Full load: reads every distinct date in the range, adds up that day's workouts into a row of
	 * data, then computes the same series, bounds and trend line as changeLineTask. Cancellation
	 * is checked between queries, and a cancelled AsyncTask skips onPostExecute.
	 */
	private class graphTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			isLoading=true;
		}

		@Override
		protected String doInBackground(Void... params) {
			Calendar calendar = Calendar.getInstance();
			// A fresh list is assigned at the start, so changeLineTask and the tap handler always
			// see the rows of the most recent load.
			data = new ArrayList<String[]>();
			Cursor datesCursor = null;
			checkDBForOpen();
			if (!isCancelled()) {
				// DESC order makes data and the point lists run newest to oldest. The min and max
				// tracking below does not depend on this order.
				datesCursor = database.rawQuery(
						"SELECT DISTINCT date FROM workouts WHERE date >= '"
								+ dateFormat.format(fromCalendar.getTime())
								+ "' AND date <= '"
								+ dateFormat.format(toCalendar.getTime())
								+ "' ORDER BY date DESC", null);

			}
			if (!isCancelled() && datesCursor.moveToFirst()) {
				noData = false;
				dataLocs = new ArrayList<Integer>();
				yValues = new ArrayList<Float>();
				xValues = new ArrayList<Long>();
				graphObject = new GraphObject();
				graphObject.setMaxXValue(Long.MIN_VALUE);
				graphObject.setMinXValue(Long.MAX_VALUE);
				graphObject.setTrueMaxXValue(Long.MIN_VALUE);
				graphObject.setTrueMinXValue(Long.MAX_VALUE);
				graphObject.setMaxYValue(Float.MIN_VALUE);
				graphObject.setMinYValue(Float.MAX_VALUE);
				graphObject.setShowRegression(appPrefs.getShowRegressionLine());

				while (!isCancelled() && !datesCursor.isAfterLast()) {
					// Totals are reset for every date, because each date becomes one row.
					int exercisesCompleted = 0, setsCompleted = 0, repsCompleted = 0;
					double totalWeightLifted = 0, bodyWeight = 0;
					BigDecimal caloriesBurned = BigDecimal.valueOf(0.0), distance = BigDecimal
							.valueOf(0.0);
					checkDBForOpen();
					Cursor workoutsCursor = null;
					if (!isCancelled()) {
						workoutsCursor = database.rawQuery(
								"SELECT id, type, date, time FROM workouts"
										+ " WHERE date = '"
										+ datesCursor.getString(0)
										+ "' ORDER BY date DESC", null);
					}
					if (!isCancelled() && workoutsCursor.moveToFirst()) {
						while (!isCancelled() && !workoutsCursor.isAfterLast()) {

							// A strength workout counts one exercise. Each of its reps rows counts
							// as one set, so three rows of 10 reps at 50 give 3 sets, 30 reps and
							// 1500 lifted.
							if (!isCancelled()
									&& workoutsCursor.getString(1).equals(
											"strength")) {
								exercisesCompleted++;
								checkDBForOpen();
								Cursor repsCursor = null;
								if (!isCancelled()) {
									repsCursor = database
											.rawQuery("SELECT id, rep, weight FROM reps WHERE date_id = '"
													+ workoutsCursor.getString(0)
													+ "' ORDER BY id ASC", null);
								}

								if (!isCancelled() && repsCursor.moveToFirst()) {
									while (!repsCursor.isAfterLast()
											&& !isCancelled()) {
										setsCompleted++;
										// A set adds reps and weight only when both rep and weight
										// are present and non-empty; otherwise it still counts as
										// a set.
										if (repsCursor.getString(2) != null
												&& repsCursor.getString(1) != null
												&& !repsCursor.getString(2)
														.equals("")
												&& !repsCursor.getString(1)
														.equals("")) {
											repsCompleted += repsCursor
													.getInt(1);
											totalWeightLifted += repsCursor
													.getDouble(1)
													* repsCursor
															.getDouble(2);
										}
										repsCursor.moveToNext();
									}
								}
								if (isCancelled()) {
									if (repsCursor != null) {
										repsCursor.close();
									}
									workoutsCursor.close();
									datesCursor.close();
									close();
									return "Cancelled";
								}
								if (!isCancelled() && repsCursor != null) {
									repsCursor.close();
								}

							} else if (workoutsCursor.getString(1).equals(
											"cardio")) {
								exercisesCompleted++;
								checkDBForOpen();
								Cursor cardioCursor = null;

								if (!isCancelled()) {
									cardioCursor = database
											.query("cardio",
													new String[] { "time",
															"distance",
															"heart",
															"calories" },
													"date_id = '"
															+ workoutsCursor.getString(0)
															+ "'", null, null,
													null, null);
								}
								if (!isCancelled()
										&& cardioCursor.moveToFirst()) {
									if (cardioCursor.getString(1) != null
											&& !cardioCursor.getString(1)
													.equals("")) {
										// BigDecimal.valueOf keeps sums in decimal form: 1.1 plus
										// 2.2 gives 3.3, where double addition would give
										// 3.3000000000000003.
										distance = BigDecimal.valueOf(
												Double.parseDouble(cardioCursor
														.getString(1))).add(
												distance);
									}
									if (cardioCursor.getString(3) != null
											&& !cardioCursor.getString(3)
													.equals("")) {
										caloriesBurned = BigDecimal.valueOf(
												Double.parseDouble(cardioCursor
														.getString(3))).add(
												caloriesBurned);
									}
								}
								if (isCancelled()) {
									if (cardioCursor != null) {
										cardioCursor.close();
									}
									workoutsCursor.close();
									datesCursor.close();
									close();
									return "Cancelled";
								}
								if (!isCancelled() && cardioCursor != null) {
									cardioCursor.close();
								}
							} else {
								checkDBForOpen();
								Cursor weightCursor = null;

								if (!isCancelled()) {
									weightCursor = database.query("weight",
											new String[] { "weight" },
											"date_id = '"
													+ workoutsCursor.getString(0)
													+ "'", null, null, null,
											null);
								}
								if (!isCancelled()
										&& weightCursor.moveToFirst()) {
									// The first weight of at least 1 for the day is kept; later
									// entries on the same date are ignored.
									if (bodyWeight < 1) {
										bodyWeight = weightCursor.getDouble(0);
									}
								}
								if (isCancelled()) {
									if (weightCursor != null) {
										weightCursor.close();
									}
									workoutsCursor.close();
									datesCursor.close();
									close();
									return "Cancelled";
								}
								if (!isCancelled() && weightCursor != null) {
									weightCursor.close();
								}
							}
							if (!isCancelled()) {
								workoutsCursor.moveToNext();
							} else {
								break;
							}
						}
					}
					if (workoutsCursor != null) {
						workoutsCursor.close();
					}
					try {
						if (isCancelled()) {
							break;
						}
						String dateString = datesCursor.getString(0);

						calendar.setTime(dateFormat.parse(dateString));

						// Integer totals are stored as integer strings and decimal totals as
						// Double or BigDecimal strings, which is why the tap handler parses
						// columns 1 to 3 with parseLong and 4 to 7 with parseDouble.
						String[] d = new String[8];
						d[0] = dateString;

						if (exercisesCompleted > 0) {
							d[1] = Integer.toString(exercisesCompleted);
						} else {
							d[1] = null;
						}
						if (setsCompleted > 0) {
							d[2] = Integer.toString(setsCompleted);
						} else {
							d[2] = null;
						}
						if (repsCompleted > 0) {
							d[3] = Integer.toString(repsCompleted);
						} else {
							d[3] = null;
						}
						if (totalWeightLifted > 0) {
							d[4] = Double.toString(totalWeightLifted);
						} else {
							d[4] = null;
						}
						if (caloriesBurned.compareTo(BigDecimal.valueOf(0)) > 0) {
							d[5] = caloriesBurned.toString();
						} else {
							d[5] = null;
						}
						if (distance.compareTo(BigDecimal.valueOf(0)) > 0) {
							d[6] = distance.toString();
						} else {
							d[6] = null;
						}
						if (bodyWeight > 0) {
							d[7] = Double.toString(bodyWeight);
						} else {
							d[7] = null;
						}

						data.add(d);
						// The new row is turned into a point right away, using the same rules as
						// changeLineTask's loop.
						float val = Float.MIN_VALUE;
						if (data.get(data.size() - 1)[loc + 1] != null) {
							val = Float.parseFloat(data.get(data.size() - 1)[loc + 1]);
						}
						if (val != Float.MIN_VALUE) {
							dataLocs.add(data.size() - 1);
							yValues.add(val);
							xValues.add(calendar.getTimeInMillis());
							graphObject.addPoint();
							if (calendar.getTimeInMillis() > graphObject
									.getTrueMaxXValue()) {
								graphObject.setTrueMaxXValue(calendar
										.getTimeInMillis());
							}
							if (calendar.getTimeInMillis() > graphObject
									.getMaxXValue()) {
								calendar.set(Calendar.HOUR_OF_DAY, 0);
								calendar.set(Calendar.MINUTE, 0);
								calendar.set(Calendar.SECOND, 0);
								calendar.set(Calendar.MILLISECOND, 0);
								calendar.add(Calendar.DAY_OF_MONTH, 1);
								graphObject.setMaxXValue(calendar
										.getTimeInMillis());
							}
							
							calendar.setTime(dateFormat.parse(dateString));
							if (calendar.getTimeInMillis() < graphObject
									.getTrueMinXValue()) {
								graphObject.setTrueMinXValue(calendar
										.getTimeInMillis());
							}
							if (calendar.getTimeInMillis() < graphObject
									.getMinXValue()) {
								calendar.set(Calendar.HOUR_OF_DAY, 0);
								calendar.set(Calendar.MINUTE, 0);
								calendar.set(Calendar.SECOND, 0);
								calendar.set(Calendar.MILLISECOND, 0);
								graphObject.setMinXValue(calendar
										.getTimeInMillis());
							}
							
							if (val > graphObject.getMaxYValue()) {
								graphObject.setMaxYValue(val);

							}
							if (val < graphObject.getMinYValue()) {
								graphObject.setMinYValue(val);
							}
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					if (!isCancelled()) {
						datesCursor.moveToNext();
					} else {
						break;
					}
				}

				// The day width, odd-width padding, label choice, regression and clamping below
				// repeat changeLineTask step by step, so a change to one must be made in both.
				dateDiff = Math.round((graphObject.getMaxXValue() - graphObject
						.getMinXValue()) / 8.64E07);
				if ((isPrime(dateDiff) || (dateDiff % 2 != 0 && dateDiff > 6))) {
					calendar.setTime(new Date(graphObject.getMinXValue()));
					calendar.add(Calendar.DATE, -1);
					graphObject.setMinXValue(calendar.getTimeInMillis());
					dateDiff++;
				}

				if (dateDiff % 6 == 0) {
					graphObject.setXSpacing((int) dateDiff / 6);
					graphObject.setXLabelCount(6);
				} else if (dateDiff % 5 == 0) {
					graphObject.setXSpacing((int) dateDiff / 5);
					graphObject.setXLabelCount(5);
				} else if (dateDiff % 4 == 0) {
					graphObject.setXSpacing((int) dateDiff / 4);
					graphObject.setXLabelCount(4);
				} else if (dateDiff % 3 == 0) {
					graphObject.setXSpacing((int) dateDiff / 3);
					graphObject.setXLabelCount(3);
				} else if (dateDiff % 2 == 0) {
					graphObject.setXSpacing((int) dateDiff / 2);
					graphObject.setXLabelCount(2);
				}

				float sumOfXiYi = 0, sumOfXi = 0, sumOfYi = 0, sumOfXiSq = 0, yIntercept = 0;
				int sampleSize = 0;

				for (int i = 0; i < yValues.size(); i++) {
					sumOfYi += yValues.get(i);
					sumOfXi += (xValues.get(i) - graphObject
							.getTrueMinXValue()) / 8.64E07;
					sumOfXiYi += (yValues.get(i) * ((xValues.get(i) - graphObject
							.getTrueMinXValue()) / 8.64E07));
					sumOfXiSq += (((xValues.get(i) - graphObject
							.getTrueMinXValue()) / 8.64E07) * ((xValues.get(i) - graphObject
							.getTrueMinXValue()) / 8.64E07));
					sampleSize++;

				}

				float tempDenom = (sampleSize * sumOfXiSq)
						- (sumOfXi * sumOfXi);
				float slope = tempDenom == 0 ? 0 : ((sampleSize * sumOfXiYi) - (sumOfXi * sumOfYi))
						/ tempDenom;
				yIntercept = tempDenom == 0 ? sumOfYi / sampleSize : ((sumOfXiSq * sumOfYi) - (sumOfXi * sumOfXiYi))
						/ tempDenom;

				graphObject.setLeftRegressionYValue(yIntercept
						+ (float) ((graphObject.getTrueMinXValue() - graphObject
								.getTrueMinXValue()) / 8.64E07) * slope);
				graphObject.setRightRegressionYValue(yIntercept
						+ (float) ((graphObject.getTrueMaxXValue() - graphObject
								.getTrueMinXValue()) / 8.64E07) * slope);
				graphObject.setLeftRegressionXValue(graphObject
						.getTrueMinXValue());
				graphObject.setRightRegressionXValue(graphObject
						.getTrueMaxXValue());
				if (graphObject.getRightRegressionYValue() > graphObject
						.getMaxYValue()) {
					graphObject.setRightRegressionYValue(graphObject
							.getMaxYValue());
					graphObject
							.setRightRegressionXValue((long) (((graphObject.getMaxYValue() - yIntercept) / slope) * 8.64E07
									+ graphObject.getTrueMinXValue()));
				}
				if (graphObject.getRightRegressionYValue() < graphObject
						.getMinYValue()) {
					graphObject.setRightRegressionYValue(graphObject
							.getMinYValue());
					graphObject
							.setRightRegressionXValue((long) (((graphObject.getMinYValue() - yIntercept) / slope) * 8.64E07
									+ graphObject.getTrueMinXValue()));
				}
				if (graphObject.getLeftRegressionYValue() > graphObject
						.getMaxYValue()) {
					graphObject.setLeftRegressionYValue(graphObject
							.getMaxYValue());
					graphObject
							.setLeftRegressionXValue((long) (((graphObject.getMaxYValue() - yIntercept) / slope) * 8.64E07
									+ graphObject.getTrueMinXValue()));
				}
				if (graphObject.getLeftRegressionYValue() < graphObject
						.getMinYValue()) {
					graphObject.setLeftRegressionYValue(graphObject
							.getMinYValue());
					graphObject
							.setLeftRegressionXValue((long) (((graphObject.getMinYValue() - yIntercept) / slope) * 8.64E07
									+ graphObject.getTrueMinXValue()));
				}

			}
			else{
				// No dates in range. yValues, xValues and graphObject keep whatever the previous
				// run left in them, and GraphView gets noData = true.
				noData=true;
			}

			if (datesCursor != null) {
				datesCursor.close();
			}

			// Closes the helper after each load, which is why checkDBForOpen must reopen it on the
			// next run.
			close();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// A new GraphView is built on each full load, sized to graphLayout's current width and
			// height. Its listener turns a tapped point into a detail view.
			myView = new GraphView(mContext, new GraphClickListener() {

				@Override
				public void graphClicked(int num) {
					if (isLoading) {
						return;
					}

					View v = LayoutInflater.from(mContext).inflate(
							R.layout.analysissummarylistview, null);

					TextView date = (TextView) v.findViewById(R.id.date);
					TextView exercisesCompleted = (TextView) v
							.findViewById(R.id.exercisesCompleted);
					TextView setsCompleted = (TextView) v
							.findViewById(R.id.setsCompleted);
					TextView repsCompleted = (TextView) v
							.findViewById(R.id.repsCompleted);
					TextView totalWeightLifted = (TextView) v
							.findViewById(R.id.weightLifted);
					TextView cardioCaloriesBurned = (TextView) v
							.findViewById(R.id.caloriesBurned);
					TextView distanceCovered = (TextView) v
							.findViewById(R.id.distance);
					TextView weight = (TextView) v.findViewById(R.id.weight);

					Calendar calendar = Calendar.getInstance();
					// num indexes the point lists; dataLocs.get(num) gives the matching row in
					// data for the texts below.
					calendar.setTime(new Date(xValues.get(num)));
					date.setText(dateHistoryFormat.format(calendar.getTime()));
					Log.d(TAG,
							"exercises completed " + data.get(dataLocs.get(num))[1]);
					// Count texts use the singular when the value is 1, the plural when it is
					// above 1, and are hidden when the column is null.
					if (data.get(dataLocs.get(num))[1] != null
							&& Long.parseLong(data.get(dataLocs.get(num))[1]) == 1) {
						exercisesCompleted.setText(data.get(dataLocs.get(num))[1]
								+ " exercise completed");

						exercisesCompleted.setVisibility(View.VISIBLE);
					} else if (data.get(dataLocs.get(num))[1] != null
							&& Long.parseLong(data.get(dataLocs.get(num))[1]) > 1) {
						exercisesCompleted.setText(data.get(dataLocs.get(num))[1]
								+ " exercises completed");

						exercisesCompleted.setVisibility(View.VISIBLE);
					} else {
						exercisesCompleted.setVisibility(View.GONE);
					}

					Log.d(TAG, "sets completed " + data.get(dataLocs.get(num))[2]);
					if (data.get(dataLocs.get(num))[2] != null
							&& Long.parseLong(data.get(dataLocs.get(num))[2]) == 1) {
						setsCompleted.setText(data.get(dataLocs.get(num))[2]
								+ " set completed");

						setsCompleted.setVisibility(View.VISIBLE);
					} else if (data.get(dataLocs.get(num))[2] != null
							&& Long.parseLong(data.get(dataLocs.get(num))[2]) > 1) {
						setsCompleted.setText(data.get(dataLocs.get(num))[2]
								+ " sets completed");

						setsCompleted.setVisibility(View.VISIBLE);
					} else {
						setsCompleted.setVisibility(View.GONE);
					}

					Log.d(TAG, "reps completed " + data.get(dataLocs.get(num))[3]);
					if (data.get(dataLocs.get(num))[3] != null
							&& Long.parseLong(data.get(dataLocs.get(num))[3]) == 1) {
						repsCompleted.setText(data.get(dataLocs.get(num))[3]
								+ " rep completed");

						repsCompleted.setVisibility(View.VISIBLE);
					} else if (data.get(dataLocs.get(num))[3] != null
							&& Long.parseLong(data.get(dataLocs.get(num))[3]) > 1) {
						repsCompleted.setText(data.get(dataLocs.get(num))[3]
								+ " reps completed");

						repsCompleted.setVisibility(View.VISIBLE);
					} else {
						repsCompleted.setVisibility(View.GONE);
					}

					Log.d(TAG, "total lifted " + data.get(dataLocs.get(num))[4]);
					// Decimal totals are shown only when above zero, with the unit suffix chosen
					// in onCreateView.
					if (data.get(dataLocs.get(num))[4] != null
							&& Double.parseDouble(data.get(dataLocs.get(num))[4]) > 0) {
						totalWeightLifted.setText(data.get(dataLocs.get(num))[4]
								+ " "
								+ weightLabelString.toLowerCase(Locale.getDefault())
								+ " total lifted");

						totalWeightLifted.setVisibility(View.VISIBLE);
					} else {
						totalWeightLifted.setVisibility(View.GONE);
					}

					Log.d(TAG,
							"calories burned " + data.get(dataLocs.get(num))[5]);
					if (data.get(dataLocs.get(num))[5] != null
							&& Double.parseDouble(data.get(dataLocs.get(num))[5]) > 0) {
						cardioCaloriesBurned.setText(data.get(dataLocs.get(num))[5]
								+ " calories burned");

						cardioCaloriesBurned.setVisibility(View.VISIBLE);
					} else {
						cardioCaloriesBurned.setVisibility(View.GONE);
					}

					Log.d(TAG, "distance " + data.get(dataLocs.get(num))[6]);
					if (data.get(dataLocs.get(num))[6] != null
							&& Double.parseDouble(data.get(dataLocs.get(num))[6]) > 0) {
						distanceCovered.setText(data.get(dataLocs.get(num))[6]
								+ " "
								+ distanceLabelString.toLowerCase(Locale.getDefault()));

						distanceCovered.setVisibility(View.VISIBLE);
					} else {
						distanceCovered.setVisibility(View.GONE);
					}

					Log.d(TAG, "body weight " + data.get(dataLocs.get(num))[7]);
					if (data.get(dataLocs.get(num))[7] != null
							&& Double.parseDouble(data.get(dataLocs.get(num))[7]) > 0) {
						weight.setText(data.get(dataLocs.get(num))[7]
								+ " "
								+ weightLabelString.toLowerCase(Locale.getDefault())
								+ " body weight");

						weight.setVisibility(View.VISIBLE);
					} else {
						weight.setVisibility(View.GONE);
					}

					// Only one detail view is shown at a time; a new tap replaces the previous
					// one.
					details.removeAllViews();
					details.addView(v);
				}

				@Override
				public void graphClickedNone() {
					details.removeAllViews();
					otherValue.setVisibility(View.GONE);
					label.setText("");

				}}, new int[] { graphLayout.getWidth(),
					graphLayout.getHeight() }, yValues, xValues, graphObject, noData);
			myView.setFocusable(true);
			// The view handles its own touches, which is how graphClicked and graphClickedNone are
			// reached.
			myView.setOnTouchListener(myView);
			details.removeAllViews();
			otherValue.setVisibility(View.GONE);
			label.setText("");

			// Any earlier GraphView is removed so the layout holds only the graph for the current
			// range.
			graphLayout.removeAllViews();
			graphLayout.addView(myView);
			// Cleared last so that spinner changes are accepted only once myView exists and is
			// attached.
			isLoading=false;
			if (graphType.getSelectedItemPosition() != loc) {
				loc = graphType.getSelectedItemPosition();
				changeLine = new changeLineTask();
				changeLine.execute();
			}
		}
	}
}
