/*
 * Per-series drawing settings read by ChartRenderer. Every flag starts false and every offset and
 * level starts at zero.
 */
package chart;

/**
 * How one chart series is drawn. Sizes are in dp (labelSize in sp); fillLevel is the y value an
 * area is filled to.
 */
public class ChartOptions {
    public float startAngle;
    public boolean showPercent;
    public boolean showLegend;
    /**
     * The value is copied from ChartRenderer.defaultColor when the options object is created, so a
     * later change to defaultColor leaves existing options unchanged.
     */
    public int labelColor = ChartRenderer.defaultColor;
    public float labelSize = 10f;
    public boolean showValues;
    public float labelOffset;
    public boolean smoothed;
    public float lineWidth = 2f;
    public ChartRenderer.LineStyle lineStyle = ChartRenderer.LineStyle.Solid;
    public float fillLevel;
    public boolean filled;
    public boolean pointsVisible;
}
