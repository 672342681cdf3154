/*
 * Plays season races on the emulated phone from prepared record stores and checks prize money,
 * season scores, ranking screens, the next city and the top-five tables. store builds the records
 * with a chosen easy city, season score and a known easy table. easySeason and hardRaceEnds
 * restart with a store and open a season, and RaceTest's static helpers find and drive the race.
 * Time-outs are forced by moving Arena.timestamp back two minutes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.SELECT;
import static unnamed.Phone.SOFT_LEFT;

import fensaro.MXMovistar;

import org.junit.Test;

public class SeasonTest
{
    private static final String[] NAMES = { "n0", "n1", "n2", "n3", "n4" };

    private static byte[] twoBytes(int v)
    {
        // Low byte first: 2000 is 0x07D0, written as 0xD0 then 0x07.
        return new byte[] { (byte) v, (byte) (v >> 8) };
    }

    /** Earlier seasons with the easy table 09000, 08000, 00500, 00040, 00000 of n0..n4. */
    private static byte[][] store(int levelA, int scoreA)
    {
        // Record 0 is the easy city index and record 4 the easy season score; money and upgrades
        // are cleared, and rows go to records 19 on for names and 29 on for five-digit scores.
        byte[][] r = ProgressTest.earlierSeasons();
        r[0] = new byte[] { (byte) levelA };
        r[4] = twoBytes(scoreA);
        r[5] = twoBytes(0);
        r[6] = twoBytes(0);
        r[10] = twoBytes(0);
        r[12] = new byte[] { 0, 0, 0 };
        r[15] = ProgressTest.name("me");
        String[] scores = { "09000", "08000", "00500", "00040", "00000" };
        for (int i = 0; i < 5; i++)
        {
            r[19 + i] = ProgressTest.name(NAMES[i]);
            r[29 + i] = scores[i].getBytes();
        }
        return r;
    }

    /** Restarts with this store and opens the easy season menu. */
    private static void easySeason(byte[][] store) throws Exception
    {
        Phone.mainMenu();
        Phone.store(store);
        Phone.restart();
        Phone.keys(275, DOWN, SELECT);
        Phone.keys(278, DOWN, SELECT);
    }

    private static String[] table(int names, int scores)
    {
        // Row i joins text names + i and scores + i, as in "n0 09000".
        String[] rows = new String[5];
        for (int i = 0; i < 5; i++)
        {
            rows[i] = Phone.text(names + i) + " " + Phone.text(scores + i);
        }
        return rows;
    }

    private static void race() throws Exception
    {
        Phone.press(SELECT);
        // 194 is the PLAYING state.
        assertTrue(Phone.waitFor(() -> RaceTest.race() != null && RaceTest.raceState() == 194, 10000));
    }

    /** Restarts with this store, races the hard season's city, scores these points, runs out of time. */
    private static void hardRaceEnds(byte[][] store, String city, int points) throws Exception
    {
        Phone.store(store);
        Phone.restart();
        Phone.keys(275, DOWN, SELECT);
        Phone.keys(278, SELECT);
        assertEquals(city, Phone.text(83));
        race();
        // Points are set once play has begun so the countdown does not reset them; the timestamp
        // shift then ends the race.
        Arena.units[0].points = points;
        Arena.timestamp -= 120000;
        Phone.await(6);
    }

    @Test
    public void easySeasonRacePaysPrizeAndPointsAndMovesOn() throws Exception
    {
        easySeason(store(3, 0));
        // City index 3 is paris.
        assertEquals("paris, fr", Phone.text(83));
        race();
        final Player rider = Arena.units[0];
        assertTrue(RaceTest.drive(() -> RaceTest.race() == null, 60000));
        Phone.await(6);
        int place = rider.bonus;
        // The prize is 500, 300 or 100 by place plus 100 for each full 500 points: third place
        // with 1200 points earns 100 + 200 = 300.
        int pay = new int[] { 500, 300, 100 }[place] + rider.points / 500 * 100;
        // Record 1 holds the easy city index, moving from 3 to 4 once the race is saved.
        assertTrue(Phone.waitFor(() -> Phone.record(1)[0] == 4, 3000));
        assertEquals(pay, Phone.progress("moneyA"));
        // The money is also saved to record 11, low byte first.
        assertArrayEquals(twoBytes(pay), Phone.record(11));
        assertEquals(new int[] { 100, 50, 25 }[place], ((int[]) Phone.progress("scoresA"))[0]);

        Phone.keys(8, SELECT);
        int[] scores = (int[]) Phone.progress("scoresA");
        for (int i = 0; i < 2; i++)
        {
            // frame is each unit's index into the season scores; the ranking puts higher scores
            // first and the lower index first on ties.
            int a = Arena.rankedUnits[i].frame, b = Arena.rankedUnits[i + 1].frame;
            assertTrue("ranked by season score", scores[a] > scores[b] || scores[a] == scores[b] && a < b);
        }
        Phone.keys(278, SELECT);
        assertEquals("roma, it", Phone.text(83));
    }

    @Test
    public void hardSeasonRaceScoresAgainstTheRivalsPoints() throws Exception
    {
        Phone.mainMenu();
        byte[][] r = store(0, 0);
        // Record 1 set to 17 makes buenos aires the hard city; records 7 to 9 and 11 are cleared.
        r[1] = new byte[] { 17 };
        r[7] = twoBytes(0);
        r[8] = twoBytes(0);
        r[9] = twoBytes(0);
        r[11] = twoBytes(0);
        hardRaceEnds(r, "buenos aires, ar", 900);
        assertTrue(Phone.waitFor(() -> Phone.record(2)[0] == 18, 3000));
        // The rider's 900 and the rivals' fixed 1000 and 800 become the hard season scores,
        // placing the rider second behind unit 1.
        assertArrayEquals(new int[] { 900, 1000, 800 }, (int[]) Phone.progress("scoresB"));
        assertEquals("second place pays 300", 300, Phone.progress("moneyB"));
        Phone.keys(8, SELECT);
        assertArrayEquals(new Player[] { Arena.units[1], Arena.units[0], Arena.units[2] }, Arena.rankedUnits);
        Phone.keys(278, SELECT);
        assertEquals("ciudad del cabo, sa", Phone.text(83));
    }

    @Test
    public void lastHardCityEndsTheSeasonIntoTheHardTable() throws Exception
    {
        Phone.mainMenu();
        byte[][] r = ProgressTest.earlierSeasons();   // hard table n5..n9: 04000 .. 00000
        // City 19 is the last hard city, and record 7 holds a hard season score of 2000 before the
        // race.
        r[1] = new byte[] { 19 };
        r[7] = twoBytes(2000);
        hardRaceEnds(r, "kuwait, kw", 500);
        // The season ends: record 2 moves to 20 and the score joins the hard table, texts 111 and
        // 101, in third place.
        assertTrue(Phone.waitFor(() -> Phone.record(2)[0] == 20, 3000));
        assertArrayEquals(new String[] { "n5 04000", "n6 03000", "bea 02500", "n7 02000", "n8 01000" },
                          table(111, 101));
        Phone.keys(8, SELECT);
        Phone.keys(31, SELECT);
        Phone.keys(278, SELECT);
        assertEquals("season over", Phone.text(83));
    }

    @Test
    public void upgradesChangeTheNextRace() throws Exception
    {
        byte[][] r = store(3, 0);
        // Upgrade levels 3, 2 and 2: speed, steering, boosts.
        r[12] = new byte[] { 3, 2, 2 };
        easySeason(r);
        race();
        Player rider = Arena.units[0];
        // Speed level 2 gives a base speed of 40, steering level 3 a scale of 2, and there are two
        // boosts.
        assertEquals("speed level 2", 40, Phone.field(rider, "baseSpeed"));
        assertEquals("steering level 3", 2, Phone.field(rider, "scale"));
        assertEquals(2, rider.boostLeft);
        // Each boost box covers 7 by 9 pixels in the boost colour.
        assertEquals("two boost boxes", 2 * 7 * 9, Phone.count(Phone.screen(), 0x2ce4ff, 118, 128));
        assertTrue(Phone.waitFor(() -> rider.velocity == 40, 3000));
        // Key '5' fires a boost: one fewer left, speed above 45, and the third upgrade level saved
        // down to 1.
        Phone.press('5');
        assertEquals(1, rider.boostLeft);
        assertTrue(Phone.waitFor(() -> rider.velocity > 45, 2000));
        assertTrue(Phone.waitFor(() -> SeasonScreen.upgradesA[2] == 1, 1000));
        Phone.press(SOFT_LEFT);
        Phone.keys(263, SOFT_LEFT);
    }

    @Test
    public void lastCityEndsTheSeasonIntoTheTopFive() throws Exception
    {
        // City 14 with a season score of 2000 is the last easy race.
        easySeason(store(14, 2000));
        assertEquals("montecarlo, mo", Phone.text(83));
        race();
        assertTrue(RaceTest.drive(() -> RaceTest.race() == null, 60000));
        Phone.await(6);
        final int score = ((int[]) Phone.progress("scoresA"))[0];
        assertEquals(true, Phone.progress("seasonOverA"));
        // The season score enters the easy table, texts 106 and 96, in third place, padded to five
        // digits.
        assertArrayEquals(new String[] { "n0 09000", "n1 08000", "me 0" + score, "n2 00500", "n3 00040" },
                          table(106, 96));
        Phone.keys(8, SELECT);
        Phone.keys(31, SELECT);
        // selectedRow marks the row just entered.
        assertEquals(2, Phone.field(MXMovistar.game.nextScreen, "selectedRow"));
        Phone.keys(278, SELECT);
        assertEquals(90, MainCanvas.getBuffer(0)[5495 + 1 + 3 * 5 + 2]);
        Phone.keys(8, SELECT);                // play now shows the final ranking

        Phone.keys(278, SELECT);

        // After a restart the records screen shows the table read back from the store.
        Phone.onPhoneWait(() -> GfxUtil.writeString("-", MainCanvas.getBuffer(0), GfxUtil.readShort(MainCanvas.getBuffer(0), 4642 + 2 * 108)));
        Phone.restart();
        assertEquals("me", Phone.text(108));
        Phone.keys(26, DOWN, DOWN, SELECT);
        Phone.keys(27, SELECT);
    }

    @Test
    public void seasonScoreMergesIntoEveryRowOfTheTable() throws Exception
    {
        // Each score lands in a different row; the sixth is set below every row so the table stays
        // as stored.
        int[] scores = { 9500, 8500, 600, 45, 3, 0 };
        String[][] expected = {
            { "me 09500", "n0 09000", "n1 08000", "n2 00500", "n3 00040" },
            { "n0 09000", "me 08500", "n1 08000", "n2 00500", "n3 00040" },
            { "n0 09000", "n1 08000", "me 00600", "n2 00500", "n3 00040" },
            { "n0 09000", "n1 08000", "n2 00500", "me 00045", "n3 00040" },
            { "n0 09000", "n1 08000", "n2 00500", "n3 00040", "me 00003" },
            { "n0 09000", "n1 08000", "n2 00500", "n3 00040", "n4 00010" } };
        for (int row = 0; row < scores.length; row++)
        {
            // The last easy race has just ended with this season score, as GameScreen hands over.
            byte[][] store = store(14, scores[row]);
            if (row == 5)
            {
                // A last row of 00010 with a score of 3: the score reaches no row, so selectedRow
                // is -1.
                store[33] = "00010".getBytes();   // a last row the score does not reach
                scores[5] = 3;
                store[4] = twoBytes(3);
            }
            easySeason(store);
            // Quitting leaves no race, so the loop below fakes a finished one: units placed 0, 1,
            // 2 with no bonus points and Arena.aborted cleared.
            Phone.press(SOFT_LEFT);
            Phone.await(263);
            for (int q = 0; q < 3; q++)
            {
                Arena.units[q].bonusPoints = 0;
                Arena.units[q].bonus = q;
                Arena.sortedUnits[q] = Arena.units[q];
            }
            Arena.aborted = false;
            // A new SeasonScreen is installed on the phone thread, as GameScreen would hand over
            // at the end of the race.
            Phone.onPhone(() -> MXMovistar.game.nextScreen = new SeasonScreen(false));
            Phone.await(6);
            // Record 1 moving to 15 shows the season end has been saved.
            assertTrue(Phone.waitFor(() -> Phone.record(1)[0] == 15, 3000));
            assertArrayEquals("row " + row, expected[row], table(106, 96));
            assertEquals(row == 5 ? -1 : row, Phone.field(MXMovistar.game.nextScreen, "selectedRow"));
            if (row < 5)
            {
                // The saved name record for the merged row starts with the rider's 'm'.
                assertEquals('m', Phone.record(20 + row)[0]);
            }
        }
    }
}
