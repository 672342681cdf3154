/*
 * Starts the application. The first startApp creates the one shared MainCanvas, queues a
 * SeasonScreen as its next screen, shows the canvas and passes it to callSerially. Later startApp
 * and pauseApp calls only forward to the canvas's updateFocus.
 */
package fensaro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GfxUtil;
import unnamed.MainCanvas;
import unnamed.SeasonScreen;

public final class MXMovistar extends MIDlet
{
    public static MainCanvas game; // main canvas

    public MXMovistar()
    {
        GfxUtil.setMidlet(this);
    }

    public final void startApp()
    {
        if (game == null)
        {
            game = new MainCanvas();
            game.nextScreen = new SeasonScreen(true);
            Display.getDisplay(this).setCurrent(game);
            Display.getDisplay(this).callSerially(game);
        }
        else
        {
            game.updateFocus(false, true);
        }
    }

    public final void destroyApp(boolean unconditional)
    {
    }

    public final void pauseApp()
    {
        game.updateFocus(true, true);
    }
}
