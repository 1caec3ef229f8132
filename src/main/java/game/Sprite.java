package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Frames and timed animations, read from an .ajo file. All numbers are big-endian:
 *   u16 frame count, then per frame: u16 x, u16 y, u16 width, u16 height   (its box in the image)
 *   u16 animation count, then per animation:
 *       u16 step count, then per step: u16 frame, s16 dx, s16 dy, u16 time (tens of milliseconds)
 *   the rest of the file is a PNG that holds the frames.
 * A frame is drawn with its top-left corner at the given point; an animation step draws its frame
 * moved by (dx, dy) for its time, and the steps follow each other.
 */
public final class Sprite {
   // length of each animation in tens of milliseconds: the sum of its step times
   public int[] durations;

   private int[] frameX;
   private int[] frameY;
   private int[] frameW;
   private int[] frameH;
   private int[][] stepFrame;
   private int[][] stepDx;
   private int[][] stepDy;
   private int[][] stepTime;
   private Image image;

   public Sprite(byte[] data) {
      int count = u16(data, 0);
      int pos = 2;
      this.frameX = new int[count];
      this.frameY = new int[count];
      this.frameW = new int[count];
      this.frameH = new int[count];

      for (int i = 0; i < count; i++) {
         this.frameX[i] = u16(data, pos);
         this.frameY[i] = u16(data, pos + 2);
         this.frameW[i] = u16(data, pos + 4);
         this.frameH[i] = u16(data, pos + 6);
         pos += 8;
      }

      count = u16(data, pos);
      pos += 2;
      this.durations = new int[count];
      this.stepFrame = new int[count][];
      this.stepDx = new int[count][];
      this.stepDy = new int[count][];
      this.stepTime = new int[count][];

      for (int a = 0; a < count; a++) {
         int steps = u16(data, pos);
         pos += 2;
         this.stepFrame[a] = new int[steps];
         this.stepDx[a] = new int[steps];
         this.stepDy[a] = new int[steps];
         this.stepTime[a] = new int[steps];

         for (int i = 0; i < steps; i++) {
            this.stepFrame[a][i] = u16(data, pos);
            // dx and dy are signed
            this.stepDx[a][i] = (short) u16(data, pos + 2);
            this.stepDy[a][i] = (short) u16(data, pos + 4);
            this.stepTime[a][i] = u16(data, pos + 6);
            this.durations[a] += this.stepTime[a][i];
            pos += 8;
         }
      }

      this.image = Image.createImage(data, pos, data.length - pos);
   }

   private static int u16(byte[] data, int pos) {
      return (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
   }

   public int frameWidth(int frame) {
      return this.frameW[frame];
   }

   public int frameHeight(int frame) {
      return this.frameH[frame];
   }

   // transform is a javax.microedition.lcdui.game.Sprite transform (0 = none)
   public void drawFrame(Graphics g, int frame, int x, int y, byte transform) {
      g.drawRegion(this.image, this.frameX[frame], this.frameY[frame], this.frameW[frame], this.frameH[frame], transform, x, y, Graphics.TOP | Graphics.LEFT);
   }

   /*
    * Draws the step of the animation that is showing time milliseconds after it started and returns
    * its frame; once the animation has run out it draws nothing and returns -1. With loop, time
    * wraps around the animation's length instead.
    */
   public int drawAnimation(Graphics g, int animation, long time, int x, int y, byte transform, boolean loop) {
      long length = this.durations[animation] * 10L;
      if (loop && length > 0L) {
         time %= length;
      }

      if (time >= length) {
         return -1;
      }

      int step = 0;
      long end = this.stepTime[animation][0] * 10L;
      while (time >= end) {
         step++;
         end += this.stepTime[animation][step] * 10L;
      }

      int frame = this.stepFrame[animation][step];
      this.drawFrame(g, frame, x + this.stepDx[animation][step], y + this.stepDy[animation][step], transform);
      return frame;
   }
}
