/**
 * The map's timed animations, run through ActionState: the decoration (1), the stage opening (2),
 * a unit's move (3) and the clear (4). Reached as animator and as actor (its motion and frame).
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

	/** The units bob on their tiles (rising and sinking, kinds 1 and 3 of MapRenderer). */
	void prepareDecoration()
	{
		counts[1] = 0;
	}

	void updateDecoration()
	{
		frame++;
	}

	/** The opening: the view glides onto the cursor. */
	void prepareOpening()
	{
		counts[3] = 10;
	}

	void updateOpening()
	{
		if (counts[3] > 0)
		{
			counts[3]--;
			frame++;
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

	void updateClear()
	{
		frame++;
		counts[5] = Math.max(0, 10 - frame);
	}
}
