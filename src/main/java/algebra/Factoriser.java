package algebra;

import app.numeric.Numbers;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Factoriser {

    /**
     * Factorises a single-variable polynomial by testing candidate rational roots -q/p. The result
     * map holds "factors", "jointerm" and "workings"; this method never adds to workings. The
     * terms of expr are reordered in place.
     */
    public static Map<String, Object> factorize(Expression2 expr) {
        ArrayList workings = new ArrayList<>();
        Map out = new LinkedHashMap();
        List<Expression2> factors = new ArrayList<Expression2>(); // if already factorised or not in polynomial format will be one expression
        out.put("factors", factors);
        out.put("jointerm", Expression.fromOperand(expr));
        out.put("workings", workings);

        List<String> vars = expr.variables();
        // Non-polynomials and expressions with zero or several variables come back as one
        // unfactored copy, with "jointerm" built from expr itself.
        if (!expr.isPolynomial() || vars.size() != 1) {
            factors.add(expr.clone());
            return out;
        }
        // Must run before the coefficients are read so that index 0 is the leading coefficient.
        expr.sortDescending();
        // get coefficients and divisors
        String var = vars.get(0);
        Map<String, Double> map = new LinkedHashMap<String, Double>();
        List<Double> coeffs = expr.coefficients();
        int highestExp = expr.maxExponent();
        int count = expr.size();
        int numer = Numbers.toInt(coeffs.get(0));
        // This is the coefficient of the last term after sorting, which is the constant when one
        // is present.
        int denom = Numbers.toInt(coeffs.get(count-1));
        // Each candidate takes p from the divisors of the leading coefficient and q from those of
        // the last one, both signs included.
        List<Integer> divisors1 = MathTextCleaner.withNegatives(MathTextCleaner.divisorsOf(numer)); // pick positive and negative value of each factor
        List<Integer> divisors2 = MathTextCleaner.withNegatives(MathTextCleaner.divisorsOf(denom));
        List vals = new ArrayList<Double>();
        int currentPower = 0;
        // iterate possible x values until remainder(of each round evaluation) result all become zero.
        for (int n: divisors1) {
            for (int d: divisors2) {
                List nums = new ArrayList<Integer>();
                nums.add(n);
                nums.add(d);
                // Reducing by the gcd makes equal ratios such as 2/4 and 1/2 give the same val, so
                // the contains check below skips them.
                int x = Numbers.highestCommonFactor(nums);
                int p = n / x;
                int q = d / x;
                // For example p=2 and q=-3 give val 1.5.
                Double val = ((double)q * -1)/(double)p;
                // A repeated root is tested only once, so it adds a single factor and leaves the
                // count below the degree.
                if(vals.contains(val)) continue; // x value already tested
                // A polynomial of degree highestExp has at most that many roots, so the search
                // stops once that many factors exist.
                if(currentPower == highestExp) break; // expected number of factors generated. 
                vals.add(val);
                map.put(var, val); // assign x value and evaluate expression for test
                // Rounding to 10 places lets a tiny floating-point result count as zero.
                double ans = Numbers.round(expr.clone().evaluate(map), 10).doubleValue(); // roundoff decimal when zero
                if(ans == 0) { 
                    // if the value is a root, then add the factor (px + q)
                    String first = "";
                    String a = p + "";
                    String b = q +"";
                    // Builds the text "px+q": p of 1 is left out, -1 becomes "-", and a
                    // non-negative q gets an explicit "+". With p=2, q=-3 and var x the factor is
                    // "2x-3".
                    if(p != 1) first = a;
                    if(p == -1) first = "-";
                    if(q >= 0) b = "+" + q;
                    String factor = first + var +b;
                    factors.add(new Expression2(factor, true));
                    currentPower++;
                }
            } 
            if(currentPower == highestExp) break;
        }
        // multiply factors and form expression of their product.
        Expression product = null;
        int size1 = factors.size();
        for (int i = 0; i < size1; i++) {
            if(i == 0) product = Expression.fromOperand(factors.get(i));
            else product = product.times(Expression.fromOperand(factors.get(i)));
        }
        // When no rational root is found, the polynomial is its own only factor and "jointerm"
        // keeps its first value.
        if(factors.size() == 0) {
            factors.add(expr.clone());
        } else {
            if(size1 == highestExp) { // if completely factorised then return
                out.put("factors", factors);
                out.put("jointerm", product);
            } else { // if several factors are leftout, then reduce them by remaining factor.
                // With fewer factors than the degree, the original polynomial is divided by the
                // first operand of the normalised combined term, and what is left is factorised
                // further.
                Expression left = product.clone();
                left.normalize();
                List<Object> operands = left.getItems();
                int right = 0;
                Expression2 divisor = (Expression2)operands.get(right);
                List<String> divisorWorkings = divisor.resultStrings();
                // divide() reorders both of its arguments, so a copy of expr is passed.
                Expression2 dividend = expr.clone();
                int baseFactors = factors.size();
                Map<String, Object> divide = divide(dividend, divisor);
                Expression2 remainder = (Expression2) divide.get("remainder");
                Expression2 quotient = (Expression2) divide.get("quotient"); // remaining quotient
                int nextMaxExponent = quotient.maxExponent();
                // A zero remainder, checked after rounding to MathTextCleaner.scale places, means
                // the division was exact, so the quotient is factorised recursively. Otherwise the
                // quotient is kept whole as one more factor.
                if (remainder.isConstant() && (Numbers.round(remainder.constantValue(), MathTextCleaner.scale).doubleValue() == 0)) {
                    Map<String, Object> quotientFactors = factorize(quotient);
                    List<Expression2> nextFactors = (List<Expression2>) quotientFactors.get("factors");
                    int count2 = nextFactors.size();
                    for (int i = 0; i < count2; i++) {
                        product = product.times(Expression.fromOperand(nextFactors.get(i))); // reduce left over
                    }
                    factors.addAll(nextFactors);
                } else {
                    product = product.times(Expression.fromOperand(quotient)); // reduce left over
                    factors.add(quotient);
                }
                out.put("jointerm", product);
            }
        }
        return out;
    }

    /**
     * Polynomial long division of dividend by divisor; both are reordered in place. "flag" is
     * 1 when a division ran and 0 when it was refused.
     */
    public static Map<String, Object> divide(Expression2 dividend, Expression2 divisor) {
        Expression2 fdividend = dividend;
        List workings = new ArrayList<>();
        Map out = new LinkedHashMap();
        Expression2 quotient = null;
        Expression2 remainder ;
        out.put("quotient", null);
        out.put("remainder", dividend);
        out.put("workings", workings);
        out.put("answer", "");
        out.put("flag", 0);
        int maxExp1 = dividend.maxExponent();
        int maxExp2 = divisor.maxExponent();
        dividend.sortDescending();
        divisor.sortDescending();
        // This is recorded before the checks below, so even an early return carries this heading
        // line in workings.
        workings.add(divisor + " " + HtmlFormatter.fillPlaceholder(HtmlFormatter.fillPlaceholder(" "+dividend, HtmlFormatter.powerMarkup), HtmlFormatter.vectorMarkup));
        // The early return leaves quotient null and remainder equal to dividend.
        if (!dividend.isPolynomial() || !divisor.isPolynomial() || maxExp2 > maxExp1) return out;
        boolean isValid = true;
        int depth = 0;
        // Caps the number of rounds so that the loop ends even if the remainder's degree never
        // drops below the divisor's.
        int maxDepth = 100000;
        // leading term of the divisor
        Expression leadingTerm = divisor.getTerms().get(0).clone();
        while(isValid && depth < maxDepth) {
            depth++;
            Expression firstTerm = dividend.getTerms().get(0);
            firstTerm = firstTerm.clone();
            Expression divide = firstTerm.divide(leadingTerm);
            divide.normalize();
            if(quotient == null) quotient = Expression2.ofTerm(divide);
            else
                quotient = quotient.addTerm(divide);
            List<String> quotientSteps = quotient.resultStrings();
            Expression2 multiplyBy = divisor.multiplyTerm(divide);
            List<String> result = multiplyBy.resultStrings();
            workings.add(HtmlFormatter.nonBreakingSpace + HtmlFormatter.fillPlaceholder(HtmlFormatter.appendSpaces("-", 3) + multiplyBy.toString(), HtmlFormatter.subscriptMarkup));
            remainder = fdividend.addNegatedExpr(multiplyBy);
            List<String> remainSteps = remainder.resultStrings();
            // The next round divides the remainder's first term, so its terms go back in
            // descending powers: a power missing from the dividend, as the x of 2x^3 + 3x^2 - 5,
            // comes back after the constant.
            remainder.sortDescending();
            workings.add(HtmlFormatter.fillPlaceholder(remainder.toString(), HtmlFormatter.powerMarkup));
            fdividend = remainder;
            int expPower = fdividend.maxExponent();
            // Division ends once the remainder's degree is below the divisor's. With a linear
            // divisor, that means a constant remainder.
            if (expPower < maxExp2) isValid = false;
        }
        String answer = "Quotient = " + quotient.toString() + ", Remainder = " + fdividend.toString();
        // The final quotient goes to the front of workings, ahead of the heading line.
        workings.add(0, quotient.toString());
        out.put("remainder", fdividend); // the dividend if division is not possible, else the remainder.
        out.put("quotient", quotient); // null if division is not possible.
        out.put("answer", answer); 
        out.put("flag", 1); 
        return out;
    }

    /**
     * Finds the remainder of polynomial divided by a linear divisor by evaluating it at the root of
     * divisor. var and fx only label the workings; the value is bound to the first variable of
     * polynomial. On success "remainder" holds a String, and on refusal the polynomial itself, so
     * callers must handle both types.
     */
    public static Map<String, Object> remainderTheorem(Expression2 polynomial, Expression2 divisor, String var, String fx) {
        List workings = new ArrayList<>();
        Map out = new LinkedHashMap();
        Expression2 remainder = null;
        out.put("remainder", polynomial);
        out.put("workings", workings);
        out.put("answer", "");
        out.put("flag", 0);
        int maxExp1 = polynomial.maxExponent();
        int maxExp2 = divisor.maxExponent();
        polynomial.sortDescending();
        divisor.sortDescending();
        // Only divisors of degree exactly 1 are handled; otherwise flag stays 0.
        if (!polynomial.isPolynomial() || !divisor.isPolynomial() || maxExp2 > maxExp1 || maxExp2 != 1) return out;
        Expression2 varExpr = new Expression2(var, true);
        // The polynomial must have at least one variable, because get(0) on an empty list throws.
        String varName = polynomial.variables().get(0);
        String fx2 = fx + "(" + var + ")";
        String divStr = divisor.toString();
        workings.add(fx2 + " = " +  polynomial.toString());
        workings.add(HtmlFormatter.fillPlaceholder("According to remainder theorem, ", HtmlFormatter.blueTextFormatTwo));
        workings.add("Remainder = " + fx2 + " , where " + divStr + " = 0");


        // solve for equation
        Map<String, Object> solveEq = EquationSolver.solveLinear(divStr, "0", "=");
        workings.addAll((List<String>) solveEq.get("workings"));
        String fxVal = (String) solveEq.get("rightside");
        Map<String, Double> val = new LinkedHashMap<String, Double>();
        // Double.valueOf throws NumberFormatException if the solver's right side is not plain
        // decimal text.
        val.put(varName, Double.valueOf(fxVal));

        // Evaluating the bare variable yields the "Remainder = f(...)" display steps and the value
        // then bound for polynomial.
        Expression2 remainder1 = new Expression2(varExpr.toString(), true); 
        Double result1 = remainder1.evaluateWithSteps(val);
        // The first recorded step is dropped before the rest are copied into workings. The same is
        // done for remSteps2 below.
        remainder1.workings.steps.remove(0);
        List<String> remSteps = remainder1.workings.steps;
        workings.addAll(ExpressionText.wrapAll("Remainder = " + fx + "(", remSteps, ")"));
        val.put(varName, result1);


        remainder = new Expression2(polynomial.toString(), true); 
        Double result2 = remainder.evaluateWithSteps(val);
        List<String> remSteps2 =  remainder.workings.steps;
        remSteps2.remove(0);
        workings.addAll(ExpressionText.wrapAll(fx + "(" + result1.toString() + ") = " , remSteps2, ""));

        out.put("remainder", result2.toString());
        out.put("answer", result2.toString()); 
        out.put("flag", 1); 
        return out;
    }

}
