package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A bitmap font, read from a .nfont file. All numbers are big-endian:
 *   u8  lineHeight  height of a line of text
 *   u8  gap         pixels between two characters and between two lines
 *   u8  ascent      pixels from the top of a line down to the baseline
 *   u16 n           number of glyphs, then n times:
 *       u16 char code, u16 x, u16 y, u8 width, u8 height   (the glyph's box in the image)
 *   the rest of the file is an indexed-colour PNG (with a PLTE chunk) that holds the glyphs.
 * A glyph is drawn at the top of its line; a character without a glyph takes no room and draws
 * nothing. loadTinted makes one image per style: tints[style][i] is the new RGB of palette entry
 * i, and a value above 0xFFFFFF (e.g. 0x1000000) keeps entry i as the file has it.
 */
public final class SpriteSheet {
   public int lineHeight;
   public int gap;
   public int ascent;

   private char[] codes;
   private int[] glyphX;
   private int[] glyphY;
   private int[] glyphWidth;
   private int[] glyphHeight;
   private int pngOffset;
   private Image[] images;
   private int style;

   private SpriteSheet(byte[] data) {
      this.lineHeight = data[0] & 0xff;
      this.gap = data[1] & 0xff;
      this.ascent = data[2] & 0xff;
      int count = u16(data, 3);
      this.codes = new char[count];
      this.glyphX = new int[count];
      this.glyphY = new int[count];
      this.glyphWidth = new int[count];
      this.glyphHeight = new int[count];
      int pos = 5;

      // 8 bytes per glyph: code, x, y, width, height
      for (int i = 0; i < count; i++) {
         this.codes[i] = (char) u16(data, pos);
         this.glyphX[i] = u16(data, pos + 2);
         this.glyphY[i] = u16(data, pos + 4);
         this.glyphWidth[i] = data[pos + 6] & 0xff;
         this.glyphHeight[i] = data[pos + 7] & 0xff;
         pos += 8;
      }

      this.pngOffset = pos;
   }

   private static int u16(byte[] data, int pos) {
      return (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
   }

   public static SpriteSheet load(byte[] data) {
      SpriteSheet sheet = new SpriteSheet(data);
      sheet.images = new Image[1];
      sheet.images[0] = Image.createImage(data, sheet.pngOffset, data.length - sheet.pngOffset);
      return sheet;
   }

   public static SpriteSheet loadTinted(byte[] data, int[][] tints) {
      SpriteSheet sheet = new SpriteSheet(data);
      int length = data.length - sheet.pngOffset;
      sheet.images = new Image[tints.length];

      for (int s = 0; s < tints.length; s++) {
         int count = 0;
         for (int i = 0; i < tints[s].length; i++) {
            if (tints[s][i] >= 0 && tints[s][i] <= 0xFFFFFF) {
               count++;
            }
         }

         // patchPngPalette takes {palette index, red, green, blue} entries.
         short[][] entries = new short[count][];
         count = 0;
         for (int i = 0; i < tints[s].length; i++) {
            int rgb = tints[s][i];
            if (rgb >= 0 && rgb <= 0xFFFFFF) {
               entries[count++] = new short[] {(short) i, (short) (rgb >> 16 & 0xff), (short) (rgb >> 8 & 0xff), (short) (rgb & 0xff)};
            }
         }

         // Each style patches its own copy, since patchPngPalette expects the PNG at offset 0.
         byte[] png = new byte[length];
         System.arraycopy(data, sheet.pngOffset, png, 0, length);
         GameCanvas.patchPngPalette(png, entries);
         sheet.images[s] = Image.createImage(png, 0, length);
      }

      return sheet;
   }

   public void setStyle(int style) {
      this.style = style;
   }

   private int indexOf(char c) {
      for (int i = 0; i < this.codes.length; i++) {
         if (this.codes[i] == c) {
            return i;
         }
      }

      return -1;
   }

   // width of one glyph, 0 for a character the font lacks
   public int glyphSize(char c) {
      int i = this.indexOf(c);
      return i < 0 ? 0 : this.glyphWidth[i];
   }

   // sum of the glyph widths, without the gaps between them
   public int glyphSize(char[] text) {
      int width = 0;

      for (int i = 0; i < text.length; i++) {
         width += this.glyphSize(text[i]);
      }

      return width;
   }

   // drawn width of text[start..end), gaps included
   private int lineWidth(char[] text, int start, int end) {
      int width = 0;

      for (int i = start; i < end; i++) {
         int k = this.indexOf(text[i]);
         if (k >= 0) {
            width += this.glyphWidth[k] + this.gap;
         }
      }

      return width > 0 ? width - this.gap : 0;
   }

   /*
    * Breaks text into lines no wider than width, at '\n' and at spaces (a word wider than the line
    * is cut). Each line is {start, end}: the characters text[start..end), without the '\n' or the
    * space it broke at. Empty text gives one empty line.
    */
   public short[][] wrapLines(char[] text, int width) {
      Vector lines = new Vector();
      int start = 0;
      int space = -1;

      for (int i = 0; i < text.length; i++) {
         char c = text[i];
         if (c == '\n') {
            lines.addElement(new short[] {(short) start, (short) i});
            start = i + 1;
            space = -1;
            continue;
         }

         // A space may run past the width; the next character then breaks the line there.
         if (c != ' ' && i > start && this.lineWidth(text, start, i + 1) > width) {
            if (space > start) {
               lines.addElement(new short[] {(short) start, (short) space});
               start = space + 1;
            } else {
               lines.addElement(new short[] {(short) start, (short) i});
               start = i;
            }

            // measure the new line again from its start
            space = -1;
            i = start - 1;
            continue;
         }

         if (c == ' ') {
            space = i;
         }
      }

      if (start < text.length || lines.size() == 0) {
         lines.addElement(new short[] {(short) start, (short) text.length});
      }

      short[][] result = new short[lines.size()][];
      for (int i = 0; i < result.length; i++) {
         result[i] = (short[]) lines.elementAt(i);
      }

      return result;
   }

   private void drawLine(Graphics g, char[] text, int start, int end, int x, int y, int width, int anchor) {
      if ((anchor & Graphics.HCENTER) != 0) {
         x += width - this.lineWidth(text, start, end) >> 1;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x += width - this.lineWidth(text, start, end);
      }

      Image image = this.images[this.style];
      for (int i = start; i < end; i++) {
         int k = this.indexOf(text[i]);
         if (k >= 0) {
            g.drawRegion(image, this.glyphX[k], this.glyphY[k], this.glyphWidth[k], this.glyphHeight[k], 0, x, y, Graphics.TOP | Graphics.LEFT);
            x += this.glyphWidth[k] + this.gap;
         }
      }
   }

   // Draws count lines from line first on, one under the other from y, each aligned in width.
   public void drawLines(Graphics g, char[] text, short[][] lines, int x, int y, int width, int anchor, int first, int count) {
      for (int i = first; i < first + count && i < lines.length; i++) {
         this.drawLine(g, text, lines[i][0], lines[i][1], x, y, width, anchor);
         y += this.lineHeight + this.gap;
      }
   }

   // Draws all lines aligned inside the box by the anchor.
   public void drawLines(Graphics g, char[] text, int x, int y, int width, int height, int anchor, short[][] lines) {
      int textHeight = lines.length * (this.lineHeight + this.gap) - this.gap;
      if ((anchor & Graphics.VCENTER) != 0) {
         y += height - textHeight >> 1;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         y += height - textHeight;
      }

      this.drawLines(g, text, lines, x, y, width, anchor, 0, lines.length);
   }

   // Wraps the text to the box width and draws it aligned inside the box by the anchor.
   public void drawStringBox(Graphics g, char[] text, int x, int y, int width, int height, int anchor) {
      this.drawLines(g, text, x, y, width, height, anchor, this.wrapLines(text, width));
   }

   public void drawStringBox(Graphics g, String text, int x, int y, int width, int height, int anchor) {
      this.drawStringBox(g, text.toCharArray(), x, y, width, height, anchor);
   }

   // Draws the text anchored at (x, y); it breaks only at '\n'.
   public void drawString(Graphics g, String string, int x, int y, int anchor) {
      char[] text = string.toCharArray();
      short[][] lines = this.wrapLines(text, Integer.MAX_VALUE);
      int width = 0;

      for (int i = 0; i < lines.length; i++) {
         int w = this.lineWidth(text, lines[i][0], lines[i][1]);
         if (w > width) {
            width = w;
         }
      }

      if ((anchor & Graphics.HCENTER) != 0) {
         x -= width >> 1;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= width;
      }

      int height = lines.length * (this.lineHeight + this.gap) - this.gap;
      if ((anchor & Graphics.VCENTER) != 0) {
         y -= height >> 1;
      } else if ((anchor & Graphics.BOTTOM) != 0) {
         y -= height;
      }

      this.drawLines(g, text, lines, x, y, width, anchor, 0, lines.length);
   }
}
