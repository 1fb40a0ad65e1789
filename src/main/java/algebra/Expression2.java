/*
 * Holds an algebraic sum as an ordered list of Expression terms, each carrying its own sign. The
 * static normalize step prepares raw text: it strips spaces, replaces PI, and hides function names
 * behind hash placeholders so the implicit-multiplication pass cannot split them into letters,
 * then restores them. initTerms cuts the prepared string into terms at plus and minus signs. Most
 * arithmetic methods clone the expression through toString and re-parsing, then swap in a new term
 * list, while negate, addTerm, round, evaluate and the combine, sort and remove methods change
 * this instance. The Workings object is shared with every term and collects step text through
 * triggerExpressionChanged.
 */
package algebra;

import app.numeric.Numbers;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The operations come in two kinds. Some return a clone, such as multiply, multiplyTerm,
 * multiplyBy and groupByExponent. Others mutate this instance and may return it, such as negate,
 * add, sortByExponent and evaluate.
 */
public class Expression2 {
	/**
	 * getTerms returns this live list, so changes made through it change the expression. setTerms
	 * swaps in the caller's list without copying it.
	 */
	public List<Expression> termList = new ArrayList<Expression>();

	/**
	 * initTerms assigns this and hands it to every parsed term, and ofTerm replaces it with the
	 * wrapped term's context. clone passes the same object on, so a clone logs its steps to the
	 * same Workings.
	 */
	public Workings workings;

	public boolean modifiedFlag = false;

	/**
	 * These are single-letter placeholder names. subs pairs each one used there with the function
	 * name at the same index in functions.
	 */
	public static String tokenP = "P", tokenB = "B", tokenE = "E", tokenS = "S", tokenC = "C",
			tokenT = "T", tokenQ = "Q", tokenR = "R", tokenL = "L", tokenF = "F", tokenG = "G",
			tokenH = "H", tokenA = "A";

	// Matches a parenthesised group whose parentheses are balanced
	public static String balancedParentheses = "(?=\\()(?:(?=.*?\\((?!.*?\\1)(.*\\)(?!.*\\2).*))(?=.*?\\)(?!.*?\\2)(.*)).)+?.*?(?=\\1)[^(]*(?=\\2$)";

	/**
	 * Each pattern is a literal prefix followed by the balanced-group regex. The caret is escaped
	 * because a bare ^ would anchor the regex, while "_" and the function names need no escaping.
	 */
	public static String caretBalancedPattern = "\\^" + balancedParentheses;
	public static String underscoreBalancedPattern = "_" + balancedParentheses;
	public static String expBalancedPattern = "exp" + balancedParentheses;
	public static String sinBalancedPattern = "sin" + balancedParentheses;
	public static String cosBalancedPattern = "cos" + balancedParentheses;
	public static String tanBalancedPattern = "tan" + balancedParentheses;
	public static String sqrBalancedPattern = "sqr" + balancedParentheses;
	public static String sqr3BalancedPattern = "sqr3" + balancedParentheses;
	public static String logBalancedPattern = "log" + balancedParentheses;
	public static String sinaBalancedPattern = "sina" + balancedParentheses;
	public static String cosaBalancedPattern = "cosa" + balancedParentheses;
	public static String tanaBalancedPattern = "tana" + balancedParentheses;
	public static String absBalancedPattern;

	public static String caretOpen = "^(";
	public static String underscoreOpen = "_(";

	public static String expOpen = "exp(", sinOpen = "sin(", cosOpen = "cos(",
			tanOpen = "tan(", sqrOpen = "sqr(", sqr3Open = "sqr3(", logOpen = "log(",
			sinaOpen = "sina(", cosaOpen = "cosa(", tanaOpen = "tana(", absOpen = "abs(";
	/**
	 * Entry i stands in for functions[i], and both arrays hold 11 entries. Both loops stop at
	 * functionCount, so reordering one array without the other would swap function names during
	 * the round trip through placeholders.
	 */
	public static String[] subs = new String[] { tokenE, tokenS, tokenC, tokenT, tokenQ, tokenR, tokenL,
			tokenF, tokenG, tokenH, tokenA };
	public static String[] balancedPatterns;

	static {
		// Static initialisers run in text order, so balancedParentheses already has its value
		// here. balancedPatterns has to be built after this assignment, or its last slot would be
		// null.
		absBalancedPattern = "abs" + balancedParentheses;

		balancedPatterns = new String[] { expBalancedPattern, sinBalancedPattern,
				cosBalancedPattern, tanBalancedPattern, sqrBalancedPattern,
				sqr3BalancedPattern, logBalancedPattern, sinaBalancedPattern,
				cosaBalancedPattern, tanaBalancedPattern, absBalancedPattern };
	}

	public static String[] functions = new String[] { "exp(", "sin(", "cos(", "tan(", "sqr(",
			"sqr3(", "log(", "sina(", "cosa(", "tana(", "abs(" };

	/**
	 * This is read once at class load, so it matches the 11 entries of functions.
	 */
	public static int functionCount = functions.length;

	public static String markerAt = "@";
	public static String markerTilde = "~";
	/**
	 * markerHash wraps each placeholder, as in "#S#". The spotter regex also accepts it as a left
	 * neighbour, so two placeholders in a row are separated by a times sign.
	 */
	public static String markerHash = "#";
	public static String markerBar = "|";

	public static String variableX = "X";
	/**
	 * This matches only an innermost group: one or more characters with no parenthesis inside,
	 * such as "(x+1)" but not "(a(b))".
	 */
	public static String parenGroupRegex = "\\([^\\(\\)]+\\)";
	public static String piName = "PI";

	/**
	 * compilePattern fills this cache, keyed by the regex string, and never empties it.
	 */
	public static Map<String, Pattern> patt = new HashMap<String, Pattern>();

	/**
	 * The lookarounds stop a match when a letter or digit touches PI. So "PI+1" matches, "SPIN"
	 * does not, and "2PI" does not either. CASE_INSENSITIVE also accepts "pi" and "Pi".
	 */
	static Pattern piPattern = Pattern.compile("(?<![a-zA-Z0-9])"
			+ Expression2.piName + "(?![a-zA-Z0-9])", Pattern.CASE_INSENSITIVE);

