package unnamed;

import fensaro.MXMovistar;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in this JVM in MicroEmulator's headless host, once for all tests, as a phone
 * starts it, and sends keys to its canvas.
 */
final class Phone
{
    /**
     * Key codes as the canvas gets them; KeyState turns -1 to -4 into moves and -6, -7 into the
     * soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Phone()
    {
    }

    static synchronized MainCanvas start()
    {
        if (MXMovistar.game == null)
        {
            // With the system class loader the MIDlet runs on the tests' own classes, so statics
            // such as Arena and MainCanvas are the ones the tests read.
            Headless.main(new String[] { "--appclassloader", "system", "fensaro.MXMovistar" });
            // If the game does not appear within 10 s, this returns null.
            waitFor(() -> MXMovistar.game != null, 10000);
        }
        return MXMovistar.game;
    }

    /** Starts the MIDlet and waits through the splash screens to the main menu. */
    static MainCanvas mainMenu() throws Exception
    {
        start();
        // At most 100 presses, so a screen that never leads back fails in await below instead of
        // looping.
        for (int i = 0; i < 100 && state() != 263; i++)
        {
            // Keys skip the splash screens and results; back leads up the menus and out of a race.
            int s = state();
            // States 0 to 4, 6, 8 and 31 take '#'; every other state takes the back key.
            press(s >= 0 && s < 5 || s == 6 || s == 8 || s == 31 ? '#' : SOFT_LEFT);
        }
        await(263);
        // Back at the first entry, wherever an earlier test left the carousel.
        for (int i = 0; i < 6 && (Integer) field(MXMovistar.game.nextScreen, "position") != 0; i++)
        {
            press(DOWN);
        }
        return MXMovistar.game;
    }

    /** The menu state of the current SeasonScreen, -1 while another screen runs. */
    static int state() throws Exception
    {
        Screen s = MXMovistar.game.nextScreen;
        return s instanceof SeasonScreen ? (Integer) field(s, "state") : -1;
    }

    static void await(final int state) throws Exception
    {
        // Waits up to 8 s; the failure message names the state it stuck in.
        boolean reached = waitFor(() -> state() == state, 8000);
        org.junit.Assert.assertTrue("state " + state + ", not " + state(), reached);
    }

    /** Presses the keys, then waits for the menu state. */
    static void keys(int state, int... keyCodes) throws Exception
    {
        for (int k : keyCodes)
        {
            press(k);
        }
        await(state);
    }

