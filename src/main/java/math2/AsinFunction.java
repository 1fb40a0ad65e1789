package math2;

import java.util.List;

import algebra.Expression;
import algebra.Expression2;
import algebra.ExpressionText;

public class AsinFunction extends BaseFunction
{
	public AsinFunction(Expression2 expr2)
	{
		super(expr2, Expression2.sinaOpen);
	}

	@Override
	public double compute()
	{
		double value = operand.constantValue();
		double result = Math.asin(value);
		// Math.asin returns [-pi/2, pi/2], which becomes [-90, 90] in degree mode. |value| > 1
		// gives NaN.
		if(angleUnit == AngleUnit.DEGREE)
			result = result * 180.0 / Math.PI;
		return result;
	}

	@Override
	public Expression2 differentiate(String sVar, List<String> steps)
	{
		if(!operand.containsVariable(sVar))
			return Expression2.fromString("0");
		Expression2 exprVar = operand.clone();

		Expression2 exprSub = new Expression2("1").addNegatedExpr(operand.clone().powerOf(2.0));
		var root = new SqrtFunction(exprSub);
		Expression2 exprFin = Expression2.fromString(root.toString()).inverse();
		// An operand equal to the variable adds exprFin's text directly to steps. A compound
		// operand merges it into the operand's expansion steps.
		if(exprVar.toString().equals(sVar))
		{
			exprVar.expandStrings(sVar);
			steps.add(exprFin.toString());
		}
		else
		{
			List<String> operandSteps = exprVar.expandStrings(sVar);
			steps.addAll(ExpressionText.combineWithString(operandSteps, exprFin.toString(), Expression.class, true, false));
		}
		Expression2 exprWrapped;
		// An operand whose derivative is 1 needs no factor in front, so exprFin is returned as built.
		if(exprVar.isOne())
			exprWrapped = exprFin;
		else
		{
			exprWrapped = new Expression2(exprVar.wrappedString() + "*" + exprFin.toString());
		}
		return exprWrapped;
	}
}
