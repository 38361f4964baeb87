/*
 * Reads a photo library's AlbumData.xml property list and writes its rolls, regular albums and
 * faces as JSON files into a directory named by a key that Util.getMD5Hash computes from the
 * library path. readAndWriteMetaInfo builds everything in a <key>.working directory and only then
 * swaps it in for the <key> directory. initFaces must run before the roll and album passes,
 * because readAndPutImagesIntoList records each kept image under the faces it shows. writeFaces
 * then lists those images per face. A static flag reports whether a read is in progress.
 */
package com.seldaren.imagebank.services;

import com.google.gson.Gson;
import com.seldaren.imagebank.logging.AppLogger;
import com.seldaren.imagebank.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import org.apache.commons.io.FileUtils;

import xmlwise.Plist;

public class IPhotoLibraryReaderService {	
	/**
	 * Full path of AlbumData.xml inside the library directory.
	 */
	private String _path;
	/**
	 * Names both the output directory and its .working staging copy.
	 */
	private String _key;
	/**
	 * One entry per roll with name, date and images_file, written out as rolls.json.
	 */
	private ArrayList<HashMap<String, String>> _rollsInfo = new ArrayList<HashMap<String, String>>();
	private ArrayList<HashMap<String, String>> _albumInfo = new ArrayList<HashMap<String, String>>();
	/**
	 * Face key mapped to the face's name and a set of image keys showing it. initFaces fills it,
	 * image reading extends it and writeFaces consumes it.
	 */
	private HashMap<String, HashMap<String, Object>> _facesInfo = new HashMap<String, HashMap<String, Object>>();
	
	/**
	 * Static, so it is shared by every instance: one running read sets it for all.
	 */
	private static boolean _isRunning = false;

	public IPhotoLibraryReaderService(final String path) {
		_path = path + File.separator + "AlbumData.xml";
		_key = Util.getMD5Hash(path);
	}

	public static boolean isRunning() {
		return _isRunning;
	}

	@SuppressWarnings("unchecked")
	public void readAndWriteMetaInfo() throws Exception {
		_isRunning = true;

		try {
			Map<String, Object> properties = null;
			try {
				// Parse failures are rethrown unchecked; the finally block still clears the
				// running flag.
				properties = Plist.load(_path);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}

			final File libraryWorkingDir = new File(Util.getIPhotoLibraryWorkingDirectory(), _key + ".working");

			initFaces(properties);
			readRolls(properties, libraryWorkingDir);
			readAlbums(properties, libraryWorkingDir);
			writeFaces(properties, libraryWorkingDir);

			// The old output is deleted and the staging directory moved in only after all files
			// were written, so an exception earlier leaves the previous <key> directory in place.
			final File libraryDir = new File(Util.getIPhotoLibraryWorkingDirectory(), _key);
			FileUtils.deleteQuietly(libraryDir);
			FileUtils.moveDirectory(libraryWorkingDir, libraryDir);
		} finally {
			_isRunning = false;
		}
	}

	@SuppressWarnings("unchecked")
	private void readAlbums(final Map<String, Object> properties, final File libraryDir) throws IOException {
		final ArrayList<HashMap<String, Object>> albums = (ArrayList<HashMap<String, Object>>) properties.get("List of Albums");
		Iterator<HashMap<String, Object>> i = albums.iterator();

		// Only regular albums advance this counter: for types Regular, Smart, Regular the files
		// are album0.json and album1.json.
		int albumImageIndex = 0;

		final Gson gson = new Gson();
		while(i.hasNext()) {
			HashMap<String, Object> albumAttributes = i.next();
			final String albumType = (String) albumAttributes.get("Album Type");
			// Album types other than regular, compared case-insensitively, are skipped entirely.
			if(albumType != null && albumType.toLowerCase().equals("regular")) {					
				final String albumName = (String) albumAttributes.get("AlbumName");
				AppLogger.log(getClass().getName(), Level.INFO, "Album Name: " + albumName);

				final ArrayList<HashMap<String, String>> imagesInAlbum = new ArrayList<HashMap<String, String>>();

				final ArrayList<String> images = (ArrayList<String>) albumAttributes.get("KeyList");
				readAndPutImagesIntoList(images, properties, imagesInAlbum);

				final String imagesJson = gson.toJson(imagesInAlbum);
				final File imagesFile = new File(libraryDir, "album" + (albumImageIndex++) + ".json");
				FileUtils.writeStringToFile(imagesFile, imagesJson);

				final HashMap<String, String> albumInfo = new HashMap<String, String>();

				albumInfo.put("name", albumName);					
				albumInfo.put("images_file", imagesFile.getName());
				_albumInfo.add(albumInfo);                            
			}
		}

		final File rollInfoFile = new File(libraryDir, "albums.json");
		FileUtils.writeStringToFile(rollInfoFile,  gson.toJson(_albumInfo));
	}

