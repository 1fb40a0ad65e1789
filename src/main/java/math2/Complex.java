/*
 * Complex number with public real and imaginary parts. add returns a new object, while negate
 * flips both signs on this object and returns it.
 */
package math2;

public class Complex
{
	public Complex(double newReal)
	{
		real = newReal;
		imag = 0.0;
	}
	public Complex(double newReal, double newImag)
	{
		real = newReal;
		imag = newImag;
	}
	public Complex add(double val2)
	{
		return new Complex(real + val2, imag);
	}
	public Complex negate()
	{
		real *= -1.0;
		imag *= -1.0;
		return this;
	}
	@Override
	public boolean equals(Object obj2)
	{
		if(obj2 == null)
			return false;
		if(!(Complex.class.isAssignableFrom(obj2.getClass())))
			return false;
		Complex imNum2 = (Complex)obj2;
		// Exact == on doubles: 0.0 and -0.0 match, NaN never does.
		return (real == imNum2.real
			&& imag == imNum2.imag);
	}
	@Override
	public int hashCode()
	{
		// Adding 0.0 turns -0.0 into 0.0, which equals counts as the same part.
		return Double.hashCode(real + 0.0) * 31 + Double.hashCode(imag + 0.0);
	}
	/**
	 * Zero parts are left out: (3, 2) prints "3.0+2.0i", (0, -2) prints "-2.0i", and (0, 0) falls
	 * through to "0".
	 */
	@Override
	public String toString()
	{
		String sImNum = "";
		if(real != 0)
			sImNum += real;
		if(imag > 0.0 && real != 0)
			sImNum += "+" + imag + imagUnit;
		else if(imag > 0.0)
			sImNum += imag + imagUnit;
		else if(imag < 0.0)
			sImNum += imag + imagUnit;
		if(sImNum.equals(""))
			sImNum = "0";
		return sImNum;
	}
	public double real;
	public double imag;
	private String imagUnit = "i";
}
