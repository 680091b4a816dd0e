package unnamed;

/**
 * Anything that stands on the map: the hero (Mover), the chaser (PlayerSprite) and every map tool.
 * Positions are in map pixels, one cell is 20 px. moveState is 0 still, 1 up, 2 down, 3 left, 4
 * right, 5 falling and 6 spawning or vanishing. A target of -1 means none on that axis.
 */
public class Entity {
	public int x;
	public int y;
	public int width;
	public int height;
	public boolean alive = true;
	public int type;
	public int weight;
	public int damage;
	public boolean fixed;
	public int frame;
	public int frameCount;
	public byte moveState;
	public byte lastMoveState;
	public byte lastDirection;
	public boolean sliding;
	public boolean supported;
	public boolean pulled;
	public boolean facingRight;
	public int dustFrame;
	public boolean onMobile;
	public boolean rolling;
	public int ridingIndex = -1;
	public byte action;
	/** One row per action; [action][1] is its frame count. */
	public int[][] frameTable;
	public int speed;
	public int speedY;
	public int targetX = -1;
	public int targetY = -1;
	private int[] insets = {0, 0, 0, 0};

	public Entity(int actionCount) {
		frameTable = new int[actionCount][2];
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * A horizontal target also turns moveState to 3 or 4, so a pushed tool keeps the way it went.
	 */
	public void moveTo(int x, int y, int speed, int speedY) {
		if (x != -1 && x != this.x) {
			moveState = x > this.x ? (byte) 4 : (byte) 3;
		}
		targetX = x;
		targetY = y;
		this.speed = speed;
		this.speedY = speedY;
	}

	/**
	 * Keeps the state it stops from in lastMoveState.
	 */
	public final void stop() {
		lastMoveState = moveState;
		moveState = 0;
		speed = 0;
		speedY = 0;
		targetX = -1;
		targetY = -1;
	}

	public void update(TileMap map) {
		if (speed > 0 && x != targetX && targetX != -1) {
			x += x > targetX ? -speed : speed;
		}
		if (speedY > 0 && y != targetY && targetY != -1) {
			y += y > targetY ? -speedY : speedY;
		}
		if (x == targetX || targetX == -1) {
			speed = 0;
		}
		if (y == targetY || targetY == -1) {
			speedY = 0;
		}
		if (++frame >= frameTable[action][1]) {
			frame = 0;
		}
	}

	/**
	 * Returns {left, right, top, bottom}, each moved by its inset.
	 */
	public int[] getBounds() {
		return new int[]{x + insets[0], x + width + insets[1], y + insets[2], y + height + insets[3]};
	}

	public final void setInsets(int[] insets) {
		this.insets = insets;
	}

	/**
	 * Setting the action it already plays keeps the animation running.
	 */
	public final void setAction(byte action) {
		if (this.action != action) {
			this.action = action;
			frame = 0;
		}
	}

	public final void setFrameCount(int action, int count) {
		frameTable[action][1] = count;
	}

	public final int getFrame() {
		return frame;
	}

	public final int getAnimAction() {
		return action;
	}

	public final int tileBelow(TileMap map) {
		return TileMap.tileAt(TileMap.toCol(x), TileMap.toRow(y) + 1);
	}

	/**
	 * The cell it would move into in direction 3 or 4 must hold no wall tile (1 to 13) and no
	 * other live tool with weight on the same row, but for a ball that can roll on or the other
	 * kind of magnet (23 and 24 push each other apart).
	 */
	public final boolean canPush(TileMap map, Entity[] tools, byte direction) {
		int col = GameCanvas.nextGridX(x, direction) / 20;
		int tile = TileMap.tileAt(col, TileMap.toRow(y));
		if (tile > 0 && tile < 14) {
			return false;
		}
		for (int i = 0; i < tools.length; i++) {
			if (tools[i] != this && tools[i].alive && tools[i].weight > 0 && tools[i].y == y
					&& TileMap.toCol(tools[i].x) == col && type + tools[i].type != 47
					&& !(tools[i].type == 19 && tools[i].canPush(map, tools, direction))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Only a Mover reads the ground it walks on.
	 */
	public boolean checkTerrain(TileMap map) {
		return false;
	}

	/**
	 * The rebound after pressing into a slider in the given direction: the entity goes back onto
	 * the cell it came from and stops, and the sliding and the damage built up are cleared.
	 */
	public final void applyDirection(byte direction) {
		if (direction == 4) {
			x -= x % 20;
		} else if (direction == 3 && x % 20 != 0) {
			x += 20 - x % 20;
		}
		stop();
		sliding = false;
		damage = 0;
	}
}
