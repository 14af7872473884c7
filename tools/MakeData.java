// Writes the game's data and its blank placeholder art into src/main/resources, in the formats
// that the game reads (FrameImage, BirdActor, Hero, BattleScene.loadMap and its neighbours).
// Run from the checkout: java tools/MakeData.java
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * Every writer appends to the shared buffer and stream held in static fields. So each resource is
 * produced by one begin(), then its writer calls, then one save(). A writer called without a fresh
 * begin() adds its bytes to the previous file's buffer.
 */
public class MakeData {

	/**
	 * The path is relative, so it resolves against the working directory; run from elsewhere, the
	 * files land in some other folder.
	 */
	static File root = new File("src/main/resources");
	static ByteArrayOutputStream buffer;
	/**
	 * out wraps buffer, and the two are always replaced together in begin(). Until the first
	 * begin() both are null, so any writer called before it fails with a NullPointerException.
	 */
	static DataOutputStream out;

	/**
	 * Each of the five steps opens its own buffers with begin(), so no bytes pass between them.
	 * Their order only decides which files are written first.
	 */
	public static void main(String[] args) throws IOException {
		frontEnd();
		gameData();
		sprites();
		map1();
		map2();
	}

	// ---- writing helpers ----

	static void begin() {
		// Discards whatever the previous buffer held. An unsaved resource is lost if begin() runs
		// before save().
		buffer = new ByteArrayOutputStream();
		out = new DataOutputStream(buffer);
	}

	/**
	 * Writes the whole buffer but does not reset it. Saving twice without a begin() between would
	 * write the first file's bytes again at the start of the second.
	 */
	static void save(String path) throws IOException {
		File file = new File(root, path);
		// Creates folders such as str, map or unnamed/music on demand. Files.write then truncates
		// any file already at the path.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), buffer.toByteArray());
	}

	/**
	 * A count byte, then each string in writeUTF form. writeByte keeps only the low eight bits, so
	 * a list needs fewer than 256 entries for the count to match; INFO, with 72, fits.
	 */
	static void strings(String... values) throws IOException {
		out.writeByte(values.length);
		for (String value : values) {
			out.writeUTF(value);
		}
	}

	/**
	 * Each value is cut to its low eight bits, so the -128 and -127 used by tile() go out as 0x80
	 * and 0x81.
	 */
	static void bytes(int... values) throws IOException {
		out.writeByte(values.length);
		for (int value : values) {
			out.writeByte(value);
		}
	}

	/**
	 * Values go out as big-endian 16-bit shorts behind the same one-byte count.
	 */
	static void shorts(int... values) throws IOException {
		out.writeByte(values.length);
		for (int value : values) {
			out.writeShort(value);
		}
	}

	/**
	 * The outer count byte gives the number of rows, and each row carries its own count byte. A
	 * row therefore holds at most 255 shorts.
	 */
	static void shortArrays(int[][] rows) throws IOException {
		out.writeByte(rows.length);
		for (int[] row : rows) {
			shorts(row);
		}
	}

	/**
	 * Same nesting as shortArrays, with byte-sized values; bags() and the map tables use it for
	 * their entries.
	 */
	static void byteArrays(int[][] rows) throws IOException {
		out.writeByte(rows.length);
		for (int[] row : rows) {
			bytes(row);
		}
	}

