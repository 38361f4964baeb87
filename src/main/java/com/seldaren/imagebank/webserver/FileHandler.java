/*
 * Serves an image bank's browsing API under "/files/...": handle dispatches each target to a
 * private handler that lists folders, pages and sorts images, serves resized images and thumbnails
 * through ImageCache, takes uploads, returns EXIF data or browses exported iPhoto data kept as
 * JSON files. The listing handlers fill DirectoryFile and ImageFile lists, with addFile building
 * each entry's URLs from the request's host and port, and pass them to getJSONResponse to get a
 * three-element JSON array. The only state shared between requests is the static shuffleCache,
 * which keeps one shuffled file list per folder so that later pages of a random listing reuse the
 * order picked by the start=0 request. Image bytes go out through writeFileToResponse.
 */
package com.seldaren.imagebank.webserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.seldaren.imagebank.ImageBankFrame;
import com.seldaren.imagebank.logging.AppLogger;
import com.seldaren.imagebank.platform.PlatformProvider;
import com.seldaren.imagebank.util.Graphics2DUtil;
import com.seldaren.imagebank.util.ImageMetaDataUtil;
import com.seldaren.imagebank.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.httpclient.util.URIUtil;
import org.apache.commons.io.FileUtils;
import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;

/**
 * Jetty handler for every "/files/..." route; all per-request data stays in locals, and only
 * shuffleCache is shared across requests and threads.
 */
public class FileHandler extends AbstractHandler {
	
	/**
	 * Query parameter that, when set to "YES", turns the root-listing request into a password and
	 * version check.
	 */
	private static final String CHECK_PASSWORD_ONLY_PARAM = "chk";
	/**
	 * Number of random picks made by getRandomList; handle routes "/files/getRandomList" to
	 * getRandomList2, which does not use this limit.
	 */
	private static final int MAX_RANDOM_IMAGES = 28;
	/**
	 * When true, getList puts an entry for a random-images view at the top of each non-empty
	 * folder listing.
	 */
	private static final boolean RANDOM_DIR_ENABLED = true;
	/**
	 * Shuffled recursive file lists keyed by the "dirname" parameter. The builder caps the
	 * weighted capacity at 3, and each entry has the default weight of 1, so at most three folders
	 * stay cached and the least recently used one is evicted. The map is static and concurrent
	 * because every request thread shares it.
	 */
	private static ConcurrentMap<String,List<File>> shuffleCache = new ConcurrentLinkedHashMap.Builder<String, List<File>>().maximumWeightedCapacity(3).build();
	
    /**
     * Routes by the target path and always marks the request handled, even for a target that
     * matches nothing, so no later handler sees it and the reply is left empty. Reassigning the
     * local response has no effect outside this method.
     */
    public void handle(String target,
    		Request baseRequest,
    		HttpServletRequest request,
    		HttpServletResponse response)
    		throws IOException, ServletException {
    	
        // The first seven routes need an exact match. The last four use contains, so these are
        // checked in order and the first substring that matches wins.
        if (target.equals("/files/getList")) {
        	response = getList(request, response);
        } else if (target.equals("/files/getImage")) {
        	response = getImage(request, response);
        } else if (target.equals("/files/getThumbnail")) {
        	response = getThumbnail(request, response);
        } else if (target.equals("/files/getListAtRootDirectory")) {
        	response = getListAtRootDirectory(request, response);
        } else if (target.equals("/files/getFileCountForDirectory")) {
        	response = getFileCountForDirectory(request, response);
        } else if (target.equals("/files/getRandomList")) {
        	response = getRandomList2(request, response);
        } else if (target.equals("/files/upload")) {
        	response = uploadFile(request, response);
        } else if (target.equals("/files/iphoto/getRolls")) {
        	response = getRollsForIPhotoLibrary(request, response);
        } else if (target.contains("/files/iphoto/getImages")) {
        	response = getImagesForIPhotoLibrary(request, response);
        } else if (target.contains("/files/iphoto/getTypes")) {
        	response = getTypesForIPhotoLibrary(request, response);
        } else if (target.contains("/files/getMetaData")) {
        	response = getMetaData(request, response);
        }
        
        // Marks the request as handled after any route, so no other Jetty handler writes a second
        // reply.
        baseRequest.setHandled(true);
    }

