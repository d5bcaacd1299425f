/*
 * Draws one fixed-size frame from a grid image by clipping to the frame and shifting the whole
 * image so that frame lands at the target point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileSheet {
   private Image image;
   public int frameWidth;
   public int frameHeight;
   private int shiftBits;
   private int mask;
   public int offsetX;
   public int offsetY;

   public TileSheet(Image image, int frameWidth, int frameHeight, int shiftBits) {
      this.image = image;
      this.frameWidth = frameWidth;
      this.frameHeight = frameHeight;
      this.shiftBits = shiftBits;

      int i = shiftBits;

      // Sets the low shiftBits bits, so shiftBits 3 gives mask 7.
      while(--i >= 0) {
         this.mask |= 1 << i;
      }

   }

   public final void drawFrame(Graphics g, int x, int y, int index) {
      x += this.offsetX;
      y += this.offsetY;
      int w = this.frameWidth;
      int h = this.frameHeight;
      // Column comes from the low bits and row from the rest: with shiftBits 3, index 11 gives
      // column 3, row 1.
      int sx = (index & this.mask) * w;
      int sy = (index >> this.shiftBits) * h;
      if(this.image != null) {
         g.setClip(x, y, w, h);
         // Anchor 20 is Graphics.TOP | Graphics.LEFT.
         g.drawImage(this.image, x - sx, y - sy, 20);
      }

   }
}
