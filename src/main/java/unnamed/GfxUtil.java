/*
 * Static helpers shared by the drawing code: integer and 16.16 fixed-point arithmetic, a clip
 * rectangle mirrored in fields, byte-buffer readers and writers, resource reading with bit
 * unpacking, and a bitmap-font text renderer. setClipRect clamps every clip to the
 * SpriteWorld.worldWidth by worldHeight area under the current translation and stores it both in
 * Graphics and in clipX..clipH. getClip reports whatever setClipRect or reset stored last, without
 * asking Graphics. Text needs setFont to load a slot and setCurrentFont to select it before
 * drawString or stringWidth read the font header from fontData.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GfxUtil
{
    /**
     * Stored by setMidlet and read back through getMidlet.
     */
    private static MIDlet midlet;
    /**
     * Scratch rectangle that both saveState and drawString overwrite, so neither keeps anything in
     * it between calls.
     */
    private static int[] savedClip; // x, y, width, height
    /**
     * Mirror of the last clip stored by setClipRect or reset. getClip returns these values, so a
     * clip set directly on a Graphics is not seen here.
     */
    private static int clipX, clipY, clipW, clipH;
    /**
     * Slot chosen with setCurrentFont. It is -1 until then, and drawString, stringWidth and
     * glyphWidth index fontOffsets with it.
     */
    private static int fontIndex;
    private static int fontSlots;
    private static int spaceWidth;
    /**
     * Extra pixels added after every drawn glyph and every space; stringWidth removes the last
     * one.
     */
    private static int letterSpacing;
    private static Image[] fontImages;
    /**
     * One array is read for every slot, and each setFont call replaces it, so each slot's offset
     * is applied to the data passed last.
     */
    private static byte[] fontData;
    /**
     * Start of each slot's font header inside fontData.
     */
    private static int[] fontOffsets;
    public static Random random;


    static
    {
        savedClip = new int[4];
        fontIndex = -1;
        fontSlots = 4;
        spaceWidth = 3;
        letterSpacing = 1;
        fontImages = new Image[fontSlots];
        fontOffsets = new int[fontSlots];
        random = new Random(System.currentTimeMillis());
        new StringBuffer(25);
    }

    /**
     * Only a non-null value sticks; once one is stored, later calls are ignored.
     */
    public static final void setMidlet(MIDlet value)
    {
        if (midlet == null)
        {
            midlet = value;
        }
    }

    public static final MIDlet getMidlet()
    {
        return midlet;
    }


    /* Integer operations */

    public static final int sign(int value)
    {
        return ((value > 0) ? 1 : ((value < 0) ? (-1) : 0));
    }

    /**
     * Java's / truncates toward zero, so when the signs differ and there is a remainder the
     * quotient is lowered by one. For example, -7 / 2 gives -3 and this returns -4. A zero b
     * throws ArithmeticException.
     */
    public static final int divFloor(int a, int b)
    {
        int quotient = a / b;
        if (a * b < 0 && a % b != 0)
        {
            quotient--;
        }
        return quotient;
    }

    /**
     * Gives a non-negative remainder for positive b: -3 % 16 is -3, and adding b gives 13.
     */
    public static final int mod(int a, int b)
    {
        int result = a % b;
        if (result < 0)
        {
            result += b;
        }
        return result;
    }

    /**
     * Shortest signed step between two positions on a circle of the given size. From 350 to 10
     * with range 360, the raw delta -340 exceeds half the range, so 360 is added to give 20.
     */
    public static final int wrapDelta(int from, int to, int range)
    {
        int delta = to - from;
        if (Math.abs(delta) > (range / 2))
        {
            delta = -sign(delta) * range + delta;
        }
        return delta;
    }

    /**
     * Returns value × (scale + factor / 10000) in 16.16 form. For value 3, scale 2 and factor
     * 5000, toFixed(6) plus fixedDiv(15000, 10000), which is 1.5, gives 6.5 × 65536.
     */
    public static final int fixedMulScaled(int value, int scale, int factor)
    {
        return toFixed(value * scale) + fixedDiv(value * factor, 10000);
    }

    public static final int toFixed(int value)
    {
        return value << 16;
    }

    /**
     * The arithmetic shift rounds negatives down: toInt(-1) is -1.
     */
    public static final int toInt(int value)
    {
        return value >> 16;
    }

    /**
     * Clears the 16 fraction bits, rounding down for negatives too: -1.5 (0xFFFE8000) becomes -2.0
     * (0xFFFE0000).
     */
    public static final int fixedFloor(int value)
    {
        return value & 0xFFFF0000;
    }

    /**
     * The product is formed in a long so its 32 fraction bits do not overflow before the shift.
     * 1.5 × 2.0 is 98304 × 131072 >> 16 = 196608, which is 3.0.
     */
    public static final int fixedMul(int a, int b)
    {
        return (int) (((long) a * b) >> 16);
    }

    /**
     * Dividing two values of the same scale gives their ratio in 16.16. a is widened and shifted
     * 32 bits so the quotient keeps 32 fraction bits, then 16 are dropped. A zero b throws
     * ArithmeticException.
     */
    public static final int fixedDiv(int a, int b)
    {
        return (int) ((((long) a << 32) / b) >> 16);
    }


    /* Graphics operations */

    public static final void saveState(Graphics g, int[] buffer)
    {
        // Fills a six-entry buffer: translation x and y in entries 0 and 1, then the mirrored clip
        // x, y, width and height in entries 2 to 5, the layout restoreState reads.
        buffer[0] = g.getTranslateX();
        buffer[1] = g.getTranslateY();
        getClip(g, savedClip);
        buffer[2] = savedClip[0];
        buffer[3] = savedClip[1];
        buffer[4] = savedClip[2];
        buffer[5] = savedClip[3];
    }

    public static final void restoreState(Graphics g, int[] buffer)
    {
        // translate is relative, so applying the difference from the present origin lands back on
        // the saved one. The clip is set afterwards because setClipRect clamps against the world
        // area under the current translation.
        g.translate(buffer[0] - g.getTranslateX(), buffer[1] - g.getTranslateY());
        setClipRect(g, buffer[2], buffer[3], buffer[4], buffer[5]);
    }

    public static final void reset(Canvas canvas)
    {
        // Only the mirror changes, to the full world area at the origin. The canvas is not read,
        // and no Graphics clip changes until the next setClipRect.
        clipX = 0;
        clipY = 0;
        clipW = SpriteWorld.worldWidth;
        clipH = SpriteWorld.worldHeight;
    }

    public static final void getClip(Graphics g, int[] buffer)
    {
        buffer[0] = clipX;
        buffer[1] = clipY;
        buffer[2] = clipW;
        buffer[3] = clipH;
    }

    public static final void setClipState(Graphics g, int[] buffer)
    {
        setClipRect(g, buffer[0], buffer[1], buffer[2], buffer[3]);
    }

    public static final void setClipRect(Graphics g, int x, int y, int width, int height)
    {
        // The allowed area is the world rectangle in translated coordinates. With a translation of
        // (-100, 0) and a world 176 wide, x may run from 100 to 276.
        int minX = -g.getTranslateX();
        int minY = -g.getTranslateY();
        int maxX = minX + SpriteWorld.worldWidth;
        int maxY = minY + SpriteWorld.worldHeight;

        // Intersects the request with that area; in the example above, x 50 with width 100 becomes
        // x 100 with width 50.
        int newMinX = Math.max(x, minX);
        int newMinY = Math.max(y, minY);
        int newMaxX = Math.min(x + width, maxX);
        int newMaxY = Math.min(y + height, maxY);
        width = newMaxX - newMinX;
        height = newMaxY - newMinY;
        // A request wholly outside the area, such as x 300 in the example, yields a negative
        // width. It collapses to a zero-size clip at the area's top-left, so Graphics never
        // receives negative sizes.
        if (width <= 0 || height <= 0)
        {
            newMinX = minX;
            newMinY = minY;
            width = 0;
            height = 0;
        }
        clipX = newMinX;
        clipY = newMinY;
        clipW = width;
        clipH = height;
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static final void intersectClip(Graphics g, int x, int y, int width, int height)
    {
        // The request is first intersected with the mirrored clip. Disjoint rectangles give a
        // negative size, which setClipRect turns into an empty clip.
        int maxX = clipX + clipW;
        int maxY = clipY + clipH;

        int intersectX = Math.max(x, clipX);
        int intersectY = Math.max(y, clipY);
        int intersectMaxX = Math.min(x + width, maxX);
        int intersectMaxY = Math.min(y + height, maxY);

        setClipRect(g, intersectX, intersectY, intersectMaxX - intersectX, intersectMaxY - intersectY);
    }


    /* Resources operations */

    public static final void setFont(Image font, byte[] data, int offset, int index)
    {
        // Any image already in the slot is dropped and System.gc() is requested before the new one
        // is stored.
        if (fontImages[index] != null)
        {
            fontImages[index] = null;
            System.gc();
        }
        fontImages[index] = font;
        fontData = data;
        fontOffsets[index] = offset;
    }

    public static final int getCurrentFont()
    {
        return fontIndex;
    }

    public static final void setCurrentFont(int index)
    {
        fontIndex = index;
    }

    public static final int fontHeight(int index)
    {
        // Returns header byte 0 of the given slot. drawString uses this byte plus twice byte 1 as
        // the glyph cell height.
        return fontData[fontOffsets[index] + 0];
    }

    public static final void setSpacing(int value)
    {
        letterSpacing = value;
    }

    public static final short readShort(byte[] data, int offset)
    {
        // Reads big-endian: bytes 0x01, 0x02 give 258. Results of 32768 and above wrap negative
        // through the short cast.
        return ((short) ((data[offset] & 0xFF) * 256 + (data[offset + 1] & 0xFF)));
    }

    public static final void writeShort(byte[] data, int offset, short value)
    {
        // Writes the high byte first, the order readShort expects.
        data[offset] = (byte) ((value) >> 8);
        data[offset + 1] = (byte) ((value) & 0xFF);
    }

    public static final void writeString(String data, byte[] buffer, int offset)
    {
        // Each char is cut to its low 8 bits, and a 0 terminator, the end marker drawString and
        // stringWidth stop at, is added. The buffer therefore needs length + 1 bytes from offset.
        int length = data.length();
        int i = 0;
        for (; i < length; i++)
        {
            buffer[offset + i] = (byte) data.charAt(i);
        }
        buffer[offset + i] = 0;
    }

    public static final void copyBytes(byte[] src, int srcOffs, int length, byte[] dst, int dstOffs)
    {
        for (int i = 0; i < length; i++)
        {
            dst[dstOffs + i] = src[srcOffs + i];
        }
    }

    public static final int writeDecimal(int value, byte[] buffer, int offset)
    {
        // Digits are counted first so they can be written most significant first: 407 writes '4',
        // '0', '7' and returns 3. Zero writes one '0'; a negative value writes nothing and returns
        // 0. No terminator is added.
        int length = (value == 0) ? 1 : 0;
        int copy = value;
        while (copy > 0)
        {
            length++;
            copy /= 10;
        }
        copy = value;
        for (int i = length - 1; i >= 0; i--)
        {
            buffer[offset + i] = (byte) ('0' + copy % 10);
            copy /= 10;
        }
        return length;
    }

    /**
     * Reads until end of stream; with skipHeader set the first 4 bytes are skipped. The buffer must
     * hold the whole stream.
     */
    public static final void readResource(String name, byte[] buffer, boolean skipHeader)
    {
        // name.getClass() is String's class, so a name without a leading slash is looked up
        // relative to the java.lang package.
        InputStream inputstream = name.getClass().getResourceAsStream(name);
        try
        {
            byte[] header = new byte[4];
            int i = 0;
            int b = 0;
            if (skipHeader)
            {
                inputstream.read(header, 0, 4);
            }
            // Each byte read goes to the next index until read returns -1. An IOException ends the
            // read silently, keeping what was stored so far.
            while (b != -1)
            {
                if (-1 != (b = inputstream.read()))
                {
                    buffer[i] = (byte) b;
                }
                i++;
            }
            inputstream.close();
            return;
        }
        catch (IOException e)
        {
            return;
        }
    }

    public static final void readPackedBytes(InputStream in, byte[] buffer, int numElements, int bitsPerElement)
    {
        // The three wrappers pass the type code 1, 2 or 3 that unpackBits switches on.
        unpackBits(in, 1, buffer, numElements, bitsPerElement);
    }

    public static final void readPackedShorts(InputStream in, short[] buffer, int numElements, int bitsPerElement)
    {
        unpackBits(in, 2, buffer, numElements, bitsPerElement);
    }

    public static final void readPackedInts(InputStream in, int[] buffer, int numElements, int bitsPerElement)
    {
        unpackBits(in, 3, buffer, numElements, bitsPerElement);
    }

    private static void unpackBits(InputStream in, int type, Object buffer, int numElements, int bitsPerElement)
    {
        // The window holds enough whole bytes for an element at any bit offset, plus one spare: 5
        // bits use 2 bytes (16 bits), 12 bits use 3. windowValue is an int, so these bits fit only
        // while bitsPerElement is at most 24.
        int windowLength = (bitsPerElement + 7) / 8 + 1;
        int windowBitSize = 8 * windowLength;
        byte[] byteArray = null;
        short[] shortArray = null;
        int[] intArray = null;
        switch (type)
        {
            case 1: // byte
                byteArray = (byte[]) buffer;
                break;
            case 2: // short
                shortArray = (short[]) buffer;
                break;
            case 3: // int
                intArray = (int[]) buffer;
                break;
            default:
                // An unknown type code returns without reading.
                return;
        }
        try
        {
            int bitmask = (1 << bitsPerElement) - 1; // 'bitsPerElement' on bits
            int[] window = new int[windowLength];
            // window is a ring of bytes. currentByteIndex is the slot holding the next unread bit,
            // currentBitIndex is that bit's offset from the byte's high bit, and availableBits
            // counts the bits loaded from that byte on.
            int currentByteIndex = 0;
            int currentBitIndex = 0;
            int availableBits = 0;
            for (int i = 0; i < numElements; i++)
            {
                // Whole bytes already consumed leave the front of the ring, so the bit offset
                // drops below 8.
                currentByteIndex = (currentByteIndex + (currentBitIndex / 8)) % windowLength;
                availableBits -= 8 * (currentBitIndex / 8);
                currentBitIndex %= 8;
                // Reads just enough bytes to cover this element, each into the ring slot after the
                // bytes already loaded.
                while (availableBits < (currentBitIndex + bitsPerElement))
                {
                    window[(currentByteIndex + availableBits / 8) % windowLength] = in.read();
                    availableBits += 8;
                }
                int windowValue = 0;
                // Joins the ring into one big-endian value starting at the current byte. Slots not
                // refilled hold older bytes, but those lie below the extracted bits.
                for (int j = 0; j < windowLength; j++)
                {
                    windowValue = (windowValue << 8) + window[(currentByteIndex + j) % windowLength];
                }
                // Elements are packed high bit first. With 5 bits, element 0 is the top of the
                // first byte (shift 11). Element 1 starts at bit 5, needs a second byte and uses
                // shift 6. Element 2 starts at bit 2 of that second byte, whose slot becomes the
                // front.
                int extractedValue = (windowValue >> (windowBitSize - currentBitIndex - bitsPerElement)) & bitmask;
                currentBitIndex = (currentBitIndex + bitsPerElement) % windowBitSize;
                // An element past the end of the buffer is dropped, though its bits are still
                // consumed. The byte and short casts make values with their top bit set negative:
                // 200 read with 8 bits into a byte is -56.
                try
                {
                    switch (type)
                    {
                        case 1: // byte
                            byteArray[i] = (byte) extractedValue;
                            break;
                        case 2: // short
                            shortArray[i] = (short) extractedValue;
                            break;
                        case 3: // int
                            intArray[i] = extractedValue;
                            break;
                    }
                }
                catch (ArrayIndexOutOfBoundsException e)
                {
                }
            }
            return;
        }
        catch (IOException e)
        {
            // A read error stops unpacking and leaves the remaining elements unchanged.
            return;
        }
    }


    /* Writes a string considering the current font format */
    public static final void drawString(Graphics g, byte[] data, int stringIndex, int x, int y, int passedValue, int padding)
    {
        // Font layout from the slot offset: bytes 0 and 1 size the glyph cell, byte 2 holds the
        // set flags, byte 3 the number of image rows, then one glyph count per row. From cursor,
        // each regular glyph has two bytes, unsigned x in the image then advance width, ordered
        // lowercase, uppercase, digits for the sets present. A special table of three-byte entries
        // (character, x, width) follows and ends at -1.
        getClip(g, savedClip);
        int startPos = fontOffsets[fontIndex];
        Image fontImage = fontImages[fontIndex];
        int charWidth = fontData[startPos + 0];
        int charHeight = fontData[startPos + 1];
        byte flags = fontData[startPos + 2];
        byte numXValues = fontData[startPos + 3];
        int cursor = 4 + numXValues;

        // Extract flags for available character sets
        boolean hasLowercase = (flags & 0x1) != 0;
        boolean hasUppercase = (flags & 0x2) != 0;
        boolean hasNumbers = (flags & 0x4) != 0;
        boolean hasSpecialChars = (flags & 0x8) != 0;

        // Calculate available characters count
        final int LETTERS_IN_ALPHABET = 27 - 1;
        final int DIGITS_COUNT = 10;
        // Each present letter set takes 26 entries, a to z. A set missing from the flags takes
        // none, so the later sets move forward.
        int lowerCount = hasLowercase ? LETTERS_IN_ALPHABET : 0;
        int upperCount = hasUppercase ? LETTERS_IN_ALPHABET : 0;
        int availableChars = lowerCount +
                             upperCount +
                             (hasNumbers ? DIGITS_COUNT : 0);

        // data holds 0-terminated strings, and stringIndex is where this one starts.
        byte character = data[stringIndex];


        while (character != 0)
        {
            // Look up the character in the special glyph table
            int specialCharIndex = findGlyph(character, cursor + 2 * availableChars);

            // Check if character should be rendered
            boolean isLowercase = hasLowercase && (character >= 'a' && character < 'a' + LETTERS_IN_ALPHABET);
            boolean isUppercase = hasUppercase && (character >= 'A' && character < 'A' + LETTERS_IN_ALPHABET);
            boolean isNumber = hasNumbers && (character >= '0' && character < '0' + DIGITS_COUNT);
            boolean hasSpecialChar = hasSpecialChars && (specialCharIndex != -1);
            // Any other byte draws nothing, and only a space still moves x.
            if (isLowercase || isUppercase || isNumber || hasSpecialChar)
            {
                // Calculate indices and widths
                int varyingYIndex;
                // varyingYIndex is the glyph's ordinal across all sets, used to find its image
                // row; imageIndex locates its x byte from cursor. A special entry at table offset
                // 6 has ordinal availableChars + 2, with its x one byte past its character byte.
                int imageIndex;
                if (isLowercase)
                {
                    varyingYIndex = character - 'a';
                    imageIndex = 2 * varyingYIndex;
                }
                else if (isUppercase)
                {
                    varyingYIndex = lowerCount + character - 'A';
                    imageIndex = 2 * varyingYIndex;
                }
                else if (isNumber)
                {
                    varyingYIndex = lowerCount + upperCount + character - '0';
                    imageIndex = 2 * varyingYIndex;
                }
                else
                {
                    varyingYIndex = availableChars + specialCharIndex / 3;
                    imageIndex = 2 * availableChars + specialCharIndex + 1;
                }

                // Find row in spritesheet
                int heightOffset = 0;

                // Each row byte says how many glyphs that image row holds, and subtracting them
                // finds the row. With rows of 20 and lowercase present, 'C' has ordinal 28: it
                // passes row 0 and stays in row 1 at position 8.
                for (int i = 0; i < numXValues; i++)
                {
                    byte yHeightValue = fontData[startPos + 4 + i];
                    if (varyingYIndex < yHeightValue)
                    {
                        break;
                    }
                    heightOffset++;
                    varyingYIndex -= yHeightValue;
                }

                // Render character
                int clipFontX = 0xFF & fontData[startPos + cursor + imageIndex];
                // Image rows are byte 0 + 2 × byte 1 pixels tall, the same height as the clip
                // cell, which starts byte 1 pixels above y.
                int clipFontY = heightOffset * (charWidth + 2 * charHeight);
                int charVisualWidth = fontData[startPos + cursor + imageIndex + 1];

                // Clip to the glyph cell
                setClipState(g, savedClip);
                intersectClip(g, x, y - charHeight, charVisualWidth, charWidth + 2 * charHeight);
                // Shifting the image left by the glyph's x places that glyph at x inside the cell
                // clip.
                g.drawImage(fontImage, x - clipFontX, y - charHeight - clipFontY, Graphics.LEFT | Graphics.TOP);

                // Update horizontal position
                x += charVisualWidth + letterSpacing;
            }
            else if (character == ' ')
            {
                x += spaceWidth + letterSpacing;
            }

            character = data[++stringIndex];
        }
        // Puts back the clip that was in force on entry.
        setClipState(g, savedClip);
    }

    // Linear search of the special glyph table (3-byte entries ending with -1);
    // returns the entry offset relative to the table start, or -1
    private static int findGlyph(int character, int start)
    {
        // start is relative to the slot offset, as cursor is in drawString, and the returned
        // offset is a multiple of 3. Because -1 ends the table, a character byte of -1 never
        // matches.
        int startPos = fontOffsets[fontIndex];
        byte currentChar;
        for (int cursor = start; (currentChar = fontData[startPos + cursor]) != -1; cursor += 3) // Move to next glyph entry
        {
            if (character == currentChar)
            {
                return cursor - start;
            }
        }
        return -1;
    }

    /**
     * Equals drawString's total advance minus the spacing after the last counted character. Widths
     * 4 and 5 with spacing 1 give 4 + 1 + 5 + 1 - 1 = 10, and an empty string gives 0.
     */
    public static final int stringWidth(byte[] data, int offset)
    {
        int width = 0;
        byte character = data[offset];
        while (character != 0)
        {
            // As in drawString, a character the font cannot draw adds no spacing either.
            int glyph = glyphWidth(character);
            if (glyph > 0 || character == ' ')
            {
                width += glyph + letterSpacing;
            }
            character = data[++offset];
        }
        return width - ((width > 0) ? letterSpacing : 0);
    }

    private static int glyphWidth(byte character)
    {
        // Repeats drawString's lookup but reads the width byte, one past the x byte. It returns
        // spaceWidth for a space, and 0 for a terminator or a character the font lacks.
        int startPos = fontOffsets[fontIndex];
        byte flags = fontData[startPos + 2];
        int cursor = 4 + fontData[startPos + 3];
        int width = 0;
        if (character != 0)
        {
            // Extract flags for available character sets
            boolean hasLowercase = (flags & 0x1) != 0;
            boolean hasUppercase = (flags & 0x2) != 0;
            boolean hasNumbers = (flags & 0x4) != 0;
            boolean hasSpecialChars = (flags & 0x8) != 0;

            // Calculate available characters count
            final int LETTERS_IN_ALPHABET = 27 - 1;
            final int DIGITS_COUNT = 10;
            int lowerCount = hasLowercase ? LETTERS_IN_ALPHABET : 0;
            int upperCount = hasUppercase ? LETTERS_IN_ALPHABET : 0;
            int availableChars = lowerCount +
                                 upperCount +
                                 (hasNumbers ? DIGITS_COUNT : 0);

            int specialCharIndex = findGlyph(character, cursor + 2 * availableChars);
            // Check if character should be rendered
            boolean isLowercase = hasLowercase && (character >= 'a' && character < 'a' + LETTERS_IN_ALPHABET);
            boolean isUppercase = hasUppercase && (character >= 'A' && character < 'A' + LETTERS_IN_ALPHABET);
            boolean isNumber = hasNumbers && (character >= '0' && character < '0' + DIGITS_COUNT);
            boolean hasSpecialChar = hasSpecialChars && (specialCharIndex != -1);
            if (isLowercase || isUppercase || isNumber || hasSpecialChar)
            {
                int imageIndex;

                if (isLowercase)
                {
                    imageIndex = 2 * (character - 'a') + 1;
                }
                else if (isUppercase)
                {
                    imageIndex = 2 * (lowerCount + character - 'A') + 1;
                }
                else if (isNumber)
                {
                    imageIndex = 2 * (lowerCount + upperCount + character - '0') + 1;
                }
                else
                {
                    imageIndex = 2 * availableChars + specialCharIndex + 2;
                }
                width = fontData[startPos + cursor + imageIndex];
            }
            else if (character == ' ')
            {
                width = spaceWidth;
            }
        }
        return width;
    }
}
