import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntroTest {
    // Job 7: Fire on an open level shows its intro; right soft goes back; Fire starts the loaded level.
    @Test
    public void introGoesBackOrStartsTheLevel() throws Exception {
        Phone.start();
        Phone.press(Phone.FIRE, Phone.FIRE);
        assertEquals(11, Phone.state());
        assertEquals(4, Phone.get("textId"));
        // Fire only starts the level once the intro has finished loading it.
        Phone.waitFor("the level to load", () -> (Boolean) Phone.get("introDone"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(10, Phone.state());
        Phone.startLevel();
        // A fresh run has no hits and holds level 0's six pickups.
        assertEquals(0, Phone.get("hits"));
        assertEquals(6, Phone.get("pickupCount"));
    }
}
