package unnamed;

/**
 * A person on the map: the hero (actors[0]) or one that an event adds. x, y are the feet; the
 * collision box is the width x height area just above them, and follows them as the actor moves.
 */
public class Actor {

	// 方向 0上 1下 2左 3右 的位移
	static final int[] STEP_X = {
			0, 0, -1, 1
	};
	static final int[] STEP_Y = {
			-1, 1, 0, 0
	};
	int eventBag;
	int x;
	int y;
	int width = 8;
	int height = 8;
	int boxX;
	int boxY;
	int direction;
	// pixels a step; event opcode 42 sets it, and 6 is the walking pace
	int stepSize = 6;
	boolean visible = true;
	boolean walking;
	BirdActor anim;
	int lastX;
	int lastY;

	/**
	 * The sprite is the animation "/actor/" + id: actions 0-3 walk up, down, left and right, 4-7
	 * fly in the vehicle.
	 */
	Actor(int id, int eventBag, int x, int y) {
		this.eventBag = eventBag;
		this.x = x;
		this.y = y;
		anim = new BirdActor("/actor/" + id);
		face(1);
	}

	void move(int dir) {
		walk(dir, dir);
	}

	// 坐骑：动作 4-7，不受阻挡
	void fly(int dir) {
		walk(dir, dir + 4);
	}

	private void walk(int dir, int action) {
		lastX = x;
		lastY = y;
		direction = dir;
		walking = true;
		if (anim.action != action) {
			anim.setAction(action);
		}
		x += STEP_X[dir] * stepSize;
		y += STEP_Y[dir] * stepSize;
		follow();
	}

	void face(int dir) {
		direction = dir;
		anim.setAction(dir);
		follow();
	}

	void stand() {
		walking = false;
		follow();
	}

	void revertMove() {
		x = lastX;
		y = lastY;
		follow();
	}

	// 后退一步
	void stepBack() {
		x -= STEP_X[direction] * stepSize;
		y -= STEP_Y[direction] * stepSize;
		follow();
	}

	private void follow() {
		boxX = x - (width >> 1);
		boxY = y - height - 1;
	}

	// 消失的人物不再阻挡. Two actors on one tile collide too, since roleLayer holds one code a tile.
	boolean collides(Actor other) {
		return visible && (x >> 4 == other.x >> 4 && y >> 4 == other.y >> 4 || MainCanvas.isRectIntersecting(boxX,
				boxY, width, height, other.boxX, other.boxY, other.width, other.height));
	}

	void draw() {
		if (visible) {
			if (!walking) {
				// standing holds the first frame of the action
				anim.setAction(anim.action);
			}
			anim.setPosition(x - BattleScene.cameraX, y - BattleScene.cameraY);
			anim.paint();
		}
	}
}
