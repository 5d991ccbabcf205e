import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class TitleTest {
    @Test
    public void titleAnimatesAndItsCursorWrapsBothWays() throws Exception {
        Game.start("Heart", 9);
        RoleSelectScreen title = Game.title();
        assertEquals(0, title.state);
        int cloud = title.spriteOffsets[0];
        Game.waitFor("the clouds move", () -> title.spriteOffsets[0] != cloud);
        Game.press(Game.UP);
        assertEquals(5, title.zibeiIndex);
        Game.press(Game.DOWN);
        assertEquals(0, title.zibeiIndex);
        Game.press(Game.DOWN);
        assertEquals(1, title.zibeiIndex);
    }
}
