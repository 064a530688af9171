/**
 * The map's timed animations, run through ActionState: the decoration (1), the stage opening (2),
 * a unit's move (3) and the clear (4).
 */
public class Animator
{
	GameContext game;
	int group, motion, frame;
	int[] counts = new int[8];

	// the unit on the move and the cells it still has to pass
	Unit mover;
	int[] path = new int[64];
	int pathLength, pathIndex;

	public Animator(GameContext game)
	{
		this.game = game;
	}

	void reset()
	{
		group = motion = frame = 0;
		counts = new int[8];
		mover = null;
	}

	void setGroup(int g)
	{
		group = g;
	}

	int getCount(int g)
	{
		return counts[g];
	}

	void resetMotion()
	{
		motion = 0;
	}

	void resetFrame()
	{
		frame = 0;
	}

	void setMotion(int m)
	{
		motion = m;
	}

	int getMotion()
	{
		return motion;
	}

	/** Sets every in-play unit of the side that is not falling to the pose. */
	void pose(UnitList side, int action, int level)
	{
		for (int i = 0; i < side.getCount(); i++)
		{
			Unit u = side.getUnit(i);
			if (side.inPlay(i) && u.action != 4)
			{
				u.action = action;
				u.level = level;
			}
		}
	}

	/** The player units still to act hover on their boosters (MapRenderer's kinds 1 and 3). */
	void prepareDecoration()
	{
		counts[1] = 0;
		frame = 0;
	}

	void updateDecoration()
	{
		frame++;
		UnitList p = game.playerUnits;
		for (int i = 0; i < p.getCount(); i++)
		{
			Unit u = p.getUnit(i);
			if (p.inPlay(i) && u.action != 4)
			{
				u.action = u.done ? 0 : frame / 6 % 2 == 0 ? 1 : 3;
				u.level = u.done ? 0 : frame % 6;
			}
		}
	}

	/** The stage opening: every unit sinks onto its tile over six frames. */
	void prepareOpening()
	{
		counts[3] = 6;
		pose(game.playerUnits, 3, 0);
		pose(game.enemyUnits, 3, 0);
	}

	void updateOpening()
	{
		if (counts[3] > 0)
		{
			counts[3]--;
			pose(game.playerUnits, counts[3] == 0 ? 0 : 3, 5 - counts[3]);
			pose(game.enemyUnits, counts[3] == 0 ? 0 : 3, 5 - counts[3]);
		}
		if (motion > 0)
		{
			motion--;
		}
	}

	/** One step of the mover along its path each frame. */
	void updateMovement()
	{
		if (mover != null && pathIndex < pathLength)
		{
			mover.position.x = path[pathIndex] % 100;
			mover.position.y = path[pathIndex] / 100;
			pathIndex++;
		}
		counts[6] = mover == null ? 0 : pathLength - pathIndex;
	}

	/** The clear: the player units rise on their boosters. */
	void updateClear()
	{
		frame++;
		pose(game.playerUnits, 1, Math.min(frame, 5));
	}
}
