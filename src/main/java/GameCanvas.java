/*
 * Base for a full-screen game canvas that turns key presses into a held-key bitmask and a ring
 * queue of action codes, and then drives either a selectable menu (mode 1) or a paged rich-text
 * view (mode 2) from that queue. Both views report events through the abstract onAction, with menu
 * moves and selects, text page turns and closes, and completed key sequences. It also holds MIDI
 * players built from length-prefixed sound data, saves and loads one byte record per slot in the
 * record store, and reads length-prefixed blocks and UTF strings from resources. Text is first
 * flattened by layoutText into an int array of positioned entries, which drawTextLines then draws
 * one page at a time.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public abstract class GameCanvas extends FullCanvas {

    // Device key codes, matched by position with keyMasks
    private static final int[] keyCodes = {0, KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9, -1, -2, -3, -4, -5, -6, -7};
    /**
     * Each key mask is a single bit, so several held keys can be combined in keysDown; index 0
     * pairs code 0 with mask 0, which marks the key as unknown.
     */
    private static final int[] keyMasks = {0, 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 65536,
            16384, 32768};
    // Action codes queued when any of their low bits match a pressed key mask
    private static final int[] actionMasks = {524289, 524290, 524292, 524296, 524304, 524320, 524352, 524416, 524544,
            524800, 1049604, 1050880, 1052688, 1056832, 1114144, 1064960, 1081344};

    /**
     * Frame counter compared against displayUntil to gate key input.
     */
    protected long tick;
    /**
     * 0 means no view, 1 means menu, 2 means paged text; handleMenuInput and keyPressed branch on
     * it.
     */
    protected int mode = 0;

    protected int menuId;
    protected BitmapFont font;
    private boolean wrapping;
    protected int itemCount;
    protected String[] items;
    protected int maxItemWidth;
    protected int menuHeight;
    protected int[] itemWidths;
    protected int itemHeight;
    protected int selectedIndex;

    public int textId;
    private String text;
    private int[] textLayout;
    private BitmapFont textFont;
    private AnimatedSprite[] textSprites;
    private int pageIndex;
    private int[] pageStarts;

    protected long displayUntil;

    protected int keysDown;
    protected int queueHead;
    protected int queueTail;
    /**
     * Ring buffer of 20 slots; when tail catches head the oldest entry is dropped, so at most 19
     * actions are held.
     */
    protected int[] keyQueue = new int[20];

    protected int groupCount;
    /**
     * Each row is a sequence of key masks, and sequencePos holds how far each row has been matched
     * so far.
     */
    protected int[][] sequences;
    protected int[] sequencePos;

    private static Random random;

    protected int soundCount;
    protected byte[][] soundData;
    protected Player[] players;
    protected Player currentPlayer;
    /**
     * Only checked for zero, in which case playSound stays silent.
     */
    protected int volume = 255;

    /**
     * Running totals kept by readBlock; each block counts its 4-byte length prefix plus its
     * payload.
     */
    protected int bytesLoaded;
    protected int recordsLoaded;

    protected int clipX;
    protected int clipY;
    protected int clipWidth;
    protected int clipHeight;
    protected int startIndex;

    protected abstract void paint(Graphics g);

    /**
     * Yields to other threads, then asks for a repaint and blocks in serviceRepaints until paint
     * has run.
     */
    protected final void flushFrame() {
        Thread.yield();
        repaint();
        serviceRepaints();
    }

    /**
     * Reads count length-prefixed sound blocks in order and realizes a player for each. A
     * MediaException for one sound is swallowed, leaving that slot null, and playSound skips null
     * slots.
     */
    public final void loadSounds(DataInputStream stream, int count) throws IOException {
        this.soundCount = count;
        this.players = new Player[count];
        this.soundData = new byte[count][];
        for (int i = 0; i < count; i++) {
            this.soundData[i] = readBlock(stream);
            try {
                loadPlayer(i);
            } catch (MediaException e) {
            }
        }
    }

    /**
     * Realizes and prefetches the player up front so that start() in playSound has less work to
     * do.
     */
    private final Player loadPlayer(int soundId) throws IOException, MediaException {
        ByteArrayInputStream is = new ByteArrayInputStream(this.soundData[soundId]);
        Player p = Manager.createPlayer(is, "audio/midi");
        p.realize();
        p.prefetch();
        this.players[soundId] = p;
        return p;
    }

    public final void loadSoundsFromResource(String resourceName, int count) throws IOException {
        DataInputStream stream = openResource(resourceName);
        loadSounds(stream, count);
        stream.close();
    }

    /**
     * A loop count of 0 is turned into -1, which the Mobile Media API treats as looping forever.
     * Any other value is passed through as the play count. Any sound already playing is stopped
     * first, so only one plays at a time.
     */
    protected final void playSound(int soundId, int repeat) {
        if (this.volume == 0) {
            return;
        }
        if (this.players == null) {
            return;
        }
        if (soundId < 0 || soundId >= this.soundCount) {
            return;
        }
        stopSound();
        if (repeat == 0) {
            repeat--;
        }
        this.currentPlayer = this.players[soundId];
        if (this.currentPlayer == null) {
            return;
        }
        try {
            try {
                this.currentPlayer.setMediaTime(0L);
                this.currentPlayer.setLoopCount(repeat);
                this.currentPlayer.start();
            } catch (IllegalStateException e) {
                // the phone closed this player when its sound ended: make it again
                this.currentPlayer = loadPlayer(soundId);
                this.currentPlayer.setLoopCount(repeat);
                this.currentPlayer.start();
            }
        } catch (IOException e) {
        } catch (MediaException e) {
        }
    }

    /**
     * Stop errors are ignored, and the reference is cleared either way so that the next playSound
     * starts fresh.
     */
    protected final void stopSound() {
        if (this.currentPlayer != null) {
            try {
                this.currentPlayer.stop();
            } catch (MediaException e) {
            } catch (IllegalStateException e) {
            }
            this.currentPlayer = null;
        }
    }

    /**
     * Key presses are ignored until tick reaches tick + delay; for example, tick 100 with delay 15
     * blocks input while tick is below 115.
     */
    protected final void setDisplayDelay(int delay) {
        this.displayUntil = this.tick + delay;
    }

    /**
     * Presses are dropped during the display delay and for keys that map to no mask. In menu mode
     * each press also advances the key-sequence matching before its actions are queued.
     */
    protected void keyPressed(int keyCode) {
        if (this.displayUntil > this.tick) {
            return;
        }
        int mask = keyToMask(keyCode);
        if (mask == 0) {
            return;
        }
        this.keysDown |= mask;
        if (this.mode == 1) {
            matchSequence(mask);
        }
        queueKeys(mask);
    }

    /**
     * An unknown key gives mask 0, which leaves keysDown unchanged.
     */
    protected final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        this.keysDown &= ~mask;
    }

    /**
     * Scans all 18 entries from the end and returns the mask at the same index as the matching key
     * code; for example, key code -5 is at index 15 and gives 65536.
     */
    protected final int keyToMask(int keyCode) {
        int i = 18;
        while (--i >= 0) {
            if (keyCode == keyCodes[i]) {
                return keyMasks[i];
            }
        }
        return 0;
    }

    /**
     * Checks all 17 action codes from the last to the first and queues each one that shares a bit
     * with mask, so a single press can queue several actions. The queue is full when advancing
     * tail would make it equal head; the head is then pushed forward, dropping the oldest action.
     */
    protected final void queueKeys(int mask) {
        int i = 17;
        while (--i >= 0) {
            int action = actionMasks[i];
            if ((action & mask) > 0) {
                this.keyQueue[this.queueTail++] = action;
                if (this.queueTail >= 20) {
                    this.queueTail = 0;
                }
                if (this.queueTail == this.queueHead) {
                    this.queueHead++;
                    if (this.queueHead >= 20) {
                        this.queueHead = 0;
                    }
                }
            }
        }
    }

    /**
     * Removes and returns the oldest queued action, or 0 when the queue is empty.
     */
    protected final int pollKey() {
        if (this.queueHead == this.queueTail) {
            return 0;
        }
        int key = this.keyQueue[this.queueHead++];
        if (this.queueHead >= 20) {
            this.queueHead = 0;
        }
        return key;
    }

    /**
     * Empties the queue by moving tail back to head, and forgets every held key.
     */
    protected final void clearKeys() {
        this.queueTail = this.queueHead;
        this.keysDown = 0;
    }

    /**
     * Starts every group's match position at 0.
     */
    protected final void setGroups(int[][] groups) {
        this.groupCount = groups.length;
        this.sequences = groups;
        this.sequencePos = new int[this.groupCount];
    }

    /**
     * For each group, a press equal to the expected mask advances that group's position. When the
     * last element matches, onAction(3, group, mask) fires and the position resets. Any other
     * press resets the group to its start.
     */
    protected final void matchSequence(int mask) {
        int i = this.groupCount;
        while (--i >= 0) {
            int[] group = this.sequences[i];
            int idx = this.sequencePos[i];
            if (mask == group[idx]) {
                idx++;
                if (idx == group.length) {
                    onAction(3, i, mask);
                    this.sequencePos[i] = 0;
                } else {
                    this.sequencePos[i]++;
                }
            } else {
                this.sequencePos[i] = 0;
            }
        }
    }

    /**
     * Opens the store "RS" plus slot, creating it if absent, and returns record 1. Returns null
     * when the store is empty or any record-store call fails, and the store is closed in every
     * case.
     */
    protected final byte[] loadRecord(int slot) {
        byte[] data = null;
        RecordStore rs = null;
        try {
            String name = "RS" + slot;
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() > 0) {
                data = rs.getRecord(1);
            }
        } catch (Exception e) {
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return data;
    }

    /**
     * The existing store for the slot is deleted before the write, so the new record is the only
     * one in a fresh store and gets id 1, the id loadRecord reads. Returns false when there is too
     * little space for the data or any call throws.
     */
    protected final boolean saveRecord(int slot, byte[] data) {
        boolean success = false;
        RecordStore rs = null;
        try {
            String name = "RS" + slot;
            String[] names = RecordStore.listRecordStores();
            int i = names.length;
            while (--i >= 0) {
                if (names[i].equals(name)) {
                    RecordStore.deleteRecordStore(name);
                    break;
                }
            }
            rs = RecordStore.openRecordStore(name, true);
            if (rs.getSizeAvailable() >= data.length) {
                rs.addRecord(data, 0, data.length);
                success = true;
            }
        } catch (Exception e) {
        }
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return success;
    }

    /**
     * Looks the resource up through the String class's getResourceAsStream and wraps the result
     * for typed reads.
     */
    protected final DataInputStream openResource(String path) {
        InputStream raw = path.getClass().getResourceAsStream(path);
        return new DataInputStream(raw);
    }

    /**
     * The image bytes are one length-prefixed block in the stream.
     */
    protected final Image readImage(DataInputStream stream) throws IOException {
        byte[] data = readBlock(stream);
        return Image.createImage(data, 0, data.length);
    }

    /**
     * Resource layout is an int count followed by that many UTF strings.
     */
    protected final String[] readStringArray(String resourceName) throws IOException {
        DataInputStream stream = openResource(resourceName);
        int count = stream.readInt();
        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = stream.readUTF();
        }
        stream.close();
        return result;
    }

    /**
     * Skips the count, then reads index + 1 strings and keeps the last one; for example, index 2
     * reads three strings and returns the third. Read errors are swallowed and return whatever was
     * read last, or null.
     */
    protected final String readString(String resourceName, int index) {
        String result = null;
        DataInputStream stream = openResource(resourceName);
        try {
            stream.readInt();
            for (int i = index; i >= 0; i--) {
                result = stream.readUTF();
            }
        } catch (IOException e) {
        }
        try {
            stream.close();
        } catch (IOException e) {
        }
        return result;
    }

    /**
     * The block format is a 4-byte big-endian length followed by that many bytes.
     */
    protected final byte[] readBlock(DataInputStream stream) throws IOException {
        int len = stream.readInt();
        this.bytesLoaded += 4 + len;
        this.recordsLoaded++;
        byte[] data = new byte[len];
        readBytes(stream, data);
        return data;
    }

    /**
     * Loops because read may return fewer bytes than asked. At end of stream it stops quietly,
     * leaving the rest of buf untouched.
     */
    protected final void readBytesAt(DataInputStream stream, byte[] buf, int offset, int count) throws IOException {
        while (count > 0) {
            int read = stream.read(buf, offset, count);
            if (read < 0) {
                break;
            }
            offset += read;
            count -= read;
        }
    }

    protected final void readBytes(DataInputStream stream, byte[] buf) throws IOException {
        readBytesAt(stream, buf, 0, buf.length);
    }

    /**
     * Walks the queued actions from head to tail without taking them out, so pollKey still sees
     * them afterwards. Each recognised action becomes an onAction call with a command and the
     * current menu or text id.
     */
    protected final void handleMenuInput(int dummy) {
        if (this.mode == 0) {
            return;
        }
        int qIdx = this.queueHead;
        int qEnd = this.queueTail;
        boolean firstPress = true;
        while (qIdx != qEnd) {
            // The local index wraps at the 20-slot boundary the same way the queue does.
            if (qIdx >= 20) {
                qIdx = 0;
                continue;
            }
            int action = this.keyQueue[qIdx++];
            int cmd = -1;
            int param = 0;
            int menuId = 0;
            if (this.mode == 1) {
                menuId = this.menuId;
                // Moves the selection back by one. Without wrapping it clamps at 0 and sends no
                // command; with wrapping it jumps to the last item.
                if (action == 1049604) {
                    cmd = 0;
                    this.selectedIndex--;
                    if (this.selectedIndex < 0) {
                        if (this.wrapping) {
                            this.selectedIndex = this.itemCount - 1;
                        } else {
                            this.selectedIndex = 0;
                            cmd = -1;
                        }
                    }
                    param = this.selectedIndex;
                } else if (action == 1050880) {
                    cmd = 0;
                    this.selectedIndex++;
                    if (this.selectedIndex >= this.itemCount) {
                        if (this.wrapping) {
                            this.selectedIndex = 0;
                        } else {
                            this.selectedIndex = this.itemCount - 1;
                            cmd = -1;
                        }
                    }
                    param = this.selectedIndex;
                } else if (action == 1114144 || action == 1064960) {
                    cmd = 1;
                    param = this.selectedIndex;
                } else if (action == 1081344) {
                    cmd = 2;
                }
            } else if (this.mode == 2) {
                menuId = this.textId;
                // Page turns happen only when textFlags allows them: bit 1 means a previous page
                // exists, bit 2 means a next page exists.
                int flags = textFlags();
                if (action == 1049604) {
                    if ((flags & 1) > 0) {
                        this.pageIndex--;
                        cmd = 4;
                    }
                } else if (action == 1050880 || action == 1114144) {
                    // firstPress limits forward turning to one page per call, because the next
                    // page's start is only known after drawText has drawn the current page.
                    if ((flags & 2) > 0 && firstPress) {
                        this.pageIndex++;
                        cmd = 5;
                        firstPress = false;
                    }
                } else if (action == 1081344) {
                    cmd = 6;
                }
            }
            if (cmd >= 0) {
                onAction(cmd, menuId, param);
            }
        }
    }

    /**
     * Measures every item so that alignment can be done against the widest one. For example, 3
     * items with lineHeight 10 and spacing 4 give itemHeight 14 and menuHeight 3*14-4 = 38, with
     * no gap after the last item. Selection starts at item 0, and the call switches to menu mode.
     */
    public final void setupMenu(int id, String[] items, BitmapFont font, int spacing, boolean wrap) {
        this.menuId = id;
        this.items = items;
        this.font = font;
        this.wrapping = wrap;
        this.itemCount = items.length;
        this.itemWidths = new int[this.itemCount];
        this.maxItemWidth = 0;
        int i = this.itemCount;
        while (--i >= 0) {
            int w = font.measure(items[i]);
            if (w > this.maxItemWidth) {
                this.maxItemWidth = w;
            }
            this.itemWidths[i] = w;
        }
        this.itemHeight = font.lineHeight + spacing;
        this.menuHeight = this.itemCount * this.itemHeight - spacing;
        this.selectedIndex = 0;
        this.mode = 1;
    }

    public final void hideMenu() {
        this.mode = 0;
    }

    /**
     * Returns {x, y, width, height} relative to the menu's top-left corner. The shift operator
     * binds after the subtraction, so centring an item 40 wide in a 60-wide column gives x =
     * (60-40)>>1 = 10.
     */
    public final int[] getItemBounds(int index, int align) {
        int[] bounds = new int[4];
        switch (align) {
            case Graphics.HCENTER:
                bounds[0] = this.maxItemWidth - this.itemWidths[index] >> 1;
                break;
            case Graphics.RIGHT:
                bounds[0] = this.maxItemWidth - this.itemWidths[index];
                break;
            default:
                bounds[0] = 0;
                break;
        }
        bounds[1] = this.itemHeight * index;
        bounds[2] = this.itemWidths[index];
        bounds[3] = this.font.lineHeight;
        return bounds;
    }

    /**
     * x is the menu's left edge and is moved to the anchor point the font needs, so every item
     * lines up within a column maxItemWidth wide. onMenuItemDraw runs before each item is drawn,
     * as a per-item hook for the subclass.
     */
    public final void drawMenu(Graphics g, int x, int y, int align) {
        if ((align & Graphics.RIGHT) > 0) {
            x += this.maxItemWidth;
        } else if ((align & Graphics.HCENTER) > 0) {
            x += this.maxItemWidth >> 1;
        }
        int flags = align | Graphics.TOP;
        for (int i = 0; i < this.itemCount; i++) {
            onMenuItemDraw(this.menuId, i);
            this.font.draw(g, this.items[i], x, y, flags);
            y += this.itemHeight;
        }
    }

    /**
     * Lays the text out once into layout. The page-start table begins at index 1 because layout[0]
     * holds the total height. maxPages must be at least one more than the last page index reached,
     * since drawText writes the slot after the current page.
     */
    protected final void setupText(int id, String text, int[] layout, BitmapFont font,
                                   AnimatedSprite[] sprites, int width, int maxPages) {
        this.textId = id;
        this.text = text;
        this.textLayout = layoutText(font, text, sprites, width, layout);
        this.textFont = font;
        this.textSprites = sprites;
        this.pageIndex = 0;
        this.pageStarts = new int[maxPages];
        this.pageStarts[0] = 1;
        this.mode = 2;
    }

    /**
     * Records where the next page starts: a layout index, or -1 when the text ends on this page.
     * textFlags reads that slot.
     */
    protected final void drawText(Graphics g, int x, int y, int width, int height) {
        setTextBounds(x, y, width, height, this.pageStarts[this.pageIndex]);
        int end = drawTextLines(g, this.textFont, this.text, this.textSprites, this.textLayout, 0);
        this.pageStarts[this.pageIndex + 1] = end;
    }

    /**
     * The next-page bit needs a positive start, so it stays clear both before the page is drawn
     * (slot still 0) and after the last page (slot -1).
     */
    protected final int textFlags() {
        int flags = 0;
        if (this.pageIndex > 0) {
            flags = 1;
        }
        if (this.pageStarts[this.pageIndex + 1] > 0) {
            flags |= 2;
        }
        return flags;
    }

    /**
     * A negative startOffset makes drawTextLines ignore page breaks and stop at the bottom edge
     * instead of paging.
     */
    public final void setTextBounds(int x, int y, int width, int height, int startOffset) {
        this.clipX = x;
        this.clipY = y;
        this.clipWidth = width;
        this.clipHeight = height;
        this.startIndex = startOffset;
    }

    // Draws layout entries from startIndex; returns the layout index where the next page begins, or -1
    public final int drawTextLines(Graphics g, BitmapFont font, String text, AnimatedSprite[] sprites, int[] layout, int vpad) {
        // A height of zero or less falls back to the full laid-out height stored in layout[0].
        if (this.clipHeight <= 0) {
            this.clipHeight = layout[0];
        }
        int result = -1;
        int clipBottom = this.clipY + this.clipHeight;
        int idx = this.startIndex;
        while (idx < layout.length) {
            // Index 0 holds the height, so a start at or below 0 begins at the first entry.
            if (idx <= 0) {
                idx = 1;
            }
            int type = layout[idx++];
            if (type < 0) {
                break;
            }
            // In paging mode a page-break entry ends the page, and the index just past it becomes
            // the next page's start.
            if (type == 2) {
                if (this.startIndex < 0 || idx == this.startIndex) {
                    continue;
                }
                result = idx;
                break;
            }
            int dx = this.clipX + layout[idx++];
            int dy = this.clipY + layout[idx++] + vpad;
            // This is the first entry of the page, so vpad lifts it to the top of the clip, and
            // later entries are lifted by the same amount. For example, layout y 120 with clipY 10
            // gives dy 130, vpad -120 and a drawn dy of 10.
            if (idx == this.startIndex + 3) {
                vpad = -(dy - this.clipY);
                dy += vpad;
            }
            if (this.startIndex < 0 && dy > clipBottom) {
                break;
            }
            switch (type) {
                case 0:
                    int charIdx = layout[idx++];
                    int charCount = layout[idx++];
                    int lineBottom = dy + font.lineHeight;
                    // Lines above the clip are skipped; their five fields have already been read,
                    // so the loop can continue to the next entry.
                    if (lineBottom < this.clipY) {
                        continue;
                    }
                    // A line that does not fit makes result point back at its own type field, so
                    // the next page begins with it. The break only leaves the switch; the result
                    // test below then ends the loop.
                    if (lineBottom > clipBottom && this.startIndex >= 0) {
                        result = idx - 5;
                        break;
                    }
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    font.drawSubstring(g, text, charIdx, charCount, dx, dy, 20);
                    break;
                case 1:
                    int spriteIdx = layout[idx++];
                    AnimatedSprite spr = sprites[spriteIdx];
                    int spriteBottom = dy + spr.frameHeight;
                    if (spriteBottom < this.clipY) {
                        continue;
                    }
                    // Same paging rule as for text, except a sprite entry has four fields, so the
                    // step back is 4.
                    if (spriteBottom >= clipBottom && this.startIndex >= 0) {
                        result = idx - 4;
                        break;
                    }
                    spr.drawAt(g, dx, dy);
                    // Restores the clip to the text bounds after the sprite is drawn.
                    g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
                    break;
            }
            if (result >= 0) {
                break;
            }
        }
        return result;
    }

    /**
     * Looks for key before the next '>' at or after from, and returns the characters between the
     * first '=' after the key and the following ';'. For example, "<vsp=12;>" with from 0 gives
     * "12". Returns null when the key does not appear before '>' or there is no '>'.
     */
    public final String findAttribute(String text, String key, int from) {
        String value = null;
        int endPos = text.indexOf(">", from);
        int keyPos = text.indexOf(key, from);
        if (keyPos >= 0 && keyPos < endPos) {
            int eq = text.indexOf('=', keyPos);
            int semi = text.indexOf(';', eq);
            value = text.substring(eq + 1, semi);
        }
        return value;
    }

    /**
     * A missing attribute counts as 0.
     */
    public final int findIntAttribute(String text, String key, int from) {
        int n = 0;
        String s = findAttribute(text, key, from);
        if (s != null) {
            n = Integer.parseInt(s);
        }
        return n;
    }

    // Fills out with: out[0] = total height, then entries
    // 0 (text: x, y, start, length), 1 (sprite: x, y, index) or 2 (page break), ended by -1
    public final int[] layoutText(BitmapFont font, String text, AnimatedSprite[] sprites, int maxWidth, int[] out) {
        // State for the current line: textStart is the index of its first character, pos is the
        // scan position, lastWordEnd is the last non-space character seen, lastBreak is the last
        // character to keep if the line breaks now, runWidth is the width measured so far, and
        // lineWidth is the width up to lastBreak, used for alignment. Each output entry is staged
        // in entry and copied to out on a later pass, so entries keep their creation order. out
        // must be large enough for the height slot, every entry and the -1 terminator. text must
        // not be empty, because src[pos] is read before the end check.
        char[] src = text.toCharArray();
        boolean lineBreak = false;
        boolean paragraphBreak = false;
        boolean newLine = true;
        int textStart = 0;
        int pos = 0;
        int drawStart = 0;
        int lastBreak = 0;
        int lastWordEnd = 0;
        int lineWidth = 0;
        int runWidth = 0;
        int textHeight = 0;
        int penX = 0;
        int penY = 0;
        int alignMode = 0;
        boolean floatActive = false;
        int floatBottom = 0;
        int currentMaxWidth = maxWidth;
        int entryLen = 0;
        int[] entry = new int[5];
        int outIdx = 1;
        while (true) {
            // Finishes a line: writes a text entry covering textStart..lastBreak and restarts
            // scanning at drawStart.
            if (lineBreak) {
                lineBreak = false;
                // If the next line would run below a floating sprite, full width is restored and
                // the same line is laid out again starting at the sprite's bottom.
                if (floatActive && penY + font.lineHeight > floatBottom) {
                    currentMaxWidth = maxWidth;
                    penX = 0;
                    floatActive = false;
                    penY = floatBottom;
                    newLine = true;
                    continue;
                }
                // No break point was found after textStart (one word wider than the line), so the
                // line is cut just before pos, splitting the word.
                boolean breakAtEnd = lastBreak <= textStart;
                if (breakAtEnd) {
                    lastBreak = pos - 1;
                    drawStart = pos;
                }
                int drawX;
                switch (alignMode) {
                    case 1:
                        drawX = penX + (currentMaxWidth - lineWidth >> 1);
                        break;
                    case 2:
                        drawX = penX + currentMaxWidth - lineWidth;
                        break;
                    default:
                        drawX = penX;
                        break;
                }
                for (int i = 0; i < entryLen; i++) {
                    out[outIdx++] = entry[i];
                }
                entryLen = 5;
                entry[0] = 0;
                entry[1] = drawX;
                entry[2] = penY;
                entry[3] = textStart;
                entry[4] = lastBreak - textStart + 1;
                textStart = drawStart;
                int nextY = penY + font.lineHeight;
                if (nextY > textHeight) {
                    textHeight = nextY;
                }
                // Lines step down by ascent, while the total height is measured with lineHeight.
                penY += font.ascent;
                newLine = true;
                continue;
            }
            if (newLine) {
                newLine = false;
                pos = textStart;
                runWidth = 0;
                lineWidth = 0;
            }
            if (entryLen > 0) {
                for (int i = 0; i < entryLen; i++) {
                    out[outIdx++] = entry[i];
                }
                entryLen = 0;
            }
            // Reached one pass after the last line, once its entry has been flushed; the total
            // height and the -1 end marker are then written.
            if (paragraphBreak) {
                out[0] = textHeight;
                out[outIdx] = -1;
                break;
            }
            char ch = src[pos];
            // Letter spacing is added before every character except the first on the line.
            if (textStart != pos) {
                runWidth += font.letterSpacing;
            }
            if (ch == '<') {
                // A tag in mid-line first ends the current line. Because drawStart is the '<', the
                // tag is read again at the start of the next line.
                if (textStart < pos) {
                    lineBreak = true;
                    drawStart = pos;
                    lastBreak = lastWordEnd;
                    lineWidth = runWidth;
                    continue;
                } else {
                    // A tag is identified by the three characters after '<'. After it is handled,
                    // scanning skips to its '>' and the line restarts after it.
                    String tag = new String(src, pos + 1, 3);
                    if (tag.equals("pag")) {
                        entryLen = 1;
                        entry[0] = 2;
                    } else if (tag.equals("brk")) {
                        // An extra ascent of blank space.
                        penY += font.ascent;
                    } else if (tag.equals("vsp")) {
                        penY += findIntAttribute(text, "vsp", pos);
                    } else if (tag.equals("hal")) {
                        // Sets the alignment for later lines: 1 centres, 2 aligns right, any other
                        // value aligns left.
                        alignMode = findIntAttribute(text, "hal", pos);
                    } else if (tag.equals("spr")) {
                        int spriteId = findIntAttribute(text, "spr", pos);
                        int hal = findIntAttribute(text, "hal", pos);
                        int marginX = findIntAttribute(text, "hsp", pos);
                        int marginY = findIntAttribute(text, "vsp", pos);
                        int floatMode = findIntAttribute(text, "wrp", pos);
                        AnimatedSprite spr = sprites[spriteId];
                        // The sprite box includes its margins on both sides.
                        int w = spr.frameWidth + (marginX << 1);
                        int h = spr.frameHeight + (marginY << 1);
                        int sprX;
                        switch (hal) {
                            // A centred sprite never floats; text resumes below it.
                            case 1:
                                sprX = penX + (currentMaxWidth - w >> 1);
                                floatMode = 0;
                                break;
                            case 2:
                                sprX = penX + currentMaxWidth - w;
                                break;
                            default:
                                sprX = penX + marginX;
                                // Float mode 1 with left alignment moves later text to the right
                                // of the sprite. With right alignment, only the width shrinks, so
                                // text stays on the left.
                                if (floatMode == 1) {
                                    penX = w;
                                }
                                break;
                        }
                        int sprY = penY + marginY;
                        // A non-floating sprite pushes the pen below its box. A floating one
                        // narrows the lines until floatBottom, where the check at the top of the
                        // loop restores full width.
                        if (floatMode == 0) {
                            penY += h;
                        } else {
                            currentMaxWidth = maxWidth - w;
                            floatActive = true;
                            floatBottom = penY + h;
                        }
                        int bottom = sprY + h;
                        if (bottom > textHeight) {
                            textHeight = bottom;
                        }
                        entryLen = 4;
                        entry[0] = 1;
                        entry[1] = sprX;
                        entry[2] = sprY;
                        entry[3] = spriteId;
                    }
                    while (src[pos] != '>') {
                        pos++;
                    }
                    textStart = pos + 1;
                }
            } else if (ch == ' ') {
                // The first space after a word sets a break point just after that word and stores
                // the line width without the space.
                if (lastBreak != lastWordEnd) {
                    lastBreak = lastWordEnd;
                    lineWidth = runWidth;
                }
                // Spaces at the start of a line are skipped by moving textStart past them.
                if (textStart == pos) {
                    textStart++;
                    lastBreak = textStart;
                } else {
                    runWidth += font.spaceWidth;
                }
            } else {
                lastWordEnd = pos;
                runWidth += font.charWidth(ch);
                // Overflow breaks the line after the last complete word. drawStart = lastBreak + 1
                // is the space after it, which the next line then skips as a leading space.
                if (runWidth > currentMaxWidth) {
                    lineBreak = true;
                    drawStart = lastBreak + 1;
                    continue;
                }
            }
            pos++;
            // The end of the text forces a final line break and marks the paragraph as finished.
            if (pos >= src.length) {
                lineBreak = true;
                paragraphBreak = true;
                lastBreak = lastWordEnd;
                lineWidth = runWidth;
            }
        }
        return out;
    }

    /**
     * For example, ("Score: #", "#", 42) gives "Score: 42".
     */
    public final String replaceWithInt(String text, String marker, int value) {
        return replaceAll(text, marker, Integer.toString(value));
    }

    /**
     * Each pass rebuilds the string with the first occurrence replaced and searches again from the
     * start, until the marker no longer appears.
     */
    public final String replaceAll(String text, String marker, String replacement) {
        int idx;
        while ((idx = text.indexOf(marker)) >= 0) {
            StringBuffer sb = new StringBuffer();
            sb.append(text.substring(0, idx));
            sb.append(replacement);
            sb.append(text.substring(idx + marker.length()));
            text = sb.toString();
        }
        return text;
    }

    public abstract void onMenuItemDraw(int menuId, int index);
    public abstract void onAction(int action, int menuId, int index);

    /**
     * The shared generator is created on first use and seeded from the clock. Negative values are
     * mapped by bitwise NOT, for example -5 to 4, so the remainder is never negative; for a
     * positive max the result is in 0..max-1. A max of 0 returns 0, which avoids division by zero.
     */
    public static final int randomBelow(int max) {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        if (max == 0) {
            return 0;
        }
        int result = random.nextInt();
        if (result < 0) {
            result = ~result;
        }
        result %= max;
        return result;
    }
}
