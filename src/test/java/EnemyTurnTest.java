/*
 * Runs the enemy phase of stage 40 on the emulated phone. Setup places the first enemy one row
 * above the hero on a uniform tile grid, reseeds GraphicsUtil.random with 3 so the damage roll
 * repeats, and ends the player turn. Each test then paints frames and presses keys until an
 * expected state returns; the game is shared, so setup reloads the stage every time.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** The enemy turn on stage 40, from the end of the player turn back to the next player turn. */
public class EnemyTurnTest
{
	GameContext g;
	Unit hero, enemy;

	@Before
	public void endPlayerTurn() throws Exception
	{
		g = Phone.start();
		GraphicsUtil.random = new Random(3);
		g.map.load(40);
		// tiles is indexed [y][x]: 16 rows by 12 columns, every cell tile 0.
		g.map.tiles = new int[16][12];
		hero = g.playerUnits.getUnit(0);
		enemy = g.enemyUnits.getUnit(0);
		enemy.position.x = hero.position.x;
		enemy.position.y = hero.position.y - 1;
		g.playerUnits.setAction(0);
		g.setState(6);
		// Battle stage 15 is the end-turn question that FieldMenuTest reaches; key 49 (KEY_NUM1)
		// answers it, and state 7 must follow within 20 frames.
		g.setState(10);
		g.battle.changeStage(15);
		Phone.key(49);
		assertTrue(Phone.until(7, 20));
	}

	@Test
	public void enemiesMoveAttackAndHandTheTurnBack() throws Exception
	{
		Unit far = g.enemyUnits.getUnit(1);
		// Taken before the phase so the last check can show this enemy ended nearer a player.
		int before = g.map.nearestPlayer(far.position.x, far.position.y);
		assertTrue(Phone.until(10, 10));
		assertEquals(5, g.battle.getStage());
		assertEquals(7, g.getBattleType());
		assertEquals(0, g.enemyUnits.getSelectedIndex());
		assertEquals(0, g.enemyUnits.getCurrentIndex());
		// the player answers with the defend stance
		Phone.key(-2);
		Phone.key(-2);
		Phone.key(-5);
		assertTrue(g.battle.getDefending());
		assertEquals(0, g.battle.getChoice());
		int hp = hero.stats[0];
		Phone.key(-5);
		assertEquals(8, g.state);
		assertTrue(Phone.until(7, 40));
		// with seed 3 the enemy's strike hits the defending hero for 440
		assertEquals(hp - 440, hero.stats[0]);
		assertTrue(enemy.done);
		// Each enemy attack waits in state 10 at stage 5 for -5; up to 400 frames let the rest act
		// until state 6 returns.
		for (int i = 0; i < 400 && g.state != 6; i++)
		{
			Phone.frames(1);
			if (g.state == 10 && g.battle.getStage() == 5)
			{
				Phone.key(-5);
			}
		}
		assertEquals(6, g.state);
		assertTrue(g.map.nearestPlayer(far.position.x, far.position.y) < before);
		assertFalse(hero.done);
		assertEquals(2, g.map.getTurn());
	}

	@Test
	public void anEnemyOutOfReachOnlyMoves() throws Exception
	{
		enemy.position.x = 0;
		enemy.position.y = 0;
		hero.position.x = 11;
		hero.position.y = 15;
		for (int i = 1; i < g.enemyUnits.getCount(); i++)
		{
			g.enemyUnits.getUnit(i).done = true;
		}
		for (int i = 0; i < 60 && g.state == 7; i++)
		{
			Phone.frames(1);
		}
		assertEquals(8, g.battle.getStage());
		// From (0, 0) it walks its whole move stat stats[4], so x + y equals it, and it stops at
		// stage 8.
		assertEquals(enemy.stats[4], enemy.position.x + enemy.position.y);
	}

	@Test
	public void aSiegeWeaponFallsWithItsStrike() throws Exception
	{
		enemy.setType(13);
		System.arraycopy(g.mapRenderer.getStats(13), 0, enemy.stats, 0, 10);
		assertTrue(Phone.until(10, 10));
		g.battle.setChoice(0);
		Phone.key(-5);
		assertTrue(Phone.until(7, 40));
		assertEquals(0, enemy.stats[0]);
		assertTrue(g.enemyUnits.siegeAttack);
	}
}
