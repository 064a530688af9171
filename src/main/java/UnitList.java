/**
 * The units of one side: playerUnits or enemyUnits.
 */
public class UnitList
{
	GameContext game;
	Unit[] list = new Unit[50];
	int count;

	/** The acting unit, and the unit it targets (for the enemies: a player unit). */
	int current, target;
	int action, pending, flag, leader;
	// score is the money; totalValue is the stage's kill rewards, which are already in the
	// score
	int score, totalValue;
	boolean siegeAttack;

	public UnitList(GameContext game)
	{
		this.game = game;
		// Slots past the count hold blank units: a heal's preview reads the enemies at the index
		// of the own unit it targets.
		for (int i = 0; i < list.length; i++)
		{
			list[i] = new Unit(0, i, null);
		}
	}

	int getCount()
	{
		return count;
	}

	void setCount(int n)
	{
		count = n;
	}

	Unit getUnit(int i)
	{
		return list[i];
	}

	int getStat(int i, int s)
	{
		return list[i].stats[s];
	}

	int getMaxStat(int i, int s)
	{
		return list[i].slots[s];
	}

	// Strength (0) and energy (1) are restored up to their maximum at most.
	void setStat(int i, int s, int v)
	{
		list[i].stats[s] = s < 2 ? Math.min(v, list[i].slots[s]) : v;
		if (s == 0)
		{
			list[i].hp = list[i].stats[0];
		}
	}

	/** A unit of the type joins the side with the type's base stats. */
	void addUnit(int type)
	{
		int id = this == game.enemyUnits ? 100 + count : count;
		list[count] = new Unit(type, id, game.mapRenderer.getStats(type));
		count++;
	}

	void setPosition(int i, Point p)
	{
		list[i].position.x = p.x;
		list[i].position.y = p.y;
		list[i].start.x = p.x;
		list[i].start.y = p.y;
	}

	void setSlot(int i, int type)
	{
		list[i].setType(type);
	}

	/** The phase starts with this unit: it leaves the waiting queue as the current unit. */
	void removeUnit(int i)
	{
		current = i;
	}

	/** Taken out of play without moving the later entries. */
	void removeEnemy(int i)
	{
		list[i].kind = -1;
		list[i].setType(-1);
	}

	int getCurrentIndex()
	{
		return this == game.enemyUnits ? target : current;
	}

	int getSelectedIndex()
	{
		return current;
	}

	int getTargetIndex()
	{
		return target;
	}

	void setAction(int a)
	{
		action = a;
	}

	void setPending(int p)
	{
		pending = p;
	}

	void setFlag(int f)
	{
		flag = f;
	}

	/** Kind -1: the unit has left the map through its goal. */
	void setKind(int i, int k)
	{
		list[i].kind = k;
		if (k == -1)
		{
			list[i].sprite = -1;
		}
	}

	void setDone(int i, boolean d)
	{
		list[i].done = d;
	}

	/** A new turn: every unit may move and act again. */
	void clearActive()
	{
		for (int i = 0; i < count; i++)
		{
			list[i].acted = list[i].done = false;
			list[i].start.x = list[i].position.x;
			list[i].start.y = list[i].position.y;
		}
	}

	/** Before a move: no cells are marked. */
	void clearSelection()
	{
		game.map.clearMarks();
	}

	/** Every unit back to its still pose. */
	void clearUnits()
	{
		for (int i = 0; i < count; i++)
		{
			list[i].action = list[i].level = 0;
		}
		game.map.clearMarks();
	}

	boolean inPlay(int i)
	{
		return list[i].type != -1 && list[i].kind != -1 && list[i].stats[0] > 0;
	}

	int getAwaiting()
	{
		int n = 0;
		for (int i = 0; i < count; i++)
		{
			if (inPlay(i) && !list[i].done)
			{
				n++;
			}
		}
		return n;
	}

	int getRemaining()
	{
		int n = 0;
		for (int i = 0; i < count; i++)
		{
			if (inPlay(i))
			{
				n++;
			}
		}
		return n;
	}

	int getTotalValue()
	{
		return totalValue;
	}

	int getScore()
	{
		return score;
	}

	void setScore(int v)
	{
		score = v;
	}

	void setTotalValue(int v)
	{
		totalValue = v;
	}

	int getLeader()
	{
		return leader;
	}

	void setLeader(int l)
	{
		leader = l;
	}

	/** Back out of the current unit's move. */
	void undoMove()
	{
		Unit u = list[current];
		u.position.x = u.start.x;
		u.position.y = u.start.y;
		u.acted = false;
		game.map.selectUnit(u.position);
	}

	/** No revive: the map's images come back and play goes on. */
	void reloadImages()
	{
		game.mapRenderer.loadImages();
		game.setState(game.getBattleType());
	}

	/** Reads the unit blocks SaveManager.saveGame wrote, for the count the stage data set. */
	void loadUnits(byte[] data)
	{
		int base = this == game.enemyUnits ? 4300 : 3200;
		for (int i = 0; i < count; i++)
		{
			int b = base + 100 * i;
			Unit u = list[i] = new Unit(data[b], this == game.enemyUnits ? 100 + i : i, null);
			u.position.x = u.start.x = game.saves.readInt(0, data, b + 1);
			u.position.y = u.start.y = game.saves.readInt(0, data, b + 5);
			u.action = data[b + 9];
			u.level = data[b + 10];
			u.hp = game.saves.readInt(0, data, b + 11);
			for (int j = 0; j < 10; j++)
			{
				u.stats[j] = game.saves.readInt(0, data, b + 15 + 4 * j);
				u.slots[j] = game.saves.readInt(0, data, b + 55 + 4 * j);
			}
			u.done = data[b + 95] != 0;
			u.flagB = data[b + 96] != 0;
		}
	}
}
