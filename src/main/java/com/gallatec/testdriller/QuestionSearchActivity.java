/*
 * Shows the search screen's frame: it sets the shared activity_screen layout, titles the toolbar
 * with search_title and reports "question_search" as its screen name.
 */
package com.gallatec.testdriller;

import android.os.Bundle;

import com.gallatec.distinctionpro.jamb.R;

/**
 * The screen that the home's search card opens. Only its frame is in this program.
 */
public class QuestionSearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen);
        setupToolbar(getString(R.string.search_title));
    }

    @Override
    public String getScreenName() {
        return "question_search";
    }
}
