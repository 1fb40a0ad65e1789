/*
 * Wraps a finished test's score and duration around its ResultRecord. The picks are read back
 * either as indexes or as the matching option texts.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

/** A submitted test: its score, its duration in seconds, and the options picked. */
public class AnswerData {
    private final int score, duration;
    private final ResultRecord result;

    public AnswerData(int score, int duration, ResultRecord result) {
        this.score = score;
        this.duration = duration;
        this.result = result;
    }

    public int getScore() {
        return score;
    }

    public int getDuration() {
        return duration;
    }

    /** The index picked for each question, or with asText the option's text ("" for none). */
    public Object getAnswers(boolean asText) {
        // This returns the record's own picks list, not a copy.
        if (!asText) return result.picks;
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < result.picks.size(); i++) {
            int pick = result.picks.get(i);
            // A pick of -1 gives "", and a pick of 2 gives the question's third option.
            texts.add(pick < 0 ? "" : result.questions.get(i).options.get(pick));
        }
        return texts;
    }
}
