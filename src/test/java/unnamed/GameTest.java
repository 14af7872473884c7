/*
 * Plays one feature of the game per test, each starting from InTown's fresh game with the opening
 * finished in the town. The tests act only through Phone's key presses, hero placement and frame
 * calls, plus direct field writes that set up gold, stats and items. Scene state numbers follow
 * Phone's own use: 1 is a battle and 3 a running event, and the tests also reach 0 on the map, 2
 * for the status menu, 4 for a shop and 6 for an SMS store offer or the system menu. Rows and
 * columns are 16-pixel tiles, and placeHero sets x to col * 16 + 8 and y to (row + 1) * 16.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** One test for each thing the game offers, played with the keys from a new game. */
public class GameTest extends InTown {

	@Test
	public void loadingSpinsBeforeMapsAndBattles() throws Exception {
		assertEquals(MainCanvas.STATE_GAME, MainCanvas.state);
		// Changing to map 2, spawnEnemies and exitBattle each pass through STATE_LOADING. loaded
		// runs up to 40 frames until loading ends, after which the scene is on the new map, in
		// battle (1) or back on the map (0).
		game.setPlayerPos(2, 4, 9, 1);
		assertEquals(MainCanvas.STATE_LOADING, MainCanvas.state);
		Phone.loaded();
		assertEquals(MainCanvas.STATE_GAME, MainCanvas.state);
		Phone.finishEvent();
		game.spawnEnemies();
		assertEquals(MainCanvas.STATE_LOADING, MainCanvas.state);
		Phone.loaded();
		assertEquals(1, game.state);
		game.exitBattle();
		assertEquals(MainCanvas.STATE_LOADING, MainCanvas.state);
		Phone.loaded();
		assertEquals(0, game.state);
	}

	@Test
	public void heroWalksAndIsStoppedByTreesAndPeople() throws Exception {
		Actor hero = game.actors[0];
		// hold runs three frames with down held plus one release frame, moving the hero 18 pixels.
		// The camera keeps the hero 160 pixels below its top, but never scrolls past mapPixelH -
		// 320.
		int y = hero.y;
		Phone.hold(Phone.DOWN, 3);
		assertEquals(y + 18, hero.y);
		assertEquals(Math.min(hero.y - 160, game.mapPixelH - 320), BattleScene.cameraY);
		Phone.placeHero(1, 2, 2);
		Phone.hold(Phone.LEFT, 5);
		// The hero's left edge, x - 4, never enters column 0 however long left is held.
		assertTrue(hero.x - 4 >= 16);
		// the villager stands at row 9, column 6
		Phone.placeHero(9, 8, 2);
		Phone.hold(Phone.LEFT, 8);
		// Walking left into the villager stops the hero's left edge beyond x 108, and collides
		// then reports no overlap with actor 1.
		assertTrue(hero.x - 4 > 108);
		assertFalse(hero.collides(game.actors[1]));
	}

	@Test
	public void heroWalkingDownOntoAPersonIsStoppedAndThePersonStays() throws Exception {
		// the blacksmith at row 6, column 14; the hero starts on the tile above
		int tile = 6 * game.mapCols + 14;
		// The blacksmith's role layer byte is saved to show that walking into him neither moves
		// nor clears him. y >> 4 stays 5, the value placeHero(4, ...) gives, so the hero has not
		// moved, and fire then starts entry 0 of event bag 3.
		byte blacksmith = game.roleLayer[tile];
		Phone.placeHero(4, 14, 1);
		Phone.hold(Phone.DOWN, 4);
		assertEquals(5, game.actors[0].y >> 4);
		assertEquals(blacksmith, game.roleLayer[tile]);
		Phone.press(Phone.FIRE);
		assertSame(game.eventBags[3][0], game.eventCmds);
		Phone.finishEvent();
	}

