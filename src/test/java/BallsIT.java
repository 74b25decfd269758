/*
 * Drives the balls mini-game through Emulator in two ways: by keys over whole frames, and by
 * setting ball fields and calling the game's static methods inside one onGame call, so no frame
 * runs between setup and reading. The helpers ball, get and set reach each ball's public fields by
 * reflection. place, throwBall and settle build scenes in 8-bit fixed point, where a pixel is 256
 * units, and settle steps the physics until nothing in play moves. Each test starts a fresh
 * emulator with saved records dropped, enters free play of type 2, and stops the MIDlet at the
 * end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-game 2, the balls: thrown in the side view, ranked around the target in the top view. */
public class BallsIT {
    /**
     * The flags bit these tests treat as out of play: topView sets it on all six balls, settle
     * ignores balls that carry it, and the assertions test it after a ball stops.
     */
    static final int OUT = 0x20000;

    /**
     * Set anew by each test; every helper reads it, so they work only after Emulator.start.
     */
    Emulator game;

    @Test
    public void aGameIsPlayedByKeysToAWinThatWritesItsHits() throws Exception {
        game = Emulator.start(true);
        game.playFree(2);
        boolean sideView = false, topView = false;
        // At most 4000 turns, leaving at phase 99; each branch either presses a key, which itself
        // waits two frames, or waits one frame, so every turn moves the game on.
        for (int i = 0; i < 4000 && game.getInt("gamePhase") != 99; i++) {
            int phase = game.getInt("gamePhase");
            if (phase == 0 || phase == 6) {
                game.press(Emulator.FIRE);
            } else if (phase == 1 || phase == 2) {
                // straight at the target, with the power of frame 7 (the rival's own mean throw)
                game.onGame(() -> {
                    int aim = game.getInt("aimAngle") - 69120;
                    Object meter = game.get("powerSprite");
                    // Phase 1 fires once the aim is within 1300 units either side of 69120, phase
                    // 2 once the meter shows frame 7; the check, hold and release share one
                    // game-thread call, so the key acts on exactly the values read, and when
                    // neither test holds the frame wait below lets the aim or meter move on.
                    if (game.getInt("gamePhase") == 1 ? aim > -1300 && aim < 1300 : get(meter, "frame") == 7) {
                        game.hold(Emulator.FIRE);
                        game.release(Emulator.FIRE);
                    }
                    return null;
                });
                game.frames(1);
            } else if (phase == 3 && game.getInt("playerSide") == 1 && (get(game.get("waitAnim"), "flags") & OUT) == 0) {
                // the rival's throw falls short, and the right soft key plays it out at once
                game.set("throwSpeed", 230);
                game.press(Emulator.SOFT_RIGHT);
                // After the key, the rival's phase 3 must be over or have passed back to side 0.
                assertTrue(game.getInt("gamePhase") != 3 || game.getInt("playerSide") == 0);
            } else {
                // These flags record that the loop saw the throw in both views; topView is a
                // Boolean field, read between frames.
                sideView |= phase == 4 && !(Boolean) game.get("topView");
                topView |= phase == 5 && (Boolean) game.get("topView");
                game.frames(1);
            }
        }
        assertEquals(99, game.getInt("gamePhase"));
        assertTrue(sideView && topView);
        // A win after two attempts with the rival on no hits and the player on at least two, and
        // the player's score written to row 2 of recordValues at the current difficulty's column.
        assertEquals(1, game.getInt("roundResult"));
        assertEquals(2, game.getInt("attempts"));
        int[] scores = (int[]) game.get("scores");
        assertEquals(0, scores[1]);
        assertTrue(scores[0] >= 2);
        assertEquals(scores[0], ((int[][]) game.get("recordValues"))[2][game.getInt("difficulty")]);
        // Two fire presses leave the end screens for state 5.
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        assertEquals(5, game.getInt("state"));
        game.stop();
    }

