import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
	@BeforeClass
	public static void startUp() throws Exception {
		Emulator.start();
		Emulator.toMainMenu();
	}

	@Test
	public void a_theSettingsBestScoresTrophiesAndNamesComeBackFromTheSavedRecord() throws Exception {
		// The sound off and tap steering, chosen in the options.
		for (int i = 0; i < 3; i++) {
			Emulator.key(Emulator.DOWN);
		}
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 6, 5000L);
		Emulator.key(Emulator.SELECT);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.RIGHT);
		assertEquals(0, Emulator.getInt("soundMode"));
		assertEquals(1, Emulator.getInt("blinkPhase"));

		// Best scores, trophies and the online names as games and the name entry leave them.
		int[] counters = (int[]) Emulator.get("counters");
		byte[] trophies = (byte[]) Emulator.get("recordBytes");
		for (int i = 0; i < 6; i++) {
			counters[i] = 1111 * (i + 1);
		}
		for (int i = 0; i < 12; i++) {
			trophies[i] = (byte) (i % 3 == 0 ? 1 : 0);
		}
		Emulator.set("RemoteSync", "userId", "id7");
		Emulator.set("RemoteSync", "newName", "NEW NAME");
		Emulator.set("RemoteSync", "userName", "OLD NAME");
		Emulator.set("AppConfig", "hasNewName", true);
		call("saveSettings");

		// The record holds exactly the fields written: three strings, six ints, the twelve
		// trophy bytes, a boolean, three bytes and an int.
		ByteArrayInputStream record = (ByteArrayInputStream) call("loadSaveData");
		assertEquals(5 + 10 + 10 + 24 + 12 + 1 + 3 + 4, record.available());

		// A fresh start's values, then the loader's step 2 reads the record back.
		Emulator.set("AppConfig", "soundMode", 2);
		Emulator.set("AppConfig", "musicAllowed", true);
		Emulator.set("AppConfig", "musicOn", true);
		Emulator.set("AppConfig", "blinkPhase", 0);
		Emulator.set("AppConfig", "hasNewName", false);
		Emulator.set("RemoteSync", "userId", null);
		Emulator.set("RemoteSync", "newName", null);
		Emulator.set("RemoteSync", "userName", "");
		int[] savedCounters = counters.clone();
		byte[] savedTrophies = trophies.clone();
		java.util.Arrays.fill(counters, 0);
		java.util.Arrays.fill(trophies, (byte) 0);
		loadStep(2);
		assertArrayEquals(savedCounters, counters);
		assertArrayEquals(savedTrophies, trophies);
		assertEquals("id7", Emulator.get("RemoteSync", "userId"));
		assertEquals("NEW NAME", Emulator.get("RemoteSync", "newName"));
		assertEquals("OLD NAME", Emulator.get("RemoteSync", "userName"));
		assertEquals(true, Emulator.get("hasNewName"));
		assertEquals(1, Emulator.getInt("blinkPhase"));

		// Step 16 rebuilds the sound mode from the flags; the saved mode (off) survives it.
		loadStep(16);
		assertEquals(0, Emulator.getInt("soundMode"));
		assertEquals(false, Emulator.get("musicAllowed"));
		assertEquals(false, Emulator.get("musicOn"));
	}

	@Test
	public void b_aFailedSaveShowsTheErrorMessageUntilSelect() throws Exception {
		// The store loses record 1, so the save of reset records fails.
		RecordStore store = RecordStore.openRecordStore("PacmanCEJ2ME", false);
		store.deleteRecord(1);
		store.closeRecordStore();
		Emulator.await(40, 6, 5000L);
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.DOWN);
		assertEquals(3, Emulator.getInt("currentIndex"));
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 7, 5000L);
		Emulator.key(Emulator.SELECT);
		long end = System.currentTimeMillis() + 5000L;
		while (Emulator.getInt("errorFlag") != 2) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("errorFlag " + Emulator.getInt("errorFlag"));
			}
			Thread.sleep(10L);
		}
		// The message covers the screen in white on black.
		Image image = Image.createImage(360, 640);
		Emulator.type("AppConfig").getMethod("paint", Graphics.class).invoke(Emulator.get("instance"),
				image.getGraphics());
		int[] pixels = new int[360 * 20];
		image.getRGB(pixels, 0, 360, 0, 5, 360, 20);
		assertEquals(0xFF000000, pixels[359]);
		boolean text = false;
		for (int pixel : pixels) {
			text |= pixel == 0xFFFFFFFF;
		}
		assertTrue("message text", text);

		// The game stands still under it and other keys do nothing; Select takes it away and the
		// options go on.
		Emulator.key(Emulator.UP);
		assertEquals(2, Emulator.getInt("errorFlag"));
		Emulator.key(Emulator.SELECT);
		assertEquals(0, Emulator.getInt("errorFlag"));
		Emulator.await(40, 6, 5000L);
		assertEquals(3, Emulator.getInt("currentIndex"));
		Emulator.key(Emulator.UP);
		assertEquals(2, Emulator.getInt("currentIndex"));
	}

	@Test
	public void c_theSystemClosingTheMidletShutsTheGameDown() throws Exception {
		MIDletBridge.getMIDletAccess().destroyApp(true);
		assertEquals(0, Emulator.getInt("runState"));
		for (Object player : (Object[]) Emulator.get("players")) {
			assertEquals(null, player);
		}
	}

	// Runs one step of the start-up loader again.
	private static void loadStep(int step) throws Exception {
		Emulator.set("AppConfig", "loadStage", step - 1);
		call("runLoadStep");
	}

	private static Object call(String name) throws Exception {
		Method method = Emulator.type("AppConfig").getDeclaredMethod(name);
		method.setAccessible(true);
		return method.invoke(null);
	}
}
