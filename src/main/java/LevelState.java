import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * The running level: its map, actors, events and play rules. A block is one screen of 15 x 13
 * tiles of 16 pixels, row-major, blocks lying left to right. Tile types: 0 empty, 1 solid, 2
 * hazard, 3 coin, 4 checkpoint, 5 exit.
 */
public class LevelState {
	/* a checkpoint tile becomes this one once touched, so it saves only once */
	public static final int USED_CHECKPOINT = 7;
	public static final int GRAVITY = 0x180;
	public static final int MAX_FALL = 0xb00;
	public static Actor hero = new Actor();
	public static Actor[] actors = new Actor[0];
	/* [0] enemies beaten, [1] seconds, [2] retries, [3] coins, [4] unused */
	public static int[] stats = new int[5];
	/* -1 none, 0 opening, 1 ending */
	public static int eventState = -1;
	public static short[] mapData, mapDataWork, blockStates, blockOffsets;
	public static int blockCount;
	public static long[] blockMasks;
	public static byte[] tileTypes, tileFlags, tileLayers;
	public static Sprite[] animations;
	/* the scene's start in Display.liveData's layout */
	public static int[] startData;
	/* per event: block, first message, last message */
	public static byte[] events;
	public GameView view;
	public LevelState(GameView v) {
		view = v;
	}
	/* false drops the level's actors and event; true also releases the cached animations */
	public static void reset(boolean full) {
		actors = new Actor[0];
		eventState = -1;
		if (full && animations != null) {
			for (int n = 0; n < animations.length; n++) {
				if (animations[n] != null) {
					animations[n].release();
					animations[n] = null;
				}
			}
		}
	}
	/* 1 starts a new level, 0 a retry that keeps the stats */
	public static void initLevel(int mode) {
		if (mode == 1) {
			for (int n = 0; n < stats.length; n++) {
				stats[n] = 0;
			}
			GameView.playTimeMs = System.currentTimeMillis();
		}
		hero.setClassId(0);
		hero.status = 0;
	}
	/* rebuilds the hero and objects from Display.liveData and starts the opening event */
	public static void resetState() {
		int[] d = Display.liveData;
		hero.posX = d[0] << 8;
		hero.posY = d[1] << 8;
		hero.vy = 0;
		hero.flip = false;
		hero.setMode(0);
		actors = new Actor[(d.length - 2) / 4];
		for (int n = 0; n < actors.length; n++) {
			Actor a = actors[n] = new Actor();
			a.setClassId(d[2 + n * 4]);
			a.posX = d[3 + n * 4] << 8;
			a.posY = d[4 + n * 4] << 8;
			a.status = d[5 + n * 4] == 1 ? 0 : 1;
			a.flip = true;
			a.setMode(1);
		}
		moveCamera();
		eventState = 0;
		GameView.showHud = true;
		GameView.scrollOffset = 8;
		GameView.scrollDir = 1;
	}
	public static void readScene(DataInputStream f) throws Exception {
		mapDataWork = new short[mapData.length];
		int x = f.readShort();
		int y = f.readShort();
		startData = new int[2 + f.readByte() * 4];
		startData[0] = x;
		startData[1] = y;
		for (int n = 2; n < startData.length; n += 4) {
			startData[n] = f.readByte();
			startData[n + 1] = f.readShort();
			startData[n + 2] = f.readShort();
			startData[n + 3] = 1;
		}
		events = new byte[f.readByte() * 3];
		f.readFully(events);
	}
	public static int cellAt(int x, int y) {
		return blockOffsets[x / 240] + (y >> 4) * 15 + (x % 240 >> 4);
	}
	/* solid beside the level, empty above and below it */
	public static int typeAt(int x, int y) {
		if (x < 0 || x >= blockCount * 240) {
			return 1;
		}
		if (y < 0 || y >= 208) {
			return 0;
		}
		return tileTypes[mapDataWork[cellAt(x, y)]];
	}
	/* moves a by its speed and gravity, stopped by solid tiles; true when a wall stopped it */
	public static boolean move(Actor a) {
		int w = a.params[2];
		int h = a.params[3];
		int y = a.posY >> 8;
		boolean wall = false;
		if (a.vx != 0) {
			int x = (a.posX + a.vx) >> 8;
			int edge = a.vx > 0 ? x + w - 1 : x - w;
			if (typeAt(edge, y - h) == 1 || typeAt(edge, y - 1) == 1) {
				a.posX = (a.vx > 0 ? (edge & ~15) - w : (edge | 15) + 1 + w) << 8;
				wall = true;
			} else {
				a.posX += a.vx;
			}
		}
		a.vy += GRAVITY;
		if (a.vy > MAX_FALL) {
			a.vy = MAX_FALL;
		}
		int x = a.posX >> 8;
		int row = a.vy > 0 ? (a.posY + a.vy) >> 8 : ((a.posY + a.vy) >> 8) - h;
		a.onGround = false;
		if (typeAt(x - w, row) == 1 || typeAt(x + w - 1, row) == 1) {
			if (a.vy > 0) {
				a.posY = (row & ~15) << 8;
				a.onGround = true;
			} else {
				a.posY = ((row | 15) + 1 + h) << 8;
			}
			a.vy = 0;
		} else {
			a.posY += a.vy;
		}
		return wall;
	}
	public static void moveCamera() {
		int x = (hero.posX >> 8) - 120;
		if (x > blockCount * 240 - Display.width) {
			x = blockCount * 240 - Display.width;
		}
		Display.x = x < 0 ? 0 : x;
		Display.y = 0;
	}
	public static void update() {
		if (eventState == 0 && GameView.scrollDir == 0) {
			eventState = -1;
			GameView.showHud = false;
		}
		if (eventState == 1) {
			// The level ends once the closing bars are shut.
			if (GameView.scrollDone) {
				GameView.levelFinished = true;
			}
			return;
		}
		/* the hero: held keys walk, up or select jumps from the ground; none during an event */
		int keys = eventState < 0 ? Input.keyState : 0;
		if ((keys & 12) != 0) {
			hero.flip = (keys & 4) != 0;
			hero.vx = hero.flip ? -hero.params[4] : hero.params[4];
		} else {
			hero.vx = 0;
		}
		if (hero.onGround && eventState < 0 && ((keys & 16385) != 0 || Input.isPressed(16385))) {
			hero.vy = -hero.params[5];
		}
		move(hero);
		hero.setMode(!hero.onGround ? 2 : hero.vx != 0 ? 1 : 0);
		hero.advanceFrame();
		moveCamera();
		/* enemies walk and turn at walls; landing on one from above beats it, other touches kill */
		for (int n = 0; n < actors.length; n++) {
			Actor a = actors[n];
			if (a.status != 0) {
				continue;
			}
			a.vx = a.flip ? -a.params[4] : a.params[4];
			if (move(a)) {
				a.flip = !a.flip;
			}
			a.advanceFrame();
			int dx = (hero.posX - a.posX) >> 8;
			if (dx < 0) {
				dx = -dx;
			}
			if (dx < hero.params[2] + a.params[2] && hero.posY > a.posY - (a.params[3] << 8)
					&& hero.posY - (hero.params[3] << 8) < a.posY) {
				if (hero.vy > 0 && hero.posY - hero.vy <= a.posY - (a.params[3] << 8)) {
					a.status = 1;
					stats[0]++;
					GameView.showMessage(26);
					hero.vy = -hero.params[5] / 2;
					if (GameView.effectsOn) {
						GameView.shaking = true;
						GameView.shakeFrames = 4;
						GameView.shakeOffset = 2;
					}
				} else {
					hero.status = 1;
				}
			}
		}
		/* the tile at the hero's middle */
		int x = (hero.posX >> 8) + hero.params[8];
		int y = (hero.posY >> 8) + hero.params[1];
		int type = typeAt(x, y);
		if (type == 2 || y > 208) {
			hero.status = 1;
		} else if (type == 3) {
			mapDataWork[cellAt(x, y)] = 0;
			stats[3]++;
			GameView.showMessage(24);
		} else if (type == 4) {
			mapDataWork[cellAt(x, y)] = USED_CHECKPOINT;
			int[] d = Display.liveData;
			d[0] = hero.posX >> 8;
			d[1] = hero.posY >> 8;
			for (int n = 0; n < actors.length; n++) {
				d[2 + n * 4] = actors[n].classId;
				d[3 + n * 4] = actors[n].posX >> 8;
				d[4 + n * 4] = actors[n].posY >> 8;
				d[5 + n * 4] = actors[n].status == 0 ? 1 : 0;
			}
			System.arraycopy(d, 0, Display.checkpointData, 0, d.length);
			GameView.setScreen(13);
			return;
		} else if (type == 5 && eventState < 0) {
			eventState = 1;
			hero.setMode(0);
			GameView.showHud = true;
			GameView.scrollDir = -1;
		}
		/* the first entry into a block that has an event opens its dialogue */
		int b = (hero.posX >> 8) / 240;
		if (eventState < 0 && blockStates[b] == 0) {
			blockStates[b] = 1;
			for (int n = 0; n < events.length; n += 3) {
				if (events[n] == b) {
					GameView.textIndex = events[n + 1];
					GameView.lastTextIndex = events[n + 2];
					GameView.textPage = 1;
					GameView.textCharCount = 0;
					GameView.textPending = true;
					GameView.messageTimer = 0;
					GameView.setScreen(14);
				}
			}
		}
	}
	/* after drawing: a dead hero ends in game over, except during an event */
	public static void postUpdate(boolean inEvent) {
		if (!inEvent && hero.status != 0) {
			GameView.setScreen(12);
		}
	}
	public void drawScene(Graphics g) {
		GameView.fillBand(g, 0x6090d0, 0, 208);
		Sprite.currentLayer = 0;
		drawTiles(g);
		for (int n = 0; n < actors.length; n++) {
			if (actors[n].status == 0) {
				actors[n].draw(g);
			}
		}
		hero.draw(g);
		Sprite.currentLayer = 1;
		drawTiles(g);
		Sprite.currentLayer = -1;
	}
	/* the visible tiles of Sprite.currentLayer, or of every layer when it is -1 */
	public void drawTiles(Graphics g) {
		for (int x = Display.x >> 4; x <= (Display.x + Display.width - 1) >> 4; x++) {
			for (int y = 0; y < 13; y++) {
				int id = mapDataWork[cellAt(x << 4, y << 4)];
				if (id != 0 && (Sprite.currentLayer < 0 || tileLayers[id] == Sprite.currentLayer)) {
					animations[0].draw(g, 0, id, (x << 4) - Display.x, (y << 4) - Display.y, false);
				}
			}
		}
	}
	/* coins and beaten enemies, and the last message while messageTimer counts down */
	public void drawOverlay(Graphics g) {
		Sprite ui = GameView.resources[2];
		ui.draw(g, 2, 0, 4, 4, false);
		drawNumber(g, ui, stats[3], 22, 6);
		ui.draw(g, 2, 1, 64, 4, false);
		drawNumber(g, ui, stats[0], 82, 6);
		if (GameView.messageTimer > 0) {
			GameView.messageTimer--;
			GameView.drawText(GameView.messageText + GameView.scoreValue, -1, 24, GameView.textColor,
					GameView.shadowColor, 20);
		}
	}
	public static void drawNumber(Graphics g, Sprite ui, int value, int x, int y) {
		String s = String.valueOf(value);
		for (int i = 0; i < s.length(); i++) {
			ui.draw(g, 0, s.charAt(i) - '0', x + i * 8, y, false);
		}
	}
}
