/*
 * Turns a product term, or a sum of such terms, into an ordered list of step strings that show it
 * being simplified. describe picks the route by exact class. For a product, buildStrings splits
 * the factors into numeric, UNKNOWN, EXPRESSION and remaining (function) groups and folds each
 * group with its own build*Map method. It then merges the groups and writes them back into the
 * same Expression. For a sum, that runs for each term, followed by the flatten, like-term and
 * zero-removal stages. Every build*Map method returns six parallel lists under the keys items,
 * types, connectors, powers, bases and workings, where one index is one factor; mergeResults and
 * insertFromMap read that shape. Step lines from different parts are paired index by index through
 * combineLists, whose joinSum and joinProduct helpers handle signs, operators and brackets.
 */
package algebra;

import algebra.Expression.Connector;
import algebra.Expression.TermType;
import app.numeric.Numbers;
import math2.BaseFunction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static algebra.MathTextCleaner.DIVIDE;
import static algebra.MathTextCleaner.MINUS;
import static algebra.MathTextCleaner.OPERATOR_CHARS;
import static algebra.MathTextCleaner.PLUS;
import static algebra.MathTextCleaner.PRECISION;
import static algebra.MathTextCleaner.SIGN_CHARS;
import static algebra.MathTextCleaner.TIMES;
import static algebra.Expression.invertConnector;
import static algebra.Expression.normalizeConnector;
import static algebra.Expression.typeOf;
import static algebra.HtmlFormatter.fillPlaceholder;
import static app.numeric.TextUtil.contains;
import static app.numeric.Numbers.round;

/**
 * Holds only static helpers and the shared pattern; the nested Renderer interface has the same
 * signature as describe.
 */
public class ExpressionText {

	/**
	 * The pattern comes from Expression2.balancedParentheses and is compiled once into
	 * tokenPattern, which matchesWhole uses to decide whether a side needs brackets added.
	 */
	private static String tokenRegex = Expression2.balancedParentheses;
	private static Pattern tokenPattern = Pattern.compile(tokenRegex);

	/**
	 * Concatenates the six lists of each group map in argument order, so the factors keep the
	 * group order numeric, UNKNOWN, then other. Null or empty maps are skipped, which lets callers
	 * pass groups that had no factors.
	 */
	private static Map<String, Object> mergeResults(Map<String, Object>... inputs) {
		List<Object> items = new ArrayList<>();
		List<TermType> types = new ArrayList<>();
		List<Connector> connectors = new ArrayList<>();
		List<Expression2> powers = new ArrayList<>();
		List<Expression2> bases = new ArrayList<>();
		List<String> workings = new ArrayList<>();
		// Seeding with one empty string makes the first group's lines go through joinSum("", line)
		// as well, and gives a fresh list instead of handing back the group's own list.
		workings.add("");
		int size = 0;
		for (Map<String, Object> result : inputs) {
			if (result == null || result.size() == 0) {
				continue;
			}
			// The group's leading connector is passed through normalizeConnector with the number
			// of factors already merged, so the value can depend on whether the group opens the
			// product. This writes into the input map's own connector list.
			List<Connector> currentConnectors = (List<Connector>) result.get("connectors");
			if (currentConnectors.size() > 0) {
				currentConnectors.set(0, normalizeConnector(currentConnectors.get(0), size));
			}
			items.addAll((List) result.get("items"));
			types.addAll((List) result.get("types"));
			connectors.addAll(currentConnectors);
			powers.addAll((List) result.get("powers"));
			bases.addAll((List) result.get("bases"));
			// Line i of the merged working is line i of each group joined by joinSum, with a
			// shorter group repeating its last line: [a1, a2] with [b1] gives a1 joined to b1,
			// then a2 joined to b1.
			workings = combineLists(workings, (List) result.get("workings"), Expression.class, false, false);
			// One connector per factor, so size counts the merged factors.
			size += currentConnectors.size();
		}
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		// When no group had factors, an empty map comes back; callers read size() > 0 as "this
		// part has factors".
		if (size == 0) {
			return result;
		}
		result.put("items", items);
		result.put("types", types);
		result.put("connectors", connectors);
		result.put("powers", powers);
		result.put("bases", bases);
		result.put("workings", workings);
		return result;
	}

	/**
	 * True only when the first match that find() reports equals the whole input; a match over just
	 * a prefix or a later part gives false, and the caller then adds brackets.
	 */
	public static boolean matchesWhole(String input) {
		Matcher matcher = tokenPattern.matcher(input);
		return matcher.find() && matcher.group(0).equals(input);
	}

	public static List<String> wrapAll(String prefix, List<String> values, String suffix) {
		List<String> result = new ArrayList<>();
		int size = values.size();
		for (int i = 0; i < size; i++) {
			result.add(prefix + values.get(i) + suffix);
		}
		return result;
	}

	/**
	 * Pairs the lists index by index, and the shorter one repeats its last entry: ["a","b","c"]
	 * with ["x"] gives ["ax","bx","cx"]. If either side is empty, the other list object itself is
	 * returned, not a copy.
	 */
	public static List<String> concatPairs(List<String> left, List<String> right) {
		List<String> result = new ArrayList<>();
		int leftSize = left.size();
		int rightSize = right.size();
		int limit = Math.max(leftSize, rightSize);
		if (leftSize == 0) {
			return right;
		}
		if (rightSize == 0) {
			return left;
		}
		for (int i = 0; i < limit; i++) {
			String leftValue = left.get(Math.min(i, leftSize - 1));
			String rightValue = right.get(Math.min(i, rightSize - 1));
			result.add(leftValue + rightValue);
		}
		return result;
	}

	/**
	 * Each value is passed through fillPlaceholder with superscriptFormat before the prefix goes
	 * in front; the power-step loops use this to set a power's working after its base.
	 */
	public static List<String> prefixAll(String prefix, List<String> values) {
		List<String> result = new ArrayList<>();
		for (String value : values) {
			result.add(prefix + fillPlaceholder(value, HtmlFormatter.superscriptFormat));
		}
		return result;
	}

	/**
	 * Joins two parts as terms of a sum. It drops a leading PLUS from left and one leading
	 * operator character from right. Unless right is wrapped or already starts with a sign
	 * character, it gives right a PLUS. With right "" only left's cleanup applies, which is how
	 * expressionStrings calls it.
	 */
	public static String joinProduct(String left, String right, boolean wrapLeft, boolean wrapRight) {
		if (!left.equals("")) {
			if (left.substring(0, 1).equals(PLUS)) {
				left = left.substring(1);
			}
			if (wrapLeft && !matchesWhole(left)) {
				left = "(" + left + ")";
			}
		}
		if (!right.equals("")) {
			if (contains(OPERATOR_CHARS, "" + right.charAt(0))) {
				right = right.substring(1);
			}
			if (!wrapRight && !contains(SIGN_CHARS, "" + right.charAt(0))) {
				right = PLUS + right;
			}
			if (wrapRight && !matchesWhole(right)) {
				right = "(" + right + ")";
			}
		}
		String result = left + right;
		// Removes an operator left at the very front, for example when left was empty and right
		// received a PLUS.
		if (result.length() > 0 && (result.substring(0, 1).equals(PLUS) || result.substring(0, 1).equals(TIMES))) {
			result = result.substring(1);
		}
		return result;
	}

