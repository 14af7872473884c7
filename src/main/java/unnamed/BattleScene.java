/*
 * Runs the in-game scene of a tile-map role-playing game: map walking, a byte-coded event script
 * interpreter, turn-based battles, status, equipment, skill and item menus, shops, a system menu
 * with save and load, and SMS purchases. updateState advances and paintState draws the current
 * screen; both dispatch on state, which changeState, startEvent, endEvent, exitBattle and enterSms
 * switch. Every list screen shares the list fields and menuCursor, so each screen sets them up on
 * entry. The hero is heroes[0] on the party side and actors[0] on the map. The constructor loads
 * static tables, and initScene or reloadScene must then load the hero and the map.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import payment.config.TextPack;
import payment.sms.client.core.Listener;
import payment.sms.client.core.Menu;

/**
 * Implementing Listener lets the SMS sender created in loadSmsData report each send back through
 * onSendResult.
 */
public class BattleScene
	implements Listener
{

	/**
	 * Owning canvas, used to switch its own state (loading, menu, intro) and to flush a frame with
	 * refreshScreen during blocking pauses.
	 */
	MainCanvas game;
	/**
	 * Current STATE_* screen; updateState and paintState branch on it.
	 */
	int state;
	/**
	 * Screen that was active before the last changeState. exitBattle returns to it, and the battle
	 * code treats STATE_EVENT here as an event battle that cannot be fled.
	 */
	int prevState;
	final byte STATE_MAP = 0;
	final byte STATE_BATTLE = 1;
	final byte STATE_STATUS = 2;
	final byte STATE_EVENT = 3;
	final byte STATE_SHOP = 4;
	/**
	 * Set only for the blocking pause inside showMessage; neither updateState nor paintState has a
	 * branch for it.
	 */
	final byte STATE_MESSAGE = 5;
	final byte STATE_SYSTEM = 6;
	Image chestImage;
	FrameImage portraitFrames;
	Image gameOverImage;
	static Image spareImage;
	FrameImage emoteFrames;
	FrameImage slotFrames;
	FrameImage setSlotFrames;
	FrameImage nameFrames;
	FrameImage menuLabels;
	FrameImage choiceFrames;
	static FrameImage uiFrames;
	FrameImage levelDigits;
	FrameImage bigDigits;
	FrameImage smallDigits;
	static FrameImage altDigits;
	static FrameImage spareDigits;
	/**
	 * Hero whose turn it is in battle, also the hero shown by the status screens. It is -1 between
	 * rounds so that nextHeroTurn's increment starts at 0.
	 */
	int heroIndex;
	/**
	 * Row of equipped used by the equipment code; setStatusState resets it to 0, and equipped has
	 * one row.
	 */
	int partyIndex;
	/**
	 * Enemy acting in the enemy phase; -1 before the phase so that nextEnemyTurn's increment
	 * starts at 0.
	 */
	int enemyIndex;
	/**
	 * Party array with one hero, built by readHeroes or loadHeroSave; both create it with length
	 * 1.
	 */
	Hero heroes[];
	int gold;
	/**
	 * Current map number, used for the map resource path and as the index into eventFlags, so each
	 * map keeps its own 32 flag bits.
	 */
	byte mapId;
	byte tilesetId;
	byte battleBgId;
	/**
	 * Map tile frames of 16 by 16 pixels; loadMap reloads them only when the tileset id changes,
	 * and drawBattleField also draws battle backgrounds with them.
	 */
	FrameImage tiles;
	/**
	 * Weather kind of the current map; 0 means none, and kinds 1 to 3 get different transparency
	 * in loadMap.
	 */
	byte weather;
	FrameImage weatherFrames;
	/**
	 * Five weather particles of four ints each: frame index, world x, world y and horizontal step
	 * per frame.
	 */
	int weatherData[] = new int[20];
	/**
	 * The four layers are row-major arrays of mapRows * mapCols cells. Ground and building cells
	 * hold a tile frame plus one, 0 being empty; buildLayer also uses negative marker codes
	 * handled in drawMap.
	 */
	byte groundLayer[];
	byte buildLayer[];
	/**
	 * Event code per cell: 1-31 run event bag code-1 when stepped on, 32-63 run
	 * touchEvents[code-32], 64-95 are talk or chest cells tied to flag bit code-64, and -128
	 * blocks walking.
	 */
	byte eventLayer[];
	/**
	 * Occupancy per cell, built at runtime rather than read from the file: 0 is empty, -1 the hero
	 * and -1-i actor i, written by markTile and cleared by clearTile.
	 */
	byte roleLayer[];
	/**
	 * Map actors; slot 0 is the hero and addActor fills the others in order. Hidden actors keep
	 * their slot so script indices stay valid.
	 */
	Actor actors[] = new Actor[12];
	/**
	 * Number of used actor slots, hero included; loadMap resets it to 1.
	 */
	int actorCount;
	/**
	 * Animations named by the map file; drawMap places animation -1-code for each building code
	 * that is negative and not one of the markers -127 to -124.
	 */
	BirdActor mapAnims[];
	/**
	 * Set by script or by SMS purchase 5; toggleVehicle lets the hero fly only when it is set.
	 */
	boolean vehicleUnlocked;
	/**
	 * While true the hero ignores blocking cells, events and encounters, is not marked in
	 * roleLayer and is drawn after everything else.
	 */
	boolean flying;
	/**
	 * World pixel at the top-left of the 240 by 320 view; drawMap clamps both values into the map.
	 */
	static int cameraX;
	static int cameraY;
	static int spareX;
	static int spareY;
	byte mapRows;
	byte mapCols;
	int mapPixelW;
	int mapPixelH;
	/**
	 * Result of the last findFrontTile or canStand scan: an event code above 0, an actor code
	 * below -1, or 0 for nothing (canStand leaves the last cell it read).
	 */
	int touchedTile;
	/**
	 * Steps walked since the last random battle; a battle starts when the count passes
	 * encounterLimit.
	 */
	byte encounterSteps;
	int encounterLimit = 50;
	/**
	 * Script bytes being run, or null when no event is active; cmdIndex points at the current
	 * opcode.
	 */
	byte eventCmds[];
	/**
	 * Per-map script tables. talkEvents and touchEvents run from byte 0; each eventBags entry
	 * starts with a gate byte and a next-story byte, and its commands begin at byte 2.
	 */
	byte talkEvents[][];
	byte touchEvents[][];
	byte eventBags[][][];
	/**
	 * Strings of the current map, indexed by script text operands.
	 */
	String texts[];
	/**
	 * Story progress counter; a bag entry whose gate byte equals it runs and sets it to the
	 * entry's second byte.
	 */
	int mainEventIndex = 1;
	/**
	 * Bag chosen by the last runEventBagIndex; commands 38, 47 and 48 jump to other entries of
	 * this bag.
	 */
	int eventBagIndex;
	int cmdIndex;
	/**
	 * Frames spent on the current command; advanceCmd resets it and runCommand adds one after each
	 * handler call.
	 */
	int cmdFrame;
	/**
	 * Letterbox bars: barsHeight is each bar's current height, barsTarget the height to reach and
	 * barsClosing the direction stepBars moves in.
	 */
	boolean barsClosing;
	int barsTarget;
	int barsHeight;
	Image cgImage;
	/**
	 * Animation of the running playAnim command; null when none is playing, so the next playAnim
	 * loads a fresh one.
	 */
	BirdActor eventAnim;
	/**
	 * One 32-bit flag word per map id for 35 maps; bit n marks talk or chest cell 64+n as used.
	 */
	int eventFlags[] = new int[35];
	/**
	 * Enemies of the current battle, 1 + randomBelow(3) for random battles or the script's count;
	 * rebuilt without the dead after each kill.
	 */
	Hero enemies[];
	/**
	 * Per-map loot table: [0] is the gold per enemy used when enemies give none, [1]-[5] item ids
	 * plus one and [6]-[7] equipment ids plus one, where 0 means no drop.
	 */
	byte dropTable[];
	Hero enemyTypes[];
	/**
	 * Experience and gold of the current battle, summed by initBattle and paid out by buildResult.
	 */
	int battleExp;
	int battleGold;
	/**
	 * Frame counter shared by showEmote, several battle phases and the result pages; each user
	 * resets it when done.
	 */
	int tick;
	/**
	 * Rounds left on the buffs of maxStats[3] (index 0) and maxStats[4] (index 1); initBattle
	 * resets them and tickBuffTimers counts them down.
	 */
	static int buffTimers[];
	/**
	 * Text of the battle title strip; null hides the strip.
	 */
	String battleTitle;
	/**
	 * Result pages: page 0 lists loot and gold, page 1+i lists hero i's experience and level-ups.
	 */
	String resultLines[][];
	/**
	 * Set when a battle is won; runEventBagIndexCmd skips its jump while it is set, and only
	 * BATTLE_END clears it.
	 */
	boolean inBattleResult;
	/**
	 * Set by script command 36; a defeat then returns to the previous screen with a fifth of stat
	 * 0 instead of the game-over screen.
	 */
	boolean scriptedBattle;
	/**
	 * Current BATTLE_* phase; setBattleState does each phase's setup, and updateBattle and
	 * paintBattle branch on it.
	 */
	int battleState;
	/**
	 * Positions that let lists reopen where they were: [0] item tab, [1] item row, [2] skill row.
	 */
	int lastCursor[] = new int[3];
	/**
	 * Targets of the last confirmed enemy-targeting action, reused as the starting choice in
	 * BATTLE_PICK_ENEMY.
	 */
	int lastTargets[] = new int[0];
	/**
	 * BATTLE_ATTACK to BATTLE_ESCAPE equal the battle menu rows, so setBattleState(menuCursor)
	 * jumps straight to the chosen command.
	 */
	static final byte BATTLE_MENU = -1;
	static final byte BATTLE_ATTACK = 0;
	static final byte BATTLE_SKILL = 1;
	static final byte BATTLE_ITEM = 2;
	static final byte BATTLE_ESCAPE = 3;
	static final byte BATTLE_PICK_ENEMY = 5;
	static final byte BATTLE_PICK_HERO = 6;
	static final byte BATTLE_HERO_ACT = 7;
	static final byte BATTLE_HERO_SUPPORT = 8;
	static final byte BATTLE_HERO_HIT = 9;
	static final byte BATTLE_REVIVE = 31;
	static final byte BATTLE_ENEMY_HIT = 10;
	static final byte BATTLE_ENEMY_DEAD = 11;
	static final byte BATTLE_WON = 12;
	static final byte BATTLE_ENEMY_ACT = 21;
	static final byte BATTLE_END = 24;
	// screen positions of heroes (index 0) and of enemy groups (3 * group size + slot)
	final int battlePositions[][] = {
		{
			202, 194
		}, new int[0], new int[0], {
			60, 172
		}, new int[0], new int[0], {
			60, 147
		}, {
			60, 207
		}, new int[0], {
			46, 137
		}, {
			86, 172
		}, {
			46, 217
		}
	};
	/**
	 * Battle background: two layers of 15 columns by 20 rows (300 bytes each), each byte a tile
	 * frame plus one, 0 for empty.
	 */
	byte battleBg[][] = new byte[2][];
	/**
	 * Battle animations, loaded once by initBattle; currentAnim points at the one playing.
	 */
	BirdActor skillAnim;
	BirdActor deadAnim;
	BirdActor attackAnim;
	BirdActor currentAnim;
	/**
	 * effectActive draws the full-screen skill effect behind the sprites; effectMoving marks the
	 * first, centred part of an effect of type 9.
	 */
	boolean effectActive;
	boolean effectMoving;
	/**
	 * Falling particles of effect type 3: 50 entries of x, y, x step and y step.
	 */
	int particles[];
	/**
	 * Current SYSTEM_* screen; SYSTEM_STORE to SYSTEM_EXIT equal the system menu rows.
	 */
	int systemState;
	final byte SYSTEM_MENU = -1;
	final byte SYSTEM_STORE = 0;
	final byte SYSTEM_SAVE = 1;
	final byte SYSTEM_LOAD = 2;
	final byte SYSTEM_HELP = 3;
	final byte SYSTEM_EXIT = 4;
	/**
	 * Cursor of whichever small menu is open (battle, system, status, shop, yes/no); each screen
	 * resets it on entry, and shopMode and drawPrice read it as the buy or sell choice.
	 */
	int menuCursor;
	/**
	 * Current STATUS_* screen; the top-level rows open screens (row+1)*10.
	 */
	int statusState;
	final byte STATUS_MENU = -1;
	final byte STATUS_INFO = 10;
	final byte STATUS_EQUIP = 20;
	final byte STATUS_EQUIP_CHOICE = 21;
	final byte STATUS_EQUIP_LIST = 22;
	final byte STATUS_SKILL = 30;
	final byte STATUS_SKILL_CHOICE = 31;
	final byte STATUS_SKILL_APPLY = 32;
	final byte STATUS_ITEM = 40;
	final byte STATUS_ITEM_CHOICE = 41;
	final byte STATUS_ITEM_APPLY = 42;
	/**
	 * Values stepStats moves heroes[0].stats toward, or, on the equipment list, the computeStats
	 * preview whose entries 0 and 1 match maxStats[3] and [4].
	 */
	int targetStats[];
	/**
	 * Frame indices of the labels drawn by drawSelectPanel; their order fixes what each menuCursor
	 * value means.
	 */
	int systemMenuIds[] = {
		7, 5, 1, 2, 4
	};
	int statusMenuIds[] = {
		0, 1, 2, 3
	};
	int equipChoiceIds[] = {
		0, 1, 2
	};
	int yesNoIds[] = {
		3, 2
	};
	int battleMenuIds[] = {
		4, 2, 3, 5
	};
	int shopMenuIds[] = {
		4, 5, 2
	};
	/**
	 * Stat bar colours: entries 0-2 are the empty bar of stats 0-2 and entries 3-5 their filled
	 * part.
	 */
	int barColors[] = {
		8459846, 3030177, 688738, 15074565, 2792700, 261903
	};
	/**
	 * Colour of a skill's cost, indexed by costKind.
	 */
	int elementColors[] = {
		255, 65280, 16750848
	};
	/**
	 * Kind of shop: 1 trades items, 2 trades equipment and 3 teaches skills; shopMode combines it
	 * with menuCursor.
	 */
	int shopType;
	int shopId;
	/**
	 * Quantity chosen on the count screen, kept within 0..maxCount; ownedCount and unitPrice are
	 * shown beside it.
	 */
	byte tradeCount;
	byte ownedCount;
	int unitPrice;
	int maxCount;
	/**
	 * Shop kind per shop id, read by openShop.
	 */
	byte shopTypes[] = {
		2, 1, 2, 1, 2, 1, 2, 1, 2, 2, 3
	};
	/**
	 * Goods per shop id: item ids for item shops and equipment ids for equipment shops; skill
	 * shops list the hero's own skills instead.
	 */
	byte shopGoods[][] = {
		{
			0, 1, 2, 3, 4, 5, 6, 7, 8, 9
		}, {
			0, 1, 2, 8, 11, 12, 13, 16, 22, 24, 25, 26
		}, {
			5, 6, 7, 8, 9, 10, 11, 12, 13, 14
		}, {
			0, 2, 3, 4, 5, 6, 7, 8, 9, 12, 
			13, 14, 15, 16, 17, 22, 23, 27, 28, 29, 
			30
		}, {
			10, 11, 12, 13, 14, 15, 16, 17, 18, 19
		}, {
			2, 4, 5, 6, 7, 9, 10, 13, 14, 15, 
			18, 19, 20, 22, 23, 31, 32, 33, 34, 35
		}, {
			15, 16, 17, 18, 19, 20, 21, 22, 23, 24
		}, {
			6, 7, 8, 9, 10, 13, 14, 15, 18, 19, 
			20, 22, 23, 33, 34, 35
		}, {
			25, 26, 27, 28, 29
		}, {
			30, 31, 32, 33, 34
		}
	};
	/**
	 * Current SHOP_* screen; list screens are numbered shopType*10 plus 0 for buying or 1 for
	 * selling.
	 */
	int shopState;
	final byte SHOP_MENU = -1;
	final byte SHOP_BUY_ITEM = 10;
	final byte SHOP_SELL_ITEM = 11;
	final byte SHOP_BUY_EQUIP = 20;
	final byte SHOP_SELL_EQUIP = 21;
	final byte SHOP_SKILL = 30;
	final byte SHOP_COUNT = -2;
	final byte SHOP_LEARN = -3;
	/**
	 * List widget state shared by every list screen: position, visible rows, scroll offset
	 * listTop, cursor, entries and selected id; tabs sit above the list when tabCount is non-zero.
	 */
	int listX;
	int listY;
	int listHeight;
	int listRows;
	int listTop;
	int listCursor;
	int listSize;
	byte listItems[];
	byte selectedId;
	int tabIndex;
	int tabCount;
	int tabsWidth;
	int tabIds[];
	/**
	 * Hides the info box under the list; setListArea clears it and the equipment list sets it.
	 */
	boolean hideInfoBox;
	/**
	 * Cached ticker text of the selected entry; resetSelection sets it to null so the draw code
	 * rebuilds it.
	 */
	StringBuffer infoText;
	final int LIST_WIDTH = 122;
	final int LIST_FRAME_WIDTH = 134;
	final int ROW_HEIGHT = 21;
	/**
	 * Effect codes kept in the low nibble of skill and item type bytes and passed to applyEffect.
	 */
	static final int EFFECT_DAMAGE = 0;
	static final int EFFECT_HEAL_HP = 1;
	static final int EFFECT_HP_PERCENT = 2;
	static final int EFFECT_HEAL_MP = 3;
	static final int EFFECT_MP_PERCENT = 4;
	static final int EFFECT_HEAL_SP = 5;
	static final int EFFECT_SP_PERCENT = 6;
	static final int EFFECT_REVIVE = 7;
	static final int EFFECT_ATTACK_UP = 8;
	static final int EFFECT_DEFENSE_UP = 9;
	static final int EFFECT_ESCAPE = 10;
	/**
	 * Range codes kept in the high nibble of the type bytes: one target, two, or the whole group
	 * (see setTargetGroup).
	 */
	final int TARGET_SINGLE = 0;
	final int TARGET_DOUBLE = 1;
	final int TARGET_ALL = 2;
	/**
	 * Chosen target indices, into enemies when targetsEnemies is true and into heroes otherwise.
	 */
	int targets[] = new int[1];
	boolean targetsEnemies;
	final short SKILL_COUNT = 10;
	/**
	 * Base skill level cap; each purchase of SMS item 3 raises it by 3.
	 */
	final byte MAX_SKILL_LEVEL = 6;
	String skillNames[];
	byte skillTypes[];
	/**
	 * Skill tables hold two entries per skill, a base and a per-level step, read at 2*id and
	 * 2*id+1.
	 */
	short skillPowerTable[];
	short skillCostTable[];
	byte skillLevelTable[];
	short skillPriceTable[];
	/**
	 * Level of each skill, set to 1 by initScene and saved as record 3.
	 */
	byte skillLevels[] = new byte[SKILL_COUNT];
	/**
	 * Item tab categories returned by itemCategory.
	 */
	static final short CATEGORY_RESTORE = 0;
	static final short CATEGORY_STATUS = 1;
	static final short CATEGORY_SPECIAL = 2;
	short itemCount = 36;
	/**
	 * Owned count per item, kept between 0 and 99 and saved as record 1.
	 */
	byte itemCounts[] = new byte[itemCount];
	String itemNames[];
	byte itemTypes[];
	/**
	 * Item prices, divided by 5 when loaded.
	 */
	short itemPower[];
	short itemPrice[];
	final int EQUIP_COUNT = 35;
	String equipNames[];
	String equipSetNames[];
	byte equipLevelReq[];
	/**
	 * Packed bonus per equipment id: the top 4 bits are the stat index plus one, the low 12 bits
	 * the amount.
	 */
	short equipBonus[];
	short equipPrice[];
	/**
	 * Two percentage bonuses per equipment set, applied when all five pieces of the set are worn.
	 */
	byte setBonus[];
	/**
	 * Owned, unworn count per equipment id; worn pieces live in equipped instead.
	 */
	byte equipCounts[] = new byte[EQUIP_COUNT];
	/**
	 * Worn equipment id per party row and slot; -1 means empty.
	 */
	byte equipped[][] = new byte[1][5];
	final int SLOT_WEAPON = 0;
	final int SLOT_ARMOR = 1;
	final int SLOT_HELMET = 2;
	final int SLOT_BOOTS = 3;
	final int SLOT_ACCESSORY = 4;
	final byte PAY_STEP_1 = 1;
	final byte PAY_STEP_2 = 2;
	final byte PAY_STEP_3 = 3;
	final byte PAY_STEP_4 = 4;
	/**
	 * SMS purchase being shown or sent, 0 to 7.
	 */
	int smsItem;
	static final byte SMS_ITEM_COUNT = 8;
	/**
	 * Per purchase: smsSent counts successful sends toward the next completion, smsRequired is how
	 * many complete one, smsBought how many completions so far and smsLimit the most allowed.
	 */
	byte smsSent[] = new byte[SMS_ITEM_COUNT];
	byte smsRequired[];
	static byte smsBought[] = new byte[SMS_ITEM_COUNT];
	byte smsLimit[];
	/**
	 * SMS texts: entries 0-7 are list names, 8-15 descriptions and 16-23 messages shown when a
	 * purchase completes.
	 */
	String smsTexts[];
	String smsStrings[];
	String smsResult;
	String smsNumber;
	String smsContent;
	int smsState;
	static final byte SEND_PENDING = 0;
	static final byte SEND_OK = 1;
	static final byte SEND_FAILED = 2;
	/**
	 * Outcome of the last send as SEND_PENDING, SEND_OK or SEND_FAILED; paintSms shows
	 * smsStrings[sendResult + 1].
	 */
	int sendResult;
	Menu smsSender;
	/**
	 * smsFromGame marks an SMS screen opened by enterSms during play; smsReturnState is the screen
	 * to restore when it closes.
	 */
	boolean smsFromGame;
	int smsReturnState;
	/**
	 * Copy of the list entries and area that were showing when enterSms took over the shared list
	 * fields; smsBack restores them.
	 */
	byte savedList[];
	int savedListArea[];

	/**
	 * Loads the item, equipment and skill tables, images and SMS data, then starts track 1; no
	 * hero or map is loaded yet.
	 */
	public BattleScene(MainCanvas game)
	{
		this.game = game;
		loadAssets();
		loadSmsData();
		MainCanvas.playMusic(1);
	}

	/**
	 * Starts a new game on map 1 with the hero at the position loadAssets gave it, all slots empty
	 * and every skill at level 1. loadHeroData runs before loadMap because loadMap starts the
	 * map's entry script.
	 */
	void initScene()
	{
		game.setState(MainCanvas.STATE_LOADING);
		cameraX = 80;
		cameraY = 80;
		mapId = 1;
		mainEventIndex = 1;
		// equipped has one row, so i / 5 is always 0 here and i % 5 walks the five slots.
		for(int i = 0; i < 5; i++)
			equipped[i / 5][i % 5] = -1;

		for(int i = 0; i < SKILL_COUNT; i++)
			skillLevels[i] = 1;

		loadHeroData();
		loadMap();
	}

	/**
	 * Restores a saved game record by record: skill levels (3), items (1), equipment (2), hero (4)
	 * and story state (5). loadGameSave sets mapId and the hero position, so it must run before
	 * loadMap.
	 */
	void reloadScene()
	{
		game.setState(MainCanvas.STATE_LOADING);
		loadSkillLevels();
		loadItems();
		loadEquipment();
		loadHeroSave();
		loadGameSave();
		System.gc();
		loadMap();
	}

	/**
	 * Writes records 1 to 5, creating the save store first when none exists; the scene keeps
	 * running afterwards.
	 */
	void saveAndExit()
	{
		if(!MainCanvas.hasSaveRecord())
			MainCanvas.createSaveRecord();
		saveSkillLevels();
		saveItems();
		saveEquipment();
		saveHeroData();
		writeGameSave();
		System.gc();
	}

	/**
	 * Map input runs first, so a move or action is handled before CONFIRM opens the status menu or
	 * BACK the system menu in the same frame.
	 */
	final void updateState()
	{
		switch(state) {
		case STATE_MAP:
			handleInput();
			if(MainCanvas.isPressed(MainCanvas.CONFIRM_PRESS)) {
				changeState(STATE_STATUS);
				break;
			}
			if(MainCanvas.isPressed(MainCanvas.BACK_PRESS))
				changeState(STATE_SYSTEM);
			break;

		case STATE_BATTLE:
			updateBattle();
			break;

		case STATE_STATUS:
			updateStatusMenu();
			break;

		case STATE_EVENT:
			runCommand();
			break;

		case STATE_SHOP:
			updateShop();
			break;

		case STATE_SYSTEM:
			updateSystemMenu();
			break;

		default:
			break;
		}
	}

	/**
	 * Status and shop screens are laid out in a 176 by 208 panel at (32, 56); the translation is
	 * removed afterwards so the rest of the frame uses screen coordinates. Scripts draw from
	 * runCommand, so STATE_EVENT has no branch here.
	 */
	final void paintState()
	{
		switch(state) {
		case STATE_MAP:
			drawMap();
			break;

		case STATE_BATTLE:
			paintBattle();
			break;

		case STATE_STATUS:
			MainCanvas.graphics.translate(32, 56);
			paintStatusMenu();
			MainCanvas.graphics.translate(-32, -56);
			break;

		case STATE_SHOP:
			MainCanvas.graphics.translate(32, 56);
			paintShop();
			MainCanvas.graphics.translate(-32, -56);
			break;

		case STATE_SYSTEM:
			paintSystemMenu();
			break;

		default:
			break;
		}
	}

	void changeState(int newState)
	{
		// The new state is set up before state changes, and prevState keeps the old one. Battles
		// test prevState == STATE_EVENT to recognise event battles.
		switch(newState) {
		case STATE_BATTLE:
			initBattle();
			break;

		case STATE_STATUS:
			setStatusState(-1);
			break;

		case STATE_SYSTEM:
			setSystemState(-1);
			break;

		default:
			break;
		}
		prevState = state;
		state = newState;
	}

	/**
	 * Each FrameImage constructor and readImage consumes the next block of the open resource, so
	 * the call order must match the file layout. An IOException is swallowed and leaves the later
	 * fields null.
	 */
	void loadAssets()
	{
		try {
			MainCanvas.openResource("/data.bin");
			readEquipTables();
			readItemTables();
			readSkillTables();
			MainCanvas.closeResource();
			MainCanvas.openResource("/other.bin");
			chestImage = FrameImage.readImage();
			portraitFrames = new FrameImage(50, 71);
			gameOverImage = FrameImage.readImage();
			spareImage = FrameImage.readImage();
			emoteFrames = new FrameImage(14, 14);
			slotFrames = new FrameImage(18, 18);
			setSlotFrames = new FrameImage(18, 18);
			MainCanvas.closeResource();
			MainCanvas.openResource("/string.bin");
			nameFrames = new FrameImage(54, 24);
			menuLabels = new FrameImage(52, 24);
			choiceFrames = new FrameImage(38, 17);
			levelDigits = new FrameImage(11, 13);
			bigDigits = new FrameImage(11, 16);
			smallDigits = new FrameImage(7, 10);
			altDigits = new FrameImage(7, 10);
			spareDigits = new FrameImage(7, 10);
			MainCanvas.closeResource();
			MainCanvas.openResource("/ui.cimg");
			uiFrames = new FrameImage();
			MainCanvas.closeResource();
			// Creates the hero actor at (100, 100); map loads and saves move it later.
			actors[0] = new Actor(0, -1, 100, 100);
		}
		catch(IOException e) { }
	}

	/**
	 * Reads the starting hero from the packaged file, then gives it its sprite.
	 */
	void loadHeroData()
	{
		try {
			MainCanvas.openResource("/hero/hero.bin");
			readHeroes(MainCanvas.dataStream);
			MainCanvas.closeResource();
		}
		catch(IOException e) { }
		bindHeroSprite();
	}

	/**
	 * Saves heroes[0] as record 4; loadHeroSave reads it back with Hero.read.
	 */
	void saveHeroData()
	{
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			heroes[0].write(dataStream);
			MainCanvas.writeSaveRecord(4, byteStream.toByteArray());
			byteStream.close();
			dataStream.close();
		}
		catch(IOException e) { }
	}

	/**
	 * Rebuilds the party from record 4, then rebinds the sprite, which is not part of the saved
	 * data.
	 */
	void loadHeroSave()
	{
		try {
			ByteArrayInputStream byteStream = new ByteArrayInputStream(MainCanvas.readSaveRecord(4));
			DataInputStream dataStream = new DataInputStream(byteStream);
			heroes = new Hero[1];
			heroes[0] = new Hero();
			heroes[0].read(dataStream);
			byteStream.close();
			dataStream.close();
		}
		catch(IOException e) { }
		bindHeroSprite();
	}

	void readHeroes(DataInputStream stream)
		throws IOException
	{
		heroes = new Hero[1];
		heroes[0] = new Hero();
		heroes[0].read(stream);
	}

	void bindHeroSprite()
	{
		heroes[0].sprite = new BirdActor("/hero/0");
	}

	/**
	 * Reads the map file in a fixed order: size, three layers, animation names, scripts, texts,
	 * tileset, battle background, weather, enemy types and drop table. roleLayer starts empty and
	 * is filled at runtime.
	 */
	void loadMap()
	{
		try {
			MainCanvas.openResource((new StringBuffer()).append("/map/").append(mapId).toString());
			mapRows = MainCanvas.dataStream.readByte();
			mapCols = MainCanvas.dataStream.readByte();
			groundLayer = new byte[mapRows * mapCols];
			buildLayer = new byte[mapRows * mapCols];
			eventLayer = new byte[mapRows * mapCols];
			roleLayer = new byte[mapRows * mapCols];
			MainCanvas.dataStream.readFully(groundLayer);
			MainCanvas.dataStream.readFully(buildLayer);
			MainCanvas.dataStream.readFully(eventLayer);
			String animNames[] = MainCanvas.readStringArray();
			talkEvents = MainCanvas.readByteArrays();
			touchEvents = MainCanvas.readByteArrays();
			eventBags = MainCanvas.readByteCube();
			texts = MainCanvas.readStringArray();
			byte newTileset = MainCanvas.dataStream.readByte();
			byte newBattleBg = MainCanvas.dataStream.readByte();
			weather = MainCanvas.dataStream.readByte();
			// The enemy type count is read as a signed byte, so at most 127 types.
			enemyTypes = new Hero[MainCanvas.dataStream.readByte()];
			for(int i = 0; i < enemyTypes.length; i++) {
				enemyTypes[i] = new Hero();
				enemyTypes[i].readType();
			}

			dropTable = MainCanvas.readByteArray();
			MainCanvas.closeResource();
			game.refreshScreen();
			mapAnims = new BirdActor[animNames.length];
			for(int i = 0; i < animNames.length; i++) {
				mapAnims[i] = new BirdActor((new StringBuffer()).append("/map/").append(animNames[i]).toString());
				mapAnims[i].setAction(0);
			}

			for(int i = 0; i < enemyTypes.length; i++) {
				enemyTypes[i].sprite = new BirdActor();
				// Each enemy sprite file is chosen by typeId >> 8, and its frames by typeId & 0xff.
				MainCanvas.openResource((new StringBuffer()).append("/enemy/").append(enemyTypes[i].typeId >> 8).toString());
				enemyTypes[i].sprite.readActions();
				enemyTypes[i].sprite.frames = new FrameImage(enemyTypes[i].typeId & 0xff);
			}

			MainCanvas.closeResource();
			game.refreshScreen();
			// The tileset is reloaded only when it differs from the loaded one, and a battle
			// background id of 0 keeps the previous background.
			if(tilesetId != newTileset) {
				tilesetId = newTileset;
				tiles = new FrameImage((new StringBuffer()).append("/map/").append(tilesetId).toString(), 16, 16);
				MainCanvas.closeResource();
				game.refreshScreen();
			}
			if(newBattleBg > 0 && battleBgId != newBattleBg) {
				battleBgId = newBattleBg;
				MainCanvas.openResource((new StringBuffer()).append("/map/b").append(battleBgId).toString());
				MainCanvas.dataStream.readFully(battleBg[0] = new byte[300]);
				MainCanvas.dataStream.readFully(battleBg[1] = new byte[300]);
				MainCanvas.closeResource();
				game.refreshScreen();
			}
			if(weather > 0) {
				MainCanvas.openResource((new StringBuffer()).append("/weather/").append(weather).append(".cimg").toString());
				weatherFrames = new FrameImage();
				MainCanvas.closeResource();
				switch(weather) {
				case 1:
					weatherFrames.setTransparency(80);
					break;

				case 2:
					weatherFrames.setTransparency(60);
					break;

				case 3:
					weatherFrames.setTransparency(70);
					break;

				default:
					break;
				}
				// initWeather spawns particles right of the view; moving each 120 pixels left
				// brings the first wave on screen at once. Particle 8, for example, starts at
				// cameraX + 160 plus its random part.
				for(int i = 0; i < weatherData.length; i += 4) {
					initWeather(i);
					weatherData[i + 1] -= 120;
				}

			}
		}
		catch(Exception e) {
			MainCanvas.logLine("read Scene Data error");
		}
		// mapPixelW holds mapCols * 16 and bounds x; mapPixelH holds mapRows * 16 and bounds y.
		mapPixelW = mapCols << 4;
		mapPixelH = mapRows << 4;
		// Runs even after a read error: registers the hero's cell, centres the camera, drops the
		// previous map's actors and runs bag 0 as the map's entry script.
		markTile(0);
		centerCamera();
		for(int i = 1; i < actorCount; i++)
			actors[i] = null;

		actorCount = 1;
		runEventBagIndex(0);
	}

	/**
	 * Restores record 5 into the live fields; actors[0] must already exist, which loadAssets
	 * ensures.
	 */
	void loadGameSave()
	{
		try {
			ByteArrayInputStream byteStream = new ByteArrayInputStream(MainCanvas.readSaveRecord(5));
			DataInputStream dataStream = new DataInputStream(byteStream);
			vehicleUnlocked = dataStream.readBoolean();
			// Field order must match writeGameSave: boolean, map byte, x, y, mainEventIndex byte,
			// 35 flag ints and gold, 155 bytes in all. On error, fields already read keep their
			// new values.
			mapId = dataStream.readByte();
			actors[0].x = dataStream.readInt();
			actors[0].y = dataStream.readInt();
			mainEventIndex = dataStream.readByte();
			for(int i = 0; i < eventFlags.length; i++)
				eventFlags[i] = dataStream.readInt();

			gold = dataStream.readInt();
			byteStream.close();
			dataStream.close();
			return;
		}
		catch(IOException e) { }
	}

	/**
	 * Writes record 5 in the order loadGameSave reads it.
	 */
	void writeGameSave()
	{
		try {
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(byteStream);
			dataStream.writeBoolean(vehicleUnlocked);
			dataStream.writeByte(mapId);
			dataStream.writeInt(actors[0].x);
			dataStream.writeInt(actors[0].y);
			dataStream.writeByte(mainEventIndex);
			for(int i = 0; i < eventFlags.length; i++)
				dataStream.writeInt(eventFlags[i]);

			dataStream.writeInt(gold);
			MainCanvas.writeSaveRecord(5, byteStream.toByteArray());
			byteStream.close();
			dataStream.close();
			return;
		}
		catch(IOException e) { }
	}

	/**
	 * Places particle i (a multiple of 4) just right of the view with a random frame, a random
	 * height within the view and a step of randomBelow(2) - 2 pixels per frame.
	 */
	void initWeather(int i)
	{
		weatherData[i + 0] = MainCanvas.randomBelow(weatherFrames.getFrameCount());
		weatherData[i + 1] = cameraX + MainCanvas.randomBelow(20) + 240 + 5 * i;
		weatherData[i + 2] = MainCanvas.randomBelow(320) + cameraY;
		weatherData[i + 3] = MainCanvas.randomBelow(2) - 2;
	}

	/**
	 * Handles one action per frame by priority: examine, vehicle toggle, then held directions.
	 * Direction codes are 0 up, 1 down, 2 left and 3 right; with no key the hero stands.
	 */
	void handleInput()
	{
		if(MainCanvas.isPressed(MainCanvas.ACTION_PRESS))
			checkFrontEvent();
		else
		if(MainCanvas.isPressed(MainCanvas.KEY_7))
			toggleVehicle();
		else
		if(MainCanvas.isHeld(MainCanvas.KEY_UP))
			moveHero(0);
		else
		if(MainCanvas.isHeld(MainCanvas.KEY_DOWN))
			moveHero(1);
		else
		if(MainCanvas.isHeld(MainCanvas.KEY_LEFT))
			moveHero(2);
		else
		if(MainCanvas.isHeld(MainCanvas.KEY_RIGHT))
			moveHero(3);
		else
			actors[0].stand();
	}

	/**
	 * Paints the visible window row by row: ground, then actors standing in the row, then
	 * buildings of the row, so things in lower rows overlap those above. 21 rows and 16 columns
	 * cover tiles cut by the edges.
	 */
	final void drawMap()
	{
		byte buildId = 0;
		byte roleId = 0;
		int row = 0;
		int col = 0;
		try {
			// When the map is smaller than the view, the lower bound is applied first and the
			// camera stays at 0.
			if(cameraY < 0) {
				cameraY = 0;
			} else
			if(cameraY > mapPixelH - 320)
				cameraY = mapPixelH - 320;
			int firstRow = cameraY >> 4;
			int lastRow = firstRow + 20;
			if(lastRow >= mapRows)
				lastRow = mapRows - 1;
			if(cameraX < 0) {
				cameraX = 0;
			} else
			if(cameraX > mapPixelW - 240)
				cameraX = mapPixelW - 240;
			int firstCol = cameraX >> 4;
			int lastCol = firstCol + 15;
			if(lastCol >= mapCols)
				lastCol = mapCols - 1;
			MainCanvas.fillRectColor(0, 0, 240, 320, 0);
			for(row = firstRow; row <= lastRow; row++) {
				for(col = firstCol; col <= lastCol; col++)
					tiles.drawFrame(groundLayer[row * mapCols + col] - 1, (col << 4) - cameraX, (row << 4) - cameraY, 0, 0);

				for(col = firstCol; col <= lastCol; col++) {
					roleId = roleLayer[row * mapCols + col];
					// The hero (-1) is drawn in row order only while it is not flying. Otherwise
					// it is drawn after everything else, on top.
					if(roleId < -1)
						actors[-roleId - 1].draw();
					else
					if(roleId == -1 && !flying)
						actors[0].draw();
				}

				for(col = firstCol; col <= lastCol; col++) {
					buildId = buildLayer[row * mapCols + col];
					if(buildId > 0) {
						tiles.drawFrame(buildId - 1, (col << 4) - cameraX, (row << 4) - cameraY, 0, 0);
					} else
					if(buildId < 0)
						switch(buildId) {
						// Chest marker: drawn while its flag bit (event code - 64) is still clear,
						// so it disappears once opened.
						case -127:
							if(isFlagClear(eventLayer[row * mapCols + col] - 64))
								FrameImage.drawImage(chestImage, (col << 4) - cameraX, (row << 4) - cameraY, 0, 0);
							break;

						case -126:
							MainCanvas.drawCircleSpinner((col << 4) - cameraX, (row << 4) - cameraY, 12);
							break;

						case -125:
							MainCanvas.drawPulseRing((col << 4) - cameraX + 8, (row << 4) - cameraY + 8, 8);
							break;

						case -124:
							MainCanvas.drawPulseRing((col << 4) - cameraX + 8, (row << 4) - cameraY + 8, 12);
							break;

						default:
							// remaining negative codes index the map animations
							mapAnims[-1 - buildId].setPosition((col << 4) + 8 - cameraX, (row + 1 << 4) - cameraY);
							break;
						}
				}

			}

			// Map animations are painted after every tile row, so they always appear above
			// buildings and walking actors.
			for(int i = 0; i < mapAnims.length; i++)
				mapAnims[i].paint();

			if(flying)
				actors[0].draw();
			// Each particle moves by its step and respawns right of the view once it is 40 pixels
			// past the left edge.
			if(weather > 0) {
				for(int i = 0; i < weatherData.length; i += 4) {
					weatherData[i + 1] += weatherData[i + 3];
					if(weatherData[i + 1] < cameraX - 40)
						initWeather(i);
					weatherFrames.drawFrame(weatherData[i + 0], weatherData[i + 1] - cameraX, weatherData[i + 2] - cameraY, 0, 0);
				}

				return;
			}
			return;
		}
		catch(RuntimeException e) {
			MainCanvas.logLine("\u5730\u56fe\u7ed8\u5236\u51fa\u9519");
			MainCanvas.logLine((new StringBuffer()).append("nRow: ").append(row).toString());
			MainCanvas.logLine((new StringBuffer()).append("nCol: ").append(col).toString());
			MainCanvas.logLine((new StringBuffer()).append("curBuildId: ").append(buildId).toString());
			MainCanvas.logLine((new StringBuffer()).append("curRoleId: ").append(roleId).toString());
		}
	}

	/**
	 * Probes a box beside the hero in the facing direction; offsets are relative to the hero's
	 * collision box (boxX, boxY).
	 */
	void checkFrontEvent()
	{
		switch(actors[0].direction) {
		case 0:
			findFrontTile(0, -24, 32, 24);
			break;

		case 1:
			findFrontTile(0, actors[0].height, 32, 24);
			break;

		case 2:
			findFrontTile(-actors[0].width - 16, 0, 24, 24);
			break;

		case 3:
			findFrontTile(actors[0].width, 0, 24, 24);
			break;

		default:
			break;
		}
		MainCanvas.logLine((new StringBuffer()).append("checkFront: ").append(touchedTile).toString());
		// Talk and chest cells fire once: the flag bit is set before the script starts, and
		// canStand then stops treating the cell as blocked. Code 70, for example, sets bit 6 and
		// runs talkEvents[6].
		if(touchedTile >= 64 && touchedTile <= 95 && isFlagClear(touchedTile - 64)) {
			eventFlags[mapId] |= 1 << touchedTile - 64;
			startEvent(0, talkEvents[touchedTile - 64]);
		}
		// An actor code runs that actor's bag when it has one; code -3, for example, is actor 2.
		if(!flying && touchedTile < 0 && touchedTile > -64 && actors[-touchedTile - 1].eventBag > 0)
			runEventBagIndex(actors[-touchedTile - 1].eventBag);
	}

	/**
	 * Walking clears the old roleLayer cell first so markTile can move the marker. A move into a
	 * blocking event cell is undone, and touching another actor steps back. Encounters count only
	 * on maps with enemy types.
	 */
	void moveHero(int direction)
	{
		if(!flying) {
			clearTile(0);
			actors[0].move(direction);
			if(!canStand())
				actors[0].revertMove();
			for(int i = 1; i < actorCount; i++)
				if(actors[i].collides(actors[0]))
					actors[0].stepBack();

			// y is the hero's feet, so the top limit of 28 keeps the sprite inside the map; x
			// stays 12 pixels from either side.
			if(actors[0].y < 28)
				actors[0].y = 28;
			else
			if(actors[0].y > mapPixelH - 2)
				actors[0].y = mapPixelH - 2;
			else
			if(actors[0].x < 12)
				actors[0].x = 12;
			else
			if(actors[0].x + 12 > mapPixelW)
				actors[0].x = mapPixelW - 12;
			markTile(0);
			centerCamera();
			runTileEvent();
			if(enemyTypes.length != 0)
				countStep();
			return;
		}
		// While flying, the hero is blocked by nothing, roleLayer is not marked, and no
		// tile events or encounters happen.
		actors[0].fly(direction);
		if(actors[0].y < 48)
			actors[0].y = 48;
		else
		if(actors[0].y > mapPixelH + 28)
			actors[0].y = mapPixelH + 28;
		else
		if(actors[0].x < 12)
			actors[0].x = 12;
		else
		if(actors[0].x + 12 > mapPixelW)
			actors[0].x = mapPixelW - 12;
		centerCamera();
	}

	/**
	 * Checks cells under the hero's box, shifted up one pixel: codes 1-31 run bag code-1 and 32-63
	 * run touchEvents[code-32]; other codes do nothing here.
	 */
	void runTileEvent()
	{
		findFrontTile(0, -1, actors[0].width, actors[0].height);
		if(touchedTile > 0)
			if(touchedTile < 32)
				runEventBagIndex(touchedTile - 1);
			else
			if(touchedTile < 64)
				startEvent(0, touchEvents[touchedTile - 32]);
	}

	/**
	 * Without the vehicle the player is sent to SMS purchase 5, which unlocks it.
	 */
	void toggleVehicle()
	{
		if(vehicleUnlocked) {
			if(flying) {
				// Landing needs a standable tile clear of other actors. y is pulled back
				// inside the map because flying allows y up to 28 px past its end.
				if(canStandFree()) {
					flying = false;
					if(actors[0].y > mapPixelH - 2)
						actors[0].y = mapPixelH - 2;
					markTile(0);
					runTileEvent();
					actors[0].anim.setAction(actors[0].direction);
				} else {
					showMessage(MainCanvas.infoStrings[42]);
				}
			} else {
				// Taking off removes the hero's roleLayer mark, since flying ignores occupancy;
				// the flying animations are the walking ones plus 4.
				clearTile(0);
				flying = true;
				actors[0].anim.setAction(actors[0].direction + 4);
				actors[0].anim.paint();
			}
		} else {
			showMessage(MainCanvas.infoStrings[43]);
			enterSms(5);
		}
	}

	/**
	 * Landing check: a standable cell and no overlap with any other actor.
	 */
	boolean canStandFree()
	{
		if(!canStand())
			return false;
		for(int i = 1; i < actorCount; i++)
			if(actors[i].collides(actors[0]))
				return false;

		return true;
	}

	/**
	 * Scans cells under the given area in row-major order and stops at the first event code above
	 * 0 or actor code below -1; the hero's own -1 mark is skipped. Areas left of or above the map
	 * clamp to the first column or row. Example: boxX 40, offsetX 24 and width 24 scan columns 4
	 * to 5.
	 */
	void findFrontTile(int offsetX, int offsetY, int areaWidth, int areaHeight)
	{
		int left = offsetX + actors[0].boxX;
		int top = offsetY + actors[0].boxY;
		int firstCol = left < 0 ? 0 : left >> 4;
		int firstRow = top < 0 ? 0 : top >> 4;
		int lastCol = left + areaWidth >> 4;
		int lastRow = top + areaHeight >> 4;
		if(lastRow >= mapRows)
			lastRow = mapRows - 1;
		if(lastCol >= mapCols)
			lastCol = mapCols - 1;
		for(int row = firstRow; row <= lastRow; row++) {
			for(int col = firstCol; col <= lastCol; col++) {
				if(eventLayer[row * mapCols + col] > 0) {
					touchedTile = eventLayer[row * mapCols + col];
					return;
				}
				if(roleLayer[row * mapCols + col] < -1) {
					touchedTile = roleLayer[row * mapCols + col];
					return;
				}
			}

		}

		touchedTile = 0;
	}

	/**
	 * Returns false when any cell under the hero's box is -128 or an unused talk or chest cell;
	 * used talk cells and other codes are walkable.
	 */
	boolean canStand()
	{
		int left = actors[0].boxX;
		int top = actors[0].boxY;
		int boxWidth = actors[0].width;
		int boxHeight = actors[0].height;
		int firstCol = left < 0 ? 0 : left >> 4;
		int firstRow = top < 0 ? 0 : top >> 4;
		int lastCol = left + boxWidth >> 4;
		int lastRow = top + boxHeight >> 4;
		if(lastRow >= mapRows)
			lastRow = mapRows - 1;
		if(lastCol >= mapCols)
			lastCol = mapCols - 1;
		for(int row = firstRow; row <= lastRow; row++) {
			for(int col = firstCol; col <= lastCol; col++) {
				touchedTile = eventLayer[row * mapCols + col];
				if(touchedTile == -128 || touchedTile >= 64 && touchedTile <= 95 && isFlagClear(touchedTile - 64))
					return false;
			}

		}

		return true;
	}

	/**
	 * Puts the hero at the view centre (120, 160); drawMap clamps the result.
	 */
	void centerCamera()
	{
		cameraX = actors[0].x - 120;
		cameraY = actors[0].y - 160;
	}

	/**
	 * bit must be 0 to 31; event codes 64-95 map to bits 0-31.
	 */
	boolean isFlagClear(int bit)
	{
		return (eventFlags[mapId] & 1 << bit) == 0;
	}

	/**
	 * The cell comes from the actor's feet position (x, y) divided by 16.
	 */
	void clearTile(int index)
	{
		roleLayer[(actors[index].y >> 4) * mapCols + (actors[index].x >> 4)] = 0;
	}

	/**
	 * Stores -1 - index, so the hero writes -1 and actor 2 writes -3; findFrontTile turns it back
	 * with -code - 1.
	 */
	void markTile(int index)
	{
		roleLayer[(actors[index].y >> 4) * mapCols + (actors[index].x >> 4)] = (byte)(-1 - index);
	}

	void moveActor(int index, int direction)
	{
		clearTile(index);
		actors[index].move(direction);
		markTile(index);
	}

	/**
	 * The first limit is 50; after each battle the next one is re-rolled as 50 plus
	 * randomBelow(30).
	 */
	void countStep()
	{
		if(++encounterSteps > encounterLimit) {
			encounterSteps = 0;
			encounterLimit = 50 + MainCanvas.randomBelow(30);
			spawnEnemies();
		}
	}

	/**
	 * Group size is 1 + randomBelow(3); battlePositions holds layouts for groups of 1, 2 and 3.
	 */
	void spawnEnemies()
	{
		enemies = new Hero[1 + MainCanvas.randomBelow(3)];
		for(int i = 0; i < enemies.length; i++)
			enemies[i] = enemyTypes[MainCanvas.randomBelow(enemyTypes.length)].copy();

		changeState(STATE_BATTLE);
	}

	/**
	 * Scans the bag's entries in order by gate byte: 0 runs and ends the scan, a value equal to
	 * mainEventIndex sets mainEventIndex to the entry's second byte, runs and ends the scan, and
	 * -1 runs but lets the scan go on. startEvent runs the first command at once, so a -1 entry
	 * gets that command before a later match replaces the script. An index past the end does
	 * nothing.
	 */
	void runEventBagIndex(int bagIndex)
	{
		MainCanvas.logLine((new StringBuffer()).append("EventBagIndex: ").append(bagIndex).toString());
		if(bagIndex < eventBags.length) {
			eventBagIndex = bagIndex;
			byte bag[][] = eventBags[eventBagIndex];
			for(int i = 0; i < bag.length; i++)
				if(bag[i][0] == -1) {
					startEvent(2, bag[i]);
				} else {
					if(bag[i][0] == 0) {
						startEvent(2, bag[i]);
						return;
					}
					if(bag[i][0] == mainEventIndex) {
						mainEventIndex = bag[i][1];
						startEvent(2, bag[i]);
						return;
					}
				}

			return;
		}
	}

	/**
	 * Entry point of every script; startIndex is 0 for talk and touch events and 2 for bag
	 * entries, skipping their header. Keys are cleared so the press that started the event does
	 * not also answer the first command, which runs in this same frame.
	 */
	void startEvent(int startIndex, byte cmds[])
	{
		MainCanvas.logLine((new StringBuffer()).append("mainEventIndex: ").append(mainEventIndex).toString());
		cmdIndex = startIndex;
		eventCmds = cmds;
		state = STATE_EVENT;
		MainCanvas.clearKeys();
		advanceCmd(0);
		runCommand();
	}

	void endEvent()
	{
		eventCmds = null;
		state = STATE_MAP;
	}

	/**
	 * step is the finished command's length, opcode plus operands; running off the end returns to
	 * the map, and the null check keeps the log from reading the dropped script.
	 */
	void advanceCmd(int step)
	{
		cmdIndex += step;
		MainCanvas.textFinished = true;
		cmdFrame = 0;
		if(cmdIndex >= eventCmds.length)
			endEvent();
		if(eventCmds != null && cmdIndex < eventCmds.length)
			MainCanvas.logLine((new StringBuffer()).append("cmdId\uff1a").append(eventCmds[cmdIndex]).toString());
	}

	/**
	 * Map plus any closing letterbox bars, the backdrop of most script commands.
	 */
	void drawScene()
	{
		drawMap();
		if(barsClosing)
			stepBars();
	}

	/**
	 * Draws both bars at barsHeight, then moves 3 pixels toward the goal; returns true only when
	 * closing has reached barsTarget or opening has reached 0. Closing from 0 to 30 takes 10
	 * steps.
	 */
	boolean stepBars()
	{
		MainCanvas.graphics.setColor(0);
		MainCanvas.graphics.fillRect(0, 0, 240, barsHeight);
		MainCanvas.graphics.fillRect(0, 320 - barsHeight, 240, barsHeight);
		if(barsClosing && barsHeight >= barsTarget || !barsClosing && barsHeight <= 0)
			return true;
		barsHeight += barsClosing ? 3 : -3;
		return false;
	}

	void runCommand()
	{
		if(MainCanvas.loadingAngle != 0)
			return;
		// A command runs once per frame until its handler calls advanceCmd. Operands are the
		// signed bytes after the opcode, so ids above 127 cannot be given. Nothing runs while
		// MainCanvas.loadingAngle is non-zero.
		switch(eventCmds[cmdIndex]) {
		case 0:
			showDialog(eventCmds[cmdIndex + 1], eventCmds[cmdIndex + 2], eventCmds[cmdIndex + 3]);
			break;

		case 1:
			showTitle(eventCmds[cmdIndex + 1]);
			break;

		case 2:
			showBanner(eventCmds[cmdIndex + 1], eventCmds[cmdIndex + 2]);
			break;

		case 3:
			showEmote(eventCmds[cmdIndex + 1], eventCmds[cmdIndex + 2]);
			break;

		case 4:
			showText(eventCmds[cmdIndex + 1], eventCmds[cmdIndex + 2]);
			break;

		case 6:
			showCredit(eventCmds[cmdIndex + 1]);
			break;

		case 7:
			showCenterText(eventCmds[cmdIndex + 1]);
			break;

		case 8:
			skipOp(eventCmds[cmdIndex + 1], eventCmds[cmdIndex + 2]);
			break;

		case 9:
			playAnim(eventCmds[cmdIndex + 1], eventCmds[cmdIndex + 2], eventCmds[cmdIndex + 3]);
			break;

		case 10:
			flashScreen(eventCmds[cmdIndex + 1]);
			break;

		case 11:
			shakeScreen(eventCmds[cmdIndex + 1], eventCmds[cmdIndex + 2]);
			break;

		case 12:
			closeBars(eventCmds[cmdIndex + 1], eventCmds[cmdIndex + 2]);
			break;

		case 13:
			openBars(eventCmds[cmdIndex + 1]);
			break;

		case 14:
			playTrack(eventCmds[cmdIndex + 1]);
			break;

		case 15:
			resetScreen();
			break;

		case 20:
			grantStat(eventCmds[cmdIndex + 1], eventCmds[cmdIndex + 2]);
			break;

		case 21:
			grantItem(eventCmds[cmdIndex + 1]);
			break;

		case 22:
			grantEquipment(eventCmds[cmdIndex + 1]);
			break;

		case 23:
			grantExp(eventCmds[cmdIndex + 1]);
			break;

		case 24:
			grantMoney(eventCmds[cmdIndex + 1]);
			break;

		case 25:
			healHero();
			break;

		case 30:
			checkEventIndex(eventCmds[cmdIndex + 1], eventCmds[cmdIndex + 2]);
			break;

		case 31:
			setPlayerPos(eventCmds[cmdIndex + 1], eventCmds[cmdIndex + 2], eventCmds[cmdIndex + 3], eventCmds[cmdIndex + 4]);
			break;

		case 32:
			randomTeleport(eventCmds[cmdIndex + 1], eventCmds[cmdIndex + 2], eventCmds[cmdIndex + 3], eventCmds[cmdIndex + 4], eventCmds[cmdIndex + 5], eventCmds[cmdIndex + 6], eventCmds[cmdIndex + 7], eventCmds[cmdIndex + 8]);
			break;

		case 35:
			startAmbush();
			break;

		case 36:
			markScriptedBattle();
			break;

		case 37:
			startScriptedBattle(eventCmds[cmdIndex + 1], new int[] {
				eventCmds[cmdIndex + 2], eventCmds[cmdIndex + 3], eventCmds[cmdIndex + 4]
			});
			break;

		case 38:
			runEventBagIndexCmd(eventCmds[cmdIndex + 1]);
			break;

		case 40:
			addActor(eventCmds[cmdIndex + 1], eventCmds[cmdIndex + 2], eventCmds[cmdIndex + 3], eventCmds[cmdIndex + 4]);
			break;

		case 41:
			removeActor(eventCmds[cmdIndex + 1]);
			break;

		case 42:
			moveActorTo(eventCmds[cmdIndex + 1], eventCmds[cmdIndex + 2], eventCmds[cmdIndex + 3], eventCmds[cmdIndex + 4]);
			break;

		case 43:
			placeActor(eventCmds[cmdIndex + 1], eventCmds[cmdIndex + 2], eventCmds[cmdIndex + 3], eventCmds[cmdIndex + 4]);
			break;

		case 44:
			panCamera(eventCmds[cmdIndex + 1], eventCmds[cmdIndex + 2], eventCmds[cmdIndex + 3]);
			break;

		case 45:
			setCamera(eventCmds[cmdIndex + 1], eventCmds[cmdIndex + 2]);
			break;

		case 46:
			openShop(eventCmds[cmdIndex + 1]);
			break;

		case 47:
			payGold(eventCmds[cmdIndex + 1], eventCmds[cmdIndex + 2]);
			break;

		case 48:
			checkEventPassed(eventCmds[cmdIndex + 1], eventCmds[cmdIndex + 2]);
			break;

		case 49:
			endIfVehicleUnlocked();
			break;

		case 50:
			unlockVehicle();
			break;

		case 51:
			setName(eventCmds[cmdIndex + 1]);
			break;

		case 52:
			setMpByLevel();
			break;

		case 99:
			showIntro(eventCmds[cmdIndex + 1]);
			break;

		default:
			break;
		}
		// Counting after the handler means an event's first command sees cmdFrame 0 on its first
		// frame, while later commands see 1, since advanceCmd resets it before this increment.
		// Waits such as grantItem's cmdFrame == 15 are measured this way.
		cmdFrame++;
	}

	/**
	 * Redraws the scene above the text box every frame, but the box only when the previous chunk
	 * is finished; the command ends when drawTextChunk reports no text left.
	 */
	void showDialog(short face, short speaker, short line)
	{
		MainCanvas.graphics.setClip(0, 0, 240, 263);
		drawScene();
		if(face > 0)
			portraitFrames.drawFrame(face - 1, 237, 268, 40, 0);
		if(MainCanvas.isTextFinished()) {
			MainCanvas.textFinished = false;
			MainCanvas.graphics.setClip(0, 263, 240, 56);
			drawScene();
			MainCanvas.graphics.setClip(0, 0, 240, 320);
			MainCanvas.drawTiledPanel(MainCanvas.overlayImage, 0, 264, 240, 56);
			MainCanvas.setTextColors(10485760, 16777215);
			if(!MainCanvas.drawTextChunk((new StringBuffer()).append(texts[speaker]).append("\uff1a").append(texts[line]).toString(), 16, 272, 2, 20)) {
				drawScene();
				advanceCmd(4);
			}
		}
	}

	/**
	 * Shows the text chunk by chunk in a black band at the bottom, over the scene.
	 */
	void showTitle(int textId)
	{
		if(MainCanvas.isTextFinished()) {
			drawScene();
			MainCanvas.fillRectColor(0, 260, 240, 60, 0);
			MainCanvas.graphics.setColor(16777215);
			if(!MainCanvas.drawTextChunk(texts[textId], 12, 268, 2, 24))
				advanceCmd(2);
		}
	}

	/**
	 * Once cmdFrame passes 1 the command blocks for 1.2 s, holding the whole game loop, then moves
	 * on.
	 */
	void showBanner(int textId, int colorId)
	{
		drawScene();
		showMessageBanner(texts[textId], MainCanvas.gaugeColors[colorId]);
		if(cmdFrame > 1) {
			MainCanvas.sleepMillis(1200);
			advanceCmd(3);
		}
	}

	/**
	 * Bobs the emote up to 3 pixels over the actor's head; with tick starting at 0 it ends on the
	 * 11th frame.
	 */
	void showEmote(int emote, int actorIndex)
	{
		drawScene();
		emoteFrames.drawFrame(emote, actors[actorIndex].x - cameraX, actors[actorIndex].y - cameraY - cmdFrame % 4 - 50, 33, 0);
		if(++tick > 10) {
			tick = 0;
			advanceCmd(3);
		}
	}

	/**
	 * Mode 0 pages text on a black screen, mode 1 shows one centred line for about 12 frames, and
	 * mode 2 types the text out over time.
	 */
	void showText(int textId, int mode)
	{
		switch(mode) {
		case 0:
			if(MainCanvas.isTextFinished()) {
				MainCanvas.fillRectColor(0, 0, 240, 320, 0);
				MainCanvas.graphics.setColor(16777215);
				if(!MainCanvas.drawTextChunk(texts[textId], 16, 24, 11, 24))
					advanceCmd(3);
			}
			break;

		case 1:
			MainCanvas.fillRectColor(0, 0, 240, 320, 0);
			MainCanvas.graphics.setColor(16777215);
			MainCanvas.graphics.drawString(texts[textId], 120, 160, 65);
			if(cmdFrame > 12)
				advanceCmd(3);
			break;

		case 2:
			MainCanvas.fillRectColor(0, 0, 240, 320, 0);
			MainCanvas.graphics.setColor(16777215);
			if(!MainCanvas.drawTypedTextTimed(texts[textId], 16, 60, 8, 24))
				advanceCmd(3);
			break;

		default:
			break;
		}
	}

	void showCredit(int textId)
	{
		MainCanvas.fillRectColor(0, 0, 240, 320, 0);
		MainCanvas.setTextColors(2193898, 16777215);
		MainCanvas.drawTypedLine(texts[textId], 56, 64, 27, 4);
		if(MainCanvas.frameCount % 3 == 0)
			MainCanvas.stateTimer++;
		// Text is revealed one step every third frame and ends 4 steps past its length.
		// stateTimer is then reset for the next command.
		if(MainCanvas.stateTimer > texts[textId].length() + 4) {
			MainCanvas.stateTimer = 0;
			advanceCmd(2);
		}
	}

	void showCenterText(int textId)
	{
		drawScene();
		MainCanvas.drawPanel(70, 128, 100, 40);
		MainCanvas.graphics.setColor(16777215);
		MainCanvas.graphics.drawString(texts[textId], 120, 160, 33);
		if(cmdFrame > 1) {
			MainCanvas.sleepMillis(1200);
			advanceCmd(2);
		}
	}

	void skipOp(int first, int second)
	{
	}

	/**
	 * The animation is created on first use and played once; when it stops the reference is
	 * dropped so the next playAnim loads afresh. It is placed bottom-centred on (row, col).
	 */
	void playAnim(int animId, int row, int col)
	{
		if(eventAnim == null) {
			eventAnim = new BirdActor((new StringBuffer()).append("/anim/").append(animId).toString());
			eventAnim.setAction(0);
			eventAnim.loops = 1;
		}
		drawScene();
		eventAnim.setPosition((col << 4) + 8 - cameraX, (row + 1 << 4) - cameraY);
		eventAnim.paint();
		if(!eventAnim.playing) {
			eventAnim = null;
			advanceCmd(4);
		}
	}

	/**
	 * Alternates a full-screen colour (operand 0 or 1) with the scene on even and odd frames,
	 * ending after about three frames.
	 */
	void flashScreen(int colorIndex)
	{
		int colors[] = {
			16777215, 16711680
		};
		if(MainCanvas.frameCount % 2 == 0)
			MainCanvas.fillRectColor(0, 0, 240, 320, colors[colorIndex]);
		else
			drawScene();
		if(cmdFrame > 2)
			advanceCmd(2);
	}

	/**
	 * Offsets the camera by up to amount in each axis for this frame only; centerCamera then
	 * restores it, so offsets do not pile up.
	 */
	void shakeScreen(int amount, int frames)
	{
		cameraX += MainCanvas.randomBelow(amount << 1) - amount;
		cameraY += MainCanvas.randomBelow(amount << 1) - amount;
		drawScene();
		centerCamera();
		if(cmdFrame > frames)
			advanceCmd(3);
	}

	/**
	 * Bar height is size * 10 pixels. With animate 1 the command waits until the bars have closed;
	 * otherwise it ends at once and drawScene grows the bars from 0 on later frames, since
	 * barsClosing stays set.
	 */
	void closeBars(int size, int animate)
	{
		barsTarget = size * 10;
		barsClosing = true;
		if(animate == 1) {
			drawMap();
			if(stepBars())
				advanceCmd(3);
		} else {
			barsHeight = 0;
			drawScene();
			advanceCmd(3);
		}
	}

	/**
	 * Animated opening calls stepBars directly, because drawScene steps the bars only while they
	 * are closing.
	 */
	void openBars(int animate)
	{
		barsClosing = false;
		barsTarget = 0;
		if(animate == 1) {
			drawMap();
			if(stepBars())
				advanceCmd(2);
		} else {
			barsHeight = 0;
			advanceCmd(2);
		}
	}

	void playTrack(int track)
	{
		MainCanvas.playMusic(track);
		advanceCmd(2);
	}

	void resetScreen()
	{
		MainCanvas.resetView();
		advanceCmd(1);
	}

	/**
	 * Shows the gain for 15 frames, then adds amount * 50 to the hero's maximum of that stat;
	 * amount 2 adds 100.
	 */
	void grantStat(int stat, int amount)
	{
		drawScene();
		showMessageBanner((new StringBuffer()).append(heroes[0].name).append(MainCanvas.infoStrings[33 + stat]).append("+").append(amount * 50).toString(), 26367);
		if(cmdFrame == 15) {
			heroes[0].maxStats[stat] += amount * 50;
			advanceCmd(3);
		}
	}

	/**
	 * Item operands are 1-based, so 1 means item 0.
	 */
	void grantItem(int itemId)
	{
		itemId--;
		drawScene();
		showMessageBanner((new StringBuffer()).append(MainCanvas.infoStrings[28]).append(itemNames[itemId]).toString(), 26367);
		if(cmdFrame == 15) {
			addItem((byte)itemId, 1);
			advanceCmd(2);
		}
	}

	void grantEquipment(int equipId)
	{
		// Same 1-based operand, but for equipment; addEquipment adds one to equipCounts.
		equipId--;
		drawScene();
		showMessageBanner((new StringBuffer()).append(MainCanvas.infoStrings[28]).append(getEquipName(equipId)).toString(), 26367);
		if(cmdFrame == 15) {
			addEquipment((byte)equipId, 1);
			advanceCmd(2);
		}
	}

	/**
	 * Experience operands are in units of 10; refreshStats follows so a level-up shows in
	 * maxStats[3] and [4].
	 */
	void grantExp(int amount)
	{
		drawScene();
		showMessageBanner((new StringBuffer()).append(MainCanvas.infoStrings[28]).append(amount * 10).append(MainCanvas.infoStrings[39]).toString(), 26367);
		if(cmdFrame == 15) {
			heroes[0].addExp(amount * 10);
			refreshStats();
			advanceCmd(2);
		}
	}

	void grantMoney(int amount)
	{
		drawScene();
		showMessageBanner((new StringBuffer()).append(MainCanvas.infoStrings[28]).append(amount).append(MainCanvas.infoStrings[38]).toString(), 26367);
		if(cmdFrame == 15) {
			gold += amount;
			advanceCmd(2);
		}
	}

	/**
	 * After the banner has shown for 15 frames, applies effects 1, 3 and 5 with amount 100 to
	 * restore all three gauges.
	 */
	void healHero()
	{
		drawScene();
		showMessageBanner(MainCanvas.infoStrings[40], 26367);
		if(cmdFrame == 15) {
			for(int i = 0; i < 3; i++)
				heroes[0].applyEffect(100, i * 2 + 1);

			advanceCmd(1);
			return;
		}
	}

	/**
	 * Story gate: below the required mainEventIndex the hero is pushed back, the text shows for
	 * 1.2 s and the event ends; otherwise the script continues.
	 */
	void checkEventIndex(int required, int textId)
	{
		if(mainEventIndex < required) {
			showMessageBanner(texts[textId], MainCanvas.gaugeColors[0]);
			actors[0].stepBack();
			game.refreshScreen();
			MainCanvas.sleepMillis(1200);
			endEvent();
		} else {
			advanceCmd(3);
		}
	}

	/**
	 * Leaving map 2 this way needs SMS purchase 6; without it the script stops, the hero steps
	 * back and the purchase screen opens. The hero's feet go to the bottom centre of the cell: row
	 * 5, col 3 gives y 96 and x 56. The event ends before loadMap, which may start the new map's
	 * entry script.
	 */
	void setPlayerPos(int map, int row, int col, int direction)
	{
		if(mapId == 2 && smsBought[6] == 0) {
			endEvent();
			actors[0].stepBack();
			enterSms(6);
			return;
		}
		mapId = (byte)map;
		actors[0].y = row + 1 << 4;
		actors[0].x = (col << 4) + 8;
		actors[0].face(direction);
		endEvent();
		game.setState(MainCanvas.STATE_LOADING);
		loadMap();
	}

	/**
	 * Takes the first destination when randomBelow(10) is above 4 and the alternative otherwise.
	 */
	void randomTeleport(int map, int row, int col, int direction, int altMap, int altRow, int altCol, int altDirection)
	{
		if(MainCanvas.randomBelow(10) > 4)
			setPlayerPos(map, row, col, direction);
		else
			setPlayerPos(altMap, altRow, altCol, altDirection);
	}

	/**
	 * The command is passed before the battle starts, so exitBattle comes back to the next
	 * command; while the script still has commands, prevState is STATE_EVENT and escape is
	 * refused.
	 */
	void startAmbush()
	{
		advanceCmd(1);
		spawnEnemies();
	}

	/**
	 * Only marks the next battle; exitBattle clears the mark.
	 */
	void markScriptedBattle()
	{
		scriptedBattle = true;
		advanceCmd(1);
	}

	/**
	 * Builds count enemies from up to three type operands and starts the battle; the command is
	 * passed first, so the script resumes after it.
	 */
	void startScriptedBattle(int count, int types[])
	{
		drawScene();
		advanceCmd(5);
		enemies = new Hero[count];
		for(int i = 0; i < count; i++) {
			enemies[i] = new Hero();
			enemies[i].init(types[i]);
		}

		changeState(STATE_BATTLE);
	}

	/**
	 * Jumps to another entry of the current bag, past its two header bytes.
	 */
	void runEventBagIndexCmd(int entry)
	{
		if(!inBattleResult) {
			endEvent();
			startEvent(2, eventBags[eventBagIndex][entry]);
		} else {
			advanceCmd(2);
		}
	}

	/**
	 * Actors are appended; their feet sit at the bottom of the cell (row * 16 + 15) and the centre
	 * of the column. The array holds 12 actors, hero included.
	 */
	void addActor(int id, int eventBag, int row, int col)
	{
		actorCount++;
		actors[actorCount - 1] = new Actor(id, eventBag, (col << 4) + 8, (row << 4) + 15);
		markTile(actorCount - 1);
		advanceCmd(5);
	}

	/**
	 * The actor is hidden and unmarked but keeps its slot, so the indices of other actors stay
	 * valid.
	 */
	void removeActor(int index)
	{
		clearTile(index);
		actors[index].visible = false;
		drawScene();
		advanceCmd(2);
	}

	/**
	 * Moves the actor one step per frame, columns first, then rows, until it reaches the cell,
	 * then restores the default step of 6 and ends. y - 1 is used because feet at y = (row+1)*16
	 * stand in that row: y 96 gives row 5. For the hero, tile events fire and the camera follows.
	 */
	void moveActorTo(int index, int row, int col, int stepSize)
	{
		if(index == 0) {
			runTileEvent();
			centerCamera();
		}
		drawScene();
		actors[index].stepSize = stepSize;
		if(actors[index].x >> 4 < col)
			moveActor(index, 3);
		else
		if(actors[index].x >> 4 > col)
			moveActor(index, 2);
		else
		if(actors[index].y - 1 >> 4 > row)
			moveActor(index, 0);
		else
		if(actors[index].y - 1 >> 4 < row) {
			moveActor(index, 1);
		} else {
			actors[index].stepSize = 6;
			actors[index].stand();
			advanceCmd(5);
		}
	}

	/**
	 * Jumps straight to the cell, with the same foot placement as setPlayerPos.
	 */
	void placeActor(int index, int row, int col, int direction)
	{
		roleLayer[(actors[index].y >> 4) * mapCols + (actors[index].x >> 4)] = 0;
		actors[index].y = row + 1 << 4;
		actors[index].x = (col << 4) + 8;
		actors[index].face(direction);
		markTile(index);
		drawScene();
		advanceCmd(5);
	}

	/**
	 * Scrolls the camera by speed pixels per frame, horizontally first, until its top-left tile is
	 * (row, col).
	 */
	void panCamera(int row, int col, int speed)
	{
		drawScene();
		if(cameraX >> 4 < col)
			cameraX += speed;
		else
		if(cameraX >> 4 > col)
			cameraX -= speed;
		else
		if(cameraY >> 4 > row)
			cameraY -= speed;
		else
		if(cameraY >> 4 < row)
			cameraY += speed;
		else
			advanceCmd(4);
	}

	void setCamera(int row, int col)
	{
		cameraX = col << 4;
		cameraY = row << 4;
		drawScene();
		advanceCmd(3);
	}

	void openShop(int shop)
	{
		endEvent();
		shopId = shop;
		shopType = shopTypes[shop];
		changeState(STATE_SHOP);
		setShopState(-1);
		// setShopState(-1) resets menuCursor to 0, so shopMode() here is shopType * 10. A type 3
		// shop therefore gives 30 and opens the skill list directly. Type 1 trades items (10 buy,
		// 11 sell) and type 2 trades equipment (20, 21).
		if(shopMode() == 30)
			setShopState(30);
	}

	/**
	 * Price operands are in units of 500 gold. Confirming pays and continues; too little gold ends
	 * the event with a message, which leads to the gold purchase in showMessage. Back ends the
	 * event and runs failEntry of the bag when it is 0 or more.
	 */
	void payGold(int price, int failEntry)
	{
		drawMap();
		int cost = price * 500;
		drawMenuPrice(cost);
		if(MainCanvas.isPressed(MainCanvas.CONFIRM_PRESS | MainCanvas.ACTION_PRESS)) {
			if(gold >= cost) {
				gold -= cost;
				advanceCmd(3);
			} else {
				endEvent();
				showMessage(MainCanvas.infoStrings[27]);
			}
		} else
		if(MainCanvas.isPressed(MainCanvas.BACK_PRESS)) {
			endEvent();
			if(failEntry >= 0)
				startEvent(2, eventBags[eventBagIndex][failEntry]);
		}
	}

	/**
	 * Once the story has passed index, runs that entry of the current bag instead of continuing; a
	 * negative entry just ends the event.
	 */
	void checkEventPassed(int index, int entry)
	{
		if(mainEventIndex > index) {
			endEvent();
			if(entry >= 0)
				startEvent(2, eventBags[eventBagIndex][entry]);
		} else {
			advanceCmd(3);
		}
	}

	void endIfVehicleUnlocked()
	{
		if(vehicleUnlocked)
			endEvent();
		else
			advanceCmd(1);
	}

	void unlockVehicle()
	{
		vehicleUnlocked = true;
		advanceCmd(1);
	}

	void setName(int textId)
	{
		heroes[0].name = texts[textId];
		advanceCmd(2);
	}

	/**
	 * Sets stat 1 and its maximum from the level: level 10 gives 180.
	 */
	void setMpByLevel()
	{
		heroes[0].stats[1] = heroes[0].maxStats[1] = heroes[0].level * 12 + 60;
		advanceCmd(1);
	}

	/**
	 * The picture is loaded on the first call and the bars open from their current height; the
	 * text types out until ACTION is pressed. The bars then close from 60 to 160 pixels, covering
	 * the screen, and the canvas switches to its intro state.
	 */
	void showIntro(int textId)
	{
		if(cgImage == null) {
			cgImage = FrameImage.loadImage("/cg");
			barsClosing = false;
			barsTarget = 80;
		}
		FrameImage.drawImage(cgImage, 0, 80, 0, 0);
		if(!barsClosing) {
			if(stepBars()) {
				MainCanvas.graphics.setColor(16777215);
				MainCanvas.drawTypedTextTimed(texts[textId], 12, 256, 2, 24);
				if(MainCanvas.isPressed(MainCanvas.ACTION_PRESS)) {
					barsClosing = true;
					barsHeight = 60;
					barsTarget = 160;
				}
			}
		} else {
			MainCanvas.fillRectColor(0, 0, 240, 320, 0);
			FrameImage.drawImage(cgImage, 0, 80, 0, 0);
			if(stepBars()) {
				game.setState(MainCanvas.STATE_INTRO);
				MainCanvas.stateTimer = 146;
			}
		}
	}

	/**
	 * Places heroes and enemies, sums the rewards and opens the menu for hero 0. Enemy layouts
	 * start at 3 * group size, so two enemies use entries 6 and 7. Each SMS purchase 0 adds
	 * another multiple of the experience: one purchase doubles it.
	 */
	void initBattle()
	{
		game.setState(MainCanvas.STATE_LOADING);
		if(skillAnim == null) {
			skillAnim = new BirdActor("skill/skill");
			deadAnim = new BirdActor("skill/dead");
			attackAnim = new BirdActor("skill/attack");
		}
		game.refreshScreen();
		MainCanvas.fillPixelBuffer(240, 23, 0, 102);
		for(int i = 0; i < heroes.length; i++)
			heroes[i].placeAt(battlePositions[i]);

		for(int i = 0; i < enemies.length; i++)
			enemies[i].placeAt(battlePositions[3 * enemies.length + i]);

		battleExp = 0;
		battleGold = 0;
		for(int i = 0; i < enemies.length; i++) {
			battleExp += enemies[i].exp;
			battleGold += enemies[i].gold;
		}

		battleExp *= smsBought[0] + 1;
		// When the enemies give no gold, the map's dropTable[0] is paid per enemy.
		if(battleGold == 0)
			battleGold = dropTable[0] * enemies.length;
		buffTimers = new int[2];
		MainCanvas.playMusic(2);
		heroIndex = 0;
		setBattleState(-1);
	}

	/**
	 * Returns to the screen the battle started from; for event battles the script resumes.
	 */
	void exitBattle()
	{
		state = prevState;
		MainCanvas.playMusic(1);
		enemies = null;
		scriptedBattle = false;
		game.setState(MainCanvas.STATE_LOADING);
	}

	/**
	 * Sets up each phase; phases 0 and 3 move straight on to another.
	 */
	void setBattleState(int newState)
	{
		battleState = newState;
		switch(newState) {
		case -1:
			menuCursor = 0;
			battleTitle = heroes[heroIndex].name;
			break;

		case 0:
			targets = new int[] {
				0
			};
			setBattleState(5);
			break;

		case 1:
			battleTitle = heroes[heroIndex].name;
			setItemArray(heroes[heroIndex].skills);
			setListArea(54, 98, 4);
			setCursor(lastCursor[2]);
			break;

		case 2:
			battleTitle = heroes[heroIndex].name;
			tabIndex = lastCursor[0];
			listItems();
			setListArea(54, 120, 3);
			setTabs(new int[] {
				9, 10, 12
			});
			if(lastCursor[1] < listSize)
				setCursor(lastCursor[1]);
			break;

		// Escape is refused in event battles, keeping the turn; otherwise it succeeds when
		// randomBelow(10) is 5 or more, and a failed attempt uses up the hero's turn.
		case 3:
			if(prevState == STATE_EVENT) {
				showMessage(MainCanvas.infoStrings[55]);
				battleState = -1;
				break;
			}
			if(MainCanvas.randomBelow(10) >= 5) {
				showMessage(MainCanvas.infoStrings[11]);
				exitBattle();
				break;
			}
			showMessage(MainCanvas.infoStrings[12]);
			nextHeroTurn();
			break;

		// Reuses the last targets only when the selection does not already hold every enemy;
		// remembered indices past the current enemy count are skipped.
		case 5:
			if(targets.length != enemies.length) {
				int min = Math.min(targets.length, lastTargets.length);
				for(int i = 0; i < min; i++)
					if(lastTargets[i] < enemies.length)
						targets[i] = lastTargets[i];

			}
			break;

		case 11:
			setCurrentAnim(deadAnim, 0);
			break;

		case 12:
			battleTitle = null;
			inBattleResult = true;
			buildResult();
			break;

		case 21:
			battleTitle = enemies[enemyIndex].name;
			enemyAttack();
			break;

		// Defeat: scripted battles leave every hero at a fifth of maxStats[0] and return;
		// otherwise the game-over screen starts.
		case 24:
			inBattleResult = false;
			if(scriptedBattle) {
				for(int i = 0; i < heroes.length; i++) {
					heroes[i].stats[0] = heroes[i].maxStats[0] / 5;
					heroes[i].resetPose();
				}

				exitBattle();
				break;
			}
			MainCanvas.playMusic(3);
			MainCanvas.textFinished = true;
			MainCanvas.fillRectColor(0, 0, 240, 320, 0);
			break;

		case 31:
			battleTitle = getItemName(21);
			setCurrentAnim(skillAnim, 7);
			break;

		default:
			break;
		}
	}

	void updateBattle()
	{
		switch(battleState) {
		// Menu rows 0-3 are attack, skill, item and escape, matching battle states 0-3.
		case -1:
			menuCursor = MainCanvas.wrapIndexUpDown(menuCursor, 4);
			if(MainCanvas.isPressed(MainCanvas.ACTION_PRESS))
				setBattleState(menuCursor);
			break;

		case 1:
			handleCursor();
			if(isSelectPressed()) {
				if(heroes[heroIndex].canAfford(skillCost(selectedId))) {
					lastCursor[2] = listCursor;
					selectAction(skillTypes[selectedId]);
					break;
				}
				showMessage(MainCanvas.infoStrings[22]);
				break;
			}
			if(MainCanvas.isPressed(MainCanvas.BACK_PRESS))
				battleState = -1;
			break;

		case 2:
			handleCursor();
			if(isTabPressed())
				listItems();
			// Item 22 ends the battle at once and is used up, but not in event battles; item 21 is
			// only used automatically when the whole party falls, so it is refused here.
			if(isSelectPressed()) {
				if(selectedId == 22) {
					if(prevState == STATE_EVENT) {
						showMessage(MainCanvas.infoStrings[55]);
						break;
					}
					exitBattle();
					removeItem(22, 1);
					break;
				}
				if(selectedId == 21) {
					showMessage(MainCanvas.infoStrings[41]);
					break;
				}
				lastCursor[0] = tabIndex;
				lastCursor[1] = listCursor;
				selectAction(itemTypes[selectedId]);
				break;
			}
			if(MainCanvas.isPressed(MainCanvas.BACK_PRESS))
				battleState = -1;
			break;

		// Up and down move every target index, wrapping over the enemies; the title shows the
		// first target's level and name.
		case 5:
			for(int i = 0; i < targets.length; i++) {
				targets[i] = MainCanvas.wrapIndexUpDown(targets[i], enemies.length);
				enemies[targets[i]].selected = true;
			}

			battleTitle = (new StringBuffer()).append(enemies[targets[0]].level).append(MainCanvas.infoStrings[31]).append(enemies[targets[0]].name).toString();
			if(MainCanvas.isPressed(MainCanvas.ACTION_PRESS)) {
				confirmAction();
				break;
			}
			// Back returns to the menu after a plain attack, or to the skill or item list the
			// action came from.
			if(MainCanvas.isPressed(MainCanvas.BACK_PRESS))
				setBattleState(menuCursor == 0 ? -1 : menuCursor);
			break;

		case 6:
			for(int i = 0; i < targets.length; i++) {
				targets[i] = MainCanvas.wrapIndexUpDown(targets[i], heroes.length);
				heroes[targets[i]].selected = true;
			}

			if(MainCanvas.isPressed(MainCanvas.ACTION_PRESS)) {
				applyAction();
				break;
			}
			// Back sets the phase directly, keeping the list that is already set up.
			if(MainCanvas.isPressed(MainCanvas.BACK_PRESS))
				battleState = menuCursor;
			break;

		// When the hero's action and animation end, the targets take hit pose 2 and
		// BATTLE_ENEMY_HIT follows.
		case 7:
			if(heroes[heroIndex].actionDone() && !currentAnim.playing) {
				effectActive = false;
				particles = null;
				heroes[heroIndex].resetPose();
				for(int i = 0; i < targets.length; i++)
					enemies[targets[i]].setPose((byte)2);

				setBattleState(10);
			}
			break;

		case 8:
			tick++;
			if(heroes[heroIndex].actionDone() && !currentAnim.playing) {
				tick = 0;
				for(int i = 0; i < heroes.length; i++)
					heroes[i].resetPose();

				nextHeroTurn();
			}
			break;

		// After 5 frames a wiped-out party first uses item 21 to revive hero 0. Without it tick
		// becomes 6 and SMS purchase 7 is offered once; tick stays 6 while that screen is open.
		// Back in battle the next pass takes tick to 8, so a party still down reaches BATTLE_END,
		// while one revived by purchase 7 lets the enemies continue.
		case 9:
			if(++tick > 4) {
				int dead = 0;
				for(int i = 0; i < heroes.length; i++)
					if(heroes[i].status == Hero.POSE_DEAD)
						dead++;

				if(dead == heroes.length) {
					if(itemCounts[21] > 0) {
						itemCounts[21]--;
						heroes[0].applyEffect(0, EFFECT_REVIVE);
						setBattleState(31);
					} else
					if(++tick == 6)
						enterSms(7);
					else
						setBattleState(24);
				} else {
					nextEnemyTurn();
				}
				if(tick != 6)
					tick = 0;
			}
			break;

		// Shakes the hit enemies for 5 frames, then plays the death animation if any enemy died,
		// otherwise passes to the next hero.
		case 10:
			if(++tick > 4) {
				tick = 0;
				int dead = 0;
				for(int i = 0; i < enemies.length; i++) {
					enemies[i].resetPose();
					if(enemies[i].status == Hero.POSE_DEAD)
						dead++;
				}

				if(dead != 0)
					setBattleState(11);
				else
					nextHeroTurn();
			}
			break;

		case 11:
			if(!currentAnim.playing) {
				// Survivors are copied into a new array; a group never holds more than three, so
				// alive has room for all.
				Hero alive[] = new Hero[3];
				int count = 0;
				for(int i = 0; i < enemies.length; i++)
					if(enemies[i].status != Hero.POSE_DEAD)
						alive[count++] = enemies[i];

				enemies = new Hero[count];
				System.arraycopy(alive, 0, enemies, 0, count);
				if(enemies.length == 0)
					setBattleState(12);
				else
					nextHeroTurn();
			}
			break;

		// Each confirm shows the next result page; with one hero there are two pages, and the
		// second press leaves the battle.
		case 12:
			if(MainCanvas.isPressed(MainCanvas.CONFIRM_PRESS | MainCanvas.ACTION_PRESS) && ++tick >= resultLines.length) {
				tick = 0;
				exitBattle();
			}
			break;

		// When the enemy's action ends, the targeted heroes take the hit pose and BATTLE_HERO_HIT
		// checks for a wipe-out.
		case 21:
			if(enemies[enemyIndex].actionDone() && !currentAnim.playing) {
				enemies[enemyIndex].resetPose();
				for(int i = 0; i < targets.length; i++)
					heroes[targets[i]].setPose((byte)2);

				setBattleState(9);
			}
			break;

		case 31:
			if(!currentAnim.playing) {
				heroes[0].resetPose();
				nextEnemyTurn();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * The skill and item lists, escape and the game-over screen skip redrawing the battlefield.
	 */
	void paintBattle()
	{
		if(battleState != 24 && battleState != 1 && battleState != 2 && battleState != 3)
			drawBattleField();
		switch(battleState) {
		case -1:
			drawSelectPanel(menuLabels, battleMenuIds, 80);
			break;

		case 1:
			MainCanvas.drawPanel(42, 72, 156, 160);
			drawSelectList();
			break;

		case 2:
			MainCanvas.drawPanel(42, 72, 156, 160);
			drawItemList();
			break;

		case 7:
			if(heroes[heroIndex].actionDone()) {
				if(effectMoving) {
					updateAnim();
					break;
				}
				for(int i = 0; i < targets.length; i++)
					currentAnim.setPosition(enemies[targets[i]].screenX, enemies[targets[i]].screenY);

				currentAnim.paint();
			}
			break;

		case 8:
		case 31:
			for(int i = 0; i < targets.length; i++) {
				currentAnim.setPosition(heroes[targets[i]].screenX, heroes[targets[i]].screenY);
				heroes[targets[i]].shake(tick * 2);
			}

			currentAnim.paint();
			break;

		case 9:
			for(int i = 0; i < heroes.length; i++) {
				heroes[i].resetPose();
				heroes[i].shake(tick * 2);
			}

			break;

		case 10:
			for(int i = 0; i < targets.length; i++)
				enemies[targets[i]].shake(tick * 2);

			break;

		case 11:
			for(int i = 0; i < targets.length; i++)
				if(enemies[targets[i]].status == Hero.POSE_DEAD)
					currentAnim.setPosition(enemies[targets[i]].screenX, enemies[targets[i]].screenY);

			currentAnim.paint();
			break;

		case 12:
			{
				// The box height is the page's line count times 28 plus 28, and its width comes
				// from six wide characters plus 48, centred; with wideCharWidth 12 it starts at x
				// 60 and is 120 wide.
				int boxHeight = resultLines[tick].length * 28 + 28;
				int boxX = 240 - MainCanvas.wideCharWidth * 6 - 48 >> 1;
				MainCanvas.drawPanel(boxX, 320 - boxHeight >> 1, 240 - (boxX << 1), boxHeight);
				MainCanvas.graphics.setColor(16776960);
				for(int i = 0; i < resultLines[tick].length; i++)
					MainCanvas.graphics.drawString(resultLines[tick][i], boxX + 24, (320 - boxHeight >> 1) + 42 + i * 28, 36);

				break;
			}

		case 21:
			if(enemies[enemyIndex].actionDone()) {
				for(int i = 0; i < targets.length; i++)
					currentAnim.setPosition(heroes[targets[i]].screenX, heroes[targets[i]].screenY);

				currentAnim.paint();
			}
			break;

		// Game over types one line, then a second, with textFinished switching between them; after
		// the second the game pauses 1 s and the canvas goes to its menu state.
		case 24:
			FrameImage.drawImage(gameOverImage, 120, 160, 17, 0);
			MainCanvas.graphics.setColor(16777215);
			if(MainCanvas.frameCount % 3 == 0)
				MainCanvas.stateTimer++;
			if(MainCanvas.textFinished) {
				if(!MainCanvas.drawTypedLine(MainCanvas.infoStrings[9], 40, 80, 0, 8))
					MainCanvas.textFinished = false;
				break;
			}
			if(!MainCanvas.drawTypedLine(MainCanvas.infoStrings[10], 200, 80, 0, 8)) {
				MainCanvas.textFinished = true;
				MainCanvas.sleepMillis(1000);
				game.setState(MainCanvas.STATE_MENU);
			}
			break;

		default:
			break;
		}
	}

	void drawBattleHud()
	{
		portraitFrames.drawFrame(0, 237, 317, 40, 0);
		drawStatBars(80, 268, 18);
	}

	/**
	 * Draws the 15 by 20 tile background, the skill effect behind the sprites, the title strip,
	 * enemies, heroes and the HUD, in that order.
	 */
	void drawBattleField()
	{
		int offsetX = 0;
		int offsetY = 0;
		for(int row = 0; row < 20; row++) {
			for(int col = 0; col < 15; col++) {
				byte back = battleBg[0][row * 15 + col];
				if(back > 0)
					tiles.drawFrame(back - 1, col << 4, row << 4, 0, 0);
				byte front = battleBg[1][row * 15 + col];
				if(front > 0)
					tiles.drawFrame(front - 1, col << 4, row << 4, 0, 0);
			}

		}

		if(effectActive)
			drawAnim();
		if(battleTitle != null) {
			MainCanvas.drawPixelBuffer(0, 0, 240, 23);
			MainCanvas.graphics.setColor(16777215);
			MainCanvas.graphics.drawString(battleTitle, 120, 21, 33);
		}
		for(int i = 0; i < enemies.length; i++)
			enemies[i].render();

		for(int i = 0; i < heroes.length; i++)
			heroes[i].render();

		drawBattleHud();
	}

	/**
	 * Skips fallen heroes by recursion; after the last hero the enemy phase starts with enemyIndex
	 * -1.
	 */
	void nextHeroTurn()
	{
		heroIndex++;
		if(heroIndex == heroes.length) {
			enemyIndex = -1;
			nextEnemyTurn();
		} else
		if(heroes[heroIndex].status == Hero.POSE_DEAD)
			nextHeroTurn();
		else
			setBattleState(-1);
	}

	/**
	 * After the last enemy a round ends: buff timers count down and the hero phase restarts at
	 * hero 0.
	 */
	void nextEnemyTurn()
	{
		enemyIndex++;
		if(enemyIndex == enemies.length) {
			heroIndex = -1;
			tickBuffTimers();
			nextHeroTurn();
		} else {
			setBattleState(21);
		}
	}

	/**
	 * When a buff runs out its stat is recomputed from base stats and equipment; computeStats
	 * entries 0 and 1 match maxStats[3] and [4].
	 */
	void tickBuffTimers()
	{
		for(int i = 0; i < buffTimers.length; i++)
			if(buffTimers[i] > 0 && --buffTimers[i] == 0)
				heroes[0].maxStats[3 + i] = computeStats()[i];

	}

	/**
	 * Picks the target group from the type byte, then goes to enemy or hero selection.
	 */
	void selectAction(byte type)
	{
		setTargetGroup(type, true);
		if(targetsEnemies)
			setBattleState(5);
		else
			setBattleState(6);
	}

	/**
	 * Every animation is set to play once; the phases wait for playing to turn false.
	 */
	void setCurrentAnim(BirdActor anim, int action)
	{
		currentAnim = anim;
		currentAnim.setAction(action);
		currentAnim.loops = 1;
	}

	/**
	 * Runs the chosen enemy-targeting action: attack hits the first target, a skill pays its cost
	 * and hits every target with its power, and an item is used up and hits the first target with
	 * its power. The targets array is then kept for the next selection.
	 */
	void confirmAction()
	{
		switch(menuCursor) {
		case 0:
			battleTitle = null;
			heroes[heroIndex].attack(enemies[targets[0]]);
			setCurrentAnim(attackAnim, 0);
			break;

		case 1:
			battleTitle = skillNames[selectedId];
			heroes[heroIndex].payCost(skillCost(selectedId));
			for(int i = 0; i < targets.length; i++)
				heroes[heroIndex].skillAttack(enemies[targets[i]], skillPower(selectedId, false));

			setCurrentAnim(skillAnim, selectedId);
			setEffectMode();
			break;

		case 2:
			battleTitle = itemNames[selectedId];
			removeItem(selectedId, 1);
			heroes[heroIndex].skillAttack(enemies[targets[0]], itemPower[selectedId]);
			setCurrentAnim(attackAnim, 0);
			break;

		default:
			break;
		}
		lastTargets = targets;
		setBattleState(7);
	}

	/**
	 * Applies a skill or item to the chosen heroes with applyEffect, then waits in
	 * BATTLE_HERO_SUPPORT.
	 */
	void applyAction()
	{
		int amount = 0;
		int kind = 0;
		switch(menuCursor) {
		case 1:
			battleTitle = skillNames[selectedId];
			heroes[heroIndex].payCost(skillCost(selectedId));
			amount = skillPower(selectedId, false);
			kind = skillEffect(selectedId);
			setCurrentAnim(skillAnim, selectedId);
			if(selectedId != 5 && selectedId != 6)
				break;
			// skills 5 and 6 are timed buffs that do not stack
			if(buffTimers[6 - selectedId] != 0)
				amount = 0;
			// Skill 6 uses timer 0 for 4 rounds and skill 5 uses timer 1 for 3 rounds (selectedId
			// - 2); using one while it is active gives amount 0 but restarts its timer.
			buffTimers[6 - selectedId] = selectedId - 2;
			break;

		case 2:
			battleTitle = itemNames[selectedId];
			removeItem(selectedId, 1);
			amount = itemPowerOf(selectedId);
			kind = itemEffect(selectedId);
			setCurrentAnim(skillAnim, 7);
			break;

		default:
			break;
		}
		for(int i = 0; i < targets.length; i++)
			heroes[targets[i]].applyEffect(amount, kind);

		setBattleState(8);
	}

	/**
	 * An enemy with skills uses its special move when the roll is below skills[0], hitting with
	 * power skills[1] * 10; skills {30, 5} give rolls 0-29 a power-50 move. Otherwise it attacks
	 * one hero. The special animation action is typeId + 9.
	 */
	void enemyAttack()
	{
		int roll = MainCanvas.randomBelow(100);
		byte special[] = enemies[enemyIndex].skills;
		if(special != null && roll < special[0]) {
			battleTitle = enemies[enemyIndex].skillName;
			setCurrentAnim(skillAnim, enemies[enemyIndex].typeId + 9);
			setEffectMode();
			setTargetCount(targets.length);
			for(int i = 0; i < targets.length; i++)
				enemies[enemyIndex].skillAttack(heroes[targets[i]], special[1] * 10);

		} else {
			battleTitle = null;
			setCurrentAnim(attackAnim, 1);
			setTargetCount(1);
			enemies[enemyIndex].attack(heroes[targets[0]]);
		}
		// Each enemy action adds 10 to hero 0's stat 2, capped at its maximum.
		if((heroes[0].stats[2] += 10) > heroes[0].maxStats[2])
			heroes[0].stats[2] = heroes[0].maxStats[2];
	}

	/**
	 * Resets the selection to one target, hero 0.
	 */
	void setTargetCount(int count)
	{
		targets = new int[1];
	}

	/**
	 * Builds the result pages and applies the rewards. The drop roll picks by range: 80 and up
	 * dropTable[1], 65-79 [2], 60-64 [3], 57-59 [4], 55-56 [5], 49-54 equipment [6], 45-48
	 * equipment [7], and lower rolls nothing. A table value of 0 gives id -1, which adds nothing.
	 */
	void buildResult()
	{
		resultLines = new String[heroes.length + 1][];
		String lines[] = new String[4];
		int count = 0;
		if(dropTable.length != 0) {
			int roll = MainCanvas.randomBelow(100);
			if(roll >= 55) {
				byte itemId;
				if(roll >= 80)
					itemId = (byte)(dropTable[1] - 1);
				else
				if(roll >= 65)
					itemId = (byte)(dropTable[2] - 1);
				else
				if(roll >= 60)
					itemId = (byte)(dropTable[3] - 1);
				else
				if(roll >= 57)
					itemId = (byte)(dropTable[4] - 1);
				else
					itemId = (byte)(dropTable[5] - 1);
				if(itemId >= 0) {
					addItem(itemId, 1);
					lines[count++] = (new StringBuffer()).append(MainCanvas.infoStrings[28]).append(getItemName(itemId)).toString();
				}
			} else
			if(roll >= 45) {
				byte equipId;
				if(roll >= 49)
					equipId = (byte)(dropTable[6] - 1);
				else
					equipId = (byte)(dropTable[7] - 1);
				if(equipId >= 0) {
					addEquipment(equipId, 1);
					lines[count++] = (new StringBuffer()).append(MainCanvas.infoStrings[28]).append(getEquipName(equipId)).toString();
				}
			}
			gold += battleGold;
			lines[count++] = (new StringBuffer()).append(MainCanvas.infoStrings[28]).append(battleGold).append(MainCanvas.infoStrings[38]).toString();
			resultLines[0] = new String[count];
			System.arraycopy(lines, 0, resultLines[0], 0, count);
		}
		for(int i = 0; i < heroes.length; i++) {
			int lineCount = 0;
			lines[lineCount++] = (new StringBuffer()).append(MainCanvas.infoStrings[39]).append("+").append(battleExp).toString();
			// addExp returns 1 for a level-up and 2 when a new skill came with it, named from the
			// last entry of the hero's skills.
			byte levelUp = heroes[i].addExp(battleExp);
			if(levelUp >= 1)
				lines[lineCount++] = (new StringBuffer()).append(MainCanvas.infoStrings[30]).append(heroes[i].level).append(MainCanvas.infoStrings[31]).toString();
			if(levelUp == 2)
				lines[lineCount++] = (new StringBuffer()).append(MainCanvas.infoStrings[29]).append(skillNames[heroes[i].skills[heroes[i].skills.length - 1]]).toString();
			resultLines[1 + i] = new String[lineCount];
			System.arraycopy(lines, 0, resultLines[1 + i], 0, lineCount);
		}

		refreshStats();
	}

	/**
	 * Effect type 1 draws sparkle lines, 3 falling particles and 9 a centred first part followed
	 * by action 19; any other type turns effects off.
	 */
	void setEffectMode()
	{
		switch(currentAnim.effectType) {
		case 1:
			effectActive = true;
			break;

		case 3:
			particles = new int[200];
			for(int i = 0; i < particles.length; i += 4)
				resetEffectParticle(i);

			effectActive = true;
			break;

		case 9:
			effectMoving = true;
			effectActive = true;
			break;

		default:
			effectMoving = false;
			effectActive = false;
			break;
		}
	}

	/**
	 * Starts a particle at a random screen point with an x step of -6 - randomBelow(3) and a y
	 * step of 10 + randomBelow(5).
	 */
	void resetEffectParticle(int i)
	{
		particles[i + 0] = MainCanvas.randomBelow(240);
		particles[i + 1] = MainCanvas.randomBelow(320);
		particles[i + 2] = -6 - MainCanvas.randomBelow(3);
		particles[i + 3] = 10 + MainCanvas.randomBelow(5);
	}

	/**
	 * Effect type 9 first plays centred at (120, 120); when that part ends the skill animation
	 * switches to action 19 and is then placed on the targets.
	 */
	void updateAnim()
	{
		switch(currentAnim.effectType) {
		case 9:
			currentAnim.setPosition(120, 120);
			currentAnim.paint();
			if(!currentAnim.playing) {
				setCurrentAnim(skillAnim, 19);
				effectMoving = false;
			}
			break;

		default:
			break;
		}
	}

	void drawAnim()
	{
		switch(currentAnim.effectType) {
		case 1:
		case 9:
			MainCanvas.drawSparkleLines(0, 0, 240, 320, 3368550, 26316);
			break;

		case 3:
			// Particles leaving the left or bottom edge respawn at random; each draws frame 98 of
			// the skill frames.
			for(int i = 0; i < particles.length; i += 4) {
				particles[i + 0] += particles[i + 2];
				particles[i + 1] += particles[i + 3];
				if(particles[i + 0] < 0 || particles[i + 1] > 320)
					resetEffectParticle(i);
				skillAnim.frames.drawFrame(98, particles[i + 0], particles[i + 1], 0, 0);
			}

			break;

		default:
			break;
		}
	}

	/**
	 * System menu rows 0-4 map straight to store, save, load, volume and exit.
	 */
	void setSystemState(int newState)
	{
		systemState = newState;
		switch(systemState) {
		case -1:
		case 3:
			drawMap();
			menuCursor = 0;
			break;

		case 0:
			setSmsState(0);
			MainCanvas.clearKeys();
			break;

		// Save blocks while writing, shows a confirmation and returns to the map.
		case 1:
			drawMessage(MainCanvas.infoStrings[13]);
			game.refreshScreen();
			saveAndExit();
			showMessage(MainCanvas.infoStrings[14]);
			state = STATE_MAP;
			break;

		// Loading replaces the whole game state; if the reloaded map's entry script started an
		// event, that state is kept.
		case 2:
			if(MainCanvas.hasSaveRecord()) {
				reloadScene();
				if(state != STATE_EVENT)
					state = STATE_MAP;
				break;
			}
			showMessage(MainCanvas.infoStrings[15]);
			setSystemState(-1);
			break;

		case 4:
			game.setState(MainCanvas.STATE_MENU);
			break;

		default:
			break;
		}
	}

	void updateSystemMenu()
	{
		switch(systemState) {
		case -1:
			menuCursor = MainCanvas.wrapIndexUpDown(menuCursor, systemMenuIds.length);
			if(MainCanvas.isPressed(MainCanvas.CONFIRM_PRESS | MainCanvas.ACTION_PRESS)) {
				setSystemState(menuCursor);
				break;
			}
			if(MainCanvas.isPressed(MainCanvas.BACK_PRESS))
				state = STATE_MAP;
			break;

		case 0:
			updateSms();
			break;

		case 3:
			if(MainCanvas.updateVolume())
				setSystemState(-1);
			break;

		default:
			break;
		}
	}

	void paintSystemMenu()
	{
		switch(systemState) {
		case -1:
			drawSelectPanel(MainCanvas.menuIcons, systemMenuIds, 120);
			break;

		case 0:
			paintSms();
			break;

		case 3:
			MainCanvas.drawVolumeMenu();
			break;

		default:
			break;
		}
	}

	/**
	 * Every status screen starts with party, hero and menu cursor reset; tabIndex serves as the
	 * chosen slot on the equipment screens and as the tab on the item screen.
	 */
	void setStatusState(int newState)
	{
		partyIndex = 0;
		heroIndex = 0;
		menuCursor = 0;
		switch(newState) {
		case 20:
			tabIndex = 0;
			break;

		case 22:
			// The list is built first because previewEquipment uses the selectedId that
			// resetSelection sets.
			listSlotEquipment();
			previewEquipment();
			setListArea(22, 88, 4);
			hideInfoBox = true;
			break;

		case 30:
			setItemArray(heroes[0].skills);
			setListArea(22, 86, 4);
			break;

		case 40:
			tabIndex = 0;
			setTabs(new int[] {
				9, 10, 12, 13
			});
			// refreshItems must follow setTabs: its setListArea clears tabCount, which it then
			// sets again from tabIds.
			refreshItems();
			break;

		default:
			break;
		}
		statusState = newState;
	}

	void updateStatusMenu()
	{
		switch(statusState) {
		// Rows 0-3 open the screens numbered 10, 20, 30 and 40.
		case -1:
			menuCursor = MainCanvas.wrapIndexUpDown(menuCursor, 4);
			if(MainCanvas.isPressed(MainCanvas.CONFIRM_PRESS | MainCanvas.ACTION_PRESS)) {
				setStatusState((menuCursor + 1) * 10);
				break;
			}
			if(MainCanvas.isPressed(MainCanvas.BACK_PRESS))
				state = STATE_MAP;
			break;

		case 10:
			returnOnBack((byte)-1);
			break;

		case 20:
			tabIndex = MainCanvas.wrapIndexUpDown(tabIndex, 5);
			if(MainCanvas.isPressed(MainCanvas.ACTION_PRESS))
				setStatusState(21);
			returnOnBack((byte)-1);
			break;

		// Choice 0 lists pieces for the slot, 1 takes the worn piece off (selectedId -1) and 2
		// goes back.
		case 21:
			menuCursor = MainCanvas.wrapIndexUpDown(menuCursor, 3);
			if(MainCanvas.isPressed(MainCanvas.ACTION_PRESS)) {
				switch(menuCursor) {
				case 0:
					setStatusState(22);
					return;

				case 1:
					selectedId = -1;
					equipSelected();
					return;

				case 2:
					statusState = 20;
					return;

				default:
					return;
				}
			}
			if(MainCanvas.isPressed(MainCanvas.BACK_PRESS))
				statusState = 20;
			break;

		// Moving the cursor updates the stat preview; equipping is refused when the piece's set
		// level is above the hero's level.
		case 22:
			handleCursor();
			if(MainCanvas.isHeld(MainCanvas.KEY_UP | MainCanvas.KEY_DOWN))
				previewEquipment();
			else
			if(isSelectPressed()) {
				if(equipLevelOf(selectedId) > heroes[heroIndex].level)
					showMessage(MainCanvas.infoStrings[23]);
				else
					equipSelected();
			}
			returnOnBack((byte)20);
			break;

		// Skills with an effect code of 6 or more cannot be used from this menu.
		case 30:
			handleCursor();
			if(isSelectPressed()) {
				if(skillEffect(selectedId) < 6) {
					if(heroes[heroIndex].canAfford(skillCost(selectedId)))
						setStatusState(31);
					else
						showMessage(MainCanvas.infoStrings[22]);
				} else {
					showMessage(MainCanvas.infoStrings[21]);
				}
			}
			returnOnBack((byte)-1);
			break;

		// Confirming computes the target gauges and takes the skill's cost amount off stat 1 of
		// them; STATUS_SKILL_APPLY then animates toward them.
		case 31:
			menuCursor = MainCanvas.wrapIndexUpDown(menuCursor, 2);
			if(MainCanvas.isPressed(MainCanvas.ACTION_PRESS)) {
				if(menuCursor == 0) {
					targetStats = heroes[0].previewEffect(skillPower(selectedId, false), skillEffect(selectedId));
					targetStats[1] -= costAmount(selectedId);
					statusState = 32;
					break;
				}
				statusState = 30;
				break;
			}
			if(MainCanvas.isPressed(MainCanvas.BACK_PRESS))
				statusState = 30;
			break;

		case 32:
			if(stepStats())
				statusState = 30;
			break;

		// Tab 3 lists equipment for viewing only; items with effect 6 or more cannot be used here.
		case 40:
			handleCursor();
			if(MainCanvas.isPressed(MainCanvas.KEY_RIGHT | MainCanvas.KEY_LEFT))
				refreshItems();
			else
			if(isSelectPressed() && tabIndex != 3) {
				if(itemEffect(selectedId) >= 6)
					showMessage(MainCanvas.infoStrings[21]);
				else
					setStatusState(41);
			}
			returnOnBack((byte)-1);
			break;

		case 41:
			menuCursor = MainCanvas.wrapIndexUpDown(menuCursor, 2);
			if(MainCanvas.isPressed(MainCanvas.ACTION_PRESS)) {
				if(menuCursor == 0) {
					// One item is used up at once; when the last goes, the list is rebuilt so the
					// row disappears.
					targetStats = heroes[0].previewEffect(itemPowerOf(selectedId), itemEffect(selectedId));
					if(--itemCounts[selectedId] == 0)
						refreshItems();
					statusState = 42;
					break;
				}
				statusState = 40;
				break;
			}
			if(MainCanvas.isPressed(MainCanvas.BACK_PRESS))
				statusState = 40;
			break;

		case 42:
			if(stepStats()) {
				game.refreshScreen();
				MainCanvas.sleepMillis(800);
				statusState = 40;
			}
			break;

		default:
			break;
		}
	}

	void paintStatusMenu()
	{
		switch(statusState) {
		case -1:
			drawSelectPanel(menuLabels, statusMenuIds, 120);
			break;

		case 10:
			MainCanvas.drawTiledPanel(MainCanvas.backgroundImage, 0, 0, 176, 208);
			portraitFrames.drawFrame(0, 20, 10, 0, 0);
			drawHeroName(120, 18);
			uiFrames.drawFrame(14, 82, 55, 0, 0);
			MainCanvas.drawBitmapInt(levelDigits, heroes[heroIndex].level, 136, 56);
			uiFrames.drawFrame(15, 18, 87, 0, 0);
			MainCanvas.drawBitmapText(bigDigits, (new StringBuffer()).append(heroes[heroIndex].exp).append("/").append(heroes[heroIndex].expToLevel()).toString(), 110, 87);
			for(int i = 0; i < 3; i++)
				uiFrames.drawFrame(9 + i, 20, 112 + i * 22, 0, 0);

			drawStatBars(45, 112, 22);
			drawAttackDefence(20, 178, 42, 76, 0);
			break;

		// Five slot rows with the slot from tabIndex highlighted; when a full set is worn its
		// overlay frames are drawn on every slot.
		case 20:
			{
				MainCanvas.drawTiledPanel(MainCanvas.backgroundImage, 0, 0, 176, 208);
				portraitFrames.drawFrame(0, 20, 10, 0, 0);
				drawAttackDefence(86, 28, 40, 0, 27);
				int rowStep = 21;
				int cell = 20;
				int left = 22;
				int top = 88;
				MainCanvas.fillRectColor(left - 1, top - 1, 132, 107, 13942928);
				MainCanvas.drawFrameRect(left - 2, top - 2, 132, 107, 8140856);
				for(int slot = 0; slot < 5; slot++) {
					MainCanvas.graphics.setColor(slot == tabIndex ? 14736056 : 9012589);
					MainCanvas.graphics.fillRect(left, top + rowStep * slot, cell, cell);
					MainCanvas.graphics.fillRect(left + 21, top + rowStep * slot, 108, cell);
					slotFrames.drawFrame(slot, left + 1, top + 1 + rowStep * slot, 0, 0);
					if(hasFullSet(heroIndex))
						setSlotFrames.drawFrame(slot, left + 1, top + 1 + rowStep * slot, 0, 0);
					MainCanvas.graphics.setColor(8140856);
					MainCanvas.graphics.drawRect(left, top + rowStep * slot, cell - 1, cell - 1);
					MainCanvas.graphics.drawRect(left + 21, top + rowStep * slot, 107, cell - 1);
					MainCanvas.graphics.setColor(10485760);
					if(equipped[partyIndex][slot] >= 0)
						MainCanvas.graphics.drawString(equipNames[equipped[partyIndex][slot]], left + 76, top + rowStep * slot, 17);
				}

				break;
			}

		case 21:
			drawSelectPanel(choiceFrames, equipChoiceIds, 60);
			break;

		case 22:
			MainCanvas.drawPanel(12, 30, 152, 164);
			drawAttackDefence(32, 42, 42, 0, 21);
			// Shows how much maxStats[3] and [4] would change with the highlighted piece.
			for(int i = 0; i < 2; i++)
				MainCanvas.drawSignedNumber(smallDigits, targetStats[i] - heroes[heroIndex].maxStats[3 + i], 120, 45 + 21 * i);

			drawList();
			MainCanvas.graphics.setColor(10485760);
			for(int i = 0; i < listRows && i < listSize; i++)
				drawEquipName(listItems[i + listTop], i);

			break;

		case 30:
		case 32:
			MainCanvas.drawTiledPanel(MainCanvas.backgroundImage, 0, 0, 176, 208);
			drawStatBars(56, 28, 18);
			portraitFrames.drawFrame(0, 21, 10, 0, 0);
			drawSelectList();
			break;

		case 31:
		case 41:
			drawSelectPanel(choiceFrames, yesNoIds, 60);
			break;

		case 40:
			MainCanvas.drawTiledPanel(MainCanvas.backgroundImage, 0, 0, 176, 208);
			drawGoldLine();
			if(tabIndex < 3) {
				drawItemList();
				break;
			}
			drawList();
			MainCanvas.graphics.setColor(10485760);
			for(int i = 0; i < listRows && i < listSize; i++) {
				drawEquipName(listItems[i + listTop], i);
				MainCanvas.graphics.drawString((new StringBuffer()).append("\u00d7").append(equipCounts[listItems[i + listTop]]).toString(), listX + 122 - 2, listY + 21 * i, 24);
			}

			drawEquipInfo();
			break;

		case 42:
			MainCanvas.drawPanel(0, 64, 176, 80);
			drawStatBars(36, 74, 20);
			break;

		default:
			break;
		}
	}

	/**
	 * Going back to the top menu puts its cursor on the row that opened this screen: screen 30
	 * gives row 2.
	 */
	void returnOnBack(byte nextState)
	{
		if(MainCanvas.isPressed(MainCanvas.BACK_PRESS)) {
			if(nextState == -1) {
				drawMap();
				menuCursor = statusState / 10 - 1;
			}
			statusState = nextState;
		}
	}

	/**
	 * Draws a centred menu panel in screen coordinates whatever translation is active. Four ids at
	 * width 120 give a panel 148 high at (60, 86), with row menuCursor highlighted.
	 */
	void drawSelectPanel(FrameImage labels, int ids[], int width)
	{
		int translateX = MainCanvas.graphics.getTranslateX();
		int translateY = MainCanvas.graphics.getTranslateY();
		MainCanvas.graphics.translate(-translateX, -translateY);
		int height = 40 + ids.length * 27;
		int left = 240 - width >> 1;
		int top = 320 - height >> 1;
		MainCanvas.drawPanel(left, top, width, height);
		MainCanvas.fillRectColor(left + 10, top + 20 + menuCursor * 27, width - 20, 27, 15129272);
		for(int i = 0; i < ids.length; i++)
			labels.drawFrame(ids[i], 120, top + 23 + i * 27, 17, 0);

		MainCanvas.graphics.translate(translateX, translateY);
	}

	/**
	 * Draws three gauges of heroes[0]; the filled width is stat * 84 / max, so 50 of 200 fills 21
	 * pixels.
	 */
	void drawStatBars(int x, int y, int step)
	{
		int hero = 0;
		for(int stat = 0; stat < 3; stat++) {
			uiFrames.drawFrame(0 + stat, x, y + 4 + stat * step, 0, 0);
			MainCanvas.fillRectColor(x + 17, y + 6 + stat * step, 84, 8, barColors[stat]);
			if(heroes[hero].stats[stat] != 0)
				MainCanvas.fillRectColor(x + 17, y + 6 + stat * step, heroes[hero].stats[stat] * 84 / heroes[hero].maxStats[stat], 8, barColors[3 + stat]);
			uiFrames.drawFrame(4, x + 17, y + 6 + stat * step, 0, 0);
			MainCanvas.drawBitmapText(smallDigits, heroes[hero].statText(stat), x + 75, y + stat * step);
		}

	}

	void drawAttackDefence(int x, int y, int gap, int stepX, int stepY)
	{
		for(int i = 0; i < 2; i++) {
			uiFrames.drawFrame(7 + i, x + stepX * i, y + stepY * i, 0, 0);
			MainCanvas.drawBitmapInt(bigDigits, heroes[heroIndex].maxStats[3 + i], x + stepX * i + gap, y + 1 + stepY * i);
		}

	}

	/**
	 * Only two names have a picture; any other name draws nothing.
	 */
	void drawHeroName(int x, int y)
	{
		if(heroes[0].name.equals(MainCanvas.infoStrings[44]))
			nameFrames.drawFrame(0, x, y, 17, 0);
		else
		if(heroes[0].name.equals(MainCanvas.infoStrings[45]))
			nameFrames.drawFrame(1, x, y, 17, 0);
	}

	/**
	 * Each skill row shows name, level and cost, the cost coloured by which gauge pays it.
	 */
	void drawSelectList()
	{
		drawList();
		for(byte row = 0; row < listRows && row < listSize; row++) {
			byte skillId = listItems[listTop + row];
			drawSkillRow(skillId, row, false);
			MainCanvas.graphics.setColor(elementColors[costKind(skillId)]);
			drawRowValue(costAmount(skillId), row);
		}

		drawSkillInfo(false);
	}

	void drawItemList()
	{
		drawList();
		MainCanvas.graphics.setColor(10485760);
		for(int i = 0; i < listRows && i < listSize; i++) {
			drawItemName(listItems[i + listTop], i);
			MainCanvas.graphics.drawString((new StringBuffer()).append("\u00d7").append(itemCounts[listItems[i + listTop]]).toString(), listX + 122 - 2, listY + 21 * i, 24);
		}

		drawItemInfo();
	}

	void drawGoldLine()
	{
		uiFrames.drawFrame(5, 60, 185, 0, 0);
		MainCanvas.graphics.setColor(16776960);
		MainCanvas.graphics.drawString(Integer.toString(gold), 80, 181, 0);
	}

	/**
	 * Tabs 0-2 list owned items of that category and tab 3 owned equipment; setListArea clears
	 * tabCount, so it is restored afterwards.
	 */
	void refreshItems()
	{
		if(tabIndex < 3)
			listItems();
		else
			listEquipment();
		setListArea(22, 48, 5);
		tabCount = tabIds.length;
	}

	void listItems()
	{
		byte ids[] = new byte[itemCount];
		int count = 0;
		for(byte id = 0; id < itemCount; id++)
			if(itemCounts[id] > 0 && itemCategory(id) == tabIndex)
				ids[count++] = id;

		setItemList(ids, count);
	}

	void listEquipment()
	{
		byte ids[] = new byte[EQUIP_COUNT];
		int count = 0;
		for(byte id = 0; id < EQUIP_COUNT; id++)
			if(equipCounts[id] > 0)
				ids[count++] = id;

		setItemList(ids, count);
	}

	/**
	 * Equipment ids cycle through the five slots (id % 5), so each slot owns exactly 7 of the 35
	 * ids, the size of this array.
	 */
	void listSlotEquipment()
	{
		byte ids[] = new byte[7];
		int count = 0;
		for(byte id = 0; id < EQUIP_COUNT; id++)
			if(equipCounts[id] > 0 && slotOf(id) == tabIndex)
				ids[count++] = id;

		setItemList(ids, count);
	}

	/**
	 * Computes stats as if the selected piece were worn, then puts the worn one back, leaving
	 * equipped unchanged.
	 */
	void previewEquipment()
	{
		byte previous = equipped[partyIndex][tabIndex];
		equipped[partyIndex][tabIndex] = selectedId;
		targetStats = computeStats();
		equipped[partyIndex][tabIndex] = previous;
	}

	void equipSelected()
	{
		statusState = 20;
		game.refreshScreen();
		if(hasFullSet(heroIndex))
			showMessage((new StringBuffer()).append(MainCanvas.infoStrings[fullSetIndex(0) + 48]).append(MainCanvas.infoStrings[47]).toString());
		byte previous = equipped[partyIndex][tabIndex];
		// The old piece goes back into equipCounts (addEquipment adds) and the new one is taken
		// out (removeEquipment subtracts). A selectedId of -1 only unequips. The full-set check runs
		// before the swap (text 47) and again after it (text 46).
		if(previous >= 0)
			addEquipment(previous, 1);
		if(selectedId >= 0)
			removeEquipment(selectedId, 1);
		equipped[partyIndex][tabIndex] = selectedId;
		refreshStats();
		if(hasFullSet(heroIndex))
			showMessage((new StringBuffer()).append(MainCanvas.infoStrings[fullSetIndex(0) + 48]).append(MainCanvas.infoStrings[46]).toString());
	}

	/**
	 * Moves each gauge up 27 or down 6 per frame toward its target, snapping when within that
	 * step; done when all three arrive. From 100 to 180 it goes 127, 154, then 180.
	 */
	boolean stepStats()
	{
		int done = 0;
		for(int i = 0; i < 3; i++)
			if(heroes[0].stats[i] + 27 < targetStats[i]) {
				heroes[0].stats[i] += 27;
			} else
			if(heroes[0].stats[i] - 6 > targetStats[i]) {
				heroes[0].stats[i] -= 6;
			} else {
				heroes[0].stats[i] = targetStats[i];
				done++;
			}

		return done == 3;
	}

	/**
	 * Sets up each shop screen; list screens reset to tab 0 and reload their goods.
	 */
	void setShopState(int newState)
	{
		shopState = newState;
		switch(newState) {
		case -3:
			unitPrice = learnPrice(selectedId);
			break;

		case -2:
			tradeCount = 1;
			break;

		case -1:
			menuCursor = 0;
			drawMap();
			break;

		case 10:
		case 11:
			tabIndex = 0;
			loadShopList();
			setListArea(22, 48, 5);
			setTabs(new int[] {
				9, 10, 12
			});
			break;

		case 20:
		case 21:
			tabIndex = 0;
			loadShopList();
			setListArea(22, 24, 6);
			break;

		case 30:
			tabIndex = 0;
			loadShopList();
			setListArea(22, 24, 6);
			break;

		default:
			break;
		}
	}

	void updateShop()
	{
		switch(shopState) {
		// Count screen: held left and right change the quantity within 0..maxCount; confirm trades
		// and back returns to the list unchanged.
		case -3:
		case -2:
			if(MainCanvas.isHeld(MainCanvas.KEY_LEFT)) {
				if(--tradeCount < 0)
					tradeCount++;
				break;
			}
			if(MainCanvas.isHeld(MainCanvas.KEY_RIGHT)) {
				if(++tradeCount > maxCount)
					tradeCount--;
				break;
			}
			if(MainCanvas.isPressed(MainCanvas.CONFIRM_PRESS | MainCanvas.ACTION_PRESS)) {
				applyMenuChoice();
				break;
			}
			if(MainCanvas.isPressed(MainCanvas.BACK_PRESS))
				shopState = shopMode();
			break;

		// Rows 0 buy, 1 sell and 2 leave; the list screen is shopType*10 + row.
		case -1:
			menuCursor = MainCanvas.wrapIndexUpDown(menuCursor, 3);
			if(MainCanvas.isPressed(MainCanvas.CONFIRM_PRESS | MainCanvas.ACTION_PRESS)) {
				if(menuCursor == 2) {
					state = STATE_MAP;
					break;
				}
				setShopState(shopType * 10 + menuCursor);
				break;
			}
			if(MainCanvas.isPressed(MainCanvas.BACK_PRESS))
				state = STATE_MAP;
			break;

		// Learning needs gold for the price, the hero level the skill asks for, and a skill level
		// below the cap of 6 plus 3 per purchase of SMS item 3.
		case 30:
			handleCursor();
			if(isSelectPressed()) {
				if(learnPrice(selectedId) > gold) {
					showMessage(MainCanvas.infoStrings[24]);
					break;
				}
				if(heroes[0].level < skillLevelReq(selectedId)) {
					showMessage(MainCanvas.infoStrings[25]);
					break;
				}
				if(skillLevels[selectedId] == MAX_SKILL_LEVEL + smsBought[3] * 3) {
					showMessage(MainCanvas.infoStrings[26]);
					break;
				}
				setShopState(-3);
				break;
			}
			if(MainCanvas.isPressed(MainCanvas.BACK_PRESS))
				state = STATE_MAP;
			break;

		// Buy and sell lists: a tab change reloads the goods, and buying needs gold for at least
		// one unit.
		default:
			handleCursor();
			if(isTabPressed()) {
				loadShopList();
				break;
			}
			if(isSelectPressed()) {
				computeCost();
				if(menuCursor == 0 && gold < unitPrice) {
					showMessage(MainCanvas.infoStrings[27]);
					break;
				}
				setShopState(-2);
				break;
			}
			if(MainCanvas.isPressed(MainCanvas.BACK_PRESS))
				setShopState(-1);
			break;
		}
	}

	void paintShop()
	{
		switch(shopState) {
		case -3:
			drawMenuPrice(unitPrice);
			break;

		case -2:
			drawYesNoPanel();
			MainCanvas.setTextColors(10485760, 16777215);
			for(int i = 0; i < 3; i++)
				MainCanvas.drawOutlinedString(MainCanvas.infoStrings[16 + i], 48, 84 + 21 * i, 33);

			MainCanvas.graphics.setColor(16777215);
			MainCanvas.drawArrows(106, 64, 12, 16, 32);
			MainCanvas.drawIntText(tradeCount, 121, 84, 33);
			MainCanvas.drawIntText(tradeCount * unitPrice, 121, 105, 33);
			MainCanvas.drawIntText(ownedCount, 121, 126, 33);
			break;

		case -1:
			drawSelectPanel(choiceFrames, shopMenuIds, 80);
			break;

		case 10:
		case 11:
			drawShopPanel();
			for(int i = 0; i < listRows && i < listSize; i++) {
				drawItemName(listItems[i + listTop], i);
				drawPrice(itemPrice[listItems[i + listTop]], i);
			}

			drawItemInfo();
			break;

		case 20:
		case 21:
			drawShopPanel();
			for(int i = 0; i < listRows && i < listSize; i++) {
				drawEquipName(listItems[i + listTop], i);
				drawPrice(equipPrice[listItems[i + listTop]], i);
			}

			drawEquipInfo();
			break;

		case 30:
			drawShopPanel();
			for(int i = 0; i < listRows && i < listSize; i++) {
				drawSkillRow(listItems[listTop + i], i, true);
				if(skillLevels[listItems[i + listTop]] != MAX_SKILL_LEVEL + smsBought[3] * 3)
					drawPrice(learnPrice(listItems[i + listTop]), i);
			}

			drawSkillInfo(true);
			break;

		default:
			break;
		}
	}

	/**
	 * Buy or sell list id for this shop: type 2 with the sell row gives 21. Right after
	 * setShopState(-1) menuCursor is 0, giving the buy screen.
	 */
	int shopMode()
	{
		return shopType * 10 + menuCursor;
	}

	void drawShopPanel()
	{
		MainCanvas.drawTiledPanel(MainCanvas.backgroundImage, 0, 0, 176, 208);
		drawList();
		drawGoldLine();
	}

	void drawPrice(int price, int row)
	{
		MainCanvas.graphics.setColor(16776960);
		// selling pays a fifth of the price
		if(menuCursor == 1)
			price /= 5;
		// On the sell screen a price of 250 shows as 50.
		MainCanvas.drawIntText(price, listX + 122 - 2, listY + 21 * row, 24);
	}

	/**
	 * Builds the list for the current shop screen: shop goods of the tab for item buying, owned
	 * items of the tab for selling, all shop goods for equipment buying, owned equipment for
	 * selling, and the hero's skills for learning.
	 */
	void loadShopList()
	{
		byte ids[] = new byte[50];
		int count = 0;
		switch(shopMode()) {
		case 10:
			for(byte i = 0; i < shopGoods[shopId].length; i++)
				if(itemCategory(shopGoods[shopId][i]) == tabIndex)
					ids[count++] = shopGoods[shopId][i];

			break;

		case 11:
			for(byte id = 0; id < itemCount; id++)
				if(itemCounts[id] > 0 && itemCategory(id) == tabIndex)
					ids[count++] = id;

			break;

		case 20:
			count = shopGoods[shopId].length;
			System.arraycopy(shopGoods[shopId], 0, ids, 0, count);
			break;

		case 21:
			for(byte id = 0; id < EQUIP_COUNT; id++)
				if(equipCounts[id] > 0)
					ids[count++] = id;

			break;

		case 30:
			ids = heroes[0].skills;
			count = ids.length;
			break;

		default:
			break;
		}
		setItemList(ids, count);
	}

	/**
	 * Sets unit price, owned count and quantity limit. Buying is bounded by gold and the cap of
	 * 99: 1000 gold at price 150 with 95 owned gives min(6, 4) = 4. Selling pays a fifth and
	 * allows up to the owned count.
	 */
	void computeCost()
	{
		switch(shopMode()) {
		case 10:
			unitPrice = itemPrice[selectedId];
			ownedCount = itemCounts[selectedId];
			maxCount = Math.min(gold / unitPrice, 99 - ownedCount);
			break;

		case 11:
			unitPrice = itemPrice[selectedId] / 5;
			ownedCount = itemCounts[selectedId];
			maxCount = ownedCount;
			break;

		case 20:
			unitPrice = equipPriceOf(selectedId);
			ownedCount = equipCounts[selectedId];
			maxCount = Math.min(gold / unitPrice, 99 - ownedCount);
			break;

		case 21:
			unitPrice = equipPriceOf(selectedId) / 5;
			ownedCount = equipCounts[selectedId];
			maxCount = ownedCount;
			break;

		default:
			break;
		}
	}

	/**
	 * Applies the trade and returns to the list. After a sale the list is rebuilt with the cursor
	 * kept on its row, moved up one if that row vanished.
	 */
	void applyMenuChoice()
	{
		shopState = shopMode();
		switch(shopState) {
		case 10:
			addItem(selectedId, tradeCount);
			gold -= unitPrice * tradeCount;
			break;

		case 11:
			removeItem(selectedId, tradeCount);
			gold += unitPrice * tradeCount;
			break;

		case 20:
			addEquipment(selectedId, tradeCount);
			gold -= unitPrice * tradeCount;
			break;

		case 21:
			removeEquipment(selectedId, tradeCount);
			gold += unitPrice * tradeCount;
			break;

		// Learning raises the level by one and charges the price set by SHOP_LEARN.
		case 30:
			skillLevels[selectedId]++;
			gold -= unitPrice;
			game.refreshScreen();
			showMessage((new StringBuffer()).append(skillNames[selectedId]).append(MainCanvas.infoStrings[30]).append(skillLevels[selectedId]).append(MainCanvas.infoStrings[31]).toString());
			break;

		default:
			break;
		}
		if(menuCursor == 1) {
			int cursor = listCursor;
			loadShopList();
			listCursor = cursor >= listSize ? cursor - 1 : cursor;
		}
	}

	/**
	 * Copies the first count ids into a new array.
	 */
	void setItemList(byte ids[], int count)
	{
		listItems = new byte[count];
		System.arraycopy(ids, 0, listItems, 0, count);
		setItemArray(listItems);
	}

	/**
	 * Stores the array itself rather than a copy, puts cursor and scroll at the top and reselects.
	 */
	void setItemArray(byte ids[])
	{
		listItems = ids;
		listCursor = 0;
		listTop = 0;
		listSize = listItems.length;
		resetSelection();
	}

	/**
	 * Rows are 21 pixels apart, so 5 rows give a list 103 high. Tabs are cleared, so setTabs must
	 * come after this call.
	 */
	void setListArea(int x, int y, int rows)
	{
		listX = x;
		listY = y;
		listRows = rows;
		listHeight = 21 * listRows - 2;
		tabCount = 0;
		listTop = 0;
		hideInfoBox = false;
	}

	void setTabs(int ids[])
	{
		tabIds = ids;
		tabCount = tabIds.length;
		tabsWidth = 0;
		for(int i = 0; i < tabCount; i++)
			tabsWidth += uiFrames.getFrameWidth(tabIds[i]) + 8;

	}

	boolean isSelectPressed()
	{
		return MainCanvas.isPressed(MainCanvas.CONFIRM_PRESS | MainCanvas.ACTION_PRESS) && listSize > 0;
	}

	boolean isTabPressed()
	{
		return MainCanvas.isPressed(MainCanvas.KEY_LEFT | MainCanvas.KEY_RIGHT);
	}

	/**
	 * Held up and down move the cursor every frame, clamped to the list, scrolling by one row at
	 * the window's edges; pressed left and right change tabs, also clamped. Any direction input
	 * reselects, which restarts the ticker.
	 */
	void handleCursor()
	{
		if(MainCanvas.isHeld(MainCanvas.KEY_UP)) {
			if(--listCursor <= -1) {
				listCursor++;
			} else
			if(listCursor - listTop == -1)
				listTop--;
		} else
		if(MainCanvas.isHeld(MainCanvas.KEY_DOWN)) {
			if(++listCursor >= listSize) {
				listCursor--;
			} else
			if(listCursor - listTop == listRows)
				listTop++;
		}
		if(tabCount > 0) {
			if(MainCanvas.isPressed(MainCanvas.KEY_LEFT)) {
				if(--tabIndex <= -1)
					tabIndex++;
			} else
			if(MainCanvas.isPressed(MainCanvas.KEY_RIGHT) && ++tabIndex >= tabCount)
				tabIndex--;
		}
		if(MainCanvas.isHeld(MainCanvas.ANY_DIRECTION_GROUP) || MainCanvas.isPressed(MainCanvas.ANY_DIRECTION_GROUP))
			resetSelection();
	}

	/**
	 * Selects the entry under the cursor, or -1 for an empty list, and clears the ticker cache;
	 * frameCount is zeroed so the ticker scrolls from its start.
	 */
	void resetSelection()
	{
		selectedId = listSize > 0 ? listItems[listCursor] : (byte)-1;
		infoText = null;
		MainCanvas.frameCount = 0;
	}

	/**
	 * Scrolls until the cursor is within the visible rows: cursor 6 with 4 rows gives listTop 3.
	 */
	void setCursor(int cursor)
	{
		if(listSize > 0) {
			listCursor = cursor;
			listTop = 0;
			while(listCursor - listTop >= listRows)
				listTop++;
			selectedId = listItems[listCursor];
			return;
		}
	}

	/**
	 * Draws tabs, rows, scrollbar and info box. The thumb starts at listHeight * listTop /
	 * listSize and is listHeight * listRows / listSize tall once the list fills its rows: height
	 * 103, 5 rows, 10 entries and top 3 give offset 30 and height 51.
	 */
	void drawList()
	{
		if(tabCount > 0) {
			MainCanvas.fillRectColor(listX - 1, listY - 24, tabsWidth + 1, 22, 13942928);
			MainCanvas.drawFrameRect(listX - 2, listY - 25, tabsWidth + 2, 23, 8140856);
			int offset = 0;
			for(int i = 0; i < tabCount; i++) {
				int tabWidth = uiFrames.getFrameWidth(tabIds[i]) + 6;
				MainCanvas.fillRectColor(listX + offset, listY - 23, tabWidth, 19, i == tabIndex ? 14736056 : 9012589);
				MainCanvas.drawFrameRect(listX + offset, listY - 23, tabWidth, 19, 8140856);
				uiFrames.drawFrame(tabIds[i], listX + offset + 3, listY - 21, 0, 0);
				offset += tabWidth + 2;
			}

		}
		MainCanvas.fillRectColor(listX - 1, listY - 1, 135, listHeight + 3, 13942928);
		MainCanvas.drawFrameRect(listX - 2, listY - 2, 136, listHeight + 4, 8140856);
		for(int i = 0; i < listRows; i++) {
			MainCanvas.fillRectColor(listX, listY + 21 * i, 122, 19, i == listCursor - listTop ? 14736056 : 9012589);
			MainCanvas.drawFrameRect(listX, listY + 21 * i, 122, 19, 8140856);
		}

		MainCanvas.fillDarkPanel(listX + 122 + 3, listY, 8, listHeight);
		MainCanvas.fillRectColor(listX + 122 + 3, listY + (listSize == 0 ? 0 : listHeight * listTop / listSize), 8, listSize >= listRows ? listHeight * listRows / listSize : listHeight, 14736056);
		MainCanvas.drawFrameRect(listX + 122 + 2, listY, 8, listHeight, 8140856);
		if(!hideInfoBox) {
			MainCanvas.drawFrameRect(listX - 1, listY + listHeight + 5, 134, 21, 13942928);
			MainCanvas.fillRectColor(listX, listY + listHeight + 6, 132, 19, 14736056);
			MainCanvas.graphics.setColor(8140856);
			MainCanvas.graphics.drawRect(listX - 2, listY + listHeight + 4, 136, 23);
			MainCanvas.graphics.drawRect(listX, listY + listHeight + 6, 132, 19);
		}
	}

	/**
	 * Scrolls the text left 4 pixels per frame across the info box, restarting after its width
	 * plus half the panel; the width is 240 with no translation and 176 inside the panel.
	 */
	void drawTicker(String text)
	{
		MainCanvas.graphics.setColor(10485760);
		int width = MainCanvas.graphics.getTranslateX() == 0 ? 240 : 176;
		int top = listY + listHeight + 6;
		MainCanvas.graphics.setClip(listX, top, width - 2 * listX, 24);
		MainCanvas.graphics.drawString(text, (width >> 1) - MainCanvas.frameCount * 4 % (MainCanvas.font.stringWidth(text) + (width >> 1)), top, 0);
		MainCanvas.graphics.setClip(0, 0, width, 208);
	}

	void drawRowValue(int value, int row)
	{
		MainCanvas.graphics.drawString(String.valueOf(value), listX + 122 - 2, listY + 21 * row, 24);
	}

	/**
	 * Blocks for 1.5 s with the message drawn, then restores the screen. Messages 27 and 24, shown
	 * when gold is short, lead on to SMS purchase 4, which adds gold.
	 */
	void showMessage(String text)
	{
		int savedState = state;
		state = STATE_MESSAGE;
		drawMessage(text);
		game.refreshScreen();
		MainCanvas.sleepMillis(1500);
		state = savedState;
		if(state == STATE_BATTLE)
			drawBattleField();
		if(text.equals(MainCanvas.infoStrings[27]) || text.equals(MainCanvas.infoStrings[24]))
			enterSms(4);
	}

	void drawMessage(String text)
	{
		MainCanvas.drawPanel(32, 144, 176, 32);
		MainCanvas.graphics.setColor(16777215);
		MainCanvas.graphics.drawString(text, 120, 172, 33);
	}

	void drawYesNoPanel()
	{
		int translateX = MainCanvas.graphics.getTranslateX();
		int translateY = MainCanvas.graphics.getTranslateY();
		MainCanvas.graphics.translate(-translateX, -translateY);
		MainCanvas.drawPanel(40, 108, 160, 118);
		MainCanvas.setTextColors(10485760, 16777215);
		for(int i = 0; i < 2; i++) {
			MainCanvas.fillRectColor(54 + 90 * i, 188, 42, 24, 9012589);
			MainCanvas.drawOutlinedString(MainCanvas.infoStrings[7 + i], 76 + 90 * i, 210, 33);
		}

		MainCanvas.graphics.translate(translateX, translateY);
	}

	/**
	 * Yes/no panel with the price put into text 19 by replaceStar.
	 */
	void drawMenuPrice(int price)
	{
		int translateX = MainCanvas.graphics.getTranslateX();
		int translateY = MainCanvas.graphics.getTranslateY();
		MainCanvas.graphics.translate(-translateX, -translateY);
		drawYesNoPanel();
		MainCanvas.graphics.setColor(16777215);
		MainCanvas.graphics.drawString(MainCanvas.replaceStar(MainCanvas.infoStrings[19], price), 72, 128, 0);
		MainCanvas.graphics.drawString(MainCanvas.infoStrings[20], 72, 152, 0);
		MainCanvas.graphics.translate(translateX, translateY);
	}

	void showMessageBanner(String text, int color)
	{
		MainCanvas.drawButton(0, 132, 240, 36, 15587757);
		MainCanvas.graphics.setColor(color);
		MainCanvas.graphics.drawString(text, 120, 160, 33);
	}

	int lowNibble(byte value)
	{
		return value & 0xf;
	}

	/**
	 * The shift keeps the sign, so type bytes from -128 to -1 give -8 to -1.
	 */
	int highNibble(byte value)
	{
		return value >> 4;
	}

	/**
	 * Since != binds tighter than ^, the test reads (low nibble != 6) ^ onEnemies: with onEnemies
	 * true, low nibble 6 targets the enemies and any other value the heroes. The high nibble sizes
	 * targets: 0 one, 1 two (one if the group has fewer), 2 all; targets start as 0, 1, 2 and so
	 * on.
	 */
	void setTargetGroup(byte type, boolean onEnemies)
	{
		int count;
		if(lowNibble(type) != 6 ^ onEnemies) {
			count = enemies.length;
			targetsEnemies = true;
		} else {
			count = heroes.length;
			targetsEnemies = false;
		}
		switch(highNibble(type)) {
		case 0:
			targets = new int[1];
			break;

		case 1:
			targets = new int[count < 2 ? 1 : 2];
			break;

		case 2:
			targets = new int[count];
			break;

		default:
			break;
		}
		for(byte i = 0; i < targets.length; i++)
			targets[i] = i;

	}

	/**
	 * Read in the order the data file holds them, after the equipment and item tables.
	 */
	void readSkillTables()
		throws IOException
	{
		skillNames = MainCanvas.readStringArray();
		skillTypes = MainCanvas.readByteArray();
		skillPowerTable = MainCanvas.readShortArray();
		skillCostTable = MainCanvas.readShortArray();
		skillLevelTable = MainCanvas.readByteArray();
		skillPriceTable = MainCanvas.readShortArray();
	}

	void saveSkillLevels()
	{
		MainCanvas.writeSaveRecord(3, skillLevels);
	}

	void loadSkillLevels()
	{
		skillLevels = MainCanvas.readSaveRecord(3);
	}

	int skillEffect(byte skillId)
	{
		return lowNibble(skillTypes[skillId]);
	}

	int skillRange(byte skillId)
	{
		return highNibble(skillTypes[skillId]);
	}

	/**
	 * Base plus step times level, with nextLevel adding one level: base 20 and step 5 at level 3
	 * give 35, or 40 as a preview.
	 */
	int skillPower(int skillId, boolean nextLevel)
	{
		return skillPowerTable[skillId << 1] + skillPowerTable[skillId * 2 + 1] * (skillLevels[skillId] + (nextLevel ? 1 : 0));
	}

	/**
	 * Price of the next level: the base at level 1, plus one step for each level above that.
	 */
	int learnPrice(byte skillId)
	{
		return skillPriceTable[skillId << 1] + skillPriceTable[skillId * 2 + 1] * (skillLevels[skillId] - 1);
	}

	/**
	 * Hero level needed for the next level of the skill.
	 */
	int skillLevelReq(int skillId)
	{
		return skillLevelTable[skillId << 1] + skillLevelTable[skillId * 2 + 1] * skillLevels[skillId];
	}

	/**
	 * The result is packed: 0x1032 gives cost kind 1 and amount 50 through costKind and
	 * costAmount.
	 */
	short skillCost(int skillId)
	{
		return (short)(skillCostTable[skillId << 1] + skillCostTable[skillId * 2 + 1] * skillLevels[skillId]);
	}

	// the cost's top nibble selects the stat that pays, the rest is the amount
	int costKind(byte skillId)
	{
		return (skillCost(skillId) & 0xf000) >> 12;
	}

	int costAmount(byte skillId)
	{
		return skillCost(skillId) & 0xfff;
	}

	/**
	 * In the shop a row shows the level to be learned, and at the cap the level is left out.
	 */
	void drawSkillRow(int skillId, int row, boolean learning)
	{
		MainCanvas.graphics.setColor(10485760);
		MainCanvas.graphics.drawString(skillNames[skillId], listX + 4, listY + 21 * row, 0);
		if(!learning || skillLevels[skillId] != MAX_SKILL_LEVEL + smsBought[3] * 3)
			MainCanvas.drawBitmapInt(levelDigits, skillLevels[skillId] + (learning ? 1 : 0), listX + 4 * MainCanvas.wideCharWidth + 10, listY + 3 + 21 * row);
	}

	/**
	 * Builds the ticker text once per selection: range text (67 + range), then effect text (56 +
	 * effect) with the power put in.
	 */
	void drawSkillInfo(boolean learning)
	{
		if(listSize > 0) {
			if(infoText == null) {
				infoText = new StringBuffer();
				infoText.append(MainCanvas.infoStrings[skillRange(selectedId) + 67]);
				infoText.append(MainCanvas.replaceStar(MainCanvas.infoStrings[skillEffect(selectedId) + 56], skillPower(selectedId, learning)));
			}
			drawTicker(infoText.toString());
		}
	}

	/**
	 * Prices are stored at a fifth of the file values, and selling pays a fifth of that: 500 in
	 * the file buys at 100 and sells at 20.
	 */
	void readItemTables()
		throws IOException
	{
		itemNames = MainCanvas.readStringArray();
		itemTypes = MainCanvas.readByteArray();
		itemPower = MainCanvas.readShortArray();
		itemPrice = MainCanvas.readShortArray();
		for(int i = 0; i < itemPrice.length; i++)
			itemPrice[i] /= 5;

	}

	/**
	 * Counts are capped at 99; shop purchases never exceed 99 minus the owned count.
	 */
	void addItem(byte itemId, int amount)
	{
		itemCounts[itemId] += amount;
		if(itemCounts[itemId] > 99)
			itemCounts[itemId] = 99;
	}

	/**
	 * Counts never go below 0.
	 */
	void removeItem(int itemId, int amount)
	{
		itemCounts[itemId] -= amount;
		if(itemCounts[itemId] < 0)
			itemCounts[itemId] = 0;
	}

	String getItemName(int itemId)
	{
		return itemNames[itemId];
	}

	int itemEffect(byte itemId)
	{
		return lowNibble(itemTypes[itemId]);
	}

	int itemRange(byte itemId)
	{
		return highNibble(itemTypes[itemId]);
	}

	int itemPowerOf(byte itemId)
	{
		return itemPower[itemId];
	}

	/**
	 * Effects 0-1 go on tab 0, 2-3 on tab 1 and any other on tab 2.
	 */
	int itemCategory(byte itemId)
	{
		switch(itemEffect(itemId)) {
		case 0:
		case 1:
			return 0;

		case 2:
		case 3:
			return 1;

		default:
			return 2;
		}
	}

	void saveItems()
	{
		MainCanvas.writeSaveRecord(1, itemCounts);
	}

	/**
	 * Replaces the count array with the saved record.
	 */
	void loadItems()
	{
		itemCounts = MainCanvas.readSaveRecord(1);
	}

	void drawItemName(byte itemId, int row)
	{
		MainCanvas.graphics.setColor(10485760);
		MainCanvas.graphics.drawString(itemNames[itemId], listX + 4, listY + 2 + 21 * row, 0);
	}

	void drawItemInfo()
	{
		if(listSize > 0) {
			if(infoText == null) {
				infoText = new StringBuffer();
				infoText.append(MainCanvas.replaceStar(MainCanvas.infoStrings[itemEffect(selectedId) + 56], itemPower[selectedId]));
			}
			drawTicker(infoText.toString());
		}
	}

	void readEquipTables()
		throws IOException
	{
		equipNames = MainCanvas.readStringArray();
		equipSetNames = MainCanvas.readStringArray();
		equipLevelReq = MainCanvas.readByteArray();
		equipBonus = MainCanvas.readShortArray();
		equipPrice = MainCanvas.readShortArray();
		setBonus = MainCanvas.readByteArray();
	}

	void saveEquipment()
	{
		// Record 2 layout: bytes 0-4 hold the worn id per slot (-1 for empty) and bytes 5-39 the
		// equipment counts. loadEquipment reads the same offsets.
		byte data[] = new byte[40];
		for(int i = 0; i < 1; i++)
			System.arraycopy(equipped[i], 0, data, i * 5, 5);

		System.arraycopy(equipCounts, 0, data, 5, EQUIP_COUNT);
		MainCanvas.writeSaveRecord(2, data);
	}

	/**
	 * Reads back the layout written by saveEquipment.
	 */
	void loadEquipment()
	{
		byte data[] = MainCanvas.readSaveRecord(2);
		for(int i = 0; i < 1; i++)
			System.arraycopy(data, i * 5, equipped[i], 0, 5);

		System.arraycopy(data, 5, equipCounts, 0, EQUIP_COUNT);
	}

	String getEquipName(int equipId)
	{
		return equipNames[equipId];
	}

	int equipPriceOf(int equipId)
	{
		return equipPrice[equipId];
	}

	/**
	 * Level requirements are per set of five ids: id 12 is set 2, slot 2.
	 */
	int equipLevelOf(int equipId)
	{
		return equipLevelReq[equipId / 5];
	}

	int slotOf(int equipId)
	{
		return equipId % 5;
	}

	// top nibble of the bonus is the stat index plus one, the rest is the amount
	int bonusStat(int equipId)
	{
		return (equipBonus[equipId] >> 12) - 1;
	}

	/**
	 * Example: 0x4064 gives stat 3 and amount 100.
	 */
	int bonusValue(int equipId)
	{
		return equipBonus[equipId] & 0xfff;
	}

	/**
	 * Negative ids, from empty slots or empty drop entries, are ignored.
	 */
	void addEquipment(byte equipId, int amount)
	{
		if(equipId > -1) {
			equipCounts[equipId] += amount;
			if(equipCounts[equipId] > 99)
				equipCounts[equipId] = 99;
		}
	}

	void removeEquipment(byte equipId, int amount)
	{
		equipCounts[equipId] -= amount;
		if(equipCounts[equipId] < 0)
			equipCounts[equipId] = 0;
	}

	/**
	 * Starts from the hero's base stats and adds each worn piece's bonus. With a full set, entries
	 * 0 and 1 are scaled by the set's two percentages, found from the set of the last slot read: a
	 * bonus of 10 turns 200 into 220. Entries 0 and 1 are what refreshStats copies to maxStats[3]
	 * and [4].
	 */
	int[] computeStats()
	{
		int stats[] = heroes[0].baseStats();
		byte equipId = 0;
		for(int slot = 0; slot < 5; slot++) {
			equipId = equipped[partyIndex][slot];
			if(equipId >= 0)
				stats[bonusStat(equipId)] += bonusValue(equipId);
		}

		if(hasFullSet(partyIndex)) {
			stats[0] = stats[0] * (100 + setBonus[equipId / 5 * 2 + 0]) / 100;
			stats[1] = stats[1] * (100 + setBonus[equipId / 5 * 2 + 1]) / 100;
		}
		return stats;
	}

	// a full set is five consecutive equipment ids, one per slot
	boolean hasFullSet(int party)
	{
		if(equipped[party][0] == -1)
			return false;
		for(int slot = 1; slot < 5; slot++)
			if(equipped[party][0] != equipped[party][slot] - slot)
				return false;

		return true;
	}

	/**
	 * Set number of the piece in slot 0, used to pick the set's message.
	 */
	int fullSetIndex(int party)
	{
		return equipped[party][0] / 5;
	}

	void refreshStats()
	{
		System.arraycopy(computeStats(), 0, heroes[0].maxStats, 3, 2);
	}

	void drawEquipName(byte equipId, int row)
	{
		MainCanvas.graphics.setColor(10485760);
		MainCanvas.graphics.drawString(equipNames[equipId], listX + 4, listY + 2 + 21 * row, 0);
	}

	/**
	 * Ticker text: stat name (70 + stat), bonus amount, required level and set name.
	 */
	void drawEquipInfo()
	{
		if(listSize > 0) {
			if(infoText == null) {
				infoText = new StringBuffer();
				infoText.append(MainCanvas.infoStrings[bonusStat(selectedId) + 70]);
				infoText.append(bonusValue(selectedId));
				infoText.append("\uff0c");
				infoText.append(equipLevelOf(selectedId));
				infoText.append(MainCanvas.infoStrings[32]);
				infoText.append(equipSetNames[selectedId / 5]);
			}
			drawTicker(infoText.toString());
		}
	}

	/**
	 * Reads the SMS tables, creates the sender with this scene as its listener and takes the
	 * message number and content from the text pack. Errors are printed and the saved flags are
	 * loaded anyway.
	 */
	public void loadSmsData()
	{
		try {
			MainCanvas.openResource("/sdata.bin");
			smsRequired = MainCanvas.readByteArray();
			smsLimit = MainCanvas.readByteArray();
			smsStrings = MainCanvas.readStringArray();
			smsTexts = MainCanvas.readStringArray();
			MainCanvas.closeResource();
			smsSender = new Menu(this);
			smsSender.setTitle(smsStrings[0]);
			TextPack pack = TextPack.load("/s", MainCanvas.midlet);
			smsNumber = pack.getNumber();
			smsContent = pack.getContent();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		loadSmsFlags();
	}

	/**
	 * Record 6: bytes 0-7 are completed purchases and 8-15 sends toward the next one. Without a
	 * save store a full save runs first so that the record exists.
	 */
	void saveSmsFlags()
	{
		if(!MainCanvas.hasSaveRecord())
			saveAndExit();
		byte data[] = new byte[16];
		System.arraycopy(smsBought, 0, data, 0, SMS_ITEM_COUNT);
		System.arraycopy(smsSent, 0, data, 8, SMS_ITEM_COUNT);
		MainCanvas.writeSaveRecord(6, data);
	}

	/**
	 * A negative first byte leaves the counters as they are.
	 */
	void loadSmsFlags()
	{
		if(!MainCanvas.hasSaveRecord())
			return;
		byte data[] = MainCanvas.readSaveRecord(6);
		if(data[0] >= 0) {
			System.arraycopy(data, 0, smsBought, 0, SMS_ITEM_COUNT);
			System.arraycopy(data, 8, smsSent, 0, SMS_ITEM_COUNT);
		}
	}

	/**
	 * State 0 lists purchases 0-5, since 6 and 7 are offered only through enterSms; state 1 wraps
	 * the description to 152 pixels; state 2 shows the send result.
	 */
	void setSmsState(int newState)
	{
		switch(newState) {
		case 0:
			setItemArray(new byte[] {
				0, 1, 2, 3, 4, 5
			});
			setListArea(22, 24, 6);
			break;

		case 1:
			MainCanvas.wrapText((new StringBuffer()).append("  ").append(smsTexts[smsItem + 8]).toString(), 152, 7);
			break;

		default:
			break;
		}
		smsState = newState;
	}

	void updateSms()
	{
		switch(smsState) {
		case 0:
			handleCursor();
			smsItem = listCursor;
			if(MainCanvas.isPressed(MainCanvas.CONFIRM_PRESS | MainCanvas.ACTION_PRESS)) {
				// A purchase is offered while below its limit; purchase 1 is also refused while
				// the hero is at the level cap of 45 plus 35 per purchase 2, which is 80 after
				// one.
				if(smsBought[smsItem] < smsLimit[smsItem] && (smsItem != 1 || heroes[0].level != 45 + smsBought[2] * 35)) {
					setSmsState(1);
					break;
				}
				showMessage(smsStrings[10]);
				break;
			}
			if(MainCanvas.isPressed(MainCanvas.BACK_PRESS))
				setSystemState(-1);
			break;

		case 1:
			MainCanvas.pageIndex = MainCanvas.wrapIndexLeftRight(MainCanvas.pageIndex, MainCanvas.pageCount);
			if(MainCanvas.isPressed(MainCanvas.CONFIRM_PRESS | MainCanvas.ACTION_PRESS)) {
				MainCanvas.pageIndex = 0;
				sendSms();
				setSmsState(2);
				break;
			}
			if(MainCanvas.isPressed(MainCanvas.BACK_PRESS)) {
				MainCanvas.pageIndex = 0;
				smsBack();
			}
			break;

		// Failed or incomplete sends can be retried; leaving after completion resets the send
		// counter so the next purchase starts from 0.
		case 2:
			if(!smsEnough() && MainCanvas.isPressed(MainCanvas.CONFIRM_PRESS | MainCanvas.ACTION_PRESS)) {
				sendSms();
				break;
			}
			if(MainCanvas.isPressed(MainCanvas.BACK_PRESS)) {
				if(smsEnough()) {
					smsSent[smsItem] = 0;
					saveSmsFlags();
				}
				smsBack();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * The result screen redraws the battlefield or the map under the panel, depending on where the
	 * SMS screen was opened from.
	 */
	void paintSms()
	{
		if(smsState == 2)
			if(smsFromGame && smsReturnState == STATE_BATTLE)
				drawBattleField();
			else
				drawMap();
		MainCanvas.graphics.translate(32, 56);
		MainCanvas.drawTiledPanel(MainCanvas.backgroundImage, 0, 0, 176, 208);
		switch(smsState) {
		case 0:
			drawList();
			MainCanvas.setTextColors(10485760, 16777215);
			for(int i = 0; i < listRows && i < listSize; i++)
				MainCanvas.drawOutlinedString(smsTexts[listTop + i], 85, listY + (i + 1) * 21 - 3, 33);

			drawTicker(smsTexts[smsItem + 8]);
			break;

		case 1:
			MainCanvas.graphics.setColor(16777215);
			System.out.println((new StringBuffer()).append("SMS_INFO  =").append(MainCanvas.pageCount).toString());
			MainCanvas.drawTextPage(5, 14, 7, 20);
			drawSmsLeftLabel();
			drawSmsRightLabel();
			break;

		case 2:
			{
				int lineHeight = 24;
				MainCanvas.graphics.setColor(16777215);
				if(!smsEnough()) {
					MainCanvas.graphics.drawString(smsStrings[sendResult + 1], 88, 104, 33);
					MainCanvas.graphics.drawString(MainCanvas.replaceStar(smsStrings[4], smsSent[smsItem]), 88, 104 + lineHeight * 2, 33);
					MainCanvas.graphics.drawString(MainCanvas.replaceStar(smsStrings[5], smsRequired[smsItem] - smsSent[smsItem]), 88, 104 + lineHeight * 3, 33);
					drawSmsLeftLabel();
				} else {
					MainCanvas.graphics.drawString(smsStrings[6], 88, 104 - lineHeight * 2, 33);
					MainCanvas.graphics.drawString(smsStrings[7], 88, 104 - lineHeight * 1, 33);
					MainCanvas.drawWrappedText((new StringBuffer()).append(" ").append(smsResult).toString(), 24, 104, lineHeight);
				}
				drawSmsRightLabel();
				break;
			}

		default:
			break;
		}
		MainCanvas.graphics.translate(-32, -56);
	}

	/**
	 * Opens the description page of purchase item during play. The shared list fields are copied
	 * first, since the SMS list reuses them.
	 */
	void enterSms(int item)
	{
		if(listItems != null) {
			savedList = new byte[listItems.length];
			System.arraycopy(listItems, 0, savedList, 0, listItems.length);
			savedListArea = new int[] {
				listX, listY, listRows
			};
		}
		smsReturnState = state;
		state = STATE_SYSTEM;
		systemState = 0;
		smsItem = item;
		smsFromGame = true;
		setSmsState(1);
	}

	/**
	 * From play, returns to the saved screen and restores its list; from the system menu, goes
	 * back to the purchase list.
	 */
	void smsBack()
	{
		if(smsFromGame) {
			state = smsReturnState;
			System.out.println((new StringBuffer()).append("lastGameState: ").append(smsReturnState).toString());
			if(savedList != null) {
				setItemArray(savedList);
				setListArea(savedListArea[0], savedListArea[1], savedListArea[2]);
			}
			smsFromGame = false;
		} else {
			smsState = 0;
			MainCanvas.graphics.setClip(0, 0, 240, 320);
			drawMap();
		}
	}

	/**
	 * Starts a send; the outcome arrives later through onSendResult, and sendResult stays
	 * SEND_PENDING until then.
	 */
	void sendSms()
	{
		sendResult = 0;
		smsSender.send(smsNumber, smsContent, null);
		MainCanvas.logLine((new StringBuffer()).append("sendnum: ").append(smsNumber).toString());
		MainCanvas.logLine((new StringBuffer()).append("sendcontex: ").append(smsContent).toString());
	}

	/**
	 * Each success counts one send; when the count reaches smsRequired the purchase completes and
	 * takes effect. Purchases 2, 3 and 6 have no action here and act through smsBought checks
	 * elsewhere. Flags are saved after every success.
	 */
	public void onSendResult(String address, String message, String detail, boolean success)
	{
		if(success) {
			smsSent[smsItem]++;
			sendResult = 1;
			if(smsEnough()) {
				smsBought[smsItem]++;
				smsResult = smsTexts[smsItem + 16];
				switch(smsItem) {
				// Purchase 0 raises the experience multiplier; the message shows the new one, 2
				// after the first purchase.
				case 0:
					smsResult = MainCanvas.replaceStar(smsResult, smsBought[smsItem] + 1);
					break;

				// Purchase 1 fills experience to the next level and lets addExp(0) apply the
				// level-up.
				case 1:
					for(int i = 0; i < heroes.length; i++) {
						heroes[i].exp = heroes[i].expToLevel();
						heroes[i].addExp(0);
						refreshStats();
					}

					break;

				// The gold bonus grows 100 per purchase and stops at 1500: the first completion
				// gives 1100, the sixth and later 1500.
				case 4:
					{
						int bonus = 1000 + smsBought[smsItem] * 100;
						if(bonus > 1500)
							bonus = 1500;
						gold += bonus;
						smsResult = MainCanvas.replaceStar(smsResult, bonus);
						writeGameSave();
						break;
					}

				case 5:
					vehicleUnlocked = true;
					writeGameSave();
					break;

				// Purchase 7 refills every gauge and stands the heroes up, which lets a wiped-out
				// party in BATTLE_HERO_HIT carry on.
				case 7:
					for(int i = 0; i < heroes.length; i++) {
						for(int stat = 0; stat < 3; stat++)
							heroes[i].stats[stat] = heroes[i].maxStats[stat];

						heroes[i].setPose(Hero.POSE_STAND);
					}

					break;

				default:
					break;
				}
			}
			saveSmsFlags();
		} else {
			sendResult = 2;
		}
	}

	boolean smsEnough()
	{
		return smsSent[smsItem] >= smsRequired[smsItem];
	}

	void drawSmsLeftLabel()
	{
		MainCanvas.graphics.drawString(smsStrings[8], 16, 198, 36);
	}

	void drawSmsRightLabel()
	{
		MainCanvas.graphics.drawString(smsStrings[9], 160, 198, 40);
	}

}
