/*
 * Draws a line graph of one exercise's strength history over a chosen date range, shows the sets
 * behind a tapped point, and can share the graph as an image. onCreateView wires the views and
 * starts graphTask, which reads the workouts and their sets from SQLite off the main thread. That
 * task reduces each workout to nine metric strings in data, then builds the plotted points and
 * axis bounds in yValues, xValues and graphObject. Picking another metric runs changeLineTask,
 * which rebuilds the points from the cached data without touching the database; picking a date
 * reruns graphTask through updateData. Both tasks and the point-click handler share these fields
 * and the isLoading flag, so spinner changes and point taps are ignored while a load runs.
 */
package com.melsavik.workoutlog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

public class StrengthGraphFragment extends Fragment {
	/**
	 * Static and shared by every instance, but replaced each time onCreateView runs, so it always
	 * reflects the latest preferences read.
	 */
	protected static Preferences appPrefs;
	private View rootView;
	private DatePickerFragmentDialog fromPickerFrag;
	private DatePickerFragmentDialog toPickerFrag;
	private LinearLayout error;
	private LinearLayout fromLayout;
	private LinearLayout toLayout;
	private TextView from;
	private TextView to;
	private TextView title;
	private TextView value;
	private TextView label;
	private SQLiteDatabase database;
	private Spinner graphType;
	private LinearLayout graphLayout;
	private MySQLiteHelper dbHelper;
	private String id;
	private GraphView myView;
	private Calendar fromCalendar;
	private Calendar toCalendar;
	private Context mContext;
	/**
	 * Number of whole days covered by the padded x axis; the tasks then adjust it so it divides
	 * evenly into label intervals.
	 */
	private long dateDiff;
	private changeLineTask changeLine;
	private graphTask graph;
	private SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
	private SimpleDateFormat dateHistoryFormat = new SimpleDateFormat("EEEE, MMM dd yyyy", Locale.getDefault());
	private LinearLayout details;
	private LinearLayout otherValue;
	private TextView errorText;
	/**
	 * Set by graphTask when the query returns no workouts; it blocks sharing and makes
	 * changeLineTask leave the graph view untouched.
	 */
	private boolean emptyStrength = false;
	/**
	 * One list per workout read, each entry a {rep, weight} string pair in set id order; appended
	 * in the same loop that fills data, so the detail panel can list a workout's sets.
	 */
	private ArrayList<ArrayList<String[]>> completedSets;
	/**
	 * True from a task's onPreExecute until its onPostExecute; while set, spinner changes and
	 * point taps are dropped.
	 */
	private boolean isLoading = false;
	/**
	 * Maps each plotted point index to its row in data, because workouts lacking the selected
	 * metric are not plotted. Example: rows 0 to 3 with row 1 lacking the metric give [0, 2, 3].
	 */
	private ArrayList<Integer> dataLocs;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	private String TAG = "StrengthGraphFragment";
	private boolean isRoutine;
	/**
	 * Per workout, a 10-element array: the "yyyy-MM-dd HH:mm" string, then the nine metrics in the
	 * same order as graphTypeList, or null where a metric has no value; index loc + 1 therefore
	 * picks the selected metric.
	 */
	private ArrayList<String[]> data;
	private String weightLabelString;
	private GraphObject graphObject;
	private ArrayList<Float> yValues;
	private ArrayList<Long> xValues;
	private ArrayList<String> graphTypeList;
	/**
	 * Index of the selected metric in graphTypeList (0 to 8); it comes from preferences and is
	 * then updated by the spinner.
	 */
	private int loc;
	private ArrayAdapter<String> graphTypeAdapter;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mContext = getActivity();

		appPrefs = new Preferences(mContext);

		dbHelper = new MySQLiteHelper(mContext);

		// The arguments must carry "id", which is bound as exercise_id in the query. "isRoutine"
		// chooses which host activity to cast to, so the fragment must be hosted by that activity
		// type.
		id = getArguments().getString("id");

		isRoutine = getArguments().getBoolean("isRoutine", false);

		setHasOptionsMenu(true);

		if (isRoutine) {
			((RunRoutine) getActivity()).setStrengthGraphFragmentDestroyed(false);
		} else {
			((StrengthActivity) getActivity()).setStrengthGraphFragmentDestroyed(false);
		}

		// Unit text shown beside weight values in the detail panel.
		if (appPrefs.isStandard()) {
			weightLabelString = "LB";
		} else {
			weightLabelString ="KG";
		}
		rootView = inflater.inflate(R.layout.graphfragment, container, false);
		error = rootView.findViewById(R.id.error);
		errorText = rootView.findViewById(R.id.errorText);
		fromLayout = rootView.findViewById(R.id.fromLayout);
		from = rootView.findViewById(R.id.from);						
		to = rootView.findViewById(R.id.to);
		toLayout = rootView.findViewById(R.id.toLayout);
		graphLayout = rootView.findViewById(R.id.graph1);            
		graphType = rootView.findViewById(R.id.graphType);
		details = rootView.findViewById(R.id.details);
		otherValue = rootView.findViewById(R.id.otherValue);
		title = rootView.findViewById(R.id.title);
		value = rootView.findViewById(R.id.value);
		label = rootView.findViewById(R.id.label);

		errorText.setText("Start date must be before end date");

		// Both bounds start today with hour and minute zeroed; seconds and milliseconds are left
		// as they are. The start then moves back by the preference's day count, e.g. 30 gives a
		// range from 30 days ago to today.
		fromCalendar = Calendar.getInstance();
		toCalendar = Calendar.getInstance();

		fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
		fromCalendar.set(Calendar.MINUTE, 0);
		toCalendar.set(Calendar.HOUR_OF_DAY, 0);
		toCalendar.set(Calendar.MINUTE, 0);
		fromCalendar.add(Calendar.DATE, -appPrefs.getDefaultGraphRange());
		from.setText(DateFormat.getDateFormat(mContext).format(fromCalendar.getTime()));
		to.setText(DateFormat.getDateFormat(mContext).format(toCalendar.getTime()));

		fromLayout.setOnClickListener(mFromClickListener);
		toLayout.setOnClickListener(mToClickListener);

		fromLayout.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				Toast.makeText(mContext, "Change start date", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		toLayout.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				Toast.makeText(mContext, "Change end date", Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		graphTypeList = new ArrayList<>();
		graphTypeList.add("Max weight");
		graphTypeList.add("Min weight");
		graphTypeList.add("Avg weight");
		graphTypeList.add("Total weight");
		graphTypeList.add("Max reps");
		graphTypeList.add("Min reps");
		graphTypeList.add("Avg reps");
		graphTypeList.add("Total reps");
		graphTypeList.add("1RM Epley");

		// The stored preference must be a valid position in graphTypeList, or setSelection and
		// data[loc + 1] would go out of range.
		loc = appPrefs.getDefaultStrengthGraph();

		graphTypeAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner, graphTypeList);
		graphTypeAdapter.setDropDownViewResource(R.layout.spinneritems);
		graphType.setAdapter(graphTypeAdapter);
		graphType.setSelection(loc);
		// A callback carrying the current position changes nothing because of the position != loc
		// test.
		graphType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override						
			public void onItemSelected(AdapterView<?> av, View v, int position, long id) {
				// Any running changeLineTask is cancelled before a new one starts, so only the
				// latest choice rebuilds the points.
				if (position != loc && !isLoading) {
					loc = position;
					if (changeLine != null) {
						changeLine.cancel(true);
					}
					changeLine = new changeLineTask();
					changeLine.execute();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> av) {				
			}
		});

		// The first load starts here. Its onPostExecute draws only if graphLayout has been
		// measured by then.
		graph = new graphTask();
		graph.execute();

