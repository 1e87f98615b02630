/*
 * Starts the game and checks that it passes the intro (state 3) on a 240 x 320 screen and reaches
 * the main menu (state 2). It then calls pauseApp and startApp on the host to bring up the pause
 * screen, and dismisses that with the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start reaches the main menu, and a pause and resume shows the pause screen. */
public class StartTest {
	@Test
	public void bootReachesMenuAndResumeShowsPauseScreen() throws Exception {
		GameHarness.start();
		assertTrue("intro (state 3)", GameHarness.waitForState(3, 20000));
		assertEquals(240, GameCanvas.getScreenWidth());
		assertEquals(320, GameCanvas.getScreenHeight());
		assertTrue("main menu (state 2)", GameHarness.waitForState(2, 20000));
		assertEquals("1.0.0", DChocMIDlet.getInstance().getAppProperty("MIDlet-Version"));

		GameHarness.host().pauseApp();
		GameHarness.host().startApp();
		assertTrue("pause screen", GameCanvas.pauseScreen);
		// The pause screen remembers state 2 as the state to return to.
		assertEquals(2, GameCanvas.pauseReturnState);

		GameHarness.tap(GameHarness.RIGHT_SOFT);
		// Gives the game loop time to handle the tap.
		GameHarness.sleep(200);
		assertFalse(GameCanvas.pauseScreen);
		assertTrue("back in the menu", GameHarness.waitForState(2, 10000));
		assertFalse(DChocMIDlet.getInstance().quitRequested);
	}
}
