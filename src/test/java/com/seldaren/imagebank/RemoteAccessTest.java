/*
 * All tests share one started frame and run in name order, each depending on the one before. a_
 * enables remote access and keeps the ID code, and b_ must get a different code. c_ stops the
 * resolver process so that lookups fail, and d_ clicks the same control again to turn access off.
 */
package com.seldaren.imagebank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The remote access tab against the router and resolver stand-ins, in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RemoteAccessTest {
	static ImageBankFrame frame;
	/**
	 * Set by a_ and compared with the new code in b_.
	 */
	static String code;

	@BeforeClass
	public static void start() throws Exception {
		AppDriver.newHome(null);
		frame = AppDriver.start();
		AppDriver.selectTab(frame, "Remote Access");
	}

	/**
	 * Returns the text of the first label matching the six-digit pattern.
	 */
	static String idCode() throws Exception {
		return AppDriver.waitFor(() -> AppDriver.find(frame, JLabel.class, "\\d{6}")).getText();
	}

	@Test
	public void a_enableGetsAnIdCodeAndMapsThePort() throws Exception {
		AppDriver.click(frame, "Enable remote server");
		code = idCode();
		AppDriver.waitFor(() -> AppDriver.find(frame, JLabel.class, "Enabled"));

		assertTrue(AppDriver.lanLog().contains("resolver: added " + code + " -> 203.0.113.7:42111"));
		assertTrue(AppDriver.lanLog().contains("router: added mapping 42111/TCP -> 10.77.0.2:42111"));
		String settings = AppDriver.settings();
		assertTrue(settings, settings.contains("server_id_code: \"" + code + "\""));
		assertTrue(settings, settings.contains("remote_enabled: true"));
	}

	@Test
	public void b_getANewIdCode() throws Exception {
		AppDriver.click(frame, "Get a New ID Code");
		String newCode = AppDriver.waitFor(() -> {
			String shown = AppDriver.find(frame, JLabel.class, "\\d{6}|Getting a new ID Code...").getText();
			// Yields null while the label still shows the old code or the progress text, and
			// yields the code only once it is six digits and new.
			return shown.equals(code) || !shown.matches("\\d{6}") ? null : shown;
		});
		assertNotEquals(code, newCode);
		assertTrue(AppDriver.settings().contains("server_id_code: \"" + newCode + "\""));
	}

	@Test
	public void c_resolverNotAnsweringIsShownInTheLabel() throws Exception {
		AppDriver.stopStandIn("LAN_RESOLVER_PID");
		AppDriver.click(frame, "Get a New ID Code");
		AppDriver.waitFor(() -> AppDriver.find(frame, JLabel.class, "Could not contact server"));
	}

	@Test
	public void d_disableRemovesTheMapping() throws Exception {
		AppDriver.click(frame, "Enable remote server");
		// The mapping is deleted before the label is checked, and the setting is then written as
		// false.
		AppDriver.waitFor(() -> AppDriver.lanLog().contains("router: deleted mapping 42111/TCP"));
		assertEquals("Disabled", AppDriver.waitFor(() -> AppDriver.find(frame, JLabel.class, "Disabled")).getText());
		assertTrue(AppDriver.settings().contains("remote_enabled: false"));
	}
}
