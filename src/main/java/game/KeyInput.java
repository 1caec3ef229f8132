/*
 * Turns raw key codes into a ring buffer of press and release events, which a reader drains one
 * character at a time through nextChar. Digit, star and hash codes become their printable
 * characters; other codes go through Mid.keyCodeToChar and are dropped when it gives '\b'. While
 * suspended, presses skip the queue and edit the shared text buffer multi-tap style, using the
 * per-key letter rows parsed from the constructor's '^'-separated table. Queue updates happen only
 * inside synchronized methods.
 */
package game;

import game.playw.blocktwistdrop.Mid;

public final class KeyInput
{
  private char[][] keyChars;
  /**
   * kindQueue and charQueue are parallel ring buffers: kind 0 is a press, 1 a release.
   */
  private byte[] kindQueue;
  private char[] charQueue;
  public char lastChar;
  public byte lastKind;
  public boolean enabled = true;
  public boolean alphaEnabled = true;
  private short writePos;
  private short readPos;
  public boolean hasPending = false;
  private boolean suspended = false;
  public StringBuffer text;
  private int maxLength = 0;
  private int cycleIndex = 0;
  private int lastIndex = -1;
  private long lastPressTime;
  
  public KeyInput(String keyTable)
  {
    parseKeyTable(keyTable);
  }
  
  private void parseKeyTable(String data)
  {
    // One row per digit key, and rows past the tenth are ignored; a missing row becomes an empty
    // array, so cycleKey skips that key.
    char[][] keys = new char[10][];
    String[] rows = GameCanvas.split(data, '^');
    for (int i = 0; i < keys.length; i++)
    {
      String row = rows[i];
      if (row != null)
      {
        keys[i] = new char[row.length()];
        for (int j = 0; j < row.length(); j++) {
          keys[i][j] = row.charAt(j);
        }
      }
      else
      {
        keys[i] = new char[0];
      }
    }
    init(keys, 60);
    this.suspended = false;
    this.cycleIndex = 0;
    this.text = null;
  }
  
  public final synchronized void clearPending()
  {
    // Discards every queued event at once by moving the reader up to the writer.
    this.readPos = this.writePos;
    this.hasPending = false;
  }
  
  public final synchronized char nextChar()
  {
    if (!this.hasPending) {
      // '\b' doubles as the empty-queue answer, the same marker used for unmapped key codes.
      return '\b';
    }
    this.lastKind = this.kindQueue[this.readPos];
    this.lastChar = this.charQueue[this.readPos];
    dequeue();
    return this.lastChar;
  }
  
  public final synchronized void press(int keyCode)
  {
    if (!this.enabled) {
      return;
    }
    if (this.suspended)
    {
      repeatKey(keyCode);
      return;
    }
    int keyIndex = keyToDigit(keyCode);
    if (keyIndex != -1) {
      enqueue((byte)0, "0123456789*#".charAt(keyIndex));
    } else {
      char ch = Mid.keyCodeToChar(keyCode);
      // '\b' marks a key code without a character
      if (ch == '\b') {
        return;
      }
      enqueue((byte)0, ch);
    }
  }
  
  public final synchronized void release(int keyCode)
  {
    // Unlike press, this checks alphaEnabled rather than enabled.
    if ((!this.alphaEnabled) || (this.suspended)) {
      return;
    }
    int keyIndex = keyToDigit(keyCode);
    if (keyIndex != -1) {
      enqueue((byte)1, "0123456789*#".charAt(keyIndex));
    } else {
      char ch = Mid.keyCodeToChar(keyCode);
      if (ch == '\b') {
        return;
      }
      enqueue((byte)1, ch);
    }
  }
  
  private synchronized void repeatKey(int keyCode)
  {
    int digit = keyToDigit(keyCode);
    if (digit != -1) {
      cycleKey(digit);
    } else {
      char ch = Mid.keyCodeToChar(keyCode);
      if (ch != '\b') {
        enqueue((byte)0, ch);
      }
    }
  }
  
  /**
   * Maps the ASCII codes of '0'-'9' to 0-9, '*' (42) to 10 and '#' (35) to 11, matching the order
   * of the "0123456789*#" lookups.
   */
  private static int keyToDigit(int keyCode)
  {
    switch (keyCode)
    {
    case 48: 
      return 0;
    case 49: 
      return 1;
    case 50: 
      return 2;
    case 51: 
      return 3;
    case 52: 
      return 4;
    case 53: 
      return 5;
    case 54: 
      return 6;
    case 55: 
      return 7;
    case 56: 
      return 8;
    case 57: 
      return 9;
    case 42: 
      return 10;
    case 35: 
      return 11;
    }
    return -1;
  }
  
  private void cycleKey(int index)
  {
    long now = System.currentTimeMillis();
    if ((index < 0) || (index >= this.keyChars.length) || (this.keyChars[index].length <= 0)) {
      return;
    }
    // A new letter starts on a different key, after a second or more, or on a one-letter key; a
    // full buffer first loses its char at maxLength-1.
    if ((index != this.lastIndex) || (this.lastPressTime + 1000L <= now) || (this.keyChars[index].length <= 1))
    {
      this.cycleIndex = 0;
      if (this.text.length() >= this.maxLength) {
        this.text.deleteCharAt(this.maxLength - 1);
      }
    }
    else
    {
      // A quick repeat replaces the last letter with the next one in the row, wrapping: a row
      // "abc" gives a, b, c, then a again (3 % 3 = 0).
      backspace();
      this.cycleIndex = ((this.cycleIndex + 1) % this.keyChars[index].length);
    }
    this.text.append(this.keyChars[index][this.cycleIndex]);
    this.lastPressTime = now;
    this.lastIndex = index;
  }
  
  private void backspace()
  {
    if (this.text.length() > 0) {
      this.text.deleteCharAt(this.text.length() - 1);
    }
  }
  
  private void init(char[][] keys, int capacity)
  {
    this.keyChars = keys;
    this.writePos = 0;
    this.readPos = 0;
    this.kindQueue = new byte[capacity];
    this.charQueue = new char[capacity];
    this.hasPending = false;
  }
  
  private void enqueue(byte kind, char ch)
  {
    this.kindQueue[this.writePos] = kind;
    this.charQueue[this.writePos] = ch;
    // With capacity 60, the slot after 59 is 0.
    this.writePos = ((short)(this.writePos + 1));
    if (this.writePos == this.charQueue.length) {
      this.writePos = 0;
    }
    this.hasPending = true;
  }
  
  private void dequeue()
  {
    this.readPos = ((short)(this.readPos + 1));
    if (this.readPos == this.charQueue.length) {
      this.readPos = 0;
    }
    // The queue is empty once the reader reaches the writer.
    this.hasPending = (this.readPos != this.writePos);
  }
}
