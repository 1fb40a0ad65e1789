/*
 * Callers pass these exact symbol strings, since the sign and inequality helpers compare strings,
 * not characters. clean and cleanAll rewrite raw entries before any solver parses them,
 * parseWithPattern takes terms apart, and the display helpers build workings text through
 * HtmlFormatter's formats.
 */
package algebra;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Signs, comparison operators, rounding places and the small sign and divisor helpers that the
 * engine shares.
 */
public class MathTextCleaner {
    public static final String PLUS = "+";
    public static final String MINUS = "-";
    public static final String TIMES = "*";
    public static final String DIVIDE = "/";
    public static final String[] SIGN_CHARS = {PLUS, MINUS};
    public static final String[] OPERATOR_CHARS = {TIMES, DIVIDE};
    public static final String EQUAL = "=";
    public static final String LESS_THAN = "<";
    public static final String GREATER_THAN = ">";
    public static final String LESS_OR_EQUAL = "<=";
    public static final String GREATER_OR_EQUAL = ">=";
    // the TIMES sign as a workings page shows it
    public static final String displaySymbol = "&times;";
    // closes a function's printed form, as in "sin(x)"
    public static final String suffix = ")";

    // A number in a base, as in "1011_(2)" or "45" (base 10), with the operator before it.
    public static final String termPattern = "([-+*/]?)\\s*([0-9.]+)(?:_\\((\\d+)\\))?";
    // stands between a quotient and its remainder in a repeated division
    public static final String remainderSeparator = " r ";

    // places kept when numbers are folded, evaluated or compared with 0 and 1
    public static final int DECIMALS = 10;
    public static final int PRECISION = 10;
    /**
     * Written as a literal, so changing DECIMALS or PRECISION leaves it unchanged.
     */
    public static final double EPSILON = 1e-10;
    public static final double MIN_MAGNITUDE = 1e-10;
    // places shown in a recorded step and in the final answers of a system
    public static final int scale = 4;

    // The product of two signs: like signs give PLUS, unlike give MINUS.
    public static String combineSigns(String sign1, String sign2) {
        // ("-","-") gives PLUS and ("+","-") gives MINUS; any other string, even "" or null,
        // counts as positive.
        return MINUS.equals(sign1) == MINUS.equals(sign2) ? PLUS : MINUS;
    }

    // The positive divisors of |n| in ascending order (none for 0).
    public static List<Integer> divisorsOf(int n) {
        List<Integer> divisors = new ArrayList<>();
        n = Math.abs(n);
        // 12 gives 1, 2, 3, 4, 6, 12; Math.abs(Integer.MIN_VALUE) stays negative, so that input
        // gives an empty list.
        for (int i = 1; i <= n; i++) {
            if (n % i == 0) divisors.add(i);
        }
        return divisors;
    }

    // Each value followed by its negative.
    public static List<Integer> withNegatives(List<Integer> values) {
        List<Integer> both = new ArrayList<>();
        // [1, 2] gives [1, -1, 2, -2]; a 0 appears twice.
        for (int v : values) {
            both.add(v);
            both.add(-v);
        }
        return both;
    }

    // min, min + w, ... up to max, where w = (max - min) / steps, or stepWidth when steps is 0.
    public static List<Double> range(double min, double max, int steps, double stepWidth) {
        // steps wins when positive: range(0, 2, 4, 0) has width 0.5 and gives 0, 0.5, 1, 1.5, 2.
        double width = steps > 0 ? (max - min) / steps : stepWidth;
        List<Double> values = new ArrayList<>();
        // The tiny tolerance keeps max despite rounding; a width of 0 or less, as with min equal
        // to max, gives an empty list.
        for (int i = 0; width > 0 && min + i * width <= max + width * 1e-9; i++) values.add(min + i * width);
        return values;
    }

    // Swaps < and >, <= and >=; other operators are returned unchanged.
    public static String flipInequality(String op) {
        // A null op throws NullPointerException, as for any string switch.
        switch (op) {
            case LESS_THAN: return GREATER_THAN;
            case GREATER_THAN: return LESS_THAN;
            case LESS_OR_EQUAL: return GREATER_OR_EQUAL;
            case GREATER_OR_EQUAL: return LESS_OR_EQUAL;
            default: return op;
        }
    }

    // Dividing both sides by a negative value turns the inequality round.
    public static String flipForSign(String op, double value) {
        // A value of exactly 0 keeps the operator.
        return value < 0 ? flipInequality(op) : op;
    }

    // Whether "a op b" holds.
    public static boolean compareInequality(double a, double b, String op) {
        switch (op) {
            case LESS_THAN: return a < b;
            case GREATER_THAN: return a > b;
            case LESS_OR_EQUAL: return a <= b;
            case GREATER_OR_EQUAL: return a >= b;
            // "=" and unknown operators test exact equality, with no EPSILON.
            default: return a == b;
        }
    }

    // The user's function names as the parser reads them: asin, acos, atan and sqrt become sina,
    // cosa, tana and sqr.
    public static String clean(String text) {
        // Only names directly followed by "(" change, and \b leaves "basin(" alone: "asin(x)"
        // becomes "sina(x)".
        return text.trim().replaceAll("\\ba(sin|cos|tan)\\(", "$1a(").replaceAll("\\bsqrt\\(", "sqr(");
    }

    // Each entry cleaned, empty ones left out.
    public static String[] cleanAll(String[] entries) {
        List<String> cleaned = new ArrayList<>();
        for (String entry : entries) {
            // A null entry throws NullPointerException.
            if (entry.trim().length() > 0) cleaned.add(clean(entry));
        }
        return cleaned.toArray(new String[0]);
    }

    // The operators, numbers and bases of the terms that pattern finds, under "signs", "numbers"
    // and "bases"; signs.get(i) is the operator before number i ("" for the first).
    public static Map<String, List<String>> parseWithPattern(String text, String pattern) {
        Map<String, List<String>> parts = new LinkedHashMap<>();
        List<String> signs = new ArrayList<>(), numbers = new ArrayList<>(), bases = new ArrayList<>();
        parts.put("numbers", numbers);
        parts.put("bases", bases);
        parts.put("signs", signs);
        Matcher m = Pattern.compile(pattern).matcher(text);
        while (m.find()) {
            signs.add(m.group(1));
            numbers.add(m.group(2));
            // "1011_(2) + 45" gives signs ["", "+"], numbers ["1011", "45"], bases ["2", "10"].
            bases.add(m.group(3) == null ? "10" : m.group(3));
        }
        return parts;
    }

    /**
     * Whole matches, not groups; the regex is compiled on each call.
     */
    public static List<String> findAll(String text, String regex) {
        List<String> found = new ArrayList<>();
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) found.add(m.group());
        return found;
    }

    // "1011_(2)": the number with its base as a subscript.
    public static String withBase(Object number, Object base) {
        return number + HtmlFormatter.fillPlaceholder(base, HtmlFormatter.subscriptFormat);
    }

    public static String power(int base, int exponent) {
        return base + HtmlFormatter.fillPlaceholder(exponent, HtmlFormatter.superscriptFormat);
    }

    public static String expression(Object left, Object right, String operator) {
        // No spaces: (3, 4, "*") gives "3*4", unlike equation's "x = 2".
        return left + operator + right;
    }

    public static String equation(String left, String right) {
        return left + " " + EQUAL + " " + right;
    }

    public static String plus(String left, String right) {
        return left + " " + PLUS + " " + right;
    }

    // Marks the digit that a step gives.
    public static String highlight(String text) {
        return HtmlFormatter.fillPlaceholder(text, HtmlFormatter.redTextFormat);
    }
}
