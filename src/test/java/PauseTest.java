import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

public class PauseTest {
	@BeforeClass
	public static void startUp() throws Exception {
		Emulator.start();
		Emulator.toMainMenu();
	}

	// From the main menu into the first mode's play.
	static void play() throws Exception {
		Emulator.await(40, 2, 10000L);
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 3, 10000L);
		Emulator.key(Emulator.SELECT);
		Emulator.awaitPlay();
	}

	// Opens the pause menu with the Back soft key. While the music switch of the run is latched,
	// the trophies open on top of it first, and Back uncovers it.
	static void pauseMenu() throws Exception {
		Emulator.key(-7);
		long end = System.currentTimeMillis() + 5000L;
		while (Emulator.state() != 40 && System.currentTimeMillis() < end) {
			Thread.sleep(10L);
		}
		if (Emulator.getInt("currentScreen") == 4) {
			Emulator.key(-7);
		}
		Emulator.await(40, 18, 5000L);
	}

	// Back to the main menu through the pause menu's quit item.
	static void quit() throws Exception {
		pauseMenu();
		for (int i = 0; i < 4; i++) {
			Emulator.key(Emulator.DOWN);
		}
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 19, 5000L);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 2, 10000L);
	}

	@Test
	public void thePauseMenuResumesRestartsAndQuits() throws Exception {
		play();

		// The Back soft key opens the pause menu over the game and stops the music; Resume goes
		// back to play, and the music with it.
		pauseMenu();
		assertNotNull(Emulator.get("gameScreen"));
		assertFalse(musicPlays());
		Emulator.key(Emulator.SELECT);
		Emulator.await(60, 5000L);
		Emulator.awaitPlay();
		long end = System.currentTimeMillis() + 2000L;
		while (!musicPlays() && System.currentTimeMillis() < end) {
			Thread.sleep(10L);
		}
		assertTrue("music after Resume", musicPlays());

		// So does the on-screen pause button at the bottom right. Restart asks first: No returns to
		// the pause menu, Yes starts the session again.
		Emulator.tap(340, 620);
		end = System.currentTimeMillis() + 5000L;
		while (Emulator.state() != 40 && System.currentTimeMillis() < end) {
			Thread.sleep(10L);
		}
		if (Emulator.getInt("currentScreen") == 4) {
			Emulator.key(-7);
		}
		Emulator.await(40, 18, 5000L);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 20, 5000L);
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 18, 5000L);
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 20, 5000L);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.SELECT);
		Emulator.await(60, 5000L);
		Emulator.awaitPlay();
		assertEquals(0L, ((Number) PlayTest.field(Emulator.get("SoundPlayer", "session"), "score")).longValue());

		// Quit to the menu asks too; Yes ends the session and shows the main menu.
		quit();
		assertNull(Emulator.get("gameScreen"));
	}

	// The looping music (sound 32768) holds the music slot, which silencing clears.
	static boolean musicPlays() throws Exception {
		int slot = Emulator.getInt("activePlayer");
		return slot >= 0 && ((int[]) Emulator.get("playerSoundIds"))[slot] == 32768;
	}

	@Test
	public void hidingTheCanvasFreezesTheGameUntilATap() throws Exception {
		play();

		// The system shows another screen: hideNotify pauses, and the game time stands still.
		Displayable canvas = Emulator.display().getCurrent();
		Emulator.display().setCurrent(new Form("call"));
		Thread.sleep(300L);
		assertEquals(2, Emulator.getInt("runState") & 2);
		long elapsed = ((Number) Emulator.get("SoundPlayer", "elapsedTime")).longValue();
		Emulator.display().setCurrent(canvas);
		Thread.sleep(1000L);
		assertEquals(elapsed, ((Number) Emulator.get("SoundPlayer", "elapsedTime")).longValue());

		// A tap brings it back.
		Emulator.tap(180, 320);
		assertEquals(0, Emulator.getInt("runState") & 2);
		Emulator.awaitPlay();
		Thread.sleep(1000L);
		assertTrue(((Number) Emulator.get("SoundPlayer", "elapsedTime")).longValue() > elapsed);
		quit();
	}
}
