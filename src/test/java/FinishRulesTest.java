/*
 * Sets the world, level and hits on a fresh idle GameScreen, calls finishLevel, and then reads the
 * unlock tables, scores, saved position, state and result texts it changed. The tables index four
 * levels per world, so world 1 starts at level slot 4 and world 2 at slot 8.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// GameScreen.finishLevel's rules, on a second GameScreen whose thread is not running.
public class FinishRulesTest {
    Object game;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
    }

    @Before
    public void newGame() throws Exception {
        // Each test gets a new screen, so its tables start from that screen's own defaults.
        // smallFont and miscTexts are copied into it from the running game.
        game = Phone.idleGame();
        for (String name : new String[] {"smallFont", "miscTexts"}) {
            Phone.set(game, name, Phone.get(name));
        }
    }

    void finish(int world, int level, int hits) throws Exception {
        Phone.set(game, "worldIndex", world);
        Phone.set(game, "levelIndex", level);
        Phone.set(game, "hits", hits);
        Phone.call(game, "finishLevel");
    }

    int[] ints(String name) {
        return (int[]) Phone.get(game, name);
    }

    String text(String table, int index) throws Exception {
        return (String) Phone.call(game, "readString", table, index);
    }

    @Test
    public void reachingTheTargetOpensTheNextLevel() throws Exception {
        // Level 1 is open (1). With 12 hits the level is passed: it goes to 2, level 2 opens, the
        // score 12 is stored, and the saved position moves on to level 2.
        ints("levelUnlocked")[1] = 1;
        finish(0, 1, 12);
        assertEquals(2, ints("levelUnlocked")[1]);
        assertEquals(1, ints("levelUnlocked")[2]);
        assertEquals(12, ints("levelScores")[1]);
        assertEquals(2, Phone.get(game, "savedLevel"));
        assertEquals(text("/level-passed.bin", 0), Phone.get(game, "text"));
    }

    @Test
    public void fewerThanTheTargetFailsAndOpensNothing() throws Exception {
        // With 3 hits the score is still stored, but level 2 stays locked and the shown text comes
        // from the failed table.
        finish(0, 1, 3);
        assertEquals(0, ints("levelUnlocked")[2]);
        assertEquals(3, ints("levelScores")[1]);
        String shown = (String) Phone.get(game, "text");
        assertTrue(java.util.Arrays.asList((String[]) Phone.call(game, "readStringArray", "/level-failed.bin"))
            .contains(shown));
    }

    @Test
    public void noBetterScoreChangesNothing() throws Exception {
        // A stored 12 equal to the new 12 is no improvement. Nothing opens, and the state becomes
        // 10 (level select) instead of the results.
        ints("levelScores")[1] = 12;
        ints("levelUnlocked")[1] = 2;
        finish(0, 1, 12);
        assertEquals(0, ints("levelUnlocked")[2]);
        assertEquals(10, Phone.get(game, "state"));
    }

    @Test
    public void theWorldsSumPassesOrPerfectsTheWorld() throws Exception {
        // World 0's four scores total 5+20+25+20 = 70, which passes the world (2). World 1's first
        // level opens, and the saved position moves to world 1, level 0. Replaying level 3 with 30
        // gives 80, which perfects the world (3) but does not beat the final.
        System.arraycopy(new int[] {5, 20, 25}, 0, ints("levelScores"), 0, 3);
        finish(0, 3, 20);
        assertEquals(2, ints("worldUnlocked")[0]);
        assertEquals(1, ints("worldUnlocked")[1]);
        assertEquals(1, ints("levelUnlocked")[4]);
        assertEquals(1, Phone.get(game, "savedWorld"));
        assertEquals(0, Phone.get(game, "savedLevel"));
        assertEquals(text("/level-passed.bin", 3), ((String[]) Phone.get(game, "resultQueue"))[0]);
        finish(0, 3, 30);
        assertEquals(3, ints("worldUnlocked")[0]);
        assertEquals(false, Phone.get(game, "finalBeaten"));
    }

    @Test
    public void theLastWorldAndAllPerfectWorldsSetTheirFlags() throws Exception {
        // Worlds 0 and 1 are already at 3. World 2 totals 10+20+25+30 = 85, which perfects it: all
        // three worlds at 3 set allPassed, and world 2 being the last sets finalBeaten. Two result
        // texts are queued, the second being passed text 6.
        System.arraycopy(new int[] {3, 3, 0}, 0, ints("worldUnlocked"), 0, 3);
        System.arraycopy(new int[] {10, 20, 25}, 0, ints("levelScores"), 8, 3);
        finish(2, 3, 30);
        assertEquals(true, Phone.get(game, "finalBeaten"));
        assertEquals(true, Phone.get(game, "allPassed"));
        assertArrayEquals(new int[] {3, 3, 3}, ints("worldUnlocked"));
        assertEquals(2, Phone.get(game, "resultCount"));
        assertEquals(text("/level-passed.bin", 6), ((String[]) Phone.get(game, "resultQueue"))[1]);
    }
}