	/**
	 * Merges the exponents of two equal factors. A missing power counts as 1, a power whose
	 * connector is DIVIDE is negated, and the two are added. So x^2 times x gives power 2+1, and
	 * x^2 divided by x^3 gives 2 plus the negated 3. negate is called on the passed power objects
	 * themselves, and callers then set the merged slot's connector to TIMES because the division
	 * now lives in the power.
	 */
	private static Expression2 combineFactors(Expression2 base, Expression2 current, Connector baseConnector, Connector currentConnector, Expression expression) {
		if (base == null) {
			base = new Expression2("1", expression.context);
		}
		if (current == null) {
			current = new Expression2("1", expression.context);
		}
		if (baseConnector == Connector.DIVIDE) {
			base.negate();
		}
		if (currentConnector == Connector.DIVIDE) {
			current.negate();
		}
		return base.add(current);
	}

	/**
	 * Joins two parts as factors of a product. The two signs are combined by the product rule, and
	 * unless right is wrapped or starts with an operator, TIMES is put between nonempty sides.
	 */
	public static String joinSum(String left, String right, boolean wrapLeft, boolean wrapRight) {
		// A side that gets wrapped keeps its MINUS inside the brackets: 2 with -1+y gives 2(-1+y).
		String leftSign = left.startsWith(MINUS) && !(wrapLeft && !matchesWhole(left.substring(1))) ? MINUS : PLUS;
		// The right side's sign follows the same rule as the left's: a MINUS that will end up
		// inside brackets does not count.
		String rightSign = right.startsWith(MINUS) && !(wrapRight && !matchesWhole(right.substring(1))) ? MINUS : PLUS;
		// Equal signs cancel and give no prefix, while different signs give one MINUS in front. So
		// two MINUS signs kept outside brackets vanish, and a single one leads the result.
		String resultSign = leftSign.equals(rightSign) ? "" : MINUS;

		// These literal pairs are collapsed so that a sign written directly before a multiply or
		// divide character does not stay inside the joined text.
		left = left.replace("+*", "*").replace("-*", "*").replace("+/", "/").replace("-/", "/");
		right = right.replace("+*", "*").replace("-*", "*").replace("+/", "/").replace("-/", "/");
		if (left.length() > 0) {
			// The leading sign is dropped because resultSign now carries it, except a MINUS that
			// must stay inside this side's brackets.
			if (contains(SIGN_CHARS, left.substring(0, 1)) && !(left.startsWith(MINUS) && leftSign.equals(PLUS))) {
				left = left.substring(1);
			}
			// A leading TIMES is always dropped; a wrapped side drops a second one too, so the
			// bracket does not open with an operator.
			if (left.length() > 0 && left.substring(0, 1).equals(TIMES)) {
				left = left.substring(1);
			}
			if (wrapLeft && left.substring(0, 1).equals(TIMES)) {
				left = left.substring(1);
			}
			if (wrapLeft && !matchesWhole(left)) {
				left = "(" + left + ")";
			}
		}
		if (right.length() > 0) {
			if (contains(SIGN_CHARS, right.substring(0, 1)) && !(right.startsWith(MINUS) && rightSign.equals(PLUS))) {
				right = right.substring(1);
			}
			// Only an unwrapped right side after a nonempty left gets TIMES in front, so the
			// joined text keeps an operator between the factors.
			if (!wrapRight) {
				if (left.length() > 0) {
					if (!contains(OPERATOR_CHARS, right.substring(0, 1))) {
						right = TIMES + right;
					}
				}
			}
			if (wrapRight && right.substring(0, 1).equals(TIMES)) {
				right = right.substring(1);
			}
			if (wrapRight && !matchesWhole(right)) {
				right = "(" + right + ")";
			}
		}
		// The combined sign goes first. A leading PLUS or TIMES is then cut, as happens when left
		// is empty.
		String result = resultSign + left + right;
		if (result.length() > 0 && (result.substring(0, 1).equals(PLUS) || result.substring(0, 1).equals(TIMES))) {
			result = result.substring(1);
		}
		return result;
	}

	public static List<String> combineSingle(String left, List<String> right, Class type, boolean wrapLeft, boolean wrapRight) {
		List<String> leftList = new ArrayList<>();
		leftList.add(left);
		return combineLists(leftList, right, type, wrapLeft, wrapRight);
	}

	public static List<String> combineWithString(List<String> left, String right, Class type, boolean wrapLeft, boolean wrapRight) {
		List<String> rightList = new ArrayList<>();
		rightList.add(right);
		return combineLists(left, rightList, type, wrapLeft, wrapRight);
	}

	/**
	 * Pairs lines index by index, with the shorter list repeating its last line. With type
	 * Expression.class each pair goes through joinSum (product); any other class uses joinProduct
	 * (sum). An empty side returns the other list object itself, so callers that later add to the
	 * result also add to that list.
	 */
	public static List<String> combineLists(List<String> left, List<String> right, Class type, boolean wrapLeft, boolean wrapRight) {
		List<String> result = new ArrayList<>();
		int leftSize = left.size();
		int rightSize = right.size();
		int limit = Math.max(leftSize, rightSize);
		if (leftSize == 0) {
			return right;
		}
		if (rightSize == 0) {
			return left;
		}
		for (int i = 0; i < limit; i++) {
			String leftValue = left.get(Math.min(i, leftSize - 1));
			String rightValue = right.get(Math.min(i, rightSize - 1));
			String combined;
			if (type.equals(Expression.class)) {
				combined = joinSum(leftValue, rightValue, wrapLeft, wrapRight);
			}
			else {
				combined = joinProduct(leftValue, rightValue, wrapLeft, wrapRight);
			}
			// A repeated line is skipped, so [a, b] with [c] yields one line when both pairs join
			// to the same text.
			if (result.contains(combined)) {
				continue;
			}
			result.add(combined);
		}
		return result;
	}

	public static List<String> normalizeSigns(List<String> values) {
		List<String> result = new ArrayList<>();
		for (String value : values) {
			String normalized = value.replace("+*", "+").replace("-*", "-").replace("/*", "/");
			if (!result.contains(normalized)) {
				result.add(normalized);
			}
		}
		return result;
	}

