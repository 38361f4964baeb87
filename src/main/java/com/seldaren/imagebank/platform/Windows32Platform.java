/*
 * Implements the platform operations for Windows, keeping data under APPDATA\ImageBank and running
 * tools through cmd.exe.
 */
package com.seldaren.imagebank.platform;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Windows32Platform extends AbstractPlatform {
	public Windows32Platform() {
	}
	
	@Override
	public File getWorkingDirectory() {
		String appDataDirectory = System.getenv("APPDATA");
		return new File(appDataDirectory, "ImageBank");
	}

	@Override
	public String getName() {
		return "win32";
	}

	@Override
	public String getFilePath(String path) {
		// Any character at or above 0x80, that is outside ASCII, sends the path through
		// Win32Kernel.getShortPathNameW; pure ASCII paths are returned unchanged.
		if(pathContainsHighbits(path)) {
			return Win32Kernel.getShortPathNameW(path);
		} else {
			return path;
		}
	}

	private boolean pathContainsHighbits(String s) {
		char[] c = s.toCharArray();
		for(int i = 0; i < c.length; i++) {
			if(c[i] >= 0x80) {
				return true;
			}			
		}
		return false;
	}

	@Override
	public String[] getShellEnvironmentVariables() {
		// A null array means no extra variables are supplied; startShellProcess in this class
		// builds its own environment instead.
		return null;
	}
	
	public HashMap<String, Integer> parseImageIdentifyResult(final String stdout) {
		if(stdout == null || stdout.equals("")) {
			return null;
		}
		// 1663x2490 
		String[] sizeinfo = stdout.trim().split("x");
		// For "1663x2490 " the split gives size_x 1663 and size_y 2490. Text without an x, or with
		// non-digits, throws.
		HashMap<String, Integer> size = new HashMap<String, Integer>();
		size.put("size_x", Integer.valueOf(sizeinfo[0]));
		size.put("size_y", Integer.valueOf(sizeinfo[1]));
		return size;
	}
	
	public Process startShellProcess(final String[] command, final File workingDir) throws IOException {
		Map<String, String> newEnv = new HashMap<String, String>();
		newEnv.putAll(System.getenv());
		// Every argument after the program moves into an environment variable JENV_n and is
		// replaced by %JENV_n%. For example, {jhead.exe, -st, a.jpg} becomes cmd.exe /c jhead.exe
		// %JENV_1% %JENV_2%, with JENV_1=-st and JENV_2=a.jpg. The command needs at least one
		// element.
		String[] i18n = new String[command.length];
		i18n[0] = command[0];
		for(int counter = 1; counter < command.length; counter++) {
			String envName = "JENV_" + counter;
			i18n[counter] = "%" + envName + "%";
			newEnv.put(envName, command[counter]);
		}
		for(String arg : i18n) {
			System.out.println("arg: " + arg);
		}
		// cmd.exe expands the %JENV_n% placeholders
		ArrayList<String> shellCommand = new ArrayList<String>(Arrays.asList("cmd.exe", "/c"));
		shellCommand.addAll(Arrays.asList(i18n));
		ProcessBuilder pb = new ProcessBuilder(shellCommand);
		pb.directory(workingDir);
		Map<String, String> env = pb.environment();
		// The JENV_n variables must be in the builder's environment before start, or the
		// placeholders stay unexpanded.
		env.putAll(newEnv);
		Process p = pb.start();
		return p;				
	}

	@Override
	public String[] getJheadExtractThumbnailCommand(String filename,
			String convertedFilename) {
		return new String[] {System.getProperty("user.dir") + "\\jhead.exe", "-st", convertedFilename, filename};
	}

}
