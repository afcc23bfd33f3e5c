import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.invoke.MethodHandles;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Online names and rankings against the stand-in score server (stubs/ScoreServer.java), started
 * here on the port that adc.raw points the game at. The tests run in name order on one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
	private static final int PORT = 8765;
	private static final int BACK = -7;

	private static Process server;

	@BeforeClass
	public static void startServerAndGame() throws Throwable {
		startServer();
		Emulator.start();
		Emulator.toMainMenu();
		// Another phone's player, registered first, with a lower score sent the day before.
		otherPlayer("BOB", 0, 1234, -86400L);
	}

	// Registers another phone's player and sends its score in the mode, with the day stamp moved
	// by the seconds given, by the game's own client; then this phone's player and best score are
	// put back. The client is called through method handles: after some calls, reflection makes
	// accessor classes of its own, which the game's class loader can't load.
	private static void otherPlayer(String name, int mode, int score, long dayShift) throws Throwable {
		Object ownName = Emulator.get("RemoteSync", "userName");
		Object ownId = Emulator.get("RemoteSync", "userId");
		int[] counters = (int[]) Emulator.get("counters");
		int[] own = counters.clone();
		long today = (Long) Emulator.get("todaySeconds");
		MethodHandles.publicLookup().unreflect(Emulator.type("RemoteSync").getMethod("register", String.class))
				.invoke(name);
		Arrays.fill(counters, 0);
		counters[mode] = score;
		Emulator.set("AppConfig", "todaySeconds", today + dayShift);
		MethodHandles.publicLookup().unreflect(Emulator.type("RemoteSync").getMethod("sendResults")).invoke();
		System.arraycopy(own, 0, counters, 0, own.length);
		Emulator.set("AppConfig", "todaySeconds", today);
		Emulator.set("RemoteSync", "userId", ownId);
		Emulator.set("RemoteSync", "userName", ownName);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	public void a_aNameIsEnteredRegisteredAndSaved() throws Exception {
		// Scores on the main menu: no name yet, so name entry comes first.
		choose(3);
		Emulator.await(40, 21, 10000L);
		// Select does nothing while the name is blank.
		Emulator.key(Emulator.SELECT);
		assertEquals(21, Emulator.getInt("currentScreen"));
		typeName("CAB");
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 22, 10000L);
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 21, 10000L);

		String id = (String) Emulator.get("RemoteSync", "userId");
		assertNotNull("registered", id);
		assertEquals("the server's name", "CAB", Emulator.get("RemoteSync", "userName"));
		DataInputStream saved = savedRecord();
		assertEquals(id, saved.readUTF());
		assertEquals("CAB       ", saved.readUTF());
		assertEquals("CAB", saved.readUTF());

		// The same name again leads on to the online scores.
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 24, 10000L);
	}

	@Test
	public void b_theBestScoreIsSentAndShownInTheTopListThePersonalRankingAndTodaysList() throws Exception {
		// The first mode's best score, as a finished game leaves it.
		((int[]) Emulator.get("counters"))[0] = 4321;
		backTo(24);
		choose(2);
		Emulator.await(40, 25, 10000L);
		// The top list; BOB's row comes without the optional highlight field.
		choose(3);
		Emulator.await(40, 28, 10000L);
		assertRanking("CAB", 4321, "BOB", 1234);

		// The personal ranking ends at the player's own row.
		Emulator.key(BACK);
		Emulator.await(40, 25, 10000L);
		choose(2);
		Emulator.await(40, 28, 10000L);
		assertRanking("CAB", 4321);

		// Today's top list: BOB's score was sent the day before.
		backTo(24);
		choose(3);
		Emulator.await(40, 25, 10000L);
		choose(3);
		Emulator.await(40, 28, 10000L);
		assertRanking("CAB", 4321);

		// A mode nobody has a score in: the scores were sent, there is no list to show.
		backTo(24);
		choose(4);
		Emulator.await(40, 25, 10000L);
		choose(3);
		Emulator.await(40, 31, 10000L);
		assertEquals(115, ((int[][]) Emulator.get("itemTable"))[31][1]);
		Emulator.key(BACK);
		Emulator.await(40, 25, 10000L);
		backTo(24);
	}

	@Test
	public void bb_aListLongerThanAPageIsPagedToItsLastEntries() throws Throwable {
		// The rows a page holds, as the top list of the first mode was drawn.
		backTo(24);
		choose(2);
		Emulator.await(40, 25, 10000L);
		choose(3);
		Emulator.await(40, 28, 10000L);
		Emulator.pixels(0, 0, 1, 1);
		int rows = Emulator.getInt("rowsShown");
		backTo(24);
		// One entry more than a page in the third mode.
		for (int i = 0; i <= rows; i++) {
			otherPlayer("P" + i, 2, 100 + i, 0L);
		}
		choose(5);
		Emulator.await(40, 25, 10000L);
		choose(3);
		Emulator.await(40, 28, 10000L);
		assertEquals(rows + 1, Emulator.getInt("scoreCount"));
		Emulator.pixels(0, 0, 1, 1);
		Emulator.key(Emulator.RIGHT);
		assertEquals("the second page", 1, Emulator.getInt("pageIndex"));
		Emulator.key(Emulator.RIGHT);
		assertEquals(1, Emulator.getInt("pageIndex"));
		backTo(24);
	}

	@Test
	public void c_theNameIsChangedOnTheServer() throws Exception {
		backTo(24);
		String id = (String) Emulator.get("RemoteSync", "userId");
		choose(1);
		Emulator.await(40, 30, 10000L);
		Emulator.key(Emulator.SELECT);
		Emulator.await(40, 21, 10000L);
		typeName("ACE");
		// The connection prompt (screen 22) shows once a run, so the request goes out at once.
		Emulator.key(Emulator.SELECT);
		long end = System.currentTimeMillis() + 10000L;
		while (!"ACE".equals(Emulator.get("RemoteSync", "userName")) && System.currentTimeMillis() < end) {
			Thread.sleep(10L);
		}
		Emulator.await(40, 21, 10000L);
		assertEquals("same player", id, Emulator.get("RemoteSync", "userId"));
		assertEquals("ACE", Emulator.get("RemoteSync", "userName"));
		DataInputStream saved = savedRecord();
		saved.readUTF();
		assertEquals("ACE       ", saved.readUTF());

		// The top list now carries the new name.
		Emulator.key(BACK);
		Emulator.await(40, 24, 10000L);
		choose(2);
		Emulator.await(40, 25, 10000L);
		choose(3);
		Emulator.await(40, 28, 10000L);
		assertRanking("ACE", 4321, "BOB", 1234);
		backTo(24);
	}

	@Test
	public void d_withTheServerDownTheErrorScreenShowsAndTheGameGoesOn() throws Exception {
		server.destroy();
		server.waitFor();
		backTo(24);
		choose(2);
		Emulator.await(40, 25, 10000L);
		choose(3);
		dismissErrorPrompt();
		Emulator.await(40, 31, 10000L);
		assertEquals(89, ((int[][]) Emulator.get("itemTable"))[31][1]);
		assertEquals(400, ((Number) Emulator.get("RemoteSync", "status")).intValue());
		Emulator.key(BACK);
		Emulator.await(40, 25, 10000L);
		backTo(2);
		choose(1);
		Emulator.await(40, 3, 10000L);
	}

	@Test
	public void e_aPlayerTheRestartedServerDoesNotHoldIsRefusedWithItsOwnTextAndTheGameGoesOn() throws Exception {
		startServer();
		backTo(2);
		choose(3);
		Emulator.await(40, 24, 10000L);
		choose(2);
		Emulator.await(40, 25, 10000L);
		choose(2);
		dismissErrorPrompt();
		Emulator.await(40, 31, 10000L);
		assertEquals(402, ((Number) Emulator.get("RemoteSync", "status")).intValue());
		// Not the network error's text (89, test d)
		assertEquals(130, ((int[][]) Emulator.get("itemTable"))[31][1]);
		Emulator.key(BACK);
		Emulator.await(40, 25, 10000L);
		backTo(2);
	}

	// Starts the stand-in on PORT and waits for its start-up line.
	private static void startServer() throws Exception {
		try {
			new ServerSocket(PORT, 1, InetAddress.getLoopbackAddress()).close();
		} catch (Exception e) {
			throw new AssertionError("port " + PORT + " (adc.raw's server URL) is busy; stop what listens there", e);
		}
		File log = File.createTempFile("scoreserver", ".log");
		log.deleteOnExit();
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/ScoreServer.java", Integer.toString(PORT)).redirectErrorStream(true).redirectOutput(log).start();
		long end = System.currentTimeMillis() + 30000L;
		while (!new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("Score server on")) {
			if (!server.isAlive() || System.currentTimeMillis() > end) {
				throw new AssertionError("stand-in did not start: " + new String(Files.readAllBytes(log.toPath()), "UTF-8"));
			}
			Thread.sleep(50L);
		}
	}

	// Sets the ten letters by the keys: Down and Up step through the letters, Right moves on.
	private static void typeName(String name) throws Exception {
		char[] alphabet = (char[]) Emulator.get("alphabet");
		byte[] letters = (byte[]) Emulator.get("cycleValues");
		assertEquals(0, Emulator.getInt("cursorDigit"));
		int length = 10;
		while (length > name.length() && letters[length - 1] == 0) {
			length--;
		}
		for (int i = 0; i < length; i++) {
			int target = 0;
			while (i < name.length() && alphabet[target] != name.charAt(i)) {
				target++;
			}
			// A press that lands in the frames the game blocks after a handled key is dropped, as
			// on a phone: the letter is checked after each press, not counted ahead.
			for (int tries = 0; letters[i] != target && tries < 2 * alphabet.length; tries++) {
				int steps = (target - letters[i] + alphabet.length) % alphabet.length;
				Emulator.key(steps > alphabet.length / 2 ? Emulator.UP : Emulator.DOWN);
			}
			assertEquals(target, letters[i]);
			int digit = Emulator.getInt("cursorDigit");
			for (int tries = 0; Emulator.getInt("cursorDigit") == digit && tries < 3; tries++) {
				Emulator.key(Emulator.RIGHT);
			}
		}
	}

	// Moves the menu cursor to the entry and selects it.
	private static void choose(int index) throws Exception {
		for (int i = 0; i < 12 && Emulator.getInt("currentIndex") != index; i++) {
			Emulator.key(Emulator.getInt("currentIndex") < index ? Emulator.DOWN : Emulator.UP);
		}
		assertEquals(index, Emulator.getInt("currentIndex"));
		Emulator.key(Emulator.SELECT);
	}

	// The rows shown, name and score in turn, in order; the player's own is the first.
	private static void assertRanking(Object... rows) throws Exception {
		assertEquals("rows", rows.length / 2, Emulator.getInt("scoreCount"));
		for (int i = 0; i < rows.length / 2; i++) {
			assertEquals(rows[2 * i], ((String[]) Emulator.get("playerNames"))[i]);
			assertEquals(rows[2 * i + 1], ((int[]) Emulator.get("playerScores"))[i]);
		}
		assertEquals("own row", 0, Emulator.getInt("ownEntry"));
	}

	// A failed request raises the game's error prompt over screen 31; Select leaves it.
	private static void dismissErrorPrompt() throws Exception {
		long end = System.currentTimeMillis() + 10000L;
		while (Emulator.getInt("errorFlag") != 2 || Emulator.getInt("currentScreen") != 31) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no error prompt on screen 31: screen " + Emulator.getInt("currentScreen"));
			}
			Thread.sleep(10L);
		}
		Emulator.key(Emulator.SELECT);
		while (Emulator.getInt("errorFlag") != 0) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the error prompt stays");
			}
			Thread.sleep(10L);
		}
	}

	// Backs out screen by screen until the given screen shows.
	private static void backTo(int screen) throws Exception {
		for (int i = 0; i < 5 && Emulator.getInt("currentScreen") != screen; i++) {
			Emulator.key(BACK);
			Thread.sleep(300L);
		}
		Emulator.await(40, screen, 10000L);
	}

	private static DataInputStream savedRecord() throws Exception {
		RecordStore store = RecordStore.openRecordStore("PacmanCEJ2ME", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(record));
	}
}
