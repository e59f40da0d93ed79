/*
 * Defines the app's SQLite schema as table and column name constants plus one CREATE statement per
 * table, and opens the workoutlog.db file through SQLiteOpenHelper. On a fresh install onCreate
 * builds all ten tables at version 1. The column constants are meant for queries elsewhere, and
 * several tables share names such as date_id, exercise_id and type. onUpgrade does nothing, so the
 * schema stays as first created on every existing install.
 */
package com.melsavik.workoutlog;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {
	// Database creation constants
	public static final String TABLE_WORKOUTS = "workouts";
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_DATE = "date";
	public static final String COLUMN_TIME = "time";
	public static final String COLUMN_EXERCISE = "exercise";
	public static final String COLUMN_EXERCISE_ID = "exercise_id";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_COMMENT = "comment";
	public static final String COLUMN_ROUTINE = "routine";
	// Database creation sql statements
	public static final String DATABASE_CREATE_WORKOUTS = "create table workouts( id integer primary key autoincrement, date text not null, time text not null, exercise_id integer not null, exercise text not null, type text not null, comment text, routine_id integer);";
	/**
	 * SQLiteOpenHelper calls onCreate when the file does not exist yet and onUpgrade when the
	 * stored version is lower than this number.
	 */
	private static final int DATABASE_VERSION = 1;

	public static final String TABLE_CARDIO = "cardio";
	public static final String COLUMN_DATE_ID = "date_id";
	public static final String COLUMN_DISTANCE = "distance";
	public static final String COLUMN_HEART = "heart";
	public static final String COLUMN_CALORIES = "calories";
	/**
	 * Only date_id is required here; time, distance, heart and calories may be null.
	 */
	public static final String DATABASE_CREATE_CARDIO = "create table cardio( id integer primary key autoincrement, date_id integer not null, time text, distance double, heart integer, calories double);";

	public static final String TABLE_ROUTINES = "routines";
	public static final String COLUMN_ROUTINE_ID = "routine_id";
	public static final String DATABASE_CREATE_ROUTINES = "create table routines( id integer primary key autoincrement, routine text not null);";

	public static final String TABLE_EXERCISES = "exercises";
	/**
	 * Same string as COLUMN_DATE, so either constant names the date column of both the workouts
	 * and prodate tables.
	 */
	public static final String COLUMN_PRODATE = "date";
	public static final String DATABASE_CREATE_EXERCISES = "create table exercises( id integer primary key autoincrement, exercise text not null, type text not null, comment text);";

	public static final String TABLE_EXERCISETOROUTINE = "exercisetoroutine";
	public static final String COLUMN_ORDER = "order_id";
	public static final String COLUMN_LINKED = "linked";
	public static final String COLUMN_POSITION = "position";
	/**
	 * SQLite has no boolean storage class, so linked is stored as an integer; position is text
	 * even though order_id holds the ordering number.
	 */
	public static final String DATABASE_CREATE_EXERCISETOROUTINE = "create table exercisetoroutine( id integer primary key autoincrement, routine_id integer not null, order_id integer not null, exercise text not null, exercise_id integer not null, linked boolean not null, position text not null, type text not null);";

	public static final String TABLE_CATEGORIES = "categories";
	public static final String COLUMN_CATEGORY = "category";
	public static final String DATABASE_CREATE_CATEGORIES = "create table categories( id integer primary key autoincrement, category text not null);";

	public static final String TABLE_EXERCISETOCATEGORY = "exercisetocategory";
	public static final String COLUMN_CATEGORY_ID = "category_id";
	/**
	 * Each exercise row stores both its name and its exercise_id, so a rename has to update both
	 * tables as well as exercises.
	 */
	public static final String DATABASE_CREATE_EXERCISETOCATEGORY = "create table exercisetocategory( id integer primary key autoincrement, category_id integer not null, exercise text not null, exercise_id integer not null, type text not null);";

	public static final String TABLE_REPS = "reps";
	public static final String COLUMN_WEIGHT = "weight";
	public static final String COLUMN_REP = "rep";
	/**
	 * Here weight is a required double, while the weight table below stores its weight as nullable
	 * text.
	 */
	public static final String DATABASE_CREATE_REPS = "create table reps( id integer primary key autoincrement, date_id integer not null, weight double not null, rep integer not null);";

	public static final String TABLE_WEIGHT = "weight";
	public static final String DATABASE_CREATE_WEIGHT = "create table weight( id integer primary key autoincrement, date_id integer not null, weight text);";

	public static final String TABLE_PRODATE = "prodate";
	public static final String DATABASE_CREATE_PRODATE = "create table prodate( id integer primary key autoincrement, date text not null);";
	private static final String DATABASE_NAME = "workoutlog.db";

	public MySQLiteHelper(Context context) {
		// Passing a handler replaces the platform's default one, which deletes a corrupt database
		// file; this handler only logs the file's path.
		super(context, DATABASE_NAME, null, DATABASE_VERSION, new DatabaseErrorHandler() {

			@Override
			public void onCorruption(SQLiteDatabase dbObj) {
				Log.d("SWL.MySQLiteHelper", "MySQLiteHelper sqlite onCorruption " + dbObj.getPath());
			}
		});
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// SQLiteOpenHelper runs onCreate inside one transaction, so a failing statement leaves no
		// partial schema. None of the tables declare foreign keys, so their order here does not
		// matter.
		database.execSQL(DATABASE_CREATE_WORKOUTS);
		database.execSQL(DATABASE_CREATE_EXERCISES);
		database.execSQL(DATABASE_CREATE_REPS);
		database.execSQL(DATABASE_CREATE_CARDIO);
		database.execSQL(DATABASE_CREATE_ROUTINES);
		database.execSQL(DATABASE_CREATE_EXERCISETOROUTINE);
		database.execSQL(DATABASE_CREATE_CATEGORIES);
		database.execSQL(DATABASE_CREATE_EXERCISETOCATEGORY);
		database.execSQL(DATABASE_CREATE_WEIGHT);
		database.execSQL(DATABASE_CREATE_PRODATE);
	}

	/**
	 * Raising DATABASE_VERSION calls this empty method, so tables or columns added to the
	 * constants above would not appear on an existing install unless they are created here.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
