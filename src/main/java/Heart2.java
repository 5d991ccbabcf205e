/*
 * A separate entry point that opens a web page through the platform, adding the saved account name
 * and password as percent-encoded query parameters when they are stored, then exits. If the
 * platform cannot make the request, it shows a brief alert instead.
 */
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
        url = "https://downloads.example/ad/hzwad.jsp";

        // The account is left off when either setting is missing or the name begins with character
        // 0x1f.
        if (usr != null && pwd != null && usr.charAt(0)!=0x1f) {
            url = url + "?u=" + encode(usr) + "&p=" + encode(pwd);
        }

        try {
            this.platformRequest(url);
            // The midlet exits only after the request is accepted; on failure it stays open to
            // show the three-second alert.
            notifyDestroyed();
        } catch (ConnectionNotFoundException e) {
            Alert prompt = new Alert("");
            prompt.setTimeout(3000);
            prompt.setString("\u8bbf\u95ee\u5931\u8d25");
            Display.getDisplay(this).setCurrent(prompt);
        }
    }

    // Percent-encodes the UTF-8 bytes of s, so the account reaches the page as it was saved.
    private static String encode(String s) {
        StringBuffer sb = new StringBuffer();
        byte[] bytes;
        try {
            bytes = s.getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Falls back to the platform's default charset.
            bytes = s.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0) {
                sb.append((char) c);
            } else {
                // Other bytes become '%' and two hex digits from their high and low nibbles: byte
                // 0xE4 gives 14 and 4, so "%E4", and a space gives "%20".
                sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
            }
        }
        return sb.toString();
    }
}
