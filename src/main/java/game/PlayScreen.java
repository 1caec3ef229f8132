/*
 * Runs a blocking modal dialog on a 128x128 screen. showDialog builds the layout, stores it as
 * canvas.dialog, and runs runLoop until input clears running; it then reads result and drops the
 * dialog. The constructor wraps the text and derives the frame, the inner text area and the scroll
 * state from kind, and paint draws from those fields. runLoop steps tick in 40 ms slices,
 * repaints, then handleInput turns the GameCanvas.keypad events into scrolling, backspace or
 * closing; mode 1 closes with result 1 or 2, and mode 3 edits the keypad text.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class PlayScreen
{
  private boolean running;
  /**
   * Stays 0 unless a mode 1 dialog is confirmed (1) or backed out of (2).
   */
  public int result;
  public GameCanvas canvas;
  public int mode;
  public int kind;
  public char[] text;
  public char[] title;
  public FontRenderer font;
  public short[][] wrappedLines;
  public int margin;
  public int offsetY;
  public int width;
  public int height;
  public int textTop;
  public int arrowDownY;
  public int pad;
  public int innerX;
  public int innerY;
  public int innerWidth;
  public int innerHeight;
  public int hintY;
  /**
   * 1 while up is held and 2 while down is held; any other value means no held scroll.
   */
  public int pendingAction;  
  /**
   * Soft-key bits: 0x1 enables confirm, and any of 0x2, 0x4 or 0x8 enables back; the value is
   * stored truncated to a byte.
   */
  public int flags;
  public boolean scrollable;
  /**
   * Pixel offset into the wrapped text, clamped between 0 and the offset that shows the last line.
   */
  public int scrollOffset;
  public int visibleLines;
  public int totalHeight;
  
  private PlayScreen(int mode, int kind, char[] text, char[] title, FontRenderer font, GameCanvas canvas, int flags)
  {
	  this.result = 0;
	  this.mode = 0;
	  this.kind = 0;
	  this.text = new char[0];
	  this.title = new char[0];
	  this.margin = 0;
	  this.offsetY = 0;
	  this.width = 0;
	  this.height = 0;
	  this.textTop = 0;
	  this.arrowDownY = 0;
	  this.pad = 0;
	  this.innerX = 0;
	  this.innerY = 0;
	  this.innerWidth = 0;
	  this.innerHeight = 0;
	  this.hintY = 0;
	  this.pendingAction = -1;
	  this.scrollable = false;
	  this.scrollOffset = 0;
	  this.visibleLines = 0;
    this.mode = mode;
    this.kind = kind;
    this.text = text;
    this.title = title;
    this.flags = ((byte)flags);
    this.font = font;
    this.canvas = canvas;
    
    // kind picks the frame: 0 fills the screen with no margin, 1 and 2 sit 5 px in and below the
    // title row, and 3 is a centered box sized to its text.
    switch (this.kind)
    {
    case 0: 
      this.margin = 0;
      this.offsetY = 0;
      break;
    case 1: 
    case 2: 
      this.margin = 5;
      this.offsetY = (GameCanvas.baseRow + 4);
      break;
    case 3: 
      // kind 3 returns early and never scrolls. Because >> binds looser than -, the offsets are
      // halves of the differences: 3 lines with lineHeight 10 and lineSpacing 2 give innerHeight
      // 38, height 42, offsetY 43 and innerY 45.
      this.wrappedLines = font.wrap(text, 128);
      this.innerHeight = (this.wrappedLines.length * (font.lineHeight + font.lineSpacing) + font.lineSpacing);
      this.innerWidth = 128;
      this.width = this.innerWidth;
      this.height = (this.innerHeight + 4);
      this.offsetY = (128 - this.height >> 1);
      this.innerY = (this.offsetY + (this.height - this.innerHeight >> 1));
      return;
    }
    // With margin 5: width 118, innerX 7, innerWidth 114.
    this.width = (128 - this.margin * 2);
    this.height = (128 - GameCanvas.baseRow - GameCanvas.bottomBarHeight - 8);
    this.textTop = (this.offsetY + 2);
    this.arrowDownY = (this.offsetY + this.height - 2 - 4);
    this.pad = 5;
    this.innerX = (this.margin + 2);
    this.innerY = (this.textTop + this.pad + 2);
    this.innerWidth = (this.width - 4);
    this.innerHeight = (this.height - 4 - this.pad * 2 - 4);
    this.wrappedLines = font.wrap(text, this.innerWidth);
    this.visibleLines = (this.innerHeight / (font.lineHeight + font.lineSpacing));
    // Leaves out the spacing after the last line; scrolling is turned on only when this exceeds
    // innerHeight.
    int textHeight = this.wrappedLines.length * (font.lineHeight + font.lineSpacing) - font.lineSpacing;
    

    this.pendingAction = -1;
    if (textHeight > this.innerHeight)
    {
      // Takes 16 px off the height for the arrow markers and rounds innerHeight down to whole
      // lines, so the clip ends on a line boundary.
      this.scrollable = true;
      this.height -= 16;
      this.textTop = (GameCanvas.baseOffset + 2);
      this.arrowDownY = (128 - (GameCanvas.bottomBarHeight + 4) - 2 - 4);
      this.innerWidth = (this.width - 4);
      this.innerHeight = (this.height - 4);
      this.innerX = (this.margin + 2);
      this.innerY = (this.textTop + 4 + 2 + (this.height - this.innerHeight >> 1));
      this.visibleLines = (this.innerHeight / (font.lineHeight + font.lineSpacing));
      this.innerHeight = (this.visibleLines * (font.lineHeight + font.lineSpacing));
      this.innerY = (this.textTop + 4 + 2 + (this.height - this.innerHeight >> 1));
    }
    switch (this.kind)
    {
    case 2: 
      // kind 2 centers the text together with an 8 px gap and a 16 px entry box, and puts the box
      // at hintY, 8 px below the text.
      this.innerY += (this.innerHeight - textHeight - 16 - 8 >> 1);
      this.hintY = (this.innerY + textHeight + 8);
    }
  }
  
  public final void paint(Graphics g)
  {
    g.setClip(0, 0, 128, 128);
    if (this.kind == 0)
    {
      // Opaque black, since kind 0 owns the whole screen.
      g.setColor(-16777216);
      g.fillRect(0, 0, 128, 128);
    }
    else if (this.kind != 3)
    {
      GameCanvas.drawBackground(g);
    }
    if ((this.title != null) && (!this.title.equals("")) && (this.title.length != 0))
    {
      this.font.setStyle(1);
      this.font.drawText(g, this.title, 0, 0, 128, GameCanvas.baseRow, 3);
      g.setClip(0, 0, 128, 128);
      GameCanvas.drawTopRule(g, GameCanvas.baseRow);
    }
    // mode 4 keeps the background; other modes clear the central band, or for kind 3 let the
    // canvas draw first through paint2.
    if (this.mode != 4)
    {
      g.setClip(0, 0, 128, 128);
      if (this.kind != 3)
      {
        g.setColor(0);
        g.fillRect(0, GameCanvas.baseOffset, 128, 128 - (GameCanvas.baseOffset << 1));
      }
      else
      {
        this.canvas.paint2(g);
      }
    }
    this.font.setStyle(0);
    switch (this.mode)
    {
    case 0: 
    case 1: 
    case 2: 
      g.setClip(0, 0, 128, 128);
      if (this.kind == 3)
      {
        g.setColor(0);
        g.fillRect(this.innerX, this.innerY, this.innerWidth, this.innerHeight);
        GameCanvas.drawTopRule(g, this.offsetY - 2);
        GameCanvas.drawBottomRule(g, this.offsetY + this.height);
      }
      if (this.scrollable)
      {
        g.setClip(this.innerX, this.innerY, this.innerWidth, this.innerHeight);
        

        this.font.drawLines(g, this.text, this.wrappedLines, this.innerX, this.innerY - this.scrollOffset % (this.font.lineHeight + this.font.lineSpacing), this.innerWidth, 1, this.scrollOffset / (this.font.lineHeight + this.font.lineSpacing), this.visibleLines + 1);
      }
      else
      {
        this.font.drawText(g, this.text, this.innerX, this.innerY, this.innerWidth, this.innerHeight, 3);
      }
      break;
    case 3: 
      this.font.drawText(g, this.text, this.innerX, this.innerY, this.innerWidth, this.innerHeight, 17);
    }
    g.setClip(0, 0, 128, 128);
    GameCanvas.drawBottomRule(g, GameCanvas.bottomBarY);
    switch (this.mode)
    {
    case 3: 
      g.drawRect(4, this.hintY, 119, 15);
      // In mode 3 the text being typed is shown inside the entry box.
      this.font.drawString(g, GameCanvas.keypad.text.toString(), 4, this.hintY, 120, 16, 3);
    }
    if (this.scrollable)
    {
      // mode 4 places its arrows by pixel extent against totalHeight; other modes by the first
      // visible line against the wrapped line count.
      if (this.mode == 4)
      {
        if (this.scrollOffset > 0) {
          GameCanvas.drawInvertedFrame(g, 61, this.textTop);
        }
        if (this.scrollOffset < this.totalHeight - this.innerHeight) {
          GameCanvas.drawFrame(g, 61, this.arrowDownY);
        }
      }
      else
      {
        if (this.scrollOffset / (this.font.lineHeight + this.font.lineSpacing) > 0) {
          GameCanvas.drawInvertedFrame(g, 61, this.textTop);
        }
        if (this.scrollOffset / (this.font.lineHeight + this.font.lineSpacing) + this.visibleLines < this.wrappedLines.length) {
          GameCanvas.drawFrame(g, 61, this.arrowDownY);
        }
      }
    }
    if (this.mode != 2) {
      // mode 2 shows no soft keys.
      GameCanvas.drawSoftKeys(g, this.flags, this.mode == 1, false);
    }
  }
  
  public static int showDialog(int mode, int kind, char[] text, char[] title, FontRenderer font, GameCanvas canvas, int flags)
  {
    // Published on the canvas before runLoop blocks, so code holding the canvas can reach the open
    // dialog.
    canvas.dialog = new PlayScreen(mode, kind, text, title, font, canvas, flags);
    
    canvas.dialog.runLoop();
    
    int result = canvas.dialog.result;
    
    // Cleared only after the result is copied.
    canvas.dialog = null;
    System.gc();
    
    return result;
  }
  
  private void tick()
  {
    // Runs once per 40 ms slice, so a held arrow moves the text 2 px per slice until a release
    // resets pendingAction.
    if (this.scrollable)
    {
      if (this.pendingAction == 1) {
        scrollUp();
      } else if (this.pendingAction == 2) {
        scrollDown();
      }
    }
    switch (this.mode)
    {
    // The soft keys follow the typed length: 4 (back only) when empty, 8 for one or two
    // characters, and 9 (8|1) adds confirm at three or more.
    case 3: 
      if (GameCanvas.keypad.text.length() == 0) {
        this.flags = 4;
      } else if (GameCanvas.keypad.text.length() < 3) {
        this.flags = 8;
      } else if (GameCanvas.keypad.text.length() >= 3) {
        this.flags = 9;
      }
      break;
    }
  }
  
  private void handleInput()
  {
    if (GameCanvas.keypad == null) {
      return;
    }
    // Drains every queued event, and each event first cancels any held scroll.
    while (GameCanvas.keypad.hasPending)
    {
      this.pendingAction = -1;
      char k = GameCanvas.keypad.nextChar();
      switch (GameCanvas.keypad.lastKind)
      {
      case 0: 
        // Digit keys arrive as '5', '2' and '8' and share the handling of '\002', '\005' and
        // '\006'.
        switch (k)
        {
        case '\000': 
          if ((this.flags & 0x1) == 1) {
            switch (this.mode)
            {
            case 0: 
            case 2: 
              this.running = false;
              break;
            case 1: 
              this.result = 1;
              this.running = false;
              break;
            case 3: 
              // text entry only closes once at least three characters are typed
              if (((k == 0) || (k == 2)) && (GameCanvas.keypad.text.length() >= 3)) {
                this.running = false;
              }
              break;
            case 4: 
              this.running = false;
              break;
            }
          }
          break;
        case '\001': 
          if (((this.flags & 0x4) == 4) || ((this.flags & 0x2) == 2) || ((this.flags & 0x8) == 8)) {
            switch (this.mode)
            {
            case 0: 
              this.running = false;
              break;
            case 1: 
              this.result = 2;
              this.running = false;
              break;
            case 3: 
              backspace();
            }
          }
          break;
        case '\002': 
        case '5': 
          if ((this.flags & 0x1) == 1)
          {
            // kind 3 ignores this key here; '\000' can still close it.
            if (this.kind != 3) {
              switch (this.mode)
              {
              case 0: 
              case 2: 
                this.running = false;
                break;
              case 1: 
                this.result = 1;
                this.running = false;
                break;
              case 3: 
                if (((k == 0) || (k == 2)) && (GameCanvas.keypad.text.length() >= 3)) {
                  this.running = false;
                }
                break;
              case 4: 
                this.running = false;
                break;
              }
            }
          }
          break;
        case '\005': 
        case '2': 
          if (this.scrollable)
          {
            this.pendingAction = 1;
            // Scrolls once right away; tick repeats the step while pendingAction stays set.
            scrollUp();
          }
          break;
        case '\006': 
        case '8': 
          if (this.scrollable)
          {
            this.pendingAction = 2;
            scrollDown();
          }
          break;
        case '\t': 
          backspace();
        }
        break;
      case 1: 
        // A release stops held scrolling.
        this.pendingAction = -1;
      }
    }
    // -100 matches no event kind, so no stale kind remains after the drain.
    GameCanvas.keypad.lastKind = -100;
  }
  
  private void backspace()
  {
    if (GameCanvas.keypad.text == null) {
      return;
    }
    if (GameCanvas.keypad.text.length() > 0) {
      GameCanvas.keypad.text.deleteCharAt(GameCanvas.keypad.text.length() - 1);
    } else {
      // Backspace on empty text closes the dialog and leaves result unchanged.
      this.running = false;
    }
  }
  
  private void scrollDown()
  {
    this.scrollOffset += 2;
    
    // The limit puts the last line at the bottom of the view: 20 lines, 8 visible and a 12 px step
    // give 144.
    if (this.scrollOffset > (this.wrappedLines.length - this.visibleLines) * (this.font.lineHeight + this.font.lineSpacing)) {
      this.scrollOffset = ((this.wrappedLines.length - this.visibleLines) * (this.font.lineHeight + this.font.lineSpacing));
    }
  }
  
  private void scrollUp()
  {
    this.scrollOffset -= 2;
    
    if (this.scrollOffset < 0) {
      this.scrollOffset = 0;
    }
  }
  
  private void runLoop()
  {
    // Discards keys pressed before the dialog opened; the same is done on exit, so the dialog's
    // keys don't carry over to the caller.
    GameCanvas.keypad.clearPending();
    
    GameCanvas.lastFrameTime = System.currentTimeMillis();
    GameCanvas.turnCounter = 0;
    
    this.running = true;
    while (this.running)
    {
      GameCanvas.repaintNeeded = false;
      // Fixed-step timing: elapsed time builds up in turnCounter, and each pass while it exceeds
      // 40 runs one tick. For example, 95 ms runs two ticks and leaves 15. The loop stops early
      // once running is false.
      for (GameCanvas.turnCounter = ((int)(GameCanvas.turnCounter + GameCanvas.elapsedMillis())); (GameCanvas.turnCounter > 40) && (this.running); GameCanvas.turnCounter -= 40)
      {
        GameCanvas.repaintNeeded = true;
        tick();
      }
      if (GameCanvas.repaintNeeded)
      {
        ((Canvas)this.canvas).repaint();
        ((Canvas)this.canvas).serviceRepaints();
      }
      try
      {
        // A short sleep between polls so the loop does not spin.
        Thread.sleep(5L);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      handleInput();
    }
    GameCanvas.keypad.clearPending();
  }
}
