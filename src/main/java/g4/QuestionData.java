/*
 * Models one objective question: answer is an index into options.
 */
package g4;

import java.util.ArrayList;
import java.util.List;

/** An objective test question: its text, its options and the index of the right one. */
public class QuestionData {
    public String id, text;
    public List<String> options = new ArrayList<>();
    public int answer;

    /** The question, then each of its options, joined by the separator. */
    public String formatOptions(String separator) {
        // The options are copied first, so inserting the question text never changes this
        // question's list. Example: text "Q", options ["a","b"] and separator "\n" give "Q\na\nb".
        List<String> lines = new ArrayList<>(options);
        lines.add(0, text);
        return String.join(separator, lines);
    }
}
