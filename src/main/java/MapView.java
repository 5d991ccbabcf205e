/*
 * Loads a packed map, keeps its tiles, decor, trigger cells and actors in memory, draws them as a
 * scrolling view, and drives them from queued messages and key presses. pollState takes queued
 * items: binary packets go to handleBinaryPacket, which loads maps and adds, moves or removes
 * actors and patches cells, and strings go to handleCommand, which starts story scripts,
 * countdowns, battles and other modes. handleKey runs once per tick: it advances any story step,
 * moves actors, moves the camera and turns keys into posted commands or player steps. paint keeps
 * a background of static tiles in two off-screen images that swap on each scroll. Each frame it
 * draws animated cells, decor, actors sorted by y, top-layer overlays, names, bubbles and the HUD
 * over that background. tileCells, the view origin and many GameCore statics are shared by all
 * these paths, and a map must be loaded before any drawing or cell patch.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Statics such as the label style, countdown and clock belong to the class, so a new instance
 * keeps their values. Instance fields are reset mainly by loadMapAndReset.
 */
public final class MapView implements Screen {
    /**
     * Read straight from header bytes 18 and 19 of the map data. Every cell index below is (row *
     * mapWidthTiles + column) * 4.
     */
    public byte mapWidthTiles;
    public byte mapHeightTiles;
    /**
     * Pixel size of the drawn area: the map size (16 px per tile) capped at the screen size.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Holds NpcDialog objects. Ids below 1000 are ticked and walked by handleKey, while ids of
     * 1000 and up only get a random idle phase and can be activated by triggerActorAt.
     */
    public Vector actors;
    /**
     * Id of the actor that keys move and the camera follows. It is set by the walk and follow
     * commands.
     */
    public short playerId;
    /**
     * The constructor checks this static for 0, so only the first MapView sets it to -200 and sets
     * killCycleLength to 134.
     */
    public static int lastEncounterTick = 0;
    /**
     * This label setting and the five below it are set together by the "<r>setexp" command. A zero
     * alpha, color or shadow alpha there is replaced by its default.
     */
    public static byte labelStyle = 0;
    public static int labelAlpha = 255;
    public static byte labelOffset = 0;
    public static int labelShadowAlpha = 255;
    public static byte labelFlag = 0;
    public static int labelColor = 0xff0000;
    /**
     * Set by "<r>killcycle " as seconds * 1000 / 150, so 20 gives 133. Its starting value is 134.
     */
    public static int killCycleLength;
    /**
     * Frame number of the player's last keyed step. -1 or 0 means no walk is pending. handleKey
     * compares it with GameCore.frameCount to end or repeat the step.
     */
    public volatile int actionDeadline;
    /**
     * cacheImage/cacheGraphics and bufferImage/bufferGraphics trade roles each time the view
     * scrolls. bufferImage always holds the background for cachedViewX/cachedViewY.
     */
    public Image cacheImage;
    public Graphics cacheGraphics;
    public Image bufferImage;
    public Graphics bufferGraphics;
    /**
     * 0 lets directional keys move the player. "<r>follow" sets -3 and "<r>stop" sets -4, and -4
     * is the only value kept across map loads.
     */
    public byte walkMode;
    public int encounterRate;
    /**
     * Read cursor into the current packet. readUnsigned and readString move it forward, and they
     * set it to the packet length on a short read so the parsing loops end.
     */
    public int parseOffset;
    public boolean birdActive;
    /**
     * Slot 0 is the flight direction (2 flies left, 3 flies right). Slots 1 to 3 and 4 to 6 hold,
     * for each of two birds, an alive flag, an x and a y.
     */
    public int[] birdState = new int[7];
    public String birdAnimation;
    public int viewX;
    public int viewY;
    /**
     * View origin that bufferImage was last drawn for. drawScrolledBuffer shifts the image by the
     * difference from viewX/viewY.
     */
    public int cachedViewX;
    public int cachedViewY;
    /**
     * One entry per set in the map header. A cell whose low nibble of byte 0 is below 15 is drawn
     * through the set it names, and 15 means a plain tile instead.
     */
    public CornerTileSet[] tileSets;
    /**
     * 24 shared tile sheets loaded once for all maps. Each is a strip of 16 tiles, so image index
     * i is sheet i / 16, column i % 16, and indices 0 to 383 fit here.
     */
    public static Image[] tileSheets;
    /**
     * Indexed by tile id. tileFrameCounts holds the number of extra animation frames after the
     * base image, and tileImageIndex holds that base image index.
     */
    public byte[] tileFrameCounts;
    public short[] tileImageIndex;
    /**
     * Sheets embedded in the map for image indices of 384 and above. Index i uses extraImages[(i -
     * 384) / 16].
     */
    public Image[] extraImages;
    /**
     * 12 bytes per decor item. Byte 0 is its index into decorImages, bytes 4-5 and 6-7 are
     * little-endian x and y in map pixels, bytes 8 and 9 are width and height, byte 10 is the
     * visible flag and byte 11 is the id used by the hide, show and anim commands.
     */
    public byte[] decorRecords;
    /**
     * Alternates an Integer data offset and the Image decoded from it, so every image sits at an
     * odd index. This lets decor items that share an offset reuse one image.
     */
    public Vector decorImages;
    /**
     * 4 bytes per trigger: column, row, then a little-endian 16-bit value that findTriggerValue
     * sorts into ranges.
     */
    public byte[] triggerRecords;
    /**
     * Four bytes per cell in row-major order. Byte 0 holds the tile set in its low nibble and a
     * height in its high nibble. Byte 1 is the base tile id and byte 2 the overlay tile id, with
     * 255 meaning none for either. In byte 3, bit 0x80 means the overlay is drawn above actors.
     */
    public byte[] tileCells;
    /**
     * Pairs of {column, row} bytes for cells that change over time. paint redraws them every frame
     * over the static background.
     */
    public Vector animatedCells;
    /**
     * {decor id, jump flag, target x, target y}. paint moves that decor toward the target once per
     * frame.
     */
    public int[] decorMove;
    /**
     * Cached actor for playerId, looked up again by findActor whenever it is null.
     */
    public NpcDialog focusActor;
    /**
     * Margin that centers a map smaller than the screen. A story shake step also jiggles offsetX
     * and then restores it.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Non-null while a story script runs, holding "<a>" lines not yet started. handleKey swallows
     * all keys while it is set.
     */
    public Vector storyQueue;
    /**
     * The running story step. [0] is its kind (1 shake, 2 camera pan, 3 timed dialog line, 4 wait,
     * 5 hold) and [1] counts ticks left. Kinds 1 and 2 also keep the base offset or pan target in
     * [2] and [3].
     */
    public int[] storyStep;
    public String storyEndMsg;
    public Image bubbleImage;
    public String overlayName;
    /**
     * -1 when idle. While above 0, paint draws a progress bar and takes one off each frame, and
     * handleCommand leaves every string queued.
     */
    public static int countdownTicks = -1;
    public static int countdownTotal;
    public String pendingMessage;
    public String countdownText;
    /**
     * The clock is drawn only when clockVisible is set and clockMillis is non-zero.
     */
    public static boolean clockVisible;
    public static long clockMillis;
    private static Calendar clockCalendar;
    private static Date clockDate;
    /**
     * Each instance gets fresh actor and animation lists, and it also replaces the shared clock
     * Calendar, fixed to the GMT+8 zone, that paint formats.
     */
    public MapView()
    {
        actors = new Vector();
        animatedCells = new Vector();
        if(lastEncounterTick == 0)
        {
            killCycleLength = 134;
            lastEncounterTick = -200;
        }
        clockCalendar = Calendar.getInstance();
        clockDate = new Date();
        clockCalendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
    }

