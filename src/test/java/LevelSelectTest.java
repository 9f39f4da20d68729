/*
 * Checks which levels the select screen lets the player start: level 3 is refused while level 1 is
 * unfinished but allowed once it is done, and level 4 is refused while level 2 is not. A start
 * saves its level as the first int of SETTINGS.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelSelectTest {
	@Test
	public void laterLevelsWaitForTheSkippedOnesAndAStartIsSaved() throws Exception {
		GameDriver game = GameDriver.startToMenu();
		game.startLevel(3); // level 1 unfinished
		assertEquals("Level 3", game.highlighted());
		assertTrue(game.texts.contains("You must finish"));
		assertTrue(game.texts.contains("skipped levels!"));
		assertEquals(1, game.number("gameState"));

		// Up picks level 2, which starts.
		game.key(-1);
		game.key(-6);
		assertTrue(game.shows("Menu"));
		assertEquals("3 lives, 0 of 4", game.panel());
		assertEquals(2, game.record("SETTINGS").readInt());

		game.finishedLevels(1);
		game.startLevel(3); // level 2, the one just before, may be skipped
		assertTrue(game.shows("Menu"));
		assertEquals(3, game.record("SETTINGS").readInt());

		game.startLevel(4); // level 2 unfinished
		assertTrue(game.texts.contains("Level 1  - done"));
		assertTrue(game.texts.contains("You must finish"));
		assertEquals(1, game.number("gameState"));
	}
}
