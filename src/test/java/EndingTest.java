/*
 * Drives the two game endings through keys. Losing every town leads to phase 7 in mode 0 and then
 * back to the title menu. Beating the last rival lord leads to phase 7 in mode 1 and then to the
 * trial-end screen. There the test refuses one link request and lets a second one through,
 * checking that the screen survives the refusal.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** The defeat ending and the unification ending with the trial-end screen. */
public class EndingTest extends GameTest {

    @Test public void losingAllTownsEndsTheGameAndReturnsToTitle() {
        newGame(0);                                          // 曹操 holds towns 4 and 7
        town(4).owner = 3;                               // both taken by 孙权
        town(7).owner = 3;
        phone.key(SR, 0);                                    // 回合结束
        // Phase 7 with mode 0 is the defeat ending. The test only waits after that, so the return
        // to the title needs no key press.
        waitFor("game over", () -> g.phase == 7);
        assertEquals(0, g.mode);
        waitFor("back to the title", () -> g.phase == 2);
        assertEquals(0, g.mode);
        assertEquals(0, g.cursor);
        assertEquals(7, g.leftSoftKey);
        assertEquals(1, g.rightSoftKey);
        phone.key(RIGHT);
        assertEquals("the title menu takes keys", 1, g.cursor);
    }

    @Test public void takingTheLastLordUnifiesAndShowsTrialEnd() {
        newGame(0);
        // General 25 is moved alone, with attack 1, into town 3 once its two members are gone. The
        // march from town 4 then meets him as the first duelist, and he is the last lord left.
        general(23).active = false;                          // 刘备 is out; 孙权 alone holds town 3
        for (int i = 0; i < 2; i++) { general(town(3).getMemberId(0)).active = false; town(3).removeMember(0); }
        Troop capital = town(13);
        for (int i = 0; i < 4; i++) if (capital.getMemberId(i) == 25) { capital.removeMember(i); break; }
        general(25).town = 3;
        general(25).attack = 1;
        town(3).addMember(general(25));
        assertEquals(3, town(3).owner);
        marchFromTown4(LEFT);
        general(1).attack = 20;
        phone.key(FIRE);
        waitFor("duel", () -> g.phase == 6);
        assertEquals(25, g.duelists[0]);
        fireUntil(150, "unification", () -> g.phase == 7);
        assertEquals(1, g.mode);
        waitFor("trial-end screen", () -> GameScreen.trialMode && GameScreen.stage == 1);
        // The wait shows that the screen makes no platform request until a key is pressed.
        phone.waitFrames(3);
        assertTrue(phone.platformRequests.isEmpty());
        int[] page = phone.rows(10, 90);                     // the text, above the animated sprite
        phone.refuseRequests = true;                          // the phone cannot open the page
        // With the request refused, exactly one request must be recorded, the MIDlet must keep
        // running, and the same page must be painted again.
        phone.key(FIRE, 3);
        assertEquals(1, phone.platformRequests.size());
        assertFalse(phone.destroyed);
        assertArrayEquals("the page is drawn again", page, phone.rows(10, 90));
        phone.refuseRequests = false;
        phone.key(FIRE);                                     // the screen still paints and takes keys
        waitFor("exit", () -> phone.destroyed);
        assertEquals(2, phone.platformRequests.size());
        // The first, refused request already carries the trial-end query, which ends in
        // redirectType=1; the offer screen's link ends in 0.
        assertTrue(phone.platformRequests.get(0).endsWith("gameID=SangokuDx&mobileType=N6101&redirectType=1"));
    }
}