    /**
     * Runs on each map load but decodes the sheets only the first time, since tileSheets stays
     * non-null afterwards.
     */
    private static void loadTileSheets()
    {
        if(tileSheets == null)
        {
            tileSheets = new Image[24];
            for(int i = 0; i < 24; i++)
            {
                byte data[] = GameCore.readResource((new StringBuffer()).append("/d/").append(i).append(".dat").toString());
                // The low byte of the data length goes to GameCore.prepareResource before the
                // bytes are decoded as an image.
                GameCore.prepareResource(data, (byte)(data.length & 0xff));
                tileSheets[i] = Image.createImage(data, 0, data.length);
            }
        }
    }
    /**
     * Rebuilds all per-map state from one packed map. Header pairs give a count and a
     * little-endian table offset: set count in the low nibble of byte 2 with its table at 4-5,
     * tiles at 6 and 8-9, decor at 10 and 12-13, triggers at 14 and 16-17. Width and height sit at
     * 18 and 19, and cell data starts at byte 20.
     */
    private void loadMap(byte data[])
    {
        loadTileSheets();
        actors.removeAllElements();
        animatedCells.removeAllElements();
        decorRecords = new byte[0];
        decorImages = null;
        int setCount = data[2] & 0xf;
        int setTable = (data[4] & 0xff) + ((data[5] & 0xff) << 8);
        tileSets = new CornerTileSet[setCount];
        for(int n = 0; n < setCount; n++)
        {
            // Each set entry is 4 bytes holding an offset and a length. Offset 0 means the set
            // lives in a separate "/d/<length>.tij" resource, whose first two bytes are skipped.
            int offset = (data[setTable + 4 * n] & 0xff) + ((data[setTable + 4 * n + 1] & 0xff) << 8);
            int length = (data[setTable + 4 * n + 2] & 0xff) + ((data[setTable + 4 * n + 3] & 0xff) << 8);
            if(offset == 0)
            {
                byte setData[] = GameCore.readResource((new StringBuffer()).append("/d/").append(length).append(".tij").toString());
                tileSets[n] = new CornerTileSet(setData, 2, setData.length - 2);
            } else
            {
                tileSets[n] = new CornerTileSet(data, offset, length);
            }
        }

        // Tile table entries are 3 bytes each: an animation frame count, then a little-endian
        // 16-bit image index. The largest index decides how many extra sheets are needed.
        int tileCount = data[6] & 0xff;
        int tileTable = (data[8] & 0xff) + ((data[9] & 0xff) << 8);
        tileFrameCounts = new byte[tileCount];
        tileImageIndex = new short[tileCount];
        short maxIndex = 0;
        for(int n = 0; n < tileCount; n++)
        {
            tileFrameCounts[n] = data[tileTable + n * 3];
            tileImageIndex[n] = (short)(data[tileTable + n * 3 + 1] & 0xff);
            tileImageIndex[n] += ((data[tileTable + n * 3 + 2] & 0xff) << 8);
            if(tileImageIndex[n] > maxIndex)
            {
                maxIndex = tileImageIndex[n];
            }
        }

        // Gets the number of 16-tile extra sheets by rounding up. maxIndex 400 gives 17 tiles past
        // 383, and 17 % 16 is not 0, so 17 / 16 + 1 = 2 sheets. maxIndex 399 gives exactly 1.
        if(maxIndex >= 384)
        {
            int extraCount;
            if((maxIndex - 384 + 1) % 16 != 0)
            {
                extraCount = (maxIndex - 384 + 1) / 16 + 1;
            } else
            {
                extraCount = (maxIndex - 384 + 1) / 16;
            }
            extraImages = new Image[extraCount];
            // The extra sheet table, 4 bytes per sheet, starts right after the tile table.
            int extraTable = tileTable + tileCount * 3;
            for(int n = 0; n < extraCount; n++)
            {
                int offset = (data[extraTable + 4 * n] & 0xff) + ((data[extraTable + 4 * n + 1] & 0xff) << 8);
                int length = (data[extraTable + 4 * n + 2] & 0xff) + ((data[extraTable + 4 * n + 3] & 0xff) << 8);
                extraImages[n] = Image.createImage(data, offset, length);
            }

        } else
        {
            extraImages = null;
        }
        int decorCount;
        if((decorCount = data[10] & 0xff) > 0)
        {
            decorImages = new Vector();
            int decorTable = (data[12] & 0xff) + ((data[13] & 0xff) << 8);
            decorRecords = new byte[decorCount * 12];
            System.arraycopy(data, decorTable, decorRecords, 0, decorRecords.length);
            // Decor records are copied whole, and their first byte is then replaced with the
            // decorImages index of the decoded image. An image whose offset is already stored is
            // reused from the slot after that offset (m + 1) instead of being decoded again.
            for(int n = 0; n < decorCount; n++)
            {
                int offset = (data[decorTable + 12 * n] & 0xff) + ((data[decorTable + 12 * n + 1] & 0xff) << 8);
                int length = (data[decorTable + 12 * n + 2] & 0xff) + ((data[decorTable + 12 * n + 3] & 0xff) << 8);
                boolean found = false;
                for(int m = 0; m < decorImages.size(); m += 2)
                {
                    if(offset != ((Integer)decorImages.elementAt(m)).intValue())
                    {
                        continue;
                    }
                    decorRecords[n * 12] = (byte)(m + 1);
                    found = true;
                    break;
                }

                if(!found)
                {
                    decorImages.addElement(new Integer(offset));
                    decorImages.addElement(Image.createImage(data, offset, length));
                    decorRecords[n * 12] = (byte)(decorImages.size() - 1);
                }
            }

        }
        int triggerCount = data[14] & 0xff;
        int triggerTable = (data[16] & 0xff) + ((data[17] & 0xff) << 8);
        // Triggers are kept as raw 4-byte records so packet type 29 can update or append them.
        triggerRecords = new byte[triggerCount * 4];
        System.arraycopy(data, triggerTable, triggerRecords, 0, triggerRecords.length);
        mapWidthTiles = data[18];
        mapHeightTiles = data[19];
        tileCells = new byte[mapWidthTiles * mapHeightTiles * 4];
        System.arraycopy(data, 20, tileCells, 0, tileCells.length);
        // Each cell is added to animatedCells at most once, thanks to the continue statements. A
        // cell is added when its corner set has more than one frame, when its plain base tile has
        // frames, or when its overlay tile has frames. Cells with bit 0x80 are left out of the
        // last two checks, because drawCellsInRange already repaints their overlays every frame.
        for(int row = 0; row < mapHeightTiles; row++)
        {
            for(int column = 0; column < mapWidthTiles; column++)
            {
                int set;
                if((set = tileCells[(row * mapWidthTiles + column) * 4] & 0xf) < 15)
                {
                    if(tileSets[set].frameCount > 1)
                    {
                        byte cell[] = new byte[2];
                        cell[0] = (byte)column;
                        cell[1] = (byte)row;
                        animatedCells.addElement(cell);
                        continue;
                    }
                } else
                {
                    int tile;
                    if((tile = tileCells[(row * mapWidthTiles + column) * 4 + 1] & 0xff) < 255 && (tileCells[(row * mapWidthTiles + column) * 4 + 3] & 0x80) == 0 && tileFrameCounts[tile] > 0)
                    {
                        byte cell[] = new byte[2];
                        cell[0] = (byte)column;
                        cell[1] = (byte)row;
                        animatedCells.addElement(cell);
                        continue;
                    }
                }
                int overlay;
                if((overlay = tileCells[(row * mapWidthTiles + column) * 4 + 2] & 0xff) >= 255 || (tileCells[(row * mapWidthTiles + column) * 4 + 3] & 0x80) != 0 || tileFrameCounts[overlay] <= 0)
                {
                    continue;
                }
                byte cell[] = new byte[2];
                cell[0] = (byte)column;
                cell[1] = (byte)row;
                animatedCells.addElement(cell);
            }

        }

        // Example: a 10-tile-wide map on a 176-pixel screen is 160 pixels wide, so viewWidth is
        // 160 and offsetX is (176 - 160) / 2 = 8.
        viewWidth = 16 * mapWidthTiles <= GameCore.screenWidth ? 16 * mapWidthTiles : GameCore.screenWidth;
        viewHeight = 16 * mapHeightTiles <= GameCore.screenHeight ? 16 * mapHeightTiles : GameCore.screenHeight;
        if(16 * mapWidthTiles < GameCore.screenWidth)
        {
            offsetX = (GameCore.screenWidth - 16 * mapWidthTiles) / 2;
        } else
        {
            offsetX = 0;
        }
        if(16 * mapHeightTiles < GameCore.screenHeight)
        {
            offsetY = (GameCore.screenHeight - 16 * mapHeightTiles) / 2;
        } else
        {
            offsetY = 0;
        }
        // Clears the whole screen to white so margins from a previous, larger map do not stay
        // visible.
        GameCore.screenGraphics.setFont(GameCore.font);
        GameCore.screenGraphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        GameCore.screenGraphics.setColor(0xffffff);
        GameCore.screenGraphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
    }
    /**
     * Runs once per tick. key is -1000 when there is no key press, and the method returns -1000
     * once it has used the key. The order is: story step first, then actor updates, then key
     * routing, then ending or repeating the player's step.
     */
    public final int handleKey(int key)
    {
        if(storyQueue != null)
        {
            // advanceStory returns a negative value once the queue is used up and the end message
            // has been posted. The story is then dropped, and until then every key is swallowed.
            if(advanceStory() < 0)
            {
                storyQueue = null;
                bubbleImage = null;
            }
            key = -1000;
        }
        NpcDialog actor;
        for(int n = 0; n < actors.size(); n++)
        {
            if((actor = (NpcDialog)actors.elementAt(n)).id < 1000)
            {
                // Each actor with an id below 1000 is ticked. When update returns 2, moveActor
                // takes it one half-tile toward its target. The camera then recenters on the
                // player unless a story is steering it.
                if(actor.update(this) == 2)
                {
                    moveActor(actor);
                }
                if(actor.id == playerId && storyQueue == null)
                {
                    setViewOrigin(actor.mapX * 8 - viewWidth / 2, actor.mapY * 8 - viewHeight / 2);
                }
            } else
            if(actor.enabled && GameCore.frameCount % 40 == 0)
            {
                // Idle actors with ids of 1000 and up get a random even phase (0, 2, 4 or 6) once
                // every 40 frames. Math.abs keeps the remainder of a negative random number
                // positive.
                actor.phase = (byte)(Math.abs(GameCore.random.nextInt() % 4) * 2);
            }
        }
        if(key != -1000)
        {
            int action = GameCore.routeKey(key);
            if(!GameCore.inputLocked)
            {
                int digit;
                // digit is the key minus KEY_NUM0. Keys 0, 1, 3, 7 and 9 go to the final branch
                // and post "\034" plus the digit. Key 5 posts "~5". Codes -6 and -7 post fixed
                // commands. Any other key that routes to a direction tries to walk the player.
                // Each of these acts only while no dialog message is open.
                if((digit = key - Canvas.KEY_NUM0) != 0 && digit != 1 && digit != 3 && digit != 7 && digit != 9)
                {
                    if(digit == 5)
                    {
                        if(GameCore.dialog.messages.size() == 0)
                        {
                            GameCore.postCommand((new StringBuffer()).append("~").append(digit).toString());
                        }
                    } else
                    if(key == -6)
                    {
                        if(GameCore.dialog.messages.size() == 0)
                        {
                            GameCore.postCommand("\034"+String.valueOf(1));
                        }
                    } else
                    if(key == -7)
                    {
                        if(GameCore.dialog.messages.size() == 0)
                        {
                            String rset;
                            // With no "#rset" setting, or one starting with '0', -7 posts the same
                            // command as key 0. Any other setting posts "m5 2" instead.
                            if((rset = GameCore.getSetting("#rset")) == null)
                            {
                                GameCore.postCommand("\034"+String.valueOf(0));
                            } else
                            if(rset.charAt(0) == '0')
                            {
                                GameCore.postCommand("\034"+String.valueOf(0));
                            } else
                            {
                                GameCore.postCommand("m5 2");
                            }
                        }
                    } else
                    if(action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT)
                    {
                        if(GameCore.dialog.messages.size() == 0)
                        {
                            if(focusActor == null)
                            {
                                focusActor = findActor(playerId);
                            }
                            // A new step is taken only when walking is allowed (walkMode 0) and
                            // the actor is at rest, meaning its drawn position equals its target.
                            // Recording the frame in actionDeadline starts the timing used below.
                            if(focusActor != null && focusActor.active && walkMode == 0 && focusActor.mapX == focusActor.posX && focusActor.mapY == focusActor.posY)
                            {
                                focusActor.move(action, this, true, GameCore.busy);
                                actionDeadline = GameCore.frameCount;
                            }
                        }
                    }
                } else
                if(GameCore.dialog.messages.size() == 0)
                {
                    GameCore.postCommand((new StringBuffer()).append("\034").append(String.valueOf(digit)).toString());
                }
                key = -1000;
            } else
            if(GameCore.dialog.messages.size() == 0)
            {
                // Directional and digit keys are refused while input is locked, and this message
                // is queued only if no dialog is showing.
                GameCore.messageQueue.addElement("<pmg>你现在还不能走动");
            }
        }
        // Once the game is not busy and the step's frame has passed, the pending step ends with
        // one more update of the player.
        if(!GameCore.busy && actionDeadline > 0 && GameCore.frameCount > actionDeadline)
        {
            actionDeadline = -1;
            if(focusActor != null)
            {
                focusActor.update(this);
            }
            key = -1000;
        }
        // Repeats the last step in the same facing while the key is held. The block above has
        // already cleared actionDeadline whenever GameCore.busy is false, so this repeat happens
        // only while busy. It also needs the player on a whole tile, where both half-tile
        // coordinates are even.
        if(actionDeadline > 0 && walkMode == 0)
        {
            if(GameCore.inputLocked)
            {
                actionDeadline = -1;
                return key;
            }
            if(GameCore.frameCount > actionDeadline + 1)
            {
                if(focusActor == null)
                {
                    focusActor = findActor(playerId);
                }
                if(focusActor != null && focusActor.mapX % 2 == 0 && focusActor.mapY % 2 == 0)
                {
                    focusActor.move(focusActor.facing, this, true, false);
                }
            }
        }
        return key;
    }

