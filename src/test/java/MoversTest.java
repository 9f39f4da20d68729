import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoversTest {
	@Test
	public void catapultsConveyorsPlatformAndTeleportMoveThePlayer() throws Exception {
		GameDriver game = GameDriver.startToMenu();
		game.finishedLevels(5);

		// level 5: from the ledge down to the floor at row 12
		game.startLevel(5);
		// Four moves right walk the ledge to column 7 on row 10.
		for (int i = 0; i < 4; i++)
			game.move(54);
		assertEquals(7, game.column());
		assertEquals(10, game.row());
		// The conveyor carries the player past column 10 to column 11.
		game.move(54); // onto a conveyor to the right, columns 8 to 10
		assertEquals(11, game.column());

		game.move(54);
		game.key(54); // onto the catapult at column 13, thrown up three rows
		// The throw goes up to row 7, then lands back on row 10.
		assertTrue(game.until(() -> game.row() == 7, 3000));
		assertTrue(game.until(() -> game.row() == 10, 3000));
		// held right while bouncing: onto the wall beside it, five rows up
		assertTrue(game.holdUntil(54, () -> game.row() == 5 && game.idle(), 5000));
		assertEquals(14, game.column());

		for (int i = 0; i < 4; i++)
			game.move(54);
		assertEquals(18, game.column());
		// This reaches the small catapult, which throws one row up.
		game.key(54); // onto the small catapult at column 19, one row up
		assertTrue(game.until(() -> game.row() == 9, 3000));
		assertTrue(game.holdUntil(54, () -> game.row() == 7 && game.idle(), 5000));
		assertEquals(20, game.column());

		for (int i = 0; i < 4; i++)
			game.move(54); // the last onto a conveyor to the left at column 24
		assertEquals(23, game.column());
		// 51 then 54 gets off the conveyor that pushes left.
		game.move(51);
		game.move(54);
		game.move(54); // onto a conveyor that keeps the player's way, columns 27 and 28
		assertEquals(29, game.column());
		assertEquals("5 lives, 9 of 9", game.panel());

		// level 6: a teleport at column 12 to column 16, a platform over columns 18 to 20
		game.startLevel(6);
		// The second move enters the teleport at column 12.
		game.move(54);
		game.move(54);
		assertEquals(16, game.column());
		assertEquals(3, game.row());

		game.move(54);
		byte[][] tiles = (byte[][]) game.field("tileMap");
		// tileMap is indexed row first. Wait for the platform at column 18 before stepping onto
		// it.
		assertTrue(game.until(() -> tiles[5][18] != -1
				&& game.number("platformCounter") < 3, 3000));
		game.key(54);
		game.settle();
		assertEquals(18, game.column());
		assertTrue("carried right", game.until(() -> game.column() == 19, 2000));
		assertTrue("carried back", game.until(() -> game.column() == 18, 2000));
	}
}
