/*
 * Opens the quit prompt from the last carousel entry, where its second entry leads back to the
 * main menu and its third ends the MIDlet; afterwards records 15 and 39 must be stored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.SELECT;
import static unnamed.Phone.UP;

import org.junit.Test;

public class QuitTest
{
    @Test
    public void noGoesBackYesSavesAndEnds() throws Exception
    {
        Phone.mainMenu();
        Phone.keys(16, UP, SELECT);
        Phone.keys(263, DOWN, SELECT);
        Phone.keys(16, UP, SELECT);
        Phone.press(DOWN);
        Phone.press(DOWN);
        assertTrue("the MIDlet ends", Phone.pressToEnd(SELECT));
        assertEquals(Arena.locked ? 1 : 0, Phone.record(15)[0]);
        // Record 39, the last table score, is five digits long.
        assertEquals(5, Phone.record(39).length);
    }
}
