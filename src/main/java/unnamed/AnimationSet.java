package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of equal frames in one row and the frames of each action. The data file holds, as
 * ints: the frame width and height, the anchor point inside a frame that draw places at (x, y),
 * the action count, then for each action its frame count and that many frame ids (sheet columns).
 */
public final class AnimationSet {
	private Image image;
	private int frameWidth, frameHeight, anchorX, anchorY;
	private int[][] actions;

	public AnimationSet(String dataPath, String imagePath) {
		try {
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(dataPath));
			frameWidth = in.readInt();
			frameHeight = in.readInt();
			anchorX = in.readInt();
			anchorY = in.readInt();
			actions = new int[in.readInt()][];
			for (int i = 0; i < actions.length; i++) {
				actions[i] = new int[in.readInt()];
				for (int j = 0; j < actions[i].length; j++) {
					actions[i][j] = in.readInt();
				}
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		image = GraphicsUtil.loadImage(imagePath);
	}

	public final int frameOf(int action, int frameInAction) {
		return actions[action][frameInAction];
	}

	public final void draw(Graphics g, int x, int y, int frameId) {
		GraphicsUtil.drawClip(g, image, x - anchorX, y - anchorY, Graphics.TOP | Graphics.LEFT, frameId * frameWidth, 0,
				frameWidth, frameHeight);
	}
}
