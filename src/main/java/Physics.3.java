import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Physics extends Canvas implements Runnable {
	public static final byte[][] entryTable;
	public static final byte[] entryData;
	public static Sprite[] sprites;
	public static Sprite font;
	public static Image background;
	public static Graphics bufferGraphics;
	public static boolean needsRedraw;
	public static String appPropertyValue;
	public static String MIDLET_VERSION_KEY;
	public static boolean paused;
	public static int musicFlag;
	public static int elapsedMs;
	public static boolean isRunning;
	public static byte state;
	public static int frameTick;
	public static int animFrame3;
	public static int cameraY;
	public static int phase;
	public static int[] highScores;
	public static boolean dirty;
	public static int frameCounter;
	public static int counter;
	public static int bgIndex;
	public static int rowHeight;
	public static int baseX;
	public static int distance;
	public static boolean animating;
	public static int cellWidth;
	public static int bonus;
	public static int lastKey;
	public static int dragX;
	public static int lastRound;
	public static int bonusCount;
	public static boolean firstRun;
	public static GameObject focusSprite;
	public static GameObject boardSprite;
	public static GameObject[] balls;
	public static int[] drawOrder;
	public static int ballCount;
	public static int stageTime;
	public static int menuId;
	public static int menuIndex;
	public static byte playerSide;
	public static byte expectedRow;
	public static byte firstPlayer;
	public static int aimSpeed;
	public static int position;
	public static int aimDirection;
	public static int backgroundX;
	public static int bgWidth;
	public static int bgSpan;
	public static int menuPhase;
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
	public static int boardWidth;
	public static int boardHeight;
	public static GameObject activeSprite;
	public static GameObject powerSprite;
	public static GameObject aimSprite;
	public static boolean hasTarget;
	public static int halfWidth;
	public static int attempts;
	public static int lastResult;
	public static int[] playerLevels;
	public static int[] hitCounts;
	public static int aimAngle;
	public static boolean gameOver;
	public static boolean locked;
	public static int aimSpread;
	public static int sceneIndex;
	public static int currentQuestion;
	public static int holdTime;
	public static int blinkTimer;
	public static int cooldown;
	public static int introTimer;
	public static int cheatCode;
	public static int scrollY;
	public static int scrollSpeed;
	public static int menuTop;
	public static int menuCursor;
	public static int menuSize;
	public static int textLine;
	public static int introStep;
	public static int introFrame;
	public static int resultStep;
	public static int resultFrame;
	public static int bonusStep;
	public static int bonusFrame;
	public static int cooldownStep;
	public static int gameOverStep;
	public static int selectionStep;
	public static int outcome;
	public static int animTimer;
	public static int spawnDelay;
	public static boolean helpShown;
	public static boolean bonusCollected;
	public static int packOffset;
	public static byte difficulty2;
	public static int heldKeys;
	public static int keyMask;
	public static Graphics backBuffer = null;

	// Runs the three update passes repeatedly until every ball reports it has finished the step.
	private static void updateSprites(int delta) {
		int time = delta << 8;
		do {
			// Keeps its maximum when no collision time is computed, so the subtraction drives the
			// remaining time negative.
			int i2 = 2147483647;
			for (int i3 = 1; i3 < 4; i3++) {
				// Collision timing is computed only on pass 2, and only outside the side view of
				// mode 2.
				if (i3 == 2 && (Physics.menuId != 2 || Physics.hasTarget)) {
					i2 = Physics.collisionTime(time);
				}
				GameObject.updatePass = i3;
				for (int i = 0; i < Physics.ballCount; i++) {
					Physics.balls[i].updateTimed(time);
				}
			}
			time -= i2;
		} while (!allSpritesDone());
	}

	private static void releaseSprites(int delta) {
		GameObject.updatePass = 0;
		// Pass 0 receives the whole step once, before the timed passes run.
		for (int i = 0; i < Physics.ballCount; i++) {
			Physics.balls[i].updateTimed(delta << 8);
		}
		updateSprites(delta);
		for (int i1 = 0; i1 < Physics.ballCount; i1++) {
			Physics.balls[i1].nextFrame();
		}
		clearSpriteDone();
	}

	private static void drawBalls() {
		int i;
		if (ballCount > 1) {
			// Balls with a smaller y are drawn first, so lower balls overlap higher ones.
			sortBallsByY();
		}
		for (i = 0; i < ballCount; i++) {
			balls[drawOrder[i]].collide();
		}
	}

	/**
	 * Only the index array drawOrder is reordered; the balls array itself stays as it is.
	 */
	private static void sortBallsByY() {
		int i = 0;
		for (; i < ballCount - 1; i++) {
			int i1 = i + 1;
			for (; i1 < ballCount; i1++) {
				if (balls[drawOrder[i1]].posY < balls[drawOrder[i]].posY) {
					int i2 = drawOrder[i1];
					drawOrder[i1] = drawOrder[i];
					drawOrder[i] = i2;
				}
			}
		}
	}

	private static void updateState(int delta) {
		// musicFlag counts down once per update while non-negative. Reaching 0 pauses the game
		// outside state 99.
		if (musicFlag >= 0) {
			musicFlag--;
		}
		if (menuId == 0) {
			updateMenu();
		} else if (menuId == 1) {
			updateIntro();
		} else if (menuId == 2) {
			updateGame(delta);
		} else if (menuId == 3 || menuId == 4) {
			updateResult();
		} else if (menuId == 5) {
			updateGame2();
		}
		updateCommon();
		if (state == 99) {
			if ((keyMask & 16416) != 0) {
				// When help or a bonus is shown, the first confirm only steps animTimer, and the
				// second one advances the game.
				if (animTimer == 0) {
					if ((helpShown || bonusCollected)) {
						animTimer++;
						return;
					} else {
						advanceGame();
						return;
					}
				} else if (animTimer == 1) {
					advanceGame();
					return;
				}
			}
		} else if (((keyMask & 32768) != 0 || musicFlag == 0) && state != 99) {
			pauseGame();
		}
	}

	private static void renderScene() {
		if (menuId == 0) {
			drawGameScreen();
			return;
		}
		if (menuId == 1) {
			drawScene();
			return;
		} else if (menuId == 2) {
			drawFrame();
			return;
		} else if (menuId == 3 || menuId == 4) {
			drawMainScreen();
			return;
		} else if (menuId == 5) {
			paintGame2();
			return;
		}
	}

	private static void resetToMenu() {
		prepareRound();
		setState(6);
	}

	private static void advanceGame() {
		silenceSound();
		if (menuIndex == 1) {
			showScreen(8, 17);
			setState(5);
			return;
		}
		if (outcome == 0) {
			resetToMenu();
		} else {
			resetAllAssets();
			startCooldown();
		}
	}

	private static void advanceTurn(int players) {
		needsRedraw = false;
		playerSide++;
		if (playerSide >= players) {
			playerSide = 0;
		}
		// expectedRow advances once per full cycle, when the turn returns to firstPlayer. With two
		// players and firstPlayer 1, the sequence 1, 0, 1 increments it on the return to 1.
		if (playerSide == firstPlayer) {
			expectedRow++;
		}
	}

	private static void drawAimDot(int x, int y, boolean lit) {
		backBuffer.setColor(0);
		backBuffer.drawRect(x - 1, y - 1, 3, 3);
		if (lit) {
			backBuffer.setColor(16777215);
			backBuffer.fillRect(x, y, 2, 2);
			backBuffer.setColor(16766432);
			backBuffer.fillRect(x, y, 1, 1);
			return;
		}
		backBuffer.setColor(16657508);
		backBuffer.fillRect(x, y, 2, 2);
		backBuffer.setColor(16766432);
		backBuffer.fillRect(x, y, 1, 1);
	}

	// Draws eight dots along the current aim direction; coordinates are 8.8 fixed point.
	private static void drawAimLine(int x, int y) {
		int stepX = sinLookup(angleToIndex(position >> 8)) * 5;
		int stepY = cosLookup(angleToIndex(position >> 8)) * 5;
		for (int i = 0; i < 8; i++) {
			// Exactly one of the eight dots is lit per frame. With frameTick 10 it is dot 2, so
			// the lit dot runs outward as frames pass.
			drawAimDot(x >> 8, y >> 8, (frameTick - i) % 8 == 0);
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
		position += (aimDirection >= 0 ? 1 : -1) * aimSpeed;
		position = (position > minPosition ? position : minPosition) < maxPosition
				? position > minPosition ? position : minPosition
				: maxPosition;
	}

	private static void initGame() {
		dialSprite = new GameObject(1, new int[1], 13, 64, 80, 3000);
		loadPack("/10");
		patterns = (int[][]) loadObject(0, 2);
		closePack();
		lanes = new int[5][3];
		menuPhase = 0;
		// Starting at -1 lets the first resetLane reach step 0, and step 0 always picks a new
		// random pattern.
		patternStep = -1;
		nextLaneX = 0;
		laneFrame = randomRange(0, 7);
		distance = 60999;
		laneBalance = 0;
		scoredLanes = 0;
		for (int i = 0; i < 5; i++) {
			resetLane(i);
		}
		bgWidth = sprites[13].getExtent(8);
		bgSpan = sprites[13].getSpan(8);
		// Starts the background one span to the left of the point where scrollLanes wraps it.
		backgroundX = 128 - (bgWidth + bgSpan);
		selectLayer(5, 0);
		playerSide = 0;
		resetMenu(1, 80);
		// The target lies between boardWidth²/200 and boardHeight²/200; a width of 100 gives 50.
		targetScore = randomRange(boardWidth * boardWidth / 200,
				boardHeight * boardHeight / 200);
		state = 98;
	}

	private static void releaseLevelData() {
		dialSprite = null;
		patterns = (int[][]) null;
		lanes = (int[][]) null;
	}

	private static void updateMenu() {
		if (state != 98) {
			tickTimer();
		}
		// The first frame in state 98 only switches to state 0, without ticking the timer.
		if (state == 98) {
			setState((byte) 0);
			return;
		}
		if (state == 0) {
			if (distance < 1000) {
				int i = 64 - sprites[13].getWidth(3) / 2;
				int i3 = 0;
				for (; i3 < 5; i3++) {
					if (lanes[i3][0] == 0) {
						// At the end of the stage, every untouched lane whose left edge lies left
						// of the dial's left edge lowers laneBalance.
						int i2 = lanes[i3][2] + menuPhase - 5;
						if (i2 < i) {
							laneBalance--;
						}
					}
				}
				// -1 marks outcome as unset, so it is computed only once: 0 when equal, 1 above
				// the target, 2 below it.
				if (outcome == -1) {
					outcome = scoredLanes == targetScore ? 0 : scoredLanes > targetScore ? 1 : 2;
				}
				finishStage();
				return;
			} else {
				scrollLanes();
				if ((keyMask & 16416) != 0) {
					dialSprite.setAction(0);
					state = 1;
					return;
				}
				return;
			}
		} else if (state == 1) {
			// After the action 0 animation, checkHits picks the next action. When any other action
			// finishes, input is accepted again.
			if (dialSprite.isAnimationEnd()) {
				if (dialSprite.action == 0) {
					checkHits();
				} else {
					state = 0;
				}
			} else {
				dialSprite.update();
			}
			scrollLanes();
			return;
		}
	}

	private static void checkHits() {
		// The dial spans its sprite width centred on x 64, and each lane spans 5 either side of
		// its x. A width of 30 gives 49..79, so a lane at 60 (55..65) scores.
		int i = 64 - sprites[13].getWidth(3) / 2;
		int i1 = 64 + sprites[13].getWidth(3) / 2;
		int i2 = 0;
		for (; i2 < 5; i2++) {
			if (lanes[i2][0] == 0) {
				int i3 = lanes[i2][2] + menuPhase - 5;
				int i4 = lanes[i2][2] + menuPhase + 5;
				if (i - 0 <= i3 && i1 + 0 >= i4) {
					scoredLanes++;
					lanes[i2][0] = 3;
					dialSprite.setAction(2);
					playSound(0, -1);
				} else if (i <= i4 && i > i3) {
					lanes[i2][0] = 1;
					if (dialSprite.action == 2) {
						continue;
					}
					dialSprite.setAction(3);
					playSound(0, -1);
					continue;
				} else if (i1 < i3 || i1 >= i4) {
					if (dialSprite.action != 2
							&& dialSprite.action != 3
							&& dialSprite.action != 1
							&& dialSprite.action != 4) {
						dialSprite.setAction(4);
						playSound(0, -1);
					}
				} else {
					lanes[i2][0] = 2;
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
		// Scrolls 32 units per second, truncated per frame, so 100 ms moves 3.
		backgroundX += elapsedMs * 32 / 1000;
		menuPhase += elapsedMs * 32 / 1000;
		// Past 128 - bgWidth, the strip jumps back one span. drawLanes then fills the gap with a
		// second copy one span to the left.
		if (backgroundX > 128 - bgWidth) {
			backgroundX -= bgSpan;
		}
		int i = 0;
		for (; i < 5; i++) {
			// A lane is recycled once its left edge, 10 behind its x, passes 128.
			if (menuPhase + lanes[i][2] - 10 > 128) {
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
		// Each new lane is placed further left by the pattern value × 67 / 1000, so a value of
		// 1500 moves it 100.
		nextLaneX -= patterns[patternIndex][patternStep] * 67 / 1000;
		lanes[lane][0] = 0;
		lanes[lane][1] = laneFrame;
		lanes[lane][2] = nextLaneX;
	}

	private static void drawLanes() {
		sprites[13].draw(8, backgroundX, 80, 0);
		if (backgroundX + bgWidth > 0) {
			sprites[13].draw(8, backgroundX - bgSpan, 80, 0);
		}
		int i = 0;
		for (; i < lanes.length; i++) {
			int i1 = lanes[i][2] + menuPhase;
			int i2 = sprites[14].getSpan(lanes[i][0]) >> 1;
			if (i1 + 10 >= 0) {
				if (i1 - i2 <= 128) {
					sprites[14].setFrame(lanes[i][1]);
					sprites[14].draw(lanes[i][0], i1, 80, 0);
				}
			}
		}
	}

	private static void drawGameScreen() {
		// The static layer is drawn once into bufferGraphics and copied every frame through
		// background. Clearing needsRedraw forces a rebuild.
		if (!needsRedraw) {
			Sprite.setTarget(bufferGraphics);
			paintTitle();
			paintOptions();
			// The target must return to backBuffer before the per-frame drawing starts.
			Sprite.setTarget(backBuffer);
			needsRedraw = true;
		}
		backBuffer.drawImage(background, 0, 0, 0);
		drawTimerAt(64, 0);
		font.setFrame(0);
		sprites[2].draw(14, 15, 26, 0);
		font.drawString(new StringBuffer().append(" x").append(scoredLanes).toString(),
				18, 26, 6);
		sprites[2].draw(14, 113, 26, 0);
		font.drawString(new StringBuffer().append("").append(targetScore).append("x ")
				.toString(), 110, 26, 10);
		drawLanes();
		if (state == 98) {
			sprites[13].draw(0, 64, 80, 0);
			drawSelection();
			return;
		} else if (state == 0) {
			sprites[13].draw(0, 64, 80, 0);
			return;
		} else if (state == 1) {
			dialSprite.collide();
			return;
		} else if (state == 99) {
			sprites[13].draw(0, 64, 80, 0);
			drawGameOver();
			return;
		} else {
			return;
		}
	}

	private static void initLevel() {
		showScreenWithOffset(2560, 30208, 2048, 34816, -1, -1, -1, -1);
		focusSprite = new GameObject(1,
				new int[] { 1 + difficulty2 * 2 }, 10, 64, 160, 0);
		boardSprite = new GameObject(1, new int[] { 7 }, 10, 64, 160, 0);
		balls = new GameObject[6];
		drawOrder = new int[6];
		ballCount = 6;
		int i = 0;
		for (; i < 6; i++) {
			// Balls 0–2 start on action 0 and balls 3–5 on action 6, giving one block of six
			// actions per side.
			int i1 = 0 + i / 3 * 6;
			balls[i] = new GameObject(4, new int[] { i1, 7, 0, 1382 }, 8,
					64, 153, i);
			balls[i].flags = 131072;
			drawOrder[i] = i;
		}
		aimSprite = new GameObject(1, new int[1], 4, 64, 0, 3000);
		powerSprite = new GameObject(1, new int[1], 12, 26, 112, 3000);
		firstRun = true;
		spawnDelay = 3500;
		// Half the power meter frame width, used as the fold point for aimAngle.
		halfWidth = sprites[12].frameWidth(0) >> 1;
		stageTime = -4;
		hitCounts = new int[2];
		playerLevels = new int[2];
		attempts = 0;
		locked = false;
		gameOver = false;
		resetRound(false);
		prepareLevel();
	}

	private static void releaseLevel() {
		aimSprite = null;
		powerSprite = null;
		activeSprite = null;
		playerLevels = null;
		hitCounts = null;
		releaseShared();
	}

	private static void updateGame(int delta) {
		// The view toggle is accepted only while side 0 is aiming or between rounds.
		if (((state == 1 || state == 2)
						&& playerSide == 0 || state == 6)
				&& (keyMask & 262144) != 0) {
			setPauseState(!hasTarget);
		}
		focusSprite.updateTimed(delta);
		boardSprite.updateTimed(delta);
		if (state == 0) {
			if ((keyMask & 16416) != 0) {
				startRound();
			}
			return;
		} else if (state == 1) {
			if ((keyMask & 16416) != 0) {
				aimSpeed = 0;
				state = 2;
				playSound(0, -1);
				return;
			} else {
				// This exact-equality reversal depends on moveAim clamping position to exactly
				// 64000 or 74240, which is 250 or 290 in whole units.
				if (position == 74240 || position == 64000) {
					aimDirection *= -1;
					aimSpeed = 0;
				}
				moveAim(64000, 74240, 85, 256, 2560);
				return;
			}
		} else if (state == 2) {
			if (hasTarget) {
				return;
			} else if ((keyMask & 16416) != 0) {
				state = 3;
				// Folds the meter frame into a triangle wave, so with halfWidth 10, frame 14 gives
				// 6. The next line maps a to a*128 + 230, so 6 becomes 998.
				aimAngle = powerSprite.frame > halfWidth
						? (halfWidth << 1) - powerSprite.frame
						: (int) powerSprite.frame;
				aimAngle = (aimAngle << 8) * 160 / 320 + 230;
				playSound(0, 29);
				return;
			} else {
				powerSprite.update();
				return;
			}
		} else if (state == 3) {
			if (playerSide != 0
					&& (aimSprite.flags & 131072) != 0) {
				// Computer aim is position around 69120, the midpoint of 64000..74240, with a
				// speed of 1126 give or take up to 128. Only this first frame rolls the aim; the
				// throw waits for aimSprite to end or for key bit 65536.
				int i = randomRange(-aimSpread, aimSpread);
				int i1 = randomRange(-128, 128);
				position = 69120 + i;
				aimAngle = 896 + i1 + 230;
				aimSprite.flags &= -131073;
				aimSprite.resetFrame();
				return;
			} else if (playerSide != 0
					&& (aimSprite.isAnimationEnd() || (keyMask & 65536) != 0)
					|| playerSide == 0) {
				// Each side owns three balls, so expectedRow must stay within 0..2. For example,
				// side 1 at row 2 throws ball 5.
				GameObject GameObject = balls[playerSide * 3 + expectedRow];
				GameObject.setVelocity(sinLookup(
						angleToIndex(position >> 8)), cosLookup(
						angleToIndex(position >> 8)));
				GameObject.speed = aimAngle;
				GameObject.accel = stageTime;
				GameObject.bestDistance = 2147483647;
				GameObject.hitType = 0;
				GameObject.flags &= -131073;
				activeSprite = GameObject;
				playerLevels[playerSide]--;
				// Setting the flag again makes the next computer turn roll a fresh aim.
				aimSprite.flags |= 131072;
				if (playLoop(delta)) {
					return;
				} else {
					if (playerSide == 0) {
						focusSprite.setAction(0 + difficulty2
								* 2);
					} else {
						boardSprite.setAction(6);
					}
					state = 4;
					playSound(0, 18);
					return;
				}
			} else if (playerSide == 1) {
				aimSprite.updateTimed(delta);
				return;
			} else {
				return;
			}
		} else if (state == 4) {
			if (((heldKeys & 4112) != 0 || (heldKeys & 8256) != 0)
					&& playerSide == 0) {
				if ((heldKeys & 4112) != 0) {
					// Steering moves position 256 (one whole unit) per frame, clamped to the same
					// range as the aim sweep.
					position -= 256;
				} else if ((heldKeys & 8256) != 0) {
					position += 256;
				}
				position = (position > 64000 ? position : 64000) < 74240
						? position > 64000 ? position : 64000
						: 74240;
				int sinValue = sinLookup(
						angleToIndex(position >> 8));
				int cosValue = cosLookup(angleToIndex(position >> 8));
				activeSprite.setVelocity(sinValue, cosValue);
			}
			if (playLoop(delta)) {
				return;
			} else {
				releaseSprites(delta);
				// In the side view, crossing y 19712 snaps the ball onto that line and switches to
				// the top view. This is the line setPauseState projects from.
				if (!hasTarget && activeSprite.posY <= 19712) {
					activeSprite.posY = 19712;
					setPauseState(true);
					state = 5;
					return;
				} else {
					// The action offset grows one step per 3891 units travelled from the launch y
					// 39168. Just above 19712 it reaches (39168 - 19713) / 3891 = 4, which leaves
					// 5 for the top view.
					int i2 = playerSide * 6 + (39168 - activeSprite.posY)
							/ 3891;
					if (activeSprite.action != i2) {
						activeSprite.setAction(i2);
					}
					checkRoundEnd();
					return;
				}
			}
		} else if (state == 5) {
			if (playLoop(delta)) {
				return;
			} else {
				releaseSprites(delta);
				checkRoundEnd();
				return;
			}
		} else if (state == 6) {
			if ((keyMask & 16416) != 0) {
				// After two attempts, a round ends only when the hit counts differ. A tie keeps
				// play going with further attempts.
				if (!(attempts < 2 || hitCounts[0] == hitCounts[1])) {
					outcome = hitCounts[0] > hitCounts[1] ? 1 : 2;
					finishStage();
				} else {
					boolean z;
					if (attempts != 0 || lastResult != -1) {
						if (lastResult != -1) {
							z = attempts != 0
									? lastResult == 0
									: lastResult != 0;
						} else {
							// With no result yet, the side that did not start this round starts
							// the next one. For example, firstPlayer 1 gives z true, and
							// resetRound(true) then sets firstPlayer 0.
							int i3 = firstPlayer;
							z = i3 != 0;
						}
						attempts++;
						setPauseState(false);
						resetRound(z);
					} else {
						resetRound(false);
						firstRun = true;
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
		if (hasTarget) {
			if (!needsRedraw) {
				resetClip();
				Sprite.setTarget(bufferGraphics);
				// drawLayerRegion and the fills draw to backBuffer, so it points at bufferGraphics
				// while the cached layer is built and is restored afterwards.
				bg = backBuffer;
				backBuffer = bufferGraphics;
				drawLayerRegion(9, 0, 64, 80, 0);
				resetClip();
				backBuffer.setColor(16777215);
				backBuffer.fillRect(17, 15, 93, 128);
				backBuffer.setColor(7900352);
				backBuffer.drawRect(17, 15, 93, 128);
				drawLayerRegion(11, 0, 63, 57, 0);
				backBuffer.drawLine(17, 57, 110, 57);
				backBuffer.drawLine(63, 15, 63, 143);
				backBuffer.drawLine(17, 129, 110, 129);
				restoreClip();
				needsRedraw = true;
				backBuffer = bg;
				Sprite.setTarget(backBuffer);
			}
			backBuffer.drawImage(background, 0, 0, 0);
			// Balls are clipped to the board rectangle drawn into the cached layer.
			backBuffer.setClip(17, 15, 93, 128);
			drawBalls();
			restoreClip();
		} else {
			if (!needsRedraw) {
				Sprite.setTarget(bufferGraphics);
				bg = backBuffer;
				backBuffer = bufferGraphics;
				drawLayerRegion(9, 0, 64, 80, 0);
				backBuffer.setColor(7900352);
				backBuffer.drawLine(27, 72, 99, 72);
				paintOptions();
				needsRedraw = true;
				backBuffer = bg;
			}
			Sprite.setTarget(backBuffer);
			backBuffer.drawImage(background, 0, 0, 0);
			drawBalls();
			if ((attempts != 0 || !isAudioEnabled())
					&& (state == 1 || state == 2)) {
				drawAimLine(16384, 37120);
			}
			if (playerSide == 0) {
				focusSprite.collide();
			} else {
				boardSprite.collide();
			}
		}
		int instructionLayer = -1;
		if (state == 0) {
			if (attempts == 0) {
				line = new String(extractEntry(130));
			} else {
				line = new StringBuffer().append(
						new String(extractEntry(129))).append(" ")
						.append(attempts).toString();
			}
			font.setFrame(0);
			font.drawString(line, 64, 80, 3);
			line = new StringBuffer().append(new String(extractEntry(132)))
					.append(": ").append(firstPlayer == 0
							? musicLabel()
							: new String(extractEntry(56))).toString();
			font.drawString(line, 64, 94, 3);
			drawBlinkingLayer(38, 64, 115, font, 3);
		} else if (state == 1) {
			if (hasTarget) {
				instructionLayer = 81;
			}
		} else if (state == 2) {
			if (hasTarget) {
				instructionLayer = 81;
			} else {
				instructionLayer = 96;
				powerSprite.collide();
			}
		} else if (state == 3) {
			if (playerSide == 1) {
				aimSprite.collide();
			}
		} else if (state == 4) {
			instructionLayer = 1;
		} else if (state == 6) {
			if (attempts == 0) {
				line = new String(extractEntry(130));
			} else {
				line = new StringBuffer().append(
						new String(extractEntry(129))).append(" ")
						.append(attempts).toString();
			}
			font.setFrame(0);
			font.drawString(line, 64, 80, 3);
			line = lastResult == -1
					? new String(extractEntry(123))
					: lastResult == 0
							? new String(extractEntry(124))
							: new String(extractEntry(125));
			font.drawString(line, 64, 94, 3);
			// Prompt 39 appears only before the first attempt has any result.
			drawBlinkingLayer(lastResult == -1 && attempts == 0 ? 39 : 38, 64,
					115, font, 3);
		} else if (state == 99) {
			drawGameOver();
		}
		// Instruction text appears only for side 0 on the first attempt, with audio enabled.
		if (playerSide == 0 && attempts == 0 && isAudioEnabled()) {
			if (instructionLayer < 0 || state == 4) {
				return;
			}
			font.setFrame(0);
			font.drawBytes(extractEntry(instructionLayer), 64,
					(hasTarget ? 3 : 70) + 24, 3, 128, -1);
		}
	}

	private static void resetRound(boolean playerStarts) {
		int i = 0;
		for (; i < 6; i++) {
			int i1 = 0 + i / 3 * 6;
			balls[i].setAction(i1);
			// 16384, 39168 is the launch point, 64, 153 in whole pixels, matching where initLevel
			// creates the balls.
			balls[i].posX = 16384;
			balls[i].posY = 39168;
			balls[i].flags = 131072;
		}
		state = 0;
		firstPlayer = (byte) (playerStarts ? 0 : 1);
		playerSide = firstPlayer;
		expectedRow = 0;
		hasTarget = false;
		// Each side gets one throw on the first attempt and three on later ones.
		playerLevels[0] = attempts == 0 ? 1 : 3;
		playerLevels[1] = attempts == 0 ? 1 : 3;
		aimSprite.flags |= 131072;
	}

	private static void startRound() {
		// Only side 0 aims by hand; the other side goes straight to the throw state.
		state = playerSide == 0 ? (byte) 1 : (byte) 3;
		position = 64000;
		aimDirection = 1;
		needsRedraw = false;
	}

	// Switches between the side view and the top view, projecting every ball in play into the other view.
	private static void setPauseState(boolean enabled) {
		int action;
		int i;
		if (hasTarget == enabled) {
			return;
		}
		hasTarget = enabled;
		i = 0;
		for (; i < ballCount; i++) {
			// Balls still carrying flag 131072 have not been thrown, so they keep their position
			// and action.
			if ((balls[i].flags & 131072) == 0) {
				// Rounds the action down to the side's block of six. Adding 5 selects the top-view
				// frame and adding 4 the side-view frame.
				action = balls[i].action / 6 * 6;
				int dx = 16384 - balls[i].posX;
				if (enabled) {
					action += 5;
					int dy = 19712 - balls[i].posY;
					// At the switch line, posY 19712 gives depth 94464, i7 2304, i4 70 and i3 394,
					// so x offsets from the centre 16384 grow by about 394/256.
					int depth = (balls[i].posY - 9216) * 2304 >> 8;
					int i7 = depth / 41;
					int i4 = 13312 + (i7 << 1) >> 8;
					int i3 = 27648 / i4;
					balls[i].posX = 16384 - (dx * i3 >> 8);
					balls[i].posY = 36608 - (dy * 842 >> 8);
				} else {
					action += 4;
					int dy = 36608 - balls[i].posY;
					// The reverse mapping sets posY first because the depth scale has to come from
					// the side-view y, the same value the forward mapping used.
					balls[i].posY = 19712 - (dy << 8) / 842;
					int depth = (balls[i].posY - 9216) * 2304 >> 8;
					int i7 = depth / 41;
					int i4 = 13312 + (i7 << 1) >> 8;
					int i3 = 27648 / i4;
					balls[i].posX = 16384 - (dx << 8) / i3;
				}
				balls[i].setAction(action);
			}
		}
		needsRedraw = false;
	}
}