	/**
	 * This constructor and the next one do not call normalize, so their input must already have
	 * explicit multiplication. clone depends on this, because it re-parses toString output.
	 */
	public Expression2(String s) {
		Workings emptyLinks = new Workings(this, false, null, null, false,
				false, false, "*");
		initTerms(s, emptyLinks);
	}

	/**
	 * A null Workings is replaced by a default one bound to the new instance.
	 */
	public Expression2(String s, Workings expLinks) {
		if (expLinks == null) {
			expLinks = new Workings(this, false, null, null, false, false,
					false, "*");
		}
		initTerms(s, expLinks);
	}

	public Expression2(String expString, boolean options) {
		Workings expLinks = new Workings(this, options, null, null, false,
				false, false, "*");
		expString = Expression2.normalize(expString);
		initTerms(expString, expLinks);
	}

	public Expression2(String expString,
			boolean removeUnnecessaryParentheses, List<String> signs) {
		Workings links = new Workings(this,
				removeUnnecessaryParentheses, signs, null, false, false,
				false, "*");
		expString = Expression2.normalize(expString);
		initTerms(expString, links);
	}

	public Expression2(String expression, boolean evaluateParenthesised,
			List<String> signs, List<String> signsWillDoNothing,
			boolean removeOne, boolean removeZero, boolean sort,
			String defaultSign) {

		Workings expressionLinks = new Workings(this,
				evaluateParenthesised, signs, signsWillDoNothing, removeOne,
				removeZero, sort, defaultSign);

		expression = Expression2.normalize(expression);
		initTerms(expression, expressionLinks);
	}

	/**
	 * Matches a letter, digit, ')' or markerHash directly before a placeholder, as in "2#S#x)".
	 * For "#S##C#x))" the match is "##C#", because the closing hash of the first placeholder is
	 * the left character.
	 */
	private static String functionSpotterRegex() {
		String functionSpotterRegex = Numbers.format(
				"[a-zA-Z0-9\\){0}]({1})", markerHash, functionPlaceholderAlternatives());
		return functionSpotterRegex;
	}

	// Builds the alternation of all hash-wrapped function placeholders
	private static String functionPlaceholderAlternatives() {
		// With 11 functions this gives "#E#|#S#|...|#A#". There is no bar after the last entry,
		// because the condition skips i equal to functionCount - 1.
		String alternatives = "";
		for (int i = 0; i < functionCount; i++) {
			alternatives = alternatives + markerHash + subs[i] + markerHash;
			if (i < functionCount - 1) {
				alternatives = alternatives + "|";
			}
		}
		return alternatives;
	}

	/**
	 * Each name with its opening parenthesis, e.g. "sin(", becomes the placeholder at the same
	 * index in subs, wrapped in markerHash, e.g. "#S#". No name is a substring of another, so loop
	 * order does not change the result.
	 */
	private static String addHashesToFunctionNames(String s) {
		for (int i = 0; i < Expression2.functionCount; i++) {
			String str = functions[i];
			String substitute = Expression2.subs[i];
			s = s.replace(str, Expression2.markerHash + substitute
					+ Expression2.markerHash);
		}
		return s;
	}

	public static boolean equalsNullSafe(Object object1, Object object2) {
		return (object1 == null && object2 == null)
				|| (object1 != null && object2 != null && object1
						.equals(object2));
	}

	// Removes spaces, replaces PI by its value and makes implicit
	// multiplications explicit
	public static String normalize(String expression) {
		// Only the space character is removed.
		String removeSpaceString = expression.replace(" ", "");

		// PI is replaced before the function names are hashed. Each name together with its "("
		// then becomes a placeholder, so the letters of "sin" cannot later be read as implicit
		// products like s times i times n.
		String expr = Expression2.addHashesToFunctionNames(piPattern.matcher(
				removeSpaceString).replaceAll("3.141592653589793"));

		String functionRegex = functionSpotterRegex();

		// Each round compiles a fresh matcher, because the previous replace changed expr. The loop
		// ends once no placeholder has a letter, digit, ")" or hash directly to its left. For
		// example, "2#S#x)" becomes "2" + TIMES + "#S#x)".
		while (true) {
			Matcher matcherParenthesised = compilePattern(functionRegex)
					.matcher(expr);

			if (!matcherParenthesised.find()) {
				break;
			}

			String functionName = matcherParenthesised.group(0);

			String replacementName = functionName.substring(0, 1)
					+ MathTextCleaner.TIMES + functionName.substring(1);

			// replace changes every occurrence of the matched text at once, so identical spots are
			// fixed in a single round.
			expr = expr.replace(functionName, replacementName);
		}

		// The spotter has two alternatives. The first is a letter, digit or ")" followed by a
		// letter or "(", so "3x", "xy" and ")(" all match. The second is a letter or ")" followed
		// by a number of at least two digits. Each match gets TIMES inserted after its first
		// character.
		String implicitMultiplication = Expression2.getSpotter();
		while (true) {
			Matcher matcher = compilePattern(implicitMultiplication)
					.matcher(expr);

			if (!matcher.find()) {
				break;
			}

			String match = matcher.group(0);
			String leftSide = match.substring(0, 1);
			String rightSide = match.substring(1);

			String converted = leftSide + MathTextCleaner.TIMES + rightSide;

			expr = expr.replace(match, converted);
		}

		// Placeholders are turned back into their function names only after both passes. Before
		// this point the hashes keep the names out of the letter-to-letter rule.
		expr = Expression2.removeHashesFromFunctionNames(expr);

		// This clears the extra sign that the function pass adds inside nested calls. For example,
		// "#S##C#x))" becomes "#S#*#C#x))", which turns into "sin(*cos(x))" and then into
		// "sin(cos(x))".
		expr = expr.replaceAll("\\(\\*", "(");

		return expr;
	}

	private static String removeHashesFromFunctionNames(String s) {
		for (int i = 0; i < functionCount; i++) {
			String function = functions[i];
			String substitute = subs[i];
			s = s.replace(markerHash + substitute + markerHash, function);
		}
		return s;
	}

