package com.seldaren.imagebank;

import javax.swing.JLabel;

import org.junit.Test;

/** Enabling remote access when no router answers. */
public class RemoteNoRouterTest {

	@Test
	public void noRouterGivesThePortMappingFailedStatus() throws Exception {
		AppDriver.stopStandIn("LAN_ROUTER_PID");
		AppDriver.newHome(null);
		ImageBankFrame frame = AppDriver.start();
		AppDriver.selectTab(frame, "Remote Access");
		AppDriver.click(frame, "Enable remote server");

		AppDriver.waitFor(() -> AppDriver.find(frame, JLabel.class, "Could not get external IP address from your router"));
		// discovery is tried seven times, 105 s of waiting between them
		AppDriver.waitFor(300, () -> AppDriver.find(frame, JLabel.class, "Port mapping failed \\(no router found\\)"));
	}
}
