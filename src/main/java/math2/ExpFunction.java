package math2;

import java.util.List;

import algebra.Expression;
import algebra.Expression2;
import algebra.ExpressionText;

public class ExpFunction
	extends BaseFunction
{
	public ExpFunction(Expression2 expr2)
	{
		super(expr2, Expression2.expOpen);
	}

	@Override
	public double compute()
	{
		return Math.exp(operand.constantValue());
	}

	@Override
	public Expression2 differentiate(String sVar, List<String> steps)
	{
		if(!operand.containsVariable(sVar))
			return Expression2.fromString("0");
		Expression2 exprVar = operand.clone();
		// An operand equal to the variable adds the result straight to steps. Otherwise the
		// result is merged with the operand's expansion.
		if(exprVar.toString().equals(sVar))
		{
			exprVar.expandStrings(sVar);
			// The result text here is this function's own text, unchanged.
			steps.add(this.toString());
		}
		else
		{
			List<String> operandSteps = exprVar.expandStrings(sVar);
			steps.addAll(ExpressionText.combineWithString(operandSteps, this.toString(), Expression.class, true, false));
		}
		Expression2 exprWrapped;
		// An operand whose derivative is 1 adds no factor in front.
		if(exprVar.isOne())
			exprWrapped = new Expression2(this.toString());
		else
		{
			exprWrapped = new Expression2(exprVar.wrappedString() + "*" + this.toString());
		}
		return exprWrapped;
	}

	@Override
	public ExpFunction clone()
	{
		return new ExpFunction(this.operand.clone());
	}
}
