import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

/**
 * Game flow: pause and continue, mission 8's save and resume, mission 9's opening, settings
 * and progress across a restart, and the key code on the main menu. Driven by keys from the main
 * menu; only the end of a level (the player at the exit) and a starting point are set directly.
 */
public class GameFlowTest {
	static final int FIRE = GameHarness.FIRE, LSOFT = GameHarness.LEFT_SOFT, RSOFT = GameHarness.RIGHT_SOFT;

	@Before
	public void toMainMenu() throws Exception {
		GameHarness.toMainMenu();
		GameHarness.set("cheatProgress", 0);
		GameCanvas.writeRecordStore("t", null);
	}

	@Test
	public void pauseSoftKeyOpensMenu5AndContinueResumesTheLevel() throws Exception {
		GameHarness.keys(FIRE);
		GameHarness.menu(15);
		GameHarness.keys(LSOFT);
		GameHarness.menu(13);
		GameHarness.keys(FIRE);
		toPlay();
		GameHarness.press(54);
		GameHarness.sleep(500);
		GameHarness.release(54);
		GameHarness.sleep(200);
		GameObject player = DCWasabi.smObject[0];
		int x = player.posX, y = player.posY;
		GameHarness.keys(RSOFT);
		GameHarness.menu(5);
		GameHarness.keys(FIRE);
		assertTrue(GameHarness.waitForState(0, 5000));
		assertSame("the level is kept, not loaded again", player, DCWasabi.smObject[0]);
		assertEquals(x, player.posX);
		assertEquals(y, player.posY);
		assertTrue(GameHarness.num("levelIntroStep") > 3);
		// A pause from the host shows the pause screen; its right soft key opens menu 5 as well.
		GameHarness.host().pauseApp();
		GameHarness.host().startApp();
		GameHarness.sleep(300);
		GameHarness.keys(RSOFT);
		GameHarness.menu(5);
		GameHarness.keys(FIRE);
		assertTrue(GameHarness.waitForState(0, 5000));
		assertSame(player, DCWasabi.smObject[0]);
		// Menu 5's main menu (confirmed in menu 28) keeps the level; the main menu's first row resumes it.
		GameHarness.keys(RSOFT);
		GameHarness.menu(5);
		GameHarness.keys(RSOFT);
		GameHarness.menu(28);
		GameHarness.keys(LSOFT);
		GameHarness.menu(0);
		GameHarness.keys(FIRE);
		assertTrue(GameHarness.waitForState(0, 5000));
		assertSame(player, DCWasabi.smObject[0]);
	}

	@Test
	public void mission8KeepsTheLevelReachedSavesFromMenu24AndResumesFromMenu16() throws Exception {
		GameHarness.set("unlockedMissions", 1);
		startMission(8);
		GameHarness.menu(15);
		GameHarness.keys(LSOFT);
		GameHarness.menu(16);
		GameHarness.keys(FIRE);
		GameHarness.menu(13);
		GameHarness.keys(FIRE);
		toPlay();
		assertEquals(21, DCWasabi.smCurrentLevel);
		finishLevel();
		assertEquals(1, ((byte[]) GameHarness.get("missionStars"))[8]);
		GameHarness.keys(RSOFT);
		GameHarness.menu(24);
		assertNotNull(GameCanvas.readRecordStore("t"));
		GameHarness.keys(LSOFT);
		GameHarness.menu(0);
		startMission(8);
		GameHarness.menu(15);
		GameHarness.keys(LSOFT);
		GameHarness.menu(16);
		GameHarness.keys(FIRE);
		toPlay();
		assertEquals(22, DCWasabi.smCurrentLevel);
		assertNull("the save is used once", GameCanvas.readRecordStore("t"));
	}

	@Test
	public void mission9OpensOnceMission8HasReached20() throws Exception {
		GameHarness.set("unlockedMissions", 1);
		((byte[]) GameHarness.get("missionStars"))[8] = 19;
		startMission(9);
		GameHarness.sleep(500);
		assertEquals("mission 9 is still shut", 6, DCWasabi.smGameState);
		GameHarness.keys(-3, 53);
		GameHarness.menu(15);
		GameHarness.keys(LSOFT);
		GameHarness.menu(16);
		GameHarness.keys(-2, -2, -2, FIRE);
		GameHarness.menu(13);
		// The player has come to mission 8's level 20 (level 40).
		DCWasabi.smCurrentLevel = 40;
		GameHarness.keys(FIRE);
		toPlay();
		finishLevel();
		assertEquals(20, ((byte[]) GameHarness.get("missionStars"))[8]);
		GameHarness.keys(RSOFT);
		GameHarness.menu(24);
		GameHarness.keys(LSOFT);
		GameHarness.menu(0);
		startMission(9);
		GameHarness.menu(15);
		GameHarness.keys(LSOFT);
		GameHarness.menu(22);
		GameHarness.keys(FIRE);
		GameHarness.menu(13);
		assertEquals(131, DCWasabi.smCurrentLevel);
	}

