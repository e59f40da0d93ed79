/*
 * Holds one logged exercise entry with its name, ids, date, time, type and notes, plus either a
 * list of set rows for strength work or a single String array for cardio, depending on which
 * constructor built it.
 */
package com.melsavik.workoutlog;

import java.util.ArrayList;

public class Exercises {
    private String exerciseName;
    private String units;
    private int id;
    private String exerciseID;
    private String date;
    private String time;
    private String type;
    private String notes;
    private ArrayList<String[]> reps = null;
    private String[] cardio = null;

    /**
     * Strength entry, so cardio stays null. id is unboxed from Integer, so passing null throws.
     */
    public Exercises(String exerciseName, Integer id, String exerciseID, String date, String time, ArrayList<String[]> reps, String type, String notes) {
        this.exerciseName = exerciseName;
        this.id = id;
        this.exerciseID = exerciseID;
        this.date = date;
        this.time = time;
        this.reps = reps;
        this.type = type;
        this.notes = notes;
    }

    /**
     * Cardio entry, so reps stays null; the id is unboxed the same way.
     */
    public Exercises(String exerciseName, Integer id, String exerciseID, String date, String time, String[] cardio, String type, String notes) {
        this.exerciseName = exerciseName;
        this.exerciseID = exerciseID;
        this.id = id;
        this.date = date;
        this.time = time;
        this.cardio = cardio;
        this.type = type;
        this.notes = notes;
    }

    public String getExerciseName() {
        return this.exerciseName;
    }

    public Integer getID() {
        return this.id;
    }

    public String getExerciseID() {
        return this.exerciseID;
    }

    public String getDate() {
        return this.date;
    }

    public String getTime() {return this.time;}

    public ArrayList<String[]> getReps() {
        return this.reps;
    }

    public int getRepsSize() {
        // Cardio entries report 0 without touching reps; any other type needs a non-null reps
        // list, and type itself must not be null.
        if (type.equalsIgnoreCase("cardio")) {
            return 0;
        } else {
            return this.reps.size();
        }
    }

    public String[] getCardio() {
        return this.cardio;
    }

    public String getType() {
        return this.type;
    }

    public String getUnits() { return this.units; }

    public String getNotes() {
        // Null notes come back as an empty string, so callers can use the result directly.
        if (notes == null) {
            return "";
        } else {
            return notes;
        }
    }
}
