import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class InfoLinkTest {
	@Test
	public void theInfoLinkOpensTheInfoUrlAndEndsTheGame() throws Exception {
		// The headless emulator answers platformRequest with an info message naming the URL.
		final List<String> messages = new ArrayList<String>();
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				synchronized (messages) {
					messages.add(text);
				}
			}
		});
		Emulator.start();
		Emulator.toMainMenu();

		// app.jad has MIDlet-Info-URL, so the main menu shows the link (text 166) above Exit.
		assertEquals(166, ((int[]) Emulator.get("menuItems"))[6]);
		for (int i = 0; i < 5; i++) {
			Emulator.key(Emulator.DOWN);
		}
		assertEquals(6, Emulator.getInt("currentIndex"));

		// The prompt opens on No, which goes back without a request.
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 16, 5000L);
		assertEquals(2, Emulator.getInt("currentIndex"));
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 2, 5000L);
		assertEquals(6, Emulator.getInt("currentIndex"));

		// Yes asks the platform for the URL, then the game ends itself.
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 16, 5000L);
		Emulator.key(Emulator.UP);
		Emulator.key(Emulator.SELECT);
		Emulator.awaitEnded(10000L);
		synchronized (messages) {
			assertTrue(messages.toString(),
					messages.size() > 0 && messages.get(0).endsWith("following URL: http://localhost:8765/info"));
		}
	}
}
