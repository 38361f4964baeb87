/*
 * Builds a folder tree of pictures with known sizes and modification times. It writes settings
 * naming pics as shared, priv as hidden and a private password hash, starts the program once, then
 * calls its HTTP routes. Helpers turn replies into JSON arrays, raw bytes or a width-by-height
 * string. All tests share the one server and the same files, while the upload test writes into its
 * own temporary directory.
 */
package com.seldaren.imagebank;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.seldaren.imagebank.util.Util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** The photo clients' routes, through the server that the program starts. */
public class RoutesTest {
	static final String FILES = "http://127.0.0.1:42111/files/";
	static File pics, priv;

	@BeforeClass
	public static void start() throws Exception {
		// Made absolute, so every path in the settings and the query strings is absolute too.
		File dir = Files.createTempDirectory(new File("target").toPath(), "routes").toFile().getAbsoluteFile();
		pics = new File(dir, "pics");
		priv = new File(dir, "priv");
		// These modification times give the date order d_exif, a, c_large, b from newest to
		// oldest.
		Pictures.write(pics, "a.png", 300, 200).setLastModified(3000000000000L);
		Pictures.write(pics, "b.jpg", 800, 600).setLastModified(1000000000000L);
		Pictures.write(pics, "c_large.jpg", 3000, 2000).setLastModified(2000000000000L);
		// Orientation 6 means turned 90 degrees clockwise, which the image and metadata tests
		// expect.
		Pictures.writeExif(pics, "d_exif.jpg", 1600, 1200, 6).setLastModified(4000000000000L);
		Pictures.write(new File(pics, "sub"), "e.jpg", 100, 100);
		Pictures.write(new File(pics, ".hidden"), "f.jpg", 50, 50);
		Pictures.write(priv, "g.jpg", 60, 40);
		// The private password hash is the one the root check hands back after OK-2.0-.
		AppDriver.newHome("directories:\n  - " + pics + "\nhidden:\n  - " + priv + "\niphoto: []\npassword: " + Util.getHashedSecret("secret") + "\n");
		AppDriver.start();
		AppDriver.answer(FILES + "getListAtRootDirectory");
	}

	static String path(String name) throws Exception {
		return URLEncoder.encode(new File(pics, name).getPath(), "UTF-8");
	}

	static JsonArray json(String route) throws Exception {
		return new Gson().fromJson(AppDriver.get(FILES + route), JsonArray.class);
	}

	static byte[] bytes(String route) throws Exception {
		return AppDriver.bytes((HttpURLConnection) new URL(FILES + route).openConnection());
	}

