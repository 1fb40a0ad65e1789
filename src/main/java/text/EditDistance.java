/*
 * Fills the distance table one row at a time with just two arrays, so memory grows only with the
 * length of other.
 */
package text;

/**
 * Levenshtein distance between two strings: the fewest single-character insertions, deletions
 * and substitutions that turn one into the other.
 */
public class EditDistance {

    public static int distance(String one, String other) {
        int[] previous = new int[other.length() + 1];
        int[] current = new int[other.length() + 1];
        for (int j = 0; j <= other.length(); j++)
            previous[j] = j;
        for (int i = 1; i <= one.length(); i++) {
            current[0] = i;
            for (int j = 1; j <= other.length(); j++) {
                int cost = one.charAt(i - 1) == other.charAt(j - 1) ? 0 : 1;
                // The cheapest of an insertion (left cell), a deletion (cell above) or a match or
                // substitution (diagonal cell).
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1), previous[j - 1] + cost);
            }
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        // The last swap leaves the final row in previous; with one empty, the loop never runs and
        // the result is the length of other.
        return previous[other.length()];
    }
}
