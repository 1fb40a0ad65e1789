/*
 * Sets the shared mode, cleans the entries and builds a new layout, then either draws a tangent or
 * plots the equations over their ranges. The layout is attached to the result so the caller can
 * show the drawing.
 */
package algebra;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.numeric.Numbers;

/**
 * Routes a graph request to TangentPlotter, which draws into a layout from
 * MathSolver.createLayout. The mode is static, as in CalculusSolver.
 */
public class GraphSolver {
	public static enum GraphMode {NONE, EQUATIONS, INEQUALITY, TANGENT}
	public static GraphMode currentMode = GraphMode.NONE;

	/**
	 * "from -2 to 3.5" captures -2 and 3.5 anywhere in an entry.
	 */
	private static final Pattern range = Pattern.compile("from\\s*(-?[\\d.]+)\\s*to\\s*(-?[\\d.]+)");

	public static void setMode(String mode) {
		// Matching is case-insensitive. An unknown name throws IllegalArgumentException.
		currentMode = GraphMode.valueOf(mode.toUpperCase());
	}

	/**
	 * Equations and inequalities come as "y=f(x)", "from a to b", ...: each range belongs to the
	 * equation before it. A tangent comes as the curve and the x of its point.
	 *
	 * @return the solution with its graph, or null for NONE
	 */
	public static SolutionResult solve(String mode, String[] arg) {
		setMode(mode);
		arg = MathTextCleaner.cleanAll(arg);
		ViewGroup container = (ViewGroup) MathSolver.createLayout();
		SolutionResult result;
		if (currentMode == GraphMode.TANGENT) {
			result = AlgebraSolver.fromMap(TangentPlotter.tangentWorkings(container, new Equation(arg[0]),
					Numbers.toDouble(arg[1]), Collections.singletonMap("title", arg[0]), 0.0, 0.0, 0, 0.0));
		} else if (currentMode != GraphMode.NONE) {
			List<Equation> equations = new ArrayList<>();
			List<Double[]> ranges = new ArrayList<>();
			// With no range entry, min and max stay at these extremes when they reach
			// plotFunctions.
			double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
			for (String item : arg) {
				Matcher m = range.matcher(item);
				if (m.find()) {
					double from = Double.parseDouble(m.group(1)), to = Double.parseDouble(m.group(2));
					// Each range has defaultSteps equal parts; the step width 0 is then unused.
					ranges.add(Numbers.toDoubleArray(MathTextCleaner.range(from, to, TangentPlotter.defaultSteps, 0)));
					min = Math.min(min, from);
					// The overall span takes the smallest "from" and the largest "to" over all
					// ranges.
					max = Math.max(max, to);
				} else {
					// Any entry without a range becomes an equation.
					equations.add(new Equation(item));
				}
			}
			List<String> workings = TangentPlotter.plotFunctions(container, equations.toArray(new Equation[0]), ranges,
					TangentPlotter.defaultSteps, min, max, "x", new HashMap<String, String>());
			result = new SolutionResult(workings, Numbers.join(equations, "; "), true);
		} else {
			// NONE returns before any container is attached.
			return null;
		}
		result.container = container;
		return result;
	}
}
