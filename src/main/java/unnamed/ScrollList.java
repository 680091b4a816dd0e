/*
 * Draws a scrolling list of strings inside a bounds box {x, y, width, height}, with the selected
 * row highlighted, a scroll bar when rows overflow, and marquee scrolling of long selected text.
 * set() fixes the items and how many rows fit, onKey() moves the selection with wrap-around and
 * slides the visible window, and paint() draws rows from drawStart up to drawEnd.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ScrollList {
	private static final int	defaultRowHeight	= (HelpText.fontHeight + 1);

	private int	scrollOffset	= 0;

	private int drawStart, drawEnd;
	private int windowStart;
	private byte visibleRows;

	private String[] items;
	private int[] bounds;
	private int rowHeight;

	private int		itemCount, selectedIndex;

	public final void set(int[] bounds, String[] items) {
		final int rowHeight = defaultRowHeight;
		this.itemCount = (items == null ? 0 : items.length);
		this.bounds = bounds;
		this.items = items;
		// Rows that fit in the box height; a 100-pixel box with 13-pixel rows holds 7.
		this.visibleRows = (byte) (rowHeight == 0 ? 0 : (bounds[3] / rowHeight));
		this.rowHeight = rowHeight;
		onModelChange();
	}

	public final void clear() {
		items = null;
		itemCount = 0;
	}

	private void onModelChange() {
		// Places the window so the selection is the last visible row once it lies beyond the first
		// page.
		windowStart = (selectedIndex < visibleRows ? 0 : selectedIndex - visibleRows + 1);
		drawStart = windowStart;
		drawEnd = drawStart + (itemCount > visibleRows ? visibleRows : itemCount);
	}

	public final void paint(Graphics g) {
		// No items
		if (itemCount <= 0)
			return;

		// List each slot item
		final int textX = bounds[0] + 2;
		final int firstY = bounds[1] + 2;
		final int spareHeight = rowHeight - HelpText.fontHeight;
		int y = firstY;
		for (int i = drawStart; i < drawEnd; i++) {
			// Guards against drawEnd running past the list.
			if (i > itemCount - 1)
				return;
			if (i == selectedIndex) {
				g.setColor(0x7D00FF);
				g.fillRect(bounds[0], y, bounds[2], rowHeight - 2);
				g.setColor(0xEEFA99);
				drawItemText(g, items[i], textX, y + (spareHeight >> 1), true);
			} else {
				g.setColor(0x91ADFF);
				g.fillRect(bounds[0], y, bounds[2], rowHeight - 2);
				g.setColor(0xEEFA99);
				drawItemText(g, items[i], textX, y + (spareHeight >> 1), false);
			}
			y += rowHeight;
		}

		// Show view scroll bar
		if (visibleRows < itemCount) {
			final int trackWidth = 3;
			final int trackHeight = bounds[3];
			final int trackX = bounds[0] + bounds[2] + trackWidth;
			final int trackY = bounds[1];
			final int x = trackX - 1;
			final int thumbWidth = 5;
			final int thumbHeight = 20;
			// The thumb moves in proportion to the selection, e.g. a 100-pixel track, 11 items and
			// selection 5 give 80 * 5 / 10 = 40 pixels down.
			final int thumbY =
					(visibleRows >= itemCount ? bounds[1]
							: (trackHeight - thumbHeight) * selectedIndex / (itemCount - 1)
									+ bounds[1]);
			g.setColor(0xA1B9C3);
			g.fillRect(trackX, trackY, trackWidth, trackHeight);
			g.setColor(0xFFC924);
			g.fillRect(x, thumbY, thumbWidth, thumbHeight);
			g.setColor(0x083D61);
			g.fillRect(x + 1, thumbY + 1, thumbWidth - 2, thumbHeight - 2);
		}
	}

	private void drawItemText(Graphics g, String text, int x, int y, boolean selected) {
		// Leaves a 10-pixel margin so the text stays clear of the right side.
		final int clipWidth = bounds[2] - 8 - 2;

		g.setClip(x, y, clipWidth, rowHeight);
		if (g.getFont().stringWidth(text) < clipWidth) {
			g.drawString(text, x, y, 0);
			g.setClip(0, 0, 240, 320);
			return;
		}
		if (!selected) {
			g.drawString(text, x, y, 0);
			g.setClip(0, 0, 240, 320);
			return;
		}

		// Long selected text starts scrolling after a short delay
		if (textScrollTicks < 5) {
			g.drawString(text, x, y, 0);
		} else {
			final int textLength = g.getFont().stringWidth(text);
			g.drawString(text, x - textScrollOffset, y, 0);
			// Each paint moves the text 2 pixels left; past its full width it jumps to the box
			// width on the right and scrolls in again.
			textScrollOffset += 2;
			if (textScrollOffset > textLength)
				textScrollOffset = -bounds[2];
		}
		g.setClip(0, 0, 240, 320);
		textScrollTicks++;
	}

	/**
	 * Both are reset on every selection change, so each newly selected long item waits five paints
	 * before scrolling.
	 */
	private int	textScrollTicks, textScrollOffset;

	public final void onKey(int code) {
		switch (code) {
			// Up
			case -1: {
				textScrollTicks = 0;
				textScrollOffset = 0;
				// Moving up from the first item wraps to the last and rebuilds the window around
				// it.
				if (selectedIndex == 0) {
					// Jump to last one item
					selectedIndex = itemCount - 1;
					onModelChange();
				} else {
					selectedIndex--;
					if (selectedIndex < windowStart) {
						windowStart--;
						drawStart = windowStart;
						drawEnd = drawStart + (itemCount - windowStart > visibleRows ? visibleRows
								: itemCount - windowStart);
					}
				}
				break;
			}
			// Down
			case -2: {
				textScrollTicks = 0;
				textScrollOffset = 0;
				selectedIndex++;
				if (selectedIndex >= itemCount) {
					selectedIndex = 0;
					onModelChange();
				} else {
					// When the selection passes the window bottom, the window slides so the
					// selection becomes its last row.
					if (selectedIndex >= windowStart + visibleRows) {
						windowStart = selectedIndex - visibleRows + 1;
						drawStart = windowStart;
						drawEnd = itemCount < drawStart + visibleRows ? itemCount : drawStart
								+ visibleRows;
					}
				}
				break;
			}
		}
	}

}
