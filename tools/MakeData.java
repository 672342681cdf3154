import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's data files and placeholder images into src/main/resources, as the code reads
 * them (see the offsets named in SeasonScreen, GameScreen, Player and GfxUtil). Run from the
 * project root: java tools/MakeData.java
 */
public class MakeData
{
    static final String OUT = "src/main/resources/";
    /**
     * Texts fill bytes 1 up to BOXES, and the box area is the 512 bytes from BOXES to TABLE, so it
     * holds at most 64 items of 8 bytes.
     */
    static final int TABLE = 4642;   // string table: entry k is the short at TABLE + 2k
    static final int BOXES = 4130;   // layout box area, 8 bytes per item (entry 0)
    /**
     * Specials follow a..z and 0..9 in font order, making 47 glyphs.
     */
    static final String SPECIALS = ",.+-:!?'/()";

    /**
     * Every offset in this class indexes buf. menu.bin gets four zero bytes in front, so buf
     * offset k is file byte k + 4.
     */
    static byte[] buf = new byte[8520];
    static int textEnd = 1;          // byte 0 stays 0, so an unset entry reads as an empty text

    public static void main(String[] args) throws IOException
    {
        // Entry 0 of the string table points at the box area, not at a text; no text() call here
        // uses entry 0.
        putShort(TABLE, BOXES);
        texts();
        layouts();
        // The returned widths size F0.png and F2.png, so the fonts must be built before those
        // images.
        int font0Width = font(7193, 7336, 7, 4);
        int font2Width = font(7336, 7514, 5, 3);
        // Arrow: 12x12, frames right, up, left, down side by side in /H0.png.
        sprite(6916, 6959, 12, 12, 4, 4);
        // Rider: 32x32, headings 0..15 in two rows of eight in /S1.png; frame 7 stands in menus.
        sprite(6959, 7193, 32, 32, 16, 8);

        race();

        // Every check runs before this first write, so a layout that does not fit leaves the files
        // as they were.
        write("menu.bin", concat(new byte[4], buf));
        write("t.bin", tracks());
        image("F0.png", font0Width, 7, 0xFFFFFF);
        image("F2.png", font2Width, 5, 0xFFFF80);
        image("M3.png", 96, 64, 0x2060C0);
        image("M0.png", 112, 72, 0xC02020);
        image("S1.png", 8 * 32, 2 * 32, 0xE0E0E0);
        image("H0.png", 4 * 12, 12, 0xFFD000);
        image("B.png", 2 * 32, 32, 0x808080);
        image("O1.png", 28, 28, 0xFF6000);
        image("O3.png", 32, 16, 0x20A020);
        image("O9.png", 24, 24, 0x6040A0);
    }

    /** The race rules menu.bin holds: tile shapes, the level table, jump tables. */
    static void race()
    {
        // Shapes (kind 0, mask): 2 off the course at 7514, 1 the course at 7516.
        buf[7514] = 0;
        buf[7515] = 2;
        buf[7516] = 0;
        buf[7517] = 1;
        // Cells 1 and 2 are the tile codes tracks() writes for course and grass.
        putShort(7664 + 2 * 0, 0);          // cell 0, outside the map: off the course
        putShort(7664 + 2 * 1, 2);          // cell 1: course
        putShort(7664 + 2 * 2, 0);          // cell 2: grass
        for (int city = 0; city < 20; city++)
        {
            buf[7710 + city] = (byte) (city % 2);
        }
        // Thresholds where the arcs the code writes meet: up, the top, down, a small bounce.
        // In the air the rider shows a frame per move (levels 1..5); -1 keeps the heading.
        int[] rise = { 6, 12, 28, 36, 56, 60, 64, 68 };
        byte[] air = { -1, 4, 12, 0, 8, 2 };
        // Each jump table is 8 rows of 8 bytes: a threshold, a byte left 0, then one byte per air
        // level 0..5. The tables are 66 bytes apart, so 64 of those bytes are used.
        for (int table : new int[] { 8312, 8378 })
        {
            for (int row = 0; row < 8; row++)
            {
                buf[table + 8 * row] = (byte) rise[row];
                for (int level = 0; level < 6; level++)
                {
                    // Only rows 1..4 name frames; rows 0 and 5..7 keep the heading at every level.
                    buf[table + 8 * row + 2 + level] = row > 0 && row < 5 ? air[level] : -1;
                }
            }
        }
        int[] slow = { 6, 12, 28, 36, 40, 44 };
        // Slow tables are 6 rows of 3 bytes (a threshold, a zero byte, then -1), so they use 18 of
        // the 20 bytes between them. The second ends at 8482, inside buf.
        for (int table : new int[] { 8444, 8464 })
        {
            for (int row = 0; row < 6; row++)
            {
                buf[table + 3 * row] = (byte) slow[row];
                buf[table + 3 * row + 2] = -1;
            }
        }
    }

