import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Physics extends Canvas implements Runnable {
    public static Animation[] sprites;
    public static Animation backLayer;
    public static Animation font;
    public static Animation titleFont;
    public static Image background;
    public static Graphics bufferGraphics;
    public static boolean initialized;
    public static String message;
    public static int storedValue;
    public static boolean enabled;
    public static int elapsedMs;
    public static boolean ready;
    public static boolean active;
    public static byte mode;
    public static int tally;
    public static int offset;
    public static int level;
    public static int stage;
    public static int limit;
    public static int[] spriteFlags;
    public static int scrollPos;
    public static int scrollTarget;
    public static int lossStreak;
    public static int marker;
    public static int category;
    public static int nameTarget;
    public static int phase;
    public static int step;
    public static int span;
    public static int margin;
    public static int originX;
    public static int originY;
    public static int extentX;
    public static int extentY;
    public static int baseX;
    public static int baseY;
    public static int anchorX;
    public static int anchorY;
    public static int startX;
    public static int startY;
    public static int endX;
    public static int endY;
    public static int deltaX;
    public static int deltaY;
    public static int gap;
    public static int padding;
    public static int spacing;
    public static String defaultName;
    public static String playerName;
    public static String profileName;
    public static int nameStartX;
    public static int nameSpacing;
    public static int cursorIndex;
    public static SpriteAnimator cursor;
    public static int tapTimer;
    public static int lastTapKey;
    public static int[][] rounds;
    public static int roundIndex;
    public static boolean advancePending;
    public static int playerScore;
    public static int opponentScore;
    public static int helpsLeft;
    public static int roundResult;
    public static int matchesWon;
    public static int multiplier;
    public static int resultPage;
    public static SpriteAnimator categoryCursor;
    public static SpriteAnimator selectionFrame;
    public static SpriteAnimator randomMarker;
    public static int cellWidth;
    public static int cellHeight;
    public static int gridLeft;
    public static int gridTop;
    public static boolean randomSelected;
    public static SpriteAnimator pageMarker;
    public static int delayTimer;
    public static int choice;
    public static int pageIndex;
    public static int pageTextY;
    public static boolean extraLine;
    public static boolean bonusLine;
    public static int[] highScores;
    public static String[] highScoreNames;
    public static int weight;
    public static byte matchState;
    public static int keyMask;
    public static int keyCode;
    public static Graphics backBuffer = null;
    public static int currentState;

    /**
     * The static layer is rendered once into the background image, and initialized guards it. Each
     * frame copies that image and draws only the five letters and the cursor.
     */
    private static void drawNameEntry() {
        if (!initialized) {
            Animation.setTarget(bufferGraphics);
            fillClipAndRect(0, 0, 128, 160, 7829367);
            drawPanel(8, 16, 112, 128, false, true, 16505113, 0);
            sprites[25].drawFrame(1, 64, 80, 0);
            font.setStyle(3);
            font.drawText(extractEntry(40), 64, 51, 3);
            backLayer.setStyle(1);
            backLayer.drawWrapped(extractEntry(41), 64, 87, 17, 95, -1);
            Animation.setTarget(backBuffer);
            initialized = true;
        }
        backBuffer.drawImage(background, 0, 0, 0);
        for (int i = 0; i < 5; i++) {
            font.drawString(defaultName.substring(i, i + 1), nameStartX + nameSpacing * i, 72, 3);
        }
        cursor.drawAt(nameStartX + nameSpacing * cursorIndex, 72);
    }

    private static String currentPlayerName() {
        if (nameTarget == 1) {
            return profileName;
        }
        return playerName;
    }

    private static void handleLetterInput() {
        if (sprites[29] != null && sprites[29] != null) {
            sprites[29].release();
            sprites[29] = null;
        }
        cursor.update();
        // Any key other than a digit key stops the multi-tap timer, so a pending auto-advance
        // cannot move the cursor a second time.
        if ((keyMask & 0x4dffff) != 0 && (keyMask & 0x3ff) == 0) {
            tapTimer = 0;
        }
        // Multi-tap timeout: once it runs out the cursor moves to the next letter
        if (tapTimer > 0) {
            tapTimer -= elapsedMs;
            if (tapTimer <= 0) {
                // The cursor wraps over the five name positions 0–4.
                cursorIndex = cursorIndex + 1 < 5 ? cursorIndex + 1 : 0;
                tapTimer = 0;
            }
        }
        if ((keyMask & 0x2000) != 0) {
            cursorIndex = cursorIndex + 1 < 5 ? cursorIndex + 1 : 0;
            return;
        }
        if ((keyMask & 0x1000) != 0) {
            cursorIndex = cursorIndex > 0 ? cursorIndex - 1 : 4;
            return;
        }
        // 0x800 steps a letter forward and 0x400 steps it back. A blank becomes A or Z, and
        // stepping past Z or before A gives a blank. The three special characters sit after A, O
        // and U in that order.
        if ((keyMask & 0xc00) != 0) {
            char current;
            char replacement;
            if ((current = defaultName.charAt(cursorIndex)) == '_') {
                replacement = (keyMask & 0x800) != 0 ? 'A' : 'Z';
            } else if ((keyMask & 0x800) != 0 && current == 'A' || (keyMask & 0x400) != 0 && current == 'B') {
                replacement = specialChar(29);
            } else if ((keyMask & 0x800) != 0 && current == specialChar(29)) {
                replacement = 'B';
            } else if ((keyMask & 0x400) != 0 && current == specialChar(29)) {
                replacement = 'A';
            } else if ((keyMask & 0x800) != 0 && current == 'O' || (keyMask & 0x400) != 0 && current == 'P') {
                replacement = specialChar(30);
            } else if ((keyMask & 0x800) != 0 && current == specialChar(30)) {
                replacement = 'P';
            } else if ((keyMask & 0x400) != 0 && current == specialChar(30)) {
                replacement = 'O';
            } else if ((keyMask & 0x800) != 0 && current == 'U' || (keyMask & 0x400) != 0 && current == 'V') {
                replacement = specialChar(31);
            } else if ((keyMask & 0x800) != 0 && current == specialChar(31)) {
                replacement = 'V';
            } else if ((keyMask & 0x400) != 0 && current == specialChar(31)) {
                replacement = 'U';
            } else if (current == ((keyMask & 0x800) != 0 ? 90 : 65)) {
                replacement = '_';
            } else {
                replacement = (char) (current + ((keyMask & 0x800) != 0 ? 1 : -1));
            }
            // The name is rebuilt around the cursor, which assumes defaultName holds at least five
            // characters.
            defaultName = new StringBuffer().append(defaultName.substring(0, cursorIndex)).append(replacement)
                    .append(defaultName.substring(cursorIndex + 1, 5)).toString();
            return;
        }
        if ((keyMask & 0x400000) != 0) {
            defaultName = new StringBuffer().append(defaultName.substring(0, cursorIndex)).append('_')
                    .append(defaultName.substring(cursorIndex + 1, 5)).toString();
            // After clearing a letter the cursor moves back but stops at 0 rather than wrapping.
            cursorIndex = 0 > cursorIndex - 1 ? 0 : cursorIndex - 1;
            return;
        }
        if ((keyMask & 0x3ff) != 0) {
            boolean repeat = false;
            // Pressing the same digit key again cycles the current letter. A different key pressed
            // while the timer runs first moves to the next position.
            if (lastTapKey == mapKeyCode(keyCode)) {
                repeat = true;
            }
            if (!repeat && tapTimer > 0) {
                cursorIndex = cursorIndex + 1 < 5 ? cursorIndex + 1 : 0;
            }
            lastTapKey = mapKeyCode(keyCode);
            char current = defaultName.charAt(cursorIndex);
            if (lastTapKey == 2) {
                // Key 2 writes a blank. If a new key press has just advanced the cursor, this
                // steps it back, so the blank replaces the letter typed last.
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
            defaultName = new StringBuffer().append(defaultName.substring(0, cursorIndex)).append(current)
                    .append(defaultName.substring(cursorIndex + 1, 5)).toString();
            // Every digit key press restarts the 1000 ms window for cycling the same letter.
            tapTimer = 1000;
            return;
        }
        if ((keyMask & 0x810000) != 0) {
            if (nameTarget == 1) {
                closeNameEntry();
                if (!randomSelected) {
                    showScreenWithOffset(1, 5, 1);
                    setState(5);
                    return;
                }
                randomSelected = false;
                setState(13);
                return;
            }
            closeNameEntry();
            enterOptions();
            return;
        }
        String entered;
        // Confirm does nothing while getEnteredName returns null.
        if (((keyMask & 0x8000) != 0 || (keyMask & 0x4000) != 0) && (entered = getEnteredName()) != null) {
            if (nameTarget == 1) {
                profileName = entered;
            } else {
                playerName = entered;
            }
            // For nameTarget 1 the name goes to the profile and is saved before category
            // selection. Otherwise it becomes the player name and the rounds start.
            if (nameTarget == 1) {
                packSaveData();
                closeNameEntry();
                if (!randomSelected) {
                    enterCategorySelect();
                    return;
                }
                setState(13);
                return;
            }
            closeNameEntry();
            startRounds();
        }
    }

    private static void startRounds() {
        if (sprites[29] != null && sprites[29] != null) {
            sprites[29].release();
            sprites[29] = null;
        }
        roundResult = -1;
        // roundIndex -1 means no round has been played yet in this match.
        if (roundIndex == -1) {
            advancePending = true;
            lossStreak = 0;
            loadStage(2, 10);
            return;
        }
        setState(11);
    }

    private static void cardTable() {
        // Each row is {category, available flag, result}. Categories run 0–5, and result -1 means
        // not played, 1 a player win and 2 an opponent win. Row 15 is the final round.
        rounds = new int[][]{{0, 1, -1}, {4, 1, -1}, {1, 1, -1}, {2, 1, -1}, {5, 1, -1}, {3, 1, -1}, {4, 1, -1},
                {5, 1, -1}, {1, 1, -1}, {5, 1, -1}, {3, 1, -1}, {4, 1, -1}, {0, 1, -1}, {3, 1, -1}, {1, 1, -1},
                {-1, 1, -1}};
    }

    private static void configureTurns() {
        // A pending advance moves to the next row. Starting from roundIndex -1, the first call
        // lands on row 0.
        if (advancePending) {
            roundIndex++;
            advancePending = false;
        }
        category = rounds[roundIndex][0];
        packSaveData();
        setState(4);
    }

    private static void finishTurn() {
        // The round index is not advanced here; configureTurns does it, so roundIndex keeps
        // pointing at the round just scored while the score board shows the result.
        advancePending = true;
        rounds[roundIndex][2] = roundResult;
        clearHighlight();
        setPosTarget(94, 78, 0);
        int critical = 0;
        // Round n (0-based) is worth n + 1 points, and 61 ends the match. critical is set when the
        // other side's score plus this round's worth reaches 61.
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
            // Stage 5 is used if critical, 0 after a win and 1 otherwise; this only applies while
            // nobody has 61.
            loadStage(critical != 0 ? 5 : roundResult == 1 ? 0 : 1, 11);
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
        matchState = 0;
        playerName = "";
        playerScore = 0;
        opponentScore = 0;
        helpsLeft = 1;
        cardTable();
        // Row 15 is given category 1 before shuffleRows, which is passed a count of 15.
        rounds[15][0] = 1;
        shuffleRows(rounds, 15);
    }

    private static void handleScoreInput() {
        // Input is accepted only with no result to show, or after the roll has finished.
        if ((roundResult == -1 || scrollPos == scrollTarget) && (keyMask & 0x4020) != 0) {
            if (playerScore < 61 && opponentScore < 61) {
                // After three losses in a row, a help screen is offered while helpsLeft remains.
                if (lossStreak >= 3 && helpsLeft > 0) {
                    showScreen(11, 24);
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
        // When advancePending is set, roundIndex still points at the round just scored, so the
        // next round is worth roundIndex + 2 points. For example, index 3 pending means the next
        // round is worth 5. If that round could take either side to 61, a stage is loaded instead,
        // and index 15 gets its own stage.
        if (playerScore + roundIndex + (advancePending ? 2 : 1) < 61
                && opponentScore + roundIndex + (advancePending ? 2 : 1) < 61) {
            setState(12);
        } else if (roundIndex + (advancePending ? 1 : 0) == 15) {
            loadStage(8, 12);
        } else {
            loadStage(4, 12);
        }
        delayTimer = 2500;
    }

    /**
     * A win adds multiplier × 500000 to the high-score table and resets the multiplier to 1, while
     * a loss raises it, so each lost match raises the next win's bonus: after two losses the win
     * is worth 1500000. The int product overflows once the multiplier passes 4294.
     */
    private static void endGame() {
        if (playerScore >= 61) {
            int bonus = multiplier * 500000;
            int found = 0;
            // A name already in the table gets the bonus added, then moves up to the first higher
            // slot whose score is not above its new total, and the entries in between shift down
            // one place.
            for (int slot = 0; slot < 5; slot++) {
                // Stored names are trimmed before comparing, so padded entries still match the
                // current name.
                if (currentPlayerName().equals(highScoreNames[slot].trim())) {
                    highScores[slot] += bonus;
                    found = 1;
                    int target = 0;
                    while (true) {
                        if (target >= slot) {
                            break;
                        }
                        if (highScores[target] <= highScores[slot]) {
                            int movedScore = highScores[target];
                            String movedName = highScoreNames[target];
                            highScores[target] = highScores[slot];
                            highScoreNames[target] = highScoreNames[slot];
                            for (int k = slot; k > target + 1; k--) {
                                highScores[k] = highScores[k - 1];
                                highScoreNames[k] = highScoreNames[k - 1];
                            }
                            highScores[target + 1] = movedScore;
                            highScoreNames[target + 1] = movedName;
                            break;
                        }
                        target++;
                    }
                    break;
                }
            }
            // A new name goes into the first slot whose score the bonus equals or beats, ahead of
            // equal scores; the entry in slot 4 drops out.
            if (found == 0) {
                for (int slot = 0; slot < 5; slot++) {
                    if (bonus >= highScores[slot]) {
                        int movedScore = highScores[slot];
                        String movedName = highScoreNames[slot];
                        highScores[slot] = bonus;
                        highScoreNames[slot] = currentPlayerName();
                        for (int k = 4; k > slot + 1; k--) {
                            highScores[k] = highScores[k - 1];
                            highScoreNames[k] = highScoreNames[k - 1];
                        }
                        if (slot + 1 < 5) {
                            highScores[slot + 1] = movedScore;
                            highScoreNames[slot + 1] = movedName;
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
        loadStage(playerScore >= 61 ? 6 : 7, 18);
    }

    private static void drawTotal(int score, int x, int y) {
        int clipX = backBuffer.getClipX();
        int clipY = backBuffer.getClipY();
        int clipWidth = backBuffer.getClipWidth();
        int clipHeight = backBuffer.getClipHeight();
        int barX = x + 1;
        int barY = y + 1;
        int barWidth;
        // The bar is 29 px at 61 points, scaled down linearly: 30 points give 14 px. Scores of 1
        // or 2 would round to 0 px, so they get a bar of 1 or 2 px and stay visible.
        if ((barWidth = 29 * score / 61) < 2 && barWidth < score) {
            barWidth = score;
        }
        sprites[25].drawFrame(29, x, y, 0);
        // The clip cuts the full-bar frame down to the score width, and the caller's clip is put
        // back afterwards.
        backBuffer.setClip(barX, barY, barWidth, 5);
        sprites[25].drawFrame(30, x, y, 0);
        backBuffer.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws only the last two decimal digits: 7 gives {0,7} and draws only 7, while 61 gives 6 and
     * 1.
     */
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
        // The timer is clamped at 0, and the next round is configured once it runs out.
        delayTimer = delayTimer - elapsedMs > 0 ? delayTimer - elapsedMs : 0;
        if (delayTimer <= 0) {
            configureTurns();
        }
    }

    private static void drawIntro() {
        if (!initialized) {
            Animation.setTarget(bufferGraphics);
            fillClipAndRect(0, 0, 128, 160, 7829367);
            sprites[25].drawFrame(34, 64, 80, 0);
            Animation.setTarget(backBuffer);
            initialized = true;
        }
        backBuffer.drawImage(background, 0, 0, 0);
        font.setStyle(0);
        titleFont.drawString(new StringBuffer().append(new String(extractEntry(121))).append(" ")
                .append(roundIndex + (advancePending ? 2 : 1)).toString(), 64, 75, 33);
        String text;
        // The upcoming round is roundIndex + 1 when an advance is pending. Index 15 uses its own
        // text; other rounds use text 102 + category.
        if (roundIndex + (advancePending ? 1 : 0) == 15) {
            text = new String(extractEntry(108));
        } else {
            text = new String(extractEntry(102 + rounds[roundIndex + (advancePending ? 1 : 0)][0]));
        }
        font.setStyle(0);
        font.drawString(text, 64, 80, 17);
    }

    private static void handleLaunch() {
        if ((keyMask & 0x4dffff) != 0) {
            // When interrupted, the previous screen is popped and resource 32 is loaded in state
            // 91 instead of proceeding.
            if (Application.isInterrupted()) {
                showScreen(1, 5);
                popHistory();
                requestLoad(new String(extractEntry(32)));
                setState(91);
                return;
            }
            showScreen(1, 5);
            proceed();
        }
    }

    private static void drawTitleScreen() {
        if (!initialized) {
            Animation.setTarget(bufferGraphics);
            fillClipAndRect(0, 0, 128, 160, 7829367);
            font.setStyle(3);
            font.drawText(extractEntry(25), 64, 80, 3);
            Animation.setTarget(backBuffer);
            initialized = true;
        }
        backBuffer.drawImage(background, 0, 0, 0);
        drawPrompt(20, 64, 140, font, 3);
    }

    private static void drawAnnounce() {
        if (roundResult != -1) {
            sprites[25].frameBottom(34);
            sprites[25].frameHeight(34);
            sprites[25].drawFrame(34, 64, 80, 0);
            if (resultPage == 0) {
                if (roundResult == 1) {
                    titleFont.setStyle(0);
                    titleFont.drawText(extractEntry(123 + roundResult), 64, 80, 3);
                } else {
                    font.setStyle(3);
                    font.drawText(extractEntry(123 + roundResult), 64, 80, 3);
                }
            } else if (resultPage == 1) {
                int textY = 62;
                // The text moves up to y 62 only when both extra lines are shown.
                if (!extraLine || !bonusLine) {
                    textY = 80;
                }
                font.setStyle(3);
                if (bonusLine) {
                    font.drawText(extractEntry(144), 64, textY, 3);
                }
            }
        }
        drawPrompt(38, 64, 153, font, 3);
    }

    private static void drawScoreBoard() {
        if (!initialized) {
            Animation.setTarget(bufferGraphics);
            fillClipAndRect(0, 0, 128, 160, 7829367);
            drawPanel(8, 16, 112, 128, false, true, 16505113, 0);
            font.drawText(extractEntry(488), 64, 20, 17);
            Animation.setTarget(backBuffer);
            initialized = true;
        }
        backBuffer.drawImage(background, 0, 0, 0);
        for (int i = 0; i < 8; i++) {
            // Round markers 0–7 go on the first row and 8–14 on the second. Rounds already played
            // show frame 2, and the rest show their own numbered frame.
            sprites[25].drawFrame(2 + (i > roundIndex - (advancePending ? 0 : 1) ? i + 1 : 0), 32 + i * 8, 38, 0);
        }
        for (int i = 8; i < 15; i++) {
            sprites[25].drawFrame(2 + (i > roundIndex - (advancePending ? 0 : 1) ? i + 1 : 0), 36 + (i - 8) * 8, 46,
                    0);
        }
        font.setStyle(3);
        font.drawString(currentPlayerName(), 38, 60, 17);
        font.drawText(extractEntry(56), 89, 60, 17);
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
            // Only the winner's total animates. movingX = 97 - fixedX swaps the columns between x
            // 23 and x 74.
            int fixedScore = roundResult == 1 ? opponentScore : playerScore;
            int fixedX = roundResult == 1 ? 74 : 23;
            int movingScore = opponentScore + playerScore - fixedScore;
            int movingX = 97 - fixedX;
            int clipX = backBuffer.getClipX();
            int clipY = backBuffer.getClipY();
            int clipWidth = backBuffer.getClipWidth();
            int clipHeight = backBuffer.getClipHeight();
            int movingClipX = movingX + 1;
            drawNumber(fixedScore, fixedX, 78);
            // The winner's total rolls from the old value to the new one
            backBuffer.setClip(movingClipX, 76, 29, 17);
            drawNumber(movingScore - roundIndex - 1, movingX, (scrollPos >> 8) - 15);
            drawNumber(movingScore, movingX, scrollPos >> 8);
            backBuffer.setClip(clipX, clipY, clipWidth, clipHeight);
            advanceScroll();
        }
        // The prompt and key input wait until the score roll has reached its target.
        if (roundResult == -1 || scrollPos == scrollTarget) {
            drawPrompt(38, 64, 153, font, 3);
        }
    }

    private static void drawHighlightBar(int y) {
        y -= 6;
        // In state 13 this is called while the cached background is being built, so it draws into
        // bufferGraphics instead of the back buffer. The 13 px bar starts 6 px above y.
        if (currentState == 13) {
            bufferGraphics.setColor(16505113);
            bufferGraphics.fillRect(14, y, 100, 13);
            bufferGraphics.setColor(16382457);
            bufferGraphics.drawRect(14, y, 100, 13);
            return;
        }
        backBuffer.setColor(16505113);
        backBuffer.fillRect(14, y, 100, 13);
        backBuffer.setColor(16382457);
        backBuffer.drawRect(14, y, 100, 13);
    }

    private static void enterCategorySelect() {
        categoryCursor = new SpriteAnimator(1, new int[]{0}, 27, 0, 0, 3000);
        selectionFrame = new SpriteAnimator(1, new int[]{6}, 27, 0, 0, 3000);
        randomMarker = new SpriteAnimator(1, new int[]{7}, 27, 64, 80, 3000);
        openResource("/6");
        spriteFlags[27] = 268435455;
        loadSpriteSet(27, 3);
        closeResource();
        cellWidth = sprites[27].frameWidth(0);
        cellHeight = sprites[27].frameHeight(0);
        // Centres the 3×2 grid with 1 px between cells; the shift applies to the whole difference.
        // With 30 px cells, gridLeft is (128 - 90 - 2) >> 1 = 18. Vertically the grid sits 1 px
        // above centre.
        gridLeft = 128 - 3 * cellWidth - 2 >> 1;
        gridTop = 160 - 2 * cellHeight - 1 + 13 - 15 >> 1;
        category = 0;
        randomSelected = false;
        setState(13);
    }

    private static void releaseCategorySelect() {
        categoryCursor = null;
        selectionFrame = null;
        randomMarker = null;
        if (sprites[27] != null) {
            sprites[27].release();
            sprites[27] = null;
        }
        randomSelected = false;
    }

    private static void updateCategorySelect() {
        if ((keyMask & 0x10000) != 0) {
            releaseCategorySelect();
            showScreenWithOffset(1, 5, 1);
            setState(5);
            return;
        }
        if (!randomSelected) {
            if ((keyMask & 0xc020) != 0) {
                // Confirm is ignored for a category that is not available.
                if (isCategoryAvailable(category)) {
                    playSound(0, 29);
                    releaseCategorySelect();
                    setState(4);
                    return;
                }
            } else if ((keyMask & 0x404) != 0) {
                category -= 3;
            } else if ((keyMask & 0x900) != 0) {
                category += 3;
            } else if ((keyMask & 0x1010) != 0) {
                category--;
            } else if ((keyMask & 0x2040) != 0) {
                category++;
            }
            // Leaving the 3x2 grid moves the selection to the random choice
            if (!randomSelected && (category < 0 || category >= 6)) {
                randomSelected = true;
            }
            if (category < 0) {
                category = 6 + category;
            }
            category %= 6;
        } else {
            if ((keyMask & 0xc020) != 0) {
                playSound(0, 29);
                startRandomCategory();
                return;
            }
            if ((keyMask & 0x3d54) != 0) {
                randomSelected = false;
                // Leaving the random choice with the right key and no up key restarts at category
                // 0. Other directions keep the wrapped category.
                if ((keyMask & 0x404) == 0 && (keyMask & 0x2040) != 0) {
                    category = 0;
                }
            }
        }
        if ((keyMask & 0x3d54) != 0) {
            playSound(0, -1);
        }
        selectionFrame.update();
        categoryCursor.setFrame(category);
        if (randomSelected) {
            randomMarker.update();
        }
    }

    private static void drawCategorySelect() {
        if (!initialized) {
            Animation.setTarget(bufferGraphics);
            fillClipAndRect(0, 0, 128, 160, 7829367);
            drawPanel(8, 16, 112, 128, true, true, 4739152, 0);
            titleFont.drawText(extractEntry(63), 64, titleFont.lineHeight() - 7, 17);
            drawHighlightBar(gridTop - 20);
            System.out.println("HAHAHA!!!");
            for (int i = 0; i < 6; i++) {
                int x = gridLeft + i % 3 * (cellWidth + 1);
                int y = gridTop + i / 3 * (cellHeight + 1);
                sprites[27].drawFrame(isCategoryAvailable(i) ? i : 20, x, y, 0);
            }
            sprites[27].drawFrame(21, 64, 80, 0);
            Animation.setTarget(backBuffer);
            initialized = true;
        }
        backBuffer.drawImage(background, 0, 0, 0);
        font.setStyle(3);
        font.drawString(randomSelected ? currentPlayerName() : new String(extractEntry(102 + category)), 64,
                gridTop - 20, 3);
        if (!randomSelected) {
            int x = gridLeft + category % 3 * (cellWidth + 1);
            int y = gridTop + category / 3 * (cellHeight + 1);
            if (isCategoryAvailable(category)) {
                categoryCursor.drawAt(x, y);
            }
            selectionFrame.drawAt(x, y);
        }
        if (randomSelected) {
            randomMarker.draw();
        }
        font.drawText(extractEntry(28), 64, sprites[27].frameBottom(21) + 86 + 0, 3);
    }

    /**
     * Only the first row with this category decides; its flag must be 1.
     */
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
        pageMarker = new SpriteAnimator(1, new int[]{0}, 28, 64, 86, 3000);
        pageIndex = page;
        pageTextY = sprites[28].frameBottom(0) + 80 + 4 + 6;
        popHistory();
        setState(14);
    }

    private static void updatePages() {
        if ((keyMask & 0x3050) != 0) {
            pageIndex += (keyMask & 0x1010) != 0 ? -1 : 1;
        }
        // There are six pages, and they wrap in both directions; 0x1010 goes back.
        if (pageIndex < 0) {
            pageIndex = 5;
        } else if (pageIndex == 6) {
            pageIndex = 0;
        }
        pageMarker.update();
        if ((keyMask & 0x10000) != 0) {
            closePages();
            restoreScreen();
            setState(5);
        }
    }

    private static void closePages() {
        pageMarker = null;
    }
}
