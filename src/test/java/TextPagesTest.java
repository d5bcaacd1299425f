/*
 * Opens Help from the main menu and checks that Up does nothing on the first page, while Down and
 * Up each move one page. Fire then runs to the last page, where textFlags bit 2 is clear and Down
 * no longer moves. Right soft returns to menu 0, and a second key path opens About, whose right
 * soft returns to menu 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextPagesTest {
    // Job 3: Help pages turn with Down/Fire and back with Up, only where a page is; right soft goes back.
    @Test
    public void helpAndAboutPageAndReturnToTheirMenus() throws Exception {
        Phone.start();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(91, Phone.state());
        assertEquals(0, Phone.get("textId"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.get("pageIndex"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.get("pageIndex"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.get("pageIndex"));
        // Presses Fire eight times from page 0; the unchanged index after Down below shows this
        // stopped on the last page.
        for (int i = 0; i < 8; i++) {
            Phone.press(Phone.FIRE);
        }
        int last = (Integer) Phone.get("pageIndex");
        assertTrue(last >= 3);
        assertEquals(0, (Integer) Phone.call(Phone.game, "textFlags") & 2);
        Phone.press(Phone.DOWN);
        assertEquals(last, Phone.get("pageIndex"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(90, Phone.state());
        assertEquals(0, Phone.get("menuId"));

        Phone.press(Phone.UP, Phone.UP, Phone.FIRE, Phone.DOWN, Phone.FIRE);
        assertEquals(91, Phone.state());
        assertEquals(1, Phone.get("textId"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(90, Phone.state());
        assertEquals(2, Phone.get("menuId"));
    }
}
