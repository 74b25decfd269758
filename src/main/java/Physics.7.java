import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Physics extends Canvas implements Runnable {
    public static final byte[][] textEntries;
    // text ids of the rows shown on each statistics page
    public static final int[][] ROW_POS;
    public static Animation[] sprites;
    public static Animation pageFont;
    public static Animation font;
    public static Image background;
    public static Graphics bufferGraphics;
    public static boolean initialized;
    public static String playerName;
    public static String appPropertyValue;
    public static int tickCount;
    public static int elapsedMs;
    public static long elapsedTicks;
    public static boolean pause;
    public static boolean pausePaint;
    public static byte pendingState;
    public static int frameCounter;
    public static int[] randomValues;
    public static int gameCounter;
    public static int gameType;
    public static int gameFlags;
    public static int historyIndex;
    public static int[] bitFlags;
    public static int historyCount;
    public static int clipSaveX;
    public static int clipSaveY;
    public static int nameIndex;
    public static int[][] cardTable;
    public static int cycle;
    public static boolean hasBonus;
    public static int totalLeft;
    public static int totalRight;
    public static int bestScoreA;
    public static int bestScoreB;
    public static int bestScoreC;
    public static int rankStreak;
    public static int rankBonus;
    public static GameObject firstOption;
    public static int selectionIndex;
    public static int selectionCount;
    public static int selectionOffset;
    public static int selectionTimer;
    public static GameObject mainCursor;
    public static GameObject activeMenu;
    public static int spawnDelay;
    public static int pendingHint;
    public static int hintY;
    public static int nextMenu;
    public static int nextOffset;
    public static int nextTimer;
    public static int nextParam;
    public static int nextParam2;
    public static int currentMenu;
    public static int currentParam;
    public static int pageIndex;
    public static int footerY;
    public static int recordsMode;
    public static int nextState;
    public static int menuCount;
    public static int[][] tableCells;
    public static int[][] recordValues;
    public static String[][] recordNotes;
    public static int[] bestScores;
    public static String[] bestNames;
    public static GameObject answerCursor;
    public static GameObject hintCursor;
    public static GameObject doneCursor;
    public static int resetMark;
    public static int checkpointIndex;
    public static String[] queuedMessages;
    public static int[] queuedKinds;
    public static int checkpointLimit;
    public static int checkpointMax;
    public static boolean showingMessage;
    public static int helpPageCount;
    public static byte difficulty2;
    public static int[] shuffleValues;
    public static int[] shuffleOrder;
    public static int animCounter;
    public static int animStep;
    public static GameObject secondCursor;
    public static int keyLock;
    public static int keysHeld;
    public static int keyMask;
    public static int keysChanged;
    public static int lastKey;
    public static int repeatTimer;
    public static int keysDown;
    public static int keysReleased;
    public static int blockedKeys;
    /** List of recent pressed keys. */
    public static int[] keyBuffer;
    /** Current head of key buffer. */
    public static int bufferHead;
    /** Current size of key buffer. */
    public static int bufferSize;
    public static Graphics screenGraphics = null;
    public static int currentState;

    private static void drawTitle() {
        // The static part is drawn once into the buffer behind background, and each frame only
        // copies it. The target must be set back to screenGraphics afterwards. Clearing
        // initialized forces a redraw.
        if (!initialized) {
            Animation.setGraphics(bufferGraphics);
            fillArea(0, 0, 128, 160, 0x777777);
            drawBevelBox(8, 16, 112, 128, false, true, 0xFBD919, 0);
            sprites[25].drawFrame(1, 64, 80, 0);
            Animation.setGraphics(screenGraphics);
            initialized = true;
        }
        screenGraphics.drawImage(background, 0, 0, 0);
        font.setColor(3);
        font.drawText(extractEntry(102 + pageIndex), 64, 3, 17);
        pageFont.setColor(1);
        pageFont.drawWrapped(extractEntry(449 + pageIndex), 64, 85, 3, 90, -1);
        pageFont.setColor(3);
        // The page number is placed at x 62 and the total at x 66, on either side of the slash at
        // x 64. This screen always shows a total of 6.
        pageFont.drawString("/", 64, footerY, 3);
        pageFont.drawString("" + (pageIndex + 1), 62, footerY, 10);
        pageFont.drawString("6", 66, footerY, 6);
        mainCursor.draw();
    }

    private static void configureMenu(int frame, int x, int f1, int t1, int t2, int añadir, int tHaber, int o1, int o2,
            int t3, int f2LF, int t4) {
        activeMenu = new GameObject(1, new int[]{frame}, 28, 64, x, 0);
        spawnDelay = f1;
        pendingHint = t1;
        hintY = t2;
        nextMenu = añadir;
        nextOffset = tHaber;
        nextTimer = o1;
        nextParam = o2;
        nextParam2 = t3;
        currentMenu = f2LF;
        currentParam = t4;
    }

    private static void resetMenu(int frame, int x) {
        // -1 marks no queued action and no hint. The -1 delay is cleared to zero after the first
        // tick, and the final action applies from then on.
        configureMenu(frame, x, -1, -1, -1, -1, -1, -1, -1, -1, frame, x);
    }

    private static void setPendingAction(byte state) {
        // Active
        if (activeMenu.action == currentMenu) {
            if (activeMenu.isAnimationEnd()) {
                pendingState = state;
            } else {
                activeMenu.update();
            }
        } else if ((keyMask & 0x10000) == 0
                && (spawnDelay != 0 || activeMenu.action != nextMenu && nextMenu >= 0)) {
            if (spawnDelay == 0) {
                activeMenu.setAction(nextMenu);
                // Positions are stored shifted left by 8, so an offset of 64 becomes 16384.
                activeMenu.posY = nextOffset << 8;
                spawnDelay = nextTimer;
                pendingHint = nextParam;
                hintY = nextParam2;
            } else {
                activeMenu.update();
            }
        } else {
            activeMenu.setAction(currentMenu);
            activeMenu.posY = currentParam << 8;
        }
        // The delay counts down by the elapsed milliseconds and stops at zero instead of going
        // negative.
        spawnDelay = spawnDelay - elapsedMs > 0 ? spawnDelay - elapsedMs : 0;
    }

    private static void drawSelection() {
        activeMenu.draw();
        if (activeMenu.action != currentMenu && pendingHint >= 0) {
            font.setColor(0);
            font.drawWrapped(extractEntry(pendingHint), 64, hintY, 3, 128, -1);
        }
    }

    private static void enterStatsScreen() {
        mainCursor = new GameObject(1, new int[]{0}, 28, 64, 86, 3000);
        nextState = 0;
        // The footer sits 10 pixels below frame 0 of sprite 28, measured from the screen centre at
        // y 80.
        footerY = sprites[28].frameY(0) + 80 + 4 + 6 + 0;
        pushHistory();
        setState(15);
    }

    private static void initTable() {
        tableCells = new int[37][2];
    }

    private static void clearCursor() {
        mainCursor = null;
    }

    private static void updateStats() {
        // Keys 0x1010 step back and the other bits in 0x3050 step forward. Stepping wraps at both
        // ends of menuCount.
        if ((keyMask & 0x3050) != 0) {
            nextState += (keyMask & 0x1010) != 0 ? -1 : 1;
        }
        if (nextState < 0) {
            nextState = menuCount - 1;
        } else if (nextState == menuCount) {
            nextState = 0;
        }
        mainCursor.update();
        if ((keyMask & 0x10000) != 0) {
            clearCursor();
            popHistory();
            setState(5);
        }
    }

    private static void drawBlankScreen() {
        // fill screen
        bufferGraphics.setColor(0x90A8A8);
        bufferGraphics.fillRect(0, 0, 128, 160);
        // screen borders
        drawBevelBox(8, 16, 112, 128, false, true, 0x08B4F8, 0);
    }

    private static void drawRecords() {
        if (!initialized) {
            Animation.setGraphics(bufferGraphics);
            drawBlankScreen();
            Animation.setGraphics(screenGraphics);
            initialized = true;
        }
        screenGraphics.drawImage(background, 0, 0, 0);
        if (recordsMode == 1) {
            if (nextState == 0) {
                // best players
                font.setColor(3);
                // A zero top score means no results yet, and text 109 is shown instead of the
                // list.
                if (bestScores[0] != 0) {
                    int pos = 20;
                    font.drawWrapped(extractEntry(110), 11, 20, 20, 32, -1);
                    font.drawWrapped(extractEntry(111), 117, 20, 24, 32, -1);
                    font.setColor(0);
                    pos += 14;
                    for (int y = 0; y < 5; y++) {
                        pos += 15;
                        font.drawString("" + (y + 1) + ". " + bestNames[y], 11, pos, 20);
                        font.drawString(formatNumber(bestScores[y]) + " $", 117, pos, 24);
                    }
                } else {
                    font.drawWrapped(extractEntry(109), 64, 80, 3, 64, -1);
                }
            } else {
                // statistics
                font.setColor(3);
                font.drawText(extractEntry(102 + nextState - 1), 64, 20, 17);
                int y;
                int xPos;
                if (ROW_POS[nextState - 1].length == 1) {
                    y = 15;
                    xPos = 60;
                } else {
                    y = 10;
                    xPos = 50;
                }
                // Each row has 3 records, read at s * 3 + r. This matches the 3 *
                // ROW_POS[s].length slots made in initRecords.
                for (int s = 0; s < ROW_POS[nextState - 1].length; s++) {
                    font.setColor(2);
                    font.drawText(extractEntry(ROW_POS[nextState - 1][s]), 64, xPos, 17);
                    // The gap under a row title is four thirds of the line step: 20 pixels for
                    // single-row pages and 13 for the others.
                    xPos += (y << 2) / 3;
                    font.setColor(0);
                    for (int r = 0; r < 3; r++) {
                        String label = new String(extractEntry(45 + r)) + ": ";
                        font.drawString(label, 64, xPos, 10);
                        int type = stageGroup(nextState - 1);
                        String adviceText = "";
                        String feeterSprites;
                        if (type == 2) {
                            // time as mm:ss,hh
                            int mm = recordValues[nextState - 1][s * 3 + r] / 60000;
                            int ss = recordValues[nextState - 1][s * 3 + r] % 60000 / 1000;
                            int hh = recordValues[nextState - 1][s * 3 + r] % 60000 % 1000 / 10;
                            feeterSprites = adviceText + (mm > 9 ? "" : "0") + mm + ":"
                                    + (ss > 9 ? "" : "0") + ss + "," + (hh > 9 ? "" : "0") + hh;
                        } else {
                            feeterSprites = adviceText + recordValues[nextState - 1][s * 3 + r];
                        }
                        if (type == 1) {
                            feeterSprites = feeterSprites + "%";
                        }
                        // A note is appended only to nonzero records, so empty slots show just
                        // their value.
                        if (recordValues[nextState - 1][s * 3 + r] != 0) {
                            feeterSprites = feeterSprites + " - " + recordNotes[nextState - 1][s * 3 + r];
                        }
                        font.drawString(feeterSprites, 64, xPos, 6);
                        xPos += y;
                    }
                }
            }
        }
        // menu number
        pageFont.setColor(0);
        pageFont.drawString("/", 64, footerY, 3);
        pageFont.drawString("" + (nextState + 1), 62, footerY, 10);
        pageFont.drawString("" + menuCount, 66, footerY, 6);
        mainCursor.draw();
    }

    private static void initRecords() {
        // The rows created here are replaced in the loop by arrays sized to ROW_POS. ROW_POS needs
        // at least 6 entries.
        recordValues = new int[6][3];
        recordNotes = new String[6][3];
        bestScores = new int[5];
        bestNames = new String[5];
        for (int s = 0; s < 6; s++) {
            recordValues[s] = new int[3 * ROW_POS[s].length];
            recordNotes[s] = new String[3 * ROW_POS[s].length];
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

    private static void loadStage(int KEY_BACK, int ActiveMenu) {
        openPack("/6");
        bitFlags[26] = 0x0FFFFFFF;
        prepareLayer(26, 2);
        closePack();
        openPack("/4");
        bitFlags[5] = 0x0FFFFFFF;
        prepareLayer(5, 3);
        bitFlags[17] = 0x0FFFFFFF;
        prepareLayer(17, 15);
        closePack();
        answerCursor = new GameObject(1, new int[]{0}, 26, 64, 80, 3000);
        hintCursor = new GameObject(1, new int[]{1}, 26, 64, 80, 3000);
        doneCursor = new GameObject(1, new int[]{2 + difficulty2}, 26, 64, 80, 3000);
        checkpointIndex = KEY_BACK;
        resetMark = ActiveMenu;
        checkpointLimit = 0;
        if (checkpointIndex == 0) {
            queueMessage(randomRange(455, 458), 0);
            queueMessage(randomRange(461, 464), 1);
            playSound(1, 7);
        } else if (checkpointIndex == 1) {
            queueMessage(randomRange(458, 461), 0);
            queueMessage(randomRange(464, 467), 1);
            playSound(1, 7);
        } else if (checkpointIndex == 2) {
            queueMessage(467, 0);
            queueMessage(468, 0);
            playSound(0, 37);
            showingMessage = true;
        } else if (checkpointIndex == 3) {
            queueMessage(469, 0);
            queueMessage(470, 0);
            queueMessage(471, 0);
            queueMessage(472, 0);
            queueMessage(473, 0);
            queueMessage(474, 0);
            queueMessage(475, 0);
            queueMessage(476, 0);
        } else if (checkpointIndex == 4) {
            if (totalLeft + cycle + (hasBonus ? 2 : 1) >= 61 && totalRight + cycle + (hasBonus ? 2 : 1) >= 61) {
                queueMessage(480, 0);
                queueMessage(481, 0);
            } else if (totalLeft + cycle + (hasBonus ? 1 : 0) >= 61 && cardTable[cycle + (hasBonus ? 0 : -1)][2] == 2
                    || totalRight + cycle + (hasBonus ? 1 : 0) >= 61
                            && cardTable[cycle + (hasBonus ? 0 : -1)][2] == 1) {
                // The parity of cycle plus the bonus picks text 478 or 479.
                queueMessage(478 + (cycle + (hasBonus ? 1 : 0)) % 2, 0);
            } else {
                queueMessage(477, 0);
            }
        } else if (checkpointIndex == 5) {
            queueMessage(482, 0);
        } else if (checkpointIndex == 6) {
            queueMessage(483, 0);
            playSound(1, 9);
        } else if (checkpointIndex == 7) {
            queueMessage(484, 0);
            queueMessage(485, 0);
            playSound(1, 9);
        } else if (checkpointIndex == 8) {
            queueMessage(486, 0);
            queueMessage(487, 0);
        }
        setState(16);
    }

    private static void finishStage2() {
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
        answerCursor = null;
        hintCursor = null;
        doneCursor = null;
        queuedMessages = new String[10];
        queuedKinds = new int[10];
        checkpointMax = 0;
        // Returning to state 18 without an active session shows the help screen instead.
        if (resetMark == 18) {
            if (!Session.isActive()) {
                showScreen(1, 5);
                enterHelp();
            } else {
                setState(resetMark);
            }
        } else {
            setState(resetMark);
        }
        if ((gameType == 1 || gameType == 2 || gameType == 13) && (checkpointIndex == 6 || checkpointIndex == 7)
                && resetMark == 5) {
            playSound(1, 9);
        }
        if (resetMark == 18) {
            // This clears the flag so the cached background is redrawn when state 18 is entered
            // again.
            initialized = false;
        }
        showingMessage = false;
    }

    /** Formats a number with a dot between each group of three digits. */
    private static String formatNumber(int value) {
        String digits = "" + value;
        String groups = "";
        int length;
        // Digits are grouped from the right and the leading group keeps 1 to 3 digits. For
        // example, 1234567 becomes "1.234.567", 1000 becomes "1.000", and 999 stays "999".
        for (length = digits.length(); length - 3 > 0; length -= 3) {
            groups = "." + digits.substring(length - 3, length) + groups;
        }
        return digits.substring(0, length) + groups;
    }

    private static void queueMessage(int key, int nextOffset) {
        // at most 10 messages
        if (checkpointMax < 10) {
            String phrase = new String(extractEntry(key));
            int pos;
            // Every "XXXXXX" is replaced by maxScoreText and every "YYY" by rankStreak * 500000
            // with dot grouping. A streak of 3 reads "1.500.000".
            while (phrase.indexOf("XXXXXX") >= 0) {
                pos = phrase.indexOf("XXXXXX");
                phrase = phrase.substring(0, pos) + maxScoreText() + phrase.substring(pos + 6, phrase.length());
            }
            String score;
            while (phrase.indexOf("YYY") >= 0) {
                score = formatNumber(rankStreak * 500000);
                pos = phrase.indexOf("YYY");
                phrase = phrase.substring(0, pos) + score + phrase.substring(pos + 3, phrase.length());
            }
            queuedMessages[checkpointMax] = phrase;
            queuedKinds[checkpointMax] = nextOffset;
            checkpointMax++;
        }
    }

    private static void updateMessage2() {
        if (checkpointLimit == checkpointMax && checkpointIndex == 6) {
            doneCursor.update();
        } else if (queuedKinds[checkpointLimit] == 0) {
            answerCursor.update();
        } else {
            hintCursor.setFrame(queuedKinds[checkpointLimit]);
        }
        // The follow-up sound 31 plays once, after the current sound has stopped and more than 5
        // frames have passed.
        if (showingMessage && !isSoundPlaying() && frameCounter > 5) {
            showingMessage = false;
            playSound(0, 31);
        }
        if ((keyMask & 0x8000) != 0 || (keyMask & 0x4020) != 0) {
            if (checkpointLimit < checkpointMax) {
                checkpointLimit++;
                answerCursor.reset();
                hintCursor.reset();
            }
            // After the last message, checkpoint 6 also waits for the done animation to end before
            // closing.
            if (checkpointLimit == checkpointMax && (checkpointIndex != 6 || doneCursor.isAnimationEnd())) {
                finishStage2();
            }
        }
        // The skip key ends the dialogue early only while more than one message remains, or in
        // checkpoint 6 while the done animation is still running.
        if ((keyMask & 0x810000) != 0 && (checkpointIndex != 6 && checkpointLimit < checkpointMax - 1
                || checkpointIndex == 6 && !doneCursor.isAnimationEnd())) {
            finishStage2();
        }
    }

    private static void drawMessage2() {
        if (!initialized) {
            Animation.setGraphics(bufferGraphics);
            sprites[5].drawFrame(0, 64, 80, 0);
            Animation.setGraphics(screenGraphics);
            initialized = true;
        }
        screenGraphics.drawImage(background, 0, 0, 0);
        if (checkpointLimit < checkpointMax) {
            if (queuedKinds[checkpointLimit] == 0) {
                drawBubble(queuedMessages[checkpointLimit], false, sprites[26].frameX(8) + 64,
                        sprites[26].frameY(8) + 80, false);
            } else {
                drawBubble(queuedMessages[checkpointLimit], true, sprites[26].frameX(7) + 64,
                        sprites[26].frameY(7) + 80, false);
            }
        }
        // Checkpoint 6 draws the done and answer cursors and returns. Checkpoints 0 and 1 also
        // draw the hint cursor for kind 1 messages, and any other index draws no cursor.
        switch (checkpointIndex) {
            case 0:
            case 1:
                if (queuedKinds[checkpointLimit] == 1) {
                    hintCursor.draw();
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
                doneCursor.draw();
                answerCursor.draw();
                // falls through
            default:
                return;
        }
        answerCursor.draw();
    }

    private static void enterHelp() {
        mainCursor = new GameObject(1, new int[]{0}, 28, 64, 86, 3000);
        footerY = sprites[28].frameY(0) + 80 + 4 + 6;
        pageIndex = 0;
        // pages available
        helpPageCount = 11;
        font.setColor(0);
        pushHistory();
        setState(17);
    }

    private static void updateHelp() {
        if ((keyMask & 0x2040) != 0) {
            pageIndex++;
            if (pageIndex == helpPageCount) {
                pageIndex = 0;
            }
        }
        if ((keyMask & 0x1010) != 0) {
            pageIndex--;
            if (pageIndex < 0) {
                pageIndex = helpPageCount - 1;
            }
        } else if ((keyMask & 0x10000) != 0) {
            popHistory();
            setState(5);
        }
        mainCursor.update();
    }

    private static void drawHelp() {
        if (!initialized) {
            Animation.setGraphics(bufferGraphics);
            fillArea(0, 0, 128, 160, 0x777777);
            drawBevelBox(8, 16, 112, 128, false, true, 0xFBD919, 0);
            Animation.setGraphics(screenGraphics);
            initialized = true;
        }
        screenGraphics.drawImage(background, 0, 0, 0);
        int pos = 20;
        // 12 lines per page
        int count = pageIndex * 12 + 488;
        int limit = (pageIndex + 1) * 12 + 488 - 1;
        if (limit > 609) {
            limit = 609;
        }
        for (; count <= limit; count++) {
            String playerFeeterSprites = new String(extractEntry(count));
            if (count == 500 && playerFeeterSprites.indexOf(playerName) > -1) {
                playerFeeterSprites = playerFeeterSprites.substring(0, playerFeeterSprites.indexOf(playerName))
                        + appPropertyValue;
            }
            font.drawString(playerFeeterSprites, 64, pos, 17);
            pos += 10;
        }
        // menu number
        pageFont.drawString("/", 64, footerY, 3);
        pageFont.drawString("" + (pageIndex + 1), 62, footerY, 10);
        pageFont.drawString("" + helpPageCount, 66, footerY, 6);
        mainCursor.draw();
    }

    private static void enterOptions() {
        openPack("/6");
        bitFlags[31] = 0x0FFFFFFF;
        prepareLayer(31, 7);
        closePack();
        firstOption = new GameObject(1, new int[]{difficulty2}, 31, 64, 95, 3000);
        secondCursor = new GameObject(1, new int[]{3 + difficulty2}, 31, 64, 80, 3000);
        setState(8);
    }

    private static void exitOptions() {
        firstOption = null;
        secondCursor = null;
        if (sprites[31] != null) {
            sprites[31].release();
            sprites[31] = null;
        }
        shuffleValues = null;
        shuffleOrder = null;
    }

    private static void updateOptions() {
        // Sprite 29 is released when this screen is updated.
        if (sprites[29] != null && sprites[29] != null) {
            sprites[29].release();
            sprites[29] = null;
        }
        // back
        if ((keyMask & 0x810000) != 0) {
            exitOptions();
            showScreen(1, 5);
            setState(5);
            return;
        }
        // shuffle
        if ((keyMask & 0xC020) != 0) {
            shuffleOptions();
            initName();
            return;
        }
        if ((keyMask & 0x1010) != 0) {
            difficulty2--;
        } else if ((keyMask & 0x2040) != 0) {
            difficulty2++;
        }
        if ((keyMask & 0x3D54) != 0) {
            playSound(0, -1);
        }
        // This must run before the modulo, because Java's % keeps the sign and -1 % 3 is -1.
        // Decrementing from 0 gives 2 here, and incrementing from 2 gives 3, which the modulo
        // turns into 0, keeping difficulty2 in 0..2.
        if (difficulty2 < 0) {
            difficulty2 = 2;
        }
        difficulty2 %= 3;
        firstOption.setFrame(difficulty2);
        secondCursor.setFrame(3 + difficulty2);
    }

    private static void shuffleOptions() {
        shuffleValues = new int[5];
        shuffleOrder = new int[5];
        for (byte pageIdx = 0; pageIdx < 5; pageIdx++) {
            shuffleOrder[pageIdx] = pageIdx;
        }
        shuffleArray(shuffleOrder);
        // the selected option goes first
        for (byte pageIdx = 1; pageIdx < 5; pageIdx++) {
            if (shuffleOrder[pageIdx] == difficulty2) {
                shuffleOrder[pageIdx] = shuffleOrder[0];
                shuffleOrder[0] = difficulty2;
                break;
            }
        }
        // split 100 percent into 5 random slices
        byte value = 100;
        for (int pageCount = 0; pageCount < 4; pageCount++) {
            shuffleValues[pageCount] = randomRange(value >> 1, value * 3 >> 2);
            value -= shuffleValues[pageCount];
        }
        shuffleValues[4] = value;
        sortInts(shuffleValues);
        animCounter = 0;
        animStep = 4;
    }

    private static void updateShuffle() {
        // Confirming is accepted only after the last bar (animStep 0) has finished growing.
        if (animCounter == shuffleValues[5 - animStep - 1] && (keyMask & 0x4020) != 0) {
            exitOptions();
            loadStage(3, 11);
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
            // Steps of 3 can overshoot, so the last bar is clamped to its exact value. The
            // equality tests that allow confirming and that blink the footer depend on this.
            animCounter = shuffleValues[5 - animStep - 1];
        }
    }

    private static void drawShuffle() {
        if (!initialized) {
            Animation.setGraphics(bufferGraphics);
            fillArea(0, 0, 128, 160, 0x777777);
            drawBevelBox(8, 16, 112, 128, false, true, 0xFBD919, 0);
            font.setColor(3);
            font.drawWrapped(extractEntry(43), 64, 5, 3, 96, -1);
            Animation.setGraphics(screenGraphics);
            initialized = true;
        }
        screenGraphics.drawImage(background, 0, 0, 0);
        // Bars are revealed from row 4 up to row 0 as animStep counts down. Row s reads
        // shuffleValues[4 - s], so row 0 shows the last sorted value.
        for (int s = 4; s >= animStep; s--) {
            int y = 43 + 17 * s;
            sprites[31].drawFrame(9, 64, y, 0);
            // bar length in pixels
            int width = shuffleValues[5 - s - 1] * 64 / 100;
            if (s == animStep) {
                width = animCounter * 64 / 100;
            }
            saveClip();
            int x = 64 + sprites[31].frameX(10);
            screenGraphics.setClip(x, 0, width, 160);
            sprites[31].drawFrame(10, 64, y, 0);
            restoreClip();
            String playerFeeterSprites;
            // Order value 2 uses text 61 and values 3 and 4 shift down by one, so the order values
            // 0 to 4 read texts 57, 58, 61, 59, 60. Row 0 always shows maxScoreText instead.
            if (shuffleOrder[s] == 2) {
                playerFeeterSprites = s == 0 ? maxScoreText() : new String(extractEntry(61));
            } else if (shuffleOrder[s] >= 3) {
                playerFeeterSprites = s == 0 ? maxScoreText() : new String(extractEntry(57 + shuffleOrder[s] - 1));
            } else {
                playerFeeterSprites = s == 0 ? maxScoreText() : new String(extractEntry(57 + shuffleOrder[s]));
            }
            font.drawString(playerFeeterSprites, 15, y + 4, 6);
        }
        if (animCounter == shuffleValues[5 - animStep - 1]) {
            blinkFooter(38, 64, 152, font, 3);
        }
    }

    private static void drawOptions() {
        if (!initialized) {
            Animation.setGraphics(bufferGraphics);
            drawBevelBox(8, 16, 112, 128, false, true, 0xFBD919, 0);
            sprites[25].drawFrame(1, 64, 80, 0);
            font.setColor(3);
            font.drawWrapped(extractEntry(42), 64, 48, 17, 96, -1);
            Animation.setGraphics(screenGraphics);
            initialized = true;
        }
        screenGraphics.drawImage(background, 0, 0, 0);
        for (int count = 0; count < 3; count++) {
            if (count != difficulty2) {
                sprites[31].drawFrame(0 + count, 64, 95, 0);
            }
        }
        firstOption.draw();
        secondCursor.draw();
    }

    /** Ignores key presses for the given time and clears the key state. */
    private static void lockKeys(int duration) {
        // Keeps the longer of the current and requested lock, so a shorter call never cuts an
        // existing lock short, while the key state is always cleared.
        if (duration > keyLock) {
            keyLock = duration;
        }
        keysHeld = 0;
        keyMask = 0;
        keysChanged = 0;
        lastKey = 0;
        keysDown = 0;
        keysReleased = 0;
        bufferHead = 0;
        bufferSize = 0;
    }

    public final void keyPressed(int keyCode) {
        // Presses are ignored while a lock time is set. keyReleased has no such check, so releases
        // are still collected during a lock.
        if (keyLock > 0) {
            return;
        }
        lastKey = keyCode;
        int mask = keyToMask(keyCode);
        // In state 6, presses of keys set in blockedKeys are dropped after lastKey is already
        // recorded, so lastKey can hold a key that never reaches keysDown or the buffer.
        if (currentState == 6 && (blockedKeys & mask) != 0) {
            return;
        }
        keysDown |= mask;
        keyBuffer[bufferHead] = mask;
        // Plus binds tighter than the mask, so this is (bufferHead + 1) & 0x1f: the head wraps
        // from 31 back to 0 and keyBuffer needs at least 32 slots. Once 32 presses are held,
        // bufferSize stays at 32 and the oldest entries are overwritten.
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
        // Negative codes are folded to positive, so a code and its negation map to the same bit.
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
}
