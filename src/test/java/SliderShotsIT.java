import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/** Mini-game 5, the slider shots: the rival shoots first, then the player stops the marker on the bar. */
public class SliderShotsIT {
    Emulator game;

    @Test
    public void aGameIsPlayedByKeysToAWinThatWritesItsHitPercentage() throws Exception {
        game = Emulator.start(true);
        game.playFree(5);
        game.onGame(() -> {
            game.set("biasThreshold", -1);
            game.set("maxMissTally", 99);
            return null;
        });
        for (int pair = 0; pair < 6; pair++) {
            game.waitPhase(4);
            game.press(pair % 2 == 0 ? Emulator.FIRE : Emulator.SOFT_RIGHT);
            if (pair < 5) {
                playerShot(true);
            }
        }
        // five hits to none, and the rival's sixth miss leaves four shots to catch up five
        game.waitPhase(99);
        assertEquals(1, game.getInt("roundResult"));
        assertEquals(11, game.getInt("turnCount"));
        assertEquals(5, game.getInt("playerGoals"));
        assertEquals(0, game.getInt("opponentGoals"));
        assertArrayEquals(new boolean[] {false, true, false, true, false, true, false, true, false, true, false},
            Arrays.copyOf((boolean[]) game.get("shotHits"), 11));
        assertEquals(100, ((int[][]) game.get("recordValues"))[5][game.getInt("difficulty")]);
        game.press(Emulator.FIRE);
        game.press(Emulator.FIRE);
        assertEquals(5, game.getInt("state"));
        game.stop();
    }

    @Test
    public void aTieAfterAllShotsGoesToOnePairOfSuddenDeath() throws Exception {
        game = Emulator.start(true);
        game.playFree(5);
        // the last pair at 9 hits each; the rival always hits, and so does the player
        game.onGame(() -> {
            game.set("biasThreshold", 100);
            game.set("maxHitTally", 99);
            game.set("turnCount", 18);
            game.set("playerGoals", 9);
            game.set("opponentGoals", 9);
            return null;
        });
        game.press(Emulator.FIRE);
        playerShot(true);
        game.waitPhase(4);
        assertEquals(9, game.getInt("rowFrame"));
        assertEquals(1, game.getInt("pairCount"));
        assertEquals(0, game.getInt("turnCount"));
        assertEquals(-1, game.getInt("roundResult"));
        // sudden death: the rival's skipped shot hits, the player misses
        game.press(Emulator.SOFT_RIGHT);
        playerShot(false);
        game.waitPhase(99);
        assertEquals(2, game.getInt("roundResult"));
        assertEquals(0, ((int[][]) game.get("recordValues"))[5][game.getInt("difficulty")]);
        game.stop();
    }

    @Test
    public void theMarkersPlaceAgainstTheBarGivesHitNearMissOrMiss() throws Exception {
        game = Emulator.start(true);
        game.playFree(5);
        // the bar's top against the marker's top, with a 4 px bar; the marker's rows 5-6 must meet it
        final int[] barTop = {6, 1, 7, 16, 17, 0, -9, -10};
        final int[] kinds = new int[barTop.length];
        final int[] reactions = new int[barTop.length];
        game.onGame(() -> {
            int top = markerTop();
            for (int i = 0; i < barTop.length; i++) {
                game.set("barY", top + barTop[i]);
                game.set("barHeight", 4);
                game.call("chooseResult");
                int result = game.getInt("shotResult");
                kinds[i] = result == 0 ? 0 : result < 3 ? 1 : 2;
                reactions[i] = game.getInt("reactionAction");
            }
            return null;
        });
        // 0 hit, 1 near miss, 2 miss; the reactions are 1 hit, 2 near, 0 miss
        assertArrayEquals(new int[] {0, 0, 1, 1, 2, 1, 1, 2}, kinds);
        assertArrayEquals(new int[] {1, 1, 2, 2, 0, 2, 2, 0}, reactions);
        game.stop();
    }

