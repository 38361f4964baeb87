/*
 * Keeps scaled copies of images in a "cache" folder under the working directory. Each copy is
 * named by the MD5 hash of its source path plus that file's extension. createCachedImage chooses a
 * size limit from the quality and retina flags. It returns the original file when the image
 * already fits, and otherwise writes a resized copy through Graphics2DUtil. getCachedImage returns
 * a cached file only when it is newer than its source.
 */
package com.seldaren.imagebank.webserver;

import com.seldaren.imagebank.logging.AppLogger;
import com.seldaren.imagebank.util.Graphics2DUtil;
import com.seldaren.imagebank.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.logging.Level;

public class ImageCache {

	/**
	 * The size limits by case are: 512 for low quality, 1024 for normal, 1024 for retina low
	 * quality, and 2048 for retina normal.
	 */
	private static final int MAX_IMAGE_SIZE_PIXELS = 1024;
	private static final int MAX_IMAGE_SIZE_PIXELS_LOW_QUALITY = 512;
	private static final int MAX_IMAGE_SIZE_PIXELS_HIGH_QUALITY = 2048;
	private static boolean USE_DB_CACHE = false;
	
	/**
	 * Creates the folder on first use and throws RuntimeException if it cannot be created.
	 */
	public static File getImageCacheDirectory() {
        File dir = new File(Util.getWorkingDirectory(), "cache");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new RuntimeException("The image cache directory could not be created: " + dir);
        }
        return dir;
    }

    /**
     * Returns null when no cached copy exists or when its timestamp is not strictly later than the
     * source's. Because of this, editing the original causes the copy to be ignored.
     */
    public static File getCachedImage(String fullpath) {
    	
    	File imageToServe = null;

    	File image = new File(fullpath);
    	
    	// the cached copy is only served if it is newer than the original image
    	File cachedFile = new File(getCachedFilename(fullpath));    	
    	if (cachedFile.exists() && cachedFile.lastModified() > image.lastModified()) {
    		imageToServe = cachedFile;
    	}
    	
    	return imageToServe;
    }
    
    // cached file name is the MD5 hash of the path plus the original extension
    public static String getCachedFilename(String fullpath) {
    	String fileHash = Util.getMD5Hash(fullpath);
    	return getImageCacheDirectory() + "/" + fileHash + "." + Util.getExtension(new File(fullpath));
    }
    
    public static File createCachedImage(String imagePath, File originalImage, boolean useLowQuality, boolean isIpadRetinaDisplay) {
    	
    	HashMap<String, Integer> sizeinfo = ImageFile.getSize(imagePath);
    	int sizeX = sizeinfo.get("size_x");
    	int sizeY = sizeinfo.get("size_y");
    	
    	// Appending these markers before hashing gives each quality and display variant of the
    	// same image its own cache file.
    	imagePath = useLowQuality ? imagePath + "_lowq" : imagePath;
    	if (isIpadRetinaDisplay) {
    		imagePath = imagePath + "_ripad";
    	}
    	File cachedFile = new File(getCachedFilename(imagePath));
		
    	int maxImageSize = useLowQuality ? MAX_IMAGE_SIZE_PIXELS_LOW_QUALITY : MAX_IMAGE_SIZE_PIXELS;
    	if (isIpadRetinaDisplay) {
    		maxImageSize = useLowQuality ? MAX_IMAGE_SIZE_PIXELS : MAX_IMAGE_SIZE_PIXELS_HIGH_QUALITY;
    	}
    	
    	File cachedImage;
    	boolean success;
    	
    	// A 3000x2000 image at the 1024 limit is wider than tall, so it is fitted to width and
    	// becomes 1024x683. Square and taller images are fitted to height. A 900x700 image is
    	// within the limit, so the original file itself is returned and nothing is written to the
    	// cache.
    	if (sizeX <= maxImageSize && sizeY <= maxImageSize) {
    		cachedImage = originalImage;
    	} else {
    		
    		boolean fitToWidth = false;
    		if (sizeX > sizeY) {
    			fitToWidth = true;
    		} else {
    			fitToWidth = false;
    		}
    		AppLogger.log(ImageCache.class.getName(), Level.SEVERE, "max image size = " + maxImageSize + ", is ipad retina: " + isIpadRetinaDisplay + ", use lower quality: " + useLowQuality);
    		success = Graphics2DUtil.createResizedImage(originalImage.getAbsolutePath(), cachedFile.getAbsolutePath(), fitToWidth, maxImageSize);
    		assert(success);
    		cachedImage = cachedFile;
    	}
    	return cachedImage;
    }
	
}
