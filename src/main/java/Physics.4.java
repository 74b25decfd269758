import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Physics extends Canvas implements Runnable {
    public static final byte[] ROW_INDEX;
    public static Animation[] sprites;
    public static Animation font;
    public static Image background;
    public static Graphics bufferGraphics;
    public static boolean initialized;
    public static String MIDLET_VERSION_KEY;
    public static boolean paused;
    public static int elapsedMs;
    public static boolean isRunning;
    public static byte state;
    public static int angleScale;
    public static int cameraY;
    public static int[] highScores;
    public static boolean dirty;
    public static int frameCounter;
    public static int counter;
    public static short[] menuLayout;
    public static int distance;
    public static boolean animating;
    public static final byte[] labelDataA;
    public static final byte[] failureCodes;
    public static final byte[] keyTable;
    public static final byte[] failurePrompt;
    public static int bonus;
    public static int lastKey;
    public static int dragX;
    public static int coinCount;
    public static GameObject focusSprite;
    public static GameObject boardSprite;
    public static GameObject[] balls;
    public static int ballCount;
    public static int menuId;
    public static byte playerSide;
    public static byte expectedRow;
    public static int menuPhase;
    public static int lastClipY;
    public static int animPhase;
    public static int boardWidth;
    public static int boardHeight;
    public static GameObject activeSprite;
    public static GameObject aimSprite;
    public static boolean hasTarget;
    public static int attempts;
    public static int lastResult;
    public static int[] hitCounts;
    public static boolean gameOver;
    public static boolean locked;
    public static boolean looping;
    public static GameObject ghostSprite;
    public static int hudPosX;
    public static int colCount;
    public static int buttonX;
    public static int buttonY;
    public static int minY2;
    public static int maxY2;
    public static int offsetX;
    public static int offsetY;
    public static int angle;
    public static int gap;
    public static int menuOffset;
    public static int minY;
    public static int maxX;
    public static int maxY;
    public static int hintPhase;
    public static int hintIndex;
    public static int resetPlayerState;
    public static int[][] hitMarkers;
    public static int randomizeAim;
    public static int[][] rings;
    public static int leftLimit;
    public static int bestScore;
    public static int goalScore;
    public static int checkBonusHit;
    public static int drawScene;
    public static int initQuestions;
    public static boolean choiceRight;
    public static boolean choiceWrong;
    public static boolean choiceMade;
    public static int bonusX;
    public static int bonusOffsetX;
    public static boolean hintGiven;
    public static int ballCount2;
    public static int checkQuestionEnd;
    public static int checkRoundEnd;
    public static int resetRound;
    public static int bounceX;
    public static int bounceY;
    public static int[] codeDigits;
    public static int advanceQuestion;
    public static int attemptCount;
    public static byte codeStatus;
    public static boolean challengeMode;
    public static int[] questionOrder;
    public static int bonusDraw;
    public static int currentQuestion;
    public static int panelY;
    public static int questionOffset;
    public static int maxWrong;
    public static int tileFrame;
    public static int[][] questions;
    public static GameObject faceSprite;
    public static GameObject eyesSprite;
    public static GameObject mouthSprite;
    public static GameObject hatSprite;
    public static GameObject hintDisplay;
    public static int label1X;
    public static int label1Y;
    public static int label2X;
    public static int label2Y;
    public static int label3X;
    public static int label3Y;
    public static int columnsA;
    public static int columnsB;
    public static int bonusDrawB;
    public static int hitCountB;
    public static boolean answered;
    public static boolean exitRequested;
    public static int introTimer;
    public static int cheatCode;
    public static int outcome;
    public static int checkpointLimit;
    public static byte difficulty;
    public static int heldKeys;
    public static int keyMask;
    public static int lastKey2;
    public static Graphics backBuffer = null;

    private static boolean resolveTurn() {
        // A moving sprite flagged 131072 counts as settled. Until every sprite is settled the turn
        // stays open and false is returned.
        if (activeSprite.speed != 0 && (activeSprite.flags & 131072) == 0) {
            return false;
        }
        for (int i = 0; i < ballCount; i++) {
            if (balls[i].speed != 0 && (balls[i].flags & 131072) == 0) {
                return false;
            }
        }
        focusSprite.setAction(1 + (difficulty * 2));
        boardSprite.setAction(7);
        advanceFrame(2);
        // The expected row is 1 on the first attempt and 3 afterwards. A mismatch restarts the
        // round instead of scoring.
        int expected = attempts == 0 ? 1 : 3;
        if (expectedRow != expected) {
            startRound();
        } else {
            // Stepping down with wrap from -1 to 1 alternates playerSide between 0 and 1.
            playerSide = (byte) (playerSide - 1);
            if (playerSide < 0) {
                playerSide = 1;
            }
            setPauseState(true);
            rankBalls();
            state = (byte) 6;
            int anim = -1;
            // For any other lastResult, including -1, anim stays -1 and no sound plays.
            if (lastResult == 0) {
                anim = readRandomByte(labelDataA);
            } else if (lastResult == 1) {
                anim = readRandomByte(failureCodes);
            }
            if (anim >= 0) {
                playSound(0, anim);
            }
        }
        // Runs on both branches, so the pause set above never outlasts this call.
        setPauseState(false);
        return true;
    }

    private static void rankBalls() {
        int[] d = new int[6];
        int[] idx = new int[6];
        for (int i = 0; i < ballCount; i++) {
            idx[i] = i;
            // A ball flagged 131072, or one whose scaled distance exceeds 10240, gets
            // Integer.MAX_VALUE. It then sorts last and counts as out of range. The arrays hold
            // six entries, so ballCount must not exceed 6.
            if ((balls[i].flags & 131072) != 0) {
                d[i] = Integer.MAX_VALUE;
            } else {
                // The target sits at fixed point (16384, 14592), which is pixel (64, 57) with 8
                // fractional bits.
                d[i] = scaleLookup((((16384 - balls[i].posX) * (16384 - balls[i].posX)) + ((14592 - balls[i].posY) * (14592 - balls[i].posY))));
                d[i] = d[i] > 10240 ? Integer.MAX_VALUE : d[i];
            }
        }
        // Sort the balls by their distance to the target, nearest first.
        for (int i2 = 0; i2 < ballCount - 1; i2++) {
            for (int j = i2; j < ballCount; j++) {
                if (d[i2] > d[j]) {
                    // The three-step add/subtract swap needs no temporary. It still restores both
                    // values when one is Integer.MAX_VALUE, because Java int arithmetic wraps:
                    // MAX_VALUE + 5 goes negative, and the later subtractions wrap back to 5 and
                    // MAX_VALUE.
                    d[i2] = d[i2] + d[j];
                    d[j] = d[i2] - d[j];
                    d[i2] = d[i2] - d[j];
                    idx[i2] = idx[i2] + idx[j];
                    idx[j] = idx[i2] - idx[j];
                    idx[i2] = idx[i2] - idx[j];
                }
            }
        }
        // No ball is in range: lastResult becomes -1. locked is set only after the first attempt.
        if (d[0] == Integer.MAX_VALUE) {
            if (attempts != 0) {
                locked = true;
            }
            lastResult = -1;
            return;
        }
        // action / 6 groups the ball actions: 0..5 give group 0 and 6..11 give group 1. The
        // nearest ball's group becomes lastResult.
        lastResult = balls[idx[0]].action / 6;
        // The first attempt only records which group is nearest. Nothing is counted.
        if (attempts == 0) {
            return;
        }
        // Counts the leading run of nearest balls from the winning group, stopping at the first
        // ball of the other group or out of range.
        int count = 1;
        int j2 = 1;
        while (balls[idx[j2]].action / 6 == lastResult && d[j2] != Integer.MAX_VALUE && j2 < ballCount) {
            count++;
            j2++;
        }
        hitCounts[lastResult] = hitCounts[lastResult] + count;
        // locked is set once no in-range group-0 ball remains.
        if (!locked) {
            boolean no_other = true;
            for (int j3 = 0; j3 < ballCount; j3++) {
                if (balls[idx[j3]].action / 6 == 0 && d[j3] != Integer.MAX_VALUE) {
                    no_other = false;
                    break;
                }
            }
            if (no_other) {
                locked = true;
            }
        }
        // gameOver needs every group-0 ball within 5120. An out-of-range or flagged group-0 ball
        // carries MAX_VALUE, which also blocks it.
        if (lastResult == 0 && !gameOver) {
            boolean center_lock = true;
            for (int j4 = 0; j4 < ballCount; j4++) {
                if (balls[idx[j4]].action / 6 == 0 && d[j4] > 5120) {
                    center_lock = false;
                    break;
                }
            }
            if (center_lock) {
                gameOver = true;
            }
        }
    }

    private static boolean playLoop(int turnMs) {
        // The whole turn is simulated in one call, but only for side 1 and only when key bit 65536
        // is down.
        if (playerSide != 1 || (keyMask & 65536) == 0) {
            looping = false;
            return false;
        }
        looping = true;
        boolean done = false;
        while (!done) {
            stepPhysics(turnMs);
            // Without a target, the active sprite is held at posY 19712 (pixel 77) and the pause
            // is set.
            if (!hasTarget && activeSprite.posY <= 19712) {
                activeSprite.posY = 19712;
                setPauseState(true);
            }
            done = resolveTurn();
        }
        return true;
    }

    private static void initCollector() {
        ghostSprite = new GameObject(1, new int[]{0}, 16, 0, 0, 3000);
        // Bounds are sprite-sheet points offset by (64, 80) and shifted left 8 into fixed point.
        menuOffset = (sprites[15].pointX(6) + 64) << 8;
        minY = (sprites[15].pointY(6) + 80) << 8;
        maxX = (sprites[15].pointX(7) + 64) << 8;
        maxY = (sprites[15].pointY(7) + 80) << 8;
        resetAim();
        resetPlayerState = 6;
        hintIndex = resetPlayerState;
        distance = randomizeAim;
        // One row per shot: marker frame, x, y. Frame 0 marks a miss and is not drawn.
        hitMarkers = new int[resetPlayerState][3];
        rings = new int[10][2];
        for (int i = 9; i < 19; i++) {
            // Ring radius is the horizontal distance from point 8 to points 9..18, worth 10 down
            // to 1. scoreThrow takes the first ring that covers the shot, so a ring placed later
            // with a smaller radius could never score.
            rings[i - 9][0] = sprites[15].pointX(i) - sprites[15].pointX(8) >= 0 ? sprites[15].pointX(i) - sprites[15].pointX(8) : -(sprites[15].pointX(i) - sprites[15].pointX(8));
            rings[i - 9][1] = 19 - i;
        }
        leftLimit = 0;
        bestScore = 0;
        goalScore = randomRange(checkBonusHit, drawScene + 1);
        selectLayer(5, 0);
        playerSide = 0;
        resetMenu(1, 80);
        state = (byte) 98;
        createBuffer();
    }

    private static void releaseCollector() {
        ghostSprite = null;
        hitMarkers = (int[][]) null;
        rings = (int[][]) null;
    }

    private static void resetAim() {
        hudPosX = randomRange(menuOffset, maxX);
        colCount = randomRange(minY, maxY);
        buttonY = 0;
        minY2 = 0;
        // gap is the turning rate in degrees per second and buttonX the player's move speed in
        // pixels per second. At 100 ms per frame, 45 px/s moves 4 px, or 1024 in fixed point.
        gap = 30;
        buttonX = 45;
        pickAimAngle();
    }

    private static void pickAimAngle() {
        offsetY = randomRange(20, 50);
        angle = randomRange(0, 361);
        // The circle centre is placed opposite the current aim point, since sin(a - 180) =
        // -sin(a). At angle, centre + offsetY * sin(angle) lands back on hudPosX + buttonY, so the
        // aim carries on from where it is without a jump.
        maxY2 = hudPosX + buttonY + (offsetY * sinLookup(angleToIndex(((angle - 180) % 360))));
        offsetX = colCount + minY2 + (offsetY * cosLookup(angleToIndex(((angle - 180) % 360))));
        // The player's offsets are now folded into the new centre, so they restart from zero.
        buttonY = 0;
        minY2 = 0;
        if (randomRange(0, 2) == 0) {
            gap = -gap;
        }
        hintPhase = 2000;
    }

    private static void tickScene() {
        if (state == 98) {
            setPendingAction((byte) 0);
        } else if (state == 0) {
            tickTimer();
            if (distance >= 1000) {
                hintPhase = hintPhase - elapsedMs;
                if (hintPhase <= 0) {
                    pickAimAngle();
                } else {
                    // Java's % keeps the sign, so angle can run down to -359. Here angleToIndex
                    // gets values from -359 to 359, and in pickAimAngle from -180 to 180.
                    angle = (angle - ((gap * elapsedMs) / 1000)) % 360;
                }
                // The aim circles around its centre, kept inside the allowed area.
                hudPosX = (maxY2 + (offsetY * sinLookup(angleToIndex(angle))) > menuOffset - buttonY ? maxY2 + (offsetY * sinLookup(angleToIndex(angle))) : menuOffset - buttonY) < maxX - buttonY ? maxY2 + (offsetY * sinLookup(angleToIndex(angle))) > menuOffset - buttonY ? maxY2 + (offsetY * sinLookup(angleToIndex(angle))) : menuOffset - buttonY : maxX - buttonY;
                // Each bound subtracts the player's own offset, so the drawn point (hudPosX +
                // buttonY, colCount + minY2) stays within menuOffset..maxX and minY..maxY, not
                // just the circle centre.
                colCount = (offsetX + (offsetY * cosLookup(angleToIndex(angle))) > minY - minY2 ? offsetX + (offsetY * cosLookup(angleToIndex(angle))) : minY - minY2) < maxY - minY2 ? offsetX + (offsetY * cosLookup(angleToIndex(angle))) > minY - minY2 ? offsetX + (offsetY * cosLookup(angleToIndex(angle))) : minY - minY2 : maxY - minY2;
                moveAimInput();
            } else {
                // Time has run out: the shot fires on its own, jittered up to 9 px on each axis.
                buttonY += randomRange(-9, 9) << 8;
                minY2 += randomRange(-9, 9) << 8;
                scoreThrow();
            }
            ghostSprite.update();
        } else if (state == 1) {
            if (coinCount <= 0) {
                if (hintIndex > 0) {
                    resetAim();
                    distance = randomizeAim;
                    state = 0;
                } else {
                    // Only the six-shot round sets bestScore; the one-shot decider leaves it.
                    if (resetPlayerState == 6) {
                        bestScore = leftLimit;
                    }
                    if (outcome == -1) {
                        // Hitting the goal exactly starts a one-shot decider. initialized is
                        // cleared so the static layer is repainted with the new goal.
                        if (leftLimit == goalScore) {
                            startNextRound();
                            initialized = false;
                            return;
                        }
                        // outcome 1 when the score beats the goal, 2 when it falls short. A value
                        // other than -1 is kept as it is.
                        outcome = leftLimit > goalScore ? 1 : 2;
                    }
                    finishStage();
                }
            }
            advanceFrame2();
        }
    }

    private static void startNextRound() {
        resetAim();
        distance = randomizeAim;
        if (resetPlayerState == 6) {
            bestScore = leftLimit;
        }
        leftLimit = 0;
        // The decider draws a fresh goal and allows a single shot, so hitMarkers is resized to one
        // row.
        goalScore = randomRange(6, 10);
        resetPlayerState = 1;
        hintIndex = resetPlayerState;
        hitMarkers = new int[resetPlayerState][3];
        clearMessage();
        state = 0;
    }

    private static void moveAimInput() {
        // Masks are tested in else-if order, so only the first matching one moves the aim each
        // frame, and single-axis keys take priority over diagonals.
        if ((heldKeys & 8256) != 0) {
            buttonY += (buttonX * elapsedMs) / 1000 << 8;
        } else if ((heldKeys & 4112) != 0) {
            buttonY -= (buttonX * elapsedMs) / 1000 << 8;
        } else if ((heldKeys & 1028) != 0) {
            minY2 -= (buttonX * elapsedMs) / 1000 << 8;
        } else if ((heldKeys & 2304) != 0) {
            minY2 += (buttonX * elapsedMs) / 1000 << 8;
        } else if ((heldKeys & 2) != 0) {
            minY2 -= (buttonX * elapsedMs) / 1000 << 8;
            buttonY -= (buttonX * elapsedMs) / 1000 << 8;
        } else if ((heldKeys & 8) != 0) {
            minY2 -= (buttonX * elapsedMs) / 1000 << 8;
            buttonY += (buttonX * elapsedMs) / 1000 << 8;
        } else if ((heldKeys & 128) != 0) {
            minY2 += (buttonX * elapsedMs) / 1000 << 8;
            buttonY -= (buttonX * elapsedMs) / 1000 << 8;
        } else if ((heldKeys & 512) != 0) {
            minY2 += (buttonX * elapsedMs) / 1000 << 8;
            buttonY += (buttonX * elapsedMs) / 1000 << 8;
        }
        if ((keyMask & 16416) != 0) {
            scoreThrow();
        }
    }

    private static void scoreThrow() {
        // The slot is the number of shots already taken; it is read before hintIndex is
        // decremented.
        int slot = resetPlayerState - hintIndex;
        int shot_dis = scaleLookup((((hudPosX + buttonY) >> 8) - sprites[15].pointX(8) - 64) * (((hudPosX + buttonY) >> 8) - sprites[15].pointX(8) - 64)
                + (((colCount + minY2) >> 8) - sprites[15].pointY(8) - 80) * (((colCount + minY2) >> 8) - sprites[15].pointY(8) - 80));
        boolean ok = false;
        String mes = new String(extractEntry(126));
        // The first ring whose radius covers the shot gives its points.
        for (int i = 0; i < 10; i++) {
            if (shot_dis > rings[i][0]) {
                continue;
            }
            hitMarkers[slot][0] = randomRange(1, 4);
            hitMarkers[slot][1] = (hudPosX + buttonY) >> 8;
            hitMarkers[slot][2] = (colCount + minY2) >> 8;
            leftLimit += rings[i][1];
            ok = true;
            mes = new StringBuffer().append("").append(rings[i][1]).toString();
            break;
        }
        showMessage(mes, (hudPosX + buttonY) >> 8, (colCount + minY2) >> 8);
        if (!ok) {
            hitMarkers[slot][0] = 0;
            playSound(0, 30);
        } else {
            playSound(0, 11);
        }
        hintIndex--;
        state = 1;
    }

    private static void paintScene() {
        // The static layer is painted once into bufferGraphics and repainted only after
        // initialized is cleared.
        if (!initialized) {
            Animation.setTarget(bufferGraphics);
            redrawActiveLayer();
            paintOptions();
            font.setStyle(3);
            sprites[15].drawFrame(4, 10, 28, 0);
            sprites[15].drawFrame(4, 111, 28, 0);
            font.drawString(new StringBuffer().append("").append(goalScore).append("x ").toString(), 111, 28, 40);
            sprites[15].drawFrame(0, 64, 80, 0);
            initialized = true;
        }
        Animation.setTarget(backBuffer);
        backBuffer.drawImage(background, 0, 0, 0);
        drawTimerAt(64, 0);
        font.setStyle(3);
        font.drawString(new StringBuffer().append(" x").append(leftLimit).toString(), 17, 28, 36);
        for (int i = 0; i < resetPlayerState; i++) {
            // Icons are 7 px wide with 5 px gaps, centred in 128 px. Six shots span 67 px, so they
            // start at x 30 and step 12.
            sprites[15].drawFrame(i < hintIndex ? 4 : 5, (((128 - (resetPlayerState * 7)) - ((resetPlayerState - 1) * 5)) / 2) + (i * 12), 140, 0);
        }
        for (int i2 = 0; i2 < resetPlayerState - hintIndex; i2++) {
            if (hitMarkers[i2][0] != 0) {
                sprites[15].drawFrame(hitMarkers[i2][0], hitMarkers[i2][1], hitMarkers[i2][2], 0);
            }
        }
        if (state == 98) {
            ghostSprite.draw(sprites[15].pointX(8) + 64, sprites[15].pointY(8) + 80);
            drawSelection();
        } else if (state == 0) {
            ghostSprite.draw((hudPosX + buttonY) >> 8, (colCount + minY2) >> 8);
        } else if (state == 1) {
            drawMessage();
        } else if (state == 99) {
            drawIntro();
        }
    }

    private static void loadQuestionSet() {
        aimSprite = new GameObject(1, new int[]{0}, 4, 64, 0, 3000);
        faceSprite = new GameObject(1, new int[]{9 + (5 * difficulty)}, 18, 64, 88, 3000);
        eyesSprite = new GameObject(1, new int[]{0}, 18, 64, 88, 3000);
        mouthSprite = new GameObject(1, new int[]{5}, 18, 64, 88, 3000);
        hatSprite = new GameObject(1, new int[]{0}, 19, 64, 88, 3000);
        hintDisplay = new GameObject(1, new int[]{7}, 18, 64, 88, 3000);
        label1X = sprites[18].pointX(0) + 64;
        label1Y = sprites[18].pointY(0) + 80 + 8;
        label2X = sprites[18].pointX(1) + 64;
        label2Y = sprites[18].pointY(1) + 80 + 8;
        label3X = sprites[18].pointX(2) + 64;
        label3Y = sprites[18].pointY(2) + 80 + 10;
        openPack("/10");
        if (menuId == 3) {
            questions = (int[][]) loadObject(1, 2);
            questionOffset = 145;
            maxWrong = 4;
            tileFrame = 10;
        } else {
            questions = (int[][]) loadObject(2, 2);
            questionOffset = 317;
            maxWrong = 7;
            tileFrame = 12;
            clearCodeDigits();
        }
        closePack();
        initQuestions = questions.length;
        // questionOrder is a shuffled permutation of question indices. bonusDraw starts at -1 so
        // the first nextQuestion uses entry 0.
        questionOrder = new int[initQuestions];
        for (int i = 0; i < initQuestions; i++) {
            questionOrder[i] = i;
        }
        shuffleArray(questionOrder);
        bonusDraw = -1;
        // Starting at -1 lets the first increment reach 0, which triggers the four-part setup in
        // nextQuestion.
        checkQuestionEnd = -1;
        columnsA = 0;
        columnsB = 0;
        bonusDrawB = 0;
        hitCountB = 0;
        nextQuestion();
    }

    private static void releaseQuestions() {
        aimSprite = null;
        faceSprite = null;
        eyesSprite = null;
        mouthSprite = null;
        hatSprite = null;
        hintDisplay = null;
        questionOrder = null;
        questions = (int[][]) null;
        codeDigits = null;
    }

    private static void updateQuestion() {
        if (state == 0) {
            tickTimer();
            if (menuId == 3) {
                if (distance < 1000) {
                    // bonusOffsetX is the correct answer when randomRange(0, 100) <= ballCount2,
                    // otherwise the other of the two options 0 and 1.
                    bonusOffsetX = randomRange(0, 100) <= ballCount2 ? questions[currentQuestion][0] : (questions[currentQuestion][0] + 1) % 2;
                    state = 1;
                    initialized = false;
                } else if (!choiceMade && distance <= 5999) {
                    if (!hintGiven) {
                        hintGiven = true;
                        playSound(0, 35);
                    }
                    handleChoiceInput();
                }
            } else if ((keyMask & 16416) != 0) {
                distance = 1000;
                advanceQuestion = 0;
                challengeMode = true;
                hintDisplay.setAction(7);
                state = 2;
                initialized = false;
            } else if (checkRoundEnd == checkQuestionEnd && distance <= resetRound) {
                attemptCount = questions[currentQuestion][0] + randomRange(bounceX, bounceY + 1);
                challengeMode = false;
                checkQuestionEnd = -1;
                hintDisplay.setAction(8);
                state = 1;
                initialized = false;
            } else if (distance < 1000) {
                nextQuestion();
            }
            faceSprite.setAction2(9 + (5 * difficulty));
            eyesSprite.setAction2(0);
            mouthSprite.setAction2(6);
            hatSprite.update();
            updatePanelY();
        } else if (state == 1) {
            if (aimSprite.isAnimationEnd()) {
                // answered keeps the result from being scored again on later frames while it is
                // shown.
                if (!answered) {
                    if (menuId == 3) {
                        // choiceRight needs both a made choice and the right option; choiceWrong
                        // is set when bonusOffsetX matches the answer. columnsA grows when
                        // choiceRight is false, columnsB when choiceWrong is false.
                        choiceRight = questions[currentQuestion][0] == bonusX && choiceMade;
                        choiceWrong = questions[currentQuestion][0] == bonusOffsetX;
                        if (choiceRight) {
                            bonusDrawB++;
                        }
                        columnsA += choiceRight ? 0 : 1;
                        columnsB += choiceWrong ? 0 : 1;
                        if (choiceMade) {
                            playSound(0, readRandomByte(choiceRight ? labelDataA : keyTable));
                        } else {
                            playSound(0, readRandomByte(choiceWrong ? failureCodes : failurePrompt));
                        }
                    } else {
                        // The two tests below are complements: the first holds when "number equals
                        // answer" matches challengeMode, the second when it does not. So each
                        // question scores for exactly one side.
                        if ((questions[currentQuestion][0] == attemptCount && challengeMode) || (questions[currentQuestion][0] != attemptCount && !challengeMode)) {
                            bonusDrawB++;
                            choiceRight = true;
                            if (questions[currentQuestion][0] == attemptCount && challengeMode) {}
                        } else {
                            choiceRight = false;
                        }
                        if ((questions[currentQuestion][0] == attemptCount && !challengeMode) || (questions[currentQuestion][0] != attemptCount && challengeMode)) {
                            hitCountB++;
                            choiceWrong = true;
                        } else {
                            choiceWrong = false;
                        }
                        if (challengeMode) {
                            playSound(0, readRandomByte(choiceRight ? labelDataA : keyTable));
                        } else {
                            playSound(0, readRandomByte(choiceWrong ? failureCodes : failurePrompt));
                        }
                    }
                    answered = true;
                    initialized = false;
                }
                faceSprite.setAction2((choiceRight ? 13 : 12) + (5 * difficulty));
                eyesSprite.setAction2(choiceWrong ? 4 : 3);
                mouthSprite.setAction2(6);
                if ((keyMask & 16416) != 0) {
                    nextQuestion();
                    return;
                }
                return;
            }
            if (menuId == 3) {
                faceSprite.setAction2(11 + (choiceMade ? -2 : 0) + (5 * difficulty));
                eyesSprite.setAction2(0);
            } else {
                faceSprite.setAction2(11 + (challengeMode ? -1 : 0) + (5 * difficulty));
                eyesSprite.setAction2(!challengeMode ? 1 : 0);
                if (!challengeMode) {
                    hintDisplay.update();
                }
            }
            mouthSprite.setAction2(5);
            aimSprite.update();
        } else if (state == 99) {
            faceSprite.setAction2((outcome == 1 ? 13 : 12) + (5 * difficulty));
            eyesSprite.setAction2(outcome == 2 ? 4 : 3);
            mouthSprite.setAction2(5);
        } else if (state == 2) {
            faceSprite.setAction2(9 + (5 * difficulty));
            eyesSprite.setAction2(0);
            mouthSprite.setAction2(codeStatus != 3 && exitRequested ? 6 : 5);
            hintDisplay.update();
            tickTimer();
            // distance is held from reaching zero while the code is being entered.
            if (distance == 0) {
                distance = 1000;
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

    private static void finishQuestions() {
        if (columnsA == columnsB) {
            resetCounters();
            return;
        }
        // Fewer misses wins: outcome 1 when columnsA is smaller.
        outcome = columnsA < columnsB ? 1 : 2;
        finishStage();
    }

    private static void finishPairs() {
        if (bonusDrawB == hitCountB) {
            resetCounters();
            return;
        }
        // More points wins: outcome 1 when bonusDrawB is larger.
        outcome = bonusDrawB > hitCountB ? 1 : 2;
        finishStage();
    }

    // A tie starts a deciding round of single questions.
    private static void resetCounters() {
        checkQuestionEnd = -1;
        columnsA = 0;
        columnsB = 0;
        bonusDrawB = 0;
        hitCountB = 0;
        tileFrame = 9;
        // With maxWrong at 1, the first point or miss decides. bonusDraw is not reset, so the
        // decider keeps drawing from the same order.
        maxWrong = 1;
        nextQuestion();
    }

    private static void handleChoiceInput() {
        if ((keyMask & 3332) != 0) {
            playSound(0, -1);
            bonusX = (bonusX + 1) % 2;
        } else if ((keyMask & 16416) != 0) {
            playSound(0, 29);
            choiceMade = true;
        }
    }

    private static void handleCodeEntry() {
        validateCode();
        if ((keyMask & 5111807) != 0) {
            exitRequested = false;
            distance = 1000;
        }
        if ((keyMask & 16384) != 0) {
            exitRequested = true;
            if (codeStatus != 3) {
                playSound(0, 29);
            }
            // Only a complete code within range is submitted. Otherwise the confirm key just plays
            // the sound.
            if (codeStatus == 0) {
                clearCodeDigits();
                checkQuestionEnd = -1;
                state = 1;
                initialized = false;
            }
        } else if ((keyMask & 4096) != 0) {
            advanceQuestion = advanceQuestion > 0 ? advanceQuestion - 1 : 3;
        } else if ((keyMask & 8192) != 0) {
            advanceQuestion = advanceQuestion < 3 ? advanceQuestion + 1 : 0;
        } else if ((keyMask & 1024) != 0) {
            // Each digit cycles through -1 (blank) and 0..9 in either direction.
            codeDigits[advanceQuestion] = codeDigits[advanceQuestion] + 1;
            if (codeDigits[advanceQuestion] > 9) {
                codeDigits[advanceQuestion] = -1;
            }
        } else if ((keyMask & 2048) != 0) {
            codeDigits[advanceQuestion] = codeDigits[advanceQuestion] - 1;
            if (codeDigits[advanceQuestion] < -1) {
                codeDigits[advanceQuestion] = 9;
            }
        } else if ((keyMask & 1023) != 0 && lastKey2 - 48 >= 0 && lastKey2 - 48 <= 9) {
            codeDigits[advanceQuestion] = lastKey2 - 48;
            advanceQuestion = advanceQuestion < 3 ? advanceQuestion + 1 : 0;
        }
    }

    // Builds a four-digit number from the entered digits: 3 = incomplete, 1 = below 1900, 2 = above 2008, 0 = valid.
    private static byte validateCode() {
        int i = 1000;
        codeStatus = 0;
        attemptCount = 0;
        for (int i2 = 0; i2 < 4; i2++) {
            if (codeDigits[i2] == -1) {
                codeStatus = 3;
                return codeStatus;
            }
            if (codeDigits[i2] > -1) {
                // Weights run 1000, 100, 10, 1, so the digits 1, 9, 8, 4 give 1984.
                attemptCount += codeDigits[i2] * i;
            }
            i /= 10;
        }
        if (attemptCount < 1900) {
            codeStatus = 1;
        } else if (attemptCount > 2008) {
            codeStatus = 2;
        }
        return codeStatus;
    }

    private static void nextQuestion() {
        initialized = false;
        if (menuId == 3) {
            bonusDraw++;
            // The set ends when questions run out or either side's misses reach maxWrong.
            if (bonusDraw >= initQuestions || columnsA == maxWrong || columnsB == maxWrong) {
                finishQuestions();
                return;
            }
            currentQuestion = questionOrder[bonusDraw];
            panelY = currentQuestion + questionOffset;
            choiceMade = false;
            bonusX = 1;
            hintGiven = false;
            distance = 10999;
        } else {
            checkQuestionEnd++;
            codeStatus = 3;
            hintDisplay.reset();
            // Each entry supplies four sub-questions, so a new entry is drawn every fourth call.
            // Its panel is entry * 4 + sub + offset: entry 2, sub 1 with offset 317 gives 326.
            if (checkQuestionEnd % 4 == 0) {
                bonusDraw++;
                checkQuestionEnd = 0;
                checkRoundEnd = randomRange(1, 4);
                resetRound = randomRange(1000, 6999);
            }
            if (bonusDraw >= initQuestions || bonusDrawB == maxWrong || hitCountB == maxWrong) {
                finishPairs();
                return;
            }
            currentQuestion = questionOrder[bonusDraw];
            panelY = ((currentQuestion * 4) + checkQuestionEnd) + questionOffset;
            distance = 7999;
        }
        aimSprite.reset();
        answered = false;
        state = 0;
        initialized = false;
    }

    private static void drawHints() {
        // Option 1 sits at y 116 and option 0 at y 133. The cursor is drawn 7 px below the current
        // option until a choice is made.
        sprites[19].drawFrame((bonusX == 1 && choiceMade) ? 1 : 0, 64, 116, 0);
        sprites[19].drawFrame((bonusX == 0 && choiceMade) ? 1 : 0, 64, 133, 0);
        font.setStyle(0);
        font.drawString(extractEntry(0), 64, 123, 3);
        font.drawString(extractEntry(1), 64, 140, 3);
        if (!choiceMade) {
            hatSprite.draw(64, (bonusX == 1 ? 116 : 133) + 7);
        }
    }
}
