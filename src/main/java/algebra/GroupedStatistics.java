/*
 * Computes descriptive statistics (mean, median, mode, range, variance, standard deviation, mean
 * absolute deviation and coefficient of variation) for x values paired with frequencies, and
 * records each calculation as display strings. The constructor parses both separator-delimited
 * strings into parallel lists and builds a per-value frequency map. Median and mode read that map,
 * while the other statistics walk the parallel lists by index. Each statistic has a plain method
 * that appends its steps and a Steps form whose flags control clearing and appending to the shared
 * steps list. Statistics built on others, such as variance on mean, also log the calculations they
 * call.
 */
package algebra;

import android.util.Pair;

import app.numeric.Numbers;
import app.numeric.Table;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class GroupedStatistics {
    public List<Double> values;
    public List<Double> frequencies;
    public List<String> labels;
    /**
     * Number of parsed x values; every loop reads values, frequencies and labels at indices 0 to
     * count - 1.
     */
    public int count;
    public int labelCount;
    /**
     * Shared log of explanation strings. A Steps method empties it first only when clear is true,
     * so consecutive calls accumulate their steps.
     */
    public List<String> steps;

    public Map<String, Double> labelledValues;
    public Map<Double, Double> frequencyByValue;

    /**
     * Static, so one setting applies to every instance; it picks the formula text shown by the
     * coefficient of variation, mean absolute deviation, median, standard deviation and variance
     * steps.
     */
    public static DescriptiveFormulas.GroupingType frequencyType = DescriptiveFormulas.GroupingType.UNGROUPED_FREQ;

    public GroupedStatistics(String data, String freqs){
        values = new ArrayList<>();
        frequencies = new ArrayList<>();
        labels = new ArrayList<>();
        count = 0;
        labelCount = 0;
        steps = new ArrayList<>();
        labelledValues = new LinkedHashMap<>();
        frequencyByValue = new LinkedHashMap<>();

        // Labels are passed as empty, so init always falls back to generated index labels.
        init(data, freqs, "");
    }

    /**
     * Keyed by value, so the frequencies of a repeated x are added up. The median works from this
     * map rather than from the parallel lists.
     */
    private void fillFrequencyByValue(){
        // Example: values 2, 5, 2 with frequencies 3, 1, 4 give {2.0=7.0, 5.0=1.0}, with keys in
        // first-seen order.
        for (int i = 0; i < count; i++)
            frequencyByValue.put(values.get(i), frequencies.get(i) + (frequencyByValue.containsKey(values.get(i)) ? frequencyByValue.get(values.get(i)) : 0));
    }

    private void fillLabelledValues(){
        // A repeated label keeps only the last value put under it.
        for (int i = 0; i < count; i++)
            labelledValues.put(labels.get(i), values.get(i));
    }

    private void init(String data, String freqs, String labelsStr){
        // Pattern.quote makes the separator match as literal text rather than as a regular
        // expression.
        String[] datas = data.split(Pattern.quote(DescriptiveFormulas.separator));
        String[] freq = freqs.split(Pattern.quote(DescriptiveFormulas.separator));
        values = Numbers.toList(Numbers.parseDoubles(datas));
        frequencies = Numbers.toList(Numbers.parseDoubles(freq));
        // count comes from the data alone, but later loops read frequencies.get(i) and
        // labels.get(i) for every i below count, so freqs must supply at least as many entries as
        // data.
        count = values.size();

        labels = (!labelsStr.equals("")) ? Numbers.toList(labelsStr.split(Pattern.quote(DescriptiveFormulas.separator)))
                : DescriptiveFormulas.indexLabels(count);
        labelCount = labels.size();

        fillLabelledValues();
        // Both maps are filled only here, after the lists are in place; assigning the public lists
        // later does not rebuild them.
        fillFrequencyByValue();
    }

    public Double coefficientOfVariation(){
        return coefficientOfVariationSteps(false, true);
    }

    public Double coefficientOfVariationSteps(boolean clear, boolean showSteps){
        List<String> info = new ArrayList<>();
        if (clear)
            steps.clear();
        if (showSteps)
            steps.add(DescriptiveFormulas.coefficientOfVariation(frequencyType));

        // standardDeviation() appends its own steps, including those of variance and mean,
        // whatever showSteps is here; meanSteps(false, false) then recomputes the mean without
        // logging it.
        Double stddev = standardDeviation();
        Double mean = meanSteps(false, false);
        // Plain Double division, so a zero mean gives infinity or NaN rather than an exception.
        Double cv = stddev / mean;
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
            steps.add(DescriptiveFormulas.meanAbsoluteDeviation(frequencyType));
        // mean() logs its table into steps after this method's formula line, and returns a rounded
        // mean, so every deviation below uses the rounded value.
        Double mean = mean();
        Table table = new Table();
        table.addHeader("x");
        table.addHeader("f");
        table.addHeader("x - " + DescriptiveFormulas.mean);
        String absDiffFormula = HtmlFormatter.fillPlaceholder("x - " + DescriptiveFormulas.mean, HtmlFormatter.vectorMarkup);
        absDiffFormula = HtmlFormatter.fillPlaceholder(absDiffFormula, HtmlFormatter.tildeMarkup);
        table.addHeader(absDiffFormula);
        table.addHeader("f" + absDiffFormula);

        Double md = 0.0;
        Double sigmaF = 0.0;

        // Each row adds f times |x - mean| to md and f to sigmaF; for x = 1, 3 with f = 1, 1 the
        // mean is 2, md = 1 + 1 = 2 and sigmaF = 2, giving MAD 1.
        for (int i = 0; i < count; i++){
            Double x = values.get(i);
            Double f = frequencies.get(i);
            Double xMinusMean = x - mean;
            Double mad = Math.abs(xMinusMean);
            Double fmad = f * mad;
            md += fmad;
            sigmaF += f;

            table.addRow(x + "", f + "", x + " - " + mean + " = " + xMinusMean, mad + "", f + "*" + mad + " = " + fmad);
        }
        table.addRow("", HtmlFormatter.sumMarker + "f = " + sigmaF, "", "", DescriptiveFormulas.frequencyDeviation(md));
        // Divides by the total frequency, not by count, then rounds to decimalPlaces.
        Double mad = Numbers.round(md / sigmaF, DescriptiveFormulas.decimalPlaces);

        info.add(HtmlFormatter.tableMarker + HtmlFormatter.buildTable(table.build()));
        String ratio = HtmlFormatter.bracketList("MAD", "=", md
                + HtmlFormatter.highlightMarker + sigmaF);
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
        // Unlike the other Steps methods, the formula line goes into info, so it is logged only
        // when showSteps is true.
        info.add(DescriptiveFormulas.mean(DescriptiveFormulas.GroupingType.UNGROUPED_FREQ));
        String mean = DescriptiveFormulas.mean;
        Table table = new Table();
        table.addHeader("x");
        table.addHeader("f");
        table.addHeader("fx");

        Double sigmaF = 0.0;
        Double sigmaFx = 0.0;
        // Example: x = 2, 4 with f = 3, 1 gives sigmaFx = 6 + 4 = 10 and sigmaF = 4, so the mean
        // is 2.5.
        for (int i = 0; i < count; i++){
            Double x = values.get(i);
            Double f = frequencies.get(i);
            Double fx = f * x;
            sigmaF += f;
            sigmaFx += fx;
            table.addRow(x + "", f + "", f + "*" + x + " = " + fx);
        }
        table.addRow("", HtmlFormatter.sumMarker + "f = " + sigmaF, HtmlFormatter.sumMarker + "fx = " + sigmaFx);
        info.add(HtmlFormatter.tableMarker + HtmlFormatter.buildTable(table.build()));

        // Rounded to decimalPlaces; variance, the mean absolute deviation and the coefficient of
        // variation all receive this rounded value.
        Double meanValue = Numbers.round(sigmaFx / sigmaF, DescriptiveFormulas.decimalPlaces);
        String ratio = HtmlFormatter.bracketList(mean, "=", sigmaFx.toString() + HtmlFormatter.highlightMarker
                + sigmaF.toString());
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

        info.add(DescriptiveFormulas.median(frequencyType));
        Double sigmaF = Numbers.sum(frequencies);
        // The median position uses the total frequency: frequencies 2, 3, 1 sum to 6, so medianF
        // is 3.5 and positions 3 and 4 are averaged; a total of 5 gives 3.0 and a single position.
        Double medianF = (sigmaF + 1) / 2.0;
        info.add(HtmlFormatter.sumMarker + "f = " + Numbers.join(frequencies, " + ") + " = " + sigmaF);
        // Pairs come from the per-value map, so a repeated x appears once with its summed
        // frequency; the cumulative walk reads them in the order sortPairs returns for
        // SortKey.KEY.
        List<Pair<Double, Double>> organized = DescriptiveFormulas.sortPairs(frequencyByValue, DescriptiveFormulas.SortKey.KEY);

        Double sum = 0.0;

        String xString = HtmlFormatter.fillPlaceholder("x", HtmlFormatter.boldMarkup);
        String frequencyString = HtmlFormatter.fillPlaceholder("freq.", HtmlFormatter.boldMarkup);
        String cumFrequencyString = HtmlFormatter.fillPlaceholder("cum. freq.", HtmlFormatter.boldMarkup);

        // These are equal when medianF is a whole number, as with an odd integer total; otherwise
        // they are the two neighbouring positions.
        int cummulative = Numbers.toInt(Math.floor(medianF));
        int cummulativeNext = Numbers.toInt(Math.ceil(medianF));

        Double median1 = 0.0;
        Double median2 = 0.0;

        boolean found1 = false;
        boolean found2 = false;

        if (cummulative == cummulativeNext)
            info.add("Median = value of x at cummulative frequency value of " + cummulative);
        else
            info.add("Median = average value of x at positions " + cummulative + " and " + cummulativeNext);

        // Each flag latches on the first x whose running cumulative frequency reaches its
        // position. With x = 1, 2, 3 and f = 2, 3, 1 the sums are 2, 5, 6, positions 3 and 4 are
        // both first reached at x = 2, and so median1 = median2 = 2.
        for (int i = 0; i < organized.size(); i++){
            boolean hasFoundMedian = false;
            Pair<Double, Double> pair = organized.get(i);
            sum += pair.second;
            if (!found1 && sum >= cummulative){
                median1 = pair.first;
                hasFoundMedian = true;
                found1 = true;
            }
            if (!found2 && sum >= cummulativeNext){
                median2 = pair.first;
                hasFoundMedian = true;
                found2 = true;
            }

            // Columns where a median position is reached are wrapped in purple formatting; every
            // cell is appended after a '|' to its row string, which starts with the bold header.
            if (hasFoundMedian){
                String x = HtmlFormatter.fillPlaceholder(pair.first, HtmlFormatter.purpleTextFormat);
                String freq = HtmlFormatter.fillPlaceholder(pair.second, HtmlFormatter.purpleTextFormat);
                String cumFreq = HtmlFormatter.fillPlaceholder(sum, HtmlFormatter.purpleTextFormat);
                xString += "|" + x;
                frequencyString += "|" + freq;
                cumFrequencyString += "|" + cumFreq;
            }else{
                xString += "|" + pair.first;
                frequencyString += "|" + pair.second;
                cumFrequencyString += "|" + sum;
            }
        }

        // Each row string is wrapped in brackets, and the three rows go to wrapMatrix together as
        // one DATA layout.
        String table = Numbers.format("[{0}]", xString);
        String freq = Numbers.format("[{0}]", frequencyString);
        String cumFreq = Numbers.format("[{0}]", cumFrequencyString);

        info.add(HtmlFormatter.tableMarker + HtmlFormatter.wrapMatrix(HtmlFormatter.LayoutType.DATA, table, freq, cumFreq));

        // Averaging also covers the single-position case, because median1 and median2 are then the
        // same x.
        Double medianValue = (median1 + median2) / 2.0;
        // The averaging expression is shown only when the two positions fall on different x
        // values.
        if (!median1.equals(median2)){
            String ratio = HtmlFormatter.bracketList("Median", "=", median1 + " + " + median2 + HtmlFormatter.highlightMarker
                    + "2");
            info.add(HtmlFormatter.wrapMatrix(HtmlFormatter.LayoutType.EXPRESSION, ratio));
        }

        info.add("Median = " + medianValue);

        if (showSteps)
            steps.addAll(info);
        return medianValue;
    }

    public Double mode(){
        return modeSteps(false, true);
    }

    public Double modeSteps(boolean clear, boolean showSteps){
        List<String> info = new ArrayList<>();
        if (clear)
            steps.clear();

        // A repeated x counts with its frequencies added up. indexOf returns the first match, so
        // on tied frequencies the earliest value in input order wins. Empty frequencies leave no
        // valid index.
        List<Double> totals = new ArrayList<>(frequencyByValue.values());
        Double maxF = Numbers.max(totals);
        int index = totals.indexOf(maxF);
        // The keySet and values of the LinkedHashMap iterate in the same insertion order, so index
        // picks the x that belongs to maxF.
        Double value = new ArrayList<>(frequencyByValue.keySet()).get(index);

        info.add(DescriptiveFormulas.toDataString(frequencyByValue, false, 0.0, true, value));
        info.add("Mode = x with the highest frequency");
        info.add("Mode = " + value);

        if (showSteps)
            steps.addAll(info);
        return value;
    }

    public Double range(){
        return rangeSteps(false, true);
    }

    public Double rangeSteps(boolean clear, boolean showSteps){
        List<String> info = new ArrayList<>();
        if (clear)
            steps.clear();

        // Range reads every x in values regardless of its frequency, so an x with frequency 0
        // still sets the maximum or minimum.
        Double maxX = Numbers.max(values);
        Double minX = Numbers.min(values);
        Double range = maxX - minX;

        info.add(DescriptiveFormulas.toDataString(frequencyByValue));
        info.add("Range = maximum x - minimum x");
        info.add(Numbers.format("Range = {0} - {1}", maxX, minX));
        info.add("Range = " + range);

        if (showSteps)
            steps.addAll(info);
        return range;
    }

    public Double standardDeviation(){
        return standardDeviationSteps(false, true);
    }

    public Double standardDeviationSteps(boolean clear, boolean showSteps){
        List<String> info = new ArrayList<>();
        if (clear)
            steps.clear();
        if (showSteps)
            steps.add(DescriptiveFormulas.standardDeviation(frequencyType));
        // variance() logs its own table, and its mean's, before the square-root lines; the root is
        // taken of the already rounded variance and then rounded again.
        Double variance = variance();
        Double standardDeviation = Numbers.round(Math.sqrt(variance), DescriptiveFormulas.decimalPlaces);

        info.add("Standard Deviation = sqr(Variance) = sqr(" + variance + ")");
        info.add("Standard Deviation = " + standardDeviation);

        if (showSteps)
            steps.addAll(info);
        return standardDeviation;
    }

    public Double variance(){
        return varianceSteps(false, true);
    }

    public Double varianceSteps(boolean clear, boolean showSteps){
        List<String> info = new ArrayList<>();
        if (clear)
            steps.clear();
        if (showSteps)
            steps.add(DescriptiveFormulas.variance(frequencyType));
        // mean() always appends its steps, even when this call has showSteps false, and returns
        // the rounded mean used for every deviation.
        Double mean = mean();
        Table table = new Table();
        table.addHeader("x");
        table.addHeader("f");
        table.addHeader("x - " + DescriptiveFormulas.mean);
        String squareDiffFormula = "(x - " + DescriptiveFormulas.mean + ")^(2)";
        table.addHeader(squareDiffFormula);
        table.addHeader("f" + squareDiffFormula);

        Double sigmaFxSquare = 0.0;
        Double sigmaF = 0.0;

        // Squared deviations are weighted by f and divided by the total frequency. For x = 1, 3
        // with f = 1, 1 the mean is 2, sigmaFxSquare = 1 + 1 = 2 and sigmaF = 2, so the variance
        // is 1.
        for (int i = 0; i < count; i++){
            Double x = values.get(i);
            Double f = frequencies.get(i);
            Double xMinusMean = x - mean;
            Double square = Math.pow(xMinusMean, 2);
            Double squareTimesF = f * square;
            sigmaF += f;
            sigmaFxSquare += squareTimesF;

            table.addRow(x + "", f + "", x + " - " + mean + " = " + xMinusMean, square.toString(),
                    f.toString() + "*" + square + " = " + squareTimesF);
        }
        table.addRow("", HtmlFormatter.sumMarker + "f = " + sigmaF, "", "", HtmlFormatter.sumMarker +
                "f" + squareDiffFormula + " = " + sigmaFxSquare);

        Double variance = Numbers.round(sigmaFxSquare / sigmaF, DescriptiveFormulas.decimalPlaces);
        info.add(HtmlFormatter.tableMarker + HtmlFormatter.buildTable(table.build()));

        String ratio = HtmlFormatter.bracketList("Variance", "=",
                sigmaFxSquare.toString() + HtmlFormatter.highlightMarker + sigmaF.toString());
        info.add(HtmlFormatter.wrapMatrix(HtmlFormatter.LayoutType.EXPRESSION, ratio));
        info.add("Variance = " + variance);

        if (showSteps)
            steps.addAll(info);
        return variance;
    }





}
