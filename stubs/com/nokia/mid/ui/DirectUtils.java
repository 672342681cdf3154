/*
 * Stand-in for the phone's com.nokia.mid.ui.DirectUtils (not served by any registry): hands out a
 * DirectGraphics that does the flips and rotations through MIDP 2.0 Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils
{
    // MIDP transforms mirror first, then turn clockwise; index = mirrored * 4 + quarter turns.
    private static final int[] TRANSFORMS = {
        Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270,
        Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270
    };

    private DirectUtils()
    {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g)
    {
        return new DirectGraphics()
        {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation)
            {
                int mirrored = 0;
                int quarters = 0;
                if ((manipulation & FLIP_HORIZONTAL) != 0)
                {
                    mirrored ^= 1;
                }
                if ((manipulation & FLIP_VERTICAL) != 0)
                {
                    // A vertical flip is a horizontal one turned half round.
                    mirrored ^= 1;
                    quarters += 2;
                }
                // The rotation is counter-clockwise in degrees; after the flips.
                quarters += 4 - (manipulation & 0xFFF) / 90 % 4;
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                             TRANSFORMS[mirrored * 4 + quarters % 4], x, y, anchor);
            }
        };
    }
}
