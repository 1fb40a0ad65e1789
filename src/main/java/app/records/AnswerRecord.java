/*
 * Keeps one row per classroom item key through the app database's answer DAO. update is the
 * read-change-write path: it finds the row by key, lets the caller change it, saves it and returns
 * it. Both callbacks run synchronously on the calling thread.
 */
package app.records;

import com.testdriller.db.AppDB;

import java.util.Collections;
import java.util.List;

import app.numeric.ResultCallback;
import g4.LectureItem;

/** A classroom test's attempts: the first and the best, with their answers (JSON), scores, durations (seconds) and times. */
public class AnswerRecord {
    public String itemKey, firstAnswers, bestAnswers;
    public int attempts, firstScore, firstDuration, bestScore, bestDuration, bestAttempt;
    public long firstAt, bestAt, lastAt;

    /** A higher score than the best, or the same score in less time. */
    public boolean isImprovement(int score, int duration) {
        // && binds before ||, so 8 in 40 beats 8 in 45, but 7 never beats a best of 8, whatever
        // the time.
        return score > bestScore || score == bestScore && duration < bestDuration;
    }

    /** Loads the item's record (a new one before its first attempt), lets change update it, saves it, then hands it to done. */
    public static void update(LectureItem item, ResultCallback<AnswerRecord> change, ResultCallback<AnswerRecord> done) {
        AppDB.AnswerDao dao = AppDB.getInstance().answerDao();
        List<AnswerRecord> found = dao.findByKeys(Collections.singletonList(item.getKey()));
        // A record new to the database starts with zero counts and times and null answers.
        AnswerRecord record = found.isEmpty() ? new AnswerRecord() : found.get(0);
        // The key is set even on a found record, so change always sees it filled.
        record.itemKey = item.getKey();
        change.onResult(record);
        // change runs before saving, so everything it sets is stored, and done receives the saved
        // record.
        dao.save(record);
        done.onResult(record);
    }
}
