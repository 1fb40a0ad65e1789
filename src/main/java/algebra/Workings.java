/*
 * Records successive text snapshots of an Expression2 as solution steps. addStep renders the
 * expression with rounded numbers, drops it when it is nearly identical to the last accepted step,
 * attaches that step's prefix and suffix, and appends it to steps. decorate attaches the affix
 * lists to a separate list of elements.
 */
package algebra;

import text.EditDistance;
import java.util.ArrayList;
import java.util.List;

// Tracks and formats solution steps.
public class Workings {
    /**
     * Holds the last accepted step without its affixes, and stays empty until the first step, so
     * the first step is never compared.
     */
    private String lastStep = "";
    public List<String> steps = new ArrayList<String>();
    /**
     * Step i takes prefixes.get(i), and once the list runs out it takes the last entry for every
     * later step. Suffixes work the same way.
     */
    public List<String> prefixes = new ArrayList<String>();
    public List<String> suffixes = new ArrayList<String>();
    public boolean enabled = true;
    public boolean separated = false;
    public boolean compact = false;
    public boolean verbose = false;
    public String separator = "*";
    public Expression2 expression;
    public MarkupEncoder formatter = new MarkupEncoder();

    public Workings(Expression2 expression, boolean on, List<String> prefixes, List<String> suffixes, boolean separated, boolean compact, boolean verbose, String symbol) {
        this.expression = expression;
        this.enabled = on;
        this.separated = separated;
        this.compact = compact;
        this.verbose = verbose;
        this.separator = symbol;
        // A null list keeps the empty default, so addStep can call size() without a null check.
        if (prefixes != null) this.prefixes = prefixes;
        if (suffixes != null) this.suffixes = suffixes;
    }
    // Compares two expressions: returns true if the text is similar enough that the step should be skipped.
    public static boolean similar(String one, String other) {
        int largest = Math.max(one.length(), other.length());
        // Two empty strings count as similar, and this return also keeps the division below from
        // running with zero.
        if (largest == 0) return true;
        // Characters other than word characters, + * - / and dots are stripped before measuring,
        // but largest uses the unstripped lengths, which can lower the ratio.
        one = one.replaceAll("[^\\w\\+\\*\\-/\\.]+", "");
        other = other.replaceAll("[^\\w\\+\\*\\-/\\.]+", "");
        int distance = EditDistance.distance(one, other);
        float ratio = (float)distance / (float)largest;
        // Distance 1 over largest 12 gives about 0.083, which counts as similar, while distance 2
        // gives about 0.167, which does not.
        if (ratio < 0.1) return true;
        return false;
    }

    // Decorates all steps with the stored prefix/suffix context.
    public List<String> decorate(List<String> elements) {
        // attachToFirst has no effect on the result.
        return this.decorateWithAffixes(elements, false);
    }

    // Attaches prefix and suffix tokens to each element of a step.
    public List<String> decorateWithAffixes(List<String> elements, boolean attachToFirst) {
        if (prefixes != null && prefixes.size() > 0) {
            elements = ExpressionText.concatPairs(prefixes, elements);
        }
        if (suffixes != null && suffixes.size() > 0) {
            elements = ExpressionText.concatPairs(elements, suffixes);
        }
        return elements;
    }

    // Captures the current expression as one step of working.
    public void addStep() {
        if (expression == null || !enabled) return;
        // The step is compared before any affixes are added, so prefixes and suffixes never affect
        // the similarity check.
        String newStep = HtmlWorkings.roundNumbers(expression.toRoundedString(MathTextCleaner.scale));
        if (lastStep.length() > 0) {
            boolean close = similar(newStep, lastStep);
            if (close) {
                return;
            }
        }
        // Only accepted steps update this, so skipped steps never become the reference.
        this.lastStep = newStep;
        int next = steps.size();
        int prefixCount = prefixes.size();
        int suffixCount = suffixes.size();
        if (prefixCount > 0) {
            // With prefixes ["= "], every step starts with "= ", or with "= |" when separated is
            // true.
            newStep = (separated) ? prefixes.get(Math.min(next, prefixCount-1)) + "|" +newStep : prefixes.get(Math.min(next, prefixCount-1)) + newStep;
        }
        if (suffixCount > 0) {
            newStep = (separated) ? newStep + "|" +suffixes.get(Math.min(next, suffixCount-1)) : newStep + suffixes.get(Math.min(next, suffixCount-1));
        }
        if (separated) {
            newStep = HtmlFormatter.fillPlaceholder(HtmlFormatter.fillPlaceholder(newStep, HtmlFormatter.bracketFormat), HtmlFormatter.expressionFormat);
        }
        steps.add(newStep);
    }

}
