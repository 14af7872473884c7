package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image and the frames cut from it. The game's resources hold images in one format:
 * <ul>
 * <li>an image: an int byte count, then that many bytes of a PNG file;</li>
 * <li>a cut image (commonUI.bin, other.bin and string.bin hold several in a row, a tileset
 * "/map/N.img" holds one): an image alone; its frames are cells of the size the reader gives, left
 * to right, then top to bottom;</li>
 * <li>a framed image (.cimg, the frames of an animation): an image, then a byte count of frames and,
 * per frame, a byte 4 and x, y, width and height as shorts (MainCanvas.readShortArrays);</li>
 * <li>a panel tile (commonUI.bin): an image that readPanelImage repeats down to the panel's
 * height.</li>
 * </ul>
 */
public class FrameImage {

	static final int PANEL_HEIGHT = 208;
	Image image;
	// x, y, width, height of each frame
	short[][] rects;
	// columns, rows, cell width, cell height of a cut image
	int[] cellSize;
	// milliseconds each animation frame stays up, per unit of its duration
	int speed = 100;

	// 读取等大单元格切分的图片
	FrameImage(int cellWidth, int cellHeight) throws IOException {
		image = readImage();
		cut(cellWidth, cellHeight);
	}

	// 读取各帧大小不同的图片
	FrameImage() throws IOException {
		image = readImage();
		rects = MainCanvas.readShortArrays();
	}

	/**
	 * A framed image whose frames are `transparency` percent transparent, as setTransparency
	 * makes them; 0 keeps them as stored.
	 */
	FrameImage(int transparency) throws IOException {
		this();
		setTransparency(transparency);
	}

	FrameImage(String path) {
		try {
			MainCanvas.openResource(path);
			image = readImage();
			rects = MainCanvas.readShortArrays();
			MainCanvas.closeResource();
		} catch (IOException e) {
			throw new RuntimeException(path);
		}
	}

	// 地图图块：路径加".img"的文件，留待调用者关闭
	FrameImage(String path, int cellWidth, int cellHeight) throws IOException {
		MainCanvas.openResource(path + ".img");
		image = readImage();
		cut(cellWidth, cellHeight);
	}

	private void cut(int cellWidth, int cellHeight) {
		cellSize = new int[] {
				image.getWidth() / cellWidth, image.getHeight() / cellHeight, cellWidth, cellHeight
		};
		rects = new short[cellSize[0] * cellSize[1]][];
		for (int i = 0; i < rects.length; i++) {
			rects[i] = new short[] {
					(short) (i % cellSize[0] * cellWidth), (short) (i / cellSize[0] * cellHeight), (short) cellWidth,
					(short) cellHeight
			};
		}
	}

	static Image loadImage(String path) {
		try {
			MainCanvas.openResource(path);
			Image result = readImage();
			MainCanvas.closeResource();
			return result;
		} catch (IOException e) {
			throw new RuntimeException(path);
		}
	}

	static Image readImage() throws IOException {
		byte[] bytes = new byte[MainCanvas.dataStream.readInt()];
		MainCanvas.dataStream.readFully(bytes);
		return Image.createImage(bytes, 0, bytes.length);
	}

	/**
	 * Reads a panel tile and repeats it downwards into an image as tall as the panel, so that
	 * MainCanvas.drawTiledPanel only tiles it across.
	 */
	static Image readPanelImage() throws IOException {
		Image tile = readImage();
		Image result = Image.createImage(tile.getWidth(), PANEL_HEIGHT);
		Graphics g = result.getGraphics();
		for (int y = 0; y < PANEL_HEIGHT; y += tile.getHeight()) {
			g.drawImage(tile, 0, y, 0);
		}
		return result;
	}

	// 半透明副本：保留 100 - percent 的不透明度
	static Image transparentCopy(Image source, int percent) {
		int width = source.getWidth();
		int height = source.getHeight();
		int[] argb = new int[width * height];
		source.getRGB(argb, 0, width, 0, 0, width, height);
		for (int i = 0; i < argb.length; i++) {
			argb[i] = (argb[i] >>> 24) * (100 - percent) / 100 << 24 | argb[i] & 0xffffff;
		}
		return Image.createRGBImage(argb, width, height, true);
	}

	static void drawImage(Image source, int x, int y, int anchor, int transform) {
		MainCanvas.graphics.drawRegion(source, 0, 0, source.getWidth(), source.getHeight(), transform, x, y, anchor);
	}

	void drawFrame(int frame, int x, int y, int anchor, int transform) {
		short[] rect = rects[frame];
		MainCanvas.graphics.drawRegion(image, rect[0], rect[1], rect[2], rect[3], transform, x, y, anchor);
	}

	int getFrameCount() {
		return rects.length;
	}

	int getFrameWidth(int frame) {
		return rects[frame][2];
	}

	void setSpeed(int millis) {
		speed = millis;
	}

	void setTransparency(int percent) {
		image = transparentCopy(image, percent);
	}
}
