/*
 * Runs the game's screen state machine on a canvas. A thread repaints about every 100 ms, and each
 * paint reads input, draws the current screen and moves between screens through setScreen, which
 * loads or frees the sprite sheets, images and music each screen needs. Level loading runs one
 * stage per frame on the loading screen and reads config, scene, string and animation data from
 * binary resources. Progress (unlocked level, resume level, score) and a six-row high-score table
 * are kept in two record stores. All shared state is static, so setScreen, the menus, the play
 * timer and LevelState affect one another through these fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * paint switches on screenState with these codes: -3 splash, -2 exit, -1 exit confirmation, 0 logo
 * and sound prompt, 1 intro, 2 about, 3 main menu, 4 level select, 5 loading, 6 gameplay, 7 pause,
 * 9 help, 10 next level, 12 game over, 13 checkpoint burst, 14 dialogue, 15 level results, 16
 * victory, 17 options, 18 score input, 19 score list, 20 new-game confirmation.
 */
public class GameView extends Canvas implements Runnable {
	public static boolean debugOverlay = false;
	public static boolean fullScreen = true;
	public static boolean running = true;
	public boolean allLevelsListed = false;
	public static boolean levelFinished = false;
	public static boolean verbose = false;
	public static CMIDlet midlet;
	public static LevelState level;
	public static int currentLevel = -1;
	public static Graphics graphics;
	public static int screenState = -3;
	/**
	 * setScreen stores the screen being left here, and Back buttons return to it. Some paths
	 * overwrite it right after setScreen, such as level select storing 4 before loading, so that
	 * later screens see that value instead.
	 */
	public static int prevScreenState;
	public static boolean quitRequested;
	public static boolean repaintNeeded;
	public static int menuPage;
	public static int spareValue;
	public static boolean showHud;
	/**
	 * Time spent hidden is added back to playTimeMs in showNotify, so it is left out of the play
	 * time in advanceLevel. In the pause menu it is part of the pause, which setScreen adds when
	 * the menu closes.
	 */
	public void hideNotify() {
		if (screenState != 7) {
			playStartMs = System.currentTimeMillis();
		}
		// currentTrack is stopped but kept, so showNotify can restart the same track.
		stopTrack(currentTrack);
		System.gc();
	}
	public void showNotify() {
		// If the canvas is shown again during gameplay, the pause menu opens instead of play
		// resuming at once.
		repaintNeeded = true;
		playTrack(currentTrack);
		if (screenState != 7) {
			// hideNotify stored the hide time in playStartMs. Adding the hidden span moves
			// playTimeMs forward by that amount. For example, 5000 ms spent hidden shortens the
			// elapsed time that advanceLevel computes by 5 s.
			playTimeMs += System.currentTimeMillis() - playStartMs;
		}
		if (screenState == 6) {
			setScreen(7);
		}
        Input.reset();
        System.gc();
	}
	public GameView(CMIDlet cmidlet) {
		midlet = cmidlet;
		// level is created only once, so a second GameView reuses the existing LevelState.
		if (level == null) {
			level = new LevelState(this);
		}
		checkpointBurst = new Actor();
		// setScreen(-3) loads string group 1 and the logo image before the first paint.
		setScreen(-3);
		background = loadImage("bg");
	}
	public void start() {
		Display.init(0, 0, true);
		if (fullScreen) {
			setFullScreenMode(true);
		}
		// The game thread is started only after display setup and full-screen mode are applied.
		new Thread(this).start();
	}
	/**
	 * Sprite slots: 0 holds the main-menu cover sheet, 2 the ui sheet, 3 the loading and results
	 * sheet, and 4 a second ui sheet that drawBitmapText reads. setScreen loads each slot only
	 * while it is null.
	 */
	public static Sprite[] resources = new Sprite[5];
	/**
	 * These are string ids, not positions. drawMenu shows strings[id], and handlePauseMenu
	 * switches on the id, so entry 1 (id 14) returns to the main menu.
	 */
	public final static int[] pauseMenuIds = { 4, 14, 6, 5, 8, 7 };
	public final static int[] menuDeltas = { -100, -5, 50, 100, 10, -1 };
	public static Image[] screenImages = new Image[4];
	public static Image background = null;
	public Actor checkpointBurst;
	public int topMargin = 17 << 1;

