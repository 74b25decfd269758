/*
 * Plays the show from main menu item 0: choosing a contestant, typing a name, the host's lines,
 * the scoreboard and loading each round. Several tests set fields and call the game's own
 * round-ending methods on the game thread, to reach a win, a loss streak, a save or the last round
 * without playing it by keys. Restarting with false then checks that a packed save is read back
 * and continues from the next round.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The show: main menu item 0, its rounds, its save and its end. */
public class ShowIT {
    /** Presses fire until the game leaves the state it is in. */
    static void fireThrough(Emulator game, int state) throws Exception {
        // At most 20 presses, so a state that never changes ends the loop and the following assert
        // reports it.
        for (int i = 0; i < 20 && game.getInt("state") == state; i++) {
            game.press(Emulator.FIRE);
        }
    }

    /**
     * Name entry works by repeated taps: three taps of 2 cycle to B, a different key moves on to
     * the next slot, and four taps of 6 go past O to the special letter, text 30.
     */
    static void typeName(Emulator game) throws Exception {
        game.press(Emulator.FIRE);
        // FIRE on an empty name stays in state 9.
        assertEquals("an empty name is not taken", 9, game.getInt("state"));
        game.press('2');
        game.press('2');
        game.press('2');
        assertEquals("B____", game.get("nameBuffer"));
        game.press('6');
        assertEquals("the next key moves on", "BM___", game.get("nameBuffer"));
        game.press('6');
        game.press('6');
        game.press('6');
        assertEquals("the special letter comes after O", "B" + game.text(30) + "___", game.get("nameBuffer"));
        // The integer 9 here is the clear key, not the digit character, so it blanks the second
        // slot and steps back.
        game.press(9);
        assertEquals("the clear key blanks the letter and steps back", "B____", game.get("nameBuffer"));
        // RIGHT moves to slot 1, then each DOWN steps its letter, A and then text 29, giving the
        // name B plus text 29.
        game.press(Emulator.RIGHT);
        game.press(Emulator.DOWN);
        assertEquals("BA___", game.get("nameBuffer"));
        game.press(Emulator.DOWN);
        assertEquals(game.text(29), "" + ((String) game.get("nameBuffer")).charAt(1));
        game.press(Emulator.FIRE);
    }

    @Test
    public void aNewShowRunsToItsFirstRoundAndScoresIt() throws Exception {
        Emulator game = Emulator.start(true);
        game.toMainMenu(false);
        // Item 0 opens contestant choice, state 8; RIGHT picks contestant 1 and FIRE goes on to
        // name entry.
        game.select(0);
        assertEquals(8, game.getInt("state"));
        game.press(Emulator.RIGHT);
        assertEquals(1, game.getInt("contestant"));
        game.press(Emulator.FIRE);
        assertEquals(9, game.getInt("state"));
        typeName(game);
        assertEquals("B" + game.text(29), game.get("playerName"));
        // After the name the flow is host 16, state 10, host 16, scoreboard 11, then 12 and the
        // load state 4.
        assertEquals(16, game.getInt("state"));
        fireThrough(game, 16);
        assertEquals(10, game.getInt("state"));
        game.frames(40);
        fireThrough(game, 10);
        assertEquals(16, game.getInt("state"));
        fireThrough(game, 16);
        assertEquals(11, game.getInt("state"));
        game.press(Emulator.FIRE);
        assertEquals(12, game.getInt("state"));
        game.waitState(4, 4000);
        int[][] rounds = (int[][]) game.get("rounds");
        assertEquals(0, game.getInt("roundIndex"));
        assertEquals(rounds[0][0], game.getInt("gameType"));
        // FIRE is only pressed once loadStep passes loadStepCount, after which play starts in
        // state 6.
        while (game.getInt("loadStep") <= game.getInt("loadStepCount")) {
            Thread.sleep(50);
        }
        game.press(Emulator.FIRE);
        assertEquals(6, game.getInt("state"));

        // a won round: its worth (round 1: one point) rolls onto the scoreboard after the host
        game.onGame(() -> {
            game.set("orderIndex", 1);
            game.set("playerShots", 1);
            game.set("roundResult", 1);
            return game.call("finishStage");
        });
        fireThrough(game, 6);
        assertEquals(16, game.getInt("state"));
        assertEquals(0, game.getInt("dialogueId"));
        fireThrough(game, 16);
        assertEquals(11, game.getInt("state"));
        assertEquals(1, game.getInt("playerScore"));
        assertEquals(1, rounds[0][2]);
        game.frames(30);
        game.press(Emulator.FIRE);
        assertEquals(12, game.getInt("state"));
        game.waitState(4, 4000);
        assertEquals(1, game.getInt("roundIndex"));
        assertEquals(rounds[1][0], game.getInt("gameType"));

        // the pause menu's way back to the main menu keeps the show to continue
        while (game.getInt("loadStep") <= game.getInt("loadStepCount")) {
            Thread.sleep(50);
        }
        game.press(Emulator.FIRE);
        game.press(Emulator.SOFT_LEFT);
        assertEquals(4, game.getInt("menuType"));
        game.select(3);
        game.press(Emulator.UP);
        game.press(Emulator.FIRE);
        assertEquals(2, game.getInt("menuType"));
        game.select(0);
        assertEquals(9, game.getInt("menuType"));
        game.stop();
    }

