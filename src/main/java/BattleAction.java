/**
 * One step of a battle round, from "<r>act" followed by type, delay, actor id, target id,
 * animation, damage text, status text and skill text, comma separated; empty fields are null.
 */
public final class BattleAction {
    public char type;
    public int startTime;
    public int actorId;
    public int targetId;
    public String animation;
    public String damageText;
    public String statusText;
    public String skillText;

    public final void parse(String s, int time) {
        Tokenizer.start(s, 6, ",");
        type = Tokenizer.next().charAt(0);
        startTime = time + Tokenizer.nextInt();
        actorId = Tokenizer.nextInt();
        targetId = Tokenizer.nextInt();
        animation = field(Tokenizer.next());
        damageText = field(Tokenizer.next());
        statusText = field(Tokenizer.next());
        skillText = field(Tokenizer.next());
    }

    private static String field(String s) {
        return s == null || s.length() == 0 ? null : s;
    }
}
