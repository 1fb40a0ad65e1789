/*
 * Holds the current practice set-up and the exam it started in static fields shared across
 * screens, and stamps the exam's start time.
 */
package app.numeric;

import v4.ExamSession;
import v4.PracticeSession;

/**
 * The practice being set up and the exam it started, shared by the screens that set up and show
 * them.
 */
public class ActiveSession {
    public static PracticeSession practice;
    public static ExamSession exam;

    public static void startExam() {
        // exam must be set before this is called. The time is in milliseconds since the epoch.
        exam.startTime = System.currentTimeMillis();
    }
}
