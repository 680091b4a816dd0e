/*
 * Checks the game rules against a booted phone environment and the map loaded from "/6.map". The
 * tests cover map cells and bounds, entity bounds with insets, pushing against the map and other
 * tools, movement, animation frames, chaser steps, the word table, list wrapping, dialog line
 * splitting and sequencing, and text wrapping. The one-time setup fills TileMap's static fields,
 * which the map-dependent tests all read. Tests build their own entities and pass null for the
 * first argument of update, canPush, canMove and the findBlocked calls.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on. Runs after JobsTest, when the game no longer plays a level, so the
 * static map is free to load here.
 */
public class RulesTest {
	/**
	 * Boots Phone before loading the map, once for the whole class.
	 */
	@BeforeClass
	public static void phone() throws Exception {
		Phone.boot();
		new TileMap().load("/6.map");
	}

	@Test
	public void tileMapCellsAndBounds() {
		assertEquals(20, TileMap.cols);
		assertEquals(17, TileMap.rows);
		// 400 = 20 columns × 20 px and 340 = 17 rows × 20 px, so cells are 20 pixels square.
		assertEquals(400, TileMap.pixelWidth);
		assertEquals(340, TileMap.pixelHeight);
		assertEquals(14, TileMap.tileAt(7, 14));
		assertEquals(1, TileMap.tileAt(8, 12));
		// tileAt takes column then row, and answers -1 for a negative index or one equal to cols
		// or rows.
		assertEquals(-1, TileMap.tileAt(-1, 5));
		assertEquals(-1, TileMap.tileAt(20, 5));
		assertEquals(-1, TileMap.tileAt(3, 17));
		// 159 / 20 = 7 and 160 / 20 = 8, so pixel 160 begins row 8.
		assertEquals(7, TileMap.toCol(159));
		assertEquals(8, TileMap.toRow(160));
		assertEquals(2, TileMap.countTools());
	}

	@Test
	public void boundsFollowTheInsets() {
		Entity milk = new Entity(2);
		milk.setPosition(100, 40);
		milk.width = 20;
		milk.height = 49;
		// The insets shift the edges: left 100+5=105, right 100+20+5=125, top 40+0=40, bottom
		// 40+49-29=60.
		milk.setInsets(new int[]{5, 5, 0, -29});
		assertArrayEquals(new int[]{105, 125, 40, 60}, milk.getBounds());
		Mover hero = new Mover(1);
		hero.setPosition(40, 20);
		hero.width = 15;
		hero.height = 35;
		// Without setInsets the right edge is 40+15+5=60 and the bottom is 20+35-13=42, so
		// Mover(1) starts with insets of its own.
		assertArrayEquals(new int[]{40, 60, 20, 42}, hero.getBounds());
	}

	/**
	 * Builds an Entity(2) with the given type, position and weight, the fields canPush reads
	 * below.
	 */
	static Entity tool(int type, int x, int y, int weight) {
		Entity e = new Entity(2);
		e.type = type;
		e.setPosition(x, y);
		e.weight = weight;
		return e;
	}

	@Test
	public void canPushStopsAtWallsAndWeightedTools() {
		Entity block = tool(20, 140, 280, 1);
		Entity[] none = {block};
		// Alone at (140,280), the block may go in direction 3 but not 4.
		assertFalse(block.canPush(null, none, (byte) 4));
		assertTrue(block.canPush(null, none, (byte) 3));
		// A live tool one cell away at x 120 stops a direction-3 push, so direction 3 points
		// toward smaller x; the next lines show a dead one does not.
		Entity other = tool(21, 120, 280, 1);
		assertFalse(block.canPush(null, new Entity[]{block, other}, (byte) 3));
		other.alive = false;
		assertTrue(block.canPush(null, new Entity[]{block, other}, (byte) 3));
		// Tools of type 17 or 19 in the next cell do not block.
		Entity start = tool(17, 120, 280, 0);
		assertTrue(block.canPush(null, new Entity[]{block, start}, (byte) 3));
		Entity ball = tool(19, 120, 280, 1);
		assertTrue(block.canPush(null, new Entity[]{block, ball}, (byte) 3));
		Entity blocked = tool(19, 100, 280, 1);
		// With a ball at 120, another at 100 and a block at 80, the push fails.
		assertFalse(block.canPush(null, new Entity[]{block, ball, blocked, tool(20, 80, 280, 1)}, (byte) 3));
		Entity magnet23 = tool(23, 80, 280, 1);
		Entity magnet24 = tool(24, 100, 280, 1);
		// Type 23 may push into a type 24 in direction 4, but a type 24 may not push into another
		// type 24.
		assertTrue(magnet23.canPush(null, new Entity[]{magnet23, magnet24}, (byte) 4));
		assertFalse(magnet24.canPush(null, new Entity[]{magnet24, tool(24, 120, 280, 1)}, (byte) 4));
	}

	@Test
	public void movesReachTheirTargetAndSetTheWay() {
		Entity ball = tool(19, 100, 280, 1);
		ball.moveTo(120, 280, 4, 0);
		assertEquals(4, ball.moveState);
		// Five updates cover the 20 px from 100 to 120 and leave speed at 0.
		for (int i = 0; i < 5; i++) {
			ball.update(null);
		}
		assertEquals(120, ball.x);
		assertEquals(0, ball.speed);
		ball.stop();
		assertEquals(4, ball.lastMoveState);
		assertEquals(0, ball.moveState);
		// A move with direction 0 leaves moveState at 0.
		ball.moveTo(ball.x, 400, 0, 10);
		assertEquals(0, ball.moveState);
	}

