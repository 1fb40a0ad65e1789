/*
 * Loads every ScoreRecord and passes the list to Analytics.send as event "score" under key
 * "scores". Any arguments are ignored.
 */
package app.sync;

import com.testdriller.db.ScoreRecord;

import java.util.Map;

import app.analytics.Analytics;

/** Sends every saved best score to the maker's backend (POST /score), in the background. */
public class ScoreSyncTask {

    public void execute(Object... unused) {
        Analytics.send("score", Map.of("scores", ScoreRecord.loadAll()));
    }
}
