/*
 * Checks FrameImage's readers against the game's resources and against a tiny in-memory PNG, and
 * checks drawing by reading pixels back from off-screen images. halves wraps an ImageIO-encoded
 * 4x2 PNG in the length-prefixed record that readImage expects and installs it as
 * MainCanvas.dataStream, so each FrameImage built from it needs its own call.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class FrameImageTest {

	@BeforeClass
	public static void startPhone() throws Exception {
		Phone.start();
	}

	static int pixel(Image image, int x, int y) {
		int[] argb = new int[1];
		image.getRGB(argb, 0, 1, x, y, 1, 1);
		return argb[0];
	}

	// a 4x2 cut image of one cell: red on the left half, blue on the right
	static FrameImage halves() throws Exception {
		BufferedImage png = new BufferedImage(4, 2, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < 8; i++) {
			png.setRGB(i % 4, i / 4, i % 4 < 2 ? 0xFFFF0000 : 0xFF0000FF);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(png, "png", bytes);
		ByteArrayOutputStream record = new ByteArrayOutputStream();
		new DataOutputStream(record).writeInt(bytes.size());
		bytes.writeTo(record);
		MainCanvas.dataStream = new DataInputStream(new ByteArrayInputStream(record.toByteArray()));
		return new FrameImage(4, 2);
	}

	@Test
	public void cutImagesAreCellsRowByRowAndFramedImagesKeepTheirSizes() throws Exception {
		MainCanvas.openResource("/commonUI.bin");
		// 93x24 cells cut the first image into 1 column of 9 rows, so cell 2 starts at y = 2 * 24
		// = 48.
		FrameImage icons = new FrameImage(93, 24);
		MainCanvas.closeResource();
		assertEquals(9, icons.getFrameCount());
		assertArrayEquals(new int[] {1, 9, 93, 24}, icons.cellSize);
		assertArrayEquals(new short[] {0, 48, 93, 24}, icons.rects[2]);
		// This constructor leaves the tileset open, so the test closes it; cell 2 at x = 32 lies
		// in the third column.
		FrameImage tiles = new FrameImage("/map/1", 16, 16);
		MainCanvas.closeResource();
		assertArrayEquals(new short[] {32, 0, 16, 16}, tiles.rects[2]);
		FrameImage ui = new FrameImage("/ui.cimg");
		assertEquals(16, ui.getFrameCount());
		assertEquals(84, ui.getFrameWidth(4));
		assertEquals(50, ui.getFrameWidth(14));
	}

	@Test
	public void transparentCopyKeepsTheRestOfTheAlphaAndTheColour() throws Exception {
		// Alpha 255 keeps 255 * 25 / 100 = 63, which is 0x3F, while the colour bits pass through
		// unchanged; percent 0 keeps 255.
		Image copy = FrameImage.transparentCopy(halves().image, 75);
		assertEquals(0x3FFF0000, pixel(copy, 0, 0));
		assertEquals(0x3F0000FF, pixel(copy, 3, 1));
		FrameImage frames = halves();
		frames.setTransparency(0);
		assertEquals(0xFFFF0000, pixel(frames.image, 1, 1));
	}

	@Test
	public void panelImageRepeatsItsTileDownToThePanelHeight() throws Exception {
		MainCanvas.openResource("/commonUI.bin");
		// The three cut images come first in commonUI.bin, and reading them moves the stream to
		// the panel tile, which repeats down to 208 pixels.
		new FrameImage(93, 24);
		new FrameImage(24, 24);
		new FrameImage(20, 20);
		Image panel = FrameImage.readPanelImage();
		MainCanvas.closeResource();
		assertEquals(16, panel.getWidth());
		assertEquals(208, panel.getHeight());
		assertEquals(pixel(panel, 5, 5), pixel(panel, 5, 200));
	}

	@Test
	public void framesAreDrawnAtTheirPlaceAndMirroredByTransformTwo() throws Exception {
		Image canvas = Image.createImage(10, 10);
		MainCanvas.graphics = canvas.getGraphics();
		// Anchor 0 puts the frame's top-left corner at (2, 3), so blue starts at x = 4; (5, 4) is
		// blue while (1, 3) keeps the image's white.
		halves().drawFrame(0, 2, 3, 0, 0);
		assertEquals(0xFFFF0000, pixel(canvas, 2, 3));
		assertEquals(0xFF0000FF, pixel(canvas, 5, 4));
		assertEquals(0xFFFFFFFF, pixel(canvas, 1, 3));
		// Transform 2 mirrors the frame left to right, swapping its halves.
		halves().drawFrame(0, 0, 0, 0, 2);
		assertEquals(0xFF0000FF, pixel(canvas, 0, 0));
		assertEquals(0xFFFF0000, pixel(canvas, 3, 1));
		FrameImage.drawImage(halves().image, 6, 8, 0, 0);
		assertEquals(0xFFFF0000, pixel(canvas, 6, 8));
		assertEquals(0xFF0000FF, pixel(canvas, 9, 9));
	}
}
