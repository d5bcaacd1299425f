import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    static Player[] players() {
        return (Player[]) Phone.get("players");
    }

    /**
     * The sound must be the current one and still playing.
     */
    static void assertPlaying(int soundId) {
        assertSame(players()[soundId], Phone.get("currentPlayer"));
        assertEquals(Player.STARTED, players()[soundId].getState());
    }

    // A jingle plays once: started, it is playing or has ended, which closes its player.
    static void assertPlayed(int soundId) {
        assertSame(players()[soundId], Phone.get("currentPlayer"));
        int state = players()[soundId].getState();
        assertTrue(state == Player.STARTED || state == Player.CLOSED);
    }

    // Job 14, through the phone's own MIDI players: the intro and the run start the world's music; a crash
    // plays its jingles, whose players close when they end; any key runs again with the music, and a second
    // crash plays its jingle again on a player made anew; with the volume off nothing plays; the finish plays
    // its jingle, and its result pages end in level select.
    @Test
    public void eachCallSitePlaysItsSoundEachTimeUnlessTheVolumeIsOff() throws Exception {
        Phone.start();
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitFor("the level to load", () -> (Boolean) Phone.get("introDone"));
        assertPlaying(3);
        Phone.press(Phone.FIRE);
        assertPlaying(5);
        Phone.waitFor("the crash", () -> Phone.state() == 1);
        // Kept so the second crash can show that its jingle plays on a new player, not on this
        // closed one.
        Player jingle = players()[2];
        assertPlayed(2);
        // An ended jingle's player closes, so waiting for CLOSED means the jingle finished.
        Phone.waitFor("the crash jingle to end", () -> jingle.getState() == Player.CLOSED);

        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.state());
        assertPlaying(5);
        Phone.waitFor("the second crash", () -> Phone.state() == 1);
        assertNotSame(jingle, players()[2]);
        assertPlayed(2);

        // With the volume at 0 the restart leaves no current player.
        Phone.set("volume", 0);
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.state());
        assertNull(Phone.get("currentPlayer"));

        Phone.set("volume", 255);
        // Levels 1 to 3 get 20, 25 and 30, their gold counts in MakeData, and level 0 gets its 5.
        // Finishing level 0 then completes the world and plays its jingle, sound 4.
        System.arraycopy(new int[] {20, 25, 30}, 0, (int[]) Phone.get("levelScores"), 1, 3);
        Phone.set("hits", 5);
        // 60 past the level's end, which finishes the run.
        Phone.set(Phone.get("player"), "x", (Integer) Phone.get("levelLength") + 60);
        Phone.waitFor("the results", () -> Phone.state() == 13);
        assertPlayed(4);
        Phone.waitFor("the world jingle to end", () -> players()[4].getState() == Player.CLOSED);
        // Fire is pressed on each poll to turn the result pages until level select, state 10.
        Phone.waitFor("level select", () -> {
            Phone.press(Phone.FIRE);
            return Phone.state() == 10;
        });
        assertNull(Phone.get("currentPlayer"));
    }
}
