/*
 * Drives the game loop on a full-screen Nokia canvas: run swaps in a pending screen, times the
 * frame, flushes input, ticks the screen and repaints; paint renders and always queues run again
 * through callSerially, so the two alternate. stateFlags is 1 while ticking, 2 plus source bit 32
 * or 64 while focus is held, 4 after exit.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends FullCanvas implements Runnable {
    private KeyState input;
    private Screen currentScreen;
    public Screen nextScreen;
    private int stateFlags = 0;
    public static byte[] scratchBuffer;
    public static int frameDelta;
    public static long lastFrameTime;

    public MainCanvas() {
        this.initialize();
    }

    /**
     * stateFlags starts at 1, so ticking runs until updateFocus or an exit changes it.
     */
    private void initialize() {
        this.input = new KeyState();

        this.stateFlags = 1;

        SpriteWorld.worldWidth = 128;
        SpriteWorld.worldHeight = 128;

        GfxUtil.reset(this);
    }

    public final void showNotify() {
        if (this.currentScreen != null) {
            this.currentScreen.onShow();
        }
    }

    public final void hideNotify() {
        if (this.currentScreen != null) {
            this.currentScreen.onHide();
        }
    }

    /**
     * Gaining focus replaces the flags with 2, stopping ticks, and adds its source bit; ticking
     * resumes only once both sources release. Example: setFocus(true) gives 34, then
     * setFocus(false) gives 1 and calls onFocus(false).
     */
    public final void updateFocus(boolean focus, boolean fromPhone) {
        if (focus) {
            if ((stateFlags & 2) == 0) {
                stateFlags = 2;
                if (currentScreen != null) {
                    currentScreen.onFocus(true);
                }
            }

            stateFlags |= fromPhone ? 64 : 32;
        } else if ((stateFlags & 2) != 0) {
            stateFlags &= fromPhone ? -65 : -33;
            if ((stateFlags & 96) == 0) {
                stateFlags = 1;
                if (currentScreen != null) {
                    currentScreen.onFocus(false);
                }
            }
        }
    }

    public final void setFocus(boolean focus) {
        this.updateFocus(focus, false);
    }

    /**
     * getGameAction can throw for an invalid code; action then stays 0 and only the code's own
     * mapping applies.
     */
    public final void keyPressed(int keyCode) {
        int action = 0;
        try {
            action = this.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        input.pressKey(keyCode, action);
    }

    public final void keyReleased(int keyCode) {
        int action = 0;
        try {
            action = this.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        input.releaseKey(keyCode, action);
    }

    public final void run() {
        // The old screen is disposed before gc so it can be reclaimed; nextScreen must be set
        // before the first run, or tick is called on null. No switch happens while bit 16 is set.
        if (this.currentScreen != this.nextScreen && (stateFlags & 16) == 0) {
            if (this.currentScreen != null) {
                this.currentScreen.dispose();
                this.currentScreen = null;
            }

            System.gc();
            this.currentScreen = this.nextScreen;
            this.input.listener = this.currentScreen;
        }

        long previousFrameTime = lastFrameTime;
        lastFrameTime = System.currentTimeMillis();
        // Clamping keeps frameDelta at least 0 if the clock steps back.
        frameDelta = Math.max((int) (lastFrameTime - previousFrameTime), 0);

        input.flush();
        boolean running = true;
        if (stateFlags == 1) {
            running = currentScreen.tick();
        }
        // A false tick sets flags to 4, which stops later ticks, and asks the MIDlet to exit.
        if (!running) {
            stateFlags = 4;
            GfxUtil.getMidlet().notifyDestroyed();
        }
        this.repaint();
    }

    public final synchronized void paint(Graphics g) {
        try {

            if (g.getTranslateY() == 1) {
                g.translate(0, -1);
            }

            // The area 20 pixels past the world is cleared black, then drawing is clipped to the
            // world size.
            g.setClip(0, 0, SpriteWorld.worldWidth + 20, SpriteWorld.worldHeight + 20);

            g.setColor(0);
            g.fillRect(0, 0, SpriteWorld.worldWidth + 20, SpriteWorld.worldHeight + 20);
            g.setClip(0, 0, SpriteWorld.worldWidth, SpriteWorld.worldHeight);

            GfxUtil.intersectClip(g, 0, 0, SpriteWorld.worldWidth, SpriteWorld.worldHeight);

            if (this.currentScreen == null) {
                Display.getDisplay(GfxUtil.getMidlet()).callSerially(this);
            } else {
                this.currentScreen.render(g);
            }

        } finally {
            // The finally keeps the loop going even if render throws.
            Display.getDisplay(GfxUtil.getMidlet()).callSerially(this);
        }
    }

    public static final void allocateBuffer(int size) {
        scratchBuffer = new byte[size];
        System.gc();
    }

    /**
     * Returns the shared buffer from allocateBuffer, null before the first allocation.
     */
    public static final byte[] getBuffer(int n) {
        return scratchBuffer;
    }
}
