package ralrinia;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageBean {

	/**
	 * The image's size from index.dat; pixelOrder 0 is row by row, 1 column by column
	 */
	final int width, height, pixelOrder;

	/**
	 * Palette slots row by row, and the colours that the slots show as
	 */
	final byte[] pixels;
	private final int[] palette;

	ImageBean(int width, int height, int pixelOrder, int[] palette) {
		this.width = width;
		this.height = height;
		this.pixelOrder = pixelOrder;
		this.palette = palette;
		this.pixels = new byte[width * height];
	}

	/**
	 * The position in pixels of the n-th pixel in this image's stored order
	 */
	int storedPixel(int n) {
		// Column order: stored pixel n is column n / height, row n % height. With width 3 and
		// height 2, n = 1 goes to position 3, the start of the second row.
		return pixelOrder == 1 ? n / height + n % height * width : n;
	}

	BufferedImage getImage() {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for(int i = 0;i < pixels.length;i++) {
			// & 0xFF reads the signed byte as slot 0 to 255; the slot must be below the palette
			// length.
			image.setRGB(i % width, i / width, palette[pixels[i] & 0xFF]);
		}
		return image;
	}

	/**
	 * Draws a PNG or JPEG at this image's size and sets each pixel to the nearest palette colour
	 * @param data The image file
	 */
	public void replaceFromImage(byte[] data) throws IOException {
		BufferedImage source = ImageIO.read(new ByteArrayInputStream(data));
		// ImageIO gives null when no reader knows the data, which is turned into an IOException
		// here.
		if(source == null) {
			throw new IOException("Not a PNG or JPEG image");
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		graphics.drawImage(source, 0, 0, width, height, null);
		graphics.dispose();
		for(int i = 0;i < pixels.length;i++) {
			int argb = image.getRGB(i % width, i / width);
			long best = Long.MAX_VALUE;
			for(int slot = 0;slot < palette.length;slot++) {
				long distance = 0;
				// Shifts 0 to 24 compare blue, green, red and alpha, so a transparent pixel
				// matches a transparent slot 0.
				for(int shift = 0;shift < 32;shift += 8) {
					int d = (argb >>> shift & 0xFF) - (palette[slot] >>> shift & 0xFF);
					distance += d * d;
				}
				// Strict less-than keeps the lowest slot on a tie.
				if(distance < best) {
					best = distance;
					pixels[i] = (byte) slot;
				}
			}
		}
	}
}
