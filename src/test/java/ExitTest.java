import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class ExitTest {
	@Test
	public void theExitPromptEndsTheMidletFromTheMainMenuAndThePauseMenu() throws Exception {
		final List<String> messages = new ArrayList<String>();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				messages.add(text);
			}
		});
		// A .jad whose info URL is empty: no info link in the menu, and none is opened on exit.
		Emulator.start("MIDlet-Info-URL: ");
		Emulator.toMainMenu();
		assertFalse((Boolean) Emulator.get("hasInfoUrl"));

		// Down from Help passes over the hidden info link to Exit. No on the prompt goes back.
		for (int i = 0; i < 5; i++) {
			Emulator.key(Emulator.DOWN);
		}
		assertEquals(7, Emulator.getInt("currentIndex"));
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 17, 5000L);
		assertEquals(1, Emulator.getInt("currentIndex"));
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 2, 5000L);
		assertEquals(7, Emulator.getInt("currentIndex"));

		// From play, the pause menu's Exit opens the same prompt.
		for (int i = 0; i < 6; i++) {
			Emulator.key(Emulator.UP);
		}
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 3, 5000L);
		Emulator.key(Emulator.SELECT);
		Emulator.await(60, 20000L);
		PauseTest.pauseMenu();
		for (int i = 0; i < 5; i++) {
			Emulator.key(Emulator.DOWN);
		}
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 17, 5000L);
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.SELECT);
		// Yes silences the game and calls notifyDestroyed, which hands the emulator back to its
		// launcher.
		Emulator.awaitEnded(5000L);
		assertEquals(-1, Emulator.getInt("activePlayer"));
		for (String text : messages) {
			assertFalse(text, text.contains("following URL"));
		}
	}
}
