/*
 * Holds and updates the per-frame state of one player sprite: a heading split into 16 sections of
 * scale sub-steps each, a speed, a bounding box, a hit mask and progress through the waypoint
 * pairs in Arena.playerCells. scanTiles turns speed settings, boost time and hitMask into whole
 * movement units, computeOffsets spreads them along the DIRS heading as (dx, dy), and collectHits
 * tests the box moved by that amount against background tile shapes to rebuild hitMask.
 * moveToIndex and stepBy change the heading while swapping a per-heading sprite offset from the
 * shared buffer, and updateBounds rebuilds the box for the new heading. evaluateTrack drives a
 * side-contact sequence from table rows in the same buffer, returns a vertical lift that scroll
 * applies, and scores each finished sequence against a log of up to five earlier ones.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Player {

    /**
     * Corner points x1,y1,x2,y2 shifted by (dx, dy); collectHits fills it and hands it to
     * GameScreen.clipMask.
     */
    private int[] corners = new int[4];
    /**
     * Room for five edges of six ints each, two world-pixel endpoints plus two raw bytes; a tile
     * shape listing more than five edges would run past the end.
     */
    private int[] edges   = new int[30];
    /**
     * World x of the contact anchor, taken as anchorView.posX + 16 when a contact sequence starts;
     * evaluateTrack measures overlap against it.
     */
    private int anchorX;

    public AnimSprite sprite;
    public int frame;
    public int bonus;
    /**
     * Set to 6 when contact begins at velocity 15 or less and back to 0 when a sequence ends;
     * below 6 it selects the eight-column tables, and level % 6 selects their frame column.
     */
    public int level;
    public boolean matched;
    /**
     * Selects the scoring branch when a sequence ends; 0 earns no points.
     */
    public int mode;
    public int phase;
    /**
     * Current sequence of up to six values that evaluateTrack compares against fixed patterns;
     * allocated only by reset(true).
     */
    public int[] history;
    /**
     * Five saved sequences of six ints each, oldest first, used to spot repeats.
     */
    public int[] historyLog;
    /**
     * Shared by all instances: 0 for mode 0, level for mode 1, 6 to 14 for a named pattern, 15 for
     * any other scored sequence.
     */
    public static int lastResult;
    public boolean scored;
    /**
     * Number of logged sequences identical to the current one at the latest ending.
     */
    public int matches;
    /**
     * Counts sequences that ended with a nonzero level; only reset() clears it.
     */
    public int rounds;
    public long lastTime;
    /**
     * Counts passes through waypoint slot 6 in advance.
     */
    public int step;
    /**
     * Waypoint progress: advance adds a whole 65536 per waypoint and applyDistancePenalty sets the
     * part below that.
     */
    public int ticks;
    public int delay;
    public boolean timed;
    /**
     * Offset into Arena.playerCells of the next waypoint's x, with y at state + 1; even, starting
     * at 6.
     */
    public int state;
    public int sideX;
    public int sideY;
    public Sprite viewport;
    public Sprite lastViewport;
    public int velocity;
    /**
     * Whole movement steps for this frame, velocity / 5 with carry.
     */
    public int units;
    /**
     * Part of velocity left over from the division by 5, carried into the next frame.
     */
    private int remainder;
    /**
     * Normal per-call acceleration in scanTiles while no contact flag is set.
     */
    private int pending;
    public int bias;
    /**
     * Pixel displacement from computeOffsets, applied to the box in collectHits.
     */
    public int dx;
    public int dy;
    /**
     * Headings measured in sub-steps, within 0 to 16 * scale - 1; pos / scale gives the heading
     * index 0 to 15.
     */
    private int targetPos;
    private int curPos;
    /**
     * Bit 2 and bit 1 mark the side of an active contact sequence; any nonzero value also adds
     * boostSpeed in scanTiles.
     */
    public int flags;
    /**
     * Vertical lift returned by the last evaluateTrack call, undone by the next scroll.
     */
    public int offset;
    private int baseSpeed;
    /**
     * Sub-steps per heading; every heading index divides by it, so setParams must set it nonzero
     * before reset or updateBounds runs.
     */
    private int scale;
    private int boostSpeed;
    private int boostSeconds;
    public int boostLeft;
    /**
     * Boost time left in milliseconds, counted down by frame time in scanTiles.
     */
    private int boostMillis;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public int x1;
    public int y1;
    public int x2;
    public int y2;
    // bit mask: 4 and 2 select the side of the contact
    public int contact;
    public Sprite anchorView;
    public boolean turning;
    public int turnAngle;
    public boolean alive;
    /**
     * Bits ORed in from tile tests: scanTiles reads 1, 2 and 4.
     */
    public int hitMask;
    /**
     * Milliseconds spent with hitMask bit 2 set and bit 1 clear.
     */
    public int hitStreak;
    public int points;
    public int bonusPoints;

    public static final int MAX_COORD = GfxUtil.fixedMulScaled(1, 0, 9999);

    // 16 direction steps as (dx, dy) pairs
    public static final byte[] DIRS = new byte[]{
        1, 0, 4, -1, 2, -1, 4, -7,
        0, -1, -4, -7, -2, -1, -4, -1,
        -1, 0, -4, 1, -2, 1, -4, 7,
        0, 1, 4, 7, 2, 1, 4, 1
    };

    // 16 rays as pairs of (dx, dy) in fixed-point
    public static final int[] NEIGHBOR_OFFSETS = new int[]{
        GfxUtil.fixedMulScaled(1, 1, 0), 0,
        GfxUtil.fixedMulScaled(1, 0, 9701), GfxUtil.fixedMulScaled(-1, 0, 2425),
        GfxUtil.fixedMulScaled(1, 0, 8944), GfxUtil.fixedMulScaled(-1, 0, 4472),
        GfxUtil.fixedMulScaled(1, 0, 4961), GfxUtil.fixedMulScaled(-1, 0, 8682),
        0, GfxUtil.fixedMulScaled(-1, 1, 0),
        GfxUtil.fixedMulScaled(-1, 0, 4961), GfxUtil.fixedMulScaled(-1, 0, 8682),
        GfxUtil.fixedMulScaled(-1, 0, 8944), GfxUtil.fixedMulScaled(-1, 0, 4472),
        GfxUtil.fixedMulScaled(-1, 0, 9701), GfxUtil.fixedMulScaled(-1, 0, 2425),
        GfxUtil.fixedMulScaled(-1, 1, 0), 0,
        GfxUtil.fixedMulScaled(-1, 0, 9701), GfxUtil.fixedMulScaled(1, 0, 2425),
        GfxUtil.fixedMulScaled(-1, 0, 8944), GfxUtil.fixedMulScaled(1, 0, 4472),
        GfxUtil.fixedMulScaled(-1, 0, 4961), GfxUtil.fixedMulScaled(1, 0, 8682),
        0, GfxUtil.fixedMulScaled(1, 1, 0),
        GfxUtil.fixedMulScaled(1, 0, 4961), GfxUtil.fixedMulScaled(1, 0, 8682),
        GfxUtil.fixedMulScaled(1, 0, 8944), GfxUtil.fixedMulScaled(1, 0, 4472),
        GfxUtil.fixedMulScaled(1, 0, 9701), GfxUtil.fixedMulScaled(1, 0, 2425)
    };

    // per heading: two corner offsets (x1, y1, x2, y2) relative to the sprite
    private static final int[] BOUNDS_TABLE = new int[]{
        30, 25, 7, 25, 29, 21, 10, 26, 27, 19, 12, 26, 23, 15, 16, 27,
        19, 12, 19, 27, 15, 16, 22, 27, 11, 18, 26, 25, 8, 21, 26, 25,
        9, 24, 30, 24, 10, 25, 28, 21, 11, 26, 26, 19, 16, 26, 23, 15,
        20, 11, 18, 25, 22, 25, 14, 14, 27, 25, 12, 18, 9, 20, 27, 24
    };

    public Player(int frame, int variant) {
        this.init(frame, variant);
    }

    /**
     * Keeps frame and builds a one-image AnimSprite from SeasonScreen.images at 11 + 4 * frame, so
     * frame 2 uses entry 19.
     */
    private void init(int frame, int variant) {
        this.frame = frame;
        Image[] images;
        (images = new Image[1])[0] = SeasonScreen.images[11 + 4 * frame + 0];
        this.sprite = new AnimSprite(images, 6959);
    }

    /**
     * Clears per-run counters and puts state at 6, the first waypoint slot. history and historyLog
     * are allocated once, on the first call with withHistory true, and kept afterwards. curPos,
     * remainder, hitStreak and boost time are left as they are, and the final updateBounds call
     * divides by scale, so setParams must come first.
     */
    public final void reset(boolean withHistory) {
        this.step = 0;
        this.delay = 0;
        this.timed = false;
        this.state = 6;
        this.ticks = 0;
        this.velocity = 0;
        this.units = 0;
        this.bias = 0;
        this.bonus = 0;
        this.flags = 0;
        this.offset = 0;
        this.points = 0;
        this.bonusPoints = 0;
        this.mode = 0;
        this.phase = 0;
        this.rounds = 0;
        this.matches = 0;
        if (withHistory && this.history == null) {
            this.history = new int[6];
            this.historyLog = new int[30];
        }
        this.clearInput();
        this.updateBounds(withHistory);
    }

    /**
     * Adds the four BOUNDS_TABLE values for the current heading to the sprite position, then
     * orders them into minX..maxX and minY..maxY. Example: heading 0 with the sprite at (100, 50)
     * gives corners (130, 75) and (107, 75), so minX 107, maxX 130 and minY = maxY = 75.
     */
    public final void updateBounds(boolean withHistory) {
        int index = this.curPos / this.scale;
        this.x1 = this.sprite.posX + BOUNDS_TABLE[4 * index + 0];
        this.y1 = this.sprite.posY + BOUNDS_TABLE[4 * index + 1];
        this.x2 = this.sprite.posX + BOUNDS_TABLE[4 * index + 2];
        this.y2 = this.sprite.posY + BOUNDS_TABLE[4 * index + 3];
        if (this.x1 < this.x2) {
            this.minX = this.x1;
            this.maxX = this.x2;
        } else {
            this.minX = this.x2;
            this.maxX = this.x1;
        }

        if (this.y1 < this.y2) {
            this.minY = this.y1;
            this.maxY = this.y2;
        } else {
            this.minY = this.y2;
            this.maxY = this.y1;
        }
    }

    /**
     * Sets the part of ticks below a whole unit from the distance to the current waypoint: ticks
     * is floored with GfxUtil.fixedFloor, then 65536 minus the scaled larger of the x and y gaps
     * between sprite centre and playerCells[state] is added. Scaled gaps of 65536 or more are
     * replaced by MAX_COORD first.
     */
    public final void applyDistancePenalty() {
        int value = this.lastIndex();
        int distX = this.sprite.getCenterX() - Arena.playerCells[this.state];
        int distY = this.sprite.getCenterY() - Arena.playerCells[this.state + 1];
        int absX = Math.abs(distX);
        int absY = Math.abs(distY);
        int spanX = Arena.playerCells[value] - Arena.playerCells[this.state];
        int spanY = Arena.playerCells[value + 1] - Arena.playerCells[this.state + 1];
        Math.max(1, Math.abs(spanX));
        Math.max(1, Math.abs(spanY));
        value = GfxUtil.fixedMulScaled(1, 0, Math.max(absX, absY));
        if (value >= 65536) {
            value = MAX_COORD;
        }

        this.ticks = GfxUtil.fixedFloor(this.ticks);
        this.ticks += 65536 - value;
    }

    /**
     * Stores movement tuning: pending becomes the per-call acceleration, boostSpeed is added while
     * flags is nonzero, and scale sets the sub-steps per heading.
     */
    public final void setParams(int baseSpeed, int pending, int boostSpeed, int scale, int boostSeconds, int boostLeft, int reserved) {
        this.baseSpeed = baseSpeed;
        this.pending = pending;
        this.boostSpeed = boostSpeed;
        this.scale = scale;
        this.boostSeconds = boostSeconds;
        this.boostLeft = boostLeft;
    }

    /**
     * Offset of the previous waypoint pair: state - 2, or the last pair of playerCells when state
     * is at slot 6; state 6 with a 20-entry array gives 18.
     */
    public final int lastIndex() {
        return (this.state >= 8 ? this.state : Arena.playerCells.length) - 2;
    }

    /**
     * Moves on to the next waypoint pair, wrapping state past the end back to 6, and picks the
     * matching Arena.waypoints entry: state 6 maps to waypoints[0], state 10 to waypoints[2].
     */
    public final void advance() {
        if (this.state == 6) {
            // The check runs before step is incremented, so the delay is taken on the third call
            // made at slot 6, if Arena.frameCount is still below 15.
            if (Arena.frameCount < 15 && this.step == 2) {
                this.delay = (int) (MainCanvas.lastFrameTime - Arena.timestamp);
                this.timed = true;
            }

            ++this.step;
        }

        this.ticks += 65536;
        this.state += 2;
        if (this.state >= Arena.playerCells.length) {
            this.state = 6;
        }

        this.viewport = Arena.waypoints[(this.state - 6) / 2];
    }

    public final int getTargetIndex() {
        return this.targetPos / this.scale;
    }

    public final int getCurIndex() {
        return this.curPos / this.scale;
    }

    /**
     * Jumps straight to heading target: the sprite offset stored as byte pairs at 8484 in buffer 0
     * is taken off for the old heading and added for the new one, so only the drawn position
     * shifts. curPos and targetPos end equal.
     */
    public final void moveToIndex(int target) {
        byte[] buffer = MainCanvas.getBuffer(0);
        this.targetPos = target * this.scale;
        int index = this.curPos / this.scale;
        this.sprite.posX -= buffer[8484 + 2 * index + 0];
        this.sprite.posY -= buffer[8484 + 2 * index + 1];
        this.curPos = this.targetPos;
        index = this.curPos / this.scale;
        this.sprite.posX += buffer[8484 + 2 * index + 0];
        this.sprite.posY += buffer[8484 + 2 * index + 1];
    }

    /**
     * Centre of the box from updateBounds, not of the sprite image.
     */
    public final int getCenterX() {
        return (this.minX + this.maxX) / 2;
    }

    public final int getCenterY() {
        return (this.minY + this.maxY) / 2;
    }

    /**
     * Turns by (scale - 1) * amount sub-steps, wrapping within 16 * scale, while keeping curPos no
     * more than five headings from targetPos. Example: scale 4 gives a range of 64, so curPos 62
     * with amount 1 lands at (62 + 3) mod 64 = 1.
     */
    public final void stepBy(int amount) {
        int range = 16 * this.scale;
        int maxLead = 5 * this.scale;
        int pos = (this.scale - 1) * amount;
        amount = GfxUtil.sign(amount);
        pos = GfxUtil.mod(this.curPos + pos, range);
        int lead = GfxUtil.wrapDelta(this.targetPos, pos, range);
        // A turn that would put curPos more than maxLead from targetPos is clamped to exactly
        // maxLead away, on the side given by amount's sign.
        if (Math.abs(lead) > maxLead) {
            pos = GfxUtil.mod(this.targetPos + amount * maxLead, range);
            lead = GfxUtil.wrapDelta(this.targetPos, pos, range);
        }

        // Same offset swap as moveToIndex, so the sprite follows the new heading.
        byte[] buffer = MainCanvas.getBuffer(0);
        int index = this.curPos / this.scale;
        this.sprite.posX -= buffer[8484 + 2 * index + 0];
        this.sprite.posY -= buffer[8484 + 2 * index + 1];
        this.curPos = pos;
        index = this.curPos / this.scale;
        this.sprite.posX += buffer[8484 + 2 * index + 0];
        this.sprite.posY += buffer[8484 + 2 * index + 1];
        // targetPos moves by only one sub-step per call, by the sign of lead.
        if (lead != 0) {
            lead = GfxUtil.sign(lead);
            this.targetPos = GfxUtil.mod(this.targetPos + lead * 1, range);
        }
    }

    /**
     * Works out this frame's speed: builds a target from baseSpeed, boost, bias and a turn term,
     * adjusts it for hitMask and contact flags, moves velocity toward it and turns velocity into
     * whole movement units.
     */
    public final void scanTiles() {
        int boost = 0;
        if (this.boostMillis > 0) {
            // Adds 5 per whole second left, so boost falls in steps: 2500 ms left gives 10, 900 ms
            // gives 0 though time remains.
            boost = 5 * (this.boostMillis / 1000);
            this.boostMillis -= MainCanvas.frameDelta;
        }

        int turnBonus = 0;
        int accel = this.pending;
        int decel = 2;
        if (this.turning) {
            int absAngle;
            // Turn angles under 5 in size cost 2, over 5 add 2, exactly 5 add nothing;
            // deceleration rises to 4.
            turnBonus = 2 * (((absAngle = Math.abs(this.turnAngle)) < 5) ? -1 : ((absAngle > 5) ? 1 : 0));
            decel = 4;
        }

        int target = this.baseSpeed + boost + this.bias + turnBonus;
        if (this.hitMask != 0) {
            // With bit 2 but not bit 1, hitStreak grows; past 500 ms the target drops by 1 per 100
            // ms beyond that, not below 10, and bias is added a second time. Example: target 40
            // and streak 1500 give max(10, 40 - 10) = 30 plus bias. Any other nonzero mask resets
            // the streak; a zero mask leaves it.
            if ((this.hitMask & 2) != 0 && (this.hitMask & 1) == 0) {
                if (this.hitStreak > 500) {
                    target = Math.max(10, target - 1 * (this.hitStreak - 500) / 100);
                    target += this.bias;
                    decel = 2;
                }

                this.hitStreak += MainCanvas.frameDelta;
            } else {
                this.hitStreak = 0;
            }

            // Bit 4 replaces the target built so far with 0 and decelerates by 10 per call.
            if ((this.hitMask & 4) != 0) {
                target = 0;
                decel = 10;
            }
        }

        // During a contact sequence acceleration is 20 and boostSpeed raises the target, even
        // after a bit-4 stop.
        if (this.flags != 0) {
            accel = 20;
            target += this.boostSpeed;
        }

        if (target < 0) {
            target = 0;
        }

        // At or below target, velocity rises by accel without passing it; above it, velocity falls
        // by decel, not below 0, and may land under target. Example: velocity 30, target 25 and
        // decel 2 give 28.
        int next = Math.min(this.velocity + accel, target);
        if (this.velocity <= target) {
            this.velocity = next;
        } else {
            this.velocity = Math.max(this.velocity - decel, 0);
        }

        // The carried remainder keeps fractional speed: velocity 7 from remainder 0 gives units 1,
        // 1, 2, 1, 2 over five calls, 7 in all.
        int total = this.velocity + this.remainder;
        this.remainder = total % 5;
        this.units = total / 5;
    }

    /**
     * Spends one stored boost when GameScreen.finished is set, starting boostSeconds of boost
     * time; clearing the flag makes each setting of it worth one boost, and with none left the
     * flag stays set.
     */
    public final void consumeBoost() {
        if (this.boostLeft > 0 && GameScreen.finished) {
            --this.boostLeft;
            this.boostMillis = this.boostSeconds * 1000;
            GameScreen.finished = false;
        }

    }

    /**
     * Moves by (x, y) and swaps the old lift from evaluateTrack for the new one: with old offset
     * 3, new 5 and y 0, the sprite moves up by 2.
     */
    public final void scroll(int x, int y) {
        int trackOffset = this.evaluateTrack(this.curPos / this.scale);
        this.sprite.move(x, y + this.offset - trackOffset);
        this.offset = trackOffset;
    }

    /**
     * Turns units into a pixel displacement along heading dir. Axis-aligned headings just
     * multiply. For the others the longer axis moves one pixel per unit and the shorter axis gains
     * its share from where the absolute sprite coordinate sits within one period of the longer
     * step. Example: heading 13 is (4, 7); from a y that is a multiple of 7, seven units give x
     * steps 0,1,0,1,0,1,1, so dx 4 and dy 7.
     */
    public final void computeOffsets(int dir) {
        int steps = this.units;
        byte stepX = DIRS[2 * dir];
        byte stepY = DIRS[2 * dir + 1];
        int offX = 0;
        int offY = 0;
        if (stepX != 0 && stepY != 0) {
            if (stepX * stepX < stepY * stepY) {
                for (int n = 0; n < steps; ++n) {
                    int pos = this.sprite.posY + offY;
                    int absY = Math.abs(stepY);
                    int nextRem = (pos + 1) % stepY;
                    int cur = stepX * (pos % stepY) / absY;
                    // nextRem 0 means this row closes a period, so the full stepX is used rather
                    // than 0 to finish that period's share.
                    offX += (nextRem == 0 ? (int) stepX : stepX * nextRem / absY) - cur;
                    offY += GfxUtil.sign(stepY);
                }
            } else {
                for (int n = 0; n < steps; ++n) {
                    int pos = this.sprite.posX + offX;
                    int absX = Math.abs(stepX);
                    int nextRem = (pos + 1) % stepX;
                    int cur = stepY * (pos % stepX) / absX;
                    int next = nextRem == 0 ? (int) stepY : stepY * nextRem / absX;
                    offX += GfxUtil.sign(stepX);
                    offY += next - cur;
                }
            }

            this.dx = offX;
            this.dy = offY;
        } else {
            this.dx = stepX * steps;
            this.dy = stepY * steps;
        }
    }

    /**
     * collectHits only ORs bits into hitMask, so it has to be cleared here before a new set of
     * tests.
     */
    public final void clearInput() {
        this.hitMask = 0;
    }

    /**
     * Tests the box moved by (dx, dy) against every 32-pixel background tile it touches, in row
     * order, and ORs each tile's result into hitMask. Example: x from 30 to 70 and y from 10 to 20
     * span 3 columns and 1 row, 3 tiles.
     */
    public final void collectHits() {
        byte[] buffer = MainCanvas.getBuffer(0);
        this.corners[0] = this.x1 + this.dx;
        this.corners[1] = this.y1 + this.dy;
        this.corners[2] = this.x2 + this.dx;
        this.corners[3] = this.y2 + this.dy;
        int left = this.minX + this.dx;
        int right = this.maxX + this.dx;
        int top = this.minY + this.dy;
        int bottom = this.maxY + this.dy;
        int columns = right / 32 - left / 32 + 1;
        int cells = columns * (bottom / 32 - top / 32 + 1);

        for (int n = 0; n < cells; ++n) {
            int tileX = left / 32 + n % columns;
            int tileY = top / 32 + n / columns;
            byte cell;
            // Negative cells are empty and skipped; the shape record sits at 7514 plus a 16-bit
            // offset read from the table at 7664.
            if ((cell = Arena.bgLayer.getCell(tileX, tileY)) >= 0) {
                int shape = 7514 + GfxUtil.readShort(buffer, 7664 + 2 * cell);
                // Type 1 shapes hold an edge list tested against the moved corners; other types
                // give their mask directly in the next byte.
                if (buffer[shape] == 1) {
                    // list of edges; entries continue while the high bits are set
                    ++shape;
                    int count;
                    // At least one edge is read; another follows while either of the last two
                    // bytes of the previous entry has bit 7 set.
                    for (count = 1; (buffer[shape + 6 * count - 2] & 128) != 0 || (buffer[shape + 6 * count - 1] & 128) != 0; ++count) {
                    }

                    for (int e = 0; e < count; ++e) {
                        int base = 6 * e;
                        // Endpoint bytes are halved and shifted by the tile origin into world
                        // pixels; the last two bytes are copied unchanged.
                        this.edges[base + 0] = buffer[shape + base + 0] / 2 + tileX * 32;
                        this.edges[base + 1] = buffer[shape + base + 1] / 2 + tileY * 32;
                        this.edges[base + 2] = buffer[shape + base + 2] / 2 + tileX * 32;
                        this.edges[base + 3] = buffer[shape + base + 3] / 2 + tileY * 32;
                        this.edges[base + 4] = buffer[shape + base + 4];
                        this.edges[base + 5] = buffer[shape + base + 5];
                    }

                    this.hitMask |= GameScreen.clipMask(this.corners, this.edges);
                } else {
                    this.hitMask |= buffer[shape + 1];
                }
            }
        }

    }

    /**
     * Runs one step of a side-contact sequence and returns the vertical lift for scroll. A new
     * sequence starts only when none is active, contact is nonzero and velocity is positive; then
     * the overlap past anchorX picks a row in one of four buffer tables, whose column 1 is the
     * lift and whose frame column may set the sprite frame. When overlap passes every row the
     * sequence ends and, if level was nonzero, is scored.
     */
    public final int evaluateTrack(int index) {
        if ((this.flags & 3) == 0 && this.contact != 0 && this.velocity > 0) {
            this.anchorX = this.anchorView.posX + 16;
            // Contact bit 4 wins over bit 2; with neither, flags stays 0 and no sequence runs,
            // though level may still become 6.
            int front = (this.contact & 4) != 0 ? 1 : 0;
            int back = (this.contact & 2) != 0 ? 1 : 0;
            if (front != 0) {
                this.flags = 2;
            } else if (back != 0) {
                this.flags = 1;
            }

            if (this.velocity <= 15) {
                this.level = 6;
            }
        }

        byte result = 0;
        if ((this.flags & 3) != 0) {
            int overlap;
            // overlap is how far the sprite has gone past anchorX: the right edge beyond it for
            // flags 2, the left edge before it for flags 1, negated so both are positive, and 0
            // until the edge reaches it. Example: anchorX 100, posX 90, width 20 and flags 2 give
            // 10.
            if ((this.flags & 2) != 0) {
                if (this.sprite.posX + this.sprite.width < this.anchorX) {
                    overlap = 0;
                } else {
                    overlap = this.sprite.posX + this.sprite.width - this.anchorX;
                }
            } else if (this.sprite.posX > this.anchorX) {
                overlap = 0;
            } else {
                overlap = this.sprite.posX - this.anchorX;
            }

            if ((this.flags & 1) != 0) {
                overlap = -overlap;
            }

            if ((this.flags & 3) != 0) {
                int table;
                int stride;
                int rows;
                byte[] buffer = MainCanvas.getBuffer(0);
                // fill the thresholds of the matching table for the current overlap
                if ((this.flags & 2) != 0) {
                    // These writes fill column 1 of each row, the lift, from overlap; column 0,
                    // the thresholds, is read as stored. Values pass through 255 & and a byte
                    // cast, so negatives survive: overlap 12 puts 12 / 2 - 30 = -24 in row 6.
                    if (this.level < 6) {
                        table = 8378;
                        buffer[8379] = 0;
                        buffer[8387] = (byte) (255 & overlap / 6);
                        buffer[8395] = (byte) (255 & 3 * overlap / 4 - 7);
                        buffer[8403] = 14;
                        buffer[8411] = (byte) (255 & -7 * overlap / 10 + 39);
                        buffer[8419] = 0;
                        buffer[8427] = (byte) (255 & overlap / 2 - 30);
                        buffer[8435] = (byte) (255 & 34 - overlap / 2);
                        stride = 8;
                        rows = 8;
                    } else {
                        // Level 6 and above uses the three-column tables of six rows, with a
                        // single frame column.
                        table = 8464;
                        buffer[8465] = 0;
                        buffer[8468] = (byte) (255 & overlap / 6);
                        buffer[8471] = (byte) (255 & 3 * overlap / 4 - 7);
                        buffer[8474] = (byte) (255 & -7 * overlap / 4 + 63);
                        buffer[8477] = (byte) (255 & overlap / 2 - 18);
                        buffer[8480] = (byte) (255 & 22 - overlap / 2);
                        stride = 3;
                        rows = 6;
                    }
                } else if (this.level < 6) {
                    table = 8312;
                    buffer[8313] = 0;
                    buffer[8321] = (byte) (255 & overlap / 6);
                    buffer[8329] = (byte) (255 & 3 * overlap / 4 - 7);
                    buffer[8337] = 14;
                    buffer[8345] = (byte) (255 & -7 * overlap / 10 + 39);
                    buffer[8353] = 0;
                    buffer[8361] = (byte) (255 & overlap / 2 - 30);
                    buffer[8369] = (byte) (255 & 34 - overlap / 2);
                    stride = 8;
                    rows = 8;
                } else {
                    table = 8444;
                    buffer[8445] = 0;
                    buffer[8448] = (byte) (255 & overlap / 6);
                    buffer[8451] = (byte) (255 & 3 * overlap / 4 - 7);
                    buffer[8454] = (byte) (255 & -7 * overlap / 4 + 63);
                    buffer[8457] = (byte) (255 & overlap / 2 - 18);
                    buffer[8460] = (byte) (255 & 22 - overlap / 2);
                    stride = 3;
                    rows = 6;
                }

                int row;
                // Finds the first row whose threshold, read unsigned, is above overlap.
                for (row = 0; row < rows && overlap >= (255 & buffer[table + stride * row + 0]); ++row) {
                }

                if (row < rows) {
                    this.matched = true;
                    result = buffer[table + stride * row + 1];
                    byte animFrame;
                    // The frame column is 2 + level % 6, giving levels 0 to 5 their own column in
                    // the eight-column tables; a negative entry leaves the frame unchanged.
                    if ((animFrame = buffer[table + stride * row + 2 + this.level % 6]) >= 0) {
                        this.sprite.currentFrame = animFrame;
                    }
                } else {
                    if (this.level != 0) {
                        Arena.enabled = true;
                    }

                    // Overlap past the last threshold ends the sequence; flags returns to 0 so a
                    // new contact can start another.
                    this.matched = false;
                    result = 0;
                    this.flags = 0;
                    if (this.level != 0) {
                        ++this.rounds;
                        // elapsed is the time since the previous scored ending; the first round
                        // has none and counts as 0.
                        long elapsed = 0L;
                        if (this.rounds > 1) {
                            elapsed = System.currentTimeMillis() - this.lastTime;
                        }

                        this.lastTime = System.currentTimeMillis();
                        // history and historyLog must have been allocated by reset(true) before a
                        // sequence with nonzero level ends, since they are read here without a
                        // null test.
                        this.recordHistory(this.rounds);
                        // From the sixth round on, the current history is compared with all five
                        // logged sequences before the log shifts; each full six-value match adds 1
                        // to matches.
                        if (this.rounds > 5) {
                            int same = 0;

                            for (int entry = 0; entry < 5; ++entry) {
                                for (int k = 0; k < 6; ++k) {
                                    if (this.historyLog[k + entry * 6] == this.history[k]) {
                                        ++same;
                                    }
                                }

                                if (same == 6) {
                                    ++this.matches;
                                }

                                same = 0;
                            }
                        }

                        this.shiftHistory(this.rounds);
                        // repeating the same sequence reduces the reward
                        int divisor;
                        // Two matches halve the reward, three or four quarter it, and five make
                        // every base value below divide to 0.
                        switch (this.matches) {
                            case 2:
                                divisor = 2;
                                break;
                            case 3:
                            case 4:
                                divisor = 4;
                                break;
                            case 5:
                                divisor = 100000000;
                                break;
                            default:
                                divisor = 1;
                        }

                        // Slower endings divide again: up to 5 s by 1, up to 10 s by 2, longer by
                        // 4. Example: mode 3 with history 3,2,4,0, two matches and 7000 ms gives
                        // 160 / 2 / 2 = 40 points and lastResult 9.
                        int slowness = 1;
                        if (elapsed <= 5000L) {
                            slowness = 1;
                        } else if (elapsed > 5000L && elapsed <= 10000L) {
                            slowness = 2;
                        } else if (elapsed > 10000L) {
                            slowness = 4;
                        }

                        // Each pattern ends with a 0 in the following slot, so history must hold
                        // exactly that many steps to match; other sequences still earn the lower
                        // base and lastResult 15.
                        switch (this.mode) {
                            case 0:
                                lastResult = 0;
                                break;
                            case 1:
                                this.points += 30 / divisor / slowness;
                                lastResult = this.level;
                                this.scored = true;
                                break;
                            case 2:
                                if (this.history[0] == 2 && this.history[1] == 1 && this.history[2] == 0) {
                                    this.points += 60 / divisor / slowness;
                                    lastResult = 6;
                                } else if (this.history[0] == 4 && this.history[1] == 3 && this.history[2] == 0) {
                                    this.points += 70 / divisor / slowness;
                                    lastResult = 7;
                                } else if (this.history[0] == 5 && this.history[1] == 1 && this.history[2] == 0) {
                                    this.points += 75 / divisor / slowness;
                                    lastResult = 8;
                                } else {
                                    this.points += 50 / divisor / slowness;
                                    lastResult = 15;
                                }

                                this.scored = true;
                                break;
                            case 3:
                                if (this.history[0] == 3 && this.history[1] == 2 && this.history[2] == 4 && this.history[3] == 0) {
                                    this.points += 160 / divisor / slowness;
                                    lastResult = 9;
                                } else if (this.history[0] == 1 && this.history[1] == 5 && this.history[2] == 4 && this.history[3] == 0) {
                                    this.points += 180 / divisor / slowness;
                                    lastResult = 10;
                                } else {
                                    this.points += 100 / divisor / slowness;
                                    lastResult = 15;
                                }

                                this.scored = true;
                                break;
                            case 4:
                                if (this.history[0] == 2 && this.history[1] == 3 && this.history[2] == 1 && this.history[3] == 4 && this.history[4] == 0) {
                                    this.points += 340 / divisor / slowness;
                                    lastResult = 11;
                                } else if (this.history[0] == 4 && this.history[1] == 3 && this.history[2] == 4 && this.history[3] == 3 && this.history[4] == 0) {
                                    this.points += 380 / divisor / slowness;
                                    lastResult = 12;
                                } else if (this.history[0] == 2 && this.history[1] == 5 && this.history[2] == 2 && this.history[3] == 5 && this.history[4] == 0) {
                                    this.points += 450 / divisor / slowness;
                                    lastResult = 13;
                                } else {
                                    this.points += 300 / divisor / slowness;
                                    lastResult = 15;
                                }

                                this.scored = true;
                                break;
                            default:
                                if (this.history[0] == 4 && this.history[1] == 3 && this.history[2] == 2 && this.history[3] == 1 && this.history[4] == 5 && this.history[5] == 0) {
                                    this.points += 600 / divisor / slowness;
                                    lastResult = 14;
                                } else {
                                    this.points += 400 / divisor / slowness;
                                    lastResult = 15;
                                }

                                this.scored = true;
                        }
                    }

                    // Cleared after every ending, scored or not; rounds, points and historyLog
                    // carry over.
                    this.mode = 0;
                    this.level = 0;
                    this.phase = 0;
                    this.matches = 0;

                    for (int k = 0; k < 6; ++k) {
                        if (this.history != null) {
                            this.history[k] = 0;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * For rounds 1 to 5 copies history into slot round - 1 of historyLog; round 3 fills entries 12
     * to 17.
     */
    private void recordHistory(int round) {
        if (round <= 5) {
            for (int k = (round - 1) * 6; k < (round - 1) * 6 + 6; ++k) {
                this.historyLog[k] = this.history[k - 6 * (round - 1)];
            }
        }
    }

    /**
     * From round 6 on, moves entries 6..29 down to 0..23 and writes the current history into
     * 24..29, so the log holds the latest five sequences.
     */
    private void shiftHistory(int round) {
        if (round > 5) {
            for (int k = 0; k < 24; ++k) {
                this.historyLog[k] = this.historyLog[k + 6];
            }

            for (int k = 0; k < 6; ++k) {
                this.historyLog[k + 24] = this.history[k];
            }
        }
    }

    /**
     * Returns the heading 0 to 15 whose ray best lines up with (x, y). The signs pick one of four
     * groups of five rays: (1,-1) gives headings 0 to 4, (-1,-1) 4 to 8, (-1,1) 8 to 12, and (1,1)
     * 12 to 15 plus 0 through the % 32 wrap; inputs on an axis fall into a group holding that
     * axis.
     */
    public static final int pickDirection(int x, int y) {
        int signX = GfxUtil.sign(x);
        int signY = GfxUtil.sign(y);
        int quadrant = (3 * signY - signX > 0 ? 2 : 0) + (signX == signY ? 1 : 0);
        int best = -1;
        int bestIndex = -1;
        int fixedX = GfxUtil.toFixed(x);
        int fixedY = GfxUtil.toFixed(y);
        for (int n = 0; n < 10; n += 2) {
            int ray = (8 * quadrant + n) % 32;
            int rayX = NEIGHBOR_OFFSETS[ray];
            int rayY = NEIGHBOR_OFFSETS[ray + 1];
            int dot;
            // Each candidate scores the absolute fixed-point dot product with (x, y), and ties
            // keep the earlier ray; a zero input scores 0 everywhere, falls in group 1 and returns
            // heading 4.
            if ((dot = Math.abs(GfxUtil.fixedMul(fixedX, rayX) + GfxUtil.fixedMul(fixedY, rayY))) > best) {
                best = dot;
                bestIndex = ray;
            }
        }

        // Rays are stored as x,y pairs, so halving the offset gives the heading, used elsewhere as
        // DIRS[2 * heading].
        return bestIndex / 2;
    }
}
