/*
 * Drives a new game from the main menu into level 0, then checks TileMap's per-cell object chains
 * and its walls. All tests share the one game started in newGame. Cells are numbered row * 12 +
 * column, and positions are 16.16 fixed point, so posX >> 16 is the column. Private game methods
 * are reached by reflection. The tests that place objects 275 to 278 or edit shared tables remove
 * or restore them afterward.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Level play: a new game loads level 0 (a 12 x 12 room, player at cell 2,2) through the
 * game's load steps; key 8 walks the player down until the wall row 11 stops it; a blast breaks a
 * destructible wall; the cell chains stay consistent.
 */
public class TileMapTest {
	@BeforeClass
	public static void newGame() {
		GameHarness.start();
		assertTrue(GameHarness.waitForState(2, 30000));
		// The first FIRE comes 300 ms after the menu shows and the next two 1500 ms apart, so each
		// screen has time to appear.
		for (int i = 0; i < 3; i++) {
			GameHarness.sleep(i == 0 ? 300 : 1500);
			GameHarness.tap(GameHarness.FIRE);
		}
		assertTrue("level 0's opening dialog", GameHarness.waitForState(5, 20000));
		GameHarness.sleep(300);
		// 53 is the MIDP key code for 5; play (state 0) follows it.
		GameHarness.tap(53);
		assertTrue(GameHarness.waitForState(0, 5000));
		GameHarness.sleep(300);
	}

	static boolean inChain(int cell, int slot) {
		// Follows nextInCell links from the cell's head until -1, so a slot that is not linked
		// gives false.
		for (int i = TileMap.firstObjectAt(cell); i != -1; i = DCWasabi.smObject[i].nextInCell) {
			if (i == slot) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void key8WalksThePlayerDownItsChainsUntilTheWall() {
		GameObject p = DCWasabi.smObject[0];
		assertEquals(12, TileMap.width);
		// 2 * 12 + 2 = 26, the start cell 2,2.
		assertEquals(2 * 12 + 2, p.cell);
		assertTrue(inChain(p.cell, 0));
		// 56 is the MIDP key code for 8, held for 5 s in all.
		GameHarness.press(56);
		GameHarness.sleep(1500);
		int mid = p.cell;
		assertTrue("moving down", p.posY >> 16 > 3);
		assertTrue(inChain(mid, 0));
		// The player must have left its start cell's chain, not just gained a new one.
		assertFalse(inChain(2 * 12 + 2, 0));
		GameHarness.sleep(3500);
		GameHarness.release(56);
		GameHarness.sleep(200);
		// Row 11 is solid (checked last), so the walk ends in row 10; a fraction at most 0x9999 is
		// about 0.6 of a cell.
		assertEquals("stopped above the wall row 11", 10, p.posY >> 16);
		assertTrue((p.posY & 0xffff) <= 0x9999);
		assertEquals(2, p.posX >> 16);
		assertEquals(10 * 12 + 2, p.cell);
		assertTrue(inChain(p.cell, 0));
		assertFalse(inChain(mid, 0));
		assertTrue(TileMap.isSolidTile(11 * 12 + 2));
	}

	@Test
	public void blastsBreakOnlyDestructibleWalls() throws Exception {
		Method blast = DCWasabi.class.getDeclaredMethod("blastArea", int.class, int.class, int.class);
		blast.setAccessible(true);
		int full = 3 * 12 + 7, low = 3 * 12 + 4;
		assertTrue(TileMap.isFullWall(full));
		// The first blast leaves cell 43 (3 * 12 + 7) as a low wall, the second clears it, and the
		// plain low wall at 40 survives.
		blast.invoke(null, 7, 3, 1);
		assertFalse("a full destructible wall drops to a low one", TileMap.isFullWall(full));
		assertTrue(TileMap.hasWall(full, 0));
		assertTrue(TileMap.isSolidTile(full));
		blast.invoke(null, 7, 3, 1);
		assertFalse("then it is gone", TileMap.hasWall(full, 0));
		assertFalse(TileMap.isSolidTile(full));
		blast.invoke(null, 4, 3, 1);
		assertTrue("a plain low wall stands", TileMap.isSolidTile(low));
		assertTrue(TileMap.isSolidTile(0));
	}

	@Test
	public void aSplashOnTheUpperCellOfATallCrateDamagesIt() throws Exception {
		short[] crateType = ((short[][]) GameHarness.get("smObjectType"))[14];
		// Cloned so the radius change stays out of the shared gun table.
		short[] gun = ((short[][]) GameHarness.get("smGunInfo"))[7].clone();
		gun[4] = 2; // radius 1
		GameObject crate = DCWasabi.smObject[278];
		Method splash = GameHarness.hold("splashDamage", int.class, int.class, short[].class, int.class);
		crateType[3] = 2; // two cells high: (5, 9) and its anchor (5, 10)
		try {
			crate.type = 14;
			crate.health = 1000;
			crate.posX = 5 << 16 | 0x8000;
			crate.posY = 10 << 16 | 0x8000;
			TileMap.placeObject(278);
			assertTrue(TileMap.isSolidTile(9 * 12 + 5));
			// The upper cell 113 is solid yet has no chain entry, so the splash at 5,8 must reach
			// the crate through its anchor cell 125.
			assertEquals(-1, TileMap.firstObjectAt(9 * 12 + 5));
			splash.invoke(null, 5, 8, gun, 0);
			// The crate loses exactly gun[1] health.
			assertEquals(1000 - gun[1], crate.health);
		} finally {
			TileMap.removeObject(278);
			crateType[3] = 1;
			GameCanvas.suspended = false;
		}
	}

	@Test
	public void chainsKeepTheirOtherObjectsWhenOneLeaves() {
		int cell = 7 * 12 + 5;
		for (int slot = 275; slot < 278; slot++) {
			GameObject o = DCWasabi.smObject[slot];
			o.posX = 5 << 16 | 0x8000;
			o.posY = 7 << 16 | 0x8000;
			TileMap.placeObject(slot);
		}
		TileMap.removeObject(276);
		assertEquals(-1, DCWasabi.smObject[276].cell);
		assertTrue(inChain(cell, 275) && inChain(cell, 277) && !inChain(cell, 276));
		// One column right moves slot 277 from cell 89 to 90 when it is placed again.
		DCWasabi.smObject[277].posX += 1 << 16;
		TileMap.placeObject(277);
		assertTrue(inChain(cell + 1, 277) && !inChain(cell, 277) && inChain(cell, 275));
		TileMap.removeObject(275);
		TileMap.removeObject(277);
		assertFalse(inChain(cell, 275) || inChain(cell + 1, 277));
	}
}
