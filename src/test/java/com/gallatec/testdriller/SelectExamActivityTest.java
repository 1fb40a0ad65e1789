/*
 * Follows a subject from the exam picker to a started exam. Tapping a list row fills
 * ActiveSession.practice and opens SubjectActivity. Starting there fills ActiveSession.exam and
 * opens ExamActivity, and the two activities hand over data through that shared static session.
 */
package com.gallatec.testdriller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import com.gallatec.distinctionpro.jamb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.numeric.ActiveSession;
import app.numeric.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class SelectExamActivityTest {

    @Test
    public void theChosenSubjectsPracticeStartsAnExamWithThatSubject() {
        AppConfig.loadConfig();
        SelectExamActivity activity = Robolectric.setupActivity(SelectExamActivity.class);
        ListView list = activity.findViewById(R.id.list);
        // The list shows one row for each entry of AppConfig.dataArray.
        assertEquals(AppConfig.dataArray.length, list.getCount());
        // Position 2 is the third row; with the loaded configuration it must select Physics in
        // practice mode 1. The null view is enough for this click.
        list.performItemClick(null, 2, 2);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubjectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Physics", ActiveSession.practice.name);
        assertEquals(1, ActiveSession.practice.mode);

        // SubjectActivity is built from the captured intent, as the system would start it. Idling
        // runs any setup it posted.
        SubjectActivity setup = Robolectric.buildActivity(SubjectActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Button start = setup.findViewById(R.id.start_button);
        // Start is clicked twice, yet the exam's subject list must still be exactly one Physics
        // entry.
        start.performClick();
        start.performClick();
        Intent exam = shadowOf(setup).getNextStartedActivity();
        assertEquals(ExamActivity.class.getName(), exam.getComponent().getClassName());
        assertEquals(List.of("Physics"), ActiveSession.exam.subjects);
    }
}
