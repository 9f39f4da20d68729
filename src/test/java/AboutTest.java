/*
 * Checks that About, opened first from the main menu and then from a level's menu, returns to that
 * same menu on -7.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {
	@Test
	public void returnsToTheMenuItCameFrom() throws Exception {
		GameDriver game = GameDriver.startToMenu();
		for (int menu = 0; menu < 2; menu++) {
			// Second pass: -7 in a level opens its menu.
			if (menu == 1) {
				game.startLevel(1);
				game.key(-7);
			}
			game.choose(6);
			assertTrue(game.shows("Example Studio"));
			assertTrue(game.texts.contains("About"));
			game.key(-7);
			assertTrue(game.shows("Make your choice"));
			// only the menu of a level in play offers Continue
			assertTrue(game.texts.contains("Continue") == (menu == 1));
		}
	}
}
