/*
 * A File subclass that carries the display fields exposed to Gson: name, url, type and a formatted
 * modification date. lastModified and setLastModified are overridden so that entries with no file
 * on disk can hold a time in memory. Existing files keep using the file system. compareTo sorts by
 * name, ignoring case.
 */
package com.seldaren.imagebank.webserver;

import com.google.gson.annotations.Expose;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GenericFile extends File {

	/**
	 * Field initialisers run after super(fullpath) returns, so getName already sees the path here.
	 */
	@Expose public String name = getName();
	@Expose public String url;
	@Expose public String type;
	@Expose public String modifiedDate;
	
	/**
	 * The time given to an entry that is not a file on disk, such as an iPhoto roll.
	 */
	private Long modifiedTime;

	public GenericFile(String fullpath, String url) {
		super(fullpath);
		this.url = url;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // At this point modifiedTime is still null, so the date comes from disk. A path that does
        // not exist gives 0, which formats as the epoch in the local time zone.
        this.modifiedDate = sdf.format(new Date(lastModified()));		
	}

	@Override
	public boolean setLastModified(long time) {
		if (exists()) {
			return super.setLastModified(time);
		}
		modifiedTime = time;
		this.modifiedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
		return true;
	}

	@Override
	public long lastModified() {
		return modifiedTime != null ? modifiedTime : super.lastModified();
	}

	/**
	 * Puts a backslash before each space, parenthesis and ampersand. For example, "My (1) & 2.jpg"
	 * becomes "My\ \(1\)\ \&\ 2.jpg".
	 */
	public static String getEscapedName(String filename) {
		filename = filename.replaceAll(" ", "\\\\ ");
		filename = filename.replaceAll("\\(", "\\\\(");
		filename = filename.replaceAll("\\)", "\\\\)");
		filename = filename.replaceAll("&", "\\\\&");
		return filename;
	}

    @Override
    public int compareTo(File f) {
        // Compares only upper-cased names, not full paths. As a result "apple" sorts before
        // "Banana", and the same name in two folders compares as equal.
        return getName().toUpperCase().compareTo(f.getName().toUpperCase());
    }	
}
