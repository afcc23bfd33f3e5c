import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

public class LocalScoresTest {
	@Test
	public void theBestScoreOfEachModeShowsOnItsTab() throws Exception {
		Emulator.start();
		Emulator.toMainMenu();
		// A player name chosen earlier on the online screens leaves this flag clear, so the scores
		// entry opens the mode list of screen 24 instead of the name entry.
		Emulator.set("AppConfig", "hideSubtitle", false);
		// A best score in the third mode, as a finished game leaves it.
		((int[]) Emulator.get("counters"))[2] = 12345;

		// With the shipped server URL: scores, a mode, then Best scores opens that mode's tab.
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 24, 5000L);
		for (int i = 0; i < 3; i++) {
			Emulator.key(Emulator.DOWN);
		}
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 25, 5000L);
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 26, 5000L);
		assertTab(1);

		// Right and Left go through the six tabs; Left on the first wraps to the last.
		Emulator.key(Emulator.RIGHT);
		assertTab(2);
		for (int i = 0; i < 3; i++) {
			Emulator.key(Emulator.LEFT);
		}
		assertTab(5);
		Emulator.key(Emulator.RIGHT);
		assertTab(0);

		// Back retraces the screens to the main menu.
		Emulator.key(-7);
		Emulator.await(40, 25, 5000L);
		Emulator.key(-7);
		Emulator.await(40, 24, 5000L);
		Emulator.key(-7);
		Emulator.await(40, 2, 5000L);

		// Without a server URL, load step 16 makes the main menu's entry Best scores (text 70),
		// which opens the local list of screen 32; its rows open the tabs directly.
		Emulator.set("RemoteSync", "serverUrl", null);
		Emulator.set("AppConfig", "loadStage", 15);
		Method step = Emulator.type("AppConfig").getDeclaredMethod("runLoadStep");
		step.setAccessible(true);
		step.invoke(null);
		assertEquals(70, ((int[]) Emulator.get("menuItems"))[3]);
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 32, 5000L);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 26, 5000L);
		assertTab(2);
		Emulator.key(-7);
		Emulator.await(40, 32, 5000L);
		Emulator.key(-7);
		Emulator.await(40, 2, 5000L);
	}

	// The tab shown and the best score it draws under its title (the mode's, eight digits).
	private static void assertTab(int mode) throws Exception {
		assertEquals(mode, Emulator.getInt("levelRow"));
		assertEquals(String.format("%08d", ((int[]) Emulator.get("counters"))[mode]), drawnScore());
	}

	// The digits a paint on this thread draws: for one paint the digit sprite is one that notes
	// the frames it is set to, last digit first.
	private static String drawnScore() throws Exception {
		final Thread reader = Thread.currentThread();
		final StringBuilder digits = new StringBuilder();
		Object sprite = Emulator.get("digitSprite");
		Emulator.set("AppConfig", "digitSprite", new Sprite(Image.createImage(140, 14), 10, 14) {
			public void setFrame(int frame) {
				super.setFrame(frame);
				if (Thread.currentThread() == reader) {
					digits.insert(0, frame);
				}
			}
		});
		Emulator.pixels(0, 0, 1, 1);
		Emulator.set("AppConfig", "digitSprite", sprite);
		return digits.toString();
	}
}
