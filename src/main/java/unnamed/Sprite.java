/*
 * Base for items that SpriteWorld orders and draws, such as TileLayer. It holds a pixel rectangle,
 * a visible flag, the depth used for draw order, and clipBits, which SpriteWorld.buildCellIndex
 * fills. Subclasses supply draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite
{
    public int posX;
    public int posY;
    public int width;
    public int height;
    public boolean visible;
    public int clipBits; // bits 0..16: covered cell columns, bits 17+: covered cell rows
    public int depth;
    public int slot;

    public Sprite(int width, int height)
    {
        this.width = width;
        this.height = height;
        visible = true;
    }

    public final void move(int dx, int dy)
    {
        posX += dx;
        posY += dy;
    }

    public final void setPosition(int x, int y)
    {
        posX = x;
        posY = y;
    }

    public abstract void draw(Graphics g);
}
