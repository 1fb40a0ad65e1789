/*
 * Every public method wraps its arrays in a one-series PlotData and hands it to ChartView, which
 * does all of its drawing in onDraw. onDraw paints the background and title, stacks the legend
 * upward from the bottom and shrinks the area by its height. It then either draws a pie from the
 * first series or computes axis ranges over all series and draws each series clipped to the plot.
 * drawAxes sets minX, maxX, minY, maxY and plot, and px, py and drawSeries read them, so those
 * helpers are valid only after drawAxes in the same pass.
 */
package chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

import algebra.PlotData;

/**
 * Draws bar, pie, line, point, area and scatter charts with Android's Canvas. Each method gives a
 * View that draws its chart at the size it is laid out with: a title on top, a legend below, and
 * for the x-y kinds axes with tickCount ticks and a zero line.
 */
public class ChartRenderer {
    public enum ChartType {Bar, Pie, Scatter, Line, Point, Area}

    public enum LineStyle {Solid, Dash}

    /**
     * Mutable and shared by every chart. It is the text colour and the starting labelColor of new
     * ChartOptions.
     */
    public static int defaultColor = Color.BLACK;
    /** Ticks on each numeric axis, both ends included. */
    public static int tickCount = 5;
    /**
     * Series, slices, bars and legend swatches take colours by index, wrapping after eight.
     */
    private static final int[] palette = {0xFF42A5F5, 0xFFEF5350, 0xFF66BB6A, 0xFFFFA726, 0xFFAB47BC,
            0xFF26C6DA, 0xFF8D6E63, 0xFFD4E157};

    private final Context context;

    public ChartRenderer(Context context) {
        this.context = context;
    }

    /**
     * Only showValues and showLegend are set; the other options keep their defaults. With a null x
     * the bars stand at indexes 0, 1, 2 and so on.
     */
    public View barChart(Double[] values, String[] labels, String yLabel, String title, boolean showValues, boolean showLegend) {
        ChartOptions options = new ChartOptions();
        options.showValues = showValues;
        options.showLegend = showLegend;
        return chart(null, values, ChartType.Bar, labels, yLabel, title, options);
    }

    public View pieChart(Double[] values, String[] labels, String yLabel, String title, ChartOptions options) {
        return chart(null, values, ChartType.Pie, labels, yLabel, title, options);
    }

    /** A null x places the points at 0, 1, 2, ... */
    public View scatterChart(Double[] y, Double[] x, String yLabel) {
        return chart(x, y, ChartType.Scatter, null, yLabel, null, new ChartOptions());
    }

    /** With a null x the points stand at 0, 1, 2, ... under the given category names. */
    public View lineChart(Double[] y, Double[] x, String yLabel, String[] categories, String title, ChartOptions options) {
        return chart(x, y, ChartType.Line, categories, yLabel, title, options);
    }

    /**
     * Draws a prepared PlotData with no categories and no title. All of its series share one set
     * of axes.
     */
    public View createView(PlotData data) {
        return new ChartView(context, data, null, null);
    }

    private View chart(Double[] x, Double[] y, ChartType type, String[] categories, String yLabel, String title, ChartOptions options) {
        PlotData data = new PlotData();
        data.addSeries(x, y, type, yLabel, options);
        return new ChartView(context, data, categories, title);
    }

    /**
     * Example: 2/3 keeps max(4, 0 + 2) = 4 significant figures, giving 0.6667. 1234.5678 keeps 4 +
     * 2 = 6, giving 1234.57. 1234567 keeps 9, so whole parts are never rounded away. Values within
     * 1e-9 of zero print as "0", which hides residue from tick arithmetic.
     */
    static String number(double value) {
        if (Math.abs(value) < 1e-9) return "0";
        // Four significant figures, or two decimals after the whole part where that keeps more.
        BigDecimal decimal = new BigDecimal(value);
        return decimal.round(new MathContext(Math.max(4, decimal.precision() - decimal.scale() + 2))).stripTrailingZeros().toPlainString();
    }

