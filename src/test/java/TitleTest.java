/*
 * These tests start a fresh client for each case against a GameServer on a free loopback port and
 * drive the title with key presses through Game. They check the page text the client shows, the
 * settings it saves through GameCore and the messages the server recorded. choose and
 * chooseAfterNetworkTest are also used by RoleTest; the second one expects the first visit to
 * items 0 to 2 to run the network test and show its notice before the settings info. A Game.start
 * with a third argument of true is used as a second start that keeps the settings saved by the
 * first one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The title, its network test, settings and login, website, help and about. */
public class TitleTest {
    /**
     * The page texts the helpers wait for: the network test notice and the settings info.
     */
    static final String TEST_NOTICE = "\u7f51\u7edc\u6d4b\u8bd5", SETTINGS = "\u8bbe\u7f6e\u4fe1\u606f";
    GameServer server;

    @Before
    public void startServer() throws Exception {
        server = new GameServer(0);
        server.start();
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    // Chooses title item n from item 0.
    static void choose(int n) throws Exception {
        // This counts from item 0, so it only reaches item n when the cursor is still on 0, as it
        // is on a freshly started title.
        for (int i = 0; i < n; i++) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
    }

    // Chooses an item 0-2 the first time: the network test runs, then the settings info shows.
    static void chooseAfterNetworkTest(int n) throws Exception {
        choose(n);
        Game.waitFor("the network test notice", () -> Game.page().contains(TEST_NOTICE));
        // FIRE dismisses the notice; once a test has finished, a later start skips the notice and
        // this helper would wait in vain.
        Game.press(Game.FIRE);
        Game.waitFor("the settings info", () -> Game.page().contains(SETTINGS));
    }

    @Test
    public void titleAnimatesAndItsCursorWrapsBothWays() throws Exception {
        Game.start("Heart", server.port());
        RoleSelectScreen title = Game.title();
        assertEquals(0, title.state);
        // The first cloud offset is kept so the wait can prove that the title animates on its own.
        int cloud = title.spriteOffsets[0];
        Game.waitFor("the clouds move", () -> title.spriteOffsets[0] != cloud);
        // UP from item 0 wraps to item 5 and DOWN from 5 wraps back to 0, so the title has six
        // items.
        Game.press(Game.UP);
        assertEquals(5, title.cursor);
        Game.press(Game.DOWN);
        assertEquals(0, title.cursor);
    }

    @Test
    public void firstRunTestsTheNetworkOnceAndASecondStartSkipsIt() throws Exception {
        Game.start("Heart", server.port());
        chooseAfterNetworkTest(0);
        // A passed test stores "1" for connection type 0 and sets ua_finish, which is what lets
        // the second start below skip the test.
        assertEquals("1", GameCore.getSetting("ua_ed0"));
        assertEquals("1", GameCore.getSetting("ua_finish"));
        assertTrue(Game.page().contains("\u7f51\u7edcA"));
        Game.start("Heart", server.port(), true);
        Game.press(Game.FIRE);
        Game.waitFor("the settings info at once", () -> Game.page().contains(SETTINGS));
    }

    @Test
    public void networkTestWithNoServerRecordsTheFailureAndTriesTheOtherTypeNext() throws Exception {
        int port = server.port();
        // With the port closed before the client starts, the test must fail: type 0 is stored as
        // "0" and ua_finish stays unset, so the next run tries type 1 and writes ua_ed1.
        server.close();
        Game.start("Heart", port);
        chooseAfterNetworkTest(0);
        assertEquals("0", GameCore.getSetting("ua_ed0"));
        assertNull(GameCore.getSetting("ua_finish"));
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.FIRE);
        Game.waitFor("the second test", () -> "0".equals(GameCore.getSetting("ua_ed1")));
    }

    @Test
    public void quickStartConnectsAndLogsInWithNoAccount() throws Exception {
        Game.start("Heart", server.port());
        chooseAfterNetworkTest(0);
        // FIRE on the settings info of item 0 logs in with no account; the server treats it as a
        // new account with no roles, so the client asks for a gender.
        Game.press(Game.FIRE);
        Game.waitFor("the login", () -> server.received().contains("login"));
        Game.waitFor("the new account's role creation", () -> Game.title().state == 60);
    }

