/*
 * Checks pausing from inside play, by the left soft key and by the platform's pauseApp, startApp
 * and destroyApp calls. The midlet helper invokes these lifecycle methods by reflection on the
 * game thread, so they run in the same thread as the game's own frames. Each test reads timers,
 * phases and key fields before and after to show what a pause freezes and what a resume restores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/** The in-game menu and the phone's own pause, resume and exit. */
public class PauseIT {
    /**
     * Calls every public method of the MIDlet with this name, passing the same arguments; a name
     * with no match does nothing.
     */
    static void midlet(Emulator game, String method, Object... args) throws Exception {
        game.onGame(() -> {
            for (java.lang.reflect.Method m : game.midlet.getClass().getMethods()) {
                if (m.getName().equals(method)) {
                    m.invoke(game.midlet, args);
                }
            }
            return null;
        });
    }

    @Test
    public void theLeftSoftKeyPausesAndResumeGoesOnFromTheSameMoment() throws Exception {
        Emulator game = Emulator.start(true);
        game.playFree(0);
        game.frames(40);
        // Marked values let the resume be checked to leave scroll state exactly as it was.
        game.onGame(() -> {
            game.set("scrollPos", 1234);
            game.set("scrollTarget", 5678);
            return null;
        });
        game.press(Emulator.SOFT_LEFT);
        assertEquals(5, game.getInt("state"));
        assertEquals(5, game.getInt("menuType"));
        int time = game.getInt("timeLeft");
        int phase = (Byte) game.get("gamePhase");
        // Moving in the menu and running 20 frames must leave timeLeft unchanged: the clock stands
        // still while paused.
        game.press(Emulator.DOWN);
        game.frames(20);
        assertEquals(time, game.getInt("timeLeft"));
        game.press(Emulator.SOFT_RIGHT);
        assertEquals(6, game.getInt("state"));
        assertEquals(phase, (int) (Byte) game.get("gamePhase"));
        assertEquals(1234, game.getInt("scrollPos"));
        assertEquals(5678, game.getInt("scrollTarget"));
        // In play mode 0 the left soft key opens menu type 4 instead, and FIRE on its first item
        // resumes play, state 6.
        game.set("playMode", 0);
        game.press(Emulator.SOFT_LEFT);
        assertEquals("the show pauses into menu 4", 4, game.getInt("menuType"));
        game.press(Emulator.FIRE);
        assertEquals(6, game.getInt("state"));
        game.stop();
    }

    @Test
    public void thePhonesPauseStopsPlayAndItsResumeShowsTheMenu() throws Exception {
        Emulator game = Emulator.start(true);
        game.playFree(0);
        game.frames(40);
        // The key is held across pauseApp so the resume can be checked to clear keysHeld.
        game.hold(Emulator.RIGHT);
        midlet(game, "pauseApp");
        int ticks = game.getInt("gameTicks");
        game.frames(10);
        assertEquals("no frame runs while paused", ticks, game.getInt("gameTicks"));
        // After startApp the game comes back in the pause menu, state 5, type 5, not straight into
        // play.
        midlet(game, "startApp");
        game.frames(4);
        assertEquals(5, game.getInt("state"));
        assertEquals(5, game.getInt("menuType"));
        assertEquals("the held key is dropped", 0, game.getInt("keysHeld"));
        game.stop();
    }

    @Test
    public void destroyAppEndsTheLoopAndTheMidlet() throws Exception {
        Emulator game = Emulator.start(true);
        game.toMainMenu(false);
        midlet(game, "destroyApp", true);
        // Polls up to 2 seconds for the emulator to drop this MIDlet after destroyApp.
        for (int i = 0; i < 100 && org.microemu.MIDletBridge.getCurrentMIDlet() == game.midlet; i++) {
            Thread.sleep(20);
        }
        assertEquals(-1, game.getInt("state"));
        assertNotSame(game.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
