/*
 * Exercises the game's rules on the game object InTown supplies, either by calling its methods
 * directly or by feeding key presses and frames through Phone. Each test first pins the state that
 * decides the outcome, such as gold, item counts, HP or the random seed, then asserts on the
 * game's fields. Battle tests go to the field with Phone.toField, start a fight with Phone.fight
 * against a copy of enemy type 0, and advance with Phone.battleUntil until the battle menu is
 * back.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

/** The rules the game rests on: events, tiles, encounters, battles, shops, equipment, saves. */
public class BattleRulesTest extends InTown {

	@Test
	public void bagHeadersPickTheEntryAndMoveTheStoryOn() {
		byte[][] bag = {{5, 9, 24, 1}, {-1, 0, 24, 2}, {2, 4, 24, 3}, {0, 0, 24, 4}};
		// With the story index InTown leaves, the test expects the third entry to be picked and
		// the index to become 4; Phone.finishEvent must close each event before the bag runs
		// again, and that run then picks the fourth entry.
		game.eventBags = new byte[][][] {bag};
		int gold = game.gold;
		game.runEventBagIndex(0);
		assertEquals(4, game.mainEventIndex);
		assertSame(bag[2], game.eventCmds);
		Phone.finishEvent();
		assertEquals(gold + 3, game.gold);
		game.runEventBagIndex(0);
		assertSame(bag[3], game.eventCmds);
		Phone.finishEvent();
		// Bag index 1 is past the single bag set here, and the test expects the state and the
		// story index to stay as they were.
		game.runEventBagIndex(1);
		assertEquals(0, game.state);
		assertEquals(4, game.mainEventIndex);
	}

	@Test
	public void talkTilesBlockUntilTheirEventIsUsed() {
		// the chest's talk tile, row 10, column 3
		Phone.placeHero(10, 3, 1);
		assertTrue(game.isFlagClear(0));
		assertFalse(game.canStand());
		// Bit 0 of the current map's flags marks event 0 as used; once it is set, the chest tile
		// no longer blocks.
		game.eventFlags[game.mapId] |= 1;
		assertTrue(game.canStand());
		Phone.placeHero(0, 5, 1);
		assertFalse(game.canStand());
	}

	@Test
	public void tilesUnderTheHeroRunABagOrATouchEvent() {
		Phone.placeHero(12, 9, 1);
		// The event tile's row comes from boxY, the top of the collision box, shifted into
		// 16-pixel rows; a value of 2 is expected to open bag 1, and 32 to run touchEvents[0],
		// leaving cmdIndex at 3.
		int tile = (game.actors[0].boxY >> 4) * game.mapCols + 9;
		game.eventLayer[tile] = 2;
		game.runTileEvent();
		assertEquals(3, game.state);
		assertEquals(1, game.eventBagIndex);
		game.endEvent();
		game.eventLayer[tile] = 32;
		game.runTileEvent();
		assertSame(game.touchEvents[0], game.eventCmds);
		assertEquals(3, game.cmdIndex);
	}

	@Test
	public void encountersCountStepsOnlyWhereEnemiesLive() throws Exception {
		Phone.placeHero(12, 6, 2);
		// 120 steps in town must leave the counter at 0, since only places with enemies count
		// steps toward an encounter.
		for (int i = 0; i < 60; i++) {
			Phone.hold(Phone.RIGHT, 1);
			Phone.hold(Phone.LEFT, 1);
		}
		assertEquals(0, game.encounterSteps);
		assertEquals(0, game.state);
		game = Phone.toField();
		// From one below the limit, the first step still leaves the field in state 0, and the
		// second starts a battle, resets the counter and rolls a new limit.
		game.encounterSteps = (byte) (game.encounterLimit - 1);
		Phone.hold(Phone.LEFT, 1);
		assertEquals(0, game.state);
		Phone.hold(Phone.LEFT, 1);
		assertEquals(1, game.state);
		assertEquals(0, game.encounterSteps);
		assertTrue(game.encounterLimit >= 50 && game.encounterLimit < 80);
		assertTrue(game.enemies.length >= 1 && game.enemies.length <= 3);
	}

