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
import java.util.Map;

public class Numbers {

    // Fills {0}, {1}, ... with the arguments' plain text.
    public static String format(String pattern, Object... args) {
        for (int i = 0; i < args.length; i++) {
            pattern = pattern.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return pattern;
    }

    // A number in plain notation, without an exponent marker.
    public static String format(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    public static String join(Object[] items, String separator) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            text.append(i > 0 ? separator : "").append(items[i]);
        }
        return text.toString();
    }

    // Rounds half up to the given decimal places.
    public static Double round(double value, int places) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return value;
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }

    // A number, or the text of one, as a Double.
    public static Double toDouble(Object value) {
        if (value instanceof Number) return ((Number) value).doubleValue();
        return Double.valueOf(value.toString().trim());
    }

    // Truncates towards zero.
    public static int toInt(Object value) {
        return toDouble(value).intValue();
    }

    public static int toInt(double value) {
        return (int) value;
    }

    public static int roundToInt(double value) {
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
        common.retainAll(second);
        return common;
    }

    public static <T extends Comparable<? super T>> T max(List<T> items) {
        return Collections.max(items);
    }

    // The highest common factor of whole values; 1 when one of them is not whole.
    public static Integer highestCommonFactor(List<? extends Number> values) {
        int hcf = 0;
        for (Number n : values) {
            double d = n.doubleValue();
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
