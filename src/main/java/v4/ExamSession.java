/*
 * Holds the settings an exam runs with; every field except startTime is fixed at construction, and
 * startTime stays 0 until a caller sets it.
 */
package v4;

import java.util.List;

/**
 * An exam built from a practice setup: its subjects, its mode (1 objective, 2 theory) and its time
 * in minutes. startTime is set when the exam starts.
 */
public class ExamSession {
    public final List<String> subjects;
    public final int mode;
    public final int minutes;
    public long startTime;

    public ExamSession(List<String> subjects, int mode, int minutes) {
        this.subjects = subjects;
        this.mode = mode;
        this.minutes = minutes;
    }
}
