/*
 * MIDlet lifecycle hooks drive one static Physics game; pause and destroy forward to Physics'
 * static methods.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSCDR extends MIDlet {
    public static Physics     game = null;
    public static GloftSCDR instance;
 
	public GloftSCDR() {
		instance = this;
	}

	public void startApp() {
		// First start builds and starts the game; later resumes only refresh it.
		if (game == null) {
			game = new Physics(this, Display.getDisplay(this));
			game.startGame();
		} else {
			game.refreshOnResume();
		}
	}

	public void pauseApp() {
		Physics.pause();
	}

	public void destroyApp(boolean unconditional) {
		Physics.stopGame(); 
	}
}
