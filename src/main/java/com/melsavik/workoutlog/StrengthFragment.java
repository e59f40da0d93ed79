/*
 * Records one strength exercise entry. The user types reps and weight, or steps them with
 * press-and-hold buttons, then adds completed sets to an in-memory list shown as rows, and later
 * saves them to SQLite as one workouts row plus one reps row per set. onCreateView binds the views
 * and listeners, then starts StickyNoteCheck to show the note marker and LoadData to restore or
 * prefill sets from arguments or the latest logged workout. completedSets and the rows in
 * completedSetsLayout are kept in step: set rows sit at even child indices with separator lines
 * between them, and each row's id is its index in the list. The host activity, reached through
 * listener, starts saving via runSaveStrength, pages supersets and receives the state on save.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

/**
 * Every dialog here is shown through the platform getFragmentManager(), and every database read or
 * write runs inside one of the three AsyncTask subclasses below.
 */
public class StrengthFragment extends Fragment {
	
	/**
	 * Set in onAttach from the host cast to RunRoutine or StrengthActivity. A host of any other
	 * type leaves this null, because the ClassCastException is caught; onCreateView calls it at
	 * once, so it must be set by then.
	 */
	private Listeners.StrengthFragmentListener listener;
	/**
	 * completedSetsLayout holds the set rows with a separator line between each pair, so set i
	 * lives at child index 2i. error and setAdded are the banners slid in by the add button, the
	 * save task and superSetEmpty.
	 */
	private LinearLayout add, addReps, addWeight, minusReps, minusWeight, error, completedSetsLayout, weightButtonsLayout, repButtonsLayout, dateLayout, timeLayout, goalLayout, plateCalcLayout, stickyNoteLayout, dummyview, setAdded;
	private EditText repsNumberOf, repsWeight, notes;
	/**
	 * Each entry is {reps text, weight text, third field}. Entries created here carry "-1" as the
	 * third field, and updateSet keeps whatever it holds. An entry's index equals its row's view
	 * id and half its child index.
	 */
	private ArrayList<String[]> completedSets = new ArrayList<>();
	private TextView errorText, strengthSetDisplay, date, time;
	/**
	 * Working values for the hold-to-step buttons: seeded from the text fields on ACTION_DOWN,
	 * then changed and written back on each runnable tick.
	 */
	private int reps = 0;
	private double weight = 0;
	/**
	 * Static, so every instance shares the Preferences object created by the most recent
	 * onCreateView.
	 */
	protected static Preferences appPrefs;
	private TextInputLayout repsWeightLayout;
	/**
	 * Both come from the fragment arguments; id is the exercise_id matched and written in every
	 * query here.
	 */
	private String id, mName;
	private Activity mActivity;
	private LayoutInflater mInflater;
    /**
     * Parses the "dateTime" argument in superset mode, while dateFormat and timeFormat produce the
     * separate date and time columns of the workouts insert, independent of the locale-formatted
     * text shown on screen.
     */
    private SimpleDateFormat datetimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()); 
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    private MySQLiteHelper dbHelper;
    /**
     * Obtained through open() or checkDBForOpen() on background threads and closed by
     * dbHelper.close(); the three tasks share this one field.
     */
    private SQLiteDatabase database;
    /**
     * The moment stamped on the saved workout; it starts as now and is changed by the date and
     * time pickers and by the superset "dateTime" argument.
     */
    private Calendar calendar;
    /**
     * A running check is cancelled before a new one starts; a cancelled AsyncTask skips
     * onPostExecute, so only the last started check sets the marker.
     */
    private StickyNoteCheck stickyNoteCheck;
    private View stickyNoteView;
    /**
     * Shared by saveStrength and LoadData, each of which creates it in onPreExecute and dismisses
     * it in onPostExecute; onDestroy dismisses whichever one is still showing.
     */
    private ProgressDialog dialog;
    private IncrementDialog IncrementFrag;
    private RunRoutineFragmentQuitDialog RunRoutineQuitFrag;
    private TimePickerFragmentDialog TimePickerFrag;  
    private DatePickerFragmentDialog DatePickerFrag;
    private StrengthSetOptionsDialog SetOptionsFag;
    /**
     * isStandard picks the LB or KG label, isRoutine decides whether a save pages within a routine
     * or finishes the activity, and isSuperSet picks the options menu and turns on reading the
     * "dateTime" argument.
     */
    private boolean isStandard, isRoutine = false, isSuperSet = false, showSuperSetMessage = false; // show disclaimer when added to superset
    /**
     * Starts true, is restored from saved state and is cleared at the end of onCreateView, so the
     * increment dialog appears at most once even when the fragment is recreated.
     */
    private boolean showIncrementMessage = true;
    /**
     * increment is the reps step; counter counts the ticks of the current hold and drives
     * acceleration; weightIncrement is the step mode read from preferences (0, 1 or any other
     * value).
     */
    private int increment = 1, counter=0, weightIncrement = 1;
    /**
     * Base weight step: mode 1 adds 10 times this (1.0) per tick, other modes add 50 times this
     * (5.0), and mode 0 adds 0.1 only for the first ten ticks of a hold before falling through to
     * 5.0.
     */
    private double incrementWeight = .1;
    /**
     * True while a step button is held; each runnable checks it and stops rescheduling once it is
     * false.
     */
    private boolean mDown;
    private String weightLabelString, TAG = "SWL.StrengthFragment";
    /**
     * Created on the UI thread in onCreateView; every step runnable is posted to it, so text
     * updates happen on that thread.
     */
    private Handler mHandler;
    /**
     * Cleared by setDoOnSaveInstanceState; while false, onSaveInstanceState writes nothing and
     * does not notify the host.
     */
    private boolean doOnSaveInstanceState = true;
    
    /**
     * Keeps the activity for later UI and database calls and picks the listener by host type.
     */
    @Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    this.mActivity = activity;
	    try {
	    	if (activity instanceof RunRoutine)
	    		listener = (RunRoutine) mActivity;
	    	else
	    		listener = (StrengthActivity) mActivity;
	    } catch (ClassCastException e) { }
	}
    
    /**
     * saveStrength.onPostExecute checks mActivity for null, so a save that finishes after
     * detachment touches no views.
     */
    @Override
	public void onDetach() {
	    super.onDetach();
	    mActivity = null;
	}
	
	/**
	 * The order matters: appPrefs and dbHelper must exist before StickyNoteCheck starts, and every
	 * view field must be bound before saved state is restored and before LoadData reads and fills
	 * them.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
		
		appPrefs = new Preferences(mActivity);
		dbHelper = new MySQLiteHelper(mActivity);
		mHandler = new Handler();
		// getArguments() must be non-null here; "id" and "name" identify the exercise for all
		// queries and for the saved workouts row.
		id = getArguments().getString("id");	      
		mName = getArguments().getString("name");
		isRoutine = getArguments().getBoolean("isRoutine", false);
		isSuperSet = getArguments().getBoolean("isSuperSet", false);
		// The disclaimer can only show for a superset, whatever the "showSuperSetMessage" argument
		// says.
		showSuperSetMessage = isSuperSet && getArguments().getBoolean("showSuperSetMessage", false);
		setHasOptionsMenu(true);
		mInflater = inflater;
		View view = inflater.inflate(R.layout.strength, container, false);		
		// Tells the host that this fragment's view exists again.
		listener.fragSetStrengthFragmentDestroyed(false);
		
		dummyview = view.findViewById(R.id.dummyview);
		error = view.findViewById(R.id.error);
		errorText = view.findViewById(R.id.errorText);
		setAdded = view.findViewById(R.id.setAdded);
		dateLayout = view.findViewById(R.id.dateLayout);
		goalLayout = view.findViewById(R.id.goalLayout);
		plateCalcLayout = view.findViewById(R.id.plateCalcLayout);
		stickyNoteLayout = view.findViewById(R.id.stickyNoteLayout);
		stickyNoteView = view.findViewById(R.id.stickyNoteView);
		timeLayout = view.findViewById(R.id.timeLayout);
		date = view.findViewById(R.id.date);
		time = view.findViewById(R.id.time);
		strengthSetDisplay = view.findViewById(R.id.strengthSetDisplay);
		repButtonsLayout = view.findViewById(R.id.repButtonsLayout);
		addReps = view.findViewById(R.id.addReps);
		repsNumberOf = view.findViewById(R.id.repsNumberOf);
		minusReps = view.findViewById(R.id.minusReps);
		repsWeightLayout = view.findViewById(R.id.repsWeightLayout);
		repsWeight = view.findViewById(R.id.repsWeight);
		weightButtonsLayout = view.findViewById(R.id.weightButtonsLayout);
		addWeight = view.findViewById(R.id.addWeight);
		minusWeight = view.findViewById(R.id.minusWeight);
		add = view.findViewById(R.id.add);
		notes = view.findViewById(R.id.notes);
		completedSetsLayout = view.findViewById(R.id.completedSets);

		// After recreation the typed text and the set list come back; the rows are not built here
		// but by LoadData.onPostExecute from completedSets, and any arguments LoadData finds
		// override these values.
		if (savedInstanceState != null) {
			Log.d(TAG, "savedInstanceState != null");
			repsNumberOf.setText(savedInstanceState.getString("reps"));
			repsWeight.setText(savedInstanceState.getString("weight"));
			notes.setText(savedInstanceState.getString("notes"));
			completedSets = (ArrayList<String[]>) savedInstanceState.getSerializable("completedSets");
			showIncrementMessage = savedInstanceState.getBoolean("showIncrementMessage");		
		}
		
		// The step buttons follow the preference; settingsReturn applies the same rule again, also
		// making them visible.
		if (!appPrefs.getIncrementButtonsOn()) {
			repButtonsLayout.setVisibility(LinearLayout.GONE);
			weightButtonsLayout.setVisibility(LinearLayout.GONE);
		}
		weightIncrement = appPrefs.getWeightIncrements();
		// Each touch listener implements hold-to-repeat by posting the matching runnable while the
		// button is down.
		addReps.setOnTouchListener(addRepsOnTouchListener);
		minusReps.setOnTouchListener(minusRepsOnTouchListener);
		addWeight.setOnTouchListener(addWeightOnTouchListener);
		minusWeight.setOnTouchListener(minusWeightOnTouchListener);
		calendar = Calendar.getInstance();
		
		// The assignment inside the condition records the unit in use, which settingsReturn
		// compares against later to detect a change.
		if ((isStandard = appPrefs.isStandard())) {
			weightLabelString = "LB";
			repsWeightLayout.setHint("WEIGHT (" + weightLabelString + ")");
		} else {
			weightLabelString = "KG";
			repsWeightLayout.setHint("WEIGHT (" + weightLabelString + ")");
		}

		// Cancels a check started by an earlier onCreateView on this instance before starting a
		// fresh one.
		if (stickyNoteCheck != null)
			stickyNoteCheck.cancel(true);
		stickyNoteCheck = new StickyNoteCheck();
		stickyNoteCheck.execute((Void[])null);
		
		// The on-screen date and time use the device's locale formats, unlike the fixed patterns
		// used when saving.
		date.setText(DateFormat.getDateFormat(mActivity).format(calendar.getTime()));
		time.setText(DateFormat.getTimeFormat(mActivity).format(calendar.getTime()));
		
		dateLayout.setOnClickListener(mDateClickListener);
		goalLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				FragmentManager manager = getFragmentManager();
				// The 1RM dialog gets the exercise id.
				StrengthRMDialog dialog = StrengthRMDialog.newInstance(id);
				dialog.show(manager, "Strength1RMDialog");
			}
		});
		
		plateCalcLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				FragmentManager manager = getFragmentManager();
				StrengthPlateCalcDialog dialog = StrengthPlateCalcDialog.newInstance();
				dialog.show(manager, "StrengthPlateCalcDialog");				
			}
		});
		
		stickyNoteLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				FragmentManager manager = getFragmentManager();
				// The callback reruns StickyNoteCheck after the note is edited so the marker
				// matches the stored comment.
				StickyNoteDialog dialog = StickyNoteDialog.newInstance(id, new Listeners.StickyNoteListener() {	
					
					@Override
					public void updateStickyNote() {
						if (stickyNoteCheck != null)
							stickyNoteCheck.cancel(true);
						stickyNoteCheck = new StickyNoteCheck();
						stickyNoteCheck.execute((Void[])null);
					}
				});
				dialog.show(manager, "StickyNoteDialog");
			}
		});
		
		timeLayout.setOnClickListener(mTimeClickListener);
		
        // Each long-click handler shows a toast naming the control and returns true to consume the
        // press.
        dateLayout.setOnLongClickListener(new View.OnLongClickListener() {  
            @Override
            public boolean onLongClick(View v) {
    			Toast toast = Toast.makeText(mActivity, "Change date", Toast.LENGTH_SHORT);
    			toast.show();
                return true;
            }
        });
		
        goalLayout.setOnLongClickListener(new View.OnLongClickListener() {  
            @Override
            public boolean onLongClick(View v) {
    			Toast toast = Toast.makeText(mActivity, "1RM helper", Toast.LENGTH_SHORT);
    			toast.show();
                return true;
            }
        });
        
        plateCalcLayout.setOnLongClickListener(new View.OnLongClickListener() {  
            @Override
            public boolean onLongClick(View v) {
    			Toast toast = Toast.makeText(mActivity, "Plate Calculator", Toast.LENGTH_SHORT);
    			toast.show();
                return true;
            }
        });
        
        stickyNoteLayout.setOnLongClickListener(new View.OnLongClickListener() {  
            @Override
            public boolean onLongClick(View v) {
    			Toast toast = Toast.makeText(mActivity, "Sticky note", Toast.LENGTH_SHORT);
    			toast.show();
                return true;
            }
        });
        
        timeLayout.setOnLongClickListener(new View.OnLongClickListener() {  
            @Override
            public boolean onLongClick(View v) {
    			Toast toast = Toast.makeText(mActivity, "Change time", Toast.LENGTH_SHORT);
    			toast.show();
                return true;
            }
        });
        
		// The counter shows the number the next set will get: with no sets it reads "SET 1", with
		// two it reads "SET 3".
		strengthSetDisplay.setText("SET " + (completedSets.size() + 1));    
		
		// Three checks run in order (reps empty, reps exactly "0", weight exactly "."), and only
		// input that passes all three becomes a new set.
		add.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if (repsNumberOf.getText().toString().length() < 1) {
					errorText.setText("Enter number of reps");					
					// The banner slides in over 500 ms; when that ends slideUp starts, waits its
					// 3000 ms start offset, slides out over 500 ms and then hides the banner, so
					// it shows for about four seconds.
					Animation slideDown = AnimationUtils.loadAnimation(mActivity, R.anim.slidedown);
					slideDown.setDuration(500);					
					final Animation slideUp = AnimationUtils.loadAnimation(mActivity, R.anim.slideup);					
					slideUp.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {	}
						@Override
						public void onAnimationRepeat(Animation animation) { }
						@Override
						public void onAnimationEnd(Animation animation) {
							error.setVisibility(View.GONE);
						}
					});
					slideUp.setDuration(500);
					slideUp.setStartOffset(3000);					
					slideDown.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {	}
						@Override
						public void onAnimationRepeat(Animation animation) { }
						@Override
						public void onAnimationEnd(Animation animation) {
							error.startAnimation(slideUp);										
						}
					});					
					error.setVisibility(View.VISIBLE);
					error.startAnimation(slideDown);					
				} else if (repsNumberOf.getText().toString().equals("0")) {
					errorText.setText("Enter number of reps");					
					Animation slideDown = AnimationUtils.loadAnimation(mActivity, R.anim.slidedown);
					slideDown.setDuration(500);					
					final Animation slideUp = AnimationUtils.loadAnimation(mActivity, R.anim.slideup);					
					slideUp.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {	}
						@Override
						public void onAnimationRepeat(Animation animation) { }
						@Override
						public void onAnimationEnd(Animation animation) {
							error.setVisibility(View.GONE);
						}
					});
					slideUp.setDuration(500);
					slideUp.setStartOffset(3000);					
					slideDown.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {	}
						@Override
						public void onAnimationRepeat(Animation animation) { }
						@Override
						public void onAnimationEnd(Animation animation) {
							error.startAnimation(slideUp);										
						}
					});					
					error.setVisibility(View.VISIBLE);
					error.startAnimation(slideDown);					
				} else if (repsWeight.getText().toString().equals(".")) {
					errorText.setText("Enter valid weight");				
					Animation slideDown = AnimationUtils.loadAnimation(mActivity, R.anim.slidedown);
					slideDown.setDuration(500);					
					final Animation slideUp = AnimationUtils.loadAnimation(mActivity, R.anim.slideup);					
					slideUp.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {	}
						@Override
						public void onAnimationRepeat(Animation animation) { }
						@Override
						public void onAnimationEnd(Animation animation) {
							error.setVisibility(View.GONE);
						}
					});
					slideUp.setDuration(500);
					slideUp.setStartOffset(3000);					
					slideDown.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {	}
						@Override
						public void onAnimationRepeat(Animation animation) { }
						@Override
						public void onAnimationEnd(Animation animation) {
							error.startAnimation(slideUp);										
						}
					});					
					error.setVisibility(View.VISIBLE);
					error.startAnimation(slideDown);										
				} else {	
					// A separator goes before every row except the first, keeping set i at child
					// index 2i for updateSet and deleteSet.
					if (completedSets.size() > 0) {
						LinearLayout line = (LinearLayout) mInflater.inflate(R.layout.line, completedSetsLayout, false);
						completedSetsLayout.addView(line);
					}
					LinearLayout child = (LinearLayout) mInflater.inflate(R.layout.strengthsetslistview, completedSetsLayout, false);
					TextView sets = child.findViewById(R.id.sets);
					TextView reps = child.findViewById(R.id.reps);
					TextView weight = child.findViewById(R.id.weight);
					TextView weightLabel = child.findViewById(R.id.weightLabel);
					sets.setText("SET " + (completedSets.size() + 1));
					reps.setText(repsNumberOf.getText().toString());
					String tmp = repsWeight.getText().toString();
					// Zero or empty weight is displayed as "-", but completedSets keeps the raw
					// text.
					if (tmp.equalsIgnoreCase("0") || tmp.length() < 1)
						tmp = "-";
					weight.setText(tmp);
					weightLabel.setText(weightLabelString);
					// The view id is the set's index in completedSets; the long-click listener
					// uses it to find the set.
					child.setId(completedSets.size());
					child.setClickable(true);							
					child.setOnLongClickListener(completedSetsLongClickListener);
					completedSetsLayout.addView(child);
					// The list stores what was typed, so "8" and "" are kept as they are and ""
					// becomes 0 only when saved.
					completedSets.add(new String[] {repsNumberOf.getText().toString(), repsWeight.getText().toString(), "-1"});
					strengthSetDisplay.setText("SET " + (completedSets.size() + 1));
					final Animation slideDown = AnimationUtils.loadAnimation(mActivity, R.anim.slidedown);		
					slideDown.setDuration(500);			
					final Animation slideUp = AnimationUtils.loadAnimation(mActivity, R.anim.slideup);					
					slideUp.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {	}
						@Override
						public void onAnimationRepeat(Animation animation) { }
						@Override
						public void onAnimationEnd(Animation animation) {
							setAdded.setVisibility(View.GONE);
						}
					});
					slideUp.setDuration(500);
					slideUp.setStartOffset(3000);					
					slideDown.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {	}
						@Override
						public void onAnimationRepeat(Animation animation) { }
						@Override
						public void onAnimationEnd(Animation animation) {
							setAdded.startAnimation(slideUp);							
						}
					});					
					setAdded.setVisibility(View.VISIBLE);
					setAdded.startAnimation(slideDown);
					// With the auto timer preference on, each added set restarts the host's timer
					// and asks it to check permissions.
					if (appPrefs.getAutoTimer()) {
						listener.resetTimer();
						listener.checkPermissions();
					}
				}
			}						
		});
		
		add.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
    			Toast toast = Toast.makeText(mActivity, "Add set", Toast.LENGTH_SHORT);
    			toast.show();
				return true;
			}
		});
		
		// superset disclaimer
		if (showSuperSetMessage) {
			// The checkbox starts from the stored preference and writes every change back at once,
			// before the dialog is closed.
			View view1 = View.inflate(mActivity, R.layout.supersetmessagedialog, null);			
			CheckBox checkagain = view1.findViewById(R.id.again);
			checkagain.setChecked(appPrefs.getShowSuperSetMessage());
			checkagain.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					appPrefs.setShowSuperSetMessage(isChecked);
				}
			});			
			AlertDialog.Builder alertDialog2 = new AlertDialog.Builder(mActivity);	
			alertDialog2.setTitle("Superset");	
			alertDialog2.setView(view1);
			// Not cancelable, so only the Ok button closes the disclaimer.
			alertDialog2.setCancelable(false);
			alertDialog2.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) { }
			});							
			alertDialog2.create().show();						
		}
		
		// Shown only when the preference asks for it, the step buttons are on, and this fragment
		// has not shown it before.
		if (appPrefs.getShowIncrementDialog() && appPrefs.getIncrementButtonsOn() && showIncrementMessage) {
			FragmentManager manager = getFragmentManager();
			IncrementFrag = IncrementDialog.newInstance();
			IncrementFrag.show(manager, "IncrementDialog");
		}

		
		// Cleared here so that, after recreation, the restored false value keeps the dialog from
		// reappearing.
		showIncrementMessage = false;
		
		// Started last, once every view is bound and saved state has been applied, because it
		// reads and writes those views.
		new LoadData().execute();

		return view;
	}
	
    
    /**
     * Besides the bundle, the same input and set list are passed to the host through
     * setOnSaveInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		Log.d(TAG, "Fragment onSaveInstanceState");
    	if (doOnSaveInstanceState) {
	        savedInstanceState.putString("reps", repsNumberOf.getText().toString());
	        savedInstanceState.putString("weight", repsWeight.getText().toString());
	        savedInstanceState.putString("notes", notes.getText().toString());               
	        savedInstanceState.putSerializable("completedSets", completedSets);
	        this.listener.setOnSaveInstanceState(repsNumberOf.getText().toString(), repsWeight.getText().toString(), notes.getText().toString(), completedSets);
	        savedInstanceState.putBoolean("showIncrementMessage", showIncrementMessage);
    	}
        super.onSaveInstanceState(savedInstanceState);
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}

	/**
	 * The menu is cleared first so only this fragment's items remain; a superset gets the previous
	 * and next item actions.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
		if (isSuperSet)
			inflater.inflate(R.menu.strengthsuperset, menu);
		else
			inflater.inflate(R.menu.strength, menu);		        
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
    /**
     * Settings opens with request code 200 through the activity. Previous and next reset the timer
     * and hand the current sets and input to the host. Every item, matched or not, is reported as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
	    	Intent i = new Intent(mActivity, Settings.class);
	    	mActivity.startActivityForResult(i, 200);
		} else if (item.getItemId() == R.id.action_previous_item) {
			this.listener.resetTimer();
			this.listener.fragPreviousSuperSet(completedSets, repsNumberOf.getText().toString(), repsWeight.getText().toString(), notes.getText().toString());
		} else if (item.getItemId() == R.id.action_next_item) {	
			this.listener.resetTimer();
			this.listener.fragNextSuperSet(completedSets, repsNumberOf.getText().toString(), repsWeight.getText().toString(), notes.getText().toString());
		}
        return true;
    }
    
    /**
     * Returns the live list, so a caller's changes affect this fragment's sets.
     */
    public ArrayList<String[]> getCompletedSets() {
    	return completedSets;
    }
    
    public String getRepsNumberOf() {
    	return repsNumberOf.getText().toString();
    }
    
    public String getRepsWeight() {
    	return repsWeight.getText().toString();
    }
    
    public String getNotes() {
    	return notes.getText().toString();
    }
    
  	private View.OnClickListener mDateClickListener = new View.OnClickListener() {
	    public void onClick(View arg0) {
	    	showDateDialog();
	    }
  	};

  	private View.OnClickListener mTimeClickListener = new View.OnClickListener() {
	    public void onClick(View arg0) {
	    	showTimeDialog();
	    }
  	};
  	
    /**
     * The picker starts from calendar; its callback changes only year, month and day, keeping the
     * chosen time.
     */
    public void showDateDialog() {
        FragmentManager manager = this.getFragmentManager();
        DatePickerFrag = DatePickerFragmentDialog.newInstance(new Listeners.DateDialogFragmentListener() {
			
			@Override
			public void updateChangedDate(int year, int month, int dayOfMonth) {
				calendar.set(year, month, dayOfMonth);
				date.setText(DateFormat.getDateFormat(mActivity).format(calendar.getTime()));
			}
		}, calendar);
        DatePickerFrag.show(manager, "DateDialogFragment");
    }

    /**
     * Its callback changes only hour and minute, keeping the chosen date.
     */
    public void showTimeDialog() {
        FragmentManager manager = this.getFragmentManager();
        TimePickerFrag = TimePickerFragmentDialog.newInstance(new Listeners.TimeDialogFragmentListener() {
			
			@Override
			public void updateChangedTime(int hourOfDay, int minute) {
				calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
				calendar.set(Calendar.MINUTE, minute);
				time.setText(DateFormat.getTimeFormat(mActivity).format(calendar.getTime()));
			}
		}, calendar);
        TimePickerFrag.show(manager, "DateDialogFragment");
    }
  	
    /**
     * Assigns the shared database field from the helper's writable database.
     */
    private void open() throws SQLException {
    	database = dbHelper.getWritableDatabase();	    	
    }
	
    /**
     * Reopens when the field is null or its database has been closed, so a query right after this
     * finds an open database.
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
     * Closing the helper closes the database held in the shared field as well.
     */
    private void close() {
    	dbHelper.close();
    }
    
    /**
     * Entry point for a standalone save; themeChange is passed back in the result intent.
     */
    public void runSaveStrength(boolean themeChange) {
    	new saveStrength(themeChange).execute((Void[])null);
    }
    
    /**
     * Entry point for a routine save: after saving, the host pages pageDistance steps forward or
     * backward.
     */
    public void runSaveStrength(boolean isForward, int pageDistance, boolean isListViewClick, String routineID) {
    	new saveStrength(isForward, pageDistance, isListViewClick, routineID).execute((Void[])null);
    }
    
    /**
     * Saves the whole entry off the UI thread. Defaults move forward by one page, without
     * list-click mode, theme change or routine id. The result string carries no meaning;
     * noValidData tells onPostExecute which path to take.
     */
    private class saveStrength extends AsyncTask<Void, Void, String> { 

    	private String notesString;
    	private boolean noValidData, isEmpty;
    	private boolean isForward = true;
    	private int distance = 1;
    	private boolean isListViewClick = false;
    	private boolean themeChange = false;
    	private String routineID = null;
    	
    	saveStrength() { }
    	
    	saveStrength(boolean themeChange) {
    		this.themeChange = themeChange;
    	}
    	
    	saveStrength(boolean isForward, int pageDistance, boolean isListViewClick, String routineID) {
    		this.isForward = isForward;
    		this.distance = pageDistance;
    		this.isListViewClick = isListViewClick;
    		this.routineID = routineID;
    	}
    	
    	@Override
		protected void onPreExecute() {
    		// A non-cancelable progress dialog blocks input while the save runs.
    		dialog = new ProgressDialog(mActivity, R.style.GenericProgressIndicatorDialog);
			dialog.setCancelable(false);
			dialog.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mActivity));
			dialog.show();
    		// Read on the UI thread because the view may not be touched from doInBackground;
    		// single quotes are doubled for the SQL literal, so "don't" becomes "don''t".
    		notesString = notes.getText().toString().trim().replaceAll("'", "''");
    	}
    	
        @Override
        protected String doInBackground(Void... params) { 	    
			// The save goes ahead only if at least one set has reps above zero; for sets
			// {"0","50"} and {"8",""} the second one qualifies.
			noValidData = false;
			isEmpty = true;
			for (int j=0;j<completedSets.size();j++) {
				String tempreps = (completedSets.get(j))[0];
				if (tempreps.length() == 0 || Integer.parseInt(tempreps) <= 0)
					continue;
				else {
					isEmpty = false;
					break;
				}
			}
			
			// When no set qualifies, nothing is written and noValidData makes onPostExecute show
			// the error banner.
			if (!isEmpty) {
				open();

				String dateDate;
				dateDate = dateFormat.format(calendar.getTime());
				String dateTime = timeFormat.format(calendar.getTime());
				checkDBForOpen();
				// A null name is stored as empty text; line breaks are removed, the name trimmed
				// and single quotes doubled.
				if (mName == null)
					mName = "";
				// The routine_id column is written only when a routine id was given, and that id
				// must parse as an integer.
				if (routineID == null)
					database.execSQL("INSERT INTO workouts (date, time, exercise_id, exercise, type, comment) VALUES ('" + dateDate + "', '" + dateTime 
						+ "', '" + id + "', '" + mName.replaceAll("[\n\r]", "").trim().replaceAll("'", "''") + "', 'strength', '" + notesString + "');");
				else
					database.execSQL("INSERT INTO workouts (date, time, exercise_id, exercise, type, comment, routine_id) VALUES ('" + dateDate + "', '" + dateTime 
						+ "', '" + id + "', '" + mName.replaceAll("[\n\r]", "").trim().replaceAll("'", "''") + "', 'strength', '" + notesString + "', '" + Integer.parseInt(routineID) + "');");
				checkDBForOpen();
				// last_insert_rowid() on the same connection returns the id of the workouts row
				// just inserted, which becomes date_id for every reps row.
				Cursor cursor = database.rawQuery("SELECT last_insert_rowid()", null);
				if (cursor.moveToFirst()) {
					int inserted = cursor.getInt(0);
					cursor.close();
					
					// Skips the same sets the first pass skipped, so only sets with reps above
					// zero are stored, in list order.
					for (int j=0;j<completedSets.size();j++) {
						String tempreps = (completedSets.get(j))[0];
						String tempweight = (completedSets.get(j))[1];
						if (tempreps.length() == 0 || Integer.parseInt(tempreps) <= 0)
							continue;
						else {
							// A typed weight is bound as a parameter; an empty weight is stored as
							// '0'.
							if (tempweight.length() != 0) {
								checkDBForOpen();
								database.execSQL("INSERT INTO reps (date_id, weight, rep) VALUES (?, ?, ?);", new Object[] {String.valueOf(inserted), tempweight, tempreps});
							} else {
								checkDBForOpen();
								database.execSQL("INSERT INTO reps (date_id, weight, rep) VALUES ('" + inserted + "', '0', '" + tempreps + "');");
							}							
						}	
					}
					
				}	
				
				// Covers the case where moveToFirst returned false and the cursor was not closed
				// inside the branch.
				if (cursor != null)
					cursor.close();
				close();				
				
			} else
				noValidData = true;
        	return "Finished";
        }
        
		/**
		 * Runs on the UI thread. If the activity is gone it only dismisses the dialog. In a
		 * routine it asks the host to page by distance; otherwise it returns RESULT_OK with
		 * "update" (and "themeChange" when set) and finishes the activity.
		 */
		@Override
        protected void onPostExecute(String result) {		
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
			if (mActivity == null)
				return;
			if (noValidData) {
				errorText.setText("Complete at least one set");					
				Animation slideDown = AnimationUtils.loadAnimation(mActivity, R.anim.slidedown);
				slideDown.setDuration(500);					
				final Animation slideUp = AnimationUtils.loadAnimation(mActivity, R.anim.slideup);					
				slideUp.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {	}
					@Override
					public void onAnimationRepeat(Animation animation) { }
					@Override
					public void onAnimationEnd(Animation animation) {
						error.setVisibility(View.GONE);
					}
				});
				slideUp.setDuration(500);
				slideUp.setStartOffset(3000);					
				slideDown.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {	}
					@Override
					public void onAnimationRepeat(Animation animation) { }
					@Override
					public void onAnimationEnd(Animation animation) {
						error.startAnimation(slideUp);										
					}
				});					
				error.setVisibility(View.VISIBLE);
				error.startAnimation(slideDown);				
			} else {
	    		listener.hideKeyboardStrength(mActivity);
				if (isRoutine) {
					if (isForward)
						listener.fragForward(true, distance, isListViewClick);
					else
						listener.fragBackward(true, distance, isListViewClick);
				} else {
		    		Intent intent = new Intent();
		    		intent.putExtra("update", true);
		    		if (themeChange)
		    			intent.putExtra("themeChange", true);
		    		mActivity.setResult(Activity.RESULT_OK, intent);
		    		mActivity.finish();
				}
			}
        }
    }
    
    /**
     * Fills the form when the fragment starts. onPreExecute applies values passed in the
     * arguments; if that leaves nothing entered, doInBackground reads the latest logged workout
     * for this exercise; onPostExecute builds a row for every set in completedSets.
     */
    private class LoadData extends AsyncTask<Void, Void, String> {
    	
    	private String sTempReps, sTempWeight;
    	private boolean isLoaded = false;
    	
    	@Override
		protected void onPreExecute() {
    		dialog = new ProgressDialog(mActivity, R.style.GenericProgressIndicatorDialog);
			dialog.setCancelable(false);
			dialog.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mActivity));
			dialog.show();
    		
    		// Arguments win over saved-instance values restored earlier in onCreateView, since
    		// they are applied afterwards.
    		if (getArguments().containsKey("completedSets"))
    			completedSets = (ArrayList<String[]>) getArguments().getSerializable("completedSets");
    		if (getArguments().containsKey("reps"))
    			repsNumberOf.setText(getArguments().getString("reps", ""));
    		if (getArguments().containsKey("weight"))
    			repsWeight.setText(getArguments().getString("weight", ""));
    		if (getArguments().containsKey("notes"))
    			notes.setText(getArguments().getString("notes", ""));
			Log.d(TAG, "clear onSaveInstanceState saved data");
    		// Any reps text, weight text or set present counts as loaded, and then history is
    		// neither copied nor used to prefill.
    		if (repsNumberOf.getText().length() > 0 || repsWeight.getText().length() > 0 || completedSets.size() > 0 )
    			isLoaded = true;
    			
    		if (isSuperSet) {
    			try {
					// The argument must match "yyyy-MM-dd HH:mm"; if it fails to parse, calendar
					// falls back to now and the date and time text keep the values from
					// onCreateView.
					calendar.setTime(datetimeFormat.parse(getArguments().getString("dateTime")));
					date.setText(DateFormat.getDateFormat(mActivity).format(calendar.getTime()));
					time.setText(DateFormat.getTimeFormat(mActivity).format(calendar.getTime()));
				} catch (ParseException e) {
					e.printStackTrace();
					calendar = Calendar.getInstance();
				}			
    		}

    	}
    	
    	@Override
        protected String doInBackground(Void... arg0) { 
    		if (!isLoaded) {
	    		// History is read only if at least one of the copy or prefill preferences is on.
	    		if (appPrefs.getAutoCopyStrength() || appPrefs.getPrefillStrength()) {				
					open();
					String id2 = null;
					// Sorting by date then time descending puts the latest workout for this
					// exercise first, and only that first row is used.
					String query = "SELECT id FROM workouts WHERE exercise_id='" + id + "' ORDER BY date DESC, time DESC";
					checkDBForOpen();
					Cursor cursor;
					if (!isCancelled())
						cursor = database.rawQuery(query, null);
					else
						cursor = null;
					if (!isCancelled() && cursor != null) {
						if (cursor.moveToFirst()) {
							id2 = cursor.getString(0);
							// Sets come back in insertion order, which is the order they were
							// added when saved.
							String strengthquery = "SELECT id, rep, weight FROM reps WHERE date_id = '" + id2 + "' ORDER BY id ASC";
							Cursor cursor2;
							if (!isCancelled()) {
								cursor2 = database.rawQuery(strengthquery, null);
							} else
								cursor2 = null;								
							if (!isCancelled() && cursor2 != null && cursor2.moveToFirst()) {
								while(!cursor2.isAfterLast() && !isCancelled()) {		
									if (isCancelled())
										break;
									String tempString1 = cursor2.getString(1);
									if (isCancelled())
										break;
									String tempString2 = cursor2.getString(2);
									// With auto-copy on, every set of that workout is appended to
									// completedSets, which onPostExecute then shows as rows.
									if (appPrefs.getAutoCopyStrength())
										completedSets.add(new String[] {tempString1, tempString2, "-1"});
									// Prefill takes the first set when the position preference is
									// true, otherwise the last; for sets 10x60, 8x65 and 6x70 it
									// picks 10 and 60, or 6 and 70.
									if (cursor2.isFirst() && appPrefs.getPrefillStrength() && appPrefs.getPrefillStrengthPos()) {
										sTempReps = tempString1;
										sTempWeight = tempString2;
									}
									if (cursor2.isLast() && appPrefs.getPrefillStrength() && !appPrefs.getPrefillStrengthPos()) {
										sTempReps = tempString1;
										sTempWeight = tempString2;
									}
									if (isCancelled())
										break;
									cursor2.moveToNext();
								}
							}										
							if (cursor2 != null)
								cursor2.close();
						}
					}
					if (cursor != null)
						cursor.close();
					close();
	    		}
    		}
        	return null;
    	}
    	
    	@Override
        protected void onPostExecute(String result) {
    		if (dialog != null && dialog.isShowing())
    			dialog.dismiss();
			// Rows are built in list order with a separator before all but the first, matching the
			// layout the add button produces.
			for (int i=0;i<completedSets.size();i++) {
				if (i > 0) {
					LinearLayout line = (LinearLayout) mInflater.inflate(R.layout.line, completedSetsLayout, false);
					completedSetsLayout.addView(line);
				}
				LinearLayout child = (LinearLayout) mInflater.inflate(R.layout.strengthsetslistview, completedSetsLayout, false);
				TextView sets = child.findViewById(R.id.sets);
				TextView reps = child.findViewById(R.id.reps);
				TextView weight = child.findViewById(R.id.weight);
				TextView weightLabel = child.findViewById(R.id.weightLabel);
				sets.setText("SET " + (i + 1));
				reps.setText(completedSets.get(i)[0]);
				String tmp = completedSets.get(i)[1];
				if (tmp.equalsIgnoreCase("0") || tmp.length() < 1)
					tmp = "-";
				weight.setText(tmp);
				weightLabel.setText(weightLabelString);
				child.setId(i);
				child.setClickable(true);							
				child.setOnLongClickListener(completedSetsLongClickListener);
				completedSetsLayout.addView(child);
			}
			strengthSetDisplay.setText("SET " + (completedSets.size() + 1));
			// Prefill is applied only when nothing was loaded; with no history the two values stay
			// null and the fields show empty.
			if (!isLoaded && appPrefs.getPrefillStrength()) {
				repsNumberOf.setText(sTempReps);
				repsWeight.setText(sTempWeight);
			}
    	}

    }
    
    /**
     * Opens the options dialog for the pressed row, passing its set and index; the index comes
     * from the view id, which must match the set's position in completedSets.
     */
    private View.OnLongClickListener  completedSetsLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {
			FragmentManager manager = getFragmentManager();			
			SetOptionsFag = StrengthSetOptionsDialog.newInstance(new Listeners.SetDialogFragmentListener() {
				
				@Override
				public void updateSet(String reps, String weight, String notes, int pos) {
					// The row for set pos is child 2*pos because separators fill the odd indices.
					LinearLayout child = (LinearLayout) completedSetsLayout.getChildAt(pos *2);
					TextView repstv = child.findViewById(R.id.reps);
					TextView weighttv = child.findViewById(R.id.weight);
					repstv.setText(reps);
					if (weight.equalsIgnoreCase("0") || weight.length() < 1)
						weighttv.setText("-");
					else
						weighttv.setText(weight);
					// The replacement keeps the old third field and takes the new reps and weight.
					String[] item = new String[] {reps, weight, completedSets.get(pos)[2]};
					completedSets.remove(pos);
					completedSets.add(pos, item);
				}
				
				@Override
				public void deleteSet(int pos) {
					// Deleting pos=1 of three sets turns [r0,line,r1,line,r2] into
					// [r0,line,line,r2], then the separator at 1 goes, leaving [r0,line,r2]. For
					// pos=0 the separator that followed shifts to index 0 and is removed, as long
					// as another set remains.
					completedSetsLayout.removeViewAt(pos * 2);
					if (pos > 0)
						completedSetsLayout.removeViewAt((pos * 2) -1);
					else if (completedSets.size() > 1)
						completedSetsLayout.removeViewAt(pos * 2);
					completedSets.remove(pos);
					// Rows from the deleted position on are renumbered: the row at even index i
					// gets label i/2+1 and id i/2, so ids again match list indices.
					for (int i = (pos * 2); i<completedSetsLayout.getChildCount();i=i+2) {
						LinearLayout child = (LinearLayout) completedSetsLayout.getChildAt(i);
						TextView sets = child.findViewById(R.id.sets);
						sets.setText("SET " + ((i/2) + 1));
						child.setId(i/2);
					}
					strengthSetDisplay.setText("SET " + (completedSets.size() + 1));
				}
			}, completedSets.get(v.getId()), v.getId());
	        SetOptionsFag.show(manager, "DateDialogFragment");			
			return false;
		}
	};
	
	/**
	 * Counts as changed only with at least one set or any notes text; text typed in the reps and
	 * weight fields alone does not count.
	 */
	public boolean isChanged() {
		if (completedSets.size() > 0 || notes.getText().toString().length() > 0)
			return true;
		return false;
	}
	
	/**
	 * True when this fragment has sets, or, in a superset, when the host reports the superset as
	 * not empty; forwardMethod applies the same test.
	 */
	public boolean backwardMethod() {
		if ((isSuperSet && (completedSets.size() > 0 || !listener.fragEmptySuperSet())) || completedSets.size() > 0)
			return true;
		return false;
	}
	
	public boolean forwardMethod() {
		if ((isSuperSet && (completedSets.size() > 0 || !listener.fragEmptySuperSet())) || completedSets.size() > 0)
			return true;
		return false;
	}	
    
	/**
	 * Only the unit labels are refreshed, and only when the unit changed; the weight numbers
	 * already entered stay as typed. The hint here is split over two lines.
	 */
	public void settingsReturn() {
		if (isStandard != appPrefs.isStandard()) { // only change if unit of mass changed
			if ((isStandard = appPrefs.isStandard())) {
				weightLabelString = "LB";
				repsWeightLayout.setHint("WEIGHT\n(" + weightLabelString + ")");
			} else {
				weightLabelString = "KG";
				repsWeightLayout.setHint("WEIGHT\n(" + weightLabelString + ")");
			}
			for (int i=0; i<completedSetsLayout.getChildCount(); i=i+2) {
				LinearLayout child = (LinearLayout) completedSetsLayout.getChildAt(i);
				TextView weightLabel = child.findViewById(R.id.weightLabel);
				weightLabel.setText(weightLabelString);
				child.setId(i / 2);
			}						
		}
		// Increment buttons and the weight step mode are read again on every return from settings.
		if (!appPrefs.getIncrementButtonsOn()) {
			repButtonsLayout.setVisibility(LinearLayout.GONE);
			weightButtonsLayout.setVisibility(LinearLayout.GONE);
		} else {
			repButtonsLayout.setVisibility(LinearLayout.VISIBLE);
			weightButtonsLayout.setVisibility(LinearLayout.VISIBLE);
		}
		weightIncrement = appPrefs.getWeightIncrements();
	}
	
	/**
	 * Replaces the notes and appends the given sets; every copied entry gets "-1" as its third
	 * field whatever the source held.
	 */
	public void copyExercise(ArrayList<String[]> sets, String copyNotes) {
		notes.setText(copyNotes);
		for (int i=0;i<sets.size();i++) {
			// Copied sets are appended after any existing ones, so the numbering continues from
			// completedSets.size(), and so does the view id (the set's index in completedSets).
			if (completedSets.size() > 0) {
				LinearLayout line = (LinearLayout) mInflater.inflate(R.layout.line, completedSetsLayout, false);
				completedSetsLayout.addView(line);
			}
			
			mInflater = (LayoutInflater) mActivity.getSystemService
				      (Context.LAYOUT_INFLATER_SERVICE);
			
			LinearLayout child = (LinearLayout) mInflater.inflate(R.layout.strengthsetslistview, completedSetsLayout, false);
			TextView sets2 = child.findViewById(R.id.sets);
			TextView reps = child.findViewById(R.id.reps);
			TextView weight = child.findViewById(R.id.weight);
			TextView weightLabel = child.findViewById(R.id.weightLabel);
			sets2.setText("SET " + (completedSets.size() + 1));
			reps.setText(sets.get(i)[0]);
			String tmp = sets.get(i)[1];
			if (tmp.equalsIgnoreCase("0") || tmp.length() < 1)
				tmp = "-";
			weight.setText(tmp);
			weightLabel.setText(weightLabelString);
			child.setId(completedSets.size());
			child.setClickable(true);							
			child.setOnLongClickListener(completedSetsLongClickListener);
			completedSetsLayout.addView(child);
			completedSets.add(new String[] {sets.get(i)[0], sets.get(i)[1], "-1"});
		}
		strengthSetDisplay.setText("SET " + (completedSets.size() + 1));
		// Moves focus to dummyview once copying is done.
		dummyview.requestFocus();
	}
	
	/**
	 * Shows the same four-second error banner as the add button, with the superset message.
	 */
	public void superSetEmpty() {
		errorText.setText("Please complete at least one set");					
		Animation slideDown = AnimationUtils.loadAnimation(mActivity, R.anim.slidedown);
		slideDown.setDuration(500);					
		final Animation slideUp = AnimationUtils.loadAnimation(mActivity, R.anim.slideup);					
		slideUp.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {	}
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) {
				error.setVisibility(View.GONE);
			}
		});
		slideUp.setDuration(500);
		slideUp.setStartOffset(3000);					
		slideDown.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {	}
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) {
				error.startAnimation(slideUp);										
			}
		});					
		error.setVisibility(View.VISIBLE);
		error.startAnimation(slideDown);				
	}
	
    /**
     * ACTION_DOWN seeds reps from the field, stops host swiping and posts the step runnable after
     * 5 ms. ACTION_UP or ACTION_CANCEL ends the hold, and so does a move outside the button. rect
     * is in parent coordinates while event coordinates are relative to the button, hence the
     * getLeft and getTop offsets. Returning true keeps the whole gesture here.
     */
    public View.OnTouchListener addRepsOnTouchListener = new View.OnTouchListener() {
        private Rect rect;

        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction()==MotionEvent.ACTION_DOWN) {
                v.setPressed(true);    
                rect = new Rect(addReps.getLeft(), addReps.getTop(), addReps.getRight(), addReps.getBottom());
                listener.fragDisableSwipe();
                counter = 0;
            	String tempString = repsNumberOf.getText().toString();
            	if (tempString.length() > 0)
            	    reps = Integer.parseInt(tempString); 
            	else
            		reps = 0;
				mDown = true;
				mHandler.postDelayed(mIncrementRepsRunnable, 5);
            }
            if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
                v.setPressed(false);
                v.performClick();
				mDown = false;
				mHandler.removeCallbacks(mIncrementRepsRunnable);
                listener.fragEnableSwipe();
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE && 
                    !rect.contains(addReps.getLeft() + (int) event.getX(), addReps.getTop() + (int) event.getY())) {
                v.setPressed(false);
				mDown = false;
				mHandler.removeCallbacks(mIncrementRepsRunnable);
                listener.fragEnableSwipe();
            }
            return true;
        }
    };
    
    /**
     * Same hold handling as the add-reps button, driving the decrement runnable.
     */
    public View.OnTouchListener minusRepsOnTouchListener = new View.OnTouchListener() {
        private Rect rect;

        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction()==MotionEvent.ACTION_DOWN) {
                v.setPressed(true);    
                rect = new Rect(minusReps.getLeft(), minusReps.getTop(), minusReps.getRight(), minusReps.getBottom());
                listener.fragDisableSwipe();
                counter = 0;
            	String tempString = repsNumberOf.getText().toString();
            	if (tempString.length() > 0)
            	    reps = Integer.parseInt(tempString); 
            	else
            		reps = 0;
				mDown = true;
				mHandler.postDelayed(mDecrementRepsRunnable, 5);
            }
            if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
                v.setPressed(false);
                v.performClick();
				mDown = false;
				mHandler.removeCallbacks(mDecrementRepsRunnable);
                listener.fragEnableSwipe();
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE && 
                    !rect.contains(minusReps.getLeft() + (int) event.getX(), minusReps.getTop() + (int) event.getY())) {
                v.setPressed(false);
				mDown = false;
				mHandler.removeCallbacks(mDecrementRepsRunnable);
                listener.fragEnableSwipe();
            }
            return true;
        }
    };  
    
    /**
     * A weight the parser rejects, such as "." or an empty field, starts the hold from 0.
     */
    public View.OnTouchListener addWeightOnTouchListener = new View.OnTouchListener() {
        private Rect rect;

        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction()==MotionEvent.ACTION_DOWN) {
                v.setPressed(true);    
                rect = new Rect(addWeight.getLeft(), addWeight.getTop(), addWeight.getRight(), addWeight.getBottom());
                String tempString = repsWeight.getText().toString();
            	if (tempString.length() > 0) {
					try {
						weight = Double.parseDouble(tempString);
					} catch (NumberFormatException ignored) {
						weight = 0;
					}
				} else
            		weight = 0;
            	listener.fragDisableSwipe();
            	counter = 0;
				mDown = true;
				mHandler.postDelayed(mIncrementWeightRunnable, 5);
            }
            if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
                v.setPressed(false);
                v.performClick();
				mDown = false;
				mHandler.removeCallbacks(mIncrementWeightRunnable);
               listener.fragEnableSwipe();
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE && 
                    !rect.contains(addWeight.getLeft() + (int) event.getX(), addWeight.getTop() + (int) event.getY())) {
                v.setPressed(false);
				mDown = false;
				mHandler.removeCallbacks(mIncrementWeightRunnable);
               listener.fragEnableSwipe();
            }
            return true;
        }
    };

    /**
     * Same hold handling as the add-weight button, driving the decrement runnable.
     */
    public View.OnTouchListener minusWeightOnTouchListener = new View.OnTouchListener() {
        private Rect rect;

        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction()==MotionEvent.ACTION_DOWN) {
                v.setPressed(true);    
                rect = new Rect(minusWeight.getLeft(), minusWeight.getTop(), minusWeight.getRight(), minusWeight.getBottom());
                String tempString = repsWeight.getText().toString();
            	if (tempString.length() > 0) {
					try {
						weight = Double.parseDouble(tempString);
					} catch (NumberFormatException ignored) {
						weight = 0;
					}
				} else
            		weight = 0;
            	listener.fragDisableSwipe();
            	counter = 0;
				mDown = true;
				mHandler.postDelayed(mDecrementWeightRunnable, 5);
            }
            if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL) {
                v.setPressed(false);
                v.performClick();
				mDown = false;
				mHandler.removeCallbacks(mDecrementWeightRunnable);
                listener.fragEnableSwipe();
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE && 
                    !rect.contains(minusWeight.getLeft() + (int) event.getX(), minusWeight.getTop() + (int) event.getY())) {
                v.setPressed(false);
				mDown = false;
				mHandler.removeCallbacks(mDecrementWeightRunnable);
                listener.fragEnableSwipe();
            }
            return true;
        }
    };
    
    // events for continuous increment and decrement
  	private final Runnable mIncrementRepsRunnable = new Runnable() {
		// Acceleration: ticks one to five come 300 ms apart, the next ten gaps are 75 ms, and from
		// the fifteenth tick on a step comes every 25 ms.
		public void run() {
			if (mDown) {
				counter++;
				reps = reps + increment;
				repsNumberOf.setText(Integer.toString(reps));
				if (counter > 14)
					mHandler.postDelayed(this, 25);
				else if (counter > 4)
					mHandler.postDelayed(this, 75);
				else
					mHandler.postDelayed(this, 300L);
			}
		}
  	};
  	
  	private final Runnable mDecrementRepsRunnable = new Runnable() {
		// Same timing as incrementing, with reps clamped at zero.
		public void run() {
			if (mDown) {
				counter++;
				reps = reps - increment;
            	if (reps < 0)
            		reps = 0;
				repsNumberOf.setText(Integer.toString(reps));
				if (counter > 14)
					mHandler.postDelayed(this, 25);
				else if (counter > 4)
					mHandler.postDelayed(this, 75);
				else
					mHandler.postDelayed(this, 300L);
			}
		}
  	};
  	
  	private final Runnable mIncrementWeightRunnable = new Runnable() {
		// A fourth speed tier of 5 ms starts after forty ticks. In mode 1, holding from 60 gives
		// 61.0, 62.0 and so on. Locale.US forces a dot decimal, so the next press can parse the
		// text back with parseDouble.
		public void run() {
			if (mDown) {
				counter++;
				if (counter < 11 && weightIncrement == 0)
					weight = weight + incrementWeight;
				else if (weightIncrement == 1)
					weight = weight + (incrementWeight * 10);
				else
					weight = weight + (incrementWeight * 50);
				repsWeight.setText(String.format(Locale.US,"%.1f", weight));
				if (counter > 39)
					mHandler.postDelayed(this, 5);
				else if (counter > 14)
					mHandler.postDelayed(this, 25);
				else if (counter > 4)
					mHandler.postDelayed(this, 75);
				else
					mHandler.postDelayed(this, 300L);
			}
		}
  	}; 
  	
  	private final Runnable mDecrementWeightRunnable = new Runnable() {
		// Same steps and timing as incrementing, with the weight clamped at zero.
		public void run() {
			if (mDown) {
				counter++;
				if (counter < 11 && weightIncrement == 0)
					weight = weight - incrementWeight;
				else if (weightIncrement == 1)
					weight = weight - (incrementWeight * 10);
				else
					weight = weight - (incrementWeight * 50);
				if (weight < 0)
					weight = 0;
				repsWeight.setText(String.format(Locale.US,"%.1f", weight));
				if (counter > 39)
					mHandler.postDelayed(this, 5);
				else if (counter > 14)
					mHandler.postDelayed(this, 25);
				else if (counter > 4)
					mHandler.postDelayed(this, 75);
				else
					mHandler.postDelayed(this, 300L);
			}
		}
  	}; 
  	
    /**
     * Nothing here sets the flag back, so state saving stays off for the rest of this instance's
     * life.
     */
    public void setDoOnSaveInstanceState() {
    	doOnSaveInstanceState = false;
    }
	
	/**
	 * Dismisses a progress dialog left showing by an unfinished task before the fragment is
	 * destroyed.
	 */
	@Override
	public void onDestroy() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		super.onDestroy();
	}

    /**
     * Reads the exercise's comment from the exercises table; a non-empty comment shows the
     * sticky-note marker, and a null or empty one hides it.
     */
    private class StickyNoteCheck extends AsyncTask<Void, Void, String> {
    	private boolean isStickyNote;
    	@Override
    	protected void onPreExecute() {
    		isStickyNote = false;
    	}
		@Override
		protected String doInBackground(Void... params) {
			String comment = "";	
			open();	
			String query = "SELECT comment FROM exercises WHERE id = '" + id + "'";
			checkDBForOpen();
			Cursor cursor;
			if (!isCancelled())
				cursor = database.rawQuery(query, null);
			else
				cursor = null;			
			// When cancelled before the query, cursor is null and the isCancelled test
			// short-circuits before moveToFirst is reached.
			if (!isCancelled() && cursor.moveToFirst()) {
				if (!isCancelled())
					comment = cursor.getString(0);					
				if (comment != null) {
					if (comment.length() > 0) {
						isStickyNote = true;
					}
				}
			}
			
			if (cursor != null)
				cursor.close();
			close();
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			if (isStickyNote) {
				stickyNoteView.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the marker's space in the layout.
				stickyNoteView.setVisibility(View.INVISIBLE);
			}
		}
    	
    }
    
}
