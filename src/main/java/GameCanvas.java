import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    public static final byte[][] fontExtras;
    public static final byte[][] levelSprites;
    public static Animation[] sprites;
    public static Animation smallFont;
    public static Animation mainFont;
    public static Animation titleFont;
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static boolean backBufferReady;
    public static String statusText;
    public static String appPropertyValue;
    public static String appPropertyKey;
    public static int statusValue;
    public static boolean statusFlag;
    public static int frameTime;
    public static boolean extraOptionOn;
    public static boolean eventFlag;
    public static byte gameSubState;
    public static int stateFrames;
    public static int stateParam;
    public static int menuId;
    public static int menuSelection;
    public static int menuLastItem;
    public static int menuItemCount;
    public static int menuTitle;
    public static int confirmAction;
    public static int menuLineHeight;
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
    public static boolean soundOn;
    public static boolean musicOn;
    public static int stageIndex;
    public static int[] spriteLoadMask;
    public static int menuScrollY;
    public static int menuScrollTarget;
    public static int cursorX;
    public static int cursorY;
    public static int targetX;
    public static int targetY;
    public static int offsetX;
    public static int offsetY;
    public static int speedX;
    public static int speedY;
    public static int frameIndex;
    public static int frameCount;
    public static int scoreLimit;
    public static int roundIndex;
    public static int roundCount;
    public static int turnCount;
    public static int hitCount;
    public static int bonusCount;
    public static int comboCount;
    public static int delayCount;
    public static boolean gameActive;
    public static boolean restartRequested;
    public static int viewMode;
    public static int gameMode;
    public static int playMode;
    public static byte viewSide;
    public static int rallyCount;
    public static int serveCount;
    public static int playerIndex;
    public static int ballState;
    public static int matchFormat;
    public static int[] setsWon;
    public static int[] scores;
    public static int startDelay;
    public static int aiLevel;
    public static int aiTimer;
    public static int bounceCount;
    public static int bounceTimer;
    public static int shotType;
    public static int shotPower;
    public static int challengeIndex;
    public static int challengeTimer;
    public static int trainingStep;
    public static int trainingTimer;
    public static int recordIndex;
    public static int tableIndex;
    public static int mainMenuItem;
    public static int leftPlayerTimer;
    public static int rightPlayerTimer;
    public static int difficulty;
    public static int activeSide;
    public static int pointCount;
    public static int recordCount;
    public static GameObject mainActor;
    public static int actorTargetFrame;
    public static int transitionStep;
    public static int transitionTarget;
    public static boolean leftReady;
    public static boolean rightReady;
    public static GameObject tutorialAnim;
    public static int tutorialStage;
    public static int tutorialPage;
    public static int tutorialPageCount;
    public static byte courtStyle;
    public static int keysPressed;
    public static Graphics screenGraphics = null;
    public static int gameState;

    private static void onOptionsSelect() {
        if (menuSelection == 0) {
            soundOn = !soundOn;
            if (soundOn) {
                playSound(0, 29);
                return;
            }
        } else if (menuSelection == 1) {
            musicOn = !musicOn;
            if (!musicOn) {
                stopMusic();
            }
            // Menu 6 replays music on; menu 7 plays the short sound cue instead.
            if (musicOn && menuId == 6) {
                playSound(1, 9);
                return;
            }
            // soundOn is set true only around this call and then restored, so the user's sound
            // setting is unchanged afterwards.
            if (musicOn && menuId == 7) {
                boolean soundWasOn = soundOn;
                soundOn = true;
                playSound(0, 29);
                soundOn = soundWasOn;
                return;
            }
        } else if (menuSelection == 2) {
            openConfirm(4, 19);
        }
    }

    private static void onRestartMenuSelect() {
        if (menuSelection == 0) {
            restartRequested = true;
            // restartRequested is set before startGame, which reads it.
            startGame();
            return;
        }
        if (menuSelection == 1) {
            gameActive = false;
            restartRequested = false;
            // Level sprites and mode data are freed before going back to the main menu.
            releaseLevel();
            playSound(1, 9);
            enterMainMenu();
        }
    }

    private static void onRecordsMenuSelect() {
        if (menuSelection == 0) {
            showRecords();
            return;
        }
        if (menuSelection == 1) {
            // Clearing backBufferReady after openConfirm makes the confirmation repaint its
            // background.
            openConfirm(3, 23);
            backBufferReady = false;
        }
    }

    private static void startTransition() {
        prepareTransition();
        transitionStep = 1;
        transitionTarget = 7;
    }

    private static void onSetupMenuSelect() {
        // In play mode 1, items 4 and 5 do nothing.
        if (playMode == 1 && (menuSelection == 4 || menuSelection == 5)) {
            return;
        }
        // Item 3 only toggles an option and stays in the menu; every other item leaves the menu
        // and resumes.
        if (menuSelection != 3) {
            setState(6);
            resumeGame();
        }
        switch (menuSelection) {
            // Items 4 and 5 also set that side's timer to 61, then pick the same side as items 1
            // and 2.
            case 4:
                leftPlayerTimer = 61;
                // falls through
            case 1:
                activeSide = 1;
                break;
            case 5:
                rightPlayerTimer = 61;
                // falls through
            case 2:
                activeSide = 2;
                break;
            case 3:
                extraOptionOn = !extraOptionOn;
                break;
            default:
                break;
        }
        if (menuSelection == 1 || menuSelection == 2 || menuSelection == 4 || menuSelection == 5) {
            startPlay(false);
        }
    }

    private static void onMenuBack() {
        switch (menuId) {
            // The root menus ignore Back.
            case 0:
            case 1:
            case 8:
            case 11:
                return;
            case 3:
                // A confirmation with action 6 resumes play on Back instead of returning to the
                // previous menu.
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
            // These menus are shown over a paused game, so Back resumes it.
            case 4:
            case 5:
            case 10:
                setState(6);
                resumeGame();
                break;
            case 12:
                popMenu();
                return;
            default:
                break;
        }
    }

    /**
     * Pushes first so Back on the confirmation returns to the menu that opened it.
     */
    private static void openConfirm(int action, int title) {
        pushMenu();
        confirmAction = action;
        openMenu(3, title, 1);
    }

    /**
     * Saves the current menu so popMenu can restore it, with its cursor and scroll window.
     */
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
        menuHistory[menuDepth][0] = menuId;
        menuHistory[menuDepth][1] = menuSelection;
        menuHistory[menuDepth][2] = menuTitle;
        menuHistory[menuDepth][3] = menuLastItem;
        menuDepth++;
    }

    /**
     * Needs at least one saved entry; it restores the menu that was showing when pushMenu ran.
     */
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

    /**
     * Applies a menu's items, title and cursor, and places its rows on the 128x160 screen. If
     * lastItem is 0, the last visible row is picked here.
     */
    private static void setMenu(short[] items, int menu, int title, int selection, int lastItem) {
        // While GameStatus is enabled, menu 1 is swapped for menu 2 or 13. A saved selection of 3
        // or more moves one row down in the replacement table.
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
        // The lock icon is made here only when one of the two extras is still locked; drawMenu
        // moves it next to the locked item's text.
        if ((menu == 2 || menu == 13) && (!GameStatus.isFirstExtraUnlocked() || !GameStatus.isSecondExtraUnlocked())) {
            lockIcon = new GameObject(1, new int[]{0}, 30, 64, 80, 3000);
        }
        if (menu == 1 || menu == 13 || menu == 2) {
            inGameMenu = false;
        }
        menuId = menu;
        menuTitle = title;
        menuSelection = selection;
        // items are stored as pairs, the text id is the second value
        menuItemCount = items.length >> 1;
        menuItems = items;
        menuLineHeight = 13;
        menuLastItem = lastItem;
        // More than 7 items scroll. Only 7 rows show, with arrows above and below, and the last
        // visible row starts at index 6.
        if (menuItemCount > 7) {
            arrowUp = new GameObject(1, new int[]{4}, 28, 64, 25, 3000);
            arrowDown = new GameObject(1, new int[]{3}, 28, 64, 135, 3000);
            if (menuLastItem == 0) {
                menuLastItem = 6;
            }
            // Shift binds after the subtraction: (160 - 6 * 13) >> 1 = 41, so the 7 rows are
            // centred vertically.
            menuTop = (160 - 6 * menuLineHeight >> 1) + 0;
        } else {
            if (menuLastItem == 0) {
                menuLastItem = menuItemCount - 1;
            }
            // Centres the rows. For 5 items, (160 - 4 * 13) >> 1 = 54.
            menuTop = (160 - (menuItemCount - 1) * menuLineHeight >> 1) + 0;
        }
        int row;
        if (menuItemCount > 7) {
            // Screen row of the selection, counted from the top of the visible window that ends at
            // menuLastItem.
            row = 7 - (menuLastItem - menuSelection) - 1;
        } else {
            row = menuItemCount - (menuLastItem - menuSelection) - 1;
        }
        // The highlight position is kept in 8.8 fixed point, and the shift applies to the whole
        // sum. Top 41 and row 2 give (41 + 26) << 8 = 17152.
        menuScrollY = menuTop + row * menuLineHeight << 8;
        // Target equals position, so the highlight starts at rest with no scrolling.
        menuScrollTarget = menuTop + row * menuLineHeight << 8;
    }

    private static void drawMenu() {
        // The static background is drawn once into the back buffer. Clearing backBufferReady
        // forces a redraw.
        if (!backBufferReady) {
            Animation.setGraphics(backGraphics);
            drawMenuBackground();
            Animation.setGraphics(screenGraphics);
            backBufferReady = true;
        }
        screenGraphics.drawImage(backBuffer, 0, 0, 0);
        if (inGameMenu) {
            drawHighlight((menuScrollY >> 8) + 0);
        } else {
            drawHighlight(menuScrollY >> 8);
        }
        if (arrowUp != null && menuItemCount > 7) {
            arrowUp.draw();
            arrowDown.draw();
        }
        byte[] title = getText(menuTitle);
        titleFont.measure(title, 0, title.length, 3, -1, -1);
        // The title fits the title font only if it is at most 128 wide and under two lines tall;
        // otherwise it is wrapped in the main font.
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
        // Shows the 7 rows ending at menuLastItem. A last item of 9 starts the window at item 3.
        if (menuLastItem >= 6) {
            firstItem = menuLastItem - 7 + 1;
        }
        for (int item = firstItem; item <= menuLastItem; item++) {
            int y = menuTop + (item - firstItem) * menuLineHeight;
            int textId = menuItems[item * 2 + 1];
            // switched-off options use the following text
            if ((menuId == 6 || menuId == 7) && item == 0 && !soundOn || (menuId == 6 || menuId == 7) && item == 1 && !musicOn
                    || menuId == 10 && item == 3 && !extraOptionOn) {
                textId++;
            }
            String suffix;
            // Item 2 of the top menus 1, 2 and 13 shows the current difficulty after a colon.
            if (menuId != 2 && menuId != 1 && menuId != 13 || item != 2) {
                suffix = "";
            } else {
                suffix = new StringBuffer().append(": ").append(new String(getText(45 + difficulty))).toString();
            }
            int palette;
            // The extra-mode entries always use palette 1, so selecting them does not change their
            // colour.
            if (menuId == 2 && (item == 3 || item == 4) || menuId == 13 && item == 3) {
                if (!GameStatus.isSecondExtraUnlocked() && item == 4 || !GameStatus.isFirstExtraUnlocked() && item == 3) {
                    // (128 + width) >> 1 is the right edge of text centred at x 64. Width 40 gives
                    // 84.
                    lockIcon.setPosition(128 + mainFont.getTextWidth(getText(textId), -1, -1) >> 1, y);
                }
                palette = 1;
            } else {
                palette = menuSelection == item ? 3 : 0;
            }
            mainFont.setPalette(palette);
            if (inGameMenu) {
                mainFont.drawText(new StringBuffer().append(new String(getText(textId))).append(suffix).toString(), 64, y + 0, 3);
            } else {
                mainFont.drawText(new StringBuffer().append(new String(getText(textId))).append(suffix).toString(), 64, y, 3);
            }
        }
    }

    private static void drawMenuBackground() {
        if (menuId != 8) {
            if (!inGameMenu) {
                // Sprite 29 is released when a level loads, so it is reloaded here on demand.
                if (sprites[29] == null) {
                    openPack("/6");
                    setSpriteMode(29, 1);
                    loadSprite(29, 5);
                    closePack();
                }
                drawTitleBackground(11108168, false);
            } else {
                fillColorRect(0, 0, 128, 160, 7829367);
            }
            drawPanel(8, 16, 112, 128, true, true, 4739152, 0);
            return;
        }
        fillColorRect(0, 0, 128, 160, 7829367);
    }

    private static void openModeMenu() {
        suspendGame();
        // Play mode 0 uses menu 4, and other play modes use menu 5.
        openMenu(playMode == 0 ? 4 : 5, 16);
        setState(5);
    }

    private static void drawScoreBoard() {
        if (gameMode == 2) {
            sprites[2].paintFrame((viewSide == 0 ? 24 : 28) + courtStyle, 64, 0, 0);
            sprites[2].paintFrame(viewSide == 1 ? 27 : 31, 64, 0, 0);
            sprites[2].paintFrame(22, 64, 0, 0);
            sprites[2].paintFrame(23, 64, 0, 0);
            for (byte player = 0; player < 2; player++) {
                mainFont.setPalette(0);
                int x = player == 0 ? 45 : 83;
                int y = sprites[2].getFrameHeight(22) + 5 - 1;
                mainFont.drawText(new StringBuffer().append("").append(scores[player]).toString(), x, y, 3);
            }
            // Match format 0 plays one set, and other formats play three.
            int setCount = matchFormat == 0 ? 1 : 3;
            sprites[2].paintFrame(17, 64, 0, 0);
            // Spreads the set markers over a 37-pixel strip. Three sets give a gap of (37 - 24) /
            // 4 = 3, so markers sit at x 7, 18 and 29, mirrored at 128 - x on the right.
            int gap = (37 - setCount * 8) / (setCount + 1);
            int x = gap + 4;
            for (int set = 0; set < setCount; set++) {
                // A set counts as won once setsWon exceeds its index; frame 20 is the empty
                // marker.
                boolean leftEmpty = setsWon[0] < set + 1;
                sprites[2].paintFrame(leftEmpty ? 20 : 18, x, 0, 0);
                boolean rightEmpty = setsWon[1] < set + 1;
                sprites[2].paintFrame(rightEmpty ? 20 : 19, 128 - x, 0, 0);
                x += gap + 8;
            }
        } else if (gameMode != 1 && gameMode != 0 && gameMode != 5) {
            if (gameMode == 3 || gameMode == 4) {
                sprites[2].paintFrame(24 + courtStyle, 64, 0, 0);
                sprites[2].paintFrame(27, 64, 0, 0);
            }
        } else {
            sprites[2].paintFrame((viewSide == 0 ? 24 : 28) + courtStyle, 64, 0, 0);
            sprites[2].paintFrame(viewSide == 1 ? 27 : 31, 64, 0, 0);
        }
        mainFont.setPalette(0);
        mainFont.drawText(getStatusText(), 48, 6, 24);
        mainFont.drawText(getText(56), 80, 6, 20);
    }

    private static void drawTimer(int x, int y, int palette) {
        sprites[2].paintFrame(8, x, y, 0);
        // timeLeft is in milliseconds. 125000 gives 2 minutes and 5 seconds, drawn as "2:05".
        int minutes = timeLeft / 60000;
        int seconds = timeLeft % 60000 / 1000;
        int textOffset = sprites[2].getFrameHeight(8) + 5 - 1;
        mainFont.setPalette(palette);
        mainFont.drawText(new StringBuffer().append("").append(minutes).append(":").append(seconds > 9 ? "" : "0").append(seconds).toString(), x,
                y + textOffset, 3);
    }

    private static void drawTimer(int x, int y) {
        drawTimer(x, y, 0);
    }

    private static void updateSoftKeys() {
        // 35 is the label for both soft keys when nothing else applies.
        leftSoftKey = 35;
        rightSoftKey = 35;
        // During play, the right key reads 13 only when the code falls out to the end: in mode 0
        // or 1 at substate 98 before the actor reaches actorTargetFrame, or in mode 2 during
        // active substates when viewSide is not 0.
        if (gameState == 6) {
            if (gameSubState == 99) {
                return;
            }
            leftSoftKey = 8;
            if (gameMode != 0 && gameMode != 1) {
                if (gameMode != 2) {
                    if (gameMode == 5 && (gameSubState == 4 || gameSubState == 5)) {
                        rightSoftKey = 13;
                        return;
                    }
                    return;
                }
                if (gameSubState == 0 || gameSubState == 6 || gameSubState == 99 || viewSide == 0) {
                    return;
                }
            } else if (gameSubState != 98 || mainActor.frame == actorTargetFrame) {
                return;
            }
        } else {
            if (gameState == 5) {
                leftSoftKey = 9;
                // Root menus have no Back label.
                if (menuId != 0 && menuId != 1 && menuId != 2 && menuId != 8 && menuId != 11) {
                    rightSoftKey = 12;
                    return;
                }
                return;
            }
            if (gameState == 8) {
                leftSoftKey = 9;
                rightSoftKey = 12;
                return;
            }
            if (gameState == 13) {
                if (isModeUnlocked(gameMode)) {
                    leftSoftKey = 9;
                }
                rightSoftKey = 12;
                return;
            }
            if (gameState == 9) {
                if (getPlayerName() != null) {
                    leftSoftKey = 9;
                }
                rightSoftKey = 12;
                return;
            }
            if (gameState == 15 || gameState == 14 || gameState == 17) {
                rightSoftKey = 12;
                return;
            }
            if (gameState != 16) {
                return;
            }
            // The tutorial hides the left key only on the last page of stage 6 while the animation
            // is still running.
            if (tutorialStage != 6 || tutorialPage != tutorialPageCount || tutorialAnim.isFinished()) {
                leftSoftKey = 2;
            }
            // The right key reads 13 while more pages remain, or while the stage 6 animation is
            // still running.
            if ((tutorialStage == 6 || tutorialPage >= tutorialPageCount - 1) && (tutorialStage != 6 || tutorialAnim.isFinished())) {
                return;
            }
        }
        rightSoftKey = 13;
    }

    private static void drawSoftKeys() {
        if (smallFont != null) {
            smallFont.setPalette(0);
        }
        switch (gameState) {
            case 6:
                // In match play the labels use palette 1; other game modes fall through with
                // palette 0.
                if (gameMode == 2) {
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
            // Counts down by the last frame's duration and stops at 0, never going negative.
            timeLeft = timeLeft - frameTime > 0 ? timeLeft - frameTime : 0;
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
        splashTime += (long) frameTime;
        // The first splash step lasts over 4000 ms. The next step opens menu 0 in that same frame,
        // with sound and music off.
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
            sprites[25].paintFrame(34, 64, 80, 0);
            sprites[29].paintFrame(0, 64, 80, 0);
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
        // Any key in this mask leaves the title screen.
        if (stateFrames > 0 && (keysPressed & 0x4dffff) != 0) {
            sprites[29].setAnimation(0);
            openMenu(1, 5);
            setState(5);
        }
    }

    private static void drawTitle() {
        if (!backBufferReady) {
            Animation.setGraphics(backGraphics);
            drawTitleBackground(7434609, true);
            Animation.setGraphics(screenGraphics);
            backBufferReady = true;
        }
        screenGraphics.drawImage(backBuffer, 0, 0, 0);
        drawBlinkingText(20, 64, 120, mainFont, 3);
    }

    private static void loadStartup() throws Exception {
        // One loading step runs per frame, chosen by stateFrames, so the loading animation keeps
        // moving between steps.
        switch (stateFrames) {
            case 1:
                appPropertyValue = ((MIDlet) GloftSCDR.midlet).getAppProperty(appPropertyKey);
                sprites = new Animation[32];
                GameObject.sprites = sprites;
                openPack("/6");
                spriteLoadMask[24] = 268435455;
                loadSprite(24, 0);
                loadingAnim = new GameObject(1, new int[]{0}, 24, 64, 80, 3000);
                break;
            case 2:
            case 9:
                break;
            case 3:
                spriteLoadMask[25] = 268435455;
                loadSprite(25, 1);
                break;
            case 4:
                spriteLoadMask[30] = 268435455;
                loadSprite(30, 6);
                break;
            case 5:
                spriteLoadMask[29] = 268435455;
                loadSprite(29, 5);
                break;
            case 6:
                spriteLoadMask[28] = 268435455;
                loadSprite(28, 4);
                break;
            case 7:
                closePack();
                GameStatus.init(GloftSCDR.midlet, GloftSCDR.display, 128, 160);
                break;
            case 8:
                System.gc();
                initTables();
                loadSettings();
                loadRecords();
                initKeys();
                break;
            case 10:
                openPack("/2");
                break;
            case 11:
                sprites[0] = new Animation();
                // mainFont is set before loading, so the main font always occupies sprite slot 0.
                mainFont = sprites[0];
                mainFont.load(readResource(0), 0);
                if (hasFontExtras(0)) {
                    for (int i = 0; i < fontExtras[0].length; i++) {
                        mainFont.addGlyphs(fontExtras[0][i], 0, -1, -1);
                    }
                }
                mainFont.finishLoading();
                break;
            case 12:
                sprites[1] = new Animation();
                smallFont = sprites[1];
                smallFont.load(readResource(1), 0);
                if (hasFontExtras(1)) {
                    for (int i = 0; i < fontExtras[1].length; i++) {
                        smallFont.addGlyphs(fontExtras[1][i], 0, -1, -1);
                    }
                }
                smallFont.finishLoading();
                break;
            case 13:
                // The title font shares the main font object, so palette changes on one affect the
                // other.
                titleFont = mainFont;
                break;
            case 14:
                mainFont.charMap = readResource(2);
                // Both fonts share one character map.
                smallFont.charMap = mainFont.charMap;
                break;
            case 15:
                loadPackRange("/2", 3, 4);
                break;
            default:
                // the splash stays up for at least three seconds
                if (loadingTime >= 3000L) {
                    loadSounds();
                    openPack("/9");
                    buildFonts(readResource(0), readResource(1), new int[]{0, 1});
                    closePack();
                    loadingAnim = null;
                    // Sprite 24 backs the loading animation and is not needed after this.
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
            loadingTime += (long) frameTime;
        }
    }

    private static void loadLevel() {
        // Frees the title art, so drawMenuBackground must reload it later.
        if (sprites[29] != null && sprites[29] != null) {
            sprites[29].release();
            sprites[29] = null;
        }
        inGameMenu = true;
        long startTime = System.currentTimeMillis();
        if (loadStep == 0) {
            // Uses at least 9 steps. With 9 steps, each step lasts 5000 / 9 = 555 ms, about 5
            // seconds in all.
            loadStepCount = levelSprites[gameMode].length > 9 ? levelSprites[gameMode].length : 9;
            loadStepDelay = 5000 / loadStepCount;
            // Pack "/4" stays open across frames until the player starts the game.
            openPack("/4");
        }
        if (loadStep < levelSprites[gameMode].length) {
            spriteLoadMask[levelSprites[gameMode][loadStep]] = 268435455;
            // Level sprite ids map to resource index id - 2.
            loadSprite(levelSprites[gameMode][loadStep], levelSprites[gameMode][loadStep] - 2);
        }
        // After all steps, the screen waits for a key in this mask before starting.
        if (loadStep > loadStepCount) {
            if ((keysPressed & 0x4020) != 0) {
                closePack();
                startGame();
                return;
            }
        } else {
            loadStep++;
            // each step takes at least loadStepDelay milliseconds
            long now;
            // Sleeps only for the rest of the step's delay, and not if the clock reads earlier
            // than at the start.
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
        if (!backBufferReady) {
            Animation.setGraphics(backGraphics);
            fillColorRect(0, 0, 128, 160, 7829367);
            drawPanel(8, 16, 112, 128, false, true, 16505113, 0);
            sprites[25].paintFrame(1, 64, 80, 0);
            mainFont.setPalette(3);
            mainFont.drawText(getText(102 + gameMode), 64, 2, 17);
            smallFont.setPalette(1);
            smallFont.drawWrapped(getText(449 + gameMode), 64, 85, 3, 90, -1);
            Animation.setGraphics(screenGraphics);
            backBufferReady = true;
        }
        screenGraphics.drawImage(backBuffer, 0, 0, 0);
        if (loadStep <= loadStepCount) {
            // Progress bar over 112 pixels. Step 3 of 9 gives 37.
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
        // The back buffer image is made once and reused; only its Graphics and the ready flag are
        // reset.
        if (backBuffer == null) {
            backBuffer = Image.createImage(128, 160);
        }
        backGraphics = backBuffer.getGraphics();
        backBufferReady = false;
    }

    private static void initMode() {
        // Shared round state is reset before the mode-specific setup runs.
        activeSide = -1;
        leftReady = false;
        rightReady = false;
        pointCount = 0;
        resetPlayers();
        resetScores();
        if (gameMode == 0) {
            initQuickMatch();
            return;
        }
        if (gameMode == 1) {
            initTournament();
            return;
        }
        if (gameMode == 2) {
            initMatchPlay();
            return;
        }
        if (gameMode != 3 && gameMode != 4) {
            if (gameMode == 5) {
                initTraining();
            }
            return;
        }
        initChallenge();
    }

    private static void releaseMode() {
        if (gameMode == 0) {
            releaseQuickMatch();
        } else if (gameMode == 1) {
            releaseTournament();
        } else if (gameMode == 2) {
            releaseMatchPlay();
        } else if (gameMode != 3 && gameMode != 4) {
            if (gameMode == 5) {
                releaseTraining();
            }
        } else {
            releaseChallenge();
        }
        mainActor = null;
    }

    private static void releaseLevel() {
        // Frees level sprite slots 2 to 23, keeping the fonts in slots 0 and 1 and the slots from
        // 24 up.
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
}
