/*
 * Cube root of an operand expression. compute uses Math.cbrt; differentiate rewrites the root as
 * the operand raised to 1/3 and hands the expansion to steps; simplify folds constant operands and
 * single factors whose exponent is a multiple of 3.
 */
package math2;

import java.util.List;

import algebra.Expression;
import algebra.Expression2;
import app.numeric.Numbers;

public class CubeRootFunction
	extends BaseFunction
{
	public CubeRootFunction(Expression2 expr2)
	{
		super(expr2, Expression2.sqr3Open);
	}

	@Override
	public double compute()
	{
		// Math.cbrt keeps the sign of a negative base, so -8 yields -2.
		return Math.cbrt(operand.constantValue());
	}

	@Override
	public Expression2 differentiate(String sVar, List<String> steps)
	{
		if(!operand.containsVariable(sVar))
			return Expression2.fromString("0");
		// exprFin is returned after expandStrings has run on it, and all of its expansion strings
		// go onto steps.
		Expression2 exprFin = cubeRootPower();
		steps.addAll(exprFin.expandStrings(sVar));
		return exprFin;
	}

	@Override
	public Expression simplify()
	{
		// evaluate(null) hands a null map to the operand; the rounded number is turned back into
		// an Expression.
		if(operand.isConstant())
			return new Expression("" + evaluate(null)); 
		// Only an operand of one term with one factor qualifies. Example: x^6 gives exponent 6/3 =
		// 2, so x^2; x^3 gives exponent 1.
		if(operand.size() == 1 && operand.getTerms().get(0).size() == 1)
		{
			Expression2 power = operand.getTerms().get(0).getPowers().get(0);
			if(power != null && power.isConstant() && power.constantValue() % 3 == 0.0)
			{
				var baseInner = operand.getTerms().get(0).clone();
				var exponent = Numbers.toInt(power.constantValue()) / 3;
				// A null power leaves the exponent unwritten, so x^3 simplifies to plain x.
				Expression2 newPower = exponent != 1 ? Expression2.fromString(exponent+""):null;
				baseInner.getPowers().set(0, newPower);
				return baseInner;
			}
		}
		return null;
	}

	public Expression2 cubeRootPower()
	{
		return operand.clone().powerOf(1.0/3.0);
	}

	@Override
	public CubeRootFunction clone()
	{
		return new CubeRootFunction(this.operand.clone());
	}
}
