/*
 * Starts Phone, polls its state for up to 12000 ms until it reads 263, and records the order of
 * states along the way. It then counts colours on the screen to check what was painted.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest
{
    @Test
    public void splashesTimeOutIntoTheMainMenu() throws Exception
    {
        Phone.start();
        final List<Integer> seen = new ArrayList<Integer>();
        assertTrue(Phone.waitFor(() -> {
            int s = Phone.state();
            // Zero and negative states are dropped, and a repeat of the last recorded state is
            // skipped, so each change is recorded once: polls 0, 2, 2, 3 give [2, 3].
            if (s > 0 && (seen.isEmpty() || seen.get(seen.size() - 1) != s))
            {
                seen.add(s);
            }
            return s == 263;
        }, 12000));
        assertEquals("[2, 3, 4, 263]", seen.toString());

        // The main menu paints its three entries, the middle one on the black highlight.
        Phone.sleep(200);
        int[] rgb = Phone.screen();
        assertTrue(Phone.count(rgb, 0xFFFFFF, 61, 68) > 20);
        assertTrue(Phone.count(rgb, 0x000000, 61, 69) > 500);
        assertTrue(Phone.count(rgb, 0xFFFFFF, 40, 47) > 20);
        assertEquals(0, Phone.count(rgb, 0x000000, 40, 48));
    }
}
