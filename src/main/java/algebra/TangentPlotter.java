/*
 * Draws equations, inequalities and tangent lines as charts through ChartRenderer and, for
 * tangents, also builds the working steps. plotFunctions evaluates each equation over its range,
 * keeps vertical x = constant boundaries apart, and passes the collected series, y extremes and
 * separators to plotBoundaries for vertical lines and plotAreas for shaded inequalities.
 * tangentWorkings plots a curve, its tangent at one x, the contact point and rise and run markers,
 * and returns workings and an answer. Both post chart creation to the UI thread of the view's
 * Activity, where attachToGroup sizes the container and adds the chart.
 */
package algebra;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.numeric.Numbers;
import chart.ChartOptions;
import chart.ChartRenderer;

public class TangentPlotter {

    public static List<Double> defaultRange = MathTextCleaner.range(0.0, 400, 0, 100.0);

    public static int graphWidthDp = 300;
    /**
     * Places used when rounding the tangent's slope, intercept, rise and run, and the y value
     * shown in the contact point label.
     */
    public static int decimalPlaces = 4;
    /**
     * Used by tangentWorkings when the requested bounds are unusable: the x range becomes atX plus
     * or minus defaultMargin, with defaultSteps points.
     */
    public static int defaultSteps = 100;
    public static int defaultMargin = 10;

    public static Double epsilon = 1e-7;

    /**
     * Fraction of each y extreme's magnitude added beyond it for boundary lines and fill limits; a
     * maximum of 10 gives 15 and a minimum of -4 gives -6, while an extreme of 0 gets no padding.
     */
    public static Double axisPadding = 0.5;

