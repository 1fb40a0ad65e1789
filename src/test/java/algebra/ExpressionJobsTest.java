/*
 * Substitutes x = 2 into a quadratic expression and checks both the value and each recorded step.
 */
package algebra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** Evaluation with a value substituted, a path the calculator (no values) does not take. */
public class ExpressionJobsTest {

    @Test
    public void evaluatesWithSubstitutedValue() {
        Expression2 e = new Expression2("3x^(2) + 2x - 1", true);
        assertEquals(15.0, e.evaluateWithSteps(Collections.singletonMap("x", 2.0)), 1e-9);
        // Step 0 is the substitution note; steps 1 to 5 reduce the expression one operation at a
        // time, from 3*4 + 4 - 1 down to 15.
        assertEquals(Arrays.asList("3*2^(2)+2*2-1", "3*4+2*2-1", "12+2*2-1", "12+4-1", "15"),
                e.workings.steps.subList(1, 6));
        assertTrue(e.workings.steps.get(0).contains("Substituting x by 2.0"));
    }
}
