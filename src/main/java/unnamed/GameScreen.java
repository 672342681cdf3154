/*
 * Runs one race or timed run on a tile map read from the /t.bin resource. The constructor builds
 * an Arena and resets counters, and each tick call advances a state machine held in state: setup,
 * a countdown of one-second steps, simulation, then results, before handing over to a
 * SeasonScreen. While the state is active, tick steers the rivals and the human unit, tests their
 * edges against waypoint gates and against post or bar obstacles with clipMask, keeps the camera
 * and an edge arrow on the player, and ranks the three units. render draws the play field and
 * writes HUD text into shared byte buffer 0 at offsets stored in that buffer; it also draws
 * countdown, pause and quit overlays. move and setKey turn input into steering, bias and direction
 * codes, or into pause and quit steps; Arena.frameCount below 15 selects the three-unit lap mode
 * with places, and 15 or more selects the single-unit countdown mode with points.
 */
package unnamed;

import fensaro.MXMovistar;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen
        implements Screen {

    /**
     * State values. GMF_ACTIVE and GMF_INTRO also serve as bit masks: starting (65) has only the
     * 0x40 bit, so it is drawn but not simulated, while setup (0) and results (4) have neither
     * bit.
     */
    private static final int GMF_PLAYING = 194;
    private static final int GMF_STARTING = 65;
    private static final int GMF_FINISHING = 195;
    private static final int GMF_ACTIVE = 192;
    private static final int GMF_INTRO = 64;
    private static final int GMF_TRANSITION = 197;
    private static final int GMF_INIT = 0;
    private static final int GMF_RESULTS = 4;
    /**
     * Position arguments for SeasonScreen.drawButtonPair during play; the pause overlay passes
     * BTN_X with 88 instead.
     */
    private static final int BTN_X = 87;
    private static final int BTN_Y = 86;


    /**
     * Steering step from the last horizontal drag. move stores the negated sign of dx, so it is
     * always -1, 0 or 1, and updatePlayer turns the heading by it whenever the unit's flags allow
     * turning.
     */
    private int dragX;
    private int state;
    /**
     * State to return to when an overlay closes. onFocus(true) skips saving while already in
     * transition, so the state from before the first pause is kept.
     */
    private int savedState;
    /**
     * Milliseconds shown by drawTime. In lap mode it is the time elapsed since Arena.timestamp. In
     * the other mode it is what remains of 120000 ms, and updatePlayer ends the run once it is 0
     * or less.
     */
    private int timeLeft;
    /**
     * Time until which the trick name and then the bonus stay on screen. reset sets it one
     * millisecond in the past so nothing shows, and updateBest sets it 3000 ms ahead after each
     * score.
     */
    private long deadline;
    /**
     * Points gained by the last scoring trick: updateBest stores the new points minus the previous
     * total kept in score.
     */
    private int bonus;
    private int score;
    private int lives;
    private boolean showBonus;
    private boolean waiting;
    private int targetLevel;
    private int retries;
    /**
     * Set to the frame time when a pause or quit overlay opens, and to now minus that value when
     * onFocus(false) closes it; tick adds any nonzero value to Arena.timestamp and then clears it.
     */
    private long pauseStart;
    /**
     * Count of completion tones paintHud has played. Four tones play before Arena.enabled is
     * cleared, and updateBest sets the count back to 0 on each new score.
     */
    private int bonusTick;
    /**
     * Set once both rivals have a step count above 2 in lap mode. warnTime then starts a 30 second
     * limit, after which paintHud forces the finish.
     */
    private boolean warned;
    private long warnTime;
    /**
     * Scratch segment for clipMask, holding start x, start y, end x and end y. Each test in
     * updateActors and updatePlayer overwrites it, so its values never carry from one test to the
     * next.
     */
    private int[] segment = new int[4];
    /**
     * Scratch edge list for clipMask, with room for four edges of six ints each: two points and
     * two side masks.
     */
    private int[] ray = new int[24];
    /**
     * Direction last chosen by snapDirection, on the 16-step compass.
     */
    private int facing;
    /**
     * Camera offset from the player's centre. centerCamera eases it by 2 or 4 per call and clamps
     * it to plus or minus maxCamX and maxCamY. init sets both limits to 0 because its percentage
     * factor is 0, and with that the clamp holds the offset at 0.
     */
    private int camX;
    private int camY;
    private int maxCamX;
    private int maxCamY;
    private Player player;
    /**
     * Countdown step: -1 before it starts, 0 to 3 while the one-second steps run, 4 once play is
     * under way, and 5 after results. Steps 0 to 3 show text in render; step 4 shows the arrow in
     * lap mode.
     */
    private int phase;
    private long phaseEnd;
    /**
     * Static flag that tick sets when the countdown reaches step 3. drawBoostBar later clears and
     * sets it again while it waits for the boost count to reach targetLevel.
     */
    public static boolean finished = false;
    /**
     * Overlay step: 0 none, 1 pause menu, 2 quit prompt, 3 after dispose or a confirmed quit. It
     * selects the overlay drawn by render and what the soft keys do in setKey.
     */
    private int subState;
    /**
     * Arrow sprite built from image 37, which keepInView places on the screen edge facing the next
     * target. Frame 0 is used on the right edge, 1 on the top, 2 on the left and 3 on the bottom.
     */
    private AnimSprite hud;

    /**
     * x position for the time text: drawTime uses xLeft in lap mode and yTop in the other mode.
     * Both are 47 less than worldWidth.
     */
    private final int xLeft = SpriteWorld.worldWidth - 47;
    private final int yTop = SpriteWorld.worldWidth - 47;
    /**
     * Offsets of text slots in buffer 0, each read once at construction from a short stored in
     * that same buffer, so the buffer must hold its data before a GameScreen is built. The seconds
     * and hundredths slots sit 4 and 9 bytes after the time slot; drawTime fills digits into them
     * and then draws the whole string from OFS_TIME.
     */
    private final int OFS_TIME = GfxUtil.readShort(MainCanvas.getBuffer(0), 4792);
    private final int OFS_SEC = GfxUtil.readShort(MainCanvas.getBuffer(0), 4792) + 4;
    private final int OFS_HUND = GfxUtil.readShort(MainCanvas.getBuffer(0), 4792) + 9;
    private final int OFS_SCORE = GfxUtil.readShort(MainCanvas.getBuffer(0), 4786);
    private final int OFS_PLACE = GfxUtil.readShort(MainCanvas.getBuffer(0), 4794);
    private final int OFS_LAP = GfxUtil.readShort(MainCanvas.getBuffer(0), 4798);
    private final int OFS_LAP_LABEL = GfxUtil.readShort(MainCanvas.getBuffer(0), 4796);
    /**
     * Arena built by init. Only its loadSprites method is called here; all other level data goes
     * through Arena's static fields.
     */
    private Arena world;

    public GameScreen() {
        init();
    }

    /**
     * Starts a new run. State 0 makes the first tick load the level, and phase -1 makes that same
     * tick arm the countdown timer.
     */
    private void init() {
        world = new Arena();
        state = 0;
        phase = -1;
        subState = 0;
        dragX = 0;
        timeLeft = Arena.frameCount < 15 ? 0 : 120000;
        maxCamX = SpriteWorld.worldWidth * 0 / 100 / 2;
        maxCamY = SpriteWorld.worldHeight * 0 / 100 / 2;
        reset();
    }

    /**
     * Builds the level in the order later steps need. Images load first, a new SpriteWorld exists
     * before loadLevel adds waypoints to it, and the background layer is added only after
     * loadLevel creates it. The argument picks the world, player and finish block alike. The human
     * starts centred on start cell 0, facing from the first waypoint towards the second. In lap
     * mode the two rivals start on cells 1 and 2 and take the human's heading.
     */
    private void startLevel(int i) {
        loadImages();
        Arena.aborted = false;
        hud = new AnimSprite(new Image[]{SeasonScreen.images[37]}, 6916);
        Arena.spriteList = new SpriteWorld(20 * 10);
        loadLevel(i, i, i);
        Arena.spriteList.add(Arena.bgLayer);
        Sprite human = Arena.units[0].sprite;

        Arena.units[0].sprite.setPosition(Arena.playerCells[0] - human.width
                / 2, Arena.playerCells[1] - human.height / 2);
        Arena.units[0].reset(true);
        Arena.units[0].advance();
        Arena.units[0].moveToIndex(Player.pickDirection(Arena.playerCells[8] - Arena.playerCells[6], Arena.playerCells[9] - Arena.playerCells[7]));
        Arena.units[0].sprite.currentFrame = Arena.units[0].getCurIndex();
        Arena.units[0].updateBounds(true);
        Arena.positionUnit(Arena.units[0]);
        Arena.spriteList.add(human);
        if (Arena.frameCount < 15) {
            for (int rival = 0; rival < 2; rival++) {
                AnimSprite sprite = Arena.units[1 + rival].sprite;
                sprite.setPosition(Arena.playerCells[2 * rival + 2] - sprite.width
                        / 2, Arena.playerCells[2 * rival + 3] - sprite.height / 2);
                Arena.units[1 + rival].reset(false);
                Arena.units[1 + rival].advance();
                Arena.units[1 + rival].moveToIndex(Arena.units[0].getTargetIndex());
                sprite.currentFrame = Arena.units[0].getTargetIndex();
                Arena.positionUnit(Arena.units[1 + rival]);
                Arena.spriteList.add(sprite);
            }

        }
        // The depth sort runs after every sprite is added, and player must be set before
        // centerCamera reads it.
        Arena.spriteList.sortByDepth();
        player = Arena.units[0];
        centerCamera(player);
    }

    /**
     * Reads three blocks of /t.bin for one level. The file starts with three counts (world, player
     * and finish blocks) and a table of one short offset per block, and bytes 7710 + index of
     * buffer 0 pick which block of each kind is used. Offsets count from the end of that table,
     * but the stream only moves forward, so p_offset becomes the distance from the world block and
     * f_offset (blockOffset - p_offset - world_offset) the distance from the player block.
     */
    private void loadLevel(int worldIndex, int playerIndex, int finishIndex) {
        try {
            Arena.spriteIndex = 0;
            InputStream inputstream = getClass().getResourceAsStream("/t.bin");
            DataInputStream datainputstream = new DataInputStream(inputstream);
            // When the resource is missing, the method returns before reading anything and leaves
            // Arena's level fields as they were.
            if (inputstream == null) {
                return;
            }
            byte worldCount = datainputstream.readByte();
            byte players = datainputstream.readByte();
            int blockCount = worldCount + players + datainputstream.readByte();
            short world_offset = -1;
            int p_offset = -1;
            int f_offset = -1;
            byte mapbuffer[] = MainCanvas.getBuffer(0);
            // offset table: world blocks, then player blocks, then finish blocks
            for (int block = 0; block < blockCount; block++) {
                short blockOffset = datainputstream.readShort();
                // The table lists world blocks, then player blocks, then finish blocks. With
                // counts 2, 2 and 2 and a selector byte of 1 for each kind, the loop keeps the
                // offsets of blocks 1, 3 and 5.
                if (block == mapbuffer[7710 + worldIndex]) {
                    world_offset = blockOffset;
                    continue;
                }
                if (block == worldCount + mapbuffer[7710 + playerIndex]) {
                    p_offset = blockOffset - world_offset;
                    continue;
                }
                if (block == worldCount + players + mapbuffer[7710 + finishIndex]) {
                    f_offset = (blockOffset - p_offset) - world_offset;
                    continue;
                }
            }

            // The stream is just past the offset table, so skipping world_offset reaches the world
            // block. That block holds a width byte, a height byte and then width*height cells of 5
            // bits each.
            datainputstream.skipBytes(world_offset);
            byte header[] = new byte[2];
            datainputstream.read(header);
            byte bgWidth = header[0];
            byte bgHeight = header[1];
            byte cells[] = new byte[bgWidth * bgHeight];
            GfxUtil.readPackedBytes(datainputstream, cells, bgWidth * bgHeight, 5);
            Image images[] = new Image[1];
            images[0] = SeasonScreen.images[23];
            // Each cell is a tile index into image 23, cut into 32-by-32 tiles.
            Arena.bgLayer = new TileLayer(bgWidth, bgHeight, images, 32, 32);
            for (int row = 0; row < bgHeight; row++) {
                for (int col = 0; col < bgWidth; col++)
                    Arena.bgLayer.setCell(col, row, cells[row * bgWidth + col]);

            }

            // Moves to the player block. The skip is p_offset minus the 2 header bytes and minus
            // the packed cells rounded up to whole bytes. For a 10-by-8 map, 80 cells take 400
            // bits, which is 50 bytes, so the skip is p_offset - 52.
            datainputstream.skipBytes((p_offset - 2) - (5 * (bgWidth * bgHeight) + 7) / 8);
            header = new byte[1];
            datainputstream.read(header);
            // The count byte gives points, each an x and a y of 12 bits. The first three points
            // are start cells for the human and the two rivals, and the rest are waypoints: a
            // count of 6 gives 12 ints and 3 waypoint sprites.
            int waypoints = 2 * header[0];
            Arena.playerCells = new int[waypoints];
            Arena.waypoints = new AnimSprite[(waypoints - 6) / 2];
            GfxUtil.readPackedInts(datainputstream, Arena.playerCells, waypoints, 12);
            // Stored coordinates are at twice the scale used in the world, so they are halved
            // here.
            for (int i = 0; i < waypoints; i += 2) {
                Arena.playerCells[i] = Arena.playerCells[i] / 2;
                Arena.playerCells[i + 1] = Arena.playerCells[i + 1] / 2;
            }

            for (int point = 6; point < waypoints; point += 2) {
                // prev is the previous waypoint, wrapping inside the waypoint section only. With
                // waypoints=12 and point=6, prev = mod(-2,6)+6 = 10.
                int prev = (GfxUtil.mod(point - 2 * 4, waypoints - 6) + 6) % waypoints;
                // next is the next waypoint. After the last waypoint it wraps back to 6, never to
                // the start cells: with waypoints=12 and point=10, (12)%12 = 0, so max gives 6.
                int next = Math.max(6, (point + 2) % waypoints);
                int prevDx = Arena.playerCells[prev] - Arena.playerCells[point];
                int prevDy = Arena.playerCells[prev + 1] - Arena.playerCells[point + 1];
                int nextDx = Arena.playerCells[next] - Arena.playerCells[point];
                int nextDy = Arena.playerCells[next + 1] - Arena.playerCells[point + 1];
                int prevDir = Player.pickDirection(prevDx, prevDy);
                int turn = GfxUtil.mod(Player.pickDirection(nextDx, nextDy) - prevDir, 16);
                // The waypoint faces halfway between the direction to the previous point and the
                // direction to the next, on the 16-step compass. From 2 to 6, turn = 4, so the
                // result is 4.
                int dir = (prevDir + turn / 2) % 16;
                // Each waypoint is a 128-by-128 sprite centred on its point, later compared
                // against a unit's viewport. Slot 128 + dir keeps its facing in the low four bits,
                // which updateActors reads back with slot & 0xf.
                AnimSprite waypoint = new AnimSprite(this, 128, 128);
                waypoint.posX = Arena.playerCells[point] - 64;
                waypoint.posY = Arena.playerCells[point + 1] - 64;
                Arena.placeSprite(waypoint, waypoint.posX, 0);
                waypoint.slot = 128 + dir;
                Arena.spriteList.add(waypoint);
                Arena.waypoints[(point - 6) / 2] = waypoint;
            }

            // Moves from the player block to the finish block. After the count byte, each 12-bit
            // int took 1.5 bytes, so 12 ints take 18 bytes and the skip is f_offset - 19.
            datainputstream.skipBytes((f_offset - 1) - (3 * waypoints) / 2);
            header = new byte[1];
            datainputstream.read(header);
            short finish_amount = (short) header[0];
            int finishEntries[] = new int[3 * finish_amount];
            byte finishTag[] = new byte[1];
            short coords[] = new short[2];
            // Each finish entry is an 8-bit tag and two 12-bit coordinates. It is stored as a
            // triple of tag minus 1, x and y, in the form Arena.loadSprites reads.
            for (int entry = 0; entry < finish_amount; entry++) {
                GfxUtil.readPackedBytes(datainputstream, finishTag, 1, 8);
                GfxUtil.readPackedShorts(datainputstream, coords, 2, 12);
                int base = entry * 3;
                finishEntries[base] = finishTag[0] - 1;
                finishEntries[base + 1] = coords[0];
                finishEntries[base + 2] = coords[1];
            }

            world.loadSprites(finishEntries, bgWidth, bgHeight, true, true);
            System.gc();
            inputstream.close();
            // The cell index is built last, after this loader has added every sprite, and it
            // covers the full world size.
            Arena.spriteList.buildCellIndex(SpriteWorld.worldWidth, SpriteWorld.worldHeight);
            return;
        } catch (IOException _ex) {
            return;
        }
    }

    // Tests both ends of the segment p against the edge list c (6 ints per edge:
    // two points, then the mask for each side); bit 0x80 chains to the next edge.
    public static final int clipMask(int p[], int c[]) {

        int m = 0;

        int x1 = p[0];
        int y1 = p[1];
        int x2 = p[2];
        int y2 = p[3];

        for (int off = 0; ; off += 2 * 3) {

            int ax = c[off + 0];
            int ay = c[off + 1];
            int bx = c[off + 2];
            int by = c[off + 3];
            int m0new = c[off + 4];
            int m1new = c[off + 5];
            int dx = ax - bx;
            int dy = ay - by;
            // The cross product of edge a-b with point-b picks a side: a value of 0 or more takes
            // the edge's second mask, and a negative value takes its first. Both ends are ORed in,
            // so a segment with ends on both sides gets both masks.
            m = m | (dx * (y1 - by) - (x1 - bx) * dy >= 0 ? m1new : m0new);
            m = m | (dx * (y2 - by) - (x2 - bx) * dy >= 0 ? m1new : m0new);
            // The scan moves on to the next edge only while a picked mask holds 0x80. The edge
            // list must therefore end with an edge whose masks both lack 0x80, and the flag is
            // cleared before each further edge so it never reaches the result.
            if ((m & 0x80) == 0)
                return m;
            m = m & 0xffffff7f;
        }

    }

    /**
     * Advances one frame and always returns true, with the 20 ms sleep pacing the frames. The
     * state branch runs first, then the countdown step, then updateBest.
     */
    public final boolean tick() {

        try {
            Thread.sleep(20L);
        } catch (InterruptedException interruptedexception) {
        }

        // Every state from 192 to 197 has both 0xC0 bits set, so playing, finishing and transition
        // all run the simulation branch.
        if ((state & GMF_ACTIVE) == GMF_ACTIVE) {
            Arena.resolveCollisions();
            if (pauseStart != 0L) {
                Arena.timestamp += pauseStart;
                pauseStart = 0L;
            }
            // Lap mode counts up from Arena.timestamp, and the other mode counts down from 120000
            // ms: 45000 ms after the start, timeLeft is 75000.
            if (Arena.frameCount < 15)
                timeLeft = (int) (MainCanvas.lastFrameTime - Arena.timestamp);
            else
                timeLeft = (int) (120000L - (MainCanvas.lastFrameTime - Arena.timestamp));
            for (int i = 0; i <= 2; i++)
                Arena.positionUnit(Arena.units[i]);
            Arena.spriteList.sortByDepth();
            updateActors();
            // In lap mode places are recomputed each frame from ticks. Each of the pairs (0,1),
            // (0,2) and (1,2) adds 1 to the bonus of the unit with fewer ticks, and a tie goes
            // against the first unit of the pair. Ticks of 30, 20 and 10 give bonus 0, 1 and 2,
            // shown as places 1, 2 and 3.
            if (Arena.frameCount < 15 && !Arena.units[0].timed) {
                Player aplayer[] = Arena.units;
                for (int l = 0; l < 3; l++)
                    aplayer[l].applyDistancePenalty();
                aplayer[0].bonus = 0;
                aplayer[1].bonus = 0;
                aplayer[2].bonus = 0;
                for (int pair = 0; pair < 3; pair++) {
                    Player player1 = aplayer[pair / 2];
                    Player player2 = aplayer[pair + 1 - pair / 2];
                    if (player1.ticks > player2.ticks)
                        player2.bonus++;
                    else
                        player1.bonus++;
                }

            }
        } else if (state == GMF_INIT) {
            // Loads the level and overwrites six bytes of the score text slot (the offset that
            // OFS_SCORE also reads) with 0x20. Lap mode then clears bonus points, while the other
            // mode gives the rivals fixed points of 1000 and 800. The state then waits in
            // starting.
            startLevel(Arena.frameCount);
            byte mapbuffer[] = MainCanvas.getBuffer(0);
            for (int i = 0; i < 6; i++) {
                mapbuffer[GfxUtil.readShort(mapbuffer, 4786) + i] = 0x20;
            }
            if (Arena.frameCount < 15) {
                Arena.units[0].bonusPoints = 0;
                Arena.units[1].bonusPoints = 0;
                Arena.units[2].bonusPoints = 0;
            } else {
                Arena.units[1].points = 1000;
                Arena.units[2].points = 800;
            }
            state = GMF_STARTING;
        } else if (state == GMF_STARTING) {
            // Play starts once the countdown reaches step 3. The clock's start is taken from this
            // frame, so time spent counting down is not counted.
            if (phase >= 3) {
                state = GMF_PLAYING;
                Arena.timestamp = MainCanvas.lastFrameTime;
                pauseStart = 0L;
            }
        } else if (state == GMF_RESULTS) {
            // Phase 5 lies outside the countdown switch, so no countdown text or arrow is drawn
            // any more. Lap mode first pays 100, 50 or 25 bonus points to the units in places 1, 2
            // and 3 at the end.
            phase = 5;
            if (Arena.frameCount < 15) {
                for (int i = 0; i < 3; i++) {
                    switch (Arena.units[i].bonus) {
                        case 0:
                            Arena.units[i].bonusPoints += 100;
                            break;

                        case 1:
                            Arena.units[i].bonusPoints += 50;
                            break;

                        case 2:
                            Arena.units[i].bonusPoints += 25;
                            break;
                    }
                }

            }
            Arena.units[0].bonus = 0;
            Arena.units[1].bonus = 0;
            Arena.units[2].bonus = 0;
            // Final places are set by comparing the cyclic pairs (0,1), (1,2) and (2,0). Each
            // comparison adds 1 to the bonus of the lower unit, and a tie counts as a loss for the
            // higher index. With the human on 900 and the rivals on 1000 and 800, bonus is 1, 0
            // and 2, so sortedUnits holds rival 1, then the human, then rival 2.
            if (Arena.frameCount < 15) {
                for (int i = 0; i <= 2; i++) {
                    int nextIndex = (i + 1) % 3;
                    Player unit = Arena.units[i];
                    Player next = Arena.units[nextIndex];
                    if (unit.bonusPoints > next.bonusPoints || unit.bonusPoints == next.bonusPoints && i < nextIndex)
                        next.bonus++;
                    else
                        unit.bonus++;
                }
            } else {
                for (int i = 0; i <= 2; i++) {
                    int nextIndex = (i + 1) % 3;
                    Player unit = Arena.units[i];
                    Player next = Arena.units[nextIndex];
                    if (unit.points > next.points || unit.points == next.points && i < nextIndex)
                        next.bonus++;
                    else
                        unit.bonus++;
                }

            }
            // sortedUnits is indexed by final place, with 0 for first.
            for (int i = 0; i < 3; i++)
                Arena.sortedUnits[Arena.units[i].bonus] = Arena.units[i];
            // The level is freed before the next screen is set, releasing the sprite list, the
            // effect queue and the background image.
            unloadLevel();
            MXMovistar.game.nextScreen = new SeasonScreen(false);
        }
        // Countdown timer: each step lasts 1000 ms of frame time, and reaching step 3 sets
        // finished. Once phase is 4 or more, this switch no longer changes it.
        switch (phase) {
            case -1:
                phaseEnd = MainCanvas.lastFrameTime + 1000L;
                phase = 0;
                break;
            case 0:
            case 1:
            case 2:
            case 3:
                if (phaseEnd < MainCanvas.lastFrameTime) {
                    phase++;
                    phaseEnd = MainCanvas.lastFrameTime + 1000L;
                    if (phase >= 3) {
                        finished = true;
                    }
                }
                break;
        }
        // This runs every tick, including the countdown and pauses, so the boost count is written
        // back to the upgrade table on every frame.
        updateBest();
        return true;
    }

    /**
     * Draws in layers. The play field and HUD come first whenever the 0x40 bit is set, the results
     * backdrop in state 4 next, countdown text on top of those, and the pause or quit dialog last.
     */
    public final void render(Graphics graphics) {

        if ((state & GMF_INTRO) != 0) {
            graphics.setColor(0);
            // A 24-pixel strip at the top holds the HUD text. The map is clipped to the area below
            // it, and the clip is restored to the full screen before any text is drawn.
            graphics.fillRect(0, 0, SpriteWorld.worldWidth, 24);
            graphics.setColor(0x105fe);
            graphics.drawLine(0, 11, SpriteWorld.worldWidth, 11);
            graphics.drawLine(0, 23, SpriteWorld.worldWidth, 23);

            graphics.setColor(0x791e1a);
            graphics.fillRect(0, 24, SpriteWorld.worldWidth, SpriteWorld.worldHeight);
            GfxUtil.setClipRect(graphics, 0, 24, SpriteWorld.worldWidth, SpriteWorld.worldHeight);
            Arena.spriteList.render(graphics);
            GfxUtil.setClipRect(graphics, 0, 0, SpriteWorld.worldWidth, SpriteWorld.worldHeight);
            if (Arena.frameCount < 15)
                drawAim(graphics);
            // The play buttons are left out while an overlay draws its own buttons.
            if (state != GMF_TRANSITION) {
                SeasonScreen.drawButtonPair(graphics, BTN_X, BTN_Y, false, 2);
            }

            GfxUtil.setCurrentFont(1);
            graphics.setColor(0xff00);
            paintHud(graphics);
        }

        if (state == GMF_RESULTS) {
            GfxUtil.setCurrentFont(0);
            SeasonScreen.drawBackground(graphics);
            SeasonScreen.drawTitle(graphics, 84, true);
        }

        switch (phase) {
            case 0:
            case 1:
            case 2:
            case 3:
                // Countdown text is hidden while the pause menu or quit prompt is up. Steps 0 and
                // 1 both show text entry 92 of the table at 4642, step 2 shows entry 93 and step 3
                // entry 94, each centred on the screen.
                if (subState != 2 && subState != 1) {
                    byte mapbuffer[] = MainCanvas.getBuffer(0);
                    GfxUtil.setCurrentFont(0);
                    int i = GfxUtil.readShort(mapbuffer, 4642 + 2 * (92 + Math.max(1, phase) - 1));
                    GfxUtil.drawString(graphics, mapbuffer, i, (SpriteWorld.worldWidth - GfxUtil.stringWidth(mapbuffer, i)) >> 1, (SpriteWorld.worldHeight - GfxUtil.fontHeight(0)) >> 1, 0, 0);
                }
                break;
            // After the countdown the edge arrow shows only in lap mode, where keepInView places
            // it each frame.
            case 4:
                if (Arena.frameCount < 15)
                    hud.draw(graphics);
                break;
        }

        if (state == GMF_TRANSITION) {
            switch (subState) {
                case 1:
                    SeasonScreen.drawTitle(graphics, 86, false);
                    SeasonScreen.drawButtonPair(graphics, BTN_X, 88, true, 2);
                    break;
                case 2:
                    SeasonScreen.drawTitle(graphics, 87, false);
                    SeasonScreen.drawButtonPair(graphics, 61, 62, true, 2);
                    break;
            }
        }
    }

    /**
     * Moves the rivals and then the human. It then checks each active unit for passing its next
     * waypoint and applies the unit's motion with scroll. Lap mode handles all three units; the
     * other mode handles only the human. The camera follows after the moves, and distance
     * penalties are applied last unless the human is timed.
     */
    private void updateActors() {
        if (Arena.frameCount < 15)
            updateRivals();
        updatePlayer();
        int actor_amount = Arena.frameCount < 15 ? 3 : 1;
        for (int i = 0; i < actor_amount; i++) {

            Player actor = Arena.units[i];
            int actor_dx = actor.dx;
            int actor_dy = actor.dy;
            // The segment tested against the gate is the unit's edge from (x1,y1) to (x2,y2),
            // shifted by this frame's motion.
            segment[0] = actor.x1 + actor_dx;
            segment[1] = actor.y1 + actor_dy;
            segment[2] = actor.x2 + actor_dx;
            segment[3] = actor.y2 + actor_dy;
            Sprite actor_viewport = actor.viewport;

            // A waypoint already counted is skipped until the unit's viewport changes to another
            // sprite, so each visit to a gate counts at most once.
            if (actor.lastViewport != actor_viewport)
            {
                int val_slot = actor_viewport.slot & 0xf;
                byte dx = Player.DIRS[val_slot * 2];
                byte dy = Player.DIRS[val_slot * 2 + 1];
                // The first waypoint uses a fixed gate vector, 17 across and 60 along, instead of
                // its compass vector. Both signs follow the sign of the compass dy.
                if (actor_viewport == Arena.waypoints[0])
                {
                    dx = dy > 0 ? (byte)-17 : (byte)17;
                    dy = dy > 0 ? (byte)60 : (byte)-60;
                }
                // Bit 1 marks the side of the gate line chosen by the masks in ray[4] and ray[5].
                // Gates whose facing is in slots 4 to 11 build the line from the far end and swap
                // the two masks.
                boolean reversed = 4 <= val_slot && val_slot < 12;

                int entW = actor_viewport.width;
                int entH = actor_viewport.height;
                final int x = actor_viewport.posX;
                final int y = actor_viewport.posY;
                if (reversed)
                {
                    ray[0] = x + entW / 2 + dx;
                    ray[1] = y + entH / 2 + dy;
                    ray[2] = x + entW / 2;
                    ray[3] = y + entH / 2;
                    ray[4] = 1;
                    ray[5] = 0;
                }
                else
                {
                    ray[0] = x + entW / 2;
                    ray[1] = y + entH / 2;
                    ray[2] = ray[0] + dx;
                    ray[3] = ray[1] + dy;
                    ray[4] = 0;
                    ray[5] = 1;
                }

                // Bit 1 is set when either end of the shifted edge lies on the marked side.
                boolean crossed = (clipMask(segment, ray) & 1) == 1;
                if (crossed) {
                    int actor_state = actor.state;
                    // Only the waypoint the unit is aiming at counts. state indexes playerCells
                    // from 6 upward, so state 10 means waypoint (10-6)/2 = 2.
                    if (Arena.waypoints[(actor_state - 6) / 2] == actor_viewport) {

                        if (!Arena.units[0].timed)
                            actor.advance();

                        if (i == 0) {
                            // For the human, a nonzero delay after the crossing ends the race
                            // through the finishing state.
                            if (actor.delay != 0)
                                state = GMF_FINISHING;
                        } else {
                            // random sideways offset of -4..4 along the waypoint direction
                            int dir = (actor.viewport.slot & 0xf);
                            int side = GfxUtil.random.nextInt(9) - 4;

                            int dx2 = Player.NEIGHBOR_OFFSETS[dir * 2];
                            int dy2 = Player.NEIGHBOR_OFFSETS[dir * 2 + 1];

                            side = GfxUtil.toFixed(side);
                            dx2 = GfxUtil.fixedMul(dx2, side);
                            dy2 = GfxUtil.fixedMul(dy2, side);


                            dx2 = GfxUtil.toInt(dx2);
                            dy2 = GfxUtil.toInt(dy2);

                            // The rival's side offset is stored in sideX and sideY, and
                            // updateRivals adds them to the target waypoint.
                            actor.sideX = dx2;
                            actor.sideY = dy2;
                        }
                        actor.lastViewport = actor_viewport;
                    }
                }
            }
            // Motion is applied after the gate test, which already used the position plus dx and
            // dy.
            actor.scroll(actor.dx, actor.dy);
        }
        centerCamera(player);

        for (int i = 0; i < actor_amount; i++) {
            if (!Arena.units[0].timed) {
                Arena.units[i].applyDistancePenalty();
            }
        }

    }

    /**
     * Steers each rival by at most one compass step per frame towards its target point plus its
     * side offset. It then moves the rival's bounds and checks them against the posts (slot 1)
     * queued in Arena.effectQueue. A post touched on only its left or only its right side either
     * holds the rival through contact or turns it a step, depending on the heading.
     */
    private void updateRivals() {

        for(int i = 0; i < 2; i++)
        {
            Player rival = Arena.units[i+1];

            int mid_x = rival.getCenterX();
            int mid_y = rival.getCenterY();
            int target = rival.state;
            int x_anchor = Arena.playerCells[target] + rival.sideX;
            int y_anchor = Arena.playerCells[target + 1] + rival.sideY;
            int targetX = rival.getTargetIndex();
            int dy = y_anchor - mid_y;
            int dx = x_anchor - mid_x;

            int total = 0;
            if (dx != 0 || dy != 0)
                total = GfxUtil.sign(GfxUtil.wrapDelta(targetX, Player.pickDirection(dx, dy), 16));

            if ((rival.flags & 3) == 0 && !Arena.units[0].timed)
            {
                rival.stepBy(total);
                rival.sprite.currentFrame = rival.getCurIndex();
            }
            rival.updateBounds(false);
            targetX = rival.getTargetIndex();
            rival.computeOffsets(targetX);
            rival.scanTiles();
            int deltaX = rival.dx;
            int deltaY = rival.dy;
            // Predicted box for this frame: the current bounds shifted by the motion.
            int contact_left = rival.minX + deltaX;
            int contact_top = rival.minY + deltaY;
            int contact_right = rival.maxX + deltaX;
            int contact_bot = rival.maxY + deltaY;
            int edge_y1 = rival.y1 + deltaY;
            boolean anchored = rival.flags != 0;
            int hit_sides = 0;
            rival.contact = 0;
            for(int index_sprite = 0;
                    index_sprite < Arena.spriteIndex;
                    index_sprite++) {
                Sprite sprite = Arena.effectQueue[index_sprite];
                switch (sprite.slot) {
                    default:
                        break;

                    case 1:
                        if (!anchored) {
                            // A post's hit box is 28 px wide and runs from 7 to 28 px below the
                            // sprite origin.
                            int pilon_left = sprite.posX + 0;
                            int pilon_top = sprite.posY + 7;
                            int pilon_right = sprite.posX + 28;
                            int pilon_bot = sprite.posY + 28;
                            int hit_x_left = Math.max(pilon_left, contact_left);
                            int hit_y_top = Math.max(pilon_top, contact_top);
                            int hit_x_right = Math.min(pilon_right, contact_right);
                            int hit_y_bot = Math.min(pilon_bot, contact_bot);
                            int hit_w = hit_x_right - hit_x_left;
                            int hit_h = hit_y_bot - hit_y_top;
                            if (hit_w < 0 || hit_h < 0)
                                break;
                            // Bit 1 marks the box reaching past the post's left edge and bit 2
                            // past its right edge. The bits collect over all posts in this frame.
                            hit_sides = hit_sides | (hit_x_left == pilon_left ? 1 : 0) | (hit_x_right == pilon_right ? 2 : 0);
                            // On the left side, headings 15, 0 and 1 hold the rival against the
                            // post with contact 4, while headings 13, 14, 2 and 3 turn it one step
                            // instead.
                            if ((hit_sides & 3) == 1 && edge_y1 - hit_y_top <= hit_h) {
                                if ((targetX + 1) % 16 <= 2) {
                                    anchored = true;
                                    rival.contact = 4;
                                    rival.anchorView = sprite;
                                } else if ((targetX + 3) % 16 <= 6) {
                                    rival.stepBy(targetX - 3 < 0 ? -1 : 1);
                                }
                            }
                            // On the right side, headings 7, 8 and 9 hold the rival with contact
                            // 2, while headings 5, 6, 10 and 11 turn it one step.
                            if ((hit_sides & 3) == 2 && edge_y1 - hit_y_top <= hit_h) {
                                if ((targetX + 9) % 16 <= 2) {
                                    anchored = true;
                                    rival.contact = 2;
                                    rival.anchorView = sprite;
                                    break;
                                }
                                if ((targetX + 11) % 16 <= 6) {
                                    rival.stepBy(targetX - 11 < 0 ? 1 : -1);
                                }
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Updates the human for one frame. It places the edge arrow, applies the steering step and
     * checks for the timed finish. It then tests the predicted box and edge against the map
     * limits, against posts (slot 1) and against bars (slots 2 to 4). A hit either holds the unit
     * on a post or sets a push direction, and a push against the heading stops the move and turns
     * the unit. The result is left in player.dx and player.dy for updateActors to apply.
     */
    private void updatePlayer() {

        Player player = Arena.units[0];
        AnimSprite human = player.sprite;
        int midX = human.getCenterX();
        int midY = human.getCenterY();
        int target = player.state;
        keepInView(midX, midY, Arena.playerCells[target], Arena.playerCells[target + 1]);
        player.updateBounds(true);
        if ((player.flags & 3) == 0) {
            player.stepBy(dragX);
            human.currentFrame = player.getCurIndex();
        }
        int heading = player.getTargetIndex();
        player.computeOffsets(heading);
        // In the countdown mode, running out of time moves to finishing, and the checks just below
        // go on to results in this same call.
        if (Arena.frameCount >= 15 && timeLeft <= 0)
            state = GMF_FINISHING;
        player.scanTiles();
        // Finishing always becomes results here. With positive velocity the bias is also lowered
        // by 5, the same step move applies for a positive dy.
        if (player.velocity > 0) {
            if (state == GMF_FINISHING) {
                state = GMF_RESULTS;
                Arena.aborted = false;
                player.bias -= 5;
            }
        } else if (state == GMF_FINISHING) {
            state = GMF_RESULTS;
            Arena.aborted = false;
        }
        int deltaX = player.dx;
        int deltaY = player.dy;
        int val_left = player.minX + deltaX;
        int val_top = player.minY + deltaY;
        int val_right = player.maxX + deltaX;
        int val_bot = player.maxY + deltaY;
        int val_x1 = player.x1 + deltaX;
        int val_y1 = player.y1 + deltaY;
        int val_x2 = player.x2 + deltaX;
        int val_y2 = player.y2 + deltaY;
        player.clearInput();
        boolean anchored = player.flags != 0;
        if (!anchored)
            player.collectHits();
        boolean pushed = false;
        int pushDir = -1;
        // The limits are the map size plus a 64-pixel margin on each side. The last limit exceeded
        // decides pushDir, checked in the order left 4, right 12, top 0, bottom 8.
        int maxRight = Arena.bgLayer.width + 2 * 32;
        int maxBottom = Arena.bgLayer.height + 2 * 32;
        // leaving the map pushes the player back towards it
        if (val_left < -2 * 32) {
            pushed = true;
            pushDir = 8 / 2;
        }
        if (maxRight < val_right) {
            pushed = true;
            pushDir = 3 * (8 / 2);
        }
        if (val_top < -2 * 32) {
            pushed = true;
            pushDir = 0;
        }
        if (maxBottom < val_bot) {
            pushed = true;
            pushDir = 16 / 2;
        }
        player.contact = 0;
        boolean wasAlive = player.alive;
        for(int index_sprite = 0;
                    index_sprite < Arena.spriteIndex;
                    index_sprite++) {
            Sprite obstacle = Arena.effectQueue[index_sprite];
            switch (obstacle.slot) {
                default:
                    break;

                case 1:
                    // Posts are skipped once any push is set or the unit is held.
                    if (!pushed && pushDir == -1 && !anchored) {
                        int pilon_left = obstacle.posX + 0;
                        int pilon_top = obstacle.posY + 7;
                        int pilon_right = obstacle.posX + 28;
                        int pilon_bot = obstacle.posY + 28;
                        int hit_x_left = Math.max(pilon_left, val_left);
                        int hit_y_top = Math.max(pilon_top, val_top);
                        int hit_x_right = Math.min(pilon_right, val_right);
                        int hit_y_bot = Math.min(pilon_bot, val_bot);
                        int hit_w = hit_x_right - hit_x_left;
                        int hit_h = hit_y_bot - hit_y_top;
                        if (hit_w < 0 || hit_h < 0)
                            break;
                        // Both ends of the unit's edge are tested from old to new position against
                        // the four post sides. Each side passes points on its inner side to the
                        // next test: a point left of the post gives 4, right of it 8, above it 1,
                        // below it 2, and inside the box 16. An old end left of the post and a new
                        // end inside, both between top and bottom, give 4 | 16 = 20.
                        segment[0] = player.x1;
                        segment[1] = player.y1;
                        segment[2] = val_x1;
                        segment[3] = val_y1;
                        ray[0] = pilon_left;
                        ray[1] = pilon_top;
                        ray[2] = pilon_left;
                        ray[3] = pilon_bot;
                        ray[4] = 4;
                        ray[5] = 128;
                        ray[6] = pilon_right;
                        ray[7] = pilon_top;
                        ray[8] = pilon_right;
                        ray[9] = pilon_bot;
                        ray[10] = 128;
                        ray[11] = 8;
                        ray[12] = pilon_right;
                        ray[13] = pilon_top;
                        ray[14] = pilon_left;
                        ray[15] = pilon_top;
                        ray[16] = 1;
                        ray[17] = 128;
                        ray[18] = pilon_right;
                        ray[19] = pilon_bot;
                        ray[20] = pilon_left;
                        ray[21] = pilon_bot;
                        ray[22] = 16;
                        ray[23] = 2;
                        int hit_corners = clipMask(segment, ray);
                        segment[0] = player.x2;
                        segment[1] = player.y2;
                        segment[2] = val_x2;
                        segment[3] = val_y2;
                        hit_corners = hit_corners | clipMask(segment, ray);
                        // Mask 1, from an end above the post, pushes with direction 8. Mask 2,
                        // from an end below it, pushes with direction 0.
                        if ((hit_corners & 1) != 0) {
                            pushed = true;
                            pushDir = 16 / 2;
                            break;
                        }
                        if ((hit_corners & 2) != 0) {
                            pushed = true;
                            pushDir = 0;
                            break;
                        }
                        // Masks 4 and 16 mean the left side of the post was crossed and use the
                        // same anchor or turn rule as updateRivals. Masks 8 and 16 mean the
                        // right side was crossed.
                        if ((hit_corners & 0x14) != 0) {
                            if ((heading + 1) % 16 <= 2) {
                                anchored = true;
                                player.contact = 4;
                                player.anchorView = obstacle;
                            } else if ((heading + 3) % 16 <= 6)
                                player.stepBy(heading - 3 < 0 ? -1 : 1);
                        }
                        if ((hit_corners & 0x18) != 0) {
                            if ((heading + 9) % 16 <= 2) {
                                anchored = true;
                                player.contact = 2;
                                player.anchorView = obstacle;
                                break;
                            }
                            if ((heading + 11) % 16 <= 6)
                                player.stepBy(heading - 11 < 0 ? 1 : -1);
                        }
                    }
                    break;

                case 2:
                case 3:
                case 4: {
                    int slant = 6;
                    int pos_x = obstacle.posX;
                    int pos_y = obstacle.posY;
                    int pos_dx = obstacle.posX;
                    int pos_dy = obstacle.posY;
                    // Push direction given by this bar when no earlier push was set: 0 for slot 2,
                    // 2 for slot 3 and 14 for slot 4.
                    int sign;
                    // Slots 2 to 4 are slanted bars 35 or 43 px long. Slot 3 slopes the other way,
                    // so slant and the overlap height change sign.
                    if (obstacle.slot == 2) {
                        pos_x += 0;
                        pos_y += 8;
                        pos_dx += 35;
                        pos_dy += 8;
                        sign = 0;
                    } else if (obstacle.slot == 3) {
                        pos_x += 0;
                        pos_y += 28;
                        pos_dx += 43;
                        pos_dy += 7;
                        slant = -6;
                        sign = 2;
                    } else {
                        pos_x += 0;
                        pos_y += 7;
                        pos_dx += 43;
                        pos_dy += 28;
                        sign = 14;
                    }
                    int hit_x_left = Math.max(pos_x, val_left);
                    int hit_y_top = Math.max(pos_y - slant, val_top);
                    int hit_x_right = Math.min(pos_dx, val_right);
                    int hit_y_bot = Math.min(pos_dy + slant, val_bot);
                    int hit_w = hit_x_right - hit_x_left;
                    int dist_from_center = hit_y_bot - hit_y_top;
                    if (obstacle.slot == 3)
                        dist_from_center = -dist_from_center;
                    if (hit_w < 0 || dist_from_center < 0)
                        break;

                    int out_dist = 0;
                    segment[0] = val_x1;
                    segment[1] = val_y1;
                    segment[2] = player.getCenterX() + deltaX;
                    segment[3] = player.getCenterY() + deltaY;
                    // Three lines parallel to the bar, 2 px apart, split the space into bands. For
                    // slot 2, whose line is level at y + 8, a point at or above y + 6 gives 1, one
                    // in (y + 6, y + 8] gives 2, one in (y + 8, y + 10] gives 4, and one below
                    // that gives 8.
                    ray[0] = pos_x;
                    ray[1] = pos_y - 2;
                    ray[2] = pos_dx;
                    ray[3] = pos_dy - 2;
                    ray[4] = 128;
                    ray[5] = 1;
                    ray[6] = ray[0];
                    ray[7] = ray[1] + 2;
                    ray[8] = ray[2];
                    ray[9] = ray[3] + 2;
                    ray[10] = 128;
                    ray[11] = 2;
                    ray[12] = ray[6];
                    ray[13] = ray[7] + 2;
                    ray[14] = ray[8];
                    ray[15] = ray[9] + 2;
                    ray[16] = 8;
                    ray[17] = 4;
                    int hit_mask = clipMask(segment, ray);
                    boolean hadPush = pushDir != -1;
                    if (!pushed && !anchored) {
                        // An end in the two middle bands (mask 6) means the move reaches into the
                        // bar. Otherwise the front point alone is tested after and before the
                        // move, and a different band code means it crossed the bar within one
                        // frame.
                        if ((hit_mask & 6) != 0) {
                            pushed = true;
                            if (pushDir == -1)
                                pushDir = sign;
                        } else {
                            segment[2] = segment[0];
                            segment[3] = segment[1];
                            int dir_obs = clipMask(segment, ray);
                            segment[0] -= deltaX;
                            segment[1] -= deltaY;
                            segment[2] = segment[0];
                            segment[3] = segment[1];
                            if (clipMask(segment, ray) != dir_obs) {
                                pushed = true;
                                if (pushDir == -1)
                                    pushDir = sign;
                            }
                        }
                    }
                    // When the unmoved centre is on the upper side (mask 1 or 2), the player's
                    // depth drops to one below the bar's unless it is already lower. A push set by
                    // this bar is then reversed, so 0 becomes 8.
                    segment[0] = player.getCenterX();
                    segment[1] = player.getCenterY();
                    segment[2] = segment[0];
                    segment[3] = segment[1];
                    if ((clipMask(segment, ray) & 3) != 0) {
                        if (obstacle.depth < human.depth)
                            human.depth = obstacle.depth - 1;
                        if (!hadPush && pushDir != -1)
                            pushDir = (pushDir + 8) % 16;
                    }
                    break;
                }
            }
        }

        // A push turns the unit only while alive is clear and the unit is not held. If the heading
        // lies 1 to 7 steps past pushDir, the move is cancelled, hitMask gets bit 4 and
        // snapDirection turns the unit. For heading 6 against pushDir 4 the turn is 2, so the unit
        // stops and faces 4.
        if (pushed && !wasAlive && !anchored) {
            int finalHeading = player.getTargetIndex();
            int turn = GfxUtil.mod(finalHeading - pushDir, 16);
            if (0 < turn && turn < 16 / 2) {
                deltaX = 0;
                deltaY = 0;
                player.hitMask |= 4;
                int snapped = snapDirection(finalHeading, pushDir);
                Arena.units[0].moveToIndex(snapped);
            }
        }
        // alive is set while the unit is held on a post and cleared on the first later frame with
        // neither a hold nor a push. While it is set, pushes do not turn the unit.
        if (anchored)
            player.alive = true;
        else if (wasAlive && !pushed)
            player.alive = false;
        // These are written last, so a cancelled move leaves the unit in place.
        player.dx = deltaX;
        player.dy = deltaY;
    }

    // Places the target arrow on the screen edge in the direction of (toX, toY).
    private void keepInView(int fromX, int fromY, int toX, int toY) {
        int size = hud.width;
        // Both points are in world coordinates, with the camera offset added to the start. The
        // arrow is placed in screen coordinates by subtracting SpriteWorld.viewX and viewY.
        fromX += camX;
        fromY += camY;
        int viewX = SpriteWorld.viewX;
        int viewY = SpriteWorld.viewY;
        // A vertical or horizontal line puts the arrow straight on the top, bottom, right or left
        // edge, at the player's screen x or y.
        if (toX == fromX)
            if (toY < fromY) {
                hud.setPosition(fromX - viewX, 0);
                hud.currentFrame = 1;
            } else {
                hud.setPosition(fromX - viewX, SpriteWorld.worldHeight - size);
                hud.currentFrame = 3;
            }
        else if (toY == fromY)
            if (toX > fromX) {
                hud.setPosition(SpriteWorld.worldWidth - size, fromY - viewY);
                hud.currentFrame = 0;
            } else {
                hud.setPosition(0, fromY - viewY);
                hud.currentFrame = 2;
            }
        else {
            // crossY is where the line from player to target meets world x = 0. The arrow goes on
            // the left or right screen edge when the line crosses that edge within the screen
            // height. Otherwise it goes on the top or bottom edge, with the bottom position
            // clamped to the screen width.
            int crossY = fromY - (toY - fromY) * fromX / (toX - fromX);
            if (fromX > toX) {
                int leftY = (toY - fromY) * viewX / (toX - fromX) + crossY - viewY;
                if (leftY < SpriteWorld.worldHeight - size / 2 && leftY >= 0) {
                    hud.setPosition(0, leftY);
                    hud.currentFrame = 2;
                } else if (fromY > toY) {
                    int edgeX = ((crossY - viewY) * (fromX - toX)) / (toY - fromY) - viewX;
                    hud.setPosition(edgeX, 0);
                    hud.currentFrame = 1;
                } else {
                    int edgeX = Math.max(0, Math.min(((crossY - SpriteWorld.worldHeight - size - viewY) * (fromX - toX)) / (toY - fromY) - viewX, SpriteWorld.worldWidth - size));
                    hud.setPosition(edgeX, SpriteWorld.worldHeight - size);
                    hud.currentFrame = 3;
                }
            } else {
                int rise = (toY - fromY) * ((viewX + SpriteWorld.worldWidth) - size) / (toX - fromX);
                int rightY = (rise + crossY) - viewY;
                if (rightY < SpriteWorld.worldHeight - size / 2 && rightY >= 0) {
                    hud.setPosition(SpriteWorld.worldWidth - size, rightY);
                    hud.currentFrame = 0;
                } else if (fromY > toY) {
                    int edgeX = ((crossY - viewY) * (fromX - toX)) / (toY - fromY);
                    hud.setPosition(edgeX - viewX, 0);
                    hud.currentFrame = 1;
                } else {
                    int lineX = (((crossY - SpriteWorld.worldHeight) - size) - viewY) * (fromX - toX) / (toY - fromY);
                    int edgeX = lineX - viewX;
                    int clampedX = Math.max(0, Math.min(edgeX, SpriteWorld.worldWidth - size));
                    hud.setPosition(clampedX, SpriteWorld.worldHeight - size);
                    hud.currentFrame = 3;
                }
            }
        }
    }

    /**
     * Eases the camera offset and points the view at the player. Each call moves camX against the
     * sign of dx, or back towards 0 when the heading is 4 or 12. camY moves the same way with dy,
     * or towards 0 for headings 0 and 8. The step is 4 px when hero.offset is non-zero and 2 px
     * otherwise.
     */
    private void centerCamera(Player hero) {
        int dx = hero.dx;
        int dy = hero.dy;
        int step = hero.offset != 0 ? 4 : 2;
        boolean horizontal = hero.getTargetIndex() % 8 == 0;
        boolean vertical = (hero.getTargetIndex() - 4) % 8 == 0;
        int oldCamX = camX;
        int oldCamY = camY;
        camX -= step * GfxUtil.sign(vertical ? camX : dx);
        camY -= step * GfxUtil.sign(horizontal ? camY : dy);
        // A step that passes 0 stops at 0 instead of swinging to the other side.
        if (oldCamX * camX < 0)
            camX = 0;
        if (oldCamY * camY < 0)
            camY = 0;
        if (camX < -maxCamX)
            camX = -maxCamX;
        if (camX > maxCamX)
            camX = maxCamX;
        if (camY < -maxCamY)
            camY = -maxCamY;
        if (camY > maxCamY)
            camY = maxCamY;
        int centerX = hero.getCenterX();
        int centerY = hero.getCenterY();
        // The view origin puts the player's centre in the middle of the screen, shifted by the
        // offset.
        int viewX = centerX - SpriteWorld.worldWidth / 2 - camX;
        int viewY = centerY - SpriteWorld.worldHeight / 2 - camY;
        Arena.spriteList.setCamera(viewX, viewY);
    }

    // Snaps the direction heading to a quarter turn relative to pushDir.
    private int snapDirection(int heading, int pushDir) {

        // Relative turns 0 to 3 and 13 to 15 snap to pushDir itself, turns 5 to 11 snap to its
        // opposite, and turns of exactly 4 or 12 keep the heading. Heading 11 with pushDir 4 gives
        // turn 7, quarter 1 and snapped 8, so the result is 12.
        int turn = GfxUtil.mod(heading - pushDir, 16);
        int quarter = turn / 4;
        boolean even = quarter % 2 == 0;

        if (turn % 8 != 4) {
            int snapped;
            if (even)
                snapped = quarter * 4;
            else
                snapped = (quarter + 1) % 4 * 4;
            facing = (snapped + pushDir) % 16;
        } else {
            facing = heading;
        }

        return facing;
    }

    /**
     * Sets subState to 3. The overlay switch in render and the soft key cases in setKey handle
     * only 0 to 2, so after this no dialog is drawn and those keys do nothing.
     */
    public final void dispose() {
        subState = 3;
    }

    public final void onShow() {
        // Clears the steering step so an old drag value does not steer after the screen is shown.
        dragX = 0;
        System.gc();
        MXMovistar.game.updateFocus(false, true);
    }

    public final void onHide() {
        MXMovistar.game.updateFocus(true, true);
        MXMovistar.game.updateFocus(true, false);
    }

    /**
     * true opens the pause menu: it saves the state, switches to transition with subState 1 and
     * records the frame time in pauseStart. false restores the saved state, closes the overlay and
     * stores in pauseStart the time elapsed since that record.
     */
    public final void onFocus(boolean flag) {
        if (flag) {
            if (state == GMF_TRANSITION)
                return;
            savedState = state;
            state = GMF_TRANSITION;
            subState = 1;
            pauseStart = MainCanvas.lastFrameTime;
        } else {
            state = savedState;
            subState = 0;
            pauseStart = MainCanvas.lastFrameTime - pauseStart;
        }
    }

    /**
     * Handles a drag or direction step, except during setup or finishing. The negated sign of dx
     * always becomes the steering step. A non-zero dy on an unmatched unit only changes bias: a
     * negative dy clears it and a positive dy lowers it by 5. A matched unit faster than 15 turns
     * a pure direction into a code: dx 1 gives 3, dx -1 gives 2, dy -1 gives 5 and dy 1 gives 1,
     * while diagonals are ignored.
     */
    public final void move(int dx, int dy) {

        if (state == GMF_INIT || state == GMF_FINISHING)
            return;

        dragX = -GfxUtil.sign(dx);
        Player hero = Arena.units[0];
        if (dy != 0 && !hero.matched) {
            int dir = -GfxUtil.sign(dy);
            if (dir > 0) {
                hero.bias = 0;
            } else {
                hero.bias -= 5;
            }
            return;
        }

        if (hero.matched && hero.velocity > 15 && (dx != 0 || dy != 0)) {
            int z = -1;

            switch (dx) {
                case 1:
                    if (dy == 0)
                    {
                        z = 3;
                        break;
                    }
                    break;

                case -1:
                    if (dy == 0)
                        z = 2;
                    break;

                case 0:
                    switch (dy) {
                        case -1:
                            z = 5;
                            break;

                        case 1:
                            z = 1;
                            break;
                    }
                    break;
            }
            // A code that differs from the last one is stored in history while mode is 5 or less,
            // and mode counts every change, so history keeps only the first six changes.
            if (z != -1) {
                hero.level = z;
                if (hero.level != hero.phase) {
                    if (hero.mode <= 5)
                        hero.history[hero.mode] = z;
                    hero.mode++;
                }
                hero.phase = z;
            }
        }
    }

    /**
     * Only key presses act, and none during setup or finishing. Keys 512 and 65536 record code 4
     * for a matched unit, in the same way move records its codes, and otherwise use a boost. Key
     * 2097152 calls setFocus(true) during play and setFocus(false) from either overlay; from the
     * quit prompt it first steps back to the pause menu. Key 4194304 opens the quit prompt and,
     * from the prompt, goes to results with Arena.aborted set.
     */
    public final void setKey(int keys, boolean press) {

        if (state == GMF_INIT || state == GMF_FINISHING)
            return;

        if (press) {
            switch (keys) {
                case 512:
                case 65536:
                    if (Arena.units[0].matched) {
                        Arena.units[0].level = 4;
                        if (Arena.units[0].level != Arena.units[0].phase) {
                            if (Arena.units[0].mode <= 5)
                                Arena.units[0].history[Arena.units[0].mode] = 4;
                            Arena.units[0].mode++;
                        }
                        Arena.units[0].phase = 4;
                        return;
                    }
                    Arena.units[0].consumeBoost();
                    break;
                case 2097152: {
                    switch (subState) {
                        case 0:
                            MXMovistar.game.setFocus(true);
                            break;
                        case 1:
                            MXMovistar.game.setFocus(false);
                            break;
                        case 2:
                            subState = 1;
                            MXMovistar.game.setFocus(false);
                            break;
                    }
                    return;
                }
                case 4194304: {
                    switch (subState) {
                        case 0:
                            // Opening the quit prompt during play pauses the same way
                            // onFocus(true) does, but with subState 2.
                            savedState = state;
                            state = GMF_TRANSITION;
                            subState = 2;
                            pauseStart = MainCanvas.lastFrameTime;
                            MXMovistar.game.setFocus(true);
                            break;
                        case 1:
                            subState = 2;
                            break;
                        case 2:
                            MXMovistar.game.setFocus(false);
                            Arena.aborted = true;
                            savedState = state;
                            state = GMF_RESULTS;
                            subState = 3;
                            break;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Draws a small red marker above the player's centre in screen coordinates. It is made of
     * three rows 3, 5 and 7 px wide, widest at the top, spanning from 24 to 18 px above the
     * centre.
     */
    private void drawAim(Graphics graphics) {
        Player player = Arena.units[0];
        int xc = player.getCenterX();
        int yc = player.getCenterY();
        int x = xc - SpriteWorld.viewX;
        int y = yc - SpriteWorld.viewY;
        graphics.setColor(0xbe0000);
        graphics.fillRect(x, y - 20, 3, 3);
        graphics.fillRect(x - 1, y - 22, 5, 3);
        graphics.fillRect(x - 2, y - 24, 7, 3);
    }

    /**
     * Loads background image 23 and HUD image 37. The loop's filters keep only i = 1, 3 and 9,
     * which load into slots 25, 27 and 33.
     */
    private void loadImages() {
        SeasonScreen.loadImage(23, "/B.png");
        System.gc();
        for (int i = 1; i <= 11; i++) {
            if (i < 4 || i > 8) {
                if (i != 10 && i != 11 && i != 2)
                    SeasonScreen.loadImage(25 + i - 1, "/O" + i + ".png");
            }
        }

        SeasonScreen.loadImage(37, "/H0.png");
    }

    /**
     * Drops the level's references so the collector can free them: the sprite list, the 150 effect
     * queue entries, the background layer and image 23. The other images loaded by loadImages are
     * kept.
     */
    private void unloadLevel() {
        if (Arena.spriteList != null) {
            Arena.spriteList.clear();
            Arena.spriteList = null;
        }
        for (int i = 0; i < 150; i++) {
            Arena.effectQueue[i] = null;
        }
        Arena.spriteIndex = 0;
        Arena.bgLayer = null;
        SeasonScreen.images[23] = null;
        System.gc();
    }

    public final void reset() {
        // A deadline one millisecond in the past hides the trick text and the bonus at once.
        deadline = MainCanvas.lastFrameTime - 1L;
        Arena.units[0].scored = false;
        lives = 3;
        score = 0;
        waiting = false;
        // targetLevel takes upgrade slot 2 of the table for the current mode, the same slot
        // drawBoostBar counts.
        targetLevel = Arena.frameCount >= 15 ? SeasonScreen.upgradesB[2] : SeasonScreen.upgradesA[2];
    }

    /**
     * Called every tick. When the human has just scored, it starts a 3000 ms display and stores
     * the gain in bonus: 350 points after 200 gives 150. It also restarts the tone count and
     * clears the scored flag, so each score is taken only once.
     */
    public final void updateBest() {
        if (Arena.units[0].scored) {
            deadline = MainCanvas.lastFrameTime + 3000L;
            showBonus = false;
            lives = 0;
            bonusTick = 0;
            Arena.units[0].scored = false;
            bonus = Arena.units[0].points - score;
            score = Arena.units[0].points;
        }
        if (Arena.frameCount >= 15) {
            // Remaining boost is written back as a byte to the same upgrade slot drawBoostBar
            // reads.
            SeasonScreen.upgradesB[2] = (byte) Arena.units[0].boostLeft;
        } else {
            SeasonScreen.upgradesA[2] = (byte) Arena.units[0].boostLeft;
        }
    }

    /**
     * Draws the HUD in font 2 and then restores the caller's font. The countdown mode shows the
     * trick name for the first 1500 ms of the 3000 ms display, then the bonus, then the score and
     * remaining time. Lap mode shows place, lap, speed, elapsed time and score, and the boost bar
     * follows in both modes.
     */
    public final void paintHud(Graphics graphics) {
        int font = GfxUtil.getCurrentFont();
        GfxUtil.setCurrentFont(2);
        if (Arena.gameOver && Arena.enabled) {
            // Plays one tone per call, four in all. The first argument starts at 1000 + 50 times
            // the unit's last direction code and rises by 50 each time, and the fourth call clears
            // enabled.
            Arena.playSound(1000 + (Arena.units[0].phase + bonusTick) * 50, 300);
            if (bonusTick > 2)
                Arena.enabled = false;
            else
                bonusTick++;
        }
        if (Arena.frameCount >= 15) {
            if (deadline - 1500L > MainCanvas.lastFrameTime) {
                drawTrickName(graphics, 4, 1, 72);
            } else if (deadline > MainCanvas.lastFrameTime)
                drawBonus(graphics, 4, 1, 72);
            drawScore(graphics, Arena.units[0].points, 13, 42);
            showBonus = false;
            drawTime(graphics, timeLeft, yTop, 1);
        } else {
            drawPlace(graphics, Arena.units[0].bonus + 1, 34, 1);
            drawLap(graphics, Arena.units[0].step, 4, 1);
            drawSpeed(graphics, Math.max(0, Arena.units[0].velocity), 4, 13, 32);
            drawTime(graphics, timeLeft, xLeft, 1);
            showBonus = false;
            drawScore(graphics, Arena.units[0].points, 13, 42);
        }
        drawBoostBar(graphics, Arena.frameCount >= 15 ? SeasonScreen.upgradesB : SeasonScreen.upgradesA);
        GfxUtil.setCurrentFont(font);
        // In lap mode the run is forced to finish 30 s after both rivals passed step 2, unless the
        // pause menu is up. Because the check is in paintHud, it runs only as often as the HUD is
        // drawn.
        if (Arena.frameCount < 15) {
            if (!warned && Arena.units[1].step > 2 && Arena.units[2].step > 2) {
                warned = true;
                warnTime = MainCanvas.lastFrameTime;
            } else if (warnTime + 30000L < MainCanvas.lastFrameTime && warned && subState != 1) {
                state = GMF_FINISHING;
                warned = false;
            }
        }
    }

    /**
     * Writes the time as ASCII digits into the text slots and draws the string from OFS_TIME.
     * 83456 ms gives minute 1, seconds 23 and hundredths 45. Only one minute digit is kept, so 10
     * minutes show as 0, and a negative time shows as zero.
     */
    private void drawTime(Graphics graphics, int time, int x, int y) {
        if (time < 0) {
            time = 0;
        }
        int sec_over_sixty = time % 60000;
        int minutes = time / 60000;
        minutes = minutes % 60;
        int seconds = sec_over_sixty / 1000;
        sec_over_sixty %= 1000;
        int casc = sec_over_sixty / 10;
        byte mapbuffer[] = MainCanvas.getBuffer(0);
        mapbuffer[OFS_TIME] = (byte) (48 + minutes % 10);
        mapbuffer[OFS_SEC] = (byte) (48 + seconds / 10);
        mapbuffer[OFS_SEC + 1] = (byte) (48 + seconds % 10);
        mapbuffer[OFS_HUND] = (byte) (48 + casc / 10);
        mapbuffer[OFS_HUND + 1] = (byte) (48 + casc % 10);
        GfxUtil.drawString(graphics, mapbuffer, OFS_TIME, x, y, 0, 0);
    }

    /**
     * Writes the score as decimal text with a 0 terminator at OFS_SCORE. In lap mode x is the
     * screen width minus half of width plus text width. Otherwise the text is centred in width, so
     * 20 px of text in a width of 42 gives x = 11.
     */
    private void drawScore(Graphics graphics, int score, int y, int width) {
        byte mapbuffer[] = MainCanvas.getBuffer(0);
        int len = GfxUtil.writeDecimal(score, mapbuffer, OFS_SCORE);
        mapbuffer[OFS_SCORE + len] = 0;
        int i = GfxUtil.stringWidth(mapbuffer, OFS_SCORE);
        if (Arena.frameCount < 15) {
            GfxUtil.drawString(graphics, mapbuffer, OFS_SCORE, (SpriteWorld.worldWidth - (width + i) / 2), y, 0, 0);
        } else {
            GfxUtil.drawString(graphics, mapbuffer, OFS_SCORE, (width - i) / 2, y, 0, 0);
        }
    }

    /**
     * Writes the value, four fixed bytes and a 0 terminator into the slot whose offset is stored
     * at 4800, then centres the text in width. The x argument is not used for placement.
     */
    private void drawSpeed(Graphics graphics, int val, int x, int y, int width) {
        byte cfg[] = MainCanvas.getBuffer(0);
        int antOfs = GfxUtil.readShort(cfg, 4800);
        int len = GfxUtil.writeDecimal(val, cfg, antOfs);
        cfg[antOfs + len] = 0x20;
        cfg[antOfs + len + 1] = 0x6d;
        cfg[antOfs + len + 2] = 0x70;
        cfg[antOfs + len + 3] = 0x68;
        cfg[antOfs + len + 4] = 0;

        GfxUtil.drawString(graphics, cfg, antOfs, (width - GfxUtil.stringWidth(cfg, antOfs)) / 2, y, 0, 0);
    }

    /**
     * Shows text entry 123 + lastResult - 1 of the table at 4642, centred in width. A lastResult
     * below 1 is raised to 1 first, so entry 123 is the lowest entry shown.
     */
    private void drawTrickName(Graphics graphics, int x, int y, int width) {
        byte[] cfg = MainCanvas.getBuffer(0);
        if (Player.lastResult < 1) {
            Player.lastResult = 1;
        }
        int off = GfxUtil.readShort(cfg, 4642 + 2 * (123 + Player.lastResult - 1));
        GfxUtil.drawString(graphics, cfg, off, (width - GfxUtil.stringWidth(cfg, off)) / 2, y, 0, 0);
    }

    /**
     * Writes the number 2 bytes into the place slot, keeping the bytes before it, and draws the
     * whole slot. paintHud passes bonus + 1, so 1 means first.
     */
    private void drawPlace(Graphics graphics, int num, int x, int y) {
        byte[] cfg = MainCanvas.getBuffer(0);
        GfxUtil.writeDecimal(num, cfg, OFS_PLACE + 2);
        GfxUtil.drawString(graphics, cfg, OFS_PLACE, x, y, 0, 0);
    }

    /**
     * Draws the last trick's gain from the slot whose offset is stored at 4788, centred in width.
     * A bonus of 1000 or more is written without padding.
     */
    private void drawBonus(Graphics graphics, int x, int y, int width) {

        byte mapbuffer[] = MainCanvas.getBuffer(0);
        int off = GfxUtil.readShort(mapbuffer, 4788);
        // The bonus is left-padded with zeros to four digit positions. For example, 42 writes 0, 0
        // and then 42 at off+2.
        if (bonus < 10) {
            GfxUtil.writeDecimal(0, mapbuffer, off + 0);
            GfxUtil.writeDecimal(0, mapbuffer, off + 1);
            GfxUtil.writeDecimal(0, mapbuffer, off + 2);
            GfxUtil.writeDecimal(bonus, mapbuffer, off + 3);
        } else if (bonus < 100 && bonus >= 10) {
            GfxUtil.writeDecimal(0, mapbuffer, off + 0);
            GfxUtil.writeDecimal(0, mapbuffer, off + 1);
            GfxUtil.writeDecimal(bonus, mapbuffer, off + 2);
        } else if (bonus < 1000 && bonus >= 100) {
            GfxUtil.writeDecimal(0, mapbuffer, off + 0);
            GfxUtil.writeDecimal(bonus, mapbuffer, off + 1);
        } else {
            GfxUtil.writeDecimal(bonus, mapbuffer, off);
        }
        GfxUtil.drawString(graphics, mapbuffer, off, (width - GfxUtil.stringWidth(mapbuffer, off)) / 2, y, 0, 0);
    }

    /**
     * Draws the lap label and, 3 px after it, one digit for the lap count capped at 2.
     */
    private void drawLap(Graphics graphics, int value, int x, int y) {
        byte cfg[] = MainCanvas.getBuffer(0);
        int count = Math.min(value, 2);
        GfxUtil.drawString(graphics, cfg, OFS_LAP_LABEL, x, y, 0, 0);
        int i = GfxUtil.stringWidth(cfg, OFS_LAP_LABEL);
        cfg[OFS_LAP] = (byte) (48 + count % 10);
        GfxUtil.drawString(graphics, cfg, OFS_LAP, x + i + 3, y, 0, 0);
    }

    /**
     * Draws one filled 6 by 9 box per boost in levels[2], 10 px apart at the bottom of the screen,
     * starting 13 px left of its centre. After the countdown it also drives finished: while
     * targetLevel is above the boost count, calls alternate setting and clearing waiting, and each
     * clearing call resets finished, up to five times. On the sixth clearing call targetLevel
     * drops to the count and finished is set, so with targetLevel 3 and two boosts, targetLevel
     * becomes 2.
     */
    private void drawBoostBar(Graphics graphics, int levels[]) {

        int s = 0;
        do {
            if (s >= levels[2]) {
                break;
            }
            graphics.setColor(0x2ce4ff);
            graphics.drawRect(SpriteWorld.worldWidth / 2 - 13 + 10 * s, SpriteWorld.worldHeight - 9, 6, 9);
            graphics.fillRect(SpriteWorld.worldWidth / 2 - 13 + 10 * s, SpriteWorld.worldHeight - 9, 6, 9);
            s++;
        } while (true);
        if (phase >= 3) {
            if (targetLevel > levels[2] && !waiting) {
                waiting = true;
            } else if (waiting) {
                waiting = false;
                if (retries < 5) {
                    finished = false;
                    retries++;
                } else {
                    targetLevel = levels[2];
                    retries = 0;
                    finished = true;
                }
            }
        }
    }
}
