/*
 * Collects chart series: each addSeries call appends a Series holding its arrays, chart type,
 * label and options.
 */
package algebra;

import java.util.ArrayList;
import java.util.List;

import chart.ChartOptions;
import chart.ChartRenderer;

/**
 * The series of one chart, drawn in the order they were added. A null x array places the values
 * at 0, 1, 2, ...
 */
public class PlotData {

    public static class Series {
        public final Double[] x;
        public final Double[] y;
        public final ChartRenderer.ChartType type;
        public final String label;
        public final ChartOptions options;

        /**
         * Package-private, so outside code adds series through addSeries; the arrays are kept by
         * reference.
         */
        Series(Double[] x, Double[] y, ChartRenderer.ChartType type, String label, ChartOptions options) {
            this.x = x;
            this.y = y;
            this.type = type;
            this.label = label;
            this.options = options;
        }
    }

    /**
     * The list itself is final but can still be read and changed by callers.
     */
    public final List<Series> series = new ArrayList<>();

    public void addSeries(Double[] x, Double[] y, ChartRenderer.ChartType type, String label, ChartOptions options) {
        series.add(new Series(x, y, type, label, options));
    }
}
