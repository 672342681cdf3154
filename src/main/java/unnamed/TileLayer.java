/*
 * Draws a grid of byte cells as tiles cut from equal-size sheet images. Cell value 0 is empty;
 * value v selects tile v - 1, drawn from image tile / tileCount at position tile % tileCount,
 * counted row by row. When animStart is above 0, tiles from animStart on are swapped for a frame
 * and flag pair from MainCanvas.scratchBuffer, and the flags rotate or flip the image through
 * DirectGraphics. draw visits only cells under the clip, clips each one to its cell, and restores
 * the clip afterwards.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer extends Sprite
{
    public int columns, rows;
    /**
     * Copy of the GfxUtil clip mirror taken at the start of draw and shared by all layers.
     */
    public static int[] clipState = new int[4];
    public Image[] tiles;
    public int tileWidth, tileHeight, cellWidth, cellHeight, tileCount;
    public byte[] cells;

    public int animStart, animBase;

    public TileLayer(int columns, int rows, Image[] tiles, int tileW, int tileH)
    {
        super(columns * tileW, rows * tileH); // Sprite Width and Height
        this.columns = columns;
        this.rows = rows;
        setTiles(tiles, tileW, tileH);
        cells = new byte[this.columns * this.rows];
    }

    public final byte getCell(int x, int y) // Cell List
    {
        byte tile = 0;
        // Outside the grid a cell reads as empty, which lets draw scan past the edges.
        if (0 <= x && x < columns && 0 <= y && y < rows) { tile = cells[x + y * columns]; }
        return tile;
    }

    public final void setCell(int x, int y, byte value)
    {
        // Unlike getCell, this does no range check, so x and y must lie inside the grid.
        cells[x + y * columns] = value;
    }

    public final void setTiles(Image[] tiles, int width, int height)
    {
        this.tiles = tiles;
        // Every image is taken to be the size of tiles[0].
        tileWidth = tiles[0].getWidth();
        tileHeight = tiles[0].getHeight();
        cellWidth = width;
        cellHeight = height;
        // For example, a 64 by 32 sheet with 16-pixel cells holds 4 × 2 = 8 tiles.
        tileCount = // tiles per image = num_cols * num_rows
            (tileWidth / cellWidth) *
            (tileHeight / cellHeight);
    }

    public final void draw(Graphics g)
    {
        if (super.visible) // Skip hidden layer
        {
            int col_from, col_to,
                row_from, row_to,
                col_i,
                row_i,
                cols,
                tile_rows,
                flags,
                frame,
                off_w,
                off_h,
                tran_x,
                tran_y,
                tile,
                clip_x, clip_y, clip_w, clip_h;
            int tile_flip = 0;
            // Store current clip rect
            clip_x = g.getClipX();
            clip_y = g.getClipY();
            clip_w = g.getClipWidth();
            clip_h = g.getClipHeight();
            GfxUtil.getClip(g, clipState);
            // Visible cell range, with one extra cell for partially covered ones
            cols = clip_w / cellWidth + ((clip_w % cellWidth == 0) ? 1 : 2);
            tile_rows = clip_h / cellHeight + ((clip_h % cellHeight == 0) ? 1 : 2);
            row_from = GfxUtil.divFloor(clip_y, cellHeight);
            row_to = row_from + tile_rows;
            // clip_x -5 and width 40 with 16-pixel cells give 2 + 2 = 4 columns from divFloor(-5,
            // 16) = -1, that is columns -1 to 2.
            col_from = GfxUtil.divFloor(clip_x, cellWidth);
            col_to = col_from + cols;
            DirectGraphics dg = DirectUtils.getDirectGraphics(g);
            for (col_i = col_from; col_i < col_to; col_i++)
            {
                for (row_i = row_from; row_i < row_to; row_i++)
                {
                    tile = getCell(col_i, row_i);
                    if (tile > 0)
                    {
                        // Stored values are one above the tile index, which leaves 0 for empty.
                        tile = (byte) (tile - 1);
                        tile_flip = 0; // track flip
                        // Animated tiles map to a frame and transform flags
                        if ((animStart > 0) && (tile >= animStart))
                        {
                            // Each animated tile has two entries: the frame to draw, then flags.
                            // The flags' low two bits give quarter turns, 0x4 a horizontal flip
                            // and 0x8 a vertical flip.
                            off_w = animBase + 2 * (tile -
                                                    animStart);
                            tile = MainCanvas.scratchBuffer[off_w];
                            flags = MainCanvas.scratchBuffer[off_w +
                                                             1];
                            if ((flags & 0x3) != 0)
                            {
                                tile_flip = 90 * (flags & 0x3);
                            }
                            if ((flags & 0x4) != 0)
                            {
                                tile_flip += DirectGraphics.FLIP_HORIZONTAL;
                            }
                            if ((flags & 0x8) != 0)
                            {
                                tile_flip += DirectGraphics.FLIP_VERTICAL;
                            }
                        }
                        // Finds the frame's spot in its sheet: with a 64-pixel sheet and 16-pixel
                        // cells, frame 5 has x 80 % 64 = 16 and row 80 / 64 = 1, so y 16.
                        frame = tile % tileCount;
                        off_w = frame * cellWidth % tileWidth;
                        // The transform applies to the whole image, so after a flip or half turn
                        // the cell sits at the mirrored offset: 64 - 16 - 16 = 32 in that example.
                        if (((tile_flip & DirectGraphics.FLIP_HORIZONTAL) != 0) ||
                                (tile_flip & 0xFFF) == 180)
                        {
                            off_w = tileWidth - cellWidth - off_w;
                        }
                        off_h = frame * cellWidth / tileWidth *
                                cellHeight;
                        if (((tile_flip & DirectGraphics.FLIP_VERTICAL) != 0) ||
                                (tile_flip & 0xFFF) == 180)
                        {
                            off_h = tileHeight - cellHeight - off_h;
                        }
                        // Cells are placed at multiples of the cell size in the current
                        // coordinates; posX and posY are not added here.
                        tran_x = col_i * cellWidth;
                        tran_y = row_i * cellHeight;
                        // Cells starting past the clip's right or bottom edge are skipped.
                        if (tran_x < clip_x + clip_w && tran_y < clip_y + clip_h)
                        {
                            // Clipping to this cell, then to the entry clip, hides the
                            // neighbouring tiles of the sheet.
                            GfxUtil.setClipRect(g, tran_x, tran_y, cellWidth,
                                                cellHeight);
                            GfxUtil.intersectClip(g, clip_x, clip_y, clip_w,
                                                  clip_h);
                            if (tile_flip != 0)
                            {
                                dg.drawImage(tiles[tile / tileCount], tran_x -
                                             off_w, tran_y -
                                             off_h, Graphics.TOP | Graphics.LEFT, tile_flip);
                            }
                            else
                            {
                                g.drawImage(tiles[tile / tileCount], tran_x -
                                            off_w, tran_y -
                                            off_h, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
            }
            // Restores the clip mirror taken on entry.
            GfxUtil.setClipState(g, clipState);
        }
    }
}
