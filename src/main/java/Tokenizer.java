/**
 * Splits text on a delimiter using static state that every caller shares, so starting a new split
 * abandons any split in progress. next returns the piece before the next delimiter (empty between
 * adjacent ones), then the remainder once, then null. nextInt gives 0 for a missing or unparsable
 * piece.
 */
public final class Tokenizer {
    public static String text;
    public static int position;
    public static String delimiter;

    public static void start(String s, int pos, String delim) {
        text = s;
        position = pos;
        delimiter = delim;
    }

    public static String next() {
        int pos = text.indexOf(delimiter, position);
        String result = null;

        if (pos == position) {
            result = "";
            position = pos + 1;
        } else if (pos > position) {
            result = text.substring(position, pos);
            position = pos + 1;
        } else if (position < text.length()) {
            result = text.substring(position);
            position = text.length() + 1;
        }
        return result;
    }

    public static int nextInt() {
        try {
            return Integer.parseInt(next());
        } catch (Exception e) {
            return 0;
        }
    }
}