		return rootView;
	}

	@SuppressLint("InflateParams")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The share item follows the social-media preference; the null checks cover a menu that
		// lacks the item.
		MenuItem item = menu.findItem(R.id.action_share);
		if (appPrefs.getShowSocialMedia()) {
			if (item != null) {
				item.setVisible(true);
			}
		} else {
			if (item != null) {
				item.setVisible(false);
			}
		}
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_share:
				// With no data, sharing shows the error banner instead. It slides down over 500
				// ms, stays 3000 ms, slides up over 500 ms, and is then hidden.
				if (emptyStrength || yValues == null || yValues.isEmpty()) {
					errorText.setText("No exercise data to share");
					Animation slideDown = AnimationUtils.loadAnimation(mContext, R.anim.slidedown);
					slideDown.setDuration(500);
					final Animation slideUp = AnimationUtils.loadAnimation(mContext, R.anim.slideup);
					slideUp.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationEnd(Animation animation) {
							error.setVisibility(View.GONE);
							errorText.setText("Start date must be before end date");
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationStart(Animation animation) {
						}
					});
					slideUp.setDuration(500);
					slideUp.setStartOffset(3000);
					slideDown.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationEnd(Animation animation) {
							error.startAnimation(slideUp);
						}

						public void onAnimationRepeat(Animation animation) {
						}

						public void onAnimationStart(Animation animation) {
						}
					});
					error.setVisibility(View.VISIBLE);
					error.startAnimation(slideDown);
				} else {
					// On SDK 28 and below, the code needs WRITE_EXTERNAL_STORAGE before writing
					// through MediaStore. When the permission is missing it asks with request code
					// 10, and saving continues in onRequestPermissionsResult. The request is only
					// issued from M on, where runtime permissions exist.
					if (Build.VERSION.SDK_INT <= 28) {
						int check = ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
						if (check != PackageManager.PERMISSION_GRANTED) {
							int requestCode = 10;
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
							}
						} else {
							saveImage();
						}
					} else {
						saveImage();
					}
				}
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Code 10 matches the request in onOptionsItemSelected; the image is saved only if the
		// first result is a grant, otherwise a toast explains why nothing happened.
		switch (requestCode) {
			case 10: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					saveImage();
				} else {
					Toast.makeText(getActivity(), "Permission required for image sharing", Toast.LENGTH_LONG).show();
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Fetches a writable database from the helper; each graphTask run calls it and calls close()
	 * when finished.
	 */
	private void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Reopens the database when the field is null or the handle has been closed.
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
	
	/**
	 * Closing the helper also closes the database it handed out, so the next run must call open
	 * again.
	 */
	private void close() {
		dbHelper.close();
	}


	/**
	 * Used only to decide whether to widen the axis span. Values up to 3 count as not prime, so
	 * short spans are left alone; otherwise it tries each i from 2 while i <= sqrt(num). Example:
	 * 12 is divisible by 2 and returns false; 7 tries only i = 2 and returns true.
	 */
	public boolean isPrime(long num) {
			if (num <= 3) {
				return false;
			}
			for (long i = 2; i <= Math.sqrt(num); i++) {
				if (num % i == 0) {
					return false;
				}
			}
		return true;
	}

	/**
	 * Tapping the start or end date opens the matching picker; long presses only show a hint
	 * toast.
	 */
	private View.OnClickListener mFromClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showFromDialog();
		}
	};

	private View.OnClickListener mToClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			showToDialog();
		}
	};

	/**
	 * Opens a date picker seeded with fromCalendar. The callback writes the chosen day into
	 * fromCalendar and keeps its time of day, so it can be compared with toCalendar.
	 */
	public void showFromDialog() {
		FragmentManager fragmentManager = getFragmentManager();
		fromPickerFrag = DatePickerFragmentDialog.newInstance(new Listeners.DateDialogFragmentListener() {
			public void updateChangedDate(int year, int monthOfYear, int dayOfMonth) {
				fromCalendar.set(year, monthOfYear, dayOfMonth);
				String date = DateFormat.getDateFormat(mContext).format(fromCalendar.getTime());
				// Acts only when the formatted date actually changed, so picking the same day
				// again does not reload.
				if (!date.equals(from.getText().toString())) {
					from.setText(date);
					// A start on or before the end reloads the graph. Otherwise the banner is
					// shown and the old graph stays, though the new date is still stored and
					// displayed.
					if (fromCalendar.before(toCalendar) || fromCalendar.equals(toCalendar)) {
						updateData();
					} else {
						Animation slideDown = AnimationUtils.loadAnimation(mContext, R.anim.slidedown);
						slideDown.setDuration(500);
						final Animation slideUp = AnimationUtils.loadAnimation(mContext, R.anim.slideup);
						slideUp.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationEnd(Animation animation) {
								error.setVisibility(View.GONE);
							}

							public void onAnimationRepeat(Animation animation) {
							}

							public void onAnimationStart(Animation animation) {
							}
						});
						slideUp.setDuration(500);
						slideUp.setStartOffset(3000);
						slideDown.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationEnd(Animation animation) {
								error.startAnimation(slideUp);
							}

							public void onAnimationRepeat(Animation animation) {
							}

							public void onAnimationStart(Animation animation) {
							}
						});
						error.setVisibility(View.VISIBLE);
						error.startAnimation(slideDown);
					}
				}
			}
		}, fromCalendar);
		fromPickerFrag.show(fragmentManager, "DateDialogFragment");
	}

	/**
	 * Mirror of showFromDialog for the end date: it updates toCalendar and applies the same
	 * same-day and order checks.
	 */
	public void showToDialog() {
		FragmentManager fragmentManager = getFragmentManager();
		toPickerFrag = DatePickerFragmentDialog.newInstance(new Listeners.DateDialogFragmentListener() {
			public void updateChangedDate(int year, int monthOfYear, int dayOfMonth) {
				toCalendar.set(year, monthOfYear, dayOfMonth);
				String date = DateFormat.getDateFormat(mContext).format(toCalendar.getTime());
				if (!date.equals(to.getText().toString())) {
					to.setText(date);					
					if (fromCalendar.before(toCalendar) || fromCalendar.equals(toCalendar)) {
						updateData();
					} else {
						Animation slideDown = AnimationUtils.loadAnimation(mContext, R.anim.slidedown);
						slideDown.setDuration(500);
						final Animation slideUp = AnimationUtils.loadAnimation(mContext, R.anim.slideup);
						slideUp.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationEnd(Animation animation) {
								error.setVisibility(View.GONE);
							}

							public void onAnimationRepeat(Animation animation) {
							}

							public void onAnimationStart(Animation animation) {
							}
						});
						slideUp.setDuration(500);
						slideUp.setStartOffset(3000);
						slideDown.setAnimationListener(new Animation.AnimationListener() {
							public void onAnimationEnd(Animation animation) {
								error.startAnimation(slideUp);
							}

							public void onAnimationRepeat(Animation animation) {
							}

							public void onAnimationStart(Animation animation) {
							}
						});
						error.setVisibility(View.VISIBLE);
						error.startAnimation(slideDown);
					}
				}
			}
		}, toCalendar);
		toPickerFrag.show(fragmentManager, "DateDialogFragment");
	}

	/**
	 * Loads workouts in the date range, computes per-workout metrics, and builds the points, axis
	 * bounds and regression line for the selected metric; onPostExecute then replaces the graph
	 * view.
	 */
	private class graphTask extends AsyncTask<Void, Void, String> {
		private ArrayList<String[]> reps = null;
	
		protected void onPreExecute() {
			isLoading = true;
			// Cleared at the start of each run so an earlier empty result does not linger.
			emptyStrength = false;
		}

		protected String doInBackground(Void... view) {
			Cursor cursor;
			Calendar calendar = Calendar.getInstance();
			
			// Fresh lists for each run; changeLineTask and the click handler later read these same
			// fields.
			data = new ArrayList<>();
			completedSets = new ArrayList<>();
	
			open();
			checkDBForOpen();
			cursor = null;						
			// Dates are compared as "yyyy-MM-dd" strings, which sort in calendar order, so both
			// end days are included. Ordering by date and time adds the points from left to right.
			String query = "SELECT id, " +
				     "exercise, " +
				     "date, " +
				     "time, " +
				     "comment " +
				     "FROM workouts WHERE " +
				     "exercise_id=? AND " +
				     "date >= '"+dateFormat.format(fromCalendar.getTime())+"' AND " +
				     "date <= '"+dateFormat.format(toCalendar.getTime())+"'" +
					 "  ORDER BY " +
				     "date ASC, time ASC";
			if (!isCancelled()) {
				cursor = database.rawQuery(query, new String[]{String.valueOf(id)});
			}
	
			if (!isCancelled() && cursor.moveToFirst()) {
				dataLocs = new ArrayList<>();
				yValues = new ArrayList<>();
				xValues = new ArrayList<>();
				graphObject = new GraphObject();
				// Bounds start at opposite extremes so the first point replaces them.
				graphObject.setMaxXValue(Long.MIN_VALUE);
				graphObject.setMinXValue(Long.MAX_VALUE);
				graphObject.setTrueMaxXValue(Long.MIN_VALUE);
				graphObject.setTrueMinXValue(Long.MAX_VALUE);
				graphObject.setMaxYValue(Float.MIN_VALUE);
				graphObject.setMinYValue(Float.MAX_VALUE);
				graphObject.setShowRegression(appPrefs.getShowRegressionLine());
				if (!isCancelled()) {
					cursor.getString(0);
				}
				while(!isCancelled() && !cursor.isAfterLast()) {
					// Per-workout accumulators start at sentinel values. A sentinel still in place
					// after the sets loop means "no value" and becomes null below.
					float maxWeight = Float.MIN_VALUE;
					float minWeight = Float.MAX_VALUE;
					float avgWeight = 0;
					float oneRepMax = Float.MIN_VALUE;
					float maxReps = Float.MIN_VALUE;
					float minReps = Float.MAX_VALUE;
					float avgReps = 0;
					float totalReps = 0;
					float estimatedMax = 0;
					float totalWeight = 0;
					float tempOne = 0;
					float tempTwo = 0;
					int weightCount = 0;
					int repCount = 0;
					reps = new ArrayList<>();
					// Fetches every set of the current workout, keyed by the workout's id from
					// column 0.
					String query2 = "SELECT " +
							"id, " +
						    "rep, " +
						    "weight " +
						    "FROM reps WHERE " +
						    "date_id = ?" +
						    " ORDER BY " +
						    "id ASC";
					Cursor cursor2 = null;
					if (!isCancelled()) {
						cursor2 = database.rawQuery(query2, new String[]{String.valueOf(cursor.getString(0))});
					}
					if (!isCancelled()) {
						if (cursor2.moveToFirst()) {
							while (!isCancelled() && !cursor2.isAfterLast()) {
								// Column 1 is reps (tempOne) and column 2 is weight (tempTwo).
								// Each is read as a float for the maths and as text for the detail
								// panel.
								tempOne = cursor2.getFloat(1);
								if (isCancelled()) {
									break;
								}
								tempTwo = cursor2.getFloat(2);
								if (isCancelled()) {
									break;
								}
								String rep = cursor2.getString(1);
								if (isCancelled()) {
									break;
								}
								String weight = cursor2.getString(2);
								// Only sets with a positive weight feed the weight metrics and the
								// one-rep max, while every set feeds the rep metrics. Example:
								// sets 10x0 and 8x50 give weights max = min = avg = 50 and total
								// 400, and reps max 10, min 8, avg 9, total 18.
								if (tempTwo > 0 && tempTwo != Float.MIN_VALUE) {
									// Epley estimate; a single rep is already the one-rep max
									if (cursor2.getInt(1) == 1) {
										estimatedMax = tempTwo;
									} else {
										// Weight × (1 + reps / 30), rounded to two decimals.
										// Example: 8 reps at 50 gives 50 × 1.2667 = 63.33.
										estimatedMax = (float) (Math.round((tempTwo * (1 + tempOne / 30)) * 100) / 100.0);
									}
									if (estimatedMax > oneRepMax) {
										oneRepMax = estimatedMax;
									}
									if (tempTwo > maxWeight) {
										maxWeight = tempTwo;
									}
									if (tempTwo < minWeight) {
										minWeight = tempTwo;
									}
									avgWeight += tempTwo;
									weightCount++;
									// Total weight is the sum of reps × weight over the weighted
									// sets.
									totalWeight += tempOne * tempTwo;
								}
								if (tempOne > maxReps) {
									maxReps = tempOne;
								}
								if (tempOne < minReps) {
									minReps = tempOne;
								}
								avgReps += tempOne;
								repCount++;
								totalReps += tempOne;
								reps.add(new String[]{rep, weight});
								if (isCancelled()) {
									break;
								}
								cursor2.moveToNext();
							}
							// Averages are divided only when something was counted, so a workout
							// with no sets keeps 0 and becomes null below.
							if (weightCount > 0) {
								avgWeight = avgWeight/weightCount;
							}
							if (repCount > 0) {
								avgReps = avgReps/repCount;
							}
						}
					}
					if (cursor2 != null) {
						cursor2.close();
					}
					try {
						if (isCancelled()) {
							break;
						}
						// Date and time columns are joined to match datetimeFormat. A row that
						// fails to parse is caught below and adds no data row or point.
						String dateTime = cursor.getString(2)+" "+cursor.getString(3);
						calendar.setTime(datetimeFormat.parse(dateTime));
						String mW;
						String miW;
						String aW;
						String tW;
						String mR;
						String miR;
						String aR;
						String tR;
						String dpRM;
						if (maxWeight == Float.MIN_VALUE) {
							mW = null;
						} else {
							mW = Float.toString(maxWeight);
						}
						if (minWeight == Float.MAX_VALUE) {
							miW = null;
						} else {
							miW = Float.toString(minWeight);
						}
						// Averages and totals of zero or less are treated as missing.
						if (avgWeight <= 0) {
							aW = null;
						} else {
							aW = Float.toString(avgWeight);
						}
						if (totalWeight <= 0) {
							tW = null;
						} else {
							tW = Float.toString(totalWeight);
						}
						if (maxReps == Float.MIN_VALUE) {
							mR = null;
						} else {
							mR = Float.toString(maxReps);
						}
						if (minReps == Float.MAX_VALUE) {
							miR = null;
						} else {
							miR = Float.toString(minReps);
						}
						if (avgReps <= 0) {
							aR = null;
						} else {
							aR = Float.toString(avgReps);
						}
						if (totalReps <= 0) {
							tR = null;
						} else {
							tR = Float.toString(totalReps);
						}
						if (oneRepMax == Float.MIN_VALUE) {
							dpRM = null;
						} else {
							dpRM = Float.toString(oneRepMax);
						}
						// Element order must match graphTypeList, because loc + 1 is used to index
						// it here, in changeLineTask, and through dataLocs in the click handler.
						data.add(new String[]{dateTime, mW, miW, aW, tW, mR, miR, aR, tR, dpRM});
						// Added together with its data row so both lists share indices.
						completedSets.add(reps);
						float value;
						// Only a non-null selected metric becomes a plotted point.
						if (data.get(data.size() - 1)[loc + 1] != null) {
							value = Float.parseFloat(data.get(data.size() - 1)[loc + 1]);
						} else {
							value = Float.MIN_VALUE;
						}
						if (value != Float.MIN_VALUE) {
							dataLocs.add(data.size() - 1);
							yValues.add(value);
							xValues.add(calendar.getTimeInMillis());
							graphObject.addPoint();
							if (calendar.getTimeInMillis() > graphObject.getTrueMaxXValue()) {
								graphObject.setTrueMaxXValue(calendar.getTimeInMillis());
							}
							// The axis maximum is midnight after the latest point's day, and the
							// minimum is midnight of the earliest day, so the axis covers whole
							// days. The true min and max keep exact timestamps for the regression.
							// Example: points on day 1 at 10:00 and day 3 at 18:00 give an axis
							// from day 1 00:00 to day 4 00:00.
							if (calendar.getTimeInMillis() > graphObject.getMaxXValue()) {
								calendar.set(Calendar.HOUR_OF_DAY, 0);
								calendar.set(Calendar.MINUTE, 0);
								calendar.set(Calendar.SECOND, 0);
								calendar.set(Calendar.MILLISECOND, 0);
								calendar.add(Calendar.DATE, 1);
								graphObject.setMaxXValue(calendar.getTimeInMillis());
							}
							// Parsed again because the block above moved the calendar to the next
							// midnight.
							calendar.setTime(datetimeFormat.parse(dateTime));
							if (calendar.getTimeInMillis() < graphObject.getTrueMinXValue()) {
								graphObject.setTrueMinXValue(calendar.getTimeInMillis());
							}
							if (calendar.getTimeInMillis() < graphObject.getMinXValue()) {
								calendar.set(Calendar.HOUR_OF_DAY, 0);
								calendar.set(Calendar.MINUTE, 0);
								calendar.set(Calendar.SECOND, 0);
								calendar.set(Calendar.MILLISECOND, 0);
								graphObject.setMinXValue(calendar.getTimeInMillis());
							}
							if (value > graphObject.getMaxYValue()) {
								graphObject.setMaxYValue(value);
							}
							if (value < graphObject.getMinYValue()) {
								graphObject.setMinYValue(value);
							}
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					if (isCancelled()) {
						break;
					}
					cursor.moveToNext();
				}
				// Cleared here too: a cancelled earlier run, which finishes first on the serial
				// executor, may have set it after onPreExecute cleared it.
				emptyStrength = false;
				// Span in days, rounded. In the example above it is 3.
				dateDiff = Math.round((graphObject.getMaxXValue()-graphObject.getMinXValue())/(1000.0*60*60*24));
				// A prime span, or an odd span above 6, is widened by one day on the left so it
				// can split into equal intervals. Example: 7 becomes 8, and 15 becomes 16.
				if (isPrime(dateDiff)) {
					calendar.setTime(new Date(graphObject.getMinXValue()));
					calendar.add(Calendar.DATE, -1);
					graphObject.setMinXValue(calendar.getTimeInMillis());
					dateDiff++;
				} else {
					if (dateDiff%2 != 0 && dateDiff > 6) {
						calendar.setTime(new Date(graphObject.getMinXValue()));
						calendar.add(Calendar.DATE, -1);
						graphObject.setMinXValue(calendar.getTimeInMillis());
						dateDiff++;
					}
				}
				// Picks the largest label count from 6 down to 2 that divides the span evenly,
				// with spacing in days. Example: 30 gives 6 labels every 5 days, and 8 gives 4
				// labels every 2 days. A span of 1 matches none, so GraphObject keeps its own
				// defaults.
				if (dateDiff%6 == 0) {
					graphObject.setXSpacing((int) dateDiff/6);
					graphObject.setXLabelCount(6);
				} else if (dateDiff%5 == 0) {
					graphObject.setXSpacing((int) dateDiff/5);
					graphObject.setXLabelCount(5);
				} else if (dateDiff%4 == 0) {
					graphObject.setXSpacing((int) dateDiff/4);
					graphObject.setXLabelCount(4);
				} else if (dateDiff%3 == 0) {
					graphObject.setXSpacing((int) dateDiff/3);
					graphObject.setXLabelCount(3);
				} else if (dateDiff%2 == 0) {
					graphObject.setXSpacing((int) dateDiff/2);
					graphObject.setXLabelCount(2);
				}

				float sumX = 0;
				float sumY = 0;
				float sumXY = 0;
				float sumXX = 0;
				int size = 0;

				// least-squares regression with x measured in days since the first point
				for (int i = 0; i < yValues.size(); i++) {
					sumY += yValues.get(i);
					Log.d(TAG, Double.toString(((double) xValues.get(i) - graphObject.getTrueMinXValue()) / (1000.0 * 60 * 60 * 24)));
					sumX += ((double) xValues.get(i) - graphObject.getTrueMinXValue()) / (1000.0 * 60 * 60 * 24);
					sumXY += yValues.get(i) * (((double) xValues.get(i) - graphObject.getTrueMinXValue()) / (1000.0 * 60 * 60 * 24));
					sumXX += (((double) xValues.get(i) - graphObject.getTrueMinXValue()) / (1000.0 * 60 * 60 * 24)) * (((double) xValues.get(i) - graphObject.getTrueMinXValue()) / (1000.0 * 60 * 60 * 24));
					size++;
				}

				// slope = (nΣxy − ΣxΣy) / (nΣx² − (Σx)²) and intercept = (Σx²Σy − ΣxΣxy) / (nΣx² −
				// (Σx)²). Example: points (0, 100) and (2, 110) give Σx = 2, Σy = 210, Σxy = 220,
				// Σx² = 4, so slope = 20/4 = 5 and intercept = 400/4 = 100.
				float denominator = size * sumXX - (sumX * sumX);
				float slope = denominator == 0 ? 0 : (size * sumXY - (sumX * sumY)) / denominator;
				float intercept = denominator == 0 ? sumY / size : (sumXX * sumY - sumX * sumXY) / denominator;

				// The line is evaluated at the first and last exact timestamps. The left x is 0
				// days, so the left y equals the intercept.
				graphObject.setLeftRegressionYValue((float) ((graphObject.getTrueMinXValue() - graphObject.getTrueMinXValue()) / (1000.0 * 60 * 60 * 24)) * slope + intercept);
				graphObject.setRightRegressionYValue((float) ((graphObject.getTrueMaxXValue() - graphObject.getTrueMinXValue()) / (1000.0 * 60 * 60 * 24)) * slope + intercept);
				graphObject.setLeftRegressionXValue(graphObject.getTrueMinXValue());
				graphObject.setRightRegressionXValue(graphObject.getTrueMaxXValue());

				// An endpoint outside the points' y range is pulled in to where the line crosses
				// that bound, at (y − intercept) / slope days converted back to milliseconds from
				// the first point. Example: slope 5, intercept 100 and max y 108 move a right end
				// of 110 to 1.6 days.
				if (graphObject.getRightRegressionYValue() > graphObject.getMaxYValue()) {
					graphObject.setRightRegressionYValue(graphObject.getMaxYValue());
					graphObject.setRightRegressionXValue((long) ((graphObject.getMaxYValue() - intercept) / slope * (1000.0 * 60 * 60 * 24) + graphObject.getTrueMinXValue()));
				}
				if (graphObject.getRightRegressionYValue() < graphObject.getMinYValue()) {
					graphObject.setRightRegressionYValue(graphObject.getMinYValue());
					graphObject.setRightRegressionXValue((long) ((graphObject.getMinYValue() - intercept) / slope * (1000.0 * 60 * 60 * 24) + graphObject.getTrueMinXValue()));
				}
				if (graphObject.getLeftRegressionYValue() > graphObject.getMaxYValue()) {
					graphObject.setLeftRegressionYValue(graphObject.getMaxYValue());
					graphObject.setLeftRegressionXValue((long) ((graphObject.getMaxYValue() - intercept) / slope * (1000.0 * 60 * 60 * 24) + graphObject.getTrueMinXValue()));
				}
				if (graphObject.getLeftRegressionYValue() < graphObject.getMinYValue()) {
					graphObject.setLeftRegressionYValue(graphObject.getMinYValue());
					graphObject.setLeftRegressionXValue((long) ((graphObject.getMinYValue() - intercept) / slope * (1000.0 * 60 * 60 * 24) + graphObject.getTrueMinXValue()));

				}
			} else {
				// With no workouts only the flag changes, so graphObject and the point lists keep
				// whatever an earlier load left.
				emptyStrength = true;
			}
			if (cursor != null) {
				cursor.close();
			}
			// Closes the database after each run; the next run reopens it through open().
			close();
					
			return null;
		}

		/**
		 * Builds a new GraphView only when graphLayout has a measured size; otherwise nothing is
		 * redrawn, and isLoading is still cleared.
		 */
		@Override
		protected void onPostExecute(String noData) {		
			if (graphLayout != null && graphLayout.getWidth() > 0 && graphLayout.getHeight() > 0) {
				myView = new GraphView(mContext, new Listeners.GraphClickListener() {
					public void graphClickedNone() {
						details.removeAllViews();
						otherValue.setVisibility(View.GONE);
						label.setText("");
					}

					@SuppressLint("InflateParams")
					public void graphClicked(int i) {
						// Taps are ignored during a load. The point index i is mapped through
						// dataLocs to that workout's set list.
						if (!isLoading) {


							View view = LayoutInflater.from(mContext).inflate(R.layout.strengthhistorylistview, null);
							TextView date = view.findViewById(R.id.date);
							TextView time = view.findViewById(R.id.time);
							LinearLayout s = view.findViewById(R.id.strengthSetsLayout);
							LinearLayout cLayout = view.findViewById(R.id.notesLayout);
							cLayout.setVisibility(View.GONE);
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(new Date(xValues.get(i)));
							date.setText(dateHistoryFormat.format(calendar.getTime()));
							time.setText(DateFormat.getTimeFormat(mContext).format(calendar.getTime()));
							// One row per set, numbered from 1, showing reps and weight with the
							// unit.
							for (int q = 0; q < completedSets.get(dataLocs.get(i)).size(); q++) {
								LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								LinearLayout linLayout = (LinearLayout) inflater.inflate(R.layout.strengthsetshistorylistview, null);
								TextView sets = linLayout.findViewById(R.id.sets);
								final TextView reps = linLayout.findViewById(R.id.reps);
								final TextView weight = linLayout.findViewById(R.id.weight);
								TextView weightLabel = linLayout.findViewById(R.id.weightLabel);
								int n = q + 1;
								sets.setText("SET "+n+":");
								reps.setText(completedSets.get(dataLocs.get(i)).get(q)[0]);
								String w = completedSets.get(dataLocs.get(i)).get(q)[1];
								// A recorded weight of "0" is shown as "-".
								if (w.equalsIgnoreCase("0")) {
									w = "-";
								}
								weight.setText(w);
								if(isCancelled()){
									break;
								}
								weightLabel.setText(weightLabelString);
								s.addView(linLayout);
							}
							details.removeAllViews();
							details.addView(view);
							otherValue.setVisibility(View.VISIBLE);
							// The title comes from the spinner. Positions 0 to 3 and 8 are
							// weight-based (the weight metrics and 1RM), so only they show the
							// unit.
							title.setText(graphTypeList.get(graphType.getSelectedItemPosition()));
							value.setText(Float.toString(yValues.get(i)));
							if ((graphType.getSelectedItemPosition() >= 0 && graphType.getSelectedItemPosition() < 4) || graphType.getSelectedItemPosition() == 8) {
								label.setText(weightLabelString);
							} else {
								label.setText("");
							}
						}
					}
				}, new int[] {graphLayout.getWidth(),graphLayout.getHeight()}, yValues, xValues, graphObject, emptyStrength);
				myView.setFocusable(true);
				// The graph view handles its own touches and reports taps through the listener
				// above.
				myView.setOnTouchListener(myView);
				// Clears any earlier detail panel and swaps out the old graph view.
				details.removeAllViews();
				otherValue.setVisibility(View.GONE);
				label.setText("");
				graphLayout.removeAllViews();
				graphLayout.addView(myView);
			}
			isLoading = false;
			// A type picked during the load is applied now.
			if (graphType.getSelectedItemPosition() != loc) {
				loc = graphType.getSelectedItemPosition();
				changeLine = new changeLineTask();
				changeLine.execute();
			}
		}
	}

	/**
	 * Rebuilds the points for a new metric from the cached data, with no database access, while a
	 * non-cancelable progress dialog blocks interaction.
	 */
	private class changeLineTask extends AsyncTask<Void, Void, String> {
		ProgressDialog dialog;

		protected void onPreExecute() {      				                     
			dialog = new ProgressDialog(StrengthGraphFragment.this.getActivity(), R.style.GenericProgressIndicatorDialog);
			dialog.setCancelable(false);
			IndeterminateCircularProgressDrawable indeterminateCircularProgressDrawable = new IndeterminateCircularProgressDrawable(mContext);
			dialog.setIndeterminateDrawable(indeterminateCircularProgressDrawable);
			dialog.show();
			isLoading = true;
		}
		
		protected String doInBackground(Void... view) {
			Calendar calendar = Calendar.getInstance();
			if (!isCancelled()) {
				// Same per-row logic as graphTask, except that dataLocs stores the data row index
				// i directly.
				dataLocs = new ArrayList<>();
				yValues = new ArrayList<>();
				xValues = new ArrayList<>();
				graphObject = new GraphObject();
				graphObject.setMaxXValue(Long.MIN_VALUE);
				graphObject.setMinXValue(Long.MAX_VALUE);
				graphObject.setTrueMaxXValue(Long.MIN_VALUE);
				graphObject.setTrueMinXValue(Long.MAX_VALUE);
				graphObject.setMaxYValue(Float.MIN_VALUE);
				graphObject.setMinYValue(Float.MAX_VALUE);
				graphObject.setShowRegression(appPrefs.getShowRegressionLine());
				for(int i = 0; i < data.size(); i++) {
					if (isCancelled()) {
						break;
					}
					String date = data.get(i)[0];
					try {
						calendar.setTime(datetimeFormat.parse(date));
						float value;
						if (data.get(i)[loc+1] != null) {
							value = Float.parseFloat(data.get(i)[loc +1]);
						} else {
							value = Float.MIN_VALUE;
						}
						if (value != Float.MIN_VALUE) {
							dataLocs.add(i);
							yValues.add(value);
							xValues.add(calendar.getTimeInMillis());
							graphObject.addPoint();
							if (calendar.getTimeInMillis() > graphObject.getTrueMaxXValue()) {
								graphObject.setTrueMaxXValue(calendar.getTimeInMillis());
							}
							if (calendar.getTimeInMillis() > graphObject.getMaxXValue()) {
								calendar.set(Calendar.HOUR_OF_DAY, 0);
								calendar.set(Calendar.MINUTE, 0);
								calendar.set(Calendar.SECOND, 0);
								calendar.set(Calendar.MILLISECOND, 0);
								calendar.add(Calendar.DATE, 1);
								graphObject.setMaxXValue(calendar.getTimeInMillis());
							}
							calendar.setTime(datetimeFormat.parse(date));
							if (calendar.getTimeInMillis() < graphObject.getTrueMinXValue()) {
								graphObject.setTrueMinXValue(calendar.getTimeInMillis());
							}
							if (calendar.getTimeInMillis() < graphObject.getMinXValue()) {
								calendar.set(Calendar.HOUR_OF_DAY, 0);
								calendar.set(Calendar.MINUTE, 0);
								calendar.set(Calendar.SECOND, 0);
								calendar.set(Calendar.MILLISECOND, 0);
								graphObject.setMinXValue(calendar.getTimeInMillis());
							}
							if (value > graphObject.getMaxYValue()) {
								graphObject.setMaxYValue(value);
							}
							if (value < graphObject.getMinYValue()) {
								graphObject.setMinYValue(value);
							}
						}
					} catch(ParseException e) {
						e.printStackTrace();
					}
				}
				// Same axis padding, label spacing and regression as graphTask, so both paths give
				// identical axes for the same data.
				dateDiff = Math.round((graphObject.getMaxXValue()-graphObject.getMinXValue())/(1000.0*60*60*24));
				if (isPrime(dateDiff)) {
					calendar.setTime(new Date(graphObject.getMinXValue()));
					calendar.add(Calendar.DATE, -1);
					graphObject.setMinXValue(calendar.getTimeInMillis());					
					dateDiff++;							
				} else {
					if (dateDiff%2 != 0 && dateDiff > 6) {
						calendar.setTime(new Date(graphObject.getMinXValue()));
						calendar.add(Calendar.DATE, -1);
						graphObject.setMinXValue(calendar.getTimeInMillis());					
						dateDiff++;
					}
				}

				if (dateDiff%6 == 0) {
					graphObject.setXSpacing((int) dateDiff/6);
					graphObject.setXLabelCount(6);
				} else if (dateDiff%5 == 0) {
					graphObject.setXSpacing((int) dateDiff/5);
					graphObject.setXLabelCount(5);
				} else if (dateDiff%4 == 0) {
					graphObject.setXSpacing((int) dateDiff/4);
					graphObject.setXLabelCount(4);
				} else if (dateDiff%3 == 0) {
					graphObject.setXSpacing((int) dateDiff/3);
					graphObject.setXLabelCount(3);
				} else if (dateDiff%2 == 0) {
					graphObject.setXSpacing((int) dateDiff/2);
					graphObject.setXLabelCount(2);
				}

				float sumX = 0;
				float sumY = 0;
				float sumXY = 0;
				float sumXX = 0;
				int size = 0;

				// least-squares regression with x measured in days since the first point
				for (int i = 0; i < yValues.size(); i++) {
					sumY += yValues.get(i);
					Log.d(TAG, Double.toString(((double) xValues.get(i) - graphObject.getTrueMinXValue()) / (1000.0 * 60 * 60 * 24)));
					sumX += ((double) xValues.get(i) - graphObject.getTrueMinXValue()) / (1000.0 * 60 * 60 * 24);
					sumXY += yValues.get(i) * (((double) xValues.get(i) - graphObject.getTrueMinXValue()) / (1000.0 * 60 * 60 * 24));
					sumXX += (((double) xValues.get(i) - graphObject.getTrueMinXValue()) / (1000.0 * 60 * 60 * 24)) * (((double) xValues.get(i) - graphObject.getTrueMinXValue()) / (1000.0 * 60 * 60 * 24));
					size++;
				}

				float denominator = size * sumXX - (sumX * sumX);
				float slope = denominator == 0 ? 0 : (size * sumXY - (sumX * sumY)) / denominator;
				float intercept = denominator == 0 ? sumY / size : (sumXX * sumY - sumX * sumXY) / denominator;

				graphObject.setLeftRegressionYValue((float) ((graphObject.getTrueMinXValue() - graphObject.getTrueMinXValue()) / (1000.0 * 60 * 60 * 24)) * slope + intercept);
				graphObject.setRightRegressionYValue((float) ((graphObject.getTrueMaxXValue() - graphObject.getTrueMinXValue()) / (1000.0 * 60 * 60 * 24)) * slope + intercept);
				graphObject.setLeftRegressionXValue(graphObject.getTrueMinXValue());
				graphObject.setRightRegressionXValue(graphObject.getTrueMaxXValue());

				if (graphObject.getRightRegressionYValue() > graphObject.getMaxYValue()) {
					graphObject.setRightRegressionYValue(graphObject.getMaxYValue());
					graphObject.setRightRegressionXValue((long) ((graphObject.getMaxYValue() - intercept) / slope * (1000.0 * 60 * 60 * 24) + graphObject.getTrueMinXValue()));
				}
				if (graphObject.getRightRegressionYValue() < graphObject.getMinYValue()) {
					graphObject.setRightRegressionYValue(graphObject.getMinYValue());
					graphObject.setRightRegressionXValue((long) ((graphObject.getMinYValue() - intercept) / slope * (1000.0 * 60 * 60 * 24) + graphObject.getTrueMinXValue()));
				}
				if (graphObject.getLeftRegressionYValue() > graphObject.getMaxYValue()) {
					graphObject.setLeftRegressionYValue(graphObject.getMaxYValue());
					graphObject.setLeftRegressionXValue((long) ((graphObject.getMaxYValue() - intercept) / slope * (1000.0 * 60 * 60 * 24) + graphObject.getTrueMinXValue()));
				}
				if (graphObject.getLeftRegressionYValue() < graphObject.getMinYValue()) {
					graphObject.setLeftRegressionYValue(graphObject.getMinYValue());
					graphObject.setLeftRegressionXValue((long) ((graphObject.getMinYValue() - intercept) / slope * (1000.0 * 60 * 60 * 24) + graphObject.getTrueMinXValue()));

				}
			}
			return null;
		}
		
		protected void onPostExecute(String noData) {
			// The dialog is dismissed before anything else so it cannot outlive the task.
			if (dialog.isShowing()){ 
				dialog.dismiss();
			}
			// With data, the existing view receives the new point lists and bounds instead of
			// being recreated; if the view was never built, nothing is drawn.
			if (!emptyStrength) {
				details.removeAllViews();
				otherValue.setVisibility(View.GONE);
				label.setText("");
				if (myView != null) {
					myView.newValues(yValues, xValues);
					myView.setLimit(graphObject);
				}
			}
			isLoading = false;
		}		
	}

	/**
	 * cancel(true) only requests a stop; the old task checks isCancelled between steps and stops
	 * early, while the new task replaces the shared fields.
	 */
	public void updateData() {
		graph.cancel(true);
		graph = new graphTask();
		graph.execute();		
	}

	/**
	 * Creates a MediaStore image entry, writes the current graph into it as a quality-100 JPEG,
	 * then offers the image's uri to a share chooser. An IOException is only logged, and no
	 * chooser appears.
	 */
	private void saveImage() {
		if (myView == null) {
			return;
		}
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, "title");
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			Uri uri =  mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			OutputStream outstream;
			outstream = mContext.getContentResolver().openOutputStream(uri);
			Bitmap b = getBitmapFromView(myView);
			b.compress(Bitmap.CompressFormat.JPEG, 100, outstream);
			outstream.close();
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("image/*");
			intent.putExtra(android.content.Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(intent, "Share graph via..."));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Renders the view into a new ARGB_8888 bitmap of its current size. The view must already be
	 * laid out with a nonzero size, or createBitmap rejects it.
	 */
	private Bitmap getBitmapFromView(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);
		return bitmap;
	}
}
