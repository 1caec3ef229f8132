package game;

import javax.microedition.lcdui.Graphics;

import game.playw.blocktwistdrop.Mid;

public final class PlayField {
   public char[] text;
   public int margin;
   public int top;
   public int width;
   public int height;
   public int listTop;
   public int listBottom;
   public int padding;
   public int textX;
   public int textY;
   public int textWidth;
   public int textHeight;
   public int inputBoxY;
   public int heldScroll;
   public char[] title;
   public int itemSpacing;
   public int entryHeight;
   public int totalHeight;
   private boolean running;
   public int result;
   public int mode;
   public int layout;
   public int flags;
   public boolean scrollable;
   public int scrollOffset;
   public short[][] lines;
   public int visibleLines;
   public GameCanvas canvas;
   public SpriteSheet font;
public boolean hasMore;

private PlayField(
   int mode, int layout, char[] text, char[] title, SpriteSheet font, GameCanvas canvas, int flags
) {
   this.heldScroll = -1;
   this.mode = mode;
   this.layout = layout;
   this.text = text;
   this.title = title;
   this.flags = (byte)flags;
   this.font = font;
   this.canvas = canvas;
   switch (layout) {
      case 0:
         this.margin = 0;
         this.top = 0;
         break;
      case 1:
      case 2:
         this.margin = 10;
         this.top = GameCanvas.headerHeight + 4;
         break;
      case 3:
         this.lines = font.wrapLines(text, 176);
         this.textHeight = this.lines.length * (font.lineHeight + font.gap) + font.gap;
         this.textWidth = 176;
         this.width = this.textWidth;
         this.height = this.textHeight + 4;
         this.top = 208 - this.height >> 1;
         this.textY = this.top + (this.height - this.textHeight >> 1);
         return;
      default:
         break;
   }

   this.width = 176 - this.margin * 2;
   this.height = 208 - GameCanvas.headerHeight - GameCanvas.bottomBarHeight - 8;
   this.listTop = this.top + 2;
   this.listBottom = this.top + this.height - 2 - 5;
   this.padding = 5;
   this.textX = this.margin + 2;
   this.textY = this.listTop + this.padding + 2;
   this.textWidth = this.width - 4;
   this.textHeight = this.height - 4 - this.padding * 2 - 4;
   this.lines = font.wrapLines(text, this.textWidth);
   this.visibleLines = this.textHeight / (font.lineHeight + font.gap);
   int contentHeight = this.lines.length * (font.lineHeight + font.gap) - font.gap;
   if (contentHeight > this.textHeight) {
      this.scrollable = true;
      this.height -= 18;
      this.listTop = GameCanvas.menuAreaTop + 2;
      this.listBottom = 208 - (GameCanvas.bottomBarHeight + 4) - 2 - 5;
      this.textWidth = this.width - 4;
      this.textHeight = this.height - 4;
      this.textX = this.margin + 2;
      this.textY = this.listTop + 5 + 2 + (this.height - this.textHeight >> 1);
      this.visibleLines = this.textHeight / (font.lineHeight + font.gap);
      this.textHeight = this.visibleLines * (font.lineHeight + font.gap);
      this.textY = this.listTop + 5 + 2 + (this.height - this.textHeight >> 1);
   }

   switch (layout) {
      case 2:
         this.textY += this.textHeight - contentHeight - 16 - 8 >> 1;
         this.inputBoxY = this.textY + contentHeight + 8;
      default:
         switch (mode) {
            case 4:
               this.entryHeight = (font.lineHeight + font.gap) * 3 - font.gap;
               this.itemSpacing = font.gap * 3;
               this.totalHeight = GameCanvas.scoreEntries.length * this.entryHeight +
                  (GameCanvas.scoreEntries.length - 1) * this.itemSpacing;
               this.hasMore = false;
               if (GameCanvas.playerRank > GameCanvas.scoreEntries.length &&
                  GameCanvas.currentItems[GameCanvas.selectedItem] != 19) {
                  this.hasMore = true;
                  this.totalHeight = this.totalHeight + this.itemSpacing;
               }

               this.scrollable = this.totalHeight > this.textHeight;
            default:
      }
   }
}

public final void paint(Graphics graphics) {
   graphics.setClip(0, 0, 176, 208);
   if (this.layout == 0) {
      graphics.setColor(-16777216);
      graphics.fillRect(0, 0, 176, 208);
   } else if (this.layout != 3) {
      GameCanvas.paintBackground(graphics);
   }

   if (this.title != null && !this.title.equals("") && this.title.length != 0) {
      this.font.setStyle(1);
      this.font.drawStringBox(graphics, this.title, 0, 0, 176, GameCanvas.headerHeight, 3);
      graphics.setClip(0, 0, 176, 208);
      GameCanvas.drawDivider(graphics, GameCanvas.headerHeight);
   }

   if (this.mode != 4) {
      graphics.setClip(0, 0, 176, 208);
      if (this.layout != 3) {
         graphics.drawRGB(GameCanvas.pixelBuffer, 0, 176, 0, GameCanvas.menuAreaTop, 176, 208 - (GameCanvas.menuAreaTop << 1), true);
      } else {
         this.canvas.drawFrame(graphics);
      }
   }

   this.font.setStyle(0);
   switch (this.mode) {
      case 0:
      case 1:
      case 2:
         graphics.setClip(0, 0, 176, 208);
         if (this.layout == 3) {
            graphics.drawRGB(GameCanvas.pixelBuffer, 0, 176, this.textX, this.textY, this.textWidth, this.textHeight, true);
            GameCanvas.drawDivider(graphics, this.top - 2);
            GameCanvas.drawDividerBelow(graphics, this.top + this.height);
         }

         if (this.scrollable) {
            graphics.setClip(this.textX, this.textY, this.textWidth, this.textHeight);
            this.font
               .drawLines(
                  graphics,
                  this.text,
                  this.lines,
                  this.textX,
                  this.textY - this.scrollOffset % (this.font.lineHeight + this.font.gap),
                  this.textWidth,
                  1,
                  this.scrollOffset / (this.font.lineHeight + this.font.gap),
                  this.visibleLines + 1
               );
         } else {
            this.font.drawStringBox(graphics, this.text, this.textX, this.textY, this.textWidth, this.textHeight, 3);
         }
         break;
      case 3:
         this.font.drawStringBox(graphics, this.text, this.textX, this.textY, this.textWidth, this.textHeight, 17);
         break;
      case 4:
         this.paintList(graphics);
   }

   graphics.setClip(0, 0, 176, 208);
   GameCanvas.drawDividerBelow(graphics, GameCanvas.bottomBarTop);
   switch (this.mode) {
      case 3:
         graphics.drawRect(4, this.inputBoxY, 167, 15);
         this.font.drawStringBox(graphics, GameCanvas.input.text.toString(), 4, this.inputBoxY, 168, 16, 3);
         break;
      default:
         break;
   }

   if (this.scrollable) {
      if (this.mode == 4) {
         if (this.scrollOffset > 0) {
            GameCanvas.drawUpArrow(graphics, 84, this.listTop);
         }

         if (this.scrollOffset < this.totalHeight - this.textHeight) {
            GameCanvas.drawDownArrow(graphics, 84, this.listBottom);
         }
      } else {
         if (this.scrollOffset / (this.font.lineHeight + this.font.gap) > 0) {
            GameCanvas.drawUpArrow(graphics, 84, this.listTop);
         }

         if (this.scrollOffset / (this.font.lineHeight + this.font.gap) + this.visibleLines < this.lines.length) {
            GameCanvas.drawDownArrow(graphics, 84, this.listBottom);
         }
      }
   }

   if (this.mode != 2) {
      GameCanvas.paintSoftkeys(graphics, this.flags, this.mode == 1, false);
   }
}

private void paintList(Graphics graphics) {
   graphics.setClip(this.margin, this.textY, this.width, this.textHeight);
   graphics.drawRGB(GameCanvas.pixelBuffer, 0, 176, this.margin, this.textY, this.width, this.textHeight, true);
   graphics.setClip(0, this.textY, 176, this.textHeight);

   for (int y = this.textY - this.scrollOffset, index = 0;
      index < GameCanvas.scoreEntries.length && y < this.textY + this.textHeight;
      index++
   ) {
      // only entries that reach into the visible area are drawn
      if (y >= this.textY - this.entryHeight) {
         if (GameCanvas.scoreEntries[index].name.equals(Mid.playerName)) {
            this.font.setStyle(1);
         } else {
            this.font.setStyle(0);
         }

         this.font.drawString(graphics, GameCanvas.scoreEntries[index].rank + "\u00ba", this.textX, y, 20);
         this.font.drawString(graphics, GameCanvas.scoreEntries[index].name, this.textX, y + (this.font.lineHeight + this.font.gap), 20);
         this.font
            .drawString(
               graphics,
               String.valueOf(GameCanvas.scoreEntries[index].stages),
               this.textX,
               y + (this.font.lineHeight + this.font.gap << 1),
               20
            );
         this.font.drawString(graphics, String.valueOf(GameCanvas.scoreEntries[index].score), this.textX + this.textWidth, y, 24);
         graphics.setColor(-1);
         graphics.drawLine(
            this.textX,
            y + (this.font.lineHeight + this.font.gap << 1) + this.font.lineHeight + (this.itemSpacing >> 1),
            this.textX + this.textWidth,
            y + (this.font.lineHeight + this.font.gap << 1) + this.font.lineHeight + (this.itemSpacing >> 1)
         );
         if (index == GameCanvas.scoreEntries.length - 2 && this.hasMore) {
            this.font
               .drawString(
                  graphics, "...", this.textX, y + (this.font.lineHeight + this.font.gap << 1) + this.font.lineHeight + (this.itemSpacing >> 1), 20
               );
            y += this.itemSpacing;
         }
      }

      y += (this.font.lineHeight + this.font.gap) * 3 - this.font.gap + this.font.gap * 3;
   }
}

