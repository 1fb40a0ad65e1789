/*
 * Sends specs parsed from text, such as "Algebra: Linear", through MathSolver.solveRequest and
 * checks each job's answer and chosen working steps. No Context is passed, so these paths run
 * without drawing. The last tests cover routing: unknown jobs, malformed specs and unsolvable data
 * give null, free text goes to a job by its form, and SolveTask hands its result to a callback
 * once the main looper runs.
 */
package algebra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** The solving jobs through MathSolver.solveRequest with a spec parsed from its text, and its routing rules. */
@RunWith(RobolectricTestRunner.class)
public class MathSolverTest {

    private static SolutionResult solve(String spec, String... data) {
        return MathSolver.solveRequest(RenderSpec.parse(spec), data, null);
    }

    private static String answer(String spec, String... data) {
        return solve(spec, data).answer;
    }

    private static void assertWorkings(SolutionResult result, String step) {
        // The step must equal one whole working, not just a part of one.
        assertTrue(result.workings.toString(), result.workings.contains(step));
    }

    @Test
    public void calculatorWithWorkingsInDegrees() {
        SolutionResult result = solve("Math Operation: Calculator", "2+3*4");
        assertEquals("14.0", result.answer);
        // Multiplication comes first: 3*4 folds to 12 before the addition.
        assertWorkings(result, "= 2+12");
        // sin(30) gives 0.5, so angles default to degrees.
        assertEquals("0.5", answer("Math Operation: Calculator", "sin(30)"));
        assertEquals("-2.0", answer("Math Operation: Calculator", "sqr3(-8)"));
    }

    @Test
    public void numberBasesConvertCalculateAndFindABase() {
        SolutionResult result = solve("Number Bases: Conversion", "45", "2");
        assertEquals("101101_(2)", result.answer);
        // 45 halves to 22 with remainder 1, one line of the repeated division.
        assertWorkings(result, "2 | 22 r 1");
        // In base 2, 5 + 3 = 8 is 1000, 5 * 3 = 15 is 1111 and 6 / 3 = 2 is 10.
        assertEquals("1000_(2)", answer("Number Bases: Add Sub", "101_(2)+11_(2)"));
        assertEquals("1111_(2)", answer("Number Bases: Mult", "101_(2)*11_(2)"));
        assertEquals("10_(2)", answer("Number Bases: Div", "110_(2)/11_(2)"));
        // 2x + 3 = 13 gives x = 5.
        assertEquals("x = 5", answer("Number Bases: Unknown Base", "23_(x)=13"));
        // three digits: b^(2) + 2b + 1 = 49, its constant folded after b^(0) is dropped
        assertEquals("b = 6", answer("Number Bases: Unknown Base", "121_(b)=49"));
    }

    @Test
    public void basesAboveTenWriteOneCharacterPerDigit() {
        // 250 is FA, and .75 is C sixteenths.
        assertEquals("FA.C_(16)", answer("Number Bases: Conversion", "250.75", "16"));
        assertEquals("F_(16)", answer("Number Bases: Add Sub", "5_(16)+5_(16)+5_(16)"));
        assertEquals("0F_(16)", answer("Number Bases: Add Sub", "10_(16)-1_(16)"));
        // 21 * 19 = 399 = 1*256 + 8*16 + 15.
        assertEquals("18F_(16)", answer("Number Bases: Mult", "15_(16)*13_(16)"));
    }

    @Test
    public void algebraSimplifiesWithSteps() {
        SolutionResult result = solve("Algebra: Simplify", "2(x+3) - x + 4");
        // 2x + 6 - x + 4 collects to x + 10.
        assertEquals("x+10.0", result.answer);
        assertWorkings(result, "2.0*x+6.0-x+4.0");
        assertEquals("[(2*x)*(3*y), 2*3*x*y, 6.0*x*y]", solve("Algebra: Simplify", "(2x)(3y)").workings.toString());
        // Division by a power of x is rewritten as a product with its reciprocal.
        assertEquals("[x/2^(x), 1/2^(x)*x]", solve("Algebra: Simplify", "x/2^(x)").workings.toString());
        assertEquals("0.00005*x", answer("Algebra: Simplify", "(2x)/(40000)"));
    }

    @Test
    public void algebraSolvesLinearQuadraticAndSimultaneousEquations() {
        SolutionResult linear = solve("Algebra: Linear", "3x + 5 = 20");
        assertEquals("x = 5", linear.answer);
        // Both sides are divided by the coefficient 3, and 15/3 gives 5.
        assertWorkings(linear, "3.0*x/3.0 = 15/3");
        // 2x - 3x = -x = 0, so x is 0.
        assertEquals("x = 0", answer("Algebra: Linear", "2x = 3x"));
        SolutionResult quadratic = solve("Algebra: Quadratic", "x^(2) - 5x + 6 = 0");
        assertEquals("x = 2 and x = 3", quadratic.answer);
        // The roots 2 and 3 multiply to 6 and add to 5, so the quadratic factors.
        assertWorkings(quadratic, "(x-2.0)*(x-3.0) = 0");
        SolutionResult system = solve("Algebra: Simultaneous", "x + y = 5", "x - y = 1");
        assertEquals("x = 3.0, y = 2.0", system.answer);
        assertWorkings(system, "\\:bSubstituting Eqn.3 in Eqn.2 ...\\:b");
    }

