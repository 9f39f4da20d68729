/*
 * Presses down six times and then up six times from New Game, checking that the highlight cycles
 * through all six items in each direction and never lands on Continue, which the main menu does
 * not show.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MainMenuTest {
	@Test
	public void upAndDownWrapAroundAndSkipTheHiddenContinue() throws Exception {
		GameDriver game = GameDriver.startToMenu();
		assertEquals("New Game", game.highlighted());
		List<String> down = new ArrayList<String>(), up = new ArrayList<String>();
		for (int i = 0; i < 6; i++) {
			game.key(-2);
			down.add(game.highlighted());
		}
		for (int i = 0; i < 6; i++) {
			game.key(-1);
			up.add(game.highlighted());
		}
		assertEquals(Arrays.asList("Settings", "High Scores", "Help", "About",
				"Exit", "New Game"), down);
		assertEquals(Arrays.asList("Exit", "About", "Help", "High Scores",
				"Settings", "New Game"), up);
	}
}
