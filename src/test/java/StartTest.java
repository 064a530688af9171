/*
 * Walks from the splash to the main menu. In the logo phase, key -7 leaves settings level at 0,
 * while key -6 starts the title sound, which is closed once Phone.until(1, 200) holds. On the
 * title, key -5 enters state 2, where seven -4 presses visit all seven menu images and return to
 * the first item.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest
{
	@Test
	public void soundChoiceLeadsThroughTitleToMainMenu() throws Exception
	{
		GameContext g = Phone.start();
		g.setState(0);
		g.splash.setPhase(g.splash.phaseLogo);
		g.splash.state = g.splash.idleState;
		Phone.key(-7);
		assertEquals(0, g.map.settings.level);
		assertTrue(Phone.until(1, 200));
		Phone.frames(20);
		assertTrue(g.titleScreen.introFrame >= 15);
		Phone.key(-5);
		assertEquals(2, g.state);
		Phone.frames(2);
		assertEquals(0, g.menu.currentState);
		int first = g.menu.selection;
		for (int i = 0; i < 7; i++)
		{
			Phone.key(-4);
			assertNotNull(g.menu.mainMenuImages[g.menu.selection]);
		}
		assertEquals(first, g.menu.selection);
		Phone.key(-3);
		// One -3 press steps back by one and wraps: from item 0, (0 + 6) % 7 gives 6.
		assertEquals((first + 6) % 7, g.menu.selection);
	}

	@Test
	public void soundOnPlaysTheTitleSoundAndClosesItWhenTheTitleEnds() throws Exception
	{
		GameContext g = Phone.start();
		g.setState(0);
		g.splash.initScreen();
		g.splash.setPhase(g.splash.phaseLogo);
		g.splash.state = g.splash.idleState;
		Phone.key(-6);
		Phone.frames(1);
		Player p = g.splash.player;
		assertEquals(Player.STARTED, p.getState());
		assertTrue(Phone.until(1, 200));
		assertEquals(Player.CLOSED, p.getState());
	}
}
