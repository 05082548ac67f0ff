package brarerix.dextuploadnj.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Font;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

import org.junit.Test;

import brarerix.dextuploadnj.media.ImageOption.Axis;
import brarerix.dextuploadnj.media.ImageOption.Position;
import brarerix.dextuploadnj.media.ImageOption.Scaling;

public class ImageProcessorTest {
	static {
		System.setProperty("java.awt.headless", "true");
	}

	private static final Object HINT = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
	private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF;

	/** A width x height image, white with a red 4x4 block in its top-left corner. */
	private static BufferedImage marked(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++)
			for (int y = 0; y < height; y++)
				image.setRGB(x, y, x < 4 && y < 4 ? RED : WHITE);
		return image;
	}

	private static void assertImage(BufferedImage image, int width, int height, int... pixels) {
		assertEquals(width, image.getWidth());
		assertEquals(height, image.getHeight());
		for (int i = 0; i < pixels.length; i += 3)
			assertEquals("pixel " + pixels[i] + "," + pixels[i + 1], pixels[i + 2], image.getRGB(pixels[i], pixels[i + 1]));
	}

	@Test
	public void resizeWithEachScaling() {
		// 40x20: the left half red, the right half green.
		BufferedImage source = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 40; x++)
			for (int y = 0; y < 20; y++)
				source.setRGB(x, y, x < 20 ? RED : GREEN);

		// Stepped: the width halves twice while the height doubles twice.
		assertImage(ImageProcessor.resize(source, 10, 80, Scaling.Stretch, Position.LeftTop, Color.BLUE, HINT, true),
				10, 80, 2, 70, RED, 7, 10, GREEN);
		assertImage(ImageProcessor.resize(source, 20, 20, Scaling.Uniform, Position.LeftTop, Color.BLUE, HINT, false),
				20, 10, 2, 8, RED, 17, 2, GREEN);
		assertSame(source, ImageProcessor.resize(source, 50, 50, Scaling.Uniform, Position.LeftTop, Color.BLUE, HINT, false));
		assertImage(ImageProcessor.resize(source, 20, 20, Scaling.UniformToFit, Position.CenterBottom, Color.BLUE, HINT, false),
				20, 20, 5, 5, BLUE, 5, 15, RED, 15, 15, GREEN);
		// The fill keeps the source's scale here; the frame shows its right half.
		assertImage(ImageProcessor.resize(source, 20, 20, Scaling.UniformToFill, Position.RightTop, Color.BLUE, HINT, false),
				20, 20, 0, 0, GREEN, 19, 19, GREEN);
	}

	@Test
	public void rotateFlipAndCrop() {
		BufferedImage source = marked(40, 20);
		assertSame(source, ImageProcessor.rotate(source, 360, Color.BLUE, HINT));
		assertImage(ImageProcessor.rotate(source, 90, Color.BLUE, HINT), 20, 40, 18, 1, RED, 1, 1, WHITE);
		assertImage(ImageProcessor.flip(source, Axis.Y, HINT), 40, 20, 38, 1, RED, 1, 1, WHITE);
		assertImage(ImageProcessor.flip(source, Axis.X, HINT), 40, 20, 1, 18, RED, 1, 1, WHITE);
		assertImage(ImageProcessor.crop(source, 2, 2, 10, 5), 10, 5, 1, 1, RED, 3, 3, WHITE);
	}

	@Test
	public void indexedSourceKeepsItsPaletteColour() {
		// A palette whose colour the default indexed palette lacks.
		IndexColorModel palette = new IndexColorModel(8, 1, new byte[] { 10 }, new byte[] { (byte) 200 }, new byte[] { 30 });
		BufferedImage source = new BufferedImage(40, 20, BufferedImage.TYPE_BYTE_INDEXED, palette);
		int colour = 0xFF0AC81E;
		assertImage(ImageProcessor.resize(source, 10, 80, Scaling.Stretch, Position.LeftTop, Color.BLUE, HINT, true), 10, 80, 5, 40, colour);
		assertImage(ImageProcessor.rotate(source, 90, Color.BLUE, HINT), 20, 40, 10, 20, colour);
		assertImage(ImageProcessor.overlay(source, marked(8, 8), 10, 10, 1f), 40, 20, 30, 15, colour);
	}

	@Test
	public void overlayTakesAlphaFromZeroToOne() {
		BufferedImage over = marked(8, 8);
		assertImage(ImageProcessor.overlay(new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), over, 10, 10, 1f),
				20, 20, 11, 11, RED, 17, 17, WHITE, 5, 5, 0xFF000000);
		assertImage(ImageProcessor.overlay(marked(20, 20), over, 10, 10, 0f), 20, 20, 11, 11, WHITE);
		for (float alpha : new float[] { -0.01f, 1.01f }) {
			try {
				ImageProcessor.overlay(over, over, 0, 0, alpha);
				fail("image alpha " + alpha);
			} catch (IllegalArgumentException expected) {
			}
			try {
				ImageProcessor.overlay(over, "text", 0, 0, alpha, new Font(Font.SANS_SERIF, Font.PLAIN, 8), Color.RED);
				fail("text alpha " + alpha);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