	@Test
	public void aFailedEscapePassesTheTurnToTheEnemyAndALuckyOneEndsTheBattle() throws Exception {
		game = Phone.toField();
		// the escape's random(10) falls below 5, then the wolf's random(100) below its special's 30
		Field random = MainCanvas.class.getDeclaredField("random");
		random.setAccessible(true);
		long seed = 0;
		// Searches for the first seed whose first two draws, taken as (nextInt() >>> 1) % n, give
		// an escape roll below 5 and a special roll below 30. The search relies on the game
		// drawing exactly these two numbers, in this order, after the swap.
		for (Random rolls = new Random(seed); (rolls.nextInt() >>> 1) % 10 >= 5
				|| (rolls.nextInt() >>> 1) % 100 >= 30; rolls = new Random(++seed)) {
		}
		random.set(null, new Random(seed));
		Phone.fight(new Hero[] {game.enemyTypes[0].copy()});
		game.heroes[0].stats[0] = game.heroes[0].maxStats[0] = 10000;
		game.menuCursor = BattleScene.BATTLE_ESCAPE;
		Phone.press(Phone.FIRE);
		assertEquals(BattleScene.BATTLE_ENEMY_ACT, game.battleState);
		Phone.battleUntil(new int[] {BattleScene.BATTLE_MENU});
		assertTrue(game.heroes[0].stats[0] < 10000);
		// Later rolls are not chosen, so escape is retried up to 30 times until the state leaves
		// 1.
		for (int i = 0; i < 30 && game.state == 1; i++) {
			game.menuCursor = BattleScene.BATTLE_ESCAPE;
			Phone.press(Phone.FIRE);
			Phone.battleUntil(new int[] {BattleScene.BATTLE_MENU});
		}
		Phone.loaded();
		assertEquals(0, game.state);
	}

	@Test
	public void buffsLastTheirTurnsAndSkillsPayTheirCost() throws Exception {
		game = Phone.toField();
		Hero hero = game.heroes[0];
		hero.skills = new byte[] {0, 1, 2, 3, 4, 5, 6};
		Phone.fight(new Hero[] {game.enemyTypes[0].copy()});
		hero.stats[0] = hero.maxStats[0] = 10000;
		int attack = hero.maxStats[3];
		game.menuCursor = BattleScene.BATTLE_SKILL;
		Phone.press(Phone.FIRE);
		for (int i = 0; i < 6; i++) {
			Phone.press(Phone.DOWN);
		}
		int mp = hero.stats[1];
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		assertEquals(attack + game.skillPower(6, false), hero.maxStats[3]);
		assertEquals(mp - game.costAmount((byte) 6), hero.stats[1]);
		assertEquals(4, BattleScene.buffTimers[0]);
		// buffTimers[0] starts at 4: the raised attack holds at the first three menu returns and
		// is gone at the fourth; resetting the enemy's HP each round keeps the battle from ending
		// first.
		for (int round = 0; round < 4; round++) {
			Phone.battleUntil(new int[] {BattleScene.BATTLE_MENU});
			assertEquals(round < 3 ? attack + game.skillPower(6, false) : attack, hero.maxStats[3]);
			game.enemies[0].stats[0] = 1000;
			game.menuCursor = BattleScene.BATTLE_ATTACK;
			Phone.press(Phone.FIRE);
			Phone.press(Phone.FIRE);
		}
	}

	@Test
	public void fallenHeroIsRevivedByItem21OrTheGameIsOver() throws Exception {
		game = Phone.toField();
		Hero hero = game.heroes[0];
		Hero wolf = game.enemyTypes[0].copy();
		// Without a special the wolf only attacks plainly, so the hero, left at 1 HP, falls to an
		// ordinary hit.
		wolf.skills = null;
		Phone.fight(new Hero[] {wolf});
		game.itemCounts[21] = 1;
		hero.stats[0] = 1;
		wolf.stats[0] = 1000;
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.battleUntil(new int[] {BattleScene.BATTLE_MENU});
		assertEquals(0, game.itemCounts[21]);
		assertEquals(hero.maxStats[0], hero.stats[0]);
		assertEquals(0, hero.status);
		hero.stats[0] = 1;
		Phone.press(Phone.FIRE);
		Phone.press(Phone.FIRE);
		Phone.battleUntil(new int[] {BattleScene.BATTLE_MENU});
		// With no item 21 left, the game enters state 6 offering smsItem 7; declining with the
		// right soft key ends the battle, and within 200 frames the canvas returns to the menu.
		assertEquals(6, game.state);
		assertEquals(7, game.smsItem);
		Phone.press(Phone.RIGHT_SOFT);
		Phone.battleUntil(new int[] {BattleScene.BATTLE_MENU});
		assertEquals(BattleScene.BATTLE_END, game.battleState);
		for (int i = 0; i < 200 && MainCanvas.state == MainCanvas.STATE_GAME; i++) {
			Phone.frame();
		}
		assertEquals(MainCanvas.STATE_MENU, MainCanvas.state);
	}