    /**
     * ranges, functionCoordinates, equations and pieLabels get one entry per equation at the same
     * index, while eqs, constants and styleList get one per vertical boundary. v must be a
     * ViewGroup whose context is an Activity, since the chart is added to it on that Activity's UI
     * thread.
     */
    public static List<String> plotFunctions(final View v, Equation[] eq, List<Double[]> range, int steps, Double min, Double max, String xVar, Map<String, String> options) {
        List<String> images = new ArrayList<>();

        final ChartRenderer newPlot = new ChartRenderer(v.getContext());

        final ChartRenderer.ChartType chartType = ChartRenderer.ChartType.Pie;

        int eqLength = eq.length;

        final PlotData newAreaPlot = new PlotData();

        List<Double[]> functionCoordinates = new ArrayList<>();
        List<Double[]> ranges = new ArrayList<>();
        List<String> equations = new ArrayList<>();
        List<String> pieLabels = new ArrayList<>();
        List<Equation> eqs = new ArrayList<>();
        Double maxValue = 0d;
        Double minValue = 0d;
        List<Double> constants = new ArrayList<>();
        List<ChartRenderer.LineStyle> styleList = new ArrayList<>();

        Numbers.toDoubleArray(MathTextCleaner.range(1.0, steps, 0, 1.0));

        int rangeLength = range.size();

        for (int i = 0; i < eqLength; ++i) {

            // With fewer ranges than equations, the last range is reused for all the rest.
            Double[] currentRange = range.get(Math.min(i, rangeLength-1));

            Equation tempEQ = eq[i];

            String separator = tempEQ.separator;

            String eString = tempEQ.toString();
            // The label shows the equation with its inequality symbols replaced for display.
            eString = HtmlFormatter.applyReplacements(eString, HtmlFormatter.inequalitySymbols());

            // The separators go to plotAreas, which chooses the fill direction from them.
            pieLabels.add(separator);

            ChartRenderer.LineStyle lineStyle = ChartRenderer.LineStyle.Dash;

            // Any separator containing the equal symbol draws solid; the others draw dashed.
            if (separator.contains(MathTextCleaner.EQUAL)) {
                lineStyle = ChartRenderer.LineStyle.Solid;
            }

            // An equation of the form xVar = constant is drawn as a vertical boundary
            if (tempEQ.left.toString().equals(xVar)) {
                Expression2 rightExp = tempEQ.right;

                Expression2 rightSide = rightExp.clone();

                Double rightValue = rightSide.evaluate(null);

                constants.add(rightValue);

                styleList.add(lineStyle);

                eqs.add(tempEQ);

                Double[] tempRange = new Double[]{};

                // The boundary's x range runs from the constant to max when the separator contains
                // the greater sign, and to min otherwise.
                if (separator.contains(MathTextCleaner.GREATER_THAN)) {
                    tempRange = new Double[] {rightValue, max };
                } else {
                    tempRange = new Double[] {rightValue, min };
                }

                ranges.add(tempRange);

                // An empty coordinate array marks this entry as a vertical boundary for plotAreas.
                functionCoordinates.add(new Double[]{});

                equations.add(eString);

                continue;
            }

            // A regular equation is evaluated at every x of its range, giving its y series.
            Double[] evaluatedRange = eq[i].evaluateAt(currentRange);

            functionCoordinates.add(evaluatedRange);
            ranges.add(currentRange);
            equations.add(eString);

            // The first equation seeds the extremes and later ones widen them; when the first
            // equation is a vertical boundary, the extremes start from zero instead.
            if (i == 0) {
                maxValue = Numbers.max(evaluatedRange);
                minValue = Numbers.min(evaluatedRange);
            } else {
                maxValue = Math.max(maxValue, Numbers.max(evaluatedRange));
                minValue = Math.min(minValue, Numbers.min(evaluatedRange));
            }

            String varName = eq[i].left.toString();

            // Only exact equalities get a line here; inequalities are drawn as areas in plotAreas.
            if (separator.equals(MathTextCleaner.EQUAL)) {
                newAreaPlot.addSeries(currentRange, evaluatedRange, ChartRenderer.ChartType.Line, eString, lineStyle(lineStyle));
            }
        }

        // Boundaries and areas are added after the loop because their y limits need the extremes
        // of every equation.
        plotBoundaries(newAreaPlot, v, eqs, xVar, constants, styleList, minValue, maxValue);

        plotAreas(newAreaPlot, pieLabels, ranges, functionCoordinates, minValue, maxValue, equations);

        // The chart view is created and attached on the UI thread, after every series has been
        // added to the plot.
        final PlotData finalNewAreaPlot = newAreaPlot;

        final ChartRenderer finalV = newPlot;

        ((Activity)v.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View plotView = finalV.createView(finalNewAreaPlot);
                attachToGroup(plotView, (ViewGroup) v);
            }
        });

        return images;
    }

    /**
     * Shared line options: width 4, unsmoothed, with the given dash pattern.
     */
    private static ChartOptions lineStyle(ChartRenderer.LineStyle style) {
        ChartOptions options = new ChartOptions();

        options.lineWidth = 4;
        options.lineStyle = style;
        options.smoothed = false;

        return options;
    }

    /**
     * Like lineStyle, but filled from the series to the level given by multiplier, which plotAreas
     * sets to a padded y limit.
     */
    private static ChartOptions areaStyle(float multiplier, ChartRenderer.LineStyle style) {
        ChartOptions options = new ChartOptions();

        options.lineWidth = 4;
        options.lineStyle = style;
        options.fillLevel = multiplier;
        options.filled = true;
        options.smoothed = false;

        return options;
    }

    /**
     * Returns three x values: center, and one tick step to either side of it, the step being the x
     * span divided by ChartRenderer.tickCount - 1. For x from -10 to 10 with a tick count of 5 and
     * center 3, the step is 5 and the result is -2, 3, 8.
     */
    private static Double[] computeTicks(Equation eq, String xVar, String yVar, Double[] xValues, Double[] yValues, Double center) {

        Double minX = Numbers.min(xValues);
        Double maxX = Numbers.max(xValues);
        Double minY = Numbers.min(yValues);
        Double maxY = Numbers.max(yValues);
        Double step = (maxX - minX)/ (ChartRenderer.tickCount - 1.0);

        Double left = center - step;
        Double right = center + step;

        Double[] ticks = new Double[3];

        ticks[0] = left;
        ticks[1] = center;
        ticks[2] = right;

        return ticks;
    }

    /**
     * eqs, constants and styleList are read at the same index, as plotFunctions fills them
     * together. Each equality boundary x = j becomes a two-point vertical line from the padded
     * minimum to the padded maximum; inequality boundaries are left to plotAreas.
     */
    public static void plotBoundaries(PlotData plot, View v, List<Equation> eqs, String xVar,List<Double> constants, List<ChartRenderer.LineStyle> styleList, Double minValue, Double maxValue) {
        Double maxY = maxValue + axisPadding * Math.abs(maxValue);
        Double minY = minValue - axisPadding * Math.abs(minValue);
        int length = constants.size();
        for (int i = 0; i < length; ++i) {
            Double j = constants.get(i);
            String eString = eqs.get(i).toString();
            eString = HtmlFormatter.applyReplacements(eString, HtmlFormatter.inequalitySymbols());
            Double[] xCoordinates = new Double[]{j, j};
            Double[] yCoordinates = new Double[]{minY, maxY};

            if (eqs.get(i).separator.equals(MathTextCleaner.EQUAL)) {
                plot.addSeries(xCoordinates, yCoordinates, ChartRenderer.ChartType.Line, eString, lineStyle(styleList.get(i)));
            }
        }
    }

    /**
     * separators, ranges, functionCoordinates and equations are parallel lists from plotFunctions.
     * Each inequality becomes an area series filled toward the padded maximum when its separator
     * contains the greater sign, and toward the padded minimum otherwise; exact equalities are
     * skipped because plotFunctions and plotBoundaries already drew them.
     */
    public static void plotAreas(PlotData plot, List<String> separators, List<Double[]> ranges, List<Double[]> functionCoordinates, Double minValue, Double maxValue, List<String> equations) {
        int eqLength = functionCoordinates.size();
        int rangeLength = ranges.size();
        Double maxY = maxValue + axisPadding * Math.abs(maxValue);
        Double minY = minValue - axisPadding * Math.abs(minValue);
        for (int i = 0; i < eqLength; ++i) {
            Double[] currentRange = ranges.get(Math.min(i, rangeLength-1));

            Double[] tempCoordinates = functionCoordinates.get(i);
            String separator = separators.get(i);

            // A vertical boundary has a two-value range, so a two-point flat line at the padded
            // limit opposite the fill's matches it, and the fill covers the whole height.
            if (tempCoordinates.length == 0) {
                if (separator.contains(MathTextCleaner.GREATER_THAN))  {
                    tempCoordinates = new Double[]{ minY, minY };
                }
                else {
                    tempCoordinates = new Double[]{ maxY, maxY };
                }
            }

            if (!separator.equals(MathTextCleaner.EQUAL)) {
                Double limit = minY;

                if (separator.contains(MathTextCleaner.GREATER_THAN)) {
                    limit = maxY;
                }

                ChartRenderer.LineStyle lineStyle = ChartRenderer.LineStyle.Dash;

                if (separator.contains(MathTextCleaner.EQUAL)) {
                    lineStyle = ChartRenderer.LineStyle.Solid;
                }

                // The limit passes through its string form into a Float for the fill level.
                plot.addSeries(currentRange, tempCoordinates, ChartRenderer.ChartType.Area, equations.get(i), areaStyle(Float.valueOf("" + limit), lineStyle));
            }
        }
    }

    /**
     * Returns a map with "workings", the list of text steps, and "answer", the slope and tangent
     * equation. The x variable is the first variable of the right side and the y variable the
     * first of the left. The slope m is read from the "answer" entry of eq.evaluate at atX, y
     * comes from the right side at atX, and the intercept is c = y - m*x, so m = 6 and y = 9 at x
     * = 3 give c = -9.
     */
    public static Map<String, Object> tangentWorkings(View v, Equation eq, Double atX, Map<String, String> options, Double minX, Double maxX, int steps, Double stepWidth) {
        Map<String, Object> result = new LinkedHashMap<>();

        Double min = minX;
        Double max = maxX;

        // && binds tighter than ||, so the window is reset when both bounds are zero or atX falls
        // outside them; atX = 25 with bounds 0 to 20 gives 15 to 35 with defaultSteps points.
        if (minX == 0 && maxX == 0 || atX < minX || atX > maxX) {
            min = atX - defaultMargin;
            max = atX + defaultMargin;

            steps = defaultSteps;
        }

        if (steps == 0 && stepWidth == 0) {
            steps = defaultSteps;
        }

        List<String> workings = new ArrayList<>();

        Double[] inputValues = Numbers.toDoubleArray(MathTextCleaner.range(min, max, steps, stepWidth));

        final PlotData newAreaPlot = new PlotData();

        final ChartRenderer plotView = new ChartRenderer(v.getContext());

        final ChartRenderer.ChartType chartType = ChartRenderer.ChartType.Line;

        String varName = eq.right.variables().get(0);

        String yVarName = eq.left.variables().get(0);

        ChartRenderer.LineStyle lineStyle = ChartRenderer.LineStyle.Solid;

        Double[] yCoordinates = eq.evaluateAt(inputValues);

        // The curve is labelled with the "title" option, which is null when options has no such
        // key.
        newAreaPlot.addSeries(inputValues, yCoordinates, chartType, options.get("title"), lineStyle(lineStyle));

        Double inputX = atX;

        Map<String, Expression2> xValues = new LinkedHashMap<>();

        xValues.put(varName, Expression2.ofDouble(inputX));

        Map<String, Double> values = new LinkedHashMap<>();

        values.put(varName, inputX);

        Map<String, Object> derivative = eq.evaluate(varName, xValues);

        Double m = Numbers.toDouble(derivative.get("answer"));

        Expression2 rightSide = eq.right.clone();

        Double y = rightSide.evaluate(values);

        Double c = y - m * inputX;

        // c is bracketed so a negative intercept still reads as "+ (-9.0)"; m and c are rounded in
        // this equation, while slopeText below keeps the unrounded m.
        Equation tangentLine = new Equation(yVarName + "=" + Numbers.round(m, decimalPlaces) + "*" + varName + " + (" + Numbers.round(c, decimalPlaces) + ")");

        // The slope line spans one tick step to either side of the contact point.
        Double[] tangentX = computeTicks(tangentLine, varName, yVarName, inputValues, yCoordinates, inputX);

        Double[] tangentY = tangentLine.evaluateAt(tangentX);

        tangentLine.getWorkings();

        newAreaPlot.addSeries(tangentX, tangentY, chartType, "Slope Line: " + tangentLine.toString(), lineStyle(lineStyle));

        Double[] xCoordinates = new Double[]{inputX};

        yCoordinates = new Double[]{y};

        ChartOptions options1 = lineStyle(lineStyle);

        options1.pointsVisible = true;
        options1.showValues = true;

        // A single-point series with its point and value shown marks where the line touches the
        // curve.
        newAreaPlot.addSeries(xCoordinates, yCoordinates, chartType, "Contact Point: (" + inputX + ", " + Numbers.round(y, decimalPlaces) + ")", options1);

        // The rise is drawn at the higher end of the slope line, the run at its lower level
        Double[] dyAxis = new Double[2];
        // For the line y = 6x - 9 over x = -2, 3, 8, y is -21, 9, 39, so the rise is drawn at x =
        // 8 from -21 to 39 and the run at y = -21 from -2 to 8.
        Double dyLineX = tangentX[0];
        Double dxLineY = tangentY[2];

        if (tangentY[0] < tangentY[2]) {
            dyLineX = tangentX[2];
        }

        if (tangentY[0] < tangentY[2]) {
            dxLineY = tangentY[0];
        }

        dyAxis[0] = dyLineX;
        dyAxis[1] = dyLineX;

        Double[] dyCoordinates = new Double[]{tangentY[0],tangentY[2]};

        Double[] dxAxis = new Double[]{tangentX[0],tangentX[2]};

        Double[] dxCoordinates = new Double[]{dxLineY,dxLineY};

        // deltaY over deltaX equals the slope up to rounding, 60 over 10 in the example above.
        Double deltaY = Numbers.round(tangentY[2] - tangentY[0], decimalPlaces);

        Double deltaX = Numbers.round(tangentX[2] - tangentX[0], decimalPlaces);

        String dyLabel = "\u0394" + yVarName + "=" + deltaY;

        String dxLabel = "\u0394" + varName + "=" + deltaX;

        newAreaPlot.addSeries(dyAxis, dyCoordinates, chartType, dyLabel, lineStyle(ChartRenderer.LineStyle.Dash));

        newAreaPlot.addSeries(dxAxis, dxCoordinates, chartType, dxLabel, lineStyle(ChartRenderer.LineStyle.Dash));

        workings.add(eq.toString());

        workings.add(HtmlFormatter.fillPlaceholder("At " + varName + " = " + atX, HtmlFormatter.blueTextFormatTwo));

        // The slope is written as a fraction, with the highlight marker between top and bottom,
        // the same separator extractDivisor places between a numerator and its divisor.
        String slope = HtmlFormatter.bracketList("Slope", "=", "\u0394" + yVarName + HtmlFormatter.highlightMarker + "\u0394" + varName, "=", deltaY.toString() + HtmlFormatter.highlightMarker + deltaX.toString());

        workings.add(HtmlFormatter.wrapMatrix(HtmlFormatter.LayoutType.EXPRESSION, slope));

        String slopeText = "Slope = " + m;

        workings.add(slopeText);

        // Template y = m x + c with c left as a variable; x and y are substituted into it below
        // and it is then solved for c.
        Equation newEquation = new Equation(yVarName + "=" + m + varName + "+ c");

        workings.add(HtmlFormatter.fillPlaceholder("Computing equation of slope ...", HtmlFormatter.blueTextFormatTwo));

        workings.add(HtmlFormatter.fillPlaceholder("Equation of a straight line is ...", HtmlFormatter.blueTextFormatTwo));

        workings.add("y = m*x + c");

        workings.add(HtmlFormatter.fillPlaceholder("Where m = slope and c is y-intercept", HtmlFormatter.blueTextFormatTwo));

        workings.add(HtmlFormatter.fillPlaceholder("So the equation of the slope is ...", HtmlFormatter.blueTextFormatTwo));

        workings.add(newEquation.toString());

        workings.add(HtmlFormatter.fillPlaceholder("At " + varName + " = " + atX + " ...", HtmlFormatter.blueTextFormatTwo));

        Equation newEq = eq.clone();

        values.put(varName,atX);

        newEq.right.substituteValues(values);

        List<String> newWorkings = newEq.getWorkingsFor(yVarName);

        workings.addAll(newWorkings);

        workings.add(HtmlFormatter.fillPlaceholder("Solving for c ...", HtmlFormatter.blueTextFormatTwo));

        // y is the curve's value at atX, so with both substituted into the template, solveFor can
        // give c.
        values.put(yVarName,y);

        newEquation.left.substituteValues(values);

        newEquation.right.substituteValues(values);

        // The chart is posted after its last series was added; the steps that follow only build
        // workings text. runOnUiThread runs the action at once when already on the UI thread and
        // queues it otherwise.
        final ChartRenderer finalNewAreaPlot = plotView;

        ((Activity)v.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View plotView = finalNewAreaPlot.createView(newAreaPlot);
                attachToGroup(plotView, (ViewGroup) v);
            }
        });

        newWorkings = newEquation.solveFor("c");

        workings.addAll(newWorkings);

        workings.add(HtmlFormatter.fillPlaceholder("So the equation of slope becomes ...", HtmlFormatter.blueTextFormatTwo));

        workings.add(tangentLine.toString());

        String answer = slopeText + ", slope equation: " + tangentLine.toString();

        result.put("workings", workings);
        result.put("answer", answer);

        return result;
    }

    /**
     * Sizes group to 300 by 250 dp and adds v to it 10 dp smaller each way, converting with the
     * system display density; at density 2 that is 600 by 500 px for the group and 580 by 480 px
     * for v. The group is then measured with no size limit and laid out at its measured size
     * straight away, rather than waiting for the next layout pass.
     */
    public static void attachToGroup(View v, ViewGroup group) {

        float scale = Resources.getSystem().getDisplayMetrics().density;

        int width = (int) (300 * scale);

        int height = (int) (250 * scale);

        ViewGroup.LayoutParams layParams1 = new LinearLayout.LayoutParams(width, height);
        group.setLayoutParams(layParams1);

        width = (int) ((300 - 10) * scale);
        height = (int) ((250 - 10) * scale);
        LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
                width, height);

        group.addView(v, layParams);

        v.setLayoutParams(layParams);

        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        group.measure(widthSpec, heightSpec);

        group.layout(0, 0, group.getMeasuredWidth(), group.getMeasuredHeight());
    }
}
