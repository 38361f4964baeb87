/*
 * macOS stand-in for the JDK's socket options: with -Dos.name=Mac the JDK looks for the macOS class
 * of this name, which a Linux JDK lacks. Patched into the module jdk.net (--patch-module), it hands
 * on to the Linux socket options.
 */
package jdk.net;

class MacOSXSocketOptions extends LinuxSocketOptions {
	public MacOSXSocketOptions() {
	}
}
