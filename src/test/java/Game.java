import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Starts the game in MicroEmulator inside the test JVM and reaches the running MIDlet's copy of
 * the game classes, which its own class loader holds.
 */
public class Game {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	public static ClassLoader loader;
	public static Object view;

	/* starts the MIDlet and answers the sound prompt with left soft (sound on) */
	public static void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320",
				"--appclasspath", "target/classes", "CMIDlet" });
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		loader = midlet.getClass().getClassLoader();
		javax.microedition.lcdui.Display display = javax.microedition.lcdui.Display.getDisplay(midlet);
		waitFor(() -> display.getCurrent() != null, 5000);
		view = display.getCurrent();
	}

	public static Field field(String cls, String name) throws Exception {
		return Class.forName(cls, true, loader).getField(name);
	}

	public static Object get(String cls, String name) throws Exception {
		return field(cls, name).get(null);
	}

	public static int num(String cls, String name) throws Exception {
		return ((Number) get(cls, name)).intValue();
	}

	public static int at(String cls, String name, int i) throws Exception {
		return ((Number) Array.get(get(cls, name), i)).intValue();
	}

	public static void set(String cls, String name, Object value) throws Exception {
		field(cls, name).set(null, value);
	}

	public static int screen() throws Exception {
		return num("GameView", "screenState");
	}

	/* the hero's field, such as posX */
	public static int hero(String name) throws Exception {
		Object hero = get("LevelState", "hero");
		return hero.getClass().getField(name).getInt(hero);
	}

	public static void setHero(String name, int value) throws Exception {
		Object hero = get("LevelState", "hero");
		hero.getClass().getField(name).setInt(hero, value);
	}

	public static void key(String method, int code) throws Exception {
		view.getClass().getMethod(method, int.class).invoke(view, code);
	}

	/* a press held for two frames, as a person's is */
	public static void press(int code) throws Exception {
		key("keyPressed", code);
		Thread.sleep(200);
		key("keyReleased", code);
		Thread.sleep(100);
	}

	public static void hold(int code, long ms) throws Exception {
		key("keyPressed", code);
		Thread.sleep(ms);
		key("keyReleased", code);
	}

	public static boolean waitFor(BooleanSupplier done, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	public static boolean waitScreen(int s, long ms) throws Exception {
		return waitFor(() -> {
			try {
				return screen() == s;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, ms);
	}
}
