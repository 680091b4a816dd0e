package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The level's grid of 20 px cells. The map lives in static fields, so one level is loaded at a
 * time. 0 is empty, 1 to 13 are solid (7 is ice), 14 to 16 and 36 are ladders and 17 to 35 are
 * tools, which are drawn by GameCanvas.drawTool and not here.
 */
public final class TileMap {
	public static int[][] tiles;
	public static int rows;
	public static int cols;
	public static int pixelWidth;
	public static int pixelHeight;

	private static Image tileImage;

	// The part of the map that update found in view, drawn by drawMap.
	private static int viewX, viewY, firstCol, lastCol, firstRow, lastRow;

	public int cameraX;
	public int cameraY;

	/**
	 * A map file is text: the column and row counts, then the tile numbers row by row, all
	 * separated by spaces or line breaks.
	 */
	public final void load(String path) {
		try {
			if (tileImage == null) {
				tileImage = Image.createImage("/tile.png");
			}
			InputStream in = getClass().getResourceAsStream(path);
			cols = readNumber(in);
			rows = readNumber(in);
			tiles = new int[rows][cols];
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {
					tiles[i][j] = readNumber(in);
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		pixelWidth = cols * 20;
		pixelHeight = rows * 20;
		update();
	}

	private static int readNumber(InputStream in) throws Exception {
		int c = in.read();
		while (c == ' ' || c == '\r' || c == '\n' || c == '\t') {
			c = in.read();
		}
		int value = 0;
		while (c >= '0' && c <= '9') {
			value = value * 10 + c - '0';
			c = in.read();
		}
		return value;
	}

	/**
	 * Outside the map the answer is -1, which holds up and blocks nothing.
	 */
	public static int tileAt(int col, int row) {
		if (tiles == null || col < 0 || row < 0 || col >= cols || row >= rows) {
			return -1;
		}
		return tiles[row][col];
	}

	public static int toCol(int x) {
		return x / 20;
	}

	public static int toRow(int y) {
		return y / 20;
	}

	/**
	 * Counts the tiles 17 to 35, the ones that loading turns into tools.
	 */
	public static int countTools() {
		int count = 0;
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				if (tiles[i][j] > 16 && tiles[i][j] < 36) {
					count++;
				}
			}
		}
		return count;
	}

	public static void clear() {
		tiles = null;
		rows = 0;
		cols = 0;
	}

	public final int screenX(int x) {
		return x - cameraX;
	}

	public final int screenY(int y) {
		return y - cameraY;
	}

	/**
	 * Takes the camera's place and the cells it sees, one past each edge.
	 */
	public final void update() {
		viewX = cameraX;
		viewY = cameraY;
		firstCol = Math.max(0, cameraX / 20);
		lastCol = Math.min(cols - 1, (cameraX + 240) / 20);
		firstRow = Math.max(0, cameraY / 20);
		lastRow = Math.min(rows - 1, (cameraY + 320) / 20);
	}

	public static void drawMap(Graphics g) {
		for (int i = firstRow; i <= lastRow; i++) {
			for (int j = firstCol; j <= lastCol; j++) {
				drawCell(g, j, i, j * 20 - viewX, i * 20 - viewY);
			}
		}
	}

	public final void drawTile(Graphics g, int col, int row) {
		drawCell(g, col, row, screenX(col * 20), screenY(row * 20));
	}

	// The tile sheet is one row of 20 px cells, tile n in cell n - 1.
	private static void drawCell(Graphics g, int col, int row, int sx, int sy) {
		int tile = tileAt(col, row);
		if (tile <= 0 || tile > 16 && tile < 36) {
			return;
		}
		GraphicsUtil.drawClip(g, tileImage, sx, sy, Graphics.TOP | Graphics.LEFT, (tile - 1) * 20, 0, 20, 20);
	}
}
