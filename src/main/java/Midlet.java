/*
 * MIDlet entry point that stores itself as a static singleton, shows the canvas from
 * SpringyCanvas.getInstance() on start, and keeps a shared paused flag that pause and destroy set
 * before notifying the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Midlet extends MIDlet
{
	public static Midlet instance = null;
	private static Display display = null;
	public static boolean paused;

	public Midlet()
	{
		instance = this;
	}

	public static final Midlet getInstance()
	{
		return instance;
	}

	public final void startApp() throws MIDletStateChangeException
	{
		display = Display.getDisplay(this);
		try
		{
			display.setCurrent(SpringyCanvas.getInstance());
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		paused = false;
	}

	public final void pauseApp()
	{
		paused = true;
		notifyPaused();
	}

	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
	{
		paused = true;
		notifyDestroyed();
	}

	public final void quit()
	{
		try
		{
			// Going through destroyApp sets paused before notifyDestroyed; failures are only
			// printed.
			destroyApp(true);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
}