	// an image: a blank of flat colour, one shade per cell, each cell outlined
	static void image(int width, int height, int cellWidth, int cellHeight, int... colors) throws IOException {
		// Cells are filled row by row, left to right, cycling through colors. For example,
		// image(93, 216, 93, 24, a, b) gives nine stacked cells alternating a, b, a and so on. Any
		// strip at the right or bottom too small for a whole cell stays fully transparent, because
		// a new ARGB image starts with every pixel at alpha 0.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		int cell = 0;
		for (int y = 0; y + cellHeight <= height; y += cellHeight) {
			for (int x = 0; x + cellWidth <= width; x += cellWidth) {
				int color = colors[cell++ % colors.length];
				g.setColor(new Color(color, true));
				g.fillRect(x, y, cellWidth, cellHeight);
				// color >>> 24 is the alpha byte, so transparent cells and cells of four pixels or
				// less get no outline. new Color(color) ignores alpha, so the outline is an
				// opaque, darker shade.
				if (cellWidth > 4 && cellHeight > 4 && color >>> 24 != 0) {
					g.setColor(new Color(color).darker());
					g.drawRect(x, y, cellWidth - 1, cellHeight - 1);
				}
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		// The PNG is length-prefixed with a four-byte int, so its bytes can be told apart from
		// whatever follows in the same file.
		out.writeInt(png.size());
		out.write(png.toByteArray());
	}

	static void plain(int width, int height, int color) throws IOException {
		// A single cell covering the whole image, so one flat colour with one outline.
		image(width, height, width, height, color);
	}

	// a framed image: the frames side by side, then their rectangles
	static void framed(int color, int[][] sizes) throws IOException {
		// Frames sit side by side in one strip as wide as their sum and as tall as the tallest.
		// Shorter frames leave transparent space below them. For {{1,4},{1,6},{2,8}} the strip is
		// 4 by 8, with rectangles (0,0,1,4), (1,0,1,6) and (2,0,2,8).
		int width = 0;
		int height = 0;
		for (int[] size : sizes) {
			width += size[0];
			height = Math.max(height, size[1]);
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		int[][] rects = new int[sizes.length][];
		int x = 0;
		for (int i = 0; i < sizes.length; i++) {
			// a third number is the frame's own colour
			g.setColor(new Color(sizes[i].length > 2 ? sizes[i][2] : color, true));
			g.fillRect(x, 0, sizes[i][0], sizes[i][1]);
			rects[i] = new int[] {x, 0, sizes[i][0], sizes[i][1]};
			x += sizes[i][0];
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		out.writeInt(png.size());
		out.write(png.toByteArray());
		// The rectangles follow the PNG as x, y, width, height. y is always 0, since frames share
		// the top edge.
		shortArrays(rects);
	}

	static int[][] sizes(int count, int width, int height) {
		// Each row is its own array, so a caller can replace one entry, as sprites() does for the
		// last skill frame.
		int[][] result = new int[count][];
		for (int i = 0; i < count; i++) {
			result[i] = new int[] {width, height};
		}
		return result;
	}

	/**
	 * An animation whose action i shows frames[i] (frame, x, y, duration, ...) with effect type
	 * effects[i] and loop count loops[i].
	 */
	static void animation(int[] effects, int[] loops, int[][] frames) throws IOException {
		// Each action row becomes effect, loop, then the frame quadruples. For example, still(0)
		// with effect 0 and loop 0 becomes {0,0,0,0,0,2}. The row's length is written in a count
		// byte, so an action holds at most 63 frames.
		int[][] actions = new int[frames.length][];
		for (int i = 0; i < frames.length; i++) {
			actions[i] = new int[2 + frames[i].length];
			actions[i][0] = effects[i];
			actions[i][1] = loops[i];
			System.arraycopy(frames[i], 0, actions[i], 2, frames[i].length);
		}
		shortArrays(actions);
	}

	static int[] fill(int count, int value) {
		int[] result = new int[count];
		Arrays.fill(result, value);
		return result;
	}

	// a silent standard MIDI file: one track, a rest of four beats, then its end
	static void midi(String path) throws IOException {
		// The header chunk is six bytes long and declares format 0, one track and 480 ticks per
		// quarter note.
		begin();
		out.writeBytes("MThd");
		out.writeInt(6);
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(480);
		out.writeBytes("MTrk");
		out.writeInt(5);
		// 0x8F 0x00 is a variable-length delta of 15 × 128 = 1920 ticks, four beats at 480. It is
		// followed by the end-of-track meta event FF 2F 00, five bytes as the track length states.
		out.write(new byte[] {(byte) 0x8F, 0x00, (byte) 0xFF, 0x2F, 0x00});
		save(path);
	}

	// ---- front end ----

	static void frontEnd() throws IOException {
		begin();
		plain(120, 60, 0xFFFFFFFF);
		save("logo/0");
		begin();
		// commonUI.bin holds five images back to back with no count, so their order is the file's
		// layout.
		image(93, 216, 93, 24, 0xFF2A4A7A, 0xFF3A5A8A);
		image(48, 24, 24, 24, 0xFFE4DCB0);
		image(40, 20, 20, 20, 0xFFE4DCB0);
		plain(16, 16, 0xFF5A4A3A);
		plain(16, 16, 0xFF101820);
		save("commonUI.bin");
		begin();
		strings(INFO);
		save("str/info");
		begin();
		out.writeUTF("【操作】\r\n方向键移动，确定键（5）调查、交谈；左软键（1）打开状态菜单，右软键（3）打开系统菜单；7键乘坐坐骑。\r\n【战斗】\r\n选择攻击、技能、物品或逃跑。技能消耗体力、法力或怒气，敌人每次行动后怒气增加10点。\r\n【商店】\r\n左右键选择数量，出售的价格是买价的五分之一。\r\n【状态】\r\n在地图上按左软键打开状态菜单，可以查看属性、更换装备、使用技能和物品。同一套的五件装备全部穿上，还有套装加成。\r\n【坐骑】\r\n买下仙鹤以后，按7键起飞，可以越过一切障碍；再按7键在空地上降落。\r\n【存档】\r\n在地图上按右软键打开系统菜单，可以进入商城、存档、读档、调节音量或回到主菜单。进度保存在手机里。");
		save("str/help");
		begin();
		out.writeUTF("【关于】\r\n一款为240x320手机制作的角色扮演游戏。\r\n本版本的图片和音乐都是空白的占位素材。");
		save("str/about");
		begin();
		framed(0xFF606060, new int[][] {{32, 40}, {16, 16}, {16, 16}, {16, 16}, {24, 30}, {24, 40}, {8, 8},
				{24, 30}, {24, 30}, {16, 16}, {16, 16}, {190, 80}});
		save("splash/splash.cimg");
		begin();
		framed(0xFFB0C0FF, new int[][] {{1, 4}, {1, 6}, {2, 8}});
		save("splash/particles.cimg");
		begin();
		plain(240, 320, 0xFF30405A);
		save("cover/cover");
		begin();
		plain(12, 16, 0xFFFFCC00);
		save("cover/cursor");
		begin();
		// There are thirteen frames of four numbers each. The frame alternates between 0 and 1, x
		// steps by 20 from 0 to 240, and y lifts by 4 at i equal to 1, 5 and 9. For example, i = 5
		// gives frame 1 at (100, -4) for duration 1. Only frames 0 and 1 are named, matching the
		// two 16 by 10 frames of the sheet below.
		int[] flight = new int[13 * 4];
		for (int i = 0; i < 13; i++) {
			flight[i * 4] = i % 2;
			flight[i * 4 + 1] = 20 * i;
			flight[i * 4 + 2] = (i % 4 == 1 ? -4 : 0);
			flight[i * 4 + 3] = 1;
		}
		animation(new int[] {0}, new int[] {0}, new int[][] {flight});
		framed(0xFF202020, sizes(2, 16, 10));
		save("cover/bird");
		for (int i = 0; i < 4; i++) {
			// Four files, music 0 to 3, all the same silent track.
			midi("unnamed/music/" + i);
		}
	}

	/**
	 * Entries are used by index as well as in order; hero.bin takes its name from entry 44.
	 */
	static final String[] INFO = {
			"是否开启声音？", "已有存档，开始新游戏将覆盖原有进度，确定吗？", "音量", "大", "小", "是", "否",
			"确定", "取消", "胜败乃兵家常事", "大侠请重新来过", "逃跑成功", "逃跑失败", "正在存档……", "存档完成",
			"没有存档", "数量", "总价", "拥有", "需要*金币", "确定吗？", "现在不能使用", "不足以施展", "等级不够",
			"学费不足", "等级不够，还不能学", "已经练到最高层", "金币不足", "获得", "学会了", "升到", "级",
			"级可穿，", "的体力上限", "的法力上限", "的怒气上限", "的攻击", "的防御", "金币", "经验",
			"体力、法力、怒气都恢复了", "此物会在全部倒下时自动使用", "这里无法降落", "还没有坐骑", "凌风", "紫嫣",
			"套装效果启动", "套装效果消失", "布衣", "青铜", "精钢", "玄铁", "赤炎", "紫金", "天龙",
			"此战无法逃脱", "造成*点伤害", "恢复*点体力", "恢复*%的体力", "恢复*点法力", "恢复*%的法力",
			"恢复*点怒气", "对敌人造成*点伤害", "起死回生", "攻击提升*", "防御提升*", "脱离战斗", "单体，",
			"两个目标，", "全体，", "攻击+", "防御+"
	};

	// ---- the game's tables ----

	static void gameData() throws IOException {
		begin();
		String[] sets = {"布衣", "青铜", "精钢", "玄铁", "赤炎", "紫金", "天龙"};
		String[] slots = {"剑", "甲", "盔", "靴", "佩"};
		String[] equipNames = new String[35];
		int[] bonus = new int[35];
		int[] price = new int[35];
		// set is i / 5 and slot is i % 5. Slots 0 and 4 get 1 << 12 in the bonus and the others 2
		// << 12. Shift binds tighter than |, and + tighter than <<. So i = 7 (set 1, slot 2) gives
		// 0x2000 | 5 = 0x2005, and i = 5 gives 0x1000 | 14 = 0x100E.
		for (int i = 0; i < 35; i++) {
			int set = i / 5;
			equipNames[i] = sets[set] + slots[i % 5];
			bonus[i] = i % 5 == 0 || i % 5 == 4 ? 1 << 12 | (i % 5 == 0 ? 6 + set * 8 : 2 + set * 3)
					: 2 << 12 | 2 + set * 3;
			// For example, set 2, slot 0 costs 60 + 480 + 40 = 580. The largest, set 6, slot 0, is
			// 1540, well inside a short.
			price[i] = 60 + set * 240 + (i % 5 == 0 ? 40 : 0);
		}
		strings(equipNames);
		strings(sets);
		// Seven values, one per entry of sets.
		bytes(1, 4, 8, 12, 18, 25, 35);
		shorts(bonus);
		shorts(price);
		bytes(5, 5, 8, 8, 10, 10, 12, 12, 15, 15, 20, 20, 25, 25);
		// items: name, type (range << 4 | effect), power, price in the file (five times the shop's)
		Object[][] items = {
				{"止血草", 0x01, 50, 150}, {"金创药", 0x01, 150, 400}, {"大还丹", 0x02, 50, 1000},
				{"回气散", 0x03, 40, 200}, {"凝神丹", 0x03, 120, 500}, {"千年灵芝", 0x04, 60, 1500},
				{"怒气丸", 0x05, 50, 300}, {"火药弹", 0x06, 60, 400}, {"霹雳弹", 0x26, 80, 800},
				{"毒针", 0x06, 40, 250}, {"力量符", 0x08, 10, 600}, {"护身符", 0x09, 10, 600},
				{"金疮膏", 0x21, 100, 700}, {"雪莲", 0x02, 100, 2500}, {"人参", 0x04, 100, 2500},
				{"烈酒", 0x06, 30, 150}, {"飞刀", 0x16, 50, 500}, {"醒神香", 0x05, 100, 600},
				{"天香续命露", 0x22, 100, 5000}, {"雷火珠", 0x26, 200, 3000}, {"血竭", 0x01, 300, 900},
				{"九转还魂丹", 0x07, 0, 5000}, {"遁地符", 0x0A, 0, 500}, {"金刚符", 0x19, 20, 1500},
				{"狂战符", 0x18, 20, 1500}, {"回魂香", 0x13, 80, 800}, {"冰魄针", 0x06, 120, 1200},
				{"紫金丹", 0x03, 300, 1800}, {"还阳草", 0x01, 80, 250}, {"玉露丸", 0x03, 80, 350},
				{"铁蒺藜", 0x16, 90, 1000}, {"龙涎香", 0x04, 80, 3000}, {"风雷符", 0x26, 150, 2500},
				{"清心丹", 0x05, 80, 500}, {"灵犀丹", 0x02, 30, 600}, {"百草丹", 0x11, 120, 1400}
		};
		// The loop reads exactly 36 rows, so the items table must hold 36. A shorter table throws
		// ArrayIndexOutOfBoundsException, and extra rows are ignored.
		String[] itemNames = new String[36];
		int[] types = new int[36];
		int[] powers = new int[36];
		int[] prices = new int[36];
		for (int i = 0; i < 36; i++) {
			itemNames[i] = (String) items[i][0];
			// The literals were autoboxed into the Object table, so they unbox back as Integer.
			types[i] = (Integer) items[i][1];
			powers[i] = (Integer) items[i][2];
			prices[i] = (Integer) items[i][3];
		}
		strings(itemNames);
		bytes(types);
		shorts(powers);
		shorts(prices);
		// skills: two entries each, the base and the step per skill level
		strings("剑气", "回春术", "横扫千军", "清心诀", "烈焰", "铁壁", "狂怒", "天雷", "冰封", "万剑归宗");
		// One type byte per skill, with the same range << 4 | effect packing as items. For
		// example, 0x26 is range 2, effect 6.
		bytes(0x06, 0x01, 0x16, 0x03, 0x26, 0x09, 0x08, 0x26, 0x06, 0x26);
		shorts(20, 8, 40, 15, 25, 8, 40, 10, 30, 10, 8, 4, 8, 4, 40, 12, 60, 15, 80, 20);
		// Twenty values again, a pair per skill in the same order as the names.
		shorts(0x1006, 1, 0x1008, 2, 0x100A, 2, 0x2014, 0, 0x1010, 2, 0x100C, 1, 0x100C, 1, 0x1014, 2, 0x1018, 2,
				0x2032, 0);
		bytes(1, 2, 1, 2, 5, 3, 10, 3, 15, 3, 20, 3, 25, 3, 30, 3, 35, 3, 40, 3);
		shorts(100, 80, 100, 80, 200, 100, 250, 120, 300, 150, 300, 150, 300, 150, 400, 200, 500, 250, 800, 300);
		save("data.bin");

		// other.bin, like commonUI.bin, is images back to back with no count.
		begin();
		plain(16, 16, 0xFFA0602A);
		image(200, 71, 50, 71, 0xFFC8A878, 0xFFB89868, 0xFFA88858, 0xFF987848);
		plain(160, 120, 0xFF401010);
		plain(16, 16, 0xFF808080);
		image(56, 14, 14, 14, 0xFFFFFFFF);
		image(90, 18, 18, 18, 0xFF9A8A6A);
		image(90, 18, 18, 18, 0xFFE0C040);
		save("other.bin");

		begin();
		image(108, 24, 54, 24, 0xFFE0DAB8);
		image(312, 24, 52, 24, 0xFFE0DAB8);
		image(228, 17, 38, 17, 0xFFE0DAB8);
		// 110 wide with 11-wide cells gives ten cells; the 121-wide strip below gives eleven.
		image(110, 13, 11, 13, 0xFFFFFFFF);
		image(121, 16, 11, 16, 0xFFFFFFFF);
		for (int i = 0; i < 3; i++) {
			// Three identical strips of thirteen 7-wide cells.
			image(91, 10, 7, 10, 0xFFFFFFFF);
		}
		save("string.bin");

		begin();
		framed(0xFFE0DAB8, new int[][] {{14, 12}, {14, 12}, {14, 12}, {14, 12}, {84, 8, 0}, {16, 16}, {16, 16},
				{36, 16}, {36, 16}, {30, 16}, {30, 16}, {30, 16}, {30, 16}, {30, 16}, {50, 14}, {40, 14}});
		save("ui.cimg");
		begin();
		plain(240, 160, 0xFF506070);
		save("cg");

		begin();
		// Entry 44 of INFO is the same name that map/1 uses for the hero.
		out.writeUTF(INFO[44]);
		out.writeShort(1);
		out.writeInt(0);
		out.writeByte(2);
		out.writeByte(0);
		out.writeByte(1);
		for (int stat : new int[] {100, 72, 0, 100, 72, 100, 20, 10}) {
			out.writeShort(stat);
		}
		save("hero/hero.bin");

		begin();
		// Eight bytes each, one per purchase named in the second string list below.
		bytes(1, 1, 2, 2, 1, 1, 1, 3);
		bytes(3, 99, 2, 2, 99, 1, 1, 99);
		strings("商城", "正在发送……", "购买成功", "发送失败", "已发送*条", "还需发送*条", "购买成功！", "效果如下：",
				"发送", "返回", "已达购买上限");
		// Eight names, then eight descriptions, then eight result lines: 24 strings in the same
		// order.
		strings("经验加倍", "立即升级", "突破等级", "技能突破", "金币大礼包", "仙鹤坐骑", "通行令", "原地复活",
				"战斗所得经验翻倍，可叠加。", "主角立即提升一级。", "等级上限提高35级。", "技能等级上限提高3级。",
				"立即获得大量金币。", "获得仙鹤，按7键即可飞行。", "获得通行令，可以自由往返各地。", "全体复活并恢复全部状态。",
				"现在战斗经验为*倍。", "主角提升了一级。", "等级上限提高了。", "技能上限提高了。", "获得*金币。", "获得了仙鹤。",
				"获得了通行令。", "全体复活了。");
		save("sdata.bin");
		begin();
		// Two UTF strings in the order TextPack.load reads them: number first, then message.
		out.writeUTF("10669999");
		out.writeUTF("GAME");
		save("s");
	}

	// ---- sprites and effects ----

	static int[] still(int frame) {
		// One frame at offset (0, 0), held for duration 2.
		return new int[] {frame, 0, 0, 2};
	}

	static int[] cycle(int first, int count, int duration) {
		// Frames first to first + count - 1, each at offset 0 with the same duration. For example,
		// cycle(6, 2, 2) gives {6,0,0,2,7,0,0,2}.
		int[] result = new int[count * 4];
		for (int i = 0; i < count; i++) {
			result[i * 4] = first + i;
			result[i * 4 + 3] = duration;
		}
		return result;
	}

	static void sprites() throws IOException {
		// people on the map: walking 0-3 and flying 4-7, two frames each
		int[] colors = {0xFF3060C0, 0xFF40A040, 0xFFC08030, 0xFF808080, 0xFF8040A0, 0xFFE0E0E0, 0xFFC04040,
				0xFF40C0C0};
		// One file per colour, actor/0 to actor/7.
		for (int id = 0; id < colors.length; id++) {
			begin();
			int[][] actions = new int[8][];
			for (int i = 0; i < 8; i++) {
				// Action i uses frames 2i and 2i + 1. Eight actions therefore need the sixteen
				// frames given to framed below.
				actions[i] = cycle(i * 2, 2, 2);
				if (i >= 4) {
					// Positions 2 and 6 are the y offsets of the two quadruples, so the flying
					// actions 4 to 7 draw 12 pixels higher. For example, i = 5 gives
					// {10,0,-12,2,11,0,-12,2}.
					actions[i][2] = actions[i][6] = -12;
				}
			}
			animation(new int[8], new int[8], actions);
			framed(colors[id], sizes(16, 20, 28));
			save("actor/" + id);
		}
		// battle sprites: poses 0 stand, 1 attack (once), 2 hurt, 3-4 unused, 5 dead
		int[][] poses = {still(0), {1, -8, 0, 2, 2, -16, 0, 2, 1, -8, 0, 2}, still(3), still(0), still(0), still(4)};
		int[] poseLoops = {0, 1, 0, 0, 0, 0};
		begin();
		animation(new int[6], poseLoops, poses);
		// The pose table is shared by hero/0, enemy/0 and enemy/1, so each sheet has exactly five
		// frames for indices 0 to 4.
		framed(0xFF3060C0, new int[][] {{24, 40}, {28, 40}, {32, 40}, {24, 38}, {40, 16}});
		save("hero/0");
		begin();
		animation(new int[6], poseLoops, poses);
		framed(0xFF806040, new int[][] {{32, 32}, {34, 32}, {36, 32}, {30, 30}, {40, 14}});
		save("enemy/0");
		begin();
		animation(new int[6], poseLoops, poses);
		framed(0xFF406040, new int[][] {{48, 56}, {50, 56}, {52, 56}, {46, 52}, {56, 20}});
		// the enemy of a scripted battle of type 1
		out.writeUTF("山大王");
		// The fields after the name follow the layout enemy() writes: type id, level, experience,
		// gold, five stats, the special bytes and the skill name. Here that layout is written out
		// by hand after the sprite.
		out.writeShort(3);
		out.writeByte(6);
		out.writeShort(120);
		out.writeShort(150);
		for (int stat : new int[] {200, 0, 0, 24, 10}) {
			out.writeShort(stat);
		}
		bytes(30, 3);
		out.writeUTF("旋风斩");
		save("enemy/1");
		// skill effects: skills 0-9 (7 also items and revival), enemy specials 10-18, 19 after type 9
		begin();
		int[][] effects = new int[20][];
		int[] effectTypes = new int[20];
		for (int i = 0; i < 20; i++) {
			// Action i starts at frame 4i, so the twenty actions use frames 0 to 79. The % 96
			// changes nothing below i = 24.
			effects[i] = cycle(i * 4 % 96, 4, 1);
		}
		// The other seventeen actions keep effect type 0, and fill gives all twenty a loop count
		// of 1.
		effectTypes[4] = 1;
		effectTypes[8] = 3;
		effectTypes[9] = 9;
		animation(effectTypes, fill(20, 1), effects);
		int[][] frameSizes = sizes(99, 32, 32);
		// The last of the 99 frames is replaced by a small 3 by 6 rectangle. All the others stay
		// 32 by 32.
		frameSizes[98] = new int[] {3, 6};
		framed(0x80FFFF80, frameSizes);
		save("unnamed/skill/skill");
		begin();
		// Two actions of three frames, 0 to 2 and 3 to 5, over a sheet of six.
		animation(new int[2], new int[] {1, 1}, new int[][] {cycle(0, 3, 1), cycle(3, 3, 1)});
		framed(0xC0FFFFFF, sizes(6, 24, 24));
		save("unnamed/skill/attack");
		begin();
		animation(new int[1], new int[] {1}, new int[][] {cycle(0, 4, 1)});
		framed(0x80FF4040, new int[][] {{40, 40}, {32, 32}, {24, 24}, {16, 16}});
		save("unnamed/skill/dead");
		begin();
		animation(new int[1], new int[1], new int[][] {cycle(0, 4, 1)});
		framed(0xFFFFE060, sizes(4, 40, 40));
		save("anim/0");
		begin();
		animation(new int[1], new int[1], new int[][] {cycle(0, 2, 3)});
		framed(0xFF80C0FF, new int[][] {{16, 24}, {16, 20}});
		save("map/a0");
		begin();
		framed(0xFFFFFFFF, new int[][] {{2, 10}, {2, 8}, {1, 6}});
		save("weather/1.cimg");
	}

	// ---- maps ----

	// tiles: 1 grass, 2 road, 3 water, 4 floor, 5 tree, 6 wall, 7 roof, 8 field grass, 9 rock
	static final int[] TILE_COLORS = {0xFF4A8A3A, 0xFFB89A6A, 0xFF3A6AB0, 0xFF8A7A6A, 0xFF2A5A2A, 0xFF8A5A3A,
			0xFF9A3A2A, 0xFF6A9A4A, 0xFF707070};

	/**
	 * One character a tile: ground, building and event codes. Letters of the legend not below are
	 * event bag tiles: 'a' runs bag 1, 'b' bag 2 and so on.
	 */
	static int[] tile(char c) {
		// Each result gives the byte for the ground, building and event layers, in that order. The
		// default case maps 'a' to event 2, 'b' to 3 and so on. '>' and '<' both give event code
		// 32.
		switch (c) {
			case '.': return new int[] {1, 0, 0};
			case ';': return new int[] {8, 0, 0};
			case ',': return new int[] {2, 0, 0};
			case '~': return new int[] {3, 0, -128};
			case 'T': return new int[] {1, 5, -128};
			case 'W': return new int[] {4, 6, -128};
			case 'R': return new int[] {4, 7, -128};
			case 'O': return new int[] {8, 9, -128};
			case 'C': return new int[] {2, -127, 64};
			case 'F': return new int[] {2, -1, -128};
			case '*': return new int[] {2, -126, 0};
			case 'o': return new int[] {2, -125, 0};
			case 'q': return new int[] {2, -124, 0};
			case '>': return new int[] {2, 0, 32};
			case '<': return new int[] {2, 0, 32};
			case '@': return new int[] {2, -125, 33};
			default: return new int[] {2, 0, c - 'a' + 2};
		}
	}

	/**
	 * Height and width are written first. Width comes from the first row, so every row needs the
	 * same length. Then come three whole planes, each in row-major order: all ground bytes, then
	 * all buildings, then all events. A 24 by 20 map thus writes 3 × 480 bytes.
	 */
	static void layers(String[] rows) throws IOException {
		out.writeByte(rows.length);
		out.writeByte(rows[0].length());
		for (int layer = 0; layer < 3; layer++) {
			for (String row : rows) {
				for (char c : row.toCharArray()) {
					out.writeByte(tile(c)[layer]);
				}
			}
		}
	}

	static void tileset(String path) throws IOException {
		// Nine 16 by 16 cells, one per TILE_COLORS entry, in list order.
		begin();
		image(144, 16, 16, 16, TILE_COLORS);
		save(path);
	}

	static void battleGround(String path, int ground, int edge) throws IOException {
		// 300 ground bytes, then 300 edge-plane bytes. i / 15 < 4 holds for i below 60, so with
		// fifteen per row only the first four rows carry the edge value.
		begin();
		for (int i = 0; i < 300; i++) {
			out.writeByte(ground);
		}
		for (int i = 0; i < 300; i++) {
			out.writeByte(i / 15 < 4 ? edge : 0);
		}
		save(path);
	}

	// event bags: per bag its entries, each two header bytes and the commands
	static void bags(int[][]... bags) throws IOException {
		// The bag count comes first. Each bag is then a byteArrays list of entries: two header
		// bytes followed by commands.
		out.writeByte(bags.length);
		for (int[][] entries : bags) {
			byteArrays(entries);
		}
	}

	static int[] cat(int[]... parts) {
		// Concatenates its parts in argument order into one new array.
		int length = 0;
		for (int[] part : parts) {
			length += part.length;
		}
		int[] result = new int[length];
		int at = 0;
		for (int[] part : parts) {
			System.arraycopy(part, 0, result, at, part.length);
			at += part.length;
		}
		return result;
	}

	// map settings: tileset, battle background, weather, then the enemy types and the drop table
	static void settings(int tileset, int battleBackground, int weather) throws IOException {
		// Only the three bytes go out here. Callers write the enemy count, enemy records and drop
		// table straight after.
		out.writeByte(tileset);
		out.writeByte(battleBackground);
		out.writeByte(weather);
	}

	static void enemy(String name, int typeId, int level, int exp, int gold, int[] stats, int[] special,
			String skillName) throws IOException {
		// The record layout is name, type id, level, experience, gold, one short per stat, a
		// counted list of special bytes, then the skill name.
		out.writeUTF(name);
		out.writeShort(typeId);
		out.writeByte(level);
		out.writeShort(exp);
		out.writeShort(gold);
		for (int stat : stats) {
			out.writeShort(stat);
		}
		bytes(special);
		out.writeUTF(skillName);
	}

	static void map1() throws IOException {
		begin();
		layers(new String[] {
				"TTTTTTTTTTTTTTTTTTTT",
				"T..................T",
				"T.RRRR......RRRR...T",
				"T.WWWW......WWWW...T",
				"T..,,........,,....T",
				"T..,,,,,,,,,,,,,...T",
				"T.......,,,........T",
				"T...~~..,F,..~~....T",
				"T...~~..,,,..~~....T",
				"T.......,,,........T",
				"T..C....,,,....@...T",
				"T.......,,,........T",
				"T.......,,,...*....T",
				"T...RRR.,,,.RRR....T",
				"T...WWW.,,,.WWW....T",
				"T.......,,,........T",
				"T..o....,,,....q...T",
				"T.......,,,........T",
				"T.......,,,........T",
				"T.......,,,........T",
				"T.......,,,........T",
				"T.......,,,........T",
				"T.......,,,........T",
				"TTTTTTTT>>>TTTTTTTTT"});
		// One animation name, matching the map/a0 file written by sprites().
		strings("a0");
		// talk tile 64: the chest gives an item and gold
		byteArrays(new int[][] {{21, 1, 24, 50}});
		// touch tiles: 32 the road south to the field, 33 the ring that sends the hero to one of two places
		byteArrays(new int[][] {{30, 2, 22, 31, 2, 4, 9, 1}, {32, 1, 12, 4, 1, 1, 18, 16, 0}});
		// opcode 40: sprite, event bag, row, column
		int[] people = {40, 1, 1, 9, 6, 40, 2, 2, 6, 3, 40, 3, 3, 6, 14, 40, 4, 4, 15, 5, 40, 5, 5, 15, 12, 40, 6,
				6, 11, 12};
		int[] opening = {40, 7, 0, 20, 9, 43, 0, 12, 9, 1, 51, 0, 14, 1, 12, 4, 1, 1, 1, 42, 7, 14, 9, 4, 3, 1, 7,
				0, 2, 2, 3, 0, 1, 0, 4, 11, 2, 6, 0, 2, 2, 5, 24, 100, 24, 100, 24, 100, 42, 7, 20, 9, 6, 41, 7, 44, 4,
				5, 4, 45, 3, 2, 13, 1, 2, 6, 0};
		// Seven bags: bag 0 for the map, then bags 1 to 6 for the people placed above. Both
		// entries of bag 0 place the same six people but carry different header bytes.
		bags(new int[][] {cat(new int[] {1, 2}, people, opening), cat(new int[] {0, 0}, people, new int[] {2, 6, 0})},
				new int[][] {{0, 0, 48, 2, 1, 0, 3, 8, 7, 38, 2}, {99, 0, 3, 2, 1, 0, 3, 8, 9}, {99, 0, 7, 23}},
				new int[][] {{0, 0, 0, 4, 10, 11, 46, 1}},
				new int[][] {{0, 0, 0, 4, 12, 13, 46, 0}},
				new int[][] {{0, 0, 0, 4, 14, 15, 46, 10}},
				new int[][] {{0, 0, 0, 4, 16, 17, 10, 0, 25}},
				new int[][] {{0, 0, 49, 0, 4, 18, 19, 47, 1, 1, 50, 0, 4, 18, 20}, {99, 0, 0, 4, 18, 21}});
		// Twenty-four strings, the map's own text table.
		strings("凌风", "第一章　青石镇", "村长", "凌风，山里的山大王又下山抢东西了，镇上的人都不敢出门。", "我去把他赶走！",
				"好孩子。这些盘缠你拿着，先去镇上置办些东西。", "青石镇", "出镇往南就是野外，野兽和山贼很多，路上小心。", "镇民",
				"听说你打败了山大王，真了不起！", "掌柜", "客官要买点什么？", "铁匠", "好铁打好剑，看看吧。", "武师",
				"想学功夫？交了学费就教你。", "郎中", "来，我给你治治伤。", "驯鹤人", "这只仙鹤五百金币卖给你，要吗？",
				"仙鹤是你的了，按7键就能飞。", "钱不够的话，下次再来吧。", "先去和村长说说话吧。", "小心！");
		// Tileset 1 and background 1, the same numbers as map/1.img and map/b1 written at the end
		// of this method.
		settings(1, 1, 0);
		// No enemy types on this map, so bytes() then writes only a zero count for the drop table.
		out.writeByte(0);
		bytes();
		save("map/1");
		tileset("map/1.img");
		battleGround("map/b1", 1, 5);
	}

	static void map2() throws IOException {
		begin();
		layers(new String[] {
				"TTTTTTTTTTTTTTTTTTTT",
				"T;;;;;;;;,,,;;;;;;;T",
				"T;;;;;;;;<<<;;;;;;;T",
				"T;;;;;;;;,,,;;;;;;;T",
				"T;;;O;;;;,,,;;;;O;;T",
				"T;;;;;;;;,,,;;;;;;;T",
				"T;;;;;;;;;,,;;;;;;;T",
				"T;;;;;;;;;,,;;;;;;;T",
				"T;;OO;;;;;,,;;;;;;;T",
				"T;;;;;;;;;,,;;;;;;;T",
				"T;;;;;;;;,,;;;;;OO;T",
				"T;;;;;;;;,,;;;;;;;;T",
				"T;;;;;;;;,,;;;;;;;;T",
				"T;;;;;;;;,,,;;;;;;;T",
				"T;;;;O;;;;,,;;;;;;;T",
				"T;;;;;;;;;,,;;;;;;;T",
				"T;;;;;;;;,,,;;;O;;;T",
				"T;;;;;;;;,,,;;;;;;;T",
				"T;;;;;;;;,a,;;;;;;;T",
				"T;;;;;;;;,,,;;;;;;;T",
				"T;;;;;;;;;;;;;;;;;;T",
				"T;;;;;;;;;;;;;;;;;;T",
				"T;;;;;;;;;;;;;;;;;;T",
				"TTTTTTTTTTTTTTTTTTTT"});
		// No animation names and no talk tiles on this map; each list is just a zero count.
		strings();
		byteArrays(new int[0][]);
		// touch tile 32: back to the town (held back until SMS item 6 is bought)
		byteArrays(new int[][] {{31, 1, 21, 9, 0}});
		// bag 1, tile 'a': the bandit chief, once, while mainEventIndex is 2
		bags(new int[][] {{0, 0, 2, 0, 0}},
				new int[][] {{2, 3, 0, 0, 1, 2, 11, 3, 8, 35, 36, 37, 1, 1, 0, 0, 0, 0, 1, 3, 9, 0, 18, 10, 23, 5, 22,
						6, 20, 0, 1, 52, 15, 6, 4, 4, 5, 1, 0, 1, 6, 7, 99, 7}});
		strings("野外", "山大王", "哪来的毛头小子，敢管老子的闲事！", "好……好厉害，我再也不敢了！",
				"青石镇/重归太平/全剧终", "多谢游玩", "凌风", "山贼走了，青石镇的人们又能安心过日子了。");
		settings(2, 2, 1);
		// The count of enemy records that follow, three.
		out.writeByte(3);
		enemy("野狼", 1, 2, 15, 12, new int[] {40, 0, 0, 14, 4}, new int[] {25, 1}, "撕咬");
		enemy("山贼", 2, 3, 22, 20, new int[] {50, 0, 0, 16, 6}, new int[] {20, 2}, "乱砍");
		// An empty special list writes only its zero count.
		enemy("树妖", 256, 4, 30, 0, new int[] {60, 0, 0, 15, 8}, new int[0], "");
		bytes(10, 1, 4, 7, 2, 22, 6, 2);
		save("map/2");
		tileset("map/2.img");
		// Ground 8 and edge 9, both ids from the tile legend above.
		battleGround("map/b2", 8, 9);
	}
}
