/*
 * Plays stage endings on the shared game. lastEnemy leaves a single enemy with strength 0 on the
 * stage, winToResults lets the map notice the win and walks through the closing talk, mission
 * clear and results, and the tests then check the rank, the rewards and where play goes next. The
 * loss test starts with the first player unit at strength 0 and tries both game-over choices.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** How a stage ends: won through the results to the next chapter, lost to the game-over choices. */
public class OutcomeTest
{
	GameContext g;

	@Before
	public void stage() throws Exception
	{
		g = Phone.start();
		g.setState(2);
	}

	/** Stage n with one enemy left, which has one strength point. */
	void lastEnemy(int n)
	{
		g.map.load(n);
		for (int i = 1; i < g.enemyUnits.getCount(); i++)
		{
			// removeEnemy sets kind and type to -1 without shifting entries; setStat then puts the
			// first enemy at 0, so no enemy stays in play.
			g.enemyUnits.removeEnemy(i);
		}
		g.enemyUnits.setStat(0, 0, 0);
	}

	/** The closing talk, mission clear and the results, up to the results' confirm. */
	void winToResults()
	{
		g.playerUnits.setAction(0);
		g.setState(6);
		// Entering the map with no enemy in play starts the closing talk, whose resource name ends
		// in _1.
		assertTrue(g.talking);
		assertTrue(g.resourceName.endsWith("_1"));
		// the defeated enemy's die animation runs under the talk
		Phone.frames(16);
		// Key 35 (KEY_POUND) ends the talk at stage 9; -5 twelve frames later leads to the results
		// at stage 16.
		Phone.key(35);
		assertEquals(9, g.battle.getStage());
		Phone.frames(12);
		Phone.key(-5);
		Phone.frames(12);
		assertEquals(16, g.battle.getStage());
		Phone.frames(1);
	}

	@Test
	public void aWonStageLeadsThroughTheResultsToTheNextChapter() throws Exception
	{
		lastEnemy(40);
		g.map.setTurn(12);
		int score = g.playerUnits.getScore();
		winToResults();
		assertTrue(g.battle.sideQuestDone);
		assertEquals(2, g.battle.resultLevel);
		// the kill: price 2000 of type 16, 3 % more on level 2, then the first unit's 10 % bonus
		assertEquals(2266, g.playerUnits.getTotalValue());
		// The kill value plus the stage's other amounts as summed here; the score grows by exactly
		// this total.
		assertEquals(2266 + 4000 + 8 * 3000 - 2000 + 5000 + 8 * 3000, g.battle.totalReward);
		assertEquals(g.battle.totalReward, g.playerUnits.getScore() - score);
		Phone.key(-5);
		// From stage 20, -4 then -5 reaches state 12 on stage 41 with story state 1.
		assertEquals(20, g.battle.getStage());
		Phone.key(-4);
		Phone.key(-5);
		assertEquals(12, g.state);
		assertEquals(41, g.map.getNumber());
		assertEquals(1, g.story.getState());
	}

	@Test
	public void anExitStageIsWonOnceEveryUnitHasReachedTheExit() throws Exception
	{
		g.map.load(49);
		for (int i = 0; i < g.playerUnits.getCount(); i++)
		{
			// Checked before each move, so the stage is not complete while any unit is still off
			// cell (31, 7).
			assertFalse(g.popup.isStageComplete());
			g.playerUnits.getUnit(i).position.x = 31;
			g.playerUnits.getUnit(i).position.y = 7;
		}
		assertTrue(g.popup.isStageComplete());
	}

	@Test
	public void resultRankFollowsTurnsSideQuestAndLosses() throws Exception
	{
		g.map.load(42);
		// Rows are turn, side quest done, second unit lost, expected rank. The rank is turn minus
		// 10 plus one each for a missed side quest and a lost unit, at most 4: the last row gives
		// 3 + 1 + 1 = 5, held at 4.
		int[][] cases = {{10, 1, 0, 0}, {11, 1, 0, 1}, {13, 1, 0, 3}, {14, 1, 0, 4}, {10, 0, 0, 1}, {12, 1, 1, 3}, {13, 0, 1, 4}};
		for (int[] c : cases)
		{
			g.map.setTurn(c[0]);
			g.battle.sideQuestDone = c[1] == 1;
			// Strength 0 counts the unit as lost; 100 puts it back for the next row.
			g.playerUnits.setStat(1, 0, c[2] == 1 ? 0 : 100);
			g.battle.computeResultScore();
			assertEquals(c[3], g.battle.resultLevel);
		}
	}

	@Test
	public void aLostStageOffersToContinueOrGoToTheMenu() throws Exception
	{
		g.map.load(43);
		g.playerUnits.setStat(0, 0, 0);
		g.playerUnits.setAction(0);
		g.setState(6);
		assertEquals(9, g.state);
		// Waits up to 20 frames until gameOverStep reaches 14 before the keys: -4 chooses the menu
		// and -5 returns to state 2.
		for (int i = 0; i < 20 && g.popup.gameOverStep < 14; i++)
		{
			Phone.frames(1);
		}
		Phone.key(-4);
		assertTrue(g.popup.menuChosen);
		Phone.key(-5);
		assertTrue(Phone.until(2, 10));

		// With lastStage set, -5 from the game-over screen reloads stage 43 and reaches state 12.
		g.campaign.lastStage = 43;
		g.setState(9);
		Phone.frames(15);
		Phone.key(-5);
		assertTrue(Phone.until(12, 10));
		assertEquals(43, g.map.getNumber());
	}

	@Test
	public void theLastStageEndsWithTheEnding() throws Exception
	{
		lastEnemy(53);
		g.playerUnits.setScore(500000);
		winToResults();
		Phone.key(-5);
		assertEquals(14, g.state);
		// The ending in state 14 shows the whole end2 text; a second -5 stays in 14, and state 2
		// follows within 400 frames.
		assertEquals(g.text.loadText("end2").length(), g.script.length());
		Phone.key(-5);
		assertEquals(14, g.state);
		assertTrue(Phone.until(2, 400));
	}
}
