/*
 * Static drawing helpers over one shared MIDP Graphics, plus PNG loading, a box overlap test,
 * little-endian decoding of byte-valued chars, and small array and random helpers. setGraphics
 * must run before any draw call, because every drawing method goes through the static graphics
 * field. Most image variants share one pattern: an align of 0 becomes TOP|LEFT, and the actual
 * drawing goes through drawRegion. drawRegion returns on a null image and prints drawing
 * exceptions rather than throwing them. In drawImageAnchored, drawImageAt and drawImageBlended, a
 * flip of 1 means no mirroring and any other value mirrors.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GraphicsUtil
{
	/**
	 * Set by setGraphics and shared by all callers; drawing methods throw NullPointerException
	 * while it is null.
	 */
	public static Graphics graphics;
	/**
	 * Holds the resource path while loadImage runs. It is cleared after a successful load, so
	 * after a failure it still names the path that failed.
	 */
	public static String lastImagePath;
	public static Random random = new Random();

	public static void setGraphics(Graphics g)
	{
		graphics = g;
	}

	public static void fillScreen(int r, int g, int b)
	{
		// The size is fixed at 240x320 whatever the real screen is, so a larger screen is only
		// partly covered.
		fillRectColor(0, 0, 240, 320, 100, r, g, b);
	}

	public static void setColor(int r, int g, int b)
	{
		graphics.setColor(r, g, b);
	}

	public static void setAlphaPercent(int percent)
	{
		if (percent != 100)
		{
			if (percent < 0)
			{
				percent = 0;
			}

			int a = 255 * percent / 100;
		}
	}

	public static void drawLine(int x0, int y0, int x1, int y1, int percent)
	{
		graphics.drawLine(x0, y0, x1, y1);
	}

	public static void drawRectColor(int x, int y, int w, int h, int percent, int r, int g, int b)
	{
		setColor(r, g, b);
		graphics.drawRect(x, y, w, h);
	}

	public static void fillRectColor(int x, int y, int w, int h, int percent, int r, int g, int b)
	{
		setColor(r, g, b);
		graphics.fillRect(x, y, w, h);
	}

	public static void fillCircle(int x, int y, int w, int h, int percent)
	{
		// x and y are the centre: halving w and h gives the top-left corner of the bounding box,
		// e.g. a 20x10 circle at (50,50) fills from (40,45).
		graphics.fillArc(x - (w >> 1), y - (h >> 1), w, h, 0, 360);
	}

	public static boolean rectsOverlap(int xa, int ya, int wa, int ha, int xb, int yb, int wb, int hb)
	{
		// Coordinates are box centres, and a shared edge counts as overlap. For example,
		// xa=0,wa=10 and xb=9,wb=8 give |9| <= 5+4, which is true.
		if (Math.abs(xb - xa) <= (wa >> 1) + (wb >> 1) && Math.abs(yb - ya) <= (ha >> 1) + (hb >> 1))
		{
			return true;
		}
		return false;
	}

	/**
	 * Builds the int from the low byte of each of the first four chars, lowest first. For example,
	 * {1,0,0,0} gives 1, and a last char of 0x80 or more gives a negative result.
	 */
	public static int readIntLE(char[] data)
	{
		int v = 0;
		v |= data[0] & 0xff;
		v |= (data[1] & 0xff) << 8;
		v |= (data[2] & 0xff) << 16;
		v |= (data[3] & 0xff) << 24;
		return v;
	}

	public static short readShortLE(char[] data)
	{
		short v = 0;
		// The compound |= narrows back to short, so {0x34,0x12} gives 0x1234 and {0xff,0xff} gives
		// -1.
		v |= data[0] & 0xff;
		v |= (data[1] & 0xff) << 8;
		return v;
	}

	public static char readCharLE(char[] data)
	{
		char v = 0;
		// Only the low byte of data[0] is kept, e.g. 0x1234 becomes 0x34.
		v |= data[0] & 0xff;
		return v;
	}

	public static Image loadImage(String fileName)
	{
		// The name gets the /img/ prefix and .png suffix, so "title/r" loads /img/title/r.png.
		lastImagePath = "/img/" + fileName + ".png";	
		Image img = null;
		try
		{
			img = Image.createImage(lastImagePath);
			Thread.sleep(1);
			lastImagePath = null;
			return img;
		}
		catch(Exception e)
		{
			// The same path is tried a second time. Only if that also fails are the path and
			// exception printed and null returned.
			try
			{
				img = Image.createImage(lastImagePath);
				Thread.sleep(1);
				lastImagePath = null;
				return img;
			}
			catch (Exception e2)
			{
				System.out.println("m_cImgTemp==" + lastImagePath);
				System.out.println("Img Exception: " + e2);
				e2.printStackTrace();
				return null;
			}
		}
	}

	public static void drawImageAnchored(int x, int y, Image image, int percent, int flip, int align)
	{
		if (image == null)
		{
			return;
		}

		if (align == 0)
		{
			align = Graphics.TOP | Graphics.LEFT;
		}

		// Any flip value other than 1, including 0, mirrors the image.
		int transform = flip == 1 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR;

		// At 100 the Graphics is called directly, so exceptions propagate. Other percentages go
		// through drawRegion, which catches and prints them.
		if (percent == 100)
		{
			graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, align);
		}
		else // percent != 100
		{
			drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, align);
		}
	}

	public static void drawRegion(Image image, int x_src, int y_src, int width, int height, 
			int transform, int destX, int destY, int anchor)
	{
		if (image == null)
		{
			return;
		}

		// An anchor of 0 is not valid for MIDP drawRegion, so it is turned into TOP|LEFT.
		if (anchor == 0)
		{
			anchor = Graphics.TOP | Graphics.LEFT;
		}

		try
		{
			graphics.drawRegion(image, x_src, y_src, width, height, transform, destX, destY, anchor);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void drawImageAt(int x, int y, int width, int height, Image img, 
			int srcX, int srcY, int percent, int flip, int align)
	{
		if (img == null)
		{
			return;
		}

		if (align == 0)
		{
			align = Graphics.TOP | Graphics.LEFT;
		}

		int transform = flip == 1 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR;
		// Both branches draw the same region. Setting img to null afterwards only clears the local
		// parameter.
		if (percent == 100)
		{
			drawRegion(img, srcX, srcY, width, height, transform, x, y, align);
		}
		else
		{
			drawRegion(img, srcX, srcY, width, height, transform, x, y, align);

			img = null;
		}
	}
	
	public static void drawImageConditional(int x, int y, int width, int height, Image img, 
			int srcX, int srcY, int percent, int flip, int align, boolean blend, 
			int blendPercent, int red, int green, int blue)
	{
		if (img == null)
		{
			return;
		}

		// flip goes on as given: drawImageAt and drawImageBlended turn it into the transform.
		if (!blend)
		{
			// Passes 100 as the percent, so the caller's percent value is not used on this path.
			drawImageAt(x, y, width, height, img, srcX, srcY, 100, flip, align);
		}
		else
		{
			// When blending, blendPercent is passed on instead of percent.
			drawImageBlended(x, y, width, height, img, srcX, srcY, blendPercent, flip, 
					align, red, green, blue);
		}
	}
	
	public static void drawImageBlended(int x, int y, int width, int height, Image img, 
			int srcX, int srcY, int percent, int flip, int align, 
			int red, int green, int blue)
	{
		if (img == null)
		{
			return;
		}

		if (align == 0)
		{
			align = Graphics.TOP | Graphics.LEFT;
		}

		int transform = flip == 1 ? Sprite.TRANS_NONE : Sprite.TRANS_MIRROR;
		drawRegion(img, srcX, srcY, width, height, transform, x, y, align);
	}

	public static void drawImageOrBlended(int x, int y, Image img, int percent, int flip, int align, 
			boolean blend, int blendPercent, int red, int green, int blue)
	{
		if (img == null)
		{
			return;
		}

		if (!blend)
		{
			drawImageAnchored(x, y, img, percent, flip, align);
		}
		else
		{
			// The blended path draws the whole image from source origin (0,0).
			drawImageBlended(x, y, img.getWidth(), img.getHeight(), img, 0, 0, blendPercent, flip, 
					align, red, green, blue);
		}
	}

	/**
	 * image must not be null, because getWidth runs before the null check in drawRegion.
	 */
	public static void drawImageMirrored(int x, int y, Image image, int percent, int flip, int align)
	{
		if (align == 0)
		{
			align = Graphics.TOP | Graphics.LEFT;
		}

		if (flip == 1)
		{
			// TRANS_MIRROR_ROT180 mirrors and then rotates by 180 degrees, which flips the image
			// vertically. Any other flip gives a plain 180-degree rotation.
			drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y, align);
		}
		else
		{
			drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT180, x, y, align);
		}
	}

	/**
	 * Draws the image shifted by w/3 with its centre at y, then a rotated copy directly below it,
	 * overlapping by one row. For example, a 30x40 image gives h=20 and third=10.
	 */
	public static void drawImageSplit(int x, int y, Image image, int percent, int flip, int align)
	{
		if (align == 0)
		{
			align = Graphics.TOP | Graphics.LEFT;
		}

		int w = image.getWidth();
		int h = image.getHeight() / 2;
		int third = w / 3;

		// With the 30x40 example drawn at (100,100), flip 1 puts both copies at x=110 (first top
		// at y=80, second at y=119). Any other flip puts both at x=90.
		if (flip == 1)
		{
			drawImageAnchored(x + third, y - h, image, percent, flip, align);
			drawRegion(image, 0, 0, w, h * 2, Sprite.TRANS_MIRROR_ROT180, x + third, y + h - 1, align);
		}
		else
		{
			drawImageAnchored(x - third, y - h, image, percent, flip, align);
			drawRegion(image, 0, 0, w, h * 2, Sprite.TRANS_ROT180, x - third, y + h - 1, align);
		}
	}

	public static void drawImageOffset(int x, int y, Image image, int percent, int flip, int align, int offset)
	{
		if (align == 0)
		{
			align = Graphics.TOP | Graphics.LEFT;
		}

		int w = image.getWidth();
		int h = image.getHeight() / 2;
		int shift = 0;

		// The shift depends on offset. For w=30: offset 0 gives -10, 1 gives -4 (integer division
		// truncates -30/7), -1 gives 10, and any other value gives 7.
		if (offset == 0)
		{
			shift = -w / 3;
		}
		else if (offset == 1)
		{
			shift = -w / 7;
		}
		else if (offset == -1)
		{
			shift = w / 2 - 5;
		}
		else // any other offset
		{
			shift = w / 4;
		}

		// flip 1 adds the shift and other flips subtract it. Under flip 1 the rotated copy is also
		// one pixel further left than the upright one.
		if (flip == 1)
		{
			drawImageAnchored(x + shift, y - h, image, percent, flip, align);
			drawRegion(image, 0, 0, w, h * 2, Sprite.TRANS_MIRROR_ROT180, x + shift - 1, y + h - 1, align);
		}
		else
		{
			drawImageAnchored(x - shift, y - h, image, percent, flip, align);
			drawRegion(image, 0, 0, w, h * 2, Sprite.TRANS_ROT180, x - shift, y + h - 1, align);
		}
	}

	public static void drawImageSimple(int x, int y, Image image, int percent, int flip, int align)
	{
		if (align == 0)
		{
			align = Graphics.TOP | Graphics.LEFT;
		}

		// Draws exactly as drawImageMirrored does. There is no null check, so a null image throws
		// on getWidth.
		if (flip == 1)
		{
			drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y, align);
		}
		else
		{
			drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_ROT180, x, y, align);
		}
	}
	
	// random value in [0, bound)
	public static int randomInt(int bound)
	{
		// The result is in [0, |bound|), and bound = 0 throws ArithmeticException.
		return Math.abs(random.nextInt() % bound);
	}

	// Swaps a[i] and a[j]: Java passes ints by value, so they are swapped in an array.
	public static void swapInts(int[] a, int i, int j)
	{
		int t = a[i];
		a[i] = a[j];
		a[j] = t;
	}

	public static boolean toBoolean(int i)
	{
		// Any non-zero value, including negatives, gives true.
		return i == 0 ? false : true;
	}

	public static byte booleanToByte(boolean v)
	{
		return v ? (byte)1 : (byte)0;
	}

	/**
	 * Fills the first count elements. A count larger than dst.length throws.
	 */
	public static void fillChars(char[] dst, int c, int count)
	{
		for (int i = 0; i < count; i++)
		{
			dst[i] = (char)c;
		}
	}

	public static void fillBytes(byte[] dst, int b, int count)
	{
		for (int i = 0; i < count; i++)
		{
			// The cast keeps only the low 8 bits, e.g. 300 becomes 44 and 255 becomes -1.
			dst[i] = (byte)b;
		}
	}
}
