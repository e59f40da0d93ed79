/*
 * Builds the exercise-analysis screen, which lets the user pick a non-weight exercise and a date
 * range and then plots one per-workout statistic over time with an optional least-squares trend
 * line. onCreateView sets up the date range and the graph-type lists, then starts ExerciseTask;
 * that task fills the exercise spinner and, depending on the first exercise's type, starts
 * StrengthGraphTask or CardioGraphTask. Those tasks query SQLite, fill the shared data, yValues,
 * xValues, dataLocs and graphObject fields, and build a fresh GraphView. Changing the graph type
 * runs a ChangeLine task instead, which rebuilds only the series from the rows already in data.
 * Every task sets isLoading and disables both spinners before it starts, and the graph tasks
 * re-enable them when they finish.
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
import android.util.Log;
import android.view.LayoutInflater;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

/**
 * All the tasks below share the fields of this fragment. Background work writes them and the
 * UI-thread callbacks read them afterward, so a ChangeLine task only gives correct results after
 * the matching full graph task has filled data.
 */
public class AnalysisExerciseFragment extends Fragment {
	
	private Context mContext;
	/**
	 * Static, so every instance shares it; onCreateView replaces it each time a view is created.
	 */
	protected static Preferences appPrefs;
	
	private LinearLayout error;
	private TextView errorText;
	
	private LinearLayout fromLayout, toLayout;
	private TextView from, to;
	private DatePickerFragmentDialog fromPickerFrag, toPickerFrag;
	private Calendar fromCalendar, toCalendar;
	private Spinner exercise, graphType;
	private ArrayAdapter<String> exerciseAdapter, graphTypeAdapter;
	private LinearLayout graphLayout;
	private LinearLayout details, otherValue;
	private TextView title, value, label;
	
	/**
	 * Parses the stored date and time joined with a space, so a stored time must be hour:minute
	 * for the parse to succeed.
	 */
	private SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
	/**
	 * Used only for the date heading of the detail row shown when a point is tapped.
	 */
	private SimpleDateFormat dateHistoryFormat = new SimpleDateFormat("EEEE, MMM dd yyyy", Locale.getDefault());
	
	/**
	 * One String[] per workout in the range, or null where there is no value. Strength rows are
	 * {date time, max weight, min weight, avg weight, total volume, max reps, min reps, avg reps,
	 * total reps, one-rep max}. Cardio rows are {date time, hours, minutes, seconds, duration in
	 * minutes, distance, heart, calories, speed}.
	 */
	private ArrayList<String[]> data;
	/**
	 * Filled only for strength, one entry per workout in query order. Each entry is that workout's
	 * sets as {rep text, weight text}, in set-id order.
	 */
	private ArrayList<ArrayList<String[]>> completedSets;
	/**
	 * Maps each plotted point to its row in data. Rows whose selected column is null are not
	 * plotted, so a point index and a row index can differ: if row 1 lacks a value, dataLocs is
	 * [0, 2], and tapping point 1 shows row 2.
	 */
	private ArrayList<Integer> dataLocs;
	private GraphView myView;
	private GraphObject graphObject;
	
	/**
	 * Parallel to xValues and dataLocs; index i in each list describes the same point.
	 */
	private ArrayList<Float> yValues;
	/**
	 * Epoch milliseconds of each plotted workout's date and time.
	 */
	private ArrayList<Long> xValues;
	
	/**
	 * Both graph tasks start as instances that are never run, so the first load has an object to
	 * cancel before it makes a new one.
	 */
	private StrengthGraphTask strengthGraphTask = new StrengthGraphTask();
	private CardioGraphTask cardioGraphTask = new CardioGraphTask();
	/**
	 * Stays null until the first graph-type change; the selection listeners check for null before
	 * they cancel.
	 */
	private ChangeLineStrengthTask changeLineStrengthTask;
	private ChangeLineCardioTask changeLineCardioTask;
	
	/**
	 * exerciseList, exerciseListid and exerciseType are parallel and indexed by exercise spinner
	 * position. The graph type lists are indexed by graph type spinner position.
	 */
	private ArrayList<String> exerciseList, exerciseListid, exerciseType, graphTypeStrengthList, graphTypeCardioList;
	private String exerciseid, labelString, weightLabelString, cardioLabel;
	/**
	 * Set by ExerciseTask when the query returns no exercises; the date pickers then show a hint
	 * instead of opening.
	 */
	private boolean noExercises = false;
	/**
	 * emptyStrength and emptyCardio are set when the date range holds no workouts. They decide
	 * whether the ChangeLine tasks push new values and are passed to GraphView.
	 */
	private boolean emptyStrength = false;
	private boolean emptyCardio = false;
	/**
	 * True from a task's onPreExecute until a graph task's onPostExecute. While it is true,
	 * graph-type changes and point taps are ignored.
	 */
	private boolean isLoading = false;
	/**
	 * Formats the range bounds as yyyy-MM-dd strings that the queries compare with the stored date
	 * column.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	private MySQLiteHelper dbHelper;
	private SQLiteDatabase database;
	
	/**
	 * Days between the padded x bounds. It is written by whichever graph task ran last and only
	 * steers the choice of label spacing.
	 */
	private long dateDiff;
	/**
	 * Selected graph-type positions. They survive exercise changes and map to data columns: a
	 * strength position plus 1, a cardio position plus 4.
	 */
	private int strengthLoc, cardioLoc;
	
	private String TAG = "com.melsavik.workoutlog.AnalysisEerciseFragment";
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		mContext = getActivity();
		appPrefs = new Preferences(mContext);
		// The helper is created once per view; each task opens the database and closes it again.
		dbHelper = new MySQLiteHelper(mContext);
		
		((AnalysisActivity)getActivity()).setAnalysisExerciseFragmentDestroyed(false);
		
		// Standard units label weights LB, and distance MI with speed in mph; otherwise KG, KM and
		// kph are used.
		if(appPrefs.isStandard()) {
			weightLabelString = "LB";
		} else {
			weightLabelString = "KG";
		}
		
		if(appPrefs.isStandard()) {
			labelString = "mph";
			cardioLabel = "MI";
		} else {
			labelString = "kph";
			cardioLabel = "KM";
		}
		
		View rootView = inflater.inflate(R.layout.analysisexercisefragment, container, false);
		
		error = (LinearLayout) rootView.findViewById(R.id.error);
		errorText = (TextView) rootView.findViewById(R.id.errorText);
		
		fromLayout = (LinearLayout) rootView.findViewById(R.id.fromLayout);
		from = (TextView) rootView.findViewById(R.id.from);
		to = (TextView) rootView.findViewById(R.id.to);
		toLayout = (LinearLayout) rootView.findViewById(R.id.toLayout);
		
		exercise = (Spinner) rootView.findViewById(R.id.exercise);
		
		graphLayout = (LinearLayout) rootView.findViewById(R.id.graph1);
		graphType = (Spinner) rootView.findViewById(R.id.graphType);
		details = (LinearLayout) rootView.findViewById(R.id.details);
		otherValue = (LinearLayout) rootView.findViewById(R.id.otherValue);
		title = (TextView) rootView.findViewById(R.id.title);
		value = (TextView) rootView.findViewById(R.id.value);
		label = (TextView) rootView.findViewById(R.id.label);
		
		// Default text. The picker callbacks set the same text again before showing the error,
		// because the listeners may have replaced it with the no-data hint.
		errorText.setText("Start date must be before end date");
		
		// Both ends start today at midnight. Seconds and milliseconds are left as getInstance set
		// them, but queries only use the formatted date.
		fromCalendar = Calendar.getInstance();
		toCalendar = Calendar.getInstance();
		fromCalendar.set(Calendar.HOUR_OF_DAY, 0);
		fromCalendar.set(Calendar.MINUTE, 0);
		toCalendar.set(Calendar.HOUR_OF_DAY, 0);
		toCalendar.set(Calendar.MINUTE, 0);
		// A default range of 30 turns a to-date of the 31st into a from-date of the 1st of the
		// same month, so with inclusive bounds the range covers 31 calendar days.
		fromCalendar.add(Calendar.DAY_OF_MONTH, -appPrefs.getDefaultGraphRange());
		
		// The labels use the device's short date format. The picker callbacks compare against this
		// same format to detect a real change.
		from.setText(android.text.format.DateFormat.getDateFormat(mContext).format(fromCalendar.getTime()));
		to.setText(android.text.format.DateFormat.getDateFormat(mContext).format(toCalendar.getTime()));
		
		fromLayout.setOnClickListener(mFromClickListener);
		toLayout.setOnClickListener(mToClickListener);
		
		// Show hint toasts on long press
		fromLayout.setOnLongClickListener(new View.OnLongClickListener() {
		    public boolean onLongClick(View v) {
		        Toast.makeText(mContext, "Change start date", Toast.LENGTH_SHORT).show();    
		        return true;
		    }
		});
		toLayout.setOnLongClickListener(new View.OnLongClickListener() {
		    public boolean onLongClick(View v) {
		        Toast.makeText(mContext, "Change end date", Toast.LENGTH_SHORT).show();    
		        return true;
		    }
		});
		
		// The order matters: position p reads strength data column p + 1, so Max weight (0) reads
		// column 1 and 1RM Epley (8) reads column 9.
		graphTypeStrengthList = new ArrayList<String>();
		graphTypeStrengthList.add("Max weight");
		graphTypeStrengthList.add("Min weight");
		graphTypeStrengthList.add("Avg weight");
		graphTypeStrengthList.add("Total weight");
		
