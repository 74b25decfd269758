import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Physics extends Canvas
  implements Runnable {

  public static Animation[] sprites;
  public static Animation backLayer;
  public static Animation font;
  public static Image background;
  public static Graphics bufferGraphics;
  public static boolean needsRedraw;
  public static String message;
  public static int elapsedMs;
  public static boolean inputEnabled;
  public static boolean running;
  public static byte state;
  public static int[] highScores;
  public static int distance;
  public static final byte[] labelDataA;
  public static final byte[] failureCodes;
  public static final byte[] keyTable;
  public static final byte[] failurePrompt;
  public static int animTime;
  public static int frameTimer;
  public static int loadStep;
  public static int menuId;
  public static byte playerSide;
  public static int stepCount;
  public static int clipX;
  public static int clipY;
  public static int clipWidth;
  public static int clipHeight;
  public static int stageResult;
  public static GameObject aimSprite;
  public static boolean choiceMade;
  public static int bonusX;
  public static int bonusOffsetX;
  public static int checkQuestionEnd;
  public static int[] codeDigits;
  public static int advanceQuestion;
  public static int attemptCount;
  public static byte codeStatus;
  public static boolean challengeMode;
  public static int bonusDraw;
  public static int currentQuestion;
  public static int panelY;
  public static int panelOffset;
  public static int maxWrong;
  public static int tileFrame;
  public static int[][] questions;
  public static GameObject faceSprite;
  public static GameObject eyesSprite;
  public static GameObject mouthSprite;
  public static GameObject hintDisplay;
  public static int holdTime;
  public static int label1Y;
  public static int label2X;
  public static int label2Y;
  public static int label3X;
  public static int label3Y;
  public static int columnsA;
  public static int columnsB;
  public static int bonusDrawB;
  public static int hitCountB;
  public static boolean exitRequested;
  public static GameObject dialAnim;
  public static GameObject slotAnim;
  public static GameObject handAnim;
  public static GameObject resultAnim;
  public static int blinkTimer;
  public static int sliderY;
  public static int barX;
  public static int barY;
  public static int animFrame2;
  public static int barHeight;
  public static int rowFrame;
  public static int pairCount;
  public static int confirmY;
  public static boolean resultShown;
  public static int shotResult;
  public static boolean[] flipResults;
  public static int leftWins;
  public static int cooldown;
  public static int leftStreak;
  public static int switchCount;
  public static int turnCount;
  public static int biasThreshold;
  public static int streakA;
  public static int streakB;
  public static int hitBonus;
  public static int hitPenalty;
  public static int introTimer;
  public static boolean rolled;
  public static boolean recorded;
  public static int arrowIndex;
  public static int slotStartFrame;
  public static String nameBuffer;
  public static int nameStartX;
  public static int underscoreWidth;
  public static int cursorIndex;
  public static GameObject cursorSprite;
  public static int caseMode;
  public static int outcome;
  public static byte difficulty2;
  public static int keyMask;
  public static Graphics backBuffer = null;

  private static void drawBorders() {
    if (menuId == 3) {
      sprites[2].drawFrame(tileFrame, 64, 0, 0);
      int x = sprites[2].frameOffsetY(tileFrame);
      for (int i = 0; i < columnsA; i++)
        sprites[2].drawFrame(16, 8 * i, x, 0);
      for (int i = 0; i < columnsB; i++)
        sprites[2].drawFrame(16, 8 * i + (128 - maxWrong * 8 - 1), x, 0);
    } else {
      sprites[2].drawFrame(tileFrame, 64, 0, 0);
      int x = sprites[2].frameOffsetY(tileFrame);
      for (int i = 0; i < bonusDrawB; i++)
        sprites[2].drawFrame(21, 8 * i, x, 0);
      for (int i = 0; i < hitCountB; i++)
        sprites[2].drawFrame(21, 8 * i + (128 - maxWrong * 8 - 1), x, 0);
    }
  }

  private static void drawMessageBytes(byte[] bytes, boolean corner, int startX, int startY, boolean bottom) {
    drawBubble(new String(bytes), corner, startX, startY, bottom);
  }

  private static void drawMainScreen() {
    // The static layer is painted into bufferGraphics once, and needsRedraw stays true until
    // something clears it. Animation must be pointed back at backBuffer before the per-frame
    // drawing below.
    if (!needsRedraw) {
      Animation.setGraphics(bufferGraphics);
      bufferGraphics.setColor(0xA86038);
      bufferGraphics.fillRect(0, 80, 128, 80);

      sprites[7].drawFrame(0, 64, 80, 0);

      paintOptions();
      drawBorders();

      if ((state != 99) &&
          (menuId == 4) &&
          (checkQuestionEnd != -1)) {
        font.setStyle(2);

        // Both counters are stored from zero and shown from one.
        font.drawString(
          new StringBuffer().append(new String(
            extractEntry(138))).append(
            (bonusDraw + 1)).append(
            ", ").append(
            new String(extractEntry(139))).append((checkQuestionEnd + 1)).toString(),

          64,
          154,
          3);
      }
      if (state == 0)
        drawMessageBytes(extractEntry(panelY), false, label3X, label3Y, true);

      Animation.setGraphics(backBuffer);

      needsRedraw = true;
    }

    backBuffer.drawImage(background, 0, 0, 0);

    if (state != 99)
      mouthSprite.paint();
    else
      sprites[18].drawFrame(sprites[18].lookupFrame(5, 0),
          64, 88, 0);

    sprites[18].drawFrame(31, 64, 88, 0);

    if (state != 99) {
      faceSprite.paint();
      eyesSprite.paint();
    } else {
      // The face frame here is chosen by difficulty2, in steps of 5.
      sprites[18].drawFrame(sprites[18].lookupFrame(9 + 5 * difficulty2, 0),
          64, 88, 0);

      sprites[18].drawFrame(sprites[18].lookupFrame(0, 0),
          64, 88, 0);
    }

    if (state == 0) {
      if ((menuId == 3) && (
          distance <= 5999)) {
        drawTimerAt(116, 143);

        drawCountdown();
      } else if ((menuId == 4) && (
          distance <= 7999)) {
        drawTimerAt(116, 143);
        drawBlinkingLayerRate(97, 64, 130, font, 3, 3);
      }

    } else if (state == 1) {
      if (!aimSprite.isAnimationEnd()) {
        if (menuId == 3) {
          if (choiceMade)
            sprites[18].drawFrame(32 + bonusX, 64, 88, 0);

          sprites[18].drawFrame(34 + bonusOffsetX, 64, 88, 0);
        } else if (challengeMode) {
          drawBubble(new StringBuffer().append(new String(extractEntry(136))).append(attemptCount).toString(),
            true, holdTime, label1Y, false);
        } else {
          drawBubble(new StringBuffer().append(new String(extractEntry(136))).append(attemptCount).toString(),
            false, label2X, label2Y, false);

          hintDisplay.paint();
        }

        aimSprite.paint();
      } else {
        if (menuId == 3) {
          if (choiceMade)
            sprites[18].drawFrame(32 + bonusX, 64, 88, 0);

          sprites[18].drawFrame(34 + bonusOffsetX, 64, 88, 0);

          drawBubble(new StringBuffer().append(new String(extractEntry(134 + questions[currentQuestion][0])))
            .append(new String(extractEntry(currentQuestion + 231))).toString(),
            false, label3X, label3Y, false);
        } else {
          drawBubble(new StringBuffer().append(new String(extractEntry(137))).append(questions[currentQuestion][0])
            .toString(),
            false, label3X, label3Y, false);
        }

        drawBlinkingLayerRate(38, 64, 130, font, 3, 3);
      }
    } else if (state == 99) {
      drawFinalScreen();
    } else if (state == 2) {
      drawSlotList();

      if ((codeStatus == 1) && (exitRequested))
        drawMessageBytes(extractEntry(100),
          false, label3X, label3Y, false);
      else if ((codeStatus == 2) && (exitRequested))
        drawMessageBytes(extractEntry(101),
          false, label3X, label3Y, false);

      hintDisplay.paint();

      if ((isAudioEnabled()) && (bonusDraw == 0) && (maxWrong == 7)) {
        font.setStyle(0);

        // marginY is shared font state, so it is zeroed only for this text and then restored.
        int mY = font.marginY;

        font.marginY = 0;
        font.drawText(extractEntry(99),
          64, 115, 3);

        font.marginY = mY;
      }
    }
  }

  // Draws a speech bubble from 2x2 border tiles, clamped to the screen, with its tip at (startX, startY).
  private static void drawBubble(String text, boolean corner, int startX, int startY, boolean bottom) {
    if ((text == null) || (text.trim().equals(""))) {
      return;
    }

    // The tip is kept 3 px from the left edge, or 10 px without the corner tip, and below 125 px,
    // or 118 px with it.
    int tipX = startX > 3 + (!corner ? 7 : 0) ? startX : 3 + (!corner ? 7 : 0);

    tipX = tipX < 126 - (corner ? 7 : 0) - 1 ? tipX :
      126 - (corner ? 7 : 0) - 1;

    // Three pixels of padding on each side. Example: text 40 px wide gives width 46, and a tip at
    // 64 gives left 41.
    int width = backLayer.textWidth(text.getBytes(), 120, -1) + 6;
    int height = backLayer.textHeight(text.getBytes(), width - 6, -1) + 6 + 2;

    int top = startY - 11 - height;
    // The bubble is centred on the tip but kept 1 px inside the 128 px screen.
    int left = tipX - width / 2 > 1 ? tipX - width / 2 : 1;

    left = left < 128 - width - 1 ? left : 128 - width - 1;

    if (bottom)
      saveScreenClip();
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

        // The last cell in a row or column is pulled back to end exactly at the edge, so odd sizes
        // overlap instead of spilling out.
        x = x < left + width - 2 ? x : left + width - 2;
        y = y < top + height - 2 ? y : top + height - 2;

        int tileX = x;
        int tileY = y;
        int tileW = 2;
        int tileH = 2;

        // Tiles 0..3 are corners, 4..7 are edges and 8 is the fill. The clip keeps edge tiles from
        // running into the corner cells.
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
        if (bottom)
          bufferGraphics.setClip(tileX, tileY, tileW, tileH);
        else
          backBuffer.setClip(tileX, tileY, tileW, tileH);

        sprites[17].drawFrame(tile, x, y, 0);
      }

    }

    if (bottom)
      restoreScreenClip();
    else
      restoreClip();

    sprites[17].drawFrame(corner ? 9 : 10, tipX, startY, 0);

    backLayer.setStyle(1);

    backLayer.drawWrapped(text, left + 3, top + 3, 20, width - 6, -1);
  }

  private static void drawSlotList() {
    sprites[19].drawFrame(2, 64, 124, 0);

    font.setStyle(0);

    for (int i = 0; i < 4; i++) {
      int x = 55 + i * 6;

      // -1 marks a digit not yet entered.
      if (codeDigits[i] != -1) {
        font.drawString(new StringBuffer().append("").append(codeDigits[i]).toString(), x, 135, 33);
      }

      // The underscore under the active digit is hidden while distance is below 500.
      if ((advanceQuestion != i) || (distance < 500)) {
        font.drawString("_", x, 139, 33);
      }
    }

    if (codeStatus != 3) {
      font.setStyle(3);
      font.drawText(extractEntry(11), 64, 149, 33);
    }
  }

  private static void updatePanelY() {
    if (!inputEnabled) {
      return;
    }

    // Scrolling pushes distance to the threshold that drawMainScreen uses to show the timer.
    // panelY is the message entry index and stays within 145..448.
    if ((keyMask & 0x3000) != 0) {
      if (menuId == 3)
        distance = 5999;
      else
        distance = 7999;
      // step up or down, clamped to 145..448
      panelY = ((((keyMask & 0x2000) != 0) ? panelY + 1 : panelY - 1) > 145 ? ((keyMask & 0x2000) != 0) ? panelY + 1 : panelY - 1 : 145) < 448
        ? (((keyMask & 0x2000) != 0) ? panelY + 1 : panelY - 1) > 145 ? ((keyMask & 0x2000) != 0) ? panelY + 1 : panelY - 1 : 145
        : 448;
    }

    if ((keyMask & 0x400) != 0)
      panelY = 145;
    if ((keyMask & 0x800) != 0)
      panelY = 448;
  }

  private static void initStage() {
    dialAnim = new GameObject(1, new int[] {
      1
    }, 20, 64,
      80, 3000);

    slotAnim = new GameObject(1, new int[] {
      slotStartFrame
    }, 22, 64, 80, 3000);

    handAnim = new GameObject(1, new int[] {
      12
    }, 23, 64, 77, 3000);

    resultAnim = new GameObject(1, new int[] {
      0
    }, 21,
      64, 80,
      3000);

    introTimer = 3;
    // The slider starts at 35 px in 8.8 fixed point.
    blinkTimer = 35 * 256;
    sliderY = sprites[20].frameOffsetY(1) + 80 - 15;
    barX = sprites[22].frameOffsetX(0) + 64 + 2;

    animFrame2 = 7;
    resultShown = false;
    rowFrame = 13;
    pairCount = 10;
    // Two slots per pair, one for each side.
    flipResults = new boolean[pairCount * 2];

    turnCount = 0;
    playerSide = 1;
    leftStreak = 0;
    switchCount = 0;
    leftWins = 0;
    cooldown = 0;
    streakA = 0;
    streakB = 0;
    rolled = false;
    recorded = false;

    // Each round starts waiting for input in state 4.
    state = 4;

    createBuffer();
  }

  private static void releaseStage() {
    dialAnim = null;
    slotAnim = null;
    handAnim = null;
    flipResults = null;
  }

  private static void updateGame() {
    if (state == 0) {
      handAnim.changeAction(0 + 4 * introTimer);

      if ((keyMask & 0x4020) != 0) {
        state = 1;
      }
    } else if (state == 1) {
      handAnim.changeAction(0 + 4 * introTimer);
      if ((keyMask & 0x4020) != 0) {
        // The slider position in pixels above its 35 px start (0..21) is scaled to 0..101.
        // Example: blinkTimer 14336 gives 21 * 256 / 53 = 101.
        int percent = ((blinkTimer >> 8) - 35 << 8) / 53;

        // The bar is never shorter than 2 px and reaches 15 px at full slider travel.
        barHeight = 2 > 15 * percent / 100 ? 2 :

          15 * percent / 100;

        // Subtracting half the height keeps the bar centred on the same line as it grows.
        barY = sprites[22].frameOffsetY(0) + (214 - barHeight) / 2;

        setPosTarget(-50, 0, 0);

        state = 2;
      } else {
        advanceSlider();
      }
    } else if (state == 2) {
      stepPosition();
      handAnim.changeAction(0 + 4 * introTimer);

      if ((animTime >> 8) == 0) {
        if ((keyMask & 0x4020) != 0) {
          chooseResult();

          setPosTarget(0, -50, 0);

          arrowIndex = -1;

          state = 3;
        } else {
          slotAnim.update();
        }

      }

    } else if (state == 3) {
      stepPosition();

      if (!resultAnim.isAnimationEnd()) {
        handAnim.changeAction(1 +
          4 * introTimer);
      } else {
        // -1 is set in state 2 so the caption is picked once per shot and does not change every
        // frame.
        if (arrowIndex == -1) {
          arrowIndex = shotResult == 0 ? randomRange(82, 86) :

            randomRange(86, 89);
        }

        handAnim.changeAction((shotResult == 0 ? 2 : 3) +

          4 * introTimer);
      }

      if (resultAnim.frame >= 9) {
        dialAnim.changeAction(confirmY);
        resultShown = true;
      }

      recordRound();
      showResultText();

      if ((handAnim.action == 1 + 4 * introTimer) &&

        (handAnim.frame >= 6)) {
        resultAnim.changeAction(shotResult);
        // frameTick 0 limits the sound to the first tick of frame 6.
        if ((handAnim.frame == 6) &&

          (handAnim.frameTick == 0)) {
          playSound(0, 30);
        }

      } else if ((handAnim.isAnimationEnd()) && (
        (handAnim.action == 2 +

          4 * introTimer) || (handAnim
          .action == 3 +

          4 * introTimer)))
      {

        if (outcome != -1) {
          finishStage();
        } else {
          // tied after all pairs: switch to single-pair sudden death
          if ((turnCount == pairCount * 2) &&
            (leftWins == cooldown)) {
            resetPairs();
          }

          resetRound();
          rolled = false;
          recorded = false;

          state = 4;
        }

        // Clearing needsRedraw makes the next paint rebuild the static layer, including the
        // updated score row.
        needsRedraw = false;
      }

    } else if (state == 4) {
      if ((keyMask & 0x10000) != 0) {
        skipRound();
      } else {
        handAnim.update();
        if ((keyMask & 0x4020) != 0) {
          handAnim.resetFrame();
          state = 5;
        }
      }
    } else if (state == 5) {
      if ((keyMask & 0x10000) != 0) {
        skipRound();
      } else {
        handAnim.update();

        if ((handAnim.isAnimationEnd()) &&

          (handAnim.action == 0 +

          4 * introTimer)) {
          rollResult();
        }

        if (resultAnim.isAnimationEnd()) {
          handAnim.setAction((shotResult == 0 ? 2 : 3) + 4 * introTimer);
        }

        if (resultAnim.frame >= 9) {
          dialAnim.changeAction(confirmY);
          resultShown = true;
        }

        recordRound();

        showResultText();

        if ((handAnim.action == 1 + 4 * introTimer) && (handAnim.frame >= 6)) {
          resultAnim.changeAction(shotResult);
          if ((handAnim.frame == 6) && (handAnim.frameTick == 0)) {
            playSound(0, 30);
          }
        } else if ((handAnim.isAnimationEnd()) &&

          ((handAnim.action == 2 +

          4 * introTimer) || (handAnim
          .action == 3 +

          4 * introTimer))) {
          endRound();
        }
      }
    }
  }

  /**
   * Results not yet rolled or recorded are settled first, so skipping never loses a shot from the
   * tally.
   */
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
    if (outcome != -1) {
      finishStage();

    } else {
      resetRound();
      state = 0;
    }
    needsRedraw = false;
  }

  private static void recordRound() {
    // This runs only while resultAnim sits on frame 9, which is why skipRound forces that frame
    // before calling it.
    if (resultAnim.frame == 9) {
      // One slot per shot from both sides, so turnCount must stay below pairCount * 2.
      flipResults[turnCount] = shotResult == 0;

      turnCount += 1;

      if (playerSide == 0)
        switchCount += 1;

      if (shotResult == 0) {
        if (playerSide == 0) {
          leftStreak += 1;
          leftWins += 1;
        } else {
          cooldown += 1;
        }

      }

      // Shots still owed to each side after this one. Example: pairCount 10, turnCount 15,
      // playerSide 1 gives 5 left, so 2 and 3.
      int playerShotsLeft = (pairCount * 2 - turnCount) / 2;
      int opponentShotsLeft = (pairCount * 2 - turnCount + (playerSide == 0 ? 0 : 1)) / 2;

      // decided once one side can no longer catch up
      if ((opponentShotsLeft < cooldown - leftWins) ||
        (playerShotsLeft < leftWins - cooldown)) {
        outcome = (leftWins > cooldown) ? 1 : 2;

      }

      recorded = (playerSide == 1);
    }
  }

  private static void showResultText() {
    if (resultAnim.frame == 9) {
      if ((shotResult == 1) || (shotResult == 2))
        playSound(0, 13);
    } else if (resultAnim.frame == 12) {
      if (shotResult == 0) {
        if (playerSide == 0)
          playSound(0, readRandomByte(labelDataA));
        else
          playSound(0, readRandomByte(failureCodes));
      }
      else {
        if (playerSide == 0)
          playSound(0, readRandomByte(keyTable));
        else
          playSound(0, readRandomByte(failurePrompt));
      }
    }
  }

  private static void resetRound() {
    advanceFrame(2);
    // Hand actions come in sets of four: +0 waiting, +1 shooting (the result shows from frame 6),
    // +2 after a hit, +3 after a miss. Side 0 uses the set picked by difficulty2, and side 1
    // always uses set 3.
    introTimer = playerSide == 0 ? (int) difficulty2 : 3;

    handAnim.setAction(0 + 4 * introTimer);
    resultAnim.resetFrame();
    slotAnim.resetFrame();

    dialAnim.resetFrame();

    blinkTimer = 35 * 256;
    resultShown = false;
  }

  private static void chooseResult()
  {
    int[] xs = new int[4];

    sprites[22].getFrameBounds(xs, slotAnim.action, slotAnim.frame, 64, 80, 0);

    int markerY = xs[1];

    // The marker's rows 5..6 below xs[1] must overlap the bar for a hit. Anything within 10 px of
    // the bar is a near miss, and the rest is a full miss.
    if ((markerY + 6 >= barY) &&
      (markerY + 5 <= barY + barHeight)) {
      shotResult = 0;

      confirmY = 1;

      return;
    }

    if ((markerY + 6 >= barY - 10) &&
      (markerY + 5 <= barY + barHeight + 10))
    {
      shotResult = 1 + randomRange(0, 2);

      confirmY = 2;

      return;
    }

    shotResult = 3 + randomRange(0, 2);

    confirmY = 0;
  }

  private static void rollResult() {
    shotResult = randomRange(0, 100) <= biasThreshold ? 0 : randomRange(1, 4);

    if (shotResult == 0)
      streakA += 1;
    else
      streakB += 1;

    // streakA and streakB count results since the last forced result, not unbroken runs, because a
    // result of the other kind does not clear them. Passing hitBonus forces a miss and passing
    // hitPenalty forces a hit.
    if (streakA > hitBonus) {
      shotResult = randomRange(1, 4);

      streakA = 0;
      streakB += 1;
    } else if (streakB > hitPenalty) {
      shotResult = 0;

      streakB = 0;
      streakA += 1;
    }

    // This uses the same result to confirmY mapping as chooseResult: a hit gives 1, near misses
    // give 2, full misses give 0.
    if (shotResult == 0) {
      confirmY = 1;
    } else if (shotResult < 3) {
      confirmY = 2;
    } else {
      confirmY = 0;
    }

    handAnim.setAction(1 + 4 * introTimer);
    rolled = true;
  }

  private static void advanceSlider() {
    // blinkTimer is 8.8 fixed point and advances 30 px per second. Example: 50 ms adds 384, or 1.5
    // px. It stops at 14336 (56 px), and the call after that wraps it back to 35 px.
    blinkTimer = blinkTimer == 14336 ? 35 * 256 :

      14336 < blinkTimer + 1920 * 4 * elapsedMs / 1000 ? 14336 :

      blinkTimer + 1920 * 4 * elapsedMs / 1000;
  }

  private static void resetPairs() {
    // Frame 9 is the single-pair row that drawFlips lays out separately.
    rowFrame = 9;
    turnCount = 0;
    pairCount = 1;

    flipResults = new boolean[pairCount * 2];

    leftWins = 0;
    cooldown = 0;
    streakA = 0;
    streakB = 0;
  }

  private static void paintGame2()
  {
    if (!needsRedraw) {
      Animation.setGraphics(bufferGraphics);

      sprites[6].drawFrame(0, 64, 80, 0);

      paintOptions();
      drawFlips();

      // Frame 0 goes into the static layer except while a full-miss result (confirmY 0) is shown.
      if ((confirmY != 0) ||
        (!resultShown) ||
        (state == 99))
      {
        sprites[20].drawFrame(0, 64, 80, 0);
      }

      needsRedraw = true;
    }

    Animation.setGraphics(backBuffer);

    backBuffer.drawImage(background, 0, 0, 0);

    if ((state == 0) || (state == 4)) {
      sprites[20].drawFrame(1, 64, 80, 0);

      font.setStyle(0);

      font.drawText(extractEntry(state == 0 ?
        140 : 141),
        64, 80, 3);

      drawBlinkingLayer(38, 64, 95, font, 3);
    }
    else if (state == 1) {
      sprites[20].drawFrame(1, 64, 80, 0);
      drawSlider();
    }
    else if (state == 2) {
      sprites[20].drawFrame(1, 64, 80, 0);
      drawSlider();
      drawBar();
    }
    else if (state == 3) {
      if (!resultAnim.isAnimationEnd()) {
        drawBar();
      }

      if (!resultShown) {
        sprites[20].drawFrame(1, 64, 80, 0);
      }

      if (handAnim.frame >= 6) {
        resultAnim.paint();
      }

      if (resultShown) {
        dialAnim.paint();
      }

      if ((resultAnim.isAnimationEnd()) && (arrowIndex != -1)) {
        font.setStyle(0);
        font.drawText(extractEntry(arrowIndex),
          64, 80, 3);
      }
    }
    else if (state == 5) {
      if (!resultShown) {
        sprites[20].drawFrame(1, 64, 80, 0);
      }

      if ((handAnim.action == 1 + 4 * introTimer) && (handAnim.frame >= 6)) {
        resultAnim.paint();
      }

      if (resultShown) {
        dialAnim.paint();
      }
    }
    else if (state == 99) {
      sprites[20].drawFrame(1, 64, 80, 0);
    }

    handAnim.paint();

    if (state == 99)
      drawFinalScreen();
  }

  private static void drawBar()
  {
    sprites[22].drawFrame(0, 64 + (animTime >> 8), 80, 0);

    // The bar is filled pure green and slides with the frame by animTime >> 8.
    backBuffer.setColor(65280);
    backBuffer.fillRect(barX + (animTime >> 8), barY, animFrame2, barHeight);

    slotAnim.draw(64 + (animTime >> 8), 80);
  }

  private static void drawSlider()
  {
    // The two halves mirror each other about the screen centre.
    sprites[21].drawFrame(2, 128 - (blinkTimer >> 8) - 15, sliderY, 0);
    sprites[21].drawFrame(2, blinkTimer >> 8, sliderY, 0);
  }

  private static void drawFlips() {
    sprites[2].drawFrame(rowFrame, 64, 0, 0);
    int y = sprites[2].frameOffsetY(rowFrame);

    for (int i = 0; i < turnCount; i++) {
      int yO = i >= 10 ? y + 8 : y;
      // Regular rows put even shots at x 87 and odd shots at x 0, stepping 8 px per pair, and
      // shots 10 and up drop 8 px. Example: i = 13 gives x 8, y + 8. The sudden-death row uses x
      // 119 and 0.
      int xO = rowFrame == 9 ? i % 2 == 0 ? 119 : 0 : (i % 2 == 0 ? 87 : 0) + i % 10 / 2 * 8;

      System.out.println(new StringBuffer().append("frameXO_X : ").append(
        String.valueOf(xO)).toString());

      // Frame 15 marks a hit and frame 16 a miss.
      sprites[2].drawFrame(flipResults[i] ? 15 : 16, xO, yO, 0);
    }
  }

  private static void initName() {
    cursorSprite = new GameObject(1, new int[] {
      0
    }, 25, 0,
      0, 3000);

    font.setStyle(3);
    nameBuffer = "";
    while (nameBuffer.length() < 5) {
      nameBuffer = new StringBuffer().append(nameBuffer).append("_").toString();
    }
    underscoreWidth = font.textWidth(
      new String("_").getBytes(),
      -1, -1) + 4;
    // The start is centred for four cells. Example: a cell width of 10 gives (128 - 40) / 2 = 44.
    nameStartX = 128 - underscoreWidth * 4 >> 1;

    cursorIndex = 0;
    caseMode = 0;

    setState(9);
  }

  private static void releaseName() {
    cursorSprite = null;
  }

  private static String getEnteredName() {
    String value = nameBuffer;
    // Unfilled positions become spaces, and an all-blank name returns null.
    while (value.indexOf("_") > -1) {
      value = value.replace('_', ' ');
    }

    value = value.trim();
    return value.length() > 0 ? value : null;
  }

  // Next letter in the cycle; the letters after A, O and U are looked up as special characters.
  private static char nextLetter(char current, char fallback, char target, boolean forward) {
    // The next code point is used only when caseMode is set, moving forward, and neither at target
    // nor on '_'. Otherwise fallback is used.
    char result = (caseMode != 0) && (forward) && (current != target) && (current != '_') ? (char)(current + '\001') :
      fallback;

    // The char from readChar(29) is inserted between 'A' and 'B', and the chars from readChar(30)
    // and readChar(31) are handled the same way before 'M' and 'V'.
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
}
