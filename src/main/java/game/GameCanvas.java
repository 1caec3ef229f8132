package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.playw.blocktwistdrop.Mid;

public final class GameCanvas extends Canvas{
	public PlayField canvas = null;
	public static byte dropLevel = 0;
	public static byte mode = 0;
	public static byte gameState = 0;
	public static byte difficulty;
	  public static byte cursorRow;
	  private static long eventTime;
	  private long blinkPhase = 0L;
	  private boolean blinkOn = false;
	  private long keyReleaseTime = 0L;
	  private boolean isActive = false;
	  private long keyLastTime = 0L;
	  private boolean acceptInput = true;
	
    public static Image backgroundImage;
    public static int originX;
    public static int originY;
    public static int blockHeight;
    public int baseY2 = 85; 
    public static Image boardImage;
    public static int overlayX;
    public static int overlayY;
    public static int height;
    public static int overlayHeight;
    public static int animOffset;
    public static long lastStepTime;
    public static int frameCounter2 = 0;
    
    public static String[] menuLabels;
	  private static final String[] backgroundNames = { 
		      "gameback3.png", "gameback1.png", "gameback2.png", "gameback0.png", "gameback4.png" };
		  
		  private static final String[] numberFontNames = {
		      "numbers90.nfont", "numbers180.nfont", "numbers270.nfont" };
		  
