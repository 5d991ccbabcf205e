/*
 * Runs one battle screen on a MIDP canvas. pollState hands each queued server string to
 * handleCommand, which fills the fighter list, stores skill, item and pet-skill texts, and queues
 * BattleAction entries stamped with the current frame. paint is called each frame: it draws the
 * background and fighters, plays the actions that are due through runAction (which move fighters
 * and spawn FloatText entries), and then draws the countdown, the action menu and the speech
 * bubbles. handleKey turns keys into commands posted through GameCore.postCommand, using
 * selectTarget and matchesTarget to cycle through targets and endTurn to pass control between
 * player and companion. menuCursor, targetKind, targetIndex, companionMode and barsVisible are
 * shared across all of these paths.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle view. Server commands fill the fighters and queue timed actions, paint plays them back,
 * and key input turns the menu or the chosen target into commands. menuCursor >= 0 means the
 * action menu is open, and targetKind >= 0 means a target is being picked.
 */
public final class BattleScreen implements Screen {
    /**
     * Loaded by runAction when the first action is played, not in the constructor, so it stays
     * null until an action runs.
     */
    public SpriteSheet spriteSheet;
    public Image backgroundImage;
    /**
     * NpcDialog entries in the order their "<r>person" commands arrived; targetIndex and every id
     * lookup walk this list.
     */
    public Vector fighters;
    /**
     * BattleAction entries queued by "<r>act" and played in queue order by paint; a later action
     * cannot start before an earlier one is due.
     */
    public Vector pendingActions;
    /**
     * Floating texts added by the add*Text helpers; each is dropped once its own paint call
     * returns true.
     */
    public Vector floatTexts;
    public Image autoImage;
    public String skillName;
    public String itemName;
    public String petSkill;
    public int screenWidth;
    public int screenHeight;
    public int originX;
    public int originY;
    /**
     * Compared with fighter ids in matchesTarget; kinds 5, 20 and 21 match this id, while kinds 8,
     * 18 and 19 match playerId + 3.
     */
    public int playerId;
    /**
     * Single digit read from "<r>ownpet"; a value above 0 makes endTurn hand the next choice to
     * the companion.
     */
    public int ownPetSlot;
    /**
     * Frames left before the menu reopens after a round; type '9' sets it to 6, and -1 means idle
     * so the reopen does not repeat.
     */
    public byte effectDelay;
    /**
     * Turn timer shown while >= 0; paint lowers it once every 10 frames.
     */
    public int countdown;
    /**
     * Selected entry 0..4 while the action menu is open, -1 when it is closed. As a byte field it
     * starts at 0, so the menu counts as open from construction.
     */
    public byte menuCursor;
    /**
     * True while the companion's action is being chosen; the menu entries then post pet commands
     * instead of player commands.
     */
    public boolean companionMode;
    /**
     * Gates the HP bars drawn in paintFighters.
     */
    public boolean barsVisible;
    /**
     * Loaded the first time a bar is drawn and reused afterwards.
     */
    public Image bloodImage;
    /**
     * Set by "<r>endfight"; it stops a type '9' action from reopening the menu.
     */
    public boolean fightEnded;
    /**
     * Command word plus a space, to which the confirmed target's id is appended, for example
     * "attack " + 12 gives "attack 12".
     */
    public String actionPrefix;
    /**
     * Kind passed to matchesTarget while a target is being chosen; -1 when no selection is active.
     */
    public byte targetKind;
    /**
     * Index into fighters of the currently marked target.
     */
    public byte targetIndex;

    /**
     * Blanks any queued messages that start with "<pmg" and resets the dialog, so earlier
     * messages of that kind do not carry over into the battle.
     */
    public BattleScreen() {
        // The screen size is copied once; later layout in this class uses these copies, while some
        // drawing reads GameCore directly.
        screenWidth = GameCore.screenWidth;
        screenHeight = GameCore.screenHeight;
        fighters = new Vector();
        pendingActions = new Vector();
        floatTexts = new Vector();
        // Starts with no target selection; menuCursor is left at its default of 0.
        targetKind = -1;
        // Drawn at the top of the screen by paint while auto battle runs.
        autoImage = GameCore.getImage("auto");
        for (int i = 0; i < GameCore.messageQueue.size(); i++) {
            if (((String) GameCore.messageQueue.elementAt(i)).startsWith("<pmg"))
                GameCore.messageQueue.setElementAt("", i);
        }
        
        // Reset after the queue cleanup so the dialog starts empty and does not scroll on its own.
        GameCore.dialog.messages.removeAllElements();
        GameCore.dialog.scrollPos = 0;
        GameCore.dialog.autoScroll = false;
    }