    @Test
    public void accountLoginSavesTheAccountAndTheSettingsInfoShowsIt() throws Exception {
        Game.start("Heart", server.port());
        chooseAfterNetworkTest(1);
        Game.press(Game.FIRE);
        Game.enter("bob", "pw1");
        Game.waitFor("the login", () -> server.received().contains("login bob\u001epw1"));
        assertEquals("bob", GameCore.getSetting("usr"));
        assertEquals("pw1", GameCore.getSetting("pwd"));
        Game.start("Heart", server.port(), true);
        choose(1);
        Game.waitFor("the settings info", () -> Game.page().contains(SETTINGS));
        // After the restart the settings info shows the saved account after a colon, and FIRE
        // opens a Form whose first TextField already holds it.
        assertTrue(Game.page().contains(":bob\u001a"));
        Game.press(Game.FIRE);
        Game.waitFor("the form filled with the account", () -> GameCore.currentDialog instanceof javax.microedition.lcdui.Form);
        assertEquals("bob", ((javax.microedition.lcdui.TextField) ((javax.microedition.lcdui.Form) GameCore.currentDialog).get(0)).getString());
    }

    @Test
    public void anEmptyAccountFieldReturnsToTheTitleAndSavesNothing() throws Exception {
        Game.start("Heart", server.port());
        chooseAfterNetworkTest(1);
        Game.press(Game.FIRE);
        Game.enter("", "pw1");
        // The DOWN press only gives cursor 2 if the empty name returned to the title with the
        // cursor still on item 1.
        Game.press(Game.DOWN);
        assertEquals(0, Game.title().state);
        assertEquals(2, Game.title().cursor);
        assertNull(GameCore.getSetting("usr"));
        assertFalse(server.received().toString().contains("login"));
    }

    @Test
    public void websiteOpensTheSiteAndEndsTheGame() throws Exception {
        Vector urls = new Vector();
        // The listener collects each message text, so the test can see the address reported when
        // item 2 opens the website.
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> urls.addElement(text));
        Game.start("Heart", server.port());
        chooseAfterNetworkTest(2);
        Game.press(Game.FIRE);
        Game.waitFor("the game ends", () -> !GameCore.running);
        Game.waitFor("the site is opened", () -> urls.toString().contains("http://game.example"));
    }

    @Test
    public void networkSettingsSaveTheChosenTypeAndTheSettingsInfoShowsIt() throws Exception {
        Game.start("Heart", server.port());
        chooseAfterNetworkTest(0);
        // RIGHT_SOFT leaves the settings info for the title, so choose(3) counts from item 0.
        Game.press(Game.RIGHT_SOFT);
        choose(3);
        Game.waitFor("the network menu", () -> Game.page().startsWith("<menu(bg)(sel:0)") && GameCore.currentMenu != null);
        assertEquals(5, ((Vector) GameCore.currentMenu).size());
        // Three DOWN presses move from entry 0 of the five-entry network menu to entry 3, which is
        // saved as "3" under net; three UP presses return to entry 0, whose FIRE leads back to the
        // settings info.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("the choice is saved", () -> "3".equals(GameCore.getSetting("net")));
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        Game.waitFor("the settings info", () -> Game.page().contains(SETTINGS));
        assertTrue(Game.page().contains(":\u9ad8\u901f2"));
    }

    @Test
    public void helpShowsTheHelpText() throws Exception {
        Game.start("Heart", server.port());
        choose(4);
        Game.waitFor("the help page", () -> Game.page().contains("\u5e2e\u52a9\u4fe1\u606f\u001d(placeholder)"));
        Game.press(Game.FIRE);
        // FIRE closes the help page, leaving the page text empty.
        assertEquals("", Game.page());
    }

    @Test
    public void aboutShowsOverTheTitleAndAKeyClosesIt() throws Exception {
        Game.start("Heart", server.port());
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        // The about screen is pushed on top of the title in the scene's screen list; FIRE removes
        // it and leaves the title with its cursor still on item 5.
        assertTrue(GameCore.scene.screens.lastElement() instanceof AboutScreen);
        Game.press(Game.FIRE);
        assertEquals(1, GameCore.scene.screens.size());
        assertEquals(5, Game.title().cursor);
    }
}
