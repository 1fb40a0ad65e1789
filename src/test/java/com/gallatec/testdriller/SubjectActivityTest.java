/*
 * Robolectric tests of SubjectActivity for the first subject's practice. Each test starts from the
 * @Before state: config loaded, a started PracticeSession on dataArray[0] in the static
 * ActiveSession.practice, the activity set up and Start pressed once. Tests reach the pages as
 * fragments by type through page(), and read the exam that Start builds from the static
 * ActiveSession.exam.
 */
package com.gallatec.testdriller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.gallatec.distinctionpro.jamb.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.numeric.ActiveSession;
import app.numeric.AppConfig;
import d5.SubjectsFragment;
import d5.TimeOptionsFragment;
import v4.PracticeSession;

@RunWith(RobolectricTestRunner.class)
public class SubjectActivityTest {
    private SubjectActivity activity;
    private Button start;

    @Before
    public void openTheFirstSubjectsPracticeAsTheHomeDoesUnactivated() {
        // Config must load first because dataArray is read on the next line. The practice must
        // exist before the activity is created, or the activity finishes, as the test below shows.
        AppConfig.loadConfig();
        ActiveSession.practice = new PracticeSession(RuntimeEnvironment.getApplication(), AppConfig.dataArray[0]);
        ActiveSession.practice.start(RuntimeEnvironment.getApplication());
        activity = Robolectric.setupActivity(SubjectActivity.class);
        // Runs what the activity posted to the main looper, so its views are in place before Start
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        start = activity.findViewById(R.id.start_button);
        start.performClick();
    }

    /**
     * Returns the first fragment of the type that the support fragment manager holds. A missing
     * page fails the test with an AssertionError instead of returning null.
     */
    private <T extends Fragment> T page(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
        }
        throw new AssertionError(type + " not shown");
    }

    /**
     * Relies on the page's root holding the note at child 0 and the ListView at child 1;
     * reordering that layout breaks these casts.
     */
    private ListView subjectList() {
        return (ListView) ((ViewGroup) page(SubjectsFragment.class).getView()).getChildAt(1);
    }

    @Test
    public void onlyItsOwnSubjectIsOfferedTickedAndStartAsksForASubjectThenOpensTheExam() {
        TextView note = (TextView) ((ViewGroup) page(SubjectsFragment.class).getView()).getChildAt(0);
        assertEquals(View.VISIBLE, note.getVisibility());
        assertEquals(AppConfig.notActivatedPracticeText, note.getText().toString());
        assertTrue(note.getText().toString().contains("practise the first subject"));
        assertEquals(1, subjectList().getCount());
        assertEquals("Mathematics", subjectList().getItemAtPosition(0));
        assertTrue(subjectList().isItemChecked(0));

        assertEquals("Start", start.getText().toString());
        // With null as the view, position 0 and id 0, this click unticks the only subject. Start
        // then shows the no_subject_selected dialog and starts nothing.
        subjectList().performItemClick(null, 0, 0);
        start.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.no_subject_selected),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Ticking the subject again lets Start queue the exam activity.
        subjectList().performItemClick(null, 0, 0);
        start.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExamActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(List.of("Mathematics"), ActiveSession.exam.subjects);
        assertTrue(ActiveSession.exam.startTime > 0);
        // The exam screen is built from the intent Start queued. Its content shows the Objective
        // mode and the 30 minutes that were left unchanged.
        ExamActivity exam = Robolectric.buildActivity(ExamActivity.class, next).setup().get();
        assertEquals("Subjects: Mathematics\nMode: Objective\nTime: 30 minutes",
                ((TextView) exam.findViewById(R.id.content)).getText().toString());
    }

    @Test
    public void recreatedWithNoPracticeAsAfterProcessDeathItCloses() {
        ActiveSession.practice = null;
        // With no practice, as after the process is killed, the activity finishes during its own
        // setup.
        assertTrue(Robolectric.setupActivity(SubjectActivity.class).isFinishing());
    }

    @Test
    public void theExamTakesTheChosenTimeAndModeAndNoTimeStartsNothing() {
        EditText time = page(TimeOptionsFragment.class).getView().findViewById(R.id.time_box);
        time.setText("");
        start.performClick();
        assertEquals(activity.getString(R.string.enter_time), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        time.setText("45");
        ((RadioGroup) page(TimeOptionsFragment.class).getView().findViewById(R.id.mode_group)).check(R.id.theory);
        assertEquals("Mathematics - Theory", activity.getSupportActionBar().getSubtitle().toString());
        start.performClick();
        assertEquals(45, ActiveSession.exam.minutes);
        assertEquals(2, ActiveSession.exam.mode);
    }
}
