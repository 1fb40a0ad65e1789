/*
 * Runs the statistics jobs on one data set written three ways (raw, as values with frequencies and
 * as class intervals) and checks the summary answer and chosen workings. It also calls the
 * statistics classes directly for repeated values, value counting and decimal class boundaries.
 */
package algebra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    private static String steps(SolutionResult result) {
        // Joins the workings into one string, so contains can find text inside a step.
        return String.join("\n", result.workings);
    }

    private static SolutionResult solve(String spec, String... data) {
        return MathSolver.solveRequest(RenderSpec.parse(spec), data, null);
    }

    @Test
    public void ungroupedValuesWithWorkings() {
        SolutionResult result = solve("Statistics: Ungrouped", "2,4,4,4,5,5,7,9");
        // The values sum to 40 over 8, a mean of 5; the squared deviations sum to 32, which gives
        // a variance of 4 and a deviation of 2.
        assertEquals("Mean = 5.0, Median = 4.5, Mode = 4.0, Standard Deviation = 2.0", result.answer);
        assertTrue(steps(result), steps(result).contains("Median = mean of the middle numbers 4.0 and 5.0"));
        assertTrue(steps(result), steps(result).contains("9.0 - 5.0 = 4.0</td>"));
        assertTrue(steps(result), steps(result).contains("Variance = 4.0"));
    }

    @Test
    public void valuesWithFrequenciesWithWorkings() {
        // The frequencies 1, 3, 2, 1, 1 expand to the same eight values, so every result matches.
        SolutionResult result = solve("Statistics: Grouped", "2,4,5,7,9", "1,3,2,1,1");
        assertEquals("Mean = 5.0, Median = 4.5, Mode = 4.0, Standard Deviation = 2.0", result.answer);
        assertTrue(steps(result), steps(result).contains("Median = average value of x at positions 4 and 5"));
        assertTrue(steps(result), steps(result).contains("Variance = 4.0"));
    }

    @Test
    public void classIntervalsWithWorkings() {
        SolutionResult result = solve("Statistics: Class Intervals", "10-19,20-29,30-39", "2,5,1");
        // Mode: L + d1/(d1 + d2) i with d1 = 5 - 2 and d2 = 5 - 1
        assertEquals("Mean = 23.25, Median = 23.5, Mode = " + (19.5 + 30 / 7.0) + ", Standard Deviation = 5.99479", result.answer);
        // Each limit moves out by 0.5 to a class boundary, so 20-29 becomes 19.5 - 29.5.
        assertTrue(steps(result), steps(result).contains("19.5 - 29.5"));
        assertTrue(steps(result), steps(result).contains(">\\:p5.0\\:p</td>"));
        assertTrue(steps(result), steps(result).contains("f(x - *^x*^)^(2)</th>"));
        assertTrue(steps(result), steps(result).contains("Variance = 35.9375"));
        // Calling mode directly also writes the modal class boundaries to outputLines.
        DescriptiveStatistics stats = new DescriptiveStatistics("10-19,20-29,30-39", "2,5,1");
        stats.mode();
        assertTrue(stats.outputLines.toString(), stats.outputLines.toString().contains("19.5 - 29.5"));
    }

    @Test
    public void repeatedValuesAddTheirFrequencies() {
        // The repeated 1s merge to a frequency of 7 against 3 for the value 2, so 1 is the median;
        // in the next line, 4 against 3 makes 1 the mode.
        assertEquals(1.0, new GroupedStatistics("1,2,1", "2,3,5").median(), 0);
        assertEquals(1.0, new GroupedStatistics("1,2,1", "2,3,2").mode(), 0);
        // Unsorted values are put in order first: 1, 2, 3 has median 2.
        assertEquals(2.0, new UngroupedStatistics("3,1,2").median(), 0);
    }

    @Test
    public void rawObservationsAreCountedByValue() {
        // Distinct values come out sorted, with spaces trimmed and their counts beside them.
        Map<String, Object> counts = DescriptiveFormulas.countValues("b, a,b");
        assertArrayEquals(new String[]{"a", "b"}, (String[]) counts.get("xvalues"));
        assertArrayEquals(new Double[]{1.0, 2.0}, (Double[]) counts.get("yvalues"));
    }

    @Test
    public void decimalClassesHaveBoundariesHalfTheirLastPlaceOutside() {
        // 1.45 + (0.5 * 2 - 0) * 0.5 / 1
        assertEquals(1.95, new DescriptiveStatistics("1.5-1.9,2.0-2.4", "1,1").median(), 1e-9);
    }
}
