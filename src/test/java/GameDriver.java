import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

// Starts the real Midlet in MicroEmulator's headless mode and drives it as a player does:
// keys and frames run on the host's event thread, where the host paints its own frames too.
public class GameDriver {
	public final SpringyCanvas canvas;
	private final J2SEMutableImage screen = new J2SEMutableImage(176, 220);
	// the strings drawn in the last frame
	public final List<String> texts = new ArrayList<String>();

	private GameDriver(SpringyCanvas canvas) {
		this.canvas = canvas;
	}

	public static GameDriver start() throws Exception {
		Headless.main(new String[] { "--appclassloader", "system", "Midlet" });
		return new GameDriver(SpringyCanvas.getInstance());
	}

	// the logo, the splash, then the main menu
	public static GameDriver startToMenu() throws Exception {
		GameDriver game = start();
		if (!game.until(() -> game.texts.contains("New Game"), 10000))
			throw new AssertionError("no main menu");
		return game;
	}

	// runs the step on the host's event thread and waits for it
	public void serially(final Runnable step) throws Exception {
		final Throwable[] failure = { null };
		final boolean[] done = { false };
		Display.getDisplay(Midlet.getInstance()).callSerially(() -> {
			try {
				step.run();
			} catch (Throwable t) {
				failure[0] = t;
			}
			synchronized (done) {
				done[0] = true;
				done.notify();
			}
		});
		synchronized (done) {
			if (!done[0])
				done.wait(10000);
		}
		if (failure[0] != null)
			throw new AssertionError(failure[0]);
	}

	// paints one frame onto the offscreen screen
	public void frame() throws Exception {
		serially(() -> {
			texts.clear();
			Graphics2D g = (Graphics2D) screen.getImage().getGraphics();
			g.setClip(0, 0, 176, 220);
			canvas.paint(new J2SEDisplayGraphics(g, screen) {
				public void drawString(String s, int x, int y, int anchor) {
					texts.add(s);
					super.drawString(s, x, y, anchor);
				}
			});
		});
	}

	// paints frames until the condition holds, at most for the given milliseconds
	public boolean until(BooleanSupplier condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		do {
			frame();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	public boolean shows(String text) throws Exception {
		return until(() -> texts.contains(text), 3000);
	}

	// presses and releases a key, with a frame between the two
	public void key(int code) throws Exception {
		serially(() -> canvas.keyPressed(code));
		frame();
		serially(() -> canvas.keyReleased(code));
	}

	public int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	// a private field of the object, for what the player cannot see
	public static Object field(Object of, String name) {
		try {
			Class<?> type = of instanceof Class ? (Class<?>) of : of.getClass();
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(of instanceof Class ? null : of);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public Object field(String name) {
		return field(canvas, name);
	}
}
