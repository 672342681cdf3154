/*
 * Holds static match state shared across the game: three Player units, the sprite world, a queue
 * of slotted sprites and one reusable tone. initUnits must run before the unit methods, which
 * index units directly. loadSprites and positionUnit both pack depth keys with the row in the high
 * 16 bits, so tiles and units share one ordering.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Image;

public final class Arena {
    public static SpriteWorld spriteList;
    public static TileLayer bgLayer;
    public static long timestamp;
    private static boolean initialized;
    public static int frameCount;
    public static boolean aborted;
    public static int[] playerCells;
    public static Sprite[] waypoints;
    public static Player[] units;
    public static Player[] sortedUnits;
    public static Player[] rankedUnits;
    public static Player previewUnitA;
    public static Player previewUnitB;
    /**
     * Maps each starting slot to that unit's current index in units.
     */
    private static int[] unitOrder = {
        0, 1, 2
    };
    public static int spriteIndex;
    /**
     * Slotted sprites from loadSprites, appended at spriteIndex, which only grows here.
     */
    public static Sprite[] effectQueue = new Sprite[150];
    public static boolean gameOver;
    public static boolean locked;
    private static Sound sound;
    public static boolean enabled = true;

    /**
     * Only the first call builds the units; later calls ignore their arguments. The preview fields
     * keep pointing at the same players after reorderUnits moves them.
     */
    public static final void initUnits(int variant0, int variant1, int variant2) {
        if (!initialized) {
            initialized = true;
            units = new Player[3];
            units[0] = new Player(0, variant0);
            units[1] = new Player(1, variant1);
            units[2] = new Player(2, variant2);
            sortedUnits = new Player[3];
            rankedUnits = new Player[3];
            previewUnitA = units[0];
            previewUnitB = units[1];
        }
    }

    /**
     * Reads sprites as (type, x, y) triples, skipping a trailing partial triple; spriteList must
     * be set first.
     */
    public final void loadSprites(int[] sprites, int columns, int rows, boolean halved, boolean withSlots) {
        int triples = sprites.length / 3;

        for (int i = 0; i < triples * 3; i += 3) {
            int queued = 0;
            int type;
            // A negative code gains 128 and one of 64 or more loses 64, so -126 and 66 both give
            // type 2.
            if ((type = sprites[i]) < 0) {
                type += 128;
            } else if (type >= 64) {
                type -= 64;
            }

            // Types 1, 3 to 7, 9 and 10 are not placed here.
            if ((type < 3 || type > 7) && type != 1 && type != 9 && type != 10) {

                Image image = SeasonScreen.images[25 + type];

                Sprite sprite = new AnimSprite(image, image.getWidth(), image.getHeight());

                // The stored position is halved when halved is set.
                if (halved) {
                    sprite.setPosition(sprites[i + 1] * 32 / 64, sprites[i + 2] * 32 / 64);
                } else {
                    sprite.setPosition(sprites[i + 1], sprites[i + 2]);
                }


                int depthOffset = -1;
                // Of the types passing the filter, only 0 is queued, with slot 1 and offset 6.
                if (withSlots) {
                    queued = 0;
                    switch (type) {
                        case 0:
                            sprite.slot = 1;
                            queued = 1;
                            depthOffset = 6;
                            break;
                        case 1:
                            sprite.slot = 8;
                            queued = 1;
                            depthOffset = 10;
                            break;
                        case 2:
                            depthOffset = 0;
                            break;
                        case 3:
                            depthOffset = 0;
                            break;
                        case 4:
                            sprite.slot = 2;
                            queued = 1;
                            depthOffset = sprite.height - 1;
                            break;
                        case 5:
                            sprite.slot = 3;
                            queued = 1;
                            depthOffset = 11;
                            break;
                        case 6:
                            sprite.slot = 4;
                            queued = 1;
                            depthOffset = 11;
                            break;
                        case 7:
                            depthOffset = sprite.height;
                            break;
                        case 8:
                            depthOffset = 0;
                            break;
                        case 9:
                            depthOffset = 0;
                            break;
                        case 10:
                            depthOffset = sprite.height;
                            break;
                    }

                    if (queued != 0) {
                        effectQueue[spriteIndex++] = sprite;
                    }
                }

                // depthOffset stays -1 unless withSlots is set, so the depth then sits one row
                // above posY.
                placeSprite(sprite, sprite.posX, depthOffset);

                spriteList.add(sprite);
            }
        }
    }

    // Depth key: row offset in the high half, column in the low half.
    public static final void placeSprite(Sprite tile, int posX, int depthOffset) {
        // The shift binds looser than the sums, so a sprite at posY 10 with depthOffset 6 and posX 40
        // gets (112 << 16) + 41; the +96 keeps small negative offsets from going below zero.
        tile.depth = (tile.posY + depthOffset + 96 << 16) + posX + 1;
    }

    /**
     * posY plus bottom is just maxY, so with maxY 50 and flags 0 the key is (50 + 96) << 16,
     * matching placeSprite's bias; a set flag adds 32 rows. Negative results clamp to 0.
     */
    public static final void positionUnit(Player u) {
        Sprite s = u.sprite;
        int bottom = u.maxY - s.posY;
        int band = u.flags != 0 ? 4 : 3;
        s.depth = Math.max(0, s.posY + bottom + (band * 32) << 16);
    }

    /**
     * Checks pairs (0,1), (1,2) and (2,0) after clearing every turning flag; a unit in two close
     * pairs keeps the later pair's turnAngle.
     */
    public static final void resolveCollisions() {
        units[0].turning = false;
        units[1].turning = false;
        units[2].turning = false;
        for (int i = 0; i < 3; i++) {
            Player u0 = units[i];
            Player u1 = units[(i + 1) % 3];

            int dx = 0;
            int dy = 0;
            int ax = Math.abs(dx = u1.getCenterX() - u0.getCenterX());
            // Close means both center offsets under 8; an exact overlap is skipped.
            if (ax < 8) {
                int ay = Math.abs(dy = u1.getCenterY() - u0.getCenterY());
                if (ax != 0 || ay != 0) {
                    if (ay < 8) {
                        int angle0 = u0.getTargetIndex();
                        int angle1 = u1.getTargetIndex();
                        // away0 is pickDirection's index for the offset from u0 to u1, and away1
                        // its opposite among 16 directions; each turnAngle is the wrapped step
                        // from the unit's target index to its direction.
                        int away0 = Player.pickDirection(dx, dy);
                        int away1 = (away0 + 8) % 16;
                        GfxUtil.wrapDelta(angle0, angle1, 16);
                        int turn0 = GfxUtil.wrapDelta(angle0, away0, 16);
                        int turn1 = GfxUtil.wrapDelta(angle1, away1, 16);
                        u0.turning = true;
                        u0.turnAngle = turn0;
                        u1.turning = true;
                        u1.turnAngle = turn1;
                    }
                }
            }
        }
    }

    /**
     * Arguments name starting slots, as unitOrder is read first, and must be a permutation of 0 to
     * 2. From the start, (2, 0, 1) makes units old 2, 0, 1 and unitOrder [1, 2, 0]; a later (0, 1,
     * 2) restores the starting order.
     */
    public static final void reorderUnits(int i0, int i1, int i2) {
        Player u0 = units[unitOrder[i0]];
        Player u1 = units[unitOrder[i1]];
        Player u2 = units[unitOrder[i2]];
        unitOrder[i0] = 0;
        unitOrder[i1] = 1;
        unitOrder[i2] = 2;
        units[0] = u0;
        units[1] = u1;
        units[2] = u2;
    }

    /**
     * Reuses one Sound, played once at full gain; an IllegalArgumentException is swallowed, and if
     * creation fails the next call tries again.
     */
    public static final void playSound(int frequency, int duration) {
        try {
            if (sound == null) {
                sound = new Sound(frequency, duration);
            } else {
                sound.init(frequency, duration);
            }

            sound.setGain(255);
            sound.play(1);
        } catch (IllegalArgumentException e) {
        }
    }
}
