import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Starts the MIDlet in MicroEmulator as the README's headless command does (one per test JVM),
 * reaches the game's static state through the class loader that the emulator loaded it with, and
 * sends keys and taps to the canvas as the emulator does.
 */
final class Emulator {
	static final int SELECT = -5;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;

	/** Every state the game has been seen in, in order. */
	static final List<Integer> states = new ArrayList<Integer>();

	// Starts the game with app.jad plus the extra properties, given as "Key: value" lines.
	static void start(String... extraProperties) throws Exception {
		File jad = new File("app.jad");
		if (extraProperties.length > 0) {
			jad = File.createTempFile("app", ".jad");
			jad.deleteOnExit();
			FileWriter out = new FileWriter(jad);
			out.write(new String(java.nio.file.Files.readAllBytes(new File("app.jad").toPath()), "UTF-8"));
			for (String line : extraProperties) {
				out.write(line + "\n");
			}
			out.close();
		}
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--resizableDevice", "360", "640", "--propertiesjad", jad.getPath(), "PACMANCE"});
		Thread sampler = new Thread() {
			public void run() {
				while (true) {
					try {
						int state = state();
						synchronized (states) {
							if (states.isEmpty() || states.get(states.size() - 1) != state) {
								states.add(state);
							}
						}
						Thread.sleep(5L);
					} catch (Exception e) {
						return;
					}
				}
			}
		};
		sampler.setDaemon(true);
		sampler.start();
	}

	// Starts the game again as the emulator does: it closes the running MIDlet and loads a fresh
	// one in a new class loader, so the game's static state starts over and only the record store
	// is kept.
	static void restart() throws Exception {
		Method instance = Common.class.getDeclaredMethod("getInstance");
		instance.setAccessible(true);
		((Common) instance.invoke(null)).initMIDlet(true);
	}

	static Class<?> type(String name) throws Exception {
		return Class.forName(name, true, MIDletResourceLoader.classLoader);
	}

	static Object get(String name) throws Exception {
		return get("AppConfig", name);
	}

	static Object get(String type, String name) throws Exception {
		Field field = type(type).getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static void set(String type, String name, Object value) throws Exception {
		Field field = type(type).getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	static int getInt(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static int state() throws Exception {
		return getInt("currentState");
	}

	// Polls until the game is in the state (and on the screen, when one is given) with no other
	// state pending, for two frames on end, or fails. A screen change sets the screen at once and
	// its transition (state 45, which drops keys) at the end of its frame.
	static void await(int state, int screen, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		long since = 0L;
		while (since == 0L || System.currentTimeMillis() - since < 150L) {
			if (state() != state || getInt("nextState") != state || screen >= 0 && getInt("currentScreen") != screen) {
				since = 0L;
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("state " + state() + " screen " + getInt("currentScreen") + ", expected " + state
							+ " screen " + screen);
				}
			} else if (since == 0L) {
				since = System.currentTimeMillis();
			}
			Thread.sleep(10L);
		}
	}

	static void await(int state, long timeoutMs) throws Exception {
		await(state, -1, timeoutMs);
	}

	// Presses and releases a key through the emulator's display, held over a few frames as a
	// finger would. The game runs each frame on a thread of its own, so a press can land while a
	// menu frame is handled; the end of that frame clears it and raises idleCount, which drops
	// keys for three frames more. Such a press is made again once those have passed.
	static void key(int keyCode) throws Exception {
		for (int tries = 0; tries < 5; tries++) {
			long end = System.currentTimeMillis() + 1000L;
			while (getInt("idleCount") > 0 && System.currentTimeMillis() < end) {
				Thread.sleep(5L);
			}
			display().keyPressed(keyCode);
			boolean dropped = dropped(150L);
			display().keyReleased(keyCode);
			if (!(dropped | dropped(100L))) {
				return;
			}
		}
		throw new AssertionError("key " + keyCode + " not taken");
	}

	// Watches idleCount for the time given and on until no press waits in keysHeld (at most a
	// second: the exit prompt never takes it), and tells whether it rose.
	private static boolean dropped(long ms) throws Exception {
		long start = System.currentTimeMillis();
		boolean dropped = false;
		while (System.currentTimeMillis() - start < ms || ((Number) get("keysHeld")).longValue() != 0L
				&& System.currentTimeMillis() - start < 1000L) {
			dropped |= getInt("idleCount") > 0;
			Thread.sleep(2L);
		}
		return dropped;
	}

	static void tap(int x, int y) throws Exception {
		display().pointerPressed(x, y);
		Thread.sleep(100L);
		display().pointerReleased(x, y);
		Thread.sleep(150L);
	}

	static void swipe(int x1, int y1, int x2, int y2) throws Exception {
		display().pointerPressed(x1, y1);
		Thread.sleep(80L);
		display().pointerDragged((x1 + x2) / 2, (y1 + y2) / 2);
		Thread.sleep(80L);
		display().pointerDragged(x2, y2);
		Thread.sleep(80L);
		display().pointerReleased(x2, y2);
		Thread.sleep(100L);
	}

	// Paints the screen with the game's own paint on a black image and returns the pixels of the
	// rectangle.
	static int[] pixels(int x, int y, int width, int height) throws Exception {
		Image image = Image.createImage(360, 640);
		Graphics g = image.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 360, 640);
		type("AppConfig").getMethod("paint", Graphics.class).invoke(get("instance"), g);
		int[] pixels = new int[width * height];
		image.getRGB(pixels, 0, width, x, y, width, height);
		return pixels;
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	// Waits until the intro is over and nothing but play is going on: state 60, running, no
	// transition.
	static void awaitPlay() throws Exception {
		long end = System.currentTimeMillis() + 60000L;
		while (true) {
			Object session = get("SoundPlayer", "session");
			if (state() == 60 && (Boolean) get("SoundPlayer", "running") && session != null) {
				Field kind = session.getClass().getDeclaredField("transitionKind");
				kind.setAccessible(true);
				if (((Number) kind.get(session)).intValue() == 0) {
					return;
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("not playing: state " + state());
			}
			Thread.sleep(10L);
		}
	}

	// Waits until the MIDlet has destroyed itself and the emulator is back at its launcher.
	static void awaitEnded(long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while ("PACMANCE".equals(MIDletBridge.getCurrentMIDlet().getClass().getName())) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("still running");
			}
			Thread.sleep(10L);
		}
	}

	// Goes from start-up to the main menu by keys: continue on the sound prompt, then any key on
	// the title.
	static void toMainMenu() throws Exception {
		await(40, 1, 20000L);
		key(SELECT);
		await(10, 20000L);
		key(SELECT);
		await(40, 2, 20000L);
	}
}
