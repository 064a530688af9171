/**
 * One unit on the map, player or enemy. sprite is the type, or -1 once the unit has left the map.
 * kind is the unit's identity for the stage conditions (-1 once it has reached its goal or is out
 * of play); action and level drive its animation on the map (4 = defeated).
 */
public class Unit
{
	int type, sprite;
	int id;
	Point position;
	int kind;
	int level;
	int hp;
	int action;
	boolean acted;
	// flip 1 draws the sprite unmirrored; blend tints it
	int flip = 1;
	boolean blend;
	// done: the unit has finished its turn
	boolean done, flagB;
	int[] stats = new int[10];
	int[] slots = new int[10];
	Point start = new Point();

	Unit(int type, int id, int[] base)
	{
		setType(type);
		this.id = id;
		kind = type;
		position = new Point();
		if (base != null)
		{
			System.arraycopy(base, 0, stats, 0, 10);
			System.arraycopy(base, 0, slots, 0, 10);
			hp = stats[0];
		}
	}

	void setType(int t)
	{
		type = sprite = t;
	}
}