	@Test
	public void ringUnderTheHeroSendsItToOneOfTwoPlaces() throws Exception {
		// Stepping right onto the ring ends, after loading and its event, at one of two spots,
		// (72, 208) or (264, 304), so either one passes.
		Phone.placeHero(10, 13, 3);
		Phone.hold(Phone.RIGHT, 4);
		Phone.loaded();
		Phone.finishEvent();
		Actor hero = game.actors[0];
		assertTrue(hero.x == 72 && hero.y == 208 || hero.x == 264 && hero.y == 304);
	}

	@Test
	public void chestOpensOnceAndPeopleTalk() throws Exception {
		int gold = game.gold;
		Phone.placeHero(10, 4, 2);
		Phone.press(Phone.FIRE);
		Phone.finishEvent();
		assertEquals(1, game.itemCounts[0]);
		assertEquals(gold + 50, game.gold);
		Phone.press(Phone.FIRE);
		Phone.finishEvent();
		assertEquals(1, game.itemCounts[0]);
		// talk tile 72, past the first eight flag bits, opens once too
		byte[][] talk = game.talkEvents;
		game.talkEvents = new byte[9][];
		game.talkEvents[8] = talk[0];
		game.eventLayer[10 * game.mapCols + 3] = 72;
		Phone.press(Phone.FIRE);
		Phone.finishEvent();
		Phone.press(Phone.FIRE);
		Phone.finishEvent();
		assertEquals(2, game.itemCounts[0]);
		assertEquals(gold + 100, game.gold);
		// the shopkeeper at row 6, column 3
		Phone.placeHero(6, 4, 2);
		// Talking to the shopkeeper ends in state 4 with shop 1 open.
		Phone.press(Phone.FIRE);
		Phone.finishEvent();
		assertEquals(4, game.state);
		assertEquals(1, game.shopId);
	}

	@Test
	public void eventCommandsDoWhatTheySay() throws Exception {
		// A single hand-written command stream covers many command codes, and the asserts check
		// each effect. HP is set to 1 first, so the final 101 can only come from the stream. The
		// actor count is written into the stream so that the commands taking an actor index act on
		// the actor the stream adds.
		Hero hero = game.heroes[0];
		int maxHp = hero.maxStats[0];
		int gold = game.gold;
		int added = game.actorCount;
		hero.stats[0] = 1;
		game.startEvent(0, new byte[] {
				0, 1, 0, 4, 1, 1, 2, 6, 0, 3, 0, 0, 4, 11, 0, 4, 23, 1, 4, 9, 2, 6, 23, 7, 23, 9, 0, 16, 4, 10, 1, 11,
				1, 2, 12, 2, 1, 13, 1, 14, 2, 15, 20, 0, 1, 21, 2, 22, 3, 23, 1, 24, 9, 25, 51, 2, 52, 50, 40, 3, 0, 16,
				4, 42, (byte) added, 18, 6, 6, 43, (byte) added, 20, 2, 0, 44, 2, 1, 4, 45, 3, 2, 41, (byte) added
		});
		Phone.finishEvent();
		// The stream ends back on the map with these results: more max HP, an item, a piece of
		// equipment, experience, gold and a new name; max MP follows level * 12 + 60 and the
		// vehicle is unlocked; and an added actor stands hidden at (40, 336), its role-layer tile
		// is cleared and the camera is at x 32.
		assertEquals(0, game.state);
		assertEquals(maxHp + 50, hero.maxStats[0]);
		assertEquals(101, hero.stats[0]);
		assertEquals(1, game.itemCounts[1]);
		assertEquals(1, game.equipCounts[2]);
		assertEquals(10, hero.exp);
		assertEquals(gold + 9, game.gold);
		assertEquals(game.texts[2], hero.name);
		assertEquals(hero.level * 12 + 60, hero.maxStats[1]);
		assertTrue(game.vehicleUnlocked);
		Actor actor = game.actors[added];
		assertEquals(added + 1, game.actorCount);
		assertEquals(40, actor.x);
		assertEquals(336, actor.y);
		assertFalse(actor.visible);
		assertEquals(0, game.roleLayer[21 * game.mapCols + 2]);
		assertEquals(32, BattleScene.cameraX);
	}