 public static int runDialog(
   int mode, int layout, char[] text, char[] title, SpriteSheet font, GameCanvas gameCanvas, int flags
) {
   gameCanvas.activeDialog = new PlayField(mode, layout, text, title, font, gameCanvas, flags);
   gameCanvas.activeDialog.loop();
   int result = gameCanvas.activeDialog.result;
   gameCanvas.activeDialog = null;
   System.gc();
   return result;
}

 public static String inputText(
   char[] text, char[] title, SpriteSheet font, GameCanvas gameCanvas, int option, int inputOption
) {
   GameCanvas.input.setMultiTap(true, inputOption);
   if (GameCanvas.input.text.length() > 0) {
      GameCanvas.input.text.delete(0, GameCanvas.input.text.length());
   }

   gameCanvas.activeDialog = new PlayField(3, 2, text, title, font, gameCanvas, 4);
   gameCanvas.activeDialog.loop();
   GameCanvas.input.setMultiTap(false, 0);
   gameCanvas.activeDialog = null;
   System.gc();
   return GameCanvas.input.text.toString();
}

 public static void runAndWait(
   char[] text, char[] title, SpriteSheet font, Thread worker, GameCanvas gameCanvas
) throws Exception {
   gameCanvas.activeDialog = new PlayField(2, 1, text, title, font, gameCanvas, -1);
   gameCanvas.repaint();
   gameCanvas.serviceRepaints();
   worker.join();
   gameCanvas.activeDialog = null;
   System.gc();
}

private void tick() {
   // start the music again once enough time has passed since lastPlayTime
   if (Mid.soundOn) {
      if (this.layout != 3) {
         if (System.currentTimeMillis() - GameCanvas.lastPlayTime > 29000L) {
            if (!GameCanvas.menuMusicLoaded) {
               SoundPlayer.getInstance();
               GameCanvas.menuMusicHandle = SoundPlayer.load(GameCanvas.menuMusic);
               GameCanvas.menuMusicLoaded = true;
            }

            GameCanvas.playSound(GameCanvas.menuMusicHandle);
         }
      } else if (System.currentTimeMillis() - GameCanvas.lastPlayTime > 75000L) {
         if (!GameCanvas.gameMusicLoaded) {
            SoundPlayer.getInstance();
            GameCanvas.gameMusicHandle = SoundPlayer.load(GameCanvas.gameMusic);
            GameCanvas.gameMusicLoaded = true;
         }

         GameCanvas.playSound(GameCanvas.gameMusicHandle);
      }
   }

   if (this.scrollable) {
      if (this.heldScroll == 1) {
         this.scrollUp();
      } else if (this.heldScroll == 2) {
         this.scrollDown();
      }
   }

   switch (this.mode) {
      case 0:
      case 1:
      case 2:
      default:
         break;
      case 3:
         if (GameCanvas.input.text.length() == 0) {
            this.flags = 4;
         } else if (GameCanvas.input.text.length() < 3) {
            this.flags = 8;
         } else if (GameCanvas.input.text.length() >= 3) {
            this.flags = 9;
         }
      case 4:
   }
}

private void processKeys() {
   if (GameCanvas.input == null) {
      return;
   }

   while (GameCanvas.input.hasChar) {
      this.heldScroll = -1;
      char key = GameCanvas.input.nextChar();
      switch (GameCanvas.input.pressType) {
         case 0:
            switch (key) {
               case '\u0000':
                  if ((this.flags & 1) != 1) {
                     continue;
                  }

                  switch (this.mode) {
                     case 0:
                     case 2:
                        this.running = false;
                        continue;
                     case 1:
                        this.result = 1;
                        this.running = false;
                        continue;
                     case 3:
                        if (key != 0 && key != 2 || GameCanvas.input.text.length() < 3) {
                           continue;
                        }

                        this.running = false;
                        continue;
                     case 4:
                        this.running = false;
                        continue;
                     default:
                        continue;
                  }
               case '\u0001':
                  if ((this.flags & 4) == 4 || (this.flags & 2) == 2 || (this.flags & 8) == 8) {
                     switch (this.mode) {
                        case 0:
                           this.running = false;
                           break;
                        case 1:
                           this.result = 2;
                           this.running = false;
                           break;
                        case 3:
                           this.backspace();
                        case 2:
                     }
                  }
                  continue;
               case '\u0002':
               case '5':
                  if ((this.flags & 1) != 1 || this.layout == 3) {
                     continue;
                  }

                  switch (this.mode) {
                     case 0:
                     case 2:
                        this.running = false;
                        break;
                     case 1:
                        this.result = 1;
                        this.running = false;
                        break;
                     case 3:
                        if (key != 0 && key != 2 || GameCanvas.input.text.length() < 3) {
                           break;
                        }

                        this.running = false;
                        break;
                     case 4:
                        this.running = false;
                     default:
                        continue;
                  }
               case '\u0003':
               case '\u0004':
               case '9':
               case ':':
               case ';':
               case '<':
               case '=':
               case '>':
               case '?':
               default:
                  continue;
               case '\u0005':
               case '2':
                  if (this.scrollable) {
                     this.heldScroll = 1;
                     this.scrollUp();
                  }
                  continue;
               case '\u0006':
               case '8':
                  if (this.scrollable) {
                     this.heldScroll = 2;
                     this.scrollDown();
                  }
                  continue;
               case '\t':
                  this.backspace();
            }
         case 1:
            this.heldScroll = -1;
         default:
      }
   }

   GameCanvas.input.pressType = -100;
}

private void backspace() {
   if (GameCanvas.input.text != null) {
      if (GameCanvas.input.text.length() > 0) {
         GameCanvas.input.text.deleteCharAt(GameCanvas.input.text.length() - 1);
      } else {
         this.running = false;
      }
   }
}

private void scrollDown() {
   if (this.mode == 4) {
      this.scrollOffset += 5;
      if (this.scrollOffset > this.totalHeight - this.textHeight) {
         this.scrollOffset = this.totalHeight - this.textHeight;
      }
   } else {
      this.scrollOffset += 2;
      if (this.scrollOffset > (this.lines.length - this.visibleLines) * (this.font.lineHeight + this.font.gap)) {
         this.scrollOffset = (this.lines.length - this.visibleLines) * (this.font.lineHeight + this.font.gap);
      }
   }
}

private void scrollUp() {
   if (this.mode == 4) {
      this.scrollOffset -= 5;
      if (this.scrollOffset < 0) {
         this.scrollOffset = 0;
      }
   } else {
      this.scrollOffset -= 2;
      if (this.scrollOffset < 0) {
         this.scrollOffset = 0;
      }
   }
}

private void loop() {
   GameCanvas.input.reset();
   GameCanvas.lastT = System.currentTimeMillis();
   GameCanvas.accumulatedTime = 0;

   // logic runs in fixed 40 ms steps; a repaint follows only when a step ran
   for (this.running = true; this.running; this.processKeys()) {
      GameCanvas.frameUpdated = false;

      for (GameCanvas.accumulatedTime = (int)(GameCanvas.accumulatedTime + GameCanvas.nextFrameDelta());
         GameCanvas.accumulatedTime > 40 && this.running;
         GameCanvas.accumulatedTime = GameCanvas.accumulatedTime - 40
      ) {
         GameCanvas.frameUpdated = true;
         this.tick();
      }

      if (GameCanvas.frameUpdated) {
         this.canvas.repaint();
         this.canvas.serviceRepaints();
      }

      try {
         Thread.sleep(5L);
      } catch (InterruptedException exception) {
         exception.printStackTrace();
      }
   }

   GameCanvas.input.reset();
}
}