	private static String getSpotter() {
		String z = "(([a-zA-Z0-9\\)][a-zA-Z\\(])|([a-zA-Z\\)]\\d+\\.?\\d+))";
		return z;
	}

	public static final Expression2 ofDouble(Double d) {
		// Plain notation, as Expression.toString writes it: the minus of "1.0E-4" would split it.
		return new Expression2(d.toString().contains("E") ? Numbers.format(d) : d.toString());
	}

	/**
	 * This passes true as the Workings option and runs normalize on the text.
	 */
	public static final Expression2 fromString(String s) {
		return new Expression2(s, true);
	}

	/**
	 * The term "1" is parsed only to make a one-slot list. The slot is then overwritten with a
	 * clone of lterm, and the term's own context becomes the Workings.
	 */
	public static final Expression2 ofTerm(Expression lterm) {
		Expression2 ret = new Expression2("1");
		ret.workings = lterm.context;
		ret.getTerms().set(0, lterm.clone());
		return ret;
	}

	/**
	 * Each pattern string is compiled once and then served from patt.
	 */
	public static Pattern compilePattern(String patternString) {
		if (!patt.containsKey(patternString)) {
			patt.put(patternString, Pattern.compile(patternString));
		}
		return patt.get(patternString);
	}

	public List<Boolean> termsContainType(Expression.TermType type) {
		return termsContainTypeWith(type, "");
	}

	/**
	 * Each term is replaced, in order, by the pieces returned from its expandToList, and the
	 * resulting list replaces termList.
	 */
	public Expression2 flattenTerms() {
		List<Expression> termList = new ArrayList<Expression>();
		for (Expression term : getTerms()) {
			termList.addAll(term.expandToList());
		}
		setTerms(termList);
		return this;
	}

	public List<Boolean> termsContainTypeWith(Expression.TermType termType, String variable) {
		List<Boolean> checkTerms = new ArrayList<Boolean>();
		for (Expression term : getTerms()) {
			checkTerms.add(term.containsTypeWith(termType, variable));
		}
		return checkTerms;
	}

	/**
	 * Sums the signed start values of all terms.
	 */
	public double evaluateNumeric() {
		// Adds each term's signed first value. For an empty list the result is 0.0.
		double resultValue = 0d;
		for (Expression term : getTerms()) {
			resultValue += term.signedFirstValue();
		}
		// A step is recorded after the sum, and the terms themselves are left unchanged.
		triggerExpressionChanged();
		return resultValue;
	}

	public boolean containsVariable(String variable) {
		return variables().contains(variable);
	}

	@Override
	public Expression2 clone() {
		// This copy round-trips through text. The terms are re-parsed from toString without
		// normalize, and the same Workings object is reused.
		return new Expression2(toString(), workings);
	}

	public Expression2 inverse() {
		Expression2 recipTerm = clone();
		Expression2 one = new Expression2("1", true);
		// multiplyBy divides each term of "1" by the clone taken as one operand, which gives the
		// reciprocal of this expression.
		return one.multiplyBy(recipTerm);
	}

	public String toRoundedString(int decimals) {
		// Rounding is done on a clone, so this expression keeps its full precision.
		Expression2 sequence = clone();
		sequence.round(decimals);
		return sequence.toString();
	}

	/**
	 * This is true when no term's sign equals PLUS. It is also true for an empty term list.
	 */
	public boolean allTermsNegative() {
		return !signs()
				.contains(MathTextCleaner.PLUS);
	}

	/**
	 * These three tests look at a single term only. "2+3" has two terms, so it is not constant by
	 * these tests.
	 */
	public boolean isConstant() {
		return size() == 1 && termList.get(0).isConstant();
	}

	public boolean isOne() {
		return size() == 1 && termList.get(0).isOne();
	}

	public boolean isZero() {
		return size() == 1 && termList.get(0).isZero();
	}

	/**
	 * This appends to termList, so every constructor calls it once on the fresh, empty list.
	 */
	public void initTerms(String expString, Workings expLinks) {
		workings = expLinks;

		expString = expLinks.formatter.encodeFunctions(expString,
				expLinks);

		// Putting a space before every plus and minus lets the split at whitespace cut just before
		// each sign while keeping the sign with its term. For example, "2x-3+y" gives "2x", "-3"
		// and "+y".
		expString = expString.replace(MathTextCleaner.PLUS, " "
				+ MathTextCleaner.PLUS);

		expString = expString.replace(MathTextCleaner.MINUS, " "
				+ MathTextCleaner.MINUS);

		// trim removes the space that a leading sign would otherwise leave before the first term.
		expString = expString.trim();

		String[] aTerms = expString.split("\\s+");

		for (String aTerm : aTerms) {
			// An empty string splits into one empty piece, which holds no term.
			if (aTerm.isEmpty()) {
				continue;
			}
			Expression lterm = new Expression(aTerm, workings);
			char firstCharacter = aTerm.charAt(0);

			termList.add(lterm);
		}
	}

	/**
	 * This only works for a single term and returns false for any other size.
	 */
	public boolean multiplyExponents(Expression2 sequence) {
		if (size() != 1) {
			return false;
		}

		Expression lterm = getTerms().get(0);
		return lterm.multiplyExponents(sequence);
	}

	public Expression2 multiply(Expression2 sequence) {
		return multiplyExcept(sequence, -1, true);
	}

	public Expression2 multiplyExcept(Expression2 sequence,
			int exception, boolean multiplyEverwhereExceptExceptionMode) {
		Expression2 ret = clone();
		// In this mode the whole clone and the whole argument are each taken as one operand, and
		// the result is a one-term product.
		if (multiplyEverwhereExceptExceptionMode == false) {
			return Expression2.ofTerm(Expression.fromOperand(ret)
					.times(Expression.fromOperand(sequence)));
		} else {
			List<Expression> termList = new ArrayList<Expression>();
			int n = size();
			for (int i = 0; i < n; i++) {
				Expression term = this.termList.get(i);
				// An exception of -1 matches no index, so every term is multiplied. The excepted
				// term is cloned instead.
				if (i != exception) {
					term = term.times(Expression.fromOperand(sequence));
				} else {
					term = term.clone();
				}

				termList.add(term);
			}
			ret.setTerms(termList);
			return ret;

		}

	}

