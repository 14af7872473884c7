package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A fighter: the player's hero or an enemy. stats are the current HP, MP and SP; maxStats their
 * maxima, then attack and defence. status is the pose of the battle sprite: 0 standing, 1
 * attacking, 2 hurt, 5 dead.
 */
public class Hero {

	static final byte POSE_STAND = 0;
	static final byte POSE_ATTACK = 1;
	static final byte POSE_DEAD = 5;
	// a new skill every SKILL_LEVELS levels
	static final int SKILL_LEVELS = 5;
	String name;
	int level;
	int exp;
	int gold;
	int typeId;
	byte[] skills;
	String skillName;
	int[] stats = new int[3];
	int[] maxStats = new int[5];
	int status;
	boolean selected;
	int screenX;
	int screenY;
	int shakeX;
	BirdActor sprite;

	/**
	 * Layout of hero.bin and of the save: name, level (short), experience (int), the skill ids (a
	 * byte count, then the ids), HP, MP and SP, then their maxima, attack and defence (shorts).
	 */
	void read(DataInputStream in) throws IOException {
		name = in.readUTF();
		level = in.readShort();
		exp = in.readInt();
		skills = new byte[in.readByte()];
		in.readFully(skills);
		for (int i = 0; i < 3; i++) {
			stats[i] = in.readShort();
		}
		for (int i = 0; i < 5; i++) {
			maxStats[i] = in.readShort();
		}
	}

	void write(DataOutputStream out) throws IOException {
		out.writeUTF(name);
		out.writeShort(level);
		out.writeInt(exp);
		out.writeByte(skills.length);
		out.write(skills);
		for (int i = 0; i < 3; i++) {
			out.writeShort(stats[i]);
		}
		for (int i = 0; i < 5; i++) {
			out.writeShort(maxStats[i]);
		}
	}

	/**
	 * An enemy type: name, type id (short), level (byte), experience and gold it gives (shorts),
	 * maximum HP, MP, SP, attack and defence (shorts), its special {chance %, power / 10} (a byte
	 * count, 0 for none, then the bytes) and the special's name.
	 */
	void readType() throws IOException {
		DataInputStream in = MainCanvas.dataStream;
		name = in.readUTF();
		typeId = in.readShort();
		level = in.readByte();
		exp = in.readShort();
		gold = in.readShort();
		for (int i = 0; i < 5; i++) {
			maxStats[i] = in.readShort();
		}
		skills = MainCanvas.readByteArray();
		if (skills.length == 0) {
			skills = null;
		}
		skillName = in.readUTF();
	}

	// 按类型生成新的敌人，动画帧共用
	Hero copy() {
		Hero enemy = new Hero();
		enemy.name = name;
		enemy.typeId = typeId;
		enemy.level = level;
		enemy.exp = exp;
		enemy.gold = gold;
		enemy.skills = skills;
		enemy.skillName = skillName;
		System.arraycopy(maxStats, 0, enemy.maxStats, 0, 5);
		enemy.sprite = new BirdActor();
		enemy.sprite.actions = sprite.actions;
		enemy.sprite.frames = sprite.frames;
		enemy.fullStats();
		return enemy;
	}

	/**
	 * The enemy of a scripted battle: "/enemy/" + type holds its sprite, then its type record.
	 */
	void init(int type) {
		try {
			MainCanvas.openResource("/enemy/" + type);
			sprite = new BirdActor();
			sprite.readActions();
			sprite.frames = new FrameImage();
			readType();
			MainCanvas.closeResource();
		} catch (IOException e) {
			throw new RuntimeException("/enemy/" + type);
		}
		fullStats();
	}

	private void fullStats() {
		System.arraycopy(maxStats, 0, stats, 0, 3);
		setPose(POSE_STAND);
	}

	// 升到下一级所需经验
	int expToLevel() {
		return level * level * 10 + 20;
	}