    /**
     * A null counts as a gap, just like NaN and the infinities.
     */
    private static boolean finite(Double value) {
        return value != null && !value.isNaN() && !value.isInfinite();
    }

    private static class ChartView extends View {
        private final PlotData data;
        private final String[] categories;
        private final String title;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Pixels per dp. Every margin and text size is multiplied by it.
         */
        private final float dp;
        private double minX, maxX, minY, maxY;
        private RectF plot;

        ChartView(Context context, PlotData data, String[] categories, String title) {
            super(context);
            this.data = data;
            this.categories = categories;
            this.title = title;
            dp = context.getResources().getDisplayMetrics().density;
        }

        /**
         * Style and path effect are reset because the shared paint may still carry a stroke or a
         * dash from drawing a series.
         */
        private void text(Canvas canvas, String text, float x, float y, float sp, int color, Paint.Align align) {
            paint.setStyle(Paint.Style.FILL);
            paint.setPathEffect(null);
            paint.setTextSize(sp * dp);
            paint.setColor(color);
            paint.setTextAlign(align);
            canvas.drawText(text, x, y, paint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.WHITE);
            // Leaves a 4 dp margin on every side.
            RectF area = new RectF(4 * dp, 4 * dp, getWidth() - 4 * dp, getHeight() - 4 * dp);
            if (title != null) {
                text(canvas, title, getWidth() / 2f, area.top + 11 * dp, 12, defaultColor, Paint.Align.CENTER);
                area.top += 16 * dp;
            }
            // With no series, only the background and title are drawn.
            if (data.series.isEmpty())
                return;
            PlotData.Series first = data.series.get(0);
            // The chart kind comes from the first series alone. For a pie, any other series are
            // ignored.
            boolean pie = first.type == ChartType.Pie;
            List<String> legend = new ArrayList<>();
            // A pie lists category names, and only when showLegend is set. An x-y chart lists
            // series labels when there are several series or the first asks for a legend, with
            // null labels shown blank.
            if (pie && first.options.showLegend && categories != null)
                for (String category : categories)
                    legend.add(category);
            else if (!pie && (data.series.size() > 1 || first.options.showLegend))
                for (PlotData.Series s : data.series)
                    legend.add(s.label == null ? "" : s.label);
            // Entries are stacked 12 dp apart upward from the bottom edge. With three entries,
            // entry 2 sits at area.bottom and entry 0 sits 24 dp above it.
            for (int i = legend.size() - 1; i >= 0; i--) {
                float y = area.bottom - (legend.size() - 1 - i) * 12 * dp;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(palette[i % palette.length]);
                canvas.drawRect(area.left, y - 8 * dp, area.left + 8 * dp, y, paint);
                text(canvas, legend.get(i), area.left + 12 * dp, y, 9, defaultColor, Paint.Align.LEFT);
            }
            // Three entries take 36 dp plus a 4 dp gap; an empty legend takes nothing.
            area.bottom -= legend.size() * 12 * dp + (legend.isEmpty() ? 0 : 4 * dp);
            if (pie)
                drawPie(canvas, first, area);
            else
                drawAxes(canvas, area);
        }

