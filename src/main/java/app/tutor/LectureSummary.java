/*
 * Plain holder of a class's report totals as public int fields. Nothing here checks their ranges
 * or how they relate.
 */
package app.tutor;

/**
 * A class's totals for its progress report (LectureSession.loadSummary): completion level is the
 * items' mastery averaged; times are in seconds.
 */
public class LectureSummary {
    public String title;
    public int itemCount, completionLevel, activeTime, elapsedTime, totalFiles, pageCount, videoDuration,
            totalTests, maxScore, completedFiles, completedTests, pageViewSum, watchTime,
            firstAttemptScore, bestAttemptScore;
}
