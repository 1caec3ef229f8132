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
	public PlayField activeDialog = null;
	public static byte appState = 0;
	public static byte menuScreen = 0;
	public static byte gameState = 0;
	public static byte pendingGameState;
	  public static byte pendingAppState;
	  private static long eventTime;
	  private long blinkPhase = 0L;
	  private boolean blinkOn = false;
	  private long confirmBlinkPhase = 0L;
	  private boolean confirmBlinkOn = false;
	  private long confirmBlinkCount = 0L;
	  private boolean acceptInput = true;
	
    public static Image firstLogo;
    public static int firstLogoX;
    public static int firstLogoY;
    public static int firstLogoHeight;
    public int firstLogoWidth = 85; 
    public static Image secondLogo;
    public static int secondLogoX;
    public static int secondLogoY;
    public static int secondLogoWidth;
    public static int secondLogoHeight;
    public static int animOffset;
    public static long lastStepTime;
    public static int introStep = 0;
    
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
		public static boolean keyRepeat = false;
		public static long lastKeyTime;

	private static Image splashImage;
	  public static Image menuBackground;
	  public static Image titleBanner;
	  public static Image extraColorImage;
	  public static int[] pixelBuffer = new int[36608];
	  public static String menuMusic = "menu.mid";
	  public static int menuMusicHandle = -1;
	  public static boolean menuMusicLoaded = false;
	  public static String gameMusic = "ingame.mid";
	  public static int gameMusicHandle = -1;
	  public static boolean gameMusicLoaded = false;
	  public static byte screenFlags = 0;
	  public static int bottomBarHeight;
	  /**
	   * Static fields are initialised in textual order, so bottomBarHeight is still 0 here and
	   * this starts as 208. loadMenuAssets recomputes it from the font.
	   */
	  public static int bottomBarTop = 208 - bottomBarHeight;
	  /**
	   * Entry 2 is the Mid.optionItems array itself, so a change to either is seen in both.
	   */
	  public static short[][] screenItems = {
	    { 8, 15, 40, 11, 12, 10, 13, 14 }, { 15, 16 }, Mid.optionItems, { 17, 18 }, { 21, 22 }, { 19, 20 },{ 27, 15, 10, 28 }, new short[0] };
	  
	  public static short[] 
			    currentItems;
			
			  public static int firstVisible = 0;
			  
			  public static int lastVisible = 0;
			  public static int selectedItem = 0;
			  
			public static byte[] screenHistory = new byte[4];
			  
			  public static byte[] flagsHistory = new byte[4];
			  
			  public static byte[] scrollHistory = new byte[4];
			  
			  public static int historyDepth = -1;
			  
			  public static int headerHeight = 0;
			  
			  public static int visibleRows = 4;
			  
			  /**
			   * headerHeight is still 0 at class init, so this starts at 0 and menuAreaHeight at 208 until
			   * loadMenuAssets sets them.
			   */
			  public static int menuAreaTop = headerHeight;
			  
			  public static int menuAreaHeight = 208 - menuAreaTop - bottomBarHeight;
			  
			  public static int contentY;
			  
			  public static int listHeight;
			  
			  public static int rowGap = 20;
			  
			  public static int loadProgress = 0;
			  
			  public static int loadSteps = 0;
			  
			  public static boolean loading = false;
			  
			 public static int showCount = 0;
			  
			  public static int hideCount = 0;
			  
			  public boolean menuLoaded = false;
			  public boolean gameLoaded = false;
			  public boolean stepPainted = false;
			  public static long currentTime = 0L;
	public int codeIndex = 0;
    public boolean cheatEnabled = false;
    public char[] cheatCode = { '1', '9', '8', '0' };
	private static final int[] chargeBarColors = new int[] {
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
	 * Eight four-colour palettes. chargeBarColors has ten entries and is not part of this table.
	 */
	private static int[][] gemPalettes = { paletteSecond, paletteThird, paletteFourth, paletteFifth, paletteSixth, paletteSeventh, paletteEighth, paletteNinth };
	  
      private static byte initialColorCount = 3;
      private static byte maxColorCount = 8;
      private static byte colorCount = initialColorCount;
	  
	  private static final int[] levelSpeeds = {1000, 1140, 1333, 1600};
	  
	  private static final long[] stageDurations = {120000L, 90000L, 70000L, 50000L, 40000L, 30000L, 30000L};
	  
	  private static int baseDelay = 1000;
	  
	  private static int flashDuration = 200;
	  
	  private static boolean gameInitialized = false;
	  public static long elapsedTicks = 0L;
	  
	  public static long stageElapsed = 0L;

	  private static long stageTimeLeft = 0L;
	  
	  private static long chargeDuration = 45000L;
	  private static long chargeTimer = 0L;
	  
	  private static boolean stageTimeUp = false;
	  
	  private static byte chargeCount = 1;
	  
	  private static byte currentCombo = 0;
	  
	  private static String comboText;
	  
	  private static byte clearedGroupSize = 0;
	  
	  private static byte maxCombo = 0;
	  
	  private static byte largestGroup = 0;
	  
	  private static byte stagesCleared = 0;
	  
	  private static int bestCombo = 0;
	  
	  private static int bestScore = 0;
	  
	  private static int bestBlocks = 0;
	  
	  private static int bestStages = 0;
	  
	  private static int playCount = 0;
	  
	  public static boolean hintsEnabled;
	  
	  private static boolean moveHintShown;
	  
	  private static int groupHintState = 0;
	  
	  private static boolean timeHintShown;
	  
	  private static boolean chargeHintShown;
	  
	  private static int firePromptsLeft = 3;
	  
	  private static boolean smallPromptOn = false;
	  
	  private static boolean largePromptOn = false;
	  
	  private static int promptBlinkStep = 0;
	  
	  private static long lastPromptBlink = 0L;
	  
	  private static int score = 0;
	  
	  private static int matchPoints = 0;
	  
	  private static int lastPointsGain = 0;
	  
	  private static int stageIndex = 0;
	  
	  private static int pendingColorAdds = 0;
	  
	  private static int turnCounter = 0;
	  
	  private static long stateStart;
	  
	  private static short boardType;
	  
	  private static int dropSpeed;
	  
	  private static int dropMultiplier = 1;
	  
	  private static int baseX;
	  
	  private static int baseY;
	  
	  private static int previewPieceX;
	  
	  private static int previewPieceY;
	  
	  private static int previewBoxX;
	  
	  private static int previewBoxY;
	  
	  private static int previewBoxWidth;
	  
	  private static int previewBoxHeight;
	  
	  private static int spawnCell;
	  
	  private static int twistAnimationX;
	  
	  private static int twistAnimationY;
	  
	  private static int goAnimationX;
	  
	  private static int goAnimationY;
	  
	  private static int speedUpAnimationX;
	  
	  private static int speedUpAnimationY;
	  
	  private static int boardScreenX;
	  
	  private static int boardScreenY;
	  
	  private static int extraColorImageX;
	  
	  private static int extraColorImageY;
	  
	  private static int extraColorImageWidth;
	  
	  private static int extraColorImageHeight;
	  
	  private static int comboX;
	  
	  private static int comboY;
	  
	  private static int digitX;
	  
	  private static int digitY;
	  
	  private static int gameOverAnimationX;
	  
	  private static int gameOverAnimationY;
	  
	  private static byte[] playGrid = new byte[200];
	  
	  private static byte[] cellLinks = new byte[200];
	  
	  private static boolean[] cellVisited = new boolean[200];
	  
	  private static boolean[] cellMarked = new boolean[200];
	  
	  private static boolean redraw;
	  
	  private static boolean boardDirty;
	  
	  private static boolean hasCleared;
	  
	  private static boolean groupsScored;
	  
	  private static boolean timeTextDirty;
	  
	  private static boolean chargeBarDirty;
	  
	  private static boolean boardVisible;
	  
	  private static boolean dropIconDirty;
	  
	  private static boolean chargeBoxLit;
	  
	  private static boolean fireReadyPulse;
	  
	  private static boolean flashing;
	  
	  private static boolean extraColorBlinkOn;
	  
	  private static int timeBlinkStyle = 0;
	  private static int gainBlinkStyle = 0;
	private static int previewFrameX;
	
	private static int previewFrameY;
	
	private static int statsFrameX;
	
	private static int statsFrameY;
	  private static int statsPanelX;
	  private static int statsPanelY;
	  private static int statsPanelWidth;
	  private static int statsPanelHeight;
	  private static int farSlotX;
	  private static int farSlotY;
	  private static int farSlotWidth;
	  private static int farSlotHeight;
	  private static int middleSlotX;
	  private static int middleSlotY;
	  private static int middleSlotWidth;
	  private static int middleSlotHeight;
	  private static int timeFrameX;
	  private static int timeFrameY;
	  private static int timeBoxX;
	  private static int timeBoxY;
	  private static int timeBoxWidth;
	  private static int timeBoxHeight;
	  private static int barFrameX;
	  private static int barFrameY;
	  private static int barClipX;
	  private static int barClipY;
	  private static int barClipW;
	  private static int barClipH;
	  private static int nearSlotX;
	  private static int nearSlotY;
	  private static int iconX;
	  private static int iconY;
	  private static int barCount;
	  private static int barValue;
	  private static int barDivisor;
	  
	  private static int dropAccum = 0;
	  
	  private static PieceState currentPiece;
	  
	  private static PieceState previewPiece;
	  
	  private static PieceState queuedPiece;
	  
	  private static int[] lastDrawnCells = { -1, -1, -1, -1 };
	  
	  private static int[] groupSizes = new int[200];
	  
	  private static int[] unscoredGroupSizes = new int[200];
	  
	  private static int[] dimOverlay = new int[20000];
	  
	  private static int[] longTrailAbove = new int[200];
	  
	  private static int[] longTrailLeft = new int[200];
	  
	  private static int[] longTrailRight = new int[200];
	  
	  private static int[] longTrailBelow = new int[200];
	  
	  private static int[] shortTrailAbove = new int[100];
	  
	  private static int[] shortTrailLeft = new int[100];
	  
	  private static int[] shortTrailRight = new int[100];
	  
	  private static int[] shortTrailBelow = new int[100];
	  
	  private long clearFlashPhase;
	  
	  private int clearFlashCount;
	  
	  private long timeBlinkPhase = 0L;
	  
	  private long gainBlinkPhase = 0L;
	  
	  private long extraColorBlinkPhase;
	  
	  private int extraColorBlinkCount;
	  
	  private int barFlashCount = 0;
	  
	  private long lastToggle = 0L;
	  
	  private int gameOverBlinkCount = 0;
	  
	  private boolean flashToggle = false;
	  
	  private long gameOverBlinkPhase = 0L;
	  
	  private int fillAmount = 0;

	  private int backgroundIndex = 0;
	  
	  private static int[] markerIndex = new int[40];
	  
	  private static int[] markerColor = new int[40];
	  
	  private static int[] markerSize = new int[40];
	  
	  private static long[] markerStepTime = new long[40];
	  
	  private static int[] labelIndex = new int[40];
	  
	  private static int[] labelValue = new int[40];
	  
	  private static int[] labelPieceWidth = new int[40];
	  
	  private static int[] labelDy = new int[40];
	  
	  private static int[] labelDx = new int[40];
	  
	  private static boolean trailVisible = false;
	  
	  private static int trailSide = -1;
	  
	  private static int trailLength = 0;
	  
	  private static long trailFadeStart = 0L;
	  
	  private static Image gameBackground;
	  
	  private static SpriteSheet[] fonts = new SpriteSheet[4];
	  
	  private static SpriteSheet[] bigNumberFonts = new SpriteSheet[4];
	  
	  private static Sprite gameBoxes;
	  
	  private static Sprite goAnimation;
	  
	  private static Sprite twistAnimation;
	  
	  private static Sprite panelIcons;
	  
	  private static Sprite speedUpAnimation;
	  
	  private static Sprite comboAnimation;
	  
	  private static Sprite gameOverAnimation;
	  
	  public static boolean gameLoopRunning = false;
	  public static boolean frameUpdated = false;
	  public static long lastPlayTime = 0L;
	  public static long bestTime = 0L;
	  public static long lastT;
	  public static int accumulatedTime;
	  
	  /**
	   * Sine of 0 to 90 degrees scaled by 1024 and indexed by degree. sineTable[30] is 511, about
	   * half of 1024.
	   */
	  public static final int[] sineTable = { 0, 17, 35, 53, 71, 89, 107, 124,142, 160, 177, 195, 212, 230, 247, 265,  282, 299, 316, 333, 350, 366, 383, 400,416, 432, 448, 464, 480, 496, 511, 527,542, 557, 572, 587, 601, 616, 630, 644,658, 671, 685, 698, 711, 724, 736, 748,760, 772, 784, 795, 806, 817, 828, 838,848, 858, 868, 877, 886, 895, 904, 912,920, 928, 935, 942, 949, 955, 962, 968,973, 979, 984, 989, 993, 997, 1001, 1005,1008, 1011, 1014, 1016, 1018, 1020, 1021, 1022,1023, 1023, 1024 }; 
	  
	  private static int[] crcTable;
	  
	  public static Random rnd = new Random();
	  
	  public static String[] highScoreLines;
	  
	  public static MenuItem[] scoreEntries;
	  
	  public static int playerRank;
	  
	  public static byte[] wipeSquares;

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
  }
private void loadTitleImages() {
	  loading = true;
	  loadSteps = 3;
	  loadProgress = 0;
	  repaintLoading();
    
	  secondLogo = ResourceLoader.loadImage("playw.png");
	  // secondLogoWidth holds the image width and secondLogoHeight its height. 88 and 104 are the centre
	  // of the 176 x 208 area that paint fills, so a 100-pixel-wide image gets secondLogoX = 38.
	  secondLogoWidth = secondLogo.getWidth();
	  secondLogoHeight = secondLogo.getHeight();
	  secondLogoX = 88 - (secondLogoWidth >> 1);//以中心点定位
	  secondLogoY = 104 - (secondLogoHeight >> 1);//以中心点定位
	  repaintLoading();
    
	  // With the logo, firstLogoWidth keeps its preset 85 as the width used for centring. Without it, both
	  // images are the same and the measured width is used.
	  if(Mid.showOperatorLogo) {
	    firstLogo = ResourceLoader.loadImage("zed.png");
	  } else {
	    firstLogo = secondLogo;
	    firstLogoWidth = firstLogo.getWidth();
	  } 
	  firstLogoHeight = firstLogo.getHeight();
	  firstLogoX = 88 - (firstLogoWidth >> 1);
	  firstLogoY = 104 - (firstLogoHeight >> 1);
	  repaintLoading();
	  loading = false;
	}
    
  private static void releaseImages(){
    secondLogo = null;
    firstLogo = null;
    // The references are cleared first so the collection can reclaim both images.
    System.gc();
  }
  private void loadSplash(){
    loading = true;
    if(splashImage != null)
      return;
    loadSteps = 2;
    loadProgress = 0;
    repaintLoading();
    splashImage = ResourceLoader.loadImage("splash.png");
    repaintLoading();
  }
  private static void releaseSplash(){
    splashImage = null;
  }
  private void loadFont(){
    loading = true;
    loadSteps = 2;
    // loadSteps is the number of repaintLoading calls this loader makes. paint ends the loading
    // screen once loadProgress reaches it.
    loadProgress = 0;
    repaintLoading();
    
    int[][] tints = { { 16777215, 16777216 }, { 15353856, 16777216 } };
    font = SpriteSheet.loadTinted(ResourceLoader.getInstance().loadBytes("font.nfont"), tints);
    repaintLoading();
  }
  private void loadMenuAssets(){
    if(menuLoaded)
      return;
    loading = true;
    loadSteps = 6;
    loadProgress = 0;
    repaintLoading();
    
    repaintLoading();

    menuBackground = ResourceLoader.loadImage("m_bg.png");
    repaintLoading();
    
    titleBanner = ResourceLoader.loadImage("blocktwistdrop.png");
    repaintLoading();
    
    // This needs font, so loadFont must run first. With a line height of 10, headerHeight and
    // bottomBarHeight are 12, bottomBarTop is 196, menuAreaTop is 16 and menuAreaHeight is 208 - 12 -
    // 12 - 8 = 176.
    headerHeight = font.lineHeight + 2;
    bottomBarHeight = font.lineHeight + 2;
    bottomBarTop = 208 - bottomBarHeight;
    menuAreaTop = headerHeight + 4;
    menuAreaHeight = 208 - headerHeight - bottomBarHeight - 8;
    rowGap = font.gap << 1;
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
    long freeBefore = Runtime.getRuntime().freeMemory();
    // At most ten passes with a 300 ms sleep each, so this can block the caller for about three
    // seconds.
    for (int i = 0; i < 10; i++) {
      System.gc();
      try{
        Thread.sleep(300L);
      } catch (Exception e){
        e.printStackTrace();
      }
      // stop as soon as a pass leaves no more free memory than there was at the start
      if (Runtime.getRuntime().freeMemory() <= freeBefore){
        break;
      }
    }
  }
  private static void pauseForGc(){
    System.gc();
    try{
      Thread.sleep(100L);
    }catch(Exception e){
      e.printStackTrace();
    }
  }
  private static Image loadImage(String name){
    Image image = null;
    // Up to ten attempts, each preceded by a GC pause. An OutOfMemoryError or exception runs the
    // longer collectGarbage before the next try. A call that returns without throwing ends the
    // loop even if its result is null, and after ten failures null is returned.
    for (int i = 0; i < 10; i++){
      if (image != null){
        break;
      }
      try{
        pauseForGc();
        image = ResourceLoader.loadImage(name);
        collectGarbage();
      }catch(OutOfMemoryError|Exception e){
        collectGarbage();
        continue;
      }
      break;
    }
    return image;
  }

  private static SpriteSheet loadSpriteSheet(String name, int[][] tints){
    SpriteSheet loaded = null;
    // This uses the same retry scheme as loadImage. A null tint table loads the sheet untinted.
    for (int i = 0; i < 10;i++){
      if (loaded != null){
        break;
      }
      try{
        pauseForGc();
        if (tints == null)
        {
          loaded = SpriteSheet.load(ResourceLoader.getInstance().loadBytes(name));
        }else{
          loaded = SpriteSheet.loadTinted(ResourceLoader.getInstance().loadBytes(name), tints);
        }
      } catch(OutOfMemoryError|Exception e){
        collectGarbage();
        continue;
      }
      break;
    }
    return loaded;
  }

  private static Sprite loadAnimation(String name){
    Sprite sprite = null;
    // This uses the same retry scheme, but after a failure it only waits with pauseForGc instead
    // of the longer collectGarbage.
    for (int i = 0; i < 10; i++){
      if (sprite != null){
        break;
      }
      try{
        pauseForGc();
    	sprite = new Sprite(ResourceLoader.getInstance().loadBytes(name));
      }catch(OutOfMemoryError|Exception e){
        pauseForGc();
        continue;
      }
      break;
    }
    return sprite;
  }

  private void loadGameAssets(){
    if (gameLoaded)
      return;
    pauseForGc();
    loading = true;
    loadSteps = 12;
    loadProgress = 0;
    repaintLoading();

    repaintLoading();
    
    backgroundIndex = 0;
    // backgroundIndex 0 selects gameback3.png, the first entry of backgroundNames.
    gameBackground = loadImage(backgroundNames[backgroundIndex]);
    repaintLoading();
    int[][] tints = { { 16777215, 16777216 }, { 15353856, 16777216 } };
    fonts[0] = SpriteSheet.loadTinted(ResourceLoader.getInstance().loadBytes("numbers.nfont"), tints);
	bigNumberFonts[0] = loadSpriteSheet("bignumbers.nfont", null);
    // Index 0 holds the unrotated fonts loaded above. Index i uses entry i - 1 of the name tables,
    // so fonts[1] is numbers90.nfont. Only the small numbers are tinted.
    for (int i = 1; i < 4; i++){
      fonts[i] = loadSpriteSheet(numberFontNames[(i - 1)], tints);
      bigNumberFonts[i] = loadSpriteSheet(bigNumberFontNames[(i - 1)], null);
    }
    repaintLoading();
    
    gameBoxes = loadAnimation("gameboxes.ajo");
    repaintLoading();

	goAnimation = loadAnimation("go.ajo");
    repaintLoading();
    
	twistAnimation = loadAnimation("twistanim.ajo");
    repaintLoading();
    
	panelIcons = loadAnimation("blockdrop.ajo");
    repaintLoading();
    
	speedUpAnimation = loadAnimation("speedup.ajo");
    repaintLoading();
    
	comboAnimation = loadAnimation("combo.ajo");
    repaintLoading();
    
    extraColorImage = loadImage("extracolor.png");
    repaintLoading();
    
	gameOverAnimation = loadAnimation("readygover.ajo");
    // Shift binds more loosely than subtraction, so these are (176 - w) >> 1 and (208 - h) >> 1,
    // taken from the first frame. A 40-pixel-high frame gives gameOverAnimationY = 84.
    gameOverAnimationX = 176 - gameOverAnimation.frameWidth(0) >> 1;
    gameOverAnimationY = 208 - gameOverAnimation.frameHeight(0) >> 1;
    repaintLoading();
    
    gameLoaded = true;
    loading = false;
  }
  private static void loadTextAssets(){
    
    menuLabels = readLines("lang.dat");
    for (int i = 0; i < menuLabels.length; i++) {
      // Labels are kept upper-cased.
      menuLabels[i] = menuLabels[i].toUpperCase();
    }
    
    highScoreLines = readLines("highscores.dat");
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
        return buffer.toString();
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
        return buffer.toString();
    }
}
private static String[] readLines(String fileName){
    String[] lines = null;
    byte[] data;
    try{
      data = ResourceLoader.getInstance().loadBytes(fileName);
      Vector lineList = new Vector();
      ByteArrayInputStream input = new ByteArrayInputStream(data);
      ByteArrayOutputStream lineBytes = new ByteArrayOutputStream();
      int li;
      while ((li = input.read()) != -1) {
        // Lines are split on byte 10 before UTF-8 decoding. This works because that byte never
        // occurs inside a multi-byte UTF-8 sequence. Bytes after the last newline make the last
        // line.
        if (li != 10) {
          lineBytes.write(li);
        }
        if (li == 10) {
          lineList.addElement(new String(lineBytes.toByteArray(), "UTF-8"));
          lineBytes.reset();
        }
      }
      if (lineBytes.size() > 0) {
        lineList.addElement(new String(lineBytes.toByteArray(), "UTF-8"));
      }
      lines = new String[lineList.size()];
      for (li = 0; li < lineList.size(); li++) {
        lines[li] = ((String)lineList.elementAt(li));
        // A caret in the file marks a line break inside one entry. A trailing carriage return from
        // CRLF endings is stripped afterwards.
        lines[li] = replaceAll(lines[li], "^", "\n");
        if (lines[li].endsWith("\r")) {
          lines[li] = lines[li].substring(0, lines[li].length() - 1);
        }
      }
    } catch (Exception e) {
    }
    // Exceptions are swallowed, so the result is null if the failure came before the array was
    // allocated.
    return lines;
  }


  private static boolean loadBestRecords(){
	DataInputStream record = Mid.openRecord("savedgame");
    if (record == null){
      return false;
    }
    try{
      // Fields are read in the order saveBestRecords writes them, and the trailing boolean it appends is
      // not read. If a read fails midway, the fields already read keep their new values while the
      // method returns false.
      bestScore = record.readInt();
      bestCombo = record.readInt();
      bestBlocks = record.readInt();
      bestStages = record.readInt();
    }catch(IOException e){
      return false;
    }
    return true;
  }
  
  private static void saveBestRecords(){
    try{
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream data = new DataOutputStream(buffer);
      data.writeInt(bestScore);
      data.writeInt(bestCombo);
      data.writeInt(bestBlocks);
      data.writeInt(bestStages);
      data.writeBoolean(true);
      // The record is written before data is closed. DataOutputStream passes each writeInt
      // straight to the byte stream, so the bytes are already there.
      Mid.writeRecord("savedgame", buffer);
      data.close();
      buffer.close();
    }catch(Exception e){
      e.printStackTrace();
    }
  }

    public final void showNotify(){
        // Resetting multi-tap input drops any key that was half-entered before the visibility
        // change.
        input.reset();
        // When visibility changes during appState 2, any state other than 1, 2 and 15 is moved to
        // screen 6 with pending state 3.
        if((appState == 2)&&
    	    (gameState != 1)&&
    	    (gameState != 2)&&
    	    (gameState != 15))
        { 
            setAppState((byte)3);
            setScreen((byte)6, (byte)1, currentTime);
        }
    	showCount++;
    }
    public final void hideNotify(){
    	input.reset();
	    if((appState == 2)&&
	       (gameState != 1)&&
	       (gameState != 2)&&
	       (gameState != 15))
	    {  
	        setAppState((byte)3);
	        setScreen((byte)6, (byte)1, currentTime);
	    }
    	SoundPlayer.getInstance();
    	// This stops the current sound by its id and then all others, and marks sound as inactive.
    	SoundPlayer.stop(SoundPlayer.playingHandle());
    	SoundPlayer.getInstance().stopAll();
    	Mid.soundOn = false;
    	hideCount++;
    }
