/*
 * Runs the game twice on a file record store. The first run unlocks everything with 1004, turns
 * sound off, picks world 2 level 3 and exits with Yes. The second run must load volume 0,
 * finalBeaten, the last level open, and the zero-based world 1, level 2.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

public class ProgressTest {
    // Job 12: what Exit saves in RS0 is loaded by the next start of the phone on the same store.
    @Test
    public void progressIsSavedAndLoadedAtTheNextStart() throws Exception {
        File home = new File("target/phone-home");
        // The old directory is deleted first, so the second start can only read what the first
        // start saved.
        deleteAll(home);
        System.setProperty("user.home", home.getAbsolutePath());
        Phone.start("--rms", "file");
        Phone.type("1004");
        Phone.press(Phone.UP, Phone.UP, Phone.FIRE, Phone.FIRE, Phone.RIGHT_SOFT); // sound off
        Phone.press(Phone.FIRE, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT_SOFT); // world 2, level 3
        Phone.press(Phone.UP, Phone.FIRE, Phone.FIRE); // Exit, Yes
        Phone.waitFor("the MIDlet to end", () -> Phone.display().getCurrent() != Phone.game);

        Phone.start("--rms", "file");
        assertEquals(0, Phone.get("volume"));
        assertEquals(true, Phone.get("finalBeaten"));
        assertEquals(1, ((int[]) Phone.get("levelUnlocked"))[11]);
        assertEquals(1, Phone.get("savedWorld"));
        assertEquals(2, Phone.get("savedLevel"));
    }

    static void deleteAll(File f) {
        // listFiles is null for a plain file or a missing path, which ends the recursion. Contents
        // go before the directory itself.
        File[] inside = f.listFiles();
        for (int i = 0; inside != null && i < inside.length; i++) {
            deleteAll(inside[i]);
        }
        f.delete();
    }
}
