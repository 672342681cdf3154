/*
 * Checks the season menus by writing a record store built from ProgressTest.earlierSeasons,
 * restarting the phone so the game reads it, then navigating with key presses and reading back
 * texts, progress values and records. Covered are the first season asking a name and a rider,
 * buying upgrades, and the save menu choosing between a new season and going on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.SELECT;
import static unnamed.Phone.SOFT_LEFT;
import static unnamed.Phone.UP;

import fensaro.MXMovistar;

import org.junit.Test;

public class SeasonMenuTest
{
    @Test
    public void firstSeasonAsksTheNameThenTheRider() throws Exception
    {
        Phone.mainMenu();
        byte[][] store = ProgressTest.earlierSeasons();
        store[17] = new byte[] { 0 };         // no easy season begun
        Phone.store(store);
        // The store is read at launch, so the phone restarts after writing it.
        Phone.restart();
        Phone.keys(275, DOWN, SELECT);
        Phone.keys(284, DOWN, SELECT);
        // On the name grid, DOWN then SELECT enters b and UP then SELECT enters a; text 116 shows
        // the name as typed.
        Phone.press(DOWN);
        Phone.press(SELECT);                  // b
        Phone.press(UP);
        Phone.press(SELECT);                  // a
        assertEquals("ba", Phone.text(116).substring(0, 2));
        Phone.press(SOFT_LEFT);               // deletes the a
        Phone.keys(276, UP, SELECT);          // + ends the name
        assertEquals("b", Phone.text(116));
        Phone.keys(278, SELECT);
        assertEquals(true, Phone.progress("unlockedA"));
        // The byte at this buffer offset is 34 here and 90 after the last easy city in SeasonTest.
        assertEquals(34, MainCanvas.getBuffer(0)[5495 + 1 + 3 * 5 + 2]);
        assertEquals("a new season starts at the first city", "madrid, es", Phone.text(83));
        assertEquals(0, Phone.progress("moneyA"));
        // The name goes to record 16 and record 18 becomes 1 without blocking, so both are polled.
        assertTrue(Phone.waitFor(() -> Phone.record(16)[0] == 'b' && Phone.record(18)[0] == 1, 3000));

        // The second time the season menu opens straight away; back leads to the main menu.
        Phone.keys(263, SOFT_LEFT);
        Phone.keys(275, DOWN, SELECT);
        Phone.keys(278, DOWN, SELECT);
    }

    @Test
    public void upgradesCostMoneyFillTheBarAndReachMax() throws Exception
    {
        Phone.mainMenu();
        byte[][] store = ProgressTest.earlierSeasons();
        // Record 10 is the easy money stored low byte first: 5000 is 0x1388, written as 0x88 then
        // 0x13.
        store[10] = new byte[] { (byte) 5000, (byte) (5000 >> 8) };
        // All three upgrades start at level 0.
        store[12] = new byte[] { 0, 0, 0 };
        Phone.store(store);
        Phone.restart();
        Phone.keys(275, DOWN, SELECT);
        Phone.keys(278, DOWN, SELECT);
        Phone.keys(29, DOWN, SELECT);
        final SeasonScreen menu = (SeasonScreen) MXMovistar.game.nextScreen;
        assertTrue(Phone.waitFor(() -> "50 k".equals(menu.coinsText.trim()), 2000));
        // Each purchase animates, so the loop waits for both the new level and the end of the
        // animation before buying again.
        for (int level = 1; level <= 3; level++)
        {
            Phone.press(SELECT);
            final int l = level;
            assertTrue(Phone.waitFor(() -> SeasonScreen.upgradesA[0] == l && !(Boolean) Phone.progress("animating"), 4000));
        }
        // Levels 1 to 3 of the first upgrade cost 300, 700 and 1500, leaving 2500; at level 3 the
        // bar is 89 wide and the price reads max.
        assertEquals(5000 - 300 - 700 - 1500, Phone.progress("moneyA"));
        assertEquals(89, Phone.progress("barWidth"));
        assertTrue(menu.priceText.startsWith(" max"));
        Phone.press(SELECT);                  // nothing more to buy
        assertEquals(2500, Phone.progress("moneyA"));

        // The second upgrade costs 600 for level 1: 2500 - 600 = 1900, and its bar is 29 wide.
        Phone.press(DOWN);
        assertTrue(menu.priceText.startsWith("6k"));
        Phone.press(SELECT);
        assertTrue(Phone.waitFor(() -> SeasonScreen.upgradesA[1] == 1 && !(Boolean) Phone.progress("animating"), 4000));
        assertEquals(29, Phone.progress("barWidth"));
        assertEquals(1900, Phone.progress("moneyA"));
        // The levels are saved to record 13.
        assertEquals(3, Phone.record(13)[0]);
    }

    @Test
    public void saveMenuStartsANewSeasonOrContinues() throws Exception
    {
        Phone.mainMenu();
        Phone.store(ProgressTest.earlierSeasons());
        Phone.restart();
        Phone.keys(275, DOWN, SELECT);
        Phone.keys(278, DOWN, SELECT);
        // The third entry on screen 25 goes on with the stored season, whose money is 2600.
        Phone.keys(25, DOWN, DOWN, SELECT);
        Phone.keys(278, DOWN, SELECT);
        assertEquals(2600, Phone.progress("moneyA"));
        Phone.keys(25, DOWN, DOWN, SELECT);
        Phone.keys(284, SELECT);
        // A new season clears money, level, the upgrades and records 11 and 1, then asks the name
        // again.
        assertEquals(0, Phone.progress("moneyA"));
        assertEquals((byte) 0, Phone.progress("levelA"));
        assertEquals(0, SeasonScreen.upgradesA[2]);
        assertEquals(0, Phone.record(11)[0]);
        assertEquals(0, Phone.record(1)[0]);
        Phone.press(SELECT);                  // a
        Phone.keys(276, UP, SELECT);          // +
        Phone.keys(278, SELECT);
        assertEquals("a", Phone.text(116));
    }
}
