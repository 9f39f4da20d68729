/*
 * Selects Exit in the main menu and checks that the MIDlet is destroyed, its game loop flag is set
 * and MicroEmulator's launcher is current again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class ExitTest {
	@Test
	public void exitEndsTheMidletAndTellsTheHost() throws Exception {
		GameDriver game = GameDriver.startToMenu();
		// From New Game, up wraps round to Exit, the last item.
		game.key(-1);
		assertEquals("Exit", game.highlighted());
		Midlet midlet = Midlet.getInstance();
		assertNotNull(MIDletBridge.getMIDletContext(midlet));
		game.serially(() -> game.canvas.keyPressed(-6));
		assertNull("destroyed", MIDletBridge.getMIDletContext(midlet));
		assertTrue("the game loop ends", Midlet.paused);
		assertTrue("the host's list of MIDlets is back", MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}
}
