/*
 * Splits one frame index range across two sheets, so callers can address both as a single numbered
 * sequence.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SwitchTileSheet extends TileSheet {
   public int switchThreshold;

   public SwitchTileSheet(Image image, int frameWidth, int frameHeight, int shiftBits) {
      super(image, frameWidth, frameHeight, shiftBits);
   }

   public final void drawSwitched(Graphics g, TileSheet other, int x, int y, int index) {
      if(index < this.switchThreshold) {
         other.drawFrame(g, x, y, index);
      } else {
         // With switchThreshold 10, index 13 draws this sheet's frame 3.
         super.drawFrame(g, x, y, index - this.switchThreshold);
      }

   }
}
