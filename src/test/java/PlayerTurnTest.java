/*
 * Exercises the player turn on stage 40 through the emulated phone. Setup reloads the stage, lays
 * a uniform grid of tile 0 and seeds GraphicsUtil.random with 7 so hit and damage rolls repeat.
 * select puts the cursor on a unit and confirms, and command confirms an entry of that unit's
 * command menu. attackNextEnemy chains them into an attack with move 0 on the enemy placed above
 * the hero, and the combat tests paint frames from there until the map state returns.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** A player turn on stage 40: cursor, commands, move, rest, weapons, preview, combat, defeat. */
public class PlayerTurnTest
{
	GameContext g;
	Unit hero, enemy;

	@Before
	public void playerTurn() throws Exception
	{
		g = Phone.start();
		GraphicsUtil.random = new Random(7);
		g.map.load(40);
		// Indexed [y][x]: 16 rows by 12 columns, all tile 0.
		g.map.tiles = new int[16][12];
		g.playerUnits.setAction(0);
		g.setState(6);
		hero = g.playerUnits.getUnit(0);
		enemy = g.enemyUnits.getUnit(0);
	}

	void select(Unit u)
	{
		g.map.setCursor(u.position.x, u.position.y);
		Phone.key(-5);
		Phone.frames(1);
	}

	void command(int entry)
	{
		g.battle.setChoice(entry);
		Phone.key(-5);
	}

	@Test
	public void cursorMovesScrollsAndOpensTheMenus() throws Exception
	{
		g.map.load(45);
		g.setState(6);
		g.map.setCursor(16, 15);
		// Offsets -16 * 20 + 120 = -200 and -15 * 20 + 160 = -140: half of the 240 by 320 screen
		// less 20 for each cell.
		g.map.scrollTo(-16 * 20 + 120, -15 * 20 + 160);
		int x0 = g.map.getOffset().x;
		for (int i = 0; i < 8; i++)
		{
			// With 56, -1 and 52 after it, these keys take the cursor from (16, 15) to (23, 15)
			// and scroll the view, lowering offset.x.
			Phone.key(i % 2 == 0 ? -4 : 54);
		}
		Phone.key(56);
		Phone.key(-1);
		Phone.key(52);
		assertEquals(23, g.map.getCursor().x);
		assertEquals(15, g.map.getCursor().y);
		assertTrue(g.map.getOffset().x < x0);
		// -7 opens the field menu in state 10 at stage 4; selecting a player unit instead opens
		// its command menu at stage 3 with battle type 6.
		Phone.key(-7);
		assertEquals(10, g.state);
		assertEquals(4, g.battle.getStage());
		g.setState(6);
		select(g.playerUnits.getUnit(0));
		assertEquals(3, g.battle.getStage());
		assertEquals(6, g.getBattleType());
	}

	@Test
	public void moveRangeFollowsTerrainAndUnits() throws Exception
	{
		hero.position.x = 5;
		hero.position.y = 10;
		hero.stats[4] = 3;
		// Forest at (6, 10) right of the hero and tile 7 at (5, 9) above it.
		g.map.tiles[10][6] = 1;
		g.map.tiles[9][5] = 7;
		g.map.markMoves(hero);
		// (7, 10) through the forest is marked, but (8, 10) one further is not, so with 3 points
		// the forest costs 2 here. (4, 8) is reached round the tile 7 cell, while (5, 7) would
		// need 5 steps around it; the tile 7 cell and the hero's own cell stay unmarked.
		assertTrue(g.map.marks[10][7]);
		assertFalse(g.map.marks[10][8]);
		assertTrue(g.map.marks[8][4]);
		assertFalse(g.map.marks[7][5]);
		assertFalse(g.map.marks[9][5]);
		assertFalse(g.map.marks[10][5]);
	}

	@Test
	public void moveThenUndo() throws Exception
	{
		select(hero);
		int x = hero.position.x, y = hero.position.y;
		command(0);
		assertEquals(6, g.state);
		assertEquals(1, g.playerUnits.action);
		// Entry 0 is the move: among the marked cells is the one two rows above the hero.
		assertTrue(g.map.marks[y - 2][x]);
		// These keys together bring the cursor to (x, y - 2); -5 moves there, and the command menu
		// comes back at entry 1.
		Phone.key(-1);
		Phone.key(50);
		Phone.key(-5);
		Phone.frames(3);
		assertEquals(y - 2, hero.position.y);
		assertTrue(hero.acted);
		assertEquals(3, g.battle.getStage());
		assertEquals(1, g.battle.getChoice());
		// -7 on the command menu runs undoMove: back to the start cell, acted cleared.
		Phone.key(-7);
		assertEquals(y, hero.position.y);
		assertFalse(hero.acted);
		assertEquals(6, g.state);
	}

