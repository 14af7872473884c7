/*
 * Checks Hero's arithmetic on a hero read from /hero/hero.bin and on hand-built enemies: damage,
 * death and revival, effects, costs, experience and levels, the level cap, the save round trip,
 * and enemies built from a type. Each test reads a fresh hero and first clears smsBought[2], which
 * the level cap test sets.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class HeroTest {

	Hero hero;

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
	}

	@Before
	public void readHero() throws Exception {
		BattleScene.smsBought[2] = 0;
		MainCanvas.openResource("/hero/hero.bin");
		hero = new Hero();
		hero.read(MainCanvas.dataStream);
		MainCanvas.closeResource();
		hero.sprite = new BirdActor("/hero/0");
	}

	/**
	 * The enemy's maxStats are HP, MP, SP, attack and defence, the order these tests index, and it
	 * starts with 50 HP.
	 */
	Hero enemy(int attack, int defence) {
		Hero enemy = new Hero();
		enemy.maxStats = new int[] {50, 0, 0, attack, defence};
		enemy.stats = new int[] {50, 0, 0};
		enemy.sprite = new BirdActor("/enemy/0");
		return enemy;
	}

	@Test
	public void damageIsAttackAndPowerLessHalfTheDefenceAndAtLeastOne() {
		Hero wolf = enemy(18, 6);
		// Damage is attack plus power less half the defence, at least 1. The hero's 20 attack
		// against defence 6 takes 17, and with power 25 it takes 42. An attack of 1 against the
		// hero still takes 1, from 100 to 99. The attack sets status 1 until six sprite paints
		// finish the action.
		hero.attack(wolf);
		assertEquals(50 - (20 - 3), wolf.stats[0]);
		assertEquals(1, hero.status);
		assertFalse(hero.actionDone());
		for (int i = 0; i < 6; i++) {
			hero.sprite.paint();
		}
		assertTrue(hero.actionDone());
		wolf.stats[0] = 50;
		hero.skillAttack(wolf, 25);
		assertEquals(50 - (20 + 25 - 3), wolf.stats[0]);
		enemy(1, 40).attack(hero);
		assertEquals(99, hero.stats[0]);
	}

	@Test
	public void noHpMeansDeadUntilRevived() {
		Hero wolf = enemy(18, 6);
		// 5 HP less 17 stops at 0, and resetPose then gives POSE_DEAD. EFFECT_REVIVE with an
		// amount of 0 restores the full 50 HP.
		wolf.stats[0] = 5;
		hero.attack(wolf);
		assertEquals(0, wolf.stats[0]);
		wolf.resetPose();
		assertEquals(Hero.POSE_DEAD, wolf.status);
		wolf.applyEffect(0, BattleScene.EFFECT_REVIVE);
		assertEquals(50, wolf.stats[0]);
		wolf.resetPose();
		assertEquals(0, wolf.status);
	}

	@Test
	public void effectsHealByAmountOrPercentWithinTheMaximum() {
		hero.stats = new int[] {10, 10, 10};
		// previewEffect returns the new stats without changing the hero. 50 percent MP adds 36,
		// half of a maximum of 72. Heals and damage are clamped to 0 and the maximum, so 500 SP
		// stops at 100. The ups add to maxStats[3] and [4], from 20 and 10.
		int[] preview = hero.previewEffect(50, BattleScene.EFFECT_HEAL_HP);
		assertArrayEquals(new int[] {60, 10, 10}, preview);
		assertEquals(10, hero.stats[0]);
		hero.applyEffect(50, BattleScene.EFFECT_MP_PERCENT);
		assertEquals(10 + 36, hero.stats[1]);
		hero.applyEffect(500, BattleScene.EFFECT_HEAL_SP);
		assertEquals(100, hero.stats[2]);
		hero.applyEffect(500, BattleScene.EFFECT_DAMAGE);
		assertEquals(0, hero.stats[0]);
		hero.applyEffect(7, BattleScene.EFFECT_ATTACK_UP);
		hero.applyEffect(3, BattleScene.EFFECT_DEFENSE_UP);
		assertEquals(27, hero.maxStats[3]);
		assertEquals(13, hero.maxStats[4]);
		assertEquals(0, hero.stats[0]);
	}

	@Test
	public void costsArePaidFromTheStatInTheirTopNibble() {
		// The top nibble picks the stat and the low twelve bits the amount. 0x1008 is 8 MP,
		// affordable with 8, and 0x2032 is 50 SP, more than 40. Paying 0x2014 takes 20 SP, and
		// 0x000A takes 10 HP, from 30 to 20.
		hero.stats = new int[] {30, 8, 40};
		assertTrue(hero.canAfford((short) 0x1008));
		assertFalse(hero.canAfford((short) 0x1009));
		assertFalse(hero.canAfford((short) 0x2032));
		hero.payCost((short) 0x2014);
		assertArrayEquals(new int[] {30, 8, 20}, hero.stats);
		hero.payCost((short) 0x000A);
		assertEquals(20, hero.stats[0]);
	}

	@Test
	public void experienceRaisesLevelsAndEveryFifthTeachesASkill() {
		// 30 experience reaches level 2 with 0 left over, giving 130 max HP, 84 MP and base stats
		// 24 and 12. Adding 60, 110 and 180 more reaches level 5 with skills 0, 1 and 2.
		// Experience equal to expToLevel levels up even on addExp(0).
		assertEquals(30, hero.expToLevel());
		assertEquals(0, hero.addExp(29));
		assertEquals(1, hero.addExp(1));
		assertEquals(2, hero.level);
		assertEquals(0, hero.exp);
		assertEquals(130, hero.maxStats[0]);
		assertEquals(84, hero.stats[1]);
		assertArrayEquals(new int[] {24, 12}, hero.baseStats());
		assertEquals(2, hero.addExp(60 + 110 + 180));
		assertEquals(5, hero.level);
		assertArrayEquals(new byte[] {0, 1, 2}, hero.skills);
		hero.exp = hero.expToLevel();
		assertEquals(1, hero.addExp(0));
		assertEquals(6, hero.level);
	}

	@Test
	public void levelsStopAtTheCapThatSmsItemTwoRaises() {
		// From level 44, any amount of experience stops at 45. Once smsBought[2] is set, addExp(0)
		// lets the stored experience carry the hero to 80, with ten skills by then.
		hero.level = 44;
		hero.addExp(10000000);
		assertEquals(45, hero.level);
		BattleScene.smsBought[2] = 1;
		hero.addExp(0);
		assertEquals(80, hero.level);
		assertEquals(10, hero.skills.length);
	}

	@Test
	public void theSaveHoldsTheHeroAsHeroBinDoes() throws Exception {
		// write and read share hero.bin's layout, so a levelled hero comes back field by field.
		hero.addExp(100);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		hero.write(new DataOutputStream(bytes));
		Hero copy = new Hero();
		copy.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(hero.name, copy.name);
		assertEquals(hero.level, copy.level);
		assertEquals(hero.exp, copy.exp);
		assertArrayEquals(hero.skills, copy.skills);
		assertArrayEquals(hero.stats, copy.stats);
		assertArrayEquals(hero.maxStats, copy.maxStats);
	}

	@Test
	public void enemiesComeFromTheirTypeFull() {
		Hero boss = new Hero();
		// init(1) builds enemy 1 from type 3 at its full 200 HP. copy comes back at that full HP
		// and shares the frames but not the sprite.
		boss.init(1);
		assertEquals(3, boss.typeId);
		assertEquals(200, boss.stats[0]);
		assertArrayEquals(new byte[] {30, 3}, boss.skills);
		boss.stats[0] = 1;
		Hero again = boss.copy();
		assertEquals(200, again.stats[0]);
		assertSame(boss.sprite.frames, again.sprite.frames);
		assertNotSame(boss.sprite, again.sprite);
		assertEquals("\u5c71\u5927\u738b", again.name);
	}
}
