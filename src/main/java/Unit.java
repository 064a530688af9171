/**
 * One unit on the map, player or enemy. type, typeId and sprite are one value under the names the
 * screens read; position and pos are one Point. kind is the unit's identity for the stage
 * conditions (-1 once it has reached its goal or is out of play); action and level drive its
 * animation on the map (4 = defeated).
 */
public class Unit
{
	int type, typeId, sprite;
	int id;
	Point position, pos;
	int kind;
	int level;
	int hp;
	int action;
	boolean acted;
	int alpha = 1;
	boolean percent;
	// flagA: the unit has finished its turn
	boolean flagA, flagB;
	int[] stats = new int[10];
	int[] slots = new int[10];
	Point start = new Point();

	Unit(int type, int id, int[] base)
	{
		setType(type);
		this.id = id;
		kind = type;
		position = pos = new Point();
		if (base != null)
		{
			System.arraycopy(base, 0, stats, 0, 10);
			System.arraycopy(base, 0, slots, 0, 10);
			hp = stats[0];
		}
	}

	void setType(int t)
	{
		type = typeId = sprite = t;
	}
}
