import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MenuTest {
    // Job 2: Up/Down wrap through the five items; Bonus is shaded and refused; Fire or left soft selects.
    @Test
    public void mainMenuWrapsRefusesBonusAndSelects() throws Exception {
        Phone.start();
        Phone.press(Phone.UP);
        assertEquals(4, Phone.get("selectedIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.get("selectedIndex"));
        Phone.press(Phone.DOWN);
        // Drawing item 1, Bonus, switches the font to the shaded one.
        Phone.call(Phone.game, "onMenuItemDraw", 0, 1);
        assertSame(Phone.get("shadedFont"), Phone.get("font"));
        // Fire on Bonus is refused, and the selection stays on it.
        Phone.press(Phone.FIRE);
        assertEquals(90, Phone.state());
        assertEquals(0, Phone.get("menuId"));
        assertEquals(1, Phone.get("selectedIndex"));
        // Up goes back to the first item; left soft selects like Fire.
        Phone.press(Phone.UP, Phone.LEFT_SOFT);
        assertEquals(10, Phone.state());
    }
}
