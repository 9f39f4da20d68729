/*
 * Plays level 1 three ways: collecting both apples and leaving by the exit, which leads to name
 * entry and a saved high score; walking into the exit too early; and losing every life on the
 * deadly object. Moves go right with 54 and left with 52, and each test starts level 1 afresh
 * through the shared driver.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

// level 1: the exit at column 0, the player at column 1, apples at columns 3 and 5,
// at column 8 an object that costs a life
public class LevelOneTest {
	@Test
	public void applesThenTheExitThenANameInTheTopFive() throws Exception {
		GameDriver game = GameDriver.startToMenu();
		game.startLevel(1);
		for (int i = 0; i < 4; i++)
			game.move(54);
		assertEquals("3 lives, 2 of 2", game.panel());
		for (int i = 0; i < 5; i++)
			game.move(52);
		assertTrue(game.until(() -> game.texts.contains("Enter your name:"), 5000));
		// The time is the fourth string drawn, so "Your time is 00:12" yields "00:12".
		String time = game.texts.get(3).substring("Your time is ".length());

		// multi-tap: 2 2 is B, 6 6 6 is O, then B again, committed after a pause
		for (int key : new int[] { 50, 50, 54, 54, 54, 50, 50 })
			game.key(key);
		// Waits past the multi-tap pause so the last B is committed before the name is confirmed.
		Thread.sleep(600);
		assertTrue(game.shows("BOB"));
		game.key(-6);
		assertTrue(game.shows("High Scores"));
		assertEquals("Level 1", game.texts.get(1));
		assertTrue(game.texts.contains("BOB"));
		assertTrue(game.texts.contains(time));

		game.key(-7);
		assertTrue(game.shows("New Game"));
		DataInputStream store = game.record("HIGHSCORES_L1");
		assertEquals("BOB", store.readUTF());
		int seconds = store.readInt();
		// The store holds whole seconds, so 75 becomes "01:15", which must equal the time shown.
		assertEquals(time, String.format("%02d:%02d", seconds / 60, seconds % 60));
	}

	@Test
	public void theExitStaysShutAndWarnsWhileApplesAreMissing() throws Exception {
		GameDriver game = GameDriver.startToMenu();
		game.startLevel(1);
		game.move(52);
		assertEquals(0, game.column());
		assertTrue(game.texts.contains("You must gather"));
		assertTrue(game.texts.contains("all apples at first!"));
		// gameState stays 12 for a full second, so the level is not left.
		assertFalse(game.until(() -> game.number("gameState") != 12, 1000));
	}

	@Test
	public void losingTheLastLifeEndsInGameOver() throws Exception {
		GameDriver game = GameDriver.startToMenu();
		game.startLevel(1);
		for (int i = 0; i < 6; i++)
			game.move(54);
		for (int lives = 2; lives >= 0; lives--) {
			game.move(54); // put back at once
			assertEquals(7, game.column());
			assertEquals(lives + " lives, 2 of 2", game.panel());
		}
		assertTrue(game.texts.contains("Game over!"));
		game.move(52);
		assertEquals(7, game.column());

		game.key(-7);
		assertTrue(game.shows("Make your choice"));
	}
}
