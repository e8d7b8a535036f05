/**
 * The play area, its camera in level pixels, and the level's restorable state: liveData and
 * checkpointData hold hero x, y, then per object class, x, y, alive (1 or 0), in level pixels.
 */
public class Display {
	public static int width = 240;
	public static int height = 208;
	public static int x, y;
	public static int[] liveData, checkpointData;
	public static void init(int x0, int y0, boolean clear) {
		x = x0;
		y = y0;
		if (clear) {
			liveData = null;
			checkpointData = null;
		}
	}
	/* the scene read by LevelState.readScene becomes the live state and the first checkpoint */
	public static void loadLevel(int lvl) {
		int[] start = LevelState.startData;
		liveData = new int[start.length];
		checkpointData = new int[start.length];
		System.arraycopy(start, 0, liveData, 0, start.length);
		System.arraycopy(start, 0, checkpointData, 0, start.length);
	}
}