    /** What the canvas paints now, as 0xRRGGBB pixels of the 128x128 screen. */
    static int[] screen()
    {
        final javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(128, 128);
        onPhoneWait(() -> MXMovistar.game.paint(img.getGraphics()));
        int[] rgb = new int[128 * 128];
        img.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        for (int i = 0; i < rgb.length; i++)
        {
            // getRGB gives ARGB; dropping alpha lets callers compare plain 0xRRGGBB colours.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    static int count(int[] rgb, int colour, int top, int bottom)
    {
        int n = 0;
        // Rows from top up to, but not including, bottom.
        for (int i = top * 128; i < bottom * 128; i++)
        {
            n += rgb[i] == colour ? 1 : 0;
        }
        return n;
    }

    /** Replaces the record store "mxv1" with these records, ids from 1. */
    static void store(byte[][] records) throws Exception
    {
        try
        {
            // Deleting first makes the new records take ids 1, 2, ... in array order.
            javax.microedition.rms.RecordStore.deleteRecordStore("mxv1");
        }
        catch (javax.microedition.rms.RecordStoreNotFoundException e)
        {
            // a first start
        }
        javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("mxv1", true);
        for (byte[] r : records)
        {
            rs.addRecord(r, 0, r.length);
        }
        rs.closeRecordStore();
    }

    /** A record of "mxv1", read between frames while the MIDlet runs: a save rebuilds the store within one frame. */
    static byte[] record(final int id) throws Exception
    {
        final Object[] read = new Object[1];
        Runnable reader = () -> {
            try
            {
                javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("mxv1", false);
                try
                {
                    read[0] = rs.getRecord(id);
                }
                finally
                {
                    rs.closeRecordStore();
                }
            }
            catch (Exception e)
            {
                // Caught on the event thread and thrown again below, on the test thread.
                read[0] = e;
            }
        };
        // Once the MIDlet has ended its context is gone and there are no frames to wait between,
        // so the read runs on this thread.
        if (org.microemu.MIDletBridge.getMIDletContext(GfxUtil.getMidlet()) != null)
        {
            onPhoneWait(reader);
        }
        else
        {
            reader.run();
        }
        if (read[0] instanceof Exception)
        {
            throw (Exception) read[0];
        }
        return (byte[]) read[0];
    }

    /** Opens the menus anew, as startApp does, so the splash loads the record store again. */
    static void restart() throws Exception
    {
        // A fresh SeasonScreen(true) starts at the splash, state 2, which loads the store.
        MXMovistar.game.nextScreen = new SeasonScreen(true);
        await(2);
        mainMenu();
    }

    /** A 0-terminated text of menu.bin by its entry, as the screens show it, read between frames. */
    static String text(final int entry)
    {
        final StringBuilder sb = new StringBuilder();
        onPhoneWait(() -> {
            byte[] buf = MainCanvas.getBuffer(0);
            // 4642 + 2 * entry holds the offset of the entry's text in the buffer.
            int off = GfxUtil.readShort(buf, 4642 + 2 * entry);
            while (buf[off] != 0)
            {
                sb.append((char) buf[off++]);
            }
        });
        return sb.toString();
    }

    static void press(int keyCode)
    {
        hold(keyCode, 80);
    }

    /** Holds the key down this long; keys reach the canvas on the phone's event thread. */
    static void hold(final int keyCode, long millis)
    {
        onPhone(() -> MXMovistar.game.keyPressed(keyCode));
        sleep(millis);
        onPhone(() -> MXMovistar.game.keyReleased(keyCode));
        // The pause after the release lets the game handle it before the next key.
        sleep(80);
    }

    /** Presses the last key the MIDlet sees and waits until the phone has ended it. */
    static boolean pressToEnd(final int keyCode)
    {
        onPhone(() -> MXMovistar.game.keyPressed(keyCode));
        // The MIDlet counts as ended only when its context is gone and stateFlags is 4.
        return waitFor(() -> org.microemu.MIDletBridge.getMIDletContext(GfxUtil.getMidlet()) == null
                             && (Integer) field(MXMovistar.game, "stateFlags") == 4, 5000);
    }

    static void onPhone(Runnable r)
    {
        javax.microedition.lcdui.Display.getDisplay(GfxUtil.getMidlet()).callSerially(r);
    }

    /** Runs on the phone's event thread, between two frames, and waits for it. */
    static void onPhoneWait(final Runnable r)
    {
        final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        onPhone(() -> {
            try
            {
                r.run();
            }
            finally
            {
                // In finally, so a throwing runnable still frees the caller.
                done.countDown();
            }
        });
        try
        {
            // After 5 s the caller goes on without the result.
            done.await(5, java.util.concurrent.TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static boolean waitFor(Condition c, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        // A do-while loop, so the condition is checked at least once even for 0 ms.
        do
        {
            // An exception, such as a missing field while screens change, counts as false.
            try
            {
                if (c.holds())
                {
                    return true;
                }
            }
            catch (Exception e)
            {
                // not there yet
            }
            sleep(20);
        }
        while (System.currentTimeMillis() < end);
        return false;
    }

    static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /** The season progress SeasonScreen keeps in its private statics. */
    static Object progress(String name) throws Exception
    {
        return field(SeasonScreen.class, name);
    }

    /** Reads a private field of the game's classes, which a phone shows only as pixels. */
    static Object field(Object owner, String name) throws Exception
    {
        // A Class reads its static field; getDeclaredField finds only fields declared in that
        // class itself, not inherited ones.
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }
}
