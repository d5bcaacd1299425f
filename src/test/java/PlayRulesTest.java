/*
 * Drives the game's shared Runner and the static Actor pool by direct calls, one frame at a time,
 * and checks jumps, riding a block, crashes, collision shapes and sprite sequences. Each test
 * first resets the runner onto the ground and empties the pool.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Runner's states, Actor's collision and AnimatedSprite's sequences, driven frame by frame as
// GameScreen.updateGame drives them, while the game itself waits on its main menu.
public class PlayRulesTest {
    /**
     * The runner stands with its y at GROUND - 40, which every landing check uses.
     */
    static final int GROUND = 185;
    static Object runner;
    static Class<?> actors;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        runner = Phone.get("player");
        actors = Phone.gameClass("Actor");
    }

    @Before
    public void newRun() throws Exception {
        // The runner is the running game's own object, so it is reset before each test to undo the
        // last test's state.
        Phone.call(runner, "reset", 0, 0, 50, GROUND);
        Phone.call(actors, "resetPool");
    }

    static int runner(String name) {
        return (Integer) Phone.get(runner, name);
    }

    /**
     * Takes an actor from the pool, gives it the kind to test, and places it at x on the ground.
     * Its screenY and screenRight can then be read.
     */
    static Object obstacle(int state, int x) throws Exception {
        Object a = Phone.call(actors, "acquire");
        Phone.call(a, "setState", state, 0);
        Phone.call(a, "updatePosition", x, GROUND, runner);
        return a;
    }

    static void frame() throws Exception {
        // The runner moves first and the pool is then checked against its new position, the same
        // order a game frame uses.
        Phone.call(runner, "update");
        Phone.call(actors, "scanPool", runner);
    }

    @Test
    public void aJumpRisesAndComesBackToTheGround() throws Exception {
        Phone.call(runner, "startRun");
        int top = GROUND;
        // Frames run while the state is 2 (in the air), for at most 60. After landing the state is
        // 0 or 1, y is back at GROUND - 40, and the peak was more than 30 pixels above that.
        for (int i = 0; i < 60 && runner("state") == 2; i++) {
            frame();
            top = Math.min(top, runner("y"));
        }
        assertEquals(0, runner("state") & ~1);
        assertEquals(GROUND - 40, runner("y"));
        assertTrue(top < GROUND - 40 - 30);
    }

    @Test
    public void theRunnerLandsOnASolidObstacleAndDropsOffItsEnd() throws Exception {
        Object block = obstacle(0, 170);
        int top = (Integer) Phone.get(block, "screenY");
        Phone.call(runner, "startRun");
        boolean rode = false;
        for (int i = 0; i < 80 && !(rode && runner("y") == GROUND - 40); i++) {
            frame();
            // rode becomes true when the runner stands (state 0) on the block's top, 40 above it.
            // The loop stops once the runner is back on the ground after that. A state below 10
            // means no crash.
            rode |= runner("state") == 0 && runner("y") == top - 40;
        }
        assertTrue(rode);
        assertEquals(GROUND - 40, runner("y"));
        assertTrue(runner("state") < 10);
        assertTrue(runner("x") > (Integer) Phone.get(block, "screenRight"));
    }

    @Test
    public void aCrashOnTheGroundOrInTheAirEndsInState13() throws Exception {
        // Sixty runs alternate ground and air. Odd runs jump and set y and prevY to 29 above
        // standing height, so the runner hits the kind-4 obstacle while airborne. One scan sets
        // state 10, and at most 300 updates must then reach 13.
        for (int run = 0; run < 60; run++) {
            newRun();
            obstacle(4, 60);
            if (run % 2 == 1) {
                Phone.call(runner, "startRun");
                Phone.set(runner, "y", GROUND - 40 - 29);
                Phone.set(runner, "prevY", GROUND - 40 - 29);
            }
            Phone.call(actors, "scanPool", runner);
            assertEquals(10, runner("state"));
            for (int i = 0; i < 300 && runner("state") != 13; i++) {
                Phone.call(runner, "update");
            }
            assertEquals(13, runner("state"));
        }
    }

    @Test
    public void obstaclesCollideByTheirBoxOrPolygon() throws Exception {
        Object ramp = obstacle(1, 100);
        // A kind-1 ramp misses a 10 by 10 box near its top left but hits one further right and
        // lower, while a kind-0 block hits by its box. A kind-6 actor never overlaps, even a 40 by
        // 40 box.
        assertEquals(false, Phone.call(ramp, "overlapsRect", 100, 150, 10, 10));
        assertEquals(true, Phone.call(ramp, "overlapsRect", 135, 170, 10, 10));
        Object box = obstacle(0, 100);
        assertEquals(true, Phone.call(box, "overlapsRect", 100, 150, 10, 10));
        assertEquals(false, Phone.call(box, "overlapsRect", 150, 150, 10, 10));
        Object ghost = obstacle(6, 100);
        assertEquals(false, Phone.call(ghost, "overlapsRect", 100, 150, 40, 40));
    }

    @Test
    public void spritesPlayTheirSequencesAndLoops() throws Exception {
        Object sprite = Phone.gameClass("AnimatedSprite").getConstructors()[0].newInstance(null, 12, 12, 2);
        // With count 2 the frames go 5,6,7,5,6,7 and then stay on 7, and isFinished is true. With
        // 0, frames 1,2 loop without end.
        Phone.call(sprite, "setSequence", new byte[] {5, 6, 7}, 2);
        StringBuilder frames = new StringBuilder().append(Phone.get(sprite, "frame"));
        for (int i = 0; i < 7; i++) {
            Phone.call(sprite, "advance");
            frames.append(Phone.get(sprite, "frame"));
        }
        assertEquals("56756777", frames.toString());
        assertEquals(true, Phone.call(sprite, "isFinished"));

        Phone.call(sprite, "setSequence", new byte[] {1, 2}, 0);
        // The x and y offsets step once per advance and then stay on their last entry while the
        // frame keeps looping: x goes 1,2,2,2 and y goes 3,4,5,5.
        Phone.call(sprite, "setOffsets", new int[] {1, 2}, new int[] {3, 4, 5}, 1);
        frames.setLength(0);
        for (int i = 0; i < 4; i++) {
            frames.append(Phone.get(sprite, "frame")).append(Phone.get(sprite, "offsetX"))
                .append(Phone.get(sprite, "offsetY")).append(' ');
            Phone.call(sprite, "advance");
        }
        assertEquals("113 224 125 225 ", frames.toString());
        assertEquals(false, Phone.call(sprite, "isFinished"));
    }
}
