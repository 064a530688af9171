/**
 * The stage being played: its number, terrain, turn, map cursor and scroll offset. Stage data is
 * "/txt/stage<n>.txt": a line "width height", one line of terrain digits per row, then one line
 * per unit, "p type x y" for the player side and "e type x y" for the enemies.
 */
public class StageMap
{
	GameContext game;
	Settings settings;

	int number;
	int width, height;
	int[][] tiles = new int[1][1];
	boolean[][] marks = new boolean[1][1];
	// the cell each marked move cell was reached from, as y * 100 + x
	int[][] from = new int[1][1];
	int turn = 1;
	boolean flags;
	int mode;
	Point cursor = new Point();
	Point selection = new Point();
	Point offset = new Point();

	// per terrain type: move cost (0 = impassable), bonus kind (1 attacker, 2 defender), percent
	static final int[][] TERRAIN = {
		{1, 0, 0}, {2, 2, 20}, {2, 1, 10}, {1, 0, 0}, {1, 0, 0},
		{1, 0, 0}, {3, 2, 10}, {0, 0, 0}, {3, 2, 30}, {0, 0, 0}
	};
	static final int[] COLORS = {
		0x70b050, 0x2f7a30, 0xa89050, 0xc8b890, 0x70b050,
		0x70b050, 0x808060, 0x3060c0, 0x806040, 0x404040
	};

	public StageMap(GameContext game)
	{
		this.game = game;
		settings = game.settings;
	}

	int getNumber()
	{
		return number;
	}

	/** Mode 0 starts the stage's story from the opening. */
	void setMode(int m)
	{
		mode = m;
		game.story.setState(m);
	}

