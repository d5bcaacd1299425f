/*
 * Builds every data file the game loads under src/main/resources, using AWT to draw flat-colour
 * PNGs and a bitmap font, and DataOutputStream to write big-endian binary. Image, physics and
 * sound data go out as blocks, each a 4-byte length followed by its bytes. This lets one stream
 * such as res.bin carry images, then actor tables, then physics tables, in a fixed order. Texts
 * supplies the string tables, Tables the per-cell actor data and motion tables, and Levels the
 * per-world sheets and twelve seeded level files, so reruns give the same levels.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

// Writes the MIDlet's data files (src/main/resources): placeholder art, the two fonts,
// the string tables, the actor and physics tables, the sounds and the levels.
// Run from the project's root: java tools/MakeData.java
public class MakeData {
    /**
     * A relative path, so the tool must run from the project root; main creates the directory if
     * it is absent.
     */
    static File dir = new File("src/main/resources");

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        dir.mkdirs();
        // Logos are bare PNG files of the given width and height, not length-prefixed blocks.
        logo("/logo_mtv_118x91.png", 118, 91, 0x3050A0);
        logo("/logo_mwg_133x64.png", 133, 64, 0x30A050);
        logo("/logo_ds_140x33.png", 140, 33, 0xC0C0C0);
        DataOutputStream o = open("/config");
        o.writeInt(0);
        o.writeByte(0);
        o.writeByte(0);
        o.close();
        font("/font_13x16_sanchez.cf", 0xFFFFFF, 0x000000);
        font("/font_13x16_sanchez_shaded.cf", 0x909090, 0x303030);
        strings("/menu.bin", Texts.MENU);
        strings("/misc.bin", Texts.MISC);
        strings("/levels.bin", Texts.WORLDS);
        strings("/names.bin", Texts.RUNNERS);
        strings("/level-intros.bin", Texts.INTROS);
        strings("/level-passed.bin", Texts.PASSED);
        strings("/level-failed.bin", Texts.FAILED);
        // Six image blocks in this fixed order, with no names stored, so only position tells them
        // apart.
        images("/png", new int[][] {
            {96, 72, 0xF0B080}, {96, 72, 0xD09060},   // torso, body pivot
            {160, 13, 0x3060C0}, {104, 20, 0x2050A0}, // leg, legs pivot
            {64, 14, 0x404040}, {56, 16, 0x303030}}); // head, heads pivot
        images("/fore.bin", new int[][] {{60, 24, 0x206020}, {60, 24, 0x805030}, {60, 24, 0xC0D0E0}});
        // res.bin is one stream: 17 image blocks, then Tables.actors, then the four physics
        // blocks, so changing the count or order of any part shifts where every later part starts.
        o = open("/res.bin");
        int[][] res = {
            {40, 16, 0xFFFFFF},  // cloud
            {48, 132, 0xA04040}, // actor parts
            {70, 70, 0xF0B080},  // title
            {60, 26, 0x806040},  // tether
            {30, 44, 0xC03030},  // skeleton
            {56, 8, 0x404040},   // shadow
            {4, 3, 0x000000},    // marker
            {16, 48, 0xFFFF00},  // flag
            {12, 5, 0xB0A080},   // dust
            {21, 147, 0xFFC000}, // item
            {19, 133, 0x2040C0}, // icon
            {50, 64, 0x303860},  // background tile
            {20, 20, 0xE02020},  // arrow
            {30, 120, 0xD0A020}, // coin
            {16, 96, 0xFFC000},  // heart
            {14, 14, 0x40C040},  // power B
            {12, 12, 0x40C040}}; // power A
        images(o, res);
        Tables.actors(o);
        Tables.physics(o);
        o.close();
        o = open("/s.bin");
        // The same 26 bytes go out eight times, each as a block of the int 26 plus the bytes, so
        // s.bin is 240 bytes.
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        for (int i = 0; i < 8; i++) {
            block(o, midi);
        }
        o.close();
        Levels.write();
    }

    /**
     * Names carry a leading slash as resource paths do; substring(1) drops it to make a path under
     * dir, so a name without the slash would lose its first character.
     */
    static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(new File(dir, name.substring(1))));
    }

    /**
     * Fills the whole image with one colour and returns it PNG-encoded in memory.
     */
    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        return encode(img);
    }

    static byte[] encode(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    static void logo(String name, int w, int h, int rgb) throws IOException {
        DataOutputStream o = open(name);
        o.write(png(w, h, rgb));
        o.close();
    }

    /**
     * A block is a 4-byte big-endian length followed by exactly that many bytes.
     */
    static void block(DataOutputStream o, byte[] data) throws IOException {
        o.writeInt(data.length);
        o.write(data);
    }

    static void images(String name, int[][] sizes) throws IOException {
        DataOutputStream o = open(name);
        images(o, sizes);
        o.close();
    }

    // Image blocks of one flat colour each: {width, height, colour}
    static void images(DataOutputStream o, int[][] sizes) throws IOException {
        for (int[] s : sizes) {
            block(o, png(s[0], s[1], s[2]));
        }
    }

    /**
     * Writes an int count, then each string via writeUTF, which stores a 2-byte length and
     * modified UTF-8, so one string may encode to at most 65535 bytes.
     */
    static void strings(String name, String[] texts) throws IOException {
        DataOutputStream o = open(name);
        o.writeInt(texts.length);
        for (String s : texts) {
            o.writeUTF(s);
        }
        o.close();
    }

    // A BitmapFont file: metrics, the characters in hash order, each glyph's place, the glyph sheet.
    static void font(String name, int fill, int outline) throws IOException {
        // Characters 33 to 126, 94 in all, are hashed by c & 63 into a 94-slot table with linear
        // probing. For example, '!' (33) takes slot 33 and '@' (64) takes slot 0. 'a' (97) also
        // hashes to 33, finds slots 33 to 63 full, and lands in 64. With as many slots as
        // characters, every one gets a place.
        int first = 33;
        int n = 126 - first + 1;
        int mask = 63;
        char[] table = new char[n];
        for (int c = first; c <= 126; c++) {
            int slot = (c & mask) >= n ? 0 : c & mask;
            while (table[slot] != 0) {
                slot = (slot + 1) % n;
            }
            table[slot] = (char) c;
        }
        Font f = new Font(Font.SANS_SERIF, Font.BOLD, 12);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(f);
        int cols = 16;
        int cell = 16;
        // The sheet has 16 columns of 16-pixel cells, and the row count rounds up, so 94 glyphs
        // need 6 rows and the sheet is 256 by 96.
        BufferedImage sheet = new BufferedImage(cols * cell, (n + cols - 1) / cols * cell, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setFont(f);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        int[] w = new int[n];
        for (int i = 0; i < n; i++) {
            // Glyphs go on the sheet in table order, so glyph i sits at column i % 16 and row i /
            // 16, matching the places written below.
            char c = table[i];
            int x = i % cols * cell;
            int y = i / cols * cell;
            // Width is the character's advance plus 2 for the outline, capped at the 16-pixel
            // cell.
            w[i] = Math.min(cell, fm.charWidth(c) + 2);
            String s = String.valueOf(c);
            g.setClip(x, y, w[i], cell);
            g.setColor(new Color(outline));
            // Drawing the character at all nine offsets around the baseline point gives a
            // one-pixel outline, and the fill drawn last at the centre sits on top.
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    g.drawString(s, x + 1 + dx, y + 13 + dy);
                }
            }
            g.setColor(new Color(fill));
            g.drawString(s, x + 1, y + 13);
        }
        byte[] image = encode(sheet);
        DataOutputStream o = open(name);
        // Six header bytes come first, then the character table in slot order as one UTF string,
        // then the hash mask.
        o.writeByte(0);
        o.writeByte(-1); // letterSpacing: outlines overlap by a pixel
        o.writeByte(4);  // spaceWidth
        o.writeByte(16); // ascent, the line advance
        o.writeByte(13); // maxWidth
        o.writeByte(16); // lineHeight
        o.writeUTF(new String(table));
        o.writeShort(mask);
        // One 7-byte entry per slot: x and y as shorts, then the width, the cell height and a zero
        // byte.
        for (int i = 0; i < n; i++) {
            o.writeShort(i % cols * cell);
            o.writeShort(i / cols * cell);
            o.writeByte(w[i]);
            o.writeByte(cell);
            o.writeByte(0);
        }
        o.writeShort(image.length);
        o.write(image);
        o.close();
    }
}

