/*
 * Starts the game while a daemon thread polls every 5 ms. The thread records each splash index the
 * first time it shows ready, and notes whether loading reached step 3. After start returns, the
 * test checks that the logos came in the order 0, 1, 2, that the bar was seen, and that the main
 * menu of five items is up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest {
    // Job 1: three logo splashes, the loading bar, then the main menu.
    @Test
    public void startShowsLogosLoadingThenMainMenu() throws Exception {
        List<Integer> logos = new ArrayList<>();
        boolean[] loading = new boolean[1];
        Thread watch = new Thread(() -> {
            while (true) {
                try {
                    if (Phone.state() == 60) {
                        int logo = (Integer) Phone.get("splashIndex");
                        if ((Integer) Phone.get("loadStep") == 0 && (Boolean) Phone.get("splashReady")
                                && logo < 3 && !logos.contains(logo)) {
                            logos.add(logo);
                        }
                        loading[0] |= (Integer) Phone.get("loadStep") >= 3;
                    }
                    Thread.sleep(5);
                } catch (Exception e) {
                    return;
                }
            }
        });
        // As a daemon, the endless watcher never keeps the JVM alive, and any exception from a
        // read ends it.
        watch.setDaemon(true);
        watch.start();
        Phone.start();
        assertEquals("[0, 1, 2]", logos.toString());
        assertTrue("the loading bar showed", loading[0]);
        assertEquals(90, Phone.state());
        assertEquals(0, Phone.get("menuId"));
        assertEquals(5, Phone.get("itemCount"));
    }
}
