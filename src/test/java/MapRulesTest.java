/*
 * Checks map rules on maps built in memory, without a running game. map fills a 3 x 3 grid and
 * walk moves a figure from the middle cell by MapView's rules, so each case can be read straight
 * off the flags passed in.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rules walking and triggers rest on: passage and slip flags, and trigger directions. */
public class MapRulesTest {
    // A 3 x 3 map with the given passage flags, row by row, and a figure in the middle.
    static MapView map(int... flags) {
        MapView map = new MapView();
        map.mapWidthTiles = 3;
        map.mapHeightTiles = 3;
        map.tileCells = new byte[36];
        for (int i = 0; i < 9; i++) {
            // Each cell takes 4 bytes, and only the fourth, the passage flags, is set. Cell i is
            // row i / 3 and column i % 3, so flags[4] is the middle cell.
            map.tileCells[i * 4 + 3] = (byte) flags[i];
        }
        map.triggerRecords = new byte[0];
        return map;
    }

    static NpcDialog walk(MapView map, int dir) {
        NpcDialog npc = new NpcDialog();
        // The figure starts at 2, 2 in these position units, and a move of one cell leaves it at 0
        // or 4 on the axis it moved.
        npc.mapX = npc.posX = 2;
        npc.mapY = npc.posY = 2;
        npc.facing = dir;
        npc.move(dir, map, false, false);
        return npc;
    }

    @Test
    public void aMoveNeedsTheTargetsFlagForItsDirectionElseItSlips() {
        NpcDialog npc = walk(map(0, 0, 0, 4, 15, 2, 0, 1, 0), 2);
        assertEquals(0, npc.posX);
        npc = walk(map(0, 8, 0, 11, 15, 13, 0, 14, 0), 2);
        assertEquals(2, npc.posX);
        assertEquals(2, npc.posY);
        npc = walk(map(0, 8, 0, 0, 15 | 0x10, 0, 0, 1, 0), 2);
        assertEquals(0, npc.posY);
        npc = walk(map(0, 8, 0, 0, 15 | 0x20, 0, 0, 1, 0), 5);
        assertEquals(4, npc.posY);
        npc = walk(map(0, 0, 0, 4, 15 | 0x30, 2, 0, 0, 0), 1);
        assertEquals(0, npc.posX);
        npc = walk(map(0, 0, 0, 0, 15 | 0x20, 2, 0, 0, 0), 6);
        assertEquals(4, npc.posX);
        npc = walk(map(0, 8, 0, 0, 15 | 0x10, 0, 0, 0, 0), 6);
        assertEquals(2, npc.posX);
        assertEquals(2, npc.posY);
    }

    @Test
    public void directionalTriggersAnswerOnlyTheirDirection() {
        MapView map = map(0, 0, 0, 0, 0, 0, 0, 0, 0);
        int[] values = { 1500, 5000, 6000, 8000, 12000, 20000 };
        int[] fits = { 0, 1, 6, 2, 5, -1 };
        for (int i = 0; i < values.length; i++) {
            // A trigger record is column, row and a 16-bit value stored low byte first, so 1500
            // becomes 220 and 5. Values below 4000 answer every direction, the others answer only
            // their direction in fits, and 20000 answers none.
            map.triggerRecords = new byte[] { 1, 1, (byte) values[i], (byte) (values[i] >> 8) };
            for (int dir : new int[] { 0, 1, 2, 5, 6 }) {
                boolean answers = values[i] < 4000 || fits[i] == dir;
                assertEquals(values[i] + " going " + dir, answers ? values[i] : 0, map.findTriggerValue(2, 2, dir));
            }
        }
        map.triggerRecords = new byte[] { 2, 2, (byte) 1500, (byte) (1500 >> 8) };
        assertEquals(0, map.findTriggerValue(5, 4, 0));
    }
}
