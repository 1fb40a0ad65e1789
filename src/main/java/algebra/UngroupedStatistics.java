/*
 * Computes descriptive statistics for a plain list of data points, each counted once, and records
 * each calculation as display strings in the steps list. The constructor splits the
 * separator-delimited input into values and generated index labels. Mean, variance and mean
 * absolute deviation divide by size, median works on a sorted copy, and mode counts repeats in a
 * first-seen map. Each statistic has a plain method that appends its steps and a Steps form taking
 * clear and showSteps flags. Statistics built on others, such as variance on mean, also log the
 * calculations they call.
 */
package algebra;

import android.util.Pair;

import app.numeric.Numbers;
import app.numeric.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class UngroupedStatistics {
    public List<Double> values;
    public List<String> labels;
    /**
     * Number of parsed values; it is the divisor for mean, variance and mean absolute deviation
     * and sets the median positions.
     */
    public int size;
    public int labelCount;
    /**
     * Accumulates explanation strings across calls until a Steps method runs with clear set to
     * true.
     */
    public List<String> steps;

    public Map<String, Double> labelledValues;

    public UngroupedStatistics(String data){
        values = new ArrayList<>();
        labels = new ArrayList<>();
        size = 0;
        labelCount = 0;
        steps = new ArrayList<>();
        labelledValues = new LinkedHashMap<>();

        // Labels are passed as empty, so index labels are always generated.
        init(data, "");
    }

    private void fillLabelledValues(){
        for (int i = 0; i < size; i++)
            labelledValues.put(labels.get(i), values.get(i));
    }

    /**
     * Counts occurrences per value in first-seen order; the local map shadows the field, which is
     * read through this.values. Example: 2, 5, 2 gives {2.0=2, 5.0=1}.
     */
    private Map<Double, Integer> frequencyCounts(){
        Map<Double, Integer> values = new LinkedHashMap<>();
        for (int i = 0; i < size; i++) {
            Double key = this.values.get(i);
            int count = (values.containsKey(key)) ? values.get(key) : 0;
            values.put(key, count + 1);
        }
        return values;
    }

    public Double coefficientOfVariation(){
        return coefficientOfVariationSteps(false, true);
    }

    public Double coefficientOfVariationSteps(boolean clear, boolean showSteps){
        List<String> info = new ArrayList<>();
        if (clear)
            steps.clear();
        if (showSteps)
            steps.add(DescriptiveFormulas.coefficientOfVariation());

        // standardDeviation() appends its steps along with those of variance and mean;
        // meanSteps(false, false) then recomputes the mean silently for the ratio.
        Double stddev = standardDeviation();
        Double mean = meanSteps(false, false);
        // Rounded to decimalPlaces; for a zero mean the division itself gives infinity or NaN.
        Double cv = Numbers.round(stddev / mean, DescriptiveFormulas.decimalPlaces);
        String ratio = HtmlFormatter.bracketList("CV", "=",
                stddev.toString() + HtmlFormatter.highlightMarker + mean.toString());

        info.add(HtmlFormatter.wrapMatrix(HtmlFormatter.LayoutType.EXPRESSION, ratio));
        info.add("CV = " + cv);
        if (showSteps)
            steps.addAll(info);
        return cv;
    }

    public Double meanAbsoluteDeviation(){
        return meanAbsoluteDeviationSteps(false, true);
    }

    public Double meanAbsoluteDeviationSteps(boolean clear, boolean showSteps){
        List<String> info = new ArrayList<>();
        if (clear)
            steps.clear();
        if (showSteps)
            steps.add(DescriptiveFormulas.meanAbsoluteDeviation());
        // mean() appends its own steps and returns the rounded mean that the deviations use.
        Double mean = mean();
        Table table = new Table();
        table.addHeader("x");
        table.addHeader("x - " + DescriptiveFormulas.mean);
        String absDiffFormula = HtmlFormatter.fillPlaceholder("x - " + DescriptiveFormulas.mean, HtmlFormatter.vectorMarkup);
        absDiffFormula = HtmlFormatter.fillPlaceholder(absDiffFormula, HtmlFormatter.tildeMarkup);
        table.addHeader(absDiffFormula);

        Double sum = 0.0;

        // For 2, 4, 9 the mean is 5, the absolute deviations 3, 1, 4 sum to 8, and MAD is 8 / 3
        // rounded to decimalPlaces.
        for (int i = 0; i < size; i++){
            Double x = values.get(i);
            Double xMinusMean = x - mean;
            Double absMinusMean = Math.abs(xMinusMean);
            sum += absMinusMean;

            table.addRow(x.toString(), x.toString() + " - " + mean.toString() + " = " + xMinusMean.toString(),
                    absMinusMean.toString());
        }
        table.addRow("", "", HtmlFormatter.sumMarker + absDiffFormula + " = " + sum);
        Double mad = Numbers.round(sum / size, DescriptiveFormulas.decimalPlaces);

        info.add(HtmlFormatter.tableMarker + HtmlFormatter.buildTable(table.build()));
        String ratio = HtmlFormatter.bracketList("MAD", "=", sum.toString()
                + HtmlFormatter.highlightMarker + size);
        info.add(HtmlFormatter.wrapMatrix(HtmlFormatter.LayoutType.EXPRESSION, ratio));
        info.add("MAD = " + mad);
        if (showSteps)
            steps.addAll(info);
        return mad;
    }

    public Double mean(){
        return meanSteps(false, true);
    }

    public Double meanSteps(boolean clear, boolean showSteps){
        List<String> info = new ArrayList<>();
        if (clear)
            steps.clear();
        info.add(DescriptiveFormulas.mean());
        String mean = DescriptiveFormulas.mean;
        // The first expression shows every term being added, the second only their total over
        // size. Example: 2, 4, 9 gives 15 / 3 = 5.
        String formatted = Numbers.join(values, " + ");
        Double sum = Numbers.sum(values);
        Double meanValue = Numbers.round(sum / size, DescriptiveFormulas.decimalPlaces);
        String ratio = HtmlFormatter.bracketList(mean, "=", formatted + HtmlFormatter.highlightMarker + size);
        info.add(HtmlFormatter.wrapMatrix(HtmlFormatter.LayoutType.EXPRESSION, ratio));
        ratio = HtmlFormatter.bracketList(mean, "=", sum.toString() + HtmlFormatter.highlightMarker + size);
        info.add(HtmlFormatter.wrapMatrix(HtmlFormatter.LayoutType.EXPRESSION, ratio));
        info.add(mean + " = " + meanValue);

        if (showSteps)
            steps.addAll(info);
        return meanValue;
    }

    public Double median(){
        return medianSteps(false, true);
    }

    public Double medianSteps(boolean clear, boolean showSteps){
        List<String> info = new ArrayList<>();
        if (clear)
            steps.clear();

        // sortedValues sorts a separate list, so the field keeps its input order.
        List<Double> sorted = sortedValues();
        String formatted = formatSortedValues(sorted);

        info.add("Data size/Sum of frequency = " + size);
        info.add("Sorted data: " + formatted);

        Double median;
        // index is the upper middle: size 5 gives 2, the single middle, while size 4 gives 2 and
        // positions 1 and 2 are averaged, so 1, 3, 4, 8 yields (3 + 4) / 2 = 3.5.
        int index = Numbers.toInt(Math.floor(size / 2.0));
        median = sorted.get(index);
        if (size % 2 == 1){
            info.add("Median = the middle number");
            info.add("Median = " + median);
        }else{
            Double median1 = sorted.get(index - 1);
            Double median2 = median;

            median = (median1 + median2) / 2.0;
            info.add("Median = mean of the middle numbers " + median1 + " and " + median2);
            String ratio = HtmlFormatter.bracketList("Median", "=", median1.toString() + " + " + median2
                    + HtmlFormatter.highlightMarker + "2");
            info.add(HtmlFormatter.wrapMatrix(HtmlFormatter.LayoutType.EXPRESSION, ratio));
            info.add("Median = " + median);
        }

        if (showSteps)
            steps.addAll(info);
        return median;
    }

    public Double mode(){
        return modeSteps(false, true);
    }

    public Double modeSteps(boolean clear, boolean showSteps){
        List<String> info = new ArrayList<>();
        if (clear)
            steps.clear();

        Double mode;
        Map<Double, Integer> frequencyCounts = frequencyCounts();
        // The mode is the last pair that sortedPairsByValue returns, so which value wins, ties
        // included, follows that method's ordering; with no values the list is empty and get(count
        // - 1) throws IndexOutOfBoundsException.
        List<Pair<Double, Integer>> sorted = DescriptiveFormulas.sortedPairsByValue(frequencyCounts);
        String dataAndFrequency = DescriptiveFormulas.toDataString(frequencyCounts);
        int count = sorted.size();

        info.add(dataAndFrequency);
        info.add("Mode = data point with the highest frequency");
        mode = sorted.get(count - 1).first;
        info.add("Mode = " + mode);

        if (showSteps)
            steps.addAll(info);
        return mode;
    }

    public Double range(){
        return rangeSteps(false, true);
    }

    public Double rangeSteps(boolean clear, boolean showSteps){
        List<String> info = new ArrayList<>();
        if (clear)
            steps.clear();

        Double range;
        // Max and min are read from the unsorted values; repeats do not change the result.
        Double maxX = Numbers.max(values);
        Double minX = Numbers.min(values);

        range = maxX - minX;
        info.add("Range = maximum data point - minimum data point");
        info.add(Numbers.format("Range = {0} - {1}", maxX, minX));
        info.add("Range = " + range);

        if (showSteps)
            steps.addAll(info);
        return range;
    }

    public void init(String data, String labelsStr){
        String[] datas = data.split(Pattern.quote(DescriptiveFormulas.separator));
        // Pattern.quote treats the separator as literal text rather than as a regular expression.
        values = Numbers.toList(Numbers.parseDoubles(datas));
        size = values.size();

        // Custom labels are split the same way; fillLabelledValues reads labels.get(i) for each i
        // below size, so a custom list needs at least size entries.
        labels = (!labelsStr.equals("")) ? Numbers.toList(labelsStr.split(Pattern.quote(DescriptiveFormulas.separator)))
                : DescriptiveFormulas.indexLabels(size);
        labelCount = labels.size();

        fillLabelledValues();
    }

    public List<Double> sortedValues(){
        // Copies into a fresh array before sorting, so this.values keeps its input order, which
        // labelledValues and the table rows follow.
        Double[] values = new Double[size];
        this.values.toArray(values);
        List<Double> sorted = Numbers.toList(values);
        Collections.sort(sorted);
        return sorted;
    }

    public Double standardDeviation(){
        return standardDeviationSteps(false, true);
    }

    public Double standardDeviationSteps(boolean clear, boolean showSteps){
        List<String> info = new ArrayList<>();
        if (clear)
            steps.clear();
        if (showSteps)
            steps.add(DescriptiveFormulas.standardDeviation());
        Double var = variance();
        // The root is taken of the already rounded variance and rounded again.
        Double standardDeviation = Numbers.round(Math.sqrt(var), DescriptiveFormulas.decimalPlaces);

        info.add("Standard Deviation = sqr(Variance) = sqr(" + var + ")");
        info.add("Standard Deviation = " + standardDeviation);

        if (showSteps)
            steps.addAll(info);
        return standardDeviation;
    }

    // Joins the sorted values, highlighting the middle value(s)
    public String formatSortedValues(List<Double> sorted){
        // median is the upper middle index and medianStart the lower one; they are equal for odd
        // size. For size 4, median = 2 and medianStart = 1, so indices 1 and 2 go to middle, 0 to
        // left and 3 to right.
        int median = Numbers.toInt(Math.floor(size / 2.0));
        int medianStart = (size % 2 == 0) ? median - 1 : median;

        String left = "";
        String middle = "";
        String right = "";
        for (int i = 0; i < size; i++){
            String str = sorted.get(i).toString();
            if (i >= medianStart && i <= median){
                // Every element after index 0 is prefixed with ', ', so middle begins with a comma
                // whenever medianStart is above 0.
                middle += (i != 0) ? ", " + str : str;
            }else if (i < medianStart){
                left += (i != 0) ? ", " + str : str;
            }else{
                right += (i != 0) ? ", " + str : str;
            }
        }

        String formatted;

        // For size above 2, medianStart is at least 1, so the leading comma stays outside the
        // markup and the rest is wrapped; for sizes 1 and 2, middle has no leading comma and is
        // wrapped whole. Sorted 1, 3, 4, 8 becomes '1' + ',' + marked ' 3, 4' + ', 8'.
        if (size > 2)
            formatted = middle.substring(0, 1) + HtmlFormatter.fillPlaceholder(middle.substring(1), HtmlFormatter.backtickMarkup);
        else
            formatted = HtmlFormatter.fillPlaceholder(middle, HtmlFormatter.backtickMarkup);

        return left + formatted + right;
    }

    public Double variance(){
        return varianceSteps(false, true);
    }

    public Double varianceSteps(boolean clear, boolean showSteps){
        List<String> info = new ArrayList<>();
        if (clear)
            steps.clear();
        if (showSteps)
            steps.add(DescriptiveFormulas.variance());
        // mean() always logs its steps here and supplies the rounded mean.
        Double mean = mean();
        Table table = new Table();
        table.addHeader("x");
        table.addHeader("x - " + DescriptiveFormulas.mean);
        String squareDiffFormula = "(x - " + DescriptiveFormulas.mean + ")^(2)";
        table.addHeader(squareDiffFormula);

        Double sum = 0.0;

        // Squared deviations are divided by size: for 2, 4, 9 with mean 5 the squares 9, 1, 16 sum
        // to 26, and the variance is 26 / 3 rounded to decimalPlaces.
        for (int i = 0; i < size; i++){
            Double x = values.get(i);
            Double xMinusMean = x - mean;
            Double square = Math.pow(xMinusMean, 2);
            sum += square;

            table.addRow(x.toString(), x.toString() + " - " + mean.toString() + " = " + xMinusMean.toString(),
                    square.toString());
        }
        table.addRow("", "", HtmlFormatter.sumMarker + squareDiffFormula + " = " + sum);
        Double variance = Numbers.round(sum / size, DescriptiveFormulas.decimalPlaces);

        info.add(HtmlFormatter.tableMarker + HtmlFormatter.buildTable(table.build()));
        String ratio = HtmlFormatter.bracketList("Variance", "=", sum.toString()
                + HtmlFormatter.highlightMarker + size);
        info.add(HtmlFormatter.wrapMatrix(HtmlFormatter.LayoutType.EXPRESSION, ratio));
        info.add("Variance = " + variance);

        if (showSteps)
            steps.addAll(info);
        return variance;
    }

}
