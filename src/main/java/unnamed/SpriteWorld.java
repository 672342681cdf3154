/*
 * Draws sprites in ascending depth from two sources. buildCellIndex files every listed sprite into
 * depth-sorted buckets of a fixed 16 by 16 cell grid, then empties the list. Sprites added
 * afterwards stay in the list, which the merge expects sorted by sortByDepth. render repeatedly
 * takes the shallowest undrawn bucket entry among the cells under the view, drawing any shallower
 * list sprites first. render needs buildCellIndex to have run, and the view, world and cell sizes
 * are static and shared by every instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteWorld
{
    /**
     * Static: GfxUtil reads worldWidth and worldHeight as its clip area, and render reads viewX
     * and viewY.
     */
    public static int viewX, viewY, worldWidth, worldHeight;
    public int[] savedTransform;
    /**
     * count is the number of listed sprites; insert does not check it against capacity.
     */
    public int capacity, count;
    public Sprite[] sprites;
    public static int cellWidth, cellHeight;
    /**
     * Per-cell read position into cellBuckets, used only by render, which resets it at the start.
     */
    public int[] cellCursor;
    /**
     * One depth-sorted array per cell, at index x + 16 × y, or null where no sprite overlaps that
     * cell.
     */
    public Sprite[][] cellBuckets;

    public SpriteWorld(int capacity)
    {
        savedTransform = new int[6];
        this.capacity = capacity;
        sprites = new Sprite[this.capacity];
    }

    public final void add(Sprite s)
    {
        insert(s, count);
    }

    public final void insert(Sprite s, int position)
    {
        // Shifts the entries from position onward up one slot to open a gap.
        for (int i = count; i > position; i--)
        {
            sprites[i] = sprites[i - 1];
        }
        sprites[position] = s;
        count++;
    }

    public final void sortByDepth()
    {
        int i = 0,
            j = 0;
        Sprite tmpObj = null;
        // Exchange sort to ascending depth that does not keep equal depths in order: depths 2, 2,
        // 1 for A, B, C end as C, B, A.
        for (i = 0; i < count; i++)
        {
            for (j = i + 1; j < count; j++)
            {
                if (sprites[j].depth < sprites[i].depth)
                {
                    tmpObj = sprites[i];
                    sprites[i] = sprites[j];
                    sprites[j] = tmpObj;
                }
            }
        }
    }

    public final void clear()
    {
        for (int i = 0; i < capacity; i++)
        {
            sprites[i] = null;
        }
        count = 0;
    }

    public final void setCamera(int x, int y)
    {
        viewX = x;
        viewY = y;
    }

    public final void render(Graphics g)
    {
        int same_level = 0;
        int it_z; // Sprite Depth
        int prev_z = -1;
        int clip_x, clip_y, clip_w, clip_h;
        int y0, y1, x0, x1;
        int cell;
        int min_it, min_z, min_z_idx;
        boolean searching = true;
        int index_sprt_i = 0;
        // The transform and clip are saved first and restored at the end, so the camera
        // translation does not reach the caller.
        GfxUtil.saveState(g, savedTransform); // save initial state
        g.translate(-viewX, -viewY);
        clip_x = g.getClipX();
        clip_y = g.getClipY();
        clip_w = g.getClipWidth();
        clip_h = g.getClipHeight();
        // The clip is read after translation, so it is in world coordinates, and setClipRect
        // bounds it and updates the mirror.
        GfxUtil.setClipRect(g, clip_x, clip_y, clip_w, clip_h);
        // Cells under the view, end exclusive and capped at 16. viewY 50, cell height 32 and a
        // 208-pixel-tall clip give rows 1 to 8.
        y0 = Math.max(viewY / cellHeight, 0);
        y1 = Math.min((viewY + clip_h) / cellHeight + 1, 16);
        x0 = Math.max(viewX / cellWidth, 0);
        x1 = Math.min((viewX + clip_w) / cellWidth + 1, 16);
        // Every cell's cursor restarts at its shallowest entry.
        for (int i = cellCursor.length - 1; i >= 0; i--) { cellCursor[i] = 0; }
        while (searching)
        {
            min_z = Integer.MAX_VALUE; //min Z
            min_it = -1; // cell holding the closest sprite
            min_z_idx = -1; // index of that sprite in its cell
            // Find sprite with closest depth
            for (int y_i = y0; y_i < y1; y_i++)
            {
                for (int x_i = x0; x_i < x1; x_i++)
                {
                    cell = x_i + y_i * 16;
                    index_sprt_i = cellCursor[cell];
                    Sprite[] it;
                    if ((it = cellBuckets[cell]) != null && index_sprt_i < it.length)
                    {
                        it_z = it[index_sprt_i].depth;
                        // An entry no deeper than the last drawn depth is stepped past and the
                        // next one taken. This keeps the sprite just drawn, and its copies in
                        // other cells it spans, from being drawn again.
                        if (it_z <= prev_z) // Current Z not greater than previous Z
                        {
                            cellCursor[cell]++; // Next entry
                            index_sprt_i++;
                            if (index_sprt_i >= it.length) // Reached end of grid cell
                            {
                                continue;
                            }
                            it_z = it[index_sprt_i].depth; // Next Z entry
                        }
                        if (it_z <= min_z)
                        {
                            min_it = cell;
                            min_z_idx = index_sprt_i;
                            min_z = it_z;
                        }
                    }
                }
            }
            // No visible cell has an entry left, so the merge ends.
            if (min_it == -1)
            {
                searching = false;
                continue;
            }
            // Draw listed sprites lying below the found depth first
            for (; same_level < count && sprites[same_level].depth < min_z; same_level++)
            {
                // This interleave relies on the list being in ascending depth, as sortByDepth
                // leaves it.
                sprites[same_level].draw(g);
            }
            cellBuckets[min_it][min_z_idx].draw(g);
            prev_z = min_z;
        }
        // List sprites deeper than every bucket entry are drawn last.
        for (; same_level < count; same_level++)
        {
            sprites[same_level].draw(g);
        }
        g.translate(viewX, viewY);
        GfxUtil.restoreState(g, savedTransform);
    }

    public final void buildCellIndex(int cellW, int cellH)
    {
        cellWidth = cellW;
        cellHeight = cellH;
        // The grid is 16 by 16 cells whatever the cell size. clipBits holds columns in bits 0 to
        // 16 and rows from bit 17.
        cellCursor = new int[256];
        cellBuckets = new Sprite[256][];
        int cell_i,
            cell_j,
            position,
            x0,
            y0,
            x1,
            y1;
        Sprite s;
        int count_;
        for (int i = 0; i < count; i++)
        {
            (s = sprites[i]).clipBits = 0;
            // A sprite covers the cells from its top-left corner to its bottom-right edge. posX 40
            // and width 50 with 32-pixel cells give columns 1 and 2, setting bits 1 and 2.
            x0 = s.posX / cellWidth;
            y0 = s.posY / cellHeight;
            x1 = (s.posX + s.width) / cellWidth;
            y1 = (s.posY + s.height) / cellHeight;
            for (cell_i = x0; cell_i <= x1; cell_i++)
            {
                s.clipBits |= 1 << cell_i;
            }
            for (cell_j = y0; cell_j <= y1; cell_j++)
            {
                s.clipBits |= 131072 << cell_j;
            }
        }
        for (int y_i = 0; y_i < 16; y_i++)
        {
            for (int x_i = 0; x_i < 16; x_i++)
            {
                count_ = 0;
                // Counting first sizes each cell's array exactly; a second pass over the list then
                // fills it.
                for (position = 0; position < count; position++)
                {
                    if (sprites[position] != null && (sprites[position].clipBits & 1 << x_i) != 0 && (sprites[position].clipBits & 1 << 17 + y_i) != 0)
                    {
                        count_++;
                    }
                }
                if (count_ > 0) // cell has overlapping sprites
                {
                    int cellIndex = x_i + y_i * 16;
                    cellBuckets[cellIndex] = new Sprite[count_];
                    int placed_objs = 0;
                    for (int obj_i = 0; obj_i < count; obj_i++)
                    { // loop through sprites overlapping this cell
                        if (sprites[obj_i] == null || (sprites[obj_i].clipBits & 1 << x_i) == 0 || (sprites[obj_i].clipBits & 1 << 17 + y_i) == 0)
                        {
                            continue;
                        }

                        s = sprites[obj_i];

                        int idx;
                        // Insert maintaining Z order
                        for (idx = placed_objs; idx > 0; idx--)
                        {
                            // Insertion sort: entries shift up until one of lower or equal depth
                            // is found, so equal depths keep list order.
                            if (s.depth >= cellBuckets[cellIndex][idx - 1].depth) // Place found
                            {
                                break;
                            }
                            cellBuckets[cellIndex][idx] = cellBuckets[cellIndex][idx - 1];
                        }
                        cellBuckets[cellIndex][idx] = s;
                        placed_objs++;
                    }
                }
            }
        }
        // The list is emptied while the buckets keep the sprites. A sprite moved later stays in
        // its old cells until buildCellIndex runs again.
        clear();
    }
}
