/*
 * Checks that Phone.start runs without a display, leaves the first panel at 0 and fills message 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class StartTest {

    @Test
    public void startsHeadlessAndReachesTheFirstPanel() {
        Phone.start();
        assertEquals(0, Phone.firstPanel);
        assertNotNull(GameCanvas.messages[0]);
    }
}
