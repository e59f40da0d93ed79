/*
 * Records one body-weight entry. The date and time start at the current moment, and picker dialogs
 * write changes into a shared Calendar. Press-and-hold plus and minus buttons step the typed
 * weight through a Handler loop. Saving goes through runSaveWeight: its AsyncTask checks the input
 * on the UI thread, then in the background finds or creates the "Weight" exercise row and inserts
 * a workouts row plus a weight row keyed by that row's id. On success the host gets RESULT_OK and
 * finishes; on empty or non-positive input an error banner slides in and out. The host must be a
 * WeightActivity, because onCreateView and the touch handlers call its listener directly.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import me.zhanghai.android.materialprogressbar.IndeterminateCircularProgressDrawable;

public class WeightFragment extends Fragment {
	
    /**
     * Set in onAttach and cleared in onDetach. onPostExecute checks it for null, so a save that
     * completes after detach touches no views.
     */
    private Activity mActivity;
    /**
     * Static, and replaced with a fresh Preferences on every onCreateView.
     */
    protected static Preferences appPrefs;
    private Listeners.WeightFragmentListener listener;
    
    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;
    
    private DatePickerFragmentDialog DatePickerFrag;
    private TimePickerFragmentDialog TimePickerFrag;
    private IncrementDialog IncrementFrag;
    
    /**
     * Shared between the save task, which creates and shows it, and onDestroy, which dismisses it
     * if it is still showing.
     */
    private ProgressDialog dialog;
    
	/**
	 * Fixed formats for the values stored in the database, separate from the locale-dependent
	 * formats used for display in onCreateView and the picker callbacks.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
	
	private Handler mHandler;
	/**
	 * True while a plus or minus button is held. Each runnable checks it before stepping, so a
	 * callback already queued when the finger lifts does nothing.
	 */
	private boolean mDown;
    /**
     * Working value for the buttons: reloaded from the text field on each press, then stepped and
     * written back to the field.
     */
    private double weight = 0;
    /**
     * One tenth per step in tenths mode; otherwise each step uses ten times this, 1.0.
     */
    private double incrementWeight = .1;
    /**
     * Number of steps since the current press. It picks both the step size and the delay before
     * the next step.
     */
    private int counter = 0;
    private boolean incrementByTenths = false;
    private boolean isStandard;
    /**
     * Cleared at the end of the first onCreateView, so a recreated view of the same fragment
     * instance does not show the increment dialog again.
     */
    private boolean showIncrementMessage = true;

	/**
	 * Holds the chosen date and time. It is changed in place by both picker callbacks and read by
	 * the save task when formatting.
	 */
	private Calendar calendar;
    
    private LinearLayout error;
    private TextView errorText;
    
    private LinearLayout dateLayout;
    private LinearLayout timeLayout;
    private TextView date;
    private TextView time;
    private TextInputLayout weightTextInputLayout;
    private LinearLayout minusWeight;
    private LinearLayout addWeight;
    private LinearLayout weightButtonsLayout;
    private EditText weightText;
    private EditText notes;
    
    /**
     * The cast binds the host as listener; if the host is not a WeightActivity, listener stays
     * null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
        try {
            listener = (WeightActivity) mActivity;
        } catch (ClassCastException e) {
            // The hosting activity is not a WeightActivity
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        mActivity = null;
    }
	
	/**
	 * Builds the helpers and handler, tells the host this fragment is live, binds views, and
	 * applies the unit, increment-button and tenths preferences.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        dbHelper = new MySQLiteHelper(mActivity);
        appPrefs = new Preferences(mActivity);
        mHandler = new Handler();
        setHasOptionsMenu(true);
		
		listener.fragSetWeightFragmentDestroyed(false);
		
		View view = inflater.inflate(R.layout.weight, container, false);
		
		error = view.findViewById(R.id.error);
		errorText = view.findViewById(R.id.errorText);
		
		dateLayout = view.findViewById(R.id.dateLayout);
		timeLayout = view.findViewById(R.id.timeLayout);
		
		date = view.findViewById(R.id.date);
		time = view.findViewById(R.id.time);

		weightTextInputLayout = view.findViewById(R.id.weightTextInputLayout);
		weightButtonsLayout = view.findViewById(R.id.weightButtonsLayout);
		minusWeight = view.findViewById(R.id.minusWeight);
		addWeight = view.findViewById(R.id.addWeight);
		weightText = view.findViewById(R.id.weight);
		notes = view.findViewById(R.id.notes);
		
		isStandard = appPrefs.isStandard();
		// Only hides the buttons here; settingsReturn can also show them again.
		if (!appPrefs.getIncrementButtonsOn()) {
			weightButtonsLayout.setVisibility(View.GONE);
		}
		incrementByTenths = appPrefs.getIncrementByTenths();
        if (isStandard) {
			weightTextInputLayout.setHint("WEIGHT (LB)");
        } else {
			weightTextInputLayout.setHint("WEIGHT (KG)");
        }
		
		// Fill date and time with current date and time
		calendar = Calendar.getInstance();
		// Shown in the device's own date and time formats. The stored values are formatted
		// separately in doInBackground.
		date.setText(DateFormat.getDateFormat(mActivity).format(calendar.getTime()));
		time.setText(DateFormat.getTimeFormat(mActivity).format(calendar.getTime()));

		
		dateLayout.setOnClickListener(mDateClickListener);
		timeLayout.setOnClickListener(mTimeClickListener);

        dateLayout.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(mActivity, "Change date", Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		timeLayout.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(mActivity, "Change time", Toast.LENGTH_SHORT).show();
				return true;
			}
		});
		
		// Touch listeners instead of click listeners, so holding a button can repeat steps until
		// release.
		minusWeight.setOnTouchListener(minusOnTouchListener);

		addWeight.setOnTouchListener(plusOnTouchListener);
		
		// The increment dialog appears only when both preferences allow it and this fragment has
		// not shown it yet.
		if (appPrefs.getShowIncrementDialog() && appPrefs.getIncrementButtonsOn() && showIncrementMessage) {
			FragmentManager fragmentManager = getFragmentManager();
	    	IncrementFrag = IncrementDialog.newInstance();
	    	IncrementFrag.show(fragmentManager, "IncrementDialog");
		}
		showIncrementMessage = false;
		
        return view;
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.weight, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Take appropriate action for each action item click
        if (item.getItemId() == R.id.action_settings) {
            Intent i = new Intent(mActivity, Settings.class);
            // Started from the activity, so result code 200 goes to the activity, not to this
            // fragment.
            mActivity.startActivityForResult(i, 200);
        }
    return super.onOptionsItemSelected(item);
    }
	
	//******************************************  DATEPICKER  ********************************************
	
    private View.OnClickListener mDateClickListener  = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			showDateDialog();
		}
	}; 

	public void showDateDialog() {
		// Create an instance of the dialog fragment and show it
		FragmentManager fragmentManager = getFragmentManager();
		// The callback changes only year, month and day on the shared calendar, keeping the chosen
		// hour and minute. The month is passed straight to Calendar.set, which counts January as
		// 0.
		DatePickerFrag = DatePickerFragmentDialog.newInstance(new Listeners.DateDialogFragmentListener() {
			@Override
			public void updateChangedDate(int year, int month, int day) {
				calendar.set(year, month, day);
				date.setText(DateFormat.getDateFormat(mActivity).format(calendar.getTime()));
			}
		}, calendar);
		
		DatePickerFrag.show(fragmentManager, "DateDialogFragment");
	}
	
	//******************************************  TIMEPICKER  ********************************************
	
    private View.OnClickListener mTimeClickListener  = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			showTimeDialog();
		}
	}; 
	
	public void showTimeDialog() {
		// Create an instance of the dialog fragment and show it
		FragmentManager fragmentManager = getFragmentManager();
		// Sets only hour and minute, keeping the chosen date. Uses the same tag as the date
		// dialog.
		TimePickerFrag = TimePickerFragmentDialog.newInstance(new Listeners.TimeDialogFragmentListener() {
			@Override
			public void updateChangedTime(int hour, int minute) {
				calendar.set(Calendar.HOUR_OF_DAY, hour);
				calendar.set(Calendar.MINUTE, minute);
				time.setText(DateFormat.getTimeFormat(mActivity).format(calendar.getTime()));
			}
		}, calendar);
		
		TimePickerFrag.show(fragmentManager, "DateDialogFragment");
	}

	//***********************************  DATABASE FUNCTIONS  *************************************

	private void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Reopens the database when it was never opened or has since been closed, so each statement
	 * below runs on an open handle.
	 */
	private void checkDBForOpen () {
		if (database != null) {
			if (!database.isOpen()) {
				open();
			}
		} else {
			open();
		}
	}

    /**
     * Closes through the helper, which also closes the database handle it gave out.
     */
    private void close() {
		dbHelper.close();
	}
	
	/**
	 * The flag is passed through to the result intent as the "themeChange" extra.
	 */
	public void runSaveWeight(boolean isThemeChanged) {
    	new saveWeight(isThemeChanged).execute();
    }
	
	/**
	 * Runs the save. onPreExecute reads and checks views on the UI thread, doInBackground only
	 * writes the database, and onPostExecute either shows the error banner or finishes the
	 * activity.
	 */
	private class saveWeight extends AsyncTask<Void, Void, String> {

		private boolean noValidData;
		private double weightValue = 0;
		private String notesValues = "";
		
		private boolean themeChange;
		
		saveWeight(boolean isThemeChanged) {
			themeChange = isThemeChanged;
		}

      /**
       * Shows a progress dialog that cannot be cancelled, then checks the weight in order: empty
       * text, a lone ".", then a value not above zero. For example, "0" and "-3" are rejected,
       * while "72.5" stores 72.5 and captures the notes.
       */
      protected void onPreExecute() {
    	  noValidData = false;

    	  dialog = new ProgressDialog(mActivity, R.style.GenericProgressIndicatorDialog);
    	  dialog.setCancelable(false);
    	  dialog.setIndeterminateDrawable(new IndeterminateCircularProgressDrawable(mActivity));
    	  dialog.show();

    	  if (weightText.length() <= 0) {
    		  noValidData = true;
    	  } else if (weightText.getText().toString().equals(".")) {
    		  noValidData = true;
    	  } else if (!(Double.parseDouble(weightText.getText().toString()) > 0)) {
    		  noValidData = true;
    	  } else {
              weightValue = Double.parseDouble(weightText.getText().toString());
              notesValues = notes.getText().toString();
	      }
      }

      /**
       * Does nothing when the input was rejected; "Finished" is returned in every case.
       */
      protected String doInBackground(Void... none) {
    	  if (!noValidData) {
        	  String datevalue = dateFormat.format(calendar.getTime());
        	  
    		  String timevalue = timeFormat.format(calendar.getTime());
    		  
    		  open();

    		  int id;
    		  checkDBForOpen();
    		  // Looks up the weight exercise: the name is matched case-insensitively, and the type
    		  // must be exactly 'weight'.
    		  Cursor cursor = database.query("exercises", new String[] { "id" }, "LOWER(exercise) = 'weight' AND type = 'weight'", null,
    				  null, null, null);
    		  
    		  if (cursor.moveToFirst()) {
    			  id = cursor.getInt(0);
    		  } else {
    			  // Stays -1 only if the insert leaves last_insert_rowid with no row; in that case
    			  // no workout is saved.
    			  id = -1;
    			  cursor.close();
    			  checkDBForOpen();
    			  database.execSQL("INSERT INTO exercises (exercise, type) VALUES ('Weight', 'weight');");

    			  // Get id of last inserted row
    			  checkDBForOpen();
    			  cursor = database.rawQuery("SELECT last_insert_rowid()", null);
    			  if (cursor.moveToFirst()) {
    				  id = cursor.getInt(0);
    			  }
    		  }
    		  
    		  if (cursor != null) cursor.close();
    		  
    		  if (id != -1) {
    			  // Removes line breaks, trims the text, and doubles single quotes so the notes
    			  // fit inside the quoted SQL literal. For example, "it's\nok " becomes "it''sok".
    			  String cleanNotes = notesValues.replaceAll("[\n\r]", "").trim();
    			  cleanNotes = cleanNotes.replaceAll("'","''"); // Replace char ' to '' so it can be used with SQLite successfully

    			  checkDBForOpen();
    			  database.execSQL("INSERT INTO workouts (date, time, exercise_id, exercise, type, comment) VALUES ('" + datevalue + "', '" + timevalue + "', '"
    					  + id + "', 'Weight', 'weight', '" + cleanNotes + "');");
    			  
    			  // Get id of last inserted row
    			  checkDBForOpen();
    			  // The id of the workouts row just inserted. The weight row stores it as date_id,
    			  // linking the two rows.
    			  cursor = database.rawQuery("SELECT last_insert_rowid()", null);	
    			  if (cursor.moveToFirst()) {
    				  int lastId =cursor.getInt(0);
    				  
    				  if (cursor != null) cursor.close();

    				  checkDBForOpen();
           		      database.execSQL("INSERT INTO weight (date_id, weight) VALUES ('" + lastId + "', '" + weightValue + "');");

        			  close();
        		   }
    		  }
    	  }
    	  return "Finished";
      }

      /**
       * Returns early if the fragment is detached. On the success path the progress dialog is left
       * for onDestroy, which runs as the activity finishes.
       */
      protected void onPostExecute(String result) {
    	  if (mActivity == null) return;
    	  if (noValidData) {
    		  if (dialog != null && dialog.isShowing()) dialog.dismiss();
    		  
    		  errorText.setText("Enter your weight");
    		  // The banner slides down for 500 ms. When that ends, the slide-up starts after a
    		  // 3000 ms offset and runs 500 ms, then hides the banner, about 4 s in all.
    		  Animation errorAnimationUp = AnimationUtils.loadAnimation(mActivity, R.anim.slidedown);
    		  errorAnimationUp.setDuration(500);
    		  final Animation errorAnimationDown = AnimationUtils.loadAnimation(mActivity, R.anim.slideup);
    		  errorAnimationDown.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						error.setVisibility(View.GONE);
					}
				});
    		  errorAnimationDown.setDuration(500);
    		  errorAnimationDown.setStartOffset(3000);
    		  errorAnimationUp.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						error.startAnimation(errorAnimationDown);
					}
				});
    		  error.setVisibility(View.VISIBLE);
    		  error.startAnimation(errorAnimationUp);
    	  }
    	  else {
    		  // Hide keyboard
    		  listener.hideKeyboardWeight(mActivity);
    		  
    		  Intent returnIntent = new Intent();
    		  if (themeChange) {
    			  returnIntent.putExtra("themeChange", true);
    		  }
    		  // The extra is added only when a theme change was reported, so the caller can tell
    		  // the two results apart.
    		  mActivity.setResult(Activity.RESULT_OK, returnIntent);
    		  mActivity.finish();
    	  }
      }
    }
	
    /**
     * Re-reads settings after the settings screen returns. The hint changes only when the unit
     * preference differs from the cached value, and the button row is shown or hidden to match.
     */
    public void settingsReturn() {
        if (isStandard != appPrefs.isStandard()) {
        	isStandard = appPrefs.isStandard();
            if (isStandard) {
    			weightTextInputLayout.setHint("WEIGHT (LB)");
            } else {
    			weightTextInputLayout.setHint("WEIGHT (KG)");
            }
        }
		if (!appPrefs.getIncrementButtonsOn()) {
			weightButtonsLayout.setVisibility(View.GONE);
		} else {
			weightButtonsLayout.setVisibility(View.VISIBLE);
		}
		incrementByTenths = appPrefs.getIncrementByTenths();
    }
    
    /**
     * True when the weight text passes the same checks as onPreExecute (non-empty, not ".", above
     * zero) or the notes are non-empty.
     */
    public boolean isChanged() {
    	boolean changed = false;
    	if (weightText.getText().toString().length() > 0 && !weightText.getText().toString().equals(".") && Double.parseDouble(weightText.getText().toString()) > 0) {
    		changed = true;
    	}
    	if (notes.getText().toString().length() > 0) {
    		changed = true;
    	}
    	return changed;
    }

    //******************************************  Plus Button  ********************************************
    
	public View.OnTouchListener plusOnTouchListener = new View.OnTouchListener() {
		
		// The button's bounds in its parent's coordinates, captured on press. It is used to detect
		// the finger sliding off the button.
		private Rect rect;
		
		@Override
        public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setPressed(true); 
                        rect = new Rect(addWeight.getLeft(), addWeight.getTop(), addWeight.getRight(), addWeight.getBottom());
                        
                        // Empty or unparsable text starts the count from 0.
                        String weightString = weightText.getText().toString();
                        if (weightString.length() > 0) {
	            			try {
	            				weight = Double.parseDouble(weightString);
	            			} catch (NumberFormatException e) {
	            				weight = 0;
	            			}
                        } else {
                        	weight = 0;
                        }
                        
                        // Disable swiping for viewpager when incrementing weight
                        listener.fragDisableSwipe();
                        counter = 0;
                        mDown = true;
                        // Resets the step count; the first step runs after 5 ms, so a quick tap
                        // still changes the value by one step.
                        mHandler.postDelayed(mIncrementRunnable, 5);        
                }

                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        v.setPressed(false);
                        // Lifting the finger counts as a click for accessibility, since the touch
                        // is consumed here.
                        v.performClick();
                        mDown = false;
                        mHandler.removeCallbacks(mIncrementRunnable);
                        
                        // Reenable swiping for viewpager when finished incrementing weight
                        listener.fragEnableSwipe();
                }

                // Event coordinates are relative to the button. Adding its left and top converts
                // them to parent coordinates to compare with rect, and leaving the bounds ends the
                // repeat just as a release would.
                if(event.getAction() == MotionEvent.ACTION_MOVE && !rect.contains(addWeight.getLeft() + (int)event.getX(), addWeight.getTop() +(int)event.getY())) {
                        v.setPressed(false);
                        mDown = false;
                        mHandler.removeCallbacks(mIncrementRunnable);
                        
                        // Reenable swiping for viewpager when finished incrementing weight
                        listener.fragEnableSwipe();
                }

                // Consuming every event keeps the following MOVE and UP events coming to this
                // listener.
                return true;
        }
	};

	/**
	 * In tenths mode, steps 1 to 10 add 0.1 and later steps add 1.0; otherwise every step adds
	 * 1.0. Delays before the next step are 300 ms through step 4, 75 ms through step 14, then 25
	 * ms. For example, holding from 70.0 in tenths mode shows 70.1 after the first step, 71.0
	 * after step 10, and 72.0 after step 11.
	 */
	private final Runnable mIncrementRunnable = new Runnable() {
        public void run() {   
                if (mDown) {
                	
                	counter++;
                	if (counter < 11 && incrementByTenths) {
                		weight += incrementWeight;
                	} else {
                		weight += (incrementWeight * 10);
                	}
                	

                	// Locale.US keeps "." as the decimal separator, so the next press can parse
                	// the text back. One decimal place hides drift from repeatedly adding 0.1.
                	weightText.setText(String.format(Locale.US, "%.1f", weight));
                        
                	if (counter > 14) {
                    	mHandler.postDelayed(this, 25);
                	} else if (counter > 4) {
                		mHandler.postDelayed(this, 75);
                	} else {	
                		mHandler.postDelayed(this, 300); 
                	}
                }
        }
	};
	
	//******************************************  Minus Button  ********************************************
	
	public View.OnTouchListener minusOnTouchListener = new View.OnTouchListener() {
		
		private Rect rect;
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
            	v.setPressed(true); 
                rect = new Rect(minusWeight.getLeft(), minusWeight.getTop(), minusWeight.getRight(), minusWeight.getBottom());
                
                String weightString = weightText.getText().toString();
                if (weightString.length() > 0) {
        			try {
        				weight = Double.parseDouble(weightString);
        			} catch (NumberFormatException e) {
        				weight = 0;
        			}
                } else {
                	weight = 0;
                }
                
                // Disable swiping for viewpager when incrementing weight
                listener.fragDisableSwipe();
                
                counter = 0;
                mDown = true;
                mHandler.postDelayed(mDecrementRunnable, 5);        
            }

            if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            	v.setPressed(false);
            	v.performClick();
                mDown = false;
                mHandler.removeCallbacks(mDecrementRunnable);
                
                // Reenable swiping for viewpager when finished incrementing weight
                listener.fragEnableSwipe();
            }

            if(event.getAction() == MotionEvent.ACTION_MOVE && !rect.contains(minusWeight.getLeft() + (int)event.getX(), minusWeight.getTop() +(int)event.getY())) {
            	v.setPressed(false);
                mDown = false;
                mHandler.removeCallbacks(mDecrementRunnable);
                
                // Reenable swiping for viewpager when finished incrementing weight
                listener.fragEnableSwipe();
            }

            return true;
    	}
	};

	/**
	 * Same step sizes and timing as the increment runnable, but it subtracts and clamps at zero.
	 * For example, 0.3 minus a 1.0 step shows 0.0.
	 */
	private final Runnable mDecrementRunnable = new Runnable() {
        public void run() {   
                if (mDown) {
                	
                	counter++;
                	if (counter < 11 && incrementByTenths) {
                		weight -= incrementWeight;
                	} else {
                		weight -= (incrementWeight * 10);
                	}
                	
                	if (weight < 0) {
                		weight = 0;
                	}

                	weightText.setText(String.format(Locale.US, "%.1f", weight));
                        
                	if (counter > 14) {
                    	mHandler.postDelayed(this, 25); 
                	} else if (counter > 4) {
                		mHandler.postDelayed(this, 75);
                	} else {	
                		mHandler.postDelayed(this, 300); 
                	}
                }
        }
	};
	
	/**
	 * Dismisses a progress dialog left showing by a save that completed successfully or is still
	 * running when the fragment is destroyed.
	 */
	@Override
	public void onDestroy() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		super.onDestroy();
	}
}
