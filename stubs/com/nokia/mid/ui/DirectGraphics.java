/*
 * Stand-in for the phone's com.nokia.mid.ui.DirectGraphics (not served by any registry): image
 * drawing with flips and counter-clockwise rotations, as AnimSprite and TileLayer call it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics
{
    int FLIP_HORIZONTAL = 8192;
    int FLIP_VERTICAL = 16384;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
