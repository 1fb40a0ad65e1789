/*
 * Checks Complex.toString: zero parts are left out, an all-zero value prints 0, and 3-1i negated
 * plus 0 prints -3.0+1.0i.
 */
package math2;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ComplexTest {
    @Test
    public void printsOnlyTheNonZeroParts() {
        assertEquals("3.0+2.0i", new Complex(3, 2).toString());
        assertEquals("-2.0i", new Complex(0, -2).toString());
        assertEquals("0", new Complex(0, 0).toString());
        assertEquals("-3.0+1.0i", new Complex(3, -1).negate().add(0).toString());
    }
}
