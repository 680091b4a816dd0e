package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The story lines, shown one at a time in a box at the bottom of the screen. Dialog k runs from
 * dialogStarts[k] up to dialogStarts[k + 1]. Dialog 0 opens level 1 and dialog 1 is empty; the
 * others are the hints of levels 2, 3, 4, 5, 7, 9, 14, 16, 17 and 18.
 */
public final class DialogManager {
	private static final String[] lines = {
			"妈妈：宝宝，奶瓶在前面等你哦！",
			"宝宝：我饿了，我要喝奶！",
			"妈妈：先选出正确的字母，再走到奶瓶那里。",
			"妈妈：按方向键走路，遇到梯子可以爬上爬下。",
			"宝宝：好的，我来啦！",
			"妈妈：圆球挡路了？走过去就能把它推开。",
			"妈妈：箱子也能推，把它推进坑里就能走过去。",
			"妈妈：碰到小玩具就把它拿起来，按5键放下。",
			"宝宝：放下的玩具可以当箱子用！",
			"妈妈：冰面很滑，走上去就停不下来。",
			"妈妈：弹簧挡路了，用力推它。",
			"妈妈：两块磁铁碰到一起会互相推开。",
			"妈妈：踩住按钮，同色的门就会打开。",
			"妈妈：两边吊板一样重就不动，重的一边会往下沉。",
			"宝宝：我站上去，这边就会下降！",
			"妈妈：站到吊板上，就能降到下面去。",
			"妈妈：小心怪兽，被它抓到就要重来。",
			"宝宝：我要快点走到奶瓶那里！",
	};

	public int[] dialogStarts = {0, 5, 5, 6, 7, 9, 10, 11, 12, 13, 15, 16, 18};
	public int current;
	private int end;
	private GameCanvas canvas;

	public DialogManager(GameCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Starts the dialog that begins at line start.
	 */
	public final void show(int start) {
		current = start;
		end = start;
		for (int k = dialogStarts.length - 1; k >= 0 && dialogStarts[k] > start; k--) {
			end = dialogStarts[k];
		}
	}

	/**
	 * Moves to the next line; false once the dialog has ended, with current at its end.
	 */
	public final boolean advance() {
		if (current < end) {
			current++;
		}
		return current < end;
	}

	public final void paint(Graphics g) {
		String line = lines[current];
		int boxY = 320 - canvas.dialogImage.getHeight();
		g.setClip(0, 0, 240, 320);
		g.drawImage(canvas.dialogImage, 0, boxY, Graphics.TOP | Graphics.LEFT);
		// The speaker's picture stands on the box, the baby for his own lines.
		if (line.startsWith("宝宝")) {
			g.drawImage(canvas.faceImage, 4, boxY, Graphics.BOTTOM | Graphics.LEFT);
		} else {
			g.drawImage(canvas.motherImage, 236, boxY, Graphics.BOTTOM | Graphics.RIGHT);
		}
		g.setFont(HelpText.smallFont);
		g.setColor(0);
		String[] rows = GraphicsUtil.wrapText(line, HelpText.smallFont, '|', 240 - 20);
		for (int i = 0; i < rows.length; i++) {
			g.drawString(rows[i], 10, boxY + 8 + i * HelpText.lineHeight, Graphics.TOP | Graphics.LEFT);
		}
	}
}