	@Test
	public void settingsAndProgressSurviveARestart() throws Exception {
		File home = Files.createTempDirectory("gameflow").toFile();
		run(home, "save");
		String out = run(home, "load");
		assertTrue(out, out.contains("R 2 2 false 1"));
	}

	@Test
	public void keyCode927224OnTheMainMenuUnlocksTheMissions() throws Exception {
		GameHarness.keys(57, 50, 55, 51, 57, 50, 55, 50, 50, 52);
		GameHarness.menu(26);
		GameHarness.keys(LSOFT);
		GameHarness.menu(0);
		GameHarness.keys(FIRE);
		assertTrue(GameHarness.waitForState(6, 5000));
		assertEquals(8, DCWasabi.smCurrentMission);
		GameHarness.keys(-3, 53);
		GameHarness.menu(15);
		assertEquals(7, DCWasabi.smCurrentMission);
	}

	/** One start of the game in its own JVM with record stores on disk under user.home. */
	public static class Restart {
		public static void main(String[] a) throws Exception {
			org.microemu.app.Headless.main(new String[] { "--device", "device/device.xml", "--rms", "file",
					"--appclassloader", "system", "DCWasabi", "--propertiesjad", "src/main/jad/DCWasabi.jad" });
			try {
				play(a[0]);
			} catch (Throwable t) {
				t.printStackTrace(System.out);
			}
			System.exit(0);
		}

		private static void play(String phase) throws Exception {
			GameHarness.waitForState(2, 30000);
			GameHarness.menu(0);
			if (phase.equals("save")) {
				// Options: volume one step down, hints off, back (saves); then win the first mission.
				GameHarness.keys(-2, -2, -2, FIRE);
				GameHarness.menu(4);
				GameHarness.keys(-2, -3, -2, -2, -3, RSOFT);
				GameHarness.menu(0);
				GameHarness.keys(-1, -1, -1, FIRE);
				GameHarness.menu(15);
				GameHarness.keys(LSOFT);
				GameHarness.menu(13);
				GameHarness.keys(FIRE);
				toPlay();
				GameHarness.set("levelEndTimer", 1);
				GameHarness.sleep(1500);
			}
			System.out.println("R " + DCWasabi.smSoundVolume + " " + GameCanvas.getMusicVolume() + " " + GameHarness.get("hintsEnabled")
					+ " " + GameHarness.get("unlockedMissions"));
		}
	}

	private static String run(File home, String phase) throws Exception {
		File log = new File(home, phase + ".log");
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
				"-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"), "GameFlowTest$Restart", phase)
				.redirectErrorStream(true).redirectOutput(log).start();
		boolean ended = p.waitFor(120, TimeUnit.SECONDS);
		p.destroyForcibly();
		assertTrue(phase + " ended", ended);
		return new String(Files.readAllBytes(log.toPath()));
	}

	/** From the main menu through the mission map (grid 7 8 9 / 6 5 4 / 1 2 3) to the mission (key 5). */
	private static void startMission(int mission) {
		GameHarness.keys(FIRE);
		assertTrue(GameHarness.waitForState(6, 5000));
		GameHarness.keys(-2, -4);
		if (mission == 9) {
			GameHarness.keys(-4);
		}
		assertEquals(mission, DCWasabi.smCurrentMission);
		GameHarness.keys(53);
	}

	/** The player reaches the exit; waits for mission 8's save and next-level soft keys. */
	private static void finishLevel() throws Exception {
		GameHarness.set("levelEndTimer", 1);
		long end = System.currentTimeMillis() + 15000;
		while (!((Boolean) GameHarness.get("levelEndKeysShown")).booleanValue() && System.currentTimeMillis() < end) {
			if (DCWasabi.smGameState == 5) {
				GameHarness.keys(53);
			}
			GameHarness.sleep(100);
		}
		Field right = GameCanvas.class.getDeclaredField("rightSoftKey");
		right.setAccessible(true);
		assertEquals(16, right.getInt(null));
	}

	private static void toPlay() {
		long end = System.currentTimeMillis() + 20000;
		while ((DCWasabi.smGameState != 0 || GameHarness.num("levelIntroStep") < 3) && System.currentTimeMillis() < end) {
			if (DCWasabi.smGameState == 5) {
				GameHarness.sleep(300);
				GameHarness.keys(53);
			}
			GameHarness.sleep(50);
		}
		assertEquals(0, DCWasabi.smGameState);
	}
}
