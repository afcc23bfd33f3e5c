/*
 * Runs the game as a MIDlet: the first startApp creates, shows and runs one shared AppConfig
 * canvas, later calls only show it again, and pause and destroy are passed on to AppConfig.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class PACMANCE extends MIDlet {
	private static AppConfig gameCanvas;
	private static Display display;

	public final void startApp() {
		if (gameCanvas == null) {
			display = Display.getDisplay(this);
			gameCanvas = new AppConfig(this, display);
			display.setCurrent(gameCanvas);
			gameCanvas.run();
		} else {
			display = Display.getDisplay(this);
			display.setCurrent(gameCanvas);
		}
	}

	public final void pauseApp() {
		if (AppConfig.runState <= 0 && gameCanvas != null) {
			AppConfig.pause();
		}
	}

	public final void destroyApp(boolean unconditional) {
		if (gameCanvas != null) {
			AppConfig.shutdown();
		}
	}
}
