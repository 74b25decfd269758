/*
 * Runs the game through Emulator to the main menu and checks menu items 3 and 4. The first test
 * follows the state field into each item's screen and back, including the freeing and reloading of
 * sprite slot 29. The second paints one frame into a 128x160 off-screen image and checks where
 * lockIcon sits and what colour is drawn there. Both read game fields by name through get and
 * getInt, so renaming those fields breaks them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The add-on's two main menu entries, through its stand-in. */
public class AddOnIT {
    @Test
    public void items3And4OpenTheAddOnScreensAndComeBackToTheMenu() throws Exception {
        Emulator game = Emulator.start(true);
        game.toMainMenu(false);
        game.select(3);
        assertEquals(91, game.getInt("state"));
        assertEquals(false, game.get("textPending"));
        assertNull("the title art is freed", ((Object[]) game.get("sprites"))[29]);
        // DOWN must leave the game in state 91; only FIRE brings back the menu state 5.
        game.press(Emulator.DOWN);
        assertEquals(91, game.getInt("state"));
        game.press(Emulator.FIRE);
        assertEquals(5, game.getInt("state"));
        assertEquals(2, game.getInt("menuType"));
        // The art is checked only after two frames, once the menu has reloaded it.
        game.frames(2);
        assertNotNull("the menu reloads the title art", ((Object[]) game.get("sprites"))[29]);
        game.select(4);
        assertEquals(90, game.getInt("state"));
        game.press(Emulator.SOFT_RIGHT);
        assertEquals(5, game.getInt("state"));
        game.stop();
    }

    @Test
    public void aBadgeIsDrawnRightAfterTheTextOfEachEntryNotYetVisited() throws Exception {
        Emulator game = Emulator.start(true);
        game.toMainMenu(false);
        Image screen = Image.createImage(128, 160);
        game.onGame(() -> {
            Object canvas = game.canvas();
            canvas.getClass().getMethod("paint", Graphics.class).invoke(canvas, screen.getGraphics());
            return null;
        });
        Object font = game.get("mainFont");
        int width = (Integer) font.getClass().getMethod("textWidth", byte[].class, int.class, int.class)
                .invoke(font, game.text(34).getBytes("ISO-8859-1"), -1, -1);
        Object badge = game.get("lockIcon");
        // posX and posY hold 8 fractional bits, so shifting right by 8 gives pixels.
        int x = badge.getClass().getField("posX").getInt(badge) >> 8;
        int y = badge.getClass().getField("posY").getInt(badge) >> 8;
        // The badge's x must equal the 128-pixel screen centre plus half the width of text 34: a
        // width of 60 gives (128 + 60) >> 1 = 94.
        assertEquals((128 + width) >> 1, x);
        assertEquals(game.getInt("menuTop") + 4 * game.getInt("itemHeight"), y);
        for (int item = 3; item <= 4; item++) {
            int[] pixel = new int[1];
            // Samples 4 pixels right of the badge's x on the rows of items 3 and 4; either of two
            // colours passes.
            screen.getRGB(pixel, 0, 1, x + 4, game.getInt("menuTop") + item * game.getInt("itemHeight"), 1, 1);
            int rgb = pixel[0] & 0xFFFFFF;
            assertTrue("badge colour at item " + item, rgb == 0xE03030 || rgb == 0xF0D020);
        }
        game.stop();
    }
}