    @Test
    public void aThirdLostRoundInARowOffersALowerDifficulty() throws Exception {
        Emulator game = Emulator.start(true);
        game.toMainMenu(false);
        game.onGame(() -> {
            game.set("playMode", 0);
            game.set("roundIndex", 4);
            game.set("lossStreak", 2);
            game.set("roundResult", 2);
            return game.call("finishTurn");
        });
        assertEquals(16, game.getInt("state"));
        assertEquals(1, game.getInt("dialogueId"));
        fireThrough(game, 16);
        assertEquals(5, game.getInt("opponentScore"));
        game.frames(30);
        game.press(Emulator.FIRE);
        assertEquals(11, game.getInt("menuType"));
        game.press(Emulator.FIRE);
        assertEquals(0, game.getInt("difficulty"));
        assertEquals(0, game.getInt("lossStreak"));
        assertEquals(12, game.getInt("state"));
        game.stop();
    }

    @Test
    public void aSavedShowContinuesAfterARestart() throws Exception {
        Emulator game = Emulator.start(true);
        game.toMainMenu(false);
        // Packs a save at round index 6 with advancePending set; after the restart, continuing
        // shows these scores and rounds, and the next load goes to round index 7.
        game.onGame(() -> {
            game.set("playerName", "CARLA");
            game.set("roundIndex", 6);
            game.set("playerScore", 12);
            game.set("opponentScore", 16);
            game.set("advancePending", true);
            return game.call("packSaveData");
        });
        // A copy of the rounds is kept to compare the first 15 rows with those read after the
        // restart.
        int[][] rounds = ((int[][]) game.get("rounds")).clone();
        game.stop();
        Emulator again = Emulator.start(false);
        again.toMainMenu(false);
        again.select(0);
        assertEquals(9, again.getInt("menuType"));
        again.press(Emulator.FIRE);
        assertEquals(11, again.getInt("state"));
        assertEquals("CARLA", again.get("playerName"));
        assertEquals(12, again.getInt("playerScore"));
        assertEquals(16, again.getInt("opponentScore"));
        int[][] read = (int[][]) again.get("rounds");
        for (int i = 0; i < 15; i++) {
            assertArrayEquals(rounds[i], read[i]);
        }
        again.press(Emulator.FIRE);
        assertEquals(12, again.getInt("state"));
        again.waitState(4, 4000);
        assertEquals(7, again.getInt("roundIndex"));
        again.stop();
    }

    @Test
    public void theShowEndsAt61AndFillsTheHighScoreTable() throws Exception {
        Emulator game = Emulator.start(true);
        game.toMainMenu(false);
        game.onGame(() -> {
            game.set("playMode", 0);
            game.set("playerName", "DORA");
            game.set("multiplier", 3);
            game.set("roundIndex", 9);
            game.set("playerScore", 55);
            game.set("roundResult", 1);
            return game.call("finishTurn");
        });
        assertEquals(11, game.getInt("state"));
        game.frames(30);
        game.press(Emulator.FIRE);
        assertEquals(16, game.getInt("state"));
        assertEquals(6, game.getInt("dialogueId"));
        assertEquals(1500000, ((int[]) game.get("bestScores"))[0]);
        assertEquals("DORA", ((String[]) game.get("bestNames"))[0]);
        assertEquals(1, game.getInt("multiplier"));
        assertEquals(1, game.getInt("matchesWon"));
        // Up to 40 presses, 5 frames apart, until the host's lines end in state 18; FIRE then
        // moves to state 91.
        for (int i = 0; i < 40 && game.getInt("state") == 16; i++) {
            game.press(Emulator.FIRE);
            game.frames(5);
        }
        assertEquals(18, game.getInt("state"));
        game.press(Emulator.FIRE);
        assertEquals(91, game.getInt("state"));
        game.stop();
    }
}
