import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/**
 * Game flow: a mission played through its levels to the results, the mission map's count,
 * rank-up and unlock, and death with retry. Driven by keys from the main menu; the player is put
 * next to a level's exit (or killed) directly, then the game's own code ends the level.
 */
public class MissionFlowTest {
	static final int FIRE = GameHarness.FIRE, LSOFT = GameHarness.LEFT_SOFT, RIGHT = GameHarness.RIGHT;

	@Before
	public void toMainMenu() throws Exception {
		GameHarness.toMainMenu();
		GameHarness.set("missionScores", new int[10]);
	}

	@Test
	public void newGamePlaysMissionsThroughTheirLevelsToResultsWithScoreAndMedal() throws Exception {
		int[][] stats = new int[8][2];
		GameHarness.set("playerStats", stats);
		int mission = DCWasabi.smCurrentMission;
		GameHarness.keys(FIRE);
		GameHarness.menu(15);
		assertEquals(0, DCWasabi.smCurrentMission);
		GameHarness.keys(GameHarness.RIGHT_SOFT); // back keeps the mission and stats
		GameHarness.menu(0);
		assertSame(stats, GameHarness.get("playerStats"));
		assertEquals(mission, DCWasabi.smCurrentMission);
		GameHarness.keys(FIRE);
		GameHarness.menu(15);
		GameHarness.keys(FIRE);
		GameHarness.menu(13);
		GameHarness.keys(FIRE);
		assertTrue(GameHarness.waitForState(5, 20000));
		// A touch on the level's opening dialog goes to the dialog.
		((DCWasabi) DChocMIDlet.getInstance()).pointerEventOccurred(120, 200, 0);
		toPlay(0);
		walkInto(8, 9, RIGHT, 9);
		GameHarness.menu(10);
		assertEquals("training opens mission 1", 1, GameHarness.num("unlockedMissions"));
		GameHarness.keys(FIRE);
		assertTrue(GameHarness.waitForState(6, 5000));
		assertEquals(1, DCWasabi.smCurrentMission);
		GameHarness.keys(53);
		GameHarness.menu(15);
		GameHarness.keys(FIRE);
		GameHarness.menu(13);
		GameHarness.keys(FIRE);
		toPlay(1);
		walkInto(5, 4, RIGHT, 6); // the gold medal: 500 points
		walkInto(8, 1, RIGHT, 9); // the exit leads on to level 2
		toPlay(2);
		pressTerminal();
		GameHarness.menu(10);
		int score = ((int[][]) GameHarness.get("playerStats"))[0][0];
		int best = ((int[]) GameHarness.get("missionScores"))[1];
		assertTrue(best >= 500 && best <= score); // recorded as the level ends; play runs on until the menu
		int stars = ((byte[]) GameHarness.get("missionStars"))[1];
		assertTrue(stars > 0);
		assertEquals(2, GameHarness.num("unlockedMissions"));
		Object table = GameHarness.get("menuScreen");
		assertTrue(Arrays.asList((String[]) GameHarness.field(table, "cells")).contains("" + score));
		assertSame("the medal row", ((Object[]) GameHarness.get("rankIcons"))[stars], ((Object[]) GameHarness.field(table, "cellIcons"))[3]);
	}

	@Test
	public void missionMapCountsTheGainShowsTheRankUpAndUnlocksTheNextMission() throws Exception {
		toMissionOne();
		GameHarness.set("smCurrentLevel", 2); // start at mission 1's last level
		GameHarness.keys(FIRE);
		toPlay(2);
		((int[][]) GameHarness.get("playerStats"))[0][0] = 1000;
		pressTerminal();
		GameHarness.menu(10);
		GameHarness.keys(FIRE);
		assertTrue(GameHarness.waitForState(6, 5000));
		assertEquals("stars 5 + 6 for the cleared mission", 11 * 200, GameHarness.num("progressTarget"));
		assertTrue(waitFor("rankUp", 1, 5000));
		int counted = GameHarness.num("progressCounter");
		assertTrue(counted >= 2000 && counted < 2200);
		GameHarness.sleep(500);
		assertEquals("the count waits for the rank-up screen", counted, GameHarness.num("progressCounter"));
		GameHarness.keys(FIRE);
		assertTrue(waitFor("progressTarget", 0, 5000));
		assertEquals(0, GameHarness.num("rankUp"));
		assertEquals(2, DCWasabi.smCurrentMission);
		GameHarness.keys(53);
		GameHarness.menu(15);
		assertEquals("the next mission opens", 2, DCWasabi.smCurrentMission);
	}

