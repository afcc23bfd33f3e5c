import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class PlayTest {
	@Test
	public void aChosenModePlaysToItsLastLifeAndItsBestScoreComesBackAfterARestart() throws Exception {
		Emulator.start();
		Emulator.toMainMenu();
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 3, 10000L);
		// The second of the six modes.
		Emulator.key(Emulator.DOWN);
		Emulator.key(Emulator.SELECT);
		Emulator.await(60, 20000L);
		// configureMode(1)'s settings reached the play session.
		assertEquals(10, ((Number) Emulator.get("SoundPlayer", "durationMinutes")).intValue());
		assertEquals(117, ((Number) Emulator.get("SoundPlayer", "startAngle")).intValue());
		assertEquals(1, ((Number) Emulator.get("SoundPlayer", "stageIndex")).intValue());
		assertEquals(75, ((int[]) Emulator.get("SoundPlayer", "seedValues"))[0]);
		Emulator.awaitPlay();
		Object session = Emulator.get("SoundPlayer", "session");
		// Ten minutes, less the 1 ms that durations of ten minutes or more lose.
		assertEquals(599999L, ((Number) field(session, "levelDurationMs")).longValue());

		// The player moves by the direction keys and eats dots; the ghosts move.
		Object player = field(session, "playerSprite");
		Object ghost = ((Object[]) field(session, "ghostSprites"))[0];
		int playerX = (Integer) field(player, "x");
		int ghostX = (Integer) field(ghost, "x");
		int ghostY = (Integer) field(ghost, "y");
		Emulator.key(Emulator.LEFT);
		long end = System.currentTimeMillis() + 10000L;
		while (((Number) field(session, "score")).longValue() == 0L && System.currentTimeMillis() < end) {
			Thread.sleep(20L);
		}
		assertTrue("score " + field(session, "score"), ((Number) field(session, "score")).longValue() > 0L);
		assertNotEquals(playerX, ((Integer) field(player, "x")).intValue());
		assertTrue("ghost moved", (Integer) field(ghost, "x") != ghostX || (Integer) field(ghost, "y") != ghostY);

		// A swipe up turns the player up.
		Emulator.awaitPlay();
		Emulator.swipe(180, 320, 180, 200);
		assertEquals(8, ((Number) PlayTest.field(Emulator.get("SoundPlayer", "inputState"), "direction")).intValue());

		// Left alone, the player is caught by the ghosts until its lives run out, well before the
		// trial limit: the session ends, the game returns to the menus with the trophies on top, and
		// the mode's best score is recorded and saved.
		Emulator.await(40, 4, 150000L);
		int best = ((int[]) Emulator.get("counters"))[1];
		assertTrue("best " + best, best > 0);

		// A restart of the game reads the saved best score back.
		Emulator.restart();
		Emulator.toMainMenu();
		assertEquals(best, ((int[]) Emulator.get("counters"))[1]);
	}

	static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
}
