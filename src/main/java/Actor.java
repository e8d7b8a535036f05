import javax.microedition.lcdui.Graphics;

/**
 * A moving thing of the level. posX, posY are level pixels << 8 at the feet centre; vx, vy are
 * its speed in the same units per frame.
 */
public class Actor {
	public static int lastClock;
	/*
	 * Class rows: [0] animation, [1] y offset from the feet to the middle, [2] half width, [3]
	 * height, [4] walk speed, [5] jump speed, [8] x offset to the middle. 0 hero, 1 walking enemy,
	 * 12 checkpoint burst.
	 */
	public static final int[][] classes = new int[13][];
	static {
		classes[0] = new int[] { 1, -8, 6, 16, 0x400, 0xa00, 0, 0, 0 };
		classes[1] = new int[] { 2, -7, 7, 14, 0x180, 0, 0, 0, 0 };
		classes[12] = new int[] { 3, 0, 16, 32, 0, 0, 0, 0, 0 };
	}
	public int posX, posY, vx, vy;
	public int[] params;
	public int classId, status, mode, action, frame;
	public boolean flip, onGround;
	public void setClassId(int id) {
		classId = id;
		params = classes[id];
		setMode(0);
	}
	/* modes: 0 stand, 1 walk, 2 in the air; each shows the animation set of its number */
	public void setMode(int m) {
		if (m == 0) {
			vx = 0;
		}
		if (mode != m) {
			mode = m;
			setAction(m);
		}
	}
	public void setAction(int a) {
		action = a;
		frame = 0;
	}
	public void advanceFrame() {
		frame++;
	}
	public void draw(Graphics g) {
		LevelState.animations[params[0]].draw(g, action, frame, (posX >> 8) - Display.x,
				(posY >> 8) - Display.y, flip);
	}
}
