/*
 * Makes test pictures. encode draws a red-to-blue diagonal gradient of the asked size and encodes
 * it with ImageIO. write saves such bytes to a named file. writeExif inserts a hand-built EXIF
 * APP1 segment, holding an orientation tag and an embedded 160x120 thumbnail, into an encoded
 * JPEG.
 */
package com.seldaren.imagebank;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Pictures of known sizes for the tests. */
class Pictures {

	/**
	 * ImageIO.write returns false and writes nothing when no writer knows the format name, so an
	 * unknown name yields an empty array.
	 */
	static byte[] encode(String format, int width, int height) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setPaint(new GradientPaint(0, 0, Color.RED, width, height, Color.BLUE));
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out.toByteArray();
	}

	static File write(File dir, String name, int width, int height) throws IOException {
		dir.mkdirs();
		File file = new File(dir, name);
		// Only names ending in .png get PNG bytes; every other name, whatever its extension, gets
		// JPEG bytes.
		Files.write(file.toPath(), encode(name.endsWith(".png") ? "png" : "jpg", width, height));
		return file;
	}

	/** A JPEG with an EXIF orientation tag and a 160x120 EXIF thumbnail. */
	static File writeExif(File dir, String name, int width, int height, int orientation) throws IOException {
		byte[] jpeg = encode("jpg", width, height);
		byte[] thumb = encode("jpg", 160, 120);
		// The size is exact: an 8-byte header, IFD0 ending at 26 (8 + 2 + 12 + 4), IFD1 ending at
		// 56 (26 + 2 + 24 + 4), then the thumbnail bytes.
		ByteBuffer tiff = ByteBuffer.allocate(56 + thumb.length);
		tiff.put(new byte[] { 'M', 'M', 0, 42 }).putInt(8);
		// IFD0: the orientation, then IFD1 at 26: where the thumbnail is
		tiff.putShort((short) 1).putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) orientation).putShort((short) 0).putInt(26);
		// Offset 56 is counted from the TIFF header start, which is where the thumbnail bytes
		// begin.
		tiff.putShort((short) 2).putShort((short) 0x0201).putShort((short) 4).putInt(1).putInt(56);
		tiff.putShort((short) 0x0202).putShort((short) 4).putInt(1).putInt(thumb.length).putInt(0);
		tiff.put(thumb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(jpeg, 0, 2);
		// The 16-bit length counts its own two bytes and the six Exif header bytes, so the
		// thumbnail must keep the total below 65536.
		int length = 2 + 6 + tiff.capacity();
		out.write(new byte[] { (byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length, 'E', 'x', 'i', 'f', 0, 0 });
		out.write(tiff.array());
		out.write(jpeg, 2, jpeg.length - 2);
		dir.mkdirs();
		File file = new File(dir, name);
		Files.write(file.toPath(), out.toByteArray());
		return file;
	}
}
