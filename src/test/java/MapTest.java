/*
 * Plays the map phase through key presses and checks the game state by reflection. It covers
 * choosing a chapter and ruler, moving the map cursor, soft keys, a march into an empty town, an
 * attack fought as a duel, and the computer sides' turn, including their attack on a player's
 * town. Each test starts from newGame, so towns, lords and owners begin as chapter 0 sets them,
 * and the numbers asserted are that chapter's.
 */
import static org.junit.Assert.*;
import org.junit.Test;

/** New game, a march, an attack with its duel, the end of the turn and the computer players' turn. */
public class MapTest extends GameTest {

    @Test public void newGameLocksChapters1to3AndStartsChapter0WithChosenLord() {
        boot(null);
        phone.key(FIRE);
        waitFor("scenario menu", () -> g.mode == 1 && g.prompt == null);
        phone.key(SR);                                       // 返回
        waitFor("title menu", () -> g.mode == 0 && g.prompt == null);
        phone.key(FIRE);
        waitFor("scenario menu", () -> g.mode == 1 && g.prompt == null);
        // Each down moves to the next chapter. Fire on chapters 1 to 3 must stay in mode 1, start
        // the highlight timer and show a splash image instead of starting a game; the turn staying
        // at 0 shows that no game began.
        for (int ch = 1; ch <= 3; ch++) {
            phone.key(DOWN).key(FIRE);
            assertEquals(ch, g.cursor);
            assertEquals("chapter " + ch + " stays locked", 1, g.mode);
            assertTrue("Probation image shown", num("highlightTimer") > 0);
            assertNotNull(g.splashImage);
            assertEquals(0, num("turn"));
        }
        // A fourth down from chapter 3 wraps back to chapter 0.
        phone.key(DOWN);
        assertEquals(0, g.cursor);
        phone.key(FIRE);
        waitFor("ruler menu", () -> g.mode == 2 && g.prompt == null);
        phone.key(SR);                                       // 返回
        waitFor("scenario menu", () -> g.mode == 1 && g.prompt == null);
        phone.key(FIRE);
        waitFor("ruler menu", () -> g.mode == 2 && g.prompt == null);
        phone.key(RIGHT).key(FIRE);                          // middle portrait: 孙权 (general 25)
        waitFor("map", () -> g.phase == 4 && g.prompt == null);
        assertEquals(0, num("turn"));
        assertEquals(3, num("playerLord"));
        // The chosen ruler's side is 3, and the cursor starts on his own town, 13.
        assertEquals(13, num("currentTown"));
        assertEquals(0, num("turnCount"));
        // Each row is {general, town, side}: each starting lord stands in his town, which his side
        // owns and which is flagged as having a lord.
        int[][] lords = {{23, 1, 1}, {24, 4, 2}, {25, 13, 3}};
        for (int[] l : lords) {
            assertEquals(l[1], general(l[0]).town);
            assertEquals(l[2], town(l[1]).owner);
            assertTrue(town(l[1]).hasLord);
        }
        assertEquals(4, g.leftSoftKey);     // the map's labels: 菜单 / 回合结束
        assertEquals(3, g.rightSoftKey);
        int[][] moves = {{UP, 9}, {DOWN, 13}, {RIGHT, 14}, {LEFT, 13}};   // the 4x4 grid of towns 1..16
        for (int[] m : moves) {
            // On the grid, up subtracts 4 and right adds 1. So 13 goes up to 9, back down to 13,
            // right to 14 and left to 13 again.
            phone.key(m[0], 4);
            assertEquals("map cursor on the neighbour", m[1], num("currentTown"));
        }
    }

    @Test public void softKeysDoWhatTheirLabelsSay() {
        newGame(0);
        phone.key(FIRE);                                     // the unit panel: 查看 / 返回
        phone.key(SL);
        assertTrue("查看 shows the general", this.<Boolean>get("showingStats"));
        phone.key(SR);
        assertFalse("返回 leaves the general", this.<Boolean>get("showingStats"));
        phone.key(FIRE).key(RIGHT).key(RIGHT).key(FIRE);     // pick 王乙, the march button
        assertEquals("town choice", 2, g.mode);
        phone.key(SR);
        assertEquals("返回 goes back to the panel", 1, g.mode);
        phone.key(SR);
        assertEquals("返回 leaves the panel", 0, g.mode);
        // Leaving the panel also drops the general who was picked for the march.
        assertFalse(general(1).selected);
        phone.key(SL);
        assertEquals("菜单 opens the system menu", 4, g.mode);
        phone.key(SL);
        assertEquals("选择 chooses 返回", 0, g.mode);
    }

