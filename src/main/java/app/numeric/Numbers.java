package app.numeric;

import java.util.Locale;

public class Numbers {
    private static final String[] UNITS = {"zero", "one", "two", "three", "four", "five", "six", "seven",
            "eight", "nine", "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen",
            "seventeen", "eighteen", "nineteen"};
    private static final String[] TENS = {"", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy",
            "eighty", "ninety"};
    private static final int[] SCALES = {1000000000, 1000000, 1000};
    private static final String[] SCALE_NAMES = {" billion", " million", " thousand"};

    /**
     * The number in English words: 40 gives "forty", 1205 gives "one thousand two hundred and five".
     */
    public static String toWords(int number) {
        if (number < 0) return "minus " + toWords(-number);
        if (number < 20) return UNITS[number];
        if (number < 100) return TENS[number / 10] + (number % 10 > 0 ? "-" + UNITS[number % 10] : "");
        for (int i = 0; i < SCALES.length; i++) {
            if (number >= SCALES[i]) {
                int rest = number % SCALES[i];
                return toWords(number / SCALES[i]) + SCALE_NAMES[i]
                        + (rest == 0 ? "" : (rest < 100 ? " and " : " ") + toWords(rest));
            }
        }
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
    public static double toDouble(Object value) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        return Double.parseDouble(String.valueOf(value).trim());
    }

    /** Groups thousands: 1500 gives "1,500". */
    public static String formatNumber(int value) {
        return String.format(Locale.US, "%,d", value);
    }
}
