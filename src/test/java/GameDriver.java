import java.awt.Graphics2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

// Starts the real Midlet in MicroEmulator's headless mode and drives it as a player does:
// keys and frames run on the host's event thread, where the host paints its own frames too.
public class GameDriver {
	public final SpringyCanvas canvas;
	/**
	 * The offscreen screen is 176 by 220 pixels. paint draws onto it and pixel reads it back.
	 */
	private final J2SEMutableImage screen = new J2SEMutableImage(176, 220);
	// the strings drawn in the last frame, and their colours
	public final List<String> texts = new ArrayList<String>();
	private final List<Integer> colours = new ArrayList<Integer>();

	private GameDriver(SpringyCanvas canvas) {
		this.canvas = canvas;
	}

	public static GameDriver start() throws Exception {
		// The system class loader makes the emulator run the same Midlet and SpringyCanvas classes
		// whose static fields the tests read.
		Headless.main(new String[] { "--appclassloader", "system", "Midlet" });
		return new GameDriver(SpringyCanvas.getInstance());
	}

	/**
	 * This is shared by later tests, so each test starts wherever the last one left the game.
	 */
	private static GameDriver started;

	// the logo, the splash, then the main menu; once for all the tests of a class
	public static GameDriver startToMenu() throws Exception {
		if (started == null) {
			GameDriver game = start();
			if (!game.until(() -> game.texts.contains("New Game"), 10000))
				throw new AssertionError("no main menu");
			started = game;
		}
		return started;
	}

	// runs the step on the host's event thread and waits for it
	public void serially(final Runnable step) throws Exception {
		// A failure in the step is kept here and rethrown on the test thread, so it fails the test
		// instead of being lost.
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
		// Check done before waiting, because the step may finish before this lock is taken and its
		// notify would be missed. The wait lasts at most ten seconds.
		synchronized (done) {
			if (!done[0])
				done.wait(10000);
		}
		if (failure[0] != null)
			throw new AssertionError(failure[0]);
	}

	// paints one frame onto the offscreen screen
	public void frame() throws Exception {
		serially(this::paint);
	}

	private void paint() {
		// These are cleared every frame, so they hold only the last frame's strings.
		texts.clear();
		colours.clear();
		Graphics2D g = (Graphics2D) screen.getImage().getGraphics();
		g.setClip(0, 0, 176, 220);
		// Each string is recorded with its colour in drawing order, so the same index finds both.
		canvas.paint(new J2SEDisplayGraphics(g, screen) {
			public void drawString(String s, int x, int y, int anchor) {
				texts.add(s);
				colours.add(getColor());
				super.drawString(s, x, y, anchor);
			}
		});
	}

	// paints frames until the condition holds, at most for the given milliseconds
	public boolean until(BooleanSupplier condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// At least one frame is painted, even for zero milliseconds.
		do {
			frame();
			if (condition.getAsBoolean())
				return true;
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	// the first string drawn in green: the choice in a menu
	public String highlighted() {
		// This throws if nothing green was drawn, since indexOf then gives -1.
		return texts.get(colours.indexOf(0x018F1B));
	}

	public boolean shows(String text) throws Exception {
		return until(() -> texts.contains(text), 3000);
	}

	// presses a key, paints one frame and releases the key
	public void key(int code) throws Exception {
		serially(() -> canvas.keyPressed(code));
		// The frame between press and release lets the game see the key held down.
		frame();
		serially(() -> canvas.keyReleased(code));
	}

	public int number(String name) {
		return ((Number) field(name)).intValue();
	}

	public boolean idle() {
		return (number("playerState") == 2 || number("playerState") == 0)
				&& !(Boolean) field("animationLock");
	}

	// holds a key down frame by frame and lets it go in the frame the condition holds
	public boolean holdUntil(int code, BooleanSupplier condition, long millis)
			throws Exception {
		serially(() -> canvas.keyPressed(code));
		boolean[] met = { false };
		long end = System.currentTimeMillis() + millis;
		while (!met[0] && System.currentTimeMillis() < end)
			serially(() -> {
				paint();
				if (met[0] = condition.getAsBoolean())
					canvas.keyReleased(code);
			});
		// The key is never left held when the time runs out.
		if (!met[0])
			serially(() -> canvas.keyReleased(code));
		return met[0];
	}

	// waits until the player stands still
	public void settle() throws Exception {
		until(this::idle, 5000);
	}

	// makes one move in a level and waits until the player stands again
	public void move(int code) throws Exception {
		settle();
		key(code);
		settle();
	}

	// the player's top cell in the level
	public int column() {
		// Offsets are pixels and cells are 16 wide, so camera column 3 with offset 32 gives column
		// 5.
		return number("cameraColumn") + (number("playerOffsetX") >> 4);
	}

	public int row() {
		return number("cameraRow") + (number("playerOffsetY") >> 4);
	}

	// the lives and the apples as the top panel shows them
	public String panel() throws Exception {
		frame();
		// Index 0 is the time, 1 the lives and 2 the apples.
		return texts.get(1) + " lives, " + texts.get(2);
	}

	// the first record of a record store
	public DataInputStream record(String name) throws Exception {
		byte[][] data = { null };
		serially(() -> {
			try {
				// The store is opened without creating it, so an unwritten store fails the test.
				// Record ids start at 1.
				RecordStore store = RecordStore.openRecordStore(name, false);
				data[0] = store.getRecord(1);
				store.closeRecordStore();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		return new DataInputStream(new ByteArrayInputStream(data[0]));
	}

	// marks the levels up to the last one finished in their stores and lets the
	// game read them through the high score table, as after a former game
	public void finishedLevels(int last) throws Exception {
		if (number("gameState") == 12)
			key(-7);
		serially(() -> {
			try {
				for (int level = 1; level <= last; level++) {
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					DataOutputStream out = new DataOutputStream(bytes);
					// Each store gets five entries, and only the first is finished: DONE at 60
					// seconds. The rest are empty at 1000000.
					for (int i = 0; i < 5; i++) {
						out.writeUTF(i == 0 ? "DONE" : "");
						out.writeInt(i == 0 ? 60 : 1000000);
					}
					RecordStore store = RecordStore.openRecordStore(
							SpringyCanvas.highScoreStores[level - 1], true);
					store.addRecord(bytes.toByteArray(), 0, bytes.size());
					store.closeRecordStore();
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		// Opening and leaving High Scores makes the game read the stores.
		choose(4);
		key(-7);
	}

	// moves the choice of a menu down to the item and takes it
	public void choose(int item) throws Exception {
		// This only moves down, relying on the menu wrapping round.
		while (number("menuSelection") != item)
			key(-2);
		key(-6);
	}

	// from the main menu, or from a level through its menu: New Game,
	// then the level on the select screen
	public void startLevel(int level) throws Exception {
		if (number("gameState") == 12)
			key(-7);
		choose(1);
		while (number("levelCursor") != level)
			key(-2);
		key(-6);
		until(() -> !(Boolean) field("levelStarting"), 3000);
	}

	// the colour in the middle of a cell of the level on the screen
	public int cell(int column, int row) {
		// Minus binds before the shift: column 5 with camera column 2 gives (3 << 4) + 8 = 56.
		return pixel((column - number("cameraColumn") << 4) + 8,
				(row - number("cameraRow") << 4) + 8);
	}

	public int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is dropped, so colours compare as 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	// a private field of the object, for what the player cannot see
	public static Object field(Object of, String name) {
		try {
			// A Class reads a static field. getDeclaredField finds fields of that exact class
			// only.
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
