/*
 * Checks GfxUtil's bit-packed stream reads, its floor division and its clip handling, on a 200x200
 * image whose clip is still bounded by the 128x128 screen.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class GfxUtilTest
{
    @BeforeClass
    public static void phone()
    {
        Phone.start();
    }

    @Test
    public void packedReadsTakeWholeBytesMsbFirst()
    {
        // 5-bit cells 1, 2, 3, 31: 00001 00010 00011 11111 (the level file's tiles).
        ByteArrayInputStream in = new ByteArrayInputStream(new byte[] { 0x08, (byte) 0x87, (byte) 0xF0, 0x42 });
        byte[] cells = new byte[4];
        // 0x08 0x87 0xF0 is 00001000 10000111 11110000: four 5-bit cells take 20 bits, and the 4
        // spare bits are skipped.
        GfxUtil.readPackedBytes(in, cells, 4, 5);
        assertArrayEquals(new byte[] { 1, 2, 3, 31 }, cells);
        assertEquals("the next block starts at the next whole byte", 0x42, in.read());

        // 12-bit values 4095, 1, 2048 and 300 (the level file's points).
        in = new ByteArrayInputStream(new byte[] { (byte) 0xFF, (byte) 0xF0, 0x01, (byte) 0x80, 0x01, 0x2C });
        int[] points = new int[4];
        // 0xFFF, 0x001, 0x800 and 0x12C fill exactly 48 bits, so the stream is empty afterwards.
        GfxUtil.readPackedInts(in, points, 4, 12);
        assertArrayEquals(new int[] { 4095, 1, 2048, 300 }, points);
        assertEquals(-1, in.read());
    }

    @Test
    public void floorDivisionRoundsTowardsMinusInfinity()
    {
        // Java's -5 / 16 gives 0, but the floored result is -1.
        assertEquals(-1, GfxUtil.divFloor(-5, 16));
        assertEquals("an exact quotient stays", -1, GfxUtil.divFloor(-16, 16));
    }

    @Test
    public void clipStaysInsideTheWorld()
    {
        Graphics g = Image.createImage(200, 200).getGraphics();
        int[] clip = new int[4];

        // x from -10 to 40 is cut to 0..40, and y from 20 to 220 is cut to 20..128, so the width
        // is 40 and the height 108.
        GfxUtil.setClipRect(g, -10, 20, 50, 200);
        GfxUtil.getClip(g, clip);
        assertArrayEquals(new int[] { 0, 20, 40, 108 }, clip);
        assertEquals(108, g.getClipHeight());

        GfxUtil.intersectClip(g, 30, 0, 100, 50);
        GfxUtil.getClip(g, clip);
        // Of the x ranges 0..40 and 30..130 and the y ranges 20..128 and 0..50, the overlap is 10
        // wide and 30 high.
        assertArrayEquals(new int[] { 30, 20, 10, 30 }, clip);

        GfxUtil.intersectClip(g, 100, 100, 5, 5);
        GfxUtil.getClip(g, clip);
        assertArrayEquals("disjoint gives an empty clip at the origin", new int[] { 0, 0, 0, 0 }, clip);

        // The 128 bound holds in screen terms: with the origin moved by 10, only 128 - 10 = 118 is
        // left.
        g.translate(10, 10);
        GfxUtil.setClipRect(g, 0, 0, 200, 200);
        GfxUtil.getClip(g, clip);
        assertArrayEquals(new int[] { 0, 0, 118, 118 }, clip);
    }
}
