/*
 * Holds the changeable state of a practice setup: mode, time and a subject selector, which start
 * resets to the practice's own subject and the default 30 minutes. The availability checks read
 * question counts from AppConfig strings. createExam checks the time, then copies the chosen
 * subjects into an ExamSession, so later changes to the selector leave an exam already built
 * unchanged.
 */
package v4;

import android.content.Context;
import android.widget.Toast;

import com.gallatec.distinctionpro.jamb.R;

import java.util.ArrayList;
import java.util.List;

import app.numeric.AppConfig;

/**
 * A practice being set up: its name (the subject it was opened for), its mode (1 objective,
 * 2 theory), its time in minutes and the subjects chosen for it. createExam builds the exam.
 */
public class PracticeSession {
    private static final int DEFAULT_MINUTES = 30;

    public final String name;
    public int mode = 1;
    public int minutes = DEFAULT_MINUTES;
    public SubjectSelector subjectSelector = new SubjectSelector();

    /**
     * The subjects chosen on the setup's first page, in the order they were chosen.
     */
    public static class SubjectSelector {
        public final List<String> selected = new ArrayList<>();

        public boolean hasSelection() {
            return !selected.isEmpty();
        }
    }

    /**
     * The context is not kept; mode, minutes and the selector keep their field defaults until
     * start runs.
     */
    public PracticeSession(Context context, String name) {
        this.name = name;
    }

    /**
     * The product config gives the number of objective and of theory questions; a missing or
     * unreadable count is none.
     */
    public boolean isObjectiveAvailable() {
        return count(AppConfig.objectiveCount) > 0;
    }

    public boolean hasModes() {
        // Modes can be offered only when the objective and theory counts both parse to more than
        // zero.
        return isObjectiveAvailable() && count(AppConfig.theoryCount) > 0;
    }

    /**
     * Starts the setup afresh: the practice's own subject chosen and the default time.
     */
    public void start(Context context) {
        subjectSelector = new SubjectSelector();
        subjectSelector.selected.add(name);
        minutes = DEFAULT_MINUTES;
    }

    /**
     * With no time set, it says so and gives null.
     */
    public ExamSession createExam(Context context) {
        // A negative time is refused, just as zero is.
        if (minutes <= 0) {
            Toast.makeText(context, R.string.enter_time, Toast.LENGTH_SHORT).show();
            return null;
        }
        return new ExamSession(new ArrayList<>(subjectSelector.selected), mode, minutes);
    }

    /**
     * Integer.parseInt throws NumberFormatException both for null and for text that is not a whole
     * number, so either case gives 0 rather than an exception.
     */
    private static int count(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
