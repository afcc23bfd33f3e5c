import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartUpTest {
	@Test
	public void midletStartsAndReachesLoading() throws Exception {
		Emulator.start();
		long end = System.currentTimeMillis() + 10000L;
		while (Emulator.state() < 5 && System.currentTimeMillis() < end) {
			Thread.sleep(20L);
		}
		assertTrue("state " + Emulator.state(), Emulator.state() >= 5);
	}
}