	public Expression2 multiplyTerm(Expression lterm) {
		return multiplyTermExcept(lterm, -1);
	}

	/**
	 * splitFactors uses this to multiply every numerator except the one whose own denominator is
	 * being spread.
	 */
	public Expression2 multiplyTermExcept(Expression lterm,
			int exception) {
		Expression2 ret = clone();
		List<Expression> list = new ArrayList<Expression>();

		int n = size();
		for (int i = 0; i < n; i++) {
			Expression term = termList.get(i);
			if (i != exception) {
				term = term.times(lterm);
			} else {
				term = term.clone();
			}
			list.add(term);
		}
		ret.setTerms(list);
		return ret;

	}

	/**
	 * A single term has its sign flipped in place. Otherwise the whole sum becomes one negated
	 * operand, so "a+b" turns into a single term representing -(a+b).
	 */
	public Expression2 negate() {
		if (size() == 1) {
			negateTerms();
		} else {
			Expression lterm = Expression.fromOperand(clone());
			lterm.flipSign();
			termList = new ArrayList<Expression>();
			termList.add(lterm);

		}

		return this;
	}

	/**
	 * Puts all terms over one common denominator. Result slot 0 holds the numerators as an
	 * Expression2, and slot 1 holds the joint denominator as an Expression. At least one term is
	 * needed, because the joint factor starts as null and only a term sets it.
	 */
	public List<Object> splitFactors() {
		int n = size();
		Expression2 numerators = clone();
		List<Expression> factors = new ArrayList<Expression>();
		Expression denominatorJoinTerm = null;
		for (int i = 0; i < n; i++) {
			// splitDivision returns the numerator first and the term's divisor second. The
			// numerator replaces the term in the working copy.
			List<Expression> results = numerators.getTerms().get(i)
					.splitDivision();
			numerators.getTerms().set(i, results.get(0));
			Expression factor = results.get(1);
			factors.add(factor);
			if (denominatorJoinTerm == null) {
				denominatorJoinTerm = results.get(1);
			} else {
				denominatorJoinTerm = denominatorJoinTerm.times(results
						.get(1));
			}
		}

		// Each numerator is multiplied by every other term's divisor. For a/2 + b/3 the numerators
		// go from [a, b] to [a, b*2] and then to [a*3, b*2], over the denominator 2*3.
		for (int i = 0; i < n; i++) {
			Expression factor = factors.get(i);
			// A constant divisor of 1 is skipped, since multiplying by it changes nothing.
			if (((factor.isConstant() && factor.firstValue() != 1d) || !factor
					.isConstant())) {
				numerators = numerators.multiplyTermExcept(factor, i);
			}
		}
		denominatorJoinTerm.collectTerms();

		List<Object> ret = new ArrayList<Object>();

		ret.add(numerators);
		ret.add(denominatorJoinTerm);

		return ret;
	}

	/**
	 * This returns -1 for an empty expression; otherwise it is the largest highestExponent among
	 * the terms.
	 */
	public int maxExponent() {

		int hCF = -1;
		for (Expression lterm : getTerms()) {
			int exp = lterm.highestExponent();

			hCF = Math.max(hCF, exp);
		}
		return hCF;
	}

	public List<Integer> exponents() {
		List<Integer> exponentList = new ArrayList<Integer>();
		for (Expression lterm : getTerms()) {
			exponentList.add(lterm.highestExponent());
		}
		return exponentList;
	}

	public List<Integer> exponentsOf(Object term) {
		int n = size();
		List<Integer> exponents = new ArrayList<Integer>();
		for (int i = 0; i < n; i++) {
			exponents.add(Integer
					.valueOf(termList.get(i).exponentOf(term)));
		}
		return exponents;
	}

	public List<Integer> exponentsOfString(String t) {
		List<Integer> exponents = new ArrayList<Integer>();
		int n = size();
		for (int i = 0; i < n; i++) {
			exponents.add(Integer.valueOf(termList.get(i)
					.exponentOfVariable(t)));
		}
		return exponents;
	}

	@SuppressWarnings("unchecked")
	public List<Expression2> termsOf(String var) {
		int n = size();
		List<Expression2> results = new ArrayList();
		for (int i = 0; i < n; i++) {
			Expression2 result = termList.get(i).termFor(var);
			results.add(result);
		}
		return results;
	}

	/**
	 * The argument is added as one bracketed term rather than term by term. A null argument leaves
	 * this expression unchanged.
	 */
	public Expression2 add(Expression2 sequence) {
		if (sequence == null) {
			return this;
		}
		return addTerm(Expression.fromOperand(sequence));
	}

	public Expression2 powerOf(double a) {
		return powerOf(ofDouble(a));
	}

	/**
	 * The term is cloned, so later edits to the caller's term do not reach this list.
	 */
	public Expression2 addTerm(Expression lterm) {
		if (lterm == null) {
			return this;
		}
		getTerms().add(lterm.clone());
		return this;
	}

	/**
	 * An argument of 1 returns an unchanged clone. Otherwise the base is bracketed unless
	 * it is a single constant term.
	 */
	public Expression2 powerOf(Expression2 sequence) {

		if (sequence.isOne()) {
			return clone();
		}

		if (isConstant()) {
			return new Expression2(toString() + "^(" + sequence.toString()
					+ ")", true);
		} else {
			return new Expression2("(" + toString() + ")^("
					+ sequence.toString() + ")", true);
		}
	}

