package math2;

import java.util.List;

import algebra.Expression;
import algebra.Expression2;
import algebra.ExpressionText;

public class AcosFunction
	extends BaseFunction
{
	public AcosFunction(Expression2 expr2)
	{
		super(expr2, Expression2.cosaOpen);
	}

	@Override
	public double compute()
	{
		double value = operand.constantValue();
		double result = Math.acos(value);
		// Math.acos returns radians in [0, pi], which becomes [0, 180] in degree mode. Inputs
		// outside [-1, 1] give NaN.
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
		
		Expression2 exprSub = new Expression2("1").addNegatedExpr(operand.clone().powerOf(2.0));
		var root = new SqrtFunction(exprSub);
		Expression2 exprFinal = Expression2.fromString(root.toString()).inverse().negateTerms();
		// An operand equal to the variable adds the result text directly to steps. A
		// compound operand merges it into its expansion steps.
		if(exprOrig.toString().equals(sVar))
		{
			exprOrig.expandStrings(sVar);
			steps.add(exprFinal.toString());
		}
		else
		{
			List<String> operandSteps = exprOrig.expandStrings(sVar);
			steps.addAll(ExpressionText.combineWithString(operandSteps, exprFinal.toString(), Expression.class, true, false));
		}
		Expression2 exprWrapped;
		// An operand whose derivative is 1 needs no factor in front, so exprFinal is returned as built.
		if(exprOrig.isOne())
			exprWrapped = exprFinal;
		else
		{
			exprWrapped = new Expression2(exprOrig.wrappedString() + "*" + exprFinal.toBracketedString());
		}
		return exprWrapped;
	}

	@Override
	public AcosFunction clone()
	{
		return new AcosFunction(this.operand.clone());
	}
}