	/**
	 * Parses a multipart upload and writes each file part to a working file named after the
	 * "filename" parameter. That file is then renamed into the "updir" folder, but only if no file
	 * with that name already exists there. The reply is "OK" or "ERROR" with status 200 either
	 * way, and every failure along the way is only logged and recorded in success.
	 */
	private HttpServletResponse uploadFile(HttpServletRequest request,
			HttpServletResponse response) {
		
		boolean success = true;
		
		response.setContentType("text/html;charset=utf-8");
        response.setStatus(HttpServletResponse.SC_OK);
        
        // DiskFileItemFactory keeps small parts in memory and spills large ones to temporary
        // files, so item.write below works for either.
        FileItemFactory factory = new DiskFileItemFactory();
        ServletFileUpload upload = new ServletFileUpload(factory);
        List items = null;
        
        try {
			items = upload.parseRequest(request);
		} catch (FileUploadException e) {
			success = false;
			AppLogger.log(FileHandler.class.getName(), Level.SEVERE, "Could not parse upload request: " + e.getMessage());
		}
		
        // Both parameters are read after the body is parsed. A missing filename or updir makes the
        // upload fail, but the remaining steps still run and log their own problems.
        String uploadDir = request.getParameter("updir");
        String uploadFilename = request.getParameter("filename");
        
        File uploadedTmpFile = null;
        
        if (uploadFilename == null) {
        	success = false;
        } else {
        	// getName keeps only the last path element of the client's filename, so a value such
        	// as "a/b/c.jpg" becomes "c.jpg" inside the working directory.
        	uploadedTmpFile = new File(Util.getWorkingDirectory(), new File(uploadFilename).getName());
        	AppLogger.log(FileHandler.class.getName(), Level.INFO, "Uploaded working file: " + uploadedTmpFile.getAbsolutePath());
        }
        
        // Process the uploaded items
        
        if (items != null) {
        	// Each non-form part is written to the same working file, so if a request carries
        	// several file parts, the last one written is the one that gets renamed.
        	Iterator iter = items.iterator();
        	while (iter.hasNext()) {
        		FileItem item = (FileItem) iter.next();
        		
        		if (item.isFormField()) {
        			String name = item.getFieldName();
        			String value = item.getString();
        			
        			// TODO: We aren't expecting any fields yet, but we can process them here
        		} else {
        			// A failed write is logged and makes the reply "ERROR"; the loop goes on with
        			// the remaining parts.
        			try {
						// Write to a temporary location
        				AppLogger.log(FileHandler.class.getName(), Level.INFO, "Writing uploaded file to working dir: " + uploadedTmpFile.getAbsolutePath());
						item.write(uploadedTmpFile);
					} catch (Exception e) {
						success = false;
						AppLogger.log(FileHandler.class.getName(), Level.SEVERE, "Could not write uploaded file to tmp file: " + e.getMessage());
					}
        		}
        	}
        }
        
        // Each check below only clears success and logs, so one request can log several reasons at
        // once.
        if (uploadDir == null) {
        	success = false;
        	AppLogger.log(FileHandler.class.getName(), Level.SEVERE, "The destination directory does not exist when it should");
        }
        
        if (uploadedTmpFile == null || !uploadedTmpFile.exists()) {
        	success = false;
        	AppLogger.log(FileHandler.class.getName(), Level.SEVERE, "The uploaded file does not exist when it should");
        }
        
        // The destination keeps the working file's base name, so uploading "c.jpg" to updir
        // "/photos" targets "/photos/c.jpg".
        File uploadedFile = uploadedTmpFile != null ? new File(uploadDir, uploadedTmpFile.getName()) : null;
        if (uploadedFile != null && uploadedFile.exists()) {
        	success = false;
        	AppLogger.log(FileHandler.class.getName(), Level.SEVERE, "The uploaded file already exists - will not overwrite");
        }
        
        // Reached only when every earlier check passed. The rename's own result decides the reply,
        // so a rename that fails, for example across file systems, returns "ERROR".
        if (success) {
        	AppLogger.log(FileHandler.class.getName(), Level.INFO, "Renaming working file to actual dir: " + uploadedFile.getAbsolutePath());
        	success = uploadedTmpFile.renameTo(uploadedFile);
        }
        
        try {
        	// The reply body is plain text even on failure; the status set above stays 200.
        	response.getWriter().println(success ? "OK" : "ERROR");
        } catch (IOException ex) {
        	AppLogger.log(FileHandler.class.getName(), Level.SEVERE, ex);
        }
        
		return response;
	}

	/**
	 * Adds f to files if its name is an image type, or to dirs if it is a directory, and ignores
	 * anything else. URLs use the host and port the client used, so links work from whatever
	 * address the request came in on. A URI encoding failure is rethrown as RuntimeException,
	 * which aborts the whole request.
	 */
	private void addFile(
			HttpServletRequest request, 
			File f,
			ArrayList<ImageFile> files,
			ArrayList<DirectoryFile> dirs,
			boolean readImageSize
			) throws RuntimeException {
		
		// Built from the request on each call, so every entry in one listing shares the same host
		// and port prefix.
		String baseUrl = "http://" + request.getServerName() + ":" + request.getServerPort() + "/files";
		AppLogger.log(FileHandler.class.getName(), Level.INFO, "getList debug: current file: " + f.getAbsolutePath());
		// The image check comes first, so a directory whose name ends in an image extension is
		// treated as an image.
		if (ImageFile.isImage(f.getName())) {
			
			String url = baseUrl + "/getImage?path=";
			String smallurl = baseUrl + "/getThumbnail?path=";
			String metadataUrl = baseUrl + "/files/getMetaData?path=";
			String param;
			
			try {
				param = URIUtil.encodeAll(PlatformProvider.getInstance().getFilePath(f.getAbsolutePath()));
			} catch (URIException ex) {
				AppLogger.log(FileHandler.class.getName(), Level.SEVERE, ex);
				throw new RuntimeException(ex);
			}
			
			url = url + param;
			smallurl = smallurl + param;
			metadataUrl = metadataUrl + param;
			
			// File is an image: add it
			AppLogger.log(FileHandler.class.getName(), Level.INFO, "getList debug: about to add image...");
			int size_x, size_y;
			
			// Reading the size opens the file; when identification fails (null), the image is left
			// out, so a listing can hold fewer images than the page asked for.
			if (readImageSize) {
				HashMap<String, Integer> sizeinfo = ImageFile.getSize(PlatformProvider.getInstance().getFilePath(f.getAbsolutePath()));
				if (sizeinfo == null) { // probably a corrupt file, so don't add
					AppLogger.log(FileHandler.class.getName(), Level.INFO, "Could not add image because identification failed: " + f.getAbsolutePath());
					return;
				}
				
				size_x = sizeinfo.get("size_x");
				size_y = sizeinfo.get("size_y");
			} else {
				// Without a real size, the entry gets a fixed 1024 by 1024 size.
				size_x = 1024;
				size_y = 1024;
			}
			
			files.add(new ImageFile(f.getAbsolutePath(), url, smallurl, metadataUrl, size_x, size_y));
			
		} else if (f.isDirectory()) {
			
			String url = baseUrl + "/getList?dirname=";
			String dirname = f.getAbsolutePath();
			// Any value of "p" marks the listing as private, and "&p=t" is added to the child URL
			// so the flag follows the user into subfolders.
			boolean isPrivate = request.getParameter("p") != null;
			String param;
			
			try {
				param = URIUtil.encodeAll(dirname);
			} catch (URIException ex) {
				AppLogger.log(FileHandler.class.getName(), Level.SEVERE, ex);
				throw new RuntimeException(ex);
			}
			
			if (isPrivate) {
				param = param + "&p=t";
			}
			
			url = url + param;
			AppLogger.log(FileHandler.class.getName(), Level.INFO, "getList debug: about to add dir...");
			dirs.add(new DirectoryFile(dirname, url, isPrivate));
		}
	}
	
	/**
	 * Replies with the counts map from DirectoryFile.countFiles for the "dirname" folder,
	 * serialized as plain JSON with every field included.
	 */
	private HttpServletResponse getFileCountForDirectory(HttpServletRequest request, HttpServletResponse response) {

		String path = request.getParameter("dirname");
		File dir = new File(path);
		
		assert(dir.isDirectory());
		
		// Gson turns the map into a JSON object with one key per count name.
		HashMap<String, Integer> dirCountInfo = DirectoryFile.countFiles(dir);
		Gson gson = new Gson();
		String json = gson.toJson(dirCountInfo);
		
		response.setContentType("text/html;charset=utf-8");
        response.setStatus(HttpServletResponse.SC_OK);
        
        try {
        	response.getWriter().println(json);
        } catch (IOException ex) {
        	AppLogger.log(FileHandler.class.getName(), Level.SEVERE, ex);
        }
		
		return response;
	}
	