	/**
	 * Each pass merges a term with the first later compatible term via addLikeTerm and drops the later
	 * one. Passes repeat until the count stops shrinking, so three like terms need two passes.
	 */
	public void combineLikeTerms() {
		while (true) {

			List<Expression> newTerms = new ArrayList<Expression>();
			List<Integer> duplicateIndices = new ArrayList<Integer>();
			int n = size();

			for (int term = 0; term < n; term++) {
				// Indices already merged into an earlier term are skipped, so their terms are not
				// copied again.
				if (duplicateIndices.contains(term)) {
					continue;
				}

				boolean termSimplifiedFlag = false;
				for (int nextTerm = term + 1; nextTerm < n; nextTerm++) {
					if (termList.get(term).isCompatibleWith(
							termList.get(nextTerm))) {
						// For 2x + 3x + 4x, the first pass merges 2x with 3x into 5x and keeps 4x,
						// giving two terms. The next pass gives 9x, and a third pass finds nothing
						// and stops.
						newTerms.add(termList.get(term).addLikeTerm(termList.get(nextTerm)));
						duplicateIndices.add(nextTerm);

						termSimplifiedFlag = true;
						break;
					}
				}
				if (!termSimplifiedFlag) {
					newTerms.add(termList.get(term));
				}
			}

			if (newTerms.size() == n) {
				break;
			}

			setTerms(newTerms);
		}
	}

	/**
	 * Steps are only recorded when a Workings object is present.
	 */
	public void triggerExpressionChanged() {
		if (workings != null) {
			workings.addStep();
		}
	}

	public List<String> signs() {
		List<String> signs = new ArrayList<String>();

		int n = size();
		for (int i = 0; i < n; i++) {
			signs.add(getTerms().get(i).getSign());
		}

		return signs;
	}

	/**
	 * subList().clear() removes the terms from the live list in place. An out-of-range start or
	 * length throws IndexOutOfBoundsException.
	 */
	public void removeRange(int start, int length) {
		getTerms().subList(start, start + length).clear();
		// An empty result gets a "0" term. That term is built without this expression's Workings.
		if (getTerms().size() == 0) {
			termList.add(new Expression("0"));
		}

	}

	public List<String> variables() {
		List<String> vars = new ArrayList<String>();
		for (Expression lterm : getTerms()) {
			vars = Numbers
					.union(vars, lterm.getVariables());
		}
		return Numbers.distinct(vars);
	}

	/**
	 * Each term is rounded in place, unlike toRoundedString, which works on a copy.
	 */
	public void round(int decimals) {
		int n = size();
		for (int j = 0; j < n; j++) {
			Expression currentTerm = getTerms().get(j);
			currentTerm.round(decimals);
		}
	}

	@Override
	public boolean equals(Object lterm) {
		if (lterm == null) {
			return false;
		} else if (!Expression2.class
				.isAssignableFrom(lterm.getClass())) {
			return false;
		}

		Expression2 expr = (Expression2) lterm;

		// The check runs in both directions, so the comparison ignores order but counts repeats.
		// "x+y" equals "y+x", but "x+x" does not equal "x+y".
		return containsTheTermsOf(expr) && expr.containsTheTermsOf(this);
	}

	public boolean simplifyPowers() {
		int n = size();
		boolean matches = false;
		for (int i = 0; i < n; i++) {
			Expression currentTerm = termList.get(i);
			if (matches || currentTerm.simplifyPowers()) {
				matches = true;
			} else {
				matches = false;
			}

		}
		return matches;
	}

	/**
	 * sortDescending reorders this expression before its string is appended, and the list is
	 * skipped if that string is already present. The decorated list comes from workings, which
	 * must not be null here.
	 */
	public List<String> getResultsList() {
		List<String> signs = resultStrings();

		sortDescending();
		String string = toString();
		if (!signs.contains(string)) {
			signs.add(string);
		}

		signs = workings.decorate(signs);

		return signs;
	}

	public void removeZeroTerms() {
		List<Expression> takenTerms = new ArrayList<Expression>();
		for (Expression term : getTerms()) {
			// Each term is collected before its product is tested, so a term whose parts cancel to
			// zero is dropped.
			term.collectTerms();
			if (term.productValue() != 0d) {
				takenTerms.add(term);
			}
		}
		// If every term was zero, a single "0" term sharing this Workings is kept.
		if (takenTerms.size() == 0) {
			takenTerms.add(new Expression("0", workings));
		}
		termList = takenTerms;
	}

	public List<String> resultStrings() {
		return getStrings(null, null);
	}

	public List<Expression> derivativeTerms(String variable) {

		Expression2 clone = clone();
		Expression2 expr = clone.differentiate(variable);
		return expr.getTerms();

	}

	public List<String> getStrings(ExpressionText.Renderer generator, Object gParam) {

		// A null renderer falls back to ExpressionText.describe. resultStrings passes null for
		// both arguments and gets this default.
		if (generator == null) {
			generator = new ExpressionText.Renderer() {
				@Override
				public List<String> render(Object gen, Object genParam) {
					return ExpressionText.describe(gen, genParam);
				}
			};
		}

		return generator.render(this, gParam);
	}

	public List<Double> coefficients() {
		int n = size();
		List<Double> coeffs = new ArrayList<Double>();
		for (int i = 0; i < n; i++) {
			Expression currentTerm = getTerms().get(i);
			coeffs.add(Double.valueOf(currentTerm.productValue()));
		}
		return coeffs;
	}

	public Expression2 sortDescending() {
		return sortByExponent(null);
	}

