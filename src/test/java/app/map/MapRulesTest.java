/*
 * Checks quiz rules without Android: round completion and scoring on the Nigeria map data, the
 * best-score order of ScoreRecord, and how aliases resolve to region names. The map data is read
 * by a path relative to the module directory, so the tests must run from there.
 */
package app.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.internal.LinkedTreeMap;
import com.testdriller.db.ScoreRecord;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class MapRulesTest {

    private static RegionData nigeria() throws Exception {
        // Gson parses the asset into a LinkedTreeMap, the generic map RegionData is built from,
        // together with the "map" folder name.
        return new RegionData("map", new Gson().fromJson(Files.readString(Path.of("src/main/assets/map/nigeria.json")), LinkedTreeMap.class));
    }

    @Test
    public void aRoundIsCompleteWithAsManyPicksAndCorrectOnlyWithTheAnswers() throws Exception {
        RoundState round = new RoundState(nigeria(), "Game", "map/flags");
        // Game mode gives 16 rounds. Rounds are advanced until one has at least two answers, so
        // that one answer can be held back.
        assertEquals(16, round.getRoundCount());
        while (round.answers.size() < 2) round.advance();
        List<String> answers = round.answers;
        // Kano serves as the wrong pick unless it is an answer, in which case Lagos is used.
        String wrong = answers.contains("Kano") ? "Lagos" : "Kano";
        // Completion counts picks only: all answers but the first leave the round incomplete, and
        // one wrong pick makes it complete but not correct. Dropping the wrong pick and adding the
        // missing answer makes it complete and correct.
        for (String answer : answers.subList(1, answers.size())) round.select(answer);
        assertFalse(round.isComplete());
        round.select(wrong);
        assertTrue(round.isComplete());
        assertFalse(round.isCorrect());
        round.deselect(wrong);
        round.select(answers.get(0));
        assertTrue(round.isComplete() && round.isCorrect());
    }

    @Test
    public void aBestScoreIsHigherOrAsHighInLessTime() {
        // A record beats null, a lower score (3 beats 2 in any time) and the same score in more
        // time (40 beats 41). It does not beat an equal record or a higher score in any time (3 in
        // 40 loses to 4 in 90).
        ScoreRecord best = point(3, 40);
        assertTrue(best.isBetterThan(null));
        assertTrue(best.isBetterThan(point(2, 10)));
        assertTrue(best.isBetterThan(point(3, 41)));
        assertFalse(best.isBetterThan(point(3, 40)));
        assertFalse(best.isBetterThan(point(4, 90)));
    }

    private static ScoreRecord point(int score, int time) {
        ScoreRecord point = new ScoreRecord();
        point.score = score;
        point.time = time;
        return point;
    }

    @Test
    public void aliasesStandForTheRegionsTheyName() throws Exception {
        RegionData nigeria = nigeria();
        // A lower-case alias finds the group that the full name heads, a group alias can stand for
        // several regions, and region lookup ignores letter case.
        assertEquals("Federal Capital Territory", nigeria.findGroup("abuja").get(0).name);
        assertEquals(2, nigeria.findGroup("Niger Delta").size());
        assertEquals("Lagos", nigeria.findRegion("LAGOS").name);
        // normalizeNames expands lower-case aliases to lower-case full names, but leaves the
        // upper-case "FCT" as written.
        assertArrayEquals(new String[]{"federal capital territory", "united states", "FCT"},
                MapFlagRenderer.normalizeNames(new String[]{"fct", "usa", "FCT"}));
    }
}
