/*
 * Calls EquationSolver's quadratic methods directly and reads the answer, the roots and the
 * workings from the maps they return; workings compares the list's printed form.
 */
package algebra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The quadratic methods past factorising, which the algebra job's test does not reach. */
public class EquationJobsTest {

    private static String workings(Map<String, Object> out) {
        return ((List<?>) out.get("workings")).toString();
    }

    @Test
    public void solvesQuadraticByFormula() {
        Map<String, Object> out = EquationSolver.solveQuadratic("x^(2) - 4x + 1 = 0");
        // x^2 - 4x + 1 has the roots 2 plus or minus the square root of 3, about 3.732 and 0.268.
        assertEquals("x = 3.7320508076 and 0.2679491925", out.get("answer"));
        assertTrue(workings(out), workings(out).contains("Formula Method"));
    }

    @Test
    public void solvesQuadraticByCompletingTheSquare() {
        Map<String, Object> real = EquationSolver.solveBySquare("x^(2) - 4x + 1 = 0");
        // value1 and value2 hold the roots as text; parsing them with a 1e-9 tolerance avoids
        // pinning every digit.
        assertEquals(2 + Math.sqrt(3), Double.parseDouble(real.get("value1").toString()), 1e-9);
        assertEquals(2 - Math.sqrt(3), Double.parseDouble(real.get("value2").toString()), 1e-9);
        Map<String, Object> complex = EquationSolver.solveBySquare("x^(2) + 2x + 5 = 0");
        // x^2 + 2x + 5 completes to (x + 1)^2 = -4, which gives -1 plus or minus 2i.
        assertEquals("x = -1.0+2.0i and -1.0-2.0i", complex.get("answer"));
        assertTrue(workings(complex), workings(complex).contains("Completing the Square Method"));
    }
}
