package app.numeric;

import android.util.Pair;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Numbers {
    private static final String[] UNITS = {"zero", "one", "two", "three", "four", "five", "six", "seven",
            "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen",
            "seventeen", "eighteen", "nineteen"};
    private static final String[] TENS = {"", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy",
            "eighty", "ninety"};
    /**
     * Largest first, so billions are split off before millions and thousands; int stops near 2.1
     * billion, so no larger scale is needed.
     */
    private static final int[] SCALES = {1000000000, 1000000, 1000};
    private static final String[] SCALE_NAMES = {" billion", " million", " thousand"};

    /**
     * The number in English words: 40 gives "forty", 1205 gives "one thousand two hundred and five".
     */
    public static String toWords(int number) {
        if (number < 0) return "minus " + toWords(-number);
        if (number < 20) return UNITS[number];
        // Joins tens and units with a hyphen: 45 gives TENS[4] "forty" plus "-five".
        if (number < 100) return TENS[number / 10] + (number % 10 > 0 ? "-" + UNITS[number % 10] : "");
        for (int i = 0; i < SCALES.length; i++) {
            if (number >= SCALES[i]) {
                int rest = number % SCALES[i];
                // A remainder below 100 is joined with "and", a larger one with a space: 1050
                // gives "one thousand and fifty", and 2300000 gives "two million three hundred
                // thousand".
                return toWords(number / SCALES[i]) + SCALE_NAMES[i]
                        + (rest == 0 ? "" : (rest < 100 ? " and " : " ") + toWords(rest));
            }
        }
        // Only 100 to 999 get this far, so number / 100 is a single digit that indexes UNITS.
        int rest = number % 100;
        return UNITS[number / 100] + " hundred" + (rest == 0 ? "" : " and " + toWords(rest));
    }

    /**
     * The home registers the app's usage tracker here at start and shuts it down at exit. Usage
     * tracking is an outside analytics service that this program does not rebuild, so neither
     * call does anything.
     */
    public static void registerTracker(String name, Object listener) {
    }

    public static void shutdown() {
    }

    /** A number, or the text of one (as Gson may give either). */
    public static Double toDouble(Object value) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        // Anything else is parsed from its text, so " 12 " gives 12.0, while null becomes "null"
        // and, like any non-numeric text, throws NumberFormatException.
        return Double.parseDouble(String.valueOf(value).trim());
    }

    /** Groups thousands: 1500 gives "1,500". */
    public static String formatNumber(int value) {
        return String.format(Locale.US, "%,d", value);
    }

    /** Seconds as minutes and seconds: 75 gives "1:15". */
    public static String formatDuration(int seconds) {
        // Minutes are not capped at 60: 3725 gives "62:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }


    // Fills {0}, {1}, ... with the arguments' plain text.
    public static String format(String pattern, Object... args) {
        // Placeholders are filled in index order, so a "{1}" inside argument 0's text is later
        // filled by argument 1. A placeholder with no argument stays as written, and a null
        // argument prints "null".
        for (int i = 0; i < args.length; i++) {
            pattern = pattern.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return pattern;
    }

    // A number in plain notation, without an exponent marker.
    public static String format(double value) {
        // BigDecimal.valueOf reads the double's shortest decimal form: 2.50 gives "2.5", 100.0
        // gives "100" and 1e10 gives "10000000000". NaN and infinities throw
        // NumberFormatException.
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    public static String join(List<?> items, String separator) {
        return join(items.toArray(), separator);
    }

    public static String join(Object[] items, String separator) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            // The separator goes only between items, so an empty input gives "" and a null item
            // prints "null".
            text.append(i > 0 ? separator : "").append(items[i]);
        }
        return text.toString();
    }

    // Rounds half up to the given decimal places.
    public static Double round(double value, int places) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return value;
        // BigDecimal.valueOf would throw on NaN and infinities, hence the early return. Rounding
        // the decimal form makes 2.675 at 2 places give 2.68, and a negative places rounds to
        // tens: 1235 at -1 gives 1240.0.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    // Truncates towards zero.
    public static int toInt(Object value) {
        // "7.9" gives 7 and -7.9 gives -7; NaN gives 0, and values beyond the int range clamp to
        // its limits.
        return toDouble(value).intValue();
    }

    public static int roundToInt(double value) {
        // Halves round towards positive infinity: 2.5 gives 3, but -2.5 gives -2.
        return (int) Math.round(value);
    }

    // A new list that may grow and shrink.
    public static <T> List<T> toList(T[] items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    public static <T> List<T> toList(Collection<T> items) {
        return new ArrayList<>(items);
    }

    public static String[] toStringArray(List<String> items) {
        return items.toArray(new String[0]);
    }

    // The items in first-seen order, each once.
    public static List<String> distinct(List<String> items) {
        return new ArrayList<>(new LinkedHashSet<>(items));
    }

    // The second list's items appended to the first's, in a new list.
    public static List<String> union(List<String> first, List<String> second) {
        List<String> all = new ArrayList<>(first);
        all.addAll(second);
        return all;
    }

    // The first list's items that the second also holds.
    public static List<String> intersection(List<String> first, List<String> second) {
        List<String> common = new ArrayList<>(first);
        // retainAll keeps the first list's repeats and order: [a, a, b] with [a] gives [a, a].
        common.retainAll(second);
        return common;
    }

    public static <T extends Comparable<? super T>> T max(List<T> items) {
        // Throws NoSuchElementException for an empty list.
        return Collections.max(items);
    }

    public static <T extends Comparable<? super T>> T min(List<T> items) {
        return Collections.min(items);
    }

    public static Double max(Double[] items) {
        return max(Arrays.asList(items));
    }

    public static Double min(Double[] items) {
        return min(Arrays.asList(items));
    }

    public static Double sum(Double... items) {
        double sum = 0;
        // A null item throws NullPointerException on unboxing; no items give 0.0.
        for (Double item : items) sum += item;
        return sum;
    }

    public static Double sum(List<Double> items) {
        return sum(items.toArray(new Double[0]));
    }

    // Each text as a number; white space around it is ignored.
    public static Double[] parseDoubles(String[] texts) {
        Double[] values = new Double[texts.length];
        for (int i = 0; i < texts.length; i++) values[i] = toDouble(texts[i]);
        return values;
    }

    public static Double[] toDoubleArray(List<Double> items) {
        return items.toArray(new Double[0]);
    }

    public static Double box(double value) {
        return value;
    }

    public static double unbox(Double value) {
        return value;
    }

    // The highest common factor of whole values; 1 when one of them is not whole.
    public static Integer highestCommonFactor(List<? extends Number> values) {
        // Starts at 0, which leaves the first whole value as the running factor, so an empty list
        // gives 0. Euclid's loop then reduces 18 against a running 12 through remainders 6 and 0,
        // so [12, 18] gives 6.
        int hcf = 0;
        for (Number n : values) {
            double d = n.doubleValue();
            // Math.rint gives the nearest whole value, so any fraction, as in 2.5, ends the search
            // with 1.
            if (d != Math.rint(d)) return 1;
            int a = Math.abs((int) d), b = hcf;
            while (b != 0) {
                int t = a % b;
                a = b;
                b = t;
            }
            hcf = a;
        }
        return hcf;
    }

    // The map's entries as pairs, in the map's order.
    public static <K, V> List<Pair<K, V>> toPairs(Map<K, V> map) {
        List<Pair<K, V>> pairs = new ArrayList<>();
        for (Map.Entry<K, V> e : map.entrySet()) {
            pairs.add(new Pair<>(e.getKey(), e.getValue()));
        }
        return pairs;
    }
}
