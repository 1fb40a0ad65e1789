package algebra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The equation and inequality jobs through EquationSolver's entry points. */
public class EquationJobsTest {

    private static String workings(Map<String, Object> out) {
        return ((List<?>) out.get("workings")).toString();
    }

    @Test
    public void solvesLinearEquation() {
        Map<String, Object> out = EquationSolver.splitAndSolve("3x + 5 = 20");
        assertEquals("x = 5", out.get("answer"));
        assertTrue(workings(out), workings(out).contains("3.0*x = 15, 3.0*x/3.0 = 15/3"));
    }

    @Test
    public void solvesLinearInequality() {
        Map<String, Object> out = EquationSolver.solveLinear("2x - 3", "7", "<");
        assertEquals("x < 5", out.get("answer"));
        assertTrue(workings(out), workings(out).contains("2.0*x < 10"));
    }

    @Test
    public void solvesChainedInequality() {
        Map<String, Object> out = EquationSolver.solveChained("1 < 2x + 3 < 9");
        assertEquals("-1.0 < x < 3.0", out.get("answer"));
        assertTrue(workings(out), workings(out).contains("Solving the right part"));
    }

    @Test
    public void solvesQuadraticByFactorising() {
        Map<String, Object> out = EquationSolver.solveQuadratic("x^(2) - 5x + 6 = 0");
        assertEquals("x = 2 and x = 3", out.get("answer"));
        assertEquals(2.0, (Double) out.get("value1"), 1e-9);
        assertEquals(3.0, (Double) out.get("value2"), 1e-9);
        assertTrue(workings(out), workings(out).contains("Factorization Method"));
    }

    @Test
    public void solvesQuadraticByFormula() {
        Map<String, Object> out = EquationSolver.solveQuadratic("x^(2) - 4x + 1 = 0");
        assertEquals("x = 3.7320508076 and 0.2679491925", out.get("answer"));
        assertTrue(workings(out), workings(out).contains("Formula Method"));
    }

    @Test
    public void solvesQuadraticByCompletingTheSquare() {
        Map<String, Object> real = EquationSolver.solveBySquare("x^(2) - 4x + 1 = 0");
        assertEquals(2 + Math.sqrt(3), Double.parseDouble(real.get("value1").toString()), 1e-9);
        assertEquals(2 - Math.sqrt(3), Double.parseDouble(real.get("value2").toString()), 1e-9);
        Map<String, Object> complex = EquationSolver.solveBySquare("x^(2) + 2x + 5 = 0");
        assertEquals("x = -1.0+2.0i and -1.0-2.0i", complex.get("answer"));
        assertTrue(workings(complex), workings(complex).contains("Completing the Square Method"));
    }
}