        private void drawPie(Canvas canvas, PlotData.Series s, RectF area) {
            ChartOptions o = s.options;
            // Only finite positive values count toward the total and get a slice. Skipped values
            // still use up their palette index, so slice i keeps legend colour i.
            double total = 0;
            for (Double v : s.y)
                if (finite(v) && v > 0) total += v;
            // The circle sits 2 dp inside half the smaller side so that it fits the area.
            float radius = Math.min(area.width(), area.height()) / 2f - 2 * dp;
            float cx = area.centerX(), cy = area.centerY();
            RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
            float angle = o.startAngle;
            for (int i = 0; i < s.y.length; i++) {
                if (!finite(s.y[i]) || s.y[i] <= 0) continue;
                // Example: values 1 and 3 give sweeps of 90 and 270 degrees from startAngle. On
                // Canvas, 0 degrees is at three o'clock and angles grow clockwise.
                float sweep = (float) (s.y[i] / total * 360);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(palette[i % palette.length]);
                canvas.drawArc(oval, angle, sweep, true, paint);
                // With both flags set, value 3 of total 4 is labelled "3 75%". With neither set,
                // the label is empty.
                String label = (o.showValues ? number(s.y[i]) : "")
                        + (o.showValues && o.showPercent ? " " : "")
                        + (o.showPercent ? number(s.y[i] / total * 100) + "%" : "");
                double middle = Math.toRadians(angle + sweep / 2);
                // Labels sit at 60% of the radius on the slice's middle angle, pushed outward by
                // labelOffset dp.
                float r = radius * 0.6f + o.labelOffset * dp;
                text(canvas, label, cx + r * (float) Math.cos(middle), cy + r * (float) Math.sin(middle),
                        o.labelSize, o.labelColor, Paint.Align.CENTER);
                angle += sweep;
            }
        }

        /**
         * The index stands in for x when the series has no x array. A null x entry becomes NaN, so
         * that point is skipped.
         */
        private double x(PlotData.Series s, int i) {
            return s.x == null ? i : s.x[i] == null ? Double.NaN : s.x[i];
        }

        private float px(double x) {
            return plot.left + (float) ((x - minX) / (maxX - minX)) * plot.width();
        }

        /**
         * Screen y grows downward, so minY maps to plot.bottom.
         */
        private float py(double y) {
            return plot.bottom - (float) ((y - minY) / (maxY - minY)) * plot.height();
        }

