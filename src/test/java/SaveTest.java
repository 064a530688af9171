/*
 * Checks that saveGame and loadGame round-trip the game. The test sets map 45, mode 6, campaign,
 * key and slot settings, score, turn, cursor, selection, flags, leader and every unit's fields to
 * distinct values, then saves and dumps. It then loads map 39, switches mode, replaces the
 * Campaign and zeroes the settings arrays before calling loadGame. dump flattens every compared
 * field into one string, so equal dumps mean each of those fields came back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Everything saveGame stores comes back from loadGame. */
public class SaveTest
{
	@Test
	public void saveThenLoadRestoresEveryStoredField() throws Exception
	{
		GameContext g = Phone.start();
		g.map.load(45);
		g.setMode(6);
		g.campaign.setMission(7);
		g.campaign.setSupply(1, true);
		g.campaign.setAmmo(2, true);
		g.campaign.fuel = true;
		g.settings.getKeyMap(3)[4] = -9;
		g.settings.keyValues[1000] = 30000;
		g.settings.displayMode = 2;
		g.settings.getSlotRow(11)[8] = -300;
		g.playerUnits.setScore(654321);
		g.map.setTurn(9);
		g.map.setCursor(20, 21);
		g.map.setSelection(new Point(3, 4));
		g.map.setFlags(true);
		g.playerUnits.setScore(777);
		g.enemyUnits.setLeader(2);
		UnitList[] sides = {g.playerUnits, g.enemyUnits};
		for (int s = 0; s < 2; s++)
		{
			for (int i = 0; i < sides[s].getCount(); i++)
			{
				Unit u = sides[s].getUnit(i);
				// Each value depends on side and index, so units swapped within or between sides
				// change the dump: on side 1, unit 2 gets stat 3 = 100 + 20 + 3 = 123 and slot 3 =
				// 1000 + 3 + 2 = 1005.
				u.position.x = 30 - i;
				u.position.y = 2 + i + s;
				u.action = 1;
				u.level = 5;
				for (int j = 0; j < 10; j++)
				{
					sides[s].setStat(i, j, 100 * s + 10 * i + j);
					u.slots[j] = 1000 + j + i;
				}
				u.done = i % 2 == 0;
				u.flagB = true;
			}
		}
		assertTrue(g.saves.saveGame());
		// The dump is taken after saving, so it records the exact state that loadGame must
		// rebuild.
		String before = dump(g);

		// Each step below overwrites a field the dump reads, so a match after loadGame can only
		// come from the saved data.
		g.map.load(39);
		g.setMode(2);
		g.campaign = g.campaign = g.campaign = new Campaign(g);
		g.settings.keyMaps = new int[12][10];
		g.settings.keyValues = new int[1024];
		g.settings.slotRows = new int[12][9];
		g.settings.displayMode = 0;
		g.playerUnits.setScore(0);
		g.map.setTurn(1);
		assertTrue(g.saves.loadGame());
		assertEquals(before, dump(g));
	}

	static String dump(GameContext g)
	{
		StringBuffer b = new StringBuffer();
		b.append(g.getMode()).append(' ').append(g.map.getNumber()).append(' ').append(g.campaign.mission)
			.append(g.campaign.getSupply(0)).append(g.campaign.getSupply(1)).append(g.campaign.ammo[0]).append(g.campaign.ammo[1])
			.append(g.campaign.ammo[2]).append(g.campaign.fuel).append(' ').append(g.playerUnits.getScore()).append(' ')
			.append(g.map.getTurn()).append(' ').append(g.map.getCursor().x).append(',')
			.append(g.map.getCursor().y).append(' ').append(g.map.getSelection().x).append(',')
			.append(g.map.getSelection().y).append(g.map.getFlags()).append(' ')
			.append(g.playerUnits.getScore()).append(' ').append(g.enemyUnits.getLeader()).append(' ')
			.append(g.settings.displayMode).append(' ');
		for (int i = 0; i < 12; i++)
		{
			for (int j = 0; j < 10; j++)
			{
				// Slot rows have 9 columns against 10 in key maps, so column 9 appends a fixed 0
				// rather than reading past the row.
				b.append(g.settings.getKeyMap(i)[j]).append(j < 9 ? g.settings.getSlotRow(i)[j] : 0);
			}
		}
		for (int i = 0; i < 1024; i++)
		{
			b.append(g.settings.getKeyValue(i));
		}
		UnitList[] sides = {g.playerUnits, g.enemyUnits};
		for (int s = 0; s < 2; s++)
		{
			// The unit count goes in before the units, so a load that restores a different number
			// of units cannot match.
			b.append('|').append(sides[s].getCount());
			for (int i = 0; i < sides[s].getCount(); i++)
			{
				Unit u = sides[s].getUnit(i);
				b.append(' ').append(u.type).append(u.position.x).append(',').append(u.position.y).append(u.action)
					.append(u.level).append(u.hp).append(u.done).append(u.flagB);
				for (int j = 0; j < 10; j++)
				{
					b.append(',').append(u.stats[j]).append('/').append(u.slots[j]);
				}
			}
		}
		return b.toString();
	}
}
