import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One image with sets of frames; a frame is a region sx, sy, w, h of the image drawn at x + ox,
 * y + oy.
 */
public class Sprite {
	/* the tile layer LevelState.drawTiles draws, -1 for all */
	public static int currentLayer = -1;
	public Image image;
	public short[][] frames;
	public void load(DataInputStream f) throws Exception {
		byte[] png = new byte[f.readInt()];
		f.readFully(png);
		image = Image.createImage(png, 0, png.length);
		frames = new short[f.readByte()][];
		for (int s = 0; s < frames.length; s++) {
			frames[s] = new short[f.readByte() * 6];
			for (int n = 0; n < frames[s].length; n++) {
				frames[s][n] = f.readShort();
			}
		}
	}
	/* frame is taken modulo the set's frame count; flip mirrors the frame about x */
	public void draw(Graphics g, int set, int frame, int x, int y, boolean flip) {
		short[] fr = frames[set];
		int i = (frame % (fr.length / 6)) * 6;
		int w = fr[i + 2];
		GameView.drawSprite(g, image, fr[i], fr[i + 1], w, fr[i + 3],
				flip ? x - fr[i + 4] - w : x + fr[i + 4], y + fr[i + 5], 20, flip ? 4 : 0);
	}
	public void release() {
		image = null;
		frames = null;
	}
}
