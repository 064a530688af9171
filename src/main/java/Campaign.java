/**
 * The campaign's running state beside the map: the base (mission, supplies, ammo, fuel), the
 * stage-event checks, the world map, the tutorial step, the phase counter and the revive panel.
 */
public class Campaign
{
	GameContext game;

	int mission;
	boolean[] supply = new boolean[2];
	boolean[] ammo = new boolean[3];
	boolean fuel;
	boolean[] unlocked = new boolean[2];
	int lastStage;
	int step;
	int phase;
	int state;

	public Campaign(GameContext game)
	{
		this.game = game;
	}

	void setMission(int m)
	{
		mission = m;
	}

	boolean getSupply(int i)
	{
		return supply[i];
	}

	void setSupply(int i, boolean b)
	{
		supply[i] = b;
	}

	void setAmmo(int i, boolean b)
	{
		ammo[i] = b;
	}

	void setUnlocked(int i, boolean b)
	{
		unlocked[i] = b;
	}

	/** Another map of this stage follows: no stage's data names one. */
	boolean hasNextStage()
	{
		return false;
	}

	/** The stage is decided: its goal is met or it has failed. */
	boolean isTurnOver()
	{
		return game.popup.isStageComplete() || game.popup.isStageFailed();
	}

	/** A unit has marched onto its goal cells. */
	boolean wasMarching()
	{
		return game.playerUnits.flag == 0;
	}

	int getStep()
	{
		return step;
	}

	void setStep(int s)
	{
		step = s;
	}

	void reset()
	{
		phase = 0;
	}

	int getPhase()
	{
		return phase;
	}

	void setPhase(int p)
	{
		phase = p;
	}

	/** Loading a saved game: nothing is drawn until end. */
	void begin(int kind)
	{
		game.setDrawEnabled(false);
	}

	void end()
	{
		game.setDrawEnabled(true);
	}

	/** The map scene of a loaded game. */
	void prepare()
	{
		game.mapRenderer.loadImages();
		game.numbers.loadImages();
	}

	/** The revive panel is closed without a revive: back to the map. */
	void run()
	{
		game.setState(game.getBattleType());
	}
}
