/*
 * Turns a mode name and an array of input strings into a SolutionResult. run stores the mode in
 * the shared static field and cleans the inputs. It then hands them to one of three statistics
 * classes, whose steps become the workings and whose measures are formatted into a single answer
 * line. For the four chart modes it builds a layout, has DescriptiveFormulas draw the chart into
 * it and returns the result with that container attached, so the caller must wait on isComplete.
 */
package algebra;

import android.view.ViewGroup;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.numeric.Numbers;
import chart.ChartRenderer;
import chart.ChartRenderer.ChartType;

/**
 * Routes a statistics request: measures with workings for plain values, values with frequencies
 * and class intervals, or a chart of x and y values drawn into a layout from
 * MathSolver.createLayout. The mode is static, as in CalculusSolver.
 */
public class StatisticsSolver {
	public static enum StatisticsMode {
		/**
		 * A null chart type marks the non-chart modes. run reaches its chart branch only for the
		 * four modes that carry a type.
		 */
		NONE(null), UNGROUPED(null), GROUPED(null), CLASS_INTERVALS(null),
		BAR_CHART(ChartType.Bar), PIE_CHART(ChartType.Pie), LINE_CHART(ChartType.Line), SCATTER_PLOT(ChartType.Scatter);

		final ChartRenderer.ChartType chart;

		StatisticsMode(ChartRenderer.ChartType chart) {
			this.chart = chart;
		}
	}
	/**
	 * This is shared by every caller and keeps the last mode set until run or setMode changes it
	 * again.
	 */
	public static StatisticsMode currentMode = StatisticsMode.NONE;

	public static void setMode(String mode) {
		// Matching is case-insensitive. An unknown name throws IllegalArgumentException.
		currentMode = StatisticsMode.valueOf(mode.toUpperCase());
	}

	private static String measures(Double mean, Double median, Double mode, Double standardDeviation) {
		// The placeholders {0} to {3} take the four arguments in order: mean, median, mode,
		// standard deviation.
		return Numbers.format("Mean = {0}, Median = {1}, Mode = {2}, Standard Deviation = {3}", mean, median, mode, standardDeviation);
	}

	/**
	 * {@code arg[0]} holds the values (or classes such as "10-19", or the x values of a chart) and
	 * {@code arg[1]} their frequencies (or the y values). A chart with no y values counts each x.
	 *
	 * @return the solution, or null for NONE
	 */
	public static SolutionResult run(String mode, String[] arg) {
		// This comes first, so an unknown mode throws before any input is cleaned or read.
		setMode(mode);
		arg = MathTextCleaner.cleanAll(arg);
		if (currentMode == StatisticsMode.UNGROUPED) {
			UngroupedStatistics data = new UngroupedStatistics(arg[0]);
			String answer = measures(data.mean(), data.median(), data.mode(), data.standardDeviation());
			return new SolutionResult(data.steps, answer, true);
		} else if (currentMode == StatisticsMode.GROUPED) {
			GroupedStatistics data = new GroupedStatistics(arg[0], arg[1]);
			String answer = measures(data.mean(), data.median(), data.mode(), data.standardDeviation());
			return new SolutionResult(data.steps, answer, true);
		} else if (currentMode == StatisticsMode.CLASS_INTERVALS) {
			DescriptiveStatistics data = new DescriptiveStatistics(arg[0], arg[1]);
			String answer = measures(data.mean(), data.median(), data.mode(), data.standardDeviation());
			return new SolutionResult(data.outputLines, answer, true);
		} else if (currentMode.chart != null) {
			// The layout is created empty. buildChartAndWorkings draws the chart into it, and
			// SolutionResult.isComplete later captures its first child.
			ViewGroup container = (ViewGroup) MathSolver.createLayout();
			Map<String, String> labels = new HashMap<>();
			labels.put("xlabel", "x");
			labels.put("ylabel", "y");
			// The title keeps the mode's case as passed, for example "bar_chart" gives "bar chart"
			// and "BAR_CHART" gives "BAR CHART".
			labels.put("title", mode.replace('_', ' '));
			// With a single input string the y values are passed as an empty string, which is the
			// case where each x is counted.
			List<String> workings = DescriptiveFormulas.buildChartAndWorkings(arg[0], arg.length > 1 ? arg[1] : "",
					currentMode.chart, container, labels);
			SolutionResult result = new SolutionResult(workings, labels.get("title"), true);
			// Setting the container makes isComplete return false until the chart has been laid
			// out and captured.
			result.container = container;
			return result;
		}
		// Only NONE gets here, since every other mode either matches one of the three branches or
		// carries a chart type.
		return null;
	}
}
