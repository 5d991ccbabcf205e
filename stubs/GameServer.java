/*
 * STAND-IN for the game's server (the real server is not rebuilt): a plain Java SE program that
 * speaks the client's frames (a 2-byte length, then UTF-8 text or a binary packet whose first byte
 * is below 0x20) on a loopback port, keeps accounts and roles in memory, and plays just enough of
 * the game for every part of the client: login, roles, two small maps built by code, figures,
 * NPC lines and menus, a grid, triggers, encounters and a battle.
 *
 * Start: java stubs/GameServer.java [port]   (default 7650, the port game.jad names)
 * Every line typed on its console goes to the last client as it is; a line "hex 0504..." goes as a
 * binary packet written in hex (without its length).
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class GameServer {
    static final int PLAYER = 1, PET = 4;
    final ServerSocket server;
    final Map<String, String> passwords = new HashMap<String, String>();
    final Map<String, List<String[]>> roles = new HashMap<String, List<String[]>>();
    final List<String> received = new ArrayList<String>();
    volatile Session last;
    int guests;

    public GameServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int port() {
        return server.getLocalPort();
    }

    public void start() {
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket s = server.accept();
                    last = new Session(s);
                    new Thread(last).start();
                }
            } catch (IOException e) {
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public void close() throws IOException {
        server.close();
    }

    /** What the clients sent, in order. */
    public synchronized List<String> received() {
        return new ArrayList<String>(received);
    }

    /** A console line: text as it is, or "hex ..." as a binary packet. */
    public void console(String line) throws IOException {
        Session s = last;
        if (s == null) {
            return;
        }
        if (line.startsWith("hex ")) {
            String hex = line.substring(4).replace(" ", "");
            byte[] b = new byte[hex.length() / 2];
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            s.frame(b);
        } else {
            s.send(line);
        }
    }

    public static void main(String[] args) throws IOException {
        GameServer g = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 7650);
        g.start();
        System.out.println("game server stand-in on port " + g.port());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null;) {
            g.console(line);
        }
    }

    // ---- maps and figures, built by code ----

    static final String[] TOWN = { "############", "#....o.....#", "#.cccc.....#", "#.cccc..~~.#", "#......s~~.#", "#..........#",
            "#....t.....#", "#....#.....#", "#.........T#", "############" };
    static final String[] FIELD = { "##########", "#T.......#", "#........#", "#..~~....#", "#..~~....#", "#........#", "##########" };

    static byte[] png(int w, int h, Color... stripes) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        for (int i = 0; i < stripes.length; i++) {
            g.setColor(stripes[i]);
            g.fillRect(i * w / stripes.length, 0, w / stripes.length, h);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A figure in AnimationSet's format: frame width, frame height, 8 frames side by side. */
    static byte[] figure(String name) throws IOException {
        Color c = new Color(0x204080 + (name.hashCode() * 0x9e3779b1 & 0x7f7f7f));
        Color[] frames = new Color[8];
        for (int i = 0; i < 8; i++) {
            frames[i] = i % 2 == 0 ? c : c.brighter();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(24);
        out.write(24);
        out.write(png(24 * 8, 24, frames));
        return out.toByteArray();
    }

    static void put16(byte[] b, int at, int v) {
        b[at] = (byte) v;
        b[at + 1] = (byte) (v >> 8);
    }

    /**
     * A map in MapView.loadMap's layout: a 20-byte header, 4 bytes a cell (tile set or tile, sides
     * or tile type, overlay type, passage flags), then the corner tile set, the tile types, the
     * decor and the triggers.
     */
    static byte[] map(String[] rows, int teleport) throws IOException {
        int w = rows[0].length(), h = rows.length;
        byte[] cornerImage = png(32, 8, new Color(0x706040), new Color(0x807050), new Color(0x605030), new Color(0x908060));
        byte[] decorImage = png(16, 16, new Color(0xa02020));
        int count = String.join("", rows).replaceAll("[^tT]", "").length();
        int cells = 20, table = cells + w * h * 4, corner = table + 4, types = corner + 22 + cornerImage.length;
        int decor = types + 5 * 3, triggers = decor + 12 + decorImage.length;
        byte[] b = new byte[triggers + count * 4];
        b[2] = 1;
        put16(b, 4, table);
        b[6] = 5;
        put16(b, 8, types);
        b[10] = 1;
        put16(b, 12, decor);
        b[14] = (byte) count;
        put16(b, 16, triggers);
        b[18] = (byte) w;
        b[19] = (byte) h;
        put16(b, table, corner);
        put16(b, table + 2, 22 + cornerImage.length);
        int[][] tiles = { { 0, 0 }, { 0, 16 }, { 0, 32 }, { 1, 34 }, { 0, 48 } };
        for (int i = 0; i < tiles.length; i++) {
            b[types + 3 * i] = (byte) tiles[i][0];
            put16(b, types + 3 * i + 1, tiles[i][1]);
        }
        b[corner] = 0x10;
        for (int i = 0; i < 20; i++) {
            b[corner + 2 + i] = (byte) (i / 4 == 0 ? 0 : i / 4 < 3 ? 1 : i / 4 - 1);
        }
        System.arraycopy(cornerImage, 0, b, corner + 22, cornerImage.length);
        put16(b, decor, decor + 12);
        put16(b, decor + 2, decorImage.length);
        put16(b, decor + 4, 9 * 16);
        put16(b, decor + 6, 6 * 16);
        b[decor + 8] = 16;
        b[decor + 9] = 16;
        b[decor + 10] = 1;
        b[decor + 11] = 1;
        System.arraycopy(decorImage, 0, b, decor + 12, decorImage.length);
        int trigger = triggers;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                char c = rows[y].charAt(x);
                int at = cells + (y * w + x) * 4;
                b[at] = 15;
                b[at + 1] = (byte) (c == '#' ? 1 : c == '~' ? 2 : 0);
                b[at + 2] = (byte) (c == '~' ? 3 : c == 'o' ? 4 : 255);
                b[at + 3] = (byte) (c == '#' || c == '~' ? 0 : c == 's' ? 0x3f : c == 'o' ? 0x8f : 0x0f);
                if (c == 'c') {
                    int sides = 0;
                    int[][] around = { { 0, -1 }, { -1, 0 }, { 1, 0 }, { 0, 1 }, { -1, -1 }, { 1, -1 }, { -1, 1 }, { 1, 1 } };
                    for (int i = 0; i < 8; i++) {
                        if (rows[y + around[i][1]].charAt(x + around[i][0]) == 'c') {
                            sides |= 1 << i;
                        }
                    }
                    b[at] = 0;
                    b[at + 1] = (byte) sides;
                }
                if (c == 't' || c == 'T') {
                    b[trigger] = (byte) x;
                    b[trigger + 1] = (byte) y;
                    put16(b, trigger + 2, c == 't' ? 1500 : teleport);
                    trigger += 4;
                }
            }
        }
        return b;
    }

    static void putValue(ByteArrayOutputStream out, int v) {
        if (v < 127) {
            out.write(v);
        } else {
            out.write(127);
            out.write(v & 0xff);
            out.write(v >> 8);
        }
    }

    static void putString(ByteArrayOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes("UTF-8");
        out.write(128 + b.length + 1);
        out.write(b);
        out.write(0);
    }

    /** One connection: its account, role, place and battle. */
    class Session implements Runnable {
        final Socket socket;
        final DataOutputStream out;
        String user;
        String mapName = "town.sj";
        int x = 5, y = 5;
        Map<Integer, int[]> hp = new HashMap<Integer, int[]>();
        boolean inBattle, battleOver, pet, auto;
        String playerCommand;

        Session(Socket s) throws IOException {
            socket = s;
            out = new DataOutputStream(s.getOutputStream());
        }

        synchronized void frame(byte[] b) throws IOException {
            out.writeShort(b.length);
            out.write(b);
            out.flush();
        }

        void send(String s) throws IOException {
            frame(s.getBytes("UTF-8"));
        }

        void packet(int type, String name, byte[] data) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(type);
            byte[] n = name.getBytes("UTF-8");
            b.write(128 + n.length);
            b.write(n);
            b.write(data);
            frame(b.toByteArray());
        }

        public void run() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    byte[] b = new byte[in.readUnsignedShort()];
                    in.readFully(b);
                    String s = new String(b, "UTF-8");
                    synchronized (GameServer.this) {
                        received.add(s);
                    }
                    handle(s);
                }
            } catch (IOException e) {
            }
        }

        List<String[]> roleList() {
            return roles.get(user);
        }

        void sendRoles() throws IOException {
            if (roleList().isEmpty()) {
                send("<r>create");
                return;
            }
            // Each role: "|[", a 2-digit slot, the figure id, ':' and the name (RoleSelectScreen.loadRoleList).
            StringBuilder sb = new StringBuilder("<r>charset");
            for (int i = 0; i < roleList().size(); i++) {
                String[] r = roleList().get(i);
                sb.append("|[").append(String.format("%02d", i + 1)).append(r[0]).append(':').append(r[1]);
            }
            send(sb.toString());
        }

        void handle(String s) throws IOException {
            if (s.equals("login") || s.startsWith("login ")) {
                int split = s.indexOf('\u001e');
                user = split < 0 ? "guest" + (++guests) : s.substring(6, split);
                String pwd = split < 0 ? "" : s.substring(split + 1);
                synchronized (GameServer.this) {
                    if (passwords.containsKey(user) && !passwords.get(user).equals(pwd)) {
                        send("<pmg>\u5bc6\u7801\u9519\u8bef");
                        return;
                    }
                    passwords.put(user, pwd);
                    if (!roles.containsKey(user)) {
                        roles.put(user, new ArrayList<String[]>());
                    }
                }
                sendRoles();
            } else if (s.startsWith("<create>")) {
                int colon = s.indexOf(':');
                roleList().add(new String[] { s.substring(8, colon), s.substring(colon + 1) });
                sendRoles();
            } else if (s.equals("53") || s.equals("54")) {
                roleList().add(new String[] { s, "\u89d2\u8272" + (roleList().size() + 1) });
                sendRoles();
            } else if (s.startsWith("del ")) {
                roleList().remove(Integer.parseInt(s.substring(4)) - 1);
                sendRoles();
            } else if (s.startsWith("sel ")) {
                send("<cid " + user);
                enterMap("town.sj", 5, 5);
            } else if (s.startsWith("#map 60 ")) {
                String name = s.substring(8);
                packet(2, name, name.equals("field.sj") ? map(FIELD, 2002) : map(TOWN, 2001));
            } else if (s.startsWith("#ch 60 ")) {
                packet(3, s.substring(7), figure(s.substring(7)));
            } else if (s.startsWith("#") && !s.startsWith("#chs")) {
                int n = Integer.parseInt(s.substring(1));
                int[] dx = { 0, 0, 0, -1, 1, -1, 1, 0, -1, 1, 0, 0, 0, 0, 0, 0, 0 };
                int[] dy = { 0, -1, 1, 0, 0, 0, 0, 0, 1, 1, 0, -1, 1, 0, -1, 1, 0 };
                x += dx[n];
                y += dy[n];
            } else if (s.startsWith("o 1 ")) {
                send("<pmg>{." + (s.endsWith("1001") ? "11" : "12") + "}\u6211\u5728\u5fd9\u3002");
                send("<r>cnt");
            } else if (s.startsWith("npc ")) {
                char k = s.charAt(s.length() - 1);
                if (k == 'a') {
                    send("<table(cells:3*2)(x:grid )(spl:1*6)>\u5546\u5e97|[1]\u836f\u6c34|[1]10/|[2]\u5175\u5668|[2]90/|[3]\u76fe\u724c|[3]50");
                } else if (k == 'b') {
                    send("<pmg>\u4e1c\u8fb9\u662f\u7530\u91ce\u3002\u001a\u6cbf\u7740\u8def\u8d70\u5c31\u5230\u4e86\u3002");
                } else {
                    send("<msg>\u5f80\u53f3\u4e0b\u8d70\u3002");
                }
            } else if (s.startsWith("grid ")) {
                send("<msg>" + s);
            } else if (s.equals("t l 1500")) {
                send("<msg>\u8fd9\u91cc\u6709\u4e00\u53e3\u4e95\u3002");
            } else if (s.equals("t l 2001")) {
                enterMap("field.sj", 1, 2);
            } else if (s.equals("t l 2002")) {
                enterMap("town.sj", 9, 8);
            } else if (s.equals("kill")) {
                startBattle();
            } else if (inBattle) {
                battle(s);
            } else if (s.startsWith("\u001c") || s.equals("~5") || s.equals("m5 2")) {
                send("<msg>" + s.replace('\u001c', '^'));
            }
        }

        void enterMap(String name, int px, int py) throws IOException {
            mapName = name;
            x = px;
            y = py;
            packet(1, name, new byte[0]);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(4);
            Object[][] figures = { { "\u52c7\u8005", 10, 0, PLAYER, x, y }, { "\u5546\u4eba", 11, 6, 1001, 4, 5 },
                    { "\u6751\u6c11", 12, 4, 1002, 6, 5 } };
            for (Object[] f : figures) {
                if (!name.equals("town.sj") && (Integer) f[3] != PLAYER) {
                    continue;
                }
                putString(b, (String) f[0]);
                for (int i = 1; i < 6; i++) {
                    putValue(b, (Integer) f[i]);
                }
            }
            frame(b.toByteArray());
            if (name.equals("town.sj")) {
                send("<r>intros <pmg>\u4f60\u597d\uff0c\u65c5\u884c\u8005\u3002\u001f<pmg>\u4eca\u5929\u5929\u6c14\u4e0d\u9519\u3002");
                send("<r>npc 1001:ab;[x]\u95ee\u8def");
            }
            // The town is safe; in the field an encounter may come on any step after 5 seconds.
            send("<r>monster " + (name.equals("town.sj") ? 0 : 3));
            send("<r>killcycle 5");
            send("<r>walk " + PLAYER);
        }

        // ---- battle ----

        void startBattle() throws IOException {
            inBattle = true;
            battleOver = false;
            pet = true;
            playerCommand = null;
            hp.clear();
            send("<r>combat " + PLAYER);
            person(0, 2, 1, "\u52c7\u8005", "10", PLAYER, 100);
            person(0, 2, 1, ":\u5c0f\u72d7", "11", PET, 60);
            person(1, 2, 1, "\u72fc", "13", 101, 60);
            person(1, 2, 2, "\u72fc", "13", 102, 60);
            send("<r>item <menu(x:item )>\u9053\u5177|[1]\u836f\u6c34");
            send("<r>skill <menu(x:skill )>\u6280\u80fd|[1]\u706b\u7403|[2]\u96f7\u66b4|[3]\u770b\u7834");
            send("<r>ownpet1");
            send("<r>pets<menu(x:pskill )>\u526f\u5b98\u6280\u80fd|[1]\u6495\u54ac");
            send("<r>emotion 101,20,\u55f7\u545c\uff01,n");
            send("<r>fight");
        }

        void person(int side, int columns, int column, String name, String sprite, int id, int life) throws IOException {
            hp.put(id, new int[] { life, life });
            send("<r>person " + side + columns + column + "  " + name + "," + sprite + "," + id + "," + life + "," + life + ",0");
        }

        int firstEnemy() {
            return hp.get(101)[0] > 0 ? 101 : 102;
        }

        void battle(String s) throws IOException {
            if (s.equals("eft")) {
                if (battleOver) {
                    inBattle = false;
                    enterMap(mapName, x, y);
                } else if (auto) {
                    round("attack " + firstEnemy(), null);
                }
            } else if (s.equals("\u001cf1")) {
                auto = !auto;
                send("<r>auto " + (auto ? 1 : 0));
                if (auto) {
                    round("attack " + firstEnemy(), null);
                }
            } else if (s.startsWith("\u001cf") || s.equals("~f9")) {
                send("<msg>" + s.replace('\u001c', '^'));
            } else if (s.equals("item 1")) {
                send("<r>select5 use 1");
            } else if (s.equals("skill 1")) {
                send("<r>select1 cast 1");
            } else if (s.equals("skill 2")) {
                send("<r>select3 cast 2");
            } else if (s.equals("skill 3")) {
                send("<r>select9 cast 3");
            } else if (s.equals("pskill 1")) {
                send("<r>select1 peta");
            } else if (s.startsWith("peta") || s.equals("petr") || s.equals("pete")) {
                round(playerCommand, s);
            } else if (s.startsWith("attack ") || s.startsWith("use ") || s.startsWith("cast ") || s.equals("recovery") || s.equals("escape")) {
                if (pet && hp.get(PET)[0] > 0 && !s.equals("escape")) {
                    playerCommand = s;
                } else {
                    round(s, null);
                }
            }
        }

        /** Plays one round: the player's and the companion's actions (either may be null), then the enemies'. */
        void round(String command, String petCommand) throws IOException {
            playerCommand = null;
            int t = command == null ? 0 : act(0, command, PLAYER);
            if (petCommand != null && !battleOver) {
                t = act(t, petCommand, PET);
            }
            for (int enemy = 101; enemy <= 102 && !battleOver; enemy++) {
                if (hp.get(enemy)[0] > 0) {
                    send("<r>act1," + t + "," + enemy + "," + PLAYER + ",,,,");
                    send("<r>act0," + (t + 4) + "," + PLAYER + ",0,,-8,,");
                    hit(PLAYER, 8);
                    t += 6;
                }
            }
            send("<r>act5," + t + "," + PLAYER + ",0,,,,");
            send("<r>act8," + t + "," + PLAYER + ",0,,,,<msg>\u56de\u5408\u7ed3\u675f");
            if (battleOver) {
                send("<r>endfight");
            }
            send("<r>act9," + (t + 2) + "," + PLAYER + ",0,,,,");
        }

        int act(int t, String command, int actor) throws IOException {
            String[] words = command.split(" ");
            if (command.equals("escape")) {
                send("<r>act6," + t + "," + actor + ",0,,,,");
                send("<r>act7," + (t + 1) + "," + actor + ",0,,,,\u9003\u8dd1\u6210\u529f");
                battleOver = true;
                return t + 3;
            }
            if (command.equals("recovery")) {
                send("<r>act4," + t + "," + actor + ",0,,,,");
            }
            if (command.equals("recovery") || command.startsWith("use ") || command.equals("petr")) {
                send("<r>act2," + t + "," + actor + "," + actor + ",2,,+20,\u6062\u590d");
                hit(actor, -20);
                return t + 8;
            }
            if (command.equals("pete")) {
                return t;
            }
            if (command.startsWith("cast 2")) {
                send("<r>act3," + t + "," + actor + ",0,3,,,\u96f7\u66b4");
                hit(101, 30);
                hit(102, 30);
                send("<r>state 101|1");
                return t + 8;
            }
            int target = Integer.parseInt(words[words.length - 1]);
            if (hp.get(target) == null || hp.get(target)[0] <= 0) {
                target = firstEnemy();
            }
            send("<r>act1," + t + "," + actor + "," + target + ",,,,");
            send("<r>act0," + (t + 4) + "," + target + ",0,1,-35,," + (command.startsWith("cast") ? "\u706b\u7403" : ""));
            hit(target, 35);
            return t + 8;
        }

        void hit(int id, int damage) throws IOException {
            int[] life = hp.get(id);
            life[0] = Math.max(0, Math.min(life[1], life[0] - damage));
            send("<r>lm " + id + "," + life[0] + "," + life[1]);
            if (hp.get(101)[0] == 0 && hp.get(102)[0] == 0 || hp.get(PLAYER)[0] == 0) {
                battleOver = true;
            }
        }
    }
}
