/*
 * All fields start as empty lists or an empty answer, so a step that fills only some never leaves
 * a null.
 */
package algebra;

import java.util.ArrayList;
import java.util.List;

// The workings, answer text and numbers (such as turning points) that a solving step gives.
public class ParseResult {
    public List<String> workings = new ArrayList<>();
    public String answer = "";
    public List<Double> values = new ArrayList<>();
}
