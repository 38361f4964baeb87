/*
 * Singleton that picks the concrete platform from the os.name system property on first use and
 * forwards every platform operation to it. Names starting with Windows select the Windows
 * implementation and those starting with Mac the macOS one. Anything else throws a
 * RuntimeException.
 */
package com.seldaren.imagebank.platform;

import java.io.File;
import java.io.IOException;

public class PlatformProvider extends AbstractPlatform {

	private static PlatformProvider provider;
	/**
	 * Static, so the platform chosen in getInstance is shared by all the forwarding methods; it
	 * stays unset until getInstance has run.
	 */
	private static AbstractPlatform platform;
	
	private PlatformProvider() {
	}
	
	public static PlatformProvider getInstance() {
		if(provider == null) {
			provider = new PlatformProvider();
			String os = System.getProperty("os.name");
			if(os.startsWith("Windows")) {
				platform = new Windows32Platform();
			} else if(os.startsWith("Mac")) {
				platform = new MacOSPlatform();
			} else {
				throw new RuntimeException("unsupported platform");
			}
		}
		return provider;
	}
	
	public File getWorkingDirectory() {
		return platform.getWorkingDirectory();
	}
	
	public String getName() {
		return platform.getName();
	}
	
	public String getFilePath(String path) {
		return platform.getFilePath(path);
	}
	
	public String[] getShellEnvironmentVariables() {
		return platform.getShellEnvironmentVariables();		
	}

	@Override
	public File getDefaultServerSettingsFile() {
		return platform.getDefaultServerSettingsFile();
	}

	public Process startShellProcess(final String[] command, final File workingDir) throws IOException {
		return platform.startShellProcess(command, workingDir);
	}
	
	public String[] getJheadExtractThumbnailCommand(String filename, String convertedFilename) {
		return platform.getJheadExtractThumbnailCommand(filename, convertedFilename);
	}

}
