import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that owns the whole game as static state. The value of state picks both the update and
 * the paint routine for each tick. Setting a state with no case in tick() or render() makes the
 * screen do nothing; states 90 and 91 draw from their update routine instead.
 */
public final class Physics extends Canvas implements Runnable {
    public static final int[] emptyTable;
    public static final int emptyTableLength;
    public static final byte[][] singleValueTables;
    public static final byte[][] modeSequences;
    public static final byte[] modeMusicTracks;
    public static final int[][] modeValues;
    public static Gfx[] images;
    public static Gfx gfxPrimary;
    public static Gfx gfxSecondary;
    public static Gfx gfxTertiary;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static boolean backgroundCached;
    public static String versionText;
    public static String versionTextAlt;
    public static String versionPropertyKey;
    public static boolean paused;
    public static int pauseRequest;
    public static boolean needsRepaint;
    public static int frameDelta;
    public static long lastTickTime;
    public static long renderCount;
    public static int cheatProgress;
    public static boolean flag1;
    public static boolean flag2;
    public static byte gamePhase;
    public static int gameTicks;
    public static int stateFrames;
    public static int previousState;
    public static int inputDelay;
    public static int[] optionValues;
    public static boolean textPending;
    public static int counter1;
    public static String pendingText;
    public static int menuType;
    public static int cursor;
    public static int lastVisible;
    public static int itemCount;
    public static int counter2;
    public static int confirmAction;
    public static int itemHeight;
    public static int menuTop;
    public static short[] shortTable1;
    public static Animation selectorAnimation;
    public static Animation highlightAnimation;
    public static int counter3;
    public static int[][] grid1;
    public static Animation menuAnimation;
    public static final short[][] menuItemTexts;
    public static int stageIndex;
    public static int counter4;
    public static int counter5;
    public static long time1;
    public static int counter6;
    public static long time2;
    public static Animation anim1;
    public static int counter7;
    public static int counter8;
    public static int counter9;
    public static boolean flag3;
    public static byte[] bytes1;
    public static boolean soundEnabled;
    public static boolean musicEnabled;
    public static byte currentTrack;
    public static byte resumeTrack;
    public static final byte[] codes1;
    public static final byte[] codes2;
    public static final byte[] codes3;
    public static final byte[] codes4;
    public static byte[][] byteTables1;
    public static Player player;
    public static int counter10;
    public static int[] values1;
    public static int cursorY;
    public static int cursorTargetY;
    public static int counter11;
    public static int counter12;
    public static int counter13;
    public static int counter14;
    public static int counter15;
    public static int counter16;
    public static int counter17;
    public static int counter18;
    public static int counter19;
    public static int counter20;
    public static int counter21;
    public static int counter22;
    public static int counter23;
    public static int counter24;
    public static String text1;
    public static int counter25;
    public static int counter26;
    public static int counter27;
    public static int menuTimer;
    public static boolean gameRunning;
    public static boolean restarting;
    public static Animation anim2;
    public static Animation anim3;
    public static Animation[] animations;
    public static int[] values2;
    public static int counter28;
    public static int[] values3;
    public static Animation anim4;
    public static int counter29;
    public static int gameType;
    public static int gameMode;
    public static byte code1;
    public static byte code2;
    public static byte code3;
    public static int counter30;
    public static int counter31;
    public static int counter32;
    public static int counter33;
    public static int counter34;
    public static int counter35;
    public static int counter36;
    public static Animation anim5;
    public static int counter37;
    public static int counter38;
    public static int counter39;
    public static int[][] grid2;
    public static int[][] grid3;
    public static int counter40;
    public static int counter41;
    public static int counter42;
    public static int counter43;
    public static int counter44;
    public static int counter45;
    public static Animation anim6;
    public static Animation anim7;
    public static Animation anim8;
    public static boolean flag4;
    public static int counter46;
    public static int counter47;
    public static int counter48;
    public static int[] values4;
    public static int[] values5;
    public static int counter49;
    public static boolean flag5;
    public static boolean flag6;
    public static int counter50;
    public static boolean flag7;
    public static Animation anim9;
    public static int counter51;
    public static int counter52;
    public static int counter53;
    public static int counter54;
    public static int counter55;
    public static int counter56;
    public static int counter57;
    public static int counter58;
    public static int counter59;
    public static int counter60;
    public static int counter61;
    public static int counter62;
    public static int counter63;
    public static int counter64;
    public static int counter65;
    public static int counter66;
    public static int counter67;
    public static int[][] grid4;
    public static int counter68;
    public static int[][] grid5;
    public static int counter69;
    public static int counter70;
    public static int counter71;
    public static int counter72;
    public static int counter73;
    public static int counter74;
    public static boolean flag8;
    public static boolean flag9;
    public static boolean flag10;
    public static int counter75;
    public static int counter76;
    public static boolean flag11;
    public static int counter77;
    public static int counter78;
    public static int counter79;
    public static int counter80;
    public static int counter81;
    public static int counter82;
    public static int[] values6;
    public static int counter83;
    public static int counter84;
    public static byte code4;
    public static boolean flag12;
    public static int[] values7;
    public static int counter85;
    public static int counter86;
    public static int counter87;
    public static int counter88;
    public static int counter89;
    public static int counter90;
    public static int[][] grid6;
    public static Animation anim10;
    public static Animation anim11;
    public static Animation anim12;
    public static Animation anim13;
    public static Animation anim14;
    public static int counter91;
    public static int counter92;
    public static int counter93;
    public static int counter94;
    public static int counter95;
    public static int counter96;
    public static int counter97;
    public static int counter98;
    public static int counter99;
    public static int counter100;
    public static boolean flag13;
    public static boolean flag14;
    public static Animation anim15;
    public static Animation anim16;
    public static Animation anim17;
    public static Animation anim18;
    public static int counter101;
    public static int counter102;
    public static int counter103;
    public static int counter104;
    public static int counter105;
    public static int counter106;
    public static int counter107;
    public static int counter108;
    public static int counter109;
    public static boolean flag15;
    public static int counter110;
    public static boolean[] flags1;
    public static int counter111;
    public static int counter112;
    public static int counter113;
    public static int counter114;
    public static int counter115;
    public static int counter116;
    public static int counter117;
    public static int counter118;
    public static int counter119;
    public static int counter120;
    public static int counter121;
    public static boolean flag16;
    public static boolean flag17;
    public static int counter122;
    public static int counter123;
    public static String text2;
    public static String text3;
    public static String text4;
    public static int counter124;
    public static int counter125;
    public static int counter126;
    public static Animation anim19;
    public static int counter127;
    public static int counter128;
    public static int[][] grid7;
    public static int savedSlot;
    public static boolean flag18;
    public static int levelProgress;
    public static int secondLevelProgress;
    public static int difficulty;
    public static int counter129;
    public static int counter130;
    public static int counter131;
    public static int counter132;
    public static Animation anim20;
    public static Animation anim21;
    public static Animation anim22;
    public static int counter133;
    public static int counter134;
    public static int counter135;
    public static int counter136;
    public static boolean flag19;
    public static Animation anim23;
    public static boolean flag20;
    public static Animation anim24;
    public static int counter137;
    public static int counter138;
    public static int counter139;
    public static int counter140;
    public static int counter141;
    public static int counter142;
    public static int counter143;
    public static int counter144;
    public static int counter145;
    public static int counter146;
    public static int counter147;
    public static int counter148;
    public static int counter149;
    public static int counter150;
    public static int counter151;
    public static int[][] grid8;
    public static boolean flag21;
    public static int[][] grid9;
    public static String[][] textTables;
    public static boolean flag22;
    public static int[] values8;
    public static String[] texts1;
    public static Animation anim25;
    public static Animation anim26;
    public static Animation anim27;
    public static int counter152;
    public static int counter153;
    public static String[] texts2;
    public static int[] values9;
    public static int counter154;
    public static int counter155;
    public static boolean flag23;
    public static int counter156;
    public static byte code5;
    public static int[] values10;
    public static int[] values11;
    public static int counter157;
    public static int counter158;
    public static Animation anim28;
    public static int counter159;
    public static int counter160;
    public static int keysPressed;
    public static int counter161;
    public static int counter162;
    public static int counter163;
    public static int counter164;
    public static int counter165;
    public static int counter166;
    public static int[] values12;
    public static int[] values13;
    public static int counter167;
    public static int counter168;
    public static final int[] values14;
    public static byte[] bytes2;
    public static int[] values15;
    public static Graphics screenGraphics = null;
    public static boolean flag24;
    public static int state;
    public static long time3;
    public static Display display;
    private static boolean started;
    public static MIDlet midlet;
    private static int baseCode = 71;
    private long creationTime;
    private Image offscreenImage = null;
    private Graphics offscreenGraphics = null;
    public static int counter169;
    private static long startTime;
    public static int counter170;
    public static int counter171;
    public static int counter172;
    public static int counter173;
    public static int counter174;
    private static Hashtable cacheTable;
    private static Hashtable secondaryCacheTable;
    public static final int fixedOne;
    public static Random random;
    private static int[] values16;
    private static int[] values17;
    public static final int trigScale;
    public static final int angle90;
    public static final int angle180;
    public static final int angle270;
    public static final int angle360;
    public static final int fixedPi;
    private static String text5;
    private static InputStream inputStream;
    private static int counter175;
    private static short shortValue1;
    private static int[] values18;
    private static short shortValue2;
    private static short[] shortTable2;
    private static int counter176;
    private static byte[] bytes3;
    public static byte[][] resourceData;
    private static int counter177;
    private static RecordStore recordStore;