	@SuppressWarnings("unchecked")
	private void readRolls(final Map<String, Object> properties, final File libraryDir) throws IOException {
		final ArrayList<HashMap<String, Object>> rolls = (ArrayList<HashMap<String, Object>>) properties.get("List of Rolls");
		Iterator<HashMap<String, Object>> i = rolls.iterator();

		int rollImageIndex = 0;
		final Gson gson = new Gson();
		while(i.hasNext()) {
			final HashMap<String, Object> rollAttributes = i.next();
			final String rollName = (String) rollAttributes.get("RollName");
			// The Double is stored through toString, so a value of 300000000 becomes "3.0E8".
			final Double rollDate = (Double) rollAttributes.get("RollDateAsTimerInterval");
			AppLogger.log(getClass().getName(), Level.INFO, "Roll Name: " + rollName);
			final ArrayList<HashMap<String, String>> imagesInRoll = new ArrayList<HashMap<String, String>>();

			final ArrayList<String> images = (ArrayList<String>) rollAttributes.get("KeyList");
			readAndPutImagesIntoList(images, properties, imagesInRoll);

			final String imagesJson = gson.toJson(imagesInRoll);
			// Every roll gets a file, numbered in list order, even when none of its images is
			// kept.
			final File imagesFile = new File(libraryDir, "roll" + (rollImageIndex++) + ".json");
			FileUtils.writeStringToFile(imagesFile, imagesJson);

			final HashMap<String, String> rollInfo = new HashMap<String, String>();

			rollInfo.put("name", rollName);
			rollInfo.put("date", rollDate.toString());
			rollInfo.put("images_file", imagesFile.getName());
			_rollsInfo.add(rollInfo);                            
		}

		final File rollInfoFile = new File(libraryDir, "rolls.json");
		FileUtils.writeStringToFile(rollInfoFile,  gson.toJson(_rollsInfo));
	}

	@SuppressWarnings("unchecked")
	private void readAndPutImagesIntoList(final ArrayList<String> imagesKeyList, final Map<String, Object> properties, ArrayList<HashMap<String, String>> destImageList) {
		Iterator<String> j = imagesKeyList.iterator();
		while(j.hasNext()) {
			final String imageKey = j.next();
			// Each key is looked up in Master Image List, the property list's table of all images.
			final HashMap<String, Object> imageAttributes = (HashMap<String, Object>) ((HashMap<String, HashMap<String, Object>>) properties.get("Master Image List")).get(imageKey);

			final String imagePath = (String) imageAttributes.get("ImagePath");
			final String thumbPath = (String) imageAttributes.get("ThumbPath");                            
			final String imageType = (String) imageAttributes.get("ImageType");
			AppLogger.log(getClass().getName(), Level.INFO, "Image: type: " + imageType + " path: " + imagePath + " (" + thumbPath + ")");
			// Only the image types jpeg and pngf, compared case-insensitively, are kept; any other
			// image is neither listed nor linked to a face.
			if(imageType != null && (imageType.toLowerCase().equals("jpeg") || imageType.toLowerCase().equals("pngf"))) {
				final HashMap<String, String> imageInfo = new HashMap<String, String>();
				imageInfo.put("orig_path", imagePath);
				imageInfo.put("thumb_path", thumbPath);
				destImageList.add(imageInfo);

				final ArrayList<HashMap<String, String>> facesForImage = (ArrayList<HashMap<String, String>>) imageAttributes.get("Faces");
				if(facesForImage != null && facesForImage.size() > 0) {
					final Iterator<HashMap<String, String>> k = facesForImage.iterator();
					while(k.hasNext()) { 
						final HashMap<String, String> facesInfo = k.next();
						final String faceKey = facesInfo.get("face key");
						final HashMap<String, Object> matchedFace = _facesInfo.get(faceKey);
						// Face keys that initFaces did not register are ignored. The set keeps one
						// entry per image even when the image appears in several rolls or albums.
						if(matchedFace != null) {
							((HashSet<String>) matchedFace.get("image_keys")).add(imageKey);
						}
					}
				}
			}
		}		
	}

