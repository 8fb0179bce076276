/*
 * Drives the MIDlet's screen from a background thread: it first repaints a splash for ten frames,
 * then creates the Game and repaints at about fps frames a second until the game is over and not
 * busy. Each paint samples the keys, then either lets Game draw or, while showingDialog is set,
 * steps updateState and paintSequence through a two-stage prompt whose choice sends a platform
 * request and exits. A key press sets one bit in the static keyMask. The Held tests read that mask
 * or its per-frame edge pressedKeys, and clearKeys at the end of every paint resets them. Static
 * helpers cover clipped drawing, clearing the screen, sleeping and saving a single record.
 */
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends GameCanvas implements Runnable
{
	public static boolean showingDialog = false;
	/**
	 * Stage of the prompt in updateState: 0 and 2 open a screen and advance, and 1 and 3 wait for
	 * keys.
	 */
	public static int phase = 0;
	public static int drawPhase = 0;

	private byte menuFrameA = 8;
	private byte menuFrameB = 9;
	private byte menuFrameC = 10;
	private byte menuFrameD = 11;
	public int selection = 0;

	public Image mapImage = null;
	public final int initCount = 10;
	public int animFrame = 0;
	public int originX = 20;
	public int originY = 51;
	public int tileWidth = 18;
	public int tileHeight = 18;
	public Image font1Image = null;
	public Image font2Image = null;
	public Image font3Image = null;
	public Image font4Image = null;
	public Image backgroundImage = null;

	public final int cellWidth = 40;
	public final int cellHeight = 45;
	public final int cellGap = 50;
	public final int columns = 3;
	public final int rows = 3;

	public boolean active = true;

	public Game game;
	public static boolean running;
	public static boolean sleeping; 
	public static boolean canRender;

	public boolean paused;
	public static int splashTimer;
	public static int pageSize;
	/**
	 * Starts at 10 and drops by one per paint, so run shows ten splash frames.
	 */
	private int splashStage;
	private long frameStart;
	private SangokuDx midlet;
	private boolean visible;
	public static byte frameCounter = 0;

	static boolean keysReady = true;
	public static int keyMask = 0;
	private static long prevKeys = 0L;
	public static long pressedKeys = 0L;
	public static long releasedKeys = 0L;
	static byte fps = 12;
	static final Font largeFont = Font.getFont(0, 0, 16);
	static final Font mediumFont = Font.getFont(0, 0, 0);
	static final Font smallFont = Font.getFont(0, 0, 8);
	static Random random = new Random(System.currentTimeMillis());
	public static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };
	public static final byte[] pngTrailer = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
	static final short[] scoreThresholds = { 789, 1899, 3397 };

	public void updateState()
	{
		// Phase 1 (menu frames 9 and 8) closes on fire, and on a direction or soft key it sends a
		// request and exits either way. Phase 3 (frames 11 and 10) also lets confirm and up toggle
		// selection between 0 and 1.
		switch (this.phase)
		{
		case 0:
			this.game.openScreen(this.menuFrameB, this.menuFrameA);
			this.phase += 1;
			break;
		case 1:
			if (isFireHeld())
			{
				this.showingDialog = false;
				this.game.closeScreen();
			}
			else
			{
				// Any other key, or no key, leaves the prompt open for the next frame.
				if (!isDirectionHeld() && !isSoftKeyHeld())
					return;
				try
				{
					if (this.midlet.platformRequest("http://portal.example/Game/Game.jsp?companyID=partner&gameID=SangokuDx&mobileType=E398&redirectType=1"))
					{
						this.midlet.exitGame();
						sleepMillis(6000L);
					}
					else
					{
						this.midlet.exitGame();
						sleepMillis(6000L);
					}
				}
				catch (Exception ex) {
					;
				}
			}break;
		case 2:
			this.game.openScreen(this.menuFrameD, this.menuFrameC);
			this.phase += 1;
			break;
		case 3:
			if (isConfirmHeld())
			{
				if (this.selection == 0)
				{
					this.selection = 1;
				}
				else
				{
					this.selection = 0;
				}
			}
			else if (isUpHeld())
			{
				if (this.selection == 0)
				{
					this.selection = 1;
				}
				else
				{
					this.selection = 0;
				}
			}
			else if (isFireHeld())
			{
				this.showingDialog = false;
				this.game.closeScreen();
			}
			else
			{
				// Selection 0 and 1 each send a different request, and both paths exit after it.
				if (!isDirectionHeld() && !isSoftKeyHeld())
					return;
				if (this.selection == 0)
				{
					try
					{
						if (this.midlet.platformRequest("http://portal.example/Game/Game.jsp?companyID=partner&gameID=SangokuDx&mobileType=E398&redirectType=0"))
						{
							this.midlet.exitGame();
							sleepMillis(6000L);
						}
						else
						{
							this.midlet.exitGame();
							sleepMillis(6000L);
						}
					}
					catch (Exception ex)
					{
					}
				}
				else try
				{
					if (this.midlet.platformRequest("http://portal.example/Game/Game.jsp?companyID=partner&gameID=SangokuDx&mobileType=E398&redirectType=1"))
					{
						this.midlet.exitGame();
						sleepMillis(6000L);
					}
					else
					{
						this.midlet.exitGame();
						sleepMillis(6000L);
					}
				}
				catch (Exception ex)
				{
				}
			}break;
		}
	}

	public void paintSequence(Graphics g) {
		switch (this.drawPhase) {
		// Case 0 has no break, so the frame that loads the images also draws case 1.
		case 0:
			loadImages();
			this.drawPhase += 1;
		case 1:
			drawTrialMessage(g);
			g.drawImage(this.font3Image, 53, 120, 
					16 | 4);
			drawScrollingImage(g, 10, 70);
			break;
		case 2:
			loadImages();
			this.drawPhase += 1;
			break;
		case 3:
			drawBackground(g);
			// Selection 0 and 1 swap the label images and move the marker 40 pixels down.
			if (this.selection == 0) {
				g.drawImage(this.font1Image, 45, 50, 
						16 | 4);
				g.drawImage(this.font4Image, 45, 90, 
						16 | 4);
				drawScrollingImage(g, 0, 0);
			} else {
				g.drawImage(this.font2Image, 45, 50, 
						16 | 4);
				g.drawImage(this.font3Image, 45, 90, 
						16 | 4);
				drawScrollingImage(g, 0, 40);
			}
			break;
		}
	}

	public void drawScrollingImage(Graphics g, int offsetX, int offsetY) {
		// Clips to one 18x18 tile and cycles through 11 paints: frames 0 to 4 show the image's
		// first tile, frames 5 to 10 shift it left by tileWidth to show the second, and frame 10
		// resets the counter.
		if (this.animFrame < 5) {
			this.animFrame += 1;
			g.setClip(this.originX + offsetX, this.originY + offsetY, this.tileWidth, this.tileHeight);
			g.drawImage(this.mapImage, this.originX + offsetX, this.originY + offsetY, 
					16 | 4);
		}
		else if (this.animFrame < 10) {
			this.animFrame += 1;
			g.setClip(this.originX + offsetX, this.originY + offsetY, this.tileWidth, this.tileHeight);
			g.drawImage(this.mapImage, this.originX + offsetX - this.tileWidth, this.originY + offsetY, 
					16 | 4);
		}
		else {
			this.animFrame = 0;
			g.setClip(this.originX + offsetX, this.originY + offsetY, this.tileWidth, this.tileHeight);
			g.drawImage(this.mapImage, this.originX + offsetX - this.tileWidth, this.originY + offsetY, 
					16 | 4);
		}
	}

	public void drawTrialMessage(Graphics g) {
		drawBackground(g);
		g.setColor(75, 60, 60);
		g.drawString("评测版结束完整版", 88, 30, 16 | 1);
		g.drawString("将拥有更多丰富内", 88, 50, 16 | 1);
		g.drawString("容。继续使用请下", 88, 70, 16 | 1);
		g.drawString("载完整版持续体验", 88, 90, 16 | 1);
	}

	public void drawBackground(Graphics g) {
		g.setClip(0, 0, 176, 240);
		g.setColor(120, 95, 7);
		g.fillRect(0, 0, 176, 208);
		g.setColor(255, 0, 0);
		g.drawImage(this.backgroundImage, 3, 3, 
				16 | 4);
	}
	public void loadImages() {
		// Only mapImage is checked, so the set is loaded once; a failure is printed and leaves the
		// images not yet loaded as null.
		if (this.mapImage == null) {
			try {
				this.mapImage = Image.createImage("/Probation/pecott.png");
				this.backgroundImage = Image.createImage("/Probation/bgPImg.png");
				this.font1Image = Image.createImage("/Probation/font1.png");
				this.font2Image = Image.createImage("/Probation/font2.png");
				this.font3Image = Image.createImage("/Probation/font3.png");
				this.font4Image = Image.createImage("/Probation/font4.png");
			} catch (Exception ex) {
				System.out.println("load map error!");
			}
		}
	}

	public MainCanvas(SangokuDx midlet)
	{
		super(false);
		setFullScreenMode(true);
		running = true;
		this.midlet = midlet;
		splashTimer = -1;
		pageSize = 3;
		// splashStage is set to 10 here, before the thread starts, so run enters the splash loop.
		resetState();
		new Thread(this).start();
	}

	private void resetState()
	{
		this.game = null;
		sleeping = false;
		this.splashStage = 10;
		canRender = false;
		this.paused = false;
		this.visible = true;
	}

	public void run()
	{
		// Each pass repaints once, and drawSplash lowers splashStage, so this ends after ten
		// paints of about 100 ms.
		while(this.splashStage != 0)
		{
			canRender = false;
			repaintAndService();
			canRender = true;
			sleepMillis(100L);
		}
		// sleeping marks the game loop as running; showNotify and hideNotify only forward to the
		// game once it is set.
		sleeping = true;
		this.paused = false;
		this.game = new Game(this);

		while (running)
		{
			while (sleeping)
			{
				if(!visible)
					continue;
				this.frameStart = System.currentTimeMillis();

				if ((!this.game.busy) && (this.game.gameOver))
				{
					running = false;
					sleeping = false;
				}
				canRender = false;
				repaintAndService();
				canRender = true;
				// At fps 12 the frame budget is 1000/12 = 83 ms minus the time spent; a negative
				// value makes sleepMillis return without sleeping.
				sleepMillis(1000 / fps - (System.currentTimeMillis() - this.frameStart));
			}
		}
		this.midlet.exitGame();
	}

	public void paint(Graphics g)
	{
		// Counts down once per paint and stops at -1.
		if (--splashTimer < 0)
		{
			splashTimer = -1;
		}
		// Turns the mask into pressedKeys before anything reads it; since clearKeys later zeroes
		// prevKeys, pressedKeys equals the mask pressed since the last paint.
		updateKeyState();

		while(canRender) ;

		if (this.paused)
			return;

		if ((this.game != null) && (!showingDialog))
		{
			this.game.paintGame(g);
		}
		else if (showingDialog)
		{
			updateState();
			paintSequence(g);
			this.game.paintOverlay(g);
		}

		if(splashStage != 0)
			drawSplash(g);

		if (++frameCounter >= 50)
		{
			collectGarbage();
		}

		clearKeys();
	}

	private void drawSplash(Graphics g)
	{
		// Only the first splash frame draws the image on white; the following frames leave it on
		// screen.
		if(splashStage == 10)
		{
			Image img = null;	
			try 
			{
				img = Image.createImage("/splash_1_2.png");
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 176, 204);
			g.drawImage(img, 88, 102, Graphics.VCENTER | Graphics.HCENTER);

			img = null;
			collectGarbage();
		}
		splashStage--;
	}

	public static void sleepMillis(long millis)
	{
		if (millis < 0L)
			return;
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException ex)
		{
			ex.printStackTrace();
		}
	}

	public static void drawClippedImage(int x, int y, int width, int height, int offsetX, int offsetY, Image img, Graphics g)
	{
		// Shows the region of img that starts at (offsetX, offsetY) inside the rectangle at (x,
		// y): with offsetX 36 and width 18, columns 36 to 53 of the image appear. The clip is then
		// reset to the full 176x204 screen.
		g.setClip(x, y, width, height);
		g.drawImage(img, x - offsetX, y - offsetY, 0);
		g.setClip(0, 0, 176, 204);
	}

	public static void clearScreen(Graphics g)
	{
		g.setClip(0, 0, 176, 204);
		g.setColor(0);
		g.fillRect(0, 0, 176, 204);
	}

	public static void saveRecord(String recordName, byte[] data) throws Exception
	{
		RecordStore recordStore = null;
		recordStore = RecordStore.openRecordStore(recordName,true);

		try {
			// The store holds one record: the first save adds it as record 1, and later saves
			// overwrite record 1. The store is closed even when writing fails.
			if(recordStore.getNumRecords() == 0){
				recordStore.addRecord(data, 0, data.length);
			}
			else
				recordStore.setRecord(1, data, 0, data.length);
		} finally {
			recordStore.closeRecordStore();
		}
		recordStore = null;
	}

	protected void showNotify() {
		this.visible = true;

		if ((MainCanvas.sleeping) && (this.game != null))
		{
			this.game.resume();
		}
		super.showNotify();
	}

	protected void hideNotify() {
		this.visible = false;

		if ((MainCanvas.sleeping) && (this.game != null)) {
			this.game.pause();
		}
		super.hideNotify();
	}

	public static boolean isConfirmHeld()
	{
		// True for mask 1 (key code -1) or 512 (key code 50).
		return (keyMask & 0x201) != 0;
	}

	public static boolean isUpHeld()
	{
		// True for mask 2 (key code -6) or 32768 (key code 56).
		return (keyMask & 0x8002) != 0;
	}

	public static boolean isDownHeld()
	{
		// True for mask 4 (key code -2) or 2048 (key code 52).
		return (keyMask & 0x804) != 0;
	}

	public static boolean isPauseHeld()
	{
		// True for mask 8 (key code -5) or 8192 (key code 54).
		return (keyMask & 0x2008) != 0;
	}

	public static boolean isFireHeld()
	{
		// Reads the edge set, not keyMask: key code -22 gives 32, and it reads true only in the
		// paint that saw the press.
		return (pressedKeys & 0x20) != 0L;
	}

	public static boolean isSoftKeyHeld()
	{
		// Key code -21 gives 16, read from the edge set like isFireHeld.
		return (pressedKeys & 0x10) != 0L;
	}

	public static boolean isDirectionHeld()
	{
		// True for mask 0x100000 (key code -20) or 0x1000 (key code 53).
		return (keyMask & 0x101000) != 0;
	}

	public void repaintAndService()
	{
		repaint();
		serviceRepaints();
	}

	public static void updateKeyState()
	{
		pressedKeys = (keyMask & ~prevKeys);
		releasedKeys = (prevKeys & ~keyMask);
		prevKeys = keyMask;
	}

	protected void keyPressed(int keyCode)
	{
		// Only one key is taken per frame: after the first press keysReady stays false until
		// clearKeys runs at the end of paint.
		if ((keyMask == 0) && (keysReady)) 
		{
			keysReady = false;
			keyMask = (int)(keyMask | keyToMask(keyCode));
		}
	}

	protected void keyRepeated(int keyCode)
	{
	}

	protected void keyReleased(int keyCode)
	{
	}

	public static void clearKeys()
	{
		keysReady = true;
		keyMask = 0;
		prevKeys = 0L;
		pressedKeys = 0L;
		releasedKeys = 0L;
	}

	private long keyToMask(int keyCode)
	{
		// Digit keys 49 to 57 map to bits 256 up to 65536, one bit each; any unlisted code gives
		// 0, so the press is consumed with no bit set.
		switch (keyCode)
		{
		case -1:
			return 1L;
		case -5:
			return 8L;
		case -6:
			return 2L;
		case -2:
			return 4L;
		case -22:
			return 32L;
		case -21:
			return 16L;
		case 42:
			return 262144L;
		case 35:
			return 524288L;
		case 48:
			return 131072L;
		case -20:
			return 1048576L;
		case 49:
			return 256L;
		case 50:
			return 512L;
		case 51:
			return 1024L;
		case 52:
			return 2048L;
		case 53:
			return 4096L;
		case 54:
			return 8192L;
		case 55:
			return 16384L;
		case 56:
			return 32768L;
		case 57:
			return 65536L;
		}
		return 0L;
	}

	public static void collectGarbage() {
		// Reset here, paint calls this once every 50 frames.
		frameCounter = 0;
		System.gc();
	}
}

/*
 * MainCanvas.java: Main game canvas for Sangoku MIDlet.
 */
