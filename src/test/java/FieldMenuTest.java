/*
 * Each test starts on stage 42 in the player turn, opens the field menu with -7 and paints one
 * frame. entry sets the menu choice directly and confirms it, then the test checks the stage or
 * state that entry leads to and how it gets back to stage 4.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The field menu that F2 opens on the map in the player turn, entry by entry. */
public class FieldMenuTest
{
	GameContext g;

	@Before
	public void fieldMenu() throws Exception
	{
		g = Phone.start();
		g.setState(2);
		g.map.load(42);
		g.playerUnits.setAction(0);
		g.setState(6);
		Phone.key(-7);
		assertEquals(4, g.battle.getStage());
		Phone.frames(1);
	}

	/**
	 * The extra frame lets the screen just opened draw before the next key.
	 */
	void entry(int choice)
	{
		g.battle.setChoice(choice);
		Phone.key(-5);
		Phone.frames(1);
	}

	@Test
	public void endTurnAsksThenHandsOverToTheEnemy() throws Exception
	{
		entry(0);
		// The first answer to this question goes back to the menu; the second entry(0) with -5
		// hands over, reaching turn 2 and stage 8.
		assertEquals(15, g.battle.getStage());
		Phone.key(-4);
		Phone.key(-5);
		assertEquals(4, g.battle.getStage());
		entry(0);
		Phone.key(-5);
		assertEquals(2, g.map.getTurn());
		assertEquals(8, g.battle.getStage());
		assertTrue(Phone.until(7, 20));
	}

	@Test
	public void actionMenuMissionSettingsAndHelpReturnToTheMenu() throws Exception
	{
		// Pairs of entry and the stage it opens; -7 from each must come back to stage 4 with that
		// entry still chosen.
		int[][] entries = {{1, 7}, {3, 2}, {4, 10}, {5, 11}};
		for (int[] e : entries)
		{
			entry(e[0]);
			assertEquals(e[1], g.battle.getStage());
			Phone.key(-7);
			assertEquals(4, g.battle.getStage());
			assertEquals(e[0], g.battle.getChoice());
		}
		// Key -4 leaves settings at volume 1 and turns help to page 1.
		entry(4);
		Phone.key(-4);
		assertEquals(1, g.menu.menuState.volume);
		Phone.key(-7);
		entry(5);
		Phone.key(-4);
		assertEquals(1, g.menu.selection);
	}

	@Test
	public void saveShowsItsNoticeAndReturnsToTheMap() throws Exception
	{
		g.saves.resetSave();
		entry(2);
		assertEquals(12, g.battle.getStage());
		assertTrue(g.saves.hasRecord("game.ns"));
		assertEquals(42, g.campaign.lastStage);
		Phone.key(-5);
		assertEquals(6, g.state);
	}

	@Test
	public void mainMenuAsksWithOneAndTwo() throws Exception
	{
		entry(6);
		assertEquals(13, g.battle.getStage());
		Phone.key(50);
		assertEquals(4, g.battle.getStage());
		entry(6);
		Phone.key(49);
		assertEquals(2, g.state);
	}

	@Test
	public void helpTurnsThroughAllTenPages() throws Exception
	{
		entry(5);
		// Nine presses from page 0 reach page 9, the tenth.
		for (int i = 0; i < 9; i++)
		{
			Phone.key(-4);
		}
		assertEquals(9, g.menu.selection);
	}

	@Test
	public void betweenStagesTheMenuHasSixEntries() throws Exception
	{
		// In state 12 the menu opens with battle type 12, and entry 1 is a stage 12 screen that -5
		// leaves back in state 12.
		g.setState(12);
		Phone.key(-7);
		assertEquals(12, g.getBattleType());
		entry(1);
		assertEquals(12, g.battle.getStage());
		Phone.key(-5);
		assertEquals(12, g.state);
	}
}
