import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HarmsTest {
	@Test
	public void trapsAndDeadlyObjectsCostLivesAndPutThePlayerBack() throws Exception {
		GameDriver game = GameDriver.startToMenu();
		// Levels 3 and 4 cannot start while earlier levels are unfinished.
		game.finishedLevels(5);

		// level 3: a trap that stuns at column 2, one that holds at 4, a deadly object at 6
		game.startLevel(3);
		game.move(54);
		game.key(54);
		assertTrue(game.until(() -> (Boolean) game.field("animationLock"), 1000));
		game.key(54); // stunned: no move
		game.settle();
		// The stun stopped the player at column 2 without costing a life.
		assertEquals(2, game.column());
		assertEquals("3 lives, 0 of 4", game.panel());

		game.move(54);
		game.move(54);
		assertEquals("2 lives, 0 of 4", game.panel());
		assertTrue("held", (Boolean) game.field("frozen"));
		assertTrue("let go", game.until(() -> !(Boolean) game.field("frozen"), 3000));
		assertEquals(4, game.column());

		game.move(54);
		game.move(54);
		// The deadly object put the player back to column 5.
		assertEquals(5, game.column());
		assertEquals("1 lives, 0 of 4", game.panel());

		// level 4: a deadly object at column 2, spikes at 4, a checkpoint at 6 and a crusher at 8
		game.startLevel(4);
		game.move(54);
		game.move(54);
		// The deadly object put the player back to column 1.
		assertEquals(1, game.column());
		assertEquals("4 lives, 0 of 5", game.panel());
		// 51 then 54 gets past column 2 to column 3.
		game.move(51);
		game.move(54);
		assertEquals(3, game.column());
		assertEquals("3 lives, 0 of 5", game.panel());

		game.move(51);
		game.move(54);
		game.move(54);
		// objectMap gives the crusher's index into levelObjects.
		byte[] crusher = ((byte[][]) game.field("levelObjects"))[((byte[][]) game
				.field("objectMap"))[8][8]];
		// steps in as the crusher is about to close
		assertTrue(game.until(() -> crusher[2] == 20 && crusher[3] < 3, 5000));
		game.key(54);
		game.settle();
		assertEquals("back at the checkpoint", 6, game.column());
		assertEquals("2 lives, 0 of 5", game.panel());
	}
}
