/*
 * Tests the start of a stage and the data and drawing it depends on. startStage loads a map, sets
 * the story to state 2 and the game to state 3, presses key 35 after three frames, then requires
 * Phone.until(4, 10). The other tests cover the units and goal cells of maps 39 to 53, sprite
 * mirroring in drawImageConditional, the stage-40 hint, talk, battle stages and first turn, stage
 * 39's six tutorial pages, and pixel colours of the painted map.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** From the last story page to the first player turn. */
public class StageStartTest
{
	/**
	 * Set by startStage, or directly by a test, and read by the test methods that follow.
	 */
	GameContext g;

	/** The last story page of the stage leads to its start. */
	void startStage(int n) throws Exception
	{
		g = Phone.start();
		g.map.load(n);
		g.story.setState(2);
		g.setState(3);
		Phone.frames(3);
		Phone.key(35);
		assertTrue(Phone.until(4, 10));
	}

	@Test
	public void everyStageHasItsMapAndBothSides() throws Exception
	{
		g = Phone.start();
		for (int n = 39; n <= 53; n++)
		{
			g.map.load(n);
			assertTrue(g.playerUnits.getCount() > 0 && g.enemyUnits.getCount() > 0);
			for (int i = 0; i < g.playerUnits.getCount(); i++)
			{
				Unit u = g.playerUnits.getUnit(i);
				// Player units must have types 0 to 11 and enemies 12 to 34, each placed inside
				// the loaded map.
				assertTrue(u.type >= 0 && u.type <= 11 && g.map.inside(u.position.x, u.position.y));
			}
			for (int i = 0; i < g.enemyUnits.getCount(); i++)
			{
				Unit u = g.enemyUnits.getUnit(i);
				assertTrue(u.type >= 12 && u.type <= 34 && g.map.inside(u.position.x, u.position.y));
			}
			// the hero the stage conditions watch is in every stage
			assertEquals(3, g.playerUnits.getUnit(0).kind);
		}
		// the goal cells PopupScreen names lie on the maps
		int[][] goals = {{44, 6}, {45, 4}, {46, 5}, {49, 7}, {52, 5}};
		for (int[] goal : goals)
		{
			g.map.load(goal[0]);
			byte[] cells = g.popup.goalCells[goal[1]];
			// Cells are x, y pairs ended by -1 or the array end; k + 1 < length keeps a trailing
			// lone byte from being read as x without its y.
			for (int k = 0; k + 1 < cells.length && cells[k] != -1; k += 2)
			{
				assertTrue(g.map.inside(cells[k], cells[k + 1]));
			}
		}
	}

	@Test
	public void unitSpritesAreMirroredOnlyWhenFlipIsNotOne() throws Exception
	{
		Phone.start();
		// The 2x1 sprite is red on the left and blue on the right, so the left output pixel shows
		// whether it was drawn as is (red, flip 1) or mirrored (blue, any other flip), with
		// blending either off or on.
		Image sprite = Image.createRGBImage(new int[] {0xffff0000, 0xff0000ff}, 2, 1, false);
		Image out = Image.createImage(2, 1);
		GraphicsUtil.setGraphics(out.getGraphics());
		int[] left = new int[1];
		for (int flip = 0; flip < 2; flip++)
		{
			for (int blend = 0; blend < 2; blend++)
			{
				GraphicsUtil.drawImageConditional(0, 0, 2, 1, sprite, 0, 0, 100, flip, 0, blend == 1, 80, 255, 255, 255);
				out.getRGB(left, 0, 1, 0, 0, 1, 1);
				// Only the RGB bits are compared, because the alpha byte of the read pixel is
				// masked off.
				assertEquals(flip == 1 ? 0xff0000 : 0x0000ff, left[0] & 0xffffff);
			}
		}
	}

