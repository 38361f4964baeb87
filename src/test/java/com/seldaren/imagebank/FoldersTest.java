/*
 * End-to-end tests of the public and private folder tabs, run against one started program and its
 * local web server. The methods run in name order and share the frame, the settings file and the
 * folders. Folder one stays shared after the first test, and the password set in the second test
 * is the one the last test types. Each step waits on the settings file or on the server's root
 * listing to see the program's effect.
 */
package com.seldaren.imagebank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seldaren.imagebank.util.Util;

import java.awt.Container;
import java.awt.Dialog;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Public and private folders, and the private folders password, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FoldersTest {
	/**
	 * Root listing of the program's built-in web server on the loopback address.
	 */
	static final String ROOT = "http://127.0.0.1:42111/files/getListAtRootDirectory";
	static ImageBankFrame frame;
	static File one, two;

	@BeforeClass
	public static void start() throws Exception {
		one = new File("target/folders/one").getAbsoluteFile();
		two = new File("target/folders/two").getAbsoluteFile();
		one.mkdirs();
		two.mkdirs();
		// No settings.yml is written, so the program starts from its default settings.
		AppDriver.newHome(null);
		frame = AppDriver.start();
	}

	static void select(int index) throws Exception {
		AppDriver.onEdt(() -> {
			JTabbedPane tabs = AppDriver.find(frame, JTabbedPane.class, null);
			// Looks for the list inside the selected tab's panel, so the same helper works on both
			// tabs.
			AppDriver.find((Container) tabs.getSelectedComponent(), JList.class, null).setSelectedIndex(index);
			return null;
		});
	}

	static Container selectedPanel() throws Exception {
		return AppDriver.onEdt(() -> (Container) AppDriver.find(frame, JTabbedPane.class, null).getSelectedComponent());
	}

	static void typePasswords(Dialog dialog, String... passwords) throws Exception {
		AppDriver.onEdt(() -> {
			int i = 0;
			for (JPasswordField field : AppDriver.findAll(dialog, JPasswordField.class)) {
				// Fills one password per field, in the order the fields are found; passing fewer
				// strings than there are fields throws.
				field.setText(passwords[i++]);
			}
			return null;
		});
	}

	@Test
	public void a_addAndRemovePublicFolders() throws Exception {
		AppDriver.click(frame, "Add Folder");
		AppDriver.choose(one);
		AppDriver.click(frame, "Add Folder");
		AppDriver.choose(two);
		AppDriver.waitFor(() -> AppDriver.settings().contains(two.getPath()));
		assertTrue(AppDriver.get(ROOT).contains("\"name\":\"two\""));

		select(1);
		assertEquals(two.getPath(), AppDriver.waitFor(() -> AppDriver.find(frame, JLabel.class, ".*/two")).getText());
		AppDriver.click(frame, "Remove Folder");
		AppDriver.waitFor(() -> !AppDriver.settings().contains(two.getPath()));
		String root = AppDriver.get(ROOT);
		assertTrue(root.contains("\"name\":\"one\""));
		assertFalse(root.contains("\"name\":\"two\""));
	}

	@Test
	public void b_firstVisitSetsThePrivateFoldersPassword() throws Exception {
		AppDriver.selectTabLater(frame, "Private Folders");
		Dialog set = AppDriver.dialog("Set Password");
		typePasswords(set, "secret", "other");
		AppDriver.click(set, "Set Password");
		Dialog error = AppDriver.dialog("Error");
		assertTrue(AppDriver.message(error).startsWith("The passwords do not match"));
		AppDriver.click(error, "OK");
		// Empty passwords are rejected too, with a second Error dialog.
		typePasswords(set, "", "");
		AppDriver.click(set, "Set Password");
		AppDriver.click(AppDriver.dialog("Error"), "OK");
		AppDriver.click(set, "Cancel");
		AppDriver.waitFor(() -> AppDriver.selectedTab(frame).equals("Folders"));
		// Cancelling leaves the Folders tab selected and stores no password at all.
		assertFalse(AppDriver.settings().contains("password"));

		AppDriver.selectTabLater(frame, "Private Folders");
		typePasswords(AppDriver.dialog("Set Password"), "secret", "secret");
		AppDriver.click(AppDriver.dialog("Set Password"), "Set Password");
		// The settings hold the SHA-1 hex of the password, not the password itself.
		AppDriver.waitFor(() -> AppDriver.settings().contains("password: " + Util.getHashedSecret("secret")));
		assertEquals("Private Folders", AppDriver.selectedTab(frame));
	}

	@Test
	public void c_addAndRemovePrivateFolders() throws Exception {
		AppDriver.click(selectedPanel(), "Add Folder");
		AppDriver.choose(two);
		// (?s) lets the pattern span lines, so it finds two's path as an entry of the hidden list.
		AppDriver.waitFor(() -> AppDriver.settings().matches("(?s).*hidden: \\s*- " + two.getPath() + ".*"));
		String root = AppDriver.get(ROOT);
		assertTrue(root, root.contains("\"is_private\":true,\"is_iphoto\":false,\"name\":\"two\"") && root.contains("\\u0026p\\u003dt\""));

		// Two is the only private folder, so it sits at index 0.
		select(0);
		AppDriver.click(selectedPanel(), "Remove Folder");
		AppDriver.waitFor(() -> !AppDriver.get(ROOT).contains("\"is_private\":true"));
	}

	@Test
	public void d_laterVisitsAskForThePasswordOnceExpired() throws Exception {
		AppDriver.selectTab(frame, "Folders");
		AppDriver.selectTabLater(frame, "Private Folders");
		AppDriver.waitFor(() -> AppDriver.selectedTab(frame).equals("Private Folders"));
		// Within five minutes of setting the password, no Enter Password dialog opens.
		assertEquals(null, AppDriver.showing("Enter Password"));

		AppDriver.selectTab(frame, "Folders");
		// Moves the last password time back by 300001 ms, one past five minutes, so the next visit
		// asks again.
		frame.lastTimePrivateFoldersPasswordWasSet -= 5 * 60 * 1000 + 1;
		AppDriver.selectTabLater(frame, "Private Folders");
		Dialog enter = AppDriver.dialog("Enter Password");
		typePasswords(enter, "wrong");
		AppDriver.click(enter, "OK");
		Dialog error = AppDriver.dialog("Error");
		assertEquals("Sorry, wrong password.", AppDriver.message(error));
		AppDriver.click(error, "OK");
		AppDriver.click(enter, "Cancel");
		AppDriver.waitFor(() -> AppDriver.selectedTab(frame).equals("Folders"));

		AppDriver.selectTabLater(frame, "Private Folders");
		typePasswords(AppDriver.dialog("Enter Password"), "secret");
		AppDriver.click(AppDriver.dialog("Enter Password"), "OK");
		AppDriver.waitFor(() -> AppDriver.selectedTab(frame).equals("Private Folders"));
	}
}
