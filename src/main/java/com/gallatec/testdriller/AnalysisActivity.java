/*
 * Sets up a bare screen for performance analysis. It uses the shared screen layout with a toolbar
 * titled from resources, and gives the screen name that every BaseActivity must supply.
 */
package com.gallatec.testdriller;

import android.os.Bundle;

import com.gallatec.distinctionpro.jamb.R;

/**
 * The screen that the home's performance analysis card opens. Only its frame is in this program.
 */
public class AnalysisActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen);
        setupToolbar(getString(R.string.performance_analysis_title));
    }

    @Override
    public String getScreenName() {
        return "analysis";
    }
}
