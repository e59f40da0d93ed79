/*
 * Shows a dialog for creating a new exercise, storing it in SQLite, and optionally tying it to a
 * category that already exists or one created on the spot. onCreateDialog loads the category names
 * from the database and builds both spinners, then onStart replaces the Save button's handler so
 * that failed checks keep the dialog open. A valid save inserts the exercise row, any new category
 * row and a row in exercisetocategory, then notifies the host activity through
 * NoticeDialogListener. Each database step first calls checkDBForOpen, and close() afterwards
 * closes the helper, so the connection is reopened every time it is needed.
 */
package com.melsavik.workoutlog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Needs an attached host Activity that implements NoticeDialogListener, because onCreateDialog and
 * the click handler both use mActivity and mListener.
 */
public class AddExerciseDialog extends DialogFragment
	{
		private String TAG = "com.melsavik.workoutlog.AddExerciseDialog";
		
		/**
		 * Opened lazily by checkDBForOpen and closed through dbHelper in close(), so it can be
		 * closed or null between uses.
		 */
		private SQLiteDatabase database;
		/**
		 * Created in onCreateDialog, so open() and close() only work after the dialog has been
		 * built.
		 */
		private MySQLiteHelper dbHelper;
		/**
		 * Set in onAttach and cleared in onDetach, so code that uses it must run while the
		 * fragment is attached.
		 */
		private Activity mActivity;
		private Spinner type;
		private Spinner category;
		private EditText newExerciseName;
		private EditText newCategoryName;
		private RelativeLayout categoryLayout;
		private RelativeLayout sinnerLayout;
		private LinearLayout error;
		private TextView errorText;
		
		/**
		 * Holds the database id for each entry in the category spinner, in the same order, so a
		 * spinner position maps straight to an id. Index 0 holds "-1" for the blank entry.
		 */
		private ArrayList<String> categoryID;
		/**
		 * The last entry, "Type", is only a hint: the type adapter hides it from the dropdown, and
		 * position 2 means no type has been chosen.
		 */
		private ArrayList<String> typeList;
		
		/* The activity that creates an instance of this dialog fragment must
		 * implement this interface in order to receive event callbacks. */
		public interface NoticeDialogListener
			{
				/**
				 * Receives true only when the save ran the new-category branch, which sets the
				 * click handler's local category id; otherwise it receives false.
				 */
				public void onUpdateExercise(boolean hasCategory);
			}
		
		// Use this instance of the interface to deliver action events
		NoticeDialogListener mListener;
		
		// Override the Fragment.onAttach() method to instantiate the NoticeDialogListener
		@Override
		public void onAttach(Activity activity)
			{
				Log.d(TAG, "onAttach");
				// The cast below fails at once if the host is of the wrong type, so the error
				// appears on attach instead of on the first save.
				super.onAttach(activity);
				
				mActivity = activity;
				
				// Verify that the host activity implements the callback interface
				try
					{
						// Instantiate the NoticeDialogListener so we can send events to the host
						mListener = (NoticeDialogListener) activity;
					}
				catch (ClassCastException e)
					{
						// The activity doesn't implement the interface, throw exception
						throw new ClassCastException(activity.toString() + " must implement NoticeDialogListener");
					}
			}
		
		/**
		 * Clearing mActivity here means the dialog cannot be rebuilt and the error animations
		 * cannot load once the fragment is detached.
		 */
		@Override
		public void onDetach()
			{
				Log.d(TAG, "onDetach");
				super.onDetach();
				mActivity = null;
			}
		
		// Get an instance of this dialog fragment
		public static AddExerciseDialog newInstance()
			{
				// Takes no arguments, so the fragment's state comes entirely from the database and
				// from the host activity.
				AddExerciseDialog frag = new AddExerciseDialog();
				
				return frag;
			}
		
		/**
		 * Inflating with a null root is expected for dialog content, which is why the lint warning
		 * is suppressed.
		 */
		@SuppressLint("InflateParams")
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
			{
				dbHelper = new MySQLiteHelper(mActivity);
				
				// Populate the categories array list
				
				typeList = new ArrayList<>();
				typeList.add("Strength");
				typeList.add("Cardio");
				typeList.add("Type");
				
				// Starts with an empty entry so that position 0 means no category, matching the
				// "-1" placed first in categoryID.
				ArrayList<String> categoryArray = new ArrayList<>();
				categoryArray.add("");
				
				categoryID = new ArrayList<>();
				categoryID.add("-1");
				
				// Opens the database with a writable connection even though this step only reads
				// it.
				checkDBForOpen();
				
				// The ORDER BY is placed in the selection string after an always-true condition,
				// so the rows come back sorted by category name.
				Cursor resultCategory = database.query("categories", new String[] {"id", "category"}, "1 = 1 ORDER BY category", null, null, null, null);
				
				// Because the do-while only runs after moveToFirst succeeds, an empty table leaves
				// just the blank entry in each list.
				if (resultCategory.moveToFirst() == true)
					do
						{
							categoryArray.add(resultCategory.getString(1));
							categoryID.add(resultCategory.getString(0));
							
							resultCategory.moveToNext();
						} while (resultCategory.isAfterLast() == false);
				
				resultCategory.close();
				
				// Closes the helper after reading; later steps reopen it through checkDBForOpen.
				close();
				
				View newView = View.inflate(mActivity, R.layout.addexercisedialog, null);
				
				newExerciseName = newView.findViewById(R.id.name);
				newCategoryName = newView.findViewById(R.id.categoryName);
				categoryLayout = newView.findViewById(R.id.categoryLayout);
				sinnerLayout = newView.findViewById(R.id.sinnerLayout);
				error = newView.findViewById(R.id.error);
				errorText = newView.findViewById(R.id.errorText);
				
				// Setup the type spinner
				
				type = newView.findViewById(R.id.type);
				
				ArrayAdapter<String> adapterType = new ArrayAdapter<String>(mActivity, R.layout.spinner, typeList)
					{
						@NonNull
						@Override
						public View getView(int position, View convertView, @NonNull ViewGroup parent)
							{
								// The selected view at position 2 is drawn with empty text and the
								// hidden item as a grey hint.
								View v = super.getView(position, convertView, parent);
								
								// Allows the spinner adapter to show a hint without messing up the onItemSpinnerSelected listener
								if (position == getCount())
									{
										((TextView) v.findViewById(R.id.text1)).setText("");
										((TextView) v.findViewById(R.id.text1)).setHint(getItem(getCount()));
									}
								
								return v;
							}
						
						@Override
						public int getCount()
							{
								return super.getCount() - 1;
							}
					};
				
				adapterType.setDropDownViewResource(R.layout.spinneritems);
				type.setAdapter(adapterType);
				type.setSelection(2);
				
				// Setup the category spinner
				
				category = newView.findViewById(R.id.category);
				
				// Only the closed spinner view gets the hint: position 0 holds an empty string, so
				// its text is empty and the hint shows through.
				ArrayAdapter<String> adapterCategory = new ArrayAdapter<String>(mActivity, R.layout.spinner, categoryArray)
					{
						@Override
						public View getView(int position, View convertView, @NonNull ViewGroup parent)
							{
								View v = super.getView(position, convertView, parent);
								
								// Allows the spinner adapter to show a hint without messing up the onItemSpinnerSelected listener
								
								if (position == 0)
									((TextView) v.findViewById(R.id.text1)).setHint("Category (optional)");
								
								return v;
							}
					};
				
				adapterCategory.setDropDownViewResource(R.layout.spinneritems);
				category.setAdapter(adapterCategory);
				
				// Setup the add new category button
				
				LinearLayout addCategory = newView.findViewById(R.id.add);
				LinearLayout chooseCategory = newView.findViewById(R.id.choose);
				
				// The add and choose buttons toggle between the spinner and the text field. The
				// save logic later reads categoryLayout's visibility to decide which of the two to
				// use.
				addCategory.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
							{
								sinnerLayout.setVisibility(View.GONE);
								categoryLayout.setVisibility(View.VISIBLE);
							}
					});
				
				chooseCategory.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
							{
								sinnerLayout.setVisibility(View.VISIBLE);
								categoryLayout.setVisibility(View.GONE);
							}
					});
				
				// Build the alert dialog
				
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setTitle("New exercise...");
				// The empty handlers are placeholders; Save is rewired in onStart, and Cancel just
				// closes the dialog through AlertDialog's default behaviour.
				builder.setView(newView).setPositiveButton("Save", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
							{
								
							}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
							{
								
							}
					});
				return builder.create();
			}
		
		// Avoids the dialog being dismissed when input is not correct
		@Override
		public void onStart()
			{
				super.onStart();
				
				// By onStart the AlertDialog exists and its buttons can be fetched. A listener set
				// directly on the button takes the place of the builder's one, which would dismiss
				// the dialog.
				AlertDialog d = (AlertDialog) getDialog();
				if (d != null)
					{
						Button positiveButton = d.getButton(Dialog.BUTTON_POSITIVE);
						positiveButton.setOnClickListener(new View.OnClickListener()
							{
								@Override
								public void onClick(View v)
									{
										// Despite its name, true means a check failed, so the
										// dialog stays open and shows errorMessage.
										boolean wantToCloseDialog = false;
										String errorMessage = "";
										// This local shadows the field list of the same name. It
										// stays -1 unless a new category is inserted, and the
										// existing-category branch reaches the list through
										// AddExerciseDialog.this.
										int categoryID = -1;
										
										// Make sure the user entered an exercise name
										
										if (newExerciseName.getText().toString().trim().length() > 0)
											{
												// Make sure the user chose an exercise type
												
												if (type.getSelectedItemPosition() != 2)
													{
														// Make sure the user hasn't already entered this exercise
														
														checkDBForOpen();
														
														// The name is matched case-insensitively after
														// removing line breaks, trimming and doubling
														// quotes. For example, "O'Brien Row \n" becomes
														// O''Brien Row, lowered by SQLite.
														Cursor resultName = database.query("exercises", new String[]{"id", "exercise"}, "LOWER(exercise) = LOWER('" + newExerciseName.getText().toString().replaceAll("[\n\r]", "").trim().replaceAll("'", "''") + "')", null, null, null, null);
														
														// Any matching row counts as a duplicate; only
														// whether a first row exists is used.
														boolean nameExists = resultName.moveToFirst();
														resultName.close();
														
														if (nameExists)
															{
																errorMessage = "Exercise already exists";
																wantToCloseDialog = true;
															}
														else
															{
																// Make sure the user didn't add a duplicate category if they entered a new one
																
																if (categoryLayout.getVisibility() == View.VISIBLE && newCategoryName.getText().toString().trim().length() > 0)
																	{
																		// The duplicate-category check only runs when the
																		// new-category field is showing and non-blank. A
																		// blank field while it is visible means no category.
																		checkDBForOpen();
																		
																		Cursor resultCategory = database.query("categories", new String[]{"id", "category"}, "LOWER(category) = LOWER('" + newCategoryName.getText().toString().replaceAll("[\n\r]", "").trim().replaceAll("'", "''") + "')", null, null, null, null);
																		
																		boolean categoryExists = resultCategory.moveToFirst();
																		resultCategory.close();
																		
																		if (categoryExists)
																			{
																				errorMessage = "Category already exists";
																				wantToCloseDialog = true;
																			}
																	}
																
																if (!wantToCloseDialog)
																	{
																		checkDBForOpen();
																		
																		// The type is stored in lower case using the
																		// spinner's position, for example position 0 gives
																		// "strength".
																		database.execSQL("INSERT INTO exercises (exercise, type) VALUES ('" + newExerciseName.getText().toString().replaceAll("[\n\r]", "").trim().replaceAll("'", "''") + "','" + typeList.get(type.getSelectedItemPosition()).toLowerCase(Locale.getDefault()) + "');");
																		
																		checkDBForOpen();
																		int exercise_id;
																		// last_insert_rowid() returns the id of the exercise
																		// just inserted on this same connection, which is
																		// then used as exercise_id in the link row.
																		Cursor exercises_id_result = database.rawQuery("SELECT last_insert_rowid()", null);
																		
																		if (exercises_id_result.moveToFirst())
																			exercise_id = exercises_id_result.getInt(0);
																		else
																			exercise_id = -1;
																		
																		exercises_id_result.close();
																		
																		if (exercise_id > -1)
																			{
																				if (categoryLayout.getVisibility() == View.VISIBLE && newCategoryName.getText().toString().trim().length() > 0)
																					{
																						checkDBForOpen();
																						
																						database.execSQL("INSERT INTO categories (category) VALUES ('" + newCategoryName.getText().toString().replaceAll("[\n\r]", "").trim().replaceAll("'", "''") + "');");
																						
																						checkDBForOpen();
																						int category_id;
																						Cursor category_id_result = database.rawQuery("SELECT last_insert_rowid()", null);
																						
																						if (category_id_result.moveToFirst())
																							category_id = category_id_result.getInt(0);
																						else
																							category_id = -1;
																						
																						category_id_result.close();
																						
																						// The link row is written only if the new category's
																						// id could be read back. The category row stays in
																						// the table either way.
																						if (category_id > -1)
																							{
																								checkDBForOpen();
																								
																								database.execSQL("INSERT INTO exercisetocategory (category_id, exercise, exercise_id, type) VALUES ('" + category_id + "','" + newExerciseName.getText().toString().replaceAll("[\n\r]", "").trim().replaceAll("'", "''") + "','" + exercise_id + "','" + typeList.get(type.getSelectedItemPosition()).toLowerCase(Locale.getDefault()) + "');");
																							}
																						
																						categoryID = category_id;
																					}
																				else if (category.getSelectedItemPosition() > 0)
																					{
																						checkDBForOpen();
																						
																						// The position of the existing category spinner
																						// picks the matching id from the parallel list;
																						// position 0 (no category) never reaches here
																						// because of the check above.
																						database.execSQL("INSERT INTO exercisetocategory (category_id, exercise, exercise_id, type) VALUES ('" + AddExerciseDialog.this.categoryID.get(category.getSelectedItemPosition()) + "','" + newExerciseName.getText().toString().replaceAll("[\n\r]", "").trim().replaceAll("'", "''") + "','" + exercise_id + "','" + typeList.get(type.getSelectedItemPosition()).toLowerCase(Locale.getDefault()) + "');");
																					}
																			}
																	}
															}
													}
												else
													{
														errorMessage = "Select a type";
														wantToCloseDialog = true;
													}
											}
										else
											{
												errorMessage = "Enter a name";
												wantToCloseDialog = true;
											}
										
										if (!wantToCloseDialog)
											{
												dismiss();
												
												// With the new-category branch the local id is set
												// to the inserted id, which is above -1 on success,
												// so the host is told a category was added.
												if (categoryID == -1)
													mListener.onUpdateExercise(false);
												else
													mListener.onUpdateExercise(true);
											}
										else
											{
												errorText.setText(errorMessage);
												
												// The error banner slides down over 500 ms and then,
												// through its listener, starts slideup.
												Animation slidedown = AnimationUtils.loadAnimation(mActivity, R.anim.slidedown);
												slidedown.setDuration(500);
												
												final Animation slideup = AnimationUtils.loadAnimation(mActivity, R.anim.slideup);
												slideup.setAnimationListener(new Animation.AnimationListener()
													{
														@Override
														public void onAnimationStart(Animation animation)
															{
																
															}
														
														@Override
														public void onAnimationEnd(Animation animation)
															{
																error.setVisibility(View.GONE);
															}
														
														@Override
														public void onAnimationRepeat(Animation animation)
															{
																
															}
													});
												slideup.setDuration(500);
												// The 3000 ms offset keeps the message readable for
												// about three seconds before the 500 ms slide up,
												// after which the banner is hidden again.
												slideup.setStartOffset(3000);
												
												slidedown.setAnimationListener(new Animation.AnimationListener()
													{
														@Override
														public void onAnimationStart(Animation animation)
															{
																
															}
														
														@Override
														public void onAnimationEnd(Animation animation)
															{
																error.startAnimation(slideup);
															}
														
														@Override
														public void onAnimationRepeat(Animation animation)
															{
																
															}
													});
												
												// The banner must be visible before the animation
												// starts, or the slide would not be seen.
												error.setVisibility(View.VISIBLE);
												error.startAnimation(slidedown);
											}
										
										// Runs after every click, success or failure, so no
										// connection stays open while the dialog waits for input.
										close();
									}
							});
					}
			}
		
		/**
		 * Does nothing and does not call super, so cancelling sends no callback to the host.
		 */
		@Override
		public void onCancel(DialogInterface dialog)
			{
				
			}
		
		private void open() throws SQLException
			{
				database = dbHelper.getWritableDatabase();
			}
		
		/**
		 * Reopens when there has never been a connection or when close() has closed the last one,
		 * so callers can query right after calling it.
		 */
		private void checkDBForOpen()
			{
				if (database != null)
					{
						if (!database.isOpen())
							open();
					}
				else
					open();
			}
		
		/**
		 * Closing the helper also closes the database it handed out, so the field is left closed
		 * rather than null.
		 */
		private void close()
			{
				dbHelper.close();
			}
	}
