/*
 * Drives the game from its first screen through the sound prompt, main menu, help, about, options,
 * the new-game intro and the exit dialog, asserting on named game fields after each key press. The
 * game is started once for the whole class, and every test begins where the one before it left
 * off, so the name-sorted order is required. Screen numbers passed to waitScreen are the game's
 * own screen codes.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, sound prompt, main menu, help, about, options, exit and the intro, from the MIDlet's start. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
	/**
	 * Runs once before all tests, so the tests share one running game instead of restarting it
	 * each time.
	 */
	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	/**
	 * Returns the playback state of the n-th entry in the game's players array.
	 */
	static int track(int n) throws Exception {
		return ((Player[]) Game.get("players"))[n].getState();
	}

	@Test
	public void a_startLoadsAndSoundOnPlaysMenuMusic() throws Exception {
		assertEquals(3, Game.num("sceneCount"));
		assertEquals(6, ((Player[]) Game.get("players")).length);
		assertEquals("是否开启声音？", ((String[]) Game.get("strings"))[21]);
		Game.press(Game.SOFT_LEFT);
		// Choosing sound on at the prompt leads to the main menu on screen 3, with track 0
		// playing.
		Game.waitScreen(3);
		assertEquals(1, Game.num("soundOn"));
		assertEquals(0, Game.num("currentTrack"));
		assertEquals(Player.STARTED, track(0));
	}

	@Test
	public void b_menuWrapsSkipsLevelSelectAndTogglesLevelList() throws Exception {
		int[] moves = { Game.DOWN, Game.UP, Game.UP, Game.DOWN, Game.RIGHT, Game.DOWN, Game.LEFT };
		int[] expected = { 2, 0, 5, 0, 2, 3, 2 };
		// Traced from index 0: DOWN goes to 2 so index 1 is skipped, UP twice wraps to 5, DOWN
		// wraps to 0, then RIGHT and LEFT move like DOWN and UP.
		for (int i = 0; i < moves.length; i++) {
			Game.press(moves[i]);
			assertEquals(expected[i], Game.num("menuIndex"));
		}
		// The level list flips only when the full sequence 1,3,1,3 is typed, so 1,3,1 alone leaves
		// it unchanged.
		Game.press('1', '3', '1');
		assertEquals(0, Game.num("allLevelsListed"));
		Game.press('3');
		assertEquals(1, Game.num("allLevelsListed"));
		Game.press('1', '3', '7', '1', '3');
		assertEquals("a wrong key starts the sequence over", 1, Game.num("allLevelsListed"));
		Game.press('1', '3', '1', '3');
		assertEquals(0, Game.num("allLevelsListed"));
	}

	@Test
	public void c_helpPagesAndBack() throws Exception {
		// Relies on the previous test leaving the cursor on index 2.
		assertEquals(2, Game.num("menuIndex"));
		Game.press(Game.SELECT);
		Game.waitScreen(9);
		Game.press(Game.RIGHT);
		assertEquals(1, Game.num("menuPage"));
		Game.press(Game.LEFT);
		assertEquals(0, Game.num("menuPage"));
		Game.press(Game.SOFT_RIGHT);
		Game.waitScreen(3);
	}

	@Test
	public void d_aboutScrollsAndRestarts() throws Exception {
		Game.press(Game.DOWN, Game.DOWN, Game.DOWN);
		assertEquals(4, Game.num("menuIndex"));
		Game.press(Game.SELECT);
		Game.waitScreen(2);
		Game.frames(3);
		assertTrue(Game.num("frameTick") >= 3);
		// 4 lines restart once the text is past: (frameTick * 2) - 208 >= 4 * 18
		Game.set("frameTick", 139);
		// read between two paints: within one, frameTick is 140 until the restart sets it to 0
		Game.untilBetweenPaints(() -> Game.num("frameTick") != 139);
		assertTrue("restarted instead of going on to 140", Game.num("frameTick") < 139);
		Game.press(Game.SOFT_RIGHT);
		Game.waitScreen(3);
	}

	@Test
	public void e_optionsSwitchSoundAndEffects() throws Exception {
		Game.press(Game.DOWN, Game.DOWN);
		assertEquals(3, Game.num("menuIndex"));
		Game.press(Game.SELECT);
		Game.waitScreen(17);
		Game.press(Game.SOFT_LEFT);
		assertEquals(0, Game.num("soundOn"));
		assertNotEquals(Player.STARTED, track(0));
		Game.press(Game.DOWN, Game.SOFT_LEFT);
		assertEquals(1, Game.num("effectsOn"));
		Game.press(Game.UP, Game.SOFT_LEFT);
		assertEquals(1, Game.num("soundOn"));
		Game.press(Game.SOFT_RIGHT);
		Game.waitScreen(3);
	}

	@Test
	public void f_newGameIntroScrollsIntoLoading() throws Exception {
		// Records frames while screen 5 is shown, asserting on each one that the intro is still on
		// it.
		Game.Watch intro = Game.watch(1, () -> assertEquals(5, Game.screen()));
		Game.press(Game.SELECT);
		assertEquals("4 lines scroll out on frame 62", 61, intro.last());
		Game.waitPlay();
		assertEquals(0, Game.num("levelIndex"));
	}

	@Test
	public void g_exitAsksThenEndsTheMidletAndItsThread() throws Exception {
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(7);
		// On the in-game menu, UP goes to the exit item; SELECT opens its confirmation on screen
		// -1.
		Game.press(Game.UP);
		assertEquals(5, Game.num("menuIndex"));
		Game.press(Game.SELECT);
		Game.waitScreen(-1);
		Game.press(Game.SOFT_RIGHT);
		Game.waitScreen(7);
		// Cancelling returns to the menu, so the exit item is chosen again before confirming.
		Game.set("menuIndex", 5);
		Game.press(Game.SELECT);
		Game.waitScreen(-1);
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(-2);
		// Passes only once no thread is still inside GameView.run.
		Game.until(() -> Thread.getAllStackTraces().values().stream().noneMatch(
				s -> java.util.Arrays.stream(s).anyMatch(e -> e.getClassName().equals("GameView") && e.getMethodName().equals("run"))));
	}
}
