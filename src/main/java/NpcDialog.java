/*
 * Holds one map figure's state (labels, position, facing, animation phase, bubble text and dialog
 * spec) plus static stores for animation sets and shared fallback messages. lookup tries the name
 * cache, then GameCore.loadAnimation, then the recentEntries list, and otherwise queues a single
 * server request through missingName; store adds server-sent data to that list and reports the
 * held names. Each frame, update takes queued pendingMoves one character at a time, calling move
 * or step only once mapX/mapY have reached posX/posY. move checks map flags, triggers and actors
 * before changing posX/posY and posts the matching command strings. getText and defaultMessage
 * turn the text field and labels into dialog markup, while init and initLayouts parse the label
 * and bubble string.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class NpcDialog {
    /**
     * Animation sets keyed by name; only successful GameCore.loadAnimation results from lookup are
     * put here, and trimCache empties it.
     */
    private static Hashtable cache = new Hashtable();
    /**
     * Animation sets received through store, kept in use order with the most recently used at the
     * end, so index 0 is the first dropped.
     */
    private static Vector recentEntries = new Vector();
    /**
     * Shared fallback texts used by defaultMessage when a figure's text is null; setMessages
     * replaces the whole list.
     */
    public static Vector messages;
    /**
     * Name of the animation set requested from the server in lookup; while it is non-null, lookup
     * queues no other request.
     */
    public static String missingName;
    public String personName;
    public String effectName;
    public short id;
    public short kind;
    public short nodeId;
    /**
     * Standing phases are 0 (down), 2 (up), 4 (left) and 6 (right); update lowers an odd value to
     * the even one below it when the figure stops.
     */
    public byte phase;
    public String[] labels;
    public int[] labelWidths;
    public int[] labelColors;
    public int column;
    public int row;
    /**
     * mapX/mapY hold where the current step started and posX/posY where it ends, both in half-cell
     * units; update treats the figure as moving while they differ.
     */
    public int mapX;
    public int mapY;
    public int posX;
    public int posY;
    public boolean active;
    /**
     * Queued actions read by update, one character per call: 'a' to 'd' face up, down, left,
     * right; '1' to '4' walk with passage checks; '5' to '8' step without them.
     */
    public String pendingMoves;
    /**
     * Dialog spec read by getText: null, a "<pmg" prefix, an "x" prefix, or option letters 'a' to
     * 'r' optionally followed by ";[key]label" segments.
     */
    public String text;
    public boolean locked;
    public int facing;
    public int previousFacing;
    public byte slotF;
    public byte effectFrame;
    public byte effectX;
    public byte effectY;
    public int spriteWidth;
    public int spriteHeight;
    public boolean hasChoices;
    public boolean pet;
    public boolean enabled;
    public int bubbleTimer;
    public int bubbleX = -1000;
    public int bubbleY = -1000;
    public RichTextLayout[] layouts = null;
    public int pending;
    // Battle fighters only
    public int hp;
    public int maxHp;
    public boolean defending;
    public boolean targeted;
    public int side;
    public int stepSize;
    public int baseX;
    public int baseY;
    public int x;
    public int y;
    public int statusFlags;

    /**
     * Sets found in recentEntries are returned without being added to cache, so later lookups
     * reach findCached again and refresh their use order.
     */
    public static AnimationSet lookup(String name) {
        AnimationSet cached;
        if ((cached = (AnimationSet) cache.get(name)) != null)
            return cached;
        AnimationSet loaded;
        if ((loaded = GameCore.loadAnimation(name)) != null) {
            cache.put(name, loaded);
            return loaded;
        }
        AnimationSet fromRecent;
        if ((fromRecent = findCached(name)) != null)
            return fromRecent;
        // Request the missing entry once from the server
        if (!name.equals(missingName) && recentEntries.size() < 30 && missingName == null) {
            missingName = name;
            // The queued text is "#ch 60 " followed by the name; no request is made once
            // recentEntries holds 30 or more sets.
            GameCore.pendingCommands.addElement(new StringBuffer().append("#ch 60 ").append(name).toString());
        }
        return null;
    }

    public static void store(String name, byte[] data) {
        // With 30 held, adding makes 31; at 31 the oldest goes first, so the list stays at 31 or
        // fewer.
        if (recentEntries.size() > 30)
            recentEntries.removeElementAt(0);
        StringBuffer names = new StringBuffer();
        int found = 0;
        for (int idx = 0; idx < recentEntries.size(); idx++) {
            AnimationSet entry = (AnimationSet) recentEntries.elementAt(idx);
            if (name.equals(entry.name)) {
                found = 1;
                // A same-named entry is replaced in place, keeping its position in the use order.
                recentEntries.setElementAt(new AnimationSet(data, name), idx);
            }
            // Every existing name is followed by a comma and a newly added name ends the list,
            // e.g. storing "c" into [a, b] posts "#chs a,b,c".
            names.append(entry.name);
            names.append(",");
        }
        if (found == 0) {
            recentEntries.addElement(new AnimationSet(data, name));
            names.append(name);
        }
        GameCore.postCommand(new StringBuffer().append("#chs ").append(names.toString()).toString());
    }

    private static AnimationSet findCached(String name) {
        // Scans from the newest end, so the most recently used copy of a name is found first.
        for (int idx = recentEntries.size() - 1; idx >= 0; idx--) {
            AnimationSet entry = (AnimationSet) recentEntries.elementAt(idx);
            if (name.equals(entry.name)) {
                // Move the hit to the end as most recently used
                recentEntries.removeElementAt(idx);
                recentEntries.addElement(entry);
                return entry;
            }
        }
        return null;
    }

    /**
     * Empties the name cache fully but removes at most one recentEntries item, the oldest, and
     * only when 30 or more are held.
     */
    public static void trimCache() {
        cache.clear();
        if (recentEntries.size() >= 30)
            recentEntries.removeElementAt(0);
    }

    /**
     * Returns 2 while the figure is moving or still has queued moves and 0 once it rests with
     * none; a queued action runs only after mapX/mapY have caught up with posX/posY, so each step
     * ends before the next starts.
     */
    public final int update(MapView map) {
        if (pendingMoves != null && pendingMoves.length() > 0) {
            if (mapX != posX || mapY != posY)
                return 2;
            char c;
            if ((c = pendingMoves.charAt(0)) >= 'a' && c <= 'd')
                setPhaseFromChar(c);
            else if (c >= '5' && c <= '8')
                step(directionFor(c - '0'), map);
            else if (c >= '1' && c <= '4')
                move(directionFor(c - '0'), map, false, true);
            // One character is consumed per call whether or not it matched a case, so other
            // characters are skipped.
            pendingMoves = pendingMoves.substring(1);
            return 2;
        }
        if (mapX == posX && mapY == posY) {
            // An odd phase drops to the standing phase before it, e.g. 3 becomes 2, while an even
            // phase stays.
            if (phase % 2 == 1)
                phase--;
            return 0;
        }
        return 2;
    }

    /**
     * Directions are the game actions Canvas.UP, DOWN, LEFT and RIGHT, as the position changes
     * below show. Positions are in half-cell units, so one cell equals 2.
     */
    public final void move(int direction, MapView map, boolean notify, boolean resume) {
        previousFacing = facing;
        facing = direction;
        // On a change of facing the standing phase is set and, with notify, a turn command is
        // posted; the move then goes on only if notify and resume are both true, so calls from
        // update (notify false) spend a whole action just turning.
        if (facing != previousFacing) {
            if (facing == Canvas.UP)
                phase = 2;
            else if (facing == Canvas.DOWN)
                phase = 0;
            else if (facing == Canvas.LEFT)
                phase = 4;
            else if (facing == Canvas.RIGHT)
                phase = 6;
            if (notify) {
                if (facing == Canvas.LEFT)
                    GameCore.postCommand("#13");
                else if (facing == Canvas.RIGHT)
                    GameCore.postCommand("#16");
                else if (facing == Canvas.UP)
                    GameCore.postCommand("#7");
                else if (facing == Canvas.DOWN)
                    GameCore.postCommand("#10");
            }
            if (!resume || !notify)
                return;
        }
        // The step's start is fixed before posX/posY change, so update reports movement until the
        // two pairs meet again.
        mapX = posX;
        mapY = posY;
        // Half units become cell indices, e.g. posX 14 gives column 7.
        column = (byte) (mapX / 2);
        row = (byte) (mapY / 2);
        // Each cell holds 4 bytes; the last one carries the passage flags
        int base = (row * map.mapWidthTiles + column) * 4 + 3;
        int trigger;
        // A trigger value above 2000 for this cell and facing replaces the move: "t l <value>" is
        // posted, input is locked and posX/posY stay unchanged.
        if (notify && (trigger = map.findTriggerValue(mapX, mapY, facing)) > 2000) {
            GameCore.busy = true;
            GameCore.postCommand("t l " + trigger);
            GameCore.inputLocked = true;
            // Only values from 4000 to 19999 also clear dialog and menu and may show a tip, e.g.
            // 5000 does and 3000 does not; the tip is entry frameCount % count and appears only
            // when the info panel queue is empty.
            if (trigger >= 4000 && trigger < 20000) {
                GameCore.currentDialog = null;
                GameCore.currentMenu = null;
                int count;
                if ((count = GameCore.tips.size()) > 0 && GameCore.infoPanel.queue.size() == 0) {
                    String note = (String) GameCore.tips.elementAt(GameCore.frameCount % count);
                    RichTextLayout layout = new RichTextLayout();
                    layout.wrapText(note, 0, 1000, '9', '9');
                    GameCore.infoPanel.layout = layout;
                    GameCore.infoPanel.scrollX = 0;
                    GameCore.infoPanel.scrollY = -layout.lineHeight;
                    GameCore.infoPanel.timer = 0;
                }
            }
            return;
        }
        String command = null;
        if (facing == Canvas.LEFT) {
            // At a map edge the move ends with no command and no encounter roll.
            if (column == 0)
                return;
            // When triggerActorAt reports an actor in the target cell, the figure stays put.
            if (notify && map.triggerActorAt(mapX - 2, mapY))
                return;
            // Entering the left neighbour needs bit 4 of its flag byte; the right, upper and lower
            // neighbours need bits 2, 8 and 1 in the branches below.
            if ((map.tileCells[base - 4] & 4) > 0) {
                posX -= 2;
                command = "#3";
            }
            // If the straight move fails, bits 0x10 and 0x20 of the current cell let the figure
            // slip up or down instead. The slip also needs a matching flag on the target cell and
            // a row that exists. Only the first slip that succeeds is used, because command is
            // already set after it.
            if (command == null && (map.tileCells[base] & 0x10) > 0 && row > 0 && (map.tileCells[base - map.mapWidthTiles * 4] & 8) > 0) {
                posY -= 2;
                command = "#11";
            }
            if (command == null && (map.tileCells[base] & 0x20) > 0 && row < map.mapHeightTiles - 1 && (map.tileCells[base + map.mapWidthTiles * 4] & 1) > 0) {
                posY += 2;
                command = "#12";
            }
        } else if (facing == Canvas.RIGHT) {
            if (column == map.mapWidthTiles - 1)
                return;
            if (notify && map.triggerActorAt(mapX + 2, mapY))
                return;
            if ((map.tileCells[base + 4] & 2) > 0) {
                posX += 2;
                command = "#4";
            }
            if (command == null && (map.tileCells[base] & 0x10) > 0 && row > 0 && (map.tileCells[base - map.mapWidthTiles * 4] & 8) > 0) {
                posY -= 2;
                command = "#14";
            }
            if (command == null && (map.tileCells[base] & 0x20) > 0 && row < map.mapHeightTiles - 1 && (map.tileCells[base + map.mapWidthTiles * 4] & 1) > 0) {
                posY += 2;
                command = "#15";
            }
        } else if (facing == Canvas.UP) {
            if (row == 0)
                return;
            if (notify && map.triggerActorAt(mapX, mapY - 2))
                return;
            if ((map.tileCells[base - map.mapWidthTiles * 4] & 8) > 0) {
                posY -= 2;
                command = "#1";
            }
            // For vertical moves the 0x10 and 0x20 slips go left and right instead, needing bit 4
            // on the left cell or bit 2 on the right one.
            if (command == null && (map.tileCells[base] & 0x10) > 0 && column > 0 && (map.tileCells[base - 4] & 4) > 0) {
                posX -= 2;
                command = "#5";
            }
            if (command == null && (map.tileCells[base] & 0x20) > 0 && column < map.mapWidthTiles - 1 && (map.tileCells[base + 4] & 2) > 0) {
                posX += 2;
                command = "#6";
            }
        } else if (facing == Canvas.DOWN) {
            if (row == map.mapHeightTiles - 1)
                return;
            if (notify && map.triggerActorAt(mapX, mapY + 2))
                return;
            if ((map.tileCells[base + map.mapWidthTiles * 4] & 1) > 0) {
                posY += 2;
                command = "#2";
            }
            if (command == null && (map.tileCells[base] & 0x10) > 0 && column > 0 && (map.tileCells[base - 4] & 4) > 0) {
                posX -= 2;
                command = "#8";
            }
            if (command == null && (map.tileCells[base] & 0x20) > 0 && column < map.mapWidthTiles - 1 && (map.tileCells[base + 4] & 2) > 0) {
                posX += 2;
                command = "#9";
            }
        }
        // Commands and the encounter roll happen only with notify; the roll runs even when no move
        // command was set.
        if (notify) {
            if (command != null)
                GameCore.postCommand(command);
            // Random encounter, limited by a cooldown since the last one
            if (map.encounterRate > 0 && GameCore.frameCount - MapView.lastEncounterTick > MapView.killCycleLength
                    && GameCore.random.nextInt() % map.encounterRate == 0) {
                MapView.lastEncounterTick = GameCore.frameCount;
                GameCore.postCommand("kill");
                GameCore.inputLocked = true;
                map.walkMode = -1;
            }
        }
    }

    /**
     * Moves one cell without passage flags, triggers, phase change or commands, stopping only at
     * map edges.
     */
    private void step(int direction, MapView map) {
        previousFacing = direction;
        facing = direction;
        mapX = posX;
        mapY = posY;
        column = (byte) (mapX / 2);
        row = (byte) (mapY / 2);
        if (facing == Canvas.LEFT) {
            if (column > 0)
                posX -= 2;
        } else if (facing == Canvas.RIGHT) {
            if (column < map.mapWidthTiles - 1)
                posX += 2;
        } else if (facing == Canvas.UP) {
            if (row > 0)
                posY -= 2;
        } else if (facing == Canvas.DOWN && row < map.mapHeightTiles - 1)
            posY += 2;
    }

    /**
     * Any character other than 'a', 'b' or 'c' gives phase 6; update passes only 'a' to 'd'.
     */
    private void setPhaseFromChar(char c) {
        if (c == 'a')
            phase = 2;
        else if (c == 'b')
            phase = 0;
        else if (c == 'c')
            phase = 4;
        else
            phase = 6;
    }

    /**
     * Digits map by remainder modulo 4: 1 and 5 give UP, 2 and 6 DOWN, 3 and 7 LEFT, 4 and 8
     * RIGHT.
     */
    private static int directionFor(int n) {
        if (n % 4 == 1)
            return Canvas.UP;
        else if (n % 4 == 2)
            return Canvas.DOWN;
        else if (n % 4 == 3)
            return Canvas.LEFT;
        else
            return Canvas.RIGHT;
    }

    /**
     * Returns null when a character before the first ';' lies outside 'a' to 'r', so a malformed
     * spec yields no menu.
     */
    public final String getText() {
        if (text == null)
            return defaultMessage();
        if (text.startsWith("<pmg"))
            return text;
        if (text.startsWith("x"))
            return "x";
        StringBuffer buffer = new StringBuffer("<menu(g:a)>{.");
        buffer.append(personName);
        buffer.append("}");
        buffer.append(labels[0]);
        int semicolon;
        if ((semicolon = text.indexOf(";")) < 0)
            semicolon = text.length();
        for (int i = 0; i < semicolon; i++) {
            char c;
            if ((c = text.charAt(i)) < 'a' || c >= 's')
                return null;
            buffer.append("|[npc ");
            buffer.append(id);
            buffer.append(" ");
            buffer.append(c);
            buffer.append("]");
            // Subtracting 'a' gives the option index, so 'a' maps to 0 and 'r' maps to 17.
            buffer.append(GameCore.optionLabels[c - 'a']);
        }
        // For id 5 and text "a;[~x]Go;[y]Stay" the header is followed by "|[npc 5 a]" with
        // optionLabels[0], then "|[~npc 5 x]Go" and "|[npc 5 y]Stay".
        if (semicolon < text.length()) {
            // Custom options follow as ";[key]label" segments
            while (semicolon >= 0) {
                int keyStart = text.indexOf("[", semicolon);
                int keyEnd = text.indexOf("]", semicolon);
                // Skips semicolons that do not open a new "[" segment, so a label may contain ';'.
                // When no further ";[" is found, semicolon becomes -1 and the loop ends.
                for (semicolon = text.indexOf(";", semicolon + 1); !text.startsWith(";[", semicolon) && semicolon > 0; semicolon = text.indexOf(";", semicolon + 1))
                    ;
                String key;
                // A leading '~' is removed from the key and carried into the tag as "[~npc".
                if ((key = text.substring(keyStart + 1, keyEnd)).charAt(0) == '~') {
                    buffer.append("|[~npc ");
                    key = key.substring(1);
                } else
                    buffer.append("|[npc ");
                buffer.append(id);
                buffer.append(" ");
                buffer.append(key);
                buffer.append("]");
                if (semicolon > 0)
                    buffer.append(text.substring(keyEnd + 1, semicolon));
                else
                    buffer.append(text.substring(keyEnd + 1));
            }
        }
        return buffer.toString();
    }

    /**
     * Keeps at most 3 labels, or 1 when the id argument is 1000 or more; the id argument only sets
     * this count.
     */
    public final void init(String s, int id) {
        int count = 3;
        if (id >= 1000)
            count = 1;
        labels = new String[count];
        labelColors = new int[count];
        labelWidths = new int[count];
        int idx = 0;
        int note;
        if ((note = s.indexOf("\u001f")) != -1) {
            Tokenizer.start(s, note + 1, ",");
            bubbleTimer = Integer.parseInt(Tokenizer.next());
            initLayouts(Tokenizer.next());
            if ("n".equals(Tokenizer.next())) {
                // Centres the bubble on mapX using the width of the first layout line, shifted by
                // 8, and places it 16 above mapY.
                bubbleX = mapX - layouts[0].lineWidth / 2 + 8;
                // For example, a first-line width of 40 at mapX 100 gives bubbleX 88.
                bubbleY = mapY - 16;
            }
        } else
            layouts = null;
        Tokenizer.start(s, 0, "\u001d");
        String line;
        while ((line = Tokenizer.next()) != null) {
            labels[idx] = line;
            int separator;
            // An optional hex color follows the label after a separator
            if ((separator = line.indexOf("\u001e")) > 0) {
                labels[idx] = line.substring(0, separator);
                labelColors[idx] = Integer.parseInt(line.substring(separator + 1), 16);
            } else
                labelColors[idx] = 0xffffff;
            labelWidths[idx] = GameCore.font.stringWidth(labels[idx]);
            // Segments beyond count are ignored.
            if (++idx >= count)
                break;
        }
    }

    public static void setMessages(String s) {
        if (messages == null)
            messages = new Vector();
        messages.removeAllElements();
        Tokenizer.start(s, 10, "\u001f");
        String line;
        while ((line = Tokenizer.next()) != null)
            messages.addElement(line);
    }

    private String defaultMessage() {
        String s;
        if (messages == null)
            s = "<pmg>\u6211\u6b63\u5728\u601d\u8003\u95ee\u9898\uff0c\u4f60\u53bb\u627e\u522b\u4eba\u5427\u3002";
        else if (messages.size() == 0)
            s = "<pmg>\u6211\u6b63\u5728\u601d\u8003\u95ee\u9898\uff0c\u4f60\u53bb\u627e\u522b\u4eba\u5427\u3002";
        else
            s = (String) messages.elementAt(GameCore.frameCount % messages.size());
        // The prefix up to and including the first '>' is kept ahead of the speaker name. If the
        // message has no '>', tagEnd is 0 and the whole message follows the name.
        int tagEnd = s.indexOf(">") + 1;
        StringBuffer buffer = new StringBuffer();
        buffer.append(s.substring(0, tagEnd));
        buffer.append("{.");
        buffer.append(personName);
        buffer.append("}");
        buffer.append(labels[0]);
        buffer.append("\u001a");
        buffer.append(s.substring(tagEnd));
        return buffer.toString();
    }

    /**
     * wrapText returns where the next layout starts, each layout being four times
     * GameCore.charWidth wide; text left after two layouts is dropped, and a slot stays null if s
     * runs out first.
     */
    public final void initLayouts(String s) {
        layouts = new RichTextLayout[2];
        int i = 0;
        for (int pos = 0; pos < s.length() && i < 2; pos = layouts[i].wrapText(s, pos, GameCore.charWidth * 4, ';', 'u'), i++) {
            layouts[i] = new RichTextLayout();
            layouts[i].shadowed = false;
        }
    }
}
