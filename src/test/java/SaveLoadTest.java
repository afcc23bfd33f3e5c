import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
	public void a_theSettingsAndNamesComeBackAfterASaveAndARestart() throws Exception {
		// The online names as the name entry leaves them, the sound off by the N key, and tap
		// steering chosen in the options.
		Emulator.set("RemoteSync", "userId", "id7");
		Emulator.set("RemoteSync", "newName", "NEW NAME");
		Emulator.set("RemoteSync", "userName", "OLD NAME");
		Emulator.set("AppConfig", "hasNewName", true);
		Emulator.key(SoundTest.N);
		assertEquals(0, Emulator.getInt("soundMode"));
		for (int i = 0; i < 3; i++) {
			Emulator.key(Emulator.DOWN);
		}
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 6, 5000L);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.RIGHT);
		assertEquals(1, Emulator.getInt("inputMode"));

		// Reset records saves them all; a restart of the game reads them back, and the loader's
		// later step that rebuilds the sound mode from the flags keeps it off.
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 7, 5000L);
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 6, 5000L);
		Emulator.restart();
		Emulator.toMainMenu();
		assertEquals("id7", Emulator.get("RemoteSync", "userId"));
		assertEquals("NEW NAME", Emulator.get("RemoteSync", "newName"));
		assertEquals("OLD NAME", Emulator.get("RemoteSync", "userName"));
		assertEquals(true, Emulator.get("hasNewName"));
		assertEquals(1, Emulator.getInt("inputMode"));
		assertEquals(0, Emulator.getInt("soundMode"));
		assertEquals(false, Emulator.get("musicAllowed"));
		assertEquals(false, Emulator.get("effectsOn"));
	}

	@Test
	public void b_aFailedSaveShowsTheErrorMessageUntilSelect() throws Exception {
		// The store loses record 1, so the save of reset records fails.
		RecordStore store = RecordStore.openRecordStore("PacmanCEJ2ME", false);
		store.deleteRecord(1);
		store.closeRecordStore();
		for (int i = 0; i < 3; i++) {
			Emulator.key(Emulator.DOWN);
		}
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 6, 5000L);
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
}