        private void drawAxes(Canvas canvas, RectF area) {
            // The ranges start inverted so that the first finite point sets both ends.
            minX = minY = Double.MAX_VALUE;
            maxX = maxY = -Double.MAX_VALUE;
            boolean bars = false;
            for (PlotData.Series s : data.series) {
                for (int i = 0; i < s.y.length; i++) {
                    if (!finite(s.y[i]) || !finite(x(s, i))) continue;
                    minX = Math.min(minX, x(s, i));
                    maxX = Math.max(maxX, x(s, i));
                    minY = Math.min(minY, s.y[i]);
                    maxY = Math.max(maxY, s.y[i]);
                }
                // A filled series' fill level joins the y range so that the shading stays inside
                // the plot.
                if (s.options.filled && finite((double) s.options.fillLevel)) {
                    minY = Math.min(minY, s.options.fillLevel);
                    maxY = Math.max(maxY, s.options.fillLevel);
                }
                bars |= s.type == ChartType.Bar;
            }
            // No finite point at all means no axes are drawn.
            if (minX > maxX)
                return;
            // Bars and categories sit at whole indexes, so half a unit of padding on each side
            // keeps the ends inside. Indexes 0 to 3 span -0.5 to 3.5.
            if (bars || categories != null) {
                minX -= 0.5;
                maxX += 0.5;
            }
            // Bars grow from zero, so zero is always inside the y range.
            if (bars) {
                minY = Math.min(minY, 0);
                maxY = Math.max(maxY, 0);
            }
            // A single x or y value would give a zero range and make px or py divide by zero.
            // Widening by 1 each way centres the value.
            if (maxX - minX < 1e-9) { minX -= 1; maxX += 1; }
            if (maxY - minY < 1e-9) { minY -= 1; maxY += 1; }
            // The insets leave 34 dp on the left for tick labels, 12 dp on top for the series
            // label and 14 dp at the bottom for x labels.
            plot = new RectF(area.left + 34 * dp, area.top + 12 * dp, area.right - 8 * dp, area.bottom - 14 * dp);
            PlotData.Series first = data.series.get(0);
            // A lone series' label is written above the plot as the y-axis title.
            if (data.series.size() == 1 && first.label != null)
                text(canvas, first.label, plot.left, area.top + 9 * dp, 9, defaultColor, Paint.Align.LEFT);
            paint.setStrokeWidth(1);
            for (int k = 0; k < tickCount; k++) {
                // With tickCount 5 and y from -2 to 6, the ticks are -2, 0, 2, 4 and 6. tickCount
                // must be at least 2, or the step divides by zero.
                double y = minY + k * (maxY - minY) / (tickCount - 1);
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(plot.left, py(y), plot.right, py(y), paint);
                text(canvas, number(y), plot.left - 3 * dp, py(y) + 3 * dp, 8, defaultColor, Paint.Align.RIGHT);
                // Numeric x ticks are drawn only for a continuous x. Bars without categories get
                // no x labels at all.
                if (categories == null && !bars) {
                    double x = minX + k * (maxX - minX) / (tickCount - 1);
                    text(canvas, number(x), px(x), plot.bottom + 11 * dp, 8, defaultColor, Paint.Align.CENTER);
                }
            }
            // Category i is written at x = i, so categories label positions by index, whatever any
            // x array holds.
            for (int i = 0; categories != null && i < categories.length; i++)
                text(canvas, categories[i], px(i), plot.bottom + 11 * dp, 8, defaultColor, Paint.Align.CENTER);
            paint.setColor(Color.DKGRAY);
            canvas.drawLine(plot.left, plot.top, plot.left, plot.bottom, paint);
            canvas.drawLine(plot.left, plot.bottom, plot.right, plot.bottom, paint);
            // Zero lines are drawn only when zero lies strictly inside the range.
            if (minY < 0 && maxY > 0) canvas.drawLine(plot.left, py(0), plot.right, py(0), paint);
            if (!bars && categories == null && minX < 0 && maxX > 0) canvas.drawLine(px(0), plot.top, px(0), plot.bottom, paint);
            canvas.save();
            // The clip lets dots and strokes spill 4 dp past the top, left and right edges, but
            // nothing below the x axis.
            canvas.clipRect(plot.left - 4 * dp, plot.top - 4 * dp, plot.right + 4 * dp, plot.bottom);
            for (int i = 0; i < data.series.size(); i++)
                drawSeries(canvas, data.series.get(i), palette[i % palette.length]);
            canvas.restore();
        }

