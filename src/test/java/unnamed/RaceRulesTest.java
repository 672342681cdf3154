/*
 * Tests race rules directly on the phone's event thread: the side masks of course lines, the 16
 * headings of pickDirection, and how scanTiles changes a rider's speed. It also covers how
 * landings score tricks and cut the score for repeats and slow jumps, the masks that tiles give,
 * animated tiles, and the cell index and depth order of SpriteWorld. Each test builds its own
 * rider with rider(). The main menu is reached first so that the MIDlet is running.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RaceRulesTest
{
    @BeforeClass
    public static void menus() throws Exception
    {
        Phone.mainMenu();
    }

    /** A rider of the game's own kind, set up as SeasonScreen sets the player's up. */
    private static Player rider()
    {
        Player p = new Player(0, 1);
        p.setParams(30, 2, 0, 3, 5, 1, 0);
        p.reset(true);
        return p;
    }

    private static void onPhone(Runnable r)
    {
        // It waits for the runnable, so values written inside are complete when the assertions
        // read them.
        Phone.onPhoneWait(r);
    }

    @Test
    public void clipMaskTellsTheSideOfEachEndAndFollowsChains()
    {
        // Six ints: a line from (5,-5) to (5,5), then a mask for each side; a segment wholly west
        // gives 1, wholly east gives 2, and one across the line gives 3.
        int[] vertical = { 5, -5, 5, 5, 1, 2 };    // x = 5: 1 west of it, 2 east
        assertEquals(3, GameScreen.clipMask(new int[] { 0, 0, 10, 0 }, vertical));
        assertEquals(1, GameScreen.clipMask(new int[] { 0, 0, 3, 0 }, vertical));
        assertEquals(2, GameScreen.clipMask(new int[] { 6, 0, 9, 9 }, vertical));
        // With 0x80 set in both codes, the test goes on to the next six ints, and the low bits are
        // the masks: (0,0)-(3,0) is west and above, 1 | 8 = 9, and (7,9)-(9,12) is east and below,
        // 2 | 4 = 6.
        int[] chain = { 5, -5, 5, 5, 0x81, 0x82, -5, 8, 15, 8, 4, 8 }; // then y = 8: 8 above, 4 below
        assertEquals(9, GameScreen.clipMask(new int[] { 0, 0, 3, 0 }, chain));
        assertEquals(6, GameScreen.clipMask(new int[] { 7, 9, 9, 12 }, chain));
    }

    @Test
    public void pickDirectionNamesTheHeadingOfAVector()
    {
        // Headings run from 0 to 15 with y pointing down: east is 0, north 4, west 8 and south 12,
        // so a quarter turn is 4.
        assertEquals(0, Player.pickDirection(5, 0));
        assertEquals(4, Player.pickDirection(0, -5));
        assertEquals(8, Player.pickDirection(-5, 0));
        assertEquals(12, Player.pickDirection(0, 5));
        assertEquals(3, Player.pickDirection(7, -7));
        assertEquals(1, Player.pickDirection(30, -7));
        int[][] vectors = { { 7, -7 }, { 30, -7 }, { 3, 11 }, { -20, 9 }, { 1, 1 } };
        for (int[] v : vectors)
        {
            // Negating a vector adds half a turn, 8, modulo 16.
            assertEquals("the opposite vector points the other way",
                         (Player.pickDirection(v[0], v[1]) + 8) % 16, Player.pickDirection(-v[0], -v[1]));
        }
    }

    @Test
    public void speedFollowsPaceTilesBrakesJumpsAndBoosts()
    {
        final List<Integer> speeds = new ArrayList<Integer>();
        onPhone(() -> {
            Player p = rider();
            MainCanvas.frameDelta = 100;
            for (int i = 0; i < 16; i++)
            {
                p.scanTiles();                  // +2 a frame up to the base speed
            }
            // Sixteen frames at 2 each reach 30 and stop there.
            speeds.add(p.velocity);
            speeds.add(p.units);
            // A bias of -5 moves the target to 30 - 5 = 25, and the speed falls by 2 a frame
            // towards it.
            p.bias = -5;
            p.scanTiles();
            speeds.add(p.velocity);             // down by 2 towards 25
            p.bias = 0;
            p.velocity = 30;
            p.hitMask = 2;                      // off the course: 0.5 s grace, then 1 less a 100 ms
            for (int i = 0; i < 10; i++)
            {
                p.scanTiles();
            }
            // Ten frames off the course take 30 down to 26.
            speeds.add(p.velocity);
            p.hitMask = 3;                      // touching the course again
            p.scanTiles();
            // Touching the course again resets the off-course count to 0.
            speeds.add(p.hitStreak);
            p.hitMask = 4;                      // pushed back: brakes by 10
            p.velocity = 30;
            p.scanTiles();
            speeds.add(p.velocity);
            p.hitMask = 0;
            p.flags = 2;                        // in the air: accelerates by 20
            p.velocity = 0;
            p.scanTiles();
            speeds.add(p.velocity);
            p.flags = 0;
            p.velocity = 30;
            GameScreen.finished = true;
            p.consumeBoost();
            p.consumeBoost();                   // one boost a signal
            speeds.add(p.boostLeft);
            p.scanTiles();
            speeds.add(p.velocity);             // 30 + 5 * 5 s, at 2 a frame
        });
        assertEquals("[30, 6, 28, 26, 0, 20, 20, 0, 32]", speeds.toString());
    }

    /** Lands a jump with these moves (history), logged at this time. */
    private static int land(Player p, int... moves)
    {
        // A 28x28 post at x 100, set as anchorView with contact 4, is what evaluateTrack checks a
        // landing against.
        Sprite post = new AnimSprite(Image.createImage(28, 28), 28, 28);
        post.posX = 100;
        p.flags = 0;
        p.contact = 4;
        p.anchorView = post;
        p.velocity = 30;
        p.sprite.posX = 200;                    // past the last row of the jump table
        // mode is the number of moves and level is the last move; at most six moves are copied
        // into history.
        p.mode = moves.length;
        p.level = moves.length > 0 ? moves[moves.length - 1] : 0;
        for (int i = 0; i < moves.length && i < 6; i++)
        {
            p.history[i] = moves[i];
        }
        int before = p.points;
        p.evaluateTrack(0);
        // The score is the points gained by this one evaluateTrack call.
        return p.points - before;
    }

    @Test
    public void tricksScoreByTheirMoves()
    {
        // There are 16 slots for 15 tricks; the last slot stays 0, as the expected array shows.
        final int[] got = new int[16];
        final int[] last = new int[16];
        final int[][] tricks = { {}, { 5 }, { 2, 1 }, { 4, 3 }, { 5, 1 }, { 1, 2 }, { 3, 2, 4 }, { 1, 5, 4 },
                                 { 4, 4, 4 }, { 2, 3, 1, 4 }, { 4, 3, 4, 3 }, { 2, 5, 2, 5 }, { 1, 1, 1, 1 },
                                 { 4, 3, 2, 1, 5 }, { 1, 2, 3, 4, 5, 1 } };
        onPhone(() -> {
            for (int i = 0; i < tricks.length; i++)
            {
                // A new rider for each trick, so no earlier landing counts as a repeat.
                Player p = rider();
                got[i] = land(p, tricks[i]);
                last[i] = Player.lastResult;
            }
        });
        assertArrayEquals(new int[] { 0, 30, 60, 70, 75, 50, 160, 180, 100, 340, 380, 450, 300, 600, 400, 0 }, got);
        // lastResult is compared for every trick except the empty one.
        assertArrayEquals(new int[] { 5, 6, 7, 8, 15, 9, 10, 15, 11, 12, 13, 15, 14, 15 },
                          java.util.Arrays.copyOfRange(last, 1, 15));
    }

    @Test
    public void repeatsAndSlowJumpsScoreLess()
    {
        final int[] got = new int[9];
        onPhone(() -> {
            // One rider for all rounds, so its log of earlier moves carries over from round to
            // round.
            Player p = rider();
            int[][] rounds = { { 2 }, { 3 }, { 2 }, { 4 }, { 1 }, { 2 } };
            for (int i = 0; i < rounds.length; i++)
            {
                got[i] = land(p, rounds[i]);    // the sixth repeats two of the five logged
            }
            got[6] = land(p, 1);                // 1 is logged once: no repeat
            // Seven seconds since the last jump halve 30 to 15.
            p.lastTime = System.currentTimeMillis() - 7000;
            got[7] = land(p, 3);
            // Twelve seconds quarter it: 30 / 4 = 7 in integer division.
            p.lastTime = System.currentTimeMillis() - 12000;
            got[8] = land(p, 5);
        });
        assertArrayEquals(new int[] { 30, 30, 30, 30, 30, 15, 30, 15, 7 }, got);
    }

    @Test
    public void tilesGiveTheirShapesMasks()
    {
        final int[] masks = new int[6];
        onPhone(() -> {
            byte[] buf = MainCanvas.getBuffer(0);
            // Cell 3: a diagonal edge from the top left of the tile to its bottom right, course below.
            byte[] shape = { 1, 0, 0, 64, 64, 1, 2 };
            // The shape bytes go to 7518 in buffer 0, and cell 3's entry in the short table at
            // 7664 is set to 4; the cell-3 masks below depend on both.
            System.arraycopy(shape, 0, buf, 7518, shape.length);
            GfxUtil.writeShort(buf, 7664 + 2 * 3, (short) 4);
            // A 3 x 1 layer of 32-pixel tiles: cell 1 covers x 0-31, cell 2 covers x 32-63, and
            // cell 3 covers x 64-95.
            Arena.bgLayer = new TileLayer(3, 1, new Image[] { Image.createImage(96, 32) }, 32, 32);
            Arena.bgLayer.setCell(0, 0, (byte) 1);
            Arena.bgLayer.setCell(1, 0, (byte) 2);
            Arena.bgLayer.setCell(2, 0, (byte) 3);
            Player p = rider();
            int[][] boxes = { { 5, 20, 25, 20 }, { 25, 20, 40, 20 }, { 40, 10, 60, 10 }, { 70, 5, 90, 5 },
                              { 66, 28, 75, 30 }, { 100, 10, 110, 10 } };
            for (int i = 0; i < boxes.length; i++)
            {
                int[] b = boxes[i];
                p.x1 = p.minX = b[0];
                p.y1 = p.minY = b[1];
                p.x2 = p.maxX = b[2];
                p.y2 = p.maxY = b[3];
                // No motion and no input, so the mask comes from the box alone.
                p.dx = p.dy = 0;
                p.clearInput();
                p.collectHits();
                masks[i] = p.hitMask;
            }
        });
        // Cell 1 gives 1, cell 2 gives 2, a box over both gives 3, and a box beyond the layer
        // gives 2; on cell 3, the box above the diagonal gives 2 and the box below it gives 1.
        assertArrayEquals(new int[] { 1, 3, 2, 2, 1, 2 }, masks);
    }

    @Test
    public void animatedTilesDrawTheirCellFlippedOrTurned()
    {
        final int[] seen = new int[2];
        onPhone(() -> {
            // A sheet of 2x2 cells: the first red, the others blue.
            Image sheet = Image.createImage(32, 32);
            Graphics s = sheet.getGraphics();
            s.setColor(0x0000ff);
            s.fillRect(0, 0, 32, 32);
            s.setColor(0xff0000);
            s.fillRect(0, 0, 16, 16);
            // Cell 1 of the layer is the red top-left cell of the sheet, and cell 2 is blue.
            TileLayer layer = new TileLayer(1, 1, new Image[] { sheet }, 16, 16);
            layer.setCell(0, 0, (byte) 2);
            // With animStart 1 and animBase 7518, the two bytes written there in each round decide
            // how cell 2 is drawn; a 0 in the first byte yields the red cell, and the second byte
            // holds the flags.
            layer.animStart = 1;
            layer.animBase = 7518;
            int[] flags = { 4, 2 }; // mirrored left to right, turned half round
            for (int i = 0; i < flags.length; i++)
            {
                MainCanvas.scratchBuffer[7518] = 0;
                MainCanvas.scratchBuffer[7519] = (byte) flags[i];
                Image cell = Image.createImage(16, 16);
                layer.draw(cell.getGraphics());
                // The sampled pixel is the centre of the cell, which a uniform red cell keeps
                // under any flip or turn, so the check shows that cell 2 was drawn as the red
                // cell.
                cell.getRGB(seen, i, 1, 8, 8, 1, 1);
                seen[i] &= 0xFFFFFF;
            }
        });
        assertArrayEquals(new int[] { 0xff0000, 0xff0000 }, seen);
    }

    @Test
    public void spriteWorldSortsByDepthAndIndexesCells()
    {
        final List<String> drawn = new ArrayList<String>();
        // Records its name when drawn instead of painting anything.
        class Mark extends Sprite
        {
            final String name;

            Mark(String name, int x, int y, int w, int h, int depth)
            {
                super(w, h);
                this.name = name;
                setPosition(x, y);
                this.depth = depth;
            }

            public void draw(Graphics g)
            {
                drawn.add(name);
            }
        }
        final SpriteWorld world = new SpriteWorld(10);
        Mark wide = new Mark("wide", 100, 10, 40, 10, 5);
        Mark far = new Mark("far", 300, 300, 10, 10, 2);
        Mark edge = new Mark("edge", 15 * 128 + 10, 14 * 128 + 10, 5, 5, 4);
        world.add(wide);
        world.add(far);
        world.add(edge);
        // Cells are 128 pixels square and the grid has 16 columns, as the bucket index 2 + 2 × 16
        // for far at (300, 300) shows.
        world.buildCellIndex(128, 128);
        // The indexed sprites leave the plain list, so count drops to 0.
        assertEquals(0, world.count);
        // wide spans x 100-140, that is columns 0 and 1, so bits 1 and 2 are set, together with 1
        // << 17.
        assertEquals((1 | 2) | (1 << 17), wide.clipBits);
        assertSame(wide, world.cellBuckets[0][0]);
        assertSame(wide, world.cellBuckets[1][0]);
        assertSame(far, world.cellBuckets[2 + 2 * 16][0]);

        world.add(new Mark("late", 0, 0, 5, 5, 9));
        world.add(new Mark("early", 0, 0, 5, 5, 1));
        world.add(new Mark("middle", 0, 0, 5, 5, 3));
        // Sprites added after indexing stay in the list and are sorted by depth: early 1, middle
        // 3, late 9.
        world.sortByDepth();
        onPhone(() -> {
            Graphics g = Image.createImage(128, 128).getGraphics();
            world.setCamera(0, 0);
            GfxUtil.setClipRect(g, 0, 0, 128, 128);
            // The list sprites are drawn on every render, wherever the camera is, merged by depth
            // with the indexed sprites of the visible cells: wide at depth 5 at the origin, far at
            // 2 at (250, 250), and edge at 4 in the last view.
            world.render(g);
            world.setCamera(250, 250);
            world.render(g);
            // The view at the grid's last column and the row above its last.
            world.setCamera(15 * 128, 14 * 128);
            world.render(g);
        });
        assertEquals("[early, middle, wide, late, early, far, middle, late, early, middle, edge, late]", drawn.toString());
    }
}
