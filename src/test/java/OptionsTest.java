import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class OptionsTest {
	@Test
	public void theOptionsSetTheSoundAndTheInputModeAndResetTheRecords() throws Exception {
		Emulator.start();
		Emulator.toMainMenu();

		// Everything by taps: the options entry of the main menu, then the rows of screen 6.
		tapEntry(3);
		Emulator.await(40, 6, 5000L);
		tapEntry(0);
		assertEquals(0, Emulator.getInt("soundMode"));
		assertEquals(false, Emulator.get("musicAllowed"));
		tapEntry(0);
		assertEquals(2, Emulator.getInt("soundMode"));

		// The input row switches between swipe (text 61) and tap (text 62, shown while inputMode
		// is 1) and back.
		assertEquals(0, Emulator.getInt("inputMode"));
		tapEntry(1);
		assertEquals(1, Emulator.getInt("inputMode"));
		tapEntry(1);
		assertEquals(0, Emulator.getInt("inputMode"));

		// Records as finished games leave them.
		int[] counters = (int[]) Emulator.get("counters");
		byte[] trophies = (byte[]) Emulator.get("trophies");
		for (int i = 0; i < 6; i++) {
			counters[i] = 1000 * (i + 1);
		}
		trophies[0] = 1;
		trophies[11] = 1;

		// Reset records answered with Back leaves them.
		tapEntry(2);
		Emulator.await(40, 7, 5000L);
		Emulator.tap(280, 620);
		Emulator.await(40, 6, 5000L);
		assertEquals(3000, counters[2]);
		assertEquals(1, trophies[11]);

		// Answered with OK it zeroes the best scores and the trophies and goes back.
		tapEntry(2);
		Emulator.await(40, 7, 5000L);
		Emulator.tap(80, 620);
		Emulator.await(40, 6, 5000L);
		assertArrayEquals(new int[6], counters);
		assertArrayEquals(new byte[12], trophies);
		assertEquals(0, Emulator.getInt("errorFlag"));
	}

	// Taps the middle of the n-th touch area of the current screen, once the frame loop has laid
	// them out.
	private static void tapEntry(int n) throws Exception {
		Thread.sleep(150L);
		long end = System.currentTimeMillis() + 2000L;
		while (!(Boolean) Emulator.get("buttonsBuilt") || ((Object[]) Emulator.get("buttons")).length <= n) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no touch area " + n);
			}
			Thread.sleep(10L);
		}
		Object slot = ((Object[]) Emulator.get("buttons"))[n];
		Emulator.tap(slotField(slot, "x") + slotField(slot, "width") / 2,
				slotField(slot, "y") + slotField(slot, "height") / 2);
	}

	private static int slotField(Object slot, String name) throws Exception {
		Field field = slot.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.getInt(slot);
	}
}