    /**
     * Layers are drawn in a fixed order, and each later layer covers the earlier ones: background
     * buffer, animated cells, decor, actors, top overlays, names, bird, story bubble, overlay
     * image, clock, countdown, speech bubbles.
     */
    public final void paint(Graphics g)
    {
        if(offsetX != 0 || offsetY != 0)
        {
            // When the map is smaller than the screen, a frame is drawn around it and all map
            // drawing is shifted by the margin. The shift is undone before the HUD is drawn.
            GameCore.beginFrame(g);
            GameCore.ui.drawFrame(g, offsetX - 4, offsetY - 4, GameCore.screenWidth - offsetX + 4, GameCore.screenHeight - offsetY + 4);
            g.translate(offsetX, offsetY);
        }
        // The tile range reaches one tile past each edge, so tiles partly on screen and sprites
        // hanging over cell edges are still covered.
        int firstColumn = viewX / 16 - 1;
        int lastColumn = (viewX + viewWidth) / 16 + 1;
        int firstRow = viewY / 16 - 1;
        int lastRow = (viewY + viewHeight) / 16 + 1;
        drawScrolledBuffer(g, firstColumn, lastColumn, firstRow, lastRow);
        drawAnimatedCells(g);
        if(decorRecords != null)
        {
            drawDecors(g);
        }
        NpcDialog actor;
        // Actors are sorted by y in place each frame, so an actor lower on screen is drawn over
        // one above it. This also changes the order in which handleKey ticks them.
        sortActorsByY(actors);
        int x;
        int y;
        for(int n = 0; n < actors.size(); n++)
        {
            actor = (NpcDialog)actors.elementAt(n);
            x = actor.mapX * 8 - viewX;
            y = actor.mapY * 8 - viewY;
            // An actor is drawn when its x is between -spriteWidth and viewWidth and its y is
            // between 0 and viewHeight, with x and y taken at the actor's map position.
            if(x >= -actor.spriteWidth && x <= viewWidth && y >= 0 && y <= viewHeight)
            {
                drawActorSprite(g, actor, x, y);
            }
        }

        // Cells with bit 0x80 have their overlay drawn again here, after the actors, so that
        // overlay covers them.
        drawCellsInRange(g, firstColumn, lastColumn, firstRow, lastRow);
        // In battle modes below 3, every visible active actor with labels gets a name. Otherwise
        // only the focused actor's name is shown.
        if(GameCore.battleMode < 3)
        {
            for(int n = 0; n < actors.size(); n++)
            {
                actor = (NpcDialog)actors.elementAt(n);
                x = actor.mapX * 8 - viewX;
                y = actor.mapY * 8 - viewY;
                if(x >= -actor.spriteWidth && x <= viewWidth && y >= 0 && y <= viewHeight && actor.active && actor.labels != null)
                {
                    drawActorName(g, actor, x, y);
                }
            }

        } else
        if(focusActor != null)
        {
            x = focusActor.mapX * 8 - viewX;
            y = focusActor.mapY * 8 - viewY;
            drawActorName(g, focusActor, x, y);
        }
        if(birdActive)
        {
            drawBird(g);
        }
        if(decorMove != null)
        {
            // Moves the active decor one step per frame. paint is therefore what drives decor
            // animation.
            moveDecor(decorMove, false);
        }
        if(offsetX != 0 || offsetY != 0)
        {
            g.translate(-offsetX, -offsetY);
        }
        // frameCount / 3 % 2 makes the story bubble show for 3 frames and then hide for 3.
        if(storyQueue != null && GameCore.frameCount / 3 % 2 == 0)
        {
            g.setClip(GameCore.screenWidth / 2 - 20, 5 + offsetY, 41, 20);
            g.drawImage(bubbleImage, GameCore.screenWidth / 2 - 20, 5 + offsetY, Graphics.TOP | Graphics.LEFT);
        }
        if(overlayName != null)
        {
            GameCore.ui.drawNamed(g, overlayName, 0, 0, GameCore.screenWidth, GameCore.screenHeight);
        }
        if(clockVisible && clockMillis != 0L)
        {
            clockDate.setTime(clockMillis);
            clockCalendar.setTime(clockDate);
            StringBuffer sb = new StringBuffer();
            int value;
            // Pads hour and minute to two digits, so 9 hours 5 minutes prints as "09:05".
            if((value = clockCalendar.get(Calendar.HOUR_OF_DAY)) < 10)
            {
                sb.append(0);
            }
            sb.append(value);
            sb.append(":");
            if((value = clockCalendar.get(Calendar.MINUTE)) < 10)
            {
                sb.append(0);
            }
            sb.append(value);
            GameCore.drawText(g, GameCore.screenWidth - 50, 5, sb.toString(), Graphics.TOP | Graphics.LEFT);
        }
        if(countdownTicks > 0)
        {
            // The first "*" in the text is replaced with the remaining whole tens plus one. At 25
            // ticks it shows 3.
            StringBuffer text = new StringBuffer(countdownText);
            int star;
            if((star = countdownText.indexOf("*")) != -1)
            {
                text.deleteCharAt(star);
                text.insert(star, countdownTicks / 10 + 1);
            }
            GameCore.ui.drawNamed(g, "tou7", 0, GameCore.screenHeight * 3 / 4 - 20, GameCore.screenWidth, 25);
            g.setColor(0);
            g.drawString(text.toString(), GameCore.screenWidth / 2 + 1, GameCore.screenHeight * 3 / 4 - 2, Graphics.BOTTOM | Graphics.HCENTER);
            g.setColor(0xffffff);
            g.drawString(text.toString(), GameCore.screenWidth / 2, GameCore.screenHeight * 3 / 4 - 3, Graphics.BOTTOM | Graphics.HCENTER);
            g.drawImage(GameCore.getImage("jd0"), GameCore.screenWidth / 2, GameCore.screenHeight * 3 / 4, Graphics.BOTTOM | Graphics.HCENTER);
            // The clip shows an 87-pixel-wide portion of the full bar in proportion to elapsed
            // time. With a total of 50 and 25 ticks left, 43 pixels are shown from 43 pixels left
            // of center.
            g.setClip(GameCore.screenWidth / 2 - 43, 0, (countdownTotal - countdownTicks) * 87 / countdownTotal, GameCore.screenHeight);
            g.drawImage(GameCore.getImage("jd1"), GameCore.screenWidth / 2, GameCore.screenHeight * 3 / 4, Graphics.BOTTOM | Graphics.HCENTER);
            countdownTicks--;
        } else
        if(pendingMessage != null)
        {
            countdownTicks = -1;
            GameCore.postCommand(pendingMessage);
            GameCore.inputLocked = false;
            countdownText = null;
            pendingMessage = null;
        }
        // Speech bubbles are placed in screen coordinates, so the margin is added back by hand
        // after the translate was undone.
        for(int n = 0; n < actors.size(); n++)
        {
            actor = (NpcDialog)actors.elementAt(n);
            x = actor.mapX * 8 - viewX + offsetX;
            y = actor.mapY * 8 - viewY + offsetY - actor.spriteHeight;
            if(x >= -actor.spriteWidth && x <= viewWidth && y >= 0 && y <= viewHeight)
            {
                if(actor.layouts != null && actor.bubbleTimer > 0)
                {
                    int bubbleX;
                    // Centers the bubble over the sprite and then clamps it so it stays at least 5
                    // pixels from the left edge and 9 pixels from the right edge.
                    if((bubbleX = x - actor.layouts[0].lineWidth / 2 + 8) < 5)
                    {
                        bubbleX = 5;
                    }
                    if(bubbleX > GameCore.screenWidth - actor.layouts[0].lineWidth - 9)
                    {
                        bubbleX = GameCore.screenWidth - actor.layouts[0].lineWidth - 9;
                    }
                    // bubbleTimer counts paint calls. When it is no longer above zero, the next
                    // paint drops the layouts and the bubble is gone.
                    actor.bubbleTimer--;
                    int effectLift = 0;
                    if(actor.effectName != null && NpcDialog.lookup(actor.effectName) != null)
                    {
                        // When the actor has a loaded effect animation, the bubble moves by
                        // effectY so it clears the effect.
                        effectLift = 0 - actor.effectY;
                    }
                    g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                    int bubbleHeight;
                    if(actor.layouts[1] == null)
                    {
                        bubbleHeight = actor.layouts[0].lineHeight;
                    } else
                    {
                        // A bubble with a second line uses a fixed height of two font lines plus 4
                        // pixels each, whatever the first layout's height.
                        bubbleHeight = (GameCore.lineHeight + 4) * 2;
                    }
                    g.setColor(0xffffff);
                    g.fillRoundRect(bubbleX - 4, y - effectLift - bubbleHeight - 4, actor.layouts[0].lineWidth + 8, bubbleHeight + 4, 8, 8);
                    g.setColor(0);
                    g.drawRoundRect(bubbleX - 4, y - effectLift - bubbleHeight - 4, actor.layouts[0].lineWidth + 8, bubbleHeight + 4, 8, 8);
                    int lineY = 0;
                    for(int line = 0; line < 2 && actor.layouts[line] != null; line++)
                    {
                        actor.layouts[line].draw(g, 0xffffff, bubbleX, y - effectLift - bubbleHeight + lineY, false);
                        lineY += actor.layouts[line].lineHeight;
                    }

                    g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                    g.drawImage(GameCore.getImage("sa"), actor.mapX * 8 - viewX + 8 + offsetX, y - effectLift, Graphics.TOP | Graphics.HCENTER);
                } else
                {
                    actor.layouts = null;
                }
            }
        }

    }

    /**
     * Returns -1 while a requested map has not arrived. It also stops early with any negative
     * handler result, such as -1 for a map request or -2 for a battle. Otherwise it returns 0
     * after trying every item.
     */
    public final byte pollState(Vector queue)
    {
        if(GameCore.mapLoading)
        {
            // Once the map bytes arrive in GameCore.cachedMap, the load finishes here before any
            // queued message is handled.
            if(GameCore.mapName == null || GameCore.cachedMap == null)
            {
                return -1;
            }
            loadMapAndReset(GameCore.cachedMap);
            GameCore.clearMapState();
            GameCore.mapLoading = false;
        }
        int i = 0;
        Object message = null;
        do
        {
            if(i >= queue.size())
            {
                break;
            }
            byte result;
            if((message = queue.elementAt(i)).getClass().isArray())
            {
                result = handleBinaryPacket((byte[])message);
            } else
            {
                result = handleCommand((String)message);
            }
            // A handler result of 0 leaves the item queued for a later poll. This happens to
            // strings during a countdown and to strings not starting with "<a>", "<cid" or "<r>".
            // Any other result removes the item.
            if(result != 0)
            {
                // The size check covers handlers that shrank the queue themselves.
                if(queue.size() > i)
                {
                    queue.removeElementAt(i);
                }
                if(result < 0)
                {
                    return result;
                }
            } else
            {
                i++;
            }
        } while(true);
        return 0;
    }

