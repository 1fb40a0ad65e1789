/*
 * Cosine of an operand expression. compute converts degrees to radians when angleUnit is DEGREE.
 * differentiate builds its result from a sine of a copy of the operand, with the operand copy
 * negated, and records the text on steps.
 */
package math2;

import java.util.List;

import algebra.Expression;
import algebra.Expression2;
import algebra.ExpressionText;

public class CosFunction extends BaseFunction
{
	public CosFunction(Expression2 expr2)
	{
		super(expr2, Expression2.cosOpen);
	}

	@Override
	public double compute()
	{
		double value = operand.constantValue();
		if(angleUnit == AngleUnit.DEGREE)
			value = value * Math.PI / 180.0;
		return Math.cos(value);
	}

	@Override
	public Expression2 differentiate(String sVar, List<String> steps)
	{
		if(!operand.containsVariable(sVar))
			return Expression2.fromString("0");
		Expression2 exprOrig = operand.clone();
		Expression2 exprInner = exprOrig.clone();
		// The sine gets its own copy, so whatever negateTerms does to exprOrig leaves the sine's
		// operand as it was.
		var sin = new SinFunction(exprInner);
		// The equality test below runs on the negated copy, and that negated copy is the factor
		// placed before the sine in the product.
		exprOrig = exprOrig.negateTerms();
		if(exprOrig.toString().equals(sVar))
		{
			exprOrig.expandStrings(sVar);
			// The minus is written onto the steps text because the sine object itself is not
			// negated.
			steps.add("-" + sin.toString());
		}
		else
		{
			List<String> operandSteps = exprOrig.expandStrings(sVar);
			steps.addAll(ExpressionText.combineWithString(operandSteps, sin.toString(), Expression.class, true, false));
		}
		Expression2 exprWrapped;
		// When the operand's derivative is 1, its factor is dropped, so the negation is applied
		// to the sin text instead.
		if(exprOrig.isOne())
			exprWrapped = new Expression2(sin.toString()).negateTerms();
		else
		{
			exprWrapped = new Expression2(exprOrig.wrappedString() + "*" + sin.toString());
		}
		return exprWrapped;
	}

	@Override
	public CosFunction clone()
	{
		return new CosFunction(this.operand.clone());
	}
}
