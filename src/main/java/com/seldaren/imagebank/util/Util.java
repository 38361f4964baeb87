/*
 * Static helpers shared across the program. The working directory comes from the platform provider
 * and is created on demand, and the settings file and the iphoto folder live inside it. On first
 * access the settings file is seeded from the platform's default, and getSettings then parses it
 * as YAML. The other helpers hash strings to lowercase hex, pick a local IPv4 address, load icons
 * from the class path, build file filters, run jhead to pull an embedded thumbnail and measure the
 * image cache.
 */
package com.seldaren.imagebank.util;

import com.seldaren.imagebank.logging.AppLogger;
import com.seldaren.imagebank.platform.PlatformProvider;
import com.seldaren.imagebank.webserver.ImageCache;
import com.seldaren.imagebank.webserver.ImageFile;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.logging.Level;

import javax.swing.ImageIcon;

import org.apache.commons.io.FileUtils;
import org.ho.yaml.Yaml;

public class Util {

	/**
	 * The platform's working directory, created when missing. The logger opens its file here, so
	 * failures are not logged.
	 */
	public static File getWorkingDirectory() {
		File dir = PlatformProvider.getInstance().getWorkingDirectory();
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	public static File getIPhotoLibraryWorkingDirectory() {
		File dir = new File(getWorkingDirectory(), "iphoto");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * On first use the default settings of the platform are copied into the working directory.
	 */
	public static File getSettingsFile() {
		File settingsFile = new File(getWorkingDirectory(), "settings.yml");
		if (!settingsFile.exists()) {
			try {
				// If the copy fails the error is only logged and the path is still returned, so
				// the load in getSettings then throws.
				FileUtils.copyFile(PlatformProvider.getInstance().getDefaultServerSettingsFile(), settingsFile);
			} catch (IOException ex) {
				AppLogger.log(Util.class.getName(), Level.SEVERE, ex);
			}
		}
		return settingsFile;
	}

	public static HashMap getSettings() {
		try {
			return Yaml.loadType(getSettingsFile(), HashMap.class);
		} catch (FileNotFoundException ex) {
			AppLogger.log(Util.class.getName(), Level.SEVERE, ex);
			// Callers get an unchecked exception instead of a null map.
			throw new RuntimeException(ex);
		}
	}

	public static String getMD5Hash(String text) {
		return digest("MD5", text);
	}

	public static String getHashedSecret(String secret) {
		return digest("SHA-1", secret);
	}

	private static String digest(String algorithm, String text) {
		try {
			// The text is encoded as UTF-8 first, so the same string hashes the same way on every
			// platform. "%02x" writes two hex digits per byte, giving 32 characters for MD5 and 40
			// for SHA-1.
			byte[] hash = MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException ex) {
			throw new RuntimeException(ex);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * The first site-local IPv4 address of an interface that is up; loopback when there is none.
	 */
	public static String getLocalIPAddress() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// A four-byte address is IPv4, and site-local means a private range such as
					// 10.x.x.x or 192.168.x.x.
					if (address.isSiteLocalAddress() && address.getAddress().length == 4) {
						return address.getHostAddress();
					}
				}
			}
		} catch (SocketException ex) {
			AppLogger.log(Util.class.getName(), Level.SEVERE, ex);
		}
		// Reached when no interface qualifies or when listing the interfaces fails.
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	public static ImageIcon createImageIcon(String path, String description) {
		// Paths are relative to the com/seldaren/imagebank package on the class path, e.g.
		// "images/on.png".
		URL imgURL = Util.class.getClassLoader().getResource("com/seldaren/imagebank/" + path);
		if (imgURL == null) {
			AppLogger.log(Util.class.getName(), Level.SEVERE, "Couldn't find file: " + path);
			return null;
		}
		return new ImageIcon(imgURL, description);
	}

	public static String getExtension(File f) {
		String name = f.getName();
		// With no dot, lastIndexOf gives -1, so the whole name comes back: "photo.JPG" gives "JPG"
		// and "README" gives "README".
		return name.substring(name.lastIndexOf('.') + 1);
	}

	public static FileFilter filterNoHiddenDirs() {
		return new FileFilter() {
			public boolean accept(File f) {
				return !(f.isDirectory() && f.isHidden());
			}
		};
	}

	public static FileFilter filterImages() {
		return new FileFilter() {
			public boolean accept(File f) {
				return ImageFile.isImage(f.getName());
			}
		};
	}

	public static FileFilter filterImagesAndNoHiddenDirs() {
		return new FileFilter() {
			public boolean accept(File f) {
				// Folders are judged by visibility alone and files by name alone.
				return f.isDirectory() ? !f.isHidden() : ImageFile.isImage(f.getName());
			}
		};
	}

	/**
	 * False, and no exception, when jhead is missing or fails.
	 */
	public static boolean runJheadExtractThumbnail(File workingDir, String imagePath, String destPath) {
		String[] command = PlatformProvider.getInstance().getJheadExtractThumbnailCommand(imagePath, destPath);
		try {
			Process proc = PlatformProvider.getInstance().startShellProcess(command, workingDir);
			// Nothing is written to jhead, so its standard input is closed at once.
			proc.getOutputStream().close();
			if (proc.waitFor() != 0) {
				AppLogger.log(Util.class.getName(), Level.INFO, "jhead could not extract thumbnail: " + imagePath);
				return false;
			}
		} catch (Exception ex) {
			AppLogger.log(Util.class.getName(), Level.INFO, "jhead not run: " + ex.getMessage());
			return false;
		}
		// Exit status 0 is not enough: a missing or empty output file has length 0 and also counts
		// as failure.
		return new File(destPath).length() > 0;
	}

	public static long getImageCacheSize() {
		// Integer division rounds down to whole mebibytes, so 3.5 MiB of files reports 3.
		return FileUtils.sizeOfDirectory(ImageCache.getImageCacheDirectory()) / (1024 * 1024);
	}
}
