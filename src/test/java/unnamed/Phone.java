package unnamed;

import fensaro.MXMovistar;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in this JVM in MicroEmulator's headless host, once for all tests, as a phone
 * starts it, and sends keys to its canvas.
 */
final class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Phone()
    {
    }

    static synchronized MainCanvas start()
    {
        if (MXMovistar.game == null)
        {
            Headless.main(new String[] { "--appclassloader", "system", "fensaro.MXMovistar" });
            waitFor(() -> MXMovistar.game != null, 10000);
        }
        return MXMovistar.game;
    }

    static void press(int keyCode)
    {
        MXMovistar.game.keyPressed(keyCode);
        sleep(80);
        MXMovistar.game.keyReleased(keyCode);
        sleep(80);
    }

    interface Condition
    {
        boolean holds() throws Exception;
    }

    static boolean waitFor(Condition c, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        do
        {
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

    /** Reads a private field of the game's classes, which a phone shows only as pixels. */
    static Object field(Object owner, String name) throws Exception
    {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        java.lang.reflect.Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner instanceof Class ? null : owner);
    }
}
