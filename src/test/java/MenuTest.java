/*
 * Exercises the screens reached from the title menu with simulated keys. It covers the start-up
 * stages, cursor movement and exit, the sound setting kept across a restart, help paging, the
 * general browser, pausing on hide or minimise, and the offer screen with its two links. State is
 * read from the game object, from static fields of GameScreen and SoundManager, and by reflection
 * on HelpPage.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** The start, the title menu and its screens (settings, help, 图鉴, trial offer), pause. */
public class MenuTest extends GameTest {

    @Test public void startShowsSplashLoadingThenTitleMenu() {
        // Started without boot, so the splash and loading stages can be watched before the title
        // menu exists.
        phone = Phone.start(null);
        phone.waitFrames(3);
        assertNull("splash first: no game object yet", phone.game());
        phone.until(() -> phone.game() != null, "splash over");
        g = phone.game();
        // An index above 10 while gameStarted is still false shows that loading has moved on
        // before the menu appears.
        phone.until(() -> g.index > 10, "loading bar");
        assertFalse(g.gameStarted);
        phone.until(() -> g.gameStarted, "title menu");
        phone.waitFrames(2);
        assertEquals(2, g.phase);
        assertEquals(0, g.mode);
        assertEquals(0, g.cursor);
        assertEquals(7, g.leftSoftKey);     // 选择
        assertEquals(1, g.rightSoftKey);    // 退出
        // Each of the first 50 mapData images is loaded by the time the menu shows.
        for (int i = 0; i < 50; i++) assertNotNull("image " + i, g.mapData[i]);
    }

    @Test public void titleMenuMovesWrapsAndExits() {
        boot(null);
        // Left and right step one entry, wrapping over six, so 5 right is 0. Up and down step
        // three modulo six, so 1 down is 4, 4 down is 1, and 0 up is 3.
        phone.key(RIGHT);
        assertEquals(1, g.cursor);
        phone.key(DOWN);
        assertEquals(4, g.cursor);
        phone.key(DOWN);
        assertEquals(1, g.cursor);
        phone.key(LEFT).key(LEFT);
        assertEquals(5, g.cursor);
        phone.key(RIGHT);
        assertEquals(0, g.cursor);
        phone.key(UP);
        assertEquals(3, g.cursor);
        assertEquals(2, g.phase);
        phone.key(SR);
        phone.until(() -> phone.destroyed, "MIDlet destroyed");
        // Exiting also clears the static running flag.
        assertFalse(GameScreen.running);
    }

    @Test public void soundSettingTogglesAndSurvivesRestart() throws Exception {
        boot(null);
        assertTrue("on by default", SoundManager.soundOn);
        // Two rights and fire open the settings screen, phase 10, where each left soft press flips
        // soundOn.
        phone.key(RIGHT).key(RIGHT).key(FIRE);
        assertEquals(10, g.phase);
        phone.key(SL);
        assertFalse(SoundManager.soundOn);
        phone.key(SL);
        assertTrue(SoundManager.soundOn);
        phone.key(SL);
        assertFalse(SoundManager.soundOn);
        phone.key(SR);
        assertEquals(2, g.phase);
        assertEquals(0, g.mode);
        phone.key(SR);                                   // 退出 saves the setting
        phone.until(() -> phone.destroyed, "exit");
        // boot(phone) restarts with the same record stores, so soundOn being false must come from
        // the saved setting.
        boot(phone);
        assertFalse("off after the restart", SoundManager.soundOn);
    }

    @Test public void helpPagesTurnAndRightSoftGoesBack() throws Exception {
        boot(null);
        phone.key(DOWN).key(FIRE);
        assertEquals(9, g.phase);
        // HelpPage keeps page and pages private, so they are read by reflection from the game's
        // help object.
        java.lang.reflect.Field page = HelpPage.class.getDeclaredField("page"), pages = HelpPage.class.getDeclaredField("pages");
        page.setAccessible(true);
        pages.setAccessible(true);
        int n = ((String[][]) pages.get(g.help)).length;
        assertTrue("help has pages", n >= 2);
        assertEquals(0, page.get(g.help));
        // Up on page 0, and then n downs where n - 1 would reach the end, check that paging stops
        // at both ends rather than wrapping.
        phone.key(UP);
        assertEquals(0, page.get(g.help));
        for (int i = 1; i < n + 1; i++) phone.key(DOWN);
        assertEquals(n - 1, page.get(g.help));
        phone.key(UP);
        assertEquals(n - 2, page.get(g.help));
        phone.key(SR);                                   // 返回
        assertEquals(2, g.phase);
        // Going back leaves the title cursor on help, entry 3, where down from 0 put it.
        assertEquals(3, g.cursor);
        assertEquals(7, g.leftSoftKey);
    }

