/*
 * A GenericFile entry for a folder, with type "dir" and two flags, private and iPhoto, that Gson
 * serialises through @Expose. countFiles reports how many subdirectories and images a directory
 * holds directly, without recursing.
 */
package com.seldaren.imagebank.webserver;

import com.google.gson.annotations.Expose;
import com.seldaren.imagebank.logging.AppLogger;
import com.seldaren.imagebank.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;

public class DirectoryFile extends GenericFile {

	@Expose
	public boolean is_private = false;
	@Expose
	public boolean is_iphoto = false;
	
	public DirectoryFile(String fullpath, String url, boolean isPrivate) {
		super(fullpath, url);
		this.type = "dir";
		this.is_private = isPrivate;
	}

	public DirectoryFile(String fullpath, String url, boolean isPrivate, boolean isiPhoto) {
		this(fullpath, url, isPrivate);
		this.is_iphoto = isiPhoto;
	}
	
	/**
	 * Defaults to a non-private, non-iPhoto directory.
	 */
	public DirectoryFile(String fullpath, String url) {
		 this(fullpath, url, false);
	}
	
	/**
	 * Returns the keys dirCount and imgCount. Children that are neither directories nor names
	 * accepted by ImageFile.isImage are counted in neither, so a folder holding 2 subfolders, 3
	 * photos and a text file gives 2 and 3.
	 */
	public static HashMap<String, Integer> countFiles(File dir) {
		
		HashMap<String, Integer> retVal = new HashMap<String, Integer>();
		
		int dirCount = 0;
		int imgCount = 0;

		AppLogger.log(DirectoryFile.class.getName(), Level.INFO, "DirFile debug: about to peek inside directory...");
		
		for (File f : dir.listFiles(Util.filterNoHiddenDirs())) {
			if (f.isDirectory()) {
				dirCount++;
			} else if (ImageFile.isImage(f.getName())) {
				imgCount++;
			}
		}
		
		retVal.put("dirCount", dirCount);
		retVal.put("imgCount", imgCount);
		
		return retVal;
	}	
}