	@SuppressWarnings("unchecked")
	private void initFaces(final Map<String, Object> properties) throws IOException {            
		// Of each face's attributes, only name is used.
		final HashMap<String, HashMap<String, String>> faces = (HashMap<String, HashMap<String, String>>) properties.get("List of Faces");
		Iterator<Map.Entry<String, HashMap<String, String>>> i = faces.entrySet().iterator();
		while(i.hasNext()) {
			final Map.Entry<String, HashMap<String, String>> kvp = i.next();
			final String faceKey = kvp.getKey();
			final HashMap<String, String> attributes = kvp.getValue();
			final String nameOfFace = attributes.get("name");

			final HashMap<String, Object> faceInfo = new HashMap<String, Object>();
			faceInfo.put("name", nameOfFace);                    
			faceInfo.put("image_keys", new HashSet<String>());
			AppLogger.log(getClass().getName(), Level.INFO, "Adding face: name: " + nameOfFace + ", key: " + faceKey);
			_facesInfo.put(faceKey, faceInfo);
		}
	}

	@SuppressWarnings("unchecked")
	private void writeFaces(final Map<String, Object> properties, final File libraryDir) throws Exception {
		final ArrayList<HashMap<String, String>> facesInfo = new ArrayList<HashMap<String, String>>();
		Iterator<Map.Entry<String, HashMap<String, Object>>> i = _facesInfo.entrySet().iterator();
		int facesIndex = 0;
		final Gson gson = new Gson();
		while(i.hasNext()) {
			final Map.Entry<String, HashMap<String, Object>> kvp = i.next();
			final String faceKey = kvp.getKey();
			final HashMap<String, Object> attributes = kvp.getValue();

			// The set is copied into a list first, because readAndPutImagesIntoList adds image
			// keys to these same sets.
			final ArrayList<String> images = new ArrayList<String>((HashSet<String>) attributes.get("image_keys"));                
			final ArrayList<HashMap<String, String>> faceImages = new ArrayList<HashMap<String, String>>();
			readAndPutImagesIntoList(images, properties, faceImages);

			final String imagesJson = gson.toJson(faceImages);
			// Files are numbered in the HashMap's iteration order, not the property list's.
			final File imagesFile = new File(libraryDir, "faces" + (facesIndex++) + ".json");
			FileUtils.writeStringToFile(imagesFile, imagesJson);

			final HashMap<String, String> faceInfo = new HashMap<String, String>();
			faceInfo.put("name", (String) attributes.get("name"));					
			faceInfo.put("images_file", imagesFile.getName());
			facesInfo.add(faceInfo);
		}

		final File facesInfoFile = new File(libraryDir, "faces.json");
		FileUtils.writeStringToFile(facesInfoFile,  gson.toJson(facesInfo));
	}

	public void deleteMetaFiles() {
		// Only the finished <key> directory is removed; a leftover .working directory is left
		// alone.
		AppLogger.log(getClass().getName(), Level.INFO, "Deleting iPhoto meta data for key: " + _key);
		final File libraryWorkingDir = new File(Util.getIPhotoLibraryWorkingDirectory(), _key);
		if(libraryWorkingDir.exists()) {
			FileUtils.deleteQuietly(libraryWorkingDir);
		}
	}
	
	public static boolean isValidIPhotoLibrary(final File folder) {
		final File albumDataXmlFile = new File(folder, "AlbumData.xml");
		// A folder counts as a library when AlbumData.xml exists and parses as a property list.
		// Parse errors are logged at INFO and yield false.
		if(!albumDataXmlFile.exists()) return false;
		try {
			Plist.load(albumDataXmlFile);
			return true;
		} catch(Exception e) {
			AppLogger.log(IPhotoLibraryReaderService.class.getName(), Level.INFO, "Not a valid album xml file: " + e.getMessage());
			return false;
		}
	}

	public static void main(String[] args) throws Exception {
		// Takes the library directory path as the only argument.
		final IPhotoLibraryReaderService svc = new IPhotoLibraryReaderService(args[0]);
		svc.readAndWriteMetaInfo();
	}
}
