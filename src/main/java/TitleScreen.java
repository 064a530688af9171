/*
 * Draws the title screen and starts the game on key -5. In mode 1, an intro runs frame by frame:
 * frame 0 starts sound on a white fill, frames up to 12 draw the background with a rising percent,
 * frame 13 on adds a centred image, and a prompt blinks after frame 14. introFrame then cycles
 * from 15 to 19, advancing on every fourth tick. In any other mode, only the background is drawn.
 */
import javax.microedition.lcdui.Image;

public class TitleScreen
{
	// references
	GameContext game 			= null;

	// data
	Image[] menuImages 			= new Image[3];

	// state
	int introFrame;
	Image[] titleImages 		= new Image[18];
	char tick;

	public TitleScreen(GameContext gc)
	{
		game 	= gc;
	}

	void loadImages()
	{
		// Only slots 1, 8 and 10 are filled. The other slots stay null, and releaseImages clears
		// all 18.
		titleImages[1] = GraphicsUtil.loadImage("title/1");
		titleImages[8] = GraphicsUtil.loadImage("title/press");
		titleImages[10] = GraphicsUtil.loadImage("title/r");
	}

	void releaseImages()
	{
		for (char i = 0; i < 18; i++)
		{
			titleImages[i] = null;
		}
	}

	void paint()
	{
		if (game.getMode() == 1)
		{
			
			if (introFrame == 0)
			{
				game.sound.play(46, true);
				GraphicsUtil.fillRectColor(0, 0, game.getScreenSize().x, game.getScreenSize().y, 100, 255, 255, 255);
			}

			if (introFrame > 0)
			{
				GraphicsUtil.fillRectColor(0, 0, game.getScreenSize().x, game.getScreenSize().y, 100, 0, 0, 0);
			}

			if (introFrame <= 12)
			{
				// The percent runs from -30 at frame 0 up to 90 at frame 12. Since it is never
				// 100, it takes the drawRegion path.
				GraphicsUtil.drawImageAnchored(0, 0, titleImages[1], (introFrame - 3) * 10, 1, 0);
			}
			else if (introFrame > 12)
			{
				GraphicsUtil.drawImageAnchored(0, 0, titleImages[1], 100, 1, 0);
			}

			if (introFrame >= 13)
			{
				// Align 3 is HCENTER|VCENTER. The align of 33 below is HCENTER|BOTTOM.
				GraphicsUtil.drawImageAnchored(game.getCenter().x, game.getScreenSize().y - 65, 
						titleImages[10], 100, 1, 3);
			}

			// tick cycles 0 to 15, so the prompt shows on ticks 0–5 and 12–15 and hides on 6–11.
			if (introFrame > 14 && tick % 12 < 6)
			{
				GraphicsUtil.drawImageAnchored(game.getCenter().x, game.getScreenSize().y - 10, 
						titleImages[8], 100, 1, 33);
			}

			if (introFrame < 15)
			{
				introFrame++;
			}
			else if (tick % 4 == 0)
			{
				introFrame++;
			}

			// Once introFrame reaches 20 it goes back to 15, so the post-intro frames loop from 15
			// to 19.
			if (introFrame > 15 + 4)
			{
				introFrame = 15;
			}

			tick++;
			if (tick > 15)
			{
				tick = 0;
			}
		}
		else
		{
			GraphicsUtil.drawImageAnchored(0, 0, titleImages[1], 100, 1, 0);
		}

	}

	void keyPressed(int keyCode)
	{
		switch (keyCode)
		{
			// Any other key is ignored.
			case -5:
				game.map.handleKey(0);
			 	game.setState(2);
				
				break;
		}
	}

}
