/*
 * Plays mini-games 0 and 1 by keys to a win, and tests their scoring rules by setting statics and
 * calling checkHits, updateLanes and scoreThrow inside single onGame calls. skipIntro leaves phase
 * 98 with the right soft key. centre reads the target's screen centre from sprite 15, and holdAim
 * freezes the aim's circling at a chosen point so that a shot lands there. Each test starts fresh,
 * enters free play of its type and stops the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Mini-games 0 (the lanes and the dial) and 1 (aiming at the rings). */
public class LanesAndTargetIT {
    Emulator game;

    private void skipIntro() throws Exception {
        assertEquals(98, game.getInt("gamePhase"));
        game.press(Emulator.SOFT_RIGHT);
        assertEquals(0, game.getInt("gamePhase"));
    }

    @Test
    public void theLanesArePlayedByKeysToAWinThatWritesItsRecord() throws Exception {
        game = Emulator.start(true);
        game.playFree(0);
        skipIntro();
        game.onGame(() -> {
            // A shorter clock and a target of 2 keep the key-played round short and still
            // winnable.
            game.set("timeLeft", 15000);
            game.set("targetScore", 2);
            return null;
        });
        // fire whenever an open lane stands inside the dial's window (x 54..74)
        while (game.getInt("gamePhase") != 99) {
            int[][] lanes = (int[][]) game.get("lanes");
            int scrollX = game.getInt("scrollX");
            boolean inside = false;
            for (int[] lane : lanes) {
                // Lane state 0 is an open lane; x plus scrollX is its place on screen, tested
                // against 56 to 70, a margin inside the window so a lane still moving is caught.
                inside |= lane[0] == 0 && lane[2] + scrollX >= 56 && lane[2] + scrollX <= 70;
            }
            // Fire only in phase 0, else wait one frame, so every turn moves the game on.
            if (inside && game.getInt("gamePhase") == 0) {
                game.press(Emulator.FIRE);
            } else {
                game.frames(1);
            }
        }
        int scored = game.getInt("scoredLanes");
        assertTrue("scored " + scored, scored > 2);
        assertEquals(1, game.getInt("roundResult"));
        // The scored lane count goes to row 0 of recordValues at the difficulty's column.
        assertEquals(scored, ((int[][]) game.get("recordValues"))[0][game.getInt("difficulty")]);
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        assertEquals(5, game.getInt("state"));
        assertEquals(8, game.getInt("menuType"));
        game.stop();
    }

    @Test
    public void aLaneScoresInsideTheWindowAndTheTargetDecidesTheOutcome() throws Exception {
        game = Emulator.start(true);
        game.playFree(0);
        skipIntro();
        // lane x against the dial's window 49..79: scored, touched on the right edge, near on the
        // left edge, missed
        final int[] laneX = {60, 76, 50, 100};
        final int[] states = new int[4];
        final int[] outcomes = new int[3];
        game.onGame(() -> {
            // With scrollX 0, a lane's x is its screen x.
            game.set("scrollX", 0);
            int[][] lanes = (int[][]) game.get("lanes");
            for (int i = 0; i < 4; i++) {
                for (int[] lane : lanes) {
                    // Each pass marks every lane 3 first and opens only lane 0, so checkHits
                    // judges just that lane; the state it leaves there is read back: 3 at x 60, 2
                    // at 76, 1 at 50 and 0 at 100.
                    lane[0] = 3;
                }
                lanes[0][0] = 0;
                lanes[0][2] = laneX[i];
                game.set("scoredLanes", 0);
                game.call("checkHits");
                states[i] = lanes[0][0];
            }
            // Each pass restarts phase 0 with no result and 500 left, scoredLanes 7, 8 and 9
            // against a target of 8; one updateLanes call is enough to settle roundResult.
            for (int i = 0; i < 3; i++) {
                // gamePhase is a byte field, and Field.set cannot narrow an Integer, so a Byte is
                // passed.
                game.set("gamePhase", (byte) 0);
                game.set("roundResult", -1);
                game.set("timeLeft", 500);
                game.set("scoredLanes", 7 + i);
                game.set("targetScore", 8);
                game.call("updateLanes");
                outcomes[i] = game.getInt("roundResult");
            }
            return null;
        });
        assertEquals(3, states[0]);
        assertEquals(2, states[1]);
        assertEquals(1, states[2]);
        assertEquals(0, states[3]);
        // below the target a loss, on it a tie, above it a win
        assertEquals(2, outcomes[0]);
        assertEquals(0, outcomes[1]);
        assertEquals(1, outcomes[2]);
        game.stop();
    }

    /** The target's centre on the screen, sprite 15's point 8 drawn at (64, 80). */
    private int centre(String axis) throws Exception {
        Object target = ((Object[]) game.get("sprites"))[15];
        // Calls frameOffsetX or frameOffsetY by name, then adds the draw position for that axis.
        return (Integer) target.getClass().getMethod("frameOffset" + axis, int.class).invoke(target, 8)
            + (axis.equals("X") ? 64 : 80);
    }