    @Test
    public void theGameIsDecidedAsSoonAsOneSideCannotCatchUp() throws Exception {
        game = Emulator.start(true);
        game.playFree(5);
        // {side that shoots (1 rival), shots before, player hits, rival hits, hit?, expected outcome};
        // after the rival's 8th shot the player still has 3 shots and the rival 2
        final int[][] cases = {
            {1, 14, 5, 2, 0, 1}, {1, 14, 4, 2, 0, -1},
            {1, 14, 2, 5, 1, 2}, {1, 14, 3, 5, 1, -1},
            {0, 15, 4, 2, 1, 1}, {0, 15, 3, 2, 1, -1},
        };
        final int[] outcomes = new int[cases.length];
        game.onGame(() -> {
            for (int i = 0; i < cases.length; i++) {
                int[] c = cases[i];
                game.set("roundResult", -1);
                game.set("playerSide", (byte) c[0]);
                game.set("turnCount", c[1]);
                game.set("playerGoals", c[2]);
                game.set("opponentGoals", c[3]);
                game.set("shotResult", c[4] == 1 ? 0 : 3);
                Object shot = game.get("resultAnim");
                shot.getClass().getField("frame").setShort(shot, (short) 9);
                game.call("recordRound");
                outcomes[i] = game.getInt("roundResult");
            }
            return null;
        });
        int[] expected = new int[cases.length];
        for (int i = 0; i < cases.length; i++) {
            expected[i] = cases[i][5];
        }
        assertArrayEquals(expected, outcomes);
        game.stop();
    }

    @Test
    public void theRivalsRollIsForcedTheOtherWayAfterAStreak() throws Exception {
        game = Emulator.start(true);
        game.playFree(5);
        final boolean[] hits = new boolean[12];
        game.onGame(() -> {
            // always hits, but never more than two hits before a forced miss
            setOdds(100, 2, 99);
            for (int i = 0; i < 6; i++) {
                game.call("rollResult");
                hits[i] = game.getInt("shotResult") == 0;
            }
            // never hits, but never more than two misses before a forced hit
            setOdds(-1, 99, 2);
            for (int i = 6; i < 12; i++) {
                game.call("rollResult");
                hits[i] = game.getInt("shotResult") == 0;
            }
            return null;
        });
        assertArrayEquals(new boolean[] {true, true, false, true, true, false, false, false, true, false, false, true}, hits);
        game.stop();
    }

    void setOdds(int threshold, int maxHitTally, int maxMissTally) throws Exception {
        game.set("biasThreshold", threshold);
        game.set("maxHitTally", maxHitTally);
        game.set("maxMissTally", maxMissTally);
        game.set("hitTally", 0);
        game.set("missTally", 0);
    }

    /** The player's turn by keys: start, stop the slider, then fire as the marker meets the bar or far from it. */
    void playerShot(boolean hit) throws Exception {
        game.waitPhase(0);
        game.press(Emulator.FIRE);
        game.frames(4);
        game.press(Emulator.FIRE);
        final boolean[] fired = new boolean[1];
        for (int i = 0; i < 400 && !fired[0]; i++) {
            game.onGame(() -> {
                int top = markerTop();
                int barY = game.getInt("barY");
                int barBottom = barY + game.getInt("barHeight");
                boolean onBar = top + 6 >= barY && top + 5 <= barBottom;
                boolean far = top + 6 < barY - 10 || top + 5 > barBottom + 10;
                if (game.getInt("gamePhase") == 2 && game.getInt("scrollPos") >> 8 == 0 && (hit ? onBar : far)) {
                    game.hold(Emulator.FIRE);
                    game.release(Emulator.FIRE);
                    fired[0] = true;
                }
                return null;
            });
            game.frames(1);
        }
        game.waitPhase(3);
        assertEquals(hit, game.getInt("shotResult") == 0);
    }

    /** The marker's box top on the screen, from its sprite frame as the game draws it. */
    int markerTop() throws Exception {
        Object marker = game.get("markerAnim");
        Object sprite = ((Object[]) game.get("sprites"))[22];
        int[] box = new int[4];
        Method bounds = sprite.getClass().getMethod("getFrameBounds", int[].class, int.class, int.class, int.class,
            int.class, int.class);
        bounds.invoke(sprite, box, marker.getClass().getField("action").getShort(marker),
            marker.getClass().getField("frame").getShort(marker), 64, 80, 0);
        return box[1];
    }
}
