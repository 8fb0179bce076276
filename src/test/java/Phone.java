import java.io.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.*;
import org.microemu.device.impl.*;
import org.microemu.device.j2se.*;

/** Headless MicroEmulator 2.0.4 phone (128x160) running SangokuDx: one Phone = fresh device + MIDlet (+ RMS). */
public class Phone implements EmulatorContext {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public final List<String> platformRequests = new CopyOnWriteArrayList<String>();
    public volatile boolean destroyed;
    /** Set: platformRequest throws ConnectionNotFoundException, as a phone that cannot handle the URL. */
    public volatile boolean refuseRequests;
    private volatile int frames;
    private final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private final InputMethod input = new J2SEInputMethod();
    private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
    private final FontManager fonts = new J2SEFontManager();
    private Common emu;
    private MIDlet midlet;
    private MIDletAccess access;
    private DisplayAccess display;
    private Displayable hidden;
    private volatile Thread events;
    public GameScreen canvas;

    /** Starts SangokuDx; with rms != null the record stores of that (stopped) phone are kept. */
    public static Phone start(Phone rms) {
        System.setProperty("java.awt.headless", "true");
        GameScreen.trialMode = false; GameScreen.stage = GameScreen.renderStep = 0; GameScreen.clearKeys();
        SoundManager.cancelled = SoundManager.switchRequested = SoundManager.loading = false;
        SoundManager.pendingIndex = SoundManager.currentIndex = -1;
        SoundManager.soundOn = true;
        GameScreen.targetFps = 40;                // frames keep their logic; the suite runs faster
        Phone p = new Phone();
        p.emu = new Common(p) {
            public void notifyDestroyed(MIDletContext c) { p.destroyed = true; super.notifyDestroyed(c); }
        };
        try {   // own device per Phone: initParams would reuse DeviceFactory's old device
            DeviceImpl dev = DeviceImpl.create(p, Phone.class.getClassLoader(), DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class);
            ((DeviceDisplayImpl) dev.getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 128, 160));
            p.emu.setDevice(dev);
        } catch (IOException e) { throw new UncheckedIOException(e); }
        p.emu.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "SangokuDx")),
                null, J2SEDevice.class);
        if (rms != null) p.emu.setRecordStoreManager(rms.emu.getRecordStoreManager());
        p.screen.addDisplayRepaintListener(img -> p.frames++);
        p.emu.initMIDlet(true);
        p.midlet = MIDletBridge.getCurrentMIDlet();
        if (!(p.midlet instanceof SangokuDx)) throw new IllegalStateException("SangokuDx did not start, see log");
        p.access = MIDletBridge.getMIDletAccess(p.midlet);
        p.display = p.access.getDisplayAccess();
        p.until(() -> p.display.getCurrent() instanceof GameScreen, "GameScreen shown");
        p.canvas = (GameScreen) p.display.getCurrent();
        p.display.getDisplay().callSerially(() -> p.events = Thread.currentThread());
        p.settle();
        return p;
    }

    public BattleScreen game() { return canvas.game; }
    public Displayable current() { return display.getCurrent(); }

    /** Holds a key for about one frame (after input cooldown ended), then lets the game run `after` frames. */
    public Phone key(int key, int after) {
        until(() -> GameScreen.drawCooldown < 0 || destroyed, "cooldown");
        display.keyPressed(key); settle(); waitFrames(1);
        display.keyReleased(key); settle();
        return waitFrames(after);
    }
    public Phone key(int key) { return key(key, 2); }

    /** Waits until the game has painted n more frames. */
    public Phone waitFrames(int n) {
        int target = frames + n;
        for (long end = System.currentTimeMillis() + 10000; frames < target && !destroyed; sleep(2))
            if (System.currentTimeMillis() > end) throw new AssertionError("only " + (frames - target + n) + "/" + n + " frames");
        return this;
    }
    /** Waits (up to 20 s) until cond holds. */
    public Phone until(BooleanSupplier cond, String what) {
        for (long end = System.currentTimeMillis() + 20000; !cond.getAsBoolean(); sleep(5))
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
        return this;
    }
    /** The pixels of rows y0 to y1 - 1 of the last painted frame. */
    public int[] rows(int y0, int y1) {
        java.awt.image.BufferedImage img = (java.awt.image.BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage();
        return img.getRGB(0, y0, img.getWidth(), y1 - y0, null, 0, img.getWidth());
    }
    public Phone settle() {
        CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(done::countDown);
        for (long end = System.currentTimeMillis() + 10000; done.getCount() > 0 && !destroyed; sleep(2))
            if (System.currentTimeMillis() > end) throw new AssertionError("event thread stuck");
        return this;
    }

    /** hideNotify()+showNotify() on the canvas, like an incoming call. */
    public Phone hideCanvas() { hidden = current(); display.setCurrent(new Form("call")); settle(); return this; }
    public Phone showCanvas() { display.setCurrent(hidden); return settle(); }
    /** pauseApp()+startApp(), what MicroEmulator does when its window is minimised and restored. */
    public Phone minimise() throws Exception { access.pauseApp(); access.startApp(); return settle(); }

    /** Ends the game through its own exit path (BattleScreen.reset() flags), then the MIDlet. */
    public void stop() {
        until(() -> canvas.game != null, "game object");
        canvas.game.firstFrame = false;
        canvas.game.waiting = true;
        for (Thread t : Thread.getAllStackTraces().keySet())
            for (StackTraceElement e : t.getStackTrace())
                if (e.getClassName().equals("GameScreen") && e.getMethodName().equals("run")) {   // showNotify: a hidden canvas spins without looking at the flags
                    for (int i = 0; i < 500 && t.isAlive(); i++) { canvas.showNotify(); t.interrupt(); join(t, 20); }
                    if (t.isAlive()) throw new AssertionError("game thread still running: " + Arrays.toString(t.getStackTrace()));
                    break;
                }
        try { if (!destroyed) access.destroyApp(true); } catch (Exception e) { throw new RuntimeException(e); }
        GameScreen.rendering = false;   // static: a paint left waiting on it would run this game in the next phone's splash
        join(events, 10000);            // the destroyed MIDlet's event thread ends after that paint
        if (events.isAlive()) throw new AssertionError("event thread still running: " + Arrays.toString(events.getStackTrace()));
        input.dispose();
    }

    private static void join(Thread t, long ms) { try { t.join(ms); } catch (InterruptedException e) { throw new RuntimeException(e); } }
    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException e) { throw new RuntimeException(e); } }

    public DisplayComponent getDisplayComponent() { return screen; }
    public InputMethod getDeviceInputMethod() { return input; }
    public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
    public FontManager getDeviceFontManager() { return fonts; }
    public InputStream getResourceAsStream(String name) { return (midlet != null ? midlet.getClass() : Phone.class).getResourceAsStream(name); }
    public boolean platformRequest(String url) {
        platformRequests.add(url);
        if (refuseRequests) Phone.<RuntimeException>raise(new javax.microedition.io.ConnectionNotFoundException(url));
        return false;
    }
    @SuppressWarnings("unchecked")
    private static <E extends Exception> void raise(Exception e) throws E { throw (E) e; }
}
