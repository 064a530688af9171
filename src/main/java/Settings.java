/**
 * The player's settings as config.ns stores them: the profile values, sound on/off, and the
 * option tables game.ns keeps. The profile values are read through profile, this object itself.
 */
public class Settings
{
	GameContext game;
	Settings profile = this;

	// rank is the volume step and difficulty the speed, as the menu last set them
	int rank = 3, level = 3, difficulty = 1, mode, lives, chapter;
	boolean dirty;

	int[][] keyMaps = new int[12][10];
	int[] keyValues = new int[1024];
	int displayMode;
	int[][] slotRows = new int[12][9];

	public Settings(GameContext game)
	{
		this.game = game;
	}

	// Sound on/off is the main menu's setting.
	boolean isSoundEnabled()
	{
		return game.menu.menuState.soundOn == 1;
	}

	void setSoundEnabled(boolean on)
	{
		game.menu.menuState.soundOn = on ? 1 : 0;
	}

	int[] getKeyMap(int i)
	{
		return keyMaps[i];
	}

	int getKeyValue(int i)
	{
		return keyValues[i];
	}

	int getDisplayMode()
	{
		return displayMode;
	}

	int[] getSlotRow(int i)
	{
		return slotRows[i];
	}

	/** Reads back what SaveManager.saveGame wrote from these tables. */
	void loadOptions(byte[] data)
	{
		for (int i = 0; i < 12; i++)
		{
			for (int j = 0; j < 10; j++)
			{
				keyMaps[i][j] = data[100 + 10 * i + j];
			}
			for (int k = 0; k < 9; k++)
			{
				slotRows[i][k] = game.saves.readShort((short) 0, data, 2800 + 18 * i + 2 * k);
			}
		}
		for (int i = 0; i < 1024; i++)
		{
			keyValues[i] = game.saves.readShort((short) 0, data, 300 + 2 * i);
		}
		displayMode = game.saves.readShort((short) 0, data, 2348);
	}
}
