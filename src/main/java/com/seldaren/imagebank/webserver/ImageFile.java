/*
 * Builds image entries for a web file listing. For each image in a directory it reads the pixel
 * dimensions and URL-encodes the platform file path. It then appends that path to fixed endpoint
 * URLs for the full image, the thumbnail and the metadata. Files whose dimensions cannot be read
 * are left out of the result, and Gson serializes the fields marked Expose when it is configured
 * to require that annotation.
 */
package com.seldaren.imagebank.webserver;

import com.google.gson.annotations.Expose;
import com.seldaren.imagebank.logging.AppLogger;
import com.seldaren.imagebank.platform.PlatformProvider;
import com.seldaren.imagebank.util.Graphics2DUtil;
import com.seldaren.imagebank.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;

public class ImageFile extends GenericFile {

    @Expose public int size_x;
    @Expose public int size_y;
    @Expose public String thumbnail_url;
    @Expose public String small_thumbnail_url;
    @Expose public String metadata_url;

    public ImageFile(String fullpath, String url, String smallUrl, String metadataUrl, int size_x, int size_y) {
        super(fullpath, url);
        this.thumbnail_url = smallUrl;
        this.metadata_url = metadataUrl;
        // The thumbnail URL already ends in a path query value, so "&" adds a second query
        // parameter rather than starting a new query.
        this.small_thumbnail_url = this.thumbnail_url + "&small=true";
        this.type = "image";
        this.size_x = size_x;
        this.size_y = size_y;
    }

    public static HashMap<String, Integer> getSize(String filename) {
        AppLogger.log(ImageFile.class.getName(), Level.INFO, "ImageFile debug: about to get size of image: " + filename);
        return  Graphics2DUtil.getImageDimensions(filename);
    }


    /**
     * The lowercasing makes the check case-insensitive, so "Photo.JPG" matches, and a null
     * filename throws.
     */
    public static boolean isImage(String filename) {
        return filename.toLowerCase().endsWith(".jpg") ||
                filename.toLowerCase().endsWith(".png") ||
                filename.toLowerCase().endsWith(".tiff") ||
                filename.toLowerCase().endsWith(".tif") ||
                filename.toLowerCase().endsWith(".bmp") ||
                filename.toLowerCase().endsWith(".gif");
    }

    public static ImageFile createFromFile(File file, String hostname, int port) {
        String baseUrl = "http://" + hostname + ":" + port + "/files";
        Map<String, Integer> sizeResult = getSize(file.getAbsolutePath());
        // A null size means the file could not be measured, and the caller in
        // getImagesForDirectory skips these.
        if(sizeResult == null) return null;

        String url = baseUrl + "/getImage?path=";
        String smallurl = baseUrl + "/getThumbnail?path=";
        String metadataUrl = baseUrl + "/files/getMetaData?path=";

        String param;
        try {
            // encodeAll escapes all but unreserved characters, so separators in the path stay
            // inside the single path query value.
            param = URIUtil.encodeAll(PlatformProvider.getInstance().getFilePath(file.getAbsolutePath()));
        } catch (URIException ex) {
            AppLogger.log(FileHandler.class.getName(), Level.SEVERE, ex);
            // Failure is rethrown unchecked, which also aborts a whole getImagesForDirectory call.
            throw new RuntimeException(ex);
        }

        url += param;
        smallurl += param;
        metadataUrl += param;

        ImageFile imageFile = new ImageFile(file.getAbsolutePath(), url, smallurl, metadataUrl, sizeResult.get("size_x"), sizeResult.get("size_y"));

        return imageFile;
    }
    public static List<ImageFile> getImagesForDirectory(File directory, String hostname, int port) {
        ArrayList<ImageFile> imageFiles = new ArrayList<ImageFile>();

        for (File f : directory.listFiles(Util.filterImages())) {
            ImageFile imageFile = createFromFile(f, hostname, port);
            if (imageFile != null) imageFiles.add(imageFile);
        }

        return imageFiles;
    }
}
