import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music and sound effects: one MIDI player at a time, "/snd/<id>.mid". The screens reach it as
 * audio, sound and volume.
 */
public class Sound
{
	Settings settings;
	Player player;
	int level = 60;
	boolean enabled = true;

	public Sound(Settings settings)
	{
		this.settings = settings;
	}

	void setVolume(int v)
	{
		level = Math.min(v, 100);
		if (player != null)
		{
			VolumeControl vc = (VolumeControl) player.getControl("VolumeControl");
			if (vc != null)
			{
				vc.setLevel(level);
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
		if (!enabled || level <= 0 || !settings.isSoundEnabled())
		{
			return;
		}
		try
		{
			player = Manager.createPlayer(getClass().getResourceAsStream("/snd/" + id + ".mid"), "audio/midi");
			player.realize();
			player.setLoopCount(loop ? -1 : 1);
			setVolume(level);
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
