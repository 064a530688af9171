import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music and sound effects: one MIDI player at a time, "/snd/<id>.mid".
 */
public class Sound
{
	Settings settings;
	Player player;
	boolean enabled = true;

	public Sound(Settings settings)
	{
		this.settings = settings;
	}

	// Acts on the sound that is playing; each new sound starts at the settings' volume step.
	void setVolume(int v)
	{
		if (player != null)
		{
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			if (vc != null)
			{
				vc.setLevel(Math.min(v, 100));
			}
		}
	}

	// The menu's volume step, kept as the profile's rank; the config is then changed (dirty).
	void setLevel(int v)
	{
		settings.rank = v / 20;
		settings.dirty = true;
		setVolume(v);
	}

	// Channel 0 is the music; the settings switch it on for levels above 0.
	void setChannel(int channel, boolean on)
	{
		enabled = on;
	}

	// Volume step 0 mutes the game.
	void reset()
	{
		stop();
		enabled = false;
	}

	void play(int id)
	{
		play(id, false);
	}

	void play(int id, boolean loop)
	{
		stop();
		// settings.level is 0 when sound off was chosen at the start
		if (!enabled || settings.level <= 0 || settings.rank <= 0 || !settings.isSoundEnabled())
		{
			return;
		}
		try
		{
			player = Manager.createPlayer(getClass().getResourceAsStream("/snd/" + id + ".mid"), "audio/midi");
			player.realize();
			player.setLoopCount(loop ? -1 : 1);
			setVolume(settings.rank * 20);
			player.start();
		}
		catch (Exception e)
		{
			player = null;
		}
	}

	void stop()
	{
		if (player != null)
		{
			try
			{
				player.close();
			}
			catch (Exception e) {}
			player = null;
		}
	}
}
