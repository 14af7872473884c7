/*
 * Runs the game's front end on one full-screen canvas: a background thread calls update and then
 * repaint about every 100 ms, and both switch on the shared static state, which setState changes
 * while loading or freeing the assets of the new screen. Key events arrive on the platform thread
 * and are ORed into buffer bitmasks under the class lock; latchKeys copies them to the *Now masks
 * once per update, so every isPressed within a frame sees the same keys. The static helpers cover
 * text wrapping and typing effects, panels and bitmap numbers, RMS save records, binary resource
 * reading through one shared DataInputStream, and looping MIDI music with a volume level. paint
 * stores its Graphics in the static graphics field, and the drawing helpers draw on that stored
 * object.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MainCanvas extends Canvas implements Runnable {

	/**
	 * Set once by the constructor; used for resource streams, platformRequest and notifyDestroyed.
	 */
	static GameMIDlet midlet;
	/**
	 * Incremented once per paint, so animations built on it advance per painted frame; frameCount
	 * % 4 / 2 gives 0,0,1,1 and makes the one-pixel jitter used by cursors and arrows.
	 */
	static int frameCount;// 定时
	/**
	 * Shared frame counter for the logo, intro and typing effects; each of them resets it to 0
	 * when it finishes, so two of them must not run at once.
	 */
	static int stateTimer;// 定时
	static Graphics graphics;
	static int state;
	// 游戏状态
	static final byte STATE_LOGO = -4;
	static final byte STATE_SOUND_PROMPT = -3;
	static final byte STATE_INTRO = -2;
	static final byte STATE_MENU = -1;
	/**
	 * Values 0 to 6 are menu entries; negative states form the startup sequence, and STATE_GAME
	 * and STATE_LOADING are entered only from code.
	 */
	static final byte STATE_START = 0;
	static final byte STATE_CONTINUE = 1;
	static final byte STATE_SOUND = 2;
	static final byte STATE_HELP = 3;
	static final byte STATE_ABOUT = 4;
	static final byte STATE_EXIT = 5;
	static final byte STATE_MORE_GAMES = 6;
	static final byte STATE_GAME = 10;
	static final byte STATE_LOADING = 11;
	// 游戏界面
	BattleScene gameScreen;
	// 开屏logo
	private Image logoImages[];
	// 开屏动画
	FrameImage splashImages;
	/**
	 * Particle frame index is the particle kind minus one, so kinds 1..3 pick frames 0..2.
	 */
	FrameImage particleImages;
	// 雨滴坐标
	int[][] particles;
	// 粒子阶段：0为第一阶段，1为第二阶段
	int splashPhase;
	// 选中的菜单
	private int menuIndex;
	// 封面
	Image coverImage;
	/**
	 * Drawn twice per menu frame, once with transform 2 on the left and once with 0 on the right.
	 */
	Image cursorImage;
	BirdActor bird;
	int[] particleBuffer;
	// 菜单索引对应的图标帧
	int[] menuFrames = {
			0, 1, 2, 6, 3, 4, 8
	};
	// 正在加载游戏时，画圆圈
	static int loadingAngle;
	// 静态资源
	static FrameImage menuIcons, softKeyIcons, cornerMarkers;
	/**
	 * overlayImage is replaced by transparentCopy(…, 75) right after loading, so only the
	 * translucent copy is kept.
	 */
	static Image backgroundImage, overlayImage;
	// 字符串
	static String[] infoStrings;
	// 字体
	static Font font = Font.getFont(Font.FACE_SYSTEM, 0, Font.SIZE_SMALL);
	static int fontHeight = font.getHeight();
	/**
	 * Used as the advance for a space in the typed text effects, so spaces take the width of a
	 * full-width character.
	 */
	static int wideCharWidth = font.charWidth('宽');
	// 字符串打印效果
	static boolean textFinished = true;
	/**
	 * Set by setTextColors and cleared again by drawTextChunk and drawWrappedText, so an outline
	 * applies only to the next text call.
	 */
	static boolean outlined;
	/**
	 * Index where the next drawTextChunk call resumes; it equals the string length after the last
	 * chunk.
	 */
	static int textOffset;// 字符打印完成的索引
	static int textColor;
	static int outlineColor;
	/**
	 * Lines built by wrapText and drawn page by page by drawTextPage; pageIndex selects the page
	 * and pageCount is its upper bound.
	 */
	static String[] wrappedLines;
	static int pageIndex;
	static int pageCount;
	// 读取数据
	static DataInputStream dataStream;
	/**
	 * ARGB pixels filled by fillPixelBuffer and drawn by drawPixelBuffer; both calls must use the
	 * same width.
	 */
	static int[] pixelBuffer;
	// 旋转圆的偏移
	static int[] orbitDx = {
			-1, 0, -1, -2
	};
	/**
	 * orbitDx and orbitDy form one offset pair per frame 0..3 for drawCircleSpinner, in units of
	 * half the radius.
	 */
	static int[] orbitDy = {
			-2, -1, 0, -1
	};
	// 环形色带
	static final int SLOT_COUNT = 4;
	/**
	 * Four shades chosen by which quarter of its radius drawPulseRing's ring has grown to.
	 */
	static int[] ringColors = {
			0x78A7C2, 0x6399BA, 0x4E89AD, 0x447897
	};
	// 音乐
	static Player musicPlayer = null;
	/**
	 * Set by playMusic even when the player fails, and set to -1 by stopMusic; initCover restarts
	 * track 0 whenever this is not 0.
	 */
	static int musicTrack;
	// 0静音 1~5 对应不同音量
	static int soundLevel;
	static final int ITEM_COUNT = 5;
	/**
	 * Taken from the current player in playMusic; updateVolume only touches it while musicPlayer
	 * is non-null.
	 */
	static VolumeControl volumeControl;
	// 方向，确定键
	static final int KEY_0 = 1 << 0;
	/**
	 * Each key has its own bit, so a mask such as CONFIRM_PRESS tests several keys at once: bits
	 * 0..11 keypad, 12..15 directions, 16..18 soft keys and fire.
	 */
	static final int KEY_1 = 1 << 1;
	static final int KEY_2 = 1 << 2;
	static final int KEY_3 = 1 << 3;
	static final int KEY_4 = 1 << 4;
	static final int KEY_5 = 1 << 5;
	static final int KEY_6 = 1 << 6;
	static final int KEY_7 = 1 << 7;
	static final int KEY_8 = 1 << 8;
	static final int KEY_9 = 1 << 9;
	static final int KEY_POUND = 1 << 10;// 数字键'#'
	static final int KEY_STAR = 1 << 11;// 数字键'*'
	static final int KEY_SOFT_LEFT = 1 << 16;// 左软键
	static final int KEY_SOFT_RIGHT = 1 << 17;// 右软键
	static final int KEY_FIRE = 1 << 18;// 确定键
	static final int KEY_NONE = -1;
	// 方向键
	static int KEY_UP = 1 << 12;// 上
	static int KEY_DOWN = 1 << 13;// 下
	static int KEY_LEFT = 1 << 14;// 左
	static int KEY_RIGHT = 1 << 15;// 右
	/**
	 * Each group pairs a soft key or direction with a keypad digit, so either key triggers the
	 * same action.
	 */
	static final int CONFIRM_PRESS = KEY_SOFT_LEFT | KEY_1;// 确定
	static final int BACK_PRESS = KEY_SOFT_RIGHT | KEY_3;// 返回
	static final int LEFT_GROUP = KEY_LEFT | KEY_4;
	static final int RIGHT_GROUP = KEY_RIGHT | KEY_6;
	static final int UP_GROUP = KEY_UP | KEY_2;
	static final int DOWN_GROUP = KEY_DOWN | KEY_8;
	static final int ACTION_PRESS = KEY_FIRE | KEY_5;
	static final int ANY_DIRECTION_GROUP = LEFT_GROUP | RIGHT_GROUP | UP_GROUP | DOWN_GROUP;
	/**
	 * While false, update clears the latched masks every frame and key events reset the buffers,
	 * so all input is dropped.
	 */
	static boolean keysLatched = true;
	// 本地键
	static int heldBuffer = 0;
	/**
	 * The *Buffer masks are written by key events; the *Now masks are the per-frame snapshot read
	 * by isPressed, isReleased and isHeld.
	 */
	static int pressedBuffer = 0;
	static int releasedBuffer = 0;
	static int heldNow = 0;
	static int pressedNow = 0;
	static int releasedNow = 0;
	static final int SCREEN_WIDTH = 240;// 界面宽度
	static final int SCREEN_HEIGHT = 320;// 界面高度
	static final int CENTER_X = SCREEN_WIDTH >> 1;// 中心X
	static final int CENTER_Y = SCREEN_HEIGHT >> 1;// 中心Y
	static final int MARGIN = 20;// 外框距边界间距
	static final int LINE_HEIGHT = 15;// 文字行高度
	/**
	 * 176 from the top; PANEL_BOTTOM is 32 pixels below it.
	 */
	static final int PANEL_TOP = 64 + 112;// 面板顶部
	static final int PANEL_BOTTOM = PANEL_TOP + 32;// 面板底部
	static final int ICON_SIZE = 32;// icon所占尺寸
	static final int ROW_SPACING = 56;// 	行间距
	static final int HIGHLIGHT_COLOR = 0xFF8800;// 	高亮颜色
	static final int HINT_COLOR = 0x0066FF;// 	提示颜色
	static final int[] gaugeColors = {
			0x122652, 0xFF0000
	};
	// 方向
	static final int UP = 0;
	static final int DOWN = 1;
	static final int LEFT = 2;
	static final int RIGHT = 3;

	/**
	 * setState(STATE_LOGO) loads the logo and loadCommonResources loads the shared images and
	 * strings before the loop thread starts, so the first update and paint find them in place.
	 */
	public MainCanvas(GameMIDlet dlet) {
		midlet = dlet;
		setFullScreenMode(true);
		setState(STATE_LOGO);
		loadCommonResources();
		initEmpty();
		// 更新游戏循环
		new Thread(this).start();
	}

	/**
	 * Paces the game at about 10 frames per second: a frame that takes 30 ms sleeps 70 ms, and a
	 * frame over 100 ms starts the next one at once. A RuntimeException from update or repaint is
	 * printed and the loop keeps going.
	 */
	public void run() {

		while (true) {
			long frameTime = System.currentTimeMillis();
			// 更新游戏
			try {
				update();
				repaint();
			} catch (RuntimeException e) {

				e.printStackTrace();
			}

			// Blocks until the pending paint has run, so update and paint alternate and never
			// overlap.
			serviceRepaints();

			frameTime = System.currentTimeMillis() - frameTime;

			if (frameTime < 100) {

				try {
					Thread.sleep(100 - frameTime);

				} catch (Exception e) {
				}
			}
		}
	}

	// 隐藏游戏
	protected void hideNotify() {
	}

	// 逻辑
	final void update() {
		// 键值
		if (keysLatched) {
			// Latching before the switch gives every isPressed in this frame the same snapshot.
			latchKeys();
		} else {
			clearKeys();
		}
		// The logo, intro and loading states have no case here; paint advances them.
		switch (state) {

			case STATE_SOUND_PROMPT :
				// Confirm turns sound on at level 2 and starts track 0; back skips this, leaving
				// soundLevel at its earlier value.
				if (isPressed(CONFIRM_PRESS)) {
					soundLevel = 2;
					playMusic(0);
				}
				if (isPressed(CONFIRM_PRESS | BACK_PRESS)) {
					setState(STATE_INTRO);
				}
				break;
			// 声音画面
			case STATE_SOUND :
				// Returns true once a confirm, back or fire key is pressed.
				boolean exit = updateVolume();
				if (exit) {
					setState(STATE_MENU);
				}
				break;
			// 进入菜单
			case STATE_MENU :
				menuIndex = wrapIndexLeftRight(menuIndex, menuFrames.length);

				if (isPressed(CONFIRM_PRESS | ACTION_PRESS)) {
					// menuIndex becomes the new state directly, so menuFrames order and length
					// must follow STATE_START..STATE_MORE_GAMES.
					setState(menuIndex);
				}
				break;

			// Confirm starts a new game through STATE_GAME, which builds a fresh BattleScene.
			case STATE_START :
				if (isPressed(CONFIRM_PRESS)) {
					setState(STATE_GAME);
				} else if (isPressed(BACK_PRESS)) {
					setState(STATE_MENU);
				}
				break;
			case STATE_HELP :
			case STATE_ABOUT :
				// pageCount comes from the wrapText call made when the page was entered.
				pageIndex = wrapIndexLeftRight(pageIndex, pageCount);

				if (isPressed(CONFIRM_PRESS | BACK_PRESS)) {
					// Reset so the next help or about visit opens on its first page.
					pageIndex = 0;
					setState(STATE_MENU);
				}
				break;
			case STATE_EXIT :
			case STATE_MORE_GAMES :
				// A true result from platformRequest means the platform needs the application to
				// exit before handling the request, so it is destroyed here.
				if (isPressed(CONFIRM_PRESS)) {
					try {
						if (midlet.platformRequest("http://games.example")) {
							midlet.notifyDestroyed();
						}
					} catch (Exception e) {
					}
				}
				// The same confirm press also reaches this check, so the screen returns to the
				// menu after the request.
				if (isPressed(CONFIRM_PRESS | BACK_PRESS)) {
					if (state == STATE_EXIT) {
						midlet.notifyDestroyed();
					}
					setState(STATE_MENU);
				}
				break;
			// 游戏
			case STATE_GAME :
				// The BattleScene is built by setState before this state is entered.
				gameScreen.updateState();
				break;
		}
	}

	protected final void paint(Graphics g) {

		graphics = g;
		// Counted in paint, not update, so effects driven by frameCount move only when a frame is
		// actually drawn.
		frameCount++;

		graphics.setFont(font);
		switch (state) {

			case STATE_LOGO :
				drawLogo();
				break;
			case STATE_SOUND_PROMPT :
				fillRectColor(0, 0, 240, 320, 0x000000);

				graphics.setColor(0xffffff);
				graphics.drawString(infoStrings[0], 120, 160, Graphics.BOTTOM | Graphics.HCENTER);

				drawSoftKeyLabels();
				break;
			case STATE_INTRO :
				// Intro and loading keep their timers in paint, so they advance per painted frame.
				updateIntro();
				break;
			case STATE_MENU :
				drawCover();
				break;
			case STATE_START :

				fillRectColor(0, 0, 240, 320, 0x000000);// 背景空白

				graphics.setColor(0xffffff);
				drawWrappedText(infoStrings[1], 24, 80 + 52, 28);

				drawSoftKeyLabels();
				break;
			case STATE_SOUND :

				fillRectColor(0, 0, 240, 320, 0x000000);

				drawVolumeMenu();
				break;
			case STATE_HELP :
			case STATE_ABOUT :
				drawPanel(0, 0, 240, 320);
				drawTextPage(MARGIN, 24, 12, 22);
				break;

			case STATE_EXIT :
			case STATE_MORE_GAMES :
				drawPanel(0, 0, 240, 320);
				graphics.setColor(0xffffff);

				drawWrappedText("免费下载更多精品游戏请访问游戏村专区。", 24, 80 + 44, 24);

				graphics.drawString("访问（免费）", MARGIN, 300, Graphics.BOTTOM | Graphics.LEFT);
				graphics.drawString("返回", 240 - MARGIN, 300, Graphics.BOTTOM | Graphics.RIGHT);
				break;

			case STATE_GAME :
				gameScreen.paintState();
				break;
			case STATE_LOADING :
				updateLoading();
				break;

		}
		// Leaves the current color black after every paint.
		resetColor();

	}

	/**
	 * The state is assigned before its entry action runs, so a nested setState, as in STATE_START
	 * or STATE_CONTINUE without a save, overrides it with STATE_GAME.
	 */
	void setState(int newState) {
		// 游戏状态
		state = newState;
		switch (state) {

			case STATE_LOGO :
				loadLogoImages();
				break;

			case STATE_INTRO :
				loadIntroAssets();
				break;
			case STATE_MENU :
				initCover();
				break;
			case STATE_START :
				// With a save record the state stays, and paint draws the prompt.
				if (!hasSaveRecord()) {
					setState(STATE_GAME);
				}
				break;
			case STATE_HELP :
				showTextPage("help");
				break;
			case STATE_ABOUT :
				showTextPage("about");
				break;
			case STATE_EXIT :
				midlet.notifyDestroyed();
				break;
			case STATE_CONTINUE :

				// Without a save, continuing falls back to a new game, and the return skips
				// building a second scene.
				if (!hasSaveRecord()) {
					setState(STATE_GAME);
					return;
				}
				// Menu images are dropped before the scene is allocated, freeing memory for it.
				releaseCoverAssets();

				gameScreen = new BattleScene(this);

				// reloadScene is used for a saved game and initScene for a new one.
				gameScreen.reloadScene();
				break;
			case STATE_GAME :
				releaseCoverAssets();

				gameScreen = new BattleScene(this);

				gameScreen.initScene();
				break;
			case STATE_LOADING :
				// updateLoading adds 10 per paint: 9 paints at the fixed radius 20 (-90..-10),
				// then radii 0, 20, … 180 for angles 0..90; at 90, 180 > 160 and the game begins,
				// 19 paints in all.
				loadingAngle = -100;

				break;
		}

	}

	// 加载logo图片
	private void loadLogoImages() {
		// Only one logo image, so drawLogo keeps it up while frameCount < 20.
		logoImages = new Image[1];
		for (int i = 0; i < logoImages.length; i++) {
			logoImages[i] = FrameImage.loadImage("/logo/" + i);
		}
	}

	private void drawLogo() {
		if (frameCount < logoImages.length * 20) {
			graphics.setColor(0x9F1010);
			graphics.fillRect(0, 0, 240, 320);
			// 等待几个周期后开始渐渐出现
			if (++stateTimer < 12) {
				// The box behind the logo fades in: black for stateTimer 1..3, then 0x222222 times
				// (stateTimer - 4), e.g. 0x222222 at 5 and 0xEEEEEE at 11, then white from 12.
				graphics.setColor(stateTimer < 4 ? 0 : 0x222222 * (stateTimer - 4));
			} else {
				graphics.setColor(0xffffff);
			}
			graphics.fillRect((240 - logoImages[0].getWidth()) / 2, (320 - logoImages[0].getHeight()) / 2,
					logoImages[0].getWidth(), logoImages[0].getHeight());

			FrameImage.drawImage(logoImages[0], (240 - logoImages[0].getWidth()) / 2,
					(320 - logoImages[0].getHeight()) / 2, 0, 0);
		} else {

			// Reset so the next state's timer starts from 0; the logo image is released.
			stateTimer = 0;
			logoImages = null;

			setState(STATE_SOUND_PROMPT);
		}
	}

	/**
	 * Builds two layers of six particles each, four ints per particle: kind 1..3, x, y and speed.
	 */
	void loadIntroAssets() {
		// 雨
		splashImages = new FrameImage("/splash/splash.cimg");
		particleImages = new FrameImage("/splash/particles.cimg");

		particleImages.setSpeed(5 * 15);
		// 两组雨点
		particles = new int[2][];
		// 初始化雨滴
		for (int i = 0; i < 2; i++) {
			particles[i] = new int[24];
			for (int j = 0; j < particles[i].length; j += 4) {
				resetParticle(i, j);
			}
		}
	}

	/**
	 * Timeline by stateTimer, one step per paint: below 30, phase-0 rain over splash frame 0; at
	 * 30 the particles are re-seeded with phase-1 positions; 30..77, black bars close in one pixel
	 * per frame; 78..145, still scene with the bars moving again; 146..185, the cover opens out
	 * from the centre; after 186, or on fire, the menu.
	 */
	private void updateIntro() {
		stateTimer++;

		if (stateTimer == 30) {
			splashPhase = 1;
			// 初始化雨，进入第二阶段
			for (int i = 0; i < 2; i++) {
				particles[i] = new int[24];
				for (int j = 0; j < particles[i].length; j += 4) {
					resetParticle(i, j);
				}
			}
		}
		if (stateTimer < 30) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			updateParticles(0);
			splashImages.drawFrame(0, 104, 200, 0, 0);
			updateParticles(1);
		} else if (stateTimer < 78) {
			graphics.setColor(0x474747);
			graphics.fillRect(0, 0, 240, 320);
			updateParticles(0);
			splashImages.drawFrame(11, 25, 64, 0, 0);
			splashImages.drawFrame(7, 98, 146, 0, 0);
			splashImages.drawFrame(5, 100, 141, 0, 0);
			splashImages.drawFrame(10, 96 + 13, 170 + 4, 0, 0);
			updateParticles(1);
			graphics.setColor(0);
			// Top bar height is 180 - (t - 30) and the bottom bar starts at 240 - (t - 30), e.g.
			// 180 and 240 at t = 30, 133 and 193 at t = 77.
			graphics.fillRect(0, 0, 240, 180 - (stateTimer - 30));
			graphics.fillRect(0, 240 - (stateTimer - 30), 240, 320);
		} else if (stateTimer < 86) {
			graphics.setColor(0x474747);
			graphics.fillRect(0, 0, 240, 320);
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 144, 240, 6);
			splashImages.drawFrame(11, 25, 64, 0, 0);
			splashImages.drawFrame(8, 98, 143, 0, 0);
			splashImages.drawFrame(5, 100, 140, 0, 0);
			splashImages.drawFrame(9, 96 + 12, 168 + 4, 0, 0);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 134);
			graphics.fillRect(0, 194, 240, 320);
		} else if (stateTimer < 146) {
			graphics.setColor(0x474747);
			graphics.fillRect(0, 0, 240, 320);

			splashImages.drawFrame(11, 25, 64, 0, 0);
			if (stateTimer < 120) {
				splashImages.drawFrame(7, 98, 146, 0, 0);
				splashImages.drawFrame(6, 96 + 9, 146 + 4, 0, 0);
			} else {
				splashImages.drawFrame(4, 98, 145, 0, 0);
			}
			splashImages.drawFrame(5, 100, 141, 0, 0);
			splashImages.drawFrame(9, 96 + 12, 168 + 4, 0, 0);
			graphics.setColor(0);
			if (stateTimer < 112) {
				graphics.fillRect(0, 0, 240, 134);
			} else {
				graphics.fillRect(0, 0, 240, 134 + (stateTimer - 112));
			}
			graphics.fillRect(0, 194 - (stateTimer - 86), 240, 320);
		} else if (stateTimer < 186) {
			if (coverImage == null) {
				// Loaded here and deliberately kept when the intro ends, so initCover can reuse
				// it.
				coverImage = FrameImage.loadImage("/cover/cover");
			}
			graphics.drawImage(coverImage, 0, 0, 0);

			// Both bars lose 4 pixels per frame from the middle: at t = 146 each covers half the
			// screen, and at t = 185 4 pixels remain.
			fillRectColor(0, 0, 240, 160 - (stateTimer - 146) * 4, 0);
			fillRectColor(0, 160 + (stateTimer - 146) * 4, 240, 160, 0);
		}
		// 进入菜单
		if (isPressed(ACTION_PRESS) || stateTimer > 186) {

			stateTimer = 0;
			splashPhase = 0;
			// 释放资源
			splashImages = null;
			particleImages = null;
			particles = null;

			setState(STATE_MENU);
		}
	}

	// 更新雨滴
	private void updateParticles(int i) {
		// y falls by the speed each frame, and a particle re-seeds once y drops below 100 + kind *
		// 20, e.g. 120 for kind 1.
		for (int j = 0; j < particles[i].length; j += 4) {
			// updateParticles is only called while stateTimer < 78, so this only runs at 77 and
			// moves x to 240.
			if (stateTimer > 76) {
				particles[i][j + 1] += (240 - particles[i][j + 1]);
			}
			particles[i][j + 2] -= particles[i][j + 3];
			if (particles[i][j + 2] < 100 + particles[i][j + 0] * 20) {
				resetParticle(i, j);
			}

			particleImages.drawFrame(particles[i][j + 0] - 1, particles[i][j + 1], particles[i][j + 2], 0, 0);
		}
	}

	// 重置雨滴坐标
	void resetParticle(int i, int j) {
		// 选取不同的雨滴用于显示
		int imgIdx = randomBelow(12);
		// randomBelow(12): values 9..11 give kind 1 (3 in 12), 2..8 kind 2 (7 in 12), 0..1 kind 3
		// (2 in 12); the speed 5 - kind is then 4, 3 or 2.
		if (imgIdx > 8) {
			particles[i][j + 0] = 1;
		} else if (imgIdx > 1) {
			particles[i][j + 0] = 2;
		} else {
			particles[i][j + 0] = 3;
		}
		// 第一阶段
		if (splashPhase == 0) {
			// 雨滴x坐标
			particles[i][j + 1] = 76 + randomBelow(120);
			particles[i][j + 2] = 200 + randomBelow(80);
			// 雨掉落的速度
			particles[i][j + 3] = 5 - particles[i][j + 0];
		} else {// 第二阶段
			// Phase 1 spreads particles wider: x 24..219 and y 140..259, against x 76..195 and y
			// 200..279 in phase 0.
			particles[i][j + 1] = 24 + randomBelow(196);
			particles[i][j + 2] = 140 + randomBelow(120);
			particles[i][j + 3] = 5 - particles[i][j + 0];
		}
	}

	private void initCover() {
		// 背景音乐
		if (musicTrack != 0) {
			playMusic(0);
		}
		if (coverImage == null) {
			coverImage = FrameImage.loadImage("/cover/cover");
		}
		// Cursor and bird load once per menu visit, until releaseCoverAssets clears them. The
		// default selection moves to index 1 (STATE_CONTINUE) only when those assets are first
		// loaded and a save exists.
		if (bird == null) {
			if (hasSaveRecord()) {
				menuIndex = STATE_CONTINUE;
			}
			cursorImage = FrameImage.loadImage("/cover/cursor");
			// 雀
			bird = new BirdActor("/cover/bird");
			bird.frames.setSpeed(15 * 5);

		}
		// 雀鸟动画
		bird.setAction(0);

	}

	/**
	 * Clearing bird is what makes initCover reload the cursor and bird on the next menu visit.
	 */
	private void releaseCoverAssets() {
		coverImage = null;
		cursorImage = null;
		bird = null;
		System.gc();
	}

	/**
	 * menuFrames maps each menu index to its icon frame; the two cursors jitter one pixel apart
	 * from it.
	 */
	private void drawCover() {
		graphics.drawImage(coverImage, 0, 0, 0);
		menuIcons.drawFrame(menuFrames[menuIndex], 120, 8 * 33, Graphics.BOTTOM | Graphics.HCENTER, 0);
		FrameImage.drawImage(cursorImage, 44 - frameCount % 4 / 2, 244, 0, 2);

		FrameImage.drawImage(cursorImage, 160 + 7 + 4 + frameCount % 4 / 2, 244, 0, 0);
		bird.setPosition(0, 100);
		bird.paint();
	}

	// 加载文本页面
	void showTextPage(String key) {
		// The resource holds a single UTF string; it is wrapped at 200 pixels with 12 lines per
		// page, matching drawTextPage(…, 12, 22) in paint. On an IOException the previous
		// wrappedLines stay.
		try {
			openResource("/str/" + key);
			String text = dataStream.readUTF();
			closeResource();
			wrapText(text, 200, 12);
		} catch (IOException ex) {

		}
	}

	// 绘制加载动画，结束后进入游戏
	private void updateLoading() {

		loadingAngle += 10;
		if (loadingAngle < 0) {
			drawCircleSpinner(CENTER_X, CENTER_Y, 20);
		} else {
			drawCircleSpinner(CENTER_X, CENTER_Y, loadingAngle * 2);
		}
		if (loadingAngle * 2 > 160) {
			loadingAngle = 0;

			clearKeys();
			// state is assigned directly, not through setState, so the existing gameScreen carries
			// on without being rebuilt.
			state = STATE_GAME;
			refreshScreen();
			logLine("drawLoading end");
		}

	}

	/**
	 * All five images are created while commonUI.bin is open on the shared stream; an IOException
	 * skips the rest and leaves the later fields null.
	 */
	private void loadCommonResources() {
		try {
			openResource("/commonUI.bin");
			menuIcons = new FrameImage(3 * 31, 24);// 图标
			softKeyIcons = new FrameImage(24, 24);// 左右软键图标
			cornerMarkers = new FrameImage(20, 20);
			backgroundImage = FrameImage.readPanelImage();
			overlayImage = FrameImage.readPanelImage();
			overlayImage = FrameImage.transparentCopy(overlayImage, 75);
			closeResource();

			// 文字信息
			infoStrings = loadStringTable("info");

		} catch (IOException ex) {

		}
	}

	// 强制刷新屏幕

	void refreshScreen() {
		// repaint plus serviceRepaints draws at once instead of waiting for the loop.
		repaint();
		serviceRepaints();
	}

	// 恢复整屏：事件命令裁剪、平移之后调用
	static void resetView() {
		// Undoes any translation and resets the clip to the whole screen, not to the caller's
		// earlier clip.
		graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
		graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
	}

	static void sleepMillis(int millis) {
		// 暂停游戏的执行
		try {
			Thread.sleep(millis);
		} catch (Exception ex) {
		}
	}

	// 上下
	static int wrapIndexUpDown(int index, int count) {
		// Up wins when both are pressed; with count 3, index 0 moves up to 2 and index 2 moves
		// down to 0.
		if (isPressed(UP_GROUP)) {
			index--;
			if (index == -1) {
				index = count - 1;
			}
		} else if (isPressed(DOWN_GROUP)) {
			index++;
			if (index == count) {
				index = 0;
			}
		}
		return index;
	}

	// 左右
	static int wrapIndexLeftRight(int index, int count) {
		// Same wrap as wrapIndexUpDown on the left and right keys; it serves the menu (7 entries),
		// text pages and volume (6 levels).
		if (isPressed(LEFT_GROUP)) {
			index--;
			if (index == -1) {
				index = count - 1;
			}
		} else if (isPressed(RIGHT_GROUP)) {
			index++;
			if (index == count) {
				index = 0;
			}
		}
		return index;
	}

	// 是否存在记录
	static boolean hasSaveRecord() {
		// Only the store's existence is checked: opening without create throws when there is none.
		RecordStore store;
		try {
			// 没有就抛出异常
			store = RecordStore.openRecordStore("SS_2_RMS", false);
			store.closeRecordStore();
			return true;
		} catch (RecordStoreException ex) {

			logLine("没有记录");

			return false;
		}
	}

	// 创建记录
	static void createSaveRecord() {
		try {
			// A newly created store numbers its records from 1, so this gives ids 1..6, each
			// holding one 0xFF byte; writeSaveRecord can only replace ids that already exist.
			RecordStore store = RecordStore.openRecordStore("SS_2_RMS", true);
			byte[] bytes = new byte[1];
			bytes[0] = (byte) 0xFF;
			for (int i = 0; i < 6; i++) {
				store.addRecord(bytes, 0, bytes.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {

		}
	}

	// 写记录
	static void writeSaveRecord(int recordId, byte[] bytes) {
		try {
			RecordStore store = RecordStore.openRecordStore("SS_2_RMS", false);

			// setRecord replaces the whole record with bytes; any failure is only logged.
			store.setRecord(recordId, bytes, 0, bytes.length);
			store.closeRecordStore();
			bytes = null;
			System.gc();
		} catch (Exception ex) {
			logLine("save To RMS error");
		}
	}

	// 读取记录
	static byte[] readSaveRecord(int recordId) {
		// Returns null when the store or record cannot be read.
		byte[] ret = null;
		try {
			RecordStore store = RecordStore.openRecordStore("SS_2_RMS", false);
			ret = store.getRecord(recordId);
			store.closeRecordStore();
			System.gc();
		} catch (Exception ex) {
			logLine("load From RMS error");
		}
		return ret;
	}

	// 随机数
	private static Random random = new Random();

	static int randomBelow(int n) {

		// >>> 1 clears the sign bit, so the result is 0..n-1 for n > 0; n must not be 0.
		return (random.nextInt() >>> 1) % n;
	}

	// 碰撞矩形
	static final boolean isRectIntersecting(int x1, int y1, int width1, int height1, int x2, int y2, int width2,
			int height2) {
		// Empty or negative sizes never collide.
		if (width1 <= 0 || height1 <= 0 || width2 <= 0 || height2 <= 0) {
			return false;
		}
		// The strict < makes touching edges count as a hit, e.g. (0,0,10,10) and (10,0,5,5)
		// intersect.
		if (y2 + height2 < y1 || y1 + height1 < y2 || x2 + width2 < x1 || x1 + width1 < x2) {
			return false;
		}
		return true;
	}

	// 文本自动换行
	static void wrapText(String str, int width, int linesPerPage) {
		// Breaks a line at '\r', skipping the character after it, or once the text from idx up to
		// but not including idx2 is at least width pixels wide; the character at idx2 then starts
		// the next line.
		Vector vector = new Vector(8, 4);
		int iLines = 0;
		int idx = 0;
		int strLen = str.length();
		for (int idx2 = 0; idx2 < strLen; idx2++) {
			// The last character always closes the last line, before any break test on it.
			if (idx2 == strLen - 1) {
				vector.addElement(str.substring(idx, idx2 + 1));
				iLines++;
				break;
			}

			char c = str.charAt(idx2);
			if (c == '\r' || font.substringWidth(str, idx, idx2 - idx) >= width) {
				vector.addElement(str.substring(idx, idx2));
				if (c == '\r') {
					idx2++;
					idx = idx2 + 1;
				} else {
					idx = idx2;
				}

				iLines++;
			}
		}
		wrappedLines = null;
		wrappedLines = new String[iLines];
		vector.copyInto(wrappedLines);
		vector = null;
		System.gc();
		// Rounds up: 25 lines at 12 per page give 24 / 12 + 1 = 3 pages; an empty string gives 0
		// lines and pageCount 1.
		pageCount = (wrappedLines.length - 1) / linesPerPage + 1;
	}

	// 根据换行打印文字
	static void drawTextPage(int left, int top, int linesPerPage, int lineHeight) {
		graphics.setColor(0xffffff);
		int i = 0;
		while (i < linesPerPage) {
			// Drawing stops at the end of wrappedLines, so the last page may be short.
			int line = pageIndex * linesPerPage + i;
			if (line == wrappedLines.length) {
				break;
			}
			graphics.drawString(wrappedLines[line], left, top + i * lineHeight, 0);
			i++;
		}
		if (pageCount > 1) {
			final int translateX = graphics.getTranslateX();
			// The horizontal translation is removed so the page indicator is centred on the
			// screen, then restored.
			graphics.translate(-translateX, 0);

			// One line below the page, e.g. top 24, 12 lines of 22 → y = 310.
			final int y = top + (linesPerPage + 1) * lineHeight;
			graphics.setColor(0xE0DAB8);
			graphics.drawChar('<', 104 - frameCount % 4 / 2, y, Graphics.BOTTOM | Graphics.HCENTER);
			graphics.drawChar('>', 136 + frameCount % 4 / 2, y, Graphics.BOTTOM | Graphics.HCENTER);
			graphics.drawString(new StringBuffer().append(pageIndex + 1).append("/").append(pageCount).toString(),
					CENTER_X, y, Graphics.BOTTOM | Graphics.HCENTER);
			graphics.translate(translateX, 0);
		}

	}

	static String replaceStar(String str, int replacement) {
		// Replaces only the first '*' with the decimal number, e.g. ("x*y", 5) gives "x5y";
		// without '*' the string is returned as is.
		int iStar = str.indexOf('*');
		if (iStar < 0) {
			return str;
		}
		return new StringBuffer().append(str.substring(0, iStar)).append(replacement).append(
				str.substring(iStar + 1)).toString();
	}

	// 描边
	static void setTextColors(int color, int outline) {
		textColor = color;
		outlineColor = outline;
		outlined = true;
	}

	static void drawOutlinedString(String word, int x, int y, int base) {
		// Four copies offset by one pixel in the outline color, then the text on top in the text
		// color.
		graphics.setColor(outlineColor);
		graphics.drawString(word, x, y + 1, base);
		graphics.drawString(word, x, y - 1, base);
		graphics.drawString(word, x + 1, y, base);
		graphics.drawString(word, x - 1, y, base);
		graphics.setColor(textColor);
		graphics.drawString(word, x, y, base);
	}

	static void drawOutlinedChar(char c, int x, int y, int base) {
		graphics.setColor(outlineColor);
		graphics.drawChar(c, x, y + 1, base);
		graphics.drawChar(c, x, y - 1, base);
		graphics.drawChar(c, x + 1, y, base);
		graphics.drawChar(c, x - 1, y, base);
		graphics.setColor(textColor);
		graphics.drawChar(c, x, y, base);
	}

	// 逐字竖排输出文本，遇到'/'换到下一列
	// 当所有字输出完后，重置stateTimer，并返回false
	static boolean drawTypedLine(String str, int x, int y, int xSpacing, int ySpacing) {
		int xMod = 0;
		int yMod = 0;
		int i = 0;
		int strLen = str.length();
		// Shows only the first stateTimer characters; this method never increments stateTimer, and
		// a '/' uses up one character of that count.
		while (i < strLen && i < stateTimer) {
			char curChar = str.charAt(i);
			if (curChar == '/') {
				yMod = 0;
				xMod++;
			} else {
				if (outlined) {
					drawOutlinedChar(curChar, x + xMod * xSpacing, y + yMod, Graphics.BOTTOM | Graphics.HCENTER);
				} else {
					graphics.drawChar(curChar, x + xMod * xSpacing, y + yMod, Graphics.BOTTOM | Graphics.HCENTER);
				}
				yMod += fontHeight + ySpacing;
			}
			i++;
		}

		// Holds the finished text for a few frames: "ab/c" is complete at stateTimer 4 and returns
		// false at 9.
		if (stateTimer > strLen + 4) {
			stateTimer = 0;
			return false;
		}
		return true;
	}

	// x,y为开始绘制的坐标，rowCount为绘制的行数，rowHeight为行高
	// 例如:假设一行可以显示10个字符，那么一次最多可以绘制10*rowCount个字符
	// 当所有字符输出完毕后，返回false；否则记录输出进度并返回true
	static boolean drawTextChunk(String str, int x, int y, int rowCount, int rowHeight) {
		// textFinished is cleared here and set again by isTextFinished when fire is pressed.
		textFinished = false;
		int cIdx = textOffset;
		int iLines = 0;
		int linePixels = 0;

		final int strLen = str.length();
		// The text area leaves x pixels on both sides, e.g. x = 20 gives 200 pixels.
		final int maxLineWidth = SCREEN_WIDTH - x * 2;

		// Reached on the call after the last chunk; it rewinds for the next string and reports the
		// end, and an empty string ends at once.
		if (textOffset == strLen) {
			textOffset = 0;
			outlined = false;
			return false;
		}
		while (iLines < rowCount) {
			char chr = str.charAt(cIdx);
			if (chr == '\n' || linePixels >= maxLineWidth) {
				linePixels = 0;
				// The width is checked before drawing, so a character that overflows is redrawn on
				// the next line by stepping back; '\n' is consumed.
				cIdx -= (chr == '\n' ? 0 : 1);
				iLines++;
			} else {
				if (outlined) {
					drawOutlinedChar(chr, x + linePixels, y + iLines * rowHeight, 0);
				} else {
					graphics.drawChar(chr, x + linePixels, y + iLines * rowHeight, 0);
				}
				// Each character also gets one pixel of spacing.
				linePixels += (chr == ' ' /* 空格 */? wideCharWidth : font.charWidth(chr)) + 1;
			}
			if (++cIdx == strLen) {
				break;
			}
		}
		textOffset = cIdx;
		outlined = false;
		return true;
	}

	static void drawWrappedText(String str, int x, int y, int rowHeight) {
		int j = -1;
		int linePixels = 0;
		int iLines = 0;
		int len = str.length();
		// Subtracting the translation keeps the right margin on screen when the caller has
		// translated, e.g. x = 24 with no translation gives 192.
		int maxLineWidth = SCREEN_WIDTH - 2 * (x + graphics.getTranslateX());
		while (++j < len) {
			char c = str.charAt(j);
			if (c == '\n' || linePixels >= maxLineWidth) {
				linePixels = 0;
				iLines++;
				j -= (c == '\n' ? 0 : 1);
			} else {
				graphics.drawChar(c, x + linePixels, y + iLines * rowHeight, 0);
				linePixels += font.charWidth(c);
			}
		}
		outlined = false;
	}

	static boolean drawTypedTextTimed(String str, int x, int y, int rowCount, int rowHeight) {
		textFinished = false;
		int iLines = 0;
		int linePixels = 0;
		int strLen = str.length();
		int maxLineWidth = SCREEN_WIDTH - 2 * x;

		// The reveal counter advances every second paint.
		if (frameCount % 2 == 0) {
			stateTimer++;
		}
		for (int i = 0; i < strLen; i++) {
			char s = str.charAt(i);
			if (s == '\n' || linePixels >= maxLineWidth) {
				linePixels = 0;
				i -= (s == '\n' ? 0 : 1);
				iLines++;
			} else {
				graphics.drawChar(s, x + linePixels, y + iLines * rowHeight, 0);
				linePixels += (s == ' ' ? wideCharWidth : font.charWidth(s)) + 1;
			}
			// Characters are drawn before this test, so indices 0..stateTimer+1 appear, e.g.
			// stateTimer 3 shows 5 characters.
			if (i > stateTimer) {
				return true;
			}
		}
		// As in drawTypedLine, the finished text is held a few steps before returning false and
		// resetting stateTimer.
		if (stateTimer > strLen + 4) {
			stateTimer = 0;
			return false;
		}
		return true;
	}

	// 确定键跳过文字效果
	static boolean isTextFinished() {
		if (isPressed(ACTION_PRESS)) {
			textFinished = true;
		}
		return textFinished;
	}

	// 资源
	// 加载字符数组
	static String[] loadStringTable(String path) throws IOException {
		// Reads a string table from /str/ with the count-prefixed layout of readStringArray.
		openResource("/str/" + path);
		String[] result = readStringArray();
		closeResource();
		return result;
	}

	static void openResource(String path) {
		dataStream = null;
		// One static stream is shared by every reader, so only one resource can be read at a time;
		// opening another replaces the reference.
		dataStream = new DataInputStream(midlet.getClass().getResourceAsStream(path));
	}

	static void closeResource() throws IOException {
		if (dataStream != null) {
			dataStream.close();
			dataStream = null;
			System.gc();
		}
	}

	// 读取字符数组
	static String[] readStringArray() throws IOException {
		// Layout: one unsigned count byte (& 255 turns 0xFF into 255, not -1), then that many
		// modified-UTF strings.
		String[] result = new String[dataStream.readByte() & 255];
		for (int i = 0; i < result.length; i++) {
			result[i] = dataStream.readUTF();
		}
		return result;
	}

	// 读取字节数组
	static byte[] readByteArray() throws IOException {
		// One unsigned length byte, then that many raw bytes.
		byte[] result = new byte[dataStream.readByte() & 255];
		dataStream.readFully(result, 0, result.length);
		return result;
	}

	// 读取二级字节数组
	static byte[][] readByteArrays() throws IOException {
		// An outer count byte, then each inner array as a length byte plus bytes.
		byte[][] result = new byte[dataStream.readByte() & 255][];
		for (int i = 0; i < result.length; i++) {
			result[i] = new byte[dataStream.readByte() & 255];
			dataStream.readFully(result[i], 0, result[i].length);
		}
		return result;
	}

	// 读取三维字节数组
	static byte[][][] readByteCube() throws IOException {
		// Three levels of count bytes, each innermost array followed by its bytes.
		byte[][][] result = new byte[dataStream.readByte() & 255][][];
		for (int i = 0; i < result.length; i++) {
			result[i] = new byte[dataStream.readByte() & 255][];
			for (int j = 0; j < result[i].length; j++) {
				result[i][j] = new byte[dataStream.readByte() & 255];
				dataStream.readFully(result[i][j], 0, result[i][j].length);
			}
		}
		return result;
	}

	// 读取short[]
	static short[] readShortArray() throws IOException {
		// Count byte, then big-endian 16-bit values, as DataInputStream reads them.
		short[] result = new short[dataStream.readByte() & 255];
		for (int i = 0; i < result.length; i++) {
			result[i] = dataStream.readShort();
		}
		return result;
	}

	// 读取二维数组
	static short[][] readShortArrays() throws IOException {
		short[][] result = new short[dataStream.readByte() & 255][];
		for (int i = 0; i < result.length; i++) {
			result[i] = new short[dataStream.readByte() & 255];
			for (int j = 0; j < result[i].length; j++) {
				result[i][j] = dataStream.readShort();
			}
		}
		return result;
	}

	static final short TYPE_TILE = 1;
	static final short TYPE_ITEM = 2;
	static final short TYPE_ENEMY = 3;
	static final short TYPE_EFFECT = 4;
	static final short TYPE_BONUS = 5;
	static final short TYPE_PROJECTILE = 6;

	// 填充暗色面板
	static void fillDarkPanel(int x, int y, int width, int height) {
		fillRectColor(x, y, width, height, 0x4D678D);
	}

	// 平铺图片填充
	static void tileImageClipped(Image image, int x, int y, int width, int height) {
		// One row of copies, width / w + 1 of them, e.g. width 100 and w 32 give 4 copies, clipped
		// to 100; the clip is then reset to the full screen.
		graphics.setClip(x, y, width, height);
		int w = image.getWidth();
		int imgCount = width / image.getWidth() + 1;
		for (int i = 0; i < imgCount; i++) {
			FrameImage.drawImage(image, x + i * w, y, 0, 0);
		}
		graphics.setClip(0, 0, 240, 320);
	}

	// 面板0
	static void drawPanel(int x, int y, int width, int height) {
		fillDarkPanel(x, y, width, height);
		drawBorderFrame(x, y, width, height);
	}

	// 面板1
	static void drawTiledPanel(Image image, int x, int y, int width, int height) {
		tileImageClipped(image, x, y, width, height);
		drawBorderFrame(x, y, width, height);
	}

	// 面板2
	static void drawBorderFrame(int x, int y, int width, int height) {
		// Five nested one-pixel rectangles at insets 0..4 in three colors, then corner frames; the
		// right corners use transform 2.
		graphics.setColor(0xE4DCB0);
		graphics.drawRect(x, y, width - 1, height - 1);
		graphics.drawRect(x + 3, y + 3, width - 7, height - 7);
		graphics.setColor(0x284460);
		graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
		graphics.drawRect(x + 4, y + 4, width - 9, height - 9);
		graphics.setColor(0x24303C);
		graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
		cornerMarkers.drawFrame(0, x, y, 0, 0);
		cornerMarkers.drawFrame(0, x + width, y, Graphics.RIGHT | Graphics.TOP, 2);
		cornerMarkers.drawFrame(1, x, y + height, Graphics.LEFT | Graphics.BOTTOM, 0);
		cornerMarkers.drawFrame(1, x + width, y + height, Graphics.RIGHT | Graphics.BOTTOM, 2);
	}

	// 绘制数字
	static void drawIntText(int number, int x, int y, int base) {
		graphics.drawString(Integer.toString(number), x, y, base);
	}

	// 字符作为图片帧使用
	static void drawBitmapText(FrameImage fnt, String str, int centerX, int y) {
		// Each glyph advances cellSize[2] - 1 pixels and the string is centred on centerX.
		int startX = centerX - (str.length() * (fnt.cellSize[2] - 1) >> 1);

		// Characters map to frames by code minus 47 when the font has more than 10 frames ('0' →
		// frame 1) and minus 48 otherwise ('0' → frame 0).
		int frameOffset = 47 + (fnt.getFrameCount() > 10 ? 0 : 1);
		for (int i = 0; i < str.length(); i++) {
			fnt.drawFrame(str.charAt(i) - frameOffset, startX + (fnt.cellSize[2] - 1) * i, y, 0, 0);
		}
	}

	// 数字作为图片帧使用
	static void drawBitmapInt(FrameImage font, int value, int x, int y) {
		drawBitmapText(font, String.valueOf(value), x, y);
	}

	static void drawSignedNumber(FrameImage img, int n, int x, int y) {
		// Zero counts as positive and gets "+".
		String str = n >= 0 ? new StringBuffer().append("+").append(n).toString() : String.valueOf(n);
		int startX = x - (str.length() * (img.cellSize[2] - 1) >> 1);
		// The sign uses frame 11 for '+' and 12 for '-', and digits use code minus 47, e.g. -5
		// draws frames 12 and 6.
		img.drawFrame(11 + (n >= 0 ? 0 : 1), startX, y, 0, 0);
		for (int i = 1; i < str.length(); i++) {
			img.drawFrame(str.charAt(i) - 47, startX + (img.cellSize[2] - 1) * i, y, 0, 0);
		}
	}

	// 填充矩形
	static void fillRectColor(int x, int y, int width, int height, int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
	}

	// 矩形
	static void drawFrameRect(int x, int y, int width, int height, int color) {
		graphics.setColor(color);
		graphics.drawRect(x, y, width, height);
	}

	// 绘制箭头
	static void drawArrows(int x, int y, int width, int height, int xSpacing) {
		// Two triangles point outward, one left of x and one right of x + xSpacing, each jittering
		// one pixel.
		graphics.fillTriangle(x - frameCount % 4 / 2, y, x - frameCount % 4 / 2, y + height,
				x - width - frameCount % 4 / 2, y + height / 2);
		graphics.fillTriangle(x + xSpacing + frameCount % 4 / 2, y, x + xSpacing + frameCount % 4 / 2, y + height,
				x + xSpacing + width + frameCount % 4 / 2, y + height / 2);
	}

	static void fillPixelBuffer(int width, int height, int color, int alpha) {
		// A new array on every call; each pixel is color with alpha in the top byte, e.g. black at
		// alpha 0x80 → 0x80000000.
		pixelBuffer = new int[width * height];
		for (int i = 0; i < pixelBuffer.length; i++) {
			pixelBuffer[i] = color | alpha << 24;
		}
	}

	static void drawPixelBuffer(int x, int y, int width, int height) {
		// The buffer is read with width as scan length and processAlpha true, so translucent
		// pixels blend.
		graphics.drawRGB(pixelBuffer, 0, width, x, y, width, height, true);
	}

	// 非圆角按钮
	static void drawButton(int x, int y, int width, int height, int color) {
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
		graphics.setColor(0x4A575B);
		graphics.drawRect(x + 2, y + 2, width - 5, height - 5);
	}

	// 左右软键
	static void drawSoftKeyLabels() {
		// Labels come from infoStrings[5] and [6], inset MARGIN >> 2 = 5 pixels from each edge.
		graphics.drawString(infoStrings[5], MARGIN >> 2, 317, Graphics.BOTTOM | Graphics.LEFT);

		graphics.drawString(infoStrings[6], 240 - (MARGIN >> 2), 317, Graphics.BOTTOM | Graphics.RIGHT);
	}

	static void drawLeftSoftKey() {
		softKeyIcons.drawFrame(0, MARGIN >> 2, 317, Graphics.BOTTOM | Graphics.LEFT, 0);
	}

	static void drawRightSoftKey() {
		softKeyIcons.drawFrame(1, 240 - (MARGIN >> 2), 317, Graphics.BOTTOM | Graphics.RIGHT, 0);
	}

	// 旋转的圆
	static void drawCircleSpinner(int centerX, int centerY, int radius) {

		// frame turns a split black and white disc by 90 degrees per paint; frame2, two steps on,
		// places the opposite small disc and dot.
		int frame = frameCount % 4;
		int frame2 = (frame + 2) % 4;
		graphics.setColor(0);
		graphics.fillArc(centerX - radius, centerY - radius, radius << 1, radius << 1, 90 - frame * 90, 180);
		graphics.setColor(0xffffff);
		graphics.fillArc(centerX - radius, centerY - radius, radius << 1, radius << 1, 270 - frame * 90, 180);
		graphics.fillArc(centerX + orbitDx[frame] * radius / 2, centerY + orbitDy[frame] * radius / 2, radius, radius,
				0, 360);
		graphics.setColor(0);
		graphics.fillArc(centerX + orbitDx[frame2] * radius / 2, centerY + orbitDy[frame2] * radius / 2, radius, radius,
				0, 360);
		graphics.fillArc(centerX + orbitDx[frame] * radius / 2 - (radius >> 3) + (radius >> 1), centerY + orbitDy[frame]
				* radius / 2 - (radius >> 3) + (radius >> 1), radius >> 2, radius >> 2, 0, 360);
		graphics.setColor(0xffffff);
		graphics.fillArc(centerX + orbitDx[frame2] * radius / 2 - (radius >> 3) + (radius >> 1), centerY
				+ orbitDy[frame2] * radius / 2 - (radius >> 3) + (radius >> 1), radius >> 2, radius >> 2, 0, 360);
	}

	// 圆
	static void drawPulseRing(int centerX, int centerY, int radius) {
		// After subtracting 4 the radius must still be at least 4, or radius >> 2 is 0 and the
		// color lookup divides by zero.
		radius -= 4;

		// step runs 0..2r-1 and the ring is drawn only while step < r, so it grows and then
		// pauses: radius 20 gives r 16, a 64-frame cycle, and color index step / 4.
		int step = frameCount % (radius << 2) >> 1;
		if (step < radius) {
			graphics.setColor(ringColors[step / (radius >> 2)]);
			// + binds tighter than <<, so the size is (4 + step) * 2.
			graphics.drawArc(centerX - step - 4, centerY - step - 4, 4 + step << 1, 4 + step << 1, 0, 360);
		}
	}

	// 矩形闪烁
	static void drawSparkleLines(int x, int y, int width, int height, int color1, int color2) {
		// The color alternates each frame; the clip is left on this rectangle for the caller to
		// reset.
		graphics.setColor(frameCount % 2 == 0 ? color1 : color2);
		graphics.fillRect(x, y, width, height);
		graphics.setClip(x, y, width, height);
		graphics.setColor(0xffffff);
		// (height * 4) / 320 dashes, e.g. 2 for height 160 and none below 80.
		for (int i = 0; i < (height << 2) / 320; i++) {
			int startX = x + randomBelow(width);
			int startY = y + randomBelow(height);

			graphics.drawLine(startX, startY, startX + (width >> 4) + randomBelow((width >> 4)), startY);
		}
	}

	// 声音

	static void playMusic(int trackId) {

		// At level 0 nothing changes, and a player that is already running keeps playing.
		if (soundLevel == 0) {
			return;
		}
		stopMusic();
		musicTrack = trackId;
		try {
			musicPlayer = Manager.createPlayer(midlet.getClass().getResourceAsStream("music/" + trackId), "audio/midi");
			musicPlayer.realize();
			musicPlayer.prefetch();
			volumeControl = (VolumeControl) musicPlayer.getControl("VolumeControl");
			// Levels 1..5 map to 20..100.
			volumeControl.setLevel(soundLevel * 20);
			// -1 loops forever; any failure is swallowed and can leave musicPlayer set but not
			// started.
			musicPlayer.setLoopCount(-1);
			musicPlayer.start();
		} catch (Exception ex) {
		}
	}

	static void resumeMusic() {
		// 继续播放音乐
		if (musicPlayer != null) {
			try {
				musicPlayer.setLoopCount(-1);
				musicPlayer.start();
			} catch (Exception e) {
			}
		}
	}

	static void stopMusic() {
		// 释放播放器
		if (musicPlayer != null) {
			// -1 makes initCover restart the menu track on its next call.
			musicTrack = -1;
			musicPlayer.close();
			musicPlayer = null;
			System.gc();
		}
	}

	// 音量设置面板
	static void drawVolumeMenu() {
		int x = CENTER_X - 80;
		int y = 120;
		drawPanel(x, y, 80 << 1, 80);
		setTextColors(0xA00000, 0xFFFFFF);
		drawOutlinedString(infoStrings[2], CENTER_X, y + 36, Graphics.BOTTOM | Graphics.HCENTER);
		drawOutlinedString(infoStrings[3], CENTER_X + 48, y + 64, Graphics.BOTTOM | Graphics.HCENTER);
		drawOutlinedString(infoStrings[4], CENTER_X - 48, y + 64, Graphics.BOTTOM | Graphics.HCENTER);

		graphics.setColor(0xE0DAB8);
		// Bar i is 2i + 5 tall with its bottom at y + 57; bars up to soundLevel use the light
		// color, e.g. level 2 lights bars 1 and 2.
		for (int i = 1; i <= 5; i++) {
			if (i == soundLevel + 1) {
				graphics.setColor(0x89856D);
			}
			graphics.fillRect(x + MARGIN * 2 + i * 12, y + 52 - i * 2, 6, i * 2 + 5);
		}

	}

	static boolean updateVolume() {
		// Levels wrap 0..5; with no player this tries to start track 1 in game and 0 elsewhere on
		// every frame, which does nothing at level 0.
		soundLevel = wrapIndexLeftRight(soundLevel, 6);
		if (musicPlayer == null) {
			playMusic(state == STATE_GAME ? 1 : 0);
		} else {
			volumeControl.setLevel(soundLevel * 20);
		}

		if (isPressed(CONFIRM_PRESS | BACK_PRESS | ACTION_PRESS)) {
			// Level 0 keeps the player until leaving, then closes it.
			if (soundLevel == 0) {
				stopMusic();
			}
			return true;
		}
		return false;
	}

	// 手机键值（各机型的软键、确定键、方向键键值不同）
	static final int keyToFlag(int i) {
		// Several raw codes map to each flag so one bit serves different handsets; unknown codes
		// return 0 and set nothing.
		switch (i) {
			case -22 :
			case -7 :
			case 22 :
				return KEY_SOFT_RIGHT;
			case -21 :
			case -6 :
			case 21 :
				return KEY_SOFT_LEFT;
			case -20 :
			case -5 :
			case 20 :
				return KEY_FIRE;
			case -4 :
			case 5 :
				return KEY_RIGHT;
			case -3 :
			case 2 :
				return KEY_LEFT;
			case -2 :
			case 6 :
				return KEY_DOWN;
			case -1 :
			case 1 :
				return KEY_UP;
			case Canvas.KEY_POUND :
				return KEY_POUND;
			case Canvas.KEY_STAR :
				return KEY_STAR;
			case Canvas.KEY_NUM0 :
				return KEY_0;
			case Canvas.KEY_NUM1 :
				return KEY_1;
			case Canvas.KEY_NUM2 :
				return KEY_2;
			case Canvas.KEY_NUM3 :
				return KEY_3;
			case Canvas.KEY_NUM4 :
				return KEY_4;
			case Canvas.KEY_NUM5 :
				return KEY_5;
			case Canvas.KEY_NUM6 :
				return KEY_6;
			case Canvas.KEY_NUM7 :
				return KEY_7;
			case Canvas.KEY_NUM8 :
				return KEY_8;
			case Canvas.KEY_NUM9 :
				return KEY_9;
			default :
				return 0;
		}
	}

	// 更新本地 键操作缓存
	static final synchronized void latchKeys() {

		// Held bits persist between frames while pressed and released bits are cleared, so each
		// press appears in exactly one frame even when press and release both fall between two
		// updates.
		pressedNow = pressedBuffer;
		heldNow = heldBuffer;
		releasedNow = releasedBuffer;

		// 缓冲区清除，用于接收新的按键
		pressedBuffer = 0;
		releasedBuffer = 0;
	}

	// 清除键值
	static final void clearKeys() {
		// Clears only the per-frame snapshot; the event buffers are left as they are.
		heldNow = pressedNow = releasedNow = 0;
	}

	// 清除缓存
	static final void resetKeyBuffers() {
		heldBuffer = pressedBuffer = releasedBuffer = 0;
	}

	// 键盘事件
	public void keyPressed(int vkey) {
		// Same lock as the static synchronized latchKeys, so a press cannot be lost between its
		// copy and its reset.
		synchronized (MainCanvas.class) {

			if (!keysLatched) {
				resetKeyBuffers();
				return;
			}

			int k = keyToFlag(vkey);
			// 计算记录
			pressedBuffer |= k;
			heldBuffer |= k;
		}
	}

	// 按键释放
	public void keyReleased(int vkey) {
		synchronized (MainCanvas.class) {

			if (!keysLatched) {
				resetKeyBuffers();
				return;
			}

			int k = keyToFlag(vkey);
			// 计算记录
			releasedBuffer |= k;
			// XOR with all ones is ~k, so only this key's held bit is cleared.
			heldBuffer &= (k ^ 0xffffffff);
		}
	}

	// 计算是否有键按下
	static final boolean isPressed(int key) {
		// 按键是否按下
		return (pressedNow & key) != 0;
	}

	// 计算是否有键盘释放
	static final boolean isReleased(int key) {
		return (releasedNow & key) != 0;
	}

	// 计算是否有键被按住
	static final boolean isHeld(int key) {
		// Unlike isPressed, this stays true on every frame the key is held down.
		return (key & heldNow) != 0;
	}

	private void initEmpty() {

	}

	private void resetColor() {
		// A zero-size fill, whose only effect is to set the color to black.
		fillRectColor(0, 0, 0, 0, 0);
	}

	// 本地调试信息
	static void logLine(String message) {
		System.out.println(message);
	}

	static void logMemoryUsage() {
		// Used heap in kilobytes, rounded down.
		long usedMemory = (Runtime.getRuntime().totalMemory() - Runtime.getRuntime()
				.freeMemory()) / 1024;
		System.out.println(new StringBuffer().append("usedMemory: ").append(usedMemory).append("k").toString());
	}
}
