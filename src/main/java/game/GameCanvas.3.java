package game;
import javax.microedition.lcdui.Canvas;

import game.playw.blocktwistdrop.Mid;

public final class GameCanvas extends Canvas {
    public PlayField canvas = null;
    public static byte dropLevel = 0; //Текущий режим: меню (1, 3) или игра (2)
    public static byte mode = 0; //Текущий экран меню
    public static byte gameState = 0; //Состояние игры на поле
    public static byte cursorRow;
    private static long eventTime;
    private long blinkPhase = 0L;
    private boolean blinkOn = false;
    private boolean isActive = false;
    private long keyLastTime = 0L;
    private boolean acceptInput = true;
    public static int originX;
    public static int originY;
    public static int blockHeight;
    public int baseY2 = 85;
    public static int level;
    public static int animOffset;
    public static long lastStepTime;
    public static int frameCounter2 = 0;
    public static String[] menuLabels;
    private static final String[] numberFontNames = {"numbers90.nfont", "numbers180.nfont", "numbers270.nfont"};
    public static SpriteSheet font;
    public static MultiTapInput input = new MultiTapInput("0^1^ABC2^DEF3^GHI4^JKL5^MNO\u00d16^PQRS7^TUV8^WXYZ9^*^#");
    public static char lastChar;
    public static boolean keyEvent = false;
    public static long lastKeyTime;
    public static String menuMusic = "menu.mid";
    public static int menuMusicHandle = -1;
    public static boolean menuMusicLoaded = false;
    public static String gameMusic = "ingame.mid";
    public static int gameMusicHandle = -1;
    public static boolean gameMusicLoaded = false;
    public static byte levelIndex = 0; //Флаги текущего экрана меню
    public static short[][] pieceShapes = {
            {8, 15, 40, 11, 12, 10, 13, 14},
            {15, 16},
            Mid.bonusShape,
            {17, 18},
            {21, 22},
            {19, 20},
            {27, 15, 10, 28},
            new short[0]
    }; //Массив пунктов выбора в меню
    public static short[] currentItems; //Текущий массив меню
    public static int firstVisible = 0; //Первый видимый элемент
    public static int lastVisible = 0; //Последний видимый элемент
    public static int comboCount5 = 0; //Текущая выбранная строка (курсор)
    public static byte[] inputBufferA = new byte[4];
    public static byte[] inputBufferB = new byte[4];
    public static byte[] inputBufferC = new byte[4];
    public static int historyDepth = -1;
    public static int level2 = 0;
    public static int cellSize = 4;
    public static int boardRight2 = GameCanvas.level2;
    public static int boardWidth2 = 208 - GameCanvas.boardRight2 - GameCanvas.bottomBarHeight;
    public static int contentY;
    public static int contentWidth;
    public static int fallSpeed = 20;
    public static int drawCount = 0;
    public boolean actionPressed = false;
    public static long currentTime = 0L;
    public int codeIndex = 0;
    public boolean cheatEnabled = false;
    public char[] cheatCode = {'1', '9', '8', '0'};
    private static byte defaultLevel = 3;
    private static byte maxLevel = 8;
    private static byte cursorIndex = GameCanvas.defaultLevel;
    private static final long[] stageDurations = {120000L, 90000L, 70000L, 50000L, 40000L, 30000L, 30000L};
    private static boolean gameOver = false;
    public static long elapsedTicks = 0L;
    public static long stageElapsed = 0L;
    private static long timeLimit = 0L;
    private static long gameDuration = 45000L;
    private static long dropTimer2 = 0L;
    private static byte difficultyLevel = 1;
    private static byte comboCount3 = 0;
    private static int playCount = 0;
    public static boolean audioReady;
    private static boolean hintShown;
    private static int dropLimit = 3;
    private static int score = 0;
    private static int comboCount2 = 0;
    private static int stageIndex = 0;
    private static short boardType;
    private static int dropMultiplier = 1;
    private static boolean redraw;
    private static boolean bonusPending;
    private static boolean iconRight;
    private static boolean blockPending;
    private static PieceState currentBoard;
    private static int[] cellCounts = new int[200];
    private int blinkCountA = 0;
    private static boolean bonusActive = false;
    private static int animDirection = -1;
    private static int animFrames = 0;
    private static long bonusStart = 0L;
    public static boolean assetsReady = false;
    public static long lastPlayTime = 0L;
    public static String[] highScoreLines;

