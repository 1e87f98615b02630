import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * A league request typed into the game's form reaches the stand-in server. The game starts
 * as GameHarness starts it, but with the jad's properties plus DCHOC-4 (the game's own override of
 * text item 4, the server's base address) pointing at a stand-in on a free port.
 */
public class LeagueTest {
	@BeforeClass
	public static void startServerAndGame() throws Exception {
		int port = LeagueServer.start(0).getAddress().getPort();
		File jad = File.createTempFile("league", ".jad");
		jad.deleteOnExit();
		String props = new String(Files.readAllBytes(new File("src/main/jad/DCWasabi.jad").toPath()), "UTF-8");
		Files.write(jad.toPath(), (props.trim() + "\nDCHOC-4: http://127.0.0.1:" + port + "/\n").getBytes("UTF-8"));
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--device", "device/device.xml", "--rms", "memory", "--appclassloader", "system",
				"DCWasabi", "--propertiesjad", jad.getPath() });
		assertTrue("main menu", GameHarness.waitForState(2, 40000));
	}

	/** From the main menu or the league menu, picks league row `row` and returns its form. */
	private static Form openForm(int row) throws Exception {
		if (!Integer.valueOf(29).equals(GameHarness.get("currentMenu"))) {
			GameHarness.tap(GameHarness.DOWN);
			GameHarness.tap(GameHarness.DOWN);
			GameHarness.tap(GameHarness.FIRE);
			GameHarness.sleep(300);
			assertTrue(GameHarness.waitForState(2, 10000));
			assertEquals("league menu", 29, GameHarness.get("currentMenu"));
		}
		for (int i = 0; i < row; i++) {
			GameHarness.tap(GameHarness.DOWN);
		}
		GameHarness.tap(GameHarness.FIRE);
		assertTrue("waiting for the form", GameHarness.waitForState(14, 10000));
		return (Form) GameHarness.host().getDisplayAccess().getCurrent();
	}

	/** Fires the form's command of the given type as the emulator does for a soft key. */
	private static void fire(Form form, int type) throws Exception {
		java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (Object c : (Vector<?>) m.invoke(form)) {
			if (((Command) c).getCommandType() == type) {
				GameHarness.host().getDisplayAccess().commandAction((Command) c, form);
			}
		}
		assertTrue("back in the league menu", GameHarness.waitForState(2, 10000));
		assertEquals(29, GameHarness.get("currentMenu"));
	}

	@Test
	public void joinPostsTypedCodeInLowerCase() throws Exception {
		LeagueServer.REQUESTS.clear();
		Form form = openForm(3);
		((TextField) form.get(0)).setString("AbCd12");
		fire(form, Command.OK);
		List<String> join = Arrays.asList("joinLeague", "85", "DCWasabi", "1.0.0", "", "abcd12");
		assertEquals(Arrays.asList(join), LeagueServer.REQUESTS);
	}

	@Test
	public void cancelPostsNothing() throws Exception {
		LeagueServer.REQUESTS.clear();
		Form form = openForm(0);
		((TextField) form.get(0)).setString("User1");
		fire(form, Command.CANCEL);
		GameHarness.sleep(500);
		assertTrue(LeagueServer.REQUESTS.isEmpty());
	}
}
