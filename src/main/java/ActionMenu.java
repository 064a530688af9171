import javax.microedition.lcdui.Image;

/**
 * The action menu (BattleScreen sub-stage 7): the player units' state, one unit a page, 7 and 9
 * turn the pages. It also holds the per-type action values, the panel and icon images, and the
 * revive.
 */
public class ActionMenu
{
	GameContext game;
	Image icons, cursorIcon;
	int state, index;

	public ActionMenu(GameContext game)
	{
		this.game = game;
	}

	/**
	 * Per unit type: 0 the reach bonus (moveEffects column 4), 3 and 4 the percent of stat 0 and
	 * stat 1 that a rest restores, 5 the counter chance (unitStats columns 5, 7 and 3).
	 */
	int getStat(int type, int k)
	{
		switch (k)
		{
			case 0:
				return game.mapRenderer.moveEffects[type][4];
			case 3:
				return game.mapRenderer.unitStats[type][5];
			case 4:
				return game.mapRenderer.unitStats[type][7];
			default:
				return game.mapRenderer.unitStats[type][3];
		}
	}

	void loadImages()
	{
		icons = GraphicsUtil.loadImage("InterFace/icons");
		cursorIcon = GraphicsUtil.loadImage("InterFace/cursor");
	}

	// The images stay: the weapon list and the results draw them after the menus close.
	void releaseImages()
	{
	}

	/** A panel of the given height, widened by extra on both sides. */
	void drawPanel(int kind, int x, int y, int h, int extra)
	{
		GraphicsUtil.fillRectColor(x - extra, y, 176 + 2 * extra, h, 100, 20, 30, 60);
		GraphicsUtil.setColor(120, 160, 220);
		GraphicsUtil.graphics.drawRect(x - extra, y, 176 + 2 * extra, h);
	}

	void drawMenu()
	{
		index = game.playerUnits.getCurrentIndex();
		loadImages();
	}

	void updateMenu()
	{
		Point c = game.getCenter();
		Unit u = game.playerUnits.getUnit(index);
		drawPanel(1, c.x - 88, c.y - 90, 180, 0);
		game.text.drawText(c.x, c.y - 80, game.mapRenderer.getName(u.type), 17, 255, 255, 255, false, 0, 0, 0);
		String[] names = {"HP", "EN", "ATK", "DEF", "MOV", "", "CRT", "", "HIT", "EVA"};
		int row = 0;
		for (int s = 0; s < 10; s++)
		{
			if (names[s].length() > 0)
			{
				game.text.drawText(c.x - 70, c.y - 55 + row * 16, names[s], 0, 200, 200, 255, false, 0, 0, 0);
				game.numbers.drawNumber(2, c.x + 10, c.y - 52 + row * 16, game.playerUnits.getStat(index, s), false, 1);
				row++;
			}
		}
		game.text.drawText(c.x, c.y + 72, "7 < " + (index + 1) + "/" + game.playerUnits.getCount() + " > 9", 17, 255, 255, 255, false, 0, 0, 0);
	}

	void handleKey(int key)
	{
		int n = game.playerUnits.getCount();
		index = (index + (key == 57 ? 1 : n - 1)) % n;
	}

	/** The revive capsule: a paid item, so only a paid purchase brings a defeated unit back. */
	void reset()
	{
		for (int i = 0; i < game.playerUnits.getCount(); i++)
		{
			if (game.playerUnits.getStat(i, 0) <= 0 && Billing.buy("revive"))
			{
				game.playerUnits.setStat(i, 0, game.playerUnits.getMaxStat(i, 0));
				game.playerUnits.getUnit(i).action = 0;
				game.playerUnits.getUnit(i).setType(game.playerUnits.getUnit(i).kind);
				break;
			}
		}
		game.setState(game.getBattleType());
	}
}
