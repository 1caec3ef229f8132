package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import game.playw.blocktwistdrop.Mid;

public final class DialogScreen
{

    public int mode = 0;
    public int style = 0;

    private boolean running;

    public BitmapFont textRenderer;
    public GameCanvas canvas;

    public char[] text = new char[0];
    public char[] title = new char[0];

    public short[][] lines;
    public int offsetX = 0;
    public int top = 0;
    public int width = 0;
    public int height = 0;
    public int upArrowY = 0;
    public int downArrowY = 0;
    public int padding = 0;
    public int contentX = 0;
    public int contentY = 0;
    public int contentWidth = 0;
    public int contentHeight = 0;
    public int labelY = 0;
    public int scrollAction = -1;
    public boolean scrollable = false;
    public int scrollOffset = 0;
    public int visibleLines = 0;

    public int result = 0;

    public int keyMask;

    public static int showDialog(int mode, int style, char[] text, char[] title, BitmapFont textRenderer, GameCanvas canvas, int keyMask)
    {
        canvas.screen = new DialogScreen(mode, style, text, title, textRenderer, canvas, keyMask);
        canvas.screen.runLoop();

        int result = canvas.screen.result;

        canvas.screen = null;
        System.gc();

        return result;
    }

    public static String inputText(char[] text, char[] title, BitmapFont textRenderer, GameCanvas canvas, int unused, int maxLength)
    {
        GameCanvas.keypad.setMultiTap(true, maxLength);

        if (GameCanvas.keypad.text.length() > 0)
        {
            GameCanvas.keypad.text.delete(0, GameCanvas.keypad.text.length());
        }

        canvas.screen = new DialogScreen(3, 2, text, title, textRenderer, canvas, 4);
        canvas.screen.runLoop();
        GameCanvas.keypad.setMultiTap(false, 0);

        canvas.screen = null;
        System.gc();

        return GameCanvas.keypad.text.toString();
    }

    public static void showAndWait(char[] text, char[] title, BitmapFont textRenderer, Thread thread, GameCanvas canvas) throws Exception
    {
        canvas.screen = new DialogScreen(2, 1, text, title, textRenderer, canvas, -1);
        ((Canvas) canvas).repaint();
        ((Canvas) canvas).serviceRepaints();
        thread.join();
        canvas.screen = null;

        System.gc();
    }

    private DialogScreen(int mode, int style, char[] text, char[] title, BitmapFont textRenderer, GameCanvas canvas, int keyMask)
    {
        this.mode = mode;
        this.style = style;
        this.text = text;
        this.title = title;
        this.textRenderer = textRenderer;
        this.canvas = canvas;
        this.keyMask = (byte)keyMask;

        switch (style)
        {
            case 0:
                this.offsetX = 0;
                this.top = 0;
                break;
            case 1:
                this.offsetX = 10;
                this.top = GameCanvas.score + 4;
                break;
            case 2:
                this.offsetX = 10;
                this.top = GameCanvas.score + 4;
                break;
            case 3:
                this.lines = textRenderer.wrapText(text, 240);
                this.contentHeight = (this.lines.length * (textRenderer.charHeight + textRenderer.lineSpacing)) + textRenderer.lineSpacing;
                this.contentWidth = 240;
                this.width = this.contentWidth;
                this.height = this.contentHeight + 4;
                this.top = (320 - this.height) >> 1;
                this.contentY = this.top + ((this.height - this.contentHeight) >> 1);
                return;
            default:
                break;
        }

        this.width = 240 - (this.offsetX << 1);
        this.height = 320 - GameCanvas.score - GameCanvas.bottomBarHeight - 8;

        // scroll arrows
        this.upArrowY = this.top + 2;
        this.downArrowY = (this.top + this.height - 2) - 5;

        // content area
        this.padding = 5;
        this.contentX = this.offsetX + 2;
        this.contentY = this.upArrowY + this.padding + 2;
        this.contentWidth = this.width - 4;
        this.contentHeight = (this.height - 4) - (this.padding << 1) - 4;

        // word wrap
        this.lines = textRenderer.wrapText(text, this.contentWidth);
        this.visibleLines = this.contentHeight / (textRenderer.charHeight + textRenderer.lineSpacing);
        int totalTextHeight = (this.lines.length * (textRenderer.charHeight + textRenderer.lineSpacing)) - textRenderer.lineSpacing;

        this.scrollAction = -1;

        if (totalTextHeight > this.contentHeight)
        {
            this.scrollable = true;

            this.height -= 18;
            this.upArrowY = GameCanvas.areaX2 + 2;
            this.downArrowY = (320 - (GameCanvas.bottomBarHeight + 4)) - 2 - 5;
            this.contentWidth = this.width - 4;
            this.contentHeight = this.height - 4;
            this.contentX = this.offsetX + 2;
            this.contentY = this.upArrowY + this.padding + 2 + ((this.height - this.contentHeight) >> 1);
            this.visibleLines = this.contentHeight / (textRenderer.charHeight + textRenderer.lineSpacing);
            this.contentHeight = this.visibleLines * (textRenderer.charHeight + textRenderer.lineSpacing);
            this.contentY = this.upArrowY + this.padding + 2 + ((this.height - this.contentHeight) >> 1);
        }

        switch (style)
        {
            case 2:
                this.contentY += ((this.contentHeight - totalTextHeight) - 16 - 8) >> 1;
                this.labelY = this.contentY + totalTextHeight + 8;
                break;
        }

        // highscore table layout
        switch (mode)
        {
            case 4:
                this.itemSpan = ((textRenderer.charHeight + textRenderer.lineSpacing) * 3) - textRenderer.lineSpacing;
                this.gap = textRenderer.lineSpacing * 3;
                this.totalHeight = (GameCanvas.saveRecords.length * this.itemSpan) +
                                    ((GameCanvas.saveRecords.length - 1) * this.gap);

                this.truncated = GameCanvas.menuSelection > GameCanvas.saveRecords.length &&
                                 GameCanvas.currentLayout[GameCanvas.bonus] != 0x13;

                if (this.truncated)
                {
                    this.totalHeight += this.gap;
                }

                this.scrollable = this.totalHeight > this.contentHeight;
                break;
        }
    }