	@Test
	public void restRestoresAndEndsTheUnitsAction() throws Exception
	{
		hero.stats[0] = 1000;
		hero.stats[1] = 20;
		select(hero);
		command(2);
		// Rest adds a tenth of each maximum, slots[0] / 10 to strength and slots[1] / 10 to
		// energy.
		assertEquals(1000 + hero.slots[0] / 10, hero.stats[0]);
		assertEquals(20 + hero.slots[1] / 10, hero.stats[1]);
		assertTrue(hero.done);
		assertEquals(6, g.state);
		for (int i = 1; i < g.playerUnits.getCount(); i++)
		{
			select(g.playerUnits.getUnit(i));
			command(2);
			assertEquals(g.playerUnits.getUnit(i).slots[0], g.playerUnits.getUnit(i).stats[0]);
		}
		// With the last unit done, no unit awaits, and the game reaches state 10 at the end-turn
		// question, stage 15.
		assertEquals(10, g.state);
		assertEquals(15, g.battle.getStage());
	}

	/** The hero picks its first move on the enemy standing next to it and fights. */
	void attackNextEnemy() throws Exception
	{
		enemy.position.x = hero.position.x;
		enemy.position.y = hero.position.y - 1;
		select(hero);
		// Entry 1 lists the moves at stage 6; -2 and -5 pick move 0 and set player action 2 for
		// the target choice.
		command(1);
		assertEquals(6, g.battle.getStage());
		assertNotNull(g.battle.moveNames);
		Phone.key(-2);
		Phone.key(-5);
		assertEquals(2, g.playerUnits.action);
		assertEquals(0, g.battle.getMoveIndex(0));
		g.map.setCursor(enemy.position.x, enemy.position.y);
		// Confirming on the enemy opens the preview, stage 5, with enemy 0 as target; the last -5
		// starts the fight.
		Phone.key(-5);
		assertEquals(5, g.battle.getStage());
		assertEquals(0, g.battle.getUnitIndex(1));
		Phone.frames(1);
		Phone.key(-5);
	}

	@Test
	public void weaponsPreviewAndAnimatedCombat() throws Exception
	{
		int hp = enemy.stats[0], en = hero.stats[1];
		attackNextEnemy();
		assertEquals(8, g.state);
		assertTrue(Phone.until(6, 30));
		// Move 0's energy cost is moveStats[type][0][2].
		assertEquals(en - g.mapRenderer.moveStats[hero.type][0][2], hero.stats[1]);
		// with seed 7 the strike hits for 680
		assertFalse(g.battle.isMissed());
		assertEquals(hp - 680, enemy.stats[0]);
		// After the fight no cell stays marked.
		for (boolean[] row : g.map.marks)
		{
			assertFalse(java.util.Arrays.toString(row).contains("true"));
		}
		assertTrue(hero.done);
	}

	@Test
	public void theWeaponsHeaderNeedsAKeptMoveAndEachTargetHasItsOwnStance() throws Exception
	{
		// an enemy attack answered with a stance keeps no move
		g.battle.setMoveIndex(0, -1);
		select(hero);
		command(1);
		Phone.key(-5);
		assertEquals(6, g.battle.getStage());
		Unit weak = g.enemyUnits.getUnit(1);
		weak.stats[0] = 1;
		weak.position.x = hero.position.x - 1;
		weak.position.y = hero.position.y;
		enemy.position.x = hero.position.x;
		enemy.position.y = hero.position.y - 1;
		// The weak enemy to the hero's left draws the evading stance; after -7, the other enemy
		// opens the preview with evading cleared, so the stance follows each target.
		Phone.key(-2);
		Phone.key(-5);
		g.map.setCursor(weak.position.x, weak.position.y);
		Phone.key(-5);
		assertTrue(g.battle.evading);
		Phone.key(-7);
		g.map.setCursor(enemy.position.x, enemy.position.y);
		Phone.key(-5);
		assertEquals(5, g.battle.getStage());
		assertFalse(g.battle.evading);
	}

	@Test
	public void combatOnTheMapDefeatsAnEnemy() throws Exception
	{
		// With options.x 0 the fight runs in state 15, as asserted below.
		g.menu.options.x = 0;
		enemy.stats[0] = 1;
		g.battle.setMissed(false);
		int left = g.enemyUnits.getRemaining(), score = g.playerUnits.getScore();
		GraphicsUtil.random = new Random(1);
		attackNextEnemy();
		assertEquals(15, g.state);
		assertTrue(Phone.until(6, 30));
		Phone.frames(1);
		// Strength at or below 0 gives action 4 and one fewer enemy remaining; 16 frames later the
		// die animation has ended, type is -1 and the kill has raised the score.
		assertTrue(enemy.stats[0] <= 0);
		assertEquals(4, enemy.action);
		assertEquals(left - 1, g.enemyUnits.getRemaining());
		Phone.frames(16);
		assertEquals(-1, enemy.type);
		assertTrue(g.playerUnits.getScore() > score);
	}

