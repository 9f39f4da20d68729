/*
 * Starts the MIDlet afresh and checks, by pixel colours, the logo and then the splash image, then
 * the main menu's six items in order, and that the canvas loaded its images and every sound
 * resource exists.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartTest {
	@Test
	public void showsLogoThenSplashThenMainMenuWithTheGameLoaded() throws Exception {
		GameDriver game = GameDriver.start();
		// The centre pixel of the 176 by 220 screen.
		assertTrue(game.until(() -> game.pixel(88, 110) == 0x3060C0, 3000)); // logo.png
		assertTrue(game.until(() -> game.pixel(0, 0) == 0xC08030, 6000)); // zastavka.png
		assertTrue(game.until(() -> game.texts.contains("Make your choice"), 8000));
		assertEquals(Arrays.asList("New Game", "Settings", "High Scores",
				"Help", "About", "Exit"), game.texts.subList(0, 6));

		// Read by reflection from the canvas's private fields.
		for (String image : new String[] { "springyImage", "brickImage",
				"miscImage", "bonusImage", "panelImage", "panImage" })
			assertNotNull(image, game.field(image));
		for (String sound : new String[] { "/main1.mid", "/apple1.amr",
				"/bonus1.amr", "/catapult1.amr", "/death1.amr", "/glide1.amr",
				"/jump1.amr", "/roll1.amr", "/teleport1.amr", "/warning1.amr" })
			assertNotNull(sound, Midlet.class.getResourceAsStream(sound));
	}
}