	@Test
	public void deathOpensFailureMenuAndRetryReloadsTheLevel() throws Exception {
		toMissionOne();
		GameHarness.keys(FIRE);
		toPlay(1);
		walkInto(5, 4, RIGHT, 6);
		assertTrue(((int[][]) GameHarness.get("playerStats"))[0][0] >= 500);
		GameObject player = DCWasabi.smObject[0];
		player.health = 1;
		Method hit = DCWasabi.class.getDeclaredMethod("damageObject", int.class, short[].class, int.class);
		hit.setAccessible(true);
		hit.invoke(null, 0, ((short[][]) GameHarness.get("smGunInfo"))[7], 0);
		GameHarness.menu(11);
		assertEquals("no unlock", 1, GameHarness.num("unlockedMissions"));
		GameHarness.keys(LSOFT);
		toPlay(1);
		assertNotSame("the level is loaded again", player, DCWasabi.smObject[0]);
		assertTrue(DCWasabi.smObject[0].health > 1);
		assertEquals("stats back to the level's start", 0, ((int[][]) GameHarness.get("playerStats"))[0][0]);
		assertEquals(0, GameHarness.num("levelEndTimer"));
	}

	@Test
	public void aKnifeFighterOutOfReachDoesNotHitThePlayer() throws Exception {
		toMissionOne();
		GameHarness.set("smCurrentLevel", 2);
		GameHarness.keys(FIRE);
		toPlay(2);
		int near = -1, far = -1; // level 2's rifleman and knife fighter
		for (int i = 1; DCWasabi.smObject[i] != null; i++) {
			if (DCWasabi.smObject[i].type == 1) {
				near = i;
			} else if (DCWasabi.smObject[i].type == 3) {
				far = i;
			}
		}
		GameObject p = DCWasabi.smObject[0], a = DCWasabi.smObject[near], k = DCWasabi.smObject[far];
		short[] gun = ((short[][]) GameHarness.get("smGunInfo"))[9];
		byte[] ids = (byte[]) GameHarness.get("activeObjectIds");
		Method update = GameHarness.hold("updateEnemyAi", int.class);
		try {
			p.posX = 2 << 16 | 0x8000;
			p.posY = 2 << 16 | 0x8000;
			a.posX = p.posX + (1 << 16); // one cell right of the player and alerted: it sees the player
			a.posY = p.posY;
			a.params[4] = 1;
			a.params[3] = 1;
			a.params[6] = 0;
			k.posX = p.posX + (3 << 16); // three cells right, facing away, its blow due now
			k.posY = p.posY;
			k.params[4] = 0;
			k.params[7] = 2;
			k.params[3] = 1;
			k.params[6] = gun[7];
			k.state = 0;
			ids[1] = (byte) far;
			ids[2] = (byte) near; // updated first
			GameHarness.set("objectCount", 3);
			int health = p.health;
			update.invoke(null, 1);
			assertEquals("its blow came", gun[0], k.params[6]);
			assertEquals("but out of reach", health, p.health);
		} finally {
			GameCanvas.suspended = false;
		}
	}

	/** Puts the player on cell (x, y) and walks with the key until it enters column toX. */
	private static void walkInto(int x, int y, int key, int toX) {
		GameObject p = DCWasabi.smObject[0];
		p.posX = (x << 16) + 0x8000;
		p.posY = (y << 16) + 0x8000;
		GameHarness.press(key);
		long end = System.currentTimeMillis() + 5000;
		while (p.posX >> 16 != toX && System.currentTimeMillis() < end) {
			GameHarness.sleep(10);
		}
		GameHarness.release(key);
		assertEquals(toX, p.posX >> 16);
		GameHarness.sleep(200);
	}

	/** Level 2: into the terminal's zone, then 5 there ends the level. */
	private static void pressTerminal() {
		walkInto(14, 5, RIGHT, 15);
		GameHarness.keys(53);
	}

	private static void toPlay(int level) {
		long end = System.currentTimeMillis() + 20000;
		while ((DCWasabi.smGameState != 0 || GameHarness.num("levelIntroStep") < 3 || GameHarness.num("levelEndTimer") != 0) && System.currentTimeMillis() < end) {
			if (DCWasabi.smGameState == 5) {
				GameHarness.sleep(300);
				GameHarness.keys(53);
			}
			GameHarness.sleep(50);
		}
		assertEquals(0, DCWasabi.smGameState);
		assertEquals(level, DCWasabi.smCurrentLevel);
	}

	/** From the main menu with mission 1 open: the map, then its briefing and the weapons menu. */
	private static void toMissionOne() throws Exception {
		GameHarness.set("unlockedMissions", 1);
		GameHarness.keys(FIRE);
		assertTrue(GameHarness.waitForState(6, 5000));
		GameHarness.keys(53);
		GameHarness.menu(15);
		GameHarness.keys(FIRE);
		GameHarness.menu(13);
	}

	private static boolean waitFor(String name, int value, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (GameHarness.num(name) != value) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			GameHarness.sleep(5);
		}
		return true;
	}
}