    /** paint the dialog with background, content, arrows, and bottom bar. */
    public final void paint(Graphics g)
    {
        g.setClip(0, 0, 240, 320);

        if (style == 0)
        {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        } else if (style != 3)
        {
            GameCanvas.drawBackground(g);
        }

        // title bar
        if (title != null && !title.equals("") && title.length != 0)
        {
            textRenderer.setStyle(1);
            textRenderer.drawText(g, title,
                0, 0,
                240, GameCanvas.score,
                3);

            g.setClip(0, 0, 240, 320);
            GameCanvas.drawDivider(g, GameCanvas.score);
        }

        // background frame
        if (mode != 4)
        {
            g.setClip(0, 0, 240, 320);

            if (style != 3)
            {
                g.drawRGB(GameCanvas.frameBuffer, 0, 240, 0, GameCanvas.areaX2, 240, 320 - (GameCanvas.areaX2 << 1), true);
            } else
            {
                canvas.drawScreen(g);
            }
        }

        textRenderer.setStyle(0);

        // dialog content
        switch (mode)
        {
            case 0:  // message
            case 1:  // question
            case 2:  // waiting
                g.setClip(0, 0, 240, 320);

                if (style == 3)
                {
                    g.drawRGB(GameCanvas.frameBuffer, 0, 240, this.contentX, this.contentY, this.contentWidth, this.contentHeight, true);
                    GameCanvas.drawDivider(g, this.top - 2);
                    GameCanvas.drawUpperDivider(g, this.top + this.height);
                }

                if (scrollable)
                {
                    g.setClip(contentX, contentY, contentWidth, contentHeight);
                    textRenderer.drawLines(g, text,
                        lines,
                        contentX, contentY - scrollOffset % (this.textRenderer.charHeight + this.textRenderer.lineSpacing),
                        contentWidth,
                        1,
                        scrollOffset / (this.textRenderer.charHeight + this.textRenderer.lineSpacing), visibleLines + 1);
                } else
                {
                    textRenderer.drawText(g, text,
                        contentX, contentY,
                        contentWidth, contentHeight,
                        3);
                }
                break;
            case 3:  // text input
                textRenderer.drawText(g, text,
                    contentX, contentY,
                    contentWidth, contentHeight,
                    17);

                break;
            case 4:  // high scores
                drawItems(g);
                break;
        }

        // bottom bar
        g.setClip(0, 0, 240, 320);
        GameCanvas.drawUpperDivider(g, GameCanvas.bottomTextY);

        // text field
        switch (mode)
        {
            case 3:
                g.drawRect(4, this.labelY, 231, 15);
                textRenderer.drawStringBox(g, GameCanvas.keypad.text.toString(),
                    4, this.labelY,
                    232, 16, 3);

                break;
        }

        // scroll arrows
        if (scrollable)
        {
            if (mode == 4)
            {
                if (scrollOffset > 0)
                {
                    GameCanvas.drawBevelUp(g, 116, upArrowY);

                }

                if (scrollOffset < totalHeight - contentHeight)
                {
                    GameCanvas.drawBevelDown(g, 116, downArrowY);
                }
            } else
            {

                if (scrollOffset / (this.textRenderer.charHeight + this.textRenderer.lineSpacing) > 0)
                {
                    GameCanvas.drawBevelUp(g, 116, upArrowY);
                }

                if (scrollOffset / (this.textRenderer.charHeight + this.textRenderer.lineSpacing) + this.visibleLines < this.lines.length)
                {
                    GameCanvas.drawBevelDown(g, 116, downArrowY);
                }
            }
        }

        if (mode != 2)
        {
            GameCanvas.drawBottomBar(g, keyMask, mode == 1, false);
        }
    }