	/**
	 * The check is on the exact class, so any other class, subclasses of Expression included, is
	 * cast to Expression2. context is not read.
	 */
	public static List<String> describe(Object input, Object context) {
		if (input.getClass().equals(Expression.class)) {
			return productStrings((Expression) input);
		}
		return expressionStrings((Expression2) input);
	}

	/**
	 * Builds the step list for a sum. Each stage rewrites expression in place, and its new text is
	 * appended only when not already present, so a stage that changes nothing adds no line.
	 */
	private static List<String> expressionStrings(Expression2 expression) {
		List<String> result = new ArrayList<>();
		String original = expression.toString();

		// With no variables, the steps come from a fresh Expression2 parsed from the text with
		// flag true and evaluated. The original is then evaluated with its Workings' enabled flag
		// cleared, and the flag is restored afterwards.
		if (expression.variables().size() == 0) {
			result.add(original);
			Expression2 parsed = new Expression2(expression.toString(), true);
			parsed.evaluate(null);
			List<String> steps = parsed.workings.steps;
			Workings preserved = expression.workings;
			boolean wasEnabled = preserved.enabled;
			preserved.enabled = false;
			expression.evaluate(null);
			expression.workings.enabled = wasEnabled;
			return steps;
		}

		// The empty seed makes the first term's lines pass through joinProduct as well.
		result.add("");
		int termCount = expression.size();
		for (int i = 0; i < termCount; i++) {
			// Each term's product lines are built with depth set to the number of terms, and are
			// joined line by line with joinProduct, since Expression2.class selects it. Terms with
			// 3 lines and 1 line give 3 lines, with the second term's only line repeated.
			result = combineLists(result, productStringsAt(expression.termList.get(i), termCount), Expression2.class, false, false);
		}

		if (!result.contains(original)) {
			// The original text is put first if the per-term lines did not already reproduce it;
			// joinProduct with "" just trims a leading PLUS or TIMES.
			result.add(0, joinProduct(original, "", false, false));
		}

		// By now buildStrings has already expanded and regrouped each term in place, so flattening
		// starts from that form.
		expression.flattenTerms();
		String flattened = expression.toString();
		if (!result.contains(flattened)) {
			result.add(joinProduct(flattened, "", false, false));
		}

		// Like terms are combined only after flattening, so terms lifted out of nested parts can
		// merge.
		expression.combineLikeTerms();
		String collected = expression.toString();
		if (!result.contains(collected)) {
			result.add(joinProduct(collected, "", false, false));
		}

		expression.flattenTerms();
		String flattenedAgain = expression.toString();
		if (!result.contains(flattenedAgain)) {
			result.add(joinProduct(flattenedAgain, "", false, false));
		}

		expression.removeZeroTerms();
		// A factor to the power 0 is dropped here, so its term is a constant only now and is
		// combined with the others again: 2*b+1*b^(0)-49 gives 2.0*b-48.0.
		expression.combineLikeTerms();
		String zeroRemoved = expression.toString();
		if (!result.contains(zeroRemoved)) {
			result.add(joinProduct(zeroRemoved, "", false, false));
		}

		// Collapses leftover sign-operator pairs and removes duplicates created by that collapse.
		result = normalizeSigns(result);
		return result;
	}

	private static List<String> productStrings(Expression expression) {
		return buildStrings(expression, 1, 0);
	}

	private static List<String> productStringsAt(Expression expression, int depth) {
		return buildStrings(expression, depth, 0);
	}