    /**
     * /t.bin: two closed laps, each a ring of course tiles three wide in grass, ridden clockwise,
     * with a post on the top and the bottom straight and two decorations on the grass.
     */
    static byte[] tracks() throws IOException
    {
        // world: width, height, ring's outer right column and bottom row (tiles)
        int[][] worlds = { { 20, 14, 17, 11 }, { 24, 12, 21, 9 } };
        // Block order is the worlds of tracks 0 and 1, then their starts, then their obstacles.
        byte[][] blocks = new byte[6][];
        for (int t = 0; t < 2; t++)
        {
            int w = worlds[t][0], h = worlds[t][1], right = worlds[t][2], bottom = worlds[t][3];
            Bits world = new Bits();
            // Raw bytes may go straight to out only while no bits are pending, as here before the
            // first put.
            world.out.write(w);
            world.out.write(h);
            for (int y = 0; y < h; y++)
            {
                for (int x = 0; x < w; x++)
                {
                    // The ring is three tiles wide on each side. For track 0 that is columns 2..4
                    // and 15..17, and rows 2..4 and 9..11.
                    boolean ring = x >= 2 && x <= right && y >= 2 && y <= bottom
                                   && (x < 5 || x > right - 3 || y < 5 || y > bottom - 3);
                    // Each tile takes 5 bits. Track 0 has 20 * 14 = 280 tiles, which is 1400 bits,
                    // or 175 bytes.
                    world.put(ring ? 1 : 2, 5);
                }
            }
            blocks[t] = world.done();

            // Centre line of the ring, in pixels; the finish (waypoint 0) lies on the top straight.
            int left = 112, top = 112, east = (right + 1) * 32 - 48, south = (bottom + 1) * 32 - 48;
            int[] points = { 230, 112, 200, 124, 200, 100,          // starts: rider, two rivals
                             160, top, east, top, east, south, left, south, left, top };
            Bits starts = new Bits();
            starts.out.write(points.length / 2);
            for (int v : points)
            {
                // Coordinates are stored doubled in 12 bits, so they must stay below 2048; 528 is
                // stored as 1056.
                starts.put(2 * v, 12);
            }
            blocks[2 + t] = starts.done();

            int[][] obstacles = { { 0, east / 2 + 100, top - 12 }, { 0, east / 2 + 60, south - 12 },
                                  { 2, 20, 20 }, { 8, east / 2 + 40, (top + south) / 2 } };
            Bits things = new Bits();
            things.out.write(obstacles.length);
            for (int[] o : obstacles)
            {
                // Kinds are written plus one, so 0, 2 and 8 come out as 1, 3 and 9, the numbers in
                // O1.png, O3.png and O9.png.
                things.put(o[0] + 1, 8);
                things.put(2 * o[1], 12);
                things.put(2 * o[2], 12);
            }
            blocks[4 + t] = things.done();
        }
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Offsets are big-endian 16 bits, counted from the end of this 15-byte header, so the
        // first one is 0.
        file.write(2);
        file.write(2);
        file.write(2);
        int offset = 0;
        for (byte[] b : blocks)
        {
            file.write(offset >> 8);
            file.write(offset);
            offset += b.length;
        }
        for (byte[] b : blocks)
        {
            file.write(b);
        }
        return file.toByteArray();
    }

    /** Values packed MSB first, as GfxUtil.readPacked* reads them; each block ends on a byte. */
    static class Bits
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int acc, count;

        /**
         * Only the low `bits` bits of value are kept, highest first; a larger value silently loses
         * its top bits.
         */
        void put(int value, int bits)
        {
            for (int b = bits - 1; b >= 0; b--)
            {
                acc = acc << 1 | (value >> b & 1);
                if (++count == 8)
                {
                    out.write(acc);
                    acc = 0;
                    count = 0;
                }
            }
        }

