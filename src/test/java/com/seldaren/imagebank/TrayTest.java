/*
 * Drives a headless start from the start_headless preference: main shows the licence dialog, and
 * after Accept a tray icon appears and the server answers while the main frame stays hidden. The
 * tray's Settings item then shows the frame. Closing it and choosing Run in Background hides it
 * again while the server keeps answering.
 */
package com.seldaren.imagebank;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.junit.Test;

/** A headless start with a tray, the tray's Settings item, and closing the window. */
public class TrayTest {

	@Test
	public void headlessStartSettingsItemAndRunInBackground() throws Exception {
		AppDriver.newHome(null);
		// Set before main so that the start reads it.
		Preferences.userNodeForPackage(ImageBankFrame.class).putBoolean("start_headless", true);
		ImageBankFrame.main(new String[0]);
		AppDriver.click(AppDriver.dialog("License Agreement"), "Accept");
		TrayIcon tray = AppDriver.waitFor(() -> SystemTray.getSystemTray().getTrayIcons().length > 0 ? SystemTray.getSystemTray().getTrayIcons()[0] : null);
		String root = "http://127.0.0.1:42111/files/getListAtRootDirectory";
		AppDriver.answer(root);
		// Frame.getFrames is read on the event thread, and the first ImageBankFrame among the
		// frames is taken.
		ImageBankFrame frame = AppDriver.onEdt(() -> {
			for (Frame f : Frame.getFrames()) {
				if (f instanceof ImageBankFrame) {
					return (ImageBankFrame) f;
				}
			}
			return null;
		});
		assertFalse(frame.isVisible());

		MenuItem settings = SharingTest.trayItem(tray, "Settings");
		// Rather than the tray menu being clicked, the item's listeners are run by sending an
		// ACTION_PERFORMED event on the event thread.
		SwingUtilities.invokeLater(() -> settings.dispatchEvent(new ActionEvent(settings, ActionEvent.ACTION_PERFORMED, "")));
		AppDriver.waitFor(frame::isVisible);

		SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		Dialog question = AppDriver.dialog("Quit ImageBank Server?");
		assertTrue(AppDriver.message(question).contains("menu bar"));
		AppDriver.click(question, "Run in Background");
		AppDriver.waitFor(() -> !frame.isVisible());
		// The server still answers after the frame has been hidden.
		assertTrue(AppDriver.get(root).startsWith("[\"0\""));
	}
}
