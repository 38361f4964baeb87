/*
 * Gathers the named EXIF tags of an image file into a map sorted by tag name, with each value
 * being the library's readable description. The map always holds a "Filename" entry with the
 * absolute path. If the metadata cannot be read or reports errors, that entry is all the map
 * contains. Tags from the Exif SubIFD directory go in first and IFD0 tags second, so IFD0 wins
 * where the two share a tag name.
 */
package com.seldaren.imagebank.util;

import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifSubIFDDirectory;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ImageMetaDataUtil {

    public static Map<String, String> getExifDataFromFile(File file) {

    	// TreeMap keeps the keys in alphabetical order, which is the order main prints them in.
    	Map<String, String> exifMap = new TreeMap<String,String>();
    	
        exifMap.put("Filename", file.getAbsolutePath());
        
        Metadata metadata = null;
        try {
        	metadata = ImageMetadataReader.readMetadata(file);
        } catch (ImageProcessingException ex) {
            Logger.getLogger(ImageMetaDataUtil.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(ImageMetaDataUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        // Read exceptions are only logged, leaving metadata null, so this check also covers the
        // failure path.
        if (metadata != null && !metadata.hasErrors()) {
        	
        	Directory exifSubIFDDir = metadata.getDirectory(ExifSubIFDDirectory.class);
        	if (exifSubIFDDir != null) {
	        	for (Tag tag : exifSubIFDDir.getTags()) {
	                // Skips tags that the library could not name, whose names start with "Unknown
	                // tag".
	                if (!tag.getTagName().startsWith("Unknown tag")) {
	                	exifMap.put(tag.getTagName(),tag.getDescription());
	                }
	            }
        	}
        	// Entries put here replace SubIFD entries with the same tag name.
        	Directory exifIFD0Dir = metadata.getDirectory(ExifIFD0Directory.class);
        	if (exifIFD0Dir != null) {
	        	for (Tag tag : exifIFD0Dir.getTags()) {
	                if (!tag.getTagName().startsWith("Unknown tag")) {
	                	exifMap.put(tag.getTagName(),tag.getDescription());
	                }
	            }	            
        	}
        	return exifMap;
        }
    	return exifMap;
    }

    /**
     * Prints each tag of the file given as args[0] on its own line as "name : description".
     */
    public static void main(String[] args) {
        Map<String,String> exifData = ImageMetaDataUtil.getExifDataFromFile(new File(args[0]));
        for(Iterator<Map.Entry<String,String>> i = exifData.entrySet().iterator() ; i.hasNext();) {
        	Map.Entry<String,String> kvp = i.next();
        	System.out.println(kvp.getKey() + " : " + kvp.getValue());
        }
    }    
}
