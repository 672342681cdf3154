/*
 * Checks that hiding and showing the MIDlet reopens it on pause menu state 30, whether it was
 * hidden over state 26 or over the main menu, and that the pause menu's second entry ends the
 * MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.SELECT;

import fensaro.MXMovistar;

import org.junit.Test;

public class PauseMenuTest
{
    @Test
    public void hiddenMenuReopensOnThePauseMenu() throws Exception
    {
        Phone.mainMenu();
        Phone.keys(26, DOWN, DOWN, SELECT);
        Phone.onPhone(() -> MXMovistar.game.hideNotify());
        Phone.onPhone(() -> MXMovistar.game.showNotify());
        Phone.await(30);
        // SELECT on the pause menu's first entry goes back to the main menu.
        Phone.keys(263, SELECT);
        Phone.onPhone(() -> MXMovistar.game.hideNotify());
        Phone.onPhone(() -> MXMovistar.game.showNotify());
        Phone.await(30);
        Phone.press(DOWN);
        assertTrue("exit ends the MIDlet", Phone.pressToEnd(SELECT));
    }
}
