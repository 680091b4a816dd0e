package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import main.GameMIDlet;

import org.microemu.app.Headless;

/**
 * Boots MicroEmulator headless once per test JVM and lets it start main.GameMIDlet, then presses
 * keys and reads the canvas's fields as the game's own thread moves them.
 */
final class Phone {
	static GameCanvas canvas;

	static synchronized GameCanvas boot() throws Exception {
		if (canvas == null) {
			Headless.main(new String[]{"--resizableDevice", "240", "320", "--appclassloader", "system", "main.GameMIDlet"});
			long end = System.currentTimeMillis() + 20000;
			while (canvas == null && System.currentTimeMillis() < end) {
				Thread.sleep(50);
				if (GameMIDlet.instance != null) {
					canvas = (GameCanvas) Display.getDisplay(GameMIDlet.instance).getCurrent();
				}
			}
		}
		return canvas;
	}

	static void press(int key) throws Exception {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
		Thread.sleep(30);
	}

	/** Presses the key and holds it for the given number of 100 ms ticks. */
	static void hold(int key, int ticks) throws Exception {
		canvas.keyPressed(key);
		Thread.sleep(ticks * 100L);
		canvas.keyReleased(key);
	}

	static Object get(Object target, String name) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}

	static int num(String name) throws Exception {
		return ((Number) get(canvas, name)).intValue();
	}

	interface Check {
		boolean ok() throws Exception;
	}

	static boolean waitFor(Check check, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (check.ok()) {
				return true;
			}
			Thread.sleep(20);
		}
		return check.ok();
	}

	/** Paints one frame off-screen, so a screen that throws fails the test. */
	static void paint() {
		Image image = Image.createImage(240, 320);
		canvas.paint(image.getGraphics());
	}

	static Mover hero() throws Exception {
		return (Mover) get(canvas, "hero");
	}

	static Entity[] tools() throws Exception {
		return (Entity[]) get(canvas, "tools");
	}

	/** Holds the key until the check holds or the time runs out, then lets it go. */
	static boolean walkUntil(int key, Check check, long millis) throws Exception {
		canvas.keyPressed(key);
		boolean ok = waitFor(check, millis);
		canvas.keyReleased(key);
		return ok;
	}

	/** Presses the number of the right or of a wrong choice in the open quiz. */
	static void answer(boolean right) throws Exception {
		Object quiz = get(canvas, "quizPanel");
		String question = (String) get(quiz, "questionLine");
		String[] choices = (String[]) get(quiz, "choices");
		String letter = question.substring(0, question.indexOf('|'));
		int pick = 0;
		while (choices[pick].equals(letter) != right) {
			pick++;
		}
		press(49 + pick);
		waitFor(() -> num("mode") == 1, 3000);
	}

	/**
	 * Stores the progress record as a save would, opens the level from Continue's stage map and
	 * answers its quiz right or wrong.
	 */
	static void openLevel(int level, boolean right) throws Exception {
		javax.microedition.rms.RecordStore rs = javax.microedition.rms.RecordStore.openRecordStore("GiftedBaby", true);
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
		out.writeInt(level);
		out.writeInt(22);
		rs.setRecord(1, bytes.toByteArray(), 0, 8);
		rs.closeRecordStore();
		set(canvas, "selectedIndex", Integer.valueOf(0));
		press(-2);
		press(-5);
		waitFor(() -> canvas.state == 16, 2000);
		press(-5);
		waitFor(() -> num("mode") == 3, 8000);
		answer(right);
		waitFor(() -> canvas.state == 10 && hero().moveState == 0 && hero().dustFrame == 0, 4000);
	}
}
