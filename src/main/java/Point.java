/**
 * A mutable pair of int coordinates, used for screen size and centre values.
 */
public class Point
{
	public int x;
	public int y;

	public Point()
	{
		x = 0;
		y = 0;
	}

	public Point(int x, int y)
	{
		this.x = x;
		this.y = y;
	}
}
