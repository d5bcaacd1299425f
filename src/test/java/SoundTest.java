import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {
    static final List<String> started = new ArrayList<>();

    // Players that note which sound starts and how often it loops, in place of the speaker
    // that these machines lack.
    static Player[] players() {
        Player[] players = new Player[8];
        for (int i = 0; i < 8; i++) {
            int id = i;
            int[] loops = new int[1];
            players[i] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] {Player.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("setLoopCount")) {
                        loops[0] = (Integer) args[0];
                    } else if (method.getName().equals("start")) {
                        synchronized (started) {
                            started.add(id + "x" + loops[0]);
                        }
                    }
                    return method.getReturnType() == long.class ? 0L : null;
                });
        }
        return players;
    }

    static String heard() {
        synchronized (started) {
            String s = started.toString();
            started.clear();
            return s;
        }
    }

    // Job 14: the intro starts the world's music, which loops through the run; a crash plays its two
    // jingles; with the volume off nothing plays; the finish plays its jingle and the world's.
    @Test
    public void eachCallSitePlaysItsSoundUnlessTheVolumeIsOff() throws Exception {
        Phone.start();
        Phone.set("players", players());
        Phone.press(Phone.FIRE, Phone.FIRE);
        Phone.waitFor("the level to load", () -> (Boolean) Phone.get("introDone"));
        Phone.press(Phone.FIRE);
        assertEquals("[3x-1, 5x-1]", heard());
        Phone.waitFor("the crash", () -> Phone.state() == 1);
        assertEquals("[0x1, 2x1]", heard());

        Phone.set("volume", 0);
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.state());
        assertEquals("[]", heard());

        Phone.set("volume", 255);
        System.arraycopy(new int[] {20, 25, 30}, 0, (int[]) Phone.get("levelScores"), 1, 3);
        Phone.set("hits", 5);
        Phone.set(Phone.get("player"), "x", (Integer) Phone.get("levelLength") + 60);
        Phone.waitFor("the results", () -> Phone.state() == 13);
        assertEquals("[1x1, 4x1]", heard());
    }
}
