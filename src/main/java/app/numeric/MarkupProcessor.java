/*
 * A subclass supplies a regex and a replacement hook. apply walks the matches and asks the hook
 * for each one's text while the shared matcher field points at that match.
 */
package app.numeric;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces every match of a pattern with the text that replacement() gives for it; group(n)
 * reads the current match inside that hook.
 */
public abstract class MarkupProcessor {
    private final Pattern pattern;
    /**
     * Set anew by every apply call and read by group, so group is only valid inside replacement,
     * and one instance must not run two applies at once.
     */
    private Matcher matcher;

    public MarkupProcessor(String regex) {
        pattern = Pattern.compile(regex);
    }

    public abstract String replacement();

    protected String group(int index) {
        String text = matcher.group(index);
        // A group that took no part in the match reads as empty, not null.
        return text == null ? "" : text;
    }

    public String apply(String text) {
        matcher = pattern.matcher(text);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            // quoteReplacement makes any $ or backslash in the hook's text literal, instead of a
            // group reference.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement()));
        }
        matcher.appendTail(result);
        return result.toString();
    }
}
