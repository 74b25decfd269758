/*
 * Walks free play from the main menu through the name entry, the category grid and the loading
 * card, then tests what follows a mini-game and what its pause menu offers. lose forces a loss by
 * setting roundResult 2 and calling finishStage in one game-thread call, then presses fire past
 * the result. waitLoaded waits until loadStep passes loadStepCount before pressing fire, the same
 * wait playFree uses. Each test drops the record stores first, so the first free play asks for a
 * name.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Free play: the category screen, single mini-games, menu 8 and the free-play pause menu. */
public class FreePlayIT {
    static void lose(Emulator game) throws Exception {
        game.onGame(() -> {
            game.set("roundResult", 2);
            return game.call("finishStage");
        });
        game.press(Emulator.FIRE);
    }

    static void waitLoaded(Emulator game) throws Exception {
        game.waitState(4, 2000);
        while (game.getInt("loadStep") <= game.getInt("loadStepCount")) {
            Thread.sleep(50);
        }
        game.press(Emulator.FIRE);
    }

    @Test
    public void theCategoryScreenLeadsIntoAnAvailableGame() throws Exception {
        Emulator game = Emulator.start(true);
        game.toMainMenu(false);
        game.select(1);
        assertEquals("a first play asks for the name", 9, game.getInt("state"));
        // On the name entry, down then fire adds the letter A.
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        assertEquals(13, game.getInt("state"));
        assertEquals("A", game.get("profileName"));
        game.press(Emulator.RIGHT);
        game.press(Emulator.DOWN);
        assertEquals(4, game.getInt("gameType"));
        game.press(Emulator.DOWN);
        assertEquals("below the grid is the name tile", true, game.get("nameTileSelected"));
        // Fire on the name tile opens the name entry again, state 9.
        game.press(Emulator.FIRE);
        assertEquals(9, game.getInt("state"));
        game.press(Emulator.DOWN);
        game.press(Emulator.RIGHT);
        game.press(Emulator.DOWN);
        game.press(Emulator.FIRE);
        assertEquals(13, game.getInt("state"));
        assertEquals("AA", game.get("profileName"));
        game.press(Emulator.UP);
        int type = game.getInt("gameType");
        // get hands back the game's own array, so changing it in place reaches the game without a
        // set; a 0 in round[1] closes that game.
        for (int[] round : (int[][]) game.get("rounds")) {
            if (round[0] == type) {
                round[1] = 0;
            }
        }
        // Two frames let the screen redraw with the closed game before its soft key label is
        // checked.
        game.frames(2);
        assertEquals("no select label on a closed game", 35, game.getInt("leftSoftKey"));
        // Fire on a closed game stays on the category screen.
        game.press(Emulator.FIRE);
        assertEquals(13, game.getInt("state"));
        game.press(Emulator.LEFT);
        assertEquals(9, game.getInt("leftSoftKey"));
        game.press(Emulator.FIRE);
        waitLoaded(game);
        assertEquals(6, game.getInt("state"));
        // Left moved the cursor one game back from the closed one, so type - 1 starts.
        assertEquals(type - 1, game.getInt("gameType"));
        game.stop();
    }

    @Test
    public void afterAGameMenu8PlaysItAgainOrGoesBackToTheCategories() throws Exception {
        Emulator game = Emulator.start(true);
        game.playFree(0);
        lose(game);
        assertEquals(8, game.getInt("menuType"));
        // Fire on menu 8's first item replays the same game with its time and result reset.
        game.press(Emulator.FIRE);
        assertEquals(6, game.getInt("state"));
        assertEquals(0, game.getInt("gameType"));
        assertEquals(-1, game.getInt("roundResult"));
        assertEquals(60999, game.getInt("timeLeft"));
        lose(game);
        // Item 1 here leads back to the category screen, and sprite slot 13 is emptied on the way.
        game.select(1);
        assertEquals(13, game.getInt("state"));
        assertEquals(null, ((Object[]) game.get("sprites"))[13]);
        game.stop();
    }

    @Test
    public void thePauseMenuRestartsOrPicksAnotherGame() throws Exception {
        Emulator game = Emulator.start(true);
        game.playFree(0);
        // Forty frames let the timer run, so the restart's reset of timeLeft is visible.
        game.frames(40);
        int time = game.getInt("timeLeft");
        // The left soft key opens pause menu 5, and the right soft key closes it again.
        game.press(Emulator.SOFT_LEFT);
        assertEquals(5, game.getInt("menuType"));
        game.press(Emulator.SOFT_RIGHT);
        assertEquals("back resumes", 6, game.getInt("state"));
        game.press(Emulator.SOFT_LEFT);
        game.select(1);
        assertEquals(3, game.getInt("menuType"));
        game.press(Emulator.UP);
        game.press(Emulator.FIRE);
        assertEquals(6, game.getInt("state"));
        assertEquals(60999, game.getInt("timeLeft"));
        // gamePhase is a byte field, so the value comes back boxed as Byte; 98 is the phase
        // skipIntro also expects.
        assertEquals(98, (int) (Byte) game.get("gamePhase"));
        game.press(Emulator.SOFT_LEFT);
        // Item 2 with the same answer leads back to the categories.
        game.select(2);
        game.press(Emulator.UP);
        game.press(Emulator.FIRE);
        assertEquals(13, game.getInt("state"));
        game.stop();
    }
}
