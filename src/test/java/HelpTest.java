/*
 * Walks the four Help pages with down (-2) and up (-1), checking that up on page 1 and down on
 * page 4 leave the page unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
	@Test
	public void fourPagesTurnedByDownAndUpWithinTheirEnds() throws Exception {
		GameDriver game = GameDriver.startToMenu();
		game.choose(5);
		assertTrue(game.shows("Page 1 of 4"));
		// Page 1 opens with the game's intro line as the first string drawn.
		assertEquals("SPRINGY is funny and", game.texts.get(0));
		game.key(-1);
		assertTrue(game.texts.contains("Page 1 of 4"));
		for (int page = 2; page <= 4; page++) {
			game.key(-2);
			assertTrue(game.texts.contains("Page " + page + " of 4"));
		}
		assertTrue(game.texts.contains("right softkey"));
		game.key(-2);
		assertTrue(game.texts.contains("Page 4 of 4"));
		game.key(-1);
		assertTrue(game.texts.contains("Page 3 of 4"));
	}
}
