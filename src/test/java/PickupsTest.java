/*
 * Walks right through level 2 and checks each pickup by panel text and screen pixels: the extra
 * life adds one, the floating apple counts and rises in bonus colour, plain apples vanish from
 * their cell, the tree stays drawn, and the clock freezes the time and turns it blue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// level 2: from column 0 to the right an extra life, an apple that floats away,
// two apples, an apple on a tree and a clock
public class PickupsTest {
	/**
	 * Expected RGB values, compared with the alpha byte that pixel strips.
	 */
	private static final int BONUS = 0x40C040, MISC = 0x20A0A0, BLUE = 0x1201FE;

	@Test
	public void livesApplesAndTheClockAreTaken() throws Exception {
		GameDriver game = GameDriver.startToMenu();
		game.startLevel(2);
		game.move(54);
		game.move(54);
		assertEquals("4 lives, 0 of 4", game.panel());

		game.move(54);
		game.move(54);
		assertEquals("4 lives, 1 of 4", game.panel());
		// Screen x of the middle of column 4: with cameraColumn 0, (4 << 4) + 8 = 72.
		int x = (4 - game.number("cameraColumn") << 4) + 8;
		assertTrue("floats up", game.until(() -> {
			for (int y = 0; y < (game.row() - game.number("cameraRow")) * 16; y++)
				if (game.pixel(x, y) == BONUS)
					return true;
			return false;
		}, 1000));

		game.move(54);
		assertEquals(MISC, game.cell(6, 11));
		game.move(54);
		assertEquals("4 lives, 2 of 4", game.panel());
		assertNotEquals(MISC, game.cell(6, 11));
		game.move(54);
		game.move(54);
		assertEquals("4 lives, 3 of 4", game.panel());

		game.move(54);
		game.move(54);
		assertEquals("4 lives, 4 of 4", game.panel());
		assertEquals("the tree stays", BONUS, game.cell(10, 11));

		game.move(54);
		game.move(54);
		String time = game.texts.get(0);
		Thread.sleep(1200);
		game.frame();
		assertEquals("the clock stops", time, game.texts.get(0));
		assertTrue("in blue", drawnIn(game, BLUE));
	}

	// whether the time is drawn in the colour
	private static boolean drawnIn(GameDriver game, int colour) {
		// Scans the strip at x 24 to 59, y 2 to 15, where the time is drawn.
		for (int y = 2; y < 16; y++)
			for (int x = 24; x < 60; x++)
				if (game.pixel(x, y) == colour)
					return true;
		return false;
	}
}
