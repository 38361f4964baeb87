package javax.media.jai;

/*
 * Stand-in for Java Advanced Imaging, which no registry serves: only the "jpeg" operation that
 * Graphics2DUtil falls back on, decoded by the JDK's own JPEG reader without colour conversion.
 */
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class RenderedOp {
	private final File file;

	RenderedOp(File file) {
		this.file = file;
	}

	/**
	 * Reads the raw raster, so no colour profile is applied. Three bands are taken as RGB, four as
	 * Adobe's inverted CMYK, one as grey.
	 */
	public BufferedImage getAsBufferedImage() {
		try {
			ImageReader reader = ImageIO.getImageReadersByFormatName("jpeg").next();
			ImageInputStream stream = ImageIO.createImageInputStream(file);
			Raster raster;
			try {
				reader.setInput(stream);
				raster = reader.readRaster(0, null);
			} finally {
				reader.dispose();
				stream.close();
			}
			int width = raster.getWidth();
			int height = raster.getHeight();
			int bands = raster.getNumBands();
			BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			int[] pixel = new int[bands];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					raster.getPixel(x + raster.getMinX(), y + raster.getMinY(), pixel);
					int r, g, b;
					if (bands >= 4) {
						r = pixel[0] * pixel[3] / 255;
						g = pixel[1] * pixel[3] / 255;
						b = pixel[2] * pixel[3] / 255;
					} else if (bands == 3) {
						r = pixel[0];
						g = pixel[1];
						b = pixel[2];
					} else {
						r = g = b = pixel[0];
					}
					image.setRGB(x, y, (r << 16) | (g << 8) | b);
				}
			}
			return image;
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}
}