/**
 * Tags such as <hal=1;>, <brk> and <pag>, and %score%-style fields, are written as literal text;
 * nothing here parses them.
 */
class Texts {
    static final String[] MENU = {
        "Yes", "No", "Play", "Bonus", "Help", "Options", "Exit", "Sound: on", "Sound: off", "About",
        "Restart level", "Quit level", "Exit the game?", "Paused"};

    static final String[] WORLDS = {"Meadow", "Canyon", "Glacier"};

    static final String[] RUNNERS = {"Sam", "Lia", "Tom", "Kai"};

    /**
     * Each table is written in array order, so an entry's position is its index in the file;
     * inserting or reordering an entry shifts every later index.
     */
    static final String[] MISC = {
        "Level %number%",
        "<hal=1;>HELP<brk><hal=0;>Your runner runs by itself. Press Up or 2 to jump over the obstacles."
            + " Flat ones can be landed on: run along the top and drop off the end."
            + "<pag><hal=1;>ITEMS<brk><hal=0;>Each level has its own kind of item, shown at the top left."
            + " Collect enough of them to reach the target and open the next level."
            + "<pag><hal=1;>POWER-UP<brk><hal=0;>Take the power-up and press Fire or 5 for one high trick jump."
            + " Each obstacle you pass scores and makes you faster."
            + "<pag><hal=1;>MEDALS<brk><hal=0;>Reach the target for a medal, take every item for gold."
            + " Pass enough in a world to open the next one.<brk>The right soft key pauses the game.",
        "<hal=1;>RUNNER<brk>A side-scrolling runner for Nokia phones.<brk>Version 1.0",
        "Loading",
        "<hal=1;>STORAGE ERROR<brk><hal=0;>Your progress could not be read or saved on this phone."
            + " You can play, but nothing will be kept.",
        "<hal=1;>CRASH!<brk>Press any key to try again.",
        "<hal=1;>CRASH!<brk>You passed %score% obstacles.<brk>Any key runs again.",
        "Score: %score%",
        "Best: %score%",
        "<hal=1;>BONUS RUN<brk><hal=0;>Run as far as you can. Each obstacle passed scores a point."
            + " Fire starts.",
        "Endless meadow", "Endless canyon", "Endless glacier"};

