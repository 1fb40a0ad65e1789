package math2;

import java.util.List;

import algebra.Expression;
import algebra.Expression2;
import algebra.ExpressionText;

public class TanFunction extends BaseFunction
{
	public TanFunction(Expression2 expr2)
	{
		super(expr2, Expression2.tanOpen);
	}

	@Override
	public double compute()
	{
		double value = operand.constantValue();
		// Degree mode converts to radians, so 45 gives about 1. Near 90 the result is a very large
		// number rather than infinite, because pi/2 is not exact in a double.
		if(angleUnit == AngleUnit.DEGREE)
			value = value * Math.PI / 180.0;
		return Math.tan(value);
	}

	@Override
	public Expression2 differentiate(String sVar, List<String> steps)
	{
		if(!operand.containsVariable(sVar))
			return Expression2.fromString("0");
		Expression2 exprOrig = operand.clone();
		Expression2 exprInner = exprOrig.clone();
		Expression2 exprFin = Expression2.fromString(new CosFunction(exprInner).toString()).powerOf(2.0).inverse();
		// An operand equal to the variable adds exprFin's text directly to steps. A compound
		// operand merges it into its expansion steps.
		if(exprOrig.toString().equals(sVar))
		{
			exprOrig.expandStrings(sVar);
			steps.add(exprFin.toString());
		}
		else
		{
			List<String> operandSteps = exprOrig.expandStrings(sVar);
			steps.addAll(ExpressionText.combineWithString(operandSteps, exprFin.toString(), Expression.class, true, false));
		}
		Expression2 exprWrapped;
		// An operand whose derivative is 1 needs no factor in front, so only exprFin's text is kept.
		if(exprOrig.isOne())
			exprWrapped = new Expression2(exprFin.toString());
		else
		{
			exprWrapped = new Expression2(exprOrig.wrappedString() + "*" + exprFin.toString());
		}
		return exprWrapped;
	}

	@Override
	public TanFunction clone()
	{
		return new TanFunction(this.operand.clone());
	}
}
