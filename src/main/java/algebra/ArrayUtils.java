/*
 * Trims each string into a new array and leaves the input unchanged; a null item throws
 * NullPointerException.
 */
package algebra;

public class ArrayUtils {

    /**
     * Returns a new array holding each item with its surrounding white space removed.
     */
    public static String[] trimAll(String[] items) {
        String[] trimmed = new String[items.length];
        for (int i = 0; i < items.length; i++)
            trimmed[i] = items[i].trim();
        return trimmed;
    }
}
