import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the real MIDlet once in the headless emulator and drives its canvas through its own
 * key and paint entry points.
 */
public class Phone
{
	static GameContext game;
	static Graphics screen;

	static GameContext start() throws Exception
	{
		if (game == null)
		{
			org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"});
			for (int i = 0; i < 50 && !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet); i++)
			{
				Thread.sleep(100);
			}
			game = ((GameMIDlet) org.microemu.MIDletBridge.getCurrentMIDlet()).game;
			screen = Image.createImage(240, 320).getGraphics();
			// the main loop goes on, but the tests paint the frames themselves
			Display.getDisplay(game.midlet).setCurrent(new Form("test"));
			int frame;
			do
			{
				frame = game.frame;
				Thread.sleep(200);
			}
			while (frame != game.frame);
		}
		return game;
	}

	static void key(int code)
	{
		game.keyPressed(code);
	}

	static void frames(int n)
	{
		for (int i = 0; i < n; i++)
		{
			game.paint(screen);
		}
	}

	/** Paints frames until the game is in the state, at most limit frames. */
	static boolean until(int state, int limit)
	{
		for (int i = 0; i < limit && game.state != state; i++)
		{
			frames(1);
		}
		return game.state == state;
	}
}
