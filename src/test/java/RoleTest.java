/*
 * These tests drive the role screens of the client against a GameServer bound to port 0 on
 * loopback, so each run gets a free port that server.port() hands to Game.start. Before each test,
 * logIn picks the account login title item, signs in as "amy" and waits for state 60, the gender
 * choice a new account starts in. The create helper and the tests then press keys and check both
 * what the server recorded and the fields of the shared RoleSelectScreen. After each test the
 * server socket is closed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The role list, entering the game, deleting and creating roles. */
public class RoleTest {
    GameServer server;
    RoleSelectScreen title;

    @Before
    public void logIn() throws Exception {
        server = new GameServer(0);
        server.start();
        Game.start("Heart", server.port());
        title = Game.title();
        // Item 1 is the account login; the FIRE press after the settings info opens the form that
        // Game.enter fills.
        TitleTest.chooseAfterNetworkTest(1);
        Game.press(Game.FIRE);
        Game.enter("amy", "pw");
        Game.waitFor("the gender choice", () -> title.state == 60);
    }

    @After
    public void stopServer() throws Exception {
        server.close();
    }

    // Creates a role of gender 0 or 1 with the name given.
    void create(int gender, String name) throws Exception {
        // A single DOWN is enough because the helper is only called with gender 0 or 1, so the
        // cursor is either already on the wanted choice or on the other one.
        if (title.cursor != gender) {
            Game.press(Game.DOWN);
        }
        Game.press(Game.FIRE);
        Game.enter(name);
        Game.waitFor("the role list", () -> title.state == 80);
    }

    @Test
    public void createAskGenderAndNameAndSendsThem() throws Exception {
        create(1, "Ben");
        // Gender 1 goes out as figure id 53, so "Ben" is sent as "<create>53:Ben" and listed as
        // "[0153:Ben": slot 01, then the id and the name.
        assertTrue(server.received().contains("<create>53:Ben"));
        assertEquals("[0153:Ben", title.roleNames[0]);
        // One role gives a count of 2 because the row after the last role is the entry that starts
        // a new role, as the browsing test shows.
        assertEquals(2, title.roleCount);
    }

    @Test
    public void anEmptyNameReturnsToTheGenderChoice() throws Exception {
        Game.press(Game.FIRE);
        Game.enter("");
        // The DOWN press only moves the cursor from 0 to 1 if the empty name really led back to
        // the gender choice.
        Game.press(Game.DOWN);
        assertEquals(60, title.state);
        assertEquals(1, title.cursor);
    }

    @Test
    public void withAnExistingRoleTheChosenIdIsSent() throws Exception {
        // The console line goes to the client as it is and gives it an existing role; FIRE then
        // sends that role's id, 54.
        server.console("<r>create 1");
        Game.waitFor("the existing role", () -> title.hasExistingRole);
        Game.press(Game.FIRE);
        Game.waitFor("the role list", () -> title.state == 80);
        assertTrue(server.received().contains("54"));
    }

    @Test
    public void roleListBrowsesAndBackReturnsToTheTitle() throws Exception {
        create(0, "Amy");
        // UP from the first row wraps to the last row, the new-role entry at index 1.
        Game.press(Game.UP);
        assertEquals(1, title.cursor);
        Game.press(Game.FIRE);
        Game.waitFor("the gender choice for the new role", () -> title.state == 60);
        create(1, "Bo");
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        assertEquals(90, title.state);
        assertEquals(1, title.selectedRole);
        // RIGHT_SOFT backs out one level at a time: from the selected role (90) to the list (80),
        // then to the title (0), which also resets GameCore.loginStep.
        Game.press(Game.RIGHT_SOFT);
        assertEquals(80, title.state);
        Game.press(Game.RIGHT_SOFT);
        assertEquals(0, title.state);
        assertEquals(0, GameCore.loginStep);
    }

    @Test
    public void deleteSendsDelAndTheListComesBackUpdated() throws Exception {
        create(0, "Amy");
        Game.press(Game.UP);
        Game.press(Game.FIRE);
        create(1, "Bo");
        Game.press(Game.FIRE);
        Game.press(Game.DOWN);
        Game.press(Game.FIRE);
        Game.waitFor("the updated list", () -> title.state == 80);
        // Deleting the first role moves "Bo" into slot 01 and leaves the second name slot empty.
        assertTrue(server.received().contains("del 1"));
        assertEquals("[0153:Bo", title.roleNames[0]);
        assertNull(title.roleNames[1]);
    }

    @Test
    public void enteringTheGameHandsOverToTheMap() throws Exception {
        create(0, "Amy");
        Game.press(Game.FIRE);
        // The second FIRE enters the game with the chosen role, which sends "sel 1"; success is
        // judged by a MapView becoming the first screen of the scene.
        Game.press(Game.FIRE);
        assertTrue(server.received().contains("sel 1"));
        Game.waitFor("the map screen", () -> GameCore.scene.screens.elementAt(0) instanceof MapView);
    }
}
