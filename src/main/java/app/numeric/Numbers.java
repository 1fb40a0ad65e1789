package app.numeric;

import java.util.Locale;

public class Numbers {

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