	/**
	 * Orders File values (DirectoryFile and ImageFile lists are sorted with it too) by
	 * modification time when fieldName is "date", and by name in every other case, null included.
	 */
	public static class FileComparator implements Comparator<File> {
		
		String fieldName;
		boolean isAscending;
		
		public FileComparator(String fieldName, boolean isAscending) {
			this.fieldName = fieldName;
			this.isAscending = isAscending;
		}
		
		@Override
		public int compare(File o1, File o2) {
			// For "date", ascending puts the oldest first: times 100 and 200 give -1 when
			// ascending and 1 when descending. Equal times give 0 either way.
			if (fieldName != null && fieldName.equals("date")) {
				return isAscending ? (o1.lastModified() > o2.lastModified() ? 1 : (o1.lastModified() == o2.lastModified() ? 0 : -1)) :
							(o1.lastModified() > o2.lastModified() ? -1 : (o1.lastModified() == o2.lastModified() ? 0 : 1)); 
			} else {
				// Names are upper-cased before comparing, so "apple.jpg" and "Banana.jpg" sort as
				// "APPLE..." before "BANANA..." regardless of case. Descending swaps the operands
				// instead of negating the result.
				return isAscending ? o1.getName().toUpperCase().compareTo(o2.getName().toUpperCase()) :
					o2.getName().toUpperCase().compareTo(o1.getName().toUpperCase());
			}
		}
	}
	