        byte[] done()
        {
            // Pads with zero bits to a whole byte; put then resets acc and count to 0.
            if (count > 0)
            {
                put(0, 8 - count);
            }
            return out.toByteArray();
        }
    }

    static void texts()
    {
        text(2, "help");
        String[] menu = { "free game", "season", "records", "sound", "help", "quit" };
        for (int i = 0; i < menu.length; i++)
        {
            text(7 + i, menu[i]);
        }
        text(13, "hard");
        text(14, "easy");
        text(20, "rider");
        text(23, "you");
        text(24, "max");
        text(25, "leo");
        text(34, "play");
        text(37, "season over");
        text(38, "1st");
        text(39, "2nd");
        text(40, "3rd");
        text(41, "prize");
        text(42, "points");
        text(45, "total");
        text(71, "score");
        for (int k : new int[] { 43, 44, 46, 47 })
        {
            text(k, "", 9);
        }
        text(48, "steering");
        text(49, "speed");
        text(50, "boosts");
        text(51, "cash");
        text(52, "price");
        text(53, "buy");
        text(54, "sound off");
        text(55, "sound on");
        text(57, "controls");
        text(58, "racing");
        text(59, "season");
        text(60, "exit");
        text(61, "yes");
        text(62, "no");
        text(63, "ok");
        text(64, "back");
        text(65, "next");
        text(66, "next");
        text(72, "", 7);
        text(73, "0000");
        text(75, "0 : 00 . 00");
        text(76, "p 1");
        text(77, "lap");
        text(78, "0");
        text(79, "", 10);
        text(83, "", 20);
        text(84, "loading");
        text(85, "saving");
        text(86, "pause");
        text(87, "quit");
        text(88, "resume");
        text(90, "final");
        text(92, "ready");
        text(93, "set");
        text(94, "go");
        for (int i = 0; i < 10; i++)
        {
            text(96 + i, "00000");
            // Entries 96..105 hold "00000", and 106..115 hold "-" in 10 bytes each; tables()
            // points its name rows at 106 and 111.
            text(106 + i, "-", 10);
        }
        text(116, "", 10);
        text(117, "", 10);
        text(121, "del");
        text(122, "up, down, 5 adds");
        String[] tricks = { "dip", "kick", "turn", "grab", "lift", "double", "twister", "hook",
                            "cross", "rocket", "whip", "flyer", "spinner", "master", "combo" };
        for (int i = 0; i < tricks.length; i++)
        {
            text(123 + i, tricks[i]);
        }
        text(138, "place");
        String[] places = { "1st", "2nd", "3rd", "4th", "5th" };
        for (int i = 0; i < places.length; i++)
        {
            text(141 + i, places[i]);
        }
        text(146, "not in the");
        text(147, "top five");
        text(267, "0.00.0");

        // Texts only the layout records name (entries 150 on).
        String[] titles = { "a racing game", "mode", "hard", "easy", "rider", "city", "season",
                            "upgrades", "save", "records", "name", "new season", "continue",
                            "results", "ranking", "top five" };
        for (int i = 0; i < titles.length; i++)
        {
            text(150 + i, titles[i]);
        }
        String[][] help = {
            { "arrows or 2, 4, 6, 8 move,", "5 or select confirms,", "the left soft key or *",
              "goes back.", "", "in a race left and right", "steer, up keeps the pace,",
              "down slows you down,", "5 or select fires a boost.", "", "the right soft key",
              "pauses the race, the left", "one asks to quit.", "" },
            { "easy cities: race two", "rivals over two laps and", "follow the arrow to the",
              "next gate.", "", "hard cities: score tricks", "for two minutes.", "",
              "hit a post to jump, then", "press arrows or 5 in the", "air: each move makes the",
              "trick bigger. the same", "trick again scores less.", "" },
            { "a season runs city after", "city. places pay prize", "money and points.", "",
              "spend money on steering,", "speed and boosts in the", "upgrades menu.", "",
              "after the last city your", "score may enter the top", "five. save starts a new",
              "season or goes on.", "", "good luck!" } };
        // Each help page is 14 lines, starting at 170, 184 and 198, the values passed to
        // helpPage(). An empty line still takes 1 byte.
        for (int p = 0; p < 3; p++)
        {
            for (int i = 0; i < 14; i++)
            {
                text(170 + 14 * p + i, help[p][i]);
            }
        }
    }

    /** Layout records: count, then 5 bytes an item (type, code, ptr, extra, b4). */
    static void layouts()
    {
        // Each record's limit is the next record's start. For example, 7 items need 1 + 35 = 36 of
        // the 71 bytes from 5282.
        record(5282, 5353, spacer(10), spacer(0), label(7), spacer(0), label(8), spacer(0), label(9));
        record(5353, 5386, spacer(14), label(151), spacer(0), label(152), spacer(0), label(153));
        record(5386, 5429, spacer(14), label(154), spacer(4), label(20));
        record(5429, 5452, spacer(14), label(155), spacer(0), label(83));
        int[][] seasonMenu = { spacer(14), label(156), spacer(0), label(34), spacer(0), label(157),
                               spacer(0), label(158) };
        record(5452, 5495, seasonMenu);
        record(5495, 5538, seasonMenu);
        record(5538, 5574, spacer(0));
        record(5574, 5607, spacer(14), label(158), spacer(0), label(161), spacer(0), label(162));
        record(5607, 5680, tables(153, 106));
        record(5680, 5753, tables(152, 111));
        record(5753, 5776, spacer(14), label(160), spacer(0), label(116));
        record(5776, 5799, spacer(14), label(160), spacer(0), label(117));
        record(5799, 5807, new int[] { 1, 0x04, 150, 0x05, 0 });
        record(5807, 5815, new int[] { 2, 0x04, 0, 0x05, 0 });
        record(5815, 5823, new int[] { 2, 0x04, 3, 0x05, 0 });
        record(5823, 5836, spacer(2), label(163));
        record(5836, 5849, spacer(2), label(164));
        // The title's style byte is written 2 (a band) at every visit.
        record(5849, 5892, new int[] { 1, 0x14, 2, 0x01, 2 }, spacer(0), spacer(0), label(57),
               spacer(0), label(58), spacer(0), label(59));
        record(5892, 5925, spacer(14), label(60), spacer(0), label(61), spacer(0), label(62));
        record(5925, 6243, helpPage(170));
        record(6243, 6426, helpPage(184));
        record(6426, 6754, helpPage(198));
        record(6754, 6787, spacer(14), label(86), spacer(0), label(88), spacer(0), label(60));
        // Items 5 and 7 place the rank and the top-five line drawn beside and below them.
        record(6787, 6830, spacer(14), label(37), spacer(6), label(156), spacer(6),
               new int[] { 1, 0x14, 138, 0, 0xE0 }, spacer(6), new int[] { 1, 0x14, 165, 0, 0xE0 });
    }

    /** Title, a header row and five name rows, 14 pixels apart beside the drawn scores. */
    static int[][] tables(int header, int names)
    {
        int[][] items = new int[14][];
        items[0] = spacer(0);
        items[1] = label(159);
        // Items come in spacer and label pairs. The first label is the header, and the next five
        // are names..names+4, such as 106..110.
        for (int i = 2; i < 14; i += 2)
        {
            items[i] = spacer(0);
            items[i + 1] = label(i == 2 ? header : names + i / 2 - 2);
        }
        return items;
    }

    /** A spacer whose height the screen writes, then 14 lines 3 pixels apart. */
    static int[][] helpPage(int first)
    {
        // There is 1 spacer, then 14 lines with 13 spacers between them: 28 items, or 141 bytes.
        int[][] items = new int[28][];
        items[0] = spacer(0);
        for (int i = 0; i < 14; i++)
        {
            items[1 + 2 * i] = new int[] { 1, 0x04, first + i, 0, 0 };
            if (i < 13)
            {
                items[2 + 2 * i] = spacer(3);
            }
        }
        return items;
    }

    static int[] spacer(int height)
    {
        return new int[] { 3, 0x04, 0, 0, height };
    }

    static int[] label(int entry)
    {
        return new int[] { 1, 0x04, entry, 0x01, 0 };
    }

    static void record(int at, int limit, int[]... items)
    {
        // The count and items must end before limit, and the items must fit the box area at 8
        // bytes each. Item values are cast, so only their low 8 bits are kept.
        check(at + 1 + 5 * items.length <= limit && 8 * items.length <= TABLE - BOXES, "record " + at);
        buf[at] = (byte) items.length;
        for (int i = 0; i < items.length; i++)
        {
            for (int b = 0; b < 5; b++)
            {
                buf[at + 1 + 5 * i + b] = (byte) items[i][b];
            }
        }
    }

    /** One row of a..z, 0..9 and the specials, glyphs of one width; returns the image width. */
    static int font(int at, int limit, int height, int width)
    {
        int glyphs = 36 + SPECIALS.length();
        int p = at;
        buf[p++] = (byte) height;
        buf[p++] = 0;                       // margin
        buf[p++] = 1 | 4 | 8;               // a..z, 0..9, specials
        buf[p++] = 1;                       // rows
        buf[p++] = (byte) glyphs;
        // Letters and digits are implied by their position and give only x and width; each special
        // names its character first.
        for (int i = 0; i < 36; i++)
        {
            buf[p++] = (byte) (i * width);
            buf[p++] = (byte) width;
        }
        for (int i = 0; i < SPECIALS.length(); i++)
        {
            buf[p++] = (byte) SPECIALS.charAt(i);
            buf[p++] = (byte) ((36 + i) * width);
            buf[p++] = (byte) width;
        }
        buf[p++] = (byte) 0xFF;
        // x is stored in a byte, so the whole row must be at most 256 pixels: 47 * 4 = 188 for
        // font 0.
        check(p <= limit && glyphs * width <= 256, "font " + at);
        return glyphs * width;
    }

    /** Frame data: one definition a frame, laid out `across` to a row of the image. */
    static void sprite(int at, int limit, int w, int h, int frames, int across)
    {
        int p = at;
        buf[p++] = (byte) w;
        buf[p++] = (byte) h;
        buf[p++] = (byte) frames;
        buf[p++] = (byte) frames;
        buf[p++] = 0;
        for (int f = 0; f < frames; f++)
        {
            // Frame f sits at column f % across and row f / across. For the rider, frame 9 is at x
            // 32, y 32.
            byte[] def = { 0, (byte) (f % across * w), (byte) (f / across * h), (byte) w, (byte) h, 0, 0 };
            System.arraycopy(def, 0, buf, p, 7);
            p += 7;
        }
        for (int f = 0; f < frames; f++)
        {
            buf[p++] = (byte) f;
            buf[p++] = 0;
        }
        // The arrow takes 5 + 28 + 8 = 41 of its 43 bytes, and the rider 149 of 234.
        check(p <= limit, "sprite " + at);
    }

    static void text(int entry, String s)
    {
        // This takes one byte more than the text, for its terminator; "help" takes 5.
        text(entry, s, s.length() + 1);
    }

    /** A 0-terminated text in `room` bytes. */
    static void text(int entry, String s, int room)
    {
        // room must exceed the length so the 0 terminator fits. buf starts zeroed, so that
        // terminator is never written. Texts must end before the box area.
        check(s.length() < room && textEnd + room <= BOXES, "text " + entry);
        putShort(TABLE + 2 * entry, textEnd);
        for (int i = 0; i < s.length(); i++)
        {
            // Chars are cast to byte, so only characters below 256 come out unchanged.
            buf[textEnd + i] = (byte) s.charAt(i);
        }
        textEnd += room;
    }

    static void putShort(int at, int value)
    {
        buf[at] = (byte) (value >> 8);
        buf[at + 1] = (byte) value;
    }

    static byte[] concat(byte[] a, byte[] b)
    {
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    static void check(boolean ok, String what)
    {
        if (!ok)
        {
            throw new IllegalStateException(what + " does not fit");
        }
    }

    static void write(String name, byte[] data) throws IOException
    {
        // FileOutputStream replaces an existing file and throws if src/main/resources does not
        // exist, so run this from the project root.
        try (FileOutputStream out = new FileOutputStream(OUT + name))
        {
            out.write(data);
        }
    }

    /** A blank placeholder of one plain colour. */
    static void image(String name, int w, int h, int rgb) throws IOException
    {
        // TYPE_INT_RGB has no alpha, so every placeholder is fully opaque.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                img.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(img, "png", new File(OUT + name));
    }
}
