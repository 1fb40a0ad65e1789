/*
 * Represents one function applied to an operand expression, with an optional auxiliary expression
 * (LogFunction keeps its base there) and a prefix string that opens the printed form. Subclasses
 * supply compute(), which reads constant values, so evaluate first substitutes variables into the
 * operand and auxiliary in place, then rounds compute's result. Most other methods pass the call
 * to the operand and then to the auxiliary when it is not null. The static angleUnit is shared by
 * every instance, so setAngleUnit changes how all trigonometric subclasses convert angles.
 */
package math2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import algebra.Expression;
import algebra.Expression2;
import algebra.ExpressionText;
import algebra.HtmlFormatter;
import algebra.MathTextCleaner;
import app.numeric.Numbers;

public abstract class BaseFunction
{
	/**
	 * The || short-circuits, so when the operand reports a change the auxiliary is not simplified
	 * in the same call.
	 */
	public boolean simplifyPowers()
	{
		boolean result = operand.simplifyPowers();
		if(auxiliary != null)
			result = result || auxiliary.simplifyPowers();
		return result;
	}
	public void removeZeroTerms()
	{
		operand.removeZeroTerms();
		if(auxiliary != null)
			auxiliary.removeZeroTerms();
	}

	/**
	 * The operand is stored as given, so in-place changes made later by evaluate, round or
	 * substitute act on the caller's expression.
	 */
	public BaseFunction(Expression2 expr2, String sOpening)
	{
		operand = expr2;
		prefix = sOpening;
	}

	public abstract double compute();
	/**
	 * The operand and auxiliary are evaluated in place before compute() reads their constant
	 * values. The result is rounded to MathTextCleaner.PRECISION digits.
	 */
	public double evaluate(Map<String,Double> mapVars)
	{
		operand.evaluate(mapVars);
		if(auxiliary != null)
			auxiliary.evaluate(mapVars);
		return Numbers.round(compute(), MathTextCleaner.PRECISION);
	}

	/**
	 * The angle unit and usesDefaultBase play no part in the match.
	 */
	public boolean isEqualTo(BaseFunction obj2)
	{
		return (prefix.equals(obj2.prefix)
			&& operand.equals(obj2.operand)
			&& Expression2.equalsNullSafe(auxiliary, obj2.auxiliary));
	}
	
	/**
	 * Any BaseFunction subclass passes the type check; different subclasses are told apart by
	 * their prefix in isEqualTo.
	 */
	@Override
	public boolean equals(Object obj2)
	{
		if(obj2 == null)
			return false;
		if(!(BaseFunction.class.isAssignableFrom(obj2.getClass())))
			return false;
		return isEqualTo((BaseFunction)obj2);
	}

	@Override
	public int hashCode()
	{
		// Functions that equals calls equal share their prefix.
		return prefix.hashCode();
	}

	public List<String> format(ExpressionText.Renderer evaluator)
	{
		return formatWith(evaluator, null);
	}

	/**
	 * Each line the renderer returns for the operand becomes prefix + line + ")". When a
	 * non-default auxiliary exists, each of its rendered lines is filled into the subscript format
	 * and joined to the buffer by concatPairs. A null renderer falls back to
	 * ExpressionText.describe.
	 */
	public List<String> formatWith(ExpressionText.Renderer evaluator, Object ctx2)
	{
		List<String> buffer = new ArrayList<>();
		List<String> subscripts = new ArrayList<>();
		if(evaluator == null)
		{
			evaluator = new ExpressionText.Renderer()
			{
				@Override
				public List<String> render(Object input, Object context)
				{
					return ExpressionText.describe(input, context);
				}
			};
		}
		
		for(String sExpr2 : evaluator.render(operand, ctx2))
		{
			buffer.add(prefix + sExpr2 + ")");
		}
		
		// As in toString, the default base e stays implicit.
		if(auxiliary != null && !usesDefaultBase)
		{
			for(String subl2 : evaluator.render(auxiliary, ctx2))
			{
				subl2 = HtmlFormatter.fillPlaceholder(subl2, HtmlFormatter.subscriptFormat);
				subscripts.add(subl2);
			}
			buffer = ExpressionText.concatPairs(buffer, subscripts);
		}
		return buffer;
	}

	/**
	 * Returns null for any subclass that does not override it.
	 */
	public Expression2 differentiate(String sVar, List<String> steps)
	{
		return null;
	}

	@Override
	public String toString()
	{
		String result = prefix + operand.toString() + MathTextCleaner.suffix;
		// Only a constant auxiliary that is not the default base is printed as a subscript.
		// Base e stays implicit.
		if(auxiliary != null
			&& auxiliary.isConstant()
			&& !usesDefaultBase)
		{
			result += HtmlFormatter.fillPlaceholder(auxiliary.toString(), HtmlFormatter.subscriptFormat);
		}
		return result;
	}

	/**
	 * Null here means no simpler form; the root subclasses return null in the same way when none
	 * of their rules apply.
	 */
	public Expression simplify()
	{
		return null;
	}

	public boolean containsVariable(String sVar)
	{
		return operand.containsVariable(sVar);
	}

	/**
	 * Passing the list through a HashSet drops names found in both operand and auxiliary, so the
	 * order of the result is not fixed.
	 */
	public List<String> getVariables()
	{
		List<String> symbols2 = new ArrayList<>();
		symbols2.addAll(operand.variables());
		if(auxiliary != null)
			symbols2.addAll(auxiliary.variables());
		symbols2 = new ArrayList<>(new HashSet<>(symbols2));
		return symbols2;
	}

	public void assignVariables(Map<String, Double> knowns2)
	{
		operand.substituteValues(knowns2);
		if(auxiliary != null)
			auxiliary.substituteValues(knowns2);
	}

	public static void setAngleUnit(AngleUnit unit)
	{
		angleUnit = unit;
		defaultAngleUnit = unit;
	}

	public enum AngleUnit
	{
		DEGREE,
		RADIAN
	}
	public void round(int decimals)
	{
		if(operand != null)
			operand.round(decimals);
		if(auxiliary != null)
			auxiliary.round(decimals);
	}

	/**
	 * A null map leaves the function unchanged.
	 */
	public void substitute(Map<String,Expression2> mapSubst2, String sVar)
	{
		if(mapSubst2 == null)
			return;
		operand.replaceSymbols(mapSubst2, sVar);
		if(auxiliary != null)
			auxiliary.replaceSymbols(mapSubst2, sVar);
	}

	public Expression2 operand;
	/**
	 * LogFunction stores its base here; the methods of this class check it for null before use.
	 */
	public Expression2 auxiliary = null;
	protected String prefix;
	/**
	 * When true, toString and formatWith leave the auxiliary out of the printed text.
	 */
	public boolean usesDefaultBase = true;

	public static AngleUnit angleUnit = AngleUnit.RADIAN;
	public static AngleUnit defaultAngleUnit = AngleUnit.RADIAN;
	public static Expression.TermType[] functionTypes = new Expression.TermType[]
	{
		Expression.TermType.SIN,
		Expression.TermType.COS,
		Expression.TermType.TAN,
		Expression.TermType.SINA,
		Expression.TermType.COSA,
		Expression.TermType.TANA,
		Expression.TermType.EXP,
		Expression.TermType.LOG,
		Expression.TermType.SQR,
		Expression.TermType.SQR3
	};
	/**
	 * AngleUnit has no toString override, so this is "DEGREE,RADIAN".
	 */
	public static String unitNames = AngleUnit.DEGREE.toString() + "," + AngleUnit.RADIAN;
}
