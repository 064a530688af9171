import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that starts the game: it creates the GameContext canvas, makes it current and
 * starts its main loop.
 */
public class GameMIDlet extends MIDlet
{
	GameContext game;

	protected void startApp()
	{
		if (game == null)
		{
			game = new GameContext(this);
			Display.getDisplay(this).setCurrent(game);
			new Thread(game).start();
		}
	}

	protected void pauseApp()
	{
	}

	// Public and without a throws clause, so BattleScreen and MenuScreen can call it directly.
	public void destroyApp(boolean unconditional)
	{
		game.running = false;
		game.sound.stop();
	}
}
