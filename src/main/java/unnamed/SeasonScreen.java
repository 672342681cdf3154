/*
 * Runs the menus, round results and season progress of a three-unit game as one state machine.
 * tick performs each state's one-time setup while stateChanged is set, and render draws the state
 * and turns key presses into the next state. Each screen is built from compact item records in the
 * shared buffer from MainCanvas.getBuffer(0): layoutItems measures and positions them into
 * eight-byte slots starting at baseOffset, and drawItems paints from those slots with scrolling
 * and culling. Progress for two separate tracks, chosen by hardMode, lives in static fields and is
 * kept in a record store; slow storage work is staged through pendingAction, so render draws a
 * message first and tick does the work on the next frame. States with bit 0x100 set push
 * themselves on a small stack when left, and popState uses that stack for the back key.
 */
package unnamed;

import fensaro.MXMovistar;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class SeasonScreen
  implements Screen
{
  /**
   * Set by an activate code in setKey and cleared at the end of render and on every state change
   * in tick, so a press acts on one frame only.
   */
  private boolean keyPressed;
  /**
   * When true, vertical moves step position through 0..stepLimit-1; screens that show fixed
   * content leave it false, so vertical input only records axisY.
   */
  private boolean timerRunning;
  /**
   * Sign of the last vertical move (-1, 0 or 1), kept even when timerRunning is false because tick
   * also uses it to scroll the text pages.
   */
  private int axisY;
  private int stepLimit;
  /**
   * Selected entry of the current menu, wrapped by GfxUtil.mod within stepLimit and reset to 0 on
   * every state change.
   */
  private int position;
  private boolean horizontalEnabled;
  private int axisX;
  private int rangeLimit;
  /**
   * Horizontal selection, wrapped within rangeLimit; on the unit screen it picks the preview unit
   * and the side value.
   */
  private int offset;
  private boolean scrolling;
  /**
   * Vertical scroll in pixels, clamped to minScroll..maxScroll; drawItems subtracts it from every
   * item's y.
   */
  private int scrollPos;
  private int speed;
  private int minScroll;
  private int maxScroll;
  /**
   * viewTop and viewBottom bound the visible band, measured before scrolling; drawItems skips
   * items wholly outside it.
   */
  private int viewTop;
  private int viewBottom;
  /**
   * Shared image slots indexed by the ptr byte of image items; 70 slots, filled by loadImage and
   * partly cleared by releaseImages.
   */
  public static Image[] images;
  private boolean fromMenu;
  /**
   * Highest level passed to ensureLoaded so far; the steps 2, 3, 4 and 263 are cumulative, so a
   * level is only loaded once per instance.
   */
  private int loadedLevel;
  /**
   * Indexed by Arena.frameCount: entries 0..14 are the cities of the levelA track and 15..19 those
   * of the hardMode track.
   */
  private String[] cityNames;
  /**
   * Current screen id; ids with bit 0x100 set (263, 266, 275, 276, 277, 278, 284) are pushed on
   * stack by setState when left.
   */
  private int state;
  /**
   * Kind of run picked in the main menu: 24 for a single round, 278 for a season; -1 until a pick
   * is made.
   */
  private static int subState = -1;
  private int stackTop;
  /**
   * Return states for popState; ten entries, with stackTop counting how many are in use.
   */
  private int[] stack = new int[10];
  /**
   * Buffer offset of the current screen's item record: a count byte, then five bytes per item. -1
   * while the state has no record.
   */
  private int recordOffset;
  /**
   * Index of the item that matches position among items whose code byte has bit 0x80, or -1.
   */
  private int selectedIndex;
  /**
   * Start of the slot area layoutItems fills: eight bytes per item holding x, y, width and height
   * as shorts, one slot per item in record order.
   */
  private int baseOffset;
  private int frame;
  /**
   * Per group id, a pair written when a group closes: -1 and the slot offset of the group header.
   */
  private int[] bounds;
  private boolean timedOut;
  /**
   * Time, on the clock of MainCanvas.lastFrameTime, after which timedOut is raised once; 0 means
   * no deadline.
   */
  private long deadline;
  /**
   * Set by setState, popState and onHide; tick runs the setup of the new state while it is set and
   * clears it at the end, and render draws nothing on that frame.
   */
  private boolean stateChanged;
  /**
   * Output of computeGrid: [0] the size of the first spacer of a row group, [1] the size of each
   * later spacer.
   */
  private int[] rowPosition = new int[2];
  /**
   * Staged storage work: 1, 3 and 5 tell render to draw a message and advance to 2, 4 and 6, which
   * tick then runs as reset, load and save. tick returns at once while 1, 3 or 5 is pending.
   */
  private int pendingAction;
  /**
   * Pulse step of the active flash bar, 0..14, advanced on every second active draw by way of
   * flashToggle.
   */
  private static int flashPhase;
  private static boolean flashToggle = false;
  private static boolean unlockedA = false;
  private static boolean unlockedB = false;
  /**
   * Scratch buffer for record store reads and writes; its 11 bytes hold the largest record, which
   * is 10 bytes.
   */
  private static byte[] recordBuffer = new byte[11];
  /**
   * Round count of the track used when hardMode is false; 15 ends its season.
   */
  private static byte levelA;
  /**
   * Round count of the hardMode track; resetProgress starts it at 15 and 20 ends the season, so
   * the track has five rounds.
   */
  private static byte levelB;
  private static boolean hardMode;
  /**
   * The unit picked while hardMode is true is kept in selectedSlotA and the one picked while false
   * in selectedSlotB; every reader uses this same crossed pairing.
   */
  public static byte selectedSlotA;
  private static byte selectedSlotB;
  /**
   * Season totals of the three units for each track, stored relative to the selected slot and
   * saved as 16-bit values.
   */
  private static int[] scoresA = { 0, 0, 0 };
  private static int[] scoresB = { 0, 0, 0 };
  private int nameLength;
  private boolean backspacePressed;
  /**
   * True once the matching track's level reaches its end: 15 for the levelA track, 20 for the
   * hardMode track.
   */
  private static boolean seasonOverA;
  private static boolean seasonOverB;
  private boolean finished;
  /**
   * Upgrade levels 0..3 for three stats per track; tick's case 15 turns stat 0 into a scale, stat
   * 1 into extra speed and passes stat 2 through to the player's unit.
   */
  public static int[] upgradesA = { 0, 0, 0 };
  public static int[] upgradesB = { 0, 0, 0 };
  /**
   * Holds the stat-2 level while a single round runs with that stat zeroed; render's state 0 puts
   * it back.
   */
  private static int seasonBoosts;
  /**
   * Price of the next level, indexed [stat][current level]; for example stat 1 at level 1 costs
   * 1500, and stat 2 costs 200 at every level.
   */
  private static final int[][] upgradeCosts = { { 300, 700, 1500 }, { 600, 1500, 3200 }, { 200, 200, 200 } };
  /**
   * animating and animPending drive the upgrade bar: barWidth grows from barFrom towards barTo
   * while animating is set.
   */
  private static boolean animating = false;
  private static boolean animPending = false;
  private static int barFrom = 0;
  private static int barTo = 24;
  private static int barWidth = 0;
  /**
   * position seen by the shop on the previous tick, so the bar range is recomputed only when the
   * selected stat changes.
   */
  private static int lastValue;
  private static int moneyA;
  private static int moneyB;
  /**
   * Shown bonus set from the player's placement in a season round: 5000, 3000 or 1000.
   */
  private static int bonus;
  /**
   * Money earned from points in a levelA-track round, shown and added to moneyA in tenths.
   */
  private int earned;
  /**
   * -2 until a season-end merge runs, then -1 if the total missed the top five or 0..4 for its
   * table row; render's states 8, 31 and 32 read it and reset it to -2.
   */
  private int selectedRow = -2;
  /**
   * blinking and blinkCounter make drawTitle alternate string 86 on and off.
   */
  private static boolean blinking = false;
  private static int blinkCounter = 0;
  /**
   * coinsText and priceText are rebuilt by drawMoneyLabels with a trailing NUL, which the
   * byte-based string routines receive.
   */
  public String coinsText;
  public String priceText;
  public String nameText;
  public String seasonOverText = "season over";
  /**
   * side value given to the player's unit in setParams; both opponents get the other value.
   */
  private static int side;
  /**
   * Saved clip, restored after drawing inside a narrower clip.
   */
  private int[] clipRect = new int[4];
  /**
   * Arrow sprite built from image 37; frames 1 and 3 are drawn above and below a label.
   */
  private AnimSprite arrows;

  public SeasonScreen(boolean fromMenu)
  {
    init(fromMenu);
  }

  private void init(boolean fromMenu)
  {
    this.stackTop = 0;
    this.bounds = new int[8];
    this.fromMenu = fromMenu;
    // Starting in state 0 lets the first render choose between the splash chain and the post-round
    // screens; nothing is pushed, because 0 lacks bit 0x100.
    setState(0);
  }

  public final void dispose()
  {
  }

  public final void onShow()
  {
  }

  /**
   * Jumps straight to state 30 with an empty stack, so the screen comes back showing the two-entry
   * menu of that state with no back history.
   */
  public final void onHide()
  {
    this.stackTop = 0;
    this.state = 30;
    this.stateChanged = true;
  }

  public final void onFocus(boolean hasFocus)
  {
  }

  /**
   * Ignored in state 0. Vertical input moves position only while timerRunning is set and stepLimit
   * is positive; horizontal input moves offset only while horizontalEnabled is set.
   */
  public final void move(int dx, int dy)
  {
    if (this.state == 0) {
      return;
    }
    this.axisY = GfxUtil.sign(dy);
    if ((this.timerRunning) && (dy != 0)) {
      // In the upgrade shop a vertical move stops the bar animation, so the newly selected stat's
      // bar is drawn at rest.
      if (this.state == 29) {
        animating = false;
      }
      if (this.stepLimit > 0) {
        this.position = GfxUtil.mod(this.position + this.axisY, this.stepLimit);
        // selectedIndex is refreshed only when the screen has an item record.
        if (this.recordOffset != -1) {
          findRowIndex(this.recordOffset, this.position);
        }
      }
    }
    this.axisX = GfxUtil.sign(dx);
    if ((this.horizontalEnabled) && (dx != 0) && (this.rangeLimit > 0))
      this.offset = GfxUtil.mod(this.offset + this.axisX, this.rangeLimit);
  }

  /**
   * Only presses are handled; releases leave all state alone.
   */
  public final void setKey(int keyCode, boolean pressed)
  {
    if (this.state == 0) {
      return;
    }
    if (pressed)
      switch (keyCode) {
      // These codes activate: on the two table screens 26 and 27 they flip to the other table,
      // elsewhere they set keyPressed for render.
      case 512:
      case 32768:
      case 65536:
      case 2097152:
        if (this.state == 26)
          setState(27);
        else if (this.state == 27)
          setState(26);
        else
          this.keyPressed = true;
        break;
      // These codes go back: a backspace during name entry once a letter is typed, the exit prompt
      // from the main menu, the quit state from the last splash, otherwise the last stacked state.
      case 16384:
      case 4194304:
        if ((this.state == 284) && (this.nameLength > 0))
          this.backspacePressed = true;
        else if (this.state == 263)
          setState(16);
        else if (this.state == 4)
          setState(17);
        else
          popState();
        break;
      default:
        break;
      }
  }

  // Finds the index of the targetPos-th selectable item (flag 0x80) of the current layout.
  public final void findRowIndex(int entryOffset, int targetPos)
  {
    byte[] buf = MainCanvas.getBuffer(0);
    byte pairCount = buf[entryOffset];
    int matchCount = 0;
    int result = -1;
    // Item records are five bytes each after the count byte and byte 1 holds the code flags; with
    // flags 0x80, 0x00, 0x80 and targetPos 1 the result is 2.
    for (int i = 0; i < pairCount; i++) {
      byte flags = buf[(this.recordOffset + 1 + i * 5 + 1)];
      if ((flags & 0x80) != 0) {
        if (matchCount == targetPos) {
          result = i;
          break;
        }
        matchCount++;
      }
    }
    // -1 when fewer than targetPos + 1 items carry the flag, including an empty record.
    this.selectedIndex = result;
  }

  public final boolean tick()
  {
    // Storage work staged by render runs here, one frame after its message was drawn; for the odd
    // values 1, 3 and 5 the message has not been drawn yet, so the tick is skipped.
    if (this.pendingAction != 0) {
      switch (this.pendingAction) {
      case 2:
        resetProgress();
        this.pendingAction = 0;
        break;
      case 4:
        loadRecords();
        this.pendingAction = 0;
        break;
      case 6:
        saveRecords();
        this.pendingAction = 0;
        break;
      default:
        return true;
      }
    }
    long now = MainCanvas.lastFrameTime;
    // Navigation and scrolling are reset before the state's own setup below overrides what that
    // screen needs.
    if (this.stateChanged) {
      this.recordOffset = -1;
      this.scrolling = false;
      this.scrollPos = 0;
      this.speed = 0;
      this.minScroll = 0;
      this.maxScroll = 0;
      this.viewTop = 0;
      // A full-height view means drawItems culls nothing on screens that do not scroll.
      this.viewBottom = SpriteWorld.worldHeight;
      this.frame = 0;
      this.timerRunning = false;
      this.axisY = 0;
      this.position = 0;
      this.stepLimit = 0;
      this.horizontalEnabled = false;
      this.axisX = 0;
      this.offset = 0;
      this.rangeLimit = 0;
      this.keyPressed = false;
      GfxUtil.setSpacing(1);
    }
    // timedOut is true for one tick only after the deadline passes, because the deadline is
    // cleared at once; comparing the difference with zero keeps the test right across a wrap of
    // the long clock.
    this.timedOut = ((this.deadline != 0L) && (this.deadline - now < 0L));
    if (this.timedOut) {
      this.deadline = 0L;
    }
    // Text pages scroll 15 pixels per tick in the held direction; scrollPos 230 with maxScroll 235
    // moving down clamps to 235.
    if ((this.scrolling) && (this.axisY != 0)) {
      this.speed = (GfxUtil.sign(this.axisY) * 15);
      this.scrollPos += this.speed;
      if (this.scrollPos < this.minScroll)
        this.scrollPos = this.minScroll;
      else if (this.scrollPos > this.maxScroll) {
        this.scrollPos = this.maxScroll;
      }
    }
    switch (this.state) {
    // First splash: saved progress is loaded here and Arena.locked is made equal to the loaded
    // flag before anything is shown.
    case 2:
      if (this.stateChanged) {
        this.recordOffset = 5799;
        loadRecords();
        Arena.locked = Arena.gameOver;
        GfxUtil.setCurrentFont(0);
        layoutItems(this.recordOffset);
        // Splashes 2, 3 and 4 advance after 2.5 seconds or on a key, as render checks.
        this.deadline = (now + 2500L);
      }
      break;
    case 3:
      if (this.stateChanged) {
        this.recordOffset = 5807;
        GfxUtil.setCurrentFont(0);
        layoutItems(this.recordOffset);
        this.deadline = (now + 2500L);
      }
      break;
    case 4:
      if (this.stateChanged) {
        this.recordOffset = 5815;
        GfxUtil.setCurrentFont(0);
        layoutItems(this.recordOffset);
        this.deadline = (now + 2500L);
      }
      break;
    case 6:
      if (this.stateChanged) {
        this.recordOffset = 5823;
        byte[] buf = MainCanvas.getBuffer(0);
        GfxUtil.setCurrentFont(0);
        layoutItems(this.recordOffset);
        // The selected unit goes first in Arena's order and the other two follow in slot order, so
        // slot 2 gives 2, 0, 1.
        if (hardMode) {
          Arena.reorderUnits(selectedSlotA, (selectedSlotA + 1) % 3, (selectedSlotA + 2) % 3);
        }
        else
        {
          Arena.reorderUnits(selectedSlotB, (selectedSlotB + 1) % 3, (selectedSlotB + 2) % 3);
        }
        // Results stay for 50 seconds unless a key is pressed.
        this.deadline = (now + 50000L);
        int maxWidth = SpriteWorld.worldWidth;
        // itemY is slot 3, three eight-byte slots past baseOffset; its y plus height is the bottom
        // edge below which the portraits start.
        int itemY = this.baseOffset + 24;
        int itemH = GfxUtil.readShort(buf, itemY + 2) + GfxUtil.readShort(buf, itemY + 6);
        int maxPortW = 0;
        for (int q = 0; q < 3; q++) {
          int w = Arena.sortedUnits[q].sprite.width;
          if (w > maxPortW) {
            maxPortW = w;
          }
        }
        // Three portraits share the width with four equal gaps. With width 176 and widest portrait
        // 40 the gap is 14, and (q*2+1)%3 puts q=0 in the middle at x 68, q=1 on the left at 14
        // and q=2 on the right at 122, each centered within the widest width.
        int gap = (maxWidth - maxPortW * 3) / 4;
        for (int q = 0; q < 3; q++) {
          AnimSprite sp = Arena.sortedUnits[q].sprite;
          sp.currentFrame = 7;
          int centerOffset = (maxPortW - sp.width) / 2;
          sp.posX = (gap + (q * 2 + 1) % 3 * (gap + maxPortW) + centerOffset);
          sp.posY = itemH;
        }
        // Season rounds only: the round's results are added to the current track's totals, its
        // level advances and the prize for the player's placement in Arena.units[0].bonus is paid.
        if (subState == 278) {
          int prize;
          if (hardMode) {
            for (int q = 0; q < 3; q++) scoresB[q] += Arena.units[q].points;
            // levelB stops at 20, where that track's season is over and finished is set.
            if (levelB < 20) levelB = (byte)(levelB + 1);
            if (levelB >= 20) { seasonOverB = true; this.finished = true; }
            // Placement 0, 1 or 2 pays 500, 300 or 100 and shows a bonus ten times that; any other
            // value pays nothing and leaves bonus as it was.
            switch (Arena.units[0].bonus) {
            case 0:
              prize = 500;
              moneyB += prize;
              bonus = 5000;
              break;
            case 1:
              prize = 300;
              moneyB += prize;
              bonus = 3000;
              break;
            case 2:
              prize = 100;
              moneyB += prize;
              bonus = 1000;
              break;
            default:
              break;
            }
          }
          else {
            for (int q = 0; q < 3; q++) scoresA[q] += Arena.units[q].bonusPoints;
            // levelA stops at 15, where that track's season is over.
            if (levelA < 15) levelA = (byte)(levelA + 1);
            if (levelA >= 15) { seasonOverA = true; this.finished = true; }
            switch (Arena.units[0].bonus) {
            case 0:
              prize = 500;
              moneyA += prize;
              bonus = 5000;
              break;
            case 1:
              prize = 300;
              moneyA += prize;
              bonus = 3000;
              break;
            case 2:
              prize = 100;
              moneyA += prize;
              bonus = 1000;
              break;
            default:
              break;
            }
            // Counts whole 500-point blocks at 1000 each, and a tenth goes to money: 1234 points
            // give 2 blocks, earned 2000 and moneyA + 200.
            this.earned = (Arena.units[0].points / 500 * 1000);
            moneyA += this.earned / 10;
          }
          // Units are placed in rankedUnits by season total; rank gives each a distinct index
          // 0..2.
          int[] sorted = hardMode ? scoresB : scoresA;
          byte sel = hardMode ? selectedSlotA : selectedSlotB;
          for (int q = 0; q < 3; q++) Arena.rankedUnits[rank(q, sorted)] = Arena.units[((sel + q) % 3)];
          Arena.reorderUnits(0, 1, 2);
        }
        if (((seasonOverA) && (!hardMode)) || ((seasonOverB) && (hardMode))) {
          // Merge the player's score into the stored top-five table.
          int[] vals = new int[6];
          // Slots 0..4 take the five stored entries and slot 5 the player's total; a negative
          // parse counts as zero.
          for (int q = 0; q < 5; q++) {
            if (hardMode) {
              vals[q] = parseDigits(vals, buf, GfxUtil.readShort(buf, 4642 + 2 * (101 + q)), 5);
              vals[5] = scoresB[0];
            } else {
              vals[q] = parseDigits(vals, buf, GfxUtil.readShort(buf, 4642 + 2 * (96 + q)), 5);
              vals[5] = scoresA[0];
            }
            if (vals[q] < 0) vals[q] = 0;
          }
          // After the ascending sort, vals[5] down to vals[1] are the new top five and vals[0],
          // the lowest, drops out.
          sortAscending(vals, 6);
          this.selectedRow = -1;
          for (int q = 0; q < 5; q++) {
            short off;
            if (hardMode) {
              off = GfxUtil.readShort(buf, 4642 + 2 * (101 + q));
              // selectedRow ends at the last row equal to the player's total, so on a tie the
              // player sits below the equal stored score; it stays -1 if the total fell out.
              if (vals[(5 - q)] == scoresB[0]) this.selectedRow = q;
            } else {
              off = GfxUtil.readShort(buf, 4642 + 2 * (96 + q));
              if (vals[(5 - q)] == scoresA[0]) this.selectedRow = q;
            }
            // Each value fills its five-character slot with leading zero digits: 742 gets two
            // zeros and then 742 written at off + 2, and a value of 10000 or more is written from
            // off.
            if ((vals[(5 - q)] < 10000) && (vals[(5 - q)] >= 1000)) {
              GfxUtil.writeDecimal(0, buf, off);
              GfxUtil.writeDecimal(vals[(5 - q)], buf, off + 1);
            }
            else if ((vals[(5 - q)] < 1000) && (vals[(5 - q)] >= 100)) {
              GfxUtil.writeDecimal(0, buf, off);
              GfxUtil.writeDecimal(0, buf, off + 1);
              GfxUtil.writeDecimal(vals[(5 - q)], buf, off + 2);
            }
            else if ((vals[(5 - q)] < 100) && (vals[(5 - q)] >= 10)) {
              GfxUtil.writeDecimal(0, buf, off);
              GfxUtil.writeDecimal(0, buf, off + 1);
              GfxUtil.writeDecimal(0, buf, off + 2);
              GfxUtil.writeDecimal(vals[(5 - q)], buf, off + 3);
            }
            else if (vals[(5 - q)] < 10) {
              GfxUtil.writeDecimal(0, buf, off);
              GfxUtil.writeDecimal(0, buf, off + 1);
              GfxUtil.writeDecimal(0, buf, off + 2);
              GfxUtil.writeDecimal(0, buf, off + 3);
              GfxUtil.writeDecimal(vals[(5 - q)], buf, off + 4);
            } else {
              GfxUtil.writeDecimal(vals[(5 - q)], buf, off);
            }
          }
          // Name rows shift in step with the score rows, so the player's name from entry 117
          // (hardMode) or 116 lands in the row holding the score.
          if (this.selectedRow != -1) {
            if (hardMode)
              shiftRows(hardMode, 5, this.selectedRow, GfxUtil.readShort(buf, 4876));
            else
              shiftRows(hardMode, 5, this.selectedRow, GfxUtil.readShort(buf, 4874));
          }
        }
        // A save is queued so the round's results persist; render draws its message first.
        if (subState == 278) queueTransitionC();
      }
      if (Arena.gameOver) {
      }
      break;
    // Standings screen: units are ranked by season total and placed like the results podium, using
    // rankedUnits instead of sortedUnits.
    case 8:
      if (this.stateChanged) {
        Arena.reorderUnits(0, 1, 2);
        int[] sorted = hardMode ? scoresB : scoresA;
        byte sel = hardMode ? selectedSlotA : selectedSlotB;
        for (int q = 0; q < 3; q++) Arena.rankedUnits[rank(q, sorted)] = Arena.units[((sel + q) % 3)];
        this.timerRunning = false;
        this.recordOffset = 5836;
        byte[] buf = MainCanvas.getBuffer(0);
        GfxUtil.setCurrentFont(0);
        layoutItems(this.recordOffset);
        this.deadline = (now + 50000L);
        int maxWidth = SpriteWorld.worldWidth;
        int itemY = this.baseOffset + 24;
        int itemH = GfxUtil.readShort(buf, itemY + 2) + GfxUtil.readShort(buf, itemY + 6);
        int maxPortW = 0;
        for (int q = 0; q < 3; q++) {
          int w = Arena.rankedUnits[q].sprite.width;
          if (w > maxPortW) {
            maxPortW = w;
          }
        }
        int gap = (maxWidth - maxPortW * 3) / 4;
        for (int q = 0; q < 3; q++) {
          AnimSprite sp = Arena.rankedUnits[q].sprite;
          sp.currentFrame = 7;
          int centerOffset = (maxPortW - sp.width) / 2;
          sp.posX = (gap + (q * 2 + 1) % 3 * (gap + maxPortW) + centerOffset);
          sp.posY = itemH;
        }
        if (this.finished) {
        }
      }
      break;
    // Three scrolling text pages, differing only in their record and in the byte written at
    // topIndex, which is the last byte of the first item's five-byte record.
    case 11:
    case 12:
    case 13:
      if (this.stateChanged) {
        switch (this.state) {
        case 11:
          this.recordOffset = 5925;
          break;
        case 12:
          this.recordOffset = 6243;
          break;
        case 13:
          this.recordOffset = 6426;
          break;
        default:
          break;
        }
        int topIndex = -1;
        switch (this.state) {
        case 11:
          topIndex = 5930;
          break;
        case 12:
          topIndex = 6248;
          break;
        case 13:
          topIndex = 6431;
          break;
        default:
          break;
        }
        // The page window starts a fifth of the way down and is two thirds of the height tall,
        // matching the frame render draws.
        int top = SpriteWorld.worldHeight / 5;
        int height = 2 * SpriteWorld.worldHeight / 3;
        byte[] buf = MainCanvas.getBuffer(0);
        // This byte is the one layoutItems reads as the height of a type 3 item, so writing top
        // here before layout sets the first item's vertical size.
        buf[topIndex] = (byte)top;
        GfxUtil.setCurrentFont(2);
        layoutItems(this.recordOffset);
        byte count = buf[this.recordOffset];
        // last is the slot of the final item, whose bottom bounds the scroll range.
        int last = this.baseOffset + (count - 1) * 8;
        short lastY = GfxUtil.readShort(buf, last + 2);
        short lastH = GfxUtil.readShort(buf, last + 6);
        this.scrolling = true;
        this.minScroll = 0;
        // Scrolling stops once the last item's bottom is 15 pixels past 13/15 of the height:
        // height 208 and last bottom 400 give 400 - 180 + 15 = 235, and short pages get 0.
        this.maxScroll = Math.max(0, lastY + lastH - 13 * SpriteWorld.worldHeight / 15 + 15);
        this.viewTop = top;
        this.viewBottom = top + height;
      }
      break;
    case 14:
      if (this.stateChanged) {
      }
      break;
    // Configures the three units for the round, then hands control to a new GameScreen as the
    // game's next screen.
    case 15:
      if (this.stateChanged) {
        int baseSpeed = 30;
        int speedBoost = 0;
        int scale = 3;
        int[] upg = hardMode ? upgradesB : upgradesA;
        // Each upgrade level of stat 1 adds 5 to the base speed, up to +15 at level 3.
        switch (upg[1]) {
        case 1:
          baseSpeed += 5;
          break;
        case 2:
          baseSpeed += 10;
          break;
        case 3:
          baseSpeed += 15;
          break;
        default:
          break;
        }

        // Stat 0 at level 3 lowers scale from 3 to 2; levels 0 to 2 keep 3.
        switch (upg[0]) {
        case 1:
        case 2:
          scale = 3;
          break;
        case 3:
          scale = 2;
          break;
        default:
          break;
        }

        // A free game races without the stat-2 upgrade; the season's count is put back after it.
        if (subState == 24) {
          seasonBoosts = upg[2];
          upg[2] = 0;
        }
        Arena.units[0].setParams(baseSpeed, 2, speedBoost, scale, 5, upg[2], side);

        // Opponents run 1 and 2 below the player's base speed, with two values growing with the
        // city index in Arena.frameCount: city 7 gives 7/10 - 1 = -1 and 2 + 7/3 = 4.
        Arena.units[1].setParams(baseSpeed - 1, 3, 5, 2, Arena.frameCount / 10 - 1, 2 + Arena.frameCount / 3, (side + 1) % 2);
        Arena.units[2].setParams(baseSpeed - 2, 3, 5, 2, Arena.frameCount / 10 - 1, 2 + Arena.frameCount / 3, (side + 1) % 2);
        // Images and city names are released before the game screen is built.
        releaseImages();
        GameScreen gameScreen = new GameScreen();
        MXMovistar.game.nextScreen = gameScreen;
      }
      break;
    // Two-entry exit prompt; render acts on the choice.
    case 16:
      if (this.stateChanged) {
        this.timerRunning = true;
        this.stepLimit = 2;
        this.recordOffset = 5892;
        GfxUtil.setCurrentFont(0);
        layoutItems(this.recordOffset);
        // layoutRow needs positions from a first pass and rewrites spacer sizes, so layoutItems
        // runs again to apply them.
        layoutRow(2, 9);
        layoutItems(this.recordOffset);
      }
      break;
    case 17:
      // Returning false from tick ends this screen; state 17 is reached from the exit prompt, the
      // back key on the last splash and state 30.
      return false;
    // Two-entry season prompt: render either starts a new season through name entry or reloads
    // progress and opens the hub.
    case 25:
      if (this.stateChanged) {
        this.timerRunning = true;
        this.stepLimit = 2;
        this.recordOffset = 5574;
        GfxUtil.setCurrentFont(0);
        layoutItems(this.recordOffset);
        layoutItems(this.recordOffset);
        layoutRow(2, 9);
        layoutItems(this.recordOffset);
      }
      break;
    // Two table screens that the activate keys flip between; setItemY moves items from index 4 on
    // to x equal to an eighth of the width.
    case 26:
      if (this.stateChanged) {
        int marker = SpriteWorld.worldWidth / 8;
        this.timerRunning = false;
        this.recordOffset = 5680;
        layoutItems(this.recordOffset);
        layoutRow(2, 9);
        layoutItems(this.recordOffset);
        setItemY(4, marker);
      }
      break;
    case 27:
      if (this.stateChanged) {
        int marker = SpriteWorld.worldWidth / 8;
        this.timerRunning = false;
        this.recordOffset = 5607;
        GfxUtil.setCurrentFont(0);
        layoutItems(this.recordOffset);
        layoutRow(2, 9);
        layoutItems(this.recordOffset);
        setItemY(4, marker);
      }
      break;
    case 29:
      if (this.stateChanged) {
        this.timerRunning = true;
        this.stepLimit = 3;
        this.recordOffset = 5538;
        this.keyPressed = false;
        animating = false;
        animPending = false;
        GfxUtil.setCurrentFont(0);
        layoutItems(this.recordOffset);
      }
      // The bar range is recomputed only when the selected stat changes, so a running animation is
      // not restarted every tick.
      if (lastValue != this.position) {
        updateRange();
      }
      lastValue = this.position;
      break;
    // Reached from onHide, which sets state directly; setup is keyed on recordOffset instead of
    // stateChanged, and ensureLoaded(263) makes sure the menu resources exist.
    case 30:
      if (this.recordOffset != 6754) {
        ensureLoaded(263);
        this.timerRunning = true;
        this.stepLimit = 2;
        this.recordOffset = 6754;
        GfxUtil.setCurrentFont(0);
        layoutItems(this.recordOffset);
        layoutRow(2, 9);
        layoutItems(this.recordOffset);
      }
      break;
    case 31:
      if (this.stateChanged) {
        this.recordOffset = 6787;
        GfxUtil.setCurrentFont(0);
        layoutItems(this.recordOffset);
      }
      break;
    case 32:
      if (this.stateChanged) {
        this.recordOffset = 6830;
        GfxUtil.setCurrentFont(2);
        layoutItems(this.recordOffset);
      }
      break;
    // Main menu with six entries of which three are visible at a time.
    case 263:
    {
      if (this.stateChanged) {
        this.timerRunning = true;
        this.stepLimit = 6;
        this.recordOffset = 5282;
        GfxUtil.setCurrentFont(0);
        layoutItems(this.recordOffset);
        layoutRow(1, 9);
        layoutItems(this.recordOffset);
        if (hardMode) {
          Arena.reorderUnits(selectedSlotA, (selectedSlotA + 1) % 3, (selectedSlotA + 2) % 3);
        }
        else {
          Arena.reorderUnits(selectedSlotB, (selectedSlotB + 1) % 3, (selectedSlotB + 2) % 3);
        }
      }
      byte[] buf = MainCanvas.getBuffer(0);
      // Rows 2, 4 and 6 get string indices 7 plus the previous, current and next position, so
      // position 0 shows strings 12, 7 and 8.
      buf[5295] = (byte)(7 + GfxUtil.mod(this.position - 1, this.stepLimit));
      buf[5305] = (byte)(7 + this.position % this.stepLimit);
      buf[5315] = (byte)(7 + (this.position + 1) % this.stepLimit);
      // Entry 3 is a toggle whose text is string 54 or 55 depending on Arena.gameOver; it is
      // patched into whichever row currently shows entry 3.
      switch (this.position) {
      case 2:
        buf[5315] = (byte)(54 + (Arena.gameOver ? 1 : 0));
        break;
      case 3:
        buf[5305] = (byte)(54 + (Arena.gameOver ? 1 : 0));
        break;
      case 4:
        buf[5295] = (byte)(54 + (Arena.gameOver ? 1 : 0));
        break;
      default:
        break;
      }

      // Laid out again every tick, because the row texts and so their widths change with position.
      layoutItems(this.recordOffset);
      if (Arena.gameOver) {
      }
      break;
    }
    // Three-entry submenu leading to the text pages; byte 5854 is the last byte of its first item
    // record.
    case 266:
      if (this.stateChanged) {
        this.timerRunning = true;
        this.stepLimit = 3;
        this.recordOffset = 5849;
        byte[] buf = MainCanvas.getBuffer(0);
        buf[5854] = 2;
        GfxUtil.setCurrentFont(0);
        layoutItems(this.recordOffset);
        layoutRow(2, 9);
        layoutItems(this.recordOffset);
      }
      break;
    // Two-entry mode prompt whose choice sets hardMode in render.
    case 275:
      if (this.stateChanged) {
        this.timerRunning = true;
        this.stepLimit = 2;
        this.recordOffset = 5353;
        GfxUtil.setCurrentFont(0);
        layoutItems(this.recordOffset);
        layoutRow(2, 9);
        layoutItems(this.recordOffset);
      }
      break;
    // Unit picker: stepLimit 1 and rangeLimit 1 keep position and offset at 0.
    case 276:
    {
      byte[] buf = MainCanvas.getBuffer(0);
      if (this.stateChanged) {
        this.timerRunning = false;
        this.stepLimit = 1;
        this.horizontalEnabled = false;
        this.rangeLimit = 1;
        side = 0;
        this.recordOffset = 5386;
        GfxUtil.setCurrentFont(0);
        layoutItems(this.recordOffset);
        // tmp is slot 3; its y plus height is the bottom of the heading, and the sprites are
        // centered in the space left above the 9-pixel key strip. With bottom 60 and height 208, y
        // is 60 + (208 - 69) / 2 = 129.
        int tmp = this.baseOffset + 24;
        short w = GfxUtil.readShort(buf, tmp + 2);
        short h = GfxUtil.readShort(buf, tmp + 6);

        layoutItems(this.recordOffset);
        int y = w + h + (SpriteWorld.worldHeight - (w + h + 9)) / 2;
        for (int i = 0; i < 3; i++) {
          AnimSprite sp = Arena.units[i].sprite;
          sp.posX = ((SpriteWorld.worldWidth - sp.width) / 2);
          sp.posY = (y - sp.height / 7 + 6);
          sp.currentFrame = 7;
        }
      }
      // The ptr byte of item 3 follows position, labelling the highlighted unit with string 20 +
      // position.
      buf[5404] = (byte)(20 + this.position);
      layoutItems(this.recordOffset);
      break;
    }
    // City picker for the next round.
    case 277:
    {
      if (this.stateChanged) {
        // The levelA track offers levelA + 1 cities, at least 3 and at most 15; hardMode offers
        // levelB - 14, at most 5. levelA 5 gives 6 cities and levelB 17 gives 3.
        int cities = Math.max(3, levelA + 1);
        if (cities > 15) cities = 15;
        int cities2 = levelB - 15 + 1;
        if (cities2 > 5) cities2 = 5;
        this.timerRunning = true;
        this.stepLimit = (hardMode ? cities2 : cities);
        this.recordOffset = 5429;
        GfxUtil.setCurrentFont(0);
        layoutItems(this.recordOffset);
        layoutRow(2, 9);
      }
      byte[] buf = MainCanvas.getBuffer(0);
      // Arena.frameCount becomes the chosen city index; the hardMode track's cities start at 15.
      Arena.frameCount = (hardMode ? 15 + this.position : this.position);
      // The chosen city's name is copied each tick into the text slot whose offset is stored at
      // 4808.
      short off = GfxUtil.readShort(buf, 4808);
      String txt = this.cityNames[Arena.frameCount];
      GfxUtil.writeString(txt, buf, off);
      layoutItems(this.recordOffset);
      break;
    }
    // Season hub for the current track.
    case 278:
    {
      if (this.stateChanged) {
        this.timerRunning = true;
        this.stepLimit = 3;
        Arena.gameOver = Arena.locked;
        // The stack is reset to hold only the main menu, so back from the hub always returns
        // there.
        this.stackTop = 0;
        this.stack[(this.stackTop++)] = 263;
        if (hardMode) {
          this.recordOffset = 5452;
          // The next city index is the track's level.
          Arena.frameCount = levelB;
          Arena.reorderUnits(selectedSlotA, (selectedSlotA + 1) % 3, (selectedSlotA + 2) % 3);
        }
        else {
          this.recordOffset = 5495;
          Arena.frameCount = levelA;
          Arena.reorderUnits(selectedSlotB, (selectedSlotB + 1) % 3, (selectedSlotB + 2) % 3);
        }
        GfxUtil.setCurrentFont(0);
        layoutItems(this.recordOffset);
        layoutRow(2, 30);
      }
      byte[] buf = MainCanvas.getBuffer(0);
      short offset = GfxUtil.readShort(buf, 4808);
      // While the track has cities left the hub shows the city name and item 3 shows string 34;
      // afterwards it shows seasonOverText and item 3 shows string 'Z'.
      if (((Arena.frameCount < 20) && (hardMode)) || (Arena.frameCount < 15))
      {
        this.nameText = this.cityNames[Arena.frameCount];
        buf[(this.recordOffset + 1 + 3 * 5 + 2)] = 34;
      } else {
        this.nameText = this.seasonOverText;
        buf[(this.recordOffset + 1 + 3 * 5 + 2)] = 'Z';
      }
      GfxUtil.writeString(this.nameText, buf, offset);
      layoutItems(this.recordOffset);
      break;
    }
    // Name entry: stepLimit 27 gives the letters a..z at positions 0..25 and an end mark at 26.
    case 284:
    {
      if (this.stateChanged) {
        this.timerRunning = true;
        this.stepLimit = 27;
        // The name is edited in place in the text slot of entry 117 (hardMode) or 116, both of
        // which saveRecords stores.
        if (hardMode)
          this.recordOffset = 5776;
        else {
          this.recordOffset = 5753;
        }
        this.nameLength = 0;
        this.stackTop = 0;
        GfxUtil.setCurrentFont(0);
        layoutItems(this.recordOffset);
        layoutRow(2, 9);
        layoutItems(this.recordOffset);
      }
      byte[] buf = MainCanvas.getBuffer(0);
      short off;
      if (hardMode)
        off = GfxUtil.readShort(buf, 4876);
      else {
        off = GfxUtil.readShort(buf, 4874);
      }
      int w = GfxUtil.stringWidth(buf, off);
      // The name is re-centered every tick: items from index 2 get x equal to half the width minus
      // half the name's width.
      setItemY(2, SpriteWorld.worldWidth / 2 - w / 2);
      break;
    }
    default:
      break;
    }

    // On entering a state, selectedIndex is rebuilt from the position left by the setup above.
    if (this.stateChanged) {
      this.selectedIndex = -1;
      if ((this.recordOffset != -1) && (this.stepLimit > 0)) {
        findRowIndex(this.recordOffset, this.position);
      }
    }
    this.stateChanged = false;
    return true;
  }

  /**
   * Draws string idx centered on the screen, first repainting the background when the third
   * argument is true, and restores the previous font. Index 86 blinks instead: it is drawn while
   * blinking is set, and blinkCounter climbs past 10 to turn it off, then falls below 1 to turn it
   * on again, giving about eleven calls shown and ten hidden.
   */
  public static final void drawTitle(Graphics g, int idx, boolean blink) {
    if (blink) {
      drawBackground(g);
    }
    byte[] buf = MainCanvas.getBuffer(0);

    int oldFont = GfxUtil.getCurrentFont();
    if ((idx == 86) && (blinking))
    {
      GfxUtil.setCurrentFont(0);
      int off = GfxUtil.readShort(buf, 4642 + 2 * idx);
      int w = GfxUtil.stringWidth(buf, off);
      GfxUtil.drawString(g, buf, off, (SpriteWorld.worldWidth - w) / 2, SpriteWorld.worldHeight / 2, 0, 0);

      GfxUtil.setCurrentFont(oldFont);
      blinkCounter += 1;
      if (blinkCounter > 10)
        blinking = false;
    } else {
      if (idx != 86) {
        GfxUtil.setCurrentFont(0);
        int off = GfxUtil.readShort(buf, 4642 + 2 * idx);
        int w = GfxUtil.stringWidth(buf, off);
        GfxUtil.drawString(g, buf, off, (SpriteWorld.worldWidth - w) / 2, SpriteWorld.worldHeight / 2, 0, 0);

        GfxUtil.setCurrentFont(oldFont);
        return;
      }
      if (!blinking) {
        blinkCounter -= 1;
        if (blinkCounter < 1)
          blinking = true;
      }
    }
  }

  public final void render(Graphics g) {
    // While storage work is staged, render only draws the message (string 84 or 85) and advances
    // the action so tick runs it next; nothing else is drawn that frame.
    if (this.pendingAction != 0) {
      switch (this.pendingAction) {
      case 1:
        drawTitle(g, 84, true);
        this.pendingAction = 2;
        return;
      case 3:
        drawTitle(g, 84, true);
        this.pendingAction = 4;
        return;
      case 5:
        drawTitle(g, 85, true);
        this.pendingAction = 6;
        break;
      default:
        break;
      }
      return;
    }
    // On the frame a state changes, tick has not yet run its setup, so nothing is drawn.
    if (this.stateChanged) {
      return;
    }

    switch (this.state) {
    case 0:
      // State 0 picks where this screen starts: from the menu it loads resources and runs the
      // splashes 2, 3 and 4; after a round it shows results (6), or the main menu when
      // Arena.aborted is set.
      if (this.fromMenu) {
        ensureLoaded(2);
        setState(2);
        break;
      }
      // A single round ran with the stat-2 upgrade zeroed, so the saved level is put back.
      if (subState == 24) {
        (hardMode ? upgradesB : upgradesA)[2] = seasonBoosts;
      }
      if (!Arena.aborted) {
        drawBackground(g);
        ensureLoaded(263);
        setState(6);
        break;
      }
      drawBackground(g);
      ensureLoaded(263);
      setState(263);
      break;
    case 2:
      g.setColor(17298);
      g.fillRect(0, 0, SpriteWorld.worldWidth, SpriteWorld.worldHeight);
      drawItems(g, this.recordOffset);
      // Splashes move on when their deadline passes or a key is pressed, loading the next step's
      // resources first.
      if ((this.timedOut) || (this.keyPressed)) {
        ensureLoaded(3);
        setState(3);
      }
      break;
    case 3:
      g.setColor(65957);
      g.fillRect(0, 0, SpriteWorld.worldWidth, SpriteWorld.worldHeight);
      drawItems(g, this.recordOffset);
      if ((this.timedOut) || (this.keyPressed)) {
        ensureLoaded(4);
        setState(4);
      }
      break;
    case 4:
      g.setColor(0);
      g.fillRect(0, 0, SpriteWorld.worldWidth, SpriteWorld.worldHeight);
      drawItems(g, this.recordOffset);
      drawButtonPair(g, 87, -1, true, 2);
      if ((this.timedOut) || (this.keyPressed)) {
        ensureLoaded(263);
        setState(263);
      }
      break;
    case 6:
    {
      byte[] buf = MainCanvas.getBuffer(0);
      drawBackground(g);
      drawColumns(g);
      drawTopBar(g);
      // Each unit stands on a column drawn at 10, 40 and 70 percent of the width; its y is moved
      // down by (q + 1) quarters of the space below it for drawing only, and restored afterwards
      // so the stored position stays as tick set it.
      for (int q = 0; q < 3; q++) {
        AnimSprite player = Arena.sortedUnits[q].sprite;
        int intervalY = (q + 1) * (SpriteWorld.worldHeight - player.posY - player.height - 9) / 4;
        int drawPos = player.posY + intervalY;
        int prevPosY = player.posY;
        switch (q) {
        case 0:
          player.posX = (SpriteWorld.worldWidth * 10 / 100);
          break;
        case 1:
          player.posX = (SpriteWorld.worldWidth * 40 / 100);
          break;
        case 2:
          player.posX = (SpriteWorld.worldWidth * 70 / 100);
          break;
        default:
          break;
        }
        int oldFont = GfxUtil.getCurrentFont();
        GfxUtil.setCurrentFont(2);
        int off = GfxUtil.readShort(buf, 4642 + 2 * (23 + Arena.sortedUnits[q].frame));
        int w = GfxUtil.stringWidth(buf, off);
        // The placement label's y depends on the unit's bonus as 8 × bonus + 22, so bonus 2 puts
        // it at 38.
        GfxUtil.drawString(g, buf, off, player.posX + (SpriteWorld.worldWidth / 5 / 2 - w / 2), Arena.sortedUnits[q].bonus * 5 + 3 * Arena.sortedUnits[q].bonus + 22, 0, 20);
        GfxUtil.setCurrentFont(oldFont);
        player.posY = drawPos;
        player.draw(g);
        player.posY = prevPosY;
      }
      // Season rounds also list the round's numbers at the bottom: hardMode shows points and
      // bonus, the other track bonus, earned and their total. Each number slot is blanked with
      // four spaces before the digits are written.
      if (subState == 278) {
        int oldFont = GfxUtil.getCurrentFont();

        GfxUtil.setCurrentFont(2);
        if (hardMode) {
          short tmp = GfxUtil.readShort(buf, 4784);
          int rctLabel = GfxUtil.stringWidth(buf, tmp);
          GfxUtil.drawString(g, buf, tmp, SpriteWorld.worldWidth / 12, SpriteWorld.worldHeight - 38, 0, 20);
          tmp = GfxUtil.readShort(buf, 4736);
          GfxUtil.writeString("    ", buf, tmp);
          GfxUtil.writeDecimal(Arena.units[selectedSlotA].points, buf, tmp);
          GfxUtil.drawString(g, buf, tmp, SpriteWorld.worldWidth / 12 + rctLabel + 4, SpriteWorld.worldHeight - 38, 0, 20);

          tmp = GfxUtil.readShort(buf, 4724);
          rctLabel = GfxUtil.stringWidth(buf, tmp);
          GfxUtil.drawString(g, buf, tmp, SpriteWorld.worldWidth / 12, SpriteWorld.worldHeight - 28, 0, 20);
          tmp = GfxUtil.readShort(buf, 4728);
          GfxUtil.writeString("    ", buf, tmp);
          GfxUtil.writeDecimal(bonus, buf, tmp);
          GfxUtil.drawString(g, buf, tmp, SpriteWorld.worldWidth / 12 + rctLabel + 4, SpriteWorld.worldHeight - 28, 0, 20);

          GfxUtil.setCurrentFont(0);
          GfxUtil.drawString(g, buf, GfxUtil.readShort(buf, 4642 + 2 * (23 + selectedSlotA)), SpriteWorld.worldWidth / 12, SpriteWorld.worldHeight - 48, 0, 20);
        }
        else
        {
          short tmp = GfxUtil.readShort(buf, 4724);
          int rctLabel = GfxUtil.stringWidth(buf, tmp);
          GfxUtil.drawString(g, buf, tmp, SpriteWorld.worldWidth / 12, SpriteWorld.worldHeight - 38, 0, 20);
          tmp = GfxUtil.readShort(buf, 4728);
          GfxUtil.writeString("    ", buf, tmp);
          GfxUtil.writeDecimal(bonus, buf, tmp);
          GfxUtil.drawString(g, buf, tmp, SpriteWorld.worldWidth / 12 + rctLabel + 4, SpriteWorld.worldHeight - 38, 0, 20);

          tmp = GfxUtil.readShort(buf, 4726);
          rctLabel = GfxUtil.stringWidth(buf, tmp);
          GfxUtil.drawString(g, buf, tmp, SpriteWorld.worldWidth / 12, SpriteWorld.worldHeight - 28, 0, 20);
          tmp = GfxUtil.readShort(buf, 4730);
          GfxUtil.writeString("    ", buf, tmp);
          GfxUtil.writeDecimal(this.earned, buf, tmp);
          GfxUtil.drawString(g, buf, tmp, SpriteWorld.worldWidth / 12 + rctLabel + 4, SpriteWorld.worldHeight - 28, 0, 20);

          int total = this.earned + bonus;
          tmp = GfxUtil.readShort(buf, 4732);
          rctLabel = GfxUtil.stringWidth(buf, tmp);
          GfxUtil.drawString(g, buf, tmp, SpriteWorld.worldWidth / 12, SpriteWorld.worldHeight - 18, 0, 20);
          tmp = GfxUtil.readShort(buf, 4734);
          GfxUtil.writeString("    ", buf, tmp);
          GfxUtil.writeDecimal(total, buf, tmp);
          GfxUtil.drawString(g, buf, tmp, SpriteWorld.worldWidth / 12 + rctLabel + 4, SpriteWorld.worldHeight - 18, 0, 20);

          GfxUtil.setCurrentFont(0);
          GfxUtil.drawString(g, buf, GfxUtil.readShort(buf, 4642 + 2 * (23 + selectedSlotB)), SpriteWorld.worldWidth / 12, SpriteWorld.worldHeight - 48, 0, 20);
        }

        GfxUtil.setCurrentFont(oldFont);
      }
      drawButtonPair(g, -1, 65, true, 2);
      drawItems(g, this.recordOffset);
      if ((this.timedOut) || (this.keyPressed)) {
        // Natural unit order is restored before leaving; single rounds return to the main menu and
        // season rounds go on to the standings.
        Arena.reorderUnits(0, 1, 2);
        if (subState == 24)
          setState(263);
        else
          setState(8);
      }
      break;
    }
    case 8:
      drawBackground(g);
      drawColumns(g);
      drawTopBar(g);
      for (int q = 0; q < 3; q++) {
        AnimSprite player = Arena.rankedUnits[q].sprite;
        int intervalY = (q + 1) * (SpriteWorld.worldHeight - player.posY - player.height - 9) / 4;
        int drawPos = player.posY + intervalY;
        int prevPosY = player.posY;
        switch (q) {
        case 0:
          player.posX = (SpriteWorld.worldWidth * 10 / 100);
          break;
        case 1:
          player.posX = (SpriteWorld.worldWidth * 40 / 100);
          break;
        case 2:
          player.posX = (SpriteWorld.worldWidth * 70 / 100);
          break;
        default:
          break;
        }

        player.posY = drawPos;
        player.draw(g);
        drawTeamCard(g, q, player.posX, player.posY + player.height + 3 + q, drawPos);
        player.posY = prevPosY;
      }
      drawButtonPair(g, -1, 66, true, 2);
      drawItems(g, this.recordOffset);
      // Leaving the standings pushes the main menu as the back target. At season end with a merge
      // result (selectedRow not -2) the summary (31) shows; otherwise progress is reloaded and the
      // hub shows.
      if ((this.timedOut) || (this.keyPressed)) {
        this.stack[(this.stackTop++)] = 263;
        if (((seasonOverA) && (!hardMode)) || ((seasonOverB) && (hardMode))) {
          if (this.selectedRow != -2)
            setState(31);
          else {
            queueTransitionB();
            setState(278);
          }
        }
        else {
          queueTransitionB();
          setState(278);
        }
      }
      break;
    case 11:
    case 12:
    case 13:
    {
      byte[] buf = MainCanvas.getBuffer(0);
      drawBackground(g);
      int i = -1;
      switch (this.state) {
      case 11:
        i = 57;
        break;
      case 12:
        i = 58;
        break;
      case 13:
        i = 59;
        break;
      default:
        break;
      }
      drawTopBar(g);
      int oldFont = GfxUtil.getCurrentFont();
      GfxUtil.setCurrentFont(0);
      int off = GfxUtil.readShort(buf, 4642 + 2 * i);
      int w = GfxUtil.stringWidth(buf, off);
      GfxUtil.drawString(g, buf, off, (SpriteWorld.worldWidth - w) / 2, 2, 0, 0);

      GfxUtil.setCurrentFont(oldFont);

      // Draws the page window matching tick's setup, then clips to it so scrolled items cannot
      // paint over the header or keys.
      int y = SpriteWorld.worldHeight / 5;
      int h = 2 * SpriteWorld.worldHeight / 3;
      g.setColor(9308675);
      g.fillRect(0, y - 2, SpriteWorld.worldWidth, 2);
      g.setColor(198243);
      g.fillRect(0, y, SpriteWorld.worldWidth, h);
      g.setColor(9308675);
      g.fillRect(0, y + h, SpriteWorld.worldWidth, 2);
      GfxUtil.getClip(g, this.clipRect);
      GfxUtil.setClipRect(g, 0, y, SpriteWorld.worldWidth, h);
      drawItems(g, this.recordOffset);
      GfxUtil.setClipState(g, this.clipRect);
      drawButtonPair(g, 64, -1, true, 2);
      break;
    }
    // States 14 and 15 each show message 84 for one frame; 14 leads to 15, whose tick setup builds
    // the game screen.
    case 14:
      drawBackground(g);
      drawTitle(g, 84, true);
      setState(15);
      break;
    case 15:
      drawBackground(g);
      drawTitle(g, 84, true);
      setState(18);
      break;
    case 16:
      drawBackground(g);
      drawTopBar(g);
      drawButtons(g);
      drawButtonPair(g, 64, 63, true, 2);
      drawItems(g, this.recordOffset);
      // Entry 0 queues a save and quits through state 17; entry 1 goes back.
      if (this.keyPressed) {
        switch (this.position) {
        case 0:
          queueTransitionC();
          setState(17);
          break;
        case 1:
          popState();
          break;
        default:
          break;
        }
      }
      break;
    case 25:
      drawBackground(g);
      drawTopBar(g);
      drawButtons(g);
      drawButtonPair(g, 64, 63, true, 2);
      drawItems(g, this.recordOffset);
      // Entry 0 starts a new season by queueing a reset and opening name entry; entry 1 reloads
      // saved progress and opens the hub.
      if (this.keyPressed) {
        switch (this.position) {
        case 0:
          queueTransitionA();
          setState(284);
          break;
        case 1:
          queueTransitionB();
          setState(278);
          break;
        default:
          break;
        }
      }
      break;
    case 26:
      drawBackground(g);
      drawTopBar(g);
      GfxUtil.setCurrentFont(2);
      // drawRow draws the five score strings of one table: the hardMode table (entries 101..105)
      // in state 26 and the other (96..100) in 27.
      drawRow(g, 24, 43, true);
      drawItems(g, this.recordOffset);
      drawButtonPair(g, 64, 14, true, 2);
      if (this.keyPressed) {
        setState(263);
      }
      break;
    case 27:
      drawBackground(g);
      drawTopBar(g);
      GfxUtil.setCurrentFont(2);
      drawRow(g, 24, 43, false);
      drawItems(g, this.recordOffset);
      drawButtonPair(g, 64, 13, true, 2);
      if (this.keyPressed) {
        setState(263);
      }
      break;
    case 29:
      drawBackground(g);
      drawHeaderIcon(g, this.position);
      drawMenuEntryRight(g, 86, 21);
      drawMenuEntry(g, 25, 21);
      drawItems(g, this.recordOffset);
      drawProgressBar(g);
      drawButtonPair(g, 64, 53, true, 2);
      // A purchase needs the stat below level 3 and enough money; it pays the price for the
      // current level, raises the level, starts the bar animation and queues a save. With moneyA
      // 2000 and stat 1 at level 1, 1500 is paid, 500 remains and the bar grows from 29 to 58.
      if (this.keyPressed) {
        if (hardMode) {
          if ((upgradesB[this.position] < 3) && (upgradeCosts[this.position][upgradesB[this.position]] <= moneyB)) {
            moneyB -= upgradeCosts[this.position][upgradesB[this.position]];
            upgradesB[this.position] += 1;
            animating = true;
            animPending = true;
            updateRange();
            queueTransitionC();
          }
        }
        else if ((upgradesA[this.position] < 3) && (upgradeCosts[this.position][upgradesA[this.position]] <= moneyA)) {
          moneyA -= upgradeCosts[this.position][upgradesA[this.position]];
          upgradesA[this.position] += 1;
          animating = true;
          animPending = true;
          updateRange();
          queueTransitionC();
        }
      }
      break;
    case 30:
      drawBackground(g);
      drawTopBar(g);
      drawButtons(g);
      drawButtonPair(g, -1, 63, true, 2);
      drawItems(g, this.recordOffset);
      if (this.keyPressed) {
        switch (this.position) {
        case 0:
          setState(263);
          break;
        case 1:
          setState(17);
          break;
        default:
          break;
        }
      }
      break;
    case 31:
    {
      byte[] buf = MainCanvas.getBuffer(0);
      drawBackground(g);
      drawTopBar(g);
      drawButtonPair(g, -1, 66, true, 2);
      int oldFont = GfxUtil.getCurrentFont();
      GfxUtil.setCurrentFont(2);
      short offset;
      // The player's season place: the rank of unit 0's total picks string 141, 142 or 143.
      if (hardMode)
        offset = GfxUtil.readShort(buf, 4642 + 2 * (141 + rank(0, scoresB)));
      else {
        offset = GfxUtil.readShort(buf, 4642 + 2 * (141 + rank(0, scoresA)));
      }

      drawItems(g, this.recordOffset);
      int labelPos = this.baseOffset + 40;
      short left = GfxUtil.readShort(buf, labelPos + 0);
      short top = GfxUtil.readShort(buf, labelPos + 2);
      int rowPos = this.baseOffset + 56;
      short rowY = GfxUtil.readShort(buf, rowPos + 2);
      short rowH = GfxUtil.readShort(buf, rowPos + 6);
      short label = GfxUtil.readShort(buf, 4918);
      int w = GfxUtil.stringWidth(buf, label);

      int off_h = 3 * GfxUtil.fontHeight(2) / 2;

      GfxUtil.drawString(g, buf, offset, left + w + 3, top, 0, 20);
      // If the total entered the table its row is named with string 141 + selectedRow; otherwise
      // two fixed lines are drawn in its place.
      if (this.selectedRow != -1) {
        short place = GfxUtil.readShort(buf, 4642 + 2 * (141 + this.selectedRow));
        GfxUtil.drawString(g, buf, label, left, rowY + rowH + 3, 0, 20);
        GfxUtil.drawString(g, buf, place, left + w + 3, rowY + rowH + 3, 0, 20);
      }
      else {
        short line1 = GfxUtil.readShort(buf, 4934);
        short line2 = GfxUtil.readShort(buf, 4936);
        GfxUtil.drawString(g, buf, line1, left, rowY + rowH + 3, 0, 20);
        GfxUtil.drawString(g, buf, line2, left, rowY + rowH + 3 + off_h, 0, 20);
      }

      GfxUtil.setCurrentFont(oldFont);
      // Leaving sets selectedRow back to -2 so the summary is not offered again, pushes the main
      // menu, reloads progress and opens the hub.
      if ((this.timedOut) || (this.keyPressed)) {
        this.selectedRow = -2;
        this.stack[(this.stackTop++)] = 263;

        queueTransitionB();
        setState(278);
      }
      break;
    }
    case 32:
    {
      byte[] buf = MainCanvas.getBuffer(0);
      drawBackground(g);
      drawTopBar(g);
      drawButtonPair(g, -1, 65, true, 2);
      GfxUtil.setCurrentFont(2);
      short offset;
      if (hardMode)
        offset = GfxUtil.readShort(buf, 4642 + 2 * (141 + rank(0, scoresB)));
      else {
        offset = GfxUtil.readShort(buf, 4642 + 2 * (141 + rank(0, scoresA)));
      }
      int labelPos = this.baseOffset + 40;
      short left = GfxUtil.readShort(buf, labelPos + 0);
      short top = GfxUtil.readShort(buf, labelPos + 2);
      short rowY = GfxUtil.readShort(buf, this.baseOffset + 56 + 2);
      short offset2;
      if (this.selectedRow != -1) {
        offset2 = GfxUtil.readShort(buf, 4920);
        GfxUtil.drawString(g, buf, GfxUtil.readShort(buf, 4642 + 2 * (141 + this.selectedRow)), left + 63, rowY + 10, 0, 20);
      } else {
        offset2 = GfxUtil.readShort(buf, 4938);
      }
      GfxUtil.drawString(g, buf, offset, left + 63, top, 0, 20);
      GfxUtil.drawString(g, buf, offset2, left, rowY + 10, 0, 20);
      drawItems(g, this.recordOffset);
      if ((this.timedOut) || (this.keyPressed)) {
        this.selectedRow = -2;
        this.stack[(this.stackTop++)] = 263;

        queueTransitionB();
        setState(278);
      }
      break;
    }
    case 263:
    {
      byte[] buf = MainCanvas.getBuffer(0);
      // The main menu is the root, so the back stack is emptied on every frame it shows.
      this.stackTop = 0;
      drawBackground(g);
      for (int q = 0; q < 3; q++) {
        // A bar is drawn behind each of rows 2, 4 and 6; only the middle one, the current entry,
        // flashes.
        drawFlashBar(g, GfxUtil.readShort(buf, this.baseOffset + (2 + q * 2) * 8 + 2), q == 1);
      }
      drawButtonPair(g, 60, 63, true, 2);
      drawItems(g, this.recordOffset);
      if (this.keyPressed) {
        // Entries 0 and 1 go through the mode prompt, 0 as a single round that also clears both
        // season-over flags and 1 as a season. Entry 3 toggles Arena.gameOver and keeps
        // Arena.locked equal to it.
        switch (this.position) {
        case 0:
          subState = 24;
          seasonOverA = false;
          seasonOverB = false;
          setState(275);
          break;
        case 1:
          subState = 278;
          setState(275);
          break;
        case 2:
          setState(26);
          break;
        case 3:
          Arena.gameOver = !Arena.gameOver;
          Arena.locked = Arena.gameOver;
          if (Arena.gameOver) {
          }
          break;
        case 4:
          setState(266);
          break;
        case 5:
          setState(16);
          break;
        default:
          break;
        }
      }
      break;
    }
    case 266:
      drawBackground(g);
      drawTopBar(g);
      drawButtons(g);
      drawButtonPair(g, 64, 63, true, 2);
      drawItems(g, this.recordOffset);
      if (this.keyPressed) {
        switch (this.position) {
        case 0:
          setState(11);
          break;
        case 1:
          setState(12);
          break;
        case 2:
          setState(13);
          break;
        default:
          break;
        }
      }
      break;
    case 275:
      drawBackground(g);
      drawTopBar(g);
      drawButtons(g);
      drawButtonPair(g, 64, 63, true, 2);
      drawItems(g, this.recordOffset);
      if (this.keyPressed) {
        // Entry 0 selects hardMode. A single round continues to the unit picker; a season goes to
        // the hub if that track's unit was already picked, otherwise to name entry.
        switch (this.position) {
        case 0:
          hardMode = true;
          break;
        case 1:
          hardMode = false;
          break;
        default:
          break;
        }

        switch (subState) {
        case 24:
          setState(276);
          break;
        case 278:
          if (hardMode) {
            if (unlockedB) {
              queueTransitionB();
              setState(278);
            }
            else {
              setState(284);
            }
          }
          else if (unlockedA) {
            queueTransitionB();
            setState(278);
          }
          else {
            setState(284);
          }
          break;
        default:
          break;
        }
      }
      break;
    case 276:
    {
      drawBackground(g);
      drawTopBar(g);
      drawSelectionLine(g, 17);
      AnimSprite preview = null;
      // offset picks the preview unit and is also stored in side for the round's setup.
      switch (this.offset) {
      case 0:
        side = this.offset;
        preview = Arena.previewUnitA.sprite;
        break;
      case 1:
        side = this.offset;
        preview = Arena.previewUnitB.sprite;
        break;
      default:
        break;
      }
      g.setColor(2942207);
      // Two nested rectangles, 5 and 4 pixels larger on each side, frame the highlighted unit's
      // sprite.
      g.fillRect(Arena.units[this.position].sprite.posX - 5, Arena.units[this.position].sprite.posY - 5, Arena.units[this.position].sprite.width + 10, Arena.units[this.position].sprite.height + 10);
      g.setColor(7122415);
      g.fillRect(Arena.units[this.position].sprite.posX - 4, Arena.units[this.position].sprite.posY - 4, Arena.units[this.position].sprite.width + 8, Arena.units[this.position].sprite.height + 8);
      preview.draw(g);
      drawButtonPair(g, 64, 63, true, 2);
      drawItems(g, this.recordOffset);
      // A season pick marks the track's unit as chosen and queues a progress reset before the hub;
      // a single round goes on to the city picker.
      if (this.keyPressed) {
        if (hardMode) {
          selectedSlotA = (byte)this.position;
        } else {
          selectedSlotB = (byte)this.position;
        }
        if (subState == 278) {
          if (hardMode) {
            unlockedB = true;
          } else {
            unlockedA = true;
          }
          queueTransitionA();
          setState(278);
          break;
        }
        setState(277);
      }
      break;
    }
    case 277:
      drawBackground(g);
      drawTopBar(g);
      drawProgressLabel(g, 3);
      // Arrows show only when there is a choice: the hardMode track offers more than one city once
      // levelB is above 15, and the other track always offers at least three.
      if (((levelB > 15) && (hardMode)) || (!hardMode)) {
        this.arrows.currentFrame = 1;
        this.arrows.setPosition(SpriteWorld.worldWidth / 2 - this.arrows.width / 2 + 2, (SpriteWorld.worldHeight - 52 + 2) / 2 + 4);
        this.arrows.draw(g);
        this.arrows.currentFrame = 3;
        this.arrows.setPosition(SpriteWorld.worldWidth / 2 - this.arrows.width / 2 + 2, (SpriteWorld.worldHeight + 52 + 2) / 2 - 15);
        this.arrows.draw(g);
      }
      drawButtonPair(g, 64, 63, true, 2);
      drawItems(g, this.recordOffset);
      // On a key the selected unit is put first, then state 14 shows the message and 15 starts the
      // round.
      if (((this.state == 9) && (this.timedOut)) || (this.keyPressed)) {
        if (hardMode) {
          Arena.reorderUnits(selectedSlotA, (selectedSlotA + 1) % 3, (selectedSlotA + 2) % 3);
        } else {
          Arena.reorderUnits(selectedSlotB, (selectedSlotB + 1) % 3, (selectedSlotB + 2) % 3);
        }
        setState(14);
      }
      break;
    case 278:
    {
      byte[] buf = MainCanvas.getBuffer(0);
      drawBackground(g);
      drawTopBar(g);
      drawButtons(g);
      drawSelectionLine(g, 92);
      int oldFont = GfxUtil.getCurrentFont();
      GfxUtil.setCurrentFont(1);
      if (((seasonOverA) && (!hardMode)) || ((seasonOverB) && (hardMode))) {
        int off = GfxUtil.readShort(buf, 4716);
        GfxUtil.drawString(g, buf, off, (SpriteWorld.worldWidth - GfxUtil.stringWidth(buf, off)) / 2, (SpriteWorld.worldHeight - GfxUtil.fontHeight(1)) * 3 / 4, 0, 0);
      } else {
        int off = GfxUtil.readShort(buf, 4808);
        int x = (SpriteWorld.worldWidth - GfxUtil.stringWidth(buf, off)) / 2;
        GfxUtil.drawString(g, buf, off, x, 92, 0, 0);
      }
      GfxUtil.setCurrentFont(oldFont);
      drawButtonPair(g, 66, 63, true, 2);
      drawItems(g, this.recordOffset);
      if (this.keyPressed) {
        // Entry 0 plays: at season end it shows the standings with the main menu as back target,
        // otherwise it starts the round directly through state 15. Entry 1 opens the upgrade shop
        // and entry 2 the season prompt.
        switch (this.position) {
        case 0:
          if (((seasonOverA) && (!hardMode)) || ((seasonOverB) && (hardMode))) {
            this.stackTop = 0;
            this.stack[(this.stackTop++)] = 263;
            setState(8);
            break;
          }
          if (hardMode) {
            Arena.reorderUnits(selectedSlotA, (selectedSlotA + 1) % 3, (selectedSlotA + 2) % 3);
          } else {
            Arena.reorderUnits(selectedSlotB, (selectedSlotB + 1) % 3, (selectedSlotB + 2) % 3);
          }
          setState(15);
          break;
        case 1:
          setState(29);
          break;
        case 2:
          setState(25);
          break;
        default:
          break;
        }
      }
      break;
    }
    case 284:
    {
      byte[] buf = MainCanvas.getBuffer(0);
      drawBackground(g);
      drawTopBar(g);
      // The left key label appears only once there is a letter to delete.
      if (this.nameLength == 0)
        drawButtonPair(g, -1, 63, true, 2);
      else {
        drawButtonPair(g, 121, 63, true, 2);
      }
      int offset;
      if (hardMode)
        offset = GfxUtil.readShort(buf, 4876);
      else {
        offset = GfxUtil.readShort(buf, 4874);
      }
      char ch;
      // A pending backspace shortens the name and writes a terminator over the last letter;
      // otherwise the candidate letter, or '+' for position 26, is written at the cursor followed
      // by a terminator, so the preview is always a terminated string.
      if ((this.backspacePressed) && (this.nameLength > 0)) {
        ch = '\000';
        this.nameLength -= 1;
        this.backspacePressed = false;
      } else {
        ch = this.position < 26 ? (char)(97 + this.position) : '+';
      }
      buf[(offset + this.nameLength)] = ((byte)ch);
      buf[(offset + this.nameLength + 1)] = 0;

      int oldFont = GfxUtil.getCurrentFont();
      GfxUtil.setCurrentFont(0);
      int txt = GfxUtil.readShort(buf, 4886);
      int w = GfxUtil.stringWidth(buf, txt);
      GfxUtil.drawString(g, buf, txt, (SpriteWorld.worldWidth - w) / 2, SpriteWorld.worldHeight - 35, 0, 0);

      GfxUtil.setCurrentFont(oldFont);

      drawItems(g, this.recordOffset);
      // Confirming keeps the shown character and entry continues until seven characters or the end
      // mark, which is then erased. At least one letter moves on to the unit picker: 'a' then '+'
      // leaves nameLength 2 and moves on, while '+' alone leaves an empty name and nameLength back
      // at 0.
      if (this.keyPressed) {
        this.nameLength += 1;
        if ((this.nameLength < 7) && (this.position != 26))
          break;
        if (this.nameLength >= 7)
          buf[(offset + this.nameLength)] = 0;
        if (this.position == 26) {
          buf[(offset + this.nameLength - 1)] = 0;
        }
        if (this.nameLength > 1) {
          setState(276);
          break;
        }
        if (this.position == 26) {
          this.nameLength -= 1;
        }
      }
      break;
    }
    default:
      break;
    }

    // Each key press counts for one frame only.
    this.keyPressed = false;
  }

  /**
   * Loads resources in cumulative steps, each run once per instance: 2 allocates the 8520-byte
   * buffer and reads /menu.bin if needed, writes fixed digits into the text slot whose offset is
   * stored at 5176, takes baseOffset and builds three fonts from two images; 3 and 4 add one image
   * each; 263 adds sprites, units and city names. Asking for a level also loads every lower step
   * not yet loaded.
   */
  private void ensureLoaded(int level) {
    if (images == null) {
      images = new Image[70];
    }

    if (level >= 2) { if (this.loadedLevel >= 2) {
      } else {
        if (MainCanvas.scratchBuffer == null) {
          MainCanvas.allocateBuffer(8520);
          GfxUtil.readResource("/menu.bin", MainCanvas.scratchBuffer, true);
        }
        byte[] buf = MainCanvas.getBuffer(0);
        int off = GfxUtil.readShort(buf, 5176);
        GfxUtil.writeDecimal(1, buf, off);
        GfxUtil.writeDecimal(4, buf, off + 2);
        GfxUtil.writeDecimal(0, buf, off + 3);
        GfxUtil.writeDecimal(0, buf, off + 5);
        // baseOffset is the first entry of the offset table at 4642, the same table through which
        // strings are found as 4642 + 2 × index.
        this.baseOffset = (GfxUtil.readShort(buf, 4642));
        loadImage(8, "/F0.png");
        loadImage(10, "/F2.png");

        GfxUtil.setFont(images[8], buf, 7193, 0);

        GfxUtil.setFont(images[10], buf, 7336, 1);
        GfxUtil.setFont(images[10], buf, 7336, 2);
        this.loadedLevel = 2;
      }
    }

    if (level >= 3) { if (this.loadedLevel >= 3) {
      } else {
        loadImage(0, "/M3.png");

        this.loadedLevel = 3;
      }
    }

    if (level >= 4) { if (this.loadedLevel >= 4) {
      } else {
        loadImage(3, "/M0.png");

        this.loadedLevel = 4;
      }
    }

    if (level >= 263)
    {
      if (this.loadedLevel >= 263) {
        return;
      }

      loadImage(37, "/H0.png");

      loadImage(11, "/S1.png");

      // Slots 15 and 19 share image 11's object, so item records naming those indices draw the
      // same image.
      images[15] = images[11];
      images[19] = images[11];

      this.arrows = new AnimSprite(new Image[] { images[37] }, 6916);

      Arena.initUnits(1, 1, 1);
      if (this.cityNames == null) {
        this.cityNames = new String[20];
        this.cityNames[0] = "madrid, es";
        this.cityNames[1] = "lisboa, pt";
        this.cityNames[2] = "shangai, ch";
        this.cityNames[3] = "paris, fr";
        this.cityNames[4] = "roma, it";
        this.cityNames[5] = "barcelona, es";
        this.cityNames[6] = "amsterdam, nl";
        this.cityNames[7] = "nueva york, usa";
        this.cityNames[8] = "londres, gb";
        this.cityNames[9] = "berlin, de";
        this.cityNames[10] = "tokio, jp";
        this.cityNames[11] = "sidney, au";
        this.cityNames[12] = "valencia, es";
        this.cityNames[13] = "sao paulo, br";
        this.cityNames[14] = "montecarlo, mo";
        this.cityNames[15] = "estambul, tk";
        this.cityNames[16] = "ontario, ca";
        this.cityNames[17] = "buenos aires, ar";
        this.cityNames[18] = "ciudad del cabo, sa";
        this.cityNames[19] = "kuwait, kw";
      }
      this.loadedLevel = 263;
    }
  }

  /**
   * Drops image slots 0, 1, 3 and 4 and the city names and asks for garbage collection before the
   * game screen is built; loadedLevel keeps its value.
   */
  public final void releaseImages() {
    images[1] = null; images[0] = null; images[3] = null; images[4] = null;
    this.cityNames = null;
    System.gc();
  }

  /**
   * Fills a slot only while it is empty; a failed load leaves it null, and a filled slot is left
   * alone with a console note.
   */
  public static final void loadImage(int index, String path) {
    if (images[index] == null) {
      try {
        images[index] = Image.createImage(path); return;
      }
      catch (IOException ex) {
        return;
      }
    }
    System.out.print("[**] ");
    System.out.print(path);
    System.out.println(" is already loaded.");
  }

  /**
   * Leaving a state with bit 0x100 pushes it for popState: 263 (0x107) is pushed when the main
   * menu opens a submenu, while splash state 2 is not.
   */
  private void setState(int state) {
    if ((this.state & 0x100) != 0) {
      this.stack[(this.stackTop++)] = this.state;
    }
    this.state = state; this.stateChanged = true;
  }

  /**
   * With an empty stack the back key does nothing.
   */
  private void popState() {
    if (this.stackTop > 0) {
      this.state = this.stack[(--this.stackTop)]; this.stateChanged = true;
    }
  }

  // Two passes over the item records: the first measures every item, the second positions it.
  private void layoutItems(int entryOffset)
  {
    byte[] buf = MainCanvas.getBuffer(0);
    // Each item record is five bytes after the count: type, code, ptr, extra and a parameter byte.
    // Each output slot is eight bytes: x, y, width, height.
    byte pairCount = buf[entryOffset];
    int x = 0;
    int y = 0;
    int w = 0;
    int h = 0;
    for (int pass = 0; pass < 2; pass++) {
      int line = 1;
      int group = -1;
      int groupX = 0;
      int groupY = 0;
      // Outside any group the bounds are the whole screen, so the centering flags center on the
      // screen.
      int maxW = SpriteWorld.worldWidth;
      int maxH = SpriteWorld.worldHeight;
      int groupDst = this.baseOffset;
      int prevPair = -1;
      int prevDst = -1;
      int nestFlag = 0;
      int dst = this.baseOffset;
      for (int i = 0; i <= pairCount && i != pairCount; i++) {
        int pair = entryOffset + 1 + i * 5;
        byte type = buf[pair];
        byte code = buf[(pair + 1)];
        int ptr = 0xFF & buf[(pair + 2)];
        byte extra = buf[(pair + 3)];
        int isMono = 0;
        byte style = 0;
        // Code bit 0x40 makes ptr relative to the item index: ptr 5 on item 3 reads entry 8.
        if ((code & 0x40) != 0) {
          ptr += i;
        }
        switch (type) {
        // Text width is measured in the font picked by the parameter's top two bits (both set
        // gives 2, 0x40 alone 0, 0x80 alone 1); bits 0 or 1 add 12 pixels of height for the band
        // drawItems paints.
        case 1:
          if ((isMono = (code & 0x10) != 0 ? 1 : 0) != 0) {
            style = buf[(pair + 4)];
          }
          if (pass == 0) {
            int oldFont;
            int font = oldFont = GfxUtil.getCurrentFont();
            int useOutline = 0;
            int isItalic = 0;
            if (isMono != 0) {
              if ((style & 0xC0) == 192) font = 2;
              else if ((style & 0x40) == 64) font = 0;
              else if ((style & 0x80) == 128) font = 1;
              useOutline = (style & 1) != 0 ? 1 : 0;
              isItalic = (style & 2) != 0 ? 1 : 0;
            }
            int str = GfxUtil.readShort(buf, 4642 + 2 * ptr);
            GfxUtil.setCurrentFont(font);
            w = GfxUtil.stringWidth(buf, str);
            h = GfxUtil.fontHeight(font);
            if ((useOutline != 0) || (isItalic != 0)) {
              h += 12;
            }
            GfxUtil.setCurrentFont(oldFont);
          }
          break;
        // Image width is one frame of a strip whose frame count is the parameter's low nibble when
        // code bit 0x20 is set.
        case 2:
          if (pass == 0) {
            int nx = 1;
            if ((code & 0x20) != 0) nx = buf[(pair + 4)] & 0xF;
            Image img = images[ptr];
            w = img.getWidth() / nx;
            h = img.getHeight();
          }
          break;
        // Fixed box: width from the ptr byte and height from the parameter byte, the byte that
        // layoutRow and the text-page setup write into.
        case 3:
          w = buf[(pair + 2)];
          h = buf[(pair + 4)];
          break;
        // Group headers take no space; type 8 stacks its members vertically, type 9 places them
        // side by side.
        case 8:
        case 9:
          nestFlag = type == 8 ? 1 : 0;
          if (pass == 0) {
            w = 0;
            h = 0;
          }
          break;
        default:
          break;
        }

        // Pass 0 stores each size and grows the open group: vertical groups add heights and keep
        // the widest width, horizontal ones add widths and keep the tallest; members 10 and 12
        // high stack to 22.
        if (pass == 0) {
          GfxUtil.writeShort(buf, dst + 4, (short)w);
          GfxUtil.writeShort(buf, dst + 6, (short)h);
          if (group > -1) {
            if (line != 0) { maxW = Math.max(maxW, w); maxH += h; }
            else { maxW += w; maxH = Math.max(maxH, h); }
            GfxUtil.writeShort(buf, groupDst + 4, (short)maxW);
            GfxUtil.writeShort(buf, groupDst + 6, (short)maxH);
          }
        } else {
          w = GfxUtil.readShort(buf, dst + 4);
          h = GfxUtil.readShort(buf, dst + 6);
          // Pass 1: the first member sits at the group origin and each next one directly below or
          // to the right of the previous slot.
          if (prevPair == -1) {
            x = groupX;
            y = groupY;
          } else {
            short px = GfxUtil.readShort(buf, prevDst);
            short py = GfxUtil.readShort(buf, prevDst + 2);
            short pw = GfxUtil.readShort(buf, prevDst + 4);
            short ph = GfxUtil.readShort(buf, prevDst + 6);
            if (line != 0) { x = groupX; y = py + ph; }
            else { x = px + pw; y = groupY; }
          }
          // extra bit 0 centers across the group width and bit 2 within its height; an item 40
          // wide in a 100-wide group sits 30 pixels in.
          if ((extra & 0x1) != 0) { x = groupX + (maxW - w) / 2; }
          if ((extra & 0x4) != 0) { y = groupY + (maxH - h) / 2; }
          // Parameter bits 4 and 5 indent text by 5, 15 or 25 pixels.
          if ((isMono != 0) && ((style & 0x30) != 0)) {
            switch ((style & 0x30) >> 4) {
            case 1:
              x += 5;
              break;
            case 2:
              x += 15;
              break;
            case 3:
              x += 25;
              break;
            default:
              break;
            }
          }

          GfxUtil.writeShort(buf, dst, (short)x);
          GfxUtil.writeShort(buf, dst + 2, (short)y);
        }

        // Items with type bit 8 open or continue a group.
        if ((type & 0x8) != 0) {
          // A higher ptr opens a new group: the old one's header slot goes into bounds and this
          // item's position and size become the new origin and bounds. An equal ptr chains the
          // item inside the current group.
          if (group < ptr)
          {
            if (group > -1) {
              this.bounds[(2 * group)] = -1;
              this.bounds[(2 * group + 1)] = groupDst;
            }
            line = nestFlag;
            group = ptr;
            groupX = x;
            groupY = y;
            maxW = w;
            maxH = h;
            groupDst = dst;
            prevPair = -1;
            prevDst = -1;
          }
          else if (group == ptr)
          {
            prevPair = pair;
            prevDst = dst;
          }
        } else {
          // Items outside the group bit chain from the previous slot.
          prevPair = pair;
          prevDst = dst;
        }
        dst += 8;
      }
    }
  }

  private void drawItems(Graphics g, int entryOffset)
  {
    byte[] buf = MainCanvas.getBuffer(0);
    byte pairCount = buf[entryOffset];
    int off = 0;

    for (int i = 0; i < pairCount; i++) {
      int pair = entryOffset + 1 + 5 * i;
      int dst = this.baseOffset;
      byte type = buf[pair];
      byte code = buf[(pair + 1)];
      int addr = 0xFF & buf[(pair + 2)];
      // The slot cursor moves on only for items with code bit 0x4; other items use position and
      // size 0 and take no slot.
      int useBox = (code & 0x4) != 0 ? 1 : 0;
      int x = 0; int y = 0; int w = 0; int h = 0;
      if (useBox != 0) {
        x = GfxUtil.readShort(buf, dst + off); y = GfxUtil.readShort(buf, dst + off + 2); w = GfxUtil.readShort(buf, dst + off + 4);
        h = GfxUtil.readShort(buf, dst + off + 6); off += 8;
      }
      if ((code & 0x40) != 0) addr += i;
      // Items wholly above or below the visible band are skipped.
      if (y + h < this.scrollPos + this.viewTop) continue;
      if (y > this.scrollPos + this.viewBottom) {
        continue;
      }

      switch (type) {
      case 1:
      {
        int hasLine2 = (code & 0x10) != 0 ? 1 : 0;

        int oldFont = GfxUtil.getCurrentFont();
        int fontId = oldFont;
        int useOutline = 0; int hasLine = 0; int hasLineB = 0; int center = 0;

        if (hasLine2 != 0) {
          byte parm = buf[(pair + 4)];
          if ((parm & 0xC0) == 192) fontId = 2;
          else if ((parm & 0x40) == 64) fontId = 0;
          else if ((parm & 0x80) == 128) fontId = 1;
          useOutline = (parm & 4) != 0 ? 1 : 0;
          hasLine = (parm & 1) != 0 ? 1 : 0;
          hasLineB = (parm & 2) != 0 ? 1 : 0;
          center = (parm & 8) != 0 ? 1 : 0;
        }
        int pixelAdvanceY = 0;

        // Parameter bits 0 and 1 paint a band from 4 pixels below the item top across the screen
        // and push the text 7 pixels down.
        if ((hasLine != 0) || (hasLineB != 0)) {
          g.setColor(5309950);
          g.fillRect(0, 4 + y - this.scrollPos, SpriteWorld.worldWidth, h - 4);
          pixelAdvanceY += 7;
        }

        boolean hasLine3 = (useOutline != 0) || (hasLineB != 0) || (center != 0);

        int str = GfxUtil.readShort(buf, 4642 + 2 * addr);
        GfxUtil.setCurrentFont(fontId);
        GfxUtil.drawString(g, buf, str, x, y + pixelAdvanceY - this.scrollPos, 0, 20);
        // Bits 1, 2 or 3 draw a white-over-black underline, starting at the screen edge with bit 1
        // and running to the right edge with bit 3, otherwise spanning the item. Bit 0 alone draws
        // the line pair at mid height on both sides of the text, leaving 2 pixels clear.
        if (hasLine3) {
          int lineStart = hasLineB != 0 ? 0 : x;
          int lineEnd = center != 0 ? SpriteWorld.worldWidth : x + w;
          int lineY = y + pixelAdvanceY + GfxUtil.fontHeight(0) - 1 - this.scrollPos + 2;
          g.setColor(16777215);
          g.drawLine(lineStart, lineY, lineEnd, lineY);

          g.setColor(0);
          g.drawLine(lineStart, lineY + 1, lineEnd, lineY + 1);
        } else if (hasLine != 0) {
          int lineY = y + h / 2 - this.scrollPos;

          g.setColor(16777215);
          g.drawLine(0, lineY, x - 2, lineY);
          g.drawLine(x + w + 2, lineY, SpriteWorld.worldWidth, lineY);

          g.setColor(0);
          g.drawLine(0, lineY + 1, x - 2, lineY + 1);
          g.drawLine(x + w + 2, lineY + 1, SpriteWorld.worldWidth, lineY + 1);
        }

        GfxUtil.setCurrentFont(oldFont);
        break;
      }
      case 2:
      {
        int nx = 1; int fx = 0;
        if ((code & 0x20) != 0) { nx = buf[(pair + 4)] & 0xF; fx = buf[(pair + 4)] >> 4;
        }

        int fmPtr = 0;

        // Multi-frame strips are clipped to one frame width.
        if (nx != 1) {
          GfxUtil.getClip(g, this.clipRect);
          GfxUtil.setClipRect(g, x, y, w, h);
          // fx picks a fixed frame fx - 1, and fx 0 follows this.frame; frame 2 of 20-wide frames
          // shifts the strip 40 pixels left inside the clip.
          fmPtr = (fx == 0 ? this.frame : fx - 1) * w;
        }
        // scrollPos is lowered by 5 around the draw, so images appear 5 pixels below their slot;
        // it is restored right after.
        this.scrollPos -= 5;
        g.drawImage(images[addr], x - fmPtr, y - this.scrollPos, 20);
        this.scrollPos += 5;
        if (nx != 1) {
          GfxUtil.setClipState(g, this.clipRect);
        }
        break;
      }
      default:
        break;
      }
    }
  }

  /**
   * Writes the given value as the x coordinate, the first short of each slot, of every item from
   * endOffset to the end of the current record.
   */
  private void setItemY(int endOffset, int y) {
    byte[] buf = MainCanvas.getBuffer(0);
    byte pairCount = buf[this.recordOffset];

    for (int i = endOffset; i < pairCount; i++)
      GfxUtil.writeShort(buf, this.baseOffset + i * 8, (short)y);
  }

  /**
   * Spreads the items from startIndex on down the space left below item startIndex - 1 and above a
   * yPad strip, treating them as spacer and row pairs with each row one font-0 line tall. The
   * spacer sizes from computeGrid go into the parameter byte of items startIndex, startIndex + 2
   * and so on, and take effect on the next layoutItems.
   */
  private void layoutRow(int startIndex, int yPad)
  {
    byte[] buf = MainCanvas.getBuffer(0);
    byte pairCount = buf[this.recordOffset];

    int dst = this.baseOffset + startIndex * 8;
    int h = SpriteWorld.worldHeight - yPad;
    if (startIndex > 0) {
      h -= GfxUtil.readShort(buf, dst - 8 + 2) + GfxUtil.readShort(buf, dst - 8 + 6);
    }
    computeGrid(h, 2, 1, (pairCount - startIndex) / 2, GfxUtil.fontHeight(0), this.rowPosition);

    for (int i = startIndex; i < pairCount; i += 2) {
      int r = this.rowPosition[(i == startIndex ? 0 : 1)];
      buf[(this.recordOffset + 1 + i * 5 + 4)] = ((byte)r);
    }
  }

  /**
   * Splits the space left after cells of size cellW into a margin at each end and a gap between
   * cells, in the ratio margin : gap, putting any remainder half at the start. Total 150, 3 cells
   * of 10, margin 2 and gap 1 give free 120, unit 120/6 = 20, a first offset of 40 and gaps of 20.
   */
  private void computeGrid(int totalW, int margin, int gap, int cells, int cellW, int[] arr) {
    int cellWidths = totalW - cells * cellW;
    int denom = margin * 2 + (cells - 1) * gap;
    int f = cellWidths / denom;
    arr[0] = (margin * f + cellWidths % denom / 2);
    arr[1] = (gap * f);
  }

  /**
   * Draws a bar behind the rows at items 3, 5, 7 and so on, 16 bytes apart from slot 3, one per
   * spacer and row pair after the first two items; the row matching position flashes.
   */
  private void drawButtons(Graphics g) {
    byte[] buf = MainCanvas.getBuffer(0);
    int dst = this.baseOffset + 24;
    int count = (buf[this.recordOffset] - 2) / 2;
    for (int i = 0; i < count; i++) {
      int selected = this.position == i ? 1 : 0;

      short item = GfxUtil.readShort(buf, dst + 16 * i + 2);
      if (selected != 0)
        drawFlashBar(g, item, true);
      else
        drawFlashBar(g, item, false);
    }
  }

  /**
   * Draws the soft-key labels along the bottom edge, a on the left and b on the right; -1 leaves
   * that side empty.
   */
  public static final void drawButtonPair(Graphics g, int a, int b, boolean on, int fontIndex) {
    drawLabelButton(g, a, on, fontIndex);
    drawButton(g, b, on, fontIndex);
  }

  /**
   * Right-hand box, 32 pixels wide or 36 for string 13, 37 pixels from the right edge in the
   * bottom 10 pixels, with its label centered.
   */
  private static void drawButton(Graphics g, int idx, boolean active, int font)
  {
    if (idx == -1) return;

    byte[] buf = MainCanvas.getBuffer(0);
    int height = SpriteWorld.worldHeight;
    int oldFont = GfxUtil.getCurrentFont();
    GfxUtil.setCurrentFont(font);
    int w = 32;

    int off = GfxUtil.readShort(buf, 4642 + 2 * idx);
    int sw = GfxUtil.stringWidth(buf, off);
    int right = SpriteWorld.worldWidth - 32 - 5;
    if (idx == 13) w = 36;

    g.setColor(67070);
    g.fillRect(right, height - 10, w, 9);
    g.setColor(0);
    g.fillRect(right + 1, height - 9, w - 2, 8);

    GfxUtil.drawString(g, buf, off, right + (w - sw) / 2, height - 9, 0, 0);

    GfxUtil.setCurrentFont(oldFont);
  }

  /**
   * Left-hand box, 32 pixels wide and 5 from the left edge; the label is always drawn in font 2.
   */
  private static void drawLabelButton(Graphics g, int idx, boolean active, int font)
  {
    if (idx == -1) return;

    byte[] buf = MainCanvas.getBuffer(0);
    int height = SpriteWorld.worldHeight;
    int oldFont = GfxUtil.getCurrentFont();

    GfxUtil.setCurrentFont(2);

    int off = GfxUtil.readShort(buf, 4642 + 2 * idx);
    int sw = GfxUtil.stringWidth(buf, off);
    int left = 5;

    g.setColor(active ? 67070 : 67070);
    g.fillRect(left, height - 10, 32, 9);
    g.setColor(0);
    g.fillRect(left + 1, height - 9, 30, 8);

    GfxUtil.drawString(g, buf, off, left + (32 - sw) / 2, height - 9, 0, 0);

    GfxUtil.setCurrentFont(oldFont);
  }

  /**
   * Draws a 16-pixel bar around an 8-pixel black band at top, with four graded lines above and
   * four below; the active bar's outer colours change with flashPhase.
   */
  private void drawFlashBar(Graphics g, int top, boolean active) {
    int q = SpriteWorld.worldWidth;
    if (active) {
      int c0; int c1; int c2;
      switch (flashPhase) {
      case 0:
      case 1:
      case 2:
      case 3:
        c0 = 2043763;
        c1 = 2706128;
        c2 = 2905855;
        break;
      case 4:
      case 5:
      case 6:
      case 7:
        c0 = 2706128;
        c1 = 2905855;
        c2 = 1907701;
        break;
      case 8:
      case 9:
      case 10:
      case 11:
        c0 = 2905855;
        c1 = 1907701;
        c2 = 1907701;
        break;
      case 12:
      case 13:
      case 14:
      case 15:
        c0 = 1907701;
        c1 = 1907701;
        c2 = 1907701;
        break;
      default:
        c0 = 2043763;
        c1 = 2706128;
        c2 = 2905855;
      }
      g.setColor(c0);
      g.fillRect(0, top - 4, q, 1);
      g.setColor(c1);
      g.fillRect(0, top - 3, q, 1);
      g.setColor(c2);
      g.fillRect(0, top - 2, q, 1);
      g.setColor(1907701);
      g.fillRect(0, top - 1, q, 1);
      g.setColor(0);
      g.fillRect(0, top, q, 8);
      g.setColor(1907701);
      g.fillRect(0, top + 8, q, 1);
      g.setColor(c2);
      g.fillRect(0, top + 9, q, 1);
      g.setColor(c1);
      g.fillRect(0, top + 10, q, 1);
      g.setColor(c0);
      g.fillRect(0, top + 11, q, 1);
      // The pulse advances every second frame.
      if (flashToggle) {
        // Phases run 0..14 and then wrap, so one pulse takes 30 active draws.
        if (flashPhase < 14) flashPhase += 1; else
          flashPhase = 0;
        flashToggle = false;
      }
      else
        flashToggle = true;
    }
    else
    {
      g.setColor(2054259);
      g.fillRect(0, top - 4, q, 1);
      g.setColor(3770798);
      g.fillRect(0, top - 3, q, 1);
      g.setColor(2931967);
      g.fillRect(0, top - 2, q, 1);
      g.setColor(2942207);
      g.fillRect(0, top - 1, q, 1);
      g.setColor(21425);
      g.fillRect(0, top, q, 8);
      g.setColor(2942207);
      g.fillRect(0, top + 8, q, 1);
      g.setColor(2931967);
      g.fillRect(0, top + 9, q, 1);
      g.setColor(3770798);
      g.fillRect(0, top + 10, q, 1);
      g.setColor(2054259);
      g.fillRect(0, top + 11, q, 1);
    }
  }

  /**
   * Header strip from y 1 to 12: graded lines around a 6-pixel black band.
   */
  private void drawTopBar(Graphics g)
  {
    int q = SpriteWorld.worldWidth;

    g.setColor(255);
    g.fillRect(0, 1, q, 1);
    g.setColor(136);
    g.fillRect(0, 2, q, 1);
    g.setColor(0);
    g.fillRect(0, 3, q, 1);
    g.setColor(0);
    g.fillRect(0, 4, q, 6);
    g.setColor(0);
    g.fillRect(0, 10, q, 1);
    g.setColor(136);
    g.fillRect(0, 11, q, 1);
    g.setColor(255);
    g.fillRect(0, 12, q, 1);
  }

  /**
   * Three podium columns at 10, 40 and 70 percent of the width, a fifth wide, starting 2 percent
   * down and reaching half, 65 and 80 percent of the height. Each is four nested fills for a
   * bevelled edge, with a label from the slots at 4718, 4720 and 4722 placed about a sixth of the
   * height above its bottom.
   */
  private void drawColumns(Graphics g) {
    int row = SpriteWorld.worldHeight;
    int q = SpriteWorld.worldWidth;
    int x = q * 20 / 100;
    int y = row * 2 / 100;
    byte[] buf = MainCanvas.getBuffer(0);

    int oldFont = GfxUtil.getCurrentFont();

    GfxUtil.setCurrentFont(1);

    int right = q * 10 / 100;
    int bottom = row / 2;
    g.setColor(2942207);
    g.fillRect(right, y, x, bottom);
    g.setColor(2905855);
    g.fillRect(right + 1, y, x - 2, bottom - 1);
    g.setColor(1907701);
    g.fillRect(right + 2, y, x - 4, bottom - 2);
    g.setColor(131249);
    g.fillRect(right + 3, y, x - 6, bottom - 3);
    int off = 0;

    off += GfxUtil.readShort(buf, 4718);
    int strW = GfxUtil.stringWidth(buf, off);
    GfxUtil.drawString(g, buf, off, right + 1 + (x / 2 - strW / 2), bottom - SpriteWorld.worldHeight / 6 - 9, 0, 20);

    right = q * 40 / 100;
    bottom = row * 65 / 100;
    g.setColor(2942207);
    g.fillRect(right, y, x, bottom);
    g.setColor(2905855);
    g.fillRect(right + 1, y, x - 2, bottom - 1);
    g.setColor(1907701);
    g.fillRect(right + 2, y, x - 4, bottom - 2);
    g.setColor(131249);
    g.fillRect(right + 3, y, x - 6, bottom - 3);
    off = 0;

    off += GfxUtil.readShort(buf, 4720);
    int strW2 = GfxUtil.stringWidth(buf, off);
    GfxUtil.drawString(g, buf, off, right + 1 + (x / 2 - strW2 / 2), bottom - SpriteWorld.worldHeight / 6 - 11, 0, 20);

    right = q * 70 / 100;
    bottom = row * 80 / 100;
    g.setColor(2942207);
    g.fillRect(right, y, x, bottom);
    g.setColor(2905855);
    g.fillRect(right + 1, y, x - 2, bottom - 1);
    g.setColor(1907701);
    g.fillRect(right + 2, y, x - 4, bottom - 2);
    g.setColor(131249);
    g.fillRect(right + 3, y, x - 6, bottom - 3);
    off = 0;

    off += GfxUtil.readShort(buf, 4722);
    int strW3 = GfxUtil.stringWidth(buf, off);
    GfxUtil.drawString(g, buf, off, right + 1 + (x / 2 - strW3 / 2), bottom - SpriteWorld.worldHeight / 6 - 14, 0, 20);

    GfxUtil.setCurrentFont(oldFont);
  }

  /**
   * Draws a selection strip at the y of the item at index.
   */
  private void drawProgressLabel(Graphics g, int index)
  {
    drawSelectionLine(g, GfxUtil.readShort(MainCanvas.getBuffer(0), this.baseOffset + index * 8 + 2));
  }

  /**
   * A 9-pixel black band from y - 1, framed by single lines at y - 2 and y + 8.
   */
  private void drawSelectionLine(Graphics g, int y) {
    g.setColor(255);
    g.fillRect(0, y - 2, SpriteWorld.worldWidth, 1);

    g.setColor(0);
    g.fillRect(0, y - 1, SpriteWorld.worldWidth, 9);

    g.setColor(255);
    g.fillRect(0, y + 8, SpriteWorld.worldWidth, 1);
  }

  /**
   * Four horizontal bands in proportions 58, 31 and 26 of 146 and the rest. Each fill uses the
   * running total as its height and overshoots, and the next band paints over the excess; height
   * 146 gives bands starting at 0, 58, 89 and 115.
   */
  public static final void drawBackground(Graphics g) {
    int q = SpriteWorld.worldWidth;
    int row = SpriteWorld.worldHeight;

    int height = row * 58 / 146;
    g.setColor(68303);
    g.fillRect(0, 0, q, height);

    int top = height;
    height = height + row * 31 / 146;
    g.setColor(67747);
    g.fillRect(0, top, q, height);

    top = height;
    height = height + row * 26 / 146;
    g.setColor(1666);
    g.fillRect(0, top, q, height);

    top = height;
    height = row - top;
    g.setColor(1106);
    g.fillRect(0, top, q, height);
  }

  /**
   * Shop header: strips at fixed fractions of the height, the name of the stat at index (strings
   * 48 to 50) centered, and arrow frames 14 pixels above and 11 below it.
   */
  private void drawHeaderIcon(Graphics g, int index)
  {
    int q = SpriteWorld.worldWidth;
    int row = SpriteWorld.worldHeight;

    g.setColor(131249);
    g.fillRect(0, 0, q, row * 3 / 100);
    g.setColor(1907701);
    g.fillRect(0, row * 3 / 100, q, 2);
    g.setColor(1907701);
    g.fillRect(0, row * 3 / 100 + 14, q, 2);
    g.setColor(131249);
    g.fillRect(0, row * 3 / 100 + 14 + 1, q, row / 10);
    g.setColor(1907701);
    g.fillRect(0, row * 3 / 100 + 14 + 4 + row / 10, q, 2);

    int rid = 0;
    switch (index) {
    case 0:
      rid = 48;
      break;
    case 1:
      rid = 49;
      break;
    case 2:
      rid = 50;
      break;
    default:
      break;
    }

    byte[] buf = MainCanvas.getBuffer(0);
    int off = GfxUtil.readShort(buf, 4642 + 2 * rid);
    int imgW = q / 2 - GfxUtil.stringWidth(buf, off) / 2;
    int imgH = row * 3 / 100 + 14 + 22 + row / 10;
    GfxUtil.drawString(g, buf, off, imgW, imgH, 0, 20);

    this.arrows.currentFrame = 1;
    this.arrows.setPosition(q / 2 - 7, imgH - 14);
    this.arrows.draw(g);
    this.arrows.currentFrame = 3;
    this.arrows.setPosition(q / 2 - 7, imgH + 11);
    this.arrows.draw(g);
  }

  /**
   * Money box at left and top, with the label from the slot at 4744 drawn at x 2 and both amounts
   * drawn by drawMoneyLabels.
   */
  private void drawMenuEntry(Graphics g, int left, int top)
  {
    int q = SpriteWorld.worldWidth;
    int row = SpriteWorld.worldHeight;

    g.setColor(67070);
    g.fillRect(left, top, q / 4, row / 10);
    g.setColor(0);
    g.fillRect(left + 1, top + 1, q / 4 - 2, row / 10 - 2);
    int oldFont = GfxUtil.getCurrentFont();
    GfxUtil.setCurrentFont(1);
    byte[] buf = MainCanvas.getBuffer(0);
    GfxUtil.drawString(g, buf, GfxUtil.readShort(buf, 4744), 2, top + 4, 0, 20);

    GfxUtil.setCurrentFont(oldFont);
    drawMoneyLabels(g, left, top, 86, q / 4 - 2);
  }

  /**
   * Price box at left and top, with the label from the slot at 4746 drawn right-aligned just left
   * of the box.
   */
  private void drawMenuEntryRight(Graphics g, int left, int top)
  {
    int q = SpriteWorld.worldWidth;
    int row = SpriteWorld.worldHeight;

    g.setColor(67070);
    g.fillRect(left, top, q / 4, row / 10);
    g.setColor(0);
    g.fillRect(left + 1, top + 1, q / 4 - 2, row / 10 - 2);
    int oldFont = GfxUtil.getCurrentFont();
    GfxUtil.setCurrentFont(1);
    byte[] buf = MainCanvas.getBuffer(0);
    int str = GfxUtil.readShort(buf, 4746);
    GfxUtil.drawString(g, buf, str, left - 2 - GfxUtil.stringWidth(buf, str), top + 4, 0, 20);

    GfxUtil.setCurrentFont(oldFont);
  }

  /**
   * Draws the upgrade bar for the selected stat, split into thirds by two dividers. While
   * animating, the outline alternates between the highlight and normal colour on each call and
   * barWidth grows one pixel per two calls until it reaches barTo, which ends the animation. At
   * rest the range is recomputed and the full barTo width is shown.
   */
  private void drawProgressBar(Graphics g) {
    int q = SpriteWorld.worldWidth;
    int row = SpriteWorld.worldHeight;
    int color = 67070;

    if ((animating) && (animPending)) {
      animPending = false;
      color = 16777215;
    }
    else if (animating) {
      if (barFrom < barTo) {
        animPending = true;
        barFrom += 1;
        barWidth = barFrom;
      }
      else {
        animating = false;
      }
      color = 67070;
    }
    else {
      animPending = false;
      updateRange();
      barWidth = barTo;
    }

    g.setColor(color);
    g.fillRect(row / 10 + 7, 87, q / 4 * 3 - 6, row / 10);

    g.setColor(0);
    g.fillRect(row / 10 + 8, 88, q / 4 * 3 - 8, row / 10 - 2);

    g.setColor(2942207);
    g.fillRect(row / 10 + 8, 88, barWidth, row / 10 - 2);

    int segW = (q / 4 * 3 - 8) / 3;
    g.setColor(color);
    g.fillRect(row / 10 + 7 + segW, 87, 1, row / 10);

    g.setColor(color);
    g.fillRect(row / 10 + 7 + segW * 2, 87, 1, row / 10);
  }

  /**
   * Maps the stat's level to the pixel span the bar grows over: 0 none, 1 from 0 to 29, 2 from 29
   * to 58, 3 from 58 to 89; barWidth restarts at the span's start.
   */
  private void updateRange() {
    int segment;
    if (hardMode) {
      segment = upgradesB[this.position];
    } else {
      segment = upgradesA[this.position];
    }
    switch (segment) {
    case 0:
      barFrom = 0;
      barTo = 0;
      barWidth = barFrom;
      return;
    case 1:
      barFrom = 0;
      barTo = 29;
      barWidth = barFrom;
      return;
    case 2:
      barFrom = 29;
      barTo = 58;
      barWidth = barFrom;
      return;
    case 3:
      barFrom = 58;
      barTo = 89;
      barWidth = barFrom;
      break;
    default:
      break;
    }
  }

  // Number of the other two entries that rank ahead of values[idx].
  private int rank(int idx, int[] values) {
    int count = 0;
    for (int i = 1; i < 3; i++) {
      int j = (idx + i) % 3;
      // Ties rank the lower index ahead: values {50, 80, 50} give ranks 1, 0 and 2, so the ranks
      // of the three entries are always a permutation of 0..2.
      if ((values[idx] < values[j]) || ((values[idx] == values[j]) && (idx > j))) {
        count++;
      }
    }
    return count;
  }

  /**
   * Card under a standings unit: a strip a fifth of the width wide showing the unit's season
   * total, except in state 6, and its placement label 23..25 taken from the unit's frame relative
   * to unit 0's. The total is looked up by the frame relative to the selected slot, and the last
   * argument minus 35 gives the label's y.
   */
  private void drawTeamCard(Graphics g, int index, int left, int top, int maxX) {
    byte[] buf = MainCanvas.getBuffer(0);
    int width = SpriteWorld.worldWidth / 5;
    top -= 7;

    g.setColor(67070);
    g.fillRect(left, top, width, 1);

    g.setColor(198243);
    g.fillRect(left, top + 1, width, 8);

    g.setColor(67070);
    g.fillRect(left, top + 9, width, 0);

    int oldFont = GfxUtil.getCurrentFont();
    GfxUtil.setCurrentFont(1);

    if (this.state != 6) {
      int[] scores = hardMode ? scoresB : scoresA;
      byte selected = hardMode ? selectedSlotA : selectedSlotB;
      int nameOff = GfxUtil.readShort(buf, 4786);

      // writeDecimal's return value serves as the digit count, so a terminator follows the digits.
      buf[(nameOff + GfxUtil.writeDecimal(scores[GfxUtil.mod(Arena.rankedUnits[index].frame - selected, 3)], buf, nameOff))] = 0;
      int textW = GfxUtil.stringWidth(buf, nameOff);

      GfxUtil.drawString(g, buf, nameOff, left + (width / 2 - textW / 2), top + 2, 0, 20);
    }
    GfxUtil.setCurrentFont(2);
    int rankId = 0;
    switch (GfxUtil.mod(Arena.rankedUnits[index].frame - Arena.units[0].frame, 3)) {
    case 0:
      rankId = 23;
      break;
    case 1:
      rankId = 24;
      break;
    case 2:
      rankId = 25;
      break;
    default:
      break;
    }

    int rankOff = GfxUtil.readShort(buf, 4642 + 2 * rankId);
    int rankW = GfxUtil.stringWidth(buf, rankOff);
    GfxUtil.drawString(g, buf, rankOff, left + (SpriteWorld.worldWidth / 5 / 2 - rankW / 2), maxX - 35, 0, 20);

    GfxUtil.setCurrentFont(oldFont);
  }

  /**
   * Builds NUL-terminated texts in hundreds: moneyA 1250 shows "12 k" and a price of 700 shows
   * "7k", while a stat at level 3 shows "max". Coins go in the box at leftX and the price in the
   * box at leftX2.
   */
  private void drawMoneyLabels(Graphics g, int leftX, int topY, int leftX2, int btnW) {
    int oldFont = GfxUtil.getCurrentFont();
    GfxUtil.setCurrentFont(1);

    if (hardMode) {
      this.coinsText = Long.toString(moneyB / 100L);
      if (upgradesB[this.position] < 3) {
        this.priceText = Long.toString(upgradeCosts[this.position][upgradesB[this.position]] / 100L);
        this.priceText += "k\000";
      }
      else {
        this.priceText = " ";
        this.priceText += "max \000";
      }
    }
    else {
      this.coinsText = Long.toString(moneyA / 100L);
      if (upgradesA[this.position] < 3) {
        this.priceText = Long.toString(upgradeCosts[this.position][upgradesA[this.position]] / 100L);
        this.priceText += "k\000";
      }
      else {
        this.priceText = " ";
        this.priceText += "max\000";
      }
    }
    this.coinsText += " k\000";

    int w = GfxUtil.stringWidth(this.coinsText.getBytes(), 0);
    GfxUtil.drawString(g, this.coinsText.getBytes(), 0, leftX + 1 + (btnW - w) / 2, topY + 4, 0, 20);

    w = GfxUtil.stringWidth(this.priceText.getBytes(), 0);
    GfxUtil.drawString(g, this.priceText.getBytes(), 0, leftX2 + 1 + (btnW - w) / 2, topY + 4, 0, 20);

    GfxUtil.setCurrentFont(oldFont);
  }

  /**
   * Draws the five score strings of one table, the first in font 1 and the rest in font 2, at x =
   * top + 64 and y = 14q - 4 + selected; selected 43 puts the rows at 39, 53, 67, 81 and 95.
   */
  public final void drawRow(Graphics g, int top, int selected, boolean step) {
    byte[] buf = MainCanvas.getBuffer(0);

    int prevFont = GfxUtil.getCurrentFont();
    for (int q = 0; q < 5; q++) {
      if (q == 0) GfxUtil.setCurrentFont(1); else
        GfxUtil.setCurrentFont(2);
      short off;
      if (step) {
        off = GfxUtil.readShort(buf, 4642 + 2 * (101 + q));
      }
      else {
        off = GfxUtil.readShort(buf, 4642 + 2 * (96 + q));
      }
      GfxUtil.drawString(g, buf, off, top + 64, 13 * q - (4 - q) + selected, 0, 20);
    }

    GfxUtil.setCurrentFont(prevFont);
  }

  /**
   * Selection sort of the first n entries, smallest first.
   */
  private void sortAscending(int[] arr, int n) {
    for (int q = 0; q < n - 1; q++) {
      int idx = q;
      for (int j = q + 1; j < n; j++) {
        if (arr[j] < arr[idx]) idx = j;
      }
      int temp = arr[q];
      arr[q] = arr[idx];
      arr[idx] = temp;
    }
  }

  /**
   * Inserts a name into row destIndex of a five-row name table (entries 111..115 when isMeters,
   * otherwise 106..110). Rows from destIndex on move down one place, bottom first so none is
   * overwritten before it is copied, and the last row drops out; then the 10 bytes at offset
   * numChars go into the row. destIndex 1 moves rows 3 to 4, 2 to 3 and 1 to 2, and destIndex 4
   * just overwrites the last row.
   */
  private void shiftRows(boolean isMeters, int maxRows, int destIndex, int numChars) {
    byte[] buf = MainCanvas.getBuffer(0);
    short key;
    if (isMeters) {
      key = GfxUtil.readShort(buf, 4642 + 2 * (111 + destIndex));

      if (destIndex == maxRows - 2) {
        GfxUtil.copyBytes(buf, GfxUtil.readShort(buf, 4870), 10, buf, GfxUtil.readShort(buf, 4872));
      }
      else if (destIndex == 2) {
        for (int q = 4; q >= 3; q--) {
          GfxUtil.copyBytes(buf, GfxUtil.readShort(buf, 4642 + 2 * (111 + q - 1)), 10, buf, GfxUtil.readShort(buf, 4642 + 2 * (111 + q)));
        }
      }
      else
      {
        for (int q = maxRows - 1; q >= destIndex + 1; q--) {
          GfxUtil.copyBytes(buf, GfxUtil.readShort(buf, 4642 + 2 * (111 + q - 1)), 10, buf, GfxUtil.readShort(buf, 4642 + 2 * (111 + q)));
        }
      }
    }
    else
    {
      key = GfxUtil.readShort(buf, 4642 + 2 * (106 + destIndex));

      if (destIndex == 3) {
        GfxUtil.copyBytes(buf, GfxUtil.readShort(buf, 4860), 10, buf, GfxUtil.readShort(buf, 4862));
      }
      else if (destIndex == 2) {
        for (int q = 4; q >= 3; q--) {
          GfxUtil.copyBytes(buf, GfxUtil.readShort(buf, 4642 + 2 * (106 + q - 1)), 10, buf, GfxUtil.readShort(buf, 4642 + 2 * (106 + q)));
        }
      }
      else
      {
        for (int q = maxRows - 1; q >= destIndex + 1; q--) {
          GfxUtil.copyBytes(buf, GfxUtil.readShort(buf, 4642 + 2 * (106 + q - 1)), 10, buf, GfxUtil.readShort(buf, 4642 + 2 * (106 + q)));
        }
      }
    }
    GfxUtil.copyBytes(buf, numChars, 10, buf, key);
  }

  /**
   * Reads five ASCII digit bytes at off as a number, so "01250" gives 1250; a non-digit byte adds
   * its distance from '0' times its place value.
   */
  private int parseDigits(int[] arr, byte[] buf, int off, int len) {
    int val = 0;
    for (int q = 0; q < len; q++) {
      int d = buf[(off + q)] - 48;
      switch (q) {
      case 0:
        val += d * 10000;
        break;
      case 1:
        val += d * 1000;
        break;
      case 2:
        val += d * 100;
        break;
      case 3:
        val += d * 10;
        break;
      case 4:
        val += d * 1;
        break;
      default:
        break;
      }
    }

    return val;
  }

  /**
   * Stages a progress reset: render shows string 84, then tick calls resetProgress.
   */
  private void queueTransitionA() {
    this.pendingAction = 1;
  }

  /**
   * Stages a load: render shows string 84, then tick calls loadRecords.
   */
  private void queueTransitionB() {
    this.pendingAction = 3;
  }

  /**
   * Stages a save: render shows string 85, then tick calls saveRecords.
   */
  private void queueTransitionC() {
    this.pendingAction = 5;
  }

  /**
   * Starts the current track over and saves at once. levelB restarts at 15, so that track's cities
   * are 15..19; clearing the levelA track also lifts levelB to 15 if it is lower. Names and the
   * unlock flags are kept.
   */
  public final void resetProgress() {
    if (hardMode) {
      levelB = 15;
      seasonOverB = false;
      scoresB[0] = 0;
      scoresB[1] = 0;
      scoresB[2] = 0;
      moneyB = 0;
      upgradesB[0] = 0;
      upgradesB[1] = 0;
      upgradesB[2] = 0;
    }
    else {
      levelA = 0;
      seasonOverA = false;
      if (levelB < 15)
        levelB = 15;
      scoresA[0] = 0;
      scoresA[1] = 0;
      scoresA[2] = 0;
      moneyA = 0;
      upgradesA[0] = 0;
      upgradesA[1] = 0;
      upgradesA[2] = 0;
    }
    saveRecords();
  }

  /**
   * Reads records 1..39 in the order saveRecords adds them: levels, slots, six scores and two
   * money values as unsigned 16-bit little-endian pairs (bytes 0xE2 and 0x04 give 1250), the two
   * upgrade triples, the toggle flag, the two name buffers, the unlock flags, then ten 10-byte
   * name rows and ten 5-byte score rows copied into their text slots.
   */
  private void loadRecords() {
    RecordStore rs = null;
    try {
      try {
        rs = RecordStore.openRecordStore("mxv1", false);

        rs.getRecord(1, recordBuffer, 0);
        levelA = recordBuffer[0];
        // The season-over flags follow from the loaded levels, 15 and 20 being each track's end.
        if (levelA < 15) {
          seasonOverA = false;
        }
        else
          seasonOverA = true;
        rs.getRecord(2, recordBuffer, 0);
        levelB = recordBuffer[0];
        if (levelB < 20) {
          seasonOverB = false;
        }
        else
          seasonOverB = true;
        rs.getRecord(3, recordBuffer, 0);
        selectedSlotA = recordBuffer[0];
        rs.getRecord(4, recordBuffer, 0);
        selectedSlotB = recordBuffer[0];
        rs.getRecord(5, recordBuffer, 0);
        scoresA[0] = ((recordBuffer[0] & 0xFF) + ((recordBuffer[1] & 0xFF) << 8));
        rs.getRecord(6, recordBuffer, 0);
        scoresA[1] = ((recordBuffer[0] & 0xFF) + ((recordBuffer[1] & 0xFF) << 8));
        rs.getRecord(7, recordBuffer, 0);
        scoresA[2] = ((recordBuffer[0] & 0xFF) + ((recordBuffer[1] & 0xFF) << 8));
        rs.getRecord(8, recordBuffer, 0);
        scoresB[0] = ((recordBuffer[0] & 0xFF) + ((recordBuffer[1] & 0xFF) << 8));
        rs.getRecord(9, recordBuffer, 0);
        scoresB[1] = ((recordBuffer[0] & 0xFF) + ((recordBuffer[1] & 0xFF) << 8));
        rs.getRecord(10, recordBuffer, 0);
        scoresB[2] = ((recordBuffer[0] & 0xFF) + ((recordBuffer[1] & 0xFF) << 8));
        rs.getRecord(11, recordBuffer, 0);
        moneyA = ((recordBuffer[0] & 0xFF) + ((recordBuffer[1] & 0xFF) << 8));
        rs.getRecord(12, recordBuffer, 0);
        moneyB = ((recordBuffer[0] & 0xFF) + ((recordBuffer[1] & 0xFF) << 8));
        rs.getRecord(13, recordBuffer, 0);
        upgradesA[0] = recordBuffer[0];
        upgradesA[1] = recordBuffer[1];
        upgradesA[2] = recordBuffer[2];
        rs.getRecord(14, recordBuffer, 0);
        upgradesB[0] = recordBuffer[0];
        upgradesB[1] = recordBuffer[1];
        upgradesB[2] = recordBuffer[2];

        rs.getRecord(15, recordBuffer, 0);
        if (recordBuffer[0] == 1) {
          Arena.gameOver = true;
        }
        else
          Arena.gameOver = false;
        byte[] buf = MainCanvas.getBuffer(0);

        int off = GfxUtil.readShort(buf, 4874);
        rs.getRecord(16, recordBuffer, 0);
        for (int i = 0; i < 10; i++) {
          buf[off + i] = recordBuffer[i];
        }
        off = GfxUtil.readShort(buf, 4876);
        rs.getRecord(17, recordBuffer, 0);
        for (int i = 0; i < 10; i++) {
          buf[off + i] = recordBuffer[i];
        }

        rs.getRecord(18, recordBuffer, 0);
        if (recordBuffer[0] == 1) {
          unlockedA = true;
        }
        else {
          unlockedA = false;
        }
        rs.getRecord(19, recordBuffer, 0);
        if (recordBuffer[0] == 1) {
          unlockedB = true;
        }
        else {
          unlockedB = false;
        }
        rs.getRecord(20, recordBuffer, 0);
        off = GfxUtil.readShort(buf, 4854);
        for (int i = 0; i < 10; i++) {
          buf[off + i] = recordBuffer[i];
        }
        rs.getRecord(21, recordBuffer, 0);
        off = GfxUtil.readShort(buf, 4856);
        for (int i = 0; i < 10; i++) {
          buf[off + i] = recordBuffer[i];
        }
        rs.getRecord(22, recordBuffer, 0);
        off = GfxUtil.readShort(buf, 4858);
        for (int i = 0; i < 10; i++) {
          buf[off + i] = recordBuffer[i];
        }
        rs.getRecord(23, recordBuffer, 0);
        off = GfxUtil.readShort(buf, 4860);
        for (int i = 0; i < 10; i++) {
          buf[off + i] = recordBuffer[i];
        }
        rs.getRecord(24, recordBuffer, 0);
        off = GfxUtil.readShort(buf, 4862);
        for (int i = 0; i < 10; i++) {
          buf[off + i] = recordBuffer[i];
        }
        rs.getRecord(25, recordBuffer, 0);
        off = GfxUtil.readShort(buf, 4864);
        for (int i = 0; i < 10; i++) {
          buf[off + i] = recordBuffer[i];
        }
        rs.getRecord(26, recordBuffer, 0);
        off = GfxUtil.readShort(buf, 4866);
        for (int i = 0; i < 10; i++) {
          buf[off + i] = recordBuffer[i];
        }
        rs.getRecord(27, recordBuffer, 0);
        off = GfxUtil.readShort(buf, 4868);
        for (int i = 0; i < 10; i++) {
          buf[off + i] = recordBuffer[i];
        }
        rs.getRecord(28, recordBuffer, 0);
        off = GfxUtil.readShort(buf, 4870);
        for (int i = 0; i < 10; i++) {
          buf[off + i] = recordBuffer[i];
        }
        rs.getRecord(29, recordBuffer, 0);
        off = GfxUtil.readShort(buf, 4872);
        for (int i = 0; i < 10; i++) {
          buf[off + i] = recordBuffer[i];
        }
        rs.getRecord(30, recordBuffer, 0);
        off = GfxUtil.readShort(buf, 4834);
        for (int i = 0; i < 5; i++) {
          buf[off + i] = recordBuffer[i];
        }
        rs.getRecord(31, recordBuffer, 0);
        off = GfxUtil.readShort(buf, 4836);
        for (int i = 0; i < 5; i++) {
          buf[off + i] = recordBuffer[i];
        }
        rs.getRecord(32, recordBuffer, 0);
        off = GfxUtil.readShort(buf, 4838);
        for (int i = 0; i < 5; i++) {
          buf[off + i] = recordBuffer[i];
        }
        rs.getRecord(33, recordBuffer, 0);
        off = GfxUtil.readShort(buf, 4840);
        for (int i = 0; i < 5; i++) {
          buf[off + i] = recordBuffer[i];
        }
        rs.getRecord(34, recordBuffer, 0);
        off = GfxUtil.readShort(buf, 4842);
        for (int i = 0; i < 5; i++) {
          buf[off + i] = recordBuffer[i];
        }
        rs.getRecord(35, recordBuffer, 0);
        off = GfxUtil.readShort(buf, 4844);
        for (int i = 0; i < 5; i++) {
          buf[off + i] = recordBuffer[i];
        }
        rs.getRecord(36, recordBuffer, 0);
        off = GfxUtil.readShort(buf, 4846);
        for (int i = 0; i < 5; i++) {
          buf[off + i] = recordBuffer[i];
        }
        rs.getRecord(37, recordBuffer, 0);
        off = GfxUtil.readShort(buf, 4848);
        for (int i = 0; i < 5; i++) {
          buf[off + i] = recordBuffer[i];
        }
        rs.getRecord(38, recordBuffer, 0);
        off = GfxUtil.readShort(buf, 4850);
        for (int i = 0; i < 5; i++) {
          buf[off + i] = recordBuffer[i];
        }
        rs.getRecord(39, recordBuffer, 0);
        off = GfxUtil.readShort(buf, 4852);
        for (int i = 0; i < 5; i++) {
          buf[off + i] = recordBuffer[i];
        }
      }
      finally {
        if (rs != null)
          rs.closeRecordStore();
      }
      return;
    }
    catch (RecordStoreNotFoundException nf) {
      return;
    }
    catch (RecordStoreFullException full) {
      return;
    }
    catch (Exception e) {
      // A damaged store is discarded.
      try {
        RecordStore.deleteRecordStore("mxv1");
        return;
      }
      catch (RecordStoreException ex) {
        return;
      }
    }
  }

  /**
   * Deletes and recreates the store so record ids start again at 1, in the order loadRecords reads
   * them. Values above 65535 keep only their low 16 bits. Arena.gameOver is set to Arena.locked
   * before its flag is stored.
   */
  private void saveRecords() {
    try {
      RecordStore.deleteRecordStore("mxv1");
    } catch (RecordStoreNotFoundException nf) {
    } catch (Exception ex) {
    }
    RecordStore rs = null;
    try {
      rs = RecordStore.openRecordStore("mxv1", true);

      recordBuffer[0] = levelA;
      rs.addRecord(recordBuffer, 0, 1);

      recordBuffer[0] = levelB;
      rs.addRecord(recordBuffer, 0, 1);

      recordBuffer[0] = selectedSlotA;
      rs.addRecord(recordBuffer, 0, 1);

      recordBuffer[0] = selectedSlotB;
      rs.addRecord(recordBuffer, 0, 1);

      recordBuffer[0] = (byte)(scoresA[0] & 0xFF);
      recordBuffer[1] = (byte)(scoresA[0] >> 8);
      rs.addRecord(recordBuffer, 0, 2);

      recordBuffer[0] = (byte)(scoresA[1] & 0xFF);
      recordBuffer[1] = (byte)(scoresA[1] >> 8);
      rs.addRecord(recordBuffer, 0, 2);

      recordBuffer[0] = (byte)(scoresA[2] & 0xFF);
      recordBuffer[1] = (byte)(scoresA[2] >> 8);
      rs.addRecord(recordBuffer, 0, 2);

      recordBuffer[0] = (byte)(scoresB[0] & 0xFF);
      recordBuffer[1] = (byte)(scoresB[0] >> 8);
      rs.addRecord(recordBuffer, 0, 2);

      recordBuffer[0] = (byte)(scoresB[1] & 0xFF);
      recordBuffer[1] = (byte)(scoresB[1] >> 8);
      rs.addRecord(recordBuffer, 0, 2);

      recordBuffer[0] = (byte)(scoresB[2] & 0xFF);
      recordBuffer[1] = (byte)(scoresB[2] >> 8);
      rs.addRecord(recordBuffer, 0, 2);

      recordBuffer[0] = (byte)(moneyA & 0xFF);
      recordBuffer[1] = (byte)(moneyA >> 8);
      rs.addRecord(recordBuffer, 0, 2);

      recordBuffer[0] = (byte)(moneyB & 0xFF);
      recordBuffer[1] = (byte)(moneyB >> 8);
      rs.addRecord(recordBuffer, 0, 2);

      recordBuffer[0] = (byte)upgradesA[0];
      recordBuffer[1] = (byte)upgradesA[1];
      recordBuffer[2] = (byte)upgradesA[2];
      rs.addRecord(recordBuffer, 0, 3);

      recordBuffer[0] = (byte)upgradesB[0];
      recordBuffer[1] = (byte)upgradesB[1];
      recordBuffer[2] = (byte)upgradesB[2];
      rs.addRecord(recordBuffer, 0, 3);

      Arena.gameOver = Arena.locked;
      if (Arena.gameOver) {
        recordBuffer[0] = 1;
      }
      else {
        recordBuffer[0] = 0;
      }
      rs.addRecord(recordBuffer, 0, 1);
      byte[] buf = MainCanvas.getBuffer(0);

      rs.addRecord(buf, GfxUtil.readShort(buf, 4874), 10);

      rs.addRecord(buf, GfxUtil.readShort(buf, 4876), 10);

      if (unlockedA) {
        recordBuffer[0] = 1;
      }
      else {
        recordBuffer[0] = 0;
      }
      rs.addRecord(recordBuffer, 0, 1);
      if (unlockedB) {
        recordBuffer[0] = 1;
      }
      else {
        recordBuffer[0] = 0;
      }
      rs.addRecord(recordBuffer, 0, 1);

      rs.addRecord(buf, GfxUtil.readShort(buf, 4854), 10);

      rs.addRecord(buf, GfxUtil.readShort(buf, 4856), 10);

      rs.addRecord(buf, GfxUtil.readShort(buf, 4858), 10);

      rs.addRecord(buf, GfxUtil.readShort(buf, 4860), 10);

      rs.addRecord(buf, GfxUtil.readShort(buf, 4862), 10);

      rs.addRecord(buf, GfxUtil.readShort(buf, 4864), 10);

      rs.addRecord(buf, GfxUtil.readShort(buf, 4866), 10);

      rs.addRecord(buf, GfxUtil.readShort(buf, 4868), 10);

      rs.addRecord(buf, GfxUtil.readShort(buf, 4870), 10);

      rs.addRecord(buf, GfxUtil.readShort(buf, 4872), 10);

      rs.addRecord(buf, GfxUtil.readShort(buf, 4834), 5);

      rs.addRecord(buf, GfxUtil.readShort(buf, 4836), 5);

      rs.addRecord(buf, GfxUtil.readShort(buf, 4838), 5);

      rs.addRecord(buf, GfxUtil.readShort(buf, 4840), 5);

      rs.addRecord(buf, GfxUtil.readShort(buf, 4842), 5);

      rs.addRecord(buf, GfxUtil.readShort(buf, 4844), 5);

      rs.addRecord(buf, GfxUtil.readShort(buf, 4846), 5);

      rs.addRecord(buf, GfxUtil.readShort(buf, 4848), 5);

      rs.addRecord(buf, GfxUtil.readShort(buf, 4850), 5);

      rs.addRecord(buf, GfxUtil.readShort(buf, 4852), 5);
    }
    catch (RecordStoreFullException full)
    {
      return;
    }
    catch (RecordStoreException rse) {
      return;
    }
    catch (Exception e) {
      return;
    }
    finally {
      // A failure while closing the store is ignored.
      try {
        if (rs != null)
          rs.closeRecordStore();
      }
      catch (RecordStoreException closeFailed) {
      } catch (Exception closeError) {
      }
    }
  }
}