    /**
     * Matches prefixes in order and returns 1 when the string is used, 0 to leave it queued, or -2
     * after switching to a battle. Because the check is startsWith, more specific prefixes have to
     * stay ahead of shorter ones that would also match.
     */
    private byte handleCommand(String s)
    {
        NpcDialog actor = null;
        if(countdownTicks > 0)
        {
            return 0;
        }
        if(s.startsWith("<a>"))
        {
            // The first "<a>" line opens a story: it marks the story active, loads the bubble
            // image and clears pendingState. Later lines are only appended.
            if(storyQueue == null)
            {
                GameCore.storyActive = true;
                storyQueue = new Vector();
                bubbleImage = GameCore.getImage("dh");
                GameCore.pendingState = -1;
            }
            storyQueue.addElement(s);
            return 1;
        }
        if(s.startsWith("<cid"))
        {
            // The tag is the text from index 5 on. playerTagSum is the sum of its character codes,
            // so "ab" gives 97 + 98 = 195.
            GameCore.playerTag = s.substring(5);
            GameCore.playerTagSum = 0;
            for(int i = 0; i < GameCore.playerTag.length(); i++)
            {
                GameCore.playerTagSum += GameCore.playerTag.charAt(i);
            }

            return 1;
        }
        if(s.startsWith("<r>bird"))
        {
            birdActive = true;
            birdState = new int[7];
            // Text after "<r>bird " names the animation, and a bare command uses "24". The bird
            // only appears later, when drawBird's random spawn fires.
            if(s.length() > 8)
            {
                birdAnimation = s.substring(8);
            } else
            {
                birdAnimation = "24";
            }
            return 1;
        }
        if(s.equals("<r>stop"))
        {
            walkMode = -4;
            return 1;
        }
        if(s.equals("<r>noenter"))
        {
            GameCore.inputLocked = false;
            GameCore.pendingState = -1;
            return 1;
        }
        if(s.equals("<r>cnt"))
        {
            GameCore.inputLocked = false;
            GameCore.pendingState = -1;
            return 1;
        }
        if(s.startsWith("<r>intros"))
        {
            NpcDialog.setMessages(s);
            return 1;
        }
        if(s.startsWith("<r>npc"))
        {
            // Format "<r>npc<sep><id>:<text>", with the id read from index 7 up to the first
            // colon. A colon at the very end clears the actor's text.
            int colon = s.indexOf(":");
            if((actor = findActor(Integer.parseInt(s.substring(7, colon)))) != null)
            {
                if(colon == s.length() - 1)
                {
                    actor.text = null;
                } else
                {
                    actor.text = s.substring(colon + 1);
                }
            }
            return 1;
        }
        if(s.startsWith("<r>auto"))
        {
            // Reads the character at index 8, so "<r>auto 1" turns auto play on and any other
            // character turns it off.
            if(s.charAt(8) == '1')
            {
                GameCore.autoPlay = true;
            } else
            {
                GameCore.autoPlay = false;
            }
            return 1;
        }
        if(s.startsWith("<r>wait"))
        {
            // Format "<r>wait <seconds>,<command>,<text>". A tick is one paint, and each second
            // counts as 10 of them. Input stays locked until the countdown ends and the command is
            // posted from paint.
            Tokenizer.start(s, 8, ",");
            countdownTicks = Tokenizer.nextInt() * 10;
            countdownTotal = countdownTicks;
            pendingMessage = Tokenizer.next();
            countdownText = Tokenizer.next();
            GameCore.pendingState = -1;
            GameCore.inputLocked = true;
            return 1;
        }
        if(s.startsWith("<r>turn"))
        {
            Tokenizer.start(s, 8, ",");
            String id;
            while((id = Tokenizer.next()) != null) 
            {
                if((actor = findActor(Integer.parseInt(id))) != null)
                {
                    actor.enabled = true;
                }
            }
            return 1;
        }
        // "<r>walk" and "<r>follow" both pick the player id, center and rebuild the view on it,
        // and differ only in walkMode. Only walk's 0 lets keys move the player.
        if(s.startsWith("<r>walk"))
        {
            playerId = (short)Integer.parseInt(s.substring(8));
            focusActor = findActor(playerId);
            if(focusActor != null)
            {
                centerViewOn(focusActor);
            }
            walkMode = 0;
            return 1;
        }
        if(s.startsWith("<r>follow"))
        {
            playerId = (short)Integer.parseInt(s.substring(10));
            focusActor = findActor(playerId);
            if(focusActor != null)
            {
                centerViewOn(focusActor);
            }
            walkMode = -3;
            return 1;
        }
        if(s.startsWith("<r>monster"))
        {
            encounterRate = Integer.parseInt(s.substring(11));
            return 1;
        }
        if(s.startsWith("<r>killcycle "))
        {
            killCycleLength = Integer.parseInt(s.substring(13)) * 1000 / 150;
            return 1;
        }
        if(s.startsWith("<r>combat"))
        {
            // Builds the battle backdrop by centering the view on the map middle and redrawing the
            // buffer. The top-layer overlays are drawn into it as well. The battle screen takes
            // the same bufferImage object.
            BattleScreen battle = new BattleScreen();
            battle.originX = offsetX;
            battle.originY = offsetY;
            GameCore.dialog.pendingFight = null;
            battle.playerId = (short)Integer.parseInt(s.substring(10));
            Graphics graphics = null;
            // viewWidth and viewHeight are 0 until a map has loaded, so a battle with no map gets
            // a blank screen-sized image instead.
            if(viewWidth > 0 && viewHeight > 0)
            {
                setViewOrigin(mapWidthTiles / 2 * 16 - viewWidth / 2, mapHeightTiles / 2 * 16 - viewHeight / 2);
                rebuildBuffer(viewX, viewY);
                battle.backgroundImage = bufferImage;
                graphics = battle.backgroundImage.getGraphics();
                drawCellsInRange(graphics, viewX / 16 - 1, (viewX + viewWidth) / 16 + 1, viewY / 16 - 1, (viewY + viewHeight) / 16 + 1);
            } else
            {
                viewWidth = GameCore.screenWidth;
                viewHeight = GameCore.screenHeight;
                battle.backgroundImage = Image.createImage(viewWidth, viewHeight);
                graphics = battle.backgroundImage.getGraphics();
            }
            GameCore.ui.drawAt(graphics, GameCore.screenWidth / 2 - 72 - offsetX, GameCore.screenHeight / 2 - 49 - offsetY);
            GameCore.ui.drawNamed(graphics, "tou5", 0, 0, viewWidth, viewHeight);
            GameCore.combatScreen = battle;
            GameCore.dialog.messages.removeAllElements();
            // Returning -2 stops pollState here, so later messages wait for the next poll.
            return -2;
        }
        if(s.startsWith("<r>hide"))
        {
            setDecorVisible(s, (byte)0);
            return 1;
        }
        if(s.startsWith("<r>show"))
        {
            setDecorVisible(s, (byte)1);
            return 1;
        }
        if(s.startsWith("<r>anim"))
        {
            setDecorMove(s);
            return 1;
        }
        // Tokens are read as style, flag, offset, alpha, color and shadow alpha.
        if(s.startsWith("<r>setexp"))
        {
            Tokenizer.start(s, 10, ",");
            labelStyle = (byte)Tokenizer.nextInt();
            labelFlag = (byte)Tokenizer.nextInt();
            labelOffset = (byte)Tokenizer.nextInt();
            labelAlpha = Tokenizer.nextInt();
            labelColor = Tokenizer.nextInt();
            labelShadowAlpha = Tokenizer.nextInt();
            if(labelAlpha == 0)
            {
                labelAlpha = 255;
            }
            if(labelColor == 0)
            {
                labelColor = 0xff0000;
            }
            if(labelShadowAlpha == 0)
            {
                labelShadowAlpha = 255;
            }
            return 1;
        } else
        if(s.startsWith("<r>"))
        {
            return 1;
        }
        return 0;
    }

    /**
     * Byte 0 times 256 plus byte 1 gives the declared length, the packet must be at least that
     * plus 2 bytes long, and byte 2 is the type. Short packets and unknown types are consumed
     * without effect. Only a map that has to be requested returns -1.
     */
    private byte handleBinaryPacket(byte[] packet)
    {
        if(packet.length < 3)
        {
            return 1;
        }
        if(packet.length < packet[0] * 256 + (packet[1] & 0xff) + 2)
        {
            return 1;
        }
        parseOffset = 3;
        if(packet[2] == 1)
        {
            byte map[] = null;
            // Byte 3 is the name length plus 128, and the name bytes start at 4. Its last two
            // characters are replaced with "sj", so a name "abcde" becomes "abcsj".
            if(packet[parseOffset] == 0 || packet.length < 7)
            {
                return 1;
            }
            String name = (new String(packet, 4, (packet[3] & 0xff) - 128)).trim();
            if("".equals(name))
            {
                return 1;
            }
            name = (new StringBuffer()).append(name.substring(0, name.length() - 2)).append("sj").toString();
            // With no cached map, the file is loaded by name. A cached map is used only when its
            // name matches. If neither gives data, the map is requested with "#map 60 <name>" and
            // pollState waits on mapLoading.
            if(GameCore.mapName == null || GameCore.cachedMap == null)
            {
                map = GameCore.loadMapData(name);
            } else
            if(name.equals(GameCore.mapName))
            {
                map = GameCore.cachedMap;
                GameCore.clearMapState();
            }
            if(map == null)
            {
                GameCore.postCommand((new StringBuffer()).append("#map 60 ").append(name).toString());
                GameCore.mapLoading = true;
                GameCore.pendingState = 1;
                return -1;
            }
            NpcDialog.trimCache();
            loadMapAndReset(map);
        } else
        if(packet[2] == 4)
        {
            // Records hold a label, sprite, phase, id, column and row. Records with a sprite below
            // 10 are read and skipped. The loop stops once fewer than 7 bytes remain.
            while(parseOffset < packet.length - 6)
            {
                String label = readString(packet, parseOffset);
                int sprite = readUnsigned(packet, parseOffset);
                byte phase = (byte)readUnsigned(packet, parseOffset);
                short id = (short)readUnsigned(packet, parseOffset);
                int column = readUnsigned(packet, parseOffset);
                int row = readUnsigned(packet, parseOffset);
                if(sprite >= 10)
                {
                    addActor(label, sprite, phase, id, column, row);
                }
            }

        } else
        if(packet[2] == 5)
        {
            // The first value is skipped. Each following id and move pair adds the move's decimal
            // digits to that actor's pending moves, so a move 3 appends "3".
            readUnsigned(packet, parseOffset);
            while(parseOffset < packet.length) 
            {
                short id = (short)readUnsigned(packet, parseOffset);
                byte move = (byte)readUnsigned(packet, parseOffset);
                NpcDialog actor;
                if((actor = findActor(id)) != null)
                {
                    if(actor.pendingMoves == null)
                    {
                        actor.pendingMoves = "";
                    }
                    actor.pendingMoves = (new StringBuffer()).append(actor.pendingMoves).append(move).toString();
                }
            }
        } else
        if(packet[2] == 6)
        {
            while(parseOffset < packet.length) 
            {
                removeActor(readUnsigned(packet, parseOffset));
            }
        } else
        if(packet[2] == 7)
        {
            // Places the actor straight on the given tile with the given phase. Two values in
            // between are read and ignored.
            int id = readUnsigned(packet, parseOffset);
            byte column = (byte)readUnsigned(packet, parseOffset);
            byte row = (byte)readUnsigned(packet, parseOffset);
            readUnsigned(packet, parseOffset);
            readUnsigned(packet, parseOffset);
            byte phase = (byte)readUnsigned(packet, parseOffset);
            NpcDialog actor;
            if((actor = findActor(id)) != null)
            {
                setActorPosition(actor, column, row);
                actor.phase = phase;
                facingFromPhase(actor);
            }
        } else
        if(packet[2] == 13)
        {
            NpcDialog actor;
            if((actor = findActor(readUnsigned(packet, parseOffset))) != null)
            {
                actor.init(readString(packet, parseOffset), actor.id);
            }
        } else
        if(packet[2] == 15)
        {
            // Puts the first actor on the second actor's tile, but only when both ids exist.
            NpcDialog actor = findActor(readUnsigned(packet, parseOffset));
            NpcDialog target = findActor(readUnsigned(packet, parseOffset));
            readUnsigned(packet, parseOffset);
            readUnsigned(packet, parseOffset);
            byte phase = (byte)readUnsigned(packet, parseOffset);
            if(actor != null && target != null)
            {
                setActorPosition(actor, target.column, target.row);
                actor.phase = phase;
                facingFromPhase(actor);
            }
        } else
        if(packet[2] == 19)
        {
            NpcDialog actor = findActor(readUnsigned(packet, parseOffset));
            int sprite = readUnsigned(packet, parseOffset);
            if(actor != null)
            {
                // Switches the sprite to the given number and sets the stored sprite size to zero.
                actor.personName = String.valueOf(sprite);
                actor.spriteWidth = 0;
                actor.spriteHeight = 0;
            }
        } else
        if(packet[2] == 23)
        {
            // Each 4-value record rewrites bytes 0 and 1 of a cell. As with types 25 and 27, only
            // tileCells changes, and the animatedCells list built at load stays as it was.
            while(parseOffset < packet.length) 
            {
                byte column = (byte)readUnsigned(packet, parseOffset);
                byte row = (byte)readUnsigned(packet, parseOffset);
                byte kind = (byte)readUnsigned(packet, parseOffset);
                byte tile = (byte)readUnsigned(packet, parseOffset);
                if(!isInMap(column, row))
                {
                    continue;
                }
                tileCells[(row * mapWidthTiles + column) * 4] = kind;
                tileCells[(row * mapWidthTiles + column) * 4 + 1] = tile;
            }
        } else
        if(packet[2] == 25)
        {
            while(parseOffset < packet.length) 
            {
                byte column = (byte)readUnsigned(packet, parseOffset);
                byte row = (byte)readUnsigned(packet, parseOffset);
                byte overlay = (byte)readUnsigned(packet, parseOffset);
                byte flags = (byte)readUnsigned(packet, parseOffset);
                if(!isInMap(column, row))
                {
                    continue;
                }
                tileCells[(row * mapWidthTiles + column) * 4 + 2] = overlay;
                tileCells[(row * mapWidthTiles + column) * 4 + 3] = flags;
            }
        } else
        if(packet[2] == 27)
        {
            while(parseOffset < packet.length) 
            {
                byte column = (byte)readUnsigned(packet, parseOffset);
                byte row = (byte)readUnsigned(packet, parseOffset);
                byte flags = (byte)readUnsigned(packet, parseOffset);
                if(!isInMap(column, row))
                {
                    continue;
                }
                tileCells[(row * mapWidthTiles + column) * 4 + 3] = flags;
            }
        } else
        if(packet[2] == 29)
        {
            while(parseOffset < packet.length) 
            {
                byte column = (byte)readUnsigned(packet, parseOffset);
                byte row = (byte)readUnsigned(packet, parseOffset);
                short value = (short)readUnsigned(packet, parseOffset);
                boolean found = false;
                // Updates the first trigger at the same column and row, or appends a new 4-byte
                // record by growing the array.
                for(int n = 0; n < triggerRecords.length / 4; n++)
                {
                    if(triggerRecords[n * 4] != column || triggerRecords[n * 4 + 1] != row)
                    {
                        continue;
                    }
                    triggerRecords[n * 4 + 2] = (byte)(value & 0xff);
                    triggerRecords[n * 4 + 3] = (byte)(value >> 8 & 0xff);
                    found = true;
                    break;
                }

                if(!found)
                {
                    byte records[] = new byte[triggerRecords.length + 4];
                    System.arraycopy(triggerRecords, 0, records, 0, triggerRecords.length);
                    records[triggerRecords.length] = column;
                    records[triggerRecords.length + 1] = row;
                    records[triggerRecords.length + 2] = (byte)(value & 0xff);
                    records[triggerRecords.length + 3] = (byte)(value >> 8 & 0xff);
                    triggerRecords = records;
                }
            }
        } else
        {
            NpcDialog actor;
            if(packet[2] == 31 && (actor = findActor(readUnsigned(packet, parseOffset))) != null)
            {
                // An id with no more data clears the effect. Otherwise the effect animation,
                // frame, x offset and y offset are set.
                if(parseOffset < packet.length)
                {
                    actor.effectName = String.valueOf(readUnsigned(packet, parseOffset));
                    actor.effectFrame = (byte)readUnsigned(packet, parseOffset);
                    actor.effectX = (byte)readUnsigned(packet, parseOffset);
                    actor.effectY = (byte)readUnsigned(packet, parseOffset);
                } else
                {
                    actor.effectName = null;
                }
            }
        }
        return 1;
    }

