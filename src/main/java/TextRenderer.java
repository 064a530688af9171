import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text with the MIDP font and loads the named texts ("/txt/<name>.txt", UTF-8). Null text
 * draws nothing.
 */
public class TextRenderer
{
	GameContext game;
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

	public TextRenderer(GameContext game)
	{
		this.game = game;
	}

	String loadText(String name)
	{
		try
		{
			InputStream in = getClass().getResourceAsStream("/txt/" + name + ".txt");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int n = in.read(buffer); n > 0; n = in.read(buffer))
			{
				out.write(buffer, 0, n);
			}
			in.close();
			return new String(out.toByteArray(), "UTF-8");
		}
		catch (Exception e)
		{
			System.out.println("text " + name + " don't exist!");
			return null;
		}
	}

	/** One line in the given colour, with an outline in the second colour when outline is set. */
	void drawText(int x, int y, String s, int anchor, int r, int g, int b, boolean outline, int r2, int g2, int b2)
	{
		if (s == null)
		{
			return;
		}
		Graphics gr = GraphicsUtil.graphics;
		gr.setFont(font);
		// Text takes no VCENTER anchor: centre it by hand.
		if ((anchor & Graphics.VCENTER) != 0)
		{
			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
			y -= font.getHeight() / 2;
		}
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0)
		{
			anchor |= Graphics.TOP;
		}
		if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0)
		{
			anchor |= Graphics.LEFT;
		}
		if (outline)
		{
			gr.setColor(r2, g2, b2);
			gr.drawString(s, x - 1, y, anchor);
			gr.drawString(s, x + 1, y, anchor);
			gr.drawString(s, x, y - 1, anchor);
			gr.drawString(s, x, y + 1, anchor);
		}
		gr.setColor(r, g, b);
		gr.drawString(s, x, y, anchor);
	}

	/** The text split at line ends and wrapped to the width. */
	String[] split(String s, int width)
	{
		Vector lines = new Vector();
		int start = 0;
		for (int i = 0; i <= s.length(); i++)
		{
			char c = i < s.length() ? s.charAt(i) : '\n';
			if (c == '\n' || c == 0)
			{
				String line = s.substring(start, i);
				if (line.endsWith("\r"))
				{
					line = line.substring(0, line.length() - 1);
				}
				while (width > 0 && font.stringWidth(line) > width)
				{
					int k = line.length() - 1;
					while (k > 1 && font.substringWidth(line, 0, k) > width)
					{
						k--;
					}
					lines.addElement(line.substring(0, k));
					line = line.substring(k);
				}
				lines.addElement(line);
				start = i + 1;
				if (c == 0)
				{
					break;
				}
			}
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	int wrapLines(String s, int width)
	{
		return s == null ? 0 : split(s, width).length;
	}

	/**
	 * The 16-argument form: the text wrapped to width, drawn from line first, lineHeight apart.
	 * With exact 1 it draws count lines, with 0 the lines first to first + count.
	 */
	void drawLines(int x, int y, String s, int lineHeight, int width, int first, int count, int anchor, int r, int g, int b, boolean outline, int r2, int g2, int b2, int exact)
	{
		if (s == null)
		{
			return;
		}
		String[] lines = split(s, width);
		for (int i = 0; i < count + 1 - exact && first + i < lines.length; i++)
		{
			if (first + i >= 0)
			{
				drawText(x, y + i * lineHeight, lines[first + i], anchor, r, g, b, outline, r2, g2, b2);
			}
		}
	}

	/**
	 * The dialog line: the text from character offset on, cut to the width. Each key press moves
	 * the offset on by 2 until measureText's count is reached.
	 */
	void drawText(int x, int y, String s, int lineHeight, int width, int offset, int count, int anchor, int r, int g, int b, boolean outline, int r2, int g2, int b2, int exact)
	{
		if (s == null)
		{
			return;
		}
		s = s.substring(Math.min(offset, s.length()));
		while (font.stringWidth(s) > width)
		{
			s = s.substring(0, s.length() - 1);
		}
		drawText(x, y, s, anchor, r, g, b, outline, r2, g2, b2);
	}

	/** How many characters the line must move on before its end shows within the width. */
	int measureText(String s, int width)
	{
		int k = 0;
		while (s != null && k < s.length() && font.substringWidth(s, k, s.length() - k) > width)
		{
			k++;
		}
		return k;
	}
}
