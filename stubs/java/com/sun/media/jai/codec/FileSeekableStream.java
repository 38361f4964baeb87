package com.sun.media.jai.codec;

/*
 * Stand-in for Java Advanced Imaging, which no registry serves: only the "jpeg" operation that
 * Graphics2DUtil falls back on, decoded by the JDK's own JPEG reader without colour conversion.
 */
import java.io.File;
import java.io.FileNotFoundException;

public class FileSeekableStream {
	private final File file;

	public FileSeekableStream(File file) throws FileNotFoundException {
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		this.file = file;
	}

	public File getFile() {
		return file;
	}
}