    /**
     * Called once per tick by handleKey. It advances the running step, starts the next queued line
     * once no step is running, and when the queue is empty posts the end command and returns -1.
     * Otherwise it returns 0.
     */
    private byte advanceStory()
    {
        if(storyStep != null)
        {
            if(storyStep[0] == 1)
            {
                // Shake: offsetX jumps 2 pixels either side of its saved value on alternate
                // frames, for storyStep[1] frames, then goes back to the saved value.
                if((GameCore.frameCount & 1) == 0)
                {
                    offsetX = storyStep[2] + 2;
                } else
                {
                    offsetX = storyStep[2] - 2;
                }
                storyStep[1]--;
                if(storyStep[1] <= 0)
                {
                    offsetX = storyStep[2];
                    storyStep = null;
                }
            } else
            if(storyStep[0] == 2)
            {
                if(storyStep[1] <= 0)
                {
                    setViewOrigin(storyStep[2], storyStep[3]);
                    storyStep = null;
                } else
                {
                    // Pan: each tick moves 1/remaining of the distance left. Going from 0 to 100
                    // over 4 ticks gives 25, 50, 75, and the last call lands on the target
                    // exactly.
                    setViewOrigin(viewX + (storyStep[2] - viewX) / storyStep[1], viewY + (storyStep[3] - viewY) / storyStep[1]);
                    storyStep[1]--;
                }
            } else
            if(storyStep[0] == 3)
            {
                // A timed line ends when its count reaches exactly 0 or when the dialog closes. A
                // count stored as -1 never reaches 0, so only closing the dialog ends it.
                storyStep[1]--;
                if(storyStep[1] == 0)
                {
                    GameCore.dialog.messages.removeAllElements();
                    GameCore.dialog.waiting = false;
                    storyStep = null;
                }
                if(GameCore.dialog.messages.size() == 0)
                {
                    storyStep = null;
                }
            } else
            if(storyStep[0] == 4)
            {
                storyStep[1]--;
                if(storyStep[1] <= 0)
                {
                    storyStep = null;
                }
            }
        }
        // Kind 5 has no branch above, so it holds until rebuildBuffer clears storyStep.
        if(storyStep != null)
        {
            return 0;
        }
        if(storyQueue.size() > 0)
        {
            // Lines that act at once, such as adding an actor, return no step, so the loop moves
            // on to the next line in the same tick.
            do
            {
                String s = (String)storyQueue.firstElement();
                storyStep = parseStoryLine(s);
                storyQueue.removeElement(s);
            } while(storyStep == null && storyQueue.size() > 0);
            return 0;
        }
        if(storyEndMsg == null)
        {
            GameCore.postCommand("storyend");
        } else
        {
            GameCore.postCommand((new StringBuffer()).append("storyend ").append(storyEndMsg).toString());
            storyEndMsg = null;
        }
        GameCore.storyActive = false;
        // When the story ends, the camera returns to the player.
        if(focusActor != null)
        setViewOrigin(focusActor.mapX * 8 - viewWidth / 2, focusActor.mapY * 8 - viewHeight / 2);
        return -1;
    }

    /**
     * Lines look like "<a>" followed by a command letter at index 3, with arguments from index 5.
     * The method assigns storyStep itself and returns it, so a line that sets no step returns the
     * current value, which advanceStory only calls for when it is null.
     */
    private int[] parseStoryLine(String s)
    {
        char c;
        if((c = s.charAt(3)) == 's')
        {
            int space = s.indexOf(" ", 5);
            int ticks = Integer.parseInt(s.substring(5, space));
            storyStep = new int[2];
            storyStep[0] = 3;
            // A count of 0 or less is stored as -1, which makes the line last until the player
            // closes the dialog.
            storyStep[1] = ticks <= 0 ? -1 : ticks;
            s = s.substring(space + 1);
            if(s.startsWith("<pmg"))
            {
                GameCore.dialog.showPmgLine(s);
            } else
            {
                GameCore.dialog.showLine(s);
            }
            GameCore.inputLocked = false;
        } else
        if(c == 'k')
        {
            storyStep = new int[4];
            storyStep[0] = 1;
            storyStep[1] = Integer.parseInt(s.substring(5));
            // A shake of less than 1 tick defaults to 4.
            if(storyStep[1] < 1)
            {
                storyStep[1] = 4;
            }
            storyStep[2] = offsetX;
            GameCore.inputLocked = true;
        } else
        if(c == 'f' || c == 'z')
        {
            int space1 = s.indexOf(" ", 5);
            storyStep = new int[4];
            storyStep[0] = 2;
            storyStep[1] = Integer.parseInt(s.substring(5, space1));
            if(storyStep[1] < 1)
            {
                storyStep[1] = 4;
            }
            int space2 = s.indexOf(" ", space1 + 1);
            storyStep[2] = Integer.parseInt(s.substring(space1 + 1, space2));
            storyStep[3] = Integer.parseInt(s.substring(space2 + 1));
            // 'z' moves the view by the given number of tiles from where it is. 'f' centers the
            // view on the given tile.
            if(c == 'z')
            {
                storyStep[2] = storyStep[2] * 16 + viewX;
                storyStep[3] = storyStep[3] * 16 + viewY;
            } else
            {
                storyStep[2] = storyStep[2] * 16 - viewWidth / 2;
                storyStep[3] = storyStep[3] * 16 - viewHeight / 2;
            }
            // A pan moves along one axis only: if x changes, y is held at the current value. From
            // (0,0), "z" with 2 and 3 targets (32,48), but since 32 is not 0 the y target becomes
            // 0.
            if(storyStep[2] != viewX)
            {
                storyStep[3] = viewY;
            }
            GameCore.inputLocked = true;
        } else
        if(c == 'c')
        {
            // Arguments are label, sprite, phase, id, column and row, separated by single spaces,
            // with the row running to the end of the line.
            int labelEnd = s.indexOf(" ", 5);
            String label = s.substring(5, labelEnd);
            int spriteEnd = s.indexOf(" ", labelEnd + 1);
            int sprite = Integer.parseInt(s.substring(labelEnd + 1, spriteEnd));
            int phaseEnd = s.indexOf(" ", spriteEnd + 1);
            int phase = Integer.parseInt(s.substring(spriteEnd + 1, phaseEnd));
            int idEnd = s.indexOf(" ", phaseEnd + 1);
            int id = Integer.parseInt(s.substring(phaseEnd + 1, idEnd));
            int columnEnd = s.indexOf(" ", idEnd + 1);
            int column = Integer.parseInt(s.substring(idEnd + 1, columnEnd));
            int row = Integer.parseInt(s.substring(columnEnd + 1));
            addActor(label, sprite, phase, id, column, row);
        } else
        if(c == 'n')
        {
            storyEndMsg = s.substring(5);
        } else
        if(c == 'd')
        {
            removeActor(Integer.parseInt(s.substring(5)));
        } else
        if(c == 'm')
        {
            // The id runs up to the last space, and the move string after it is appended to that
            // actor's pending moves.
            int space = s.lastIndexOf(' ');
            NpcDialog actor;
            if((actor = findActor(Integer.parseInt(s.substring(5, space)))) != null)
            {
                if(actor.pendingMoves == null)
                {
                    actor.pendingMoves = "";
                }
                actor.pendingMoves = (new StringBuffer()).append(actor.pendingMoves).append(s.substring(space + 1)).toString();
            }
            GameCore.inputLocked = true;
        } else
        if(c == 'a')
        {
            GameCore.postCommand((new StringBuffer()).append("~t l ").append(s.substring(5)).toString());
            GameCore.inputLocked = true;
            // A kind 5 step holds the story until some other code path clears storyStep.
            storyStep = new int[2];
            storyStep[0] = 5;
        } else
        {
            if(c == 'w')
            {
                storyStep = new int[2];
                storyStep[0] = 4;
                storyStep[1] = Integer.parseInt(s.substring(5));
                GameCore.inputLocked = true;
                return storyStep;
            }
            if(c == 'p')
            {
                if(focusActor == null)
                {
                    focusActor = findActor(playerId);
                }
                if(focusActor != null)
                {
                    if(focusActor.pendingMoves == null)
                    {
                        focusActor.pendingMoves = "";
                    }
                    StringBuffer moves = new StringBuffer();
                    focusActor.pendingMoves = moves.append(focusActor.pendingMoves).append(s.substring(5)).toString();
                }
                GameCore.inputLocked = true;
                return storyStep;
            }
            if(c == 'l')
            {
                GameCore.inputLocked = false;
                return storyStep;
            }
            if(c == 't')
            {
                // "t0" removes the overlay and drops three cached images. Any other character c
                // shows "tou" plus c.
                if((c = s.charAt(5)) == '0')
                {
                    overlayName = null;
                    GameCore.imageCache.remove("tou3");
                    GameCore.imageCache.remove("tou7");
                    GameCore.imageCache.remove("toua");
                } else
                {
                    overlayName = (new StringBuffer()).append("tou").append(c).toString();
                }
            }
        }
        return storyStep;
    }