	@Test
	public void storyCommandsBranchOnTheMainIndexAndTheEndingReturnsToTheIntro() throws Exception {
		// the villager at row 9, column 6: command 48 goes on, then 38 runs entry 2
		Phone.placeHero(9, 7, 2);
		Phone.press(Phone.FIRE);
		// Fire is pressed up to 100 times while the event runs, noting whether entry 2 of bag 1
		// ever ran. With mainEventIndex then set to 3, the same villager runs entry 1 instead.
		boolean ranEntry2 = false;
		for (int i = 0; i < 100 && game.state == 3; i++) {
			ranEntry2 |= game.eventCmds == game.eventBags[1][2];
			Phone.press(Phone.FIRE);
		}
		assertTrue(ranEntry2);
		game.mainEventIndex = 3;
		Phone.press(Phone.FIRE);
		assertSame(game.eventBags[1][1], game.eventCmds);
		Phone.finishEvent();
		// The stream {99, 0} ends the story. Fire is pressed until the game leaves STATE_GAME for
		// the intro, which after 45 frames returns to the menu on its own.
		game.startEvent(0, new byte[] {99, 0});
		for (int i = 0; i < 100 && MainCanvas.state == MainCanvas.STATE_GAME; i++) {
			Phone.press(Phone.FIRE);
		}
		assertEquals(MainCanvas.STATE_INTRO, MainCanvas.state);
		Phone.frames(45);
		assertEquals(MainCanvas.STATE_MENU, MainCanvas.state);
	}

