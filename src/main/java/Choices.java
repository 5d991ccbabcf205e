public final class Choices {
    /** Parses two "[action]label" soft keys into {action, label, action, label}; an empty key gives nulls. */
    public static String[] create(String left, String right) {
        String[] keys = new String[4];
        String[] sides = { left, right };
        for (int i = 0; i < 2; i++) {
            int close = sides[i].indexOf(']');
            if (sides[i].startsWith("[") && close > 0) {
                keys[i * 2] = sides[i].substring(1, close);
                keys[i * 2 + 1] = sides[i].substring(close + 1);
            }
        }
        return keys;
    }
}
