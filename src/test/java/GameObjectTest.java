import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * In a started level, an explosion from the pool plays once and is freed on its ended flag,
 * the player's move animation loops, and its mirrored hudLayout entry (facing left) puts the gun point
 * opposite to the unmirrored one (facing right). The game loop is held (GameCanvas.suspended) while
 * the test calls the game's own update code.
 */
public class GameObjectTest {
	@Test
	public void explosionEndsPlayerLoopsAndMirrorFlipsTheGunPoint() throws Exception {
		GameHarness.start();
		assertTrue(GameHarness.waitForState(2, 30000));
		for (int i = 0; i < 3; i++) { // new game: briefing, weapon, training level
			GameHarness.tap(GameHarness.FIRE);
			GameHarness.sleep(1200);
		}
		assertTrue("level dialog", GameHarness.waitForState(5, 20000));
		GameCanvas.suspended = true;
		GameHarness.sleep(150);
		GameObject player = DCWasabi.smObject[0];

		call("spawnExplosion", player.posX, player.posY, 0);
		GameObject explosion = DCWasabi.smObject[286];
		assertEquals(1, explosion.state);
		int first = explosion.frameOffset;
		call("updateObjects", 1);
		assertEquals(1, explosion.state);
		assertFalse(explosion.turnReady);
		call("updateObjects", 10000);
		assertTrue("ended", explosion.turnReady);
		assertEquals("freed on the ended flag", 0, explosion.state);
		short[] d = explosion.getAnimationData();
		assertTrue(d[4] > 1);
		assertEquals("holds its last frame", offset(d, first, d[4] - 1), explosion.frameOffset);

		GameHarness.set("idleTimer", 0);
		player.params[7] = player.params[8] = 2; // facing right
		call("updateAnimation", player);
		assertEquals(23, player.animation);
		d = player.getAnimationData();
		first = player.frameOffset;
		int cycle = 0;
		for (int f = 0; f < d[4]; f++) {
			cycle += d[offset(d, first, f) - 1];
		}
		player.update(d[first - 1]);
		assertNotEquals(first, player.frameOffset);
		player.update(cycle - d[first - 1] + 3 * cycle);
		assertEquals("loops back to frame 0", first, player.frameOffset);
		assertFalse(player.turnReady);
		int right = gunOffset(player);

		player.params[7] = player.params[8] = 6; // facing left: a mirrored hudLayout entry
		call("updateAnimation", player);
		assertEquals(53, player.animation);
		assertTrue(right != 0);
		assertEquals(-right, gunOffset(player));
	}

	/** The muzzle flash's screen x, as the game places it, relative to the player's. */
	private static int gunOffset(GameObject player) throws Exception {
		call("placeMuzzleFlash");
		return DCWasabi.smObject[264].params[1] - TileMap.toScreenX(player.posX, player.posY);
	}

	private static int offset(short[] d, int i, int frame) {
		while (--frame >= 0) {
			i += 2 + 5 * d[i];
		}
		return i;
	}

	private static void call(String name, Object... args) throws Exception {
		for (Method m : DCWasabi.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				m.invoke(null, args);
				return;
			}
		}
		throw new NoSuchMethodException(name);
	}
}