		  private static final String[] bigNumberFontNames = {
		    "bignumbers90.nfont", "bignumbers180.nfont", "bignumbers270.nfont" };
		  
		  
		public static SpriteSheet font;
		public static MultiTapInput input = new MultiTapInput(
			      "0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
		public static char lastChar;
		public static boolean keyEvent = false;
		public static long lastKeyTime;

	private static Image frameImage;
	  public static Image menuBackground;
	  public static Image titleBanner;
	  public static Image blockImage;
	  public static int[] pixelBuffer = new int[36608];
	  public static String menuMusic = "menu.mid";
	  public static int menuMusicHandle = -1;
	  public static boolean menuMusicLoaded = false;
	  public static String gameMusic = "ingame.mid";
	  public static int gameMusicHandle = -1;
	  public static boolean gameMusicLoaded = false;
	  public static byte levelIndex = 0;
	  public static int bottomBarHeight;
	  /**
	   * Static fields are initialised in textual order, so bottomBarHeight is still 0 here and
	   * this starts as 208. loadMenuAssets recomputes it from the font.
	   */
	  public static int boardBottom2 = 208 - bottomBarHeight;
	  /**
	   * Entry 2 is the Mid.optionItems array itself, so a change to either is seen in both.
	   */
	  public static short[][] pieceShapes = {
	    { 8, 15, 40, 11, 12, 10, 13, 14 }, { 15, 16 }, Mid.optionItems, { 17, 18 }, { 21, 22 }, { 19, 20 },{ 27, 15, 10, 28 }, new short[0] };
	  
	  public static short[] 
			    currentItems;
			
			  public static int firstVisible = 0;
			  
			  public static int lastVisible = 0;
			  public static int comboCount5 = 0;
			  
			public static byte[] inputBufferA = new byte[4];
			  
			  public static byte[] inputBufferB = new byte[4];
			  
			  public static byte[] inputBufferC = new byte[4];
			  
			  public static int historyDepth = -1;
			  
			  public static int level2 = 0;
			  
			  public static int cellSize = 4;
			  
			  /**
			   * level2 is still 0 at class init, so this starts at 0 and boardWidth2 at 208 until
			   * loadMenuAssets sets them.
			   */
			  public static int boardRight2 = level2;
			  
			  public static int boardWidth2 = 208 - boardRight2 - bottomBarHeight;
			  
			  public static int contentY;
			  
			  public static int contentWidth;
			  
			  public static int fallSpeed = 20;
			  
			  public static int loadProgress = 0;
			  
			  public static int comboCount = 0;
			  
			  public static boolean loading = false;
			  
			 public static int chainCount = 0;
			  
			  public static int hideCount = 0;
			  
			  public static int drawCount = 0;
			  public static int lines = 0;
			  public boolean menuLoaded = false;
			  public boolean gameLoaded = false;
			  public boolean actionPressed = false;
			  public static long currentTime = 0L;
	public int codeIndex = 0;
    public boolean cheatEnabled = false;
    public char[] cheatCode = { '1', '9', '8', '0' };
	private static final int[] paletteFirst = new int[] {
		    16648452, 16717826, 16725760, 16731648, 16740098,
		    16756736, 15919617, 9434368, 4979458, 2359041 };
	
	  private static final int[] paletteSecond = {16763781, 16755776, 16748544, 4203520};
	  
	  private static final int[] paletteThird = {16483839, 16204031, 15991039, 3997760};
	  
	  private static final int[] paletteFourth = {10348445, 6675045, 3329330, 865293};
	  
	  private static final int[] paletteFifth = {8774143, 4248063, 49919, 12608};
	  
	  private static final int[] paletteSixth = { 16745871, 16728144, 16711701, 4194309};
	  
	  private static final int[] paletteSeventh = {13083362, 10972370, 9059523, 2297649};
	  
	  private static final int[] paletteEighth = {9537023, 5456127, 1638655, 393280};
	  
	  private static final int[] paletteNinth = {16777215, 14342874, 13421772, 5000268};
	
	/**
	 * Eight four-colour palettes. paletteFirst has ten entries and is not part of this table.
	 */
	private static int[][] gemPatterns = { paletteSecond, paletteThird, paletteFourth, paletteFifth, paletteSixth, paletteSeventh, paletteEighth, paletteNinth };
	  
      private static byte defaultLevel = 3;
      private static byte maxLevel = 8;
      private static byte cursorIndex = defaultLevel;
	  
	  private static final int[] levelSpeeds = {1000, 1140, 1333, 1600};
	  
	  private static final long[] stageDurations = {120000L, 90000L, 70000L, 50000L, 40000L, 30000L, 30000L};
	  
	  private static int baseDelay = 1000;
	  
	  private static int flashDuration = 200;
	  
	  private static boolean gameOver = false;
	  public static long elapsedTicks = 0L;
	  
	  public static long stageElapsed = 0L;

	  private static long timeLimit = 0L;
	  
	  private static long gameDuration = 45000L;
	  private static long dropTimer2 = 0L;
	  
	  private static boolean gameOver2 = false;
	  
	  private static byte difficultyLevel = 1;
	  
	  private static byte comboCount3 = 0;
	  
	  private static String displayText;
	  
	  private static byte chainLength2 = 0;
	  
	  private static byte comboCount4 = 0;
	  
	  private static byte blocksDropped = 0;
	  
	  private static byte bonusTimer = 0;
	  
	  private static int bestLevel = 0;
	  
	  private static int bestScore = 0;
	  
	  private static int bestBlocks = 0;
	  
	  private static int bestCascade = 0;
	  
	  private static int playCount = 0;
	  
	  public static boolean audioReady;
	  
	  private static boolean musicEnabled;
	  
	  private static int phase = 0;
	  
	  private static boolean keyUpHeld;
	  
	  private static boolean hintShown;
	  
	  private static int dropLimit = 3;
	  
	  private static boolean blinkOn2 = false;
	  
	  private static boolean flashOn = false;
	  
	  private static int bonusCounter = 0;
	  
	  private static long lastBlink = 0L;
	  
	  private static int score = 0;
	  
	  private static int comboCount2 = 0;
	  
	  private static int highScore = 0;
	  
	  private static int stageIndex = 0;
	  
	  private static int holdPiece = 0;
	  
	  private static int frameCounter = 0;
	  
	  private static long stateStart;
	  
	  private static short boardType;
	  
	  private static int bombCount;
	  
	  private static int dropMultiplier = 1;
	  
	  private static int baseX;
	  
	  private static int baseY;
	  
	  private static int boardX2;
	  
	  private static int boardY;
	  
	  private static int areaX;
	  
	  private static int areaY;
	  
	  private static int areaWidth;
	  
	  private static int areaHeight;
	  
	  private static int previewIndex;
	  
	  private static int blinkState;
	  
	  private static int animFrame;
	  
	  private static int animSpeed;
	  
	  private static int blockCount;
	  
	  private static int clearCount;
	  
	  private static int bestScore2;
	  
	  private static int boardX3;
	  
	  private static int boardY2;
	  
	  private static int clipX;
	  
	  private static int clipY;
	  
	  private static int bannerX;
	  
	  private static int bannerY;
	  
	  private static int bannerAlpha;
	  
	  private static int counterY;
	  
	  private static int labelX;
	  
	  private static int labelY;
	  
	  private static int infoX;
	  
	  private static int infoY;
	  
	  private static byte[] board2 = new byte[200];
	  
	  private static byte[] blockColors = new byte[200];
	  
	  private static boolean[] cellFilled = new boolean[200];
	  
	  private static boolean[] cellMarked = new boolean[200];
	  
	  private static boolean redraw;
	  
	  private static boolean boardDirty;
	  
	  private static boolean hasCleared;
	  
	  private static boolean groupsScored;
	  
	  private static boolean changed;
	  
	  private static boolean bonusPending;
	  
	  private static boolean boardVisible;
	  
	  private static boolean isMatching;
	  
	  private static boolean iconRight;
	  
	  private static boolean blockPending;
	  
	  private static boolean flashing;
	  
	  private static boolean showEndOverlay;
	  
	  private static int animFrameA = 0;
	  private static int animFrameB = 0;
	private static int itemWidth;
	
	private static int itemGap;
	
	private static int ghostRow;
	
	private static int itemHeightB;
	  private static int bonusX;
	  private static int bonusY;
	  private static int bonusWidth;
	  private static int bonusHeight;
	  private static int rowX0;
	  private static int cellX;
	  private static int cellY;
	  private static int blockX;
	  private static int blockY;
	  private static int blockColor;
	  private static int cellWidth;
	  private static int cellHeight;
	  private static int boardX;
	  private static int boardWidth;
	  private static int boardLeft;
	  private static int boardRight;
	  private static int boardTop;
	  private static int boardBottom;
	  private static int frameX;
	  private static int frameWidth;
	  private static int barClipX;
	  private static int barClipY;
	  private static int barClipW;
	  private static int barClipH;
	  private static int chainTimer;
	  private static int chainLength;
	  private static int dropSpeed;
	  private static int dropTimer;
	  private static int barCount;
	  private static int barValue;
	  private static int barDivisor;
	  
	  private static int dropAccum = 0;
	  
	  private static PieceState currentBoard;
	  
	  private static PieceState nextBoard;
	  
	  private static PieceState downRepeat;
	  
	  private static int[] pointerIds = { -1, -1, -1, -1 };
	  
	  private static int[] cellCounts = new int[200];
	  
	  private static int[] gridYs = new int[200];
	  
	  private static int[] gridCells = new int[20000];
	  
	  private static int[] colorsA = new int[200];
	  
	  private static int[] colorsB = new int[200];
	  
	  private static int[] colorsBRev = new int[200];
	  
	  private static int[] colorsARev = new int[200];
	  
	  private static int[] colorsC = new int[100];
	  
	  private static int[] colorsD = new int[100];
	  
	  private static int[] colorsDRev = new int[100];
	  
	  private static int[] colorsCRev = new int[100];
	  
	  private long animStart;
	  
	  private int animFrame2;
	  
	  private long blinkTimerA = 0L;
	  
	  private long blinkTimerB = 0L;
	  
	  private long bonusDuration;
	  
	  private int bonusLevel;
	  
	  private int blinkCountA = 0;
	  
	  private long lastToggle = 0L;
	  
	  private int blinkCountB = 0;
	  
	  private boolean frozen = false;
	  
	  private long holdTime = 0L;
	  
	  private int fillAmount = 0;

	  private int backgroundIndex = 0;
	  
	  private static int[] markerIndex = new int[40];
	  
	  private static int[] markerColor = new int[40];
	  
	  private static int[] markerSize = new int[40];
	  
	  private static long[] particleLife = new long[40];
	  
	  private static int[] labelIndex = new int[40];
	  
	  private static int[] labelValue = new int[40];
	  
	  private static int[] labelColumn = new int[40];
	  
	  private static int[] labelDy = new int[40];
	  
	  private static int[] labelDx = new int[40];
	  
	  private static boolean bonusActive = false;
	  
	  private static int animDirection = -1;
	  
	  private static int animFrames = 0;
	  
	  private static long bonusStart = 0L;
	  
	  private static Image backgroundImage2;
	  
	  private static SpriteSheet[] fonts = new SpriteSheet[4];
	  
	  private static SpriteSheet[] bigNumberFonts = new SpriteSheet[4];
	  
	  private static Sprite gameBoxes;
	  
	  private static Sprite goAnimation;
	  
	  private static Sprite shapeGlyphs;
	  
	  private static Sprite blockDropAnimation;
	  
	  private static Sprite goalSprite;
	  
	  private static Sprite comboAnimation;
	  
	  private static Sprite meterSprite;
	  
	  public static boolean assetsReady = false;
	  public static boolean musicReady = false;
	  public static long lastPlayTime = 0L;
	  public static long bestTime = 0L;
	  public static long lastFrameTime;
	  public static int accumulatedTime;
	  
	  /**
	   * Sine of 0 to 90 degrees scaled by 1024 and indexed by degree. sineTable[30] is 511, about
	   * half of 1024.
	   */
	  public static final int[] sineTable = { 0, 17, 35, 53, 71, 89, 107, 124,142, 160, 177, 195, 212, 230, 247, 265,  282, 299, 316, 333, 350, 366, 383, 400,416, 432, 448, 464, 480, 496, 511, 527,542, 557, 572, 587, 601, 616, 630, 644,658, 671, 685, 698, 711, 724, 736, 748,760, 772, 784, 795, 806, 817, 828, 838,848, 858, 868, 877, 886, 895, 904, 912,920, 928, 935, 942, 949, 955, 962, 968,973, 979, 984, 989, 993, 997, 1001, 1005,1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022,1023, 1023, 1024 }; 
	  
	  private static int[] crcTable;
	  
	  public static Random random = new Random();
	  
	  public static String[] highScoreLines;
	  
	  public static MenuItem[] menuItems;
	  
	  public static int selectedIndex;
	  
	  public static byte[] board;

  public GameCanvas(){
    setFullScreen(true);
  }
  private void setFullScreen(boolean fullScreen) {
		  super.setFullScreenMode(fullScreen);
  }
  private void repaintLoading(){
    // This only counts and repaints while a loader has set loading. serviceRepaints blocks until
    // paint has run, so each call shows one step of progress.
    if(loading)
    {
      loadProgress++;
      repaint();
      serviceRepaints();
    }
    return;
  }
private void loadTitleImages() {
	  loading = true;
	  comboCount = 3;
	  loadProgress = 0;
	  repaintLoading();
    
	  String rs = "playw.png";
	  ResourceLoader.getInstance();
	  boardImage = ResourceLoader.loadImage(rs);
	  // height holds the image width here and overlayHeight its height. 88 and 104 are the centre
	  // of the 176 x 208 area that paint fills, so a 100-pixel-wide image gets overlayX = 38.
	  height = boardImage.getWidth();
	  overlayHeight = boardImage.getHeight();
	  overlayX = 88 - (height >> 1);//以中心点定位
	  overlayY = 104 - (overlayHeight >> 1);//以中心点定位
	  repaintLoading();
    
	  // With the logo, baseY2 keeps its preset 85 as the width used for centring. Without it, both
	  // images are the same and the measured width is used.
	  if(Mid.showOperatorLogo) {
		String rs2 = "zed.png";
		ResourceLoader.getInstance();
	    backgroundImage = ResourceLoader.loadImage(rs2);
	  } else {
	    backgroundImage = boardImage;
	    baseY2 = backgroundImage.getWidth();
	  } 
	  blockHeight = backgroundImage.getHeight();
	  originX = 88 - (baseY2 >> 1);
	  originY = 104 - (blockHeight >> 1);
	  repaintLoading();
	  loading = false;
	}
    
  private static void releaseImages(){
    boardImage = null;
    backgroundImage = null;
    // The references are cleared first so the collection can reclaim both images.
    System.gc();
    
    return;
  }
  private void loadSplash(){
    loading = true;
    if(frameImage != null)
      return;
    comboCount = 2;
    loadProgress = 0;
    repaintLoading();
	String rs5 = "splash.png";
	ResourceLoader.getInstance();
    frameImage = ResourceLoader.loadImage(rs5);
    repaintLoading();
    
    return;
  }
  private static void releaseSplash(){
    frameImage = null;
    return;
  }
  private void loadFont(){
    loading = true;
    comboCount = 2;
    // comboCount is the number of repaintLoading calls this loader makes. paint ends the loading
    // screen once loadProgress reaches it.
    loadProgress = 0;
    repaintLoading();
    
    int[][] arrayOfInt = new int[2][];
    int[] arrayOfInt2 = new int[2];
    arrayOfInt2[0] = 16777215;
    arrayOfInt2[1] = 16777216;
    arrayOfInt[0] = arrayOfInt2;
    arrayOfInt2 = new int[2];
    arrayOfInt2[0] = 15353856;
    arrayOfInt2[1] = 16777216;
    arrayOfInt[1] = arrayOfInt2;
    font = SpriteSheet.loadTinted(ResourceLoader.getInstance().loadBytes("font.nfont"), arrayOfInt);
	ResourceLoader.getInstance();
    repaintLoading();
    
    return;
  }
  private void loadMenuAssets(){
    if(menuLoaded)
      return;
    loading = true;
    comboCount = 7;
    loadProgress = 0;
    repaintLoading();
    
    String[] arrayOfString = new String[4];
    String rs1 = "m_bg.png";
    arrayOfString[0] = rs1;
    String rs2 = "blocktwistdrop.png";
    arrayOfString[1] = rs2;
    arrayOfString[2] = menuMusic;
    arrayOfString[3] = gameMusic;
    ResourceLoader.getInstance();
    repaintLoading();

    ResourceLoader.getInstance();
    menuBackground = ResourceLoader.loadImage(rs1);
	ResourceLoader.getInstance();
    repaintLoading();
    
	ResourceLoader.getInstance();
    titleBanner = ResourceLoader.loadImage(rs2);
    ResourceLoader.getInstance();
    repaintLoading();
    
    // This needs font, so loadFont must run first. With a line height of 10, level2 and
    // bottomBarHeight are 12, boardBottom2 is 196, boardRight2 is 16 and boardWidth2 is 208 - 12 -
    // 12 - 8 = 176.
    level2 = font.lineHeight + 2;
    bottomBarHeight = font.lineHeight + 2;
    boardBottom2 = 208 - bottomBarHeight;
    boardRight2 = level2 + 4;
    boardWidth2 = 208 - level2 - bottomBarHeight - 8;
    fallSpeed = font.charSpacing << 1;
    repaintLoading();
    
    // The flags keep each tune from being loaded again on later menu loads.
    if(!menuMusicLoaded){
  	  SoundPlayer.getInstance();
  	  menuMusicHandle = SoundPlayer.load(menuMusic);
      menuMusicLoaded = true;
    }
    if(!gameMusicLoaded){
  	  SoundPlayer.getInstance();
  	  gameMusicHandle = SoundPlayer.load(gameMusic);
      gameMusicLoaded = true;
    }
    repaintLoading();
    
    // This reset runs only once per menu load, because menuLoaded guards the whole method.
    for (int i = 0; i < pixelBuffer.length; i++) {
      pixelBuffer[i] = Integer.MIN_VALUE;
    }
    menuLoaded = true;
    loading = false;
  }
  private static void collectGarbage(){
    long l1 = Runtime.getRuntime().freeMemory();
    // At most ten passes with a 300 ms sleep each, so this can block the caller for about three
    // seconds.
    for (int i = 0; i < 10; i++) {
      System.gc();
      try{
        Thread.sleep(300L);
      } catch (Exception localException){
        localException.printStackTrace();
      }
      // stop as soon as a pass leaves no more free memory than there was at the start
      if (Runtime.getRuntime().freeMemory() <= l1){
        break;
      }
    }
    return;
  }
  private static void pauseForGc(){
    System.gc();
    try{
      Thread.sleep(100L);
    }catch(Exception localException){
      localException.printStackTrace();
    }
    return;
  }
  private static Image loadImage(String paramString){
    Image localObject1 = null;
    // Up to ten attempts, each preceded by a GC pause. An OutOfMemoryError or exception runs the
    // longer collectGarbage before the next try. A call that returns without throwing ends the
    // loop even if its result is null, and after ten failures null is returned.
    for (int i = 0; i < 10; i++){
      if (localObject1 != null){
        break;
      }
      try{
        pauseForGc();
        ResourceLoader.getInstance();
        localObject1 = ResourceLoader.loadImage(paramString);
        collectGarbage();
      }catch(OutOfMemoryError|Exception localObject3){
        collectGarbage();
        continue;
      }
      break;
    }
    return localObject1;
  }

  private static SpriteSheet loadSpriteSheet(String paramString, int[][] paramArrayOfInt){
    Object localObject13 = null;
    // This uses the same retry scheme as loadImage. A null tint table loads the sheet untinted.
    for (int i = 0; i < 10;i++){
      if (localObject13 != null){
        break;
      }
      try{
        pauseForGc();
        if (paramArrayOfInt == null)
        {
          localObject13 = SpriteSheet.load(ResourceLoader.getInstance().loadBytes(paramString));
        }else{
          localObject13 = SpriteSheet.loadTinted(ResourceLoader.getInstance().loadBytes(paramString), paramArrayOfInt);
        }
      } catch(OutOfMemoryError|Exception localObject12){
        collectGarbage();
        continue;
      }
      break;
    }
    return (SpriteSheet)localObject13;
  }

  private static Sprite loadAnimation(String paramString){
    Object localObject5 = null;
    // This uses the same retry scheme, but after a failure it only waits with pauseForGc instead
    // of the longer collectGarbage.
    for (int i = 0; i < 10; i++){
      if (localObject5 != null){
        break;
      }
      try{
        pauseForGc();
    	localObject5 = new Sprite(ResourceLoader.getInstance().loadBytes(paramString));
      }catch(OutOfMemoryError|Exception localException6){
        pauseForGc();
        continue;
      }
      break;
    }
    return (Sprite)localObject5;
  }

  private void loadGameAssets(){
    if (gameLoaded)
      return;
    pauseForGc();
    loading = true;
    comboCount = 12;
    loadProgress = 0;
    repaintLoading();

    String[] arrayOfString = new String[22];
    arrayOfString[0] = "gameback3.png";
    arrayOfString[1] = "gameback1.png";
    arrayOfString[2] = "gameback2.png";
    arrayOfString[3] = "gameback0.png";
    arrayOfString[4] = "gameback4.png";
    arrayOfString[5] = "numbers.nfont";
    arrayOfString[6] = "numbers90.nfont";
    arrayOfString[7] = "numbers180.nfont";
    arrayOfString[8] = "numbers270.nfont";
    arrayOfString[9] = "bignumbers.nfont";
    arrayOfString[10] = "bignumbers90.nfont";
    arrayOfString[11] = "bignumbers180.nfont";
    arrayOfString[12] = "bignumbers270.nfont";
    arrayOfString[13] = "gameboxes.ajo";
    arrayOfString[14] = "go.ajo";
    arrayOfString[15] = "twistanim.ajo";
    arrayOfString[16] = "blockdrop.ajo";
    arrayOfString[17] = "speedup.ajo";
    arrayOfString[18] = "combo.ajo";
    arrayOfString[19] = "extracolor.png";
    arrayOfString[20] = menuMusic;
    arrayOfString[21] = "readygover.ajo";
    ResourceLoader.getInstance();
    repaintLoading();
    
    backgroundIndex = 0;
    // backgroundIndex 0 selects gameback3.png, the first entry of backgroundNames.
    backgroundImage2 = loadImage(backgroundNames[backgroundIndex]);
    repaintLoading();
    int[][] arrayOfInt = new int[2][];
    int[] arrayOfInt2 = new int[2];
    arrayOfInt2[0] = 16777215;
    arrayOfInt2[1] = 16777216;
    arrayOfInt[0] = arrayOfInt2;
    arrayOfInt2 = new int[2];
    arrayOfInt2[0] = 15353856;
    arrayOfInt2[1] = 16777216;
    arrayOfInt[1] = arrayOfInt2;
    fonts[0] = SpriteSheet.loadTinted(ResourceLoader.getInstance().loadBytes("numbers.nfont"), arrayOfInt);
	bigNumberFonts[0] = loadSpriteSheet("bignumbers.nfont", null);
    // Index 0 holds the unrotated fonts loaded above. Index i uses entry i - 1 of the name tables,
    // so fonts[1] is numbers90.nfont. Only the small numbers are tinted.
    for (int i = 1; i < 4; i++){
      fonts[i] = loadSpriteSheet(numberFontNames[(i - 1)], arrayOfInt);
      bigNumberFonts[i] = loadSpriteSheet(bigNumberFontNames[(i - 1)], null);
	  ResourceLoader.getInstance();
    }
    repaintLoading();
    
    gameBoxes = loadAnimation("gameboxes.ajo");
	ResourceLoader.getInstance();
    repaintLoading();

	goAnimation = loadAnimation("go.ajo");
	ResourceLoader.getInstance();
    repaintLoading();
    
	shapeGlyphs = loadAnimation("twistanim.ajo");
	ResourceLoader.getInstance();
    repaintLoading();
    
	blockDropAnimation = loadAnimation("blockdrop.ajo");
	ResourceLoader.getInstance();
    repaintLoading();
    
	goalSprite = loadAnimation("speedup.ajo");
	ResourceLoader.getInstance();
    repaintLoading();
    
	comboAnimation = loadAnimation("combo.ajo");
	ResourceLoader.getInstance();
    repaintLoading();
    
    blockImage = loadImage("extracolor.png");
	ResourceLoader.getInstance();
    repaintLoading();
    
	meterSprite = loadAnimation("readygover.ajo");
	ResourceLoader.getInstance();
    // Shift binds more loosely than subtraction, so these are (176 - w) >> 1 and (208 - h) >> 1,
    // taken from the first frame. A 40-pixel-high frame gives infoY = 84.
    infoX = 128 + (176 - meterSprite.getFrameWidth(0) >> 1);
    infoY = 208 - meterSprite.getFrameHeight(0) >> 1;
    repaintLoading();
    
    gameLoaded = true;
    loading = false;
    return;
  }
  private static void loadTextAssets(){
    
    menuLabels = readLines("lang.dat");
    for (int i = 0; i < menuLabels.length; i++) {
      // Labels are kept upper-cased.
      menuLabels[i] = menuLabels[i].toUpperCase();
    }
    
    highScoreLines = readLines("highscores.dat");
    
    return;
  }
  
//--------------------------------------------------------
// Section:            Utilities
// Purpose:            String manipulation and save/load
//--------------------------------------------------------

/**
 * 字符串替换方法
 */
private static String replaceAll(String source, String pattern, String replace)
{
    String str = "";
    if (source.length() == 0)
        return source;
    int pattern_len = pattern.length();
    // An empty pattern has to return early. indexOf("") is 0 on any string and substring(0) does
    // not shorten it, so the loop below would never end.
    if (pattern_len == 0)
        return source;
    StringBuffer buffer = new StringBuffer();
    int pos = source.indexOf(pattern);
    if (pos == -1)
    {
        // not found string to a replace.
        buffer.append(source);
        str = buffer.toString();
        return str;
    }
    else
    {
        // Each pass copies the text before the match, then the replacement, and cuts both from
        // source. For example, replaceAll("A^B^", "^", "\n") gives "A\nB\n".
        do 
        {
            if (pos == 0)
            {
                buffer.append(replace);
                source = source.substring(pos + pattern_len);
            }
            else
            {
                buffer.append(source.substring(0, pos));
                buffer.append(replace);
                source = source.substring(pos + pattern_len);
            }
            pos = source.indexOf(pattern);
        } while (pos != -1);
        buffer.append(source);
        str = buffer.toString();
        return str;
    }
}
private static String[] readLines(String paramString){
    String[] arrayOfString = null;
    byte[] arrayOfByte;
    try{
      arrayOfByte = ResourceLoader.getInstance().loadBytes(paramString);
      Vector localVector = new Vector();
      ByteArrayInputStream localByteArrayInputStream = new ByteArrayInputStream(arrayOfByte);
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      int li;
      while ((li = localByteArrayInputStream.read()) != -1) {
        // Lines are split on byte 10 before UTF-8 decoding. This works because that byte never
        // occurs inside a multi-byte UTF-8 sequence. Bytes after the last newline are never added,
        // so a final line without a newline is dropped.
        if (li != 10) {
          localByteArrayOutputStream.write(li);
        }
        if (li == 10) {
          arrayOfByte = localByteArrayOutputStream.toByteArray();
          localVector.addElement(new String(arrayOfByte, "UTF-8"));
          localByteArrayOutputStream.reset();
        }
      }
      arrayOfString = new String[localVector.size()];
      for (li = 0; li < localVector.size(); li++) {
        arrayOfString[li] = ((String)localVector.elementAt(li));
        // A caret in the file marks a line break inside one entry. A trailing carriage return from
        // CRLF endings is stripped afterwards.
        arrayOfString[li] = replaceAll(arrayOfString[li], "^", "\n");
        if (arrayOfString[li].endsWith("\r")) {
          arrayOfString[li] = arrayOfString[li].substring(0, arrayOfString[li].length() - 1);
        }
      }
    } catch (Exception localException) {
    }
    // Exceptions are swallowed, so the result is null if the failure came before the array was
    // allocated.
    return arrayOfString;
  }


  private static boolean loadSavedGame(){
	DataInputStream localDataInputStream = Mid.openRecord("savedgame");
    if (localDataInputStream == null){
      return false;
    }
    try{
      // Fields are read in the order saveGame writes them, and the trailing boolean it appends is
      // not read. If a read fails midway, the fields already read keep their new values while the
      // method returns false.
      bestScore = localDataInputStream.readInt();
      bestLevel = localDataInputStream.readInt();
      bestBlocks = localDataInputStream.readInt();
      bestCascade = localDataInputStream.readInt();
    }catch(IOException localIOException){
      return false;
    }
    return true;
  }
  
  private static void saveGame(){
    try{
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      DataOutputStream data;
      (data=new DataOutputStream(localByteArrayOutputStream)).writeInt(bestScore);
      data.writeInt(bestLevel);
      data.writeInt(bestBlocks);
      data.writeInt(bestCascade);
      data.writeBoolean(true);
      // The record is written before data is closed. DataOutputStream passes each writeInt
      // straight to the byte stream, so the bytes are already there.
      Mid.writeRecord("savedgame", localByteArrayOutputStream);
      data.close();
      localByteArrayOutputStream.close();
    }catch(Exception localException){
      localException.printStackTrace();
    }
  }

    public final void showNotify(){
        // Resetting multi-tap input drops any key that was half-entered before the visibility
        // change.
        input.reset();
        // When visibility changes during dropLevel 2, any state other than 1, 2 and 15 is moved to
        // screen 6 with pending state 3.
        if((dropLevel == 2)&&
    	    (gameState != 1)&&
    	    (gameState != 2)&&
    	    (gameState != 15))
        { 
            setPendingState((byte)3);
            setScreen((byte)6, (byte)1, currentTime);
        }
    	chainCount++;
    }
    public final void hideNotify(){
    	input.reset();
	    if((dropLevel == 2)&&
	       (gameState != 1)&&
	       (gameState != 2)&&
	       (gameState != 15))
	    {  
	        setPendingState((byte)3);
	        setScreen((byte)6, (byte)1, currentTime);
	    }
    	SoundPlayer.getInstance();
    	SoundPlayer.getInstance();
    	// This stops the current sound by its id and then all others, and marks sound as inactive.
    	SoundPlayer.stop(SoundPlayer.getCurrentId());
    	SoundPlayer.getInstance().stopAll();
    	Mid.soundActive = false;
    	hideCount++;
    }
public final void paint(Graphics paramGraphics) {
    if (!assetsReady)
    {
      // Graphics.setColor ignores the top byte, so this fills the area black.
      paramGraphics.setColor(-16777216);
      paramGraphics.fillRect(0, 0, 176, 208);
      return;
    }
    
    if (loading)
    {
      paintLoading(paramGraphics);
      // Reaching the loader's step count is what clears loading. Until then every repaint shows
      // the loading screen.
      if (loadProgress >= comboCount) {
        loading = false;
      }
      return;
    }
    
    // A non-null canvas takes over all painting, whatever dropLevel is.
    if (canvas != null)
    {
      paintBackground(paramGraphics);
      canvas.paint(paramGraphics);
      return;
    }
    
    switch (dropLevel)
    {
    case 0:
      paintStep(paramGraphics);
      break;
    case 1:
      // In mode 8, blinkOn alternates two frames. When it is off, the splash and the label in the
      // bottom bar are drawn. When it is on, only the bar region of the splash is redrawn, which
      // hides the label.
      if (mode == 8)
        if (!blinkOn) {
          paramGraphics.setClip(0, 0, 176, 208);
          // Anchor 20 is Graphics.TOP | Graphics.LEFT.
          paramGraphics.drawImage(frameImage, 0, 0, 20);
          font.drawTextInBox(paramGraphics, menuLabels[39], 0, boardBottom2 - bottomBarHeight, 176, bottomBarHeight, 3);
        } else {
          paramGraphics.setClip(0, boardBottom2 - bottomBarHeight, 176, 208);
          paramGraphics.drawImage(frameImage, 0, 0, 20);
        }
      
      if (mode == 8) {
    	break;
      }
      
      paintBackground(paramGraphics);
      paintMenu(paramGraphics);
      
      if ((cheatEnabled) && (gameState != 15)) {
        paramGraphics.setClip(0, 0, 176, 208);
        font.drawText(paramGraphics, "CHEATED", 0, level2 + 5, 20);
      }
      break;
    case 3:
      paintBackground(paramGraphics);
      paintMenu(paramGraphics);
      break;

    case 2:
      // Nothing is painted in this state until gameOver is set.
      if (gameOver)
      {
        paintScreen(paramGraphics);
        if((gameState != 1)&&
            (gameState != 2)&&
            (gameState != 15))
          drawBevelRaised(paramGraphics, 165, 201);
        if (cheatEnabled)
        {
          paramGraphics.setClip(0, 0, 176, 208);
          paramGraphics.setColor(0);
          paramGraphics.drawString(String.valueOf(cursorIndex), boardX3, boardY2 + 200 - 10, 20);
        }
      }
      break;
    case 4:
      drawBoard(paramGraphics, true);
      break;
    }
  }
  
  private void repaintStub()
  {
    repaint();
    serviceRepaints();
  }
}
