import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class ThePooh extends MIDlet {
	public boolean wapEnabled = true;
	/**
	 * Holds the first instance started, so static exitApp can reach it and startApp knows whether
	 * setup has already run.
	 */
	static ThePooh _this = null;

	public void startApp() {
		// Setup runs only once, so a restart after pauseApp keeps the existing canvas and game
		// state.
		if (null == _this) {
			_this = this;

			// A missing property or any value other than exactly "TRUE" turns this off, overriding
			// the field's true default.
			wapEnabled = "TRUE".equals(getAppProperty("WapEnabled"));
			getAppProperty("WapURL");

			gameCanvas = new GameCanvas();

			gameCanvas.version = getAppProperty("MIDlet-Version");

			String soundValue;
			// A missing property keeps the canvas's default, and only an exact "ON" enables the
			// flag.
			if ((soundValue = getAppProperty("Default-Sound")) != null) {
				gameCanvas.soundOn = (soundValue.compareTo("ON") == 0);
			}
			if ((soundValue = getAppProperty("Sound-Support")) != null) {
				gameCanvas.soundSupport = (soundValue.compareTo("ON") == 0);
			}
			Display.getDisplay(this).setCurrent(gameCanvas);

			gameCanvas.start();
		}
	}

	GameCanvas gameCanvas = null;

	/**
	 * This depends on startApp having already created the canvas and its game.
	 */
	public void pauseApp() {
		GameCanvas.keyPending = false;
		gameCanvas.paused = true;
		gameCanvas.game.sound.stopSound();
	}

	public void destroyApp(boolean unconditional) {
	}

	public static void exitApp() {
		if (_this != null) {
			_this.destroyApp(false);
			_this.notifyDestroyed();
		}
	}

	public final void quit() {
		try {
			notifyDestroyed();
		} catch (Exception e) {
		}
	}

}// end of class
