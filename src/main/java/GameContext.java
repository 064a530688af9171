import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas and main loop. It creates every screen and model object once and holds each for
 * the screens. States: 0 splash, 1 title, 2 main menu, 3 story, 4 stage
 * start, 5 battle start, 6 player turn, 7 enemy turn, 8 combat animation, 10 the BattleScreen
 * overlay, 12 between stages, 13 next map of a stage, 14 ending, 15 combat on the map, 16 tutorial.
 */
public class GameContext extends Canvas implements Runnable
{
	GameMIDlet midlet;
	Graphics graphics;

	boolean running = true;
	// the main loop runs while both hold: the menus clear running, the field menu's exit loading
	boolean loading = true;
	boolean refresh;
	boolean drawEnabled = true;
	long lastTime;
	int frameDelay = 60;
	int frame;

	Point screenSize, center;

	int state, prevState, battleType, returnState;
	boolean talking;

	// scratch strings and loaded texts shared by the screens
	String imagePath, resourceName, tempString, message;
	String zone, zoneAll, dialogText, script, hintText;

	TextRenderer text;
	NumberRenderer numbers;
	Sound sound;
	UnitList playerUnits, enemyUnits;
	StageMap map;
	Settings settings;
	Campaign campaign;
	ActionMenu actionMenu;
	Animator animator;
	MapRenderer mapRenderer;
	BattleScreen battle;
	CombatEffect combat;
	MenuScreen menu;
	StoryScene story;
	SaveManager saves;
	SplashScreen splash;
	TitleScreen titleScreen;
	PopupScreen popup;
	DialogScreen dialog;
	ActionState actionState;

	public GameContext(GameMIDlet app)
	{
		midlet = app;
		setFullScreenMode(true);
		screenSize = new Point(getWidth(), getHeight());
		center = new Point(screenSize.x / 2, screenSize.y / 2);

		text = new TextRenderer(this);
		numbers = new NumberRenderer(this);
		settings = new Settings(this);
		sound = new Sound(settings);
		playerUnits = new UnitList(this);
		enemyUnits = new UnitList(this);
		map = new StageMap(this);
		campaign = new Campaign(this);
		actionMenu = new ActionMenu(this);
		animator = new Animator(this);
		mapRenderer = new MapRenderer(this);
		battle = new BattleScreen(this);
		combat = new CombatEffect(this);
		menu = new MenuScreen(this);
		story = new StoryScene(this);
		saves = new SaveManager(this);
		splash = new SplashScreen(this, screenSize.x, screenSize.y);
		titleScreen = new TitleScreen(this);
		popup = new PopupScreen(this);
		dialog = new DialogScreen(this);
		actionState = new ActionState(this);

		saves.loadConfig();
		splash.initScreen();
		splash.setPhase(splash.phaseLogo);
	}

	public void run()
	{
		while (running && loading)
		{
			repaint();
			serviceRepaints();
			try
			{
				Thread.sleep(frameDelay);
			}
			catch (InterruptedException e) {}
		}
		sound.stop();
		midlet.notifyDestroyed();
	}

	void setFrameDelay(int delay)
	{
		frameDelay = delay;
	}

	// The menu's speed setting: the same pacing as setFrameDelay, kept as the settings' difficulty.
	void setSpeed(int delay)
	{
		settings.difficulty = 3 - delay / 30;
		setFrameDelay(delay);
	}

	void setDrawEnabled(boolean enabled)
	{
		drawEnabled = enabled;
	}

	Point getScreenSize()
	{
		return screenSize;
	}

	Point getCenter()
	{
		return center;
	}

	/** The one switch of state. */
	void setState(int s)
	{
		// The overlay remembers the map state it was opened from; the stage start opens it as
		// the start of a battle (type 5).
		if (s == 10 && state != 10)
		{
			battleType = state == 4 ? 5 : state;
		}
		prevState = state;
		state = s;
		talking = false;
		lastTime = System.currentTimeMillis();
		enterState();
	}

