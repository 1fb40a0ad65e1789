/*
 * Tracks one attempt at a test: its questions, one pick per question (-1 for none), the shown
 * question's index and the submitted, scored and review flags. It is saved and rebuilt through
 * Gson, turned into a map that can leave out the picks. The Navigator reads the question at the
 * record's current index on each call.
 */
package app.model;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import g4.QuestionData;

/**
 * An attempt at a test: its questions, the option picked for each (-1 for none), the question
 * shown, and whether it has been submitted and scored, or is being reviewed after that.
 */
public class ResultRecord {
    public List<QuestionData> questions;
    public List<Integer> picks = new ArrayList<>();
    public int index;
    public boolean submitted, scored, review;

    public class Navigator {
        public QuestionData getCurrentQuestion() {
            // The inner class reads the outer record's index on each call, so it follows later
            // changes to index.
            return questions.get(index);
        }
    }

    public ResultRecord(List<QuestionData> questions) {
        this.questions = questions;
        // Every question starts unanswered, and picks matches questions in size and order.
        for (QuestionData question : questions) picks.add(-1);
    }

    /** A result stored with toMap. */
    public ResultRecord(Map<String, Object> map) {
        Gson gson = new Gson();
        // The map is turned into a JSON tree and parsed as a ResultRecord, so its keys must match
        // the field names toMap writes.
        ResultRecord stored = gson.fromJson(gson.toJsonTree(map), ResultRecord.class);
        questions = stored.questions;
        picks = stored.picks;
        index = stored.index;
        submitted = stored.submitted;
        scored = stored.scored;
        review = stored.review;
    }

    /** The result as a map; without the picks unless withAnswers. */
    public Map<String, Object> toMap(boolean withAnswers) {
        Gson gson = new Gson();
        // Gson parses plain JSON numbers into a Map as Double, so index and picks come back as
        // doubles in this map.
        Map<String, Object> map = gson.fromJson(gson.toJson(this), Map.class);
        if (!withAnswers) map.remove("picks");
        return map;
    }

    public Navigator getNavigator() {
        return new Navigator();
    }

    public boolean isSubmitted() {
        return submitted;
    }

    public boolean isScored() {
        return scored;
    }

    public boolean isReview() {
        return review;
    }

    public boolean isStarted() {
        // A record counts as started once the index has moved past the first question or any
        // question has a pick.
        return index > 0 || picks.stream().anyMatch(pick -> pick >= 0);
    }

    public boolean isAnswered() {
        // allMatch is true for an empty list, so a record with no questions counts as answered.
        return picks.stream().allMatch(pick -> pick >= 0);
    }
}
