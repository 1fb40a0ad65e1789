package algebra;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatisticsTest {

    @Test
    public void classIntervalsHaveBoundariesHalfAUnitOutside() {
        DataPoint point = new DataPoint(" 10-19", 3);
        assertEquals("10-19", point.toString());
        assertEquals(9.5, point.lowerBoundary, 1e-9);
        assertEquals(10, point.width, 1e-9);
        assertEquals(14.5, point.midpoint, 1e-9);
        assertEquals(43.5, point.product, 1e-9);
        point = new DataPoint("1.5 - 1.9", 1);
        assertEquals(1.45, point.lowerBoundary, 1e-9);
        assertEquals(0.5, point.width, 1e-9);
    }
}