	/**
	 * Builds the steps for one product. The factors are regrouped by type, each group is folded,
	 * and the groups are merged back into expression. The simplify stages' lines follow. depth
	 * above 1 marks a term inside a sum; termIndex is not read.
	 */
	private static List<String> buildStrings(Expression expression, int depth, int termIndex) {
		// Captured before expandPowers and reduceNegatives change the expression, so the first
		// line can show the product as given.
		String original = expression.toString();
		expression.expandPowers();
		expression.reduceNegatives();
		int size = expression.size();
		List<Object> baseItems = new ArrayList<>();
		List<TermType> baseTypes = new ArrayList<>();
		List<Expression2> basePowers = new ArrayList<>();
		List<Expression2> baseBases = new ArrayList<>();
		List<Connector> baseConnectors = new ArrayList<>();
		baseItems.add(1);
		baseTypes.add(TermType.INTEGER);
		basePowers.add(null);
		baseBases.add(null);
		baseConnectors.add(Connector.NONE);

		// Read after reduceNegatives, and kept through every clearKeepingSign; it is joined in
		// front of each working line further down.
		String expressionSign = expression.getSign();
		List<Object> sameItems = new ArrayList<>();
		List<TermType> sameTypes = new ArrayList<>();
		List<Connector> sameConnectors = new ArrayList<>();
		List<Expression2> samePowers = new ArrayList<>();
		List<Expression2> sameBases = new ArrayList<>();
		List<Object> differentItems = new ArrayList<>();
		List<TermType> differentTypes = new ArrayList<>();
		List<Connector> differentConnectors = new ArrayList<>();
		List<Expression2> differentPowers = new ArrayList<>();
		List<Expression2> differentBases = new ArrayList<>();
		List<Object> linearItems = new ArrayList<>();
		List<TermType> linearTypes = new ArrayList<>();
		List<Connector> linearConnectors = new ArrayList<>();
		List<Expression2> linearPowers = new ArrayList<>();
		List<Expression2> linearBases = new ArrayList<>();
		List<Object> expressionItems = new ArrayList<>();
		List<TermType> expressionTypes = new ArrayList<>();
		List<Connector> expressionConnectors = new ArrayList<>();
		List<Expression2> expressionPowers = new ArrayList<>();
		List<Expression2> expressionBases = new ArrayList<>();

		for (int i = 0; i < size; i++) {
			TermType type = expression.getTypes().get(i);
			Object item = expression.getItems().get(i);
			Expression2 power = expression.getPowers().get(i);
			Expression2 base = expression.getBases().get(i);
			Connector connector = expression.getConnectors().get(i);

			// Splits the factors into four groups by type. Types in constantTypes are numeric, and
			// UNKNOWN and EXPRESSION have their own groups. Any other type goes to the last group,
			// which buildTermMap casts to BaseFunction.
			if (contains(Expression.constantTypes, type)) {
				sameItems.add(item);
				samePowers.add(power);
				sameTypes.add(type);
				sameBases.add(base);
				sameConnectors.add(connector);
			}
			else if (type == TermType.UNKNOWN) {
				differentItems.add(item);
				differentPowers.add(power);
				differentTypes.add(type);
				differentBases.add(base);
				differentConnectors.add(connector);
			}
			else if (type == TermType.EXPRESSION) {
				if (power != null && power.isConstant() && typeOf(power.constantValue()) == TermType.INTEGER) {
					// An integer power is written out as repeated factors.
					int repeat = Numbers.roundToInt(power.constantValue());
					// A negative count passes the connector through invertConnector and uses the
					// absolute count, so (x+1)^-2 becomes two copies with the inverted connector.
					// A power of 0 gives no copies, so that factor disappears.
					if (repeat < 0) {
						connector = invertConnector(connector);
						repeat = repeat * -1;
					}
					for (int k = 0; k < repeat; k++) {
						// Each copy is a separate clone, so a later in-place multiply or negate on
						// one copy leaves the others unchanged.
						Expression2 copyItem = ((Expression2) item).clone();
						Expression2 copyBase = (base != null) ? base.clone() : null;
						expressionItems.add(copyItem);
						expressionPowers.add(null);
						expressionTypes.add(type);
						expressionBases.add(copyBase);
						expressionConnectors.add(connector);
					}
				}
				else {
					expressionItems.add(item);
					expressionPowers.add(power);
					expressionTypes.add(type);
					expressionBases.add(base);
					expressionConnectors.add(connector);
				}
			}
			else {
				linearItems.add(item);
				linearPowers.add(power);
				linearTypes.add(type);
				linearBases.add(base);
				linearConnectors.add(connector);
			}
		}
		// The factors are written back in the fixed order numeric, UNKNOWN, EXPRESSION, other, and
		// the text of this regrouped product becomes the second line.
		expression.clearKeepingSign();
		expression.appendTerms(sameItems, sameTypes, samePowers, sameBases, sameConnectors);
		expression.appendTerms(differentItems, differentTypes, differentPowers, differentBases, differentConnectors);
		expression.appendTerms(expressionItems, expressionTypes, expressionPowers, expressionBases, expressionConnectors);
		expression.appendTerms(linearItems, linearTypes, linearPowers, linearBases, linearConnectors);
		String unformatted = expression.toString();

		// True when numeric factors exist. It is passed as buildSimpleMap's constant flag, so a 1
		// is put in front of a divided first UNKNOWN factor only when there is no numeric factor
		// to stand before it.
		boolean hasNonLinearTerms = sameItems.size() > 0;
		Map<String, Object> numericResult = buildNumericMap(sameItems, sameTypes, sameConnectors, samePowers, sameBases, expression, 0);
		Map<String, Object> specialResult = buildSimpleMap(differentItems, differentTypes, differentConnectors, differentPowers, differentBases, expression, 0, hasNonLinearTerms);
		Map<String, Object> linearResult = buildLinearMap(linearItems, linearTypes, linearConnectors, linearPowers, linearBases, expression, 0);
		Map<String, Object> expressionResult = buildExpressionMap(expressionItems, expressionTypes, expressionConnectors, expressionPowers, expressionBases, expression, 0);

		List<String> workings;
		Expression summary;
		// There are three outcomes: only non-bracket factors, only bracket factors, or both. In
		// each case the product is rebuilt from the matching map(s).
		Map<String, Object> specialLinearResult = mergeResults(numericResult, specialResult, linearResult);
		if (specialLinearResult.size() > 0 && expressionResult.size() == 0) {
			workings = (List) specialLinearResult.get("workings");
			summary = expression;
			expression.clearKeepingSign();
			expression.insertFromMap(0, specialLinearResult);
		}
		else {
			summary = expression;
			if (expressionResult.size() > 0 && specialLinearResult.size() == 0) {
				workings = (List) expressionResult.get("workings");
				expression.clearKeepingSign();
				expression.insertFromMap(0, expressionResult);
			}
			else {
				// Line i shows the merged non-bracket line i times the bracket-group line i, with
				// the bracket side wrapped.
				workings = combineLists((List) specialLinearResult.get("workings"), (List) expressionResult.get("workings"), Expression.class, false, true);
				List<Connector> nestedConnectors = (List) expressionResult.get("connectors");
				List<Expression2> nestedPowers = (List) expressionResult.get("powers");
				List<Object> nestedItems = (List) expressionResult.get("items");
				List<Expression2> nestedBases = (List) expressionResult.get("bases");
				List<TermType> nestedTypes = (List) expressionResult.get("types");
				nestedItems.size();
				// When the first bracket slot is multiplied and has no power, the merged plain
				// factors are multiplied into that bracket through multiplyTerm, so something like
				// 2 times (x+1) becomes one expression. The product is then rebuilt from the
				// bracket map alone. Otherwise the two groups are placed side by side.
				if (nestedConnectors.get(0) != Connector.DIVIDE && nestedPowers.get(0) == null) {
					Expression nested = new Expression(specialLinearResult, expression.context);
					Expression2 nestedResult = ((Expression2) nestedItems.get(0)).multiplyTerm(nested);
					workings.addAll(nestedResult.resultStrings());
					nestedItems.set(0, nestedResult);
					expressionResult.put("items", nestedItems);
					expression.clearKeepingSign();
					expression.insertFromMap(0, expressionResult);
				}
				else {
					expression.clearKeepingSign();
					expression.insertFromMap(0, specialLinearResult);
					expression.appendFromMap(expressionResult);
				}
			}
		}

		// A lone bracket factor that holds one term is unwrapped by clearing and multiplying by
		// that term, so the product loses the extra bracket level.
		if (expression.size() == 1 && expression.getTypes().get(0) == TermType.EXPRESSION && ((Expression2) expression.getItems().get(0)).size() == 1) {
			Expression singleTerm = ((Expression2) expression.getItems().get(0)).getTerms().get(0);
			expression.clearKeepingSign();
			expression.multiply(singleTerm);
		}

		List<String> output;
		// Nested products (depth above 1) and negative ones that still hold an expression factor
		// wrap each working in parentheses, so the sign prefix covers the whole product.
		if ((depth > 1 || expressionSign.equals(MINUS)) && expression.containsExpression()) {
			output = combineSingle(expressionSign, workings, Expression.class, false, true);
		}
		else {
			output = combineSingle(expressionSign, workings, Expression.class, false, false);
		}

		// Power steps are added only when simplifyPowers reports a change; the simplifyAll and
		// reduceFraction lines are always added, in that order.
		boolean simplifiedPowers = expression.simplifyPowers();
		if (simplifiedPowers) {
			output.addAll(expression.getSteps());
		}
		output.addAll(expression.simplifyAll());
		output.addAll(expression.reduceFraction());

		// The checks use the raw text, but the inserted line goes through joinSum("", …), which
		// can drop a leading PLUS or TIMES, so the inserted line may differ from the text that was
		// checked.
		if (!output.contains(original)) {
			output.add(0, joinSum("", original, false, false));
		}
		if (!output.contains(unformatted)) {
			output.add(1, joinSum("", unformatted, false, false));
		}
		// The summary stays the expression itself unless expanding it gives exactly one
		// expression, which then replaces it.
		if (expression.containsExpression()) {
			List<Expression> expanded = expression.expandToList();
			if (expanded.size() == 1) {
				summary = expanded.get(0);
			}
		}
		output.contains(summary.toString());
		// The normalized summary becomes the last line if it is new.
		summary.normalize();
		String normalizedSummary = summary.toString();
		if (!output.contains(normalizedSummary)) {
			output.add(joinSum("", normalizedSummary, false, false));
		}

		int outputSize = output.size();
		// If the last line equals the first, everything after the first is removed: ["a","b","a"]
		// becomes ["a"], so a round trip shows no steps.
		if (outputSize > 1 && output.get(outputSize - 1).equals(output.get(0))) {
			output.subList(1, outputSize).clear();
		}
		return normalizeSigns(output);
	}