	@Test
	public void victoryPaysGoldAndExperienceAndShowsLevelAndSkillPages() throws Exception {
		game = Phone.toField();
		Hero hero = game.heroes[0];
		hero.level = 4;
		// Level 4 needs 4 * 4 * 10 + 20 = 180 experience, so 179 plus the wolf's reward reaches
		// level 5, a multiple of SKILL_LEVELS; addExp then appends a skill whose id is the old
		// skill count, expected here to be 2.
		hero.exp = hero.expToLevel() - 1;
		Hero wolf = game.enemyTypes[0].copy();
		Phone.fight(new Hero[] {wolf});
		int gold = game.gold;
		Phone.winBattle();
		assertEquals(BattleScene.BATTLE_WON, game.battleState);
		assertEquals(gold + 12, game.gold);
		String[] goldPage = game.resultLines[0];
		assertEquals(MainCanvas.infoStrings[28] + 12 + MainCanvas.infoStrings[38], goldPage[goldPage.length - 1]);
		String[] heroPage = game.resultLines[1];
		assertEquals(MainCanvas.infoStrings[39] + "+15", heroPage[0]);
		assertEquals(MainCanvas.infoStrings[30] + 5 + MainCanvas.infoStrings[31], heroPage[1]);
		assertEquals(MainCanvas.infoStrings[29] + game.skillNames[2], heroPage[2]);
		assertEquals(game.computeStats()[0], hero.maxStats[3]);
	}

	@Test
	public void shopCountsAreLimitedByGoldAndByNinetyNineAndSellingPaysAFifth() {
		game.shopType = 1;
		game.menuCursor = 0;
		game.gold = 350;
		game.itemCounts[0] = 97;
		game.selectedId = 0;
		game.computeCost();
		// Buying at 30 with 350 gold would allow 11, but holding 97 caps the count at 99 - 97 = 2;
		// with 60 gold and none held, 60 / 30 = 2. Selling pays 30 / 5 = 6 and allows at most the
		// 5 held.
		assertEquals(30, game.unitPrice);
		assertEquals(2, game.maxCount);
		game.gold = 60;
		game.itemCounts[0] = 0;
		game.computeCost();
		assertEquals(2, game.maxCount);
		game.menuCursor = 1;
		game.itemCounts[0] = 5;
		game.computeCost();
		assertEquals(6, game.unitPrice);
		assertEquals(5, game.maxCount);
		game.shopType = 2;
		game.computeCost();
		assertEquals(20, game.unitPrice);
		game.itemCounts[0] = 97;
		game.addItem((byte) 0, 5);
		assertEquals(99, game.itemCounts[0]);
		game.removeItem(0, 100);
		assertEquals(0, game.itemCounts[0]);
		// the count stays within 0 and the most that can be had
		game.state = 4;
		game.maxCount = 1;
		game.setShopState(-2);
		Phone.hold(Phone.LEFT, 2);
		assertEquals(0, game.tradeCount);
		Phone.hold(Phone.RIGHT, 3);
		assertEquals(1, game.tradeCount);
	}

	@Test
	public void equipmentPreviewsWithoutWearingAndAFullSetAddsItsBonus() {
		Hero hero = game.heroes[0];
		game.tabIndex = 0;
		game.selectedId = 5;
		game.previewEquipment();
		// 20 is the base attack Hero.baseStats gives at level 1 (1 * 4 + 16); the preview leaves
		// slot 0 empty at -1.
		assertEquals(20 + 14, game.targetStats[0]);
		assertEquals(-1, game.equipped[0][0]);
		for (int slot = 0; slot < 5; slot++) {
			game.equipped[0][slot] = (byte) (5 + slot);
		}
		assertTrue(game.hasFullSet(0));
		// Items 5 to 9 in every slot make a full set, raising both stats by 8% with integer
		// division: 39 * 108 / 100 = 42 and 25 * 108 / 100 = 27.
		assertArrayEquals(new int[] {39 * 108 / 100, 25 * 108 / 100}, game.computeStats());
		game.equipped[0][0] = 0;
		assertFalse(game.hasFullSet(0));
		assertArrayEquals(new int[] {20 + 6 + 5, 25}, game.computeStats());
		game.refreshStats();
		assertEquals(31, hero.maxStats[3]);
	}

	@Test
	public void saveRecordsHoldTheirLayouts() throws Exception {
		game.equipped[0][2] = 7;
		game.saveAndExit();
		assertEquals(36, MainCanvas.readSaveRecord(1).length);
		byte[] equipment = MainCanvas.readSaveRecord(2);
		assertEquals(40, equipment.length);
		assertEquals(7, equipment[2]);
		assertEquals(10, MainCanvas.readSaveRecord(3).length);
		assertEquals(155, MainCanvas.readSaveRecord(5).length);
		// While record 6 begins with -1, loadSmsFlags leaves smsBought as it was; after
		// saveSmsFlags writes its 16 bytes, loading restores the saved count.
		assertEquals(-1, MainCanvas.readSaveRecord(6)[0]);
		BattleScene.smsBought[3] = 2;
		game.loadSmsFlags();
		assertEquals(2, BattleScene.smsBought[3]);
		game.saveSmsFlags();
		BattleScene.smsBought[3] = 0;
		game.loadSmsFlags();
		assertEquals(2, BattleScene.smsBought[3]);
		assertEquals(16, MainCanvas.readSaveRecord(6).length);
	}
}
