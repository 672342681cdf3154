/*
 * Stand-in for the phone's com.nokia.mid.ui.FullCanvas (not served by any registry): a MIDP Canvas
 * that takes the whole screen. Only what MainCanvas uses.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands are accepted here; Nokia's FullCanvas throws on addCommand.
 */
public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
