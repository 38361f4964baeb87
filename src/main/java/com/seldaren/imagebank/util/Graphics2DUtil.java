/*
 * Reads image files to learn their pixel size, and writes thumbnails and resized copies whose
 * orientation is corrected from EXIF metadata. The thumbnail and resize paths share the same
 * sequence. First ImageIO decodes the file, falling back to the JAI JPEG decoder when ImageIO
 * throws CMMException. Scalr then scales the image, and maybeTransformImage applies the
 * orientation tag read by getImageOrientationTag. The result is written in the format named by the
 * source file's extension. getImageDimensions picks a reader from the suffix returned by
 * getFileSuffix and asks it only for the size, while getImageDimensionsJAI decodes the whole
 * image.
 */
package com.seldaren.imagebank.util;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.seldaren.imagebank.logging.AppLogger;
import com.sun.media.jai.codec.FileSeekableStream;

import java.awt.color.CMMException;
import java.awt.image.BufferedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import org.imgscalr.Scalr;

public class Graphics2DUtil {

	/**
	 * Decodes the file through the JAI "jpeg" operation, so it only handles JPEG-encoded data.
	 * Callers use it as the second attempt after ImageIO fails with CMMException, which is a
	 * colour-management error. Any decode failure propagates to the caller as an exception.
	 */
	public static BufferedImage JAIreadImageFromFile(File imageFile) throws Exception {
        FileSeekableStream ss = new FileSeekableStream(imageFile);
        ParameterBlock pb = new ParameterBlock();
        pb.add(ss);
        final RenderedOp op = JAI.create("jpeg", pb);
        return op.getAsBufferedImage(); 
	}
	
	/**
	 * Returns a map with keys size_x and size_y. It returns null when no ImageIO reader is
	 * registered for the file suffix or the read fails. It asks the reader for the width and
	 * height of the first image instead of calling read(), so the pixel data does not need to be
	 * decoded.
	 */
	public static HashMap<String, Integer> getImageDimensions(String filename) {
		AppLogger.log(Graphics2DUtil.class.getName(), Level.SEVERE, "Reading image dimensions...");
        HashMap<String, Integer> result = new HashMap<String, Integer>();
        
        long startTime = System.currentTimeMillis();
        
        String suffix = getFileSuffix(filename);
        // The suffix excludes the dot, so "photos/beach.jpeg" looks up readers for "jpeg". A name
        // without a dot gives "", which normally finds no reader and takes the else branch.
        Iterator<ImageReader> iter = ImageIO.getImageReadersBySuffix(suffix);
        if (iter.hasNext()) {
            ImageReader reader = iter.next();
            try {
                ImageInputStream stream = new FileImageInputStream(new File(filename));
                reader.setInput(stream);
                int width = reader.getWidth(reader.getMinIndex());
                int height = reader.getHeight(reader.getMinIndex());
                result.put("size_x", width);
                result.put("size_y", height);
            } catch (IOException e) {
            	AppLogger.log(Util.class.getName(), Level.SEVERE, "Could not read image dimensions");
            	AppLogger.log(Util.class.getName(), Level.SEVERE, e);
                return null;
            } finally {
                // Runs on both success and IOException, so the reader's resources are released
                // before the early return of null as well. The reader is fetched fresh on each
                // call, so disposing it here is final.
                reader.dispose();
            }
            
            AppLogger.log(Util.class.getName(), Level.SEVERE, "image read time elapsed: " + (System.currentTimeMillis() - startTime) + " ms");
            
        } else {
        	AppLogger.log(Util.class.getName(), Level.SEVERE, "Could not read image dimensions: no reader found");
            return null;
        }
        return result;
	}
	
