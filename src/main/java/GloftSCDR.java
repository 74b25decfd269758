import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSCDR extends MIDlet {
    public static c     game = null;
    public static GloftSCDR instance;
 
	public GloftSCDR() {
		instance = this;
	}

	/**
	 * The platform can call startApp again after a pause, so the game object is built only once
	 * and later calls take the resume path.
	 */
	public void startApp() {
		if (game == null) {
			game = new c(this, Display.getDisplay(this));
			game.b_10();
		} else {
			game.c_5();
		}
	}

	public void pauseApp() {
		c.a_9();
	}

	public void destroyApp(boolean unconditional) {
		c.d_3(); 
	}
}
