package math2;

import java.util.List;

import algebra.Expression;
import algebra.Expression2;
import algebra.ExpressionText;

public class AtanFunction extends BaseFunction
{
	public AtanFunction(Expression2 expr2)
	{
		super(expr2, Expression2.tanaOpen);
	}

	@Override
	public double compute()
	{
		// Math.atan returns (-pi/2, pi/2) for any finite input, so degree mode yields values
		// inside (-90, 90).
		double result = Math.atan(operand.constantValue());
		if(angleUnit == AngleUnit.DEGREE)
			result = result * 180.0 / Math.PI;
		return result;
	}

	@Override
	public Expression2 differentiate(String sVar, List<String> steps)
	{
		if(!operand.containsVariable(sVar))
			return Expression2.fromString("0");
		Expression2 exprOrig = operand.clone();
		Expression2 exprFin = new Expression2("1").add(operand.clone().powerOf(2.0)).inverse();
		// An operand equal to the variable adds exprFin's text directly to steps. A compound
		// operand merges it into the operand's expansion steps.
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
		// An operand whose derivative is 1 needs no factor in front, so exprFin is returned as built.
		if(exprOrig.isOne())
			exprWrapped = exprFin;
		else
		{
			exprWrapped = new Expression2(exprOrig.wrappedString() + "*" + exprFin.toString());
		}
		return exprWrapped;
	}

	@Override
	public AtanFunction clone()
	{
		return new AtanFunction(this.operand.clone());
	}
}