	@Test
	public void touchTileChangesMapAndLeavingTheFieldNeedsThePass() throws Exception {
		// Walking down from row 22, column 9 reaches the touch tile that leads to map 2. Going up
		// from row 3 there needs SMS item 6: without it the offer opens (state 6, smsItem 6) and
		// declining leaves the hero on map 2, while with smsBought[6] set the same walk loads map
		// 1.
		Phone.placeHero(22, 9, 1);
		Phone.hold(Phone.DOWN, 3);
		Phone.loaded();
		Phone.finishEvent();
		assertEquals(2, game.mapId);
		Phone.placeHero(3, 9, 0);
		Phone.hold(Phone.UP, 3);
		assertEquals(6, game.state);
		assertEquals(6, game.smsItem);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, game.state);
		assertEquals(2, game.mapId);
		BattleScene.smsBought[6] = 1;
		Phone.hold(Phone.UP, 3);
		Phone.loaded();
		assertEquals(1, game.mapId);
	}

	@Test
	public void stepsOnTheFieldStartABattleThatIsWonPageByPage() throws Exception {
		game = Phone.toField();
		// each enemy type's frames come by the low byte of its id: the wolf's, 1, is 1 % transparent
		int[] pixel = new int[1];
		// Reading the pixel at (1, 1) gives its alpha in the top byte; 255 * 99 / 100 is 252 in
		// integer division.
		game.enemyTypes[0].sprite.frames.image.getRGB(pixel, 0, 1, 1, 1, 1, 1);
		assertEquals(255 * 99 / 100, pixel[0] >>> 24);
		// Left is held one frame at a time until a battle starts, which from this spot happens on
		// exactly the 51st hold.
		int steps = 0;
		while (game.state == 0 && steps < 100) {
			Phone.hold(Phone.LEFT, 1);
			steps++;
		}
		assertEquals(51, steps);
		Phone.loaded();
		assertEquals(1, game.state);
		// winBattle adds battleGold to gold and shows two result lines. The first fire stays in
		// battle (state 1), and the second leaves through loading to the map (0).
		int gold = game.gold;
		int expected = game.battleGold;
		Phone.winBattle();
		assertEquals(BattleScene.BATTLE_WON, game.battleState);
		assertEquals(gold + expected, game.gold);
		assertEquals(2, game.resultLines.length);
		Phone.press(Phone.FIRE);
		assertEquals(1, game.state);
		Phone.press(Phone.FIRE);
		Phone.loaded();
		assertEquals(0, game.state);
	}

	@Test
	public void scriptedBattleRefusesEscapeAndLosingReturnsToTheEvent() throws Exception {
		game = Phone.toField();
		// Walking down from row 17, column 10 starts the event that leads into both fights.
		Phone.placeHero(17, 10, 1);
		Phone.hold(Phone.DOWN, 3);
		for (int i = 0; i < 100 && game.state == 3; i++) {
			Phone.press(Phone.FIRE);
		}
		// the ambush first (command 35), then the bandit chief (36, 37)
		Phone.loaded();
		Phone.winBattle();
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.loaded();
		for (int i = 0; i < 100 && game.state == 3; i++) {
			Phone.press(Phone.FIRE);
		}
		Phone.loaded();
		// Only the chief's fight is marked scriptedBattle, and its first enemy is checked by name.
		assertTrue(game.scriptedBattle);
		assertEquals("山大王", game.enemies[0].name);
		// the ambush may have dropped items; item 22 is then the only one owned
		Arrays.fill(game.itemCounts, (byte) 0);
		game.itemCounts[22] = 1;
		// Down twice and fire open the item list, two rights pick item 22, and fire leaves the
		// battle in BATTLE_ITEM with the count unchanged. Right soft backs out, and down then
		// fire, which this scripted battle refuses, leaves the battle menu up with the scene still
		// in battle.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.RIGHT);
		Phone.press(Phone.FIRE);
		assertEquals(BattleScene.BATTLE_ITEM, game.battleState);
		assertEquals(1, game.itemCounts[22]);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(BattleScene.BATTLE_MENU, game.battleState);
		assertEquals(1, game.state);
		// lost: the offer of SMS item 7 first, then back to the event with a fifth of HP
		Hero hero = game.heroes[0];
		hero.stats[0] = 1;
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.UP);
		}
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		// battleUntil runs frames until the battle menu returns or the battle ends. The second
		// call covers the rest of the battle after the offer is declined.
		Phone.battleUntil(new int[] {BattleScene.BATTLE_MENU});
		assertEquals(6, game.state);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.battleUntil(new int[] {BattleScene.BATTLE_MENU});
		Phone.loaded();
		assertEquals(3, game.state);
		assertEquals(hero.maxStats[0] / 5, hero.stats[0]);
		assertEquals(0, hero.status);
	}

	@Test
	public void statusMenuWearsEquipmentAndUsesSkillsAndItems() throws Exception {
		// The status menu (state 2) opens entry 0 at statusState 10. On the equipment path,
		// statusState 22 previews attack as the base + 6 in targetStats before fire equips the
		// piece into slot 0, taking it out of equipCounts and raising maxStats[3]. Unequipping
		// returns the slot to -1 and the count to 1.
		Hero hero = game.heroes[0];
		game.equipCounts[0] = 1;
		game.itemCounts[0] = 2;
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(2, game.state);
		Phone.press(Phone.FIRE);
		assertEquals(10, game.statusState);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(22, game.statusState);
		assertEquals(hero.baseStats()[0] + 6, game.targetStats[0]);
		Phone.press(Phone.FIRE);
		assertEquals(0, game.equipped[0][0]);
		assertEquals(0, game.equipCounts[0]);
		assertEquals(hero.baseStats()[0] + 6, hero.maxStats[3]);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(-1, game.equipped[0][0]);
		assertEquals(1, game.equipCounts[0]);
		// skills: the healing one, on the hero
		Phone.press(Phone.RIGHT_SOFT);
		// HP is set to 10 before the healing skill, and frames run while statusState is 32 so the
		// effect completes. HP then rises by skillPower(1, false) and MP falls by costAmount(1).
		hero.stats[0] = 10;
		int mp = hero.stats[1];
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 20 && game.statusState == 32; i++) {
			Phone.frame();
		}
		assertEquals(10 + game.skillPower(1, false), hero.stats[0]);
		assertEquals(mp - game.costAmount((byte) 1), hero.stats[1]);
		// items: the first tab, then the equipment tab
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(40, game.statusState);
		// Item 0 raises HP from 10 to 60 and uses one of the two. Three rights turn to tab 3,
		// whose list holds the single piece of equipment.
		hero.stats[0] = 10;
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 20 && game.statusState == 42; i++) {
			Phone.frame();
		}
		assertEquals(60, hero.stats[0]);
		assertEquals(1, game.itemCounts[0]);
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.RIGHT);
		}
		assertEquals(3, game.tabIndex);
		assertEquals(1, game.listSize);
	}

	@Test
	public void shopsBuyAndSellWithACountAndTeachSkills() throws Exception {
		// Command 46 with 1 opens shop 1, and two fires reach the count picker (shopState -2).
		// Holding right for one frame raises the count to 2, so the purchase costs 2 * 30. Selling
		// one back pays 6, leaving 946 gold.
		game.gold = 1000;
		game.startEvent(0, new byte[] {46, 1});
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(-2, game.shopState);
		Phone.hold(Phone.RIGHT, 1);
		Phone.press(Phone.FIRE);
		assertEquals(2, game.itemCounts[0]);
		assertEquals(1000 - 2 * 30, game.gold);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(1, game.itemCounts[0]);
		assertEquals(1000 - 60 + 6, game.gold);
		// the skill shop
		game.state = 0;
		game.heroes[0].level = 3;
		game.startEvent(0, new byte[] {46, 10});
		assertEquals(30, game.shopState);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(2, game.skillLevels[0]);
		assertEquals(1000 - 54 - 100, game.gold);
		// too little gold offers SMS item 4
		game.state = 0;
		game.gold = 0;
		game.startEvent(0, new byte[] {46, 1});
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(6, game.state);
		assertEquals(4, game.smsItem);
	}

	@Test
	public void tooLittleGoldAtAPriceOffersTheStoreFromTheMap() throws Exception {
		// the crane keeper at row 11, column 12 asks 500 gold (command 47)
		game.gold = 0;
		// With no gold, the keeper's price opens the offer for SMS item 4, and declining returns
		// to the map. Right soft then opens the system menu, fire opens its first entry, and right
		// soft backs out to the list (systemState -1), still in state 6.
		Phone.placeHero(11, 13, 2);
		Phone.press(Phone.FIRE);
		Phone.finishEvent();
		assertEquals(6, game.state);
		assertEquals(4, game.smsItem);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, game.state);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(6, game.state);
		assertEquals(-1, game.systemState);
	}

	@Test
	public void systemMenuSavesLoadsSetsSoundAndExits() throws Exception {
		// Right soft opens the system menu in state 6. Its first entry goes to systemState 0, and
		// right soft backs out to -1. The second entry saves and returns to the map, and the third
		// loads that save, so gold set to 1 goes back to the saved value. The fourth opens
		// systemState 3, which fire closes, and up then fire exits to the main menu.
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(6, game.state);
		Phone.press(Phone.FIRE);
		assertEquals(0, game.systemState);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(-1, game.systemState);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		assertEquals(0, game.state);
		assertTrue(MainCanvas.hasSaveRecord());
		int gold = game.gold;
		game.gold = 1;
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.FIRE);
		Phone.loaded();
		Phone.finishEvent();
		assertEquals(gold, game.gold);
		Phone.press(Phone.RIGHT_SOFT);
		for (int i = 0; i < 3; i++) {
			Phone.press(Phone.DOWN);
		}
		Phone.press(Phone.FIRE);
		assertEquals(3, game.systemState);
		Phone.press(Phone.FIRE);
		assertEquals(-1, game.systemState);
		Phone.press(Phone.UP);
		Phone.press(Phone.FIRE);
		assertEquals(MainCanvas.STATE_MENU, MainCanvas.state);
	}

	@Test
	public void storeShowsItemsAndTheUnpaidSendFails() throws Exception {
		// In the store, down selects SMS item 1, and fire shows its text, checked against the
		// start of smsTexts[9]. A second fire sends it; the headless send fails, so sendResult is
		// SEND_FAILED, nothing counts as sent and the hero stays at level 1. Two right softs back
		// out to the text and then to the system list.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.FIRE);
		Phone.press(Phone.DOWN);
		assertEquals(1, game.smsItem);
		Phone.press(Phone.FIRE);
		assertEquals(1, game.smsState);
		assertTrue(MainCanvas.wrappedLines[0].trim().startsWith(game.smsTexts[9].substring(0, 3)));
		Phone.press(Phone.FIRE);
		assertEquals(2, game.smsState);
		assertEquals(BattleScene.SEND_FAILED, game.sendResult);
		assertEquals(0, game.smsSent[1]);
		assertEquals(1, game.heroes[0].level);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, game.smsState);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(-1, game.systemState);
	}

	@Test
	public void vehicleIsBoughtThenFliesAndLandsOnlyOnFreeTiles() throws Exception {
		// Key 7 before the vehicle is bought offers SMS item 5. The keeper then sells it for 500
		// of 600 gold, and key 7 takes off.
		Phone.press(Phone.KEY_7);
		assertEquals(6, game.state);
		assertEquals(5, game.smsItem);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(0, game.state);
		// the crane keeper at row 11, column 12
		game.gold = 600;
		Phone.placeHero(11, 13, 2);
		Phone.press(Phone.FIRE);
		Phone.finishEvent();
		assertTrue(game.vehicleUnlocked);
		assertEquals(100, game.gold);
		Phone.press(Phone.KEY_7);
		assertTrue(game.flying);
		// over the pond at row 8, columns 4 and 5
		Phone.placeHero(8, 6, 2);
		game.clearTile(0);
		Phone.hold(Phone.LEFT, 3);
		assertEquals(86, game.actors[0].x);
		Phone.press(Phone.KEY_7);
		assertTrue(game.flying);
		Phone.hold(Phone.LEFT, 5);
		Phone.press(Phone.KEY_7);
		assertFalse(game.flying);
		assertEquals(56, game.actors[0].x);
	}

	@Test
	public void saveKeepsTheGameAcrossARestart() throws Exception {
		// Each value set before saveAndExit must come back on a fresh scene. Between saving and
		// loading, a successful send result for smsItem 0 is reported and smsBought is then
		// cleared in memory. After loading, smsBought[0] is 1 again, so the purchase was kept
		// outside the cleared array.
		game.itemCounts[3] = 4;
		game.equipCounts[7] = 2;
		game.skillLevels[2] = 3;
		game.heroes[0].exp = 12;
		game.gold = 4321;
		game.eventFlags[1] = 1 << 20;
		Phone.placeHero(15, 9, 1);
		game.saveAndExit();
		game.smsItem = 0;
		game.onSendResult(game.smsNumber, game.smsContent, null, true);
		Arrays.fill(BattleScene.smsBought, (byte) 0);
		Phone.canvas.setState(MainCanvas.STATE_MENU);
		Phone.openMenu(MainCanvas.STATE_CONTINUE);
		Phone.loaded();
		BattleScene loaded = Phone.scene();
		assertNotSame(game, loaded);
		assertEquals(4, loaded.itemCounts[3]);
		assertEquals(2, loaded.equipCounts[7]);
		assertEquals(3, loaded.skillLevels[2]);
		assertEquals(12, loaded.heroes[0].exp);
		assertEquals(4321, loaded.gold);
		assertEquals(1 << 20, loaded.eventFlags[1]);
		assertEquals(1, loaded.mapId);
		assertEquals(game.actors[0].x, loaded.actors[0].x);
		assertEquals(game.actors[0].y, loaded.actors[0].y);
		assertEquals(1, BattleScene.smsBought[0]);
	}
}
