package math2;

import java.util.List;

import algebra.Expression;
import algebra.Expression2;
import algebra.ExpressionText;

public class SinFunction extends BaseFunction
{
	public SinFunction(Expression2 expr2)
	{
		super(expr2, Expression2.sinOpen);
	}

	@Override
	public double compute()
	{
		double value = operand.constantValue();
		// Degree mode converts to radians before Math.sin, so 30 becomes pi/6 and the result is
		// 0.5.
		if(angleUnit == AngleUnit.DEGREE)
			value = value * Math.PI / 180.0;
		return Math.sin(value);
	}

	@Override
	public Expression2 differentiate(String sVar, List<String> steps)
	{
		if(!operand.containsVariable(sVar))
			return Expression2.fromString("0");
		Expression2 exprOrig = operand.clone();
		// The cos factor gets its own clone, kept apart from exprOrig.
		Expression2 exprInner = exprOrig.clone();
		var cos = new CosFunction(exprInner);
		// An operand equal to the variable adds the cos text directly to steps. A compound
		// operand merges it into its expansion steps.
		if(exprOrig.toString().equals(sVar))
		{
			exprOrig.expandStrings(sVar);
			steps.add(cos.toString());
		}
		else
		{
			List<String> operandSteps = exprOrig.expandStrings(sVar);
			steps.addAll(ExpressionText.combineWithString(operandSteps, cos.toString(), Expression.class, true, false));
		}
		Expression2 exprWrapped;
		// An operand whose derivative is 1 skips the factor in front.
		if(exprOrig.isOne())
			exprWrapped = new Expression2(cos.toString());
		else
		{
			exprWrapped = new Expression2(exprOrig.wrappedString() + "*" + cos.toString());
		}
		return exprWrapped;
	}

	@Override
	protected SinFunction clone()
	{
		return new SinFunction(this.operand.clone());
	}
}