public final void paint(Graphics g) {
    if (!gameLoopRunning)
    {
      // Graphics.setColor ignores the top byte, so this fills the area black.
      g.setColor(-16777216);
      g.fillRect(0, 0, 176, 208);
      return;
    }
    
    if (loading)
    {
      paintLoading(g);
      // Reaching the loader's step count is what clears loading. Until then every repaint shows
      // the loading screen.
      if (loadProgress >= loadSteps) {
        loading = false;
      }
      return;
    }
    
    // A non-null activeDialog takes over all painting, whatever appState is.
    if (activeDialog != null)
    {
      paintBackground(g);
      activeDialog.paint(g);
      return;
    }
    
    switch (appState)
    {
    case 0:
      paintIntro(g);
      break;
    case 1:
      // In menuScreen 8, blinkOn alternates two frames. When it is off, the splash and the label in the
      // bottom bar are drawn. When it is on, only the bar region of the splash is redrawn, which
      // hides the label.
      if (menuScreen == 8)
        if (!blinkOn) {
          g.setClip(0, 0, 176, 208);
          // Anchor 20 is Graphics.TOP | Graphics.LEFT.
          g.drawImage(splashImage, 0, 0, 20);
          font.drawStringBox(g, menuLabels[39], 0, bottomBarTop - bottomBarHeight, 176, bottomBarHeight, 3);
        } else {
          g.setClip(0, bottomBarTop - bottomBarHeight, 176, 208);
          g.drawImage(splashImage, 0, 0, 20);
        }
      
      if (menuScreen == 8) {
    	break;
      }
      
      paintBackground(g);
      paintMenu(g);
      
      if ((cheatEnabled) && (gameState != 15)) {
        g.setClip(0, 0, 176, 208);
        font.drawString(g, "CHEATED", 0, headerHeight + 5, 20);
      }
      break;
    case 3:
      paintBackground(g);
      paintMenu(g);
      break;

    case 2:
      // Nothing is painted in this state until gameInitialized is set.
      if (gameInitialized)
      {
        paintScreen(g);
        if((gameState != 1)&&
            (gameState != 2)&&
            (gameState != 15))
          drawDownArrow(g, 165, 201);
        if (cheatEnabled)
        {
          g.setClip(0, 0, 176, 208);
          g.setColor(0);
          g.drawString(String.valueOf(colorCount), boardScreenX, boardScreenY + 200 - 10, 20);
        }
      }
      break;
    case 4:
      drawWipe(g, true);
      break;
    }
  }
  
  private void repaintNow()
  {
    repaint();
    serviceRepaints();
  }


   private void paintIntro(Graphics g) {
      this.stepPainted = false;
      // Each stage of the logo animation is one value; advanceStep moves the counter forward.
      switch(introStep) {
      case 1:
         if(Mid.showImage) {
            g.setColor(-6369778);
            g.fillRect(0, 0, 176, 208);
            // Anchor 20 is TOP | LEFT (16 + 4), so origin is the image's top-left corner.
            g.drawImage(firstLogo, firstLogoX, firstLogoY, 20);
         } else {
            g.setColor(-26368);
            g.fillRect(0, 0, 176, 208);
         }
         break;
      case 2:
         g.setColor(0);
         if(Mid.showImage) {
            fillCornerTriangle(g, firstLogoX + firstLogoWidth - 14, firstLogoY + firstLogoHeight, 14);
         }
         // animOffset is fixed point with 10 fractional bits. For example, 5120 >> 10 makes each
         // edge overshoot the box by 5 px on both ends.
         g.drawLine(firstLogoX - (animOffset >> 10), firstLogoY, firstLogoX + firstLogoWidth + (animOffset >> 10), firstLogoY);
         g.drawLine(firstLogoX - (animOffset >> 10), firstLogoY + firstLogoHeight, firstLogoX + firstLogoWidth + (animOffset >> 10), firstLogoY + firstLogoHeight);
         g.drawLine(firstLogoX, firstLogoY - (animOffset >> 10), firstLogoX, firstLogoY + firstLogoHeight + (animOffset >> 10));
         g.drawLine(firstLogoX + firstLogoWidth, firstLogoY - (animOffset >> 10), firstLogoX + firstLogoWidth, firstLogoY + firstLogoHeight + (animOffset >> 10));
         break;
      case 3:
         // Blacks out one of the eight regions around the logo box per step
         g.setClip(0, 0, 176, 208);
         g.setColor(0);
         // Only 0..7 select a region. Any other value ends the stage without drawing.
         switch(animOffset) {
         case 0:
            g.fillRect(0, firstLogoY + firstLogoHeight, firstLogoX, 208 - (firstLogoY + firstLogoHeight));
            break;
         case 1:
            g.fillRect(firstLogoX, 0, firstLogoWidth, firstLogoY);
            break;
         case 2:
            g.fillRect(firstLogoX + firstLogoWidth, firstLogoY + firstLogoHeight, 176 - (firstLogoX + firstLogoWidth), 208 - (firstLogoY + firstLogoHeight));
            break;
         case 3:
            g.fillRect(firstLogoX + firstLogoWidth, 0, 176 - (firstLogoX + firstLogoWidth), firstLogoY);
            break;
         case 4:
            g.fillRect(0, firstLogoY, firstLogoX, firstLogoHeight);
            break;
         case 5:
            g.fillRect(firstLogoX, firstLogoY + firstLogoHeight, firstLogoWidth, 208 - (firstLogoY + firstLogoHeight));
            break;
         case 6:
            g.fillRect(0, 0, firstLogoX, firstLogoY);
            break;
         case 7:
            g.fillRect(firstLogoX + firstLogoWidth, firstLogoY, 176 - (firstLogoX + firstLogoWidth), firstLogoHeight);
            break;
         default:
            // Every normal return leaves stepPainted true, including this early exit.
            this.stepPainted = true;
            return;
         }
         break;
      case 4:
         g.setColor(0);
         drawLineGrid(g, firstLogoX, firstLogoY, firstLogo.getWidth(), firstLogoHeight);
         break;
      case 5:
         g.setColor(0);
         g.drawImage(secondLogo, secondLogoX, secondLogoY, 20);
         drawLineGrid(g, secondLogoX, secondLogoY, secondLogoWidth, secondLogoHeight);
         break;
      case 6:
         g.setColor(0);
         g.drawImage(secondLogo, secondLogoX, secondLogoY, 20);
      }

      this.stepPainted = true;
   }

   private static void fillCornerTriangle(Graphics g, int startX, int startY, int size) {
      for(int i = 0; i < size; ++i) {
         // Row i is drawn i pixels higher and starts i pixels further right, giving a triangle.
         // With size 14, the bottom row spans 14 px and the top row 1 px.
         g.drawLine(startX + i, startY - i, startX + size, startY - i);
      }

   }

   private static void drawLineGrid(Graphics g, int x, int y, int w, int h) {
      // Lines go every 2 px, so an odd height or width loses its last pixel. For example, h = 7
      // gives lines at y, y+2 and y+4.
      int rows = h >> 1;

      for(int row = 0; row < rows; ++row) {
         g.drawLine(x, y + (row << 1), x + w, y + (row << 1));
      }

      int cols = w >> 1;

      for(int col = 0; col < cols; ++col) {
         g.drawLine(x + (col << 1), y, x + (col << 1), y + h);
      }

   }

   private void paintMenu(Graphics g) {
      g.setClip(0, 0, 176, 208);
      if(menuScreen == 0) {
         // Anchor 3 is HCENTER | VCENTER; headerHeight >> 1 centres the title in a header of height
         // headerHeight.
         g.drawImage(titleBanner, 88, headerHeight >> 1, 3);
      } else {
         if(appState == 3) {
            g.drawRGB(pixelBuffer, 0, 176, 0, 0, 176, headerHeight, true);
         }

         font.setStyle(1);
         font.drawString(g, menuLabels[menuScreen], 88, headerHeight >> 1, 3);
      }

      drawDivider(g, headerHeight);
      int currentY = contentY;
      if(appState == 3) {
         int bandY = currentY - font.lineHeight;
         // The band reaches one line height above the first item and one below the list.
         int selectH = listHeight + (font.lineHeight << 1);
         drawDividerBelow(g, bandY);
         g.drawRGB(pixelBuffer, 0, 176, 0, bandY, 176, selectH, true);
         drawDivider(g, bandY + selectH);
      } else if(menuScreen == 7) {
         this.paintStats(g, true);
      }

      for(int i = firstVisible; i <= lastVisible; ++i) {
         g.setClip(0, 0, 176, 208);
         if(menuScreen == 2) {
            if(i == selectedItem) {
               font.setStyle(1);
               font.drawString(g, Mid.listItems[i], 88, currentY, 17);
            } else {
               font.setStyle(0);
               font.drawString(g, Mid.listItems[i], 88, currentY, 17);
            }
         } else if(i == selectedItem) {
            // (lineHeight - 9) >> 1 centres the 9 px marker on the row. For example, lineHeight 15
            // gives 3.
            drawRightArrow(g, 10, currentY + (font.lineHeight - 9 >> 1));
            // Stays bold normally, and flashes with confirmBlinkOn while a choice is being confirmed.
            font.setStyle(this.acceptInput?1:(this.confirmBlinkOn?1:0));
            font.drawString(g, menuLabels[currentItems[i]], 22, currentY, 20);
         } else {
            font.setStyle(0);
            font.drawString(g, menuLabels[currentItems[i]], 22, currentY, 20);
         }

         currentY += font.lineHeight + rowGap;
      }

      if(firstVisible > 0 || menuScreen == 2 && selectedItem > 0) {
         // Only shown when entries lie above. x 84 centres the 9 px arrow on column 88. The y term
         // is a quarter of the spare height: ((menuAreaHeight - listHeight) >> 1) >> 1.
         drawUpArrow(g, 84, menuAreaTop + (menuAreaHeight - listHeight >> 1 >> 1) - 2);
      }

      if(lastVisible < currentItems.length - 1 || menuScreen == 2 && selectedItem < lastVisible) {
         // Same arrow placed above the bottom bar, shown only when entries lie below.
         drawDownArrow(g, 84, 208 - (bottomBarHeight + 4) - (menuAreaHeight - listHeight >> 1 >> 1) - 2);
      }

      drawDividerBelow(g, bottomBarTop);
      paintSoftkeys(g, screenFlags, false, false);
   }

   public static void drawDivider(Graphics g, int y) {
      g.setColor(16777215);
      g.fillRect(0, y, 176, 2);
      g.drawLine(0, y + 3, 176, y + 3);
   }

   public static void drawDividerBelow(Graphics g, int bottom) {
      g.setColor(16777215);
      g.drawLine(0, bottom - 4, 176, bottom - 4);
      g.fillRect(0, bottom - 2, 176, 2);
   }

   private void paintStats(Graphics g, boolean skipMenuGfx) {
      g.setClip(0, 0, 176, 208);
      if(!skipMenuGfx) {
         if(gameBackground == null && !this.menuLoaded) {
            g.setColor(-28416);
            g.fillRect(0, 0, 176, 208);
         } else if(this.menuLoaded) {
            paintBackground(g);
         } else {
            g.drawImage(gameBackground, 0, 0, 20);
         }

         g.drawRGB(pixelBuffer, 0, 176, 0, 0, 176, headerHeight, true);
         font.setStyle(1);
         font.drawString(g, menuLabels[34], 88, headerHeight >> 1, 3);
         drawDivider(g, headerHeight);
         drawDividerBelow(g, bottomBarTop);
         paintSoftkeys(g, 1, false, false);
      }

      // Four rows: (lineHeight + rowGap) << 2. For example, 12 + 20 gives 128 px.
      int panelH = font.lineHeight + rowGap << 2;
      // Centres the panel in the area below the header divider.
      int panelY = headerHeight + 4 + (menuAreaHeight - panelH >> 1);
      drawDividerBelow(g, panelY);
      g.setClip(0, 0, 176, 208);
      g.drawRGB(pixelBuffer, 0, 176, 0, panelY, 176, panelH, true);
      drawDivider(g, panelY + panelH);
      g.setClip(0, 0, 176, 208);
      // Half a row gap of padding above the first line.
      panelY += rowGap >> 1;
      font.setStyle(0);
      int x = 22;
      if(!skipMenuGfx) {
         font.drawString(g, menuLabels[35] + ": " + score, x, panelY, 20);
         panelY += rowGap + font.lineHeight;
         font.drawString(g, menuLabels[36] + ": " + largestGroup, x, panelY, 20);
         panelY += rowGap + font.lineHeight;
         font.drawString(g, menuLabels[37] + ": " + maxCombo, x, panelY, 20);
         panelY += rowGap + font.lineHeight;
         font.drawString(g, menuLabels[38] + ": " + stagesCleared, x, panelY, 20);
      } else {
         font.drawString(g, menuLabels[41] + ": " + bestScore, x, panelY, 20);
         panelY += rowGap + font.lineHeight;
         font.drawString(g, menuLabels[36] + ": " + bestBlocks, x, panelY, 20);
         panelY += rowGap + font.lineHeight;
         font.drawString(g, menuLabels[37] + ": " + bestCombo, x, panelY, 20);
         panelY += rowGap + font.lineHeight;
         font.drawString(g, menuLabels[42] + ": " + bestStages, x, panelY, 20);
      }

   }

   public static void drawDownArrow(Graphics g, int x, int y) {
      g.setClip(0, 0, 176, 208);

      for(int i = 0; i < 5; ++i) {
         // Rows of 9, 7, 5, 3 and 1 px, each moving one pixel right and down. This gives a
         // downward triangle with a black outline and a white fill.
         int len = 9 - (i << 1);
         if(i == 0) {
            g.setColor(0);
            g.drawLine(x + i, y + i, x + i + len - 1, y + i);
         } else if(i == 4) {
            g.setColor(0);
            g.drawLine(x + i, y + i, x + i, y + i);
         } else {
            g.setColor(0);
            g.drawLine(x + i, y + i, x + i + len - 1, y + i);
            g.setColor(16777215);
            g.drawLine(x + i + 1, y + i, x + i + len - 2, y + i);
         }
      }

   }

   public static void drawUpArrow(Graphics g, int x, int y) {
      g.setColor(16777215);
      g.setClip(0, 0, 176, 208);

      for(int i = 0; i < 5; ++i) {
         int len = 9 - (i << 1);
         if(i == 0) {
            g.setColor(0);
            // Same rows as drawDownArrow, but drawn from y+4 upward so the triangle points up.
            g.drawLine(x + i, y + (5 - i) - 1, x + i + len - 1, y + (5 - i) - 1);
         } else if(i == 4) {
            g.setColor(0);
            g.drawLine(x + i, y + (5 - i) - 1, x + i, y + (5 - i) - 1);
         } else {
            g.setColor(0);
            g.drawLine(x + i, y + (5 - i) - 1, x + i + len - 1, y + (5 - i) - 1);
            g.setColor(16777215);
            g.drawLine(x + i + 1, y + (5 - i) - 1, x + i + len - 2, y + (5 - i) - 1);
         }
      }

   }

   public static void paintBackground(Graphics g) {
      g.setClip(0, 0, 176, 208);
      if(appState == 3) {
         if(gameBackground == null) {
            g.setColor(-28416);
            g.fillRect(0, 0, 176, 208);
            return;
         }

         g.drawImage(gameBackground, 0, 0, 20);
      } else {
         g.setColor(0);
         g.fillRect(0, 0, 176, 208);
         if(menuBackground == null) {
            return;
         }

         g.drawImage(menuBackground, 0, 0, 20);
      }

   }

   private static void drawRightArrow(Graphics g, int x, int y) {
      g.setClip(0, 0, 176, 208);

      for(int i = 9; i > 0; i -= 2) {
         // Columns of 9, 7, 5, 3 and 1 px, moving right and down by (9 - i) >> 1 (0..4). This
         // gives a right-pointing marker.
         int offset = 9 - i >> 1;
         if(i == 9) {
            g.setColor(0);
            g.drawLine(x + offset, y + offset, x + offset, y + offset + i - 1);
         } else if(i == 1) {
            g.setColor(0);
            g.drawLine(x + offset, y + offset, x + offset, y + offset);
         } else {
            g.setColor(0);
            g.drawLine(x + offset, y + offset, x + offset, y + offset + i - 1);
            g.setColor(16777215);
            g.drawLine(x + offset, y + offset + 1, x + offset, y + offset + i - 2);
         }
      }

   }

   /**
    * flags is a bit mask. Bit 1 draws the left label (anchor 6 = VCENTER | LEFT). Bits 2, 4 and 8
    * draw right-anchored labels (anchor 10 = VCENTER | RIGHT). alternate swaps labels 29/30 for
    * 17/18.
    */
   public static void paintSoftkeys(Graphics g, int flags, boolean alternate, boolean clear) {
      if(clear) {
         g.setColor(0);
         g.fillRect(0, bottomBarTop, 176, bottomBarHeight);
      } else {
         g.drawRGB(pixelBuffer, 0, 176, 0, bottomBarTop, 176, bottomBarHeight, true);
      }

      if(appState == 3 || gameState == 15) {
         // Blends the same buffer over the bar a second time on these screens.
         g.drawRGB(pixelBuffer, 0, 176, 0, bottomBarTop, 176, bottomBarHeight, true);
      }

      font.setStyle(1);
      if((flags & 1) == 1) {
         if(alternate) {
            font.drawStringBox(g, menuLabels[17], 2, bottomBarTop, 172, bottomBarHeight, 6);
         } else {
            font.drawStringBox(g, menuLabels[29], 2, bottomBarTop, 172, bottomBarHeight, 6);
         }
      }

      if((flags & 2) == 2) {
         if(alternate) {
            font.drawStringBox(g, menuLabels[18], 2, bottomBarTop, 172, bottomBarHeight, 10);
         } else {
            font.drawStringBox(g, menuLabels[30], 2, bottomBarTop, 172, bottomBarHeight, 10);
         }
      }

      if((flags & 4) == 4) {
         font.drawStringBox(g, menuLabels[31], 2, bottomBarTop, 172, bottomBarHeight, 10);
      }

      if((flags & 8) == 8) {
         font.drawStringBox(g, menuLabels[32], 2, bottomBarTop, 172, bottomBarHeight, 10);
      }

   }

   private void paintLoading(Graphics g) {
      // Background and caption are drawn only at the first step. Later steps redraw just the bar
      // over the previous frame.
      if(loadProgress == 1) {
         if(this.menuLoaded) {
            g.drawImage(menuBackground, 0, 0, 20);
            drawDivider(g, headerHeight);
            drawDividerBelow(g, bottomBarTop);
         } else {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
         }

         if(font != null) {
            font.setStyle(1);
            font.drawString(g, "LOADING", 88, 100 - font.ascent - font.lineHeight, 17);
         }
      }

      g.setColor(0);
      g.fillRect(46, 100, 88, 6);
      g.setColor(0);
      g.fillRect(48, 102, 86, 2);
      g.setColor(16777215);
      // 86 / loadSteps is integer division done first, and loadSteps must be non-zero. For
      // example, 10 steps gives 8 px per step.
      g.fillRect(48, 102, loadProgress * (86 / loadSteps), 2);
   }

   private void updateGame() {
      byte restartMusic;
      // While MIDI has failed, any sound still reported as playing is stopped every tick.
      if(loading) {
         SoundPlayer.getInstance();
         if(SoundPlayer.playingHandle() != -1) {
            SoundPlayer.getInstance();
            SoundPlayer.stop(SoundPlayer.playingHandle());
         }
      }

      // One call stands for 40 ms of game time. All timers below measure against this clock.
      currentTime += 40L;
      this.processKeys();
      // Held keys repeat faster on some in-game boards
      if(appState == 2 && (boardType == 1 || boardType == 3)) {
         if(keyRepeat && currentTime - lastKeyTime >= 100L) {
            this.dispatchKey(lastChar);
            lastKeyTime = currentTime;
         }
      } else if(keyRepeat && currentTime - lastKeyTime >= 200L) {
         this.dispatchKey(lastChar);
         lastKeyTime = currentTime;
      }

      switch(appState) {
      case 0:
         this.updateIntro();
         return;
      case 1:
      case 3:
         if(!loading && Mid.soundOn) {
            // Wall-clock time is used here, not currentTime. After 29 s since lastPlayTime the
            // track is replayed even if the player still reports it.
            if(System.currentTimeMillis() - lastPlayTime > 29000L) {
               restartMusic = 1;
            } else {
               SoundPlayer.getInstance();
               if(SoundPlayer.playingHandle() == menuMusicHandle) {
                  restartMusic = 0;
               } else {
                  restartMusic = 1;
               }
            }

            if(restartMusic != 0) {
               if(!menuMusicLoaded) {
                  SoundPlayer.getInstance();
                  menuMusicHandle = SoundPlayer.load(menuMusic);
                  menuMusicLoaded = true;
               }

               playSound(menuMusicHandle);
            }
         } else {
            SoundPlayer.getInstance();
            if(SoundPlayer.playingHandle() != -1) {
               SoundPlayer.getInstance();
               SoundPlayer.stop(SoundPlayer.playingHandle());
            }
         }

         long ms;
         long tick;
         if(menuScreen == 8) {
            // After 5 s of game time the splash is released and the menu opens.
            if(currentTime - eventTime >= 5000L) {
               releaseSplash();
               loadMenuAssets();
               setScreen((byte)0, (byte)1, currentTime);
            }

            // The quotient's low bit flips every 400 ms, for example 0 to 399 gives 0 and 400 to
            // 799 gives 1. Each flip toggles blinkOn once.
            if((tick = (currentTime - eventTime) / 400L & 1L) != this.blinkPhase) {
               this.blinkPhase = tick;
               this.blinkOn = !this.blinkOn;
            }

            return;
         }

         if(!this.acceptInput) {
            // Blink the selected entry three times before running its command
            if((tick = (currentTime - eventTime) / 100L & 1L) != this.confirmBlinkPhase) {
               this.confirmBlinkPhase = tick;
               this.confirmBlinkOn = !this.confirmBlinkOn;
               if(this.confirmBlinkOn) {
                  ms = this.confirmBlinkCount;
                  this.confirmBlinkCount = ms + 1L;
                  // The command runs on the third on-phase. Starting from phase 0 with confirmBlinkOn
                  // false, that is 500 ms of game time.
                  if(this.confirmBlinkCount >= 3L) {
                     this.acceptInput = true;
                     this.handleCommand(currentItems[selectedItem]);
                  }
               }
            }

            return;
         }
         break;
      case 2:
         if(!loading && Mid.soundOn && this.gameLoaded) {
            // The same restart rule as the menu music, with a 75 s window.
            if(System.currentTimeMillis() - lastPlayTime > 75000L) {
               restartMusic = 1;
            } else {
               SoundPlayer.getInstance();
               if(SoundPlayer.playingHandle() == gameMusicHandle) {
                  restartMusic = 0;
               } else {
                  restartMusic = 1;
               }
            }

            if(restartMusic != 0) {
               if(!gameMusicLoaded) {
                  SoundPlayer.getInstance();
                  gameMusicHandle = SoundPlayer.load(gameMusic);
                  gameMusicLoaded = true;
               }

               playSound(gameMusicHandle);
            }
         } else {
            SoundPlayer.getInstance();
            if(SoundPlayer.playingHandle() != -1) {
               SoundPlayer.getInstance();
               SoundPlayer.stop(SoundPlayer.playingHandle());
            }
         }

         if(!gameInitialized) {
            loadGameAssets();
            reset();
            // The game screen is entered through the board switch: state 16 and screen 2 are
            // applied once advanceWipe finishes.
            setAppState((byte)4);
            initWipe(true);
            pendingAppState = 2;
            pendingGameState = 16;
         }

         updatePlay();
         break;
      case 4:
         if(advanceWipe()) {
            // Both values must be set before initWipe(false) so the new board sees the target
            // state.
            gameState = pendingGameState;
            appState = pendingAppState;
            initWipe(false);
         }
         break;
      }

   }

   private static void advanceStep(int cnt) {
      // Records when the stage last advanced, in game time.
      lastStepTime = currentTime;
      introStep += cnt;
   }

    private void updateIntro() {
        switch (introStep) {
            case 0:
                loadTitleImages();
                advanceStep(1);
                return;
            case 1:
                if (stepPainted && currentTime - lastStepTime > 1000L) {
                    if (Mid.introAnimation) {
                        advanceStep(1);
                        return;
                    } else {
                        advanceStep(2);
                        return;
                    }
                }
                break;
            case 2:
                animOffset += 1802;
                if (animOffset >> 10 > firstLogoX && animOffset >> 10 > firstLogoY) {
                    advanceStep(1);
                    animOffset = 0;
                    return;
                }
                break;
            case 3:
                if (stepPainted && currentTime - lastStepTime > 100L && animOffset < 8) {
                    animOffset++;
                    lastStepTime = currentTime;
                }
                if (Mid.introAnimation) {
                    if (animOffset >= 8 && currentTime - lastStepTime > 1000L) {
                        advanceStep(1);
                        return;
                    }
                } else if (animOffset >= 8) {
                    advanceStep(3);
                    return;
                }
                break;
            case 4:
                if (stepPainted && currentTime - lastStepTime > 100L) {
                    advanceStep(1);
                    return;
                }
                break;
            case 5:
                if (stepPainted && currentTime - lastStepTime > 100L) {
                    advanceStep(1);
                    return;
                }
                break;
            case 6:
                if (stepPainted && currentTime - lastStepTime > 1000L) {
                    advanceStep(1);
                    return;
                }
                break;
            case 7:
                releaseImages();
                loadFont();
                hintsEnabled = !loadBestRecords();
                loadTextAssets();
                loadMenuAssets();
                setScreen((byte) 3, (byte) 1, currentTime);
                setAppState((byte) 1);
                break;
        }

    }

    public final void setScreen(byte screen, byte flags, long time) {
        eventTime = time;
        if (screen == 8) {
            menuScreen = screen;
            screenFlags = flags;
            blinkPhase = (currentTime - eventTime) / 400L & 1L;
        } else {
            if ((flags & 4) == 4) {
                pushScreen();
            }
            selectedItem = 0;
            firstVisible = 0;
            menuScreen = screen;
            currentItems = screenItems[screen];
            screenFlags = flags;
            layoutItems();
        }

    }

    private static void popScreen() {
        firstVisible = scrollHistory[historyDepth] >> 4;
        selectedItem = scrollHistory[historyDepth] & 15;
        menuScreen = screenHistory[historyDepth];
        currentItems = screenItems[screenHistory[historyDepth]];
        screenFlags = flagsHistory[historyDepth];
        layoutItems();
        --historyDepth;
    }

    private static void layoutItems() {
        visibleRows = menuAreaHeight / (font.lineHeight + rowGap);
        if (visibleRows > currentItems.length) {
            visibleRows = currentItems.length;
        }

        listHeight = visibleRows * (font.lineHeight + rowGap) - rowGap;
        contentY = menuAreaTop + (menuAreaHeight - listHeight >> 1);
        updateVisibleRange();
    }

    private static void pushScreen() {
        ++historyDepth;
        if (historyDepth < 0) {
            historyDepth = 0;
        }

        screenHistory[historyDepth] = menuScreen;
        flagsHistory[historyDepth] = screenFlags;
        scrollHistory[historyDepth] = (byte) (firstVisible << 4);
        scrollHistory[historyDepth] = (byte) (scrollHistory[historyDepth] | selectedItem & 15);
    }

    private static void updateVisibleRange() {
        lastVisible = (firstVisible + visibleRows < currentItems.length ? firstVisible + visibleRows : currentItems.length) - 1;
    }

    public static void playSound(int handle) {
        if (Mid.soundOn) {
            SoundPlayer.getInstance().play(handle);
            lastPlayTime = System.currentTimeMillis();
        }

    }

    public final void keyPressed(int keyCode) {
        input.keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode) {
        input.keyRepeated(keyCode);
    }

    private void processKeys() {
        if (input == null) {
            return;
        }

        while (input.hasChar) {
            keyRepeat = false;
            char key = input.nextChar();
            switch (input.pressType) {
                case 0:
                    lastChar = key;
                    lastKeyTime = currentTime;
                    checkCheatCode(key);
                    dispatchKey(key);
                    break;
                case 1:
                    handleKeyRelease(key);
                    break;
                default:
                    continue;
            }

            input.pressType = -100;
        }

    }

    private void handleKeyRelease(char key) {
        switch (appState) {
            case 1:
            case 3:
                break;
            case 2:
                endFastDrop();
                break;
            default:
                break;
        }

    }

    private static void endFastDrop() {
        dropMultiplier = 1;
        if (trailVisible) {
            trailLength = 10;
            trailFadeStart = currentTime;
        }

    }

    private void dispatchKey(char key) {
        switch (appState) {
            case 1:
            case 3:
                if (acceptInput) {
                    handleMenuKey(key);
                    return;
                }
                break;
            case 2:
                handleGameKey(key);
                break;
            default:
                break;
        }

    }

    private void handleMenuKey(char key) {
        switch (key) {
            case '\u0000':
            case '\u0002':
            case '5':
                if (menuScreen == 8) {
                    releaseSplash();
                    loadMenuAssets();
                    setScreen((byte) 0, (byte) 1, currentTime);
                    return;
                }

                if (menuScreen == 7) {
                    return;
                }

                confirmBlinkCount = 0L;
                acceptInput = false;
                break;
            case '\u0001':
                switch (appState) {
                    case 1:
                    case 3:
                        if (menuScreen != 8 && historyDepth >= 0) {
                            popScreen();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case '\u0003':
            case '4':
                return;
            case '\u0004':
            case '6':
                return;
            case '\u0005':
            case '2':
                if (menuScreen != 8) {
                    keyRepeat = true;
                    selectedItem = selectedItem - 1 >= 0 ? selectedItem - 1 : 0;
                    if (selectedItem <= firstVisible) {
                        firstVisible = firstVisible - 1 >= 0 ? firstVisible - 1 : 0;
                        updateVisibleRange();
                        return;
                    }
                }
                break;
            case '\u0006':
            case '8':
                if (menuScreen != 8) {
                    keyRepeat = true;
                    selectedItem = selectedItem + 1 < currentItems.length ? selectedItem + 1 : currentItems.length - 1;
                    if (selectedItem >= lastVisible && currentItems.length > lastVisible + 1) {
                        firstVisible = firstVisible + 1 < currentItems.length - visibleRows ? firstVisible + 1 : currentItems.length - visibleRows;
                        updateVisibleRange();
                        return;
                    }
                }
                break;
            default:
                break;
        }

    }

    private void handleCommand(int command) {
        if (menuScreen == 2) {
            return;
        }
        switch (command) {
            case 8:
                elapsedTicks = 0L;
                stageElapsed = 0L;
                stageIndex = 0;
                matchPoints = 0;
                score = 0;
                currentPiece = null;
                gameInitialized = false;
                stageTimeLeft = stageDurations[stageIndex];
                if (!hintsEnabled) {
                    ++playCount;
                }

                if (!hintsEnabled && playCount <= 1) {
                    int result;
                    result = PlayField.runDialog(1, 1, menuLabels[43].toCharArray(), "".toCharArray(), font, this, 3);
                    hintsEnabled = result == 1;
                }
                saveBestRecords();
                setAppState((byte) 2);
                RequestTask.report(0L, 0, 1, 0);
                playSound(gameMusicHandle);
                return;
            case 9:
                setScreen((byte) 1, (byte) 5, currentTime);
                return;
            case 10:
                setScreen((byte) 4, (byte) 5, currentTime);
                return;
            case 11:
                setScreen((byte) 5, (byte) 5, currentTime);
                return;
            case 12:
                try {
                    int result;
                    if ((result = PlayField.runDialog(1, 1, menuLabels[33].toCharArray(), "".toCharArray(), font, this, 3)) == 1) {
                        openPlatformUrl();
                        break;
                    }
                    setScreen((byte) 0, (byte) 1, currentTime);
                    return;
                } catch (Exception ex) {
                    setScreen((byte) 0, (byte) 1, currentTime);
                    return;
                }
            case 13:
                PlayField.runDialog(0, 1, (menuLabels[25] + "\nV." + Mid.version + "\n" + menuLabels[26]).toCharArray(), menuLabels[13].toCharArray(), font, this, 4);
                return;
            case 14:
                gameLoopRunning = false;
                return;
            case 15:
                setScreen((byte) 3, (byte) 5, currentTime);
                return;
            case 16:
                setScreen((byte) 2, (byte) 5, currentTime);
                return;
            case 17:
                Mid.soundOn = true;

                int handle;

                if (appState != 2) {
                    if (!menuMusicLoaded) {
                        SoundPlayer.getInstance();
                        menuMusicHandle = SoundPlayer.load(menuMusic);
                        menuMusicLoaded = true;
                    }

                    handle = menuMusicHandle;
                } else {
                    if (!gameMusicLoaded) {
                        SoundPlayer.getInstance();
                        gameMusicHandle = SoundPlayer.load(gameMusic);
                        gameMusicLoaded = true;
                    }

                    handle = gameMusicHandle;
                }

                playSound(handle);
                lastPlayTime = System.currentTimeMillis();
                if (historyDepth >= 0) {
                    popScreen();
                    return;
                }

                loadSplash();
                setScreen((byte) 8, (byte) 0, currentTime);
                return;
            case 18:
                SoundPlayer.getInstance();
                SoundPlayer.stop(SoundPlayer.playingHandle());
                Mid.soundOn = false;
                if (historyDepth >= 0) {
                    popScreen();
                    return;
                }
                loadSplash();
                setScreen((byte) 8, (byte) 0, currentTime);
                return;
            case 19:
                if (ensureRegistered() && sendCommand((byte) 3)) {
                    PlayField.runDialog(4, 1, menuLabels[11].toCharArray(), menuLabels[19].toCharArray(), font, this, 1);
                    return;
                }
                break;
            case 20:
                if (ensureRegistered()) {
                    if (sendCommand((byte) 1)) {
                        PlayField.runDialog(4, 1, menuLabels[11].toCharArray(), menuLabels[20].toCharArray(), font, this, 1);
                        return;
                    }
                    setScreen((byte) 0, (byte) 1, currentTime);
                    return;
                }
                break;
            case 21:
                PlayField.runDialog(0, 1, menuLabels[23].toCharArray(), menuLabels[21].toCharArray(), font, this, 4);
                return;
            case 22:
                PlayField.runDialog(0, 1, menuLabels[24].toCharArray(), menuLabels[22].toCharArray(), font, this, 4);
                return;
            case 27:
                if (menuScreen == 6) {
                    redraw = true;
                    setAppState((byte) 2);
                    if (!gameMusicLoaded) {
                        SoundPlayer.getInstance();
                        gameMusicHandle = SoundPlayer.load(gameMusic);
                        gameMusicLoaded = true;
                    }
                    playSound(gameMusicHandle);
                    return;
                }
                break;
            case 28:
                setAppState((byte) 1);
                historyDepth = -1;
                setScreen((byte) 0, (byte) 1, currentTime);
                if (!menuMusicLoaded) {
                    SoundPlayer.getInstance();
                    menuMusicHandle = SoundPlayer.load(menuMusic);
                    menuMusicLoaded = true;
                }
                playSound(menuMusicHandle);
                break;
            case 40:
                setScreen((byte) 7, (byte) 4, currentTime);
                return;
            default:
                break;
        }
    }

    private void handleGameKey(char key) {
        //Переназначение клавиш направлений по типу поля
        label190:
        switch (boardType) {
            case 1:
                switch (key) {
                    case '\u0003':
                    case '4':
                        key = 6;
                        break label190;
                    case '\u0004':
                    case '6':
                        key = 5;
                        break label190;
                    case '\u0005':
                    case '2':
                        key = 3;
                        break label190;
                    case '\u0006':
                    case '8':
                        key = 4;
                        break label190;
                    default:
                        break label190;
                }
            case 2:
                switch (key) {
                    case '\u0003':
                    case '4':
                        key = 4;
                        break label190;
                    case '\u0004':
                    case '6':
                        key = 3;
                        break label190;
                    case '\u0005':
                    case '2':
                        key = 6;
                        break label190;
                    case '\u0006':
                    case '8':
                        key = 5;
                        break label190;
                    default:
                        break label190;
                }
            case 3:
                switch (key) {
                    case '\u0003':
                    case '4':
                        key = 5;
                        break label190;
                    case '\u0004':
                    case '6':
                        key = 6;
                        break label190;
                    case '\u0005':
                    case '2':
                        key = 4;
                        break label190;
                    case '\u0006':
                    case '8':
                        key = 3;
                        break label190;
                    default:
                        break label190;
                }
            default: //Тип поля = 0
                break;
        }

        int keyIndex;
        switch (key) {
            case '\u0000':
                if (gameState == 15) {
                    if (Mid.offerOnlineScores && score != 0) {
                        if (askUser(highScoreLines[0]) == 1) {
                            if (ensureRegistered()) {
                                if (sendCommand((byte) 1)) {
                                    PlayField.runDialog(4, 1, menuLabels[11].toCharArray(), menuLabels[20].toCharArray(), font, this, 1);
                                }
                                setAppState((byte) 1);
                                setScreen((byte) 0, (byte) 1, currentTime);
                                return;
                            }

                            return;
                        }

                        setAppState((byte) 1);
                        setScreen((byte) 0, (byte) 1, currentTime);
                        return;
                    }

                    setAppState((byte) 1);
                    setScreen((byte) 0, (byte) 1, currentTime);
                    return;
                }
                return;
            case '\u0001':
                if (gameState != 1 && gameState != 2 && gameState != 15) {
                    trailVisible = false;
                    if (!menuMusicLoaded) {
                        SoundPlayer.getInstance();
                        menuMusicHandle = SoundPlayer.load(menuMusic);
                        menuMusicLoaded = true;
                    }

                    playSound(menuMusicHandle);
                    setAppState((byte) 3);
                    setScreen((byte) 6, (byte) 1, currentTime);
                }
                return;
            case '\u0002':
            case '5':
                if (gameState == 0 || gameState == 3) {
                    if (chargeCount > 0) {
                        boolean found = false;

                        for (int idx = 0; idx < groupSizes.length; ++idx) {
                            if (groupSizes[idx] >= 3) {
                                found = true;
                            }
                        }

                        if (!found) {
                            setState((byte) 0, currentTime);
                            return;
                        }

                        ++currentCombo;
                        --chargeCount;
                        chargeTimer = 0L;
                        fireReadyPulse = false;
                        chargeBoxLit = false;
                        barFlashCount = 0;
                        chargeBarDirty = true;
                        setState((byte) 5, currentTime);
                        if (hintsEnabled) {
                            --firePromptsLeft;
                        }
                    } else if (boardType == 0 && hintsEnabled && !chargeHintShown) {
                        chargeHintShown = true;
                        PlayField.runDialog(0, 3, menuLabels[46].toCharArray(), "".toCharArray(), font, this, 1);
                        return;
                    }

                    return;
                }

                if (gameState == 15) {
                    if (Mid.offerOnlineScores && score != 0) {
                        if (askUser(highScoreLines[0]) == 1) {
                            if (ensureRegistered()) {
                                if (sendCommand((byte) 1)) {
                                    PlayField.runDialog(4, 1, menuLabels[11].toCharArray(), menuLabels[20].toCharArray(), font, this, 1);
                                }
                                setAppState((byte) 1);
                                setScreen((byte) 0, (byte) 1, currentTime);
                                return;
                            }

                            return;
                        }

                        setAppState((byte) 1);
                        setScreen((byte) 0, (byte) 1, currentTime);
                        return;
                    }

                    setAppState((byte) 1);
                    setScreen((byte) 0, (byte) 1, currentTime);
                    return;
                }
                return;

            case '\u0003':
            case '4':
                keyRepeat = true;
                if ((gameState == 0 || gameState == 3) && currentPiece != null) {
                    currentPiece = applyMove(0, currentPiece);
                }
                return;
            case '\u0004':
            case '6':
                keyRepeat = true;
                if ((gameState == 0 || gameState == 3) && currentPiece != null) {
                    currentPiece = applyMove(1, currentPiece);
                }
                return;
            case '\u0005':
            case '2':
                if (gameState == 0 && currentPiece != null) {
                    currentPiece = applyMove(3, currentPiece);
                    repaintNow();
                    checkEndState();
                }
                return;
            case '\u0006':
            case '8':
                if (gameState == 0 && currentPiece != null) {
                    dropMultiplier = 3;
                    switch (boardType) {
                        case 0:
                            trailVisible = true;
                            keyIndex = 3;
                            break;
                        case 1:
                            trailVisible = true;
                            keyIndex = 1;
                            break;
                        case 2:
                            trailVisible = true;
                            keyIndex = 5;
                            break;
                        case 3:
                            trailVisible = true;
                            keyIndex = 0;
                            break;
                        default:
                            return;
                    }

                    trailSide = keyIndex;
                    trailLength = 20;
                }
                return;
            default:
                return;
            case '7':
                if (cheatEnabled) {
                    setState((byte) 8, currentTime);
                }

                return;
            case '1':
                if (cheatEnabled) {
                    ++colorCount;
                    if (colorCount > maxColorCount) {
                        --colorCount;
                    }
                }

                return;
            case '3':
                if (cheatEnabled) {
                    --colorCount;
                    if (colorCount < initialColorCount) {
                        ++colorCount;
                    }
                }

                return;
            case '0':
                if (cheatEnabled) {
                    score += 10000;
                }

                return;
            case '#':
                if (cheatEnabled) {
                    setState((byte) 1, currentTime);
                }

                return;
            case '9':
                if (cheatEnabled) {
                    if (chargeDuration == 45000L) {
                        chargeDuration = 0L;
                    } else {
                        chargeDuration = 45000L;
                    }
                }
        }

    }

    private void checkCheatCode(char key) {
        if (key == cheatCode[codeIndex]) {
            ++codeIndex;
            if (codeIndex == cheatCode.length) {
                cheatEnabled = !cheatEnabled;
                codeIndex = 0;
            }
        } else {
            // a wrong key starts the code again
            codeIndex = key == cheatCode[0] ? 1 : 0;
        }

    }

   /**
    * Advances one frame: timers, fading markers, blink phases, then the step for the current
    * gameState.
    */
   private void updatePlay() {
      int index;
      // Cleared only after trailLength reaches 10 and flashDuration has passed since trailFadeStart.
      if(trailVisible && trailLength == 10 && currentTime - trailFadeStart >= flashDuration) {
         trailVisible = false;
      }

      if(gameState != 1 && gameState != 2 && gameState != 15) {
         // Every call counts as one 40 ms frame, so these timers follow calls, not the clock; they
         // stand still in states 1, 2 and 15.
         elapsedTicks += 40L;
         stageElapsed += 40L;
         stageTimeLeft -= 40L;

         for(index = 0; index < markerIndex.length; ++index) {
            if(markerIndex[index] >= 0) {
               if(currentTime - markerStepTime[index] >= 233L) {
                  ++markerSize[index];
                  if(markerSize[index] >= 3) {
                     markerIndex[index] = -1;
                     labelIndex[index] = -1;
                     // Moving groupHintState from 1 to 2 lets this message show once per game.
                     if(boardType == 0 && hintsEnabled && groupHintState == 1) {
                        groupHintState = 2;
                        PlayField.runDialog(0, 3, menuLabels[45].toCharArray(), "".toCharArray(), font, this, 1);
                     }
                  } else {
                     // fade the marker by lowering its alpha byte
                     int color = markerColor[index];
                     int alpha = color >> 24 & 255;
                     int rgb = color & 16777215;
                     // Each fade step removes 84 from alpha, e.g. 255, 171, 87; the third step
                     // frees the slot instead of fading again.
                     alpha -= 84;
                     markerColor[index] = alpha << 24 | rgb;
                     // Advancing by a fixed 233 ms rather than to currentTime keeps the steps
                     // evenly spaced when a frame runs late.
                     markerStepTime[index] += 233L;
                  }
               }

               // labels drift according to the board orientation
               switch(boardType) {
               case 0:
                  labelDy[index] -= 2;
                  break;
               case 1:
                  labelDx[index] += 2;
                  break;
               case 2:
                  labelDy[index] += 2;
                  break;
               default:
                  labelDx[index] -= 2;
               }
            }
         }
      }

      if(hintsEnabled && firePromptsLeft > 0) {
         if(flashing || fireReadyPulse) {
            // The parity of a 200 ms count flips every 200 ms, so a changed value marks a flip
            // with no stored timestamp; promptBlinkStep then cycles off, smallPromptOn, largePromptOn, taking 600
            // ms per cycle.
            long blinkTick = (currentTime - stateStart) / 200L & 1L;
            if(blinkTick != lastPromptBlink) {
               lastPromptBlink = blinkTick;
               promptBlinkStep = (promptBlinkStep + 1) % 3;
               if(promptBlinkStep == 0) {
                  smallPromptOn = largePromptOn = false;
               } else if(promptBlinkStep == 1) {
                  smallPromptOn = true;
                  largePromptOn = false;
               } else if(promptBlinkStep == 2) {
                  smallPromptOn = false;
                  largePromptOn = true;
               }
            }
         } else {
            smallPromptOn = largePromptOn = false;
         }
      }

      if(gameState == 1) {
         // Flips every 400 ms; gameOverBlinkCount counts only on-phases, so four of them, 800 ms apart,
         // move the state to 2.
         long holdTick = (currentTime - stateStart) / 400L & 1L;
         if(holdTick != gameOverBlinkPhase) {
            gameOverBlinkPhase = holdTick;
            flashToggle = !flashToggle;
            if(flashToggle) {
               ++gameOverBlinkCount;
            }

            boardDirty = true;
         }

         if(gameOverBlinkCount >= 4) {
            flashToggle = false;
            gameOverBlinkCount = 0;
            setState((byte)2, currentTime);
         }
      } else if(gameState == 2 && currentTime - stateStart >= 2000L) {
         setState((byte)15, currentTime);
      }

      if(stageTimeLeft <= 10000L) {
         // timeHintShown latches so the ten-second warning is shown only once.
         if(boardType == 0 && hintsEnabled && !timeHintShown) {
            timeHintShown = true;
            PlayField.runDialog(0, 3, menuLabels[47].toCharArray(), "".toCharArray(), font, this, 1);
         }

         if(timeBlinkPhase == 0L) {
            timeBlinkStyle = 1;
            timeBlinkPhase = (currentTime - stateStart) / 100L & 1L;
         }

         long warnTick = (currentTime - stateStart) / 100L & 1L;
         if(warnTick != timeBlinkPhase) {
            timeBlinkPhase = warnTick;
            timeTextDirty = true;
            timeBlinkStyle = (timeBlinkStyle + 1) % 2;
         }
      } else {
         timeBlinkStyle = 0;
      }

      timeTextDirty = true;
      // Runs only while chargeCount is below 1; 45000 ms in 40 ms frames is 1125 calls, after
      // which the level rises and this block stops.
      if((gameState == 11 || gameState == 4 || gameState == 0 || gameState == 3 || gameState == 10 || gameState == 7 || gameState == 8 || gameState == 9) && chargeCount < 1) {
         flashing = false;
         chargeTimer += 40L;
         if(chargeTimer >= chargeDuration) {
            ++chargeCount;
            chargeTimer = 0L;
            flashing = false;
            fireReadyPulse = false;

            // The !flashing test ends the scan at the first cell count of 3 or more.
            for(index = 0; index < groupSizes.length && !flashing; ++index) {
               if(groupSizes[index] >= 3) {
                  flashing = true;
               }
            }
         }

         chargeBarDirty = true;
      }

      long tick;
      if(fireReadyPulse) {
         // Uses absolute time, not stateStart, and shares lastToggle and chargeBoxLit with the
         // flashing block below.
         tick = currentTime / 400L & 1L;
         if(tick != lastToggle) {
            lastToggle = tick;
            chargeBoxLit = !chargeBoxLit;
         }
      }

      if(flashing) {
         // A 50 ms flip with a count on every on-phase, so ten of them take about one second
         // before fireReadyPulse takes over.
         tick = (currentTime - stateStart) / 50L & 1L;
         if(tick != lastToggle) {
            lastToggle = tick;
            chargeBoxLit = !chargeBoxLit;
            if(chargeBoxLit) {
               ++barFlashCount;
            }
         }

         if(barFlashCount >= 10) {
            flashing = false;
            fireReadyPulse = true;
            barFlashCount = 0;
         }
      }

      switch(gameState) {
      case 0:
         if(currentPiece != null) {
            currentPiece = applyMove(2, currentPiece);
         }

         if(stageTimeLeft <= 0L) {
            stageTimeUp = true;
         }
         break;
      case 3:
         if(currentTime - stateStart >= baseDelay) {
            // cells the piece would occupy after this step, snapped to the 10-pixel grid
            int[] cells = new int[currentPiece.cellCount];
            int position;
            int snapped;
            switch(boardType) {
            case 0:
               for(index = 0; index < currentPiece.cellCount; ++index) {
                  cells[index] = currentPiece.cells[index];
               }

               // Position is fixed point with 10 fraction bits, so a step of
               // dropMultiplier*dropSpeed = 1000 moves about 0.98 pixel; only whole pixels survive
               // the shift by 10.
               currentPiece.subPos += dropMultiplier * dropSpeed;
               position = currentPiece.subPos >> 10;
               // Snaps to the 10-pixel grid from baseY, e.g. baseY 50 and position 73 give 70; the
               // cells are recomputed only once the piece is a full cell past its base, otherwise
               // its current cells are tested.
               snapped = currentPiece.y + (position - currentPiece.y) / 10 * 10;
               if(position >= currentPiece.y + 10) {
                  for(index = 0; index < currentPiece.cellCount; ++index) {
                     cells[index] = cellIndexAt(currentPiece.x + currentPiece.offsetX[index] * 10, snapped - currentPiece.offsetY[index] * 10);
                  }
               }
               break;
            case 1:
               for(index = 0; index < currentPiece.cellCount; ++index) {
                  cells[index] = currentPiece.cells[index];
               }

               currentPiece.subPos -= dropMultiplier * dropSpeed;
               position = currentPiece.subPos >> 10;
               snapped = currentPiece.x - (currentPiece.x - position) / 10 * 10;
               if(position <= currentPiece.x - 10) {
                  for(index = 0; index < currentPiece.cellCount; ++index) {
                     cells[index] = cellIndexAt(snapped + currentPiece.offsetX[index] * 10, currentPiece.y - currentPiece.offsetY[index] * 10);
                  }
               }
               break;
            case 2:
            // Case 2 also handles any boardType other than 0, 1 and 3.
            default:
               for(index = 0; index < currentPiece.cellCount; ++index) {
                  cells[index] = currentPiece.cells[index];
               }

               currentPiece.subPos -= dropMultiplier * dropSpeed;
               position = currentPiece.subPos >> 10;
               snapped = currentPiece.y - (currentPiece.y - position) / 10 * 10;
               if(position <= currentPiece.y - 10) {
                  for(index = 0; index < currentPiece.cellCount; ++index) {
                     cells[index] = cellIndexAt(currentPiece.x + currentPiece.offsetX[index] * 10, snapped - currentPiece.offsetY[index] * 10);
                  }
               }
               break;
            case 3:
               for(index = 0; index < currentPiece.cellCount; ++index) {
                  cells[index] = currentPiece.cells[index];
               }

               currentPiece.subPos += dropMultiplier * dropSpeed;
               position = currentPiece.subPos >> 10;
               snapped = currentPiece.x + (position - currentPiece.x) / 10 * 10;
               if(position >= currentPiece.x + 10) {
                  for(index = 0; index < currentPiece.cellCount; ++index) {
                     cells[index] = cellIndexAt(snapped + currentPiece.offsetX[index] * 10, currentPiece.y - currentPiece.offsetY[index] * 10);
                  }
               }
            }

            // A blocked target ends the move through applyMove(3) and checkEndState; a free one
            // returns play to state 0.
            if(isBlocked(cells)) {
               currentPiece = applyMove(3, currentPiece);
               repaintNow();
               checkEndState();
            } else {
               setState((byte)0, currentTime);
            }
         } else {
            currentPiece = applyMove(4, currentPiece);
         }
         break;
      case 4:
         tick = (currentTime - stateStart) / 200L & 1L;
         if(tick != clearFlashPhase) {
            clearFlashPhase = tick;
            ++clearFlashCount;
         }

         if(gainBlinkPhase == 0L) {
            gainBlinkStyle = 0;
            gainBlinkPhase = (currentTime - stateStart) / 100L & 1L;
         }

         tick = (currentTime - stateStart) / 200L & 1L;
         if(tick != gainBlinkPhase) {
            gainBlinkPhase = tick;
            timeTextDirty = true;
            gainBlinkStyle = (gainBlinkStyle + 1) % 2;
         }

         // Waits for two 200 ms flips before the next piece is brought in.
         if(clearFlashCount < 2) {
            return;
         }

         redraw = true;
         if(stageTimeUp) {
            setState((byte)8, currentTime);
            stageTimeUp = false;
         } else {
            // The queued piece becomes current and a new one is queued behind it.
            currentPiece = new PieceState(queuedPiece);
            currentPiece = positionPiece(currentPiece);
            queuedPiece = createPiece();

            // pointerIds holds four entries, so a piece may have at most four cells.
            for(index = 0; index < currentPiece.cellCount; ++index) {
               lastDrawnCells[index] = -1;
            }

            setState((byte)0, currentTime);
         }
         break;
      case 5:
         tick = (currentTime - stateStart) / 200L & 1L;
         if(tick != clearFlashPhase) {
            clearFlashPhase = tick;
            ++clearFlashCount;
         }

         if(clearFlashCount >= 3) {
            redraw = true;
            clearGroups();
         }
         break;
      case 6:
      case 14:
         slideBlocks(2, true);
         break;
      case 7:
         slideBlocks(2, false);
         break;
      case 11:
         tick = (currentTime - stateStart) / 200L & 1L;
         if(tick != extraColorBlinkPhase) {
            extraColorBlinkPhase = tick;
            extraColorBlinkOn = !extraColorBlinkOn;
            if(extraColorBlinkOn) {
               ++extraColorBlinkCount;
            }
         }

         // lerp is given 0 to 20 over 4500 ms, while the state lasts until 5000 ms.
         fillAmount = lerp(0, 20, currentTime - stateStart, 4500L);
         if(currentTime - stateStart >= 5000L) {
            setState((byte)0, currentTime);
         }
         break;
      case 12:
         tick = (currentTime - stateStart) / 200L & 1L;
         if(tick != clearFlashPhase) {
            clearFlashPhase = tick;
            ++clearFlashCount;
         }
         break;
      case 13:
         tick = (currentTime - stateStart) / 200L & 1L;
         if(tick != clearFlashPhase) {
            clearFlashPhase = tick;
            ++clearFlashCount;
         }

         if(clearFlashCount >= 3) {
            redraw = true;
            clearGroups();
         }
         break;
      case 16:
         // Assigns gameState directly rather than through setState.
         if(advanceWipe()) {
            gameState = 0;
            redraw = true;
         }
      }
   }

   /**
    * Starts a fresh game with an empty board, cleared markers, colour ramps, counters and the
    * first two pieces.
    */
   private void reset() {
      setOrientation((short)0);

      int index;
      // groupSizes and blockColors are cleared with playGrid's length, so all three must stay the
      // same size.
      for(index = 0; index < playGrid.length; ++index) {
         playGrid[index] = -1;
         groupSizes[index] = 0;
         cellLinks[index] = 0;
      }

      for(index = 0; index < markerIndex.length; ++index) {
         markerIndex[index] = -1;
         labelIndex[index] = -1;
         labelValue[index] = 0;
         labelDx[index] = 0;
         labelDy[index] = 0;
      }

      for(index = 0; index < dimOverlay.length; ++index) {
         // Integer.MIN_VALUE is 50% black, the dimming over cleared groups.
         dimOverlay[index] = Integer.MIN_VALUE;
      }

      // alpha ramps of the same colour, each also stored reversed
      int alpha;
      for(index = 0; index < longTrailAbove.length; ++index) {
         // Multiplication binds before the shift; alpha rises by 11 every ten entries, from 0 at
         // index 0 to 209 at index 199.
         alpha = 11 * (index / 10) << 24;
         longTrailAbove[index] = 0x4280db | alpha;
         longTrailBelow[longTrailAbove.length - 1 - index] = longTrailAbove[index];
      }

      for(index = 0; index < longTrailLeft.length; ++index) {
         // Alpha repeats 0 to 209 every twenty entries.
         alpha = 11 * (index % 20) << 24;
         longTrailLeft[index] = 0x4280db | alpha;
         longTrailRight[longTrailLeft.length - 1 - index] = longTrailLeft[index];
      }

      for(index = 0; index < shortTrailAbove.length; ++index) {
         // Alpha rises by 22 every ten entries, reaching 198 at index 99.
         alpha = 22 * (index / 10) << 24;
         shortTrailAbove[index] = 0x4280db | alpha;
         shortTrailBelow[shortTrailAbove.length - 1 - index] = shortTrailAbove[index];
      }

      for(index = 0; index < shortTrailLeft.length; ++index) {
         // Alpha repeats 0 to 99 every ten entries.
         alpha = 11 * (index % 10) << 24;
         shortTrailLeft[index] = 0x4280db | alpha;
         shortTrailRight[shortTrailLeft.length - 1 - index] = shortTrailLeft[index];
      }

      chargeDuration = 45000L;
      currentCombo = maxCombo = largestGroup = 0;
      colorCount = initialColorCount;
      dropSpeed = 1000;
      turnCounter = 0;
      stagesCleared = 0;
      pendingColorAdds = 0;
      chargeTimer = 0L;
      fireReadyPulse = flashing = false;
      chargeCount = 1;
      // Must follow the dropSpeed assignment: 409600 / 1000 gives 409 ms before state 3 tests a
      // move, and a zero dropSpeed would throw here.
      baseDelay = 409600 / dropSpeed;
      currentPiece = createPiece();
      // previewPiece copies the first piece, and centerPreview reads its size, so this order must hold.
      previewPiece = new PieceState(currentPiece);
      queuedPiece = createPiece();
      centerPreview();
      gameInitialized = true;
      redraw = true;
   }

   /**
    * Centres the next piece, drawn in 10-pixel cells, inside the display area.
    */
   private static void centerPreview() {
      // Subtraction binds before the shift: an area width of 100 and a piece width of 4 give an
      // offset of 30; a piece wider than the area gives a negative offset.
      previewPieceX = previewBoxX + (previewBoxWidth - previewPiece.columns * 10 >> 1);
      previewPieceY = previewBoxY + (previewBoxHeight - previewPiece.rows * 10 >> 1);
   }

    // Lays out the screen elements for the given board orientation.
    private static void setOrientation(short type) {
        System.gc();
        boardType = type;
        int divisor;
        int comboBaseY;
        int comboHeight;
        int digitSize;
        // Every layout keeps the top-left of the 100 by 200 pixel board at (3, 4). baseX and baseY
        // mark the corner pieces start from, and boardScreenX and boardScreenY subtract 100 or 200 where
        // that corner is on the right or bottom edge: 103 - 100 = 3, 204 - 200 = 4.
        switch (boardType) {
            case 0:
                baseX = 3;
                baseY = 4;
                previewBoxX = 120;
                previewBoxY = 15;
                previewBoxWidth = 53;
                previewBoxHeight = 32;
                spawnCell = 4;
                previewFrameX = 120;
                previewFrameY = 4;
                statsFrameX = 120;
                statsFrameY = 48;
                statsPanelX = 120;
                statsPanelY = 59;
                statsPanelWidth = 53;
                statsPanelHeight = 48;
                // Orientation 0 stacks the three slots top to bottom as far, middle, near, each 48
                // / 3 = 16 pixels high.
                farSlotX = statsPanelX;
                farSlotY = statsPanelY;
                farSlotWidth = statsPanelWidth;
                farSlotHeight = statsPanelHeight / 3;
                middleSlotX = statsPanelX;
                middleSlotY = statsPanelY + farSlotHeight;
                middleSlotWidth = farSlotWidth;
                middleSlotHeight = farSlotHeight;
                nearSlotX = statsPanelX;
                nearSlotY = middleSlotY + farSlotHeight;
                // Icon frame index is boardType << 1, so orientation 3 reads frame 6.
                iconX = nearSlotX + (statsPanelWidth - panelIcons.frameWidth(boardType << 1) >> 1);
                iconY = nearSlotY + (farSlotHeight - panelIcons.frameHeight(boardType << 1) >> 1);
                timeFrameX = 120;
                timeFrameY = 108;
                timeBoxX = 120;
                timeBoxY = 119;
                timeBoxWidth = 53;
                timeBoxHeight = 34;
                barFrameX = 120;
                barFrameY = 154;
                barClipX = 120;
                barClipY = 165;
                barClipW = 53;
                barClipH = 39;
                boardScreenX = baseX;
                boardScreenY = baseY;
                // Centring uses (100 - w) >> 1, since >> binds looser than minus; a 40-pixel frame
                // gives 3 + 30 = 33.
                twistAnimationX = boardScreenX + (100 - twistAnimation.frameWidth(boardType) >> 1);
                twistAnimationY = boardScreenY + (200 - twistAnimation.frameHeight(boardType) >> 1);
                goAnimationX = boardScreenX + (100 - goAnimation.frameWidth(boardType) >> 1);
                goAnimationY = boardScreenY + (200 - goAnimation.frameHeight(boardType) >> 1);
                comboX = boardScreenX + (100 - comboAnimation.frameWidth((boardType + 1) * 8 - 1) >> 1);
                comboY = boardScreenY + (200 - (comboAnimation.frameHeight((boardType + 1) * 8) - 1) >> 1);
                digitX = boardScreenX + (100 - bigNumberFonts[boardType].glyphSize('2') >> 1);
                digitY = comboY + comboAnimation.frameHeight(boardType * 8) + bigNumberFonts[0].gap;
                extraColorImageWidth = extraColorImage.getWidth();
                extraColorImageHeight = extraColorImage.getHeight();
                extraColorImageX = boardScreenX + (100 - extraColorImageWidth >> 1);
                extraColorImageY = boardScreenY + (200 - extraColorImageHeight >> 1);
                // Orientations 0 and 2 return here with 10, 40 and 4; orientations 1 and 3 reach
                // the shared tail, which sets 9, 27 and 3. In both, barValue equals barCount times
                // barDivisor.
                barCount = 10;
                barValue = 40;
                divisor = 4;
                barDivisor = divisor;
                redraw = true;
                return;
            case 1:
                baseX = 103;
                baseY = 4;
                previewBoxX = 120;
                previewBoxY = 15;
                previewBoxWidth = 53;
                previewBoxHeight = 32;
                spawnCell = 99;
                previewFrameX = 109;
                previewFrameY = 4;
                statsFrameX = 109;
                statsFrameY = 48;
                statsPanelX = 120;
                statsPanelY = 59;
                statsPanelWidth = 53;
                statsPanelHeight = 48;
                // Orientation 1 splits the panel into three columns 53 / 3 = 17 wide, near on the
                // left and far on the right; the last 2 pixels belong to no slot.
                farSlotWidth = statsPanelWidth / 3;
                farSlotHeight = statsPanelHeight;
                farSlotX = statsPanelX + (farSlotWidth << 1);
                farSlotY = statsPanelY;
                middleSlotX = statsPanelX + farSlotWidth;
                middleSlotY = statsPanelY;
                middleSlotWidth = farSlotWidth;
                middleSlotHeight = farSlotHeight;
                nearSlotX = statsPanelX;
                nearSlotY = statsPanelY;
                iconX = nearSlotX + (farSlotWidth - panelIcons.frameWidth(boardType << 1) >> 1);
                iconY = nearSlotY + (farSlotHeight - panelIcons.frameHeight(boardType << 1) >> 1);
                timeFrameX = 109;
                timeFrameY = 108;
                timeBoxX = 120;
                timeBoxY = 119;
                timeBoxWidth = 53;
                timeBoxHeight = 34;
                barFrameX = 109;
                barFrameY = 154;
                barClipX = 120;
                barClipY = 165;
                barClipW = 53;
                barClipH = 39;
                boardScreenX = baseX - 100;
                boardScreenY = baseY;
                twistAnimationX = boardScreenX + (100 - twistAnimation.frameWidth(4 * boardType) >> 1);
                twistAnimationY = boardScreenY + (200 - twistAnimation.frameHeight(4 * boardType) >> 1);
                goAnimationX = boardScreenX + (100 - goAnimation.frameWidth(boardType) >> 1);
                goAnimationY = boardScreenY + (200 - goAnimation.frameHeight(boardType) >> 1);
                speedUpAnimationX = boardScreenX + (100 - speedUpAnimation.frameWidth((boardType - 1) * 5) >> 1);
                speedUpAnimationY = boardScreenY + (200 - speedUpAnimation.frameHeight((boardType - 1) * 5) >> 1);
                comboY = boardScreenY + (200 - comboAnimation.frameHeight((boardType + 1) * 8 - 1) >> 1);
                // Digit and combo frame are centred as one group with the digit first, and comboX
                // starts right after the digit and its spacing.
                digitX = boardScreenX + (100 - (comboAnimation.frameWidth(boardType * 8 + 1) + bigNumberFonts[boardType].glyphSize('2') + bigNumberFonts[boardType].gap) >> 1);
                comboX = digitX + bigNumberFonts[boardType].glyphSize('2') + bigNumberFonts[boardType].gap;
                // A case that breaks must set comboBaseY, comboHeight and digitSize, which the
                // tail reads; the compiler rejects a break path that leaves one unset.
                comboBaseY = comboY;
                comboHeight = comboAnimation.frameHeight((boardType + 1) * 8 - 1);
                digitSize = bigNumberFonts[boardType].lineHeight;
                break;
            case 2:
                baseX = 103;
                baseY = 204;
                previewBoxX = 120;
                previewBoxY = 15;
                previewBoxWidth = 53;
                previewBoxHeight = 32;
                spawnCell = 196;
                previewFrameX = 120;
                previewFrameY = 4;
                statsFrameX = 120;
                statsFrameY = 48;
                statsPanelX = 120;
                statsPanelY = 59;
                statsPanelWidth = 53;
                statsPanelHeight = 48;
                farSlotWidth = statsPanelWidth;
                farSlotHeight = statsPanelHeight / 3;
                farSlotX = statsPanelX;
                // Orientation 2 stacks the slots in reverse: near on top, far at the bottom.
                farSlotY = statsPanelY + (farSlotHeight << 1);
                middleSlotX = statsPanelX;
                middleSlotY = statsPanelY + farSlotHeight;
                middleSlotWidth = farSlotWidth;
                middleSlotHeight = farSlotHeight;
                nearSlotX = statsPanelX;
                nearSlotY = statsPanelY;
                iconX = nearSlotX + (farSlotWidth - panelIcons.frameWidth(boardType << 1) >> 1);
                iconY = nearSlotY + (farSlotHeight - panelIcons.frameHeight(boardType << 1) >> 1);
                timeFrameX = 120;
                timeFrameY = 108;
                timeBoxX = 120;
                timeBoxY = 119;
                timeBoxWidth = 53;
                timeBoxHeight = 34;
                barFrameX = 120;
                barFrameY = 154;
                barClipX = 120;
                barClipY = 165;
                barClipW = 53;
                barClipH = 39;
                boardScreenX = baseX - 100;
                boardScreenY = baseY - 200;
                twistAnimationX = boardScreenX + (100 - twistAnimation.frameWidth(4 * boardType) >> 1);
                twistAnimationY = boardScreenY + (200 - twistAnimation.frameHeight(4 * boardType) >> 1);
                goAnimationX = boardScreenX + (100 - goAnimation.frameWidth(boardType) >> 1);
                goAnimationY = boardScreenY + (200 - goAnimation.frameHeight(boardType) >> 1);
                speedUpAnimationX = boardScreenX + (100 - speedUpAnimation.frameWidth((boardType - 1) * 5) >> 1);
                speedUpAnimationY = boardScreenY + (200 - speedUpAnimation.frameHeight((boardType - 1) * 5) >> 1);
                // Centres frame plus digit plus padding as one group, then adds the digit width
                // and padding so the combo frame sits right of the digit.
                comboX = boardScreenX + (100 - (comboAnimation.frameWidth((boardType + 1) * 8) + fonts[boardType].glyphSize('2') + fonts[boardType].gap) >> 1)
                        + fonts[boardType].glyphSize('2') + fonts[boardType].gap;
                comboY = boardScreenY + (200 - comboAnimation.frameHeight((boardType + 1) * 8) >> 1);
                digitX = boardScreenX + (100 - bigNumberFonts[boardType].glyphSize('2') >> 1);
                digitY = comboY;
                barCount = 10;
                barValue = 40;
                divisor = 4;
                barDivisor = divisor;
                redraw = true;
                return;
            default:
                baseX = 3;
                baseY = 204;
                previewBoxX = 120;
                previewBoxY = 15;
                previewBoxWidth = 53;
                previewBoxHeight = 32;
                spawnCell = 100;
                previewFrameX = 109;
                previewFrameY = 4;
                statsFrameX = 109;
                statsFrameY = 48;
                statsPanelX = 120;
                statsPanelY = 59;
                statsPanelWidth = 53;
                statsPanelHeight = 48;
                // Orientation 3 columns run far, middle, near from left to right.
                farSlotWidth = statsPanelWidth / 3;
                farSlotHeight = statsPanelHeight;
                farSlotX = statsPanelX;
                farSlotY = statsPanelY;
                middleSlotX = statsPanelX + farSlotWidth;
                middleSlotY = statsPanelY;
                middleSlotWidth = farSlotWidth;
                middleSlotHeight = farSlotHeight;
                nearSlotX = middleSlotX + farSlotWidth;
                nearSlotY = farSlotY;
                iconX = nearSlotX + (farSlotWidth - panelIcons.frameWidth(boardType << 1) >> 1);
                iconY = nearSlotY + (farSlotHeight - panelIcons.frameHeight(boardType << 1) >> 1);
                timeFrameX = 109;
                timeFrameY = 108;
                timeBoxX = 120;
                timeBoxY = 119;
                timeBoxWidth = 53;
                timeBoxHeight = 34;
                barFrameX = 109;
                barFrameY = 154;
                barClipX = 120;
                barClipY = 165;
                barClipW = 53;
                barClipH = 39;
                boardScreenX = baseX;
                boardScreenY = baseY - 200;
                twistAnimationX = boardScreenX + (100 - twistAnimation.frameWidth(4 * boardType) >> 1);
                twistAnimationY = boardScreenY + (200 - twistAnimation.frameHeight(4 * boardType) >> 1);
                goAnimationX = boardScreenX + (100 - goAnimation.frameWidth(boardType) >> 1);
                goAnimationY = boardScreenY + (200 - goAnimation.frameHeight(boardType) >> 1);
                speedUpAnimationX = boardScreenX + (100 - speedUpAnimation.frameWidth((boardType - 1) * 5) >> 1);
                speedUpAnimationY = boardScreenY + (200 - speedUpAnimation.frameHeight((boardType - 1) * 5) >> 1);
                comboX = boardScreenX + (100 - (comboAnimation.frameWidth((boardType + 1) * 8) - 1) >> 1);
                comboY = boardScreenY + (200 - (comboAnimation.frameHeight((boardType + 1) * 8) - 1 + fonts[boardType].lineHeight + fonts[boardType].gap) >> 1)
                        + fonts[boardType].lineHeight + fonts[boardType].gap;
                digitX = comboX + comboAnimation.frameHeight(0) + bigNumberFonts[boardType].lineHeight;
                comboBaseY = comboY;
                comboHeight = comboAnimation.frameHeight((boardType + 1) * 8 - 1);
                digitSize = bigNumberFonts[boardType].glyphSize('2');
                break;
        }
        // Centres the digits on the combo frame: a 30-pixel frame and 14-pixel digits give an
        // offset of 8.
        digitY = comboBaseY + (comboHeight - digitSize >> 1);
        barCount = 9;
        barValue = 27;
        divisor = 3;
        barDivisor = divisor;
        redraw = true;
    }

    /**
     * Builds a random piece, places it at the spawn point and maps each block to a board cell; the
     * piece is marked invalid when any block maps to a negative index.
     */
    private PieceState createPiece() {
        PieceState p = new PieceState();
        byte code = (byte) randomInRange(0, 3);
        PieceState.setShape(p, code);
        // Sized from p.count as it stands after setShape, one entry per block.
        byte[] data = new byte[p.cellCount];
        for (int i = 0; i < p.cellCount; i++) {
            // Each value is drawn between 0 and colorCount - 1, so colorCount sets the top of
            // the range.
            data[i] = (byte) randomInRange(0, colorCount - 1);
        }
        PieceState placed = positionPiece(applyVariant(setPieceData(p, code, data), (short) randomInRange(0, 3)));
        boolean flag = true;
        for (int i = 0; i < placed.cellCount; i++) {
            // Blocks sit 10 pixels apart; dy is subtracted so a positive dy points up the screen.
            placed.cells[i] = cellIndexAt(placed.x + placed.offsetX[i] * 10, placed.y - placed.offsetY[i] * 10);
            // The loop keeps going after a negative index, so every entry of cells is filled even
            // for an invalid piece.
            if (placed.cells[i] < 0) {
                flag = false;
            }
        }
        placed.onBoard = flag;
        return placed;
    }

    // Places the piece at the spawn cell for the current board orientation.
    private PieceState positionPiece(PieceState p) {
        // A boardType outside 0 to 3 returns p with its position untouched.
        if (boardType == 0) {
            // spawnCell 4 gives x = 3 + 40 = 43; each variant step lifts the piece 10 pixels
            // above baseY.
            p.x = baseX + (spawnCell * 10);
            p.y = baseY - (p.variant * 10);
            p.subPos = p.y << 10;
        } else if (boardType == 1) {
            p.x = baseX + (p.variant * 10);
            // spawnCell 99 gives (99 / 10) * 10 = 90, so y = 94.
            p.y = baseY + ((spawnCell / 10) * 10);
            // In orientations 1 and 3 yFixed is seeded from x, the axis along which slideBlocks
            // moves blocks for them; the shift keeps 10 fraction bits, so 43 becomes 44032.
            p.subPos = p.x << 10;
        } else if (boardType == 2) {
            p.x = boardScreenX + (cellColumn(spawnCell) * 10);
            p.y = baseY + (p.variant * 10);
            p.subPos = p.y << 10;
        } else if (boardType == 3) {
            // spawnCell 100 gives column 0 and row 10, so x = 3 - variant * 10 and y = 204 -
            // 100 = 104.
            p.x = baseX + ((spawnCell % 10) * 10) - (p.variant * 10);
            p.y = baseY - ((spawnCell / 10) * 10);
            p.subPos = p.x << 10;
        }
        return p;
    }

    /**
     * Returns the same object so the call can be nested inside createPiece.
     */
    private static PieceState setPieceData(PieceState p, byte code, byte[] data) {
        p.shape = code;
        p.kinds = data;
        return p;
    }

    // Moves blocks toward the gravity side of the board: dir 2 steps one cell once enough
    // time has accumulated, dir 3 drops every block as far as it goes.
    private void slideBlocks(int dir, boolean eraseGroups) {
        // settled stays true only if no block moves in this call; gravity records that a step
        // actually ran. A dir 2 call below the time threshold, or any dir other than 2 or 3,
        // leaves both so that nothing below runs.
        boolean settled = true;
        boolean gravity = false;
        if (boardType == 0) {
            switch (dir) {
                case 2:
                    // 3500 per call against a threshold of 10240 means a step happens on every
                    // third call: 7000 >> 10 is 6, 10500 >> 10 is 10.
                    dropAccum += 3500;
                    int delta = dropAccum >> 10;
                    if (delta >= 10) {
                        gravity = true;
                        // Rows are walked from the floor upward, so a block that just moved lands
                        // in a row already visited and moves at most one cell per step.
                        for (int row = 19; row >= 0; row--) {
                            for (int col = 0; col < 10; col++) {
                                int from = (row * 10) + col;
                                int to = ((row * 10) + col) + 10;
                                // Row 19 is the floor; skipping it also keeps from + 10 inside the
                                // 200-cell array.
                                if (from / 10 != 19 && playGrid[from] != -1 && playGrid[to] == -1) {
                                    playGrid[to] = playGrid[from];
                                    playGrid[from] = -1;
                                    settled = false;
                                }
                            }
                        }
                        // The accumulator restarts at zero, so the 260 left over past the
                        // threshold is not carried into the next step.
                        dropAccum = 0;
                        boardDirty = true;
                    }
                    break;
                case 3:
                    gravity = true;
                    for (int col2 = 0; col2 < 10; col2++) {
                        for (int row2 = 0; row2 < 20; row2++) {
                            int from2 = col2 + (row2 * 10);
                            // Any move clears settled, so group resolution only runs on a later
                            // pass in which nothing moves.
                            if (from2 / 10 != 19 && playGrid[from2] != -1 && playGrid[(col2 + (row2 * 10)) + 10] == -1) {
                                int drop = 0;
                                while ((from2 + (drop * 10)) / 10 != 19 && playGrid[(from2 + (drop * 10)) + 10] == -1) {
                                    playGrid[(from2 + (drop * 10)) + 10] = playGrid[from2 + (drop * 10)];
                                    playGrid[from2 + (drop * 10)] = -1;
                                    drop++;
                                    settled = false;
                                }
                            }
                        }
                        boardDirty = true;
                    }
                    break;
            }
        } else if (boardType == 1) {
            switch (dir) {
                case 2:
                    dropAccum += 3500;
                    int delta2 = dropAccum >> 10;
                    if (delta2 >= 10) {
                        gravity = true;
                        // Column 0 is visited first, so a block moved left lands in a column
                        // already visited and moves at most one cell per step.
                        for (int col3 = 0; col3 < 10; col3++) {
                            for (int row3 = 0; row3 < 20; row3++) {
                                int from3 = col3 + (row3 * 10);
                                int to2 = (col3 + (row3 * 10)) - 1;
                                // Column 0 is the wall; the modulo check also keeps from - 1 in
                                // the same row instead of wrapping to column 9 of the row above.
                                if (from3 % 10 != 0 && playGrid[from3] != -1 && playGrid[to2] == -1) {
                                    playGrid[to2] = playGrid[from3];
                                    playGrid[from3] = -1;
                                    settled = false;
                                }
                            }
                        }
                        dropAccum = 0;
                        boardDirty = true;
                    }
                    break;
                case 3:
                    gravity = true;
                    for (int col4 = 0; col4 < 10; col4++) {
                        for (int row4 = 0; row4 < 20; row4++) {
                            int from4 = col4 + (row4 * 10);
                            if (from4 % 10 != 0 && playGrid[from4] != -1 && playGrid[(col4 + (row4 * 10)) - 1] == -1) {
                                int drop2 = 0;
                                while ((from4 - drop2) % 10 != 0 && playGrid[(from4 - drop2) - 1] == -1) {
                                    playGrid[(from4 - drop2) - 1] = playGrid[from4 - drop2];
                                    playGrid[from4 - drop2] = -1;
                                    drop2++;
                                    settled = false;
                                }
                            }
                        }
                    }
                    boardDirty = true;
                    break;
            }
        } else if (boardType == 2) {
            switch (dir) {
                case 2:
                    dropAccum += 3500;
                    int delta3 = dropAccum >> 10;
                    if (delta3 >= 10) {
                        gravity = true;
                        for (int col5 = 0; col5 < 10; col5++) {
                            for (int row5 = 0; row5 < 20; row5++) {
                                int from5 = col5 + (row5 * 10);
                                int to3 = (col5 + (row5 * 10)) - 10;
                                // Row 0 is the wall here; the check keeps from - 10 at index 0 or
                                // above, and rows run upward so each block moves at most one cell.
                                if (from5 / 10 != 0 && playGrid[from5] != -1 && playGrid[to3] == -1) {
                                    playGrid[to3] = playGrid[from5];
                                    playGrid[from5] = -1;
                                    settled = false;
                                }
                            }
                        }
                        dropAccum = 0;
                        boardDirty = true;
                    }
                    break;
                case 3:
                    gravity = true;
                    for (int col6 = 0; col6 < 10; col6++) {
                        for (int row6 = 0; row6 < 20; row6++) {
                            int from6 = col6 + (row6 * 10);
                            if (from6 / 10 != 0 && playGrid[from6] != -1 && playGrid[(col6 + (row6 * 10)) - 10] == -1) {
                                int drop3 = 0;
                                while ((from6 - (drop3 * 10)) / 10 != 0 && playGrid[(from6 - (drop3 * 10)) - 10] == -1) {
                                    playGrid[(from6 - (drop3 * 10)) - 10] = playGrid[from6 - (drop3 * 10)];
                                    playGrid[from6 - (drop3 * 10)] = -1;
                                    drop3++;
                                    settled = false;
                                }
                            }
                        }
                        boardDirty = true;
                    }
                    break;
            }
        } else if (boardType == 3) {
            switch (dir) {
                case 2:
                    dropAccum += 3500;
                    int delta4 = dropAccum >> 10;
                    if (delta4 >= 10) {
                        gravity = true;
                        // Columns run from 9 down, so a block moved right lands in a column
                        // already visited and moves at most one cell per step.
                        for (int col7 = 9; col7 >= 0; col7--) {
                            for (int row7 = 0; row7 < 20; row7++) {
                                int from7 = col7 + (row7 * 10);
                                int to4 = col7 + (row7 * 10) + 1;
                                // Column 9 is the wall; the check keeps from + 1 in the same row
                                // instead of wrapping to column 0 of the next row.
                                if (from7 % 10 != 9 && playGrid[from7] != -1 && playGrid[to4] == -1) {
                                    playGrid[to4] = playGrid[from7];
                                    playGrid[from7] = -1;
                                    settled = false;
                                }
                            }
                        }
                        dropAccum = 0;
                        boardDirty = true;
                    }
                    break;
                case 3:
                    gravity = true;
                    for (int col8 = 0; col8 < 10; col8++) {
                        for (int row8 = 0; row8 < 20; row8++) {
                            int from8 = col8 + (row8 * 10);
                            if (from8 % 10 != 9 && playGrid[from8] != -1 && playGrid[(col8 + (row8 * 10)) + 1] == -1) {
                                int drop4 = 0;
                                while ((from8 + drop4) % 10 != 9 && playGrid[(from8 + drop4) + 1] == -1) {
                                    playGrid[(from8 + drop4) + 1] = playGrid[from8 + drop4];
                                    playGrid[from8 + drop4] = -1;
                                    drop4++;
                                    settled = false;
                                }
                            }
                        }
                    }
                    boardDirty = true;
                    break;
            }
        }
        // Once nothing moves any more, resolve groups and pick the next state.
        if (settled && gravity) {
            // Reached only on a call where a step ran and nothing moved.
            countGroups();
            linkCells();
            tallyPoints();
            if (eraseGroups) {
                chargeTimer = 0L;
            }
            if (gameState == 7) {
                // In state 7 the outcome does not look at groupSizes. pendingColorAdds 1 raises
                // colorCount, which createPiece uses as the top of the range for block values.
                if (pendingColorAdds == 1) {
                    pendingColorAdds = 0;
                    colorCount = (byte) (colorCount + 1);
                    // colorCount never stays above maxColorCount (8): a raise past it is undone and
                    // the state goes to 0 instead of 11.
                    if (colorCount > maxColorCount) {
                        colorCount = (byte) (colorCount - 1);
                        setState((byte) 0, currentTime);
                        return;
                    }
                    setState((byte) 11, currentTime);
                    return;
                }
                // boardType must be 0 to 3 here or the table lookup throws.
                dropSpeed = levelSpeeds[boardType];
                setState((byte) 10, currentTime);
                return;
            }
            // The first count of 3 or more ends the scan; later counts are not looked at.
            for (int i = 0; i < groupSizes.length; i++) {
                if (groupSizes[i] >= 3) {
                    // currentCombo counts consecutive resolutions that found such a count and
                    // maxCombo keeps its highest value; both are bytes, so past 127 the cast
                    // wraps negative.
                    currentCombo = (byte) (currentCombo + 1);
                    if (currentCombo > maxCombo) {
                        maxCombo = currentCombo;
                    }
                    // The first hit in a run goes to state 5, the second and later to state 12.
                    if (currentCombo >= 2) {
                        setState((byte) 12, currentTime);
                    } else {
                        setState((byte) 5, currentTime);
                    }
                    return;
                }
            }
            // A resolution with no count of 3 or more ends the run.
            currentCombo = 0;
            setState((byte) 0, currentTime);
        }
    }

    // 按形状与朝向设置方块各格的偏移和四边标记
    private static PieceState applyVariant(PieceState region, short type) {
        region.variant = type;

        switch (region.shape) {
            case 0:
                // Types 0 and 2 share the horizontal layout, and types 1 and 3 share the vertical
                // one.
                if (type == 0 || type == 2) {
                    region.offsetX[0] = 0;
                    region.offsetY[0] = 0;
                    region.offsetX[1] = 1;
                    region.offsetY[1] = 0;
                    region.offsetX[2] = 2;
                    region.offsetY[2] = 0;
                    // columns and rows follow the footprint in columns and rows: 3 by 1 for
                    // the horizontal bar, 1 by 3 for the vertical one, and 2 by 2 for the bent
                    // shapes.
                    region.columns = (short) region.cellCount;
                    region.rows = 1;
                    region.pivotIndex = 1;
                    region.topmostIndex = 0;
                    region.leftmostIndex = 0;
                    region.leftSolid[0] = true;
                    region.rightSolid[0] = false;
                    region.belowSolid[0] = true;
                    region.aboveSolid[0] = true;
                    region.leftSolid[1] = false;
                    region.rightSolid[1] = false;
                    region.belowSolid[1] = true;
                    region.aboveSolid[1] = true;
                    region.leftSolid[2] = false;
                    region.rightSolid[2] = true;
                    region.belowSolid[2] = true;
                    region.aboveSolid[2] = true;
                } else {
                    region.offsetX[0] = 0;
                    region.offsetY[0] = 0;
                    region.offsetX[1] = 0;
                    region.offsetY[1] = -1;
                    region.offsetX[2] = 0;
                    region.offsetY[2] = -2;
                    region.columns = 1;
                    region.rows = (short) region.cellCount;
                    region.pivotIndex = 1;
                    region.topmostIndex = 0;
                    region.leftmostIndex = 0;
                    region.leftSolid[0] = true;
                    region.rightSolid[0] = true;
                    region.belowSolid[0] = true;
                    region.aboveSolid[0] = false;
                    region.leftSolid[1] = true;
                    region.rightSolid[1] = true;
                    region.belowSolid[1] = false;
                    region.aboveSolid[1] = false;
                    region.leftSolid[2] = true;
                    region.rightSolid[2] = true;
                    region.belowSolid[2] = false;
                    region.aboveSolid[2] = true;
                }

                return region;
            case 1:
                if (type == 0) {
                    region.offsetX[0] = 0;
                    region.offsetY[0] = 0;
                    region.offsetX[1] = 0;
                    region.offsetY[1] = -1;
                    region.offsetX[2] = 1;
                    region.offsetY[2] = -1;
                    region.columns = 2;
                    region.rows = 2;
                    region.pivotIndex = 1;
                    region.topmostIndex = 0;
                    region.leftmostIndex = 0;
                    region.leftSolid[0] = true;
                    region.rightSolid[0] = true;
                    region.belowSolid[0] = true;
                    region.aboveSolid[0] = false;
                    region.leftSolid[1] = true;
                    region.rightSolid[1] = false;
                    region.belowSolid[1] = false;
                    region.aboveSolid[1] = true;
                    region.leftSolid[2] = false;
                    region.rightSolid[2] = true;
                    region.belowSolid[2] = true;
                    region.aboveSolid[2] = true;
                } else if (type == 1) {
                    region.offsetX[0] = 0;
                    region.offsetY[0] = 0;
                    region.offsetX[1] = 0;
                    region.offsetY[1] = 1;
                    region.offsetX[2] = 1;
                    region.offsetY[2] = 1;
                    region.columns = 2;
                    region.rows = 2;
                    region.pivotIndex = 1;
                    region.topmostIndex = 1;
                    region.leftmostIndex = 0;
                    region.leftSolid[0] = true;
                    region.rightSolid[0] = true;
                    region.belowSolid[0] = false;
                    region.aboveSolid[0] = true;
                    region.leftSolid[1] = true;
                    region.rightSolid[1] = false;
                    region.belowSolid[1] = true;
                    region.aboveSolid[1] = false;
                    region.leftSolid[2] = false;
                    region.rightSolid[2] = true;
                    region.belowSolid[2] = true;
                    region.aboveSolid[2] = true;
                } else if (type == 2) {
                    region.offsetX[0] = 0;
                    region.offsetY[0] = 0;
                    region.offsetX[1] = 1;
                    region.offsetY[1] = 0;
                    region.offsetX[2] = 1;
                    region.offsetY[2] = -1;
                    region.columns = 2;
                    region.rows = 2;
                    region.pivotIndex = 1;
                    region.topmostIndex = 0;
                    region.leftmostIndex = 0;
                    region.leftSolid[0] = true;
                    region.rightSolid[0] = false;
                    region.belowSolid[0] = true;
                    region.aboveSolid[0] = true;
                    region.leftSolid[1] = false;
                    region.rightSolid[1] = true;
                    region.belowSolid[1] = true;
                    region.aboveSolid[1] = false;
                    region.leftSolid[2] = true;
                    region.rightSolid[2] = true;
                    region.belowSolid[2] = false;
                    region.aboveSolid[2] = true;
                } else {
                    region.offsetX[0] = 0;
                    region.offsetY[0] = 0;
                    region.offsetX[1] = 0;
                    region.offsetY[1] = -1;
                    region.offsetX[2] = -1;
                    region.offsetY[2] = -1;
                    region.columns = 2;
                    region.rows = 2;
                    region.pivotIndex = 1;
                    region.topmostIndex = 0;
                    region.leftmostIndex = 2;
                    region.leftSolid[0] = true;
                    region.rightSolid[0] = true;
                    region.belowSolid[0] = true;
                    region.aboveSolid[0] = false;
                    region.leftSolid[1] = false;
                    region.rightSolid[1] = true;
                    region.belowSolid[1] = false;
                    region.aboveSolid[1] = true;
                    region.leftSolid[2] = true;
                    region.rightSolid[2] = false;
                    region.belowSolid[2] = true;
                    region.aboveSolid[2] = true;
                }

                return region;
            case 2:
                region.offsetX[0] = 0;
                region.offsetY[0] = 0;
                region.offsetX[1] = 1;
                region.offsetY[1] = 0;
                region.offsetX[2] = 0;
                region.offsetY[2] = -1;
                region.offsetX[3] = 1;
                region.offsetY[3] = -1;
                region.columns = 2;
                region.rows = 2;
                region.pivotIndex = 0;
                region.topmostIndex = 0;
                region.leftmostIndex = 0;
                region.leftSolid[0] = true;
                region.rightSolid[0] = false;
                region.belowSolid[0] = true;
                region.aboveSolid[0] = true;
                region.aboveSolid[0] = false;
                region.leftSolid[1] = false;
                region.rightSolid[1] = true;
                region.belowSolid[1] = true;
                region.aboveSolid[1] = false;
                region.leftSolid[2] = true;
                region.rightSolid[2] = false;
                region.belowSolid[2] = false;
                region.aboveSolid[2] = true;
                region.leftSolid[3] = false;
                region.rightSolid[3] = true;
                region.belowSolid[3] = false;
                region.aboveSolid[3] = true;
                return region;
            case 3:
                if (type == 0 || type == 2) {
                    region.offsetX[0] = 0;
                    region.offsetY[0] = 0;
                    region.offsetX[1] = 1;
                    region.offsetY[1] = 0;
                    region.columns = 2;
                    region.rows = 1;
                    region.pivotIndex = 1;
                    region.topmostIndex = 0;
                    region.leftmostIndex = 0;
                    region.leftSolid[0] = true;
                    region.rightSolid[0] = false;
                    region.belowSolid[0] = true;
                    region.aboveSolid[0] = true;
                    region.leftSolid[1] = false;
                    region.rightSolid[1] = true;
                    region.belowSolid[1] = true;
                    region.aboveSolid[1] = true;
                } else {
                    region.offsetX[0] = 0;
                    region.offsetY[0] = 0;
                    region.offsetX[1] = 0;
                    region.offsetY[1] = -1;
                    region.columns = 1;
                    region.rows = 2;
                    region.pivotIndex = 1;
                    region.topmostIndex = 0;
                    region.leftmostIndex = 0;
                    region.leftSolid[0] = true;
                    region.rightSolid[0] = true;
                    region.belowSolid[0] = true;
                    region.aboveSolid[0] = false;
                    region.leftSolid[1] = true;
                    region.rightSolid[1] = true;
                    region.belowSolid[1] = false;
                    region.aboveSolid[1] = true;
                }
            // Case 3 falls through to here. The result is the same, since both paths return
            // region.
            default:
                return region;
        }
    }

    private PieceState updatePieceCells(PieceState piece) {
        boolean validDown = true;

        for (int i = 0; i < piece.cellCount; ++i) {
            // Offsets are in cells and scaled by 10 to the coordinates cellIndexAt takes. x adds
            // the offset, y subtracts it.
            piece.cells[i] = cellIndexAt(piece.x + piece.offsetX[i] * 10, piece.y - piece.offsetY[i] * 10);
            // A negative index means the cell falls outside the board. One such cell makes the
            // whole piece invalid, but every index is still recomputed.
            if (piece.cells[i] < 0) {
                validDown = false;
            }
        }

        piece.onBoard = validDown;
        return piece;
    }

    public static void setAppState(byte state) {
        appState = state;
        // A collection is requested before the redraw flag is set, so memory is freed before the
        // next screen loads.
        System.gc();
        redraw = true;
    }

    private void setState(byte state, long time) {

        // The blink timer restarts on every state change.
        this.timeBlinkPhase = 0L;

        // Leaving state 6 always forces a full redraw.
        if (gameState == 6) {
            redraw = true;
        }

        // Entering state 6 or 7 wipes the neighbour-link bits so stale connectors are not drawn.
        if (state == 7 || state == 6) {
            for (int i = 0; i < cellLinks.length; ++i) {
                cellLinks[i] = 0;
            }
        }

        gameState = state;
        stateStart = time;

        if (gameState == 7) {
            // The stage index is clamped to the last entry. Stage 9 gets 30000 ms, the same as
            // stage 6.
            stageTimeLeft = stageDurations[stageIndex >= stageDurations.length ? stageDurations.length - 1 : stageIndex];
            currentPiece = null;
            // Both the current and the next piece are built from the preview in queuedPiece. It
            // must be read here before createPiece replaces it below. Its cells were worked out for
            // the old orientation, so updatePieceCells works them out again at the new spawn cell.
            currentPiece = new PieceState(queuedPiece);
            currentPiece = updatePieceCells(positionPiece(currentPiece));
            previewPiece = new PieceState(queuedPiece);
            queuedPiece = createPiece();
            centerPreview();
        } else if (gameState == 8) {
            for (int i = 0; i < cellLinks.length; ++i) {
                cellLinks[i] = 0;
            }

            matchPoints = 0;
            boardVisible = true;
            redraw = true;
            // The elapsed ticks are reported before the counter is reset. Swapping these two lines
            // would report 0.
            RequestTask.report(elapsedTicks, 1, 0, 0);
            elapsedTicks = 0L;
        } else if (gameState == 9) {
            int nextBackground;
            this.timeBlinkPhase = 0L;
            // boardType cycles 0,1,2,3,0. setOrientation receives the new value.
            boardType = (short) ((boardType + 1) % 4);
            turnCounter++;
            stagesCleared++;
            stageIndex++;

            if (turnCounter == 4) {
                // Every fourth entry into state 9, pendingColorAdds steps up by one. It stays put when
                // colorCount is at maxColorCount and pendingColorAdds is 1.
                pendingColorAdds = colorCount == maxColorCount && pendingColorAdds == 1 ? pendingColorAdds : pendingColorAdds + 1;
                turnCounter = 0;
                // Background index cycles 0..4 and wraps, so the five backgroundNames are used in
                // turn.
                nextBackground = backgroundIndex == 4 ? 0 : backgroundIndex + 1;

                if (nextBackground != backgroundIndex) {
                    // The old image reference is dropped before loading, so only one background
                    // needs to be held at a time.
                    gameBackground = null;
                    gameBackground = ResourceLoader.loadImage(backgroundNames[nextBackground]);
                    backgroundIndex = nextBackground;
                }
            }

            setOrientation(boardType);
            redraw = true;
        } else if (gameState == 4 || gameState == 5) {

            // Only the parity of 200 ms steps since stateStart is kept, so clearFlashPhase is 0 or 1.
            // stateStart was just set to time, so this is 0 when time equals currentTime.
            clearFlashPhase = (currentTime - stateStart) / 200L & 1L;
            clearFlashCount = 0;

            if (gameState == 4) {
                dropIconDirty = true;
                lockPiece();
                int slot = -1;

                for (int i = 0; i < currentPiece.cellCount; ++i) {
                    for (int free = 0; free < markerIndex.length; ++free) {
                        // A -1 in markerIndex marks a free slot. Each placed cell takes the first
                        // free one.
                        if (markerIndex[free] == -1) {
                            slot = free;
                            markerIndex[slot] = currentPiece.cells[i];
                            break;
                        }
                    }

                    if (slot != -1) {
                        markerSize[slot] = 0;
                        // board values index gemPalettes, so a placed block type must lie in 0..7.
                        markerColor[slot] = gemPalettes[playGrid[markerIndex[slot]]][2];
                        markerStepTime[slot] = currentTime;
                    }
                }
            }
        } else if (gameState == 6) {
            for (int i = 0; i < playGrid.length; ++i) {
                cellLinks[i] = 0;
            }

        } else if (gameState == 11) {
            extraColorBlinkPhase = 0L;
            extraColorBlinkCount = 0;
        } else if (gameState == 12) {
            clearFlashPhase = 0L;
            clearFlashCount = 0;
        } else if (gameState == 14) {
            clearFlashPhase = 0L;
            clearFlashCount = 0;
        } else if (gameState == 1) {
            RequestTask.report(elapsedTicks, 0, 0, 0);
            elapsedTicks = 0L;

            // Entering state 1 frees every effect slot, both for tinted cells and for score
            // popups.
            for (int i = 0; i < markerIndex.length; ++i) {
                markerIndex[i] = -1;
                labelIndex[i] = -1;
            }
        } else if (gameState == 15) {
            int improved = 0;

            if (bestScore < score) {
                bestScore = score;
                improved = 1;
            }

            if (bestCombo < maxCombo) {
                bestCombo = maxCombo;
                improved = 1;
            }

            if (bestBlocks < largestGroup) {
                bestBlocks = largestGroup;
                improved = 1;
            }

            if (bestStages < stagesCleared) {
                bestStages = stagesCleared;
                improved = 1;
            }

            // The save runs only when at least one record improved.
            if (improved != 0) {
                saveBestRecords();
            }
        }


    }

    private void lockPiece() {
        keyRepeat = false;

        for (int i = 0; i < currentPiece.cellCount; ++i) {
            if (currentPiece.cells[i] >= 0) {
                // The piece is written into the board first, so group counting below sees the new
                // cells. Cells with negative indices are skipped.
                playGrid[currentPiece.cells[i]] = currentPiece.kinds[i];
            }
        }

        countGroups();
        linkCells();

        for (int i = 0; i < cellMarked.length; ++i) {
            cellMarked[i] = false;
        }

        for (int i = 0; i < currentPiece.cells.length; ++i) {
            int neighbor;
            int cell;

            // Only an index of exactly -1 ends the game through state 1. Other negative values are
            // ignored.
            if ((cell = currentPiece.cells[i]) == -1) {
                setState((byte) 1, currentTime);
            } else if (cell >= 0) {
                // This marks the placed cell and any same-coloured orthogonal neighbours.
                cellMarked[cell] = true;

                for (int j = 0; j < 4; ++j) {
                    if ((neighbor = neighborIndex(cell, j, 1)) >= 0 && playGrid[neighbor] == playGrid[cell]) {
                        cellMarked[neighbor] = true;
                    }
                }
            }
        }

        tallyPoints();

        // Flashing is set once any group reaches 3, unless a block is pending. The loop stops at
        // the first hit.
        if (!fireReadyPulse) {
            for (int j = 0; j < groupSizes.length && !flashing; ++j) {
                if (groupSizes[j] >= 3) {
                    flashing = true;
                }
            }
        }

        int slot;

        if (matchPoints > 0) {
            // A popup goes into the first free slot only. When all 40 are taken, no popup is
            // shown.
            for (slot = 0; slot < labelIndex.length; ++slot) {
                if (labelIndex[slot] == -1) {
                    // leftmostIndex indexes cellIndex here, so every variant must set leftmostIndex below
                    // goAnimationY. Type 3 of shape 1 uses 2, which picks the third cell.
                    labelIndex[slot] = currentPiece.cells[currentPiece.leftmostIndex];
                    labelPieceWidth[slot] = currentPiece.columns;
                    labelDy[slot] = 0;
                    labelDx[slot] = 0;
                    labelValue[slot] = lastPointsGain;
                    break;
                }
            }
        }
    }

    private void tallyPoints() {
        for (int i = 0; i < cellVisited.length; ++i) {
            cellVisited[i] = false;
            unscoredGroupSizes[i] = groupSizes[i];
        }

        int total = 0;

        for (int i = 0; i < groupSizes.length; ++i) {
            if (unscoredGroupSizes[i] >= 3) {
                int points = 0;

                // A group of n cells is worth 2*(1+...+(n-2)), which is (n-2)(n-1). So 3 cells
                // score 2, 4 score 6 and 5 score 12.
                for (int k = 1; k <= groupSizes[i] - 2; ++k) {
                    points += k;
                }

                total += points << 1;
                // markGroupScored zeroes unscoredGroupSizes across the rest of the group, so each group is added
                // once, by its lowest-index cell.
                markGroupScored(i);
            }

            cellVisited[i] = true;
            unscoredGroupSizes[i] = 0;
        }

        // lastPointsGain holds only the gain from this placement. For example, if groups were worth 6
        // before and are worth 14 now, lastPointsGain is 8 and matchPoints becomes 14.
        lastPointsGain = total - matchPoints;
        matchPoints = total;
        groupsScored = true;
    }

    // 为每个可消除格记录与同色相邻格的连接方向（按位）
    private void linkCells() {
        for (int cell = 0; cell < playGrid.length; ++cell) {
            cellLinks[cell] = 0;

            if (groupSizes[cell] >= 3) {
                for (int dir = 0; dir < 4; ++dir) {
                    int neighbor;
                    if ((neighbor = neighborIndex(cell, dir, 1)) >= 0 && playGrid[neighbor] == playGrid[cell]) {
                        // Bit j is set for a same-coloured neighbour in direction j. For example,
                        // neighbours in directions 0 and 2 give 5. Cells outside groups of 3 or
                        // more keep 0.
                        cellLinks[cell] = (byte) (cellLinks[cell] | 1 << dir);
                    }
                }
            }
        }

    }

    private void countGroups() {
        int i;

        for (i = 0; i < groupSizes.length; ++i) {
            cellVisited[i] = false;
            groupSizes[i] = 0;
        }

        // The first pass stores the group size only at the cell where each flood fill started.
        for (i = 0; i < groupSizes.length; ++i) {
            if (playGrid[i] != -1 && !cellVisited[i]) {
                cellVisited[i] = true;
                groupSizes[i] = countGroup(i);
            }
        }

        int cell;

        for (cell = 0; cell < groupSizes.length; ++cell) {
            cellVisited[cell] = false;
        }

        // The second pass copies that size to every cell of its group. Afterwards every member of
        // a group of 3 or more holds the full size.
        for (cell = 0; cell < groupSizes.length; ++cell) {
            if (groupSizes[cell] >= 3) {
                cellVisited[cell] = true;

                for (int dir = 0; dir < 4; ++dir) {
                    int neighbor;
                    if ((neighbor = neighborIndex(cell, dir, 1)) >= 0 && playGrid[cell] != -1 && playGrid[cell] == playGrid[neighbor] && !cellVisited[neighbor]) {
                        groupSizes[neighbor] = groupSizes[cell];
                        cellVisited[neighbor] = true;
                        markGroup(neighbor);
                    }
                }

                // groupHintState moves from 0 to 1 only once. This needs boardType 0 and hints to be on.
                if (boardType == 0 && hintsEnabled && groupHintState == 0) {
                    groupHintState = 1;
                }
            }
        }

    }

    /**
     * Copies the group size from cell to each unvisited same-coloured neighbour, recursing across
     * the whole region.
     */
    private void markGroup(int cell) {
        for (int dir = 0; dir < 4; ++dir) {
            int neighbor;
            if ((neighbor = neighborIndex(cell, dir, 1)) >= 0 && playGrid[cell] != -1 && playGrid[cell] == playGrid[neighbor] && !cellVisited[neighbor]) {
                groupSizes[neighbor] = groupSizes[cell];
                cellVisited[neighbor] = true;
                markGroup(neighbor);
            }
        }

    }

    private void checkEndState() {
        int blocked = 0;

        for (int i = 0; i < currentPiece.cellCount && blocked == 0; ++i) {
            // The piece counts as blocked if any cell lies off the board or on an occupied cell.
            // That ends the game. Otherwise it locks in through state 4.
            if (currentPiece.cells[i] < 0 || currentPiece.cells[i] >= 0 && playGrid[currentPiece.cells[i]] != -1) {
                blocked = 1;
            }
        }

        setState(blocked != 0 ? (byte) 1 : (byte) 4, currentTime);

    }

    private void clearGroups() {
        int points = 0;

        matchPoints = 0;

        for (int cell = 0; cell < groupSizes.length; ++cell) {
            // The chain length is reset for every cell, so largestGroup records the largest
            // single group removed.
            clearedGroupSize = 0;
            if (groupSizes[cell] >= 3) {
                hasCleared = true;
                // Each group scores on its own, as tallyPoints shows it.
                points = 0;

                for (int k = 1; k <= groupSizes[cell] - 2; ++k) {
                    points += k;
                }

                ++clearedGroupSize;
                score += points << 1;
                removeGroup(cell);

                // Each group is cleared from the cell where the scan meets it. removeGroup empties
                // the rest of the group.
                playGrid[cell] = -1;
                redraw = true;

                if (largestGroup < clearedGroupSize) {
                    largestGroup = clearedGroupSize;
                }
            }

            cellVisited[cell] = true;
            groupSizes[cell] = 0;
        }

        // The clear leads to state 6, or to state 14 when it ran during state 13.
        setState(gameState != 13 ? (byte) 6 : (byte) 14, currentTime);

    }

    /**
     * Returns the size of the same-coloured connected region around cell. Cells are marked visited
     * before recursing, so none is counted twice. Recursion can go as deep as the 200 board cells.
     */
    private int countGroup(int cell) {
        int size = 1;

        for (int dir = 0; dir < 4; ++dir) {
            int neighbor;
            if ((neighbor = neighborIndex(cell, dir, 1)) >= 0 && playGrid[neighbor] != -1 && playGrid[neighbor] == playGrid[cell] && !cellVisited[neighbor]) {
                cellVisited[neighbor] = true;
                size += countGroup(neighbor);
            }
        }

        return size;
    }

    private void removeGroup(int cell) {
        groupSizes[cell] = 0;

        for (int dir = 0; dir < 4; ++dir) {
            int neighbor;

            if ((neighbor = neighborIndex(cell, dir, 1)) >= 0 && playGrid[cell] == playGrid[neighbor] && cellVisited[neighbor]) {
                ++clearedGroupSize;
                cellVisited[cell] = false;
                removeGroup(neighbor);

                playGrid[neighbor] = -1;
            }
        }

    }

    private void markGroupScored(int cell) {
        unscoredGroupSizes[cell] = 0;

        for (int dir = 0; dir < 4; ++dir) {
            int neighbor;

            if ((neighbor = neighborIndex(cell, dir, 1)) >= 0 && playGrid[cell] == playGrid[neighbor] && !cellVisited[neighbor]) {
                cellVisited[cell] = true;
                markGroupScored(neighbor);
            }
        }

    }

    /**
     * Compute neighbour cell index along one of four board orientations.
     * Returns -1 when the step would leave the board.
     */
    private static int neighborIndex(int cell, int direction, int offset)
    {
        // offset moves across columns and derivedOffset moves across rows. The edge tests look
        // only at the starting cell, so they guard a single-cell step.
        int derivedOffset = 10 * offset;
        // Each boardType turns the four directions a quarter turn. For cell 57 (row 5, column 7)
        // with offset 1, direction 0 gives 56, 47, 58 and 67 for types 0 to 3. Direction 1 always
        // points the opposite way, and directions 2 and 3 are the perpendicular pair.
        switch (direction)
        {
            case 0:
                switch (boardType)
                {
                    case 0:
                        if (cell % 10 != 0)
                            return cell - offset;
                        break;
                    case 1:
                        if (cell / 10 != 0)
                            return cell - derivedOffset;
                        break;
                    case 2:
                        if (cell % 10 != 9)
                            return cell + offset;
                        break;
                    case 3:
                        if (cell / 10 != 19)
                            return cell + derivedOffset;
                        break;
                }
                break;

            case 1:
                switch (boardType)
                {
                    case 0:
                        if (cell % 10 != 9)
                            return cell + offset;
                        break;
                    case 1:
                        if (cell / 10 != 19)
                            return cell + derivedOffset;
                        break;
                    case 2:
                        if (cell % 10 != 0)
                            return cell - offset;
                        break;
                    case 3:
                        if (cell / 10 != 0)
                            return cell - derivedOffset;
                        break;
                }
                break;

            case 2:
                switch (boardType)
                {
                    case 0:
                        if (cell / 10 != 0)
                            return cell - derivedOffset;
                        break;
                    case 1:
                        if (cell % 10 != 9)
                            return cell + offset;
                        break;
                    case 2:
                        if (cell / 10 != 19)
                            return cell + derivedOffset;
                        break;
                    case 3:
                        if (cell % 10 != 0)
                            return cell - offset;
                        break;
                }
                break;

            case 3:
                switch (boardType)
                {
                    case 0:
                        if (cell / 10 != 19)
                            return cell + derivedOffset;
                        break;
                    case 1:
                        if (cell % 10 != 0)
                            return cell - offset;
                        break;
                    case 2:
                        if (cell / 10 != 0)
                            return cell - derivedOffset;
                        break;
                    case 3:
                        if (cell % 10 != 9)
                            return cell + offset;
                        break;
                }
                break;
        }
        return -1;
    }

    /**
     * -2 always blocks, and a non-negative index blocks when its board cell is not -1. Other
     * negative markers, such as -1, pass. {-1, 34} with board[34] == -1 is not blocked, while {-2}
     * is.
     */
    private static boolean isBlocked(int[] cells)
    {
        for (int i = 0; i < cells.length; i++)
        {
            if (cells[i] == -2)
                return true;
            if (cells[i] >= 0 && playGrid[cells[i]] != -1)
                return true;
        }
        return false;
    }

    /** Returns true when the active piece is blocked from shifting left. */
    private boolean isBlockedLeft()
    {
        int hit;

        // Left is column - 1 on type 0, row - 1 on type 1, column + 1 on type 2 and row + 1
        // otherwise, the same as neighborIndex direction 0. A cell blocks when it sits on that
        // edge, when the grid cell beside it is filled, or when cellIndexAt one cell over (10
        // pixels) returns -4. A cell with a negative index skips the filled-cell test.
        switch (boardType)
        {
            case 0:
                for (int i = 0; i < currentPiece.cellCount; i++)
                {
                    hit = 0;
                    if (currentPiece.cells[i] % 10 == 0)
                        hit = 1;
                    else if (currentPiece.cells[i] > 0 && playGrid[currentPiece.cells[i] - 1] != -1)
                        hit = 1;
                    else
                    {
                        int pixelX = currentPiece.x + currentPiece.offsetX[i] * 10 - 10;
                        int pixelY = currentPiece.y - currentPiece.offsetY[i] * 10;
                        if (cellIndexAt(pixelX, pixelY) == -4)
                            hit = 1;
                    }
                    if (hit == 1)
                        return true;
                }
                break;

            case 1:
                for (int i = 0; i < currentPiece.cellCount; i++)
                {
                    hit = 0;
                    if (currentPiece.cells[i] / 10 == 0)
                        hit = 1;
                    else if (currentPiece.cells[i] > 0 && playGrid[currentPiece.cells[i] - 10] != -1)
                        hit = 1;
                    else
                    {
                        int pixelX = currentPiece.x + currentPiece.offsetX[i] * 10;
                        int pixelY = currentPiece.y - currentPiece.offsetY[i] * 10 - 10;
                        if (cellIndexAt(pixelX, pixelY) == -4)
                            hit = 1;
                    }
                    if (hit == 1)
                        return true;
                }
                break;

            case 2:
                for (int i = 0; i < currentPiece.cellCount; i++)
                {
                    hit = 0;
                    if (currentPiece.cells[i] % 10 == 9)
                        hit = 1;
                    else if (currentPiece.cells[i] >= 0 && playGrid[currentPiece.cells[i] + 1] != -1)
                        hit = 1;
                    else
                    {
                        int pixelX = currentPiece.x + currentPiece.offsetX[i] * 10 + 10;
                        int pixelY = currentPiece.y - currentPiece.offsetY[i] * 10;
                        if (cellIndexAt(pixelX, pixelY) == -4)
                            hit = 1;
                    }
                    if (hit == 1)
                        return true;
                }
                break;

            default:
                for (int i = 0; i < currentPiece.cellCount; i++)
                {
                    hit = 0;
                    if (currentPiece.cells[i] / 10 == 19)
                        hit = 1;
                    else if (currentPiece.cells[i] >= 0 && playGrid[currentPiece.cells[i] + 10] != -1)
                        hit = 1;
                    else
                    {
                        int pixelX = currentPiece.x + currentPiece.offsetX[i] * 10;
                        int pixelY = currentPiece.y - currentPiece.offsetY[i] * 10 + 10;
                        if (cellIndexAt(pixelX, pixelY) == -4)
                            hit = 1;
                    }
                    if (hit == 1)
                        return true;
                }
                break;
        }
        return false;
    }

    /** Returns true when the active piece is blocked from shifting right. */
    private boolean isBlockedRight()
    {
        int hit;

        // This mirrors isBlockedLeft and matches neighborIndex direction 1. Its pixel probe looks
        // for -3 instead of -4.
        switch (boardType)
        {
            case 0:
                for (int i = 0; i < currentPiece.cellCount; i++)
                {
                    hit = 0;
                    if (currentPiece.cells[i] % 10 == 9)
                        hit = 1;
                    else if (currentPiece.cells[i] >= 0 && playGrid[currentPiece.cells[i] + 1] != -1)
                        hit = 1;
                    else
                    {
                        int pixelX = currentPiece.x + currentPiece.offsetX[i] * 10 + 10;
                        int pixelY = currentPiece.y - currentPiece.offsetY[i] * 10;
                        if (cellIndexAt(pixelX, pixelY) == -3)
                            hit = 1;
                    }
                    if (hit == 1)
                        return true;
                }
                break;

            case 1:
                for (int i = 0; i < currentPiece.cellCount; i++)
                {
                    hit = 0;
                    if (currentPiece.cells[i] / 10 == 19)
                        hit = 1;
                    else if (currentPiece.cells[i] >= 0 && playGrid[currentPiece.cells[i] + 10] != -1)
                        hit = 1;
                    else
                    {
                        int pixelX = currentPiece.x + currentPiece.offsetX[i] * 10;
                        int pixelY = currentPiece.y - currentPiece.offsetY[i] * 10 + 10;
                        if (cellIndexAt(pixelX, pixelY) == -3)
                            hit = 1;
                    }
                    if (hit == 1)
                        return true;
                }
                break;

            case 2:
                for (int i = 0; i < currentPiece.cellCount; i++)
                {
                    hit = 0;
                    if (currentPiece.cells[i] % 10 == 0)
                        hit = 1;
                    else if (currentPiece.cells[i] > 0 && playGrid[currentPiece.cells[i] - 1] != -1)
                        hit = 1;
                    else
                    {
                        int pixelX = currentPiece.x + currentPiece.offsetX[i] * 10 - 10;
                        int pixelY = currentPiece.y - currentPiece.offsetY[i] * 10;
                        if (cellIndexAt(pixelX, pixelY) == -3)
                            hit = 1;
                    }
                    if (hit == 1)
                        return true;
                }
                break;

            default:
                for (int i = 0; i < currentPiece.cellCount; i++)
                {
                    hit = 0;
                    if (currentPiece.cells[i] / 10 == 0)
                        hit = 1;
                    else if (currentPiece.cells[i] >= 0 && playGrid[currentPiece.cells[i] - 10] != -1)
                        hit = 1;
                    else
                    {
                        int pixelX = currentPiece.x + currentPiece.offsetX[i] * 10;
                        int pixelY = currentPiece.y - currentPiece.offsetY[i] * 10 - 10;
                        if (cellIndexAt(pixelX, pixelY) == -3)
                            hit = 1;
                    }
                    if (hit == 1)
                        return true;
                }
                break;
        }
        return false;
    }

    /**
     * Applies one action to state in the current orientation. 0 and 1 shift sideways, 2 advances
     * gravity by the fixed-point step, 3 drops as far as every cell allows, and 4 moves one cell.
     * The returned object can differ from the argument, so callers must keep the result.
     */
    private PieceState applyMove(int action, PieceState state)
    {
        int accum;
        int step;
        int probeX;
        int probeY;
        boolean blocked;
        int minFree;
        int trial;
        int result;
        int[] slot;
        int neighbour;
        int move;

        switch (boardType)
        {
            case 0:
                if (action == 3)
                {
                    blocked = false;
                    // For a hard drop, minFree ends as the shortest free run ahead of any cell,
                    // capped at 20 + slack. Each probe looks accum + 1 cells ahead, and the first
                    // blocked probe lowers minFree to accum. A cell with free space at 1, 2 and 3
                    // steps and a filled cell at 4 gives minFree = 3, and the piece moves 3 cells.
                    minFree = 0x14 + state.variant;
                    result = 0;
                    for (int i = 0; i < state.cellCount; i++)
                    {
                        accum = 0;
                        blocked = false;
                        for (accum = 0; accum <= minFree && !blocked; accum++)
                        {
                            trial = cellIndexAt(state.x + state.offsetX[i] * 10,
                                                state.y - state.offsetY[i] * 10 + 10 * (accum + 1));

                            if (trial >= 0)
                            {
                                if (trial >= playGrid.length || playGrid[trial] != -1)
                                    blocked = true;
                            }
                            else
                            {
                                // A cellIndexAt result of -1 counts as open space, so the drop
                                // passes through it. Any other negative result stops the drop like
                                // a filled cell.
                                if (trial == -1)
                                    blocked = false;
                                else
                                    blocked = true;
                            }
                            // Only a block nearer than the current minimum lowers it. The loop
                            // condition stops probing once accum passes that minimum.
                            if (!blocked || accum >= minFree)
                                continue;
                            minFree = accum;
                        }
                    }
                    // The minFree > 0 test leaves the cells untouched when not even one step is
                    // free.
                    for (int i = 0; i < state.cellCount && minFree > 0; i++)
                    {
                        state.cells[i] = cellIndexAt(state.x + state.offsetX[i] * 10,
                                                     state.y - state.offsetY[i] * 10 + 10 * minFree);
                    }
                    // The pixel position is re-derived from the first cell, so cells[0] anchors
                    // the piece after the drop.
                    state.y = cellY(state.cells[0]);
                    // A state already on the board comes back as the same object, changed in place. Any other
                    // state is passed through updatePieceCells before it is returned.
                    if (!state.onBoard)
                        state = updatePieceCells(state);
                    break;
                }
                if (action == 2)
                {
                    // subPos is a fixed-point coordinate with 10 fraction bits: 1024 units are one
                    // pixel, and each call advances it by dropMultiplier * dropSpeed. With y = 50
                    // and subPos reaching 61 * 1024, snapY is 61 and newY is 60, so the piece
                    // moves one cell. At snapY 59 it stays put.
                    state.subPos += dropMultiplier * dropSpeed;
                    int snapY = state.subPos >> 10;
                    int newY = state.y + (snapY - state.y) / 10 * 10;
                    if (snapY >= state.y + 10)
                    {
                        int[] newCells = new int[state.cellCount];
                        for (int i = 0; i < state.cellCount; i++)
                        {
                            newCells[i] = cellIndexAt(state.x + state.offsetX[i] * 10, newY - state.offsetY[i] * 10);
                        }
                        // A blocked step switches gameState to 3 only if it is not 3 already. A
                        // later step that succeeds switches it back to 0, so state 3 lasts only
                        // while the way ahead stays blocked.
                        if (isBlocked(newCells))
                        {
                            if (gameState != 3)
                                setState((byte) 3, currentTime);
                        }
                        else
                        {
                            state.y = newY;
                            for (int i = 0; i < state.cellCount; i++)
                            {
                                // Only cells already on the grid take their new index. A cell
                                // holding a negative marker keeps it through this step.
                                if (state.cells[i] >= 0)
                                    state.cells[i] = newCells[i];
                            }
                            if (!state.onBoard)
                                state = updatePieceCells(state);
                            if (gameState == 3)
                                setState((byte) 0, currentTime);
                        }
                    }
                    break;
                }
                if (action == 0)
                {
                    // isBlockedLeft returns true when the shift is blocked. It tests currentPiece,
                    // not the state passed in.
                    if (isBlockedLeft())
                    {
                        trailVisible = false;
                    }
                    else
                    {
                        // This branch moves only the pixel position and does not recompute the
                        // cell indices itself.
                        state.x -= 10;
                        state = updatePieceCells(state);
                        // trailVisible records whether the last sideways attempt succeeded.
                        // trailLength restarts at 20 on every successful shift.
                        trailVisible = true;
                        trailSide = 1;
                        trailLength = 20;
                    }
                    break;
                }
                if (action == 1)
                {
                    if (isBlockedRight())
                    {
                        trailVisible = false;
                    }
                    else
                    {
                        state.x += 10;
                        state = updatePieceCells(state);
                        trailVisible = true;
                        trailSide = 0;
                        trailLength = 20;
                    }
                    break;
                }
                if (action == 4)
                {
                    // For a one-cell step, every cell is probed one cell further along the drop
                    // direction. The piece moves only if isBlocked rejects none of the probes.
                    // Position and subPos are then reset from the first new cell.
                    slot = new int[state.cellCount];
                    for (int i = 0; i < state.cellCount; i++)
                    {
                        accum = state.x + state.offsetX[i] * 10;
                        step = state.y - state.offsetY[i] * 10;
                        neighbour = cellIndexAt(accum, step + 10);
                        slot[i] = neighbour;
                    }
                    if (!isBlocked(slot))
                    {
                        state.cells = slot;
                        state.y = cellY(slot[0]);
                        // Resetting subPos to the new whole-pixel y discards any fraction left
                        // over from gravity.
                        state.subPos = state.y << 10;
                        state.x = cellX(slot[0]);
                    }
                }
                break;

            case 1:
                if (action == 3)
                {
                    blocked = false;
                    // The cap is 10 + slack here and in the last orientation, where the drop runs
                    // along x. It is 20 + slack where the drop runs along y.
                    minFree = 10 + state.variant;
                    result = 0;
                    for (int i = 0; i < state.cellCount; i++)
                    {
                        accum = 0;
                        blocked = false;
                        for (accum = 0; accum <= minFree && !blocked; accum++)
                        {
                            trial = cellIndexAt(state.x + state.offsetX[i] * 10 - 10 * (accum + 1),
                                                state.y - state.offsetY[i] * 10);
                            if (trial >= 0)
                            {
                                if (playGrid[trial] == -1)
                                    blocked = false;
                                else
                                    blocked = true;
                            }
                            else if (trial == -1)
                                blocked = false;
                            else
                                blocked = true;
                            if (!blocked || accum >= minFree)
                                continue;
                            minFree = accum;
                        }
                    }
                    for (int i = 0; i < state.cellCount && minFree > 0; i++)
                    {
                        state.cells[i] = cellIndexAt(state.x + state.offsetX[i] * 10 - 10 * minFree,
                                                     state.y - state.offsetY[i] * 10);
                    }
                    state.x = cellX(state.cells[0]);
                    if (!state.onBoard)
                        state = updatePieceCells(state);
                    break;
                }
                if (action == 2)
                {
                    // In this orientation the drop runs toward smaller x. subPos counts down, and
                    // a move needs snapX to fall a whole cell (10 pixels) below x.
                    state.subPos -= dropMultiplier * dropSpeed;
                    int snapX = state.subPos >> 10;
                    int newX = state.x - (state.x - snapX) / 10 * 10;
                    if (snapX <= state.x - 10)
                    {
                        int[] newCells = new int[state.cellCount];
                        for (int i = 0; i < state.cellCount; i++)
                        {
                            newCells[i] = cellIndexAt(newX + state.offsetX[i] * 10, state.y - state.offsetY[i] * 10);
                        }
                        if (isBlocked(newCells))
                        {
                            if (gameState != 3)
                                setState((byte) 3, currentTime);
                        }
                        else
                        {
                            state.x = newX;
                            for (int i = 0; i < state.cellCount; i++)
                            {
                                if (state.cells[i] >= 0)
                                    state.cells[i] = newCells[i];
                            }
                            if (!state.onBoard)
                                state = updatePieceCells(state);
                            if (gameState == 3)
                                setState((byte) 0, currentTime);
                        }
                    }
                    break;
                }
                if (action == 0)
                {
                    if (isBlockedLeft())
                    {
                        trailVisible = false;
                    }
                    else
                    {
                        state.y -= 10;
                        state = updatePieceCells(state);
                        trailVisible = true;
                        trailSide = 5;
                        trailLength = 20;
                    }
                    break;
                }
                if (action == 1)
                {
                    if (isBlockedRight())
                    {
                        trailVisible = false;
                    }
                    else
                    {
                        state.y += 10;
                        state = updatePieceCells(state);
                        trailVisible = true;
                        trailSide = 3;
                        trailLength = 20;
                    }
                    break;
                }
                if (action == 4)
                {
                    slot = new int[state.cellCount];
                    for (int i = 0; i < state.cellCount; i++)
                    {
                        accum = state.x + state.offsetX[i] * 10;
                        step = state.y - state.offsetY[i] * 10;
                        neighbour = cellIndexAt(accum - 10, step);
                        slot[i] = neighbour;
                    }
                    if (!isBlocked(slot))
                    {
                        state.cells = slot;
                        state.y = cellY(slot[0]);
                        state.x = cellX(slot[0]);
                        state.subPos = state.x << 10;
                    }
                }
                break;

            case 2:
                if (action == 3)
                {
                    blocked = false;
                    minFree = 0x14 + state.variant;
                    result = 0;
                    for (int i = 0; i < state.cellCount; i++)
                    {
                        accum = 0;
                        blocked = false;
                        for (accum = 0; accum <= minFree && !blocked; accum++)
                        {
                            trial = cellIndexAt(state.x + state.offsetX[i] * 10,
                                                state.y - state.offsetY[i] * 10 - 10 * (accum + 1));
                            if (trial >= 0)
                            {
                                if (trial >= playGrid.length || playGrid[trial] != -1)
                                    blocked = true;
                                else
                                    blocked = false;
                            }
                            else if (trial == -1)
                                blocked = false;
                            else
                                blocked = true;
                            if (!blocked || accum >= minFree)
                                continue;
                            minFree = accum;
                        }
                    }
                    for (int i = 0; i < state.cellCount && minFree > 0; i++)
                    {
                        state.cells[i] = cellIndexAt(state.x + state.offsetX[i] * 10,
                                                     state.y - state.offsetY[i] * 10 - 10 * minFree);
                    }
                    state.y = cellY(state.cells[0]);
                    if (!state.onBoard)
                        state = updatePieceCells(state);
                    break;
                }
                if (action == 2)
                {
                    // Here the drop runs toward smaller y. subPos counts down, and snapY must
                    // reach a full cell (10 pixels) below y.
                    state.subPos -= dropMultiplier * dropSpeed;
                    int snapY = state.subPos >> 10;
                    int newY = state.y - (state.y - snapY) / 10 * 10;
                    if (snapY <= state.y - 10)
                    {
                        int[] newCells = new int[state.cellCount];
                        for (int i = 0; i < state.cellCount; i++)
                        {
                            newCells[i] = cellIndexAt(state.x + state.offsetX[i] * 10, newY - state.offsetY[i] * 10);
                        }
                        if (isBlocked(newCells))
                        {
                            if (gameState != 3)
                                setState((byte) 3, currentTime);
                        }
                        else
                        {
                            state.y = newY;
                            for (int i = 0; i < state.cellCount; i++)
                            {
                                if (state.cells[i] >= 0)
                                    state.cells[i] = newCells[i];
                            }
                            if (!state.onBoard)
                                state = updatePieceCells(state);
                            if (gameState == 3)
                                setState((byte) 0, currentTime);
                        }
                    }
                    break;
                }
                if (action == 0)
                {
                    if (isBlockedLeft())
                    {
                        trailVisible = false;
                    }
                    else
                    {
                        state.x += 10;
                        state = updatePieceCells(state);
                        trailVisible = true;
                        trailSide = 0;
                        trailLength = 20;
                    }
                    break;
                }
                if (action == 1)
                {
                    if (isBlockedRight())
                    {
                        trailVisible = false;
                    }
                    else
                    {
                        state.x -= 10;
                        state = updatePieceCells(state);
                        trailVisible = true;
                        trailSide = 1;
                        trailLength = 20;
                    }
                    break;
                }
                if (action == 4)
                {
                    slot = new int[state.cellCount];
                    for (int i = 0; i < state.cellCount; i++)
                    {
                        // This step uses index arithmetic instead of a pixel probe. A cell whose
                        // index minus 10 is negative becomes -2, which isBlocked always rejects.
                        // The step is therefore refused while any cell has an index below 10 or
                        // lies off the grid.
                        slot[i] = state.cells[i] - 10 >= 0 ? state.cells[i] - 10 : -2;
                    }
                    if (!isBlocked(slot))
                    {
                        state.cells = slot;
                        state.y = cellY(slot[0]);
                        state.subPos = state.y << 10;
                        state.x = cellX(slot[0]);
                    }
                }
                break;

            default:
                if (action == 3)
                {
                    blocked = false;
                    minFree = 10 + state.variant;
                    result = 0;
                    for (int i = 0; i < state.cellCount; i++)
                    {
                        accum = 0;
                        blocked = false;
                        for (accum = 0; accum <= minFree && !blocked; accum++)
                        {
                            trial = cellIndexAt(state.x + state.offsetX[i] * 10 + 10 * (accum + 1),
                                                state.y - state.offsetY[i] * 10);
                            if (trial >= 0)
                            {
                                if (trial % 10 == 10 || playGrid[trial] != -1)
                                    blocked = true;
                                else
                                    blocked = false;
                            }
                            else if (trial == -1)
                                blocked = false;
                            else
                                blocked = true;
                            if (!blocked || accum >= minFree)
                                continue;
                            minFree = accum;
                        }
                    }
                    for (int i = 0; i < state.cellCount && minFree > 0; i++)
                    {
                        state.cells[i] = cellIndexAt(state.x + state.offsetX[i] * 10 + 10 * minFree,
                                                     state.y - state.offsetY[i] * 10);
                    }
                    state.x = cellX(state.cells[0]);
                    if (!state.onBoard)
                        state = updatePieceCells(state);
                    break;
                }
                if (action == 2)
                {
                    // The drop runs toward larger x, so subPos counts up and snapX must reach a
                    // whole cell past x.
                    state.subPos += dropMultiplier * dropSpeed;
                    int snapX = state.subPos >> 10;
                    int newX = state.x + (snapX - state.x) / 10 * 10;
                    if (snapX >= state.x + 10)
                    {
                        int[] newCells = new int[state.cellCount];
                        for (int i = 0; i < state.cellCount; i++)
                        {
                            newCells[i] = cellIndexAt(newX + state.offsetX[i] * 10, state.y - state.offsetY[i] * 10);
                        }
                        if (isBlocked(newCells))
                        {
                            if (gameState != 3)
                                setState((byte) 3, currentTime);
                        }
                        else
                        {
                            state.x = newX;
                            for (int i = 0; i < state.cellCount; i++)
                            {
                                if (state.cells[i] >= 0)
                                    state.cells[i] = newCells[i];
                            }
                            if (!state.onBoard)
                                state = updatePieceCells(state);
                            if (gameState == 3)
                                setState((byte) 0, currentTime);
                        }
                    }
                    break;
                }
                if (action == 0)
                {
                    if (isBlockedLeft())
                    {
                        trailVisible = false;
                    }
                    else
                    {
                        state.y += 10;
                        state = updatePieceCells(state);
                        trailVisible = true;
                        trailSide = 3;
                        trailLength = 20;
                    }
                    break;
                }
                if (action == 1)
                {
                    if (isBlockedRight())
                    {
                        trailVisible = false;
                    }
                    else
                    {
                        state.y -= 10;
                        state = updatePieceCells(state);
                        trailVisible = true;
                        trailSide = 5;
                        trailLength = 20;
                    }
                    break;
                }
                if (action == 4)
                {
                    slot = new int[state.cellCount];
                    for (int i = 0; i < state.cellCount; i++)
                    {
                        probeX = state.x + 10;
                        probeY = state.y - state.offsetY[i] * 10;
                        neighbour = cellIndexAt(probeX + state.offsetX[i] * 10, probeY);
                        slot[i] = neighbour;
                    }
                    if (!isBlocked(slot))
                    {
                        state.cells = slot;
                        state.y = cellY(slot[0]);
                        state.x = cellX(slot[0]);
                        state.subPos = state.x << 10;
                    }
                }
                break;
        }

        /* once every cell of the piece lies on the board, rebuild previewPiece from queuedPiece */
        if (!PieceState.sameState(previewPiece, queuedPiece))
        {
            // move works as a flag. It stays -1 while every cell seen is on the grid, and it turns
            // 0 at the first negative index, which ends the scan.
            move = -1;
            for (int i = 0; i < state.cellCount && move != 0; i++)
            {
                if (state.cells[i] < 0)
                    move = 0;
            }
            if (move != 0)
            {
                previewPiece = new PieceState(queuedPiece);
                centerPreview();
            }
        }

        /* one-time message once the pivot cell reaches row 5 on board type 0 */
        if (boardType == 0 && hintsEnabled && !moveHintShown && cellRow(state.cells[state.pivotIndex]) >= 5)
        {
            // The flag is set before the call, so this branch runs only once until moveHintShown is
            // cleared.
            moveHintShown = true;
            PlayField.runDialog(0, 3, menuLabels[0x2C].toCharArray(), "".toCharArray(), font, this, 1);
        }

        return state;
    }

    /**
     * The index is always row * 10 + column on a 10 by 20 grid of 10 pixel cells. Types 1 and 2
     * place the grid 100 pixels left of baseX. For type 0, index 47 gives baseX + 70.
     */
    private static int cellX(int index) {
        switch (boardType) {
            case 0:
                return baseX + index % 10 * 10;
            case 1:
                return baseX - 100 + index % 10 * 10;
            case 2:
                return baseX - 100 + index % 10 * 10;
            default:
                return baseX + index % 10 * 10;
        }
    }

    /**
     * Types 2 and 3 place the grid 200 pixels above baseY. Index 47 gives baseY + 40 for type 0
     * and baseY - 160 for type 3.
     */
    private static int cellY(int index) {
        switch (boardType) {
            case 0:
                return baseY + index / 10 * 10;
            case 1:
                return baseY + index / 10 * 10;
            case 2:
                return baseY - 200 + index / 10 * 10;
            default:
                return baseY - 200 + index / 10 * 10;
        }
    }

    /** 按棋盘方向换算出的列 */
    private static int cellColumn(int index) {
        switch (boardType) {
            case 0:
                return index % 10;
            case 1:
                return index / 10;
            case 2:
                return 10 - index % 10;
            default:
                return 20 - index / 10;
        }
    }

    /**
     * Upright layouts (0 and 2) are 10 columns wide, sideways ones 20.
     */
    private static int columnCount() {
        return (boardType == 0 || boardType == 2) ? 10 : 20;
    }

    /** 按棋盘方向换算出的行 */
    private static int cellRow(int index) {
        switch (boardType) {
            case 0:
                return index / 10;
            case 1:
                return index % 10;
            case 2:
                return 10 - index / 10;
            default:
                return 20 - index % 10;
        }
    }

    /** 返回坐标所在格子的索引，在区域外时返回 -1 至 -4 表示所在的一侧 */
    private static int cellIndexAt(int x, int y) {
        switch (boardType) {
            case 0:
                if (x < baseX || x >= baseX + 100 || y < baseY || y >= baseY + 200) {
                    if (x < baseX) {
                        return -4;
                    }
                    if (x >= baseX + 100) {
                        return -3;
                    }
                    if (y >= baseY + 200) {
                        return -2;
                    }
                    // Both branches give -1, so anything above the area or not caught by the
                    // earlier tests counts as side -1.
                    return y < baseY ? -1 : -1;
                }
                return (y - baseY) / 10 * 10 + (x - baseX) / 10;
            case 1:
                if (x < baseX && x >= baseX - 100 && y >= baseY && y < baseY + 200) {
                    return (y - baseY) / 10 * 10 + (x - (baseX - 100)) / 10;
                }
                if (y < baseY) {
                    return -4;
                }
                if (y >= baseY + 200) {
                    return -3;
                }
                return x >= baseX ? -1 : -2;
            case 2:
                if (x < baseX && x >= baseX - 100 && y >= baseY - 200 && y < baseY) {
                    return (y - (baseY - 200)) / 10 * 10 + (x - (baseX - 100)) / 10;
                }
                if (x >= baseX) {
                    return -4;
                }
                if (x < baseX - 100) {
                    return -3;
                }
                return y >= baseY ? -1 : (y < baseY - 200 ? -2 : -1);
            default:
                if (x >= baseX && x < baseX + 100 && y >= baseY - 200 && y < baseY) {
                    return (y - (baseY - 200)) / 10 * 10 + (x - baseX) / 10;
                }
                if (y >= baseY) {
                    return -4;
                }
                if (y < baseY - 200) {
                    return -3;
                }
                return x < baseX ? -1 : -2;
        }
    }

    /** 绘制游戏 */
    public final void drawFrame(Graphics g) {
        drawBackground(g);

        g.setClip(0, 0, 176, 208);
        gameBoxes.drawFrame(g, boardType * 5 + 3 + (chargeBoxLit ? 1 : 0), barFrameX, barFrameY, (byte) 0);
        drawScore(g);
        drawPoints(g, true);
        String temp = formatTime(stageTimeLeft);
        drawTimeLeft(g, temp);
        drawProgress(g);

        // Board drawing is clipped to the 100 by 200 field. The background is repainted first so
        // earlier tiles are erased.
        g.setClip(3, 4, 100, 200);
        if (gameBackground == null) {
            g.setColor(-28416);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(boardScreenX, boardScreenY, 100, 200);
            g.fillRect(previewBoxX, previewBoxY, previewBoxWidth, previewBoxHeight);
            g.fillRect(statsPanelX, statsPanelY, statsPanelWidth, statsPanelHeight);
            g.fillRect(timeBoxX, timeBoxY, timeBoxWidth, timeBoxHeight);
        } else {
            g.drawImage(gameBackground, 0, 0, 20);
        }

        // A cell value of -1 means empty. Any other value indexes gemPalettes and so must be 0 to
        // 7.
        for (int i = 0; i < playGrid.length; i++) {
            if (playGrid[i] != -1) {
                drawTile(g, gemPalettes[playGrid[i]], cellX(i), cellY(i), i);
            }
        }

        // Marked cells are painted a second time on top, and the mark is cleared, so it lasts only
        // one frame.
        for (int i = 0; i < cellMarked.length; i++) {
            if (cellMarked[i] && playGrid[i] != -1) {
                drawTile(g, gemPalettes[playGrid[i]], cellX(i), cellY(i), i);
                cellMarked[i] = false;
            }
        }

        drawPiece(g, currentPiece, true, true);
        drawPiece(g, previewPiece, false, true);
    }

    private static void drawBackground(Graphics g) {
        g.setClip(0, 0, 176, 208);
        if (gameBackground == null) {
            g.setColor(-28416);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(boardScreenX, boardScreenY, 100, 200);
            g.fillRect(previewBoxX, previewBoxY, previewBoxWidth, previewBoxHeight);
            g.fillRect(statsPanelX, statsPanelY, statsPanelWidth, statsPanelHeight);
            g.fillRect(timeBoxX, timeBoxY, timeBoxWidth, timeBoxHeight);
        } else {
            g.drawImage(gameBackground, 0, 0, 20);
        }

        // gameBoxes holds five frames per orientation, selected by boardType * 5.
        gameBoxes.drawFrame(g, boardType * 5 + 0, previewFrameX, previewFrameY, (byte) 0);
        gameBoxes.drawFrame(g, boardType * 5 + 1, statsFrameX, statsFrameY, (byte) 0);
        gameBoxes.drawFrame(g, boardType * 5 + 2, timeFrameX, timeFrameY, (byte) 0);

        // Frames +3 and +4 are the two versions of the same box at barFrameX, chosen by chargeBoxLit.
        if (chargeBoxLit) {
            gameBoxes.drawFrame(g, boardType * 5 + 3 + 1, barFrameX, barFrameY, (byte) 0);
        } else {
            gameBoxes.drawFrame(g, boardType * 5 + 3, barFrameX, barFrameY, (byte) 0);
        }

        // blockDropAnimation has two frames per orientation. The second is shown only in gameState
        // 4.
        if (gameState == 4) {
            panelIcons.drawFrame(g, (boardType << 1) + 1, iconX, iconY, (byte) 0);
        } else {
            panelIcons.drawFrame(g, (boardType << 1), iconX, iconY, (byte) 0);
        }

        drawDownArrow(g, 165, 201);
    }

    private void drawScore(Graphics g) {
        // Each text area is clipped and given its own background repaint, so old digits vanish
        // before the new ones are drawn.
        g.setClip(farSlotX, farSlotY, farSlotWidth, farSlotHeight);
        if (gameBackground == null) {
            g.setColor(-28416);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(boardScreenX, boardScreenY, 100, 200);
            g.fillRect(previewBoxX, previewBoxY, previewBoxWidth, previewBoxHeight);
            g.fillRect(statsPanelX, statsPanelY, statsPanelWidth, statsPanelHeight);
            g.fillRect(timeBoxX, timeBoxY, timeBoxWidth, timeBoxHeight);
        } else {
            g.drawImage(gameBackground, 0, 0, 20);
        }
        String temp = formatDigits(score, false);
        fonts[boardType].setStyle(0);
        short[][] s = fonts[boardType].wrapLines(temp.toCharArray(), farSlotWidth);
        fonts[boardType].drawLines(g, temp.toCharArray(), farSlotX, farSlotY, farSlotWidth, farSlotHeight, 3, s);
    }

    private void drawPoints(Graphics g, boolean title) {
        g.setClip(middleSlotX, middleSlotY, middleSlotWidth, middleSlotHeight);
        if (gameBackground == null) {
            g.setColor(-28416);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(boardScreenX, boardScreenY, 100, 200);
            g.fillRect(previewBoxX, previewBoxY, previewBoxWidth, previewBoxHeight);
            g.fillRect(statsPanelX, statsPanelY, statsPanelWidth, statsPanelHeight);
            g.fillRect(timeBoxX, timeBoxY, timeBoxWidth, timeBoxHeight);
        } else {
            g.drawImage(gameBackground, 0, 0, 20);
        }
        String temp;
        // With title, the box shows comboCount2 in the plain style. Otherwise it shows lastPointsGain
        // in the animated style gainBlinkStyle.
        if (title) {
            temp = formatDigits(matchPoints, true);
            fonts[boardType].setStyle(0);
        } else {
            temp = formatDigits(lastPointsGain, true);
            fonts[boardType].setStyle(gainBlinkStyle);
        }

        short[][] s = fonts[boardType].wrapLines(temp.toCharArray(), middleSlotWidth);
        fonts[boardType].drawLines(g, temp.toCharArray(), middleSlotX, middleSlotY, middleSlotWidth, middleSlotHeight, 3, s);
    }

    /** 按棋盘方向排列文字后绘制 */
    private static void drawTimeLeft(Graphics g, String temp) {
        g.setClip(timeBoxX, timeBoxY, timeBoxWidth, timeBoxHeight);
        if (gameBackground == null) {
            g.setColor(-28416);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0);
            g.fillRect(boardScreenX, boardScreenY, 100, 200);
            g.fillRect(previewBoxX, previewBoxY, previewBoxWidth, previewBoxHeight);
            g.fillRect(statsPanelX, statsPanelY, statsPanelWidth, statsPanelHeight);
            g.fillRect(timeBoxX, timeBoxY, timeBoxWidth, timeBoxHeight);
        } else {
            g.drawImage(gameBackground, 0, 0, 20);
        }

        switch (boardType) {
            case 1:
                StringBuffer sb;
                // Type 1 shows the text vertically: a newline goes between every character, so
                // "12:3" becomes "1\n2\n:\n3". Inserting from the end backwards keeps the
                // positions still to be visited unchanged.
                int i = (sb = new StringBuffer(temp)).length();
                for (i--; i > 0; i--) {
                    sb.insert(i, '\n');
                }
                temp = sb.toString();
                break;
            case 2:
                temp = new StringBuffer(temp).reverse().toString();
                break;
            case 3:
                int j = (sb = new StringBuffer(temp)).length();
                for (j--; j > 0; j--) {
                    sb.insert(j, '\n');
                }
                // Type 3 reverses after the newlines are inserted, giving vertical text read from
                // the bottom.
                sb.reverse();
                temp = sb.toString();
                break;
        }

        fonts[boardType].setStyle(timeBlinkStyle);
        fonts[boardType].drawStringBox(g, temp, timeBoxX, timeBoxY, timeBoxWidth, timeBoxHeight, 3);
    }

    private void drawProgress(Graphics g) {
        // When chargeCount is below 1, the bar length is taken from lerp over chargeTimer
        // against 45000 instead of barValue directly.
        drawProgressBar(g, (chargeCount < 1) ? lerp(1, barValue, chargeTimer, 45000L) : barValue);
    }

    /** 绘制进度条，各段的长度可随时间波动 */
    private static void drawProgressBar(Graphics g, int time) {
        // Each full segment stands for barDivisor units of time. Segment number filled is partial,
        // and its thickness is time % 4 (or % 3 on the sideways layouts).
        int filled = time / barDivisor;
        g.setClip(barClipX, barClipY, barClipW, barClipH);

        // The loop stops at barCount, which must not exceed the 10 entries of barColors.
        for (int i = 0; i <= filled && i < barCount; i++) {
            g.setColor(chargeBarColors[i]);

            int bh;
            int ty;
            int bw;
            int bx;
            switch (boardType) {
                case 0:
                    bw = (filled == i) ? time % 4 : 4;
                    int a5 = (int) ((currentTime / 3L + i * 30) % 360L);
                    int b5 = 8 + i * 3;
                    // The wave is fixed-point with a divide by 2048. If sinDegrees returns 0 for
                    // segment 0, b5 = 8, b5 / 3 * 2 = 4 and m5 = (4 * 1024) >> 11 = 2, so bh = 2 +
                    // 2 = 4.
                    int m5 = (b5 / 3 * 2 * (1024 + sinDegrees(a5))) >> 11;
                    bh = b5 / 3 + m5;
                    // The wave only applies while flashing or fireReadyPulse is set. Otherwise each
                    // segment keeps its fixed length 8 + 3i.
                    if (!flashing && !fireReadyPulse) {
                        bh = 8 + i * 3;
                    }
                    // Segments step 5 pixels (4 thick plus a 1 pixel gap) from x = 122. Their
                    // bottoms line up at y = 202.
                    bx = 122 + i * 4 + i * 1;
                    ty = 202 - bh;
                    break;
                case 1:
                    bh = (filled == i) ? time % 3 : 3;
                    int a4 = (int) ((currentTime / 3L + i * 30) % 360L);
                    int b4 = 9 + i * 5;
                    int m4 = (b4 / 3 * 2 * (1024 + sinDegrees(a4))) >> 11;
                    bw = b4 / 3 + m4;
                    if (!flashing && !fireReadyPulse) {
                        bw = 9 + i * 5;
                    }
                    bx = 122;
                    ty = 167 + i * 3 + i * 1;
                    break;
                case 2:
                    bw = (filled == i) ? time % 4 : 4;
                    int a2 = (int) ((currentTime / 3L + i * 30) % 360L);
                    int b2 = 8 + i * 3;
                    int m2 = (b2 / 3 * 2 * (1024 + sinDegrees(a2))) >> 11;
                    bh = b2 / 3 + m2;
                    if (!flashing && !fireReadyPulse) {
                        bh = 8 + i * 3;
                    }
                    // This layout mirrors case 0 from the right edge at x = 171, so the segment's
                    // own width is subtracted.
                    bx = 171 - i * 4 - i * 1 - bw;
                    ty = 167;
                    break;
                default:
                    bh = (filled == i) ? time % 3 : 3;
                    int a = (int) ((currentTime / 3L + i * 30) % 360L);
                    int b = 9 + i * 5;
                    int m = (b / 3 * 2 * (1024 + sinDegrees(a))) >> 11;
                    bw = b / 3 + m;
                    if (!flashing && !fireReadyPulse) {
                        bw = 9 + i * 5;
                    }
                    bx = 171 - bw;
                    ty = 202 - i * 3 - i * 1 - bh;
                    break;
            }

            g.fillRect(bx, ty, bw, bh);
        }

        // The "5" overlay appears only when hintsEnabled and firePromptsLeft is positive. smallPromptOn takes
        // priority over largePromptOn.
        if (hintsEnabled && firePromptsLeft > 0) {
            if (smallPromptOn) {
                fonts[boardType].setStyle(1);
                fonts[boardType].drawStringBox(g, "5", barClipX, barClipY, barClipW, barClipH, 3);
            } else if (largePromptOn) {
                bigNumberFonts[boardType].drawStringBox(g, "5", barClipX, barClipY, barClipW, barClipH, 3);
            }
        }
    }

    private final static void drawGlow(Graphics g, int time) {
        int a = 0;
        // The lower bound falls by 12 per combo step and is clamped at 0. currentCombo = 3 gives
        // 66, and 9 or more gives 0.
        a = 90 - 12 * (currentCombo - 1);
        if (a < 0) {
            a = 0;
        }
        int rgb = randomInRange(a, 90);
        int shift = 0;
        g.setColor(hsvToRgb(189, rgb, 100));
        g.fillRect(boardScreenX, boardScreenY, 100, 200);

        // The number of strips grows with the square of currentCombo: 3 combos give 9 strips.
        for (int i = 0; i < currentCombo * currentCombo; i++) {
            g.setColor(hsvToRgb(189, randomInRange(a, 100), randomInRange(90, 100)));
            int rx;
            int ry;
            int width;
            int height;
            // Upright layouts draw full-width horizontal strips, sideways layouts full-height
            // vertical ones, both offset by time.
            switch (boardType) {
                case 0:
                case 2:
                    ry = randomInRange(boardScreenY, 200) + time;
                    rx = boardScreenX;
                    width = 100;
                    height = 5;
                    break;
                default:
                    rx = randomInRange(boardScreenX, 100) + time;
                    ry = boardScreenY;
                    width = 5;
                    height = 200;
                    break;
            }

            // Draw a glowing strip at a random position
            g.fillRect(rx, ry, width, height);
        }
    }

    /**
     * Each state repaints a panel when redraw or that panel's own flag is set. The flag is cleared
     * right after drawing so that the panel is skipped next time. Clip rectangles are set before
     * each region because drawing calls leave the clip where they set it.
     */
    private void paintScreen(Graphics g) {
        int i;
        switch (gameState) {
            case 0:
            case 3:
            case 16:
                // redraw forces every panel and the background to repaint in this call.
                if (redraw) {
                    drawBackground(g);
                }

                if (chargeBoxLit) {
                    // The clip is reset to the full screen because earlier drawing may have
                    // narrowed it. The frame index is boardType * 5 + 3, plus 1 while the board is
                    // visible. For example, boardType 2 uses frames 13 and 14.
                    g.setClip(0, 0, 176, 208);

                    // DRAW BOARD
                    gameBoxes.drawFrame(g, boardType * 5 + 3 + 1, barFrameX, barFrameY, (byte) 0);
                } else {
                    g.setClip(0, 0, 176, 208);

                    // DRAW FRAME
                    gameBoxes.drawFrame(g, boardType * 5 + 3, barFrameX, barFrameY, (byte) 0);
                }

                // DRAW SCORE
                if (redraw || hasCleared) {
                    drawScore(g);

                    hasCleared = false;
                }

                // DRAW STATS
                if (redraw || groupsScored) {
                    drawPoints(g, true);

                    groupsScored = false;
                }

                // DRAW TIME
                if (redraw || timeTextDirty) {
                    drawTimeLeft(g, formatTime(stageTimeLeft));
                    timeTextDirty = false;
                }

                if (redraw || chargeBarDirty) {
                    drawProgress(g);
                    chargeBarDirty = false;
                }

                // DRAW BACKGROUND
                if (redraw || boardDirty) {
                    // This limits the background repaint to the 100 by 200 board at 3,4, so the
                    // panels drawn above are not overwritten.
                    g.setClip(3, 4, 100, 200);

                    // With no background image, the screen is filled with colour -28416 and the
                    // listed areas in black instead.
                    if (gameBackground == null) {
                        g.setColor(-28416);
                        g.fillRect(0, 0, 176, 208);
                        g.setColor(0x000000);
                        g.fillRect(boardScreenX, boardScreenY, 100, 200);
                        g.fillRect(previewBoxX, previewBoxY, previewBoxWidth, previewBoxHeight);
                        g.fillRect(statsPanelX, statsPanelY, statsPanelWidth, statsPanelHeight);
                        g.fillRect(timeBoxX, timeBoxY, timeBoxWidth, timeBoxHeight);
                    } else {
                        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                        g.drawImage(gameBackground, 0, 0, 20);
                    }

                    // DRAW BOARD TILES
                    for (i = 0; i < playGrid.length; i++) {
                        if (playGrid[i] != -1) {
                            drawTile(g, gemPalettes[playGrid[i]], cellX(i), cellY(i), i);
                        }
                    }

                    boardDirty = false;
                }

                // This runs after the full tile pass, so single-cell updates appear even when
                // boardDirty is false.
                for (i = 0; i < cellMarked.length; i++) {
                    if (cellMarked[i] && playGrid[i] != -1) {
                        drawTile(g, gemPalettes[playGrid[i]], cellX(i), cellY(i), i);
                        cellMarked[i] = false;
                    }
                }

                // The current piece and then the next piece are drawn after the tiles, so they
                // stay on top.
                if (currentPiece != null) {
                    drawPiece(g, currentPiece, true, true);
                }

                if (previewPiece != null) {
                    drawPiece(g, previewPiece, false, true);
                }

                // State 16 adds the end overlay over everything, with the full-screen clip.
                if (gameState == 16) {
                    g.setClip(0, 0, 176, 208);

                    drawWipe(g, false);
                }

                redraw = false;
                break;

            case 1:
                if (redraw) {
                    drawBackground(g);
                }

                if (chargeBoxLit) {
                    g.setClip(0, 0, 176, 208);

                    // DRAW BOARD
                    gameBoxes.drawFrame(g, boardType * 5 + 3 + 1, barFrameX, barFrameY, (byte) 0);
                } else {
                    g.setClip(0, 0, 176, 208);
                    // DRAW FRAME
                    gameBoxes.drawFrame(g, boardType * 5 + 3, barFrameX, barFrameY, (byte) 0);
                }


                if (redraw || hasCleared) {
                    drawScore(g);

                    hasCleared = false;
                }

                // DRAW SOME STATISTICS
                if (redraw || groupsScored) {
                    drawPoints(g, true);

                    groupsScored = false;
                }

                // DRAW TIME

                if (redraw || timeTextDirty) {
                    drawTimeLeft(g, formatTime(stageTimeLeft));
                    timeTextDirty = false;
                }

                if (redraw || chargeBarDirty) {
                    drawProgress(g);
                    chargeBarDirty = false;
                }

                // DRAW BACKGROUND
                if (redraw || boardDirty) {
                    g.setClip(3, 4, 100, 200);

                    if (gameBackground == null) {
                        g.setColor(-28416);
                        g.fillRect(0, 0, 176, 208);
                        g.setColor(0x000000);
                        g.fillRect(boardScreenX, boardScreenY, 100, 200);
                        g.fillRect(previewBoxX, previewBoxY, previewBoxWidth, previewBoxHeight);
                        g.fillRect(statsPanelX, statsPanelY, statsPanelWidth, statsPanelHeight);
                        g.fillRect(timeBoxX, timeBoxY, timeBoxWidth, timeBoxHeight);
                    } else {
                        g.drawImage(gameBackground, 0, 0, 20);
                    }

                    // DRAW BOARD TILES
                    for (i = 0; i < playGrid.length; i++) {
                        if (playGrid[i] != -1) {
                            drawTile(g, gemPalettes[playGrid[i]], cellX(i), cellY(i), i);
                        }
                    }

                    boardDirty = false;
                }

                for (i = 0; i < cellMarked.length; i++) {
                    if (cellMarked[i] && playGrid[i] != -1) {
                        drawTile(g, gemPalettes[playGrid[i]], cellX(i), cellY(i), i);
                        cellMarked[i] = false;
                    }
                }

                // DRAW STONES
                if (currentPiece != null) {

                    // While flashToggle is set, the current piece is drawn with false instead of
                    // true as drawPiece's last argument.
                    if (flashToggle) {
                        drawPiece(g, currentPiece, true, false);
                    } else {
                        drawPiece(g, currentPiece, true, true);
                    }

                }

                // DRAW STRIP
                if (previewPiece != null) {
                    drawPiece(g, previewPiece, false, true);
                }

                redraw = false;
                break;

            case 2:
                if (redraw) {
                    drawBackground(g);
                }

                if (redraw || hasCleared) {
                    drawScore(g);

                    hasCleared = false;
                }

                if (redraw || groupsScored) {
                    drawPoints(g, true);

                    groupsScored = false;
                }

                // DRAW TIME
                if (redraw || timeTextDirty) {
                    drawTimeLeft(g, formatTime(stageTimeLeft));
                    timeTextDirty = false;
                }

                if (redraw || chargeBarDirty) {
                    drawProgress(g);
                    chargeBarDirty = false;
                }

                // DRAW BACKGROUND
                if (redraw || boardDirty) {
                    g.setClip(3, 4, 100, 200);

                    if (gameBackground == null) {
                        g.setColor(-28416);
                        g.fillRect(0, 0, 176, 208);
                        g.setColor(0x000000);
                        g.fillRect(boardScreenX, boardScreenY, 100, 200);
                        g.fillRect(previewBoxX, previewBoxY, previewBoxWidth, previewBoxHeight);
                        g.fillRect(statsPanelX, statsPanelY, statsPanelWidth, statsPanelHeight);
                        g.fillRect(timeBoxX, timeBoxY, timeBoxWidth, timeBoxHeight);
                    } else {
                        g.drawImage(gameBackground, 0, 0, 20);
                    }

                    // DRAW BOARD TILES
                    for (i = 0; i < playGrid.length; i++) {
                        if (playGrid[i] != -1) {
                            drawTile(g, gemPalettes[playGrid[i]], cellX(i), cellY(i), i);
                        }
                    }

                    boardDirty = false;
                }

                for (i = 0; i < cellMarked.length; i++) {
                    if (cellMarked[i] && playGrid[i] != -1) {
                        drawTile(g, gemPalettes[playGrid[i]], cellX(i), cellY(i), i);
                        cellMarked[i] = false;
                    }
                }

                if (currentPiece != null) {
                    drawPiece(g, currentPiece, true, true);
                }

                // DRAW STRIP
                if (previewPiece != null) {
                    drawPiece(g, previewPiece, false, true);
                }

                g.setClip(0, 0, 176, 208);

                // The full-screen clip lets the setup animation extend outside the board. Its time
                // runs from stateStart.
                gameOverAnimation.drawAnimation(g, 0, currentTime - stateStart, gameOverAnimationX, gameOverAnimationY, (byte) 0, false);

                redraw = false;
                break;

            case 4:
                if (redraw) {
                    drawBackground(g);
                }

                if (chargeBoxLit) {
                    g.setClip(0, 0, 176, 208);

                    // DRAW BOARD
                    gameBoxes.drawFrame(g, boardType * 5 + 3 + 1, barFrameX, barFrameY, (byte) 0);
                } else {
                    g.setClip(0, 0, 176, 208);

                    // DRAW FRAME
                    gameBoxes.drawFrame(g, boardType * 5 + 3, barFrameX, barFrameY, (byte) 0);
                }

                // restore the highlighted area and draw its sprite
                if (dropIconDirty) {
                    // Only the highlight rectangle is restored from the background before sprite
                    // frame (boardType << 1) + 1 is drawn. For example, boardType 3 uses frame 7.
                    g.setClip(nearSlotX, nearSlotY, farSlotWidth, farSlotHeight);

                    if (gameBackground == null) {
                        g.setColor(-28416);
                        g.fillRect(0, 0, 176, 208);
                        g.setColor(0x000000);
                        g.fillRect(boardScreenX, boardScreenY, 100, 200);
                        g.fillRect(previewBoxX, previewBoxY, previewBoxWidth, previewBoxHeight);
                        g.fillRect(statsPanelX, statsPanelY, statsPanelWidth, statsPanelHeight);
                        g.fillRect(timeBoxX, timeBoxY, timeBoxWidth, timeBoxHeight);
                    } else {
                        g.drawImage(gameBackground, 0, 0, 20);
                    }

                    panelIcons.drawFrame(g, (boardType << 1) + 1, iconX, iconY, (byte) 0);
                    dropIconDirty = false;
                }

                if (redraw || hasCleared) {
                    drawScore(g);

                    hasCleared = false;
                }

                if (redraw || groupsScored) {
                    // State 4 is the only state that passes false to drawPoints.
                    drawPoints(g, false);

                    groupsScored = false;
                }

                if (redraw || timeTextDirty) {
                    drawTimeLeft(g, formatTime(stageTimeLeft));
                    timeTextDirty = false;
                }

                if (redraw || chargeBarDirty) {
                    drawProgress(g);
                    chargeBarDirty = false;
                }

                if (redraw || boardDirty) {
                    // DRAW BOARD TILES
                    for (i = 0; i < playGrid.length; i++) {
                        if (playGrid[i] != -1) {
                            drawTile(g, gemPalettes[playGrid[i]], cellX(i), cellY(i), i);
                        }
                    }

                    boardDirty = false;
                }

                if (currentPiece != null) {
                    g.setClip(0, 0, 176, 208);

                    for (i = 0; i < currentPiece.cellCount; i++) {
                        int x = cellX(currentPiece.cells[i]);
                        int y = cellY(currentPiece.cells[i]);
                        // Cells with a negative index are skipped. Until clearFlashPhase is set, each
                        // cell is drawn as a plain white 10 by 10 square.
                        if (currentPiece.cells[i] >= 0) {
                            if (clearFlashPhase == 0L) {
                                g.setColor(-1);
                                g.fillRect(x, y, 10, 10);
                            } else {
                                drawTile(g, gemPalettes[currentPiece.kinds[i]], x, y, -1);
                            }
                        }
                    }
                }

                if (previewPiece != null) {
                    drawPiece(g, previewPiece, false, true);
                }

                redraw = false;
                break;

            case 5:
                g.setClip(0, 0, 176, 208);

                // State 5 repaints only the cells with a count of 3 or more. Until clearFlashPhase is
                // set, the 10 by 10 overlay from dimOverlay is blended over each of them.
                for (i = 0; i < groupSizes.length; i++) {
                    if (groupSizes[i] >= 3) {
                        int x = cellX(i);
                        int y = cellY(i);

                        if (clearFlashPhase == 0L) {
                            drawTile(g, gemPalettes[playGrid[i]], x, y, i);
                            g.drawRGB(dimOverlay, 0, 10, x, y, 10, 10, true);
                        } else {
                            drawTile(g, gemPalettes[playGrid[i]], x, y, i);
                        }

                    }
                }
                break;

            case 6:
            case 7:
                if (redraw) {
                    drawBackground(g);
                }

                if (redraw || hasCleared) {
                    drawScore(g);

                    hasCleared = false;
                }

                if (redraw || groupsScored) {
                    drawPoints(g, true);

                    groupsScored = false;
                }

                if (redraw || timeTextDirty) {
                    drawTimeLeft(g, formatTime(stageTimeLeft));
                    timeTextDirty = false;
                }

                if (redraw || chargeBarDirty) {
                    drawProgress(g);
                    chargeBarDirty = false;
                }

                if (redraw || boardDirty) {
                    g.setClip(3, 4, 100, 200);

                    // DRAW BACKGROUND
                    if (gameBackground == null) {
                        g.setColor(-28416);
                        g.fillRect(0, 0, 176, 208);
                        g.setColor(0x000000);
                        g.fillRect(boardScreenX, boardScreenY, 100, 200);
                        g.fillRect(previewBoxX, previewBoxY, previewBoxWidth, previewBoxHeight);
                        g.fillRect(statsPanelX, statsPanelY, statsPanelWidth, statsPanelHeight);
                        g.fillRect(timeBoxX, timeBoxY, timeBoxWidth, timeBoxHeight);
                    } else {
                        g.drawImage(gameBackground, 0, 0, 20);
                    }

                    // DRAW BOARD TILES
                    for (i = 0; i < playGrid.length; i++) {
                        if (playGrid[i] != -1) {
                            drawTile(g, gemPalettes[playGrid[i]], cellX(i), cellY(i), i);
                        }
                    }

                    boardDirty = false;
                }

                if (currentPiece != null) {
                    drawPiece(g, currentPiece, true, true);
                }

                if (previewPiece != null) {
                    drawPiece(g, previewPiece, false, true);
                }

                redraw = false;
                break;

            case 8:
                // The transition-in is drawn only while boardVisible is set: first the
                // background and tiles, then the 100 by 200 dimOverlay overlay at the board origin,
                // then the animation.
                if (boardVisible) {
                    g.setClip(boardScreenX, boardScreenY, 100, 200);

                    // DRAW BACKGROUND
                    if (gameBackground == null) {
                        g.setColor(-28416);
                        g.fillRect(0, 0, 176, 208);
                        g.setColor(0x000000);
                        g.fillRect(boardScreenX, boardScreenY, 100, 200);
                        g.fillRect(previewBoxX, previewBoxY, previewBoxWidth, previewBoxHeight);
                        g.fillRect(statsPanelX, statsPanelY, statsPanelWidth, statsPanelHeight);
                        g.fillRect(timeBoxX, timeBoxY, timeBoxWidth, timeBoxHeight);
                    } else {
                        g.drawImage(gameBackground, 0, 0, 20);
                    }

                    // DRAW BOARD TILES
                    for (i = 0; i < playGrid.length; i++) {
                        if (playGrid[i] != -1) {
                            drawTile(g, gemPalettes[playGrid[i]], cellX(i), cellY(i), i);
                        }
                    }

                    g.setClip(boardScreenX, boardScreenY, 100, 200);

                    g.drawRGB(dimOverlay, 0, 100, boardScreenX, boardScreenY, 100, 200, true);

                    // the animation returns -1 once it has finished
                    if (twistAnimation.drawAnimation(g, boardType, currentTime - stateStart, twistAnimationX, twistAnimationY, (byte) 0, false) == -1) {
                        // When the transition-in ends, the game moves on to state 9.
                        setState((byte) 9, currentTime);
                    }
                }
                break;

            case 9:
                if (redraw) {
                    drawBackground(g);
                }

                if (redraw || hasCleared) {
                    drawScore(g);

                    hasCleared = false;
                }

                if (redraw || groupsScored) {
                    drawPoints(g, true);

                    groupsScored = false;
                }

                if (redraw || timeTextDirty) {
                    drawTimeLeft(g, formatTime(stageTimeLeft));
                    timeTextDirty = false;
                }

                if (redraw || chargeBarDirty) {
                    drawProgress(g);
                    chargeBarDirty = false;
                }

                if (currentPiece != null) {
                    drawPiece(g, currentPiece, true, true);
                }

                if (previewPiece != null) {
                    drawPiece(g, previewPiece, false, true);
                }

                // In state 9, the pieces are drawn before the transition block, and the overlay
                // below is drawn with the full-screen clip.
                if (boardVisible) {
                    g.setClip(3, 4, 100, 200);

                    // DRAW BACKGROUND
                    if (gameBackground == null) {
                        g.setColor(-28416);
                        g.fillRect(0, 0, 176, 208);
                        g.setColor(0x000000);
                        g.fillRect(boardScreenX, boardScreenY, 100, 200);
                        g.fillRect(previewBoxX, previewBoxY, previewBoxWidth, previewBoxHeight);
                        g.fillRect(statsPanelX, statsPanelY, statsPanelWidth, statsPanelHeight);
                        g.fillRect(timeBoxX, timeBoxY, timeBoxWidth, timeBoxHeight);
                    } else {
                        g.drawImage(gameBackground, 0, 0, 20);
                    }

                    // DRAW BOARD TILES
                    for (i = 0; i < playGrid.length; i++) {
                        if (playGrid[i] != -1) {
                            drawTile(g, gemPalettes[playGrid[i]], cellX(i), cellY(i), i);
                        }
                    }

                    g.setClip(0, 0, 176, 208);

                    g.drawRGB(dimOverlay, 0, 100, boardScreenX, boardScreenY, 100, 200, true);

                    if (goAnimation.drawAnimation(g, boardType, currentTime - stateStart, goAnimationX, goAnimationY, (byte) 0, false) == -1) {
                        // When the transition-out ends, the game goes to state 7.
                        setState((byte) 7, currentTime);
                    }
                }

                redraw = false;
                break;

            case 10:
                if (redraw) {
                    drawBackground(g);
                }

                if (redraw || hasCleared) {
                    drawScore(g);

                    hasCleared = false;
                }

                if (redraw || groupsScored) {
                    drawPoints(g, true);

                    groupsScored = false;
                }

                if (redraw || timeTextDirty) {
                    drawTimeLeft(g, formatTime(stageTimeLeft));
                    timeTextDirty = false;
                }

                if (redraw || chargeBarDirty) {
                    drawProgress(g);
                    chargeBarDirty = false;
                }

                // DRAW STRIP
                if (previewPiece != null) {
                    drawPiece(g, previewPiece, false, true);
                }

                // State 10 repaints the background and tiles on every call, not only when dirty,
                // because the reset animation moves over them.
                g.setClip(3, 4, 100, 200);

                // DRAW BACKGROUND
                if (gameBackground == null) {
                    g.setColor(-28416);
                    g.fillRect(0, 0, 176, 208);
                    g.setColor(0x000000);
                    g.fillRect(boardScreenX, boardScreenY, 100, 200);
                    g.fillRect(previewBoxX, previewBoxY, previewBoxWidth, previewBoxHeight);
                    g.fillRect(statsPanelX, statsPanelY, statsPanelWidth, statsPanelHeight);
                    g.fillRect(timeBoxX, timeBoxY, timeBoxWidth, timeBoxHeight);
                } else {
                    g.drawImage(gameBackground, 0, 0, 20);
                }

                // DRAW BOARD TILES
                for (i = 0; i < playGrid.length; i++) {
                    if (playGrid[i] != -1) {
                        drawTile(g, gemPalettes[playGrid[i]], cellX(i), cellY(i), i);
                    }
                }

                g.setClip(3, 4, 100, 200);

                if (speedUpAnimation.drawAnimation(g, boardType - 1, currentTime - stateStart, speedUpAnimationX, speedUpAnimationY, (byte) 0, false) == -1) {
                    // When the reset animation finishes, the game returns to state 0.
                    setState((byte) 0, currentTime);
                }

                redraw = false;
                break;

            case 11:
                if (redraw || chargeBarDirty) {
                    drawProgress(g);
                    chargeBarDirty = false;
                }

                g.setClip(extraColorImageX, extraColorImageY, extraColorImageWidth, extraColorImageHeight);

                // While extraColorBlinkOn is set, extraColorImage covers the clip rectangle. Otherwise the
                // board is repainted under its own clip.
                if (extraColorBlinkOn) {
                    g.drawImage(extraColorImage, extraColorImageX, extraColorImageY, 20);
                } else {
                    g.setClip(3, 4, 100, 200);

                    if (gameBackground == null) {
                        g.setColor(-28416);
                        g.fillRect(0, 0, 176, 208);
                        g.setColor(0x000000);
                        g.fillRect(boardScreenX, boardScreenY, 100, 200);
                        g.fillRect(previewBoxX, previewBoxY, previewBoxWidth, previewBoxHeight);
                        g.fillRect(statsPanelX, statsPanelY, statsPanelWidth, statsPanelHeight);
                        g.fillRect(timeBoxX, timeBoxY, timeBoxWidth, timeBoxHeight);
                    } else {
                        g.drawImage(gameBackground, 0, 0, 20);
                    }

                    // DRAW BOARD TILES
                    for (i = 0; i < playGrid.length; i++) {
                        if (playGrid[i] != -1) {
                            drawTile(g, gemPalettes[playGrid[i]], cellX(i), cellY(i), i);
                        }
                    }
                }
                // The first call draws the fixed four-colour border at full size 20. The second
                // draws the selected gem's pattern over it to fillAmount.
                drawLargeTile(g, new int[]{-3487030, -6118750, -8553091, -14737633}, 13, 104, 20, 20);
                drawLargeTile(g, gemPalettes[colorCount - 1], 13, 104, 20, fillAmount);

                redraw = false;
                break;

            case 12:
            case 13: {
                if (redraw) {
                    drawBackground(g);
                }

                if (chargeBoxLit) {
                    g.setClip(0, 0, 176, 208);

                    // DRAW BOARD
                    gameBoxes.drawFrame(g, boardType * 5 + 3 + 1, barFrameX, barFrameY, (byte) 0);
                } else {
                    g.setClip(0, 0, 176, 208);

                    // DRAW FRAME
                    gameBoxes.drawFrame(g, boardType * 5 + 3, barFrameX, barFrameY, (byte) 0);
                }

                if (redraw || hasCleared) {
                    drawScore(g);

                    hasCleared = false;
                }

                if (redraw || groupsScored) {
                    drawPoints(g, true);

                    groupsScored = false;
                }

                if (redraw || timeTextDirty) {
                    drawTimeLeft(g, formatTime(stageTimeLeft));
                    timeTextDirty = false;
                }

                if (redraw || chargeBarDirty) {
                    drawProgress(g);
                    chargeBarDirty = false;
                }

                if (previewPiece != null) {
                    drawPiece(g, previewPiece, false, true);
                }

                // In states 12 and 13, the glow is drawn under all tiles. Until clearFlashPhase is set,
                // cells counted 3 or more get the 10 by 10 overlay.
                g.setClip(boardScreenX, boardScreenY, 100, 200);

                drawGlow(g, boardScreenY);

                for (i = 0; i < groupSizes.length; i++) {
                    if (playGrid[i] != -1) {
                        int x = cellX(i);
                        int y = cellY(i);

                        if (clearFlashPhase == 0L && groupSizes[i] >= 3) {
                            drawTile(g, gemPalettes[playGrid[i]], x, y, i);
                            g.drawRGB(dimOverlay, 0, 10, x, y, 10, 10, true);
                        } else {
                            drawTile(g, gemPalettes[playGrid[i]], x, y, i);
                        }
                    }
                }

                g.setClip(boardScreenX, boardScreenY, 100, 200);

                // currentTransform as decimal text, for example 12 gives "12". It is laid out
                // below according to board orientation.
                comboText = String.valueOf(currentCombo);

                // lay the text out to match the board orientation
                switch (boardType) {
                    case 1: {
                        StringBuffer tmp = new StringBuffer(comboText);
                        // Newlines are inserted from the last gap back to the first, so the
                        // positions of earlier gaps are not shifted by each insert. For example,
                        // "123" becomes "1\n2\n3".
                        for (int pos = tmp.length() - 1; pos > 0; pos--) {
                            tmp.insert(pos, '\n');
                        }
                        comboText = tmp.toString();
                        break;
                    }
                    case 2:
                        // On board type 2 the digits are reversed, so "12" is drawn as "21".
                        comboText = new StringBuffer(comboText).reverse().toString();
                        break;
                    case 3: {
                        StringBuffer tmp = new StringBuffer(comboText);
                        for (int pos = tmp.length() - 1; pos > 0; pos--) {
                            tmp.insert(pos, '\n');
                        }
                        // This reverses the digits and the newlines together, so "12" becomes
                        // "2\n1" and the number reads bottom to top.
                        comboText = tmp.reverse().toString();
                        break;
                    }
                    default:
                        break;
                }

                g.setClip(boardScreenX, boardScreenY, 100, 200);

                if (comboAnimation.drawAnimation(g, boardType, currentTime - stateStart, comboX, comboY, (byte) 0, false) == -1) {
                    int v = comboAnimation.durations[boardType] * 10;

                    if (currentTime - stateStart - v <= 150L) {
                        fonts[boardType].setStyle(1);
                        fonts[boardType].drawString(g, comboText, digitX, digitY, 20);
                    } else if (currentTime - stateStart - v >= 150L
                            && currentTime - stateStart - v <= 350L) {
                        bigNumberFonts[boardType].drawString(g, comboText, digitX, digitY, 20);
                    } else if (currentTime - stateStart - v > 350L) {
                        bigNumberFonts[boardType].drawString(g, comboText, digitX, digitY, 20);
                        setState((byte) 13, currentTime);
                    }
                }

                redraw = false;
                break;
            }

            case 14:
                g.setClip(boardScreenX, boardScreenY, 100, 200);

                drawGlow(g, boardScreenY);

                // State 14 repaints only the glow and tiles, with no panels and no background.
                for (i = 0; i < groupSizes.length; i++) {
                    if (playGrid[i] != -1) {
                        int x = cellX(i);
                        int y = cellY(i);

                        if (clearFlashPhase == 0L && groupSizes[i] >= 3) {
                            // Case 12's combo animation returns -1 once it has finished. v is its
                            // length in time units: durations[boardType] times 10. With a duration
                            // of 40, v is 400. The text then shows in style 1 until 550 after
                            // stateStart, in the big font until 750, and after that the state moves
                            // to 13.
                            drawTile(g, gemPalettes[playGrid[i]], x, y, i);
                            g.drawRGB(dimOverlay, 0, 10, x, y, 10, 10, true);
                        } else {
                            drawTile(g, gemPalettes[playGrid[i]], x, y, i);
                        }
                    }
                }
                break;

            case 15:
                paintStats(g, false);
                break;

            default:
                break;
        }

        // DRAW MESSAGES
        if (currentPiece != null && (gameState != 1 && gameState != 2 && gameState != 15)) {
            // draw marks around the marked cells
            for (i = 0; i < markerIndex.length; i++) {
                // A negative markerIndex marks an unused slot among the 40.
                if (markerIndex[i] >= 0) {
                    g.setClip(boardScreenX, boardScreenY, 100, 200);

                    g.setColor(markerColor[i]);

                    // The outline grows by markerSize pixels on every side. For example, size 2
                    // starts 3 pixels up and left of the cell and spans 14 by 14.
                    g.drawRect(cellX(markerIndex[i]) - markerSize[i] - 1, cellY(markerIndex[i]) - markerSize[i] - 1,
                            10 + (markerSize[i] << 1), 10 + (markerSize[i] << 1));
                }
            }

            // draw the score labels
            for (i = 0; i < labelIndex.length; i++) {
                // A label slot is drawn only if it has a cell index of zero or more and a nonzero
                // value.
                if (labelIndex[i] >= 0 && labelValue[i] != 0) {
                    String str = formatDigits(labelValue[i], true);
                    int boxWidth;
                    int boxHeight;
                    int boxY;
                    int boxX;
                    if (boardType != 0 && boardType != 2) {
                        // rotated board: text runs vertically
                        boxHeight = fonts[boardType - 1].glyphSize(("+" + String.valueOf(labelValue[i])).toCharArray())
                                + fonts[boardType - 1].gap * (str.length() - 1);
                        boxWidth = fonts[boardType - 1].lineHeight;
                        // 10 is the cell size, so labelOffset counts whole cells. Subtracting
                        // boxWidth puts the box's right edge at the cell position.
                        boxX = cellX(labelIndex[i]) + labelPieceWidth[i] * 10 + labelDx[i] - boxWidth;
                        // Board type 1 aligns the box to the bottom of the 200-pixel board. The
                        // other rotated type aligns it to the top.
                        boxY = boardType == 1 ? boardScreenY + 200 - boxHeight : boardScreenY;
                    } else {
                        boxWidth = fonts[boardType].glyphSize(str.toCharArray());
                        boxHeight = fonts[boardType].lineHeight;
                        boxY = cellY(labelIndex[i]) + labelDy[i] - boxHeight;
                        if (boardType == 0) {
                            // Board type 0 aligns the label to the board's right edge. Type 2
                            // aligns it to the left edge.
                            boxX = boardScreenX + 100 - boxWidth;
                        } else {
                            boxX = boardScreenX;
                        }
                    }

                    fonts[boardType].setStyle(0);

                    // Columns 0 to 2 draw at the cell with anchor 20 (TOP|LEFT). The last columns
                    // use the computed box with anchor 24 (TOP|RIGHT). All others draw centred on
                    // the cell with anchor 17 (TOP|HCENTER).
                    if (cellColumn(labelIndex[i]) >= 0 && cellColumn(labelIndex[i]) <= 2) {
                        fonts[boardType].drawStringBox(g, str, cellX(labelIndex[i]) + labelDx[i], cellY(labelIndex[i]) + labelDy[i], boxWidth, boxHeight, 20);
                    } else if (cellColumn(labelIndex[i]) >= columnCount() - 2
                            && cellColumn(labelIndex[i]) <= columnCount()) {
                        fonts[boardType].drawStringBox(g, str, boxX, boxY, boxWidth, boxHeight, 24);
                    } else {
                        fonts[boardType].drawStringBox(g, str, cellX(labelIndex[i]) + labelDx[i], cellY(labelIndex[i]) + labelDy[i], boxWidth, boxHeight, 17);
                    }
                }
            }
        }

        // Every paint ends with redraw set, so the next call repaints everything unless it is
        // cleared in between.
        redraw = true;
    }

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
				StringBuffer sb = new StringBuffer(string);
				// Inserting from the end backwards keeps the indices of characters not yet visited
				// unchanged.
				for (int pos = sb.length() - 1; pos > 0; pos--) {
					sb.insert(pos, '\n');
				}
				string = sb.toString();
				break;
			}
			case 2 : {
				string = new StringBuffer(string).reverse().toString();
				break;
			}
			case 3 : {
				StringBuffer sb = new StringBuffer(string);
				for (int pos = sb.length() - 1; pos > 0; pos--) {
					sb.insert(pos, '\n');
				}
				sb.reverse();
				string = sb.toString();
				break;
			}
		}
		return string;
	}

	private void drawPiece(Graphics g, PieceState piece, boolean drawFullBoard, boolean useAltPalette) {
		if (drawFullBoard) {
			// restore the background under the cells the piece covered on the previous frame
			for (int i = 0; i < piece.cellCount; i++) {
				if (lastDrawnCells[i] >= 0) {
					g.setClip(cellX(lastDrawnCells[i]), cellY(lastDrawnCells[i]), 10, 10);
					if (gameBackground == null) {
						g.setColor(0xFFFF9100);
						g.fillRect(0, 0, 176, 208);
						g.setColor(0);
						g.fillRect(boardScreenX, boardScreenY, 100, 200);
						g.fillRect(statsPanelX, statsPanelY, statsPanelWidth, statsPanelHeight);
						g.fillRect(timeBoxX, timeBoxY, timeBoxWidth, timeBoxHeight);
						g.fillRect(previewBoxX, previewBoxY, previewBoxWidth, previewBoxHeight);
					} else {
						g.drawImage(gameBackground, 0, 0, 20);
					}
				}
			}
		} else {
			g.setClip(120, 15, 53, 32);
			if (gameBackground == null) {
				g.setColor(0xFFFF9100);
				g.fillRect(0, 0, 176, 208);
				g.setColor(0);
				g.fillRect(boardScreenX, boardScreenY, 100, 200);
				g.fillRect(statsPanelX, statsPanelY, statsPanelWidth, statsPanelHeight);
				g.fillRect(timeBoxX, timeBoxY, timeBoxWidth, timeBoxHeight);
				g.fillRect(previewBoxX, previewBoxY, previewBoxWidth, previewBoxHeight);
			} else {
				g.drawImage(gameBackground, 0, 0, 20);
			}
		}
		for (int i = 0; i < piece.cellCount; i++) {
			if (!drawFullBoard || piece.cells[i] >= 0) {
				int x = 0;
				int y = 0;
				if (drawFullBoard) {
					x = cellX(piece.cells[i]);
					y = cellY(piece.cells[i]);
				} else {
					// Preview blocks are placed relative to the anchor block with y inverted, so a
					// block one unit above the anchor in ys is drawn 10 pixels higher.
					x = previewPieceX + (piece.offsetX[i] - piece.offsetX[piece.leftmostIndex]) * 10;
					y = previewPieceY + (piece.offsetY[piece.topmostIndex] - piece.offsetY[i]) * 10;
				}
				// -1 means no connection bits, so drawTile draws all four edges.
				int tileMask = -1;
				if (!useAltPalette) {
					g.setClip(0, 0, 176, 208);
					g.setColor(0xFFFFFFFF);
					g.fillRect(x, y, 10, 10);
				} else {
					drawTile(g, gemPalettes[piece.kinds[i]], x, y, tileMask);
				}
			}
		}
		if (drawFullBoard) {
			if (trailVisible) {
				g.setClip(boardScreenX, boardScreenY, 100, 200);
				// Overlays appear only on frames 10 and 20; the code pairs direction 3 with top, 0
				// left, 1 right and 5 bottom.
				if (trailLength == 10) {
					for (int i = 0; i < piece.cellCount; i++) {
						int dy = 0;
						int dh = 0;
						if (trailSide == 3 && piece.aboveSolid[i] && piece.cells[i] >= 0) {
							dy = cellY(piece.cells[i]) - 10;
							dh = 10;
							// A block in the top row would start the overlay above the screen, so
							// the height is trimmed; e.g. cell y 5 gives dy -5, then dh 5 at dy 0.
							if (dy < 0) {
								dh = 10 + dy;
								dy = 0;
							}
							g.drawRGB(shortTrailAbove, 0, 10, cellX(piece.cells[i]), dy, 10, dh, true);
						}
						int dx = 0;
						int dw = 0;
						if (trailSide == 0 && piece.leftSolid[i] && piece.cells[i] >= 0) {
							dx = cellX(piece.cells[i]) - 10;
							dw = 10;
							if (dx < 0) {
								dw = 10 + dx;
								dx = 0;
							}
							g.drawRGB(shortTrailLeft, 0, 10, dx, cellY(piece.cells[i]), dw, 10, true);
						}
						if (trailSide == 1 && piece.rightSolid[i] && piece.cells[i] >= 0) {
							g.drawRGB(shortTrailRight, 0, 10, cellX(piece.cells[i]) + 10, cellY(piece.cells[i]), 10, 10, true);
						}
						if (trailSide == 5 && piece.belowSolid[i] && piece.cells[i] >= 0) {
							g.drawRGB(shortTrailBelow, 0, 10, cellX(piece.cells[i]), cellY(piece.cells[i]) + 10, 10, 10, true);
						}
					}
				}
				if (trailLength == 20) {
					for (int i = 0; i < piece.cellCount; i++) {
						int dy = 0;
						int dh = 0;
						if (trailSide == 3 && piece.aboveSolid[i] && piece.cells[i] >= 0) {
							dy = cellY(piece.cells[i]) - trailLength;
							dh = trailLength;
							if (dy < 0) {
								dh = trailLength + dy;
								dy = 0;
							}
							g.drawRGB(longTrailAbove, 0, 10, cellX(piece.cells[i]), dy, 10, dh, true);
						}
						int dx = 0;
						int dw = 0;
						if (trailSide == 0 && piece.leftSolid[i] && piece.cells[i] >= 0) {
							dx = cellX(piece.cells[i]) - trailLength;
							dw = trailLength;
							if (dx < 0) {
								dw = trailLength + dx;
								dx = 0;
							}
							g.drawRGB(longTrailLeft, 0, trailLength, dx, cellY(piece.cells[i]), dw, 10, true);
						}
						if (trailSide == 1 && piece.rightSolid[i] && piece.cells[i] >= 0) {
							g.drawRGB(longTrailRight, 0, trailLength, cellX(piece.cells[i]) + 10, cellY(piece.cells[i]), trailLength, 10, true);
						}
						if (trailSide == 5 && piece.belowSolid[i] && piece.cells[i] >= 0) {
							g.drawRGB(longTrailBelow, 0, 10, cellX(piece.cells[i]), cellY(piece.cells[i]) + 10, 10, trailLength, true);
						}
					}
				}
			}
		}
	}

	private static void drawLargeTile(Graphics g, int[] patternData, int x, int y, int width, int height) {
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
			bottomConnected = (cellLinks[tileMask] & 8) != 0;
			topConnected = (cellLinks[tileMask] & 4) != 0;
			rightConnected = (cellLinks[tileMask] & 2) != 0;
			leftConnected = (cellLinks[tileMask] & 1) != 0;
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
		accumulatedTime = 0;
		gameLoopRunning = true;

		while (gameLoopRunning) {
			// Cleared each pass and set by any logic step, so it marks whether this pass advanced
			// the game.
			frameUpdated = false;
			accumulatedTime += nextFrameDelta();
			// run the game logic in fixed 40 ms steps for the accumulated time
			while (accumulatedTime > 40 && gameLoopRunning) {
				frameUpdated = true;
				updateGame();
				accumulatedTime -= 40;
			}
			// repaint only when the logic advanced
			if (frameUpdated) {
				repaint();
				serviceRepaints();

				// remember where the piece was drawn so its cells can be cleared next time
				if (currentPiece != null && lastDrawnCells != null) {
					for (int i = 0; i < currentPiece.cellCount; i++) {
						lastDrawnCells[i] = currentPiece.cells[i];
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
		// bestTime adds the uncapped time; only the returned step is capped.
		bestTime += dt;
		return (dt < 130L) ? dt : 130L; // long frames are capped at 130 ms
	}

	private static String formatTime(long millis) {
		if (millis >= 0L) {
			// Truncates to whole seconds, e.g. 1999 ms shows "1"; negative values show "0".
			return Integer.toString((int) (millis / 1000));
		}
		return "0";
	}

	// linear interpolation from 'from' to 'to' over 'duration', in 10-bit fixed point
	private static int lerp(int from, int to, long elapsed, long duration) {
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
	private static int sinDegrees(int degrees) {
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
			int chunkLength = (png[chunkStart] << 24) + ((png[chunkStart + 1] & 0xff) << 16) + ((png[chunkStart + 2] & 0xff) << 8) + (png[chunkStart + 3] & 0xff);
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
			if (--length < 0) {
				return ~crc & 0xffffffffL;
			}
			crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
		}
	}

	public static String[] split(String s, char delim) {
		Vector fields = new Vector();
		int start = 0;
		int end = s.indexOf(delim);
		String field = null;
		while (end >= 0) {
			field = s.substring(start, end);
			// Empty fields become null, leading and trailing ones included, so "a,,b" gives a,
			// null, b and an empty string gives one null; the result always has at least one
			// element.
			if (field.equals("")) {
				field = null;
			}
			fields.addElement(field);
			start = end + 1;
			end = s.indexOf(delim, start);
		}
		field = s.substring(start, s.length());
		if (field.equals("")) {
			field = null;
		}
		fields.addElement(field);
		String[] result = new String[fields.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = (String) fields.elementAt(i);
		}
		return result;
	}

	private static int randomInRange(int min, int max) {
		// Generate random in [min; max] bounds
		// max - min + 1 must not be zero. For min = 2, max = 5 the remainder by 4 plus 2 gives
		// 2..5.
		return Math.abs(rnd.nextInt()) % (max - min + 1) + min;
	}

    /**
     * Field order and widths make up the request body: type byte, header, then score widened to a
     * long and stagesCleared widened to an int.
     */
    private static void writeScoreRequest(byte type, DataOutputStream out)
            throws IOException {
        out.writeByte(type);
        RequestTask.prepare();
        RequestTask.writeHeader(out);
        out.writeByte(5);
        out.write(Mid.toBytes(Mid.clientId));
        out.write(Mid.toBytes(Mid.clientCode));
        out.writeLong(score);
        out.writeInt(stagesCleared);
    }

    /**
     * The playing piece: its blocks, where they sit and how they join. The copy constructor
     * copies every value, so the copy can move on its own.
     */
    public static class PieceState {
        public int cellCount;
        public int[] cells = new int[4];
        public int x;
        public int y;
        public int[] offsetX = new int[4];
        public int[] offsetY = new int[4];
        public int subPos;
        public byte[] kinds;
        public byte shape;
        public short variant;
        public short columns;
        public short rows;
        public int pivotIndex;
        public int leftmostIndex;
        public int topmostIndex;
        public boolean[] leftSolid = new boolean[4];
        public boolean[] rightSolid = new boolean[4];
        public boolean[] belowSolid = new boolean[4];
        public boolean[] aboveSolid = new boolean[4];
        public boolean onBoard;

        public PieceState() {
        }

        public PieceState(PieceState src) {
            cellCount = src.cellCount;
            System.arraycopy(src.cells, 0, cells, 0, 4);
            x = src.x;
            y = src.y;
            System.arraycopy(src.offsetX, 0, offsetX, 0, 4);
            System.arraycopy(src.offsetY, 0, offsetY, 0, 4);
            subPos = src.subPos;
            kinds = src.kinds == null ? null : src.kinds.clone();
            shape = src.shape;
            variant = src.variant;
            columns = src.columns;
            rows = src.rows;
            pivotIndex = src.pivotIndex;
            leftmostIndex = src.leftmostIndex;
            topmostIndex = src.topmostIndex;
            System.arraycopy(src.leftSolid, 0, leftSolid, 0, 4);
            System.arraycopy(src.rightSolid, 0, rightSolid, 0, 4);
            System.arraycopy(src.belowSolid, 0, belowSolid, 0, 4);
            System.arraycopy(src.aboveSolid, 0, aboveSolid, 0, 4);
            onBoard = src.onBoard;
        }

        // Shapes 0 and 1 have three blocks, shape 2 four and shape 3 two.
        public static void setShape(PieceState p, byte code) {
            p.shape = code;
            p.cellCount = code == 2 ? 4 : code == 3 ? 2 : 3;
        }

        public static boolean sameState(PieceState a, PieceState b) {
            if (a == null || b == null || a.shape != b.shape || a.variant != b.variant) {
                return false;
            }
            for (int i = 0; i < a.cellCount; i++) {
                if (a.kinds[i] != b.kinds[i]) {
                    return false;
                }
            }
            return true;
        }
    }

    public static class MenuItem {
        public int rank;
        public String stages;
        public String name;
        public long score;
    }

    /**
     * Interleaving Mid.readString(in) with reads through data works because DataInputStream does
     * not buffer ahead. The body is a count byte, then the player's int rank and per item an int rank, a
     * name, 3 bytes of stages and a long score.
     */
    private boolean readScoreTable(ByteArrayInputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        // number of items
        byte count;
        // A zero count leaves scoreEntries empty and reads no playerRank.
        if ((count = data.readByte()) == 0)
            scoreEntries = new MenuItem[0];
        if (count != 0) {
            playerRank = data.readInt();
            scoreEntries = new MenuItem[count];
            for (int i = 0; i < scoreEntries.length; i++) {
                scoreEntries[i] = new MenuItem();
                scoreEntries[i].rank = data.readInt();
                scoreEntries[i].name = Mid.readString(in);
                byte[] buf = new byte[3];
                data.read(buf);
                scoreEntries[i].stages = new String(buf);
                scoreEntries[i].score = data.readLong();
            }
        }
        return true;
    }

    private int askUser(String text) {
        return PlayField.runDialog(1, 1, text.toCharArray(),
                menuLabels[11].toCharArray(), font, this, 3);
    }

    private void awaitThread(Thread thread) throws Exception {
        // wait for thread ending
        PlayField.runAndWait(highScoreLines[6]
                .toCharArray(), menuLabels[11].toCharArray(), font, thread, this);
    }

    private void showMessage(String text) {
        // show alert
        PlayField.runDialog(0, 1, text.toCharArray(),
                menuLabels[11].toCharArray(), font, this, 1);
    }

    private String promptText(String text, int i, int j) {
        // show text input box
        return PlayField.inputText(text.toCharArray(), highScoreLines[4]
                .toCharArray(), font, this, i, j);
    }

    /**
     * Either stream may be missing, so both are checked; a failing close is only logged.
     */
    private static void closeRequest(RequestTask task) {
        // close all the streams of the RequestTask
        if (task != null && task.input != null)
            try {
                task.input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        if (task != null && task.connection != null)
            try {
                task.connection.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        System.gc();
    }

    private boolean ensureRegistered() {
        if (!Mid.playerName.equals(""))
            return true;
        // A result of 2 from askUser declines registration without any request.
        if (askUser(highScoreLines[2]) == 2)
            return false;
        RequestTask task = null;
        try {
            boolean handled = false;
            while (!handled) {
                task = new RequestTask(3, new ByteArrayOutputStream());
                Thread thread;
                (thread = new Thread(task)).start();
                awaitThread(thread);
                // A zero status means no code came back, so the user is asked to type one.
                if (task.status != 0) {
                    handled = handleResponse(task);
                    closeRequest(task);
                    if (!Mid.playerName.equals("")) {
                        Mid.save();
                        return true;
                    }
                } else {
                    closeRequest(task);
                    return askPlayerName();
                }
            }
        } catch (Exception ex) {
            showMessage("-1: " + highScoreLines[7]);
            closeRequest(task);
            return false;
        }
        closeRequest(task);
        return false;
    }

    private boolean askPlayerName() {
        // asks for a code and submits it if one was entered
        Mid.enteredName = promptText(highScoreLines[5], 3, 8);
        if (!Mid.enteredName.equals(""))
            return submitPlayerName();
        return false;
    }

    private boolean submitPlayerName() {
        RequestTask task = null;
        try {
            boolean handled = false;
            while (!handled) {
                task = new RequestTask(2, new ByteArrayOutputStream());
                Thread thread = new Thread(task);
                // The code must be in the body before the thread starts, since the task sends what
                // output holds.
                task.output.write(Mid.enteredName.getBytes());
                thread.start();
                awaitThread(thread);
                if (task.status != 0) {
                    handled = handleResponse(task);
                    closeRequest(task);
                } else {
                    Mid.playerName = Mid.enteredName;
                    Mid.save();
                    closeRequest(task);
                    return true;
                }
            }
        } catch (Exception ioexception) {
            showMessage("-2: " + highScoreLines[7]);
            closeRequest(task);
            return false;
        }
        closeRequest(task);
        return false;
    }

    private boolean sendCommand(byte command) {
        RequestTask task = null;
        try {
            boolean handled = false;
            while (!handled) {
                task = new RequestTask(0, new ByteArrayOutputStream());
                Thread thread = new Thread(task);
                DataOutputStream out = new DataOutputStream(task.output);
                writeScoreRequest(command, out);
                thread.start();
                awaitThread(thread);
                // Closed only after the thread has finished with the body.
                out.close();
                if (task.status != 0) {
                    handled = handleResponse(task);
                    closeRequest(task);
                } else {
                    boolean result = readScoreTable(task.input);
                    closeRequest(task);
                    return result;
                }
            }
        } catch (Exception ioexception) {
            showMessage("-3: " + highScoreLines[7]);
            closeRequest(task);
            return false;
        }
        closeRequest(task);
        return false;
    }

    /**
     * Returning false makes the caller's loop send the same request again. Cases 3, 6 and the
     * default do that unless askUser returns 2.
     */
    private boolean handleResponse(RequestTask task) throws Exception {
        // reacts to a failed request's status; true ends the retry loop
        switch (task.status) {
        case 1:
            showMessage(highScoreLines[9]);
            return true;
        case 2:
            showMessage(highScoreLines[10]);
            askPlayerName();
            return true;
        case 3:
            Mid.enteredName = Mid.readString(task.input).toUpperCase();
            if (askUser(highScoreLines[11] + " " + Mid.enteredName) == 2) {
                askPlayerName();
                return true;
            }
            break;
        case 4:
            Mid.playerName = Mid.readString(task.input).toUpperCase();
            Mid.save();
            showMessage(highScoreLines[13]
                    + " " + Mid.playerName);
            return true;
        case 5:
            showMessage(highScoreLines[12]);
            Mid.enteredName = "";
            return true;
        case 6:
            // The first body byte is shown as a signed byte before the error text.
            if (askUser(String.valueOf((byte) task.input.read())
                    + ": " + highScoreLines[7] + ". "
                    + highScoreLines[14]) == 2)
                return true;
            break;
        default:
            if (askUser(highScoreLines[7] + ". "
                    + highScoreLines[14]) == 2)
                return true;
            break;
        }
        return false;
    }

    private static void openPlatformUrl() throws Exception
    {
        try {
            // The first three characters are a decimal length and the rest is hex. For "002A1B2"
            // the length is 2 and the payload is {0xA1, 0xB2}. A bad number throws to the caller.
            int payloadLength = Integer.parseInt(Mid.orderData.substring(0, 3));
            byte[] payload = hexToBytes(Mid.orderData.substring(3));
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(os);
            dos.writeShort(payloadLength);
            dos.write(payload);
            dos.write(97);
            dos.write(1);
            dos.writeInt(1001);
            
            String param = Mid.encodeText(Mid.pack(os.toByteArray()), false);
            Mid.instance.platformRequest(Mid.serviceUrl + "?dat=" + param);
            // Cleared whether or not the request succeeded.
            gameLoopRunning = false;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            gameLoopRunning = false;
        }
    }

    // Util functions
    private static byte[] hexToBytes(String hexstring) {
        // Convert hex-string to byte array
        byte[] buffer = new byte[hexstring.length() / 2];
        // An odd-length string drops its last character, so "0aff" gives {10, -1}.
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = (byte) Integer.parseInt(hexstring.substring(i * 2, i
                    * 2 + 2), 16);

        return buffer;
    }

    private static void initWipe(boolean fb) {
        // Fill the board from the corners with per-diagonal start delays
        wipeSquares = new byte[144];
        wipeSquares[wipeSquares.length - 1] = 0; // Used as completed field flag
        // With fb each diagonal i starts at -i, otherwise at -(12 - i). A cell at -k turns
        // positive after k + 1 calls to advanceWipe.
        byte i, j, blockColorExponent = fb ? (byte) 0 : (byte) 12;
        for (i = 0; i < 12; i++) {
            // Limiting j below 6 keeps row i - j within 0..6. The four writes mirror it into each
            // corner, so row 6 and column 5 are written twice.
            for (j = i >= 7 ? (byte) (i - 7 + 1) : 0; i - j >= 0
                    && j < 6; j++) {
                wipeSquares[(12 - (i - j)) * 11 + j] = (byte) (-1 * blockColorExponent);
                wipeSquares[(i - j) * 11 + j] = (byte) (-1 * blockColorExponent);
                wipeSquares[(12 - (i - j)) * 11 + 10 - j] = (byte) (-1 * blockColorExponent);
                wipeSquares[(i - j) * 11 + 10 - j] = (byte) (-1 * blockColorExponent);
            }
            blockColorExponent += fb ? 1 : -1;
        }
    }

    /**
     * The result is the flag set by the previous drawWipe, so a draw must run between advances
     * for the result to change.
     */
    private static boolean advanceWipe() {
        // Advance every cell by one step, capping grown cells at 17
        for (int i = 0; i < wipeSquares.length - 1; i++) {
            if (wipeSquares[i] > 0) {
                if (wipeSquares[i] >= 17)
                	continue;
                if (++wipeSquares[i] > 17)
                    wipeSquares[i] = 17;
            } else
                wipeSquares[i]++;
        }

        if (wipeSquares[wipeSquares.length - 1] == 1) // Completed field flag set by drawWipe
            return true;

        return false;
    }

    private static void drawWipe(Graphics g, boolean isAlwaysFill) {
        int sx = 0, sy = 0;
        g.setColor(0);
        boolean isFullScreen = true;
        for (int i = 0; i < wipeSquares.length - 1;) {
            for (int j = 0,kx = 0; j < 11; j++) {
                if (wipeSquares[i + j] > 0)
                {
                    if (isAlwaysFill) {
                        // Centres a square of side v in the 17-pixel cell. For v = 5, e = 6 and
                        // the square spans pixels 6..10.
                        int e = (17 - wipeSquares[i + j]) >> 1;
                        g.fillRect(kx + e, sy + e, wipeSquares[i + j], wipeSquares[i + j]);
                        if (wipeSquares[i + j] < 17)
                            isFullScreen = false;
                    } else
                    	g.fillRect(kx + (wipeSquares[i + j] >> 1), sy	+ (wipeSquares[i + j] >> 1), 17 - wipeSquares[i + j], 17	- wipeSquares[i + j]);
                } else {
                    // Cells at zero or below keep the screen incomplete in both modes.
                    isFullScreen = false;
                    if (isAlwaysFill == false)
                        g.fillRect(kx, sy, 17, 17);
                }
                kx += 17;
            }
            sy += 17;
            i += 11;
        }
        // In fill mode this needs every cell at 17; otherwise every cell above zero. Only
        // initWipe clears the flag.
        if (isFullScreen)
            wipeSquares[wipeSquares.length - 1] = 1; // All cells fully drawn
    }}
