import static org.junit.Assert.*;
import java.lang.reflect.*;
import org.junit.After;

/** Base of the tests that run SangokuDx on a Phone; one fresh phone (and RMS) per test. */
public abstract class GameTest {
    protected static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT,
            FIRE = Phone.FIRE, SL = Phone.SOFT_LEFT, SR = Phone.SOFT_RIGHT;
    protected Phone phone;
    protected BattleScreen g;

    @After public void stopPhone() { if (phone != null) phone.stop(); }

    /** Starts the MIDlet (keeping the record stores of `rms` if given) and waits for the title menu. */
    protected void boot(Phone rms) {
        if (phone != null) phone.stop();
        phone = Phone.start(rms);
        phone.until(() -> phone.game() != null && phone.game().gameStarted && phone.game().prompt == null, "title menu");
        g = phone.game();
        phone.waitFrames(2);
    }

    /** 开始 → chapter 0 → the ruler at `right` presses right of the first (0: 曹操, 1: 孙权, 2: 刘备) → the map. */
    protected void newGame(int right) {
        boot(null);
        toMap(right);
    }

    /** From the title menu (cursor on 开始) to the map. */
    protected void toMap(int right) {
        phone.key(FIRE);
        phone.until(() -> g.mode == 1 && g.prompt == null, "scenario menu").key(FIRE);
        phone.until(() -> g.mode == 2 && g.prompt == null, "ruler menu");
        for (int i = 0; i < right; i++) phone.key(RIGHT);
        phone.key(FIRE);
        phone.until(() -> g.phase == 4 && g.prompt == null && g.mode == 0, "map");
        phone.waitFrames(2);
    }

    /** 曹操 (town 4) picks 王乙 (slot 0), the march button, then a neighbour along the route `dir`. */
    protected void marchFromTown4(int dir) {
        assertEquals(4, num("currentTown"));
        phone.key(FIRE);
        assertEquals("unit panel", 1, g.mode);
        phone.key(FIRE);
        assertTrue(general(1).selected);                 // picked for the march
        phone.key(RIGHT).key(RIGHT);
        assertEquals("march button", 4, g.cursor);
        phone.key(FIRE);
        assertEquals("town choice", 2, g.mode);
        phone.key(dir);
    }

    /** Presses fire until cond holds (at most n presses). */
    protected void fireUntil(int n, String what, java.util.function.BooleanSupplier cond) {
        for (int i = 0; !cond.getAsBoolean(); i++) {
            assertTrue(what + " after " + n + " presses", i < n);
            phone.key(FIRE, 1);
        }
    }

    protected void waitFor(String what, java.util.function.BooleanSupplier c) { phone.until(c, what); }

    protected Troop town(int i) { return this.<Troop[]>get("towns")[i]; }
    protected General general(int i) { return this.<General[]>get("soldiers")[i]; }
    protected int num(String field) { return ((Number) get(field)).intValue(); }

    @SuppressWarnings("unchecked")
    protected <T> T get(String name) {
        try { Field f = BattleScreen.class.getDeclaredField(name); f.setAccessible(true); return (T) f.get(g); }
        catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }
    protected void set(String name, Object v) {
        try { Field f = BattleScreen.class.getDeclaredField(name); f.setAccessible(true); f.set(g, v); }
        catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }
    protected void call(String name, Object... args) {
        try {
            for (Method m : BattleScreen.class.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) { m.setAccessible(true); m.invoke(g, args); return; }
            throw new AssertionError("no method " + name);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }
}
