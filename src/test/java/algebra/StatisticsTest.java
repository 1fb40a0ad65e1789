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

    @Test
    public void ungroupedValuesWithWorkings() {
        UngroupedStatistics data = new UngroupedStatistics("2,4,4,4,5,5,7,9");
        assertEquals(5.0, data.mean(), 0);
        assertEquals(4.5, data.median(), 0);
        assertEquals(4.0, data.mode(), 0);
        assertEquals(4.0, data.variance(), 0);
        assertEquals(2.0, data.standardDeviation(), 0);
        String steps = String.join("\n", data.steps);
        assertTrue(steps, steps.contains("Median = mean of the middle numbers 4.0 and 5.0"));
        assertTrue(steps, steps.contains("9.0 - 5.0 = 4.0</td>"));
        assertTrue(steps, steps.contains("Standard Deviation = 2.0"));
    }

    @Test
    public void valuesWithFrequenciesWithWorkings() {
        GroupedStatistics data = new GroupedStatistics("2,4,5,7,9", "1,3,2,1,1");
        assertEquals(5.0, data.mean(), 0);
        assertEquals(4.5, data.median(), 0);
        assertEquals(4.0, data.mode(), 0);
        assertEquals(4.0, data.variance(), 0);
        assertEquals(2.0, data.standardDeviation(), 0);
        String steps = String.join("\n", data.steps);
        assertTrue(steps, steps.contains("Median = average value of x at positions 4 and 5"));
        assertTrue(steps, steps.contains("Standard Deviation = 2.0"));
    }

    @Test
    public void classIntervalsWithWorkings() {
        DescriptiveStatistics data = new DescriptiveStatistics("10-19,20-29,30-39", "2,5,1");
        assertEquals(23.25, data.mean(), 0);
        assertEquals(23.5, data.median(), 1e-9);
        // L + d1/(d1 + d2) i with d1 = 5 - 2 and d2 = 5 - 1
        assertEquals(19.5 + 30 / 7.0, data.mode(), 1e-9);
        assertEquals(35.9375, data.variance(), 0);
        assertEquals(5.99479, data.standardDeviation(), 0);
        String steps = String.join("\n", data.outputLines);
        assertTrue(steps, steps.contains("19.5 - 29.5"));
        assertTrue(steps, steps.contains(">\\:p5.0\\:p</td>"));
        assertTrue(steps, steps.contains("f(x - *^x*^)^(2)</th>"));
    }

    @Test
    public void repeatedValuesAddTheirFrequencies() {
        assertEquals(1.0, new GroupedStatistics("1,2,1", "2,3,5").median(), 0);
        assertEquals(2.0, new UngroupedStatistics("3,1,2").median(), 0);
    }

    @Test
    public void rawObservationsAreCountedByValue() {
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
