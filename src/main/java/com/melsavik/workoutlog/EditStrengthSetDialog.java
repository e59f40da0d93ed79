/*
 * Shows a dialog for editing one strength set's reps and weight, then hands the edited text back
 * through a listener. newInstance stores the listener in a static field and puts the set and its
 * position in the fragment arguments, and onCreateDialog reads them back to fill the two fields.
 * Four press-and-hold buttons share the reps, weight, counter and mDown fields: each ACTION_DOWN
 * reads the field's text and starts a Handler runnable that keeps stepping with shorter delays
 * until the finger lifts or slides off. onStart wires the Save button so an empty reps field shows
 * a sliding error instead of closing.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.textfield.TextInputLayout;

import java.util.Locale;

public class EditStrengthSetDialog extends DialogFragment {

	/**
	 * Context for preferences, inflation and animation loading; set in onAttach and cleared in
	 * onDetach, so it is only usable while attached.
	 */
	private Activity mActivity;
	private LinearLayout error;
	private TextView errorText;
	private LinearLayout repButtonsLayout;
	private EditText repsNumberOf;
	private LinearLayout addReps;
	private LinearLayout minusReps;
	private LinearLayout weightButtonsLayout;
	private EditText repsWeight;
	private LinearLayout addWeight;
	private LinearLayout minusWeight;
	private TextInputLayout repsWeightLayout;
	/**
	 * Working value for the reps buttons, re-read from the text field on each press and written
	 * back on each tick.
	 */
	private int reps = 0;
	private double weight = 0.0;
	private int increment = 1;
	private double incrementWeight = 0.1;
	/**
	 * True while a step button is held; every runnable checks it before stepping or rescheduling,
	 * so clearing it stops the repeat even if a post is already queued.
	 */
	private boolean mDown;
	/**
	 * Ticks since the current press began, reset on ACTION_DOWN; it picks the repeat delay and,
	 * for weight, the step size.
	 */
	private int counter = 0;
	private boolean incrementByTenths = false;
	/**
	 * Static, so the listener from the most recent newInstance call is the one any shown instance
	 * reports to; it is not kept in the arguments bundle.
	 */
	static Listeners.SetDialogFragmentListener mListener;
	/**
	 * Reads set[0] as reps text and set[1] as weight text; set[2] is passed back unchanged on
	 * save.
	 */
	private String[] set;
	/**
	 * Zero-based index of the set; the title shows it plus one.
	 */
	private int position;
	protected static Preferences appPrefs;
	private Handler mHandler;
	private String TAG = "com.melsavik.workoutlog.EditStrengthSetDialog";
	
	@Override
	public void onAttach(Activity activity) {
		Log.d(TAG, "onAttach");
		super.onAttach(activity);
		mActivity = activity;
	}
	
	@Override
	public void onDetach() {
		Log.d(TAG, "onDetach");
		super.onDetach();
		mActivity = null;
	}
	
	/**
	 * Builds the dialog with its set and position in the arguments, which survive recreation,
	 * while the listener goes only into the static field.
	 */
	public static EditStrengthSetDialog newInstance(Listeners.SetDialogFragmentListener listener, String[] set, int position) {
		mListener = listener;
	    EditStrengthSetDialog f = new EditStrengthSetDialog();
	    Bundle bundle = new Bundle();
	    bundle.putStringArray("set", set);
	    bundle.putInt("position", position);
	    f.setArguments(bundle);
	    return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A dialog that the framework restores (its host rebuilt) has no listener for the new
		// host, only the old one's or none, so it closes rather than lose the choice.
		if (savedInstanceState != null) {
			setShowsDialog(false);
			dismiss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder;
		View view = null;
		// Preferences are read fresh each time the dialog is built, so changes to increment or
		// unit settings apply the next time it opens.
		appPrefs = new Preferences(mActivity);
		
		mHandler = new Handler();
		
		position = getArguments().getInt("position");
		set = getArguments().getStringArray("set");
		
		view = View.inflate(mActivity, R.layout.editstrengthsetdialog, null);
		error = (LinearLayout) view.findViewById(R.id.error);
		errorText = (TextView) view.findViewById(R.id.errorText);
		repButtonsLayout = (LinearLayout) view.findViewById(R.id.repButtonsLayout);
		repsNumberOf = (EditText) view.findViewById(R.id.repsNumberOf);
		addReps = (LinearLayout) view.findViewById(R.id.addReps);
		minusReps = (LinearLayout) view.findViewById(R.id.minusReps);
		weightButtonsLayout = (LinearLayout) view.findViewById(R.id.weightButtonsLayout);
		repsWeight = (EditText) view.findViewById(R.id.repsWeight);
		addWeight = (LinearLayout) view.findViewById(R.id.addWeight);
		minusWeight = (LinearLayout) view.findViewById(R.id.minusWeight);
		repsWeightLayout = (TextInputLayout) view.findViewById(R.id.repsWeightLayout);

		// When increment buttons are turned off, both button rows are hidden and the fields can
		// only be typed into.
		if (!appPrefs.getIncrementButtonsOn()) {
			repButtonsLayout.setVisibility(View.GONE);
			weightButtonsLayout.setVisibility(View.GONE);
		}

		incrementByTenths = appPrefs.getIncrementByTenths();
	
		repsNumberOf.setText(set[0]);
		// A stored weight of "0" leaves the field empty so the hint shows instead of a zero.
		if (!set[1].equalsIgnoreCase("0"))
			repsWeight.setText(set[1]);
		// Only the hint changes with the unit setting; the weight value itself is not converted.
		if (appPrefs.isStandard())
			repsWeightLayout.setHint("WEIGHT (LB)");
		else
			repsWeightLayout.setHint("WEIGHT (KG)");
		
		addReps.setOnTouchListener(addRepsOnTouchListener);
		minusReps.setOnTouchListener(minusRepsOnTouchListener);
		
		addWeight.setOnTouchListener(addWeightOnTouchListener);
		minusWeight.setOnTouchListener(minusWeightOnTouchListener);
		
		builder = new AlertDialog.Builder(mActivity);
		builder.setTitle("Edit set " + (position + 1));
		builder.setView(view);
		// The real click handling is attached in onStart so the dialog can stay open on invalid input
		builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {
       	   public void onClick(DialogInterface dialog, int which) {
         }});
		 
		// The empty handler still closes the dialog, because AlertDialog dismisses after a button
		// click, and the listener is not called, so cancelling discards the edits.
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {		
	       public void onClick(DialogInterface dialog, int id) {
	      }});
		return builder.create();
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// getDialog returns null for a restored instance, since onCreate turned off showsDialog
		// and no dialog was built.
		final AlertDialog d = (AlertDialog)getDialog();
		if(d != null)
		{
		    // Setting the button's own View listener replaces AlertDialog's handler, which would
		    // otherwise dismiss on every click.
		    Button positiveButton = (Button) d.getButton(Dialog.BUTTON_POSITIVE);
		    positiveButton.setOnClickListener(new View.OnClickListener()
		    {
		        @Override
		        public void onClick(View v)
		        {
		        	// Only reps are required; an empty weight field is accepted and passed back as
		        	// an empty string.
		        	if (repsNumberOf.getText().length() < 1) {
		        		errorText.setText("Enter number of reps");
		    			// The banner slides down over 500 ms, waits 3000 ms through slideUp's
		    			// start offset, slides up over 500 ms, then is hidden, about 4 s after the
		    			// click.
		    			Animation slideDown = AnimationUtils.loadAnimation(mActivity, R.anim.slidedown);
		    			slideDown.setDuration(500);
		    			final Animation slideUp = AnimationUtils.loadAnimation(mActivity, R.anim.slideup);
		    			slideUp.setAnimationListener(new Animation.AnimationListener() {
		    				@Override
		    				public void onAnimationEnd(Animation animation) {
		    					error.setVisibility(View.GONE);
		    				}
		    				@Override
		    				public void onAnimationRepeat(Animation animation) {
		    				}
		    				@Override
		    				public void onAnimationStart(Animation animation) {
		    				}});
		    			slideUp.setDuration(500);
		    			slideUp.setStartOffset(3000);
		    			slideDown.setAnimationListener(new Animation.AnimationListener() {
		    				@Override
		    				public void onAnimationEnd(Animation animation) {
		    					error.startAnimation(slideUp);
		    				}
		    				@Override
		    				public void onAnimationRepeat(Animation animation) {
		    				}
		    				@Override
		    				public void onAnimationStart(Animation animation) {
		    				}});
		    			error.setVisibility(View.VISIBLE);
		    			error.startAnimation(slideDown);
		        	} else {
			            // The dialog closes first, then the listener receives the raw field text,
			            // the untouched set[2] and the position.
			            dismiss();
			            if (mListener != null) {
			            	mListener.updateSet(repsNumberOf.getText().toString(), repsWeight.getText().toString(), set[2], position);
			            }
		        	}
		        }
		    });
		}
	}

	 /**
	  * Captures the button's bounds on press, in its parent's coordinates; move events are
	  * relative to the button, so adding its left and top converts them for the bounds test, and
	  * sliding off stops the repeat like a lift. Returning true consumes every event, so no click
	  * handler on the button runs.
	  */
	 public View.OnTouchListener addRepsOnTouchListener = new View.OnTouchListener() {
		 private Rect rect;
	     public boolean onTouch(View v, MotionEvent event) {
	         if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        	 v.setPressed(true);
	        	 rect = new Rect(addReps.getLeft(), addReps.getTop(),
	        			 addReps.getRight(), addReps.getBottom());
	        	 counter = 0;
		    	 String stringReps = repsNumberOf.getText().toString();
		    	 
				 if (stringReps.length() > 0) {
					reps = Integer.parseInt(stringReps);
				 } else {
					reps = 0;
				 }
				 mDown = true;
				 // The first step comes 5 ms after the press; later steps follow the delays chosen
				 // in the runnable.
				 mHandler.postDelayed(mIncrementRepsRunnable, 5);
	         }
	         if (   (event.getAction() == MotionEvent.ACTION_UP) ||
	                (event.getAction() == MotionEvent.ACTION_CANCEL)) {
	        	 v.setPressed(false);
	        	 mDown = false;
		         mHandler.removeCallbacks(mIncrementRepsRunnable);
	         }
	         if (event.getAction() == MotionEvent.ACTION_MOVE) {
	        	 if (!rect.contains(addReps.getLeft() + (int) event.getX(), addReps.getTop() + (int) event.getY())) {
	        		 v.setPressed(false);
	        		 mDown = false;
	        		 mHandler.removeCallbacks(mIncrementRepsRunnable);
	        	 }
	         }
	         return true;
	     }
	 };
	 
	 /**
	  * Mirrors the add listener but drives the decrement runnable; both share counter and mDown,
	  * so only one held button is tracked at a time.
	  */
	 public View.OnTouchListener minusRepsOnTouchListener = new View.OnTouchListener() {
		 private Rect rect;
	     public boolean onTouch(View v, MotionEvent event) {
	         if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        	 v.setPressed(true);
	        	 rect = new Rect(minusReps.getLeft(), minusReps.getTop(),
	        			 minusReps.getRight(), minusReps.getBottom());
	        	 counter = 0;
		    	 String stringReps = repsNumberOf.getText().toString();
		    	 
				 if (stringReps.length() > 0) {
					reps = Integer.parseInt(stringReps);
				 } else {
					reps = 0;
				 }
				 mDown = true;
				 mHandler.postDelayed(mDecrementRepsRunnable, 5);
	         }
	         if (   (event.getAction() == MotionEvent.ACTION_UP) ||
	        		(event.getAction() == MotionEvent.ACTION_CANCEL)) {
	        	 v.setPressed(false);
	        	 mDown = false;
		         mHandler.removeCallbacks(mDecrementRepsRunnable);
	         }
	         if (event.getAction() == MotionEvent.ACTION_MOVE) {
	        	 if (!rect.contains(minusReps.getLeft() + (int) event.getX(), minusReps.getTop() + (int) event.getY())) {
	        		 v.setPressed(false);
	        		 mDown = false;
	        		 mHandler.removeCallbacks(mDecrementRepsRunnable);
	        	 }
	         }
	         return true;
	     }
	 };

	 /**
	  * Adds one rep per tick and reschedules itself while held: after ticks 1 to 4 it waits 300
	  * ms, after ticks 5 to 14 it waits 75 ms, and after tick 15 onward it waits 25 ms, so a long
	  * hold speeds up.
	  */
	 private final Runnable mIncrementRepsRunnable = new Runnable() {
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
	                	mHandler.postDelayed(this, 300);
	            }
	        }
	    };
	    
	    private final Runnable mDecrementRepsRunnable = new Runnable() {
	        public void run() {
	            if (mDown) {
	            	counter++;
	            	reps = reps - increment;
	            	// Reps are clamped at zero, so holding minus at 0 keeps showing 0.
	            	if (reps < 0) reps = 0;
	            	repsNumberOf.setText(Integer.toString(reps));
	                if (counter > 14)
	                	mHandler.postDelayed(this, 25);
	                else if (counter > 4)
	                	mHandler.postDelayed(this, 75);
	                else
	                	mHandler.postDelayed(this, 300);
	            }
	        }
	    };
	    
	    public View.OnTouchListener addWeightOnTouchListener = new View.OnTouchListener() {
			private Rect rect;

	     public boolean onTouch(View v, MotionEvent event) {
	         if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        	 v.setPressed(true);
		         rect = new Rect(addWeight.getLeft(), addWeight.getTop(),
		        		 addWeight.getRight(), addWeight.getBottom());
	        	 String stringWeight = repsWeight.getText().toString();
			     // A lone "." or empty text counts as 0.0, since Double.parseDouble would reject
			     // it.
			     if (stringWeight.length() > 0 && !stringWeight.equals(".")) {
			       weight = Double.parseDouble(stringWeight);
			     } else {
			       weight = 0.0;
			     }
		         counter = 0;
				 mDown = true;
				 mHandler.postDelayed(mIncrementWeightRunnable, 5);
	         }
	         if (   (event.getAction() == MotionEvent.ACTION_UP) ||
	                (event.getAction() == MotionEvent.ACTION_CANCEL) ) {
	        	 v.setPressed(false);
	        	 mDown = false;
		         mHandler.removeCallbacks(mIncrementWeightRunnable);
	         }
	         if (event.getAction() == MotionEvent.ACTION_MOVE) {
	        	 if (!rect.contains(addWeight.getLeft() + (int) event.getX(), addWeight.getTop() + (int) event.getY())) {
	        		 v.setPressed(false);
	        		 mDown = false;
	        		 mHandler.removeCallbacks(mIncrementWeightRunnable);
	        	 }
	         }
	         return true;}};
	    
	    /**
	     * Steps the weight with the same speed-up as reps, plus a fastest 5 ms delay after tick
	     * 40. With tenths on, the first ten ticks add 0.1 and later ticks add 1.0: starting at
	     * 50.0, tick 10 shows 51.0 and tick 11 shows 52.0. With tenths off, every tick adds 1.0.
	     */
	    private final Runnable mIncrementWeightRunnable = new Runnable() {
	        public void run() {
	            if (mDown) {
	                counter++;
	                if (counter < 11 && incrementByTenths)
	                	weight = weight + incrementWeight;
	                else
	                	weight = weight + incrementWeight * 10;
	                // Locale.US keeps a period as the decimal mark, so the text parses again with
	                // Double.parseDouble on the next press; showing one decimal also means each
	                // press restarts from the rounded value.
	                repsWeight.setText(String.format(Locale.US, "%.1f", weight));
	                if (counter > 39)
	                	mHandler.postDelayed(this, 5);
	                else if (counter > 14)
	                	mHandler.postDelayed(this, 25);
	                else if (counter > 4)
	                	mHandler.postDelayed(this, 75);
	                else
	                	mHandler.postDelayed(this, 300);
	            }
	        }
	    };
	    
	    /**
	     * Same touch handling as the add-weight listener, driving the decrement runnable instead.
	     */
	    public View.OnTouchListener minusWeightOnTouchListener = new View.OnTouchListener() {
	 	    private Rect rect;

	     public boolean onTouch(View v, MotionEvent event) {
	         if (event.getAction() == MotionEvent.ACTION_DOWN) {
	        	 v.setPressed(true);
		         rect = new Rect(minusWeight.getLeft(), minusWeight.getTop(),
		        		 minusWeight.getRight(), minusWeight.getBottom());
	    	     String stringWeight = repsWeight.getText().toString();
			     if (stringWeight.length() > 0 && !stringWeight.equals(".")) {
			       weight = Double.parseDouble(stringWeight);
			     } else {
			       weight = 0.0;
			     }
		         counter = 0;
				 mDown = true;
				 mHandler.postDelayed(mDecrementWeightRunnable, 5);
	         }
	         if (   (event.getAction() == MotionEvent.ACTION_UP) ||
	                (event.getAction() == MotionEvent.ACTION_CANCEL) ) {
	        	 v.setPressed(false);
	        	 mDown = false;
		         mHandler.removeCallbacks(mDecrementWeightRunnable);
	         }
	         if (event.getAction() == MotionEvent.ACTION_MOVE) {
	        	 if (!rect.contains(minusWeight.getLeft() + (int) event.getX(), minusWeight.getTop() + (int) event.getY())) {
	        		 v.setPressed(false);
	        		 mDown = false;
	        		 mHandler.removeCallbacks(mDecrementWeightRunnable);
	        	 }
	         }
	         return true;}};
	    
	    private final Runnable mDecrementWeightRunnable = new Runnable() {
	        public void run() {
	            if (mDown) {
	                counter++;
	                if (counter < 11 && incrementByTenths)
	                	weight = weight - incrementWeight;
	                else
	                	weight = weight - incrementWeight * 10;
	                // Clamps at zero, so a 0.3 weight stepped down by 1.0 shows 0.0 rather than a
	                // negative value.
	                if (weight < 0) weight = 0;
	                repsWeight.setText(String.format(Locale.US, "%.1f", weight));
	                if (counter > 39)
	                	mHandler.postDelayed(this, 5);
	                else if (counter > 14)
	                	mHandler.postDelayed(this, 25);
	                else if (counter > 4)
	                	mHandler.postDelayed(this, 75);
	                else
	                	mHandler.postDelayed(this, 300);
	            }
	        }
	    };
	    
		/**
		 * Cancelling by back press or outside tap still closes the dialog by default but never
		 * calls the listener.
		 */
		@Override
		public void onCancel(DialogInterface dialog) {
		}
}
