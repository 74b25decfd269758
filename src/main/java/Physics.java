/*
 * Runs a game of six mini-games, played as numbered rounds against a computer rival, on one
 * 128x160 MIDP canvas, together with the menus, name entry, dialogues, score board, help and
 * records around them. run() repaints, sleeps out the rest of the frame time and queues itself
 * again through Display.callSerially. Each paint calls tick(), which refreshes the key bits, runs
 * the update for the static state and then draws it. Nearly all data sits in static fields shared
 * by every screen, and each mini-game, picked by gameType, has its own init, update, draw and
 * release methods. Assets come from pack resources, texts from getText, and progress from one
 * 343-byte record store entry.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Canvas and Runnable at once: paint() drives the game logic through renderFrame, and run() is the
 * callback that is queued again after each frame.
 */
public final class Physics extends Canvas implements Runnable {
    /**
     * Sprite slot ids for which prepareLayer skips palette caching. The array is empty, so
     * isSlotEnabled returns true for every id.
     */
    public static final int[] DISABLED_SLOTS;
    public static final int DISABLED_SLOT_COUNT;
    /**
     * Palette numbers cached for mainFont (row 0) and smallFont (row 1) during loading steps 11
     * and 12.
     */
    public static final byte[][] fontPalettes;
    /**
     * Per gameType, the sprite slots that loadLevel loads, one per tick. Each slot is read from
     * pack /4 at entry slot minus 2.
     */
    public static final byte[][] levelSprites;
    /**
     * Per gameType, the music clip that setState(6) starts on slot 1 whenever the mini-game screen
     * opens or resumes.
     */
    public static final byte[] modeMusicTracks;
    // text ids of the rows shown on each statistics page
    public static final int[][] STAT_ROW_TEXTS;
    /**
     * Thirty-two animation slots, also handed to GameObject.sequences at loading step 1. Slots 0
     * and 1 hold the fonts and slots 2 to 23 are freed by releaseLevel. The higher slots hold
     * menu, dialogue and selection graphics, which their screens load and free.
     */
    public static Animation[] sprites;
    public static Animation smallFont;
    public static Animation mainFont;
    public static Animation titleFont;
    /**
     * Offscreen 128x160 image that holds the static layer of the current screen. Each draw method
     * copies it to the screen and then adds the moving parts on top.
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    /**
     * False means the static layer in backBuffer is stale. setState, createBackBuffer and many
     * game events clear it, and the next draw rebuilds the layer and sets the flag again.
     */
    public static boolean backgroundCached;
    /**
     * versionText is the marker searched for in help text 500. appPropertyValue receives the app
     * property named by appPropertyKey at loading step 1 and is written in place of the marker.
     */
    public static String versionText;
    public static String appPropertyValue;
    public static String appPropertyKey;
    public static boolean paused;
    /**
     * Ticks left before the mode menu opens after a pause. pause() sets 1 during a running
     * mini-game, and updateState counts it down and opens the menu when it reads 0; -1 means
     * nothing is pending.
     */
    public static int pauseRequest;
    public static boolean needsRepaint;
    /**
     * Milliseconds since the previous tick, never negative. Timers, scrolls and movement are
     * scaled by it.
     */
    public static int frameDelta;
    /**
     * Time of the previous tick. It is kept still while paused and reset by showNotify.
     */
    public static long lastTickTime;
    public static long renderCount;
    public static int cheatProgress;
    public static boolean extraOptionOn;
    public static boolean flag2;
    /**
     * Sub-phase of the running mini-game. 98 is the intro actor in gameTypes 0 and 1, and 99 is
     * the result screen set by endStage; the other values depend on gameType.
     */
    public static byte gamePhase;
    /**
     * Counts ticks outside state 7. drawAimLine uses it to step the lit dot.
     */
    public static int gameTicks;
    /**
     * Ticks since the last setState. setState stores -1, so the tick that changed state does not
     * render and the next tick reads 0. loadStartup uses it as its step number.
     */
    public static int stateFrames;
    public static int previousState;
    public static int inputDelay;
    public static int[] firstCachedImage;
    public static boolean textPending;
    public static int frameCounter;
    public static String pendingText;
    public static int menuType;
    public static int cursor;
    public static int lastVisible;
    public static int itemCount;
    public static int menuTitle;
    public static int confirmAction;
    public static int itemHeight;
    public static int menuTop;
    public static short[] menuItems;
    public static GameObject arrowUp;
    public static GameObject arrowDown;
    public static int menuDepth;
    // each entry: menu id, selection, title, last item
    public static int[][] menuHistory;
    public static GameObject lockIcon;
    public static final short[][] menuTable;
    public static int timeLeft;
    public static int leftSoftKey;
    public static int rightSoftKey;
    public static long splashTime;
    public static int splashStep;
    public static long loadingTime;
    public static GameObject loadingAnim;
    public static int loadStep;
    public static int loadStepCount;
    public static int loadStepDelay;
    public static boolean inGameMenu;
    public static byte[] saveData;
    public static boolean soundOn;
    public static boolean musicOn;
    public static byte currentSoundId;
    public static byte resumeTrack;
    public static final byte[] playerWinSounds;
    public static final byte[] opponentWinSounds;
    public static final byte[] playerLossSounds;
    public static final byte[] opponentLossSounds;
    public static byte[][] soundClips;
    public static Player midiPlayer;
    public static int readPos;
    public static int[] spriteLoadMask;
    public static int scrollPos;
    public static int scrollTarget;
    public static int scrollSpeed;
    public static int scrollDistance;
    public static int scrollCurve;
    public static int scrollFactor;
    public static int savedScrollPos;
    public static int savedScrollTarget;
    public static int savedScrollDistance;
    public static int savedScrollCurve;
    public static int activeLayer;
    public static int activeLayerFrame;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static String messageText;
    public static int messageX;
    public static int messageY;
    public static int messageTimer;
    public static int lossStreak;
    public static boolean gameRunning;
    public static boolean restarting;
    public static GameObject playerThrower;
    public static GameObject rivalThrower;
    public static GameObject[] balls;
    public static int[] drawOrder;
    public static int ballCount;
    public static int[] bounds;
    public static GameObject corner;
    public static int deceleration;
    public static int gameType;
    public static int playMode;
    public static byte playerSide;
    public static byte throwIndex;
    public static byte firstPlayer;
    public static int aimSpeed;
    public static int aimAngle;
    public static int aimDirection;
    public static int backgroundX;
    public static int bgWidth;
    public static int bgSpan;
    public static int scrollX;
    public static GameObject dialSprite;
    public static int laneBalance;
    public static int scoredLanes;
    public static int targetScore;
    public static int[][] lanes;
    public static int[][] patterns;
    public static int nextLaneX;
    public static int patternIndex;
    public static int laneFrame;
    public static int patternStep;
    public static int targetRangeMin;
    public static int targetRangeMax;
    public static GameObject activeSprite;
    public static GameObject powerSprite;
    public static GameObject waitAnim;
    public static boolean topView;
    public static int powerMidFrame;
    public static int attempts;
    public static int lastResult;
    public static int[] throwsLeft;
    public static int[] scores;
    public static int throwSpeed;
    public static boolean perfectEnd;
    public static boolean locked;
    public static int aimSpread;
    public static boolean soundDisabled;
    public static GameObject crosshair;
    public static int aimX;
    public static int aimY;
    public static int playerSpeed;
    public static int playerOffsetX;
    public static int playerOffsetY;
    public static int circleX;
    public static int circleY;
    public static int circleRadius;
    public static int angle;
    public static int turnRate;
    public static int minX;
    public static int minY;
    public static int maxX;
    public static int maxY;
    public static int circleTimer;
    public static int shotsLeft;
    public static int shotsPerRound;
    public static int[][] hitMarkers;
    public static int shotTime;
    public static int[][] rings;
    public static int ringScore;
    public static int bestScore;
    public static int goalScore;
    public static int goalMin;
    public static int goalMax;
    public static int questionCount;
    public static boolean choiceRight;
    public static boolean opponentRight;
    public static boolean choiceMade;
    public static int playerChoice;
    public static int opponentChoice;
    public static boolean choicesShown;
    public static int opponentAccuracy;
    public static int clueIndex;
    public static int opponentBidQuestion;
    public static int opponentBidTime;
    public static int bidErrorMin;
    public static int bidErrorMax;
    public static int[] codeDigits;
    public static int digitCursor;
    public static int guessedYear;
    public static byte codeStatus;
    public static boolean playerBid;
    public static int[] questionOrder;
    public static int orderIndex;
    public static int currentQuestion;
    public static int questionTextId;
    public static int questionOffset;
    public static int markLimit;
    public static int tileFrame;
    public static int[][] questions;
    public static GameObject faceSprite;
    public static GameObject eyesSprite;
    public static GameObject mouthSprite;
    public static GameObject choiceCursor;
    public static GameObject hintDisplay;
    public static int label1X;
    public static int label1Y;
    public static int label2X;
    public static int label2Y;
    public static int label3X;
    public static int label3Y;
    public static int playerMisses;
    public static int opponentMisses;
    public static int playerPoints;
    public static int opponentPoints;
    public static boolean answered;
    public static boolean confirmPressed;
    public static GameObject reactionAnim;
    public static GameObject markerAnim;
    public static GameObject handAnim;
    public static GameObject resultAnim;
    public static int sliderPos;
    public static int sliderY;
    public static int barX;
    public static int barY;
    public static int barWidth;
    public static int barHeight;
    public static int rowFrame;
    public static int pairCount;
    public static int reactionAction;
    public static boolean resultShown;
    public static int shotResult;
    public static boolean[] shotHits;
    public static int playerGoals;
    public static int opponentGoals;
    public static int playerHits;
    public static int playerShots;
    public static int turnCount;
    public static int biasThreshold;
    public static int hitTally;
    public static int missTally;
    public static int maxHitTally;
    public static int maxMissTally;
    public static int shooterSet;
    public static boolean rolled;
    public static boolean recorded;
    public static int captionId;
    public static int markerAction;
    public static String nameBuffer;
    public static String playerName;
    public static String profileName;
    public static int nameStartX;
    public static int nameSpacing;
    public static int cursorIndex;
    public static GameObject cursorSprite;
    public static int tapTimer;
    public static int lastTapKey;
    public static int[][] rounds;
    public static int roundIndex;
    public static boolean advancePending;
    public static int playerScore;
    public static int opponentScore;
    public static int difficulty;
    public static int roundResult;
    public static int matchesWon;
    public static int multiplier;
    public static int resultPage;
    public static GameObject categoryCursor;
    public static GameObject selectionFrame;
    public static GameObject nameTileMarker;
    public static int cellWidth;
    public static int cellHeight;
    public static int gridLeft;
    public static int gridTop;
    public static boolean nameTileSelected;
    public static GameObject pageMarker;
    public static boolean hintsEnabled;
    public static GameObject mainActor;
    public static int delayTimer;
    public static int pendingHint;
    public static int hintY;
    public static int nextAction;
    public static int nextY;
    public static int nextTimer;
    public static int nextHint;
    public static int nextHintY;
    public static int actorTargetFrame;
    public static int finalY;
    public static int pageIndex;
    public static int footerY;
    public static int recordsMode;
    public static int statsPage;
    public static int statsPageCount;
    public static int[][] tableCells;
    public static boolean extraLine;
    public static int[][] recordValues;
    public static String[][] recordNotes;
    public static boolean newRecord;
    public static int[] bestScores;
    public static String[] bestNames;
    public static GameObject hostAnim;
    public static GameObject rivalAnim;
    public static GameObject contestantAnim;
    public static int returnState;
    public static int dialogueId;
    public static String[] queuedMessages;
    public static int[] queuedKinds;
    public static int dialoguePage;
    public static int dialoguePageCount;
    public static boolean followUpSoundPending;
    public static int helpPageCount;
    public static byte contestant;
    public static int[] shuffleValues;
    public static int[] shuffleOrder;
    public static int animCounter;
    public static int animStep;
    public static GameObject secondCursor;
    public static int keyLock;
    public static int keysHeld;
    public static int keysPressed;
    public static int prevHeldKeys;
    public static int lastKey;
    public static int repeatTimer;
    public static int keysDown;
    public static int keysReleased;
    public static int blockedKeys;
    public static int[] keyHoldTicks;
    /** List of recent pressed keys. */
    public static int[] keyBuffer;
    /** Current head of key buffer. */
    public static int bufferHead;
    /** Current size of key buffer. */
    public static int bufferSize;
    public static final int[] textGroupStarts;
    public static byte[] packedBytes;
    public static int[] packedOffsets;
    public static Graphics screenGraphics = null;
    public static boolean renderingSuspended;
    public static int state;
    public static long currentTime;
    public static Display display;
    private static boolean paintLock;
    public static MIDlet midlet;
    private static int frameDelay = 71;
    private long lastFrameTime;
    private Image offscreenImage = null;
    private Graphics offscreenGraphics = null;
    public static int paintDelta;
    private static long lastTimeMs;
    public static int totalMs;
    public static int paintedFrames;
    public static int renderCalls;
    public static int renderTicks;
    public static int idleTicks;
    private static Hashtable keyCodeMap;
    private static Hashtable keyCodeMapAlt;
    public static final int fixedOne;
    public static Random random;
    private static int[] cosTable;
    private static int[] sqrtTable;
    public static final int angleUnits;
    public static final int quarterPeriod;
    public static final int halfPeriod;
    public static final int threeQuarterPeriod;
    public static final int fullPeriod;
    public static final int fixedPi;
    private static String currentPack;
    private static InputStream packStream;
    private static int streamPos;
    private static short entryCount;
    private static int[] entryOffsets;
    private static short chunkCount;
    private static short[] chunkStarts;
    private static int chunkIndex;
    private static byte[] skipBuffer;
    public static byte[][] resourceData;
    private static int objectBytesRead;
    private static RecordStore recordStore;

