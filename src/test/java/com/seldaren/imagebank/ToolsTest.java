/*
 * Runs each tool that has a main: two in this JVM with their console output captured,
 * Graphics2DUtil in a child JVM, and the log dialog through the Swing window helpers of AppDriver.
 * One test also checks that logging does not throw when its file cannot be opened.
 */
package com.seldaren.imagebank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldaren.imagebank.logging.AppLogger;
import com.seldaren.imagebank.util.ImageMetaDataUtil;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.logging.Level;

import javax.imageio.ImageIO;
import javax.swing.JTextPane;

import org.junit.Test;

/** The tools with a main: ImageMetaDataUtil, Graphics2DUtil, ServerLogDialog and JsonTest. */
public class ToolsTest {

	/**
	 * Swaps System.out for a buffer while the tool runs and puts the console back in finally, even
	 * if the tool throws, so later tests still print normally. The text comes back in the default
	 * charset, the same one the PrintStream wrote with.
	 */
	static String printed(Runnable tool) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream console = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			tool.run();
		} finally {
			System.setOut(console);
		}
		return out.toString();
	}

	@Test
	public void imageMetaDataUtilPrintsTheTags() throws Exception {
		// In EXIF, orientation value 3 is the 180-degree rotation that the second assertion
		// expects.
		File image = Pictures.writeExif(new File("target/tools"), "exif.jpg", 64, 48, 3);
		String out = printed(() -> ImageMetaDataUtil.main(new String[] { image.getPath() }));
		assertTrue(out, out.contains("Filename : " + image.getAbsolutePath()));
		assertTrue(out, out.contains("Orientation : Bottom, right side (Rotate 180)"));
	}

	@Test
	public void graphics2DUtilWritesTestJpg1024Wide() throws Exception {
		File dir = Files.createTempDirectory(new File("target").toPath(), "g2d").toFile();
		File image = Pictures.write(dir, "wide.png", 2000, 1000);
		// Graphics2DUtil runs in its own JVM so that its working directory can be dir, where
		// test.jpg is read from below, and so that os.name is Mac for that run only.
		Process tool = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dos.name=Mac",
				"-cp", System.getProperty("java.class.path"), "com.seldaren.imagebank.util.Graphics2DUtil", image.getAbsolutePath())
				.directory(dir).inheritIO().start();
		assertEquals(0, tool.waitFor());
		BufferedImage written = ImageIO.read(new File(dir, "test.jpg"));
		// The 2000 by 1000 picture is scaled to 1024 wide with its 2:1 ratio kept, so it is 1024 /
		// 2 = 512 high.
		assertEquals(1024, written.getWidth());
		assertEquals(512, written.getHeight());
	}

	@Test
	public void serverLogDialogShowsTheLog() throws Exception {
		AppDriver.newHome(null);
		AppLogger.log(ToolsTest.class.getName(), Level.INFO, "a line for the log dialog");
		ServerLogDialog.main(new String[0]);
		ServerLogDialog dialog = AppDriver.window(ServerLogDialog.class);
		assertTrue(AppDriver.find(dialog, JTextPane.class, null).getText().contains("a line for the log dialog"));
		AppDriver.click(dialog, "Close Window");
	}

	@Test
	public void loggingGoesOnWhenTheLogFileCannotBeMade() throws Exception {
		AppDriver.newHome(null);
		// A directory is made at the log file's own path, so no file can be opened there.
		new File(AppLogger.getLogFilePath()).mkdirs();
		Field instance = AppLogger.class.getDeclaredField("appLogger");
		instance.setAccessible(true);
		Object logger = instance.get(null);
		// The static appLogger field is cleared for the one call and put back in finally, so tests
		// after this one see the earlier logger object.
		instance.set(null, null);
		try {
			// The test passes as long as this call returns without throwing.
			AppLogger.log(ToolsTest.class.getName(), Level.INFO, "a line with no log file");
		} finally {
			instance.set(null, logger);
		}
	}

	@Test
	public void jsonTestPrintsItsTwoFields() {
		// Line separators are turned into \n so the expected text holds on every platform.
		assertEquals("name: yoshi\nurl: mc\nname: aaa\nurl: dddd\n", printed(() -> JsonTest.main(new String[0])).replace(System.lineSeparator(), "\n"));
	}
}
