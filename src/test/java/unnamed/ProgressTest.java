/*
 * Writes a full set of season records to the store and restarts the menus so that they read it
 * back, then checks each loaded value. It then buys an upgrade through the menus, which saves the
 * progress. Finally it compares all 39 stored records with what was written, and only the money
 * and upgrade records may differ.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.SELECT;

import org.junit.Test;

public class ProgressTest
{
    /** The store "mxv1" as a rider's earlier seasons leave it: record ids 1 to 39 in order. */
    static byte[][] earlierSeasons()
    {
        byte[][] r = new byte[39][];
        r[0] = new byte[] { 3 };                       // easy season level
        r[1] = new byte[] { 17 };                      // hard season level
        r[2] = new byte[] { 0 };
        r[3] = new byte[] { 0 };
        int[] shorts = { 1200, 300, 250, 2000, 1500, 100, 2600, 900 }; // scores A, B, money A, B
        for (int i = 0; i < shorts.length; i++)
        {
            // Shorts are stored low byte first: 1200 = 0x04B0 gives { 0xB0, 0x04 }.
            r[4 + i] = new byte[] { (byte) shorts[i], (byte) (shorts[i] >> 8) };
        }
        r[12] = new byte[] { 1, 0, 2 };                // upgrades A
        r[13] = new byte[] { 0, 3, 1 };                // upgrades B
        r[14] = new byte[] { 1 };                      // sound on
        r[15] = name("ana");
        r[16] = name("bea");
        r[17] = new byte[] { 1 };                      // names entered
        r[18] = new byte[] { 1 };
        for (int i = 0; i < 10; i++)
        {
            r[19 + i] = name("n" + i);                 // table names
            // Scores are five ASCII digits, from 09000 down to 00000.
            r[29 + i] = ("0" + (9 - i) + "000").getBytes(); // table scores
        }
        return r;
    }

    static byte[] name(String s)
    {
        // Names are padded with zero bytes to 10; a name longer than 10 makes arraycopy throw.
        byte[] b = new byte[10];
        System.arraycopy(s.getBytes(), 0, b, 0, s.length());
        return b;
    }

    @Test
    public void everyFieldComesBackAndIsSavedAgain() throws Exception
    {
        Phone.mainMenu();
        byte[][] earlier = earlierSeasons();
        Phone.store(earlier);
        Phone.restart();

        assertEquals((byte) 3, Phone.progress("levelA"));
        assertEquals((byte) 17, Phone.progress("levelB"));
        assertArrayEquals(new int[] { 1200, 300, 250 }, (int[]) Phone.progress("scoresA"));
        assertArrayEquals(new int[] { 2000, 1500, 100 }, (int[]) Phone.progress("scoresB"));
        assertEquals(2600, Phone.progress("moneyA"));
        assertEquals(900, Phone.progress("moneyB"));
        assertArrayEquals(new int[] { 1, 0, 2 }, SeasonScreen.upgradesA);
        assertArrayEquals(new int[] { 0, 3, 1 }, SeasonScreen.upgradesB);
        // Record 15, set to 1, is expected to turn this flag on.
        assertEquals(true, Arena.gameOver);
        assertEquals("ana", Phone.text(116));
        assertEquals("bea", Phone.text(117));
        assertEquals(true, Phone.progress("unlockedA"));
        // The table names come back as text entries 106 to 115 and the table scores as entries 96
        // to 105, both in record order.
        assertEquals("n0", Phone.text(106));
        assertEquals("n9", Phone.text(115));
        assertEquals("09000", Phone.text(96));
        assertEquals("00000", Phone.text(105));

        // Buying steering level 2 for 700 saves the progress.
        Phone.keys(275, DOWN, SELECT);
        Phone.keys(278, DOWN, SELECT);
        Phone.keys(29, DOWN, SELECT);
        Phone.press(SELECT);
        // 2600 - 700 = 1900; the wait ends once the money shows this, and the sleep leaves time
        // for the save to finish.
        Phone.waitFor(() -> (Integer) Phone.progress("moneyA") == 1900, 3000);
        Phone.sleep(300);
        // Record 11 is money A, and record 13 is upgrades A, whose first value goes from 1 to 2.
        earlier[10] = new byte[] { (byte) 1900, (byte) (1900 >> 8) };
        earlier[12] = new byte[] { 2, 0, 2 };
        for (int id = 1; id <= 39; id++)
        {
            assertArrayEquals("record " + id, earlier[id - 1], Phone.record(id));
        }
    }
}
