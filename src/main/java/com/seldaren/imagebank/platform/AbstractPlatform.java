/*
 * Declares the operating-system specific operations: working directory, platform name, path
 * conversion, shell environment, the thumbnail-extraction command and process launch.
 */
package com.seldaren.imagebank.platform;

import java.io.File;
import java.io.IOException;

public abstract class AbstractPlatform {
	
	abstract public File getWorkingDirectory();	
	abstract public String getName();
	abstract public String getFilePath(String path);
	abstract public String[] getShellEnvironmentVariables();
	abstract public String[] getJheadExtractThumbnailCommand(String filename,
			String convertedFilename);
	abstract public Process startShellProcess(final String[] command, final File workingDir) throws IOException;
	
	public File getDefaultServerSettingsFile() {
		File settingsFile = new File(System.getProperty( "user.dir" ), "settings.yml");
		// The assert is evaluated only when assertions are enabled.
		assert(settingsFile.exists());
		return settingsFile;
	}
}