    /**
     * Always returns -1000. Key codes subtract KEY_NUM0, so digit holds 0..9 only for the number
     * keys. The hotkeys 1, 3, 7 and 9 work even with no menu open and during auto battle.
     */
    public final int handleKey(int key) {
        // -1000 is also the value every path returns, so feeding it back in does nothing.
        if (key == -1000) return -1000;
        // For example, KEY_NUM3 gives digit 3.
        int digit = key - Canvas.KEY_NUM0;
        // routeKey supplies the game action that is compared with Canvas.UP, DOWN and FIRE below.
        int action = GameCore.routeKey(key);
        boolean auto = GameCore.autoPlay;
        // The posted command is the U+001C character, 'f' and the digit, so key 7 ends in "7".
        // These keys skip every menu and target check.
        if (digit == 1 || digit == 3 || digit == 7) {
            GameCore.postCommand("\u001cf" + String.valueOf(digit));
            return -1000;
        }
        if (digit == 9) {
            GameCore.postCommand("~f9");
            return -1000;
        }
        // The menu takes keys only outside auto battle. When the menu is open it has priority over
        // target picking.
        if (menuCursor >= 0 && !auto) {
            // UP from entry 0 wraps to 4, and DOWN from 4 wraps to 0, giving five entries.
            if (action == Canvas.UP) {
                menuCursor--;
                if (menuCursor < 0) menuCursor = 4;
            }
            else if (action == Canvas.DOWN) {
                menuCursor++;
                if (menuCursor > 4) menuCursor = 0;
            }
            else if (action == Canvas.FIRE || key == -6) {
                // Companion menu: 0 picks a target for "peta ", 1 shows items, 2 shows the pet
                // skill, 3 posts "petr" and 4 posts "pete".
                if (companionMode) {
                    if (menuCursor == 0) {
                        targetKind = 1;
                        barsVisible = true;
                        targetIndex = 0;
                        actionPrefix = "peta ";
                        // Kind 1 matches side-1 fighters that are not defending. Because
                        // targetIndex is 0, the forward search checks index 1 upward and index 0
                        // last.
                        selectTarget(targetKind, true);
                    } else if (menuCursor == 1) {
                        if (itemName == null) 
                            GameCore.dialog.showPmgLine("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
                        else 
                            GameCore.dialog.showDialog(itemName);
                        menuCursor = -1;
                    } else if (menuCursor == 2) {
                        if (petSkill == null) 
                            GameCore.dialog.showPmgLine("<pmg(g:z)>你的副官还没有学会任何技能。");
                        else 
                            GameCore.dialog.showDialog(petSkill);
                    } else if (menuCursor == 3) {
                        // Leaves companion mode directly instead of going through endTurn.
                        companionMode = false;
                        GameCore.postCommand("petr");
                    } else {
                        GameCore.postCommand("pete");
                        // This companion choice marks the round as finished.
                        GameCore.pendingState = 1;
                    }
                    // The menu closes after every companion choice; for entry 0, target picking
                    // takes over.
                    menuCursor = -1;
                } else {
                    // Player menu: 0 attack, 1 items, 2 skills, 3 "recovery" and 4 "escape".
                    if (menuCursor == 0) {
                        targetKind = 1;
                        barsVisible = true;
                        targetIndex = 0;
                        actionPrefix = "attack ";
                        selectTarget(targetKind, true);
                        menuCursor = -1;
                    } else if (menuCursor == 1) {
                        if (itemName == null) 
                            GameCore.dialog.showPmgLine("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
                         else
                            GameCore.dialog.showDialog(itemName);
                        menuCursor = -1;
                    } else if (menuCursor == 2) {
                        if (skillName == null) 
                            GameCore.dialog.showPmgLine("<pmg(g:z)>你还没有学会任何战斗技能。");
                         else 
                            GameCore.dialog.showDialog(skillName);
                        menuCursor = -1;
                    } else {
                        if (menuCursor == 3) {
                            GameCore.postCommand("recovery");
                        } else {
                            GameCore.postCommand("escape");
                            // Escaping with no own pet (ownPetSlot 0) also sets pendingState here,
                            // before endTurn runs.
                            if (ownPetSlot == 0) GameCore.pendingState = 1;
                        }
                        // Only recovery and escape end the turn here. With ownPetSlot > 0 this
                        // opens the companion menu at entry 0.
                        endTurn();
                    }
                }
                // Every confirm in the menu also sends "<r>fmenu"; handleCommand treats that
                // command by setting menuCursor to 0, showing bars and clearing moveStack.
                GameCore.sendMessage("<r>fmenu", 'a');
            }
        } else if (targetKind >= 0 && !auto) {
            if (action == Canvas.FIRE || key == -6) {
                // targetIndex indexes fighters directly, so fighters must not shrink while a
                // target is selected.
                NpcDialog npc = (NpcDialog)fighters.elementAt(targetIndex);
                // For example, prefix "peta " and fighter id 7 post "peta 7".
                GameCore.postCommand(actionPrefix + npc.id);
                // A companion target ends the round. endTurn then sees companionMode true and just
                // clears it.
                if (companionMode) GameCore.pendingState = 1;
                clearSelection();
                barsVisible = false;
                // moveStack is emptied once a target is sent, so a later cancel has nothing from
                // this turn to restore.
                GameCore.moveStack.removeAllElements();
                // For the player with a companion, this switches to companionMode and reopens the
                // menu at 0.
                endTurn();
            } else if (action == Canvas.UP) 
                selectTarget(targetKind, false);
             else if (action == Canvas.DOWN) 
                selectTarget(targetKind, true);
             else if (key == -7) {
                // Key code -7 cancels: bars are hidden and all target marks are cleared.
                barsVisible = false;
                clearSelection();
                // On cancel, the top of moveStack is pushed back into messageQueue.
                GameCore.messageQueue.addElement(GameCore.moveStack.peek());
                // Cleared so a stale prefix is not reused.
                actionPrefix = "";
            }
        }
        // Every path returns -1000.
        return -1000;
    }

    // Runs the queued commands, removing the handled ones; a negative result stops the run and is returned
    public final byte pollState(Vector messages) {
        // i advances only past commands that are not handled. A handled command is removed, so the
        // next one shifts into index i.
        int i = 0;
        while (i < messages.size()) {
            Object message = messages.elementAt(i);
            byte result = 0;
            // Array elements are never passed to handleCommand; they stay in the list with result
            // 0.
            if (!message.getClass().isArray()) result = handleCommand((String)message);
            if (result != 0) {
                // A -2 result (leaving the battle) keeps its message in the list. The size check
                // covers a list that shrank during handling.
                if (messages.size() > i && result != -2) messages.removeElementAt(i);
                // Positive results continue at the same index. For example, ["<r>fight", "x",
                // "<r>cnt"] ends as ["x"] and returns 0.
                if (result < 0) return result;
                continue;
            }
            i++;
        }
        return 0;
    }

    /**
     * Runs once per frame. Drawing order is background, fighters, due actions, floating texts,
     * then the overlays: auto image, or countdown, menu and bubbles.
     */
    public final void paint(Graphics g) {
        // This countdown only advances outside auto battle.
        if (effectDelay > 0 && !GameCore.autoPlay) {
            effectDelay--;
            // Six painted frames after a round ends, the menu reopens at entry 0 with a fresh
            // 25-step timer. Setting -1 keeps this from repeating.
            if (effectDelay == 0) {
                menuCursor = 0;
                countdown = 25;
                barsVisible = true;
                effectDelay = -1;
            }
        }
        
        g.setClip(0, 0, screenWidth, screenHeight);
        GameCore.beginFrame(g);
        // The frame sits 4 px outside the battle area's origin.
        GameCore.ui.drawFrame(g, originX - 4, originY - 4, GameCore.screenWidth - originX + 4,  GameCore.screenHeight - originY + 4);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(backgroundImage, originX, originY, Graphics.TOP | Graphics.LEFT);
        paintFighters(g, fighters);
        byte[] results;
        int total;
        // One result per queued action; actions that are not run keep result 0 and stay queued.
        results = new byte[total = pendingActions.size()];
        BattleAction action;
        // The scan stops at the first action whose startTime is still in the future, even if later
        // actions are already due.
        for (int i = 0; i < total && (action = (BattleAction)pendingActions.elementAt(i)).startTime <= GameCore.frameCount; i++) {
            results[i] = runAction(g, action);
        }
        // Removal goes backward so lower indices stay valid. A result of 2 (type '9') empties the
        // whole queue, including actions not yet run, and stops the pass.
        for (int i = total-1; i >= 0; i--) {
            if (results[i] != 0) {
                if (results[i] == 2) {
                    pendingActions.removeAllElements(); 
                    break;
                }
                pendingActions.removeElementAt(i);
            }
        }
        // Walked backward so removals do not skip the next entry.
        for (int i = floatTexts.size() - 1; i >= 0; i--) {
            if (((FloatText)floatTexts.elementAt(i)).paint(g, GameCore.frameCount)) 
                floatTexts.removeElementAt(i);
        }
        // During auto battle only the "auto" image is drawn on top, and the countdown, menu and
        // speech bubbles are skipped for this frame.
        if (GameCore.autoPlay) {
            g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            g.drawImage(autoImage, GameCore.screenWidth / 2 - 52, GameCore.lineHeight, Graphics.TOP | Graphics.LEFT);
            return;
        }

        if (countdown >= 0) {
            // The icon cycles through frames 36 to 39 as frameCount advances.
            GameCore.ui.drawIcon(g, screenWidth / 2 - 17, screenHeight - 16, 36 + GameCore.frameCount % 4);
            GameCore.ui.drawText(g, screenWidth / 2, screenHeight - 13, String.valueOf(countdown), 0);
            // Decrements happen on frames that are multiples of 10, so a count of 25 needs 26 such
            // frames to pass below 0.
            if (GameCore.frameCount % 10 == 0) countdown--;
            // Only the target selection is dropped when time runs out; menuCursor is left
            // unchanged.
            if (countdown < 0) clearSelection();
        }
        // Entries are 18 px apart, so entry 2 puts the cursor at screenHeight / 2 - 49 + 36.
        if (menuCursor >= 0 && menuCursor < 5) {
            GameCore.ui.drawBackdrop(g, screenWidth / 2 - 40, screenHeight / 2 - 75);
            GameCore.ui.drawCursor(g, screenWidth / 2 - 33, screenHeight / 2 - 49 + 18 * menuCursor, 1);
            GameCore.ui.drawSoftKeys(g, "确定", null, false);
            if (companionMode) GameCore.drawLabel(g, 0, 0, "选择副官的动作", 0xffffff, Graphics.TOP | Graphics.LEFT);
        }
        // Target picking offers both confirm and back soft keys.
        if (targetKind >= 0) GameCore.ui.drawSoftKeys(g, "确定", "返回", false);
        NpcDialog npc = null;
        for (int i = 0; i < fighters.size(); i++) {
            npc = (NpcDialog)fighters.elementAt(i);
            int baseY = npc.y - 16;
            // A bubble shows while bubbleTimer > 0. Once it runs out or has no lines, layouts
            // is set to null, and the bubble stays hidden until initLayouts runs again.
            if (npc.layouts != null && npc.bubbleTimer > 0) {
                // The bubble's width comes from its first line.
                int bubbleWidth = npc.layouts[0].lineWidth;
                // Centers the bubble on the sprite; for example, x 100 and width 40 give 100 - 20
                // + 8 = 88.
                int bubbleX = npc.x - bubbleWidth / 2 + 8;
                // A bubble position fixed by "<r>emotion" (npc.bubbleX > -1) overrides the one
                // derived from the fighter.
                if (npc.bubbleX > -1) {
                    bubbleX = npc.bubbleX;
                    baseY = npc.bubbleY;
                }
                // Keeps the bubble between 5 px from the left edge and width + 9 px from the right
                // edge.
                if (bubbleX < 5) bubbleX = 5;
                if (bubbleX > GameCore.screenWidth - bubbleWidth - 9)
                    bubbleX = GameCore.screenWidth - bubbleWidth - 9;
                // One frame of display time is used up per paint.
                npc.bubbleTimer--;
                g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                int bubbleHeight;
                if (npc.layouts[1] == null) {
                    bubbleHeight = npc.layouts[0].lineHeight;
                } else {
                    // A two-line bubble uses a height derived from GameCore.lineHeight instead of
                    // the line heights.
                    bubbleHeight = (GameCore.lineHeight + 4) * 2;
                }
                g.setColor(0xffffff);
                // The box extends 4 px beyond the text on each side and sits above the sprite's
                // top.
                g.fillRoundRect(bubbleX - 4, baseY - npc.spriteHeight - bubbleHeight - 4, bubbleWidth + 8, bubbleHeight + 4, 8, 8);
                g.setColor(0);
                g.drawRoundRect(bubbleX - 4, baseY - npc.spriteHeight - bubbleHeight - 4, bubbleWidth + 8, bubbleHeight + 4, 8, 8);
                int lineY = 0;
                // At most two lines are drawn, stacked by each line's own height.
                for (int j = 0; j < 2 && npc.layouts[j] != null; j++) {
                    npc.layouts[j].draw(g, 0xffffff, bubbleX, baseY - npc.spriteHeight - bubbleHeight + lineY, false);
                    lineY += npc.layouts[j].lineHeight;
                }
                // The pointer aims at the sprite's center but stays at least 20 px inside both
                // bubble edges.
                int arrowX = npc.x + 8;
                if (arrowX < bubbleX + 20) arrowX = bubbleX + 20;
                else if (arrowX > bubbleX + bubbleWidth - 20)
                        arrowX = bubbleX + bubbleWidth - 20;
                Image arrow = GameCore.getImage("sa");
                g.drawImage(arrow, arrowX, baseY - npc.spriteHeight, Graphics.TOP | Graphics.HCENTER);
            } else npc.layouts = null;
        }

    }

    // Handles one server command; returns 1 when handled, 0 when not, -2 when the battle is left
    private byte handleCommand(String s) {
        // A queued act closes the menu and the countdown and hides the bars. The action is stamped
        // with the current frame, so it becomes due at once unless parse sets a later start.
        if (s.startsWith("<r>act")) {
            barsVisible = false;
            GameCore.pendingState = -1;
            menuCursor = -1;
            countdown = -1;
            BattleAction action = new BattleAction();
            action.parse(s, GameCore.frameCount);
            pendingActions.addElement(action);
            // Any open target selection is dropped once the server starts acting.
            if (targetKind != -1) clearSelection();
            return 1;
        }
        else if (s.equals("<r>fight")) {
            // Opens a fresh turn: menu at entry 0 and 25 countdown steps.
            countdown = 25;
            menuCursor = 0;
            barsVisible = true;
            GameCore.pendingState = -1;
            return 1;
        }
        else if (s.startsWith("<r>fmenu")) {
            menuCursor = 0;
            barsVisible = true;
            // Clears moveStack, so a following cancel restores nothing older.
            GameCore.moveStack.removeAllElements();
            return 1;
        }
        else if (s.startsWith("<r>cnt")) {
            // Unlocks input and clears the pending state for a new choice.
            GameCore.inputLocked = false;
            GameCore.pendingState = -1;
            return 1;
        }
        else if (s.startsWith("<r>select")) {
            // The digit right after "<r>select" is the target kind, and the command text starts at
            // index 11. For example, "<r>select1 magic" gives kind 1 and prefix "magic ".
            targetKind = (byte)(s.charAt(9) - '0');
            // Kinds 2 and 3 cover a whole side, so no single target is picked; the command is
            // posted as it stands and the turn ends.
            if (targetKind != 2 && targetKind != 3) {
                actionPrefix = s.substring(11) + " ";
                barsVisible = true;
                targetIndex = 0;
                // If no fighter fits, the menu reopens and a notice is queued.
                if (selectTarget(targetKind, true) == null) {
                    menuCursor = 0;
                    actionPrefix = null;
                    GameCore.messageQueue.addElement("<pmg>没有合适的对象");
                }
            } else {
                GameCore.postCommand(s.substring(11));
                endTurn();
            }
            return 1;
        }
        else if (s.startsWith("<r>step")) {
            NpcDialog npc;
            if ((npc = findFighter(Integer.parseInt(s.substring(8)))) != null) {
                // side * -2 + 1 is 1 for side 0 and -1 for side 1, so every fighter steps 16 px
                // toward the other side.
                npc.x = npc.baseX + 16 * (npc.side * -2 + 1);
            }
            return 1;
        }
        else if (s.startsWith("<r>lm")) {
            // Three comma-separated numbers follow: fighter id, hp and maxHp.
            Tokenizer.start(s, 6, ",");
            NpcDialog npc;
            if ((npc = findFighter(Integer.parseInt(Tokenizer.next()))) != null) {
                npc.hp = Integer.parseInt(Tokenizer.next());
                npc.maxHp = Integer.parseInt(Tokenizer.next());
            }
            return 1;
        }
        else if (s.startsWith("<r>auto")) {
            // The digit after "<r>auto" switches auto battle; '1' turns it on and any other
            // character turns it off.
            if (s.charAt(8) == '1') {
                GameCore.autoPlay = true;
                GameCore.dialog.showLine("<msg>开始自动战斗");
                menuCursor = -1;
                // Turning auto battle on closes both the menu and the target selection.
                targetKind = -1;
            }
            else {
                GameCore.autoPlay = false;
                GameCore.dialog.showLine("<msg>自动战斗已经关闭");
            }
            return 1;
        }
        else if (s.startsWith("<r>walk") || s.startsWith("<r>follow")) {
            // Leaving the battle swaps in a new map view; -2 makes pollState stop at once.
            GameCore.mapScreen = new MapView();
            System.gc();
            return -2;
        }
        else if (s.startsWith("<r>person")) {
            fighters.addElement(parsePerson(s));
            return 1;
        }
        else if (s.startsWith("<r>skill")) {
            // "<r>skill" is 8 characters, so anything shorter than 10 carries no text after the
            // separator and clears the skill.
            if (s.length() < 10) skillName = null;
            else skillName = s.substring(9);
            return 1;
        }
        else if (s.startsWith("<r>item")) {
            // "<r>item" is 7 characters; the text starts at index 8, and a shorter line clears the
            // item.
            if (s.length() < 9) itemName = null;
            else itemName = s.substring(8);
            return 1;
        }
        else if (s.startsWith("<r>ownpet")) {
            // A single digit at index 9 is read; larger slots cannot be expressed.
            ownPetSlot = s.charAt(9) - '0';
            return 1;
        }
        else if (s.startsWith("<r>peti")) {
            // Consumed so it does not stay queued, with no effect.
            return 1;
        }
        else if (s.startsWith("<r>pets")) {
            // The pet skill text starts right after "<r>pets", at index 7.
            if (s.length() < 8) petSkill = null;
            else petSkill = s.substring(7);
            return 1;
        }
        else if (s.startsWith("<r>endfight")) {
            fightEnded = true;
            return 1;
        }
        else if (s.startsWith("<r>emotion")) {
            NpcDialog npc;
            Tokenizer.start(s, 11, ",");
            // An unknown id returns 0, so pollState keeps the command in the list.
            if ((npc = findFighter(Integer.parseInt(Tokenizer.next()))) == null) return 0;
            // Display frames for the bubble, counted down in paint.
            npc.bubbleTimer = Integer.parseInt(Tokenizer.next());
            npc.initLayouts(Tokenizer.next());
            // "n" pins the bubble at the fighter's current position. layouts[0] must already
            // have been set by initLayouts.
            if ("n".equals(Tokenizer.next())) {
                npc.bubbleX = npc.x - npc.layouts[0].lineWidth / 2 + 8;
                npc.bubbleY = npc.y - 16;
            }
            return 1;
        }
        else if (s.startsWith("<r>state")) {
            NpcDialog npc;
            String text;
            int newline;
            Tokenizer.start(s, 9, "|");
            // Fields are separated by "|": fighter id, then the status bits. An unknown id keeps
            // the command queued.
            if ((npc = findFighter(Tokenizer.nextInt())) == null) return 0;
            // Anything after the first newline is dropped before parsing the number.
            if ((newline = (text = Tokenizer.next()).indexOf("\n")) != -1) text = text.substring(0, newline);
            // Bits 1 to 32 select the six status icons drawn in paintFighters.
            npc.statusFlags = Integer.parseInt(text);
            return 1;
        }
        else 
        {
            // Unrecognized commands stay in the list for other handlers.
            return 0;
        }
    }

    /**
     * Each turn alternates between player and companion. The player's turn hands over to the
     * companion when one exists (ownPetSlot > 0). The companion's turn, or a player turn without a
     * companion, is what ends the round; only the no-companion case sets pendingState to 1 here.
     */
    private void endTurn() {
        if (companionMode) {
            // The companion's choice is done, so the next turn starts with the player again.
            companionMode = false;
        }
        else if (ownPetSlot > 0) {
            companionMode = true;
            // Clears the player's prefix before the companion chooses.
            actionPrefix = null;
            menuCursor = 0;
        }
        else {
            // Player without companion: the round ends here.
            GameCore.pendingState = 1;
        }
    }

    /**
     * Reads a "<r>person" line: the side digit at index 10, the column count at 11 and the column
     * at 12, then comma-separated label, animation name, id, hp, maxHp and defending flag starting
     * at index 15. For example, side '1', 3 columns, column 2 and screenHeight 240 give baseY 240
     * / 4 * 2 + 10 = 130.
     */
    private NpcDialog parsePerson(String s) {
        NpcDialog npc = new NpcDialog();
        npc.active = true;
        Tokenizer.start(s, 15, ",");
        String label = Tokenizer.next();
        npc.personName = Tokenizer.next();
        npc.id = (short)Integer.parseInt(Tokenizer.next());
        npc.hp = Integer.parseInt(Tokenizer.next());
        npc.maxHp = Integer.parseInt(Tokenizer.next());
        npc.defending = "1".equals(Tokenizer.next());
        npc.init(label, 1000);
        npc.labelColors[0] = 0xffffff;
        // A leading ':' on the label marks a pet; it is stripped and shifts the pet's base
        // position below.
        if (npc.labels[0].startsWith(":")) {
            npc.labels[0] = npc.labels[0].substring(1);
            npc.pet = true;
        }
        int column = s.charAt(12) - '0';
        int columns = s.charAt(11) - '0';
        if (s.charAt(10) == '0') {
            npc.side = 0;
            npc.stepSize = 6;
            npc.baseX = 24;
            // Rows split the height evenly: column c of n sits at screenHeight / (n + 1) * c.
            npc.baseY = screenHeight / (columns + 1) * column;
            if (npc.pet) {
                npc.baseX += 20;
                npc.baseY += 20;
            }
        }
        else {
            npc.side = 1;
            npc.stepSize = 4;
            // Side 1 stands at the right edge, 32 px in; its pets go 50 px further in and 37 px
            // lower.
            npc.baseX = screenWidth - 32;
            npc.baseY = screenHeight / (columns + 1) * column + 10;
            if (npc.pet) {
                npc.baseX -= 50;
                npc.baseY += 37;
            }
        }
        // The current position starts at the base position; actions move x and y and later reset
        // them from baseX and baseY.
        npc.x = npc.baseX;
        npc.y = npc.baseY;
        return npc;
    }

    /**
     * Draws each active fighter's animation, its defend icon, its HP bars when barsVisible is set,
     * its target marker, its name label and its status icons, using the fighter's current x and y.
     */
    private void paintFighters(Graphics graphics, Vector list) {
        for (int i = 0; i < list.size(); i++) {
            NpcDialog npc = (NpcDialog)list.elementAt(i);
            int x = npc.x;
            int baseY = npc.y + 4;
            if (npc.active) {
                AnimationSet animation = null;
                if (npc.personName != null) {
                    animation = NpcDialog.lookup(npc.personName);
                }
                // A fighter whose animation cannot be found is skipped.
                if (animation == null) continue;
                animation.drawActor(graphics, npc, x, baseY, GameCore.frameCount);
                if (npc.defending) GameCore.ui.drawIcon(graphics, x, baseY - 16, 32);
                if (barsVisible) {
                    if ( bloodImage == null) bloodImage = GameCore.getImage("blood");
                    // The first 22 x 8 px of the image form the empty bar frame.
                    graphics.setClip(x, baseY, 22, 8);
                    graphics.drawImage( bloodImage, x, baseY, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                    if (npc.side == 0) {
                        // The hp strip is (hp + 4) / 5 px wide, for example 100 hp gives 20 px and
                        // 50 gives 10. The image is drawn 20 px to the left so that another part
                        // of it fills the strip.
                        graphics.setClip(x + 1, baseY, (npc.hp + 4) / 5, 3);
                        graphics.drawImage( bloodImage, x - 20, baseY, Graphics.TOP | Graphics.LEFT);
                    }
                    else {
                        // Side 1 bars grow from the right; with 50 hp the strip starts at x + 10 +
                        // 2.
                        graphics.setClip(x + (20 - (npc.hp + 4) / 5) + 2, baseY, (npc.hp + 4) / 5, 3);
                        graphics.drawImage( bloodImage, x + (20 - (npc.hp + 4) / 5) - 20, baseY, Graphics.TOP | Graphics.LEFT);
                    }
                    if (npc.side == 0) {
                        // The second row, 4 px lower, shows maxHp the same way. The image stays at
                        // baseY, so this row shows image rows 4 to 6.
                        graphics.setClip(x + 1, baseY + 4, (npc.maxHp + 4) / 5, 3);
                        graphics.drawImage( bloodImage, x - 20, baseY, Graphics.TOP | Graphics.LEFT);
                    }
                    else {
                        graphics.setClip(x + (20 - (npc.maxHp + 4) / 5) + 1, baseY + 4, (npc.maxHp + 4) / 5, 3);
                        graphics.drawImage( bloodImage, x + (20 - (npc.maxHp + 4) / 5) - 20, baseY, Graphics.TOP | Graphics.LEFT);
                    }
                }
                int nameX;
                // The target marker sits to the right of side 0 fighters and to the left of side 1
                // fighters.
                if (npc.side == 0) nameX = x + (npc.spriteWidth / 2 + 8);
                else nameX = x - (npc.spriteWidth / 2 + 12);
                int nameY = baseY - npc.spriteHeight / 2;
                if (npc.targeted) {
                    nameY -= 2;
                    if (npc.side == 0) GameCore.ui.drawIcon(graphics, nameX + 10, nameY, 40);
                    else GameCore.ui.drawIcon(graphics, nameX, nameY, 41);
                }

                // In battleMode 3 names are hidden except on the marked target.
                if (GameCore.battleMode != 3 || npc.targeted) {
                    int labelX;
                    // The label is centered on the sprite but pushed left so it ends 5 px before
                    // the right edge.
                    if ((labelX = npc.x + npc.spriteWidth / 2 - npc.labelWidths[0] / 2) + npc.labelWidths[0] > GameCore.screenWidth - 5) labelX = GameCore.screenWidth - npc.labelWidths[0] - 5;
                    int labelY = npc.y - npc.spriteHeight - GameCore.lineHeight;
                    // A black copy offset by 1 px gives the label a shadow.
                    GameCore.drawLabel(graphics, labelX + 1, labelY + 1, npc.labels[0], 0, Graphics.TOP | Graphics.LEFT);
                    GameCore.drawLabel(graphics, labelX, labelY, npc.labels[0], npc.labelColors[0], Graphics.TOP | Graphics.LEFT);
                }
                // Counts the set status bits to center the icon row.
                int iconCount = 0;
                int statusBits;
                if (((statusBits = npc.statusFlags) & 1) != 0) iconCount++;
                if ((statusBits & 2) != 0) iconCount++;
                if ((statusBits & 4) != 0) iconCount++;
                if ((statusBits & 8) != 0) iconCount++;
                if ((statusBits & 16) != 0) iconCount++;
                if ((statusBits & 32) != 0) iconCount++;
                // Each icon image holds two 16 px frames. The 16 px clip shows the left frame on
                // even frames and the next frame on odd ones.
                int parity = GameCore.frameCount % 2;
                // The row starts (count - 1) * 8 px left of x and steps 16 px right per drawn
                // icon; three icons land at x - 16, x and x + 16.
                int iconOffset = (iconCount - 1) * 8;
                if ((statusBits & 1) != 0) {
                    Image image;
                    if ((image = GameCore.getImage("shm")) != null) {
                        graphics.setClip(npc.x - iconOffset, npc.y - npc.spriteHeight - 16, 16, 16);
                        if (parity == 0) graphics.drawImage(image, npc.x - iconOffset, npc.y - npc.spriteHeight, Graphics.BOTTOM | Graphics.LEFT);
                        else graphics.drawImage(image, npc.x - iconOffset - 16, npc.y - npc.spriteHeight, Graphics.BOTTOM | Graphics.LEFT);
                        iconOffset -= 16;
                    }
                }
                if ((statusBits & 2) != 0) {
                    Image image = null;
                    if ((image = GameCore.getImage("shl")) != null) {
                        graphics.setClip(npc.x - iconOffset, npc.y - npc.spriteHeight - 16, 16, 16);
                        if (parity == 0) graphics.drawImage(image, npc.x - iconOffset, npc.y - npc.spriteHeight, Graphics.BOTTOM | Graphics.LEFT);
                        else graphics.drawImage(image, npc.x - iconOffset - 16, npc.y - npc.spriteHeight, Graphics.BOTTOM | Graphics.LEFT);
                        iconOffset -= 16;
                    }
                    // This status shakes the fighter itself: x moves a quarter of the sprite width
                    // right on even frames and back on odd frames.
                    if (parity == 0) npc.x += npc.spriteWidth / 4;
                    else npc.x -= npc.spriteWidth / 4;
                }
                Image image = null;
                if ((statusBits & 4) != 0 && (image = GameCore.getImage("scm")) != null) {
                    graphics.setClip(npc.x - iconOffset, npc.y - npc.spriteHeight - 16, 16, 16);
                    if (parity == 0) graphics.drawImage(image, npc.x - iconOffset, npc.y - npc.spriteHeight, Graphics.BOTTOM | Graphics.LEFT);
                    else graphics.drawImage(image, npc.x - iconOffset - 16, npc.y - npc.spriteHeight, Graphics.BOTTOM | Graphics.LEFT);
                    iconOffset -= 16;
                }
                if ((statusBits & 8) != 0 && (image = GameCore.getImage("szd")) != null) {
                    graphics.setClip(npc.x - iconOffset, npc.y - npc.spriteHeight - 16, 16, 16);
                    if (parity == 0) graphics.drawImage(image, npc.x - iconOffset, npc.y - npc.spriteHeight, Graphics.BOTTOM | Graphics.LEFT);
                    else graphics.drawImage(image, npc.x - iconOffset - 16, npc.y - npc.spriteHeight, Graphics.BOTTOM | Graphics.LEFT);
                    iconOffset -= 16;
                }
                if ((statusBits & 16) != 0 && (image = GameCore.getImage("slx")) != null) {
                    graphics.setClip(npc.x - iconOffset, npc.y - npc.spriteHeight - 16, 16, 16);
                    if (parity == 0) graphics.drawImage(image, npc.x - iconOffset, npc.y - npc.spriteHeight, Graphics.BOTTOM | Graphics.LEFT);
                    else graphics.drawImage(image, npc.x - iconOffset - 16, npc.y - npc.spriteHeight, Graphics.BOTTOM | Graphics.LEFT);
                    iconOffset -= 16;
                }
                if ((statusBits & 32) != 0 && (image = GameCore.getImage("sfy")) != null) {
                    graphics.setClip(npc.x - iconOffset, npc.y - npc.spriteHeight - 16, 16, 16);
                    if (parity == 0) graphics.drawImage(image, npc.x - iconOffset, npc.y - npc.spriteHeight, Graphics.BOTTOM | Graphics.LEFT);
                    else graphics.drawImage(image, npc.x - iconOffset - 16, npc.y - npc.spriteHeight, Graphics.BOTTOM | Graphics.LEFT);
                }
            }
        }
    }


    /**
     * Clears every mark, then searches circularly from targetIndex in the given direction. The
     * current index is checked last, so a lone match stays selected. Returns null without changing
     * targetIndex when nothing matches. targetIndex is a byte, so fighters past index 127
     * cannot be reached.
     */
    private NpcDialog selectTarget(int kind, boolean forward) {
        int size = fighters.size();
        for (int i = 0; i < size; i++) {
            ((NpcDialog)fighters.elementAt(i)).targeted = false;
        }

        if (forward) {
            // Forward with 5 fighters and targetIndex 0 checks indexes 1 to 4, then 0.
            for (int i = targetIndex + 1; i < size; i++) {
                NpcDialog npc = (NpcDialog)fighters.elementAt(i);
                if (matchesTarget(kind, npc)) {
                    targetIndex = (byte)i;
                    npc.targeted = true;
                    return npc;
                }
            }

            for (int i = 0; i <= targetIndex; i++) {
                NpcDialog npc = (NpcDialog)fighters.elementAt(i);
                if (matchesTarget(kind, npc)) {
                    targetIndex = (byte)i;
                    npc.targeted = true;
                    return npc;
                }
            }
        }
        else {
            // Backward from targetIndex 2 checks 1 and 0, then 4, 3 and 2.
            for (int i = targetIndex - 1; i >= 0; i--) {
                NpcDialog npc = (NpcDialog)fighters.elementAt(i);
                if (matchesTarget(kind, npc)) {
                    targetIndex = (byte)i;
                    npc.targeted = true;
                    return npc;
                }
            }
            for (int i = size - 1; i >= targetIndex; i--) {
                NpcDialog npc = (NpcDialog)fighters.elementAt(i);
                if (matchesTarget(kind, npc)) {
                    targetIndex = (byte)i;
                    npc.targeted = true;
                    return npc;
                }
            }
        }
        return null;
    }

    /**
     * Decides whether a fighter fits a target kind by side, defending flag, pet flag or id.
     * Several kinds use the same test, for example 0 and 10, and any kind not listed matches
     * nothing.
     */
    private boolean matchesTarget(int kind, NpcDialog npc) {
        boolean matches = false;
        if (kind == 0) {
            if (npc.side == 0 && !npc.defending) matches = true;
        }
        else if (kind == 1) {
            if (npc.side == 1 && !npc.defending) matches = true;
        }
        else if (kind == 5) {
            if (npc.id == playerId) matches = true;
        }
        else if (kind == 6) {
            if (npc.side == 0 && npc.defending) matches = true;
        }
        else if (kind == 2) {
            if (npc.side == 0) matches = true;
        }
        else if (kind == 3) {
            if (npc.side == 1) matches = true;
        }
        else if (kind == 4) {
            if (!npc.defending) matches = true;
        }
        else if (kind == 7) {
            if (npc.side == 0 && npc.defending) matches = true;
        }
        else if (kind == 8) {
            if (npc.id == playerId + 3) matches = true;
        }
        else if (kind == 9) {
            if (npc.side == 1 && npc.defending) matches = true;
        }
        else if (kind == 10) {
            if (npc.side == 0 && !npc.defending) matches = true;
        }
        else if (kind == 11) {
            if (!npc.defending) matches = true;
        }
        else if (kind == 12) {
            if (npc.side == 0 && npc.pet) matches = true;
        }
        else if (kind == 13) {
            if (npc.side == 0 && npc.pet) matches = true;
        }
        else if (kind == 14) {
            if (npc.side == 1 && npc.defending) matches = true;
        }
        else if (kind == 15) matches = true;
        else if (kind == 16) {
            if (npc.side == 0 && npc.id != playerId && !npc.defending) matches = true;
        }
        else if (kind == 17) {
            if (npc.id != playerId && !npc.defending) matches = true;
        }
        else if (kind == 18) {
            if (npc.id == playerId + 3) matches = true;
        }
        else if (kind == 19) {
            if (npc.id == playerId + 3 && !npc.defending) matches = true;
        }
        else if (kind == 20) {
            if (npc.id == playerId) matches = true;
        }
        else if (kind == 21) {
            if (npc.id == playerId && !npc.defending) matches = true;
        }
        return matches;
    }

    /**
     * Plays one due action for this frame. It returns 0 to keep the action, 1 when it is finished
     * and 2 to clear the whole queue. Texts are added once because each helper nulls the field it
     * used.
     */
    private byte runAction(Graphics g, BattleAction action) {
        // The sprite sheet and its animation set are read from resources on first use and kept.
        if (spriteSheet == null) {
            byte[] sheetData = GameCore.readResource("/c/a.a2");
            spriteSheet = new SpriteSheet(sheetData, "/c/a.a2");
            sheetData = GameCore.readResource("/c/9.chj");
            spriteSheet.animationSet = new AnimationSet(sheetData, "/c/9.ch");
        }
        if (GameCore.frameCount >= action.startTime) {
            int elapsed = GameCore.frameCount - action.startTime;
            // An act whose fighter is not in the battle is dropped.
            if (action.type <= '5' && findFighter(action.actorId) == null) return 1;
            if (action.type == '0') {
                NpcDialog npc = findFighter(action.actorId);
                if (elapsed < 2) {
                    // For two frames the fighter recoils 8 px per frame away from the other side.
                    if (npc.side == 0) npc.x -= 8;
                    else npc.x += 8;
                }
                if (action.damageText != null) addDamageText(npc, action);
                if (action.statusText != null) addStatusText(npc, action);
                if (action.skillText != null) addSkillText(npc, action);
                // From the fourth frame on, the fighter returns to its stepped-forward position.
                if (elapsed >= 4) {
                    npc.x = npc.baseX + 16 * (npc.side * -2 + 1);
                    npc.y = npc.baseY;
                }
                if (action.animation != null) {
                    // With an animation, the action ends when playAnimation reports a positive
                    // value; without one it ends after two frames.
                    if (spriteSheet.playAnimation(g, action.animation, npc.side, npc.x, npc.y, npc.x, npc.y, action.startTime, GameCore.frameCount) > 0) return 1;
                }
                else {
                    if (elapsed >= 2) return 1;
                }
            }
            else if (action.type == '1') {
                NpcDialog actor = findFighter(action.actorId);
                NpcDialog target = findFighter(action.targetId);
                // The actor is not null-checked here because type '1' passed the actor check at
                // the top.
                if (target == null) return 1;
                if (elapsed < 4) {
                    // The actor closes a quarter of the remaining gap each frame; a gap of 80 px
                    // shrinks to 60, 45, 34 and 26.
                    actor.x += (target.x - actor.x) / 4;
                    actor.y += (target.y - actor.y) / 4;
                }
                else {
                    // From frame 4 the actor stands 4 px in front of the target; after frame 5 it
                    // returns and the action ends.
                    if (actor.side == 0) actor.x = target.x - 4;
                    else actor.x = target.x + 4;
                    actor.y = target.y;
                }
                if (action.skillText != null) addCenteredText(actor, action);
                if (elapsed > 4) {
                    actor.x = actor.baseX + 16 * (actor.side * -2 + 1);
                    actor.y = actor.baseY;
                    return 1;
                }
            }
            else if (action.type == '2') {
                NpcDialog npc = findFighter(action.actorId);
                if (action.skillText != null) addSkillText(npc, action);
                // Damage numbers wait until after the second frame of the animation.
                if (elapsed > 2 && action.damageText != null) addDamageText(npc, action);
                if (action.statusText != null) addStatusText(npc, action);
                if (spriteSheet.playAnimation(g, action.animation, npc.side, npc.x, npc.y, npc.x, npc.y, action.startTime, GameCore.frameCount) > 0) return 1;
            }
            else if (action.type == '3') {
                NpcDialog actor = findFighter(action.actorId);
                int fromX = actor.x;
                int fromY = actor.y;
                int targetX = 0;
                int targetY = 0;
                NpcDialog target = null;
                // Target id -1 aims at the actor's own edge and 0 at the opposite edge, both at
                // mid-height, and the start y also moves to mid-height.
                if (action.targetId == -1) {
                    if (actor.side == 0) targetX = 32;
                    else targetX  = screenWidth - 32;
                    targetY = fromY = screenHeight / 2;
                }
                else if (action.targetId == 0) {
                    if (actor.side == 0) targetX = screenWidth - 32;
                    else targetX = 32;
                    targetY = fromY = screenHeight / 2;
                }
                else {
                    // A missing target drops the action.
                    if ((target = findFighter(action.targetId)) == null) return 1;
                    targetX = target.x;
                    targetY = target.y;
                }
                if (action.skillText != null) addCenteredText(actor, action);
                if (spriteSheet.playAnimation(g, action.animation, actor.side, fromX, fromY, targetX, targetY, action.startTime, GameCore.frameCount) > 0) return 1;
            }
            else if (action.type == '4') {
                // Enable defense stance
                findFighter(action.actorId).defending = true;
                return 1;
            }
            else if (action.type == '5') {
                // Cancel defense stance
                findFighter(action.actorId).defending = false;
                return 1;
            }
            else if (action.type == '6') {
                NpcDialog npc;
                if ((npc = findFighter(action.actorId)) != null) {
                    // Same 16 px forward step as "<r>step".
                    npc.x = npc.baseX + 16 * (npc.side * -2 + 1);
                }
                return 1;
            } else if (action.type == '7') {
                // Show text overlay
                addTopText(action);
                action.skillText = null;
                return 1;
            }
            else if (action.type == '8') {
                // Add the text to the message queue
                GameCore.messageQueue.addElement(action.skillText);
                action.skillText = null;
                return 1;
            }
            else if (action.type == '9') {
                // End of the round: every fighter returns to its base position.
                int size = fighters.size();
                for (int i = 0; i < size; i++) {
                    NpcDialog npc = (NpcDialog)fighters.elementAt(i);
                    npc.x = npc.baseX;
                    npc.y = npc.baseY;
                }
                // The menu reopens six frames later unless the fight has ended.
                if (!fightEnded) {
                    effectDelay = 6;
                    barsVisible = true;
                }
                GameCore.postCommand("eft");
                // Returning 2 makes paint empty the action queue.
                return 2;
            }
        }
        return 0;
    }

    /**
     * Damage values use kind 2 and are placed 8 px left of and 8 px above the fighter's sprite
     * top, starting to rise 4 px higher.
     */
    private void addDamageText(NpcDialog npc, BattleAction action) {
        FloatText text = new FloatText();
        text.kind = 2;
        text.iconName = action.damageText;
        text.font = 4;
        text.x = npc.x - 8;
        text.y = npc.y - npc.spriteHeight - 8;
        text.riseY = text.y - 4;
        text.startX = text.x;
        text.color = 2;
        floatTexts.addElement(text);
        // Nulled so later frames of the same action do not add it again.
        action.damageText = null;
    }

    /**
     * Same placement as damage text, but with kind 1.
     */
    private void addStatusText(NpcDialog npc, BattleAction action) {
        FloatText text = new FloatText();
        text.kind = 1;
        text.iconName = action.statusText;
        text.font = 4;
        text.x = npc.x - 8;
        text.y = npc.y - npc.spriteHeight - 8;
        text.riseY = text.y - 4;
        text.startX = text.x;
        text.color = 2;
        floatTexts.addElement(text);
        action.statusText = null;
    }

    /**
     * Skill names sit at the screen edge on the fighter's side: x 0 for side 0, and right-aligned
     * 10 px from the edge for side 1.
     */
    private void addSkillText(NpcDialog npc, BattleAction action) {
        FloatText text = new FloatText();
        text.text = action.skillText;
        text.measure();
        if (npc.side == 0) text.x = 0;
        else text.x = GameCore.screenWidth - text.textWidth - 10;
        text.y = npc.y - npc.spriteHeight;
        text.font = 4;
        floatTexts.addElement(text);
        action.skillText = null;
    }

    /**
     * x is set one third in from the actor's side and startX two thirds, mirrored for side 1.
     */
    private void addCenteredText(NpcDialog npc, BattleAction action) {
        FloatText text = new FloatText();
        text.text = action.skillText;
        text.measure();
        if (npc.side == 0) {
            text.x = screenWidth / 3;
            text.startX = screenWidth / 3 * 2;
        }
        else {
            text.x = screenWidth / 3 * 2;
            text.startX = screenWidth / 3;
        }
        text.color = 3;
        text.font = 4;
        floatTexts.addElement(text);
        action.skillText = null;
    }

    /**
     * Centered horizontally at a quarter of the screen height, with no rise.
     */
    private void addTopText(BattleAction action) {
        FloatText text = new FloatText();
        text.text = action.skillText;
        text.measure();
        text.x = screenWidth / 2 - text.textWidth / 2;
        text.startX = text.x;
        text.y = screenHeight / 4;
        text.riseY = text.y;
        text.color = 0;
        text.font = 4;
        floatTexts.addElement(text);
        action.skillText = null;
    }

    /**
     * The first fighter whose id matches wins. When none matches, null is returned.
     */
    private NpcDialog findFighter(int id) {
        NpcDialog npc = null;
        int size = fighters.size();
        for (int i = 0; i < size; i++) {
            npc = (NpcDialog)fighters.elementAt(i);
            // Ids are stored as short in NpcDialog but compared as int here.
            if (id == npc.id) return npc;
        }
        return null;
    }

    /**
     * Ends target picking and removes every target mark; menuCursor and barsVisible are left to
     * the caller.
     */
    private void clearSelection() {
        targetKind = -1;
        int size = fighters.size();
        NpcDialog npc = null;
        for (int i = 0; i < size; i++) {
            npc = (NpcDialog)fighters.elementAt(i);
            npc.targeted = false;
        }
    }
}