	/**
	 * Folds bracket factors. A factor with no power, or a power exactly 1, is multiplied into slot
	 * 0 or, when divided, slot 1, and one working line is added per fold. Any other factor merges
	 * its power into an equal factor or is appended after the slots. No items gives an empty map.
	 */
	private static Map<String, Object> buildExpressionMap(List<Object> items, List<TermType> types, List<Connector> connectors, List<Expression2> powers, List<Expression2> bases, Expression expression, int level) {
		List<String> workings = new ArrayList<String>();
		List<Object> combinedItems = new ArrayList<Object>();
		List<TermType> combinedTypes = new ArrayList<TermType>();
		List<Connector> combinedConnectors = new ArrayList<Connector>();
		List<Expression2> combinedPowers = new ArrayList<Expression2>();
		List<Expression2> combinedBases = new ArrayList<Expression2>();
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		if (items.size() == 0) {
			return result;
		}
		// Slot 0 collects the multiplied factors, slot 1 the divided ones.
		combinedItems.add(new Expression2("1"));
		combinedTypes.add(TermType.EXPRESSION);
		combinedPowers.add(null);
		combinedBases.add(null);
		combinedConnectors.add(Connector.TIMES);
		combinedItems.add(new Expression2("1"));
		combinedTypes.add(TermType.EXPRESSION);
		combinedPowers.add(null);
		combinedBases.add(null);
		combinedConnectors.add(Connector.DIVIDE);
		int size = items.size();
		// nRed and nBlue count the folds into slot 0 and slot 1; a count of zero means that slot
		// still holds its placeholder 1, which is removed at the end.
		int nRed = 0, nBlue = 0;
		for (int i = 0; i < size; i++) {
			List<String> leftList = new ArrayList<String>();
			List<String> redWorkings = new ArrayList<String>();
			List<String> blueWorkings = new ArrayList<String>();
			// j is the number of factors after index i; they are shown unchanged to the right of
			// each working line.
			int j = size - i - 1;
			TermType type = types.get(i);
			Expression2 item = (Expression2) items.get(i);
			Expression2 power = powers.get(i);
			Expression2 base = bases.get(i);
			Connector connector = connectors.get(i);
			boolean folded;
			// A power is treated as absent only when it is null, or when isOne holds and its value
			// is exactly 1.0.
			if (power != null && (!power.isOne() || power.constantValue() != 1.0)) {
				folded = false;
			}
			else {
				// A constant divisor becomes multiplication by its reciprocal, so dividing by 4
				// turns into times 0.25 and goes into slot 0.
				if (connector == Connector.DIVIDE && item.isConstant()) {
					connector = Connector.TIMES;
					item = new Expression2(Expression2.ofDouble(1.0 / item.constantValue()).toString(), item.workings);
				}
				if (connector != Connector.DIVIDE) {
					// The first fold replaces the placeholder instead of multiplying by it.
					if (nRed == 0) {
						combinedItems.set(0, item);
					}
					else {
						combinedItems.set(0, ((Expression2) combinedItems.get(0)).multiply(item));
					}
					redWorkings = ((Expression2) combinedItems.get(0)).resultStrings();
					nRed++;
				}
				else {
					if (nBlue == 0) {
						combinedItems.set(1, item);
					}
					else {
						combinedItems.set(1, ((Expression2) combinedItems.get(1)).multiply(item));
					}
					blueWorkings = combineSingle("1/", ((Expression2) combinedItems.get(1)).resultStrings(), Expression.class, false, true);
					nBlue++;
				}
				// Each working line is the current slot 0 product, then "1/" with the bracketed
				// slot 1 product, then any appended factors, then the factors not yet visited.
				List<String> workings1 = new ArrayList<String>();
				List<String> workings2 = new ArrayList<String>();
				List<String> workings3 = new ArrayList<String>();
				List<String> workings4 = new ArrayList<String>();
				// redWorkings is empty when this factor went into slot 1, so the text of slot 0
				// with the expression's sign is used instead.
				if (redWorkings.size() <= 0) {
					workings4.add((new Expression(combinedItems.subList(0, 1), combinedTypes.subList(0, 1), combinedPowers.subList(0, 1), combinedBases.subList(0, 1), combinedConnectors.subList(0, 1), expression.getSign(), null)).toString());
					redWorkings = workings4;
				}
				if (nRed > 0) {
					leftList = redWorkings;
				}
				if (blueWorkings.size() > 0) {
					workings1 = blueWorkings;
				}
				else {
					workings1.add((new Expression(combinedItems.subList(1, 2), combinedTypes.subList(1, 2), combinedPowers.subList(1, 2), combinedBases.subList(1, 2), combinedConnectors.subList(1, 2))).toString());
				}
				if (nBlue > 0) {
					leftList = combineLists(leftList, workings1, Expression.class, true, false);
				}
				// Appended factors start at index 2, after the two slots.
				if (combinedItems.size() > 2) {
					workings2.add((new Expression(combinedItems.subList(2, combinedItems.size() - 2 + 2), combinedTypes.subList(2, combinedItems.size() - 2 + 2), combinedPowers.subList(2, combinedItems.size() - 2 + 2), combinedBases.subList(2, combinedItems.size() - 2 + 2), combinedConnectors.subList(2, combinedItems.size() - 2 + 2))).toString());
					leftList = combineLists(leftList, workings2, Expression.class, true, false);
				}
				// The unvisited factors i+1 to the end are shown as they stand.
				if (j > 0) {
					workings3.add((new Expression(items.subList(i + 1, j + i + 1), types.subList(i + 1, j + i + 1), powers.subList(i + 1, j + i + 1), bases.subList(i + 1, j + i + 1), connectors.subList(i + 1, j + i + 1))).toString());
					leftList = combineLists(leftList, workings3, Expression.class, true, false);
				}
				workings.addAll(leftList);
				folded = true;
			}
			if (!folded) {
				// Merge the power into an equal factor, or append the factor.
				boolean isMatch = false;
				int combinedSize = combinedItems.size();
				// The search starts at 1, so the multiplied product in slot 0 never takes a power,
				// while slot 1 and the appended factors can.
				for (int k = 1; k < combinedSize; k++) {
					if (item.equals((Expression2) combinedItems.get(k))) {
						Expression2 value = combineFactors(combinedPowers.get(k), power, combinedConnectors.get(k), connector, expression);
						combinedPowers.set(k, value);
						combinedConnectors.set(k, Connector.TIMES);
						isMatch = true;
						break;
					}
				}
				if (!isMatch) {
					item.resultStrings();
					combinedItems.add(item);
					combinedPowers.add(power);
					combinedTypes.add(type);
					combinedConnectors.add(connector);
					combinedBases.add(base);
				}
			}
		}
		// Placeholders are removed here. Removing slot 0 moves the divided slot to index 0, which
		// is why offset is used: with only divided factors, index 0 is the divided product.
		int offset;
		if (nRed == 0) {
			combinedItems.remove(0);
			combinedTypes.remove(0);
			combinedBases.remove(0);
			combinedPowers.remove(0);
			combinedConnectors.remove(0);
			offset = 0;
		}
		else {
			offset = 1;
		}
		if (nBlue == 0) {
			combinedItems.remove(offset);
			combinedTypes.remove(offset);
			combinedBases.remove(offset);
			combinedPowers.remove(offset);
			combinedConnectors.remove(offset);
		}
		Expression combined = new Expression(combinedItems, combinedTypes, combinedPowers, combinedBases, combinedConnectors);
		// A single expansion replaces combined only for this summary line; the returned lists
		// still hold the unexpanded factors.
		List<Expression> expanded = combined.expandToList();
		if (expanded.size() == 1) {
			combined = expanded.get(0);
		}
		workings.add(joinSum("", combined.toString(), false, false));
		size = combinedPowers.size();
		// Powers exactly 1 are reset to null and produce no line. Any other power gives lines
		// showing the factors before, then TIMES or DIVIDE and the bracketed item, then each line
		// of the power's own working, then the factors after.
		for (int i = 0; i < size; i++) {
			Expression2 item = combinedPowers.get(i);
			if (item != null && item.isOne() && item.constantValue() == 1) {
				combinedPowers.set(i, null);
				continue;
			}
			if (item == null) {
				continue;
			}
			List<String> workings1 = item.resultStrings();
			int j = size - i - 1;
			List<String> before = new ArrayList<String>();
			List<String> after = new ArrayList<String>();
			List<String> lines;
			if (i > 0) {
				before.add((new Expression(combinedItems.subList(0, i), combinedTypes.subList(0, i), combinedPowers.subList(0, i), combinedBases.subList(0, i), combinedConnectors.subList(0, i))).toString());
			}
			String sign = TIMES;
			if (combinedConnectors.get(i) == Connector.DIVIDE) {
				sign = DIVIDE;
			}
			lines = combineLists(before, prefixAll(sign + "(" + combinedItems.get(i).toString() + ")", workings1), Expression.class, false, false);
			if (i < size - 1) {
				after.add((new Expression(combinedItems.subList(i + 1, j + i + 1), combinedTypes.subList(i + 1, j + i + 1), combinedPowers.subList(i + 1, j + i + 1), combinedBases.subList(i + 1, j + i + 1), combinedConnectors.subList(i + 1, j + i + 1))).toString());
				lines = combineLists(lines, after, Expression.class, false, false);
			}
			workings.addAll(lines);
		}
		result.put("items", combinedItems);
		result.put("types", combinedTypes);
		result.put("connectors", combinedConnectors);
		result.put("powers", combinedPowers);
		result.put("bases", combinedBases);
		result.put("workings", workings);
		return result;
	}