    static final String[] INTROS = {
        "<hal=1;>MEADOW 1<brk><hal=0;>Warm up in the meadow. Jump with Up or 2 and collect 5 items.",
        "<hal=1;>MEADOW 2<brk><hal=0;>The grass gets longer. Collect 10 items to open the next level.",
        "<hal=1;>MEADOW 3<brk><hal=0;>Land on the flat obstacles. The target is 15 items.",
        "<hal=1;>MEADOW 4<brk><hal=0;>The last run of the meadow. Collect 20 items.",
        "<hal=1;>CANYON 1<brk><hal=0;>Dry rocks and hot sand. Collect 7 items.",
        "<hal=1;>CANYON 2<brk><hal=0;>The walls come closer. The target is 13 items.",
        "<hal=1;>CANYON 3<brk><hal=0;>Keep your speed through the canyon. Collect 18 items.",
        "<hal=1;>CANYON 4<brk><hal=0;>The canyon's end is near. Collect 22 items.",
        "<hal=1;>GLACIER 1<brk><hal=0;>Ice all around. Collect 8 items.",
        "<hal=1;>GLACIER 2<brk><hal=0;>Mind the blocks of ice. The target is 16 items.",
        "<hal=1;>GLACIER 3<brk><hal=0;>Cold wind at your back. Collect 21 items.",
        "<hal=1;>GLACIER 4<brk><hal=0;>The final run. Collect 27 items to pass it."};

    static final String[] PASSED = {
        "<hal=1;>TARGET REACHED!<brk>The next level is open.",
        "<hal=1;>GOLD!<brk>You took every item.",
        "<hal=1;>WELL DONE!",
        "<hal=1;>MEADOW PASSED!<brk>The canyon is open.",
        "<hal=1;>CANYON PASSED!<brk>The glacier is open.",
        "<hal=1;>GLACIER PASSED!<brk>The bonus run is open.",
        "<hal=1;>PERFECT!<brk>Every world is done to the last item."};