	/**
	 * Gathers the terms of a clone by their exponent of the given factor. Terms with exponent 0 or
	 * below are left unchanged, while the other exponents become one factor times a sum. The
	 * exponent must not be null, because its toString is used to build the factor.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Expression2 groupByExponent(Object exponent) {
		Expression2 copy = clone();
		// A LinkedHashMap keeps the exponents in first-seen order. For exponents [2,1,2,0] the map
		// is {2:[0,2], 1:[1], 0:[3]}, and sorting gives the keys [0,1,2].
		Map<Integer, List<Integer>> exponentTermMap = new LinkedHashMap<Integer, List<Integer>>();
		int termIndex = 0;
		for (Integer currentExponentInteger : copy
				.exponentsOf(exponent)) {
			int currentExponent = currentExponentInteger.intValue();

			if (exponentTermMap.containsKey(Integer.valueOf(currentExponent))) {
				exponentTermMap.get(Integer.valueOf(currentExponent)).add(
						Integer.valueOf(termIndex));
			} else {
				List<Integer> indexList = new ArrayList<Integer>();
				indexList.add(Integer.valueOf(termIndex));
				exponentTermMap
						.put(Integer.valueOf(currentExponent), indexList);
			}
			termIndex++;
		}
		List exponents = Numbers.toList(exponentTermMap.keySet());
		Collections.sort(exponents);

		List<Expression> takenTerms = new ArrayList<Expression>();

		for (Integer currentExponentInteger : (List<Integer>) exponents) {
			int currentExponent = currentExponentInteger.intValue();
			List<Integer> constituentTerms = exponentTermMap
					.get(Integer.valueOf(currentExponent));
			String strExp = exponent.toString();
			Expression2 result = null;
			Expression currentExponentValue;
			Expression2 exponentSequence;
			if (currentExponent == 1) {
				currentExponentValue = new Expression(strExp);
				exponentSequence = null;
			} else if (currentExponent > 1) {
				Expression2 part = null;

				// A one-character factor is written with a superscript directly, as in x², while a
				// longer factor is bracketed first.
				if (strExp.length() == 1) {
					part = new Expression2(strExp
							+ HtmlFormatter.fillPlaceholder(Integer.valueOf(currentExponent),
									HtmlFormatter.superscriptFormat));
				} else {
					part = new Expression2("(" + strExp + ")"
							+ HtmlFormatter.fillPlaceholder(Integer.valueOf(currentExponent),
									HtmlFormatter.superscriptFormat));
				}

				currentExponentValue = part.getTerms().get(0);
				exponentSequence = new Expression2("" + currentExponent);
			} else {
				exponentSequence = null;
				currentExponentValue = null;
			}

			for (int i : constituentTerms) {
				Expression currentTerm = copy.getTerms().get(i);

				if (currentExponent <= 0) {
					takenTerms.add(currentTerm);
				} else {
					currentTerm = currentTerm.removeTerm(exponent,
							Expression.Connector.TIMES, exponentSequence);

					if (result == null) {
						result = Expression2.ofTerm(currentTerm);
					} else {
						result.addTerm(currentTerm);
					}
				}

			}

			if (currentExponent > 0) {
				// Every positive key has at least one index, so result is never null here. If the
				// remaining sum is one, the group is just the factor.
				if (result.isOne()) {
					takenTerms.add(currentExponentValue);
				} else {
					Expression resultSubExpr2Joined = null;

					if (result.isConstant()) {
						resultSubExpr2Joined = Expression.fromDouble(
								result.constantValue()).times(
								currentExponentValue);
					} else {
						// When the bracketed sum starts with a minus, the factor and every term of
						// the sum flip their signs together. The bracket then opens with a plus,
						// and the product keeps its value.
						if (result.getTerms().get(0).getSign()
								.equals(MathTextCleaner.MINUS)) {
							currentExponentValue.flipSign();
							result.negateTerms();
						}
						resultSubExpr2Joined = Expression.fromOperand(result)
								.times(currentExponentValue);
						resultSubExpr2Joined.collectTerms();
					}
					takenTerms.add(resultSubExpr2Joined);
				}
			}
		}

		// Groups were added in ascending exponent order. Reversing the list puts the highest
		// exponent first, which for the keys [0,1,2] means the group for 2.
		Collections.reverse(takenTerms);
		copy.setTerms(takenTerms);
		copy.flattenTerms();
		return copy;
	}

	public Expression2 sortByExponent(Object term) {
		int termsCount = size();
		if (termsCount < 2) {
			return this;
		}
		boolean sWitch = true;
		while (sWitch) {
			sWitch = false;
			// This is a bubble sort by exponentOf(term), highest first. It only swaps on a strict
			// less-than, so equal exponents keep their order.
			for (int i = 0; i < termsCount - 1; i++) {
				Expression term0 = termList.get(i);
				Expression term1 = termList.get(i + 1);
				if (term0.exponentOf(term) < term1
						.exponentOf(term)) {
					Expression buff = termList.get(i);
					getTerms().set(i, termList.get(i + 1));
					getTerms().set(i + 1, buff);
					sWitch = true;
				}
			}
			// After each pass the smallest exponent is in its final place at the end, so the next
			// pass scans one position less.
			termsCount--;
		}
		return this;
	}

	public int size() {
		return getTerms().size();
	}

	/**
	 * Copies size terms starting at offset. If the range runs past the last term, the collected
	 * terms are not used and the "0" expression is returned.
	 */
	public Expression2 subRange(int offset, int size) {
		Expression2 ret = new Expression2("0");
		List<Expression> list = new ArrayList<Expression>();
		for (int i = 0; i < size; i++) {
			if (i + offset >= size()) {
				return ret;
			}
			list.add(getTerms().get(i + offset).clone());
		}
		ret.setTerms(list);
		return ret;
	}

	/**
	 * Builds a new expression from removeVariable applied to each term. It shares this
	 * expression's Workings.
	 */
	public Expression2 differentiate(String t2) {

		int n = size();
		Expression2 newSequence = new Expression2("1", workings);
		List<Expression> list = new ArrayList<Expression>();
		for (int i = 0; i < n; i++) {
			Expression ans = termList.get(i).removeVariable(t2);
			list.add(ans);
		}
		newSequence.setTerms(list);

		return newSequence;
	}

	public void substituteValues(Map<String, Double> values) {
		for (Expression lterm : getTerms()) {
			lterm.substituteValues(values);
		}

	}

	public int getHCFOfStartExponents() {

		int hCF = Numbers.highestCommonFactor(getStartExponents())
				.intValue();
		return hCF;
	}

	/**
	 * A null map leaves every term unchanged.
	 */
	public void replaceSymbols(Map<String, Expression2> txVals,
			String variable) {
		if (txVals == null) {
			return;
		}

		for (Expression lterm : getTerms()) {
			lterm.substituteExpressions(txVals, variable);
		}
	}

	public List<Integer> getStartExponents() {
		int n = size();
		List<Integer> exponents = new ArrayList<Integer>();
		for (int i = 0; i < n; i++) {
			Expression currentTerm = termList.get(i);
			exponents.add(Integer.valueOf(currentTerm.minExponent()));
		}
		return exponents;
	}

	/**
	 * Subtracts the whole argument as one negated term. A null argument leaves this expression
	 * unchanged.
	 */
	public Expression2 addNegatedExpr(Expression2 sequence) {
		if (sequence == null) {
			return this;
		}
		return addNegatedTerm(Expression.fromOperand(sequence));
	}

