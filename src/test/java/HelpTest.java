import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class HelpTest {
	// Text ids of the seven pages, screens 9 to 15.
	static final int[] PAGES = {131, 132, 133, 134, 168, 136, 137};

	@Test
	public void theHelpPagesOpenScrollAndShowTheirPictures() throws Exception {
		Emulator.start();
		Emulator.toMainMenu();
		for (int i = 0; i < 4; i++) {
			Emulator.key(Emulator.DOWN);
		}
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 8, 5000L);
		// The pictures the pages name are loaded with the help menu.
		assertNotNull(Emulator.get("pendingImage"));
		assertNotNull(((Object[]) Emulator.get("frames"))[81]);

		// The shipped pages fit on the screen, so the first one is made longer than a screen for
		// this test: its own text three times, then a line naming picture 3, then the text again.
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		byte[] text = (byte[]) call("getText", 131);
		for (int i = 0; i < 3; i++) {
			page.write(text);
			page.write(254);
		}
		page.write((byte[]) call("encodeText", "#image:3"));
		page.write(254);
		page.write(text);
		((byte[][]) Emulator.get("texts"))[131] = page.toByteArray();

		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 9, 5000L);
		int last = Emulator.getInt("levelCount") - Emulator.getInt("maxRows");
		assertTrue("rows past the screen: " + last, last > 0);
		int[] top = paint();

		// Up at the top stays there. Down scrolls (a row for each frame it is held) and stops at
		// the last row; Up scrolls back.
		Emulator.key(Emulator.UP);
		assertEquals(0, Emulator.getInt("firstRow"));
		Emulator.key(Emulator.DOWN);
		assertTrue("scrolled", Emulator.getInt("firstRow") > 0);
		assertFalse("scrolled text", Arrays.equals(top, paint()));
		for (int i = 0; i < last && Emulator.getInt("firstRow") < last; i++) {
			Emulator.key(Emulator.DOWN);
		}
		Emulator.key(Emulator.DOWN);
		assertEquals(last, Emulator.getInt("firstRow"));
		// The picture line is in view and is drawn as a picture.
		paint();
		Emulator.key(Emulator.UP);
		assertTrue("scrolled back", Emulator.getInt("firstRow") < last);

		// Back returns to the menu on the same entry; every other entry opens its page.
		for (int i = 0; i < PAGES.length; i++) {
			if (i > 0) {
				Emulator.key(Emulator.DOWN);
				Emulator.key(Emulator.SELECT);
				Emulator.await(40, 9 + i, 5000L);
			}
			assertEquals(PAGES[i], Emulator.getInt("textId"));
			Emulator.key(-7);
			Emulator.await(40, 8, 5000L);
			assertEquals(i + 1, Emulator.getInt("currentIndex"));
		}

		// Leaving help for the main menu frees the pictures.
		Emulator.key(-7);
		Emulator.await(40, 2, 5000L);
		assertNull(Emulator.get("pendingImage"));
		assertNull(((Object[]) Emulator.get("frames"))[81]);
	}

	private static Object call(String name, Object argument) throws Exception {
		Method method = Emulator.type("AppConfig").getDeclaredMethod(name,
				argument instanceof Integer ? int.class : argument.getClass());
		method.setAccessible(true);
		return method.invoke(null, argument);
	}

	// Paints the screen with the game's own paint and returns its pixels.
	private static int[] paint() throws Exception {
		Image image = Image.createImage(360, 640);
		Emulator.type("AppConfig").getMethod("paint", Graphics.class).invoke(Emulator.get("instance"),
				image.getGraphics());
		int[] pixels = new int[360 * 640];
		image.getRGB(pixels, 0, 360, 0, 0, 360, 640);
		return pixels;
	}
}