	/** The overlay (10) and the combat exchange (8, 15) read as the map state they came from. */
	int getState()
	{
		return state == 8 || state == 10 || state == 15 ? battleType : state;
	}

	/** The state as it was set, the overlay and the exchange included. */
	int getMode()
	{
		return state;
	}

	int getBattleType()
	{
		return battleType;
	}

	int getReturnState()
	{
		return returnState;
	}

	// A loaded game's state is set without entering it.
	void setMode(int m)
	{
		state = m;
	}

	void playSound(int id, int level)
	{
		sound.play(id);
	}

	void enterState()
	{
		frame = 0;
		switch (state)
		{
			case 1:
				splash.releaseImages();
				titleScreen.loadImages();
				break;
			case 2:
				story.releaseImages();
				menu.loadBoxImages();
				menu.changeState(0);
				break;
			case 3:
				story.loadState();
				break;
			case 12:
				story.loadState();
				// Between stages the game first offers a save; a game continued here (its state
				// already set by setMode) first asks whether to start the level.
				if (prevState == 10 && battle.getStage() == 16)
				{
					setState(10);
					battle.changeStage(20);
				}
				else if (prevState == 12)
				{
					setState(10);
					battle.changeStage(19);
				}
				break;
			case 5:
				if (!checkOutcome())
				{
					setState(10);
					battle.changeStage(8);
				}
				break;
			case 6:
				if (prevState == 8 || prevState == 15)
				{
					playerUnits.setAction(0);
				}
				enterPlayerTurn();
				break;
			case 7:
				if (enemyUnits.action == 0)
				{
					enemyUnits.clearActive();
					enemyUnits.setAction(1);
				}
				actionState.setState(0);
				animator.pose(playerUnits, 0, 0);
				checkOutcome();
				break;
			case 9:
				popup.loadGameoverImages();
				break;
			case 14:
				// the ending scroll; fire more than 3 seconds into it quits (sub-stage 14)
				story.chooseEnding();
				battle.changeStage(14);
				break;
			case 15:
				combat.loadImages();
				break;
			case 16:
				startDialog(3);
				break;
		}
	}

	/** Marks the move or reach of the current unit, or checks the stage and the turn's end. */
	void enterPlayerTurn()
	{
		Unit u = playerUnits.getUnit(playerUnits.current);
		if (playerUnits.action == 1)
		{
			map.markMoves(u);
		}
		else if (playerUnits.action == 2)
		{
			int move = Math.max(battle.getMoveIndex(0), 0);
			map.markReach(u.position, mapRenderer.moveStats[u.type][move][1] + actionMenu.getStat(u.type, 0));
		}
		else if (!checkOutcome() && playerUnits.getAwaiting() == 0)
		{
			setState(10);
			battle.changeStage(15);
		}
		else
		{
			actionState.setState(1);
		}
	}

	/** A won stage ends with its closing talk, a lost one with the game-over sequence. */
	boolean checkOutcome()
	{
		if (popup.isStageComplete())
		{
			startDialog(1);
			return true;
		}
		if (popup.isStageFailed())
		{
			setState(9);
			return true;
		}
		return false;
	}

	void startDialog(int type)
	{
		returnState = state;
		talking = true;
		dialog.loadWindowImages();
		dialog.startDialog(type);
	}

	/** Defeated units play the die animation (MapRenderer's action 4) and then leave the map. */
	void updateUnits(UnitList side)
	{
		for (int i = 0; i < side.getCount(); i++)
		{
			Unit u = side.getUnit(i);
			if (u.type != -1 && u.stats[0] <= 0)
			{
				if (u.action != 4)
				{
					u.action = 4;
					u.level = 0;
					// a fallen player unit may be revived with a paid capsule
					if (side == playerUnits && (state == 6 || state == 7) && !popup.isStageFailed())
					{
						setState(10);
						battle.changeStage(18);
					}
				}
				else if (++u.level > 14)
				{
					u.setType(-1);
				}
			}
		}
	}

