/*
 * Runs a four-choice word quiz over the game screen. load() picks one random row of word entries,
 * draws four distinct entries from it as choices and picks one of them as the question; paint()
 * lays out and draws the question panel, the four choice rows and a help strip; onKey() records
 * the pick and whether it matches. After an answer, tick() waits a few ticks, then resumes the
 * game and drops the loaded data, so load() must run before the next paint().
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class QuizPanel {
	private GameCanvas	gameScreen;
	private String		promptText			= "数字键1,2,3,4选择答案后开始";

	private static int	choiceCount			= 4;

	private String questionLine;
	private String[] choices;
	private boolean		answered;
	private int			selectedIndex;
	private int			idleTicks;

	private Image		keyImage, boxImage;

	private String[]	helpLines;

	private int	panelX, panelY, panelWidth, panelHeight;
	private int	rowHeight	= 30;
	private int	topOffset	= 15;
	private int	helpHeight;

	public QuizPanel(GameCanvas gameScreen) {
		this.gameScreen = gameScreen;
		// The prompt lines are computed once here and reused by every paint.
		helpLines = GraphicsUtil.wrapText(promptText, HelpText.smallFont, '|', 240 - 16);
	}

	public final void paint(Graphics g) {
		gameScreen.drawBackground(g);

		int sepIndex = questionLine.indexOf('|');

		// Layout is recomputed on every paint, which also resets panelY after the previous paint
		// advanced it row by row.
		helpHeight = 10 + (helpLines.length * HelpText.fontHeight);
		// Two margins, the question row and four choice rows of fontHeight + 8; with a font height
		// of 12 this gives 30 + 30 + 80 = 140 pixels.
		panelHeight = (topOffset << 1) + rowHeight + ((HelpText.fontHeight + 8) << 2);
		panelY = ((320 - helpHeight - panelHeight) >> 1);
		panelX = 10;
		panelWidth = 240 - (panelX << 1);

		GraphicsUtil.fillPanel(g, 0xBB41465F, panelX, panelY, panelWidth, panelHeight);
		g.setColor(0xffffff);
		g.drawRect(panelX, panelY, panelWidth, panelHeight);

		int j = 0;

		g.setColor(0xffffff);
		panelY += topOffset;
		// Centres the question text, which is the part after '|', on the 240-pixel screen; the box
		// image is right-anchored just left of it.
		j = 240 - HelpText.largeFont.stringWidth(questionLine.substring(sepIndex + 1)) >> 1;
		g.setFont(HelpText.largeFont);
		g.drawImage(boxImage, j - 2, -5 + panelY, Graphics.TOP | Graphics.RIGHT);
		g.drawString(questionLine.substring(sepIndex + 1), j, -5 + panelY, Graphics.TOP | Graphics.LEFT);
		// Drawing the same string again one pixel to the right thickens the strokes.
		g.drawString(questionLine.substring(sepIndex + 1), j + 1, -5 + panelY, Graphics.TOP
				| Graphics.LEFT);

		g.setFont(HelpText.smallFont);
		panelY += rowHeight;
		for (int k = 0; k < choices.length; k++) {
			int inset = 3;
			int choiceHeight = HelpText.fontHeight + 4;
			int keyHeight = keyImage.getHeight() >> 1;

			g.setColor(0x6ADEE8);
			g.fillRoundRect(panelX + 8, panelY, (panelWidth - 16), choiceHeight, 16, 16);

			g.setColor(0xff);
			g.drawRoundRect(panelX + 8 + inset + 1, panelY + 1, (panelWidth - 22) - 2,
					choiceHeight - 2, 16, 16);
			g.setColor(0xffffff);
			g.drawRoundRect(panelX + 8 + inset + 2, panelY + 2, (panelWidth - 22) - 4,
					choiceHeight - 4, 16, 16);
			g.setColor(0xff);
			g.drawRoundRect(panelX + 8 + inset + 3, panelY + 3, (panelWidth - 22) - 6,
					choiceHeight - 6, 16, 16);

			// The answered row is drawn in red and passes keyHeight where other rows pass 0 to
			// drawClip, keyHeight being half the key image's height.
			if (answered && k == selectedIndex) {
				g.setColor(0xff0000);
				g.drawString((k + 1) + ":" + choices[k], panelX + 8 + 5 + inset, panelY + 3,
						Graphics.LEFT | Graphics.TOP);
				GraphicsUtil.drawClip(g, keyImage, panelX + 130 + 8 + 5 + inset
						+ keyImage.getWidth(), (panelY + 3) + 6, Graphics.LEFT | Graphics.TOP, 0, keyHeight,
						keyImage.getWidth(), keyHeight);
			} else {
				g.setColor(0xff);
				g.drawString((k + 1) + ":" + choices[k], panelX + 8 + 5 + inset, panelY + 3,
						Graphics.LEFT | Graphics.TOP);
				GraphicsUtil.drawClip(g, keyImage, panelX + 130 + 8 + 5 + inset
						+ keyImage.getWidth(), (panelY + 3) + 6, Graphics.LEFT | Graphics.TOP, 0, 0,
						keyImage.getWidth(), keyHeight);
			}

			// Advances by the row height plus a 4-pixel gap, which matches the fontHeight + 8 per
			// row counted in panelHeight.
			panelY += choiceHeight + 4;
		}

		// The help strip is pinned to the bottom of the 320-pixel screen with the height worked
		// out above.
		GraphicsUtil.fillPanel(g, 0xBB41465F, 0, 320 - helpHeight, 240, helpHeight);
		g.setColor(0xffffff);
		g.drawRect(0, 320 - helpHeight, 240, helpHeight);

		j = 320 - helpHeight;
		j -= 3;

		for (int k = 0; k < helpLines.length; k++)
			g.drawString(helpLines[k], 8, j + 5 + (k * HelpText.fontHeight), Graphics.LEFT
					| Graphics.TOP);
	}

	public final void onKey(int keyCode) {
		switch (keyCode) {
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM4: {

				// Keys 1 to 4 map to choice indices 0 to 3, e.g. KEY_NUM3 gives index 2.
				selectedIndex = Math.abs(keyCode - Canvas.KEY_NUM1);
				
				gameScreen.chosenWord = choices[selectedIndex];
				// Correct when the chosen word equals the part of the question line before '|'; a
				// later key press before tick() resumes replaces both the pick and the result.
				gameScreen.answerRight = gameScreen.chosenWord.equals(questionLine.substring(0, questionLine.indexOf('|')));
				
				answered = true;
				break;
			}
		}
	}

	public final void load() {
		ResourceLoader loader = ResourceLoader.getInstance();

		String[] word = loader.readRandomRow("/wordRes.dat");
		// Four distinct positions in the row, so no choice appears twice; each entry must contain
		// '|'.
		int[] indices = ResourceLoader.pickDistinctIndices(0, word.length, choiceCount);
		choices = new String[indices.length];
		for (int i = 0; i < indices.length; ++i) {
			String text = word[indices[i]];
			choices[i] = text.substring(0, text.indexOf('|'));
		}
		// The question is one of the four chosen entries, so exactly one choice is correct unless
		// the row repeats a word.
		gameScreen.questionText = questionLine = word[indices[ResourceLoader.nextIndex(0,
				choices.length)]];

		idleTicks = 0;
		answered = false;

		keyImage = GraphicsUtil.loadImage("/key.png");
		boxImage = GraphicsUtil.loadImage("/box.png");
	}

	public final void tick() {
		if (answered) {
			++idleTicks;
			// Resumes on the sixth tick after an answer, then releases the choices and images.
			if (idleTicks > 5) {
				gameScreen.resumeGame();

				choices = null;
				keyImage = null;
				boxImage = null;
			}
		}
	}

}
