package math2;

import java.util.List;

import algebra.Expression;
import algebra.Expression2;
import algebra.ExpressionText;

public class AbsFunction
	extends BaseFunction
{
	public AbsFunction(Expression2 expr2)
	{
		super(expr2, Expression2.absOpen);
	}

	@Override
	public double compute()
	{
		return Math.abs(operand.constantValue());
	}

	@Override
	public Expression2 differentiate(String sVar, List<String> steps)
	{
		// A variable-free operand returns the constant "0" at once, and nothing is added to
		// steps.
		if(!operand.containsVariable(sVar))
			return Expression2.fromString("0");
		Expression2 exprVar = operand.clone();
		Expression2 exprAbs2 = operand.clone();
		Expression2 exprThis2 = Expression2.fromString(clone().toString());
		exprAbs2 = exprAbs2.multiplyBy(exprThis2);
		// When the operand is exactly the variable, the result text goes straight onto
		// steps. Otherwise it is merged into the operand's own expansion steps.
		if(exprVar.toString().equals(sVar))
		{
			exprVar.expandStrings(sVar);
			steps.add(exprAbs2.toString());
		}
		else
		{
			List<String> operandSteps = exprVar.expandStrings(sVar);
			steps.addAll(ExpressionText.combineWithString(operandSteps, exprAbs2.toBracketedString(), Expression.class, true, false));
		}
		Expression2 exprWrapped;
		// An operand whose derivative is 1 needs no factor in front. Anything else is wrapped and
		// multiplied in.
		if(exprVar.isOne())
			exprWrapped = new Expression2(exprAbs2.toString());
		else
		{
			exprWrapped = new Expression2(exprVar.wrappedString() + "*" + exprAbs2.toBracketedString());
		}
		return exprWrapped;
	}

	@Override
	protected AbsFunction clone()
	{
		return new AbsFunction(this.operand.clone());
	}
}
