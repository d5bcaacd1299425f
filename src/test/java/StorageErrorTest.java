import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class StorageErrorTest {
    // Job 12: a record store that can neither be read nor written shows the storage error text,
    // and right soft leads on to the main menu.
    @Test
    public void aStoreThatFailsShowsTheErrorText() throws Exception {
        File blocked = new File("target/blocked-home");
        new FileOutputStream(blocked).close();
        // user.home lies inside a plain file, so no folder for the file-backed store can be made,
        // and reading and writing both fail.
        System.setProperty("user.home", new File(blocked, "home").getAbsolutePath());
        Phone.start("--rms", "file");
        assertEquals(91, Phone.state());
        assertEquals(3, Phone.get("textId"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(90, Phone.state());
        assertEquals(0, Phone.get("menuId"));
    }
}
