import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleScreen {
    private int highlightTimer = 0;
    public Image splashImage = null;
    public int cursorY = 43;
    public boolean firstFrame;
    public boolean waiting;
    public boolean menuOpen;
    public boolean gameStarted;
    public int index;
    public byte[][] mapData;
    public Image[] images;
    public DataInputStream input;
    public byte phase;
    public byte mode;
    public SoundManager sound;
    public GameScreen screen;
    public BattleBackground background;
    public int cursor;
    public String prompt;
    public int promptIndex;
    public byte leftSoftKey;
    public byte rightSoftKey;
    public byte savedLeftKey;
    public byte savedRightKey;
    public boolean showSoftKeys;
    private String[] cityNames = null;
    private short[][] cityPositions = null;
    private String[] menuItems = null;
    private String[][] eventTexts = null;
    private byte[][] routes = null;
    private byte[] portraitFrames = {23, 24, 25, 28, 26, 22, 27, 8, 35, 39, 43, 92, 85};
    private String[][] dialogLines = null;
    private boolean[] generalFlags = new boolean[100];
    private boolean[] options = new boolean[5];
    private byte selectedItem = -1;
    private int battleValue;
    private int battleTarget;
    private int fieldWidth;
    private int fieldHeight;
    private int scrollX;
    private int scrollY;
    private int scrollStep;
    private int frameCount;
    private int cursorIndex;
    private byte[][][] mapLayers;
    private byte[][][] unitLayers;
    private int turn;
    private int playerLord;
    private int turnCount;
    private int season;
    private short mapCols;
    private short mapRows;
    private Soldier[] soldiers;
    private Town[] towns;
    private int currentTown;
    static boolean[] usedGenerals = new boolean[100];
    short[][] marker = new short[1][2];
    private int dialogKind = 0;
    private String message;
    private int actionTimer = 0;
    private int animFrame;
    private boolean hasCarried = false;
    short[] actionTargets = new short[4];
    int actionCount;
    private boolean clearBackground = true;
    short[][] armyStats = new short[2][4];
    short[] duelists = new short[2];
    /**
     * Eight move slots per duelist; the gauge animation reads at most these eight.
     */
    byte[][] duelMoves = new byte[2][8];
    byte[] duelHealth = new byte[2];
    boolean[] duelReady = new boolean[2];
    byte[][] duelHistory = new byte[2][10];
    byte duelTurn;
    byte[] duelDamage = new byte[2];
    byte[] duelBonus = new byte[2];
    boolean leftAttacking;
    boolean duelOver = false;
    boolean duelDraw = false;
    private Image buffer;
    Graphics bufferGraphics;
    public int lastKey = -1;
    public HelpPage help;
    private int scrollOffset;
    int offsetX = 0;
    int offsetY = 0;
    boolean moved = false;
    boolean dragging = false;
    private String saveName = null;
    private byte[] saveData = new byte[16];
    short recordId = 0;
    private String[] pageLines;
    private int selectedGeneral;
    private boolean showingStats = false;
    /**
     * One row per town, matching unitCount of 42; townBackup has the same shape.
     */
    short[][] townData = new short[42][3];
    short[][] townBackup = new short[42][3];
    static int totalBattles = 0;
    static int battlesWon = 0;
    static int battlesLost = 0;
    static int townsTaken = 0;
    private int menuIndex;
    private String[] menuLabels;
    private int menuCount;
    int scrollSpeed = 8;
    int targetX;
    int targetY;
    int viewX;
    int viewY;
    int volume = 100;
    int flashTimer = 0;
    int shakeTimer = 0;
    public static final int[] palette = {6172929, 16707590, 8668160, 4120205, 8256984, 6172929, 16707590, 8668160, 13991977,
            15445068, 6172929, 16707590, 12744194, 16777215, 5439057, 6172929, 16707590, 12744194, 16777215, 15445068,
            6172929, 16707590, 12744194, 11908533, 8026746, 89606, 65280, 233216, 16777215, 16777215, 6172929, 16707590,
            12744194, 16777215, 15445068, 6172929, 16707590, 12744194, 16777215, 5439057};
    public final byte labelNone;
    public final byte labelSelect;
    public final byte labelExit;
    public final byte labelBack;
    public final byte labelEndTurn;
    public final byte baseRank;
    public final byte labelView;
    public final byte labelConfirm;
    public final byte labelChoose;
    public final String[] buttonLabels;
    public final short maxValue;
    public final short fullValue;
    public final short unitCount;
    final int[] colorTable;
    final short[] sizeTable;
    static final short[] iconFrames = {25, 37, 85, 85, 85, 13, 49, 61, 73};
    static final short[] expTable = {0, 16, 25, 32, 40, 8, 48, 56, 64};
    final byte[] attackThresholds;
    final byte[] defendThresholds;
    final byte[] layout;
    static final byte[] levelThresholds = {60, 65, 70, 75, 80, 85, 90, 95, 98, 100};
    static final byte[] counterChances = {50, 80, 40, 80, 50, 80, 50, 80, 50, 80, 20, 50, 50, 80, 50, 80, 50, 80};
    static final byte[] damageTable = {0, 5, 10, 15, 20, 25, 30, 40, 50, 60, 70, 80, 90};
    static final byte[] armorModifiers = {0, -15, -50, -50, -50, -20, 15, 15, 15};
    static final byte[] deltaB = {0, -20, 10, 10, 10, -10, 20, 20, 20};
    final String[] messages;

    /**
     * Returns to the map phase with images dropped, and cooldown 4 blocks input for the next four
     * frames.
     */
    public void resetGame() {
        mode = 0;
        phase = 2;
        cursorIndex = -1;
        setSoftKeys((byte) 7, (byte) 1);
        cursor = 0;
        images = null;
        GameScreen.collectGarbage();
        index = 0;
        GameScreen.cooldown = 4;
        GameScreen.clearKeys();
    }

    public void drawSplash(Graphics graphics) {
        // The splash shows while highlightTimer is positive. The image is loaded on the first such
        // frame and drawn from the next one on. A failed load is ignored and tried again each
        // frame, and the image is dropped once the timer reaches 0.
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
            highlightTimer--;
        } else {
            splashImage = null;
        }
    }

    public BattleScreen(GameScreen canvas) {
        labelNone = -1;
        labelSelect = 7;
        labelExit = 1;
        labelBack = 2;
        labelEndTurn = 3;
        baseRank = 4;
        labelView = 5;
        labelConfirm = 6;
        // labelSelect and labelChoose both hold 7, so they cannot be told apart by value.
        labelChoose = 7;
        buttonLabels = new String[]{"\u786e\u5b9a", "\u9000\u51fa", "\u8fd4\u56de", "\u56de\u5408\u7ed3\u675f", "\u83dc\u5355",
                "\u67e5\u770b", "\u786e\u8ba4", "\u9009\u62e9", " \u786e\u5b9a", " \u9996\u9875", " \u786e\u5b9a",
                " \u9996\u9875"};
        maxValue = 100;
        fullValue = 128;
        unitCount = 42;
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
        // Starting index at -1 lets the first ending frame run its setup.
        index = -1;
        sound = new SoundManager();
        screen = canvas;
        background = new BattleBackground(120, 120);
        SoundManager.init();
    }

    /**
     * Drawing order of precedence: the menu, then the title until the game starts, then the game.
     */
    public void paint(Graphics graphics) {
        if (menuOpen) {
            paintMenu(graphics);
            return;
        }
        if (!gameStarted) {
            paintTitle(graphics);
            return;
        }
        paintGame(graphics);
    }

    public void paintGame(Graphics graphics) {
        graphics.setFont(GameScreen.font);
        // cooldown drops by one each frame and rests at -1, and most input checks wait for it to
        // be negative. Setting it to 2 keeps those checks off for the next two frames.
        if (--GameScreen.cooldown < 0) {
            GameScreen.cooldown = -1;
        }
        if (clearBackground) {
            GameScreen.clearScreen(graphics);
        }
        // A prompt takes the whole frame, ahead of notices, stats and every phase, until it is
        // cleared.
        if (prompt != null) {
            drawPrompt(graphics);
            return;
        }
        if (message != null) {
            // The notice is drawn only on its first frame; later frames only count up.
            if (actionTimer == 0) {
                prepareNotice();
                setSoftKeys((byte) -1, (byte) -1);
                drawSoftKeys(graphics);
                paintNotice(graphics);
            }
            actionTimer++;
            // the notice closes by itself after 30 frames, or on fire after 16
            if (actionTimer >= 30) {
                message = null;
                // In the battle phase the saved state is not restored. Only the soft keys stay
                // hidden, so the battle carries on from its own state.
                if (phase != 5) {
                    restoreState();
                } else {
                    setSoftKeys((byte) -1, (byte) -1);
                }
                clearBackground = true;
                actionTimer = 0;
                // Cooldown plus cleared keys stop the press that closed the notice from also
                // acting on the screen beneath it.
                GameScreen.cooldown = 2;
                GameScreen.clearKeys();
                return;
            }
            if (actionTimer >= 16 && GameScreen.isFirePressed()) {
                message = null;
                clearBackground = true;
                if (phase != 5) {
                    restoreState();
                } else {
                    setSoftKeys((byte) -1, (byte) -1);
                }
                clearBackground = true;
                actionTimer = 0;
                GameScreen.cooldown = 2;
                GameScreen.clearKeys();
                return;
            }
            return;
        }
        if (showingStats) {
            drawTextPanel(graphics, "", 24, 14, 80, 100, 1, true);
            graphics.setColor(0);
            graphics.drawString("\u529b\u91cf", 44, 44, 17);
            graphics.drawString("\u667a\u529b", 44, 69, 17);
            graphics.drawString("\u5fe0\u8bda", 44, 94, 17);
            graphics.drawString(Integer.toString(soldiers[selectedGeneral].power), 78, 44, 17);
            graphics.drawString(Integer.toString(soldiers[selectedGeneral].wisdom), 78, 69, 17);
            graphics.drawString(Integer.toString(soldiers[selectedGeneral].loyalty), 78, 94, 17);
            graphics.drawString(soldiers[selectedGeneral].name, 64, 19, 17);
            if (GameScreen.cooldown < 2 && GameScreen.isLeftSoftPressed()) {
                setSoftKeys((byte) 5, (byte) 2);
                showingStats = false;
                clearBackground = true;
                selectedGeneral = -1;
            }
            return;
        }
        switch (phase) {
            case 2:
                paintMap(graphics);
                break;
            case 4:
                paintOrders(graphics);
                break;
            case 5:
                // Battle state is advanced before drawing, so each frame shows the state after
                // this frame's update.
                updateBattle();
                paintBattle(graphics);
                break;
            case 6:
                paintDeploy(graphics);
                break;
            case 7:
                paintEnding(graphics);
                break;
            case 9:
                // The help page is built on first entry and kept for later visits. The victory
                // ending sets it to null.
                if (help == null) {
                    help = new HelpPage("help.dat", 128, 144, 4);
                }
                HelpPage.paint(graphics);
                if (GameScreen.isLeftSoftPressed()) {
                    phase = 2;
                    cursorIndex = -1;
                    restoreState();
                }
                break;
            case 10:
                setSoftKeys((byte) 7, (byte) 2);
                SoundManager.paintSettings(graphics);
                if (GameScreen.isLeftSoftPressed()) {
                    phase = 2;
                    cursorIndex = -1;
                    restoreState();
                }
                break;
            case 11:
                if (soldiers == null) {
                    loadSoldiers(0);
                }
                drawGeneralPage(graphics, selectedGeneral, true);
                if (GameScreen.cooldown < 0) {
                    if (GameScreen.isUpPressed()) {
                        // The general browser wraps over indices 0 to 99. Each move sets a
                        // two-frame cooldown and breaks out, so no other key is read that frame.
                        if (--selectedGeneral < 0) {
                            selectedGeneral = 99;
                        }
                        GameScreen.cooldown = 2;
                        break;
                    }
                    if (GameScreen.isDownPressed()) {
                        if (++selectedGeneral > 99) {
                            selectedGeneral = 0;
                        }
                        GameScreen.cooldown = 2;
                        break;
                    }
                    // Leaving the browser drops pageLines and sets selectedGeneral back to -1
                    // before returning to the map.
                    if (GameScreen.isLeftSoftPressed()) {
                        restoreState();
                        GameScreen.cooldown = 2;
                        phase = 2;
                        cursorIndex = -1;
                        selectedGeneral = -1;
                        pageLines = null;
                        GameScreen.collectGarbage();
                    }
                }
                break;
            default:
                break;
        }
        if (showSoftKeys) {
            drawSoftKeys(graphics);
        }
    }

    protected void paintNotice(Graphics graphics) {
        switch (dialogKind) {
            case 0:
                drawTextPanel(graphics, message, 14, 44, 100, 68, 1, true);
                drawFrame(graphics);
                break;
            case 1:
                {
                    int i;
                    // The loop finds the message's index in messages. That same index picks the
                    // band colour in colorTable and image slot 18 + i, so messages and colorTable
                    // must keep the same order. Both have 15 entries.
                    for (i = 0; i < messages.length && !message.equals(messages[i]); i++) {}
                    graphics.setColor(colorTable[i]);
                    graphics.fillRect(4, 40, 128, 40);
                    graphics.setColor(15379534);
                    graphics.fillRect(4, 43, 128, 34);
                    drawFrame(graphics);
                    loadImage((byte) (19 + i - 1));
                    graphics.drawImage(images[19 + i - 1], 64, 60, 3);
                    // The slot is nulled and the heap collected right after drawing, so every
                    // notice loads its image again.
                    images[19 + i - 1] = null;
                    GameScreen.collectGarbage();
                    break;
                }
            case 2:
                {
                    // When cursorIndex equals playerLord the game switches to the ending (phase 7,
                    // mode 0), and this notice is still drawn this frame. A fresh 50-slot image
                    // array is made before image 8 is loaded as the background sheet.
                    if (cursorIndex == playerLord) {
                        phase = 7;
                        mode = 0;
                        setSoftKeys((byte) -1, (byte) -1);
                        index = -1;
                        images = null;
                        images = new Image[50];
                        loadImage((byte) 8);
                        background.sheet = images[8];
                        GameScreen.collectGarbage();
                    } else if (cursorIndex != -1 && message.equals(messages[cursorIndex])) {
                        cursorIndex = -1;
                    }
                    int i;
                    for (i = 0; i < messages.length && !message.equals(messages[i]); i++) {}
                    setPosition(towns[currentTown].posX, towns[currentTown].posY);
                    scrollView(graphics);
                    drawPieces(graphics);
                    // animFrame cycles through 0 to 8 for the marker animation.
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
                    graphics.drawImage(images[19 + i - 1], 64, 36, 17);
                    loadImage((byte) 32);
                    graphics.drawImage(images[32], 64, 84, 33);
                    // Both images are released after one frame to keep memory low. They are
                    // reloaded whenever the notice is drawn again.
                    images[19 + i - 1] = null;
                    images[32] = null;
                    GameScreen.collectGarbage();
                    break;
                }
            default:
                break;
        }
    }

    protected void paintEnding(Graphics graphics) {
        setSoftKeys((byte) -1, (byte) -1);
        switch (mode) {
            case 0:
                // A negative index marks the first frame of an ending mode: music is queued once
                // and counting starts from 0.
                if (index < 0) {
                    SoundManager.pendingIndex = 2;
                    index = 0;
                    GameScreen.clearKeys();
                }
                drawImage(graphics, (byte) 33, 0, 20, 0, 0, 128, 42);
                drawImage(graphics, (byte) 33, 44, 82, 0, 43, 40, 33);
                break;
            case 1:
                if (index < 0) {
                    SoundManager.pendingIndex = 8;
                    index = 0;
                    setPosition(towns[currentTown].posX, towns[currentTown].posY);
                    GameScreen.clearKeys();
                }
                scrollView(graphics);
                drawPieces(graphics);
                if (++animFrame > 8) {
                    animFrame = 0;
                }
                drawMarkers(graphics, animFrame);
                // playerLord counts from 1; portraitFrames has 13 entries, for lords 1 to 13.
                drawPortrait(graphics, portraitFrames[playerLord - 1], 46, 35);
                drawMessageBox(graphics, "\u606d\u559c\uff0c\u7edf\u4e00\u4e86\uff01", 10, 80, 108, 20, 0);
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
        if (GameScreen.cooldown < 0) {
            updateEnding();
        }
    }

    private void updateEnding() {
        switch (mode) {
            case 0:
            case 2:
                // && binds tighter than ||, so fire skips the ending from frame 24 on, and at
                // frame 48 it ends by itself. index advances only on frames where cooldown is
                // negative.
                if (++index >= 24 && GameScreen.isFirePressed() || index >= 48) {
                    mode = 0;
                    setSoftKeys((byte) 7, (byte) 1);
                    cursor = 0;
                    images = null;
                    index = 0;
                    GameScreen.cooldown = 4;
                    GameScreen.clearKeys();
                    SoundManager.stop();
                    SoundManager.pendingIndex = -1;
                    phase = 2;
                    cursorIndex = -1;
                }
                break;
            case 1:
                // The victory screen needs at least 18 frames before fire counts and closes itself
                // at 36. It then leaves through GameScreen.state 0 rather than returning to the
                // map.
                if (++index < 36 && (!GameScreen.isFirePressed() || index < 18)) {
                    break;
                }
                help = null;
                images = null;
                SoundManager.stop();
                GameScreen.state = 0;
                GameScreen.subState = 0;
                GameScreen.stateChanged = true;
                break;
            default:
                break;
        }
    }

    protected void paintBattle(Graphics graphics) {
        // With phase 4 and mode 5 the map is drawn plainly, skipping the mode handling below.
        if (phase == 4 && mode == 5) {
            scrollView(graphics);
            drawPieces(graphics);
            drawMarkers(graphics, 0);
            drawFrame(graphics);
            return;
        }
        switch (mode) {
            case 0:
                scrollView(graphics);
                drawPieces(graphics);
                drawMarkers(graphics, 0);
                drawFrame(graphics);
                break;
            case 1:
                scrollView(graphics);
                drawPieces(graphics);
                drawTroops(graphics, false);
                drawFrame(graphics);
                break;
            case 2:
                scrollView(graphics);
                drawPieces(graphics);
                drawTroops(graphics, false);
                drawFrame(graphics);
                break;
            case 3:
                scrollView(graphics);
                drawPieces(graphics);
                drawMarkers(graphics, 0);
                drawFrame(graphics);
                break;
            case 10:
                drawDuelStage(graphics);
                break;
            case 11:
                {
                    int i = 0;
                    if (towns[cursor].master != 0) {
                        int battleValue = this.battleValue;
                    } else {
                        int i1 = 3;
                    }
                    drawDuelStage(graphics);
                    // frames 0-5: the strike, 6-9: the hit figure, then the result held until frame 26
                    if (animFrame < 6) {
                        if (leftAttacking) {
                            // The strike sprite moves 11 pixels per frame while its source window
                            // steps 19 pixels across image 6. At frame 3 the right-side strike is
                            // drawn at (112, 91) from source x 121.
                            drawImage(graphics, (byte) 6, 35 - animFrame * (animFrame / 2 == 2 ? 6 : 11) + 4, 58 + animFrame * 11,
                                    64 + animFrame * 19, 20, animFrame == 2 ? 11 : 19, 20);
                        } else {
                            drawImage(graphics, (byte) 6, 75 + animFrame * 11 + 4, 58 + animFrame * 11, 64 + animFrame * 19, 0,
                                    animFrame / 2 == 2 ? 11 : 19, 20);
                        }
                        animFrame++;
                        break;
                    }
                    if (animFrame < 10) {
                        if (leftAttacking) {
                            // layout holds offset pairs: frames 6-7 use (2, 2) and frames 8-9 use
                            // (-2, -4). The left figure subtracts the x offset and the right one
                            // adds it, so the two move in mirror image. On frame 8 the left figure
                            // lands at x 30 + 2 + 4 = 36, y 90 - 4 = 86.
                            drawSoldierFigure(graphics, 0, soldiers[duelists[0]].iconIndex,
                                    30 - layout[(animFrame / 2 - 3) * 2] + 4, 90 + layout[(animFrame / 2 - 3) * 2 + 1]);
                        } else {
                            drawSoldierFigure(graphics, 1, soldiers[duelists[1]].iconIndex,
                                    90 + layout[(animFrame / 2 - 3) * 2] + 4, 90 + layout[(animFrame / 2 - 3) * 2 + 1]);
                        }
                        animFrame++;
                        break;
                    }
                    // The result image stays on screen because animFrame stops growing at 26.
                    if (animFrame <= 26) {
                        if (leftAttacking) {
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
                // Gauge frames begin here. Each side's gauge is power plus reserve ticks, one
                // 2-pixel tick added per frame. The left gauge grows rightward from x 9 and the
                // right one leftward from x 119.
                drawDuelResult(graphics);
                break;
            case 16:
                {
                    GameScreen.drawRegion(4, 4, background.clipWidth, background.clipHeight, 0, 0, background.frame, graphics);
                    // i stays 1 only when animFrame has reached both sides' power plus reserve.
                    // The gauges are then full, and the duel goes back to mode 10 for the next
                    // round.
                    int i = 1;
                    int i1 = soldiers[duelists[0]].power + soldiers[duelists[0]].reserve;
                    for (int i2 = 0; i2 < i1; i2++) {
                        if (animFrame > i2) {
                            drawImage(graphics, (byte) 0, 5 + i2 * 2 + 4, 116, 76, 25, 2, 4);
                        }
                        // Once animFrame passes a side's power, move slot k = animFrame - power is
                        // shown, for k below 8, and a zero move leaves the slot empty. Move codes
                        // start at 1 and index a grid 15 cells wide of 8-pixel cells, so code 17
                        // gives column 1, row 1, source (9, 57).
                        if (animFrame >= soldiers[duelists[0]].power && animFrame - soldiers[duelists[0]].power < 8
                                && duelMoves[0][animFrame - soldiers[duelists[0]].power] != 0) {
                            drawImage(graphics, (byte) 0, 16 + (animFrame - soldiers[duelists[0]].power) * 8, 94,
                                    1 + (duelMoves[0][animFrame - soldiers[duelists[0]].power] - 1) % 15 * 8,
                                    49 + (duelMoves[0][animFrame - soldiers[duelists[0]].power] - 1) / 15 * 8, 6, 6);
                        }
                    }
                    if (animFrame < i1) {
                        i = 0;
                    }
                    int i2 = soldiers[duelists[1]].power + soldiers[duelists[1]].reserve;
                    for (int i3 = 0; i3 < i2; i3++) {
                        if (animFrame > i3) {
                            drawImage(graphics, (byte) 0, 115 - i3 * 2 + 4, 116, 76, 25, 2, 4);
                        }
                        if (animFrame >= soldiers[duelists[1]].power && animFrame - soldiers[duelists[1]].power < 8
                                && duelMoves[1][animFrame - soldiers[duelists[1]].power] != 0) {
                            drawImage(graphics, (byte) 0, 96 - (animFrame - soldiers[duelists[1]].power) * 8, 94,
                                    1 + (duelMoves[1][animFrame - soldiers[duelists[1]].power] - 1) % 15 * 8,
                                    49 + (duelMoves[1][animFrame - soldiers[duelists[1]].power] - 1) / 15 * 8, 6, 6);
                        }
                    }
                    if (animFrame < i2) {
                        i = 0;
                    }
                    animFrame++;
                    if (i != 0) {
                        mode = 10;
                        beginRound(1);
                    }
                    break;
                }
            default:
                break;
        }
    }
}