	/**
	 * Folds numeric factors into one leading number that starts at 1. A factor with a non-constant
	 * power is kept separately, and factors with equal numeric values merge their powers.
	 */
	private static Map<String, Object> buildNumericMap(List<Object> items, List<TermType> types, List<Connector> connectors, List<Expression2> powers, List<Expression2> bases, Expression expression, int level) {
		List<String> workings = new ArrayList<String>();
		List<Object> combinedItems = new ArrayList<Object>();
		List<TermType> combinedTypes = new ArrayList<TermType>();
		List<Connector> combinedConnectors = new ArrayList<Connector>();
		List<Expression2> combinedPowers = new ArrayList<Expression2>();
		List<Expression2> combinedBases = new ArrayList<Expression2>();
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		if (items.size() == 0) {
			return result;
		}
		combinedItems.add(1);
		combinedTypes.add(TermType.INTEGER);
		combinedPowers.add(null);
		combinedBases.add(null);
		combinedConnectors.add(Connector.NONE);
		int size = items.size();
		int nWorkings = 0;
		for (int i = 0; i < size; i++) {
			TermType type = types.get(i);
			Object item = items.get(i);
			Expression2 power = powers.get(i);
			Expression2 base = bases.get(i);
			Connector connector = connectors.get(i);
			double value = Numbers.toDouble(item);
			// A constant power is applied at once, so 3^2 contributes 9.
			if (power != null && power.isConstant()) {
				value = Math.pow(value, power.constantValue());
			}
			if (power == null || power.isConstant()) {
				// Numeric factors are folded into the first item.
				if (connector != Connector.NONE && connector != Connector.TIMES) {
					value = Numbers.toDouble(combinedItems.get(0)) / value;
					combinedItems.set(0, value);
					// round(value, PRECISION) replaces the stored value only when its nearest
					// integer differs from that of the unrounded value; otherwise the unrounded
					// value stays.
					if (Numbers.roundToInt(value) != Numbers.roundToInt(round(value, PRECISION))) {
						combinedItems.set(0, round(value, PRECISION));
					}
				}
				else {
					value = Numbers.toDouble(combinedItems.get(0)) * value;
					combinedItems.set(0, value);
					if (Numbers.roundToInt(value) != Numbers.roundToInt(round(value, PRECISION))) {
						combinedItems.set(0, round(value, PRECISION));
					}
				}
				// nWorkings counts how many factors were folded into the leading number.
				nWorkings++;
			}
			else {
				// Merge the power into an equal factor, or append the factor.
				boolean isMatch = false;
				int combinedSize = combinedItems.size();
				for (int j = 1; j < combinedSize; j++) {
					// Factors match by numeric value, so 2^x and 2^y become one 2 with power x+y;
					// the search starts at 1 to skip the leading number.
					if (value == Numbers.toDouble(combinedItems.get(j))) {
						Expression2 value2 = combineFactors(combinedPowers.get(j), power, combinedConnectors.get(j), connector, expression);
						combinedPowers.set(j, value2);
						combinedConnectors.set(j, Connector.TIMES);
						isMatch = true;
						break;
					}
				}
				if (!isMatch) {
					combinedItems.add(item);
					combinedPowers.add(power);
					combinedTypes.add(type);
					combinedConnectors.add(connector);
					combinedBases.add(base);
				}
			}
		}
		// If nothing was folded, the placeholder 1 is dropped, but only when the first appended
		// factor is not divided, since 1/2^(x) needs it.
		if (nWorkings == 0 && combinedItems.size() > 1 && combinedConnectors.get(1) != Connector.DIVIDE) {
			combinedItems.remove(0);
			combinedPowers.remove(0);
			combinedTypes.remove(0);
			combinedConnectors.remove(0);
			combinedBases.remove(0);
		}
		workings.add(joinSum("", (new Expression(combinedItems, combinedTypes, combinedPowers, combinedBases, combinedConnectors)).toString(), false, false));
		size = combinedPowers.size();
		// Power steps work as in buildExpressionMap, but the item is written without brackets.
		for (int i = 0; i < size; i++) {
			Expression2 item = combinedPowers.get(i);
			if (item != null && item.isOne() && item.constantValue() == 1) {
				combinedPowers.set(i, null);
				continue;
			}
			if (item == null) {
				continue;
			}
			List<String> workings1 = item.resultStrings();
			int j = size - i - 1;
			List<String> before = new ArrayList<String>();
			List<String> after = new ArrayList<String>();
			List<String> lines;
			if (i > 0) {
				before.add((new Expression(combinedItems.subList(0, i), combinedTypes.subList(0, i), combinedPowers.subList(0, i), combinedBases.subList(0, i), combinedConnectors.subList(0, i))).toString());
			}
			String sign = TIMES;
			if (combinedConnectors.get(i) == Connector.DIVIDE) {
				sign = DIVIDE;
			}
			lines = combineLists(before, prefixAll(sign + combinedItems.get(i).toString(), workings1), Expression.class, false, false);
			if (i < size - 1) {
				after.add((new Expression(combinedItems.subList(i + 1, j + i + 1), combinedTypes.subList(i + 1, j + i + 1), combinedPowers.subList(i + 1, j + i + 1), combinedBases.subList(i + 1, j + i + 1), combinedConnectors.subList(i + 1, j + i + 1))).toString());
				lines = combineLists(lines, after, Expression.class, false, false);
			}
			workings.addAll(lines);
		}
		result.put("items", combinedItems);
		result.put("types", combinedTypes);
		result.put("connectors", combinedConnectors);
		result.put("powers", combinedPowers);
		result.put("bases", combinedBases);
		result.put("workings", workings);
		return result;
	}

