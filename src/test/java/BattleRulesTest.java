/*
 * Checks two parts of BattleScreen through reflection and simulated keys. The first is that
 * officer and town state written by saveOfficers comes back unchanged through loadUnits. The
 * second is how a duel tie is judged and what becomes of captured defenders. The save test
 * snapshots the state as text, overwrites it by reloading the scenario, then restores it and
 * compares. The duel test rigs the card rows mid-battle by checking g.mode on each pass.
 */
import static org.junit.Assert.*;
import java.util.Arrays;
import org.junit.Test;

/** The record-3 save layout, and the duel and capture rules. */
public class BattleRulesTest extends GameTest {

    /**
     * Renders both duel counters, all 228 generals and all 42 towns as one string, so a single
     * assertEquals covers every saved field. Arrays.toString makes the orders and member arrays
     * compare by content rather than identity.
     */
    private String record3() {
        StringBuilder s = new StringBuilder("counters " + num("duelCount") + " " + num("duelWins"));
        for (int i = 0; i < 228; i++) {
            General x = general(i);
            s.append(String.format("%ngeneral %d %b %b %b %b %b rank %d kind %d side %d town %d level %d exp %d stats %d %d %d %d"
                    + " skill %d horse %d orders %s weapon %d book %d", i, x.active, x.owned, x.moved, x.selected, x.isLord,
                    x.rank, x.kind, x.side, x.town, x.level, x.experience, x.attack, x.intelligence, x.loyalty,
                    x.lordLoyalty, x.skill, x.horse, Arrays.toString(x.orders), x.weapon, x.book));
        }
        for (int i = 0; i < 42; i++) {
            Troop t = town(i);
            s.append(String.format("%ntown %d %b %b kind %d ids %s owner %d level %d bonus %d", i, t.inPlay,
                    t.hasLord, t.kind, Arrays.toString(t.memberIds), t.owner, t.level, t.strengthBonus));
        }
        return s.toString();
    }

    @Test public void record3WrittenBySaveOfficersIsReadBackByLoadUnits() {
        newGame(0);
        phone.hideCanvas();                                  // the game loop idles while the records are handled
        General x = general(1);
        // The values are set away from the scenario's defaults and at edges, such as a negative
        // horse, experience and weapon and a three-entry orders array, so any field that does not
        // survive the round trip shows up as a difference.
        x.active = true; x.owned = false; x.moved = true; x.selected = false; x.isLord = true;
        x.rank = 8; x.kind = 3; x.side = 13; x.town = 41; x.level = 20; x.experience = 2990;
        x.attack = 19; x.intelligence = 9; x.loyalty = 7; x.lordLoyalty = 10; x.skill = 17; x.horse = -3;
        x.orders = new byte[] {99, 5, 12}; x.weapon = 1234; x.book = 11;
        General y = general(200);
        y.owned = true; y.selected = true; y.experience = -2; y.weapon = -300;
        Troop t = town(16);
        t.hasLord = true; t.owner = 13; t.level = 9; t.strengthBonus = 777;
        town(30).hasLord = true;
        set("duelCount", (short) 300);
        set("duelWins", (short) -5);
        // The snapshot is taken before saving, so the final check is that saving and then loading
        // together reproduce these exact values.
        String saved = record3();
        call("saveOfficers");
        call("loadHeroes", 0);                               // the scenario's start again
        call("loadTowns", 0);
        call("assignHeroesToTowns");
        set("duelCount", (short) 0);
        set("duelWins", (short) 0);
        // This guards the test itself: if reloading the scenario left the state as it was, the
        // last comparison would pass without loadUnits doing anything.
        assertNotEquals(saved, record3());
        call("loadUnits");
        assertEquals(saved, record3());
    }

    @Test public void duelTieGoesToAttackerAndCapturedGeneralsFollowTheCardTable() {
        newGame(0);
        int[] defenders = {14, 15, 16};                      // loyalty 5: card < 1 executed, < 5 escapes, else joins
        // One card per defender, in the same order as defenders, so 14 draws 0, 15 draws 3 and 16
        // draws 7. Against loyalty 5 these give executed (0 < 1), escaped (3 < 5) and joined (7 ≥
        // 5). The messages below count these cards from 1.
        int[] cards = {0, 3, 7};
        Troop target = town(3);
        // Deactivates and removes the town's present members from slot 0 until none remain, so
        // only the three defenders below can be drawn.
        while (target.memberCount > 0) { general(target.getMemberId(0)).active = false; target.removeMember(0); }
        for (int id : defenders) {
            General d = general(id);
            d.active = true; d.side = 3; d.town = 3; d.orders = new byte[] {-1, -1, -1};
            d.attack = 1; d.loyalty = 5; d.skill = 0; d.isLord = false;
            target.addMember(d);
        }
        marchFromTown4(LEFT);
        general(1).attack = 20;
        phone.key(FIRE);
        waitFor("duel", () -> g.phase == 6);
        boolean tie = false, tieJudged = false;
        // One fire press per pass. The loop ends when the game is back in phase 4, and the
        // 300-pass limit turns a duel that never ends into a failure.
        for (int i = 0; g.phase != 4; i++) {
            assertTrue("battle over", i < 300);
            if (g.mode == 0 && !tie) {                       // first card draw: equal cards on both rows
                tie = true;
                for (int c = 0; c < 10; c++) g.reelCards[0][c] = g.reelCards[1][c] = 5;
            }
            if (g.mode == 1 && tie && !tieJudged) {
                tieJudged = true;
                assertTrue("equal cards: the defender (row 0) loses", g.leftAttacking);
            }
            // Mode 3, before row 0's reel has stopped, is the capture draw. The defender now in
            // row 0 is found in the sorted defenders array, and that whole reel is filled with its
            // planned card, so the reel shows that card wherever it stops.
            if (g.mode == 3 && !g.reelStopped[0]) {
                assertTrue(g.leftAttacking);
                int k = Arrays.binarySearch(defenders, g.duelists[0]);
                Arrays.fill(g.reelCards[0], (byte) cards[k]);
            }
            phone.key(FIRE, 1);
        }
        assertFalse("card 1: executed", general(14).active);
        General fled = general(15);
        assertTrue("card 4: escaped", fled.active);
        // An escaped general keeps side 3 but has no town (-1) and is given a wait of 2 or 3
        // turns.
        assertEquals(3, fled.side);
        assertEquals(-1, fled.town);
        assertTrue(fled.waitTurns == 2 || fled.waitTurns == 3);
        General joined = general(16);
        assertTrue("card 8: joins the winner", joined.active);
        // The general who joins moves to side 2, the player's, and is also left without a town.
        // Town 3 then holds general 1 alone.
        assertEquals(2, joined.side);
        assertEquals(-1, joined.town);
        assertEquals(2, target.owner);
        assertEquals(1, target.getMemberId(0));
        assertEquals(1, target.memberCount);
    }
}