	@Test
	public void hintTalkMissionCardBannerAndTheFirstTurn() throws Exception
	{
		startStage(40);
		Phone.frames(2);
		assertTrue(g.popup.isVisible());
		boolean known = false;
		for (int i = 0; i < TextData.texts.length; i++)
		{
			// A hint passes if it equals any text, or if it starts with text 27; the second test
			// does not depend on i.
			known |= TextData.texts[i].equals(g.hintText) || g.hintText.startsWith(TextData.texts[27]);
		}
		assertTrue(known);
		Phone.frames(20);
		assertFalse(g.popup.isVisible());
		assertTrue(g.talking);
		assertEquals("talk39_0", g.resourceName);
		assertEquals("雷切", g.dialog.speaker);
		Point hero = g.playerUnits.getUnit(0).position;
		assertEquals(hero.x, g.map.getCursor().x);
		assertEquals(hero.y, g.map.getCursor().y);
		// the line scrolls 2 characters a press, then the next line comes
		while (g.dialog.getCurrentLine() == 0)
		{
			// Key -5 is pressed until the dialog moves past its first line; the speaker check then
			// shows the second line belongs to the other character.
			Phone.key(-5);
		}
		assertEquals("奈特", g.dialog.speaker);
		Phone.key(35);
		assertFalse(g.talking);
		assertEquals(10, g.state);
		assertEquals(2, g.battle.getStage());
		assertEquals(5, g.getBattleType());
		Phone.frames(2);
		Phone.key(-5);
		assertEquals(8, g.battle.getStage());
		assertTrue(Phone.until(6, 20));
		assertEquals(hero.x, g.map.getCursor().x);
		assertEquals(hero.y, g.map.getCursor().y);
	}

	@Test
	public void stage39PlaysTheTutorialBeforeTheFirstTurn() throws Exception
	{
		startStage(39);
		Phone.frames(20);
		Phone.key(35);
		Phone.key(-5);
		assertEquals(16, g.state);
		for (int step = 0; step < 6; step++)
		{
			assertEquals("tuto" + (step + 1), g.resourceName);
			Phone.key(35);
			Phone.frames(1);
		}
		assertEquals(10, g.state);
		assertEquals(8, g.battle.getStage());
		assertTrue(Phone.until(6, 20));
	}

	@Test
	public void mapShowsTerrainAndUnits() throws Exception
	{
		startStage(41);
		Phone.frames(20);
		Phone.key(35);
		Phone.key(-7);
		assertTrue(Phone.until(6, 20));
		Image image = Image.createImage(240, 320);
		g.paint(image.getGraphics());
		Point o = g.map.getOffset();
		int[] rgb = new int[1];
		// a plain tile away from units, and the middle of the hero's sprite
		for (int y = 0; y < g.map.height; y++)
		{
			for (int x = 0; x < g.map.width; x++)
			{
				// Only a tile of type 1 away from the cursor, with no unit on it or on the cell
				// below, is sampled, so nothing else drawn there covers the terrain colour.
				if (g.map.getTileAt(x, y) == 1 && !g.map.occupied(x, y) && !g.map.occupied(x, y + 1) && (x != g.map.getCursor().x || y != g.map.getCursor().y))
				{
					// Tiles are 20 pixels, so the centre of tile (x, y) is at x * 20 + offset +
					// 10; for x = 3 and offset.x = 5 that is pixel 75.
					image.getRGB(rgb, 0, 1, x * 20 + o.x + 10, y * 20 + o.y + 10, 1, 1);
					assertEquals(StageMap.COLORS[1], rgb[0] & 0xffffff);
					// Setting y to the height and breaking leaves both loops after the first
					// match.
					y = g.map.height;
					break;
				}
			}
		}
		Point hero = g.playerUnits.getUnit(0).position;
		image.getRGB(rgb, 0, 1, hero.x * 20 + o.x + 10, hero.y * 20 + o.y + 2, 1, 1);
		assertEquals(0x3c6ee6, rgb[0] & 0xffffff);
	}
}
