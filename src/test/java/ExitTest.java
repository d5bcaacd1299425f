import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class ExitTest {
    // Job 5: No returns to the main menu; Yes saves the progress, stops the game and ends the MIDlet.
    @Test
    public void noReturnsYesEndsTheMidlet() throws Exception {
        Phone.start();
        // Up from the first item wraps to Exit, whose confirmation menu is 3; Down and Fire then
        // pick No.
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(3, Phone.get("menuId"));
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(0, Phone.get("menuId"));

        // With volume 0, byte 3 of the saved record is expected to be 0.
        Phone.set("volume", 0);
        // Up and Fire open Exit; the second Fire picks Yes.
        Phone.press(Phone.UP, Phone.FIRE, Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> Phone.display().getCurrent() != Phone.game);
        assertEquals(false, Phone.get("running"));
        byte[] saved = (byte[]) Phone.call(Phone.game, "loadRecord", 0);
        assertNotNull(saved);
        assertEquals(0, saved[3]);
    }
}
