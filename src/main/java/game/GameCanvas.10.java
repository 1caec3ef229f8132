package game;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
{

	public MainController controller = null;

	public static byte dropLevel = 0;

	public static byte gameStateId = 0;

	public static byte cursorRow;

	public int gameSpeed = 85;

	public static Image frameBuffer;

	public static long bestTime;

	private static final String[] resourceNames = {"gameback3.png", "gameback1.png", "gameback2.png", "gameback0.png", "gameback4.png"};

	public static SpriteSheet font;

	public static MultiTapInput input = new MultiTapInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");

	public static char lastChar;

	private static Image backgroundImage;

	public static Image menuBackground;

	public static boolean waitingForGameReady = false;

	public static int selectedMenu = 0;

	public static int cursorX = 0;

	/**
	 * Indexed by board.kinds, so kinds must lie in 0..7.
	 */
	private static int[][] gemPatterns = {GameCanvas.paletteSecond, GameCanvas.paletteThird, GameCanvas.paletteFourth, GameCanvas.paletteFifth, GameCanvas.paletteSixth, GameCanvas.paletteSeventh, GameCanvas.paletteEighth, GameCanvas.paletteNinth};

	private static short boardType;

	private static int areaX;

	private static int fieldOffsetY;

	private static int bonusX;

	private static int bonusY;

	private static int bonusWidth;

	private static int bonusHeight;

	private static int boardX;

	private static int boardY;

	private static byte[] blockColors = new byte[200];

	private static int boardLeft;

	private static int boardRight;

	private static int boardTop;

	private static int boardBottom;

	private static int infoX;

	private static int infoY;

	private static int infoWidth;

	private static int infoHeight;

	private static PieceState currentBoard;

	/**
	 * Holds the cell each piece block was drawn at on the last repaint, -1 for none; its length of
	 * 4 bounds board.count wherever it is indexed.
	 */
	private static int[] cursorCol = {-1, -1, -1, -1};

	/**
	 * The 20-frame overlay reads up to 200 pixels from these: a 10-wide, 20-tall strip or a
	 * 20-wide, 10-tall one.
	 */
	private static int[] gemLeft = new int[200];

	private static int[] gemRight = new int[200];

	private static int[] gemFullLeft = new int[200];

	private static int[] gemFullRight = new int[200];

	/**
	 * 10 by 10 pixels, the size read by the 10-frame overlay.
	 */
	private static int[] netTop = new int[100];

	private static int[] netBottom = new int[100];

	private static int[] netBottomC = new int[100];

	private static int[] netTopC = new int[100];

	private int stepCount = 0;

	private static boolean bonusActive = false;

	private static int bonusDirection = -1;

	private static int dropFrames = 0;

	private static Image backgroundImage2;

	public static boolean assetsReady = false;

	public static boolean musicReady = false;

	public static long mT = 0L;

	public static long lastT;

	public static int timeAcculated;

	private static int[] crcTable;

	private static String formatDigits(int number, boolean withPlusSign) {
		String string = null;
		if (withPlusSign) {
			string = "+" + String.valueOf(number);
		} else {
			string = String.valueOf(number);
		}
		// boardType changes the layout: 1 puts each character on its own line, 2 reverses the
		// text, 3 does both. Example: 12 with the sign gives "+\n1\n2" for 1 and "2\n1\n+" for 3;
		// any other value leaves it unchanged.
		switch (boardType) {
			case 0 : {
				break;
			}
			case 1 : {
				StringBuffer stringbuffer = new StringBuffer(string);
				int j = stringbuffer.length();
				// Inserting from the end backwards keeps the indices of characters not yet visited
				// unchanged.
				for (int l = j - 1; l > 0; l--) {
					stringbuffer = stringbuffer.insert(l, '\n');
				}
				string = stringbuffer.toString();
				break;
			}
			case 2 : {
				StringBuffer stringbuffer1 = new StringBuffer(string);
				StringBuffer stringbuffer2 = stringbuffer1.reverse();
				string = stringbuffer2.toString();
				break;
			}
			case 3 : {
				StringBuffer stringbuffer3 = new StringBuffer(string);
				int k = stringbuffer3.length();
				for (int i1 = k - 1; i1 > 0; i1--) {
					stringbuffer3 = stringbuffer3.insert(i1, '\n');
				}
				stringbuffer3.reverse();
				string = stringbuffer3.toString();
				break;
			}
		}
		return String.valueOf(string);
	}

	private void drawBoard(Graphics g, PieceState board, boolean drawFullBoard, boolean useAltPalette) {
		if (drawFullBoard) {
			// restore the background under the cells the piece covered on the previous frame
			for (int i = 0; i < board.count; i++) {
				if (cursorCol[i] >= 0) {
					g.setClip(cellX(cursorCol[i]), cellY(cursorCol[i]), 10, 10);
					if (backgroundImage2 == null) {
						g.setColor(0xFFFF9100);
						g.fillRect(0, 0, 176, 208);
						g.setColor(0);
						g.fillRect(boardX, boardY, 100, 200);
						g.fillRect(bonusX, bonusY, bonusWidth, bonusHeight);
						g.fillRect(boardLeft, boardRight, boardTop, boardBottom);
						g.fillRect(infoX, infoY, infoWidth, infoHeight);
					} else {
						g.drawImage(backgroundImage2, 0, 0, 20);
					}
				}
			}
		} else {
			g.setClip(120, 15, 53, 32);
			if (backgroundImage2 == null) {
				g.setColor(0xFFFF9100);
				g.fillRect(0, 0, 176, 208);
				g.setColor(0);
				g.fillRect(boardX, boardY, 100, 200);
				g.fillRect(bonusX, bonusY, bonusWidth, bonusHeight);
				g.fillRect(boardLeft, boardRight, boardTop, boardBottom);
				g.fillRect(infoX, infoY, infoWidth, infoHeight);
			} else {
				g.drawImage(backgroundImage2, 0, 0, 20);
			}
		}
		for (int i = 0; i < board.count; i++) {
			if (!drawFullBoard || board.cells[i] >= 0) {
				int x = 0;
				int y = 0;
				if (drawFullBoard) {
					x = cellX(board.cells[i]);
					y = cellY(board.cells[i]);
				} else {
					// Preview blocks are placed relative to the anchor block with y inverted, so a
					// block one unit above the anchor in ys is drawn 10 pixels higher.
					x = areaX + (board.xs[i] - board.xs[board.anchorX]) * 10;
					y = fieldOffsetY + (board.ys[board.anchorY] - board.ys[i]) * 10;
				}
				// -1 means no connection bits, so drawTile draws all four edges.
				int tileMask = -1;
				if (!useAltPalette) {
					g.setClip(0, 0, 176, 208);
					g.setColor(0xFFFFFFFF);
					g.fillRect(x, y, 10, 10);
				} else {
					drawTile(g, gemPatterns[board.kinds[i]], x, y, tileMask);
				}
			}
		}
		if (drawFullBoard) {
			if (bonusActive) {
				g.setClip(boardX, boardY, 100, 200);
				// Overlays appear only on frames 10 and 20; the code pairs direction 3 with top, 0
				// left, 1 right and 5 bottom.
				if (dropFrames == 10) {
					for (int i = 0; i < board.count; i++) {
						int dy = 0;
						int dh = 0;
						if (bonusDirection == 3 && board.hasTop[i] && board.cells[i] >= 0) {
							dy = cellY(board.cells[i]) - 10;
							dh = 10;
							// A block in the top row would start the overlay above the screen, so
							// the height is trimmed; e.g. cell y 5 gives dy -5, then dh 5 at dy 0.
							if (dy < 0) {
								dh = 10 + dy;
								dy = 0;
							}
							g.drawRGB(netTop, 0, 10, cellX(board.cells[i]), dy, 10, dh, true);
						}
						int dx = 0;
						int dw = 0;
						if (bonusDirection == 0 && board.hasLeft[i] && board.cells[i] >= 0) {
							dx = cellX(board.cells[i]) - 10;
							dw = 10;
							if (dx < 0) {
								dw = 10 + dx;
								dx = 0;
							}
							g.drawRGB(netBottom, 0, 10, dx, cellY(board.cells[i]), dw, 10, true);
						}
						if (bonusDirection == 1 && board.hasRight[i] && board.cells[i] >= 0) {
							g.drawRGB(netBottomC, 0, 10, cellX(board.cells[i]) + 10, cellY(board.cells[i]), 10, 10, true);
						}
						if (bonusDirection == 5 && board.hasBottom[i] && board.cells[i] >= 0) {
							g.drawRGB(netTopC, 0, 10, cellX(board.cells[i]), cellY(board.cells[i]) + 10, 10, 10, true);
						}
					}
				}
				if (dropFrames == 20) {
					for (int i = 0; i < board.count; i++) {
						int dy = 0;
						int dh = 0;
						if (bonusDirection == 3 && board.hasTop[i] && board.cells[i] >= 0) {
							dy = cellY(board.cells[i]) - dropFrames;
							dh = dropFrames;
							if (dy < 0) {
								dh = dropFrames + dy;
								dy = 0;
							}
							g.drawRGB(gemLeft, 0, 10, cellX(board.cells[i]), dy, 10, dh, true);
						}
						int dx = 0;
						int dw = 0;
						if (bonusDirection == 0 && board.hasLeft[i] && board.cells[i] >= 0) {
							dx = cellX(board.cells[i]) - dropFrames;
							dw = dropFrames;
							if (dx < 0) {
								dw = dropFrames + dx;
								dx = 0;
							}
							g.drawRGB(gemRight, 0, dropFrames, dx, cellY(board.cells[i]), dw, 10, true);
						}
						if (bonusDirection == 1 && board.hasRight[i] && board.cells[i] >= 0) {
							g.drawRGB(gemFullLeft, 0, dropFrames, cellX(board.cells[i]) + 10, cellY(board.cells[i]), dropFrames, 10, true);
						}
						if (bonusDirection == 5 && board.hasBottom[i] && board.cells[i] >= 0) {
							g.drawRGB(gemFullRight, 0, 10, cellX(board.cells[i]), cellY(board.cells[i]) + 10, 10, dropFrames, true);
						}
					}
				}
			}
		}
	}

	private static void drawBorder(Graphics g, int[] patternData, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
		// The border is always a width-by-width square; height only sizes the clip.
		int squareSize = width;
		g.setColor(patternData[2]);
		g.fillRect(x, y, width, squareSize);
		g.setColor(patternData[0]);
		g.drawLine(x, y, x + width - 1, y);
		g.drawLine(x + 1, y + 1, x + width - 2, y + 1);
		g.setColor(patternData[3]);
		g.drawLine(x + width - 1, y, x + width - 1, y + squareSize - 1);
		g.drawLine(x + width - 2, y + 1, x + width - 2, y + squareSize - 2);
		g.setColor(patternData[3]);
		g.drawLine(x, y + squareSize - 1, x + width - 1, y + squareSize - 1);
		g.drawLine(x + 1, y + squareSize - 2, x + width - 2, y + squareSize - 2);
		g.setColor(patternData[1]);
		g.drawLine(x, y, x, y + squareSize - 2);
		g.drawLine(x + 1, y + 1, x + 1, y + squareSize - 3);
	}

	private static void drawTile(Graphics g, int[] patternData, int x, int y, int tileMask) {
		boolean bottomConnected = false;
		boolean topConnected = false;
		boolean rightConnected = false;
		boolean leftConnected = false;
		// Bits 8, 4, 2 and 1 mark bottom, top, right and left as joined to a neighbour; a joined
		// side skips its edge line so cells of one piece merge. A negative mask draws all four
		// edges.
		if (tileMask >= 0) {
			bottomConnected = (blockColors[tileMask] & 8) != 0;
			topConnected = (blockColors[tileMask] & 4) != 0;
			rightConnected = (blockColors[tileMask] & 2) != 0;
			leftConnected = (blockColors[tileMask] & 1) != 0;
		}
		// Case 0 draws edges in screen orientation; the other board types place the same logical
		// sides on other screen edges. patternData needs at least 4 colours: 2 fill, 0 top, 3
		// right and bottom, 1 left.
		switch (boardType) {
			case 0 : {
				g.setClip(x, y, 10, 10);
				g.setColor(patternData[2]);
				g.fillRect(x, y, 10, 10);
				if (!topConnected) {
					g.setColor(patternData[0]);
					g.drawLine(x, y, x + 10 - 1, y);
				}
				if (!rightConnected) {
					g.setColor(patternData[3]);
					g.drawLine(x + 10 - 1, y, x + 10 - 1, y + 10 - 1);
				}
				if (!bottomConnected) {
					g.setColor(patternData[3]);
					g.drawLine(x, y + 10 - 1, x + 10 - 1, y + 10 - 1);
				}
				if (!leftConnected) {
					g.setColor(patternData[1]);
					g.drawLine(x, y, x, y + 10 - 2);
					if (bottomConnected) {
						g.setColor(patternData[1]);
						g.drawLine(x, y + 10 - 1, x, y + 10 - 1);
						break;
					}
				}
				break;
			}
			case 1 : {
				g.setClip(x, y, 10, 10);
				g.setColor(patternData[2]);
				g.fillRect(x, y, 10, 10);
				if (!topConnected) {
					g.setColor(patternData[0]);
					g.drawLine(x + 10 - 1, y, x + 10 - 1, y + 10);
				}
				if (!rightConnected) {
					g.setColor(patternData[3]);
					g.drawLine(x, y + 10 - 1, x + 10, y + 10 - 1);
				}
				if (!bottomConnected) {
					g.setColor(patternData[3]);
					g.drawLine(x, y, x, y + 10);
				}
				if (!leftConnected) {
					g.setColor(patternData[1]);
					g.drawLine(x + 1, y, x + 10, y);
					if (bottomConnected) {
						g.setColor(patternData[1]);
						g.drawLine(x, y, x, y);
						break;
					}
				}
				break;
			}
			case 2 : {
				g.setClip(x, y, 10, 10);
				g.setColor(patternData[2]);
				g.fillRect(x, y, 10, 10);
				if (!topConnected) {
					g.setColor(patternData[0]);
					g.drawLine(x, y + 10 - 1, x + 10, y + 10 - 1);
				}
				if (!rightConnected) {
					g.setColor(patternData[3]);
					g.drawLine(x, y, x, y + 10);
				}
				if (!bottomConnected) {
					g.setColor(patternData[3]);
					g.drawLine(x, y, x + 10, y);
				}
				if (!leftConnected) {
					g.setColor(patternData[1]);
					g.drawLine(x + 10 - 1, y + 1, x + 10 - 1, y + 10);
					if (bottomConnected) {
						g.setColor(patternData[1]);
						g.drawLine(x + 10 - 1, y, x + 10 - 1, y);
						break;
					}
				}
				break;
			}
			default : {
				g.setClip(x, y, 10, 10);
				g.setColor(patternData[2]);
				g.fillRect(x, y, 10, 10);
				if (!topConnected) {
					g.setColor(patternData[0]);
					g.drawLine(x, y, x, y + 10);
				}
				if (!rightConnected) {
					g.setColor(patternData[3]);
					g.drawLine(x, y, x + 10, y);
				}
				if (!bottomConnected) {
					g.setColor(patternData[3]);
					g.drawLine(x + 10 - 1, y, x + 10 - 1, y + 10);
				}
				if (!leftConnected) {
					g.setColor(patternData[1]);
					g.drawLine(x, y + 10 - 1, x + 10 - 2, y + 10 - 1);
					if (bottomConnected) {
						g.setColor(patternData[1]);
						g.drawLine(x + 10 - 1, y + 10 - 1, x + 10 - 1, y + 10 - 1);
						break;
					}
				}
				break;
			}
		}
	}

	public final void run()
	{
		input.reset();
		// Set before the loop so the first delta is measured from here.
		lastT = System.currentTimeMillis();
		timeAcculated = 0;
		assetsReady = true;

		while (assetsReady) {
			// Cleared each pass and set by any logic step, so it marks whether this pass advanced
			// the game.
			musicReady = false;
			timeAcculated += nextFrameDelta();
			// run the game logic in fixed 40 ms steps for the accumulated time
			while (timeAcculated > 40 && assetsReady) {
				musicReady = true;
				updateGame();
				timeAcculated -= 40;
			}
			// repaint only when the logic advanced
			if (musicReady) {
				repaint();
				serviceRepaints();

				// remember where the piece was drawn so its cells can be cleared next time
				if (currentBoard != null && cursorCol != null) {
					for (int i = 0; i < currentBoard.count; i++) {
						cursorCol[i] = currentBoard.cells[i];
					}
				}
			}

			try {
				Thread.sleep(20L);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
		}
		input.reset();
	}

	public static long nextFrameDelta() {
		long currentT = System.currentTimeMillis();
		long dt = (currentT - lastT);
		lastT = currentT;
		// mT adds the uncapped time; only the returned step is capped.
		mT += dt;
		return (dt < 130L) ? dt : 130L; // long frames are capped at 130 ms
	}

	private static String formatSeconds(long millis) {
		if (millis >= 0L) {
			// Truncates to whole seconds, e.g. 1999 ms shows "1"; negative values show "0".
			return Integer.toString((int) millis / 1000);
		}
		return "0";
	}

	// linear interpolation from 'from' to 'to' over 'duration', in 10-bit fixed point
	private static int interpolate(int from, int to, long elapsed, long duration) {
		if (elapsed <= 0L) {
			return from;
		}
		if (elapsed >= duration) {
			return to;
		}
		// The fraction elapsed/duration is scaled to 0..1023 first. Example: 0 to 100 with elapsed
		// 250 of 1000 gives 256, and 256*100 >> 10 = 25. Division is reached only when 0 < elapsed
		// < duration, so duration is positive there.
		return (int) (from + ((elapsed << 10) / duration * (to - from) >> 10));
	}

	// angle in degrees is wrapped into 0..359 and folded onto the first quadrant of the table
	private static int sin(int degrees) {
		if (degrees < 0) {
			// Negative angles wrap upward, e.g. -30 becomes 330; -360 becomes 360, which the next
			// branch maps to index 0.
			degrees = 360 + degrees % 360;
		} else if (degrees >= 360) {
			degrees = degrees % 360;
		}
		// sineTable is read only at 0..90, so it needs at least 91 entries; e.g. 200 degrees
		// returns -sineTable[20].
		if (degrees > 270) {
			return -sineTable[360 - degrees];
		}
		if (degrees > 180) {
			return -sineTable[degrees - 180];
		}
		if (degrees > 90) {
			return sineTable[180 - degrees];
		}
		return sineTable[degrees];
	}

	// hue 0..360, saturation and value 0..100; returns 0xRRGGBB
	private static final int hsvToRgb(int hue, int saturation, int value) {
		int[] rgb = new int[3];
		if (saturation == 0) {
			rgb[0] = value * 255 / 100;
			rgb[1] = value * 255 / 100;
			rgb[2] = value * 255 / 100;
		} else {
			if (hue == 360) {
				hue = 0;
			}
			// All math is integer percent. Example: hue 90, saturation 100, value 100 gives sector
			// 1, fraction 50, q 50, so the channels are 127, 255, 0, i.e. 0x7FFF00.
			int scaledHue = hue * 100 / 60;
			int sector = hue / 60 * 100;
			int fraction = scaledHue - sector;
			int p = value * (100 - saturation) / 100;
			int q = (100 - saturation * fraction / 100) * value / 100;
			int t = (100 - saturation * (100 - fraction) / 100) * value / 100;
			// Hues from 361 upward land in sector 6 or higher and reach the default, returning 0.
			switch (sector / 100) {
				case 0 :
					rgb[0] = value * 255 / 100;
					rgb[1] = t * 255 / 100;
					rgb[2] = p * 255 / 100;
					break;
				case 1 :
					rgb[0] = q * 255 / 100;
					rgb[1] = value * 255 / 100;
					rgb[2] = p * 255 / 100;
					break;
				case 2 :
					rgb[0] = p * 255 / 100;
					rgb[1] = value * 255 / 100;
					rgb[2] = t * 255 / 100;
					break;
				case 3 :
					rgb[0] = p * 255 / 100;
					rgb[1] = q * 255 / 100;
					rgb[2] = value * 255 / 100;
					break;
				case 4 :
					rgb[0] = t * 255 / 100;
					rgb[1] = p * 255 / 100;
					rgb[2] = value * 255 / 100;
					break;
				case 5 :
					rgb[0] = value * 255 / 100;
					rgb[1] = p * 255 / 100;
					rgb[2] = q * 255 / 100;
					break;
				default :
					break;
			}
		}
		return rgb[0] << 16 | rgb[1] << 8 | rgb[2];
	}

	// Rewrites palette entries {index, r, g, b} in the PLTE chunk of PNG data and updates the chunk CRC.
	public static boolean patchPngPalette(byte[] png, short[][] entries) {
		// Starts past the 8-byte PNG signature; each chunk is a 4-byte big-endian length, a 4-byte
		// type, the data, then a 4-byte CRC.
		int pos = 8;
		while (true) {
			int chunkStart = pos;
			if (pos >= png.length) {
				return false;
			}
			int chunkLength = (png[chunkStart] << 24) + (png[chunkStart + 1] << 16) + (png[chunkStart + 2] << 8) + (png[chunkStart + 3] & 0xff);
			// Matches the type bytes P, L, T, E; only the first such chunk is patched, and false
			// is returned if the array ends without one.
			if (png[chunkStart + 4] == 80 && png[chunkStart + 5] == 76 && png[chunkStart + 6] == 84 && png[chunkStart + 7] == 69) {
				int dataStart = chunkStart + 8;
				for (int i = 0; i < entries.length; i++) {
					// Palette entries are 3 bytes (red, green, blue), so index 5 starts 15 bytes
					// into the chunk data.
					int offset = dataStart + entries[i][0] * 3;
					png[offset] = (byte) (entries[i][1] & 0xff);
					png[offset + 1] = (byte) (entries[i][2] & 0xff);
					png[offset + 2] = (byte) (entries[i][3] & 0xff);
				}
				// The CRC covers the type and data but not the length, hence starting at the type
				// with the length plus 4.
				long crc = crc32(png, chunkStart + 4, chunkLength + 4);
				int crcPos = chunkStart + 8 + chunkLength;
				// The CRC is stored big-endian, most significant byte first, directly after the
				// data.
				png[crcPos] = (byte) (int) ((crc & ~0xffffffL) >> 24);
				png[crcPos + 1] = (byte) (int) ((crc & 0xff0000L) >> 16);
				png[crcPos + 2] = (byte) (int) ((crc & 0xff00L) >> 8);
				png[crcPos + 3] = (byte) (int) (crc & 0xffL);
				return true;
			}
			// Skips length, type, data and CRC to reach the next chunk header.
			pos = chunkStart + 8 + chunkLength + 4;
		}
	}

	// standard CRC-32 as used by PNG chunks; the lookup table is built on first use
	private static long crc32(byte[] data, int offset, int length) {
		// The 256-entry table is built once from the reflected polynomial and reused by later
		// calls.
		if (crcTable == null) {
			crcTable = new int[256];
			for (int n = 0; n < 256; n++) {
				int c = n;
				int k = 8;
				while (--k >= 0) {
					if ((c & 1) != 0) {
						c = 0xedb88320 ^ c >>> 1;
						continue;
					}
					c >>>= 1;
				}
				crcTable[n] = c;
			}
		}
		// The register starts at all ones and is complemented at the end, so a zero length returns
		// 0; the mask keeps the result an unsigned 32-bit value.
		int crc = -1;
		while (true) {
			int current = crc;
			if (--length < 0) {
				return ~current & 0xffffffffL;
			}
			crc = crcTable[(current ^ data[offset++]) & 0xff] ^ current >>> 8;
		}
	}

	public static String[] splitString(String s, char delim) {
		Vector vector = new Vector();
		int j = 0;
		int k = s.indexOf(delim);
		String s1 = null;
		while (k >= 0) {
			s1 = s.substring(j, k);
			// Empty fields become null, leading and trailing ones included, so "a,,b" gives a,
			// null, b and an empty string gives one null; the result always has at least one
			// element.
			if (s1.equals("")) {
				s1 = null;
			}
			vector.addElement(s1);
			j = k + 1;
			k = s.indexOf(delim, j);
		}
		s1 = s.substring(j, s.length());
		if (s1.equals("")) {
			s1 = null;
		}
		vector.addElement(s1);
		String as[] = new String[vector.size()];
		for (int l = 0; l < as.length; l++) {
			as[l] = (String) vector.elementAt(l);
		}
		return as;
	}

}