	/**
	 * Passes constant as true, so buildTermMap never inserts a leading 1 for this group.
	 */
	private static Map<String, Object> buildLinearMap(List<Object> items, List<TermType> types, List<Connector> connectors, List<Expression2> powers, List<Expression2> bases, Expression expression, int level) {
		return buildTermMap(items, types, connectors, powers, bases, expression, level, true);
	}

	/**
	 * Every item is cast to BaseFunction. For each factor, a line shows its format(null) text,
	 * with the power as a superscript and "/" before a divided factor, between the factors before
	 * and after it in their given order. Equal functions are then merged by combining their
	 * powers.
	 */
	private static Map<String, Object> buildTermMap(List<Object> items, List<TermType> types, List<Connector> connectors, List<Expression2> powers, List<Expression2> bases, Expression expression, int level, boolean constant) {
		List<String> workings = new ArrayList<String>();
		List<Object> combinedItems = new ArrayList<Object>();
		List<TermType> combinedTypes = new ArrayList<TermType>();
		List<Connector> combinedConnectors = new ArrayList<Connector>();
		List<Expression2> combinedPowers = new ArrayList<Expression2>();
		List<Expression2> combinedBases = new ArrayList<Expression2>();
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		if (items.size() == 0) {
			return result;
		}
		List<String> leftList = new ArrayList<String>();
		int size = items.size();
		int i = 0;
		while (i < size) {
			// isMatch starts true, meaning "append as new"; a merge sets it to false.
			boolean isMatch = true;
			TermType type = types.get(i);
			Object item = items.get(i);
			Expression2 power = powers.get(i);
			Expression2 base = bases.get(i);
			Connector connector = connectors.get(i);
			int j = size - i - 1;
			List<String> baseWorkings = new ArrayList<String>();
			BaseFunction baseFunction = ((BaseFunction) item);
			List<String> redWorkings = baseFunction.format(null);
			if (i > 0) {
				baseWorkings.add((new Expression(items.subList(0, i), types.subList(0, i), powers.subList(0, i), bases.subList(0, i), connectors.subList(0, i))).toString());
			}
			if (power != null) {
				List<String> workings1 = new ArrayList<String>();
				for (String q : redWorkings) {
					workings1.add(q + fillPlaceholder(power.toString(), HtmlFormatter.superscriptFormat));
				}
				redWorkings = workings1;
			}
			if (connector == Connector.DIVIDE) {
				leftList = combineLists(baseWorkings, combineSingle("/", redWorkings, Expression.class, false, false), Expression.class, false, false);
			}
			else {
				leftList = combineLists(baseWorkings, redWorkings, Expression.class, false, false);
			}
			if (i < size - 1) {
				leftList = combineWithString(leftList, new Expression(items.subList(i + 1, j + i + 1), types.subList(i + 1, j + i + 1), powers.subList(i + 1, j + i + 1), bases.subList(i + 1, j + i + 1), connectors.subList(i + 1, j + i + 1)).toString(), Expression.class, false, false);
			}
			workings.addAll(leftList);
			// Merge the power into an equal function, or append the function.
			int incrementJ = combinedItems.size();
			// The search starts at 0 because this group has no placeholder slot.
			for (int k = 0; k < incrementJ; k++) {
				if (((BaseFunction) item).equals((BaseFunction) combinedItems.get(k))) {
					Expression2 value = combineFactors(combinedPowers.get(k), power, combinedConnectors.get(k), connector, expression);
					combinedPowers.set(k, value);
					combinedConnectors.set(k, Connector.TIMES);
					isMatch = false;
					break;
				}
			}
			if (isMatch) {
				combinedItems.add(item);
				combinedPowers.add(power);
				combinedTypes.add(type);
				combinedConnectors.add(connector);
				combinedBases.add(base);
			}
			i++;
		}
		// A product that starts with a divided function gets a 1 in front, but only when constant
		// is false.
		if (combinedConnectors.get(0) == Connector.DIVIDE && !constant) {
			combinedItems.add(0, 1);
			combinedPowers.add(0, null);
			combinedTypes.add(0, TermType.INTEGER);
			combinedConnectors.add(0, Connector.NONE);
			combinedBases.add(0, null);
		}
		workings.add(joinSum("", (new Expression(combinedItems, combinedTypes, combinedPowers, combinedBases, combinedConnectors)).toString(), false, false));
		leftList.add("");
		List<String> before;
		List<String> after;
		List<String> lines;
		size = combinedPowers.size();
		// Powers exactly 1 become null; other powers add lines in which the power's working
		// follows its function.
		for (i = 0; i < size; i++) {
			Expression2 item = combinedPowers.get(i);
			if (item != null && item.isOne() && item.constantValue() == 1) {
				combinedPowers.set(i, null);
				continue;
			}
			if (item == null) {
				continue;
			}
			List<String> workings1 = item.resultStrings();
			int j = size - i - 1;
			before = new ArrayList<String>();
			after = new ArrayList<String>();
			if (i > 0) {
				before.add((new Expression(combinedItems.subList(0, i), combinedTypes.subList(0, i), combinedPowers.subList(0, i), combinedBases.subList(0, i), combinedConnectors.subList(0, i))).toString());
			}
			String sign = TIMES;
			if (combinedConnectors.get(i) == Connector.DIVIDE) {
				sign = DIVIDE;
			}
			lines = combineLists(before, prefixAll(sign + combinedItems.get(i).toString(), workings1), Expression.class, false, false);
			if (i < size - 1) {
				after.add((new Expression(combinedItems.subList(i + 1, j + i + 1), combinedTypes.subList(i + 1, j + i + 1), combinedPowers.subList(i + 1, j + i + 1), combinedBases.subList(i + 1, j + i + 1), combinedConnectors.subList(i + 1, j + i + 1))).toString());
				lines = combineLists(lines, after, Expression.class, false, false);
			}
			workings.addAll(lines);
		}
		result.put("items", combinedItems);
		result.put("types", combinedTypes);
		result.put("connectors", combinedConnectors);
		result.put("powers", combinedPowers);
		result.put("bases", combinedBases);
		result.put("workings", workings);
		return result;
	}

