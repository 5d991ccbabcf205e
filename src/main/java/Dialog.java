/*
 * Holds queued pages in messages, and update opens the first one whenever none is waiting. Text
 * and menu pages become RichTextLayout rows in GameCore.currentDialog and currentMenu, which paint
 * and handleKey read each frame; input pages hand the display to a Form or TextBox and answer
 * through commandAction; table pages push a SelectionGrid screen and close at once. Closing
 * removes the page, clears both shared fields and brings the canvas back.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Shows message markup one page at a time over the screen: "<pmg" message boxes, "<menu" lists,
 * "<input" and "<input2" text entry, and "<table" grids. A page stays in messages while it shows;
 * confirming runs its action through postCommand.
 */
public final class Dialog implements CommandListener {
    /**
     * Pages still to show; the first is the one showing while waiting is true.
     */
    public Vector messages = new Vector();
    public boolean waiting;
    public boolean cacheCleared;
    public Object pendingFight;
    public String hint;
    public int scrollPos;
    public boolean autoScroll;
    public int selected;
    /**
     * Text from the tag's x option, put before a menu item's action and before typed input.
     */
    public String prefix;
    /**
     * Left action, left label, right action, right label, in the order Choices.create returns
     * them.
     */
    public String[] softKeys;
    Command okCommand = new Command("\u786e\u5b9a", Command.OK, 1);
    private Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 1);

    public final void showPmgLine(String s) {
        messages.addElement(s);
    }

    // Notices scroll in the info panel; any other line is queued as a page.
    public final void showLine(String s) {
        if (s.startsWith("<msg") || s.startsWith("<smg")) {
            // substring(5) drops the five-character tag, so "<msg>Level up" queues "Level up".
            GameCore.infoPanel.queue.addElement(s.substring(5));
        } else {
            showPmgLine(s);
        }
    }

    // Shows s at once, ahead of the queued pages.
    public final void showDialog(String s) {
        messages.insertElementAt(s, 0);
        // Clearing waiting makes the next update open s; the page that was showing moves to second
        // place and opens again after s closes.
        waiting = false;
    }

    /** Opens the next page and closes one that was shut from outside; true while a page shows. */
    public final boolean update() {
        // A page is waiting but both shared fields are empty, so something else shut it and it is
        // dropped here.
        if (waiting && GameCore.currentDialog == null && GameCore.currentMenu == null) {
            close();
        }
        // Table pages close inside open, so one call can take several of them; any other page sets
        // waiting and ends the loop.
        while (!waiting && messages.size() > 0) {
            open((String) messages.firstElement());
        }
        // True while any page is queued, which makes the frame loop give the key to this dialog
        // instead of the top screen.
        return messages.size() > 0;
    }

    private void close() {
        if (messages.size() > 0) {
            messages.removeElementAt(0);
        }
        waiting = false;
        GameCore.currentDialog = null;
        GameCore.currentMenu = null;
        if (GameCore.display.getCurrent() != GameCore.canvas) {
            GameCore.display.setCurrent(GameCore.canvas);
        }
    }

    // The value of option (name:value) in the tag, or otherwise when it has none.
    private static String option(String tag, String name, String otherwise) {
        int i = tag.indexOf("(" + name + ":");
        // For tag "<menu(sel:2)>" and name sel, i is at "(sel:", the value starts name.length() +
        // 2 characters on and stops at the next ')', giving "2".
        return i < 0 ? otherwise : tag.substring(i + name.length() + 2, tag.indexOf(')', i));
    }

    private void open(String s) {
        waiting = true;
        selected = 0;
        scrollPos = 0;
        int end = s.indexOf('>');
        String tag = s.substring(0, end + 1);
        String body = s.substring(end + 1);
        prefix = option(tag, "x", "");
        // Menus default to a left and a right key; other pages get a left key and an empty right
        // one, which Choices turns into nulls, so the right key then posts nothing and only
        // closes.
        String keys = option(tag, "c", s.startsWith("<menu") ? "[]\u786e\u5b9a|[]\u8fd4\u56de" : "[]\u786e\u5b9a|");
        softKeys = Choices.create(keys.substring(0, keys.indexOf('|')), keys.substring(keys.indexOf('|') + 1));
        if (s.startsWith("<table")) {
            SelectionGrid grid = new SelectionGrid();
            if (grid.loadLayout(s)) {
                GameCore.scene.screens.addElement(grid);
            }
            // The grid is a screen of its own, so the page leaves the queue right away.
            close();
        } else if (s.startsWith("<input2")) {
            Form form = new Form(option(tag, "t", ""));
            int note = body.indexOf('\u001f');
            Tokenizer.start(note < 0 ? body : body.substring(0, note), 0, "\u001e");
            for (String field; (field = Tokenizer.next()) != null;) {
                int split = field.indexOf('\u001d');
                form.append(new TextField(split < 0 ? field : field.substring(0, split), split < 0 ? "" : field.substring(split + 1), 24,
                        TextField.ANY));
            }
            if (note >= 0) {
                form.append(new StringItem(null, body.substring(note + 1)));
            }
            showInput(form);
        } else if (s.startsWith("<input")) {
            // The box's maximum size is the number in the tag's last parentheses, so
            // "<input(16)>Name" gives a 16-character box titled Name.
            int size = Integer.parseInt(tag.substring(tag.lastIndexOf('(') + 1, tag.lastIndexOf(')')));
            showInput(new TextBox(body, "", size, TextField.ANY));
        } else {
            Vector lines = new Vector();
            Vector items = new Vector();
            int item = body.indexOf("|[");
            String text = item < 0 || !s.startsWith("<menu") ? body : body.substring(0, item);
            int width = GameCore.screenWidth - 16;
            int title = text.indexOf('\u001d');
            addLines(lines, text.substring(0, Math.max(title, 0)), '3', width);
            addLines(lines, text.substring(title + 1), '9', width);
            // For body "Choose|[buy]Buy|[sell]Sell" this gives item actions buy and sell with
            // labels Buy and Sell.
            for (; item >= 0 && s.startsWith("<menu"); item = body.indexOf("|[", item + 1)) {
                int close = body.indexOf(']', item);
                int next = body.indexOf("|[", item + 1);
                RichTextLayout label = new RichTextLayout();
                label.wrapText(body.substring(close + 1, next < 0 ? body.length() : next), 0, width, '9', '9');
                label.action = body.substring(item + 2, close);
                items.addElement(label);
            }
            GameCore.currentDialog = lines;
            GameCore.currentMenu = s.startsWith("<menu") ? items : null;
            selected = Integer.parseInt(option(tag, "sel", "0"));
            // An out-of-range sel, and any sel on a page without items, falls back to 0.
            if (selected < 0 || selected >= items.size()) {
                selected = 0;
            }
        }
    }

    // Wraps text into lines of the given width, in colour digit escape.
    private static void addLines(Vector lines, String text, char escape, int width) {
        for (int pos = 0; pos < text.length();) {
            RichTextLayout line = new RichTextLayout();
            pos = line.wrapText(text, pos, width, escape, escape);
            lines.addElement(line);
        }
    }

    private void showInput(Displayable input) {
        // With a Displayable here, handleKey and paint leave the page alone, and update does not
        // treat it as shut.
        GameCore.currentDialog = input;
        input.addCommand(okCommand);
        input.addCommand(backCommand);
        input.setCommandListener(this);
        GameCore.display.setCurrent(input);
    }

    // OK sends the prefix and the typed text, two fields joined by \u001e; back only closes.
    public final void commandAction(Command c, Displayable d) {
        if (c == okCommand) {
            StringBuffer sb = new StringBuffer(prefix);
            if (d instanceof TextBox) {
                sb.append(((TextBox) d).getString());
            } else {
                Form form = (Form) d;
                for (int i = 0; i < form.size(); i++) {
                    if (form.get(i) instanceof TextField) {
                        sb.append(i > 0 ? "\u001e" : "").append(((TextField) form.get(i)).getString());
                    }
                }
            }
            GameCore.postCommand(sb.toString());
        }
        close();
    }

    public final void handleKey(int key) {
        if (key == -1000 || !waiting || GameCore.currentDialog instanceof Displayable) {
            return;
        }
        int action = GameCore.routeKey(key);
        Vector items = (Vector) GameCore.currentMenu;
        int count = items == null ? ((Vector) GameCore.currentDialog).size() : items.size();
        if (action == Canvas.UP || action == Canvas.DOWN) {
            if (items == null) {
                scrollPos = action == Canvas.UP ? Math.max(0, scrollPos - 1) : Math.min(count - 1, scrollPos + 1);
            } else {
                // Menu selection wraps: with 3 items, up from 0 gives (0 + 2) % 3 = 2.
                selected = (selected + (action == Canvas.UP ? count - 1 : 1)) % count;
            }
        } else if (action == Canvas.FIRE || key == -6) {
            // Key code -6 confirms like FIRE; a plain page runs its left action, a menu runs
            // prefix plus the item's action.
            String command = items == null ? softKeys[0] : prefix + ((RichTextLayout) items.elementAt(selected)).action;
            close();
            GameCore.postCommand(command);
        } else if (key == -7) {
            close();
            GameCore.postCommand(softKeys[2]);
        }
    }

    public final void paint(Graphics g) {
        if (!waiting || !(GameCore.currentDialog instanceof Vector)) {
            return;
        }
        Vector lines = (Vector) GameCore.currentDialog;
        Vector items = (Vector) GameCore.currentMenu;
        int rows = (GameCore.screenHeight - 40) / (GameCore.lineHeight + 2);
        // For menus the window ends at the selected item: with 8 rows, 3 text lines and selected
        // 6, first is 2 and rows 2 to 9 show, the last being item 6.
        int first = items == null ? scrollPos : Math.max(0, selected - rows + lines.size() + 1);
        int shown = Math.min(rows, lines.size() + (items == null ? 0 : items.size()) - first);
        int height = shown * (GameCore.lineHeight + 2) + 8;
        int y = GameCore.screenHeight - 20 - height;
        g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        g.setColor(0x102040);
        g.fillRoundRect(4, y, GameCore.screenWidth - 8, height, 8, 8);
        g.setColor(0xffffff);
        g.drawRoundRect(4, y, GameCore.screenWidth - 8, height, 8, 8);
        y += 4;
        for (int i = first; i < first + shown; i++) {
            RichTextLayout line = (RichTextLayout) (i < lines.size() ? lines.elementAt(i) : items.elementAt(i - lines.size()));
            if (items != null && i - lines.size() == selected) {
                g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                g.setColor(0x21849c);
                g.fillRect(8, y, GameCore.screenWidth - 16, line.lineHeight);
            }
            line.draw(g, 0xffffff, 8, y, false);
            y += line.lineHeight;
        }
        GameCore.ui.drawSoftKeys(g, softKeys[1], softKeys[3], false);
    }
}
