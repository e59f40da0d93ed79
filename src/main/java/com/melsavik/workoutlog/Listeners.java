/*
 * Callback interfaces that dialogs, fragments, timers, graphs and summary lists use to report user
 * actions and changing state back to whatever object implements them. Each interface only declares
 * methods; all the work happens in the implementing classes. Integer positions and plain strings
 * carry the data, so implementers must read them in the same order and meaning the caller uses.
 */
package com.melsavik.workoutlog;

import android.app.Activity;

import java.util.ArrayList;

public class Listeners {
    public interface DateDialogFragmentListener {
        void updateChangedDate(int year, int month, int day);
    }

    public interface TimeDialogFragmentListener {
        void updateChangedTime(int hour, int minute);
    }

    /**
     * Both methods identify the set by its position; updateSet passes reps, weight and note as
     * text, unparsed.
     */
    public interface SetDialogFragmentListener {
        void updateSet(String setreps, String setweight, String setnote, int setPosition);
        void deleteSet(int setPosition);
    }

    /**
     * The boolean tells the implementer whether logging should continue after the save, or whether
     * the cancel was confirmed.
     */
    public interface RunRoutineDialogFragmentListener{
        void saveMethod(boolean keepLogging);
        void cancelMethod(boolean cancel);
    }
    public interface RunRoutineQuitDialogFragmentListener{
        void quitMethod(boolean keepLogging);
    }
    /**
     * graphClicked reports the index of the selected graph point, and graphClickedNone reports
     * that the selection was cleared.
     */
    public interface GraphClickListener{
        void graphClicked(int position);
        void graphClickedNone();
    }

    public interface TimerFragmentListener {
        void updateTimer(int minutes, int seconds);
    }

    /**
     * onUpdate gets the remaining minutes and seconds on each tick, onFinish is called at the end,
     * and onPermissions asks the implementer to deal with permissions.
     */
    public interface TimerUpdateListener {
        void onUpdate(int minutes, int seconds);
        void onFinish();
        void onPermissions();
    }

    public interface StopWatchUpdateListener {
        void onUpdate(int hours, int minutes, int seconds);
    }
    public interface SummaryListener {
        void onDelete(int position);
        void onEdit(int position);
    }
    public interface SummaryDeleteCardioListener {
        void onDelete();
    }
    public interface SummaryDeleteStrengthListener {
        void onDelete();
    }

    public interface QuitDialogFragmentListener{
        void saveMethod(boolean dontAskAgain);
        void cancelMethod(boolean dontAskAgain);
    }

    /**
     * The checkEmpty and force flags on forward and backward moves let the fragment control
     * whether empty input is checked or skipped. setOnSaveInstanceState passes every field's
     * current text so the host can keep it across a recreation.
     */
    public interface CardioFragmentListener {
        void fragForward(boolean checkEmpty, int exercisePotision, boolean force);
        void fragBackward(boolean checkEmpty, int exercisePosition, boolean force);
        StopWatchService getStopWatchService();
        void startStopwatch();
        void resetStopwatch();
        void setOnSaveInstanceState(String exercise, String setExercise, String reps, String weight, String time,
                                    String distance, String note);
        void clearOnSaveInstanceState();
        void fragSetCardioFragmentDestroyed(boolean fragSetCardioFragmentDestroyed);
        void hideKeyboardCardio(Activity mainActivity);
    };

    /**
     * The superset moves hand over the current set list together with the unsaved exercise, reps
     * and weight, so the host can store them before switching exercise.
     */
    public interface StrengthFragmentListener {
        void fragForward(boolean checkEmpty, int exercisePotision, boolean force);
        void fragBackward(boolean checkEmpty, int exercisePotision, boolean force);
        void fragDisableSwipe();
        void fragEnableSwipe();
        void startTimer();
        void resetTimer();
        void setOnSaveInstanceState(String exerciseType, String reps, String weight, ArrayList<String[]> setArrayList);
        void clearOnSaveInstanceState();
        void fragSetStrengthFragmentDestroyed(boolean fragSetStrengthFragmentDestroyed);
        void fragNextSuperSet(ArrayList<String[]> setArrayList, String inputExercise, String reps, String weight);
        void fragPreviousSuperSet(ArrayList<String[]> setArrayList, String inputExercise, String reps, String weight);
        boolean fragEmptySuperSet();
        void hideKeyboardStrength(Activity mainActivity);
        void checkPermissions();
    };

    public interface WeightFragmentListener{
        void fragDisableSwipe();
        void fragEnableSwipe();
        void fragSetWeightFragmentDestroyed(boolean fragSetWeightFragmentDestroyed);
        void hideKeyboardWeight(Activity mainActivity);
    };

    public interface StickyNoteListener {
        void updateStickyNote();
    }
}