    static {
        // 8.8 fixed point: 256 stands for 1.0, and angleUnits uses the same scale.
        fixedOne = 256;
        angleUnits = 256;
        quarterPeriod = angleToIndex(90);
        halfPeriod = angleToIndex(180);
        threeQuarterPeriod = angleToIndex(270);
        fullPeriod = angleToIndex(360);
        fixedPi = 804;
        objectBytesRead = 0;
        DISABLED_SLOTS = new int[0];
        DISABLED_SLOT_COUNT = DISABLED_SLOTS.length;
        fontPalettes = new byte[][]{{0}, {1}};
        // Rows are indexed by gameType, like modeMusicTracks and STAT_ROW_TEXTS, so all three need
        // six entries. setState(6) reads modeMusicTracks[gameType] with no range check.
        levelSprites = new byte[][]{{2, 5, 13, 14}, {2, 5, 15, 16}, {2, 12, 9, 8, 10, 11, 4}, {2, 7, 17, 4, 18, 19},
                {2, 7, 17, 4, 18, 19}, {2, 6, 20, 21, 22, 23}};
        modeMusicTracks = new byte[]{4, 3, 3, 0, 0, 3};
        STAT_ROW_TEXTS = new int[][]{{112}, {26}, {26}, {118}, {118}, {120}};
        versionText = "x.x.x";
        appPropertyValue = "x.x.x";
        appPropertyKey = "MIDlet-Version";
        paused = false;
        pauseRequest = -1;
        flag2 = false;
        firstCachedImage = new int[]{0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        textPending = false;
        pendingText = "";
        menuHistory = new int[10][4];
        menuTable = new short[][]{{0, 0, 1, 1}, {0, 62, 1, 63, 2, 44, 3, 67, 4, 68, 5, 64, 6, 69, 7, 3},
                {0, 62, 1, 63, 2, 44, 3, 22, 4, 34, 5, 67, 6, 68, 7, 64, 8, 69, 9, 3}, {0, 0, 1, 1},
                {0, 6, 1, 67, 2, 68, 3, 5, 4, 3}, {0, 6, 1, 7, 2, 78, 3, 67, 4, 68, 5, 5, 6, 3}, {0, 70, 1, 72, 2, 18},
                {0, 70, 1, 72}, {0, 0, 1, 1}, {0, 77, 1, 76}, {0, 6, 1, 49, 2, 50, 3, 51, 4, 53, 5, 54}, {0, 0, 1, 1},
                {0, 65, 1, 66}, {0, 62, 1, 63, 2, 44, 3, 22, 5, 67, 6, 68, 7, 64, 8, 69, 9, 3}};
        inGameMenu = false;
        currentSoundId = -1;
        resumeTrack = -1;
        playerWinSounds = new byte[]{19};
        opponentWinSounds = new byte[]{19};
        playerLossSounds = new byte[]{12};
        opponentLossSounds = new byte[]{12};
        midiPlayer = null;
        spriteLoadMask = new int[32];
        gameRunning = false;
        restarting = false;
        roundIndex = -1;
        multiplier = 1;
        hintsEnabled = true;
        queuedMessages = new String[10];
        queuedKinds = new int[10];
        keyHoldTicks = new int[24];
        keyBuffer = new int[32];
        textGroupStarts = new int[]{0, 610, 610};
    }

    public Physics(Object midletObject, Object displayObject) {
        super();
        state = -1;
        paintLock = true;
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        prepareCanvas();
        prepareGame();
        lastTimeMs = System.currentTimeMillis();
        lastFrameTime = lastTimeMs;
        setFullScreenMode(true);
        backBuffer = Image.createImage(128, 160);
        backGraphics = backBuffer.getGraphics();
        backgroundCached = false;
    }

    // Nothing the canvas does before its first frame is left to set up here: the statics start in
    // the static block and the loading steps of state 0 do the rest.
    private static void prepareCanvas() {
    }

    // The round table exists from the start, so a saved show can be read into it at loading step 8.
    private static void prepareGame() {
        cardTable();
    }

    public final void showNotify() {
        Thread.yield();
        if (paused) {
            setFullScreenMode(true);
        }
        paused = false;
        lockKeys(5);
        lastTickTime = System.currentTimeMillis();
        frameDelta = 0;
        inputDelay = 2;
        backgroundCached = false;
    }

    public final void hideNotify() {
        Thread.yield();
        pause();
    }

    private void releaseResourceData() {
        resourceData = null;
        System.gc();
    }

    public static void pause() {
        if (paused) {
            return;
        }
        paused = true;
        if (getState() == 6 && gamePhase != 99) {
            pauseRequest = 1;
        }
        lockKeys(3);
        if ((currentSoundId == 10 || currentSoundId == 6 || currentSoundId == 7 || currentSoundId == 8 || currentSoundId == 5 || currentSoundId == 9) && isSoundPlaying()) {
            resumeTrack = currentSoundId;
        }
        stopSound();
        if (state == 5 && menuType == 3) {
            cursor = 1;
            scrollPos = menuTop + cursor * itemHeight << 8;
            scrollTarget = menuTop + cursor * itemHeight << 8;
        }
    }

    private static void tick() throws Exception {
        long currentTimeMillis;
        frameDelta = (int) ((currentTimeMillis = System.currentTimeMillis()) - lastTickTime);
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (paused) {
            return;
        }
        updateKeys();
        needsRepaint = false;
        previousState = state;
        try {
            if (state != 7) {
                gameTicks++;
            }
            stateFrames++;
            if (inputDelay > 0) {
                inputDelay--;
            }
            releaseQueuedSound();
            switch (state) {
                case 0:
                    loadStartup();
                    break;
                case 1:
                    updateSplash();
                    break;
                case 2:
                    updateTitle();
                    break;
                case 4:
                    loadLevel();
                    break;
                case 5:
                    updateMenu();
                    break;
                case 6:
                    updateState(71);
                    break;
                case 8:
                    updateContestantSelect();
                    break;
                case 9:
                    handleLetterInput();
                    break;
                case 10:
                    updateShuffle();
                    break;
                case 11:
                    handleScoreInput();
                    break;
                case 12:
                    updateDelay();
                    break;
                case 13:
                    updateCategorySelect();
                    checkCheatSequence();
                    break;
                case 14:
                    updatePages();
                    break;
                case 15:
                    updateStats();
                    break;
                case 16:
                    updateDialogue();
                    break;
                case 17:
                    updateHelp();
                    break;
                case 18:
                    updateShowOver();
                    break;
                case 90:
                    updateTextScreen();
                    break;
                case 91:
                    updateTextScreen();
                    break;
                default:
                    break;
            }
            updateSoftKeys();
        } catch (Exception ignored) {}
        if (previousState == state) {
            needsRepaint = true;
        }
        lastTickTime = currentTimeMillis;
        if (stateFrames >= 0) {
            render();
        }
        Ticker.update();
    }

    private static void render() {
        if (!needsRepaint) {
            return;
        }
        Animation.setGraphics(screenGraphics);
        needsRepaint = false;
        renderCount += 1L;
        try {
            switch (state) {
                case 0:
                    drawLoadingScreen();
                    break;
                case 1:
                    drawSplash();
                    break;
                case 2:
                    drawTitle();
                    break;
                case 4:
                    drawLevelLoading();
                    break;
                case 5:
                    drawMenu();
                    break;
                case 6:
                    renderScene();
                    break;
                case 8:
                    drawContestantSelect();
                    break;
                case 9:
                    drawNameEntry();
                    break;
                case 10:
                    drawShuffle();
                    break;
                case 11:
                    drawScoreBoard();
                    break;
                case 12:
                    drawIntro();
                    break;
                case 13:
                    drawCategorySelect();
                    break;
                case 14:
                    drawPages();
                    break;
                case 15:
                    drawRecords();
                    break;
                case 16:
                    drawDialogue();
                    break;
                case 17:
                    drawHelp();
                    break;
                case 18:
                    drawShowOver();
                    break;
                default:
                    break;
            }
            drawSoftKeys();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    // Follows a five-key sequence packed one key bit index per byte in the constant.
    private static void checkCheatSequence() {
        if (cheatProgress < 5) {
            if (keysPressed != 0) {
                if ((keysPressed & 1 << (int) (77427048713L >> (5 - cheatProgress - 1 << 3) & 0xffL)) != 0) {
                    cheatProgress++;
                    return;
                }
                cheatProgress = 0;
                return;
            }
        } else {
            cheatProgress = 0;
        }
    }

    // Same sequence as above, but applies the cheat once it is complete.
    private static void checkCheatCode() {
        if (cheatProgress < 5) {
            if (keysPressed != 0) {
                if ((keysPressed & 1 << (int) (77427048713L >> (5 - cheatProgress - 1 << 3) & 0xffL)) != 0) {
                    cheatProgress++;
                    return;
                }
                cheatProgress = 0;
                return;
            }
        } else {
            applyCheat();
            cheatProgress = 0;
        }
    }

    // Makes every category of the show selectable in free play again.
    private static void unlockAll() {
        for (int i = 0; i < rounds.length; i++) {
            rounds[i][1] = 1;
        }
    }

    private static void applyCheat() {
        unlockAll();
        openMenu(10, 48);
        setState(5);
    }

    private static void setState(int newState) {
        backgroundCached = false;
        state = newState;
        if (state == 2) {
            playSound(1, 9);
        } else if (state == 4) {
            loadStep = 0;
            stopSound();
        } else if (state == 11) {
            playSound(1, 8);
        } else if (state == 12) {
            playSound(1, 5);
        } else if (state == 6) {
            stopSound();
            playSound(1, modeMusicTracks[gameType]);
        } else if (state == -1 || state == 5 && (menuType == 4 || menuType == 5 || menuType == 10)) {
            stopSound();
        }
        stateFrames = -1;
    }

    private static int getState() {
        return state;
    }

    /**
     * sprites[29] is released before the new text is stored. The text is opened lazily by
     * updateTextScreen() on the next tick, and the state set afterwards decides paged (90) or
     * scrolled (91).
     */
    private static void prepareText(String text) {
        if (sprites[29] != null) {
            sprites[29].release();
            sprites[29] = null;
        }
        pendingText = text;
        textPending = true;
        stopSound();
    }

    private static void updateTextScreen() {
        if (textPending) {
            if (state == 90) {
                GameStatus.openPaged(pendingText, 0);
            } else {
                GameStatus.openScrolled(pendingText, 0);
            }
            textPending = false;
        }
        // GameStatus.handleKey returns true when it is done, and control goes back to menu 1.
        // Painting happens here because render() has no case for states 90 and 91.
        if (GameStatus.handleKey(mapKeyToCommand())) {
            openMenu(1, 5);
            setState(5);
        }
        GameStatus.paint(screenGraphics);
    }

    private static int mapKeyToCommand() {
        int command = 0;
        if ((keysPressed & 0x810000) != 0) {
            command = 26;
        } else if ((keysPressed & 0xc020) != 0) {
            command = 25;
        } else if ((keysPressed & 0x404) != 0) {
            command = 21;
        } else if ((keysPressed & 0x900) != 0) {
            command = 32;
        } else if ((keysPressed & 0x1010) != 0) {
            command = 23;
        } else if ((keysPressed & 0x2040) != 0) {
            command = 24;
        }
        return command;
    }

    private static void moveCursor(boolean down) {
        cursor += down ? 1 : -1;
        if (cursor < 0) {
            cursor = itemCount - 1;
        }
        if (cursor > itemCount - 1) {
            cursor = 0;
            if (itemCount > 7) {
                lastVisible = 6;
            } else {
                lastVisible = itemCount - 1;
            }
        }
        if (cursor > lastVisible) {
            lastVisible = cursor;
        } else if (lastVisible - cursor > 6) {
            lastVisible--;
        }
        int row;
        // Screen row of the cursor inside the window. With 10 items, lastVisible 9 and cursor 5,
        // the row is 7 - 4 - 1 = 2. Only scrollPos is set here; scrollTarget is left alone.
        if (itemCount > 7) {
            row = 7 - (lastVisible - cursor) - 1;
        } else {
            row = itemCount - (lastVisible - cursor) - 1;
        }
        scrollPos = menuTop + row * itemHeight << 8;
    }

    private static void updateMenu() {
        if ((keysPressed & 0xd04) != 0) {
            playSound(0, -1);
            moveCursor((keysPressed & 0x900) != 0);
        } else if ((keysPressed & 0xc020) != 0) {
            selectMenuItem();
        } else if ((keysPressed & 0x810000) != 0) {
            onMenuBack();
            backgroundCached = false;
        }
        if ((menuType == 2 || menuType == 13) && lockIcon != null) {
            lockIcon.update();
        }
        // arrowDown has to be non-null whenever arrowUp is.
        if (arrowUp != null) {
            arrowUp.update();
            arrowDown.update();
        }
    }

    private static void selectMenuItem() {
        switch (menuType) {
            case 0:
                selectSoundPrompt();
                return;
            case 1:
            case 2:
            case 13:
                selectMainMenuItem();
                return;
            case 3:
                selectConfirmItem();
                return;
            case 4:
                selectShortPauseMenuItem();
                return;
            case 5:
                selectPauseMenuItem();
                return;
            case 6:
            case 7:
                onOptionsSelect();
                return;
            case 8:
                onRestartMenuSelect();
                return;
            case 9:
                onSavedShowMenuSelect();
                return;
            case 10:
                onSetupMenuSelect();
                return;
            case 11:
                selectDifficultyItem();
                break;
            default:
                break;
        }
    }

    /**
     * Only cursor 0 lowers difficulty. packSaveData() runs for either choice.
     */
    private static void selectDifficultyItem() {
        lossStreak = 0;
        if (cursor == 0) {
            difficulty--;
        }
        packSaveData();
        prepareNextRound();
    }

    private static void selectSoundPrompt() {
        soundOn = cursor == 0;
        musicOn = soundOn;
        setState(2);
    }

    private static void selectMainMenuItem() {
        int item = cursor;
        if (menuType == 1 && cursor >= 3) {
            item += 2;
        } else if (menuType == 13 && cursor > 3) {
            item++;
        }
        if (item != 2) {
            lockIcon = null;
            arrowUp = null;
            arrowDown = null;
        }
        switch (item) {
            case 0:
                playMode = 0;
                if (roundIndex != -1 && playerScore < 61 && opponentScore < 61) {
                    pushMenu();
                    openMenu(9, 62);
                    return;
                }
                if (playerScore >= 61 || opponentScore >= 61) {
                    resetMatch();
                }
                enterContestantSelect();
                return;
            case 1:
                playMode = 1;
                if (currentPlayerName().length() > 0) {
                    enterCategorySelect();
                    return;
                }
                initName();
                return;
            case 2:
                lossStreak = 0;
                difficulty++;
                if (difficulty > 2) {
                    difficulty = 0;
                }
                packSaveData();
                return;
            case 3:
                pushMenu();
                prepareText(new String(getText(32)));
                setState(91);
                return;
            case 4:
                pushMenu();
                prepareText(new String(getText(32)));
                setState(90);
                return;
            case 5:
                pushMenu();
                openMenu(6, 67);
                return;
            case 6:
                openPages(0);
                return;
            case 7:
                openRecords();
                return;
            case 8:
                enterHelp();
                return;
            case 9:
                openConfirm(2, 21);
                break;
            default:
                break;
        }
    }

    private static void selectConfirmItem() {
        if (cursor == 0) {
            if (confirmAction == 0) {
                // restarting is set before startMode(), so that call runs with the flag already
                // true.
                restarting = true;
                startMode();
                return;
            }
            if (confirmAction == 1) {
                // Both flags are cleared before releaseLevel() so the game counts as over during
                // that call.
                gameRunning = false;
                restarting = false;
                openMenu(1, 5);
                releaseLevel();
                setState(5);
                playSound(1, 9);
                return;
            }
            if (confirmAction == 2) {
                setState(-1);
                return;
            }
            if (confirmAction == 3) {
                resetMatch();
                enterContestantSelect();
                return;
            }
            if (confirmAction != 4) {
                if (confirmAction == 5) {
                    gameRunning = false;
                    restarting = false;
                    releaseLevel();
                    playSound(1, 9);
                    enterCategorySelect();
                    return;
                }
                if (confirmAction == 6) {
                    timeLeft = 0;
                    setState(6);
                    return;
                }
                return;
            }
            resetSaveData(true);
        }
        onMenuBack();
    }

    private static void selectPauseMenuItem() {
        if (cursor == 0) {
            // setState(6) stops the current sound and starts the mode's track before
            // restoreScroll() runs.
            setState(6);
            restoreScroll();
            return;
        }
        if (cursor == 1) {
            openConfirm(0, 21);
            return;
        }
        if (cursor == 2) {
            openConfirm(5, 21);
            return;
        }
        if (cursor == 3) {
            pushMenu();
            openMenu(7, 67);
            return;
        }
        if (cursor == 4) {
            openPages(gameType);
            return;
        }
        if (cursor == 5) {
            openConfirm(1, 21);
            return;
        }
        if (cursor == 6) {
            openConfirm(2, 21);
        }
    }

    private static void selectShortPauseMenuItem() {
        if (cursor == 0) {
            setState(6);
            restoreScroll();
            return;
        }
        if (cursor == 1) {
            pushMenu();
            openMenu(7, 67);
            return;
        }
        if (cursor == 2) {
            openPages(gameType);
            return;
        }
        if (cursor == 3) {
            openConfirm(1, 21);
            return;
        }
        if (cursor == 4) {
            openConfirm(2, 21);
        }
    }

    private static void packSaveData() {
        byte[] d = saveData;
        try {
            writeByte(d, 0, (byte) 6);
            for (int i = 0; i < 37; i++) {
                writeByte(d, 1 + i, (byte) tableCells[i][0]);
            }
            int offset = 38;
            int s = 122;
            for (int grp = 0; grp < 6; grp++) {
                for (int i = 0; i < recordValues[grp].length; i++) {
                    writeInt(d, offset + (i * 4), recordValues[grp][i]);
                    writeFixedString(d, s + (i * 5), recordNotes[grp][i], 5);
                }
                offset += recordValues[grp].length * 4;
                s += recordValues[grp].length * 5;
            }
            for (int i = 0; i < 5; i++) {
                writeInt(d, 227 + (i * 4), bestScores[i]);
                writeFixedString(d, 247 + (i * 5), bestNames[i], 5);
            }
            for (int i = 0; i < rounds.length; i++) {
                writeByte(d, 272 + i, (byte) rounds[i][0]);
            }
            for (int i = 0; i < 15; i++) {
                writeByte(d, 291 + i, (byte) rounds[i][1]);
            }
            for (int i = 0; i < 15; i++) {
                writeByte(d, 306 + i, (byte) rounds[i][2]);
            }
            writeByte(d, 321, (byte) (extraOptionOn ? 1 : 0));
            writeByte(d, 322, (byte) roundIndex);
            writeByte(d, 323, (byte) playerScore);
            writeByte(d, 324, (byte) opponentScore);
            writeByte(d, 325, (byte) (advancePending ? 1 : 0));
            writeByte(d, 326, (byte) matchesWon);
            writeByte(d, 327, (byte) multiplier);
            writeByte(d, 328, (byte) difficulty);
            writeByte(d, 329, (byte) frameCounter);
            writeByte(d, 330, contestant);
            writeByte(d, 331, (byte) lossStreak);
            writeByte(d, 332, (byte) (hintsEnabled ? 1 : 0));
            writeFixedString(d, 333, playerName, 5);
            writeFixedString(d, 338, profileName, 5);
            saveRecord("SchlagDenRaab", d);
        } catch (Exception ignored) {
        }
    }

    private static void unpackSaveData() {
        saveData = loadRecord("SchlagDenRaab");
        byte[] d;
        int s, offs;
        if ((d = saveData) == null || d.length != 343 || readByteAt(d, 0) != 6) {
            resetSaveData(false);
            return;
        }
        for (int i = 0; i < 37; i++) {
            tableCells[i][0] = readByteAt(d, 1 + i);
        }
        offs = 38;
        s = 122;
        for (int grp = 0; grp < 6; grp++) {
            for (int i = 0; i < recordValues[grp].length; i++) {
                recordValues[grp][i] = readIntAt(d, offs + (i * 4));
                recordNotes[grp][i] = readFixedString(d, s + (i * 5), 5);
            }
            offs += recordValues[grp].length * 4;
            s += recordValues[grp].length * 5;
        }
        for (int i = 0; i < 5; i++) {
            bestScores[i] = readIntAt(d, 227 + (i * 4));
            bestNames[i] = readFixedString(d, 247 + (i * 5), 5);
        }
        for (int i = 0; i < rounds.length; i++) {
            rounds[i][0] = readByteAt(d, 272 + i);
        }
        for (int i = 0; i < 15; i++) {
            rounds[i][1] = readByteAt(d, 291 + i);
        }
        for (int i = 0; i < 15; i++) {
            rounds[i][2] = readByteAt(d, 306 + i);
        }

        extraOptionOn = readByteAt(d, 321) == 1;
        roundIndex = readByteAt(d, 322);
        playerScore = readByteAt(d, 323);
        opponentScore = readByteAt(d, 324);
        advancePending = readByteAt(d, 325) == 1;
        matchesWon = readByteAt(d, 326);
        multiplier = readByteAt(d, 327);
        difficulty = readByteAt(d, 328);
        frameCounter = readByteAt(d, 329);
        contestant = readByteAt(d, 330);
        lossStreak = readByteAt(d, 331);
        hintsEnabled = readByteAt(d, 332) == 1;
        playerName = readFixedString(d, 333, 5);
        profileName = readFixedString(d, 338, 5);
    }

    private static void writeFixedString(byte[] data, int offset, String str, int size) {
        int len = str.length();
        System.arraycopy(str.getBytes(), 0, data, offset, len);
        int s = offset + len;
        for (int i = 0; i < size - len; i++) {
            data[s] = (byte) 0xFF;
            s++;
        }
    }

    private static String readFixedString(byte[] data, int offset, int size) {
        byte[] buf = new byte[size];
        System.arraycopy(data, offset, buf, 0, size);
        for (int j = 0; j < size; j++) {
            if (buf[j] == (byte) 0xFF) {
                size = j;
                break;
            }
        }
        return new String(buf, 0, size);
    }

    private static void resetSaveData(boolean bSave) {
        saveData = new byte[343];
        initTable();
        initRecords();
        resetMatch();
        multiplier = 1;
        profileName = "";
        matchesWon = 0;
        if (bSave) {
            packSaveData();
        }
    }

    private static void loadSoundClips() {
        soundClips = new byte[38][];
        openPack("/8");
        for (int i = 0; i < 38; i++) {
            soundClips[i] = readEntry(i);
        }
        closePack();
    }

    /**
     * Slot 0 is gated by soundOn and slot 1 by musicOn. Both share one player, so any
     * clip that starts replaces the one playing.
     */
    public static void playSound(int slot, int clipId) {
        if ((!soundOn && slot == 0) || (!musicOn && slot == 1)) {
            return;
        }

        if (clipId < 0 || clipId >= 38) {
            return;
        }

        // Repeating the track already playing does not restart it.
        if (slot == 1 && currentSoundId == (byte) clipId && midiPlayer != null && midiPlayer.getState() == Player.STARTED) {
            return;
        }

        if (soundClips[clipId].length <= 0) {
            return;
        }

        System.out.println("Sound play : " + clipId + ", channel : " + slot);

        stopSound();

        try {
            midiPlayer = Manager.createPlayer(new ByteArrayInputStream(soundClips[clipId]), "audio/midi");
            midiPlayer.setLoopCount(1);
            midiPlayer.realize();
            midiPlayer.prefetch();
            midiPlayer.start();
            currentSoundId = (byte) clipId;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void stopSound() {
        if (midiPlayer != null && midiPlayer.getState() != Player.CLOSED) {
            try {
                midiPlayer.stop();
                midiPlayer.close();
                midiPlayer = null;
            } catch (Exception ex) {
            }
        }
        currentSoundId = -1;
    }

    private static void silenceSound() {
        stopSound();
    }

    private static boolean isSoundPlaying() {
        boolean result;
        try {
            result = midiPlayer != null && midiPlayer.getState() == Player.STARTED;
        } catch (Exception ex) {
            result = false;
            ex.printStackTrace();
        }
        return result;
    }

    private static int readRandomByte(byte[] arr) {
        return arr[randomRange(0, arr.length)];
    }

    private static void releaseQueuedSound() {
        if (resumeTrack > -1) {
            playSound(1, resumeTrack);
            resumeTrack = -1;
        }
    }

    private static Object loadObject(int entry, int ndims) {
        return loadObjectFromTable(entry, ndims, false);
    }

    /**
     * readPos is reset to 0 because the graph reader advances it across every recursive call.
     */
    private static Object loadObjectFromTable(int entry, int ndims, boolean bshort) {
        byte[] data = readEntry(entry);
        readPos = 0;
        return readWordArrays(data, ndims, bshort);
    }

    /**
     * Reads a little-endian length word at the shared cursor readPos. It then reads either that
     * many nested arrays, each with its own length word, or that many 4-byte little-endian
     * elements. For example, bytes 03 00 10 00 give raw 0x00100003: the flag is set and size is 3.
     * A flagged length with ndims 1 is read as a flat array. In short mode each element still takes
     * 4 bytes and keeps only the low 16 bits.
     */
    private static Object readWordArrays(byte[] d, int ndims, boolean bshort) {
        int raw, size, i;
        Object n;
        raw = (d[readPos++] & 0xFF) + ((d[readPos++] & 0xFF) << 8) + ((d[readPos++] & 0xFF) << 16) + ((d[readPos++] & 0xFF) << 24);
        // bit 20 of the length word marks an array of arrays
        size = raw & 0xFFEFFFFF;
        if (raw != size && ndims > 1) {
            if (bshort) {
                if (ndims == 2) {
                    n = new short[size][];
                } else {
                    n = new short[size][][];
                }
            } else if (ndims == 2) {
                n = new int[size][];
            } else {
                n = new int[size][][];
            }
            for (i = 0; i < size; i++) {
                if (bshort) {
                    if (ndims == 2) {
                        ((short[][]) n)[i] = (short[]) readWordArrays(d, ndims - 1, bshort);
                    } else {
                        ((short[][][]) n)[i] = (short[][]) readWordArrays(d, ndims - 1, bshort);
                    }
                } else if (ndims == 2) {
                    ((int[][]) n)[i] = (int[]) readWordArrays(d, ndims - 1, bshort);
                } else {
                    ((int[][][]) n)[i] = (int[][]) readWordArrays(d, ndims - 1, bshort);
                }
            }
            return n;
        }
        if (bshort) {
            n = new short[size];
            for (i = 0; i < size; i++) {
                ((short[]) n)[i] = (short) ((d[readPos++] & 0xFF) + ((d[readPos++] & 0xFF) << 8) + ((d[readPos++] & 0xFF) << 16) + ((d[readPos++] & 0xFF) << 24));
            }

        } else {
            n = new int[size];
            for (i = 0; i < size; i++) {
                ((int[]) n)[i] = ((d[readPos++] & 0xFF) + ((d[readPos++] & 0xFF) << 8) + ((d[readPos++] & 0xFF) << 16) + ((d[readPos++] & 0xFF) << 24));
            }

        }
        return n;
    }

    private static void setFlag(int id, int bit) {
        if (spriteLoadMask[id] == 0xFFFFFFF) {
            spriteLoadMask[id] = 0;
        }
        spriteLoadMask[id] |= 1 << bit;
    }

    private static boolean isFlagSet(int id, int bit) {
        return (spriteLoadMask[id] & 1 << bit) != 0;
    }

    /**
     * A negative count disables every id. Otherwise the first DISABLED_SLOT_COUNT entries of
     * DISABLED_SLOTS list the disabled ids.
     */
    private static boolean isSlotEnabled(int id) {
        if (DISABLED_SLOT_COUNT < 0) {
            return false;
        }
        for (int i = 0; i < DISABLED_SLOT_COUNT; i++) {
            if (id == DISABLED_SLOTS[i]) {
                return false;
            }
        }
        return true;
    }

    private static void drawLayerRegion(int layer, int frame, int x, int y, int anchor) {
        sprites[layer].drawFrame(frame, x, y, anchor);
    }

    /**
     * The animation is loaded once, and entry is ignored on later calls. For an enabled layer, a
     * firstCachedImage[layer] of 0 frees its raw data, and a value below dataOffsets.length cuts
     * data to that frame's size. Larger values leave data as it is.
     */
    private static void prepareLayer(int layer, int entry) {
        byte[] d;
        if (sprites[layer] == null) {
            sprites[layer] = new Animation();
            sprites[layer].load(readEntry(entry), 0);
        }

        if (isSlotEnabled(layer)) {
            for (int i = 0; i < sprites[layer].paletteCount; i++) {
                if (isFlagSet(layer, i)) {
                    sprites[layer].buildCache(i, firstCachedImage[layer], -1, -1);
                }
            }
            if (firstCachedImage[layer] == 0) {
                sprites[layer].freeRawData();
            } else if (firstCachedImage[layer] < sprites[layer].dataOffsets.length) {
                d = new byte[sprites[layer].dataOffsets[firstCachedImage[layer]]];
                System.arraycopy(sprites[layer].data, 0, d, 0, sprites[layer].dataOffsets[firstCachedImage[layer]]);
                sprites[layer].data = d;
            }
        }
    }

    /**
     * Copies the saved snapshot into the live fields; saveScroll copies the other way.
     */
    private static void restoreScroll() {
        scrollPos = savedScrollPos;
        scrollTarget = savedScrollTarget;
        scrollDistance = savedScrollDistance;
        scrollCurve = savedScrollCurve;
    }

    private static void saveScroll() {
        savedScrollPos = scrollPos;
        savedScrollTarget = scrollTarget;
        savedScrollDistance = scrollDistance;
        savedScrollCurve = scrollCurve;
    }

    private static void resetPosTarget() {
        scrollTarget = -999999;
    }

    /**
     * Curve 0 uses factor 3 and curve 1 uses factor 2. Any other value
     * makes stepPosition hold still.
     */
    private static void setPosTarget(int start, int target, int curve) {
        startPosMove(start, target, curve, curve == 0 ? 3 : 2);
    }

    /**
     * Positions are kept shifted left by 8. A move whose whole-unit target matches the current one
     * is ignored, even if its start differs. Example: start 10 and target 30 give scrollPos 2560,
     * scrollTarget 7680 and scrollDistance 5120.
     */
    private static void startPosMove(int start, int target, int curve, int factor) {
        if (scrollTarget >> 8 == target) {
            return;
        }
        scrollPos = start << 8;
        scrollTarget = target << 8;
        scrollCurve = curve;
        scrollDistance = (scrollTarget - scrollPos >= 0 ? scrollTarget - scrollPos : -(scrollTarget - scrollPos));
        scrollFactor = factor;
    }

    private static void stepPosition() {
        if (scrollCurve == 0 && scrollFactor != 0) {
            scrollSpeed = (scrollTarget - scrollPos >= 0 ? scrollTarget - scrollPos : -(scrollTarget - scrollPos)) * scrollFactor > scrollDistance / scrollFactor ? (scrollTarget - scrollPos >= 0 ? scrollTarget - scrollPos : -(scrollTarget - scrollPos)) * scrollFactor : scrollDistance / scrollFactor;
        } else if (scrollCurve == 1 && scrollFactor != 0) {
            scrollSpeed = scrollDistance * scrollFactor - (scrollTarget - scrollPos >= 0 ? scrollTarget - scrollPos : -(scrollTarget - scrollPos)) / scrollFactor;
        } else {
            scrollSpeed = 0;
        }
        // The step is clamped so scrollPos lands on scrollTarget instead of passing it.
        if (scrollTarget >= scrollPos) {
            scrollPos = scrollPos + (frameDelta * scrollSpeed / 1000) < scrollTarget ? scrollPos + (frameDelta * scrollSpeed / 1000) : scrollTarget;
        } else {
            scrollPos = scrollPos - (frameDelta * scrollSpeed / 1000) > scrollTarget ? scrollPos - (frameDelta * scrollSpeed / 1000) : scrollTarget;
        }
    }

    private static void shuffleArray(int[] a) {
        shuffleArrayPartial(a, a.length);
    }

    private static void shuffleArrayPartial(int[] a, int maxLen) {
        int rand;
        int i;
        maxLen = maxLen > a.length ? a.length : maxLen;
        for (i = 0; i < maxLen - 1; i++) {
            rand = randomRange(i + 1, maxLen);
            a[rand] += a[i];
            a[i] = a[rand] - a[i];
            a[rand] -= a[i];
        }
    }

    private static void shuffleRows(int[][] a, int maxLen) {
        int rand;
        int i, j;

        maxLen = maxLen > a.length ? a.length : maxLen;

        for (j = 0; j < maxLen - 1; j++) {
            rand = randomRange(j + 1, maxLen);
            for (i = 0; i < a[0].length; i++) {
                a[rand][i] += a[j][i];
                a[j][i] = a[rand][i] - a[j][i];
                a[rand][i] -= a[j][i];
            }
        }
    }

    private static void selectLayer(int layer, int frame) {
        activeLayer = layer;
        activeLayerFrame = frame;
        sprites[activeLayer].drawFrame(activeLayerFrame, 64, 80, 0);
    }

    private static void redrawActiveLayer() {
        sprites[activeLayer].drawFrame(activeLayerFrame, 64, 80, 0);
    }

    /**
     * saveClip and saveBackClip share the same four fields, so only the last one saved can be
     * restored.
     */
    private static void saveClip() {
        clipX = screenGraphics.getClipX();
        clipY = screenGraphics.getClipY();
        clipWidth = screenGraphics.getClipWidth();
        clipHeight = screenGraphics.getClipHeight();
    }

    private static void restoreClip() {
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void saveBackClip() {
        clipX = backGraphics.getClipX();
        clipY = backGraphics.getClipY();
        clipWidth = backGraphics.getClipWidth();
        clipHeight = backGraphics.getClipHeight();
    }

    private static void restoreBackClip() {
        backGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawBlinkingText(int textId, int x, int y, Animation font, int palette) {
        drawBlinkingTextRate(textId, x, y, font, palette, 4);
    }

    /**
     * Drawn for divisor frames out of every 2*divisor of stateFrames, so the default 4 shows four
     * frames and hides four. divisor must not be 0.
     */
    private static void drawBlinkingTextRate(int textId, int x, int y, Animation font, int palette, int divisor) {
        if (stateFrames % (divisor * 2) < divisor) {
            font.setPalette(palette);
            font.drawText(getText(textId), x, y, 0x3);
        }
    }

    /**
     * Values are set for difficulty 0..2; other values keep the previous settings. For gameType 1,
     * each difficulty's goalMin equals the previous difficulty's goalMax: 39, 45, 51, 57.
     */
    private static void configureStage() {
        if (gameType == 0) {
            switch (difficulty) {
                case 0:
                    targetRangeMin = 50;
                    targetRangeMax = 55;
                    break;
                case 1:
                    targetRangeMin = 55;
                    targetRangeMax = 60;
                    break;
                case 2:
                    targetRangeMin = 60;
                    targetRangeMax = 65;
                    break;
            }
        } else if (gameType == 1) {
            switch (difficulty) {
                case 0:
                    goalMin = 39;
                    goalMax = 0x0b * 4 + 1;
                    shotTime = 9999;
                    break;
                case 1:
                    goalMin = 0x0b * 4 + 1;
                    goalMax = 0x0c * 4 + 3;
                    shotTime = 7999;
                    break;
                case 2:
                    goalMin = 0x0c * 4 + 3;
                    goalMax = 0x0d * 4 + 5;
                    shotTime = 5999;
                    break;
            }
        } else if (gameType == 2) {
            switch (difficulty) {
                case 0:
                    aimSpread = 2304;
                    break;
                case 1:
                    aimSpread = 1536;
                    break;
                case 2:
                    aimSpread = 768;
                    break;
            }
        } else if (gameType == 3) {
            switch (difficulty) {
                case 0:
                    opponentAccuracy = 6 * 8 + 2;
                    break;
                case 1:
                    opponentAccuracy = 8 * 8 + 1;
                    break;
                case 2:
                    opponentAccuracy = 10 * 8;
                    break;
            }
        } else if (gameType == 4) {
            switch (difficulty) {
                case 0:
                    bidErrorMin = -2;
                    bidErrorMax = 1;
                    break;
                case 1:
                    bidErrorMin = -1;
                    bidErrorMax = 1;
                    break;
                case 2:
                    bidErrorMin = -1;
                    bidErrorMax = 0;
                    break;
            }
        } else if (gameType == 5) {
            switch (difficulty) {
                case 0:
                    biasThreshold = 7 * 8 + 4;
                    maxHitTally = 3 - 1;
                    maxMissTally = 2 + 3;
                    markerAction = 0;
                    break;
                case 1:
                    biasThreshold = 9 * 8 + 3;
                    maxHitTally = 4 - 1;
                    maxMissTally = 4 - 1;
                    markerAction = 1;
                    break;
                case 2:
                    biasThreshold = 11 * 8 + 2;
                    maxHitTally = 10 - 1;
                    maxMissTally = 3 - 1;
                    markerAction = 2;
                    break;
            }
        }
    }

    private static int scaleValue(int value, int scale) {
        return ((25600 / value) * scale) / 256 + (((25600 / value) * scale) % 256 >= 128 ? 1 : 0);
    }

    private static void finishStage() {
        endStage(true);
    }

    /**
     * Records are checked only on a win with checkRecords set. Each group keeps three slots, one
     * per difficulty, at difficulty + k*3. Types 0 and 1 keep the higher value. Type 2 keeps the
     * lower value, or fills a slot still at 0. Each new record is saved at once.
     */
    private static void endStage(boolean checkRecords) {
        int[] v;
        int type, k;
        if (roundResult == 1 && checkRecords) {
            v = new int[1];

            if (gameType == 0) {
                v[0] = scoredLanes;
            } else if (gameType == 1) {
                v[0] = bestScore;
            } else if (gameType == 2) {
                v[0] = scores[0];
            } else if (gameType == 3 || gameType == 4) {
                v[0] = scaleValue(orderIndex, playerPoints);
            } else if (gameType == 5) {
                v[0] = scaleValue(playerShots, playerHits);
            }
            type = recordType(gameType);
            for (k = 0; k < recordValues[gameType].length / 3; k++) {
                if (((type == 0 || type == 1) && v[k] > recordValues[gameType][difficulty + k * 3]) || (type == 2 && (v[k] < recordValues[gameType][difficulty + k * 3] || recordValues[gameType][difficulty + k * 3] == 0))) {
                    recordValues[gameType][difficulty + k * 3] = v[k];
                    recordNotes[gameType][difficulty + k * 3] = currentPlayerName();
                    newRecord = true;
                    packSaveData();
                }
            }
        }
        silenceSound();
        playSound(1, roundResult == 1 ? 10 : 6);
        lockKeys(0);
        gamePhase = 99;
    }

    /**
     * Modes 0..2 give 0, 3..5 give 1, and any other value gives 0.
     */
    private static int recordType(int mode) {
        int type = 0;
        if (mode == 0) {
            type = 0;
        } else if (mode == 1) {
            type = 0;
        } else if (mode == 2) {
            type = 0;
        } else if (mode == 3 || mode == 4) {
            type = 1;
        } else if (mode == 5) {
            type = 1;
        }
        return type;
    }

    /**
     * messageTimer counts down the 1000 ms the message stays visible.
     */
    private static void showMessage(String s, int x, int y) {
        messageText = s;
        messageX = x;
        messageY = y;
        messageTimer = (1000);
    }

    private static void updateMessage() {
        if (messageTimer > 0) {
            messageY -= (frameDelta * 50 / 1000);
            messageTimer = (messageTimer - frameDelta > 0 ? messageTimer - frameDelta : 0);
        }
    }

    private static void drawMessage() {
        if (messageTimer > 0) {
            mainFont.setPalette(0);
            mainFont.drawString(messageText, messageX, messageY, 33);
        }
    }

    private static void clearMessage() {
        messageText = null;
        messageTimer = 0;
    }

    private static boolean shouldShowHints() {
        if (gameRunning && restarting) {
            return false;
        }
        gameRunning = true;
        return hintsEnabled;
    }

    private static char readChar(int idx) {
        return new String(getText(idx)).charAt(0);
    }

    /**
     * corner and slots 4 and 5 are set only when goalLeft or goalRight is positive. Otherwise those
     * slots stay 0 and any earlier corner is kept. Slots 6 and 7 widen the top and bottom by
     * marginTop and marginBottom.
     */
    private static void setupSpriteBox(int lx, int rx, int ty, int by, int goalLeft, int goalRight, int marginTop, int marginBottom) {
        bounds = new int[8];
        bounds[0] = lx;
        bounds[1] = rx;
        bounds[2] = ty;
        bounds[3] = by;
        if (goalLeft > 0 || goalRight > 0) {
            bounds[4] = goalLeft;
            bounds[5] = goalRight;
            corner = new GameObject(0, goalLeft, ty, 0);
        }
        bounds[6] = ty - marginTop;
        bounds[7] = by + marginBottom;
    }

    private static void releaseShared() {
        int i;
        for (i = 0; i < ballCount; i++) {
            balls[i] = null;
        }
        balls = null;
        drawOrder = null;
        bounds = null;
        corner = null;
        playerThrower = null;
        rivalThrower = null;
    }

    private static boolean allSpritesDone() {
        int i;
        for (i = 0; i < ballCount; i++) {
            if ((balls[i].flags & 0x20000) == 0 && (balls[i].flags & 0x40000) == 0) {
                return false;
            }
        }
        return true;
    }

    private static void clearSpriteDone() {
        int i;
        for (i = 0; i < ballCount; i++) {
            balls[i].flags &= ~0x40000;
        }
    }

    /**
     * Returns the smallest hitTime among active balls, or Integer.MAX_VALUE if none are
     * active. Partners include balls flagged 0x40000, but not those flagged 0x20000.
     */
    private static int collisionTime(int dt) {
        int r = Integer.MAX_VALUE;
        int i, j;
        for (i = 0; i < ballCount; i++) {
            if ((balls[i].flags & 0x20000) == 0 && (balls[i].flags & 0x40000) == 0) {
                if (bounds != null && balls[i].type != 4) {
                    balls[i].handleWalls(0, 0, dt);
                }

                for (j = 0; j < ballCount; j++) {
                    if ((balls[j].flags & 0x20000) == 0 && balls[i] != balls[j]) {
                        balls[i].collideWithPartner(dt, balls[j]);
                    }
                }

                r = r < balls[i].hitTime ? r : balls[i].hitTime;
            }
        }

        for (i = 0; i < ballCount; i++) {
            if ((balls[i].flags & 0x20000) == 0 && (balls[i].flags & 0x40000) == 0 && balls[i].hitTime > r) {
                balls[i].hitTime = r;
                balls[i].hitType = 0;
            }
        }
        return r;
    }

	// Runs the three update passes repeatedly until every ball reports it has finished the step.
	private static void updateSprites(int delta) {
		int time = delta << 8;
		do {
			int earliestHit = Integer.MAX_VALUE;
			for (int pass = 1; pass < 4; pass++) {
				if (pass == 2 && (gameType != 2 || topView)) {
					earliestHit = collisionTime(time);
				}
				GameObject.state = pass;
				for (int i = 0; i < ballCount; i++) {
					balls[i].updateTimed(time);
				}
			}
			time -= earliestHit;
		} while (!allSpritesDone());
	}

	private static void stepPhysics(int delta) {
		GameObject.state = 0;
		for (int i = 0; i < ballCount; i++) {
			balls[i].updateTimed(delta << 8);
		}
		updateSprites(delta);
		for (int i = 0; i < ballCount; i++) {
			balls[i].nextFrame();
		}
		clearSpriteDone();
	}

	private static void drawBalls() {
		int i;
		if (ballCount > 1) {
			sortBallsByY();
		}
		for (i = 0; i < ballCount; i++) {
			balls[drawOrder[i]].draw();
		}
	}

	private static void sortBallsByY() {
		int i = 0;
		for (; i < ballCount - 1; i++) {
			int j = i + 1;
			for (; j < ballCount; j++) {
				if (balls[drawOrder[j]].posY < balls[drawOrder[i]].posY) {
					int swap = drawOrder[j];
					drawOrder[j] = drawOrder[i];
					drawOrder[i] = swap;
				}
			}
		}
	}

	private static void updateState(int delta) {
		// pauseRequest counts down once per update while non-negative. Reaching 0 pauses the game
		// outside state 99.
		if (pauseRequest >= 0) {
			pauseRequest--;
		}
		if (gameType == 0) {
			updateLanes();
		} else if (gameType == 1) {
			tickScene();
		} else if (gameType == 2) {
			updateGame(delta);
		} else if (gameType == 3 || gameType == 4) {
			updateQuestion();
		} else if (gameType == 5) {
			updateSliderShots();
		}
		updateCommon();
		if (gamePhase == 99) {
			if ((keysPressed & 16416) != 0) {
				// When help or a bonus is shown, the first confirm only steps resultPage, and the
				// second one advances the game.
				if (resultPage == 0) {
					if ((extraLine || newRecord)) {
						resultPage++;
						return;
					} else {
						advanceGame();
						return;
					}
				} else if (resultPage == 1) {
					advanceGame();
					return;
				}
			}
		} else if (((keysPressed & 32768) != 0 || pauseRequest == 0) && gamePhase != 99) {
			openModeMenu();
		}
	}

	// Run after every mini-game's own update; every mini-game keeps its per-tick work in its own
	// update, so nothing common is left to do here.
	private static void updateCommon() {
	}

	private static void renderScene() {
		if (gameType == 0) {
			drawGameScreen();
			return;
		}
		if (gameType == 1) {
			paintScene();
			return;
		} else if (gameType == 2) {
			drawFrame();
			return;
		} else if (gameType == 3 || gameType == 4) {
			drawQuestionScreen();
			return;
		} else if (gameType == 5) {
			paintSliderShots();
			return;
		}
	}

	private static void startMode() {
		initMode();
		setState(6);
	}

	private static void advanceGame() {
		silenceSound();
		if (playMode == 1) {
			openMenu(8, 17);
			setState(5);
			return;
		}
		if (roundResult == 0) {
			startMode();
		} else {
			releaseLevel();
			finishTurn();
		}
	}

	private static void advanceTurn(int players) {
		backgroundCached = false;
		playerSide++;
		if (playerSide >= players) {
			playerSide = 0;
		}
		// throwIndex advances once per full cycle, when the turn returns to firstPlayer. With two
		// players and firstPlayer 1, the sequence 1, 0, 1 increments it on the return to 1.
		if (playerSide == firstPlayer) {
			throwIndex++;
		}
	}

	private static void drawAimDot(int x, int y, boolean lit) {
		screenGraphics.setColor(0);
		screenGraphics.drawRect(x - 1, y - 1, 3, 3);
		if (lit) {
			screenGraphics.setColor(16777215);
			screenGraphics.fillRect(x, y, 2, 2);
			screenGraphics.setColor(16766432);
			screenGraphics.fillRect(x, y, 1, 1);
			return;
		}
		screenGraphics.setColor(16657508);
		screenGraphics.fillRect(x, y, 2, 2);
		screenGraphics.setColor(16766432);
		screenGraphics.fillRect(x, y, 1, 1);
	}

	// Draws eight dots along the current aim direction; coordinates are 8.8 fixed point.
	private static void drawAimLine(int x, int y) {
		int stepX = cosLookup(angleToIndex(aimAngle >> 8)) * 5;
		int stepY = sinLookup(angleToIndex(aimAngle >> 8)) * 5;
		for (int i = 0; i < 8; i++) {
			// Exactly one of the eight dots is lit per frame. With gameTicks 10 it is dot 2, so
			// the lit dot runs outward as frames pass.
			drawAimDot(x >> 8, y >> 8, (gameTicks - i) % 8 == 0);
			x += stepX;
			y += stepY;
		}
	}

	// Accelerates the aim sweep and clamps both speed and position to their ranges.
	private static void moveAim(int minPosition, int maxPosition, int accel, int minSpeed, int maxSpeed) {
		aimSpeed += accel;
		aimSpeed = (aimSpeed > minSpeed ? aimSpeed : minSpeed) < maxSpeed
				? aimSpeed > minSpeed ? aimSpeed : minSpeed
				: maxSpeed;
		aimAngle += (aimDirection >= 0 ? 1 : -1) * aimSpeed;
		aimAngle = (aimAngle > minPosition ? aimAngle : minPosition) < maxPosition
				? aimAngle > minPosition ? aimAngle : minPosition
				: maxPosition;
	}

	private static void initGame() {
		dialSprite = new GameObject(1, new int[1], 13, 64, 80, 3000);
		openPack("/10");
		patterns = (int[][]) loadObject(0, 2);
		closePack();
		lanes = new int[5][3];
		scrollX = 0;
		patternStep = -1;
		nextLaneX = 0;
		laneFrame = randomRange(0, 7);
		timeLeft = 60999;
		laneBalance = 0;
		scoredLanes = 0;
		for (int i = 0; i < 5; i++) {
			resetLane(i);
		}
		bgWidth = sprites[13].frameOffsetX(8);
		bgSpan = sprites[13].frameWidth(8);
		backgroundX = 128 - (bgWidth + bgSpan);
		selectLayer(5, 0);
		playerSide = 0;
		startIntroActor(1, 80);
		// The target lies between targetRangeMin²/200 and targetRangeMax²/200; a value of 100 gives 50.
		targetScore = randomRange(targetRangeMin * targetRangeMin / 200,
				targetRangeMax * targetRangeMax / 200);
		gamePhase = 98;
	}

	private static void releaseLevelData() {
		dialSprite = null;
		patterns = null;
		lanes = null;
	}

	private static void updateLanes() {
		if (gamePhase != 98) {
			updateTimer();
		}
		if (gamePhase == 98) {
			updateIntroActor((byte) 0);
			return;
		}
		if (gamePhase == 0) {
			if (timeLeft < 1000) {
				int dialLeft = 64 - sprites[13].frameWidth(3) / 2;
				int lane = 0;
				for (; lane < 5; lane++) {
					if (lanes[lane][0] == 0) {
						int laneLeft = lanes[lane][2] + scrollX - 5;
						if (laneLeft < dialLeft) {
							laneBalance--;
						}
					}
				}
				if (roundResult == -1) {
					roundResult = scoredLanes == targetScore ? 0 : scoredLanes > targetScore ? 1 : 2;
				}
				finishStage();
				return;
			} else {
				scrollLanes();
				if ((keysPressed & 16416) != 0) {
					dialSprite.setAction(0);
					gamePhase = 1;
					return;
				}
				return;
			}
		} else if (gamePhase == 1) {
			if (dialSprite.isAnimationEnd()) {
				if (dialSprite.action == 0) {
					checkHits();
				} else {
					gamePhase = 0;
				}
			} else {
				dialSprite.update();
			}
			scrollLanes();
			return;
		}
	}

	private static void checkHits() {
		int dialLeft = 64 - sprites[13].frameWidth(3) / 2;
		int dialRight = 64 + sprites[13].frameWidth(3) / 2;
		int lane = 0;
		for (; lane < 5; lane++) {
			if (lanes[lane][0] == 0) {
				int laneLeft = lanes[lane][2] + scrollX - 5;
				int laneRight = lanes[lane][2] + scrollX + 5;
				if (dialLeft <= laneLeft && dialRight >= laneRight) {
					scoredLanes++;
					lanes[lane][0] = 3;
					dialSprite.setAction(2);
					playSound(0, -1);
				} else if (dialLeft <= laneRight && dialLeft > laneLeft) {
					lanes[lane][0] = 1;
					if (dialSprite.action == 2) {
						continue;
					}
					dialSprite.setAction(3);
					playSound(0, -1);
					continue;
				} else if (dialRight < laneLeft || dialRight >= laneRight) {
					if (dialSprite.action != 2
							&& dialSprite.action != 3
							&& dialSprite.action != 1
							&& dialSprite.action != 4) {
						dialSprite.setAction(4);
						playSound(0, -1);
					}
				} else {
					lanes[lane][0] = 2;
					if (dialSprite.action == 2) {
						continue;
					}
					dialSprite.setAction(1);
					playSound(0, -1);
				}
			}
		}
	}

	private static void scrollLanes() {
		backgroundX += frameDelta * 32 / 1000;
		scrollX += frameDelta * 32 / 1000;
		if (backgroundX > 128 - bgWidth) {
			backgroundX -= bgSpan;
		}
		int i = 0;
		for (; i < 5; i++) {
			if (scrollX + lanes[i][2] - 10 > 128) {
				resetLane(i);
			}
		}
	}

	private static void resetLane(int lane) {
		patternStep++;
		if (patternStep <= 0 || patternStep >= patterns[patternIndex].length) {
			patternStep = 0;
			patternIndex = randomRange(0, patterns.length);
			laneFrame = (laneFrame + 1) % 7;
		}
		laneBalance++;
		nextLaneX -= patterns[patternIndex][patternStep] * 67 / 1000;
		lanes[lane][0] = 0;
		lanes[lane][1] = laneFrame;
		lanes[lane][2] = nextLaneX;
	}

	private static void drawLanes() {
		sprites[13].drawFrame(8, backgroundX, 80, 0);
		if (backgroundX + bgWidth > 0) {
			sprites[13].drawFrame(8, backgroundX - bgSpan, 80, 0);
		}
		int i = 0;
		for (; i < lanes.length; i++) {
			int laneX = lanes[i][2] + scrollX;
			int laneHalfWidth = sprites[14].frameWidth(lanes[i][0]) >> 1;
			if (laneX + 10 >= 0) {
				if (laneX - laneHalfWidth <= 128) {
					sprites[14].setPalette(lanes[i][1]);
					sprites[14].drawFrame(lanes[i][0], laneX, 80, 0);
				}
			}
		}
	}

	private static void drawGameScreen() {
		// The static layer is drawn once into backGraphics and copied every frame through
		// backBuffer. Clearing backgroundCached forces a rebuild.
		if (!backgroundCached) {
			Animation.setGraphics(backGraphics);
			redrawActiveLayer();
			drawHud();
			// The target must return to screenGraphics before the per-frame drawing starts.
			Animation.setGraphics(screenGraphics);
			backgroundCached = true;
		}
		screenGraphics.drawImage(backBuffer, 0, 0, 0);
		drawTimer(64, 0);
		mainFont.setPalette(0);
		sprites[2].drawFrame(14, 15, 26, 0);
		mainFont.drawString(new StringBuffer().append(" x").append(scoredLanes).toString(),
				18, 26, 6);
		sprites[2].drawFrame(14, 113, 26, 0);
		mainFont.drawString(new StringBuffer().append("").append(targetScore).append("x ")
				.toString(), 110, 26, 10);
		drawLanes();
		if (gamePhase == 98) {
			sprites[13].drawFrame(0, 64, 80, 0);
			drawIntroActor();
			return;
		} else if (gamePhase == 0) {
			sprites[13].drawFrame(0, 64, 80, 0);
			return;
		} else if (gamePhase == 1) {
			dialSprite.draw();
			return;
		} else if (gamePhase == 99) {
			sprites[13].drawFrame(0, 64, 80, 0);
			drawAnnounce();
			return;
		} else {
			return;
		}
	}

	private static void initLevel() {
		setupSpriteBox(2560, 30208, 2048, 34816, -1, -1, -1, -1);
		playerThrower = new GameObject(1,
				new int[] { 1 + contestant * 2 }, 10, 64, 160, 0);
		rivalThrower = new GameObject(1, new int[] { 7 }, 10, 64, 160, 0);
		balls = new GameObject[6];
		drawOrder = new int[6];
		ballCount = 6;
		int i = 0;
		for (; i < 6; i++) {
			balls[i] = new GameObject(4, new int[] { i / 3 * 6, 7, 0, 1382 }, 8,
					64, 153, i);
			balls[i].flags = 131072;
			drawOrder[i] = i;
		}
		waitAnim = new GameObject(1, new int[1], 4, 64, 0, 3000);
		powerSprite = new GameObject(1, new int[1], 12, 26, 112, 3000);
		gameRunning = true;
		delayTimer = 3500;
		// Half the power meter's frame count, the fold point for throwSpeed.
		powerMidFrame = sprites[12].getFrameCount(0) >> 1;
		deceleration = -4;
		scores = new int[2];
		throwsLeft = new int[2];
		attempts = 0;
		locked = false;
		perfectEnd = false;
		resetRound(false);
		createBackBuffer();
	}

	private static void releaseMatchPlay() {
		waitAnim = null;
		powerSprite = null;
		activeSprite = null;
		throwsLeft = null;
		scores = null;
		releaseShared();
	}

	private static void updateGame(int delta) {
		if (((gamePhase == 1 || gamePhase == 2)
						&& playerSide == 0 || gamePhase == 6)
				&& (keysPressed & 262144) != 0) {
			setTopView(!topView);
		}
		playerThrower.updateTimed(delta);
		rivalThrower.updateTimed(delta);
		if (gamePhase == 0) {
			if ((keysPressed & 16416) != 0) {
				startRound();
			}
			return;
		} else if (gamePhase == 1) {
			if ((keysPressed & 16416) != 0) {
				aimSpeed = 0;
				gamePhase = 2;
				playSound(0, -1);
				return;
			} else {
				// This exact-equality reversal depends on moveAim clamping aimAngle to exactly
				// 64000 or 74240, which is 250 or 290 in whole units.
				if (aimAngle == 74240 || aimAngle == 64000) {
					aimDirection *= -1;
					aimSpeed = 0;
				}
				moveAim(64000, 74240, 85, 256, 2560);
				return;
			}
		} else if (gamePhase == 2) {
			if (topView) {
				return;
			} else if ((keysPressed & 16416) != 0) {
				gamePhase = 3;
				// Folds the meter frame into a triangle wave, so with powerMidFrame 10, frame 14 gives
				// 6. The next line maps a to a*128 + 230, so 6 becomes 998.
				throwSpeed = powerSprite.frame > powerMidFrame
						? (powerMidFrame << 1) - powerSprite.frame
						: powerSprite.frame;
				throwSpeed = (throwSpeed << 8) * 160 / 320 + 230;
				playSound(0, 29);
				return;
			} else {
				powerSprite.update();
				return;
			}
		} else if (gamePhase == 3) {
			if (playerSide != 0
					&& (waitAnim.flags & 131072) != 0) {
				// The computer's aimAngle is around 69120, the midpoint of 64000..74240, with a
				// speed of 1126 give or take up to 128. Only this first frame rolls the aim; the
				// throw waits for waitAnim to end or for key bit 65536.
				int aimOffset = randomRange(-aimSpread, aimSpread);
				int speedOffset = randomRange(-128, 128);
				aimAngle = 69120 + aimOffset;
				throwSpeed = 896 + speedOffset + 230;
				waitAnim.flags &= -131073;
				waitAnim.resetFrame();
				return;
			} else if (playerSide != 0
					&& (waitAnim.isAnimationEnd() || (keysPressed & 65536) != 0)
					|| playerSide == 0) {
				// Each side owns three balls, so throwIndex must stay within 0..2. For example,
				// side 1 at row 2 throws ball 5.
				GameObject ball = balls[playerSide * 3 + throwIndex];
				ball.setVelocity(cosLookup(
						angleToIndex(aimAngle >> 8)), sinLookup(
						angleToIndex(aimAngle >> 8)));
				ball.speed = throwSpeed;
				ball.accel = deceleration;
				ball.hitTime = Integer.MAX_VALUE;
				ball.hitType = 0;
				ball.flags &= -131073;
				activeSprite = ball;
				throwsLeft[playerSide]--;
				waitAnim.flags |= 131072;
				if (playLoop(delta)) {
					return;
				} else {
					if (playerSide == 0) {
						playerThrower.setAction(contestant
								* 2);
					} else {
						rivalThrower.setAction(6);
					}
					gamePhase = 4;
					playSound(0, 18);
					return;
				}
			} else if (playerSide == 1) {
				waitAnim.updateTimed(delta);
				return;
			} else {
				return;
			}
		} else if (gamePhase == 4) {
			if (((keysHeld & 4112) != 0 || (keysHeld & 8256) != 0)
					&& playerSide == 0) {
				if ((keysHeld & 4112) != 0) {
					// Steering moves aimAngle 256 (one whole unit) per frame, clamped to the same
					// range as the aim sweep.
					aimAngle -= 256;
				} else if ((keysHeld & 8256) != 0) {
					aimAngle += 256;
				}
				aimAngle = (aimAngle > 64000 ? aimAngle : 64000) < 74240
						? aimAngle > 64000 ? aimAngle : 64000
						: 74240;
				int cosValue = cosLookup(
						angleToIndex(aimAngle >> 8));
				int sinValue = sinLookup(angleToIndex(aimAngle >> 8));
				activeSprite.setVelocity(cosValue, sinValue);
			}
			if (playLoop(delta)) {
				return;
			} else {
				stepPhysics(delta);
				// In the side view, crossing y 19712 snaps the ball onto that line and switches to
				// the top view. This is the line setTopView projects from.
				if (!topView && activeSprite.posY <= 19712) {
					activeSprite.posY = 19712;
					setTopView(true);
					gamePhase = 5;
					return;
				} else {
					int action = playerSide * 6 + (39168 - activeSprite.posY)
							/ 3891;
					if (activeSprite.action != action) {
						activeSprite.setAction(action);
					}
					resolveTurn();
					return;
				}
			}
		} else if (gamePhase == 5) {
			if (playLoop(delta)) {
				return;
			} else {
				stepPhysics(delta);
				resolveTurn();
				return;
			}
		} else if (gamePhase == 6) {
			if ((keysPressed & 16416) != 0) {
				if (!(attempts < 2 || scores[0] == scores[1])) {
					roundResult = scores[0] > scores[1] ? 1 : 2;
					finishStage();
				} else {
					boolean playerStarts;
					if (attempts != 0 || lastResult != -1) {
						if (lastResult != -1) {
							playerStarts = attempts != 0
									? lastResult == 0
									: lastResult != 0;
						} else {
							// With no result yet, the side that did not start this round starts
							// the next one. For example, firstPlayer 1 gives playerStarts true, and
							// resetRound(true) then sets firstPlayer 0.
							playerStarts = firstPlayer != 0;
						}
						attempts++;
						setTopView(false);
						resetRound(playerStarts);
					} else {
						resetRound(false);
						gameRunning = true;
					}
				}
				return;
			} else {
				return;
			}
		} else
			return;
	}

	private static void drawFrame() {
		Graphics bg;
		String line;
		if (topView) {
			if (!backgroundCached) {
				saveClip();
				Animation.setGraphics(backGraphics);
				// drawLayerRegion and the fills draw to screenGraphics, so it points at backGraphics
				// while the cached layer is built and is restored afterwards.
				bg = screenGraphics;
				screenGraphics = backGraphics;
				drawLayerRegion(9, 0, 64, 80, 0);
				saveClip();
				screenGraphics.setColor(16777215);
				screenGraphics.fillRect(17, 15, 93, 128);
				screenGraphics.setColor(7900352);
				screenGraphics.drawRect(17, 15, 93, 128);
				drawLayerRegion(11, 0, 63, 57, 0);
				screenGraphics.drawLine(17, 57, 110, 57);
				screenGraphics.drawLine(63, 15, 63, 143);
				screenGraphics.drawLine(17, 129, 110, 129);
				restoreClip();
				backgroundCached = true;
				screenGraphics = bg;
				Animation.setGraphics(screenGraphics);
			}
			screenGraphics.drawImage(backBuffer, 0, 0, 0);
			screenGraphics.setClip(17, 15, 93, 128);
			drawBalls();
			restoreClip();
		} else {
			if (!backgroundCached) {
				Animation.setGraphics(backGraphics);
				bg = screenGraphics;
				screenGraphics = backGraphics;
				drawLayerRegion(9, 0, 64, 80, 0);
				screenGraphics.setColor(7900352);
				screenGraphics.drawLine(27, 72, 99, 72);
				drawHud();
				backgroundCached = true;
				screenGraphics = bg;
			}
			Animation.setGraphics(screenGraphics);
			screenGraphics.drawImage(backBuffer, 0, 0, 0);
			drawBalls();
			if ((attempts != 0 || !shouldShowHints())
					&& (gamePhase == 1 || gamePhase == 2)) {
				drawAimLine(16384, 37120);
			}
			if (playerSide == 0) {
				playerThrower.draw();
			} else {
				rivalThrower.draw();
			}
		}
		int instructionText = -1;
		if (gamePhase == 0) {
			if (attempts == 0) {
				line = new String(getText(130));
			} else {
				line = new StringBuffer().append(
						new String(getText(129))).append(" ")
						.append(attempts).toString();
			}
			mainFont.setPalette(0);
			mainFont.drawString(line, 64, 80, 3);
			line = new StringBuffer().append(new String(getText(132)))
					.append(": ").append(firstPlayer == 0
							? currentPlayerName()
							: new String(getText(56))).toString();
			mainFont.drawString(line, 64, 94, 3);
			drawBlinkingText(38, 64, 115, mainFont, 3);
		} else if (gamePhase == 1) {
			if (topView) {
				instructionText = 81;
			}
		} else if (gamePhase == 2) {
			if (topView) {
				instructionText = 81;
			} else {
				instructionText = 96;
				powerSprite.draw();
			}
		} else if (gamePhase == 3) {
			if (playerSide == 1) {
				waitAnim.draw();
			}
		} else if (gamePhase == 4) {
			instructionText = 1;
		} else if (gamePhase == 6) {
			if (attempts == 0) {
				line = new String(getText(130));
			} else {
				line = new StringBuffer().append(
						new String(getText(129))).append(" ")
						.append(attempts).toString();
			}
			mainFont.setPalette(0);
			mainFont.drawString(line, 64, 80, 3);
			line = lastResult == -1
					? new String(getText(123))
					: lastResult == 0
							? new String(getText(124))
							: new String(getText(125));
			mainFont.drawString(line, 64, 94, 3);
			drawBlinkingText(lastResult == -1 && attempts == 0 ? 39 : 38, 64,
					115, mainFont, 3);
		} else if (gamePhase == 99) {
			drawAnnounce();
		}
		if (playerSide == 0 && attempts == 0 && shouldShowHints()) {
			if (instructionText < 0 || gamePhase == 4) {
				return;
			}
			mainFont.setPalette(0);
			mainFont.drawWrapped(getText(instructionText), 64,
					(topView ? 3 : 70) + 24, 3, 128, -1);
		}
	}

	private static void resetRound(boolean playerStarts) {
		int i = 0;
		for (; i < 6; i++) {
			balls[i].setAction(i / 3 * 6);
			balls[i].posX = 16384;
			balls[i].posY = 39168;
			balls[i].flags = 131072;
		}
		gamePhase = 0;
		firstPlayer = (byte) (playerStarts ? 0 : 1);
		playerSide = firstPlayer;
		throwIndex = 0;
		topView = false;
		throwsLeft[0] = attempts == 0 ? 1 : 3;
		throwsLeft[1] = attempts == 0 ? 1 : 3;
		waitAnim.flags |= 131072;
	}

	private static void startRound() {
		gamePhase = playerSide == 0 ? (byte) 1 : (byte) 3;
		aimAngle = 64000;
		aimDirection = 1;
		backgroundCached = false;
	}

	// Switches between the side view and the top view, projecting every ball in play into the other view.
	private static void setTopView(boolean enabled) {
		int action;
		int i;
		if (topView == enabled) {
			return;
		}
		topView = enabled;
		i = 0;
		for (; i < ballCount; i++) {
			if ((balls[i].flags & 131072) == 0) {
				action = balls[i].action / 6 * 6;
				int dx = 16384 - balls[i].posX;
				if (enabled) {
					action += 5;
					int dy = 19712 - balls[i].posY;
					// At the switch line, posY 19712 gives depth 94464, depthStep 2304, viewDistance 70 and scale
					// 394, so x offsets from the centre 16384 grow by about 394/256.
					int depth = (balls[i].posY - 9216) * 2304 >> 8;
					int depthStep = depth / 41;
					int viewDistance = 13312 + (depthStep << 1) >> 8;
					int scale = 27648 / viewDistance;
					balls[i].posX = 16384 - (dx * scale >> 8);
					balls[i].posY = 36608 - (dy * 842 >> 8);
				} else {
					action += 4;
					int dy = 36608 - balls[i].posY;
					balls[i].posY = 19712 - (dy << 8) / 842;
					int depth = (balls[i].posY - 9216) * 2304 >> 8;
					int depthStep = depth / 41;
					int viewDistance = 13312 + (depthStep << 1) >> 8;
					int scale = 27648 / viewDistance;
					balls[i].posX = 16384 - (dx << 8) / scale;
				}
				balls[i].setAction(action);
			}
		}
		backgroundCached = false;
	}

    private static boolean resolveTurn() {
        if (activeSprite.speed != 0 && (activeSprite.flags & 131072) == 0) {
            return false;
        }
        for (int i = 0; i < ballCount; i++) {
            if (balls[i].speed != 0 && (balls[i].flags & 131072) == 0) {
                return false;
            }
        }
        playerThrower.setAction(1 + (contestant * 2));
        rivalThrower.setAction(7);
        advanceTurn(2);
        int expected = attempts == 0 ? 1 : 3;
        if (throwIndex != expected) {
            startRound();
        } else {
            playerSide = (byte) (playerSide - 1);
            if (playerSide < 0) {
                playerSide = 1;
            }
            setTopView(true);
            rankBalls();
            gamePhase = 6;
            int sound = -1;
            // For any other lastResult, including -1, sound stays -1 and nothing plays.
            if (lastResult == 0) {
                sound = readRandomByte(playerWinSounds);
            } else if (lastResult == 1) {
                sound = readRandomByte(opponentWinSounds);
            }
            if (sound >= 0) {
                playSound(0, sound);
            }
        }
        // Runs on both branches, so the top view set above never outlasts this call.
        setTopView(false);
        return true;
    }

    private static void rankBalls() {
        int[] distances = new int[6];
        int[] idx = new int[6];
        for (int i = 0; i < ballCount; i++) {
            idx[i] = i;
            if ((balls[i].flags & 131072) != 0) {
                distances[i] = Integer.MAX_VALUE;
            } else {
                distances[i] = sqrt((((16384 - balls[i].posX) * (16384 - balls[i].posX)) + ((14592 - balls[i].posY) * (14592 - balls[i].posY))));
                distances[i] = distances[i] > 10240 ? Integer.MAX_VALUE : distances[i];
            }
        }
        // Sort the balls by their distance to the target, nearest first.
        for (int i = 0; i < ballCount - 1; i++) {
            for (int j = i; j < ballCount; j++) {
                if (distances[i] > distances[j]) {
                    distances[i] = distances[i] + distances[j];
                    distances[j] = distances[i] - distances[j];
                    distances[i] = distances[i] - distances[j];
                    idx[i] = idx[i] + idx[j];
                    idx[j] = idx[i] - idx[j];
                    idx[i] = idx[i] - idx[j];
                }
            }
        }
        if (distances[0] == Integer.MAX_VALUE) {
            if (attempts != 0) {
                locked = true;
            }
            lastResult = -1;
            return;
        }
        lastResult = balls[idx[0]].action / 6;
        if (attempts == 0) {
            return;
        }
        int count = 1;
        int next = 1;
        while (next < ballCount && balls[idx[next]].action / 6 == lastResult && distances[next] != Integer.MAX_VALUE) {
            count++;
            next++;
        }
        scores[lastResult] = scores[lastResult] + count;
        if (!locked) {
            boolean noneInRange = true;
            for (int j = 0; j < ballCount; j++) {
                if (balls[idx[j]].action / 6 == 0 && distances[j] != Integer.MAX_VALUE) {
                    noneInRange = false;
                    break;
                }
            }
            if (noneInRange) {
                locked = true;
            }
        }
        // perfectEnd needs every group-0 ball within 5120. An out-of-range or flagged group-0 ball
        // carries MAX_VALUE, which also blocks it.
        if (lastResult == 0 && !perfectEnd) {
            boolean allClose = true;
            for (int j = 0; j < ballCount; j++) {
                if (balls[idx[j]].action / 6 == 0 && distances[j] > 5120) {
                    allClose = false;
                    break;
                }
            }
            if (allClose) {
                perfectEnd = true;
            }
        }
    }

    private static boolean playLoop(int turnMs) {
        if (playerSide != 1 || (keysPressed & 65536) == 0) {
            soundDisabled = false;
            return false;
        }
        soundDisabled = true;
        boolean done = false;
        while (!done) {
            stepPhysics(turnMs);
            // In the side view, the active sprite is held at posY 19712 (pixel 77) and the top view
            // is set.
            if (!topView && activeSprite.posY <= 19712) {
                activeSprite.posY = 19712;
                setTopView(true);
            }
            done = resolveTurn();
        }
        return true;
    }

    private static void initCollector() {
        crosshair = new GameObject(1, new int[]{0}, 16, 0, 0, 3000);
        minX = (sprites[15].frameOffsetX(6) + 64) << 8;
        minY = (sprites[15].frameOffsetY(6) + 80) << 8;
        maxX = (sprites[15].frameOffsetX(7) + 64) << 8;
        maxY = (sprites[15].frameOffsetY(7) + 80) << 8;
        resetAim();
        shotsPerRound = 6;
        shotsLeft = shotsPerRound;
        timeLeft = shotTime;
        hitMarkers = new int[shotsPerRound][3];
        rings = new int[10][2];
        for (int i = 9; i < 19; i++) {
            rings[i - 9][0] = sprites[15].frameOffsetX(i) - sprites[15].frameOffsetX(8) >= 0 ? sprites[15].frameOffsetX(i) - sprites[15].frameOffsetX(8) : -(sprites[15].frameOffsetX(i) - sprites[15].frameOffsetX(8));
            rings[i - 9][1] = 19 - i;
        }
        ringScore = 0;
        bestScore = 0;
        goalScore = randomRange(goalMin, goalMax + 1);
        selectLayer(5, 0);
        playerSide = 0;
        startIntroActor(1, 80);
        gamePhase = 98;
        createBackBuffer();
    }

    private static void releaseCollector() {
        crosshair = null;
        hitMarkers = (int[][]) null;
        rings = (int[][]) null;
    }

    private static void resetAim() {
        aimX = randomRange(minX, maxX);
        aimY = randomRange(minY, maxY);
        playerOffsetX = 0;
        playerOffsetY = 0;
        // turnRate is the turning rate in degrees per second and playerSpeed the player's move
        // speed in pixels per second. At 100 ms per frame, 45 px/s moves 4 px, or 1024 in fixed
        // point.
        turnRate = 30;
        playerSpeed = 45;
        pickAimAngle();
    }

    private static void pickAimAngle() {
        circleRadius = randomRange(20, 50);
        angle = randomRange(0, 361);
        // The circle centre is placed opposite the current aim point, since cos(a - 180) = -cos(a).
        // At angle, centre + circleRadius * cos(angle) lands back on aimX + playerOffsetX, so the
        // aim carries on from where it is without a jump.
        circleX = aimX + playerOffsetX + (circleRadius * cosLookup(angleToIndex(((angle - 180) % 360))));
        circleY = aimY + playerOffsetY + (circleRadius * sinLookup(angleToIndex(((angle - 180) % 360))));
        playerOffsetX = 0;
        playerOffsetY = 0;
        if (randomRange(0, 2) == 0) {
            turnRate = -turnRate;
        }
        circleTimer = 2000;
    }

    private static void tickScene() {
        if (gamePhase == 98) {
            updateIntroActor((byte) 0);
        } else if (gamePhase == 0) {
            updateTimer();
            if (timeLeft >= 1000) {
                circleTimer = circleTimer - frameDelta;
                if (circleTimer <= 0) {
                    pickAimAngle();
                } else {
                    angle = (angle - ((turnRate * frameDelta) / 1000)) % 360;
                }
                // The aim circles around its centre, kept inside the allowed area.
                aimX = (circleX + (circleRadius * cosLookup(angleToIndex(angle))) > minX - playerOffsetX ? circleX + (circleRadius * cosLookup(angleToIndex(angle))) : minX - playerOffsetX) < maxX - playerOffsetX ? circleX + (circleRadius * cosLookup(angleToIndex(angle))) > minX - playerOffsetX ? circleX + (circleRadius * cosLookup(angleToIndex(angle))) : minX - playerOffsetX : maxX - playerOffsetX;
                // Each bound subtracts the player's own offset, so the drawn point (aimX +
                // playerOffsetX, aimY + playerOffsetY) stays within minX..maxX and minY..maxY, not
                // just the circle centre.
                aimY = (circleY + (circleRadius * sinLookup(angleToIndex(angle))) > minY - playerOffsetY ? circleY + (circleRadius * sinLookup(angleToIndex(angle))) : minY - playerOffsetY) < maxY - playerOffsetY ? circleY + (circleRadius * sinLookup(angleToIndex(angle))) > minY - playerOffsetY ? circleY + (circleRadius * sinLookup(angleToIndex(angle))) : minY - playerOffsetY : maxY - playerOffsetY;
                moveAimInput();
            } else {
                playerOffsetX += randomRange(-9, 9) << 8;
                playerOffsetY += randomRange(-9, 9) << 8;
                scoreThrow();
            }
            crosshair.update();
        } else if (gamePhase == 1) {
            if (messageTimer <= 0) {
                if (shotsLeft > 0) {
                    resetAim();
                    timeLeft = shotTime;
                    gamePhase = 0;
                } else {
                    if (shotsPerRound == 6) {
                        bestScore = ringScore;
                    }
                    if (roundResult == -1) {
                        // Hitting the goal exactly starts a one-shot decider. backgroundCached is
                        // cleared so the static layer is repainted with the new goal.
                        if (ringScore == goalScore) {
                            startNextRound();
                            backgroundCached = false;
                            return;
                        }
                        roundResult = ringScore > goalScore ? 1 : 2;
                    }
                    finishStage();
                }
            }
            updateMessage();
        }
    }

    private static void startNextRound() {
        resetAim();
        timeLeft = shotTime;
        if (shotsPerRound == 6) {
            bestScore = ringScore;
        }
        ringScore = 0;
        goalScore = randomRange(6, 10);
        shotsPerRound = 1;
        shotsLeft = shotsPerRound;
        hitMarkers = new int[shotsPerRound][3];
        clearMessage();
        gamePhase = 0;
    }

    private static void moveAimInput() {
        if ((keysHeld & 8256) != 0) {
            playerOffsetX += (playerSpeed * frameDelta) / 1000 << 8;
        } else if ((keysHeld & 4112) != 0) {
            playerOffsetX -= (playerSpeed * frameDelta) / 1000 << 8;
        } else if ((keysHeld & 1028) != 0) {
            playerOffsetY -= (playerSpeed * frameDelta) / 1000 << 8;
        } else if ((keysHeld & 2304) != 0) {
            playerOffsetY += (playerSpeed * frameDelta) / 1000 << 8;
        } else if ((keysHeld & 2) != 0) {
            playerOffsetY -= (playerSpeed * frameDelta) / 1000 << 8;
            playerOffsetX -= (playerSpeed * frameDelta) / 1000 << 8;
        } else if ((keysHeld & 8) != 0) {
            playerOffsetY -= (playerSpeed * frameDelta) / 1000 << 8;
            playerOffsetX += (playerSpeed * frameDelta) / 1000 << 8;
        } else if ((keysHeld & 128) != 0) {
            playerOffsetY += (playerSpeed * frameDelta) / 1000 << 8;
            playerOffsetX -= (playerSpeed * frameDelta) / 1000 << 8;
        } else if ((keysHeld & 512) != 0) {
            playerOffsetY += (playerSpeed * frameDelta) / 1000 << 8;
            playerOffsetX += (playerSpeed * frameDelta) / 1000 << 8;
        }
        if ((keysPressed & 16416) != 0) {
            scoreThrow();
        }
    }

    private static void scoreThrow() {
        // The slot is the number of shots already taken; it is read before shotsLeft is
        // decremented.
        int slot = shotsPerRound - shotsLeft;
        int shotDistance = sqrt((((aimX + playerOffsetX) >> 8) - sprites[15].frameOffsetX(8) - 64) * (((aimX + playerOffsetX) >> 8) - sprites[15].frameOffsetX(8) - 64)
                + (((aimY + playerOffsetY) >> 8) - sprites[15].frameOffsetY(8) - 80) * (((aimY + playerOffsetY) >> 8) - sprites[15].frameOffsetY(8) - 80));
        boolean hit = false;
        String text = new String(getText(126));
        // The first ring whose radius covers the shot gives its points.
        for (int i = 0; i < 10; i++) {
            if (shotDistance > rings[i][0]) {
                continue;
            }
            hitMarkers[slot][0] = randomRange(1, 4);
            hitMarkers[slot][1] = (aimX + playerOffsetX) >> 8;
            hitMarkers[slot][2] = (aimY + playerOffsetY) >> 8;
            ringScore += rings[i][1];
            hit = true;
            text = new StringBuffer().append("").append(rings[i][1]).toString();
            break;
        }
        showMessage(text, (aimX + playerOffsetX) >> 8, (aimY + playerOffsetY) >> 8);
        if (!hit) {
            hitMarkers[slot][0] = 0;
            playSound(0, 30);
        } else {
            playSound(0, 11);
        }
        shotsLeft--;
        gamePhase = 1;
    }

    private static void paintScene() {
        // The static layer is painted once into backGraphics and repainted only after
        // backgroundCached is cleared.
        if (!backgroundCached) {
            Animation.setGraphics(backGraphics);
            redrawActiveLayer();
            drawHud();
            mainFont.setPalette(3);
            sprites[15].drawFrame(4, 10, 28, 0);
            sprites[15].drawFrame(4, 111, 28, 0);
            mainFont.drawString(new StringBuffer().append("").append(goalScore).append("x ").toString(), 111, 28, 40);
            sprites[15].drawFrame(0, 64, 80, 0);
            backgroundCached = true;
        }
        Animation.setGraphics(screenGraphics);
        screenGraphics.drawImage(backBuffer, 0, 0, 0);
        drawTimer(64, 0);
        mainFont.setPalette(3);
        mainFont.drawString(new StringBuffer().append(" x").append(ringScore).toString(), 17, 28, 36);
        for (int i = 0; i < shotsPerRound; i++) {
            sprites[15].drawFrame(i < shotsLeft ? 4 : 5, (((128 - (shotsPerRound * 7)) - ((shotsPerRound - 1) * 5)) / 2) + (i * 12), 140, 0);
        }
        for (int i = 0; i < shotsPerRound - shotsLeft; i++) {
            if (hitMarkers[i][0] != 0) {
                sprites[15].drawFrame(hitMarkers[i][0], hitMarkers[i][1], hitMarkers[i][2], 0);
            }
        }
        if (gamePhase == 98) {
            crosshair.draw(sprites[15].frameOffsetX(8) + 64, sprites[15].frameOffsetY(8) + 80);
            drawIntroActor();
        } else if (gamePhase == 0) {
            crosshair.draw((aimX + playerOffsetX) >> 8, (aimY + playerOffsetY) >> 8);
        } else if (gamePhase == 1) {
            drawMessage();
        } else if (gamePhase == 99) {
            drawAnnounce();
        }
    }

    private static void loadQuestionSet() {
        waitAnim = new GameObject(1, new int[]{0}, 4, 64, 0, 3000);
        faceSprite = new GameObject(1, new int[]{9 + (5 * contestant)}, 18, 64, 88, 3000);
        eyesSprite = new GameObject(1, new int[]{0}, 18, 64, 88, 3000);
        mouthSprite = new GameObject(1, new int[]{5}, 18, 64, 88, 3000);
        choiceCursor = new GameObject(1, new int[]{0}, 19, 64, 88, 3000);
        hintDisplay = new GameObject(1, new int[]{7}, 18, 64, 88, 3000);
        label1X = sprites[18].frameOffsetX(0) + 64;
        label1Y = sprites[18].frameOffsetY(0) + 80 + 8;
        label2X = sprites[18].frameOffsetX(1) + 64;
        label2Y = sprites[18].frameOffsetY(1) + 80 + 8;
        label3X = sprites[18].frameOffsetX(2) + 64;
        label3Y = sprites[18].frameOffsetY(2) + 80 + 10;
        openPack("/10");
        if (gameType == 3) {
            questions = (int[][]) loadObject(1, 2);
            questionOffset = 145;
            markLimit = 4;
            tileFrame = 10;
        } else {
            questions = (int[][]) loadObject(2, 2);
            questionOffset = 317;
            markLimit = 7;
            tileFrame = 12;
            clearCodeDigits();
        }
        closePack();
        questionCount = questions.length;
        // questionOrder is a shuffled permutation of question indices. orderIndex starts at -1 so
        // the first nextQuestion uses entry 0.
        questionOrder = new int[questionCount];
        for (int i = 0; i < questionCount; i++) {
            questionOrder[i] = i;
        }
        shuffleArray(questionOrder);
        orderIndex = -1;
        clueIndex = -1;
        playerMisses = 0;
        opponentMisses = 0;
        playerPoints = 0;
        opponentPoints = 0;
        nextQuestion();
    }

    private static void releaseQuestions() {
        waitAnim = null;
        faceSprite = null;
        eyesSprite = null;
        mouthSprite = null;
        choiceCursor = null;
        hintDisplay = null;
        questionOrder = null;
        questions = null;
        codeDigits = null;
    }

    private static void updateQuestion() {
        if (gamePhase == 0) {
            updateTimer();
            if (gameType == 3) {
                if (timeLeft < 1000) {
                    // opponentChoice is the correct answer when randomRange(0, 100) <=
                    // opponentAccuracy, otherwise the other of the two options 0 and 1.
                    opponentChoice = randomRange(0, 100) <= opponentAccuracy ? questions[currentQuestion][0] : (questions[currentQuestion][0] + 1) % 2;
                    gamePhase = 1;
                    backgroundCached = false;
                } else if (!choiceMade && timeLeft <= 5999) {
                    if (!choicesShown) {
                        choicesShown = true;
                        playSound(0, 35);
                    }
                    handleChoiceInput();
                }
            } else if ((keysPressed & 16416) != 0) {
                timeLeft = 1000;
                digitCursor = 0;
                playerBid = true;
                hintDisplay.setAction(7);
                gamePhase = 2;
                backgroundCached = false;
            } else if (opponentBidQuestion == clueIndex && timeLeft <= opponentBidTime) {
                guessedYear = questions[currentQuestion][0] + randomRange(bidErrorMin, bidErrorMax + 1);
                playerBid = false;
                clueIndex = -1;
                hintDisplay.setAction(8);
                gamePhase = 1;
                backgroundCached = false;
            } else if (timeLeft < 1000) {
                nextQuestion();
            }
            faceSprite.changeAction(9 + (5 * contestant));
            eyesSprite.changeAction(0);
            mouthSprite.changeAction(6);
            choiceCursor.update();
            browseQuestionText();
        } else if (gamePhase == 1) {
            if (waitAnim.isAnimationEnd()) {
                if (!answered) {
                    if (gameType == 3) {
                        // choiceRight needs both a made choice and the right option; opponentRight
                        // is set when opponentChoice matches the answer. playerMisses grows when
                        // choiceRight is false, opponentMisses when opponentRight is false.
                        choiceRight = questions[currentQuestion][0] == playerChoice && choiceMade;
                        opponentRight = questions[currentQuestion][0] == opponentChoice;
                        if (choiceRight) {
                            playerPoints++;
                        }
                        playerMisses += choiceRight ? 0 : 1;
                        opponentMisses += opponentRight ? 0 : 1;
                        if (choiceMade) {
                            playSound(0, readRandomByte(choiceRight ? playerWinSounds : playerLossSounds));
                        } else {
                            playSound(0, readRandomByte(opponentRight ? opponentWinSounds : opponentLossSounds));
                        }
                    } else {
                        // The two tests below are complements: the first holds when "number equals
                        // answer" matches playerBid, the second when it does not. So each
                        // question scores for exactly one side.
                        if ((questions[currentQuestion][0] == guessedYear && playerBid) || (questions[currentQuestion][0] != guessedYear && !playerBid)) {
                            playerPoints++;
                            choiceRight = true;
                        } else {
                            choiceRight = false;
                        }
                        if ((questions[currentQuestion][0] == guessedYear && !playerBid) || (questions[currentQuestion][0] != guessedYear && playerBid)) {
                            opponentPoints++;
                            opponentRight = true;
                        } else {
                            opponentRight = false;
                        }
                        if (playerBid) {
                            playSound(0, readRandomByte(choiceRight ? playerWinSounds : playerLossSounds));
                        } else {
                            playSound(0, readRandomByte(opponentRight ? opponentWinSounds : opponentLossSounds));
                        }
                    }
                    answered = true;
                    backgroundCached = false;
                }
                faceSprite.changeAction((choiceRight ? 13 : 12) + (5 * contestant));
                eyesSprite.changeAction(opponentRight ? 4 : 3);
                mouthSprite.changeAction(6);
                if ((keysPressed & 16416) != 0) {
                    nextQuestion();
                    return;
                }
                return;
            }
            if (gameType == 3) {
                faceSprite.changeAction(11 + (choiceMade ? -2 : 0) + (5 * contestant));
                eyesSprite.changeAction(0);
            } else {
                faceSprite.changeAction(11 + (playerBid ? -1 : 0) + (5 * contestant));
                eyesSprite.changeAction(!playerBid ? 1 : 0);
                if (!playerBid) {
                    hintDisplay.update();
                }
            }
            mouthSprite.changeAction(5);
            waitAnim.update();
        } else if (gamePhase == 99) {
            faceSprite.changeAction((roundResult == 1 ? 13 : 12) + (5 * contestant));
            eyesSprite.changeAction(roundResult == 2 ? 4 : 3);
            mouthSprite.changeAction(5);
        } else if (gamePhase == 2) {
            faceSprite.changeAction(9 + (5 * contestant));
            eyesSprite.changeAction(0);
            mouthSprite.changeAction(codeStatus != 3 && confirmPressed ? 6 : 5);
            hintDisplay.update();
            updateTimer();
            // timeLeft is held from reaching zero while the code is being entered.
            if (timeLeft == 0) {
                timeLeft = 1000;
            }
            handleCodeEntry();
        }
    }

    private static void clearCodeDigits() {
        codeDigits = new int[4];
        for (int i = 0; i < 4; i++) {
            codeDigits[i] = -1;
        }
    }

    private static void finishQuiz() {
        if (playerMisses == opponentMisses) {
            startTieBreak();
            return;
        }
        // Fewer misses wins: outcome 1 when playerMisses is smaller.
        roundResult = playerMisses < opponentMisses ? 1 : 2;
        finishStage();
    }

    private static void finishYearGame() {
        if (playerPoints == opponentPoints) {
            startTieBreak();
            return;
        }
        // More points wins: outcome 1 when playerPoints is larger.
        roundResult = playerPoints > opponentPoints ? 1 : 2;
        finishStage();
    }

    // A tie starts a deciding round of single questions.
    private static void startTieBreak() {
        clueIndex = -1;
        playerMisses = 0;
        opponentMisses = 0;
        playerPoints = 0;
        opponentPoints = 0;
        tileFrame = 9;
        // With markLimit at 1, the first point or miss decides. orderIndex is not reset, so the
        // decider keeps drawing from the same order, from its start once the order is used up.
        markLimit = 1;
        if (orderIndex >= questionCount - 1) {
            orderIndex = -1;
        }
        nextQuestion();
    }

    private static void handleChoiceInput() {
        if ((keysPressed & 3332) != 0) {
            playSound(0, -1);
            playerChoice = (playerChoice + 1) % 2;
        } else if ((keysPressed & 16416) != 0) {
            playSound(0, 29);
            choiceMade = true;
        }
    }

    private static void handleCodeEntry() {
        validateCode();
        if ((keysPressed & 5111807) != 0) {
            confirmPressed = false;
            timeLeft = 1000;
        }
        if ((keysPressed & 16384) != 0) {
            confirmPressed = true;
            if (codeStatus != 3) {
                playSound(0, 29);
            }
            if (codeStatus == 0) {
                clearCodeDigits();
                clueIndex = -1;
                gamePhase = 1;
                backgroundCached = false;
            }
        } else if ((keysPressed & 4096) != 0) {
            digitCursor = digitCursor > 0 ? digitCursor - 1 : 3;
        } else if ((keysPressed & 8192) != 0) {
            digitCursor = digitCursor < 3 ? digitCursor + 1 : 0;
        } else if ((keysPressed & 1024) != 0) {
            codeDigits[digitCursor] = codeDigits[digitCursor] + 1;
            if (codeDigits[digitCursor] > 9) {
                codeDigits[digitCursor] = -1;
            }
        } else if ((keysPressed & 2048) != 0) {
            codeDigits[digitCursor] = codeDigits[digitCursor] - 1;
            if (codeDigits[digitCursor] < -1) {
                codeDigits[digitCursor] = 9;
            }
        } else if ((keysPressed & 1023) != 0 && lastKey - 48 >= 0 && lastKey - 48 <= 9) {
            codeDigits[digitCursor] = lastKey - 48;
            digitCursor = digitCursor < 3 ? digitCursor + 1 : 0;
        }
    }

    // Builds a four-digit number from the entered digits: 3 = incomplete, 1 = below 1900, 2 = above 2008, 0 = valid.
    private static byte validateCode() {
        int weight = 1000;
        codeStatus = 0;
        guessedYear = 0;
        for (int i = 0; i < 4; i++) {
            if (codeDigits[i] == -1) {
                codeStatus = 3;
                return codeStatus;
            }
            if (codeDigits[i] > -1) {
                guessedYear += codeDigits[i] * weight;
            }
            weight /= 10;
        }
        if (guessedYear < 1900) {
            codeStatus = 1;
        } else if (guessedYear > 2008) {
            codeStatus = 2;
        }
        return codeStatus;
    }

    private static void nextQuestion() {
        backgroundCached = false;
        if (gameType == 3) {
            orderIndex++;
            // The set ends when questions run out or either side's misses reach markLimit.
            if (orderIndex >= questionCount || playerMisses == markLimit || opponentMisses == markLimit) {
                finishQuiz();
                return;
            }
            currentQuestion = questionOrder[orderIndex];
            questionTextId = currentQuestion + questionOffset;
            choiceMade = false;
            playerChoice = 1;
            choicesShown = false;
            timeLeft = 10999;
        } else {
            clueIndex++;
            codeStatus = 3;
            hintDisplay.resetFrame();
            // Each entry supplies four sub-questions, so a new entry is drawn every fourth call.
            // Its text id is entry * 4 + clue + offset: entry 2, clue 1 with offset 317 gives 326.
            if (clueIndex % 4 == 0) {
                orderIndex++;
                clueIndex = 0;
                opponentBidQuestion = randomRange(1, 4);
                opponentBidTime = randomRange(1000, 6999);
            }
            if (orderIndex >= questionCount || playerPoints == markLimit || opponentPoints == markLimit) {
                finishYearGame();
                return;
            }
            currentQuestion = questionOrder[orderIndex];
            questionTextId = ((currentQuestion * 4) + clueIndex) + questionOffset;
            timeLeft = 7999;
        }
        waitAnim.resetFrame();
        answered = false;
        gamePhase = 0;
        backgroundCached = false;
    }

    private static void drawChoices() {
        sprites[19].drawFrame((playerChoice == 1 && choiceMade) ? 1 : 0, 64, 116, 0);
        sprites[19].drawFrame((playerChoice == 0 && choiceMade) ? 1 : 0, 64, 133, 0);
        mainFont.setPalette(0);
        mainFont.drawText(getText(0), 64, 123, 3);
        mainFont.drawText(getText(1), 64, 140, 3);
        if (!choiceMade) {
            choiceCursor.draw(64, (playerChoice == 1 ? 116 : 133) + 7);
        }
    }

  private static void drawBorders() {
    if (gameType == 3) {
      sprites[2].drawFrame(tileFrame, 64, 0, 0);
      int y = sprites[2].frameOffsetY(tileFrame);
      for (int i = 0; i < playerMisses; i++)
        sprites[2].drawFrame(16, 8 * i, y, 0);
      for (int i = 0; i < opponentMisses; i++)
        sprites[2].drawFrame(16, 8 * i + (128 - markLimit * 8 - 1), y, 0);
    } else {
      sprites[2].drawFrame(tileFrame, 64, 0, 0);
      int y = sprites[2].frameOffsetY(tileFrame);
      for (int i = 0; i < playerPoints; i++)
        sprites[2].drawFrame(21, 8 * i, y, 0);
      for (int i = 0; i < opponentPoints; i++)
        sprites[2].drawFrame(21, 8 * i + (128 - markLimit * 8 - 1), y, 0);
    }
  }

  private static void drawMessageBytes(byte[] bytes, boolean corner, int startX, int startY, boolean inBackBuffer) {
    drawBubble(new String(bytes), corner, startX, startY, inBackBuffer);
  }

  private static void drawQuestionScreen() {
    // The static layer is painted into backGraphics once, and backgroundCached stays true until
    // something clears it. Animation must be pointed back at screenGraphics before the per-frame
    // drawing below.
    if (!backgroundCached) {
      Animation.setGraphics(backGraphics);
      backGraphics.setColor(0xA86038);
      backGraphics.fillRect(0, 80, 128, 80);

      sprites[7].drawFrame(0, 64, 80, 0);

      drawHud();
      drawBorders();

      if ((gamePhase != 99) &&
          (gameType == 4) &&
          (clueIndex != -1)) {
        mainFont.setPalette(2);

        mainFont.drawString(
          new StringBuffer().append(new String(
            getText(138))).append(
            (orderIndex + 1)).append(
            ", ").append(
            new String(getText(139))).append((clueIndex + 1)).toString(),

          64,
          154,
          3);
      }
      if (gamePhase == 0)
        drawMessageBytes(getText(questionTextId), false, label3X, label3Y, true);

      Animation.setGraphics(screenGraphics);

      backgroundCached = true;
    }

    screenGraphics.drawImage(backBuffer, 0, 0, 0);

    if (gamePhase != 99)
      mouthSprite.draw();
    else
      sprites[18].drawFrame(sprites[18].lookupFrame(5, 0),
          64, 88, 0);

    sprites[18].drawFrame(31, 64, 88, 0);

    if (gamePhase != 99) {
      faceSprite.draw();
      eyesSprite.draw();
    } else {
      // The face frame here is chosen by contestant, in steps of 5.
      sprites[18].drawFrame(sprites[18].lookupFrame(9 + 5 * contestant, 0),
          64, 88, 0);

      sprites[18].drawFrame(sprites[18].lookupFrame(0, 0),
          64, 88, 0);
    }

    if (gamePhase == 0) {
      if ((gameType == 3) && (
          timeLeft <= 5999)) {
        drawTimer(116, 143);

        drawChoices();
      } else if ((gameType == 4) && (
          timeLeft <= 7999)) {
        drawTimer(116, 143);
        drawBlinkingTextRate(97, 64, 130, mainFont, 3, 3);
      }

    } else if (gamePhase == 1) {
      if (!waitAnim.isAnimationEnd()) {
        if (gameType == 3) {
          if (choiceMade)
            sprites[18].drawFrame(32 + playerChoice, 64, 88, 0);

          sprites[18].drawFrame(34 + opponentChoice, 64, 88, 0);
        } else if (playerBid) {
          drawBubble(new StringBuffer().append(new String(getText(136))).append(guessedYear).toString(),
            true, label1X, label1Y, false);
        } else {
          drawBubble(new StringBuffer().append(new String(getText(136))).append(guessedYear).toString(),
            false, label2X, label2Y, false);

          hintDisplay.draw();
        }

        waitAnim.draw();
      } else {
        if (gameType == 3) {
          if (choiceMade)
            sprites[18].drawFrame(32 + playerChoice, 64, 88, 0);

          sprites[18].drawFrame(34 + opponentChoice, 64, 88, 0);

          drawBubble(new StringBuffer().append(new String(getText(134 + questions[currentQuestion][0])))
            .append(new String(getText(currentQuestion + 231))).toString(),
            false, label3X, label3Y, false);
        } else {
          drawBubble(new StringBuffer().append(new String(getText(137))).append(questions[currentQuestion][0])
            .toString(),
            false, label3X, label3Y, false);
        }

        drawBlinkingTextRate(38, 64, 130, mainFont, 3, 3);
      }
    } else if (gamePhase == 99) {
      drawAnnounce();
    } else if (gamePhase == 2) {
      drawSlotList();

      if ((codeStatus == 1) && (confirmPressed))
        drawMessageBytes(getText(100),
          false, label3X, label3Y, false);
      else if ((codeStatus == 2) && (confirmPressed))
        drawMessageBytes(getText(101),
          false, label3X, label3Y, false);

      hintDisplay.draw();

      if ((shouldShowHints()) && (orderIndex == 0) && (markLimit == 7)) {
        mainFont.setPalette(0);

        int savedMarginY = mainFont.marginY;

        mainFont.marginY = 0;
        mainFont.drawText(getText(99),
          64, 115, 3);

        mainFont.marginY = savedMarginY;
      }
    }
  }

  // Draws a speech bubble from 2x2 border tiles, clamped to the screen, with its tip at (startX, startY).
  private static void drawBubble(String text, boolean corner, int startX, int startY, boolean inBackBuffer) {
    if ((text == null) || (text.trim().equals(""))) {
      return;
    }

    int tipX = startX > 3 + (!corner ? 7 : 0) ? startX : 3 + (!corner ? 7 : 0);

    tipX = tipX < 126 - (corner ? 7 : 0) - 1 ? tipX :
      126 - (corner ? 7 : 0) - 1;

    int width = smallFont.textWidth(text.getBytes(), 120, -1) + 6;
    int height = smallFont.textHeight(text.getBytes(), width - 6, -1) + 6 + 2;

    int top = startY - 11 - height;
    int left = tipX - width / 2 > 1 ? tipX - width / 2 : 1;

    left = left < 128 - width - 1 ? left : 128 - width - 1;

    if (inBackBuffer)
      saveBackClip();
    else {
      saveClip();
    }

    for (int y = top;
         y < top + height;
         y += 2) {
      for (int x = left;
           x < left + width;
           x += 2) {
        int tile = 8;

        x = x < left + width - 2 ? x : left + width - 2;
        y = y < top + height - 2 ? y : top + height - 2;

        int tileX = x;
        int tileY = y;
        int tileW = 2;
        int tileH = 2;

        if (y == top) {
          if (x == left)
            tile = 0;
          else if (x + 2 == left + width)
            tile = 1;
          else {
            tileW = 2 < left + width - 2 - tileX ? 2 : left + width - 2 - tileX;
            tile = 4;
          }
        } else if (x == left) {
          if (y + 2 == top + height)
            tile = 2;
          else {
            tileH = 2 < top + height - 2 - tileY ? 2 : top + height - 2 - tileY;
            tile = 6;
          }
        } else if (x + 2 == left + width) {
          if (y + 2 == top + height)
            tile = 3;
          else {
            tileH = 2 < top + height - 2 - tileY ? 2 : top + height - 2 - tileY;
            tile = 7;
          }
        } else if (y + 2 == top + height) {
          tileW = 2 < left + width - 2 - tileX ? 2 : left + width - 2 - tileX;
          tile = 5;
        }
        if (inBackBuffer)
          backGraphics.setClip(tileX, tileY, tileW, tileH);
        else
          screenGraphics.setClip(tileX, tileY, tileW, tileH);

        sprites[17].drawFrame(tile, x, y, 0);
      }

    }

    if (inBackBuffer)
      restoreBackClip();
    else
      restoreClip();

    sprites[17].drawFrame(corner ? 9 : 10, tipX, startY, 0);

    smallFont.setPalette(1);

    smallFont.drawWrapped(text, left + 3, top + 3, 20, width - 6, -1);
  }

  private static void drawSlotList() {
    sprites[19].drawFrame(2, 64, 124, 0);

    mainFont.setPalette(0);

    for (int i = 0; i < 4; i++) {
      int x = 55 + i * 6;

      if (codeDigits[i] != -1) {
        mainFont.drawString(new StringBuffer().append("").append(codeDigits[i]).toString(), x, 135, 33);
      }

      // The underscore under the active digit is drawn only while timeLeft is below 500, so it
      // blinks.
      if ((digitCursor != i) || (timeLeft < 500)) {
        mainFont.drawString("_", x, 139, 33);
      }
    }

    if (codeStatus != 3) {
      mainFont.setPalette(3);
      mainFont.drawText(getText(11), 64, 149, 33);
    }
  }

  private static void browseQuestionText() {
    if (!extraOptionOn) {
      return;
    }

    // Scrolling pushes timeLeft to the threshold that drawQuestionScreen uses to show the timer.
    // questionTextId is the message entry index and stays within 145..448.
    if ((keysPressed & 0x3000) != 0) {
      if (gameType == 3)
        timeLeft = 5999;
      else
        timeLeft = 7999;
      // step up or down, clamped to 145..448
      questionTextId = ((((keysPressed & 0x2000) != 0) ? questionTextId + 1 : questionTextId - 1) > 145 ? ((keysPressed & 0x2000) != 0) ? questionTextId + 1 : questionTextId - 1 : 145) < 448
        ? (((keysPressed & 0x2000) != 0) ? questionTextId + 1 : questionTextId - 1) > 145 ? ((keysPressed & 0x2000) != 0) ? questionTextId + 1 : questionTextId - 1 : 145
        : 448;
    }

    if ((keysPressed & 0x400) != 0)
      questionTextId = 145;
    if ((keysPressed & 0x800) != 0)
      questionTextId = 448;
  }

  private static void initSliderShots() {
    reactionAnim = new GameObject(1, new int[] {
      1
    }, 20, 64,
      80, 3000);

    markerAnim = new GameObject(1, new int[] {
      markerAction
    }, 22, 64, 80, 3000);

    handAnim = new GameObject(1, new int[] {
      12
    }, 23, 64, 77, 3000);

    resultAnim = new GameObject(1, new int[] {
      0
    }, 21,
      64, 80,
      3000);

    shooterSet = 3;
    sliderPos = 35 * 256;
    sliderY = sprites[20].frameOffsetY(1) + 80 - 15;
    barX = sprites[22].frameOffsetX(0) + 64 + 2;

    barWidth = 7;
    resultShown = false;
    rowFrame = 13;
    pairCount = 10;
    shotHits = new boolean[pairCount * 2];

    turnCount = 0;
    playerSide = 1;
    playerHits = 0;
    playerShots = 0;
    playerGoals = 0;
    opponentGoals = 0;
    hitTally = 0;
    missTally = 0;
    rolled = false;
    recorded = false;

    gamePhase = 4;

    createBackBuffer();
  }

  private static void releaseSliderShots() {
    reactionAnim = null;
    markerAnim = null;
    handAnim = null;
    shotHits = null;
  }

  private static void updateSliderShots() {
    if (gamePhase == 0) {
      handAnim.changeAction(0 + 4 * shooterSet);

      if ((keysPressed & 0x4020) != 0) {
        gamePhase = 1;
      }
    } else if (gamePhase == 1) {
      handAnim.changeAction(0 + 4 * shooterSet);
      if ((keysPressed & 0x4020) != 0) {
        // The slider position in pixels above its 35 px start (0..21) is scaled to 0..101.
        // Example: sliderPos 14336 gives 21 * 256 / 53 = 101.
        int percent = ((sliderPos >> 8) - 35 << 8) / 53;

        barHeight = 2 > 15 * percent / 100 ? 2 :

          15 * percent / 100;

        barY = sprites[22].frameOffsetY(0) + (214 - barHeight) / 2;

        setPosTarget(-50, 0, 0);

        gamePhase = 2;
      } else {
        advanceSlider();
      }
    } else if (gamePhase == 2) {
      stepPosition();
      handAnim.changeAction(0 + 4 * shooterSet);

      if ((scrollPos >> 8) == 0) {
        if ((keysPressed & 0x4020) != 0) {
          chooseResult();

          setPosTarget(0, -50, 0);

          captionId = -1;

          gamePhase = 3;
        } else {
          markerAnim.update();
        }

      }

    } else if (gamePhase == 3) {
      stepPosition();

      if (!resultAnim.isAnimationEnd()) {
        handAnim.changeAction(1 +
          4 * shooterSet);
      } else {
        if (captionId == -1) {
          captionId = shotResult == 0 ? randomRange(82, 86) :

            randomRange(86, 89);
        }

        handAnim.changeAction((shotResult == 0 ? 2 : 3) +

          4 * shooterSet);
      }

      if (resultAnim.frame >= 9) {
        reactionAnim.changeAction(reactionAction);
        resultShown = true;
      }

      recordRound();
      playShotSounds();

      if ((handAnim.action == 1 + 4 * shooterSet) &&

        (handAnim.frame >= 6)) {
        resultAnim.changeAction(shotResult);
        if ((handAnim.frame == 6) &&

          (handAnim.frameTick == 0)) {
          playSound(0, 30);
        }

      } else if ((handAnim.isAnimationEnd()) && (
        (handAnim.action == 2 +

          4 * shooterSet) || (handAnim
          .action == 3 +

          4 * shooterSet)))
      {

        if (roundResult != -1) {
          finishStage();
        } else {
          // tied after all pairs: switch to single-pair sudden death
          if ((turnCount == pairCount * 2) &&
            (playerGoals == opponentGoals)) {
            resetPairs();
          }

          resetShot();
          rolled = false;
          recorded = false;

          gamePhase = 4;
        }

        // Clearing backgroundCached makes the next paint rebuild the static layer, including the
        // updated score row.
        backgroundCached = false;
      }

    } else if (gamePhase == 4) {
      if ((keysPressed & 0x10000) != 0) {
        skipRound();
      } else {
        handAnim.update();
        if ((keysPressed & 0x4020) != 0) {
          handAnim.resetFrame();
          gamePhase = 5;
        }
      }
    } else if (gamePhase == 5) {
      if ((keysPressed & 0x10000) != 0) {
        skipRound();
      } else {
        handAnim.update();

        if ((handAnim.isAnimationEnd()) &&

          (handAnim.action == 0 +

          4 * shooterSet)) {
          rollResult();
        }

        if (resultAnim.isAnimationEnd()) {
          handAnim.setAction((shotResult == 0 ? 2 : 3) + 4 * shooterSet);
        }

        if (resultAnim.frame >= 9) {
          reactionAnim.changeAction(reactionAction);
          resultShown = true;
        }

        recordRound();

        playShotSounds();

        if ((handAnim.action == 1 + 4 * shooterSet) && (handAnim.frame >= 6)) {
          resultAnim.changeAction(shotResult);
          if ((handAnim.frame == 6) && (handAnim.frameTick == 0)) {
            playSound(0, 30);
          }
        } else if ((handAnim.isAnimationEnd()) &&

          ((handAnim.action == 2 +

          4 * shooterSet) || (handAnim
          .action == 3 +

          4 * shooterSet))) {
          endRound();
        }
      }
    }
  }

  private static void skipRound() {
    if (!rolled) {
      rollResult();
    }

    if (!recorded) {
      resultAnim.frame = 9;
      recordRound();
    }

    endRound();
  }

  private static void endRound() {
    if (roundResult != -1) {
      finishStage();

    } else {
      resetShot();
      gamePhase = 0;
    }
    backgroundCached = false;
  }

  private static void recordRound() {
    if (resultAnim.frame == 9) {
      shotHits[turnCount] = shotResult == 0;

      turnCount += 1;

      if (playerSide == 0)
        playerShots += 1;

      if (shotResult == 0) {
        if (playerSide == 0) {
          playerHits += 1;
          playerGoals += 1;
        } else {
          opponentGoals += 1;
        }

      }

      int playerShotsLeft = (pairCount * 2 - turnCount) / 2;
      int opponentShotsLeft = (pairCount * 2 - turnCount + (playerSide == 0 ? 0 : 1)) / 2;

      // decided once one side can no longer catch up
      if ((opponentShotsLeft < opponentGoals - playerGoals) ||
        (playerShotsLeft < playerGoals - opponentGoals)) {
        roundResult = (playerGoals > opponentGoals) ? 1 : 2;

      }

      recorded = (playerSide == 1);
    }
  }

  private static void playShotSounds() {
    if (resultAnim.frame == 9) {
      if ((shotResult == 1) || (shotResult == 2))
        playSound(0, 13);
    } else if (resultAnim.frame == 12) {
      if (shotResult == 0) {
        if (playerSide == 0)
          playSound(0, readRandomByte(playerWinSounds));
        else
          playSound(0, readRandomByte(opponentWinSounds));
      }
      else {
        if (playerSide == 0)
          playSound(0, readRandomByte(playerLossSounds));
        else
          playSound(0, readRandomByte(opponentLossSounds));
      }
    }
  }

  private static void resetShot() {
    advanceTurn(2);
    // Hand actions come in sets of four: +0 waiting, +1 shooting (the result shows from frame 6),
    // +2 after a hit, +3 after a miss. Side 0 uses the set picked by contestant, and side 1
    // always uses set 3.
    shooterSet = playerSide == 0 ? contestant : 3;

    handAnim.setAction(0 + 4 * shooterSet);
    resultAnim.resetFrame();
    markerAnim.resetFrame();

    reactionAnim.resetFrame();

    sliderPos = 35 * 256;
    resultShown = false;
  }

  private static void chooseResult()
  {
    int[] frameBounds = new int[4];

    sprites[22].getFrameBounds(frameBounds, markerAnim.action, markerAnim.frame, 64, 80, 0);

    int markerY = frameBounds[1];

    // The marker's rows 5..6 below frameBounds[1] must overlap the bar for a hit. Anything within
    // 10 px of the bar is a near miss, and the rest is a full miss.
    if ((markerY + 6 >= barY) &&
      (markerY + 5 <= barY + barHeight)) {
      shotResult = 0;

      reactionAction = 1;

      return;
    }

    if ((markerY + 6 >= barY - 10) &&
      (markerY + 5 <= barY + barHeight + 10))
    {
      shotResult = 1 + randomRange(0, 2);

      reactionAction = 2;

      return;
    }

    shotResult = 3 + randomRange(0, 2);

    reactionAction = 0;
  }

  private static void rollResult() {
    shotResult = randomRange(0, 100) <= biasThreshold ? 0 : randomRange(1, 4);

    if (shotResult == 0)
      hitTally += 1;
    else
      missTally += 1;

    // hitTally and missTally count results since the last forced result, not unbroken runs, because
    // a result of the other kind does not clear them. Passing maxHitTally forces a miss and passing
    // maxMissTally forces a hit.
    if (hitTally > maxHitTally) {
      shotResult = randomRange(1, 4);

      hitTally = 0;
      missTally += 1;
    } else if (missTally > maxMissTally) {
      shotResult = 0;

      missTally = 0;
      hitTally += 1;
    }

    // This uses the same result to reactionAction mapping as chooseResult: a hit gives 1, near
    // misses give 2, full misses give 0.
    if (shotResult == 0) {
      reactionAction = 1;
    } else if (shotResult < 3) {
      reactionAction = 2;
    } else {
      reactionAction = 0;
    }

    handAnim.setAction(1 + 4 * shooterSet);
    rolled = true;
  }

  private static void advanceSlider() {
    // sliderPos is 8.8 fixed point and advances 30 px per second. Example: 50 ms adds 384, or 1.5
    // px. It stops at 14336 (56 px), and the call after that wraps it back to 35 px.
    sliderPos = sliderPos == 14336 ? 35 * 256 :

      14336 < sliderPos + 1920 * 4 * frameDelta / 1000 ? 14336 :

      sliderPos + 1920 * 4 * frameDelta / 1000;
  }

  private static void resetPairs() {
    // Frame 9 is the single-pair row that drawShotMarks lays out separately.
    rowFrame = 9;
    turnCount = 0;
    pairCount = 1;

    shotHits = new boolean[pairCount * 2];

    playerGoals = 0;
    opponentGoals = 0;
    hitTally = 0;
    missTally = 0;
  }

  private static void paintSliderShots()
  {
    if (!backgroundCached) {
      Animation.setGraphics(backGraphics);

      sprites[6].drawFrame(0, 64, 80, 0);

      drawHud();
      drawShotMarks();

      // Frame 0 goes into the static layer except while a full-miss result (reactionAction 0) is
      // shown.
      if ((reactionAction != 0) ||
        (!resultShown) ||
        (gamePhase == 99))
      {
        sprites[20].drawFrame(0, 64, 80, 0);
      }

      backgroundCached = true;
    }

    Animation.setGraphics(screenGraphics);

    screenGraphics.drawImage(backBuffer, 0, 0, 0);

    if ((gamePhase == 0) || (gamePhase == 4)) {
      sprites[20].drawFrame(1, 64, 80, 0);

      mainFont.setPalette(0);

      mainFont.drawText(getText(gamePhase == 0 ?
        140 : 141),
        64, 80, 3);

      drawBlinkingText(38, 64, 95, mainFont, 3);
    }
    else if (gamePhase == 1) {
      sprites[20].drawFrame(1, 64, 80, 0);
      drawSlider();
    }
    else if (gamePhase == 2) {
      sprites[20].drawFrame(1, 64, 80, 0);
      drawSlider();
      drawBar();
    }
    else if (gamePhase == 3) {
      if (!resultAnim.isAnimationEnd()) {
        drawBar();
      }

      if (!resultShown) {
        sprites[20].drawFrame(1, 64, 80, 0);
      }

      if (handAnim.frame >= 6) {
        resultAnim.draw();
      }

      if (resultShown) {
        reactionAnim.draw();
      }

      if ((resultAnim.isAnimationEnd()) && (captionId != -1)) {
        mainFont.setPalette(0);
        mainFont.drawText(getText(captionId),
          64, 80, 3);
      }
    }
    else if (gamePhase == 5) {
      if (!resultShown) {
        sprites[20].drawFrame(1, 64, 80, 0);
      }

      if ((handAnim.action == 1 + 4 * shooterSet) && (handAnim.frame >= 6)) {
        resultAnim.draw();
      }

      if (resultShown) {
        reactionAnim.draw();
      }
    }
    else if (gamePhase == 99) {
      sprites[20].drawFrame(1, 64, 80, 0);
    }

    handAnim.draw();

    if (gamePhase == 99)
      drawAnnounce();
  }

  private static void drawBar()
  {
    sprites[22].drawFrame(0, 64 + (scrollPos >> 8), 80, 0);

    // The bar is filled pure green and slides with the frame by scrollPos >> 8.
    screenGraphics.setColor(65280);
    screenGraphics.fillRect(barX + (scrollPos >> 8), barY, barWidth, barHeight);

    markerAnim.draw(64 + (scrollPos >> 8), 80);
  }

  private static void drawSlider()
  {
    sprites[21].drawFrame(2, 128 - (sliderPos >> 8) - 15, sliderY, 0);
    sprites[21].drawFrame(2, sliderPos >> 8, sliderY, 0);
  }

  private static void drawShotMarks() {
    sprites[2].drawFrame(rowFrame, 64, 0, 0);
    int y = sprites[2].frameOffsetY(rowFrame);

    for (int i = 0; i < turnCount; i++) {
      int markY = i >= 10 ? y + 8 : y;
      int markX = rowFrame == 9 ? i % 2 == 0 ? 119 : 0 : (i % 2 == 0 ? 87 : 0) + i % 10 / 2 * 8;

      System.out.println(new StringBuffer().append("frameXO_X : ").append(
        String.valueOf(markX)).toString());

      sprites[2].drawFrame(shotHits[i] ? 15 : 16, markX, markY, 0);
    }
  }

  private static void initName() {
    cursorSprite = new GameObject(1, new int[] {
      0
    }, 25, 0,
      0, 3000);

    mainFont.setPalette(3);
    nameBuffer = "";
    while (nameBuffer.length() < 5) {
      nameBuffer = new StringBuffer().append(nameBuffer).append("_").toString();
    }
    nameSpacing = mainFont.textWidth(
      "_".getBytes(),
      -1, -1) + 4;
    nameStartX = 128 - nameSpacing * 4 >> 1;

    cursorIndex = 0;
    tapTimer = 0;

    setState(9);
  }

  private static void releaseName() {
    cursorSprite = null;
  }

  private static String getEnteredName() {
    String value = nameBuffer;
    while (value.indexOf("_") > -1) {
      value = value.replace('_', ' ');
    }

    value = value.trim();
    return value.length() > 0 ? value : null;
  }

  // Next letter in the cycle; the letters after A, O and U are looked up as special characters.
  private static char nextLetter(char current, char fallback, char lastLetter, boolean repeated) {
    // The next code point is used only while tapTimer runs, on a repeated press, and neither at
    // lastLetter nor on '_'. Otherwise fallback is used.
    char result = (tapTimer != 0) && (repeated) && (current != lastLetter) && (current != '_') ? (char)(current + '\001') :
      fallback;

    if ((current == 'A') && (result == 'B'))
      result = readChar(29);
    else if ((current == 'O') && (result == 'M'))
      result = readChar(30);
    else if ((current == 'U') && (result == 'V'))
      result = readChar(31);
    else if (result == readChar(29) + '\001')
      result = 'B';
    else if (result == readChar(30) + '\001')
      result = 'M';
    else if (result == readChar(31) + '\001')
      result = 'V';

    return result;
  }

    /**
     * The static layer is rendered once into the background image, and backgroundCached guards it.
     * Each frame copies that image and draws only the five letters and the cursor.
     */
    private static void drawNameEntry() {
        if (!backgroundCached) {
            Animation.setGraphics(backGraphics);
            fillRectColor(0, 0, 128, 160, 7829367);
            drawBevelRect(8, 16, 112, 128, false, true, 16505113, 0);
            sprites[25].drawFrame(1, 64, 80, 0);
            mainFont.setPalette(3);
            mainFont.drawText(getText(40), 64, 51, 3);
            smallFont.setPalette(1);
            smallFont.drawWrapped(getText(41), 64, 87, 17, 95, -1);
            Animation.setGraphics(screenGraphics);
            backgroundCached = true;
        }
        screenGraphics.drawImage(backBuffer, 0, 0, 0);
        for (int i = 0; i < 5; i++) {
            mainFont.drawString(nameBuffer.substring(i, i + 1), nameStartX + nameSpacing * i, 72, 3);
        }
        cursorSprite.draw(nameStartX + nameSpacing * cursorIndex, 72);
    }

    private static String currentPlayerName() {
        if (playMode == 1) {
            return profileName;
        }
        return playerName;
    }

    private static void handleLetterInput() {
        if (sprites[29] != null) {
            sprites[29].release();
            sprites[29] = null;
        }
        cursorSprite.update();
        if ((keysPressed & 0x4dffff) != 0 && (keysPressed & 0x3ff) == 0) {
            tapTimer = 0;
        }
        // Multi-tap timeout: once it runs out the cursor moves to the next letter
        if (tapTimer > 0) {
            tapTimer -= frameDelta;
            if (tapTimer <= 0) {
                cursorIndex = cursorIndex + 1 < 5 ? cursorIndex + 1 : 0;
                tapTimer = 0;
            }
        }
        if ((keysPressed & 0x2000) != 0) {
            cursorIndex = cursorIndex + 1 < 5 ? cursorIndex + 1 : 0;
            return;
        }
        if ((keysPressed & 0x1000) != 0) {
            cursorIndex = cursorIndex > 0 ? cursorIndex - 1 : 4;
            return;
        }
        if ((keysPressed & 0xc00) != 0) {
            char current;
            char replacement;
            if ((current = nameBuffer.charAt(cursorIndex)) == '_') {
                replacement = (keysPressed & 0x800) != 0 ? 'A' : 'Z';
            } else if ((keysPressed & 0x800) != 0 && current == 'A' || (keysPressed & 0x400) != 0 && current == 'B') {
                replacement = readChar(29);
            } else if ((keysPressed & 0x800) != 0 && current == readChar(29)) {
                replacement = 'B';
            } else if ((keysPressed & 0x400) != 0 && current == readChar(29)) {
                replacement = 'A';
            } else if ((keysPressed & 0x800) != 0 && current == 'O' || (keysPressed & 0x400) != 0 && current == 'P') {
                replacement = readChar(30);
            } else if ((keysPressed & 0x800) != 0 && current == readChar(30)) {
                replacement = 'P';
            } else if ((keysPressed & 0x400) != 0 && current == readChar(30)) {
                replacement = 'O';
            } else if ((keysPressed & 0x800) != 0 && current == 'U' || (keysPressed & 0x400) != 0 && current == 'V') {
                replacement = readChar(31);
            } else if ((keysPressed & 0x800) != 0 && current == readChar(31)) {
                replacement = 'V';
            } else if ((keysPressed & 0x400) != 0 && current == readChar(31)) {
                replacement = 'U';
            } else if (current == ((keysPressed & 0x800) != 0 ? 90 : 65)) {
                replacement = '_';
            } else {
                replacement = (char) (current + ((keysPressed & 0x800) != 0 ? 1 : -1));
            }
            // The name is rebuilt around the cursor, which assumes nameBuffer holds at least five
            // characters.
            nameBuffer = new StringBuffer().append(nameBuffer.substring(0, cursorIndex)).append(replacement)
                    .append(nameBuffer.substring(cursorIndex + 1, 5)).toString();
            return;
        }
        if ((keysPressed & 0x400000) != 0) {
            nameBuffer = new StringBuffer().append(nameBuffer.substring(0, cursorIndex)).append('_')
                    .append(nameBuffer.substring(cursorIndex + 1, 5)).toString();
            cursorIndex = 0 > cursorIndex - 1 ? 0 : cursorIndex - 1;
            return;
        }
        if ((keysPressed & 0x3ff) != 0) {
            boolean repeat = false;
            if (lastTapKey == keyToMask(lastKey)) {
                repeat = true;
            }
            if (!repeat && tapTimer > 0) {
                cursorIndex = cursorIndex + 1 < 5 ? cursorIndex + 1 : 0;
            }
            lastTapKey = keyToMask(lastKey);
            char current = nameBuffer.charAt(cursorIndex);
            if (lastTapKey == 2) {
                if (!repeat && tapTimer > 0) {
                    cursorIndex = cursorIndex - 1 < 0 ? 4 : cursorIndex - 1;
                }
                current = '_';
            } else if (lastTapKey == 4) {
                current = nextLetter(current, 'A', 'C', repeat);
            } else if (lastTapKey == 8) {
                current = nextLetter(current, 'D', 'F', repeat);
            } else if (lastTapKey == 16) {
                current = nextLetter(current, 'G', 'I', repeat);
            } else if (lastTapKey == 32) {
                current = nextLetter(current, 'J', 'L', repeat);
            } else if (lastTapKey == 64) {
                current = nextLetter(current, 'M', 'O', repeat);
            } else if (lastTapKey == 128) {
                current = nextLetter(current, 'P', 'S', repeat);
            } else if (lastTapKey == 256) {
                current = nextLetter(current, 'T', 'V', repeat);
            } else if (lastTapKey == 512) {
                current = nextLetter(current, 'W', 'Z', repeat);
            }
            nameBuffer = new StringBuffer().append(nameBuffer.substring(0, cursorIndex)).append(current)
                    .append(nameBuffer.substring(cursorIndex + 1, 5)).toString();
            tapTimer = 1000;
            return;
        }
        if ((keysPressed & 0x810000) != 0) {
            if (playMode == 1) {
                releaseName();
                if (!nameTileSelected) {
                    openMenu(1, 5, 1);
                    setState(5);
                    return;
                }
                nameTileSelected = false;
                setState(13);
                return;
            }
            releaseName();
            enterContestantSelect();
            return;
        }
        String entered;
        if (((keysPressed & 0x8000) != 0 || (keysPressed & 0x4000) != 0) && (entered = getEnteredName()) != null) {
            if (playMode == 1) {
                profileName = entered;
            } else {
                playerName = entered;
            }
            // For playMode 1 the name goes to the profile and is saved before category
            // selection. Otherwise it becomes the player name and the rounds start.
            if (playMode == 1) {
                packSaveData();
                releaseName();
                if (!nameTileSelected) {
                    enterCategorySelect();
                    return;
                }
                setState(13);
                return;
            }
            releaseName();
            startRounds();
        }
    }

    private static void startRounds() {
        if (sprites[29] != null) {
            sprites[29].release();
            sprites[29] = null;
        }
        roundResult = -1;
        if (roundIndex == -1) {
            advancePending = true;
            lossStreak = 0;
            openDialogue(2, 10);
            return;
        }
        setState(11);
    }

    private static void cardTable() {
        rounds = new int[][]{{0, 1, -1}, {4, 1, -1}, {1, 1, -1}, {2, 1, -1}, {5, 1, -1}, {3, 1, -1}, {4, 1, -1},
                {5, 1, -1}, {1, 1, -1}, {5, 1, -1}, {3, 1, -1}, {4, 1, -1}, {0, 1, -1}, {3, 1, -1}, {1, 1, -1},
                {-1, 1, -1}};
    }

    private static void configureTurns() {
        if (advancePending) {
            roundIndex++;
            advancePending = false;
        }
        gameType = rounds[roundIndex][0];
        packSaveData();
        setState(4);
    }

    private static void finishTurn() {
        advancePending = true;
        rounds[roundIndex][2] = roundResult;
        resetPosTarget();
        setPosTarget(94, 78, 0);
        int critical = 0;
        if (roundResult == 1) {
            playerScore += roundIndex + 1;
            if (opponentScore + roundIndex + 1 >= 61) {
                critical = 1;
            }
            lossStreak = 0;
        } else if (roundResult == 2) {
            opponentScore += roundIndex + 1;
            if (playerScore + roundIndex + 1 >= 61) {
                critical = 1;
            }
            lossStreak++;
        }
        if (playerScore < 61 && opponentScore < 61) {
            openDialogue(critical != 0 ? 5 : roundResult == 1 ? 0 : 1, 11);
            return;
        }
        if (roundIndex == 15) {
            endGame();
            return;
        }
        setState(11);
    }

    private static void resetMatch() {
        roundIndex = -1;
        contestant = 0;
        playerName = "";
        playerScore = 0;
        opponentScore = 0;
        difficulty = 1;
        cardTable();
        rounds[15][0] = 1;
        shuffleRows(rounds, 15);
    }

    private static void handleScoreInput() {
        if ((roundResult == -1 || scrollPos == scrollTarget) && (keysPressed & 0x4020) != 0) {
            if (playerScore < 61 && opponentScore < 61) {
                // After three losses in a row, a lower difficulty is offered while difficulty is
                // above 0.
                if (lossStreak >= 3 && difficulty > 0) {
                    openMenu(11, 24);
                    setState(5);
                    return;
                }
                prepareNextRound();
                return;
            }
            endGame();
        }
    }

    private static void prepareNextRound() {
        if (playerScore + roundIndex + (advancePending ? 2 : 1) < 61
                && opponentScore + roundIndex + (advancePending ? 2 : 1) < 61) {
            setState(12);
        } else if (roundIndex + (advancePending ? 1 : 0) == 15) {
            openDialogue(8, 12);
        } else {
            openDialogue(4, 12);
        }
        delayTimer = 2500;
    }

    private static void endGame() {
        if (playerScore >= 61) {
            int bonus = multiplier * 500000;
            int found = 0;
            for (int slot = 0; slot < 5; slot++) {
                if (currentPlayerName().equals(bestNames[slot].trim())) {
                    bestScores[slot] += bonus;
                    found = 1;
                    int target = 0;
                    while (true) {
                        if (target >= slot) {
                            break;
                        }
                        if (bestScores[target] <= bestScores[slot]) {
                            int movedScore = bestScores[target];
                            String movedName = bestNames[target];
                            bestScores[target] = bestScores[slot];
                            bestNames[target] = bestNames[slot];
                            for (int k = slot; k > target + 1; k--) {
                                bestScores[k] = bestScores[k - 1];
                                bestNames[k] = bestNames[k - 1];
                            }
                            bestScores[target + 1] = movedScore;
                            bestNames[target + 1] = movedName;
                            break;
                        }
                        target++;
                    }
                    break;
                }
            }
            if (found == 0) {
                for (int slot = 0; slot < 5; slot++) {
                    if (bonus >= bestScores[slot]) {
                        int movedScore = bestScores[slot];
                        String movedName = bestNames[slot];
                        bestScores[slot] = bonus;
                        bestNames[slot] = currentPlayerName();
                        for (int k = 4; k > slot + 1; k--) {
                            bestScores[k] = bestScores[k - 1];
                            bestNames[k] = bestNames[k - 1];
                        }
                        if (slot + 1 < 5) {
                            bestScores[slot + 1] = movedScore;
                            bestNames[slot + 1] = movedName;
                        }
                        break;
                    }
                }
            }
            matchesWon++;
            multiplier = 1;
        } else {
            multiplier++;
        }
        packSaveData();
        openDialogue(playerScore >= 61 ? 6 : 7, 18);
    }

    private static void drawTotal(int score, int x, int y) {
        int clipX = screenGraphics.getClipX();
        int clipY = screenGraphics.getClipY();
        int clipWidth = screenGraphics.getClipWidth();
        int clipHeight = screenGraphics.getClipHeight();
        int barX = x + 1;
        int barY = y + 1;
        int barWidth;
        if ((barWidth = 29 * score / 61) < 2 && barWidth < score) {
            barWidth = score;
        }
        sprites[25].drawFrame(29, x, y, 0);
        screenGraphics.setClip(barX, barY, barWidth, 5);
        sprites[25].drawFrame(30, x, y, 0);
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawNumber(int value, int x, int y) {
        int[] digits = new int[2];
        int divisor = 1;
        for (int i = 0; i < 2; i++) {
            digits[2 - i - 1] = value % (divisor * 10) / divisor;
            divisor *= 10;
        }
        // Leading zero is skipped, the last digit is always drawn
        for (int i = 0; i < 2; i++) {
            if (digits[i] > 0 || i == 1) {
                sprites[25].drawFrame(19 + digits[i], x + i * 11 + 5, y, 0);
            }
        }
    }

    private static void updateDelay() {
        delayTimer = delayTimer - frameDelta > 0 ? delayTimer - frameDelta : 0;
        if (delayTimer <= 0) {
            configureTurns();
        }
    }

    private static void drawIntro() {
        if (!backgroundCached) {
            Animation.setGraphics(backGraphics);
            fillRectColor(0, 0, 128, 160, 7829367);
            sprites[25].drawFrame(34, 64, 80, 0);
            Animation.setGraphics(screenGraphics);
            backgroundCached = true;
        }
        screenGraphics.drawImage(backBuffer, 0, 0, 0);
        mainFont.setPalette(0);
        titleFont.drawString(new StringBuffer().append(new String(getText(121))).append(" ")
                .append(roundIndex + (advancePending ? 2 : 1)).toString(), 64, 75, 33);
        String text;
        if (roundIndex + (advancePending ? 1 : 0) == 15) {
            text = new String(getText(108));
        } else {
            text = new String(getText(102 + rounds[roundIndex + (advancePending ? 1 : 0)][0]));
        }
        mainFont.setPalette(0);
        mainFont.drawString(text, 64, 80, 17);
    }

    private static void updateShowOver() {
        if ((keysPressed & 0x4dffff) != 0) {
            // When interrupted, menu 1 is opened and pushed, and text 32 is shown in state 91
            // instead of proceeding.
            if (GameStatus.isInterrupted()) {
                openMenu(1, 5);
                pushMenu();
                prepareText(new String(getText(32)));
                setState(91);
                return;
            }
            openMenu(1, 5);
            enterHelp();
        }
    }

    private static void drawShowOver() {
        if (!backgroundCached) {
            Animation.setGraphics(backGraphics);
            fillRectColor(0, 0, 128, 160, 7829367);
            mainFont.setPalette(3);
            mainFont.drawText(getText(25), 64, 80, 3);
            Animation.setGraphics(screenGraphics);
            backgroundCached = true;
        }
        screenGraphics.drawImage(backBuffer, 0, 0, 0);
        drawBlinkingText(20, 64, 140, mainFont, 3);
    }

    private static void drawAnnounce() {
        if (roundResult != -1) {
            sprites[25].frameOffsetY(34);
            sprites[25].frameHeight(34);
            sprites[25].drawFrame(34, 64, 80, 0);
            if (resultPage == 0) {
                if (roundResult == 1) {
                    titleFont.setPalette(0);
                    titleFont.drawText(getText(123 + roundResult), 64, 80, 3);
                } else {
                    mainFont.setPalette(3);
                    mainFont.drawText(getText(123 + roundResult), 64, 80, 3);
                }
            } else if (resultPage == 1) {
                int textY = 62;
                if (!extraLine || !newRecord) {
                    textY = 80;
                }
                mainFont.setPalette(3);
                if (newRecord) {
                    mainFont.drawText(getText(144), 64, textY, 3);
                }
            }
        }
        drawBlinkingText(38, 64, 153, mainFont, 3);
    }

    private static void drawScoreBoard() {
        if (!backgroundCached) {
            Animation.setGraphics(backGraphics);
            fillRectColor(0, 0, 128, 160, 7829367);
            drawBevelRect(8, 16, 112, 128, false, true, 16505113, 0);
            mainFont.drawText(getText(488), 64, 20, 17);
            Animation.setGraphics(screenGraphics);
            backgroundCached = true;
        }
        screenGraphics.drawImage(backBuffer, 0, 0, 0);
        for (int i = 0; i < 8; i++) {
            sprites[25].drawFrame(2 + (i > roundIndex - (advancePending ? 0 : 1) ? i + 1 : 0), 32 + i * 8, 38, 0);
        }
        for (int i = 8; i < 15; i++) {
            sprites[25].drawFrame(2 + (i > roundIndex - (advancePending ? 0 : 1) ? i + 1 : 0), 36 + (i - 8) * 8, 46,
                    0);
        }
        mainFont.setPalette(3);
        mainFont.drawString(currentPlayerName(), 38, 60, 17);
        mainFont.drawText(getText(56), 89, 60, 17);
        sprites[25].drawFrame(18, 23, 75, 0);
        sprites[25].drawFrame(18, 74, 75, 0);
        drawTotal(playerScore, 23, 95);
        drawTotal(opponentScore, 74, 95);
        for (int i = 0; i < 15; i++) {
            sprites[25].drawFrame(2 + (rounds[i][2] == 1 ? i + 1 : 0), 15 + i % 5 * 8, 110 + i / 5 * 8, 0);
            sprites[25].drawFrame(2 + (rounds[i][2] == 2 ? i + 1 : 0), 74 + i % 5 * 8, 110 + i / 5 * 8, 0);
        }
        if (roundResult == -1) {
            drawNumber(opponentScore, 74, 78);
            drawNumber(playerScore, 23, 78);
        } else {
            int fixedScore = roundResult == 1 ? opponentScore : playerScore;
            int fixedX = roundResult == 1 ? 74 : 23;
            int movingScore = opponentScore + playerScore - fixedScore;
            int movingX = 97 - fixedX;
            int clipX = screenGraphics.getClipX();
            int clipY = screenGraphics.getClipY();
            int clipWidth = screenGraphics.getClipWidth();
            int clipHeight = screenGraphics.getClipHeight();
            int movingClipX = movingX + 1;
            drawNumber(fixedScore, fixedX, 78);
            // The winner's total rolls from the old value to the new one
            screenGraphics.setClip(movingClipX, 76, 29, 17);
            drawNumber(movingScore - roundIndex - 1, movingX, (scrollPos >> 8) - 15);
            drawNumber(movingScore, movingX, scrollPos >> 8);
            screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
            stepPosition();
        }
        if (roundResult == -1 || scrollPos == scrollTarget) {
            drawBlinkingText(38, 64, 153, mainFont, 3);
        }
    }

    private static void drawHighlightBar(int y) {
        y -= 6;
        // In state 13 this is called while the cached background is being built, so it draws into
        // backGraphics instead of screenGraphics. The 13 px bar starts 6 px above y.
        if (state == 13) {
            backGraphics.setColor(16505113);
            backGraphics.fillRect(14, y, 100, 13);
            backGraphics.setColor(16382457);
            backGraphics.drawRect(14, y, 100, 13);
            return;
        }
        screenGraphics.setColor(16505113);
        screenGraphics.fillRect(14, y, 100, 13);
        screenGraphics.setColor(16382457);
        screenGraphics.drawRect(14, y, 100, 13);
    }

    private static void enterCategorySelect() {
        categoryCursor = new GameObject(1, new int[]{0}, 27, 0, 0, 3000);
        selectionFrame = new GameObject(1, new int[]{6}, 27, 0, 0, 3000);
        nameTileMarker = new GameObject(1, new int[]{7}, 27, 64, 80, 3000);
        openPack("/6");
        spriteLoadMask[27] = 268435455;
        prepareLayer(27, 3);
        closePack();
        cellWidth = sprites[27].frameWidth(0);
        cellHeight = sprites[27].frameHeight(0);
        gridLeft = 128 - 3 * cellWidth - 2 >> 1;
        gridTop = 160 - 2 * cellHeight - 1 + 13 - 15 >> 1;
        gameType = 0;
        nameTileSelected = false;
        setState(13);
    }

    private static void releaseCategorySelect() {
        categoryCursor = null;
        selectionFrame = null;
        nameTileMarker = null;
        if (sprites[27] != null) {
            sprites[27].release();
            sprites[27] = null;
        }
        nameTileSelected = false;
    }

    private static void updateCategorySelect() {
        if ((keysPressed & 0x10000) != 0) {
            releaseCategorySelect();
            openMenu(1, 5, 1);
            setState(5);
            return;
        }
        if (!nameTileSelected) {
            if ((keysPressed & 0xc020) != 0) {
                if (isCategoryAvailable(gameType)) {
                    playSound(0, 29);
                    releaseCategorySelect();
                    setState(4);
                    return;
                }
            } else if ((keysPressed & 0x404) != 0) {
                gameType -= 3;
            } else if ((keysPressed & 0x900) != 0) {
                gameType += 3;
            } else if ((keysPressed & 0x1010) != 0) {
                gameType--;
            } else if ((keysPressed & 0x2040) != 0) {
                gameType++;
            }
            // Leaving the 3x2 grid moves the selection to the name tile
            if (!nameTileSelected && (gameType < 0 || gameType >= 6)) {
                nameTileSelected = true;
            }
            if (gameType < 0) {
                gameType = 6 + gameType;
            }
            gameType %= 6;
        } else {
            if ((keysPressed & 0xc020) != 0) {
                playSound(0, 29);
                initName();
                return;
            }
            if ((keysPressed & 0x3d54) != 0) {
                nameTileSelected = false;
                // Leaving the name tile with the right key and no up key restarts at category
                // 0. Other directions keep the wrapped category.
                if ((keysPressed & 0x404) == 0 && (keysPressed & 0x2040) != 0) {
                    gameType = 0;
                }
            }
        }
        if ((keysPressed & 0x3d54) != 0) {
            playSound(0, -1);
        }
        selectionFrame.update();
        categoryCursor.changeAction(gameType);
        if (nameTileSelected) {
            nameTileMarker.update();
        }
    }

    private static void drawCategorySelect() {
        if (!backgroundCached) {
            Animation.setGraphics(backGraphics);
            fillRectColor(0, 0, 128, 160, 7829367);
            drawBevelRect(8, 16, 112, 128, true, true, 4739152, 0);
            titleFont.drawText(getText(63), 64, titleFont.getLineHeight() - 7, 17);
            drawHighlightBar(gridTop - 20);
            System.out.println("HAHAHA!!!");
            for (int i = 0; i < 6; i++) {
                int x = gridLeft + i % 3 * (cellWidth + 1);
                int y = gridTop + i / 3 * (cellHeight + 1);
                sprites[27].drawFrame(isCategoryAvailable(i) ? i : 20, x, y, 0);
            }
            sprites[27].drawFrame(21, 64, 80, 0);
            Animation.setGraphics(screenGraphics);
            backgroundCached = true;
        }
        screenGraphics.drawImage(backBuffer, 0, 0, 0);
        mainFont.setPalette(3);
        mainFont.drawString(nameTileSelected ? currentPlayerName() : new String(getText(102 + gameType)), 64,
                gridTop - 20, 3);
        if (!nameTileSelected) {
            int x = gridLeft + gameType % 3 * (cellWidth + 1);
            int y = gridTop + gameType / 3 * (cellHeight + 1);
            if (isCategoryAvailable(gameType)) {
                categoryCursor.draw(x, y);
            }
            selectionFrame.draw(x, y);
        }
        if (nameTileSelected) {
            nameTileMarker.draw();
        }
        mainFont.drawText(getText(28), 64, sprites[27].frameOffsetY(21) + 86 + 0, 3);
    }

    private static boolean isCategoryAvailable(int categoryId) {
        for (int i = 0; i < 15; i++) {
            if (rounds[i][0] == categoryId) {
                if (rounds[i][1] == 1) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    private static void openPages(int page) {
        pageMarker = new GameObject(1, new int[]{0}, 28, 64, 86, 3000);
        pageIndex = page;
        footerY = sprites[28].frameOffsetY(0) + 80 + 4 + 6;
        pushMenu();
        setState(14);
    }

    private static void updatePages() {
        if ((keysPressed & 0x3050) != 0) {
            pageIndex += (keysPressed & 0x1010) != 0 ? -1 : 1;
        }
        if (pageIndex < 0) {
            pageIndex = 5;
        } else if (pageIndex == 6) {
            pageIndex = 0;
        }
        pageMarker.update();
        if ((keysPressed & 0x10000) != 0) {
            closePages();
            popMenu();
            setState(5);
        }
    }

    private static void closePages() {
        pageMarker = null;
    }

    private static void drawPages() {
        // The static part is drawn once into backBuffer, and each frame only copies it. The
        // target must be set back to screenGraphics afterwards. Clearing backgroundCached
        // forces a redraw.
        if (!backgroundCached) {
            Animation.setGraphics(backGraphics);
            fillRectColor(0, 0, 128, 160, 0x777777);
            drawBevelRect(8, 16, 112, 128, false, true, 0xFBD919, 0);
            sprites[25].drawFrame(1, 64, 80, 0);
            Animation.setGraphics(screenGraphics);
            backgroundCached = true;
        }
        screenGraphics.drawImage(backBuffer, 0, 0, 0);
        mainFont.setPalette(3);
        mainFont.drawText(getText(102 + pageIndex), 64, 3, 17);
        smallFont.setPalette(1);
        smallFont.drawWrapped(getText(449 + pageIndex), 64, 85, 3, 90, -1);
        smallFont.setPalette(3);
        smallFont.drawString("/", 64, footerY, 3);
        smallFont.drawString("" + (pageIndex + 1), 62, footerY, 10);
        smallFont.drawString("6", 66, footerY, 6);
        pageMarker.draw();
    }

    private static void configureIntroActor(int firstAction, int firstY, int firstDelay, int firstHint, int firstHintY,
            int secondAction, int secondY, int secondDelay, int secondHint, int secondHintY, int lastAction, int lastY) {
        mainActor = new GameObject(1, new int[]{firstAction}, 28, 64, firstY, 0);
        delayTimer = firstDelay;
        pendingHint = firstHint;
        hintY = firstHintY;
        nextAction = secondAction;
        nextY = secondY;
        nextTimer = secondDelay;
        nextHint = secondHint;
        nextHintY = secondHintY;
        actorTargetFrame = lastAction;
        finalY = lastY;
    }

    private static void startIntroActor(int action, int y) {
        configureIntroActor(action, y, -1, -1, -1, -1, -1, -1, -1, -1, action, y);
    }

    private static void updateIntroActor(byte nextPhase) {
        // On the final action: wait for it to end, or for 0x10000 to skip it.
        if (mainActor.action == actorTargetFrame) {
            if (mainActor.isAnimationEnd() || (keysPressed & 0x10000) != 0) {
                gamePhase = nextPhase;
            } else {
                mainActor.update();
            }
        } else if ((keysPressed & 0x10000) == 0
                && (delayTimer != 0 || mainActor.action != nextAction && nextAction >= 0)) {
            if (delayTimer == 0) {
                mainActor.setAction(nextAction);
                mainActor.posY = nextY << 8;
                delayTimer = nextTimer;
                pendingHint = nextHint;
                hintY = nextHintY;
            } else {
                mainActor.update();
            }
        } else {
            mainActor.setAction(actorTargetFrame);
            mainActor.posY = finalY << 8;
        }
        delayTimer = delayTimer - frameDelta > 0 ? delayTimer - frameDelta : 0;
    }

    private static void drawIntroActor() {
        mainActor.draw();
        if (mainActor.action != actorTargetFrame && pendingHint >= 0) {
            mainFont.setPalette(0);
            mainFont.drawWrapped(getText(pendingHint), 64, hintY, 3, 128, -1);
        }
    }

    private static void enterStatsScreen() {
        pageMarker = new GameObject(1, new int[]{0}, 28, 64, 86, 3000);
        statsPage = 0;
        footerY = sprites[28].frameOffsetY(0) + 80 + 4 + 6 + 0;
        pushMenu();
        setState(15);
    }

    private static void initTable() {
        tableCells = new int[37][2];
    }

    private static void clearCursor() {
        pageMarker = null;
    }

    private static void updateStats() {
        // Keys 0x1010 step back and the other bits in 0x3050 step forward. Stepping wraps at both
        // ends of statsPageCount.
        if ((keysPressed & 0x3050) != 0) {
            statsPage += (keysPressed & 0x1010) != 0 ? -1 : 1;
        }
        if (statsPage < 0) {
            statsPage = statsPageCount - 1;
        } else if (statsPage == statsPageCount) {
            statsPage = 0;
        }
        pageMarker.update();
        if ((keysPressed & 0x10000) != 0) {
            clearCursor();
            popMenu();
            setState(5);
        }
    }

    private static void drawBlankScreen() {
        // fill screen
        backGraphics.setColor(0x90A8A8);
        backGraphics.fillRect(0, 0, 128, 160);
        // screen borders
        drawBevelRect(8, 16, 112, 128, false, true, 0x08B4F8, 0);
    }

    private static void drawRecords() {
        if (!backgroundCached) {
            Animation.setGraphics(backGraphics);
            drawBlankScreen();
            Animation.setGraphics(screenGraphics);
            backgroundCached = true;
        }
        screenGraphics.drawImage(backBuffer, 0, 0, 0);
        if (recordsMode == 1) {
            if (statsPage == 0) {
                // best players
                mainFont.setPalette(3);
                if (bestScores[0] != 0) {
                    int pos = 20;
                    mainFont.drawWrapped(getText(110), 11, 20, 20, 32, -1);
                    mainFont.drawWrapped(getText(111), 117, 20, 24, 32, -1);
                    mainFont.setPalette(0);
                    pos += 14;
                    for (int rank = 0; rank < 5; rank++) {
                        pos += 15;
                        mainFont.drawString("" + (rank + 1) + ". " + bestNames[rank], 11, pos, 20);
                        mainFont.drawString(formatNumber(bestScores[rank]) + " $", 117, pos, 24);
                    }
                } else {
                    mainFont.drawWrapped(getText(109), 64, 80, 3, 64, -1);
                }
            } else {
                // statistics
                mainFont.setPalette(3);
                mainFont.drawText(getText(102 + statsPage - 1), 64, 20, 17);
                int lineStep;
                int lineY;
                if (STAT_ROW_TEXTS[statsPage - 1].length == 1) {
                    lineStep = 15;
                    lineY = 60;
                } else {
                    lineStep = 10;
                    lineY = 50;
                }
                // Each row has 3 records, read at s * 3 + r. This matches the 3 *
                // STAT_ROW_TEXTS[s].length slots made in initRecords.
                for (int s = 0; s < STAT_ROW_TEXTS[statsPage - 1].length; s++) {
                    mainFont.setPalette(2);
                    mainFont.drawText(getText(STAT_ROW_TEXTS[statsPage - 1][s]), 64, lineY, 17);
                    lineY += (lineStep << 2) / 3;
                    mainFont.setPalette(0);
                    for (int r = 0; r < 3; r++) {
                        String label = new String(getText(45 + r)) + ": ";
                        mainFont.drawString(label, 64, lineY, 10);
                        int type = recordType(statsPage - 1);
                        String valueText;
                        if (type == 2) {
                            // time as mm:ss,hh
                            int mm = recordValues[statsPage - 1][s * 3 + r] / 60000;
                            int ss = recordValues[statsPage - 1][s * 3 + r] % 60000 / 1000;
                            int hh = recordValues[statsPage - 1][s * 3 + r] % 60000 % 1000 / 10;
                            valueText = "" + (mm > 9 ? "" : "0") + mm + ":"
                                    + (ss > 9 ? "" : "0") + ss + "," + (hh > 9 ? "" : "0") + hh;
                        } else {
                            valueText = "" + recordValues[statsPage - 1][s * 3 + r];
                        }
                        if (type == 1) {
                            valueText = valueText + "%";
                        }
                        if (recordValues[statsPage - 1][s * 3 + r] != 0) {
                            valueText = valueText + " - " + recordNotes[statsPage - 1][s * 3 + r];
                        }
                        mainFont.drawString(valueText, 64, lineY, 6);
                        lineY += lineStep;
                    }
                }
            }
        }
        // page number
        smallFont.setPalette(0);
        smallFont.drawString("/", 64, footerY, 3);
        smallFont.drawString("" + (statsPage + 1), 62, footerY, 10);
        smallFont.drawString("" + statsPageCount, 66, footerY, 6);
        pageMarker.draw();
    }

    private static void initRecords() {
        // The rows created here are replaced in the loop by arrays sized to STAT_ROW_TEXTS.
        // STAT_ROW_TEXTS needs at least 6 entries.
        recordValues = new int[6][3];
        recordNotes = new String[6][3];
        bestScores = new int[5];
        bestNames = new String[5];
        for (int s = 0; s < 6; s++) {
            recordValues[s] = new int[3 * STAT_ROW_TEXTS[s].length];
            recordNotes[s] = new String[3 * STAT_ROW_TEXTS[s].length];
            for (int i = 0; i < recordValues[s].length; i++) {
                recordValues[s][i] = 0;
                recordNotes[s][i] = "";
            }
        }
        for (int s = 0; s < 5; s++) {
            bestScores[s] = 0;
            bestNames[s] = "";
        }
    }

    private static void openDialogue(int dialogue, int nextState) {
        openPack("/6");
        spriteLoadMask[26] = 0x0FFFFFFF;
        prepareLayer(26, 2);
        closePack();
        openPack("/4");
        spriteLoadMask[5] = 0x0FFFFFFF;
        prepareLayer(5, 3);
        spriteLoadMask[17] = 0x0FFFFFFF;
        prepareLayer(17, 15);
        closePack();
        hostAnim = new GameObject(1, new int[]{0}, 26, 64, 80, 3000);
        rivalAnim = new GameObject(1, new int[]{1}, 26, 64, 80, 3000);
        contestantAnim = new GameObject(1, new int[]{2 + contestant}, 26, 64, 80, 3000);
        dialogueId = dialogue;
        returnState = nextState;
        dialoguePage = 0;
        if (dialogueId == 0) {
            queueMessage(randomRange(455, 458), 0);
            queueMessage(randomRange(461, 464), 1);
            playSound(1, 7);
        } else if (dialogueId == 1) {
            queueMessage(randomRange(458, 461), 0);
            queueMessage(randomRange(464, 467), 1);
            playSound(1, 7);
        } else if (dialogueId == 2) {
            queueMessage(467, 0);
            queueMessage(468, 0);
            playSound(0, 37);
            followUpSoundPending = true;
        } else if (dialogueId == 3) {
            queueMessage(469, 0);
            queueMessage(470, 0);
            queueMessage(471, 0);
            queueMessage(472, 0);
            queueMessage(473, 0);
            queueMessage(474, 0);
            queueMessage(475, 0);
            queueMessage(476, 0);
        } else if (dialogueId == 4) {
            if (playerScore + roundIndex + (advancePending ? 2 : 1) >= 61 && opponentScore + roundIndex + (advancePending ? 2 : 1) >= 61) {
                queueMessage(480, 0);
                queueMessage(481, 0);
            } else if (playerScore + roundIndex + (advancePending ? 1 : 0) >= 61 && rounds[roundIndex + (advancePending ? 0 : -1)][2] == 2
                    || opponentScore + roundIndex + (advancePending ? 1 : 0) >= 61
                            && rounds[roundIndex + (advancePending ? 0 : -1)][2] == 1) {
                // The parity of the upcoming round index picks text 478 or 479.
                queueMessage(478 + (roundIndex + (advancePending ? 1 : 0)) % 2, 0);
            } else {
                queueMessage(477, 0);
            }
        } else if (dialogueId == 5) {
            queueMessage(482, 0);
        } else if (dialogueId == 6) {
            queueMessage(483, 0);
            playSound(1, 9);
        } else if (dialogueId == 7) {
            queueMessage(484, 0);
            queueMessage(485, 0);
            playSound(1, 9);
        } else if (dialogueId == 8) {
            queueMessage(486, 0);
            queueMessage(487, 0);
        }
        setState(16);
    }

    private static void closeDialogue() {
        if (sprites[26] != null) {
            sprites[26].release();
            sprites[26] = null;
        }
        if (sprites[5] != null) {
            sprites[5].release();
            sprites[5] = null;
        }
        if (sprites[17] != null) {
            sprites[17].release();
            sprites[17] = null;
        }
        hostAnim = null;
        rivalAnim = null;
        contestantAnim = null;
        queuedMessages = new String[10];
        queuedKinds = new int[10];
        dialoguePageCount = 0;
        if (returnState == 18) {
            if (!GameStatus.isActive()) {
                openMenu(1, 5);
                enterHelp();
            } else {
                setState(returnState);
            }
        } else {
            setState(returnState);
        }
        if ((menuType == 1 || menuType == 2 || menuType == 13) && (dialogueId == 6 || dialogueId == 7)
                && returnState == 5) {
            playSound(1, 9);
        }
        if (returnState == 18) {
            backgroundCached = false;
        }
        followUpSoundPending = false;
    }

    /** Formats a number with a dot between each group of three digits. */
    private static String formatNumber(int value) {
        String digits = "" + value;
        String groups = "";
        int length;
        for (length = digits.length(); length - 3 > 0; length -= 3) {
            groups = "." + digits.substring(length - 3, length) + groups;
        }
        return digits.substring(0, length) + groups;
    }

    private static void queueMessage(int textId, int kind) {
        // at most 10 messages
        if (dialoguePageCount < 10) {
            String phrase = new String(getText(textId));
            int pos;
            // Every "XXXXXX" is replaced by currentPlayerName() and every "YYY" by multiplier *
            // 500000 with dot grouping. A multiplier of 3 reads "1.500.000".
            while (phrase.indexOf("XXXXXX") >= 0) {
                pos = phrase.indexOf("XXXXXX");
                phrase = phrase.substring(0, pos) + currentPlayerName() + phrase.substring(pos + 6, phrase.length());
            }
            String score;
            while (phrase.indexOf("YYY") >= 0) {
                score = formatNumber(multiplier * 500000);
                pos = phrase.indexOf("YYY");
                phrase = phrase.substring(0, pos) + score + phrase.substring(pos + 3, phrase.length());
            }
            queuedMessages[dialoguePageCount] = phrase;
            queuedKinds[dialoguePageCount] = kind;
            dialoguePageCount++;
        }
    }

    private static void updateDialogue() {
        if (dialoguePage == dialoguePageCount && dialogueId == 6) {
            contestantAnim.update();
        } else if (queuedKinds[dialoguePage] == 0) {
            hostAnim.update();
        } else {
            rivalAnim.changeAction(queuedKinds[dialoguePage]);
        }
        if (followUpSoundPending && !isSoundPlaying() && stateFrames > 5) {
            followUpSoundPending = false;
            playSound(0, 31);
        }
        if ((keysPressed & 0x8000) != 0 || (keysPressed & 0x4020) != 0) {
            if (dialoguePage < dialoguePageCount) {
                dialoguePage++;
                hostAnim.resetFrame();
                rivalAnim.resetFrame();
            }
            // After the last message, dialogue 6 also waits for the contestant's animation to end
            // before closing.
            if (dialoguePage == dialoguePageCount && (dialogueId != 6 || contestantAnim.isAnimationEnd())) {
                closeDialogue();
            }
        }
        // The skip key ends the dialogue early only while more than one message remains, or in
        // dialogue 6 while the contestant's animation is still running.
        if ((keysPressed & 0x810000) != 0 && (dialogueId != 6 && dialoguePage < dialoguePageCount - 1
                || dialogueId == 6 && !contestantAnim.isAnimationEnd())) {
            closeDialogue();
        }
    }

    private static void drawDialogue() {
        if (!backgroundCached) {
            Animation.setGraphics(backGraphics);
            sprites[5].drawFrame(0, 64, 80, 0);
            Animation.setGraphics(screenGraphics);
            backgroundCached = true;
        }
        screenGraphics.drawImage(backBuffer, 0, 0, 0);
        if (dialoguePage < dialoguePageCount) {
            if (queuedKinds[dialoguePage] == 0) {
                drawBubble(queuedMessages[dialoguePage], false, sprites[26].frameOffsetX(8) + 64,
                        sprites[26].frameOffsetY(8) + 80, false);
            } else {
                drawBubble(queuedMessages[dialoguePage], true, sprites[26].frameOffsetX(7) + 64,
                        sprites[26].frameOffsetY(7) + 80, false);
            }
        }
        // Dialogue 6 draws the contestant and the host and returns. Dialogues 0 and 1 also
        // draw the rival for kind 1 messages, and any other id draws no speaker.
        switch (dialogueId) {
            case 0:
            case 1:
                if (queuedKinds[dialoguePage] == 1) {
                    rivalAnim.draw();
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 7:
            case 8:
                break;
            case 6:
                contestantAnim.draw();
                hostAnim.draw();
                // falls through
            default:
                return;
        }
        hostAnim.draw();
    }

    private static void enterHelp() {
        pageMarker = new GameObject(1, new int[]{0}, 28, 64, 86, 3000);
        footerY = sprites[28].frameOffsetY(0) + 80 + 4 + 6;
        pageIndex = 0;
        // pages available
        helpPageCount = 11;
        mainFont.setPalette(0);
        pushMenu();
        setState(17);
    }

    private static void updateHelp() {
        if ((keysPressed & 0x2040) != 0) {
            pageIndex++;
            if (pageIndex == helpPageCount) {
                pageIndex = 0;
            }
        }
        if ((keysPressed & 0x1010) != 0) {
            pageIndex--;
            if (pageIndex < 0) {
                pageIndex = helpPageCount - 1;
            }
        } else if ((keysPressed & 0x10000) != 0) {
            popMenu();
            setState(5);
        }
        pageMarker.update();
    }

    private static void drawHelp() {
        if (!backgroundCached) {
            Animation.setGraphics(backGraphics);
            fillRectColor(0, 0, 128, 160, 0x777777);
            drawBevelRect(8, 16, 112, 128, false, true, 0xFBD919, 0);
            Animation.setGraphics(screenGraphics);
            backgroundCached = true;
        }
        screenGraphics.drawImage(backBuffer, 0, 0, 0);
        int pos = 20;
        // 12 lines per page
        int textId = pageIndex * 12 + 488;
        int limit = (pageIndex + 1) * 12 + 488 - 1;
        if (limit > 609) {
            limit = 609;
        }
        for (; textId <= limit; textId++) {
            String line = new String(getText(textId));
            if (textId == 500 && line.indexOf(versionText) > -1) {
                line = line.substring(0, line.indexOf(versionText))
                        + appPropertyValue;
            }
            mainFont.drawString(line, 64, pos, 17);
            pos += 10;
        }
        // page number
        smallFont.drawString("/", 64, footerY, 3);
        smallFont.drawString("" + (pageIndex + 1), 62, footerY, 10);
        smallFont.drawString("" + helpPageCount, 66, footerY, 6);
        pageMarker.draw();
    }

    private static void enterContestantSelect() {
        openPack("/6");
        spriteLoadMask[31] = 0x0FFFFFFF;
        prepareLayer(31, 7);
        closePack();
        categoryCursor = new GameObject(1, new int[]{contestant}, 31, 64, 95, 3000);
        secondCursor = new GameObject(1, new int[]{3 + contestant}, 31, 64, 80, 3000);
        setState(8);
    }

    private static void releaseContestantSelect() {
        categoryCursor = null;
        secondCursor = null;
        if (sprites[31] != null) {
            sprites[31].release();
            sprites[31] = null;
        }
        shuffleValues = null;
        shuffleOrder = null;
    }

    private static void updateContestantSelect() {
        if (sprites[29] != null) {
            sprites[29].release();
            sprites[29] = null;
        }
        // back
        if ((keysPressed & 0x810000) != 0) {
            releaseContestantSelect();
            openMenu(1, 5);
            setState(5);
            return;
        }
        // shuffle
        if ((keysPressed & 0xC020) != 0) {
            shuffleOptions();
            initName();
            return;
        }
        if ((keysPressed & 0x1010) != 0) {
            contestant--;
        } else if ((keysPressed & 0x2040) != 0) {
            contestant++;
        }
        if ((keysPressed & 0x3D54) != 0) {
            playSound(0, -1);
        }
        // This must run before the modulo, because Java's % keeps the sign and -1 % 3 is -1.
        // Decrementing from 0 gives 2 here, and incrementing from 2 gives 3, which the modulo
        // turns into 0, keeping contestant in 0..2.
        if (contestant < 0) {
            contestant = 2;
        }
        contestant %= 3;
        categoryCursor.changeAction(contestant);
        secondCursor.changeAction(3 + contestant);
    }

    private static void shuffleOptions() {
        shuffleValues = new int[5];
        shuffleOrder = new int[5];
        for (byte i = 0; i < 5; i++) {
            shuffleOrder[i] = i;
        }
        shuffleArray(shuffleOrder);
        // the selected option goes first
        for (byte i = 1; i < 5; i++) {
            if (shuffleOrder[i] == contestant) {
                shuffleOrder[i] = shuffleOrder[0];
                shuffleOrder[0] = contestant;
                break;
            }
        }
        // split 100 percent into 5 random slices
        byte value = 100;
        for (int i = 0; i < 4; i++) {
            shuffleValues[i] = randomRange(value >> 1, value * 3 >> 2);
            value -= shuffleValues[i];
        }
        shuffleValues[4] = value;
        sortInts(shuffleValues);
        animCounter = 0;
        animStep = 4;
    }

    private static void updateShuffle() {
        if (animCounter == shuffleValues[5 - animStep - 1] && (keysPressed & 0x4020) != 0) {
            releaseContestantSelect();
            openDialogue(3, 11);
            return;
        }
        if (animCounter < shuffleValues[5 - animStep - 1]) {
            animCounter += 3;
        }
        if (animCounter >= shuffleValues[5 - animStep - 1]) {
            if (animStep > 0) {
                animStep--;
                animCounter = 0;
                return;
            }
            animCounter = shuffleValues[5 - animStep - 1];
        }
    }

    private static void drawShuffle() {
        if (!backgroundCached) {
            Animation.setGraphics(backGraphics);
            fillRectColor(0, 0, 128, 160, 0x777777);
            drawBevelRect(8, 16, 112, 128, false, true, 0xFBD919, 0);
            mainFont.setPalette(3);
            mainFont.drawWrapped(getText(43), 64, 5, 3, 96, -1);
            Animation.setGraphics(screenGraphics);
            backgroundCached = true;
        }
        screenGraphics.drawImage(backBuffer, 0, 0, 0);
        for (int s = 4; s >= animStep; s--) {
            int y = 43 + 17 * s;
            sprites[31].drawFrame(9, 64, y, 0);
            // bar length in pixels
            int width = shuffleValues[5 - s - 1] * 64 / 100;
            if (s == animStep) {
                width = animCounter * 64 / 100;
            }
            saveClip();
            int x = 64 + sprites[31].frameOffsetX(10);
            screenGraphics.setClip(x, 0, width, 160);
            sprites[31].drawFrame(10, 64, y, 0);
            restoreClip();
            String label;
            // Order value 2 uses text 61 and values 3 and 4 shift down by one, so the order values
            // 0 to 4 read texts 57, 58, 61, 59, 60. Row 0 always shows the player's name instead.
            if (shuffleOrder[s] == 2) {
                label = s == 0 ? currentPlayerName() : new String(getText(61));
            } else if (shuffleOrder[s] >= 3) {
                label = s == 0 ? currentPlayerName() : new String(getText(57 + shuffleOrder[s] - 1));
            } else {
                label = s == 0 ? currentPlayerName() : new String(getText(57 + shuffleOrder[s]));
            }
            mainFont.drawString(label, 15, y + 4, 6);
        }
        if (animCounter == shuffleValues[5 - animStep - 1]) {
            drawBlinkingText(38, 64, 152, mainFont, 3);
        }
    }

    private static void drawContestantSelect() {
        if (!backgroundCached) {
            Animation.setGraphics(backGraphics);
            drawBevelRect(8, 16, 112, 128, false, true, 0xFBD919, 0);
            sprites[25].drawFrame(1, 64, 80, 0);
            mainFont.setPalette(3);
            mainFont.drawWrapped(getText(42), 64, 48, 17, 96, -1);
            Animation.setGraphics(screenGraphics);
            backgroundCached = true;
        }
        screenGraphics.drawImage(backBuffer, 0, 0, 0);
        for (int i = 0; i < 3; i++) {
            if (i != contestant) {
                sprites[31].drawFrame(i, 64, 95, 0);
            }
        }
        categoryCursor.draw();
        secondCursor.draw();
    }

    /** Ignores key presses for the given time and clears the key state. */
    private static void lockKeys(int duration) {
        if (duration > keyLock) {
            keyLock = duration;
        }
        keysHeld = 0;
        keysPressed = 0;
        prevHeldKeys = 0;
        lastKey = 0;
        keysDown = 0;
        keysReleased = 0;
        bufferHead = 0;
        bufferSize = 0;
    }

    public final void keyPressed(int keyCode) {
        if (keyLock > 0) {
            return;
        }
        lastKey = keyCode;
        int mask = keyToMask(keyCode);
        if (state == 6 && (blockedKeys & mask) != 0) {
            return;
        }
        keysDown |= mask;
        keyBuffer[bufferHead] = mask;
        bufferHead = bufferHead + 1 & 0x1f;
        if (bufferSize < 32) {
            bufferSize++;
        }
    }

    public final void keyRepeated(int keyCode) {}

    public final void keyReleased(int keyCode) {
        keysReleased |= keyToMask(keyCode);
        repeatTimer = 0;
    }

    /** Maps a key code to its key bit. */
    private static int keyToMask(int keyCode) {
        if (keyCode < 0) {
            keyCode = -keyCode;
        }
        switch (keyCode) {
            case -11:
                return 8388608;
            case 1:
                return 1024;
            case 2:
                return 2048;
            case 3:
                return 4096;
            case 4:
                return 8192;
            case 5:
                return 16384;
            case 6:
                return 32768;
            case 7:
                return 65536;
            case 9:
                return 4194304;
            case 10:
                return 1048576;
            case 11:
                return 2097152;
            case 35:
                return 524288;
            case 42:
                return 262144;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            case 255:
                return 131072;
            default:
                return 0;
        }
    }

    private static void onOptionsSelect() {
        if (cursor == 0) {
            soundOn = !soundOn;
            if (soundOn) {
                playSound(0, 29);
                return;
            }
        } else if (cursor == 1) {
            musicOn = !musicOn;
            if (!musicOn) {
                stopSound();
            }
            if (musicOn && menuType == 6) {
                playSound(1, 9);
                return;
            }
            if (musicOn && menuType == 7) {
                boolean soundWasOn = soundOn;
                soundOn = true;
                playSound(0, 29);
                soundOn = soundWasOn;
                return;
            }
        } else if (cursor == 2) {
            openConfirm(4, 19);
        }
    }

    private static void onRestartMenuSelect() {
        if (cursor == 0) {
            restarting = true;
            // restarting is set before startMode(), so that call runs with the flag already true.
            startMode();
            return;
        }
        if (cursor == 1) {
            gameRunning = false;
            restarting = false;
            // Level sprites and mode data are freed before going back to category selection.
            releaseLevel();
            playSound(1, 9);
            enterCategorySelect();
        }
    }

    private static void onSavedShowMenuSelect() {
        if (cursor == 0) {
            startRounds();
            return;
        }
        if (cursor == 1) {
            // Clearing backgroundCached after openConfirm makes the confirmation repaint its
            // background.
            openConfirm(3, 23);
            backgroundCached = false;
        }
    }

    private static void openRecords() {
        enterStatsScreen();
        recordsMode = 1;
        statsPageCount = 7;
    }

    private static void onSetupMenuSelect() {
        if (playMode == 1 && (cursor == 4 || cursor == 5)) {
            return;
        }
        if (cursor != 3) {
            setState(6);
            restoreScroll();
        }
        switch (cursor) {
            case 4:
                playerScore = 61;
                // falls through
            case 1:
                roundResult = 1;
                break;
            case 5:
                opponentScore = 61;
                // falls through
            case 2:
                roundResult = 2;
                break;
            case 3:
                extraOptionOn = !extraOptionOn;
                break;
            default:
                break;
        }
        if (cursor == 1 || cursor == 2 || cursor == 4 || cursor == 5) {
            endStage(false);
        }
    }

    private static void onMenuBack() {
        switch (menuType) {
            case 0:
            case 1:
            case 8:
            case 11:
                return;
            case 3:
                if (confirmAction == 6) {
                    setState(6);
                    return;
                }
                // falls through
            case 6:
            case 7:
            case 9:
                popMenu();
                return;
            case 4:
            case 5:
            case 10:
                setState(6);
                restoreScroll();
                break;
            case 12:
                popMenu();
                return;
            default:
                break;
        }
    }

    private static void openConfirm(int action, int title) {
        pushMenu();
        confirmAction = action;
        openMenu(3, title, 1);
    }

    private static void pushMenu() {
        // when the history is full, the oldest entry is dropped
        if (menuDepth == menuHistory.length) {
            for (int i = 0; i < menuHistory.length - 1; i++) {
                menuHistory[i][0] = menuHistory[i + 1][0];
                menuHistory[i][1] = menuHistory[i + 1][1];
                menuHistory[i][2] = menuHistory[i + 1][2];
                menuHistory[i][3] = menuHistory[i + 1][3];
            }
            menuDepth--;
        }
        menuHistory[menuDepth][0] = menuType;
        menuHistory[menuDepth][1] = cursor;
        menuHistory[menuDepth][2] = menuTitle;
        menuHistory[menuDepth][3] = lastVisible;
        menuDepth++;
    }

    private static void popMenu() {
        menuDepth--;
        int menu = menuHistory[menuDepth][0];
        int title = menuHistory[menuDepth][2];
        int selection = menuHistory[menuDepth][1];
        int lastItem = menuHistory[menuDepth][3];
        setMenu(menuTable[menu], menu, title, selection, lastItem);
    }

    private static void openMenu(int menu, int title) {
        setMenu(menuTable[menu], menu, title, 0, 0);
    }

    private static void openMenu(int menu, int title, int selection) {
        setMenu(menuTable[menu], menu, title, selection, 0);
    }

    private static void setMenu(short[] items, int menu, int title, int selection, int lastItem) {
        if (menu == 1 && GameStatus.isEnabled()) {
            if (!GameStatus.isReady()) {
                menu = 13;
            } else {
                menu = 2;
            }
            items = menuTable[menu];
            if (selection >= 3) {
                selection++;
            }
        }
        if ((menu == 2 || menu == 13) && (!GameStatus.isFirstExtraUnlocked() || !GameStatus.isSecondExtraUnlocked())) {
            lockIcon = new GameObject(1, new int[]{0}, 30, 64, 80, 3000);
        }
        if (menu == 1 || menu == 13 || menu == 2) {
            inGameMenu = false;
        }
        menuType = menu;
        menuTitle = title;
        cursor = selection;
        // items are stored as pairs, the text id is the second value
        itemCount = items.length >> 1;
        menuItems = items;
        itemHeight = 13;
        lastVisible = lastItem;
        if (itemCount > 7) {
            arrowUp = new GameObject(1, new int[]{4}, 28, 64, 25, 3000);
            arrowDown = new GameObject(1, new int[]{3}, 28, 64, 135, 3000);
            if (lastVisible == 0) {
                lastVisible = 6;
            }
            menuTop = (160 - 6 * itemHeight >> 1) + 0;
        } else {
            if (lastVisible == 0) {
                lastVisible = itemCount - 1;
            }
            menuTop = (160 - (itemCount - 1) * itemHeight >> 1) + 0;
        }
        int row;
        if (itemCount > 7) {
            // Screen row of the selection, counted from the top of the visible window that ends at
            // lastVisible.
            row = 7 - (lastVisible - cursor) - 1;
        } else {
            row = itemCount - (lastVisible - cursor) - 1;
        }
        scrollPos = menuTop + row * itemHeight << 8;
        scrollTarget = menuTop + row * itemHeight << 8;
    }

    private static void drawMenu() {
        // The static background is drawn once into the back buffer. Clearing backgroundCached
        // forces a redraw.
        if (!backgroundCached) {
            Animation.setGraphics(backGraphics);
            drawMenuBackground();
            Animation.setGraphics(screenGraphics);
            backgroundCached = true;
        }
        screenGraphics.drawImage(backBuffer, 0, 0, 0);
        if (inGameMenu) {
            drawHighlightBar((scrollPos >> 8) + 0);
        } else {
            drawHighlightBar(scrollPos >> 8);
        }
        if (arrowUp != null && itemCount > 7) {
            arrowUp.draw();
            arrowDown.draw();
        }
        byte[] title = getText(menuTitle);
        titleFont.measure(title, 0, title.length, 3, -1, -1);
        if (Animation.measuredWidth <= 128 && Animation.measuredHeight < titleFont.getLineHeight() * 2) {
            titleFont.setPalette(3);
            if (inGameMenu) {
                titleFont.drawWrapped(title, 64, 6, 3, 128, -1);
            } else {
                titleFont.drawText(title, 64, titleFont.getLineHeight() - 7, 17);
            }
        } else {
            mainFont.setPalette(3);
            if (inGameMenu && Animation.measuredHeight < titleFont.getLineHeight() * 2) {
                mainFont.drawWrapped(title, 64, 6, 3, 128, -1);
            } else {
                mainFont.drawWrapped(title, 64, 20, 17, 128, -1);
            }
        }
        int firstItem = 0;
        // Shows the 7 rows ending at lastVisible. A last item of 9 starts the window at item 3.
        if (lastVisible >= 6) {
            firstItem = lastVisible - 7 + 1;
        }
        for (int item = firstItem; item <= lastVisible; item++) {
            int y = menuTop + (item - firstItem) * itemHeight;
            int textId = menuItems[item * 2 + 1];
            // switched-off options use the following text
            if ((menuType == 6 || menuType == 7) && item == 0 && !soundOn || (menuType == 6 || menuType == 7) && item == 1 && !musicOn
                    || menuType == 10 && item == 3 && !extraOptionOn) {
                textId++;
            }
            String suffix;
            if (menuType != 2 && menuType != 1 && menuType != 13 || item != 2) {
                suffix = "";
            } else {
                suffix = new StringBuffer().append(": ").append(new String(getText(45 + difficulty))).toString();
            }
            int palette;
            if (menuType == 2 && (item == 3 || item == 4) || menuType == 13 && item == 3) {
                if (!GameStatus.isSecondExtraUnlocked() && item == 4 || !GameStatus.isFirstExtraUnlocked() && item == 3) {
                    lockIcon.setPosition(128 + mainFont.textWidth(getText(textId), -1, -1) >> 1, y);
                    lockIcon.draw();
                }
                palette = 1;
            } else {
                palette = cursor == item ? 3 : 0;
            }
            mainFont.setPalette(palette);
            if (inGameMenu) {
                mainFont.drawString(new StringBuffer().append(new String(getText(textId))).append(suffix).toString(), 64, y + 0, 3);
            } else {
                mainFont.drawString(new StringBuffer().append(new String(getText(textId))).append(suffix).toString(), 64, y, 3);
            }
        }
    }

    private static void drawMenuBackground() {
        if (menuType != 8) {
            if (!inGameMenu) {
                if (sprites[29] == null) {
                    openPack("/6");
                    setFlag(29, 1);
                    prepareLayer(29, 5);
                    closePack();
                }
                drawTitleBackground(11108168, false);
            } else {
                fillRectColor(0, 0, 128, 160, 7829367);
            }
            drawBevelRect(8, 16, 112, 128, true, true, 4739152, 0);
            return;
        }
        fillRectColor(0, 0, 128, 160, 7829367);
    }

    private static void openModeMenu() {
        saveScroll();
        openMenu(playMode == 0 ? 4 : 5, 16);
        setState(5);
    }

    private static void drawHud() {
        if (gameType == 2) {
            sprites[2].drawFrame((playerSide == 0 ? 24 : 28) + contestant, 64, 0, 0);
            sprites[2].drawFrame(playerSide == 1 ? 27 : 31, 64, 0, 0);
            sprites[2].drawFrame(22, 64, 0, 0);
            sprites[2].drawFrame(23, 64, 0, 0);
            for (byte player = 0; player < 2; player++) {
                mainFont.setPalette(0);
                int x = player == 0 ? 45 : 83;
                int y = sprites[2].frameOffsetY(22) + 5 - 1;
                mainFont.drawString(new StringBuffer().append("").append(scores[player]).toString(), x, y, 3);
            }
            // The first attempt gives each side one throw, and later attempts three.
            int throwCount = attempts == 0 ? 1 : 3;
            sprites[2].drawFrame(17, 64, 0, 0);
            // Spreads the throw markers over a 37-pixel strip. Three throws give a gap of
            // (37 - 24) / 4 = 3, so markers sit at x 7, 18 and 29, mirrored at 128 - x on the right.
            int gap = (37 - throwCount * 8) / (throwCount + 1);
            int x = gap + 4;
            for (int marker = 0; marker < throwCount; marker++) {
                // A marker is full while throwsLeft exceeds its index; frame 20 is the empty
                // marker.
                boolean leftEmpty = throwsLeft[0] < marker + 1;
                sprites[2].drawFrame(leftEmpty ? 20 : 18, x, 0, 0);
                boolean rightEmpty = throwsLeft[1] < marker + 1;
                sprites[2].drawFrame(rightEmpty ? 20 : 19, 128 - x, 0, 0);
                x += gap + 8;
            }
        } else if (gameType != 1 && gameType != 0 && gameType != 5) {
            if (gameType == 3 || gameType == 4) {
                sprites[2].drawFrame(24 + contestant, 64, 0, 0);
                sprites[2].drawFrame(27, 64, 0, 0);
            }
        } else {
            sprites[2].drawFrame((playerSide == 0 ? 24 : 28) + contestant, 64, 0, 0);
            sprites[2].drawFrame(playerSide == 1 ? 27 : 31, 64, 0, 0);
        }
        mainFont.setPalette(0);
        mainFont.drawString(currentPlayerName(), 48, 6, 24);
        mainFont.drawText(getText(56), 80, 6, 20);
    }

    private static void drawTimer(int x, int y, int palette) {
        sprites[2].drawFrame(8, x, y, 0);
        int minutes = timeLeft / 60000;
        int seconds = timeLeft % 60000 / 1000;
        int textOffset = sprites[2].frameOffsetY(8) + 5 - 1;
        mainFont.setPalette(palette);
        mainFont.drawString(new StringBuffer().append("").append(minutes).append(":").append(seconds > 9 ? "" : "0").append(seconds).toString(), x,
                y + textOffset, 3);
    }

    private static void drawTimer(int x, int y) {
        drawTimer(x, y, 0);
    }

    private static void updateSoftKeys() {
        leftSoftKey = 35;
        rightSoftKey = 35;
        // During play, the right key reads 13 only when the code falls out to the end: in mode 0
        // or 1 at substate 98, while the intro can be skipped, or in mode 2 during active
        // substates when playerSide is not 0.
        if (state == 6) {
            if (gamePhase == 99) {
                return;
            }
            leftSoftKey = 8;
            if (gameType != 0 && gameType != 1) {
                if (gameType != 2) {
                    if (gameType == 5 && (gamePhase == 4 || gamePhase == 5)) {
                        rightSoftKey = 13;
                        return;
                    }
                    return;
                }
                if (gamePhase == 0 || gamePhase == 6 || gamePhase == 99 || playerSide == 0) {
                    return;
                }
            } else if (gamePhase != 98) {
                return;
            }
        } else {
            if (state == 5) {
                leftSoftKey = 9;
                if (menuType != 0 && menuType != 1 && menuType != 2 && menuType != 8 && menuType != 11) {
                    rightSoftKey = 12;
                    return;
                }
                return;
            }
            if (state == 8) {
                leftSoftKey = 9;
                rightSoftKey = 12;
                return;
            }
            if (state == 13) {
                if (isCategoryAvailable(gameType)) {
                    leftSoftKey = 9;
                }
                rightSoftKey = 12;
                return;
            }
            if (state == 9) {
                if (getEnteredName() != null) {
                    leftSoftKey = 9;
                }
                rightSoftKey = 12;
                return;
            }
            if (state == 15 || state == 14 || state == 17) {
                rightSoftKey = 12;
                return;
            }
            if (state != 16) {
                return;
            }
            // The dialogue hides the left key only on the last page of dialogue 6 while the
            // animation is still running.
            if (dialogueId != 6 || dialoguePage != dialoguePageCount || contestantAnim.isAnimationEnd()) {
                leftSoftKey = 2;
            }
            // The right key reads 13 while more pages remain, or while the dialogue 6 animation is
            // still running.
            if ((dialogueId == 6 || dialoguePage >= dialoguePageCount - 1) && (dialogueId != 6 || contestantAnim.isAnimationEnd())) {
                return;
            }
        }
        rightSoftKey = 13;
    }

    private static void drawSoftKeys() {
        if (smallFont != null) {
            smallFont.setPalette(0);
        }
        switch (state) {
            case 6:
                if (gameType == 2) {
                    smallFont.setPalette(1);
                }
                // falls through
            case 5:
            case 8:
            case 9:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                smallFont.drawText(getText(leftSoftKey), 3, 157, 36);
                smallFont.drawText(getText(rightSoftKey), 125, 157, 40);
                break;
            default:
                break;
        }
    }

    private static void updateTimer() {
        if (stateFrames > 0) {
            timeLeft = timeLeft - frameDelta > 0 ? timeLeft - frameDelta : 0;
        }
    }

    private static void drawSplash() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 128, 160);
        if (splashStep == 0) {
            smallFont.drawWrapped(getText(36), 64, 80, 3, 116, -1);
        }
    }

    private static void updateSplash() {
        if (stateFrames <= 0) {
            return;
        }
        splashTime += frameDelta;
        if (splashStep == 0 && splashTime > 4000L) {
            splashStep++;
            splashTime = 0L;
        }
        if (splashStep > 0) {
            openMenu(0, 4);
            setState(5);
            soundOn = false;
            musicOn = false;
        }
    }

    private static void drawTitleBackground(int color, boolean withLogo) {
        backGraphics.setColor(color);
        backGraphics.fillRect(0, 0, 128, 160);
        if (withLogo) {
            sprites[25].drawFrame(34, 64, 80, 0);
            sprites[29].drawFrame(0, 64, 80, 0);
            mainFont.setPalette(3);
            mainFont.drawText(getText(506), 64, 158, 33);
        }
    }

    private static void drawLoadingScreen() {
        screenGraphics.setColor(16777215);
        screenGraphics.fillRect(0, 0, 128, 160);
        if (loadingAnim != null) {
            loadingAnim.draw();
        }
    }

    private static void updateTitle() {
        if (stateFrames > 0 && (keysPressed & 0x4dffff) != 0) {
            sprites[29].setPalette(0);
            openMenu(1, 5);
            setState(5);
        }
    }

    private static void drawTitle() {
        if (!backgroundCached) {
            Animation.setGraphics(backGraphics);
            drawTitleBackground(7434609, true);
            Animation.setGraphics(screenGraphics);
            backgroundCached = true;
        }
        screenGraphics.drawImage(backBuffer, 0, 0, 0);
        drawBlinkingText(20, 64, 120, mainFont, 3);
    }

    private static void loadStartup() throws Exception {
        switch (stateFrames) {
            case 1:
                appPropertyValue = midlet.getAppProperty(appPropertyKey);
                sprites = new Animation[32];
                GameObject.sequences = sprites;
                openPack("/6");
                spriteLoadMask[24] = 268435455;
                prepareLayer(24, 0);
                loadingAnim = new GameObject(1, new int[]{0}, 24, 64, 80, 3000);
                break;
            case 2:
            case 9:
                break;
            case 3:
                spriteLoadMask[25] = 268435455;
                prepareLayer(25, 1);
                break;
            case 4:
                spriteLoadMask[30] = 268435455;
                prepareLayer(30, 6);
                break;
            case 5:
                spriteLoadMask[29] = 268435455;
                prepareLayer(29, 5);
                break;
            case 6:
                spriteLoadMask[28] = 268435455;
                prepareLayer(28, 4);
                break;
            case 7:
                closePack();
                GameStatus.init(midlet, display, 128, 160);
                break;
            case 8:
                System.gc();
                initTable();
                initRecords();
                unpackSaveData();
                initKeyMaps();
                break;
            case 10:
                openPack("/2");
                break;
            case 11:
                sprites[0] = new Animation();
                mainFont = sprites[0];
                mainFont.load(readEntry(0), 0);
                if (isSlotEnabled(0)) {
                    for (int i = 0; i < fontPalettes[0].length; i++) {
                        mainFont.buildCache(fontPalettes[0][i], 0, -1, -1);
                    }
                }
                mainFont.finishLoading();
                break;
            case 12:
                sprites[1] = new Animation();
                smallFont = sprites[1];
                smallFont.load(readEntry(1), 0);
                if (isSlotEnabled(1)) {
                    for (int i = 0; i < fontPalettes[1].length; i++) {
                        smallFont.buildCache(fontPalettes[1][i], 0, -1, -1);
                    }
                }
                smallFont.finishLoading();
                break;
            case 13:
                titleFont = mainFont;
                break;
            case 14:
                mainFont.charMap = readEntry(2);
                smallFont.charMap = mainFont.charMap;
                break;
            case 15:
                loadPack("/2", 3, 4);
                break;
            default:
                // the splash stays up for at least three seconds
                if (loadingTime >= 3000L) {
                    loadSoundClips();
                    openPack("/9");
                    pack(readEntry(0), readEntry(1), new int[]{0, 1});
                    closePack();
                    loadingAnim = null;
                    if (sprites[24] != null) {
                        sprites[24].release();
                        sprites[24] = null;
                    }
                    setState(1);
                }
                break;
        }
        if (loadingAnim != null) {
            loadingAnim.update();
            loadingTime += frameDelta;
        }
    }

    private static void loadLevel() {
        if (sprites[29] != null) {
            sprites[29].release();
            sprites[29] = null;
        }
        inGameMenu = true;
        long startTime = System.currentTimeMillis();
        if (loadStep == 0) {
            loadStepCount = levelSprites[gameType].length > 9 ? levelSprites[gameType].length : 9;
            loadStepDelay = 5000 / loadStepCount;
            openPack("/4");
        }
        if (loadStep < levelSprites[gameType].length) {
            spriteLoadMask[levelSprites[gameType][loadStep]] = 268435455;
            prepareLayer(levelSprites[gameType][loadStep], levelSprites[gameType][loadStep] - 2);
        }
        if (loadStep > loadStepCount) {
            if ((keysPressed & 0x4020) != 0) {
                closePack();
                startMode();
                return;
            }
        } else {
            loadStep++;
            // each step takes at least loadStepDelay milliseconds
            long now;
            if ((now = System.currentTimeMillis()) >= startTime
                    && now - startTime < loadStepDelay) {
                try {
                    Thread.sleep(loadStepDelay - now + startTime);
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static void drawLevelLoading() {
        if (!backgroundCached) {
            Animation.setGraphics(backGraphics);
            fillRectColor(0, 0, 128, 160, 7829367);
            drawBevelRect(8, 16, 112, 128, false, true, 16505113, 0);
            sprites[25].drawFrame(1, 64, 80, 0);
            mainFont.setPalette(3);
            mainFont.drawText(getText(102 + gameType), 64, 2, 17);
            smallFont.setPalette(1);
            smallFont.drawWrapped(getText(449 + gameType), 64, 85, 3, 90, -1);
            Animation.setGraphics(screenGraphics);
            backgroundCached = true;
        }
        screenGraphics.drawImage(backBuffer, 0, 0, 0);
        if (loadStep <= loadStepCount) {
            int barWidth = 112 * loadStep / loadStepCount;
            screenGraphics.setColor(16505113);
            screenGraphics.fillRect(8, 148, barWidth, 8);
            screenGraphics.setColor(0);
            screenGraphics.drawRect(8, 148, 112, 8);
            return;
        }
        drawBlinkingText(38, 64, 152, mainFont, 3);
    }

    private static void createBackBuffer() {
        if (backBuffer == null) {
            backBuffer = Image.createImage(128, 160);
        }
        backGraphics = backBuffer.getGraphics();
        backgroundCached = false;
    }

    private static void initMode() {
        roundResult = -1;
        extraLine = false;
        newRecord = false;
        resultPage = 0;
        resetPosTarget();
        configureStage();
        if (gameType == 0) {
            initGame();
            return;
        }
        if (gameType == 1) {
            initCollector();
            return;
        }
        if (gameType == 2) {
            initLevel();
            return;
        }
        if (gameType != 3 && gameType != 4) {
            if (gameType == 5) {
                initSliderShots();
            }
            return;
        }
        loadQuestionSet();
    }

    private static void releaseMode() {
        if (gameType == 0) {
            releaseLevelData();
        } else if (gameType == 1) {
            releaseCollector();
        } else if (gameType == 2) {
            releaseMatchPlay();
        } else if (gameType != 3 && gameType != 4) {
            if (gameType == 5) {
                releaseSliderShots();
            }
        } else {
            releaseQuestions();
        }
        mainActor = null;
    }

    private static void releaseLevel() {
        for (int i = 0; i < 22; i++) {
            if (sprites[2 + i] != null) {
                sprites[2 + i].release();
                sprites[2 + i] = null;
            }
        }
        releaseMode();
        openPack("/9");
        closePack();
    }

    /**
     * Runs once per frame. keysDown holds presses since the last frame and keysReleased holds keys
     * released since then.
     */
    private static void updateKeys() {
        if (keyLock > 0) {
            keyLock--;
        }
        keysHeld &= keysReleased ^ -1;
        prevHeldKeys &= keysReleased ^ -1;
        keysHeld |= keysDown;
        if (state == 6) {
            for (int i = 0; i < 24; i++) {
                // In state 6, hold time builds up in milliseconds for held keys not masked by
                // blockedKeys.
                if ((keysHeld & (1 << i)) != 0 && (blockedKeys & (1 << i)) == 0) {
                    keyHoldTicks[i] = keyHoldTicks[i] + frameDelta;
                }
            }
        }
        // A released key stays in keysReleased only when it was pressed again in the same frame.
        keysReleased &= keysDown;
        keysDown = 0;
        // keysPressed keeps only keys held now but not held last frame, so a held key counts once.
        keysPressed = keysHeld & (prevHeldKeys ^ -1);
        prevHeldKeys = keysHeld;
        if (keysHeld != 0) {
            repeatTimer++;
        }
    }

    // Copies the kept groups of entries into one buffer and rebuilds their offsets.
    private static void pack(byte[] data, byte[] records, int[] keepIds) {
        int total = 0;
        int i = 0;
        while (i < keepIds.length) {
            int id = keepIds[i];
            if (id != 2) {
                total += (readShortAt(records, textGroupStarts[id + 1] * 2) & 65535) - (readShortAt(records, textGroupStarts[id] * 2) & 65535);
            }
            i++;
        }
        byte[] out = new byte[total];
        int[] newOffsets = new int[611];
        int write = 0;
        i = 0;
        while (i < keepIds.length) {
            int id = keepIds[i];
            if (id != 2) {
                int start = readShortAt(records, textGroupStarts[id] * 2) & 65535;
                int len = (readShortAt(records, textGroupStarts[id + 1] * 2) & 65535) - start;
                System.arraycopy(data, start, out, write, len);
                for (int t = textGroupStarts[id]; t <= textGroupStarts[id + 1]; t++) {
                    newOffsets[t] = (readShortAt(records, t * 2) & 65535) - (start - write);
                }
                write += len;
            }
            i++;
        }
        packedBytes = out;
        packedOffsets = newOffsets;
    }

    /**
     * Only texts inside a group kept by pack have offsets set; the others stay 0.
     */
    private static byte[] getText(int id) {
        int start = packedOffsets[id];
        int end = packedOffsets[id + 1];
        byte[] out = new byte[end - start];
        System.arraycopy(packedBytes, start, out, 0, end - start);
        return out;
    }

    private static void fillRectColor(int x, int y, int w, int h, int color) {
        saveBackClip();
        backGraphics.setClip(x, y, w, h);
        backGraphics.setColor(color);
        backGraphics.fillRect(x, y, w, h);
        restoreBackClip();
    }

    private static void drawDitheredRect(int x, int y, int w, int h, int color1, int color2, boolean alignEven) {
        int gridX = x + (alignEven ? 0 : 1);
        int gridY = y + (alignEven ? 0 : 1);
        backGraphics.setColor(color1);
        backGraphics.fillRect(x, y, w, h);
        backGraphics.setColor(color2);
        for (int i = gridX; i < x + w; i += 2) {
            backGraphics.fillRect(i, y, 1, h);
        }
        for (int i = gridY; i < y + h; i += 2) {
            backGraphics.fillRect(x, i, w, 1);
        }
    }

    private static void drawBevelRect(int x, int y, int w, int h, boolean dithered, boolean alignEven, int baseColor, int ditherColor) {
        if (dithered) {
            drawDitheredRect(x + 1, y + 1, w - 2, h - 2, baseColor, ditherColor, alignEven);
        } else {
            backGraphics.setColor(baseColor);
            backGraphics.fillRect(x + 1, y + 1, w - 2, h - 2);
        }
        backGraphics.setColor(12105904);
        backGraphics.drawLine(x, y + 2, x + 2, y);
        backGraphics.drawLine((x + w) - 3, y, (x + w) - 1, y + 2);
        backGraphics.fillRect(x + 2, y, w - 5, 1);
        backGraphics.fillRect(x, y + 2, 1, h - 4);
        backGraphics.setColor(16777215);
        backGraphics.drawLine(x - 1, y + 2, x + 2, y - 1);
        backGraphics.drawLine((x + w) - 3, y - 1, x + w, y + 2);
        backGraphics.fillRect(x + 3, y - 1, w - 6, 1);
        backGraphics.fillRect(x - 1, y + 3, 1, h - 5);
        backGraphics.setColor(5791824);
        backGraphics.drawLine(x, (y + h) - 3, x + 2, (y + h) - 1);
        backGraphics.drawLine((x + w) - 3, (y + h) - 1, (x + w) - 1, (y + h) - 3);
        backGraphics.fillRect(x + 2, (y + h) - 1, w - 4, 1);
        backGraphics.fillRect((x + w) - 1, y + 2, 1, h - 4);
        backGraphics.setColor(0);
        backGraphics.drawLine(x - 1, (y + h) - 3, x + 2, y + h);
        backGraphics.drawLine((x + w) - 3, y + h, x + w, (y + h) - 3);
        backGraphics.fillRect(x + 2, y + h, w - 5, 1);
        backGraphics.fillRect(x + w, y + 2, 1, h - 5);
    }

    public final void startGame() {
        if (state >= 0) {
            return;
        }
        seedRandom(System.currentTimeMillis());
        state = 0;
        new Thread(this).start();
    }

    public final void refreshOnResume() {
        // MicroEmulator resumes a paused MIDlet through startApp alone, without showNotify, so the
        // canvas comes back here the way it does when it is shown again.
        showNotify();
        // While renderingSuspended is set renderFrame does nothing, so clearing it here turns
        // rendering back on.
        if (renderingSuspended) {
            renderingSuspended = false;
            enterFullScreen();
            repaint();
            resetCounters();
        }
    }

    public final void sizeChanged(int newWidth, int newHeight) {
    }

    private void enterFullScreen() {
        if (display.getCurrent() != this) {
            display.setCurrent(this);
        }
        setFullScreenMode(true);
    }

    private static void initKeyMaps() {
        createKeyMaps();
        keyCodeMap.put(new Integer(48), new Integer(6));
        keyCodeMap.put(new Integer(49), new Integer(7));
        keyCodeMap.put(new Integer(50), new Integer(1));
        keyCodeMap.put(new Integer(51), new Integer(9));
        keyCodeMap.put(new Integer(52), new Integer(3));
        keyCodeMap.put(new Integer(53), new Integer(5));
        keyCodeMap.put(new Integer(54), new Integer(4));
        keyCodeMap.put(new Integer(55), new Integer(13));
        keyCodeMap.put(new Integer(56), new Integer(2));
        keyCodeMap.put(new Integer(57), new Integer(15));
        keyCodeMap.put(new Integer(35), new Integer(17));
        keyCodeMap.put(new Integer(42), new Integer(16));
        keyCodeMap.put(new Integer(32768), new Integer(18));
        keyCodeMap.put(new Integer(8454144), new Integer(19));
        keyCodeMapAlt.put(new Integer(49184), new Integer(5));
        keyCodeMapAlt.put(new Integer(1028), new Integer(1));
        keyCodeMapAlt.put(new Integer(2304), new Integer(2));
        keyCodeMapAlt.put(new Integer(4112), new Integer(3));
        keyCodeMapAlt.put(new Integer(8256), new Integer(4));
    }

    public static void stopGame() {
        state = -1;
    }

    public final void run() {
        try {
            enterFullScreen();
            paintLock = false;
            if (state >= 0) {
                if (!renderingSuspended) {
                    repaint();
                    serviceRepaints();
                }
                this.lastFrameTime = Math.min(this.lastFrameTime, System.currentTimeMillis());
                try {
                    Thread.sleep(Math.max(1, frameDelay - (System.currentTimeMillis() - this.lastFrameTime)));
                } catch (Exception e) {
                }
                this.lastFrameTime = System.currentTimeMillis();
                display.callSerially(this);
                return;
            }
        } catch (Exception e) {
            state = -1;
        }
        releaseResourceData();
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics g) {
        renderFrame(g);
    }

    private void renderFrame(Graphics g) {
        if (!renderingSuspended && !paintLock) {
            paintLock = true;
            resetRenderCounters();
            currentTime = System.currentTimeMillis();
            paintDelta = (int) (currentTime - lastTimeMs);
            if (paintDelta > 1000) {
                paintDelta = 1000;
            }
            lastTimeMs = currentTime;
            totalMs += paintDelta;
            paintedFrames++;
            try {
                screenGraphics = g;
                tick();
            } catch (Exception e) {
                state = -1;
            }
            paintLock = false;
        }
    }

    private static void resetRenderCounters() {
        renderTicks = 0;
        idleTicks = 0;
    }

    private static void createKeyMaps() {
        keyCodeMapAlt = new Hashtable();
        keyCodeMap = new Hashtable();
    }

    private static void resetCounters() {
        renderCalls = 0;
        renderTicks = 0;
        idleTicks = 0;
    }

    private static void loadPack(String pathName, int cosIndex, int sqrtIndex) throws Exception {
        openPack(pathName);
        if (cosIndex >= 0) {
            cosTable = (int[]) readObject(cosIndex);
        } else {
            cosTable = null;
        }
        if (sqrtIndex >= 0) {
            sqrtTable = (int[]) readObject(sqrtIndex);
        } else {
            sqrtTable = null;
        }
        closePack();
    }

    private static void seedRandom(long seed) {
        if (random == null) {
            random = new Random(seed);
        } else {
            random.setSeed(seed);
        }
    }

    private static int randomRange(int min, int max) {
        if (max == min) {
            return max;
        }
        int r = random.nextInt();
        if (r < 0) {
            r *= -1;
        }
        return min + (r % (max - min));
    }

    private static int angleToIndex(int angle) {
        return (angle * angleUnits) / 360;
    }

    private static int sinLookup(int angle) {
        // Uses sin(a) = cos(quarter turn - a).
        return cosLookup(quarterPeriod - angle);
    }

    // Quarter-wave table lookup, mirrored into the other quadrants. The table holds cosines (pack
    // /2, table 3), so this returns 256 * cos(angle), and sinLookup returns 256 * sin(angle).
    private static int cosLookup(int angle) {
        if (angle < 0) {
            angle *= -1;
        }
        angle &= fullPeriod - 1;
        if (angle <= quarterPeriod) {
            return cosTable[angle];
        }
        if (angle < halfPeriod) {
            return -cosTable[halfPeriod - angle];
        }
        if (angle <= threeQuarterPeriod) {
            return -cosTable[angle - halfPeriod];
        }
        return cosTable[fullPeriod - angle];
    }

    // Table lookup scaled by the magnitude range of the argument.
    public static int sqrt(int n) {
        if (n >= 65536) {
            if (n >= 16777216) {
                if (n >= 268435456) {
                    if (n >= 1073741824) {
                        return sqrtTable[n >> 24] << 8;
                    }
                    return sqrtTable[n >> 22] << 7;
                } else if (n >= 67108864) {
                    return sqrtTable[n >> 20] << 6;
                } else {
                    return sqrtTable[n >> 18] << 5;
                }
            } else if (n >= 1048576) {
                if (n >= 4194304) {
                    return sqrtTable[n >> 16] << 4;
                }
                return sqrtTable[n >> 14] << 3;
            } else if (n >= 262144) {
                return sqrtTable[n >> 12] << 2;
            } else {
                return sqrtTable[n >> 10] << 1;
            }
        } else if (n >= 256) {
            if (n >= 4096) {
                if (n >= 16384) {
                    return sqrtTable[n >> 8];
                }
                return sqrtTable[n >> 6] >> 1;
            } else if (n >= 1024) {
                return sqrtTable[n >> 4] >> 2;
            } else {
                return sqrtTable[n >> 2] >> 3;
            }
        } else if (n >= 0) {
            return sqrtTable[n] >> 4;
        } else {
            return 0;
        }
    }

    private static void sortInts(int[] array) {
        quickSort(array, 0, array.length - 1);
    }

    private static void quickSort(int[] array, int low, int high) {
        int first = low;
        int last = high;
        int pivot = array[low];
        while (low < high) {
            while (array[high] >= pivot && low < high) {
                high--;
            }
            if (low != high) {
                array[low] = array[high];
                low++;
            }
            while (array[low] <= pivot && low < high) {
                low++;
            }
            if (low != high) {
                array[high] = array[low];
                high--;
            }
        }
        array[low] = pivot;
        int pivotIndex = low;
        low = first;
        high = last;
        if (low < pivotIndex) {
            quickSort(array, low, pivotIndex - 1);
        }
        if (high > pivotIndex) {
            quickSort(array, pivotIndex + 1, high);
        }
    }

    // Opens a pack resource and reads its header: entry count, chunk count and chunk start entries.
    private static void openPack(String pathName) {
        if (currentPack == null || pathName.compareTo(currentPack) != 0) {
            closePack();
            currentPack = pathName;
            packStream = openResource(currentPack);
            entryCount = (short) readShort();
            chunkCount = (short) readShort();
            chunkStarts = new short[chunkCount];
            for (int i = 0; i < chunkCount; i++) {
                chunkStarts[i] = (short) readShort();
            }
            chunkIndex = 0;
            loadChunk();
        }
    }

    private static InputStream openResource(String path) {
        return path.getClass().getResourceAsStream(path);
    }

    private static void loadChunk() {
        int count;
        if (chunkIndex == chunkCount - 1) {
            count = entryCount - chunkStarts[chunkIndex];
        } else {
            count = chunkStarts[chunkIndex + 1] - chunkStarts[chunkIndex];
        }
        entryOffsets = new int[(count + 1)];
        for (int i = 0; i < count + 1; i++) {
            entryOffsets[i] = readInt();
        }
    }

    private static void closePack() {
        if (packStream != null) {
            try {
                packStream.close();
            } catch (Exception ex) {
            }
            packStream = null;
        }
        streamPos = 0;
        collectGarbage();
    }

    // Positions the stream at the given entry, switching chunk files if needed; returns its length.
    private static int seekEntry(int entry) {
        int targetChunk;
        for (targetChunk = chunkCount - 1; targetChunk >= 0 && chunkStarts[targetChunk] > entry; targetChunk--) {
        }
        if (chunkIndex != targetChunk) {
            chunkIndex = targetChunk;
            closePack();
            if (chunkIndex == 0) {
                String name = currentPack;
                currentPack = null;
                openPack(name);
            } else {
                packStream = openResource(new StringBuffer().append(currentPack).append(".").append(chunkIndex).toString());
                loadChunk();
            }
        } else if (packStream == null) {
            if (chunkIndex == 0) {
                String name = currentPack;
                currentPack = null;
                openPack(name);
            } else {
                packStream = openResource(new StringBuffer().append(currentPack).append(".").append(chunkIndex).toString());
            }
        }
        int offset = entry - chunkStarts[chunkIndex];
        int start = entryOffsets[offset];
        int length = entryOffsets[offset + 1] - entryOffsets[offset];
        skipTo(start);
        if (length > 0) {
            readUnsignedByte();
            length--;
        }
        return length;
    }

    private static byte[] readEntry(int entry) {
        int length = seekEntry(entry);
        byte[] data = new byte[length];
        readFully(data, 0, data.length);
        return data;
    }

    private static void skipTo(int targetPos) {
        if (streamPos != targetPos) {
            if (streamPos > targetPos) {
                closePack();
                if (chunkIndex == 0) {
                    packStream = openResource(currentPack);
                } else {
                    packStream = openResource(new StringBuffer().append(currentPack).append(".").append(chunkIndex).toString());
                }
            } else {
                targetPos -= streamPos;
            }
            discardBytes(targetPos);
        }
    }

    private static void discardBytes(int count) {
        if (count != 0) {
            if (skipBuffer == null) {
                skipBuffer = new byte[256];
            }
            while (count > 256) {
                readFully(skipBuffer, 0, 256);
                count -= 256;
            }
            if (count > 0) {
                readFully(skipBuffer, 0, count);
            }
        }
    }

    private static int readUnsignedByte() {
        int r = 0;
        try {
            r = packStream.read();
        } catch (Exception e) {
        }
        streamPos++;
        return r;
    }

    private static int readShort() {
        return (readUnsignedByte() & 255) | ((readUnsignedByte() & 255) << 8);
    }

    private static int readInt() {
        return (readUnsignedByte() & 255) | ((readUnsignedByte() & 255) << 8) | (((readUnsignedByte() & 255) << 16) | ((readUnsignedByte() & 255) << 24));
    }

    private static int readFully(byte[] data, int offset, int length) {
        int pos = offset;
        int len = length;
        int read = 0;
        try {
            while (len > 0) {
                read = packStream.read(data, pos, len);
                len -= read;
                pos += read;
            }
        } catch (Exception e) {
        }
        streamPos += length;
        return length;
    }

    private static Object readObject(int index) {
        seekEntry(index);
        objectBytesRead = 0;
        Object obj = readObjectGraph(packStream);
        streamPos += objectBytesRead;
        return obj;
    }

    private static void collectGarbage() {
        System.gc();
    }

    private static int writeByte(byte[] data, int offset, byte val) {
        data[offset] = val;
        return offset + 1;
    }

    private static int writeInt(byte[] data, int offset, int v) {
        int offset2 = offset + 1;
        data[offset] = (byte) (v & 255);
        offset = offset2 + 1;
        data[offset2] = (byte) ((v >>> 8) & 255);
        offset2 = offset + 1;
        data[offset] = (byte) ((v >>> 16) & 255);
        offset = offset2 + 1;
        data[offset2] = (byte) ((v >>> 24) & 255);
        return offset;
    }

    private static byte readByteAt(byte[] data, int offset) {
        return data[offset];
    }

    private static short readShortAt(byte[] data, int offset) {
        return (short) ((data[offset] & 255) | ((data[offset + 1] & 255) << 8));
    }

    private static int readIntAt(byte[] data, int offset) {
        return (data[offset] & 255) | ((data[offset + 1] & 255) << 8) | ((data[offset + 2] & 255) << 16) | ((data[offset + 3] & 255) << 24);
    }

    // Header byte: bits 0-2 element type, bit 3 wide length, bits 4+ element size or nesting.
    private static Object readObjectGraph(InputStream in) {
        int i;
        Object result = null;
        try {
            int type = readStreamByte(in);
            int sizeType = type >> 4;
            int dataType = type & 7;
            int length = (type & 8) != 0 ? readStreamShort(in) : readStreamByte(in);
            switch (dataType) {
                case 0:
                    byte[] bytes = new byte[length];
                    for (i = 0; i < length; i++) {
                        bytes[i] = (byte) readStreamByte(in);
                    }
                    result = bytes;
                    break;
                case 1:
                    short[] shorts = new short[length];
                    if (sizeType == 0) {
                        for (i = 0; i < length; i++) {
                            shorts[i] = (byte) readStreamByte(in);
                        }
                    } else {
                        for (i = 0; i < length; i++) {
                            shorts[i] = (short) readStreamShort(in);
                        }
                    }
                    result = shorts;
                    break;
                case 2:
                    int[] ints = new int[length];
                    if (sizeType == 0) {
                        for (i = 0; i < length; i++) {
                            ints[i] = (byte) readStreamByte(in);
                        }
                    } else if (sizeType == 1) {
                        for (i = 0; i < length; i++) {
                            ints[i] = (short) readStreamShort(in);
                        }
                    } else {
                        for (i = 0; i < length; i++) {
                            ints[i] = readStreamInt(in);
                        }
                    }
                    result = ints;
                    break;
                default:
                    Object[] objArr;
                    switch (dataType & 3) {
                        case 0:
                            if (sizeType == 2) {
                                objArr = new byte[length][];
                                break;
                            } else {
                                objArr = new byte[length][][];
                                break;
                            }
                        case 1:
                            if (sizeType == 2) {
                                objArr = new short[length][];
                                break;
                            } else {
                                objArr = new short[length][][];
                                break;
                            }
                        default:
                            if (sizeType == 2) {
                                objArr = new int[length][];
                                break;
                            } else {
                                objArr = new int[length][][];
                                break;
                            }
                    }
                    for (i = 0; i < length; i++) {
                        objArr[i] = readObjectGraph(in);
                    }
                    result = objArr;
                    break;
            }
        } catch (Exception e) {
        }
        return result;
    }

    private static int readStreamByte(InputStream in) throws Exception {
        int value = in.read();
        if (value >= 0) {
            objectBytesRead++;
        }
        return value;
    }

    private static int readStreamShort(InputStream in) throws Exception {
        return (readStreamByte(in) & 255) | ((readStreamByte(in) & 255) << 8);
    }

    private static int readStreamInt(InputStream in) throws Exception {
        return (readStreamByte(in) & 255) | ((readStreamByte(in) & 255) << 8) | (((readStreamByte(in) & 255) << 16) | ((readStreamByte(in) & 255) << 24));
    }

    private static void closeRecord() {
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            recordStore = null;
        }
    }

    private static void openRecord(String name) throws RecordStoreException {
        recordStore = RecordStore.openRecordStore(name, true);
    }

    private static byte[] loadRecord(String name) {
        byte[] out = null;
        try {
            openRecord(name);
            if (recordStore.getNumRecords() > 0) {
                out = recordStore.getRecord(1);
            }
        } catch (RecordStoreException e) {
            out = null;
        }
        closeRecord();
        return out;
    }

    private static void saveRecord(String name, byte[] rec) {
        try {
            openRecord(name);
            if (recordStore.getNumRecords() > 0) {
                recordStore.setRecord(1, rec, 0, rec.length);
            } else {
                recordStore.addRecord(rec, 0, rec.length);
            }
        } catch (RecordStoreException e) {
        }
        closeRecord();
    }
}