        private void drawSeries(Canvas canvas, PlotData.Series s, int color) {
            ChartOptions o = s.options;
            if (s.type == ChartType.Bar) {
                // Each bar is 70% of one x unit wide. For five bars the range is -0.5 to 4.5, so a
                // 300 px plot gives 60 px per unit and a half-width of 21 px.
                float half = plot.width() / (float) (maxX - minX) * 0.35f;
                for (int i = 0; i < s.y.length; i++) {
                    if (!finite(s.y[i])) continue;
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(palette[i % palette.length]);
                    // Bars use their index as x whatever the series' x array holds, and span from
                    // the zero line up or down to the value.
                    canvas.drawRect(px(i) - half, Math.min(py(0), py(s.y[i])), px(i) + half, Math.max(py(0), py(s.y[i])), paint);
                    if (o.showValues)
                        text(canvas, number(s.y[i]), px(i), py(s.y[i]) - 2 * dp, o.labelSize, o.labelColor, Paint.Align.CENTER);
                }
                return;
            }
            // Scatter and Point series always get dots; other kinds get them only when
            // pointsVisible is set.
            boolean dots = s.type == ChartType.Scatter || s.type == ChartType.Point || o.pointsVisible;
            if (s.type == ChartType.Line || s.type == ChartType.Area) {
                // Each run of finite points is one piece; a smoothed piece is a Catmull-Rom curve
                // through its points.
                Path line = new Path();
                Path fill = new Path();
                List<float[]> run = new ArrayList<>();
                // The loop runs one step past the end so that the last run is flushed. A gap or
                // the end closes the current run.
                for (int i = 0; i <= s.y.length; i++) {
                    if (i < s.y.length && finite(s.y[i]) && finite(x(s, i))) {
                        run.add(new float[]{px(x(s, i)), py(s.y[i])});
                        continue;
                    }
                    for (int k = 0; k < run.size(); k++) {
                        float[] p = run.get(k);
                        // Each run starts its fill at fillLevel under its first point, so separate
                        // runs are shaded separately.
                        if (k == 0) {
                            line.moveTo(p[0], p[1]);
                            fill.moveTo(p[0], py(o.fillLevel));
                            fill.lineTo(p[0], p[1]);
                        } else if (o.smoothed) {
                            // The a and d neighbours are clamped at the run's ends. For points
                            // (0,0), (1,1), (2,0), the first segment's control points are (1/6,
                            // 1/6) and (2/3, 1).
                            float[] a = run.get(Math.max(k - 2, 0)), b = run.get(k - 1), d = run.get(Math.min(k + 1, run.size() - 1));
                            line.cubicTo(b[0] + (p[0] - a[0]) / 6, b[1] + (p[1] - a[1]) / 6,
                                    p[0] - (d[0] - b[0]) / 6, p[1] - (d[1] - b[1]) / 6, p[0], p[1]);
                            // The fill keeps straight segments, so a smoothed line and its shading
                            // can part slightly between points.
                            fill.lineTo(p[0], p[1]);
                        } else {
                            line.lineTo(p[0], p[1]);
                            fill.lineTo(p[0], p[1]);
                        }
                    }
                    // Filling closes each subpath implicitly, returning along fillLevel to the
                    // run's start.
                    if (!run.isEmpty())
                        fill.lineTo(run.get(run.size() - 1)[0], py(o.fillLevel));
                    run.clear();
                }
                // A vertical boundary such as x > 1 comes as two points at one height, filled from
                // there over the whole height (TangentPlotter.plotAreas): its line stands upright at
                // its first x.
                if (s.type == ChartType.Area && s.y.length == 2 && s.y[0].equals(s.y[1])) {
                    line.reset();
                    line.moveTo(px(x(s, 0)), py(s.y[0]));
                    line.lineTo(px(x(s, 0)), py(o.fillLevel));
                }
                if (o.filled) {
                    paint.setStyle(Paint.Style.FILL);
                    // The series' RGB is kept and its alpha replaced, so the shading stays
                    // translucent over the grid lines.
                    paint.setColor(color & 0x00FFFFFF | 0x50000000);
                    canvas.drawPath(fill, paint);
                }
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(o.lineWidth);
                paint.setColor(color);
                // The dash pattern is 8 dp drawn and 5 dp skipped.
                paint.setPathEffect(o.lineStyle == LineStyle.Dash ? new DashPathEffect(new float[]{8 * dp, 5 * dp}, 0) : null);
                canvas.drawPath(line, paint);
                // Cleared so that the dash does not carry into the dots drawn next.
                paint.setPathEffect(null);
            }
            // This runs for every kind except bars, which returned earlier.
            for (int i = 0; i < s.y.length; i++) {
                if (!finite(s.y[i]) || !finite(x(s, i))) continue;
                if (dots) {
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(color);
                    canvas.drawCircle(px(x(s, i)), py(s.y[i]), 4 * dp, paint);
                }
                // Value labels show "(x, y)" in number format, offset 4 dp right and up from the
                // point.
                if (o.showValues)
                    text(canvas, "(" + number(x(s, i)) + ", " + number(s.y[i]) + ")", px(x(s, i)) + 4 * dp,
                            py(s.y[i]) - 4 * dp, o.labelSize, o.labelColor, Paint.Align.LEFT);
            }
        }
    }
}
