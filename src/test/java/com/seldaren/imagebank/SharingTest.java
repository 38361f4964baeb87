/*
 * Starts the program and waits until the root route answers and a JmDNS browse finds the service
 * on port 42111. It then stops sharing from the window and expects refused connections, no
 * announcement, swapped tray menu states and the off tray image. Sharing is started again through
 * the tray menu item, and everything is checked back on.
 */
package com.seldaren.imagebank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.seldaren.imagebank.util.Util;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.net.ConnectException;
import java.net.InetAddress;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;
import javax.swing.JLabel;

import org.junit.Test;

/** Stopping and starting sharing from the window and the tray, with Bonjour. */
public class SharingTest {
	static final String ROOT = "http://127.0.0.1:42111/files/getListAtRootDirectory";

	/**
	 * Browses from the test network address for up to 4000 ms; try-with-resources closes the JmDNS
	 * instance.
	 */
	static ServiceInfo[] browse() throws Exception {
		try (JmDNS jmdns = JmDNS.create(InetAddress.getByName("10.77.0.2"))) {
			return jmdns.list("_imagebank._tcp.local.", 4000);
		}
	}

	/**
	 * Only a refused connection counts as not answering; other I/O errors propagate.
	 */
	static boolean answers() throws Exception {
		try {
			AppDriver.get(ROOT);
			return true;
		} catch (ConnectException refused) {
			return false;
		}
	}

	/**
	 * Returns the first item whose label is exactly the given text, or null if none matches.
	 */
	static MenuItem trayItem(TrayIcon icon, String label) {
		PopupMenu menu = icon.getPopupMenu();
		for (int i = 0; i < menu.getItemCount(); i++) {
			if (label.equals(menu.getItem(i).getLabel())) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	@Test
	public void stopAndStartSharing() throws Exception {
		AppDriver.newHome(null);
		ImageBankFrame frame = AppDriver.start();
		AppDriver.waitFor(SharingTest::answers);
		// Browses twice and returns the second result once the first one is not empty.
		ServiceInfo[] announced = AppDriver.waitFor(() -> browse().length > 0 ? browse() : null);
		assertEquals(42111, announced[0].getPort());
		TrayIcon tray = SystemTray.getSystemTray().getTrayIcons()[0];
		assertFalse(trayItem(tray, "Start Sharing").isEnabled());

		AppDriver.click(frame, "Stop Sharing");
		AppDriver.waitFor(() -> AppDriver.find(frame, JLabel.class, "Sharing is off"));
		AppDriver.waitFor(() -> !answers());
		assertEquals(0, browse().length);
		assertTrue(trayItem(tray, "Start Sharing").isEnabled());
		assertFalse(trayItem(tray, "Stop Sharing").isEnabled());
		assertSame(Util.createImageIcon("images/trayicon_off_mac.png", "").getImage(), tray.getImage());

		MenuItem start = trayItem(tray, "Start Sharing");
		AppDriver.onEdt(() -> {
			// Sends the item an action event on the event thread, which runs its listeners as a
			// menu choice would.
			start.dispatchEvent(new ActionEvent(start, ActionEvent.ACTION_PERFORMED, start.getActionCommand()));
			return null;
		});
		AppDriver.waitFor(SharingTest::answers);
		AppDriver.waitFor(() -> AppDriver.find(frame, JLabel.class, "Sharing is on"));
		AppDriver.waitFor(() -> AppDriver.find(frame, javax.swing.JButton.class, "Stop Sharing"));
		assertSame(Util.createImageIcon("images/trayicon_mac.png", "").getImage(), tray.getImage());
		AppDriver.waitFor(() -> browse().length > 0);
	}
}