    @Test public void generalBrowserWrapsOverHundredGenerals() {
        boot(null);
        // The browser wraps over its 100 entries: up twice from 1 gives 99, and down from 99 gives
        // 0. Leaving resets selectedGeneral to -1.
        phone.key(DOWN).key(RIGHT).key(FIRE);
        assertEquals(11, g.phase);
        assertEquals(0, num("selectedGeneral"));
        phone.key(DOWN);
        assertEquals(1, num("selectedGeneral"));
        phone.key(UP).key(UP);
        assertEquals(99, num("selectedGeneral"));
        phone.key(DOWN);
        assertEquals(0, num("selectedGeneral"));
        assertEquals(100, this.<String[]>get("pageLines").length);
        phone.key(SR);                                   // 返回
        assertEquals(2, g.phase);
        assertEquals(-1, num("selectedGeneral"));
    }

    @Test public void hidingPausesTitleAndMapUntilFire() throws Exception {
        boot(null);
        phone.key(RIGHT);
        phone.hideCanvas();
        assertTrue(g.menuOpen);
        assertTrue(SoundManager.cancelled);
        // While paused, the down press must not move the title cursor; it stays on 1, where right
        // put it before hiding.
        phone.showCanvas().waitFrames(3).key(DOWN);
        assertTrue("pause screen stays after showNotify", g.menuOpen);
        assertEquals(1, g.cursor);
        phone.key(FIRE);
        assertFalse(g.menuOpen);
        assertFalse(SoundManager.cancelled);
        assertEquals(2, g.phase);
        assertEquals("fire only ended the pause", 1, g.cursor);
        // Left puts the cursor back on entry 0, which toMap expects.
        phone.key(LEFT);
        toMap(0);
        // Minimising is the second way to pause. The down pressed during it must leave the map
        // cursor on town 4.
        phone.minimise().waitFrames(2).key(DOWN);
        assertTrue(g.menuOpen);
        phone.key(FIRE);
        assertFalse(g.menuOpen);
        assertEquals(4, g.phase);
        assertEquals(0, g.mode);
        assertEquals("the map ignored the arrow of the pause", 4, num("currentTown"));
        phone.key(FIRE);
        assertEquals("map input works again: unit panel", 1, g.mode);
    }

    @Test public void moreScreenOffersTwoLinksAndReturns() {
        boot(null);
        // Right and fire open the offer screen, trial mode stage 3. Up and down move between its
        // two options, and right soft leaves without making any platform request.
        phone.key(RIGHT).key(FIRE);
        assertTrue(GameScreen.trialMode);
        assertEquals(3, GameScreen.stage);
        assertEquals(0, phone.canvas.selectedOption);
        phone.key(DOWN);
        assertEquals(1, phone.canvas.selectedOption);
        phone.key(UP);
        assertEquals(0, phone.canvas.selectedOption);
        phone.key(SR);
        assertFalse(GameScreen.trialMode);
        assertEquals(2, g.phase);
        assertEquals(0, g.mode);
        assertTrue(phone.platformRequests.isEmpty());
        // On the second visit, fire on option 0 makes one request and then exits; its query ends
        // in redirectType=0.
        phone.key(RIGHT).key(FIRE).key(FIRE);
        phone.until(() -> phone.destroyed, "exit after the request");
        assertEquals(1, phone.platformRequests.size());
        assertTrue(phone.platformRequests.get(0), phone.platformRequests.get(0).endsWith("gameID=SangokuDx&mobileType=N6101&redirectType=0"));
    }
}
