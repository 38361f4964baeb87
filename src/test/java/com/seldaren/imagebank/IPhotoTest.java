/*
 * End-to-end tests of iPhoto libraries, run in name order against one started program. Its
 * settings list a real library and one that does not exist. Each library that is read gets a meta
 * folder in the working directory, named by the MD5 hex of its path. Most checks wait for that
 * folder's file list or read the web server's JSON routes. Later tests use the library added in
 * the third test and the known library from the start.
 */
package com.seldaren.imagebank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.seldaren.imagebank.services.IPhotoLibraryReaderService;
import com.seldaren.imagebank.util.Util;
import com.seldaren.imagebank.workers.UpdateIPhotoLibrariesWorker;

import java.awt.Container;
import java.awt.Dialog;
import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import javax.swing.JList;
import javax.swing.JTabbedPane;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** iPhoto libraries, read at the start, added, shared and removed, and the iPhoto tools. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IPhotoTest {
	static final String FILES = "http://127.0.0.1:42111/files/";
	/**
	 * The sorted file names of a complete meta folder, in the form metaFiles prints them.
	 */
	static final String META_FILES = "[album0.json, albums.json, faces.json, faces0.json, roll0.json, roll1.json, rolls.json]";
	static ImageBankFrame frame;
	static File base, known, gone, added;

	@BeforeClass
	public static void start() throws Exception {
		base = Files.createTempDirectory(new File("target").toPath(), "iphoto").toFile().getAbsoluteFile();
		known = IPhotoLibrary.write(new File(base, "Known Library"));
		// Never created on disk; it only appears in the settings.
		gone = new File(base, "Gone Library");
		added = IPhotoLibrary.write(new File(base, "Added Library"));
		AppDriver.newHome("directories: []\nhidden: []\niphoto:\n  - " + known + "\n  - " + gone + "\n");
		// Gives the missing library a stale meta folder, so the first test can see the start
		// remove it.
		new File(metaDir(gone), "rolls.json").getParentFile().mkdirs();
		new File(metaDir(gone), "rolls.json").createNewFile();
		frame = AppDriver.start();
	}

	static File metaDir(File library) {
		return new File(AppDriver.workingDir(), "iphoto/" + Util.getMD5Hash(library.getPath()));
	}

	static String metaFiles(File library) {
		String[] names = metaDir(library).list();
		// Null when the folder does not exist. The TreeSet sorts the names so the string can be
		// compared with META_FILES.
		return names == null ? null : new TreeSet<String>(Arrays.asList(names)).toString();
	}

	static JsonArray json(String route) throws Exception {
		return new Gson().fromJson(AppDriver.get(FILES + route), JsonArray.class);
	}

	@Test
	public void a_startReadsTheLibrariesAndDropsTheGoneOnes() throws Exception {
		AppDriver.waitFor(() -> META_FILES.equals(metaFiles(known)));
		AppDriver.waitFor(() -> !metaDir(gone).exists());
	}

	@Test
	public void b_addRejectsAFolderThatIsNoLibrary() throws Exception {
		AppDriver.selectTab(frame, "iPhoto (BETA)");
		AppDriver.click(frame, "Add iPhoto Library");
		AppDriver.choose(base);
		Dialog error = AppDriver.dialog("Not an iPhoto Library");
		AppDriver.click(error, "OK");
		// The trailing newline makes this match only a settings entry that is exactly base, not
		// the library paths that start with it.
		assertFalse(AppDriver.settings().contains(base + "\n"));
	}

	@Test
	public void c_addReadsTheLibraryAndSharesIt() throws Exception {
		AppDriver.click(frame, "Add iPhoto Library");
		AppDriver.choose(added);
		AppDriver.waitFor(() -> AppDriver.settings().contains(added.getPath()));
		AppDriver.waitFor(() -> META_FILES.equals(metaFiles(added)));

		JsonArray dirs = json("getListAtRootDirectory").get(1).getAsJsonArray();
		JsonObject library = dirs.get(2).getAsJsonObject();
		assertEquals("iPhoto Library 3", library.get("name").getAsString());
		// The library key is the same MD5 hex that names its meta folder.
		String key = "key=" + Util.getMD5Hash(added.getPath());
		assertTrue(library.get("url").getAsString().endsWith("/files/iphoto/getTypes?" + key));

		assertEquals("Events Albums Faces", RoutesTest.names(json("iphoto/getTypes?" + key).get(1).getAsJsonArray()));
		// Sorted ascending by date, Winter's smaller roll date puts it ahead of Summer.
		JsonArray rolls = json("iphoto/getRolls?type=rolls&sort_by=date&sort_asc=true&" + key).get(1).getAsJsonArray();
		assertEquals("Winter Summer", RoutesTest.names(rolls));
		assertTrue(rolls.get(1).getAsJsonObject().get("modifiedDate").getAsString().startsWith("2010-07-05"));
		// Only Favourites is listed; the Flagged album is not.
		assertEquals("Favourites", RoutesTest.names(json("iphoto/getRolls?type=albums&" + key).get(1).getAsJsonArray()));
		assertEquals("Ann", RoutesTest.names(json("iphoto/getRolls?type=faces&" + key).get(1).getAsJsonArray()));

		// Index 1 of the date-sorted list is Summer.
		String summer = rolls.get(1).getAsJsonObject().get("url").getAsString();
		JsonArray images = new Gson().fromJson(AppDriver.get(summer + "&sort_asc=true"), JsonArray.class);
		assertEquals("2", images.get(0).getAsString());
		JsonObject one = images.get(2).getAsJsonArray().get(0).getAsJsonObject();
		assertEquals("one.jpg", one.get("name").getAsString());
		assertEquals(800, one.get("size_x").getAsInt());
		assertTrue(URLDecoder.decode(one.get("thumbnail_url").getAsString(), "UTF-8").endsWith(new File(added, "Thumbnails/one.jpg").getPath()));
		// start=1&n=1 returns one image from position 1, the second of Summer's two images, which
		// is two.png.
		assertEquals("two.png", RoutesTest.names(new Gson().fromJson(AppDriver.get(summer + "&sort_asc=true&start=1&n=1"), JsonArray.class).get(2).getAsJsonArray()));
	}

	@Test
	public void d_removeDeletesTheMetaFiles() throws Exception {
		AppDriver.onEdt(() -> {
			Container panel = (Container) AppDriver.find(frame, JTabbedPane.class, null).getSelectedComponent();
			// Index 2 is the added library's row in the iPhoto list.
			AppDriver.find(panel, JList.class, null).setSelectedIndex(2);
			return null;
		});
		AppDriver.click(frame, "Remove iPhoto Library");
		AppDriver.waitFor(() -> !metaDir(added).exists());
		assertFalse(AppDriver.settings().contains(added.getPath()));
	}

	@Test
	public void e_readerServiceToolWritesTheMetaFiles() throws Exception {
		// Runs after the removal, so the meta files exist only if the tool writes them itself.
		IPhotoLibraryReaderService.main(new String[] { added.getPath() });
		assertEquals(META_FILES, metaFiles(added));
	}

	@Test
	public void f_xmlParseToolPrintsAlbumsAndRolls() throws Exception {
		String out = ToolsTest.printed(() -> iPhotoXmlParseTest.main(new String[] { new File(known, "AlbumData.xml").getPath() }));
		assertTrue(out, out.contains("Album Name: Favourites"));
		assertTrue(out, out.contains("Roll Name: Winter\nImages:\n" + new File(known, "Masters/two.png") + " (" + new File(known, "Thumbnails/two.jpg") + ")"));
	}

	@Test
	public void g_aLibraryThatWasAwayIsReadAgainWhenBack() throws Exception {
		File away = new File(base, "Away Library");
		// While the known library is away, the worker drops its meta folder; once it is back, the
		// next run reads it again.
		assertTrue(known.renameTo(away));
		new UpdateIPhotoLibrariesWorker().execute();
		AppDriver.waitFor(() -> !metaDir(known).exists());
		assertTrue(away.renameTo(known));
		new UpdateIPhotoLibrariesWorker().execute();
		AppDriver.waitFor(() -> META_FILES.equals(metaFiles(known)));
	}

	@Test
	public void h_aFailedReadLeavesTheReaderFree() throws Exception {
		// base has no AlbumData.xml, so the read throws; afterwards the reader must no longer
		// report itself as running.
		assertThrows(RuntimeException.class, () -> new IPhotoLibraryReaderService(base.getPath()).readAndWriteMetaInfo());
		assertFalse(IPhotoLibraryReaderService.isRunning());
	}
}
