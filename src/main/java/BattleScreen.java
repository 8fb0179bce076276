/*
 * Runs a small turn-based strategy game on a 128×160 canvas. It covers the loading sequence, the
 * title, chapter and ruler menus, the map turns of the player and the computer sides, the
 * card-draw duels and capture rolls, the ending screens, and saving and loading through a record
 * store. paint dispatches on phase (2 menus, 4 player map, 5 computer turn, 6 duel and capture, 7
 * ending, 9 help, 10 sound, 11 officer list) and then on mode. Most state is shared fields changed
 * across frames, so the order of calls matters. A march fills marchers, advanceTurnStep copies
 * them into lineups, selectPair and scoreMove work out bonuses, paintScene prerenders a
 * background, and settleCards, handlePlayerChoice and arrangeUnits apply the result. Input is only
 * read while GameScreen.drawCooldown is negative, and images are decoded on demand into a 50-slot
 * cache that is often emptied to save memory.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * All game state lives in fields shared by every method. phase selects the screen and mode the
 * step inside it, and nearly every handler changes both directly instead of returning a result, so
 * a new handler must leave both in a state the next paint can dispatch.
 */
public class BattleScreen {
    /**
     * Frames left for the splash overlay. updateScenarioMenu sets it to 20, drawSplash counts it
     * down, and at 0 the image is released.
     */
    private int highlightTimer = 0;
    /**
     * Loaded on the first frame that drawSplash sees a positive timer, so the overlay appears from
     * the second frame on. A failed load leaves it null and only that frame is skipped.
     */
    public Image splashImage = null;
    /**
     * Top edge of the splash overlay. updateScenarioMenu sets it to 30 + (cursor - 1) * 20, so
     * cursor 2 puts it at y 50.
     */
    public int cursorY = 43;
    public boolean firstFrame;
    /**
     * Set with firstFrame by reset; it is only read outside the code shown.
     */
    public boolean waiting;
    /**
     * Set by pause and cleared by drawPause on fire. While true, paint draws only the pause screen
     * and nothing else advances.
     */
    public boolean menuOpen;
    /**
     * Becomes true at loading step 51, after every packed image has been read; until then paint
     * only runs mainLoading.
     */
    public boolean gameStarted;
    /**
     * Step counter of mainLoading: -1 draws the logos, 0 loads sound data, 1 to 50 read one packed
     * image each, and 51 closes the stream. The ending screens reuse it as a frame counter, with
     * -1 meaning the screen has not started yet.
     */
    public int index;
    /**
     * Raw bytes of the 50 packed images read in mainLoading. loadImage decodes a slot from here on
     * demand, so these bytes must stay alive for the whole game.
     */
    public byte[][] mapData;
    /**
     * Cache of decoded images indexed by sheet number, always 50 slots when present. Many paths
     * set it to null, or clear single slots after drawing, and loadImage rebuilds whatever is
     * needed next.
     */
    public Image[] images;
    /**
     * Open only between loading steps 1 and 51; step 51 closes it and sets it to null.
     */
    public DataInputStream input;
    /**
     * Top-level screen: 2 title menus, 4 player map, 5 computer turn, 6 duel and capture, 7
     * ending, 9 help, 10 sound settings, 11 officer list.
     */
    public byte phase;
    /**
     * Step inside the current phase. The same number means different things in different phases,
     * for example mode 1 is the scenario menu in phase 2 but the action menu in phase 4.
     */
    public byte mode;
    public SoundManager sound;
    public GameScreen screen;
    public BattleBackground background;
    /**
     * Reused by several screens: title button 0 to 5, scenario row 0 to 3, ruler carousel offset,
     * action-menu slot 0 to 4 (4 is the march button), and the target town index during target
     * selection, marches and duels.
     */
    public int cursor;
    /**
     * When non-null, paintGame draws only this prompt until drawMessage clears it, so it blocks
     * every other screen and all input.
     */
    public String prompt;
    /**
     * Countdown for the prompt, set by setMessage and decremented by drawMessage; it also drives
     * the blinking indicator.
     */
    public int promptTimer;
    /**
     * Index into buttonLabels for the left soft key, or labelNone (-1) to draw nothing there.
     */
    public byte leftSoftKey;
    public byte rightSoftKey;
    /**
     * Copy taken by saveSoftKeys and put back by restoreSoftKeys, so a notice or submenu can hide
     * the keys and later return them.
     */
    public byte savedLeftKey;
    public byte savedRightKey;
    /**
     * drawSoftKeys returns at once while this is false. updateRulerMenu clears it when a chapter
     * starts, and closing a prompt sets it again.
     */
    public boolean showSoftKeys;
    /**
     * Built on the first paintTitle and dropped when a title entry is confirmed, so they only take
     * memory while the title is shown.
     */
    private String[] titleLabels = null;
    /**
     * Each row is x, y, width and height of one title button, in the same order as titleLabels.
     */
    private short[][] titleButtons = null;
    /**
     * Chapter captions for the scenario menu, built on first draw and dropped once a chapter or
     * the title is chosen.
     */
    private String[] menuItems = null;
    private String[][] rulerTitles = null;
    /**
     * One row per chapter (turn) listing the soldier indices of the rulers that can be picked. It
     * is built on the first drawRulerMenu and dropped after a choice.
     */
    private byte[][] chapterRulers = null;
    /**
     * Soldier index of each side's lord in side order: position p belongs to side p + 1, so
     * lordIds[playerLord - 1] finds the player's lord. drawUnitPortrait also uses the position to
     * pick image 34 + p.
     */
    private byte[] lordIds = {23, 24, 25, 28, 26, 22, 27, 8, 35, 39, 43, 92, 85};
    private String[][] rulerNames = null;
    private boolean[] generalFlags = new boolean[100];
    /**
     * Five chapter-unlock flags, packed into byte 2 of record 1 by saveConfig and read back by
     * loadProgress.
     */
    private boolean[] options = new boolean[5];
    /**
     * drawTextPanel reads it only for left-aligned text: negative gives a 4-pixel indent,
     * otherwise 8.
     */
    private byte selectedItem = -1;
    /**
     * Kind of the route being used, copied from routeKinds. paintScene draws background set 1 +
     * attackKind (set 3 for passes), and scoreMove picks its skill rules from values 0, 1 and 2.
     */
    private int attackKind;
    /**
     * 0 for a plain move, 1 for an attack on a town of another non-zero owner, 2 for a computer
     * attack on a town of the player. It decides which lineup row holds the town's units and which
     * tie rules apply.
     */
    private int battleTarget;
    /**
     * World-to-screen offset of the map, copied from background after every scrollTo, so town x
     * minus mapScrollX is a screen position.
     */
    private int mapScrollX;
    private int mapScrollY;
    /**
     * During the computer turn this is the side now moving, and scrollY is the next town index it
     * may march from. snapshotState also uses scrollX as its slot index.
     */
    private int scrollX;
    private int scrollY;
    private int scrollStep;
    private int frameCount;
    /**
     * Side number of the force most recently eliminated by transferForce, or -1 for none. It
     * indexes messages, so it must stay within 0 to 14.
     */
    private int defeatedLord;
    /**
     * A single slot of 20-byte rows, one per soldier, allocated by loadTowns in phase 4 and filled
     * by snapshotState before a player march.
     */
    private byte[][][] soldierSnapshot;
    private byte[][][] townSnapshot;
    /**
     * Chapter number chosen in the scenario menu and saved in record 2. loadMap, loadHeroes and
     * loadTowns take it as their chapter, and paintFrame requests sound 3 + turn.
     */
    private int turn;
    /**
     * One-based side number of the player, found in updateRulerMenu or loaded from record 2. It is
     * compared with town owners and soldier sides throughout.
     */
    private int playerLord;
    /**
     * Number of completed rounds, raised when every computer side has moved. scoreMove uses
     * turnCount % 4, and move orders compare orders[0] against turnCount + 1.
     */
    private int turnCount;
    private int season;
    /**
     * Raised by selectPair for every duel pairing and saved at the end of record 3, together with
     * duelWins.
     */
    private short duelCount;
    private short duelWins;
    /**
     * 228 slots: 0 to 99 are generals read from hero.dat, and 100 to 227 are troop slots handed to
     * towns by assignHeroesToTowns or recruited by assignUnitsToTeam.
     */
    private General[] soldiers;
    /**
     * townCount (42) towns, loaded from town.dat. Their indices are also used as town ids in
     * soldiers' town and orders fields.
     */
    private Troop[] towns;
    /**
     * Town the map cursor is on; during a march it is the town the units left.
     */
    private int currentTown;
    static boolean[] usedGenerals = new boolean[100];
    /**
     * Duel counters stored by snapshotState in the same slot as the soldier and town snapshots.
     */
    short[][] counterSnapshot = new short[1][2];
    /**
     * Which notice paintNotice draws: 0 a text panel, 1 a banner found through messages, 2 the map
     * with a banner and a second image.
     */
    private int dialogKind = 0;
    /**
     * Text of the current notice. While non-null, paintGame shows it and handles nothing else
     * until it times out or fire closes it.
     */
    private String message;
    /**
     * Frames the notice has been up. 0 means the next paint is the first one, which draws the
     * notice; later frames only count.
     */
    private int actionTimer = 0;
    /**
     * Animation counter shared by the map markers (0 to 8), the march (8 steps), the strike
     * animation (up to 26) and the gauge fill. Every phase that uses it resets it when it starts.
     */
    private int animFrame;
    /**
     * True while any member of the current town is selected to march. handleActionInput rebuilds
     * it from the selected flags after each fire press.
     */
    private boolean hasSelection = false;
    /**
     * Soldier indices of the units on the move, kept packed toward slot 0 with -1 in unused slots.
     * marcherCount counts the filled slots.
     */
    short[] marchers = new short[4];
    int marcherCount;
    /**
     * When false, paintGame skips clearing the screen so a notice drawn on its first frame stays
     * visible over the last scene.
     */
    private boolean clearBackground = true;
    /**
     * Duel rows: row 0 and row 1, four soldier indices each, -1 for empty. Slot 0 of each row is
     * the pair now fighting, and arrangeUnits shifts the rest forward after a loss.
     */
    short[][] lineups = new short[2][4];
    /**
     * Current pair: duelists[0] comes from row 0 and duelists[1] from row 1. selectPair sets both.
     */
    short[] duelists = new short[2];
    /**
     * Up to eight bonus codes per side recorded by scoreMove and drawn as icons; 0 marks an empty
     * slot. bonusCounts holds the next free index per side.
     */
    byte[][] bonusCodes = new byte[2][8];
    byte[] bonusCounts = new byte[2];
    /**
     * Per row, true once the reel has been told to stop; the reel then runs until its step reaches
     * stepsPerCard.
     */
    boolean[] reelStopped = new boolean[2];
    /**
     * Ten values per row. setupSlots fills them with a shuffled countdown, dealCards with a
     * shuffled 0 to 9.
     */
    byte[][] reelCards = new byte[2][10];
    /**
     * Frames needed to scroll one 20-pixel card, always set to 4 here. The reels divide by it, so
     * it must be set before the first paint.
     */
    byte stepsPerCard;
    byte[] reelStep = new byte[2];
    byte[] reelStart = new byte[2];
    /**
     * Set by settleCards: true when row 1 won the card draw, so row 0's duelist is the one struck
     * and then rolled for capture.
     */
    boolean leftAttacking;
    /**
     * True from the moment the player ends the turn until updateBattle hands the turn back.
     * Marches and duels check it to know where to return.
     */
    boolean computerTurn = false;
    boolean duelDraw = false;
    /**
     * 46×12 offscreen image for one reel row, created on first use and shared by paintRoll and
     * paintCards. Each draw first repaints its background from sheet 0.
     */
    private Image buffer;
    Graphics bufferGraphics;
    /**
     * Frames since the card draw started, or -1 when idle. settleCards stops row 0 by itself when
     * it reaches 24.
     */
    public int cardDrawFrame = -1;
    public HelpPage help;
    /**
     * Result of the capture roll: 1 to 3 for row 0's general, 4 to 6 for row 1's, 0 for none.
     * updateMode turns it into a notice and resets it.
     */
    private int captureOutcome;
    int offsetX = 0;
    int offsetY = 0;
    /**
     * Result of the last grow call in settleCards.
     */
    boolean leveledUp = false;
    boolean dragging = false;
    private String saveName = null;
    /**
     * Sixteen bytes stored in record 1 from offset 3. Byte 15 is set to 1 when the game is saved,
     * and loading requires it.
     */
    private byte[] saveData = new byte[16];
    /**
     * Header short of record 1. saveConfig always writes 1, so a positive value after loadProgress
     * means record 1 was written.
     */
    short recordId = 0;
    /**
     * One description string per general, read from intru.dat by loadTexts and shown in the
     * officer list.
     */
    private String[] pageLines;
    /**
     * Soldier index shown by the stats panel or the officer list; -1 when none.
     */
    private int selectedGeneral;
    /**
     * While true, paintGame draws only the small stats panel of selectedGeneral, until the right
     * soft key closes it.
     */
    private boolean showingStats = false;
    /**
     * One row per town, matching townCount of 42; joinedGenerals has the same shape.
     */
    short[][] returnedGenerals = new short[42][3];
    /**
     * Filled by assignUnitsToTeam with up to three soldier indices per town that entered it by
     * carrying out an order this turn; -1 marks an empty entry.
     */
    short[][] joinedGenerals = new short[42][3];
    /**
     * Number of towns with at least one returned general. With returnedPage it drives the paging
     * of the summary in paintFrame mode 8.
     */
    static int returnedTownCount = 0;
    static int returnedPage = 0;
    /**
     * Same count and page for the joined generals, shown in paintFrame mode 9.
     */
    static int joinedTownCount = 0;
    static int joinedPage = 0;
    /**
     * Highlighted row of the in-game system menu, 0 to 5, wrapping at both ends.
     */
    private int menuIndex;
    private String[] menuLabels;
    /**
     * Row confirmed in the system menu, or -1 while the list is showing.
     */
    private int menuChoice;
    /**
     * Most pixels per axis that scrollView moves the view in one frame.
     */
    int scrollSpeed = 8;
    /**
     * World point the view is centred on; drawCursor also draws the cursor arrow there.
     */
    int targetX;
    int targetY;
    /**
     * Remaining scroll distance that scrollView works off by moving targetX and targetY.
     * handleMoveInput and handleSelectInput ignore arrows and fire until both are 0.
     */
    int viewX;
    int viewY;
    int volume = 100;
    int flashTimer = 0;
    int shakeTimer = 0;
    /**
     * Five colours per panel style, read at style * 5 to style * 5 + 4 by drawTextPanel and
     * drawPanel. With 40 entries, styles 0 to 7 are valid.
     */
    public static final int[] palette = {6172929, 16707590, 8668160, 4120205, 8256984, 6172929, 16707590, 8668160, 13991977,
            15445068, 6172929, 16707590, 12744194, 16777215, 5439057, 6172929, 16707590, 12744194, 16777215, 15445068,
            6172929, 16707590, 12744194, 11908533, 8026746, 89606, 65280, 233216, 16777215, 16777215, 6172929, 16707590,
            12744194, 16777215, 15445068, 6172929, 16707590, 12744194, 16777215, 5439057};
    /**
     * Soft-key labels are indices into buttonLabels; labelNone (-1) hides the key, and labelSelect
     * and labelChoose share index 7.
     */
    public final byte labelNone;
    public final byte labelSelect;
    public final byte labelExit;
    public final byte labelBack;
    public final byte labelEndTurn;
    public final byte labelMenu;
    public final byte labelView;
    public final byte labelConfirm;
    public final byte labelChoose;
    /**
     * Twelve soft-key captions indexed by the label constants above.
     */
    public final String[] buttonLabels;
    public final short maxValue;
    public final short fullValue;
    /**
     * Number of towns, which also sets the row count of returnedGenerals and joinedGenerals.
     */
    public final short townCount;
    /**
     * Fifteen colours indexed by side number 0 to 14. Town flags, unit icon backgrounds and notice
     * banners all pick their colour here.
     */
    final int[] colorTable;
    final short[] sizeTable;
    /**
     * Source x in sheet 7 of each rank's 10×10 icon, indexed by rank 0 to 8. Lords use entry 5
     * whatever their rank.
     */
    static final short[] iconFrames = {25, 37, 85, 85, 85, 13, 49, 61, 73};
    /**
     * Source x in sheet 7 of the 7×10 marching icons, indexed the same way as iconFrames.
     */
    static final short[] smallIconFrames = {0, 16, 25, 32, 40, 8, 48, 56, 64};
    /**
     * Two bytes per loyalty value 0 to 10, used for row 0's general by handlePlayerChoice and
     * shown by paintScene(3). A -1 entry makes that range empty.
     */
    final byte[] attackThresholds;
    final byte[] defendThresholds;
    /**
     * Small x, y offsets for the hit figure, read in pairs at (animFrame / 2 - 3) * 2: frames 6
     * and 7 use entries 0 and 1, frames 8 and 9 use entries 2 and 3.
     */
    final byte[] layout;
    static final byte[] levelThresholds = {60, 65, 70, 75, 80, 85, 90, 95, 98, 100};
    static final byte[] counterChances = {50, 80, 40, 80, 50, 80, 50, 80, 50, 80, 20, 50, 50, 80, 50, 80, 50, 80};
    static final byte[] damageTable = {0, 5, 10, 15, 20, 25, 30, 40, 50, 60, 70, 80, 90};
    static final byte[] armorModifiers = {0, -15, -50, -50, -50, -20, 15, 15, 15};
    static final byte[] deltaB = {0, -20, 10, 10, 10, -10, 20, 20, 20};
    /**
     * Fifteen notice strings indexed by side number: entry 0 is empty and 1 to 14 belong to the
     * sides. paintNotice finds a message's position here to pick its colour and image.
     */
    final String[] messages;

    /**
     * Returns to the title menu: phase 2, mode 0, cursor on the first button, and the image cache
     * dropped so the title reloads what it needs.
     */
    public void resetGame() {
        mode = 0;
        phase = 2;
        defeatedLord = -1;
        setSoftKeys(labelSelect, labelExit);
        cursor = 0;
        images = null;
        GameScreen.collectGarbage();
        index = 0;
        // Four frames of cooldown, so a key still held from the previous screen is not read as a
        // title choice.
        GameScreen.drawCooldown = 4;
        GameScreen.clearKeys();
    }

    /**
     * Draws the splash image at (14, cursorY) while highlightTimer is positive. The clip is
     * widened to 176×176 first.
     */
    public void drawSplash(Graphics graphics) {
        if (highlightTimer > 0) {
            graphics.setClip(0, 0, 176, 176);
            if (splashImage != null) {
                graphics.drawImage(splashImage, 14, cursorY, Graphics.TOP | Graphics.LEFT);
            } else {
                try {
                    splashImage = Image.createImage("/Probation/showPImg.png");
                } catch (Exception e) {
                }
            }
            // The timer also counts down on the loading frame, so a 20-frame highlight shows the
            // image for 19 frames.
            highlightTimer--;
        } else {
            splashImage = null;
        }
    }

    /**
     * Sets up the label constants and tables, creates the sound manager and a 120×120 map
     * background, and leaves index at -1 so loading starts from the logo step.
     */
    public BattleScreen(GameScreen canvas) {
        labelNone = -1;
        labelSelect = 7;
        labelExit = 1;
        labelBack = 2;
        labelEndTurn = 3;
        labelMenu = 4;
        labelView = 5;
        labelConfirm = 6;
        labelChoose = 7;
        buttonLabels = new String[]{"\u786e\u5b9a", "\u9000\u51fa", "\u8fd4\u56de", "\u56de\u5408\u7ed3\u675f", "\u83dc\u5355",
                "\u67e5\u770b", "\u786e\u8ba4", "\u9009\u62e9", " \u786e\u5b9a", " \u9996\u9875", " \u786e\u5b9a",
                " \u9996\u9875"};
        maxValue = 100;
        fullValue = 128;
        townCount = 42;
        colorTable = new int[]{16777215, 4416994, 16711680, 8453888, 4245504, 16711935, 65535, 16776960, 2105376, 16744448,
                8404992, 51328, 8421504, 9848575, 16777215};
        sizeTable = new short[]{18, 36, 110, 36, 18, 60, 110, 60, 187, 60};
        attackThresholds = new byte[]{8, -1, 1, -1, 1, 2, 1, 3, 1, 4, 1, 5, 1, 6, 1, 7, 1, 8, 2, 8, 1, 9};
        defendThresholds = new byte[]{-1, -1, 1, 10, 1, 9, 1, 8, 1, 7, 1, 6, 1, 5, 1, 4, 1, 3, 1, 2, 1, -1};
        layout = new byte[]{2, 2, -2, -4};
        messages = new String[]{"", "\u5218\u5907", "\u66f9\u64cd", "\u5b59\u6743", "\u5b59\u7b56", "\u8881\u7ecd",
                "\u9a6c\u817e", "\u5218\u748b", "\u5415\u5e03", "\u5218\u8868", "\u8881\u672f", "\u516c\u5b59\u74d2",
                "\u8463\u5353", "\u5f20\u89d2", "\u7a7a\u767d"};
        firstFrame = true;
        waiting = false;
        menuOpen = false;
        gameStarted = false;
        index = -1;
        sound = new SoundManager();
        screen = canvas;
        // 120×120 is the map view inside the 4-pixel black frame that drawFrame paints round the
        // 128-wide screen.
        background = new BattleBackground(120, 120);
        SoundManager.loadSetting();
    }

    /**
     * The pause screen comes first, then loading, then the game, so pausing stops every other
     * screen until fire resumes.
     */
    public void paint(Graphics graphics) {
        if (menuOpen) {
            drawPause(graphics);
            return;
        }
        if (!gameStarted) {
            mainLoading(graphics);
            return;
        }
        paintGame(graphics);
    }

