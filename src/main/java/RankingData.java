/*
 * Holds a ranking record: a name, author, score and note, followed by a list of three-string
 * entries, all stored as NUL-terminated UTF-8 fields. load fills the fields and tracks the largest
 * and smallest first entry string read as a number. toBytes keeps only the last 22 entries and
 * writes the same layout back, so its output can be fed to load again.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class RankingData {
    public String name;
    public String author;
    public int score;
    public String note = "";

    /**
     * Each element is a String[3] whose first string holds a number.
     */
    public Vector entries;
    /**
     * load does not reset these, so on a new object both start from zero.
     */
    public long maxValue, minValue;
    public boolean loaded;
    public int version;

    /**
     * Only bytes ending in a NUL count as a field; any trailing bytes are ignored. A non-numeric
     * score or entry number throws out of this method.
     */
    public final boolean load(byte[] data, int dataVersion) throws Exception {
        version = dataVersion;
        entries = new Vector();

        int start = 0;
        int field = 0;

        String[] entry = null;

        for (int i = 0; i < data.length; i++) {

            if (data[i] == 0) {
                byte[] bytes = new byte[i - start];
                System.arraycopy(data, start, bytes, 0, bytes.length);
                String s = new String(bytes, "UTF-8");
                if (field >= 4) {
                    if ((field % 3) == 0) {
                        if (entry != null) {
                            entries.addElement(entry);
                        }
                        entry = new String[3];
                    }

                    entry[field % 3] = s;

                    if ((field % 3) == 0) {
                        long score = Long.parseLong(entry[0]);

                        if (score > maxValue) {
                            maxValue = score;
                        }
                        if (score < minValue) {
                            minValue = score;
                        }
                    }

                } else {
                    if (field == 0) {
                        name = s;
                    } else if (field == 1) {
                        author = s;
                    } else if (field == 2) {
                        score = Integer.parseInt(s);
                    } else if (field == 3) {
                        note = s;
                        // Jumping to 5 makes the next field 6, so every entry starts where field %
                        // 3 is 0: fields 6, 7 and 8 form the first entry, and 9, 10 and 11 the
                        // second.
                        field = 5;
                    }
                }

                start = i + 1;
                field++;
            }
        } // end load data

        // The last entry has no following field to flush it.
        if (entry != null) {
            entries.addElement(entry);
        }

        loaded = true;
        return true;
    }

    public final byte[] toBytes() {
        ByteArrayOutputStream out = null;
        try {


            out = new ByteArrayOutputStream();


            out.write(name.getBytes("UTF-8"));
            out.write(0);
            out.write(author.getBytes("UTF-8"));
            out.write(0);

            out.write(String.valueOf(score).getBytes("UTF-8"));
            out.write(0);
            out.write(note.getBytes("UTF-8"));
            out.write(0);


            // keep at most 22 entries
            while (entries.size() > 22) {
                // Removal is from the front, so the earliest entries go first and the stored list
                // itself is shortened.
                entries.removeElementAt(0);
            }
            String[] entry;

            for (int i = 0; i < entries.size(); i++) {
                entry = (String[]) entries.elementAt(i);
                for (int n = 0; n < entry.length; n++) {
                    out.write(entry[n].getBytes("UTF-8"));
                    out.write(0);
                }
            }

            return out.toByteArray();

        } catch (Exception e) {
            // Any failure, such as a null string field, makes the method return null instead of
            // the bytes.
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }
}
