/*
 * Loads an iPhoto plist from the path in the first argument, then prints each album's name and
 * image keys. It then prints each roll's name and, for every key in the roll, looks the image up
 * in "Master Image List" to print its image and thumbnail paths. The casts assume this nesting of
 * lists and maps, so a missing entry fails with an exception.
 */
package com.seldaren.imagebank;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import xmlwise.Plist;

public class iPhotoXmlParseTest {

	public static void main(String[] args) {
		Map<String, Object> properties = null;
		try {
			// Without an argument this throws ArrayIndexOutOfBoundsException; any load failure is
			// rethrown unchecked.
			properties = Plist.load(args[0]);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		// List of Albums
		System.out.println("Albums");

		ArrayList albums = (ArrayList) properties.get("List of Albums");
		Iterator albumIterator = albums.iterator();

		while (albumIterator.hasNext()) {
			HashMap albumAttributes = (HashMap) albumIterator.next();
			String albumName = (String) albumAttributes.get("AlbumName");

			ArrayList imageKeys = (ArrayList) albumAttributes.get("KeyList");
			System.out.println("Album Name: " + albumName);
			
			Iterator ii = imageKeys.iterator();
			while (ii.hasNext()) {
				System.out.print((String)ii.next() + " ");
			}
		}

		// List of Rolls
		ArrayList rolls = (ArrayList) properties.get("List of Rolls");
		Iterator i = rolls.iterator();

		while (i.hasNext()) {
			HashMap rollAttributes = (HashMap) i.next();
			System.out.println("Roll Name: "
					+ (String) rollAttributes.get("RollName"));

			System.out.println("Images:");
			ArrayList images = (ArrayList) rollAttributes.get("KeyList");
			Iterator j = images.iterator();
			while (j.hasNext()) {
				String imageKey = (String) j.next();
				// The master list is keyed by image key, so each key in the roll resolves to that
				// image's attribute map.
				HashMap imageAttributes = (HashMap) ((HashMap) properties
						.get("Master Image List")).get(imageKey);

				String imagePath = (String) imageAttributes.get("ImagePath");
				String thumbPath = (String) imageAttributes.get("ThumbPath");

				System.out.println(imagePath + " (" + thumbPath + ")");
			}
		}

	}

}
