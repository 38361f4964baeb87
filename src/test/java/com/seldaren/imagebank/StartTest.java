/*
 * Starts the app on a fresh home whose settings list one shared folder, then checks the frame
 * title and that the server on local port 42111 lists that folder at its root.
 */
package com.seldaren.imagebank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The start behind the licence dialog and the sharing server. */
public class StartTest {

	@Test
	public void startsSharingTheFoldersOfTheSettings() throws Exception {
		File pictures = new File("target/start-pictures").getAbsoluteFile();
		pictures.mkdirs();
		AppDriver.newHome("directories:\n  - " + pictures + "\nhidden: []\niphoto: []\n");
		ImageBankFrame frame = AppDriver.start();

		assertEquals("ImageBank Server 2.6", frame.getTitle());
		String root = AppDriver.answer("http://127.0.0.1:42111/files/getListAtRootDirectory");
		// The root listing has to open with "0" and then an array whose first element is an
		// object.
		assertTrue(root, root.startsWith("[\"0\",[{"));
		assertTrue(root, root.contains("\"name\":\"start-pictures\""));
	}
}
