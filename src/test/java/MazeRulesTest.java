import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The maze's rules on the shipped maze, in one game of the first mode. Each case puts the player
 * or a ghost next to its target on the live session while the world is held still, then lets the
 * game's own loop act. Grid cells are half tiles: cell (col, row) is centred on pixel (col * 8,
 * row * 8). The timer case ends the game, so it runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MazeRulesTest {
	private static final int LEFT = 0;

	/** Every transitionKind the session has been seen in, in order. */
	private static final List<Integer> transitions = new ArrayList<Integer>();

	private static Object game;

	/** view.currentTime when the world was last held still; 0 while it runs. */
	private static long heldSince;

	@BeforeClass
	public static void startAGame() throws Exception {
		Emulator.start();
		Emulator.toMainMenu();
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 3, 20000L);
		Emulator.key(Emulator.SELECT);
		Emulator.await(60, 60000L);
		Thread sampler = new Thread() {
			public void run() {
				while (true) {
					try {
						Object session = Emulator.get("SoundPlayer", "session");
						if (session != null) {
							int kind = getInt(session, "transitionKind");
							synchronized (transitions) {
								if (transitions.isEmpty() || transitions.get(transitions.size() - 1) != kind) {
									transitions.add(kind);
								}
							}
						}
						Thread.sleep(2L);
					} catch (Exception e) {
						return;
					}
				}
			}
		};
		sampler.setDaemon(true);
		sampler.start();
		Emulator.awaitPlay();
		game = Emulator.get("SoundPlayer", "session");
	}

	@Test
	public void contactWithAGhostCostsALife() throws Exception {
		Emulator.awaitPlay();
		int ghost = -1;
		long end = System.currentTimeMillis() + 60000L;
		while (ghost < 0) {
			assertTrue("no ghost left the house", System.currentTimeMillis() < end);
			if (hold()) {
				ghost = ghostIn(1);
				if (ghost < 0) {
					release(true);
					Thread.sleep(200L);
				}
			}
		}
		Object player = get(game, "playerState");
		int lives = getInt(player, "lives");
		int seen = transitions.size();
		putGhostOnPlayer(ghost);
		release(true);
		awaitTransition(seen, 1);
		awaitValue(player, "lives", lives - 1, 10000L);
		Emulator.awaitPlay();
		assertEquals("one life lost, play goes on", lives - 1, getInt(player, "lives"));
	}

	@Test
	public void dotsAndPowerPelletsScoreAndAFrightenedGhostIsEaten() throws Exception {
		Emulator.awaitPlay();
		// The dots at the left end of rows 10 and 18, and the power pellets at the left end of rows
		// 2 and 26, each with a wall to its left, so the player stops on it.
		int row = walkLeftOntoItem(1, 10, 18);
		assertEquals("dot eaten", 0, item(2, row));

		row = walkLeftOntoItem(2, 2, 26);
		assertEquals("power pellet eaten", 0, item(2, row));
		assertTrue("power on", (Boolean) get(game, "powerActive"));
		Object[] ghosts = (Object[]) get(game, "ghosts");
		for (int g = 0; g < ghosts.length; g++) {
			assertEquals("ghost " + g + " frightened", 2, getInt(ghosts[g], "phase"));
		}

		assertTrue("held after the pellet", hold());
		int ghost = ghostIn(2);
		long score = getLong(game, "score");
		int seen = transitions.size();
		putGhostOnPlayer(ghost);
		release(true);
		// The transition is set after the points, so they are in once it is seen.
		awaitTransition(seen, 2);
		assertEquals("ghost eaten", 3, getInt(ghosts[ghost], "phase"));
		long points = getLong(game, "lastGhostPoints");
		assertEquals("first ghost of a power pellet", 400L, points);
		assertEquals("score", score + points, getLong(game, "score"));
		Emulator.awaitPlay();
	}

	@Test
	public void aTurnAskedOnTheWayIsMarkedAtTheFirstCellAheadThatOpensIt() throws Exception {
		Emulator.awaitPlay();
		while (!hold()) {
			// a transition began meanwhile; hold again once play is back
		}
		// Heading left along row 2 from column 14, Down first opens at column 10.
		putPlayer(14, 2, LEFT);
		Emulator.key(Emulator.DOWN);
		long end = System.currentTimeMillis() + 10000L;
		while (((Number) Emulator.get("SoundPlayer", "lastInput")).intValue() != 2) {
			assertTrue("Down not taken", System.currentTimeMillis() < end);
			Thread.sleep(5L);
		}
		Object player = get(game, "playerState");
		assertEquals("Down queued", 1, getInt(player, "queuedDirection"));
		assertEquals("turn column", 10, getInt(player, "turnCol"));
		assertEquals("turn row", 2, getInt(player, "turnRow"));
		release(true);
	}

	@Test
	public void timeUpEndsTheGame() throws Exception {
		Emulator.awaitPlay();
		int seen = transitions.size();
		long duration = getLong(game, "levelDurationMs");
		long end = System.currentTimeMillis() + 20000L;
		while (getInt(game, "transitionKind") < 252) {
			assertTrue("no time-up: " + transitions, System.currentTimeMillis() < end);
			setField(Emulator.type("SoundPlayer"), null, "elapsedTime", duration);
			Thread.sleep(100L);
		}
		end = System.currentTimeMillis() + 60000L;
		while (Emulator.get("SoundPlayer", "session") != null) {
			assertTrue("session still open: " + transitions, System.currentTimeMillis() < end);
			Thread.sleep(20L);
		}
		List<Integer> kinds = since(seen);
		kinds = kinds.subList(kinds.indexOf(252), kinds.size());
		assertEquals("banner, fade, exit", "[252, 253, 254, 255]", kinds.toString());
		Emulator.await(40, 30000L);
	}

	// Holds the player and the ghosts still with the two flags a caught player sets, and waits two
	// sub-steps so no frame is half way through. False when a transition began meanwhile: the
	// game then releases the flags itself.
	private static boolean hold() throws Exception {
		Object view = get(game, "view");
		setField(game, "clockPaused", true);
		setField(game, "ghostAiPaused", true);
		if (heldSince == 0L) {
			heldSince = getLong(view, "currentTime");
		}
		for (int n = 0; n < 2; n++) {
			long time = getLong(view, "currentTime");
			long end = System.currentTimeMillis() + 10000L;
			while (getLong(view, "currentTime") == time) {
				assertTrue("game clock stopped", System.currentTimeMillis() < end);
				Thread.sleep(1L);
			}
		}
		if (getInt(game, "transitionKind") != 0) {
			heldSince = 0L;
			Emulator.awaitPlay();
			return false;
		}
		return true;
	}

	// Lets the player go, and the ghosts too when asked; the ghosts' move anchors are shifted by
	// the held span as accumulateTimers does, so they go on from where they stood.
	private static void release(boolean ghosts) throws Exception {
		if (ghosts) {
			long span = getLong(get(game, "view"), "currentTime") - heldSince;
			for (Object sprite : (Object[]) get(game, "ghostSprites")) {
				setField(sprite, "moveStart", getLong(sprite, "moveStart") + span);
				setField(sprite, "moveRef", getLong(sprite, "moveRef") + span);
			}
			heldSince = 0L;
			setField(game, "ghostAiPaused", false);
		}
		setField(game, "clockPaused", false);
	}

	// Puts the player, heading left, on the cell right of an item at column 2 of one of the rows
	// and lets it walk onto the item, where the wall stops it; checks the points. Returns the row.
	private static int walkLeftOntoItem(int kind, int... rows) throws Exception {
		long end = System.currentTimeMillis() + 60000L;
		while (true) {
			assertTrue("no free item " + kind, System.currentTimeMillis() < end);
			if (!hold()) {
				continue;
			}
			for (int row : rows) {
				if (item(2, row) == kind && ghostsAwayFrom(2 * 8, row * 8, 48)) {
					long score = getLong(game, "score");
					int count = getInt(game, kind == 1 ? "dotCountA" : "energizerCountA");
					putPlayer(3, row, LEFT);
					release(false);
					Object player = get(game, "playerState");
					long stop = System.currentTimeMillis() + 10000L;
					while (!(Boolean) get(player, "locked") || getInt(player, "col") != 2) {
						assertTrue("player did not reach (2," + row + ")", System.currentTimeMillis() < stop);
						Thread.sleep(5L);
					}
					long points = getLong(game, kind == 1 ? "dotPoints" : "energizerPoints");
					assertTrue("points", points > 0L);
					assertEquals("score", score + points, getLong(game, "score"));
					assertEquals("count", count - 1, getInt(game, kind == 1 ? "dotCountA" : "energizerCountA"));
					return row;
				}
			}
			release(true);
			Thread.sleep(500L);
		}
	}

	private static void putPlayer(int col, int row, int dir) throws Exception {
		Object state = get(game, "playerState");
		Object sprite = get(game, "playerSprite");
		setField(state, "col", col);
		setField(state, "row", row);
		setField(state, "direction", dir);
		setField(state, "queuedDirection", -1);
		setField(state, "locked", false);
		setField(state, "lastTurnCol", 0);
		setField(state, "lastTurnRow", 0);
		setField(state, "turnCol", 0);
		setField(state, "turnRow", 0);
		for (String name : new String[] {"x", "prevX", "anchorX"}) {
			setField(sprite, name, col * 8);
		}
		for (String name : new String[] {"y", "prevY", "anchorY"}) {
			setField(sprite, name, row * 8);
		}
		setField(sprite, "tileX", col);
		setField(sprite, "tileY", row);
		setField(sprite, "moveStart", getLong(get(game, "view"), "currentTime"));
	}

	// Puts the ghost on the player's pixel and cell, anchored at the current time.
	private static void putGhostOnPlayer(int ghost) throws Exception {
		Object player = get(game, "playerSprite");
		Object state = get(game, "playerState");
		Object sprite = ((Object[]) get(game, "ghostSprites"))[ghost];
		Object body = ((Object[]) get(game, "ghosts"))[ghost];
		int x = getInt(player, "x");
		int y = getInt(player, "y");
		for (String name : new String[] {"x", "prevX", "anchorX"}) {
			setField(sprite, name, x);
		}
		for (String name : new String[] {"y", "prevY", "anchorY"}) {
			setField(sprite, name, y);
		}
		setField(body, "col", getInt(state, "col"));
		setField(body, "row", getInt(state, "row"));
		setField(body, "travel", 0);
		setField(sprite, "tileX", getInt(state, "col"));
		setField(sprite, "tileY", getInt(state, "row"));
		setField(sprite, "moveStart", getLong(get(game, "view"), "currentTime"));
	}

	private static int ghostIn(int phase) throws Exception {
		Object[] ghosts = (Object[]) get(game, "ghosts");
		for (int g = 0; g < ghosts.length; g++) {
			if (getInt(ghosts[g], "phase") == phase) {
				return g;
			}
		}
		return -1;
	}

	private static boolean ghostsAwayFrom(int x, int y, int distance) throws Exception {
		for (Object sprite : (Object[]) get(game, "ghostSprites")) {
			if (Math.abs(getInt(sprite, "x") - x) + Math.abs(getInt(sprite, "y") - y) < distance) {
				return false;
			}
		}
		return true;
	}

	// The item on a cell: 1 dot, 2 power pellet, 3 bonus, 0 none.
	private static int item(int col, int row) throws Exception {
		return ((byte[]) get(game, "tileState"))[row * 57 + col] & 0xBF;
	}

	private static void awaitValue(Object owner, String name, int value, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (getInt(owner, name) != value) {
			assertTrue(name + " " + getInt(owner, name) + ", expected " + value + "; transitions " + transitions,
					System.currentTimeMillis() < end);
			Thread.sleep(5L);
		}
	}

	// Polls until the sampler has seen the transition after the given point in the list.
	private static void awaitTransition(int index, int kind) throws Exception {
		long end = System.currentTimeMillis() + 10000L;
		while (!since(index).contains(kind)) {
			assertTrue("transition " + kind + ": " + transitions, System.currentTimeMillis() < end);
			Thread.sleep(5L);
		}
	}

	private static List<Integer> since(int index) {
		synchronized (transitions) {
			return new ArrayList<Integer>(transitions.subList(index, transitions.size()));
		}
	}

	private static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static Object get(Object owner, String name) throws Exception {
		return field(owner.getClass(), name).get(owner);
	}

	private static int getInt(Object owner, String name) throws Exception {
		return ((Number) get(owner, name)).intValue();
	}

	private static long getLong(Object owner, String name) throws Exception {
		return ((Number) get(owner, name)).longValue();
	}

	private static void setField(Object owner, String name, Object value) throws Exception {
		field(owner.getClass(), name).set(owner, value);
	}

	private static void setField(Class<?> type, Object owner, String name, Object value) throws Exception {
		field(type, name).set(owner, value);
	}
}
