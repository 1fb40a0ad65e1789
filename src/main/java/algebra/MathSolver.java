package algebra;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.numeric.MarkupProcessor;
import app.numeric.Numbers;
import app.numeric.SolveCallback;
import algebra.AlgebraSolver.AlgebraType;
import algebra.CalcDispatcher.Mode;
import math2.BaseFunction;
import math2.BaseFunction.AngleUnit;

public class MathSolver {

	public static enum SolverType {
		NONE, MATH_OPERATION, NUMBER_BASES, ALGEBRA,
		POLYNOMIAL, INDICES_LOG_SURD, INEQUALITY, GRAPHS, MATRIX_DETERMINANT,
		CALCULUS, STATISTICS;
	}

	private static SolverType currentType = SolverType.NONE;
	private static String currentInput = "";
	private static List<String> currentSteps = new ArrayList<>();

	public static String equalsSign = "=";

	/**
	 * Checks if there is a configuration string for the angle mode for angles
	 * and computes in degrees or radians
	 *
	 * @param parsedData
	 * @return the data without the angle settings
	 */
	private static String[] stripAngleSettings(String[] parsedData) {
		List<String> result = new ArrayList<>();
		// Matched with find, so only a prefix must fit. "angle=degrees" matches as "de", and
		// anything whose value starts with 'd' means degrees, otherwise radians.
		String pattern = "^\\s?(angle)\\=([dr]\\w?)";
		for(String datum: parsedData) {
			Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(datum);
			if(m.find()) {
				// Changes the global angle unit. Because dispatch strips after configure sets the
				// mode default, an explicit setting in the data wins.
				BaseFunction.setAngleUnit(m.group(2).toLowerCase().startsWith("d") ? AngleUnit.DEGREE : AngleUnit.RADIAN);
			} else {
				result.add(datum);
			}
		}
		return Numbers.toStringArray(result);
	}

	public static void configure(String category, String type, List<String> steps) {
		MathSolver.currentType = SolverType.valueOf(category.toUpperCase());
		MathSolver.currentInput = type;
		MathSolver.currentSteps = steps;

		// Reset on every call so an earlier request's unit does not leak. Arithmetic then forces
		// degrees and calculus forces radians.
		BaseFunction.angleUnit = BaseFunction.defaultAngleUnit;

		if(currentType == SolverType.MATH_OPERATION) {
			CalcDispatcher.setMode(type);
			BaseFunction.angleUnit = AngleUnit.DEGREE;
		} else if(currentType == SolverType.NUMBER_BASES) {
			BaseConverter.setOperation(type);
		} else if(currentType == SolverType.STATISTICS) {
			StatisticsSolver.setMode(type);
		} else if(currentType == SolverType.ALGEBRA) {
			AlgebraSolver.setMode(type);
		} else if(currentType == SolverType.INEQUALITY) {
			InequalitySolver.setMode(type);
		} else if(currentType == SolverType.POLYNOMIAL) {
			PolynomialSolver.setMode(type);
		} else if(currentType == SolverType.CALCULUS) {
			CalculusSolver.setMode(type);
			BaseFunction.angleUnit = AngleUnit.RADIAN;
		} else if(currentType == SolverType.GRAPHS) {
			GraphSolver.setMode(type);
		}
		// additional steps for other solver types . . .
	}

	/**
	 * Static and replaced on every solveRequest, so createLayout uses the most recent context.
	 */
	public static Context context = null;
	public static View createLayout() {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		return layout;
	}

	/**
	 * Wraps the token following a '^' or '_' in brackets, as '({0})'
	 *
	 * @param equation
	 * @return the rewritten equation
	 */
	public static String wrapPowers(String equation) {
		// Only one run of digits and lowercase letters is wrapped, e.g. "x^2" gives "x^(2)" and
		// "x^ 2y" gives "x^(2y)" with the space dropped. "x^(2)" is left unchanged.
		return new MarkupProcessor("(?<=[\\^_])\\s*([\\da-z]+)") {
			@Override
			public String replacement() {
				return "("+group(1)+")";
			}
		}.apply(equation);
	}

	/**
	 * A more fluent API for invoking the solver. The solver is configured from
	 * the {@code spec} and then run on the {@code data}.
	 *
	 * @param spec The category, type and stages of the solving
	 * @param data The statement of the problem to solve. Format and construction of this statement depends on the type
	 * @param context
	 * @return the solution, or null when none was found
	 */
	public static SolutionResult solveRequest(RenderSpec spec, String[] data, Context context) {
		MathSolver.context = context;
		// No spec, or a category or type that no solver knows, gives null, as a failure in
		// dispatch does.
		try {
			configure(spec.category, spec.type, spec.steps);
		} catch (Exception ex) {
			return null;
		}
		return dispatch(data, spec.type);
	}

