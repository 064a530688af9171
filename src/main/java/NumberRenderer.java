import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws numbers and the small symbols beside them, in the (style, x, y, value, flag, digits) form.
 */
public class NumberRenderer
{
	GameContext game;
	Image[] images = new Image[1];
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

	// text colour per style: 0 score, 2 stats, 3 counts, 4 move table, 5 penalty, 6 reward, 7 damage
	int[] colors = {0xffffff, 0xffffff, 0x80ff80, 0xffffff, 0xffe650, 0xff4040, 0xffff00, 0xff8000};

	public NumberRenderer(GameContext game)
	{
		this.game = game;
	}

	void loadImages()
	{
		images[0] = GraphicsUtil.loadImage("number/bar");
	}

	void resetStage()
	{
		images[0] = null;
	}

	void reset()
	{
		resetStage();
		loadImages();
	}

	/** The value in the small font, its left edge at x and its top at y. */
	void drawNumber(int style, int x, int y, int value, boolean flag, int digits)
	{
		Graphics g = GraphicsUtil.graphics;
		g.setFont(font);
		g.setColor(colors[style % colors.length]);
		g.drawString(String.valueOf(value), x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Kind 2 is the "-" of a stage label such as 4-1, kind 3 the "/" between a stat and its maximum. */
	void drawSymbol(int kind, int x, int y)
	{
		game.text.drawText(x, y, kind == 2 ? "-" : "/", 0, 255, 255, 255, false, 0, 0, 0);
	}

	/** The label over a stat bar: kind 0 is the strength bar. */
	void drawLabel(int x, int y, int kind)
	{
		game.text.drawText(x, y, "HP", 0, 255, 255, 255, false, 0, 0, 0);
	}
}