    @Test
    public void inequalitiesLinearChainedAndQuadratic() {
        SolutionResult linear = solve("Inequality: Linear", "2x - 3 < 7");
        assertEquals("x < 5", linear.answer);
        assertWorkings(linear, "2.0*x < 10");
        SolutionResult chained = solve("Inequality: Chained", "1 < 2x + 3 < 9");
        // Taking 3 from every part gives -2 < 2x < 6, and halving gives -1 < x < 3.
        assertEquals("-1.0 < x < 3.0", chained.answer);
        assertWorkings(chained, "\\:bSolving the right part ...\\:b");
        // (x - 2)(x - 3) is negative only between its roots.
        assertEquals("2.0 < x < 3.0", answer("Inequality: Quadratic", "x^(2) - 5x + 6 < 0").trim());
        // a boundary at 0 is no test point; a repeated root alone meets <=; complex roots bound nothing
        assertEquals("0.0 > x > 2.0", answer("Inequality: Quadratic", "x^(2) - 2x > 0").trim());
        assertEquals("0.0 <= x <= 2.0", answer("Inequality: Quadratic", "x^(2) - 2x <= 0").trim());
        assertEquals("x = 3.0", answer("Inequality: Quadratic", "x^(2) - 6x + 9 <= 0"));
        assertEquals("0.0 > x > 0.0", answer("Inequality: Quadratic", "x^(2) > 0").trim());
        // x^2 + 4 is always positive, so > 0 holds for every x and <= 0 for none.
        assertEquals("Every real x is a solution", answer("Inequality: Quadratic", "x^(2) + 4 > 0"));
        assertEquals("No feasible solution", answer("Inequality: Quadratic", "x^(2) + 4 <= 0"));
    }

    @Test
    public void polynomialsFactoriseDivideAndRemainderTheorem() {
        // The common factor 2 is taken out before x^2 - 1 splits.
        assertEquals("2.0*(x+1.0)*(x-1.0)", answer("Polynomial: Factorize", "2x^(2) - 2"));
        assertEquals("(x-1.0)*(x-2.0)*(x-3.0)", answer("Polynomial: Factorize", "x^(3) - 6x^(2) + 11x - 6"));
        SolutionResult division = solve("Polynomial: Divide", "x^(3) - 6x^(2) + 11x - 5", "x - 1");
        // x^3 - 6x^2 + 11x - 6 is (x-1)(x-2)(x-3), so the dividend's extra 1 becomes the
        // remainder, and the quotient is x^2 - 5x + 6.
        assertEquals("Quotient = x^(2.0)-5.0*x+6.0, Remainder = 1", division.answer);
        assertWorkings(division, "*^-5.0*x^(2.0)+11.0*x-5.0*^");
        SolutionResult theorem = solve("Polynomial: Remainder Theorem", "x^(3) - 6x^(2) + 11x - 5", "x - 1");
        // f(1) = 1 - 6 + 11 - 5 = 1, which matches the remainder from the division.
        assertEquals("1.0", theorem.answer);
        assertWorkings(theorem, "f(1.0) = 1");
    }

    @Test
    public void calculusDifferentiatesWithConstantsAndFindsTurningPoints() {
        // The third item names the variable, and the fourth gives a constant's value, applied
        // after differentiating: 3a becomes 6.
        SolutionResult derivative = solve("Calculus: Differentiation", "y = a*x^(3) + sin(x)", "x", "a=2");
        assertEquals("6.0*x^(2.0)+cos(x)", derivative.answer);
        assertWorkings(derivative, "= 3.0*a*x^(2.0)+cos(x)");
        SolutionResult turning = solve("Calculus: Min Max Value", "y = x^(2) - 4x");
        // 2x - 4 = 0 at x = 2, where y = 4 - 8 = -4.
        assertEquals("= (2.0, -4.0) Minimum point", turning.answer);
        assertWorkings(turning, "2.0*x-4.0 = 0");
    }

    @Test
    public void angleSettingIsStrippedFromTheDataAndApplied() {
        // angle=rad is not part of the expression; it switches sin to radians, so 30 is read as 30
        // radians.
        assertEquals(Math.sin(30), Double.parseDouble(answer("Math Operation: Calculator", "angle=rad", "sin(30)")), 1e-9);
    }

    @Test
    public void unknownOrMalformedRequestsGiveNull() {
        // Unknown jobs, a spec with no job part and an equation with no equals sign all give null
        // rather than throwing.
        assertNull(solve("Algebra: Integration", "x"));
        assertNull(solve("Geometry: Area", "x"));
        assertNull(RenderSpec.parse("Graphs"));
        assertNull(solve("Graphs", "y=x"));
        assertNull(solve("Algebra: Linear", "3x + 5"));
    }

    @Test
    public void freeTextIsRoutedByItsForm() {
        // Each form reaches its own job: plain arithmetic, an expression with a letter, an
        // equation, and two equations split by a semicolon.
        assertEquals("14.0", MathSolver.solveExpression("2+3*4").answer);
        assertEquals("3.0*x", MathSolver.solveExpression("2x+x").answer);
        assertEquals("x = 2 and x = 3", MathSolver.solveExpression("x^2-5x+6=0").answer);
        assertEquals("x = 3.0, y = 2.0", MathSolver.solveExpression("x+y=5;x-y=1").answer);
    }

    @Test
    public void solveTaskHandsTheResultToItsCallback() throws Exception {
        SolutionResult[] received = new SolutionResult[1];
        MathSolver.SolveTask task = new MathSolver.SolveTask(null, result -> received[0] = result);
        // get waits for the background work, but the callback runs on the main looper, so the
        // looper must be idled before received is read.
        task.execute("Algebra: Quadratic", "x^2 - 5x + 6 = 0;;").get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("x = 2 and x = 3", received[0].answer);
    }
}