	/**
	 * Adds experience and takes the levels it reaches, up to 45 plus 35 for each SMS item 2
	 * bought. A level raises maximum HP by 30 and MP by 12 and fills both; every fifth level
	 * teaches the next skill. Returns 0, 1 when a level was gained, or 2 when a skill was learned
	 * too (appended to skills).
	 */
	byte addExp(int amount) {
		byte result = 0;
		exp += amount;
		while (level < 45 + BattleScene.smsBought[2] * 35 && exp >= expToLevel()) {
			exp -= expToLevel();
			level++;
			stats[0] = maxStats[0] += 30;
			stats[1] = maxStats[1] += 12;
			if (result == 0) {
				result = 1;
			}
			if (level % SKILL_LEVELS == 0 && skills.length < 10) {
				byte[] learned = new byte[skills.length + 1];
				System.arraycopy(skills, 0, learned, 0, skills.length);
				learned[skills.length] = (byte) skills.length;
				skills = learned;
				result = 2;
			}
		}
		return result;
	}

	// 当前等级的攻击、防御（未计装备）
	int[] baseStats() {
		return new int[] {
				level * 4 + 16, level * 2 + 8
		};
	}

	/**
	 * HP, MP and SP after the effect, each kept within 0 and its maximum. Kinds 1-6 heal HP, MP
	 * and SP in pairs: the first by the amount, the second by that percent of the maximum.
	 */
	int[] previewEffect(int amount, int kind) {
		int[] result = new int[3];
		System.arraycopy(stats, 0, result, 0, 3);
		if (kind == BattleScene.EFFECT_DAMAGE) {
			result[0] -= amount;
		} else if (kind == BattleScene.EFFECT_REVIVE) {
			result[0] = maxStats[0];
		} else if (kind < BattleScene.EFFECT_REVIVE) {
			int stat = (kind - 1) >> 1;
			result[stat] += (kind & 1) == 1 ? amount : maxStats[stat] * amount / 100;
		}
		for (int i = 0; i < 3; i++) {
			result[i] = Math.max(0, Math.min(result[i], maxStats[i]));
		}
		return result;
	}

	void applyEffect(int amount, int kind) {
		if (kind == BattleScene.EFFECT_ATTACK_UP || kind == BattleScene.EFFECT_DEFENSE_UP) {
			maxStats[3 + kind - BattleScene.EFFECT_ATTACK_UP] += amount;
		}
		System.arraycopy(previewEffect(amount, kind), 0, stats, 0, 3);
	}

	// 消耗：高4位为种类（0体力 1法力 2怒气），其余为数值
	boolean canAfford(short cost) {
		return stats[cost >> 12 & 0xf] >= (cost & 0xfff);
	}

	void payCost(short cost) {
		stats[cost >> 12 & 0xf] -= cost & 0xfff;
	}

	void attack(Hero target) {
		skillAttack(target, 0);
	}

	// 伤害 = 攻击 + 威力 - 对方防御 / 2，至少 1
	void skillAttack(Hero target, int power) {
		setPose(POSE_ATTACK);
		target.applyEffect(Math.max(1, maxStats[3] + power - target.maxStats[4] / 2), BattleScene.EFFECT_DAMAGE);
	}

	boolean actionDone() {
		return status != POSE_ATTACK || !sprite.playing;
	}

	void setPose(byte pose) {
		status = pose;
		sprite.setAction(pose);
	}

	// 站立，没有体力时倒地
	void resetPose() {
		setPose(stats[0] == 0 ? POSE_DEAD : POSE_STAND);
	}

	void placeAt(int[] position) {
		screenX = position[0];
		screenY = position[1];
	}

	void render() {
		sprite.setPosition(screenX + shakeX, screenY);
		sprite.paint();
		if (selected) {
			MainCanvas.drawPulseRing(screenX, screenY, 20);
		}
		selected = false;
		shakeX = 0;
	}

	// 受击抖动，下一次绘制时生效
	void shake(int pixels) {
		shakeX = MainCanvas.frameCount % 2 == 0 ? pixels : -pixels;
	}

	String statText(int stat) {
		return new StringBuffer().append(stats[stat]).append("/").append(maxStats[stat]).toString();
	}
}
