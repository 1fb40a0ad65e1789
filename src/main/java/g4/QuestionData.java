package g4;

import java.util.ArrayList;
import java.util.List;

/** A test question; so far what the tutor's quiz prompts read of it (the classroom's files need the rest). */
public class QuestionData {
    public String text;
    public List<String> options = new ArrayList<>();

    /** The question, then each of its options, joined by the separator. */
    public String formatOptions(String separator) {
        List<String> lines = new ArrayList<>(options);
        lines.add(0, text);
        return String.join(separator, lines);
    }
}
