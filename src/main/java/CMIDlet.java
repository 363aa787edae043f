/*
 * Creates one MainCanvas on first start and makes it the current screen. Static fields expose the
 * running instance and that canvas to other code.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class CMIDlet extends MIDlet {
	public Display display;
	
	public static CMIDlet instance = null;
	public static MainCanvas gameScreen = null;
	
	public CMIDlet() {
        super();
		instance = this;
	}

	public final void destroyApp(boolean flag) {
    }

	public final void startApp() throws MIDletStateChangeException {
		// The canvas and Display are created only once, so resuming after a pause shows the same
		// canvas again.
		if (gameScreen == null) {
			gameScreen = new MainCanvas();
		}
		if (display == null) {
			display = Display.getDisplay(this);
		}
		display.setCurrent(gameScreen);
	}

	public final void pauseApp() {
    }
}
