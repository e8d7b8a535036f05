import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * Starts the game in MicroEmulator inside the test JVM and reaches the running MIDlet's copy of
 * the game classes, which its own class loader holds. Keys and changes of the game's state go in
 * on the emulator's event thread, between two paints, as the emulator sends keys.
 */
public class Game {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	public static MIDlet midlet;
	public static Object view;

	public interface Check {
		boolean ok() throws Exception;
	}

	public interface Action {
		void run() throws Exception;
	}

	/* starts the MIDlet and waits for the sound prompt */
	public static void start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclasspath",
				"target/classes", "CMIDlet" });
		attach(null);
	}

	/* after the MIDlet has ended: starts it again in the same emulator, with the same record stores */
	public static void restart() throws Exception {
		// The ended MIDlet hands the display to the emulator's launcher, then its context is
		// dropped; starting before that would let the launcher cover the new game.
		until(() -> MIDletBridge.getMIDletContext(midlet) == null);
		Field f = Common.class.getDeclaredField("instance");
		f.setAccessible(true);
		((Common) f.get(null)).initMIDlet(true);
		attach(midlet);
	}

	static void attach(MIDlet old) throws Exception {
		until(() -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet() != old
				&& javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
		midlet = MIDletBridge.getCurrentMIDlet();
		view = javax.microedition.lcdui.Display.getDisplay(midlet).getCurrent();
		until(() -> screen() == 0 && num("frameTick") > 11);
	}

	public static Class<?> type(String cls) throws Exception {
		return Class.forName(cls, true, midlet.getClass().getClassLoader());
	}

	/* a static field, "Class.name" or a GameView field's "name" */
	public static Field field(String name) throws Exception {
		int dot = name.indexOf('.');
		return dot < 0 ? type("GameView").getField(name) : type(name.substring(0, dot)).getField(name.substring(dot + 1));
	}

	public static Object get(String name) throws Exception {
		Field f = field(name);
		return f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : view);
	}

	public static int num(String name) throws Exception {
		Object v = get(name);
		return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
	}

	public static int at(String name, int i) throws Exception {
		return ((Number) Array.get(get(name), i)).intValue();
	}

	public static void set(String name, Object value) throws Exception {
		onEvent(() -> field(name).set(null, value));
	}

	/* runs the action on the event thread, which paints the game, and waits for it */
	public static void onEvent(Action action) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		Exception[] failure = new Exception[1];
		javax.microedition.lcdui.Display.getDisplay(midlet).callSerially(() -> {
			try {
				action.run();
			} catch (Throwable e) {
				failure[0] = e instanceof Exception ? (Exception) e : new Exception(e);
			}
			done.countDown();
		});
		if (!done.await(15, TimeUnit.SECONDS)) {
			throw new AssertionError("the event thread did not run the action");
		}
		if (failure[0] != null) {
			throw failure[0];
		}
	}

	/*
	 * Follows screen s on the event thread after every paint, so no frame of it is missed however
	 * late the test thread runs: start it before the key that leads there.
	 */
	public static class Watch implements Runnable {
		final int screen;
		final Action then;
		final CountDownLatch done = new CountDownLatch(1);
		boolean seen;
		int last;
		Exception failure;

		Watch(int screen, Action then) {
			this.screen = screen;
			this.then = then;
			javax.microedition.lcdui.Display.getDisplay(midlet).callSerially(this);
		}

		public void run() {
			try {
				if (screen() == screen) {
					seen = true;
					last = Math.max(last, num("frameTick"));
				} else if (seen) {
					if (then != null) {
						then.run();
					}
					done.countDown();
					return;
				}
			} catch (Throwable e) {
				failure = e instanceof Exception ? (Exception) e : new Exception(e);
				done.countDown();
				return;
			}
			javax.microedition.lcdui.Display.getDisplay(midlet).callSerially(this);
		}

		/* the last frameTick painted on the screen, once the screen has ended */
		public int last() throws Exception {
			if (!done.await(30, TimeUnit.SECONDS)) {
				throw new AssertionError("screen " + screen + " did not come and end");
			}
			if (failure != null) {
				throw failure;
			}
			return last;
		}
	}

	/* then runs on the event thread right after the screen has ended */
	public static Watch watch(int screen, Action then) {
		return new Watch(screen, then);
	}

	public static Object call(String cls, String method, Object... args) throws Exception {
		for (Method m : type(cls).getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	public static int screen() throws Exception {
		return num("screenState");
	}

	/* a field of an actor: the hero, or object n of LevelState.actors */
	public static Object actor(int n) throws Exception {
		return n < 0 ? get("LevelState.hero") : Array.get(get("LevelState.actors"), n);
	}

	public static int actor(int n, String name) throws Exception {
		Object a = actor(n);
		Object v = a.getClass().getField(name).get(a);
		return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : (Integer) v;
	}

	/* sets the named fields of actor n in one step: name, value, name, value... */
	public static void setActor(int n, Object... values) throws Exception {
		onEvent(() -> {
			Object a = actor(n);
			for (int i = 0; i < values.length; i += 2) {
				a.getClass().getField((String) values[i]).set(a, values[i + 1]);
			}
		});
	}

	/* puts the hero's feet at level pixel x, y; x counts from object n's feet when n >= 0 */
	public static void teleport(int x, int y) throws Exception {
		teleport(-1, x, y);
	}

	public static void teleport(int n, int x, int y) throws Exception {
		onEvent(() -> place(n, x, y));
	}

	/* teleport's step, for a test's own action on the event thread */
	public static void place(int n, int x, int y) throws Exception {
		Object hero = actor(-1);
		hero.getClass().getField("vy").setInt(hero, 0);
		hero.getClass().getField("posY").setInt(hero, y << 8);
		hero.getClass().getField("posX").setInt(hero, (x << 8) + (n < 0 ? 0 : actor(n, "posX")));
	}

	public static void key(String method, int code) throws Exception {
		onEvent(() -> view.getClass().getMethod(method, int.class).invoke(view, code));
	}

	public static void callView(String method) throws Exception {
		onEvent(() -> view.getClass().getMethod(method).invoke(view));
	}

	/* each key held until a frame has read it and that frame is painted, as a person's press is */
	public static void press(int... codes) throws Exception {
		for (int code : codes) {
			key("keyPressed", code);
			until(() -> num("Input.pending") == 0);
			frames(1);
			// An ended MIDlet's display runs nothing more.
			if (screen() != -2) {
				key("keyReleased", code);
			}
		}
	}

	public static void until(Check done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!done.ok()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on screen " + screen());
			}
			Thread.sleep(10);
		}
	}

	/* until done holds when checked on the event thread, between two paints */
	public static void untilBetweenPaints(Check done) throws Exception {
		until(() -> {
			boolean[] ok = new boolean[1];
			onEvent(() -> ok[0] = done.ok());
			return ok[0];
		});
	}

	/* until play runs with no event: read between two paints, since a new level's first paint sets
	 * screen 6 before it starts the opening event */
	public static void waitPlay() throws Exception {
		untilBetweenPaints(() -> screen() == 6 && num("LevelState.eventState") == -1);
	}

	public static void waitScreen(int s) throws Exception {
		until(() -> screen() == s);
	}

	/* waits for n more painted frames; none come once the game has ended (-2) */
	public static void frames(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			int s = screen(), t = num("frameTick");
			until(() -> screen() != s || num("frameTick") != t || s == -2);
		}
	}

	/* from the sound prompt with sound on: new game, intro skipped, until the opening bars end */
	public static void newGame() throws Exception {
		press(SOFT_LEFT);
		waitScreen(3);
		newGameFromMenu();
	}

	/* from the main menu with no progress saved */
	public static void newGameFromMenu() throws Exception {
		press(SELECT);
		waitScreen(1);
		press(SOFT_LEFT);
		waitPlay();
	}
}
