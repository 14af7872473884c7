/*
 * Drives the game's front end through the shared headless phone: the start-up sequence, the main
 * menu's entries, new game and continue with and without a save, sound, help, about, key state
 * tracking, text wrapping and the save record store. Phone.start runs the game once per JVM, and
 * each test then begins with no save record and the canvas on the menu. The game only moves
 * through Phone's press, hold and frame calls, which run update and paint on the test thread. All
 * tests share MainCanvas's static fields, so a test sets any static state it relies on, such as
 * state or soundLevel, before it acts.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class FrontEndTest {

	/**
	 * Phone.start returns at once when a canvas already exists, so each test class can call it and
	 * the emulator is started only once.
	 */
	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
	}

	/**
	 * The save is deleted first because several tests expect none, and setState returns the canvas
	 * to the menu whatever the last test left behind.
	 */
	@Before
	public void toMenu() throws Exception {
		Phone.deleteSave();
		Phone.canvas.setState(MainCanvas.STATE_MENU);
	}

	@Test
	public void startShowsLogoThenSoundPromptThenIntroThenMenu() throws Exception {
		// These checks read what Phone.start recorded while it watched the game's own loop: the
		// states it passed through, first to last, and the frame count when the sound prompt came.
		assertSame(Phone.canvas, Display.getDisplay(MainCanvas.midlet).getCurrent());
		assertEquals(new Integer(MainCanvas.STATE_LOGO), Phone.startStates.firstElement());
		assertEquals(new Integer(MainCanvas.STATE_SOUND_PROMPT), Phone.startStates.lastElement());
		assertTrue(Phone.startFrames >= 20 && Phone.startFrames < 30);
		// The state is set again because the setup moved the canvas to the menu; a level of 0
		// makes the change to 2 from the left soft key visible.
		MainCanvas.state = MainCanvas.STATE_SOUND_PROMPT;
		MainCanvas.soundLevel = 0;
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(2, MainCanvas.soundLevel);
		assertEquals(MainCanvas.STATE_INTRO, MainCanvas.state);
		// Twenty frames do not end the intro on its own; here only fire moves it on to the menu.
		Phone.frames(20);
		assertEquals(MainCanvas.STATE_INTRO, MainCanvas.state);
		Phone.press(Phone.FIRE);
		assertEquals(MainCanvas.STATE_MENU, MainCanvas.state);
		// bird and cursorImage exist once the menu is entered, and bird is null again after a game
		// starts, as newGameWithoutSaveStartsAtOnce checks.
		assertNotNull(Phone.canvas.bird);
		assertNotNull(Phone.canvas.cursorImage);
	}

	@Test
	public void silentStartKeepsMusicOff() throws Exception {
		// The right soft key at the prompt declines sound: the level stays 0, no music player is
		// made, and the intro still follows.
		MainCanvas.state = MainCanvas.STATE_SOUND_PROMPT;
		MainCanvas.soundLevel = 0;
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, MainCanvas.soundLevel);
		assertNull(MainCanvas.musicPlayer);
		assertEquals(MainCanvas.STATE_INTRO, MainCanvas.state);
	}

	@Test
	public void menuCyclesSevenEntriesAndOpensOne() throws Exception {
		// Menu indices equal the STATE_ constants of their entries, since openMenu turns until
		// menuIndex equals the wanted state. Left from the first entry wraps to (first + 6) % 7,
		// so 0 becomes 6, and seven presses of right make a full turn back to that same entry.
		int first = Phone.menuIndex();
		Phone.press(Phone.LEFT);
		assertEquals((first + 6) % 7, Phone.menuIndex());
		for (int i = 0; i < 7; i++) {
			Phone.press(Phone.RIGHT);
		}
		assertEquals((first + 6) % 7, Phone.menuIndex());
		Phone.openMenu(MainCanvas.STATE_ABOUT);
		assertEquals(MainCanvas.STATE_ABOUT, MainCanvas.state);
		// Right soft leaves About for the menu, so openMenu can turn from there to Help.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.openMenu(MainCanvas.STATE_HELP);
		assertEquals(MainCanvas.STATE_HELP, MainCanvas.state);
	}

	@Test
	public void newGameWithoutSaveStartsAtOnce() throws Exception {
		// With no save, the start entry loads at once and the game opens on map 1, and the menu's
		// bird is dropped.
		Phone.openMenu(MainCanvas.STATE_START);
		assertEquals(MainCanvas.STATE_LOADING, MainCanvas.state);
		Phone.loaded();
		assertEquals(MainCanvas.STATE_GAME, MainCanvas.state);
		assertEquals(1, Phone.scene().mapId);
		assertNull(Phone.canvas.bird);
	}

	@Test
	public void newGameOverASaveAsksFirst() throws Exception {
		// Phone.newGame plays the opening through to the town, and saveAndExit leaves a save
		// record for the prompt to find.
		Phone.newGame().saveAndExit();
		Phone.canvas.setState(MainCanvas.STATE_MENU);
		Phone.openMenu(MainCanvas.STATE_START);
		// With a save present, start stays in STATE_START to ask before overwriting, instead of
		// going to loading.
		assertEquals(MainCanvas.STATE_START, MainCanvas.state);
		// every paint draws the prompt, white on black
		Image frame = Image.createImage(240, 320);
		Phone.canvas.paint(frame.getGraphics());
		int[] pixels = new int[240 * 320];
		frame.getRGB(pixels, 0, 240, 0, 0, 240, 320);
		// The top-left pixel must be black in its RGB bits, and at least one pixel must have a
		// blue channel above 0x80 to count as the white text.
		assertEquals(0, pixels[0] & 0xffffff);
		boolean text = false;
		for (int i = 0; i < pixels.length; i++) {
			text |= (pixels[i] & 0xff) > 0x80;
		}
		assertTrue(text);
		// Right soft declines and returns to the menu. On the second try left soft accepts, and
		// because finishEvent is not called, the new scene is still running its opening event
		// (state 3).
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(MainCanvas.STATE_MENU, MainCanvas.state);
		Phone.openMenu(MainCanvas.STATE_START);
		// The old scene is kept to show that accepting builds a new BattleScene rather than
		// resetting the old one.
		BattleScene old = Phone.scene();
		Phone.press(Phone.LEFT_SOFT);
		Phone.loaded();
		assertNotSame(old, Phone.scene());
		assertEquals(MainCanvas.STATE_GAME, MainCanvas.state);
		assertEquals(3, Phone.scene().state);
	}

	@Test
	public void continueLoadsTheSave() throws Exception {
		// Gold and the hero's x are changed after the opening so the loaded scene can only have
		// them from the save; mainEventIndex is 2 here, as it is in a fresh game.
		BattleScene game = Phone.newGame();
		game.gold = 777;
		game.actors[0].x = 40;
		game.saveAndExit();
		Phone.canvas.setState(MainCanvas.STATE_MENU);
		Phone.openMenu(MainCanvas.STATE_CONTINUE);
		Phone.loaded();
		assertNotSame(game, Phone.scene());
		assertEquals(777, Phone.scene().gold);
		assertEquals(40, Phone.scene().actors[0].x);
		assertEquals(2, Phone.scene().mainEventIndex);
	}

	@Test
	public void continueWithoutSaveStartsANewGame() throws Exception {
		// Continue with no save falls back to a new game, whose opening event is running (state 3)
		// with mainEventIndex already 2.
		Phone.openMenu(MainCanvas.STATE_CONTINUE);
		Phone.loaded();
		assertEquals(MainCanvas.STATE_GAME, MainCanvas.state);
		assertEquals(3, Phone.scene().state);
		assertEquals(2, Phone.scene().mainEventIndex);
	}

	@Test
	public void soundSetsTheVolumeAndLevelZeroStopsTheMusic() throws Exception {
		// From 2, right raises the level to 3 and fire keeps it and returns to the menu. Three
		// lefts from 3 reach 0, and leaving with right soft at level 0 leaves no music player.
		MainCanvas.soundLevel = 2;
		Phone.openMenu(MainCanvas.STATE_SOUND);
		assertEquals(MainCanvas.STATE_SOUND, MainCanvas.state);
		Phone.press(Phone.RIGHT);
		assertEquals(3, MainCanvas.soundLevel);
		Phone.press(Phone.FIRE);
		assertEquals(MainCanvas.STATE_MENU, MainCanvas.state);
		Phone.openMenu(MainCanvas.STATE_SOUND);
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.LEFT);
		}
		assertEquals(0, MainCanvas.soundLevel);
		Phone.press(Phone.RIGHT_SOFT);
		assertNull(MainCanvas.musicPlayer);
		assertEquals(MainCanvas.STATE_MENU, MainCanvas.state);
	}

	@Test
	public void helpIsPagedAndTurnsWithLeftAndRight() throws Exception {
		// Help is wrapped into pages. Right from page 0 reaches 1, and two lefts from 1 wrap round
		// to the last page, pageCount - 1. Leaving with left soft resets pageIndex to 0 for the
		// next opening.
		Phone.openMenu(MainCanvas.STATE_HELP);
		assertTrue(MainCanvas.pageCount > 1);
		assertTrue(MainCanvas.wrappedLines[0].startsWith("【操作】"));
		Phone.press(Phone.RIGHT);
		assertEquals(1, MainCanvas.pageIndex);
		Phone.press(Phone.LEFT);
		Phone.press(Phone.LEFT);
		assertEquals(MainCanvas.pageCount - 1, MainCanvas.pageIndex);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(0, MainCanvas.pageIndex);
		assertEquals(MainCanvas.STATE_MENU, MainCanvas.state);
	}

	@Test
	public void aboutShowsItsText() throws Exception {
		Phone.openMenu(MainCanvas.STATE_ABOUT);
		// About goes through the same wrapping as help, so its wrapped lines are checked by how
		// they begin.
		assertTrue(MainCanvas.wrappedLines[0].startsWith("【关于】"));
		assertTrue(MainCanvas.wrappedLines[1].startsWith("一款"));
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(MainCanvas.STATE_MENU, MainCanvas.state);
	}

	@Test
	public void moreGamesAsksThePlatformAndBackReturns() throws Exception {
		Phone.openMenu(MainCanvas.STATE_MORE_GAMES);
		assertEquals(MainCanvas.STATE_MORE_GAMES, MainCanvas.state);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(MainCanvas.STATE_MENU, MainCanvas.state);
		Phone.openMenu(MainCanvas.STATE_MORE_GAMES);
		// the headless platform opens no address, so the game stays and returns to the menu
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(MainCanvas.STATE_MENU, MainCanvas.state);
		// A non-null context after the request shows that the MIDlet was not destroyed by asking
		// the platform.
		assertNotNull(MIDletBridge.getMIDletContext(MainCanvas.midlet));
	}

	@Test
	public void aKeyIsPressedForOneUpdateAndHeldUntilReleased() {
		// a state that no key changes
		MainCanvas.state = 7;
		// Pressed is true only for the one update after the key goes down, while held lasts until
		// an update sees the release. '5' sets ACTION_PRESS and KEY_5, and the left soft key sets
		// CONFIRM_PRESS; the unmapped code 99 sets nothing that isPressed(-1) would report.
		Phone.canvas.keyPressed('5');
		Phone.canvas.update();
		assertTrue(MainCanvas.isPressed(MainCanvas.ACTION_PRESS));
		Phone.canvas.update();
		assertFalse(MainCanvas.isPressed(MainCanvas.ACTION_PRESS));
		assertTrue(MainCanvas.isHeld(MainCanvas.ACTION_PRESS));
		Phone.canvas.keyPressed(Phone.LEFT_SOFT);
		Phone.canvas.keyReleased('5');
		Phone.canvas.update();
		assertTrue(MainCanvas.isReleased(MainCanvas.KEY_5));
		assertFalse(MainCanvas.isHeld(MainCanvas.ACTION_PRESS));
		assertTrue(MainCanvas.isPressed(MainCanvas.CONFIRM_PRESS));
		Phone.canvas.keyReleased(Phone.LEFT_SOFT);
		Phone.canvas.keyPressed(99);
		Phone.canvas.update();
		assertFalse(MainCanvas.isPressed(-1));
	}

	@Test
	public void textWrapsAtTheWidthAndAtCarriageReturnsIntoPages() {
		// The third argument acts as lines per page here. Splitting at \r\n gives two lines, and
		// at one line a page that is two pages. Twenty-five characters at a width of exactly ten
		// of them wrap to lines of 10, 10 and 5, which at two lines a page makes two pages.
		MainCanvas.wrapText("一二三\r\n四五", 200, 1);
		assertArrayEquals(new String[] {"一二三", "四五"}, MainCanvas.wrappedLines);
		assertEquals(2, MainCanvas.pageCount);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 25; i++) {
			text.append('字');
		}
		MainCanvas.wrapText(text.toString(), 10 * MainCanvas.font.charWidth('字'), 2);
		assertEquals(3, MainCanvas.wrappedLines.length);
		assertEquals(10, MainCanvas.wrappedLines[0].length());
		assertEquals(2, MainCanvas.pageCount);
		// replaceStar puts the number where the * stands.
		assertEquals("需要30金币", MainCanvas.replaceStar("需要*金币", 30));
	}

	@Test
	public void theSaveIsSixRecordsReplacedInPlace() throws Exception {
		// Before the store exists, hasSaveRecord is false and reads return null. createSaveRecord
		// makes six records, each starting as the single byte -1. A write replaces a record's
		// bytes in place, and a read of id 7, past the six, still returns null after a write to
		// it.
		assertFalse(MainCanvas.hasSaveRecord());
		assertNull(MainCanvas.readSaveRecord(1));
		MainCanvas.createSaveRecord();
		assertTrue(MainCanvas.hasSaveRecord());
		assertArrayEquals(new byte[] {-1}, MainCanvas.readSaveRecord(6));
		MainCanvas.writeSaveRecord(3, new byte[] {1, 2});
		assertArrayEquals(new byte[] {1, 2}, MainCanvas.readSaveRecord(3));
		MainCanvas.writeSaveRecord(7, new byte[] {1});
		assertNull(MainCanvas.readSaveRecord(7));
	}
}
