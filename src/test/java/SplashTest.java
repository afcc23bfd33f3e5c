/*
 * Starts the game with the splash property set, then checks the order of the recorded states up to
 * the title.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SplashTest {
	@Test
	public void splashShowsWhenItsPropertyIsSet() throws Exception {
		Emulator.start("Enable-Anniversary-Splash: true");
		Emulator.await(40, 1, 20000L);
		Emulator.key(Emulator.SELECT);
		Emulator.await(10, 20000L);
		int splash = Emulator.states.indexOf(19);
		assertTrue("splash shown: " + Emulator.states, splash >= 0);
		// lastIndexOf lets a fade before the splash pass, as long as one also follows it.
		assertTrue("then the presented-by fade: " + Emulator.states, Emulator.states.lastIndexOf(20) > splash);
	}
}
