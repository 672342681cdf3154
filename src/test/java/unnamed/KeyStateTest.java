/*
 * Feeds raw key codes into KeyState and records what flush hands on to a Screen stub. Direction
 * keys become move calls with a unit step, followed on release by a zero move. Other mapped keys
 * become setKey calls that each carry one bit. The event queue has a fixed size.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class KeyStateTest
{
    /** Records what KeyState hands on, in order. */
    static final class Recorder implements Screen
    {
        /**
         * Each callback appends its own text, so the list's toString shows the exact order of
         * delivery.
         */
        final List<String> calls = new ArrayList<String>();
        /**
         * Counted by tick; MainCanvasTest reads it to see how many frames reached the screen.
         */
        int ticks;

        public void dispose() { }
        public boolean tick() { ticks++; return true; }
        public void render(Graphics g) { }
        public void move(int dx, int dy) { calls.add("move " + dx + " " + dy); }
        public void setKey(int key, boolean pressed) { calls.add("key " + key + " " + pressed); }
        public void onShow() { }
        public void onHide() { }
        public void onFocus(boolean visible) { calls.add("focus " + visible); }
    }

    /**
     * A fresh KeyState on each call keeps earlier queued events out; a press, a release and then
     * one flush deliver both events in order.
     */
    private static List<String> feed(int keyCode, int action)
    {
        KeyState keys = new KeyState();
        Recorder r = new Recorder();
        keys.listener = r;
        keys.pressKey(keyCode, action);
        keys.releaseKey(keyCode, action);
        keys.flush();
        return r.calls;
    }

    @Test
    public void arrowsAndDigitsMoveOthersAreKeys()
    {
        // Arrows (-1..-4) and the digits 2, 8, 4, 6 move; a release stops the move.
        assertEquals("[move 0 -1, move 0 0]", feed(-1, 0).toString());
        assertEquals("[move 0 1, move 0 0]", feed(-2, 0).toString());
        assertEquals("[move -1 0, move 0 0]", feed(-3, 0).toString());
        assertEquals("[move 1 0, move 0 0]", feed(-4, 0).toString());
        assertEquals("[move 0 -1, move 0 0]", feed('2', 0).toString());
        assertEquals("[move 0 1, move 0 0]", feed('8', 0).toString());
        assertEquals("[move -1 0, move 0 0]", feed('4', 0).toString());
        assertEquals("[move 1 0, move 0 0]", feed('6', 0).toString());
        // 5, *, #, the soft keys and the fire action are keys of their own.
        assertEquals("[key 512 true, key 512 false]", feed('5', 0).toString());
        // The bits handed on are 1 << 9 for 5, 1 << 14 for *, 1 << 15 for #, 1 << 22 and 1 << 21
        // for the soft keys, and 1 << 16 for the fire action.
        assertEquals("[key 16384 true, key 16384 false]", feed('*', 0).toString());
        assertEquals("[key 32768 true, key 32768 false]", feed('#', 0).toString());
        assertEquals("[key 4194304 true, key 4194304 false]", feed(-6, 0).toString());
        assertEquals("[key 2097152 true, key 2097152 false]", feed(-7, 0).toString());
        assertEquals("[key 65536 true, key 65536 false]", feed(-5, Canvas.FIRE).toString());
        // A key with no mapping is dropped.
        assertEquals("[]", feed(-20, 0).toString());
    }

    @Test
    public void queueKeepsThirtyEvents()
    {
        KeyState keys = new KeyState();
        Recorder r = new Recorder();
        keys.listener = r;
        // Forty presses with no release: only thirty are kept, and the other ten are not
        // delivered.
        for (int i = 0; i < 40; i++)
        {
            keys.pressKey('5', 0);
        }
        keys.flush();
        assertEquals(30, r.calls.size());
        // The first flush empties the queue, so a second flush delivers nothing new.
        keys.flush();
        assertEquals(30, r.calls.size());
    }
}
