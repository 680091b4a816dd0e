/*
 * Plays the game end to end through its own key handlers and reads its private fields by
 * reflection through Phone, asserting the state number, mode, positions and saved record after
 * each step. The tests run in name order, j01 to j29, on one canvas booted once, so the order of
 * the method names is part of the test. The helpers choose, walkToMilk and toMenu move the game
 * between the main menu (state 4), play (state 10) and the result screen (state 11), and the late
 * tests reach a given level through Phone.openLevel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import main.GameMIDlet;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job of ../shared/PLAN.md, in the order a player meets them, on the one game that
 * MicroEmulator started. Each step leaves the game where the next one begins.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
	/**
	 * The canvas boot returned, the same object Phone.canvas holds, so press and num act on it
	 * too.
	 */
	static GameCanvas c;

	@BeforeClass
	public static void start() throws Exception {
		c = boot();
		// Fails the whole class when boot's 20 s wait found no GameCanvas on the display.
		assertNotNull("MicroEmulator did not start the MIDlet", c);
	}

	static void choose(int option) throws Exception {
		// Must start in the main menu. The loop steps with -2 until selectedOption matches and is
		// capped at 8, one full turn of the eight options j02 shows wrap, so an option that never
		// comes up falls through to the confirm press -5.
		assertEquals(4, c.state);
		for (int i = 0; i < 8 && num("selectedOption") != option; i++) {
			press(-2);
		}
		press(-5);
	}

	static boolean locked() throws Exception {
		// In these tests input stays locked while a dialog is open, and presses of 5 (key code 53)
		// move through it.
		return ((Boolean) get(c, "inputLocked")).booleanValue();
	}

	/** Walks right, reading any hint on the way, until the result screen opens. */
	static void walkToMilk() throws Exception {
		while (c.state == 10) {
			// Holding right ends when play ends or a hint locks input; the inner loop reads the
			// hint, then the outer loop walks on. walkUntil's result is not checked;
			// assertEquals(11) fails instead if the walk never finishes.
			walkUntil(-4, () -> c.state != 10 || locked(), 30000);
			while (c.state == 10 && locked()) {
				press(53);
			}
		}
		assertEquals(11, c.state);
		paint();
	}

	/** Leaves play, or a result screen after a wrong answer, for the main menu. */
	static void toMenu() throws Exception {
		if (c.state == 10) {
			// In play, -6 opens the in-game menu (state 14, see j14); -2 steps to menuRow 4, the
			// next -6 chooses it and one more -6 after a paint leads on. A result screen needs
			// only one -6.
			press(-6);
			while (num("menuRow") != 4) {
				press(-2);
			}
			press(-6);
			paint();
			press(-6);
		} else {
			press(-6);
		}
		// The main menu may come after a delay, so this polls for up to 3 s.
		assertTrue(waitFor(() -> c.state == 4, 3000));
	}

	static int[] savedProgress() throws Exception {
		// Record 1 holds two ints; the tests compare the second with maxPassedLevel, and openLevel
		// writes the same layout with 22 in that place.
		RecordStore rs = RecordStore.openRecordStore("GiftedBaby", true);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		rs.closeRecordStore();
		return new int[]{in.readInt(), in.readInt()};
	}

	@Test
	public void j01_startShowsLogoSoundPromptAndMainMenu() throws Exception {
		assertEquals(1, c.state);
		// A soft key on the first logo makes no choice: the sound prompt still comes.
		assertTrue(((Boolean) get(get(c, "splashScreen"), "introPhase")).booleanValue());
		// -7 on the first logo must make no choice; after 2.3 s, -6 at the sound prompt turns
		// sound on, as the soundOn check shows.
		press(-7);
		paint();
		Thread.sleep(2300);
		paint();
		press(-6);
		assertTrue(waitFor(() -> c.state == 4 && num("introTicks") == 20, 15000));
		assertTrue(c.soundOn);
		paint();
	}

	@Test
	public void j02_mainMenuStepsAndWrapsBothWays() throws Exception {
		// Eight presses of -2 give 1, 2 ... 7 and then 8 % 8 = 0; from 0, -1 wraps back to 7, and
		// -4 from 7 gives 0, so right also steps forward.
		for (int i = 1; i <= 8; i++) {
			press(-2);
			assertEquals(i % 8, num("selectedOption"));
		}
		press(-1);
		assertEquals(7, num("selectedOption"));
		paint();
		press(-4);
		assertEquals(0, num("selectedOption"));
	}

	@Test
	public void j03_wordListScrollsEveryWordAndGoesBack() throws Exception {
		// Option 2 sets mode 2 with a 26-entry list; -1 from index 0 wraps to 25, and -7 returns
		// to mode 1 while the state stays 4.
		choose(2);
		assertEquals(2, num("mode"));
		ScrollList list = ((MenuController) get(c, "menu")).menuList;
		assertEquals(26, ((Number) get(list, "itemCount")).intValue());
		press(-1);
		assertEquals(25, ((Number) get(list, "selectedIndex")).intValue());
		paint();
		press(-7);
		assertEquals(1, num("mode"));
		assertEquals(4, c.state);
		// A paint still on its way after the list was emptied draws nothing.
		list.paint(Image.createImage(240, 320).getGraphics());
	}

	@Test
	public void j04_helpScrollsAndGoesBack() throws Exception {
		choose(4);
		assertEquals(6, c.state);
		paint();
		// With the emulator's font the whole text may fit; down scrolls only while more is left.
		boolean more = ((Boolean) get(c, "hasMoreText")).booleanValue();
		// sliderValue starts at 50 here; -2 brings it to 30 only while text remains below, and -1
		// returns it to 50.
		press(-2);
		assertEquals(more ? 30 : 50, num("sliderValue"));
		paint();
		press(-1);
		assertEquals(50, num("sliderValue"));
		press(-7);
		assertEquals(4, c.state);
	}

	@Test
	public void j05_aboutScrollsAndGoesBack() throws Exception {
		choose(5);
		assertEquals(7, c.state);
		paint();
		// Unlike help, the about text must always leave room to scroll, since 30 is asserted
		// unconditionally.
		press(-2);
		paint();
		assertEquals(30, num("sliderValue"));
		press(-7);
		assertEquals(4, c.state);
	}

	@Test
	public void j06_soundSettingToggles() throws Exception {
		choose(6);
		assertEquals(5, c.state);
		// Each -5 flips soundOn, so two presses leave it on, the value j29 finds saved.
		press(-5);
		assertFalse(c.soundOn);
		paint();
		press(-5);
		assertTrue(c.soundOn);
		press(-7);
		assertEquals(4, c.state);
	}

	@Test
	public void j07_moreGamesBoxClosesOnRightSoftKey() throws Exception {
		// Option 3 shows confirmDialog, and -7 hides it.
		choose(3);
		ConfirmDialog box = (ConfirmDialog) get(c, "confirmDialog");
		assertTrue(box.isVisible());
		paint();
		press(-7);
		assertFalse(box.isVisible());
	}

	@Test
	public void j08_exitScreenCancels() throws Exception {
		// Option 7 shows promoDialog; -7 cancels it here, while j29 takes -6.
		choose(7);
		assertTrue(c.promoDialog.visible);
		paint();
		press(-7);
		assertFalse(c.promoDialog.visible);
		assertEquals(4, c.state);
	}

	@Test
	public void j09_newGameLoadsLevelOneDialogThenQuiz() throws Exception {
		choose(0);
		assertEquals(2, c.state);
		paint();
		assertTrue(waitFor(() -> c.state == 10, 4000));
		assertEquals(1, num("currentLevel"));
		assertTrue(locked());
		assertFalse(hero().alive);
		paint();
		for (int i = 0; i < 4; i++) {
			press(53);
			assertTrue(locked());
		}
		press(-2);
		assertTrue(waitFor(() -> num("mode") == 3, 1000));
		assertTrue(hero().alive);
		paint();
	}

	@Test
	public void j10_quizMarksTheChoiceThenPlayResumes() throws Exception {
		answer(true);
		assertTrue(c.answerRight);
		assertEquals(1, num("mode"));
		// The answer resumes play, and the hero settles still at y 280, row 14 of 20 px cells.
		assertTrue(waitFor(() -> hero().moveState == 0 && hero().y == 280, 3000));
	}

	@Test
	public void j11_interruptionWaitsForStar() throws Exception {
		// hideNotify drops to mode 0, which # (35) does not leave but * (42) does.
		c.hideNotify();
		assertEquals(0, num("mode"));
		paint();
		press(35);
		assertEquals(0, num("mode"));
		press(42);
		assertEquals(1, num("mode"));
	}

	@Test
	public void j12_browseMapScrollsToTheEdges() throws Exception {
		TileMap map = (TileMap) get(c, "gameMap");
		// # sets pausedByUser, and the arrows then move the camera instead: right until cameraX
		// reaches pixelWidth - 240, a full screen from the map's right edge, and up to 0; after
		// the sleep the camera must still sit there.
		press(35);
		assertTrue(((Boolean) get(c, "pausedByUser")).booleanValue());
		walkUntil(-4, () -> map.cameraX == TileMap.pixelWidth - 240, 3000);
		walkUntil(-1, () -> map.cameraY == 0, 3000);
		paint();
		Thread.sleep(300);
		assertEquals(TileMap.pixelWidth - 240, map.cameraX);
		assertEquals(0, map.cameraY);
		press(35);
		assertFalse(((Boolean) get(c, "pausedByUser")).booleanValue());
	}

	@Test
	public void j13_starRestartsTheLevel() throws Exception {
		walkUntil(-4, () -> hero().x == 80, 3000);
		// * in play restarts the level: the hero goes back to x 40, not alive, behind the opening
		// dialog, which five presses of 5 now end without -2.
		press(42);
		assertEquals(40, hero().x);
		assertFalse(hero().alive);
		for (int i = 0; i < 5; i++) {
			press(53);
		}
		assertTrue(waitFor(() -> num("mode") == 3, 1000));
		answer(true);
		assertTrue(waitFor(() -> hero().moveState == 0 && hero().y == 280, 3000));
	}

	@Test
	public void j14_inGameMenuOpensAndResumes() throws Exception {
		// -6 opens state 14, -2 moves menuRow to 1, and -7 resumes play.
		press(-6);
		assertEquals(14, c.state);
		press(-2);
		assertEquals(1, num("menuRow"));
		paint();
		press(-7);
		assertEquals(10, c.state);
	}

	@Test
	public void j15_finishingShowsThePassScreen() throws Exception {
		walkToMilk();
		assertTrue(c.answerRight);
		// The level leaves a positive levelTime.
		assertTrue(((Number) get(c, "levelTime")).longValue() > 0);
	}

	@Test
	public void j16_rightAnswerOpensTheNextLevelAndSaves() throws Exception {
		// -6 on a passed result goes to state 17 and then to level 2's quiz; maxPassedLevel and
		// the saved second int both become 2.
		press(-6);
		assertEquals(17, c.state);
		paint();
		assertTrue(waitFor(() -> num("currentLevel") == 2 && num("mode") == 3, 4000));
		assertEquals(2, num("maxPassedLevel"));
		assertEquals(2, savedProgress()[1]);
	}

	@Test
	public void j17_wrongAnswerReplaysOrReturns() throws Exception {
		// After a wrong answer, -7 replays the level from x 40 with a new quiz, while -6 returns
		// to the main menu.
		answer(false);
		walkToMilk();
		assertFalse(c.answerRight);
		press(-7);
		assertTrue(waitFor(() -> num("mode") == 3, 1000));
		assertEquals(40, hero().x);
		answer(false);
		walkToMilk();
		press(-6);
		assertTrue(waitFor(() -> c.state == 4, 3000));
	}

	@Test
	public void j18_progressIsKept() throws Exception {
		assertEquals(2, savedProgress()[1]);
		// Reading the store again must give the same maxPassedLevel.
		GameCanvas.loadProgressFor(c);
		assertEquals(2, num("maxPassedLevel"));
	}

	@Test
	public void j19_continueOffersOnlyOpenLevels() throws Exception {
		choose(1);
		assertEquals(16, c.state);
		paint();
		// In the stage map (state 16) -3 takes currentLevel to 1, and two presses of -4 stop at 2,
		// the highest open level.
		press(-3);
		assertEquals(1, num("currentLevel"));
		press(-4);
		press(-4);
		assertEquals(2, num("currentLevel"));
		press(-5);
		assertEquals(2, c.state);
		assertTrue(waitFor(() -> num("mode") == 3, 4000));
		assertEquals(2, num("currentLevel"));
		answer(true);
		assertTrue(waitFor(() -> c.state == 10, 1000));
		toMenu();
		// Winning level 1 again, below the furthest level, opens nothing new.
		choose(1);
		press(-3);
		press(-5);
		assertTrue(waitFor(() -> c.state == 10, 4000));
		assertEquals(1, num("currentLevel"));
		// Up to five presses of 5 get past level 1's dialog, stopping once the quiz opens.
		for (int i = 0; i < 5 && num("mode") != 3; i++) {
			press(53);
		}
		assertTrue(waitFor(() -> num("mode") == 3, 1000));
		answer(true);
		// The landing dust must end before walking, the same wait openLevel makes.
		assertTrue(waitFor(() -> hero().moveState == 0 && hero().dustFrame == 0, 4000));
		walkToMilk();
		press(-6);
		assertTrue(waitFor(() -> num("currentLevel") == 2 && num("mode") == 3, 4000));
		assertEquals(2, num("maxPassedLevel"));
		assertEquals(2, savedProgress()[1]);
		answer(true);
		toMenu();
	}

	@Test
	public void j20_playWalksStopsClimbsFallsAndRespawns() throws Exception {
		// Walking left falls (moveState 5) and respawns (6) at x 40, landing at y 280; holding
		// right for ten ticks at x 140 must leave it there; climbing to y 220 and walking to x 220
		// ends back on y 280.
		openLevel(6, true);
		walkUntil(-3, () -> hero().moveState == 5, 3000);
		assertTrue(waitFor(() -> hero().moveState == 6 && hero().x == 40, 3000));
		assertTrue(waitFor(() -> hero().moveState == 0 && hero().y == 280, 3000));
		walkUntil(-4, () -> hero().x == 140, 3000);
		hold(-4, 10);
		assertEquals(140, hero().x);
		walkUntil(-1, () -> hero().y == 220, 3000);
		walkUntil(-4, () -> hero().x == 220, 3000);
		assertTrue(waitFor(() -> hero().y == 280 && hero().moveState == 0, 2000));
		assertTrue(((Number) get(c, "elapsedTime")).longValue() > 0);
		paint();
		toMenu();
	}

	@Test
	public void j21_toolsBallAndBlockArePushedIntoPits() throws Exception {
		// In level 13, tools 1 and 2 are a ball and a block; each is pushed right until it drops
		// to y 300, into the pits at columns 140 / 20 = 7 and 220 / 20 = 11.
		openLevel(13, false);
		Entity ball = tools()[1];
		Entity block = tools()[2];
		walkUntil(-4, () -> ball.y == 300, 5000);
		assertEquals(140, ball.x);
		walkUntil(-4, () -> block.y == 300, 5000);
		assertEquals(220, block.x);
		walkToMilk();
		toMenu();
	}

	@Test
	public void j22_toolsPickedUpAndPutDownOpenTheDoor() throws Exception {
		// Walking onto tool 1 at x 160 takes it (not alive, toolHeld[0] 18) while door 0 stays
		// shut; 5 puts it down as type 21, and once it falls to y 300 the door opens.
		openLevel(20, false);
		Entity pickup = tools()[1];
		boolean[] doorOpen = (boolean[]) get(c, "doorOpen");
		walkUntil(-4, () -> hero().x == 160, 5000);
		assertFalse(pickup.alive);
		assertEquals(18, ((int[]) get(c, "toolHeld"))[0]);
		assertFalse(doorOpen[0]);
		assertTrue(waitFor(() -> hero().moveState == 0 && hero().action == 15, 1000));
		press(53);
		assertEquals(21, pickup.type);
		assertTrue(waitFor(() -> pickup.y == 300, 2000));
		assertTrue(waitFor(() -> doorOpen[0], 1000));
		walkToMilk();
		toMenu();
	}

	@Test
	public void j23_toolsMagnetsPushEachOtherApart() throws Exception {
		// Tools 2 and 3 must both end at y 300 by the end of the walk.
		openLevel(9, false);
		Entity magnet23 = tools()[2];
		Entity magnet24 = tools()[3];
		walkToMilk();
		assertEquals(300, magnet23.y);
		assertEquals(300, magnet24.y);
		toMenu();
	}

	@Test
	public void j24_toolsSliderThrowsBackAndHintShows() throws Exception {
		openLevel(7, false);
		Entity slider = tools()[1];
		walkUntil(-3, () -> slider.damage == 2, 3000);
		assertTrue(hero().sliding);
		assertTrue(waitFor(() -> hero().x == 40 && !hero().sliding && slider.damage == 0, 1000));
		walkUntil(-4, () -> hero().x == 240, 5000);
		walkUntil(-1, () -> hero().y == 160, 5000);
		walkUntil(-4, () -> locked(), 5000);
		DialogManager dialog = (DialogManager) get(c, "dialogManager");
		assertEquals(dialog.dialogStarts[6], dialog.current);
		paint();
		walkToMilk();
		toMenu();
	}

	@Test
	public void j25_toolsIceKeepsTheBabySliding() throws Exception {
		openLevel(10, false);
		// After right is let go at x 100 the hero must still slide on to x 240 or beyond.
		walkUntil(-4, () -> hero().x == 100, 3000);
		assertTrue(waitFor(() -> hero().x >= 240, 4000));
		toMenu();
	}

	@Test
	public void j26_toolsRopeBarsBalanceByWeight() throws Exception {
		// After the hint, standing at x 80 sinks bar 2 to y 240 and raises bar 3 to y 120, and
		// after 500 ms both still hold, with the hero at y 220.
		openLevel(16, false);
		Entity left = tools()[2];
		Entity right = tools()[3];
		walkUntil(-4, () -> locked(), 3000);
		while (locked()) {
			press(53);
		}
		walkUntil(-4, () -> hero().x == 80, 3000);
		assertTrue(waitFor(() -> left.y == 240 && right.y == 120, 3000));
		Thread.sleep(500);
		assertEquals(240, left.y);
		assertEquals(220, hero().y);
		walkToMilk();
		toMenu();
	}

	@Test
	public void j27_caughtByTheChaserEndsInTheMainMenu() throws Exception {
		// With no keys pressed the chaser moves down and timeOut comes within 30 s, then the game
		// returns to state 4.
		openLevel(11, false);
		PlayerSprite chaser = (PlayerSprite) get(c, "chaser");
		int startY = chaser.y;
		assertTrue(waitFor(() -> chaser.y > startY, 2000));
		assertTrue(waitFor(() -> ((Boolean) get(c, "timeOut")).booleanValue(), 30000));
		paint();
		assertTrue(waitFor(() -> c.state == 4, 3000));
	}

	@Test
	public void j28_gameFinishesAfterLevelTwentyTwo() throws Exception {
		// After the last level, -6 on the result shows state 18 and key 1 (49) returns to the main
		// menu.
		openLevel(22, true);
		walkToMilk();
		press(-6);
		assertEquals(18, c.state);
		paint();
		press(49);
		assertEquals(4, c.state);
	}

	@Test
	public void j29_exitSavesTheSoundFlagAndQuits() throws Exception {
		// Comes last because -7 here ends the MIDlet: -6 sets promoDialog.state 1, record 2 holds
		// soundOn as true, and -7 leaves GameMIDlet's canvas null.
		choose(7);
		press(-6);
		assertEquals(1, c.promoDialog.state);
		paint();
		RecordStore rs = RecordStore.openRecordStore("GiftedBaby", true);
		assertTrue(new DataInputStream(new ByteArrayInputStream(rs.getRecord(2))).readBoolean());
		rs.closeRecordStore();
		press(-7);
		assertNull(get(GameMIDlet.instance, "canvas"));
	}
}
