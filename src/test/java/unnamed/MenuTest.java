/*
 * Drives the SeasonScreen main menu carousel through the phone. It covers wrapping over its six
 * positions, the layout of its three rows, the sound switch, the records and help pages, and how
 * fonts measure and draw. Menu states are polled by number through Phone.keys. Several checks read
 * bytes of buffer 0, which holds the menu texts and the layout.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.SELECT;
import static unnamed.Phone.SOFT_LEFT;
import static unnamed.Phone.UP;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class MenuTest
{
    private SeasonScreen menu;

    @Before
    public void mainMenu() throws Exception
    {
        Phone.mainMenu();
        // Phone.mainMenu turns the carousel back to position 0, so each test starts from the same
        // place.
        menu = (SeasonScreen) fensaro.MXMovistar.game.nextScreen;
    }

    private int position() throws Exception
    {
        return (Integer) Phone.field(menu, "position");
    }

    /** The entry the middle row shows. */
    private int middle()
    {
        return MainCanvas.getBuffer(0)[5305];
    }

    @Test
    public void carouselTurnsRoundAndOpensTheMiddleEntry() throws Exception
    {
        assertEquals(0, position());
        Phone.press(UP);
        assertEquals("up from the first entry wraps to quit", 5, position());
        assertEquals(12, middle());
        // The entry numbers of the three rows sit 10 bytes apart in buffer 0: 5295 above, 5305 in
        // the middle, 5315 below.
        assertEquals(11, MainCanvas.getBuffer(0)[5295]);
        assertEquals(7, MainCanvas.getBuffer(0)[5315]);
        // DOWN wraps the other way, 5 to 0 to 1 to 2.
        Phone.keys(263, DOWN, DOWN, DOWN);
        assertEquals(2, position());
        assertEquals(9, middle());
        // Selecting position 2 opens menu state 26, and SOFT_LEFT goes back to 263, the main menu.
        Phone.keys(26, SELECT);
        Phone.keys(263, SOFT_LEFT);
    }

    @Test
    public void rowsAreSpreadOverTheScreenAndCentred() throws Exception
    {
        final int[] box = new int[5];
        Phone.onPhoneWait(() -> {
            byte[] buf = MainCanvas.getBuffer(0);
            // The short at 4642 is used as the base of 8-byte boxes: the short at +2 of a box is
            // its y, and the short at +0 is its x.
            int boxes = GfxUtil.readShort(buf, 4642);
            box[0] = GfxUtil.readShort(buf, boxes + 2 * 8 + 2);
            box[1] = GfxUtil.readShort(buf, boxes + 4 * 8 + 2);
            box[2] = GfxUtil.readShort(buf, boxes + 6 * 8 + 2);
            box[3] = GfxUtil.readShort(buf, boxes + 4 * 8);
            GfxUtil.setCurrentFont(0);
            box[4] = GfxUtil.stringWidth(buf, GfxUtil.readShort(buf, 4642 + 2 * middle()));
        });
        // Spacer 0 is 10 high; layoutRow(1, 9) shares the 109 pixels left among three 7-pixel rows.
        assertEquals(40, box[0]);
        assertEquals(61, box[1]);
        assertEquals(82, box[2]);
        // The rows lie 21 pixels apart, and x is half the room left beside the text; for example,
        // 128 - 40 = 88 gives 44.
        assertEquals("centred", (128 - box[4]) / 2, box[3]);
    }

    @Test
    public void soundEntrySwitchesAndShowsItsValue() throws Exception
    {
        Phone.press(DOWN);
        Phone.press(DOWN);
        Phone.press(DOWN);
        // The switch keeps its value between tests, so the test reads the current value first and
        // expects the opposite.
        boolean before = Arena.gameOver;
        assertEquals(before ? 55 : 54, middle());
        Phone.press(SELECT);
        assertEquals(!before, Arena.gameOver);
        assertEquals(Arena.gameOver, Arena.locked);
        assertEquals(before ? 54 : 55, middle());
        assertEquals("sound " + (before ? "off" : "on"), Phone.text(middle()));
        // Switching back leaves the value as the other tests found it.
        Phone.press(SELECT);
        assertEquals(before, Arena.gameOver);
    }

    @Test
    public void recordsSwitchTablesAndGoBack() throws Exception
    {
        Phone.press(DOWN);
        Phone.keys(26, DOWN, SELECT);
        // Hard table: names 111.., scores drawn in yellow font 2 beside them.
        assertEquals(111, MainCanvas.getBuffer(0)[5680 + 1 + 5 * 5 + 2]);
        // Rows 36 to 99 of the painted screen must hold more than 100 pixels of 0xFFFF80.
        assertTrue(Phone.count(Phone.screen(), 0xFFFF80, 36, 100) > 100);
        // SELECT switches to the other table, state 27, and '#' goes back to state 26.
        Phone.keys(27, SELECT);
        Phone.keys(26, '#');
        Phone.keys(263, SOFT_LEFT);
    }

    @Test
    public void helpPagesScrollAndBackReturns() throws Exception
    {
        // UP twice from position 0 reaches position 4, which opens the help list in state 266.
        Phone.keys(266, UP, UP, SELECT);
        for (int page = 0; page < 3; page++)
        {
            for (int i = 0; i < page; i++)
            {
                Phone.press(DOWN);
            }
            // Page p needs p DOWNs before SELECT, and it opens state 11 + p.
            Phone.keys(11 + page, SELECT);
            int max = (Integer) Phone.field(menu, "maxScroll");
            assertTrue(max > 0);
            // Holding the key for 400 ms scrolls to the end and stops there, not beyond it.
            Phone.hold(DOWN, 400);
            assertEquals(max, Phone.field(menu, "scrollPos"));
            Phone.hold(UP, 400);
            assertEquals(0, Phone.field(menu, "scrollPos"));
            Phone.keys(266, SOFT_LEFT);
        }
        Phone.keys(263, '*');
    }

    @Test
    public void fontsMeasureAndDrawGlyphBlocks()
    {
        final byte[] text = { 'a', 'b', ',', ' ', '1', 'Q', 0 };
        final int[] widths = new int[2];
        final Image img = Image.createImage(128, 128);
        Phone.onPhoneWait(() -> {
            GfxUtil.setCurrentFont(0);
            widths[0] = GfxUtil.stringWidth(text, 0);
            GfxUtil.setCurrentFont(2);
            widths[1] = GfxUtil.stringWidth(new byte[] { 'a', '9', 0 }, 0);
            javax.microedition.lcdui.Graphics g = img.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 128, 128);
            GfxUtil.setClipRect(g, 0, 0, 128, 128);
            GfxUtil.setCurrentFont(0);
            GfxUtil.drawString(g, text, 0, 10, 20, 0, 0);
        });
        // 4-pixel glyphs, 3-pixel space, 1 pixel between; an unknown letter is not drawn and adds
        // nothing, so the width is the drawn one.
        assertEquals(4 + 1 + 4 + 1 + 4 + 1 + 3 + 1 + 4, widths[0]);
        // Font 2 is narrower: 3-pixel glyphs, so 'a' and '9' with one gap make 7.
        assertEquals(3 + 1 + 3, widths[1]);
        int[] row = new int[20];
        // Row 23 lies 3 below the text's y of 20; '1' starts at pixel 19 of the row, after a, b
        // and ',' (4 + 1 each) and the space (3 + 1).
        img.getRGB(row, 0, 20, 10, 23, 20, 1);
        int[] below = new int[20];
        img.getRGB(below, 0, 20, 10, 27, 20, 1);
        StringBuilder drawn = new StringBuilder();
        for (int i = 0; i < 20; i++)
        {
            drawn.append((row[i] & 0xFFFFFF) == 0xFFFFFF ? '#' : '.');
            assertEquals(0, below[i] & 0xFFFFFF);
        }
        assertEquals("####.####.####.....#", drawn.toString());
    }
}
