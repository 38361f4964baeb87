/*
 * Implements the platform operations for macOS, looking for bundled tools next to the running
 * code. getRunningApplicationDir resolves the directory that holds this class's code source. The
 * ImageMagick directory, the jhead binary and settings.yml are looked for there first, falling
 * back to the user.dir directory. Processes are launched with the environment from
 * getShellEnvironmentVariables, fetched through PlatformProvider.
 */
package com.seldaren.imagebank.platform;

import com.seldaren.imagebank.logging.AppLogger;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.logging.Level;

public class MacOSPlatform extends AbstractPlatform {
	protected final static String IMAGICK_DIRNAME = "ImageMagick-6.6.1";

	public MacOSPlatform() {
	}
	
	@Override
	public File getWorkingDirectory() {
		String userHomeDirectory = System.getProperty("user.home");
		return new File(userHomeDirectory, "Library/Application Support/ImageBank");		
	}
	
	@Override
	public String getName() {
		return "mac";
	}

	@Override
	public String getFilePath(String path) {
		return path;
	}
	
	@Override
	public String[] getShellEnvironmentVariables() {
		String dyldLibPath = System.getenv("DYLD_LIBRARY_PATH");
		String imagemagickPath = getImagickHomeDir() + "/lib";
		// An existing DYLD_LIBRARY_PATH is kept in front, e.g. /usr/lib becomes
		// /usr/lib:<imagick>/lib. When it is unset, only the ImageMagick lib directory is used.
		String value = dyldLibPath != null ? dyldLibPath + ":" + imagemagickPath : imagemagickPath;
		return new String[] {"DYLD_LIBRARY_PATH=" + value};
	}
	
	protected String getImagickHomeDir() {
		File imagickHome = getRunningApplicationDir();
		File imagickDir = new File(imagickHome, IMAGICK_DIRNAME);
		// Both the application directory and the ImageMagick folder inside it must exist;
		// otherwise the path under user.dir is returned without checking that it exists.
		if(imagickHome.exists() && imagickDir.exists()) {
			return imagickDir.getAbsolutePath();
		} else {
			System.out.println("Using user dir:" + System.getProperty( "user.dir" ));
			return System.getProperty( "user.dir" ) + "/" + IMAGICK_DIRNAME;
		}		
	}
	
	protected String getJHeadCommand() {
		File jhead = new File(getRunningApplicationDir(), "jhead");
		if(getRunningApplicationDir().exists() && jhead.exists()) {
			return jhead.getAbsolutePath();
		} else {
			return System.getProperty( "user.dir" ) + "/" + "jhead";
		}
	}
	
	public File getDefaultServerSettingsFile() {		
		File settingsFile = new File(getRunningApplicationDir(), "settings.yml");
		if(!settingsFile.exists()) {
			// The settings file beside the running code wins; user.dir is only the fallback.
			settingsFile = new File(System.getProperty( "user.dir" ), "settings.yml");
		}
		assert(settingsFile.exists());
		return settingsFile;
	}

	@Override
	public String[] getJheadExtractThumbnailCommand(String filename,
			String convertedFilename) {
		// The converted file name comes before the source file name in the argument list.
		return new String[] {getJHeadCommand(), "-st", convertedFilename, filename};
	}
	
	private File getRunningApplicationDir() {
		String path = null;
		try {
			path = MacOSPlatform.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
		} catch (URISyntaxException ex) {
			AppLogger.log(MacOSPlatform.class.getName(), Level.SEVERE, ex);
		}
		File appHome = new File(path);
		// When the code runs from a jar, the location is the jar file itself, so its parent
		// directory is taken; a classes directory is used as it is.
		if(appHome.isFile()) {
			appHome = appHome.getParentFile();
		}
		return appHome;
	}
	
	public Process startShellProcess(final String[] command, final File workingDir) throws IOException {
		Runtime runtime = Runtime.getRuntime();
		// Runtime.exec gives the child only the variables in this array.
		Process proc = runtime.exec(
				command, PlatformProvider.getInstance().getShellEnvironmentVariables(), workingDir);
		return proc;				
	}
}
