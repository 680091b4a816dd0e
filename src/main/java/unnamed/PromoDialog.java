/*
 * Shows a three-page exit flow on a 240×320 screen: paint draws the page picked by state, and
 * handleKey moves between pages. On page 0, key -6 has the canvas save and release, loads the
 * promo image and repaints straight into page 1. Key -7 on page 0 hides the dialog. On page 1, -6
 * opens the games link through GameMIDlet and -7 quits. Page 2 draws a warning that the link exits
 * the game; its -7 only hides the dialog.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.GameMIDlet;

public final class PromoDialog {
	public boolean visible;
	byte state;
	
	private Image promoImage;
	private GameCanvas canvas;
	
	public PromoDialog(GameCanvas canvas) {
		this.canvas = canvas;
	}
	
	public final void paint(Graphics g) {
		g.setFont(HelpText.smallFont);
		switch (state) {
		case 0:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0x00FFFF00);
			g.drawString("确定要退出吗？", 120, 160, Graphics.TOP | Graphics.HCENTER);
			g.drawString("确定", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("取消", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 1:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			// promoImage is loaded only when leaving page 0, so page 1 depends on that step having
			// run first.
			g.drawImage(promoImage, (240 - promoImage.getWidth()) >> 1, (320 - promoImage.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(0x00FFFF00);
			g.drawString("更多精彩游戏", 120, 64, Graphics.TOP | Graphics.HCENTER);
			g.drawString("尽在游戏频道", 120, 128, Graphics.TOP | Graphics.HCENTER);
			g.drawString("wap.games.example", 120, 192, Graphics.TOP | Graphics.HCENTER);
			g.drawString("确认", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("取消", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		case 2:
			g.setColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(0x00FFFF00);
			g.drawString("进入更多游戏", 120, 64, Graphics.TOP | Graphics.HCENTER);
			g.drawString("会退出游戏", 120, 128, Graphics.TOP | Graphics.HCENTER);
			g.drawString("是否继续？", 120, 192, Graphics.TOP | Graphics.HCENTER);
			g.drawString("确定", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("取消", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
			break;
		}
	}
	
	public final void handleKey(int key) {
		switch (state) {
		case 0:
			switch (key) {
			case -6:
				canvas.saveAndRelease();
				promoImage = GraphicsUtil.loadImage("/logo/last.png");
				state = 1;
				// Servicing the repaint at once puts page 1 on screen before the next key is
				// handled.
				canvas.repaint();
				canvas.serviceRepaints();
				break;
			case -7:
				visible = false;
				break;
			}
			break;
		case 1:
			switch (key) {
			case -6:
				GameMIDlet.instance.launchUrl("http://more.games.example/go", true);
				break;
			case -7:
				GameMIDlet.instance.quit();
				break;
			}
			break;
		case 2:
			switch (key) {
			case -6:
				GameMIDlet.instance.launchUrl("http://more.games.example/go", true);
				break;
			case -7:
				visible = false;
				break;
			}
			break;
		}
	}
}