	/**
	 * Reply bytes that ImageIO cannot decode give a null image and a NullPointerException here.
	 */
	static String size(String route) throws Exception {
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes(route)));
		return image.getWidth() + "x" + image.getHeight();
	}

	/**
	 * Joins the name fields with single spaces; an empty array gives an empty string.
	 */
	static String names(JsonArray entries) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < entries.size(); i++) {
			names.append(i > 0 ? " " : "").append(entries.get(i).getAsJsonObject().get("name").getAsString());
		}
		return names.toString();
	}

	@Test
	public void rootListingHasPublicAndPrivateFoldersAndChecksPasswords() throws Exception {
		JsonArray root = json("getListAtRootDirectory");
		// Element 1 of the root listing holds the folders, in the order pics, priv.
		JsonArray dirs = root.get(1).getAsJsonArray();
		assertEquals("pics priv", names(dirs));
		assertEquals(false, dirs.get(0).getAsJsonObject().get("is_private").getAsBoolean());
		// The private folder's URL ends in &p=t, and the public one reports is_private false.
		assertTrue(dirs.get(1).getAsJsonObject().get("url").getAsString().endsWith("&p=t"));

		String pfHash = Util.getHashedSecret("secret");
		// With no server password set, the check answers OK-2.0- plus the private password hash.
		assertEquals("OK-2.0-" + pfHash, AppDriver.get(FILES + "getListAtRootDirectory?chk=YES").trim());
		Preferences prefs = Preferences.userNodeForPackage(ImageBankFrame.class);
		// Set directly in the preferences node and removed in finally, so later tests start
		// without a server password. A wrong s gets NO-2.0- with nothing after it.
		prefs.put("server_password", Util.getHashedSecret("letmein"));
		try {
			assertEquals("NO-2.0-", AppDriver.get(FILES + "getListAtRootDirectory?chk=YES&s=wrong").trim());
			assertEquals("OK-2.0-" + pfHash, AppDriver.get(FILES + "getListAtRootDirectory?chk=YES&s=" + Util.getHashedSecret("letmein")).trim());
		} finally {
			prefs.remove("server_password");
		}
	}

	@Test
	public void listSortsAndPagesImages() throws Exception {
		JsonArray list = json("getList?sort_by=name&sort_asc=true&dirname=" + URLEncoder.encode(pics.getPath(), "UTF-8"));
		// Element 0 is the image count as a string, element 1 the folders and element 2 the
		// images.
		assertEquals("4", list.get(0).getAsString());
		assertEquals("__imagebank_random_images sub", names(list.get(1).getAsJsonArray()));
		JsonArray images = list.get(2).getAsJsonArray();
		assertEquals("a.png b.jpg c_large.jpg d_exif.jpg", names(images));
		JsonObject b = images.get(1).getAsJsonObject();
		assertEquals(800, b.get("size_x").getAsInt());
		assertEquals(600, b.get("size_y").getAsInt());
		assertTrue(b.get("thumbnail_url").getAsString().contains("/files/getThumbnail?path="));
		assertTrue(b.get("small_thumbnail_url").getAsString().endsWith("&small=true"));
		assertTrue(AppDriver.get(b.get("metadata_url").getAsString()).contains("\"Filename\":"));

		String dirname = "&dirname=" + URLEncoder.encode(pics.getPath(), "UTF-8");
		assertEquals("d_exif.jpg a.png c_large.jpg b.jpg", names(json("getList?sort_by=date" + dirname).get(2).getAsJsonArray()));
		// Ascending by date, the order is b, c_large, a, d_exif; start=1 skips b and n=2 keeps
		// c_large and a.
		assertEquals("c_large.jpg a.png", names(json("getList?sort_by=date&sort_asc=true&start=1&n=2" + dirname).get(2).getAsJsonArray()));
	}

	@Test
	public void imagesAreResizedCachedAndTurned() throws Exception {
		// 3000x2000 is fitted to a long side of 1024, and 2000 × 1024 / 3000 = 682.7 gives 683.
		// q=lo halves the bound to 512 (341), r_ipad doubles it to 2048 (1365), and both together
		// give 1024.
		assertEquals("1024x683", size("getImage?path=" + path("c_large.jpg")));
		assertEquals("512x341", size("getImage?q=lo&path=" + path("c_large.jpg")));
		assertEquals("2048x1365", size("getImage?r_ipad=t&path=" + path("c_large.jpg")));
		assertEquals("1024x683", size("getImage?q=lo&r_ipad=t&path=" + path("c_large.jpg")));
		// The resized copy is cached under the working directory, named by the MD5 of the source
		// path plus .jpg.
		File cached = new File(AppDriver.workingDir(), "cache/" + Util.getMD5Hash(new File(pics, "c_large.jpg").getPath()) + ".jpg");
		assertTrue(cached.exists());
		// 1600x1200 with orientation 6 is turned to 1200x1600, then fitted to 768x1024.
		assertEquals("768x1024", size("getImage?path=" + path("d_exif.jpg")));

		// 800x600 is already within bounds, so the file's own bytes come back; noresize=t returns
		// the file's own bytes for a large file too.
		assertArrayEquals(Files.readAllBytes(new File(pics, "b.jpg").toPath()), bytes("getImage?path=" + path("b.jpg")));
		assertArrayEquals(Files.readAllBytes(new File(pics, "c_large.jpg").toPath()), bytes("getImage?noresize=t&path=" + path("c_large.jpg")));
		// With json=t the reply is an entry giving the original width, not the image.
		JsonArray entry = json("getImage?json=t&path=" + path("c_large.jpg"));
		assertEquals(3000, entry.get(0).getAsJsonObject().get("size_x").getAsInt());
	}

	@Test
	public void thumbnailsAre200Or400AndJheadIsUsedWhenFound() throws Exception {
		// Thumbnails fit a long side of 200, or 400 with r_ipad: 800x600 gives 200x150, and
		// 3000x2000 with lq=t gives 200x133.
		assertEquals("200x150", size("getThumbnail?path=" + path("b.jpg")));
		assertEquals("400x300", size("getThumbnail?r_ipad=t&path=" + path("b.jpg")));
		// no jhead beside the running code nor in the start directory: the thumbnail is made
		assertEquals("200x133", size("getThumbnail?lq=t&path=" + path("c_large.jpg")));

		File jhead = new File("target/classes/jhead");
		// With the program linked here, the 160x120 thumbnail embedded by writeExif comes back
		// instead of a made one. The link is deleted in finally, and a leftover link would make
		// createSymbolicLink throw.
		Files.createSymbolicLink(jhead.toPath(), Paths.get("/usr/bin/jhead"));
		try {
			assertEquals("160x120", size("getThumbnail?lq=t&path=" + path("d_exif.jpg")));
		} finally {
			jhead.delete();
		}
	}

	@Test
	public void fileCountAndRandomList() throws Exception {
		// Four images at the top level and one folder: sub counts and .hidden does not.
		assertEquals("{\"dirCount\":1,\"imgCount\":4}", AppDriver.get(FILES + "getFileCountForDirectory?dirname=" + URLEncoder.encode(pics.getPath(), "UTF-8")).trim());

		String dirname = "dirname=" + URLEncoder.encode(pics.getPath(), "UTF-8");
		// The two pages together give six distinct names, matching the total of 6 in the first
		// page, so paging neither repeats nor drops entries.
		JsonArray first = json("getRandomList?start=0&n=4&" + dirname);
		JsonArray rest = json("getRandomList?start=4&n=10&" + dirname);
		assertEquals("6", first.get(0).getAsString());
		Set<String> all = new HashSet<String>();
		for (String name : (names(first.get(2).getAsJsonArray()) + " " + names(rest.get(2).getAsJsonArray())).split(" ")) {
			all.add(name);
		}
		assertEquals(6, all.size());
	}

	/**
	 * Posts a hand-built multipart body with boundary XyZ and one file part, and returns the
	 * trimmed reply.
	 */
	static String upload(String query, byte[] content) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(FILES + "upload?" + query).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
		try (OutputStream out = conn.getOutputStream()) {
			out.write("--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"x.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			out.write(content);
			out.write("\r\n--XyZ--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		return new String(AppDriver.bytes(conn), StandardCharsets.UTF_8).trim();
	}

	@Test
	public void uploadLandsOnceAndNeverOverwrites() throws Exception {
		File uploads = Files.createTempDirectory(new File("target").toPath(), "uploads").toFile().getAbsoluteFile();
		String updir = "updir=" + URLEncoder.encode(uploads.getPath(), "UTF-8");
		byte[] photo = Pictures.encode("jpg", 40, 30);
		assertEquals("OK", upload(updir + "&filename=new.jpg", photo));
		assertArrayEquals(photo, Files.readAllBytes(new File(uploads, "new.jpg").toPath()));

		// A second upload to the same name is refused and leaves the first file's bytes as they
		// were. Leaving out filename is refused too, so only one file remains.
		assertEquals("ERROR", upload(updir + "&filename=new.jpg", new byte[] { 1, 2, 3 }));
		assertArrayEquals(photo, Files.readAllBytes(new File(uploads, "new.jpg").toPath()));
		assertEquals("ERROR", upload(updir, photo));
		assertEquals(1, uploads.list().length);

		// the working file stays in the working directory, and a failed move is an error
		String outside = "&filename=" + URLEncoder.encode("../../../lost.jpg", "UTF-8");
		// When updir does not exist the upload fails and no lost.jpg appears in the home
		// directory.
		assertEquals("ERROR", upload("updir=" + URLEncoder.encode(new File(uploads, "missing").getPath(), "UTF-8") + outside, photo));
		assertFalse(new File(AppDriver.home, "lost.jpg").exists());
		// With updir present, the parent steps in the name are dropped and the file lands inside
		// uploads as lost.jpg.
		assertEquals("OK", upload(updir + outside, photo));
		assertTrue(new File(uploads, "lost.jpg").exists());
	}

	@Test
	public void metaDataHasTheExifTags() throws Exception {
		// Filename carries the full path, and Orientation carries the text for value 6.
		JsonObject tags = new Gson().fromJson(AppDriver.get(FILES + "getMetaData?path=" + path("d_exif.jpg")), JsonObject.class);
		assertEquals(new File(pics, "d_exif.jpg").getPath(), tags.get("Filename").getAsString());
		assertEquals("Right side, top (Rotate 90 CW)", tags.get("Orientation").getAsString());
	}
}
