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
        assertTrue(game.getInt("gameTicks") >= ticks + 10);
        game.stop();
        assertEquals(-1, game.getInt("state"));
    }
}