	protected synchronized void paint(Graphics g)
	{
		graphics = g;
		GraphicsUtil.setGraphics(g);
		g.setClip(0, 0, screenSize.x, screenSize.y);
		if (!drawEnabled)
		{
			return;
		}
		frame++;
		if (state == 10 && battleType == 12)
		{
			GraphicsUtil.fillScreen(0, 0, 0);
		}
		else if (state >= 4 && state != 9 && state != 12 && state != 14 && !(state == 10 && battle.getStage() == 21))
		{
			map.draw();
			updateUnits(playerUnits);
			updateUnits(enemyUnits);
		}
		switch (state)
		{
			case 0:
				splash.paint(g);
				break;
			case 1:
				titleScreen.paint();
				break;
			case 2:
				titleScreen.paint();
				menu.updateScreen();
				break;
			case 3:
			case 12:
				story.drawState();
				break;
			case 4:
				// A stage starts with phase 0 (set after the change to state 4): its data loads
				// behind a hint, then its talk runs. Back in state 4 after the tutorial's first
				// page, the tutorial goes on.
				if (frame == 1 && campaign.getPhase() == 0)
				{
					campaign.setPhase(1);
					map.load(map.getNumber());
					mapRenderer.loadImages();
					popup.loadLoadingImages();
					popup.setHint(1 + GraphicsUtil.randomInt(4));
					actionState.setState(2);
				}
				else if (frame == 1 && menu.level > 0)
				{
					menu.reset();
					campaign.setStep(1);
					setState(16);
				}
				else if (popup.isVisible())
				{
					actionState.executeState();
					popup.drawPopup(frame);
					if (frame > 15)
					{
						popup.hide();
						startDialog(0);
					}
				}
				break;
			case 6:
			case 7:
				if (actionState.getState() == 3)
				{
					actionState.executeState();
					if (animator.getCount(6) == 0)
					{
						Unit u = animator.mover;
						animator.mover = null;
						actionState.setState(state == 6 ? 1 : 0);
						if (state == 6)
						{
							u.acted = true;
							playerUnits.setAction(0);
							setState(10);
							battle.changeStage(3);
						}
					}
				}
				else if (state == 7 && frame % 4 == 0)
				{
					map.enemyTurn();
				}
				else
				{
					actionState.executeState();
				}
				break;
			case 8:
			case 15:
				combat.updateFrame();
				break;
			case 9:
				popup.drawGameOver();
				break;
			case 10:
				if (battle.getStage() == 21)
				{
					battle.paint(g);
				}
				else
				{
					if (battle.getStage() == 9)
					{
						if (actionState.getState() != 4)
						{
							actionState.setState(4);
						}
						actionState.executeState();
					}
					battle.renderStage();
				}
				break;
			case 14:
				story.drawScroll();
				break;
		}
		if (talking)
		{
			dialog.drawDialog();
		}
	}

	protected synchronized void keyPressed(int keyCode)
	{
		if (talking)
		{
			dialog.handleKey(keyCode);
			// a dialog that ends without a change of state has released its images
			if (talking && dialog.windowImages[10] == null)
			{
				talking = false;
				if (state == 16)
				{
					startDialog(3);
				}
			}
			return;
		}
		switch (state)
		{
			case 0:
				splash.keyPressed(keyCode);
				break;
			case 1:
				titleScreen.keyPressed(keyCode);
				break;
			case 2:
				menu.dispatchKey(keyCode);
				break;
			case 12:
				// between stages the right soft key opens the field menu
				if (keyCode == -7)
				{
					setState(10);
					battle.changeStage(4);
					break;
				}
			case 3:
				// Any key speeds the opening up; fire then slows it to a crawl.
				story.onKey(keyCode);
				if (keyCode == -5)
				{
					story.onFire(keyCode);
				}
				break;
			case 6:
				map.handleKey(keyCode);
				break;
			case 9:
				popup.handleKey(keyCode);
				break;
			case 10:
			case 14:
				battle.handleKeyAction(keyCode);
				break;
		}
	}
}
