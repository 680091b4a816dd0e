/*
 * Moves a map-bound character in 20-pixel tile steps. moveTo sets a target and the facing, and
 * startTurn begins a three-update turn. update, called once per tick, runs the turn, checks walls
 * and the tile underfoot through TileMap, steps x and y toward their targets and advances the
 * animation frame. checkTerrain sets blocked and may raise GameCanvas.speedReset. update uses
 * blocked to push the target one more cell. Direction 4 means heading toward larger x, 3 toward
 * smaller x, and 0 is the starting value.
 */
package unnamed;

public final class Mover extends Entity {
	public byte animFrame = -1;
	public byte turnTimer = 0;
	public boolean onGround = false;
	public boolean reversed = false;
	public int dropColumn = -1;
	public boolean facingLeft = false;
	public byte direction = 0;
	public boolean blocked = false;
	public boolean turning = false;
	public byte stepTimer = -1;
	
	public Mover(int actionCount) {
		super(actionCount);
	}
	
	public final void startTurn(byte direction) {
		// A turn starts only when none is running, and the mover then heads the given way.
		if (stepTimer == -1) {
			turning = true;
			stepTimer = 0;
			this.direction = direction;
		}
	}
	
	/**
	 * Reads the tile in the mover's own cell and the tile one row below its horizontal centre.
	 * Standing on 28, 29 or 30 gives false. Otherwise tiles 1–3 or 8–13 below set speedReset and
	 * give false, and tile 7 below sets speedReset and gives true. Any other tile gives false.
	 */
	public final boolean checkTerrain(TileMap map) {
		int below = TileMap.tileAt(TileMap.toCol(this.x + this.width / 2), TileMap.toRow(this.y) + 1);
		if (TileMap.tileAt(TileMap.toCol(this.x), TileMap.toRow(this.y)) != 28 && TileMap.tileAt(TileMap.toCol(this.x), TileMap.toRow(this.y)) != 29 && TileMap.tileAt(TileMap.toCol(this.x), TileMap.toRow(this.y)) != 30) {
			if (below != 1 && below != 2 && below != 3 && below != 8 && below != 9 && below != 10 && below != 11 && below != 12 && below != 13) {
				if (below == 4 || below == 5 || below == 6) {
					this.blocked = false;
				} else if (below == 7) {
					GameCanvas.speedReset = true;
					this.blocked = true;
				} else {
					this.blocked = false;
				}
			} else {
				GameCanvas.speedReset = true;
				this.blocked = false;
			}
		} else {
			this.blocked = false;
		}
		return this.blocked;
	}
	
	/**
	 * An equal targetX leaves direction as it was. facingLeft is true for direction 4, and
	 * reversed inverts that.
	 */
	public final void moveTo(int x, int y, int speed, int speedY) {
		this.targetX = x;
		this.targetY = y;
		this.speed = speed;
		this.speedY = speedY;
		if (this.targetX > this.x) {
			this.direction = 4;
		}
		if (this.targetX < this.x) {
			this.direction = 3;
		}
		if (this.reversed) {
			this.facingLeft = this.direction != 4;
		} else {
			this.facingLeft = this.direction == 4;
		}
	}
	
	public final void update(TileMap map) {
		if (this.turning) {
			switch (this.stepTimer) {
			case 0:
				setAction(this.facingLeft ? (byte)10 : (byte)2);
				break;
			default:
				break;
			}
			// stepTimer counts 0, 1, 2. On the third update the turn ends and stepTimer returns to
			// -1, so startTurn accepts a new turn. x also jumps 30 pixels toward the facing side.
			if (this.stepTimer >= 0 && ++this.stepTimer == 3) {
				this.stepTimer = -1;
				this.turning = false;
				this.x += this.facingLeft ? -30 : 30;
			}
		}
		// Walls are tested only on a 20-pixel boundary. Tiles 1 to 13 next to the mover stop it.
		if (this.speed > 0 && this.x % 20 == 0 && (this.direction == 3 || this.direction == 4)) {
			if ((this.direction == 4 && TileMap.tileAt(TileMap.toCol(this.x) + 1, TileMap.toRow(this.y)) > 0 && TileMap.tileAt(TileMap.toCol(this.x) + 1, TileMap.toRow(this.y)) < 14) || (this.direction == 3 && TileMap.tileAt(TileMap.toCol(this.x) - 1, TileMap.toRow(this.y)) > 0 && TileMap.tileAt(TileMap.toCol(this.x) - 1, TileMap.toRow(this.y)) < 14)) {
				stop();
				return;
			}
		}
		// While blocked on a boundary, the target moves one cell further along the direction. For
		// example, x=40 with direction 4 gives targetX 60.
		if (checkTerrain(map) && this.x % 20 == 0) {
			if (this.direction == 4) {
				this.targetX = this.x + 20;
			}
			if (this.direction == 3) {
				this.targetX = this.x - 20;
			}
		}
		// Steps by a whole speed without clamping, so x lands on targetX only when the gap is a
		// multiple of speed. A targetX of -1 means no target.
		if (this.speed > 0 && this.x != this.targetX && this.targetX != -1) {
			if (this.x > this.targetX) {
				this.x -= this.speed;
			} else {
				this.x += this.speed;
			}
		}
		if (this.speedY > 0 && this.y != this.targetY && this.targetY != -1) {
			if (this.y > this.targetY) {
				this.y -= this.speedY;
			} else {
				this.y += this.speedY;
			}
		}
		if (this.x == this.targetX || this.targetX == -1) {
			// Speed is kept while blocked, so the mover carries on into the extended target.
			if (!this.blocked) {
				this.speed = 0;
			}
		}
		if (this.y == this.targetY || this.targetY == -1) {
			this.speedY = 0;
		}
		// Frames advance only while moving or in the turn animations 2 and 10. They wrap at
		// frameTable[action][1].
		if (this.direction != 0 || this.action == 2 || this.action == 10) {
			if (++this.frame >= super.frameTable[this.action][1]) {
				this.frame = 0;
			}
		}
	}
	
	/**
	 * Returns {left, right, top, bottom}, with 5 pixels added on the right and 13 removed at the
	 * bottom. For example, x=0, width=20, y=0, height=40 gives {0,25,0,27}.
	 */
	public final int[] getBounds() {
		int[] bounds = new int[4];
		bounds[0] = this.x;
		bounds[1] = bounds[0] + this.width + 5;
		bounds[2] = this.y;
		bounds[3] = bounds[2] + this.height - 13;
		return bounds;
	}
}