		graphTypeStrengthList.add("Max reps");
		graphTypeStrengthList.add("Min reps");
		graphTypeStrengthList.add("Avg reps");
		graphTypeStrengthList.add("Total reps");
		
		graphTypeStrengthList.add("1RM Epley");
		
		// A stored default position. It must be within the strength list, or the data column
		// lookup will go past the end of the row.
		strengthLoc = appPrefs.getDefaultStrengthGraph();
		
		// Position p reads cardio data column p + 4, so Duration (0) reads column 4 and Speed (4)
		// reads column 8.
		graphTypeCardioList = new ArrayList<String>();
		graphTypeCardioList.add("Duration");
		graphTypeCardioList.add("Distance");
		graphTypeCardioList.add("Heart");
		graphTypeCardioList.add("Calories");
		graphTypeCardioList.add("Speed");
		
		cardioLoc = appPrefs.getDefaultCardioGraph();
		
		// Everything else starts from this task, because the graph tasks need exerciseid, which
		// only this task sets.
		new ExerciseTask().execute();
		
		return rootView;
    }
	
	/**
	 * Always returns a writable handle from the helper and stores it for the tasks to query
	 * through.
	 */
	private void open() throws SQLException {
	    database = dbHelper.getWritableDatabase();
	}
	 
	/**
	 * Reopens only when there is no handle or the stored one has been closed.
	 */
	private void checkDBForOpen() {
	    if(database!=null) {
	    	if(!database.isOpen()) {
	    		open();
	    	}
	    } else {
	    	open();
	    }
	}
	 
	/**
	 * Closes the helper, which closes the handle that open() stored. That is why each task reopens
	 * before it queries.
	 */
	private void close() {
	    dbHelper.close();
	}
	
	/**
	 * Returns false for every n up to 3. For larger n it tests divisors from 2 while the divisor
	 * is at most the square root of n. The graph tasks use it only to pick a day count that divides
	 * into even label steps.
	 */
	public boolean isPrime(long n) {
	    if (n <= 3) {
	        return false;
	    }
	    for (long i = 2; i <= Math.sqrt(n); i++) {
	        if (( n % i) == 0) {
	            return false;
	        }
	    }

	    return true;
	}
	
	/**
	 * Loads every exercise whose type is not 'weight', sorted by name, and then starts the graph
	 * for the first one.
	 */
	private class ExerciseTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			
			// Disables both spinners so the user cannot change the selection while the lists are
			// being replaced.
			isLoading = true;
			
			noExercises = false;
			
			exercise.setEnabled(false);
			graphType.setEnabled(false);
			
			// The lists are replaced rather than cleared, so each run starts with three empty
			// parallel lists that the background loop fills in step.
			exerciseList = new ArrayList<String>();
			exerciseListid = new ArrayList<String>();
			exerciseType = new ArrayList<String>();
		}
		
		@Override
		protected String doInBackground(Void... params) {
			
			// open() always assigns a handle, so the check that follows only matters when the
			// handle is already closed.
			open();
			checkDBForOpen();
			
			Cursor cursor = null;
			
			if(!isCancelled()) {
				cursor = database.rawQuery("SELECT id, exercise, type FROM exercises WHERE type !='weight' ORDER BY exercise ASC", null);
			}
			
			// A cancelled task and an empty result both count as no exercises.
			if(!isCancelled() && cursor.moveToFirst()) {
				while (!isCancelled() && !cursor.isAfterLast()) {
					// All three lists get one entry per row, in the same order, which keeps
					// spinner positions aligned with ids and types.
					exerciseListid.add(cursor.getString(0));
					exerciseList.add(cursor.getString(1));
					exerciseType.add(cursor.getString(2));
					
					if(isCancelled()) break;
					cursor.moveToNext();
				}
		    } else {
		    	noExercises = true;
		    }
			
			if(cursor != null) cursor.close();
			
			// Closes before returning, so the graph task that follows must open the database
			// again.
			close();
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String resultStr) {
			
			// With no exercises nothing is bound. The spinners stay disabled from onPreExecute,
			// and no graph is started.
			if(!noExercises) {
				// The first exercise is selected by default, so its id is set before any graph
				// task reads it.
				exerciseid = exerciseListid.get(0);
				exerciseAdapter = new ArrayAdapter<String> (getActivity(), R.layout.spinner, exerciseList);
				exerciseAdapter.setDropDownViewResource(R.layout.spinneritems);
				exercise.setAdapter(exerciseAdapter);
				exercise.setSelection(0);
				exercise.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						exerciseid = exerciseListid.get(position);
						
						// Only a type equal to "strength", ignoring case, gets the strength graph;
						// every other type gets the cardio graph.
						if(exerciseType.get(position).equalsIgnoreCase("strength")) {
							loadStrengthGraph();
						} else {
							loadCardioGraph();
						}
					}
					
					@Override
					public void onNothingSelected(AdapterView<?> parent) {}
				});
				
				// Starts the first graph directly, for the exercise at position 0.
				if(exerciseType.get(0).equalsIgnoreCase("strength")) {
					loadStrengthGraph();
				} else {
					loadCardioGraph();
				}
			}
		}
	}
	
	/**
	 * Opens a date picker seeded with the current start date. A new date redraws the graph only if
	 * it changes the shown date and does not fall after the end date.
	 */
	public void showFromDialog(){
		FragmentManager fragmentManager = getFragmentManager();
		fromPickerFrag = DatePickerFragmentDialog.newInstance(new Listeners.DateDialogFragmentListener(){
	        @Override
	        public void updateChangedDate(int year, int month, int day){
	        	// Sets only year, month and day, so the midnight time set in onCreateView is kept.
	        	fromCalendar.set(year, month, day);
	        	
	        	String fromText = android.text.format.DateFormat.getDateFormat(mContext).format(fromCalendar.getTime());
	        	// Picking the date that is already shown is ignored, so no reload or error
	        	// happens.
	        	if(!fromText.equals(from.getText().toString())) {
	        		from.setText(fromText);
	        		// The range is rejected only when the start is strictly later than the end;
	        		// equal dates pass and show a single day.
	        		if (!fromCalendar.before(toCalendar) && !fromCalendar.equals(toCalendar)) {
	        			errorText.setText("Start date must be before end date");
	        			showError();
	        		} else {
	        			// The type of the currently selected exercise decides which graph to
	        			// reload.
	        			if(exerciseType.get((int)exercise.getSelectedItemPosition()).equalsIgnoreCase("strength")) {
		        			loadStrengthGraph();
		        		} else {
		        			loadCardioGraph();
		        		}
					}
	        	}
	        }
	    }, fromCalendar);
		fromPickerFrag.show(fragmentManager, "DateDialogFragment");
	}
	
	/**
	 * Mirrors showFromDialog for the end date, with the same same-date skip and the same order
	 * check.
	 */
	public void showToDialog(){
		FragmentManager fragmentManager = getFragmentManager();
		toPickerFrag = DatePickerFragmentDialog.newInstance(new Listeners.DateDialogFragmentListener(){
	        @Override
	        public void updateChangedDate(int year, int month, int day){  
	        	// Only the date fields change, so the time of day stays as it was.
	        	toCalendar.set(year, month, day);
	        	
	        	String toText = android.text.format.DateFormat.getDateFormat(mContext).format(toCalendar.getTime());
	        	if(!toText.equals(to.getText().toString())) {
	        		to.setText(toText);
	        		if (!fromCalendar.before(toCalendar) && !fromCalendar.equals(toCalendar)) {
	        			errorText.setText("Start date must be before end date");
	        			showError();
	        		} else {
	        			if(exerciseType.get((int)exercise.getSelectedItemPosition()).equalsIgnoreCase("strength")) {
		        			loadStrengthGraph();
		        		} else {
		        			loadCardioGraph();
		        		}
					}
	        	}
	        }
	    }, toCalendar);
		toPickerFrag.show(fragmentManager, "DateDialogFragment");
	}
	
	/**
	 * Swaps the graph-type spinner to the strength list, restores the last strength position and
	 * then reloads the strength data. A running strength load is cancelled first.
	 */
	public void loadStrengthGraph(){
		
		graphTypeAdapter = new ArrayAdapter<String> (getActivity(), R.layout.spinner, graphTypeStrengthList);
		graphTypeAdapter.setDropDownViewResource(R.layout.spinneritems);
		graphType.setAdapter(graphTypeAdapter);
		// Restoring the stored position makes the selection callback that follows report
		// strengthLoc, and the check below then ignores it.
		graphType.setSelection(strengthLoc);
		graphType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Selecting the position already in use does nothing, which stops the adapter swap
				// from starting a redraw.
				if(position != strengthLoc) {
					// Changes made while a load runs are dropped, and strengthLoc then keeps its
					// previous value.
					if(!isLoading) {
						
						strengthLoc = position;
						// Only one redraw runs at a time; a newer selection cancels the older one.
						if(changeLineStrengthTask != null) changeLineStrengthTask.cancel(true);
						changeLineStrengthTask = new ChangeLineStrengthTask();
						changeLineStrengthTask.execute();
					}
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		// Cancelling the old task keeps its results from overwriting the new exercise's data while
		// both run.
		strengthGraphTask.cancel(true);
		strengthGraphTask = new StrengthGraphTask();
    	strengthGraphTask.execute();
	}
	
	/**
	 * The cardio counterpart of loadStrengthGraph, using cardioLoc and the cardio type list.
	 */
	public void loadCardioGraph(){
		
		graphTypeAdapter = new ArrayAdapter<String> (getActivity(), R.layout.spinner, graphTypeCardioList);
		graphTypeAdapter.setDropDownViewResource(R.layout.spinneritems);
		graphType.setAdapter(graphTypeAdapter);
		graphType.setSelection(cardioLoc);
		graphType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(position != cardioLoc) {
					if(!isLoading) {
						
						cardioLoc = position;
						if(changeLineCardioTask != null) changeLineCardioTask.cancel(true);
						changeLineCardioTask = new ChangeLineCardioTask();
						changeLineCardioTask.execute();
					}
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		cardioGraphTask.cancel(true);
		cardioGraphTask = new CardioGraphTask();
    	cardioGraphTask.execute();
	}
	
	/**
	 * Redraws the cardio graph for a new graph type without querying again. It rebuilds the point
	 * lists, the x and y bounds, the label spacing and the trend line from the rows already in
	 * data.
	 */
	private class ChangeLineCardioTask extends AsyncTask<Void, Void, String> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			
			// The dialog is not cancelable, so the user cannot dismiss it; it stays until
			// onPostExecute closes it.
			dialog = new ProgressDialog(getActivity(), R.style.GenericProgressIndicatorDialog);
			dialog.setCancelable(false);
			dialog.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mContext));
			dialog.show();
			
            isLoading = true;
            exercise.setEnabled(false);
			graphType.setEnabled(false);
		}
		
		@Override
		protected String doInBackground(Void... params) {

			Calendar workoutCal = Calendar.getInstance();
			
			// Everything is rebuilt from new objects, so a cancelled run leaves new empty lists
			// rather than a mix of old and new points.
			if(!isCancelled()) {
				dataLocs = new ArrayList<Integer>();
				yValues = new ArrayList<Float>();
				xValues = new ArrayList<Long>();
				graphObject = new GraphObject();
				// The x bounds start at opposite extremes, so the first point sets both. The y
				// maximum starts at Float.MIN_VALUE, the smallest positive float, which any
				// positive value exceeds.
				graphObject.setMaxXValue(Long.MIN_VALUE);
				graphObject.setMinXValue(Long.MAX_VALUE);
				graphObject.setTrueMaxXValue(Long.MIN_VALUE);
				graphObject.setTrueMinXValue(Long.MAX_VALUE);
				graphObject.setMaxYValue(Float.MIN_VALUE);
				graphObject.setMinYValue(Float.MAX_VALUE);
				
				graphObject.setShowRegression(appPrefs.getShowRegressionLine());
				
				// Walks every row of data, including rows that end up unplotted, so dataLocs can
				// record row indexes.
				for(int i = 0; i < data.size(); i++) {
					if(isCancelled()) break;
					
					try {
						String dateStr = data.get(i)[0];
						workoutCal.setTime(datetimeFormat.parse(dateStr));
						
						float yValue;
						// A null column means the workout has no value for this statistic.
						// Float.MIN_VALUE is the "no value" sentinel, and such rows are skipped.
						if(data.get(i)[cardioLoc+4] != null) {
							yValue = Float.parseFloat(data.get(i)[cardioLoc+4]);
						} else {
							yValue = Float.MIN_VALUE;
						}
						
						if(yValue != Float.MIN_VALUE) {
							dataLocs.add(i);
							yValues.add(yValue);
							xValues.add(workoutCal.getTimeInMillis());
						
							graphObject.addPoint();
							
							// The true bounds keep the exact workout times and are used by the
							// trend line. The plain bounds are padded to whole days for the axis.
							if(workoutCal.getTimeInMillis() > graphObject.getTrueMaxXValue()) graphObject.setTrueMaxXValue(workoutCal.getTimeInMillis());
							// The axis end is the midnight after the latest workout. A workout at
							// 18:30 on the 7th gives an axis end of midnight on the 8th.
							if(workoutCal.getTimeInMillis() > graphObject.getMaxXValue()) {
								workoutCal.set(Calendar.HOUR_OF_DAY, 0);
								workoutCal.set(Calendar.MINUTE, 0);
								workoutCal.set(Calendar.SECOND, 0);
								workoutCal.set(Calendar.MILLISECOND, 0);
								workoutCal.add(Calendar.DAY_OF_MONTH, 1); 
								graphObject.setMaxXValue(workoutCal.getTimeInMillis());
							}
							
							// Parsed again because the block above may have moved workoutCal to
							// the next midnight.
							workoutCal.setTime(datetimeFormat.parse(dateStr));
							
							if(workoutCal.getTimeInMillis() < graphObject.getTrueMinXValue()) graphObject.setTrueMinXValue(workoutCal.getTimeInMillis());
							// The axis start is the midnight that begins the earliest workout's
							// day.
							if(workoutCal.getTimeInMillis() < graphObject.getMinXValue()) {
								workoutCal.set(Calendar.HOUR_OF_DAY, 0);
								workoutCal.set(Calendar.MINUTE, 0);
								workoutCal.set(Calendar.SECOND, 0);
								workoutCal.set(Calendar.MILLISECOND, 0);
								graphObject.setMinXValue(workoutCal.getTimeInMillis());
							}
							
							if(yValue > graphObject.getMaxYValue()) graphObject.setMaxYValue(yValue);
							if(yValue < graphObject.getMinYValue()) graphObject.setMinYValue(yValue);
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					if(isCancelled()) break;
				}
				
				// Rounds the padded span to whole days, so a day that is an hour short or long
				// still counts as one. A start at midnight on the 1st and an end at midnight on
				// the 8th give 7.
				dateDiff = Math.round((graphObject.getMaxXValue() - graphObject.getMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0));
				
				// Some day counts are widened by one day at the start. With 7, isPrime returns
				// true, so the axis starts a day earlier and the count becomes 8.
				if(isPrime(dateDiff) || (dateDiff % 2 != 0 && dateDiff > 6)){
					workoutCal.setTime(new Date(graphObject.getMinXValue()));
					workoutCal.add(Calendar.DATE, -1);
					graphObject.setMinXValue(workoutCal.getTimeInMillis());
					dateDiff += 1;
				}
				
				// Picks the largest of 6, 5, 4, 3 and 2 that divides the day count evenly. With 8,
				// 4 labels fall 2 days apart. A single-day span of 1 matches none of them, so
				// GraphObject's own spacing and label count stand.
				if(dateDiff % 6 == 0){
					graphObject.setXSpacing((int)dateDiff/6);
					graphObject.setXLabelCount(6);
				} else if(dateDiff % 5 == 0){
					graphObject.setXSpacing((int)dateDiff/5);
					graphObject.setXLabelCount(5);
				} else if(dateDiff % 4 == 0){
					graphObject.setXSpacing((int)dateDiff/4);
					graphObject.setXLabelCount(4);
				} else if(dateDiff % 3 == 0){
					graphObject.setXSpacing((int)dateDiff/3);
					graphObject.setXLabelCount(3);
				} else if(dateDiff % 2 == 0){
					graphObject.setXSpacing((int)dateDiff/2);
					graphObject.setXLabelCount(2);
				}
				
				// Accumulates the least-squares sums with x measured in days since the earliest
				// exact workout time. Keeping x small keeps the float sums from losing precision
				// on epoch milliseconds.
				float sumX = 0;
				float sumY = 0;
				float sumXY = 0;
				float sumXsquared = 0;
				int intSum = 0;
				
				for(int i = 0; i < yValues.size(); i++){
					sumY += yValues.get(i);
					Log.d(TAG, Double.toString(((xValues.get(i) - graphObject.getTrueMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0))));
					sumX += ((xValues.get(i) - graphObject.getTrueMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0));
					sumXY += yValues.get(i) * ((xValues.get(i) - graphObject.getTrueMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0));
					sumXsquared += ((xValues.get(i) - graphObject.getTrueMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0)) * ((xValues.get(i) - graphObject.getTrueMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0));
					intSum++;
				}
				
				// Fits the line y = m·x + b. For points (0, 100) and (2, 110): a = 2·4 − 2² = 4, m
				// = (2·220 − 2·210) / 4 = 5 and b = (4·210 − 2·220) / 4 = 100. With one point, or
				// all points at the same instant, a is 0 and the float division gives NaN or
				// infinity.
				float a = (intSum * sumXsquared - sumX * sumX);
				float m = (intSum * sumXY - sumX * sumY) / a;
				float b = (sumXsquared * sumY - sumX * sumXY) / a;
				
				// The left end sits at x = 0, so its y is b. The right end uses the span from the
				// first to the last workout in days; in the example that gives 2·5 + 100 = 110.
				graphObject.setLeftRegressionYValue((float)((graphObject.getTrueMinXValue() - graphObject.getTrueMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0)) * m + b);
				graphObject.setRightRegressionYValue((float)((graphObject.getTrueMaxXValue() - graphObject.getTrueMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0)) * m + b);
				
				graphObject.setLeftRegressionXValue(graphObject.getTrueMinXValue());
				graphObject.setRightRegressionXValue(graphObject.getTrueMaxXValue());
				
				// When an end of the line falls outside the plotted y range, that y is clamped to
				// the limit, and x is solved from x = (y − b) / m and converted back to epoch
				// milliseconds. The line then stops where it leaves the range.
				if(graphObject.getRightRegressionYValue() > graphObject.getMaxYValue()) {
					graphObject.setRightRegressionYValue(graphObject.getMaxYValue());
					graphObject.setRightRegressionXValue((long)(((graphObject.getMaxYValue() - b) / m) * (24.0 * 60.0 * 60.0 * 1000.0) + graphObject.getTrueMinXValue()));
				}
				
				if(graphObject.getRightRegressionYValue() < graphObject.getMinYValue()) {
					graphObject.setRightRegressionYValue(graphObject.getMinYValue());
					graphObject.setRightRegressionXValue((long)(((graphObject.getMinYValue() - b) / m) * (24.0 * 60.0 * 60.0 * 1000.0) + graphObject.getTrueMinXValue()));
				}
				
				if(graphObject.getLeftRegressionYValue() > graphObject.getMaxYValue()) {
					graphObject.setLeftRegressionYValue(graphObject.getMaxYValue());
					graphObject.setLeftRegressionXValue((long)(((graphObject.getMaxYValue() - b) / m) * (24.0 * 60.0 * 60.0 * 1000.0) + graphObject.getTrueMinXValue()));
				}
				
				if(graphObject.getLeftRegressionYValue() < graphObject.getMinYValue()) {
					graphObject.setLeftRegressionYValue(graphObject.getMinYValue());
					graphObject.setLeftRegressionXValue((long)(((graphObject.getMinYValue() - b) / m) * (24.0 * 60.0 * 60.0 * 1000.0) + graphObject.getTrueMinXValue()));
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String resultStr) {
			// Checks the dialog before dismissing it, so a dialog that is missing or already
			// closed is passed over.
			if(dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			
			// When the range had no workouts, the existing graph view is left unchanged. Otherwise
			// any open point details are cleared, because their position may no longer match the
			// new series.
			if(!emptyCardio) {
				details.removeAllViews();
				otherValue.setVisibility(View.GONE);
				label.setText("");
				
				// Hands the rebuilt lists and bounds to the graph view that the last full cardio
				// load created.
				myView.newValues(yValues, xValues);
				myView.setLimit(graphObject);
			}
			
			isLoading = false;
			
			// Unlike the full graph tasks, this task re-enables the spinners even when it has
			// pushed nothing.
			exercise.setEnabled(true);
			graphType.setEnabled(true);
		}
	}
	
	/**
	 * The strength counterpart of ChangeLineCardioTask. It reads column strengthLoc + 1 from the
	 * stored rows and repeats the same bounds, spacing and trend-line steps.
	 */
	private class ChangeLineStrengthTask extends AsyncTask<Void, Void, String> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			
			dialog = new ProgressDialog(getActivity(), R.style.GenericProgressIndicatorDialog);
			dialog.setCancelable(false);
			dialog.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mContext));
			dialog.show();
			
            isLoading = true;
            exercise.setEnabled(false);
			graphType.setEnabled(false);
		}
		
		@Override
		protected String doInBackground(Void... params) {

			Calendar workoutCal = Calendar.getInstance();
			
			if(!isCancelled()) {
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
				
				for(int i = 0; i < data.size(); i++) {
					if(isCancelled()) break;
					
					try {
						String dateStr = data.get(i)[0];
						workoutCal.setTime(datetimeFormat.parse(dateStr));
						
						float yValue;
						// Position 0 (Max weight) reads column 1, and position 8 (1RM Epley) reads
						// column 9.
						if(data.get(i)[strengthLoc+1] != null) {
							yValue = Float.parseFloat(data.get(i)[strengthLoc+1]);
						} else {
							yValue = Float.MIN_VALUE;
						}
						
						if(yValue != Float.MIN_VALUE) {
							dataLocs.add(i);
							yValues.add(yValue);
							xValues.add(workoutCal.getTimeInMillis());
						
							graphObject.addPoint();
							
							if(workoutCal.getTimeInMillis() > graphObject.getTrueMaxXValue()) graphObject.setTrueMaxXValue(workoutCal.getTimeInMillis());
							if(workoutCal.getTimeInMillis() > graphObject.getMaxXValue()) {
								workoutCal.set(Calendar.HOUR_OF_DAY, 0);
								workoutCal.set(Calendar.MINUTE, 0);
								workoutCal.set(Calendar.SECOND, 0);
								workoutCal.set(Calendar.MILLISECOND, 0);
								workoutCal.add(Calendar.DAY_OF_MONTH, 1); 
								graphObject.setMaxXValue(workoutCal.getTimeInMillis());
							}
							
							workoutCal.setTime(datetimeFormat.parse(dateStr));
							
							if(workoutCal.getTimeInMillis() < graphObject.getTrueMinXValue()) graphObject.setTrueMinXValue(workoutCal.getTimeInMillis());
							if(workoutCal.getTimeInMillis() < graphObject.getMinXValue()) {
								workoutCal.set(Calendar.HOUR_OF_DAY, 0);
								workoutCal.set(Calendar.MINUTE, 0);
								workoutCal.set(Calendar.SECOND, 0);
								workoutCal.set(Calendar.MILLISECOND, 0);
								graphObject.setMinXValue(workoutCal.getTimeInMillis());
							}
							
							if(yValue > graphObject.getMaxYValue()) graphObject.setMaxYValue(yValue);
							if(yValue < graphObject.getMinYValue()) graphObject.setMinYValue(yValue);
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					if(isCancelled()) break;
				}
				
				dateDiff = Math.round((graphObject.getMaxXValue() - graphObject.getMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0));
				
				if(isPrime(dateDiff) || (dateDiff % 2 != 0 && dateDiff > 6)){
					workoutCal.setTime(new Date(graphObject.getMinXValue()));
					workoutCal.add(Calendar.DATE, -1);
					graphObject.setMinXValue(workoutCal.getTimeInMillis());
					dateDiff += 1;
				}
				
				if(dateDiff % 6 == 0){
					graphObject.setXSpacing((int)dateDiff/6);
					graphObject.setXLabelCount(6);
				} else if(dateDiff % 5 == 0){
					graphObject.setXSpacing((int)dateDiff/5);
					graphObject.setXLabelCount(5);
				} else if(dateDiff % 4 == 0){
					graphObject.setXSpacing((int)dateDiff/4);
					graphObject.setXLabelCount(4);
				} else if(dateDiff % 3 == 0){
					graphObject.setXSpacing((int)dateDiff/3);
					graphObject.setXLabelCount(3);
				} else if(dateDiff % 2 == 0){
					graphObject.setXSpacing((int)dateDiff/2);
					graphObject.setXLabelCount(2);
				}
				
				float sumX = 0;
				float sumY = 0;
				float sumXY = 0;
				float sumXsquared = 0;
				int intSum = 0;
				
				for(int i = 0; i < yValues.size(); i++){
					sumY += yValues.get(i);
					Log.d(TAG, Double.toString(((xValues.get(i) - graphObject.getTrueMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0))));
					sumX += ((xValues.get(i) - graphObject.getTrueMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0));
					sumXY += yValues.get(i) * ((xValues.get(i) - graphObject.getTrueMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0));
					sumXsquared += ((xValues.get(i) - graphObject.getTrueMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0)) * ((xValues.get(i) - graphObject.getTrueMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0));
					intSum++;
				}
				
				float a = (intSum * sumXsquared - sumX * sumX);
				float m = (intSum * sumXY - sumX * sumY) / a;
				float b = (sumXsquared * sumY - sumX * sumXY) / a;
				
				graphObject.setLeftRegressionYValue((float)((graphObject.getTrueMinXValue() - graphObject.getTrueMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0)) * m + b);
				graphObject.setRightRegressionYValue((float)((graphObject.getTrueMaxXValue() - graphObject.getTrueMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0)) * m + b);
				
				graphObject.setLeftRegressionXValue(graphObject.getTrueMinXValue());
				graphObject.setRightRegressionXValue(graphObject.getTrueMaxXValue());
				
				if(graphObject.getRightRegressionYValue() > graphObject.getMaxYValue()) {
					graphObject.setRightRegressionYValue(graphObject.getMaxYValue());
					graphObject.setRightRegressionXValue((long)(((graphObject.getMaxYValue() - b) / m) * (24.0 * 60.0 * 60.0 * 1000.0) + graphObject.getTrueMinXValue()));
				}
				
				if(graphObject.getRightRegressionYValue() < graphObject.getMinYValue()) {
					graphObject.setRightRegressionYValue(graphObject.getMinYValue());
					graphObject.setRightRegressionXValue((long)(((graphObject.getMinYValue() - b) / m) * (24.0 * 60.0 * 60.0 * 1000.0) + graphObject.getTrueMinXValue()));
				}
				
				if(graphObject.getLeftRegressionYValue() > graphObject.getMaxYValue()) {
					graphObject.setLeftRegressionYValue(graphObject.getMaxYValue());
					graphObject.setLeftRegressionXValue((long)(((graphObject.getMaxYValue() - b) / m) * (24.0 * 60.0 * 60.0 * 1000.0) + graphObject.getTrueMinXValue()));
				}
				
				if(graphObject.getLeftRegressionYValue() < graphObject.getMinYValue()) {
					graphObject.setLeftRegressionYValue(graphObject.getMinYValue());
					graphObject.setLeftRegressionXValue((long)(((graphObject.getMinYValue() - b) / m) * (24.0 * 60.0 * 60.0 * 1000.0) + graphObject.getTrueMinXValue()));
				}
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String resultStr) {
			// There is no null check on the dialog here, unlike in the cardio variant;
			// onPreExecute always sets it first.
			if(dialog.isShowing()) {
				dialog.dismiss();
			}
			
			// With an empty range, only the spinners are re-enabled below.
			if(!emptyStrength) {
				details.removeAllViews();
				otherValue.setVisibility(View.GONE);
				label.setText("");
				
				myView.newValues(yValues, xValues);
				myView.setLimit(graphObject);
			}
			
			isLoading = false;
			
			exercise.setEnabled(true);
			graphType.setEnabled(true);
		}
	}
	
	
	/**
	 * Loads the selected strength exercise's workouts in the date range. For each workout it
	 * queries its sets, reduces them to one row of statistics, plots the selected statistic and
	 * then builds a fresh GraphView.
	 */
	private class StrengthGraphTask extends AsyncTask<Void, Void, String> {
		
		/**
		 * Holds the set list of the workout being processed; a new list is made for each workout
		 * and added to completedSets.
		 */
		private ArrayList<String[]> reps = null;
	
		@Override
		protected void onPreExecute() {
			isLoading = true;
			emptyStrength = false;
            
            exercise.setEnabled(false);
			graphType.setEnabled(false);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			
			Calendar workoutCal = Calendar.getInstance();
			
			// The rows are replaced at the start, so a ChangeLine task run after this one sees
			// only this load's rows.
			data = new ArrayList<String[]>();
			completedSets = new ArrayList<ArrayList<String[]>>();
			
			open();
			checkDBForOpen();
			
	    	StringBuilder sbQuery = new StringBuilder();
	    	// Both bounds are inclusive and compare yyyy-MM-dd strings, so workouts on the end
	    	// date are included. Rows come oldest first.
	    	String query = "SELECT id, exercise, date, time, comment" +
					" FROM workouts" + 
					" WHERE exercise_id='" + exerciseid + "'" + 
					" AND date >= '" + dateFormat.format(fromCalendar.getTime()) + "'" +
					" AND date <= '" + dateFormat.format(toCalendar.getTime()) + "'" +
					" ORDER BY date ASC, time ASC";
	    	sbQuery.append(query);
	    	Cursor cursor = null;
			
			if(!isCancelled()) {
	    		cursor = database.rawQuery(sbQuery.toString(), null);
			}
	    	
	    	// The point lists and graphObject are rebuilt only when there are rows. With none,
	    	// emptyStrength is set, and the lists of the previous load stay in place.
	    	if(!isCancelled() && cursor.moveToFirst()) {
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
				
			    // Processes one workout per pass. Every step checks cancellation, so a new
			    // exercise or date choice can stop it early.
			    while (!isCancelled() && !cursor.isAfterLast()) {
			    	String id = null;
			    	if(!isCancelled()) {
			    		id = cursor.getString(0);
			    	}
			    	
			    	reps = new ArrayList<String[]>();
			    	
			    	StringBuilder sb = new StringBuilder();
					// One query per workout gets its sets, ordered by id to give the set numbers
					// in the detail view.
					String query2 = "SELECT id, rep, weight" +
							" FROM reps" + 
							" WHERE date_id = '" + id + "'" +
							" ORDER BY id ASC";
					sb.append(query2);
					
					Cursor cursor2 = null;
					
					if(!isCancelled()) {
						cursor2 = database.rawQuery(sb.toString(), null);
					}
					
					// These sentinels mark "no value". A workout whose sets all have zero weight
					// keeps maxWeight at Float.MIN_VALUE, and its weight columns become null.
					float maxWeight = Float.MIN_VALUE;
					float minWeight = Float.MAX_VALUE;
					float avgWeight = 0;
					float maxReps = Float.MIN_VALUE;
					float minReps = Float.MAX_VALUE;
					float avgReps = 0;
					float totalReps = 0;
					float totalVolume = 0;
					float oneRepMax = Float.MIN_VALUE;
					
					int avgRepIntSum = 0;
					int avgWeightIntSum = 0;
					if(!isCancelled() && cursor2.moveToFirst()) {
						
						while (!isCancelled() && !cursor2.isAfterLast()) {
					    	
					    	// Reps and weight are read both as floats for the arithmetic and as
					    	// text for the set list in the detail view.
					    	float repsString = cursor2.getFloat(1);
					    	if(isCancelled()) break;
					    	
					    	float weightString = cursor2.getFloat(2);
					    	if(isCancelled()) break;
							
					    	String setString = cursor2.getString(1);
					    	if(isCancelled()) break;
					    	
					    	String weightStr = cursor2.getString(2);
					    	
					    	// Only sets with a positive weight count toward the weight statistics
					    	// and the volume; reps below are counted for every set.
					    	if(weightString > 0 && weightString != Float.MIN_VALUE) {
					    		// The one-rep estimate changes only when a heavier set appears, so
					    		// it comes from the first heaviest set. 110 for 8 reps gives 110 ×
					    		// (1 + 8/30) = 139.33 after rounding to hundredths.
					    		if(weightString > maxWeight) {
					    			maxWeight = weightString;
					    			
					    			// Epley one-rep max estimate
						    		oneRepMax = (float)(Math.round((weightString * (1 + (repsString / 30.0f))) * 100.0f) / 100.0);
						    	} 
								
								if(weightString < minWeight) minWeight = weightString;
						    	avgWeight += weightString;
						    	avgWeightIntSum++;
						    	
						    	// Volume adds weight times reps over the weighted sets. Sets of
						    	// 10×100 and 8×110 give 1880.
						    	totalVolume += weightString * repsString;
					    	}
							
							// Sets of 10, 8 and 12 reps give a max of 12, a min of 8, an average
							// of 10 and a total of 30.
							if(repsString > maxReps) maxReps = repsString;
							if(repsString < minReps) minReps = repsString;
							avgReps += repsString;
							avgRepIntSum++;
							
							totalReps += repsString;
							
							// The set is stored as text exactly as read; a weight of "0" is shown
							// as "-" in the detail view.
							reps.add(new String[]{setString, weightStr});
							
							if(isCancelled()) break;
							cursor2.moveToNext();
				    	}
						
						// The averages divide only when there was at least one counted set, which
						// avoids dividing by zero.
						if(avgWeightIntSum > 0) {
							avgWeight = avgWeight / avgWeightIntSum;
						}
						
						if(avgRepIntSum > 0) {
							avgReps = avgReps / avgRepIntSum;
						}
					}
					
					if(cursor2 != null) cursor2.close();
					
					try {
						if(isCancelled()) break;
						
						// Joins the stored date and time in the form that datetimeFormat parses.
						String dateStr = cursor.getString(2) + " " + cursor.getString(3);
						
						workoutCal.setTime(datetimeFormat.parse(dateStr));
						
						// Each statistic that still holds its sentinel, or is zero for the sums
						// and averages, becomes null, which marks it as absent in the row.
						String maxWeightStr = null;
						if(maxWeight != Float.MIN_VALUE) maxWeightStr = Float.toString(maxWeight);
						
						String minWeightStr = null;
						if(minWeight != Float.MAX_VALUE) minWeightStr = Float.toString(minWeight);
						
						String avgWeightStr = null;
						if(avgWeight > 0) avgWeightStr = Float.toString(avgWeight);
						
						String totalVolumeStr = null;
						if(totalVolume > 0) totalVolumeStr = Float.toString(totalVolume);
						
						String maxRepStr = null;
						if(maxReps != Float.MIN_VALUE) maxRepStr = Float.toString(maxReps);
						
						String minRepStr = null;
						if(minReps != Float.MAX_VALUE) minRepStr = Float.toString(minReps);
						
						String avgRepStr = null;
						if(avgReps > 0) avgRepStr = Float.toString(avgReps);

						String totalRepStr = null;
						if(totalReps > 0) totalRepStr = Float.toString(totalReps);

						String oneRepMaxStr = null;
						if(oneRepMax != Float.MIN_VALUE) oneRepMaxStr = Float.toString(oneRepMax);
						
						// The column order here must match graphTypeStrengthList offset by one.
						data.add(new String[]{dateStr, maxWeightStr, minWeightStr, avgWeightStr, totalVolumeStr, maxRepStr, minRepStr, avgRepStr, totalRepStr, oneRepMaxStr});
						// Added with its row, so completedSets stays parallel to data.
						completedSets.add(reps);
						
						float yValue;
						// Reads the selected statistic back from the row just added, so the
						// plotted value is the same one the ChangeLine task would read.
						if(data.get(data.size()-1)[strengthLoc+1] != null) {
							yValue = Float.parseFloat(data.get(data.size()-1)[strengthLoc+1]);
						} else {
							yValue = Float.MIN_VALUE;
						}
						
						if(yValue != Float.MIN_VALUE) {
							// Records the row index just added, so a tapped point can find its row
							// and its sets.
							dataLocs.add(data.size()-1);
							yValues.add(yValue);
							xValues.add(workoutCal.getTimeInMillis());
						
							graphObject.addPoint();
							
							if(workoutCal.getTimeInMillis() > graphObject.getTrueMaxXValue()) graphObject.setTrueMaxXValue(workoutCal.getTimeInMillis());
							if(workoutCal.getTimeInMillis() > graphObject.getMaxXValue()) {
								workoutCal.set(Calendar.HOUR_OF_DAY, 0);
								workoutCal.set(Calendar.MINUTE, 0);
								workoutCal.set(Calendar.SECOND, 0);
								workoutCal.set(Calendar.MILLISECOND, 0);
								workoutCal.add(Calendar.DAY_OF_MONTH, 1); 
								graphObject.setMaxXValue(workoutCal.getTimeInMillis());
							}
							
							workoutCal.setTime(datetimeFormat.parse(dateStr));
							
							if(workoutCal.getTimeInMillis() < graphObject.getTrueMinXValue()) graphObject.setTrueMinXValue(workoutCal.getTimeInMillis());
							if(workoutCal.getTimeInMillis() < graphObject.getMinXValue()) {
								workoutCal.set(Calendar.HOUR_OF_DAY, 0);
								workoutCal.set(Calendar.MINUTE, 0);
								workoutCal.set(Calendar.SECOND, 0);
								workoutCal.set(Calendar.MILLISECOND, 0);
								graphObject.setMinXValue(workoutCal.getTimeInMillis());
							}
							
							if(yValue > graphObject.getMaxYValue()) graphObject.setMaxYValue(yValue);
							if(yValue < graphObject.getMinYValue()) graphObject.setMinYValue(yValue);
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					if(isCancelled()) break;
					cursor.moveToNext();
			    }
				
				// The same day-span, padding and label-spacing steps as in the ChangeLine tasks,
				// applied to the bounds built during the query.
				dateDiff = Math.round((graphObject.getMaxXValue() - graphObject.getMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0));
				
				if(isPrime(dateDiff) || (dateDiff % 2 != 0 && dateDiff > 6)){
					workoutCal.setTime(new Date(graphObject.getMinXValue()));
					workoutCal.add(Calendar.DATE, -1);
					graphObject.setMinXValue(workoutCal.getTimeInMillis());
					dateDiff += 1;
				}
				
				if(dateDiff % 6 == 0){
					graphObject.setXSpacing((int)dateDiff/6);
					graphObject.setXLabelCount(6);
				} else if(dateDiff % 5 == 0){
					graphObject.setXSpacing((int)dateDiff/5);
					graphObject.setXLabelCount(5);
				} else if(dateDiff % 4 == 0){
					graphObject.setXSpacing((int)dateDiff/4);
					graphObject.setXLabelCount(4);
				} else if(dateDiff % 3 == 0){
					graphObject.setXSpacing((int)dateDiff/3);
					graphObject.setXLabelCount(3);
				} else if(dateDiff % 2 == 0){
					graphObject.setXSpacing((int)dateDiff/2);
					graphObject.setXLabelCount(2);
				}
				
				float sumX = 0;
				float sumY = 0;
				float sumXY = 0;
				float sumXsquared = 0;
				int intSum = 0;
				
				for(int i = 0; i < yValues.size(); i++){
					sumY += yValues.get(i);
					Log.d(TAG, Double.toString(((xValues.get(i) - graphObject.getTrueMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0))));
					sumX += ((xValues.get(i) - graphObject.getTrueMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0));
					sumXY += yValues.get(i) * ((xValues.get(i) - graphObject.getTrueMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0));
					sumXsquared += ((xValues.get(i) - graphObject.getTrueMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0)) * ((xValues.get(i) - graphObject.getTrueMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0));
					intSum++;
				}
				
				float a = (intSum * sumXsquared - sumX * sumX);
				float m = (intSum * sumXY - sumX * sumY) / a;
				float b = (sumXsquared * sumY - sumX * sumXY) / a;
				
				graphObject.setLeftRegressionYValue((float)((graphObject.getTrueMinXValue() - graphObject.getTrueMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0)) * m + b);
				graphObject.setRightRegressionYValue((float)((graphObject.getTrueMaxXValue() - graphObject.getTrueMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0)) * m + b);
				
				graphObject.setLeftRegressionXValue(graphObject.getTrueMinXValue());
				graphObject.setRightRegressionXValue(graphObject.getTrueMaxXValue());
				
				if(graphObject.getRightRegressionYValue() > graphObject.getMaxYValue()) {
					graphObject.setRightRegressionYValue(graphObject.getMaxYValue());
					graphObject.setRightRegressionXValue((long)(((graphObject.getMaxYValue() - b) / m) * (24.0 * 60.0 * 60.0 * 1000.0) + graphObject.getTrueMinXValue()));
				}
				
				if(graphObject.getRightRegressionYValue() < graphObject.getMinYValue()) {
					graphObject.setRightRegressionYValue(graphObject.getMinYValue());
					graphObject.setRightRegressionXValue((long)(((graphObject.getMinYValue() - b) / m) * (24.0 * 60.0 * 60.0 * 1000.0) + graphObject.getTrueMinXValue()));
				}
				
				if(graphObject.getLeftRegressionYValue() > graphObject.getMaxYValue()) {
					graphObject.setLeftRegressionYValue(graphObject.getMaxYValue());
					graphObject.setLeftRegressionXValue((long)(((graphObject.getMaxYValue() - b) / m) * (24.0 * 60.0 * 60.0 * 1000.0) + graphObject.getTrueMinXValue()));
				}
				
				if(graphObject.getLeftRegressionYValue() < graphObject.getMinYValue()) {
					graphObject.setLeftRegressionYValue(graphObject.getMinYValue());
					graphObject.setLeftRegressionXValue((long)(((graphObject.getMinYValue() - b) / m) * (24.0 * 60.0 * 60.0 * 1000.0) + graphObject.getTrueMinXValue()));
				}
				
				
			} else {
				// Nothing was found in the range. The graph is still created below, and the flag
				// is passed to it.
				emptyStrength = true;
			}
	    	
			// The cursor is closed before the helper, which closes the database.
			if(cursor != null) cursor.close();
			
	    	close();
	    	
			return null;
		}
		
		@Override
		protected void onPostExecute(String resultStr) {
			
			// The graph is built only when the container has a measured size, because its width
			// and height are passed to GraphView. If the size is still zero, no graph is added but
			// loading still ends.
			if(graphLayout != null) {
				if(graphLayout.getWidth() > 0 && graphLayout.getHeight() > 0) {
					myView = new GraphView(mContext, new Listeners.GraphClickListener() {
						@Override
						public void graphClicked(int position) {

							// Taps during a load are ignored, because the lists may be being
							// replaced.
							if(!isLoading) {
								LayoutInflater inflater = LayoutInflater.from(mContext);
								View rowView = inflater.inflate(R.layout.strengthhistorylistview, null);
								TextView date = (TextView) rowView.findViewById(R.id.date);
								TextView time = (TextView) rowView.findViewById(R.id.time);
								LinearLayout sets = (LinearLayout) rowView.findViewById(R.id.strengthSetsLayout);
								LinearLayout notes = (LinearLayout) rowView.findViewById(R.id.notesLayout);
								notes.setVisibility(View.GONE);
								
								Calendar workoutCal = Calendar.getInstance();
								// The tapped position indexes xValues, yValues and dataLocs alike.
								workoutCal.setTime(new Date(xValues.get(position)));
								
								date.setText(dateHistoryFormat.format(workoutCal.getTime()));
								time.setText(android.text.format.DateFormat.getTimeFormat(mContext).format(workoutCal.getTime()));
								
								// Adds one row per set of the tapped workout, numbered from 1 in
								// set-id order.
								for(int i = 0; i < completedSets.get(dataLocs.get(position)).size(); i++) {
									LayoutInflater inflater2 = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						            LinearLayout row = (LinearLayout) inflater2.inflate(R.layout.strengthsetshistorylistview, null);
									TextView setView = (TextView) row.findViewById(R.id.sets);
									TextView weightView = (TextView) row.findViewById(R.id.reps);
									TextView weight = (TextView) row.findViewById(R.id.weight);
									TextView weightLabel = (TextView) row.findViewById(R.id.weightLabel);
									
									setView.setText("SET " + (i+1) + ":");
									weightView.setText(completedSets.get(dataLocs.get(position)).get(i)[0]);

									String weightText = completedSets.get(dataLocs.get(position)).get(i)[1];
									// A zero weight, as stored, is shown as a dash instead of 0.
									if(weightText.equalsIgnoreCase("0")) weightText = "-";
									weight.setText(weightText);
									
									if(isCancelled()) break;
									weightLabel.setText(weightLabelString);
									
									sets.addView(row);
								}
								
								details.removeAllViews();
								details.addView(rowView);
								otherValue.setVisibility(View.VISIBLE);
								// The graph type spinner holds the strength list here, so its
								// position indexes graphTypeStrengthList.
								title.setText(graphTypeStrengthList.get(graphType.getSelectedItemPosition()));
								value.setText(Float.toString(yValues.get(position)));
								// Weight units apply to the four weight statistics (0–3) and to
								// the one-rep estimate (8); rep counts have no unit.
								if((graphType.getSelectedItemPosition() >= 0 && graphType.getSelectedItemPosition() < 4) || graphType.getSelectedItemPosition() == 8) {
									label.setText(weightLabelString);
								} else {
									label.setText("");
								}
							}
						}
	
						// A tap on no point hides the details panel.
						@Override
						public void graphClickedNone() {
							details.removeAllViews();
							otherValue.setVisibility(View.GONE);
							label.setText("");
						}
					}, new int[] {graphLayout.getWidth(), graphLayout.getHeight()}, yValues, xValues, graphObject, emptyStrength);
					
					// The view handles its own touches, which is how the click listener above is
					// reached.
					myView.setFocusable(true);
					myView.setOnTouchListener(myView);
					
					// Clears the details of any earlier graph before the old view is replaced.
					details.removeAllViews();
					otherValue.setVisibility(View.GONE);
					label.setText("");
					graphLayout.removeAllViews();
					graphLayout.addView(myView);
				}
			}
			
			isLoading = false;
			
			exercise.setEnabled(true);
			graphType.setEnabled(true);
		}
	}
	
	/**
	 * Loads the selected cardio exercise's workouts in the date range. It derives duration and
	 * speed, plots the selected column and builds a fresh GraphView; there are no per-set lists.
	 */
	private class CardioGraphTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			isLoading = true;
			emptyCardio = false;
            
            exercise.setEnabled(false);
			graphType.setEnabled(false);
		}
		
		@Override
		protected String doInBackground(Void... params) {
			Calendar workoutCal = Calendar.getInstance();
			
			// Only data is rebuilt; completedSets is not used for cardio.
			data = new ArrayList<String[]>();
			
			open();
			checkDBForOpen();
			
	    	StringBuilder sbQuery = new StringBuilder();
	    	// The inner join drops workouts that have no cardio row. Column 4 is the cardio time
	    	// text, and columns 5 to 7 are distance, heart and calories.
	    	String query = "SELECT a.id, a.exercise, a.date, a.time, b.time, b.distance, b.heart, b.calories, a.comment" +
					" FROM workouts a" + 
					" INNER JOIN cardio b" + 
					" ON a.id = b.date_id" + 
					" WHERE a.exercise_id='" + exerciseid + "'" + 
					" AND a.date >= '" + dateFormat.format(fromCalendar.getTime()) + "'" +
					" AND a.date <= '" + dateFormat.format(toCalendar.getTime()) + "'" +
					" ORDER BY a.date ASC, a.time ASC";
	    	sbQuery.append(query);
	    	Cursor cursor = null;
			
			if(!isCancelled()) {
	    		cursor = database.rawQuery(sbQuery.toString(), null);
			}
			
	    	if(!isCancelled() && cursor.moveToFirst()) {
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
				
				while (!isCancelled() && !cursor.isAfterLast()) {
					try {
						if(isCancelled()) break;
						
						String dateStr = cursor.getString(2) + " " + cursor.getString(3);
						if(isCancelled()) break;
						
						// A missing time stays empty, and then no duration or speed is derived.
						String timeStr = "";
						if(!cursor.isNull(4)) timeStr = cursor.getString(4);
						if(isCancelled()) break;
						
						float distanceFloat = Float.MIN_VALUE;
						// NULL and empty text both count as missing. Only a present value replaces
						// the Float.MIN_VALUE sentinel.
						if(!cursor.isNull(5) && cursor.getString(5).length() > 0) distanceFloat = cursor.getFloat(5);
						if(isCancelled()) break;
						
						float heartFloat = Float.MIN_VALUE;
						if(!cursor.isNull(6) && cursor.getString(6).length() > 0) heartFloat = cursor.getFloat(6);
						if(isCancelled()) break;
						
						float caloriesFloat = Float.MIN_VALUE;
						if(!cursor.isNull(7) && cursor.getString(7).length() > 0) caloriesFloat = cursor.getFloat(7);
						
						workoutCal.setTime(datetimeFormat.parse(dateStr));
						
						String distanceStr = null;
						if(distanceFloat != Float.MIN_VALUE) distanceStr = Float.toString(distanceFloat);
						
						String heartStr = null;
						if(heartFloat != Float.MIN_VALUE) heartStr = Float.toString(heartFloat);
						
						String caloriesStr = null;
						if(caloriesFloat != Float.MIN_VALUE) caloriesStr = Float.toString(caloriesFloat);
						
						String hourStr = null;
						String minuteStr = null;
						String secondStr = null;
						float durationFloatHour = Float.MIN_VALUE;
						float speedFloat = Float.MIN_VALUE;
						int one, two;
						// Splits the time text at its colons into hour, minute and second strings
						// for the detail view.
						one = timeStr.indexOf(":");
						
						if(one > 0) {
							// For "1:30:15", one is 1 and the second colon is found two characters
							// into "30:15", so two is 3. That gives hour "1", minute "30" and
							// second "15".
							two = one + timeStr.substring(one + 1).indexOf(":");
							
							if((two + 1 - one - 1) > 0) {
								hourStr = timeStr.substring(0, one);
								minuteStr = timeStr.substring(one + 1, two + 1);
								secondStr = timeStr.substring(two + 2);
								// Despite the variable name, the value is in minutes: 1·60 + 30 +
								// 15/60 = 90.25, rounded to hundredths.
								durationFloatHour = (float)(Math.round(((float)Integer.parseInt(timeStr.substring(0, one)) * 60.0f + (float)Integer.parseInt(timeStr.substring(one + 1, two + 1)) + ((float)Integer.parseInt(timeStr.substring(two + 2))/60.0f)) * 100.0f) / 100.0);
								if(distanceFloat == Float.MIN_VALUE) {
									speedFloat = Float.MIN_VALUE;
								} else {
									// Speed is distance per hour: 10 over 90.25/60 hours is
									// 6.648…, stored as 6.65. Without a distance there is no
									// speed.
									speedFloat = (float)(Math.round((distanceFloat / (durationFloatHour / 60.0f)) * 100.0f) / 100.0);
								}
							} else {
								minuteStr = timeStr.substring(0, one);
								secondStr = timeStr.substring(one + 1);
								durationFloatHour = (float)(Math.round(((float)Integer.parseInt(timeStr.substring(0, one)) + ((float)Integer.parseInt(timeStr.substring(one + 1))/60.0f)) * 100.0f) / 100.0);
								if(distanceFloat == Float.MIN_VALUE) {
									speedFloat = Float.MIN_VALUE;
								} else {
									speedFloat = (float)(Math.round((distanceFloat / (durationFloatHour / 60.0f)) * 100.0f) / 100.0);
								}
							}
						}
						
						String durationFloatHourStr = null;
						if(durationFloatHour != Float.MIN_VALUE) durationFloatHourStr = Float.toString(durationFloatHour);
						
						String speedFloatStr = null;
						if(speedFloat != Float.MIN_VALUE) speedFloatStr = Float.toString(speedFloat);
						
						// The column order must match graphTypeCardioList offset by four.
						data.add(new String[]{dateStr, hourStr, minuteStr, secondStr, durationFloatHourStr, distanceStr, heartStr, caloriesStr, speedFloatStr});
					
						float yValue;
						// Speed (position 4) reads column 8, which is null when either distance or
						// time is missing, so such workouts are not plotted.
						if(data.get(data.size()-1)[cardioLoc+4] != null) {
							yValue = Float.parseFloat(data.get(data.size()-1)[cardioLoc+4]);
						} else {
							yValue = Float.MIN_VALUE;
						}
						
						if(yValue != Float.MIN_VALUE) {
							dataLocs.add(data.size()-1);
							yValues.add(yValue);
							xValues.add(workoutCal.getTimeInMillis());
						
							graphObject.addPoint();
							
							if(workoutCal.getTimeInMillis() > graphObject.getTrueMaxXValue()) graphObject.setTrueMaxXValue(workoutCal.getTimeInMillis());
							if(workoutCal.getTimeInMillis() > graphObject.getMaxXValue()) {
								workoutCal.set(Calendar.HOUR_OF_DAY, 0);
								workoutCal.set(Calendar.MINUTE, 0);
								workoutCal.set(Calendar.SECOND, 0);
								workoutCal.set(Calendar.MILLISECOND, 0);
								workoutCal.add(Calendar.DAY_OF_MONTH, 1); 
								graphObject.setMaxXValue(workoutCal.getTimeInMillis());
							}
							
							workoutCal.setTime(datetimeFormat.parse(dateStr));
							
							if(workoutCal.getTimeInMillis() < graphObject.getTrueMinXValue()) graphObject.setTrueMinXValue(workoutCal.getTimeInMillis());
							if(workoutCal.getTimeInMillis() < graphObject.getMinXValue()) {
								workoutCal.set(Calendar.HOUR_OF_DAY, 0);
								workoutCal.set(Calendar.MINUTE, 0);
								workoutCal.set(Calendar.SECOND, 0);
								workoutCal.set(Calendar.MILLISECOND, 0);
								graphObject.setMinXValue(workoutCal.getTimeInMillis());
							}
							
							if(yValue > graphObject.getMaxYValue()) graphObject.setMaxYValue(yValue);
							if(yValue < graphObject.getMinYValue()) graphObject.setMinYValue(yValue);
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
					
					if(isCancelled()) break;
					cursor.moveToNext();
				}
				
				dateDiff = Math.round((graphObject.getMaxXValue() - graphObject.getMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0));
				
				if(isPrime(dateDiff) || (dateDiff % 2 != 0 && dateDiff > 6)){
					workoutCal.setTime(new Date(graphObject.getMinXValue()));
					workoutCal.add(Calendar.DATE, -1);
					graphObject.setMinXValue(workoutCal.getTimeInMillis());
					dateDiff += 1;
				}
				
				if(dateDiff % 6 == 0){
					graphObject.setXSpacing((int)dateDiff/6);
					graphObject.setXLabelCount(6);
				} else if(dateDiff % 5 == 0){
					graphObject.setXSpacing((int)dateDiff/5);
					graphObject.setXLabelCount(5);
				} else if(dateDiff % 4 == 0){
					graphObject.setXSpacing((int)dateDiff/4);
					graphObject.setXLabelCount(4);
				} else if(dateDiff % 3 == 0){
					graphObject.setXSpacing((int)dateDiff/3);
					graphObject.setXLabelCount(3);
				} else if(dateDiff % 2 == 0){
					graphObject.setXSpacing((int)dateDiff/2);
					graphObject.setXLabelCount(2);
				}
				
				float sumX = 0;
				float sumY = 0;
				float sumXY = 0;
				float sumXsquared = 0;
				int intSum = 0;
				
				for(int i = 0; i < yValues.size(); i++){
					sumY += yValues.get(i);
					sumX += ((xValues.get(i) - graphObject.getTrueMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0));
					sumXY += yValues.get(i) * ((xValues.get(i) - graphObject.getTrueMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0));
					sumXsquared += ((xValues.get(i) - graphObject.getTrueMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0)) * ((xValues.get(i) - graphObject.getTrueMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0));
					intSum++;
				}
				
				float a = (intSum * sumXsquared - sumX * sumX);
				float m = (intSum * sumXY - sumX * sumY) / a;
				float b = (sumXsquared * sumY - sumX * sumXY) / a;
				
				graphObject.setLeftRegressionYValue((float)((graphObject.getTrueMinXValue() - graphObject.getTrueMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0)) * m + b);
				graphObject.setRightRegressionYValue((float)((graphObject.getTrueMaxXValue() - graphObject.getTrueMinXValue()) / (24.0 * 60.0 * 60.0 * 1000.0)) * m + b);
				
				graphObject.setLeftRegressionXValue(graphObject.getTrueMinXValue());
				graphObject.setRightRegressionXValue(graphObject.getTrueMaxXValue());
				
				if(graphObject.getRightRegressionYValue() > graphObject.getMaxYValue()) {
					graphObject.setRightRegressionYValue(graphObject.getMaxYValue());
					graphObject.setRightRegressionXValue((long)(((graphObject.getMaxYValue() - b) / m) * (24.0 * 60.0 * 60.0 * 1000.0) + graphObject.getTrueMinXValue()));
				}
				
				if(graphObject.getRightRegressionYValue() < graphObject.getMinYValue()) {
					graphObject.setRightRegressionYValue(graphObject.getMinYValue());
					graphObject.setRightRegressionXValue((long)(((graphObject.getMinYValue() - b) / m) * (24.0 * 60.0 * 60.0 * 1000.0) + graphObject.getTrueMinXValue()));
				}
				
				if(graphObject.getLeftRegressionYValue() > graphObject.getMaxYValue()) {
					graphObject.setLeftRegressionYValue(graphObject.getMaxYValue());
					graphObject.setLeftRegressionXValue((long)(((graphObject.getMaxYValue() - b) / m) * (24.0 * 60.0 * 60.0 * 1000.0) + graphObject.getTrueMinXValue()));
				}
				
				if(graphObject.getLeftRegressionYValue() < graphObject.getMinYValue()) {
					graphObject.setLeftRegressionYValue(graphObject.getMinYValue());
					graphObject.setLeftRegressionXValue((long)(((graphObject.getMinYValue() - b) / m) * (24.0 * 60.0 * 60.0 * 1000.0) + graphObject.getTrueMinXValue()));
				}
				
			} else {
				emptyCardio = true;
			}
	    	
			if(cursor != null) cursor.close();
			
	    	close();
	    	
			return null;
		}
		
		@Override
		protected void onPostExecute(String resultStr) {
			
			// Unlike the strength task, this builds the graph without first checking the
			// container's size.
			myView = new GraphView(mContext, new Listeners.GraphClickListener() {
				@Override
				public void graphClicked(int position) {
					// Taps during a load are ignored, because the lists may be being replaced.
					if(isLoading) return;
					LayoutInflater inflater = LayoutInflater.from(mContext);
					View rowView = inflater.inflate(R.layout.cardiohistorylistview, null);
					TextView date = (TextView) rowView.findViewById(R.id.date);
					TextView time = (TextView) rowView.findViewById(R.id.time);
					TextView hour = (TextView) rowView.findViewById(R.id.cardioTimeHour);
					TextView minute1 = (TextView) rowView.findViewById(R.id.cardioTime1stColon);
					TextView minute = (TextView) rowView.findViewById(R.id.cardioTimeMinute);
					TextView second1 = (TextView) rowView.findViewById(R.id.cardioTime2ndColon);
					TextView second = (TextView) rowView.findViewById(R.id.cardioTimeSecond);
					TextView distance = (TextView) rowView.findViewById(R.id.cardioDistance);
					TextView distanceLabel = (TextView) rowView.findViewById(R.id.cardioDistanceLabel);
					TextView heart = (TextView) rowView.findViewById(R.id.cardioHeart);
					TextView heartLabel = (TextView) rowView.findViewById(R.id.cardioHeartLabel);
					TextView calories = (TextView) rowView.findViewById(R.id.cardioCalories);
					LinearLayout notes = (LinearLayout) rowView.findViewById(R.id.notesLayout);
					notes.setVisibility(View.GONE);
					
					Calendar workoutCal = Calendar.getInstance();
					workoutCal.setTime(new Date(xValues.get(position)));
					
					date.setText(dateHistoryFormat.format(workoutCal.getTime()));
					time.setText(android.text.format.DateFormat.getTimeFormat(mContext).format(workoutCal.getTime()));
					// The detail row reads the stored hour, minute, second, distance, heart and
					// calories of the workout behind the tapped point.
					hour.setText(data.get((int)dataLocs.get(position))[1]);
					minute.setText(data.get((int)dataLocs.get(position))[2]);
					second.setText(data.get((int)dataLocs.get(position))[3]);
					distance.setText(data.get((int)dataLocs.get(position))[5]);
					distanceLabel.setText(cardioLabel);
					heart.setText(data.get((int)dataLocs.get(position))[6]);
					calories.setText(data.get((int)dataLocs.get(position))[7]);
					
					// The colons are shown if any of the three time parts has text, and hidden
					// when the workout has no time.
					if(data.get((int)dataLocs.get(position))[1] != null && !data.get((int)dataLocs.get(position))[1].isEmpty() || data.get((int)dataLocs.get(position))[2] != null && !data.get((int)dataLocs.get(position))[2].isEmpty() || data.get((int)dataLocs.get(position))[3] != null && !data.get((int)dataLocs.get(position))[3].isEmpty()) {
						minute1.setVisibility(View.VISIBLE);
						second1.setVisibility(View.VISIBLE);
					} else {
						minute1.setVisibility(View.GONE);
						second1.setVisibility(View.GONE);
					}
					
					// The distance unit is shown only when there is a distance.
					if(data.get((int)dataLocs.get(position))[5] != null && !data.get((int)dataLocs.get(position))[5].isEmpty()) {
						distanceLabel.setVisibility(View.VISIBLE);
					} else {
						distanceLabel.setVisibility(View.GONE);
					}

					// The heart label is hidden when the workout has no heart value.
					if(data.get((int)dataLocs.get(position))[6] == null) {
						heartLabel.setVisibility(View.GONE);
					} else {
						heartLabel.setVisibility(View.VISIBLE);
					}
					
					details.removeAllViews();
					details.addView(rowView);
					
					// Only the Speed graph shows the extra value panel; the other cardio columns
					// already appear in the detail row.
					if(graphType.getSelectedItemPosition() == 4) {
						otherValue.setVisibility(View.VISIBLE);
						title.setText(graphTypeCardioList.get(graphType.getSelectedItemPosition()));
						value.setText(Float.toString(yValues.get(position)));
						label.setText(labelString);
					}
				}

				@Override
				public void graphClickedNone() {
					details.removeAllViews();
					otherValue.setVisibility(View.GONE);
					label.setText("");
				}
			}, new int[] {graphLayout.getWidth(), graphLayout.getHeight()}, yValues, xValues, graphObject, emptyCardio);
			
			myView.setFocusable(true);
			myView.setOnTouchListener(myView);
			
			details.removeAllViews();
			otherValue.setVisibility(View.GONE);
			label.setText("");
			graphLayout.removeAllViews();
			graphLayout.addView(myView);
			
			isLoading = false;
			
			exercise.setEnabled(true);
			graphType.setEnabled(true);
		}
	}
	
	/**
	 * Before exercises have loaded, noExercises is still false, but the picker stays closed until
	 * the exercise spinner has its adapter.
	 */
	private View.OnClickListener mFromClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	if(!noExercises) {
            	if(exercise.getAdapter() != null) showFromDialog();
            } else {
            	// With no exercise data, the date pickers show a hint instead of opening.
            	errorText.setText("Try adding some exercise data");
            	showError();
            }
        }
    };
    
    private View.OnClickListener mToClickListener = new View.OnClickListener() {
        public void onClick(View v) {
        	if(!noExercises) {
            	if(exercise.getAdapter() != null) showToDialog();
            } else {
            	errorText.setText("Try adding some exercise data");
            	showError();
            }
        }
    };
    
    /**
     * Slides the error bar down over 500 ms, waits 3 seconds, slides it up over 500 ms and then
     * hides it, so it is visible for about 4 seconds in all.
     */
    private void showError() {
    	Animation slideUp, slideDown;
		
		slideDown = AnimationUtils.loadAnimation(mContext, R.anim.slidedown);
		slideDown.setDuration(500);
		
		slideUp = AnimationUtils.loadAnimation(mContext, R.anim.slideup);
		slideUp.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				error.setVisibility(View.GONE);
			}

			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
		});
		slideUp.setDuration(500);
		// The start offset holds the bar in place for 3 seconds after the slide down ends, before
		// the slide up begins.
		slideUp.setStartOffset(3000);
		
		slideDown.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				error.startAnimation(slideUp);
			}

			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
		});
		
		error.setVisibility(View.VISIBLE);
		error.startAnimation(slideDown);
    }
	
}
