/*
 * Turns a mode name and raw input strings into a worked solution. run parses the mode, records the
 * inputs under it, cleans them with MathTextCleaner, and for CALCULATOR evaluates the first
 * cleaned input, returning its steps and value. Any other mode returns null. mode and inputsByMode
 * are static and shared by all callers.
 */
package algebra;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// Routes to the selected calculator mode.
public class CalcDispatcher {
    public static Map<Mode, String[]> inputsByMode = new LinkedHashMap<>();
    public enum Mode {
        NONE, CALCULATOR,
    }

    public static Mode mode = Mode.NONE;

    public static void setMode(String newMode) {
        // valueOf throws IllegalArgumentException for a name that matches no constant after
        // upper-casing.
        mode = Mode.valueOf(newMode.toUpperCase());
    }

    // Wraps an expression evaluation and returns the working steps.
    private static SolutionResult evaluateExpression(String text) {
        List<String> operators = new ArrayList<String>();
        operators.add("= ");
        Expression2 calculator = new Expression2(text, true, operators, null, false, false, false, MathTextCleaner.TIMES);
        String value = "" + calculator.evaluateWithSteps(null);
        List<String> steps = calculator.workings.steps;
        return new SolutionResult(steps, value, true);
    }

    public static SolutionResult run(String selectedMode, String[] inputs) {
        // An unknown mode throws here, before any input is stored.
        mode = Mode.valueOf(selectedMode.toUpperCase());
        inputsByMode.put(mode, inputs);
        String[] data = MathTextCleaner.cleanAll(inputs);
        int paramCount = data.length;
        if (mode == Mode.CALCULATOR) {
            // An empty inputs array makes data[0] throw.
            return evaluateExpression(data[0]);
        }
        return null;
    }
}
