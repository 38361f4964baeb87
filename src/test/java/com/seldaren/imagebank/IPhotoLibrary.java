/*
 * Writes a small iPhoto-style library for the tests: two master pictures, two thumbnails and an
 * AlbumData.xml plist that names them by absolute path. The plist is built from string pieces, and
 * the two helpers produce the fragment for one image and for one roll or album.
 */
package com.seldaren.imagebank;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * An iPhoto library for the tests: AlbumData.xml and the pictures it names. Rolls "Summer" (images
 * 1 and 2) and "Winter" (image 2); albums "Favourites" (Regular, image 1) and "Flagged"; face "Ann"
 * on image 1.
 */
class IPhotoLibrary {

	/**
	 * Builds one entry of the Master Image List under key. faces is raw plist XML placed inside
	 * the Faces array, and an empty string means no faces.
	 */
	static String image(String key, File picture, File thumb, String type, String faces) {
		return "<key>" + key + "</key><dict><key>ImagePath</key><string>" + picture + "</string><key>ThumbPath</key><string>"
				+ thumb + "</string><key>ImageType</key><string>" + type + "</string><key>Faces</key><array>" + faces + "</array></dict>";
	}

	/**
	 * Builds a roll or album dict: its name under nameKey, one more key with a ready-made XML
	 * value, and a KeyList of image keys.
	 */
	static String list(String nameKey, String name, String extraKey, String extra, String... keys) {
		StringBuilder keyList = new StringBuilder();
		for (String key : keys) {
			keyList.append("<string>").append(key).append("</string>");
		}
		return "<dict><key>" + nameKey + "</key><string>" + name + "</string><key>" + extraKey + "</key>" + extra
				+ "<key>KeyList</key><array>" + keyList + "</array></dict>";
	}

	static File write(File library) throws IOException {
		File one = Pictures.write(new File(library, "Masters"), "one.jpg", 800, 600);
		File two = Pictures.write(new File(library, "Masters"), "two.png", 300, 200);
		File thumbOne = Pictures.write(new File(library, "Thumbnails"), "one.jpg", 240, 180);
		File thumbTwo = Pictures.write(new File(library, "Thumbnails"), "two.jpg", 240, 160);
		// Summer's roll date is the larger number, so sorting rolls by date ascending puts Winter
		// first. Face key 7 on image 1 points to the entry named Ann in List of Faces.
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\"><dict>"
				+ "<key>Master Image List</key><dict>"
				+ image("1", one, thumbOne, "JPEG", "<dict><key>face key</key><string>7</string></dict>")
				+ image("2", two, thumbTwo, "PNGf", "")
				+ "</dict><key>List of Rolls</key><array>"
				+ list("RollName", "Summer", "RollDateAsTimerInterval", "<real>300000000.0</real>", "1", "2")
				+ list("RollName", "Winter", "RollDateAsTimerInterval", "<real>200000000.0</real>", "2")
				+ "</array><key>List of Albums</key><array>"
				+ list("AlbumName", "Favourites", "Album Type", "<string>Regular</string>", "1")
				+ list("AlbumName", "Flagged", "Album Type", "<string>Flagged</string>", "2")
				+ "</array><key>List of Faces</key><dict><key>7</key><dict><key>name</key><string>Ann</string></dict></dict>"
				+ "</dict></plist>\n";
		Files.write(new File(library, "AlbumData.xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
		return library;
	}
}
