import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The map, walking, talking, triggers, encounters, stories and server text. */
public class MapTest {
    GameServer server;
    MapView map;
    NpcDialog player;

    @Before
    public void enterGame() throws Exception {
        server = new GameServer(0);
        server.start();
        Game.start("Heart", server.port());
        map = Game.enterGame("Ann");
        player = map.focusActor;
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    // Presses a direction until the player stands still after it.
    void step(int key) throws Exception {
        Game.press(key);
        Game.waitFor("the player stops", () -> player.mapX == player.posX && player.mapY == player.posY);
    }

    NpcDialog figure(int id) {
        for (int i = 0; i < map.actors.size(); i++) {
            if (((NpcDialog) map.actors.elementAt(i)).id == id) {
                return (NpcDialog) map.actors.elementAt(i);
            }
        }
        return null;
    }

    static String hex(int... bytes) {
        StringBuilder sb = new StringBuilder("hex ");
        for (int b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    @Test
    public void enteringDownloadsTheMapOnceAndShowsItsTilesDecorAndFigures() throws Exception {
        assertEquals(1, server.received().stream().filter(s -> s.equals("#map 60 town.sj")).count());
        assertEquals(12, map.mapWidthTiles);
        assertEquals(1, map.tileSets.length);
        assertEquals(1, map.decorImages.size() / 2);
        assertEquals(4, map.animatedCells.size());
        assertEquals(3, map.actors.size());
        assertEquals("\u52c7\u8005", player.labels[0]);
        assertEquals(5, player.column);
        Game.waitFor("the figures arrive", () -> NpcDialog.lookup("12") != null);
        assertEquals(24, NpcDialog.lookup("12").width);
    }

    @Test
    public void walkingFollowsThePassageFlagsAndTellsTheServer() throws Exception {
        step(Game.UP);
        Game.waitForSent(server, "#7");
        assertEquals(5, player.row);
        step(Game.UP);
        assertEquals(4, player.row);
        Game.waitForSent(server, "#1");
        step(Game.UP);
        step(Game.UP);
        step(Game.UP);
        step(Game.UP);
        assertEquals(1, player.row);
        step(Game.RIGHT);
        step(Game.RIGHT);
        step(Game.RIGHT);
        step(Game.RIGHT);
        assertEquals(8, player.column);
        Game.waitFor("the view follows the player", () -> map.viewX == 16);
    }

    @Test
    public void lockedInputSaysTheFigureCannotWalk() throws Exception {
        server.console("<r>wait 5,x,*");
        Game.waitFor("the lock", () -> GameCore.inputLocked);
        Game.press(Game.UP);
        Game.waitFor("the notice", () -> Game.page().equals("<pmg>\u4f60\u73b0\u5728\u8fd8\u4e0d\u80fd\u8d70\u52a8"));
    }

    @Test
    public void bumpingNpcsShowsTheDefaultLineTheMenuOrAsksTheServer() throws Exception {
        step(Game.RIGHT);
        step(Game.RIGHT);
        assertEquals(5, player.column);
        Game.waitFor("the default line", () -> Game.page().startsWith("<pmg>{.12}\u6751\u6c11\u001a"));
        Game.press(Game.FIRE);
        step(Game.LEFT);
        step(Game.LEFT);
        Game.waitFor("the option menu", () -> Game.page().equals("<menu(g:a)>{.11}\u5546\u4eba|[npc 1001 a]A|[npc 1001 b]B|[npc 1001 x]\u95ee\u8def"));
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitForSent(server, "npc 1001 b");
        Game.waitFor("the answer", () -> Game.page().startsWith("<pmg>\u4e1c\u8fb9"));
        Game.press(Game.FIRE);
        server.console("<r>npc 1002:z");
        Thread.sleep(300);
        step(Game.RIGHT);
        step(Game.RIGHT);
        Game.waitForSent(server, "o 1 1002");
        Game.waitFor("the answer and the unlock", () -> Game.page().startsWith("<pmg>{.12}") && !GameCore.inputLocked);
    }

    @Test
    public void triggersSendTheirValueAndATeleportLoadsTheNextMap() throws Exception {
        step(Game.DOWN);
        step(Game.DOWN);
        Game.waitForSent(server, "t l 1500");
        assertFalse(GameCore.inputLocked);
        for (int key : new int[] { Game.RIGHT, Game.RIGHT, Game.DOWN, Game.DOWN, Game.DOWN, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT }) {
            step(key);
        }
        Game.waitForSent(server, "t l 2001");
        Game.waitFor("the field map and its encounter rate", () -> map.mapWidthTiles == 10 && map.actors.size() == 1 && map.encounterRate == 3);
        assertFalse(GameCore.inputLocked);
        // Any field step may start a battle; the encounter has its own test.
        server.console("<r>monster 0");
        Game.waitFor("no encounters", () -> map.encounterRate == 0);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.waitFor("a step on the new map", () -> map.focusActor.column == 2);
    }

    @Test
    public void anEncounterSendsKillAndTheBattleStartsOnCombat() throws Exception {
        server.console("<r>monster 1");
        server.console("<r>killcycle 0");
        Game.waitFor("the encounter rate", () -> map.encounterRate == 1 && MapView.killCycleLength == 0);
        step(Game.UP);
        Game.press(Game.UP);
        Game.waitForSent(server, "kill");
        Game.waitFor("the battle", () -> GameCore.scene.screens.elementAt(0) instanceof BattleScreen);
        assertEquals(1, ((BattleScreen) GameCore.scene.screens.elementAt(0)).playerId);
    }

    @Test
    public void aStoryPlaysItsLinesInOrderAndEndsWithStoryend() throws Exception {
        for (String line : new String[] { "<a>c \u72d7 11 0 200 7 7", "<a>k 3", "<a>z 2 1 0", "<a>m 200 8", "<a>w 2", "<a>t 3",
                "<a>s 100 <pmg>\u6545\u4e8b", "<a>d 200", "<a>n done" }) {
            server.console(line);
        }
        Game.waitFor("the story shows its line", () -> Game.page().equals("<pmg>\u6545\u4e8b"));
        assertEquals("tou3", map.overlayName);
        assertTrue(map.viewX > 0);
        Game.waitFor("the figure walked right", () -> map.actors.size() == 4 && figure(200).column == 8);
        assertFalse(server.received().toString().contains("storyend"));
        Game.press(Game.FIRE);
        Game.waitForSent(server, "storyend done");
        assertEquals(3, map.actors.size());
        assertNull(map.storyQueue);
    }

    @Test
    public void withoutThePlayersFigureKeysAndAStoryEndKeepTheGameRunning() throws Exception {
        server.console("<r>walk 99");
        Game.waitFor("no figure to follow", () -> map.focusActor == null);
        Game.press(Game.UP);
        server.console("<a>k 1");
        server.console("<a>n done");
        Game.waitForSent(server, "storyend done");
        Game.press(Game.UP);
    }

    @Test
    public void theCountdownShowsThenSendsItsCommand() throws Exception {
        server.console("<r>wait 1,go on,*s");
        Game.waitFor("the countdown", () -> MapView.countdownTicks > 0);
        assertTrue(GameCore.inputLocked);
        Game.waitForSent(server, "go on");
        assertFalse(GameCore.inputLocked);
    }

    @Test
    public void mapUpdatesMoveRenameChangeAndRemoveFiguresTilesAndTriggers() throws Exception {
        server.console(hex(7, 127, 0xe9, 0x03, 9, 8, 0, 0, 6));
        server.console(hex(13, 127, 0xea, 0x03, 128 + 4, 'B', 'o', 'b', 0));
        server.console(hex(19, 127, 0xe9, 0x03, 14));
        server.console(hex(27, 2, 2, 0));
        server.console(hex(29, 3, 3, 127, 0xd0, 0x07));
        server.console(hex(6, 1, 127, 0xea, 0x03));
        server.console("<r>hide 1");
        server.console("<r>stop");
        Game.waitFor("the removal", () -> map.actors.size() == 1);
        assertEquals(0, map.tileCells[(2 * 12 + 2) * 4 + 3]);
        assertEquals(2000, map.findTriggerValue(6, 6, 0));
        assertEquals(0, map.decorRecords[10]);
        assertEquals(-4, map.walkMode);
        server.console(hex(7, 127, 0xe9, 0x03, 9, 8, 0, 0, 6));
        server.console("<r>turn 1");
        server.console("<r>walk 1");
        Game.waitFor("walking again", () -> map.walkMode == 0);
    }

    @Test
    public void packetsReadOneByteValuesMarkedSixteenBitValuesAndStrings() throws Exception {
        server.console(hex(4, 128 + 3, 'N', 'o', 0, 20, 2, 127, 0x34, 0x12, 3, 2));
        Game.waitFor("the figure", () -> map.actors.size() == 4);
        NpcDialog added = figure(0x234);
        assertEquals("No", added.labels[0]);
        assertEquals("20", added.personName);
        assertEquals(0x234, added.id);
        assertEquals(3, added.column);
        server.console(hex(13, 127, 0x34, 0x02, 128 + 4, 'Z', 'e', 'd', 0));
        Game.waitFor("the new name", () -> "Zed".equals(added.labels[0]));
        // The top bits of a marked id pick the name color; figures from 1000 on have one label.
        server.console(hex(4, 128 + 3, 'H', 'i', 0, 20, 2, 127, 0x35, 0xa2, 3, 3));
        server.console(hex(4, 128 + 4, 'N', 0x1d, 'o', 0, 20, 2, 127, 0xe9, 0x07, 4, 3));
        Game.waitFor("the two figures", () -> map.actors.size() == 6);
        assertEquals(0x00ffff, figure(0x235).labelColors[0]);
        assertEquals(1, figure(2025).labels.length);
        assertEquals("N", figure(2025).labels[0]);
    }

    @Test
    public void mapKeysSendTheirCommands() throws Exception {
        GameCore.instance.keyPressed('3');
        Game.waitForSent(server, "\u001c3");
        GameCore.instance.keyPressed('5');
        Game.waitForSent(server, "~5");
        Game.press(Game.LEFT_SOFT);
        Game.waitForSent(server, "\u001c1");
        Game.press(Game.RIGHT_SOFT);
        Game.waitForSent(server, "\u001c0");
        GameCore.writeRecord("#rset", "1");
        Game.press(Game.RIGHT_SOFT);
        Game.waitForSent(server, "m5 2");
    }

    @Test
    public void gridsMoveSelectCancelAndScroll() throws Exception {
        step(Game.LEFT);
        step(Game.LEFT);
        Game.waitFor("the option menu", () -> Game.page().startsWith("<menu"));
        Game.press(Game.FIRE);
        Game.waitFor("the grid", () -> GameCore.scene.screens.lastElement() instanceof SelectionGrid);
        Game.press(Game.DOWN);
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.waitForSent(server, "grid 2");
        assertEquals(1, GameCore.scene.screens.size());
        server.console("<table(cells:14*2)(x:r )(row)(align:c)>|[1]a|b/|[2]c|d/|[3]e/|[4]f/|[5]g/|[6]h/|[7]i/|[8]j/|[9]k/|[10]l/|[11]m/|[12]n/|[13]o/|[14]p");
        Game.waitFor("the second grid", () -> GameCore.scene.screens.lastElement() instanceof SelectionGrid);
        // Longer than the screen: the down arrow shows.
        javax.microedition.lcdui.Image shot = javax.microedition.lcdui.Image.createImage(GameCore.screenWidth, GameCore.screenHeight);
        javax.microedition.lcdui.Graphics g = shot.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        ((SelectionGrid) GameCore.scene.screens.lastElement()).paint(g);
        int[] pixel = new int[1];
        shot.getRGB(pixel, 0, 1, GameCore.screenWidth - 6, GameCore.screenHeight - 28, 1, 1);
        assertEquals(0xffffff, pixel[0] & 0xffffff);
        for (int i = 0; i < 11; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.RIGHT);
        Game.press(Game.FIRE);
        Game.waitForSent(server, "r 12");
        server.console("<table(cells:1*1)(x:r )>T|[1]a");
        Game.waitFor("the third grid", () -> GameCore.scene.screens.lastElement() instanceof SelectionGrid);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForSent(server, "r ?");
        assertEquals(1, GameCore.scene.screens.size());
    }

    @Test
    public void serverTextShowsPagesWithSoftKeysNoticesAndRichText() throws Exception {
        server.console("<pmg(c:[yes]\u662f|[no]\u5426)>\u001b1red{ok}{.10}{`dh}");
        Game.waitFor("the page", () -> GameCore.currentDialog != null);
        RichTextLayout line = (RichTextLayout) ((java.util.Vector) GameCore.currentDialog).elementAt(0);
        assertEquals("\u001b9\t\t\u001b1\tred\t\u00010\t\t\u000410\t\t", line.markup);
        // A scrolling line that fits stays in place.
        RichTextLayout fits = new RichTextLayout();
        fits.wrapText("ok", 0, 100, '9', '9');
        for (int i = 0; i < 20; i++) {
            fits.draw(javax.microedition.lcdui.Image.createImage(8, 8).getGraphics(), 0xffffff, 0, 0, true);
        }
        assertEquals(0, fits.scrollOffset);
        Game.press(Game.RIGHT_SOFT);
        Game.waitForSent(server, "no");
        server.console("<menu(x:m )>\u83dc\u5355|[1]\u4e00|[2]\u4e8c");
        Game.waitFor("the menu", () -> GameCore.currentMenu != null);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitForSent(server, "m 2");
        server.console("<msg>\u901a\u77e5");
        Game.waitFor("the notice scrolls in", () -> GameCore.infoPanel.layout != null && "\u901a\u77e5".equals(GameCore.infoPanel.layout.plainText));
        assertNotNull(GameCore.getImage("dh"));
    }
}
