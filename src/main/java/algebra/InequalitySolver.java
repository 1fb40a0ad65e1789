/*
 * Sets the shared mode, cleans the entries and turns the solver's map into a SolutionResult
 * through AlgebraSolver.fromMap.
 */
package algebra;

/**
 * Routes an inequality to EquationSolver: linear and chained ones (a &lt; b &lt; c) to
 * solveChained, quadratic ones to solveWithFallback. The mode is static, as in CalculusSolver.
 */
public class InequalitySolver {
	public static enum InequalityType {NONE, LINEAR, CHAINED, QUADRATIC}
	public static InequalityType currentMode = InequalityType.NONE;

	public static void setMode(String mode) {
		// Matching is case-insensitive. An unknown name throws IllegalArgumentException.
		currentMode = InequalityType.valueOf(mode.toUpperCase());
	}

	/** @return the solution of the inequality in {@code arg[0]}, or null for NONE */
	public static SolutionResult solve(String mode, String[] arg) {
		setMode(mode);
		arg = MathTextCleaner.cleanAll(arg);
		// LINEAR and CHAINED both use solveChained, and only the first non-empty entry is read.
		if (currentMode == InequalityType.LINEAR || currentMode == InequalityType.CHAINED) {
			return AlgebraSolver.fromMap(EquationSolver.solveChained(arg[0]));
		} else if (currentMode == InequalityType.QUADRATIC) {
			return AlgebraSolver.fromMap(EquationSolver.solveWithFallback(arg[0]));
		}
		return null;
	}
}
