/*
 * Fills the cache with three 1 MiB files, starts the program and keeps the Settings page container
 * that the helpers search. Tests run in name order on that one frame and the package preferences
 * node, and later tests lean on earlier ones. c_ leaves the server on port 42112 with the port
 * preference stored. f_ sets, changes and clears the private folders password, then stores the
 * save-password choices. Component reads and writes go through onEdt.
 */
package com.seldaren.imagebank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.seldaren.imagebank.util.Util;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JTabbedPane;
import javax.swing.JTextPane;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The settings tab, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
	static Preferences prefs;
	static ImageBankFrame frame;
	static Container settings;

	@BeforeClass
	public static void start() throws Exception {
		AppDriver.newHome(null);
		File cache = new File(AppDriver.workingDir(), "cache");
		cache.mkdirs();
		for (int i = 0; i < 3; i++) {
			// Each file is 1024 × 1024 bytes, so the cache label reads 3 in the first test.
			try (RandomAccessFile f = new RandomAccessFile(new File(cache, i + ".jpg"), "rw")) {
				f.setLength(1024 * 1024);
			}
		}
		frame = AppDriver.start();
		prefs = Preferences.userNodeForPackage(ImageBankFrame.class);
		AppDriver.selectTab(frame, "Settings");
		// After selectTab the tab pane's selected component is the Settings page, and every lookup
		// below searches only that page.
		settings = AppDriver.onEdt(() -> (Container) AppDriver.find(frame, JTabbedPane.class, null).getSelectedComponent());
	}

	/** The Set buttons: server password, port, private folders password. */
	static JButton set(int which) throws Exception {
		return AppDriver.onEdt(() -> {
			// Keeps only buttons labelled Set, in component order; an index past the last one
			// throws IndexOutOfBoundsException.
			List<JButton> buttons = AppDriver.findAll(settings, JButton.class);
			buttons.removeIf(b -> !b.getText().equals("Set"));
			return buttons.get(which);
		});
	}

	/**
	 * Sets the text of the which-th component of that class on the Settings page.
	 */
	static void type(Class<? extends javax.swing.text.JTextComponent> type, int which, String text) throws Exception {
		AppDriver.onEdt(() -> {
			AppDriver.findAll(settings, type).get(which).setText(text);
			return null;
		});
	}

	static String chk(String secret) throws Exception {
		return AppDriver.get("http://127.0.0.1:42111/files/getListAtRootDirectory?chk=YES&s=" + secret).trim();
	}

	@Test
	public void a_cacheSizeAndClearCache() throws Exception {
		// The label reads three before Clear Cache and zero after it; the directory is emptied,
		// and the progress bar is left at 100 and hidden.
		AppDriver.waitFor(() -> AppDriver.find(settings, JLabel.class, "3"));
		AppDriver.click(settings, "Clear Cache");
		AppDriver.waitFor(() -> AppDriver.find(settings, JLabel.class, "0"));
		assertEquals(0, new File(AppDriver.workingDir(), "cache").list().length);
		JProgressBar progress = AppDriver.find(settings, JProgressBar.class, null);
		assertEquals(100, progress.getValue());
		assertFalse(progress.isVisible());
	}

	@Test
	public void b_serverPasswordStoresOnlyItsHash() throws Exception {
		AppDriver.click(settings, "Require a password to access this server");
		AppDriver.waitFor(() -> set(0).isEnabled());
		type(JPasswordField.class, 0, "letmein");
		AppDriver.onEdt(() -> {
			set(0).doClick();
			return null;
		});
		// Only the hash is stored, and the server accepts that hash as s but refuses the plain
		// text.
		assertEquals(Util.getHashedSecret("letmein"), prefs.get("server_password", null));
		assertTrue(chk(Util.getHashedSecret("letmein")).startsWith("OK-2.0-"));
		assertTrue(chk("letmein").startsWith("NO-2.0-"));

		// Unticking removes the preference, after which any secret is accepted.
		AppDriver.click(settings, "Require a password to access this server");
		AppDriver.waitFor(() -> prefs.get("server_password", null) == null);
		assertTrue(chk("anything").startsWith("OK-2.0-"));
	}

	@Test
	public void c_customPortIsCheckedStoredAndUsedByTheNextStart() throws Exception {
		AppDriver.click(settings, "Use a custom port");
		AppDriver.waitFor(() -> set(1).isEnabled());
		// 1023 is refused; choosing to edit again closes the dialog and keeps the box ticked.
		type(JFormattedTextField.class, 0, "1023");
		AppDriver.click(settings, "Set", 1);
		AppDriver.click(AppDriver.dialog("Port Error"), "Edit Port Number Again");
		AppDriver.waitFor(() -> AppDriver.showing("Port Error") == null);
		assertTrue(AppDriver.find(settings, JCheckBox.class, "Use a custom port").isSelected());

		// For text that is not a number, the default choice unticks the box, restores 42111 and
		// stores no port.
		type(JFormattedTextField.class, 0, "abc");
		AppDriver.click(settings, "Set", 1);
		AppDriver.click(AppDriver.dialog("Port Error"), "Use Default Port");
		AppDriver.waitFor(() -> !AppDriver.find(settings, JCheckBox.class, "Use a custom port").isSelected());
		assertEquals("42111", AppDriver.findAll(settings, JFormattedTextField.class).get(0).getText());
		assertNull(prefs.get("server_port", null));

		AppDriver.click(settings, "Use a custom port");
		AppDriver.waitFor(() -> set(1).isEnabled());
		type(JFormattedTextField.class, 0, "42112");
		AppDriver.click(settings, "Set", 1);
		AppDriver.waitFor(() -> AppDriver.find(frame, JLabel.class, "42112"));
		assertEquals("42112", prefs.get("server_port", null));
		// Stopping and then starting sharing makes the server answer on the new port.
		AppDriver.click(frame, "Stop Sharing");
		AppDriver.click(frame, "Start Sharing");
		AppDriver.answer("http://127.0.0.1:42112/files/getListAtRootDirectory");
	}

	@Test
	public void d_viewLogShowsCopiesAndCloses() throws Exception {
		AppDriver.click(settings, "View Log");
		ServerLogDialog log = AppDriver.window(ServerLogDialog.class);
		// The log text names the platform, and Copy to Clipboard puts the same text on the system
		// clipboard.
		assertTrue(AppDriver.find(log, JTextPane.class, null).getText().contains("Platform: mac"));
		AppDriver.click(log, "Copy to Clipboard");
		AppDriver.waitFor(() -> String.valueOf(Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)).contains("Platform: mac"));
		AppDriver.click(log, "Close Window");
		AppDriver.waitFor(() -> !log.isShowing());
	}

	@Test
	public void e_startHeadlessIsStored() throws Exception {
		AppDriver.click(settings, "Start without showing this window");
		AppDriver.waitFor(() -> prefs.getBoolean("start_headless", false));
	}

	@Test
	public void f_privateSettings() throws Exception {
		// Opening Private Folders brings up the Set Password dialog, and both of its fields get
		// the same text.
		AppDriver.selectTabLater(frame, "Private Folders");
		Dialog setPassword = AppDriver.dialog("Set Password");
		AppDriver.onEdt(() -> {
			for (JPasswordField field : AppDriver.findAll(setPassword, JPasswordField.class)) {
				field.setText("secret");
			}
			return null;
		});
		AppDriver.click(setPassword, "Set Password");
		AppDriver.waitFor(() -> AppDriver.settings().contains("password: " + Util.getHashedSecret("secret")));
		AppDriver.selectTab(frame, "Settings");
		// Once a private password is set, the third Set button shows on the Settings page.
		assertTrue(AppDriver.onEdt(() -> set(2).isShowing()));

		// Index 1 is the private password field. A new value replaces the stored hash, and an
		// empty one removes the password line.
		type(JPasswordField.class, 1, "newpw");
		AppDriver.click(settings, "Set", 2);
		AppDriver.waitFor(() -> AppDriver.settings().contains("password: " + Util.getHashedSecret("newpw")));
		type(JPasswordField.class, 1, "");
		AppDriver.click(settings, "Set", 2);
		AppDriver.waitFor(() -> !AppDriver.settings().contains("password:"));

		AppDriver.click(settings, "Save password");
		AppDriver.waitFor(() -> prefs.getBoolean("do_save_private_folders_password", false));
		AppDriver.click(settings, "For 10 minutes");
		// The duration is stored as the key of the chosen option.
		AppDriver.waitFor(() -> "settingsSavePassword10Mins".equals(prefs.get("save_private_folders_password_duration", null)));
	}
}
