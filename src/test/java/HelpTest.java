import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import org.junit.Test;

public class HelpTest {
	// Text ids of the seven pages, screens 9 to 15.
	static final int[] PAGES = {131, 132, 133, 134, 168, 136, 137};

	@Test
	public void theHelpPagesOpenWithTheKeyLegendAndVersion() throws Exception {
		Emulator.start();
		Emulator.toMainMenu();
		for (int i = 0; i < 4; i++) {
			Emulator.key(Emulator.DOWN);
		}
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 8, 5000L);
		// The pictures the pages name are loaded with the help menu.
		assertNotNull(Emulator.get("imageMarker"));
		assertNotNull(((Object[]) Emulator.get("frames"))[81]);

		// The controls page holds the key legend and the about page the version, both spliced
		// into the page texts by getText from the fragments the game builds.
		assertEquals("Keys\nW - Up\nZ - Down\nA - Left\nD - Right\nS - Select\nN - Sound on or off\nB - Back\n"
				+ "On a touch screen, swipe or tap to steer.", call("getTextString", 132));
		assertEquals("Maze, a maze chase game.\nVersion: 1.0.0", call("getTextString", 137));

		// Each entry opens its page; Back returns to the menu on the same entry.
		for (int i = 0; i < PAGES.length; i++) {
			if (i > 0) {
				Emulator.key(Emulator.DOWN);
			}
			Emulator.key(Emulator.SELECT);
			Emulator.await(40, 9 + i, 5000L);
			assertEquals(PAGES[i], Emulator.getInt("textId"));
			Emulator.key(-7);
			Emulator.await(40, 8, 5000L);
			assertEquals(i + 1, Emulator.getInt("currentIndex"));
		}

		// Leaving help for the main menu frees the pictures.
		Emulator.key(-7);
		Emulator.await(40, 2, 5000L);
		assertNull(Emulator.get("imageMarker"));
		assertNull(((Object[]) Emulator.get("frames"))[81]);
	}

	private static Object call(String name, Object argument) throws Exception {
		Method method = Emulator.type("AppConfig").getDeclaredMethod(name,
				argument instanceof Integer ? int.class : argument.getClass());
		method.setAccessible(true);
		return method.invoke(null, argument);
	}
}