	@Test
	public void theSameActionKeepsItsFrame() {
		Entity start = new Entity(2);
		start.setFrameCount(0, 2);
		start.setAction((byte) 0);
		start.update(null);
		// Setting the current action again keeps frame 1; with two frames the next update wraps it
		// to 0.
		start.setAction((byte) 0);
		assertEquals(1, start.getFrame());
		start.update(null);
		assertEquals(0, start.getFrame());
		start.setAction((byte) 1);
		assertEquals(0, start.getFrame());
	}

	@Test
	public void sliderReboundSetsBackOnTheCellItCameFrom() {
		Entity block = tool(20, 130, 280, 1);
		block.sliding = true;
		block.damage = 2;
		// At x 130, halfway between cells 120 and 140, a rebound in direction 4 puts it back on
		// 120 and clears sliding and damage.
		block.applyDirection((byte) 4);
		assertEquals(120, block.x);
		assertFalse(block.sliding);
		assertEquals(0, block.damage);
		block.x = 130;
		// In direction 3 the cell behind is 140.
		block.applyDirection((byte) 3);
		assertEquals(140, block.x);
	}

	@Test
	public void chaserStepsOneCellThroughOpenCells() {
		PlayerSprite chaser = new PlayerSprite(4);
		chaser.setPosition(300, 200);
		assertTrue(chaser.canMove(null, (byte) 2));
		// From (300,200) the next open cell in direction 2 ends at y 220 and in direction 3 at x
		// 280, one 20 px cell each.
		assertEquals(220, chaser.findBlockedY(null, (byte) 2));
		assertFalse(chaser.canMove(null, (byte) 1));
		assertEquals(280, chaser.findBlockedX(null, (byte) 3));
		chaser.setPosition(140, 240);
		assertFalse(chaser.canMove(null, (byte) 4));
		chaser.setPosition(200, 280);
		assertTrue(chaser.canMove(null, (byte) 1));
	}

	@Test
	public void wordTableAndDistinctPicks() {
		String[][] words = ResourceLoader.getInstance().readTable("/wordRes.dat");
		assertEquals(5, words.length);
		for (int i = 0; i < words.length; i++) {
			assertTrue(words[i].length >= 4);
			for (int j = 0; j < words[i].length; j++) {
				assertTrue(words[i][j].indexOf('|') > 0);
			}
		}
		assertEquals("A  Apple", ResourceLoader.flatten(words)[0]);
		// Four distinct indices cannot come from a range holding only three values, so the answer
		// is null.
		assertNull(ResourceLoader.pickDistinctIndices(0, 3, 4));
		int[] picks = ResourceLoader.pickDistinctIndices(0, 5, 5);
		boolean[] seen = new boolean[5];
		// The size-5 seen array rejects any pick outside 0 to 4 as well as any repeat.
		for (int i = 0; i < picks.length; i++) {
			assertFalse(seen[picks[i]]);
			seen[picks[i]] = true;
		}
	}

	@Test
	public void scrollListWrapsBothWays() throws Exception {
		ScrollList list = new ScrollList();
		list.set(new int[]{3, 5, 228, 300}, new String[]{"a", "b", "c"});
		// onKey(-1) from the first item wraps to the last, and onKey(-2) from the last wraps to
		// the first.
		list.onKey(-1);
		assertEquals(2, ((Number) Phone.get(list, "selectedIndex")).intValue());
		list.onKey(-2);
		assertEquals(0, ((Number) Phone.get(list, "selectedIndex")).intValue());
	}

	@Test
	public void confirmDialogSplitsLines() throws Exception {
		ConfirmDialog dialog = new ConfirmDialog(Phone.canvas);
		dialog.open(0, "a\nb", 240);
		assertArrayEquals(new String[]{"a", "b"}, (String[]) Phone.get(dialog, "lines"));
		dialog.open(0, "", 240);
		assertArrayEquals(new String[]{""}, (String[]) Phone.get(dialog, "lines"));
		// Splitting keeps a trailing empty line, and an empty text still gives one line.
		dialog.open(0, "a\n", 240);
		assertArrayEquals(new String[]{"a", ""}, (String[]) Phone.get(dialog, "lines"));
	}

	@Test
	public void dialogsEndAtTheNextStart() {
		DialogManager dialog = new DialogManager(Phone.canvas);
		dialog.show(0);
		for (int i = 0; i < 4; i++) {
			assertTrue(dialog.advance());
		}
		// Dialog 0 takes four advances and ends with current at 5; dialog at start 4 takes one.
		assertFalse(dialog.advance());
		assertEquals(5, dialog.current);
		dialog.show(dialog.dialogStarts[4]);
		assertTrue(dialog.advance());
		assertFalse(dialog.advance());
		assertEquals(dialog.dialogStarts[5], dialog.current);
		// Starts from index 2 on must rise strictly.
		for (int k = 2; k < dialog.dialogStarts.length - 1; k++) {
			assertTrue(dialog.dialogStarts[k] < dialog.dialogStarts[k + 1]);
		}
	}

	@Test
	public void wrapTextBreaksAtSeparatorAndWidth() {
		String[] lines = GraphicsUtil.wrapText("ab|cd", HelpText.smallFont, '|', 200);
		assertArrayEquals(new String[]{"ab", "cd"}, lines);
		String text = "数字键1,2,3,4选择答案后开始数字键1,2,3,4选择答案后开始";
		// Each line fits 60 px, and joining the lines gives back the text with nothing lost or
		// added.
		lines = GraphicsUtil.wrapText(text, HelpText.smallFont, '|', 60);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(HelpText.smallFont.stringWidth(lines[i]) <= 60);
			joined.append(lines[i]);
		}
		assertTrue(lines.length > 1);
		assertEquals(text, joined.toString());
	}
}
