import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
    // Job 4: the sound item flips the volume and its label; right soft returns to the main menu.
    @Test
    public void soundItemFlipsVolumeAndLabel() throws Exception {
        Phone.start();
        String[] texts = (String[]) Phone.get("menuTexts");
        // Up twice from the first item wraps round to Options, menu 2.
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
        assertEquals(2, Phone.get("menuId"));
        assertEquals(texts[7], ((String[]) Phone.get("items"))[0]);
        // The volume is either 255 or 0, and each Fire swaps it along with the label.
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.get("volume"));
        assertEquals(texts[8], ((String[]) Phone.get("items"))[0]);
        Phone.press(Phone.FIRE);
        assertEquals(255, Phone.get("volume"));
        assertEquals(texts[7], ((String[]) Phone.get("items"))[0]);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.get("menuId"));
    }
}
