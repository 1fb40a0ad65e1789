/*
 * Does arithmetic and base conversion on numbers held as digit strings in a given base, and builds
 * step-by-step workings lines for display. solve is the entry point: it stores the operation in
 * the shared static field operation, records the raw options in history, cleans them, and passes
 * them to addOrSubtract, multiply, divide, convertBase or solveUnknownBase. Addition, subtraction
 * and multiplication work directly on the strings. Recursive helpers peel off the last digit and
 * carry or borrow into the rest. Division and conversion go through base 10 as doubles, using
 * fromBaseToDecimal and toBaseWithWorkings. The helpers return maps keyed "answer" and, for most,
 * "workings", and the solvers wrap these in a SolutionResult.
 */
package algebra;

import app.numeric.TextUtil;
import app.numeric.Numbers;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Works on numbers held as digit strings, one character per digit (A for ten, B for eleven, ...),
 * and returns each result with its workings as display lines.
 */
public class BaseConverter {
	/**
	 * Names that setOperation accepts after upper-casing; solve dispatches on every value except
	 * NONE, for which it returns null.
	 */
	public static enum OperationType { NONE,ADD_SUB, MULT,DIV,CONVERSION, UNKNOWN_BASE }
/*
 * keep track of the operations we have solved,
 * each with the options it was given
 */
public static Map<OperationType, String[]> history = new LinkedHashMap<OperationType, String[]>();
/**
 * Starts the recursive addition with no carry; callers here read only the "answer" entry of the
 * returned map.
 */
private static Map<String, Object> addDigits(String num1, String num2, int base) {	
	return addWithCarry(num1, num2, base, 0, null);
}
/**
 * Adds from the right: each call takes the last digit of both strings plus the incoming carry,
 * recurses on the shortened strings with the new carry, then appends its own digit. In base 2,
 * "11" + "1" gives digits 0 (carry 1), 0 (carry 1), then 1 from the carry alone, so the answer is
 * "100".
 */
private static Map<String, Object> addWithCarry(String num1, String num2, int base, int carriedDigit, List<String> carryOverPile ) {
	// The pile is created only by the top-level call and passed down, so one list collects one
	// entry per recursion level.
	if (carryOverPile == null) {
		carryOverPile = new ArrayList<String>(); 
	}
	// Each level records the carry it received, "+c" or "" for none, before recursing; entries
	// therefore run from the lowest digit upwards.
	if (carriedDigit > 0) {
		carryOverPile.add("+"+carriedDigit);		
	} else {
		carryOverPile.add(""); 
	}
	int len1 = num1.length();
	int len2 = num2.length();
	Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
	resultMap.put("carryOverPile", carryOverPile);
	// Stops only when both strings are used up and no carry is pending, so a final carry still
	// produces one more leading digit.
	if ((len1 == 0 && len2 == 0)&& carriedDigit == 0) {
		resultMap.put("answer","");
		return resultMap;
	}	
	
	int digit1 = 0;
	if (len1 > 0) {
		int index1 = len1-1;		
		// Reading with radix 36 lets letters stand for digits of ten and above; the digit is not
		// checked against base.
		digit1 = Integer.parseInt(""+num1.charAt(index1), Character.MAX_RADIX);
		if (len1 == 1) {
			num1 = "";
		} else {
			num1 = num1.substring(0,index1);
		}		
	} 
	int digit2 = 0;
	if (len2 > 0) {
		int index2 = len2 -1;
		digit2 = Integer.parseInt(""+num2.charAt(index2), Character.MAX_RADIX); 
		if (len2 == 1) {
			num2 = "";
		} else {
			num2 = num2.substring(0,index2);
		}
	}	
	int sumWithCarry = digit1 + digit2 + carriedDigit;
	int carriedDigit2 = sumWithCarry / base;
	int ans = sumWithCarry % base;
	// The higher digits are built first by the recursion, and this level's digit is appended on
	// their right.
	resultMap = addWithCarry(num1, num2,  base, carriedDigit2, carryOverPile);
	resultMap.put("answer", (String) resultMap.get("answer")+Integer.toString(ans, base).toUpperCase());
	return resultMap;
}

/**
 * Takes one unit off the last place, for the borrow in subtractDigits.
 */
private static String decrement(String number, int base) {
	return decrementBy(number,base,1);
}

/**
 * A nonzero last digit drops by one. A zero last digit recurses on the prefix and becomes base -
 * decrementValue. In base 10, "100" becomes "099": the leading zero stays. An empty string makes
 * substring throw.
 */
private static String decrementBy(String number, int base, int decrementValue) {
	int index1 = number.length();
	int last = index1-1;
	int value = Integer.parseInt(number.substring(last,index1), Character.MAX_RADIX);
	String newVal ="";
	if (index1 > 1) {
		newVal = number.substring(0,last);
	} 
	if (value > 0) {
		newVal 	+= Integer.toString(value - 1, base).toUpperCase();
	} else {
		String lastDigit = decrementBy(newVal, base,decrementValue);
		newVal = lastDigit + Integer.toString(base - decrementValue, base).toUpperCase();
	}	
	return newVal;
}
/**
 * The name is upper-cased before Enum.valueOf, so case does not matter; a name outside
 * OperationType throws IllegalArgumentException.
 */
public static void setOperation(String operation) {
	BaseConverter.operation = OperationType.valueOf(operation.toUpperCase());
}
/**
 * Shared by all callers: setOperation writes it and solve reads it straight after.
 */
public static OperationType operation = OperationType.NONE;
/**
 * Converts only the first number in the exercise, using its written base. The target base is the
 * first run of digits in solutionSpec, so "base 2" gives 2.
 */
public static SolutionResult convertBase(final String textExercise, String solutionSpec) {	
	Map<String, List<String>> bs = MathTextCleaner.parseWithPattern(textExercise,MathTextCleaner.termPattern);
	String num = bs.get("numbers").get(0);
	int fromBase =  Numbers.toInt(bs.get("bases").get(0));
	String oneOfPlusOrMinus =  bs.get("signs").get(0);
	List<String> xs = MathTextCleaner.findAll(solutionSpec,"\\d+");
	int toBase = Numbers.toInt(xs.get(0)); 
	Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
	// The base-10 target is tested first, so a base-10 number asked for in base 10 still goes
	// through fromBaseToDecimal.
	if (toBase == 10) {
		resultMap = fromBaseToDecimal(num,fromBase);
	} else if (fromBase == 10) {	
		resultMap = toBaseWithWorkings(num, toBase);
	} else {
		// solve in two stages		
		List<String> workings = new ArrayList<String>();
		String formattedNum = MathTextCleaner.withBase(num, fromBase);
		String line = HtmlFormatter.fillPlaceholder("First convert "+formattedNum+" to base 10 "
				+" and then to base "+toBase, HtmlFormatter.blueTextFormatTwo)+HtmlWorkings.lineBreak;
		
		workings.add(line);
		line =HtmlFormatter.fillPlaceholder( "Converting "+formattedNum+" to base 10 ...", HtmlFormatter.blueTextFormatTwo)+HtmlWorkings.lineBreak;  
		workings.add(line);
		Map<String, Object> aMap = fromBaseToDecimal(num, fromBase);
		// The answer comes from a double in plain notation, for example "13", and has a point
		// only when there is a fraction, which toBaseWithWorkings then works through.
		String decimalValue = (String) aMap.get("answer");
				
		workings.addAll(((List<String>)aMap.get("workings")));
		
		// Reformatted only for the heading; the unformatted decimalValue is what
		// toBaseWithWorkings converts.
		String placeholderCode = Numbers.format(Numbers.toDouble(decimalValue));
		line = HtmlWorkings.lineBreak+HtmlFormatter.fillPlaceholder("Now "+placeholderCode+" to base "+toBase+" ...", HtmlFormatter.blueTextFormatTwo)+ HtmlWorkings.lineBreak;
		workings.add(line);
		Map<String, Object> bMap = toBaseWithWorkings(decimalValue, toBase);
		
		workings.addAll(((List<String>)bMap.get("workings")));
		// The closing line equates the original number in its base with the result in the target
		// base.
		line = MathTextCleaner.equation(MathTextCleaner.withBase(num,fromBase),MathTextCleaner.withBase(bMap.get("answer"),toBase));
		workings.add(line);			
		resultMap.put("answer", bMap.get("answer"));
		resultMap.put("workings", workings);			 
	}
	
	// The answer is labelled with the target base on every path.
	String finalAnswer = MathTextCleaner.withBase(resultMap.get("answer"), toBase);
	SolutionResult sol = new SolutionResult((List)resultMap.get("workings"), finalAnswer);			
	sol.centered = false;
	sol.alignment = "left";
	return sol;
	
}
/**
 * Converts a base-10 value given as text into the given base. The integer part uses repeated
 * division, and any fraction uses repeated multiplication, up to 8 digits. For example, "13.25"
 * into base 2 gives "1101" for 13 and ".01" for 0.25, so the answer is "1101.01".
 */
public static Map<String, Object> toBaseWithWorkings(String decimalValue, int base) {
	List<String> result = new ArrayList<String>();
	// 1) Handle decimal / fractional part
	String[] ns = decimalValue.split("\\.+"); 
	
	
	String spart = ns[0];
	// Only the text before the first point is read as the integer part; the point pattern treats a
	// run of points as one.
	int intPart = Numbers.toInt(spart);
	String formattedDecimalValue = Numbers.format(Numbers.toDouble(decimalValue));
	Double fractionalPart = 0d;
	String decimalDigits = "";
	if (ns.length == 2) {
		decimalDigits = ns[1];
		fractionalPart = Numbers.toDouble("0."+decimalDigits);
		if (fractionalPart > 0) {
			String line = HtmlFormatter.fillPlaceholder("First split up "+formattedDecimalValue+" as follows:", HtmlFormatter.blueTextFormatTwo);
			result.add(line);
			line = MathTextCleaner.equation(formattedDecimalValue,(MathTextCleaner.plus(Numbers.format(Numbers.toDouble(spart)),Numbers.format(fractionalPart))));
			result.add(line);			
			
			line = HtmlFormatter.fillPlaceholder("Converting "+Numbers.format(Numbers.toDouble(spart))+"  to base "+(base) ,HtmlFormatter.blueTextFormatTwo);
			result.add(line);
		}
	}
	// 2) Work through successive divisions by the base
	int len1 = spart.length();
	int len2 = decimalDigits.length();
	// This first line of the division ladder shows the base against the starting value; each later
	// line shows the quotient and remainder.
	String workings = (base)+" | "+intPart;
	result.add(workings);
	// Zero would never enter the loop, so it is given its digit "0" here.
	String answer =  intPart == 0 ? "0" :"";
	 
	while (intPart > 0) {
		int quotient = intPart / base;
		int ans = intPart % base;
		// Remainders come out least significant first, so each one is put in front; 13 in base 2
		// gives remainders 1, 0, 1, 1 and answer "1101".
		answer = Integer.toString(ans, base).toUpperCase() + answer;
		String nextRep = (base)+" | "+quotient + MathTextCleaner.remainderSeparator +ans;
		intPart = quotient;
		result.add(nextRep);
		
	}
	
	// 3) next do  decimal part - if any ...
	if (fractionalPart > 0) {
		String line = MathTextCleaner.equation(Numbers.format(Numbers.toDouble(spart)),MathTextCleaner.withBase(answer,base));
		result.add(line);
		line = HtmlFormatter.fillPlaceholder("Now convert the decimal part "+
				Numbers.format(fractionalPart)+" to base "+base, HtmlFormatter.blueTextFormatTwo);
		result.add(line);
		
		line = MathTextCleaner.highlight("0.")+decimalDigits;
		result.add(line);
		
		result.add(MathTextCleaner.TIMES+"  "+base);
		result.add(HtmlWorkings.highlightMarker); 
		// at most 8 digits after the point
		int ctr = 0;
		Double decimal = fractionalPart;
		String remainingDigits = ".";
		while (decimal > 0 && ctr < 8) {
			ctr++;
			// The whole part of the product is the next digit, always below base, and the text
			// after the point is the fraction carried into the next round.
			String timesBase = Numbers.format(decimal * base);
			String[] rs = timesBase.split("\\.+");
			remainingDigits += Integer.toString(Numbers.toInt(rs[0]), base).toUpperCase();
			String radix;
			if (rs.length == 2) {
				radix = ""+rs[1];
				decimal = Numbers.toDouble("0."+radix);
			} else {
				decimal = 0d;
				radix = "0";
			}
			 
			
			line = MathTextCleaner.highlight(rs[0])+"."+radix;
			result.add(line);
			if (decimal > 0) { result.add(MathTextCleaner.TIMES+"  "+base); } 
			result.add(HtmlWorkings.highlightMarker); 
		}
		String remainingSpart = "0"+remainingDigits;
		// The integer digits and the point-led fraction digits are joined, so this stays the
		// returned answer.
		String fullAnswer = answer + remainingDigits;
		line = MathTextCleaner.equation(Numbers.format(fractionalPart) 
				,"0"+MathTextCleaner.withBase(remainingDigits,base)); 
		result.add(line);
		line = HtmlFormatter.fillPlaceholder("Adding them up ...", HtmlFormatter.blueTextFormatTwo);
		result.add(line);
		 
		line =MathTextCleaner.equation(MathTextCleaner.plus(MathTextCleaner.withBase(answer,base),MathTextCleaner.withBase(remainingSpart,base)),
				MathTextCleaner.withBase(fullAnswer,base));
		result.add(line);
		answer = fullAnswer;
		 
	}
	String line = MathTextCleaner.equation(formattedDecimalValue,MathTextCleaner.withBase(answer,base));
	result.add(line);
	Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
	resultMap.put("answer", ""+answer);
	resultMap.put("workings", result);
	return resultMap;
}

/**
 * Expands num as the sum of digit × base^position and returns the total formatted from a double.
 * Four display lines are built side by side: powers, their values, the products, and the total.
 * "1011" in base 2 gives 1×2^3 + 0×2^2 + 1×2^1 + 1×2^0 = 8 + 0 + 2 + 1 = 11.
 */
public static Map<String, Object> fromBaseToDecimal(String num, int base) {
	List<String> xs0 = new ArrayList<String>();
	xs0.add(MathTextCleaner.withBase(num,base) +" = ");
	xs0.add(" = ");
	xs0.add(" = ");
	xs0.add(" = ");
	List<String> workings = xs0;
	double value = 0.0;
	String ans = "";
	String[] ns = num.split("\\.+");
	String sp1 = ns[0];
	String fp1 =  "";
	if (ns.length == 2) {
		fp1 = ns[1];
	}
	int len1 = sp1.length();
	int len2 = fp1.length();
	for (int i = 0; i < len1; i++) {
		int i1 = (len1 - i - 1);
		// Digits are read with Numbers.toInt, not radix 36 as in the addition helpers.
		int digit = Numbers.toInt(""+sp1.charAt(i));
		// The place value is the power converted to int, so its position counts from the right,
		// starting at 0.
		int digit2 = Numbers.toInt(Math.pow(base, i1));
		int mult = digit * digit2;
		value += mult;
		
		String common1 = MathTextCleaner.expression(digit,MathTextCleaner.power(base,i1),MathTextCleaner.TIMES);
		String line = ans + common1;
		workings.set(0,workings.get(0)+line);
		line = ans + MathTextCleaner.expression(digit,digit2,MathTextCleaner.TIMES); 
		workings.set(1,workings.get(1)+line);
		line = ans + mult;
		workings.set(2,workings.get(2)+line);
		
		// The separator is empty for the first term and " + " after it, so no line starts with a
		// plus.
		ans =  " "+ MathTextCleaner.PLUS +" ";
	}
	for (int i = 0; i < len2; i++) {
		// Fraction places get exponents -1, -2, ... going right from the point.
		int i1 = ((i* -1) - 1);
		String digit =  ""+fp1.charAt(i);
		int digit1 = Numbers.toInt(digit);
		Double mult = digit1 * Math.pow(base, i1); 
		Double digit3 = Math.pow(base, i1);
		String radix = MathTextCleaner.expression(digit1,digit3,MathTextCleaner.TIMES);
		value += mult; 
		String common1 = MathTextCleaner.expression(digit1,MathTextCleaner.power(base,i1),MathTextCleaner.TIMES);
		String line = ans + common1;
		workings.set(0,workings.get(0)+line);	
		line = ans + radix;
		workings.set(1,workings.get(1)+ans + radix);
		line = ans + mult;
		workings.set(2,workings.get(2)+line);
	}
	String vn = workings.get(3) + Numbers.format(value);
	workings.set(3, vn);
	Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
	resultMap.put("answer", Numbers.format(value));
	resultMap.put("workings", workings);
	return resultMap;
}

private static Map<String, Object> multiplyDigit(String num1, int digit, int base) {	
	return multiplyDigitWithCarry(num1, digit, base, 0);
}
/**
 * Multiplies a digit string by one digit from the right, carrying into the higher digits by
 * recursion. In base 10, "47" × 3 gives 21, so digit 1 carries 2. Then 4 × 3 + 2 = 14, so digit 4
 * carries 1, and the leftover carry becomes the leading digit: "141".
 */
private static Map<String, Object> multiplyDigitWithCarry(String num1, int digit, int base, int carriedDigit ) {
	int len1 = num1.length(); 
	Map<String, Object> resultMap = new LinkedHashMap<String, Object>(); 
	if ((len1 == 0)&& carriedDigit == 0) {
		resultMap.put("answer","");
		return resultMap;
	}		
	int digit1 = 0;
	if (len1 > 0) {
		int index1 = len1-1;		
		digit1 = Integer.parseInt(""+num1.charAt(index1), Character.MAX_RADIX);
		if (len1 == 1) {
			num1 = "";
		} else {
			num1 = num1.substring(0,index1);
		}		
	} 
	int sumWithCarry = digit1 * digit + carriedDigit;
	
	int carriedDigit2 = sumWithCarry / base;
	int ans = sumWithCarry % base;
	resultMap = multiplyDigitWithCarry(num1, digit,  base, carriedDigit2);
	resultMap.put("answer", (String) resultMap.get("answer")+Integer.toString(ans, base).toUpperCase());
	return resultMap;
}

/**
 * Folds the terms left to right into num1, adding or subtracting each later term in the base
 * written with that term. The final answer is labelled with the base of the last term.
 */
public static SolutionResult addOrSubtract(String textExercise) {
	Map<String, List<String>> bs = MathTextCleaner.parseWithPattern(textExercise,MathTextCleaner.termPattern);
	List<String> numbers = bs.get("numbers");
	List<String> bases = bs.get("bases");
	List<String> signs = bs.get("signs");
	String currentBase = bases.get(0);
	int baseCnt = numbers.size();
	List<String> workings = new ArrayList<String>();
	String num1 = numbers.get(0);
	String num2;
	int baseCurrent = Numbers.toInt(bases.get(0));
	for (int i = 1; i < baseCnt; i++) {
		num2 = numbers.get(i);
		baseCurrent = Numbers.toInt(bases.get(i));
		String sign = signs.get(i);
		String line = MathTextCleaner.withBase(num1, baseCurrent);
		workings.add(line);
		line = sign + "  "+MathTextCleaner.withBase(num2, baseCurrent);
		workings.add(line);
		workings.add(HtmlWorkings.highlightMarker);
		// Any sign other than PLUS is treated as subtraction.
		if (sign.equals(MathTextCleaner.PLUS)) {
			num1 = (String) addDigits(num1, num2, baseCurrent).get("answer");
		} else {
			num1 = subtractDigits(num1, num2, baseCurrent);
		}
	}
	String finalAnswer = MathTextCleaner.withBase(num1, baseCurrent);
	workings.add(finalAnswer);
	workings.add(HtmlWorkings.highlightMarker);	
	SolutionResult sol = new SolutionResult(workings, finalAnswer);	
	sol.centered = false;
	return sol;
}

/*
 * Multiplies the numbers in turn, digit by digit,
 * in the base of the first number.
 */
public static SolutionResult multiply(String textExercise) {
	Map<String, List<String>> bs = MathTextCleaner.parseWithPattern(textExercise,MathTextCleaner.termPattern);
	List<String> numbers = bs.get("numbers");
	List<String> bases = bs.get("bases");
	List<String> signs = bs.get("signs");
	// All products use the first number's base; the bases written with later numbers are not read.
	String currentBase = bases.get(0);
	int baseCnt = numbers.size();
	String num1 = numbers.get(0);
	String num2;
	List<String> workings = new ArrayList<String>();	 
	// Only the first product prints the multiplicand, because later ones start from the previous
	// result already shown.
	boolean isFirst = true;
	for (int i = 1; i < baseCnt; i++) {
		num2 = numbers.get(i);
		Map<String, Object> multiPack = multiplyByDigits(num1, num2, Numbers.toInt(currentBase), isFirst);
		num1 = (String) multiPack.get("answer");
		workings.addAll((List<String>)multiPack.get("workings"));
		isFirst = false;
	}
	String ans = MathTextCleaner.withBase(num1, currentBase);
	workings.add(HtmlWorkings.highlightMarker);
	SolutionResult sol = new SolutionResult(workings, ans);
	sol.centered = false;
	return sol;
}

/**
 * Divides the first number by each later one in turn, through base 10, and converts the quotient
 * back to the first number's base unless that base is 10. For example, 14 in base 8 (12) divided
 * by 3 gives 4, and converting back gives "4". Returns null when a divisor is zero.
 */
public static SolutionResult divide(String textExercise) {
	Map<String, List<String>> bs = MathTextCleaner.parseWithPattern(textExercise,MathTextCleaner.termPattern);
	List<String> numbers = bs.get("numbers");
	List bases = bs.get("bases");
	List<String> signs = bs.get("signs");
	String currentBase = (String) bases.get(0);
	int baseCnt = numbers.size();
	String num1 = numbers.get(0);
	String num2;
	List<String> workings = new ArrayList<String>();	
	int baseCurrent = 0;
	double ans = 1.0d;
	for (int i = 0; i < baseCnt; i++) {
		num2 = numbers.get(i);
		baseCurrent = Numbers.toInt(bases.get(i));
		// The zero test reads the divisor's digit string directly, before any conversion.
		if (i > 0 && Numbers.toDouble(num2) == 0) {
			return null;
		}
		double value;
		if (baseCurrent != 10) {
			String line = HtmlFormatter.fillPlaceholder(
					HtmlWorkings.lineBreak+"Converting "+MathTextCleaner.withBase(num2, baseCurrent)+" to base 10"
					,HtmlFormatter.blueTextFormatTwo);
			workings.add(line); 			
			Map<String, Object> toBaseTen = fromBaseToDecimal(num2, baseCurrent);
			String value2 = (String) toBaseTen.get("answer");
			workings.addAll(((List<String>)toBaseTen.get("workings")));
			value = Numbers.toDouble(value2);
		} else {
			value = Numbers.toDouble(num2);
		}
		if (i > 0) {	
			String line = HtmlFormatter.fillPlaceholder(HtmlWorkings.lineBreak+"Dividing "+ Numbers.format(ans)+
					" by "+Numbers.format(value)+" ...",HtmlFormatter.blueTextFormatTwo);
			workings.add(line);
			line = MathTextCleaner.expression(Numbers.format(ans), Numbers.format(value), MathTextCleaner.DIVIDE );
			ans /= value;  
			 
			line = MathTextCleaner.equation(line, Numbers.format((ans)));
			workings.add(line);
		} else {
			// The first number seeds the running quotient instead of being divided.
			ans = value;
		}
	}
	// Without conversion back, the answer is Java's double text, such as "4.0".
	String ans2 = ans + "";
	if (!((String)bases.get(0)).equals("10")) { 
			String line = HtmlFormatter.fillPlaceholder(HtmlWorkings.lineBreak+
					 "Converting back to base "+bases.get(0),HtmlFormatter.blueTextFormatTwo);			 
				workings.add(line); 
				// Numbers.format is applied first, so the conversion receives plain text such as
				// "4".
				Map<String,Object> toBaseMap = toBaseWithWorkings(Numbers.format(ans), Numbers.toInt(bases.get(0)));			
				ans2 = (String) toBaseMap.get("answer");
				workings.addAll((List<String>)toBaseMap.get("workings"));
		}
		String ans3 = MathTextCleaner.withBase(ans2, bases.get(0));
		
		SolutionResult solution = new SolutionResult(workings, ans3);
		solution.alignment = "left";
		solution.centered = false;
		return solution;
	}
	
	

/**
 * Long multiplication: each digit of num2, from the right, gives a partial product. It is shown
 * shifted, padded with zeros and added into the running total. In base 10, "12" × "34" gives 48,
 * then 36 becomes "360", and 48 + 360 = "408".
 */
private static Map<String, Object> multiplyByDigits(String num1, String num2, int fromBase, boolean includeOneOffs) {
	Map<String, Object> result = new LinkedHashMap<String, Object>();
	List<String> workings = new ArrayList<String>();
	if (includeOneOffs) {
		workings.add(MathTextCleaner.withBase(num1, fromBase));
	}
	workings.add(MathTextCleaner.withBase(MathTextCleaner.TIMES+"  "+num2, fromBase));
	// The total starts at "0"; a zero carry-free addition adds no extra leading digit.
	String baseString = "0";
	int num2Len = num2.length();
	workings.add(HtmlWorkings.highlightMarker);
	
	String numX = "";
	// padding that shifts each partial product one place left
	String arith = "";
	// zeros appended to each partial product before adding it up
	String zeros = "";
	for (int i = 1; i <= num2Len; i++) {
		int j = num2Len-i;
		int num = Numbers.toInt(""+num2.charAt(j));
		Map<String, Object> multiLH = multiplyDigit(num1, num, fromBase);
		numX = (String)multiLH.get("answer");
		String lineX = numX + arith;
		// Only the last partial product carries the plus sign, and only when there are several to
		// add.
		if (i == num2Len && num2Len > 1) {
			workings.add(MathTextCleaner.PLUS+"  " +lineX);
		} else {
			workings.add(lineX);
		}
		
		Map<String, Object> addDigitMap = addDigits(baseString ,numX + zeros ,  fromBase); 
		baseString = (String) addDigitMap.get("answer");		
		zeros += "0";
		arith += HtmlFormatter.nonBreakingSpace + HtmlFormatter.nonBreakingSpace;
	}
	// A one-digit multiplier's single partial product is already the answer, so no total line is
	// added.
	if (num2Len > 1) {
		workings.add(HtmlWorkings.highlightMarker);
		String ans = MathTextCleaner.withBase(baseString, fromBase);
		workings.add(ans);
	}
	result.put("answer",baseString);
	result.put("workings",workings);
	return result;
}

/**
 * Solves the exercise in options with the given operation
 * and records the options in history.
 * 
 * @param operation name of an OperationType
 * @param options the exercise, and for a conversion the target base
 * @return the worked solution, or null if the operation is not handled
 */
public static SolutionResult solve(String operation,String[] options) {
	 // An unknown name throws here, before history changes.
	 setOperation(operation);
	 // Keyed by type, so a later call replaces the earlier options of that type, while
	 // LinkedHashMap keeps the type's first-insertion position.
	 history.put(BaseConverter.operation, options);
	 // History receives the options before cleaning.
	 String [] options2 = MathTextCleaner.cleanAll(options);
	 int optionCnt = options2.length;
	 if (BaseConverter.operation.equals(OperationType.ADD_SUB)) {
		 SolutionResult solution = addOrSubtract(options2[0]);
		 return solution;		 
	 } else if (BaseConverter.operation.equals(OperationType.MULT)) {
		 SolutionResult solution = multiply(options2[0]);
		 return solution;		 
	 } else if (BaseConverter.operation.equals(OperationType.DIV)) {
		 return divide(options2[0]);
		 
	 } else if (BaseConverter.operation.equals(OperationType.CONVERSION)) {
		 // A conversion needs a second option holding the target base.
		 return convertBase(options2[0], options2[1]);
	 } else if (BaseConverter.operation.equals(OperationType.UNKNOWN_BASE)) {
		 return solveUnknownBase(options2[0]);
		 
	 }
	return null;  
}

/**
 * Subtracts num2 from num1 from the right, recursing on the shortened strings and appending each
 * digit. Once num2 runs out, the remaining higher digits of num1 are returned unchanged.
 */
private static String subtractDigits(String num1, String num2, int base) {
	int len1 = num1.length();
	int len2 = num2.length();
	if (len2 == 0) {
		return num1;
	}
	int digit1 = 0;
	if (len2 > 0) {
		int index2 = len2-1;
		digit1 = Integer.parseInt(""+num2.charAt(index2), Character.MAX_RADIX);
		if (len2 == 1) {
			num2 = "";
		} else {
			num2 = num2.substring(0,index2);
		}		
	}
	
	int digit2 = 0;
	if (len1 > 0) {
		int index1 = len1 -1;
		digit2 = Integer.parseInt(""+num1.charAt(index1), Character.MAX_RADIX); 
		if (len1 == 1) {
			num1 = "";
		} else {
			num1 = num1.substring(0,index1);
			// borrow from the higher digits
			if (digit2 < digit1) {
				num1 = decrement(num1, base);
				digit2 += base;
			}
		}
	}	
	// In base 10, "52" - "17": 2 < 7, so "5" is decremented to "4", giving 12 - 7 = 5. Then 4 - 1
	// = 3, so the answer is "35".
	int ans = digit2 - digit1;
	
	return subtractDigits(num1, num2, base) + Integer.toString(ans, base).toUpperCase(); 
}
/**
 * Finds the base x in which the digits on the left equal the value on the right. The digits are
 * expanded as a polynomial in x. A two-digit number is solved as a linear equation, and a
 * three-digit one by factoring, keeping a positive integer root. Other digit counts add no solving
 * steps and leave the solution empty.
 */
public static SolutionResult solveUnknownBase(final String textExercise) {
	String equ = textExercise;
	String[] y = equ.split(Pattern.quote("="));
	Pattern p1 = Pattern.compile("[a-z]", Pattern.CASE_INSENSITIVE);
	Matcher m1 = p1.matcher(y[0]);
	// The left side must contain a letter and a run of digits; otherwise group(0) throws
	// IllegalStateException.
	m1.find();
	
	String variableName = m1.group(0);
	
	Pattern pn = Pattern.compile("[0-9]+");
	Matcher mN = pn.matcher(y[0]);
	mN.find();
	// The digit run round-trips through an int, which drops any leading zeros before the
	// polynomial is built.
	int toFindBase = Numbers.toInt((mN.group(0)));
	String eq2 = "";
	String toFind1 =""+toFindBase ;		
	int len = toFind1.length();		
	// expand the digits as a polynomial in the unknown base
	for (int i = 0; i < len; i++) {
		if (i == 0) {
			// "12" becomes "1*x^(1)+2*x^(0)"; the exponent counts down to 0 at the last digit.
			eq2 = toFind1.charAt(i)+"*"+variableName+"^("+((len - i -1)) +")";
		} else {
			eq2+="+"+ toFind1.charAt(i)+"*"+variableName+"^("+((len - i -1)) +")";
		}		
	}
	Expression2 ex = new Expression2(eq2,true);
	Map<String, Object> rh = new LinkedHashMap<String, Object>();
	List<String> workings = new ArrayList<String>();
	workings.add(equ);
	equ = y[1];
	Pattern p3 = Pattern.compile("(?<=_\\()[0-9]+(?=\\))");
	Matcher m2 = p3.matcher(equ);
	String value = "";
	// The first alternative takes digits directly before "("; otherwise the first digit run is
	// taken. For "11_(2)" it falls back to "11".
	Pattern p2 = Pattern.compile("[0-9]+(?=\\()|[0-9]+");
	Matcher m = p2.matcher(equ);
	m.find();
	value = m.group(0);
	// A base written as _(n) after the right-hand value is converted to base 10 first, which gives
	// a value such as "11".
	if (m2.find()) {
		String base = m2.group(0);
		if (!base.equals("")) {
			if (Numbers.toInt(base) != 10) {
				Map<String, Object> ys = fromBaseToDecimal(value,Numbers.toInt(base)); 
				value =  ys.get("answer").toString();
				String line2 = HtmlFormatter.fillPlaceholder("Converting " +equ+" to base 10 ...",HtmlFormatter.blueTextFormatTwo);
				workings.add(line2);
				workings.addAll(((List<String>)ys.get("workings")));
			}
		}
	}
	
	workings.add(y[0]+" = "+eq2+" = "+value);
	Map<String, Object> rh2;
	String solution = "";
	if (len == 2) {
		// With two digits, "1*x^(1)+2*x^(0)" = 7 gives x = 5.
		rh2 = EquationSolver.solveLinear(eq2, value, "=");
		workings.addAll(((List<String>)rh2.get("workings")));
		solution = (String) rh2.get("answer");
	} else if (len == 3){
		String eq5 = eq2+"="+value;
		rh2 = EquationSolver.solveByFactoring(eq5);
		workings.addAll(((List<String>)rh2.get("workings")));
		workings.add(HtmlFormatter.fillPlaceholder("Since a base must be a positive integer, ",
			HtmlFormatter.blueTextFormatTwo));
		String line;
		String value1 = Numbers.format(Numbers.toDouble(rh2.get("value1")));
		String value2 = Numbers.format(Numbers.toDouble(rh2.get("value2")));
		// The first root that is a positive integer is kept; if the roots came back as 6 and -8, 6
		// is chosen.
		if (TextUtil.isInteger((value1)) && Numbers.toInt(value1) > 0) {
			solution = variableName + " = "+value1;
			line = variableName + " = "+value1;
			workings.add(line);
			
		} else if (TextUtil.isInteger((value2)) && Numbers.toInt(value2) > 0) {
			solution = variableName + " = "+value2;
			line = variableName + " = "+value2;
			workings.add(line);
		} else {
			line = variableName+HtmlFormatter.fillPlaceholder(" has no correct answer", HtmlFormatter.blueTextFormatTwo);
			workings.add(line);
			solution = "No correct answer";
		}
	}
	return new SolutionResult(workings, solution, true);
}


}
