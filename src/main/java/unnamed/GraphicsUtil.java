package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers shared by the screens.
 */
public final class GraphicsUtil {
	private GraphicsUtil() {
	}

	/**
	 * Returns null, after printing the cause, when the image can't be read.
	 */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception e) {
			System.out.println("loadImage " + path + ": " + e);
			return null;
		}
	}

	/**
	 * Draws the width x height region at (srcX, srcY) of the image with its top-left corner at (x,
	 * y), the only anchor its callers use. The clip is restored afterwards.
	 */
	public static void drawClip(Graphics g, Image image, int x, int y, int anchor, int srcX, int srcY, int width,
			int height) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, y, width, height);
		g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Fills the rectangle with an ARGB colour, blended by its own alpha. Only the part inside the
	 * clip is drawn, since the emulator's drawRGB does not clip.
	 */
	public static void fillPanel(Graphics g, int argb, int x, int y, int width, int height) {
		int left = Math.max(x, g.getClipX());
		int top = Math.max(y, g.getClipY());
		int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
		int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
		if (right <= left || bottom <= top) {
			return;
		}
		int[] row = new int[right - left];
		for (int i = 0; i < row.length; i++) {
			row[i] = argb;
		}
		for (int j = top; j < bottom; j++) {
			g.drawRGB(row, 0, row.length, left, j, row.length, 1, true);
		}
	}

	public static void resetClip(Graphics g, int x, int y, int width, int height) {
		g.setClip(x, y, width, height);
	}

	/**
	 * Splits the text into lines no wider than width, breaking also at each separator.
	 */
	public static String[] wrapText(String text, Font font, char separator, int width) {
		Vector lines = new Vector();
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == separator) {
				lines.addElement(text.substring(start, i));
				start = i + 1;
			} else if (i > start && font.substringWidth(text, start, i - start + 1) > width) {
				lines.addElement(text.substring(start, i));
				start = i;
			}
		}
		lines.addElement(text.substring(start));
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
