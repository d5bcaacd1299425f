/*
 * Plays one level through the Phone helper: enter it, see the runner's x grow over three frames,
 * jump with Up and wait to land at groundY - 40, place an item in its path, spend the power-up on
 * a trick jump, then crash and restart with Left. Each check reads game fields by name and depends
 * on the state the step before left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RunTest {
    // Job 8: the runner runs and jumps; the level's items count, the power-up allows a trick jump;
    // hitting an obstacle crashes, and any key restarts the level.
    @Test
    public void runJumpCollectCrashAndRestart() throws Exception {
        Phone.start();
        Phone.press(Phone.FIRE);
        Phone.startLevel();
        Object runner = Phone.get("player");
        int groundY = (Integer) Phone.get("groundY");
        int x = (Integer) Phone.get(runner, "x");
        Phone.frames(3);
        assertTrue((Integer) Phone.get(runner, "x") > x);

        Phone.press(Phone.UP);
        assertTrue((Integer) Phone.get(runner, "y") < groundY - 40);
        Phone.waitFor("the landing", () -> (Integer) Phone.get(runner, "y") == groundY - 40);

        int[] pickups = (int[]) Phone.get("pickupData");
        Phone.waitFor("the power-up", () -> (Integer) Phone.get("powerup") == 0);
        assertEquals(0, Phone.get("hits"));
        // Rewrites the first pickup to the level's theme, 40 pixels ahead of the runner and 21
        // above the ground line, so the runner meets it.
        pickups[0] = (Integer) Phone.get("levelTheme");
        pickups[1] = (Integer) Phone.get(runner, "x") + 40;
        pickups[2] = groundY - 21;
        Phone.waitFor("the item", () -> (Integer) Phone.get("hits") == 1);
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.get(runner, "state"));
        assertEquals(-1, Phone.get("powerup"));

        Phone.waitFor("the crash", () -> Phone.state() == 1);
        assertEquals(13, Phone.get(runner, "state"));
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.state());
        assertEquals(0, Phone.get("hits"));
        assertTrue((Integer) Phone.get(runner, "x") < 100);
    }
}
