/*
 * Binds the server port first, then starts the program, accepts the license and expects the
 * sharing error to name that port.
 */
package com.seldaren.imagebank;

import static org.junit.Assert.assertTrue;

import java.awt.Dialog;
import java.net.ServerSocket;

import org.junit.Test;

/** A start on a port that another program holds. */
public class PortInUseTest {

	@Test
	public void portInUseShowsTheCannotStartSharingDialog() throws Exception {
		AppDriver.newHome(null);
		// The socket stays bound until the assertion has run.
		try (ServerSocket taken = new ServerSocket(42111)) {
			ImageBankFrame.main(new String[0]);
			AppDriver.click(AppDriver.dialog("License Agreement"), "Accept");
			Dialog error = AppDriver.dialog("Cannot Start Sharing");
			assertTrue(AppDriver.message(error).contains("port 42111 is already in use"));
		}
	}
}
