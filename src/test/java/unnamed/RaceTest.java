/*
 * Drives races on the emulated phone through key presses and checks the state the race exposes in
 * static Arena fields and in the GameScreen held as the game's next screen. Before each test the
 * main menu is reached, after quitting any race left running. freeGame walks the menus into a free
 * race and waits for the countdown, and started then waits for play. drive and steer hold arrow
 * keys on the phone thread while polling the rider, and release the held key in a finally block so
 * no key stays down. race, raceState and drive are static so SeasonTest can reuse them.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.LEFT;
import static unnamed.Phone.RIGHT;
import static unnamed.Phone.SELECT;
import static unnamed.Phone.SOFT_LEFT;
import static unnamed.Phone.SOFT_RIGHT;
import static unnamed.Phone.UP;

import fensaro.MXMovistar;

import org.junit.Before;
import org.junit.Test;

public class RaceTest
{
    /**
     * Values of GameScreen's private state field as read by raceState; each wait and assertion
     * compares against these, so they must match what GameScreen stores.
     */
    private static final int STARTING = 65, PLAYING = 194, PAUSED = 197;
    /**
     * The player's unit, units[0], captured by freeGame once the countdown is reached; tests must
     * call freeGame before touching it.
     */
    private Player rider;

    @Before
    public void mainMenu() throws Exception
    {
        // A race left on screen by an earlier test is quit with two soft-left presses, the quit
        // prompt and its yes, so Phone.mainMenu starts from a known screen; game is null before
        // the first launch, hence the first check.
        if (MXMovistar.game != null && race() != null)
        {
            Phone.press(SOFT_LEFT);           // quit, then yes
            Phone.press(SOFT_LEFT);
        }
        Phone.mainMenu();
    }

    static GameScreen race()
    {
        // Null means no race is on screen, which callers use both for "not begun yet" and for
        // "race over".
        Screen s = MXMovistar.game.nextScreen;
        return s instanceof GameScreen ? (GameScreen) s : null;
    }

    static int raceState() throws Exception
    {
        // Reads the private field by reflection; callers that may run with no race on screen guard
        // it with race() != null first, as freeGame does.
        return (Integer) Phone.field(race(), "state");
    }

    /** Free game: mode, rider, the city `downs` entries on, and waits for the start. */
    private void freeGame(boolean hard, int downs) throws Exception
    {
        // A hard race is the first choice and one DOWN selects the other; the next two screens
        // pick the rider and the city, where downs moves that many entries down the list.
        Phone.keys(275, SELECT);
        if (!hard)
        {
            Phone.press(DOWN);
        }
        Phone.keys(276, SELECT);
        Phone.keys(277, SELECT);
        for (int i = 0; i < downs; i++)
        {
            Phone.press(DOWN);
        }
        Phone.press(SELECT);
        // Up to five seconds for the race screen to appear and report the countdown state.
        assertTrue(Phone.waitFor(() -> race() != null && raceState() == STARTING, 5000));
        rider = Arena.units[0];
    }

    private void started() throws Exception
    {
        // Six seconds covers the countdown before the state turns to PLAYING.
        assertTrue(Phone.waitFor(() -> raceState() == PLAYING, 6000));
    }

    /** Steers at the next gate with the arrow keys, as a player follows the arrow, until done. */
    static boolean drive(Phone.Condition done, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        // The arrow key currently held down, 0 for none.
        int held = 0;
        try
        {
            while (!done.holds() && System.currentTimeMillis() < end)
            {
                Player p = Arena.units[0];
                // playerCells holds gate positions as x,y pairs and p.state indexes the x of the
                // next gate, so the offset from the rider's centre gives the heading wanted.
                int want = Player.pickDirection(Arena.playerCells[p.state] - p.getCenterX(),
                                                Arena.playerCells[p.state + 1] - p.getCenterY());
                // The signed difference over the 16 headings picks the key: positive turns LEFT,
                // negative RIGHT, zero releases both.
                int turn = GfxUtil.wrapDelta(p.getTargetIndex(), want, 16);
                int key = turn > 0 ? LEFT : turn < 0 ? RIGHT : 0;
                // Keys change only when the wanted key differs, so the game sees one press per
                // change instead of a fresh press every 20 ms poll.
                if (key != held)
                {
                    release(held);
                    if (key != 0)
                    {
                        final int k = key;
                        Phone.onPhone(() -> MXMovistar.game.keyPressed(k));
                    }
                    held = key;
                }
                Phone.sleep(20);
            }
        }
        finally
        {
            // Runs on success, timeout or a thrown assertion alike, so no arrow key is left held
            // for the next step.
            release(held);
        }
        // Checked again so that running out of time returns false.
        return done.holds();
    }

    private static void release(final int key)
    {
        if (key != 0)
        {
            Phone.onPhone(() -> MXMovistar.game.keyReleased(key));
        }
    }

    /** Waits for the first post's jump and makes the moves while in the air. */
    private void jumpWith(int... moves) throws Exception
    {
        // rider.matched turns true when the post launches the jump; the moves must be pressed
        // while airborne, and flags back at 0 marks the landing.
        assertTrue("the post starts a jump", Phone.waitFor(() -> rider.matched, 8000));
        for (int m : moves)
        {
            Phone.press(m);
        }
        assertTrue(Phone.waitFor(() -> rider.flags == 0, 3000));
    }

    /** Holds left or right until the rider's heading (0 east, 4 north) is reached. */
    private void steer(final int heading) throws Exception
    {
        // The direction is chosen once from the current heading; with 0 east and 4 north, turning
        // left raises the heading.
        final int key = GfxUtil.wrapDelta(rider.getCurIndex(), heading, 16) > 0 ? LEFT : RIGHT;
        Phone.onPhone(() -> MXMovistar.game.keyPressed(key));
        try
        {
            assertTrue(Phone.waitFor(() -> rider.getCurIndex() == heading, 3000));
        }
        finally
        {
            release(key);
        }
        // After release the target index must settle on the same heading, otherwise the rider
        // would keep turning.
        assertTrue(Phone.waitFor(() -> rider.getTargetIndex() == heading, 2000));
    }

    @Test
    public void countdownPaceTrickAndHud() throws Exception
    {
        freeGame(false, 0);
        // A rival's position, to show nothing moves before the start.
        int x = Arena.units[1].sprite.posX;
        // Pace pressed during the countdown: DOWN gives 25 once play begins, and UP later raises
        // it to 30.
        Phone.press(DOWN);                    // a slower pace, set in the countdown
        Phone.sleep(1000);
        assertEquals("nobody moves in the countdown", x, Arena.units[1].sprite.posX);
        assertEquals(0, rider.velocity);
        started();
        assertTrue(Phone.waitFor(() -> rider.velocity == 25, 2000));
        Phone.sleep(200);
        assertEquals(25, rider.velocity);
        Phone.press(UP);
        assertTrue(Phone.waitFor(() -> rider.velocity == 30, 2000));

        // The first post is straight ahead: a move in the air scores a trick.
        jumpWith(RIGHT);
        // A RIGHT move in the air scores 30 points with result code 3, and text 72 shows the
        // score.
        assertEquals(30, rider.points);
        assertEquals(3, Player.lastResult);
        Phone.sleep(100);
        assertEquals("30", Phone.text(72));

        // HUD: place, lap, speed and the race clock.
        assertEquals("p " + (rider.bonus + 1), Phone.text(76));
        assertEquals("1", Phone.text(78));
        assertTrue(Phone.waitFor(() -> (rider.velocity + " mph").equals(Phone.text(79)), 2000));
        // Minutes, seconds and hundredths; the leading "0 : 0" holds only within the first ten
        // seconds.
        assertTrue(Phone.text(75).matches("0 : 0\\d \\. \\d\\d"));

        // Heading 2 lies between east and north, turning the rider away from the gate so the arrow
        // is drawn.
        steer(2);
        // At least half of a 12 by 12 area, 72 pixels, must carry the arrow's colour.
        assertTrue("the arrow to the next gate", Phone.count(Phone.screen(), 0xFFD000, 0, 128) >= 12 * 12 / 2);
    }

    @Test
    public void arrowSitsOnTheEdgeTowardsTheTarget() throws Exception
    {
        freeGame(false, 0);
        started();
        // keepInView is private, so it is called by reflection with the rider position and the
        // target position.
        final java.lang.reflect.Method keepInView = GameScreen.class.getDeclaredMethod("keepInView", int.class, int.class,
                                                                                      int.class, int.class);
        keepInView.setAccessible(true);
        final StringBuilder placed = new StringBuilder();
        // Runs on the phone thread and waits, so no frame moves the arrow between the call and the
        // read.
        Phone.onPhoneWait(() -> {
            try
            {
                AnimSprite arrow = (AnimSprite) Phone.field(race(), "hud");
                // With the view at the origin, world and screen coordinates agree, so the expected
                // positions are plain numbers.
                SpriteWorld.viewX = 0;
                SpriteWorld.viewY = 0;
                int[][] targets = { { 64, 300 }, { 64, -100 }, { 300, 64 }, { -100, 64 }, { 300, 200 } };
                for (int[] t : targets)
                {
                    keepInView.invoke(race(), 64, 64, t[0], t[1]);
                    placed.append(arrow.posX + "," + arrow.posY + ":" + arrow.currentFrame + " ");
                }
            }
            catch (Exception e)
            {
                // Exceptions thrown on the phone thread are written into the result, so the
                // equality assertion reports them.
                placed.append(e);
            }
        });
        // below, above, right, left: on that edge, pointing there; far right and below: right edge
        assertEquals("64,116:3 64,0:1 116,64:0 0,64:2 116,94:0 ", placed.toString());
    }

    @Test
    public void grassSlowsTheMapEdgePushesBackRivalsRideOn() throws Exception
    {
        freeGame(false, 0);
        started();
        // Heading 12 is south, off the track and towards the map's lower edge.
        steer(12);
        // hitMask 2 is the grass hit, which brings the speed below the 30 set earlier.
        assertTrue("grass slows", Phone.waitFor(() -> rider.hitMask == 2 && rider.velocity < 30, 4000));
        assertTrue("the edge stops the rider", Phone.waitFor(() -> (rider.hitMask & 4) != 0, 6000));
        for (int i = 0; i < 20; i++)
        {
            // Bit 4 of hitMask marks the edge; for a second after it the rider's bottom stays
            // within 64 pixels of the world's height.
            assertTrue("and holds it there", rider.maxY <= Arena.bgLayer.height + 64);
            Phone.sleep(50);
        }
        // The rivals ride on through the gates, each aiming up to 4 pixels beside the next one.
        final int[] widest = new int[1];
        assertTrue(Phone.waitFor(() -> {
            for (int i = 1; i < 3; i++)
            {
                widest[0] = Math.max(widest[0], Math.max(Math.abs(Arena.units[i].sideX),
                                                         Math.abs(Arena.units[i].sideY)));
            }
            // Units 1 and 2 are the rivals; both must reach step 3, having passed the gates,
            // within twenty seconds.
            return Arena.units[1].step >= 3 && Arena.units[2].step >= 3;
        }, 20000));
        assertTrue(widest[0] + " beside the gate", widest[0] <= 4);
    }

    @Test
    public void freeGameRunsTwoLapsToThePodium() throws Exception
    {
        // One DOWN picks the second city.
        freeGame(false, 1);
        started();
        // drive steers until the race screen goes away, which needs both laps.
        assertTrue("two laps", drive(() -> race() == null, 60000));
        Phone.await(6);
        for (int place = 0; place < 3; place++)
        {
            // sortedUnits is ordered by place, bonus is the zero-based place and the podium awards
            // 100, 50 and 25.
            assertEquals(place, Arena.sortedUnits[place].bonus);
            assertEquals(new int[] { 100, 50, 25 }[place], Arena.sortedUnits[place].bonusPoints);
        }
        assertTrue(rider.timed);
        Phone.keys(263, SELECT);
    }

    @Test
    public void hardRaceIsAloneAgainstTheClock() throws Exception
    {
        freeGame(true, 0);
        // The hard race sets frameCount to 15 during the countdown.
        assertEquals(15, Arena.frameCount);
        started();
        // The rivals in a hard race carry fixed scores to beat: 1000 and 800.
        assertEquals(1000, Arena.units[1].points);
        assertEquals(800, Arena.units[2].points);
        Phone.sleep(300);
        // The hard clock counts down from two minutes, so after 300 ms it reads "1 : 5x".
        assertTrue(Phone.text(75), Phone.text(75).matches("1 : 5\\d \\. \\d\\d"));
        int x = Arena.units[1].sprite.posX;
        jumpWith(LEFT, UP);
        assertEquals(50, rider.points);
        // The rival neither moves nor leaves step 1, so the rider races alone.
        assertEquals(x, Arena.units[1].sprite.posX);
        assertEquals(0, Arena.units[1].step - 1);

        // Two minutes on: the race ends; scoring 1000 ties the first rival, and the lower index wins.
        rider.points = 1000;
        // Moving the start two minutes back makes the clock run out on the next frame.
        Arena.timestamp -= 120000;
        Phone.await(6);
        // The rider at index 0 comes first on the 1000-point tie with units[1].
        assertArrayEquals(new Player[] { rider, Arena.units[1], Arena.units[2] }, Arena.sortedUnits);
        Phone.keys(263, SELECT);
    }

    @Test
    public void pauseResumesAndQuitEndsTheRace() throws Exception
    {
        freeGame(false, 0);
        started();
        // SOFT_RIGHT toggles pause; half a second later neither the rider nor the clock has
        // changed.
        Phone.press(SOFT_RIGHT);
        assertEquals(PAUSED, raceState());
        int x = rider.sprite.posX;
        String clock = Phone.text(75);
        Phone.sleep(500);
        assertEquals(x, rider.sprite.posX);
        assertEquals(clock, Phone.text(75));
        Phone.press(SOFT_RIGHT);
        assertTrue(Phone.waitFor(() -> rider.sprite.posX != x, 2000));

        Phone.press(SOFT_LEFT);               // quit?
        // subState 2 is the quit prompt, as against 1 when the phone pauses the game.
        assertEquals(2, Phone.field(race(), "subState"));
        Phone.press(SOFT_RIGHT);              // no
        assertEquals(PLAYING, raceState());
        Phone.press(SOFT_LEFT);
        // Quitting through the prompt skips the results, sets Arena.aborted and goes back to
        // screen 263.
        Phone.press(SOFT_LEFT);               // yes: no results
        Phone.await(263);
        assertTrue(Arena.aborted);
    }

    @Test
    public void phonePausesTheRace() throws Exception
    {
        freeGame(false, 0);
        started();
        // pauseApp and startApp are called on the phone thread as the platform would call them;
        // startApp goes straight back to play.
        Phone.onPhoneWait(() -> ((MXMovistar) GfxUtil.getMidlet()).pauseApp());
        assertEquals(PAUSED, raceState());
        assertEquals(1, Phone.field(race(), "subState"));
        Phone.onPhoneWait(() -> ((MXMovistar) GfxUtil.getMidlet()).startApp());
        assertEquals(PLAYING, raceState());
    }

    @Test
    public void landedTrickPlaysTonesWhenSoundIsOn() throws Exception
    {
        // Opens the menu at screen 263 three entries down and presses SELECT there only while
        // Arena.gameOver is false, then UP three times back to the top.
        Phone.keys(263, DOWN, DOWN, DOWN);
        if (!Arena.gameOver)
        {
            Phone.press(SELECT);
        }
        Phone.press(UP);
        Phone.press(UP);
        Phone.press(UP);
        freeGame(false, 0);
        started();
        // Arena.enabled must be clear before the jump, so the next wait sees the tones of this
        // trick end.
        assertTrue(Phone.waitFor(() -> !Arena.enabled, 3000));
        jumpWith(UP);
        assertEquals(30, rider.points);
        // An UP move in the air scores 30 with result code 5.
        assertEquals(5, Player.lastResult);
        assertTrue("four tones, then quiet", Phone.waitFor(() -> !Arena.enabled, 3000));
        assertNotNull(Phone.field(Arena.class, "sound"));
        // Arena's sound field is set, and GameScreen's bonusTick reaches 3.
        assertEquals(3, Phone.field(race(), "bonusTick"));
    }

    @Test
    public void trackFileGivesWorldGatesAndPosts() throws Exception
    {
        freeGame(false, 1);
        // The world is 24 by 12 tiles of 32 pixels.
        TileLayer world = Arena.bgLayer;
        assertEquals(24 * 32, world.width);
        assertEquals(12 * 32, world.height);
        assertEquals(2, world.getCell(0, 0));
        assertEquals(1, world.getCell(2, 2));
        assertEquals(2, world.getCell(5, 5));
        assertEquals(1, world.getCell(21, 9));
        // Eight gates as x,y pairs, the list drive steers through.
        assertArrayEquals(new int[] { 230, 112, 200, 124, 200, 100, 160, 112, 656, 112, 656, 272, 112, 272,
                                      112, 112 }, Arena.playerCells);
        assertEquals(5, Arena.waypoints.length);
        assertEquals(128 + 12, Arena.waypoints[0].slot);
        // Five waypoints, the first in slot 140; one queued effect at 428,100.
        assertEquals(2, Arena.spriteIndex);
        assertEquals(1, Arena.effectQueue[0].slot);
        assertEquals(428, Arena.effectQueue[0].posX);
        assertEquals(100, Arena.effectQueue[0].posY);
        assertFalse(Arena.units[0].timed);
    }
}
