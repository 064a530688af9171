/*
 * Drives one started game through Phone to both ways out of the main menu: item 3 with key -5
 * stops it after a frame, and item 6 opens state 7, from which -6 backs out and two -7 presses
 * exit.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The two ways out of the main menu: end run and exit. */
public class QuitTest
{
	@Test
	public void endRunAndExitCloseTheGame() throws Exception
	{
		GameContext g = Phone.start();
		g.setState(2);
		g.menu.selection = 3;
		Phone.key(-5);
		Phone.frames(1);
		assertFalse(g.running);
		// The flag is set back so the same game can take the second way out.
		g.running = true;

		g.setState(2);
		g.menu.selection = 6;
		Phone.key(-5);
		assertEquals(7, g.menu.currentState);
		Phone.frames(1);
		Phone.key(-6);
		assertEquals(0, g.menu.currentState);
		// Backing out of state 7 leaves the cursor on item 6, so the next -5 opens the same screen
		// again.
		assertEquals(6, g.menu.selection);
		Phone.key(-5);
		Phone.key(-7);
		assertEquals(1, g.menu.exitStep);
		Phone.frames(1);
		Phone.key(-7);
		assertFalse(g.running);
		assertNotSame(g.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