    static final String[] FAILED = {
        "<hal=1;>NOT THIS TIME<brk>Too few items. Try again!",
        "<hal=1;>SO CLOSE<brk>Collect more items to reach the target.",
        "<hal=1;>KEEP TRYING<brk>The target is still ahead of you.",
        "<hal=1;>OUT OF LUCK<brk>Jump for the items and run again."};
}

// Actor.loadData: per cell (state + world x 8) placement, shadow, solid flag and movement; collision
// polygons; then the runner's four physics tables.
class Tables {
    static final int[] FRAME_W = {50, 50, 45, 45, 30, 30, 44, 20};
    static final int[] FRAME_H = {30, 30, 17, 17, 30, 30, 15, 17};
    // states 0, 2 and 3 can be landed on in every world
    static final int[] SOLID = {1, 0, 1, 1, 0, 0, 0, 0};
    // Actor's boxes, per cell
    static final int[] BOUND_W = {50, 45, 45, 45, 23, 30, 44, 20, 50, 50, 45, 42, 22, 23, 44, 20, 29, 27, 45, 45, 28, 9, 44, 20};
    static final int[] BOUND_H = {30, 30, 17, 17, 30, 26, 15, 17, 30, 30, 17, 17, 30, 30, 15, 17, 30, 27, 17, 17, 27, 30, 15, 17};

    static void actors(DataOutputStream o) throws IOException {
        // Eight rows of 24 bytes; rows 0, 1 and 7 are left zero.
        byte[][] rows = new byte[8][24];
        for (int cell = 0; cell < 24; cell++) {
            int state = cell % 8;
            int w = FRAME_W[state];
            int h = FRAME_H[state];
            // Offsets compare each cell's box with its state's frame, and Java division truncates
            // toward zero. Cell 1, with a box of 45 by 30 against a frame of 50 by 30, gives
            // clipOffsetX (45 - 50) / 2 = -2, clipOffsetY 0, and shadowOriginX (50 - 56) / 2 = -3.
            rows[2][cell] = (byte) ((BOUND_W[cell] - w) / 2);    // clipOffsetX
            rows[3][cell] = (byte) (BOUND_H[cell] - h);        // clipOffsetY
            rows[4][cell] = (byte) ((w - 56) / 2);                         // shadowOriginX
            rows[5][cell] = (byte) -4;                                     // shadowOriginY
            rows[6][cell] = (byte) SOLID[state];
        }
        // Writes the cell count, then the rows one after another, so all 24 values of row 0 come
        // before row 1.
        o.writeInt(24);
        for (byte[] row : rows) {
            o.write(row);
        }
        // Each cell gets a length byte and that many bytes. Only state 1 cells get data: 3, then
        // the three x,y pairs (0,h), (w,0), (w,h). For cell 1 that is 3, 0, 30, 45, 0, 45, 30.
        for (int cell = 0; cell < 24; cell++) {
            if (cell % 8 == 1) {
                // state 1 is a ramp: a triangle rising to the right, in screen clockwise order
                int w = BOUND_W[cell];
                int h = BOUND_H[cell];
                o.writeByte(7);
                o.write(new byte[] {3, 0, (byte) h, (byte) w, 0, (byte) w, (byte) h});
            } else {
                o.writeByte(0);
            }
        }
    }

    static void physics(DataOutputStream o) throws IOException {
        MakeData.block(o, arc(8, 8));  // riseTable: the jump
        MakeData.block(o, arc(10, 8)); // fallTable: the power-up trick jump
        MakeData.block(o, arc(4, 30)); // bobTable: the crash bounce
        MakeData.block(o, arc(3, 30)); // slopeTable: the crash's fall path
    }

    // Up from -top to 0, each speed twice, then down again and on at top for tail frames.
    static byte[] arc(int top, int tail) {
        // arc(3, 30) gives -3, -3, -2, -2, up to 3, 3 (14 bytes), then thirty 3s, 44 bytes in all.
        // write keeps the low 8 bits, so negative speeds become two's-complement bytes.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int v = -top; v <= top; v++) {
            b.write(v);
            b.write(v);
        }
        for (int i = 0; i < tail; i++) {
            b.write(top);
        }
        return b.toByteArray();
    }
}

