/*
 * Saves one idle screen's progress to record 0, loads it into another, and compares each field. It
 * also checks that a deleted or 12-byte record does not load, and that spawnActor's chain of
 * obstacles keeps its spacing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

// The saved record (GameScreen.saveProgress/loadProgress) and the bonus run's spawn chain.
public class RecordRulesTest {
    /**
     * Each int gets a distinct value from 1 to 5, and each table entry gets t*100+i, so a value
     * read back into the wrong slot shows up as a mismatch.
     */
    static final String[] INTS = {"volume", "savedWorld", "savedBonusWorld", "savedLevel", "savedBonusLevel"};
    static final String[] TABLES = {"worldUnlocked", "levelUnlocked", "levelScores", "bestScores"};

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Test
    public void theSavedRecordReadsBackFieldByField() throws Exception {
        Object saved = Phone.idleGame();
        for (int i = 0; i < INTS.length; i++) {
            Phone.set(saved, INTS[i], i + 1);
        }
        for (int t = 0; t < TABLES.length; t++) {
            int[] table = (int[]) Phone.get(saved, TABLES[t]);
            for (int i = 0; i < table.length; i++) {
                table[i] = t * 100 + i;
            }
        }
        // allPassed is saved as true and finalBeaten as false, so the load must keep the two flags
        // apart.
        Phone.set(saved, "allPassed", true);
        assertEquals(true, Phone.call(saved, "saveProgress", 0));

        Object loaded = Phone.idleGame();
        assertEquals(true, Phone.call(loaded, "loadProgress", 0));
        for (String name : INTS) {
            assertEquals(name, Phone.get(saved, name), Phone.get(loaded, name));
        }
        for (String name : TABLES) {
            assertArrayEquals(name, (int[]) Phone.get(saved, name), (int[]) Phone.get(loaded, name));
        }
        assertEquals(false, Phone.get(loaded, "finalBeaten"));
        assertEquals(true, Phone.get(loaded, "allPassed"));
    }

    @Test
    public void aMissingOrShortRecordDoesNotLoad() throws Exception {
        Object game = Phone.idleGame();
        // Without RS0, loadProgress returns false and volume keeps 255. A 12-byte record is also
        // refused.
        RecordStore.deleteRecordStore("RS0");
        assertEquals(false, Phone.call(game, "loadProgress", 0));
        assertEquals(255, Phone.get(game, "volume"));
        Phone.call(game, "saveRecord", 0, new byte[12]);
        assertEquals(false, Phone.call(game, "loadProgress", 0));
    }

    @Test
    public void bonusObstaclesChainCloseAndSpaceOutAhead() throws Exception {
        Object runner = Phone.get("player");
        Class<?> actors = Phone.gameClass("Actor");
        Phone.call(runner, "reset", 0, 0, 50, 185);
        // Multiplication binds before the shift, so dist is groundOffset*1280>>8, that is
        // groundOffset*5; an offset of 40 gives 200.
        int dist = (Integer) Phone.get(Phone.gameClass("Runner"), "groundOffset") * 1280 >> 8;
        boolean chained = false;
        for (int run = 0; run < 200; run++) {
            Phone.call(actors, "resetPool");
            // Each of the 200 rounds spawns at 1000. Each chained actor starts 5 pixels past the
            // previous one's right edge, neighbours are never both non-solid, and only the last is
            // active. The next spawn lies at least 3 and under 5 dists ahead. chained must show at
            // least one round with more than one actor.
            Phone.call(Phone.game, "spawnActor", 1000, 0, null);
            Object[] pool = (Object[]) Phone.get(actors, "pool");
            int count = (Integer) Phone.get(actors, "poolCount");
            for (int i = 1; i < count; i++) {
                assertEquals((Integer) Phone.get(pool[i - 1], "screenRight") + 5, Phone.get(pool[i], "screenX"));
                assertTrue(Phone.get(pool[i - 1], "solid").equals(true) || Phone.get(pool[i], "solid").equals(true));
                assertEquals(false, Phone.get(pool[i - 1], "active"));
            }
            assertEquals(true, Phone.get(pool[count - 1], "active"));
            int next = (Integer) Phone.get("nextSpawnX") - (Integer) Phone.get(pool[count - 1], "screenX");
            assertTrue(next >= 3 * dist && next < 5 * dist);
            chained |= count > 1;
        }
        assertTrue(chained);
    }
}
