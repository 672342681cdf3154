/*
 * Draws a rectangular sprite from one of two sources: a grid of equal cells cut from one or more
 * images, or frame descriptions read from buffer 0 starting at dataOffset. An optional sequence of
 * (duration, frame) pairs picks currentFrame; advance steps through it, and draw does so itself
 * when flag 0x80 is set. draw saves the caller's clip into the shared savedClip, clips to the
 * frame's destination rectangle intersected with that clip, draws the image, then restores the
 * clip. setFrames must run before frames are drawn, since it builds the frameBounds that both
 * modes read.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimSprite extends Sprite {
    /**
     * Shared by every instance; it holds the caller's clip x, y, width and height during one draw
     * call.
     */
    public static int[] savedClip;
    static {
        savedClip = new int[4];
    }

    private int[] sequence;

    /**
     * Bit 2 loops the sequence and bit 0x80 advances it from draw; setup sets the value to 1,
     * which leaves both bits off.
     */
    private int flags;

    /**
     * Running total of deltas since reset. It is not cleared between pairs, so each duration acts
     * as a cumulative end time.
     */
    private int elapsed;

    private int sequenceIndex;
    public Image[] frames;
    public int frameCount;
    /**
     * Two entries per image: its width, then either the running frame count that ends that image
     * (grid mode) or -1 (data mode).
     */
    public int[] frameBounds;
    public int currentFrame;
    public Screen host;
    public int dataOffset;
    
    public AnimSprite(Image image, int w, int h) {
        super(w, h);
        setup(new Image[] {
            image
        }, -1, false);
    }

    public AnimSprite(Image[] frames, int dataOffset) {
        // Width and height come from the first two bytes of the frame data at dataOffset.
        super(MainCanvas.getBuffer(0x00)[dataOffset], MainCanvas.getBuffer(0x00)[dataOffset + 1]);
        setup(frames, dataOffset, false);
    }

    public AnimSprite(Screen host, int w, int h) {
        super(w, h);
        this.host = host;
        setup(null, -1, false);
    }

    private void setup(Image[] frames, int dataOffset, boolean dontSetFrames) {
        // -1 selects grid mode, where images are cut into width-by-height cells.
        this.dataOffset = dataOffset;
        if (frames != null && !dontSetFrames)
            setFrames(frames);
        flags = 1;
    }

    public final int getCenterX() {
        return posX + (width / 2);
    }

    public final int getCenterY() {
        return posY + (height / 2);
    }

    public final void reset() {
        elapsed = 0;
        sequenceIndex = 0;
    }

    // sequence holds pairs of (duration, frame)
    public final void advance(int delta) {
        int duration = sequence[sequenceIndex];
        // With {100,0,250,1}, frame 0 shows until elapsed reaches 100, then frame 1 until it
        // reaches 250. At the last pair the index stays put, or resets when looping. Only one pair
        // is passed per call.
        if (elapsed >= duration) {
            if (sequence.length - sequenceIndex == 2) {
                // flag 2: loop the sequence
                if ((flags & 2) != 0)
                    reset();
                return;
            }

            sequenceIndex += 2;
        }

        elapsed += delta;
    }

    public final void setFrames(Image[] frames) {
        int numImages = frames.length;
        frameBounds = new int[numImages * 2];
        frameCount = 0;
        for (int i = 0; i < numImages; i++) {
            Image image = frames[i];
            int w = image.getWidth();
            int h = image.getHeight();

            if (dataOffset == -1) {
                // Integer division drops partial cells at the right and bottom edges; a 64x32
                // image with 16x16 cells gives 4*2=8 frames.
                int hCount = w / width;
                int vCount = h / height;
                frameCount += hCount * vCount;
                frameBounds[i * 2 + 1] = frameCount;
            } else {
                frameBounds[i * 2 + 1] = -1;
            }
            frameBounds[i * 2] = w;
        }

        if (dataOffset != -1) {
            // In data mode the frame count is the fourth header byte.
            frameCount = MainCanvas.getBuffer(0x00)[dataOffset + 3];
        }

        this.frames = frames;
    }

    public final void draw(Graphics g) {
        if (!super.visible) {
            return;
        }

        int x = g.getClipX();
        int y = g.getClipY();
        int w = g.getClipWidth();
        int h = g.getClipHeight();

        // Skips drawing when the sprite box lies wholly outside the current clip.
        if (posX + width < x || posY + height < y || posX >= x + w
                || posY >= y + h) {
            return;
        }

        // The clip is saved before any change, so the final setClipState restores it even when
        // nothing is drawn.
        GfxUtil.getClip(g, savedClip);
        if (frames != null) {
            if (sequence != null) {
                currentFrame = sequence[sequenceIndex + 1];
                // flag 0x80: advance the sequence automatically while drawing
                if ((flags & 0x80) != 0)
                    advance(MainCanvas.frameDelta);
            }

            int frameIdx = currentFrame;

            int imgIdx = 0;
            int transform = 0;

            if (dataOffset != -1) {
                // layout: header of 5 bytes, frame blocks of 7 bytes, then pairs of (frame, attributes)
                byte[] globalValues = MainCanvas.getBuffer(0x00);
                byte frameDefCount = globalValues[dataOffset + 2];
                byte frameDataSize = 7;
                byte headerSize = 5;
                // currentFrame indexes the pair table that follows the frame blocks; each pair
                // names a frame block and its attribute bits.
                int frameRef = dataOffset + headerSize + (frameDefCount * frameDataSize)
                        + frameIdx * 2;
                frameIdx = globalValues[frameRef];
                // The first byte of a 7-byte block is the image index; bytes 1 to 6 are srcX,
                // srcY, srcW, srcH, dstX and dstY.
                imgIdx = globalValues[dataOffset + headerSize + (frameIdx * frameDataSize)];
                int t = globalValues[frameRef + 1];
                if ((t & 0x04) != 0)
                    transform = DirectGraphics.FLIP_HORIZONTAL;

            } else {

                int farthestFrame = 0;
                // Finds the image whose cumulative end exceeds frameIdx; with bounds {64,8,64,16},
                // frame 10 stops at image 1 and becomes local frame 2.
                for (; frameIdx >= frameBounds[2 * imgIdx + 1]; imgIdx++)
                {
                    farthestFrame = frameBounds[2 * imgIdx + 1];
                }

                frameIdx -= farthestFrame;
            }

            int imageWidth = frameBounds[2 * imgIdx];
            int srcX = 0;
            int srcY = 0;
            int srcW = 0;
            int srcH = 0;
            int dstX = 0;
            int dstY = 0;
            
            if (dataOffset != -1) {
                byte[] globalValues = MainCanvas.getBuffer(0x00);
                int frameStrip = dataOffset + 5;
                int blockStart = frameStrip + 7 * frameIdx;
                // Masking reads each byte as 0 to 255 instead of a signed value.
                srcX = globalValues[blockStart + 1] & 0xFF;
                srcY = globalValues[blockStart + 2] & 0xFF;
                srcW = globalValues[blockStart + 3] & 0xFF;
                srcH = globalValues[blockStart + 4] & 0xFF;
                dstX = globalValues[blockStart + 5] & 0xFF;
                dstY = globalValues[blockStart + 6] & 0xFF;
            }

            int sx, sy;
            if (dataOffset != -1) {
                sx = srcX;
                sy = srcY;
            } else {
                // Cells run left to right, then wrap to the next row; with 16x16 cells in a
                // 64-wide image, frame 5 gives sx=80%64=16 and sy=(80/64)*16=16.
                sx = (frameIdx * width) % imageWidth;
                sy = ((frameIdx * width) / imageWidth) * height;
            }

            if (dataOffset != -1) {
                if (transform != 0) {
                    // Flipping mirrors the image, so the source strip moves to the opposite side
                    // of the image and the destination offset moves to the opposite side of the
                    // sprite.
                    int mirroredSrcX = imageWidth - srcX - srcW;
                    int mirroredDstX = width - srcW - dstX;

                    GfxUtil.setClipRect(g, posX + mirroredDstX, posY + dstY, srcW, srcH);
                    // Intersecting keeps drawing inside the caller's original clip.
                    GfxUtil.intersectClip(g, x, y, w, h);
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                    dg.drawImage(frames[imgIdx], (posX - mirroredSrcX) + mirroredDstX, (posY - sy)
                            + dstY, Graphics.TOP | Graphics.LEFT, transform);
                } else {
                    GfxUtil.setClipRect(g, posX + dstX, posY + dstY, srcW, srcH);
                    GfxUtil.intersectClip(g, x, y, w, h);
                    g.drawImage(frames[imgIdx], (posX - sx) + dstX, (posY - sy) + dstY,
                        Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // Clipping to one cell hides the rest of the sheet, which is drawn shifted so the
                // chosen cell lands at posX, posY.
                GfxUtil.setClipRect(g, posX, posY, width, height);
                GfxUtil.intersectClip(g, x, y, w, h);
                g.drawImage(frames[imgIdx], posX - sx, posY - sy, Graphics.TOP | Graphics.LEFT);
            }
        }
        GfxUtil.setClipState(g, savedClip);
    }
}
