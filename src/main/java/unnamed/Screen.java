/*
 * Callbacks the canvas loop invokes on the active screen; tick returning false shuts the
 * application down.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Screen {
    void dispose();

    // update
    boolean tick();

    // render
    void render(Graphics g);

    void move(int dx, int dy);

    void setKey(int key, boolean pressed);

    void onShow();

    void onHide();

    void onFocus(boolean visible);
}
