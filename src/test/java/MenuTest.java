/*
 * Checks the menus in the running game by pressing keys, and checks the menu widget on its own.
 * The first test walks the main menu to the settings row, opens menu 4 and moves the volume slider
 * one step, then checks that the widget, the canvas and the static sound volume all agree. The
 * second builds a widget by hand with a plain row, a locked row, a toggle and a slider; each
 * keypress is followed by update, which returns an int pair or null. The third checks how wrapText
 * breaks lines.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The menus through the real updateMenu, and the menu widget's rules. */
public class MenuTest {
	@Test
	public void settingsRowAndVolumeSliderByKeys() throws Exception {
		waitMenu(0);
		HudPainter menu = (HudPainter) GameHarness.field(null, "menuScreen");
		int[] ids = (int[]) GameHarness.field(menu, "ids");
		int row = 0;
		// The settings row is found by its id, 4, rather than by its position in the list.
		while (ids[row] != 4) {
			row++;
		}
		// At most ten taps, so a selection that never moves fails the assert instead of looping
		// forever.
		for (int i = 0; i < 10 && menu.selectedIndex < row; i++) {
			GameHarness.tap(GameHarness.DOWN);
			GameHarness.sleep(100);
		}
		assertEquals(row, menu.selectedIndex);
		GameHarness.tap(GameHarness.LEFT_SOFT); // Select is on the left
		waitMenu(4);

		// Reads menuScreen again so the checks run on the widget now shown for menu 4.
		menu = (HudPainter) GameHarness.field(null, "menuScreen");
		GameHarness.tap(GameHarness.DOWN);
		GameHarness.sleep(100);
		assertEquals(1, menu.selectedIndex);
		int volume = menu.getItemValue(1);
		assertEquals(GameCanvas.getMusicVolume(), volume);
		// One step that stays in range: a volume of 5 goes down to 4, and a volume of 2 goes up to
		// 3.
		int expected = volume < 5 ? volume + 1 : volume - 1;
		GameHarness.tap(volume < 5 ? GameHarness.RIGHT : GameHarness.LEFT);
		// Polls for up to about two seconds, because the key reaches the game on the emulator's
		// thread.
		for (int i = 0; i < 100 && GameCanvas.getMusicVolume() != expected; i++) {
			GameHarness.sleep(20);
		}
		assertEquals(expected, menu.getItemValue(1));
		assertEquals(expected, GameCanvas.getMusicVolume());
		assertEquals(expected, ((Integer) GameHarness.field(null, "smSoundVolume")).intValue());
		assertEquals("sound toggle follows the slider", 1, menu.getItemValue(0));

		GameHarness.tap(GameHarness.RIGHT_SOFT); // Back is on the right
		waitMenu(0);
	}

	@Test
	public void lockedRowsTogglesAndSliders() {
		GameHarness.start(); // key decoding needs the canvas
		HudPainter h = new HudPainter();
		h.setup(0, 5, 0);
		h.setItem(0, 0, "开始", (Image[]) null, 7);
		h.setItem(1, 0, "锁定", (Image[]) null, -1);
		h.setItemState(1, 1);
		h.setToggleItem(2, "声音", null, new String[] { "关", "开" }, null, 3);
		h.setSliderItem(3, "音量", null, 1, 5, 4);
		h.setBounds(240, 320);

		// On row 0, key 5 and soft key 0 both return {1, 7}, where 7 is the last argument given to
		// setItem; soft key 5 returns {0, 5}.
		assertArrayEquals(new int[] { 1, 7 }, key(h, '5'));
		assertArrayEquals("Select soft key = FIRE", new int[] { 1, 7 }, soft(h, 0));
		assertArrayEquals(new int[] { 0, 5 }, soft(h, 5));
		assertNull(key(h, '8'));
		assertEquals("locked rows can be selected", 1, h.selectedIndex);
		assertNull(key(h, '5'));
		assertNull(soft(h, 0));

		key(h, '8');
		assertArrayEquals(new int[] { 1, 3 }, key(h, '5'));
		assertEquals(1, h.getItemValue(2));
		assertArrayEquals(new int[] { 1, 3 }, key(h, '6'));
		assertEquals(0, h.getItemValue(2));

		key(h, '8');
		h.setItemValue(3, 0); // muted
		// From a muted 0, key 4 gives null; key 6 raises it to 1 and returns {1, 4}, the slider's
		// id. Key 4 at 1 then gives null.
		assertNull(key(h, '4'));
		assertEquals(0, h.getItemValue(3));
		assertArrayEquals(new int[] { 1, 4 }, key(h, '6'));
		assertEquals(1, h.getItemValue(3));
		assertNull("kept at the minimum", key(h, '4'));
		h.setItemValue(3, 5);
		assertNull("kept at the maximum", key(h, '6'));
		assertEquals(5, h.getItemValue(3));
		assertNull(key(h, '8'));
		assertEquals("the list does not run past its rows", 3, h.selectedIndex);
	}

	@Test
	public void wrapBreaksChineseBetweenCharactersAndOnNewlines() {
		Font f = HudPainter.smallFont;
		String s = "一二三四五六七八九十一二三四五六七八九十";
		// Three characters per line, so the twenty characters make seven lines, the last holding
		// two.
		int w = f.stringWidth("一二三");
		String[] lines = HudPainter.wrapText(s, f, w);
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], f.stringWidth(lines[i]) <= w);
			all.append(lines[i]);
		}
		assertEquals("一二三", lines[0]);
		assertEquals(s, all.toString());
		// A newline breaks the line, and so does a backslash followed by n; the newline right
		// after it gives an empty line.
		assertArrayEquals(new String[] { "甲", "乙", "", "丙" },
				HudPainter.wrapText("甲\n乙\\n\n丙", f, 240));
		assertEquals(0, HudPainter.wrapText(null, f, 240).length);
	}

	private static int[] key(HudPainter h, int key) {
		// The second argument is 0 for a key code here, while soft passes 3 with a soft key id.
		h.keyPressed(key, 0);
		return h.update(0);
	}

	private static int[] soft(HudPainter h, int id) {
		h.keyPressed(id, 3);
		return h.update(0);
	}

	private static void waitMenu(int menu) throws Exception {
		GameHarness.start();
		GameHarness.menu(menu);
	}
}
