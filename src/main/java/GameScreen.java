import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Trial-end and options screens drawn over the game, plus the main loop, key handling and record
 * saving. paint() runs update() and renderState() only while trialMode is set; otherwise it hands
 * the frame to game.
 */
public class GameScreen extends GameCanvas implements Runnable{

    public static boolean trialMode = false;
    /**
     * Even values are one-shot setup steps that move straight on to the next odd value. Stage 1
     * handles the trial-end screen and stage 3 the two-option screen, and each stays there.
     */
    public static int stage = 0;
    /**
     * Counted apart from stage. 0 loads the images and falls into 1; 2 only loads and moves to 3,
     * so the options screen first appears one paint later.
     */
    public static int renderStep = 0;
    private byte trialLeftLabel = 8;
    private byte trialRightLabel = 9;
    private byte optionsLeftLabel = 10;
    private byte optionsRightLabel = 11;
    
    public int selectedOption = 0;
    public Image pecottImage = null;
    public final int maxFrameCount = 10;
    public int animFrame = 0;
    public int offsetX = 15;
    public int offsetY = 32;
    public int frameWidth = 12;
    public int frameHeight = 12;
    public Image font1Image;
    public Image font2Image;
    public Image font3Image;
    public Image font4Image;
    public Image bgImage;
    public final int textX = 40;
    public final int textY = 25;
    public final int spacing = 30;
    public final int minIndex = 0;
    public final int maxIndex = 10;
    public boolean active = true;
    
