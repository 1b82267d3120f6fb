/*
 * JUnit 4 tests of Helper.twice: doubling 2 gives 4, and zero stays zero.
 */
package a;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FooTest {
    @Test
    public void twiceDoubles() {
        assertEquals(4, Helper.twice(2));
    }

    @Test
    public void twiceOfZeroIsZero() {
        assertEquals(0, Helper.twice(0));
    }
}
