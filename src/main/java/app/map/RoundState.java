/*
 * Deals the rounds of a map game and holds the state of the round being played. The constructor
 * collects one round per region, plus one per group of two or more regions, then shuffles them.
 * load turns the round at index into a question, the answer names and an optional flag path, and
 * clears the previous selections. The player's selections are compared with the answers by size
 * for isComplete and by content for isCorrect. reset and advance are the only ways to move between
 * rounds.
 */
package app.map;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import app.numeric.TextUtil;

/**
 * The rounds of a map game and the state of the current one: its question, the regions that
 * answer it, the player's selections and the flag shown with it. There is a round for each region
 * (found by its flag when it has one, else by its name) and one for each group of two or more
 * regions; a reset deals them in a new order.
 */
public class RoundState {
    public String question;
    public List<String> answers = new ArrayList<>();
    public List<String> selections = new ArrayList<>();
    /** The asset path of the round's flag, null when it has none. */
    public String flagPath;
    private final RegionData data;
    private final String flagFolder;
    /**
     * Region names and group names mixed together. load tells them apart by whether findRegion
     * finds a region of that name.
     */
    private final List<String> rounds = new ArrayList<>();
    private int index;

    public RoundState(RegionData data, String questionsType, String flagFolder) {
        this.data = data;
        this.flagFolder = flagFolder;
        rounds.addAll(data.getRegionNames());
        for (String group : data.getGroups())
            if (data.findGroup(group).size() > 1) rounds.add(group);
        // Deals the first round, so the question and answers are ready as soon as the object is
        // built.
        reset();
    }

    public int getRoundCount() {
        return rounds.size();
    }

    public void reset() {
        Collections.shuffle(rounds);
        index = 0;
        load();
    }

    public void advance() {
        // There is no bound check: advancing past the last round makes rounds.get throw, so
        // callers compare against getRoundCount.
        index++;
        load();
    }

    private void load() {
        selections.clear();
        answers.clear();
        flagPath = null;
        String round = rounds.get(index);
        // A round name that matches a region is played as a region round, even if a group has the
        // same name.
        RegionInfo region = data.findRegion(round);
        if (region == null) {
            for (RegionInfo member : data.findGroup(round)) answers.add(member.name);
            // For example, group "West" with three members and groupLabel "state" gives "Select
            // all 3 regions of state <b>West</b>".
            question = String.format("Select all %s regions of %s <b>%s</b>", answers.size(), data.groupLabel, round);
        } else if (region.hasFlag()) {
            answers.add(region.name);
            // The flag's file name is joined under the flags folder given to the constructor.
            flagPath = TextUtil.joinPath(flagFolder, region.getFlagFile());
            question = "Find the place whose flag is shown";
        } else {
            answers.add(region.name);
            question = String.format("Find <b>%s</b> on the map", region.name);
        }
    }

    public boolean hasFlag() {
        return flagPath != null;
    }

    public boolean isSelected(String name) {
        return selections.contains(name);
    }

    public void select(String name) {
        // The name is appended without a duplicate check, so a repeated select counts twice toward
        // isComplete.
        selections.add(name);
    }

    public void deselect(String name) {
        // remove(Object) drops only the first occurrence of the name.
        selections.remove(name);
    }

    /** As many selections as answers. */
    public boolean isComplete() {
        // This compares counts only, so three wrong picks still complete a three-answer round.
        return selections.size() >= answers.size();
    }

    /** The selections are exactly the answers. */
    public boolean isCorrect() {
        // Both checks are needed. For answers [A, B], selections [A, A] match in size but miss B,
        // so the result is false; selections [A, B, C] contain both answers but differ in size.
        return selections.size() == answers.size() && new HashSet<>(selections).containsAll(answers);
    }
}
