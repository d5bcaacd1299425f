import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class FinishTest {
    // Job 9: past the level's end, the results show; every item is gold, the next level opens,
    // the result pages turn with Fire and end in level select, whose keys work once the display
    // delay has passed; the progress is saved.
    @Test
    public void finishingShowsResultsOpensTheNextLevelAndSaves() throws Exception {
        Phone.start();
        Phone.press(Phone.FIRE);
        Phone.startLevel();
        // Five hits on level 0 earn the gold mark, 3.
        Phone.set("hits", 5);
        // Putting the runner 60 past the level's length ends the level.
        Phone.set(Phone.get("player"), "x", (Integer) Phone.get("levelLength") + 60);
        Phone.waitFor("the results", () -> Phone.state() == 13);
        assertEquals(Phone.call(Phone.game, "readString", "/level-passed.bin", 1), Phone.get("text"));
        int[] unlocked = (int[]) Phone.get("levelUnlocked");
        assertEquals(3, unlocked[0]);
        assertEquals(1, unlocked[1]);
        assertEquals(5, ((int[]) Phone.get("levelScores"))[0]);
        assertNotNull(Phone.call(Phone.game, "loadRecord", 0));
        Phone.press(Phone.FIRE);
        assertEquals(10, Phone.state());
        assertEquals(1, Phone.get("levelIndex"));
        // Level select ignores keys until its display delay has passed.
        Phone.frames(3);
        Phone.press(Phone.RIGHT);
        assertEquals(2, Phone.get("levelIndex"));
    }
}
