/*
 * Runs the start-up sequence on the game canvas. runIntro shows the logo for about two seconds,
 * then waits on a sound prompt until handleKey answers it. It then steps through animSequence,
 * repainting once per row. paint draws whichever phase the static flags select, checked in the
 * order introPhase, showingIntro, animating. The flags and sequenceIndex are static, and
 * sequenceIndex only grows. Afterwards the images are dropped, the canvas's startGame is called,
 * and the thread waits until the canvas runs before switching to the main menu.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class SplashScreen {
	private int screenWidth;
	private int screenHeight;
	private GameCanvas gameCanvas;
	static private boolean playSound = true;
	static private boolean showingIntro = true;
	static private boolean animating = true;
	static private boolean introPhase = true;
	private Image gameLogo;
	private Image soundAsk;
	private long lastFrameTime = 0;
	static private int frameDelay = 40;
	private Image logoPart1 = null;
	private Image logoPart2 = null;
	private Image background = null;
	private Image[] logoFrames;
	static private int sequenceIndex = 0;
	
	/**
	 * Centre x of the three logo columns, in the 176×208 animation area.
	 */
	private int[] columnX = {35, 88, 140};
	private int[] yOffsets = {16, 12, 2, -8, -12};
	private int[] offsets = {16, 14, 5, 1, -3, -2, 2};
	private int[] animKeys = { 18, 15, -2, 0};
	/**
	 * Image index -1 leaves the column empty. Index 3 is drawn at column 0's x and index 4 at
	 * column 2's x. For index 5, the paired value is matched against animKeys to pick logoPart1,
	 * logoFrames[5] or logoPart2, and key 0 draws nothing. For example, row {-1,18,5,15,-1,18,40}
	 * draws only logoFrames[5] at (88,100).
	 */
	private int[][] animSequence = {
		// image and y offset for each of the three columns, then delay in ms
		{2, offsets[6], 0, offsets[6], 1, offsets[6], 500},
		{2, offsets[2], 0, offsets[2], 1, offsets[2], frameDelay},
		{2, offsets[1], 0, offsets[1], 1, offsets[1], frameDelay},
		{2, offsets[0], 0, offsets[0], 1, offsets[0], frameDelay, 2},
		{-1, animKeys[0], -1, animKeys[0], -1, animKeys[0], frameDelay},
		{-1, animKeys[0], 5, animKeys[0], -1, animKeys[0], frameDelay},
		{-1, animKeys[0], 5, animKeys[1], -1, animKeys[0], frameDelay},
		{-1, animKeys[0], 5, animKeys[2], -1, animKeys[0], frameDelay},
		{-1, animKeys[0], 5, animKeys[3], -1, animKeys[0], frameDelay},
		{-1, animKeys[0], 5, animKeys[0], -1, animKeys[0], frameDelay},
		{-1, animKeys[0], 5, animKeys[1], 5, animKeys[0], frameDelay, 1},
		{-1, animKeys[0], 5, animKeys[2], 5, animKeys[1], frameDelay},
		{5, animKeys[0], 5, animKeys[3], 5, animKeys[2], frameDelay},
		{5, animKeys[1], 5, animKeys[0], 5, animKeys[3], frameDelay},
		{5, animKeys[2], 5, animKeys[1], 5, animKeys[0], frameDelay},
		{5, animKeys[3], 5, animKeys[2], 5, animKeys[1], frameDelay},
		{5, animKeys[0], 5, animKeys[3], 5, animKeys[2], frameDelay},
		{5, animKeys[1], 5, animKeys[0], 5, animKeys[3], frameDelay},
		{5, animKeys[2], 2, offsets[0], 5, animKeys[0], frameDelay},
		{5, animKeys[3], 2, offsets[1], 5, animKeys[1], frameDelay},
		{5, animKeys[0], 2, offsets[2], 5, animKeys[2], frameDelay},
		{5, animKeys[1], 2, offsets[3], 5, animKeys[3], frameDelay},
		{5, animKeys[2], 2, offsets[4], 5, animKeys[0], frameDelay},
		{5, animKeys[3], 2, offsets[5], 5, animKeys[1], frameDelay},
		{3, offsets[0], 2, offsets[6], 5, animKeys[2], frameDelay},
		{3, offsets[1], 2, offsets[6], 5, animKeys[3], frameDelay},
		{3, offsets[2], 2, offsets[6], 5, animKeys[0], frameDelay},
		{3, offsets[3], 2, offsets[6], 5, animKeys[1], frameDelay},
		{3, offsets[4], 2, offsets[6], 5, animKeys[2], frameDelay},
		{3, offsets[5], 2, offsets[6], 5, animKeys[3], frameDelay},
		{4, offsets[0], 2, offsets[6], 3, offsets[6], frameDelay},
		{4, offsets[1], 2, offsets[6], 3, offsets[6], frameDelay},
		{4, offsets[2], 2, offsets[6], 3, offsets[6], frameDelay},
		{4, offsets[6], 2, offsets[6], 3, offsets[6], 1000}
	};

	public SplashScreen(GameCanvas gameCanvas) {
		this.gameCanvas = gameCanvas;
		this.screenWidth = 240;
		this.screenHeight = 320;
		loadImages();
	}

	/**
	 * Answered only after the logo phase. -6 turns sound on for both the splash and the canvas,
	 * and -7 turns it off. Either key ends the prompt loop in runIntro and starts the animation.
	 */
	public final void handleKey(int key) {
		if (showingIntro && !introPhase) {
			if (key == -6) {
				playSound = true;
				animating = true;
				showingIntro = false;
				gameCanvas.soundOn = true;
			} else if (key == -7) {
				playSound = false;
				animating = true;
				showingIntro = false;
			}
		}
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0x00000000);
		g.fillRect(0, 0, screenWidth, screenHeight);

		if (introPhase) {
			g.drawImage(gameLogo, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		} else if (showingIntro) {
			g.drawImage(gameLogo, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(soundAsk, 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
		} else if (animating) {
			g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
			// Centres a 176×208 drawing area: on 240×320 the shift is 32 across and 56 down.
			g.translate((screenWidth - 176) >> 1, (screenHeight - 208) >> 1);
			g.drawImage(background, 0, 0, 0);
			for (int i = 0; i < 3; i++) {
				if (animSequence[sequenceIndex][i << 1] != -1) {
					int x = columnX[i];
					if (animSequence[sequenceIndex][i << 1] == 3) {
						x = columnX[0];
					} else if (animSequence[sequenceIndex][i << 1] == 4) {
						x = columnX[2];
					}
					if (animSequence[sequenceIndex][i << 1] == 5) {
						// Image-5 parts in columns 1 and 2 sit one pixel further left.
						int[] xa = {0, -1, -1};
						if (animSequence[sequenceIndex][(i << 1) + 1] == animKeys[0]) {
							g.drawImage(logoPart1, x + xa[i], 73, Graphics.TOP | Graphics.HCENTER);
						} else if (animSequence[sequenceIndex][(i << 1) + 1] == animKeys[1]) {
							g.drawImage(logoFrames[animSequence[sequenceIndex][i << 1]], x, 100, Graphics.HCENTER | Graphics.VCENTER);
						} else if (animSequence[sequenceIndex][(i << 1) + 1] == animKeys[2]) {
							g.drawImage(logoPart2, x + xa[i], 72, Graphics.TOP | Graphics.HCENTER);
						}
					} else {
						// Other images are centred on the column x, at a baseline y of 100 plus
						// the row's offset.
						g.drawImage(logoFrames[animSequence[sequenceIndex][i << 1]], x, animSequence[sequenceIndex][(i << 1) + 1] + 100, Graphics.HCENTER | Graphics.VCENTER);
					}
				}
			}
			// Undoes the translate above with fixed numbers, so the two must change together.
			g.translate(-32, -56);
		} else {
			g.setColor(0x00000000);
			g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
		}
	}

	private synchronized void finishLoad() {
	}

	/**
	 * Blocks the calling thread until the splash has played. The prompt loop ends only when
	 * handleKey runs from another thread.
	 */
	public final void runIntro() {
		try {
			int total = 0;
			while (introPhase) {
				total++;
				this.gameCanvas.repaint();
				this.gameCanvas.serviceRepaints();
				Thread.sleep(100);
				// Twenty passes of 100 ms keep the logo up for about two seconds.
				if (total == 20)
					introPhase = false;
			}
			while (showingIntro) {
				this.gameCanvas.repaint();
				this.gameCanvas.serviceRepaints();
				Thread.sleep(200);
			}
			while (animating) {
				// Sound starts once, on the first row, by taking the player through realize,
				// prefetch and start. Any failure is swallowed, so the animation still plays.
				if (sequenceIndex == 0 && playSound) {
					SoundClip logoSound = new SoundClip("/logo/sound1.mp3", 1, "audio/mpeg");
					try {
						if (logoSound.player.getState() == Player.UNREALIZED) {
							logoSound.player.realize();
						}
						if (logoSound.player.getState() == Player.REALIZED) {
							logoSound.player.prefetch();
						}
						if (logoSound.player.getState() == Player.PREFETCHED) {
							logoSound.player.start();
						}
					} catch (Exception e) {}
					gameCanvas.soundOn = playSound;
				}
				this.gameCanvas.repaint();
				this.gameCanvas.serviceRepaints();
				// Sleeps the row's own delay; for example, the first row waits 500 ms.
				Thread.sleep(animSequence[sequenceIndex][6]);
				sequenceIndex++;
				long diff;
				// The gap is measured from the previous pass and already includes that row's
				// sleep. The first pass skips the check because lastFrameTime is still 0.
				if (lastFrameTime != 0) {
					diff = System.currentTimeMillis() - lastFrameTime;
					if (diff < frameDelay) {
						Thread.sleep(frameDelay - diff);
					}
				}
				lastFrameTime = System.currentTimeMillis();
				// Ending at the table length keeps sequenceIndex in range for paint.
				if (sequenceIndex >= animSequence.length) {
					animating = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even after an exception, so the game starts even if the splash fails. This
			// thread polls every 200 ms until the canvas reports running.
			finishLoad();
			releaseImages();
			this.gameCanvas.startGame();
			while (!this.gameCanvas.running) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			this.gameCanvas.state = GameCanvas.STATE_MAINMENU;
		}
	}

	/**
	 * Loads in order, and an exception only prints, so every image after the failing one stays
	 * null.
	 */
	private void loadImages() {
		try {
			this.soundAsk = Image.createImage("/logo/soundAsk.png");
			this.gameLogo = Image.createImage("/logo/gameLogo.png");
			this.background = Image.createImage("/logo/bg.png");
			logoFrames = new Image[6];
			for (int i = 0; i < 6; i++) {
				this.logoFrames[i] = Image.createImage("/logo/logo" + i + ".png");
			}
			this.logoPart1 = Image.createImage("/logo/logo51.png");
			this.logoPart2 = Image.createImage("/logo/logo52.png");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dropping the references lets the splash images be garbage collected.
	 */
	private void releaseImages() {
		this.gameLogo = null;
		this.soundAsk = null;
		this.background = null;
		this.logoFrames = null;
		this.logoPart1 = null;
		this.logoPart2 = null;
	}
}