	@Test
	public void aHealingMoveTargetsAnOwnUnit() throws Exception
	{
		Unit healer = g.playerUnits.getUnit(1), hurt = g.playerUnits.getUnit(2);
		// The test relies on effect 36 of the healer's first move to target an own unit.
		assertEquals(36, g.mapRenderer.moveEffects[healer.type][0]);
		hurt.stats[0] = 100;
		hurt.position.x = healer.position.x;
		hurt.position.y = healer.position.y - 1;
		select(healer);
		command(1);
		Phone.key(-2);
		Phone.key(-5);
		g.map.setCursor(hurt.position.x, hurt.position.y);
		Phone.key(-5);
		assertEquals(5, g.battle.getStage());
		Phone.key(-5);
		assertTrue(Phone.until(6, 30));
		assertTrue(hurt.stats[0] > 100);
	}

	@Test
	public void actionMenuPagesThroughTheUnits() throws Exception
	{
		select(hero);
		command(3);
		assertEquals(7, g.battle.getStage());
		Phone.frames(1);
		// 57 (KEY_NUM9) goes to unit 1; two presses of 55 (KEY_NUM7) go back through 0 and wrap to
		// the last unit.
		Phone.key(57);
		assertEquals(1, g.actionMenu.index);
		Phone.key(55);
		Phone.key(55);
		assertEquals(g.playerUnits.getCount() - 1, g.actionMenu.index);
		Phone.key(-7);
		assertEquals(3, g.battle.getStage());
	}

	@Test
	public void reviveCapsuleIsNotGivenUnpaid() throws Exception
	{
		Unit u = g.playerUnits.getUnit(1);
		u.stats[0] = 0;
		// A unit at strength 0 brings the revive prompt, stage 18, at the next frame; unpaid, -5
		// leaves it at 0 and returns to state 6.
		Phone.frames(1);
		assertEquals(18, g.battle.getStage());
		Phone.key(-5);
		assertEquals(0, u.stats[0]);
		assertEquals(6, g.state);
		Billing.paid = true;
		u.action = 0;
		Phone.frames(1);
		Phone.key(-5);
		// Paid, with action reset to 0, the prompt comes again and -5 restores full strength.
		assertEquals(u.slots[0], u.stats[0]);
	}

	@Test
	public void hitChancesAreClampedAndDamageFollowsTerrainAndStances() throws Exception
	{
		enemy.position.x = hero.position.x;
		enemy.position.y = hero.position.y - 1;
		g.playerUnits.current = 0;
		g.playerUnits.target = 0;
		g.battle.setMoveIndex(0, 0);
		hero.stats[8] = 500;
		enemy.stats[9] = -500;
		g.setState(10);
		g.battle.changeStage(5);
		// Stage 5 recomputes the chance: hero.stats[8] 500 against enemy.stats[9] -500 gives 100,
		// and 0 against 500 gives 0.
		assertEquals(100, g.battle.getHitChance(0));
		hero.stats[8] = 0;
		enemy.stats[9] = 500;
		g.battle.changeStage(5);
		assertEquals(0, g.battle.getHitChance(0));

		// hill under the attacker (+10 %), forest under the defender (-20 %), defence stat 3
		g.map.tiles[hero.position.y][hero.position.x] = 2;
		g.map.tiles[enemy.position.y][enemy.position.x] = 1;
		hero.stats[2] = 20;
		enemy.stats[3] = 15;
		int base = g.mapRenderer.moveStats[hero.type][0][0];
		// With base 100: 100 + 100 * 30 / 100 = 130, then 130 - 130 * 35 / 100 = 130 - 45 = 85, in
		// integer steps.
		int expected = base + base * (20 + 10) / 100;
		expected -= expected * (15 + 20) / 100;
		g.battle.setMissed(false);
		g.battle.setCritical(false);
		g.battle.defending = false;
		g.combat.prepareBattle();
		assertEquals(expected, g.combat.damage);
		// the defend stance takes 30 more off; a miss does no damage
		g.battle.defending = true;
		g.combat.prepareBattle();
		// The 65 is 15 + 20 + 30; with base 100 this is 130 - 8450 / 100 = 130 - 84 = 46.
		assertEquals((base + base * 30 / 100) - (base + base * 30 / 100) * 65 / 100, g.combat.damage);
		g.battle.setMissed(true);
		g.combat.prepareBattle();
		assertEquals(0, g.combat.damage);
	}
}
