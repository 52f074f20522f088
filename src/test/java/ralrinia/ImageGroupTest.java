/*
 * Checks ImageGroup decoding in both pixel orders, and checks that a texture replaced from a PNG
 * of its own picture packs back to the original bytes.
 */
package ralrinia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ImageGroupTest {

	/**
	 * index.dat with a dummy byte before the group: 3 by 2, palette of slot 0 and two colours
	 */
	private static byte[] index(int pixelOrder) {
		// DATA's first two bytes point to offset 1. From there come four skipped bytes, a palette
		// count of 3, two colours, two skipped bytes, width 3, height 2 and then the order.
		return new byte[] { 9, 0, 3, 0, 2, 3, 10, 20, 30, (byte) 200, 100, 50, 0, 0, 0, 3, 0, 2, (byte) pixelOrder };
	}

	private static final byte[] DATA = { 0, 1, 0, 1, 2, 1, 2, 2 };

	@Test
	void decodesRowByRowAndColumnByColumn() {
		int[] row = new ImageGroup(index(0), DATA, true).getImage(0).getRGB(0, 0, 3, 2, null, 0, 3);
		int[] column = new ImageGroup(index(1), DATA, false).getImage(0).getRGB(0, 0, 3, 2, null, 0, 3);
		int a = 0xFF0A141E, b = 0xFFC86432;
		assertArrayEquals(new int[] { 0, a, b, a, b, b }, row);
		// In column order, stored byte n goes to n / 2 + n % 2 * 3, so bytes 0, 1, 2, 1, 2, 2 land
		// as slots 0, 2, 2, 1, 1, 2.
		assertArrayEquals(new int[] { 0xFF000000, b, b, a, a, b }, column);
	}

	@Test
	void replacedImagePacksBackTheSame() throws Exception {
		ImageGroup group = new ImageGroup(index(1), DATA, true);
		BufferedImage image = group.getImage(0);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		ImageGroup replaced = new ImageGroup(index(1), new byte[] { 0, 1, 2, 2, 2, 2, 2, 2 }, true);
		replaced.getImageBean(0).replaceFromImage(png.toByteArray());
		assertArrayEquals(DATA, replaced.packData());
		assertEquals(image.getRGB(1, 1), new ImageGroup(index(1), replaced.packData(), true).getImage(0).getRGB(1, 1));
	}
}
