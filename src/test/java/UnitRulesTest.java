/*
 * Tests General's experience and level growth and Troop's member slots and power directly, without
 * the emulator. Troops are read from a zero-filled stream, and generals are built by hand with
 * their side, intelligence and active flag set.
 */
import static org.junit.Assert.*;
import java.io.*;
import org.junit.Test;

/** General's growth and level table, Troop's member slots and power. */
public class UnitRulesTest {

    /**
     * The later tests rely on this troop starting with no members and a strength bonus of 100.
     */
    private static Troop troop() {
        return new Troop(new DataInputStream(new ByteArrayInputStream(new byte[100])), 0);
    }
    private static General unit(int id, int side, int intelligence) {
        General x = new General((short) id);
        x.active = true;
        x.side = (byte) side;
        x.intelligence = (byte) intelligence;
        return x;
    }
    /**
     * Checks all four slots in order: the given ids first, then -1 and a null member. The member
     * count must match, so both packing and order are checked. For example, (t, 10, 12, 13)
     * expects slot 3 to be empty.
     */
    private static void assertSlots(Troop t, int... ids) {
        for (int i = 0; i < 4; i++) {
            int id = i < ids.length ? ids[i] : -1;
            assertEquals("slot " + i, id, t.getMemberId(i));
            if (id == -1) assertNull(t.getMember(i)); else assertEquals(id, t.getMember(i).id);
        }
        assertEquals(ids.length, t.memberCount);
    }

    @Test public void growAddsExperienceLevelsByTableAndRaisesOneStatPerLevel() {
        short[] table = General.levelTable;
        assertEquals(20, table.length);
        assertEquals(0, table[0]);
        assertEquals(3000, table[19]);
        for (int i = 1; i < 20; i++) assertTrue(table[i] > table[i - 1]);
        General x = new General((short) 100);                // a 部队: attack 6, intelligence 1, rank 6
        // Each grow adds 10 experience up to 3000. The cap is reached on call 300, so the last 20
        // calls check that nothing changes at the cap. The level is the number of table entries at
        // or below the experience.
        for (int i = 1; i <= 320; i++) {
            int a = x.attack, d = x.intelligence, st = x.skill, lv = x.level;
            boolean up = x.grow();
            assertEquals(Math.min(10 * i, 3000), x.experience);
            int level = 0;
            for (short t : table) if (x.experience >= t) level++;
            assertEquals("level at " + x.experience, level, x.level);
            assertEquals(level != lv, up);
            int changed = (x.attack != a ? 1 : 0) + (x.intelligence != d ? 1 : 0) + (x.skill != st ? 1 : 0);
            // Each level-up changes exactly one stat, unless attack is already 20 and intelligence
            // is already 10.
            assertEquals("stats changed at " + x.experience, up && !(a == 20 && d == 10) ? 1 : 0, changed);
            if (x.attack != a) assertEquals(a + 1, x.attack);
            if (x.intelligence != d) assertEquals(Math.min(d + 2, 10), x.intelligence);
            // The skill is set only once, from 0 to a value from 1 to 12 other than 8 and 9.
            if (x.skill != st) assertTrue(st == 0 && x.skill >= 1 && x.skill <= 12 && x.skill != 8 && x.skill != 9);
            assertTrue(x.attack <= 20 && x.intelligence <= 10);
            assertEquals(x.intelligence >= 7 ? 8 : x.attack >= 7 ? 7 : 6, x.rank);
        }
        assertEquals(20, x.level);
    }

    @Test public void membersPackIntoFourSlotsWithoutDuplicates() {
        Troop t = troop();
        General lord = unit(11, 2, 5);
        lord.isLord = true;
        t.addMember(unit(10, 3, 1));
        t.addMember(lord);
        t.addMember(unit(12, 3, 1));
        t.addMember(unit(13, 3, 1));
        assertSlots(t, 10, 11, 12, 13);
        assertTrue(t.hasLord);
        assertEquals("owner = first member's side", 3, t.owner);
        // A fifth member is refused because all four slots are full.
        t.addMember(unit(14, 3, 1));
        assertSlots(t, 10, 11, 12, 13);
        // Removing a member shifts the later ones down. Removing the lord also clears hasLord.
        t.removeMember(1);
        assertSlots(t, 10, 12, 13);
        assertFalse(t.hasLord);
        // Both a duplicate id and an inactive general are refused.
        t.addMember(unit(12, 3, 1));
        General away = unit(15, 3, 1);
        away.active = false;
        t.addMember(away);
        assertSlots(t, 10, 12, 13);
        // The lord is added into the first free slot after packing, which gives 12, 13, 11.
        t.removeMember(0);
        t.addMember(lord);
        assertSlots(t, 12, 13, lord.id);
        assertTrue(t.hasLord);
        t.removeMember(2);
        t.removeMember(0);
        t.removeMember(0);
        assertSlots(t);
        // With no members left, the owner becomes 0.
        t.updateOwner();
        assertEquals(0, t.owner);
    }

    @Test public void powerAddsMemberCostsPerTurnAndSetsLevel() {
        Troop t = troop();
        assertEquals(100, t.strengthBonus);
        t.addMember(unit(1, 1, 6));
        t.addMember(unit(2, 1, 7));
        t.recalculatePower();
        assertEquals(200, t.strengthBonus);                  // 100 + 45 + 55
        assertEquals("200 has passed one hundred", 2, t.level);
        t.removeMember(1);
        // The bonus keeps adding to the earlier 200. Intelligence 10 costs 120 and intelligence 1
        // costs 15, which gives 380 and level 4.
        t.addMember(unit(3, 1, 10));
        t.addMember(unit(4, 1, 1));
        t.recalculatePower();
        assertEquals(200 + 45 + 120 + 15, t.strengthBonus);
        assertEquals(4, t.level);
        // Each call adds 45 + 120 + 15 = 180. The fourth call would pass 1000, so the bonus stops
        // at 1000 with level 10.
        for (int i = 0; i < 5; i++) t.recalculatePower();
        assertEquals(1000, t.strengthBonus);
        assertEquals(10, t.level);
    }
}
