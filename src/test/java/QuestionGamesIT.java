import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Mini-games 3 (the quiz) and 4 (the year), played with keys in free play. */
public class QuestionGamesIT {
    static final int QUIZ = 3, YEAR = 4;

    Emulator game;

    void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
        }
        assertTrue(done.call());
    }

    int answer() throws Exception {
        return ((int[][]) game.get("questions"))[game.getInt("currentQuestion")][0];
    }

    /** One quiz question: picks the right or wrong answer (or none) with keys, then the reveal. */
    void quiz(Boolean right) throws Exception {
        until(() -> game.getInt("gamePhase") == 0);
        game.set("timeLeft", 5999);
        if (right != null) {
            if ((answer() == 1) != right) {
                game.press(Emulator.DOWN);
            }
            game.press(Emulator.FIRE);
            assertTrue((Boolean) game.get("choiceMade"));
        }
        game.set("timeLeft", 999);
        reveal();
    }

    /** Waits until the reveal has scored. */
    void revealed() throws Exception {
        until(() -> game.getInt("gamePhase") == 1 && (Boolean) game.get("answered"));
    }

    void reveal() throws Exception {
        revealed();
        game.press(Emulator.FIRE);
    }

    /** Types a year on the phone's digit keys. */
    void type(int year) throws Exception {
        for (char c : String.valueOf(year).toCharArray()) {
            game.press(c);
        }
    }

    /** One year question: the player bids on the first clue and enters the right or a wrong year. */
    void bid(boolean right) throws Exception {
        until(() -> game.getInt("gamePhase") == 0 && game.getInt("clueIndex") == 0);
        game.press(Emulator.FIRE);
        assertEquals(2, game.getInt("gamePhase"));
        type(answer() + (right ? 0 : 1));
        game.press(Emulator.FIRE);
        reveal();
    }

    /** From the result overlay through the play-again menu into a new game. */
    void playAgain() throws Exception {
        game.press(Emulator.FIRE);
        if (game.getInt("state") == 6) {
            game.press(Emulator.FIRE);
        }
        assertEquals(8, game.getInt("menuType"));
        game.press(Emulator.FIRE);
        game.waitState(6, 2000);
    }

    void result(int outcome) throws Exception {
        until(() -> game.getInt("gamePhase") == 99);
        assertEquals(outcome, game.getInt("roundResult"));
    }

    @Test
    public void quizPlaysToAWinAndToALoss() throws Exception {
        game = Emulator.start(true);
        game.playFree(QUIZ);
        assertEquals(86, game.getInt("questionCount"));
        game.set("opponentAccuracy", -1);
        quiz(true);
        quiz(false);
        assertEquals(1, game.getInt("playerMisses"));
        assertEquals(2, game.getInt("opponentMisses"));
        quiz(true);
        quiz(true);
        result(1);
        int record = ((int[][]) game.get("recordValues"))[QUIZ][game.getInt("difficulty")];
        assertEquals(75, record);
        playAgain();
        game.set("opponentAccuracy", 100);
        for (int i = 0; i < 4; i++) {
            quiz(false);
        }
        result(2);
        assertEquals(0, game.getInt("opponentMisses"));
        assertEquals(record, ((int[][]) game.get("recordValues"))[QUIZ][game.getInt("difficulty")]);
        game.stop();
    }

    @Test
    public void quizCountsMissesAndDecidesTiesAndRunOuts() throws Exception {
        game = Emulator.start(true);
        game.playFree(QUIZ);
        game.set("opponentAccuracy", -1);
        // no answer is a miss too; at 4 misses each the decider starts with the next question
        quiz(null);
        assertEquals(1, game.getInt("playerMisses"));
        for (int i = 0; i < 3; i++) {
            quiz(false);
        }
        until(() -> game.getInt("gamePhase") == 0);
        assertEquals(1, game.getInt("markLimit"));
        assertEquals(9, game.getInt("tileFrame"));
        assertEquals(0, game.getInt("playerMisses") + game.getInt("opponentMisses"));
        // both right goes on, the first miss decides
        game.set("opponentAccuracy", 100);
        quiz(true);
        until(() -> game.getInt("gamePhase") == 0);
        assertEquals(-1, game.getInt("roundResult"));
        game.set("opponentAccuracy", -1);
        quiz(true);
        result(1);
        // when the questions run out, fewer misses wins
        playAgain();
        game.set("opponentAccuracy", 100);
        game.set("orderIndex", 84);
        quiz(false);
        quiz(true);
        result(2);
        assertEquals(86, game.getInt("orderIndex"));
        // a tie when they run out starts the decider over from the first question of the order
        playAgain();
        game.set("opponentAccuracy", 100);
        game.set("orderIndex", 85);
        quiz(true);
        until(() -> game.getInt("gamePhase") == 0);
        assertEquals(1, game.getInt("markLimit"));
        assertEquals(0, game.getInt("orderIndex"));
        game.stop();
    }

    @Test
    public void yearPlaysToAWinAndToALoss() throws Exception {
        game = Emulator.start(true);
        game.playFree(YEAR);
        assertEquals(33, game.getInt("questionCount"));
        for (int i = 0; i < 7; i++) {
            bid(i != 2);
        }
        assertEquals(6, game.getInt("playerPoints"));
        assertEquals(1, game.getInt("opponentPoints"));
        bid(true);
        result(1);
        assertEquals(88, ((int[][]) game.get("recordValues"))[YEAR][game.getInt("difficulty")]);
        playAgain();
        for (int i = 0; i < 7; i++) {
            bid(false);
        }
        result(2);
        game.stop();
    }

    @Test
    public void yearEntryRefusesBadYearsAndEachBidScoresForOneSide() throws Exception {
        game = Emulator.start(true);
        game.playFree(YEAR);
        until(() -> game.getInt("gamePhase") == 0);
        game.press(Emulator.FIRE);
        type(1899);
        game.press(Emulator.FIRE);
        assertEquals(1, game.getInt("codeStatus"));
        type(2009);
        game.press(Emulator.FIRE);
        assertEquals(2, game.getInt("codeStatus"));
        // the cursor is back on the first digit: step to the last and blank it
        game.press(Emulator.LEFT);
        game.press(Emulator.UP);
        game.press(Emulator.FIRE);
        assertEquals(3, game.getInt("codeStatus"));
        assertEquals(2, game.getInt("gamePhase"));
        game.press(Emulator.DOWN);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        assertEquals(1, game.getInt("gamePhase"));
        assertEquals(2008, game.getInt("guessedYear"));
        reveal();
        // no year is 2008, so the bid scored for the rival; now the rival bids, right then wrong
        assertEquals(1, game.getInt("opponentPoints"));
        for (int wrong = 0; wrong < 2; wrong++) {
            until(() -> game.getInt("gamePhase") == 0);
            final int off = wrong;
            game.onGame(() -> {
                game.set("bidErrorMin", off);
                game.set("bidErrorMax", off);
                game.set("opponentBidQuestion", game.getInt("clueIndex"));
                game.set("opponentBidTime", 7999);
                return null;
            });
            revealed();
            assertEquals(answer() + wrong, game.getInt("guessedYear"));
            game.press(Emulator.FIRE);
        }
        assertEquals(2, game.getInt("opponentPoints"));
        assertEquals(1, game.getInt("playerPoints"));
        game.stop();
    }
}