	/**
	 * Folds UNKNOWN factors: equal items merge their powers, with no per-factor lines. The
	 * workings are the merged product and then the power steps.
	 */
	private static Map<String, Object> buildSimpleMap(List<Object> items, List<TermType> types, List<Connector> connectors, List<Expression2> powers, List<Expression2> bases, Expression expression, int level, boolean constant) {
		List<String> workings = new ArrayList<String>();
		List<Object> combinedItems = new ArrayList<Object>();
		List<TermType> combinedTypes = new ArrayList<TermType>();
		List<Connector> combinedConnectors = new ArrayList<Connector>();
		List<Expression2> combinedPowers = new ArrayList<Expression2>();
		List<Expression2> combinedBases = new ArrayList<Expression2>();
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		if (items.size() == 0) {
			return result;
		}
		int size = items.size();
		for (int i = 0; i < size; i++) {
			boolean isMatch = true;
			TermType type = types.get(i);
			Object item = items.get(i);
			Expression2 power = powers.get(i);
			Expression2 base = bases.get(i);
			Connector connector = connectors.get(i);
			int k = combinedItems.size();
			for (int j = 0; j < k; j++) {
				if (item.equals(combinedItems.get(j))) {
					isMatch = false;
					Expression2 value = combineFactors(combinedPowers.get(j), power, combinedConnectors.get(j), connector, expression);
					combinedPowers.set(j, value);
					combinedConnectors.set(j, Connector.TIMES);
					break;
				}
			}
			if (isMatch) {
				combinedItems.add(item);
				combinedPowers.add(power);
				combinedTypes.add(type);
				combinedConnectors.add(connector);
				combinedBases.add(base);
			}
		}
		// When there are no numeric factors (constant false) and the first factor is divided, a 1
		// is put in front so the division has something on its left.
		if (combinedConnectors.get(0) == Connector.DIVIDE && !constant) {
			combinedItems.add(0, 1);
			combinedPowers.add(0, null);
			combinedTypes.add(0, TermType.INTEGER);
			combinedConnectors.add(0, Connector.NONE);
			combinedBases.add(0, null);
		}
		workings.add(joinSum("", (new Expression(combinedItems, combinedTypes, combinedPowers, combinedBases, combinedConnectors)).toString(), false, false));
		size = combinedPowers.size();
		for (int i = 0; i < size; i++) {
			Expression2 item = combinedPowers.get(i);
			if (item != null && item.isOne() && item.constantValue() == 1) {
				combinedPowers.set(i, null);
				continue;
			}
			if (item == null) {
				continue;
			}
			// The power is flattened before its working lines are taken.
			item.flattenTerms();
			List<String> workings1 = item.resultStrings();
			int j = size - i - 1;
			List<String> before = new ArrayList<String>();
			List<String> after = new ArrayList<String>();
			List<String> lines;
			if (i > 0) {
				before.add((new Expression(combinedItems.subList(0, i), combinedTypes.subList(0, i), combinedPowers.subList(0, i), combinedBases.subList(0, i), combinedConnectors.subList(0, i))).toString());
			}
			String sign = TIMES;
			if (combinedConnectors.get(i) == Connector.DIVIDE) {
				sign = DIVIDE;
			}
			lines = combineLists(before, prefixAll(sign + combinedItems.get(i).toString(), workings1), Expression.class, false, false);
			if (i < size - 1) {
				after.add((new Expression(combinedItems.subList(i + 1, j + i + 1), combinedTypes.subList(i + 1, j + i + 1), combinedPowers.subList(i + 1, j + i + 1), combinedBases.subList(i + 1, j + i + 1), combinedConnectors.subList(i + 1, j + i + 1))).toString());
				lines = combineLists(lines, after, Expression.class, false, false);
			}
			workings.addAll(lines);
		}
		result.put("items", combinedItems);
		result.put("types", combinedTypes);
		result.put("connectors", combinedConnectors);
		result.put("powers", combinedPowers);
		result.put("bases", combinedBases);
		result.put("workings", workings);
		return result;
	}

	/**
	 * A BaseFunction gives its compute() value; anything else is parsed from its string form by
	 * Double.valueOf, so "2" and "2.5" parse and non-numeric text throws NumberFormatException.
	 */
	public static double toDouble(Object item) {
		if (item instanceof BaseFunction) {
			return ((BaseFunction) item).compute();
		}
		return Double.valueOf("" + item);
	}

	/**
	 * Takes an input and a context and returns step strings; describe has this exact signature.
	 */
	public static interface Renderer {

		public List<String> render(Object input, Object context);
	}
}