    /**
     * Map positions are kept in half tiles, so column 3 becomes mapX 6. The target (posX, posY)
     * starts equal to it, so a new actor starts at rest.
     */
    private void addActor(String label, int sprite, int phase, int id, int column, int row)
    {
        NpcDialog actor = new NpcDialog();
        actor.active = true;
        actor.init(label, id);
        if(sprite > 0)
        {
            actor.personName = String.valueOf(sprite);
        }
        actor.phase = (byte)phase;
        actor.id = (short)id;
        actor.column = column;
        actor.row = row;
        actor.mapX = actor.column * 2;
        actor.mapY = actor.row * 2;
        actor.posX = actor.mapX;
        actor.posY = actor.mapY;
        // The high bits of the id select the name color
        if(actor.id < 0 || actor.id >= 4096)
        {
            // Bits 12 to 15 of the 16-bit id pick the name color and the low 12 bits stay as the
            // id. 0x3005 picks color 3 (green) and leaves id 5. Masking with 0xffff handles ids
            // stored as negative shorts.
            actor.labelColors[0] = pickColor((actor.id & 0xffff) >> 12);
            actor.id &= 0xfff;
        }
        if(actor.id < 999)
        {
            facingFromPhase(actor);
        }
        actors.addElement(actor);
    }

    /**
     * Phases come in pairs for each direction: 0-1 down, 2-3 up, 4-5 left, 6-7 right. These match
     * the odd phases 1, 3, 5 and 7 that moveActor sets while walking.
     */
    private static int facingFromPhase(NpcDialog actor)
    {
        if(actor.phase < 2)
        {
            actor.facing = Canvas.DOWN;
        } else
        if(actor.phase < 4)
        {
            actor.facing = Canvas.UP;
        } else
        if(actor.phase < 6)
        {
            actor.facing = Canvas.LEFT;
        } else
        {
            actor.facing = Canvas.RIGHT;
        }
        return actor.facing;
    }

    /**
     * Reads comma-separated decor ids from index 8 and sets the visible byte of the first record
     * with each id. Ids with no record are ignored.
     */
    private void setDecorVisible(String s, byte visible)
    {
        Tokenizer.start(s, 8, ",");
        String token;
        while((token = Tokenizer.next()) != null)
        {
            int id = Integer.parseInt(token);
            for(int n = 0; n < decorRecords.length / 12; n++)
            {
                if((decorRecords[12 * n + 11] & 0xff) == id)
                {
                    decorRecords[12 * n + 10] = visible;
                    break;
                }
            }

        }
    }

    private void setDecorMove(String s)
    {
        decorMove = new int[4];
        Tokenizer.start(s, 8, ",");
        for(int i = 0; i < decorMove.length; i++)
        {
            decorMove[i] = Integer.parseInt(Tokenizer.next());
        }

    }

    /**
     * Looks up the decor record by id. A non-zero jump field, or the jump argument, moves it
     * straight to the target. Otherwise each axis moves 8 pixels per call while 8 or more away.
     * From x 100 toward 120 it goes 108, then 116, and stops there because 4 is under 8.
     */
    private void moveDecor(int move[], boolean jump)
    {
        int record = -1;
        for(int n = 0; n < decorRecords.length / 12; n++)
        {
            if((decorRecords[n * 12 + 11] & 0xff) == move[0])
            {
                record = n * 12;
                break;
            }
        }

        if(record == -1)
        {
            return;
        }
        int x = (decorRecords[record + 4] & 0xff) + ((decorRecords[record + 5] & 0xff) << 8);
        int y = (decorRecords[record + 6] & 0xff) + ((decorRecords[record + 7] & 0xff) << 8);
        if(move[1] != 0 || jump)
        {
            x = move[2];
            y = move[3];
        } else
        {
            if(Math.abs(x - move[2]) >= 8)
            {
                x += x <= move[2] ? 8 : -8;
            }
            if(Math.abs(y - move[3]) >= 8)
            {
                y += y <= move[3] ? 8 : -8;
            }
        }
        decorRecords[record + 4] = (byte)(x & 0xff);
        decorRecords[record + 5] = (byte)(x >> 8 & 0xff);
        decorRecords[record + 6] = (byte)(y & 0xff);
        decorRecords[record + 7] = (byte)(y >> 8 & 0xff);
    }

