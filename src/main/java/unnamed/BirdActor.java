package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An animation: actions, each a run of frames of a FrameImage drawn with their feet at the
 * position. A file holds the actions as MainCanvas.readShortArrays reads them, then the frames as
 * a framed image (see FrameImage). Each action is: effect type, loop count (0 plays it without
 * end), then per frame: frame of the image, x offset, y offset, duration in units of the frames'
 * speed.
 */
public class BirdActor {

	FrameImage frames;
	short[][] actions;
	int action;
	// index of the current frame in the action
	int frame;
	int elapsed;
	int effectType;
	int loops;
	boolean playing;
	int x;
	int y;

	BirdActor() {
	}

	BirdActor(String path) {
		try {
			MainCanvas.openResource(path);
			readActions();
			frames = new FrameImage();
			MainCanvas.closeResource();
		} catch (IOException e) {
			throw new RuntimeException(path);
		}
	}

	void readActions() throws IOException {
		actions = MainCanvas.readShortArrays();
	}

	// 从第一帧开始播放一个动作
	void setAction(int newAction) {
		action = newAction;
		effectType = actions[action][0];
		loops = actions[action][1];
		frame = 0;
		elapsed = 0;
		playing = true;
	}

	void setPosition(int newX, int newY) {
		x = newX;
		y = newY;
	}

	/**
	 * Draws the current frame, then lets one 100 ms game tick pass. After its last frame an action
	 * starts again, until it has played `loops` times; it then stays on its last frame and
	 * `playing` turns false.
	 */
	void paint() {
		short[] run = actions[action];
		int i = 2 + (frame << 2);
		frames.drawFrame(run[i], x + run[i + 1], y + run[i + 2], Graphics.BOTTOM | Graphics.HCENTER, 0);
		if (playing && (elapsed += 100) >= run[i + 3] * frames.speed) {
			elapsed = 0;
			if (i + 4 < run.length) {
				frame++;
			} else if (loops > 0 && --loops == 0) {
				playing = false;
			} else {
				frame = 0;
			}
		}
	}
}
