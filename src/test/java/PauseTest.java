/*
 * Starts a run and pauses it: the runner's x must not move while the pause menu (menuId 1) is up,
 * and must move again after resuming.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseTest {
    // Job 10: right soft pauses and resumes where the run was; Help returns to the pause menu;
    // restart and quit; the phone hiding the game pauses it.
    @Test
    public void pauseResumeHelpRestartQuitAndHide() throws Exception {
        Phone.start();
        Phone.press(Phone.FIRE);
        Phone.startLevel();
        Object runner = Phone.get("player");
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(90, Phone.state());
        assertEquals(1, Phone.get("menuId"));
        int x = (Integer) Phone.get(runner, "x");
        Phone.frames(3);
        assertEquals(x, Phone.get(runner, "x"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(0, Phone.state());
        assertTrue((Integer) Phone.get(runner, "x") > x);

        // The second item opens Help (state 91, text 2), and right soft goes back to the pause
        // menu.
        Phone.press(Phone.RIGHT_SOFT, Phone.DOWN, Phone.FIRE);
        assertEquals(91, Phone.state());
        assertEquals(2, Phone.get("textId"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, Phone.get("menuId"));
        int before = (Integer) Phone.get(runner, "x");
        // Fire on the first item restarts the level, so x ends up behind where it was.
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.state());
        assertTrue((Integer) Phone.get(runner, "x") < before);

        // Showing another Displayable hides the game, which must bring up the pause menu by
        // itself. After the game is shown again, Up then Fire quits to level select.
        Phone.display().setCurrent(new Form("call"));
        Phone.waitFor("the pause menu", () -> Phone.state() == 90);
        assertEquals(1, Phone.get("menuId"));
        Phone.display().setCurrent((javax.microedition.lcdui.Displayable) Phone.game);
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(10, Phone.state());
    }
}