    /**
     * Paints one game frame in a fixed order: the prompt, then a notice, then the stats panel, and
     * only when none of these is showing, the current phase. Each of the first three returns
     * early, so only one layer advances per frame.
     */
    public void paintGame(Graphics graphics) {
        graphics.setFont(GameScreen.smallFont);
        // drawCooldown falls by one each frame and stops at -1. Handlers read input only while it
        // is negative, and setting it to 2 or 4 skips that many frames.
        if (--GameScreen.drawCooldown < 0) {
            GameScreen.drawCooldown = -1;
        }
        if (clearBackground) {
            GameScreen.clearScreen(graphics);
        }
        // A prompt suppresses everything below it, soft keys included, until drawMessage closes
        // it.
        if (prompt != null) {
            drawMessage(graphics);
            return;
        }
        if (message != null) {
            // The notice is drawn once with soft keys hidden. Later frames only count, and
            // clearBackground false keeps the drawing on screen.
            if (actionTimer == 0) {
                saveSoftKeys();
                setSoftKeys(labelNone, labelNone);
                drawSoftKeys(graphics);
                paintNotice(graphics);
            }
            actionTimer++;
            // the notice closes by itself after 30 frames, or on fire after 16
            if (actionTimer >= 30) {
                message = null;
                // In the computer turn the keys stay hidden, since updateBattle carries on by
                // itself. In other phases the labels saved on the first frame come back.
                if (phase != 5) {
                    restoreSoftKeys();
                } else {
                    setSoftKeys(labelNone, labelNone);
                }
                clearBackground = true;
                actionTimer = 0;
                // Two frames of cooldown, so the fire press that closed the notice is not also
                // read by the screen underneath.
                GameScreen.drawCooldown = 2;
                GameScreen.clearKeys();
                return;
            }
            if (actionTimer >= 16 && GameScreen.isFirePressed()) {
                message = null;
                clearBackground = true;
                if (phase != 5) {
                    restoreSoftKeys();
                } else {
                    setSoftKeys(labelNone, labelNone);
                }
                clearBackground = true;
                actionTimer = 0;
                GameScreen.drawCooldown = 2;
                GameScreen.clearKeys();
                return;
            }
            return;
        }
        if (showingStats) {
            // The stats panel shows three captions and the attack, intelligence and loyalty values
            // of selectedGeneral, with the name on top.
            drawTextPanel(graphics, "", 24, 14, 80, 100, 1, true);
            graphics.setColor(0);
            graphics.drawString("\u529b\u91cf", 44, 44, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("\u667a\u529b", 44, 69, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("\u5fe0\u8bda", 44, 94, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(Integer.toString(soldiers[selectedGeneral].attack), 78, 44, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(Integer.toString(soldiers[selectedGeneral].intelligence), 78, 69, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(Integer.toString(soldiers[selectedGeneral].loyalty), 78, 94, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(soldiers[selectedGeneral].name, 64, 19, Graphics.TOP | Graphics.HCENTER);
            // Only the right soft key closes the panel. It puts back the view and back labels of
            // the action menu and clears the selection.
            if (GameScreen.drawCooldown < 2 && GameScreen.isRightSoftPressed()) {
                setSoftKeys(labelView, labelBack);
                showingStats = false;
                clearBackground = true;
                selectedGeneral = -1;
            }
            return;
        }
        switch (phase) {
            case 2:
                drawView(graphics);
                break;
            case 4:
                paintFrame(graphics);
                break;
            case 5:
                updateBattle();
                paintBattle(graphics);
                break;
            case 6:
                paintState(graphics);
                break;
            case 7:
                paintEnding(graphics);
                break;
            case 9:
                // The help page is created once and kept until a screen sets help back to null.
                if (help == null) {
                    help = new HelpPage("help.dat", 128, 144, 4);
                }
                HelpPage.draw(graphics);
                if (GameScreen.isRightSoftPressed()) {
                    phase = 2;
                    defeatedLord = -1;
                    restoreSoftKeys();
                }
                break;
            case 10:
                setSoftKeys(labelSelect, labelBack);
                SoundManager.drawSoundMenu(graphics);
                if (GameScreen.isRightSoftPressed()) {
                    phase = 2;
                    defeatedLord = -1;
                    restoreSoftKeys();
                }
                break;
            case 11:
                // The officer list can open from the title before any game is loaded, so the
                // generals are read from hero.dat for chapter 0.
                if (soldiers == null) {
                    loadHeroes(0);
                }
                drawOfficerDetail(graphics, selectedGeneral, true);
                // Up and down step through the 100 generals and wrap: from 0, up goes to 99.
                if (GameScreen.drawCooldown < 0) {
                    if (GameScreen.isUpPressed()) {
                        if (--selectedGeneral < 0) {
                            selectedGeneral = 99;
                        }
                        GameScreen.drawCooldown = 2;
                        break;
                    }
                    if (GameScreen.isDownPressed()) {
                        if (++selectedGeneral > 99) {
                            selectedGeneral = 0;
                        }
                        GameScreen.drawCooldown = 2;
                        break;
                    }
                    if (GameScreen.isRightSoftPressed()) {
                        restoreSoftKeys();
                        GameScreen.drawCooldown = 2;
                        phase = 2;
                        defeatedLord = -1;
                        selectedGeneral = -1;
                        pageLines = null;
                        // Dropping pageLines frees the 100 description strings; loadTexts reads
                        // them again on the next visit.
                        GameScreen.collectGarbage();
                    }
                }
                break;
            default:
                break;
        }
        // Soft keys are drawn last, so they sit over the frame of the screen below.
        if (showSoftKeys) {
            drawSoftKeys(graphics);
        }
    }

    /**
     * Draws the notice for the current dialogKind. Kinds 1 and 2 look the message up in messages
     * and use its position for the banner colour and image, so their message must be one of those
     * strings.
     */
    protected void paintNotice(Graphics graphics) {
        switch (dialogKind) {
            case 0:
                drawTextPanel(graphics, message, 14, 44, 100, 68, 1, true);
                drawFrame(graphics);
                break;
            case 1:
                {
                    int i;
                    // i ends at the message's position in messages, which is its side number, and
                    // image 18 + i is that side's banner.
                    for (i = 0; i < messages.length && !message.equals(messages[i]); i++) {}
                    graphics.setColor(colorTable[i]);
                    graphics.fillRect(4, 40, 128, 40);
                    graphics.setColor(15379534);
                    graphics.fillRect(4, 43, 128, 34);
                    drawFrame(graphics);
                    loadImage((byte) (19 + i - 1));
                    graphics.drawImage(images[19 + i - 1], 64, 60, Graphics.HCENTER | Graphics.VCENTER);
                    // The banner image is released at once after drawing, since the notice is
                    // painted only once.
                    images[19 + i - 1] = null;
                    GameScreen.collectGarbage();
                    break;
                }
            case 2:
                {
                    // When defeatedLord equals playerLord the game switches to the ending (phase 7,
                    // mode 0), and this notice is still drawn this frame. A fresh 50-slot image
                    // array is made before image 8 is loaded as the background sheet.
                    if (defeatedLord == playerLord) {
                        phase = 7;
                        mode = 0;
                        setSoftKeys(labelNone, labelNone);
                        index = -1;
                        images = null;
                        images = new Image[50];
                        loadImage((byte) 8);
                        background.tileImage = images[8];
                        GameScreen.collectGarbage();
                    } else if (defeatedLord != -1 && message.equals(messages[defeatedLord])) {
                        defeatedLord = -1;
                    }
                    int i;
                    for (i = 0; i < messages.length && !message.equals(messages[i]); i++) {}
                    // The map is recentred on currentTown and redrawn under the banner, so the
                    // notice shows where the side fell.
                    setPosition(towns[currentTown].x, towns[currentTown].y);
                    scrollView(graphics);
                    drawTowns(graphics);
                    if (++animFrame > 8) {
                        animFrame = 0;
                    }
                    drawMarkers(graphics, animFrame);
                    graphics.setColor(colorTable[i]);
                    graphics.fillRect(4, 30, 128, 60);
                    graphics.setColor(15379534);
                    graphics.fillRect(4, 33, 128, 54);
                    drawFrame(graphics);
                    loadImage((byte) (19 + i - 1));
                    graphics.drawImage(images[19 + i - 1], 64, 36, Graphics.TOP | Graphics.HCENTER);
                    loadImage((byte) 32);
                    graphics.drawImage(images[32], 64, 84, Graphics.BOTTOM | Graphics.HCENTER);
                    images[19 + i - 1] = null;
                    images[32] = null;
                    GameScreen.collectGarbage();
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Draws one of three ending screens by mode, and hides the soft keys each frame. Input is
     * checked in updateEnding once the cooldown has run out.
     */
    protected void paintEnding(Graphics graphics) {
        setSoftKeys(labelNone, labelNone);
        switch (mode) {
            case 0:
                if (index < 0) {
                    // The first frame requests a sound and resets index, which updateEnding then
                    // uses to count frames.
                    SoundManager.pendingIndex = 2;
                    index = 0;
                    GameScreen.clearKeys();
                }
                // Modes 0 and 2 share the top strip of sheet 33 and differ only in the lower
                // region they copy.
                drawImage(graphics, (byte) 33, 0, 20, 0, 0, 128, 42);
                drawImage(graphics, (byte) 33, 44, 82, 0, 43, 40, 33);
                break;
            case 1:
                if (index < 0) {
                    SoundManager.pendingIndex = 8;
                    index = 0;
                    // The victory screen centres the map on currentTown once, then animates the
                    // markers every frame under the winner's portrait.
                    setPosition(towns[currentTown].x, towns[currentTown].y);
                    GameScreen.clearKeys();
                }
                scrollView(graphics);
                drawTowns(graphics);
                if (++animFrame > 8) {
                    animFrame = 0;
                }
                drawMarkers(graphics, animFrame);
                // playerLord counts from 1; lordIds has 13 entries, for lords 1 to 13.
                drawUnitPortrait(graphics, lordIds[playerLord - 1], 46, 35);
                drawPanel(graphics, "\u606d\u559c\uff0c\u7edf\u4e00\u4e86\uff01", 10, 80, 108, 20, 0);
                drawFrame(graphics);
                break;
            case 2:
                if (index < 0) {
                    SoundManager.pendingIndex = 8;
                    index = 0;
                }
                drawImage(graphics, (byte) 33, 0, 20, 0, 0, 128, 42);
                drawImage(graphics, (byte) 33, 44, 82, 40, 43, 36, 33);
                break;
            default:
                break;
        }
        if (GameScreen.drawCooldown < 0) {
            updateEnding();
        }
    }

    /**
     * Counts frames on the ending screens and leaves them. Modes 0 and 2 return to the title; mode
     * 1 hands over to GameScreen stage 0.
     */
    private void updateEnding() {
        switch (mode) {
            case 0:
            case 2:
                // The && binds tighter than ||, so fire counts from frame 24 and frame 48 ends the
                // screen regardless: fire on frame 10 is ignored, fire on frame 30 exits.
                if (++index >= 24 && GameScreen.isFirePressed() || index >= 48) {
                    mode = 0;
                    setSoftKeys(labelSelect, labelExit);
                    cursor = 0;
                    images = null;
                    index = 0;
                    GameScreen.drawCooldown = 4;
                    GameScreen.clearKeys();
                    // The ending sound is stopped and pendingIndex set to -1, so no new sound
                    // starts until the title requests one.
                    SoundManager.stopCurrent();
                    SoundManager.pendingIndex = -1;
                    phase = 2;
                    defeatedLord = -1;
                }
                break;
            case 1:
                // The victory screen needs at least 18 frames before fire counts and closes itself
                // at 36. It then leaves through GameScreen.stage 0 rather than returning to the
                // map.
                if (++index < 36 && (!GameScreen.isFirePressed() || index < 18)) {
                    break;
                }
                help = null;
                images = null;
                SoundManager.stopCurrent();
                GameScreen.stage = 0;
                GameScreen.renderStep = 0;
                GameScreen.trialMode = true;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the computer turn: modes 0 and 3 show the map, modes 1 and 2 an ongoing march, and
     * modes 10 to 16 are duel steps.
     */
    protected void paintBattle(Graphics graphics) {
        // updateBattle runs earlier in the same frame and may just have handed the turn back with
        // phase 4 and mode 5. The map is still drawn here so the frame is not left empty.
        if (phase == 4 && mode == 5) {
            scrollView(graphics);
            drawTowns(graphics);
            drawMarkers(graphics, 0);
            drawFrame(graphics);
            return;
        }
        switch (mode) {
            case 0:
                scrollView(graphics);
                drawTowns(graphics);
                drawMarkers(graphics, 0);
                drawFrame(graphics);
                break;
            case 1:
                scrollView(graphics);
                drawTowns(graphics);
                // paintMarch also advances the march, through advanceTurnStep, so every computer
                // march moves one step per painted frame.
                paintMarch(graphics, false);
                drawFrame(graphics);
                break;
            case 2:
                scrollView(graphics);
                drawTowns(graphics);
                paintMarch(graphics, false);
                drawFrame(graphics);
                break;
            case 3:
                scrollView(graphics);
                drawTowns(graphics);
                drawMarkers(graphics, 0);
                drawFrame(graphics);
                break;
            case 10:
                paintCardDraw(graphics);
                break;
            case 11:
                {
                    paintCardDraw(graphics);
                    // frames 0-5: the strike, 6-9: the hit figure, then the result held until frame 26
                    if (animFrame < 6) {
                        if (leftAttacking) {
                            // On each strike frame the figure moves 11 pixels down and, for row 0,
                            // left or, for row 1, right, while the source steps 19 pixels along
                            // the sheet. Frames 4 and 5 use an 11-pixel-wide cell and a 6-pixel
                            // step.
                            drawImage(graphics, (byte) 6, 35 - animFrame * (animFrame / 2 == 2 ? 6 : 11) + 4, 58 + animFrame * 11,
                                    64 + animFrame * 19, 20, animFrame / 2 == 2 ? 11 : 19, 20);
                        } else {
                            drawImage(graphics, (byte) 6, 75 + animFrame * 11 + 4, 58 + animFrame * 11, 64 + animFrame * 19, 0,
                                    animFrame / 2 == 2 ? 11 : 19, 20);
                        }
                        animFrame++;
                        break;
                    }
                    if (animFrame < 10) {
                        if (leftAttacking) {
                            // The struck side's figure is redrawn with the small layout offsets,
                            // giving a two-step recoil over frames 6 to 9.
                            drawHeroSprite(graphics, 0, soldiers[duelists[0]].id,
                                    30 - layout[(animFrame / 2 - 3) * 2] + 4, 90 + layout[(animFrame / 2 - 3) * 2 + 1]);
                        } else {
                            drawHeroSprite(graphics, 1, soldiers[duelists[1]].id,
                                    90 + layout[(animFrame / 2 - 3) * 2] + 4, 90 + layout[(animFrame / 2 - 3) * 2 + 1]);
                        }
                        animFrame++;
                        break;
                    }
                    if (animFrame <= 26) {
                        if (leftAttacking) {
                            // Row 0 and row 1 use different regions of sheet 6 for the held result
                            // image.
                            drawImage(graphics, (byte) 6, 47, 48, 0, 0, 34, 34);
                        } else {
                            drawImage(graphics, (byte) 6, 52, 46, 39, 0, 24, 36);
                        }
                        if (animFrame < 26) {
                            animFrame++;
                        }
                    }
                    break;
                }
            case 13:
                drawDuelResult(graphics);
                break;
            case 14:
                drawDuelResult(graphics);
                break;
            case 15:
                // Gauge frames begin here. Each side's gauge is attack plus bonus ticks, one
                // 2-pixel tick added per frame. The left gauge grows rightward from x 9 and the
                // right one leftward from x 119.
                drawDuelResult(graphics);
                break;
            case 16:
                {
                    GameScreen.drawImageClipped(4, 4, background.width, background.height, 0, 0, background.image, graphics);
                    // gaugesFull stays 1 only when animFrame has reached both sides' attack plus bonus.
                    // The gauges are then full, and the duel goes back to mode 10 for the next
                    // round.
                    int gaugesFull = 1;
                    // Each tick of a gauge is 2 pixels, so a general with attack 7 and bonus 3
                    // fills 20 pixels over 10 frames.
                    int leftGauge = soldiers[duelists[0]].attack + soldiers[duelists[0]].bonus;
                    for (int i2 = 0; i2 < leftGauge; i2++) {
                        if (animFrame > i2) {
                            drawImage(graphics, (byte) 0, 5 + i2 * 2 + 4, 116, 76, 25, 2, 4);
                        }
                        // Once animFrame passes a side's attack, bonus slot k = animFrame - attack is
                        // shown, for k below 8, and a zero code leaves the slot empty. Bonus codes
                        // start at 1 and index a grid 15 cells wide of 8-pixel cells, so code 17
                        // gives column 1, row 1, source (9, 57).
                        if (animFrame >= soldiers[duelists[0]].attack && animFrame - soldiers[duelists[0]].attack < 8
                                && bonusCodes[0][animFrame - soldiers[duelists[0]].attack] != 0) {
                            drawImage(graphics, (byte) 0, 16 + (animFrame - soldiers[duelists[0]].attack) * 8, 94,
                                    1 + (bonusCodes[0][animFrame - soldiers[duelists[0]].attack] - 1) % 15 * 8,
                                    49 + (bonusCodes[0][animFrame - soldiers[duelists[0]].attack] - 1) / 15 * 8, 6, 6);
                        }
                    }
                    if (animFrame < leftGauge) {
                        gaugesFull = 0;
                    }
                    int rightGauge = soldiers[duelists[1]].attack + soldiers[duelists[1]].bonus;
                    for (int i3 = 0; i3 < rightGauge; i3++) {
                        if (animFrame > i3) {
                            drawImage(graphics, (byte) 0, 115 - i3 * 2 + 4, 116, 76, 25, 2, 4);
                        }
                        if (animFrame >= soldiers[duelists[1]].attack && animFrame - soldiers[duelists[1]].attack < 8
                                && bonusCodes[1][animFrame - soldiers[duelists[1]].attack] != 0) {
                            drawImage(graphics, (byte) 0, 96 - (animFrame - soldiers[duelists[1]].attack) * 8, 94,
                                    1 + (bonusCodes[1][animFrame - soldiers[duelists[1]].attack] - 1) % 15 * 8,
                                    49 + (bonusCodes[1][animFrame - soldiers[duelists[1]].attack] - 1) / 15 * 8, 6, 6);
                        }
                    }
                    if (animFrame < rightGauge) {
                        gaugesFull = 0;
                    }
                    animFrame++;
                    if (gaugesFull != 0) {
                        mode = 10;
                        // paintScene(1) bakes the full gauges and icons into the background, so
                        // the card-draw screen that follows shows them without redrawing.
                        paintScene(1);
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * The computer players' turn, one step a frame. scrollX is the side whose turn it is and
     * scrollY the next town it may march from; ending the player's turn sets both to 0.
     */
    private void updateBattle() {
        if (mode == 1 || mode == 2) {
            // Mode 2 is an attack on a town held by another computer side or by no lord: it is
            // settled on the last march frame, before advanceTurnStep would start a duel.
            if (mode == 2 && animFrame >= 8) {
                resolveCombat();
                updateTownOwners();
            }
            return;
        }
        // Soft keys stay hidden for the whole computer turn; the player cannot act until phase 4
        // returns.
        setSoftKeys(labelNone, labelNone);
        // A lord whose side holds no town any more is out of the game, the player's lord too.
        for (int side = 1; side < 14; side++) {
            boolean hasTown = false;
            boolean hasLord = false;
            for (int i = 0; i < towns.length; i++) {
                if (towns[i].owner == side) {
                    hasTown = true;
                }
            }
            // Only the first 100 soldiers can be lords, so troop slots are not searched.
            for (int i = 0; i < 100; i++) {
                if (soldiers[i].active && soldiers[i].isLord && soldiers[i].side == side) {
                    hasLord = true;
                }
            }
            // transferForce sets defeatedLord to this side, and the dialog-2 notice announces it.
            // The return leaves the rest of the turn to later frames, so at most one side is
            // removed per frame.
            if (hasLord && !hasTown) {
                transferForce(side, scrollX);
                message = messages[defeatedLord];
                dialogKind = 2;
                actionTimer = 0;
                clearBackground = false;
                return;
            }
        }
        // scrollY 0 means the next side must be chosen; any other value means the current side is
        // still scanning its towns.
        if (scrollY == 0) {
            boolean hasTown = false;
            // scrollX moves on to the next side that owns a town, skipping the player's side. When
            // it passes 13 without a hit, the computer turn is over.
            while (!hasTown && ++scrollX < 14) {
                for (int i = 0; i < towns.length; i++) {
                    if (towns[i].owner == scrollX && scrollX != playerLord) {
                        hasTown = true;
                    }
                }
            }
            if (!hasTown) {
                // Every computer side has moved: the next turn is the player's.
                for (int i = 0; i < soldiers.length; i++) {
                    // Clearing moved and selected for every soldier, troops included, lets all
                    // units act again in the new round.
                    soldiers[i].moved = false;
                    soldiers[i].selected = false;
                }
                turnCount++;
                computerTurn = false;
                scrollX = scrollY = 0;
                // The player's turn starts at the town of the player's lord, as a new or loaded game does.
                if (soldiers[lordIds[playerLord - 1]].town != -1) {
                    currentTown = soldiers[lordIds[playerLord - 1]].town;
                    setPosition(towns[currentTown].x, towns[currentTown].y);
                }
                phase = 4;
                mode = 5;
                return;
            }
            // Each town of the side about to move recalculates its power before the side's
            // generals are placed and recruits added.
            for (int i = 0; i < towns.length; i++) {
                if (towns[i].owner == scrollX) {
                    towns[i].recalculatePower();
                }
            }
            assignUnitsToTeam(scrollX);
            // The side's own name from messages opens its turn in a dialog-1 banner, so the
            // marches that follow are seen as that side's.
            message = messages[scrollX];
            dialogKind = 1;
            actionTimer = 0;
            clearBackground = false;
            scrollY = 1;
            return;
        }
        // Scanning resumes at scrollY. A successful march returns with scrollY past that town, so
        // the next frame after the march continues with the following town.
        for (; scrollY < towns.length; scrollY++) {
            if (towns[scrollY].owner == scrollX && march(scrollY)) {
                scrollY++;
                return;
            }
        }
        // When no town of this side can march, the next frame moves on to the next side.
        scrollY = 0;
    }

    /**
     * Starts a march of a computer side from the given town along one of its routes: an attack
     * with all its usable generals on a weaker town of another side, else a move into an empty
     * town, for which the weakest usable general stays behind.
     */
    private boolean march(int from) {
        Troop town = towns[from];
        // stay is the slot findTargetMember returns for the general that remains behind on a move.
        // When it is -1 no route is tried and the town does not march.
        int stay = town.findTargetMember();
        int target = -1;
        int route = 0;
        boolean attack = false;
        // Routes are tried in slot order 0 to 3. An enemy town that can be beaten ends the search
        // at once, while an empty town is only kept if nothing earlier was chosen, so a later
        // attack still replaces it.
        for (int d = 0; d < 4 && stay != -1; d++) {
            int to = town.routes[d];
            if (to == -1) {
                continue;
            }
            boolean enemy = towns[to].owner != 0 && towns[to].owner != scrollX;
            int strength = 0;
            int count = 0;
            for (int i = 0; i < 4; i++) {
                // On an attack every usable general counts; on a move the stay slot is left out so
                // that one general remains.
                if ((enemy || i != stay) && town.getMemberId(i) != -1 && !town.getMember(i).moved && !town.getMember(i).selected) {
                    strength += town.getMember(i).attack;
                    count++;
                }
            }
            if (enemy) {
                for (int i = 0; i < 4; i++) {
                    if (towns[to].getMemberId(i) != -1) {
                        // The target's own generals are subtracted, so strength > 0 means the
                        // marchers' total attack beats the defenders'. For example, 12 against 9
                        // leaves 3.
                        strength -= towns[to].getMember(i).attack;
                    }
                }
                // A pass is attacked by one general against one.
                if (count > 0 && strength > 0 && (towns[to].kind != 0 || towns[to].memberCount == 1)) {
                    target = to;
                    route = d;
                    attack = true;
                    break;
                }
            } else if (towns[to].memberCount == 0 && count > 0 && target == -1) {
                target = to;
                route = d;
            }
        }
        if (target == -1) {
            return false;
        }
        // marchers is rebuilt from scratch. Generals are taken from slot 3 down, and a pass (kind
        // 0) takes only the first one found.
        for (int i = 0; i < 4; i++) {
            marchers[i] = -1;
        }
        marcherCount = 0;
        for (int i = 3; i >= 0; i--) {
            if ((attack || i != stay) && town.getMemberId(i) != -1 && !town.getMember(i).moved && !town.getMember(i).selected
                    && (towns[target].kind != 0 || marcherCount == 0)) {
                marchers[marcherCount++] = town.getMemberId(i);
                // Each marcher is marked as having no town until advanceTurnStep or resolveCombat
                // places it.
                town.getMember(i).town = (byte) -1;
                town.removeMember(i);
            }
        }
        currentTown = from;
        cursor = target;
        // The route kind is copied so the duel background and scoreMove's skill rules match the
        // road used.
        attackKind = town.routeKinds[route];
        battleTarget = 0;
        mode = 1;
        if (attack) {
            // The player answers an attack in the duel; other sides' towns are settled at once.
            if (towns[target].owner == playerLord) {
                battleTarget = 2;
            } else {
                battleTarget = 1;
                mode = 2;
            }
        }
        // Owners are recomputed at once, since the source town may just have lost every member.
        updateTownOwners();
        animFrame = 0;
        // The view jumps to the source town, and paintMarch then draws the units moving from there
        // toward cursor.
        setPosition(town.x, town.y);
        return true;
    }


    /**
     * Starts a side's turn: places its idle generals, carries out their move orders and recruits
     * troop units up to the side's cap.
     */
    private void assignUnitsToTeam(int side) {
        // troopCap sums kind-1 over this side's towns and skips kind 0: kinds 3 and 4
        // give 5. troopCount counts units of rank 6 and up already in its towns. Recruitment
        // below stops when the two meet.
        int troopCap = 0;
        //先确定当前阵营防御值上限
        int troopCount = 0;
        // Index of the side's town marked hasLord; when several are marked, the last one found is
        // used. Idle generals are placed there first.
        int capital = -1;
        for (int i = 0; i < towns.length; i++) {
            if (towns[i].owner ==side) {
                if (towns[i].kind != 0) {
                    troopCap += towns[i].kind - 1;
                }
                if (towns[i].memberCount > 0) {
                    for (int j = 0; j < 4; j++) {
                        if (towns[i].getMemberId(j) != -1) {
                            if (towns[i].getMember(j).rank >= 6) {
                                troopCount++;
                            }
                        }
                    }
                }
                if (towns[i].hasLord) {
                    capital =i;
                }
            }
        }
        //都重置为-1
        for (int i = 0; i < townCount; i++) {
            for (int j = 0; j < 3; j++) {
                returnedGenerals[i][j] = -1;
                joinedGenerals[i][j] = -1;
            }
        }
        // Only active soldiers of rank below 6, the generals, are placed here; troops are handled
        // in the recruitment block.
        for (int i = 0; i < soldiers.length; i++) {
            //把该阵营中没有归属城池且等待结束的武将重新分配到城池
            if (soldiers[i].active && soldiers[i].rank < 6) {
                if (soldiers[i].side == side) {
                    // waitTurns falls by one on each of the side's turns. The general is placed
                    // only once it is 0 and it has no town.
                    if (soldiers[i].waitTurns > 0) {
                        soldiers[i].waitTurns--;
                    }
                    if (soldiers[i].town == -1 && soldiers[i].waitTurns == 0) {
                        // A nonzero kind and at most 3 members mark a town that can still take a
                        // soldier. The fallback towns use the same test.
                        if (towns[capital].kind != 0 && towns[capital].memberCount <= 3) {
                            //首都还有空位（且未升满），归属到首都
                            soldiers[i].town = (byte) towns[capital].id;
                            towns[capital].addMember(soldiers[i]);
                            for (int j = 0; j < 3; j++) {
                                // Only the first three soldiers per town are recorded each call.
                                // Any more are still added to the town but not listed. Town ids
                                // must be below 42, the row count of returnedGenerals.
                                if (returnedGenerals[soldiers[i].town][j] == -1) {
                                    returnedGenerals[soldiers[i].town][j] = (short) i;
                                    break;
                                }
                            }
                        } else {
                            //首都已满，选择离首都最近且有空位的同阵营城池（距离相同时取左侧）
                            int toLeft = -1, toRight = -1, nearest = -1;
                            for (int j = capital + 1; j < towns.length; j++) {
                                if (towns[j].owner == side) {
                                    if (towns[j].kind != 0) {
                                        if (towns[j].memberCount <= 3) {
                                            toRight = j;
                                            break;
                                        }
                                    }
                                }
                            }
                            for (int j = capital - 1; j >= 0; j--) {
                                if (towns[j].owner == side) {
                                    if (towns[j].kind != 0) {
                                        if (towns[j].memberCount <= 3) {
                                            toLeft = j;
                                            break;
                                        }
                                    }
                                }
                            }
                            // With capital 10, toRight 13 and toLeft 8, 3 >= 2 picks 8. When
                            // neither town is found, the last test compares -11 with 11 and picks
                            // toRight, which is -1, so the general stays unplaced.
                            if (toRight == -1 && toLeft != -1) {
                                nearest = toLeft;
                            } else if (toRight != -1 && toLeft == -1) {
                                nearest = toRight;
                            } else if (toRight - capital >= capital - toLeft) {
                                nearest = toLeft;
                            } else if (toRight - capital < capital - toLeft) {
                                nearest = toRight;
                            }
                            if (nearest != -1) {
                                soldiers[i].town = (byte) towns[nearest].id;
                                towns[nearest].addMember(soldiers[i]);
                                for (int j = 0; j < 3; j++) {
                                    if (returnedGenerals[soldiers[i].town][j] == -1) {
                                        returnedGenerals[soldiers[i].town][j] = (short) i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        for (int i = 0; i < soldiers.length; i++) {
            //完成移动指令的武将进入守备
            if (soldiers[i].orders[0] != -1 && soldiers[i].active) {
                //有移动指令且目标城池属于该阵营
                if (soldiers[i].orders[2] != -1 && towns[soldiers[i].orders[2]].owner == side) {
                    //指令合法行动可以移动
                    if (soldiers[i].orders[0] <= turnCount + 1 && soldiers[i].orders[1] <= towns[soldiers[i].orders[2]].level) {
                        if (towns[soldiers[i].orders[2]].memberCount <= 3) {
                            soldiers[i].town = soldiers[i].orders[2];
                            soldiers[i].side = (byte) side;
                            towns[soldiers[i].town].addMember(soldiers[i]);
                            soldiers[i].orders[0] = -1;
                            soldiers[i].orders[2] = -1;
                            for (int j = 0; j < 3; j++) {
                                if (joinedGenerals[soldiers[i].town][j] == -1) {
                                    joinedGenerals[soldiers[i].town][j] = (short) i;
                                    break;
                                }
                            }
                        }
                    } else if(soldiers[i].orders[0] == 99) {
                        //如果指令是撤退的概率是30%
                        if (towns[soldiers[i].orders[2]].memberCount <= 3) {
                            if (randomScaled(100) < 30) {
                                soldiers[i].town = soldiers[i].orders[2];
                                soldiers[i].side = (byte) side;
                                towns[soldiers[i].town].addMember(soldiers[i]);
                                soldiers[i].orders[0] = -1;
                                soldiers[i].orders[2] = -1;
                                for (int j = 0; j < 3; j++) {
                                    if (joinedGenerals[soldiers[i].town][j] == -1) {
                                        joinedGenerals[soldiers[i].town][j] = (short) i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
            // Recruitment only runs while the side is below its cap. For a single kind-2 town the
            // cap is 1, so at most one troop is raised.
            if(troopCap>troopCount) {
                    for (int i = 0; i < towns.length; i++) {
                        //先判断属于那一方
                        if (towns[i].owner ==side) {
                            //再判断是否已经升级
                            //如果没有升级
                            if (towns[i].memberCount < 4) {
                                //先看看城池里面有多少士兵
                                int troopsHere = 0;
                                for (int j = 0; j < 4; j++) {
                                    //看看哪个槽位有士兵
                                    if (towns[i].getMemberId(j) != -1) {
                                        //看看士兵种类，空兵都是6号
                                        if (towns[i].getMember(j).rank >= 6) {
                                            //有一个就加一个
                                            troopsHere++;
                                        }
                                    }
                                }
                                //看看城池容量是否大于已有空兵数放得下更多
                                if (towns[i].kind - 1 > troopsHere) {
                                    //还能放得下更多
                                    if(troopCap>troopCount){
                                        //搜索军队池，如果没有空位该方法失效
                                        for (int j = 100; j < soldiers.length; j++) {
                                            //没被徵用的将领
                                            if (soldiers[j].active == false) {
                                                //正式徵用
                                                soldiers[j].active = true;
                                                soldiers[j].side = (byte) side;
                                                soldiers[j].level = 1;
                                                soldiers[j].experience = 0;
                                                // Every recruit starts with fixed stats: level 1,
                                                // attack 6, intelligence and loyalty 1, no skill.
                                                soldiers[j].attack = 6;
                                                soldiers[j].intelligence = 1;
                                                soldiers[j].loyalty = 1;
                                                soldiers[j].skill = 0;
                                                soldiers[j].rank = 6;
                                                // 名字
                                                soldiers[j].name = "部队";
                                                //归属城池
                                                soldiers[j].town = (byte) i;
                                                //添加到城内
                                                towns[i].addMember(soldiers[j]);
                                                //空兵存在增加
                                                troopsHere++;
                                                //战力提升
                                                troopCount++;
                                            }
                                            //判断是否可停止添加
                                            if (towns[i].kind - 1 == troopsHere || towns[i].memberCount == 4 || troopCap == troopCount) {
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

            }
    }

    /**
     * Resolve combat - 压制优势战斗结果
     */
    private void resolveCombat() {
        // Every marcher j is matched against every defender slot i of the target town, in order,
        // until one side has nobody left.
        for (int j = 0; j < 4; j++) {
            for (int i = 0; i < 4; i++) {
                short defender = towns[cursor].getMemberId(i);
                if (marchers[j] != -1 && defender != -1) {
                    //对打阶段
                    scoreMove(marchers[j], defender);
                    int attackRoll = soldiers[marchers[j]].attack + soldiers[marchers[j]].bonus;
                    int defendRoll = soldiers[defender].attack + soldiers[defender].bonus;
                    // A total below 6 rolls 1 to the total; 6 or more loses 0 to 5. So a total of
                    // 4 gives 1 to 4 and a total of 9 gives 4 to 9. Equal rolls go to the
                    // attacker.
                    if (attackRoll < 6) {
                        attackRoll = randomScaled(attackRoll) + 1;
                    } else {
                        attackRoll -= randomScaled(6);
                    }
                    if (defendRoll < 6) {
                        defendRoll = randomScaled(defendRoll) + 1;
                    } else {
                        defendRoll -= randomScaled(6);
                    }
                    if (attackRoll >= defendRoll) {
                        //进攻方胜利
                        soldiers[marchers[j]].wins++;
                        // Only troops (rank 6 and up) grow from a win; generals only add to wins.
                        if (soldiers[marchers[j]].rank >= 6) {
                            soldiers[marchers[j]].grow();
                        }
                        // The takeover chance falls 10 points per loyalty point: loyalty 1 gives 100, 3
                        // gives 80. captured marks the loser as passing to the winner's side.
                        int captureChance = 100 - soldiers[defender].loyalty * 10 + 10;
                        if (soldiers[defender].isLord) {
                            // Called before the takeover roll and before loyalty is reset to
                            // lordLoyalty.
                            transferForce(soldiers[defender].side, soldiers[marchers[j]].side);
                        }
                        boolean captured = false;
                        if (randomScaled(100) < captureChance) {
                            captured = true;
                        }
                        if (soldiers[defender].rank < 6) {
                            soldiers[defender].waitTurns = 3;
                            // Any one of the first 100 soldiers with skill 17 shortens the wait
                            // from 3 to 2. The break keeps it to a single reduction.
                            for (int k = 0; k < 100; k++) {
                                if (soldiers[k].skill == 17) {
                                    soldiers[defender].waitTurns--;
                                    break;
                                }
                            }
                            // A loser on side 14 is instead put on side 0 with retreat order
                            // 99 aimed at its own town and no wait. assignUnitsToTeam can then
                            // move it there on a 30 in 100 roll.
                            if (soldiers[defender].side == 14) {
                                soldiers[defender].side = 0;
                                soldiers[defender].orders[0] = 99;
                                soldiers[defender].orders[2] = soldiers[defender].town;
                                soldiers[defender].waitTurns = 0;
                            }
                            // A general who lost keeps its side but has no town. assignUnitsToTeam
                            // places it again once waitTurns runs out.
                            soldiers[defender].town = -1;
                        } else {
                            // A beaten troop is simply removed: inactive, unowned and with no
                            // side. captured is forced false so it cannot be taken over.
                            soldiers[defender].active = false;
                            soldiers[defender].owned = false;
                            soldiers[defender].town = -1;
                            soldiers[defender].side = -1;
                            captured = false;
                        }
                        for (int k = 0; k < 4; k++) {
                            if (towns[cursor].getMemberId(k) == defender) {
                                towns[cursor].removeMember(k);
                                // i-- makes the inner loop look at the same slot index again after
                                // the defender is removed.
                                i--;
                                break;
                            }
                        }
                        // A taken-over general joins the winner's side with no orders and the
                        // usual wait before it is placed in a town.
                        if (captured) {
                            soldiers[defender].side = soldiers[marchers[j]].side;
                            soldiers[defender].orders[0] = -1;
                            soldiers[defender].orders[2] = -1;
                            soldiers[defender].waitTurns = 3;
                            for (int k = 0; k < 100; k++) {
                                if (soldiers[k].skill == 17) {
                                    soldiers[defender].waitTurns--;
                                    break;
                                }
                            }
                        }
                        // A losing lord drops back to lordLoyalty and, unless taken over, is
                        // deactivated.
                        if (soldiers[defender].isLord) {
                            soldiers[defender].isLord = false;
                            soldiers[defender].loyalty = soldiers[defender].lordLoyalty;
                            if (!captured) {
                                soldiers[defender].active = false;
                            }
                        }
                    } else {
                        //防守方胜利
                        soldiers[defender].wins++;
                        if (soldiers[defender].rank >= 6) {
                            soldiers[defender].grow();
                        }
                        // Same takeover chance as for a beaten defender: 100 - loyalty * 10 + 10.
                        int captureChance = 100 - soldiers[marchers[j]].loyalty * 10 + 10;
                        if (soldiers[marchers[j]].isLord) {
                            transferForce(soldiers[marchers[j]].side, soldiers[defender].side);
                        }
                        boolean captured = false;
                        if (randomScaled(100) < captureChance) {
                            captured = true;
                        }
                        if (soldiers[marchers[j]].rank < 6) {
                            soldiers[marchers[j]].waitTurns = 3;
                            for (int k = 0; k < 100; k++) {
                                if (soldiers[k].skill == 17) {
                                    soldiers[marchers[j]].waitTurns--;
                                    break;
                                }
                            }
                            if (soldiers[defender].side == 14) {
                                soldiers[marchers[j]].side = 0;
                                soldiers[marchers[j]].orders[0] = 99;
                                soldiers[marchers[j]].orders[2] = soldiers[defender].town;
                                soldiers[marchers[j]].waitTurns = 0;
                                captured = false;
                            }
                            //进攻失败的武将脱离城池
                            soldiers[marchers[j]].town = -1;
                        } else {
                            //特例阵亡
                            soldiers[marchers[j]].active = false;
                            soldiers[marchers[j]].owned = false;
                            soldiers[marchers[j]].town = -1;
                            captured = false;
                        }
                        // A taken-over attacker joins the defender's side, with orders cleared and
                        // a wait of 3.
                        if (captured) {
                            soldiers[marchers[j]].side = soldiers[defender].side;
                            soldiers[marchers[j]].orders[0] = -1;
                            soldiers[marchers[j]].orders[2] = -1;
                            soldiers[marchers[j]].waitTurns = 3;
                        }
                        if (soldiers[marchers[j]].isLord) {
                            soldiers[marchers[j]].isLord = false;
                            soldiers[marchers[j]].loyalty = soldiers[marchers[j]].lordLoyalty;
                            if (!captured) {
                                soldiers[marchers[j]].active = false;
                            }
                            // A defeated attacking lord ends the whole attack. Every marcher is
                            // cleared, and marcherCount is set to 1 so the decrement below leaves
                            // it at 0.
                            for (int k = 0; k < 4; k++) {
                                marchers[k] = -1;
                                marcherCount = 1;
                            }
                        }
                        //战斗行动完成
                        marchers[j] = -1;
                        marcherCount--;
                        // Both loop counters are reset, so the scan starts over with the marchers
                        // that remain.
                        j = 0;
                        i = 0;
                    }
                }
            }
        }
        
        boolean attackersLeft = false;

        for(int i = 0; i < 4; ++i) {
            if (marchers[i] != -1) {
                attackersLeft = true;
            }
        }
        //进攻方全灭宣告无效行动

        if (attackersLeft) {
            for(int i = 0; i < 4; ++i) {

                // Attackers still standing move into the contested town, marked moved and no
                // longer selected.
                if (marchers[i] != -1) {
                    towns[cursor].addMember(soldiers[marchers[i]]);
                    soldiers[marchers[i]].town = (byte)cursor;
                    soldiers[marchers[i]].selected = false;
                    soldiers[marchers[i]].moved = true;
                }
            }

            towns[cursor].strengthBonus /= 2;
            // Integer halving of a negative strengthBonus rounds toward zero and stays negative, so it is
            // clamped to 0.
            if (towns[cursor].strengthBonus < 0) {
                towns[cursor].strengthBonus = 0;
            }

            towns[cursor].level = 1;

            // Level is one more than the number of 100-steps the strengthBonus exceeds, capped at
            // 10: strengthBonus 0 gives 1, 250 gives 3, 1000 gives 10.
            for(int i = 0; i < 10; ++i) {
                if (towns[cursor].strengthBonus > i * 100) {
                    towns[cursor].level = (byte)(i + 1);
                }
            }
        }



        // defeatedLord indexes messages; -1 shows no line.
        if (defeatedLord != -1) {
            message = messages[defeatedLord];
            dialogKind = 2;
            actionTimer = 0;
            clearBackground = false;
        }

        // The computer turn goes back to mode 0, so the next updateBattle continues scanning
        // towns.
        mode = 0;
        animFrame = 0;
    }



    /**
     * Paint state - 状态分发
     */
    protected void paintState(Graphics g) {
        // The duel sound is requested on every frame of phase 6.
        SoundManager.pendingIndex = 1;
        // Mode 0 is the card draw, 1 the strike, 2 the plain background, 3 and 4 the capture roll,
        // and 6 the gauge fill. updateMode then advances whichever mode is active.
        switch (mode) {
            case 0:
                paintCardDraw(g);
                break;
                
            case 1:
                int sfxBase = 0;
                if (towns[cursor].kind != 0) {
                    sfxBase = attackKind;
                } else {
                    sfxBase = 3;
                }
                paintCardDraw(g);
                drawFrame(g);
                
                // The strike animation here is the same as in paintBattle mode 11. It stops
                // counting at 26, which updateMode waits for before reading fire.
                if (animFrame < 6) {
                    if (leftAttacking) {
                        drawImage(g, (byte)6, 35 - animFrame * (animFrame / 2 == 2 ? 6 : 11) + 4, 58 + animFrame * 11, 64 + animFrame * 19, 20, animFrame / 2 == 2 ? 11 : 19, 20);
                    } else {
                        drawImage(g, (byte)6, 75 + animFrame * 11 + 4, 58 + animFrame * 11, 64 + animFrame * 19, 0, animFrame / 2 == 2 ? 11 : 19, 20);
                    }
                    ++animFrame;
                } else if (animFrame < 10) {
                    if (leftAttacking) {
                        drawHeroSprite(g, 0, soldiers[duelists[0]].id, 30 - layout[(animFrame / 2 - 3) * 2] + 4, 90 + layout[(animFrame / 2 - 3) * 2 + 1]);
                    } else {
                        drawHeroSprite(g, 1, soldiers[duelists[1]].id, 90 + layout[(animFrame / 2 - 3) * 2] + 4, 90 + layout[(animFrame / 2 - 3) * 2 + 1]);
                    }
                    ++animFrame;
                } else if (animFrame <= 26) {
                    if (leftAttacking) {
                        drawImage(g, (byte)6, 47, 48, 0, 0, 34, 34);
                    } else {
                        drawImage(g, (byte)6, 52, 46, 39, 0, 24, 36);
                    }
                    if (animFrame < 26) {
                        ++animFrame;
                    }
                }
                break;
                
            case 2:
                GameScreen.drawImageClipped(4, 4, background.width, background.height, 0, 0, background.image, g);
                break;
                
            case 3:
            case 4:
                drawDuelResult(g);
                break;
                
            case 6:
                GameScreen.drawImageClipped(4, 4, background.width, background.height, 0, 0, background.image, g);
                boolean finished = true;
                int maxA = soldiers[duelists[0]].attack + soldiers[duelists[0]].bonus;

                int i;
                for(i = 0; i < maxA; ++i) {
                    if (animFrame > i) {
                        drawImage(g, (byte)0, 5 + i * 2 + 4, 116, 76, 25, 2, 4);
                    }

                    // Bonus icons begin once animFrame passes attack, one of the 8 bonus
                    // entries per frame; 0 means none. Value v is read from a sheet 15 cells wide
                    // with 8-pixel cells: v = 17 reads from x 9, y 57.
                    if (animFrame >= soldiers[duelists[0]].attack && animFrame - soldiers[duelists[0]].attack < 8 && bonusCodes[0][animFrame - soldiers[duelists[0]].attack] != 0) {
                        drawImage(g, (byte)0, 16 + (animFrame - soldiers[duelists[0]].attack) * 8, 94, 1 + (bonusCodes[0][animFrame - soldiers[duelists[0]].attack] - 1) % 15 * 8, 49 + (bonusCodes[0][animFrame - soldiers[duelists[0]].attack] - 1) / 15 * 8, 6, 6);
                    }
                }

                if (animFrame < maxA) {
                    finished = false;
                }

                int maxB = soldiers[duelists[1]].attack + soldiers[duelists[1]].bonus;

                for(i = 0; i < maxB; ++i) {
                    if (animFrame > i) {
                        drawImage(g, (byte)0, 115 - i * 2 + 4, 116, 76, 25, 2, 4);
                    }

                    if (animFrame >= soldiers[duelists[1]].attack && animFrame - soldiers[duelists[1]].attack < 8 && bonusCodes[1][animFrame - soldiers[duelists[1]].attack] != 0) {
                        drawImage(g, (byte)0, 96 - (animFrame - soldiers[duelists[1]].attack) * 8, 94, 1 + (bonusCodes[1][animFrame - soldiers[duelists[1]].attack] - 1) % 15 * 8, 49 + (bonusCodes[1][animFrame - soldiers[duelists[1]].attack] - 1) / 15 * 8, 6, 6);
                    }
                }

                if (animFrame < maxB) {
                    finished = false;
                }

                ++animFrame;
                // With both gauges full, the duel moves to the card draw (mode 0), and
                // paintScene(1) bakes the gauges into the background.
                if (finished) {
                    mode = 0;
                    paintScene(1);
                }

                drawFrame(g);
                break;
        }
        // updateMode runs after drawing every frame, so a mode change takes effect from the next
        // frame on.
        updateMode(g);
    }

    
    /**
     * Background with the baked gauges, then row 0's reel below it; used by the capture roll in
     * modes 3 and 4.
     */
    private void drawDuelResult(Graphics g) {
        GameScreen.drawImageClipped(4, 4, background.width, background.height, 0, 0, background.image, g);
        paintRoll(g);
    }

    
    /**
     * Draws and advances only row 0's reel, at (11, 103). This is the capture roll started by
     * dealCards.
     */
    private void paintRoll(Graphics g) {
        byte side = 0;
        if (buffer == null) {
            buffer = Image.createImage(46, 12);
            bufferGraphics = buffer.getGraphics();
        }
        drawImage(bufferGraphics, (byte)0, 0, 0, 7, 31, 46, 12);
        for (int i = 0; i < 4; i++) {
            // The reel holds 0 to 9 and shows the value plus one, so the faces read 1 to 10.
            int num = reelCards[side][(i + reelStart[side]) % 10] + 1;
            boolean twoDigits = num > 9;
            // Each step shifts the digits by 20/stepsPerCard pixels in integer division: stepsPerCard
            // 4 gives offsets 0, 5, 10, 15 before the reel advances one cell. stepsPerCard must not
            // be 0.
            paintNumber(bufferGraphics, num, 3 + i * 20 - reelStep[side] * (20 / stepsPerCard), 10, twoDigits ? 0 : 1);
        }
        g.drawImage(buffer, 11, 103, Graphics.TOP | Graphics.LEFT);
        
        reelStep[side]++;
        
        // Until reelStopped, each full cell advances reelStart around the 10 slots. After it, reelStep
        // is pinned at stepsPerCard, the value handlePlayerChoice waits for.
        if (reelStep[side] > stepsPerCard - 1) {
            if (!reelStopped[side]) {
                reelStep[side] = 0;
                reelStart[side]++;
                
                if (reelStart[side] > 9) {
                    reelStart[side] = 0;
                }
            } else {
                reelStep[side] = stepsPerCard;
            }
        }
    }

    
    /**
     * Runs while the capture reel turns. It applies the outcome to the beaten general at once, so
     * the notice in mode 4 only reports what has already happened.
     */
    private void handlePlayerChoice() {
        // The first fire press stops the reel and settles the outcome. A later press, once
        // reelStep[0] has reached stepsPerCard, switches to mode 4.
        if (GameScreen.isFirePressed()) {
            if (!reelStopped[0]) {
                reelStopped[0] = true;
                
                if (leftAttacking) {
                    // card is the value two slots past reelStart, the third card shown, in the
                    // range 0 to 9.
                    int card = currentCard();
                    byte loyalty = soldiers[duelists[0]].loyalty;
                    
                    // For a lord in row 0, transferForce runs first; then the loyalty drops back
                    // and row 0's lineup is cleared.
                    if (soldiers[duelists[0]].isLord) {
                        transferForce(soldiers[duelists[0]].side, soldiers[duelists[1]].side);
                        soldiers[duelists[0]].isLord = false;
                        soldiers[duelists[0]].loyalty = soldiers[duelists[0]].lordLoyalty;
                        
                        for (int i = 0; i < 4; i++) {
                            lineups[0][i] = -1;
                        }
                    }

                    // The wait is set before the outcome is known. Outcome 1 and the side-14
                    // escape reset it to 0.
                    soldiers[duelists[0]].town = -1;
                    soldiers[duelists[0]].waitTurns = 3;
                    for (int i = 0; i < 100; i++) {
                        if (soldiers[i].skill==17) {
                            soldiers[duelists[0]].waitTurns--;
                            break;
                        }
                    }
                    // A pending retreat order is dropped here. Outcome 2 on side 14 sets a new
                    // one aimed at this town.
                    if (soldiers[duelists[0]].orders[0] == 99) {
                        soldiers[duelists[0]].orders[0] = -1;
                        soldiers[duelists[0]].orders[2] = -1;
                    }
                    
                    // The loyalty is read before the lord's reset above, so the thresholds come from
                    // the lord's loyalty. Each loyalty owns two bytes. Below attackThresholds[loyalty*2]
                    // row 0's general is deactivated (outcome 1). Below attackThresholds[loyalty*2+1]
                    // outcome 2 applies. Otherwise it switches to row 1's side
                    // (outcome 3). The array needs 2*(highest loyalty+1) entries.
                    if (card < attackThresholds[loyalty * 2]) {
                        soldiers[duelists[0]].active = false;
                        soldiers[duelists[0]].waitTurns = 0;
                        captureOutcome = 1;
                    } else if (card < attackThresholds[loyalty * 2 + 1]) {
                        captureOutcome = 2;
                        if (soldiers[duelists[0]].side == 14) {
                            soldiers[duelists[0]].orders[0] = 99;
                            soldiers[duelists[0]].orders[2] = (byte)cursor;
                            soldiers[duelists[0]].side = 0;
                            soldiers[duelists[0]].waitTurns = 0;
                        }
                    } else {
                        soldiers[duelists[0]].side = soldiers[duelists[1]].side;
                        captureOutcome = 3;
                    }
                    
                    // Row 0's general is taken off the town's slots only when battleTarget is 1, and
                    // row 1's only when it is 2: then that row holds the town's own units.
                    if (battleTarget == 1) {
                        for (int i = 0; i < 4; i++) {
                            if (towns[cursor].getMemberId(i) == duelists[0]) {
                                towns[cursor].removeMember(i);
                                break;
                            }
                        }
                    }
                } else {
                    // Row 1's general always loses its town and gets the usual wait before its
                    // outcome is rolled.
                    soldiers[duelists[1]].town = -1;
                    soldiers[duelists[1]].waitTurns = 3;
                    for (int i = 0; i < 100; i++) {
                        if (soldiers[i].skill == 17) {
                            soldiers[duelists[1]].waitTurns--;
                            break;
                        }
                    }
                    int card = currentCard();
                    byte loyalty = soldiers[duelists[1]].loyalty;
                    
                    // Same scheme for row 1 with defendThresholds. Below the first byte,
                    // outcome 4 deactivates it. Below the second, outcome 5 moves it to
                    // row 0's side, or into a retreat order when row 0's side is 14.
                    // Otherwise outcome 6 leaves it.
                    if (card < defendThresholds[loyalty * 2]) {
                        soldiers[duelists[1]].active = false;
                        soldiers[duelists[1]].waitTurns = 0;
                        captureOutcome = 4;
                    } else if (card < defendThresholds[loyalty * 2 + 1]) {
                        soldiers[duelists[1]].side = soldiers[duelists[0]].side;
                        captureOutcome = 5;
                        if (soldiers[duelists[0]].side == 14) {
                            soldiers[duelists[1]].orders[0] = 99;
                            soldiers[duelists[1]].orders[2] = (byte)cursor;
                            soldiers[duelists[1]].side = 0;
                            soldiers[duelists[1]].waitTurns = 0;
                        }
                    } else {
                        captureOutcome = 6;
                    }
                    
                    if (battleTarget == 2) {
                        for (int i = 0; i < 4; i++) {
                            if (towns[cursor].getMemberId(i) == duelists[1]) {
                                towns[cursor].removeMember(i);
                                break;
                            }
                        }
                    }
                }
            } else if (reelStopped[0] && reelStep[0] == stepsPerCard) {
                mode = 4;
                actionTimer = 0;
            }
            GameScreen.clearKeys();
        }
    }


    /**
     * Advances the duel after each paintState frame, with one branch per mode. It decides what
     * follows the strike, the capture roll and its notice.
     */
    private void updateMode(Graphics g)
    {
        switch (mode)
        {
            case 0:
                // Mode 0 waits for both reels to stop and then starts the strike.
                settleCards();
                break;
            case 1:
                // Fire is ignored until the strike animation has reached its last frame, 26.
                if (animFrame >= 26)
                {
                    if (GameScreen.isFirePressed() && GameScreen.drawCooldown < 0)
                    {
                        GameScreen.drawCooldown = 2;
                        GameScreen.clearKeys();
                        // A losing general of rank 6 or more leaves the force: inactive, unhired
                        // and with no town, and is taken out of the town at cursor.
                        if (leftAttacking && soldiers[duelists[0]].rank >= 6)
                        {
                            soldiers[duelists[0]].active = false;
                            soldiers[duelists[0]].owned = false;
                            soldiers[duelists[0]].town = -1;
                            for (int i = 0; i < 4; i++)
                            {
                                if (towns[cursor].getMemberId(i) == duelists[0])
                                {
                                    towns[cursor].removeMember(i);
                                    break;
                                }
                            }
                            // arrangeUnits brings in the next duelist, or ends the duel when a row
                            // is empty.
                            arrangeUnits();
                        }
                        else if (!leftAttacking && soldiers[duelists[1]].rank >= 6)
                        {
                            soldiers[duelists[1]].active = false;
                            soldiers[duelists[1]].owned = false;
                            soldiers[duelists[1]].town = -1;
                            for (int i = 0; i < 4; i++)
                            {
                                if (towns[cursor].getMemberId(i) == duelists[1])
                                {
                                    towns[cursor].removeMember(i);
                                    break;
                                }
                            }
                            arrangeUnits();
                        }
                        else if (leftAttacking && soldiers[duelists[0]].isLord)
                        {
                            // With exactly one active lord outside playerLord left, the town's
                            // four slots are emptied. The defeated force passes to the winner, and
                            // side 1's remaining generals take the town.
                            if (countRivalLords() == 1)
                            {
                                for (int i = 0; i < 4; i++)
                                {
                                    towns[cursor].removeMember(0);
                                }
                                transferForce(soldiers[duelists[0]].side, soldiers[duelists[1]].side);
                                for (int i = 0; i < 4; i++)
                                {
                                    if (lineups[1][i] != -1)
                                    {
                                        towns[cursor].addMember(soldiers[lineups[1][i]]);
                                        soldiers[lineups[1][i]].town = (byte)cursor;
                                    }
                                }
                                towns[cursor].strengthBonus /= 2;
                                if (towns[cursor].strengthBonus < 0)
                                {
                                    towns[cursor].strengthBonus = 0;
                                }
                                towns[cursor].level = 1;
                                for (int i = 0; i < 10; i++)
                                {
                                    if (towns[cursor].strengthBonus > i * 100)
                                    {
                                        towns[cursor].level = (byte)(i + 1);
                                    }
                                }
                                // The final values are phase 7 and mode 1, the victory screen.
                                // index -1 makes paintEnding start it on its next paint.
                                phase = 4;
                                mode = 0;
                                duelWins++;
                                phase = 7;
                                mode = 1;
                                setSoftKeys(labelNone, labelNone);
                                index = -1;
                                // Dropping the old array before collectGarbage lets its images be
                                // reclaimed before fifty new slots are allocated.
                                // loadImage((byte)8) must run before background.tileImage reads
                                // images[8].
                                images = null;
                                GameScreen.collectGarbage();
                                images = new Image[50];
                                loadImage((byte)8);
                                background.tileImage = images[8];
                                // The undo snapshots are released, since the game is over.
                                soldierSnapshot = null;
                                townSnapshot = null;
                            }
                            else
                            {
                                // A losing general that is not a troop goes to the capture roll:
                                // dealCards shuffles the reel and paintScene(3) builds the capture
                                // screen. Six frames of cooldown stop the fire press from stopping
                                // the reel at once.
                                mode = 3;
                                dealCards();
                                paintScene(3);
                                GameScreen.clearKeys();
                                GameScreen.drawCooldown = 6;
                            }
                        }
                        else if (!leftAttacking && soldiers[duelists[1]].isLord)
                        {
                            // When row 1's lord is beaten, its force passes to row 0's side and
                            // play goes straight back to the map, announcing the eliminated side.
                            transferForce(soldiers[duelists[1]].side, soldiers[duelists[0]].side);
                            phase = 4;
                            mode = 0;
                            images = null;
                            images = new Image[50];
                            GameScreen.collectGarbage();
                            loadImage((byte)8);
                            background.tileImage = images[8];
                            setSoftKeys(labelMenu, labelEndTurn);
                            message = messages[defeatedLord];
                            dialogKind = 2;
                            actionTimer = 0;
                            clearBackground = false;
                        }
                        else
                        {
                            mode = 3;
                            dealCards();
                            paintScene(3);
                            GameScreen.clearKeys();
                            GameScreen.drawCooldown = 6;
                        }
                    }
                }
                else
                {
                    return;
                }
                break;
            case 3:
                handlePlayerChoice();
                break;
            case 4:
                // Outcome 0 clears reelStopped[0] and moves on to mode 5. Outcomes 1 to 6 each set a fixed
                // message.
                if (captureOutcome == 0)
                {
                    // With no outcome pending, the reel is released and mode 5 calls arrangeUnits
                    // to pair the next duelists.
                    reelStopped[0] = false;
                    mode = 5;
                }
                switch (captureOutcome)
                {
                    case 1:
                        message = "敌人的将军@抓到了！@给我斩！@";
                        break;
                    case 2:
                        message = "给逃掉了啊…@穷寇莫追@";
                        break;
                    case 3:
                        message = "看我们将来@的表现！@";
                        break;
                    case 4:
                        message = "忠臣不事二@主！@";
                        break;
                    case 5:
                        message = "虽然要受辱@但可以活下@来啊…@";
                        break;
                    case 6:
                        message = "这次就寄下@你的头颅！@";
                        break;
                }
                // Any non-null message restarts dialog kind 0 from its first step. captureOutcome is reset
                // so the next pass does not repeat it.
                if (message != null)
                {
                    clearBackground = false;
                    actionTimer = 0;
                    dialogKind = 0;
                }
                captureOutcome = 0;
                break;
            case 5:
                // arrangeUnits either starts the next pair or ends the duel and returns to the
                // map.
                arrangeUnits();
                break;
        }
    }


    
    /**
     * Fills row 0 of the capture reel with 0 to 9, each value once, in random order.
     */
    private void dealCards()
    {
        for (int i = 0; i < 10; i++) {
            reelCards[0][i] = (byte)randomScaled(10);
            // draw again when the card is already in the row
            for (int j = 0; j < i; j++) {
                if (i != j && reelCards[0][i] == reelCards[0][j]) {
                    // A repeated value makes i step back, so that slot is drawn again until it is
                    // new.
                    i--;
                }
            }
        }
        stepsPerCard = 4;
        reelStopped[0] = false;
        reelStep[0] = 0;
        reelStart[0] = 0;
        GameScreen.clearKeys();
    }


    private int currentCard() {
        // The card that counts is two slots past the scroll start reelStart, which is the third of
        // the four shown. With reelStart 9 it is reelCards[0][1].
        return reelCards[0][(reelStart[0] + 2) % 10];
    }


    /**
     * Same reading as currentCard but for either row: the third visible card, two slots past
     * reelStart.
     */
    private int topCard(int idx) {
        return reelCards[idx][(reelStart[idx] + 2) % 10];
    }


    // Reassigns the generals of force {@code force} to {@code newForce}; generals below index 100 are sent back to a town.
    private void transferForce(int force, int newForce)
    {
        // The defeated force's home is the first town marked hasLord with that owner. Without one,
        // the town at cursor is used.
        int homeTown = -1;
        for (int i = 0; i < towns.length; i++) {
            if (towns[i].hasLord && towns[i].owner == force) {
                homeTown = i;
                break;
            }
        }
        // cursor is cast to byte first, so town indices above 127 would turn negative; with 42
        // towns this stays in range.
        if (homeTown == -1) {
            homeTown = (byte)cursor;
        }
        // An empty home town is swapped for the next town index with members, then the previous
        // one. This assumes the home town is not the first or last index.
        if (towns[homeTown].memberCount == 0) {
            if (towns[homeTown + 1].memberCount != 0) {
                homeTown++;
            } else if (towns[homeTown - 1].memberCount != 0) {
                homeTown--;
            }
        }
        for (int i = 0; i < soldiers.length; i++) {
            if (soldiers[i].side == force) {
                // Troop slots (index 100 and up) do not retreat. Passing to side 14 removes them
                // entirely, while any other new side keeps them, taking out of their town only
                // those standing in the town at cursor.
                if (i >= 100) {
                    for (int j = 0; j < 4; j++) {
                        if (newForce == 14) {
                            if (soldiers[i].town != -1 && towns[soldiers[i].town].getMemberId(j) == soldiers[i].id) {
                                towns[soldiers[i].town].removeMember(j);
                                break;
                            }
                            soldiers[i].active = false;
                            soldiers[i].side = -1;
                            soldiers[i].town = -1;
                        } else {
                            if (soldiers[i].town != -1 && soldiers[i].town == cursor
                                    && towns[soldiers[i].town].getMemberId(j) == soldiers[i].id) {
                                towns[soldiers[i].town].removeMember(j);
                                break;
                            }
                            soldiers[i].side = (byte)newForce;
                        }
                    }
                    soldiers[i].moved = false;
                    soldiers[i].selected = false;
                    continue;
                }
                // A general freed from a town returns to that town if generals remain there,
                // otherwise to the home town. orders[2] holds that index and orders[0] is set to 99.
                if (soldiers[i].town != -1) {
                    for (int j = 0; j < 4; j++) {
                        if (towns[soldiers[i].town].getMemberId(j) == soldiers[i].id) {
                            towns[soldiers[i].town].removeMember(j);
                            break;
                        }
                    }
                    if (towns[soldiers[i].town].memberCount == 0) {
                        soldiers[i].orders[2] = (byte)homeTown;
                    } else {
                        soldiers[i].orders[2] = soldiers[i].town;
                    }
                } else {
                    soldiers[i].orders[2] = (byte)homeTown;
                }
                // The freed general becomes unaligned (side 0) with retreat order 99.
                // assignUnitsToTeam later lets it join whichever side owns orders[2] on that
                // side's turn, with a 30 in 100 chance.
                soldiers[i].orders[0] = 99;
                soldiers[i].town = -1;
                soldiers[i].side = 0;
                soldiers[i].moved = false;
                soldiers[i].selected = false;
            }
        }
        // Each town recomputes its owner after the mass transfer, since many members have just
        // left or changed side.
        for (int i = 0; i < towns.length; i++) {
            towns[i].updateOwner();
        }
        // The defeated force number becomes defeatedLord, which arrangeUnits uses as an index into
        // messages.
        defeatedLord = (byte)force;
    }


    private int countRivalLords() 
    {
        int count = 0;
        if (soldiers != null) {
            for (int i = 0; i < soldiers.length; i++) {
                // Counts active lords of every force other than playerLord. Returns 0 when
                // soldiers is not set.
                if (soldiers[i].active && soldiers[i].isLord && soldiers[i].side != playerLord) {
                    count++;
                }
            }

            return count;
        } else {
            return count;
        }
    }

    /**
     * Ends one pairing. The losing row's slot 0 is cleared, both rows are compacted, and then
     * either the next pair fights or the duel ends and the map returns.
     */
    private void arrangeUnits() {
        boolean bothSidesLeft = false;

        if (leftAttacking) {
            lineups[0][0] = -1;
        } else {
            lineups[1][0] = -1;
        }
        // One pass moves each gap back by one slot. For a row [-1, a, b, c] this gives [a, b, c,
        // -1], so the next fighter ends up in slot 0.
        for (int i = 0; i < 3; i++) {
            if (lineups[0][i] == -1) {
                lineups[0][i] = lineups[0][i + 1];
                lineups[0][i + 1] = -1;
            }
            if (lineups[1][i] == -1) {
                lineups[1][i] = lineups[1][i + 1];
                lineups[1][i + 1] = -1;
            }
        }
        // The duel goes on while both rows still hold anyone.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                if (lineups[0][i] != -1 && lineups[1][j] != -1) {
                    bothSidesLeft = true;
                }
            }
        }
        if (bothSidesLeft)
        {
            // The new front pair gets its bonuses from selectPair, and mode 6 fills the gauges
            // over a freshly built stage.
            selectPair(lineups[0][0], lineups[1][0]);
            mode = 6;
            paintScene(0);
            return;
        }
        // When battleTarget is 1 and side 0 lost, or battleTarget is 2 and side 1 lost, the winners'
        // remaining generals are placed in the town at cursor.
        if (leftAttacking && battleTarget == 1)
        {
            for (int i = 0; i < 4; i++)
            {
                if (lineups[1][i] != -1)
                {
                    towns[cursor].addMember(soldiers[lineups[1][i]]);
                    soldiers[lineups[1][i]].town = (byte)cursor;
                }
            }
            // Java division truncates toward zero, so a negative strengthBonus stays negative after
            // halving and is clamped to 0.
            towns[cursor].strengthBonus /= 2;
            if (towns[cursor].strengthBonus < 0) {
                towns[cursor].strengthBonus = 0;
            }
            // Level is one more than the highest i from 0 to 9 with strengthBonus > i * 100. A value of 0
            // gives 1, 250 gives 3, and anything above 900 gives 10.
            towns[cursor].level = 1;
            for (int i = 0; i < 10; i++) {
                if (towns[cursor].strengthBonus > i * 100) {
                    towns[cursor].level = (byte)(i + 1);
                }
            }
        }
        else if (!leftAttacking && battleTarget == 2)
        {
            for (int i = 0; i < 4; i++)
            {
                if (lineups[0][i] != -1)
                {
                    towns[cursor].addMember(soldiers[lineups[0][i]]);
                    soldiers[lineups[0][i]].town = (byte)cursor;
                }
            }
            towns[cursor].strengthBonus /= 2;
            if (towns[cursor].strengthBonus < 0) {
                towns[cursor].strengthBonus = 0;
            }

            towns[cursor].level = 1;
            for (int i = 0; i < 10; i++) {
                if (towns[cursor].strengthBonus > i * 100) {
                    towns[cursor].level = (byte)(i + 1);
                }
            }
        }
        // A duel fought in the computer players' turn goes back to that turn.
        phase = (byte) (computerTurn ? 5 : 4);
        mode = 0;
        // Owners are refreshed from the first member of each town, so a town taken in the duel
        // changes colour on the map.
        updateTownOwners();
        images = null;
        images = new Image[50];
        GameScreen.collectGarbage();
        loadImage((byte)8);
        background.tileImage = images[8];
        // The view returns to the contested town, with the map labels menu and end turn.
        currentTown = cursor;
        setPosition(towns[currentTown].x, towns[currentTown].y);

        setSoftKeys(labelMenu, labelEndTurn);

        // defeatedLord indexes messages, so transferForce must leave it in range. The value -1 skips
        // the dialog.
        if (defeatedLord != -1) {
            message = messages[defeatedLord];
            dialogKind = 2;
            actionTimer = 0;
            clearBackground = false;
        }
    }


    /**
     * Draws one reel row of the card draw. Row 0 goes to x 11 and row 1 to x 71, both at y 11.
     */
    private void paintCards(Graphics g, int side) {
        if (buffer == null) {
            buffer = Image.createImage(46, 12);
            bufferGraphics = buffer.getGraphics();
        }
        drawImage(bufferGraphics, (byte) 0, 0, 0, 7, 31, 46, 12);
        for (int i = 0; i < 4; i++) {
            byte card = reelCards[side][(i + reelStart[side]) % 10];
            // Single-digit cards are drawn from digit row 1 and two-digit cards from row 0, so the
            // two kinds look different.
            int row = card <= 9 ? 1 : 0;
            if (side == 0) {
                // Each frame moves a row by 20 / stepsPerCard pixels. With stepsPerCard 4 that is 5
                // pixels, so four frames move one 20-pixel card. stepsPerCard must be non-zero
                // before the first paint. Row 0 slides right and row 1 slides left.
                paintNumber(bufferGraphics, card, 43 - i * 20 + reelStep[side] * (20 / stepsPerCard), 10, row);
            } else {
                paintNumber(bufferGraphics, card, 3 + i * 20 - reelStep[side] * (20 / stepsPerCard), 10, row);
            }
        }

        int x = side != 0 ? 71 : 11;
        g.drawImage(buffer, x, 11, Graphics.TOP | Graphics.LEFT);
        reelStep[side]++;
        // After stepsPerCard steps a running row advances one card, wrapping reelStart from 9 to 0. A
        // stopped row keeps reelStep at stepsPerCard, which settleCards waits for.
        if (reelStep[side] > stepsPerCard - 1) {
            if (!reelStopped[side]) {
                reelStep[side] = 0;
                reelStart[side]++;
                if (reelStart[side] > 9) {
                    reelStart[side] = 0;
                }
            } else {
                reelStep[side] = stepsPerCard;
            }
        }
    }


    /**
     * Draws the stage background, both reels and the frame, and counts frames since the draw
     * began.
     */
    private void paintCardDraw(Graphics g) {
        // cardDrawFrame -1 marks the count as idle. The first paint starts it at 1, and settleCards sets
        // it back to -1 after stopping row 0.
        if (cardDrawFrame < 0) {
            cardDrawFrame = 0;
        }
        cardDrawFrame++;
        g.drawImage(background.image, 4, 4, Graphics.TOP | Graphics.LEFT);
        paintCards(g, 0);
        paintCards(g, 1);
        drawFrame(g);
    }


    private void settleCards() {
        // The player stops row 1 with fire. Row 0 stops by itself once cardDrawFrame reaches 24.
        if (GameScreen.isFirePressed() && !reelStopped[1]) {
            reelStopped[1] = true;
        }
        if (cardDrawFrame >= 24) {
            reelStopped[0] = true;
            cardDrawFrame = -1;
        }
        // Both rows must be stopped and pinned at stepsPerCard by paintCards, so the cards compared
        // are the ones on screen.
        if (reelStopped[0] && reelStopped[1] && reelStep[0] == stepsPerCard && reelStep[1] == stepsPerCard)
        {
            // Side 1 wins when its top card is higher, which sets leftAttacking. A tie goes to
            // side 1 only when battleTarget is 1.
            if (topCard(0) > topCard(1)) {
                leftAttacking = false;
            } else if (topCard(0) == topCard(1)) {

                if (battleTarget == 1)
                    leftAttacking = true;
                else
                    leftAttacking = false;
            } else {
                leftAttacking = true;
            }

            // Mode 1 plays the strike animation from frame 0, with the loser shown by
            // leftAttacking.
            mode = 1;
            animFrame = 0;
            if (leftAttacking) {
                // The winner of the draw gets wins, and duelWins counts only side 1's wins.
                // A winner of rank 6 or more tries a promotion, and the result is kept in leveledUp.
                soldiers[lineups[1][0]].wins++;

                duelWins++;

                if (soldiers[lineups[1][0]].rank >= 6) {
                    leveledUp = soldiers[lineups[1][0]].grow();

                }
            } else {

                soldiers[lineups[0][0]].wins++;

                if (soldiers[lineups[0][0]].rank >= 6) {
                    leveledUp = soldiers[lineups[0][0]].grow();
                }
            }
        }
    }


    /**
     * Draws value with 6×8 digits from sheet 7. One digit is centred at x - 3; two digits put the
     * units at x + 1 and the tens at x - 6, so 12 draws 2 at x + 1 and 1 at x - 6. Source x is
     * digit * 6 and source y is 88 + row * 8.
     */
    private void paintNumber(Graphics g, int value, int x, int y, int row) {
        if (value < 10) {
            drawImage(g, (byte) 7, x - 3, y - 8, value % 10 * 6, 88 + row * 8, 6, 8);
        } else {
            drawImage(g, (byte) 7, x + 1, y - 8, value % 10 * 6, 88 + row * 8, 6, 8);
            drawImage(g, (byte) 7, x - 6, y - 8, value / 10 % 10 * 6, 88 + row * 8, 6, 8);
        }
    }


    protected void paintFrame(Graphics g) {
        // Set on every paint, so the pending sound follows turn.
        SoundManager.pendingIndex = 3 + turn;
        // Mode 0 is map movement, 1 the town action menu, 2 target selection, 3 a march, 4 the
        // system menu, 5 the start of the player's turn, 8 the returned-generals summary and 9 the
        // joined-generals summary.
        switch (mode) {
            case 0:
                paintMoveMode(g);
                break;
            case 1:
                paintActionMenu(g);
                break;
            case 2:
                paintTownSelect(g);
                break;
            case 3:
                paintMarch(g, true);
                break;
            case 4:
                paintSystemMenu(g);
                break;
            // Entered once when the computer turn ends. The player's side is set up for the new
            // turn by assignUnitsToTeam, and the summary pages are then counted.
            case 5: {
                clearBackground = true;
                scrollView(g);
                drawTowns(g);
                if (++animFrame > 8) animFrame = 0;
                drawMarkers(g, animFrame);

                drawFrame(g);
                // assignUnitsToTeam fills returnedGenerals and joinedGenerals, so it must run
                // before the counts below.
                assignUnitsToTeam(playerLord);
                mode = 8;
                returnedTownCount = 0;
                returnedPage = 0;
                joinedTownCount = 0;
                joinedPage = 0;
                // Counts towns with returning (returnedGenerals) and joining (joinedGenerals) generals.
                // Both tables have 42 rows and the pages loop over towns.length, so there can be
                // at most 42 towns.
                for (int i = 0; i < townCount; i++) {
                    if (returnedGenerals[i][0] != -1) returnedTownCount++;
                    if (joinedGenerals[i][0] != -1) joinedTownCount++;
                }
            }
            break;
            case 8: {
                // Only the confirm key is labelled; fire or the left soft key turns the page.
                setSoftKeys(labelConfirm, labelNone);
                if (GameScreen.drawCooldown < 0 && (GameScreen.isFirePressed() || GameScreen.isLeftSoftPressed())) {
                    GameScreen.drawCooldown = 2;
                    // Four towns per page. returnedPage runs from 0 to (returnedTownCount - 1) / 4, so 9 towns
                    // give pages 0 to 2. Fire on the last page moves to mode 9.
                    if ((returnedTownCount - 1) / 4 != returnedPage) {
                        returnedPage++;
                    } else {
                        mode = 9;
                    }
                }
                scrollView(g);
                drawTowns(g);
                drawMarkers(g, 0);

                drawFrame(g);
                if (returnedTownCount != 0) {
                    drawPanel(g, "失散的将军归来了！", 10, 10, 108, 16, 1);
                } else {
                    // With nothing to report, the screen passes to mode 9 in the same frame.
                    mode = 9;
                }
                int counter = 0;
                for (int i = 0; i < towns.length; i++) {
                    if (returnedGenerals[i][0] != -1) {
                        // only the four entries of the current page are drawn
                        if (returnedPage + 1 > counter / 4 && returnedPage <= counter / 4) {
                            // Each entry is 32 pixels high: the town name in the top-left panel
                            // and up to three generals in the other cells of a 2×2 grid. j = 1
                            // goes top right, j = 2 bottom left and j = 3 bottom right.
                            drawPanel(g, "", 10, 32 + counter % 4 * 32, 54, 16, 0);
                            drawText(g, towns[i].name, 37, 34 + counter % 4 * 32);
                            for (int j = 1; j < 4; j++) {
                                drawPanel(g, "", 10 + j % 2 * 54, 32 + j / 2 * 16 + counter % 4 * 32, 54, 16, 3);
                                if (returnedGenerals[i][j - 1] != -1) {
                                    drawText(g, soldiers[returnedGenerals[i][j - 1]].name, 10 + j % 2 * 54 + 27, 34 + j / 2 * 16 + counter % 4 * 32);
                                }

                            }
                        }
                        counter++;
                    }
                }
            }
            break;
            case 9: {
                if (GameScreen.drawCooldown < 0 && (GameScreen.isFirePressed() || GameScreen.isLeftSoftPressed())) {
                    GameScreen.drawCooldown = 2;
                    if ((joinedTownCount - 1) / 4 != joinedPage) {
                        joinedPage++;
                    } else {
                        mode = 0;
                        setSoftKeys(labelMenu, labelEndTurn);
                    }
                }
                scrollView(g);
                drawTowns(g);
                drawMarkers(g, 0);
                drawFrame(g);
                if (joinedTownCount != 0) {
                    drawPanel(g, "在野的将军加入我军了！", 10, 10, 108, 16, 1);
                } else {
                    // With no joined generals, the map and its usual soft keys return at once.
                    mode = 0;
                    setSoftKeys(labelMenu, labelEndTurn);
                }
                int counter = 0;
                for (int i = 0; i < towns.length; i++) {
                    if (joinedGenerals[i][0] != -1) {
                        // only the four entries of the current page are drawn
                        if (joinedPage + 1 > counter / 4 && joinedPage <= counter / 4) {
                            drawPanel(g, "", 10, 32 + counter % 4 * 32, 54, 16, 0);
                            drawText(g, towns[i].name, 37, 34 + counter % 4 * 32);
                            for (int j = 1; j < 4; j++) {
                                drawPanel(g, "", 10 + j % 2 * 54, 32 + j / 2 * 16 + counter % 4 * 32, 54, 16, 3);
                                if (joinedGenerals[i][j - 1] != -1) {
                                    drawText(g, soldiers[joinedGenerals[i][j - 1]].name, 10 + j % 2 * 54 + 27, 34 + j / 2 * 16 + counter % 4 * 32);
                                }

                            }
                        }
                        counter++;
                    }
                }
            }
            break;
        }
    }


    private void paintSystemMenu(Graphics g) {
        // A negative menuChoice means the menu list is showing. A confirmed row is stored in
        // menuChoice and acted on in the next call.
        if (menuChoice < 0) {
            if (menuLabels == null)
                menuLabels = new String[]{"返回", "首页", "存档", "设置", "帮助", "退出"};
            scrollView(g);
            drawTowns(g);
            if (++animFrame > 8) animFrame = 0;
            drawMarkers(g, animFrame);
            drawCursor(g, towns[currentTown].x, towns[currentTown].y);

            drawFrame(g);
            // All six rows are drawn plain first, then the highlighted row is drawn again in style
            // 2 with a style-5 outline.
            for (int i = 0; i < 6; i++) {
                drawPanel(g, menuLabels[i], 48, 10 + 16 * i + 4, 32, 16,  3);
            }
            drawPanel(g, menuLabels[menuIndex], 48, 10 + 16 * menuIndex + 4, 32, 16,  2);
            drawPanel(g, "", 48, 10 + 16 * menuIndex + 4, 32, 16, 5);
            if (GameScreen.drawCooldown < 0) {
                if (GameScreen.isDownPressed()) {
                    menuIndex++;
                    if (menuIndex > 5) menuIndex = 0;
                    GameScreen.drawCooldown = 2;
                } else if (GameScreen.isUpPressed()) {
                    menuIndex--;
                    if (menuIndex < 0) menuIndex = 5;
                    GameScreen.drawCooldown = 2;
                } else if (GameScreen.isFirePressed() || GameScreen.isLeftSoftPressed()) {
                    GameScreen.drawCooldown = 2;
                    menuChoice = menuIndex;
                }
            }
        } else {

            if (menuChoice == 1) {
                // Row 1 goes back to the title screen with its labels.
                mode = 0;
                phase = 2;
                defeatedLord = -1;
                setSoftKeys(labelSelect, labelExit);
                cursor = 0;
            } else if (menuChoice == 0) {
                // Row 0 closes the menu and returns to map movement with the map labels.
                restoreSoftKeys();
                mode = 0;
                setSoftKeys(labelMenu, labelEndTurn);
            } else if (menuChoice == 3) {
                setSoftKeys(labelSelect, labelBack);
                SoundManager.drawSoundMenu(g);

                // The right soft key returns to the list by setting menuChoice back to -1.
                if (GameScreen.isRightSoftPressed()) {
                    menuChoice = -1;
                    setSoftKeys(labelSelect, labelNone);
                }
            } else if (menuChoice == 4) {
                setSoftKeys(labelNone, labelBack);
                if (help == null)
                    help = new HelpPage("help.dat", 128, 160, 4);
                HelpPage.draw(g);
                if (GameScreen.isRightSoftPressed()) {
                    menuChoice = -1;
                    setSoftKeys(labelSelect, labelNone);
                }
            } else if (menuChoice == 5) {
                // Row 5 calls reset, which drops the canvas reference and saves the sound setting.
                reset();
            } else if (menuChoice == 2) {
                // Row 2 saves into records 1, 2 and 3 in turn and shows a confirmation notice over
                // the map.
                scrollView(g);
                drawTowns(g);
                message = "存档成功！@";
                dialogKind = 0;
                promptTimer = 0;
                clearBackground = false;
                // Byte 15 is the flag that updateMainMenu checks before it will load this save.
                saveData[15] = 1;
                saveConfig();
                saveStats();
                saveOfficers();
                menuChoice = -1;
            }

        }
    }


    /**
     * Map movement: draws the map with animated markers and the cursor on currentTown, and reads
     * input once the cooldown has run out.
     */
    private void paintMoveMode(Graphics graphics){
    	scrollView(graphics);
		drawTowns(graphics);
		if(++animFrame>8)animFrame=0;
		drawMarkers(graphics,animFrame);	
		drawCursor(graphics,towns[currentTown].x,towns[currentTown].y);
		if(GameScreen.drawCooldown<0){
			handleMoveInput();
		}
		drawFrame(graphics);
	}

	
    /**
     * Shows the town panel: four member buttons in a 2×2 grid, a side box and, when marching is
     * possible, a march button (cursor 4) on the right.
     */
    private void paintActionMenu(Graphics graphics){
    	scrollView(graphics);
		drawTowns(graphics);
		if(++animFrame>8){
			animFrame=0;
		}
		drawMarkers(graphics,animFrame);
		drawFrame(graphics);
		int i,j,panelY=76;
		// the panel moves to the top when the town is in the lower part of the view
		if(towns[currentTown].y-mapScrollY>64){
			panelY=4;
		}

		// Decorative tiles at both ends of the panel header.
		for(j=0;j<2;j++){
			drawImage(graphics,(byte)7,4+16*j,panelY+4,0,12,16,12);	
			drawImage(graphics,(byte)7,4+88+16*j,panelY+4,0,12,16,12);	
		}
		// Button style 3 is plain, 2 a selected unit, 4 a unit that has moved. Lords
		// use icon frame 5 instead of their rank's frame.
		for(i=0;i<4;i++){
			int buttonStyle=3;
			String memberName="";
			if(towns[currentTown].getMemberId(i)!=-1){
				memberName=towns[currentTown].getMember(i).name;
				if(towns[currentTown].getMember(i).selected){
					buttonStyle=2;
				}else if(towns[currentTown].getMember(i).moved){
					buttonStyle=4;
				}
				// Each member gets a small square in its side's colour behind its rank icon.
				graphics.setColor(colorTable[towns[currentTown].getMember(i).side]);
				graphics.fillRect(4+2+48*(i%2),panelY+16+16*(i/2)+2,12,12);
				if(towns[currentTown].getMember(i).isLord){
					drawImage(graphics,(byte)7,4+2+1+48*(i%2),panelY+16+16*(i/2)+2+1,iconFrames[5],0,10,10);
				}else{
					drawImage(graphics,(byte)7,4+2+1+48*(i%2),panelY+16+16*(i/2)+2+1,iconFrames[towns[currentTown].getMember(i).rank],0,10,10);
				}
			}
			drawPanel(graphics,"",4+48*(i%2),panelY+16+16*(i/2),48,16,buttonStyle);
			drawText(graphics,memberName,4+8+48*(i%2)+16,panelY+16+16*(i/2)+2);
		}
		// The selection frame is only drawn on the player's own towns, and not while the march
		// button is the cursor.
		if(playerLord==towns[currentTown].owner&&cursor!=4){
			drawPanel(graphics,"",4+48*(cursor%2),panelY+16+16*(cursor/2),48,16,5);
		}
		if(hasSelection){
			drawPanel(graphics,"",24,panelY,30,16,0);
			drawText(graphics,"出击",24+15,panelY+2);
			drawPanel(graphics,"",54,panelY,46,16,0);
			if(cursor==4){
				drawPanel(graphics,"",76+24,panelY+16,24,32,7);
				drawPanel(graphics,"",76+24,panelY+16,24,32,5);
				// While the march button has the cursor, (animFrame / 4) % 2 switches its source x
				// between 28 and 56 every four frames, so it blinks.
				drawImage(graphics,(byte)7,77+24,panelY+16+8+2,0+28+(animFrame/4)%2*28,67,22,21);
			}else{
				drawPanel(graphics,"",76+24,panelY+16,24,32,6);			
				drawImage(graphics,(byte)7,77+24,panelY+16+8+2,28,67,22,21);
			}
			j=0;
			// One small icon per marcher goes into the header, 10 pixels apart, in marcher order.
			for(i=0;i<4;i++){
				if(marchers[i]!=-1){
					if(soldiers[marchers[i]].isLord){
						drawImage(graphics,(byte)7,36+24+j*10,panelY+3,smallIconFrames[5],26,7,10);
					}else{
						drawImage(graphics,(byte)7,36+24+j*10,panelY+3,smallIconFrames[soldiers[marchers[i]].rank],26,7,10);
					}
					j++;
				}
			}
		}else{
			drawPanel(graphics,"",32,panelY,64,16,0);
			drawText(graphics,towns[currentTown].name,32+32,panelY+2);
			drawPanel(graphics,"",76+24,panelY+16,24,32,6);
			
			// The inactive march icon is only shown on the player's own towns.
			if(playerLord==towns[currentTown].owner){
				drawImage(graphics,(byte)7,77+24,panelY+16+8+2,0,67,22,21);	
			}
		}
		
		if(GameScreen.drawCooldown<0){
			handleActionInput();
		}
	}

	
    /**
     * Target selection: the cursor arrow sits on the target town (cursor), and the panel lists
     * that town's members and name.
     */
    private void paintTownSelect(Graphics graphics){
    	scrollView(graphics);
		drawTowns(graphics);
		if(++animFrame>8){
			animFrame=0;
		}
		drawMarkers(graphics,animFrame);	
		drawCursor(graphics,towns[cursor].x,towns[cursor].y);
		drawFrame(graphics);
		int i,j,panelY=76;
		// The panel side depends on the source town's position, so it stays put while the target
		// changes.
		if(towns[currentTown].y-mapScrollY>64){
			panelY=4;
		}

		for(j=0;j<2;j++){
			drawImage(graphics,(byte)7,4+16*j,panelY+4,0,12,16,12);	
			drawImage(graphics,(byte)7,4+88+16*j,panelY+4,0,12,16,12);	
		}
		for(i=0;i<4;i++){
			String memberName="";
			if(towns[cursor].getMemberId(i)!=-1){
				memberName=towns[cursor].getMember(i).name;
			}	
			drawPanel(graphics,"",4+48*(i%2),panelY+16+16*(i/2),48,16,3);
			drawText(graphics,memberName,4+8+48*(i%2)+16,panelY+16+16*(i/2)+2);
		}		
		drawPanel(graphics,"",32,panelY,64,16,0);
		drawText(graphics,towns[cursor].name,32+32,panelY+2);
		drawPanel(graphics,"",76+24,panelY+16,24,32,6);
		if(GameScreen.drawCooldown<0){
			handleSelectInput();
		}	
	}


    /**
     * Draws the marchers moving from currentTown toward cursor and advances the march by one step.
     * dx and dy are one eighth of the distance, so a target 80 pixels to the right gives 10 pixels
     * per frame.
     */
    private void paintMarch(Graphics graphics,boolean doMove){
		int dx=(towns[cursor].x-towns[currentTown].x)/8;
		int dy=(towns[cursor].y-towns[currentTown].y)/8;
    	scrollView(graphics);
		drawTowns(graphics);
		drawMarkers(graphics,0);
		drawFrame(graphics);	
		int j=0;
		// each marching unit trails one step behind the previous one
		for(int i=0;i<4;i++){
			if(marchers[i]!=-1){
				if(soldiers[marchers[i]].isLord){
					drawImage(graphics,(byte)7,-mapScrollX+towns[currentTown].x+(animFrame-j)*dx+4,-mapScrollY+towns[currentTown].y+(animFrame-j)*dy+4,smallIconFrames[5],26,7,10);
				}else{
					drawImage(graphics,(byte)7,-mapScrollX+towns[currentTown].x+(animFrame-j)*dx+4,-mapScrollY+towns[currentTown].y+(animFrame-j)*dy+4,smallIconFrames[soldiers[marchers[i]].rank],26,7,10);
				}
				j++;
			}
		}
		advanceTurnStep();
	}
	
    
    /**
     * Counts march frames; after frame 8 the march arrives. A plain move settles the units in the
     * target, while an attack builds the lineups and opens the duel.
     */
    private void advanceTurnStep(){
		animFrame++;
		if(animFrame>8){
			// Kept because currentTown may change to cursor below, and the points are charged to
			// the town the march left.
			int prev=currentTown;
			// battleTarget 0 is a move into an empty or friendly town; the marchers simply join
			// it.
			if(battleTarget==0){
				boolean restoresMoves=false;
				for(int i=0;i<4;i++){
					// Any marching unit with skill 21 clears the moved flag of the units already in
					// the target town.
					if(marchers[i]!=-1&&soldiers[marchers[i]].skill==21){
						restoresMoves=true;
						break;
					}
				}
				if(restoresMoves){
					for(int i=0;i<4;i++){
						if(towns[cursor].getMemberId(i)!=-1){
							towns[cursor].getMember(i).moved=false;
						}	
					}
				}
				for(int i=0;i<4;i++){
					if(marchers[i]!=-1){
						towns[cursor].addMember(soldiers[marchers[i]]);
						soldiers[marchers[i]].town=(byte)cursor;
						soldiers[marchers[i]].selected=false;
						// Units entering a pass (kind 0) keep their moved flag clear, so they can
						// move on in the same turn.
						if(towns[cursor].kind!=0){
							soldiers[marchers[i]].moved=true;
						}
					}
				}
				updateTownOwners();
				animFrame=0;
				mode=0;
				// computerTurn is set when the turn is ended, and it keeps the view from jumping to the
				// target town.
				if(!computerTurn){
					currentTown=cursor;
					setPosition(towns[currentTown].x,towns[currentTown].y);
					setSoftKeys(labelMenu, labelEndTurn);
				}
			}else{
				// battleTarget 1 means the target is held by another non-zero owner. The town's
				// units go into row 0 and the marchers into row 1; any other step puts the
				// marchers first.
				if(battleTarget==1){
					for(int i=0;i<4;i++){
						lineups[0][i]=towns[cursor].getMemberId(i);
						lineups[1][i]=marchers[i];
						if(marchers[i]!=-1){
							soldiers[marchers[i]].selected=false;
							if(towns[cursor].kind!=0){
								soldiers[marchers[i]].moved=true;
							}
						}
					}
				}else{
					for(int i=0;i<4;i++){
						lineups[0][i]=marchers[i];
						lineups[1][i]=towns[cursor].getMemberId(i);
						if(marchers[i]!=-1){
							soldiers[marchers[i]].selected=false;
							if(towns[cursor].kind!=0){
								soldiers[marchers[i]].moved=true;
							}
						}
					}
				}
				// Phase 6 mode 6 fills the gauges of the first pair on a freshly built stage.
				phase=6;
				mode=6;
				animFrame=0;		
				selectPair(lineups[0][0],lineups[1][0]);			
				paintScene(0);		
			}
			// When the source town is left empty (owner 0), it loses 20 strength points and its
			// level is recomputed. For example, 250 drops to 230, which stays at level 3.
			if(towns[prev].owner==0){
				towns[prev].strengthBonus-=20;
				if(towns[prev].strengthBonus<0){
					towns[prev].strengthBonus=0;
				}
				// one level per full hundred points
				towns[prev].level=1;
				for(int i=0;i<10;i++){
					if(towns[prev].strengthBonus>i*100){
						towns[prev].level=(byte)(1+i);
					}
				}				
				return;
			}			
		}
	}

	
	/**
	 * Draws a region of image into the 120×120 view, trimming it at each edge. A negative width
	 * draws the region mirrored. For x -10 and width 48, width becomes 38 and srcX moves 10 to the
	 * right.
	 */
	private void drawImageClipped(Graphics graphics,Image image,int x,int y,int srcX,int srcY,int w,int h){
		boolean flip=false;
		if(image==null){
			return;
		}
		// a negative width draws the region mirrored
	    if(w<0){
	    	flip=true;
	    	w=-w;
	    }
		if(x<0){
			w+=x;
			srcX-=x;
			x=0;
		}
		if(x+w>120){
			w=120-x;
		}
		if(y<0){
			h+=y;
			srcY-=y;
			y=0;
		}
		if(y+h>120){
			h=120-y;
		}
		if(w>0&&h>0){
			graphics.setClip(x,y,w,h);
			if(!flip){
				// The unmirrored path draws the whole image offset, relying on the clip to show
				// only the region.
				graphics.drawImage(image,x-srcX,y-srcY,Graphics.TOP | Graphics.LEFT);
			}else{
				graphics.drawRegion(image,srcX,srcY,w,h,Sprite.TRANS_MIRROR,x,y,Graphics.TOP | Graphics.LEFT);
			}
			// The clip goes back to the full 128×160 screen so later drawing is not cut.
			graphics.setClip(0,0,128,160);	
		}
	}
	

    /**
     * Draws the title image and its six buttons, highlights the cursor's button, and reads input
     * once the cooldown has run out.
     */
    private void paintTitle(Graphics graphics){
		if(titleLabels==null){
			titleLabels=new String[]{"开始","更多","设置","帮助","图鉴","读取"};
			titleButtons=new short[][]{{22,87,28,16},{50,87,28,16},{78,87,28,16},{22,103,28,16},{50,103,28,16},{78,103,28,16}};
		}
		int i;
		loadImage((byte)48);
		graphics.drawImage(images[48],0,0,Graphics.TOP | Graphics.LEFT);
		for(i=0;i<6;i++){
			drawPanel(graphics,titleLabels[i],titleButtons[i][0],titleButtons[i][1],titleButtons[i][2],titleButtons[i][3],3);
		}
		drawPanel(graphics,titleLabels[cursor],titleButtons[cursor][0],titleButtons[cursor][1],titleButtons[cursor][2],titleButtons[cursor][3],2);
		drawPanel(graphics,"",titleButtons[cursor][0],titleButtons[cursor][1],titleButtons[cursor][2],titleButtons[cursor][3],5);
		if(GameScreen.drawCooldown<0){
			updateMainMenu();
		}
	}
	
	
    /**
     * Picks the march target. Each arrow moves the cursor to the town on that route of currentTown
     * and records its route kind; fire checks the move and starts the march.
     */
    private void handleSelectInput(){
    	if(viewX==0&&viewY==0){
	    	if(GameScreen.isLeftPressed()){
	    		if(towns[currentTown].routes[3]!=-1&&cursor!=towns[currentTown].routes[3]){
	    			cursor=towns[currentTown].routes[3];		
	    			attackKind=towns[currentTown].routeKinds[3];
	    			setPosition(towns[cursor].x,towns[cursor].y);
	    		} 
	    		
	    	}else if(GameScreen.isRightPressed()){
	    		if(towns[currentTown].routes[1]!=-1&&cursor!=towns[currentTown].routes[1]){
	    			cursor=towns[currentTown].routes[1];
	    			attackKind=towns[currentTown].routeKinds[1];
	    			setPosition(towns[cursor].x,towns[cursor].y);	    			 
	    		}
	    	}else if(GameScreen.isUpPressed()){
	    		if(towns[currentTown].routes[0]!=-1&&cursor!=towns[currentTown].routes[0]){
	    			cursor=towns[currentTown].routes[0];
	    			attackKind=towns[currentTown].routeKinds[0];
	    			setPosition(towns[cursor].x,towns[cursor].y);	    			
	    		}
	    	}else if(GameScreen.isDownPressed()){
	    		if(towns[currentTown].routes[2]!=-1&&cursor!=towns[currentTown].routes[2]){
	    			cursor=towns[currentTown].routes[2];
	    			attackKind=towns[currentTown].routeKinds[2];
	    			setPosition(towns[cursor].x,towns[cursor].y);
	    		}
	
	    	}else if(GameScreen.isFirePressed()){
	    		boolean valid=false;
	    		if(cursor!=currentTown){
	    			// A pass holds one unit. One unit entering an empty pass is valid; into a
	    			// friendly or neutral pass it is refused with a notice; against an enemy-held
	    			// pass, two units in total (one attacker, one defender) are valid; any other
	    			// case is refused.
	    			if(towns[cursor].kind==0){//关隘
	    				if(marcherCount+towns[cursor].memberCount==1){
	    					valid=true;
	    				}else if(towns[cursor].owner==0||towns[cursor].owner==towns[currentTown].owner){
	    					if(towns[cursor].memberCount==1){
	    						message="关卡地形@只能驻留一只部队@";
	    					}else{
	    						message="关卡地形@只能通过一只部队@";
	    					}
	    					dialogKind=0;
	    					actionTimer=0;
							clearBackground =false;	
	    					
	    				}else if(marcherCount+towns[cursor].memberCount==2){
	    					valid=true;
	    				}else{
	    					message="关卡地形@只能由一只部队进攻@";
	    					dialogKind=0;
	    					actionTimer=0;
							clearBackground =false;	
	    				}
	    			}else{
	    				// A friendly city holds at most four units in all; a city of another owner
	    				// can always be marched on.
	    				if(towns[cursor].owner==towns[currentTown].owner){
	    					if(marcherCount+towns[cursor].memberCount>4){
		    					message="城池地形@只能驻留四只部队@";
		    					dialogKind=0;
		    					actionTimer=0;
								clearBackground =false;	
	    					}else{
	    						valid=true;
	    					}
	    				}else{
	    					valid=true;
	    				}
	    			}
	    			if(valid){
	    				hasSelection=false;
						mode=3;
						// The state is snapshotted before the marchers leave their town.
						snapshotState();
						for(int i=3;i>=0;i--){
							for(int j=3;j>=0;j--){								
								// Every marcher is taken out of the source town and left with no
								// town until it arrives.
								if(towns[currentTown].getMemberId(i)==marchers[j]&&marchers[j]!=-1){
									towns[currentTown].getMember(i).town=(byte)-1;
									towns[currentTown].removeMember(i);
								}
							}
						}
						battleTarget=0;		
						
						// A target held by a different non-zero owner makes this an attack, which
						// advanceTurnStep turns into a duel.
						if(towns[cursor].owner!=0&&towns[currentTown].owner!=towns[cursor].owner){
							battleTarget=1;
						}
						updateTownOwners();
						animFrame=0;
						// The view is centred 16 pixels below the source town while the march is
						// drawn.
						setPosition(towns[currentTown].x,towns[currentTown].y+16);
						setSoftKeys(labelNone, labelNone);
	    			}else{
	    				// An invalid target drops back to the action menu with the cursor on slot
	    				// 0.
	    				mode=1;
						cursor=0;
						setPosition(towns[currentTown].x,towns[currentTown].y);
						setSoftKeys(labelView, labelBack);
						GameScreen.drawCooldown=2;	    				
	    			}
	    		}
	    		GameScreen.drawCooldown=2;
	    	}else if(GameScreen.isLeftSoftPressed()){
				GameScreen.drawCooldown=2;
	    	}else if(GameScreen.isRightSoftPressed()){
	    		mode=1;
				cursor=0;
				setPosition(towns[currentTown].x,towns[currentTown].y);
				setSoftKeys(labelView, labelBack);
				GameScreen.drawCooldown=2;
	    	}
    	}    	
    }
    

    /**
     * Moves the cursor over the 2×2 member grid and the march button (4). XOR 1 flips the column
     * and XOR 2 the row, so slot 2 becomes 3 and then 1. With units selected, left from column 0
     * or right from column 1 jumps to the button.
     */
    private void handleActionInput(){
    	if(GameScreen.isLeftPressed()){
    		if(cursor==4){
    			cursor=1;
    		}else if(hasSelection&&(cursor==0||cursor==2)){
    			cursor=4;	
    		}else{
    			cursor^=1;	
    		}
			GameScreen.drawCooldown=2;
    	}else if(GameScreen.isRightPressed()){
    		if(cursor==4){
    			cursor=0;
    		}else if(hasSelection&&(cursor==1||cursor==3)){
    			cursor=4;	
    		}else{
    			cursor^=1;	
    		}
			GameScreen.drawCooldown=2;
    	}else if(GameScreen.isUpPressed()){
    		if(cursor==4){
    			cursor=1;
    		}else{
    			cursor^=2;
    		}
			GameScreen.drawCooldown=2;
    	}else if(GameScreen.isDownPressed()){
    		if(cursor==4){
    			cursor=3;
    		}else{
    			cursor^=2;	
    		}
			GameScreen.drawCooldown=2;
    	}else if(GameScreen.isFirePressed()){
    		// Only the owner may select units or march; fire on another side's town does nothing.
    		if(playerLord==towns[currentTown].owner){
    			if(cursor!=4){
    				if(towns[currentTown].getMemberId(cursor)!=-1){
    					if(towns[currentTown].getMember(cursor).selected){
    						towns[currentTown].getMember(cursor).selected=false;
    						// drop the unit from the list and close the gap
    						for(int j=0;j<4;j++){
    							if(towns[currentTown].getMember(cursor).id==marchers[j]){
    								marchers[j]=-1;
    								marcherCount--;
    							}
    							if(j!=3){
    								if(marchers[j]==-1&&marchers[j+1]!=-1){
    									marchers[j]=marchers[j+1];
    									marchers[j+1]=-1;
    								}
    							}
    						}
    					}else{
    						if(!towns[currentTown].getMember(cursor).moved){
    							towns[currentTown].getMember(cursor).selected=true;
    							// The unit is appended at marcherCount, which keeps marchers
    							// packed. Units that have moved cannot be selected.
    							marchers[marcherCount]=towns[currentTown].getMember(cursor).id;
    							marcherCount++;	
    						}
    					}
    				}
    				// hasSelection is rebuilt from the selected flags, so it goes false again once
    				// the last unit is dropped.
    				hasSelection=false;
    				for(int i=0;i<4;i++){
    					if(towns[currentTown].getMemberId(i)!=-1){
    						if(towns[currentTown].getMember(i).selected){
    							hasSelection=true;
    						}
    					}
    				}

    			}else{
    				// Fire on the march button opens target selection, starting on the current
    				// town.
    				mode=2;	
    				cursor=currentTown;
    				setSoftKeys(labelNone, labelBack);	
    				setPosition(towns[currentTown].x,towns[currentTown].y);
    			}
				
    		}
			GameScreen.drawCooldown=2;	
    	}else if(GameScreen.isLeftSoftPressed()){
    		if(playerLord==towns[currentTown].owner){
    			if(cursor!=4&&towns[currentTown].getMemberId(cursor)!=-1){
	    			// The left soft key opens the stats panel of the member under the cursor,
	    			// saving the current labels first.
	    			selectedGeneral=towns[currentTown].getMember(cursor).id;
	
					GameScreen.drawCooldown=2;
					showingStats=true;
					saveSoftKeys();
					setSoftKeys(labelNone, labelBack);	
					clearBackground =false;								 
    			}
    		
    		}    		
    	}else if(GameScreen.isRightSoftPressed()){
			// The right soft key cancels: every selection in the town is dropped, marchers is
			// emptied, and map movement returns.
			for(int i=0;i<4;i++){
				if(towns[currentTown].getMemberId(i)!=-1&&towns[currentTown].getMember(i).selected){
					towns[currentTown].getMember(i).selected=false;
				}
				marchers[i]=-1;
			}
			marcherCount=0;
    		mode=0;
    		hasSelection=false;
    		setSoftKeys(labelMenu, labelEndTurn);	
    		setPosition(towns[currentTown].x, towns[currentTown].y);
			GameScreen.drawCooldown=2;
			return;
    	}
    }


	/**
	 * Map movement input. Arrows follow the town's neighbors in order up, right, down, left, fire
	 * opens the action menu, the right soft key ends the turn, and the left soft key opens the
	 * system menu.
	 */
	private void handleMoveInput(){
		// Map input is ignored while viewX or viewY is non-zero.
		if(viewX==0&&viewY==0){
	    	if(GameScreen.isLeftPressed()){
	    		if(towns[currentTown].neighbors[3]!=-1){
	    			currentTown=towns[currentTown].neighbors[3];
	    			setPosition(towns[currentTown].x,towns[currentTown].y);
					GameScreen.drawCooldown=4;
	    		}
	    	}else if(GameScreen.isRightPressed()){
	    		if(towns[currentTown].neighbors[1]!=-1){
	    			currentTown=towns[currentTown].neighbors[1];
	    			setPosition(towns[currentTown].x,towns[currentTown].y);
					GameScreen.drawCooldown=4;
	    		}
	    	}else if(GameScreen.isUpPressed()){
	    		if(towns[currentTown].neighbors[0]!=-1){
	    			currentTown=towns[currentTown].neighbors[0];
	    			setPosition(towns[currentTown].x,towns[currentTown].y);
					GameScreen.drawCooldown=4;
	    		}
	    	}else if(GameScreen.isDownPressed()){
	    		if(towns[currentTown].neighbors[2]!=-1){
	    			currentTown=towns[currentTown].neighbors[2];
	    			setPosition(towns[currentTown].x,towns[currentTown].y);
					GameScreen.drawCooldown=4;
	    		}
	    		
	    	}else if(GameScreen.isFirePressed()){
	    		// Fire opens the action menu on currentTown with an empty march list. The view
	    		// label only appears on the player's own towns.
	    		mode=1;
				cursor=0;
				for(int i=0;i<4;i++){
					marchers[i]=-1;
				}
				marcherCount=0;
				if(playerLord==towns[currentTown].owner){
	    			setSoftKeys(labelView, labelBack);
	    		}else{
	    			setSoftKeys(labelNone, labelBack);
	    		}
	    		GameScreen.drawCooldown=2;	    		
	    	}else if(GameScreen.isRightSoftPressed()){
	    		// Before the computer sides move, every town of the player recalculates its power.
	    		for(int i=0;i<towns.length;i++){
	    			if(towns[i].owner==playerLord){
	    				towns[i].recalculatePower();
	    			}
	    		}
				// Phase 5 with scrollX and scrollY at 0 makes updateBattle pick the first computer
				// side on its next frame.
				phase=5;	
				mode=0;
	    		// computerTurn keeps later arrivals from moving the view to their target town.
	    		computerTurn=true;
				setSoftKeys(labelNone, labelNone);
				scrollX=scrollY=0;
	    		GameScreen.drawCooldown=2;
	    		GameScreen.clearKeys();
	    		actionTimer=0;
				return;
	    	}else if(GameScreen.isLeftSoftPressed()){				
				GameScreen.drawCooldown=2;
				// The left soft key opens the system menu on its first row, saving the map labels
				// for when it closes.
				mode=4;
	    		menuIndex=0;
	    		saveSoftKeys();
	    		setSoftKeys(labelSelect, labelNone);
				menuChoice=-1;
	    	}
    	}
	}


    // main menu: six entries laid out in two rows of three
    private void updateMainMenu() {
        if (GameScreen.isLeftPressed()) {
            this.cursor = this.cursor <= 0 ? 5 : this.cursor - 1;
            // Input is only read while drawCooldown is below 0, so setting it here skips the next
            // frames and one press moves only once.
            GameScreen.drawCooldown = 2;
        } else if (GameScreen.isRightPressed()) {
            this.cursor = this.cursor >= 5 ? 0 : this.cursor + 1;
            GameScreen.drawCooldown = 2;
        } else if (GameScreen.isUpPressed()) {
            // Up and down move three buttons and wrap, so from button 1, up gives -2 + 6 = 4.
            this.cursor -= 3;
            if (this.cursor < 0) {
                this.cursor += 6;
            }
            GameScreen.drawCooldown = 2;
        } else if (GameScreen.isDownPressed()) {
            this.cursor += 3;
            if (this.cursor > 5) {
                this.cursor -= 6;
            }
            GameScreen.drawCooldown = 2;
        } else if (!GameScreen.isFirePressed() && !GameScreen.isLeftSoftPressed()) {
            if (GameScreen.isRightSoftPressed()) {
                // The right soft key on the title calls reset.
                this.reset();
            }
        } else {
            GameScreen.drawCooldown = 2;
            this.titleLabels = null;
            this.titleButtons = null;
            if (this.cursor == 0) {
                // Button 0 opens the scenario menu behind a short wait prompt.
                this.setMessage("请稍候", 24);
                this.mode = 1;
                this.cursor = 0;
                this.setSoftKeys(labelSelect, labelBack);
                GameScreen.clearKeys();
            } else if (this.cursor == 5) {
                this.loadProgress();
                this.loadStageParams();
                // Resuming needs a positive saved recordId and a 1 in saveData[15], which is byte
                // 18 of record 1. Otherwise nothing is loaded and the menu stays open.
                if (this.recordId > 0 && this.saveData[15] == 1) {
                    this.phase = 4;
                    this.mode = 0;
                    this.mapScrollX = 0;
                    this.mapScrollY = 0;
                    // Chapter 4 is loaded from the data of chapter 3.
                    int chapterShift = 0;
                    if (this.turn == 4) {
                        chapterShift = 1;
                    }
                    this.loadMap(this.turn - chapterShift);
                    this.loadHeroes(this.turn - chapterShift);
                    this.loadTowns(this.turn - chapterShift);
                    this.assignHeroesToTowns();
                    // Units placed by assignHeroesToTowns are taken out of every town. The saved
                    // slot ids loaded next rebuild the members instead.
                    for (int t = 0; t < this.towns.length; t++) {
                        if (this.towns[t] != null) {
                            for (int slot = 0; slot < 4; slot++) {
                                this.towns[t].removeMember(0);
                            }
                        }
                    }
                    this.loadUnits();
                    // playerLord is one-based: the search in updateRulerMenu increments it before
                    // breaking. So playerLord - 1 is the lordIds position, lordIds gives the
                    // soldier index, and that soldier's town picks the starting town. A saved
                    // playerLord of 0 would index lordIds at -1.
                    this.currentTown = this.soldiers[this.lordIds[this.playerLord - 1]].town;
                    this.setPosition(this.towns[this.currentTown].x, this.towns[this.currentTown].y);
                    for (int t = 0; t < this.towns.length; t++) {
                        for (int slot = 0; slot < 4; slot++) {
                            // -1 marks an empty general slot. Filled slots are appended at
                            // memberCount, so members ends up packed in slot order. Rank above 6
                            // retitles the general.
                            if (this.towns[t].memberIds[slot] != -1) {
                                this.towns[t].members[this.towns[t].memberCount] = this.soldiers[this.towns[t].memberIds[slot]];
                                if (this.soldiers[this.towns[t].memberIds[slot]].rank > 6) {
                                    this.soldiers[this.towns[t].memberIds[slot]].title = "精锐部队";
                                }
                                this.towns[t].memberCount++;
                            }
                        }
                        // Each town recomputes its owner from the rebuilt members.
                        this.towns[t].updateOwner();
                    }
                    this.cursor = 0;
                    this.scrollX = 0;
                    this.scrollY = 0;
                    this.setSoftKeys(labelMenu, labelEndTurn);
                    GameScreen.clearKeys();
                    return;
                }
            } else if (this.cursor == 2) {
                // Buttons 2, 3 and 4 open the sound, help and officer screens, saving the title
                // labels for their return.
                this.phase = 10;
                this.saveSoftKeys();
                this.setSoftKeys(labelNone, labelBack);
            } else if (this.cursor == 3) {
                this.phase = 9;
                this.saveSoftKeys();
                this.setSoftKeys(labelNone, labelBack);
            } else if (this.cursor == 4) {
                this.phase = 11;
                this.saveSoftKeys();
                this.setSoftKeys(labelNone, labelBack);
                this.selectedGeneral = 0;
            } else if (this.cursor == 1) {
                // Button 1 leaves this screen for GameScreen stage 2.
                this.help = null;
                GameScreen.stage = 2;
                GameScreen.renderStep = 2;
                GameScreen.trialMode = true;
            }
        }
    }


    // record 3: 20 bytes per soldier, then 14 bytes per town from offset 4560
    private void loadUnits() {
        boolean[] bits = new boolean[5];
        // Record 3 holds soldiers at 20 bytes each from offset 0, and towns at 14 bytes each from
        // 4560. The last four bytes, 5148 to 5151, hold duelCount and duelWins. Reads stay in
        // their own region only for up to 228 soldiers (4560 / 20) and 42 towns (588 / 14).
        byte[] data = new byte[5152];
        readRecord(3, data, 0);
        for (int i = 0; i < this.soldiers.length; i++) {
            // Soldier layout: flag byte, rank, kind, side, town, level, experience (2 bytes), six
            // stats, three orders, weapon (2 bytes), book. That is 20 bytes.
            int p = 0 + i * 20;
            byte flagByte = data[p++];
            this.soldiers[i].rank = data[p++];
            this.soldiers[i].kind = data[p++];
            this.soldiers[i].side = data[p++];
            this.soldiers[i].town = data[p++];
            this.soldiers[i].level = data[p++];
            this.soldiers[i].experience = this.toShort(data[p++], data[p++]);
            this.soldiers[i].attack = data[p++];
            this.soldiers[i].intelligence = data[p++];
            this.soldiers[i].loyalty = data[p++];
            this.soldiers[i].lordLoyalty = data[p++];
            this.soldiers[i].skill = data[p++];
            this.soldiers[i].horse = data[p++];
            this.soldiers[i].orders[0] = data[p++];
            this.soldiers[i].orders[1] = data[p++];
            this.soldiers[i].orders[2] = data[p++];
            this.soldiers[i].weapon = this.toShort(data[p++], data[p++]);
            this.soldiers[i].book = data[p++];
            // Bits of the leading flag byte, in order: active, owned, moved, selected, isLord.
            bits = this.unpackBits(flagByte, 5);
            this.soldiers[i].active = bits[0];
            this.soldiers[i].owned = bits[1];
            this.soldiers[i].moved = bits[2];
            this.soldiers[i].selected = bits[3];
            this.soldiers[i].isLord = bits[4];
        }
        for (int i = 0; i < this.towns.length; i++) {
            // Town layout: flag byte, kind, four general ids of 2 bytes each, owner, level,
            // strengthBonus (2 bytes). That is 14 bytes.
            int p = 4560 + i * 14;
            byte flagByte = data[p++];
            this.towns[i].kind = data[p++];
            this.towns[i].memberIds[0] = this.toShort(data[p++], data[p++]);
            this.towns[i].memberIds[1] = this.toShort(data[p++], data[p++]);
            this.towns[i].memberIds[2] = this.toShort(data[p++], data[p++]);
            this.towns[i].memberIds[3] = this.toShort(data[p++], data[p++]);
            this.towns[i].owner = data[p++];
            this.towns[i].level = data[p++];
            this.towns[i].strengthBonus = this.toShort(data[p++], data[p++]);
            bits = this.unpackBits(flagByte, 2);
            this.towns[i].inPlay = bits[0];
            this.towns[i].hasLord = bits[1];
        }
        this.duelCount = this.toShort(data[5148], data[5149]);
        this.duelWins = this.toShort(data[5150], data[5151]);
    }


    private void loadStageParams() {
        byte[] data = new byte[16];
        this.readRecord(2, data, 0);
        // Record 2 is four 4-byte ints, in order: turn, turnCount, playerLord, season.
        this.turn = this.toInt(data[0], data[1], data[2], data[3]);
        this.turnCount = this.toInt(data[4], data[5], data[6], data[7]);
        this.playerLord = this.toInt(data[8], data[9], data[10], data[11]);
        this.season = this.toInt(data[12], data[13], data[14], data[15]);
    }


    private void loadProgress() {
        byte[] data = new byte[19];
        this.readRecord(1, data, 0);
        // The header is read first, so recordId is 0 when the record was never written or the read
        // failed.
        this.recordId = this.toShort(data[0], data[1]);
        // Record 1 layout: bytes 0-1 are the recordId, byte 2 packs the five chapter flags, and bytes
        // 3-18 are copied into the 16-byte saveData.
        this.options = this.unpackBits(data[2], 5);
        for (int i = 0; i < this.saveData.length; ++i) {
            this.saveData[i] = data[i + 3];
        }
    }


    /**
     * Copies record recordId of the game's store into dataBuffer at offset. When the store cannot
     * be read, the RecordStoreException is swallowed and the method still returns true, so callers
     * see the zeros already in their buffer.
     */
    private boolean readRecord(int recordId, byte[] dataBuffer, int offset) {
        RecordStore record = null;
        try {
            record = RecordStore.openRecordStore("SangokuDx", false);
            if (record == null) {
                return false;
            } else {
                record.getRecord(recordId, dataBuffer, offset);
                record.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
        return true;
    }


    /**
     * Draws the scenario menu: a tiled background from images 1 and 5, a title panel and four
     * chapter rows, with the cursor row in style 2 and the splash overlay on top while it runs.
     */
    private void drawScenarioMenu(Graphics g) {
        SoundManager.pendingIndex = 0;
        this.loadImage((byte) 1);
        this.loadImage((byte) 5);
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 2; ++j) {
                this.drawImage(g, (byte) 1, i * 60, j * 20, 0, 0, 60, 20);
            }
            for (int j = 0; j < 4; ++j) {
                this.drawImage(g, (byte) 1, i * 60, 40 + j * 20, 0, 20, 60, 15);
            }
            // The image's bottom edge sits at y 150.
            g.drawImage(this.images[5], i * 60, 150, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (this.menuItems == null) {
            this.menuItems = new String[]{"第一章【 新手入门 】", "第二章【 群雄割据 】", "第三章【 中原争霸 】", "第四章【 赤壁之战 】", "第五章【 纵横三国 】"};
        }
        this.drawPanel(g, "选择剧本", 0, 0, 128, 16, 0);
        for (int i = 0; i < 4; ++i) {
            String tmp = this.menuItems[i];
            if (i == 4 && (!this.options[0] || !this.options[1] || !this.options[2] || !this.options[3])) {
                tmp = "？？？";
            }
            // The cursor row is drawn in style 2, the others in style 3.
            if (this.cursor == i) {
                this.drawPanel(g, tmp, 0, 30 + i * 20, 128, 16, 2);
            } else {
                this.drawPanel(g, tmp, 0, 30 + i * 20, 128, 16, 3);
            }
        }
        if (this.highlightTimer > 0) {
            this.drawSplash(g);
        }
        if (GameScreen.drawCooldown < 0) {
            this.updateScenarioMenu();
        }
    }


    /**
     * Up and down wrap over rows 0 to 3. Fire on row 0 opens the ruler menu for chapter 0; fire on
     * another row only shows the splash beside it. The right soft key returns to the title.
     */
    private void updateScenarioMenu() {
        if (GameScreen.isUpPressed()) {
            GameScreen.drawCooldown = 2;
            if (--this.cursor < 0) {
                this.cursor = 3;
            }
        } else if (GameScreen.isDownPressed()) {
            GameScreen.drawCooldown = 2;
            if (++this.cursor > 3) {
                this.cursor = 0;
            }
        } else if (GameScreen.isFirePressed() || GameScreen.isLeftSoftPressed()) {
            GameScreen.drawCooldown = 2;
            if (this.cursor == 0) {
                this.mode = (byte) 2;
                this.turn = 0;
                this.cursor = 0;
                if (this.turn == 4 && (!this.options[0] || !this.options[1] || !this.options[2] || !this.options[3])) {
                    this.mode = (byte) 1;
                    this.turn = 0;
                    this.cursor = 4;
                }
                if (this.mode == 2) {
                    this.menuItems = null;
                    this.setMessage("请稍候", 24);
                }
            } else {
                // For cursor 2 this gives y 50, so the splash starts one row above the chosen row.
                this.cursorY = 30 + (this.cursor - 1) * 20;
                this.highlightTimer = 20;
            }
        } else if (GameScreen.isRightSoftPressed()) {
            GameScreen.drawCooldown = 2;
            this.setMessage("请稍候", 24);
            // Going back resets the title's cursor and labels and drops the chapter captions.
            this.mode = 0;
            this.cursor = 0;
            this.menuItems = null;
            this.setSoftKeys(labelSelect, labelExit);
        }
    }


    private void drawRulerMenu(Graphics g) {
        if (this.chapterRulers == null) {
            // Each row lists the rulers of one chapter as lordIds values. The rulerTitles and
            // rulerNames rows are indexed with the same modulo, so they must have the same lengths
            // as these rows. Titles end in '@' so drawTextPanel draws them as one line.
            this.chapterRulers = new byte[][]{{23, 24, 25}, {23, 24, 25, 26, 22, 27, 8}, {23, 24, 28, 26, 22, 27, 8, 35, 39, 43}, {23, 24, 25, 22, 27}, {23, 24, 25, 28, 26, 22, 27, 8, 35, 39, 43, 92, 85}};
            this.rulerTitles = new String[][]{{"【皇族血脉】@", "【乱世枭雄】@", "【江东碧眼儿】@"}, {"【皇族血脉】@", "【乱世枭雄】@", "【江东碧眼儿】@", "【河北名门】@", "【西凉豪雄】@", "【后汉名族】@", "【天下无双】@"}, {"【皇族血脉】@", "【乱世枭雄】@", "【江东小霸王】@", "【河北名门】@", "【西凉豪雄】@", "【后汉名族】@", "【天下无双】@", "【八俊之首】@", "【伪皇帝】@", "【白马将军】@"}, {"【皇族血脉】@", "【乱世枭雄】@", "【江东碧眼儿】@", "【西凉豪雄】@", "【后汉名族】@"}, {"【皇族血脉】@", "【乱世枭雄】@", "【江东碧眼儿】@", "【江东小霸王】@", "【河北名门】@", "【西凉豪雄】@", "【后汉名族】@", "【天下无双】@", "【八俊之首】@", "【伪皇帝】@", "【白马将军】@", "【后汉暴君】@", "【天下无双】@5"}};
            this.lordIds = new byte[]{23, 24, 25, 28, 26, 22, 27, 8, 35, 39, 43, 92, 85};
            this.rulerNames = new String[][]{{"刘备", "曹操", "孙权"}, {"刘备", "曹操", "孙权", "袁绍", "马腾", "刘璋", "吕布"}, {"刘备", "曹操", "孙策", "袁绍", "马腾", "刘璋", "吕布", "刘表", "袁术", "公孙瓒"}, {"刘备", "曹操", "孙权", "马腾", "刘璋"}, {"刘备", "曹操", "孙权", "孙策", "袁绍", "马腾", "刘璋", "吕布", "刘表", "袁术", "公孙瓒", "董卓", "张角"}};
        }
        // 背景：每隔12个像素平铺一块12像素的图
        for (int i = 0; i < 128; i += 12) {
            for (int j = 0; j < 160; j += 12) {
                this.drawImage(g, (byte) 7, i, j, 88, 12, 12, 12);
            }
        }

        // 绘制“君主选择”按钮
        this.drawPanel(g, "君主选择", 24, 0, 80, 20, 0);

        // 三个君主头像
        this.drawUnitPortrait(g, this.chapterRulers[this.turn][this.cursor % this.chapterRulers[this.turn].length], 2, 26);
        // The carousel shows cursor, cursor + 1 and cursor + 2, wrapped by the row length; the
        // middle one is the choice. With 3 rulers and cursor 2, it shows entries 2, 0 and 1, and
        // entry 0 is picked.
        this.drawUnitPortrait(g, this.chapterRulers[this.turn][(this.cursor + 1) % this.chapterRulers[this.turn].length], 44, 26);
        this.drawUnitPortrait(g, this.chapterRulers[this.turn][(this.cursor + 2) % this.chapterRulers[this.turn].length], 86, 26);

        // 三个名字框
        this.drawPanel(g, "", 5, 70, 36, 20, 3);
        this.drawText(g, this.rulerNames[this.turn][this.cursor % this.chapterRulers[this.turn].length], 23, 74);
        // 中间名字框用选中底色（2号色），两侧用普通底色（3号色）
        this.drawPanel(g, "", 47, 70, 36, 20, 2);
        this.drawText(g, this.rulerNames[this.turn][(this.cursor + 1) % this.chapterRulers[this.turn].length], 65, 74);
        this.drawPanel(g, "", 91, 70, 36, 20, 3);
        this.drawText(g, this.rulerNames[this.turn][(this.cursor + 2) % this.chapterRulers[this.turn].length], 109, 74);
        // 文本面板
        this.drawTextPanel(g, this.rulerTitles[this.turn][(this.cursor + 1) % this.chapterRulers[this.turn].length], 0, 94, 128, 34, 1, true);

        if (GameScreen.drawCooldown < 0) {
            this.updateRulerMenu();
        }
    }


    /**
     * Left and right turn the ruler carousel and wrap. Fire starts the chapter with the middle
     * ruler, and the right soft key goes back to the scenario menu.
     */
    private void updateRulerMenu() {
        if (GameScreen.isLeftPressed()) {
            GameScreen.drawCooldown = 2;
            if (--this.cursor < 0) {
                this.cursor = this.chapterRulers[this.turn].length - 1;
            }
        } else if (GameScreen.isRightPressed()) {
            GameScreen.drawCooldown = 2;
            if (++this.cursor > this.chapterRulers[this.turn].length - 1) {
                this.cursor = 0;
            }
        } else if (GameScreen.isFirePressed() || GameScreen.isLeftSoftPressed()) {
            GameScreen.drawCooldown = 2;
            this.rulerTitles = null;
            this.rulerNames = null;
            // Only chapters below 4 start a new game here.
            if (this.turn < 4) {
                this.showSoftKeys = false;
                this.phase = 4;
                this.mode = 0;
                this.turnCount = 0;
                this.season = 0;
                this.mapScrollX = 0;
                this.mapScrollY = 0;
                this.duelCount = 0;
                this.duelWins = 0;
                this.playerLord = 0;
                // Finds the chosen ruler's position in lordIds, then adds one before breaking. For
                // example, if the chosen id is 24 (position 1), playerLord becomes 2. With no
                // match the loop leaves playerLord equal to lordIds.length.
                for (this.playerLord = 0; this.playerLord < this.lordIds.length; ++this.playerLord) {
                    if (this.lordIds[this.playerLord] == this.chapterRulers[this.turn][(this.cursor + 1) % this.chapterRulers[this.turn].length]) {
                        ++this.playerLord;
                        break;
                    }
                }
                // References are dropped before collectGarbage so the old units, towns and images can
                // be collected before the new chapter loads. The image table restarts with 50
                // slots.
                this.soldiers = null;
                this.towns = null;
                this.images = null;
                this.images = new Image[50];
                GameScreen.collectGarbage();
                this.setMessage("请等待", 36);
                // repaintAndService between loading steps lets the canvas show the wait prompt
                // while map, generals and towns are read.
                this.screen.repaintAndService();
                this.loadMap(this.turn);
                this.screen.repaintAndService();
                this.soldiers = null;
                this.loadHeroes(this.turn);
                this.screen.repaintAndService();
                this.loadTowns(this.turn);
                this.screen.repaintAndService();
                this.assignHeroesToTowns();
                // The game opens on the town of the player's lord, which assignHeroesToTowns has
                // just placed.
                this.currentTown = this.soldiers[this.lordIds[this.playerLord - 1]].town;
                this.setPosition(this.towns[this.currentTown].x, this.towns[this.currentTown].y);
                this.screen.repaintAndService();
                this.setSoftKeys(labelMenu, labelEndTurn);
                GameScreen.collectGarbage();
            }
            this.chapterRulers = null;
        } else if (GameScreen.isRightSoftPressed()) {
            GameScreen.drawCooldown = 2;
            this.setMessage("请稍候", 24);
            this.mode = 1;
            this.cursor = 0;
            this.rulerTitles = null;
            this.chapterRulers = null;
            this.rulerNames = null;
        }

    }


    /**
     * Draws a filled panel of up to five nested rectangles in palette style, then the text split
     * at '@'. For "ab@cd@", two lines are drawn at y + 8 and y + 26. Style 8 is style 1 with 3
     * extra pixels per line and the text 10 pixels lower.
     */
    private void drawTextPanel(Graphics g, String text, int x, int y, int width, int height, int style, boolean center) {
        int textColor = 4465921;
        int lineHeight = 18;
        int offsetY = 0;
        int lineCount = 0;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '@') {
                ++lineCount;
            }
        }

        // every '@' ends a line; text after the last '@' is not drawn
        String[] lines = new String[lineCount];
        int line = 0;
        int lineStart = 0;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '@') {
                lines[line] = text.substring(lineStart, i);
                lineStart = i + 1;
                ++line;
            }
        }

        if (style == 8) {
            style = 1;
            lineHeight += 3;
            offsetY = 10;
        }
        g.setColor(palette[style * 5]);
        g.fillRect(x, y, width, height);

        g.setColor(palette[style * 5 + 1]);
        g.fillRect(x + 1, y + 1, width - 2, height - 2);

        g.setColor(palette[style * 5 + 2]);
        g.fillRect(x + 2, y + 2, width - 4, height - 4);

        g.setColor(palette[style * 5 + 3]);
        g.fillRect(x + 3, y + 3, width - 6, height - 6);

        // Style 5 leaves the innermost rectangle out.
        if (style != 5) {
            g.setColor(palette[style * 5 + 4]);
            g.fillRect(x + 4, y + 4, width - 8, height - 8);
        }

        g.setColor(textColor);
        for (int row = 0; row < lineCount; ++row) {
            // Centred lines are placed on the panel's midline; otherwise the indent depends on
            // selectedItem.
            if (center) {
                g.drawString(lines[row], x + width / 2, y + 8 + row * lineHeight + offsetY, Graphics.TOP | Graphics.HCENTER);
            } else if (this.selectedItem < 0) {
                g.drawString(lines[row], x + 4, y + 8 + row * lineHeight + offsetY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(lines[row], x + 8, y + 8 + row * lineHeight + offsetY, Graphics.TOP | Graphics.LEFT);
            }
        }

    }


    /**
     * Draws a 42×42 frame and the 36×36 portrait of a lord. The image is 34 plus the id's position
     * in lordIds, so an id that is not there gives index 13 and image 47.
     */
    private void drawUnitPortrait(Graphics g, int id, int x, int y) {
        this.drawPanel(g, "", x, y, 42, 42, 3);
        int index;

        for (index = 0; index < this.lordIds.length && this.lordIds[index] != id; ++index) {
        }

        this.loadImage((byte) (34 + index));
        this.drawImage(g, (byte) (34 + index), x + 3, y + 3, 0, 0, 36, 36);
    }


    /**
     * Draws text in black in the small font, centred on x.
     */
    private void drawText(Graphics g, String s, int x, int y) {
        g.setColor(0);
        g.setFont(GameScreen.smallFont);
        g.drawString(s, x, y, Graphics.TOP | Graphics.HCENTER);
    }


    // Moves the view towards the cursor by at most scrollSpeed pixels per axis and frame.
    private void scrollView(Graphics g) {
        boolean moved = false;
        // The cursor moves against the sign of the remaining scroll. With viewX -20 and speed
        // 8, targetX gains 8, 8, then 4 over three frames.
        if (viewX != 0) {
            if (viewX < 0) {
                if (viewX <= -scrollSpeed) {
                    viewX += scrollSpeed;
                    targetX += scrollSpeed;
                } else {
                    targetX += -viewX;
                    viewX = 0;
                }

                moved = true;
            }

            // The first branch never leaves viewX positive, so both branches cannot run in one
            // frame.
            if (viewX > 0) {
                if (viewX >= scrollSpeed) {
                    viewX -= scrollSpeed;
                    targetX -= scrollSpeed;
                } else {
                    targetX -= viewX;
                    viewX = 0;
                }

                moved = true;
            }
        }

        if (viewY != 0) {
            if (viewY < 0) {
                if (viewY <= -scrollSpeed) {
                    viewY += scrollSpeed;
                    targetY += scrollSpeed;
                } else {
                    targetY += -viewY;
                    viewY = 0;
                }

                moved = true;
            } else {
                if (viewY > 0) {
                    if (viewY >= scrollSpeed) {
                        viewY -= scrollSpeed;
                        targetY -= scrollSpeed;
                    } else {
                        targetY -= viewY;
                        viewY = 0;
                    }

                    moved = true;
                }

            }
        }

        // The background only recentres when the view moved this frame; otherwise the last scroll
        // position is kept.
        if (moved) {
            int centerX = targetX;
            int centerY = targetY;
            background.scrollTo(centerX, centerY);
            mapScrollX = background.scrollX;
            mapScrollY = background.scrollY;
        }

        // The map is always drawn at the view's origin, so this call is what clears the old map
        // image each frame.
        background.draw(g, 0, 0);
    }


    /**
     * Draws each town in play that lies within the view plus a 16-pixel margin. The sprite comes
     * from sheet 7 at x 32 + kind * 16, and a town with an owner gets a small square in its side
     * colour.
     */
    private void drawTowns(Graphics g) {
        for (int t = 0; t < townCount; ++t) {
            int x = -mapScrollX + towns[t].x + 4;
            int y = -mapScrollY + towns[t].y + 4;
            if (towns[t].inPlay && x >= -16 && x <= 124 && y >= -16 && y <= 124) {
                drawImage(g, (byte) 7, x, y, 32 + towns[t].kind * 16, 36, 16, 16);
                if (towns[t].owner != -1) {
                    g.setColor(colorTable[towns[t].owner]);
                    g.fillRect(x + 4, y + 4, 7, 6);
                }
            }
        }

    }


    /**
     * Blacks out everything round the map view: 4 pixels at the top and both sides, and the band
     * from y 124 to 144 above the soft keys.
     */
    private void drawFrame(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 4);
        g.fillRect(0, 0, 4, 160);
        g.fillRect(124, 0, 4, 160);
        g.fillRect(0, 124, 128, 20);
    }


    private void drawMarkers(Graphics g, int frame) {
        for (int t = 0; t < townCount; ++t) {
            for (int s = 0; s < towns[t].memberCount; ++s) {
                // Markers are 4 px wide and centred on the town sprite's middle. With three
                // soldiers they start at x + 2, + 6 and + 10.
                int x = -mapScrollX + (towns[t].x + 8) - towns[t].memberCount * 2 + s * 4;
                int y = -mapScrollY + towns[t].y - 5;
                if (x >= -4 && x < 120 && y >= -8 && y < 120) {
                    x += 4;
                    y += 4;
                    if (towns[t].getMember(s).isLord) {
                        // frame / 3 steps the marker between three 4-pixel cells for frames 0 to
                        // 8; lords use the cells that start at x 16.
                        drawImage(g, (byte) 7, x, y, 16 + frame / 3 * 4, 41, 4, 8);
                    } else {
                        drawImage(g, (byte) 7, x, y, frame / 3 * 4 + 1, 41, 4, 8);
                    }
                }
            }
        }
    }


    private void drawCursor(Graphics g, int townX, int townY) {
        // In mode 1 the arrow is placed at targetX without subtracting the map scroll; every other
        // mode converts it to screen space.
        if (mode == 1) {
            drawImage(g, (byte) 7, targetX + 4, targetY + 12 - 3, 96, 0, 9, 8);
        } else {
            drawImage(g, (byte) 7, -mapScrollX + targetX + 4, -mapScrollY + targetY + 12 - 3, 96, 0, 9, 8);
        }
    }


    /**
     * Shows text as a blocking prompt for duration frames; drawMessage counts it down.
     */
    private void setMessage(String text, int duration) {
        prompt = text;
        promptTimer = duration;
    }


    private void drawMessage(Graphics g) {
        g.setColor(16777215);
        g.drawString(prompt, 128 / 2, 54, Graphics.BASELINE | Graphics.HCENTER);
        // promptTimer / 4 % 2 switches the indicator between source x 0 and 56 every four frames.
        drawImage(g, (byte) 7, 103, 134, promptTimer / 4 % 2 * 56, 66, 25, 22);
        // Fire closes the message only once promptTimer is below 16. In that case the countdown is
        // not decremented, because of short-circuit evaluation. Otherwise the message closes when
        // the countdown reaches zero.
        if (GameScreen.isFirePressed() && promptTimer < 16 || --promptTimer == 0) {
            // Closing a prompt empties the image cache and turns the soft keys on, since prompts
            // cover screen changes.
            prompt = null;
            images = null;
            images = new Image[50];
            showSoftKeys = true;
            GameScreen.drawCooldown = 4;
            GameScreen.clearKeys();
            GameScreen.collectGarbage();
        }

    }


    private void selectPair(int idx0, int idx1) {
        duelists[0] = (short) idx0;
        duelists[1] = (short) idx1;
        scoreMove(idx0, idx1);
        // Each row's card reel counts down from the soldier's attack plus bonus, so the bonuses
        // must be computed first.
        setupSlots(0, soldiers[idx0].attack + soldiers[idx0].bonus);
        setupSlots(1, soldiers[idx1].attack + soldiers[idx1].bonus);
        // duelCount counts every pairing made here.
        duelCount = (short) (duelCount + 1);
    }


    // Fills the ten slots of one side with values counting down from base, in random order.
    private void setupSlots(int side, int base) {
        int[] countdown = new int[10];
        int value = base;

        // Builds a countdown that wraps to base after falling below 1 or below base - 5. Base 3
        // gives 3, 2, 1, 3, 2, 1, 3, 2, 1, 3, and base 9 gives 9 to 4, then 9 to 6.
        for (int i = 0; i < 10; ++i) {
            countdown[i] = value;
            --value;
            if (value < 1 || value < base - 5) {
                value = base;
            }
        }

        // A random order of 0 to 9, each drawn again until it is new, then used to shuffle the
        // countdown into the reel.
        for (int i = 0; i < 10; ++i) {
            reelCards[side][i] = (byte) randomScaled(10);

            for (int j = 0; j < i; ++j) {
                if (i != j && reelCards[side][i] == reelCards[side][j]) {
                    --i;
                }
            }
        }

        for (int i = 0; i < 10; ++i) {
            reelCards[side][i] = (byte) countdown[reelCards[side][i]];
        }

        stepsPerCard = 4;
        reelStopped[side] = false;
        reelStep[side] = 0;
        reelStart[side] = 0;
        GameScreen.clearKeys();
    }


    // Works out the bonuses of the attacking and the defending soldier and records which bonuses applied.
    private void scoreMove(int aIdx, int bIdx) {
        // The recorded codes are cleared first, so only this pairing's bonuses are shown.
        for (int n = 0; n < 8; ++n) {
            bonusCodes[0][n] = 0;
            bonusCodes[1][n] = 0;
        }

        bonusCounts[0] = 0;
        bonusCounts[1] = 0;
        int activeIdx;
        int otherIdx;
        int pairIdx;
        // With battleTarget 1 the roles swap. The second soldier acts and its side is index 1.
        // pairIdx ^ 1 always names the opposite side.
        if (battleTarget == 1) {
            activeIdx = bIdx;
            otherIdx = aIdx;
            pairIdx = 1;
        } else {
            activeIdx = aIdx;
            otherIdx = bIdx;
            pairIdx = 0;
        }

        // bonus and supportBonus are reset first, so repeated calls for the same soldiers never
        // accumulate.
        soldiers[activeIdx].bonus = 0;
        soldiers[activeIdx].supportBonus = 0;
        soldiers[otherIdx].bonus = 0;
        soldiers[otherIdx].supportBonus = 0;
        // Route kind 0 gives only the active soldier's own skill 1 or 2. Kinds 1 and 2 also add
        // support from teammates with the matching skills and give the other soldier +1 with code
        // 22 or 23.
        if (attackKind == 0) {
            if (soldiers[activeIdx].skill == 1) {
                soldiers[activeIdx].bonus = 1;
                bonusCodes[pairIdx][bonusCounts[pairIdx]] = 1;
                bonusCounts[pairIdx]++;
            } else if (soldiers[activeIdx].skill == 2) {
                soldiers[activeIdx].bonus = 2;
                bonusCodes[pairIdx][bonusCounts[pairIdx]] = 2;
                bonusCounts[pairIdx]++;
            }
        } else if (attackKind == 1) {
            if (soldiers[activeIdx].skill == 3) {
                soldiers[activeIdx].bonus = 1;
                bonusCodes[pairIdx][bonusCounts[pairIdx]] = 3;
                bonusCounts[pairIdx]++;
            } else if (soldiers[activeIdx].skill == 4) {
                soldiers[activeIdx].bonus = 2;
                bonusCodes[pairIdx][bonusCounts[pairIdx]] = 4;
                bonusCounts[pairIdx]++;
            } else if (soldiers[activeIdx].skill == 7) {
                soldiers[activeIdx].bonus = 1;
                bonusCodes[pairIdx][bonusCounts[pairIdx]] = 7;
                bonusCounts[pairIdx]++;
            } else if (soldiers[activeIdx].skill == 8) {
                soldiers[activeIdx].bonus = 2;
                bonusCodes[pairIdx][bonusCounts[pairIdx]] = 8;
                bonusCounts[pairIdx]++;
            }

            boolean supported = false;

            // Each supporting teammate adds 1 to the active soldier, but code 27 is recorded only
            // once.
            for (int n = 0; n < 4; ++n) {
                if (lineups[pairIdx][n] != -1 && lineups[pairIdx][n] != activeIdx && (soldiers[lineups[pairIdx][n]].skill == 4 || soldiers[lineups[pairIdx][n]].skill == 8)) {
                    ++soldiers[activeIdx].bonus;
                    supported = true;
                }
            }

            if (supported) {
                bonusCodes[pairIdx][bonusCounts[pairIdx]] = 27;
                bonusCounts[pairIdx]++;
            }

            ++soldiers[otherIdx].bonus;
            bonusCodes[pairIdx ^ 1][bonusCounts[pairIdx ^ 1]] = 22;
            ++bonusCounts[pairIdx ^ 1];
        } else if (attackKind == 2) {
            if (soldiers[activeIdx].skill == 5) {
                soldiers[activeIdx].bonus = 1;
                bonusCodes[pairIdx][bonusCounts[pairIdx]] = 5;
                ++bonusCounts[pairIdx];
            } else if (soldiers[activeIdx].skill == 6) {
                soldiers[activeIdx].bonus = 2;
                bonusCodes[pairIdx][bonusCounts[pairIdx]] = 6;
                ++bonusCounts[pairIdx];
            } else if (soldiers[activeIdx].skill == 7) {
                soldiers[activeIdx].bonus = 1;
                bonusCodes[pairIdx][bonusCounts[pairIdx]] = 7;
                ++bonusCounts[pairIdx];
            } else if (soldiers[activeIdx].skill == 8) {
                soldiers[activeIdx].bonus = 2;
                bonusCodes[pairIdx][bonusCounts[pairIdx]] = 8;
                ++bonusCounts[pairIdx];
            }

            boolean supported = false;

            for (int n = 0; n < 4; ++n) {
                if (lineups[pairIdx][n] != -1 && lineups[pairIdx][n] != activeIdx && (soldiers[lineups[pairIdx][n]].skill == 6 || soldiers[lineups[pairIdx][n]].skill == 8)) {
                    ++soldiers[activeIdx].bonus;
                    supported = true;
                }
            }

            if (supported) {
                bonusCodes[pairIdx][bonusCounts[pairIdx]] = 27;
                ++bonusCounts[pairIdx];
            }

            ++soldiers[otherIdx].bonus;
            bonusCodes[pairIdx ^ 1][bonusCounts[pairIdx ^ 1]] = 23;
            ++bonusCounts[pairIdx ^ 1];
        }

        // Skill 9 compares horse with a town index: +2 when the fight is at that town, +1 when it
        // is one route away. For the active soldier the fight is at cursor; for the other soldier,
        // its own town is used.
        if (soldiers[activeIdx].skill == 9) {
            if (cursor != soldiers[activeIdx].horse) {
                for (int n = 0; n < 4; ++n) {
                    if (towns[cursor].routes[n] == soldiers[activeIdx].horse) {
                        ++soldiers[activeIdx].bonus;
                        bonusCodes[pairIdx][bonusCounts[pairIdx]] = 9;
                        ++bonusCounts[pairIdx];
                        break;
                    }
                }
            } else {
                soldiers[activeIdx].bonus += 2;
                bonusCodes[pairIdx][bonusCounts[pairIdx]] = 9;
                ++bonusCounts[pairIdx];
            }
        }

        if (soldiers[otherIdx].skill == 9) {
            if (soldiers[otherIdx].town != soldiers[otherIdx].horse) {
                for (int n = 0; n < 4; ++n) {
                    if (towns[soldiers[otherIdx].town].routes[n] == soldiers[otherIdx].horse) {
                        ++soldiers[otherIdx].bonus;
                        bonusCodes[pairIdx ^ 1][bonusCounts[pairIdx ^ 1]] = 9;
                        ++bonusCounts[pairIdx ^ 1];
                        break;
                    }
                }
            } else {
                soldiers[otherIdx].bonus += 2;
                bonusCodes[pairIdx ^ 1][bonusCounts[pairIdx ^ 1]] = 9;
                ++bonusCounts[pairIdx ^ 1];
            }
        }

        // turnCount % 4 picks which of skills 10–13 gets +1 this turn.
        if (soldiers[activeIdx].skill == 10 + turnCount % 4) {
            ++soldiers[activeIdx].bonus;
            bonusCodes[pairIdx][bonusCounts[pairIdx]] = (byte) (10 + turnCount % 4);
            ++bonusCounts[pairIdx];
        }

        if (soldiers[otherIdx].skill == 10 + turnCount % 4) {
            ++soldiers[otherIdx].bonus;
            bonusCodes[pairIdx ^ 1][bonusCounts[pairIdx ^ 1]] = (byte) (10 + turnCount % 4);
            ++bonusCounts[pairIdx ^ 1];
        }

        // Skill 14 gives the active soldier +2 only when the fight is at a pass.
        if (soldiers[activeIdx].skill == 14 && towns[cursor].kind == 0) {
            soldiers[activeIdx].bonus += 2;
            bonusCodes[pairIdx][bonusCounts[pairIdx]] = 14;
            ++bonusCounts[pairIdx];
        }

        // Only the first active skill 15 teammate counts, and only for a soldier of level 6 or
        // more.
        for (int n = 0; n < soldiers.length; ++n) {
            if (soldiers[n].side == soldiers[activeIdx].side && soldiers[n].skill == 15 && soldiers[n].active && soldiers[activeIdx].level >= 6) {
                ++soldiers[activeIdx].bonus;
                bonusCodes[pairIdx][bonusCounts[pairIdx]] = 30;
                ++bonusCounts[pairIdx];
                break;
            }
        }

        for (int n = 0; n < soldiers.length; ++n) {
            if (soldiers[n].side == soldiers[otherIdx].side && soldiers[n].skill == 15 && soldiers[n].active && soldiers[otherIdx].level >= 6) {
                ++soldiers[otherIdx].bonus;
                bonusCodes[pairIdx ^ 1][bonusCounts[pairIdx ^ 1]] = 30;
                ++bonusCounts[pairIdx ^ 1];
                break;
            }
        }

        // Skill 16 adds 3 when the soldier's book value equals the opponent's side.
        if (soldiers[activeIdx].skill == 16 && soldiers[activeIdx].book == soldiers[otherIdx].side) {
            soldiers[activeIdx].bonus += 3;
            bonusCodes[pairIdx][bonusCounts[pairIdx]] = 16;
            ++bonusCounts[pairIdx];
        }

        if (soldiers[otherIdx].skill == 16 && soldiers[otherIdx].book == soldiers[activeIdx].side) {
            soldiers[otherIdx].bonus += 3;
            bonusCodes[pairIdx ^ 1][bonusCounts[pairIdx ^ 1]] = 16;
            ++bonusCounts[pairIdx ^ 1];
        }

        // An active teammate anywhere on the same side with skill 18 gives +1 and code 29; the
        // break keeps it to one.
        for (int n = 0; n < soldiers.length; ++n) {
            if (soldiers[n].side == soldiers[activeIdx].side && soldiers[n].skill == 18 && soldiers[n].active) {
                ++soldiers[activeIdx].bonus;
                bonusCodes[pairIdx][bonusCounts[pairIdx]] = 29;
                ++bonusCounts[pairIdx];
                break;
            }
        }

        for (int n = 0; n < soldiers.length; ++n) {
            if (soldiers[n].side == soldiers[otherIdx].side && soldiers[n].skill == 18 && soldiers[n].active) {
                ++soldiers[otherIdx].bonus;
                bonusCodes[pairIdx ^ 1][bonusCounts[pairIdx ^ 1]] = 29;
                ++bonusCounts[pairIdx ^ 1];
                break;
            }
        }

        // supportBonus only feeds the support check further down and is cleared at the end of this method.
        // The skill 19 and skill 20 loops must therefore stay before that check.
        for (int n = 0; n < 4; ++n) {
            // A slotted skill 19 teammate gives the active soldier +1 and raises every other
            // slotted teammate's supportBonus by 1, once per side.
            if (lineups[pairIdx][n] != -1 && soldiers[lineups[pairIdx][n]].skill == 19) {
                ++soldiers[activeIdx].bonus;

                for (int m = 0; m < 4; ++m) {
                    if (lineups[pairIdx][m] != -1 && activeIdx != lineups[pairIdx][m]) {
                        ++soldiers[lineups[pairIdx][m]].supportBonus;
                    }
                }

                bonusCodes[pairIdx][bonusCounts[pairIdx]] = 19;
                ++bonusCounts[pairIdx];
                break;
            }
        }

        // Skill 20 adds no direct bonus and records no code. It only raises the supportBonus of the other
        // slotted teammates by 2.
        for (int n = 0; n < 4; ++n) {
            if (lineups[pairIdx][n] != -1 && soldiers[lineups[pairIdx][n]].skill == 20) {
                for (int m = 0; m < 4; ++m) {
                    if (lineups[pairIdx][m] != -1 && activeIdx != lineups[pairIdx][m]) {
                        soldiers[lineups[pairIdx][m]].supportBonus += 2;
                    }
                }
                break;
            }
        }

        int ownCount = 0;
        int enemyCount = 0;
        for (int n = 0; n < 4; ++n) {
            if (lineups[pairIdx][n] != -1) {
                ++ownCount;
            }

            if (lineups[pairIdx ^ 1][n] != -1) {
                ++enemyCount;
            }
        }

        // Numbers count too: 4 against 2 adds 1, 4 against 1 adds 2, and 3 against 1 adds 1, each
        // with its own code.
        if (ownCount == 4 && enemyCount == 2) {
            ++soldiers[activeIdx].bonus;
            bonusCodes[pairIdx][bonusCounts[pairIdx]] = 24;
            ++bonusCounts[pairIdx];
        } else if (ownCount == 4 && enemyCount == 1) {
            soldiers[activeIdx].bonus += 2;
            bonusCodes[pairIdx][bonusCounts[pairIdx]] = 25;
            ++bonusCounts[pairIdx];
        } else if (ownCount == 3 && enemyCount == 1) {
            ++soldiers[activeIdx].bonus;
            bonusCodes[pairIdx][bonusCounts[pairIdx]] = 24;
            ++bonusCounts[pairIdx];
        }

        int boost = 0;

        // Slot 0 is skipped. A teammate with intelligence + supportBonus of 6–7 adds 1, 8–9 adds 2, and 10 or
        // more adds 3. Each qualifying teammate adds separately.
        for (int n = 1; n < 4; ++n) {
            short idx = lineups[pairIdx][n];
            if (idx != -1 && soldiers[idx].intelligence + soldiers[idx].supportBonus >= 6) {
                int supportRank = soldiers[idx].intelligence + soldiers[idx].supportBonus;
                if (supportRank > 10) {
                    supportRank = 10;
                }

                boost = 0;
                switch (supportRank) {
                    case 6:
                    case 7:
                        boost = 1;
                        break;
                    case 8:
                    case 9:
                        boost = 2;
                        break;
                    case 10:
                        boost = 3;
                        break;
                    default:
                        break;
                }

                soldiers[activeIdx].bonus += boost;
            }
        }

        // boost is non-zero only if some teammate qualified. Code 26 is recorded once
        // however many teammates did.
        if (boost > 0) {
            bonusCodes[pairIdx][bonusCounts[pairIdx]] = 26;
            ++bonusCounts[pairIdx];
        }

        // The switch is on the other soldier's index in soldiers, not on its skill.
        if (soldiers[otherIdx].isLord) {
            switch (otherIdx) {
                case 8:
                    soldiers[otherIdx].bonus += 2;
                    bonusCodes[pairIdx ^ 1][bonusCounts[pairIdx ^ 1]] = 28;
                    ++bonusCounts[pairIdx ^ 1];
                    break;
                case 22:
                case 23:
                case 92:
                    soldiers[otherIdx].bonus += 5;
                    bonusCodes[pairIdx ^ 1][bonusCounts[pairIdx ^ 1]] = 28;
                    ++bonusCounts[pairIdx ^ 1];
                    break;
                case 24:
                case 25:
                case 26:
                case 27:
                case 35:
                case 39:
                case 85:
                    soldiers[otherIdx].bonus += 6;
                    bonusCodes[pairIdx ^ 1][bonusCounts[pairIdx ^ 1]] = 28;
                    ++bonusCounts[pairIdx ^ 1];
                    break;
                case 28:
                    soldiers[otherIdx].bonus += 3;
                    bonusCodes[pairIdx ^ 1][bonusCounts[pairIdx ^ 1]] = 28;
                    ++bonusCounts[pairIdx ^ 1];
                    break;
                case 43:
                    soldiers[otherIdx].bonus += 4;
                    bonusCodes[pairIdx ^ 1][bonusCounts[pairIdx ^ 1]] = 28;
                    ++bonusCounts[pairIdx ^ 1];
                    break;
                default:
                    break;
            }
        }

        // Base value plus bonus is capped at 20.
        if (soldiers[activeIdx].attack + soldiers[activeIdx].bonus > 20) {
            // With attack 17 and bonus 6 the excess is 3, so the bonus drops to 3.
            int excess = soldiers[activeIdx].attack + soldiers[activeIdx].bonus - 20;
            soldiers[activeIdx].bonus -= excess;
        }

        if (soldiers[otherIdx].attack + soldiers[otherIdx].bonus > 20) {
            int excess = soldiers[otherIdx].attack + soldiers[otherIdx].bonus - 20;
            soldiers[otherIdx].bonus -= excess;
        }

        // Only the active side's slotted soldiers had supportBonus raised above, so only they are
        // cleared.
        for (int n = 0; n < 4; ++n) {
            if (lineups[pairIdx][n] != -1) {
                soldiers[lineups[pairIdx][n]].supportBonus = 0;
            }
        }

    }


    /**
     * The title phase: mode 0 is the title buttons, 1 the scenario menu, 2 the ruler menu.
     */
    protected void drawView(Graphics g) {
        SoundManager.pendingIndex = 0;
        switch (mode) {
            case 0:
                paintTitle(g);
                break;
            case 1:
                drawScenarioMenu(g);
                break;
            case 2:
                drawRulerMenu(g);
                break;
            default:
                break;
        }
    }


    /**
     * Only stores the label indices; drawSoftKeys shows them on the next paint.
     */
    public void setSoftKeys(byte left, byte right) {
        this.leftSoftKey = left;
        this.rightSoftKey = right;
    }


    public void drawSoftKeys(Graphics g) {
        g.setClip(0, 0, 128, 160);
        // Nothing is drawn until showSoftKeys is set, for example by closing a message.
        if (!showSoftKeys) {
            return;
        }
        // The bottom area is cleared only when neither phase is 9 nor menuChoice is 4.
        if (phase != 9 && menuChoice != 4) {
            g.setColor(0);
            g.fillRect(0, 128, 128, 60);
        }
        // The bar starts at y 144, with a two-pixel dark line and a one-pixel light line along its
        // top.
        g.setColor(11184810);
        g.fillRect(0, 144, 128, 20);
        g.setColor(4473924);
        g.fillRect(0, 144, 128, 2);
        g.setColor(16777215);
        g.fillRect(0, 145, 128, 1);
        g.setColor(0);
        if (leftSoftKey != labelNone) {
            // The left label starts at x 2.
            g.drawString(buttonLabels[leftSoftKey], 2, 146, Graphics.TOP | Graphics.LEFT);
        }
        if (rightSoftKey != labelNone) {
            // The right label ends at x 126.
            g.drawString(buttonLabels[rightSoftKey], 126, 146, Graphics.TOP | Graphics.RIGHT);
        }
    }


    // Draws a framed panel in the given palette style with rounded corners and a centred caption.
    private void drawPanel(Graphics g, String s, int x, int y, int width, int height, int style) {
        int textColor = 4465921;
        g.setColor(palette[style * 5]);
        g.drawRect(x, y, width, height);
        g.setColor(palette[style * 5 + 1]);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        if (style != 5) {
            g.setColor(palette[style * 5 + 4]);
            g.fillRect(x + 2, y + 2, width - 3, height - 3);
        }
        int cornerX = 16;
        int cornerY = 12;
        // The four 3×3 corners come from sheet 7 at x 16 + style * 12. Style 5 draws only the
        // outline and corners, so it can frame a panel already drawn.
        drawImage(g, (byte) 7, x, y, cornerX + style * 12, cornerY, 3, 3);
        drawImage(g, (byte) 7, x + width - 3, y, cornerX + style * 12 + 12 - 3, cornerY, 3, 3);
        drawImage(g, (byte) 7, x, y + height - 3, cornerX + style * 12, cornerY + 12 - 3, 3, 3);
        drawImage(g, (byte) 7, x + width - 3, y + height - 3, cornerX + style * 12 + 12 - 3, cornerY + 12 - 3, 3, 3);
        g.setColor(textColor);
        g.setFont(GameScreen.smallFont);
        g.drawString(s, width / 2 + x + 1, y + 2, Graphics.TOP | Graphics.HCENTER);
    }


    // Draws a region of a sprite sheet by clipping to the target rectangle.
    private void drawImage(Graphics g, byte sheet, int x, int y, int srcX, int srcY, int width, int height) {
        loadImage(sheet);
        // The clip limits drawing to the target rectangle. The whole sheet is drawn shifted so
        // that srcX,srcY lands at x,y.
        g.setClip(x, y, width, height);
        g.drawImage(images[sheet], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 128, 160);
    }


    /**
     * Decodes sheet from mapData on first use and keeps it until a caller clears the slot or the
     * whole cache. If the cache was dropped, a new 50-slot one is made first.
     */
    private void loadImage(byte sheet) {
        if (images == null) {
            images = new Image[50];
        }
        if (images[sheet] == null) {
            images[sheet] = Image.createImage(mapData[sheet], 0, mapData[sheet].length);
        }
    }


    /**
     * Loads the game in steps, one per paint, so the progress bar can move. index selects the
     * step, and step 51 opens the title.
     */
    public void mainLoading(Graphics g) {
        if (index == -1) {
            // The first step clears the screen and draws both logos and an empty progress bar
            // outline.
            g.setColor(16777215);
            g.fillRect(0, 0, 128, 160);
            try {
                // The second logo is centred on (64, 90).
                Image logo = Image.createImage("/100logo.png");
                g.drawImage(logo, 0, 0, Graphics.TOP | Graphics.LEFT);
                logo = null;

                logo = Image.createImage("/g-modeRogo.png");
                g.drawImage(logo, 64, 90, Graphics.HCENTER | Graphics.VCENTER);
                logo = null;

                g.setColor(32896);
                g.fillRect(10, 128, 109, 7);
                g.setColor(0);
                g.fillRect(11, 129, 107, 5);
            } catch (IOException ioe) {
            }
            GameScreen.collectGarbage();
            index++;
            return;

        } else if (index == 0) {
            // Step 0 reads the sound data before any image.
            sound.loadSoundData();
        }
        if (index == 1) {
            // Step 1 opens the image pack and makes room for its 50 entries.
            input = new DataInputStream(getClass().getResourceAsStream("/image.pac"));
            mapData = new byte[50][];
            images = new Image[50];
        }
        // steps 1..50 each read one packed image
        if (index >= 1 && index < 50 + 1) {
            try {
                int len = input.readInt();
                mapData[index - 1] = new byte[len];
                input.read(mapData[index - 1], 0, len);
            } catch (IOException ioe) {
            }
        }
        g.setColor(32896);
        // The bar fills 107 pixels over 51 steps, so step 26 draws 54 pixels.
        g.fillRect(11, 129, 107 * index / 51, 5);
        if (index == 51) {
            try {
                input.close();
                input = null;
            } catch (IOException ioe) {
            }
            gameStarted = true;
            // enterTitle runs only once every image has been read and the stream has been closed.
            enterTitle();
        }
        index++;
    }


    /**
     * Puts the game on the title with cleared scroll state, no pending battle, no snapshots and no
     * prompt.
     */
    private void enterTitle() {
        phase = 2;
        defeatedLord = -1;
        mode = 0;
        cursor = 0;
        setSoftKeys(labelSelect, labelExit);
        showSoftKeys = true;
        battleTarget = 0;
        attackKind = 0;
        cursor = 0;
        mapScrollX = 0;
        mapScrollY = 0;
        scrollX = 0;
        scrollY = 0;
        scrollStep = 0;
        frameCount = 0;
        defeatedLord = -1;
        soldierSnapshot = null;
        townSnapshot = null;
        if (prompt != null)
            prompt = null;
    }


    private void loadHeroes(int chapter) {
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/hero.dat"));
        // Each of the first 100 General constructors reads the next record of hero.dat, so the
        // order of the slots follows the file.
        soldiers = new General[100 + 128];
        // the first 100 come from the data file, the rest are blank slots
        for (int i0 = 0; i0 < soldiers.length; i0++)
            if (i0 < 100)
                soldiers[i0] = new General(dis, chapter, playerLord);
            else
                soldiers[i0] = new General((short) i0);
        try {
            dis.close();
        } catch (IOException ioe) {
        }
        dis = null;
    }


    /**
     * Reads townCount towns for the chapter from town.dat, in file order.
     */
    private void loadTowns(int chapter) {
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/town.dat"));
        towns = new Troop[townCount];
        for (int i0 = 0; i0 < towns.length; i0++)
            towns[i0] = new Troop(dis, chapter);
        try {
            dis.close();
        } catch (IOException ioe) {
        }
        dis = null;
        if (phase == 4) {
            // Snapshot buffers exist only in phase 4. The sizes must stay in step with snapshotState:
            // 20 bytes per soldier slot and 14 per town.
            soldierSnapshot = new byte[1][][];
            soldierSnapshot[0] = new byte[100 + 128][];
            for (int i0 = 0; i0 < soldierSnapshot[0].length; i0++)
                soldierSnapshot[0][i0] = new byte[20];
            townSnapshot = new byte[1][][];
            townSnapshot[0] = new byte[townCount][];
            for (int i0 = 0; i0 < townSnapshot[0].length; i0++)
                townSnapshot[0][i0] = new byte[14];
        }
    }


    /**
     * Reads the chapter's tile map from map.pac. Each map is a length int, then a column byte and
     * a row byte, then one tile byte per cell row by row; earlier maps are skipped by length. The
     * map image is sheet 8 with 8-pixel tiles.
     */
    private void loadMap(int chapter) {
        // The pack holds three maps, so any higher chapter uses the last one.
        if (chapter > 2)
            chapter = 2;
        DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/map.pac"));
        try {
            int tileOffset = 0;
            for (int i0 = 0; i0 < 3; i0++) {
                int len = dis.readInt();
                if (i0 == chapter) {
                    background.columns = dis.readByte();
                    background.rows = dis.readByte();
                    background.tiles = new short[background.rows][background.columns];
                    // The third map's tile numbers are one too high and are shifted down by 1 when
                    // read.
                    tileOffset = (chapter > 1) ? 1 : 0;
                    for (int y0 = 0; y0 < background.rows; y0++)
                        for (int x0 = 0; x0 < background.columns; x0++)
                            background.tiles[y0][x0] = (byte) (dis.readByte() - tileOffset);
                    dis.close();
                    dis = null;
                    break;
                }
                // skip the maps before the wanted one
                for (int j0 = 0; j0 < len; j0++)
                    dis.readByte();
            }
        } catch (Exception e) {
        }
        // Sheet 8 holds the tiles, so the map can be drawn once this loads.
        loadImage((byte) 8);
        background.tileImage = images[8];
        background.sheetWidth = 8 * 2;
        background.tileSize = 8;
        // Pixel size is the tile count times 8 in each direction.
        background.pixelWidth = background.columns * 8;
        background.pixelHeight = background.rows * 8;
    }


    /**
     * Hands the troop slots from index 100 onward to the towns in play, garrisonSize per town,
     * giving each the town's owner as its side. Every soldier with a side then becomes active and
     * joins its town.
     */
    private void assignHeroesToTowns() {
        int garrisonIdx = 0;
        for (int i0 = 0; i0 < towns.length; i0++)
            if (towns[i0].inPlay)
                for (int j0 = 0; j0 < towns[i0].garrisonSize; j0++) {
                    soldiers[100 + garrisonIdx].town = (byte) soldiers[i0].id;
                    soldiers[100 + garrisonIdx].side = towns[i0].owner;
                    // Troops of the player's own towns are marked owned.
                    if (towns[i0].owner == playerLord)
                        soldiers[100 + garrisonIdx].owned = true;
                    garrisonIdx++;
                }
        // A side of -1 marks a soldier that stays out of play.
        for (int i0 = 0; i0 < soldiers.length; i0++)
            if (soldiers[i0].side != -1) {
                soldiers[i0].active = true;
                if (soldiers[i0].town != -1)
                    towns[soldiers[i0].town].addMember(soldiers[i0]);
            }
    }


    /**
     * Prerenders a duel background into background.graphics: scene 0 the stage with both duelists,
     * scene 1 the gauges and bonus icons over it, scene 3 the capture screen. Scenes 0 and 3 empty
     * the image cache first.
     */
    public void paintScene(int scene) {
        switch (scene) {
            case 0:
                background.tileImage = null;
                images = null;
                GameScreen.collectGarbage();
                images = new Image[50];
                Graphics g = background.graphics;
                g.setColor(0);
                g.fillRect(0, 0, background.width, background.height);
                drawImage(g, (byte) 0, 0, 0, 0, 24, 60, 24);
                drawImage(g, (byte) 0, 60, 0, 0, 24, 60, 24);
                // A town of kind 0 always uses background set 3, whatever attackKind is.
                int kind = (towns[cursor].kind != 0) ? attackKind : 3;
                for (int i0 = 0; i0 < 3; i0++) {
                    drawImage(g, (byte) (1 + kind), 60 * i0, 24, 0, 0, 60, 36);
                    drawImage(g, (byte) 5, 60 * i0, 64, 0, 0, 60, 44);
                }
                // The stage images are released once drawn into the background.
                images[1 + kind] = null;
                images[5] = null;
                drawImage(g, (byte) 0, 0, 96, 0, 0, 120, 24);
                drawImage(g, (byte) 0, 0, 88, 60, 24, 13, 8);
                drawImage(g, (byte) 0, 107, 88, 60, 24, 13, 8);
                images[0] = null;
                drawUnitPortrait(g, soldiers[duelists[0]].groupId, 24, 97);
                drawHeroSprite(g, 0, soldiers[duelists[0]].id, 30 - 0, 88);
                drawUnitPortrait(g, soldiers[duelists[0 + 1]].groupId, 96, 97);
                drawHeroSprite(g, 0 + 1, soldiers[duelists[0 + 1]].id, 90, 88);
                break;
            case 1:

                background.tileImage = null;
                images = null;
                GameScreen.collectGarbage();
                images = new Image[50];
                g = background.graphics;
                // Each side's gauge gets one 2-pixel tick per point of attack plus bonus; row 0
                // grows from x 5 and row 1 from x 115 leftward.
                int strength = soldiers[duelists[0]].attack + soldiers[duelists[0]].bonus;
                for (int i0 = 0; i0 < strength; i0++)
                    drawImage(g, (byte) 0, 5 + i0 * 2, 112, 76, 25, 2, 4);
                strength = soldiers[duelists[0 + 1]].attack + soldiers[duelists[0 + 1]].bonus;
                for (int i0 = 0; i0 < strength; i0++)
                    drawImage(g, (byte) 0, 115 - i0 * 2, 112, 76, 25, 2, 4);
                for (int i0 = 0; i0 < 8; i0++) {
                    if (bonusCodes[0][i0] != 0)
                        drawImage(g, (byte) 0, 16 + i0 * 8, 90, 1 + (bonusCodes[0][i0] - 1) % 15 * 8, 49 + (bonusCodes[0][i0] - 1) / 15 * 8, 6, 6);
                    if (bonusCodes[0 + 1][i0] != 0)
                        drawImage(g, (byte) 0, 96 - i0 * 8, 90, 1 + (bonusCodes[0 + 1][i0] - 1) % 15 * 8, 49 + (bonusCodes[0 + 1][i0] - 1) / 15 * 8, 6, 6);
                }
                break;
            case 3:
                background.tileImage = null;
                images = null;
                GameScreen.collectGarbage();
                images = new Image[50];
                g = background.graphics;
                g.setColor(0);
                g.fillRect(0, 0, background.width, background.height);
                loadImage((byte) 7);
                kind = (towns[cursor].kind != 0) ? attackKind : 3;
                for (int i0 = 0; i0 < 3; i0++) {
                    drawImage(g, (byte) (1 + kind), 60 * i0, 0, 0, 0, 60, 36);
                    drawImage(g, (byte) 5, 60 * i0, 36, 0, 0, 60, 44);
                }
                for (int y0 = 72; y0 < 120; y0 += 12)
                    for (int x0 = 0; x0 < 120; x0 += 12)
                        drawImage(g, (byte) 7, x0, y0, 88, 12, 12, 12);
                loadImage((byte) 0);
                drawImage(g, (byte) 0, 0, 92, 0, 24, 60, 24);
                drawImage(g, (byte) 7, 5, 76, 0, 0, 12, 12);
                drawPanel(g, "", 19, 74, 40, 16, 3);
                // levels holds the two thresholds of the beaten general's loyalty; data is filled
                // but not drawn.
                int[] levels = new int[2];
                int[] data = new int[4];
                // leftAttacking decides whose soldier is shown and whether the attack or defend
                // thresholds apply. Each unit class owns two entries, at kind*2 and kind*2+1.
                if (leftAttacking) {
                    drawPanel(g, "\u6355\u83b7\u4fd8\u864f", 30, 0, 60, 16, 0);
                    drawUnitPortrait(g, soldiers[duelists[0]].groupId, 39, 76);
                    drawHeroSprite(g, 0, soldiers[duelists[0]].id, 60, 70);
                    drawImage(g, (byte) 7, 6, 77, iconFrames[soldiers[duelists[0]].rank], 0, 10, 10);
                    kind = soldiers[duelists[0]].loyalty;
                    levels[0] = attackThresholds[kind * 2];
                    levels[1] = attackThresholds[kind * 2 + 1];
                    data[0] = soldiers[duelists[0]].attack;
                    data[1] = soldiers[duelists[0]].intelligence;
                    data[2] = soldiers[duelists[0]].loyalty;
                    data[3] = soldiers[duelists[0]].skill;
                } else {
                    drawPanel(g, "\u6355\u83b7\u4fd8\u864f", 30, 0, 60, 16, 0);
                    drawUnitPortrait(g, soldiers[duelists[0 + 1]].groupId, 39, 76);
                    drawHeroSprite(g, 0 + 1, soldiers[duelists[0 + 1]].id, 60, 70);
                    drawImage(g, (byte) 7, 6, 77, iconFrames[soldiers[duelists[0 + 1]].rank], 0, 10, 10);
                    kind = soldiers[duelists[0 + 1]].loyalty;
                    levels[0] = defendThresholds[kind * 2];
                    levels[1] = defendThresholds[kind * 2 + 1];
                    data[0] = soldiers[duelists[0 + 1]].attack;
                    data[1] = soldiers[duelists[0 + 1]].intelligence;
                    data[2] = soldiers[duelists[0 + 1]].loyalty;
                    data[3] = soldiers[duelists[0 + 1]].skill;
                }
                drawImage(g, (byte) 7, 61, 74, 0, 0, 12, 12);
                drawImage(g, (byte) 0, 61, 74, 72, 36, 12, 12);
                drawPanel(g, "", 76, 72, 44, 16, 3);
                // The three rows show the reel faces for each outcome. With thresholds 1 and 3,
                // the first row reads 1, the second 2 to 3 and the third 4 to 10.
                if (1 < levels[0]) {
                    paintNumber(g, 1, 88, 84, 1);
                    drawImage(g, (byte) 7, 96, 76, 60, 88, 6, 8);
                    paintNumber(g, levels[0], 112, 84, 1);
                } else
                    paintNumber(g, 1, 88 + 12, 84, 1);
                drawImage(g, (byte) 7, 61, 90, 0, 0, 12, 12);
                if (leftAttacking)
                    drawImage(g, (byte) 0, 61, 90, 84, 36, 12, 12);
                else
                    drawImage(g, (byte) 0, 61, 90, 96, 36, 12, 12);
                drawPanel(g, "", 76, 88, 44, 16, 3);
                // A second threshold of -1 means no middle range, and that row is drawn in style
                // 4.
                if (levels[1] == -1)
                    drawPanel(g, "", 76, 88, 44, 16, 4);
                else {
                    drawPanel(g, "", 76, 88, 44, 16, 3);
                    if (levels[0] + 1 < levels[1]) {
                        paintNumber(g, levels[0] + 1, 88, 100, 1);
                        drawImage(g, (byte) 7, 96, 92, 60, 88, 6, 8);
                        paintNumber(g, levels[1], 112, 100, 1);
                    } else
                        paintNumber(g, 1 + 1, 88 + 12, 100, 1);
                }
                drawImage(g, (byte) 7, 61, 106, 0, 0, 12, 12);
                if (leftAttacking)
                    drawImage(g, (byte) 0, 61, 106, 96, 36, 12, 12);
                else
                    drawImage(g, (byte) 0, 61, 106, 84, 36, 12, 12);
                drawPanel(g, "", 76, 104, 44, 16, 3);
                if (levels[1] + 1 == 10)
                    paintNumber(g, 10, 88 + 12, 116, 1);
                else {
                    if (levels[1] == -1)
                        paintNumber(g, levels[0] + 1, 88, 116, 1);
                    else
                        paintNumber(g, levels[1] + 1, 88, 116, 1);
                    drawImage(g, (byte) 7, 96, 108, 60, 88, 6, 8);
                    paintNumber(g, 10, 88 + 12 * 2, 116, 0);
                }
                break;
            default:
                break;
        }
    }


    private void drawHeroSprite(Graphics g, int side, int soldierIdx, int tx, int ty) {
        // the first side is drawn mirrored
        int dir = (side == 0) ? -1 : 1;

        // Only unit types 0, 1 and 3 have a lord sprite, and type 3 uses image 12 whether
        // lord or not. Any other type draws nothing.
        if (soldiers[soldierIdx].isLord) {
            if (soldiers[soldierIdx].rank == 0) {
                loadImage((byte) (9 + 5));
                // Generals' 48×48 sprites are anchored at their bottom centre, 24 pixels left of
                // and 48 above the given point.
                drawImageClipped(g, images[9 + 5], tx - 24, ty - 48, 0, 0, 48 * dir, 48);
                images[9 + 5] = null;
            } else if (soldiers[soldierIdx].rank == 1) {
                loadImage((byte) (10 + 5));
                drawImageClipped(g, images[10 + 5], tx - 24, ty - 48, 0, 0, 48 * dir, 48);
                images[10 + 5] = null;
            } else if (soldiers[soldierIdx].rank == 3) {
                loadImage((byte) 12);
                drawImageClipped(g, images[12], tx - 24, ty - 48, 0, 0, 48 * dir, 48);
                images[12] = null;
            }
        } else {
            if (soldiers[soldierIdx].rank == 0) {
                loadImage((byte) 9);
                drawImageClipped(g, images[9], tx - 24, ty - 48, 0, 0, 48 * dir, 48);
                images[9] = null;
            } else if (soldiers[soldierIdx].rank == 1) {
                loadImage((byte) 10);
                drawImageClipped(g, images[10], tx - 24, ty - 48, 0, 0, 48 * dir, 48);
                images[10] = null;
            } else if (soldiers[soldierIdx].rank == 2) {
                loadImage((byte) 11);
                drawImageClipped(g, images[11], tx - 24, ty - 48, 0, 0, 48 * dir, 48);
                images[11] = null;
            } else if (soldiers[soldierIdx].rank == 3) {
                loadImage((byte) 12);
                drawImageClipped(g, images[12], tx - 24, ty - 48, 0, 0, 48 * dir, 48);
                images[12] = null;
            } else if (soldiers[soldierIdx].rank == 4) {
                loadImage((byte) 13);
                drawImageClipped(g, images[13], tx - 24, ty - 48, 0, 0, 48 * dir, 48);
                images[13] = null;
            } else if (soldiers[soldierIdx].rank == 6) {
                loadImage((byte) (16));
                // Troop sprites are 59 wide and centred on the point, with heights of 32, 40 or 36
                // by rank.
                drawImageClipped(g, images[16], tx - 60 / 2, ty - 64 / 2, 0, 0, 59 * dir, 32);
                images[16] = null;
            } else if (soldiers[soldierIdx].rank == 7) {
                loadImage((byte) (17));
                drawImageClipped(g, images[17], tx - 60 / 2, ty - 80 / 2, 0, 0, 59 * dir, 40);
                images[17] = null;
            } else if (soldiers[soldierIdx].rank == 8) {
                loadImage((byte) (18));
                drawImageClipped(g, images[18], tx - 60 / 2, ty - 72 / 2, 0, 0, 59 * dir, 36);
                images[18] = null;
            }
        }
    }


    // random value in [0, range)
    private int randomScaled(int range) {
        // Takes the low 20 bits, multiplies by range and shifts right 20. With range 10 and bits
        // at 524288, half of 2^20, the result is 5. range must stay at or below 2047, or the
        // product overflows.
        return ((GameScreen.random.nextInt() & 0xfffff) * range) >> 20;
    }


    /**
     * Jumps the view straight to (tx, ty), unlike scrollView which moves gradually, and copies the
     * new scroll offsets.
     */
    private void setPosition(int tx, int ty) {
        targetX = tx;
        targetY = ty;
        background.scrollTo(targetX, targetY);
        mapScrollX = background.scrollX;
        mapScrollY = background.scrollY;
    }


    /**
     * A town in play is owned by the side of its first member, or by 0 when empty. Towns out of
     * play are always 0.
     */
    private void updateTownOwners() {
        for (int i0 = 0; i0 < towns.length; i0++)
            if (towns[i0].inPlay) {
                if (towns[i0].getMemberId(0) != -1)
                    towns[i0].owner = towns[i0].getMember(0).side;
                else
                    towns[i0].owner = 0;
            } else
                towns[i0].owner = 0;
    }


    private void snapshotState() {
        boolean[] flags = new boolean[5];
        byte[] data = new byte[2];
        int nbr = soldiers.length;
        for (int i0 = 0; i0 < nbr; i0++) {
            flags[0] = soldiers[i0].active;
            flags[0 + 1] = soldiers[i0].owned;
            flags[2] = soldiers[i0].moved;
            flags[3] = soldiers[i0].selected;
            flags[4] = soldiers[i0].isLord;
            // Each soldier takes 20 bytes, matching the buffer size set in loadTowns: byte 0 holds
            // the flags active, owned, moved, selected and isLord, with active in the highest of
            // the five bits; experience sits in bytes 6-7 and weapon in bytes 17-18, low byte first.
            soldierSnapshot[scrollX][i0][0] = packBits(flags, 5);
            soldierSnapshot[scrollX][i0][0 + 1] = soldiers[i0].rank;
            soldierSnapshot[scrollX][i0][0 + 2] = soldiers[i0].kind;
            soldierSnapshot[scrollX][i0][0 + 3] = soldiers[i0].side;
            soldierSnapshot[scrollX][i0][0 + 4] = soldiers[i0].town;
            soldierSnapshot[scrollX][i0][0 + 5] = soldiers[i0].level;
            data = toBytes(soldiers[i0].experience);
            soldierSnapshot[scrollX][i0][0 + 6] = data[0];
            soldierSnapshot[scrollX][i0][0 + 7] = data[0 + 1];
            soldierSnapshot[scrollX][i0][0 + 8] = soldiers[i0].attack;
            soldierSnapshot[scrollX][i0][0 + 9] = soldiers[i0].intelligence;
            soldierSnapshot[scrollX][i0][0 + 10] = soldiers[i0].loyalty;
            soldierSnapshot[scrollX][i0][0 + 11] = soldiers[i0].lordLoyalty;
            soldierSnapshot[scrollX][i0][0 + 12] = soldiers[i0].skill;
            soldierSnapshot[scrollX][i0][0 + 13] = soldiers[i0].horse;
            soldierSnapshot[scrollX][i0][0 + 14] = soldiers[i0].orders[0];
            soldierSnapshot[scrollX][i0][0 + 15] = soldiers[i0].orders[1];
            soldierSnapshot[scrollX][i0][0 + 16] = soldiers[i0].orders[2];
            data = toBytes(soldiers[i0].weapon);
            soldierSnapshot[scrollX][i0][0 + 17] = data[0];
            soldierSnapshot[scrollX][i0][0 + 18] = data[0 + 1];
            soldierSnapshot[scrollX][i0][0 + 19] = soldiers[i0].book;
        }
        nbr = towns.length;
        for (int i0 = 0; i0 < nbr; i0++) {
            flags[0] = towns[i0].inPlay;
            flags[0 + 1] = towns[i0].hasLord;
            // Each town takes 14 bytes, matching loadTowns: byte 0 holds inPlay and hasLord,
            // the four memberIds fill bytes 2-9 as low-byte-first pairs, and strengthBonus fills
            // bytes 12-13. Only flags[0] and flags[1] are packed here, so the soldier flags left in
            // flags do not leak in.
            townSnapshot[scrollX][i0][0] = packBits(flags, 2);
            townSnapshot[scrollX][i0][0 + 1] = towns[i0].kind;
            for (int i1 = 0; i1 < 4; i1++) {
                data = toBytes(towns[i0].memberIds[i1]);
                townSnapshot[scrollX][i0][0 + 2 + i1 * 2] = data[0];
                townSnapshot[scrollX][i0][0 + 2 + i1 * 2 + 1] = data[0 + 1];
            }
            townSnapshot[scrollX][i0][0 + 10] = towns[i0].owner;
            townSnapshot[scrollX][i0][0 + 11] = towns[i0].level;
            data = toBytes(towns[i0].strengthBonus);
            townSnapshot[scrollX][i0][0 + 12] = data[0];
            townSnapshot[scrollX][i0][0 + 13] = data[0 + 1];
        }
        counterSnapshot[scrollX][0] = duelCount;
        counterSnapshot[scrollX][0 + 1] = duelWins;
        // The modulus of 1 makes a single slot, so scrollX always returns to 0 and the lines
        // below always leave scrollY at 1.
        scrollX = (scrollX + 1) % 1;
        if (scrollY != 0)
            scrollY = (scrollY + 1) % 1;
        if (scrollX == 0 && scrollY == 0)
            scrollY++;
    }


    // packs the first nbr flags into one byte, the first flag in the highest used bit
    private byte packBits(boolean[] data, int nbr) {
        byte val = 0;
        for (int i0 = 0; i0 < nbr; i0++) {
            if (i0 != 0)
                val <<= 1;
            if (data[i0])
                val++;
        }
        return val;
    }


    /**
     * The reverse of packBits: the last flag is read from bit 0, so 5 with nbr 3 gives T, F, T.
     */
    private boolean[] unpackBits(byte val, int nbr) {
        boolean[] data = new boolean[nbr];
        for (int i0 = nbr - 1; i0 >= 0; i0--) {
            if (i0 != nbr - 1)
                val >>= 1;
            if ((val & 1) > 0)
                data[i0] = true;
        }
        return data;
    }


    /**
     * Little-endian: a is the low byte and b the high byte, so 0x34, 0x12 gives 0x1234.
     */
    private short toShort(byte a, byte b) {
        return (short) ((a & 0xff) + ((b & 0xff) << 8));
    }


    /**
     * Low byte first, matching toShort.
     */
    private byte[] toBytes(short a) {
        byte[] o = new byte[2];
        o[0] = (byte) (a & 0xff);
        o[0 + 1] = (byte) ((a >> 8) & 0xff);
        return o;
    }


    /**
     * Little-endian: a is the lowest byte.
     */
    private int toInt(byte a, byte b, byte c, byte d) {
        return (a & 0xff) + ((b & 0xff) << 8) + ((c & 0xff) << 16) + ((d & 0xff) << 24);
    }


    // Little-endian encoding of an int.
    private byte[] toBytes(int value)
    {
        byte bytes[] = new byte[4];
        bytes[0] = (byte)(value & 0xff);
        bytes[1] = (byte)(value >> 8 & 0xff);
        bytes[2] = (byte)(value >> 16 & 0xff);
        bytes[3] = (byte)(value >> 24 & 0xff);
        return bytes;
    }


    private void saveSoftKeys()
    {
        // savedLeftKey and savedRightKey hold the snapshot, so anything else writing them breaks restoreSoftKeys.
        savedLeftKey = leftSoftKey;
        savedRightKey = rightSoftKey;
    }


    /**
     * Puts back whatever saveSoftKeys last stored; without an earlier save, both labels become 0.
     */
    private void restoreSoftKeys()
    {
        leftSoftKey = savedLeftKey;
        rightSoftKey = savedRightKey;
    }


    // Record 1: header short, packed unlock flags, then the 16-byte data buffer.
    private void saveConfig()
    {
        // 19 bytes: 2-byte header, 1 byte of unlock flags, then the 16 bytes of saveData from
        // offset 3.
        byte buf[] = new byte[19];
        byte pair[] = new byte[2];
        // The header is always 1, so loadProgress later sees a positive recordId.
        pair = toBytes((short)1);
        buf[0] = pair[0];
        buf[1] = pair[1];
        buf[2] = packBits(options, 5);
        for(int i = 0; i < saveData.length; i++)
            buf[i + 3] = saveData[i];

        writeRecord(1, buf, 0);
    }


    // Writes a record, creating the store with three empty records when it cannot be opened.
    public boolean writeRecord(int recordId, byte data[], int offset)
    {
        RecordStore recordstore = null;
        boolean written = false;
        try
        {
            recordstore = RecordStore.openRecordStore("SangokuDx", false);
            // When the store is missing, openRecordStore with false throws rather than returning
            // null, so the catch block creates it. It adds three one-byte records so ids 1 to 3
            // exist, then writes.
            if(recordstore == null)
            {
                byte placeholder[] = new byte[1];
                recordstore = RecordStore.openRecordStore("SangokuDx", true);
                recordstore.addRecord(placeholder, 0, 1);
                recordstore.addRecord(placeholder, 0, 1);
                recordstore.addRecord(placeholder, 0, 1);
            }
            recordstore.setRecord(recordId, data, offset, data.length);
            recordstore.closeRecordStore();
            written = true;
        }
        catch(RecordStoreException recordstoreexception)
        {
            try
            {
                recordstore = RecordStore.openRecordStore("SangokuDx", true);
                byte placeholder[] = new byte[1];
                recordstore.addRecord(placeholder, 0, 1);
                recordstore.addRecord(placeholder, 0, 1);
                recordstore.addRecord(placeholder, 0, 1);
                recordstore.setRecord(recordId, data, offset, data.length);
                recordstore.closeRecordStore();
                written = true;
            }
            catch(RecordStoreException _ex)
            {
                return false;
            }
        }
        return written;
    }


    /**
     * Saves the four game counters to record 2 in the layout loadStageParams reads.
     */
    private void saveStats()
    {
        // Four little-endian ints in order: turn at 0, turnCount at 4, playerLord at 8,
        // season at 12.
        byte buf[] = new byte[16];
        for(int i = 0; i < 4; i++)
        {
            buf[i] = toBytes(turn)[i];
            buf[i + 4] = toBytes(turnCount)[i];
            buf[i + 8] = toBytes(playerLord)[i];
            buf[i + 12] = toBytes(season)[i];
        }

        writeRecord(2, buf, 0);
    }


    // Record 3: 20 bytes per soldier from offset 0, 14 bytes per town from offset 4560,
    // then the two counters at 5148.
    private void saveOfficers()
    {
        boolean flags[] = new boolean[5];
        byte buf[] = new byte[5152];
        byte pair[] = new byte[2];
        for(int i = 0; i < soldiers.length; i++)
        {
            // flags is cleared for each soldier and town, so a town row never carries bits left
            // from a soldier.
            for(int j = 0; j < 5; j++)
                flags[j] = false;

            flags[0] = soldiers[i].active;
            flags[1] = soldiers[i].owned;
            flags[2] = soldiers[i].moved;
            flags[3] = soldiers[i].selected;
            flags[4] = soldiers[i].isLord;
            buf[0 + i * 20] = packBits(flags, 5);
            buf[1 + i * 20] = soldiers[i].rank;
            buf[2 + i * 20] = soldiers[i].kind;
            buf[3 + i * 20] = soldiers[i].side;
            buf[4 + i * 20] = soldiers[i].town;
            buf[5 + i * 20] = soldiers[i].level;
            pair = toBytes(soldiers[i].experience);
            buf[6 + i * 20] = pair[0];
            buf[7 + i * 20] = pair[1];
            buf[8 + i * 20] = soldiers[i].attack;
            buf[9 + i * 20] = soldiers[i].intelligence;
            buf[10 + i * 20] = soldiers[i].loyalty;
            buf[11 + i * 20] = soldiers[i].lordLoyalty;
            buf[12 + i * 20] = soldiers[i].skill;
            buf[13 + i * 20] = soldiers[i].horse;
            buf[14 + i * 20] = soldiers[i].orders[0];
            buf[15 + i * 20] = soldiers[i].orders[1];
            buf[16 + i * 20] = soldiers[i].orders[2];
            pair = toBytes(soldiers[i].weapon);
            buf[17 + i * 20] = pair[0];
            buf[18 + i * 20] = pair[1];
            buf[19 + i * 20] = soldiers[i].book;
        }

        for(int i = 0; i < towns.length; i++)
        {
            for(int j = 0; j < 5; j++)
                flags[j] = false;

            flags[0] = towns[i].inPlay;
            flags[1] = towns[i].hasLord;
            buf[4560 + i * 14] = packBits(flags, 2);
            buf[4561 + i * 14] = towns[i].kind;
            pair = toBytes(towns[i].memberIds[0]);
            buf[4562 + i * 14] = pair[0];
            buf[4563 + i * 14] = pair[1];
            pair = toBytes(towns[i].memberIds[1]);
            buf[4564 + i * 14] = pair[0];
            buf[4565 + i * 14] = pair[1];
            pair = toBytes(towns[i].memberIds[2]);
            buf[4566 + i * 14] = pair[0];
            buf[4567 + i * 14] = pair[1];
            pair = toBytes(towns[i].memberIds[3]);
            buf[4568 + i * 14] = pair[0];
            buf[4569 + i * 14] = pair[1];
            buf[4570 + i * 14] = towns[i].owner;
            buf[4571 + i * 14] = towns[i].level;
            pair = toBytes(towns[i].strengthBonus);
            buf[4572 + i * 14] = pair[0];
            buf[4573 + i * 14] = pair[1];
        }

        pair = toBytes(duelCount);
        buf[5148] = pair[0];
        buf[5149] = pair[1];
        pair = toBytes(duelWins);
        buf[5150] = pair[0];
        buf[5151] = pair[1];
        // The whole buffer is written as one 5152-byte record, matching the buffer loadUnits
        // reads.
        writeRecord(3, buf, 0);
    }


    /**
     * Draws the pause screen with two fixed lines. Fire resumes: the pause flags clear, keys
     * reset, and the sound manager is asked to switch back.
     */
    public void drawPause(Graphics g)
    {
        g.setClip(0, 0, 128, 160);
        GameScreen.clearScreen(g);
        g.setColor(65280);
        g.drawString("\u6682\u505C\u4E2D", 64, 65, Graphics.TOP | Graphics.HCENTER);
        g.drawString("\u8BF7\u63095\u952E\u8FD4\u56DE\u6E38\u620F", 64, 90, Graphics.TOP | Graphics.HCENTER);
        if(GameScreen.isFirePressed())
        {
            menuOpen = false;
            SoundManager.cancelled = false;
            GameScreen.clearKeys();
            GameScreen.drawCooldown = 2;
            SoundManager.switchRequested = true;
        }
    }


    /**
     * Reads 100 UTF strings from intru.dat once; later calls return at once. A read error leaves
     * pageLines null, so getText returns null.
     */
    public void loadTexts()
    {
        if(pageLines != null)
            return;
        pageLines = new String[100];
        InputStream inputstream = getClass().getResourceAsStream("/intru.dat");
        DataInputStream datainputstream = new DataInputStream(inputstream);
        int i = 0;
        try
        {
            for(i = 0; i < 100; i++)
            {
                pageLines[i] = null;
                pageLines[i] = datainputstream.readUTF();
            }

            datainputstream.close();
            datainputstream = null;
            inputstream = null;
            GameScreen.collectGarbage();
        }
        catch(IOException _ex)
        {
            pageLines = null;
        }
    }


    /**
     * Draws the detail page of soldier i: number, name, title, three stat bars and the description
     * text. flag adds the two arrow icons used for paging.
     */
    public void drawOfficerDetail(Graphics g, int i, boolean flag)
    {
        loadTexts();
        GameScreen.clearScreen(g);
        loadImage((byte)7);
        for(int j = 0; j < 128; j += 12)
        {
            for(int l = 0; l < 128; l += 12)
                drawImage(g, (byte)7, l, j, 88, 12, 12, 12);

        }

        g.setFont(GameScreen.mediumFont);
        g.drawString(Integer.toString(i), 25, 16, Graphics.BASELINE | Graphics.HCENTER);
        if(flag)
        {
            drawImage(g, (byte)7, 3, 5, 84, 52, 10, 12);
            drawImage(g, (byte)7, 36, 5, 100, 64, 10, 12);
        }
        g.drawString(soldiers[i].name, 25, 24, Graphics.TOP | Graphics.HCENTER);
        g.drawString(soldiers[i].title, 25, 40, Graphics.TOP | Graphics.HCENTER);
        drawTextPanel(g, "", 55, 4, 73, 51, 1, true);
        g.setFont(GameScreen.smallFont);
        // Three stat bars: strength, intelligence, loyalty
        for(int k = 0; k < 3; k++)
        {
            // Each bar is drawn over a 27-pixel track, and every point adds a tick 2 pixels
            // further right.
            drawImage(g, (byte)7, 91, 4 + 15 * k + 6, 25, 52, 27, 7);
            if(k == 0)
            {
                g.drawString("\u529B\u91CF", 72, 2 + 15 * k + 6, Graphics.TOP | Graphics.HCENTER);
                for(int i1 = 0; i1 < soldiers[i].attack; i1++)
                    drawImage(g, (byte)7, 91 + i1 * 2, 4 + 15 * k + 6 + 1, 52, 53, 2, 6);

                continue;
            }
            if(k == 1)
            {
                g.drawString("\u667A\u529B", 72, 2 + 15 * k + 6, Graphics.TOP | Graphics.HCENTER);
                for(int j1 = 0; j1 < soldiers[i].intelligence; j1++)
                    drawImage(g, (byte)7, 91 + j1 * 2, 4 + 15 * k + 6 + 1, 52, 53, 4, 6);

                continue;
            }
            if(k == 2)
            {
                g.drawString("\u5FE0\u8BDA", 72, 2 + 15 * k + 6, Graphics.TOP | Graphics.HCENTER);
                // A lord's loyalty bar shows lordLoyalty instead of loyalty.
                if(soldiers[i].isLord)
                {
                    for(int k1 = 0; k1 < soldiers[i].lordLoyalty; k1++)
                        drawImage(g, (byte)7, 91 + k1 * 2, 4 + 15 * k + 6 + 1, 52, 53, 4, 6);

                    continue;
                }
                for(int l1 = 0; l1 < soldiers[i].loyalty; l1++)
                    drawImage(g, (byte)7, 91 + l1 * 2, 4 + 15 * k + 6 + 1, 52, 53, 4, 6);

            }
        }

        drawTextPanel(g, getText(i), 3, 60, 122, 68, 1, true);
    }


    /**
     * Returns the description of general i, or null when the texts failed to load.
     */
    public String getText(int i)
    {
        if(pageLines == null)
            return null;
        else
            return pageLines[i];
    }


    /**
     * Pausing also tells the sound manager to stop, through its cancelled flag.
     */
    public void pause()
    {
        menuOpen = true;
        SoundManager.cancelled = true;
    }


    public void hide()
    {
    }


    /**
     * Called on quitting from the title or the system menu. The canvas reference is dropped and
     * the sound setting is stored; firstFrame and waiting are only read outside the code shown.
     */
    public void reset()
    {
        GameScreen.drawCooldown = 2;
        firstFrame = false;
        waiting = true;
        screen = null;
        SoundManager.saveSetting();
    }
}
