package algebra;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Mode and arguments are static, so the last call's values are seen by every later caller.
 */
public class CalculusSolver {
	public static enum CalculusMode {NONE, DIFFERENTIATION, MIN_MAX_VALUE, INTEGRATION}
	public static Map<CalculusMode, String[]> argsByMode = new LinkedHashMap<>();
	public static CalculusSolver.CalculusMode currentMode = CalculusMode.NONE; // last mode
	
	public static void setMode(String mode) {
		// Matching is case-insensitive. An unknown name throws IllegalArgumentException.
		CalculusSolver.currentMode = CalculusMode.valueOf(mode.toUpperCase());
	}
	
	/**
	 * Differentiates the expression in {@code args[0]} with respect to {@code args[1]}.
	 * Any further entries are constants in the form {@code name=value}.
	 * 
	 * @param args the expression, the variable and optional constants
	 * @return the workings and the answer of the differentiation
	 */
	
	private static SolutionResult solveDifferentiation(String[] args) {
		int ii = 2, N = args.length;
		String expression = args[0];
		String term = args[1];
		Map<String, Expression2> constants = new LinkedHashMap<>();
		if(N > 2) {
			for(; ii < N; ii++) {
				// Trimmed before splitting, e.g. "a=-1" gives name "a" and value "-1". An entry
				// without '=' throws ArrayIndexOutOfBoundsException.
				String[] constantparts = args[ii].trim().split(MathSolver.equalsSign);
				constants.put(constantparts[0], new Expression2(constantparts[1],true));
			}
		}
		Equation fx = new Equation(expression);
		@SuppressWarnings("unchecked")
		Map<String, Object> result = fx.evaluate(term, constants);
		List<String> workings = (List<String>)result.get("workings");
		String answer = (String) result.get("answer");
		return new SolutionResult(workings, answer, true);
	}

	public static SolutionResult solveParsed(String expression) {
		Equation fx = new Equation(expression);
		ParseResult result = fx.findTurningPoints();
		List<String> workings = result.workings;
		String answer = result.answer;
		return new SolutionResult(workings, answer, true);
	}

	/**
	 * Solves the calculus question as per the {@code mode} and the {@code arg[]}
	 * passed in
	 * 
	 * @param mode
	 * @param arg
	 * @return the solution, or null for an unsupported mode
	 */
	public static SolutionResult solve(String mode, String[] arg) {
		setMode(mode);
		// The raw array, empty entries included, is what gets recorded.
		argsByMode.put(currentMode, arg);
		arg = MathTextCleaner.cleanAll(arg);
		int N = arg.length;
		// NONE and INTEGRATION fall through to null.
		if(currentMode == CalculusMode.DIFFERENTIATION) { // first equation is in the form eqn, xvar, a=-1, etc . . .
			return solveDifferentiation(arg);
		} else if (currentMode == CalculusMode.MIN_MAX_VALUE) { // solving the minimum/maximum values of the equation
			return solveParsed(arg[0]);
		}
		return null;
	}
}
