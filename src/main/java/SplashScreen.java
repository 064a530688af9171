/*
 * Runs the two-phase splash screen. In the logo phase, a soft key picks sound on (-6) or off (-7),
 * sets the volume, swaps the logo images for the title images, and switches to the title phase.
 * Each paint then advances animTick, showing digit and word images in 20-frame stages. At tick 60
 * it frees the player and images and sets state to 3. checkTransition runs after every paint, and
 * on state 3 it makes the splash idle and calls game.setState(1). Before the logo phase can paint,
 * initScreen must load the title image, the logo images and the MIDI player.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SplashScreen
{
	Graphics graphics;
	GameContext game;
	
	public final int phaseLogo 		= 1;
	public final int phaseTitle 	= 2;

	public final int idleState 		= 999;
	
	/**
	 * Starts at 0, which matches no phase, so paint draws only the white fill until setPhase is
	 * called.
	 */
	int phase 						= 0;
	
	int width 						= 0;
	int height 						= 0;
	
	/**
	 * Only the value 3 causes a transition in checkTransition.
	 */
	int state 						= idleState;
	int delay 						= 0;
	
	boolean[] flags 				= {false, false};
	
	Image titleImage 				= null;
	
	int centerX 					= 0;
	int centerY 					= 0;
	
	Image backgroundImage;
	Image[] digitImages;
	Image[] wordImages;
	Image[] logoImages = new Image[2];
	
	/**
	 * Three frame indices, each one step apart, so the three word slots show different images on
	 * every frame.
	 */
	int wordFrameA 					= 0;
	int wordFrameB 					= 1;
	int wordFrameC 					= 2;
	
	int animTick;

	Player player 					= null;

	public SplashScreen(GameContext game, int width, int height)
	{
		this.game 	= game;
		this.width 	= width;
		this.height = height;

		// Integer halves, e.g. a 240x320 screen gives a centre of (120,160).
		centerX = this.width/2;
		centerY = this.height/2;
		
		System.out.println("cx===" + centerX);
		System.out.println("cy====" + centerY);
	}

	public void keyPressed(int keyCode)
	{
		if(phase == phaseLogo)
		{
			handleKey(keyCode);
		}
	}

	public void paint(Graphics g)
	{
		graphics = g;
		
		graphics.setColor(0xffffff);
		// Clears to white every frame. The logo phase then paints over this with black.
		graphics.fillRect(0, 0, width, height);
		
		if(phase == phaseLogo)
		{
			paintLogoPhase(graphics);
		}
		else if(phase == phaseTitle)
		{
			paintTitlePhase(graphics);
		}

		checkTransition();
	}

	public void checkTransition()
	{
		if(state == 1)
		{
			
		}
		else if(state == 3)
		{
			setPhase(idleState);
			game.setState(1);
		}
	}

	public void setPhase(int phase)
	{
		this.phase = phase;
	}

	public void initScreen()
	{
		loadTitleImage();
	}

	void handleKey(int keyCode)
	{
		System.out.println("keyCode===" + keyCode);
		
		if (keyCode == -6)
		{
			// sound on
			game.map.settings.level 	= 3;
			// The game volume is the level times 20, so sound on gives 60. The splash player later
			// uses 25 per level.
			game.sound.setVolume(game.map.settings.level * 20);
			releaseImages();
			loadWordImages();
			delay = 0;
			setPhase(phaseTitle);
		}
		else if (keyCode == -7)
		{
			// sound off
			game.map.settings.level 	= 0;
			game.sound.stop();
			game.sound.setVolume(game.map.settings.level * 20);
			releaseImages();
			loadWordImages();
			delay = 0;
			setPhase(phaseTitle);
		}
	}

	void paintLogoPhase(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, width, height);
		// The title image is drawn horizontally centred with its top 61 pixels down.
		g.drawImage(titleImage, width / 2, 61, Graphics.TOP | Graphics.HCENTER);

		paintLogoImages(g);
	}

	public void loadTitleImage()
	{
		// The title image is loaded only once while the reference is held. Load failures are
		// silently ignored.
		if (titleImage == null)
		{
			try
			{
				titleImage = Image.createImage("/img/title/r" + ".png");
			}
			catch (IOException ioe) {}
		}

		loadLogoImages();
	}

	public void paintTitlePhase(Graphics g)
	{
		animTick++;

		g.drawImage(backgroundImage, centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);

		if (animTick < 20)
		{
			if (animTick == 1)
			{
				// The sound starts once, on the first title frame, at the level chosen in the logo
				// phase. A level of 0 only stops the player.
				playSound(game.map.settings.level);
			}
			g.drawImage(digitImages[0], centerX - digitImages[0].getWidth() - 2, centerY + 12, 
					Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(digitImages[1], centerX + 2, centerY + 12, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(digitImages[2], centerX + digitImages[2].getWidth() + 6, centerY + 12, 
					Graphics.VCENTER | Graphics.HCENTER);
		}
		else if (animTick < 40)
		{
			g.drawImage(wordImages[wordFrameA], centerX - wordImages[0].getWidth() - 2, centerY + 12, 
					Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(wordImages[wordFrameB], centerX + 2, centerY + 12, Graphics.VCENTER |
					Graphics.HCENTER);
			g.drawImage(wordImages[wordFrameC], centerX + wordImages[0].getWidth() + 6, centerY + 12, 
					Graphics.VCENTER | Graphics.HCENTER);

			// Each index steps through 0,1,2, e.g. A=0,B=1,C=2 becomes 1,2,0, cycling on every
			// frame between ticks 20 and 39.
			wordFrameA = (wordFrameA + 1) % 3;
			if (wordFrameA == 0)
			{
				wordFrameA = 0;
			}
			wordFrameB = (wordFrameB + 1) % 3;
			if (wordFrameB == 0)
			{
				wordFrameB = 0;
			}
			wordFrameC = (wordFrameC + 1) % 3;
			if (wordFrameC == 0)
			{
				wordFrameC = 0;
			}
		}
		else if (animTick < 60)
		{
			g.drawImage(digitImages[3], centerX - digitImages[3].getWidth() - 20, centerY + 12, 
					Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(digitImages[0], centerX + 2, centerY + 12, Graphics.VCENTER | Graphics.HCENTER);
			g.drawImage(digitImages[4], centerX + digitImages[4].getWidth() + 7, centerY + 12, 
					Graphics.VCENTER | Graphics.HCENTER);
		}
		else if (animTick >= 60)
		{
			g.setColor(0x000000);
			g.fillRect(0, 0, width, height);

			// close stops the sound and frees the player; the logo phase loads a new one
			if (player != null)
			{
				player.close();
			}
			player = null;
			releaseWordImages();
			
			// This lets the checkTransition call at the end of paint hand control back to the
			// game.
			state = 3;
		}
	}

	public void paintLogoImages(Graphics g)
	{
		// The clip limits drawing to the bottom 100 rows and stays set on g after this method
		// returns.
		g.setClip(0, height - 100, width, 100);
		g.drawImage(logoImages[0], centerX - logoImages[0].getWidth() / 2, height - 55, Graphics.TOP | 
				Graphics.LEFT);
		g.drawImage(logoImages[1], centerX - logoImages[1].getWidth() / 2, height - 100, Graphics.TOP | 
				Graphics.LEFT);
	}

	public void loadLogoImages()
	{
		try
		{
			for (int i = 0; i < 2; i++)
			{
				String imgname = "s" + i;
				// Loads /img/logo/s0.png and /img/logo/s1.png. Any exception here also skips
				// loadSound.
				logoImages[i] = loadImage(imgname);
			}
			loadSound();
		}
		catch (Exception e) {}
	}

	public void releaseImages()
	{
		titleImage	= null;
		// This drops the array itself, not just its entries.
		logoImages 	= null;
	}

	public Image loadImage(String name)
	{
		try
		{
			// Returns null when the resource cannot be loaded.
			return Image.createImage("/img/logo/" + name + ".png");
		}
		catch (Exception e)
		{
			System.out.println("load_Image:" + name + " don't exist!");
		}
		return null;
	}

	public void loadWordImages()
	{
		try
		{
			// Loads bg, digit images 0 to 4, and word images 5 to 7 from /img/logo/.
			backgroundImage = loadImage("bg");

			digitImages = new Image[5];
			for (int i = 0; i < digitImages.length; i++)
			{
				digitImages[i] = loadImage("" + i);
			}

			wordImages = new Image[3];
			for (int i = 0; i < wordImages.length; i++)
			{
				wordImages[i] = loadImage("" + (i + 5));
			}
		}
		catch (Exception e) {}

		// Resets the title animation so it starts again from its first stage.
		animTick = 0;
	}
	
	public void releaseWordImages()
	{
		backgroundImage = null;
		digitImages 	= null;
		wordImages 		= null;
	}

	public synchronized void playSound(int level)
	{
		System.out.println("Sound====" + level);
		
		if (level > 0)
		{
			try
			{
				stopSound();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			try
			{
				if (player != null)
				{
					// Only a player created by loadSound is played. Volume is 25 per level, so 3
					// gives 75, and it plays once. MediaException is swallowed.
					player.realize();
					player.prefetch();

					((VolumeControl)player.getControl("VolumeControl")).setLevel(25 * level);
					player.setLoopCount(1);
					player.start();
				}
			}
			catch (MediaException e) {}
		}
		else
		{
			stopSound();
		}
	}

	public void stopSound()
	{
		try
		{
			if (player != null)
			{
				player.stop();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private void loadSound()
	{
 		try
		{
	 		if (player == null)
	 		{
				// A player is created only when none exists, so repeated calls reuse the same MIDI
				// player.
				player = Manager.createPlayer(getClass().getResourceAsStream("/snd/g.mid"), "audio/midi");
	 		}
 		}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
	}

	/** A new game: the campaign starts at this stage, with the tutorial from its first page. */
	public void startNewGame(int stage)
	{
		game.map.load(stage);
		game.campaign.setStep(0);
	}

	/** A loaded game in play: the splash's images go, the map's come. */
	public void prepare()
	{
		setPhase(idleState);
		releaseImages();
	}

	public void loadMapImages()
	{
		// Delegates image loading to the map renderer and then the action menu.
		game.mapRenderer.loadImages();
		game.actionMenu.loadImages();
	}
}