    private void updateGameState() {
        switch (frameCounter2) {
            case 0:
                loadTitleImages();
                advanceStep(1);
                return;
            case 1:
                if (actionPressed && currentTime - lastStepTime > 1000L) {
                    if (Mid.demoMode) {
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
                if (animOffset >> 10 > originX && animOffset >> 10 > originY) {
                    advanceStep(1);
                    animOffset = 0;
                    return;
                }
                break;
            case 3:
                if (actionPressed && currentTime - lastStepTime > 100L && animOffset < 8) {
                    animOffset++;
                    lastStepTime = currentTime;
                }
                if (Mid.demoMode) {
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
                if (actionPressed && currentTime - lastStepTime > 100L) {
                    advanceStep(1);
                    return;
                }
                break;
            case 5:
                if (actionPressed && currentTime - lastStepTime > 100L) {
                    advanceStep(1);
                    return;
                }
                break;
            case 6:
                if (actionPressed && currentTime - lastStepTime > 1000L) {
                    advanceStep(1);
                    return;
                }
                break;
            case 7:
                releaseImages();
                loadFont();
                audioReady = !audioUnavailable();
                loadTextAssets();
                loadMenuAssets();
                setScreen((byte) 3, (byte) 1, currentTime);
                setPendingState((byte) 1);
                break;
        }

    }

    public final void setScreen(byte screen, byte flags, long time) {
        eventTime = time;
        if (screen == 8) {
            mode = screen;
            GameCanvas.levelIndex = flags;
            blinkPhase = (currentTime - eventTime) / 400L & 1L;
        } else {
            if ((flags & 4) == 4) {
                pushScreen();
            }
            comboCount5 = 0;
            firstVisible = 0;
            mode = screen;
            currentItems = pieceShapes[screen];
            GameCanvas.levelIndex = flags;
            layoutItems();
        }

    }

    private static void popScreen() {
        firstVisible = inputBufferC[historyDepth] >> 4;
        comboCount5 = inputBufferC[historyDepth] & 15;
        mode = inputBufferA[historyDepth];
        currentItems = pieceShapes[(int) inputBufferA[historyDepth]];
        levelIndex = inputBufferB[historyDepth];
        layoutItems();
        --historyDepth;
    }

    private static void layoutItems() {
        cellSize = boardWidth2 / (font.width + fallSpeed);
        if (cellSize > currentItems.length) {
            cellSize = currentItems.length;
        }

        contentWidth = cellSize * (font.width + fallSpeed) - fallSpeed;
        contentY = boardRight2 + (boardWidth2 - contentWidth >> 1);
        updateVisibleRange();
    }

    private static void pushScreen() {
        ++historyDepth;
        if (historyDepth < 0) {
            historyDepth = 0;
        }

        inputBufferA[historyDepth] = mode;
        inputBufferB[historyDepth] = levelIndex;
        inputBufferC[historyDepth] = (byte) (firstVisible << 4);
        inputBufferC[historyDepth] = (byte) (inputBufferC[historyDepth] | comboCount5 & 15);
    }

    private static void updateVisibleRange() {
        lastVisible = (firstVisible + cellSize < currentItems.length ? firstVisible + cellSize : currentItems.length) - 1;
    }

    public static void playSound(int handle) {
        if (Mid.soundOn) {
            SoundPlayer.getInstance().play(handle);
            lastPlayTime = System.currentTimeMillis();
        }

    }

    public final void keyPressed(int keyCode) {
        input.press(keyCode);
    }

    public final void keyReleased(int keyCode) {
        input.release(keyCode);
    }

    private void processKeys() {
        if (input == null) {
            return;
        }

        while (input.hasKey) {
            keyEvent = false;
            char key = input.takeChar();
            switch (input.state) {
                case 0:
                    lastChar = key;
                    lastKeyTime = currentTime;
                    checkCheatCode(key);
                    dispatchKey(key);
                    break;
                case 1:
                    handleActionKey(key);
                    break;
                default:
                    continue;
            }

            input.state = -100;
        }

    }

    private void handleActionKey(char c1) {
        switch (dropLevel) {
            case 1:
            case 3:
                break;
            case 2:
                resetRotation();
                break;
            default:
                break;
        }

    }

    private static void resetRotation() {
        dropMultiplier = 1;
        if (bonusActive) {
            animFrames = 10;
            bonusStart = currentTime;
        }

    }

    private void dispatchKey(char c1) {
        switch (dropLevel) {
            case 1:
            case 3:
                if (acceptInput) {
                    handleMenuKey(c1);
                    return;
                }
                break;
            case 2:
                handleGameKey(c1);
                break;
            default:
                break;
        }

    }

    private void handleMenuKey(char c1) {
        switch (c1) {
            case '\u0000':
            case '\u0002':
            case '5':
                if (mode == 8) {
                    releaseSplash();
                    loadMenuAssets();
                    setScreen((byte) 0, (byte) 1, currentTime);
                    return;
                }

                if (mode == 7) {
                    return;
                }

                keyLastTime = 0L;
                acceptInput = false;
                break;
            case '\u0001':
                switch (dropLevel) {
                    case 1:
                    case 3:
                        if (mode != 8 && historyDepth >= 0) {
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
                if (mode != 8) {
                    keyEvent = true;
                    comboCount5 = comboCount5 - 1 >= 0 ? comboCount5 - 1 : 0;
                    if (comboCount5 <= firstVisible) {
                        firstVisible = firstVisible - 1 >= 0 ? firstVisible - 1 : 0;
                        updateVisibleRange();
                        return;
                    }
                }
                break;
            case '\u0006':
            case '8':
                if (mode != 8) {
                    keyEvent = true;
                    comboCount5 = comboCount5 + 1 < currentItems.length ? comboCount5 + 1 : currentItems.length - 1;
                    if (comboCount5 >= lastVisible && currentItems.length > lastVisible + 1) {
                        firstVisible = firstVisible + 1 < currentItems.length - cellSize ? firstVisible + 1 : currentItems.length - cellSize;
                        updateVisibleRange();
                        return;
                    }
                }
                break;
            default:
                break;
        }

    }

    private void handleCommand(int i1) {
        if (mode == 2) {
            return;
        }
        switch (i1) {
            case 8:
                elapsedTicks = 0L;
                stageElapsed = 0L;
                stageIndex = 0;
                comboCount2 = 0;
                score = 0;
                currentBoard = null;
                gameOver = false;
                timeLimit = stageDurations[stageIndex];
                if (!audioReady) {
                    ++playCount;
                }

                if (!audioReady && playCount <= 1) {
                    int result;
                    result = PlayField.runGame(1, 1, menuLabels[43].toCharArray(), "".toCharArray(), font, this, 3);
                    audioReady = result == 1;
                }
                saveGame();
                setPendingState((byte) 2);
                GameSession.start(0L, 0, 1, 0);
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
                    if ((result = PlayField.runGame(1, 1, menuLabels[33].toCharArray(), "".toCharArray(), font, this, 3)) == 1) {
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
                PlayField.runGame(0, 1, (new StringBuffer()).append(String.valueOf(menuLabels[25])).append("\n").append("V.").append(Mid.version).append("\n").append(String.valueOf(menuLabels[26])).toString().toCharArray(), menuLabels[13].toCharArray(), font, this, 4);
                return;
            case 14:
                assetsReady = false;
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

                if (dropLevel != 2) {
                    if (!menuMusicLoaded) {
                        SoundPlayer.getInstance();
                        GameCanvas.menuMusicHandle = SoundPlayer.load(menuMusic);
                        menuMusicLoaded = true;
                    }

                    handle = GameCanvas.menuMusicHandle;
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
                SoundPlayer.getInstance();
                SoundPlayer.stop(SoundPlayer.activeHandle());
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
                    PlayField.runGame(4, 1, menuLabels[11].toCharArray(), menuLabels[19].toCharArray(), font, this, 1);
                    return;
                }
                break;
            case 20:
                if (ensureRegistered()) {
                    if (sendCommand((byte) 1)) {
                        PlayField.runGame(4, 1, menuLabels[11].toCharArray(), menuLabels[20].toCharArray(), font, this, 1);
                        return;
                    }
                    setScreen((byte) 0, (byte) 1, currentTime);
                    return;
                }
                break;
            case 21:
                PlayField.runGame(0, 1, menuLabels[23].toCharArray(), menuLabels[21].toCharArray(), font, this, 4);
                return;
            case 22:
                PlayField.runGame(0, 1, menuLabels[24].toCharArray(), menuLabels[22].toCharArray(), font, this, 4);
                return;
            case 27:
                if (mode == 6) {
                    redraw = true;
                    setPendingState((byte) 2);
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
                setPendingState((byte) 1);
                historyDepth = -1;
                setScreen((byte) 0, (byte) 1, currentTime);
                if (!menuMusicLoaded) {
                    SoundPlayer.getInstance();
                    GameCanvas.menuMusicHandle = SoundPlayer.load(menuMusic);
                    menuMusicLoaded = true;
                }
                playSound(GameCanvas.menuMusicHandle);
                break;
            case 40:
                setScreen((byte) 7, (byte) 4, currentTime);
                return;
            default:
                break;
        }
    }

    private void handleGameKey(char c1) {
        //Переназначение клавиш направлений по типу поля
        label190:
        switch (boardType) {
            case 1:
                switch (c1) {
                    case '\u0003':
                    case '4':
                        c1 = 6;
                        break label190;
                    case '\u0004':
                    case '6':
                        c1 = 5;
                        break label190;
                    case '\u0005':
                    case '2':
                        c1 = 3;
                        break label190;
                    case '\u0006':
                    case '8':
                        c1 = 4;
                        break label190;
                    default:
                        break label190;
                }
            case 2:
                switch (c1) {
                    case '\u0003':
                    case '4':
                        c1 = 4;
                        break label190;
                    case '\u0004':
                    case '6':
                        c1 = 3;
                        break label190;
                    case '\u0005':
                    case '2':
                        c1 = 6;
                        break label190;
                    case '\u0006':
                    case '8':
                        c1 = 5;
                        break label190;
                    default:
                        break label190;
                }
            case 3:
                switch (c1) {
                    case '\u0003':
                    case '4':
                        c1 = 5;
                        break label190;
                    case '\u0004':
                    case '6':
                        c1 = 6;
                        break label190;
                    case '\u0005':
                    case '2':
                        c1 = 4;
                        break label190;
                    case '\u0006':
                    case '8':
                        c1 = 3;
                        break label190;
                    default:
                        break label190;
                }
            default: //Тип поля = 0
                break;
        }

        int keyIndex;
        switch (c1) {
            case '\u0000':
                if (gameState == 15) {
                    if (Mid.cheatUnlocked && score != 0) {
                        if (askUser(highScoreLines[0]) == 1) {
                            if (ensureRegistered()) {
                                if (sendCommand((byte) 1)) {
                                    PlayField.runGame(4, 1, menuLabels[11].toCharArray(), menuLabels[20].toCharArray(), font, this, 1);
                                }
                                setPendingState((byte) 1);
                                setScreen((byte) 0, (byte) 1, currentTime);
                                return;
                            }

                            return;
                        }

                        setPendingState((byte) 1);
                        setScreen((byte) 0, (byte) 1, currentTime);
                        return;
                    }

                    setPendingState((byte) 1);
                    setScreen((byte) 0, (byte) 1, currentTime);
                    return;
                }
                return;
            case '\u0001':
                if (gameState != 1 && gameState != 2 && gameState != 15) {
                    bonusActive = false;
                    if (!menuMusicLoaded) {
                        SoundPlayer.getInstance();
                        GameCanvas.menuMusicHandle = SoundPlayer.load(GameCanvas.menuMusic);
                        menuMusicLoaded = true;
                    }

                    playSound(GameCanvas.menuMusicHandle);
                    setPendingState((byte) 3);
                    setScreen((byte) 6, (byte) 1, currentTime);
                }
                return;
            case '\u0002':
            case '5':
                if (gameState == 0 || gameState == 3) {
                    if (difficultyLevel > 0) {
                        boolean found = false;

                        for (int idx = 0; idx < cellCounts.length; ++idx) {
                            if (cellCounts[idx] >= 3) {
                                found = true;
                            }
                        }

                        if (!found) {
                            setState((byte) 0, currentTime);
                            return;
                        }

                        ++comboCount3;
                        --difficultyLevel;
                        dropTimer2 = 0L;
                        blockPending = false;
                        iconRight = false;
                        blinkCountA = 0;
                        bonusPending = true;
                        setState((byte) 5, currentTime);
                        if (audioReady) {
                            --dropLimit;
                        }
                    } else if (boardType == 0 && audioReady && !hintShown) {
                        hintShown = true;
                        PlayField.runGame(0, 3, menuLabels[46].toCharArray(), "".toCharArray(), font, this, 1);
                        return;
                    }

                    return;
                }

                if (gameState == 15) {
                    if (Mid.cheatUnlocked && score != 0) {
                        if (askUser(highScoreLines[0]) == 1) {
                            if (ensureRegistered()) {
                                if (sendCommand((byte) 1)) {
                                    PlayField.runGame(4, 1, menuLabels[11].toCharArray(), menuLabels[20].toCharArray(), font, this, 1);
                                }
                                setPendingState((byte) 1);
                                setScreen((byte) 0, (byte) 1, currentTime);
                                return;
                            }

                            return;
                        }

                        setPendingState((byte) 1);
                        setScreen((byte) 0, (byte) 1, currentTime);
                        return;
                    }

                    setPendingState((byte) 1);
                    setScreen((byte) 0, (byte) 1, currentTime);
                    return;
                }
                return;

            case '\u0003':
            case '4':
                keyEvent = true;
                if ((gameState == 0 || gameState == 3) && currentBoard != null) {
                    currentBoard = shiftPiece(0, currentBoard);
                }
                return;
            case '\u0004':
            case '6':
                keyEvent = true;
                if ((gameState == 0 || gameState == 3) && currentBoard != null) {
                    currentBoard = shiftPiece(1, currentBoard);
                }
                return;
            case '\u0005':
            case '2':
                if (gameState == 0 && currentBoard != null) {
                    currentBoard = shiftPiece(3, currentBoard);
                    repaintNow();
                    checkEndState();
                }
                return;
            case '\u0006':
            case '8':
                if (gameState == 0 && currentBoard != null) {
                    dropMultiplier = 3;
                    switch (boardType) {
                        case 0:
                            bonusActive = true;
                            keyIndex = 3;
                            break;
                        case 1:
                            bonusActive = true;
                            keyIndex = 1;
                            break;
                        case 2:
                            bonusActive = true;
                            keyIndex = 5;
                            break;
                        case 3:
                            bonusActive = true;
                            keyIndex = 0;
                            break;
                        default:
                            return;
                    }

                    animDirection = keyIndex;
                    animFrames = 20;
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
                    ++cursorIndex;
                    if (cursorIndex > maxLevel) {
                        --cursorIndex;
                    }
                }

                return;
            case '3':
                if (cheatEnabled) {
                    --cursorIndex;
                    if (cursorIndex < defaultLevel) {
                        ++cursorIndex;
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
                    if (gameDuration == 45000L) {
                        gameDuration = 0L;
                    } else {
                        gameDuration = 45000L;
                    }
                }
        }

    }

    private void checkCheatCode(char c1) {
        if (c1 == cheatCode[codeIndex]) {
            ++codeIndex;
            if (codeIndex == cheatCode.length) {
                cheatEnabled = !cheatEnabled;
                codeIndex = 0;
            }
        }

    }
}
