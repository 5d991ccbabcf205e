import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView implements Screen {
    public byte mapWidthTiles;
    public byte mapHeightTiles;
    public int viewWidth;
    public int viewHeight;
    public Vector actors;
    public short playerId;
    public static int initState = 0;
    public static byte labelStyle = 0;
    public static int labelAlpha = 255;
    public static byte labelOffset = 0;
    public static int labelShadowAlpha = 255;
    public static byte labelFlag = 0;
    public static int labelColor = 16711680;
    public static int killCycleLength;
    public volatile int actionDeadline;
    public Image cacheImage;
    public Graphics cacheGraphics;
    public Image bufferImage;
    public Graphics bufferGraphics;
    public byte walkMode;
    public int monsterId;
    public int parseOffset;
    public boolean birdActive;
    public int[] birdState = new int[7];
    public String birdParam;
    public int viewX;
    public int viewY;
    public int cachedViewX;
    public int cachedViewY;
    public CornerTileSet[] tileSets;
    public static Image[] spriteSheets;
    public byte[] tileFrameCounts;
    public short[] tileImageIndex;
    public Image[] extraImages;
    public byte[] decorRecords;
    public Vector decorImages;
    public byte[] triggerRecords;
    public byte[] tileCells;
    public Vector blockedCells;
    public int[] animFrames;
    public NpcDialog focusActor;
    public int offsetX;
    public int offsetY;
    public Vector storyQueue;
    public int[] storyStep;
    public String storyEndMsg;
    public Image bubbleImage;
    public String overlayName;
    public static int countdownTicks = -1;
    public static int countdownTotal;
    public String pendingMessage;
    public String countdownText;
    public static boolean clockVisible;
    public static long clockMillis;
    private static Calendar clockCalendar;
    private static Date clockDate;
    public MapView()
    {
        actors = new Vector();
        blockedCells = new Vector();
        if(initState == 0)
        {
            killCycleLength = 134;
            initState = -200;
        }
        clockCalendar = Calendar.getInstance();
        clockDate = new Date();
        clockCalendar.setTimeZone(TimeZone.getTimeZone("GMT+8"));
    }

    private static void loadSprites()
    {
        if(spriteSheets == null)
        {
            spriteSheets = new Image[24];
            for(int i = 0; i < 24; i++)
            {
                byte abyte0[];
                GameCore.prepareResource(abyte0 = GameCore.readResource((new StringBuffer()).append("/d/").append(i).append(".dat").toString()), (byte)(abyte0.length & 0xff));
                spriteSheets[i] = Image.createImage(abyte0, 0, abyte0.length);
            }
        }
    }
    private void loadMap(byte abyte0[])
    {
        loadSprites();
        actors.removeAllElements();
        blockedCells.removeAllElements();
        decorRecords = new byte[0];
        decorImages = null;
        int i;
        int j = abyte0[2] & 0xf;
        int k;
        int i1 = ((k = abyte0[4] & 0xff) + ((i = abyte0[5] & 0xff) << 8));
        tileSets = new CornerTileSet[j];
        for(int j1 = 0; j1 < j; j1++)
        {
            int l, j2 = ((l = abyte0[i1 + 4 * j1] & 0xff) + ((k = abyte0[i1 + 4 * j1 + 1] & 0xff) << 8));
            int k2, i3 = ((k2 = abyte0[i1 + 4 * j1 + 2] & 0xff) + ((i = abyte0[i1 + 4 * j1 + 3] & 0xff) << 8));
            if(j2 == 0)
            {
                byte abyte1[] = GameCore.readResource((new StringBuffer()).append("/d/").append(i3).append(".tij").toString());
                tileSets[j1] = new CornerTileSet(abyte1, 2, abyte1.length - 2);
            } else
            {
                tileSets[j1] = new CornerTileSet(abyte0, j2, i3);
            }
        }

        int k1 = abyte0[6] & 0xff;
        int l1;
        int k3 = (l1 = abyte0[8] & 0xff) + ((abyte0[9] & 0xff) << 8);
        tileFrameCounts = new byte[k1];
        tileImageIndex = new short[k1];
        short word0 = 0;
        for(int j3 = 0; j3 < k1; j3++)
        {
            tileFrameCounts[j3] = abyte0[k3 + j3 * 3];
            tileImageIndex[j3] = (short)(abyte0[k3 + j3 * 3 + 1] & 0xff);
            tileImageIndex[j3] += ((abyte0[k3 + j3 * 3 + 2] & 0xff) << 8);
            if(tileImageIndex[j3] > word0)
            {
                word0 = tileImageIndex[j3];
            }
        }

        if(word0 >= 384)
        {
            int k4;
            if((word0 - 384 + 1) % 16 != 0)
            {
                k4 = (word0 - 384 + 1) / 16 + 1;
            } else
            {
                k4 = (word0 - 384 + 1) / 16;
            }
            extraImages = new Image[k4];
            int l2 = k3 + k1 * 3;
            for(int l4 = 0; l4 < k4; l4++)
            {
                int j4, j5 = ((j4 = abyte0[l2 + 4 * l4] & 0xff) + ((abyte0[l2 + 4 * l4 + 1] & 0xff) << 8));
                int k5, i6 = ((k5 = abyte0[l2 + 4 * l4 + 2] & 0xff) + ((i = abyte0[l2 + 4 * l4 + 3] & 0xff) << 8));
                extraImages[l4] = Image.createImage(abyte0, j5, i6);
            }

        } else
        {
            extraImages = null;
        }
        int l5;
        if((l5 = abyte0[10] & 0xff) > 0)
        {
            decorImages = new Vector();
            int k6;
            int j6 = (k6 = abyte0[12] & 0xff) + ((abyte0[13] & 0xff) << 8);
            decorRecords = new byte[l5 * 12];
            System.arraycopy(abyte0, j6, decorRecords, 0, decorRecords.length);
            for(int l6 = 0; l6 < l5; l6++)
            {
                int i7, i8 = ((i7 = abyte0[j6 + 12 * l6] & 0xff) + ((i = abyte0[j6 + 12 * l6 + 1] & 0xff) << 8));
                int j7, j8 = ((j7 = abyte0[j6 + 12 * l6 + 2] & 0xff) + ((k = abyte0[j6 + 12 * l6 + 3] & 0xff) << 8));
                boolean flag = false;
                for(int l7 = 0; l7 < decorImages.size(); l7 += 2)
                {
                    if(i8 != ((Integer)decorImages.elementAt(l7)).intValue())
                    {
                        continue;
                    }
                    decorRecords[l6 * 12] = (byte)(l7 + 1);
                    flag = true;
                    break;
                }

                if(!flag)
                {
                    decorImages.addElement(new Integer(i8));
                    decorImages.addElement(Image.createImage(abyte0, i8, j8));
                    decorRecords[l6 * 12] = (byte)(decorImages.size() - 1);
                }
            }

        }
        int k7 = abyte0[14] & 0xff;
        int j9;
        int i9 = (j9 = abyte0[16] & 0xff) + ((abyte0[17] & 0xff) << 8);
        triggerRecords = new byte[k7 * 4];
        System.arraycopy(abyte0, i9, triggerRecords, 0, triggerRecords.length);
        mapWidthTiles = abyte0[18];
        mapHeightTiles = abyte0[19];
        tileCells = new byte[mapWidthTiles * mapHeightTiles * 4];
        System.arraycopy(abyte0, 20, tileCells, 0, tileCells.length);
        for(int k8 = 0; k8 < mapHeightTiles; k8++)
        {
            for(int l8 = 0; l8 < mapWidthTiles; l8++)
            {
                int j10;
                if((j10 = tileCells[(k8 * mapWidthTiles + l8) * 4] & 0xf) < 15)
                {
                    if(tileSets[j10].frameCount > 1)
                    {
                        byte abyte2[] = new byte[2];
                        abyte2[0] = (byte)l8;
                        abyte2[1] = (byte)k8;
                        blockedCells.addElement(abyte2);
                        continue;
                    }
                } else
                {
                    int k10;
                    if((k10 = tileCells[(k8 * mapWidthTiles + l8) * 4 + 1] & 0xff) < 255 && (tileCells[(k8 * mapWidthTiles + l8) * 4 + 3] & 0x80) == 0 && tileFrameCounts[k10] > 0)
                    {
                        byte abyte3[] = new byte[2];
                        abyte3[0] = (byte)l8;
                        abyte3[1] = (byte)k8;
                        blockedCells.addElement(abyte3);
                        continue;
                    }
                }
                int l10;
                if((l10 = tileCells[(k8 * mapWidthTiles + l8) * 4 + 2] & 0xff) >= 255 || (tileCells[(k8 * mapWidthTiles + l8) * 4 + 3] & 0x80) != 0 || tileFrameCounts[l10] <= 0)
                {
                    continue;
                }
                byte abyte4[] = new byte[2];
                abyte4[0] = (byte)l8;
                abyte4[1] = (byte)k8;
                blockedCells.addElement(abyte4);
            }

        }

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
        GameCore.screenGraphics.setFont(GameCore.font);
        GameCore.screenGraphics.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        GameCore.screenGraphics.setColor(0xffffff);
        GameCore.screenGraphics.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
    }
    public final int handleKey(int i)
    {
        if(storyQueue != null)
        {
            if(advanceStory() < 0)
            {
                storyQueue = null;
                bubbleImage = null;
            }
            i = -1000;
        }
        NpcDialog actor;
        for(int j = 0; j < actors.size(); j++)
        {
            if((actor = (NpcDialog)actors.elementAt(j)).id < 1000)
            {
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
                actor.phase = (byte)(Math.abs(GameCore.random.nextInt() % 4) * 2);
            }
        }
        if(i != -1000)
        {
            int k = GameCore.routeKey(i);
            if(!GameCore.inputLocked)
            {
                int j;
                if((j = i - 48) != 0 && j != 1 && j != 3 && j != 7 && j != 9)
                {
                    if(j == 5)
                    {
                        if(GameCore.dialog.messages.size() == 0)
                        {
                            GameCore.postCommand((new StringBuffer()).append("~").append(j).toString());
                        }
                    } else
                    if(i == -6)
                    {
                        if(GameCore.dialog.messages.size() == 0)
                        {
                            GameCore.postCommand("\034"+String.valueOf(1));
                        }
                    } else
                    if(i == -7)
                    {
                        if(GameCore.dialog.messages.size() == 0)
                        {
                            String s;
                            if((s = GameCore.getSetting("#rset")) == null)
                            {
                                GameCore.postCommand("\034"+String.valueOf(0));
                            } else
                            if(s.charAt(0) == '0')
                            {
                                GameCore.postCommand("\034"+String.valueOf(0));
                            } else
                            {
                                GameCore.postCommand(("m5 2"));
                            }
                        }
                    } else
                    if(k == 1 || k == 6 || k == 2 || k == 5)
                    {
                        if(GameCore.dialog.messages.size() == 0)
                        {
                            if(focusActor == null)
                            {
                                focusActor = findActor(playerId);
                            }
                            if(focusActor != null && focusActor.active && walkMode == 0 && focusActor.mapX == focusActor.posX && focusActor.mapY == focusActor.posY)
                            {
                                focusActor.move(k, this, true, GameCore.busy);
                                actionDeadline = GameCore.frameCount;
                            }
                        }
                    }
                } else
                if(GameCore.dialog.messages.size() == 0)
                {
                    GameCore.postCommand((new StringBuffer()).append("\034").append(String.valueOf(j)).toString());
                }
                i = -1000;
            } else
            if(GameCore.dialog.messages.size() == 0)
            {
                GameCore.chatLog.addElement("<pmg>你现在还不能走动");
            }
        }
        if(!GameCore.busy && actionDeadline > 0 && GameCore.frameCount > actionDeadline)
        {
            actionDeadline = -1;
            if(focusActor != null)
            {
                focusActor.update(this);
            }
            i = -1000;
        }
        if(actionDeadline > 0 && walkMode == 0)
        {
            if(GameCore.inputLocked)
            {
                actionDeadline = -1;
                return i;
            }
            if(GameCore.frameCount > actionDeadline + 1)
            {
                if(focusActor == null)
                {
                    focusActor = findActor(playerId);
                }
                if(focusActor != null && focusActor.mapX % 2 == 0 && focusActor.mapY % 2 == 0)
                {
                    focusActor.move(focusActor.moveType, this, true, false);
                }
            }
        }
        return i;
    }

    public final void paint(Graphics g)
    {
        if(offsetX != 0 || offsetY != 0)
        {
            GameCore.beginFrame(g);
            GameCore.ui.drawFrame(g, offsetX - 4, offsetY - 4, GameCore.screenWidth - offsetX + 4, GameCore.screenHeight - offsetY + 4);
            g.translate(offsetX, offsetY);
        }
        int j = viewX / 16 - 1;
        int k = (viewX + viewWidth) / 16 + 1;
        int i1 = viewY / 16 - 1;
        int l1 = (viewY + viewHeight) / 16 + 1;
        drawScrolledBuffer(g, j, k, i1, l1);
        drawBlockedCells(g);
        if(decorRecords != null)
        {
            drawDecors(g);
        }
        NpcDialog actor;
        sortActorsByY(actors);
        int i;
        int j1;
        for(int i2 = 0; i2 < actors.size(); i2++)
        {
            actor = (NpcDialog)actors.elementAt(i2);
            i = actor.mapX * 8 - viewX;
            j1 = actor.mapY * 8 - viewY;
            if(i >= -actor.spriteWidth && i <= viewWidth && j1 >= 0 && j1 <= viewHeight)
            {
                drawActorSprite(g, actor, i, j1);
            }
        }

        drawCellsInRange(g, j, k, i1, l1);
        if(GameCore.battleMode < 3)
        {
            for(int j2 = 0; j2 < actors.size(); j2++)
            {
                actor = (NpcDialog)actors.elementAt(j2);
                i = actor.mapX * 8 - viewX;
                j1 = actor.mapY * 8 - viewY;
                if(i >= -actor.spriteWidth && i <= viewWidth && j1 >= 0 && j1 <= viewHeight && actor.active && actor.labels != null)
                {
                    drawActorName(g, actor, i, j1);
                }
            }

        } else
        if(focusActor != null)
        {
            i = focusActor.mapX * 8 - viewX;
            j1 = focusActor.mapY * 8 - viewY;
            drawActorName(g, focusActor, i, j1);
        }
        if(birdActive)
        {
            drawBird(g);
        }
        if(animFrames != null)
        {
            moveDecor(animFrames, false);
        }
        if(offsetX != 0 || offsetY != 0)
        {
            g.translate(-offsetX, -offsetY);
        }
        if(storyQueue != null && GameCore.frameCount / 3 % 2 == 0)
        {
            g.setClip(GameCore.screenWidth / 2 - 20, 5 + offsetY, 41, 20);
            g.drawImage(bubbleImage, GameCore.screenWidth / 2 - 20, 5 + offsetY, 20);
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
            if((j1 = clockCalendar.get(11)) < 10)
            {
                sb.append(0);
            }
            sb.append(j1);
            sb.append(":");
            if((j1 = clockCalendar.get(12)) < 10)
            {
                sb.append(0);
            }
            sb.append(j1);
            GameCore.drawText(g, GameCore.screenWidth - 50, 5, sb.toString(), 20);
        }
        if(countdownTicks > 0)
        {
            StringBuffer stringbuffer = new StringBuffer(countdownText);
            int k2;
            if((k2 = countdownText.indexOf("*")) != -1)
            {
                stringbuffer.deleteCharAt(k2);
                stringbuffer.insert(k2, countdownTicks / 10 + 1);
            }
            GameCore.ui.drawNamed(g, "tou7", 0, GameCore.screenHeight * 3 / 4 - 20, GameCore.screenWidth, 25);
            g.setColor(0);
            g.drawString(stringbuffer.toString(), GameCore.screenWidth / 2 + 1, GameCore.screenHeight * 3 / 4 - 2, 33);
            g.setColor(0xffffff);
            g.drawString(stringbuffer.toString(), GameCore.screenWidth / 2, GameCore.screenHeight * 3 / 4 - 3, 33);
            g.drawImage(GameCore.getImage("jd0"), GameCore.screenWidth / 2, GameCore.screenHeight * 3 / 4, 33);
            g.setClip(GameCore.screenWidth / 2 - 43, 0, (countdownTotal - countdownTicks) * 87 / countdownTotal, GameCore.screenHeight);
            g.drawImage(GameCore.getImage("jd1"), GameCore.screenWidth / 2, GameCore.screenHeight * 3 / 4, 33);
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
        for(int l2 = 0; l2 < actors.size(); l2++)
        {
            actor = (NpcDialog)actors.elementAt(l2);
            i = actor.mapX * 8 - viewX + offsetX;
            j1 = actor.mapY * 8 - viewY + offsetY - actor.lift;
            if(i >= -actor.spriteWidth && i <= viewWidth && j1 >= 0 && j1 <= viewHeight)
            {
                if(actor.layouts != null && actor.groupId > 0)
                {
                    int k2;
                    if((k2 = i - actor.layouts[0].lineWidth / 2 + 8) < 5)
                    {
                        k2 = 5;
                    }
                    if(k2 > GameCore.screenWidth - actor.layouts[0].lineWidth - 9)
                    {
                        k2 = GameCore.screenWidth - actor.layouts[0].lineWidth - 9;
                    }
                    actor.groupId--;
                    int l3 = 0;
                    AnimationSet as;
                    if(actor.imageName != null && (as = NpcDialog.lookup(actor.imageName)) != null)
                    {
                        l3 = 0 - actor.slotC;
                    }
                    g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                    int j4;
                    if(actor.layouts[1] == null)
                    {
                        j4 = actor.layouts[0].lineHeight;
                    } else
                    {
                        j4 = (GameCore.lineHeight + 4) * 2;
                    }
                    g.setColor(0xffffff);
                    g.fillRoundRect(k2 - 4, j1 - l3 - j4 - 4, actor.layouts[0].lineWidth + 8, j4 + 4, 8, 8);
                    g.setColor(0);
                    g.drawRoundRect(k2 - 4, j1 - l3 - j4 - 4, actor.layouts[0].lineWidth + 8, j4 + 4, 8, 8);
                    int l4 = 0;
                    for(int j5 = 0; j5 < 2 && actor.layouts[j5] != null; j5++)
                    {
                        actor.layouts[j5].draw(g, 0xffffff, k2, j1 - l3 - j4 + l4, false);
                        l4 += actor.layouts[j5].lineHeight;
                    }

                    g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                    g.drawImage(GameCore.getImage("sa"), actor.mapX * 8 - viewX + 8 + offsetX, j1 - l3, 17);
                } else
                {
                    actor.layouts = null;
                }
            }
        }

    }

    public final byte pollState(Vector vector)
    {
        if(GameCore.mapLoading)
        {
            if(GameCore.mapName == null || GameCore.cachedMap == null)
            {
                return -1;
            }
            loadMapAndReset(GameCore.cachedMap);
            GameCore.clearMapState();
            GameCore.mapLoading = false;
        }
        int i = 0;
        Object obj = null;
        do
        {
            if(i >= vector.size())
            {
                break;
            }
            byte byte0;
            if((obj = vector.elementAt(i)).getClass().isArray())
            {
                byte0 = handleBinaryPacket((byte[])(byte[])obj);
            } else
            {
                byte0 = handleCommand((String)obj);
            }
            if(byte0 != 0)
            {
                if(vector.size() > i)
                {
                    vector.removeElementAt(i);
                }
                if(byte0 < 0)
                {
                    return byte0;
                }
            } else
            {
                i++;
            }
        } while(true);
        return 0;
    }

    private byte handleCommand(String s)
    {
        NpcDialog actor = null;
        if(countdownTicks > 0)
        {
            return 0;
        }
        if(s.startsWith("<a>"))
        {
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
            if(s.length() > 8)
            {
                birdParam = s.substring(8);
            } else
            {
                birdParam = "24";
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
            int i = s.indexOf(":");
            if((actor = findActor(Integer.parseInt(s.substring(7, i)))) != null)
            {
                if(i == s.length() - 1)
                {
                    actor.text = null;
                } else
                {
                    actor.text = s.substring(i + 1);
                }
            }
            return 1;
        }
        if(s.startsWith("<r>auto"))
        {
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
            String s1;
            while((s1 = Tokenizer.next()) != null) 
            {
                if((actor = findActor(Integer.parseInt(s1))) != null)
                {
                    actor.enabled = true;
                }
            }
            return 1;
        }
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
            monsterId = Integer.parseInt(s.substring(11));
            return 1;
        }
        if(s.startsWith("<r>killcycle "))
        {
            killCycleLength = Integer.parseInt(s.substring(13)) * 1000 / 150;
            return 1;
        }
        if(s.startsWith("<r>combat"))
        {
            BattleScreen battlescreen;
            (battlescreen = new BattleScreen()).originX = offsetX;
            battlescreen.originY = offsetY;
            GameCore.dialog.pendingFight = null;
            battlescreen.playerId = (short)Integer.parseInt(s.substring(10));
            Graphics graphics = null;
            if(viewWidth > 0 && viewHeight > 0)
            {
                setViewOrigin(mapWidthTiles / 2 * 16 - viewWidth / 2, mapHeightTiles / 2 * 16 - viewHeight / 2);
                rebuildBuffer(viewX, viewY);
                battlescreen.backgroundImage = bufferImage;
                graphics = battlescreen.backgroundImage.getGraphics();
                drawCellsInRange(graphics, viewX / 16 - 1, (viewX + viewWidth) / 16 + 1, viewY / 16 - 1, (viewY + viewHeight) / 16 + 1);
            } else
            {
                viewWidth = GameCore.screenWidth;
                viewHeight = GameCore.screenHeight;
                battlescreen.backgroundImage = Image.createImage(viewWidth, viewHeight);
                graphics = battlescreen.backgroundImage.getGraphics();
            }
            GameCore.ui.drawAt(graphics, GameCore.screenWidth / 2 - 72 - offsetX, GameCore.screenHeight / 2 - 49 - offsetY);
            GameCore.ui.drawNamed(graphics, "tou5", 0, 0, viewWidth, viewHeight);
            GameCore.combatScreen = battlescreen;
            GameCore.dialog.messages.removeAllElements();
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
            setAnimation(s);
            return 1;
        }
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

    private byte handleBinaryPacket(byte[] abyte0)
    {
        if(abyte0.length < 3)
        {
            return 1;
        }
        if(abyte0.length < abyte0[0] * 256 + (abyte0[1] & 0xff) + 2)
        {
            return 1;
        }
        parseOffset = 3;
        if(abyte0[2] == 1)
        {
            byte abyte1[] = null;
            if(abyte0[parseOffset] == 0 || abyte0.length < 7)
            {
                return 1;
            }
            String s = (new String(abyte0, 4, (abyte0[3] & 0xff) - 128)).trim();
            if("".equals(s))
            {
                return 1;
            }
            s = (new StringBuffer()).append(s.substring(0, s.length() - 2)).append("sj").toString();
            if(GameCore.mapName == null || GameCore.cachedMap == null)
            {
                abyte1 = GameCore.loadMapData(s);
            } else
            if(s.equals(GameCore.mapName))
            {
                abyte1 = GameCore.cachedMap;
                GameCore.clearMapState();
            }
            if(abyte1 == null)
            {
                GameCore.postCommand((new StringBuffer()).append("#map 60 ").append(s).toString());
                GameCore.mapLoading = true;
                GameCore.pendingState = 1;
                return -1;
            }
            NpcDialog.trimCache();
            loadMapAndReset(abyte1);
        } else
        if(abyte0[2] == 4)
        {
            while(parseOffset < abyte0.length - 6)
            {
                String s1 = readString(abyte0, parseOffset);
                int i = readUnsigned(abyte0, parseOffset);
                byte byte1 = (byte)readUnsigned(abyte0, parseOffset);
                short word0 = (short)readUnsigned(abyte0, parseOffset);
                int j = readUnsigned(abyte0, parseOffset);
                int k = readUnsigned(abyte0, parseOffset);
                if(i >= 10)
                {
                    addActor(s1, i, byte1, word0, j, k);
                }
            }

        } else
        if(abyte0[2] == 5)
        {
            readUnsigned(abyte0, parseOffset);
            while(parseOffset < abyte0.length) 
            {
                short word0 = (short)readUnsigned(abyte0, parseOffset);
                byte byte1 = (byte)readUnsigned(abyte0, parseOffset);
                NpcDialog actor1;
                if((actor1 = findActor(word0)) != null)
                {
                    if(actor1.speech == null)
                    {
                        actor1.speech = "";
                    }
                    actor1.speech = (new StringBuffer()).append(actor1.speech).append(byte1).toString();
                }
            }
        } else
        if(abyte0[2] == 6)
        {
            while(parseOffset < abyte0.length) 
            {
                removeActor(readUnsigned(abyte0, parseOffset));
            }
        } else
        if(abyte0[2] == 7)
        {
            int i = readUnsigned(abyte0, parseOffset);
            byte byte2 = (byte)readUnsigned(abyte0, parseOffset);
            byte byte3 = (byte)readUnsigned(abyte0, parseOffset);
            readUnsigned(abyte0, parseOffset);
            readUnsigned(abyte0, parseOffset);
            byte byte4 = (byte)readUnsigned(abyte0, parseOffset);
            NpcDialog actor2;
            if((actor2 = findActor(i)) != null)
            {
                setActorPosition(actor2, byte2, byte3);
                actor2.phase = byte4;
                pickActorFrame(actor2);
            }
        } else
        if(abyte0[2] == 13)
        {
            NpcDialog actor3;
            if((actor3 = findActor(readUnsigned(abyte0, parseOffset))) != null)
            {
                actor3.init(readString(abyte0, parseOffset), actor3.id);
            }
        } else
        if(abyte0[2] == 15)
        {
            NpcDialog actor4 = findActor(readUnsigned(abyte0, parseOffset));
            NpcDialog actor5 = findActor(readUnsigned(abyte0, parseOffset));
            readUnsigned(abyte0, parseOffset);
            readUnsigned(abyte0, parseOffset);
            byte byte5 = (byte)readUnsigned(abyte0, parseOffset);
            if(actor4 != null && actor5 != null)
            {
                setActorPosition(actor4, actor5.column, actor5.row);
                actor4.phase = byte5;
                pickActorFrame(actor4);
            }
        } else
        if(abyte0[2] == 19)
        {
            NpcDialog actor6 = findActor(readUnsigned(abyte0, parseOffset));
            int j = readUnsigned(abyte0, parseOffset);
            if(actor6 != null)
            {
                actor6.personName = (new StringBuffer()).append("").append(j).toString();
                actor6.spriteWidth = 0;
                actor6.lift = 0;
            }
        } else
        if(abyte0[2] == 23)
        {
            while(parseOffset < abyte0.length) 
            {
                byte byte6 = (byte)readUnsigned(abyte0, parseOffset);
                byte byte7 = (byte)readUnsigned(abyte0, parseOffset);
                byte byte8 = (byte)readUnsigned(abyte0, parseOffset);
                byte byte9 = (byte)readUnsigned(abyte0, parseOffset);
                if(!isInMap(byte6, byte7))
                {
                    continue;
                }
                tileCells[(byte7 * mapWidthTiles + byte6) * 4] = byte8;
                tileCells[(byte7 * mapWidthTiles + byte6) * 4 + 1] = byte9;
            }
        } else
        if(abyte0[2] == 25)
        {
            while(parseOffset < abyte0.length) 
            {
                byte byte10 = (byte)readUnsigned(abyte0, parseOffset);
                byte byte11 = (byte)readUnsigned(abyte0, parseOffset);
                byte byte12 = (byte)readUnsigned(abyte0, parseOffset);
                byte byte13 = (byte)readUnsigned(abyte0, parseOffset);
                if(!isInMap(byte10, byte11))
                {
                    continue;
                }
                tileCells[(byte11 * mapWidthTiles + byte10) * 4 + 2] = byte12;
                tileCells[(byte11 * mapWidthTiles + byte10) * 4 + 3] = byte13;
            }
        } else
        if(abyte0[2] == 27)
        {
            while(parseOffset < abyte0.length) 
            {
                byte byte14 = (byte)readUnsigned(abyte0, parseOffset);
                byte byte15 = (byte)readUnsigned(abyte0, parseOffset);
                byte byte16 = (byte)readUnsigned(abyte0, parseOffset);
                if(!isInMap(byte14, byte15))
                {
                    continue;
                }
                tileCells[(byte15 * mapWidthTiles + byte14) * 4 + 3] = byte16;
            }
        } else
        if(abyte0[2] == 29)
        {
            while(parseOffset < abyte0.length) 
            {
                byte byte17 = (byte)readUnsigned(abyte0, parseOffset);
                byte byte18 = (byte)readUnsigned(abyte0, parseOffset);
                short word1 = (short)readUnsigned(abyte0, parseOffset);
                boolean flag = false;
                for(int k = 0; k < triggerRecords.length / 4; k++)
                {
                    if(triggerRecords[k * 4] != byte17 || triggerRecords[k * 4 + 1] != byte18)
                    {
                        continue;
                    }
                    triggerRecords[k * 4 + 2] = (byte)(word1 & 0xff);
                    triggerRecords[k * 4 + 3] = (byte)(word1 >> 8 & 0xff);
                    flag = true;
                    break;
                }

                if(!flag)
                {
                    byte abyte3[] = new byte[triggerRecords.length + 4];
                    System.arraycopy(triggerRecords, 0, abyte3, 0, triggerRecords.length);
                    abyte3[triggerRecords.length] = byte17;
                    abyte3[triggerRecords.length + 1] = byte18;
                    abyte3[triggerRecords.length + 2] = (byte)(word1 & 0xff);
                    abyte3[triggerRecords.length + 3] = (byte)(word1 >> 8 & 0xff);
                    triggerRecords = abyte3;
                }
            }
        } else
        {
            NpcDialog actor7;
            if(abyte0[2] == 31 && (actor7 = findActor(readUnsigned(abyte0, parseOffset))) != null)
            {
                if(parseOffset < abyte0.length)
                {
                    actor7.imageName = (new StringBuffer()).append("").append(readUnsigned(abyte0, parseOffset)).toString();
                    actor7.slotA = (byte)readUnsigned(abyte0, parseOffset);
                    actor7.slotB = (byte)readUnsigned(abyte0, parseOffset);
                    actor7.slotC = (byte)readUnsigned(abyte0, parseOffset);
                } else
                {
                    actor7.imageName = null;
                }
            }
        }
        return 1;
    }

    private byte advanceStory()
    {
        if(storyStep != null)
        {
            if(storyStep[0] == 1)
            {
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
                    setViewOrigin(viewX + (storyStep[2] - viewX) / storyStep[1], viewY + (storyStep[3] - viewY) / storyStep[1]);
                    storyStep[1]--;
                }
            } else
            if(storyStep[0] == 3)
            {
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
        if(storyStep != null)
        {
            return 0;
        }
        if(storyQueue.size() > 0)
        {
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
        if(focusActor != null)
        setViewOrigin(focusActor.mapX * 8 - viewWidth / 2, focusActor.mapY * 8 - viewHeight / 2);
        return -1;
    }

    private int[] parseStoryLine(String s)
    {
        char c;
        if((c = s.charAt(3)) == 's')
        {
            int i = s.indexOf(" ", 5);
            int j = Integer.parseInt(s.substring(5, i));
            storyStep = new int[2];
            storyStep[0] = 3;
            storyStep[1] = j <= 0 ? -1 : j;
            s = s.substring(i + 1);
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
            if(storyStep[1] < 1)
            {
                storyStep[1] = 4;
            }
            storyStep[2] = offsetX;
            GameCore.inputLocked = true;
        } else
        if(c == 'f' || c == 'z')
        {
            int k = s.indexOf(" ", 5);
            storyStep = new int[4];
            storyStep[0] = 2;
            storyStep[1] = Integer.parseInt(s.substring(5, k));
            if(storyStep[1] < 1)
            {
                storyStep[1] = 4;
            }
            int i1 = s.indexOf(" ", k + 1);
            storyStep[2] = Integer.parseInt(s.substring(k + 1, i1));
            storyStep[3] = Integer.parseInt(s.substring(i1 + 1));
            if(c == 'z')
            {
                storyStep[2] = storyStep[2] * 16 + viewX;
                storyStep[3] = storyStep[3] * 16 + viewY;
            } else
            {
                storyStep[2] = storyStep[2] * 16 - viewWidth / 2;
                storyStep[3] = storyStep[3] * 16 - viewHeight / 2;
            }
            if(storyStep[2] != viewX)
            {
                storyStep[3] = viewY;
            }
            GameCore.inputLocked = true;
        } else
        if(c == 'c')
        {
            int j1 = s.indexOf(" ", 5);
            String s1 = s.substring(5, j1);
            int j2 = s.indexOf(" ", j1 + 1);
            int l2 = Integer.parseInt(s.substring(j1 + 1, j2));
            int i3 = s.indexOf(" ", j2 + 1);
            int k3 = Integer.parseInt(s.substring(j2 + 1, i3));
            int l3 = s.indexOf(" ", i3 + 1);
            int i4 = Integer.parseInt(s.substring(i3 + 1, l3));
            int k4 = s.indexOf(" ", l3 + 1);
            int i5 = Integer.parseInt(s.substring(l3 + 1, k4));
            int k5 = Integer.parseInt(s.substring(k4 + 1));
            addActor(s1, l2, k3, i4, i5, k5);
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
            int k1 = s.lastIndexOf(32);
            NpcDialog actor;
            if((actor = findActor(Integer.parseInt(s.substring(5, k1)))) != null)
            {
                if(actor.speech == null)
                {
                    actor.speech = "";
                }
                actor.speech = (new StringBuffer()).append(actor.speech).append(s.substring(k1 + 1)).toString();
            }
            GameCore.inputLocked = true;
        } else
        if(c == 'a')
        {
            GameCore.postCommand((new StringBuffer()).append("~t l ").append(s.substring(5)).toString());
            GameCore.inputLocked = true;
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
                    if(focusActor.speech == null)
                    {
                        focusActor.speech = "";
                    }
                    StringBuffer stringbuffer = new StringBuffer();
                    focusActor.speech = stringbuffer.append(focusActor.speech).append(s.substring(5)).toString();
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

    private void addActor(String s, int i, int j, int k, int l, int i1)
    {
        NpcDialog actor;
        (actor = new NpcDialog()).active = true;
        actor.init(s, k);
        if(i > 0)
        {
            actor.personName = (new StringBuffer()).append("").append(i).toString();
        }
        actor.phase = (byte)j;
        actor.id = (short)k;
        actor.column = l;
        actor.row = i1;
        actor.mapX = actor.column * 2;
        actor.mapY = actor.row * 2;
        actor.posX = actor.mapX;
        actor.posY = actor.mapY;
        // The high bits of the id select the name color
        if(actor.id < 0 || actor.id >= 4096)
        {
            actor.labelColors[0] = pickColor((actor.id & 0xffff) >> 12);
            actor.id &= 0xfff;
        }
        if(actor.id < 999)
        {
            pickActorFrame(actor);
        }
        actors.addElement(actor);
    }

    private static int pickActorFrame(NpcDialog actor)
    {
        if(actor.phase < 2)
        {
            actor.moveType = 6;
        } else
        if(actor.phase < 4)
        {
            actor.moveType = 1;
        } else
        if(actor.phase < 6)
        {
            actor.moveType = 2;
        } else
        {
            actor.moveType = 5;
        }
        return actor.moveType;
    }

    private void setDecorVisible(String s, byte byte0)
    {
        Tokenizer.start(s, 8, ",");
        String s1;
        while((s1 = Tokenizer.next()) != null)
        {
            int i = Integer.parseInt(s1);
            for(int j = 0; j < decorRecords.length / 12; j++)
            {
                if((decorRecords[12 * j + 11] & 0xff) == i)
                {
                    decorRecords[12 * j + 10] = byte0;
                    break;
                }
            }

        }
    }

    private void setAnimation(String s)
    {
        animFrames = new int[4];
        Tokenizer.start(s, 8, ",");
        for(int i = 0; i < animFrames.length; i++)
        {
            animFrames[i] = Integer.parseInt(Tokenizer.next());
        }

    }

    private void moveDecor(int ai[], boolean flag)
    {
        int i = -1;
        for(int j = 0; j < decorRecords.length / 12; j++)
        {
            if((decorRecords[j * 12 + 11] & 0xff) == ai[0])
            {
                i = j * 12;
                break;
            }
        }

        if(i == -1)
        {
            return;
        }
        int k = (decorRecords[i + 4] & 0xff) + ((decorRecords[i + 5] & 0xff) << 8);
        int l = (decorRecords[i + 6] & 0xff) + ((decorRecords[i + 7] & 0xff) << 8);
        if(ai[1] != 0 || flag)
        {
            k = ai[2];
            l = ai[3];
        } else
        {
            if(Math.abs(k - ai[2]) >= 8)
            {
                k += k <= ai[2] ? 8 : -8;
            }
            if(Math.abs(l - ai[3]) >= 8)
            {
                l += l <= ai[3] ? 8 : -8;
            }
        }
        decorRecords[i + 4] = (byte)(k & 0xff);
        decorRecords[i + 5] = (byte)(k >> 8 & 0xff);
        decorRecords[i + 6] = (byte)(l & 0xff);
        decorRecords[i + 7] = (byte)(l >> 8 & 0xff);
        if(Math.abs(k - ai[2]) <= 8)
        {
            Math.abs(l - ai[3]);
        }
    }

    private void rebuildBuffer(int i, int j)
    {
        bufferImage = Image.createImage(viewWidth, viewHeight);
        bufferGraphics = bufferImage.getGraphics();
        bufferGraphics.setFont(GameCore.font);
        int k = 0;
        int l = 0;
        int i1 = i / 16 - 1;
        int j1 = (i + viewWidth) / 16 + 1;
        int k1 = j / 16 - 1;
        int l1 = (j + viewHeight) / 16 + 1;
        for(int i2 = k1; i2 < l1; i2++)
        {
            if(i2 < 0 || i2 >= mapHeightTiles)
            {
                continue;
            }
            int j2 = i2 * 16 - j;
            for(int k2 = i1; k2 < j1; k2++)
            {
                if(k2 < 0 || k2 >= mapWidthTiles || (k = k2 * 16 - i) < -16 || k > viewWidth || j2 < -16 || j2 > viewHeight)
                {
                    continue;
                }
                int l2 = (i2 * mapWidthTiles + k2) * 4;
                char c;
                if((c = (char)(tileCells[l2] & 0xf)) < '\017')
                {
                    tileSets[c].drawCorners(bufferGraphics, k, j2, tileCells[l2 + 1], GameCore.frameCount);
                } else
                {
                    bufferGraphics.setClip(k, j2, 16, 16);
                    int i3;
                    if((i3 = tileCells[l2 + 1] & 0xff) < 255)
                    {
                        int k3;
                        if((k3 = tileImageIndex[i3]) >= 384)
                        {
                            k3 -= 384;
                            bufferGraphics.drawImage(extraImages[k3 / 16], k - 16 * (k3 % 16), j2, 20);
                        } else
                        {
                            bufferGraphics.drawImage(spriteSheets[k3 / 16], k - 16 * (k3 % 16), j2, 20);
                        }
                    }
                }
                if((tileCells[l2 + 3] & 0x80) == 0)
                {
                    drawOverlayCell(bufferGraphics, k2, i2, k, j2, GameCore.frameCount);
                }
            }

        }

        if(GameCore.pendingState > 0)
        {
            GameCore.pendingState = -1;
        }
        storyStep = null;
    }

    private void drawScrolledBuffer(Graphics g, int i, int j, int k, int l)
    {
        if(bufferImage == null)
        {
            return;
        }
        // Shift the previous frame and redraw only the newly exposed tile strips
        if(viewX != cachedViewX || viewY != cachedViewY)
        {
            int i1 = i;
            int j1 = j;
            int k1 = k;
            int l1 = l;
            if(cacheImage == null)
            {
                cacheImage = Image.createImage(viewWidth, viewHeight);
                cacheGraphics = cacheImage.getGraphics();
                cacheGraphics.setFont(GameCore.font);
            }
            cacheGraphics.setClip(0, 0, viewWidth, viewHeight);
            cacheGraphics.drawImage(bufferImage, cachedViewX - viewX, cachedViewY - viewY, 20);
            if(viewX != cachedViewX)
            {
                if(cachedViewX - viewX > 0)
                {
                    j = cachedViewX / 16;
                } else
                {
                    i = (cachedViewX + viewWidth) / 16;
                }
                int i2 = 0;
                int j2 = 0;
                for(int k2 = k1; k2 <= l1; k2++)
                {
                    if(k2 < 0 || k2 >= mapHeightTiles)
                    {
                        continue;
                    }
                    int i3 = k2 * 16 - viewY;
                    for(int j3 = i; j3 <= j; j3++)
                    {
                        if(j3 < 0 || j3 >= mapWidthTiles || (i2 = j3 * 16 - viewX) <= -16 || i2 >= viewWidth || i3 <= -16 || i3 >= viewHeight)
                        {
                            continue;
                        }
                        int k3 = (k2 * mapWidthTiles + j3) * 4;
                        char c;
                        if((c = (char)(tileCells[k3] & 0xf)) < '\017')
                        {
                            tileSets[c].drawCorners(cacheGraphics, i2, i3, tileCells[k3 + 1], GameCore.frameCount);
                        } else
                        {
                            cacheGraphics.setClip(i2, i3, 16, 16);
                            int l3;
                            if((l3 = tileCells[k3 + 1] & 0xff) < 255)
                            {
                                int i4;
                                if((i4 = tileImageIndex[l3]) >= 384)
                                {
                                    i4 -= 384;
                                    cacheGraphics.drawImage(extraImages[i4 / 16], i2 - 16 * (i4 % 16), i3, 20);
                                } else
                                {
                                    cacheGraphics.drawImage(spriteSheets[i4 / 16], i2 - 16 * (i4 % 16), i3, 20);
                                }
                            }
                        }
                        if((tileCells[k3 + 3] & 0x80) == 0)
                        {
                            drawOverlayCell(cacheGraphics, j3, k2, i2, i3, GameCore.frameCount);
                        }
                    }

                }

                cachedViewX = viewX;
            }
            if(viewY != cachedViewY)
            {
                if(cachedViewY - viewY > 0)
                {
                    l = cachedViewY / 16;
                } else
                {
                    k = (cachedViewY + viewHeight) / 16;
                }
                for(int j2 = k; j2 <= l; j2++)
                {
                    if(j2 < 0 || j2 >= mapHeightTiles)
                    {
                        continue;
                    }
                    int l2 = j2 * 16 - viewY;
                    for(int k3 = i1; k3 <= j1; k3++)
                    {
                        int i5;
                        if(k3 < 0 || k3 >= mapWidthTiles || (i5 = k3 * 16 - viewX) <= -16 || i5 >= viewWidth || l2 <= -16 || l2 >= viewHeight)
                        {
                            continue;
                        }
                        int l3 = (j2 * mapWidthTiles + k3) * 4;
                        char c;
                        if((c = (char)(tileCells[l3] & 0xf)) < '\017')
                        {
                            tileSets[c].drawCorners(cacheGraphics, i5, l2, tileCells[l3 + 1], GameCore.frameCount);
                        } else
                        {
                            cacheGraphics.setClip(i5, l2, 16, 16);
                            int i4;
                            if((i4 = tileCells[l3 + 1] & 0xff) < 255)
                            {
                                int j4;
                                if((j4 = tileImageIndex[i4]) >= 384)
                                {
                                    j4 -= 384;
                                    cacheGraphics.drawImage(extraImages[j4 / 16], i5 - 16 * (j4 % 16), l2, 20);
                                } else
                                {
                                    cacheGraphics.drawImage(spriteSheets[j4 / 16], i5 - 16 * (j4 % 16), l2, 20);
                                }
                            }
                        }
                        if((tileCells[l3 + 3] & 0x80) == 0)
                        {
                            drawOverlayCell(cacheGraphics, k3, j2, i5, l2, GameCore.frameCount);
                        }
                    }

                }

                cachedViewY = viewY;
            }
            Image image = bufferImage;
            bufferImage = cacheImage;
            cacheImage = image;
            Graphics graphics = bufferGraphics;
            bufferGraphics = cacheGraphics;
            cacheGraphics = graphics;
        }
        g.setClip(0, 0, viewWidth, viewHeight);
        g.drawImage(bufferImage, 0, 0, 20);
    }

    private void drawCell(Graphics g, int i, int j, int k, int l)
    {
        int i1 = (j * mapWidthTiles + i) * 4;
        char c;
        if((c = (char)(tileCells[i1] & 0xf)) < '\017')
        {
            tileSets[c].drawCorners(g, k, l, tileCells[i1 + 1], GameCore.frameCount);
        } else
        {
            g.setClip(k, l, 16, 16);
            int j1;
            if((j1 = tileCells[i1 + 1] & 0xff) < 255)
            {
                int k1;
                if((k1 = tileImageIndex[j1]) >= 384)
                {
                    k1 -= 384;
                    g.drawImage(extraImages[k1 / 16], k - 16 * (k1 % 16), l, 20);
                } else
                {
                    g.drawImage(spriteSheets[k1 / 16], k - 16 * (k1 % 16), l, 20);
                }
            }
        }
        if((tileCells[i1 + 3] & 0x80) == 0)
        {
            drawOverlayCell(g, i, j, k, l, GameCore.frameCount);
        }
    }

    private void drawBlockedCells(Graphics graphics)
    {
        int j = blockedCells.size();
        for(int i = 0; i < j; i++)
        {
            int l;
            int k;
            byte abyte0[] = (byte[])blockedCells.elementAt(i);
            l = abyte0[1] * 16 - viewY;

            if((k = abyte0[0] * 16 - viewX) > -16 && k < viewWidth && l > -16 && l < viewHeight)
            {
                drawCell(graphics, abyte0[0], abyte0[1], k, l);
            }
        }

    }

    private void drawDecors(Graphics g)
    {
        for(int i = 0; i < decorRecords.length / 12; i++)
        {
            int j = i * 12;
            if(decorRecords[j + 10] != 0)
            {
                int k;
                int l;
                k = ((decorRecords[j + 4] & 0xff) + ((decorRecords[j + 5] & 0xff) << 8)) - viewX;
                l = ((decorRecords[j + 6] & 0xff) + ((decorRecords[j + 7] & 0xff) << 8)) - viewY;
                if(k > -(decorRecords[j + 8] & 0xff) && k < viewWidth && l > -(decorRecords[j + 9] & 0xff) && l < viewHeight)
                {
                    g.setClip(k, l, decorRecords[j + 8] & 0xff, decorRecords[j + 9] & 0xff);
                    Image image = (Image)decorImages.elementAt(decorRecords[j]);
                    g.drawImage(image, k, l, 20);
                    g.drawImage(image, k, l, 20);
                    g.setClip(0, 0, GameCore.screenWidth, GameCore.screenHeight);
                }
            }
        }

    }

    private void drawCellsInRange(Graphics g, int i, int j, int k, int l)
    {
        for(int i1 = k; i1 < l + 1; i1++)
        {
            if(i1 < 0 || i1 >= mapHeightTiles)
            {
                continue;
            }
            int j1 = i1 * 16 - viewY;
            for(int k1 = i; k1 < j + 1; k1++)
            {
                int l1;
                if(k1 < 0 || k1 >= mapWidthTiles || (l1 = k1 * 16 - viewX) <= -16 || l1 >= viewWidth || j1 <= -16 || j1 >= viewHeight || (tileCells[(i1 * mapWidthTiles + k1) * 4 + 3] & 0x80) <= 0)
                {
                    continue;
                }
                drawOverlayCell(g, k1, i1, l1, j1, GameCore.frameCount);
            }

        }

    }

    private void drawOverlayCell(Graphics g, int i, int j, int k, int l, int i1)
    {
        int j1 = (j * mapWidthTiles + i) * 4;
        int k1;
        if((k1 = tileCells[j1 + 2] & 0xff) == 255)
        {
            return;
        }
        g.setClip(k, l, 16, 16);
        if(tileImageIndex[k1] >= 384)
        {
            if(tileFrameCounts[k1] > 0)
            {
                k1 = (tileImageIndex[k1] - 384 + (i1 / 2) % (tileFrameCounts[k1] + 1));
                g.drawImage(extraImages[k1 / 16], k - 16 * (k1 % 16), l, 20);
                return;
            }
            k1 = tileImageIndex[k1] - 384;
            g.drawImage(extraImages[k1 / 16], k - 16 * (k1 % 16), l, 20);
            return;
        }
        if(tileFrameCounts[k1] > 0)
        {
            k1 = tileImageIndex[k1] + (i1 / 2) % (tileFrameCounts[k1] + 1);
            g.drawImage(spriteSheets[k1 / 16], k - 16 * (k1 % 16), l, 20);
            return;
        } else
        {
            k1 = tileImageIndex[k1];
            g.drawImage(spriteSheets[k1 / 16], k - 16 * (k1 % 16), l, 20);
            return;
        }
    }

    private void drawActorSprite(Graphics g, NpcDialog actor, int i, int j)
    {
        if(actor.active && actor.personName != null)
        {
            int k;
            if((k = tileCells[(actor.column + actor.row * mapWidthTiles) * 4] >> 4 & 0xf) > 11)
            {
                k -= 15;
            }
            j += 12 - k;
            AnimationSet as;
            if((as = NpcDialog.lookup(actor.personName)) != null)
            {
                as.drawActor(g, actor, i, j, GameCore.frameCount);
            }
            if(actor.imageName != null && (as = NpcDialog.lookup(actor.imageName)) != null)
            {
                byte byte0 = actor.slotA == 127 ? actor.phase : actor.slotA;
                i += actor.slotB;
                if(GameCore.battleMode < 3)
                {
                    i -= actor.labelWidths[0] / 2;
                }
                as.draw(g, i, j - actor.slotC, byte0, GameCore.frameCount);
            }
        }
    }

    private void drawActorName(Graphics g, NpcDialog actor, int i, int j)
    {
        int k;
        if((k = tileCells[(actor.column + actor.row * mapWidthTiles) * 4] >> 4 & 0xf) > 11)
        {
            k -= 15;
        }
        byte byte0 = actor.id < 1000 ? GameCore.battleMode : 0;
        if(byte0 < 0 || byte0 >= 3)
        {
            byte0 = 0;
        }
        j += 12 - k;
        i += 8 - actor.labelWidths[byte0] / 2;
        j -= actor.lift + GameCore.lineHeight;
        if(actor.labelColors[byte0] == 0xff0000 || actor.labelColors[byte0] == 255)
        {
            GameCore.drawLabel(g, i + 1, j + 1, actor.labels[byte0], 0xffffff, 20);
        } else
        {
            GameCore.drawLabel(g, i + 1, j + 1, actor.labels[byte0], 0, 20);
        }
        GameCore.drawLabel(g, i, j, actor.labels[byte0], actor.labelColors[byte0], 20);
    }

    private void drawBird(Graphics graphics)
    {
        if(birdState[1] > 0 || birdState[4] > 0)
        {
            AnimationSet animatedsprite;
            if((animatedsprite = NpcDialog.lookup(birdParam)) == null)
            {
                return;
            }
            for(int i1 = 0; i1 < 2; i1++)
            {
                if(birdState[3 * i1 + 1] == 0)
                {
                    continue;
                }
                if(birdState[0] == 2)
                {
                    birdState[2 + 3 * i1] -= 6;
                } else
                {
                    birdState[2 + 3 * i1] += 6;
                }
                if(GameCore.random.nextInt() % 5 == 0)
                {
                    if(GameCore.random.nextInt() > 0)
                    {
                        birdState[3 + 3 * i1] += 3;
                    } else
                    {
                        birdState[3 + 3 * i1] -= 3;
                    }
                }
                if(birdState[3 * i1 + 2] < -12 || birdState[3 * i1 + 2] > viewWidth)
                {
                    birdState[3 * i1 + 1] = 0;
                }
                animatedsprite.draw(graphics, birdState[3 * i1 + 2], birdState[3 * i1 + 3], birdState[0] * 2 + 1, GameCore.frameCount + GameCore.random.nextInt() % 2);
            }

            return;
        }
        if(GameCore.random.nextInt() % 200 == 0)
        {
            int i;
            if((GameCore.frameCount & 1) > 0)
            {
                i = 2;
            } else
            {
                i = 1;
            }
            birdState = new int[7];
            birdState[0] = (GameCore.random.nextInt() & 1) + 2;
            for(int j1 = 0; j1 < i; j1++)
            {
                birdState[1 + 3 * j1] = 1;
                birdState[3 + 3 * j1] = viewHeight / 2 + GameCore.random.nextInt() % 16;
                if(birdState[0] == 2)
                {
                    birdState[2 + 3 * j1] = viewWidth - j1 * 16;
                } else
                {
                    birdState[2 + 3 * j1] = j1 * 16;
                }
            }

        }
    }

    private void loadMapAndReset(byte abyte0[])
    {
        loadMap(abyte0);
        cacheImage = null;
        bufferImage = null;
        if(walkMode != -4)
        {
            walkMode = 0;
        }
        actionDeadline = -1;
        birdActive = false;
        GameCore.dialog.hint = null;
        monsterId = 0;
        GameCore.inputLocked = false;
    }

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
            int i;
            if((i = findTriggerValue(actor.mapX, actor.mapY, 0)) > 999 && i < 2000)
            {
                GameCore.postCommand((new StringBuffer()).append("t l ").append(i).toString());
            } else
            if(i >= 2000)
            {
                GameCore.inputLocked = true;
                GameCore.postCommand((new StringBuffer()).append("t l ").append(i).toString());
                GameCore.pendingState = 1;
            }
        }
        return 2;
    }

    private static byte setActorPosition(NpcDialog actor, int i, int j)
    {
        actor.column = i;
        actor.row = j;
        actor.posX = i * 2;
        actor.posY = j * 2;
        actor.mapX = actor.posX;
        actor.mapY = actor.posY;
        if(actor.speech != null)
        {
            actor.speech = "";
        }
        return 1;
    }

    private void removeActor(int i)
    {
        for(int j = 0; j < actors.size(); j++)
        {
            NpcDialog actor;
            if((actor = (NpcDialog)actors.elementAt(j)).id == i)
            {
                actors.removeElementAt(j);
                return;
            }
        }

    }

    private void setViewOrigin(int i, int j)
    {
        viewX = i;
        viewY = j;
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

    private void centerViewOn(NpcDialog actor)
    {
        setViewOrigin(actor.column * 16 - viewWidth / 2, actor.row * 16 - viewHeight / 2);
        rebuildBuffer(viewX, viewY);
        cachedViewX = viewX;
        cachedViewY = viewY;
    }

    private NpcDialog findActor(int i)
    {
        Object obj = null;
        int j;
        for(int k = (j = actors.size()) - 1; k >= 0; k--)
        {
            NpcDialog actor;
            if((actor = (NpcDialog)actors.elementAt(k)).id == i)
            {
                return actor;
            }
        }
        return null;
    }

    public final boolean triggerActorAt(int i, int j)
    {
        if((i % 2 == 1 || j % 2 == 1) && i > 2 && j > 2)
        {
            return false;
        }
        for(int k = 0; k < actors.size(); k++)
        {
            NpcDialog actor;
            if((actor = (NpcDialog)actors.elementAt(k)).column == i / 2 && actor.row == j / 2 && actor.id >= 1000)
            {
                String s;
                if((s = actor.getText()) != null)
                {
                    if(GameCore.dialog.messages.size() > 0)
                    {
                        return true;
                    }
                    GameCore.chatLog.addElement(s);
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

    public final int findTriggerValue(int i, int j, int k)
    {
        if((i % 2 == 1 || j % 2 == 1) && i > 2 && j > 2)
        {
            return 0;
        }
        i = i / 2;
        j = j / 2;
        for(int l = 0; l < triggerRecords.length / 4; l++)
        {
            if(triggerRecords[l * 4] == i && triggerRecords[l * 4 + 1] == j)
            {
                short word0;
                if((word0 = (short)((triggerRecords[l * 4 + 2] & 0xff) + ((triggerRecords[l * 4 + 3] & 0xff) << 8))) > 1000 && word0 < 4000)
                {
                    return word0;
                }
                if(word0 >= 4000 && word0 < 20000)
                {
                    if(k == 5 && word0 >= 12000)
                    {
                        return word0;
                    }
                    if(k == 2 && word0 >= 8000 && word0 < 12000)
                    {
                        return word0;
                    }
                    if(k == 6 && word0 >= 6000 && word0 < 8000)
                    {
                        return word0;
                    }
                    if(k == 1 && word0 >= 5000 && word0 < 6000)
                    {
                        return word0;
                    }
                }
            }
        }

        return 0;
    }

    // A value is one byte, or a 127 marker followed by a little-endian 16-bit value
    private int readUnsigned(byte abyte0[], int i)
    {
        if(i < 0 || i >= abyte0.length || (abyte0[i] == 127 && i + 2 >= abyte0.length))
        {
            parseOffset = abyte0.length;
            return -1;
        }
        if(abyte0[i] == 127)
        {
            parseOffset = i + 3;
            return ((abyte0[i + 2] & 0xff) << 8) + (abyte0[i + 1] & 0xff);
        }
        if(abyte0[i] < 127)
        {
            parseOffset = i + 1;
            return abyte0[i];
        } else
        {
            return -1;
        }
    }

    // A UTF-8 string prefixed by its length plus 128
    private String readString(byte abyte0[], int i)
    {
        try
        {
            byte abyte1[];
            int j;
            System.arraycopy(abyte0, i + 1, abyte1 = new byte[(j = (abyte0[i] & 0xff) - 128) - 1], 0, j - 1);
            parseOffset = i + j + 1;
            return new String(abyte1, "UTF-8");
        }
        catch(Exception exception)
        {
            return "";
        }
    }

    private boolean isInMap(int x, int y)
    {
        return tileCells != null && x >= 0 && y >= 0 && x < mapWidthTiles && y < mapHeightTiles
            && (y * mapWidthTiles + x) * 4 + 3 < tileCells.length;
    }

    private static int pickColor(int i)
    {
        int ai[];
        return (ai = new int[] {
            0xffffff, 0xffff00, 65535, 65280, 0xff00ff, 0xc0c0c0, 0xff0000, 255
        })[i % 8];
    }

    private static void sortActorsByY(Vector vector)
    {
        int j = vector.size();
        for(int l = 0; l < j - 1; l++)
        {
            int k = l;
            NpcDialog actor = (NpcDialog)vector.elementAt(l);
            for(int i1 = l + 1; i1 < j; i1++)
            {
                NpcDialog actor2 = (NpcDialog)vector.elementAt(i1);
                if(actor.mapY > actor2.mapY)
                {
                    actor = actor2;
                    k = i1;
                }
            }

            if(l != k)
            {
                NpcDialog actor1;
                actor1 = (NpcDialog)vector.elementAt(l);
                vector.setElementAt(actor, l);
                vector.setElementAt(actor1, k);
            }
        }

    }
}