    @Test public void marchMovesPickedGeneralIntoEmptyNeighbour() {
        newGame(0);
        // Down from town 4 reaches town 8, which starts empty. After the march, general 1 is its
        // only member, it belongs to side 2, and town 4 keeps 24 and 103 as its two members.
        marchFromTown4(DOWN);
        assertEquals(8, g.cursor);
        phone.key(FIRE);
        waitFor("march over", () -> g.mode == 0);
        assertEquals(1, town(8).getMemberId(0));
        assertEquals(1, town(8).memberCount);
        assertEquals(2, town(8).owner);
        assertEquals(8, general(1).town);
        assertEquals(24, town(4).getMemberId(0));
        assertEquals(103, town(4).getMemberId(1));
        assertEquals(2, town(4).memberCount);
        assertEquals(8, num("currentTown"));
    }

    @Test public void attackIsFoughtAsDuelAndTakesTheTown() {
        newGame(0);
        // Left from town 4 reaches town 3, held by the neutral side 14. Its unit 101 is in row 0
        // and general 1 is in row 1 of the first duel.
        marchFromTown4(LEFT);
        assertEquals(3, g.cursor);
        assertEquals(14, town(3).owner);                 // the neutral side
        general(1).attack = 20;                              // 王乙 beats the two 部队 (attack 6) on every card
        phone.key(FIRE);
        waitFor("duel", () -> g.phase == 6);
        assertEquals(101, g.duelists[0]);
        assertEquals(1, g.duelists[1]);
        fireUntil(150, "back on the map", () -> g.phase == 4);
        assertEquals(2, town(3).owner);
        assertEquals(1, town(3).getMemberId(0));
        assertEquals(1, town(3).memberCount);
        assertEquals(3, general(1).town);
        assertFalse(general(101).active);
        assertFalse(general(102).active);
        assertEquals(3, num("currentTown"));
        // attackKind is read after the battle, and the test only checks that it lies in the range
        // 0 to 2.
        int kind = num("attackKind");
        assertTrue("the route kind (0..2) set the duel's terrain, was " + kind, kind >= 0 && kind <= 2);
    }

    @Test public void endOfTurnRunsComputerSidesAndHandsBack() {
        newGame(0);
        phone.key(SR, 0);                                    // 回合结束
        assertEquals(5, g.phase);
        boolean[] announced = new boolean[15];
        // The condition is checked on each wait. A side counts as announced when, in phase 5, the
        // current message equals that side's entry in messages.
        waitFor("the player's next turn", () -> {
            String m = get("message");
            for (int side = 1; side <= 3; side++) announced[side] |= g.phase == 5 && g.messages[side].equals(m);
            return g.phase == 4;
        });
        assertTrue("刘备's side announced", announced[1]);
        assertTrue("孙权's side announced", announced[3]);
        assertFalse("the player's side is not a computer side", announced[2]);
        assertEquals(1, num("turnCount"));
        // Presses left soft once for each reinforcement page shown, up to ten times, until map
        // input is back.
        for (int i = 0; i < 10 && g.mode != 0; i++) phone.key(SL);   // 确认 on the reinforcement pages
        assertEquals("map input", 0, g.mode);
        assertEquals(4, g.leftSoftKey);
        assertEquals(2, town(4).owner);
        // This passes if any one of the four named generals of sides 1 and 3 has left his starting
        // town.
        assertTrue("computer sides moved", general(23).town != 1 || general(100).town != 1
                || general(25).town != 13 || general(110).town != 13);
    }

    @Test public void computerAttackOnPlayerTownIsFoughtAndTurnGoesOn() {
        newGame(0);
        Troop to = town(7);                                  // 曹操's town 7 borders 刘备's 6 and 孙权's 11
        general(to.getMemberId(0)).attack = 0;               // its lone 部队 (+1 on the route's terrain) at best ties, and ties go to the attacker
        phone.key(SR, 0);                                    // 回合结束
        waitFor("a computer side attacks town 7", () -> g.phase == 6);
        phone.waitFrames(1);                                 // phase 6 is set just before selectPair fills duelists
        // The target number matches the player's side, 2.
        assertEquals(2, num("battleTarget"));
        int side = general(g.duelists[0]).side;
        assertTrue("a computer side's marchers in row 0", side == 1 || side == 3);
        assertEquals("the player's town in row 1", to.getMemberId(0), g.duelists[1]);
        // Fire is pressed until the duel ends. The game must then go on with the computer turn in
        // phase 5, and town 7 must now belong to the attacking side.
        fireUntil(150, "computer turn again", () -> g.phase != 6);
        assertEquals(5, g.phase);
        assertEquals(side, to.owner);
        waitFor("the player's turn", () -> g.phase == 4);
        assertEquals(1, num("turnCount"));
        assertNotEquals(2, to.owner);
    }
}