    private void drawItems(Graphics g)
    {
        BitmapFont font;
        int y;

        g.setClip(offsetX, contentY, width, contentHeight);
        g.drawRGB(GameCanvas.frameBuffer, 0, 240, offsetX, contentY, width, contentHeight, true);

        g.setClip(0, contentY, 240, contentHeight);

        y = contentY - scrollOffset;

        for (int i = 0; i < GameCanvas.saveRecords.length; i++)
        {
            if (y >= contentY + contentHeight)
                break;

            if (y >= contentY - itemSpan)
            {
                // the current player's entry is highlighted
                if (GameCanvas.saveRecords[i].name.equals(Mid.playerName))
                {
                    font = textRenderer;
                    font.setStyle(1);
                } else
                {
                    font = textRenderer;
                    font.setStyle(0);
                }

                // rank and name, then the record's other values
                textRenderer.drawString(g, new StringBuffer().append(String.valueOf(GameCanvas.saveRecords[i].rank)).append("º").toString(),
                    contentX, y,
                    20);

                textRenderer.drawString(g, String.valueOf(GameCanvas.saveRecords[i].name),
                    contentX, y + textRenderer.charHeight + textRenderer.lineSpacing,
                    20);

                textRenderer.drawString(g, String.valueOf(GameCanvas.saveRecords[i].detail),
                    contentX, y + ((textRenderer.charHeight + textRenderer.lineSpacing) << 1),
                    20);

                textRenderer.drawString(g, String.valueOf(GameCanvas.saveRecords[i].score),
                    contentX + contentWidth, y,
                    24);

                g.setColor(-1);
                g.drawLine(contentX, y + ((textRenderer.charHeight + textRenderer.lineSpacing) << 1) + textRenderer.charHeight + (gap >> 1),
                    contentX + contentWidth, y + ((textRenderer.charHeight + textRenderer.lineSpacing) << 1) + textRenderer.charHeight + (gap >> 1));

                if (i == GameCanvas.saveRecords.length - 2 && truncated)
                {
                    textRenderer.drawString(g, "...", contentX, y + ((textRenderer.charHeight + textRenderer.lineSpacing) << 1) + textRenderer.charHeight + (gap >> 1), 20);
                    y += gap;
                }
            }

            y += ((textRenderer.charHeight + textRenderer.lineSpacing) * 3) - textRenderer.lineSpacing + gap;
        }
    }

    /** main event loop; runs until the dialog is closed. */
    private void runLoop()  // modifies: running
    {
        GameCanvas.keypad.clear();

        GameCanvas.frameBudget = System.currentTimeMillis();
        GameCanvas.accumulatedTime = 0;
        running = true;

        while (running)
        {
            GameCanvas.exiting = false;

            GameCanvas.accumulatedTime += GameCanvas.updateElapsed();

            // fixed 40 ms update steps
            while (GameCanvas.accumulatedTime > 40 && running)
            {
                GameCanvas.exiting = true;
                update();
                GameCanvas.accumulatedTime -= 40;
            }

            if (GameCanvas.exiting)
            {
                ((Canvas) canvas).repaint();
                ((Canvas) canvas).serviceRepaints();
            }

            try
            {
                Thread.sleep(5);
            } catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            handleInput();
        }

        GameCanvas.keypad.clear();
    }

    private void update()
    {

        if (Mid.soundEnabled)
        {
            if (style != 3)
            {
                if (System.currentTimeMillis() - GameCanvas.lastSoundTime > 29000L)
                {
                    if (!GameCanvas.menuMusicLoaded)
                    {
                        SoundPlayer.getInstance();

                        // load music
                        GameCanvas.menuMusicId = SoundPlayer.loadSound(GameCanvas.menuMusic);

                        GameCanvas.menuMusicLoaded = true;
                    }

                    // play music
                    GameCanvas.playSong(GameCanvas.menuMusicId);
                }
            } else  if (System.currentTimeMillis() - GameCanvas.lastSoundTime > 75000L)
            {
                if (!GameCanvas.gameMusicLoaded)
                {
                    SoundPlayer.getInstance();

                    // load music
                    GameCanvas.gameMusicId = SoundPlayer.loadSound(GameCanvas.gameMusic);

                    GameCanvas.gameMusicLoaded = true;
                }

                // play music
                GameCanvas.playSong(GameCanvas.gameMusicId);
            }
        }

        // handle scroll actions
        if (scrollable)
        {
            if (scrollAction == 1)
            {
                scrollUp();
            } else if (scrollAction == 2)
            {
                scrollDown();
            }

        }

        switch (mode)
        {
            case 3:
                if (GameCanvas.keypad.text.length() == 0)
                {
                    keyMask = 4;
                } else if (GameCanvas.keypad.text.length() < 3)
                {
                    keyMask = 8;
                } else if (GameCanvas.keypad.text.length() >= 3)
                {
                    keyMask = 9;
                }

                break;
        }
    }

