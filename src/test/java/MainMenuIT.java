/*
 * Drives the main menu through the emulator with key presses and reads game fields by name after
 * each step to check where the game landed. Each test starts an emulator, reaches the main menu,
 * opens one item, checks the screen it opens and then leaves it again. Tests that check what
 * persists stop the emulator, start a second one with false and expect the value written by the
 * first run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The main menu's items, each opened from the menu with keys and left again. */
public class MainMenuIT {
    /**
     * Cursor positions of the main menu items, passed to select and also compared with the cursor
     * after leaving a page, which shows the menu reopens on the item it was left from.
     */
    static final int DIFFICULTY = 2, OPTIONS = 5, RULES = 6, RECORDS = 7, ABOUT = 8, EXIT = 9;

    @Test
    public void difficultyCyclesAndSurvivesARestart() throws Exception {
        Emulator game = Emulator.start(true);
        game.toMainMenu(false);
        // A fresh start has difficulty 1, so four selects step it 1 to 2, 0, 1, 2: it wraps after
        // 2 and the loop ends on 2.
        assertEquals(1, game.getInt("difficulty"));
        int[] expected = {2, 0, 1, 2};
        for (int i = 0; i < expected.length; i++) {
            game.select(DIFFICULTY);
            assertEquals(expected[i], game.getInt("difficulty"));
            // State 5 after every select shows the difficulty item changes the value in place
            // without leaving the menu.
            assertEquals(5, game.getInt("state"));
        }
        game.stop();
        // The second emulator reads back 2, the last value the loop set.
        game = Emulator.start(false);
        game.toMainMenu(false);
        assertEquals(2, game.getInt("difficulty"));
        game.stop();
    }

    @Test
    public void optionsToggleSoundAndMusicAndResetTheSaveOnConfirm() throws Exception {
        Emulator game = Emulator.start(true);
        game.toMainMenu(false);
        // Difficulty goes to 2 first, so the later check for 1 shows the confirmed reset restored
        // the starting value.
        game.select(DIFFICULTY);
        game.select(OPTIONS);
        assertEquals(6, game.getInt("menuType"));
        // Items 0 and 1 toggle sound and music; after one select each both are on, so selecting
        // item 1 again turns music off.
        game.select(0);
        game.select(1);
        assertTrue((Boolean) game.get("soundOn") && (Boolean) game.get("musicOn"));
        game.select(1);
        assertTrue(!(Boolean) game.get("musicOn"));
        // Item 2 opens a confirming menu of type 3 titled 19; UP then FIRE accepts it and the game
        // returns to options.
        game.select(2);
        assertEquals(3, game.getInt("menuType"));
        assertEquals(19, game.getInt("menuTitle"));
        game.press(Emulator.UP);
        game.press(Emulator.FIRE);
        assertEquals(6, game.getInt("menuType"));
        assertEquals(1, game.getInt("difficulty"));
        // Soft right leaves options for the main menu, type 2, with the cursor still on OPTIONS.
        game.press(Emulator.SOFT_RIGHT);
        assertEquals(2, game.getInt("menuType"));
        assertEquals(OPTIONS, game.getInt("cursor"));
        game.stop();
    }

    @Test
    public void rulesPagesWrapBothWays() throws Exception {
        Emulator game = Emulator.start(true);
        game.toMainMenu(false);
        game.select(RULES);
        assertEquals(14, game.getInt("state"));
        assertEquals(0, game.getInt("pageIndex"));
        // LEFT from page 0 wraps to page 5, and two RIGHTs from 5 give 0 then 1.
        game.press(Emulator.LEFT);
        assertEquals(5, game.getInt("pageIndex"));
        game.press(Emulator.RIGHT);
        game.press(Emulator.RIGHT);
        assertEquals(1, game.getInt("pageIndex"));
        game.press(Emulator.SOFT_RIGHT);
        assertEquals(5, game.getInt("state"));
        assertEquals(RULES, game.getInt("cursor"));
        game.stop();
    }

    @Test
    public void recordsShowARecordWrittenAtTheEndOfAWin() throws Exception {
        final Emulator game = Emulator.start(true);
        game.toMainMenu(false);
        game.set("playMode", 1);
        game.set("profileName", "ANNA");
        // Run on the game thread: a won stage of game type 0 with 17 lanes is recorded at row 0,
        // column 1, the column of the fresh start's difficulty 1.
        game.onGame(() -> {
            game.set("gameType", 0);
            game.set("scoredLanes", 17);
            game.set("roundResult", 1);
            return game.call("endStage", true);
        });
        game.select(RECORDS);
        assertEquals(15, game.getInt("state"));
        assertEquals(7, game.getInt("statsPageCount"));
        game.press(Emulator.RIGHT);
        assertEquals(1, game.getInt("statsPage"));
        assertEquals(17, ((int[][]) game.get("recordValues"))[0][1]);
        assertEquals("ANNA", ((String[][]) game.get("recordNotes"))[0][1]);
        // Two LEFTs from page 1 pass page 0 and wrap to page 6, the last of seven.
        game.press(Emulator.LEFT);
        game.press(Emulator.LEFT);
        assertEquals(6, game.getInt("statsPage"));
        game.press(Emulator.SOFT_RIGHT);
        assertEquals(5, game.getInt("state"));
        game.stop();
        // A second start still shows 17, so the record was saved.
        Emulator again = Emulator.start(false);
        again.toMainMenu(false);
        assertEquals(17, ((int[][]) again.get("recordValues"))[0][1]);
        again.stop();
    }

    @Test
    public void aboutPagesPageAndShowTheVersion() throws Exception {
        Emulator game = Emulator.start(true);
        game.toMainMenu(false);
        game.select(ABOUT);
        assertEquals(17, game.getInt("state"));
        assertEquals(11, game.getInt("helpPageCount"));
        assertEquals("1.0.0", game.get("appPropertyValue"));
        game.press(Emulator.RIGHT);
        assertEquals(1, game.getInt("pageIndex"));
        game.press(Emulator.LEFT);
        // Two LEFTs from page 1 reach 0, then wrap to 10, the last of eleven help pages.
        game.press(Emulator.LEFT);
        assertEquals(10, game.getInt("pageIndex"));
        game.press(Emulator.SOFT_RIGHT);
        assertEquals(5, game.getInt("state"));
        game.stop();
    }

    @Test
    public void exitAsksAndEndsTheMidlet() throws Exception {
        Emulator game = Emulator.start(true);
        game.toMainMenu(false);
        game.select(EXIT);
        assertEquals(3, game.getInt("menuType"));
        // FIRE without moving takes the answer that stays, back on the EXIT item; UP then FIRE
        // takes the other one and ends the MIDlet.
        game.press(Emulator.FIRE);
        assertEquals(EXIT, game.getInt("cursor"));
        game.select(EXIT);
        game.press(Emulator.UP);
        game.press(Emulator.FIRE);
        game.frames(0);
        // Polls up to 100 times 20 ms for the emulator to drop this MIDlet, then expects state -1.
        for (int i = 0; i < 100 && org.microemu.MIDletBridge.getCurrentMIDlet() == game.midlet; i++) {
            Thread.sleep(20);
        }
        assertEquals(-1, game.getInt("state"));
        assertNotSame(game.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
