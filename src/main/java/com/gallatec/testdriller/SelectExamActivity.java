/*
 * Lists every subject in AppConfig.dataArray. A tap builds a PracticeSession for that subject,
 * picks its mode, and stores it in ActiveSession.practice, where the setup pages
 * (SubjectsFragment, TimeOptionsFragment) read it. It then starts the session and opens
 * SubjectActivity.
 */
package com.gallatec.testdriller;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.gallatec.distinctionpro.jamb.R;

import app.numeric.ActiveSession;
import app.numeric.AppConfig;
import v4.PracticeSession;

/**
 * Lists the product's subjects. Choosing one sets up its practice as the home's practice card
 * does for the first subject, then opens the practice setup.
 */
public class SelectExamActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        setupToolbar(getString(R.string.select_exam));
        ListView list = findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, AppConfig.dataArray));
        list.setOnItemClickListener((parent, view, position, id) -> {
            PracticeSession practice = new PracticeSession(this, AppConfig.dataArray[position]);
            // Objective (1) is the default when the subject has objective questions, otherwise
            // theory (2); TimeOptionsFragment checks its radio button from this value.
            practice.mode = practice.isObjectiveAvailable() ? 1 : 2;
            // It is set before start and before the setup opens, so every later screen sees this
            // practice and not a previous one.
            ActiveSession.practice = practice;
            practice.start(this);
            startActivity(new Intent(this, SubjectActivity.class));
        });
    }

    @Override
    public String getScreenName() {
        return "select_exam";
    }
}
