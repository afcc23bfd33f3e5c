/*
 * Follows a plain start from loading through the sound prompt and the title to the main menu,
 * checking the recorded states for the fade and for no splash.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest {
	@Test
	public void loadsThenShowsTheSoundPromptThenTheTitleThenTheMainMenu() throws Exception {
		Emulator.start();
		Emulator.await(40, 1, 20000L);
		assertTrue("passed through loading: " + Emulator.states, Emulator.states.contains(5));
		Emulator.key(Emulator.SELECT);
		Emulator.await(10, 20000L);
		assertTrue("presented-by fade first: " + Emulator.states, Emulator.states.contains(20));
		assertFalse("no splash without its property: " + Emulator.states, Emulator.states.contains(19));
		// The title moves on for any key, so Select here reaches the main menu.
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 2, 20000L);
	}
}