	/**
	 * Uses the same result map as getImageDimensions but decodes the full image, which also lets
	 * it use the JAI fallback for files that ImageIO rejects with CMMException. It returns null on
	 * any read failure.
	 */
	public static HashMap<String, Integer> getImageDimensionsJAI(String filename) {

		AppLogger.log(Graphics2DUtil.class.getName(), Level.SEVERE, "Reading image dimensions...");
        HashMap<String, Integer> result = new HashMap<String, Integer>();
        File imageFile = new File(filename);
        BufferedImage image = null;
        
        try {
        	try {
        		image = ImageIO.read(imageFile);
        	} catch (CMMException ex) {
        		AppLogger.log(Util.class.getName(), Level.WARNING, "Could not read image due to CMMException, using JAI to read image file");
        		image = JAIreadImageFromFile(imageFile);
        	}
        } catch (Exception ex) {
        	AppLogger.log(Util.class.getName(), Level.SEVERE, "Could not read image dimensions");
        	AppLogger.log(Util.class.getName(), Level.SEVERE, ex);
        	return null;
        }

        // ImageIO.read returns null rather than throwing when no registered reader recognises the
        // file.
        if (image == null) {
        	return null;
        }
    	
        result.put("size_x", image.getWidth());
        result.put("size_y", image.getHeight());
        
        return result;
	}	
	
	/**
	 * Scales to fit the longest edge within 200 px, or 400 px for the retina flag, keeping the
	 * aspect ratio: a 3000x2000 photo becomes 200x133 before any rotation. Any failure is logged
	 * and rethrown as RuntimeException, so a normal return is always true.
	 */
	public static boolean createThumbnail(String originalFile, String destFile, boolean isIpadRetinaDisplay) {
		AppLogger.log(Graphics2DUtil.class.getName(), Level.SEVERE, "Creating thumbnail...");
		File imageFile = new File(originalFile);
		BufferedImage originalImage = null, resizedImage;
		try {
			try {
				originalImage = ImageIO.read(imageFile);
			} catch (CMMException ex) {
				AppLogger.log(Util.class.getName(), Level.WARNING, "Could not read image due to CMMException, using JAI to read image file");
				originalImage = JAIreadImageFromFile(imageFile);
			}
			int thumbSize = 200;
			if (isIpadRetinaDisplay) {
				thumbSize = 400;
			}
			// With only a target size, Scalr fits whichever edge is longer. SPEED favours fast
			// scaling over quality for these small images.
			resizedImage = Scalr.resize(originalImage, Scalr.Method.SPEED, thumbSize);
			originalImage.flush();			
			// Orientation is applied after scaling, so rotating or flipping works on the small
			// image. The EXIF tag is read again from the source file, because the decoded
			// BufferedImage carries no metadata.
			resizedImage = maybeTransformImage(imageFile, resizedImage);
			
			ImageIO.write(resizedImage, Util.getExtension(imageFile), new File(destFile));
		    resizedImage.flush();
		} catch (Exception ex) {
	        AppLogger.log(Util.class.getName(), Level.WARNING, "Could not create thumbnail");
	        AppLogger.log(Util.class.getName(), Level.SEVERE, ex);
	        throw new RuntimeException(ex);
		}
		return true;
	}	

	/**
	 * Unlike createThumbnail, failures are logged and reported as false instead of thrown. With
	 * fitToWidth, a 4000x3000 image at targetSize 1024 becomes 1024x768; otherwise the height is
	 * set to targetSize and the width scales with it.
	 */
	public static boolean createResizedImage(String originalFile, String destFile, boolean fitToWidth, int targetSize) {
		AppLogger.log(Graphics2DUtil.class.getName(), Level.SEVERE, "Resizing image...");
		File imageFile = new File(originalFile);
		BufferedImage originalImage = null, resizedImage;
		try {
			try {
				originalImage = ImageIO.read(imageFile);
			} catch (CMMException ex) {
				AppLogger.log(Util.class.getName(), Level.WARNING, "Could not read image due to CMMException, using JAI to read image file");
				originalImage = JAIreadImageFromFile(imageFile);				
			}
			resizedImage = Scalr.resize(originalImage, Scalr.Method.QUALITY, fitToWidth ? Scalr.Mode.FIT_TO_WIDTH : Scalr.Mode.FIT_TO_HEIGHT, targetSize);
			originalImage.flush();
			resizedImage = maybeTransformImage(imageFile, resizedImage);
			
			ImageIO.write(resizedImage, Util.getExtension(imageFile), new File(destFile));
		    resizedImage.flush();
		} catch (Exception ex) {
	        AppLogger.log(Util.class.getName(), Level.WARNING, "Could not create resized image");
			return false;
		}
		return true;
	}

	
    /**
     * Returns null for a null path, "" when there is no dot, and otherwise the text after the last
     * dot without the dot. For example, "a.tar.png" gives "png".
     */
    public static String getFileSuffix(String path) {
        String result = null;
        if (path != null) {
            result = "";
            if (path.lastIndexOf('.') != -1) {
                result = path.substring(path.lastIndexOf('.'));
                if (result.startsWith(".")) {
                    result = result.substring(1);
                }
            }
        }
        return result;
    }

