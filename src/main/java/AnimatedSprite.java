/*
 * Plays a frame animation and a parallel x/y offset animation on a tile sheet sprite, with advance
 * stepping both together. setSequence or setSequenceFromInts loads the frame indices, and
 * setOffsets or setOffset loads the offset tracks. Each animation has its own loop counter and
 * done flag, and isFinished is true only when both are done. drawAt paints the current frame
 * through the overlay sheet, through the SwitchTileSheet painter, or from this sheet itself.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite extends TileSheet {

    public boolean visible;

    /**
     * Frame number for each step; when null, the step index itself is the frame drawn.
     */
    private byte[] sequence;
    protected int count;
    /**
     * Passes left: a positive value counts down to a stop on the last frame, while zero or a
     * negative value repeats forever.
     */
    protected int loops;
    protected int index;
    protected int frame;
    protected boolean sequenceDone;

    private int[] xOffsets;
    private int[] yOffsets;
    private int offsetCount;
    private int offsetLoops;
    protected int offsetIndex;
    protected boolean offsetDone;

    /**
     * When set, this takes precedence over painter in drawAt.
     */
    public TileSheet overlay = null;
    public SwitchTileSheet painter = null;

    public AnimatedSprite(Image image, int tileWidth, int tileHeight, int align) {
        super(image, tileWidth, tileHeight, align);
        reset();
    }

    private void reset() {
        this.visible = true;
        this.sequence = null;
        this.sequenceDone = true;
        seek(0);
        this.xOffsets = null;
        this.yOffsets = null;
        this.offsetDone = true;
        seekOffset(0);
    }

    public final void clearOverlays() {
        this.overlay = null;
        this.painter = null;
    }

    public final void setSequence(byte[] frames, int loopCount) {
        this.sequence = frames;
        this.count = frames.length;
        setLoopCount(loopCount);
    }

    /**
     * Each int is narrowed to a byte, so values outside -128..127 wrap around.
     */
    public final void setSequenceFromInts(int[] seq, int loopCount) {
        int i = seq.length;
        byte[] bytes = new byte[i];
        while (--i >= 0) {
            bytes[i] = (byte) seq[i];
        }
        setSequence(bytes, loopCount);
    }

    /**
     * Restarts at step 0; a sequence of one frame or none is marked done at once, since there is
     * nothing to advance.
     */
    public final void setLoopCount(int loopCount) {
        seek(0);
        this.loops = loopCount;
        this.sequenceDone = (this.count <= 1);
    }

    /**
     * Jumps to a step and halts the frame animation until setLoopCount or setSequence starts it
     * again.
     */
    public final void seek(int frameIdx) {
        updateFrame(frameIdx);
        this.sequenceDone = true;
    }

    private void updateFrame(int frameIdx) {
        this.index = frameIdx;
        if (this.sequence != null) {
            this.frame = this.sequence[frameIdx];
        } else {
            this.frame = frameIdx;
        }
    }

    public final void setOffset(int dx, int dy) {
        setOffsets(new int[] {dx}, new int[] {dy}, 0);
    }

    /**
     * The track length is the longer of the two arrays, ignoring a null one; for example, xs of
     * length 3 and ys of length 1 give 3 steps.
     */
    public final void setOffsets(int[] xs, int[] ys, int loopCount) {
        this.xOffsets = xs;
        this.yOffsets = ys;
        this.offsetCount = 0;
        if (xs == null) {
            if (ys != null) {
                this.offsetCount = ys.length;
            }
        } else if (ys != null && xs.length <= ys.length) {
            this.offsetCount = ys.length;
        } else {
            this.offsetCount = xs.length;
        }
        setOffsetLoopCount(loopCount);
    }

    public final void setOffsetLoopCount(int loopCount) {
        seekOffset(0);
        this.offsetLoops = loopCount;
        this.offsetDone = (this.offsetCount <= 1);
    }

    public final void seekOffset(int idx) {
        updateOffset(idx);
        this.offsetDone = true;
    }

    /**
     * When idx runs past a shorter array, that array's last value is held; a null array gives 0.
     */
    private void updateOffset(int idx) {
        this.offsetIndex = idx;
        if (this.xOffsets == null) {
            this.offsetX = 0;
        } else if (idx >= this.xOffsets.length) {
            this.offsetX = this.xOffsets[this.xOffsets.length - 1];
        } else {
            this.offsetX = this.xOffsets[idx];
        }
        if (this.yOffsets == null) {
            this.offsetY = 0;
        } else if (idx >= this.yOffsets.length) {
            this.offsetY = this.yOffsets[this.yOffsets.length - 1];
        } else {
            this.offsetY = this.yOffsets[idx];
        }
    }

    /**
     * With 3 frames and a loop count of 2, the indices go 0,1,2,0,1,2 and then stay on 2 with
     * sequenceDone set. The offset track follows the same rules on its own.
     */
    public final void advance() {
        if (!this.sequenceDone) {
            this.index++;
            if (this.index >= this.count) {
                if (this.loops > 0) {
                    this.loops--;
                    if (this.loops == 0) {
                        // Steps back onto the last frame so that updateFrame stays in range.
                        this.index--;
                        this.sequenceDone = true;
                    } else {
                        this.index = 0;
                    }
                } else {
                    this.index = 0;
                }
            }
            updateFrame(this.index);
        }
        if (!this.offsetDone) {
            this.offsetIndex++;
            if (this.offsetIndex >= this.offsetCount) {
                if (this.offsetLoops > 0) {
                    this.offsetLoops--;
                    if (this.offsetLoops == 0) {
                        this.offsetIndex--;
                        this.offsetDone = true;
                    } else {
                        this.offsetIndex = 0;
                    }
                } else {
                    this.offsetIndex = 0;
                }
            }
            updateOffset(this.offsetIndex);
        }
    }

    public final boolean isFinished() {
        return this.offsetDone && this.sequenceDone;
    }

    /**
     * The inherited offsetX and offsetY are added only on the overlay and painter paths.
     */
    public final void drawAt(Graphics g, int dx, int dy) {
        if (!this.visible) {
            return;
        }
        if (this.overlay != null) {
            this.overlay.drawFrame(g, dx + this.offsetX, dy + this.offsetY, this.frame);
        } else if (this.painter != null) {
            this.painter.drawSwitched(g, this, dx + this.offsetX, dy + this.offsetY, this.frame);
        } else {
            super.drawFrame(g, dx, dy, this.frame);
        }
    }
}
