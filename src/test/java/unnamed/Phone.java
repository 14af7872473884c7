package unnamed;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the game once per test run in headless MicroEmulator and watches its own loop up to the
 * sound prompt; then stops that loop and runs its steps (update, then paint) frame by frame, so
 * that the tests press keys and see each frame without racing it.
 */
class Phone {

	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;
	static final int FIRE = -5;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int KEY_7 = '7';
	static MainCanvas canvas;
	static Graphics screen;
	// states the game's own loop went through before it was stopped, and its frame count then
	static Vector startStates = new Vector();
	static int startFrames;
	static volatile boolean stopped;

	/** A hero that throws when it stands still, which ends the game's own loop. */
	static class LoopStop extends Actor {
		LoopStop() {
			super(0, -1, 0, 0);
		}

		void stand() {
			stopped = true;
			throw new Error("the tests take over the loop");
		}
	}

	static synchronized void start() throws Exception {
		if (canvas != null) {
			return;
		}
		Headless.main(new String[] {
				"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "unnamed.GameMIDlet"
		});
		long end = System.currentTimeMillis() + 20000;
		while (MainCanvas.state != MainCanvas.STATE_SOUND_PROMPT && System.currentTimeMillis() < end) {
			Integer seen = new Integer(MainCanvas.state);
			if (startStates.isEmpty() || !startStates.lastElement().equals(seen)) {
				startStates.addElement(seen);
			}
			Thread.sleep(5);
		}
		startStates.addElement(new Integer(MainCanvas.state));
		startFrames = MainCanvas.frameCount;
		canvas = MainCanvas.midlet.canvas;
		canvas.gameScreen = new BattleScene(canvas);
		canvas.gameScreen.actors[0] = new LoopStop();
		MainCanvas.state = MainCanvas.STATE_GAME;
		while (!stopped) {
			Thread.sleep(5);
		}
		Thread.sleep(300);
		canvas.gameScreen = null;
		MainCanvas.state = MainCanvas.STATE_SOUND_PROMPT;
		screen = Image.createImage(240, 320).getGraphics();
	}

	static void frame() {
		canvas.update();
		canvas.paint(screen);
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			frame();
		}
	}

	static void press(int key) {
		canvas.keyPressed(key);
		frame();
		canvas.keyReleased(key);
		frame();
	}

	static void hold(int key, int count) {
		canvas.keyPressed(key);
		frames(count);
		canvas.keyReleased(key);
		frame();
	}

	static BattleScene scene() {
		return canvas.gameScreen;
	}

	static void deleteSave() throws Exception {
		if (MainCanvas.hasSaveRecord()) {
			RecordStore.deleteRecordStore("SS_2_RMS");
		}
	}

	static Object field(Object owner, String name) throws Exception {
		Field field = MainCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static int menuIndex() throws Exception {
		return ((Integer) field(canvas, "menuIndex")).intValue();
	}

	// from the main menu: turn to the entry and open it
	static void openMenu(int index) throws Exception {
		while (menuIndex() != index) {
			press(RIGHT);
		}
		press(FIRE);
	}

	// frames until the game leaves the loading spinner
	static void loaded() {
		for (int i = 0; i < 40 && MainCanvas.state == MainCanvas.STATE_LOADING; i++) {
			frame();
		}
	}

	// a new game from the main menu, with the opening played through to the town
	static BattleScene newGame() throws Exception {
		deleteSave();
		canvas.setState(MainCanvas.STATE_MENU);
		openMenu(MainCanvas.STATE_START);
		loaded();
		finishEvent();
		return scene();
	}

	// presses fire until the running event ends
	static void finishEvent() {
		for (int i = 0; i < 400 && scene().state == 3; i++) {
			press(FIRE);
		}
	}

	// puts the hero's feet on the lower edge of the tile, facing dir
	static void placeHero(int row, int col, int dir) {
		BattleScene game = scene();
		game.clearTile(0);
		game.actors[0].x = (col << 4) + 8;
		game.actors[0].y = row + 1 << 4;
		game.actors[0].face(dir);
		game.markTile(0);
		game.centerCamera();
	}

	// the field, map 2, through the game's own teleport
	static BattleScene toField() throws Exception {
		BattleScene game = newGame();
		game.setPlayerPos(2, 4, 9, 1);
		loaded();
		finishEvent();
		return game;
	}

	// a battle against these enemies, as spawnEnemies starts one
	static BattleScene fight(Hero[] enemies) {
		BattleScene game = scene();
		game.enemies = enemies;
		game.changeState(1);
		loaded();
		return game;
	}

	// frames until the battle waits in one of these states, or has ended
	static void battleUntil(int[] states) {
		for (int i = 0; i < 300 && scene().state == 1; i++) {
			for (int j = 0; j < states.length; j++) {
				if (scene().battleState == states[j]) {
					return;
				}
			}
			frame();
		}
	}

	// attacks enemies left with 1 HP, the hero kept at full HP, until the battle is won
	static void winBattle() {
		Hero[] enemies = scene().enemies;
		Hero hero = scene().heroes[0];
		for (int i = 0; i < enemies.length; i++) {
			enemies[i].stats[0] = 1;
		}
		for (int i = 0; i < 3 && scene().battleState != BattleScene.BATTLE_WON; i++) {
			hero.stats[0] = hero.maxStats[0];
			press(FIRE);
			press(FIRE);
			battleUntil(new int[] {BattleScene.BATTLE_MENU, BattleScene.BATTLE_WON});
		}
	}
}