    private void scrollDown()
    {
        if (mode == 4)
        {
            this.scrollOffset += 5;

            // clamp to the end of the list
            if (this.scrollOffset > this.totalHeight - this.contentHeight)
            {
                this.scrollOffset = this.totalHeight - this.contentHeight;
            }
        } else
        {
            this.scrollOffset += 2;

            if (this.scrollOffset > (this.lines.length - this.visibleLines) * (this.textRenderer.charHeight + this.textRenderer.lineSpacing))
            {
                this.scrollOffset = (this.lines.length - this.visibleLines) * (this.textRenderer.charHeight + this.textRenderer.lineSpacing);
            }
        }
    }

    private void scrollUp()
    {
        if (mode == 4)
        {
            this.scrollOffset -= 5;

            if (this.scrollOffset < 0)
            {

                this.scrollOffset = 0;
            }
        } else
        {
            this.scrollOffset -= 2;

            if (this.scrollOffset < 0)
            {
                this.scrollOffset = 0;
            }
        }
    }

    private void handleInput()
    {
        char key;

        if (GameCanvas.keypad == null)
        {
            return;
        }

        while (GameCanvas.keypad.hasChar)
        {
            scrollAction = -1;

            key = GameCanvas.keypad.nextChar();
            switch (GameCanvas.keypad.pressType)
            {
                case 0x00:

                    switch (key)
                    {
                        case '\0':
                            if ((this.keyMask & 1) == 1)
                            {
                                switch (mode)
                                {
                                    case 0:  // message
                                    case 2:
                                        running = false;
                                        break;
                                    case 3:  // text entry
                                        if ((key == '\0' ||
                                            key == '\u0002') &&
                                            GameCanvas.keypad.text.length() >= 3)
                                        {
                                            running = false;
                                        }
                                        break;
                                    case 4:  // score list
                                        running = false;
                                        break;
                                    case 1:  // OK / Cancel
                                        result = 1;
                                        running = false;
                                        break;
                                }
                            }
                            break;
                        case '\u0001':
                            if ((this.keyMask & 4) == 4 ||
                                (this.keyMask & 2) == 2 ||
                                (this.keyMask & 8) == 8)
                            {
                                switch (mode)
                                {
                                    case 0:  // message
                                        running = false;
                                        break;
                                    case 3:  // text entry
                                        backspace();
                                        break;
                                    case 1:  // OK / Cancel
                                        result = 2;
                                        running = false;

                                        break;
                                }
                            }
                            break;
                        case '\u0002':
                        case '5':
                            if ((this.keyMask & 1) == 1 && style != 3)
                            {
                                switch (mode)
                                {
                                    case 0:  // message
                                    case 2:
                                        running = false;
                                        break;
                                    case 3:  // text entry
                                        if ((key == '\0' ||
                                            key == '\u0002') &&
                                            GameCanvas.keypad.text.length() >= 3)
                                        {
                                            running = false;
                                        }
                                        break;
                                    case 4:  // score list
                                        running = false;
                                        break;
                                    case 1:  // OK / Cancel
                                        result = 1;
                                        running = false;
                                        break;
                                }
                            }
                            break;
                        case '\u0005':
                        case '2':
                            if (scrollable)
                            {
                                scrollAction = 1;
                                scrollUp();
                            }

                            break;
                        case '\u0006':
                        case '8':
                            if (scrollable)
                            {
                                scrollAction = 2;
                                scrollDown();
                            }

                            break;
                        case '\t':
                            backspace();
                            break;
                    }
                    break;
                case 0x01:  // repeated
                    scrollAction = -1;

                    break;
            }
        }

        GameCanvas.keypad.pressType = -100;
    }

    private void backspace()
    {
        if (GameCanvas.keypad.text != null)
        {
            if (GameCanvas.keypad.text.length() > 0)
            {
                GameCanvas.keypad.text.deleteCharAt(GameCanvas.keypad.text.length() - 1);
            } else
            {
                running = false;
            }
        }
    }

    // high score list layout
    public int gap;
    public int itemSpan;

    public int totalHeight;
    public boolean truncated;
}
