import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {
	static final int N = 78;

	@Test
	public void theSoundItemsAndTheNKeyCycleTheSoundModeInTheMenusAndInPlay() throws Exception {
		Emulator.start();
		Emulator.await(40, 1, 20000L);

		// The sound prompt opens on Continue with the sound on. Its Sound item cycles the mode
		// with Select and with Left and Right, and the music flag follows it.
		assertEquals(2, Emulator.getInt("currentIndex"));
		assertMode(2);
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.SELECT);
		assertMode(0);
		Emulator.key(Emulator.RIGHT);
		assertMode(2);
		Emulator.key(Emulator.LEFT);
		assertMode(0);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.SELECT);

		// On the title N is not taken as the sound key: the mode stays and the title goes on as it
		// does for any key.
		Emulator.await(10, 20000L);
		Emulator.key(N);
		Emulator.await(40, 2, 20000L);
		assertMode(0);

		// In the main menu N turns the sound on and shows the mode; the indicator hides 3 s after
		// the last press.
		Emulator.key(N);
		assertMode(2);
		assertTrue((Boolean) Emulator.get("showSoundMode"));
		Emulator.set("AppConfig", "soundModeShownTime", System.currentTimeMillis() - 3001L);
		awaitFlag("showSoundMode", false);
		// N again turns it off.
		Emulator.key(N);
		assertMode(0);

		// In play with the sound off no music starts. N starts the looping music and shows the
		// indicator; N again stops it.
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 3, 5000L);
		Emulator.key(Emulator.SELECT);
		Emulator.awaitPlay();
		assertEquals(-1, Emulator.getInt("activePlayer"));
		Emulator.key(N);
		assertMode(2);
		assertTrue((Boolean) Emulator.get("showSoundMode"));
		int slot = Emulator.getInt("activePlayer");
		assertTrue("music slot " + slot, slot >= 0);
		assertEquals(32768, ((int[]) Emulator.get("playerSoundIds"))[slot]);
		assertEquals(-1, ((int[]) Emulator.get("playerCounts"))[slot]);
		Emulator.key(N);
		assertMode(0);
		assertEquals(-1, Emulator.getInt("activePlayer"));
		assertEquals(0, ((int[]) Emulator.get("playerCounts"))[slot]);

		// Over the game the pause menu's Sound item changes the mode but starts nothing, and play
		// resumes with that mode.
		PauseTest.pauseMenu();
		for (int i = 0; i < 2; i++) {
			Emulator.key(Emulator.DOWN);
		}
		Emulator.key(Emulator.SELECT);
		assertMode(2);
		assertEquals("no music over the pause menu", -1, Emulator.getInt("activePlayer"));
		for (int i = 0; i < 2; i++) {
			Emulator.key(Emulator.UP);
		}
		Emulator.key(Emulator.SELECT);
		Emulator.await(60, 5000L);
		assertMode(2);
	}

	// The mode and the two flags that applySoundMode derives from it. In play the flags are
	// briefly both on while cycleSoundMode restarts the music, so this waits for them to settle.
	private static void assertMode(int mode) throws Exception {
		long end = System.currentTimeMillis() + 2000L;
		while (Emulator.getInt("soundMode") != mode || !Emulator.get("musicAllowed").equals(mode == 2)
				|| !Emulator.get("effectsOn").equals(mode == 1)) {
			if (System.currentTimeMillis() > end) {
				assertEquals(mode, Emulator.getInt("soundMode"));
				assertEquals(mode == 2, Emulator.get("musicAllowed"));
				assertEquals(mode == 1, Emulator.get("effectsOn"));
			}
			Thread.sleep(10L);
		}
	}

	private static void awaitFlag(String name, boolean value) throws Exception {
		long end = System.currentTimeMillis() + 2000L;
		while (!Emulator.get(name).equals(value)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError(name + " is not " + value);
			}
			Thread.sleep(10L);
		}
	}
}