    /**
     * Creates a new background image and draws every static cell in view, plus a one-tile margin,
     * with the current animation time. Overlays without bit 0x80 are drawn into it too. It also
     * clears any pending state above 0 and the story step.
     */
    private void rebuildBuffer(int originX, int originY)
    {
        bufferImage = Image.createImage(viewWidth, viewHeight);
        bufferGraphics = bufferImage.getGraphics();
        bufferGraphics.setFont(GameCore.font);
        int x = 0;
        int firstColumn = originX / 16 - 1;
        int lastColumn = (originX + viewWidth) / 16 + 1;
        int firstRow = originY / 16 - 1;
        int lastRow = (originY + viewHeight) / 16 + 1;
        for(int row = firstRow; row < lastRow; row++)
        {
            if(row < 0 || row >= mapHeightTiles)
            {
                continue;
            }
            int y = row * 16 - originY;
            for(int column = firstColumn; column < lastColumn; column++)
            {
                // Tiles that are off the map or lie wholly outside the view are skipped.
                if(column < 0 || column >= mapWidthTiles || (x = column * 16 - originX) < -16 || x > viewWidth || y < -16 || y > viewHeight)
                {
                    continue;
                }
                int cell = (row * mapWidthTiles + column) * 4;
                int set;
                // A corner-set cell is drawn by its set from byte 1. A plain cell clips to 16x16
                // and shifts its sheet left. Image 37 uses sheet 2 drawn at x - 80, and image 400
                // uses extraImages[1] at column 0.
                if((set = tileCells[cell] & 0xf) < 15)
                {
                    tileSets[set].drawCorners(bufferGraphics, x, y, tileCells[cell + 1], GameCore.frameCount);
                } else
                {
                    bufferGraphics.setClip(x, y, 16, 16);
                    int tile;
                    if((tile = tileCells[cell + 1] & 0xff) < 255)
                    {
                        int image;
                        if((image = tileImageIndex[tile]) >= 384)
                        {
                            image -= 384;
                            bufferGraphics.drawImage(extraImages[image / 16], x - 16 * (image % 16), y, Graphics.TOP | Graphics.LEFT);
                        } else
                        {
                            bufferGraphics.drawImage(tileSheets[image / 16], x - 16 * (image % 16), y, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                }
                if((tileCells[cell + 3] & 0x80) == 0)
                {
                    drawOverlayCell(bufferGraphics, column, row, x, y, GameCore.frameCount);
                }
            }

        }

        if(GameCore.pendingState > 0)
        {
            GameCore.pendingState = -1;
        }
        storyStep = null;
    }

    /**
     * Draws the background for the current origin. With no buffer yet it draws nothing, so callers
     * must rebuild it first. On a scroll the old image is copied at its new position and only the
     * tile strips newly in view are drawn.
     */
    private void drawScrolledBuffer(Graphics g, int firstColumn, int lastColumn, int firstRow, int lastRow)
    {
        if(bufferImage == null)
        {
            return;
        }
        // Shift the previous frame and redraw only the newly exposed tile strips
        if(viewX != cachedViewX || viewY != cachedViewY)
        {
            int fromColumn = firstColumn;
            int toColumn = lastColumn;
            int fromRow = firstRow;
            int toRow = lastRow;
            if(cacheImage == null)
            {
                cacheImage = Image.createImage(viewWidth, viewHeight);
                cacheGraphics = cacheImage.getGraphics();
                cacheGraphics.setFont(GameCore.font);
            }
            cacheGraphics.setClip(0, 0, viewWidth, viewHeight);
            // Shifting by cached minus current origin keeps the old pixels lined up with the map.
            // The cache then differs from the target only in the strips handled below.
            cacheGraphics.drawImage(bufferImage, cachedViewX - viewX, cachedViewY - viewY, Graphics.TOP | Graphics.LEFT);
            if(viewX != cachedViewX)
            {
                // Only the columns newly in view are redrawn, across all rows. Scrolling right
                // from x 32 to 48 with a 160-pixel view gives first column (32 + 160) / 16 = 12
                // and last column (48 + 160) / 16 + 1 = 14, so columns 12 to 14 are redrawn.
                if(cachedViewX - viewX > 0)
                {
                    lastColumn = cachedViewX / 16;
                } else
                {
                    firstColumn = (cachedViewX + viewWidth) / 16;
                }
                int x = 0;
                for(int row = fromRow; row <= toRow; row++)
                {
                    if(row < 0 || row >= mapHeightTiles)
                    {
                        continue;
                    }
                    int y = row * 16 - viewY;
                    for(int column = firstColumn; column <= lastColumn; column++)
                    {
                        if(column < 0 || column >= mapWidthTiles || (x = column * 16 - viewX) <= -16 || x >= viewWidth || y <= -16 || y >= viewHeight)
                        {
                            continue;
                        }
                        int cell = (row * mapWidthTiles + column) * 4;
                        int set;
                        if((set = tileCells[cell] & 0xf) < 15)
                        {
                            tileSets[set].drawCorners(cacheGraphics, x, y, tileCells[cell + 1], GameCore.frameCount);
                        } else
                        {
                            cacheGraphics.setClip(x, y, 16, 16);
                            int tile;
                            if((tile = tileCells[cell + 1] & 0xff) < 255)
                            {
                                int image;
                                if((image = tileImageIndex[tile]) >= 384)
                                {
                                    image -= 384;
                                    cacheGraphics.drawImage(extraImages[image / 16], x - 16 * (image % 16), y, Graphics.TOP | Graphics.LEFT);
                                } else
                                {
                                    cacheGraphics.drawImage(tileSheets[image / 16], x - 16 * (image % 16), y, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                        if((tileCells[cell + 3] & 0x80) == 0)
                        {
                            drawOverlayCell(cacheGraphics, column, row, x, y, GameCore.frameCount);
                        }
                    }

                }

                cachedViewX = viewX;
            }
            if(viewY != cachedViewY)
            {
                // The same is done for rows. This loop uses the original full column range, so a
                // diagonal scroll also fills the corner strip.
                if(cachedViewY - viewY > 0)
                {
                    lastRow = cachedViewY / 16;
                } else
                {
                    firstRow = (cachedViewY + viewHeight) / 16;
                }
                for(int row = firstRow; row <= lastRow; row++)
                {
                    if(row < 0 || row >= mapHeightTiles)
                    {
                        continue;
                    }
                    int y = row * 16 - viewY;
                    for(int column = fromColumn; column <= toColumn; column++)
                    {
                        int x;
                        if(column < 0 || column >= mapWidthTiles || (x = column * 16 - viewX) <= -16 || x >= viewWidth || y <= -16 || y >= viewHeight)
                        {
                            continue;
                        }
                        int cell = (row * mapWidthTiles + column) * 4;
                        int set;
                        if((set = tileCells[cell] & 0xf) < 15)
                        {
                            tileSets[set].drawCorners(cacheGraphics, x, y, tileCells[cell + 1], GameCore.frameCount);
                        } else
                        {
                            cacheGraphics.setClip(x, y, 16, 16);
                            int tile;
                            if((tile = tileCells[cell + 1] & 0xff) < 255)
                            {
                                int image;
                                if((image = tileImageIndex[tile]) >= 384)
                                {
                                    image -= 384;
                                    cacheGraphics.drawImage(extraImages[image / 16], x - 16 * (image % 16), y, Graphics.TOP | Graphics.LEFT);
                                } else
                                {
                                    cacheGraphics.drawImage(tileSheets[image / 16], x - 16 * (image % 16), y, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                        if((tileCells[cell + 3] & 0x80) == 0)
                        {
                            drawOverlayCell(cacheGraphics, column, row, x, y, GameCore.frameCount);
                        }
                    }

                }

                cachedViewY = viewY;
            }
            // The updated image becomes the buffer, and the old buffer becomes the next scroll's
            // drawing target.
            Image image = bufferImage;
            bufferImage = cacheImage;
            cacheImage = image;
            Graphics graphics = bufferGraphics;
            bufferGraphics = cacheGraphics;
            cacheGraphics = graphics;
        }
        g.setClip(0, 0, viewWidth, viewHeight);
        g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one whole cell, base and overlay, at the given screen spot. It is used to repaint
     * animated cells over the static buffer.
     */
    private void drawCell(Graphics g, int column, int row, int x, int y)
    {
        int cell = (row * mapWidthTiles + column) * 4;
        int set;
        if((set = tileCells[cell] & 0xf) < 15)
        {
            tileSets[set].drawCorners(g, x, y, tileCells[cell + 1], GameCore.frameCount);
        } else
        {
            g.setClip(x, y, 16, 16);
            int tile;
            if((tile = tileCells[cell + 1] & 0xff) < 255)
            {
                int image;
                if((image = tileImageIndex[tile]) >= 384)
                {
                    image -= 384;
                    g.drawImage(extraImages[image / 16], x - 16 * (image % 16), y, Graphics.TOP | Graphics.LEFT);
                } else
                {
                    g.drawImage(tileSheets[image / 16], x - 16 * (image % 16), y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if((tileCells[cell + 3] & 0x80) == 0)
        {
            drawOverlayCell(g, column, row, x, y, GameCore.frameCount);
        }
    }

    /**
     * The buffer was drawn with the animation time of its last rebuild, so these cells are redrawn
     * with the current frame each paint.
     */
    private void drawAnimatedCells(Graphics graphics)
    {
        int count = animatedCells.size();
        for(int n = 0; n < count; n++)
        {
            int y;
            int x;
            byte cell[] = (byte[])animatedCells.elementAt(n);
            y = cell[1] * 16 - viewY;

            if((x = cell[0] * 16 - viewX) > -16 && x < viewWidth && y > -16 && y < viewHeight)
            {
                drawCell(graphics, cell[0], cell[1], x, y);
            }
        }

    }

    /**
     * Draws visible decor records in list order, clipped to each item's own width and height, and
     * skips any that lie wholly outside the view.
     */
    private void drawDecors(Graphics g)
    {
        for(int n = 0; n < decorRecords.length / 12; n++)
        {
            int record = n * 12;
            if(decorRecords[record + 10] != 0)
            {
                int x;
                int y;
                x = ((decorRecords[record + 4] & 0xff) + ((decorRecords[record + 5] & 0xff) << 8)) - viewX;
                y = ((decorRecords[record + 6] & 0xff) + ((decorRecords[record + 7] & 0xff) << 8)) - viewY;
                if(x > -(decorRecords[record + 8] & 0xff) && x < viewWidth && y > -(decorRecords[record + 9] & 0xff) && y < viewHeight)
                {
                    g.setClip(x, y, decorRecords[record + 8] & 0xff, decorRecords[record + 9] & 0xff);
                    Image image = (Image)decorImages.elementAt(decorRecords[record]);
                    g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                }
            }
        }

    }

    /**
     * Draws only overlays of cells with bit 0x80 in byte 3, over the given inclusive range. Since
     * the value is masked first, "<= 0" means the bit is clear.
     */
    private void drawCellsInRange(Graphics g, int firstColumn, int lastColumn, int firstRow, int lastRow)
    {
        for(int row = firstRow; row < lastRow + 1; row++)
        {
            if(row < 0 || row >= mapHeightTiles)
            {
                continue;
            }
            int y = row * 16 - viewY;
            for(int column = firstColumn; column < lastColumn + 1; column++)
            {
                int x;
                if(column < 0 || column >= mapWidthTiles || (x = column * 16 - viewX) <= -16 || x >= viewWidth || y <= -16 || y >= viewHeight || (tileCells[(row * mapWidthTiles + column) * 4 + 3] & 0x80) <= 0)
                {
                    continue;
                }
                drawOverlayCell(g, column, row, x, y, GameCore.frameCount);
            }

        }

    }

    /**
     * Draws the overlay tile from byte 2, with 255 meaning none. An animated overlay shows base +
     * (time / 2) % (frames + 1), so each frame is held for 2 ticks. With 3 extra frames at time
     * 10, that is 5 % 4 = 1, giving base + 1.
     */
    private void drawOverlayCell(Graphics g, int column, int row, int x, int y, int time)
    {
        int cell = (row * mapWidthTiles + column) * 4;
        int tile;
        if((tile = tileCells[cell + 2] & 0xff) == 255)
        {
            return;
        }
        g.setClip(x, y, 16, 16);
        if(tileImageIndex[tile] >= 384)
        {
            if(tileFrameCounts[tile] > 0)
            {
                tile = (tileImageIndex[tile] - 384 + (time / 2) % (tileFrameCounts[tile] + 1));
                g.drawImage(extraImages[tile / 16], x - 16 * (tile % 16), y, Graphics.TOP | Graphics.LEFT);
                return;
            }
            tile = tileImageIndex[tile] - 384;
            g.drawImage(extraImages[tile / 16], x - 16 * (tile % 16), y, Graphics.TOP | Graphics.LEFT);
            return;
        }
        if(tileFrameCounts[tile] > 0)
        {
            tile = tileImageIndex[tile] + (time / 2) % (tileFrameCounts[tile] + 1);
            g.drawImage(tileSheets[tile / 16], x - 16 * (tile % 16), y, Graphics.TOP | Graphics.LEFT);
            return;
        } else
        {
            tile = tileImageIndex[tile];
            g.drawImage(tileSheets[tile / 16], x - 16 * (tile % 16), y, Graphics.TOP | Graphics.LEFT);
            return;
        }
    }

    private void drawActorSprite(Graphics g, NpcDialog actor, int x, int y)
    {
        if(actor.active && actor.personName != null)
        {
            int height;
            // The high nibble of the actor's cell byte 0 is a height. Values above 11 are read as
            // negative, so 12 becomes -3 and 15 becomes 0. The sprite is drawn 12 - height pixels
            // lower, so higher cells raise it.
            if((height = tileCells[(actor.column + actor.row * mapWidthTiles) * 4] >> 4 & 0xf) > 11)
            {
                height -= 15;
            }
            y += 12 - height;
            AnimationSet animation;
            if((animation = NpcDialog.lookup(actor.personName)) != null)
            {
                animation.drawActor(g, actor, x, y, GameCore.frameCount);
            }
            if(actor.effectName != null && (animation = NpcDialog.lookup(actor.effectName)) != null)
            {
                // An effect frame of 127 means the effect follows the actor's own phase.
                byte frame = actor.effectFrame == 127 ? actor.phase : actor.effectFrame;
                x += actor.effectX;
                if(GameCore.battleMode < 3)
                {
                    x -= actor.labelWidths[0] / 2;
                }
                animation.draw(g, x, y - actor.effectY, frame, GameCore.frameCount);
            }
        }
    }

    private void drawActorName(Graphics g, NpcDialog actor, int x, int y)
    {
        int height;
        if((height = tileCells[(actor.column + actor.row * mapWidthTiles) * 4] >> 4 & 0xf) > 11)
        {
            height -= 15;
        }
        byte line = actor.id < 1000 ? GameCore.battleMode : 0;
        if(line < 0 || line >= 3)
        {
            line = 0;
        }
        y += 12 - height;
        x += 8 - actor.labelWidths[line] / 2;
        y -= actor.spriteHeight + GameCore.lineHeight;
        // Labels in pure red (0xff0000) or pure blue (255) get a white shadow 1 pixel down-right,
        // and all other colors get a black one.
        if(actor.labelColors[line] == 0xff0000 || actor.labelColors[line] == 255)
        {
            GameCore.drawLabel(g, x + 1, y + 1, actor.labels[line], 0xffffff, Graphics.TOP | Graphics.LEFT);
        } else
        {
            GameCore.drawLabel(g, x + 1, y + 1, actor.labels[line], 0, Graphics.TOP | Graphics.LEFT);
        }
        GameCore.drawLabel(g, x, y, actor.labels[line], actor.labelColors[line], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * While a bird is alive, each paint moves it 6 pixels in the shared direction and, about one
     * time in five, 3 pixels up or down. A bird dies once x leaves the range -12 to viewWidth.
     * When none are alive, a new flight starts about once in 200 paints.
     */
    private void drawBird(Graphics graphics)
    {
        if(birdState[1] > 0 || birdState[4] > 0)
        {
            AnimationSet animation;
            if((animation = NpcDialog.lookup(birdAnimation)) == null)
            {
                return;
            }
            for(int bird = 0; bird < 2; bird++)
            {
                if(birdState[3 * bird + 1] == 0)
                {
                    continue;
                }
                if(birdState[0] == 2)
                {
                    birdState[2 + 3 * bird] -= 6;
                } else
                {
                    birdState[2 + 3 * bird] += 6;
                }
                if(GameCore.random.nextInt() % 5 == 0)
                {
                    if(GameCore.random.nextInt() > 0)
                    {
                        birdState[3 + 3 * bird] += 3;
                    } else
                    {
                        birdState[3 + 3 * bird] -= 3;
                    }
                }
                if(birdState[3 * bird + 2] < -12 || birdState[3 * bird + 2] > viewWidth)
                {
                    birdState[3 * bird + 1] = 0;
                }
                animation.draw(graphics, birdState[3 * bird + 2], birdState[3 * bird + 3], birdState[0] * 2 + 1, GameCore.frameCount + GameCore.random.nextInt() % 2);
            }

            return;
        }
        if(GameCore.random.nextInt() % 200 == 0)
        {
            int count;
            // The flight has one or two birds depending on frame parity. Leftward birds start at
            // the right edge and rightward birds at the left, spaced 16 pixels apart, near
            // mid-height within 15 pixels.
            if((GameCore.frameCount & 1) > 0)
            {
                count = 2;
            } else
            {
                count = 1;
            }
            birdState = new int[7];
            birdState[0] = (GameCore.random.nextInt() & 1) + 2;
            for(int bird = 0; bird < count; bird++)
            {
                birdState[1 + 3 * bird] = 1;
                birdState[3 + 3 * bird] = viewHeight / 2 + GameCore.random.nextInt() % 16;
                if(birdState[0] == 2)
                {
                    birdState[2 + 3 * bird] = viewWidth - bird * 16;
                } else
                {
                    birdState[2 + 3 * bird] = bird * 16;
                }
            }

        }
    }

    /**
     * Dropping both images means drawScrolledBuffer shows nothing until centerViewOn or a battle
     * rebuilds the buffer. walkMode -4 from "<r>stop" is kept, and any other walk mode goes back
     * to 0.
     */
    private void loadMapAndReset(byte map[])
    {
        loadMap(map);
        cacheImage = null;
        bufferImage = null;
        if(walkMode != -4)
        {
            walkMode = 0;
        }
        actionDeadline = -1;
        birdActive = false;
        GameCore.dialog.hint = null;
        encounterRate = 0;
        GameCore.inputLocked = false;
    }

    /**
     * Takes one half-tile step toward the target, checking x before y, stays within the map, and
     * sets the matching walking phase. Back on a whole tile, a trigger value from 1001 to 1999
     * posts "t l <value>". Values from 2000 to 3999 also lock input and mark a pending reply. It
     * always returns 2.
     */
    private byte moveActor(NpcDialog actor)
    {
        if(actor.posX < actor.mapX)
        {
            if(actor.mapX > 0)
            {
                actor.mapX--;
                actor.column = actor.mapX / 2;
                actor.phase = 5;
            }
        } else
        if(actor.posX > actor.mapX)
        {
            if(actor.mapX < (mapWidthTiles - 1) * 2)
            {
                actor.mapX++;
                actor.column = actor.mapX / 2;
                actor.phase = 7;
            }
        } else
        if(actor.posY < actor.mapY)
        {
            if(actor.mapY > 0)
            {
                actor.mapY--;
                actor.row = actor.mapY / 2;
                actor.phase = 3;
            }
        } else
        if(actor.posY > actor.mapY)
        {
            if(actor.mapY < (mapHeightTiles - 1) * 2)
            {
                actor.mapY++;
                actor.row = actor.mapY / 2;
                actor.phase = 1;
            }
        }
        if(actor.mapX % 2 == 0 && actor.mapY % 2 == 0)
        {
            int trigger;
            if((trigger = findTriggerValue(actor.mapX, actor.mapY, 0)) > 999 && trigger < 2000)
            {
                GameCore.postCommand((new StringBuffer()).append("t l ").append(trigger).toString());
            } else
            if(trigger >= 2000)
            {
                GameCore.inputLocked = true;
                GameCore.postCommand((new StringBuffer()).append("t l ").append(trigger).toString());
                GameCore.pendingState = 1;
            }
        }
        return 2;
    }

    /**
     * Puts the actor on a whole tile with position and target equal, so it is at rest. Existing
     * pending moves are emptied so it does not walk on from the new tile.
     */
    private static byte setActorPosition(NpcDialog actor, int column, int row)
    {
        actor.column = column;
        actor.row = row;
        actor.posX = column * 2;
        actor.posY = row * 2;
        actor.mapX = actor.posX;
        actor.mapY = actor.posY;
        if(actor.pendingMoves != null)
        {
            actor.pendingMoves = "";
        }
        return 1;
    }

    /**
     * Removes only the first actor with this id.
     */
    private void removeActor(int id)
    {
        for(int n = 0; n < actors.size(); n++)
        {
            NpcDialog actor;
            if((actor = (NpcDialog)actors.elementAt(n)).id == id)
            {
                actors.removeElementAt(n);
                return;
            }
        }

    }

    /**
     * Clamps the origin so the view stays on the map. On a 40-tile map with a 176-pixel view, x
     * runs from 0 to 640 - 176 = 464.
     */
    private void setViewOrigin(int x, int y)
    {
        viewX = x;
        viewY = y;
        if(viewX < 0)
        {
            viewX = 0;
        } else
        if(viewX > mapWidthTiles * 16 - viewWidth)
        {
            viewX = mapWidthTiles * 16 - viewWidth;
        }
        if(viewY < 0)
        {
            viewY = 0;
            return;
        }
        if(viewY > mapHeightTiles * 16 - viewHeight)
        {
            viewY = mapHeightTiles * 16 - viewHeight;
        }
    }

    /**
     * Changing the cached origin along with the buffer means the next paint draws it as it is,
     * with no scroll copy.
     */
    private void centerViewOn(NpcDialog actor)
    {
        setViewOrigin(actor.column * 16 - viewWidth / 2, actor.row * 16 - viewHeight / 2);
        rebuildBuffer(viewX, viewY);
        cachedViewX = viewX;
        cachedViewY = viewY;
    }

    /**
     * Searches from the end, so when ids repeat the most recently added actor is found.
     */
    private NpcDialog findActor(int id)
    {
        for(int n = actors.size() - 1; n >= 0; n--)
        {
            NpcDialog actor;
            if((actor = (NpcDialog)actors.elementAt(n)).id == id)
            {
                return actor;
            }
        }
        return null;
    }

    /**
     * x and y are in half tiles. Odd coordinates are refused only when both exceed 2. An actor
     * with an id of 1000 or more on that tile either shows its local text, unless a dialog is
     * already open, or sends "o 1 <id>" and locks input until a reply.
     */
    public final boolean triggerActorAt(int x, int y)
    {
        if((x % 2 == 1 || y % 2 == 1) && x > 2 && y > 2)
        {
            return false;
        }
        for(int n = 0; n < actors.size(); n++)
        {
            NpcDialog actor;
            if((actor = (NpcDialog)actors.elementAt(n)).column == x / 2 && actor.row == y / 2 && actor.id >= 1000)
            {
                String text;
                if((text = actor.getText()) != null)
                {
                    if(GameCore.dialog.messages.size() > 0)
                    {
                        return true;
                    }
                    GameCore.messageQueue.addElement(text);
                } else
                {
                    GameCore.inputLocked = true;
                    GameCore.postCommand((new StringBuffer()).append("o 1 ").append(actor.id).toString());
                    GameCore.pendingState = 1;
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Takes half-tile coordinates and returns the first qualifying value among triggers on that
     * tile. Values from 1001 to 3999 match any direction. From 4000 to 19999 a value needs a
     * direction: 5000-5999 up, 6000-7999 down, 8000-11999 left, 12000 and up right. So 9000 is
     * returned only for LEFT, and 4000-4999 never match.
     */
    public final int findTriggerValue(int x, int y, int direction)
    {
        if((x % 2 == 1 || y % 2 == 1) && x > 2 && y > 2)
        {
            return 0;
        }
        x = x / 2;
        y = y / 2;
        for(int n = 0; n < triggerRecords.length / 4; n++)
        {
            if(triggerRecords[n * 4] == x && triggerRecords[n * 4 + 1] == y)
            {
                short value;
                if((value = (short)((triggerRecords[n * 4 + 2] & 0xff) + ((triggerRecords[n * 4 + 3] & 0xff) << 8))) > 1000 && value < 4000)
                {
                    return value;
                }
                if(value >= 4000 && value < 20000)
                {
                    if(direction == Canvas.RIGHT && value >= 12000)
                    {
                        return value;
                    }
                    if(direction == Canvas.LEFT && value >= 8000 && value < 12000)
                    {
                        return value;
                    }
                    if(direction == Canvas.DOWN && value >= 6000 && value < 8000)
                    {
                        return value;
                    }
                    if(direction == Canvas.UP && value >= 5000 && value < 6000)
                    {
                        return value;
                    }
                }
            }
        }

        return 0;
    }

    // A value is one byte, or a 127 marker followed by a little-endian 16-bit value
    private int readUnsigned(byte data[], int offset)
    {
        // A value that would run past the end sets the cursor to the end and returns -1, which
        // ends every packet loop. For example 127, 0x2C, 0x01 reads as 300 and moves the cursor 3
        // bytes.
        if(offset < 0 || offset >= data.length || (data[offset] == 127 && offset + 2 >= data.length))
        {
            parseOffset = data.length;
            return -1;
        }
        if(data[offset] == 127)
        {
            parseOffset = offset + 3;
            return ((data[offset + 2] & 0xff) << 8) + (data[offset + 1] & 0xff);
        }
        // Bytes 0 to 126 are returned as they are. A byte of 128 or more is negative here and
        // gives -1, and the cursor is not moved.
        if(data[offset] < 127)
        {
            parseOffset = offset + 1;
            return data[offset];
        } else
        {
            return -1;
        }
    }

    // A UTF-8 string prefixed by its length plus 128
    private String readString(byte data[], int offset)
    {
        try
        {
            // With a length byte of 133 the length is 5: bytes offset + 1 to offset + 4 are the
            // text, and the cursor goes to offset + 6, past one further byte. Any error returns ""
            // and leaves the cursor unchanged.
            int length = (data[offset] & 0xff) - 128;
            byte bytes[] = new byte[length - 1];
            System.arraycopy(data, offset + 1, bytes, 0, length - 1);
            parseOffset = offset + length + 1;
            return new String(bytes, "UTF-8");
        }
        catch(Exception exception)
        {
            return "";
        }
    }

    /**
     * Guards the cell patches so an out-of-range or early packet cannot index past tileCells.
     */
    private boolean isInMap(int x, int y)
    {
        return tileCells != null && x >= 0 && y >= 0 && x < mapWidthTiles && y < mapHeightTiles
            && (y * mapWidthTiles + x) * 4 + 3 < tileCells.length;
    }

    /**
     * Maps the value to one of 8 fixed colors, so 3 and 11 both give green.
     */
    private static int pickColor(int i)
    {
        return (new int[] {
            0xffffff, 0xffff00, 0x00ffff, 0x00ff00, 0xff00ff, 0xc0c0c0, 0xff0000, 0x0000ff
        })[i % 8];
    }

    /**
     * Selection sort by ascending mapY. Actors with equal y are not kept in their earlier order.
     */
    private static void sortActorsByY(Vector list)
    {
        int count = list.size();
        for(int n = 0; n < count - 1; n++)
        {
            int lowest = n;
            NpcDialog actor = (NpcDialog)list.elementAt(n);
            for(int m = n + 1; m < count; m++)
            {
                NpcDialog other = (NpcDialog)list.elementAt(m);
                if(actor.mapY > other.mapY)
                {
                    actor = other;
                    lowest = m;
                }
            }

            if(n != lowest)
            {
                NpcDialog swapped = (NpcDialog)list.elementAt(n);
                list.setElementAt(actor, n);
                list.setElementAt(swapped, lowest);
            }
        }

    }
}
