/*
 * Drives the map's system menu with key presses on the headless phone and checks the game's mode,
 * menu index and menu choice after each step. The second test saves a game, exits the MIDlet,
 * boots a new phone that keeps the stopped phone's record stores, loads the save, and compares a
 * text snapshot taken before saving with one taken after loading.
 */
import static org.junit.Assert.*;
import java.util.Arrays;
import org.junit.Test;

/** The map's system menu (返回 首页 存档 设置 帮助 退出) and saving and resuming a game. */
public class SystemMenuTest extends GameTest {

    @Test public void systemMenuEntries() {
        newGame(0);
        phone.key(SL);                                       // 菜单
        assertEquals(4, g.mode);
        phone.key(DOWN);
        assertEquals(1, num("menuIndex"));
        // The menu index wraps: 1 goes to 0 and then to 5, so there are six entries. The next DOWN
        // wraps from 5 back to 0.
        phone.key(UP).key(UP);
        assertEquals(5, num("menuIndex"));
        phone.key(DOWN);
        assertEquals(0, num("menuIndex"));
        phone.key(FIRE);                                     // 返回
        assertEquals(0, g.mode);
        assertEquals(4, g.leftSoftKey);
        // Three DOWN presses from index 0 reach index 3. The choice that opens has the same number
        // as the index.
        phone.key(SL).key(DOWN).key(DOWN).key(DOWN).key(FIRE);   // 设置
        assertEquals(3, num("menuChoice"));
        // Phone.start turns sound on, so this first press turns it off.
        phone.key(SL);
        assertFalse(SoundManager.soundOn);
        phone.key(SR);
        assertEquals(-1, num("menuChoice"));
        assertEquals(4, g.mode);
        // Leaving settings keeps the index at 3, so one DOWN reaches 4.
        phone.key(DOWN).key(FIRE);                           // 帮助
        assertEquals(4, num("menuChoice"));
        phone.key(SR);                                       // 返回
        assertEquals(-1, num("menuChoice"));
        // Three UP presses from 4 reach index 1. After FIRE the phase is 2 and the cursor is reset
        // to 0.
        phone.key(UP).key(UP).key(UP).key(FIRE);             // 首页
        assertEquals(2, g.phase);
        assertEquals(0, g.mode);
        assertEquals(0, g.cursor);
    }

    /**
     * Writes the turn counters, then for each of the 42 towns its owner, members, level and bonus
     * with each member's id@town, then each of the 228 generals. Comparing the strings makes any
     * difference show up in the assertion message.
     */
    private String snapshot() {
        StringBuilder s = new StringBuilder("turn " + num("turn") + " lord " + num("playerLord") + " turnCount " + num("turnCount"));
        for (int i = 0; i < 42; i++) {
            Troop t = town(i);
            s.append("\ntown ").append(i).append(" owner ").append(t.owner).append(" count ").append(t.memberCount)
             .append(" ids ").append(Arrays.toString(t.memberIds)).append(" level ").append(t.level).append(" bonus ").append(t.strengthBonus);
            for (int j = 0; j < t.memberCount; j++) s.append(" ").append(t.getMember(j).id).append("@").append(t.getMember(j).town);
        }
        for (int i = 0; i < 228; i++) {
            General x = general(i);
            s.append("\ngeneral ").append(i).append(x.active).append(" side ").append(x.side).append(" town ").append(x.town);
        }
        return s.toString();
    }

    @Test public void savedGameResumesAfterRestart() {
        boot(null);
        phone.key(LEFT).key(FIRE);                           // 读取 without a save: nothing happens
        assertEquals(2, g.phase);
        assertEquals(0, g.mode);
        phone.key(RIGHT);
        toMap(1);                                            // 孙权, town 13
        phone.key(SR, 0);                                    // one turn: the computer sides move
        waitFor("the player's turn", () -> g.phase == 4);
        // The presses are capped at 10, so a screen that never closes fails the assertion below
        // instead of looping forever.
        for (int i = 0; i < 10 && g.mode != 0; i++) phone.key(FIRE);
        assertEquals(0, g.mode);
        String before = snapshot();
        phone.key(SL).key(DOWN).key(DOWN).key(FIRE);         // 存档
        // Saving shows a message first. The wait ends once the message is cleared and the menu is
        // back.
        waitFor("saved notice", () -> get("message") == null && g.mode == 4);
        // Three DOWN presses from index 2 reach index 5.
        phone.key(DOWN).key(DOWN).key(DOWN).key(FIRE);       // 退出
        waitFor("exit", () -> phone.destroyed);
        // Passing the stopped phone keeps its in-memory record stores, so the save survives the
        // restart.
        boot(phone);
        phone.key(LEFT);
        // With a save present, LEFT puts the cursor on 5.
        assertEquals(5, g.cursor);
        phone.key(FIRE);                                     // 读取
        assertEquals(4, g.phase);
        assertEquals(0, g.mode);
        assertEquals(before, snapshot());
        assertEquals(13, num("currentTown"));
        assertEquals(4, g.leftSoftKey);
    }
}
