package a;

import static org.junit.Assert.assertEquals;

// Its method lacks @Test, so JUnit 4 never runs this class.
public class BarTest {
    public void testTwiceOfOne() {
        assertEquals(2, Helper.twice(1));
    }
}
