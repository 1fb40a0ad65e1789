/*
 * Checks the engine's rules directly on Expression2, Equation, Factoriser and EquationSolver,
 * below the request routing. simplified runs a simplification and derivative a differentiation
 * with respect to x; each returns the expression's final text. The assertions therefore pin the
 * exact printed form, including the .0 that folded numbers gain.
 */
package algebra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import math2.LogFunction;
import org.junit.Test;

/** The rules and branches the engine's jobs rest on. */
public class EngineRulesTest {

    private static String simplified(String text) {
        Expression2 e = new Expression2(text, true);
        e.resultStrings();
        return e.toString();
    }

    private static String derivative(String text) {
        Expression2 e = new Expression2(text, true);
        e.expandStrings("x");
        return e.toString();
    }

    @Test
    public void expandsIntegerPowersAndFoldsNumbers() {
        // Folded constants print as doubles while untouched ones keep their input form, so 1 stays
        // 1 next to 2.0*x.
        assertEquals("x^(2.0)+2.0*x+1", simplified("(x+1)^(2)"));
        assertEquals("9.0+x", simplified("3^(2)+x"));
        assertEquals("x+2.0", simplified("(2x+4)/2"));
        assertEquals("x^(2.0)-4.0", simplified("(x+2)(x-2)"));
    }

    @Test
    public void negativeFactorsStayOutsideTheExpandedBrackets() {
        List<String> steps = new Expression2("-2(x-1)", true).resultStrings();
        // The minus stays outside the bracket in a middle step, and only the last step spreads it
        // to give -2.0*x+2.0.
        assertTrue(steps.toString(), steps.contains("-(x*2.0-1.0*2.0)"));
        assertEquals("-2.0*x+2.0", steps.get(steps.size() - 1));
        assertTrue(new Expression2("2(-1+y)+z", true).resultStrings().contains("(2.0(-1.0+y))+z"));
    }

    @Test
    public void differentiatesByChainProductQuotientAndExponentRules() {
        assertEquals("-3.0*sin(3.0*x)", derivative("cos(3x)"));
        assertEquals("sin(x)+x*cos(x)", derivative("x*sin(x)"));
        assertEquals("-1/x^(2.0)", derivative("1/x"));
        // Multiplying out 3(x^2+1)^2 * 2x gives 6x^5 + 12x^3 + 6x.
        assertEquals("6.0*x^(5.0)+12.0*x^(3.0)+6.0*x", derivative("(x^(2)+1)^(3)"));
        assertEquals("2^(x)*log(2.0)", derivative("2^(x)"));
        assertEquals("0", derivative("5"));
    }

    @Test
    public void chainRuleBracketsACompoundInnerDerivative() {
        assertEquals("2.0*x*exp(x^(2.0)+x)+exp(x^(2.0)+x)", derivative("exp(x^(2)+x)"));
        assertEquals("2.0*x^(3.0)/abs(x^(2.0)+x)+3.0*x^(2.0)/abs(x^(2.0)+x)+x/abs(x^(2.0)+x)", derivative("abs(x^(2)+x)"));
        // cosa is used as its name stands; its derivative at 2x carries the inner factor 2 into
        // the numerator.
        assertEquals("-2.0/sqr(1-4.0*x^(2.0))", derivative("cosa(2x)"));
        assertEquals("-2.0*x*sin(x^(2.0)+x)-sin(x^(2.0)+x)", derivative("cos(x^(2)+x)"));
        List<String> steps = new Expression2("sin(3x)", true).expandStrings("x");
        // The first step shows the raw chain product before any folding, with the inner derivative
        // in brackets.
        assertEquals("1.0*(3*1.0)*cos(3*x)", steps.get(0));
    }

