/*
 * Checks that MainCanvas.run ticks its screen only while neither of its two pause sources is set,
 * and that the screen hears of the pause once when it starts and once when it ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class MainCanvasTest
{
    @BeforeClass
    public static void phone()
    {
        Phone.start();
    }

    @Test
    public void pauseHoldsUntilBothSourcesClear()
    {
        MainCanvas canvas = new MainCanvas();
        KeyStateTest.Recorder screen = new KeyStateTest.Recorder();
        canvas.nextScreen = screen;
        // One run is one frame, and one frame is one tick.
        canvas.run();
        assertEquals(1, screen.ticks);

        canvas.updateFocus(true, true);  // the phone hides the MIDlet
        canvas.updateFocus(true, false); // and the game pauses itself
        canvas.run();
        canvas.updateFocus(false, true);
        canvas.run();
        assertEquals("no tick while one source still pauses", 1, screen.ticks);

        canvas.updateFocus(false, false);
        canvas.run();
        assertEquals(2, screen.ticks);
        assertEquals("[focus true, focus false]", screen.calls.toString());
    }
}
