/*
 * Types codes on the main menu and checks each code's flag right after it is typed. That includes
 * toggling, a code that does nothing, and the code that unlocks every level.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CodesTest {
    // Job 13: digit codes typed on a menu; a wrong digit restarts the sequence.
    @Test
    public void codesTakeEffectOnTheMenu() throws Exception {
        Phone.start();
        Phone.type("1979");
        assertEquals(true, Phone.get("dustOn"));
        Phone.type("2909");
        assertEquals(true, Phone.get("allPassed"));
        assertEquals(true, Phone.get("altRunnerOn"));
        Object runner = Phone.get("player");
        // The runner is reset onto ground 185 so its leg sprite's frame can be read. Frame 5 is
        // what altRunnerOn produces.
        Phone.call(runner, "reset", 0, 0, 50, 185);
        assertEquals(5, Phone.get(Phone.get(runner, "legPart"), "frame"));
        Phone.type("3009");
        assertEquals(true, Phone.get("invincible"));
        Phone.type("3009");
        assertEquals(false, Phone.get("invincible"));
        // 1014 differs from 1004 by one digit and changes nothing. 1004 then sets finalBeaten and
        // opens all levels, including index 11, the last.
        Phone.type("1014");
        assertEquals(false, Phone.get("finalBeaten"));
        assertEquals(0, ((int[]) Phone.get("levelUnlocked"))[11]);
        Phone.type("1004");
        assertEquals(true, Phone.get("finalBeaten"));
        for (int open : (int[]) Phone.get("levelUnlocked")) {
            assertEquals(1, open);
        }
    }
}
