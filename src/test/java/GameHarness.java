import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet once per JVM in MicroEmulator, headless and in-process, as the README's
 * headless start does (in-memory record stores, 240x320 device, the jad's properties), and drives
 * it through the emulator: keys go through the display to the canvas on the emulator's event
 * thread, pause and resume through the host's MIDlet access.
 */
public final class GameHarness {
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	private GameHarness() {
	}

	public static synchronized void start() {
		if (DChocMIDlet.getInstance() == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--device", "device/device.xml", "--rms", "memory", "--appclassloader", "system",
					"DCWasabi", "--propertiesjad", "src/main/jad/DCWasabi.jad" });
		}
	}

	/** Waits until DCWasabi.smGameState == state; false on timeout. */
	public static boolean waitForState(int state, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (DCWasabi.smGameState != state) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			sleep(5);
		}
		return true;
	}

	public static void press(int key) {
		display().keyPressed(key);
	}

	public static void release(int key) {
		display().keyReleased(key);
	}

	/** Press, hold for two frames, release. */
	public static void tap(int key) {
		press(key);
		sleep(70);
		release(key);
	}

	public static MIDletAccess host() {
		return MIDletBridge.getMIDletAccess(DChocMIDlet.getInstance());
	}

	private static DisplayAccess display() {
		return host().getDisplayAccess();
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** A field of o, or of DCWasabi's statics when o is null, read by reflection. */
	public static Object field(Object o, String name) throws Exception {
		java.lang.reflect.Field f = (o == null ? DCWasabi.class : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	public static Object get(String name) {
		try {
			return field(null, name);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static int num(String name) {
		return ((Number) get(name)).intValue();
	}

	public static void set(String name, Object value) throws Exception {
		java.lang.reflect.Field f = DCWasabi.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}
}
