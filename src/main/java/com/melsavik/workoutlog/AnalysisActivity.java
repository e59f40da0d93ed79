/*
 * Hosts the two analysis tabs in a ViewPager tied to a TabLayout. onCreate picks the theme from
 * the stored preference before calling super.onCreate, fills the ad area or hides it for paid
 * users, and gives the pager an adapter that creates a new Summary fragment at position 0 and an
 * Exercise fragment at position 1.
 */
package com.melsavik.workoutlog;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.legacy.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * Analysis screen opened from the drawer: a Summary tab (AnalysisSummaryFragment) and an Exercise
 * tab (AnalysisExerciseFragment), each graphing its own date range.
 */
public class AnalysisActivity extends AppCompatActivity {

    /**
     * The field is static and protected, so classes in the package can reach it without an
     * instance. Each onCreate replaces it with a new Preferences.
     */
    protected static Preferences appPrefs;
    /** Reported by the fragments when their views are built. */
    private boolean analysisSummaryFragmentDestroyed = true, analysisExerciseFragmentDestroyed = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        appPrefs = new Preferences(this);
        // The theme has to be set before super.onCreate and setContentView for the inflated views
        // to use it. Any stored value other than "System" or "Light" gets the dark theme.
        if (appPrefs.getCurrentAppTheme().equals("System")) {
            setTheme(R.style.AppThemeDayNight);
        } else if (appPrefs.getCurrentAppTheme().equals("Light")) {
            setTheme(R.style.AppTheme);
        } else {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.analysisactivity);
        setTitle("Analysis");
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        if (!appPrefs.isPaid()) {
            new Ads(this).loadAds(findViewById(R.id.adViewContainer), findViewById(R.id.adViewText),
                    getWindowManager().getDefaultDisplay());
        } else {
            findViewById(R.id.adViewLayout).setVisibility(View.GONE);
        }

        ViewPager mViewPager = findViewById(R.id.pager);
        // The androidx legacy FragmentStatePagerAdapter takes the framework FragmentManager, which
        // matches the android.app fragments that getItem returns.
        mViewPager.setAdapter(new FragmentStatePagerAdapter(getFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // getCount returns 2, so position is only ever 0 or 1, and 1 means the Exercise
                // tab.
                return position == 0 ? new AnalysisSummaryFragment() : new AnalysisExerciseFragment();
            }

            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return position == 0 ? "Summary" : "Exercise";
            }
        });
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(mViewPager);
    }

    public void setAnalysisSummaryFragmentDestroyed(boolean destroyed) {
        analysisSummaryFragmentDestroyed = destroyed;
    }

    public void setAnalysisExerciseFragmentDestroyed(boolean destroyed) {
        analysisExerciseFragmentDestroyed = destroyed;
    }
}
