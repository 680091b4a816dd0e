/*
 * Shows a centred message box with two red labels over the game screen and acts on a soft-key
 * press. open() splits the message into lines and computes the box size and position, paint()
 * draws an image-tiled frame followed by the text and labels, and onKey() runs the action for the
 * current mode and then hides the box. paint() reads the lines and geometry that open() sets, so
 * open() must be called before the first paint(); callers poll isVisible() to learn when the box
 * has closed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameMIDlet;

public final class ConfirmDialog {
	private GameCanvas	gameScreen;

	private boolean		visible;

	/**
	 * Shared by every dialog and loaded once when the class initialises; paint() treats its outer
	 * 10 pixels as the frame and its inner part as the fill.
	 */
	private static Image backImage;

	static {
		backImage = GraphicsUtil.loadImage("/gamemenu-back.png");
	}

	private int	dialogX;
	private int	dialogY;
	private int	dialogWidth;
	private int	dialogHeight;

	private int	yesButtonX;
	private int	buttonY;

	/**
	 * Either OPEN_RETURN or OPEN_MORE_GAMES; onKey() switches on it to choose the action.
	 */
	private int		mode;

	private String[]	lines;

	static final int	OPEN_MORE_GAMES	= 1;

	static final int	OPEN_RETURN		= 0;

	public ConfirmDialog(GameCanvas gameScreen) {
		this.gameScreen = gameScreen;
	}

	public final void open(int mode, String message, int from) {
		this.mode = mode;

		// Split message into multiple lines
		// NOTE: line separator is '\n'
		int sep = 0;
		int end = 0;
		// Counts the separators, so "a\nb" gives sep 2 after the increment below, and a trailing
		// '\n' yields an empty last line.
		while ((end = message.indexOf('\n', end)) != -1) {
			++sep;
			++end;
		}
		++sep;
		int i = 0;
		int j = 0;
		lines = new String[sep];
		// Each pass takes the text up to the next '\n', or to the end on the last line, and then
		// skips past the separator.
		while (i < sep) {
			int k;
			if ((k = message.indexOf('\n', j)) == -1)
				k = message.length();
			lines[i] = message.substring(j, k);
			++i;
			j = k + 1;
		}

		dialogWidth = 240;
		// The 20 and 40 pixels are the top margin and the button strip; every line adds fontHeight
		// plus 5 pixels of spacing.
		dialogHeight = 20 + (lines.length * (HelpText.fontHeight + 5)) + 40;
		dialogX = (gameScreen.screenWidth - dialogWidth) >> 1;
		dialogY = (gameScreen.screenHeight - dialogHeight) >> 1;

		yesButtonX = dialogX;
		buttonY = dialogY + dialogHeight - HelpText.fontHeight - 10;
		visible = true;
	}

	public final void paint(Graphics g) {
		int bw = ConfirmDialog.backImage.getWidth();
		int bh = ConfirmDialog.backImage.getHeight();
		int dx = dialogX;
		int dy = dialogY;
		int dw = dialogWidth;
		int dh = dialogHeight;
		// Draws a nine-slice frame: the four 10x10 corners first, then the top and bottom edges
		// and the middle tiled in steps of bw - 20, then the side edges.
		g.setClip(dx, dy, dw, dh);
		// Corners use a 10 pixel border of the back image
		g.drawRegion(ConfirmDialog.backImage, 0, 0, 10, 10, 0, dx, dy, 20);
		g.drawRegion(ConfirmDialog.backImage, bw - 10, 0, 10, 10, 0, dx + dw - 10, dy, 20);
		g.drawRegion(ConfirmDialog.backImage, 0, bh - 10, 10, 10, 0, dx, dy + dh - 10, 20);
		g.drawRegion(ConfirmDialog.backImage, bw - 10, bh - 10, 10, 10, 0, dx + dw - 10,
				dy + dh - 10, 20);
		int sx = dx + 10;
		while (sx < ((dx + dw) - 10)) {
			int w = bw - 20;
			// Trims the last tile so it stops 10 pixels short of the right edge and does not cover
			// the corner.
			if (sx + w > ((dx + dw) - 10))
				w = ((dx + dw) - 10) - sx;
			// Clip is reset and narrowed on each pass, because clipRect only intersects with the
			// clip already set.
			g.setClip(0, 0, dx + dw, dy + dh);
			g.clipRect(sx, dy, w, dh);
			g.drawRegion(ConfirmDialog.backImage, 10, 0, bw - 20, 10, 0, sx, dy, 20);
			g.drawRegion(ConfirmDialog.backImage, 10, bh - 10, bw - 20, 10, 0, sx,
					dy + dh - 10, 20);
			int sy = dy + 10;
			while (sy < ((dy + dh) - 10)) {
				int h = bh - 20;
				if (sy + h > ((dy + dh) - 10))
					h = ((dy + dh) - 10) - sy;
				g.setClip(0, 0, dx + dw, dy + dh);
				g.clipRect(sx, sy, w, h);
				g.drawRegion(ConfirmDialog.backImage, 10, 10, bw - 20, bh - 20, 0, sx, sy, 20);
				sy += bh - 20;
			}
			sx += bw - 20;
		}
		int sy = dy + 10;
		while (sy < ((dy + dh) - 10)) {
			int h = bh - 20;
			if (sy + h > ((dy + dh) - 10))
				h = ((dy + dh) - 10) - sy;
			g.setClip(dx, dy, dw, dh);
			g.clipRect(dx, sy, dw, h);
			g.drawRegion(ConfirmDialog.backImage, 0, 10, 10, bh - 20, 0, dx, sy, 20);
			g.drawRegion(ConfirmDialog.backImage, bw - 10, 10, 10, bh - 20, 0, dx + dw - 10,
					sy, 20);
			sy += bh - 20;

		}
		g.setClip(0, 0, 240, 320);

		g.setColor(0);

		// Text and labels are drawn with a full-screen clip so they are not cut by the frame clips
		// above.
		g.setClip(0, 0, gameScreen.screenWidth, gameScreen.screenHeight);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], dialogX + 20, dialogY + 12
					+ (i * (HelpText.fontHeight + 5)), 0);
		}

		g.setColor(0xff0000);
		g.drawString("\u662f", yesButtonX + HelpText.lineHeight, buttonY - 4, 0);
		// Mirrors the first label: it is right-anchored at the same distance from the 240-pixel
		// screen width as the left label is from dialogX.
		g.drawString("\u5426", 240 - yesButtonX - HelpText.lineHeight, buttonY - 4, Graphics.RIGHT
				| Graphics.TOP);
	}

	public final void onKey(int key) {
		switch (mode) {
			case OPEN_RETURN: {
				// Key -6 returns to the menu and -7 only closes the box; any other key returns
				// early, so the box stays open.
				if (key == -6)
					gameScreen.returnToMenu();
				else if (key == -7) {} else
					return;
				break;
			}
			case OPEN_MORE_GAMES: {
				if (key == -6) {
					// Returns before the hide below, so in this mode the box stays visible after
					// the link is launched.
					GameMIDlet.instance.launchUrl("http://portal.example/gamecms/go/game", true);
					return;
				} else if (key == -7) {} else
					return;
				break;
			}
		}
		visible = false;
	}

	public final boolean isVisible() {
		return visible;
	}

}
