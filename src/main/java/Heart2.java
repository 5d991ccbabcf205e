import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Heart2 extends MIDlet {
    public Heart2() {}

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {}

    public void pauseApp() {}

    public void startApp() throws MIDletStateChangeException {
        String url = null;

        GameCore.loadSettings();
        String usr = GameCore.getSetting("usr");
        String pwd = GameCore.getSetting("pwd");
        url = "http://downloads.example/ad/hzwad.jsp";

        if (usr != null && pwd != null && usr.charAt(0)!=0x1f) {
            url = url + "?u=" + usr + "&p=" + pwd;
        }

        try {
            this.platformRequest(url);
            notifyDestroyed();
        } catch (ConnectionNotFoundException e) {
            Alert prompt = new Alert("");
            prompt.setTimeout(3000);
            prompt.setString("\u8bbf\u95ee\u5931\u8d25");
            Display.getDisplay(this).setCurrent(prompt);
        }
    }
}
