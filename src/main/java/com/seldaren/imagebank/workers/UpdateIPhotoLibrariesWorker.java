package com.seldaren.imagebank.workers;

import com.seldaren.imagebank.ImageBankFrame;
import com.seldaren.imagebank.logging.AppLogger;
import com.seldaren.imagebank.services.IPhotoLibraryReaderService;
import com.seldaren.imagebank.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;

import javax.swing.SwingWorker;

/*
 * Worker that reads iPhoto Meta data
 * If you have added a single library set the LibraryDir to that single library and run doInBackground()  
 * in a separate thread!
 */
public class UpdateIPhotoLibrariesWorker extends SwingWorker<String, Integer>{
	/**
	 * When set, doInBackground handles only this library and returns; when null, it loops over all
	 * configured libraries forever.
	 */
	private String _libraryDir;
	private boolean _delete = false;
	
	public UpdateIPhotoLibrariesWorker() {
	}
	
	public void setLibraryDir(String libdir) {
		this._libraryDir = libdir;
	}
	
	public void setDelete(boolean b) {
		this._delete = b;
	}

	@SuppressWarnings("unchecked")
	protected String doInBackground() throws Exception {
		AppLogger.log(getClass().getName(), Level.INFO, "Start update iphoto library worker...");
		if (this._libraryDir != null) {
			AppLogger.log(getClass().getName(), Level.INFO, "Working on a single library...");
			IPhotoLibraryReaderService service = new IPhotoLibraryReaderService(this._libraryDir);
            // Delete mode removes the meta files and skips reading.
            if (this._delete) {
            	service.deleteMetaFiles();
                return "done";
            }
            File albumDataXml = new File(this._libraryDir, "AlbumData.xml");
            service.readAndWriteMetaInfo();
            // Stores the AlbumData.xml modification time so the periodic loop does not re-read an
            // unchanged library.
            ImageBankFrame.iPhotoLibrariesLastModified.put(_libraryDir, albumDataXml.lastModified());
            return "done";
		}
		while (true) {
			AppLogger.log(getClass().getName(), Level.INFO, "Start update all iphoto libraries...");
			HashMap webserverSettings = Util.getSettings();
			// The "iphoto" setting lists library directories; when it is null, the pass does
			// nothing and just sleeps.
			ArrayList<String> iPhotoLibraries = (ArrayList)webserverSettings.get("iphoto");
			if (iPhotoLibraries != null) {
				for (String libraryDir: iPhotoLibraries) {
					IPhotoLibraryReaderService service = null;
					File albumDataXml = new File(libraryDir, "AlbumData.xml");
					
					// Is the library still on disk?
					if (!albumDataXml.exists()) {
						AppLogger.log(getClass().getName(), Level.WARNING, "iPhoto library does not exist anymore, removing meta data files...");
						service = new IPhotoLibraryReaderService(libraryDir);
						service.deleteMetaFiles();
						// Forget its time, so that it is read again once it is back
						ImageBankFrame.iPhotoLibrariesLastModified.remove(libraryDir);
						continue;
					}
					
					// The AlbumData.xml file is constantly updated, lets read it of it has changed, from last time
					Long lastKnownModified = ImageBankFrame.iPhotoLibrariesLastModified.get(libraryDir);
					// Re-read when never read before, or when the file is newer than the stored
					// time.
					if (lastKnownModified == null || lastKnownModified < albumDataXml.lastModified()) {
						// Only one reader runs at a time; no time is recorded when it is busy, so
						// this library is retried on the next pass.
						if (!IPhotoLibraryReaderService.isRunning()) {
							service = new IPhotoLibraryReaderService(libraryDir);
							service.readAndWriteMetaInfo();
							ImageBankFrame.iPhotoLibrariesLastModified.put(libraryDir, albumDataXml.lastModified());
						} else {
							AppLogger.log(getClass().getName(), Level.WARNING, "iPhoto reader service is already running - not running update for library: " + libraryDir);
						}
					}
				}
			}
			// Passes repeat every 5 minutes (5*60*1000 = 300000 ms).
			Thread.sleep((5*60*1000));
		}
    }
}
