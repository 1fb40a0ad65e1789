/*
 * Logarithm of an operand to the base held in auxiliary; without a base the base is e. setBase
 * decides whether the base counts as e, which controls usesDefaultBase and so whether the base is
 * printed. compute divides common logarithms, so the base is any positive constant.
 */
package math2;

import java.util.List;

import algebra.Expression;
import algebra.Expression2;
import algebra.ExpressionText;
import app.numeric.Numbers;

public class LogFunction
	extends BaseFunction
{
	public LogFunction(Expression2 expr2)
	{
		super(expr2, Expression2.logOpen);
		setBase(null);
	}
	public LogFunction(Expression2 expr2, Expression2 base2)
	{
		super(expr2, Expression2.logOpen);
		setBase(base2);
	}

	private void setBase(Expression2 base2)
	{
		// A null base means the default e. auxiliary becomes a copy of eConstant, since evaluate
		// and round change it in place, and usesDefaultBase ends up true.
		if(base2 == null)
			auxiliary = eConstant.clone();
		else
		{
			// The given base is stored without copying, unlike the default-e branch.
			auxiliary = base2;
			// any base other than e is written out as a subscript
			if(!base2.isConstant() || Numbers.round(auxiliary.constantValue(), 7).doubleValue() != Numbers.round(Math.exp(1.0), 7))
			{
				usesDefaultBase = false;
				return;
			}
		}
		usesDefaultBase = true;
	}

	@Override
	public double compute()
	{
		// Change of base: operand 8, base 2 gives 0.90309 / 0.30103 = 3.
		return Math.log10(operand.constantValue()) / Math.log10(auxiliary.constantValue());
	}

	@Override
	public Expression2 differentiate(String sVar, List<String> steps)
	{
		if(!operand.containsVariable(sVar))
			return Expression2.fromString("0");
		Expression2 exprVar = operand.clone();
		Expression2 exprFin;
		List<String> fullList = exprVar.expandStrings(sVar);
		if(!usesDefaultBase)
		{
			// Built with the one-argument constructor, so this log has base e and stands for the
			// natural log of this function's base.
			var logOfBase = new LogFunction(auxiliary.clone());
			var exprFin2 = Expression2.fromString(logOfBase.toString());
			ExpressionText.combineWithString(fullList, "/(" + operand.toString() + "*" + exprFin2.toString() + ")", Expression.class, false, false);
			exprFin = operand.clone().multiply(exprFin2);
		}
		else
		{
			ExpressionText.combineWithString(fullList, "/(" + operand.toString() + ")", Expression.class, false, false);
			exprFin = operand.clone();
		}
		return exprVar.multiplyBy(exprFin);
	}

	@Override
	public LogFunction clone()
	{
		// The base is copied, and setBase reruns the e test, so the clone gets the same
		// usesDefaultBase.
		return new LogFunction(this.operand.clone(), this.auxiliary.clone());
	}

	/**
	 * Shared by all instances; setBase clones it so in-place changes to one auxiliary do not reach
	 * it.
	 */
	public static Expression2 eConstant = Expression2.ofDouble(Math.exp(1.0));
}
