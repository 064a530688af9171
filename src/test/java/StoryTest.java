/*
 * Drives the story scene through Phone, checking the story state, the scroll counters and which
 * script text is loaded at each step. It also checks how chooseEnding picks its text from the
 * score and that state 14 returns to the main menu. Stage results, the start-level question, a
 * continued save and the game over's restart are each shown to open story state 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The story scene: opening, chapter title, story pages, ending, and the other screens' ways in. */
public class StoryTest
{
	@Test
	public void openingChapterTitleAndStoryPagesLeadToTheStageStart() throws Exception
	{
		GameContext g = Phone.start();
		g.map.load(39);
		g.story.setState(0);
		g.setState(3);
		Phone.frames(1);
		Phone.key(50);
		assertEquals(12, g.story.scrollStep);
		Phone.key(-5);
		assertEquals(1, g.story.scrollStep);
		Phone.key(35);
		assertEquals(1, g.story.getState());
		assertEquals(g.text.loadText("zoneall"), g.script);
		Phone.frames(5);
		Phone.key(-5);
		Phone.frames(6);
		assertEquals(2, g.story.getState());
		assertEquals(g.text.loadText("story38"), g.script);
		assertEquals(8, g.story.scrollEnd);
		Phone.frames(3);
		Phone.key(-5);
		Phone.frames(6);
		// Before the key, story38 pages end at scroll 8; after key -5 and six frames the position
		// stands at 5.
		assertEquals(5, g.story.scrollPos);
		Phone.frames(3);
		Phone.key(35);
		assertTrue(Phone.until(4, 10));
		assertEquals(0, g.campaign.getPhase());
	}

	@Test
	public void openingEndsOnItsOwn() throws Exception
	{
		GameContext g = Phone.start();
		g.story.setState(0);
		g.setState(3);
		// The loop is capped at 300 frames, so an opening that never ends fails the assertion
		// instead of hanging.
		for (int i = 0; i < 300 && g.story.getState() == 0; i++)
		{
			Phone.frames(1);
		}
		assertEquals(1, g.story.getState());
	}

	@Test
	public void endingFollowsTheScoreAndReturnsToTheMenu() throws Exception
	{
		GameContext g = Phone.start();
		// Each score is paired with ending i + 1: 700001 gives end1 and 700000 gives end2, so
		// those two endings split between those scores; 450000 gives end3 and 200000 gives end4.
		int[] scores = {700001, 700000, 450000, 200000};
		for (int i = 0; i < 4; i++)
		{
			g.playerUnits.setScore(scores[i]);
			g.story.chooseEnding();
			assertEquals(g.text.loadText("end" + (i + 1)), g.script);
		}
		g.setState(14);
		assertTrue(Phone.until(2, 300));
		assertEquals(0, g.menu.currentState);
	}

	@Test
	public void otherScreensOpenTheRightStoryState() throws Exception
	{
		GameContext g = Phone.start();
		// after a stage's results: the next chapter's title
		g.map.load(40);
		g.setState(10);
		g.battle.changeStage(16);
		Phone.key(-5);
		// the save is offered first
		assertEquals(20, g.battle.getStage());
		Phone.key(-4);
		Phone.key(-5);
		assertEquals(12, g.state);
		assertEquals(1, g.story.getState());
		// Going on from stage 40's results loads map 41, the next stage.
		assertEquals(41, g.map.getNumber());
		// "start the level?" answered yes
		g.story.setState(2);
		g.setState(6);
		g.setState(10);
		g.battle.changeStage(19);
		Phone.key(-5);
		assertEquals(12, g.state);
		assertEquals(1, g.story.getState());
		// continuing a game saved between stages
		g.setState(12);
		g.battle.changeStage(0);
		// The save is made at battle stage 0 of state 12, which is what the menu's continue, item
		// 1, later resumes from.
		g.saves.saveGame();
		g.story.setState(0);
		g.setState(2);
		g.menu.selection = 1;
		Phone.key(-5);
		// "start the level?"
		assertEquals(19, g.battle.getStage());
		Phone.key(-5);
		assertEquals(12, g.state);
		assertEquals(1, g.story.getState());
		assertEquals(g.text.loadText("zoneall"), g.zone);
		// the game over's "from the start": the chapter title
		g.campaign.lastStage = 0;
		g.setState(9);
		g.popup.gameOverStep = 14;
		Phone.key(-5);
		Phone.frames(4);
		assertEquals(3, g.state);
		assertEquals(1, g.story.getState());
	}
}
