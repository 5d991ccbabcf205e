/*
 * Starts Heart to save an account in the record store, then restarts as Heart2 keeping those
 * records. The test waits for the emulator message whose text is the download address carrying the
 * saved values, with the password's '&' and space percent-encoded.
 */
import java.util.Vector;

import org.junit.Test;

/** Heart2 opens the download page with the account the game saved. */
public class Heart2Test {
    @Test
    public void opensTheDownloadPageWithTheSavedAccount() throws Exception {
        Vector urls = new Vector();
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> urls.addElement(text));
        Game.start("Heart", 9);
        GameCore.writeRecord("usr", "bob");
        GameCore.writeRecord("pwd", "p&w 1");
        Game.start("Heart2", 9, true);
        Game.waitFor("the download page", () -> urls.toString().contains("https://downloads.example/ad/hzwad.jsp?u=bob&p=p%26w%201"));
    }
}