    /**
     * Returns the input image unchanged when the file has no readable orientation tag, or when the
     * value is outside 1 to 8. Values 5 to 8 rotate by 90 or 270 degrees, so the returned image
     * has its width and height swapped.
     */
    public static BufferedImage maybeTransformImage(File imageFile, BufferedImage imageToTransform) throws Exception {
    	
    	Integer imageInfo = getImageOrientationTag(imageFile);    	
    	if (imageInfo == null) {
    		return imageToTransform;
    	} else {
    		AppLogger.log(Util.class.getName(), Level.WARNING, "Trying transform on image: " + imageFile.getAbsolutePath() + " orientation: " + imageInfo);
    	}
    	
    	// The switch unboxes imageInfo, which the null check above guarantees is present.
    	switch (imageInfo) {
    		case 1: // 01 	Horizontal (normal)
    			return imageToTransform;
    		case 2: // 02 	Mirror horizontal
    			return Scalr.rotate(imageToTransform, Scalr.Rotation.FLIP_HORZ);
    		case 3: // 03 	Rotate 180
               	return Scalr.rotate(imageToTransform, Scalr.Rotation.CW_180);
    		case 4: // 04 	Mirror vertical
    			return Scalr.rotate(imageToTransform, Scalr.Rotation.FLIP_VERT);
    		case 5: // 05 	Mirror horizontal and rotate 270 CW
               	// The flip must come before the rotation. Reversing the two steps would give the
               	// mirror image of the intended result.
               	imageToTransform = Scalr.rotate(imageToTransform, Scalr.Rotation.FLIP_HORZ);
    			return Scalr.rotate(imageToTransform, Scalr.Rotation.CW_270);
    		case 6: // 06 	Rotate 90 CW
               	return Scalr.rotate(imageToTransform, Scalr.Rotation.CW_90);
    		case 7: // 07 	Mirror horizontal and rotate 90 CW
               	imageToTransform = Scalr.rotate(imageToTransform, Scalr.Rotation.FLIP_HORZ);
    			return Scalr.rotate(imageToTransform, Scalr.Rotation.CW_90);
    		case 8: // 08 	Rotate 270 CW
               	return Scalr.rotate(imageToTransform, Scalr.Rotation.CW_270);
    	}
    	return imageToTransform;
    }	
	
	/**
	 * Returns the EXIF IFD0 orientation value. It returns null when the metadata cannot be read,
	 * reports errors, lacks an IFD0 directory, or has no integer orientation tag, because getInt
	 * throws MetadataException in that case. A null result tells maybeTransformImage to leave the
	 * image alone.
	 */
	public static Integer getImageOrientationTag(File file) {

	    Metadata metadata;
		try {
			metadata = ImageMetadataReader.readMetadata(file);
		} catch (Exception ex) {
			return null;
		}

		if (metadata != null && !metadata.hasErrors()) {
			
		    Directory directory = metadata.getDirectory(ExifIFD0Directory.class);
		    if (directory == null)
		    	return null;
		    
		    int orientation = 1;
		    try {
		    	orientation = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
		    } catch (MetadataException me) {
		    	return null;
		    }
		    return new Integer(orientation);
		}
		
		return null;
	}

	/**
	 * Manual check that resizes the file named by args[0] to 1024 px wide and writes test.jpg in
	 * the working directory. It pauses 10 seconds before the work and 5 seconds after.
	 */
	public static void main(String[] args) throws Exception {
		Thread.sleep(10000);
		File file = new File(args[0]);
		BufferedImage image = ImageIO.read(file);
		BufferedImage resizedImage = Scalr.resize(image, Scalr.Method.QUALITY, Scalr.Mode.FIT_TO_WIDTH, 1024);
		image.flush();
		ImageIO.write(resizedImage, "jpg", new File("test.jpg"));
	    resizedImage.flush();
	    Thread.sleep(5000);
	}
	
	
}
