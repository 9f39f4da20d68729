/*
 * Starts each of the six levels and checks that the player stays put over 20 frames in playerState
 * 2, that the panel counts every apple object, and that there is exactly one exit.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelsTest {
	@Test
	public void everyLevelStartsOnGroundWithItsApplesAndAnExit() throws Exception {
		GameDriver game = GameDriver.startToMenu();
		game.finishedLevels(5);
		for (int level = 1; level <= 6; level++) {
			game.startLevel(level);
			int column = game.column(), row = game.row();
			for (int i = 0; i < 20; i++)
				game.frame();
			assertEquals("level " + level, column, game.column());
			assertEquals("level " + level, row, game.row());
			assertEquals("level " + level, 2, game.number("playerState"));

			int apples = 0, exits = 0;
			for (byte[] object : (byte[][]) game.field("levelObjects")) {
				// Object types 2, 11 to 13 and 15 count as apples; 10 is the exit.
				if (object[0] == 2 || object[0] >= 11 && object[0] <= 13 || object[0] == 15)
					apples++;
				if (object[0] == 10)
					exits++;
			}
			assertEquals("level " + level, "0 of " + apples, game.texts.get(2));
			assertEquals("level " + level, 1, exits);
		}
	}
}
