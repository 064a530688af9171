/*
 * Drives the main menu in state 2: choose writes the item into menu.selection and presses -5, and
 * the tests check the menu's currentState, the game state and the save records. Phone starts the
 * emulator with an in-memory record store, and the game is shared across tests, so tests that need
 * a blank start clear the save or set menu.initialized to false before setState(2).
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The main menu's seven items, chosen with Enter as a user would. */
public class MenuTest
{
	GameContext g;

	@Before
	public void menu() throws Exception
	{
		g = Phone.start();
		g.setState(2);
		Phone.frames(1);
	}

	void choose(int item)
	{
		g.menu.selection = item;
		Phone.key(-5);
	}

	@Test
	public void newGameStartsTheOpeningOfStage39() throws Exception
	{
		// No save: item 0 goes straight to state 3 with story state 0 on stage 39.
		g.saves.resetSave();
		g.menu.initialized = false;
		g.setState(2);
		choose(0);
		assertEquals(3, g.state);
		assertEquals(0, g.story.getState());
		assertEquals(39, g.map.getNumber());
		assertTrue(g.script.startsWith("战争"));
	}

	@Test
	public void newGameOverASaveAsksFirst() throws Exception
	{
		g.map.load(42);
		assertTrue(g.saves.saveProgress());
		choose(0);
		// With a save, item 0 first opens the question in currentState 1; -4 then -5 picks the
		// answer that keeps the save and returns to state 0.
		assertEquals(1, g.menu.currentState);
		Phone.key(-4);
		Phone.key(-5);
		assertEquals(0, g.menu.currentState);
		assertTrue(g.saves.hasRecord("game.ns"));
		choose(0);
		// The other answer deletes game.ns and starts the opening in state 3.
		Phone.key(-5);
		assertEquals(3, g.state);
		assertFalse(g.saves.hasRecord("game.ns"));
		// a stage lost later starts from the chapter title, not the deleted save's stage
		assertEquals(0, g.campaign.lastStage);
	}

	@Test
	public void continueResumesTheSavedStageOrSaysThereIsNone() throws Exception
	{
		g.map.load(40);
		g.setMode(6);
		g.map.setTurn(3);
		g.playerUnits.getUnit(1).position.x = 9;
		g.playerUnits.setScore(1234);
		assertTrue(g.saves.saveProgress());
		// Loading stage 41 overwrites turn, position and score, so the values checked after
		// continue must come from the record.
		g.map.load(41);
		g.setState(2);
		choose(1);
		assertEquals(6, g.state);
		assertEquals(40, g.map.getNumber());
		assertEquals(3, g.map.getTurn());
		assertEquals(9, g.playerUnits.getUnit(1).position.x);
		assertEquals(1234, g.playerUnits.getScore());
		Phone.frames(2);

		// With no save, continue shows notice state 11, and -5 returns to the menu on item 1.
		g.saves.resetSave();
		g.setState(2);
		choose(1);
		assertEquals(11, g.menu.currentState);
		Phone.key(-5);
		assertEquals(0, g.menu.currentState);
		assertEquals(1, g.menu.selection);
	}

	@Test
	public void helpPagesTurnAndGoBack() throws Exception
	{
		choose(2);
		assertEquals(3, g.menu.currentState);
		Phone.frames(1);
		// -3 gives page 9, and two -4 presses wrap round through page 0 to page 1.
		Phone.key(-3);
		assertEquals(9, g.menu.selection);
		Phone.key(-4);
		Phone.key(-4);
		assertEquals(1, g.menu.selection);
		Phone.key(-7);
		assertEquals(0, g.menu.currentState);
		assertEquals(2, g.menu.selection);
		choose(2);
		// -5 on a help page before the last opens state 9, and -7 from it returns to state 3.
		Phone.key(-5);
		assertEquals(9, g.menu.currentState);
		Phone.frames(1);
		Phone.key(-7);
		assertEquals(3, g.menu.currentState);
		// fire on the last page goes back to the first
		g.menu.selection = 9;
		Phone.key(-5);
		assertEquals(3, g.menu.currentState);
		assertEquals(0, g.menu.selection);
	}

	@Test
	public void settingsAreSavedAndComeBackAfterARestart() throws Exception
	{
		choose(4);
		assertEquals(5, g.menu.currentState);
		MenuScreen.MenuState m = g.menu.menuState;
		m.volume = 2;
		m.speed = 0;
		m.soundOn = 1;
		m.vibrateOn = 1;
		// The key sequence changes all four settings from the values just set: volume 2 to 3,
		// speed 0 to 1 with frameDelay 60, and sound and vibration 1 to 0, as the reload below
		// confirms.
		Phone.key(-4);
		Phone.key(-2);
		Phone.key(-4);
		Phone.key(-2);
		Phone.key(-5);
		Phone.key(-2);
		Phone.key(-3);
		Phone.frames(1);
		assertEquals(3, m.volume);
		assertEquals(1, m.speed);
		assertEquals(60, g.frameDelay);
		Phone.key(-7);
		assertEquals(0, g.menu.currentState);
		// Scrambled in memory so loadConfig must restore each value from the saved record.
		m.volume = m.speed = m.soundOn = m.vibrateOn = 5;
		g.settings.difficulty = 0;
		assertTrue(g.saves.loadConfig());
		assertEquals(3, m.volume);
		assertEquals(1, m.speed);
		assertEquals(0, m.soundOn);
		assertEquals(0, m.vibrateOn);
		assertEquals(60, g.frameDelay);
		assertFalse(g.settings.isSoundEnabled());
	}

	@Test
	public void newGamePlaysAtTheChosenVolumeStepAndStep0Mutes() throws Exception
	{
		g.menu.menuState.soundOn = 1;
		// Two passes, step 3 then step 0: after a new game, sound 1 gets a player only when the
		// step is above 0. At the end of the first pass, volume 1 and -3 set step 0 for the
		// second.
		for (int step = 3; step >= 0; step -= 3)
		{
			g.saves.resetSave();
			choose(0);
			assertEquals(3, g.state);
			g.sound.play(1);
			assertEquals(step > 0, g.sound.player != null);
			g.menu.initialized = false;
			g.setState(2);
			Phone.frames(1);
			choose(4);
			g.menu.menuState.volume = 1;
			Phone.key(-3);
			Phone.key(-7);
		}
	}

	@Test
	public void infoShowsTheInformTextInFourPages() throws Exception
	{
		choose(5);
		assertEquals(6, g.menu.currentState);
		assertTrue(g.zone.startsWith("游戏信息"));
		Phone.frames(1);
		for (int i = 0; i < 3; i++)
		{
			Phone.key(-4);
		}
		// Four pages: three -4 presses reach page 3, and a fourth wraps to page 0.
		assertEquals(3, g.menu.selection);
		Phone.key(-4);
		assertEquals(0, g.menu.selection);
		Phone.key(-7);
		assertEquals(0, g.menu.currentState);
		assertEquals(5, g.menu.selection);
	}
}