    static {
        // 8.8 fixed point: 256 stands for 1.0, and trigScale uses the same scale.
        fixedOne = 256;
        trigScale = 256;
        angle90 = toAngle(90);
        angle180 = toAngle(180);
        angle270 = toAngle(270);
        angle360 = toAngle(360);
        // 804 / 256 = 3.1406, which is pi at the scale of fixedOne.
        fixedPi = 804;
        counter177 = 0;
        emptyTable = new int[0];
        emptyTableLength = emptyTable.length;
        singleValueTables = new byte[][]{{0}, {1}};
        // Rows are indexed by gameType, like modeMusicTracks and modeValues, so all three need six
        // entries. setState(6) reads modeMusicTracks[gameType] with no range check.
        modeSequences = new byte[][]{{2, 5, 13, 14}, {2, 5, 15, 16}, {2, 12, 9, 8, 10, 11, 4}, {2, 7, 17, 4, 18, 19},
                {2, 7, 17, 4, 18, 19}, {2, 6, 20, 21, 22, 23}};
        modeMusicTracks = new byte[]{4, 3, 3, 0, 0, 3};
        modeValues = new int[][]{{112}, {26}, {26}, {118}, {118}, {120}};
        versionText = "x.x.x";
        versionTextAlt = "x.x.x";
        versionPropertyKey = "MIDlet-Version";
        paused = false;
        pauseRequest = -1;
        flag2 = false;
        optionValues = new int[]{0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        textPending = false;
        pendingText = "";
        grid1 = new int[10][4];
        // Rows line up with menuType, and each row alternates an index and a value. Row 1 lacks
        // the values 22 and 34, and row 13 lacks index 4. selectMainMenuItem() remaps the cursor
        // to match these gaps.
        menuItemTexts = new short[][]{{0, 0, 1, 1}, {0, 62, 1, 63, 2, 44, 3, 67, 4, 68, 5, 64, 6, 69, 7, 3},
                {0, 62, 1, 63, 2, 44, 3, 22, 4, 34, 5, 67, 6, 68, 7, 64, 8, 69, 9, 3}, {0, 0, 1, 1},
                {0, 6, 1, 67, 2, 68, 3, 5, 4, 3}, {0, 6, 1, 7, 2, 78, 3, 67, 4, 68, 5, 5, 6, 3}, {0, 70, 1, 72, 2, 18},
                {0, 70, 1, 72}, {0, 0, 1, 1}, {0, 77, 1, 76}, {0, 6, 1, 49, 2, 50, 3, 51, 4, 53, 5, 54}, {0, 0, 1, 1},
                {0, 65, 1, 66}, {0, 62, 1, 63, 2, 44, 3, 22, 5, 67, 6, 68, 7, 64, 8, 69, 9, 3}};
        flag3 = false;
        currentTrack = -1;
        resumeTrack = -1;
        int[] pairTable = {0, 1, 1, 1, 2, 1, 3, 1, 4, 1, 5, 1, 6, 1, 7, 1, 8, 1, 9, 1, 10, 1, 11, 1, 12, 1, 13, 1, 14, 1, 15,
                1, 16, 1, 17, 1, 18, 1, 19, 1, 20, 1, -1, 1, -1, 1, -1, 1, 24, 1, 25, 1, 26, 1, 27, 1, -1, 1, 29, 1, 30,
                1, 31, 1, 32, 1, 12, 1, 19, 1, 35, 1, 31, 1, 37, 1};
        byte[] bytePairs = {0, 0, 1, 0, 2, 0, 3, 0, 4, 0};
        codes1 = new byte[]{19};
        codes2 = new byte[]{19};
        codes3 = new byte[]{12};
        codes4 = new byte[]{12};
        player = null;
        values1 = new int[32];
        gameRunning = false;
        restarting = false;
        savedSlot = -1;
        counter131 = 1;
        flag20 = true;
        texts2 = new String[10];
        values9 = new int[10];
        values12 = new int[24];
        values13 = new int[32];
        values14 = new int[]{0, 610, 610};
    }

    /**
     * state is -1 until the first setState, so tick() dispatches to nothing at first. The back
     * buffer has a fixed 128x160 size whatever the real screen is.
     */
    public Physics(Object midletObject, Object displayObject) {
        super();
        Object displayRef = displayObject;
        Object midletRef = midletObject;
        state = -1;
        started = true;
        midlet = (MIDlet) midletRef;
        display = (Display) displayRef;
        prepareCanvas();
        prepareGame();
        startTime = System.currentTimeMillis();
        creationTime = startTime;
        setFullScreenMode(true);
        backBuffer = Image.createImage(128, 160);
        backGraphics = backBuffer.getGraphics();
        backgroundCached = false;
    }

    /**
     * lastTickTime is reset because tick() stops updating it while paused. Without the reset, the
     * first frame after resuming would see the whole hidden time as frameDelta. inputDelay = 2
     * makes the next two ticks count down before input is taken again.
     */
    public final void showNotify() {
        Thread.yield();
        if (paused) {
            setFullScreenMode(true);
        }
        paused = false;
        handleVisibility(5);
        lastTickTime = System.currentTimeMillis();
        frameDelta = 0;
        inputDelay = 2;
        backgroundCached = false;
    }

    public final void hideNotify() {
        Thread.yield();
        pause();
    }

    /**
     * Only the references are dropped. The data is freed once nothing else holds the arrays.
     */
    private void releaseResourceData() {
        resourceData = (byte[][]) null;
        System.gc();
    }

    /**
     * Safe to call twice, because the early return keeps a second call from overwriting
     * resumeTrack. pauseRequest is only raised during play (state 6) and not when gamePhase is 99.
     */
    public static void pause() {
        if (paused) {
            return;
        }
        paused = true;
        if (getState() == 6 && gamePhase != 99) {
            pauseRequest = 1;
        }
        handleVisibility(3);
        // The track is remembered before stopSound(), and only for these six tracks and only when
        // sound is on.
        if ((currentTrack == 10 || currentTrack == 6 || currentTrack == 7 || currentTrack == 8 || currentTrack == 5 || currentTrack == 9) && isSoundEnabled()) {
            resumeTrack = currentTrack;
        }
        stopSound();
        // A confirm menu open during the pause comes back with the cursor on item 1. Positions are
        // 8.8 fixed point: with menuTop 40 and itemHeight 16, cursor 1 gives (40 + 16) << 8 =
        // 14336. The shift binds after the addition.
        if (state == 5 && menuType == 3) {
            cursor = 1;
            cursorY = menuTop + cursor * itemHeight << 8;
            cursorTargetY = menuTop + cursor * itemHeight << 8;
        }
    }

    /**
     * One frame. frameDelta is measured even while paused, but lastTickTime is not advanced then,
     * so showNotify() has to reset it.
     */
    private static void tick() throws Exception {
        long currentTimeMillis;
        frameDelta = (int) ((currentTimeMillis = System.currentTimeMillis()) - lastTickTime);
        // A clock that steps backwards would otherwise give a negative delta.
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (paused) {
            return;
        }
        pollInput();
        needsRepaint = false;
        previousState = state;
        try {
            // gameTicks does not advance in state 7. stateFrames counts in every state and
            // restarts from -1 on each setState().
            if (state != 7) {
                gameTicks++;
            }
            stateFrames++;
            if (inputDelay > 0) {
                inputDelay--;
            }
            updateCommon();
            switch (state) {
                case 0:
                    updateScreen0();
                    break;
                case 1:
                    updateScreen1();
                    break;
                case 2:
                    updateScreen2();
                    break;
                case 4:
                    updateScreen4();
                    break;
                case 5:
                    updateMenu();
                    break;
                case 6:
                    updateGame(71);
                    break;
                case 8:
                    updateScreen8();
                    break;
                case 9:
                    updateScreen9();
                    break;
                case 10:
                    updateScreen10();
                    break;
                case 11:
                    updateScreen11();
                    break;
                case 12:
                    updateScreen12();
                    break;
                case 13:
                    updateScreen13();
                    checkCheatSequence();
                    break;
                case 14:
                    updateScreen14();
                    break;
                case 15:
                    updateScreen15();
                    break;
                case 16:
                    updateScreen16();
                    break;
                case 17:
                    updateScreen17();
                    break;
                case 18:
                    updateScreen18();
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
            updateOverlay();
        } catch (Exception ignored) {}
        // A frame that changed state is not painted. The new state's first paint comes one tick
        // later, when stateFrames has climbed from -1 to 0.
        if (previousState == state) {
            needsRepaint = true;
        }
        lastTickTime = currentTimeMillis;
        if (stateFrames >= 0) {
            render();
        }
        Scheduler.tick();
    }

    /**
     * needsRepaint is cleared before painting, so a paint that throws is not retried until the
     * next tick asks again.
     */
    private static void render() {
        if (!needsRepaint) {
            return;
        }
        Gfx.setGraphics(screenGraphics);
        needsRepaint = false;
        renderCount += 1L;
        try {
            switch (state) {
                case 0:
                    paintScreen0();
                    break;
                case 1:
                    paintScreen1();
                    break;
                case 2:
                    paintScreen2();
                    break;
                case 4:
                    paintScreen4();
                    break;
                case 5:
                    paintMenu();
                    break;
                case 6:
                    paintGame();
                    break;
                case 8:
                    paintScreen8();
                    break;
                case 9:
                    paintScreen9();
                    break;
                case 10:
                    paintScreen10();
                    break;
                case 11:
                    paintScreen11();
                    break;
                case 12:
                    paintScreen12();
                    break;
                case 13:
                    paintScreen13();
                    break;
                case 14:
                    paintScreen14();
                    break;
                case 15:
                    paintScreen15();
                    break;
                case 16:
                    paintScreen16();
                    break;
                case 17:
                    paintScreen17();
                    break;
                case 18:
                    paintScreen18();
                    break;
                default:
                    break;
            }
            paintOverlay();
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

    private static void applyCheat() {
        unlockAll();
        openMenu(10, 48);
        setState(5);
    }

    /**
     * Clearing backgroundCached forces a full redraw. stateFrames = -1 makes the next tick's
     * increment land on 0, which is the first frame render() allows. The game track is started
     * only after stopSound(), so tracks do not overlap.
     */
    private static void setState(int newState) {
        backgroundCached = false;
        state = newState;
        if (state == 2) {
            playSound(1, 9);
        } else if (state == 4) {
            counter7 = 0;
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
     * images[29] is released before the new text is stored. The text is opened lazily by
     * updateTextScreen() on the next tick, and the state set afterwards decides paged (90) or
     * scrolled (91).
     */
    private static void prepareText(String text) {
        if (images[29] != null && images[29] != null) {
            images[29].release();
            images[29] = null;
        }
        pendingText = text;
        textPending = true;
        stopSound();
    }

    private static void updateTextScreen() {
        if (textPending) {
            if (state == 90) {
                TextView.openPaged(pendingText, 0);
            } else {
                TextView.openScrolled(pendingText, 0);
            }
            textPending = false;
        }
        int command;
        boolean finished;
        // TextView returns true when it is done, and control goes back to menu 1. Painting happens
        // here because render() has no case for states 90 and 91.
        if (finished = TextView.handleKey(command = mapKeyToCommand())) {
            openMenu(1, 5);
            setState(5);
        }
        TextView.paint(screenGraphics);
    }

    /**
     * The first matching mask wins. These are the same masks updateMenu() uses for back, select,
     * cursor up (0x404) and cursor down (0x900). A press that matches none gives 0.
     */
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

    /**
     * Wraps at both ends. At most seven rows are visible, and lastVisible is the index of the
     * bottom visible item. With itemCount 0 the cursor ends at -1.
     */
    private static void moveCursor(boolean down) {
        cursor += down ? 1 : -1;
        if (cursor < 0) {
            cursor = itemCount - 1;
        }
        // Wrapping to the top also resets the window to the first seven items.
        if (cursor > itemCount - 1) {
            cursor = 0;
            if (itemCount > 7) {
                lastVisible = 6;
            } else {
                lastVisible = itemCount - 1;
            }
        }
        // The cursor moves by one, so a single step of lastVisible is enough to keep it inside the
        // seven rows.
        if (cursor > lastVisible) {
            lastVisible = cursor;
        } else if (lastVisible - cursor > 6) {
            lastVisible--;
        }
        int unusedRow = 0;
        int row;
        // Screen row of the cursor inside the window. With 10 items, lastVisible 9 and cursor 5,
        // the row is 7 - 4 - 1 = 2. Only cursorY is set here; cursorTargetY is left alone.
        if (itemCount > 7) {
            row = 7 - (lastVisible - cursor) - 1;
        } else {
            row = itemCount - (lastVisible - cursor) - 1;
        }
        cursorY = menuTop + row * itemHeight << 8;
    }

    private static void updateMenu() {
        // One action per tick, in this order: move, select, back. 0xd04 covers both the up and
        // down masks.
        if ((keysPressed & 0xd04) != 0) {
            playSound(0, -1);
            moveCursor((keysPressed & 0x900) != 0);
        } else if ((keysPressed & 0xc020) != 0) {
            selectMenuItem();
        } else if ((keysPressed & 0x810000) != 0) {
            goBack();
            backgroundCached = false;
        }
        if ((menuType == 2 || menuType == 13) && menuAnimation != null) {
            menuAnimation.update();
        }
        // highlightAnimation has to be non-null whenever selectorAnimation is.
        if (selectorAnimation != null) {
            selectorAnimation.update();
            highlightAnimation.update();
        }
    }

    /**
     * Menus 1, 2 and 13 share one handler, and 6 and 7 share another. Other types do nothing on
     * select.
     */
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
                selectMenu6Item();
                return;
            case 8:
                selectMenu8Item();
                return;
            case 9:
                selectMenu9Item();
                return;
            case 10:
                selectMenu10Item();
                return;
            case 11:
                selectDifficultyItem();
                break;
            default:
                break;
        }
    }

    /**
     * Only cursor 0 lowers difficulty. applyDifficulty() runs for either choice.
     */
    private static void selectDifficultyItem() {
        menuTimer = 0;
        if (cursor == 0) {
            difficulty--;
        }
        applyDifficulty();
        confirmDifficulty();
    }

    /**
     * Cursor 0 turns both sound and music on. Any other row turns both off.
     */
    private static void selectSoundPrompt() {
        soundEnabled = cursor == 0;
        musicEnabled = soundEnabled;
        setState(2);
    }

    /**
     * The cursor is mapped to a common item number. Menu 1 hides items 3 and 4, so cursor 3
     * becomes item 5. Menu 13 hides item 4, so cursor 4 becomes item 5. Menu 2 shows every item.
     */
    private static void selectMainMenuItem() {
        int item = cursor;
        if (menuType == 1 && cursor >= 3) {
            item += 2;
        } else if (menuType == 13 && cursor > 3) {
            item++;
        }
        // Item 2 stays inside the menu, so its animations are kept. Every other choice drops them.
        if (item != 2) {
            menuAnimation = null;
            selectorAnimation = null;
            highlightAnimation = null;
        }
        switch (item) {
            case 0:
                gameMode = 0;
                // The continue menu (9) is offered only when a slot is saved and neither progress
                // value has reached 61. Reaching 61 in either one wipes progress before a new
                // game.
                if (savedSlot != -1 && levelProgress < 61 && secondLevelProgress < 61) {
                    leaveMenu();
                    openMenu(9, 62);
                    return;
                }
                if (levelProgress >= 61 || secondLevelProgress >= 61) {
                    resetProgress();
                }
                startNewGame();
                return;
            case 1:
                gameMode = 1;
                // A player name is required before the high scores are shown.
                if (getPlayerName().length() > 0) {
                    showHighScores();
                    return;
                }
                enterPlayerName();
                return;
            case 2:
                menuTimer = 0;
                // Cycles 0, 1, 2 and back to 0.
                difficulty++;
                if (difficulty > 2) {
                    difficulty = 0;
                }
                applyDifficulty();
                return;
            case 3:
                leaveMenu();
                // Items 3 and 4 show the same text, 32. Only the state differs: 91 is scrolled and
                // 90 is paged.
                prepareText(new String(loadText(32)));
                setState(91);
                return;
            case 4:
                leaveMenu();
                prepareText(new String(loadText(32)));
                setState(90);
                return;
            case 5:
                leaveMenu();
                openMenu(6, 67);
                return;
            case 6:
                startGame(0);
                return;
            case 7:
                openOptions();
                return;
            case 8:
                exitApplication();
                return;
            case 9:
                openInfo(2, 21);
                break;
            default:
                break;
        }
    }

    /**
     * Cursor 0 confirms the pending confirmAction, and any other row just goes back. Action 4
     * resets the game and then also goes back. Values outside 0-6 do nothing and leave the menu
     * open.
     */
    private static void selectConfirmItem() {
        if (cursor == 0) {
            if (confirmAction == 0) {
                // restarting is set before restartLevel(), so that call runs with the flag already
                // true.
                restarting = true;
                restartLevel();
                return;
            }
            if (confirmAction == 1) {
                // Both flags are cleared before endGame() so the game counts as over during that
                // call.
                gameRunning = false;
                restarting = false;
                openMenu(1, 5);
                endGame();
                setState(5);
                playSound(1, 9);
                return;
            }
            if (confirmAction == 2) {
                setState(-1);
                return;
            }
            if (confirmAction == 3) {
                resetProgress();
                startNewGame();
                return;
            }
            if (confirmAction != 4) {
                if (confirmAction == 5) {
                    gameRunning = false;
                    restarting = false;
                    endGame();
                    playSound(1, 9);
                    showHighScores();
                    return;
                }
                if (confirmAction == 6) {
                    stageIndex = 0;
                    setState(6);
                    return;
                }
                return;
            }
            resetGame(true);
        }
        goBack();
    }

    private static void selectPauseMenuItem() {
        if (cursor == 0) {
            // setState(6) stops the current sound and starts the mode's track before resumeGame()
            // runs.
            setState(6);
            resumeGame();
            return;
        }
        if (cursor == 1) {
            openInfo(0, 21);
            return;
        }
        if (cursor == 2) {
            openInfo(5, 21);
            return;
        }
        if (cursor == 3) {
            leaveMenu();
            openMenu(7, 67);
            return;
        }
        if (cursor == 4) {
            startGame(gameType);
            return;
        }
        if (cursor == 5) {
            openInfo(1, 21);
            return;
        }
        if (cursor == 6) {
            openInfo(2, 21);
        }
    }

    /**
     * This shorter pause menu offers the same actions as the seven-item one, without info pages 0
     * and 5. The cursor numbers therefore shift down by two after the first row.
     */
    private static void selectShortPauseMenuItem() {
        if (cursor == 0) {
            setState(6);
            resumeGame();
            return;
        }
        if (cursor == 1) {
            leaveMenu();
            openMenu(7, 67);
            return;
        }
        if (cursor == 2) {
            startGame(gameType);
            return;
        }
        if (cursor == 3) {
            openInfo(1, 21);
            return;
        }
        if (cursor == 4) {
            openInfo(2, 21);
        }
    }
}
