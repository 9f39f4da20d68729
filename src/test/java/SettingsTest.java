/*
 * Turns sound off from a level's menu and checks that the music stops and stays off, that SETTINGS
 * saves the level then the sound flag, and that a new canvas reads both back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.Test;

public class SettingsTest {
	@Test
	public void soundOffIsSavedWithTheLevelAndReadBackByAFreshGame() throws Exception {
		GameDriver game = GameDriver.startToMenu();
		game.startLevel(2);
		game.key(-7); // the level's menu plays the music
		// SoundPlayer's static playing field holds the music now playing, or null.
		assertSame(SpringyCanvas.mainMusic, GameDriver.field(SoundPlayer.class, "playing"));
		game.choose(3);
		assertTrue(game.shows("Sound On"));
		game.key(-6);
		assertTrue(game.shows("Sound Off"));
		// -5 toggles the setting just as -6 does.
		game.key(-5);
		assertTrue(game.shows("Sound On"));
		game.key(-5);
		assertTrue(game.shows("Sound Off"));
		assertNull("no music", GameDriver.field(SoundPlayer.class, "playing"));

		game.key(-7);
		assertTrue(game.shows("Continue"));
		assertNull("no music", GameDriver.field(SoundPlayer.class, "playing"));
		DataInputStream store = game.record("SETTINGS");
		assertEquals(2, store.readInt());
		assertEquals(0, store.readInt());
		// Set to 1 first so the check below shows the constructor reading 0 from the store.
		SpringyCanvas.soundOn = 1;
		game.serially(() -> assertEquals(2,
				GameDriver.field(new SpringyCanvas(), "currentLevel")));
		assertEquals(0, SpringyCanvas.soundOn);
	}
}
