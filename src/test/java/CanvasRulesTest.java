/*
 * Checks how keyPressed fills the queue that pollKey empties, how setDisplayDelay holds keys back
 * against the canvas tick, how layoutText writes an int array that drawTextLines then reads, and
 * how the small font measures characters. One idle canvas and the running game's small font are
 * made once and shared by every test in the class. Only Phone.get reaches the fonts and string
 * tables, and only Phone.call reaches the canvas methods, because the game's classes load in the
 * emulator's own class loader.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

// GameCanvas' key queue, display delay and text layout, and BitmapFont, on a second GameScreen
// whose thread is not running, so nothing else takes its keys.
public class CanvasRulesTest {
    static Object canvas;
    static Object font;

    /**
     * Phone.start has to run first, because idleGame needs the running game's "main" field and its
     * class loader.
     */
    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        canvas = Phone.idleGame();
        font = Phone.get("smallFont");
    }

    /**
     * pollKey returns 0 once nothing is queued, as the checks after each last key show.
     */
    static int poll() throws Exception {
        return (Integer) Phone.call(canvas, "pollKey");
    }

    @Test
    public void keysMapToActionsAndAFullQueueDropsTheOldest() throws Exception {
        Phone.call(canvas, "keyPressed", Phone.UP);
        assertEquals(1049604, poll());
        // A '2' puts two entries in the queue: first the same value UP gave, then a value of its
        // own.
        Phone.call(canvas, "keyPressed", (int) '2');
        assertEquals(1049604, poll());
        assertEquals(524292, poll());
        Phone.call(canvas, "keyPressed", Phone.RIGHT_SOFT);
        assertEquals(1081344, poll());
        // A '#' puts nothing in the queue, so the very next poll returns 0.
        Phone.call(canvas, "keyPressed", (int) '#');
        assertEquals(0, poll());

        // Twenty presses go in, but only the nineteen '1' entries come out before 0, so a full
        // queue drops the oldest entry ('0') and keeps the newest.
        Phone.call(canvas, "keyPressed", (int) '0');
        for (int i = 0; i < 19; i++) {
            Phone.call(canvas, "keyPressed", (int) '1');
        }
        for (int i = 0; i < 19; i++) {
            assertEquals(524290, poll());
        }
        assertEquals(0, poll());
    }

    @Test
    public void keysWaitForTheDisplayDelay() throws Exception {
        // The tick is set by hand so the delay runs against a known clock: a 200 delay starting at
        // 1000 ends at 1200.
        Phone.set(canvas, "tick", 1000L);
        Phone.call(canvas, "setDisplayDelay", 200);
        // At 1199, one tick short, Fire is refused. At 1200 the same key is taken, so the end tick
        // itself already counts as passed.
        Phone.set(canvas, "tick", 1199L);
        Phone.call(canvas, "keyPressed", Phone.FIRE);
        assertEquals(0, poll());
        Phone.set(canvas, "tick", 1200L);
        Phone.call(canvas, "keyPressed", Phone.FIRE);
        assertEquals(1114144, poll());
    }

    static int[] layout(String text, int width) throws Exception {
        // The result goes into a new 256-int buffer on each call, and null means the text has no
        // sprites for <spr> tags to refer to.
        return (int[]) Phone.call(canvas, "layoutText", font, text, null, width, new int[256]);
    }

    static int width(String s) throws Exception {
        return (Integer) Phone.call(font, "measure", s);
    }

    @Test
    public void layoutBreaksLinesAtTheWidth() throws Exception {
        // The width is exactly width("aa bb"), so "aa bb" just fits and "cc" has to wrap. The
        // first twelve ints are compared whole, and they end in -1, just as the markup output ends
        // at out[17].
        int[] out = layout("aa bb cc", width("aa bb"));
        int[] lines = {32, 0, 0, 0, 0, 5, 0, 0, 16, 6, 2, -1};
        assertArrayEquals(lines, java.util.Arrays.copyOf(out, lines.length));
    }

    @Test
    public void layoutFollowsTheMarkup() throws Exception {
        int[] out = layout("<hal=1;>ab<brk><vsp=5;>cd<pag><hal=2;>ef", 100);
        assertEquals(0, out[1]);
        // "ab" sits at half the spare width and "ef" at all of it, so hal=1 centres and hal=2
        // right-aligns. The tolerance of 1 allows for integer halving, e.g. a spare of 85 gives
        // 42.
        assertEquals((100 - width("ab")) / 2.0, out[2], 1.0);
        assertEquals(0, out[3]);
        assertEquals(37, out[8]);
        assertEquals(23, out[9]);
        assertEquals(2, out[11]);
        assertEquals(100 - width("ef"), out[13], 1.0);
        assertEquals(53, out[14]);
        assertEquals(38, out[15]);
        assertEquals(-1, out[17]);
    }

    @Test
    public void aSpriteThatDoesNotFitTheClipStartsTheNextPage() throws Exception {
        // The game's AnimatedSprite class can only be named through its class loader, so the
        // one-element array is built by reflection. It holds the runner's torso, which is what
        // <spr=0;> draws.
        Object sprites = java.lang.reflect.Array.newInstance(Phone.gameClass("AnimatedSprite"), 1);
        java.lang.reflect.Array.set(sprites, 0, Phone.get(Phone.get("player"), "torsoPart"));
        String text = "ab<spr=0;>cd";
        int[] out = (int[]) Phone.call(canvas, "layoutText", font, text, sprites, 150, new int[256]);
        assertEquals(1, out[6]);
        // The clip is only 30 high, and drawing goes to a 150 by 30 offscreen image, so nothing
        // reaches the phone screen. The returned 6 is where, by the test's name, the next page
        // starts because the sprite does not fit.
        Phone.call(canvas, "setTextBounds", 0, 0, 150, 30, 1);
        Object g = javax.microedition.lcdui.Image.createImage(150, 30).getGraphics();
        assertEquals(6, Phone.call(canvas, "drawTextLines", g, font, text, sprites, out, 0));
    }

    @Test
    public void fontMeasuresGlyphsSpacesAndUnknownCharacters() throws Exception {
        int a = (Integer) Phone.call(font, "charWidth", 'A');
        int b = (Integer) Phone.call(font, "charWidth", 'B');
        assertTrue(a > 0 && b > 0);
        // Two glyphs plus one letterSpacing make the pair's width. A space takes spaceWidth, and a
        // character the font lacks, here e-acute, measures 0.
        assertEquals(a + b + (Integer) Phone.get(font, "letterSpacing"), width("AB"));
        assertEquals(Phone.get(font, "spaceWidth"), Phone.call(font, "charWidth", ' '));
        assertEquals(0, Phone.call(font, "charWidth", '\u00e9'));
    }

    @Test
    public void textsOfTheIntroAndResultBoxFitOnePage() throws Exception {
        String[] misc = (String[]) Phone.get("miscTexts");
        // Misc texts 5, 6 and 9 and every entry of the three level tables are checked. %score%
        // becomes "99" first, so a two-digit score is laid out as it would be shown.
        java.util.List<String> texts = new java.util.ArrayList<>(java.util.Arrays.asList(misc[5], misc[6], misc[9]));
        for (String table : new String[] {"/level-intros.bin", "/level-passed.bin", "/level-failed.bin"}) {
            texts.addAll(java.util.Arrays.asList((String[]) Phone.call(canvas, "readStringArray", table)));
        }
        for (String text : texts) {
            // At width 150, out[0] must stay at or below 120 for the text to count as one page.
            assertTrue(text, layout(text.replace("%score%", "99"), 150)[0] <= 120);
        }
    }

    @Test
    public void bothFontsHoldEveryCharacterOfEveryText() throws Exception {
        String[] tables = {"/menu.bin", "/misc.bin", "/levels.bin", "/names.bin", "/level-intros.bin",
            "/level-passed.bin", "/level-failed.bin"};
        // Both fonts are checked against all seven tables. Any character except a space must have
        // a positive width, since the font check above shows a missing glyph measures 0. The
        // failure message names the table and the character.
        for (Object f : new Object[] {font, Phone.get("shadedFont")}) {
            for (String table : tables) {
                for (String text : (String[]) Phone.call(canvas, "readStringArray", table)) {
                    for (char c : text.toCharArray()) {
                        assertTrue(table + " " + c, c == ' ' || (Integer) Phone.call(f, "charWidth", c) > 0);
                    }
                }
            }
        }
    }
}
