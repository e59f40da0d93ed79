/*
 * Launches MainActivity under Robolectric while an ApiStandIn listens on port 8089. It then prints
 * the action bar title, each tab label, and the text of every shown, non-empty TextView in the
 * window. It does the same for the latest dialog if that dialog is still showing. The server is
 * stopped in the finally block, so the port is freed even when a step throws.
 */
package com.melsavik.workoutlog;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.ApiStandIn;

/**
 * Starts the app as Android does (the launcher activity, with the API stand-in on port 8089) and
 * prints what the first screen shows. Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        ApiStandIn api = ApiStandIn.start(8089);
        try {
            MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
            // setup() takes the activity to resumed; idling the main looper then runs the work it
            // posted, so the printed screen includes that work.
            shadowOf(Looper.getMainLooper()).idle();
            StringBuilder out = new StringBuilder("Title: " + app.getSupportActionBar().getTitle() + "\nTabs:");
            TabLayout tabs = app.findViewById(R.id.tabs);
            for (int i = 0; i < tabs.getTabCount(); i++) out.append(" ").append(tabs.getTabAt(i).getText());
            out.append("\nScreen:");
            texts(app.getWindow().getDecorView(), out);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The latest dialog may already be dismissed, so only one that is still showing is
            // printed.
            if (dialog != null && dialog.isShowing()) {
                out.append("\nDialog:");
                texts(dialog.getWindow().getDecorView(), out);
            }
            System.out.println(out);
        } finally {
            api.stop();
        }
    }

    private static void texts(View v, StringBuilder out) {
        // Walks the views depth-first in child order. A TextView (EditText and Button included) is
        // printed without descending into it, and isShown also requires every ancestor to be
        // visible.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) {
            out.append("\n  ").append(((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
