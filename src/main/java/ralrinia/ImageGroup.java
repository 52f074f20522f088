package ralrinia;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class ImageGroup {

	/**
	 * The offset of this group's header in index.dat
	 */
	private final int indexOffset;
	private final List<ImageBean> images = new ArrayList<>();

	/**
	 * Decodes a texture group
	 * @param index index.dat, which holds the palette and the image headers
	 * @param data N.dat, the index.dat offset and then the pixels of each image
	 * @param transparent Whether palette slot 0 is transparent rather than black
	 */
	public ImageGroup(byte[] index, byte[] data, boolean transparent) {
		ByteBuffer pixels = ByteBuffer.wrap(data);
		// Unsigned big-endian offset; packData writes it back unchanged.
		indexOffset = pixels.getShort() & 0xFFFF;
		ByteBuffer header = ByteBuffer.wrap(index, indexOffset, index.length - indexOffset);
		header.position(header.position() + 4);
		// The size counts slot 0, which isn't stored, so size - 1 RGB triples follow.
		int[] palette = new int[header.get() & 0xFF];
		palette[0] = transparent ? 0 : 0xFF000000;
		for(int i = 1;i < palette.length;i++) {
			palette[i] = 0xFF000000 | (header.get() & 0xFF) << 16 | (header.get() & 0xFF) << 8 | header.get() & 0xFF;
		}
		// One image per header while pixel data remains. All images share the palette, and too few
		// pixels for a header throw BufferUnderflowException.
		while(pixels.hasRemaining()) {
			// The x and y offsets are skipped.
			header.position(header.position() + 2);
			ImageBean image = new ImageBean(header.getShort() & 0xFFFF, header.getShort() & 0xFFFF, header.get() & 0xFF, palette);
			for(int n = 0;n < image.pixels.length;n++) {
				image.pixels[image.storedPixel(n)] = pixels.get();
			}
			images.add(image);
		}
	}

	public BufferedImage getImage(int index) {
		return images.get(index).getImage();
	}

	public ImageBean getImageBean(int index) {
		return images.get(index);
	}

	/**
	 * Packs the group back into its N.dat form
	 */
	public byte[] packData() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// High byte first; write keeps only the low 8 bits.
		out.write(indexOffset >> 8);
		out.write(indexOffset);
		for(ImageBean image : images) {
			// Same order as decoding, so an unchanged group packs back to its input.
			for(int n = 0;n < image.pixels.length;n++) {
				out.write(image.pixels[image.storedPixel(n)]);
			}
		}
		return out.toByteArray();
	}
}
