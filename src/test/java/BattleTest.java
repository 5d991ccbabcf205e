/*
 * Plays whole battles against a GameServer the test starts. Each test enters the game on the map,
 * has the server set the encounter rate to 1 and presses UP twice until a BattleScreen replaces
 * the map, then waits for menu row 0 and four fighters. Tests press keys as a player would and
 * wait for the commands the server receives and the state the game shows, so the fighter indexes,
 * health values and target kinds checked follow the server's replies.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A battle from an encounter on the map, as MapView starts it, and back. */
public class BattleTest {
    GameServer server;
    MapView map;
    BattleScreen battle;

    @Before
    public void startBattle() throws Exception {
        server = new GameServer(0);
        server.start();
        Game.start("Heart", server.port());
        map = Game.enterGame("Ann");
        server.console("<r>monster 1");
        server.console("<r>killcycle 0");
        Game.waitFor("the encounter rate", () -> map.encounterRate == 1);
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.waitFor("the battle", () -> GameCore.scene.screens.elementAt(0) instanceof BattleScreen);
        battle = (BattleScreen) GameCore.scene.screens.elementAt(0);
        Game.waitFor("the menu", () -> battle.menuCursor == 0 && battle.fighters.size() == 4);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    NpcDialog fighter(int index) {
        return (NpcDialog) battle.fighters.elementAt(index);
    }

    // Chooses menu row n from row 0.
    void row(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    /**
     * Fighter 0 is the player, fighter 1 its companion and fighter 2 an enemy. Once the countdown
     * ticks, fighter 2's bubble sits at x minus half its line width plus 8, so x 100 with a
     * 40-pixel line gives bubbleX 88.
     */
    @Test
    public void fightersComeFromPersonAndTheMenuFromFightWithItsCountdown() throws Exception {
        assertEquals("\u52c7\u8005", fighter(0).labels[0]);
        assertTrue(fighter(1).pet);
        assertEquals(1, fighter(2).side);
        assertNotNull(battle.backgroundImage);
        int countdown = battle.countdown;
        Game.waitFor("the countdown runs", () -> battle.countdown < countdown);
        assertNotNull(fighter(2).layouts);
        assertEquals(fighter(2).x - fighter(2).layouts[0].lineWidth / 2 + 8, fighter(2).bubbleX);
    }

    /**
     * Attack first targets fighter 2, and DOWN moves to fighter 3 and then wraps back to 2. The
     * right soft key cancels to the menu with targetKind -1. The player's attack and then the
     * companion's are sent before the round plays back damage and health.
     */
    @Test
    public void attackCyclesTargetsCancelReopensTheMenuAndTheRoundPlaysBack() throws Exception {
        row(0);
        assertTrue(fighter(2).targeted);
        Game.press(Game.DOWN);
        assertTrue(fighter(3).targeted);
        Game.press(Game.DOWN);
        assertTrue(fighter(2).targeted);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the menu again", () -> battle.menuCursor == 0 && battle.targetKind == -1);
        row(0);
        Game.press(Game.FIRE);
        Game.waitForSent(server, "attack 101");
        Game.waitFor("the companion's menu", () -> battle.companionMode && battle.menuCursor == 0);
        row(0);
        Game.press(Game.FIRE);
        Game.waitForSent(server, "peta 101");
        Game.waitFor("the damage shows", () -> battle.floatTexts.size() > 0);
        Game.waitFor("the health bars", () -> fighter(2).hp == 0 && fighter(0).hp == 92);
        Game.waitFor("the next round's menu", () -> battle.menuCursor == 0 && battle.pendingActions.size() == 0);
        assertFalse(battle.companionMode);
    }

    /**
     * Items take target kind 5, which starts on the player, and the companion's skill takes kind
     * 1. In the next round, the skill reached by UP has no fitting target, so a notice shows and
     * the menu returns to row 0. The skill reached by DOWN is sent as "cast 2" with no target
     * step.
     */
    @Test
    public void itemsSkillsAndTheirTargetKinds() throws Exception {
        row(1);
        Game.waitFor("the item list", () -> Game.page().startsWith("<menu(x:item )>"));
        Game.press(Game.FIRE);
        Game.waitFor("the target kind", () -> battle.targetKind == 5);
        assertTrue(fighter(0).targeted);
        Game.press(Game.FIRE);
        Game.waitForSent(server, "use 1 1");
        Game.waitFor("the companion's menu", () -> battle.companionMode && battle.menuCursor == 0);
        row(2);
        Game.waitFor("the companion's skills", () -> Game.page().startsWith("<menu(x:pskill )>"));
        Game.press(Game.FIRE);
        Game.waitFor("a target for the companion", () -> battle.targetKind == 1);
        Game.press(Game.FIRE);
        Game.waitForSent(server, "peta 101");
        Game.waitFor("the next round's menu", () -> battle.menuCursor == 0 && !battle.companionMode && battle.pendingActions.size() == 0);
        row(2);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor("no suitable target", () -> Game.page().equals("<pmg>\u6ca1\u6709\u5408\u9002\u7684\u5bf9\u8c61"));
        assertEquals(0, battle.menuCursor);
        Game.press(Game.FIRE);
        row(2);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitForSent(server, "cast 2");
        Game.waitFor("the companion's menu", () -> battle.companionMode);
        row(3);
        Game.waitForSent(server, "petr");
        Game.waitFor("the status icon", () -> fighter(2).statusFlags == 1);
    }

    /**
     * Recovery and the companion's "pete" need no target step, and the expected health is 100 less
     * two losses of 8. Escape ends the fight, and the map returns with an encounter rate of 0, so
     * two RIGHT presses walk without starting another battle.
     */
    @Test
    public void recoveryAndEscapeEndTheFightAndWalkReturnsToTheMap() throws Exception {
        row(3);
        Game.waitForSent(server, "recovery");
        Game.waitFor("the companion's menu", () -> battle.companionMode);
        row(4);
        Game.waitForSent(server, "pete");
        Game.waitFor("the next round's menu", () -> battle.menuCursor == 0 && battle.pendingActions.size() == 0);
        assertEquals(100 - 8 - 8, fighter(0).hp);
        // After "pete" the companion keeps the turn.
        assertTrue(battle.companionMode);
        row(3);
        Game.waitForSent(server, "petr");
        Game.waitFor("the player's menu", () -> battle.menuCursor == 0 && !battle.companionMode && battle.pendingActions.size() == 0);
        row(4);
        Game.waitForSent(server, "escape");
        Game.waitFor("the end of the fight", () -> battle.fightEnded);
        Game.waitFor("the map again", () -> GameCore.scene.screens.elementAt(0) instanceof MapView);
        MapView back = (MapView) GameCore.scene.screens.elementAt(0);
        Game.waitFor("the player", () -> back.focusActor != null && back.walkMode == 0);
        assertEquals(0, back.encounterRate);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.waitFor("a step", () -> back.focusActor.column == 6);
    }

    /**
     * Digit keys send their hotkey commands at once. After '1', the game plays the rounds itself
     * with menuCursor at -1 until the map returns, and the server must have received "eft" along
     * the way.
     */
    @Test
    public void autoBattleAndTheHotkeys() throws Exception {
        GameCore.instance.keyPressed('3');
        Game.waitForSent(server, "\u001cf3");
        GameCore.instance.keyPressed('7');
        Game.waitForSent(server, "\u001cf7");
        GameCore.instance.keyPressed('9');
        Game.waitForSent(server, "~f9");
        GameCore.instance.keyPressed('1');
        Game.waitForSent(server, "\u001cf1");
        Game.waitFor("auto battle", () -> GameCore.autoPlay && battle.menuCursor == -1);
        Game.waitFor("the rounds play to the end", () -> GameCore.scene.screens.elementAt(0) instanceof MapView);
        assertTrue(server.received().contains("eft"));
    }
}
