/*
 * Computes frequency-weighted descriptive statistics from separator-delimited values and
 * frequencies, and records the working for each result as formatted output lines. The constructor
 * runs parseData, which builds and sorts DataPoint objects and then realigns the frequency list
 * with them. Each statistic has a no-argument form that saves its working and a compute form whose
 * clear and save flags control the shared outputLines list. Variance, standard deviation, mean
 * absolute deviation and coefficient of variation call the saving forms of mean(), variance() or
 * standardDeviation(), so that working is appended before the caller's own lines. Median, mode and
 * range read the points in their sorted order.
 */
package algebra;

import app.numeric.Numbers;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class DescriptiveStatistics
{
	/**
	 * Static, so every instance shares it; the median, mode, variance, deviation and CV headers
	 * follow it, while computeMean always uses the ungrouped-frequency header.
	 */
	public static DescriptiveFormulas.GroupingType displayMode = DescriptiveFormulas.GroupingType.GROUPED;

	/**
	 * Reordered by sortByMean in buildPoints; median, mode and range depend on that order.
	 */
	public List<DataPoint> points = new ArrayList<DataPoint>();
	/**
	 * After buildPoints, entry i holds the frequency of points[i], so frequency lookups by index
	 * match the sorted points.
	 */
	public List<Double> frequencies = new ArrayList<Double>();
	public List<String> labels = new ArrayList<String>();
	/**
	 * Number of values parsed, and the loop bound for every statistic; frequencies must have at
	 * least this many entries.
	 */
	public int size = 0;
	public int labelCount = 0;

	/**
	 * Accumulated working shared by all statistic methods; only calls with save=true append to it,
	 * and clear=true empties it first.
	 */
	public List<String> outputLines = new ArrayList<String>();

	public Map<String, Double> namedResults = new LinkedHashMap<String, Double>();

	public Map<Double, Double> frequencyMap = new LinkedHashMap<Double, Double>();

	/**
	 * No labels are passed, so parseData falls back to DescriptiveFormulas.indexLabels.
	 */
	public DescriptiveStatistics(String data, String freqs)
	{
		parseData(data, freqs, "");
	}

	/**
	 * Pairs each value string with the frequency at the same index, so an input with fewer
	 * frequencies than values fails with an index error.
	 */
	private void buildPoints(String[] initialValues)
	{
		for (int index = 0; index < size; ++index) {
			this.points.add(new DataPoint(initialValues[index], Numbers.unbox(this.frequencies.get(index))));
		}

		// Sorting replaces the list, so index i no longer matches the parse order of the
		// frequencies.
		this.points = DescriptiveFormulas.sortByMean(this.points);

		// Rewrites the frequencies from the sorted points so later index-based reads, such as
		// indexOf in computeMode, refer to the same class.
		for (int index = 0; index < this.size; ++index)
			this.frequencies.set(index, Numbers.box(this.points.get(index).frequency));
	}

	/**
	 * Appends the mean, variance and standard deviation working as well as the CV lines, because
	 * standardDeviation() saves its own steps.
	 */
	public Double coefficientOfVariation()
	{
		return computeCoefficientOfVariation(false, true);
	}

	/**
	 * The clear and save flags only govern this method's lines; the nested standardDeviation()
	 * call always saves.
	 */
	public Double computeCoefficientOfVariation(boolean clear, boolean save)
	{
		List output = new ArrayList();
		if (clear)
			this.outputLines.clear();
		if (save)
			this.outputLines.add(DescriptiveFormulas.coefficientOfVariation(this.displayMode));
		double standardDeviation = standardDeviation();
		// save=false, so the mean is recomputed without repeating its working; the mean working
		// was already added through standardDeviation().
		double meanValue = computeMean(false, false);
		// Not rounded, unlike the other statistics; for example, a standard deviation of 2 and a
		// mean of 8 give 0.25, and a mean of 0 gives infinity or NaN from double division.
		double coefficientOfVariation = standardDeviation / meanValue;

		String title = "CV";
		String equal = "=";
		String division = standardDeviation + HtmlFormatter.highlightMarker + meanValue;
		String line = HtmlFormatter.bracketList(new String[] { title, equal, division });
		output.add(HtmlFormatter.wrapMatrix(HtmlFormatter.LayoutType.EXPRESSION, line));
		output.add("CV = " + coefficientOfVariation);
		if (save)
			this.outputLines.addAll(output);
		return Double.valueOf(coefficientOfVariation);
	}

	public Double meanAbsoluteDeviation() {
		return computeMeanAbsoluteDeviation(false, true);
	}

	/**
	 * Result is the sum of f*|x - mean| divided by the sum of f, rounded to
	 * DescriptiveFormulas.decimalPlaces; midpoints 2 and 4 with frequencies 1 and 1 give a mean of
	 * 3, products 1 and 1, and 2/2 = 1.
	 */
	public Double computeMeanAbsoluteDeviation(boolean clear, boolean save)
	{
		List output = new ArrayList();
		if (clear)
			this.outputLines.clear();
		if (save)
			this.outputLines.add(DescriptiveFormulas.meanAbsoluteDeviation(this.displayMode));
		// Calls the saving form, so the mean working appears in outputLines before the MAD table.
		double meanValue = mean();
		String meanText = DescriptiveFormulas.mean;

		String absoluteDeviationHeader = HtmlFormatter.fillPlaceholder("x - " + DescriptiveFormulas.mean, HtmlFormatter.vectorMarkup);
		absoluteDeviationHeader = HtmlFormatter.fillPlaceholder(absoluteDeviationHeader, HtmlFormatter.tildeMarkup);
		String productsHeader = "f" + absoluteDeviationHeader;

		// Keyed by column header in insertion order; two columns with the same header text would
		// collapse into one.
		Map tables = new LinkedHashMap();
		List points = new ArrayList();
		List frequencies = new ArrayList();
		List labels = new ArrayList();
		List deviations = new ArrayList();
		List absoluteDeviations = new ArrayList();
		List products = new ArrayList();
		double frequencySum = 0.0D;
		double productSum = 0.0D;
		for (int index = 0; index < this.size; ++index) {
			DataPoint point = this.points.get(index);
			double deviation = point.midpoint - meanValue;
			double absoluteDeviation = Math.abs(deviation);
			double frequency = point.frequency;
			double product = frequency * absoluteDeviation;

			frequencySum += frequency;
			productSum += product;

			points.add(point.toString());
			frequencies.add("" + frequency);
			labels.add(point.midpointText());
			deviations.add("x-" + meanValue + " = " + deviation);
			absoluteDeviations.add("" + absoluteDeviation);
			products.add(frequency + "*" + absoluteDeviation + " = " + product);
		}
		// Every column gets one extra row so the columns stay the same length; the frequency and
		// product columns put their totals there.
		points.add("");
		frequencies.add(DescriptiveFormulas.frequencyWorking(frequencySum));
		labels.add("");
		deviations.add("");
		absoluteDeviations.add("");
		products.add(DescriptiveFormulas.frequencyDeviation(productSum));

		tables.put(DataPoint.classHeader, points);
		tables.put(DataPoint.frequencyHeader, frequencies);
		tables.put(DataPoint.midpointHeader, labels);
		tables.put("x-" + meanText, deviations);
		tables.put(absoluteDeviationHeader, absoluteDeviations);
		tables.put(productsHeader, products);

		output.add(HtmlFormatter.tableMarker + HtmlFormatter.buildTable(tables));

		// A zero total frequency makes this division infinite or NaN rather than throwing.
		double meanAbsoluteDeviation = Numbers.round(productSum / frequencySum, DescriptiveFormulas.decimalPlaces);
		String title = "MAD";
		String equal = "=";
		String division = productSum + HtmlFormatter.highlightMarker + frequencySum;

		output.add(HtmlFormatter.wrapMatrix(HtmlFormatter.LayoutType.EXPRESSION, 
				HtmlFormatter.bracketList(new String[] { 
				title, 
				equal, 
				division })));
		output.add("MAD = " + meanAbsoluteDeviation);
		if (save)
			this.outputLines.addAll(output);
		return Double.valueOf(meanAbsoluteDeviation);
	}

	public Double mean() {
		return computeMean(false, true);
	}

	/**
	 * Weighted mean from each point's product and frequency: the sum of products divided by the
	 * sum of frequencies, rounded to DescriptiveFormulas.decimalPlaces.
	 */
	public Double computeMean(boolean clear, boolean save)
	{
		List output = new ArrayList();
		if (clear)
			this.outputLines.clear();
		// Added to the local list only, so it reaches outputLines only when save is true.
		output.add(DescriptiveFormulas.mean(DescriptiveFormulas.GroupingType.UNGROUPED_FREQ));
		String meanText = DescriptiveFormulas.mean;
		Map tables = new LinkedHashMap();
		List points = new ArrayList();
		List frequencies = new ArrayList();
		List intervals = new ArrayList();
		List products = new ArrayList();
		double frequencySum = 0.0D;
		double productSum = 0.0D;
		// Sums point.product rather than multiplying here, so the mean relies on DataPoint's own
		// product for each class.
		for (int index = 0; index < this.size; ++index) {
			DataPoint point = this.points.get(index);
			double middle = point.midpoint;
			double frequency = point.frequency;
			double product = point.product;

			frequencySum += frequency;
			points.add(point.toString());
			frequencies.add("" + frequency);
			intervals.add(point.midpointText());
			products.add(point.productText());
			productSum += product;
		}
		points.add("");
		frequencies.add(DescriptiveFormulas.frequencyWorking(frequencySum));
		intervals.add("");
		products.add(DescriptiveFormulas.frequencyTimesValue(productSum));

		tables.put(DataPoint.classHeader, points);
		tables.put(DataPoint.frequencyHeader, frequencies);
		tables.put(DataPoint.midpointHeader, intervals);
		tables.put(DataPoint.productHeader, products);

		output.add(HtmlFormatter.tableMarker + HtmlFormatter.buildTable(tables));

		double mean = Numbers.round(productSum / frequencySum, DescriptiveFormulas.decimalPlaces);
		String equal = "=";
		String division = productSum + HtmlFormatter.highlightMarker + frequencySum;
		output.add(HtmlFormatter.wrapMatrix(HtmlFormatter.LayoutType.EXPRESSION, 
				HtmlFormatter.bracketList(new String[] { 
				meanText, 
				equal, 
				division })));
		output.add(meanText + " = " + mean);
		if (save)
			this.outputLines.addAll(output);
		return Double.valueOf(mean);
	}

	public Double median() {
		return computeMedian(false, true);
	}

	/**
	 * Grouped median L + (N/2 - cf) * h / f; the value returned is the double computed in this
	 * method, not the Expression2 result, which only supplies the printed steps.
	 */
	public Double computeMedian(boolean clear, boolean save)
	{
		List output = new ArrayList();
		if (clear)
			this.outputLines.clear();
		output.add(DescriptiveFormulas.median(displayMode));
		double median = 0.0D;
		// Rounds half the total frequency up; with frequencies 3, 5 and 2 the total is 10 and the
		// position is 5.
		double medianPosition = Math.ceil(Numbers.sum(this.frequencies) / 2.0D);
		// The first class's width serves as h for every class, so the result assumes equal widths;
		// an empty point list fails here.
		double intervalWidth = this.points.get(0).width;
		Map table = new LinkedHashMap();
		List points = new ArrayList();
		List intervals = new ArrayList();
		List frequencies = new ArrayList();
		List cumulativeFrequencies = new ArrayList();
		double cumulative = 0.0D;
		double medianFrequency = 0.0D;
		double medianIntervalStart = 0.0D;
		double medianStartCumulative = 0.0D;
		boolean foundMedian = false;
		for (int index = 0; index < this.size; ++index) {
			DataPoint point = this.points.get(index);
			double middle = point.midpoint;
			double frequency = point.frequency;
			cumulative += frequency;
			boolean isMedianInterval = false;
			// The first class whose running total reaches the position is the median class; with
			// frequencies 3, 5 and 2 that is the second class, with cf = 3 and f = 5, so L = 10
			// and h = 10 give 10 + (5 - 3) * 10 / 5 = 14.
			if ((!foundMedian) && (cumulative >= medianPosition)) {
				medianIntervalStart = point.lowerBoundary;
				medianFrequency = frequency;
				foundMedian = true;
				isMedianInterval = true;
				medianStartCumulative = cumulative - frequency;
			}

			String pointText = point.toString();
			if (isMedianInterval) {
				pointText = HtmlFormatter.fillPlaceholder(pointText, HtmlFormatter.purpleTextFormat);
			}
			points.add(pointText);

			String intervalText = point.boundaryText();
			if (isMedianInterval) {
				intervalText = HtmlFormatter.fillPlaceholder(intervalText, HtmlFormatter.purpleTextFormat);
			}
			intervals.add(intervalText);

			String frequencyText = "" + frequency;
			if (isMedianInterval) {
				frequencyText = HtmlFormatter.fillPlaceholder(frequencyText, HtmlFormatter.purpleTextFormat);
			}
			frequencies.add(frequencyText);

			String cumulativeText = "" + cumulative;
			if (isMedianInterval) {
				cumulativeText = HtmlFormatter.fillPlaceholder(Double.valueOf(cumulative), HtmlFormatter.purpleTextFormat);
			}
			cumulativeFrequencies.add(cumulativeText);
		}

		points.add("");
		intervals.add("");
		frequencies.add(DescriptiveFormulas.frequencyWorking(cumulative));
		cumulativeFrequencies.add("");

		table.put(DataPoint.classHeader, points);
		table.put(DataPoint.boundaryHeader, intervals);
		table.put(DataPoint.frequencyHeader, frequencies);
		table.put(DataPoint.cumulativeHeader, cumulativeFrequencies);

		// Grouped median: L + (n/2 - cf) * h / f
		median = medianIntervalStart + (0.5D * cumulative - medianStartCumulative) * intervalWidth / medianFrequency;
		output.add(HtmlFormatter.tableMarker + HtmlFormatter.buildTable(table));

		// Rebuilds the same formula as text so Expression2 can record its evaluation steps for the
		// output.
		Expression2 medianExpression = new Expression2(medianIntervalStart + "+(0.5*" + cumulative + "-" + medianStartCumulative + ")*" + intervalWidth + "/" + medianFrequency, true);
		medianExpression.evaluate(null);
		EquationSolver.addJoinedLines(output, "Median", medianExpression.workings.steps, "=");
		if (save)
			this.outputLines.addAll(output);
		return Double.valueOf(median);
	}

	public Double mode() {
		return computeMode(false, true);
	}

	public Double computeMode(boolean clear, boolean save)
	{
		List output = new ArrayList();
		if (clear)
			this.outputLines.clear();
		output.add(DescriptiveFormulas.mode(displayMode));
		int modeIndex = 0;
		// indexOf returns the first match, so when frequencies tie the earliest class in sorted
		// order is taken as modal.
		double maxFrequency = Numbers.max(this.frequencies).doubleValue();
		modeIndex = this.frequencies.indexOf(maxFrequency);
		// Reads the field, because the local list named points is only declared further down.
		DataPoint first = points.get(0);
		double intervalWidth = first.width;
		Map table = new LinkedHashMap();
		List points = new ArrayList();
		List intervals = new ArrayList();
		List frequencies = new ArrayList();
		double previousFrequency = 0.0D;
		double modeIntervalStart = 0.0D;
		double modeDifference1 = 0.0D;
		double modeDifference2 = 0.0D;
		for (int index = 0; index < this.size; ++index) {
			DataPoint point = this.points.get(index);
			double middle = point.midpoint;
			double frequency = point.frequency;

			if (index == modeIndex) {
				modeIntervalStart = point.lowerBoundary;
				// The modal frequency less the frequency of the class before (0 when the modal class
				// is first), and less the frequency of the class after, which the next row takes off.
				modeDifference1 = frequency - previousFrequency;
				modeDifference2 = frequency;
			}

			String pointText = point.toString();
			if (index == modeIndex) {
				pointText = HtmlFormatter.fillPlaceholder(pointText, HtmlFormatter.purpleTextFormat);
			}
			points.add(pointText);

			String intervalText = point.boundaryText();
			if (index == modeIndex) {
				intervalText = HtmlFormatter.fillPlaceholder(intervalText, HtmlFormatter.purpleTextFormat);
			}
			intervals.add(intervalText);

			String frequencyText = "" + frequency;
			if (index == modeIndex) {
				frequencyText = HtmlFormatter.fillPlaceholder("" + frequency, HtmlFormatter.purpleTextFormat);
			}
			frequencies.add(frequencyText);

			if (index == modeIndex + 1) {
				// With no class after the modal class, the frequency after counts as 0.
				modeDifference2 -= frequency;
			}

			previousFrequency = frequency;
		}

		points.add("");
		intervals.add("");
		frequencies.add("");
		table.put(DataPoint.classHeader, points);
		table.put(DataPoint.boundaryHeader, intervals);
		table.put(DataPoint.frequencyHeader, frequencies);
		output.add(HtmlFormatter.tableMarker + HtmlFormatter.buildTable(table));

		// Grouped mode from the modal frequency's differences to the classes before and after
		double mode = modeIntervalStart + modeDifference1 / (modeDifference1 + modeDifference2) * intervalWidth;
		// Display form of the formula L + d1/(d1 + d2) * h; for frequencies 3, 7 and 4 with the
		// middle class modal, d1 = 4 and d2 = 3, giving L + 4/7 * h, and d1 + d2 = 0 gives NaN.
		String modeExpression = HtmlFormatter.bracketList(new String[] { "Mode", "=", 
				"" + modeIntervalStart, 
				"+", 
				modeDifference1 + HtmlFormatter.highlightMarker + modeDifference1 + "+" + modeDifference2, 
				"" + intervalWidth });
		output.add(HtmlFormatter.wrapMatrix(HtmlFormatter.LayoutType.EXPRESSION, modeExpression));

		// Evaluated only for the step lines; the returned value is the double mode computed above.
		Expression2 modeBuilder = new Expression2(modeIntervalStart + "+" + modeDifference1 + "*" + intervalWidth + "/(" + modeDifference1 + "+" + modeDifference2 + ")", true);
		modeBuilder.evaluate(null);
		EquationSolver.addJoinedLines(output, "Mode", modeBuilder.workings.steps, "=");
		if (save)
			this.outputLines.addAll(output);
		return Double.valueOf(mode);
	}

	public Double range() {
		return computeRange(false, true);
	}

	/**
	 * Uses the first and last midpoints, which are the minimum and maximum only because
	 * buildPoints sorted the points; midpoints 5, 15 and 25 give 20.
	 */
	public Double computeRange(boolean clear, boolean save)
	{
		List output = new ArrayList();
		if (clear)
			this.outputLines.clear();
		if (clear)
			this.outputLines.clear();
		Map table = new LinkedHashMap();
		List points = new ArrayList();
		List intervals = new ArrayList();
		double maximum = 0.0D;
		double minimum = 0.0D;
		for (int index = 0; index < this.size; ++index) {
			DataPoint point = this.points.get(index);
			if (index == 0)
				minimum = point.midpoint;
			if (index == this.size - 1)
				maximum = point.midpoint;
			points.add(point.toString());
			intervals.add(point.midpointText());
		}
		points.add("");
		intervals.add("");
		table.put(DataPoint.classHeader, points);
		table.put(DataPoint.midpointHeader, intervals);

		output.add(HtmlFormatter.tableMarker + HtmlFormatter.buildTable(table));

		double range = maximum - minimum;
		output.add("Range = maximum x - minimum x");
		output.add(Numbers.format("Range = {0} - {1}", new Object[] { Double.valueOf(maximum), Double.valueOf(minimum) }));
		output.add("Range = " + range);
		if (save)
			this.outputLines.addAll(output);
		return Double.valueOf(range);
	}

	/**
	 * Values and frequencies are split on the same quoted separator, so the separator is matched
	 * literally rather than as a regex.
	 */
	public void parseData(String valuesText, String freqText, String labelsText)
	{
		String[] valuesArray = valuesText.split(Pattern.quote(DescriptiveFormulas.separator));
		// Replaces the frequency list before buildPoints reads it, so the order of these two steps
		// matters.
		this.frequencies = Numbers.toList(Numbers.parseDoubles(freqText.split(Pattern.quote(DescriptiveFormulas.separator))));
		this.size = valuesArray.length;

		buildPoints(valuesArray);
		// An empty labels string selects generated index labels sized to the value count.
		this.labels = (!labelsText.equals("") ? 
				Numbers.toList(labelsText.split(Pattern.quote(DescriptiveFormulas.separator))) : 
					DescriptiveFormulas.indexLabels(this.size));
		this.labelCount = this.labels.size();
	}

	public Double standardDeviation() {
		return computeStandardDeviation(false, true);
	}

	public Double computeStandardDeviation(boolean clear, boolean save)
	{
		List output = new ArrayList();
		if (clear)
			this.outputLines.clear();
		if (save)
			this.outputLines.add(DescriptiveFormulas.standardDeviation(displayMode));
		double varianceValue = variance();
		// Takes the rounded variance, so the square root works from an already rounded value and
		// is rounded again.
		double result = Numbers.round(Math.sqrt(varianceValue), DescriptiveFormulas.decimalPlaces);
		output.add("Standard Deviation = sqr(Variance) = sqr(" + varianceValue + ")");
		output.add("Standard Deviation = " + result);
		if (save)
			this.outputLines.addAll(output);
		return Double.valueOf(result);
	}

	public Double variance()
	{
		return computeVariance(false, true);
	}

	/**
	 * Weighted population variance: the sum of f*(x - mean)^2 divided by the sum of f, rounded;
	 * midpoints 2 and 4 with frequencies 1 and 1 give a mean of 3, squared deviations 1 and 1, and
	 * 2/2 = 1.
	 */
	public Double computeVariance(boolean clear, boolean save)
	{
		List output = new ArrayList();
		if (clear)
			this.outputLines.clear();
		if (save)
			this.outputLines.add(DescriptiveFormulas.variance(displayMode));
		// Saving form, so the mean working precedes the variance table in outputLines.
		double meanValue = mean();
		int precision = DescriptiveFormulas.decimalPlaces;

		// Holds the header text "(x - mean)^(2)", which also forms the weighted column header by
		// prefixing "f".
		StringBuilder mean = new StringBuilder();
		mean.append("(x - ").append(DescriptiveFormulas.mean).append(")^(2)");
		Map table = new LinkedHashMap();
		List points = new ArrayList();
		List frequencies = new ArrayList();
		List intervals = new ArrayList();
		List deviations = new ArrayList();
		List squaredDeviations = new ArrayList();
		List products = new ArrayList();

		double frequencySum = 0.0D;
		double productSum = 0.0D;
		for (int index = 0; index < this.size; ++index) {
			DataPoint point = this.points.get(index);
			double deviation = point.midpoint - meanValue;
			double squaredDeviation = Math.pow(deviation, 2.0D);
			double frequency = point.frequency;
			double product = frequency * squaredDeviation;

			frequencySum += frequency;
			points.add(point.toString());
			frequencies.add("" + frequency);
			intervals.add(point.midpointText());

			productSum += product;

			deviations.add("x-" + meanValue + " = " + deviation);
			squaredDeviations.add("" + squaredDeviation);
			products.add(frequency + "*" + squaredDeviation + " = " + product);
		}

		points.add("");
		frequencies.add(DescriptiveFormulas.frequencyWorking(frequencySum));
		intervals.add("");
		deviations.add("");
		squaredDeviations.add("");
		products.add(DescriptiveFormulas.squaredDeviation(productSum));
		table.put(DataPoint.classHeader, points);
		table.put(DataPoint.frequencyHeader, frequencies);
		table.put(DataPoint.midpointHeader, intervals);
		table.put("x - " + DescriptiveFormulas.mean, deviations);
		table.put(mean.toString(), squaredDeviations);
		table.put("f" + mean, products);

		output.add(HtmlFormatter.tableMarker + HtmlFormatter.buildTable(table));
		// Divides by the total frequency, not that total minus one, and a zero total gives
		// infinity or NaN.
		double variance = Numbers.round(productSum / frequencySum, DescriptiveFormulas.decimalPlaces);

		String varianceExpression = HtmlFormatter.bracketList(new String[] { "Variance", "=", 
				productSum + HtmlFormatter.highlightMarker + frequencySum });
		output.add(HtmlFormatter.wrapMatrix(HtmlFormatter.LayoutType.EXPRESSION, varianceExpression));
		output.add("Variance = " + variance);
		if (save)
			this.outputLines.addAll(output);
		return Double.valueOf(variance);
	}
}
