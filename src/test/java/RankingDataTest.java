import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** A ranking record reads back to the same bytes, keeping the newest 22 entries. */
public class RankingDataTest {
    // Name, author, score and note, then the entries from first to last, three fields each.
    static byte[] record(int first, int last) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String[] head = { "\u699c", "amy", "7", "note" };
        for (String s : head) {
            out.write(s.getBytes("UTF-8"));
            out.write(0);
        }
        for (int i = first; i < last; i++) {
            for (String s : new String[] { String.valueOf(i * 10), "name" + i, "x" + i }) {
                out.write(s.getBytes("UTF-8"));
                out.write(0);
            }
        }
        return out.toByteArray();
    }

    @Test
    public void aRecordReadsBackToTheSameBytes() throws Exception {
        RankingData data = new RankingData();
        data.load(record(0, 3), 1);
        assertEquals("amy", data.author);
        assertEquals(3, data.entries.size());
        assertEquals(20, data.maxValue);
        assertArrayEquals(record(0, 3), data.toBytes());
    }

    @Test
    public void moreThan22EntriesKeepTheNewest22() throws Exception {
        RankingData data = new RankingData();
        data.load(record(0, 25), 1);
        assertArrayEquals(record(3, 25), data.toBytes());
    }
}
