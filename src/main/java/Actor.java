/*
 * Keeps a fixed pool of 30 world objects placed along a scrolling track. Every per-object property
 * comes from tables of 24 cells, indexed by state plus world×8. acquire() hands out pooled
 * instances; setState() configures one from the tables and updatePosition() places it. Each frame,
 * updateAll() advances the live actors, reports the ones the runner has passed to the game, and
 * moves distant ones back to the free end of the pool. scanPool() and drawAll() walk the same live
 * range. Collision uses the bounding box, refined by optional point-list polygons that loadData()
 * must load before setState() reads them.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {
   /**
    * Indexed by state 0–7. Gives the image-sheet index, which selects the sheet in setState() and
    * the frame size in frameWidths/frameHeights.
    */
   public static final byte[] stateToImage = {0 , 0 , 1 , 1 , 2 , 2 , 3 , 4};
   private static final byte[] frameWidths = {50, 45, 30, 44, 20};
   private static final byte[] frameHeights = {30, 17, 30, 15, 17};
   /**
    * Row of the sheet used for each state; render() shifts the sheet up by frameHeight times this
    * row so that only that row shows through the clip.
    */
   private static final int[] frameRows = {0 , 1 , 0 , 1 , 0 , 1 , 0 , 0};
   /**
    * These tables and the loaded ones below hold 24 cells, eight states for each of three worlds,
    * addressed as state + world*8.
    */
   public static final byte[] boundWidths = {50, 45, 45, 45, 23, 30, 44, 20, 50, 50, 45, 42, 22, 23, 44, 20, 29, 27, 45, 45, 28, 9, 44, 20};
   public static final byte[] heightOffsets = {30, 30, 17, 17, 30, 26, 15, 17, 30, 30, 17, 17, 30, 30, 15, 17, 30, 27, 17, 17, 27, 30, 15, 17};
   private static final byte[] originX = new byte[24];
   private static final byte[] originY = new byte[24];
   private static final byte[] clipOffsetX = new byte[24];
   private static final byte[] clipOffsetY = new byte[24];
   private static final byte[] shadowOriginX = new byte[24];
   private static final byte[] shadowOriginY = new byte[24];
   /**
    * A value of exactly 1 marks the cell as solid; randomKind() and setState() compare against 1.
    */
   private static final byte[] solidFlags = new byte[24];
   /**
    * Pixels added to the x bounds on each advance() call; a nonzero value also triggers the
    * back-shift in updatePosition().
    */
   private static final byte[] scrollFactors = new byte[24];
    /**
     * Each entry is one or more polygons laid out as [vertexCount, x, y × vertexCount], relative
     * to screenX/screenY. An entry stays null when its stored length is 0.
     */
    private static byte[][] collisionShapes = new byte[24][];
   // [partCount, [offsetX, offsetY, seqLen, seq×seqLen]×partCount]
   public static final int[][] animationData = {
      {1, 47, 15, 6, 0, 0, 1, 1, 2, 2},
      {1, 39, 16, 6, 0, 0, 1, 1, 2, 2},
      {0},
      {0},
      {1, 2, 1, 3, 32, 33, 34},
      {0},
      {0},
      {0},
      {2, 11, 7, 9, 20, 20, 20, 21, 21, 21, 22, 22, 22, 23, 7, 9, 24, 24, 24, 25, 25, 25, 26, 26, 26},
      {2, 1, -6, 6, 4, 4, 5, 5, 6, 6, 42, -7, 6, 5, 5, 6, 6, 4, 4},
      {0},
      {0},
      {1, 0, 6, 10, 12, 12, 12, 12, 12, 12, 13, 14, 13, 14},
      {0},
      {0},
      {0},
      {1, -4, 12, 12, 8, 8, 8, 8, 9, 9, 9, 9, 10, 10, 10, 10},
      {1, 0, 10, 12, 16, 16, 16, 16, 16, 16, 17, 17, 18, 18, 17, 17},
      {0},
      {0},
      {1, 14, 6, 6, 28, 28, 29, 29, 30, 30},
      {0},
      {0},
      {0}
   };

   public static GameScreen game;
   /**
    * Slots 0..poolCount-1 are in use and the rest are free; updateAll() swaps finished actors past
    * poolCount, so the order changes.
    */
   private static Actor[] pool = new Actor[30];
   private static int poolCount;

   public static Image imageSheet0;
   public static Image imageSheet1;
   public static Image imageSheet2;
   public static Image imageSheet3;
   public static Image imageSheet4;
   public static Image shadowImage;

   private int imageIndex;
   private int cellIndex;

   public int screenX;
   public int screenY;
   public int screenRight;
   public int screenBottom;
   public int boundWidth;

   private byte[] collisionPoints;

   public boolean solid;
   private boolean recycle;
   /**
    * Read from scrollFactors; zero means the actor stays fixed at its placed position.
    */
   private int depthScale;
   public boolean active;

   private Image currentImage;
   private int offsetX;
   private int offsetY;
   private int frameWidth;
   private int frameHeight;
   private int frameRow;
   private int shadowOffsetX;
   private int shadowOffsetY;

   /**
    * At most two overlay sprites; setState() stops filling parts and sets partCount to 0 if a slot
    * is null.
    */
   private AnimatedSprite[] parts = new AnimatedSprite[2];
   private int partCount;

   /**
    * Builds all 30 actors once. When shadowImg is null, no actor gets overlay sprites, so
    * setState() always leaves partCount at 0.
    */
   public static final void initPool(GameScreen game, Image shadowImg) {
         Actor.game = game;
         int i = 30;

         while(--i >= 0) {
            Actor a = new Actor();
            if(shadowImg != null) {
               int j = 2;
               while(--j >= 0) {
                  a.parts[j] = new AnimatedSprite(shadowImg, 12, 12, 2);
               }
            }

            pool[i] = a;
         }

   }

   /**
    * Frees every actor at once without clearing it; acquired actors are expected to be set up
    * again through setState().
    */
   public static final void resetPool() {
      poolCount = 0;
   }

   /**
    * Returns null once all 30 actors are in use.
    */
   public static final Actor acquire() {
      Actor a = null;
      if(poolCount < 30) {
         a = pool[poolCount++];
      }

      return a;
   }

   /**
    * Walks the pool from the top down, so a slot filled by the swap below holds an actor that was
    * already handled on this pass.
    */
   public static final void updateAll(int minX, Runner runner) {
         int i = poolCount;

         while(--i >= 0) {
            Actor a;
            // Each actor is reported at most once, because active is cleared as soon as the
            // runner's x passes its right edge.
            if((a = pool[i]).active && runner.x > a.screenRight) {
               game.onActorScored(runner, a);
               a.active = false;
            }

            // An actor is freed when it is flagged recycle and off the left edge, or when it is
            // more than 176 pixels past minX whatever the flag.
            if(a.recycle && a.screenRight < minX || a.screenRight < minX - 176) {
               pool[i] = pool[--poolCount];
               pool[poolCount] = a;
            } else {
               a.advance();
            }
         }

   }

   /**
    * Stops at the first actor for which checkPlatform returns nonzero, so later actors lower in
    * the pool are not checked.
    */
   public static final void scanPool(Runner runner) {
         int i = poolCount;

         while(--i >= 0 && runner.checkPlatform(pool[i]) == 0) {
            ;
         }

   }

   /**
    * Skips actors wholly left of minX and draws those whose left edge is at or before maxX.
    */
   public static final void drawAll(Graphics g, int minX, int maxX) {
         int i = poolCount;

         while(true) {
            Actor a;
            do {
               if(--i < 0) {
                  return;
               }
            } while((a = pool[i]).screenRight < minX);

            if(maxX >= a.screenX) {
               a.render(g);
            }
         }
   }

   /**
    * Picks a random index in 0..5 for the given world. With solidOnly set, it steps forward from
    * the random start, wrapping from 5 to 0, until it finds a cell whose solidFlags entry is 1.
    */
   public static final int randomKind(int world, boolean solidOnly) {
      int i = GameScreen.randomBelow(6);

      int cell = world * 8;
      while(solidOnly) {
         if(solidFlags[cell + i] == 1) {
            solidOnly = false;
         } else if(++i >= 6) {
            i = 0;
         }
      }

      return i;
   }

   /**
    * Requires loadData() to have filled the tables first. It resets recycle and active, so an
    * actor must be set up again each time it is acquired.
    */
   public final void setState(int state, int world) {
      byte sd;
      this.imageIndex = sd = stateToImage[state];
      // Sheet index 3 uses imageSheet4 and index 4 uses imageSheet3.
      switch(sd) {
         case 0:
            this.currentImage = imageSheet0;
            break;
         case 1:
            this.currentImage = imageSheet1;
            break;
         case 2:
            this.currentImage = imageSheet2;
            break;
         case 3:
            this.currentImage = imageSheet4;
            break;
         case 4:
            this.currentImage = imageSheet3;
      }

      this.frameWidth = frameWidths[sd];
      this.frameHeight = frameHeights[sd];
      this.frameRow = frameRows[state];
      int idx;
      this.cellIndex = idx = state + world * 8;
      this.boundWidth = boundWidths[idx];
      this.offsetX = clipOffsetX[idx];
      this.offsetY = clipOffsetY[idx];
      this.shadowOffsetX = shadowOriginX[idx];
      // Puts the shadow's base below the bottom of the frame rather than at its top.
      this.shadowOffsetY = shadowOriginY[idx] + this.frameHeight;

      // Records are read in order but assigned from the highest slot down. For cell 9, parts[1]
      // gets offset (1,-6) with sequence 4,4,5,5,6,6, and parts[0] gets (42,-7) with 5,5,6,6,4,4.
      int[] ad = animationData[idx];
      this.partCount = ad[0];
      int i = 1;

      for(idx = this.partCount; --idx >= 0; ) {
         AnimatedSprite s;
         if((s = this.parts[idx]) == null) {
            this.partCount = 0;
            break;
         }

         s.offsetX = ad[i++];
         s.offsetY = ad[i++];
         int[] seq = new int[ad[i++]];
         System.arraycopy(ad, i, seq, 0, seq.length);
         s.setSequenceFromInts(seq, 0);
         i += seq.length;
      }

      this.collisionPoints = collisionShapes[this.cellIndex];
      this.recycle = false;
      this.solid = solidFlags[this.cellIndex] == 1;
      this.depthScale = scrollFactors[this.cellIndex];
      this.active = false;
   }

   /**
    * Sets the bounds from the per-cell origin. Its vertical extent ends at topOffset, with its top
    * raised by heightOffsets.
    */
   public final void updatePosition(int tileX, int topOffset, Runner runner) {
      if(this.depthScale != 0) {
         // Shift left precedes it, so this is ((tileX-runner.x)<<8)/speed*depthScale, and
         // runner.speed must be nonzero here. Example: distance 200, speed 256, depthScale 2 gives
         // 400, so tileX 300 becomes -100. advance() then adds 2 per call and returns it to 300
         // after 200 calls.
         tileX -= (tileX - runner.x << 8) / runner.speed * this.depthScale;
      }

      this.screenX = originX[this.cellIndex] + tileX;
      this.screenY = originY[this.cellIndex] + topOffset - heightOffsets[this.cellIndex];
      this.screenRight = this.screenX + this.boundWidth;
      this.screenBottom = topOffset;
   }

   public final void advance() {
      int i = this.partCount;

      while(--i >= 0) {
         this.parts[i].advance();
      }

      this.screenX += this.depthScale;
      this.screenRight += this.depthScale;
   }

   /**
    * Tests against the bounding box first. Without polygons the box alone decides; otherwise the
    * rectangle must contain a polygon vertex strictly inside it, or one of its corners must lie
    * inside a polygon.
    */
   public final boolean overlapsRect(int rx, int ry, int rw, int rh) {
      boolean inside = false;
      if(this.screenRight > rx && this.screenX < rx + rw && this.screenBottom > ry && this.screenY < ry + rh) {
         if(this.collisionPoints != null) {
            int x2 = rx + rw;
            int y2 = ry + rh;
            int i = 0;

            while(i < this.collisionPoints.length) {
               int j = this.collisionPoints[i++];

               while(--j >= 0) {
                  int px = this.screenX + this.collisionPoints[i++];
                  int py = this.screenY + this.collisionPoints[i++];
                  if(px > rx && px < x2 && py > ry && py < y2) {
                     inside = true;
                     break;
                  }
               }

               if(inside) {
                  break;
               }
            }

            if(!inside) {
               inside = this.containsPoint(rx, ry);
            }

            if(!inside) {
               inside = this.containsPoint(rx, y2);
            }

            if(!inside) {
               inside = this.containsPoint(x2, ry);
            }

            if(!inside) {
               inside = this.containsPoint(x2, y2);
            }
         } else {
            inside = true;
         }
      }

      // Actors on sheet index 3 never report an overlap.
      if(this.imageIndex == 3) {
         inside = false;
      }

      return inside;
   }

   // The point is inside a polygon when no edge has it on its positive cross-product side.
   public final boolean containsPoint(int px, int py) {
      // Tests each polygon in turn, starting the first edge from its last vertex, and returns true
      // for the first polygon with no positive cross product. On a rejection, the remaining vertex
      // pairs are skipped so i lands on the next count. Example: square
      // (0,0),(10,0),(10,10),(0,10) at origin with point (5,5) gives -50, -50, and so on, so it is
      // inside; point (15,5) reaches +50 on edge (10,0)→(10,10), so it is outside. Points on an
      // edge count as inside.
      boolean result = false;

      int i = 0;
      while(i < this.collisionPoints.length) {
         byte pc = this.collisionPoints[i++];
         int lastX = this.screenX + this.collisionPoints[i + (pc << 1) - 2];
         int lastY = this.screenY + this.collisionPoints[i + (pc << 1) - 1];
         result = true;
         int j = pc;

         while(--j >= 0) {
            int x1 = this.screenX + this.collisionPoints[i++];
            int y1 = this.screenY + this.collisionPoints[i++];
            if((px - lastX) * (y1 - lastY) - (py - lastY) * (x1 - lastX) > 0) {
               i += j << 1;
               result = false;
               break;
            }

            lastX = x1;
            lastY = y1;
         }

         if(result) {
            break;
         }
      }

      return result;
   }

   public final void render(Graphics g) {
      int x = this.screenX + this.offsetX;
      int y = this.screenY + this.offsetY;
      int sx = x + this.shadowOffsetX;
      int sy = y + this.shadowOffsetY;
      // The shadow is clipped to a fixed 56×8 area, and anchor 20 is TOP|LEFT.
      g.setClip(sx, sy, 56, 8);
      g.drawImage(shadowImage, sx, sy, 20);
      int rowOffset = this.frameHeight * this.frameRow;
      g.setClip(x, y, this.frameWidth, this.frameHeight);
      // Raising the sheet by rowOffset inside the frame-sized clip shows only the chosen row.
      g.drawImage(this.currentImage, x, y - rowOffset, 20);

      int i = this.partCount;

      while(--i >= 0) {
         this.parts[i].drawAt(g, x, y);
      }

      // While paused, outlines the bounding box in red and each polygon in white, with the clip
      // limited to the bounding box.
      if(game.paused) {
         g.setClip(this.screenX, this.screenY, this.screenRight - this.screenX, this.screenBottom - this.screenY);
         g.setColor(-65536);
         // The width and height are reduced by 1 because drawRect covers width+1 by height+1
         // pixels.
         g.drawRect(this.screenX, this.screenY, this.screenRight - (this.screenX + 1), this.screenBottom - (this.screenY + 1));
         if(this.collisionPoints != null) {
            g.setColor(-1);

            i = 0;
            while(i < this.collisionPoints.length) {
               byte j = this.collisionPoints[i++];
               int px = this.screenX + this.collisionPoints[i + (j << 1) - 2];
               int py = this.screenY + this.collisionPoints[i + (j << 1) - 1];
               int k = j;

               while(--k >= 0) {
                  int nx = this.screenX + this.collisionPoints[i++];
                  int ny = this.screenY + this.collisionPoints[i++];
                  g.drawLine(px, py, nx, ny);
                  px = nx;
                  py = ny;
               }
            }
         }
      }

   }

   /**
    * Reads a leading int that is not used, then the eight 24-byte tables in this fixed order, then
    * 24 length-prefixed polygon lists. The order must match the stream layout.
    */
   public static final void loadData(GameScreen screen, DataInputStream stream) throws IOException {
      stream.readInt();
      screen.readBytesAt(stream, originX, 0, 24);
      screen.readBytesAt(stream, originY, 0, 24);
      screen.readBytesAt(stream, clipOffsetX, 0, 24);
      screen.readBytesAt(stream, clipOffsetY, 0, 24);
      screen.readBytesAt(stream, shadowOriginX, 0, 24);
      screen.readBytesAt(stream, shadowOriginY, 0, 24);
      screen.readBytesAt(stream, solidFlags, 0, 24);
      screen.readBytesAt(stream, scrollFactors, 0, 24);

      for(int i = 0; i < 24; ++i) {
         // A length of 0, or -1 at end of stream, leaves that cell's entry unchanged.
         int len = stream.read();
         if(len > 0) {
            byte[] pts = new byte[len];
            screen.readBytesAt(stream, pts, 0, len);
            collisionShapes[i] = pts;
         }
      }

   }
}
