package algebra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The expression jobs through Expression2, Factoriser and Equation, as the solvers call them. */
public class ExpressionJobsTest {

    private static String last(List<String> steps) {
        return steps.get(steps.size() - 1);
    }

    @Test
    public void simplifiesWithSteps() {
        Expression2 e = new Expression2("2(x+3) - x + 4", true);
        List<String> steps = e.resultStrings();
        assertTrue(steps.toString(), steps.contains("2.0*x+6.0-x+4.0"));
        assertEquals("x+10.0", last(steps));
        assertEquals("x+10.0", e.toString());
    }

    @Test
    public void evaluatesWithSubstitutedValue() {
        Expression2 e = new Expression2("3x^(2) + 2x - 1", true);
        assertEquals(15.0, e.evaluateWithSteps(Collections.singletonMap("x", 2.0)), 1e-9);
        assertEquals(Arrays.asList("3*2^(2)+2*2-1", "3*4+2*2-1", "12+2*2-1", "12+4-1", "15"),
                e.workings.steps.subList(1, 6));
        assertTrue(e.workings.steps.get(0).contains("Substituting x by 2.0"));
    }

    @Test
    public void differentiatesWithSteps() {
        Expression2 e = new Expression2("x^(3) + sin(x)", true);
        List<String> steps = e.expandStrings("x");
        assertTrue(steps.toString(), steps.contains("3.0*x^(2)+1.0*cos(x)"));
        assertEquals("3.0*x^(2.0)+cos(x)", e.toString());
    }

    @Test
    public void factorisesCubic() {
        Map<String, Object> out = Factoriser.factorize(new Expression2("x^(3) - 6x^(2) + 11x - 6", true));
        assertEquals("[x-1.0, x-2.0, x-3.0]", out.get("factors").toString());
        assertEquals("+(x-1.0)*(x-2.0)*(x-3.0)", out.get("jointerm").toString());
    }

    @Test
    public void dividesLongWithRemainder() {
        Map<String, Object> out = Factoriser.divide(new Expression2("x^(3) - 6x^(2) + 11x - 5", true),
                new Expression2("x - 1", true));
        assertEquals("Quotient = x^(2.0)-5.0*x+6.0, Remainder = 1", out.get("answer"));
        List<?> workings = (List<?>) out.get("workings");
        assertTrue(workings.toString(), workings.contains("*^-5.0*x^(2.0)+11.0*x-5.0*^"));
    }

    @Test
    public void findsRemainderByTheorem() {
        Map<String, Object> out = Factoriser.remainderTheorem(new Expression2("x^(3) - 6x^(2) + 11x - 5", true),
                new Expression2("x - 1", true), "x", "f");
        assertEquals("1.0", out.get("answer"));
        List<?> workings = (List<?>) out.get("workings");
        assertTrue(workings.toString(), workings.contains("Remainder = f(1)") && workings.contains("f(1.0) = 1"));
    }

    @Test
    public void findsTurningPoint() {
        ParseResult r = new Equation("y = x^(2) - 4x").findTurningPoints();
        assertEquals(Arrays.asList(2.0, -4.0), r.values);
        assertEquals("= (2.0, -4.0) Minimum point", r.answer);
        assertTrue(r.workings.toString(), r.workings.contains("= 2.0*x-4.0"));
    }
}
