/*
 * Opens High Scores after starting level 2 and checks that it opens on that level's empty table,
 * then that -6 (Next) steps through levels 3 to 6 and wraps round to 1 and 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class HighScoresTest {
	@Test
	public void opensOnTheCurrentLevelAndStepsThroughAllSix() throws Exception {
		GameDriver game = GameDriver.startToMenu();
		game.startLevel(2);
		game.key(-7);
		game.choose(4);
		assertTrue(game.shows("High Scores"));
		assertEquals(Arrays.asList("Level 2", "Next", "Back", "1", "", "0", "2",
				"", "0", "3", "", "0", "4", "", "0", "5", "", "0"),
				game.texts.subList(1, game.texts.size()));
		for (int level : new int[] { 3, 4, 5, 6, 1, 2 }) {
			game.key(-6);
			assertEquals("Level " + level, game.texts.get(1));
		}
	}
}
