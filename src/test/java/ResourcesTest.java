/*
 * Starts the game, waits for the main menu (state 2), then checks resources read the way the game
 * reads them: a pack entry's bytes, a text by id, and a short table from the private
 * DCWasabi.loadGrid through reflection. The second test collects text ids from the source and from
 * three private id tables and checks that each one resolves.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The started game reads its packs, texts and tables through GameCanvas. */
public class ResourcesTest {
	@Test
	public void readsPackEntryTextAndTableRowThroughGameCanvas() throws Exception {
		GameHarness.start();
		assertTrue(GameHarness.waitForState(2, 30000));
		// 524327 is 8 * 65536 + 39, the r8/39 in the note.
		byte[] icon = GameCanvas.getResourceBytes(524327); // r8/39, main-menu icon
		// 0x89 followed by 'P' opens the PNG signature.
		assertEquals((byte) 0x89, icon[0]);
		assertEquals('P', icon[1]);
		assertEquals("开始游戏", GameCanvas.getText(58));
		Method grid = DCWasabi.class.getDeclaredMethod("loadGrid", int.class, int.class);
		grid.setAccessible(true);
		// The 8 matches the eight values per row asserted below.
		short[][] guns = (short[][]) grid.invoke(null, 65536 + 7, 8);
		assertEquals(15, guns.length);
		assertArrayEquals(new short[] { 40, 4, 8, 0, 1, 0, 1, 10 }, guns[0]); // res/data/guns.csv row 0
	}

	/** Every text id the code names, and those of its id tables, exists (63 is built in). */
	@Test
	public void everyTextTheCodeShowsExists() throws Exception {
		GameHarness.start();
		assertTrue(GameHarness.waitForState(2, 30000));
		// Group 1 is a getText literal and group 2 the second putMenuEntry argument, so ids built
		// at run time are not seen.
		Pattern p = Pattern.compile("getText\\((\\d+)\\)|putMenuEntry\\(\\d+, (\\d+),");
		for (File f : new File("src/main/java").listFiles()) {
			Matcher m = p.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
			while (m.find()) {
				String id = m.group(1) != null ? m.group(1) : m.group(2);
				assertNotNull(f.getName() + ": text " + id, GameCanvas.getText(Integer.parseInt(id)));
			}
		}
		for (String table : new String[] { "missionTextIds", "hintDialogs", "dialogMap" }) {
			Field field = DCWasabi.class.getDeclaredField(table);
			field.setAccessible(true);
			for (int id : (int[]) field.get(null)) {
				assertNotNull(table + ": text " + id, GameCanvas.getText(id));
			}
		}
	}
}
