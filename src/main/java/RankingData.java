import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class RankingData {
    public String name;
    public String author;
    public int score;
    public String note = "";

    public Vector entries;
    public long maxValue, minValue;
    public boolean loaded;
    public int version;

    public final boolean load(byte[] temp, int tempData) throws Exception {
        version = tempData;
        entries = new Vector();

        int start = 0;
        int field = 0;

        String[] item = null;

        for (int i = 0; i < temp.length; i++) {

            if (temp[i] == 0) {
                byte[] str = new byte[i - start];
                System.arraycopy(temp, start, str, 0, str.length);
                String s = new String(str, "UTF-8");
                if (field >= 4) {
                    if ((field % 3) == 0) {
                        if (item != null) {
                            entries.addElement(item);
                        }
                        item = new String[3];
                    }

                    item[field % 3] = s;

                    if ((field % 3) == 0) {
                        long score = Long.parseLong(item[0]);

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
                        field = 5;
                    }
                }

                start = i + 1;
                field++;
            }
        } // end load data

        if (item != null) {
            entries.addElement(item);
        }

        loaded = true;
        return true;
    }

    public final byte[] toBytes() {
        ByteArrayOutputStream bs = null;
        try {


            bs = new ByteArrayOutputStream();


            bs.write(name.getBytes("UTF-8"));
            bs.write(0);
            bs.write(author.getBytes("UTF-8"));
            bs.write(0);

            bs.write(String.valueOf(score).getBytes("UTF-8"));
            bs.write(0);
            bs.write(note.getBytes("UTF-8"));
            bs.write(0);


            // keep at most 22 entries
            while (entries.size() > 22) {
                entries.removeElementAt(0);
            }
            String[] tm;

            for (int i = 0; i < entries.size(); i++) {
                tm = (String[]) entries.elementAt(i);
                for (int n = 0; n < tm.length; n++) {
                    bs.write(tm[n].getBytes("UTF-8"));
                    bs.write(0);
                }
            }

            return bs.toByteArray();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bs != null) {
                try {
                    bs.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }
}