	/**
	 * The central work-horse, which actually does the work.
	 *
	 * @param stringData
	 * @param type
	 * @return the solution, or null when none was found
	 */
	public static SolutionResult dispatch(String[] stringData, String type) {
		// Any exception becomes null, so the caller cannot tell a failure from an unsupported
		// type.
		try {
			String[] parsedData = stripAngleSettings(stringData);

			if(currentType == SolverType.MATH_OPERATION) {
				return CalcDispatcher.run(type, parsedData);
			} else if(currentType == SolverType.NUMBER_BASES) {
				return BaseConverter.solve(type, parsedData);
			} else if(currentType == SolverType.STATISTICS) {
				return StatisticsSolver.run(type, parsedData);
			} else if(currentType == SolverType.ALGEBRA) {
				return AlgebraSolver.solve(type, parsedData);
			} else if(currentType == SolverType.INEQUALITY) {
				return InequalitySolver.solve(type, parsedData);
			} else if(currentType == SolverType.POLYNOMIAL) {
				return PolynomialSolver.solve(type, parsedData);
			} else if(currentType == SolverType.CALCULUS) {
				return CalculusSolver.solve(type, parsedData);
			} else if(currentType == SolverType.GRAPHS) {
				return GraphSolver.solve(type, parsedData);
			}
			// additional steps for other solver types . . .
		} catch (Exception ex) {
			return null;
		}
		return null;
	}

	/**
	 * Uses the {@code expression} to ascertain which math operation to run,
	 * then dispatches the numeric parts to that operation to find the solution.
	 * The returned result is bubbled up to the caller.
	 *
	 * @param expression
	 * @return the solution, or null when none was found
	 */
	public static SolutionResult solveExpression(String expression) {
		// \w covers digits and letters, so a bare number like "42" or a term like "x y" also
		// returns null here.
		Matcher pureText = Expression2.compilePattern("^[\\w\\s]+$").matcher(expression);
		if(pureText.find()) {
			return null;
		}

		String cleaned = MathTextCleaner.clean(wrapPowers(expression));
		// the operator is looked up in the raw expression
		String operator = Equation.findOperator(expression);

		if (operator.length() == 0) {
			try {
				int variableCount = new Expression2(cleaned, true).variables().size();
				// No variables means a plain calculation in degrees. One to three variables are
				// simplified. Four or more fall through to null.
				if(variableCount == 0) {
					BaseFunction.setAngleUnit(AngleUnit.DEGREE); 
					return CalcDispatcher.run(Mode.CALCULATOR.toString(), new String[]{cleaned}); // plain numerical calculation
				} else if(variableCount < 4) {
					return AlgebraSolver.solve(AlgebraType.SIMPLIFY.toString(), new String[]{cleaned}); // algebra tool with 'variablesCount' variables
				}
			} catch (Exception ex) {return null;}
		} else  {
			String equations[];
			try {
				// ';' separates equations. A single one is routed by degree (1 linear, 2
				// quadratic, else null); several are solved as a simultaneous system.
				equations = cleaned.split(";");
				if(equations.length == 1) {
					Equation assessEquation = new Equation(equations[0]);
					int degree = assessEquation.maxDegree();
					if(degree == 0) return null;
					else if(degree == 1) return AlgebraSolver.solve(AlgebraType.LINEAR.toString(), new String[]{equations[0]});
					else if(degree == 2) return AlgebraSolver.solve(AlgebraType.QUADRATIC.toString(), new String[]{equations[0]});
					else return null;
				} else {
					return AlgebraSolver.solve(AlgebraType.SIMULTANEOUS.toString(), equations);
				}
			} catch (Exception ex) {return null;}
		}
		return null;
	}

	public static class SolveTask extends AsyncTask<String, Void, SolutionResult> {
		Context context;
		SolveCallback callback;
		public SolveTask(Context context, SolveCallback callback) {
			this.context = context;
			this.callback = callback;
		}

		@Override
		protected  SolutionResult doInBackground(String... qna) {
			// qna[0] is the spec string and qna[1] the problem. Splitting on runs of ';' avoids
			// empty entries from ";;".
			String specStr = qna[0];
			String problem = MathSolver.wrapPowers(qna[1]);
			String[] data = problem.split(";+");

			RenderSpec spec = RenderSpec.parse(specStr);

			return MathSolver.solveRequest(spec, data, context);
		}

		@Override
		protected void onPostExecute(SolutionResult answer) {
			// Runs on the UI thread. answer is null whenever solving failed or the type was
			// unsupported.
			callback.onResult(answer);
		}

	}
}
