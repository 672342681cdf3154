/*
 * Walks the running MIDlet from the main menu into the free game as a rider. It checks that the
 * number of cities on offer follows the stored easy season level, and that UP wraps to the last
 * city offered. It then starts a race there and checks that the race runs without boosts and that
 * the stored upgrades are still there afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.SELECT;
import static unnamed.Phone.UP;

import fensaro.MXMovistar;

import org.junit.Test;

public class FreeGameMenuTest
{
    @Test
    public void modeRiderAndCityLeadToTheRace() throws Exception
    {
        Phone.mainMenu();
        Phone.keys(275, SELECT);
        Phone.keys(276, DOWN, SELECT);
        assertEquals("rider", Phone.text(MainCanvas.getBuffer(0)[5404]));
        Phone.keys(277, SELECT);
        SeasonScreen menu = (SeasonScreen) MXMovistar.game.nextScreen;
        assertEquals("easy offers three cities at first", 3, Phone.field(menu, "stepLimit"));
        // UP from the first city wraps to the last one offered, index stepLimit - 1, here 3 - 1 =
        // 2.
        Phone.press(UP);
        assertEquals(2, Arena.frameCount);
        assertEquals("shangai, ch", Phone.text(83));
        Phone.press(DOWN);
        assertEquals(0, Arena.frameCount);
        assertEquals("madrid, es", Phone.text(83));
        // Back through the stack to the main menu, then as a rider with six season levels.
        Phone.keys(276, Phone.SOFT_LEFT);
        Phone.keys(275, Phone.SOFT_LEFT);
        Phone.keys(263, Phone.SOFT_LEFT);
        byte[][] store = ProgressTest.earlierSeasons();
        // Record id 1 is the easy season level; once restart reloads the store, a value of 6 is
        // expected to give a stepLimit of 7.
        store[0] = new byte[] { 6 };
        Phone.store(store);
        Phone.restart();
        Phone.keys(275, SELECT);
        Phone.keys(276, DOWN, SELECT);
        Phone.keys(277, SELECT);
        assertEquals(7, Phone.field(MXMovistar.game.nextScreen, "stepLimit"));
        Phone.press(UP);
        assertEquals(6, Arena.frameCount);
        assertEquals("amsterdam, nl", Phone.text(83));
        Phone.press(SELECT);
        assertTrue(Phone.waitFor(() -> MXMovistar.game.nextScreen instanceof GameScreen, 5000));
        // The free game races without boosts; the two bought in the season come back after it.
        assertTrue(Phone.waitFor(() -> RaceTest.raceState() == 65, 5000));
        assertEquals(0, Arena.units[0].boostLeft);
        Phone.press(Phone.SOFT_LEFT);
        Phone.keys(263, Phone.SOFT_LEFT);
        // Index 2 of upgrades A is 2 in record 13 of earlierSeasons, { 1, 0, 2 }.
        assertEquals(2, SeasonScreen.upgradesA[2]);
    }
}
