/*
 * Buffers key events in a fixed ring of press types and characters that a reader drains through
 * hasChar and nextChar. In normal mode digit, star and pound keys are queued as their own
 * characters, and other keys as whatever Mid.keyCodeToChar returns unless that is 0x08. In
 * multi-tap mode digit keys skip the queue and edit the text buffer directly, cycling through that
 * key's characters from the table given to the constructor. setMultiTap(true, ...) must be called
 * before multi-tap digit presses arrive, because text stays null until then. The key, reset and
 * read methods are synchronized on the instance.
 */
package game;

import game.playw.blocktwistdrop.Mid;

public final class MultiTapInput
{

    /**
     * Ring indices into typeQueue and charQueue; the queue counts as empty when they are equal,
     * and hasChar tracks that.
     */
    private short readPos;
    private short writePos;

    private byte[] typeQueue;
    private char[] charQueue;
    private boolean multiTap = false;
    private int maxLength = 0;
    private int lastKeyIndex = -1;
    private int cycleIndex = 0;
    private long lastPressTime;

    public boolean enabled = true;
    public boolean repeatAllowed = true;

    public boolean hasChar = false;

    public byte pressType;
    public char lastChar;

    public StringBuffer text;
    private char[][] keyChars;

    public MultiTapInput(String keyTable)
    {
        this.setKeyTable(keyTable);
    }

    private void setKeyTable(String data)
    {
        char[][] matrix = new char[10][];
        // Only the first ten rows are kept, one per digit key; star and pound map to indices 10
        // and 11, which cycleKey then rejects in its bounds check.
        String[] rows = GameCanvas.split(data, '^');

        for (int i = 0; i < matrix.length; i++)
        {
            String row = rows[i];

            if (row != null)
            {
                matrix[i] = new char[row.length()];

                for (int j = 0; j < row.length(); j++)
                {
                    matrix[i][j] = row.charAt(j);
                }
            } else
            {
                // A key whose row is null gets an empty array, so it types nothing in multi-tap
                // mode.
                matrix[i] = new char[0];
            }
        }

        this.initQueue(matrix, 60);
        multiTap = false;
        cycleIndex = 0;
        text = null;
    }

    public final synchronized void reset()
    {
        readPos = writePos;
        hasChar = false;
    }

    private void initQueue(char[][] keyChars, int capacity)
    {
        this.keyChars = keyChars;
        writePos = 0;
        readPos = 0;

        typeQueue = new byte[capacity];
        charQueue = new char[capacity];

        hasChar = false;
    }

    public final synchronized char nextChar()
    {
        if (!hasChar)
        {
            // An empty queue yields 0x08, the same value treated elsewhere as no character, and
            // pressType and lastChar keep their previous values.
            return 0x08;
        }

        pressType = typeQueue[readPos];
        lastChar = charQueue[readPos];

        advanceRead();
        return lastChar;
    }

    /**
     * key press
     */
    public final synchronized void keyPressed(int key)
    {
        if (!enabled)
        {
            return;
        }

        int keyIndex;
        char ch;

        if (multiTap)
        {
            handleMultiTap(key);
        } else
        {
            if ((keyIndex = keyToDigit(key)) != -1)
            {
                // Indices 10 and 11 pick '*' and '#' out of the string.
                enqueue(EVENT_PRESS, "0123456789*#".charAt(keyIndex));
            } else if ((ch = Mid.keyCodeToChar(key)) != 0x08)
            {
                enqueue(EVENT_PRESS, ch);
            }
        }
    }

    /**
     * key repeat
     */
    public final synchronized void keyRepeated(int key)
    {
        int keyIndex;
        char ch;

        // Repeats are dropped in multi-tap mode, so holding a digit key does not keep cycling its
        // characters.
        if (!repeatAllowed || multiTap)
        {
            return;
        }

        if ((keyIndex = keyToDigit(key)) != -1)
        {
            enqueue(EVENT_REPEAT, "0123456789*#".charAt(keyIndex));
        } else if ((ch = Mid.keyCodeToChar(key)) != 0x08)
        {
            enqueue(EVENT_REPEAT, ch);
        }
    }

    private synchronized void handleMultiTap(int key)
    {
        int keyIndex;
        char ch;

        if ((keyIndex = keyToDigit(key)) != -1)
        {
            cycleKey(keyIndex);
        } else if ((ch = Mid.keyCodeToChar(key)) != 0x08)
        {
            enqueue(EVENT_PRESS, ch);
        }
    }

    private static int keyToDigit(int key)
    {
        switch (key)
        {
            case 0x30:
                return 0;
            case 0x31:
                return 1;
            case 0x32:
                return 2;
            case 0x33:
                return 3;
            case 0x34:
                return 4;
            case 0x35:
                return 5;
            case 0x36:
                return 6;
            case 0x37:
                return 7;
            case 0x38:
                return 8;
            case 0x39:
                return 9;
            case 0x2A:
                return 10;
            case 0x23:
                return 11;
            default:
                return -1;
        }
    }

    private void cycleKey(int keyIndex)
    {
        long currentTime = System.currentTimeMillis();

        if (keyIndex < 0 || keyIndex >= keyChars.length || keyChars[keyIndex].length <= 0)
        {
            return;
        }

        // check if this is a repeat press within timeout (1000ms)
        if (keyIndex == lastKeyIndex &&
            lastPressTime + 1000 > currentTime &&
            keyChars[keyIndex].length > 1)
        {
            deleteLastChar();   // remove previously typed char
            cycleIndex = (cycleIndex + 1) % keyChars[keyIndex].length;  // next char in cycle
        } else
        {
            cycleIndex = 0;     // start new cycle

            // enforce maxLength
            if (text.length() >= maxLength)
            {
                text.deleteCharAt(maxLength - 1);   // remove, make room
            }
        }

        text.append(keyChars[keyIndex][cycleIndex]);  // insert new char
        lastPressTime = currentTime;
        lastKeyIndex = keyIndex;
    }

    private void deleteLastChar()
    {
        if (text.length() > 0)
        {
            text.deleteCharAt(text.length() - 1);
        }
    }

    // queue implementation
    private void enqueue(byte evt, char ch)
    {
        typeQueue[writePos] = evt;
        charQueue[writePos] = ch;

        writePos++;
        if (writePos == charQueue.length)
        {
            writePos = 0;
        }

        this.hasChar = true;
    }

    private void advanceRead()
    {
        readPos++;

        if (readPos == charQueue.length)
        {
            readPos = 0;
        }

        // Recomputed after each read, so hasChar turns false once the reader catches up with
        // writePos.
        this.hasChar = readPos != writePos;
    }

    // call this from DialogScreen to enable multi-tap mode
    public final void setMultiTap(boolean enable, int maxLength)
    {
        // Turning multi-tap off leaves text in place, so DialogScreen.inputText can still read the
        // typed string afterwards.
        multiTap = enable;
        this.maxLength = maxLength;

        if (multiTap)
        {
            text = new StringBuffer();
        }
    }

    /**
     * Stored in typeQueue and exposed as pressType; DialogScreen acts on 0 as a press and on 1
     * only by clearing its scroll action.
     */
    public static final byte EVENT_PRESS = 0x0;
    public static final byte EVENT_REPEAT = 0x1;
}
