/*
 * Moves a sprite toward a target point in fixed speed steps each update and cycles its animation
 * frame, and answers tile-grid questions used for movement. canMove() looks at the tile next to
 * the sprite's grid cell, while findBlockedX() and findBlockedY() scan the sprite's whole row or
 * column for the next stopping tile. The last two work only when the sprite sits exactly on a
 * 20-pixel grid line.
 */
package unnamed;

public final class PlayerSprite extends Entity {
	/**
	 * Static, so a pause set through it freezes every PlayerSprite, and each update uses up one
	 * tick.
	 */
	public static byte pauseTicks = 0;
	private boolean steady = false;
	private boolean animating = true;

	public PlayerSprite(int actionCount) {
		super(actionCount);
	}

	public final void update(TileMap tileMap) {
		if (pauseTicks > 0) {
			--pauseTicks;
			return;
		}

		// A target of -1 means none on that axis. Steps are not clamped, so x settles on targetX
		// only when the distance is a whole number of speed steps.
		if (speed > 0 // speed must greater than 0
				&& x != targetX && targetX != -1) {
			if (x > targetX) {
				x -= speed;
			} else {
				x += speed;
			}
		}
		if (speedY > 0 && y != targetY && targetY != -1) {
			if (y > targetY) {
				y -= speedY;
			} else {
				y += speedY;
			}
		}
		// Once the target is reached or absent, the speed is cleared unless steady is set, so
		// later updates stop moving on that axis.
		if (!steady && (x == targetX || targetX == -1)) {
			speed = 0;
		}
		if (!steady && (y == targetY || targetY == -1)) {
			speedY = 0;
		}

		// frameTable[action][1] is the frame count of the current row.
		if (animating && ++frame >= super.frameTable[action][1]) {
			// Wraps back to the first frame once the frame count of the current action row is
			// passed.
			frame = 0;
		}
	}

	public final int[] getBounds() {
		// Returned as {left, right, top, bottom}; the box is widened by 5 pixels and shortened by
		// 13 relative to width and height.
		final int[] bounds = new int[4];
		bounds[0] = x;
		bounds[1] = bounds[0] + width + 5;
		bounds[2] = y;
		bounds[3] = bounds[2] + height - 13;
		return bounds;
	}

	/**
	 * 检测下一移动格子是否允许移动
	 */
	public final boolean canMove(TileMap tileMap, byte dir) {
		final int c = TileMap.toCol(this.x);
		final int r = TileMap.toRow(this.y);
		switch (dir) {
			// Upward moves are allowed only onto tiles 14, 15, 16 or 36; the downward case also
			// accepts 0.
			case 1: { // up
				final int tile = TileMap.tileAt(c, r - 1);
				if (tile == 14
						|| tile == 15
						|| tile == 16
						|| tile == 36
				) {
					return true;
				}
				break;
			}
			case 2: { // down
				final int tile = TileMap.tileAt(c, r + 1);
				if (tile == 0
						|| tile == 14
						|| tile == 15
						|| tile == 16
						|| tile == 36
				) {
					return true;
				}
				break;
			}
			case 3: { // left
				final int tile = TileMap.tileAt(c - 1, r);
				// Sideways moves accept any tile of 0 or less, or of 14 or more, so only codes 1
				// to 13 block.
				if (tile <= 0
						|| tile >= 14
				) {
					return true;
				}
				break;
			}
			case 4: { // right
				final int tile = TileMap.tileAt(c + 1, r);
				if (tile <= 0
						|| tile >= 14
				) {
					return true;
				}
				break;
			}
		}
		return false;
	}

	/**
	 * Find the X position of block detected
	 */
	public final int findBlockedX(TileMap tileMap, byte dir) {
		// Stays -1 when the sprite's y matches no row, or when no stopping tile lies past it in
		// the scan direction.
		int obstacleX = -1;
		for (int r = 0; r < TileMap.rows; r++)
			if (this.y == r * 20) {
				boolean meetNonEmpty = false;
				if (dir == 3) {
					for (int c = TileMap.cols - 1; c >= 0; c--) {
						// meetNonEmpty is tested before it is set, so the sprite's own column is
						// never a result; the first later column holding 0 or 36 gives obstacleX,
						// e.g. x=40 with tile 0 at column 5 moving right returns 100.
						if (meetNonEmpty
								&& (TileMap.tileAt(c, r) == 0 || TileMap
										.tileAt(c, r) == 36)) {
							obstacleX = c * 20;
							break;
						}
						if (this.x == c * 20) {
							meetNonEmpty = true;
						}
					}
				}
				if (dir == 4) {
					for (int c = 0; c < TileMap.cols; c++) {
						if (meetNonEmpty
								&& (TileMap.tileAt(c, r) == 0 || TileMap
										.tileAt(c, r) == 36)) {
							obstacleX = c * 20;
							break;
						}
						if (this.x == c * 20) {
							meetNonEmpty = true;
						}
					}
					break;
				}
			}
		return obstacleX;
	}

	/**
	 * Find the Y position of block detected
	 */
	public final int findBlockedY(TileMap tileMap, byte dir) {
		// Same scan as findBlockedX along the sprite's column, except that tiles 14, 15 and 16
		// also count as stopping tiles.
		int obstacleY = -1;
		for (int c = 0; c < TileMap.cols; c++)
			if (this.x == c * 20) {
				boolean meetNonEmpty = false;
				if (dir == 1) {
					for (int r = TileMap.rows - 1; r >= 0; r--) {
						if (meetNonEmpty
								&& (TileMap.tileAt(c, r) == 0
										|| TileMap.tileAt(c, r) == 14
										|| TileMap.tileAt(c, r) == 15
										|| TileMap.tileAt(c, r) == 16
								|| TileMap.tileAt(c, r) == 36)) {
							obstacleY = r * 20;
							break;
						}
						if (this.y == r * 20) {
							meetNonEmpty = true;
						}
					}
				}
				if (dir == 2) {
					for (int r = 0; r < TileMap.rows; r++) {
						if (meetNonEmpty
								&& (TileMap.tileAt(c, r) == 0
										|| TileMap.tileAt(c, r) == 14
										|| TileMap.tileAt(c, r) == 15
										|| TileMap.tileAt(c, r) == 16
								|| TileMap.tileAt(c, r) == 36)) {
							obstacleY = r * 20;
							break;
						}
						if (this.y == r * 20) {
							meetNonEmpty = true;
						}
					}
					break;
				}
			}
		return obstacleY;
	}
}
