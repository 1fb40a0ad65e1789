/*
 * Bare screen for careers and institutions. It uses the shared screen layout with a
 * resource-titled toolbar and names itself for BaseActivity.
 */
package com.gallatec.testdriller;

import android.os.Bundle;

import com.gallatec.distinctionpro.jamb.R;

/**
 * The screen that the home's career and institutions card opens. Only its frame is in this program.
 */
public class CareerInstitutionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen);
        setupToolbar(getString(R.string.career_and_institutions));
    }

    @Override
    public String getScreenName() {
        return "career_institution";
    }
}
