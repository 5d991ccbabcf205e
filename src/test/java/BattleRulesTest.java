/*
 * Checks battle rules with no test server. setUp starts the Heart MIDlet pointed at port 9 and
 * fills a BattleScreen through send, which hands a queue of messages straight to pollState. Each
 * test then drives the screen only by messages and handleKey. The five person messages build the
 * fighters list that the expected indexes below refer to, with the player as id 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The rules a battle rests on: target kinds, target cycling and whose turn comes next. */
public class BattleRulesTest {
    BattleScreen battle;

    @Before
    public void setUp() throws Exception {
        Game.start("Heart", 9);
        battle = new BattleScreen();
        battle.playerId = 1;
        // Starts with no menu row chosen, and the target-kind test puts this value back after each
        // kind that reopens the menu.
        battle.menuCursor = -1;
        // Side, columns, column, then name, figure, id, health, maximum, defending.
        send("<r>person 121  \u72fc,13,101,50,50,0", "<r>person 021  \u6211,10,1,50,50,0", "<r>person 022  \u53cb,10,2,50,50,1",
                "<r>person 023  :\u72d7,11,4,50,50,0", "<r>person 122  \u72fc,13,102,50,50,1");
    }

    void send(String... messages) {
        Vector queue = new Vector();
        for (String m : messages) {
            queue.addElement(m);
        }
        battle.pollState(queue);
    }

    /**
     * Id 99 matches no fighter, so the damage and step commands must leave the last fighter's
     * health at 50 and its x at its base.
     */
    @Test
    public void commandsForAnUnknownFighterChangeNoOtherFighter() {
        NpcDialog last = (NpcDialog) battle.fighters.lastElement();
        send("<r>lm 99,1,1", "<r>step 99");
        assertEquals(50, last.hp);
        assertEquals(last.baseX, last.x);
    }

    int targeted() {
        for (int i = 0; i < battle.fighters.size(); i++) {
            if (((NpcDialog) battle.fighters.elementAt(i)).targeted) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void eachTargetKindPicksTheFirstMatchingFighterAfterTheCurrentOne() {
        // The expected first target for each kind, where -2 skips a kind and -1 means that no
        // fighter fits, in which case the menu reopens at row 0 and a notice is queued. Each kind
        // is sent as the character '0' + kind, so kind 15 is '?'.
        int[] first = { 1, 0, -2, -2, 1, 1, 2, 2, 3, 4, 1, 1, 3, 3, 4, 1, 3, 3, 3, 3, 1, 1, -1 };
        for (int kind = 0; kind < first.length; kind++) {
            if (first[kind] == -2) {
                continue;
            }
            GameCore.messageQueue.removeAllElements();
            send("<r>select" + (char) ('0' + kind) + " act");
            assertEquals("kind " + kind, first[kind], targeted());
            if (first[kind] < 0) {
                assertEquals(0, battle.menuCursor);
                battle.menuCursor = -1;
                assertTrue(GameCore.messageQueue.contains("<pmg>\u6ca1\u6709\u5408\u9002\u7684\u5bf9\u8c61"));
            }
        }
    }

    @Test
    public void targetsCycleAndWrapBothWays() {
        // Kind 15 ('?') starts at fighter 1, and five DOWN presses visit 2, 3 and 4, wrap to 0 and
        // come back to 1. Two UP presses then go back through 0 and wrap to 4.
        send("<r>select? act");
        int[] down = { 1, 2, 3, 4, 0, 1 };
        for (int i = 1; i < down.length; i++) {
            assertEquals(down[i - 1], targeted());
            battle.handleKey(Game.DOWN);
        }
        battle.handleKey(Game.UP);
        battle.handleKey(Game.UP);
        assertEquals(4, targeted());
    }

    /**
     * Without a companion, confirming the target sets pendingState to 1 at once. After
     * "<r>ownpet1", the same press opens the companion's menu at row 0 instead, and two more
     * presses end the companion's turn and set pendingState.
     */
    @Test
    public void aTurnWithoutACompanionEndsTheRoundAndWithOneHandsOver() {
        GameCore.pendingState = 0;
        send("<r>select1 act");
        battle.handleKey(Game.FIRE);
        assertEquals(1, GameCore.pendingState);
        assertFalse(battle.companionMode);
        send("<r>ownpet1", "<r>select1 act");
        GameCore.pendingState = 0;
        battle.handleKey(Game.FIRE);
        assertTrue(battle.companionMode);
        assertEquals(0, battle.menuCursor);
        assertEquals(0, GameCore.pendingState);
        battle.handleKey(Game.FIRE);
        battle.handleKey(Game.FIRE);
        assertEquals(1, GameCore.pendingState);
        assertFalse(battle.companionMode);
    }
}
