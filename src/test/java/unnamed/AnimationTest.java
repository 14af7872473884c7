/*
 * Steps BirdActor.paint one tick at a time and drives Actor's movement calls, then checks their
 * fields. Setup starts the emulated phone once and aims MainCanvas.graphics at an off-screen
 * 240x320 image, because paint draws through that static Graphics.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** BirdActor's timing and looping, and Actor's steps, boxes and overlaps. */
public class AnimationTest {

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
		MainCanvas.graphics = Image.createImage(240, 320).getGraphics();
	}

	// action 0: endless, frames 0 and 1 of two ticks each; action 1: type 9, once, frame 2 then 3
	static BirdActor twoActions() {
		BirdActor anim = new BirdActor();
		// A row is two header shorts, then four shorts a frame, so paint reads frame f from index
		// 2 + 4f.
		anim.actions = new short[][] {{0, 0, 0, 0, 0, 2, 1, 0, 0, 2}, {9, 1, 2, 0, 0, 1, 3, 5, 5, 1}};
		anim.frames = new FrameImage("/ui.cimg");
		return anim;
	}

	@Test
	public void framesStayUpTheirDurationTimesTheSpeed() {
		BirdActor anim = twoActions();
		// At speed 100 a two-unit frame needs 200 ms: paint 2 reaches frame 1, and paint 4 wraps
		// to frame 0 because loops is 0.
		anim.setAction(0);
		anim.paint();
		assertEquals(0, anim.frame);
		anim.paint();
		assertEquals(1, anim.frame);
		anim.paint();
		anim.paint();
		assertEquals(0, anim.frame);
		assertTrue(anim.playing);
		// A unit now lasts 200 ms, so a frame holds for four paints: three leave frame 0 and the
		// fourth advances.
		anim.frames.setSpeed(200);
		for (int i = 0; i < 3; i++) {
			anim.paint();
		}
		assertEquals(0, anim.frame);
		anim.paint();
		assertEquals(1, anim.frame);
	}

	@Test
	public void anActionPlaysItsLoopsThenStaysOnItsLastFrame() {
		BirdActor anim = twoActions();
		anim.setAction(1);
		assertEquals(9, anim.effectType);
		assertEquals(1, anim.loops);
		// With one-tick frames, paint 2 wraps and drops loops to 1, and paint 4 drops it to 0,
		// stopping on frame 1.
		anim.loops = 2;
		for (int i = 0; i < 3; i++) {
			anim.paint();
		}
		assertTrue(anim.playing);
		anim.paint();
		assertFalse(anim.playing);
		anim.paint();
		assertEquals(1, anim.frame);
		anim.setAction(0);
		assertEquals(0, anim.effectType);
		assertTrue(anim.playing);
	}

	@Test
	public void animationFilesHoldTheActionsTheGameAsksFor() {
		BirdActor skill = new BirdActor("skill/skill");
		assertTrue(skill.actions.length >= 20);
		assertTrue(skill.frames.getFrameCount() > 98);
		skill.setAction(8);
		assertEquals(3, skill.effectType);
		assertEquals(8, new BirdActor("/actor/0").actions.length);
		assertEquals(6, new BirdActor("/hero/0").actions.length);
	}

	@Test
	public void actorStepsByItsModeAndItsBoxFollows() {
		// The box is 100 - 8 / 2 = 96 across and 64 - 8 - 1 = 55 down.
		Actor actor = new Actor(1, 0, 100, 64);
		assertEquals(96, actor.boxX);
		assertEquals(55, actor.boxY);
		actor.move(3);
		assertEquals(106, actor.x);
		assertEquals(102, actor.boxX);
		assertEquals(3, actor.anim.action);
		actor.revertMove();
		assertEquals(100, actor.x);
		actor.stepSize = 4;
		actor.move(0);
		assertEquals(60, actor.y);
		assertEquals(51, actor.boxY);
		actor.stepBack();
		assertEquals(64, actor.y);
		actor.fly(2);
		assertEquals(6, actor.anim.action);
		assertEquals(96, actor.x);
		actor.face(1);
		assertEquals(1, actor.direction);
		assertEquals(1, actor.anim.action);
	}

	@Test
	public void actorsCollideWhenTheirBoxesMeetUnlessOneIsGone() {
		Actor one = new Actor(1, 0, 100, 64);
		Actor two = new Actor(2, 0, 108, 64);
		assertTrue(one.collides(two));
		two.move(3);
		assertFalse(one.collides(two));
		// Setting x directly leaves the box stale until stand calls follow; at (100, 70) both
		// actors fall in tile column 6, row 4.
		two.move(1);
		two.x = 100;
		two.stand();
		assertTrue(one.collides(two));
		one.visible = false;
		assertFalse(one.collides(two));
	}

	@Test
	public void standingHoldsTheFirstFrameAndWalkingAnimates() {
		Actor actor = new Actor(1, 0, 100, 64);
		actor.move(1);
		for (int i = 0; i < 2; i++) {
			actor.draw();
		}
		assertEquals(1, actor.anim.frame);
		actor.stand();
		actor.draw();
		actor.draw();
		assertEquals(0, actor.anim.frame);
		// The invisible draw skips paint, so elapsed keeps the 100 from the previous draw, whose
		// setAction had zeroed it.
		actor.visible = false;
		actor.move(1);
		actor.draw();
		assertEquals(0, actor.anim.frame);
		assertEquals(100, actor.anim.elapsed);
	}
}
