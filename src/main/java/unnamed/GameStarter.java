package unnamed;

/**
 * Runs at the end of the splash: reads the saved progress and loads the main menu's images, then
 * sets running, which SplashScreen waits for before it shows the main menu.
 */
public final class GameStarter implements Runnable {
	private GameCanvas canvas;

	public GameStarter(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public void run() {
		GameCanvas.loadProgressFor(canvas);
		GameCanvas.loadMenuResFor(canvas);
		canvas.running = true;
	}
}
