package javax.media.jai;

/*
 * Stand-in for Java Advanced Imaging, which no registry serves: only the "jpeg" operation that
 * Graphics2DUtil falls back on, decoded by the JDK's own JPEG reader without colour conversion.
 */
import com.sun.media.jai.codec.FileSeekableStream;

import java.awt.image.renderable.ParameterBlock;

public final class JAI {

	/** Only "jpeg" is known; its source is the stream of the block's first parameter. */
	public static RenderedOp create(String operation, ParameterBlock parameters) {
		if (!"jpeg".equals(operation)) {
			throw new IllegalArgumentException("unsupported operation: " + operation);
		}
		return new RenderedOp(((FileSeekableStream) parameters.getObjectParameter(0)).getFile());
	}
}
