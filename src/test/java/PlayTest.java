/*
 * Tests run in name order in one emulator, each starting where the last left level 1: loading into
 * play, walking, jumping and the camera, coins, enemies, the second block's dialogue, the
 * checkpoint, deaths and retries, and the pause menu.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Level 1 from the main menu's new game: loading, play rules, dialogue, checkpoint, death and pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.start();
	}

	/**
	 * Object n's alive flag sits at 5 + n * 4: 5 for object 0, 9 for object 1.
	 */
	static int[] live() throws Exception {
		return (int[]) Game.get("Display.liveData");
	}

	static String text(int n) throws Exception {
		return ((String[]) Game.get("strings"))[n];
	}

	@Test
	public void a_loadingRunsThenPlayStartsWithMusicAndOpeningBars() throws Exception {
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(3);
		Game.press(Game.SELECT);
		Game.waitScreen(1);
		// The opening bars are held open from the first frame of play while a pause is tried.
		Game.Watch loading = Game.watch(5, () -> Game.field("scrollOffset").set(null, 100));
		Game.press(Game.SOFT_LEFT);
		assertEquals("frame 21 ends the loading screen", 20, loading.last());
		assertEquals(6, Game.screen());
		assertEquals(1, Game.num("currentTrack"));
		assertEquals(Player.STARTED, ((Player[]) Game.get("players"))[1].getState());
		assertEquals(1, Game.num("showHud"));
		// Event 0 is the opening, which lasts until the bars stop moving, so the pause key below
		// does nothing.
		assertEquals(0, Game.num("LevelState.eventState"));
		Game.press(Game.SOFT_LEFT);
		assertEquals("no pause during the opening", 6, Game.screen());
		Game.set("scrollOffset", 0);
		Game.waitPlay();
		assertEquals(0, Game.num("showHud"));
	}

	@Test
	public void b_heroWalksStopsAtWallsJumpsAndTheCameraFollows() throws Exception {
		// Walking 4 pixels a frame with half width 6, the hero's right edge meets the brick at 48
		// and the feet stop at (48 & ~15) - 6 = 42.
		Game.key("keyPressed", Game.RIGHT);
		Game.until(() -> Game.actor(-1, "posX") >> 8 == 42);
		Game.frames(3);
		Game.key("keyReleased", Game.RIGHT);
		assertEquals("the brick at x 48 stops the hero", 42, Game.actor(-1, "posX") >> 8);
		// Held UP jumps from the ground at 0xa00 upward; gravity of 0x180 a frame brings the feet
		// back to 176.
		Game.key("keyPressed", Game.UP);
		Game.until(() -> Game.actor(-1, "posY") < 160 << 8);
		Game.key("keyReleased", Game.UP);
		Game.until(() -> Game.actor(-1, "posY") == 176 << 8 && Game.actor(-1, "onGround") == 1);
		// The camera keeps the hero 120 pixels from its left edge, 200 - 120 = 80, and stops at 0
		// for x 24.
		Game.teleport(200, 176);
		Game.frames(2);
		assertEquals(80, Game.num("Display.x"));
		Game.teleport(24, 176);
		Game.frames(2);
		assertEquals(0, Game.num("Display.x"));
	}

	@Test
	public void c_coinsAreCountedOnceAndLeaveTheMap() throws Exception {
		// Status 1 keeps enemy 0 still and harmless; the hero's middle at 104, 152 lies in row 9,
		// column 6, the coin's cell.
		Game.setActor(0, "status", 1);
		Game.teleport(104, 160);
		Game.until(() -> Game.at("LevelState.stats", 3) == 1);
		assertEquals(0, Game.at("LevelState.mapDataWork", 9 * 15 + 6));
		assertEquals(text(24), Game.get("messageText"));
		assertEquals(1, Game.num("scoreValue"));
		Game.teleport(104, 160);
		Game.frames(3);
		assertEquals(1, Game.at("LevelState.stats", 3));
	}

	@Test
	public void d_enemiesWalkTurnAtWallsAndAreBeatenFromAbove() throws Exception {
		// The enemy walks again, left from x 80, away from the hero at 104.
		Game.setActor(0, "status", 0, "posX", 80 << 8, "flip", true);
		int[] x = new int[1];
		// Read in the check that sees the turn: moving left with half width 7, the brick's edge 63
		// sets the feet at 63 + 1 + 7 = 71.
		Game.until(() -> {
			x[0] = Game.actor(0, "posX");
			return Game.actor(0, "flip") == 0;
		});
		assertTrue("turned at the brick at x 48 to 63", x[0] >= 71 << 8 && x[0] < 80 << 8);
		Game.frames(2);
		assertTrue(Game.actor(0, "posX") > x[0]);
		Game.set("effectsOn", true);
		// The enemy and the hero above it at x 72 in one step, where no coin lies under the hero's
		// bounce: a slow test thread would otherwise let the enemy walk under the coins first.
		Game.onEvent(() -> {
			Object enemy = Game.actor(0);
			enemy.getClass().getField("posX").setInt(enemy, 72 << 8);
			// Feet at 146 above the enemy make the hero fall onto its top, which beats it and
			// bounces the hero at half jump speed.
			Game.place(0, 0, 146);
		});
		Game.until(() -> Game.at("LevelState.stats", 0) == 1);
		assertEquals(1, Game.actor(0, "status"));
		Game.until(() -> Game.num("shaking") == 0);
		assertEquals("a short shake ran out", -1, Game.num("shakeFrames"));
		assertEquals(text(26), Game.get("messageText"));
		assertEquals(0, Game.actor(-1, "status"));
	}

	@Test
	public void e_dialogueOpensOnceOnEnteringTheSecondBlock() throws Exception {
		// 244 / 240 = 1: the first entry into block 1 opens its dialogue, messages 0 to 1.
		Game.teleport(244, 176);
		Game.waitScreen(14);
		Game.frames(1);
		assertEquals(0, Game.num("textIndex"));
		assertEquals(1, Game.num("lastTextIndex"));
		// SELECT turns to the next message; past the last it closes the dialogue.
		Game.press(Game.SELECT);
		assertEquals(1, Game.num("textIndex"));
		Game.press(Game.SELECT);
		Game.waitScreen(6);
		assertEquals(124, Game.num("Display.x"));
		// Leaving and coming back opens nothing, as the block is marked entered.
		Game.teleport(200, 176);
		Game.frames(2);
		Game.teleport(244, 176);
		Game.frames(3);
		assertEquals(6, Game.screen());
	}

	@Test
	public void f_checkpointSavesOnceAndShowsTheBurst() throws Exception {
		Game.Watch burst = Game.watch(13, null);
		// The checkpoint tile lies under the hero's middle at 262, 168; it turns used, so it saves
		// once.
		Game.teleport(262, 176);
		assertEquals("six frames of the burst", 5, burst.last());
		assertEquals(6, Game.screen());
		assertEquals(262, live()[0]);
		assertEquals(176, live()[1]);
		assertEquals("the beaten enemy is saved as beaten", 0, live()[5]);
		assertEquals(1, live()[9]);
		assertArrayEquals(live(), (int[]) Game.get("Display.checkpointData"));
		Game.frames(3);
		assertEquals(6, Game.screen());
	}

	@Test
	public void g_deathByHazardFallOrEnemyThenRetryFromCheckpointOrMenu() throws Exception {
		// Three deaths: the hazard at 296, 200, a fall below y 208, and touching enemy 1 from 10
		// pixels left of its feet.
		int[][] deaths = { { -1, 296, 200 }, { -1, 100, 300 }, { 1, -10, 176 } };
		for (int i = 0; i < deaths.length; i++) {
			Game.waitPlay();
			Game.teleport(deaths[i][0], deaths[i][1], deaths[i][2]);
			Game.waitScreen(12);
			assertEquals(5, Game.num("currentTrack"));
			// SOFT_LEFT retries from the checkpoint: one more retry counted, the saved x, and
			// enemy 0 still beaten.
			Game.press(Game.SOFT_LEFT);
			Game.waitScreen(6);
			assertEquals(i + 1, Game.at("LevelState.stats", 2));
			assertEquals(262, Game.actor(-1, "posX") >> 8);
			assertEquals(1, Game.actor(0, "status"));
		}
		Game.teleport(296, 200);
		Game.waitScreen(12);
		Game.press(Game.SOFT_RIGHT);
		Game.waitScreen(3);
	}

	@Test
	public void h_pauseMenuAndComingBackToThePhone() throws Exception {
		Game.newGameFromMenu();
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(7);
		Game.press(Game.SELECT);
		Game.waitScreen(6);
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(7);
		Game.press(Game.DOWN, Game.DOWN, Game.DOWN, Game.DOWN, Game.SELECT);
		Game.waitScreen(17);
		Game.press(Game.DOWN);
		assertEquals("only the sound option", 0, Game.num("menuIndex"));
		Game.press(Game.SOFT_RIGHT);
		Game.waitScreen(7);
		Game.press(Game.DOWN, Game.DOWN, Game.SELECT);
		Game.waitScreen(2);
		Game.press(Game.SOFT_RIGHT);
		Game.waitScreen(7);
		Game.press(Game.SELECT);
		Game.waitScreen(6);
		// Hiding and showing the view, as an incoming call does, brings play back in the pause
		// menu.
		Game.callView("hideNotify");
		Game.callView("showNotify");
		Game.waitScreen(7);
		Game.press(Game.DOWN, Game.SELECT);
		Game.waitScreen(3);
	}
}
