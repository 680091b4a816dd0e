/*
 * Hosts the game as a MIDlet: the constructor publishes itself in the static instance and builds
 * the canvas, startApp shows it, and pauseApp passes pauses on to it.
 */
package main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class GameMIDlet extends MIDlet {
	private GameCanvas canvas = null;
	private Display display = null;
	public static GameMIDlet instance;
	
	public GameMIDlet() {
		instance = this;
		canvas = new GameCanvas();
		display = Display.getDisplay(this);
	}

	protected void startApp() {
		display.setCurrent(canvas);
	}

	protected void pauseApp() {
		if (canvas != null)
			canvas.hideNotify();
	}
	
	protected void destroyApp(boolean unconditional) {}
	
	/**
	 * Clears the canvas first, so a later pauseApp call skips hideNotify.
	 */
	public final void quit() {
		canvas = null;
		destroyApp(false);
		notifyDestroyed();
	}

	public final void launchUrl(String url, boolean exit) {
		// The finally block quits whether or not the platform accepts the request.
		try {
			/* 发送请求 */
			platformRequest(url);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			quit();
		}
	}
}