    @Test
    public void aBallRunningIntoARestingOneHandsItsSpeedOn() throws Exception {
        game = Emulator.start(true);
        game.playFree(2);
        // Filled inside the game-thread call and read after it: the thrown ball's x and y, then
        // the struck ball's, in whole pixels.
        final int[] at = new int[4];
        game.onGame(() -> {
            topView();
            place(3, 64, 60, 0);
            // Ball 0 starts 50 pixels below ball 3 in the same column and heads straight up at
            // speed 600.
            throwBall(0, 64, 110, 0, -256, 600);
            settle();
            Object a = ball(0), b = ball(3);
            // Shifting right by 8 turns fixed point back into pixels.
            at[0] = get(a, "posX") >> 8;
            at[1] = get(a, "posY") >> 8;
            at[2] = get(b, "posX") >> 8;
            at[3] = get(b, "posY") >> 8;
            return null;
        });
        // head on: the thrown ball stops where it touched (two radii below), the other runs on
        assertEquals(64, at[0]);
        // With ball 3 resting at y 60, a stop at 73 to 75 allows 13 to 15 pixels for the two
        // radii, plus rounding.
        assertTrue("stopped at " + at[1], at[1] >= 73 && at[1] <= 75);
        assertEquals(64, at[2]);
        // Knocked at least 16 pixels up from where it rested.
        assertTrue("knocked to " + at[3], at[3] < 45);
        game.stop();
    }

    @Test
    public void aBallIsOutAtTheBoardsEdgeOrWhenItStopsShort() throws Exception {
        game = Emulator.start(true);
        game.playFree(2);
        final int[] flags = new int[4];
        game.onGame(() -> {
            topView();
            throwBall(0, 30, 60, -256, 0, 600);
            throwBall(1, 64, 142, 0, -256, 100);
            throwBall(2, 64, 100, 0, -256, 100);
            place(3, 90, 40, 0);
            settle();
            // Read before the side-view throw, because switching views reprojects every ball's
            // position.
            for (int i = 0; i < 4; i++) {
                flags[i] = get(ball(i), "flags") & OUT;
            }
            // in the side view, a ball that stops before the line is out too
            game.call("setTopView", false);
            // Thrown up at speed 300 from y 153 in the side view, where stopping short must also
            // set the out bit.
            throwBall(4, 64, 153, 0, -256, 300);
            settle();
            return null;
        });
        // the left edge, short of the foul line, in play, resting
        assertArrayEquals(new int[] {OUT, OUT, 0, 0}, flags);
        assertEquals(OUT, get(ball(4), "flags") & OUT);
        game.stop();
    }

    @Test
    public void theNearestBallsOfOneSideScoreAHitEach() throws Exception {
        game = Emulator.start(true);
        game.playFree(2);
        // distances in pixels straight below the target for balls 0-5 (player 0-2, rival 3-5); -1 not thrown
        final int[][] ends = {
            {5, 15, -1, 10, 50, 20}, {5, 8, 39, 12, 30, 60}, {30, 35, 45, 3, 6, 33}, {41, 50, -1, 45, 60, -1},
        };
        // One row per end plus the repeat, each holding lastResult and the two scores after
        // rankBalls.
        final int[][] results = new int[ends.length + 1][];
        game.onGame(() -> {
            topView();
            // Scores are never reset between ends, so each row shows the running totals.
            game.set("attempts", 1);
            for (int e = 0; e <= ends.length; e++) {
                // last, the first end again on the first attempt, which only tells who is nearest
                int[] d = ends[e < ends.length ? e : 0];
                if (e == ends.length) {
                    game.set("attempts", 0);
                }
                for (int i = 0; i < 6; i++) {
                    // y 57 is the target's row, so each ball lies d pixels straight below it; a
                    // distance of -1 puts the ball at 56 but flags it out.
                    place(i, 64, 57 + d[i], d[i] < 0 ? OUT : 0);
                    // Action is 5 for the player's balls 0-2 and 11 for the rival's 3-5; the field
                    // is a short, so setShort is used, since the set helper's setInt does not fit
                    // it.
                    ball(i).getClass().getField("action").setShort(ball(i), (short) (i / 3 * 6 + 5));
                }
                // End 1 traced: the player's 5 and 8 both lie nearer than the rival's best 12, so
                // the player gains 2 and goes from 1 to 3; in end 3 every ball lies 41 or more
                // away, no one scores and lastResult is -1.
                game.call("rankBalls");
                int[] scores = (int[]) game.get("scores");
                results[e] = new int[] {game.getInt("lastResult"), scores[0], scores[1]};
            }
            return null;
        });
        assertArrayEquals(new int[] {0, 1, 0}, results[0]);
        assertArrayEquals(new int[] {0, 3, 0}, results[1]);
        assertArrayEquals(new int[] {1, 3, 2}, results[2]);
        assertArrayEquals(new int[] {-1, 3, 2}, results[3]);
        assertArrayEquals(new int[] {0, 3, 2}, results[4]);
        game.stop();
    }

