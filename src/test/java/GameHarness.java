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

	/** Holds the game loop still until GameCanvas.suspended is cleared; gives a private method of DCWasabi. */
	public static java.lang.reflect.Method hold(String name, Class<?>... types) throws Exception {
		java.lang.reflect.Method m = DCWasabi.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		GameCanvas.suspended = true;
		sleep(100);
		return m;
	}

	/** Taps each key in turn. */
	public static void keys(int... k) {
		for (int i = 0; i < k.length; i++) {
			tap(k[i]);
			sleep(150);
		}
	}

	/** Waits for menu m (state 2), closing a dialog on the way. */
	public static void menu(int m) {
		long end = System.currentTimeMillis() + 15000;
		while ((DCWasabi.smGameState != 2 || num("currentMenu") != m) && System.currentTimeMillis() < end) {
			if (DCWasabi.smGameState == 5) {
				sleep(300);
				keys(53);
			}
			sleep(20);
		}
		org.junit.Assert.assertEquals("menu", m, num("currentMenu"));
		org.junit.Assert.assertEquals(2, DCWasabi.smGameState);
		sleep(200);
	}

	/** Starts the game once, clears the progress and opens the main menu. */
	public static void toMainMenu() throws Exception {
		if (DChocMIDlet.getInstance() == null) {
			start();
			org.junit.Assert.assertTrue(waitForState(2, 30000));
		}
		set("unlockedMissions", 0);
		set("missionStars", new byte[10]);
		set("gameInProgress", false);
		set("nextMenu", 0);
		DCWasabi.changeGameState(2);
		menu(0);
	}
}