	/**
	 * The list starts with one empty string so that combineLists has something to join with the
	 * strings from the first term. The rendered strings of this expression are appended at the
	 * end.
	 */
	public List<String> expandStrings(String var) {

		List<String> strings = new ArrayList<String>();
		strings.add("");
		int n = size();
		for (int i = 0; i < n; i++) {
			Expression term = termList.get(i);
			List<String> strData = term
					.differentiate(var);

			getTerms().set(i, term);

			strings = ExpressionText.combineLists(strings, strData, Expression2.class, false,
					false);
		}
		strings.addAll(resultStrings());

		strings = ExpressionText.normalizeSigns(strings);
		return strings;
	}

	/**
	 * The clone is flipped, so the caller's term keeps its sign.
	 */
	public Expression2 addNegatedTerm(Expression lterm) {
		lterm = lterm.clone();
		lterm.flipSign();
		return addTerm(lterm);
	}

	/**
	 * Each term of a clone is divided by the whole argument taken as one operand. inverse relies
	 * on this when it builds 1 over an expression.
	 */
	public Expression2 multiplyBy(Expression2 sequence2) {
		Expression2 ret = this.clone();
		List<Expression> list = new ArrayList<Expression>();
		for (Expression term : getTerms()) {
			Expression term2 = term.divideByOperand(sequence2);
			list.add(term2);
		}
		ret.setTerms(list);
		return ret;
	}

	public Expression2 negateTerms() {
		for (Expression lterm : getTerms()) {
			lterm.flipSign();
		}

		return this;
	}

	/**
	 * Each term of a clone is divided by lterm. factorizeSteps uses this to take out the
	 * coefficient HCF and the common variable factor.
	 */
	public Expression2 multiplyAllBy(Expression lterm) {
		Expression2 ret = clone();
		List<Expression> list = new ArrayList<Expression>();
		for (Expression term : ret.getTerms()) {
			term = term.divide(lterm);
			list.add(term);
		}
		ret.setTerms(list);
		return ret;
	}

	public boolean containsTheTermsOf(Expression2 sequence) {
		if (size() != sequence.size()) {
			return false;
		}

		boolean matched = true;

		// Records which terms of the other expression are already paired, so one term there cannot
		// match two equal terms here.
		List<Integer> termsMatched = new ArrayList<Integer>();
		for (Expression riterm : getTerms()) {
			matched = false;

			int i = 0;
			for (Expression sTerm : sequence.getTerms()) {
				if (riterm.equals(sTerm)) {
					if (!termsMatched.contains(Integer.valueOf(i))) {
						matched = true;
						termsMatched.add(Integer.valueOf(i));
						break;
					}
				}
				i++;
			}
			if (!matched) {
				break;
			}
		}

		// This is true if both expressions are empty, because matched starts as true and the loop
		// never runs.
		return matched;
	}

	public List<Expression> getTerms() {
		return termList;
	}

	/**
	 * Destructive: after summing, the terms are replaced by one numeric term holding the result. A
	 * step is recorded for each term and once more at the end.
	 */
	public double evaluate(Map<String, Double> values) {
		double value = 0d;
		for (Expression lterm : getTerms()) {
			value += lterm.evaluate(values);
			triggerExpressionChanged();
		}

		// Sums within EPSILON of zero become exactly 0 before rounding to PRECISION.
		if (Math.abs(value) < MathTextCleaner.EPSILON) {
			value = 0d;
		}

		value = Numbers.round(value, MathTextCleaner.PRECISION);


		getTerms().clear();
		getTerms().add(new Expression(value + "", workings));
		triggerExpressionChanged();

		return value;

	}

	public void setTerms(List<Expression> terms) {
		this.termList = terms;
	}

	/**
	 * Builds a phrase such as "Substituting x by 2.0  and y by 3.0 ". The key before last gets "
	 * and ", and earlier keys get ", ". It then evaluates the expression and puts the phrase in
	 * front of all logged steps. Workings must not be null.
	 */
	public double evaluateWithSteps(
			Map<String, Double> values) {

		StringBuilder bld = new StringBuilder("");

		if (values != null && values.size() > 0) {
			bld.append("Substituting ");

			int n = values.size();
			int j = 0;
			for (String key : values.keySet()) {
				bld.append(key + " by " + String.valueOf(values.get(key)) + " ");

				if (j == n - 2 && n >= 2) {
					bld.append(" and ");
				} else if (j < n - 1) {
					bld.append(", ");
				}
				j++;
			}

			// Values are put into the terms before evaluate, which still gets the same map.
			substituteValues(values);

			String strAfterEvaluation = toString();

			triggerExpressionChanged();

		} else {
			// A null or empty map becomes an empty map, and the phrase stays empty.
			values = new LinkedHashMap<String, Double>();
		}
		double value =  evaluate(values);

		// The phrase is inserted at index 0, ahead of the steps that evaluate just logged.
		workings.steps.add(0, HtmlFormatter.fillPlaceholder(bld.toString(), HtmlFormatter.blueBoldFormatTwo));

		return value;
	}

	@Override
	public String toString() {
		if (size() == 0) {
			return "";
		}
		String string = "";

		for (Expression lterm : getTerms()) {
			String sign = lterm.getSign();
			string += lterm.toString();
		}

		if (string.equals("")) {
			return "";
		}

		// Only a single leading PLUS character is dropped. For example, "+2x-3" becomes "2x-3".
		string = string.substring(0, 1).equals(MathTextCleaner.PLUS) ? string
				.substring(1) : string;

		return string;
	}

	/**
	 * This is false if any term reports an exponent of -1 or if no term reaches an exponent of 1.
	 */
	public boolean isPolynomial() {
		List<Integer> exponents = exponents();
		boolean isPolynomial = !exponents.contains(-1) && maxExponent() >= 1;
		return isPolynomial;
	}