    @Test
    public void theSideAndTopViewsProjectIntoEachOtherAndBack() throws Exception {
        game = Emulator.start(true);
        game.playFree(2);
        // side-view points: on the line, at the target's depth, off to the side and far, not thrown
        final int[][] side = {{16384, 19712}, {16384, 13019}, {20480, 16000}, {9000, 9500}, {16384, 39168}};
        // Each row takes posX, posY and action after a switch.
        final int[][] top = new int[side.length][3], back = new int[side.length][3];
        game.onGame(() -> {
            for (int i = 0; i < side.length; i++) {
                Object b = ball(i);
                set(b, "posX", side[i][0]);
                set(b, "posY", side[i][1]);
                set(b, "flags", i == 4 ? OUT : 0);
            }
            // Switching to the view already shown must not project a second time, or back would
            // not match side after the repeated call.
            game.call("setTopView", true);
            read(top);
            game.call("setTopView", true);
            game.call("setTopView", false);
            read(back);
            return null;
        });
        // the line is the top view's bottom edge, the target depth the target (64, 57)
        assertArrayEquals(new int[] {16384, 36608, 5}, top[0]);
        assertEquals(16384, top[1][0]);
        // Within a quarter pixel of the target's row, 14592 being 57 shifted left by 8.
        assertTrue(Math.abs(top[1][1] - 14592) < 64);
        // Points off the centre line move further out in the top view, one to the right and one to
        // the left of where they started.
        assertTrue(top[2][0] > 20480 && top[3][0] < 9000);
        assertArrayEquals(new int[] {16384, 39168, 6}, top[4]);
        for (int i = 0; i < side.length; i++) {
            assertTrue(Math.abs(back[i][0] - side[i][0]) < 4 && Math.abs(back[i][1] - side[i][1]) < 4);
            // Back in the side view, action is 4 for balls 0-2 and 10 for ball 3; the out ball 4
            // gets 6.
            assertEquals(i / 3 * 6 + (i == 4 ? 0 : 4), back[i][2]);
        }
        game.stop();
    }

    /**
     * Replaces each row of the given array; action is a short, but get widens it through Number.
     */
    void read(int[][] into) throws Exception {
        for (int i = 0; i < into.length; i++) {
            Object b = ball(i);
            into[i] = new int[] {get(b, "posX"), get(b, "posY"), get(b, "action")};
        }
    }

    /**
     * game.get runs at once when already on the game thread, so the helper also works inside
     * onGame.
     */
    Object ball(int i) throws Exception {
        return ((Object[]) game.get("balls"))[i];
    }

    /**
     * Widens any numeric public field, including short and byte ones, to int.
     */
    static int get(Object o, String field) throws Exception {
        return ((Number) o.getClass().getField(field).get(o)).intValue();
    }

    static void set(Object o, String field, int value) throws Exception {
        o.getClass().getField(field).setInt(o, value);
    }

    /** The top view with every ball out of play. */
    void topView() throws Exception {
        game.call("setTopView", true);
        for (int i = 0; i < 6; i++) {
            set(ball(i), "flags", OUT);
        }
    }

    /**
     * Pixels go in as 8-bit fixed point, and speed 0 leaves the ball resting.
     */
    void place(int i, int x, int y, int flags) throws Exception {
        Object b = ball(i);
        set(b, "posX", x << 8);
        set(b, "posY", y << 8);
        set(b, "speed", 0);
        set(b, "flags", flags);
    }

    /** Sets a ball rolling as a throw does, with the game's deceleration. */
    void throwBall(int i, int x, int y, int dx, int dy, int speed) throws Exception {
        Object b = ball(i);
        place(i, x, y, 0);
        b.getClass().getMethod("setVelocity", int.class, int.class).invoke(b, dx, dy);
        set(b, "speed", speed);
        set(b, "accel", game.getInt("deceleration"));
        game.set("activeSprite", b);
    }

    /** Steps the physics until every ball in play has stopped. */
    void settle() throws Exception {
        // Each of at most 500 steps calls stepPhysics with 71 and rebuilds moving from scratch, so
        // a ball flagged out while still rolling stops counting.
        for (int n = 0; n < 500; n++) {
            game.call("stepPhysics", 71);
            boolean moving = false;
            for (int i = 0; i < 6; i++) {
                moving |= (get(ball(i), "flags") & OUT) == 0 && get(ball(i), "speed") != 0;
            }
            if (!moving) {
                return;
            }
        }
        // Fails rather than loop on if some ball in play never stops.
        throw new AssertionError("the balls did not stop");
    }
}
