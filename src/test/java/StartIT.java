/*
 * Drives the game through an Emulator started with true and reads its fields by name: one test
 * checks that the canvas runs frames and that stopping sets state to -1, the other walks from the
 * Yes/No sound prompt to the ten-item main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartIT {
    @Test
    public void theMidletBuildsTheCanvasAndRunsItsFrames() throws Exception {
        Emulator game = Emulator.start(true);
        assertEquals("Physics", game.canvas().getClass().getName());
        int ticks = game.getInt("gameTicks");
        game.frames(10);
        // Using >= rather than equality lets the game count more ticks than the ten frames
        // requested.
        assertTrue(game.getInt("gameTicks") >= ticks + 10);
        game.stop();
        assertEquals(-1, game.getInt("state"));
    }

    @Test
    public void theStartLeadsThroughTheSoundPromptAndTitleToTheMainMenu() throws Exception {
        Emulator game = Emulator.start(true);
        game.waitState(5, 15000);
        assertEquals(0, game.getInt("menuType"));
        assertArrayEquals(new String[] {"Yes", "No"}, game.menuTexts());
        game.toMainMenu(false);
        assertEquals(2, game.getInt("menuType"));
        assertArrayEquals(new String[] {"The show", "Free play", "Difficulty", "Add-on A", "Add-on B", "Options",
            "Rules", "Records", "About", "Exit"}, game.menuTexts());
        // Texts 29 to 31 must join to the capitals Ä, Ö and Ü.
        assertEquals("\u00c4\u00d6\u00dc", game.text(29) + game.text(30) + game.text(31));
        game.stop();
    }
}
