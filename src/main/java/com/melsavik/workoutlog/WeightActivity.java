/*
 * Hosts a three-page ViewPager for entering body weight, the history list and the graph, and
 * routes events between the pages. Saving, from the floating button or the quit dialog, goes to
 * the entry page. Deletions and edits update the history list and reload the graph. A SparseArray
 * in the pager adapter and three destroyed flags let the activity call only pages that exist. Edit
 * and settings results come in through onActivityResult, and finishing tells the caller whether
 * history changed and whether the theme changed.
 */
package com.melsavik.workoutlog;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

/**
 * Body weight screen: New (WeightFragment), History and Graph tabs, in the same form as
 * CardioActivity and StrengthActivity.
 */
public class WeightActivity extends AppCompatActivity implements DeleteWeightDialog.NoticeDialogListener,
        Listeners.WeightFragmentListener {

    protected static Preferences appPrefs;
    SectionsPagerAdapter mSectionsPagerAdapter;
    ViewPager mViewPager;
    private TabLayout tabLayout;
    private FloatingActionButton saveFAB;
    private Ads myAds;
    /**
     * The destroyed flags are set by destroyItem and by the setters below. historyUpdate and
     * themeChange are reported to the caller in finishWithResult.
     */
    private boolean weightFragmentDestroyed = false, weightHistoryFragmentDestroyed = false,
            weightGraphFragmentDestroyed = false, historyUpdate = false, themeChange = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appPrefs = new Preferences(this);
        // The theme must be set before super.onCreate and setContentView so the views inflate with
        // it; any stored value other than System or Light selects the dark theme.
        if (appPrefs.getCurrentAppTheme().equals("System")) {
            setTheme(R.style.AppThemeDayNight);
        } else if (appPrefs.getCurrentAppTheme().equals("Light")) {
            setTheme(R.style.AppTheme);
        } else {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weightactivity);

        // myAds is created only when the app is not paid, and onConfigurationChanged checks the
        // same flag before using it.
        if (!appPrefs.isPaid()) {
            myAds = new Ads(this);
            myAds.loadAds(findViewById(R.id.adViewContainer), findViewById(R.id.adViewText),
                    getWindowManager().getDefaultDisplay());
        } else {
            findViewById(R.id.adViewLayout).setVisibility(View.GONE);
        }
        if (appPrefs.getKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (appPrefs.getLockScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        // Set before recreate() by onActivityResult, so the flag is passed on when finishing.
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("themeChange")) {
            themeChange = extras.getBoolean("themeChange");
        }
        setTitle("Weight");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        tabLayout = findViewById(R.id.tabs);
        mViewPager = findViewById(R.id.pager);
        saveFAB = findViewById(R.id.saveFAB);

        mSectionsPagerAdapter = new SectionsPagerAdapter(getFragmentManager());
        mViewPager.setAdapter(mSectionsPagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);
        // The save button is shown only on the first tab; the keyboard is hidden on each switch.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                saveFAB.setVisibility(tab.getPosition() == 0 ? View.VISIBLE : View.GONE);
                hideKeyboardWeight(WeightActivity.this);
            }
        });

        saveFAB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page may not exist yet or may have been destroyed, so the save runs only
                // while page 0 is registered and live; the current themeChange is passed to the
                // save.
                if (!weightFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null) {
                    ((WeightFragment) mSectionsPagerAdapter.getFragment(0)).runSaveWeight(themeChange);
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reloads the ad to fit the new display. myAds is null for paid users, so this check must
        // stay in step with the one in onCreate.
        if (!appPrefs.isPaid()) {
            myAds.reloadAds(findViewById(R.id.adViewContainer), findViewById(R.id.adViewText),
                    getWindowManager().getDefaultDisplay());
        }
    }

    /**
     * Request 100 returns from WeightEditActivity with the edited row and its position; request
     * 200 returns from Settings. Either may ask for a theme change.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled results are ignored. data can still be null on an OK
        // result, which the next line checks for.
        if ((requestCode != 100 && requestCode != 200) || resultCode != Activity.RESULT_OK) {
            return;
        }
        Bundle extras = data != null ? data.getExtras() : null;
        // Only an edit result that carries position updates the list. The other extras are passed
        // on as they are and are null if absent.
        if (requestCode == 100 && extras != null && extras.containsKey("position")) {
            updateItem(extras.getInt("position"), extras.getString("date"), extras.getString("time"),
                    extras.getString("weight"), extras.getString("notes"), extras.getString("dateTime"));
        }
        if (requestCode == 200) {
            // Settings may have turned either option on or off, so each window flag is added or
            // cleared to match the stored preference; onCreate only adds them.
            if (appPrefs.getKeepScreenOn()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            if (appPrefs.getLockScreenOn()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
        }
        // The entry page is told of both kinds of return, but only if it is live.
        if (!weightFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null) {
            ((WeightFragment) mSectionsPagerAdapter.getFragment(0)).settingsReturn();
        }
        // recreate() builds a new instance that gets this same intent, so the flag is written into
        // the intent before the call; the new instance applies the stored theme in onCreate.
        if (extras != null && extras.containsKey("themeChange")) {
            themeChange = extras.getBoolean("themeChange", false);
            getIntent().putExtra("themeChange", themeChange);
            recreate();
        }
    }

    /**
     * Back on History or Graph returns to the first tab. On the first tab, unsaved input opens the
     * quit dialog; otherwise the activity finishes, telling the caller of deletions, edits and a
     * theme change.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // From History (1) or Graph (2), both the tab strip and the pager move back to 0, and the
        // key is consumed.
        if (mViewPager.getCurrentItem() != 0) {
            tabLayout.getTabAt(0).select();
            mViewPager.setCurrentItem(0);
        } else if (!weightFragmentDestroyed && mSectionsPagerAdapter.getFragment(0) != null
                && ((WeightFragment) mSectionsPagerAdapter.getFragment(0)).isChanged()) {
            // Choosing save runs the entry page's save with the current themeChange. The cancel
            // path finishes only when quit is true; otherwise the user stays on the entry page.
            QuitDialog.newInstance(new Listeners.QuitDialogFragmentListener() {
                @Override
                public void saveMethod(boolean save) {
                    ((WeightFragment) mSectionsPagerAdapter.getFragment(0)).runSaveWeight(themeChange);
                }

                @Override
                public void cancelMethod(boolean quit) {
                    if (quit) {
                        finishWithResult();
                    }
                }
            }).show(getFragmentManager(), "QuitFragmentDialog");
        } else {
            finishWithResult();
        }
        // Every back press returns true, so the default back handling never runs and the activity
        // finishes only through finishWithResult.
        return true;
    }

    /**
     * RESULT_OK is always set, and each extra is added only when its flag is true. For example,
     * after one deletion and no theme change the caller gets update=true and no themeChange key.
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        if (historyUpdate) {
            intent.putExtra("update", true);
        }
        if (themeChange) {
            intent.putExtra("themeChange", true);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * A history entry was deleted: the list drops the row and the graph reloads.
     */
    @Override
    public void onWeightHistory(int position) {
        // Set even when neither page is live, so the caller still learns of the deletion when the
        // activity finishes.
        historyUpdate = true;
        if (!weightHistoryFragmentDestroyed && mSectionsPagerAdapter.getFragment(1) != null) {
            ((WeightHistoryFragment) mSectionsPagerAdapter.getFragment(1)).removeItem(position);
        }
        if (!weightGraphFragmentDestroyed && mSectionsPagerAdapter.getFragment(2) != null) {
            ((WeightGraphFragment) mSectionsPagerAdapter.getFragment(2)).updateData();
        }
    }

    /**
     * Called after an edit returns: marks history as changed, updates the row at position in the
     * history page and reloads the graph, each only if that page is live.
     */
    public void updateItem(int position, String date, String time, String weight, String notes, String dateTime) {
        historyUpdate = true;
        if (!weightHistoryFragmentDestroyed && mSectionsPagerAdapter.getFragment(1) != null) {
            ((WeightHistoryFragment) mSectionsPagerAdapter.getFragment(1)).updateItem(position, date, time,
                    weight, notes, dateTime);
        }
        if (!weightGraphFragmentDestroyed && mSectionsPagerAdapter.getFragment(2) != null) {
            ((WeightGraphFragment) mSectionsPagerAdapter.getFragment(2)).updateData();
        }
    }

    public void setWeightHistoryFragmentDestroyed(boolean destroyed) {
        weightHistoryFragmentDestroyed = destroyed;
    }

    public void setWeightGraphFragmentDestroyed(boolean destroyed) {
        weightGraphFragmentDestroyed = destroyed;
    }

    @Override
    public void fragSetWeightFragmentDestroyed(boolean destroyed) {
        weightFragmentDestroyed = destroyed;
    }

    @Override
    public void fragDisableSwipe() {
        // Asking the pager not to intercept touches stops page swiping while a page handles a
        // gesture; fragEnableSwipe undoes this.
        mViewPager.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void fragEnableSwipe() {
        mViewPager.requestDisallowInterceptTouchEvent(false);
    }

    @Override
    public void hideKeyboardWeight(Activity activity) {
        // When nothing has focus, a new View is made so that the call still has a view to take a
        // window token from.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Pages New (0), History (1) and Graph (2). Live fragments are kept by position so the
     * activity can call into them; restored fragments bypass getItem, hence instantiateItem.
     */
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Keyed by page index 0 to 2. Entries are added on creation or restore and removed in
         * destroyItem, so getFragment returns null for a page that is not currently held.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<>();

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 or 1 gives the graph page, which fits getCount of 3.
            Fragment fragment = position == 0 ? new WeightFragment()
                    : position == 1 ? new WeightHistoryFragment() : new WeightGraphFragment();
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "New" : position == 1 ? "History" : "Graph";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A fragment may be put here and also in getItem; SparseArray.put replaces the old
            // entry, so each position holds one fragment.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            registeredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            registeredFragments.remove(position);
            // Only destroyItem sets these flags to true. They go back to false only through the
            // setters or fragSetWeightFragmentDestroyed, so a page that is made again must clear
            // its own flag before the activity will call it.
            if (position == 0) {
                weightFragmentDestroyed = true;
            } else if (position == 1) {
                weightHistoryFragmentDestroyed = true;
            } else {
                weightGraphFragmentDestroyed = true;
            }
        }

        public Fragment getFragment(int position) {
            return registeredFragments.get(position);
        }
    }
}
