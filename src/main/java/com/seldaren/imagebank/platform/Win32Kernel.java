package com.seldaren.imagebank.platform;

import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.WString;

/**
 * A utility class that exposes a bit of kernel32.dll functionality to Java.
 */
public class Win32Kernel {
	/**
	 * JNA maps this interface's methods onto kernel32 exports by name.
	 */
	public interface Kernel32Library extends Library {
		public NativeLong GetShortPathNameW(WString pathname, Memory buffer, NativeLong bufferSize);
	}
	
	private final static int CHAR_BYTE_WIDTH = 2;
	/**
	 * Loaded when the class is initialised, so touching this class requires kernel32 to be
	 * present.
	 */
	public static Kernel32Library NATIVE = (Kernel32Library) Native.loadLibrary("Kernel32", Kernel32Library.class);
	
	public static String getShortPathNameW(String longPathName) {
		WString pathname = new WString(longPathName);
		
		// buffer size in wide chars: one per path char plus the terminating null char
		NativeLong bufferSize = new NativeLong( pathname.length() + 1);
		// Example: a 10-character path gives 11 chars, 11 * 2 = 22 bytes.
		Memory buffer = new Memory(bufferSize.longValue() * CHAR_BYTE_WIDTH);
		
		// return null, if GetShortPathNameW() returns zero (has failed), or the size it needs
		// because the short path does not fit the buffer
		long length = NATIVE.GetShortPathNameW(pathname, buffer, bufferSize).longValue();
		if(length == 0 || length >= bufferSize.longValue()) {
			return null;
		}
		
		// Reads the buffer as a null-terminated wide (UTF-16) string from offset 0.
		return buffer.getString(0, true);
	}
}