	/**
	 * Lists one folder: every non-hidden subfolder, plus one sorted page of its images. Image
	 * sizes are read only for the images in that page. The JSON count is the total number of
	 * images in the folder, so the client can tell how many pages remain.
	 */
	private HttpServletResponse getList(HttpServletRequest request, HttpServletResponse response) {
		
		String path = request.getParameter("dirname");
		// start and n must be integers if given; a non-numeric value makes parseInt throw. Without
		// n, numPhotos is -1, which means "all remaining".
		int startIndex = request.getParameter("start") != null ? Integer.parseInt(request.getParameter("start")) : 0;
		int numPhotos = request.getParameter("n") != null ? Integer.parseInt(request.getParameter("n")) : -1;
		String sortBy = request.getParameter("sort_by");
		// Sorting is descending unless sort_asc is exactly "true".
		boolean sortAsc = request.getParameter("sort_asc") != null ? request.getParameter("sort_asc").equals("true") : false;
		
		// An empty or missing sort_by falls back to name order.
		if (sortBy == null || sortBy.equals(""))
			sortBy = "name";
		
		ArrayList<ImageFile> files = new ArrayList<ImageFile>();
		ArrayList<DirectoryFile> dirs = new ArrayList<DirectoryFile>();
		
		File currentDirectory = new File(path);
		assert(currentDirectory.isDirectory());
		
		String baseUrl = "http://" + request.getServerName() + ":" + request.getServerPort() + "/files";
		
		ArrayList<File> imageFiles = new ArrayList<File>();
		// Subfolders become DirectoryFile entries right away, with URLs built the same way as in
		// addFile. Images are only collected here, so sorting and paging can happen before the
		// costly size reads.
		for (File f : currentDirectory.listFiles(Util.filterNoHiddenDirs())) {
			if (f.isDirectory()) {
				String url = baseUrl + "/getList?dirname=";
				String dirname = f.getAbsolutePath();
				boolean isPrivate = request.getParameter("p") != null;
				String param;
				
				try {
					param = URIUtil.encodeAll(dirname);
				} catch (URIException ex) {
					AppLogger.log(FileHandler.class.getName(), Level.SEVERE, ex);
					throw new RuntimeException(ex);
				}
				
				if (isPrivate) {
					param = param + "&p=t";
				}
				
				url = url + param;
				AppLogger.log(FileHandler.class.getName(), Level.INFO, "getList debug: about to add dir...");
				dirs.add(new DirectoryFile(dirname, url, isPrivate));
			} else if (ImageFile.isImage(f.getName())) {
				imageFiles.add(f);
			}
		}
		
		// Now sort the image List
		Collections.sort(imageFiles, new FileComparator(sortBy, sortAsc));
		// Paging example: with 12 images, start=10 and n=5, lastIndex is 15, which is clamped to
		// 12, so the images at positions 10 and 11 are returned. With start=12 or more, the guard
		// below returns none.
		int lastIndex = startIndex + numPhotos;
		/* Add images to array list per sorted order */
		if (numPhotos == -1 || lastIndex > imageFiles.size())
			lastIndex = imageFiles.size();
		// addFile reads each image's real size here. Images whose size cannot be read are dropped,
		// so a page may come back short.
		if (startIndex < imageFiles.size()) {
			for (int i=startIndex; i<lastIndex; i++)
				addFile(request, imageFiles.get(i), files, dirs, true);
		}
		
		AppLogger.log(FileHandler.class.getName(), Level.INFO, "getList debug: done going thru list, about to sort...");
		
		// Folders are sorted with the same field and direction as images, and all of them are
		// returned on every page.
		Collections.sort(dirs, new FileComparator(sortBy, sortAsc));
		
		/* Add random directory */
		if (RANDOM_DIR_ENABLED && (!dirs.isEmpty() || !files.isEmpty())) {
			// Added after sorting, so the random entry always stays first. The test checks the
			// paged image list, so a page past the end in a folder with no subfolders gets no
			// random entry.
			dirs.add(0, randomFileDirectory(request, currentDirectory));
		}
		
		// The count passed is the full imageFiles size, not the size of the page.
		String json = getJSONResponse(imageFiles.size(), dirs, files);
		
		response.setContentType("text/html;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		
		try {
			response.getWriter().println(json);
		} catch (IOException ex) {
			AppLogger.log(FileHandler.class.getName(), Level.SEVERE, ex);
		}

		return response;
	}

	/**
	 * Builds the client reply as a JSON array: the total image count as a string, then the folder
	 * list, then the image list.
	 */
	private String getJSONResponse(int totalNumberOfImages, ArrayList<DirectoryFile> dirs, ArrayList<ImageFile> images) {
		ArrayList<Object> everything = new ArrayList<Object>();
		// The count goes in as a string, so it serializes as a JSON string, not a number.
		everything.add(Integer.toString(totalNumberOfImages));
		everything.add(dirs);
		everything.add(images);
		
		// Only fields marked with Gson's @Expose are written, so DirectoryFile and ImageFile
		// control what the client sees.
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		return gson.toJson(everything);
	}

	/**
	 * Returns a page of images from the folder and all its subfolders, in random order. A request
	 * with start=0 (or no start) always rebuilds and reshuffles the list and replaces the cached
	 * copy. Later pages reuse that cached order, so scrolling shows no repeats and no gaps. If the
	 * cache has dropped the list, a new shuffle is made, and the pages can then overlap.
	 */
	private HttpServletResponse getRandomList2(HttpServletRequest request, HttpServletResponse response) {
		String path = request.getParameter("dirname");
		int startIndex = request.getParameter("start") != null ? Integer.parseInt(request.getParameter("start")) : 0;
		int numPhotos = request.getParameter("n") != null ? Integer.parseInt(request.getParameter("n")) : -1;
		
		ArrayList<ImageFile> images = new ArrayList<ImageFile>();
		ArrayList<DirectoryFile> dirs = new ArrayList<DirectoryFile>();

		/* Try to avooid computiong the complete list of random images every time. 
		 * First find the image list */
		long startTime = System.currentTimeMillis();
		AppLogger.log(FileHandler.class.getName(), Level.INFO, "Reading files..."); 
		
		/* If this is a previous request by the browser as it pins to the bottom of an endless scroll.. */
		boolean isFreshList = false;
		List<File> files = null;
		
		// Only requests that continue a scroll look in the cache; start=0 always gets a new order.
		if (startIndex != 0) {
			files = shuffleCache.get(path);
		}
		
		/* Will not get cached list for the first request */
		if (files == null) {
			// The recursive listing covers every subfolder. The extension list names lower and
			// upper case forms because the suffix match is case-sensitive.
			files = new ArrayList<File>(FileUtils.listFiles(new File(path),	new String[] {
					"jpg", "jpeg", "png", "bmp", "gif", "JPG", "JPEG", "PNG", "BMP", "GIF" }, true));
			
			isFreshList = true;
		}
		
		long endTime = System.currentTimeMillis() - startTime;
		AppLogger.log(FileHandler.class.getName(), Level.INFO, files.size() + " files read in " + endTime + " ms");
		
		/* Shuffle <files> only if isFresh && cache it again */
		if (isFreshList) {
			// Only new lists are shuffled and cached; reshuffling a cached list would change the
			// order between pages.
			Collections.shuffle(files);
			shuffleCache.put(path, files); // add the list to cache
		}
		
		// Same clamping as in getList: no n means all remaining files, and a start past the end
		// returns no images.
		int lastIndex = startIndex + numPhotos;
		/* Add images to array list per sorted order */
		if (numPhotos == -1 || lastIndex > files.size())
			lastIndex = files.size();
		if (startIndex < files.size()) {
			for (int i=startIndex; i<lastIndex; i++)
				addFile(request, files.get(i), images, dirs, true);
		}
		
		// The count is the size of the whole shuffled list, so the client can tell when the
		// endless scroll is done.
		String json = getJSONResponse(files.size(), dirs, images);
		
		response.setContentType("text/html;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);

		try {
			response.getWriter().println(json);
		} catch (IOException ex) {
			AppLogger.log(FileHandler.class.getName(), Level.SEVERE, ex);
		}

		return response;
	}

	/**
	 * Makes MAX_RANDOM_IMAGES independent random picks from the folder tree, so the same image can
	 * appear more than once, and picks that hit an empty or non-image entry are skipped.
	 */
	private HttpServletResponse getRandomList(HttpServletRequest request, HttpServletResponse response) {
		String path = request.getParameter("dirname");
		
		ArrayList<ImageFile> files = new ArrayList<ImageFile>();
		ArrayList<DirectoryFile> dirs = new ArrayList<DirectoryFile>();
		
		File currentDirectory = new File(path);
		assert(currentDirectory.isDirectory());
		
		AppLogger.log(FileHandler.class.getName(), Level.INFO, "Getting random files...");
		
		// Each pass descends from the top folder again, so images in shallow folders with few
		// siblings are picked more often than those deep in large folders.
		for (int i=0; i<MAX_RANDOM_IMAGES; i++) {
			File randomImage = getRandomFile(currentDirectory);
			if (randomImage != null) { // not an image-only directory
				addFile(request, randomImage, files, dirs, true);	
			}
		}
		
		String json = getJSONResponse(files.size(), dirs, files);
		
		response.setContentType("text/html;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		
		try {
			response.getWriter().println(json);
		} catch (IOException ex) {
			AppLogger.log(FileHandler.class.getName(), Level.SEVERE, ex);
		}

		return response;		
	}

	/**
	 * Picks a random image by choosing a random visible entry and descending into it when it is a
	 * folder. It returns null when a folder has no matching entries or when the chosen entry is
	 * neither a folder nor an image. The recursion goes only as deep as the folder tree.
	 */
	private File getRandomFile(File directory) {
		
		AppLogger.log(this.getClass().getName(), Level.INFO, "getting random file for directory: " + directory.getAbsolutePath());
		
		// listFiles returns null when the path is not a readable directory; that case and an empty
		// folder both give null.
		File files[] = directory.listFiles(Util.filterImagesAndNoHiddenDirs());
		if (files == null || files.length <= 0) {
			return null;	// not an image-only directory
		}
		
		Random randomGenerator = new Random();
		int randomInt = randomGenerator.nextInt(files.length);
		
		AppLogger.log(this.getClass().getName(), Level.INFO, "random int with max of " + files.length + ": " + randomInt);
		
		File randomFile = files[randomInt];
		
		AppLogger.log(this.getClass().getName(), Level.INFO, "random file chosen: " + randomFile.getAbsolutePath());
		
		// Folders are picked with the same chance as images, and the search continues only down
		// the chosen folder, with no backtracking if that branch is empty.
		if (randomFile.isDirectory()) {
			return getRandomFile(randomFile);
		} else if (ImageFile.isImage(randomFile.getName())) {
			return randomFile;
		}
		
		return null; // not an image-only directory
	}

	/**
	 * Builds the listing entry that links to the random-order view of the given folder, carrying
	 * the private flag forward like ordinary folder links.
	 */
	private DirectoryFile randomFileDirectory(HttpServletRequest request, File directory) {
		// handle routes "/files/getRandomList" to getRandomList2, so this link leads to the
		// cached, paged random listing.
		String url = "http://" + request.getServerName() + ":" + request.getServerPort() + "/files/getRandomList?dirname=";
		String dirname = directory.getAbsolutePath();
		boolean isPrivate = request.getParameter("p") != null;
		String param;
		
		try {
			param = URIUtil.encodeAll(dirname);
		} catch (URIException ex) {
			AppLogger.log(FileHandler.class.getName(), Level.SEVERE, ex);
			throw new RuntimeException(ex);
		}
		
		if (isPrivate) {
			param = param + "&p=t";
		}
		
		url = url + param;
		DirectoryFile randomDir = new DirectoryFile(dirname, url, isPrivate);
		// The fixed marker name replaces the folder name, so the client can tell this entry apart
		// from real subfolders.
		randomDir.name = "__imagebank_random_images";
		return randomDir;
	}
	
	/**
	 * Two modes. With chk=YES it answers a password check as "OK-" or "NO-" followed by the app
	 * version, a dash and, only after a passed check, the stored PF password value. Otherwise it
	 * lists the configured root folders, public first, then private ones that exist, and on the
	 * mac platform it puts iPhoto libraries first.
	 */
	private HttpServletResponse getListAtRootDirectory(HttpServletRequest request,
			HttpServletResponse response) {
		String checkPasswordOnly = request.getParameter(CHECK_PASSWORD_ONLY_PARAM);
		
		HashMap settings = Util.getSettings();
		String storedPFPassword = (String)settings.get("password");
		
		// In check mode no folder listing is built; the reply is one plain text line, such as
		// "OK-<version>-<stored value>" or "NO-<version>-".
		if (checkPasswordOnly != null && checkPasswordOnly.equals("YES")) {
			
			String returnText = null;
			if (!checkServerPassword(request)) {
				returnText = "NO";	
			} else {
				returnText = "OK";
			}
			
			/* Also check if a PF password is set. Send back its stored hash to a browser that passed the check */
			
			response.setStatus(HttpServletResponse.SC_OK);
			try {
				// The stored PF password is empty unless the server password check passed, so a
				// failed check never returns it.
				String hashedPFPassword = (storedPFPassword != null && returnText.equals("OK")) ? storedPFPassword : "";
				response.getWriter().println(returnText + "-" + ImageBankFrame.VERSION + "-" + hashedPFPassword);
			} catch (IOException ex) {
				AppLogger.log(FileHandler.class.getName(), Level.SEVERE, ex);
			}
			
			return response;
		}
		
		ArrayList<DirectoryFile> dirs = new ArrayList<DirectoryFile>();
		
		// The settings map is untyped, so these casts rely on the settings holding string lists
		// under "directories" and "hidden".
		ArrayList<String> publicDirnames = (ArrayList<String>)(settings.get("directories"));
		ArrayList<String> privateDirnames = (ArrayList<String>)(settings.get("hidden"));
		
		String baseUrl = "http://" + request.getServerName() + ":" + request.getServerPort() + "/files/getList?dirname=";
		String param;
		
		// iPhoto libraries are offered only on the mac platform. Each one is linked by the MD5
		// hash of its library path, and that hash is the key later used as the library's subfolder
		// name under the iPhoto working directory.
		if (PlatformProvider.getInstance().getName().equals("mac")) {
			ArrayList<String> iPhotoLibs = (ArrayList<String>)settings.get("iphoto");
			if (iPhotoLibs != null) {
				int index = 1;
				for (String libdir : iPhotoLibs) {
					// Libraries are numbered from 1 in settings order, so their labels change if
					// the list is reordered.
					dirs.add(new DirectoryFile("iPhoto Library " + index++, 
							"http://" + request.getServerName() + ":" + request.getServerPort() + "/files/iphoto/getTypes?key=" + Util.getMD5Hash(libdir), false, true));
				}
			}
		}
		
		// Public folders are listed whether or not they exist on disk.
		for (String dirname: publicDirnames) {
			try {
				param = URIUtil.encodeAll(dirname);
			} catch (URIException ex) {
				AppLogger.log(FileHandler.class.getName(), Level.SEVERE, ex);
				throw new RuntimeException(ex);
			}
			dirs.add(new DirectoryFile(dirname, baseUrl + param));
		}
		
		// Private folders get "&p=t" so their listings stay private, and they are shown only if
		// they exist.
		for (String dirname: privateDirnames) {
			try {
				param = URIUtil.encodeAll(dirname);
			} catch (URIException ex) {
				AppLogger.log(FileHandler.class.getName(), Level.SEVERE, ex);
				throw new RuntimeException(ex);
			}
			param = param + "&p=t";
			File dir = new File(dirname);
			if (dir.exists()) {
				dirs.add(new DirectoryFile(dirname, baseUrl + param, true));
			}
		}
		
		// The root view has no images, so the count is 0 and the image list is empty.
		String json = getJSONResponse(0, dirs, new ArrayList<ImageFile>());		/* Send 0 images in client response */
		
		response.setContentType("text/html;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);

		try {
			response.getWriter().println(json);
		} catch (IOException ex) {
			AppLogger.log(FileHandler.class.getName(), Level.SEVERE, ex);
		}

		return response;
	}
	
	/**
	 * Reads one exported iPhoto list (events, albums or faces) from the library's working folder
	 * as a list of string maps. A missing or unreadable file gives an empty list, so callers can
	 * test size() without a null check.
	 */
	private LinkedList<HashMap<String, String>> readRollsforIPhoto(File libraryDir, String filename) {
		File rollsFile = new File(libraryDir, filename);
		Gson gson = new Gson();
		String rollsInfo = null;
		
		// A failed read leaves rollsInfo null and falls through to the empty list.
		if (rollsFile.exists()) {
			try {
				rollsInfo = FileUtils.readFileToString(rollsFile);
			} catch (IOException ex) {
				AppLogger.log(FileHandler.class.getName(), Level.SEVERE, ex);
			}
			
			if (rollsInfo != null) {
				Type type = new TypeToken<LinkedList<HashMap<String, String>>>(){}.getType();
				return gson.fromJson(rollsInfo, type);
			}
		}
		
		// The empty list is also returned when the file is missing.
		return new LinkedList<HashMap<String, String>>();
	}
    
    /**
     * Shows the top level of one iPhoto library: an "Events", "Albums" or "Faces" entry for each
     * exported list that has at least one item. Each entry links to getRolls with the type that
     * getRollsForIPhotoLibrary maps back to the same JSON file.
     */
    private HttpServletResponse getTypesForIPhotoLibrary(HttpServletRequest request, HttpServletResponse response) {
    	String libraryKey = request.getParameter("key");
    	File libraryDir = new File(Util.getIPhotoLibraryWorkingDirectory(), libraryKey);
    	
    	LinkedList<HashMap<String, String>> events = readRollsforIPhoto(libraryDir, "rolls.json");
    	LinkedList<HashMap<String, String>> albums = readRollsforIPhoto(libraryDir, "albums.json");
    	LinkedList<HashMap<String, String>> faces = readRollsforIPhoto(libraryDir, "faces.json");
    	
    	/* Only add the directories that have elements */
    	ArrayList<ImageFile> files = new ArrayList<ImageFile>();		// dummy object
    	
    	ArrayList<DirectoryFile> dirs = new ArrayList<DirectoryFile>();
    	// The three files are read in full just to test for emptiness, and getRolls reads the
    	// chosen one again when it is opened.
    	if (events.size() > 0) {
    		String url = "http://" + request.getServerName() + ":" + request.getServerPort() + "/files/iphoto/" +
    				"getRolls?key=" + libraryKey + "&type=rolls";
    		dirs.add(new DirectoryFile("Events", url, false, true));
    	}
    	if (albums.size() > 0) {
    		String url  = "http://" + request.getServerName() + ":" + request.getServerPort() + "/files/iphoto/" +
    				"getRolls?key=" + libraryKey + "&type=albums";
    		dirs.add(new DirectoryFile("Albums", url, false, true));
    	}
    	if (faces.size() > 0) {
    		String url  = "http://" + request.getServerName() + ":" + request.getServerPort() + "/files/iphoto/" +
    				"getRolls?key=" + libraryKey + "&type=faces";
    		dirs.add(new DirectoryFile("Faces", url, false, true));
    	}
    	
    	String json = getJSONResponse(0, dirs, files);

    	response.setContentType("text/html;charset=utf-8");
    	response.setStatus(HttpServletResponse.SC_OK);

    	try {
    		response.getWriter().println(json);
    	} catch (IOException ex) {
    		AppLogger.log(FileHandler.class.getName(), Level.SEVERE, ex);
    	}

    	return response;    	
    }
	
	/**
	 * Lists the rolls of one type as folder entries. Each entry links to getImages with the roll's
	 * own images file, and gets a modification time from its iPhoto date so that date sorting
	 * works. Only events ("rolls") are sorted.
	 */
	private HttpServletResponse getRollsForIPhotoLibrary(HttpServletRequest request, HttpServletResponse response) {
		/* This is key to the iphoto library */
		String libraryKey = request.getParameter("key");
		String rollType = request.getParameter("type");
		String sortBy = request.getParameter("sort_by");
		boolean sortAsc = request.getParameter("sort_asc") != null ? request.getParameter("sort_asc").equals("true") : false;		
		
		// Any type other than "rolls" or "faces", "albums" included, reads albums.json.
		String rollsFilename = "albums.json";
		if (rollType.equals("rolls")) {
			rollsFilename = "rolls.json";
		} else if (rollType.equals("faces")) {
			rollsFilename = "faces.json";
		}
		
		File libraryDir = new File(Util.getIPhotoLibraryWorkingDirectory(), libraryKey);
		LinkedList<HashMap<String, String>> rolls = readRollsforIPhoto(libraryDir, rollsFilename);
		
		ArrayList<ImageFile> files = new ArrayList<ImageFile>();		// dummy object
		ArrayList<DirectoryFile> dirs = new ArrayList<DirectoryFile>();
		
		for (HashMap<String, String> rollInfo: rolls) {
			String rollName = rollInfo.get("name");
			String rollUrl = "http://" + request.getServerName() + ":" + request.getServerPort() + "/files/iphoto/" +
				"getImages?key=" + libraryKey + "&images_file=" + rollInfo.get("images_file");
			// The entry carries only a name and URL; without the date step below its modification
			// time stays at the DirectoryFile default.
			DirectoryFile roll = new DirectoryFile(rollName, rollUrl, false, true);
			String rollDate = rollInfo.get("date");
			if (rollDate != null && rollDate.length() > 0) {
				Double parsedTime = Double.parseDouble(rollDate);
				if (parsedTime != null) {
					// iPhoto counts seconds from 2001-01-01 (978307200 s after the epoch)
					roll.setLastModified((parsedTime.longValue() + 978307200L) * 1000);
				}
			}
			
			dirs.add(roll);
		}
		
		/* Only rolls are sorted */
		if (rollType.equals("rolls")) {
			// With no sort_by, FileComparator sorts by name; sort_asc decides the direction, as in
			// getList.
			Collections.sort(dirs, new FileComparator(sortBy, sortAsc)); 
		}
		
		String json = getJSONResponse(0, dirs, files);
		
		response.setContentType("text/html;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);
		
		try {
			response.getWriter().println(json);
		} catch (IOException ex) {
			AppLogger.log(FileHandler.class.getName(), Level.SEVERE, ex);
		}
		
		return response;
	}
	
	/**
	 * Lists the images of one iPhoto roll from its images JSON file. Each entry's size is read
	 * from the original file, and entries that fail are dropped. Every image is then sorted and
	 * one page is returned, with the total count. Unlike getList, every image's size is read on
	 * each page request, not only the page's.
	 */
	private HttpServletResponse getImagesForIPhotoLibrary(HttpServletRequest request, HttpServletResponse response) {
		/* This is key to the iphoto library */
		String libraryKey = request.getParameter("key");
		String imagesFilename = request.getParameter("images_file");
		String sortBy = request.getParameter("sort_by");
		boolean sortAsc = request.getParameter("sort_asc") != null ? request.getParameter("sort_asc").equals("true") : false;
		
		int startIndex = request.getParameter("start") != null ? Integer.parseInt(request.getParameter("start")) : 0;
		int numPhotos = request.getParameter("n") != null ? Integer.parseInt(request.getParameter("n")) : -1;
		
		ArrayList<ImageFile> imageFiles = new ArrayList<ImageFile>();
		
		File libraryDir = new File(Util.getIPhotoLibraryWorkingDirectory(), libraryKey);
		// images_file is taken as given from the URL that getRollsForIPhotoLibrary built for this
		// roll.
		File imagesFile = new File(libraryDir, imagesFilename);
		Gson gson = new Gson();
		String imagesInfo = null;
		
		try {
			imagesInfo = FileUtils.readFileToString(imagesFile);
		} catch (IOException ex) {
			AppLogger.log(FileHandler.class.getName(), Level.SEVERE, ex);
		}
		
		Type type = new TypeToken<LinkedList<HashMap<String, String>>>(){}.getType();
		LinkedList<HashMap<String, String>> images = gson.fromJson(imagesInfo, type);
		// Each map must hold "orig_path" and "thumb_path"; the full image and metadata URLs use
		// the original, the thumbnail URL uses the exported thumbnail.
		for (HashMap<String, String> imageInfo: images) {
			String origPath = imageInfo.get("orig_path");
			String thumbPath = imageInfo.get("thumb_path");
			File origFile = new File(origPath);
			File thumbFile = new File(thumbPath);
			
			// Sizes come from the original file, so the layout reflects the full image, not
			// iPhoto's thumbnail.
			HashMap<String, Integer> sizeinfo = ImageFile.getSize(PlatformProvider.getInstance().getFilePath(origFile.getAbsolutePath()));
			if (sizeinfo == null) { // probably a corrupt file, so don't add
				AppLogger.log(FileHandler.class.getName(), Level.INFO, "Could not add image because identification failed: " + origFile.getAbsolutePath());
				continue;
			}
			
			int size_x = sizeinfo.get("size_x");
			int size_y = sizeinfo.get("size_y");
			
			String param;
			
			try {
				param = URIUtil.encodeAll(PlatformProvider.getInstance().getFilePath(origFile.getAbsolutePath()));
			} catch (URIException ex) {
				AppLogger.log(FileHandler.class.getName(), Level.SEVERE, ex);
				throw new RuntimeException(ex);
			}
			
			String thumbParam;
			
			try {
				thumbParam = URIUtil.encodeAll(PlatformProvider.getInstance().getFilePath(thumbFile.getAbsolutePath()));
			} catch (URIException ex) {
				AppLogger.log(FileHandler.class.getName(), Level.SEVERE, ex);
				throw new RuntimeException(ex);
			}
			
			String url = "http://" + request.getServerName() + ":" + request.getServerPort() + "/files/getImage?path=" + param;
			// getThumbnail is given iPhoto's exported thumbnail and makes its own cached thumbnail
			// from it.
			String thumbUrl = "http://" + request.getServerName() + ":" + request.getServerPort() + "/files/getThumbnail?path=" + thumbParam;
			String metadataUrl = "http://" + request.getServerName() + ":" + request.getServerPort() + "/files/getMetaData?path=" + param;
			ImageFile image = new ImageFile(origPath, url, thumbUrl, metadataUrl, size_x, size_y);
			imageFiles.add(image);
		}
		
		// Sorted by name or date using the File fields of each ImageFile, before paging, so the
		// pages follow one overall order.
		Collections.sort(imageFiles, new FileComparator(sortBy, sortAsc));
		
		ArrayList<ImageFile> imagesToReturn = new ArrayList<ImageFile>();
		// Same paging rule as getList: start=10 and n=5 over 12 images returns positions 10 and
		// 11.
		int lastIndex = startIndex + numPhotos;
		/* Add images to array list per sorted order */
		if (numPhotos == -1 || lastIndex > imageFiles.size())
			lastIndex = imageFiles.size();
		if (startIndex < imageFiles.size()) {
			for (int i=startIndex; i<lastIndex; i++)
				imagesToReturn.add(imageFiles.get(i));
		}
		
		// No folders are returned at this level, only images and the total count.
		String json = getJSONResponse(imageFiles.size(), new ArrayList<DirectoryFile>(), imagesToReturn);			
		
		response.setContentType("text/html;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);

		try {
			response.getWriter().println(json);
		} catch (IOException ex) {
			AppLogger.log(FileHandler.class.getName(), Level.SEVERE, ex);
		}

		return response;
	}
	
	/**
	 * Serves one image. With "json" it returns the image's entry built by addFile instead of
	 * bytes. With "noresize" it sends the original file. Otherwise it sends a cached version,
	 * first creating it if needed: a lower quality one when q=lo and an iPad retina one when
	 * r_ipad=t.
	 */
	private HttpServletResponse getImage(HttpServletRequest request, HttpServletResponse response) {
		String imagePath = request.getParameter("path");
		boolean getOriginal = request.getParameter("noresize") != null;
		boolean useLowQualityImage = request.getParameter("q") != null && request.getParameter("q").equals("lo");
		boolean isIPadRetinaDisplay = request.getParameter("r_ipad") != null && request.getParameter("r_ipad").equals("t");
		boolean returnJSON = request.getParameter("json") != null;

		File originalImage = new File(imagePath);

		// The JSON reply is a one-element array, or an empty array if the size could not be read.
		if (returnJSON) {
			ArrayList<ImageFile> files = new ArrayList<ImageFile>();
			ArrayList<DirectoryFile> dirs = new ArrayList<DirectoryFile>();
			addFile(request,
					originalImage,
					files,
					dirs,
					true		// read image size
					);

			Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
			// Only files is serialized here, without the count and folder list that
			// getJSONResponse adds.
			String json = gson.toJson(files);

			response.setContentType("text/html;charset=utf-8");
			response.setStatus(HttpServletResponse.SC_OK);

			try {
				response.getWriter().println(json);
			} catch (IOException ex) {
				AppLogger.log(FileHandler.class.getName(), Level.SEVERE, ex);
			}

			return response;
		}

		// Each variant gets its own cache key: "/a/b.jpg" with q=lo and r_ipad=t becomes
		// "/a/b.jpg_lowq_ripad", so variants never overwrite each other.
		String cachedImagePath = useLowQualityImage ? imagePath + "_lowq" : imagePath;
		if (isIPadRetinaDisplay)
			cachedImagePath = cachedImagePath + "_ripad";

		String format = Util.getExtension(originalImage);

		// see if we have a cached image
		File imageToReturn = ImageCache.getCachedImage(cachedImagePath);

		// The cache lookup above runs even when the original is requested, but its result is then
		// ignored.
		if (getOriginal) {
			imageToReturn = originalImage;
		} else if (imageToReturn == null) {
			imageToReturn = ImageCache.createCachedImage(imagePath, originalImage, useLowQualityImage, isIPadRetinaDisplay);
		}

		// The MIME type comes from the file extension, so "b.jpg" is sent as "image/jpg".
		response.setContentType("image/" + format);
		try {
			writeFileToResponse(imageToReturn, response);
		} catch (Exception ex) {
			AppLogger.log(FileHandler.class.getName(), Level.SEVERE, ex);
			throw new RuntimeException(ex);
		}

		return response;
	}

	/**
	 * Serves a thumbnail from the image cache, creating it on a miss. With lq=t it first tries to
	 * pull the thumbnail embedded in the file with jhead, and only if that fails resizes the image
	 * with Graphics2DUtil. Write errors are logged and not rethrown.
	 */
	private HttpServletResponse getThumbnail(HttpServletRequest request, HttpServletResponse response) {
		String imagePath = request.getParameter("path");
		boolean isIPadRetinaDisplay = request.getParameter("r_ipad") != null && request.getParameter("r_ipad").equals("t");
		boolean useLowerQuality = request.getParameter("lq") != null && request.getParameter("lq").equals("t");
		File originalImage = new File(imagePath);

		String format = Util.getExtension(originalImage);
		// Cache key example: "/a/b.jpg" with r_ipad=t becomes "/a/b.jpg_ripad.thm.jpg", keeping
		// retina and normal thumbnails apart.
		String thumbnailImagePath = imagePath + (isIPadRetinaDisplay ? "_ripad" : "") + ".thm." + format;
		File cachedThumbnail = ImageCache.getCachedImage(thumbnailImagePath);

		if (cachedThumbnail == null) {
			// The new thumbnail is written straight to the cache file name for its key, so the
			// next request for it is a cache hit.
			File cachedFile = new File(ImageCache.getCachedFilename(thumbnailImagePath));
			boolean gotThumbnailWithJhead = false;

			// Only the lower quality request tries the embedded thumbnail, which avoids decoding
			// the full image.
			if (useLowerQuality) {
				gotThumbnailWithJhead = Util.runJheadExtractThumbnail(ImageCache.getImageCacheDirectory(),
						imagePath, cachedFile.getAbsolutePath());
			}

			if (!gotThumbnailWithJhead) {
				boolean resized = Graphics2DUtil.createThumbnail(imagePath,
						cachedFile.getAbsolutePath(), isIPadRetinaDisplay);
				assert(resized);
			}

			// The new file is served in place of a cache lookup.
			cachedThumbnail = cachedFile;
		}

		response.setContentType("image/" + format);
		try {
			writeFileToResponse(cachedThumbnail, response);
		} catch (Exception ex) {
			AppLogger.log(FileHandler.class.getName(), Level.SEVERE, ex);
		}

		return response;
	}
	
	/**
	 * Replies with the image's EXIF fields from ImageMetaDataUtil as a JSON object.
	 */
	private HttpServletResponse getMetaData(HttpServletRequest request, HttpServletResponse response) {
		String imagePath = request.getParameter("path");
		File originalImage = new File(imagePath);
		
		Map<String,String> metaDataMap = ImageMetaDataUtil.getExifDataFromFile(originalImage);
		Gson gson = new Gson();
		String json = gson.toJson(metaDataMap);
		
		response.setContentType("text/html;charset=utf-8");
		response.setStatus(HttpServletResponse.SC_OK);

		try {
			response.getWriter().println(json);
		} catch (IOException ex) {
			AppLogger.log(FileHandler.class.getName(), Level.SEVERE, ex);
		}

		return response;
	}

	/** Writes the file to the response, retrying writes that fail with an EofException */
	private void writeFileToResponse(File file, HttpServletResponse response)
			throws FileNotFoundException, IOException, EofException {
		// The content length is set before any bytes are written, so the client knows how many
		// bytes to expect.
		response.setContentLength((int) file.length());
		FileInputStream in = new FileInputStream(file);
		OutputStream out = response.getOutputStream();
		// Copies the file in 1024-byte chunks; read returns -1 at end of file, which ends the
		// loop.
		byte[] buf = new byte[1024];
		int count = 0;
		// The retry count is shared by every chunk of the file and is never reset, so the fourth
		// EofException anywhere in the file makes the write give up.
		int retryCount = 0;
		try {
			while ((count = in.read(buf)) >= 0) {
				boolean doRetry = true;
				// The current chunk is written again until it goes through or the shared retry
				// budget runs out.
				while (doRetry && retryCount <= 3) {
					try {
						out.write(buf, 0, count);
						doRetry = false;
					} catch (EofException e) {
						AppLogger.log(FileHandler.class.getName(), Level.WARNING, "org.eclipse.jetty.io.EofException on write: retrying...");
						/* Now retry */
						retryCount++;
						doRetry = true;
					}
				}
				/* Out of retries: the rest of the file cannot be sent */
				if (doRetry) {
					throw new EofException("Could not write " + file.getName());
				}
			}
		} finally {
			// The input file is closed even when a write throws; the output stream is closed only
			// after a full copy.
			in.close();
		}
		// Closing the output stream commits the response.
		out.close();
	}

	/**
	 * Compares the "s" parameter with the server password stored in the user preferences for
	 * ImageBankFrame's package. The stored value is compared directly with what the client sends,
	 * so both must be in the same form.
	 */
	private boolean checkServerPassword(HttpServletRequest request) {
		String serverPasswordHash = request.getParameter("s");
		
		// Read on every call, so a password changed in the preferences applies from the next
		// request.
		Preferences serverPrefs = Preferences.userNodeForPackage(ImageBankFrame.class);
		String serverPassword = serverPrefs.get("server_password", null);
		
		if (serverPassword != null) {
			return serverPassword.equals(serverPasswordHash);
		}
		
		// With no server password stored, every check passes.
		return true;
	}
}