	public Map<String, Object> solveSteps() {
		List<String> steps = new ArrayList<String>();
		Map<String, String> workings = new LinkedHashMap<String, String>();

		Map<String, Object> factorisation = factorizeSteps();

		// The answer is the joint factor from factorizeSteps wrapped as an expression. The single
		// " = answer" line is stored under "workings".
		String answer = ofTerm((Expression) factorisation.get("jointerm")).toString();

		steps.add(" = " + answer);

		factorisation.put("answer", answer);
		factorisation.put("workings", steps);
		return factorisation;
	}

	/**
	 * The returned map holds "jointerm", "factors", "hcf", "exprWithoutHCF", and "unknownTerm"
	 * when no common variable exists. "jointerm" stays null when the HCF is 1 or less, no variable
	 * is common to all terms, and the remaining expression is constant.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> factorizeSteps() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		List<Expression2> factorList = new ArrayList<Expression2>();
		map.put("jointerm", null);
		map.put("factors", factorList);

		Expression2 expressionWithoutFactors = clone();

		int n = size();
		List<Double> coeffs = coefficients();

		int hCF = Numbers.highestCommonFactor(coeffs);
		map.put("hcf", hCF);

		Expression hcfTerm2 = null;
		// The coefficient HCF is only taken out when it is above 1. For example, coefficients [6,
		// 9] give 3, and each term is divided by 3.
		if (hCF > 1) {
			expressionWithoutFactors = expressionWithoutFactors
					.multiplyAllBy(new Expression("" + hCF, workings));
			List<String> results = expressionWithoutFactors
					.resultStrings();
			hcfTerm2 = new Expression("" + hCF, workings);
			factorList.add(fromString("" + hCF));
		}
		map.put("exprWithoutHCF", expressionWithoutFactors.clone());

		List<String> variables = expressionWithoutFactors.variables();
		int nVars = variables.size();
		String hcfTermString = "";
		// The variable factor is built up across variables. Exponents [2,1] in x give "x", and
		// then exponents [2,2] in y extend it to "x*y^(2)".
		for (int i = 0; i < nVars; i++) {
			List<Integer> exps = exponentsOfString(variables.get(i));

			// A variable with exponent 0 or -1 in some term is not common to all terms, so it is
			// left out. The exponents are read from this original expression.
			if (exps.contains(0) || exps.contains(-1)) {
				continue;
			}
			int ex = Numbers.highestCommonFactor(exps);

			String variableTerm = "";

			if (!hcfTermString.equals("")) {
				variableTerm += hcfTermString;
				variableTerm += "*";
			}

			variableTerm += variables.get(i);
			if (ex > 1) {
				variableTerm += "^(" + ex + ")";
			}

			hcfTermString = variableTerm;
		}

		Expression hcfTerm = null;
		if (hcfTermString.equals("")) {
			map.put("unknownTerm", null);
		} else {
			hcfTerm = new Expression(hcfTermString, workings);
			expressionWithoutFactors = expressionWithoutFactors
					.multiplyAllBy(hcfTerm);
			List<String> unmodifiedWorkings = expressionWithoutFactors
					.resultStrings();

			expressionWithoutFactors.removeZeroTerms();

			hcfTerm2 = hcfTerm2 == null ? hcfTerm.clone() : hcfTerm2
					.times(hcfTerm);
			factorList
					.add(ofTerm(hcfTerm));
		}

		// Only a non-constant remainder is passed to Factoriser. Its joint factor is multiplied
		// onto any HCF or variable factor already found.
		if (!expressionWithoutFactors.isConstant()) {
			Map<String, Object> first = Factoriser
					.factorize(expressionWithoutFactors);

			Expression joinTerm = (Expression) first.get("jointerm");
			hcfTerm2 = hcfTerm2 != null ? hcfTerm2.times(joinTerm)
					: joinTerm;
			map.put("jointerm", hcfTerm2);

			factorList.addAll((List<Expression2>) first.get("factors"));
		}
		map.put("jointerm", hcfTerm2);

		return map;
	}
	
	/**
	 * This returns 0.0 both for the constant 0 and for any non-constant expression.
	 */
	public double constantValue() {
		double value = 0d;
		if (isConstant()) {
			value = termList.get(0).firstValue();
		}
		return value;
	}

	/**
	 * A single term is returned as is. Several terms go into the parenthesis format.
	 */
	public String wrappedString() {
		String storedString = null;

		if (size() == 1) {
			storedString = toString();
		} else {
			storedString = HtmlFormatter.fillPlaceholder(toString(), HtmlFormatter.parenthesisFormat);
		}
		return storedString;
	}

	/**
	 * The brackets are left off only for a single one-part term with a PLUS sign and no power at
	 * index 0.
	 */
	public String toBracketedString() {

		String storedString = null;

		if (size() == 1 && getTerms().get(0).size() == 1
				&& getTerms().get(0).getSign().equals(MathTextCleaner.PLUS)
				&& getTerms().get(0).getPowers().get(0) == null) {
			storedString = toString();
		} else {
			storedString = HtmlFormatter.fillPlaceholder(toString(), HtmlFormatter.parenthesisFormat);
		}
		return storedString;
	}

	/**
	 * True unless the joint factor from splitFactors is the constant one.
	 */
	public boolean needsParens() {

		Expression factor = (Expression) splitFactors().get(1);
		return !(factor.isConstant())
				|| (factor.isConstant() && !factor.isOne());
	}

	/**
	 * Splits the terms of a clone by hasUnknown. Slot 0 holds the terms with an unknown and slot 1
	 * the rest, and either slot is null if no term falls in that group.
	 */
	public List<Expression2> splitByVariable() {
		Expression2 variableTerm = null, nonVariableTerm = null;
		List<Expression> terms = clone().getTerms();
		for (Expression term : terms) {
			if (term.hasUnknown()) {
				if (variableTerm == null) {
					variableTerm = ofTerm(term);
				} else {
					variableTerm.addTerm(term);
				}
			} else {
				if (nonVariableTerm == null) {
					nonVariableTerm = ofTerm(term);
				} else {
					nonVariableTerm.addTerm(term);
				}
			}
		}
		List<Expression2> sub = new ArrayList<Expression2>();
		sub.add(variableTerm);
		sub.add(nonVariableTerm);
		return sub;
	}

}