    public void update() {
        switch (stage) {
            case 0:
                // Runs once; the next call handles input for stage 1.
                game.setSoftKeys(trialLeftLabel, trialRightLabel);
                stage++;
                break;

            case 1:
                // Soft keys are edge-triggered (pressedKeys), so one press acts once even while
                // held.
                if (isRightSoftPressed()) {
                    GameScreen.trialMode = false;
                    game.resetGame();
                } else if (isFirePressed() || isLeftSoftPressed()) {
                    // The images are dropped before the request so the page can take over with the
                    // least memory held.
                    pecottImage = null;
                    bgImage = null;
                    font1Image = null;
                    font2Image = null;
                    font3Image = null;
                    font4Image = null;
                    try {
                        // The app exits whether or not the request is accepted, and the 6 s sleep
                        // keeps this thread from carrying on while the exit happens.
                        if (midlet.platformRequest("http://games.example/Game/Game.jsp?companyID=publisher&gameID=SangokuDx&mobileType=N6101&redirectType=1")) {
                            midlet.exitApp();
                            sleep(6000);
                        } else {
                            midlet.exitApp();
                            sleep(6000);
                        }
                    } catch (Exception er) {
                        // A request the phone cannot handle leaves this screen up, so its images
                        // come back.
                        loadImages();
                    }
                }
                break;

            case 2:
                game.setSoftKeys(optionsLeftLabel, optionsRightLabel);
                stage++;
                break;

            case 3:
                // There are only two options, so Up and Down both swap between 0 and 1. They read
                // the held-key state, so a held key swaps again on every frame.
                if (isUpPressed()) {
                    if (selectedOption == 0) {
                        selectedOption = 1;
                    } else {
                        selectedOption = 0;
                    }
                } else if (isDownPressed()) {
                    if (selectedOption == 0) {
                        selectedOption = 1;
                    } else {
                        selectedOption = 0;
                    }
                } else if (isRightSoftPressed()) {
                    GameScreen.trialMode = false;
                    game.resetGame();
                } else if (isFirePressed() || isLeftSoftPressed()) {
                    // Options 0 and 1 send requests that differ only in their redirect type.
                    if (selectedOption == 0) {
                        try {
                            if (midlet.platformRequest("http://games.example/Game/Game.jsp?companyID=publisher&gameID=SangokuDx&mobileType=N6101&redirectType=0")) {
                                midlet.exitApp();
                                sleep(6000);
                            } else {
                                midlet.exitApp();
                                sleep(6000);
                            }
                        } catch (Exception er) {
                        }
                    } else {
                        try {
                            if (midlet.platformRequest("http://games.example/Game/Game.jsp?companyID=publisher&gameID=SangokuDx&mobileType=N6101&redirectType=1")) {
                                midlet.exitApp();
                                sleep(6000);
                            } else {
                                midlet.exitApp();
                                sleep(6000);
                            }
                        } catch (Exception er) {
                        }
                    }
                }
                break;
        }
    }
    
    
    public void renderState(Graphics g) {
        switch (renderStep) {
            // No break: the first frame loads the images and draws them.
            case 0:
                loadImages();
                renderStep++;
            case 1:
                drawTrialText(g);
               
                g.drawImage(font3Image, 35, 90, Graphics.TOP | Graphics.LEFT);
                drawAnimated(g, 5, 59);
                break;
            case 2:
                loadImages();
                renderStep++;
                break;
            case 3:
                clearBackground(g);
              
                if (selectedOption == 0) {
                    g.drawImage(font1Image, 25, 30, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(font4Image, 25, 70, Graphics.TOP | Graphics.LEFT);
                    // Option 1 draws the same sprite 40 pixels lower, next to the second line.
                    drawAnimated(g, 0, 0);
                } else {
                    g.drawImage(font2Image, 25, 30, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(font3Image, 25, 70, Graphics.TOP | Graphics.LEFT);
                    drawAnimated(g, 0, 40);
                }
                break;

        }

    }
    
    /**
     * pecottImage holds two frameWidth-wide frames side by side, drawn through a 12x12 clip. Calls
     * with animFrame 0-4 show the left frame; 5-10 shift the image left by frameWidth to show the
     * right one. At 10 the counter wraps to 0, so one cycle is 11 paints. Example: x=0, y=40 gives
     * a clip at (15, 72).
     */
    public void drawAnimated(Graphics g, int x, int y) {
        if (animFrame < 5) {
            animFrame++;
            g.setClip(offsetX + x, offsetY + y, frameWidth, frameHeight);
            g.drawImage(pecottImage, offsetX + x, offsetY + y, Graphics.TOP | Graphics.LEFT);
        } else if (animFrame < 10) {
            animFrame++;
            g.setClip(offsetX + x, offsetY + y, frameWidth, frameHeight);
            g.drawImage(pecottImage, offsetX + x - frameWidth, offsetY + y, Graphics.TOP | Graphics.LEFT);
        } else {
            animFrame = 0;
            g.setClip(offsetX + x, offsetY + y, frameWidth, frameHeight);
            g.drawImage(pecottImage, offsetX + x - frameWidth, offsetY + y, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    public void drawTrialText(Graphics g) {
        clearBackground(g);

        g.setColor(75, 60, 60);

        g.drawString("评测版结束，完整", 64, 35, Graphics.HCENTER | Graphics.TOP);
        g.drawString("版将拥有更多丰富", 64, 51, Graphics.HCENTER | Graphics.TOP);
        g.drawString("内容。", 64, 67, Graphics.HCENTER | Graphics.TOP);

    }
    
    /**
     * Covers a 176x240 screen but fills only 240 - 32 = 208 rows, leaving the bottom 32 rows as
     * they were.
     */
    public void clearBackground(Graphics g) {
        g.setClip(0, 0, 176, 240);
        g.setColor(60, 55, 50);
        g.fillRect(0, 0, 176, 240 - 32);

        g.setColor(255, 0, 0);
        g.drawImage(bgImage, 0, 10, Graphics.TOP | Graphics.LEFT);

    }
    
    public void loadImages() {
        // pecottImage marks the whole set as loaded. Clearing it, as stage 1 does, makes the next
        // call load all six again.
        if (pecottImage == null) {
            try {
                pecottImage = Image.createImage("/Probation/pecott.png");
                bgImage = Image.createImage("/Probation/bgPImg.png");
                font1Image = Image.createImage("/Probation/font1.png");
                font2Image = Image.createImage("/Probation/font2.png");
                font3Image = Image.createImage("/Probation/font3.png");
                font4Image = Image.createImage("/Probation/font4.png");
            } catch (Exception e) {
            }
        }
    }

    
    /**
     * A byte counter that paint() resets at 50, so it never reaches the byte limit of 127.
     */
    public static byte gcCounter = 0;
    
    public static int keyState = 0;
    private static long lastKeyState = 0;
    /**
     * Bits that turned on since the previous paint. Set in updateKeyStates().
     */
    public static long pressedKeys = 0;
    public static long releasedKeys = 0;
    
    /** The game logic and rendering object. */
    public BattleScreen game;
    
      
    /** Target FPS (frames per second), default value is 12. */
    static byte targetFps = 12;

    static final Font largeFont		= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    static final Font mediumFont	= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    static final Font smallFont		= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Seeded from the clock, so each run gives a different sequence.
     */
    static Random random = new Random(System.currentTimeMillis());

    /** PNG file signature. */
    public static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};
    /** PNG IEND chunk, including its length and CRC. */
    public static final byte[] PNG_IEND_CHUNK = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    static final short[] valueTable = {789, 1899, 3397};

    /** Key codes reported by the handset. */
    private static final int KEY_UP = -1;
    private static final int KEY_DOWN = -2;
    private static final int KEY_LEFT = -3;
    private static final int KEY_RIGHT = -4;
    private static final int KEY_FIRE = -5;
    private static final int LEFT_SOFT = -6;
    private static final int RIGHT_SOFT = -7;
    /**
     * The space bar maps to FIRE_MASK, the same as the fire key.
     */
    private static final int KEY_SPACE = 32;

    /** Bit masks of the key state. */
    private static final long UP_MASK = 1L;
    private static final long DOWN_MASK = 2L;
    private static final long LEFT_MASK = 4L;
    private static final long RIGHT_MASK = 8L;
    private static final long LEFT_SOFT_MASK = 16L;
    private static final long RIGHT_SOFT_MASK = 32L;
    private static final long KEY_NUM1_MASK = 256L;
    private static final long KEY_NUM2_MASK = 512L;
    private static final long KEY_NUM3_MASK = 1024L;
    private static final long KEY_NUM4_MASK = 2048L;
    private static final long KEY_NUM5_MASK = 4096L;
    private static final long KEY_NUM6_MASK = 8192L;
    private static final long KEY_NUM7_MASK = 16384L;
    private static final long KEY_NUM8_MASK = 32768L;
    private static final long KEY_NUM9_MASK = 65536L;
    private static final long KEY_NUM0_MASK = 131072L;
    private static final long KEY_STAR_MASK = 262144L;
    private static final long KEY_POUND_MASK = 524288L;
    /**
     * Each mask is a single distinct bit. The keypad keys use bits 8-19 and fire uses bit 20.
     */
    private static final long FIRE_MASK = 1048576L;

    /** Creates a new instance of GameScreen. */
    public GameScreen(SangokuDx m) {
        // false keeps key events coming to keyPressed(), keyRepeated() and keyReleased(), which
        // fill keyState.
        super(false);

        setFullScreenMode(true);

        running = true;

        midlet = m;

        drawCooldown = -1;
        drawCooldownMax = 3;

        // The fields are set before the thread starts, so run() never sees them unset.
        resetState();

        // Start game thread
        new Thread(this).start();
    }

    /** Resets the game variables to their default values. */
    private void resetState() {
        game = null;

        gameLoaded = false;
        
        // paint() counts this down, so run() repaints 10 times at 100 ms: about one second of
        // splash.
        splashFrames = 10;

        rendering = false;
        
        paused = false;
        
        shown = true;
    }
    
    /** Main loop of the game. */
    public void run() {
    	
    	// Ends only when drawSplash() has counted splashFrames down to 0. Clearing rendering lets
    	// the pending paint() go on past its wait.
    	while (splashFrames != 0) {
            rendering = false;
            repaintAndService();
            rendering = true;
            sleep(100);
        }
        
        gameLoaded = true;
        
        paused = false;
              
        // The game object exists only after the splash. Until then paint() draws only the splash,
        // and trial mode would fail here because it calls game.drawSoftKeys().
        game = new BattleScreen(this);
    	 
        while (running) {

            while (gameLoaded) {
                
                // While hidden, this spins without sleeping until showNotify() sets shown again.
                if( ! shown )
                    continue;

                lastTime = System.currentTimeMillis();
              
                // The loop ends only when the game is both inactive and paused. Both loop flags
                // are cleared together, so the outer loop ends as well.
                if (!game.firstFrame) {
                    if (game.waiting) {
                        running=false;
                        gameLoaded=false;
                    } 
                }
                
                if(!trialMode) SoundManager.playSound(true);
                rendering = false;

                repaintAndService();
                rendering = true;
                
                // Aims for 1000 / 12 = 83 ms per frame. Example: 30 ms of work sleeps 53 ms. Work
                // over 83 ms gives a negative value, and sleep() returns at once.
                sleep((1000 / targetFps) - (System.currentTimeMillis() - lastTime));
            }
        }
        
        midlet.exitApp();
    }

    
    public void paint(Graphics g) {
                
        // drawCooldown drops by one per paint and never goes below -1.
        --drawCooldown;
        if (drawCooldown  < 0) {
            drawCooldown = -1;
        }
        
        // Key edges are taken once per paint, before any drawing reads them. paint() then waits
        // while the game thread still holds rendering set.
        updateKeyStates();

        // Only paint while the game thread is requesting a repaint.
        while( rendering );
        if( paused ) return;

        if( game != null && ! trialMode ) {
            game.paint(g);
        } else if(trialMode) {
            update();
            renderState(g);
            game.drawSoftKeys(g);
            // Clearing keys after each trial frame makes every press act once. A key still held
            // counts again only when it repeats or is pressed again.
            clearKeys();
        }
        if (splashFrames != 0) {
            drawSplash(g);
        }
        // Collect garbage every 50 frames
        if (++gcCounter >= 50) {
                // Also resets gcCounter, so this runs once every 50 paints.
                collectGarbage();
        }
    }
    
    
    /**
     * Draws the splash screen on the first splash frame and counts the splash frames down.
     * @param g the graphics object of the current renderer.
     */
    private void drawSplash(Graphics g) {

        // The image is drawn only on the first splash frame. The later frames leave it on screen
        // and only count down.
        if (splashFrames == 10) {
            Image image = null;
            try {
                image = Image.createImage("/splash_1_2.png");
            } catch (Exception e) {
            }
            g.setColor(0xFFFFFF);
            // This splash uses a 128x160 area and centres the image at (64, 80).
            g.fillRect(0, 0, 128, 160);
            g.drawImage(image, 128 / 2, 160 / 2, Graphics.VCENTER | Graphics.HCENTER);
            image = null;
            collectGarbage();
        }
        --splashFrames;
    }
    
    private int splashFrames;
    
    /**
     * Causes the current thread to sleep for the specified amount of time.
     * @param millis The number of milliseconds that this thread should sleep.
     *               A negative value makes the thread return immediately.
     */
    public static void sleep(long millis) {
        // Negative values come from frames that overran their time budget. Returning early keeps
        // Thread.sleep() from throwing.
        if (millis < 0) {
            return;
        }
        try {
            Thread.sleep(millis);
        } catch (final InterruptedException irex) {
        }
    }
    
    /** Clips the current graphics object and then draws an image within that area.
     * @param x the x coordinate to clip the current graphics area at.
     * @param y the y coordinate to clip the current graphics area at.
     * @param w the new width of the current graphics clip area.
     * @param h the new height of the current graphics clip area.
     * @param imgx the x coordinate of where the top left corner of the image should be drawn in the clip area.
     * @param imgy the y coordinate of where the top left corner of the image should be drawn in the clip area.
     * @param img the image to draw in the clip area.
     * @param g the current graphics object.
     */
    public static void drawImageClipped(int x, int y, int w, int h, int imgx, int imgy, Image img, Graphics g) {
        g.setClip(x, y, w, h);
        // Image pixel (imgx, imgy) lands at (x, y). Example: x=10, imgx=24 draws the image at -14.
        // Anchor 0 counts as TOP | LEFT.
        g.drawImage(img, x - imgx, y - imgy, 0);
        // Afterwards the clip is the full 128x160 area again.
        g.setClip(0, 0, 128, 160);
    }
    
    /** Clears the game screen. You need to paint() another graphic object after this call to be certain that the screen is clear.
     * @param g the current graphics object.
     */
    public static void clearScreen(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
    }
    
    /** Saves a record in the game setting database.
     * @param name the name of the record.
     * @param data the data to save.
     */
    public static void saveRecord(String name, byte[] data) throws Exception {
        // Creates the store if it is missing. Each store keeps a single record.
        RecordStore recordStore = RecordStore.openRecordStore(name, true);

        try {
            if (recordStore.getNumRecords() == 0) {
                // Add the record to the database
                recordStore.addRecord(data, 0, data.length);
            } else {
                // The first record added to a store gets ID 1, so later saves overwrite it.
                recordStore.setRecord(1, data, 0, data.length);
            }
        } finally {
            recordStore.closeRecordStore();
        }
        recordStore = null;
    }
    
    /** Called when this canvas is shown.
     * @see #hideNotify()
     */
    protected void showNotify() {
        // shown gates the run loop, which stops doing frames while the canvas is hidden.
        shown = true;
        if( gameLoaded && game!=null )
            game.hide();
        
        super.showNotify();
    }

    /** Called when this canvas is hidden.
     * @see #showNotify()
     */
    protected void hideNotify() {
        shown = false;
        if( gameLoaded && game!=null )
            game.pause();

         super.hideNotify();
    }
    
    
    /**
     * Direction and fire checks read keyState, so they stay true for as long as the key is held.
     * Keys 2, 8, 4, 6 and 5 act the same as up, down, left, right and fire.
     */
    public static boolean isUpPressed()
    {
        return 0 != (keyState & (UP_MASK | KEY_NUM2_MASK) );
    }
    public static boolean isDownPressed()
    {
        return 0 != (keyState & (DOWN_MASK | KEY_NUM8_MASK) );
    }
    public static boolean isLeftPressed()
    {
        return 0 != (keyState & (LEFT_MASK | KEY_NUM4_MASK) );
    }
    public static boolean isRightPressed()
    {
        return 0 != (keyState & (RIGHT_MASK | KEY_NUM6_MASK) );
    }
    
    /**
     * Soft keys read pressedKeys, which is true only on the first paint after the press.
     */
    public static boolean isLeftSoftPressed()
    {
        return 0 != (pressedKeys & LEFT_SOFT_MASK);
    }
    public static boolean isRightSoftPressed()
    {
        return 0 != (pressedKeys & RIGHT_SOFT_MASK);
    }
    
    public static boolean isFirePressed()
    {
        return 0 != ( keyState & (FIRE_MASK | KEY_NUM5_MASK) );
    }
    
	/** Repaints the screen and then service the repaint. */
	public void repaintAndService() {
                repaint();
		serviceRepaints();
	}
    
    public static void updateKeyStates() {
        // Example: last = 01, now = 11 gives pressed = 10 and released = 00.
        pressedKeys = (~lastKeyState) & keyState;
        releasedKeys = lastKeyState & (~keyState);
        lastKeyState = keyState;
    }

    protected void keyPressed(int keyCode) {
        keyState |= keyToMask(keyCode);
    }

    /**
     * A repeat sets the bit again. After clearKeys() this counts as a new press.
     */
    protected void keyRepeated(int keyCode) {
        keyState |= keyToMask(keyCode);
    }

    protected void keyReleased(int keyCode) {
        keyState &= (~keyToMask(keyCode));
    }
    
    public static void clearKeys() {
        keyState = 0;
        lastKeyState = 0;
        pressedKeys = 0;
        releasedKeys = 0;
    }

    /**
     * Unknown codes give 0, so pressing or releasing them leaves keyState unchanged.
     */
    private long keyToMask(int keyCode) {
        switch (keyCode) {
            // Keypad keys
            case KEY_POUND: {
                return KEY_POUND_MASK;
            }
            case KEY_STAR: {
                return KEY_STAR_MASK;
            }
            // Action keys and game keys
            case LEFT_SOFT: {
                return LEFT_SOFT_MASK;
            }
            case RIGHT_SOFT: {
                return RIGHT_SOFT_MASK;
            }
            case KEY_FIRE: {
                return FIRE_MASK;
            }
            case KEY_SPACE: {
                return FIRE_MASK;
            }
            case KEY_UP: {
                return UP_MASK;
            }
            case KEY_DOWN: {
                return DOWN_MASK;
            }
            case KEY_LEFT: {
                return LEFT_MASK;
            }
            case KEY_RIGHT: {
                return RIGHT_MASK;
            }
            case KEY_NUM0: {
                return KEY_NUM0_MASK;
            }
            case KEY_NUM1: {
                return KEY_NUM1_MASK;
            }
            case KEY_NUM2: {
                return KEY_NUM2_MASK;
            }
            case KEY_NUM3: {
                return KEY_NUM3_MASK;
            }

            case KEY_NUM4: {
                return KEY_NUM4_MASK;
            }

            case KEY_NUM5: {
                return KEY_NUM5_MASK;
            }
            case KEY_NUM6: {
                return KEY_NUM6_MASK;
            }
            case KEY_NUM7: {
                return KEY_NUM7_MASK;
            }
            case KEY_NUM8: {
                return KEY_NUM8_MASK;
            }
            case KEY_NUM9: {
                return KEY_NUM9_MASK;
            }

            default: {
                return 0;
            }

        }
    }
    
    /** Runs the Garbage Collector, and resets the garbage collection counter. */
    public static void collectGarbage() {
        gcCounter = 0;
        System.gc();
    }

    /** The MIDlet that owns this canvas. */
    private SangokuDx midlet = null;

    /** Flag to keep the game thread running. */
    public static boolean running;

    /** Set while the game loop is active. */
    public static boolean gameLoaded;
    
    /** Cleared while the game thread requests a repaint; paint() waits while it is set. */
    public static volatile boolean rendering;

    /** Pause state flag. */
    public boolean paused;

    /** Whether this canvas is currently shown. */
    private volatile boolean shown;

    /** Input cooldown, counted down on every paint. */
    public static int drawCooldown;
    
    public static int drawCooldownMax;

    /** Start time of the current frame, used to keep the target frame rate. */
    private long lastTime;
    
}
