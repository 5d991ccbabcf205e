/*
 * Application entry point: starting creates the shared GameCore once and shows its canvas on every
 * start, while destroy clears GameCore's static running flag and instance; pausing does nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Heart extends MIDlet {
    public GameCore game;
    public Display display = null;

    public Heart() {
        display = Display.getDisplay(this);
    }
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        GameCore.running = false;
        GameCore.instance = null;
    }

    public void pauseApp() {

    }

    public void startApp() throws MIDletStateChangeException {
        if (game == null) {
            game = new GameCore(this, display);
        }
        display.setCurrent(GameCore.canvas);
    }
}
