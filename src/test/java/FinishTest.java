/*
 * Tests run in name order in one emulator, each starting where the one before left the screen and
 * saved data: finishing level 1, progress kept over a restart, level select, the last level's
 * victory and name entry, the table read back, and a confirmed new game.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Finishing levels and the game: results, saved progress, level select, victory and the score table. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FinishTest {
	/**
	 * The level-pixel x of each level's exit, indexed by levelIndex.
	 */
	static final int[] EXIT_X = { 472, 696, 712 };
	static int finalScore;

	@BeforeClass
	public static void start() throws Exception {
		Game.start();
		Game.newGame();
	}

	/* walks into the level's exit and waits for the closing bars to end it */
	static void reachExit() throws Exception {
		// The exit only starts the ending when no event runs, so the opening event must be over
		// first.
		Game.waitPlay();
		Game.teleport(EXIT_X[Game.num("levelIndex")], 176);
		Game.until(() -> Game.screen() != 6);
	}

	/* from the main menu: level select, the n-th listed level */
	static void selectLevel(int n) throws Exception {
		Game.press(Game.DOWN, Game.SELECT);
		Game.waitScreen(4);
		for (int i = 0; i < n; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(6);
	}

	/* exit from play (through the pause menu) or from the main menu */
	static void quitGame() throws Exception {
		// In play, SOFT_LEFT opens the pause menu, which the opening event refuses; hence waitPlay
		// first.
		if (Game.screen() == 6) {
			Game.waitPlay();
			Game.press(Game.SOFT_LEFT);
			Game.waitScreen(7);
		}
		// The same three keys end the game from either menu; -2 is the ended game, which
		// Game.restart waits for.
		Game.press(Game.UP, Game.SELECT, Game.SOFT_LEFT);
		Game.waitScreen(-2);
	}

	@Test
	public void a_levelEndShowsResultsAndLoadsTheNextLevel() throws Exception {
		// With enemy 0 out of play, the coin at 104, 160 is collected, so the score has a coin in
		// it.
		Game.setActor(0, "status", 1);
		Game.teleport(104, 160);
		Game.until(() -> Game.at("LevelState.stats", 3) == 1);
		reachExit();
		Game.waitScreen(15);
		assertEquals("the closing bars shut", 1, Game.num("scrollDone"));
		int[] st = (int[]) Game.get("LevelState.stats");
		// Enemies give 200, coins 10, each retry takes 100 and each second half a point, floored
		// at 0: one coin after 4 seconds gives 10 - 4 * 50 / 100 = 8.
		assertEquals(Math.max(0, st[0] * 200 + st[3] * 10 - st[2] * 100 - st[1] * 50 / 100), Game.num("score"));
		assertEquals(2, Game.num("maxLevelUnlocked"));
		assertEquals(1, Game.num("levelRecord"));
		assertEquals(4, Game.num("currentTrack"));
		assertEquals(Player.STARTED, ((Player[]) Game.get("players"))[4].getState());
		assertEquals(12, ((Number) Game.call("GameView", "rankIndex")).intValue());
		// '7' is pressed once frameTick passes 25; scene 2 then loads through screen 5.
		Game.until(() -> Game.num("frameTick") > 25);
		Game.press('7');
		Game.waitScreen(5);
		Game.waitScreen(6);
		assertEquals(2, Game.num("levelSceneId"));
	}

	@Test
	public void b_progressSurvivesARestart() throws Exception {
		// Read before quitting, so the value after the restart shows what was saved.
		int score = Game.num("score");
		quitGame();
		Game.restart();
		assertEquals(2, Game.num("maxLevelUnlocked"));
		assertEquals(1, Game.num("levelRecord"));
		assertEquals(score, Game.num("score"));
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(3);
	}

	@Test
	public void c_levelSelectListsUnlockedLevelsAndLoadsTheChosenOne() throws Exception {
		Game.press(Game.DOWN, Game.SELECT);
		Game.waitScreen(4);
		// Two DOWNs from the first entry wrap back to index 0 only if exactly two levels are
		// listed.
		Game.press(Game.DOWN, Game.DOWN);
		assertEquals("two levels listed", 0, Game.num("menuIndex"));
		Game.press(Game.DOWN, Game.SELECT);
		Game.waitScreen(6);
		assertEquals(1, Game.num("levelIndex"));
		assertEquals(2, Game.num("levelSceneId"));
	}

	@Test
	public void d_lastLevelEndsInVictoryAndTheScoreEntry() throws Exception {
		reachExit();
		Game.waitScreen(15);
		Game.until(() -> Game.num("frameTick") > 25);
		Game.press('7');
		Game.waitScreen(6);
		assertEquals(2, Game.num("currentTrack"));
		reachExit();
		Game.waitScreen(16);
		finalScore = Game.num("score");
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(18);
		assertEquals(0, Game.num("newScoreIndex"));
		Game.press('2');
		// Digit keys change the letter at the cursor and RIGHT moves on, as the two asserted names
		// show.
		assertEquals("AIG", Game.get("nameBuffer").toString());
		Game.press('2', Game.RIGHT, '3');
		assertEquals("BDG", Game.get("nameBuffer").toString());
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(3);
		assertEquals("BDG", ((String[]) Game.get("highScoreNames"))[0]);
	}

	@Test
	public void e_tableIsReadBackAndAScoreBelowAllSixChangesNothing() throws Exception {
		quitGame();
		Game.restart();
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(3);
		assertEquals("BDG", ((String[]) Game.get("highScoreNames"))[0]);
		assertEquals(finalScore, Game.at("highScores", 0));
		assertEquals(3, Game.num("maxLevelUnlocked"));
		// Typed on the main menu, 1 3 1 3 toggles a list of all but the last level; typed again
		// below, it toggles back so the third level can be chosen.
		Game.press('1', '3', '1', '3');
		Game.press(Game.DOWN, Game.SELECT);
		Game.waitScreen(4);
		Game.press(Game.DOWN, Game.DOWN);
		assertEquals("the toggle lists all but the last level", 0, Game.num("menuIndex"));
		Game.press(Game.SOFT_RIGHT);
		Game.waitScreen(3);
		Game.press('1', '3', '1', '3');
		selectLevel(2);
		// Six scores from 9000 down to 4000 fill the table, so a lower score gets no row; the
		// clone keeps high unchanged for the final check.
		int[] high = { 9000, 8000, 7000, 6000, 5000, 4000 };
		Game.set("highScores", high.clone());
		reachExit();
		Game.waitScreen(16);
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(18);
		assertEquals(-1, Game.num("newScoreIndex"));
		Game.press('2', Game.SOFT_LEFT);
		Game.waitScreen(3);
		assertArrayEquals(high, (int[]) Game.get("highScores"));
		assertEquals("BDG", ((String[]) Game.get("highScoreNames"))[0]);
	}

	@Test
	public void f_newGameWithProgressAsksFirst() throws Exception {
		// With saved progress, new game asks on screen 20: SOFT_RIGHT backs out to the menu,
		// SOFT_LEFT clears the progress and goes on to screen 1.
		Game.press(Game.SELECT);
		Game.waitScreen(20);
		Game.press(Game.SOFT_RIGHT);
		Game.waitScreen(3);
		Game.press(Game.SELECT);
		Game.waitScreen(20);
		Game.press(Game.SOFT_LEFT);
		Game.waitScreen(1);
		assertEquals(1, Game.num("maxLevelUnlocked"));
		assertEquals(0, Game.num("levelRecord"));
		assertEquals(0, Game.num("score"));
	}
}
