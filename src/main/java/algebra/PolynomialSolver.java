/*
 * Sets the shared mode and cleans the entries, then always builds an Expression2 from the first
 * entry before branching, so bad input fails even for NONE. Division and the remainder theorem
 * parse the second entry as a second Expression2.
 */
package algebra;

/**
 * Routes a polynomial request: factorising to Expression2.solveSteps (the HCF, then Factoriser),
 * long division and the remainder theorem to Factoriser. The mode is static, as in
 * CalculusSolver.
 */
public class PolynomialSolver {
	public static enum PolynomialType {NONE, FACTORIZE, DIVIDE, REMAINDER_THEOREM}
	public static PolynomialType currentMode = PolynomialType.NONE;

	public static void setMode(String mode) {
		// Matching is case-insensitive. An unknown name throws IllegalArgumentException.
		currentMode = PolynomialType.valueOf(mode.toUpperCase());
	}

	/**
	 * Factorises {@code arg[0]}, or divides it by {@code arg[1]}; the remainder theorem names the
	 * polynomial f of its first variable.
	 *
	 * @return the solution, or null for NONE
	 */
	public static SolutionResult solve(String mode, String[] arg) {
		setMode(mode);
		arg = MathTextCleaner.cleanAll(arg);
		Expression2 polynomial = new Expression2(arg[0], true);
		if (currentMode == PolynomialType.FACTORIZE) {
			return AlgebraSolver.fromMap(polynomial.solveSteps());
		} else if (currentMode == PolynomialType.DIVIDE) {
			return AlgebraSolver.fromMap(Factoriser.divide(polynomial, new Expression2(arg[1], true)));
		} else if (currentMode == PolynomialType.REMAINDER_THEOREM) {
			// variables().get(0) picks the variable of f, and "f" is the name shown in the
			// workings.
			return AlgebraSolver.fromMap(Factoriser.remainderTheorem(polynomial, new Expression2(arg[1], true),
					polynomial.variables().get(0), "f"));
		}
		return null;
	}
}