	/** Reads the stage's terrain and sets both sides up at their start positions. */
	void load(int n)
	{
		number = n;
		String data = game.text.loadText("stage" + n);
		game.playerUnits.setCount(0);
		game.enemyUnits.setCount(0);
		if (data == null)
		{
			return;
		}
		String[] lines = game.text.split(data, 0);
		int[] size = numbers(lines[0]);
		width = size[0];
		height = size[1];
		tiles = new int[height][width];
		marks = new boolean[height][width];
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				tiles[y][x] = lines[1 + y].charAt(x) - '0';
			}
		}
		for (int i = 1 + height; i < lines.length; i++)
		{
			if (lines[i].length() > 0)
			{
				UnitList side = lines[i].charAt(0) == 'p' ? game.playerUnits : game.enemyUnits;
				int[] v = numbers(lines[i].substring(1));
				side.addUnit(v[0]);
				side.setPosition(side.getCount() - 1, new Point(v[1], v[2]));
			}
		}
		resetProgress();
	}

	int[] numbers(String line)
	{
		int[] v = new int[3];
		int k = 0;
		for (int i = 0; i < line.length() && k < 3; i++)
		{
			char c = line.charAt(i);
			if (c >= '0' && c <= '9')
			{
				v[k] = v[k] * 10 + c - '0';
				if (i + 1 == line.length() || line.charAt(i + 1) < '0' || line.charAt(i + 1) > '9')
				{
					k++;
				}
			}
		}
		return v;
	}

	/** A fresh start of the stage: turn 1, no kill rewards, the cursor and view on the first player unit. */
	void resetProgress()
	{
		turn = 1;
		game.playerUnits.setTotalValue(0);
		flags = false;
		selection = new Point();
		clearMarks();
		game.playerUnits.clearActive();
		game.enemyUnits.clearActive();
		if (game.playerUnits.getCount() > 0)
		{
			selectUnit(game.playerUnits.getUnit(0).position);
		}
	}

	boolean inside(int x, int y)
	{
		return x >= 0 && y >= 0 && x < width && y < height;
	}

	int getTileAt(int x, int y)
	{
		return inside(x, y) ? tiles[y][x] : 9;
	}

	int getTile(Point p)
	{
		return getTileAt(p.x, p.y);
	}

	void setTile(Point p, int t)
	{
		if (inside(p.x, p.y))
		{
			tiles[p.y][p.x] = t;
		}
	}

	/** attr 3: the bonus kind (1 attacker, 2 defender, 0 none); attr 4: its percent. */
	int getTerrainAttr(Point p, int attr)
	{
		return TERRAIN[getTile(p)][attr - 2];
	}

	/** The same bonus in the kinds BattleScreen reads: 3 attacker, 4 defender. */
	int getTerrainBonus(Point p, int attr)
	{
		int v = getTerrainAttr(p, attr);
		return attr == 3 && v > 0 ? v + 2 : v;
	}

	int level()
	{
		return Math.max(1, number - 38);
	}

	int getTurn()
	{
		return turn;
	}

	void setTurn(int t)
	{
		turn = t;
	}

	Point getCursor()
	{
		return cursor;
	}

	void setCursor(int x, int y)
	{
		cursor.x = x;
		cursor.y = y;
	}

	Point getSelection()
	{
		return selection;
	}

	void setSelection(Point p)
	{
		selection = p;
	}

	boolean getFlags()
	{
		return flags;
	}

	void setFlags(boolean f)
	{
		flags = f;
	}

	Point getOffset()
	{
		return offset;
	}

	/** The view offset, kept so that a map larger than the screen covers it. */
	void scrollTo(int x, int y)
	{
		Point s = game.getScreenSize();
		offset.x = Math.max(Math.min(x, 0), Math.min(s.x - width * 20, 0));
		offset.y = Math.max(Math.min(y, 0), Math.min(s.y - height * 20, 0));
	}

	/** The cursor on the unit with this id (enemies count from 100), and the view on it. */
	void selectUnitById(int id)
	{
		UnitList side = id < 100 ? game.playerUnits : game.enemyUnits;
		selectUnit(side.getUnit(id % 100).position);
	}

	void selectUnit(Point p)
	{
		setCursor(p.x, p.y);
	}

	void clearMarks()
	{
		marks = new boolean[height][width];
		from = new int[height][width];
	}

	/** The in-play unit of the side on the cell, or -1. */
	int unitAt(UnitList side, int x, int y)
	{
		for (int i = 0; i < side.getCount(); i++)
		{
			if (side.inPlay(i) && side.getUnit(i).position.x == x && side.getUnit(i).position.y == y)
			{
				return i;
			}
		}
		return -1;
	}

	boolean occupied(int x, int y)
	{
		return unitAt(game.playerUnits, x, y) >= 0 || unitAt(game.enemyUnits, x, y) >= 0;
	}

	/** Marks the free cells the unit reaches with its move (stat 4), paying each terrain's cost. */
	void markMoves(Unit u)
	{
		clearMarks();
		int[][] left = new int[height][width];
		int[] queue = new int[width * height * 4];
		int head = 0, tail = 0;
		left[u.position.y][u.position.x] = u.stats[4] + 1;
		queue[tail++] = u.position.y * 100 + u.position.x;
		while (head < tail)
		{
			int c = queue[head++], x = c % 100, y = c / 100;
			for (int d = 0; d < 4; d++)
			{
				int nx = x + (d == 0 ? 1 : d == 1 ? -1 : 0), ny = y + (d == 2 ? 1 : d == 3 ? -1 : 0);
				if (!inside(nx, ny) || TERRAIN[tiles[ny][nx]][0] == 0 || occupied(nx, ny))
				{
					continue;
				}
				int rest = left[y][x] - TERRAIN[tiles[ny][nx]][0];
				if (rest > left[ny][nx])
				{
					left[ny][nx] = rest;
					from[ny][nx] = c;
					marks[ny][nx] = true;
					queue[tail++] = ny * 100 + nx;
				}
			}
		}
	}

	/** Marks the cells within the reach (Manhattan distance) of the point. */
	void markReach(Point p, int reach)
	{
		clearMarks();
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				marks[y][x] = Math.abs(x - p.x) + Math.abs(y - p.y) <= reach;
			}
		}
	}

	/** Sends the unit along the marked path to the cell; the animator walks it. */
	void moveUnit(Unit u, int x, int y)
	{
		Animator a = game.animator;
		int n = 0;
		for (int c = y * 100 + x; c != u.position.y * 100 + u.position.x; c = from[c / 100][c % 100])
		{
			n++;
		}
		a.pathLength = n;
		a.pathIndex = 0;
		for (int c = y * 100 + x; n > 0; c = from[c / 100][c % 100])
		{
			a.path[--n] = c;
		}
		a.mover = u;
		clearMarks();
		game.actionState.setState(3);
	}

	/**
	 * The map cursor in the player turn: arrows and 2/4/6/8 move it a tile at a time; fire picks
	 * the unit, the cell to move to or the target; the right soft key opens the field menu or
	 * goes back to the unit's commands.
	 */
	void handleKey(int key)
	{
		UnitList p = game.playerUnits;
		if (game.animator.mover != null)
		{
			return;
		}
		if (key == -5 || key == 53)
		{
			int i = unitAt(p, cursor.x, cursor.y);
			if (p.action == 0 && i >= 0 && !p.getUnit(i).done)
			{
				p.current = i;
				game.setState(10);
				game.battle.changeStage(3);
			}
			else if (p.action == 1 && marks[cursor.y][cursor.x])
			{
				moveUnit(p.getUnit(p.current), cursor.x, cursor.y);
			}
			else if (p.action == 2 && marks[cursor.y][cursor.x])
			{
				Unit u = p.getUnit(p.current);
				int move = game.battle.getMoveIndex(0);
				boolean own = move >= 0 && game.mapRenderer.moveEffects[u.type][move] == 36;
				int t = unitAt(own ? p : game.enemyUnits, cursor.x, cursor.y);
				if (t >= 0)
				{
					p.target = t;
					clearMarks();
					game.setState(10);
					game.battle.changeStage(5);
				}
			}
			return;
		}
		if (key == -7)
		{
			int menu = p.action == 0 ? 4 : 3;
			p.setAction(0);
			clearMarks();
			game.setState(10);
			game.battle.changeStage(menu);
			return;
		}
		int dx = key == -3 || key == 52 ? -1 : key == -4 || key == 54 ? 1 : 0;
		int dy = key == -1 || key == 50 ? -1 : key == -2 || key == 56 ? 1 : 0;
		if (inside(cursor.x + dx, cursor.y + dy))
		{
			setCursor(cursor.x + dx, cursor.y + dy);
		}
		// keep the cursor two tiles inside the screen
		Point s = game.getScreenSize();
		int sx = cursor.x * 20 + offset.x, sy = cursor.y * 20 + offset.y;
		if (sx < 40 || sx > s.x - 60 || sy < 40 || sy > s.y - 60)
		{
			scrollTo(-cursor.x * 20 + s.x / 2, -cursor.y * 20 + s.y / 2);
		}
	}

	/** The nearest in-play player unit's distance from the cell. */
	int nearestPlayer(int x, int y)
	{
		int best = 999;
		for (int j = 0; j < game.playerUnits.getCount(); j++)
		{
			if (game.playerUnits.inPlay(j))
			{
				Point q = game.playerUnits.getUnit(j).position;
				best = Math.min(best, Math.abs(q.x - x) + Math.abs(q.y - y));
			}
		}
		return best;
	}

	/**
	 * One step of the enemy turn: the next enemy that has not acted first moves toward the
	 * nearest player unit, then attacks a player unit in reach of one of its two moves (the
	 * preview lets the player answer). When every enemy has acted, the banner hands the turn back.
	 */
	void enemyTurn()
	{
		UnitList e = game.enemyUnits, p = game.playerUnits;
		if (game.animator.mover != null)
		{
			return;
		}
		for (int i = 0; i < e.getCount(); i++)
		{
			Unit u = e.getUnit(i);
			if (!e.inPlay(i) || u.done)
			{
				continue;
			}
			e.current = i;
			if (!u.acted)
			{
				u.acted = true;
				markMoves(u);
				int bx = u.position.x, by = u.position.y, best = nearestPlayer(bx, by);
				for (int y = 0; y < height; y++)
				{
					for (int x = 0; x < width; x++)
					{
						if (marks[y][x] && nearestPlayer(x, y) < best && nearestPlayer(x, y) > 0)
						{
							best = nearestPlayer(x, y);
							bx = x;
							by = y;
						}
					}
				}
				if (bx != u.position.x || by != u.position.y)
				{
					moveUnit(u, bx, by);
					return;
				}
				clearMarks();
			}
			e.setDone(i, true);
			int[][] moves = game.mapRenderer.moveStats[u.type];
			for (int m = 0; m < 2; m++)
			{
				for (int j = 0; moves[m][0] > 0 && u.stats[1] >= moves[m][2] && j < p.getCount(); j++)
				{
					Point q = p.getUnit(j).position;
					if (p.inPlay(j) && Math.abs(q.x - u.position.x) + Math.abs(q.y - u.position.y) <= moves[m][1])
					{
						e.target = j;
						game.battle.setMoveIndex(0, -1);
						game.battle.setMoveIndex(1, m);
						game.setState(10);
						game.battle.changeStage(5);
						return;
					}
				}
			}
		}
		game.setState(10);
		game.battle.changeStage(8);
	}

	/** The terrain as flat colours, the marked cells and the cursor. */
	void draw()
	{
		GraphicsUtil.fillScreen(0, 0, 0);
		for (int y = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++)
			{
				int c = COLORS[tiles[y][x]];
				GraphicsUtil.fillRectColor(x * 20 + offset.x, y * 20 + offset.y, 20, 20, 100, c >> 16, (c >> 8) & 255, c & 255);
				if (marks[y][x])
				{
					GraphicsUtil.setColor(80, 150, 255);
					GraphicsUtil.graphics.drawRect(x * 20 + offset.x + 1, y * 20 + offset.y + 1, 17, 17);
				}
			}
		}
		game.mapRenderer.sortDrawOrder(turn);
		game.mapRenderer.drawUnits();
		GraphicsUtil.setColor(255, 255, 0);
		GraphicsUtil.graphics.drawRect(cursor.x * 20 + offset.x, cursor.y * 20 + offset.y, 19, 19);
	}
}
