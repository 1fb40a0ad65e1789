/*
 * Builds display strings for descriptive statistics: formula markup for mean, variance, standard
 * deviation, mean absolute deviation, coefficient of variation, median and mode, with the formula
 * chosen by GroupingType, and working lines that put computed sums into those formulas.
 * buildChartAndWorkings splits comma-separated input, or counts raw observations through
 * countValuesSorted when no y data is given. It posts chart creation to the UI thread and, on the
 * calling thread, builds a table of values, percentages and, for pie charts, degrees. The public
 * static fields separator, mean, xHeader, yHeader and decimalPlaces are mutable settings shared by
 * every method, so changing separator changes how all input strings split.
 */
package algebra;

import android.app.Activity;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import app.numeric.TextUtil;
import app.numeric.Numbers;
import chart.ChartOptions;
import chart.ChartRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class DescriptiveFormulas {

    /**
     * VALUE makes sortPairs order entries by their mapped value (a count, in countValuesSorted);
     * KEY orders them by the key itself.
     */
    public enum SortKey{
        VALUE,
        KEY
    };

    /**
     * Number of decimal places used here only when rounding the degree shown in each pie-chart
     * label.
     */
    public static int decimalPlaces = 5;
    /**
     * This separator splits the input strings. Every split quotes it, so it is matched literally.
     */
    public static String separator = ",";
    /**
     * Mean symbol markup, built once when the class loads from "x" and HtmlFormatter.powerMarkup,
     * and spliced into every formula that refers to the mean.
     */
    public static String mean = HtmlFormatter.fillPlaceholder("x", HtmlFormatter.powerMarkup);

    /**
     * Selects a formula variant: UNGROUPED_NO_FREQ formulas divide by n, while UNGROUPED_FREQ and
     * GROUPED formulas weight by f and divide by the sum of f.
     */
    public enum GroupingType {UNGROUPED_NO_FREQ,UNGROUPED_FREQ, GROUPED}

    /**
     * Row headings that toDataString puts in front of the key row and the value row.
     */
    public static String xHeader = "x";
    public static String yHeader = "f";

    //region Formulas
    public static String coefficientOfVariation(){
        return coefficientOfVariation(GroupingType.UNGROUPED_NO_FREQ);
    }

    /**
     * groupingType is not read, so every grouping type returns the same CV formula.
     */
    public static String coefficientOfVariation(GroupingType groupingType){
        String str= HtmlFormatter.bracketList("CV","=","Standard Deviation" + HtmlFormatter.highlightMarker + "Mean");

        return HtmlFormatter.wrapMatrix(HtmlFormatter.LayoutType.EXPRESSION, str);
    }

    /**
     * Draws a chart of the data into view and returns HTML workings. xdata and ydata are
     * separator-delimited strings, and an empty ydata means xdata holds raw observations to be
     * counted. view must be a ViewGroup whose context is an Activity, because both casts below
     * rely on that. labels is read for the keys "xlabel", "ylabel" and "title".
     */
    public static List<String> buildChartAndWorkings(final String xdata,
                                                     final String ydata,
                                                     final ChartRenderer.ChartType chartType,
                                                     final View view,
                                                     final Map<String, String> labels){
        List<String> workings=new ArrayList<String>();

        final Double[] valuesArray;
        final String[] labelsArray;
        // Counting branch: for example, xdata "b, a, b" becomes labels [a, b] with values [1.0,
        // 2.0], because countValues sorts by key.
        if (ydata.equals("")){
            Map<String, Object> set = DescriptiveFormulas.countValues(xdata);

            labelsArray = (String[])set.get("xvalues");
            valuesArray = (Double[])set.get("yvalues");

        }else {
            // Paired branch: labelsArray needs at least as many entries as valuesArray, because
            // the row loop indexes both arrays by the same i up to valuesArray.length.
            labelsArray = ArrayUtils.trimAll(xdata.split(Pattern.quote(separator)));
            valuesArray = Numbers.parseDoubles(ArrayUtils.trimAll(ydata.split(Pattern.quote(separator))));
        }

        final ChartRenderer renderer = new ChartRenderer(view.getContext());

        // A one-element array lets the anonymous Runnable store the chart view it creates, since
        // captured locals must be final.
        final View[] views=new View[]{null};

        Map<String, List<String>> table = new LinkedHashMap<String, List<String>>();

        List<String> cv = new ArrayList<String>();
        List<String> fvalues = new ArrayList<String>();
        List<String> percentvalues = new ArrayList<String>();
        List<String> degreeValues = new ArrayList<String>();
        // Line, point and scatter charts get numeric x positions. If any label is not numeric this
        // is null, and the line chart then uses the labels as category names instead.
        final Double[] xvalues = (chartType == ChartRenderer.ChartType.Line || chartType == ChartRenderer.ChartType.Point
                || chartType == ChartRenderer.ChartType.Scatter)
                ? parseDoubles(labelsArray)
                : null;

        final ChartOptions options = new ChartOptions();

        if (chartType == ChartRenderer.ChartType.Bar){
            // The clone is taken before posting because the row loop below may rewrite labelsArray
            // on this thread while the Runnable is still waiting to run.
            final String[] labelsCopy = labelsArray.clone();
            ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    views[0] = renderer.barChart(valuesArray,
                            labelsCopy,
                            labels.get("ylabel"),
                            labels.get("title"),
                            false,
                            false);
                    TangentPlotter.attachToGroup(views[0], (ViewGroup) view);
                }
            });
        }else if (chartType == ChartRenderer.ChartType.Pie){
            // For pie charts the copy matters: the loop appends degrees to labelsArray, while the
            // chart keeps the plain labels.
            final String[] labelsCopy = labelsArray.clone();
            options.startAngle = 0f;
            options.showPercent = true;
            options.showLegend = true;
            options.labelColor = ChartRenderer.defaultColor;
            options.labelSize = 9f;
            options.showValues = true;
            options.labelOffset = 5f;

            ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    views[0] = renderer.pieChart(valuesArray,
                            labelsCopy,
                            labels.get("ylabel"),
                            labels.get("title"),
                            options);
                    TangentPlotter.attachToGroup(views[0], (ViewGroup) view);
                }
            });
        }else if (chartType == ChartRenderer.ChartType.Scatter){
            ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Scatter uses xvalues directly. It is null when any label is not numeric, and
                    // it is passed on in that state.
                    views[0] = renderer.scatterChart(valuesArray,xvalues, labels.get("ylabel"));
                    TangentPlotter.attachToGroup(views[0], (ViewGroup) view);
                }
            });
        }else{
            // Line, point and the remaining chart types
            options.smoothed = true;
            ((Activity) view.getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Category labels are passed only when no numeric x positions exist. Reading
                    // labelsArray later on the UI thread is unaffected by the loop below, because
                    // only pie labels get rewritten.
                    views[0] = renderer.lineChart(valuesArray,
                            xvalues,
                            labels.get("ylabel"),
                            (xvalues== null)? labelsArray : null,
                            labels.get("title"),
                            options);
                    TangentPlotter.attachToGroup(views[0], (ViewGroup) view);
                }
            });
        }

        final int rowCount = valuesArray.length;

        // Only the table is skipped above this size limit. The chart has already been posted and
        // is drawn either way.
        if (rowCount > TangentPlotter.graphWidthDp) {
            //not show workings
            workings.add("Workings not shown because data size exceeds " + TangentPlotter.graphWidthDp + ".");
            workings.add("You can change this limit from the Settings menu.");
            return workings;
        }else {

            double value = 0.0;
            // The total is the denominator for every row. A total of 0 gives NaN or Infinity
            // percentages through double division, not an exception.
            double total = Numbers.sum(valuesArray);

            for (int i = 0; i < rowCount; i++) {

                String xvalue = labelsArray[i];
                value = valuesArray[i];

                // Example: values 2, 1, 1 give a total of 4, so value 2 yields 0.5, shown as 50.0
                // percent and 180.0 degrees.
                double percentage = (value / total);
                double degree = percentage * 360;

                String percentFormula = HtmlFormatter.bracketList((value + "*100" + HtmlFormatter.highlightMarker + total), "=", (100 * percentage) + "");
                String degreeFormula = HtmlFormatter.bracketList((value + "*360" + HtmlFormatter.highlightMarker + total), "=", (degree) + "");

                degreeFormula = HtmlFormatter.wrapMatrix(HtmlFormatter.LayoutType.EXPRESSION, degreeFormula);

                // A pie label such as "a" becomes "a" followed by the degree, rounded to
                // decimalPlaces, in parentheses with a degree sign.
                if (chartType == ChartRenderer.ChartType.Pie)
                    labelsArray[i] = xvalue + " (" + Numbers.round(degree, decimalPlaces) + "\u00b0)";

                //Add to values
                fvalues.add(value + "");
                percentvalues.add(HtmlFormatter.wrapMatrix(HtmlFormatter.LayoutType.EXPRESSION, percentFormula));
                degreeValues.add(degreeFormula);
            }
            // Each column gets one extra trailing entry so that all columns stay rowCount + 1 long
            // and line up with the total shown in the value column.
            List<String> xLabels = Numbers.toList(labelsArray);
            xLabels.add("");
            fvalues.add("Total Value = " + total);
            percentvalues.add("");
            degreeValues.add("");

            //Add to table
            table.put(labels.get("xlabel"), xLabels);
            // LinkedHashMap keeps columns in insertion order. If the xlabel and ylabel texts are
            // equal, this put replaces the label column.
            table.put(labels.get("ylabel"), fvalues);
            table.put("Percentage / 100%", percentvalues);
            if (chartType == ChartRenderer.ChartType.Pie) table.put("Degree / 360 *deg*", degreeValues);


            // The whole table becomes a single working string, built by HtmlFormatter.buildTable.
            workings.add(HtmlFormatter.buildTable(table));

            return workings;
        }
    }

    /**
     * Returns the strings "0" to count - 1, or an empty list when count is zero or negative.
     */
    public static List<String> indexLabels(int count){
        List<String> labels = new ArrayList<String>();
        for (int i=0; i < count; i++)
            labels.add(i+"");
        return labels;
    }
    /**
     * Same as countValuesSorted with results ordered by the observed value, not by its count.
     */
    public static Map<String, Object> countValues(String data){
        return countValuesSorted(data,SortKey.KEY);
    }

    /**
     * Counts how often each trimmed token occurs. Tokens are compared as strings, so "1" and "1.0"
     * are counted apart, while " a" and "a" merge. An empty data string yields one token "" with a
     * count of 1.
     */
    public static Map<String, Object> countValuesSorted(String data, SortKey sortKey){
        String[] allValues = data.split(Pattern.quote(separator));
        int arrLength = allValues.length;

        Map<String, Double> countMap = new LinkedHashMap<String, Double>();

        for (int i=0; i < arrLength; i++){
            String value = allValues[i].trim();

            // A first occurrence stores 1 and each repeat adds 1, so counts are whole numbers held
            // as Double.
            Double count = (countMap.containsKey(value))
                    ? countMap.get(value) + 1
                    : 1;

            countMap.put(value, count);
        }

        //Sort values
        List<Pair<String, Double>> countList = sortPairs(countMap, sortKey);

        //Store values
        Map<String, Object> dataMap = new LinkedHashMap<String, Object>();
        List<String> xValues = new ArrayList<String>();
        List<Double> yValues = new ArrayList<Double>();

        for (int i = 0, size = countList.size(); i < size; i++){
            xValues.add(countList.get(i).first);
            yValues.add(countList.get(i).second);
        }

        // The map keys "xvalues" and "yvalues" are the names that buildChartAndWorkings reads
        // back, with casts to String[] and Double[].
        dataMap.put("xvalues",Numbers.toStringArray(xValues));
        dataMap.put("yvalues",Numbers.toDoubleArray(yValues));

        return dataMap;
    }

    public static String meanAbsoluteDeviation(){
        return meanAbsoluteDeviation(GroupingType.UNGROUPED_NO_FREQ);
    }
    /**
     * The three variants differ only in the numerator weight and the divisor. The GROUPED form
     * alone puts f inside the sum.
     */
    public static String meanAbsoluteDeviation(GroupingType groupingType){

        String basicVariance = HtmlFormatter.fillPlaceholder(
                HtmlFormatter.fillPlaceholder("x - " + mean, HtmlFormatter.vectorMarkup),HtmlFormatter.tildeMarkup);

        String str;
        if (groupingType == GroupingType.UNGROUPED_NO_FREQ){
            str = HtmlFormatter.bracketList("MAD", "=", HtmlFormatter.sumMarker
                    + basicVariance  + HtmlFormatter.highlightMarker + "n");
        }else if (groupingType == GroupingType.UNGROUPED_FREQ){
            str = HtmlFormatter.bracketList("MAD", "=", HtmlFormatter.sumMarker
                    + basicVariance  + HtmlFormatter.highlightMarker + HtmlFormatter.sumMarker + "f");
        }else{
            str = HtmlFormatter.bracketList("MAD", "=", HtmlFormatter.sumMarker + "f"
                    + basicVariance  + HtmlFormatter.highlightMarker + HtmlFormatter.sumMarker + "f");
        }

        return HtmlFormatter.wrapMatrix(HtmlFormatter.LayoutType.EXPRESSION, str);
    }

    public static String mean(){
        return mean(GroupingType.UNGROUPED_NO_FREQ);
    }
    /**
     * UNGROUPED_FREQ and GROUPED produce identical formulas. Only the raw-list form divides by n.
     */
    public static String mean(GroupingType groupingType){
        String str;
        if (groupingType == GroupingType.UNGROUPED_NO_FREQ){
            str = HtmlFormatter.bracketList("Mean", "=", mean, "=", HtmlFormatter.sumMarker + "x" + HtmlFormatter.highlightMarker + "n");
        }else if (groupingType == GroupingType.UNGROUPED_FREQ){
            str = HtmlFormatter.bracketList("Mean", "=", mean, "=", HtmlFormatter.sumMarker + "fx" + HtmlFormatter.highlightMarker + HtmlFormatter.sumMarker + "f");
        }else{
            str = HtmlFormatter.bracketList("Mean", "=", mean, "=", HtmlFormatter.sumMarker + "fx" + HtmlFormatter.highlightMarker + HtmlFormatter.sumMarker + "f");
        }

        return HtmlFormatter.wrapMatrix(HtmlFormatter.LayoutType.EXPRESSION, str);
    }

    /**
     * The two ungrouped forms describe a position after sorting. GROUPED uses the class
     * interpolation formula and appends a glossary of its symbols.
     */
    public static String median(GroupingType groupingType){
        String str;
        if (groupingType == GroupingType.UNGROUPED_NO_FREQ){
            str = HtmlFormatter.bracketList("Median", "=", "value of x at",
                    ("n + 1" + HtmlFormatter.highlightMarker + "2"), "th position after sorting");
        }else if (groupingType == GroupingType.UNGROUPED_FREQ){
            str = HtmlFormatter.bracketList("Median", "=", "value of x at",
                    (HtmlFormatter.sumMarker + "f + 1" + HtmlFormatter.highlightMarker + "2"), "th position after sorting");
        }else{
            str = HtmlFormatter.bracketList("Median", "=",
                    "L_(m)", "+", "0.5n - F_(b)" + HtmlFormatter.highlightMarker + "f_(m)", "i");

        }

        str = HtmlFormatter.wrapMatrix(HtmlFormatter.LayoutType.EXPRESSION, str);

        // The glossary is added after wrapMatrix, so it sits outside the wrapped expression.
        if (groupingType == GroupingType.GROUPED)
            //Add some extra explanations
            str += "L_(m) = the lower boundary of the median class <br/>" +
                    "n = the total frequency = *sum* f<br/>" +
                    "f_(m) = the frequency of the median class <br/>" +
                    "F_(b) = the cumulative frequency before median class <br/>" +
                    "i = the class width";

        return str;
    }

    /**
     * Only GROUPED has a mode formula. Other types wrap an empty string and return that result
     * without a glossary.
     */
    public static String mode(GroupingType groupingType){
        String str = "";
        if (groupingType == GroupingType.GROUPED){
            str = HtmlFormatter.bracketList("Mode", "=",
                    "L_(m)", "+", "d_(1)" + HtmlFormatter.highlightMarker + "d_(1) + d_(2)", "i");
        }

        str =  HtmlFormatter.wrapMatrix(HtmlFormatter.LayoutType.EXPRESSION, str);

        if (groupingType == GroupingType.GROUPED)
            //Add some extra explanations
            str += "L_(m) = the lower boundary of the modal class <br/>" +
                    "d_(1) = the modal frequency - the frequency before modal class <br/>" +
                    "d_(2) = the modal frequency - the frequency after modal class <br/>" +
                    "i = the class width";

        return str;
    }

    public static List<DataPoint> sortByMean(List<DataPoint> datapoints){
        // Sorts the caller's list in place by ascending midpoint and returns that same list.
        // Double.compareTo puts NaN midpoints last.
        Collections.sort(datapoints, new Comparator<DataPoint>() {
            @Override
            public int compare(DataPoint o1, DataPoint o2) {
                return Double.valueOf(o1.midpoint).compareTo(Double.valueOf(o2.midpoint));
            }
        });

        return datapoints;
    }

    public static <T,E> List<Pair<T, E>> sortedPairsByValue(Map<T, E> map){
        return sortPairs(map, SortKey.VALUE);
    }

    /**
     * Builds the pair list from the map and sorts it ascending by value or by key.
     * Collections.sort is stable, so tied entries keep the order that Numbers.toPairs gives them.
     */
    public static <T,E> List<Pair<T, E>> sortPairs(Map<T, E> map, SortKey sortKey){
        List<Pair<T,E>> list = Numbers.toPairs(map);

        Collections.sort(list, (sortKey == SortKey.VALUE)
                ? new Comparator<Pair<T, E>>() {
            @Override
            public int compare(final Pair<T, E> o1, final Pair<T, E> o2) {

                // Values are compared numerically only when both are Double or both are Integer.
                // Mixed or other types fall back to text, so Double 2.0 and Integer 10 compare as
                // "10" before "2.0".
                if (o1.second instanceof Double && o2.second instanceof Double) {
                    return ((Double) o1.second).compareTo((Double) o2.second);
                }else if (o1.second instanceof Integer && o2.second instanceof Integer){
                    return ((Integer) o1.second).compareTo((Integer) o2.second);
                }else {
                    return String.valueOf(o1.second).compareTo(String.valueOf(o2.second));
                }

            }
        }
            :

                new Comparator<Pair<T, E>>() {
                    @Override
                    public int compare(final Pair<T, E> o1, final Pair<T, E> o2) {

                        // The key comparator follows the same rules as the value comparator,
                        // applied to first instead of second.
                        if (o1.first instanceof Double && o2.first instanceof Double) {
                            return ((Double) o1.first).compareTo((Double) o2.first);
                        }else if (o1.first instanceof Integer && o2.first instanceof Integer){
                            return ((Integer) o1.first).compareTo((Integer) o2.first);
                        }else {
                            return String.valueOf(o1.first).compareTo(String.valueOf(o2.first));
                        }

                    }
                });

        return list;
    }

    public static String standardDeviation(){
        return standardDeviation(GroupingType.UNGROUPED_NO_FREQ);
    }

    /**
     * The ungrouped-with-frequency and grouped forms are identical, with the square root written
     * as the text sqr(...).
     */
    public static String standardDeviation(GroupingType groupingType){
        String str;

        if (groupingType == GroupingType.UNGROUPED_NO_FREQ){
            str = HtmlFormatter.bracketList("SD = sqr(Variance)", "=",
                    "sqr(" + HtmlFormatter.sumMarker + "(x - " + mean + ")^(2)" + "/n)");
        } else if (groupingType == GroupingType.UNGROUPED_FREQ){
            // The call to replace binds only to the literal "/{0}f)" before concatenation, putting
            // the sum marker in front of the divisor f.
            str = HtmlFormatter.bracketList("SD = sqr(Variance)", "=",
                    "sqr(" + HtmlFormatter.sumMarker + "f(x - " + mean + ")^(2)" + "/{0}f)".replace("{0}", HtmlFormatter.sumMarker));
        } else {
            str = HtmlFormatter.bracketList("SD = sqr(Variance)", "=",
                    "sqr(" + HtmlFormatter.sumMarker + "f(x - " + mean + ")^(2)" + "/{0}f)".replace("{0}", HtmlFormatter.sumMarker));
        }

        return HtmlFormatter.wrapMatrix(HtmlFormatter.LayoutType.EXPRESSION, str);
    }

    /**
     * Working line showing the sum of frequencies, for example the sum marker followed by "f =
     * 12.0" for sum 12.
     */
    public static String frequencyWorking(double sum){
        /* SIGMA*f = sum */
        return HtmlFormatter.sumMarker + "f = " + sum;
    }

    /**
     * Uses the same deviation markup as the meanAbsoluteDeviation numerator, prefixed with f,
     * followed by the computed sum.
     */
    public static String frequencyDeviation(double sum){
        String str = "f" +
                HtmlFormatter.fillPlaceholder(
                        HtmlFormatter.fillPlaceholder("x - " + mean, HtmlFormatter.vectorMarkup),
                        HtmlFormatter.tildeMarkup);
        return  HtmlFormatter.sumMarker + str + " = " + sum;
    }

    public static String squaredDeviation(double sum){
        /* SIGMA*f(x - mean)^(2) = sum */
        String str = "f(x - " + mean + ")^(2)";
        return HtmlFormatter.sumMarker + str + " = " + sum;
    }

    public static String frequencyTimesValue(double sum){
        /* SIGMA*f x = sum */
        return HtmlFormatter.sumMarker + "fx = " + sum;
    }

    /**
     * Renders data with no highlighting; the 0.0 targets are ignored because both flags are false.
     */
    public static <T> String toDataString(Map<Double, T> data){
        return toDataString(data, false, 0.0, false, 0.0);
    }

    /**
     * Renders the map, in its iteration order, as two rows such as "x|1.0|2.0" and "f|3.0|4.0",
     * starting with xHeader and yHeader. It then passes both rows to wrapMatrix as a DATA layout.
     */
    public static <T> String toDataString(Map<Double, T> data,
                                          boolean highlightValue,
                                          double valueToHighlight,
                                          boolean highlightKey,
                                          double keyToHighlight){

        String str1= xHeader;
        String str2= yHeader;

        for (Double x: data.keySet()){
            Double y = Numbers.toDouble(data.get(x));

            // The && conditions bind before ||, so a column is highlighted when either enabled
            // test matches. Both comparisons unbox the Double and compare numerically, so an exact
            // match is needed: with keyToHighlight 2.0, the column for key 2.0 is formatted with
            // purpleTextFormat.
            if (highlightValue && y == valueToHighlight
                ||
                highlightKey && x == keyToHighlight){
                str1 +=   "|" + HtmlFormatter.fillPlaceholder(x + "", HtmlFormatter.purpleTextFormat);
                str2 +=   "|" + HtmlFormatter.fillPlaceholder(y + "", HtmlFormatter.purpleTextFormat);
            }else{
                str1 += "|" + x;
                str2 += "|" + y;
            }
        }



        str1 = HtmlFormatter.bracketList(str1);
        str2 = HtmlFormatter.bracketList(str2);


        return HtmlFormatter.wrapMatrix(HtmlFormatter.LayoutType.DATA, str1, str2);
    }


    public static String variance(){
        return variance(GroupingType.UNGROUPED_NO_FREQ);
    }

    public static String variance(GroupingType groupingType){
        String str;

        if (groupingType == GroupingType.UNGROUPED_NO_FREQ){
            str = HtmlFormatter.bracketList("Variance", "=", HtmlFormatter.sumMarker + "(x - " + mean + ")^(2)" + HtmlFormatter.highlightMarker + "n");
        } else if (groupingType == GroupingType.UNGROUPED_FREQ){
            str = HtmlFormatter.bracketList("Variance", "=", HtmlFormatter.sumMarker + "f(x - " + mean + ")^(2)" + HtmlFormatter.highlightMarker + HtmlFormatter.sumMarker + "f");
        } else {
            str = HtmlFormatter.bracketList("Variance", "=", HtmlFormatter.sumMarker + "f(x - " + mean + ")^(2)" + HtmlFormatter.highlightMarker + HtmlFormatter.sumMarker + "f");
        }

        return HtmlFormatter.wrapMatrix(HtmlFormatter.LayoutType.EXPRESSION, str);
    }

    //endregion

    //region Helpers
    public static Double[] parseDoubles(String[] labels){
        // All or nothing: returns null at the first label that TextUtil.isDouble rejects. An empty
        // input gives an empty array, not null.
        Double[] values = new Double[labels.length];

        for (int i = 0, len = values.length; i < len; i++){
            if (!TextUtil.isDouble(labels[i])) return null;

            values[i] = Numbers.toDouble(labels[i]);
        }

        return values;
    }
    //endregion
}
