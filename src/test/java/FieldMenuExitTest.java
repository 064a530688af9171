/*
 * Opens the field menu on stage 42 and picks exit entry 7 twice: -6 backs out of stage 21 to the
 * menu, while -7 twice stops the loop and the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The field menu's exit: back, or quit the game. */
public class FieldMenuExitTest
{
	@Test
	public void fieldMenuExitGoesBackOrQuits() throws Exception
	{
		GameContext g = Phone.start();
		g.map.load(42);
		g.playerUnits.setAction(0);
		g.setState(6);
		Phone.key(-7);
		g.battle.setChoice(7);
		Phone.key(-5);
		assertEquals(21, g.battle.getStage());
		Phone.frames(1);
		Phone.key(-6);
		assertEquals(4, g.battle.getStage());
		g.battle.setChoice(7);
		Phone.key(-5);
		Phone.key(-7);
		Phone.frames(1);
		Phone.key(-7);
		assertFalse(g.running);
		assertNotSame(g.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
