/*
 * Square root of an operand expression. compute uses Math.sqrt, while toComplex returns an
 * imaginary value for a negative constant. differentiate rewrites the root as the operand raised
 * to 0.5 and passes the expansion to steps; simplify folds constant operands and single factors
 * whose exponent is even.
 */
package math2;

import java.util.List;

import algebra.Expression;
import algebra.Expression2;
import app.numeric.Numbers;

public class SqrtFunction extends BaseFunction
{
	public SqrtFunction(Expression2 expr2)
	{
		super(expr2, Expression2.sqrOpen);
	}

	@Override
	public double compute()
	{
		return Math.sqrt(operand.constantValue());
	}

	@Override
	public Expression2 differentiate(String sVar, List<String> steps)
	{
		if(!operand.containsVariable(sVar))
			return Expression2.fromString("0");
		Expression2 exprFin = sqrtPower();
		steps.addAll(exprFin.expandStrings(sVar));
		return exprFin;
	}

	@Override
	public Expression simplify()
	{
		// The rounded number from evaluate(null) is parsed back through Expression.fromString.
		if(operand.isConstant())
			return Expression.fromString("" + evaluate(null)); 
		if(operand.size() == 1 && operand.getTerms().get(0).size() == 1)
		{
			Expression2 power = operand.getTerms().get(0).getPowers().get(0);
			// Example: x^4 gives exponent 4/2 = 2, so x^2; x^2 gives exponent 1, so the power is
			// set to null and plain x is returned.
			if(power != null && power.isConstant() && power.constantValue() % 2 == 0.0)
			{
				var baseInner = operand.getTerms().get(0).clone();
				var exponent = Numbers.toInt(power.constantValue()) / 2;
				Expression2 newPower = exponent != 1 ? Expression2.fromString(exponent+""):null;
				baseInner.getPowers().set(0, newPower);
				return baseInner;
			}
		}
		return null;
	}

	public Expression2 sqrtPower()
	{
		return operand.clone().powerOf(0.5);
	}

	/**
	 * Takes the root of the absolute value and chooses the part by sign: 4 gives 2.0, -9 gives 0 +
	 * 3.0i, and 0 takes the else branch, giving (0, 0), printed "0".
	 */
	public Complex toComplex()
	{
		double value = operand.constantValue();
		double abs = Math.abs(value);
		double mod = Math.sqrt(abs);
		if(value > 0.0)
			return new Complex(mod);
		else
			return new Complex(0.0, mod);
	}

	@Override
	public SqrtFunction clone()
	{
		return new SqrtFunction(this.operand.clone());
	}
}
