import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrialTest {
	@Test
	public void pastTheTrialTimeTheScoreIsRecordedAndSaved() throws Exception {
		Emulator.start("TRIAL_TIME_LIMIT: 2");
		Emulator.toMainMenu();
		// Buy-Full-Version-URL sets the trial flag; the limit comes from the property.
		assertTrue((Boolean) Emulator.get("gameOver"));
		assertEquals(2000, Emulator.getInt("timeoutMillis"));
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 3, 10000L);
		Emulator.key(Emulator.SELECT);
		Emulator.awaitPlay();
		Object session = Emulator.get("SoundPlayer", "session");
		assertEquals(0, ((int[]) Emulator.get("counters"))[0]);
		long end = System.currentTimeMillis() + 20000L;
		while (((int[]) Emulator.get("counters"))[0] == 0 && System.currentTimeMillis() < end) {
			Thread.sleep(20L);
		}
		assertTrue("recorded", ((int[]) Emulator.get("counters"))[0] > 0);

		// The game, still playing, is closed and started again: the record holds the score of the
		// last frame.
		Emulator.restart();
		Emulator.toMainMenu();
		assertEquals(((Number) PlayTest.field(session, "score")).intValue(), ((int[]) Emulator.get("counters"))[0]);
	}
}