    @Test
    public void logarithmsKeepTheirBase() {
        Expression2 e = new Expression2("log(x)", true);
        // With no base given, log evaluates as the natural logarithm, so log(2) is about 0.693.
        assertEquals(Math.log(2), e.evaluateWithSteps(Collections.singletonMap("x", 2.0)), 1e-9);
        assertEquals(Math.E, LogFunction.eConstant.constantValue(), 1e-12);
        // The _(2) suffix sets the base: log base 2 of 8 is 3.
        assertEquals(3.0, new Expression2("log(8)_(2)", true).evaluate(null), 1e-9);
        // The derivative of 2^x must not carry a base suffix into the log in its result.
        assertFalse(new Expression2("2^(x)", true).expandStrings("x").toString().contains("_("));
    }

    @Test
    public void substitutedNegativeNumberStaysOneBracketedFactor() {
        Equation curve = new Equation("y = x^(2) - 5x");
        curve.right.substituteValues(Collections.singletonMap("x", -2.0));
        // (-2)^2 gives 4 and -5*(-2) gives +10, so y is 14; the brackets around the negative keep
        // the square positive.
        assertEquals("[y = (-2)^(2)-5*(-2), y = 4-5*(-2), y = 4+10, y = 14]", curve.getWorkingsFor("y").toString());
    }

    @Test
    public void productsKeepEachFactorAndItsPower() {
        // x*x*y and x*y*y have the same factors with different powers, so they must not be equal.
        assertFalse(new Expression2("x*x*y").equals(new Expression2("x*y*y")));
        assertEquals(Arrays.asList(1, 2), new Expression2("x*y^(3)+x^(2)*y^(2)", true).getStartExponents());
    }

    @Test
    public void longDivisionReadsTheRemaindersLeadingPower() {
        Map<String, Object> out = Factoriser.divide(new Expression2("2x^(3) + 3x^(2) - 5", true), new Expression2("x + 2", true));
        // At x = -2 the dividend is -16 + 12 - 5 = -9, which is the remainder.
        assertEquals("Quotient = 2.0*x^(2.0)-x+2.0, Remainder = -9.0", out.get("answer"));
    }

    @Test
    public void makesAVariableTheSubject() {
        Equation linear = new Equation("y = 2x + 3");
        linear.solveFor("x");
        assertEquals("x = 0.5*y-1.5", linear.toString());
        Equation root = new Equation("y = sqr(x+1)");
        List<String> workings = root.solveFor("x");
        assertTrue(workings.toString(), workings.contains("\\:bRaising both sides to power 2.0 ...\\:b"));
        assertEquals("x = y^(2.0)-1", root.toString());
        Equation gathered = new Equation("2x + 3 = 7");
        gathered.separateTerms(Equation.TermFilter.ALL_UNKNOWNS, "");
        // Gathering the unknowns leaves 2x on the left and 7 - 3 = 4 on the right.
        assertEquals("2.0*x = 4.0", gathered.toString());
    }

    @Test
    public void inequalityTurnsWhenDividingByANegative() {
        Map<String, Object> out = EquationSolver.solveLinear("5 - 2x", "11", ">=");
        // 5 - 2x >= 11 gives -2x >= 6, and dividing by -2 turns the sign, giving x <= -3.
        assertEquals("x <= -3", out.get("answer"));
        assertTrue(out.get("workings").toString().contains(">= changes to <="));
    }

    @Test
    public void quadraticFallsBackWhenNotFactorisable() {
        Map<String, Object> none = EquationSolver.solveByFactoring("x^(2) - 4x + 1 = 0");
        // The discriminant 16 - 4 = 12 is not a perfect square, so factoring reports flag 0.
        assertEquals(0, none.get("flag"));
        assertFalse(none.get("workings").toString().contains("-(0) = 0"));
        // For x^2 + 2x + 5 the discriminant is 4 - 20 = -16, which gives -1 plus or minus 2i.
        assertEquals("x = -1+2.0*i and -1-2.0*i", EquationSolver.solveByFormula("x^(2) + 2x + 5 = 0").get("answer"));
    }
}
