package algebra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Under Robolectric: solveSystem orders the equations with android.util.Pair. */
@RunWith(RobolectricTestRunner.class)
public class SimultaneousEquationsTest {

    @Test
    public void solvesTwoEquationsBySubstitution() {
        Map<String, Object> out = EquationSolver.solveSystem(new String[]{"x + y = 5", "x - y = 1"});
        assertEquals("x = 3.0, y = 2.0", out.get("answer"));
        String workings = out.get("workings").toString();
        assertTrue(workings, workings.contains("Substitution Method") && workings.contains("Substituting Eqn.3 in Eqn.2"));
    }
}
