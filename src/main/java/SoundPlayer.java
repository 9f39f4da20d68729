/*
 * Wraps one prefetched media Player per sound resource and keeps a static record of the last
 * started sound, so starting a sound normally stops the previous one.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{
	private Player player = null;
	private int priority;
	private static SoundPlayer playing = null;

	public SoundPlayer()
	{
	}

	public SoundPlayer(String url)
	{
		this(url,0);
	}

	public SoundPlayer(String url, int priority)
	{
		InputStream instr = this.getClass().getResourceAsStream(url);
		try
		{
			// Only a .amr suffix selects AMR; any other resource is opened as MIDI.
			String type = "audio/midi";
			if(url.endsWith(".amr"))
				 type = "audio/amr";

			player = Manager.createPlayer(instr,type);
			player.prefetch();
		}
		catch(Exception ex)
		{
			try
			{
				instr.close();
			}
			catch(Exception e)
			{}
		}
		this.priority = priority;
	}

	public static final void stopPlaying()
	{
		if(playing != null)
		{
			playing.stopPlayer();
			playing = null;
		}
	}

	private void stopPlayer()
	{
		if(player != null)
		{
			try
			{
				if(player.getState() == Player.STARTED)
					player.stop();
			}
			catch(Exception ex)
			{}
		}
	}

	public final void play()
	{
		if(SpringyCanvas.soundOn == 0)
			return;

		// Skips a sound whose player failed to be created or is not PREFETCHED, such as one still
		// running.
		if((player==null) || (player.getState()!=Player.PREFETCHED))
			return;

		// a priority-1 sound neither restarts nor plays over a sound already running
		if((playing != null) &&
		   (playing.player != null) &&
		   (playing.player.getState() == Player.STARTED) &&
		   (priority == 1))
		{
			return;
		}

		// Priority 1 reaches here only when no sound is running, so only other priorities stop the
		// current one.
		if(priority != 1)
		{
			stopPlaying();
		}
		try
		{
			player.start();
			playing = this;
		}
		catch(Exception ex) {}
	}
}
