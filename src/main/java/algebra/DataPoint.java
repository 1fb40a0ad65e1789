/*
 * Parses one class interval and derives every column of its table row in the constructor. The
 * static header strings are shared by all instances.
 */
package algebra;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One row of a grouped frequency table: a class such as "10-19" and its frequency. The class
 * boundaries lie half a unit of the limits' last decimal place outside the limits, so "10-19"
 * has boundaries 9.5 and 19.5, width 10 and midpoint 14.5.
 */
public class DataPoint {
    public static String classHeader = "Class";
    public static String frequencyHeader = "f";
    public static String midpointHeader = "x";
    public static String productHeader = "fx";
    public static String boundaryHeader = "Class boundaries";
    public static String cumulativeHeader = "cf";

    /**
     * Limits may be negative or decimal: "-5--1" gives -5 and -1.
     */
    private static final Pattern classPattern = Pattern.compile("^\\s*(-?[\\d.]+)\\s*-\\s*(-?[\\d.]+)\\s*$");

    private String classText;
    private double lower;
    private double upper;
    public double lowerBoundary;
    private double upperBoundary;
    public double width;
    public double midpoint;
    public double frequency;
    public double product;

    public DataPoint(String classText, double frequency) {
        this.classText = classText.trim();
        this.frequency = frequency;
        // The untrimmed text is matched, which works because the pattern allows outer white space.
        Matcher m = classPattern.matcher(classText);
        if (!m.find())
            throw new IllegalArgumentException("Not a class interval: " + classText);
        // [\d.]+ also admits "1.2.3", and parseDouble then throws NumberFormatException.
        lower = Double.parseDouble(m.group(1));
        upper = Double.parseDouble(m.group(2));
        // The more precise limit decides: "1.5-2.25" has 2 places, half 0.005, boundaries 1.495
        // and 2.255.
        int places = Math.max(decimals(m.group(1)), decimals(m.group(2)));
        double half = 0.5 * Math.pow(10, -places);
        lowerBoundary = lower - half;
        upperBoundary = upper + half;
        width = upperBoundary - lowerBoundary;
        midpoint = (lower + upper) / 2.0;
        product = frequency * midpoint;
    }

    private static int decimals(String number) {
        int point = number.indexOf('.');
        // Digits after the first point: "2.25" gives 2, "10" gives 0.
        return point < 0 ? 0 : number.length() - point - 1;
    }

    public String midpointText() {
        // Doubles print with a decimal point, as in "(10.0 + 19.0)/2 = 14.5".
        return "(" + lower + " + " + upper + ")/2 = " + midpoint;
    }

    public String productText() {
        return frequency + "*" + midpoint + " = " + product;
    }

    public String boundaryText() {
        return lowerBoundary + " - " + upperBoundary;
    }

    @Override
    public String toString() {
        return classText;
    }
}
