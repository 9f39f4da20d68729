/*
 * Checks that the level clock ignores time spent in its menu and time spent hidden, and that after
 * showNotify a Paused screen waits for a key that does nothing else.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
	@Test
	public void timeInTheMenuOrHiddenIsNotCounted() throws Exception {
		GameDriver game = GameDriver.startToMenu();
		game.startLevel(1);
		game.key(-7);
		assertEquals("Continue", game.highlighted());
		Thread.sleep(2500);
		game.key(-6);
		assertTrue(game.shows("Menu"));

		game.serially(game.canvas::hideNotify);
		Thread.sleep(1300);
		game.serially(game.canvas::showNotify);
		assertTrue(game.shows("Paused"));
		Thread.sleep(1300);
		game.key(54); // any key goes on, and does nothing else
		game.frame();
		assertFalse(game.texts.contains("Paused"));
		assertEquals(1, game.column());
		// About 5.1 seconds pass in the menu and hidden, yet the mm:ss clock must compare below
		// "00:03".
		assertTrue(game.texts.get(0), game.texts.get(0).compareTo("00:03") < 0);
	}
}
