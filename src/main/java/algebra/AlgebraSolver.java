/*
 * Sets the shared mode, cleans the entries and hands them to Expression2 or EquationSolver.
 * fromMap also converts the result maps for the graph, inequality and polynomial solvers.
 */
package algebra;

import java.util.List;
import java.util.Map;

/**
 * Routes an algebra request to Expression2 and EquationSolver. The mode is static, as in
 * CalculusSolver, so the last call's mode is seen by every later caller.
 */
public class AlgebraSolver {
	public static enum AlgebraType {NONE, SIMPLIFY, LINEAR, QUADRATIC, SIMULTANEOUS}
	public static AlgebraType currentMode = AlgebraType.NONE;

	public static void setMode(String mode) {
		// Matching is case-insensitive. An unknown name throws IllegalArgumentException.
		currentMode = AlgebraType.valueOf(mode.toUpperCase());
	}

	/** The "workings" and "answer" of a solver's result map. */
	@SuppressWarnings("unchecked")
	static SolutionResult fromMap(Map<String, Object> result) {
		// A missing "answer" becomes the text "null"; the result is always marked true.
		return new SolutionResult((List<String>) result.get("workings"), String.valueOf(result.get("answer")), true);
	}

	/**
	 * Simplifies the expression in {@code arg[0]}, solves the linear or quadratic equation in it,
	 * or solves the equations in {@code arg} simultaneously.
	 *
	 * @return the solution, or null for NONE
	 */
	public static SolutionResult solve(String mode, String[] arg) {
		// The mode is set first, so an unknown name throws before any parsing.
		setMode(mode);
		// Empty entries are dropped, so arg[0] is the first non-empty entry; input with only empty
		// entries throws ArrayIndexOutOfBoundsException here.
		arg = MathTextCleaner.cleanAll(arg);
		if (currentMode == AlgebraType.SIMPLIFY) {
			Expression2 expression = new Expression2(arg[0], true);
			List<String> workings = expression.resultStrings();
			return new SolutionResult(workings, expression.toString(), true);
		} else if (currentMode == AlgebraType.LINEAR) {
			return fromMap(EquationSolver.splitAndSolve(arg[0]));
		} else if (currentMode == AlgebraType.QUADRATIC) {
			return fromMap(EquationSolver.solveQuadratic(arg[0]));
		} else if (currentMode == AlgebraType.SIMULTANEOUS) {
			// Every cleaned entry is one equation of the system.
			return fromMap(EquationSolver.solveSystem(arg));
		}
		return null;
	}
}
