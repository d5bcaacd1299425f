/*
 * Enters level select from the main menu's first item. Two Lefts from level 1 give 3, so the level
 * index wraps over four levels. Up from world 0 gives 2 and Down from 2 gives 0, so worlds wrap
 * over three.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelSelectTest {
    // Job 6: Up/Down change the world, Left/Right the level, both wrap; a locked level does not start.
    @Test
    public void worldsAndLevelsWrapAndLockedLevelsRefuse() throws Exception {
        Phone.start();
        Phone.press(Phone.FIRE);
        assertEquals(10, Phone.state());
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.get("levelIndex"));
        assertEquals(2, Phone.get("levelTheme"));
        Phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(3, Phone.get("levelIndex"));
        Phone.press(Phone.UP);
        assertEquals(2, Phone.get("worldIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.get("worldIndex"));
        // Level 3 of world 0 is still locked, so Fire keeps state 10. Right soft then shows the
        // main menu (90, menuId 0).
        Phone.press(Phone.FIRE);
        assertEquals(10, Phone.state());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(90, Phone.state());
        assertEquals(0, Phone.get("menuId"));
    }
}
