import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Code 1004 marks the last world passed, and 3009 makes the runner invincible, so the run lasts
 * until two obstacles are passed.
 */
public class BonusTest {
    // Job 11: once the last world is passed (code 1004 here), Bonus starts an endless run whose
    // obstacles keep coming; each one passed scores, a crash shows the score, any key runs again.
    @Test
    public void bonusRunScoresPassedObstaclesUntilACrash() throws Exception {
        Phone.start();
        Phone.type("1004");
        Phone.type("3009");
        Phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(20, Phone.state());
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.get("levelIcon"));
        Phone.startLevel();
        Object runner = Phone.get("player");
        Phone.waitFor("two obstacles passed", () -> (Integer) Phone.get("score") >= 2);
        // The next spawn point always stays ahead of the runner.
        assertTrue((Integer) Phone.get("nextSpawnX") > (Integer) Phone.get(runner, "x"));
        assertTrue((Integer) Phone.get(runner, "speed") > 1280);
        assertTrue(((int[]) Phone.get("bestScores"))[1] >= 2);

        // Switching invincibility off lets the next obstacle end the run.
        Phone.set("invincible", false);
        Phone.waitFor("the crash", () -> Phone.state() == 1);
        int score = (Integer) Phone.get("score");
        assertEquals(((String[]) Phone.get("miscTexts"))[6].replace("%score%", "" + score), Phone.get("scoreText"));
        // Any key restarts the run: state 0, with the score back at 0.
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.state());
        assertEquals(0, Phone.get("score"));
    }
}