    /** Stops the aim point's circling with its centre at (x, y). */
    private void holdAim(int x, int y) throws Exception {
        game.onGame(() -> {
            // Radius 0 and a large timer keep the circle still, and zero player offsets leave the
            // aim exactly at the fixed-point (x, y).
            game.set("circleRadius", 0);
            game.set("circleTimer", 99999);
            game.set("playerOffsetX", 0);
            game.set("playerOffsetY", 0);
            game.set("circleX", x << 8);
            game.set("circleY", y << 8);
            game.set("aimX", x << 8);
            game.set("aimY", y << 8);
            return null;
        });
    }

    @Test
    public void sixShotsMovedOntoTheCentreByTheArrowsWinAndWriteTheRecord() throws Exception {
        game = Emulator.start(true);
        game.playFree(1);
        skipIntro();
        int cx = centre("X"), cy = centre("Y");
        for (int shot = 0; shot < 6; shot++) {
            game.waitPhase(0);
            // Each shot starts 12 pixels left of the centre, on the centre's row.
            holdAim(cx - 12, cy);
            game.hold(Emulator.RIGHT);
            // checked and released between two frames, so the aim stops where it reaches the centre
            boolean there;
            do {
                there = (Boolean) game.onGame(() -> {
                    // The addition binds tighter than the shift, so the aim's x plus the player
                    // offset is turned into pixels as one sum.
                    boolean reached = (game.getInt("aimX") + game.getInt("playerOffsetX") >> 8) >= cx;
                    if (reached) {
                        // release runs at once here, since onGame is already on the game thread.
                        game.release(Emulator.RIGHT);
                    }
                    return reached;
                });
            } while (!there);
            game.press(Emulator.FIRE);
        }
        game.waitPhase(99);
        int score = game.getInt("ringScore");
        assertTrue("scored " + score, score >= 48 && score > game.getInt("goalScore"));
        assertEquals(1, game.getInt("roundResult"));
        assertEquals(score, ((int[][]) game.get("recordValues"))[1][game.getInt("difficulty")]);
        game.stop();
    }

    @Test
    public void theRingsScoreTheShotTimeoutFiresAndAnEqualGoalGoesToADecider() throws Exception {
        game = Emulator.start(true);
        game.playFree(1);
        skipIntro();
        int cx = centre("X"), cy = centre("Y");
        // the rings' radii grow by 4: 10 points up to 4 px from the centre, 1 up to 40, then none
        // (the game's square root takes 41 for 40)
        final int[] distance = {0, 4, 5, 40, 44};
        final int[] points = new int[distance.length];
        final int[] marker = new int[distance.length];
        for (int i = 0; i < distance.length; i++) {
            // Each shot is held straight below the centre; ringScore and shotsLeft are reset
            // before scoreThrow, so each point count stands on its own.
            holdAim(cx, cy + distance[i]);
            final int k = i;
            game.onGame(() -> {
                game.set("ringScore", 0);
                game.set("shotsLeft", 6);
                game.call("scoreThrow");
                points[k] = game.getInt("ringScore");
                marker[k] = ((int[][]) game.get("hitMarkers"))[0][0];
                // Phase 0 is put back, so the next aim and shot start the same way.
                game.set("gamePhase", (byte) 0);
                return null;
            });
        }
        assertEquals("[10, 10, 9, 1, 0]", java.util.Arrays.toString(points));
        // A shot that scores leaves a marker, and one that scores nothing leaves 0.
        assertTrue(marker[3] > 0);
        assertEquals(0, marker[4]);
        // the time limit fires the shot by itself
        game.set("timeLeft", 500);
        game.waitPhase(1);
        assertEquals(4, game.getInt("shotsLeft"));
        // the last shot ends the six on the goal: one shot against a new goal decides
        game.onGame(() -> {
            game.set("shotsLeft", 0);
            game.set("ringScore", game.getInt("goalScore"));
            game.set("messageTimer", 0);
            return null;
        });
        game.waitPhase(0);
        assertEquals(1, game.getInt("shotsPerRound"));
        assertEquals(0, game.getInt("ringScore"));
        int goal = game.getInt("goalScore");
        assertTrue("goal " + goal, goal >= 6 && goal <= 9);
        // With rings every 4 pixels, 28 pixels out lies in the ring from 24 to 28, worth 4, below
        // any goal of 6 to 9, so the decider is lost and roundResult is 2.
        holdAim(cx + 28, cy);
        game.press(Emulator.FIRE);
        game.waitPhase(99);
        assertEquals(4, game.getInt("ringScore"));
        assertEquals(2, game.getInt("roundResult"));
        game.stop();
    }
}
