import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.app.Headless;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Starts the MIDlet in MicroEmulator as the README's headless command does, and reaches the
 * game's static state through the class loader that the emulator loaded it with.
 */
final class Emulator {
	private static boolean started;

	static synchronized void start() throws Exception {
		if (!started) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] {"--propertiesjad", "app.jad", "PACMANCE"});
			started = true;
		}
	}

	static Class<?> type(String name) throws Exception {
		return Class.forName(name, true, MIDletResourceLoader.classLoader);
	}

	static Object get(String name) throws Exception {
		Field field = type("AppConfig").getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	static int state() throws Exception {
		return ((Integer) get("currentState")).intValue();
	}

	// Polls until the game reaches the state, or fails after the timeout.
	static void awaitState(int state, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (state() != state) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("state " + state() + ", expected " + state);
			}
			Thread.sleep(20L);
		}
	}

	static Object call(String name, Class<?>[] types, Object... args) throws Exception {
		Method method = type("AppConfig").getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(get("instance"), args);
	}
}
