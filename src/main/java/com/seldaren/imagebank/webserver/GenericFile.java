package com.seldaren.imagebank.webserver;

import com.google.gson.annotations.Expose;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class GenericFile extends File {

	/**
	 * Field initializers run after super(fullpath), so getName already sees the path.
	 */
	@Expose public String name = getName();
	@Expose public String url;
	@Expose public String type;
	@Expose public String modifiedDate;
	
	public GenericFile(String fullpath, String url) {
		super(fullpath);
		this.url = url;
		// Uses the server's default time zone. A missing file has lastModified 0, which shows the
		// epoch.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        this.modifiedDate = sdf.format(new Date(lastModified()));		
	}

	public static String getEscapedName(String filename) {
		// Backslash-escapes spaces, parentheses and '&': "a (1).jpg" becomes "a\ \(1\).jpg".
		filename = filename.replaceAll(" ", "\\\\ ");
		filename = filename.replaceAll("\\(", "\\\\(");
		filename = filename.replaceAll("\\)", "\\\\)");
		filename = filename.replaceAll("&", "\\\\&");
		return filename;
	}

    /**
     * Compares names only, ignoring case and parent directory.
     */
    @Override
    public int compareTo(File f) {
        return getName().toUpperCase().compareTo(f.getName().toUpperCase());
    }	
}