// Per world: background spikes, bands and enemies, the three obstacle sheets, and four levels.
// Each level holds exactly its gold count of items: one on the ground after each obstacle and one
// over it, in the jump's arc, and a power-up before the first obstacle.
class Levels {
    static final int[] GOLD = {5, 20, 25, 30, 10, 20, 25, 30, 10, 20, 25, 30};
    static final int[][] COLOURS = {
        {0x3C8C3C, 0x6CB86C, 0x87CEEB, 0xFFB070},
        {0xC08040, 0xD8A060, 0xA0D0F0, 0xF08040},
        {0xE0F0FF, 0xB0D0E8, 0x90B0D0, 0x304070}};
    static final int[] SPIKE_W = {45, 52, 45};
    static final int[] SPIKE_H = {95, 95, 82};
    static final int[] OBSTACLE = {0x8B5A2B, 0x7A3B1E, 0x5078A0};
    static final int GROUND_Y = 185;

    static void write() throws IOException {
        for (int w = 0; w < 3; w++) {
            // Writes l1b.bin to l3b.bin and l1o.bin to l3o.bin, three image blocks each, then each
            // world's four level files, l1-s1 through l3-s4.
            MakeData.images("/l" + (w + 1) + "b.bin", new int[][] {
                {SPIKE_W[w], SPIKE_H[w], 0x607080}, {128, 22, 0x505050}, {45, 60, 0x202020}});
            MakeData.images("/l" + (w + 1) + "o.bin", new int[][] {
                {50, 60, OBSTACLE[w]}, {45, 34, OBSTACLE[w]}, {30, 60, OBSTACLE[w]}});
            for (int l = 0; l < 4; l++) {
                level(w, l);
            }
        }
    }

    static void level(int w, int l) throws IOException {
        // Seeding with the level index makes each level's layout the same on every run.
        java.util.Random rnd = new java.util.Random(w * 4 + l);
        int gold = GOLD[w * 4 + l];
        // Items come two per obstacle, so gold 5 needs (5 + 1) / 2 = 3 obstacles, plus one more
        // that holds no item.
        int count = (gold + 1) / 2 + 1;
        int[] state = new int[count];
        int[] x = new int[count];
        for (int i = 0; i < count; i++) {
            state[i] = rnd.nextInt(6);
            // Obstacles start at 500 and step by 320, with up to 39 of jitter, so the gaps run
            // from 281 to 359.
            x[i] = 500 + i * 320 + rnd.nextInt(40);
        }
        DataOutputStream o = MakeData.open("/l" + (w + 1) + "-s" + (l + 1));
        o.writeInt(0);
        // With gold 30, the last of 16 obstacles sits at 5339 at most, so levelLength is at most
        // 5739 and fits a short.
        o.writeShort(x[count - 1] + 400); // levelLength
        o.writeShort(GROUND_Y - 50);
        o.writeShort(110 - 50);           // skylineTop
        o.writeShort(140 - 50);           // groundTop
        o.writeShort(30 - 50);            // spawnMinY
        o.writeShort(80 - 50);            // spawnMaxY
        o.writeShort(200);                // enemySpacing
        o.writeShort(60);                 // spikeSpacing
        for (int c : COLOURS[w]) {
            // Each 24-bit colour is split into its top 12 and low 12 bits, so 0x3C8C3C becomes
            // 0x3C8 and 0xC3C.
            o.writeShort(c >> 12);
            o.writeShort(c & 0xFFF);
        }
        o.writeShort(count);
        for (int i = 0; i < count; i++) {
            o.writeShort(state[i]);
            o.writeShort(x[i]);
        }
        // Writes gold + 1 entries: one of kind 1 at x 350, y 21, ahead of the first obstacle at
        // 500 or later, then gold entries of kind 0.
        o.writeShort(gold + 1);
        o.writeShort(1);
        o.writeShort(350);
        o.writeShort(21);
        // Item i belongs to obstacle i / 2. Even items sit on the ground 170 past the obstacle's
        // x, and odd items at height 85 over the middle of its box. A world-0 obstacle of state 0
        // at 520 gives items at 690 and at 520 + 25 - 10 = 535.
        for (int i = 0; i < gold; i++) {
            int at = i / 2;
            o.writeShort(0);
            if (i % 2 == 0) {
                o.writeShort(x[at] + 170);
                o.writeShort(21);
            } else {
                o.writeShort(x[at] + Tables.BOUND_W[w * 8 + state[at]] / 2 - 10);
                o.writeShort(85);
            }
        }
        o.close();
    }
}