	/**
	 * Timer bookkeeping and saves run before screenState changes because they test the screen
	 * being left. Every switch then resets menuIndex and frameTick, so timed screens count from 0;
	 * paint raises frameTick to 1 on the first frame drawn.
	 */
	public static void setScreen(int newScreen) {
		// Ignoring a pause request here covers calls such as the one from showNotify that reach
		// game over.
		if (screenState == 12 && newScreen == 7) { /* no pause from the game over screen */
			return;
		}
		if (screenState == 7) { /* leaving pause screen - update play timer */
			playTimeMs += System.currentTimeMillis() - playStartMs;
		}
		if (newScreen == 7) { /* entering pause screen */
			playStartMs = System.currentTimeMillis();
		}
		if (newScreen == 15) { /* level results */
			saveProgress();
		}
		if (screenState == 5) { /* leaving loading screen */
			// levelRecord must be set before saveProgress, so the resume level written to the
			// store is the one just loaded.
			levelRecord = levelIndex;
			saveProgress();
		}
		prevScreenState = screenState;
		screenState = newScreen;
		switch (newScreen) {
		case -3: /* splash */
			loadStrings(1);
			screenImages[0] = loadImage("logo");
			break;
		case 3: /* main menu */
			if (resources[0] == null) {
				// The cover sheet is loaded once and kept until the loading screen releases it.
				loadResource("/176200Cover.bin", 0);
			}
			loadRecords();
			unloadImage(0);
			screenImages[0] = loadImage("cover");
			playTrack(0);
			break;
		case 5: /* loading screen */
			// The loading screen drops the cover sheet and image and stops the music before level
			// data is read.
			releaseResource(0);
			unloadImage(0);
			System.gc();
			stopTrack(currentTrack);
			if (resources[3] == null) {
				loadResource("/loading.bin", 3);
			}
			break;
		case 6: { /* gameplay */
			if (resources[2] == null) {
				loadResource("/ui.bin", 2);
			}
			// Music by level: levels 0 and 1 use track 1, levels 2 and 3 use track 2, and any
			// later level uses track 3.
			if (levelIndex == 0 || levelIndex == 1) {
				playTrack(1);
			} else if (levelIndex == 2 || levelIndex == 3) {
				playTrack(2);
			} else {
				playTrack(3);
			}
			break;
		}
		case 7: /* pause menu */
			playTrack(currentTrack);
			break;
		case 12: /* game over */
			playTrack(5);
			break;
		case 14: /* dialogue */
			// The dialogue restarts from the first character of the current message.
			textCharCount = 0;
			break;
		case 15: { /* level results */
			playTrack(4);
			break;
		}
		case 18: /* score input */
			if (resources[4] == null) {
				// Slot 4 reads the same ui.bin as slot 2 into a separate Sprite, and the
				// high-score glyphs come from slot 4.
				loadResource("/ui.bin", 4);
			}
			break;
		}
		menuIndex = 0;
		frameTick = 0;
	}
	/**
	 * inEvent holds the value from the start of the frame. While an event is running, the pause
	 * key only stops nothing and returns. Otherwise the track is stopped and setScreen(7) calls
	 * playTrack on it again.
	 */
	public void onPausePressed(boolean inEvent) {
		/* open the pause menu */
		if (!Input.isPressed(4096)) {
			return;
		}
		if (inEvent) {
			return;
		}
		stopTrack(currentTrack);
		setScreen(7);
	}
	public void advanceIfFinished() {
		// The flag is cleared before advanceLevel, so one finish causes exactly one advance.
		if (levelFinished) {
			LevelState.reset(false);
			levelFinished = false;
			advanceLevel();
		}
	}
	/**
	 * One key mask steps back and another steps forward, wrapping among count entries. Only the
	 * backward step returns true. On the main menu before level 2 is unlocked, entry 1 (level
	 * select) is skipped. Stepping back from 2 first drops to 1 and then to 0; stepping forward
	 * from 0 first rises to 1 and then to 2.
	 */
	public boolean moveSelection(int count) {
		if (Input.isPressed(5)) {
			if (screenState == 3 && maxLevelUnlocked <= 1 && menuIndex == 2) {
				menuIndex--;
			}
			menuIndex = (menuIndex == 0) ? (count - 1) : (--menuIndex);
			return true;
		}
		if (Input.isPressed(10)) {
			if (screenState == 3 && maxLevelUnlocked <= 1 && menuIndex == 0) {
				menuIndex++;
			}
			menuIndex = (menuIndex == count - 1) ? 0 : (++menuIndex);
		}
		return false;
	}
	public static int menuIndex;
	public static int frameTick = 0;
	/**
	 * The unlock sequence is four presses that alternate between key masks 0x100 and 0x200.
	 */
	public final int levelListKeys[] = { 0x100, 0x200, 0x100, 0x200 };
	public static int levelListStep;
	/**
	 * Each frame raises frameTick, polls input and moves the origin 56 pixels down, so the 240x208
	 * play area sits under a 56-pixel top border. It then runs the current screen and finally
	 * redraws the top and bottom borders over whatever spilled into them.
	 */
	public void paint(Graphics g) {
		graphics = g;
		frameTick++;
		Input.update();
		/* shift the play area below the top border */
		g.translate(0, 56);
		switch (screenState) {
		case -3: { /* splash logo */
			// The splash state only switches to the logo screen on its first paint.
			setScreen(0);
			break;
		}
		case -1: { /* exit confirmation */ {
				// The prompt sits at y 104 when reached from the main menu and at y 86 otherwise.
				if (prevScreenState == 3) {
					drawBackground(g, null, screenImages[3]);
					drawPagedText(strings[15], 0, 120, 104, 1, 1, 11, false, 1, 0);
				} else {
					drawBackground(g, null, screenImages[3]);
					drawPagedText(strings[15], 0, 120, 86, 1, 1, 11, false, 1, 0);
				}
				drawFooter(strings[11], strings[12]);
			}
			if (Input.isPressed(4096)) {
				// quit only sets quitRequested here. The run loop sees the flag and calls quit a
				// second time, and that call ends the application.
				quit();
			} else if (Input.isPressed(8192)) {
				menuIndex = 0;
				setScreen(prevScreenState);
			}
			break;
		}
		case 0: { /* logo and sound prompt */
			g.drawImage(screenImages[0], 120, 104, 3);
			// Frames 1 to 10 do startup work behind the logo: config is read on frame 4, the MIDI
			// players are created on frame 6, and saved progress is read on each of these frames.
			if (frameTick <= 10) {
				if (frameTick == 4) {
					loadConfig();
				} else if (frameTick == 6) {
					createPlayers();
				}
				try {
					loadProgress();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				fillBand(g, 0, 0, 208);

				drawPagedText(strings[21], 0, 120, 104, 1, 20, 11, false, 0, 0);
				drawFooter(strings[22], strings[23]);

				if (Input.isPressed(4096)) {
					// soundOn is set before the main menu is entered, because playTrack(0) in
					// setScreen returns early when sound is off.
					soundOn = true;
					setScreen(3);
				} else if (Input.isPressed(8192)) {
					soundOn = false;
					setScreen(3);
				}
			}
			break;
		}
		case 1: { /* scrolling intro text */
			fillBand(g, 0, 0, 208);
			// The text starts at y 208 and rises 2 px per frame. It ends once frameTick*2 - 52
			// reaches lines*18; for 10 lines that is 180, so it ends at frameTick 116.
			int pg = countPages(strings[16], 0, 11, false);
			drawPagedText(strings[16], 0, 120, 208 - (frameTick * 2), 1, pg, 11, false, 1, highlightColor);
			if ((frameTick * 2) - (208 >> 2) >= pg * (11 + 7)) {
				frameTick = 0;
				score = 0;
				lastScore = 0;
				levelIndex = 0;
				currentLevel = -1;
				setScreen(5); /* --> loading 0 */
				prevScreenState = 3;

			}
			// The confirm key skips the rest of the intro and starts level 0.
			if (Input.isPressed(4096)) {
				levelIndex = 0;
				currentLevel = -1;
				setScreen(5); /* --> loading 0 */
				prevScreenState = 3;
			}
			break;
		}
		case 2: { /* about */
			drawBackground(g, null, screenImages[3]);
			int pg = countPages(strings[9], 0, 11, true);
			drawPagedText(strings[9], 0, 120, 208 - (frameTick * 2), 1, pg, 11, true, 1, 0);
			// When the text has scrolled fully past, frameTick goes back to 0 and the text
			// restarts from the bottom.
			if ((frameTick * 2) - 208 >= pg * 18) {
				frameTick = 0;
			}
			// Black 18-pixel bands hide the scrolling text under the top edge and the footer.
			fillBand(g, 0, 0, 18);
			fillBand(g, 0, 190, 18);
			drawFooter("", strings[12]);
			if (Input.isPressed(8192)) {
				setScreen(prevScreenState);
			}
			break;
		}
		case 3: { /* main menu */
			fillBand(g, 0, 0, 208);

			g.drawImage(screenImages[0], 0, 0, 20);
			// The cover sheet frame equals menuIndex, so the drawn menu art marks the selected
			// entry.
			resources[0].draw(g, 1, menuIndex, 270, 104, false);
			/* a key sequence toggles access to all levels */
			if (Input.isPressed(levelListKeys[levelListStep])) {
				// levelListStep counts matching presses in order; the fourth (levelListStep 3) flips
				// allLevelsListed, and any other key starts the sequence over.
				if (levelListStep++ >= 3) {
					// allLevelsListed is an instance field, so the toggle holds only for this
					// GameView.
					allLevelsListed = !allLevelsListed;
					levelListStep = 0;
				}
			} else if (Input.anyKeyPressed()) {
				levelListStep = 0;
			}
			moveSelection(6);
			handleMainMenu(menuIndex);
			break;
		}
		case 4: {/* Level Select */
			drawBackground(g, null, screenImages[3]);
			// Example: with 3 levels unlocked, rows 1 to 3 are drawn at y 46, 64 and 82, since y =
			// 10 + (i + 2) * 18.
			int levelCount = maxLevelUnlocked;
			// With allLevelsListed set, every scene except the last is listed.
			if (allLevelsListed) {
				levelCount = sceneCount - 1;
			}
			for (int i = 0; i < levelCount; i++) {
				int y = 10 + (i + 2) * 18;
				if (menuIndex == i) {
					drawPagedText(new StringBuffer().append("关卡 ").append(i + 1).toString(), 0, 120, y, 1, 1, 11, true, 0, highlightColor);
				} else {
					drawPagedText(new StringBuffer().append("关卡 ").append(i + 1).toString(), 0, 120, y, 1, 1, 11, true, 0, shadowColor);
				}
			}
			drawFooter(strings[11], strings[12]);
			moveSelection(levelCount);
			// Mask 20480 is 4096 | 16384, the two keys that also confirm in the main and pause
			// menus.
			if (Input.isPressed(20480)) {
				levelIndex = menuIndex;
				prevScreenState = 4;
				setScreen(5);
				// The score is reset to 0 here, so a game started from level select is scored from
				// zero.
				score = 0;
				lastScore = 0;
			} else if (Input.isPressed(8192)) {
				menuIndex = 0;
				setScreen(3);
			}
			break;
		}
		case 5: { /* levels loading */
			fillBand(g, 0, 0, 208);
			// The loading animation frame follows frameTick.
			resources[3].draw(g, 0, frameTick, 120, 104, false);
			Sprite.currentLayer = -1;
			// One load stage runs per frame and loading reaches 100 after seven calls. The screen
			// still waits for frameTick 21, so it lasts 21 frames; the percentage shown is
			// frameTick*100/22, which reads 95 on that frame.
			int progress = loadProgressStep(levelIndex,
					currentLevel);
			drawText("加载..." + (frameTick * 100 / 22) + "%", 100, 104, textColor, shadowColor, 20);

			if (progress == 100 && frameTick == 21) {
				LevelState.initLevel(1);
                setScreen(6); /* --> gameplay */
                LevelState.resetState();
                // loadStage goes back to 0 so the next level load starts from the first stage. The
                // loading sheet is freed only after gameplay has been entered.
                loadStage = 0;
                releaseResource(3);
			}
			g.setClip(0, 0, 240, 208);

			break;
		}
		case 6: { /* playing game */
			// Read before update, so postUpdate and onPausePressed see the value from the start
			// of this frame; the pause menu does not open while it is 0 or more.
			boolean inEvent = LevelState.eventState >= 0;
			/* run update logic */
			LevelState.update();
			/* draw */
			applyShake(g);
			level.drawScene(g);
			level.drawOverlay(g);
			if (showHud) {
				// The letterbox bars are drawn only while showHud is set.
				drawLetterbox();
			}
			// postUpdate and onPausePressed get the event state from before this frame's update.
			LevelState.postUpdate(inEvent);
			onPausePressed(inEvent);
			// advanceIfFinished runs last, so a finished level is still drawn for its final frame
			// before the screen changes.
			advanceIfFinished();
			break;
		}
		case 7: { /* pause menu */
			drawBackground(g, null, screenImages[3]);
			drawMenu(pauseMenuIds);
			drawFooter(strings[11], "");
			moveSelection(pauseMenuIds.length);
			handlePauseMenu(pauseMenuIds[menuIndex]);
			prevScreenState = 7;
			break;
		}
		case 9: {/* help pages */
			drawBackground(g, null, screenImages[3]);
			// There are two help pages. Keys 4 and 8 both add 1 modulo 2, so either one flips the
			// page.
			switch (menuPage) {
			case 0: {
				drawPagedText(strings[34], 0, 120, 15, 1, 14, 11, true, 1, 0);
				break;
			}
			case 1: {
				drawPagedText(strings[35], 0, 120, 15, 1, 14, 11, true, 1, 0);
				break;
			}
			default:
				break;
			}

			drawPagedText(
					new StringBuffer().append("<").append(menuPage + 1)
							.append(" / 2").append(">")
							.toString(), 0, 120, 192, 1, 1, 11, false, 1, 0);
			drawFooter("", strings[12]);
			if (Input.isPressed(8192)) {
				menuPage = 0;
				setScreen(prevScreenState);
			} else if (Input.isPressed(4)) {
				menuPage = (menuPage + 1) % 2;
			} else if (Input.isPressed(8)) {
				menuPage = (menuPage + 1) % 2;
			}
			break;
		}
		case 10: { /* next level */
			// Storing the current level as currentLevel lets loadAnimation keep what that level
			// had already loaded and read only the new animations.
			currentLevel = levelIndex;
			levelIndex++;
			setScreen(5);
			break;
		}
		case 12: { /* game over */
			drawBackground(g, null, screenImages[2]);
			int pg = countPages(strings[10], 0, 11, true);
			drawPagedText(strings[10], 0, 120, 68, 1, pg, 11, true, 1, 0);
			drawFooter(strings[22], strings[23]);
			if (Input.isPressed(4096)) {
				/* return to last checkpointed level */
				LevelState.hero.status = 0;
				// stats[2] counts retries, and computeScore takes 100 points for each one at the
				// level's end.
				LevelState.stats[2]++;
				LevelState.initLevel(0);
				// Live display data is restored from the checkpoint copy, so play resumes from the
				// last checkpoint.
				System.arraycopy(Display.checkpointData, 0, Display.liveData, 0,
						Display.checkpointData.length);
				LevelState.resetState();
				Input.reset();
				setScreen(6); /* --> gameplay */
			} else if (Input.isPressed(8192)) {
				// Backing out after a game over reached from gameplay fully resets the level state
				// before the main menu opens.
				if (prevScreenState == 6) {
					LevelState.reset(true);
				}
				setScreen(3); /* --> main menu */
			}
			break;
		}
		case 13: {
			g.setClip(0, 0, 240, 208);
			g.setColor(0);
			g.fillRect(0, 0, 240, 208);
			// The burst is placed at the hero position plus two hero params, each shifted left by
			// 8 to match the units of posX and posY.
			checkpointBurst.posX = LevelState.hero.posX + (LevelState.hero.params[8] << 8);
			checkpointBurst.posY = LevelState.hero.posY + (LevelState.hero.params[1] << 8);
			if (frameTick == 1) {
				checkpointBurst.setAction(0);
			}
			level.drawTiles(g);
			checkpointBurst.advanceFrame();
			checkpointBurst.draw(g);
			// The burst plays on frames 1 to 5, and gameplay resumes on frame 6.
			if (frameTick > 5) {
				setScreen(6); /* --> gameplay */
			}
			break;
		}
		case 14: { /* dialogue */
			LevelState.hero.setMode(0);

			drawDialogue(g);
			break;
		}
		case 15: { /* level complete */
			// One results row appears every 4 frames (frameTick / 4 rows) until frame 24 shows all
			// five. Row 1 is the play time, row 3 is not drawn, and row 4 draws the rank frame
			// from rankIndex.
			fillBand(g, bgColor, 0, 208);
			int x = 80, y = 64, h = 21, lines = 5;
			resources[3].draw(g, 1, 0, 120, 104, false);
			boolean allRows = frameTick >= 24;
			int[] stats = LevelState.stats;
			if (screenImages[2] != null) {
				g.drawImage(screenImages[2], 60, 104, 3);
			}
			for (int i = 0; i < (allRows ? lines : (frameTick / 4)); i++) {
				String text;
				if (i == 1) {
					/* play time as h:mm:ss */
					int s = stats[i];
					// Example: 3725 seconds gives hr 1, leaves 125 s, then m 2 and s 5, which
					// prints as 1:02:05.
					int hr = s / 3600;
					s -= hr * 3600;
					text = hr + ":";
					int m = s / 60;
					s -= m * 60;
					if (m < 10) {
						text = text + "0";
					}
					text = text + m + ":";
					if (s < 10) {
						text = text + "0";
					}
					text = text + s;
				} else {
					text = stats[i] + "";
				}
				if (i == 4) {
					resources[3].draw(g, 1, i + 2, x + 20, y + i * h, false);
					int r = rankIndex();
					resources[3].draw(g, 1, r, x + 70, y + i * h, false);
				} else if (i != 3) {
					resources[3].draw(g, 1, i + 1, x, y + i * h, false);
					drawDigits(text, resources[3], x + 35, y + i * h - 5);
				}
			}
			// After frame 24 the level's own points are shown, which is score - lastScore. The
			// prompt blinks on 4 of every 8 frames, and any key continues.
			if ((frameTick)> 24) {
				resources[3].draw(g, 1, 7, 80, 32, false);
				drawDigits(String.valueOf(score -lastScore), resources[3], 125, 39);
				if (frameTick % 8 >= 4) {
					drawText(strings[28], 125, 208 - Fonts.height - 5, textColor, shadowColor, 20);
				}
				if (Input.anyKeyPressed()) {
					// advanceLevel has already raised levelIndex, so the loading screen reached
					// here loads the next level.
					if (levelIndex == sceneCount) {
						/* that was last stage */
						setScreen(16); /* --> victory screen */
					} else {
						/* loading --> next level */
						releaseResource(3);
						setScreen(5); /* --> loading */
						System.gc();
					}
				}
			}
			break;
		}
		case 16: { /* complete game */
			fillBand(g, 0, 0, 208);
			int pg = countPages(strings[17], 0, 11, false);
			drawPagedText(strings[17], 0, 120, 208 - (frameTick * 2), 1, pg, 11, false, 1, highlightColor);
			// The victory text scrolls with the same timing as the intro. The level state is reset
			// before score input opens.
			if ((frameTick * 2) - (208 >> 2) >= pg * (11 + 7)) {
				frameTick = 0;
				LevelState.reset(true);
				setScreen(18); /* --> score input */
			}
			if (Input.isPressed(4096)) {
				LevelState.reset(true);
				setScreen(18); /* --> score input */
			}
			break;
		}
		case 17: { /* setup menu */
			drawBackground(g, null, screenImages[3]);
			drawFooter(strings[11], strings[12]);
			// Opened from the pause menu, the options screen offers only the sound toggle; from
			// the main menu it offers sound and effects.
			if (prevScreenState == 7) {
				drawMenuItems(singleOption);
				moveSelection(singleOption.length);
			} else {
				drawMenuItems(optionMenu);
				moveSelection(optionMenu.length);
			}
			if (Input.isPressed(4096)) {
				if (menuIndex == 0) {
					// Turning sound off stops the current track. Turning it on plays nothing until
					// the next playTrack call.
					soundOn = !soundOn;
					if (!soundOn) {
						stopTrack(currentTrack);
					}
				} else if (menuIndex == 1) {
					effectsOn = !effectsOn;
				}
			} else if (Input.isPressed(8192)) {
				setScreen(prevScreenState);
			}
			break;
		}
		case 18: { /* score input */
			drawBackground(g, null, screenImages[3]);
			drawText("高分榜", 120, 34, shadowColor, highlightColor, 33);
			g.setColor(whiteColor);
			drawHighScores(g, 40, 20);
			if (Input.anyKeyPressed()) {
				// lastKey is the raw key code saved by keyPressed and cleared by keyReleased.
				editName(lastKey);
			}
			if (Input.isPressed(4096)) {
				// Confirming stores the edited name in the new row, writes the table to the store
				// and returns to the title.
				commitName();
				saveRecords();
				setScreen(3); /* return to title screen */
				score = 0;
				lastScore = 0;
			}
			// newScoreIndex -1 means the score did not enter the table, so a different message is
			// shown.
			if (newScoreIndex == -1) {
				drawText(strings[37], 120, 208 - 2 * Fonts.height - 5, highlightColor, shadowColor, 33);
			} else {
				drawText(strings[38], 120, 208 - 2 * Fonts.height - 5, highlightColor, shadowColor, 33);
			}
			if (frameTick % 8 >= 4) {
				drawText(strings[36], 120, 208 - Fonts.height - 5,
						textColor, shadowColor, 33);
			}
			break;
		}
		case 19: { /* show scores */
			drawBackground(g, null, screenImages[3]);
			drawText("高分榜", 120, 34, shadowColor, highlightColor, 33);
			g.setColor(whiteColor);
			// Clearing newScoreIndex stops any row from being drawn with the name cursor.
			newScoreIndex = -1; /* not a new score */
			drawHighScores(g, 40, 20);
			if (Input.isPressed(8192)) {
				setScreen(3); /* return to title screen */
			}
			drawFooter("", strings[12]);
			break;
		}
		case 20: { /* confirm new game */
			drawBackground(g, null, screenImages[3]);
			int pg = countPages(strings[39], 0, 11, true);
			drawPagedText(strings[39], 0, 120, 104, 1, pg, 11, true, 0, 0);
			if (Input.isPressed(4096)) {
				setScreen(1);
				// Confirming a new game wipes progress: unlocked level 1, no resume level and
				// score 0, saved at once.
				maxLevelUnlocked = 1;
				levelRecord = 0;
				score = 0;
				lastScore = 0;
				saveProgress(); /* reset level progress */
			} else if (Input.isPressed(8192)) {
				setScreen(3); /* return to title screen */
			}
			drawFooter(strings[22], strings[23]);
			break;
		}
		default: {
			break;
		}
		}
		// During the first 10 logo frames the border masks are not drawn.
		if (screenState == 0 && frameTick <= 10){
			return;
		}
		/* border masks over hidden areas */
		/* top */
		g.setClip(0, -56, 240, 58);
		// The same background image is drawn at y -56 for the top border and at y 152 for the
		// bottom border, each clipped to its 56-pixel band. Both are outside the 208-pixel play
		// area.
		g.drawImage(background, 0, -56, 20);
		/* center */
		g.setClip(0, -56, 240, 320);
		/* bottom */
		g.setClip(0, 208, 240, 56);
		g.drawImage(background, 0, 152, 20);
		g.setClip(0, -56, 240, 320);
	}
	/**
	 * Each call moves loading one stage forward and returns the stage reached, which is 100 when
	 * done. Stages 10, 20 and 60 do no work. The scene must load before its strings, because
	 * loadScene sets levelSceneId. The caller must reset loadStage to 0 before the next level.
	 */
	public int loadProgressStep(int lvl, int prev) {
		if (loadStage < 10) {
			LevelState.reset(false);
			loadStage = 10;
		} else if (loadStage < 20) {
			loadStage = 20;
		} else if (loadStage < 40) {
			loadScene(lvl);
			/* level scene data */
			loadStrings(levelSceneId);
			loadStage = 40;
		} else if (loadStage < 60) {
			loadStage = 60;
		} else if (loadStage < 70) {
			Display.loadLevel(lvl);
			loadStage = 70;
		} else if (loadStage < 80) {
			loadAnimation(lvl, prev);
			loadStage = 80;
		} else {
			checkpointBurst.setClassId(12);
			// mapDataWork gets its own copy of the freshly loaded map, so changes to the working
			// copy leave mapData as it was loaded.
			System.arraycopy(LevelState.mapData, 0, LevelState.mapDataWork, 0,
					LevelState.mapData.length);
			loadStage = 100;
		}
		// Both memory lines are printed and drawn at the same screen spot, (20, 20).
		if (Config.showMemory) {
			System.out.println(" ++++ System Total Memory " + Runtime.getRuntime().totalMemory());
			graphics.setColor(0xff0000);
			graphics.drawString(" ++++ System Total Memory " + (Runtime.getRuntime().totalMemory()), 20, 20, 20);
		}
		if (Config.showMemory) {
			System.out.println(" ++++ System free Memory " + Runtime.getRuntime().freeMemory());
			graphics.setColor(0xff0000);
			graphics.drawString(" ++++ System free Memory " + (Runtime.getRuntime().freeMemory()), 20, 20, 20);
		}
		return loadStage;
	}
	private static void loadResource(String name, int idx) {
		DataInputStream f = null;
		try {
			// The path is absolute because of the leading slash. Errors are printed only when
			// Config.printErrors is set.
			f = new DataInputStream("".getClass().getResourceAsStream(name));
			resources[idx] = new Sprite();
			resources[idx].load(f);
			f.close();
		} catch (Exception e) {
			if (Config.printErrors) {
				e.printStackTrace();
			}
		}
	}
	private static void releaseResource(int idx) {
		if (resources[idx] != null) {
			// Nulling the slot lets setScreen's null checks load it again later.
			resources[idx].release();
			resources[idx] = null;
		}
	}
	/* loads the animations the new level needs that the previous level did not have */
	private static void loadAnimation(int level, int prev) {
		// Each scene has two 64-bit masks in flagMasks, at 2*scene (animations 0 to 63) and
		// 2*scene+1 (animations 64 and up). XOR with the previous level's masks, then AND with the
		// new level's, keeps only bits new to this level. Example: previous has bits 0 and 1, new
		// has bits 0 and 2; XOR gives bits 1 and 2, AND gives bit 2. prev -1 counts as empty.
		animMaskHigh = (prev == -1 ? 0 : flagMasks[(prev << 1)]) ^ flagMasks[(level << 1)];
		animMaskLow = (prev == -1 ? 0 : flagMasks[(prev << 1) + 1])
				^ flagMasks[(level << 1) + 1];
		animMaskHigh &= flagMasks[(level << 1)];
		animMaskLow &= flagMasks[(level << 1) + 1];
		if (animMaskHigh == 0 && animMaskLow == 0)
			return;
		DataInputStream f = null;
		try {
			f = new DataInputStream("".getClass()
					.getResourceAsStream("/animation.bin"));
			// animation.bin begins with a short count and count+1 int offsets. Entry n is
			// offsets[n+1] - offsets[n] bytes long, so skipping that length keeps the stream at
			// entry n+1. Loading relies on Sprite.load reading exactly one entry.
			int[] offsets = new int[f.readShort() + 1];
			for (int n = 0; n < offsets.length; n++) {
				offsets[n] = f.readInt();
			}
			for (int n = 0; n < animCount; n++) {
				// Bit n is counted from the most significant bit. Animation 0 is
				// 0x8000000000000000 in the high mask, and animation 70 is bit 6 of the low mask.
				// Animations that are already loaded are skipped even when marked.
				if (((n < 64 ? animMaskHigh : animMaskLow) & (0x8000000000000000L >>> (n < 64 ? n
						: n - 64))) == 0L
						|| LevelState.animations[n] != null) {
					f.skip(offsets[n + 1] - offsets[n]);
				} else {
					LevelState.animations[n] = new Sprite();
					LevelState.animations[n].load(f);
				}
			}
			f.close();
			f = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void loadConfig() {
		DataInputStream f = null;
		try {
			f = new DataInputStream("".getClass().getResourceAsStream("/config.bin"));
			// config.bin layout: a byte sceneCount, sceneCount+1 int offsets into scenes.bin, a
			// byte animCount, 2*sceneCount long masks, a byte tileCount, then three bytes per
			// tile. readByte is signed, so each count must be at most 127.
			sceneCount = f.readByte();
			sceneOffsets = new int[sceneCount + 1];
			for (int n = 0; n < sceneOffsets.length; n++) {
				sceneOffsets[n] = f.readInt();
			}
			animCount = f.readByte();
			// The animations array is created only once. A later call keeps the existing array
			// even if animCount has changed.
			if (LevelState.animations == null) {
				LevelState.animations = new Sprite[animCount];
			}
			flagMasks = new long[sceneCount << 1];
			for (int n = 0; n < flagMasks.length; n++) {
				flagMasks[n] = f.readLong();
			}
			tileCount = f.readByte();
			LevelState.tileTypes = new byte[tileCount];
			LevelState.tileFlags = new byte[tileCount];
			LevelState.tileLayers = new byte[tileCount];
			for (int n = 0; n < tileCount; n++) {
				LevelState.tileTypes[n] = f.readByte();
				LevelState.tileFlags[n] = f.readByte();
				LevelState.tileLayers[n] = f.readByte();
			}
			f.close();
			f = null;
		} catch (Exception e) {
			if (Config.logLoading) {
				System.out.println("/config.binis  failing Load");
				e.printStackTrace();
			}
		}
	}
	/**
	 * string.bin begins with a short count and count+1 int offsets, measured from the end of that
	 * header. Group 1 fills strings only while strings is null; entries start at index 3, leaving
	 * 0 to 2 empty. Every other call, including group 1 once strings is set, replaces messages. A
	 * negative group reads the data from its first byte.
	 */
	private static void loadStrings(int group) {
		DataInputStream f = null;
		try {
			f = new DataInputStream("".getClass()
					.getResourceAsStream("/string.bin"));
			int[] offsets = new int[f.readShort() + 1];
			for (int n = 0; n < offsets.length; n++) {
				offsets[n] = f.readInt();
			}
			if (group >= 0) {
				f.skip(offsets[group]);
			}
			if (group == 1 && strings == null) {
				strings = new String[f.readShort() + 3];
				for (int n = 3; n < strings.length; n++) {
					strings[n] = f.readUTF();
				}
			} else {
				messages = new String[f.readShort()];
				for (int n = 0; n < messages.length; n++) {
					messages[n] = f.readUTF();
				}
			}
			f.close();
			f = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private static void loadScene(int scene) {
		DataInputStream f = null;
		try {
			f = new DataInputStream("".getClass().getResourceAsStream("/scenes.bin"));
			// Scene layout: short string group id, int seed, short clock, short blockCount,
			// blockCount+1 int byte offsets, the map as shorts, then whatever LevelState.readScene
			// reads.
			f.skip(sceneOffsets[scene]);
			levelSceneId = f.readShort();
			levelSeed = f.readInt();
			Actor.lastClock = f.readShort();
			LevelState.blockCount = f.readShort();
			LevelState.blockStates = new short[LevelState.blockCount];
			int[] offsets = new int[LevelState.blockCount + 1];
			LevelState.blockOffsets = new short[LevelState.blockCount + 1];
			LevelState.blockMasks = new long[LevelState.blockCount];

			for (int n = 0; n < offsets.length; n++) {
				offsets[n] = f.readInt();
				// Byte offsets are halved into short indexes, so byte offset 400 becomes mapData
				// index 200.
				LevelState.blockOffsets[n] = (short) (offsets[n] >> 1);
			}
			LevelState.mapData = new short[offsets[LevelState.blockCount] >> 1];
			for (int n = 0; n < LevelState.mapData.length; n++) {
				LevelState.mapData[n] = f.readShort();
			}
			LevelState.readScene(f);
			f.close();
			f = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static int loadStage;
	public void run() {
		// The loop runs until quit sets screenState to -2.
		while (screenState != -2) { /* exit */
			frameStartMs = System.currentTimeMillis();
			if (!quitRequested) {
				repaint();
				serviceRepaints();
				frameTimeMs = System.currentTimeMillis() - frameStartMs;
				// Frames are paced at 100 ms. A 30 ms frame sleeps 70 ms. A 0 ms frame or a frame
				// over 100 ms does not sleep.
				if (frameTimeMs > 0 && frameTimeMs <= 100) {
					try {
						Thread.sleep(100 - frameTimeMs);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				quit();
			}
		}
	}
	public static long animMaskLow, animMaskHigh;
	public static int sceneCount, sceneOffsets[], animCount, tileCount;
	public static long[] flagMasks;
	public static int levelSceneId, levelSeed;
	public static String strings[], messages[];
	public static long frameStartMs;
	public static long frameTimeMs;
	public static int lastKey;
	public void keyPressed(int keyCode) {
		// The pressed key's mask is ORed into keyState, and the raw code is kept in lastKey for
		// name entry.
		int msk = Input.keyMask(keyCode);
		Input.keyState |= msk;
		lastKey = keyCode;
		if (Config.logKeys) {
			System.out.print("press -----> ");
		}
		Input.applyKeys(Input.keyState);
	}
	public void keyReleased(int keyCode) {
		// Release clears lastKey and only this key's bit, so other held keys stay set.
		lastKey = 0;
		int msk = Input.keyMask(keyCode);
		Input.keyState &= ~msk;
		if (Config.logKeys) {
			System.out.print("release <----- ");
		}
		Input.applyKeys(Input.keyState);
	}
	/*
	 * loading functions
	 */
	public static Image loadImage(String img) {
		// "logo" loads /logo.png. Any failure returns null, and drawBackground skips a null image.
		try {
			return Image.createImage(new StringBuffer().append("/").append(img)
					.append(".png").toString());
		} catch (Exception e) {
		}
		return null;
	}
	public static void unloadImage(int idx) {
		screenImages[idx] = null;
		System.gc();
	}
	/**
	 * The values are lcdui game Sprite transform codes passed to drawRegion. For example, index 2
	 * maps to 3, a 180-degree rotation.
	 */
	public static final int[] rotateTable = { 0, 6, 3, 5, 2, 1, 7, 4, };
	public static final int[] rotationAngles = { 0, 90, 180, 270, 8192, 16384, 8282,
			8462, };
	public static int maxLevelUnlocked = 1;
	public static int levelIndex = 0;
	public static int levelRecord = 0;
	public static boolean shaking = false;
	public static int shakeFrames = 0;
	public static int shakeOffset = 0;
	public static int score;
	public static int lastScore;
	public static void drawSprite(Graphics g, Image img, int sx, int sy, int w,
			int h, int x, int y, int flag, int angleIndex) {
		int angle = rotateTable[angleIndex];
		// The source rectangle is cut to fit the image. With a 64-pixel-wide image, sx 50 and w 20
		// gives w 14. Negative sx or sy moves to 0 without changing w or h.
		if (sx < 0) {
			sx = 0;
		}
		if (sy < 0) {
			sy = 0;
		}
		if (sx + w > img.getWidth()) {
			w -= ((sx + w) - img.getWidth());
		}
		if (sy + h > img.getHeight()) {
			h -= ((sy + h) - img.getHeight());
		}
		// The clip is reset to the whole display, so a clip left by earlier drawing does not cut
		// the sprite.
		g.setClip(0, 0, Display.width, Display.height);
		g.drawRegion(img, sx, sy, w, h, angle, x, y, flag);
	}
	public static void advanceLevel() {
		// levelIndex is raised first, so it equals sceneCount only after the last scene.
		levelIndex++;
		if (levelIndex == sceneCount) {
			if (levelIndex >= maxLevelUnlocked) {
				// playTimeMs is used as the level start time here, so the difference in ms divided
				// by 1000 is the play time in seconds.
				LevelState.stats[1] = (int) ((System.currentTimeMillis() - playTimeMs) / 1000);
				lastScore = score;
				score += computeScore();
			}
			// After the last scene the total score goes into the high-score table and the table is
			// saved. Every level is unlocked and the resume level goes back to 0.
			insertScore(score);
			/* completed the game */
			saveRecords();
			if (maxLevelUnlocked < sceneCount){
				maxLevelUnlocked = sceneCount;
			}
			levelRecord = 0;
			if (levelIndex == sceneCount) {
				/* that was last stage */
				setScreen(16); /* --> victory screen */
			} else {
				/* loading --> next level */
				releaseResource(3);
				setScreen(5); /* --> loading */
				System.gc();
			}
		} else {
			LevelState.stats[1] = (int) ((System.currentTimeMillis() - playTimeMs) / 1000);
			lastScore = score;
			score += computeScore();
			/* unlocked a new level */
			levelRecord = levelIndex;
			if (maxLevelUnlocked < levelIndex + 1){
				maxLevelUnlocked = levelIndex + 1;
			}
			// Loading is entered first so that setScreen(5) loads slot 3, which the results screen
			// draws. The switch to results then saves progress with levelRecord set from
			// levelIndex.
			setScreen(5); /* --> next level */
			setScreen(15); /* --> level results */
		}
		saveProgress();
	}
	public void applyShake(Graphics g) {
		if (!shaking){
			return;
		}
		// The offset flips sign each frame, so the view shakes up and down. Because of the
		// post-decrement, shakeFrames 3 shakes for 4 frames before shaking ends.
		g.translate(0, shakeOffset);
		shakeOffset = -shakeOffset;
		if (shakeFrames-- == 0) {
			shaking = false;
		}
		repaintNeeded = true;
	}

	/**
	 * selected is a string id from pauseMenuIds, not a menu position.
	 */
	public void handlePauseMenu(int selected) {
		if (Input.isPressed(20480)) {
			frameTick = -1;
			switch (selected) {
			case 4: {
				setScreen(6); /* --> gameplay */
				break;
			}
			case 5: {
				setScreen(9);
				break;
			}
			case 6: {
				setScreen(2); /* --> about */
				break;
			}
			case 7: {
				System.gc();
				setScreen(-1);
				break;
			}
			case 8: {
				setScreen(17); /* --> options */
				break;
			}
			case 14: {
				/* return to main menu */
				levelIndex = 0;
				// currentLevel -1 makes the next loadAnimation treat the previous level as empty.
				currentLevel = -1;
				LevelState.reset(true);
				setScreen(3);
				break;
			}
			default: {
				break;
			}
			}
		}
	}
	public void handleMainMenu(int selected) {
		if (Input.isPressed(20480)) {
			frameTick = -1;
			switch (selected) {
			case 0: {
				// A new game goes straight to the intro only when there is no score, no unlocked
				// level beyond 1 and no resume level. Otherwise it asks first on screen 20, which
				// wipes progress.
				if (score <= 0 && maxLevelUnlocked <= 1 && levelRecord <= 0) {
					setScreen(1);
				} else {
					setScreen(20);
				}
				break;
			}
			case 1: {
				setScreen(4);
				break;
			}
			case 2: {
				setScreen(9);
				break;
			}
			case 3: {
				setScreen(17); /* --> options */
				break;
			}
			case 4: {
				setScreen(2); /* --> about */
				break;
			}
			case 5: {
				System.gc();
				setScreen(-1);
				break;
			}
			case 6: {
				System.gc();
				setScreen(-1);
				break;
			}
			default: {
				break;
			}
			}
		}
	}
	public static void fillBand(Graphics g, int color, int y, int h) {
		// Afterwards the clip is set back to the full 240x208 play area.
		g.setClip(0, y, 240, h);
		g.setColor(color);
		g.fillRect(0, y, 240, h);
		g.setClip(0, 0, 240, 208);
	}
	/* x == -1 centers the text horizontally; a negative shadow color disables the outline */
	public static void drawText(String str, int x, int y, int color, int shadow, int anchor) {
		// The text is drawn on the static graphics, which paint sets each frame, so this works
		// only during paint. A shadow colour draws the text at four 1-pixel offsets as an outline
		// before the main colour.
		if (x == -1) {
			x = (240 - Fonts.primary.stringWidth(str)) / 2;
		}
		graphics.setFont(Fonts.primary);
		graphics.setClip(0, 0, 240, 208);
		if (shadow >= 0) {
			graphics.setColor(shadow);
			graphics.drawString(str, x + 1, y, anchor);
			graphics.drawString(str, x - 1, y, anchor);
			graphics.drawString(str, x, y + 1, anchor);
			graphics.drawString(str, x, y - 1, anchor);
		}
		graphics.setColor(color);
		graphics.drawString(str, x, y, anchor);
	}
	public void drawFooter(String left, String right) {
		// Anchor 20 is TOP|LEFT at x 0 and anchor 24 is TOP|RIGHT at x 240, so the labels sit in
		// the bottom corners.
		drawText(left, 0, 208 - Fonts.height, textColor, shadowColor, 20);
		drawText(right, 240, 208 - Fonts.height, textColor, shadowColor, 24);
	}
	/* lines are split at '|' or every 'width' characters */
	public static int countPages(String text, int start, int width, boolean split) {
		// Counts lines, not screens. In split mode "AB|CD|E" gives 3, and a trailing '|' adds an
		// empty line. Otherwise the text is cut every width characters, and a comma at a cut is
		// kept on the line before. For example, 25 characters with width 11 cut at 11, 22 and 25,
		// giving 3.
		int pos = start;
		int length = text.length();
		int pages = 0;
		while (true) {
			if (split) {
				for (; pos < length && text.charAt(pos) != '|'; pos++) {
				}
			} else {
				pos += width;
				if (pos < length) {
					if (text.charAt(pos) == ',') {
						pos++;
					}
				} else {
					pos = length;
				}
			}
			pages++;
			if (pos == length) {
				return pages;
			}
			if (split) {
				pos++;
			}
		}
	}
	public static boolean drawPagedText(String text, int start, int x, int y, int anchor, int lines,
			int width, boolean split, int font, int color) {
		// Draws on the static graphics field set by paint.
		return drawPagedTextOn(graphics, text, start, x, y, anchor, lines, width, split, font, color);
	}
	public static boolean drawPagedTextOn(Graphics g, String text, int start, int x, int y, int anchor,
			int lines, int width, boolean split, int font, int color) {
		// Colour 0 means white, so black cannot be asked for here. Font 0 selects the secondary
		// font, 1 the primary, and any other value keeps the current font.
		if (color == 0) {
			color = whiteColor;
			g.setColor(color);
		} else {
			g.setColor(color);
		}
		if (font == 0) {
			g.setFont(Fonts.secondary);
		} else if (font == 1) {
			g.setFont(Fonts.primary);
		}
		g.setClip(0, 0, 240, 208);
		int pos = start;
		int length = text.length();
		// Up to lines lines are drawn 18 px apart, and drawing stops once y passes 208. textPos
		// receives the start of the first line not drawn, or -1 if the text ended. The return
		// value is whether y is still above the top edge.
		for (; lines > 0; lines--) {
			if (split) {
				while (pos < length && text.charAt(pos) != '|') {
					pos++;
					// Every character consumed in split mode is counted, including the '|', so
					// drawDialogue can start its next page there.
					textCharCount++;
				}
			} else {
				pos += width;
				if (pos < length) {
					if (text.charAt(pos) == ',') {
						pos++;
						textCharCount++;
					}
				} else {
					pos = length;
				}
			}
			if (y > 208) {
				return false;
			}
			// Lines above the top are skipped but still consumed, so scrolling text keeps its line
			// breaks.
			if (y >= 0) {
				drawStringShadow(g, text, start, pos, x, y, anchor, color);
			}
			if (pos == length) {
				textPos = -1;
				return y < 0;
			}
			y += 18;
			if (split) {
				pos++;
				textCharCount++;
			}
			start = pos;
		}
		textPos = start;
		return y < 0;
	}
	public static void drawStringShadow(Graphics g, String str, int begin, int end,
			int x, int y, int anchor, int color) {
		// Anchor | 0x10 adds TOP. A negative shadowColor skips the four outline copies.
		int shadow = shadowColor;
		if (shadow >= 0) {
			graphics.setColor(shadow);
			graphics.drawSubstring(str, begin, end - begin, x + 1, y, anchor | 0x10);
			graphics.drawSubstring(str, begin, end - begin, x - 1, y, anchor | 0x10);
			graphics.drawSubstring(str, begin, end - begin, x, y + 1, anchor | 0x10);
			graphics.drawSubstring(str, begin, end - begin, x, y - 1, anchor | 0x10);
		}
		graphics.setColor(color);
		g.drawSubstring(str, begin, end - begin, x, y, anchor | 0x10);
	}
	/* first call asks for confirmation, the second one exits */
	public void quit() {
		// The first call only sets the flag, which the run loop checks. The second call stops the
		// music and sets -2, which ends that loop.
		if (!quitRequested){
			quitRequested = true;
		} else {
			stopTrack(currentTrack);
			screenState = -2;
			CMIDlet.instance.notifyDestroyed();
		}
	}
	public static int scrollOffset;
	public static int scrollDir;
	public static boolean scrollDone;
	public static void drawLetterbox() {
		// scrollDir -1 grows the bars by 2 each frame, and scrollDone turns true once the offset
		// passes 8. scrollDir 1 shrinks them by 1 each frame down to 0 and then stops. Any other
		// value keeps them at their base size.
		if (scrollDir == 1) {
			scrollOffset--;
			if (scrollOffset < 0) {
				scrollOffset = 0;
				scrollDir = 0;
			}
			scrollDone = false;
		} else if (scrollDir == -1) {
			scrollOffset += 2;
			if (scrollOffset > 8) {
				scrollDone = true;
			}
		} else {
			scrollOffset = 0;
			scrollDone = false;
		}
		// The offset is capped at 8. The top bar is 41 + bar*8 and the bottom bar is 20 +
		// bar*85/8, so bar 4 gives 73 and 62, and bar 8 gives 105 and 105, which cover the whole
		// 208 px. The grey edge lines are drawn until then.
		int bar = scrollOffset > 8 ? 8 : scrollOffset;
		int bar1 = 41 + (bar * 64) / 8;
		int bar2 = 20 + (bar * 85) / 8;
		graphics.setClip(0, 0, 240, 208);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, bar1);
		graphics.fillRect(0, 208 - bar2, 240, bar2);
		if (bar != 8) {
			graphics.setColor(0x414141);
			graphics.drawLine(0, bar1, 240, bar1);
			graphics.drawLine(0, 208 - bar2 - 1, 240,
					208 - bar2 - 1);
			graphics.setColor(0x6a6a6a);
			graphics.drawLine(0, bar1 + 1, 240, bar1 + 1);
			graphics.drawLine(0, 208 - bar2 - 2, 240,
					208 - bar2 - 2);
		}
	}

	/* message format: "<id>|<text>" */
	public static void parseMessage() {

		// "3|Hello" yields speakerId 3 and messageText "Hello". A message with no '|' makes charAt
		// throw, and a non-numeric id makes parseInt throw.
		if (textIndex != -1 && textIndex <= lastTextIndex) {
			String s = messages[textIndex];
			int sep = 0;
			while (true) {
				if (s.charAt(sep) != '|') {
					sep++;
				} else {
					break;
				}
			}
			String idStr = messages[textIndex].substring(0, sep);
			messageText = messages[textIndex].substring(sep + 1, messages[textIndex]
					.length());
			speakerId = Integer.parseInt(idStr);
		}
	}
	/**
	 * textPos is set by drawPagedTextOn to the start of the next undrawn line, or -1 at the end of
	 * the text.
	 */
	public static int textPos;
	public static int textCharCount;
	/**
	 * textPending marks that the current dialogue page still has to be drawn. It is drawn once and
	 * then left on screen.
	 */
	public static boolean textPending = true;
	/**
	 * textIndex to lastTextIndex is the range of messages shown in order. -1 means no dialogue.
	 */
	public static int textIndex;
	public static int lastTextIndex;
	public static int textPage = 1;
	public static int speakerId = -1;
	public static void drawDialogue(Graphics g) {
		if (textIndex != -1 && lastTextIndex != -1 && textIndex <= lastTextIndex) {
			parseMessage();
			// Lines are counted at '|' (width is ignored in split mode) and grouped two to a page,
			// so 3 lines make 2 pages.
			int pg = countPages(messageText, 0, 0, true);
			/* two lines per page */
			int pageCount = pg % 2 == 0 ? pg / 2 : (pg / 2) + 1;
			if (pageCount > 0) {
				// The confirm key (16384) acts only after the page has been drawn. It moves to the
				// next page, then to the next message with counters reset, and after the last
				// message clears all dialogue state and returns to gameplay.
				if (Input.isPressed(16384) && !textPending) {
					if (textPage < pageCount) {
						textPage++;
						textPending = true;
					} else if (textPage == pageCount) {
						if (textIndex < lastTextIndex && textIndex != lastTextIndex) {
							textIndex++;
							textPage = 1;
							textCharCount = 0;
							textPending = true;
						} else if (textIndex >= lastTextIndex) {
							setScreen(6); /* --> gameplay */
							lastTextIndex = -1;
							textIndex = -1;
							messageText = null;
							textCharCount = 0;
							textPage = 1;
							speakerId = -1;
							textPending = false;
						}
					}
				} else if (textPending) {
					level.drawScene(g);
					// The scene is redrawn under a 39-pixel text box. Drawing starts at
					// textCharCount, which drawPagedTextOn has advanced past the lines already
					// shown.
					fillBand(graphics, 0, 169, 39);
					drawPagedText(messageText, textCharCount, 19, 169, 4, 2, 11,
							true, 1, highlightColor);
					textPending = false;
				}
			}
		}
	}
	/**
	 * Big-endian: high is the first byte, and low is masked so its sign does not spread into it.
	 */
	public static short toShort(byte high, byte low) {
		// Example: high 0x12 and low (byte)0xF0 give 0x12F0. Without the mask, low would widen to
		// 0xFFFFFFF0 and the result would be 0xFFF0.
		return (short) ((high << 8) | (low & 0xFF));
	}
	/**
	 * Store "r" holds one 6-byte record: maxLevelUnlocked, levelRecord, then score as a big-endian
	 * int. A load sets the defaults 1 and 0 first, so a missing record or a failure keeps them,
	 * while score keeps its current value. A save overwrites the first record or adds one. Every
	 * error is silently ignored.
	 */
	public static void syncRecord(boolean isSave) {
		RecordStore rs = null;
		int recSize = 6; /* 6 bytes */
		if (!isSave) {
			maxLevelUnlocked = 1;
			levelRecord = 0;
		}
		try {
			rs = RecordStore.openRecordStore("r", true);
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			if (isSave) {
				byte[] buf = new byte[recSize];
				int i = 0;
				buf[i++] = (byte) maxLevelUnlocked;
				buf[i++] = (byte) levelRecord;
				writeInt(buf, i, score);
				if (re.hasNextElement()) {
					int id = re.nextRecordId();
					rs.setRecord(id, buf, 0, recSize);
				} else {
					rs.addRecord(buf, 0, recSize);
				}
			} else {
				if (re.hasNextElement()) {
					int id = re.nextRecordId();
					byte[] buf = rs.getRecord(id);
					int i = 0;
					// The bytes are signed, so stored values above 127 read back negative.
					maxLevelUnlocked = buf[i++];
					levelRecord = buf[i++];
					score = readInt(buf, i);
				}
			}
			re.destroy();
		} catch (Exception e) {
		}
		try {
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}
	public static void saveProgress() {
		syncRecord(true);
	}
	public static void loadProgress() throws Exception {
		syncRecord(false);
	}
	public void drawMenuItems(int[] items) {
		// Items are centred as a block. Two items give menuTop 86 and rows at 122 and 140, because
		// of the extra two-row offset (i + 2).
		int menuHeight = 18 * (items.length);
		int itemHeight = 18;
		int menuTop = ((208 - menuHeight) / 2);
		int length = items.length;
		for (int i = 0; i < length; i++) {
			int y = menuTop + ((i + 2) * itemHeight);
			String label = strings[items[i]];
			// Checking array identity against optionMenu and singleOption decides which on/off
			// suffixes are added. Strings 19 and 20 describe sound, 42 and 41 describe effects.
			if (items == optionMenu) {
				if (i == 0) {
					label = label + (" : " + strings[soundOn ? 19 : 20]);
				} else if (i == 1) {
					label = label + (" : " + strings[effectsOn ? 42 : 41]);
				}
			} else if (items == singleOption) {
				label = label + (" : " + strings[soundOn ? 19 : 20]);
			}
			if (menuIndex == i) {
				drawText(label, 120, y, selectColor, shadowColor, 33);
			} else {
				drawText(label, 120, y, highlightColor, shadowColor, 33);
			}

		}
	}
	public void drawMenu(int[] items) {
		// Every entry is drawn in white at 34 + 18*i. The selected entry is then drawn again on
		// top in textColor with anchor 17 (TOP|HCENTER); menuIndex 2 lands at y 70.
		String title = strings[items[menuIndex]];
		String[] content = new String[items.length];
		int i = 0;
		while (i < items.length) {
			content[i] = strings[items[i]];
			i++;
		}
		i = 0;
		while (i < items.length) {
			drawPagedText(content[i], 0, 120, 34 + 18 * i, 1, 1,
					11, false, 1, 0);
			i++;
		}
		drawText(title, 120, (34 + 18 * menuIndex), textColor,
				shadowColor, 17);
	}
	/**
	 * String ids for the sound and effects options. singleOption keeps only sound.
	 */
	public static final int[] optionMenu = { 18, 40 };
	public static final int[] singleOption = { 18 };
	public static boolean soundOn;
	public static boolean effectsOn;
	public static int shadowColor = 0;
	public static int textColor = 15979870;
	public static int whiteColor = 16777215;
	public static int highlightColor = 8713868;
	public static int selectColor = 16711680;
	public static int bgColor = 3019574;
	public static Player[] players;
	public static int currentTrack;
	public static byte[][] scratchBuffers = null;
	/**
	 * The order matches the playTrack calls: 0 main menu, 1 to 3 level music (looped), 4 level
	 * results, 5 game over.
	 */
	public static String[] trackFiles = { "main.mid", "level1.mid",
			"level2.mid", "level3.mid", "win.midi", "lose.mid" };
	public static byte messageTimer;
	public static String messageText;
	public static int scoreValue;
	public static final int[] menuIdsFull = { 0, 1, 2, 3, 4, 5, 6 };
	public static final int[] menuIds = { 0, 2, 3, 4, 5, 6 };
	public void createPlayers() {
		// All six MIDI players are realized and prefetched up front. An exception stops the loop,
		// and the players after it stay null, which playTrack and stopTrack check for.
		try {
			if (players == null) {
				players = new Player[trackFiles.length];
			}
			for (int n = 0; n < trackFiles.length; n++) {
				players[n] = Manager.createPlayer(getClass()
						.getResourceAsStream(
								new StringBuffer().append("/sound/").append(
										trackFiles[n]).toString()),
						"audio/midi");
				players[n].realize();
				players[n].prefetch();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/* tracks 0-3 loop, the others play once */
	public static void playTrack(int ix) {
		// Nothing happens when sound is off, the player is missing or it is already playing.
		// Otherwise the current track is stopped first, and the player is realized and prefetched
		// again if it is not in the PREFETCHED state.
		if (!soundOn) {
			return;
		}
		if (players[ix] == null
				|| players[ix].getState() == Player.STARTED) {
			return;
		}
		if (currentTrack >= 0) {
			stopTrack(currentTrack);
		}
		currentTrack = ix;
		try {
			if (players[ix].getState() != Player.PREFETCHED) {
				players[ix].realize();
				players[ix].prefetch();
				if (ix <= 3) {
					players[ix].setLoopCount(-1);
				} else {
					players[ix].setLoopCount(1);
				}
				players[ix].start();
			} else {
				if (ix <= 3) {
					players[ix].setLoopCount(-1);
				} else {
					players[ix].setLoopCount(1);
				}
				players[ix].start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void stopTrack(int ix) {
		// A null players array raises an exception that the empty handler ignores. stop is called
		// only on a started player.
		try {
			if (players[ix] == null) {
				return;
			}
			if (players[ix].getState() == Player.STARTED) {
				players[ix].stop();
			}
		} catch (Exception e) {
		}
	}
	public static void showMessage(int idx) {
		// The message lasts 16 frames. Some ids also carry a number: 24 and 25 take stats[3], 26
		// takes stats[0], and 27 takes 10.
		messageTimer = 16;
		messageText = strings[idx];
		if (idx == 25 || idx == 24) {
			scoreValue = LevelState.stats[3];
		} else if (idx == 26) {
			scoreValue = LevelState.stats[0];
		} else if (idx == 27) {
			scoreValue = 10;
		}
	}
	/**
	 * Multi-tap letters for keys 0 to 9, '*' and '#', indexed by keyMapping's result.
	 */
	private final static String[] charset = { " 0", "1", "ABC2", "DEF3", "GHI4",
			"JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9", "*", "#" };
	private static final int KEY_0 = 48;
	private static final int KEY_9 = 57;
	private static final int KEY_STAR = 42;
	private static final int KEY_POUND = 35;
	/**
	 * lastKeyIndex is the key being tapped. tapIndex holds its position in charset, and -1 means
	 * it has not been tapped yet.
	 */
	private static int lastKeyIndex = -1;
	private static int[] tapIndex = new int[charset.length];
	public static int[] digitFrames;

	private static final int INVALID_BUTTON = Byte.MIN_VALUE;

	/**
	 * Six rows sorted from highest to lowest by insertScore. Every name starts as "MIG".
	 */
	public static int[] highScores = new int[6];
	public static String[] highScoreNames = new String[6];
	public static int newScoreIndex;
	public static StringBuffer nameBuffer = new StringBuffer("MIG");
	public static int nameCursor = 0;
	public static int blinkCounter;
	/**
	 * Both are 0 because each string begins with the searched character, so glyph frames count
	 * from '0' and from 'A'.
	 */
	public static final int digitBase = "0123456789"
			.indexOf('0');
	public static final int letterBase = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
			.indexOf('A');
	static {
		for (int i = 0; i < highScoreNames.length; i++) {
			highScoreNames[i] = "MIG";
		}
		for (int i = 0; i < tapIndex.length; i++) {
			tapIndex[i] = -1;
		}
	}

	public static final int insertScore(int scoreValue) {
		// The new score goes at the first row it equals or beats, so on a tie it sits above the
		// older score. Rows below shift down and the last one is dropped. Example:
		// 500,400,300,0,0,0 with 350 becomes 500,400,350,300,0,0 and returns 2. A score below all
		// six returns -1.
		int insertedIndex = -1;
		for (int i = 0; i < highScores.length; i++) {
			if (scoreValue < highScores[i]) {
				continue;
			}
			for (int j = highScores.length - 2; j >= i; j--) {
				highScores[j + 1] = highScores[j];
				highScoreNames[j + 1] = highScoreNames[j];
			}
			highScores[i] = scoreValue;
			highScoreNames[i] = "MIG";
			// nameBuffer restarts from the default name, ready for editing on the score input
			// screen.
			nameBuffer.delete(0, nameBuffer.length());
			nameBuffer.insert(0, highScoreNames[i]);
			insertedIndex = i;
			break;
		}
		newScoreIndex = insertedIndex;
		return insertedIndex;
	}

	public static void commitName() {
		if (newScoreIndex >= 0) {
			highScoreNames[newScoreIndex] = nameBuffer.toString();
		}
	}

	public static final void drawHighScores(Graphics g, int leftX, int topY) {
		int x = leftX;
		// Rows start two font heights below topY. The score column is 120 px to the right of the
		// name, and the new row shows the editable name.
		int y = topY + Fonts.height * 2;
		for (int i = 0; i < highScores.length; i++) {
			g.setColor(whiteColor);
			if (i == newScoreIndex) {
				drawNameCursor(g, x, y);
			} else {
				drawBitmapText(highScoreNames[i], 0, highScoreNames[i].length(),
						x, y);
			}
			g.setColor(whiteColor);
			drawBitmapText(String.valueOf(highScores[i]), 0,
					String.valueOf(highScores[i]).length(), x + 120, y);

			y += Fonts.height;
		}
	}

	public static final void editName(int keyCode) {

		// nextLetter runs before the cursor moves, so a cursor key also resets multi-tap and the
		// next letter tap starts a fresh cycle.
		char c = nextLetter(keyCode);

		/* move the cursor */
		switch (keyCode) {
		// Key codes -4 and 5 move the cursor right and -3 and 2 move it left, wrapping within the
		// name.
		case -4:
		case 5:
			nameCursor++;
			if (nameCursor > nameBuffer.length() - 1) {
				nameCursor = 0;
			}
			break;
		case -3:
		case 2:
			nameCursor--;
			if (nameCursor < 0) {
				nameCursor = nameBuffer.length() - 1;
			}
			break;
		}

		if (c != 0) {
			nameBuffer.setCharAt(nameCursor, c);
		}
	}

	public static final void drawNameCursor(Graphics g, int x, int y) {
		for (int i = 0; i < nameBuffer.length(); i++) {
			if (i == nameCursor) {
				/* blink the character under the cursor */
				if (blinkCounter++ % 10 == 0) {
					x += 9;
					continue;
				}
				g.setColor(selectColor);
			} else {
				g.setColor(whiteColor);
			}
			drawBitmapText(String.valueOf(nameBuffer.charAt(i)), 0, 1, x, y);
			x += 9;
		}
	}

	public static void drawBitmapText(String text, int begin, int end, int x,
			int y) {
		char c = 0;
		int frame = 0;
		int set = 0;
		// Letters use glyph set 1 and digits use set 0. Each glyph is placed at x + i*10, so a
		// nonzero begin also shifts the first glyph right.
		for (int i = begin; i < end; i++) {
			c = text.charAt(i);

			if (c >= 'A' && c <= 'Z') {
				frame = c - 'A' + letterBase;
				set = 1;
			}
			if (c >= '0' && c <= '9') {
				frame = c - '0' + digitBase;
				set = 0;
			}
			if (frame < 0) {
				frame = 0;
			}
			resources[4].draw(graphics, set, frame, x + i * 10,
					y, false);
		}
	}

	/* multi-tap letter entry on the number keys */
	private final static char nextLetter(int keyCode) {
		// Repeated taps on one key cycle through its characters. Key '2' gives A, B, C, 2 and then
		// A again. Pressing a different key resets every counter, and an unmapped key ends the
		// cycle.
		int key = keyMapping(keyCode);
		if (key == INVALID_BUTTON) {
			lastKeyIndex = -1;
			return 0;
		}
		int wrapIndex;
		if (lastKeyIndex != key) {
			lastKeyIndex = key;
			for (int i = 0; i < tapIndex.length; i++) {
				tapIndex[i] = -1;
			}
		}

		tapIndex[key]++;
		wrapIndex = charset[key].length() - 1;
		if (tapIndex[key] > wrapIndex) {
			tapIndex[key] = 0;
		}

		return charset[key].charAt(tapIndex[key]);
	}

	private final static int keyMapping(int key) {
		// Key codes '0' to '9' (48 to 57) map to 0 to 9, '*' (42) to 10 and '#' (35) to 11.
		if (KEY_0 <= key && key <= KEY_9) {
			return key - KEY_0;
		}

		if (key == KEY_STAR) {
			return 10;
		}
		if (key == KEY_POUND) {
			return 11;
		}

		return INVALID_BUTTON;
	}

	/**
	 * playTimeMs is the level's start reference. Time spent paused or hidden is added to it, so
	 * that time is left out of the play time.
	 */
	public static long playTimeMs;
	public static long playStartMs;
	public void drawDigits(String text, Sprite sprite, int x, int y) {
		// text must hold only digits and ':', or parseInt throws; ':' uses frame digitFrames.length
		// (10).
		for (int i = text.length() - 1; i >= 0; i--) {
			// Characters are handled from right to left, each at x + i*10.
			for (int j = 0; j < digitFrames.length; j++) {
				if (text.charAt(i) == ':') {
					sprite.draw(graphics, 2, digitFrames.length, x + i * 10, y, false);
				} else if (Integer.parseInt(String.valueOf(text.charAt(i))) == digitFrames[j]) {
					sprite.draw(graphics, 2, digitFrames[j], x + i * 10, y, false);
				}
			}
		}
	}
	public static short computeScore() {
		// Each stats[0] is worth 200, each stats[3] 10, each retry in stats[2] costs 100, and each
		// second in stats[1] costs half a point. Example: 5, 30, 1 and 120 give 1000 + 300 - 100 -
		// 60 = 1140. The cast to short wraps above 32767, and a result of 0 or less returns 0.
		short points = (short) (LevelState.stats[0] * 200 + LevelState.stats[3] * 10 - LevelState.stats[2] * 100 - ((LevelState.stats[1]) * 50) / 100);
		if (points > 0) {
			return points;
		} else {
			return 0;
		}
	}
	public static int rankIndex() {
		// Only this level's points (score - lastScore) are ranked. The thresholds are strings 29
		// to 33, from highest to lowest, and the return value is a sprite frame from 8 to 12, or 0
		// below every threshold.
		short rankScore = (short) (score - lastScore);
		if (rankScore < 0) {
			rankScore = 0;
		}
		if (rankScore >= Integer.parseInt(strings[29])) {
			return 8;
		}
		if (rankScore >= Integer.parseInt(strings[30])) {
			return 9;
		}
		if (rankScore >= Integer.parseInt(strings[31])) {
			return 10;
		}
		if (rankScore >= Integer.parseInt(strings[32])) {
			return 11;
		}
		if (rankScore >= Integer.parseInt(strings[33])) {
			return 12;
		}
		return 0;
	}
	public static void writeInt(byte[] buf, int pos, int value) {
		// Big-endian: 258 is stored as 00 00 01 02, the layout readInt expects.
		buf[pos++] = (byte) (0xFF & (value >> 24));
		buf[pos++] = (byte) (0xFF & (value >> 16));
		buf[pos++] = (byte) (0xFF & (value >> 8));
		buf[pos++] = (byte) (0xFF & (value));
	}
	public static int readInt(byte[] buf, int pos) {
		// Each byte is masked before shifting so its sign does not spread into the higher bits.
		return ((buf[pos++] & 0xFF) << 24) | ((buf[pos++] & 0xFF) << 16)
				| ((buf[pos++] & 0xFF) << 8) | (buf[pos++] & 0xFF);
	}
	public static RecordStore recordStore;
	public static boolean recordExists;
	static {
		digitFrames = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
	}
	public static void loadRecords() {
		try {
			// Store "sco1re" record 1 holds six UTF names and then six ints. The store stays open
			// in recordStore, which saveRecords needs, so this must run first; entering the main
			// menu calls it. With no records, the default table is kept.
			recordStore = RecordStore.openRecordStore("sco1re", true);
			if (recordStore.getNumRecords() == 0) {
				recordExists = false;
				return;
			}
			recordExists = true;
			byte[] data = recordStore.getRecord(1);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(
					data));
			for (int i = 0; i < highScoreNames.length; i++) {
				highScoreNames[i] = dis.readUTF();
			}
			for (int i = 0; i < highScores.length; i++) {
				highScores[i] = dis.readInt();
			}
			dis.close();
			dis = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void saveRecords() {
		try {
			// The record uses the same layout that loadRecords reads, and it is either added or
			// overwrites record 1.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			for (int i = 0; i < highScoreNames.length; i++) {
				dos.writeUTF(highScoreNames[i]);
			}
			for (int i = 0; i < highScores.length; i++) {
				dos.writeInt(highScores[i]);
			}
			dos.close();

			byte[] data = baos.toByteArray();
			if (!recordExists) {
				recordStore.addRecord(data, 0, data.length);
				recordExists = true;
			} else {
				recordStore.setRecord(1, data, 0, data.length);
			}
			baos.close();
			baos = null;
			dos = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Fills the play area with bgColor, centres img and centres the logo at (196, 101). A null
	 * image is skipped.
	 */
	public void drawBackground(Graphics g, Image img, Image logo) {
		int logoX = 196;
		fillBand(g, bgColor, 0, 208);
		if (img != null) {
			g.drawImage(img, 120, 104, 3);
		}
		if (logo != null) {
			g.drawImage(logo, logoX, 101, 3);
		}
	}
}
