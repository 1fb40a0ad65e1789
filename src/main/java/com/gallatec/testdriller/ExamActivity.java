/*
 * Shows the exam held in ActiveSession as one text block: subjects, mode and minutes, filled into
 * a formatted string resource.
 */
package com.gallatec.testdriller;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.gallatec.distinctionpro.jamb.R;

import app.numeric.ActiveSession;
import v4.ExamSession;

/**
 * Shows the exam that the practice setup started: its subjects, mode and time.
 */
public class ExamActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen);
        setupToolbar(getString(R.string.exam_title));
        // Read from a static field that the practice setup fills before this screen starts.
        ExamSession exam = ActiveSession.exam;
        TextView content = findViewById(R.id.content);
        // Subjects are joined with ", ". Mode 1 shows as objective and any other value as theory,
        // so 2 and 0 both read as theory.
        content.setText(getString(R.string.exam_details, TextUtils.join(", ", exam.subjects),
                getString(exam.mode == 1 ? R.string.objective : R.string.theory), exam.minutes));
    }

    @Override
    public String getScreenName() {
        return "exam";
    }
}
