/**
 * Key bits: presses are kept as pending until the next frame's update, so a key pressed and
 * released between two frames is still seen once.
 */
public class Input {
	public static int keyState;
	public static int lastState;
	public static int pending;
	public static int pressed;
	public static int keyMask(int keyCode) {
		switch (keyCode) {
		case -1:
		case '2':
			return 1;
		case -2:
		case '8':
			return 2;
		case -3:
		case '4':
			return 4;
		case -4:
		case '6':
			return 8;
		case '0':
			return 0x10;
		case '*':
			return 0x20;
		case '#':
			return 0x40;
		case '1':
			return 0x100;
		case '3':
			return 0x200;
		case '7':
			return 0x400;
		case '9':
			return 0x800;
		case -6:
			return 4096;
		case -7:
			return 8192;
		case -5:
		case '5':
			return 16384;
		default:
			return 0;
		}
	}
	public static synchronized void applyKeys(int state) {
		pending |= state & ~lastState;
		lastState = state;
	}
	public static synchronized void update() {
		pressed = pending;
		pending = 0;
	}
	public static boolean isPressed(int mask) {
		return (pressed & mask) != 0;
	}
	public static boolean anyKeyPressed() {
		return pressed != 0;
	}
	public static synchronized void reset() {
		keyState = 0;
		lastState = 0;
		pending = 0;
		pressed = 0;
	}
}
